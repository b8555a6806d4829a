package com.borland.primetime.help.dataset.db;

/**
 * The input and the output of every operation on a BTree. A key keeps two sets of values: the
 * values set by the caller, which a find searches for and an add or delete writes, and the row last
 * loaded by a find, findPosition or nextKey, which the get methods read. Each set marks its element;
 * a find compares only the leading marked elements, and every operation clears the marks but keeps
 * the values.
 */
public class Key {
  /** A row starts with the searched values; the cursor is on the first such row. */
  public static final int FOUND_EXACT = 0;
  /** The searched values sort before the cursor row, which is not the first row. */
  public static final int FOUND_LESS_THAN = 1;
  /** The searched values sort before the first row; the cursor is on row 0. */
  public static final int FOUND_LESS_THAN_FIRST = 2;
  /** The searched values sort after every row; the cursor is on the last row. */
  public static final int FOUND_GREATER_THAN = 3;
  /** No row: the tree is empty or the end was passed. Row values read -1 or null. */
  public static final int FOUND_NOTHING = 4;

  /** The 0-based position of the loaded row in its tree, -1 when there is none. */
  public int position = -1;

  KeyElement[] elements;
  Object[] values;
  boolean[] marked;
  Object[] row;

  Key(KeyElement[] elements) {
    this.elements = elements;
    values = new Object[elements.length];
    marked = new boolean[elements.length];
    for (int i = 0; i < elements.length; i++) {
      // Unset elements hold their initial values, which is what addKey stores for them.
      values[i] = elements[i].initial();
    }
    // At first no row is loaded and position is -1.
    clearRow();
  }

  public void setElement(int index, String value) {
    set(index, elements[index].fromString(value));
  }

  public void setElement(int index, int value) {
    // The type is checked before anything is set, so a wrong type throws without marking the
    // element.
    check(index, IntKeyElement.class);
    set(index, Integer.valueOf(value));
  }

  public void setElement(int index, long value) {
    check(index, LongKeyElement.class);
    set(index, Long.valueOf(value));
  }

  public void setElement(int index, byte[] bytes, int length, boolean copy) {
    check(index, CollationKeyElement.class);
    // With copy false and an exact length, the key holds the caller's array itself, and later
    // changes to that array show through.
    if (copy || length != bytes.length) {
      byte[] b = new byte[length];
      System.arraycopy(bytes, 0, b, 0, length);
      bytes = b;
    }
    set(index, bytes);
  }

  public String getStringElement(int index) {
    // The get methods read the loaded row, never the values that were set.
    return elements[index].asString(row[index]);
  }

  public int getIntElement(int index) {
    check(index, IntKeyElement.class);
    // With no row loaded this returns -1.
    return ((Integer)row[index]).intValue();
  }

  public long getLongElement(int index) {
    check(index, LongKeyElement.class);
    return ((Long)row[index]).longValue();
  }

  private void set(int index, Object value) {
    values[index] = value;
    marked[index] = true;
  }

  private void check(int index, Class type) {
    if (!type.isInstance(elements[index]))
      throw new IllegalArgumentException("element " + index + " is not a " + type.getName());
  }

  /** The number of leading elements set since the last operation. */
  int prefixLength() {
    int k = 0;
    // Counting stops at the first unset element: setting only element 1 gives 0, which matches
    // every row.
    while (k < marked.length && marked[k])
      k++;
    return k;
  }

  void clearMarks() {
    for (int i = 0; i < marked.length; i++)
      marked[i] = false;
  }

  void clearRow() {
    row = new Object[elements.length];
    for (int i = 0; i < elements.length; i++) {
      row[i] = elements[i].empty();
    }
    position = -1;
  }
}
