package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A named tree of sorted rows in a Storage. Rows sort element by element. The tree is a counted
 * B+-tree: leaf pages hold rows up to the storage's page size, inner pages hold their child pages
 * with the row count below each, so a row is found by key or by position in O(log n).
 * <p>
 * Each tree has one cursor and one shared Key (getKey), which is the input and the output of every
 * operation; see Key.
 */
public class BTree {
  Storage storage;
  String name;
  KeyElement[] elements;
  Node root;
  private Key key;
  private int pageSize;
  private int maxChildren;
  private int cursor = -1;
  /** the values and the prefix length of the last find, which nextKey compares with */
  private Object[] searchValues;
  private int searchLength;
  /** the rows of a bulk copy, from initCopy to finalizeCopy */
  private ArrayList copyRows;

  /** A page: a leaf holds rows, an inner page holds child pages. */
  static class Node {
    ArrayList rows;
    ArrayList children;
    int count;
    int bytes;

    boolean isLeaf() {
      return children == null;
    }

    Node child(int i) {
      return (Node)children.get(i);
    }
  }

  /**
   * @param create true makes a new empty tree (replacing one of that name); false opens the stored
   * tree, which must exist with the same element types
   */
  public BTree(Storage storage, String name, KeyElement[] elements, boolean create) throws IOException {
    this.storage = storage;
    this.name = name;
    this.elements = elements;
    key = new Key(elements);
    pageSize = storage.getPageSize();
    // For a 4 KB page this is 4096 / 32 = 128 children per inner page. Small pages still get at
    // least 4.
    maxChildren = Math.max(4, pageSize / 32);
    // The tree starts as an empty leaf; opening a stored tree replaces it through build.
    root = newLeaf();
    if (create)
      storage.createTree(this);
    else
      build(storage.openTree(this));
  }

  public Key getKey() {
    return key;
  }

  public int getCount() {
    return root.count;
  }

  /**
   * Puts the cursor on the first row at or above the values set on the key (only the leading set
   * elements count) and loads it; returns one of the Key.FOUND_ codes.
   */
  public int findKey() throws IOException {
    searchLength = key.prefixLength();
    // The values are copied, so nextKey still compares with this find after the caller sets new
    // values.
    searchValues = key.values.clone();
    key.clearMarks();
    if (root.count == 0) {
      cursor = -1;
      key.clearRow();
      return Key.FOUND_NOTHING;
    }
    int pos = lowerBound(searchValues, searchLength);
    // Every row sorts below the values, so the last row is loaded.
    if (pos == root.count) {
      load(pos - 1);
      return Key.FOUND_GREATER_THAN;
    }
    load(pos);
    // With nothing set, searchLength is 0, every compare is equal, and row 0 counts as an exact
    // find.
    if (compare(key.row, searchValues, searchLength) == 0)
      return Key.FOUND_EXACT;
    return pos == 0 ? Key.FOUND_LESS_THAN_FIRST : Key.FOUND_LESS_THAN;
  }

  /** findKey; the found row's position is in key.position. */
  public int findKeyPosition() throws IOException {
    return findKey();
  }

  /** Loads row i (0-based); FOUND_NOTHING when i is out of range. */
  public int findPosition(int i) throws IOException {
    key.clearMarks();
    // A prefix length of 0 makes each following nextKey answer FOUND_EXACT for every row.
    searchLength = 0;
    if (i < 0 || i >= root.count) {
      cursor = -1;
      key.clearRow();
      return Key.FOUND_NOTHING;
    }
    load(i);
    return Key.FOUND_EXACT;
  }

  /**
   * Loads the row after the cursor: FOUND_EXACT while it still matches the last find,
   * FOUND_GREATER_THAN once past it, FOUND_NOTHING at the end.
   */
  public int nextKey() throws IOException {
    key.clearMarks();
    // The cursor is parked at the end, so further calls keep returning FOUND_NOTHING. A cursor of
    // -1 makes the next row row 0.
    if (cursor + 1 >= root.count) {
      cursor = root.count;
      key.clearRow();
      return Key.FOUND_NOTHING;
    }
    load(cursor + 1);
    if (compare(key.row, searchValues, searchLength) == 0)
      return Key.FOUND_EXACT;
    return Key.FOUND_GREATER_THAN;
  }

  /** Adds the row made of all the key's values; false if that row is already there. */
  public boolean addKey() throws IOException {
    storage.changed();
    // The values array is copied, so later setElement calls do not reach the stored row. The
    // element objects themselves are shared.
    Object[] row = key.values.clone();
    key.clearMarks();
    int pos = lowerBound(row, row.length);
    if (pos < root.count && compare(rowAt(pos), row, row.length) == 0)
      return false;
    // A split root gets a new root above both halves, so the tree grows by one level.
    Node split = insert(root, pos, row);
    if (split != null) {
      Node top = new Node();
      top.children = new ArrayList();
      top.children.add(root);
      top.children.add(split);
      // insert has already cut root.count down to its left half, so the new root's total is the
      // sum of both halves.
      top.count = root.count + split.count;
      root = top;
    }
    return true;
  }

