package com.borland.primetime.help.dataset.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * One file holding several named trees. The file starts with a header (magic, version, page size,
 * number of trees); each tree follows as its name, its element type codes, its row count and its
 * rows in order. A tree opened on the storage is held in pages in memory and written back by save
 * or close; trees not opened keep their bytes as read.
 */
public class Storage {
  /**
   * read checks this value together with VERSION and refuses a file that starts with anything
   * else.
   */
  private static final int MAGIC = 0x48445442;
  private static final int VERSION = 1;

  private File file;
  private int pageSizeKB;
  private boolean writable;
  private boolean dirty;
  private boolean closed;
  /** tree name -> Entry, in file order */
  private LinkedHashMap trees = new LinkedHashMap();

  private static class Entry {
    byte[] types;
    int count;
    byte[] data;
    BTree tree;
  }

  /**
   * @param pageSizeKB the page size in KB; a page splits when its rows pass it
   * @param create true deletes any old file and starts empty; false opens the existing file
   * @param writable false opens the file read-only, and every change then throws IOException
   */
  public Storage(String fileName, int pageSizeKB, boolean create, boolean writable) throws IOException {
    file = new File(fileName);
    this.pageSizeKB = pageSizeKB;
    this.writable = writable;
    if (create) {
      // dirty makes save write a header with no trees straight away; with writable false, nothing
      // is written.
      file.delete();
      dirty = true;
      save();
    }
    else {
      if (!file.exists())
        throw new FileNotFoundException(fileName);
      read();
    }
  }

  int getPageSize() {
    return pageSizeKB * 1024;
  }

  /** Writes every tree opened on this storage when anything changed; the trees stay usable. */
  void save() throws IOException {
    // A read-only or unchanged storage skips saving without any error.
    if (!writable || !dirty)
      return;
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      out.writeInt(pageSizeKB);
      out.writeInt(trees.size());
      for (Iterator it = trees.keySet().iterator(); it.hasNext();) {
        String name = (String)it.next();
        Entry entry = (Entry)trees.get(name);
        // A tree that was never opened is written back from its bytes exactly as read.
        byte[] data = entry.data;
        int count = entry.count;
        if (entry.tree != null) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream rows = new DataOutputStream(bytes);
          entry.tree.writeRows(rows);
          rows.flush();
          data = bytes.toByteArray();
          count = entry.tree.getCount();
        }
        out.writeUTF(name);
        out.writeInt(entry.types.length);
        out.write(entry.types);
        out.writeInt(count);
        // The byte length lets read keep a tree's rows without knowing its element types.
        out.writeInt(data.length);
        out.write(data);
      }
    }
    finally {
      out.close();
    }
    dirty = false;
  }

  private void read() throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      if (in.readInt() != MAGIC || in.readInt() != VERSION)
        throw new IOException("Not a help database file: " + file);
      // The file's page size replaces the one passed to the constructor.
      pageSizeKB = in.readInt();
      int n = in.readInt();
      for (int i = 0; i < n; i++) {
        String name = in.readUTF();
        Entry entry = new Entry();
        entry.types = new byte[in.readInt()];
        in.readFully(entry.types);
        entry.count = in.readInt();
        // Rows stay as raw bytes until openTree decodes them.
        entry.data = new byte[in.readInt()];
        in.readFully(entry.data);
        trees.put(name, entry);
      }
    }
    finally {
      in.close();
    }
  }

  /** Saves every tree opened on this storage and closes it; a second call does nothing. */
  public void close() throws IOException {
    if (closed)
      return;
    save();
    // Once closed, every change throws in changed.
    closed = true;
  }

  /** Called before every change to a tree. */
  void changed() throws IOException {
    if (!writable || closed)
      throw new IOException("Storage is read-only or closed: " + file);
    dirty = true;
  }

  /** Adds an empty tree, in place of any tree of that name. */
  void createTree(BTree tree) throws IOException {
    changed();
    Entry entry = new Entry();
    entry.types = typeCodes(tree.elements);
    entry.tree = tree;
    // Putting an existing name keeps its place in the file order, because LinkedHashMap keeps
    // insertion order.
    trees.put(tree.name, entry);
  }

  /** Attaches the tree to its stored rows and returns them in order. */
  ArrayList openTree(BTree tree) throws IOException {
    Entry entry = (Entry)trees.get(tree.name);
    if (entry == null)
      throw new IOException("No tree " + tree.name + " in " + file);
    // A tree must be reopened with the same type codes; different codes are refused rather than
    // misread.
    if (!java.util.Arrays.equals(entry.types, typeCodes(tree.elements)))
      throw new IOException("Tree " + tree.name + " in " + file + " has other element types");
    ArrayList rows;
    // If a tree is already open, its rows are taken from it in memory, and from now on the new
    // tree owns this entry and is the one saved.
    if (entry.tree != null) {
      rows = new ArrayList();
      for (Iterator it = entry.tree.keys(); it.hasNext();)
        rows.add(((Key)it.next()).row);
    }
    else
      rows = tree.readRows(new DataInputStream(new ByteArrayInputStream(entry.data)), entry.count);
    entry.tree = tree;
    // The bytes are dropped, and save writes this entry from the tree from now on.
    entry.data = null;
    return rows;
  }

  private static byte[] typeCodes(KeyElement[] elements) {
    byte[] types = new byte[elements.length];
    for (int i = 0; i < elements.length; i++)
      types[i] = (byte)elements[i].getType();
    return types;
  }
}
