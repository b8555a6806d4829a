package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A String element. Strings sort by String.compareTo and are written as UTF-16 code units, so every
 * char from 0x0000 to 0xFFFF comes back unchanged; a null String is stored as "".
 */
public class StringKeyElement extends KeyElement {

  int getType() {
    return 1;
  }

  int compare(Object a, Object b) {
    return ((String)a).compareTo((String)b);
  }

  void write(DataOutput out, Object value) throws IOException {
    String s = (String)value;
    // The length is a count of chars, not bytes; getSize gives 4 plus 2 per char, so "abc" takes
    // 10 bytes.
    out.writeInt(s.length());
    out.writeChars(s);
  }

  Object read(DataInput in) throws IOException {
    // A negative count read from the file makes this array allocation throw.
    char[] chars = new char[in.readInt()];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = in.readChar();
    }
    return new String(chars);
  }

  int getSize(Object value) {
    return 4 + 2 * ((String)value).length();
  }

  Object empty() {
    return null;
  }

  Object initial() {
    return "";
  }

  Object fromString(String value) {
    return value == null ? "" : value;
  }

  String asString(Object value) {
    return (String)value;
  }
}
