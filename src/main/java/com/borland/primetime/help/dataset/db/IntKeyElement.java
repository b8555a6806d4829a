/*
 * Gives int elements their order, a fixed four-byte form in the storage file and decimal text; a
 * caller sets them with Key.setElement(int), because setElement(String) throws for this type.
 */
package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An int element, sorted signed, so -1 sorts before 0.
 */
public class IntKeyElement extends KeyElement {

  int getType() {
    return 2;
  }

  int compare(Object a, Object b) {
    return Integer.compare(((Integer)a).intValue(), ((Integer)b).intValue());
  }

  void write(DataOutput out, Object value) throws IOException {
    out.writeInt(((Integer)value).intValue());
  }

  Object read(DataInput in) throws IOException {
    return Integer.valueOf(in.readInt());
  }

  /**
   * Always four bytes, the same as writeInt writes.
   */
  int getSize(Object value) {
    return 4;
  }

  /**
   * This is the row value when no row is loaded and, through initial, the value a key holds before
   * it is set.
   */
  Object empty() {
    return Integer.valueOf(-1);
  }

  Object fromString(String value) {
    throw new IllegalArgumentException("int element set from a String");
  }

  String asString(Object value) {
    return value.toString();
  }
}
