/*
 * Opens the help databases (URL list, table of contents, index and full-text search) under a help
 * base directory and variant, and turns help requests into URLs a browser can load.
 * getNormalizedUrl is the main path: it recognises vfs:, file:, jar:file: and bare absolute paths,
 * and anything left relative to the help base goes through the URL list's urlTree and fileTree
 * lookups to an archive name. getRealJarFileUrl then checks that archive against jars on disk
 * before building a "jar:file:" URL. urlList and docDirEmpty are static and so shared by every
 * instance, and the lookups return their input, "" or null until openStore has filled urlList.
 * setHelpBase must run before openStore or any URL building.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class HelpViewer {
  static Class cachedClass;
  DbSearch searchDb;
  DbIndex indexDb;
  DbToc tocDb;
  /**
   * Shared by all instances; assigned by openStore and read by the static lookups, which treat
   * null as "nothing found".
   */
  static DbUrlList urlList;
  /**
   * Set true by findJarInDirectory before it scans, then cleared by isJarEntryPresent as soon as
   * any jar in the directory opens.
   */
  private static boolean docDirEmpty= false;
  /**
   * Last jar that held a requested entry, offered to validateJar as the second choice on the next
   * call; it becomes null when no jar matches.
   */
  private String validJarName;
  private String helpVariant;
  private String helpBase;
  private String vfsArchivePrefix;
  private String vfsFileBase;

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so callers
   * need no try block.
   */
  static Class classForName(String s) {
    Class cl = null;

    try {
      cl = Class.forName(s);
    }
    catch (ClassNotFoundException cne) {
      throw new NoClassDefFoundError(cne.getMessage());
    }

    return cl;
  }

  public boolean isDocDirEmpty() {
    return docDirEmpty;
  }

  /**
   * Converts a dotted name to a slash path but keeps the final dot as the extension separator;
   * last_dot is taken before the replace, which keeps the length, so it still indexes the same
   * spot. Example: "a.b.c.html" becomes "a/b/c/html" and then "a/b/c.html".
   */
  private static String toResourcePath(String file_name) {
    String result= new String(file_name);
    int last_dot= result.lastIndexOf(".");
    result= result.replace('.', '/');

    if (last_dot > -1)
      result= result.substring(0, last_dot) + "." + result.substring(last_dot+1);

    return result;
  }

  /**
   * fileTree keys hold a bare file name and a location. The walk stops at the first location that
   * contains the directory part of the request, or at the first location when there is none. For
   * "x/y.html" it searches "y.html" and keeps the first location containing "x". Only a final
   * FOUND_EXACT status keeps that location; otherwise, and on any exception, the (possibly
   * converted) input comes back unchanged.
   */
  private static String findInFileTree(String file_or_path, boolean add_resource_path) {
    if (add_resource_path)
      file_or_path= toResourcePath(file_or_path);

    String result= new String(file_or_path);
    String path= new String();

    try {
      Key key= null;
      int ndx_found= 0;

      if ((urlList != null) && (urlList.fileTree != null))
        key= urlList.fileTree.getKey();

      if (key != null) {
        String file_name;
        int slash= file_or_path.lastIndexOf('/');

        if (slash > -1) {
          file_name= file_or_path.substring(slash+1);
          path= file_or_path.substring(0, slash);
        }
        else
          file_name= file_or_path;

        // 0 file name, 1 location
        key.setElement(0, file_name);
        ndx_found= urlList.fileTree.findKey();

        urlList.fileTree.getCount();

        while (ndx_found != Key.FOUND_GREATER_THAN) {
          if (ndx_found == Key.FOUND_NOTHING)
            break; // no locations for this file
          result= key.getStringElement(1);
          if (path.equals("") || result.indexOf(path) != -1)
            break;
          ndx_found= urlList.fileTree.nextKey();
        }

        if (ndx_found != Key.FOUND_EXACT)
          result= new String(file_or_path);
      }
    }
    catch (Exception e) {
      // ignored
    }

    return result;
  }

  /**
   * An unchanged result means the lookup failed, so it is retried with the name read as a dotted
   * resource name.
   */
  public static String getArchiveDirectoryFromFile(String file_or_path) {
    String result= HelpViewer.findInFileTree(file_or_path, false);

    if (result.equals(file_or_path))
      result= HelpViewer.findInFileTree(file_or_path, true);

    return result;
  }

  /**
   * urlTree maps a location to its archive name. The result is "" when there is no tree, no exact
   * match or an exception. getNormalizedUrl reads "*" as a loose file under the help base.
   */
  public static String getArchive(String urlLocation) {
    String result= new String();

    try {
      int ndx_found= 0;
      Key key= null;

      if ((urlList != null) && (urlList.urlTree != null))
        key= urlList.urlTree.getKey();

      if (key != null) {
        // 0 location, 1 archive
        key.setElement(0, urlLocation);
        ndx_found= urlList.urlTree.findKey();

        if (ndx_found == Key.FOUND_EXACT)
          result= key.getStringElement(1);
      }
    }
    catch (Exception e) {
      result= new String();
    }

    return result;
  }

  /**
   * Returns null when no id key is open, when the id is not in the table, or when anything throws,
   * including a null anchor.
   * Example: archive "a.jar", location "x/y.html", anchor "s" gives "jar:file:" + helpBase +
   * "a.jar!/x/y.html#s".
   */
  public String getLocationForId(int id, String anchor) {
    String result= null;
    Key key= null;

    if ((urlList != null) && (urlList.idKey != null))
      key= urlList.idKey;

    if (key != null) {
      try {
        // 0 id, 1 location, 2 archive
        key.setElement(0, id);
        if (urlList.idTree.findKey() != Key.FOUND_EXACT)
          return result;

        String location= key.getStringElement(1);
        String archive= key.getStringElement(2);

        // Archive "*" means the location is used as it stands, with no jar wrapper.
        if (archive.equals("*"))
          result= location + (anchor.equals("") ? "" : "#" + anchor);
        else
          result= "jar:file:" + helpBase + archive + "!/" + location + (anchor.equals("") ? "" : "#" + anchor);
      }
      catch (Exception e) {
        // ignored
      }
    }

    return result;
  }

  /**
   * True only when all three arguments are non-blank, the location ends in ".jar" in any case, the
   * jar at what_file + separator + location opens, and it holds resource_path. Any jar that opens
   * is closed again before returning.
   */
  private static boolean isJarEntryPresent(String what_file, String location, String resource_path) {
    boolean entry_found= false;
    JarFile jarFile= null;
    JarEntry jarEntry= null;

    if ((what_file != null) && (location != null) && (resource_path != null) && (what_file.trim().length() > 0) && (location.trim().length() > 0) && (resource_path.trim().length() > 0))
      entry_found= true;

    if (entry_found && location.toLowerCase().endsWith(".jar")) {
      try {
        jarFile= new JarFile(what_file + File.separator + location);
      }
      catch (IOException e) {
        jarFile= null;
      }
    }

    if (jarFile == null)
      entry_found= false;
    else {
      docDirEmpty= false;
      jarEntry= jarFile.getJarEntry(resource_path);
    }

    if (jarEntry == null)
      entry_found= false;
    if (jarFile != null) {
      try {
        jarFile.close();
      }
      catch (IOException e) {
        // ignored
      }
    }


    return entry_found;
  }

  /**
   * Returns the name of the first file, in listFiles order, whose jar holds the entry. The result
   * is null when none does or when the directory cannot be listed.
   */
  private static String findJarInDirectory(String directory, String resource_path) {
    String result= null;
    JarFile jarFile= null;
    JarEntry jarEntry= null;

    docDirEmpty= true;
    File targetDir= new File(directory);
    File[] files= targetDir.listFiles();

    if (files != null) {
      for (int i= 0; i < files.length; i++) {
        jarFile= null;
        jarEntry= null;

        if (HelpViewer.isJarEntryPresent(directory, files[i].getName(), resource_path)) {
          result= files[i].getName();
          break;
        }
      }
    }

    return result;
  }

  /**
   * Tries the archive the index named first, then the last jar that worked, and only then scans
   * the whole help directory.
   */
  public static String validateJar(String what_file, String url_location, String lastJarName, String resource_path) {
    String result= null;

    if (HelpViewer.isJarEntryPresent(what_file, url_location, resource_path))
      result= url_location;
    else if (HelpViewer.isJarEntryPresent(what_file, lastJarName, resource_path))
      result= lastJarName;
    else // there is no knowledge of a good jar so search help dir
      result= HelpViewer.findJarInDirectory(what_file, resource_path);

    return result;
  }

  /**
   * A loose file on disk wins over any jar. The helpBase parameter hides the field. anchor must
   * not be null. Example: base "/h/", entry "a/b.html", jar "x.jar", anchor "s" gives
   * "jar:file:/h/x.jar!/a/b.html#s".
   */
  public String getRealJarFileUrl(String helpBase, String indexArchive, String url_location, String anchor) {
    String result;

    if (new File(helpBase + url_location).exists()) {
      result= new String();
      String new_url_location= (anchor.trim().length() == 0 ? helpBase + url_location : helpBase + url_location + "#" + anchor);

      result= "file:" + new_url_location;
    }
    else {
      validJarName= HelpViewer.validateJar(helpBase, indexArchive, validJarName, url_location);

      if (validJarName == null)
        result= null;
      else {
        result= "jar:file:" + helpBase + validJarName + "!/" + url_location;

        if (anchor.trim().length() > 0)
          result= result + "#" + anchor;
      }
    }

    return result;
  }

  /**
   * When the archive directory ends in "/", only the bare file name is appended to it, so the
   * request's own directory part is not repeated.
   */
  private String archivePathOf(String file_or_path) {
    String path= HelpViewer.getArchiveDirectoryFromFile(file_or_path);
    String file_name = new String(file_or_path);

    if (path.endsWith("/")) {
       int slash= file_name.lastIndexOf("/");
       if (slash > 0)
         file_name=  file_name.substring(slash + 1);
    }

    return path + file_name;
  }

  public String getNormalizedUrl(String request) {
    if (request == null)
      return null;

    boolean done= false;
    String result= new String();
    String scheme= new String();
    // Text after "#" is split off: no_anchor drives every lookup, and the anchor is later passed
    // on as what_file.
    int anchor= request.indexOf("#");
    int colon= request.indexOf(":");
    String no_anchor;

    if (anchor == -1)
      no_anchor= request;
    else
      no_anchor= request.substring(0, anchor);

    // process it looking for file:
    // or not relative url

    if (colon > -1) {
      // Any scheme is taken as final unless a branch below turns the request into a path relative
      // to the help base.
      done = true;
      scheme = request.substring(0, colon).toLowerCase();

      if (scheme.equals("vfs")) {
        // Class.forName(...) is a poor man's way of checking if we are running the Builder
        if (vfsFileBase == null)
          initVfsPrefixes();

        if (vfsFileBase != null) {
          int ndx= -1;

          // A matching archive URL keeps the text after "]" and the character following it; a
          // matching file URL keeps the text after the base and one more character. Both results
          // are rebased onto the help directory as a file: path.
          if (no_anchor.toLowerCase().startsWith(vfsArchivePrefix))
            ndx= no_anchor.lastIndexOf("]") + 2;
          else if (no_anchor.toLowerCase().startsWith(vfsFileBase))
            ndx= vfsFileBase.length() + 1;

          if (ndx >= 0) {
            scheme= "file";
            colon = scheme.length();
            no_anchor= scheme + ":" + getHelpBase() + no_anchor.substring(ndx);
          }
        }
      }

      // colon is the scheme length here, so this strips "file:". A path under the help base
      // (compared in any case) that does not exist on disk becomes help-relative, so it is looked
      // up in the archives.
      if (scheme.startsWith("file")) {
        no_anchor= no_anchor.substring(colon+1);

        if (no_anchor.toLowerCase().startsWith(getHelpBase().toLowerCase())) {
          if (!new File(no_anchor).exists()) {
            done = false;
            no_anchor= no_anchor.substring(getHelpBase().length());
          }
        }
      }
      else if (no_anchor.startsWith("jar:file:")){
        // Only jars under the help base are reopened. Example: "jar:file:/h/a.jar!/x/y.html"
        // leaves "x/y.html" to be located again.
        if (no_anchor.substring("jar:file:".length()).toLowerCase().startsWith(helpBase.toLowerCase())) {
          no_anchor = no_anchor.substring(no_anchor.indexOf(".jar!/")+".jar!/".length());
          done = false;
        }
      }
      else if (new File(no_anchor).exists()) {
        done= true;
        request= "file" + ":" + no_anchor;
      }
    }
    else if (new File(no_anchor).isAbsolute() && new File(no_anchor).exists()) {
      // An absolute path without a scheme, as Open Page gives on Unix, is a file on disk.
      done= true;
      request= "file:" + request;
    }

    if (done)
      result= request;
    else { // jar:///,<jar-name>,relative-file-path
      String what_file= (anchor == -1 ? "" : request.substring(anchor+1));
      String file_name= no_anchor;
      String path= this.getArchive(file_name);

      // "*" marks a loose file, so the relative request, anchor included, is placed under the help
      // base.
      if (path.equals("*"))
        result= "file:" + getHelpBase() + request;
      else if (path.equals("")) {
        // The URL table does not know the path, so the file tree supplies a location whose archive
        // is looked up. If that also fails, an empty archive name makes validateJar skip straight
        // to the last good jar or the directory scan.
        path = this.getArchiveDirectoryFromFile(file_name);

        String dir= this.getArchive(path);
        if (dir.equals(""))
          result = getRealJarFileUrl(getHelpBase(), dir, file_name, what_file);
        else
          result= getRealJarFileUrl(getHelpBase(), dir, path, what_file);
      }
      else
        result= getRealJarFileUrl(getHelpBase(), path, file_name, what_file);
    }

    return result;
  }

  /**
   * One try block covers all four closes, so an exception, including a null store, skips the
   * stores after it.
   */
  void closeStores() {
    try {
      urlList.close();
      tocDb.close();
      indexDb.close();
      searchDb.close();
    }
    catch (Exception e) {
      // ignored
    }
  }

  /**
   * Returns true only when every tree the panels need was opened. When an exception occurs, all
   * four stores are nulled, and urlList with them for every instance; when the result is false
   * without an exception, the stores stay assigned.
   */
  protected boolean openStore() {
    boolean result = false;
    try {
      urlList = new DbUrlList(null);

      urlList.open(getHelpBase(), getHelpVariant());

      Locale locale = urlList.getLocale();

      RuleBasedCollator collator = null;

      if (locale != null) {
        // English gets no collator; any other locale gets the platform collator for it, and a
        // failed cast is caught like any other exception.
        collator = ((locale.getLanguage().equals("en")) ? (RuleBasedCollator) null :
                    (RuleBasedCollator) Collator.getInstance(locale));
      }

      if (collator != null) {
        collator.setStrength(Collator.TERTIARY);
        // Tertiary strength makes case and accent differences count. Japanese gets full
        // decomposition and every other language canonical decomposition.
        if (locale.getLanguage().equals("ja"))
          collator.setDecomposition(Collator.FULL_DECOMPOSITION);
        else
          collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
      }

      tocDb = new DbToc();
      indexDb = new DbIndex(collator);
      searchDb = new DbSearch(collator, locale);

      tocDb.open(getHelpBase(), getHelpVariant());
      indexDb.open(getHelpBase(), getHelpVariant());
      searchDb.open(getHelpBase(), getHelpVariant());

      if ((tocDb.topicTree != null) && (tocDb.urlTree != null) &&
          (indexDb.indexTree != null) && (searchDb.tokenTree != null)) {
        result = true;
      }
    }
    catch (Exception e) {
      urlList = null;
      tocDb = null;
      indexDb = null;
      searchDb = null;
      result = false;
    }

    return result;
  }

  /**
   * Builds the two lowercased prefixes that vfs requests are matched against. The archive prefix
   * comes from a zip Url for a made-up entry inside a jar under the help base, cut after the last
   * "/" before "]". If the Url class is absent, both stay null and vfs requests are left as they
   * are.
   */
  private void initVfsPrefixes() {
    try {
      Class.forName("com.borland.primetime.vfs.Url");
      vfsFileBase = (new Url(new File(helpBase))).toURL().toString().toLowerCase();
      String s = (new Url("zip", "[" + helpBase +
                          "some.jar]/does_not.matter")).toURL().toString();
      int end = s.lastIndexOf("/", s.lastIndexOf("]")) + 1;
      vfsArchivePrefix = s.substring(0, end).toLowerCase();
    }
    catch (ClassNotFoundException ce) {
      vfsFileBase = null;
      vfsArchivePrefix = null;
    }
  }

  /**
   * The base is made absolute, since the URLs built on it are resolved against the page shown;
   * backslashes become "/" and a trailing "/" is ensured, so relative names can be appended
   * directly. Example: "C:\help" becomes "C:/help/". hBase must not be null.
   */
  protected void setHelpBase(String hBase) {
    this.helpBase = new File(hBase).getAbsolutePath().replace('\\', '/');
    if (!helpBase.endsWith("/"))
      helpBase = helpBase + '/';
  }

  protected String getHelpBase() {
    return helpBase;
  }


  private void setHelpVariant(String var) {
    this.helpVariant = var;
  }

  private String getHelpVariant() {
    return helpVariant;
  }

  HelpViewer(String base, String variant) {
    setHelpBase(base);
    setHelpVariant(variant);
  }

  /**
   * Leaves helpBase null, so setHelpBase must be called before openStore or any URL is built.
   */
  HelpViewer() {
  }
}
