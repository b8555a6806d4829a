package com.borland.primetime.help.scanner;

import java.util.StringTokenizer;

/**
 * One book line of a books file, as the book list editor reads and writes it:
 * title|name|fileName|host|defaultFlag|type|includeFlag[|description], that is the book title, its
 * path, its bfl file, its jar ("*" for loose files), "t" to add it to the table of contents, the
 * index type (t, j, g, a or f), "t" to add it to the full-text search, and an optional encoding.
 */
class BookLine {
  String title;
  String name;
  String fileName;
  String host;
  String description;
  String line;
  boolean defaultFlag;
  boolean includeFlag;
  char type;

  BookLine(String line) {
    this.line = line;
    // Empty fields are skipped, as Books reads them.
    StringTokenizer tok = new StringTokenizer(line, "|");
    title = tok.nextToken();
    name = tok.nextToken();
    fileName = tok.nextToken();
    host = tok.nextToken();
    defaultFlag = tok.nextToken().equals("t");
    type = tok.nextToken().charAt(0);
    includeFlag = tok.nextToken().equals("t");
    description = tok.hasMoreTokens() ? tok.nextToken() : null;
  }

  BookLine(String title, String name, String fileName, String host, String description,
           boolean defaultFlag, boolean includeFlag, char type) {
    this.title = title;
    this.name = name;
    this.fileName = fileName;
    this.host = host;
    this.description = description;
    this.defaultFlag = defaultFlag;
    this.includeFlag = includeFlag;
    this.type = type;
    line = title + "|" + name + "|" + fileName + "|" + host + "|" + (defaultFlag ? "t" : "f") + "|" + type
        + "|" + (includeFlag ? "t" : "f");
    if (description != null && description.length() > 0)
      line += "|" + description;
  }
}
