/*
 * Builds help data from a books file: it normalizes the doc root and finds the books file under
 * it, or inside a jar under it when the file is missing. It then parses every listed book with one
 * HtmlParser, saves the gathered data and runs DataShrinker. All of this happens inside the
 * five-argument constructor in a fixed order, so constructing a scanner runs a scan. main turns
 * command-line options into constructor arguments.
 */
package com.borland.primetime.help.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans the help files listed in a books file and gathers the scanned data.
 */

public class HelpScanner  {
  /**
   * Assigned at the start of the full constructor and reset to null at its end, so getScanner
   * returns a scanner only while a scan is running.
   */
  private static HelpScanner instance = null;
  public static boolean verbose = false;
  private boolean imgHeading = false;
  /**
   * Defaults to true, and main keeps that unless -rebuild is given; the two-argument constructor
   * passes false instead.
   */
  private boolean updateMode = true;


  /**
   * Filled by initLocale, which runs after loadBooks, so it is still null while the books file is
   * read.
   */
  private Locale locale;
  private File booksFile; // books file to process
  private Books books; // books to process
  private String booksJar; //jar which contains html files, bfl files, books file
  /**
   * After setDocRoot it uses forward slashes and ends with '/', which loadBooks relies on when it
   * appends the file name directly.
   */
  private String docRoot; // root of the help files
  private String booksFileName; // name of the books file

  // books
  public String getBooksJar() {
    return booksJar;
  }

  public  Books getBooks() {
    return books;
  }

  public boolean isImgHeading() {
    return imgHeading;
  }

  public void setImgHeading(boolean imgHeading) {
    this.imgHeading = imgHeading;
  }

  public boolean isUpdateMode() {
    return updateMode;
  }

  public void setUpdateMode(boolean updateMode) {
    this.updateMode = updateMode;
  }


  // Entrance point
  public static void main(String[] args) {
    String docRoot = null;
    String booksFileName = null;
    String booksJar = null;
    boolean updateMode = true;
    boolean imgHeading = false;

    if (args.length == 0) printUsage();

    for (int i = 0; i < args.length; i++) {
      // Options are compared after upper-casing, so -rebuild, -Rebuild and -REBUILD are the same
      // option.
      if ( (args[i].toUpperCase()).equals("-P")) {

        // -p reads both values from standard input and overrides any positional values seen
        // earlier; if reading fails, the trace is printed and whatever was already read stays.
        try {
          System.out.println("Enter doc root [ex: c:/doc/] ");
          BufferedReader in = new BufferedReader(new InputStreamReader(System.
              in));
          docRoot = in.readLine();
          System.out.println("Enter books file name [ex: jbuilder.books]");
          booksFileName = in.readLine();
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }

      }
      else if ( (args[i].toUpperCase()).equals("-REBUILD")) { //rebuild
        updateMode = false;
      }
      else if ( (args[i].toUpperCase()).equals("-IMGHEADING")) { //use img as heading
        imgHeading = true;
      }
      else if ( (args[i].toUpperCase()).equals("-VERBOSE")) { //verbose output
        verbose = true;
      }
      else if ( (args[i].toUpperCase()).equals("-BOOKJAR")) { //jar name
        //need more arguments
        if (i < args.length - 1) {
          // The pre-increment consumes the next argument, so '-bookjar help.jar' sets booksJar and
          // the loop never treats help.jar as a positional value.
          booksJar = args[++i];
        }
        else {
          printUsage();
        }
      }

      else { // positional arguments; unknown options print usage
        if (args[i].startsWith("-")) {

          System.out.println(ResourceStrings.getString(ResIndex.UnknownOption) + args[i]);
          printUsage();
        }

        // The first positional value is the doc root and each later one overwrites the books file
        // name, so 'a b c' gives docRoot a and booksFileName c.
        if (docRoot == null) {
          docRoot = args[i];
        }
        else {
          booksFileName = args[i];
        }
      }

    }
    // The books file name is optional; without one the default help set's list is read.
    if (booksFileName == null) booksFileName = "jbuilder.books";

    System.out.println("Document root directory: " + docRoot);
    System.out.println("Book file name: " + booksFileName);
    System.out.println("Rebuild: " + (updateMode ? "No" : "Yes"));
    System.out.println("Use img heading: " + (imgHeading ? "Yes" : "No"));


    HelpScanner scanner = new HelpScanner(docRoot, booksFileName, booksJar,
                                          updateMode, imgHeading);

  }