  /** Deletes the row equal to all the key's values; false if there is none. */
  public boolean deleteKey() throws IOException {
    storage.changed();
    Object[] row = key.values;
    key.clearMarks();
    int pos = lowerBound(row, row.length);
    if (pos == root.count || compare(rowAt(pos), row, row.length) != 0)
      return false;
    remove(root, pos);
    // A root with a single child is replaced by that child, so the tree shrinks. A root left with
    // no children becomes an empty leaf.
    while (!root.isLeaf() && root.children.size() <= 1)
      root = root.children.isEmpty() ? newLeaf() : root.child(0);
    return true;
  }

  /** Writes the storage file; the tree stays usable. */
  public void save() throws IOException {
    storage.save();
  }

  /** The rows in order, each in the row values of a Key of its own; the shared key is not moved. */
  public Iterator keys() {
    // Iteration uses its own Key, so the shared key and the cursor stay where they are. The same
    // Key is returned on every call, and its row is the tree's own array.
    final Key rowKey = new Key(elements);
    return new Iterator() {
      int next = 0;

      public boolean hasNext() {
        return next < root.count;
      }

      public Object next() {
        if (next >= root.count)
          throw new NoSuchElementException();
        rowKey.position = next;
        rowKey.row = rowAt(next++);
        return rowKey;
      }
    };
  }

  /** Drops every row and starts a bulk copy. */
  public void initCopy(Key k) throws IOException {
    storage.changed();
    // The rows go now, but pages are built only in finalizeCopy, so any find in between sees an
    // empty tree.
    root = newLeaf();
    copyRows = new ArrayList();
  }

