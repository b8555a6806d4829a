/*
 * Describes one help book parsed from a "|"-separated entry and gathers the list of HTML file
 * paths it contains, plus an optional table of numeric settings. The constructor parses the entry
 * and then calls loadBookFileList, which takes the list from the shared book zip held by Books if
 * there is one, else from a directory under docRoot (a .bfl list file or a recursive scan), else
 * from a jar under docRoot. Wherever the list comes from, a file with the same path plus
 * ".setting" is read into settingTable when present. getBookFileList loads on demand when the list
 * is still null, as after a malformed entry.
 */
package com.borland.primetime.help.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookEntry {
   private String docRoot = new String();
   private String bookTitle = new String();
   private String bookPath = new String();
   private String bflFileName = new String();
   private String zipFileName = new String();
   private Boolean addToTocFlag = Boolean.FALSE;
   /**
    * Holds one of the indexType constants, chosen from the sixth entry token.
    */
   private int indexMode = indexTypeNone;
   private Boolean addToSearchFlag = Boolean.FALSE;
   private Vector bookFileList = null;
   private String encoding = null;
   private Books books = null;
   private boolean fromZip = false;
   /**
    * Maps setting names to Integer values filled by loadSettingsStream.
    */
   private Hashtable settingTable = new Hashtable();
   private BookGroup group;
   private int defaultStartIndent = 0;

   /**
    * Entry letters t, j, g and a map to 1 through 4; any other letter maps to none.
    */
   static int indexTypeNone = 0;
   static int indexTypeT = 1;
   static int indexTypeJ = 2;
   static int indexTypeG = 3;
   static int indexTypeA = 4;

   static String settingSuffix = ".setting";

   public Books getBooks() {
      return books;
   }

   public int getDefaultStartIndent() {
      return defaultStartIndent;
   }

   public void setDefaultStartIndent(int defaultStartIndent) {
      this.defaultStartIndent = defaultStartIndent;
   }

   public Hashtable getSettingTable() {
      return settingTable;
   }

   public void setSettingTable(Hashtable settingTable) {
      this.settingTable = settingTable;
   }

   public boolean isFromZip() {
      return fromZip;
   }

   public void setFromZip(boolean fromZip) {
      this.fromZip = fromZip;
   }

   public BookGroup getGroup() {
      return group;
   }

   public void setGroup(BookGroup group) {
      this.group = group;
   }

/**
 * Loads the book file list (and settings) for a book stored in a jar file.
 */
 private void loadBookListFromZip(File file) {
   // This local uses the platform default encoding and shadows the book's encoding field.
   String encoding = System.getProperty("file.encoding");
   try {

      //First try the bfl file in the bfl zip if it exists
      ZipEntry entry;
      // zipFile1 is the jar under docRoot; the list is looked for first in the shared bfl zip from
      // Books and only then inside this jar.
      ZipFile zipFile1 = new ZipFile(file);
      InputStream is = null;

      try {
         // Failures in the bfl zip lookup are printed and fall through to the jar lookup below.
         ZipFile zipFile = books.getBflZipFile();
         if (zipFile != null) {
            entry = zipFile.getEntry(bookPath + bflFileName);
            if (entry != null) {
               is = zipFile.getInputStream(entry);
               entry = zipFile.getEntry(bookPath + bflFileName +
                                        settingSuffix);
               if (entry != null) {
				  if (HelpScanner.verbose)
					System.out.println("Using setting file: " + bookPath + bflFileName + settingSuffix);
                  loadSettingsStream(zipFile.getInputStream(entry));
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      //if not found in bfl zip, try to find it in jar
      //for zip in zip situation
      if (is == null) {
         entry = zipFile1.getEntry(bookPath + bflFileName);
         if (entry != null) {
             is = zipFile1.getInputStream(entry);
             entry = zipFile1.getEntry(bookPath + bflFileName + settingSuffix);
             if (entry != null) {
                System.out.println("Using setting file: " + bookPath + bflFileName + settingSuffix);
                loadSettingsStream(zipFile1.getInputStream(entry));
             }
         }
     }

     if (is != null) { //got bfl file from zip file
        // Lines are trimmed, and empty lines, lines starting with "//" and lines starting with
        // ".." are skipped while reading continues to the end.
        BufferedReader br = new BufferedReader(new InputStreamReader(is,
            encoding));
        String html;
        while ( (html = br.readLine()) != null) {
            html = html.trim();
            // Reject comments, end of file, and empty lines.
            if (html.length() != 0 && !html.startsWith("//") &&
                !html.startsWith("..")) {
                bookFileList.addElement(html);
            }
        }
        br.close();
        zipFile1.close();
        return;
     }

     //the following code only used for some zips does not
     //use bfl zip or bfl file
     Enumeration enum1 = zipFile1.entries();
     while (enum1.hasMoreElements()) {
         entry = (ZipEntry) enum1.nextElement();
         String entryName = entry.getName();

         if (entryName.endsWith(".html")) {
             bookFileList.addElement(entryName);
         } else if (entryName.endsWith(".htm")) {
             bookFileList.addElement(entryName);
         }
     }
     zipFile1.close();
     return;

   } catch (java.io.IOException ioe) {
      // An IOException opening or reading the jar is reported with its path, and entries already
      // added stay in the list.
      System.out.println("Io Exception on opening book list file in" + file.getAbsolutePath());
   }

 }

   /**
    * Unlike the zip path, only empty and "//" lines are skipped here, and the platform default
    * encoding is used.
    */
   private void readBookListStream(InputStream is) {
      try {
         String encoding = System.getProperty("file.encoding");
         BufferedReader br = new BufferedReader(new InputStreamReader(is,
             encoding));
         String line;
         while ( (line = br.readLine()) != null) {
            line = line.trim();
            // Reject comments and empty lines.
            if (line.length() == 0 || line.startsWith("//"))
               continue;

            if (HelpScanner.verbose)
               System.out.println("\tHtml file name: " + line);
            bookFileList.addElement(line);
         }
      } catch (IOException ioe) {
         System.out.println("Io Exception on reading book list file ");
      }
   }

   private void loadBookListFile(File file) {
      try {
         readBookListStream(new FileInputStream(file));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A directory holding any ".bfl" file adds nothing, not even its subdirectories; otherwise
    * ".html" files are added with the prefix and each subdirectory is scanned with its name
    * appended, so with an empty prefix a file in "sub" becomes "sub" + separator + "page.html".
    */
   private void scanDirectory(File basedir, String prepend) {
      boolean processFiles = true;
      String[] files = null;
      int numFiles = 0;
      // The separator is added only to a non-blank prefix, so top-level names carry no leading
      // separator.
      if (prepend.trim().length() > 0) {
         prepend = prepend + File.separator;
      }
      if (basedir.isDirectory()) {
         files = basedir.list();
         numFiles = files.length;
         for (int i = 0; i < numFiles; i++) {
            if (files[i].endsWith(".bfl"))
               processFiles = false;
         }
      }

      if (processFiles && files != null) {
         for (int fidx = 0; fidx < numFiles; fidx++) {
            if (files[fidx].endsWith(".html")) {
               if (HelpScanner.verbose)
                  System.out.println("\tHtml file name: " + files[fidx]);
               bookFileList.addElement(prepend + files[fidx]);
            } else {
               File f = new File(basedir, files[fidx]);
               if (f.isDirectory())
                  scanDirectory(f, prepend + f.getName());
            }
         }
      }
   }

   private void scanHtmlDirectory() {
      File htmldir = new File(docRoot, bookPath);
      scanDirectory(htmldir, new String());
   }

   private void loadBookFileList() {
      // The list is replaced on each call, so a reload starts empty.
      bookFileList = new Vector();
      // The shared book zip wins even when the book directory exists on disk.
      if (books.getBookZipFile() != null) { // load bookFileList from zip file
         loadBookListFromZipFile(books.getBookZipFile());
         return;
      }

      File bookdir = new File(docRoot, bookPath);
      if (bookdir.exists()) { // load from html dir
         if (HelpScanner.verbose)
            System.out.println("Html is in directory: " + docRoot + bookPath);
         File file = new File(docRoot, bookPath + bflFileName);
         if (file.exists()) { // load file list from bfl file
            if (HelpScanner.verbose)
               System.out.println("File list is in bfl file: " + bookPath +
                                  bflFileName);
            loadBookListFile(file);
         } else { // no bfl file, so load files in bookdir
            if (HelpScanner.verbose)
               System.out.println("File list is not in bfl file ");
            System.out.println("Missing bfl file: " + file.getAbsolutePath());
            scanHtmlDirectory();
         }
         //check for setting file
         File settingFile = new File(docRoot,bookPath+bflFileName+settingSuffix);
         if (settingFile.exists()){
            if (HelpScanner.verbose)
               System.out.println("Using setting file: " + bookPath + bflFileName + settingSuffix);
            loadSettingsFile(settingFile);
         }
      } else { // load from jar
         if (HelpScanner.verbose)
            System.out.println("Htmls are in jar file: " + zipFileName);

         File jarFile = new File(docRoot, zipFileName);
         if (jarFile.exists()) {
            // fromZip is set before reading, so it stays true even if the jar cannot be read.
            fromZip = true;
            loadBookListFromZip(jarFile);

         } else {
            System.out.println("File does not exist: " + zipFileName);
         }

      }
  return;
   }

 private void loadBookListFromZipFile(ZipFile zipFile) {
  try {
    ZipEntry entry = zipFile.getEntry(bookPath + bflFileName);
    if (entry != null) {
      readBookListStream(zipFile.getInputStream(entry));

      entry = zipFile.getEntry(bookPath + bflFileName + settingSuffix);
      if (entry != null)
         loadSettingsStream(zipFile.getInputStream(entry));
    } else {
      // When the shared book zip has no list file, books.unzipZipInZip is called with the jar name
      // and the jar is then looked for under docRoot.
      books.unzipZipInZip(zipFileName);
      File jarFile = new File(docRoot, zipFileName);
      if (jarFile.exists()) {
         fromZip = true;
         loadBookListFromZip(jarFile);
      } else
         System.out.println("File does not exist: " + zipFileName);
    }

  } catch (Exception ex) {
     ex.printStackTrace();
  }
 }

    protected boolean addToSearch() {
      return addToSearchFlag.booleanValue();
    }

    protected int addToIndex() {
      return indexMode;
    }

    protected boolean addToToc() {
      return addToTocFlag.booleanValue();
    }

    protected String getEncoding() {
       return encoding;
    }


    protected String getZipFileName() {
       return zipFileName;
    }

    protected String getBookPath() {
      return bookPath;
    }

    protected String getDocRoot() {
      return docRoot;
    }

    protected String getBookTitle() {
      return bookTitle;
    }

   /**
    * Loads on first use when the constructor did not get that far.
    */
   protected Vector getBookFileList() {
      if(bookFileList == null) {
        loadBookFileList();
        }
      return bookFileList;
    }

  private void loadSettingsStream(InputStream is) {
    String encoding = null;
    // The book's own encoding from the entry wins; the platform default is used otherwise.
    if (this.encoding != null)
       encoding = this.encoding;
    else
       encoding = System.getProperty("file.encoding");

    try {
      BufferedReader br = new BufferedReader(
          new InputStreamReader(is, encoding));

      String line;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.equals(""))
          continue;
        if (line.startsWith("//"))
          continue;

        // Lines without '=' are skipped; name and value are trimmed around the first '='.
        int equalsSignIndex = line.indexOf('=');
        if (equalsSignIndex < 0)
            continue;

        String name = line.substring(0, equalsSignIndex).trim();
        String valueString = line.substring(equalsSignIndex + 1).trim();
        if (HelpScanner.verbose)
          System.out.println("Setting entry: name=" + name + ", value=" + valueString);

        // The value "h1only", in any case, is stored as the fixed Integer 888; any other value
        // goes through Integer.valueOf, whose NumberFormatException this method does not catch.
        if (valueString.toLowerCase().equals("h1only"))
          settingTable.put(name, new Integer(888));
        else {
           settingTable.put(name, Integer.valueOf(valueString));
        }

        // The DEFAULTSTART name matches in any case and stores the value plus one, so
        // DEFAULTSTART=2 gives 3.
        if (name.toUpperCase().equals("DEFAULTSTART"))
          defaultStartIndent = Integer.valueOf(valueString).intValue() + 1;
      }

      br.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private void loadSettingsFile(File file) {
		if (!file.exists())
			return;

		try {
			loadSettingsStream(new FileInputStream(file));
		} catch(Exception e) {
			e.printStackTrace();
		}

  }

   public BookEntry(Books books, String docroot, String entry, BookGroup group)
   {
      this.books = books;
      this.docRoot = docroot;
      this.group = group;

      // For example "Guide|guide|guide.bfl|guide.jar|t|j|f|UTF-8" gives path "guide/", toc on,
      // index type 2, search off and encoding UTF-8; only "t" turns a flag on.
      StringTokenizer tok = new StringTokenizer(entry, "|");
      try {
        bookTitle = tok.nextToken();
        bookPath = tok.nextToken();
        if (!bookPath.endsWith("/"))
          bookPath = bookPath + "/";
        bflFileName = tok.nextToken();
        zipFileName = tok.nextToken();
        addToTocFlag = (tok.nextToken().equals("t") ? Boolean.TRUE : Boolean.FALSE);

        String indexString = tok.nextToken();
        if (indexString.equals("t"))
          indexMode = indexTypeT;
        else if (indexString.equals("j"))
          indexMode = indexTypeJ;
        else if (indexString.equals("g"))
          indexMode = indexTypeG;
        else if (indexString.equals("a"))
          indexMode = indexTypeA;
        else
          indexMode = indexTypeNone;

        addToSearchFlag = (tok.nextToken().equals("t") ? Boolean.TRUE :
                           Boolean.FALSE);

        // The eighth token, the encoding, is optional.
        if(tok.hasMoreTokens())
          this.encoding = tok.nextToken();

        if (HelpScanner.verbose) {
          System.out.println("\nBfl file name: " + bflFileName);
          System.out.println("Zip file name: " + zipFileName);
          System.out.println("Add to toc: " + addToTocFlag);
          System.out.println("Add to index: " + indexString );
          System.out.println("Add to search: " + addToSearchFlag);
        }
        loadBookFileList();
      }
      catch (NoSuchElementException nsee)
      {
        // Fewer than seven tokens end up here, so the list is not loaded and stays null until
        // getBookFileList.
        System.out.println("Incorrect book file list entry: " + entry);
      }
  }

   /**
    * Every field keeps its default, and books stays null.
    */
   public BookEntry() {
  }
}
