package com.borland.primetime.help.dataset.db;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.util.Iterator;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageBTreeTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final File foo = new File("foo");

  @After
  public void removeFoo() {
    foo.delete();
  }

  private static KeyElement[] elements(KeyElement... e) {
    return e;
  }

  private String file() throws IOException {
    return new File(folder.getRoot(), "t.dat").getPath();
  }

  @Test
  public void firstCommitScenarioLeavesItsFourBoundaryRows() throws Exception {
    new BTreeTest().runScenario(300, true);
    Storage storage = new Storage("foo", 1, false, false);
    BTree tree = new BTree(storage, "fooTree",
        elements(new StringKeyElement(), new IntKeyElement(), new LongKeyElement()), false);
    assertEquals(4, tree.getCount());
    Key key = tree.getKey();
    key.setElement(0, "abc" + (char)0xFFFF + (char)0xFF39 + (char)0xFF38);
    assertEquals(Key.FOUND_EXACT, tree.findKey());
    assertEquals(0, key.position);
    assertEquals(Key.FOUND_EXACT, tree.findPosition(3));
    assertEquals((char)0xFFF0 + "" + (char)0x1234 + "unk", key.getStringElement(0));
    storage.close();
  }

  @Test
  public void findComparesTheSetPrefixAndLandsOnTheFirstRowAtOrAbove() throws Exception {
    BTree tree = new BTree(new Storage(file(), 4, true, true), "t",
        elements(new StringKeyElement(), new IntKeyElement()), true);
    Key key = tree.getKey();
    assertEquals(Key.FOUND_NOTHING, tree.findKey());
    assertEquals(-1, key.position);
    assertEquals(-1, key.getIntElement(1));
    assertNull(key.getStringElement(0));
    String[] s = {"d", "b", "b", "b", "x", "x"};
    int[] n = {1, 3, 1, 2, 5, -1};
    for (int i = 0; i < s.length; i++) {
      key.setElement(0, s[i]);
      key.setElement(1, n[i]);
      assertTrue(tree.addKey());
    }
    key.setElement(0, "b");
    assertEquals(Key.FOUND_EXACT, tree.findKey());
    assertEquals(0, key.position);
    assertEquals(1, key.getIntElement(1));
    assertEquals(Key.FOUND_EXACT, tree.nextKey());
    assertEquals(Key.FOUND_EXACT, tree.nextKey());
    assertEquals(3, key.getIntElement(1));
    assertEquals(Key.FOUND_GREATER_THAN, tree.nextKey());
    assertEquals("d", key.getStringElement(0));

    key.setElement(0, "b");
    key.setElement(1, 2);
    assertEquals(Key.FOUND_EXACT, tree.findKeyPosition());
    assertEquals(1, key.position);
    key.setElement(0, "c");
    assertEquals(Key.FOUND_LESS_THAN, tree.findKey());
    assertEquals("d", key.getStringElement(0));
    assertEquals(3, key.position);
    key.setElement(0, "a");
    assertEquals(Key.FOUND_LESS_THAN_FIRST, tree.findKey());
    key.setElement(0, "z");
    assertEquals(Key.FOUND_GREATER_THAN, tree.findKey());
    assertEquals(5, key.position);
    assertEquals(Key.FOUND_NOTHING, tree.nextKey());
    assertNull(key.getStringElement(0));

    // ints sort signed: the -1 row comes first
    key.setElement(0, "x");
    tree.findKey();
    assertEquals(-1, key.getIntElement(1));
    // nothing set: every row matches, the first one is loaded
    assertEquals(Key.FOUND_EXACT, tree.findKey());
    assertEquals("b", key.getStringElement(0));
    // an add takes the values set before, not the row a find loaded
    key.setElement(0, "c");
    tree.findKey();
    key.setElement(1, 9);
    assertTrue(tree.addKey());
    key.setElement(0, "c");
    assertEquals(Key.FOUND_EXACT, tree.findKey());
    assertEquals(9, key.getIntElement(1));
    assertEquals(Key.FOUND_NOTHING, tree.findPosition(-1));
    assertEquals(-1, key.getIntElement(1));
  }

  @Test
  public void duplicateAddDeleteAndReadOnlyReopen() throws Exception {
    Storage storage = new Storage(file(), 4, true, true);
    KeyElement[] types = elements(new IntKeyElement(), new IntKeyElement());
    BTree tree = new BTree(storage, "t", types, true);
    Key key = tree.getKey();
    key.setElement(0, 1);
    key.setElement(1, 2);
    assertTrue(tree.addKey());
    assertFalse(tree.addKey());
    key.setElement(1, 3);
    assertTrue(tree.addKey());
    key.setElement(1, 4);
    assertFalse(tree.deleteKey());
    key.setElement(1, 2);
    assertTrue(tree.deleteKey());
    assertEquals(1, tree.getCount());
    storage.close();

    storage = new Storage(file(), 4, false, false);
    tree = new BTree(storage, "t", types, false);
    assertEquals(Key.FOUND_EXACT, tree.findPosition(0));
    assertEquals(3, tree.getKey().getIntElement(1));
    try {
      tree.addKey();
      fail("read-only storage took a row");
    }
    catch (IOException expected) {
    }
    try {
      new BTree(storage, "t", elements(new StringKeyElement(), new IntKeyElement()), false);
      fail("opened with other element types");
    }
    catch (IOException expected) {
    }
    try {
      new BTree(storage, "other", types, false);
      fail("opened a missing tree");
    }
    catch (IOException expected) {
    }
    try {
      new Storage(file() + ".none", 4, false, false);
      fail("opened a missing file");
    }
    catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void collationBytesSortInCollatorOrderAndReadBackAsText() throws Exception {
    BTree tree = new BTree(new Storage(file(), 4, true, true), "t",
        elements(new CollationKeyElement(), new StringKeyElement()), true);
    Key key = tree.getKey();
    Collator collator = Collator.getInstance(Locale.GERMAN);
    String[] words = {"zebra", "\u00e4pfel", "Zoo", "apfel", "\u00f6l", "ober"};
    for (String w : words) {
      byte[] b = collator.getCollationKey(w).toByteArray();
      key.setElement(0, b, b.length, true);
      key.setElement(1, w);
      tree.addKey();
    }
    String[] sorted = words.clone();
    java.util.Arrays.sort(sorted, collator);
    for (int i = 0; i < sorted.length; i++) {
      tree.findPosition(i);
      assertEquals(sorted[i], key.getStringElement(1));
    }
    // the text form of the bytes finds and deletes the same row
    tree.findPosition(2);
    String bytesAsText = key.getStringElement(0);
    key.setElement(0, bytesAsText);
    key.setElement(1, sorted[2]);
    assertTrue(tree.deleteKey());
    assertEquals(words.length - 1, tree.getCount());
  }

  @Test
  public void manyRowsAcrossSmallPagesSurviveReopenAndBulkCopy() throws Exception {
    Storage storage = new Storage(file(), 1, true, true);
    KeyElement[] types = elements(new StringKeyElement(), new IntKeyElement());
    BTree tree = new BTree(storage, "t", types, true);
    Key key = tree.getKey();
    int total = 20000;
    for (int i = 0; i < total; i++) {
      int v = (i * 7919) % total;
      key.setElement(0, String.format("%06d", v) + (v % 1000 == 0 ? "x".repeat(3000) : "row"));
      key.setElement(1, v);
      tree.addKey();
    }
    StringBuilder all = new StringBuilder();
    for (int c = 0; c <= 0xFFFF; c++)
      all.append((char)c);
    key.setElement(0, all.toString());
    key.setElement(1, total);
    tree.addKey();
    for (int i = 0; i < total; i += 2) {
      key.setElement(0, String.format("%06d", i) + (i % 1000 == 0 ? "x".repeat(3000) : "row"));
      key.setElement(1, i);
      assertTrue(tree.deleteKey());
    }
    storage.close();

    storage = new Storage(file(), 1, false, true);
    tree = new BTree(storage, "t", types, false);
    BTree copy = new BTree(storage, "copy", types, true);
    key = tree.getKey();
    assertEquals(total / 2 + 1, tree.getCount());
    // the row of every char starts with \u0000, so it sorts first
    tree.findPosition(0);
    assertEquals(all.toString(), key.getStringElement(0));
    for (int i = 1; i <= total / 2; i++) {
      assertEquals(Key.FOUND_EXACT, tree.findPosition(i));
      assertEquals(2 * i - 1, key.getIntElement(1));
    }
    tree.findPosition(7);
    copy.initCopy(copy.getKey());
    for (Iterator it = tree.keys(); it.hasNext();)
      copy.copyKey((Key)it.next());
    copy.finalizeCopy();
    assertEquals(7, key.position);
    assertEquals(13, key.getIntElement(1));
    storage.close();

    copy = new BTree(new Storage(file(), 1, false, false), "copy", types, false);
    assertEquals(total / 2 + 1, copy.getCount());
    copy.getKey().setElement(0, "004001");
    assertEquals(Key.FOUND_LESS_THAN, copy.findKey());
    assertEquals(4001, copy.getKey().getIntElement(1));
    assertEquals(2001, copy.getKey().position);
  }
}
