package com.borland.primetime.help.scanner;

import java.util.StringTokenizer;

/**
 * One book line of a books file, as the book list editor reads and writes it:
 * title|path|fileName|jarName|addToToc|indexType|addToSearch[|encoding], that is the book title, its
 * path, its bfl file, its jar ("*" for loose files), "t" to add it to the table of contents, the
 * index type (t, j, g, a or f), "t" to add it to the full-text search, and an optional encoding.
 */
class BookLine {
  String title;
  String path;
  String fileName;
  String jarName;
  String encoding;
  String line;
  boolean addToToc;
  boolean addToSearch;
  char indexType;

  BookLine(String line) {
    this.line = line;
    // Empty fields are skipped, as Books reads them.
    StringTokenizer tok = new StringTokenizer(line, "|");
    // A line with fewer than seven non-empty fields makes the tokenizer throw
    // NoSuchElementException.
    title = tok.nextToken();
    path = tok.nextToken();
    fileName = tok.nextToken();
    jarName = tok.nextToken();
    addToToc = tok.nextToken().equals("t");
    // Only the first char of the index field is kept, so "tx" reads as t.
    indexType = tok.nextToken().charAt(0);
    addToSearch = tok.nextToken().equals("t");
    // A missing eighth field gives a null encoding, as the other constructor gets for a null or
    // empty one.
    encoding = tok.hasMoreTokens() ? tok.nextToken() : null;
  }

  BookLine(String title, String path, String fileName, String jarName, String encoding,
           boolean addToToc, boolean addToSearch, char indexType) {
    this.title = title;
    this.path = path;
    this.fileName = fileName;
    this.jarName = jarName;
    this.encoding = encoding;
    this.addToToc = addToToc;
    this.addToSearch = addToSearch;
    this.indexType = indexType;
    // Built in the field order the reading constructor expects. The encoding is left off when null
    // or empty, so such a line reads back with a null encoding.
    line = title + "|" + path + "|" + fileName + "|" + jarName + "|" + (addToToc ? "t" : "f") + "|" + indexType
        + "|" + (addToSearch ? "t" : "f");
    if (encoding != null && encoding.length() > 0)
      line += "|" + encoding;
  }
}
