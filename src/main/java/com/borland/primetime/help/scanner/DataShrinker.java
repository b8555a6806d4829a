/*
 * Rebuilds the four help databases of one book (URL list, table of contents, index and search). It
 * copies every key of each tree from the files in a doc root into fresh files of the same name in
 * a temp_dat subdirectory, then moves the fresh files over the old ones. The constructor runs the
 * whole job in order. Locale and collator are set up first because the database constructors take
 * them, then the old files are opened, the new ones created, the trees copied and the files moved.
 * An exception stops the run with a printed failure message.
 */
package com.borland.primetime.help.scanner;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Iterator;
import java.util.Locale;

public class DataShrinker {

  private String bookFileName;
  private String tempDirName = "temp_dat";
  private String tempDirPath;
  private String docRootPath;

  private String language;

  private RuleBasedCollator collator;
  private Locale locale;

  private DbSearch newSearchDb;
  private DbIndex newIndexDb;
  private DbToc newTocDb;
  private DbUrlList newUrlListDb;

  private DbSearch oldSearchDb;
  private DbIndex oldIndexDb;
  private DbToc oldTocDb;
  private DbUrlList oldUrlListDb;

  private BookEntry currentBookEntry;
  private String bookTitle;

  public static void main(String[] args) {
    // Exactly two arguments, the doc root and the book file name, are required; any other count
    // prints the usage line and exits with status 1.
    if (args.length != 2) {
      System.out.println("java -cp classpath com.borland.primetime.help.scanner.DataShrinker docRoot bookFileName");
      System.exit(1);
    }
    new DataShrinker(args[0], args[1]);
  }

  /**
   * For each of the _url, _search, _toc and _index .dat files, the doc root copy is deleted and
   * the temp copy renamed into its place, e.g. book guide gives guide_url.dat; the results of
   * delete and renameTo are not checked. The temp directory is removed only if it is empty by
   * then.
   */
  private void moveTempFilesToDocRoot() {
    new File(docRootPath, bookFileName + "_url.dat").delete();
    new File(tempDirPath, bookFileName + "_url.dat").renameTo(new File(docRootPath, bookFileName + "_url.dat"));

    new File(docRootPath, bookFileName + "_search.dat").delete();
    new File(tempDirPath, bookFileName + "_search.dat").renameTo(new File(docRootPath, bookFileName + "_search.dat"));

    new File(docRootPath, bookFileName + "_toc.dat").delete();
    new File(tempDirPath, bookFileName + "_toc.dat").renameTo(new File(docRootPath, bookFileName + "_toc.dat"));

    new File(docRootPath, bookFileName + "_index.dat").delete();
    new File(tempDirPath, bookFileName + "_index.dat").renameTo(new File(docRootPath, bookFileName + "_index.dat"));

    new File(docRootPath, tempDirName).delete();
  }

