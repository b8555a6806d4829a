package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The type of one element of a tree's rows: how its values sort, how they are written to and read
 * from the storage file, and how they read as text.
 */
public abstract class KeyElement {

  /** The code stored in the file for this type; a tree is reopened only with the same codes. */
  abstract int getType();

  /**
   * This order must be the one the stored rows were sorted by, or finds go wrong.
   */
  abstract int compare(Object a, Object b);

  /**
   * write and read must mirror each other byte for byte, because rows carry no lengths.
   */
  abstract void write(DataOutput out, Object value) throws IOException;

  abstract Object read(DataInput in) throws IOException;

  /** The number of bytes the value takes in a page. */
  abstract int getSize(Object value);

  /** The value a row element reads as when no row is loaded (-1 for numbers, null otherwise). */
  abstract Object empty();

  /** The value a key element holds before anything is set. */
  Object initial() {
    return empty();
  }

  /**
   * Number types throw here, so only text-like elements can be set from a String.
   */
  abstract Object fromString(String value);

  abstract String asString(Object value);
}
