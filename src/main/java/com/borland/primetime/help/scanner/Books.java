package com.borland.primetime.help.scanner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// used as a vector for holding BookEntry objects
public class Books extends Vector {
  /**
   * Book entries read while this is non-null belong to that group; null means no group.
   */
  private BookGroup currentGroup = null;
  String baseDirectory;
  private ZipFile bflZipFile = null;
  private ZipFile bookZipFile = null;
  /**
   * Names of jars extracted into baseDirectory, which removeTempJars deletes.
   */
  private Vector tempJarNames = new Vector();

  public ZipFile getBookZipFile() {
    return bookZipFile;
  }

  public void removeTempJars() {
    for (int i = 0; i < tempJarNames.size(); i++) {
      File tempJarFile = new File(baseDirectory, (String)tempJarNames.get(i));
      if (tempJarFile.exists()) {
        tempJarFile.delete();
      }
    }
  }

  /**
   * The inner jar is copied one byte at a time to baseDirectory under its entry name. The name is
   * recorded only after a full copy, so a failed copy is never cleaned up.
   */
  public void unzipZipInZip(String jarFileName) {
    try {
      if (bookZipFile == null) return;
      ZipEntry jarEntry = bookZipFile.getEntry(jarFileName);
      if (jarEntry == null) return;

      BufferedOutputStream tempJar = new BufferedOutputStream(
        new FileOutputStream(new File(baseDirectory, jarFileName)));
      BufferedInputStream zipInput = new BufferedInputStream(
        bookZipFile.getInputStream(jarEntry));
      int b;
      while ((b = zipInput.read()) != -1) {
        tempJar.write(b);
      }
      zipInput.close();
      tempJar.close();

      tempJarNames.add(jarFileName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadBflFile(String bflFileName) {
    // extract the bfl jar from the book zip file, if there is one
    if (bookZipFile != null) {
      // When the book list came from a zip, the bfl jar is extracted first so the on-disk check
      // below can find it.
      unzipZipInZip(bflFileName);
    }

    // next try to find the jar on disk
    File bflFile = new File(baseDirectory, bflFileName);

    try {
      if (bflFile.exists()) {
        bflZipFile = new ZipFile(bflFile);
        if (HelpScanner.verbose) System.out.println("Bfl file names for jar files will be extracted from:" + bflFile.getCanonicalPath());
      }
      else {
        bflZipFile = null;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      bflZipFile = null;
    }
  }

  public ZipFile getBflZipFile() {
    return bflZipFile;
  }

  private void parseBookList(InputStream is) {
    try {
      String encoding = System.getProperty("file.encoding");
      BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
      String entry;

      while ((entry = br.readLine()) != null) {
        entry = entry.trim();
        // Despite its name this is upper case; keywords compare case-insensitively, but the values
        // are taken from the original text.
        String lc_entry = entry.toUpperCase();
        if (entry.length() == 0) continue; // skip blank lines
        if (entry.startsWith("//")) continue; // skip comments

        // first handle group membership before book file reading occurs.

        if (lc_entry.equals("<GROUP>")) {
          if (HelpScanner.verbose) {
            System.out.println("Start a new group");
          }
          currentGroup = new BookGroup();
          continue;
        }
        else if (lc_entry.equals("</GROUP>")) {
          // do not need a group title string, just the book entries
          if (HelpScanner.verbose) {
            System.out.println("End a group");
          }
          currentGroup = null;
          continue;
        }
        else {
          int equalIndex = lc_entry.indexOf('=');
          // A '=' after position 0 marks a key=value setting; only BFLS is acted on, and any other
          // key is dropped.
          if (equalIndex > 0) {
            String termString = lc_entry.substring(0, equalIndex).trim();
            String valueString = entry.substring(equalIndex + 1).trim();

            if (termString.equals("BFLS")) {
              loadBflFile(valueString); // key name is BFLS and value is names of a jar entry
            }
            continue;
          }
          else if (entry.indexOf('|') < 0) { // no bar so it must be a group title
            if (currentGroup != null) {
              currentGroup.setGroupTitle(entry);
              if (HelpScanner.verbose) {
                System.out.println("Group title: " + entry);
              }
            }
            continue;
          }
        }

        // each row in the book list for a JAR file in html help, will result
        // in a BookEntry.
        addElement(new BookEntry(this, baseDirectory, entry, currentGroup));
      }
    }
    catch (IOException ioe) {
      System.out.println("Book List File missing or corrupted");
    }
  }

  public Books() {
    // The default holds one empty BookEntry instead of being empty.
    addElement(new BookEntry());
  }

  public Books(String baseDirectory, InputStream is) {
    this.baseDirectory = baseDirectory;
    try {
      parseBookList(is);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Books(String baseDirectory, File listFile) {
    this.baseDirectory = baseDirectory;
    // A missing list file gives an empty collection and no error.
    if (listFile.exists() == false) return; // missing book list file is ok
    try {
      parseBookList(new FileInputStream(listFile));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Books(String baseDirectory, String name, ZipFile zf) {
    bookZipFile = zf;
    // The list is the "<name>.books" entry; a missing entry makes getInputStream fail, and the
    // message is only printed.
    ZipEntry jarEntry = zf.getEntry(name + ".books");
    this.baseDirectory = baseDirectory;
    try {
      parseBookList(zf.getInputStream(jarEntry));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Books(File projFile) {
    this(projFile.getParent(), projFile);
  }
}