  /** Adds the row loaded in src; rows in order are appended, others are inserted in place. */
  public void copyKey(Key src) throws IOException {
    Object[] row = src.row.clone();
    int n = copyRows.size();
    // Rows that arrive in order are appended without a search. The comparison uses the full row.
    if (n == 0 || compare(row, (Object[])copyRows.get(n - 1), row.length) > 0) {
      copyRows.add(row);
      return;
    }
    // A binary search finds the insertion point; a row equal to one already copied is dropped.
    int lo = 0;
    int hi = n;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (compare((Object[])copyRows.get(mid), row, row.length) < 0)
        lo = mid + 1;
      else
        hi = mid;
    }
    if (compare((Object[])copyRows.get(lo), row, row.length) != 0)
      copyRows.add(lo, row);
  }

  /** Builds packed pages from the copied rows and saves. */
  public void finalizeCopy() throws IOException {
    storage.changed();
    // build needs the rows in order, which copyKey keeps.
    build(copyRows);
    copyRows = null;
    // This writes nothing when the storage is read-only.
    save();
  }

  private void load(int pos) {
    cursor = pos;
    key.row = rowAt(pos);
    key.position = pos;
  }

  /** Compares the first k elements of a row with the values. */
  int compare(Object[] row, Object[] values, int k) {
    // Only the first k elements count, so k = 0 compares equal to any row.
    for (int i = 0; i < k; i++) {
      int c = elements[i].compare(row[i], values[i]);
      if (c != 0)
        return c;
    }
    return 0;
  }

  private int rowSize(Object[] row) {
    int size = 0;
    for (int i = 0; i < row.length; i++)
      size += elements[i].getSize(row[i]);
    return size;
  }

  Object[] firstRow(Node n) {
    while (!n.isLeaf())
      n = n.child(0);
    return (Object[])n.rows.get(0);
  }

  /** The last child whose first row sorts below the values (the first child if none does). */
  int childFor(Node n, Object[] values, int k) {
    int lo = 0;
    int hi = n.children.size() - 1;
    while (lo < hi) {
      // The midpoint is rounded up, so setting lo = mid always makes progress.
      int mid = (lo + hi + 1) >>> 1;
      // firstRow never meets an empty child, because remove unlinks emptied pages.
      if (compare(firstRow(n.child(mid)), values, k) < 0)
        lo = mid;
      else
        hi = mid - 1;
    }
    return lo;
  }

  /** The position of the first row whose first k elements are at or above the values. */
  private int lowerBound(Object[] values, int k) {
    Node n = root;
    int pos = 0;
    while (!n.isLeaf()) {
      int c = childFor(n, values, k);
      // The counts of the children skipped are added, so the result is a position in the whole
      // tree.
      for (int i = 0; i < c; i++)
        pos += n.child(i).count;
      n = n.child(c);
    }
    int lo = 0;
    int hi = n.rows.size();
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (compare((Object[])n.rows.get(mid), values, k) < 0)
        lo = mid + 1;
      else
        hi = mid;
    }
    return pos + lo;
  }

  Object[] rowAt(int pos) {
    Node n = root;
    while (!n.isLeaf()) {
      int i = 0;
      // pos must be below root.count; the callers check this before calling.
      while (pos >= n.child(i).count)
        pos -= n.child(i++).count;
      n = n.child(i);
    }
    return (Object[])n.rows.get(pos);
  }

  /** Inserts the row at the position below n; returns the new right sibling when n splits. */
  private Node insert(Node n, int pos, Object[] row) {
    // Every page on the path down counts the new row before any split.
    n.count++;
    if (n.isLeaf()) {
      n.rows.add(pos, row);
      n.bytes += rowSize(row);
      // A leaf with a single row never splits, even when that row is larger than a page.
      if (n.bytes <= pageSize || n.rows.size() < 2)
        return null;
      Node right = newLeaf();
      // Five rows split into 2 on the left and 3 on the right.
      int half = n.rows.size() / 2;
      right.rows.addAll(n.rows.subList(half, n.rows.size()));
      n.rows.subList(half, n.rows.size()).clear();
      right.count = right.rows.size();
      n.count = n.rows.size();
      for (int i = 0; i < right.count; i++)
        right.bytes += rowSize((Object[])right.rows.get(i));
      n.bytes -= right.bytes;
      return right;
    }
    int i = 0;
    // Strictly greater, unlike rowAt: a position at the end of a child goes into that child. With
    // child counts 3 and 3, pos 3 appends to child 0.
    while (pos > n.child(i).count)
      pos -= n.child(i++).count;
    Node split = insert(n.child(i), pos, row);
    if (split == null)
      return null;
    n.children.add(i + 1, split);
    // An inner page splits only when it has more than maxChildren children.
    if (n.children.size() <= maxChildren)
      return null;
    Node right = new Node();
    int half = n.children.size() / 2;
    right.children = new ArrayList(n.children.subList(half, n.children.size()));
    n.children.subList(half, n.children.size()).clear();
    for (int c = 0; c < right.children.size(); c++)
      right.count += right.child(c).count;
    // n.count already includes the new row, so after this both halves are right.
    n.count -= right.count;
    return right;
  }

  /** Removes the row at the position below n; an emptied page is unlinked. */
  private void remove(Node n, int pos) {
    n.count--;
    if (n.isLeaf()) {
      n.bytes -= rowSize((Object[])n.rows.remove(pos));
      return;
    }
    int i = 0;
    while (pos >= n.child(i).count)
      pos -= n.child(i++).count;
    remove(n.child(i), pos);
    // Only an emptied page is unlinked; pages with few rows are never merged.
    if (n.child(i).count == 0)
      n.children.remove(i);
  }

  private Node newLeaf() {
    Node leaf = new Node();
    leaf.rows = new ArrayList();
    return leaf;
  }

  /** Replaces the pages with packed pages holding the rows, which must be in order. */
  private void build(ArrayList rows) {
    ArrayList level = new ArrayList();
    Node leaf = newLeaf();
    for (int i = 0; i < rows.size(); i++) {
      Object[] row = (Object[])rows.get(i);
      int size = rowSize(row);
      // The check on leaf.count means a row larger than a page still gets a page of its own.
      if (leaf.count > 0 && leaf.bytes + size > pageSize) {
        level.add(leaf);
        leaf = newLeaf();
      }
      leaf.rows.add(row);
      leaf.bytes += size;
      leaf.count++;
    }
    // With no rows, the last leaf is still added, so the root becomes one empty leaf.
    level.add(leaf);
    while (level.size() > 1) {
      ArrayList upper = new ArrayList();
      // Pages are grouped maxChildren at a time, and the last group may be smaller.
      for (int i = 0; i < level.size(); i += maxChildren) {
        Node n = new Node();
        n.children = new ArrayList(level.subList(i, Math.min(i + maxChildren, level.size())));
        for (int c = 0; c < n.children.size(); c++)
          n.count += n.child(c).count;
        upper.add(n);
      }
      level = upper;
    }
    root = (Node)level.get(0);
    cursor = -1;
  }

  void writeRows(DataOutput out) throws IOException {
    for (int r = 0; r < root.count; r++) {
      Object[] row = rowAt(r);
      for (int i = 0; i < elements.length; i++)
        elements[i].write(out, row[i]);
    }
  }

  ArrayList readRows(DataInput in, int count) throws IOException {
    ArrayList rows = new ArrayList(count);
    for (int r = 0; r < count; r++) {
      Object[] row = new Object[elements.length];
      for (int i = 0; i < elements.length; i++)
        row[i] = elements[i].read(in);
      rows.add(row);
    }
    return rows;
  }
}
