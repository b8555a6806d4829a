/*
 * Scans the HTML files of help books and fills four stores: a URL list, a table of contents, a
 * keyword index and a full-text search store. The constructor runs initBuffers, initLocale and
 * openDatabases, in that order, because the stores need the paths, collator and locale set up by
 * the first two. Each call to parse takes one BookEntry, reads every file's bytes from a zip, a
 * books jar or disk, picks a charset and runs a per-character loop. That loop passes tags to
 * handleHtmlTag and text runs to a tokenizer. Every reader method shares currentChar as a
 * one-character lookahead, consuming it and leaving the next character there for the caller, and
 * saveData writes the stores once parsing is done.
 */
package com.borland.primetime.help.scanner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HtmlParser {
  /**
   * Maps lowercase HTML charset names to Java encoding names. The static block fills it and
   * getEncodingName reads it.
   */
  static Hashtable encodingAliases;

  /**
   * Since Java encodings (Sun's) are not exactly the same as the HTTP encodings,
   * we check for some usual aliases
   */
  public static String getEncodingName(String htmlEncoding) {
    // With no charset Cp1252 is used. Lookup is on the lowercased name, so "ISO-8859-1" becomes
    // Cp1252, while a name with no alias, such as "UTF-8", is returned unchanged and passed to
    // InputStreamReader as it is.
    if(htmlEncoding==null)
      return "Cp1252";
    String convertedEncoding = (String)encodingAliases.get(htmlEncoding.toLowerCase());
    if(convertedEncoding==null)
      convertedEncoding = htmlEncoding;
    return convertedEncoding;
  }
  /**
   * Class, interface,  etc. names for localized titles
   */
  private static Hashtable interfaceWords;
  /**
   * Both word tables are keyed by two-letter language code and hold the same keys.
   * extractLocalizedTitle depends on this when it checks only the class table for null.
   */
  private static Hashtable classWords;
  private final static String CHARSET_TAG="CHARSET";
  private final static String CONTENT_TAG="CONTENT";
  private final static String CONTENT_TYPE_TAG="CONTENT-TYPE";
  private final static String HTTP_EQUIV_TAG="HTTP-EQUIV";
  private final static String META_TAG="<META";
  private final static String TEXT_HTML_TYPE="text/html";
  /**
   * Copied from the scanner in the constructor. When it is false, readImageAlt returns at once, so
   * IMG tags never produce TOC or index entries.
   */
  private boolean imgHeading=false;
  private int startIndent;
  /**
   * -10000 is a marker for "offset not yet computed for this file". parse resets it before each
   * file, and the first heading read by readHeading replaces it.
   */
  private int headingOffset = -10000;
  private Hashtable settingTable = null;
  private String previousIndexKey = null;
  private final static int MODE_ENTRY_4 = 4;
  private final static int MODE_ENTRY_3 = 3;
  private final static int MODE_ENTRY_2 = 2;
  private final static int MODE_ENTRY_1 = 1;
  private final static int MODE_ENTRY_0 = 0;

  //entities handling
  public static String[] ISOLatin1Sequences =
      {"Agrave","Aacute","Acirc","Atilde","Auml","Aring","AElig",
      "Ccedil","Egrave","Eacute","Ecirc","Euml", "Igrave","Iacute","Icirc",
      "Iuml","ETH","Ntilde", "Ograve","Oacute","Ocirc","Otilde","Ouml",
      "MULTIPLY_SIGN","Oslash",
      "Ugrave","Uacute","Ucirc", "Uuml","Yacute", "THORN", "szlig",
      "agrave","aacute","acirc","atilde","auml","aring","aelig",
      "ccedil", "egrave","eacute","ecirc","euml", "igrave","iacute","icirc", "iuml",
      "eth","ntilde",
      "ograve","oacute","ocirc","otilde","ouml", "DIVISION_SIGN","oslash",
      "ugrave","uacute","ucirc", "uuml", "yacute","thorn","yuml",
      };
 /**
  * Must equal the length of ISOLatin1Sequences, which holds 64 names. readEntityCode loops up to
  * this count.
  */
 static int latin1Count=64;
  /**
   * Parallel to entityNames: the code at index i belongs to the name at index i, and entityCount
   * gives the length of both.
   */
  static  int[] entityCodes = {0x0026,0x003C,0x003E, 0x0022,0x00A0, 0x00A9, 0x00AE};
  static String[] entityNames ={"amp", "lt", "gt", "quot","nbsp", "copy", "reg"};
  static int entityCount=7;
  private String booksFileBase;
  private String docRoot;
  /**
   * Holds -1 after initBuffers and is incremented just before each file is parsed, so the first
   * file gets id 0. In update mode it starts from the URL count that is already stored.
   */
  int fileId;
  private String language;
  RuleBasedCollator collator;
  Locale locale;
  private int lineNumber;
  private boolean hiddenFile;
  private boolean fileTocEnabled;
  private boolean searchEnabled;
  private int indexMode;
  private boolean tocEnabled;
  /**
   * entityName and entityChars hold the text of the last entity that readEntityCode read, and
   * entityLength holds its length.
   */
  private String entityName;
  private int entityLength;
  private char[] entityChars;
  /**
   * Holds the last NAME anchor that was read. Every later heading in the same file is filed under
   * it until another anchor appears, and parse clears it before each file.
   */
  private int anchorLength;
  private char[] anchorChars;
  private int unusedCounter;
  private char[] scratchChars;
  private int indexBufPos;
  private char[] indexChars;
  private String title;
  private int titleLength;
  private char[] titleChars;
  private int currentLevel;
  private int headingLevel;
  private int topicLength;
  private char[] topicChars;
  private int tokenLength;
  private char[] tokenChars;
  /**
   * Sets the size of each char buffer allocated in initBuffers. readAnchor is the only reader that
   * checks it.
   */
  static int bufferSize=1024;
  private int entityCode;
  /**
   * One-character lookahead shared by every reader method. It is -1 at end of stream.
   */
  private int currentChar;
  /**
   * Replaced in parse for each file with a reader over that file's bytes in the chosen charset.
   */
  private BufferedReader reader;
  private com.borland.primetime.help.helpdb.DbSearch searchDb;
  private com.borland.primetime.help.helpdb.DbIndex indexDb;
  private com.borland.primetime.help.helpdb.DbToc tocDb;
  private com.borland.primetime.help.helpdb.DbUrlList urlListDb;
  private BookEntry entry;
  private String fileName;
  private HelpScanner scanner;

//prepare class entry index lookup table for localized titles
  static {
    // Language words used to split class and interface titles for the index. The Japanese entries
    // are built from their character codes.
    classWords     = new Hashtable();
    interfaceWords = new Hashtable();
    classWords.put("en", "class");
    classWords.put("de", "klasse");
    classWords.put("es", "clase");
    classWords.put("fr", "classe");
    classWords.put("ja", (char)0x30af + "" + (char)0x30e9 + "" + (char)0x30b9);
    interfaceWords.put("en", "interface");
    interfaceWords.put("de", "schnittstelle");
    interfaceWords.put("es", "interfaz");
    interfaceWords.put("fr", "interface");
    interfaceWords.put("ja",  (char)0x30a4 + "" + (char)0x30f3 + "" + (char)0x30bf +
                              (char)0x30d5 + "" + (char)0x30a7 + "" +(char)0x30b9);
    // Keys are lowercase because getEncodingName lowercases its input before the lookup.
    encodingAliases=new Hashtable();
    encodingAliases.put("windows-1252","Cp1252");
    encodingAliases.put("shift-jis","Shift_JIS");
    encodingAliases.put("sjis","Shift_JIS");
    encodingAliases.put("iso8859_1","Cp1252");
    encodingAliases.put("iso-8859-1","Cp1252");
  }

  /**
   * If the title contains the localized word for class or interface, returns
   * the text after that word followed by the word, like : <topic> <type>
   * @return the whole title if the language has no lookup entry, null if no type word is found
   */
  private String extractLocalizedTitle(char[] chars, int charsLength ) {

    String topic = new String(chars, 0,charsLength);

    // Uses the JVM default language, not the scanner's locale.
    String lang  = System.getProperty("user.language");

    String topicOriginal = topic;
    String topicLower    = topic.toLowerCase();
    String chr = (String)classWords.get(lang);
    String chr2 = (String)interfaceWords.get(lang);
    // A language that has no entry keeps the whole title as the key, unlike a known language
    // without a type word, which gets null.
    if (chr == null) {
      //we have no match in language lookup table
      return topic;
    }
    String extractedTitle = null;

    // The word must be surrounded by spaces and must not start the title, since position 0 is
    // rejected. For example, "Package foo Class Bar" has " class " at 11, the substring from
    // 11+5+2=18 is "Bar", and the method returns "Bar class".
    int classPos = topicLower.indexOf(new StringBuffer(" ").append(chr).append(" ").toString());

    if (classPos > 0) {
      //extract the topic specific part
      extractedTitle = topicOriginal.substring(classPos + chr.length() + 2).trim();
    } else {
      // The interface word is tried only when no class word was found.
      int interfacePos = topicLower.indexOf(new StringBuffer(" ").append(chr2).append(" ").toString());
      if (interfacePos > 0) {
        //extract the topic specific part
        extractedTitle = topicOriginal.substring(interfacePos + chr2.length() + 2).trim();
        chr = chr2;
      }
    }

    // A type word that ends the title leaves empty text, which also gives null.
    if (extractedTitle != null && !extractedTitle.equals("")) {
      return extractedTitle + " " + chr;
    } else {
      return null;
    }
  }

  private void addIndexEntry(char[] topic, int topicLength, char[] anchor, int anchorLength,
                             int subLevel, int urlId) {
    // The None and T modes add nothing for headings. readIndexEntries still stores explicit
    // entries in T mode.
    if (indexMode == BookEntry.indexTypeNone) {
      return;
    }
    if (indexMode == BookEntry.indexTypeT) {
      return;
    }
    String indexStr;
    char[] carrayIndex;
    // Mode A: the first heading of a file becomes the key. Each later heading is stored as "key
    // topic", with the key's length passed as the split position. For example, a key "Overview"
    // and a heading "Setup" are stored as "Overview Setup" with split 8. parse resets the key for
    // each file.
    if (indexMode == BookEntry.indexTypeA) {
      if (previousIndexKey == null) {
       //we try to cut the title at class or interface
        indexStr = extractLocalizedTitle(topic, topicLength);
        if(indexStr == null){
          indexStr = new String(topic, 0, topicLength);
        }
        carrayIndex = indexStr.toCharArray();
        // The third argument is the length of a leading key part, or -1 when there is none.
        // readIndexEntries passes the colon position in the same slot.
        indexDb.set(carrayIndex, carrayIndex.length,
                        -1,
                        topic, topicLength,
                        anchor, anchorLength,
                        urlId);
        previousIndexKey = new String(carrayIndex, 0, carrayIndex.length);
      } else {
        indexStr = previousIndexKey + " " + new String(topic, 0, topicLength);
        indexDb.set(indexStr.toCharArray(),
                        indexStr.length(),
                        previousIndexKey.length(),
                        topic, topicLength,
                        anchor, anchorLength,
                        urlId);
      }
    }
    else if (indexMode == BookEntry.indexTypeG) {
      // Mode G: the heading text alone is the index entry.
      indexDb.set(topic, topicLength,
                      -1,
                      topic, topicLength,
                      anchor, anchorLength,
                      urlId);
    }
    else if (indexMode == BookEntry.indexTypeJ) {
      // Mode J: every heading that contains a class or interface word starts a new key. Other
      // headings are appended to the latest key, or stored alone if no key exists yet.
      indexStr = extractLocalizedTitle(topic, topicLength);
      if (indexStr != null) {
        carrayIndex = indexStr.toCharArray();
        indexDb.set(carrayIndex, carrayIndex.length,
                        -1,
                        topic, topicLength,
                        anchor, anchorLength,
                        urlId);
        previousIndexKey = new String(carrayIndex, 0, carrayIndex.length);
      } else {
        if (previousIndexKey != null) {
          indexStr = previousIndexKey + " " + new String(topic, 0, topicLength);
        }
        else {
          indexStr = new String(topic, 0, topicLength);
        }
        indexDb.set(indexStr.toCharArray(),
                        indexStr.length(),
                        (previousIndexKey == null) ? -1 : previousIndexKey.length(),
                        topic, topicLength,
                        anchor, anchorLength,
                        urlId);
      }
    }
  }

  /**
   * Reads up to '>' or '<', or to end of stream, and stops on that character without consuming it.
   * If currentChar is already one of them, it returns at once. It returns true only at end of
   * stream or on an IO error, and callers treat that as the end of the file.
   */
  private boolean skipToTagEnd() {
    try {
      while (currentChar != '>' && currentChar != '<' && currentChar != -1) {
        currentChar = reader.read();
      }
      return (currentChar==-1);
    } catch (IOException ioe) {
      System.out.println("IO Exception in skipHtmlTag: " + fileName);
      return true;
    }
  }

  /**
   * Copies the raw name of an unrecognised entity to the given offset. It does not change the
   * caller's length counter.
   */
  private void appendEntity(char[] destination, int offset) {
    for (int i=0; i<entityLength; i++)
      destination[offset+i] = entityChars[i];
  }


 /**
  * Called with currentChar on '&'. It reads a name up to ';', '&', a space or end of stream, and
  * leaves that terminator in currentChar. It returns the character code, or 0 when the entity is
  * not recognised.
  */
 private int readEntityCode() {
    boolean numeric = false;
    int i=0;
    try {
      entityLength = 0;
      currentChar = reader.read();
      if (currentChar==(int)'#') {
        numeric = true;
        currentChar = reader.read();
      }
      while (currentChar!=';' && currentChar!='&' && currentChar!=' ' &&
             currentChar!=-1) {
        entityChars[entityLength++] = (char)currentChar;
        currentChar = reader.read();
      }
      entityName = new String(entityChars, 0, entityLength);
      if (numeric) {
        try {
          // Only decimal numbers parse: "&#233;" gives 233, while a hexadecimal form throws
          // NumberFormatException and gives 0.
          int code = Integer.parseInt(entityName);
          // The code is cast to char, so values above 0xFFFF are truncated before the check.
          if (Character.isDefined((char)code))
            return code;
          else
            return 0;
        } catch (NumberFormatException nfe) {return 0;}
      } else {
        // The seven basic names match without regard to case; the Latin-1 names that follow must
        // match exactly.
        for (i=0; i<entityCount; i++) {
          if (entityName.toLowerCase().equals(entityNames[i])) {
            return entityCodes[i];
          }
        }
        for (i=0; i<latin1Count; i++) {
          if (entityName.equals(ISOLatin1Sequences[i]))
              return i+192;
        }
        // A single-character name is dropped without a log message.
        if (entityLength>1)
          System.out.println("  Not a special character: " + entityName +
                             " (line:" + lineNumber + ")");
        return 0;
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in getSpecialChar(): " + fileName);
      return 0;
    }
  }

  private String getTitle() {
    return title;
  }

  private boolean isKanaBoundary(int previousChar) {
    // True when the previous character is hiragana and the current one is in another class, which
    // ends a hiragana run.
    return (charClass(previousChar)==1 && charClass(currentChar)!=charClass(previousChar));
  }

/**
 * Bounds are exclusive. For example, 0x3040 and 0x3094 both fall outside hiragana and become class
 * 4, as does any code of 128 or more outside the three ranges, including Latin-1 letters.
 */
private int charClass(int code) {
//return 0-latin 1-hiragana 2-katakana 3-halfkatakana 4-kanji
    if (code<128)
      return 0;
    else if (code>0x3040 && code<0x3094)
      return 1;
    else if (code>0x30A0 && code<0x30F7)
      return 2;
    else if (code>0xFF64 && code<0xFFA0)
      return 3;
    else
      return 4;
}

  // this private method checks if a sequence of characters is part of the same token
  private boolean isKanaContinuation(int previousChar) {

    // Hiragana is read past by parseToken without being stored, so a hiragana run separates search
    // tokens.
    if (charClass(currentChar)==1) //current is hiragana
      return true;

    switch (currentChar) {
    case 0x309b: //voiced sound mark
    case 0x309c: //semi-voiced sound mark
    case 0x309e: //hiragana voiced iteration mark
    case 0x30fc: //prolonged sound mark
      if(charClass(previousChar)==1) //previous is hiragana
        return true;
      else
        return false;
    case 0x309d: //hiragana iteration mark
      return true;
    default:
      return false;
    }
  }

  /**
   * Called with currentChar on a non-tag character. It returns true only at end of input. The
   * parse loop ignores the result and finds the end from currentChar.
   */
  private boolean parseToken() {
    int previousChar=0;
    tokenLength = 0;
    try {
      while(true) {
        // Continuation characters advance the reader but are never added to tokenChars.
        if (isKanaContinuation(previousChar)) {
          previousChar = currentChar;
          currentChar = reader.read();
        } else  if (currentChar == -1) {
          return true;
        } else if (currentChar == '<') {
          searchDb.set(tokenChars, tokenLength, fileId);
          // currentChar is '<' here, so skipToTagEnd returns false at once and leaves the tag for
          // parseJapanese to handle.
          return skipToTagEnd();
        } else if (currentChar == '&') {
          entityCode = readEntityCode();
          switch (entityCode) {
          // These codes match entityCodes, so a named entity such as &amp; or &nbsp; ends the
          // current search token.
          case 0x26:case 0x3c:case 0x3e:case 0x22: case 0xa0:case 0xa9:case 0xae:
            searchDb.set(tokenChars, tokenLength, fileId);
            return false;
          case 0:
            // An unknown entity does not advance tokenLength. currentChar still holds the
            // terminator, usually ';', which ends the token on the next pass.
            appendEntity(tokenChars, tokenLength);
            break;
          default:
            if (Character.isLetter((char)entityCode)) {
              tokenChars[tokenLength++] = (char)entityCode;
              previousChar = currentChar;
              currentChar = reader.read();
              break;
            } else {
              // A non-letter entity such as a dash is put back as the current character, so the
              // next pass treats it as a separator and stores the token.
              currentChar = (char)entityCode;
              break;
            }
          }
        } else if (!Character.isLetter((char)currentChar)) {
          searchDb.set(tokenChars, tokenLength, fileId);
          return false;
        } else {
          // The text gathered before a hiragana run is stored, and the recursive call starts a new
          // token at this letter, with previousChar reset to 0.
          if (isKanaBoundary(previousChar)) {
            searchDb.set(tokenChars, tokenLength, fileId);
            return parseToken();
          } else {
            tokenChars[tokenLength++] = (char)currentChar;
            previousChar = currentChar;
            currentChar = reader.read();
          }
        }
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in setToken(): " + fileName + " - line: " +
                         lineNumber);
      return true;
    }
  }

  /**
   * Latin tokenizer without kana rules. It stores the token at the first non-letter, tag or
   * non-letter entity, and returns true only at end of stream.
   */
  private boolean parseLatinToken() {
    tokenLength = 0;
    try {
      while (currentChar != -1) {
        if (currentChar == '<') {
          searchDb.set(tokenChars, tokenLength, fileId);
          // As in parseToken, skipToTagEnd returns false at once on '<', leaving the tag to
          // parseText.
          return skipToTagEnd();
        } else if (currentChar == '&') {
          entityCode = readEntityCode();
          switch (entityCode) {
          case 0:
            appendEntity(tokenChars, tokenLength);
            break;
          default:
            if (Character.isLetter((char)entityCode)) {
              tokenChars[tokenLength++] = (char)entityCode;
              currentChar = reader.read();
              break;
            } else {
              searchDb.set(tokenChars, tokenLength, fileId);
              return false;
            }
          }
        } else if (!Character.isLetter((char)currentChar)) {
          searchDb.set(tokenChars, tokenLength, fileId);
          return false;
        } else {
            tokenChars[tokenLength++] = (char)currentChar;
            currentChar = reader.read();
        }

      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in setToken(): " + fileName + " - line: " +
                         lineNumber);
      return true;
    }
    return true;
  }

  /**
   * Called after "TITLE>" is matched. It collects characters up to '<', '/' or end of stream,
   * drops tabs, carriage returns and newlines, and decodes entities. The result replaces the title
   * field, which parse later records for the file.
   */
  private void readTitle() {
    titleLength = 0;
    try {
      while (currentChar!='<' && currentChar!='/' && currentChar!=-1) {
        switch(currentChar) {
          case (int)'\n':
            lineNumber++;
            break;
          case (int)'\t':
            break;
          case (int)'\r':
            break;
          case (int)'&':
            entityCode = readEntityCode();
            if (entityCode!=0)
              titleChars[titleLength++] = (char)entityCode;
            else
              appendEntity(titleChars, titleLength);
            break;
          default:titleChars[titleLength++] = (char)currentChar;
        }
        currentChar = reader.read();
      }
      title = new String(titleChars, 0, titleLength);
    } catch (IOException ioe) {
      System.out.println("IO Exception in setTitle(): " + fileName +
                         " - line: " + lineNumber);
    }
  }

  /**
   * Handles the value of a BNDX comment. The value is split at ';' into entries, and each entry is
   * stored under the topic and anchor of the latest heading. For example, "Files:Open;Save" stores
   * "Files:Open" with colon position 5, then "Save" with -1.
   */
  private void readIndexEntries() {
    try {
      if (indexMode==BookEntry.indexTypeNone) return;
      int colonPos = -1;
      indexBufPos = 0;
      while (currentChar != ';' && currentChar != '"' && currentChar != '>' &&
             currentChar != -1) {
        switch (currentChar) {
        case (int)'&':
          entityCode = readEntityCode();
          if (entityCode != 0)
            indexChars[indexBufPos++] = (char)entityCode;
          else
            appendEntity(indexChars, indexBufPos);
          break;
        case (int)'\n':
          lineNumber++;
          break;
        case (int)'\t':
          break;
        case (int)'\r':
          break;
        // The first colon falls through to default, so it is kept in the text and its position
        // recorded. A second colon is treated like ';': "a:b:c" stores "a:b" and then "c".
        case (int) ':':
          if (colonPos == -1)
            colonPos = indexBufPos;
          else {
            currentChar = ';';
            continue;
          }
        default:
          indexChars[indexBufPos++] = (char)currentChar;
        }
        currentChar = reader.read();
      }
      indexDb.set(indexChars, indexBufPos, colonPos, topicChars, topicLength,
                  anchorChars, anchorLength, fileId);
      // Each entry after a ';' is handled by a recursive call with a fresh buffer position.
      if (currentChar == ';') {
        currentChar = reader.read();
        readIndexEntries();
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in setIndex(): " + fileName);
    } catch (ArrayIndexOutOfBoundsException err) {
      System.out.println("**ArrayIndexOutOfBoundsException in setIndex(): " + fileName);
      System.out.println("**indexBufPos =  " + indexBufPos);
    }
  }

  /**
   * Called from readHeading just after a '<' inside heading text. It returns true on any closing
   * tag from </H1> to </H6>, whatever the opening level. On <A NAME=" it reads the anchor, so the
   * heading is filed under it. Otherwise it skips the tag and returns true only at end of stream.
   */
  private boolean checkTag() {
    try {
      currentChar = reader.read();
      if (currentChar == '/') {
        currentChar = reader.read();
        if (currentChar == 'H' || currentChar == 'h') {
          currentChar = reader.read();
          if (currentChar > '0' && currentChar < '7') {
            // Stops on the '>', so readHeading does not read past it and the skipToTagEnd call in
            // handleHtmlTag returns false.
            skipToTagEnd();
            return true;
          }
        }
      } else if (currentChar == 'A' || currentChar == 'a') {
        currentChar = reader.read();
        if (currentChar == ' ') {

            currentChar = reader.read();
           if (currentChar == 'N' || currentChar == 'n') {
             currentChar = reader.read();
             if (currentChar == 'A' || currentChar == 'a') {
                currentChar = reader.read();
              if (currentChar == 'M' || currentChar == 'm') {
                 currentChar = reader.read();
                if (currentChar == 'E' || currentChar == 'e') {
                  currentChar = reader.read();
                  if (currentChar == (int)'=') {
                    currentChar = reader.read();
                    if (currentChar == (int)'"') {
                      currentChar = reader.read();
                      readAnchor();
                      skipToTagEnd();
                      return false;
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in checkTag: " + fileName);
    }
    skipToTagEnd();
    return (currentChar==-1);
  }

  /**
   * Collects the whole IMG tag up to '>', takes the text between the quotes after ALT=, and files
   * it in the TOC and index at currentLevel. Both steps are gated by fileTocEnabled. currentLevel
   * is left unchanged, and currentChar stays on '>'.
   */
  private void readImageAlt() {
    int i;
    int j;
    String chars;

    if(!imgHeading){
      return;
    }

    boolean skipTopic = false;
    boolean headingClosed = false;
    int topicLimit = topicChars.length - 2;
    topicLength = 0;
    try {
      while (!headingClosed && currentChar != -1) {
        // An oversized tag sets skipTopic and restarts the buffer without reading. The rest is
        // still consumed so the stream stays in step, but no entry is made.
        if (topicLength > topicLimit) {
          skipTopic    = true;
          topicLength  = 0;
          System.out.println("Skipping topic in: " + fileName + " (>" + topicLimit + ")");
          continue;
        } else {
          switch (currentChar) {
          case '&':
            entityCode = readEntityCode();
            if (entityCode != 0)
              topicChars[topicLength++] = (char)entityCode;
            else
              appendEntity(topicChars, topicLength);
            break;
          case '\n':
            lineNumber++;
            break;
          case '\t':
            break;
          case '\r':
            break;
          case '>':
            headingClosed = true;
            break;
          default:
            topicChars[topicLength++] = (char) currentChar;
          }
        }
        if (!headingClosed) currentChar = reader.read();
      }

      //get the attr
      chars = new String(topicChars, 0, topicLength);

      // Upper-casing keeps the length, so this index also applies to the original text.
      i     = chars.toUpperCase().indexOf("ALT=");
      if (i < 0) {
          return;
      }
      chars = chars.substring(i);

      i     = chars.indexOf('\"');
      if (i < 0) {
          return;
      }
      chars = chars.substring(i + 1);

      j     = chars.indexOf('\"');
      if (j < 0) {
          return;
      }

      chars  = chars.substring(0, j);

      // Moves the ALT text to the start of topicChars, and its length replaces topicLength in the
      // calls below.
      System.arraycopy(chars.toCharArray(), 0, topicChars, 0, chars.length());

      if (!skipTopic && fileTocEnabled)  {
          tocDb.set(topicChars,chars.length(),
                    anchorChars, anchorLength,
                    currentLevel, fileId);
          addIndexEntry(topicChars, chars.length(),
                        anchorChars, anchorLength,
                        currentLevel, fileId);
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in setTopic(): " + fileName);
    }
  }

  /**
   * Called after "<Hn>" is matched, with headingLevel set to n. It gathers the heading text up to
   * a closing heading tag, maps n to a TOC level, stores the TOC and index entries, and makes that
   * level the new currentLevel.
   */
  private void readHeading() {
    boolean headingClosed = false;
    boolean skipTopic = false;
    int topicLimit = topicChars.length - 2;
    topicLength = 0;
    int headingOffsetMode;

    try {
      while (!headingClosed && currentChar != -1) {
        if (topicLength > topicLimit) {
          skipTopic = true;
          topicLength = 0;
          System.out.println("Skipping topic in: " + fileName + " (>" + topicLimit +
                             ")");
          continue;
        } else {
          switch (currentChar) {
          case '&':
            entityCode = readEntityCode();
            if (entityCode != 0)
              topicChars[topicLength++] = (char) entityCode;
            else
              appendEntity(topicChars, topicLength);
            break;
          case '\n':
            lineNumber++;
            break;
          case '\t':
            break;
          case '\r':
            break;
          case '<':
            // Any inner tag becomes a space in the heading text.
            topicChars[topicLength++] = ' ';
            headingClosed = checkTag();
            break;
          default:
            topicChars[topicLength++] = (char) currentChar;
          }
        }
        if (!headingClosed)
          currentChar = reader.read();
      }

      if (!skipTopic) {
        // Raw level is n+1, so H1 becomes 2.
        headingLevel++;
        headingOffsetMode=-1;

        // The first heading of a file fixes the offset so that this heading lands at startIndent.
        // For example, with startIndent 3 and H1, the raw level is 2, the offset 1 and the level
        // 3; a later H2 then becomes 3+1=4. With startIndent 0, the offset is 0.
        if(headingOffset==-10000 && startIndent!=0){
             // With startIndent 889 the offset is 0, and the first heading of the file is marked
             // so that its TOC level below is forced to 2. Every later heading in that file is
             // forced to 3.
             if(startIndent==889){
                 headingOffsetMode=0;
                 headingOffset = 0;
            }
             else{
               headingOffset = startIndent - headingLevel;
             }
        }
        else if (headingOffset==-10000) headingOffset = 0;

        headingLevel += headingOffset;
        // A book inside a group sits one level deeper, below the group entry.
        if (entry.getGroup() != null)
          headingLevel++;
        // A level may rise by at most one over the previous heading. For example, with
        // currentLevel 2, a computed 5 becomes 3.
        if (headingLevel > currentLevel + 1) {
          System.out.println("Header tag H" + headingLevel + " in file: " + fileName +
                             " at line: " + lineNumber + " is out of sequence.");
          System.out.println("H" + headingLevel + " is adjusted to H" + (currentLevel + 1));
          headingLevel = currentLevel + 1;
        }
        if (fileTocEnabled)  {
         if(startIndent==889){
            if(headingOffsetMode==0)
              headingLevel = 2;
            else
              headingLevel =3;
          }


          tocDb.set(topicChars, topicLength,
                    anchorChars, anchorLength,
                    headingLevel, fileId);
        }
        // Index entries are added even when TOC output is off for this file.
        addIndexEntry(topicChars, topicLength,
                      anchorChars, anchorLength,
                      headingLevel, fileId);
        currentLevel = headingLevel;
      }

    } catch (IOException ioe) {
      System.out.println("IO Exception in setTopic(): " + fileName);
    }
  }

  /**
   * Called with currentChar just past the opening quote. It reads up to the closing quote, '<' or
   * end of stream, and stops early after bufferSize characters. The anchor stays in effect for
   * later headings.
   */
  private void readAnchor() {
    try {
      anchorLength = 0;
      while (currentChar != (int)'"' && currentChar != (int)'<' && currentChar!=-1) {
        if (anchorLength < bufferSize)
          anchorChars[anchorLength++] = (char)currentChar;
        else {
          System.out.println("anchor buffer overflow");
          break;
        }
        currentChar = reader.read();
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception in setAnchor(): " + fileName +
                         " - line: " + lineNumber);
    }
  }

  /**
   * Called with currentChar on the first character after '<'. matchesTag consumes characters while
   * they match, and a failed test leaves them consumed, so each later test starts where the
   * previous one stopped. It returns true only when the end of stream is reached.
   */
  private boolean handleHtmlTag() {
    try {
      if (matchesTag("A NAME=\""))
        readAnchor();
      else if (matchesTag("H")) {
        if (currentChar>'0' && currentChar<'7') {
          // Subtracting 48, the code of '0', turns the digit into its value, so '2' gives 2.
          headingLevel = currentChar-48;
          currentChar = reader.read();
          if (matchesTag(">"))
            readHeading();
        }
      } else if (matchesTag("IMG")) {
        readImageAlt();
      } else if (matchesTag("!--BNDX=\"")) {
        readIndexEntries();
      } else if (matchesTag("!--BXREF=\"")) {
      } else if (matchesTag("TITLE>")) {
        readTitle();
      }
      return (skipToTagEnd());
    } catch (IOException ioe) {
      System.out.println("IO Exception in handleHtmlTag(): " + fileName);
      return true;
    }
  }

  /**
   * Compares the input with the given text without regard to case, consuming each character that
   * matches. An inner space, as in "A NAME", must match exactly one space.
   */
  private boolean matchesTag(String str) {
    int tagCharsMatched;
    int totalChars = str.trim().length();
    boolean match=false;
    char[] chr1={0};
    String chr2="";
    String s = (str.trim()).toUpperCase();
    for (tagCharsMatched=0; tagCharsMatched<totalChars; tagCharsMatched++) {
          chr1[0]=(char)currentChar;
          chr2 = new String(chr1);
          if (chr2.toUpperCase().charAt(0) == s.charAt(tagCharsMatched)) {
        try {
            currentChar = reader.read();
            } catch (IOException ioe) {
            // Setting the counter past totalChars ends the loop and makes the equality check below
            // fail.
            tagCharsMatched = totalChars*2;
          }
      } else {
        tagCharsMatched = totalChars*2;
      }
    }
    if (tagCharsMatched==totalChars)
      match=true;
    return match;
  }

  /**
   * Main loop for Japanese books. Tags go to handleHtmlTag, other characters go to parseToken when
   * search is enabled, and the loop stops at end of stream or when handleHtmlTag reports it.
   */
  private void parseJapanese() {
    boolean end = false;
    lineNumber = 0;
    try {
      while (!end) {
        // A token or tag that stopped on '<' leaves it in currentChar; that tag is handled
        // next, so its name is not read as a word.
        if (currentChar != '<')
          currentChar = reader.read();
        switch (currentChar) {
        case (int)'\n':
          lineNumber++;
          break;
        case (int)'\t':
          break;
        case (int)'\r':
          break;
        case (int)'<':
          // handleHtmlTag expects the character after '<' to be current.
          currentChar = reader.read();
          end = handleHtmlTag();
          break;
        case -1:
          end = true;
          break;
        default:
          if (searchEnabled)
            parseToken();
          break;
        }
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception parsing file: " + fileName);
    }
  }

  /**
   * Same loop as parseJapanese, but text goes to parseLatinToken. lineNumber is used only in log
   * messages.
   */
  private void parseText() {
    boolean end = false;
    lineNumber = 0;
    try {
      while(!end) {
        // A token or tag that stopped on '<' leaves it in currentChar; that tag is handled
        // next, so its name is not read as a word.
        if (currentChar != '<')
          currentChar = reader.read();
        switch (currentChar) {
        case (int)'\n':
          lineNumber++;
          break;
        case (int)'\t':
          break;
        case (int)'\r':
          break;
        case (int)'<':
          currentChar = reader.read();
          end = handleHtmlTag();
          break;
        case -1:
          end = true;
          break;
        default:
          if (searchEnabled)
            parseLatinToken();
          break;
        }
      }
    } catch (IOException ioe) {
      System.out.println("IO Exception parsing file: " + fileName);
    }
  }

  /**
   * The id passed is fileId+1, the id that parse will give the next file it parses. A group or
   * book entry therefore points to that book's first parsed file; for example, a fresh scan gives
   * id 0.
   */
  private void addTocEntry(String topic, int level ) {
    int length = topic.length();
    char[] charDest = new char[length];
    char[] topicArray = topic.toCharArray();
    tocDb.set(topicArray, length, null, 0, level, fileId+1);
  }

  /* Returns the trimmed text after the '=' following CHARSET in a content type,
     or null if there is none.
  */
  private static String extractCharset(String contentType){
    // CHARSET at index 0 is not accepted. For example, "text/html; charset=UTF-8" gives "UTF-8",
    // and everything after the '=' is returned, trimmed.
    int pos = contentType.toUpperCase().indexOf(CHARSET_TAG);
      if (pos>0) {
        pos = contentType.indexOf('=', pos+CHARSET_TAG.length());
        if(pos>0)
          return (contentType.substring(pos+1).trim());//charset
      }
    return null;
  }



    /**
     * Parses the HTML doc for a META HTTP-EQUIV Content-Type declaration and
     * returns the quoted value of its CONTENT attribute, or null.
    */

    private static String findMetaCharset(String docContents) {
        int startMetaTagPos;
        int endMetaTagPos;
        int metaPropsPos;
        int posHttpEquiv = -1;
        int posContentEquiv = -1;
        String metaContentType = null;
        // Searching an upper-cased copy and cutting the original relies on both having the same
        // length.
        String docContentsUpper = docContents.toUpperCase();

        startMetaTagPos = docContentsUpper.indexOf(META_TAG);
        while(startMetaTagPos>=0) {
            endMetaTagPos = docContentsUpper.indexOf('>', startMetaTagPos);
            posHttpEquiv = -1;
            posContentEquiv   =-1;
            metaContentType = "";
            metaPropsPos = startMetaTagPos+META_TAG.length();//continue from here to search the rest of the meta props
            if(endMetaTagPos>startMetaTagPos) {
                metaContentType = docContents.substring(metaPropsPos, endMetaTagPos+1);
                String metaContentType_UpperCase = metaContentType.toUpperCase();
                posHttpEquiv = metaContentType_UpperCase.indexOf(HTTP_EQUIV_TAG);
                // If there is no HTTP-EQUIV, its position is -1, so any CONTENT-TYPE in the tag
                // passes this test.
                if(metaContentType_UpperCase.indexOf(CONTENT_TYPE_TAG) > posHttpEquiv){
                    //we found a content type equiv meta tag
                    posContentEquiv    = metaContentType_UpperCase.indexOf(CONTENT_TAG);
                    if(posContentEquiv>0){
                        //value of CONTENT
                        posContentEquiv   = metaContentType_UpperCase.indexOf('=', posContentEquiv);
                        if(posContentEquiv>0) {
                            startMetaTagPos = metaContentType.indexOf('\"', posContentEquiv+1);
                            endMetaTagPos   = metaContentType. indexOf('\"', startMetaTagPos+1);
                            if(endMetaTagPos>startMetaTagPos)
                                return metaContentType.substring(startMetaTagPos+1, endMetaTagPos);
                        }
                    }
                }
            }
            // The next search starts just after this "<META", so every META tag is tried in turn.
            startMetaTagPos = docContentsUpper.indexOf(META_TAG, metaPropsPos);
        }
        return null;//not found
    }




  /**
   * Adds one book: an optional group title, the book title, and then every file in its list. TOC,
   * index and search output are each switched by the entry's settings.
   */
  public void parse(BookEntry entry, boolean isCurrentGroup) {
    try {
      this.entry=entry;
      settingTable = entry.getSettingTable();
      tocEnabled = entry.addToToc();
      indexMode = entry.addToIndex();
      searchEnabled = entry.addToSearch();
      currentLevel = 1;
      if (isCurrentGroup) {
        // The group title goes at level 1 only for the book marked as the current group's book.
        addTocEntry(entry.getGroup().getGroupTitle(), 1);
      }
      if (tocEnabled) {
        if (entry.getGroup() != null) {
          addTocEntry(entry.getBookTitle(), 2);
          currentLevel = 2;
        } else
          addTocEntry(entry.getBookTitle(),1);
      }
      Enumeration files = entry.getBookFileList().elements();
      while (files.hasMoreElements()) {
        InputStream istream = null;
        String fileName2=(String)files.nextElement();
        fileTocEnabled = tocEnabled;

        // A leading '*' on an .html name keeps the file out of the TOC but still indexes and
        // searches it. '*' is checked before '~', so "*~a.html" gets both effects.
        if (fileName2.startsWith("*") && fileName2.endsWith(".html")) {
          //remove TOC handling
          fileName2 = fileName2.substring(1);
          fileTocEnabled = false;
        }
        hiddenFile = false;
        if (fileName2.startsWith("~")) {
          fileName2 = fileName2.substring(1);
          hiddenFile = true;
        }
        headingOffset=-10000;
        // A per-file setting n gives startIndent n+1. Other files use the book's default.
        Integer iLevel=(Integer)settingTable.get(fileName2);
        if(iLevel!=null)
          startIndent=iLevel.intValue()+1;
        else
          startIndent=entry.getDefaultStartIndent();
        if(HelpScanner.verbose)
          System.out.println("File "+fileName2+"'s heading level setting: "+startIndent);
        String fName = entry.getBookPath() + fileName2;
        // Backslashes are replaced because the name is also used as a zip entry name.
        fName = fName.replace('\\', '/');
        fileName = fName;
        // The index key from mode A or J must not carry over from the previous file.
        previousIndexKey = null;
        // An anchor applies to the headings after it in its own file only.
        anchorLength = 0;
        try {
          byte[] buff;
          String charset = entry.getEncoding();
          if (entry.isFromZip()) {
            ZipFile zipBooks = new ZipFile(docRoot+entry.getZipFileName());
            try {
              ZipEntry zE=zipBooks.getEntry(fileName);
              // A missing entry skips the file without using an id, and the finally block below
              // still closes the zip.
              if(zE==null)
                continue;
              int zSize = (int)zE.getSize();
              BufferedInputStream buffInputStr = new BufferedInputStream(zipBooks.getInputStream(zE));
              buff = new byte[zSize];
              // The whole entry is read with a single read call of its stated size.
              buffInputStr.read(buff, 0, zSize);
              buffInputStr.close();
            } finally {
              zipBooks.close();
            }
          } else {
            int fileLength=0;
            ZipFile booksJARFile = scanner.getBooks().getBookZipFile();
            if(booksJARFile!=null){
              ZipEntry zE = booksJARFile.getEntry(fileName);
              if(zE==null)
                continue;
              BufferedInputStream buffInputStr = new BufferedInputStream(booksJARFile.getInputStream(zE));
              // The stream's available count is taken as the file length.
              fileLength=buffInputStr.available();
              istream = buffInputStr;
            }else{
              File file=new File(docRoot,fileName);
              fileLength = (int)file.length();
              istream = new FileInputStream(file);
            }
            buff = new byte[fileLength];
            istream.read(buff,0,fileLength);
            istream.close();
          }


            // A charset set on the entry is used as it is. Otherwise the META declaration, then
            // file.encoding, is tried, and only this path goes through the alias table.
            if (charset == null) {
                //no encoding given: check if meta has contenttype info like iso-8859-1, utf-8 etc
                charset = HtmlParser.findMetaCharset(new String(buff));
                if (charset != null) {
                    //then we have a declared content type in metadata
                    //extract and set the charset now
                    charset = HtmlParser.extractCharset(charset);
                }


                if (charset == null) {
                    charset = System.getProperty("file.encoding");
                }
                charset = getEncodingName(charset);
            }

          reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buff),charset));
          System.out.println("Parsing file: " + fileName);
          // The id is raised before parsing, so TOC and index entries from this file and its URL
          // record share the same id.
          fileId++;

          if (language.equals("ja")) {
            parseJapanese();
          }
          else {
            parseText();
          }
          // Files read from the books jar are recorded under the jar's name, and all others under
          // the entry's zip file name.
          if(scanner.getBooks().getBookZipFile()!=null && !entry.isFromZip())
            urlListDb.set(fileId, fileName,
                          scanner.getBooksJar(), getTitle());
          else urlListDb.set(fileId, fileName,
                        entry.getZipFileName(), getTitle());
        } catch (IOException ioe) {
          System.out.println("IO Exception in opening file: " + fileName);
        }
      }
    } catch(Exception e) {
      System.out.println("Exception while parsing book: "+entry.getBookTitle());
      System.out.println(e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Prints counts based on the store counters and fileId. In update mode these include earlier
   * content.
   */
  public void stats() {
    System.out.println("-------------------------------------");
    System.out.println("Files parsed: " + (fileId+1));
    System.out.println("TOC entries: " + (tocDb.counter-1));
    System.out.println("Index entries: " + (indexDb.counter+1));
    System.out.println("Tokens (full text search): " + (searchDb.counter+1));
  }

  /**
   * Writes all four stores. It should run after the last call to parse.
   */
  public void saveData() {
    urlListDb.save();
    tocDb.save();
    indexDb.save();
    searchDb.save();
  }

  /**
   * The stores are named from docRoot and booksFileBase. Update mode appends to existing stores
   * and continues ids from the stored URL count; otherwise new stores are created.
   */
  private void openDatabases() {
    urlListDb = new com.borland.primetime.help.helpdb.DbUrlList(locale);
    tocDb = new com.borland.primetime.help.helpdb.DbToc();
    indexDb = new com.borland.primetime.help.helpdb.DbIndex(collator);
    searchDb = new com.borland.primetime.help.helpdb.DbSearch(collator,locale);
    if (scanner.isUpdateMode()) {
      urlListDb.append(docRoot, booksFileBase);
      tocDb.append(docRoot, booksFileBase);
      indexDb.append(docRoot, booksFileBase);
      searchDb.append(docRoot, booksFileBase);
      fileId = urlListDb.idTree.getCount();
      System.out.println("original URL ID count ="+fileId);
    }
    else {
      urlListDb.create(docRoot, booksFileBase);
      tocDb.create(docRoot, booksFileBase);
      indexDb.create(docRoot, booksFileBase);
      searchDb.create(docRoot, booksFileBase);
    }
  }

  /**
   * English gets no collator. Other languages use the locale's collator at tertiary strength, with
   * full decomposition for Japanese and canonical decomposition for the rest.
   */
  private void initLocale() {
    locale = scanner.getLocale();
    language = locale.getLanguage();
    if (language.equals("en"))
      collator = null;
    else {
      collator = (RuleBasedCollator)Collator.getInstance(locale);
    }
    if (collator!=null) {
      collator.setStrength(Collator.TERTIARY);
      if (language.equals("ja"))
        collator.setDecomposition(Collator.FULL_DECOMPOSITION);
      else
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    }
  }

  private String unescapeUnicode(String topic) {
    char[] chars = topic.toCharArray();
    StringBuffer newTopic = new StringBuffer();
    int code;
    char[] codeRep = new char[4];
    for (int i=0; i<chars.length; i++) {
      char chr = chars[i];
      if (chr == '\\') {
        chr = chars[i+1];
        if (chr == 'u' || chr == 'U') {
          // Four hex digits must follow the u. Otherwise the characters are copied as they are.
          if ((i+5)<chars.length) {
            codeRep[0] = chars[i+2];
            codeRep[1] = chars[i+3];
            codeRep[2] = chars[i+4];
            codeRep[3] = chars[i+5];
            code = Integer.valueOf(new String(codeRep), 16).intValue();
            newTopic.append((char)code);
            i+=5;
            continue;
          }
        }
      }
      newTopic.append(chr);
    }
    return newTopic.toString();
  }

  /**
   * Strips the extension from the books file name, so "books.jar" gives "books". It allocates the
   * work buffers and starts fileId at -1.
   */
  private void initBuffers() {
    docRoot = scanner.getDocRoot();
    booksFileBase = scanner.getBooksFileName();
    int fpos = booksFileBase.lastIndexOf('.');
    if (fpos!=-1)
      booksFileBase = booksFileBase.substring(0, fpos);
    tokenChars = new char[bufferSize];
    titleChars = new char[bufferSize];
    anchorChars = new char[bufferSize];
    topicChars = new char[bufferSize];
    indexChars = new char[bufferSize];
    scratchChars = new char[bufferSize];
    entityChars = new char[bufferSize];
    fileId = -1;
    title = "";
    currentLevel = 1;
  }

  /**
   * The order matters: openDatabases uses the paths from initBuffers and the collator and locale
   * from initLocale.
   */
  public HtmlParser(HelpScanner scanner) {
    this.scanner = scanner;
    this.imgHeading=scanner.isImgHeading();
    initBuffers();
    initLocale();
    openDatabases();
  }
}
