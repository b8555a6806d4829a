package com.borland.primetime.help.helpdb;

/**
 * One help database file (url list, table of contents, index or search words) kept in a Storage
 * named after the help set: <dir><base>_url.dat, _toc.dat, _index.dat or _search.dat.
 */
public interface Db {
  /** Adds the current entry; the databases that take their entries as arguments do nothing here. */
  void set();

  /** Makes the element types of every tree in the file. */
  void initKeyElements();

  /** Saves every tree and closes the file. */
  void save();

  /**
   * Closes the file; save() already closes it after writing the trees.
   */
  void close();

  /** Opens an existing file read-only; a missing file leaves the trees null. */
  void open(String dir, String base);

  /** Opens an existing file for writing, or creates it when it is missing. */
  void append(String dir, String base);

  /** Creates a new empty file, in place of any old one. */
  void create(String dir, String base);
}
