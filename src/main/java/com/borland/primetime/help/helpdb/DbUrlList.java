/*
 * Keeps a help URL index in one storage file named from the base dir, the help file name and
 * "_url.dat", holding four BTrees: the locale, id to url/title/short name, url to title, and short
 * file name to url. One of create, open or append must run first; each builds the storage, calls
 * initKeyElements, builds the trees and caches each tree's Key. set and storeLocale fill those
 * shared Key buffers and then call addKey on the matching tree, and save writes the trees before
 * closing the storage. Errors are printed or swallowed rather than thrown, so a failed open leaves
 * the trees and keys null.
 */
package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class DbUrlList implements Db {
  private String dataPath;
  private Locale locale;
  private Storage storage;

  //locale tree
  public Key localeKey;
  public BTree localeTree;
  private KeyElement[] localeElements;
  //id, url and file trees
  public Key idKey, urlKey, fileKey;
  public BTree idTree, urlTree, fileTree;
  private KeyElement[] idElements, urlElements, fileElements;

  public void set() {
  }

//Store url
  public void set(int id, String url, String title, String shortFileName) {
    // Each call adds one record to each of the id, url and file trees; if no tree was opened, the
    // NullPointerException is caught here and printed like any other failure.
    try {
      //Store all entries with id
      idKey.setElement(0, id);
      idKey.setElement(1, url);
      idKey.setElement(2, title);
      idKey.setElement(3, shortFileName);
      idTree.addKey();
      urlKey.setElement(0, url);
      urlKey.setElement(1, title);
      urlTree.addKey();

      //short file name
      int startIndex = url.lastIndexOf('/');
      // The file tree's key is derived from the url, not from the shortFileName argument: for
      // "a/b/c.html" the last '/' is at index 3, giving "c.html", and a url with no '/' is used
      // whole.
      String shortName = startIndex == -1 ? url : url.substring(startIndex + 1);
      fileKey.setElement(0, shortName);
      fileKey.setElement(1, url);
      fileTree.addKey();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

   public Locale getLocale() {
    // Returns null when no locale tree exists or when the lookup throws; otherwise it reads
    // localeKey after findKey in the same language, country, variant order that storeLocale
    // writes.
    Locale loc = null;
    try {
      if (localeTree != null) {
        localeTree.findKey();
        loc = new Locale( localeKey.getStringElement(0), //language
                          localeKey.getStringElement(1), //country
                          localeKey.getStringElement(2) //variant
            );
      }
    }
    catch (Exception ex) {}
    return loc;

  }

  /**
   * Called only from create, so a file holds the locale given to the constructor; a null locale
   * fails on getLanguage and is printed.
   */
  private void storeLocale() {
    try {
      localeKey.setElement(0, locale.getLanguage());
      localeKey.setElement(1, locale.getCountry());
      localeKey.setElement(2, locale.getVariant());
      localeTree.addKey();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Element order here fixes the index used by every setElement call: the id tree is id, url,
   * title, short file name; url is url, title; file is short name, url; the locale is language,
   * country, variant.
   */
  public void initKeyElements() {
    localeElements=new KeyElement[3];
    localeElements[0] = new StringKeyElement(); //Language
    localeElements[1] = new StringKeyElement(); //Country
    localeElements[2] = new StringKeyElement(); //Variant

    // id element
    idElements = new KeyElement[4];
    idElements[0] = new IntKeyElement(); //Id
    idElements[1] = new StringKeyElement(); //Url
    idElements[2] = new StringKeyElement(); //Title
    idElements[3] = new StringKeyElement(); //shortFileName

    urlElements=new KeyElement[2];
    urlElements[0] = new StringKeyElement(); //url
    urlElements[1] = new StringKeyElement(); //title

    fileElements=new KeyElement[2];
    fileElements[0] = new StringKeyElement(); //shortName
    fileElements[1] = new StringKeyElement(); //url

  }

  /**
   * The trees are saved one after another and then the storage is closed; if one save throws, the
   * later saves and the close are skipped.
   */
  public void save() {
    try{
      idTree.save();
      urlTree.save();
      fileTree.save();
      localeTree.save();
      close();
    }
    catch (Exception ex ){ex.printStackTrace();}
  }

  public void close() {
    try {
      if (storage != null) {
        storage.close();
      }
    }
    catch (Exception ex ){ex.printStackTrace();}
  }

  /**
   * A missing file is handed to create, which also stores the locale; an existing one is opened
   * like open but with the last Storage flag true instead of false.
   */
  public void append(String jHelpBaseDir, String jHelpFile) {
    dataPath = jHelpBaseDir + jHelpFile + "_url.dat";
    try
      {

      //we have to check if this file exists
      //otherwise we must create the file
      File file = new File(dataPath);
      if (file.exists() == false) {
        create(jHelpBaseDir, jHelpFile);
        return;
      }

      //open an existing file
      storage = new Storage(dataPath, 4, false, true);
      //Init Keys and Data
      initKeyElements();

      localeTree = new BTree(storage, "Locale", localeElements, false);
      idTree = new BTree(storage, "UrlId", this.idElements, false);
      urlTree = new BTree(storage, "url", this.urlElements, false);
      fileTree = new BTree(storage, "file", this.fileElements, false);

      localeKey = localeTree.getKey();
      idKey = idTree.getKey();
      urlKey = urlTree.getKey();
      fileKey= fileTree.getKey();

      }
    catch (java.io.FileNotFoundException ex) {
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void open(String jHelpBaseDir, String jHelpFile) {
    dataPath = jHelpBaseDir + jHelpFile + "_url.dat";
    try {

      //the file must already exist
      File file = new File(dataPath);
      // This exception is caught just below and ignored, so a missing file leaves storage, trees
      // and keys unset.
      if (file.exists() == false) {
        throw new FileNotFoundException(file.toString());
      }

      //open an existing file
      storage = new Storage(dataPath, 4, false, false);
      //Init Keys and Data
      initKeyElements();

      localeTree = new BTree(storage, "Locale", localeElements, false);
      idTree = new BTree(storage, "UrlId", this.idElements, false);
      urlTree = new BTree(storage, "url", this.urlElements, false);
      fileTree = new BTree(storage, "file", this.fileElements, false);

      localeKey = localeTree.getKey();
      idKey = idTree.getKey();
      urlKey = urlTree.getKey();
      fileKey=fileTree.getKey();

    }
    catch (java.io.FileNotFoundException ex) {
      //a missing file is silently ignored
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  public void create(String jHelpBaseDir, String helpFile) {
    dataPath = jHelpBaseDir + helpFile + "_url.dat";
    try {
      storage = new Storage(dataPath, 4, true, true);
      //Init Keys and Data
      initKeyElements();
      // Unlike open and append, the trees are built with the final flag true, and the locale
      // record is written once right after the keys are fetched.
      localeTree = new BTree(storage, "Locale", localeElements, true);
      idTree = new BTree(storage, "UrlId", this.idElements, true);
      urlTree = new BTree(storage, "url", this.urlElements, true);
      fileTree = new BTree(storage, "file", this.fileElements, true);
      localeKey=localeTree.getKey();
      idKey=idTree.getKey();
      urlKey=urlTree.getKey();
      fileKey=fileTree.getKey();
      storeLocale();

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only the locale is kept; no file is touched until create, open or append runs.
   */
  public DbUrlList(Locale loc) {
    this.locale = loc;
  }

}
