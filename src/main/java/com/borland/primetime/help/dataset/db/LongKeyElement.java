/*
 * Gives long elements their order, a fixed eight-byte form in the storage file and decimal text; a
 * caller sets them with Key.setElement(long), because setElement(String) throws for this type.
 */
package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A long element, sorted signed.
 */
public class LongKeyElement extends KeyElement {

  int getType() {
    return 3;
  }

  int compare(Object a, Object b) {
    return Long.compare(((Long)a).longValue(), ((Long)b).longValue());
  }

  void write(DataOutput out, Object value) throws IOException {
    out.writeLong(((Long)value).longValue());
  }

  Object read(DataInput in) throws IOException {
    return Long.valueOf(in.readLong());
  }

  /**
   * Always eight bytes, the same as writeLong writes.
   */
  int getSize(Object value) {
    return 8;
  }

  /**
   * This is the row value when no row is loaded and, through initial, the value a key holds before
   * it is set.
   */
  Object empty() {
    return Long.valueOf(-1);
  }

  Object fromString(String value) {
    throw new IllegalArgumentException("long element set from a String");
  }

  String asString(Object value) {
    return value.toString();
  }
}
