/*
 * Names the positions of the resource strings held in ResTable, so HelpScanner.main, ScannerFrame,
 * ScannerMenu and ScannerPanel pass an int to ResourceStrings.getString instead of a literal. The
 * values are compile-time constants, so Java inlines them into callers, and code compiled against
 * this class keeps the old numbers until it is recompiled after a renumbering.
 */
package com.borland.primetime.help.scanner;

/**
 * Resource string indexes
 */
public class ResIndex
{
    /**
     * Each value is the position of its string in ResTable.resourceStrings, numbered 0 to 94 for
     * 95 entries. Inserting a constant means inserting its string at the same position and
     * renumbering every later constant. Names are in ASCII order, so upper-case names come before
     * the lower-case ones at the end.
     */
    public static final int AddButton  = 0;
    /**
     * Maps to 'Add to Search', an entry separate from AddToSearch at 3 ('Add To Search'); the two
     * texts differ only in capitalization.
     */
    public static final int AddEntryToSearch = 1;
    public static final int AddToIndex = 2;
    public static final int AddToSearch = 3;
    public static final int AddToToc = 4;
    public static final int AutoIndex = 5;
    public static final int BflFileName = 6;
    public static final int BookFileName = 7;
    public static final int BookFileseLocation = 8;
    public static final int BookList = 9;
    public static final int BookName = 10;
    public static final int BookRadio   =   11   ;
    public static final int BookTitle = 12;
    public static final int BrowseButton =13;
    public static final int ButtonBrowse = 14;
    public static final int ButtonCancel =  15;
    public static final int ButtonDone = 16;
    public static final int ButtonHelp = 17;
    public static final int ButtonScan = 18;
    public static final int CancelButton =19;
    public static final int DeleteButton =    20;
    public static final int DirName = 21;
    public static final int DocRoot = 22;
    public static final int DownButton  = 23;
    public static final int EditButton = 24;
    public static final int EncodingLabel = 25;
    public static final int EndGroup = 26;
    public static final int GeneralIndex = 27;
    public static final int GroupRadio = 28;
    public static final int GroupTitle  = 29;
    public static final int HelpBuilderTitle = 30;
    /**
     * Position 31 is the window title that ScannerFrame reads; inside this class the name denotes
     * this int, not the scanner class.
     */
    public static final int HelpScanner  = 31;
    public static final int ImgHeading  = 32;
    public static final int JarName = 33;
    public static final int JavaDocIndex   = 34;
    public static final int LabelDocRoot = 35;
    public static final int LastBuildStatus    = 36;
    public static final int LogMessage = 37;
    /**
     * Maps to 'Add To Index', the same text as AddToIndex at 2, but the two are stored as separate
     * entries.
     */
    public static final int ManualIndex = 38 ;
    public static final int MenuExit = 39;
    public static final int MenuHelp = 40;
    public static final int MenuItemHelpTopics  = 41;
    public static final int MenuNew = 42;
    public static final int MenuOpen = 43;
    public static final int MenuSAve =44;
    public static final int MenuSaveAs = 45;
    /**
     * From here through 74 the strings are single letters: MnemonicBrowse 46 gives 'B' and
     * MnemonicsRebuild 71 gives 'R'. Several letters repeat, such as 'A' at 49, 52 and 72.
     */
    public static final int MnemonicBrowse = 46;
    public static final int MnemonicImg = 47;
    public static final int MnemonicSaveLog =48;
    public static final int MnemonicsAdd   = 49;
    public static final int MnemonicsAddToSearch   = 50;
    public static final int MnemonicsAddToToc  = 51;
    public static final int MnemonicsAutoIndex  = 52;
    public static final int MnemonicsBflFile  = 53;
    public static final int MnemonicsBookList  = 54;
    public static final int MnemonicsBookName    = 55;
    public static final int MnemonicsBookRadio  = 56;
    public static final int MnemonicsDelete  = 57;
    public static final int MnemonicsDirName  = 58;
    public static final int MnemonicsDocRoot  = 59;
    public static final int MnemonicsDone = 60;
    public static final int MnemonicsDown  = 61;
    public static final int MnemonicsEdit  = 62;
    public static final int MnemonicsEncoding  = 63;
    public static final int MnemonicsFileName  = 64;
    public static final int MnemonicsGeneralIndex  = 65;
    public static final int MnemonicsGroupRadio  = 66;
    public static final int MnemonicsHelp  = 67;
    public static final int MnemonicsJarName  = 68;
    public static final int MnemonicsJavaDocIndex  = 69;
    public static final int MnemonicsManual  = 70;
    public static final int MnemonicsRebuild  = 71;
    public static final int MnemonicsSave  = 72;
    public static final int MnemonicsScan  = 73;
    public static final int MnimonicsUp  = 74;
    public static final int OkButton  = 75;
    public static final int PanelBooks  = 76;
    public static final int PanelEdit  = 77;
    public static final int PanelFiles  = 78;
    public static final int PanelLog  = 79;
    public static final int PanelViews  = 80;
    public static final int RebuildAll = 81;
    public static final int RebuildWarning = 82;
    public static final int RebuildWarningMessage   =  83;
    public static final int RootDir   = 84;
    public static final int SaveButton  = 85;
    public static final int SaveLogMessage  = 86;
    public static final int ScanButton    = 87  ;
    public static final int StartScanner   = 88 ;
    /**
     * Maps to 'Unknown option: ', whose trailing space separates it from the option text that
     * HelpScanner.main appends.
     */
    public static final int UnknownOption  = 89 ;
    public static final int UpButton    =  90  ;
    public static final int addBookEntry    = 91  ;
    public static final int editBookEntry    = 92 ;
    /**
     * Gives 'File', the title of the first menu that ScannerMenu builds.
     */
    public static final int menuFile     = 93 ;
    /**
     * Position 94 is the highest valid index; it has no link to the HelpScanner.verbose flag
     * despite the shared name.
     */
    public static final int verbose = 94;

}
