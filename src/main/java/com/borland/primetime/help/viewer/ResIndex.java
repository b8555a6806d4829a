/*
 * Gives integer keys for the viewer's messages, numbered 0 to 108. Each number matches the entry
 * at the same position in ResTable's string array: Home (52) pairs with "Home", and SearchTab (88)
 * pairs with "Find". The names are sorted in plain character order, uppercase names first and the
 * lowercase encoding names last. Inserting a name shifts every later number, and ResTable then
 * needs a new entry at that same position to stay aligned.
 */
package com.borland.primetime.help.viewer;

/**
 * Holds only constants and is never instantiated here.
 */
public class ResIndex {
  
  /**
   * Numbering starts at zero, so each value is an array position and not a count.
   */
  public static final int Action = 0;  
  public static final int AddBookmark = 1;  
  public static final int AddBookmarkTitle = 2;  
  public static final int Back = 3;  
  public static final int BackAction = 4;  
  public static final int BackMenu = 5;  
  public static final int BookmarkEditor = 6;  
  public static final int Bookmarks = 7;  
  public static final int Browse = 8;  
  public static final int BrowseMnemonic = 9;  
  public static final int BrowserFont = 10;  
  public static final int BrowserZoomIn = 11;  
  public static final int BrowserZoomNormal = 12;  
  public static final int BrowserZoomOut = 13;  
  public static final int Build = 14;  
  public static final int Cancel = 15;  
  public static final int CannotStartHelpViewerRuntimer = 16;  
  public static final int ChooseKeyword = 17;  
  public static final int Close = 18;  
  public static final int CloseMnemonic = 19;  
  public static final int ContentsTab = 20;  
  public static final int Copy = 21;  
  public static final int CopyAction = 22;  
  public static final int Description = 23;  
  public static final int DialogMenu = 24;  
  /**
   * DocDirEmpty and DownloadDocs0 to DownloadDocs3 are consecutive pieces of one message about
   * missing documentation. They pair with entries 25 to 29, which contain HTML markup and
   * placeholders.
   */
  public static final int DocDirEmpty = 25;  
  public static final int DownloadDocs0 = 26;  
  public static final int DownloadDocs1 = 27;  
  public static final int DownloadDocs2 = 28;  
  public static final int DownloadDocs3 = 29;  
  public static final int Edit = 30;  
  public static final int EditBookmarks = 31;  
  public static final int Encoding = 32;  
  public static final int ExceedMenuBookmarks = 33;  
  public static final int Exit = 34;  
  public static final int File = 35;  
  public static final int FileSuffixHtml = 36;  
  public static final int FileSuffixXml = 37;  
  public static final int Find = 38;  
  /**
   * Names ending in Mnemonic pair with single-letter entries: BrowseMnemonic (9) with "B" and
   * GotoMnemonic (47) with "G".
   */
  public static final int FindInPageWithMnemonic = 39;  
  public static final int FindNext = 40;  
  public static final int FindText = 41;  
  public static final int Forward = 42;  
  public static final int ForwardAction = 43;  
  public static final int ForwardMenu = 44;  
  public static final int Go = 45;  
  public static final int Goto = 46;  
  public static final int GotoMnemonic = 47;  
  public static final int Help = 48;  
  public static final int HelpFont = 49;  
  public static final int HelpLoading = 50;  
  /**
   * HelpViewerFont (51) pairs with "Dialog-PLAIN-12", the same font spec that NavPanel passes to
   * FontDescriptor.parse.
   */
  public static final int HelpViewerFont = 51;  
  public static final int Home = 52;  
  public static final int HomeMenu = 53;  
  public static final int HowToUseHelp = 54;  
  public static final int IndexText = 55;  
  public static final int JBuilderHelp = 56;  
  public static final int JBuilderMessage = 57;  
  public static final int LoadingError = 58;  
  public static final int LocationOrFile = 59;  
  public static final int MasterIndexTab = 60;  
  public static final int MoveBottom = 61;  
  public static final int MoveBottomMnemonic = 62;  
  public static final int MoveDown = 63;  
  public static final int MoveDownMnemonic = 64;  
  public static final int MoveTop = 65;  
  public static final int MoveTopMnemonic = 66;  
  public static final int MoveUp = 67;  
  public static final int MoveUpMnemonic = 68;  
  public static final int NoMatches = 69;  
  public static final int NoTitle = 70;  
  public static final int OK = 71;  
  public static final int Open = 72;  
  public static final int OpenURL = 73;  
  public static final int Options = 74;  
  public static final int Print = 75;  
  public static final int PrintAction = 76;  
  public static final int PrintMenu = 77;  
  public static final int PrintNotSupported = 78;  
  public static final int PrintingError = 79;  
  public static final int PrintingHelp = 80;  
  public static final int Problem = 81;  
  public static final int Reload = 82;  
  public static final int ReloadAction = 83;  
  public static final int Remove = 84;  
  public static final int RemoveAll = 85;  
  public static final int RemoveAllMnemonic = 86;  
  public static final int RemoveMnemonic = 87;  
  /**
   * SearchTab (88) labels NavPanel's third tab. Its text is "Find", which is the same text as Find
   * (38), the toolbar tooltip.
   */
  public static final int SearchTab = 88;  
  public static final int SearchText = 89;  
  public static final int SelectAllAction = 90;  
  public static final int StatusBar = 91;  
  public static final int TextNotFound = 92;  
  public static final int TextToFind = 93;  
  public static final int TopicNotFound = 94;  
  public static final int TopicsFound = 95;  
  public static final int TypeKeywords = 96;  
  public static final int UnableToLoadJarContaining = 97;  
  public static final int UnableToOpenLocation = 98;  
  /**
   * The lowercase names 99 to 108 are keys for character encodings. They pair with readable labels
   * such as "Latin 1 (ISO-8859-1)" for iso88591 (103).
   */
  public static final int big5 = 99;  
  public static final int eucjp = 100;  
  public static final int euckr = 101;  
  public static final int gb2312 = 102;  
  public static final int iso88591 = 103;  
  public static final int iso88592 = 104;  
  public static final int jisautodetect = 105;  
  public static final int ksc5601 = 106;  
  public static final int shiftjis = 107;  
  /**
   * This is the highest key, so ResTable's array needs at least 109 entries for every constant to
   * resolve.
   */
  public static final int windows1250 = 108;  

}
