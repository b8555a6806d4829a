package com.borland.primetime.help.dataset.db;

import java.io.IOException;

/**
 * A BTree that can print the pages a find descends through.
 */
public class BTree2 extends BTree {

  public BTree2(Storage storage, String name, KeyElement[] elements, boolean create) throws IOException {
    super(storage, name, elements, create);
  }

  /** Prints each page on the path of a find to System.out, then does the find. */
  public int findKeyShowPath() throws IOException {
    Key key = getKey();
    // The same prefix and childFor as findKey are used, so the printed path is the path the find
    // takes.
    int k = key.prefixLength();
    Node n = root;
    for (int depth = 0; ; depth++) {
      // Only an empty root can be empty here, because emptied pages below it are unlinked.
      if (n.count == 0) {
        System.out.println(depth + ": empty page");
        break;
      }
      if (n.isLeaf()) {
        System.out.println(depth + ": leaf, " + n.count + " rows from " + text(firstRow(n)));
        break;
      }
      int c = childFor(n, key.values, k);
      System.out.println(depth + ": " + n.children.size() + " pages, " + n.count + " rows, down to page " + c
          + " from " + text(firstRow(n.child(c))));
      n = n.child(c);
    }
    // Printing leaves the marks set, so findKey still sees the same search values.
    return findKey();
  }

  private String text(Object[] row) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < row.length; i++)
      sb.append(i == 0 ? "" : "|").append(elements[i].asString(row[i]));
    return sb.toString();
  }
}