  private void copyTree(BTree oldTree, BTree newTree) {
    try {
      // A missing old tree is skipped, leaving the new tree as it was created.
      if (oldTree == null) return;
      // The new tree's own key serves as the copy key. Copy errors are rethrown, so a failed tree
      // is not moved into place.
      newTree.initCopy(newTree.getKey());
      for (Iterator it = oldTree.keys(); it.hasNext();) {
        newTree.copyKey((Key)it.next());
      }
      newTree.finalizeCopy();
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private void copyAllTrees() {
    // Url List databases
    copyTree(oldUrlListDb.urlTree, newUrlListDb.urlTree);
    copyTree(oldUrlListDb.idTree, newUrlListDb.idTree);
    copyTree(oldUrlListDb.fileTree, newUrlListDb.fileTree);

    oldUrlListDb.close();
    newUrlListDb.close();

    // Toc databases
    copyTree(oldTocDb.topicTree, newTocDb.topicTree);
    copyTree(oldTocDb.idTree, newTocDb.idTree);
    copyTree(oldTocDb.childTree, newTocDb.childTree);
    copyTree(oldTocDb.urlTree, newTocDb.urlTree);
    oldTocDb.close();
    newTocDb.close();

    // Index databases
    copyTree(oldIndexDb.indexTree, newIndexDb.indexTree);
    copyTree(oldIndexDb.topicTree, newIndexDb.topicTree);
    oldIndexDb.close();
    newIndexDb.close();

    // Search databases
    copyTree(oldSearchDb.tokenTree, newSearchDb.tokenTree);
    copyTree(oldSearchDb.urlidTree, newSearchDb.urlidTree);
    oldSearchDb.close();
    newSearchDb.close();
  }

  private void createNewDatabases() {
    newUrlListDb = new DbUrlList(locale);
    newTocDb = new DbToc();
    newIndexDb = new DbIndex(collator);
    newSearchDb = new DbSearch(collator, locale);

    newUrlListDb.create(tempDirPath, bookFileName);
    newTocDb.create(tempDirPath, bookFileName);
    newIndexDb.create(tempDirPath, bookFileName);
    newSearchDb.create(tempDirPath, bookFileName);
  }

  private void openOldDatabases() {
    // initialize current structure of the book databases.
    oldUrlListDb = new DbUrlList(locale);
    oldTocDb = new DbToc();
    oldIndexDb = new DbIndex(collator);
    oldSearchDb = new DbSearch(collator, locale);

    oldUrlListDb.open(docRootPath, bookFileName);
    oldTocDb.open(docRootPath, bookFileName);
    oldIndexDb.open(docRootPath, bookFileName);
    oldSearchDb.open(docRootPath, bookFileName);
  }

  private void initLocale() {
    locale = Locale.getDefault();
    language = locale.getLanguage();

    // English gets no collator, so the index and search databases receive null; other languages
    // use tertiary strength, with full decomposition for Japanese and canonical decomposition for
    // the rest.
    collator = language.equals("en") ? null :
               (RuleBasedCollator)Collator.getInstance(locale);
    if (collator != null) {
      collator.setStrength(Collator.TERTIARY);
      if (language.equals("ja")) {
        collator.setDecomposition(RuleBasedCollator.FULL_DECOMPOSITION);
      }
      else {
        collator.setDecomposition(RuleBasedCollator.CANONICAL_DECOMPOSITION);
      }
    }
  }

  /**
   * Cuts at the last dot, e.g. guide.books becomes guide and a.b.c becomes a.b; a name without a
   * dot stays as it is.
   */
  private void stripBookExtension() {
    int extPos;
    if ((extPos = bookFileName.lastIndexOf('.')) != -1) {
      bookFileName = bookFileName.substring(0, extPos);
    }
  }

  public DataShrinker(String docRoot, String bookFileName) {
    try {
      System.out.println("Shrinking data files...");
      System.out.println("Shrinking does not need exclusion files, please ignore any such warnings");

      File d = new File(docRoot);
      // A missing doc root is only reported and the run continues.
      if (!d.exists()) {
        String err = "Directory ";
        err += docRoot;
        err += " does not exist";
        System.out.println(err);
      }
      // Both paths get a trailing separator before they are passed as strings to open and create.
      docRootPath = d.getCanonicalPath();
      if (docRootPath.endsWith(File.separator) == false) {
        docRootPath += File.separator;
      }

      File tempDir = new File(d, tempDirName);
      // The result of mkdir is ignored, so an existing temp_dat directory is reused.
      tempDir.mkdir();
      tempDirPath = tempDir.getCanonicalPath();
      if (tempDirPath.endsWith(File.separator) == false) {
        tempDirPath += File.separator;
      }

      this.bookFileName = bookFileName;
      // The .dat names are built from the bare book name, so the extension is removed before any
      // database is opened.
      stripBookExtension(); // strip the extension off the book file name

      initLocale();
      openOldDatabases();
      createNewDatabases();
      copyAllTrees();
      moveTempFilesToDocRoot();

      System.out.println("Shrinking finished");

    }
    catch (Exception ex) {
      // Only this message is printed; the exception itself is not shown.
      System.out.println("Shrinking failed");
    }
  }
}
