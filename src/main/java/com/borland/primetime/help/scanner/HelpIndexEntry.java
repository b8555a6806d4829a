/*
 * Holds one help index record together with its pipe-separated text form: key, title, keyword,
 * url, a folder flag, a default flag and a kind character, then an optional anchor, with each flag
 * written as "t" or "f". The string constructor parses that form into the fields, and the field
 * constructor builds the same form, so either kind of entry can be written out and read back.
 */
package com.borland.primetime.help.scanner;

import java.util.StringTokenizer;

class HelpIndexEntry {
    String key;
    String title;
    String keyword;
    String url;
    String serialized;
    boolean isFolder;
    boolean isDefault;
    char kind;
    String anchor = null;

    public HelpIndexEntry(String serialized) {
        this.serialized = serialized;

        // StringTokenizer merges adjacent delimiters, so an empty field such as "k||kw|u|t|f|a"
        // yields too few tokens and shifts every later field left by one.
        StringTokenizer tk = new StringTokenizer(serialized, "|");
        try {
            key = tk.nextToken();
            title = tk.nextToken();
            keyword = tk.nextToken();
            url = tk.nextToken();
            isFolder = tk.nextToken().equals("t");
            isDefault = tk.nextToken().equals("t");
            kind = tk.nextToken().charAt(0);
            // The anchor is optional, so a seven-field string leaves anchor null.
            if (tk.hasMoreTokens()){
                anchor = tk.nextToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HelpIndexEntry(String key, String title, String keyword, String url, String anchor, boolean isFolder, boolean isDefault, char kind) {
        this.key = key;
        this.title = title;
        this.keyword = keyword;
        this.url = url;
        this.anchor = anchor;
        this.isFolder = isFolder;
        this.isDefault = isDefault;
        this.kind = kind;
        this.serialized = key + "|" + title + "|"+keyword+"|"+ url;
        this.serialized += isFolder?"|t":"|f";
        this.serialized += isDefault?"|t":"|f";
        this.serialized += "|" + kind;
        // A null or empty anchor is left out entirely, so parsing this text back yields a null
        // anchor rather than an empty one.
        if (anchor != null && anchor.length() > 0){
            this.serialized += "|"+anchor;
        }
    }
}