  // display usage and exit
  private static void printUsage() {
    String hel = "java -cp help.jar;jbuilder.jar;dx.jar";
    hel += " com.borland.primetime.help.scanner.HelpScanner docRoot [booksFileName]";
    hel += " [-h -rebuild -imgheading -verbose -p -bookjar jarFileName]";
    hel += "\n  where";
    hel += "\n\t docRoot  Root directory of html files or jar files";
    hel +=
        "\n\t booksFileName Name of books file, which contains a list of book entries";
    hel += "\n\t -h Print these messages.";
    hel +=
        "\n\t -rebuild Rebuild all data files. Original data will be deleted!";
    hel += "\n\t -imgheading Use alt text as heading.";
    hel += "\n\t -verbose Print out progress information.";
    hel += "\n\t -p Prompt for docRoot and BooksFileName.";
    hel +=
        "\n\t -bookJar jarFileName A jar file that provides html files, bfl files and [booksFileName].";
    System.out.println(hel);
    System.exit(1);
  }

  /**
   * Parses all book files, gathers the data
   */
  private void parseBooks() {

    long start = System.currentTimeMillis();
    HtmlParser parser = new HtmlParser(this);

    Enumeration e = books.elements();
    BookGroup group = null, nextGroup;
    BookEntry book;
    while (e.hasMoreElements()) {
      book = (BookEntry)e.nextElement();

      // The parse flag is true only for the first book of a non-null group, found by reference
      // inequality with the previous book's group. For books A(g1), B(g1), C(no group), D(g1) the
      // flags are true, false, false, true: D counts as a new start because the null group came
      // between.
      nextGroup = book.getGroup();
      // index all html files
      if (nextGroup != group) {

        // start the new group
        group = nextGroup;
        if (group != null) {
          parser.parse(book, true);
        }
        else {
          parser.parse(book, false);
        }
      }
      else {
        parser.parse(book, false);
      };
    } // end while;

    parser.stats();
    parser.saveData();

    long end = System.currentTimeMillis();

    // Integer division truncates, so 1999 ms prints as 1 sec.
    System.out.println("Files parsed in " + new StringBuffer().append( (end -
        start) / 1000).append(" sec"));
  }

  /* returns locale which is default
   */

  public Locale getLocale() {
    return locale;
  }

  private void setLocale(Locale l) {

    locale = l;
  }

  private void initLocale() {
    locale = Locale.getDefault();
  }

  /**
   * load books and initialize
   */

  private void loadBooks() {

    // The path is a plain concatenation, so 'c:/doc/' plus 'help.books' gives 'c:/doc/help.books'.
    // A file on disk wins, and the jar is used only when that file is missing and a jar name was
    // given.
    try { // load book file
      booksFile = new File(docRoot + booksFileName);
      if (booksFile.exists() || booksJar == null) {
        books = new Books(booksFile);
      }
      else {
        ZipFile jar = new ZipFile(new File(docRoot, booksJar));
        // The entry name is the books file name plus '.books', so the name 'help' looks up
        // 'help.books' inside the jar.
        ZipEntry entry = jar.getEntry(booksFileName + ".books");
        if (entry == null) {
          System.out.println("Book file not found in" + booksJar);
          books = null;
          return;
        }
        jar.getInputStream(entry);
        books = new Books(docRoot, booksFileName, jar);
      }
    }
    catch (Exception e) {
      // Any failure, such as a jar that cannot be opened, is printed and leaves books as it was.
      e.printStackTrace();
    }
  }

  /*
   * Returns the name of the books file.
   */

  public String getBooksFileName() {
    return booksFileName;
  }

  private void setBooksFileName(String s) {
    booksFileName = s;

  }

  /*
   * Directory or jar which contains documentation files.
   */

  public String getDocRoot() {
    return docRoot;
  }

  private void setDocRoot(String newDocRoot) {

    docRoot = newDocRoot;
    // 'c:\doc' becomes 'c:/doc/', while 'c:/doc/' is left unchanged.
    docRoot = docRoot.replace('\\', '/');
    if (!docRoot.endsWith("/"))
      docRoot += '/';
  }

  /**
   *  Construct the scanner object
   */
  public HelpScanner(String docRoot, String booksFileName) {
    // Unlike main's defaults, this form passes updateMode false and imgHeading false.
    this(docRoot, booksFileName, false, false);
  }

  public HelpScanner(String docRoot, String booksFileName, boolean update,
                     boolean imgh) {
    this(docRoot, booksFileName, null, update, imgh);
  }

  public HelpScanner(String docRoot, String booksFileName, String booksJarName,
                     boolean update, boolean imgh) {
    // Order matters: docRoot is normalized before loadBooks builds paths, books are loaded before
    // parseBooks walks them, and DataShrinker runs only after parseBooks has saved its data.
    instance = this;

    imgHeading = imgh;
    updateMode = update;
    booksJar = booksJarName;

    setDocRoot(docRoot);

    setBooksFileName(booksFileName);

    loadBooks();
    initLocale();
    parseBooks(); // gather all the help data

    // Receives the docRoot argument as passed, not the normalized field, because the parameter
    // shadows the field.
    new DataShrinker(docRoot, booksFileName);

    instance = null;

    System.out.println("Scanning completed");

  }

  public static HelpScanner getScanner() {
    return instance;
  }

}
