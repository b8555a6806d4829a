/*
 * Builds a B-tree file from five words and wraps it in a HelpDataSet. Each key holds a sort
 * element, the display word and the word's index. The sort element is the lowercased word when no
 * collator is given, and the collator's key bytes otherwise. The tests drive interactiveLocate the
 * way typing and arrow keys in a list would, and they check the current row and how many
 * navigation events the listener counted.
 */
package com.borland.primetime.help.dataset;

import static org.junit.Assert.*;

import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;
import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.CollationKeyElement;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Index and Search lists' view of a tree laid out like the index: sort key, display text, id.
 */
public class HelpDataSetTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static final String[] WORDS = { "Apple", "Applet", "Banana", "Band", "Cherry" };

  /**
   * Starts at 0 in every test, because JUnit makes a new instance for each test.
   */
  private int moves;

  private HelpDataSet open(RuleBasedCollator collator) throws Exception {
    KeyElement first = (collator == null) ? new StringKeyElement() : new CollationKeyElement();
    BTree tree = new BTree(new Storage(new File(folder.getRoot(), "i.dat").getPath(), 4, true, true),
        "Index", new KeyElement[] { first, new StringKeyElement(), new IntKeyElement() }, true);
    Key key = tree.getKey();
    for (int i = 0; i < WORDS.length; i++) {
      if (collator == null) {
        key.setElement(0, WORDS[i].toLowerCase());
      } else {
        // The collation key bytes are stored raw in element 0. The same collator is passed to
        // HelpDataSet below, so typed text can be turned into comparable bytes.
        byte[] b = collator.getCollationKey(WORDS[i]).toByteArray();
        key.setElement(0, b, b.length, true);
      }
      key.setElement(1, WORDS[i]);
      // Element 2 is the word's index in WORDS; for these words it also equals the row in sorted
      // order.
      key.setElement(2, i);
      tree.addKey();
    }
    HelpDataSet data = new HelpDataSet(tree, collator);
    data.open();
    data.addNavigationListener(new NavigationListener() {
      public void navigated(NavigationEvent e) {
        moves++;
      }
    });
    return data;
  }

  @Test
  public void typingAPrefixMovesToTheFirstEntryStartingWithIt() throws Exception {
    HelpDataSet data = open(null);
    assertEquals(5, data.getRowCount());
    assertTrue(data.interactiveLocate("ban", "key0", 40, false));
    // Sorted lowercase, the rows are apple, applet, banana, band and cherry, so "ban" first
    // matches banana at row 2.
    assertEquals(2, data.getRow());
    assertEquals(1, moves);
    // no entry starts with "bz": the list stops on the next one and says so
    assertFalse(data.interactiveLocate("bz", "key0", 40, false));
    // Row 4 is cherry, the first row after where "bz" would sort.
    assertEquals(4, data.getRow());
    // the same row again tells the listeners only for Enter
    data.interactiveLocate("c", "key0", 40, false);
    assertEquals(2, moves);
    data.interactiveLocate("c", "key0", 40, true);
    assertEquals(3, moves);

    // Reads column 1 of row 1 without moving the current row, which stays at 4.
    Variant v = new Variant(16);
    data.getDisplayVariant(1, 1, v);
    assertEquals("Applet", v.getString());
    assertEquals(4, data.getRow());
  }

  @Test
  public void downAndUpMoveOnlyWithinTheEntriesThatMatch() throws Exception {
    HelpDataSet data = open(null);
    data.interactiveLocate("app", "key0", 40, false);
    // From apple at row 0, the flags 2|8 step to applet at row 1. A second step finds no further
    // "app" row, returns false and stays put; 4|8 steps back to row 0.
    assertTrue(data.interactiveLocate("app", "key0", 2 | 8, false));
    assertEquals(1, data.getRow());
    assertFalse(data.interactiveLocate("app", "key0", 2 | 8, false));
    assertEquals(1, data.getRow());
    assertTrue(data.interactiveLocate("app", "key0", 4 | 8, false));
    assertEquals(0, data.getRow());
  }

  @Test
  public void withACollatorTheTypedTextIsLocatedThroughItsCollationKey() throws Exception {
    RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.US);
    // At primary strength case is ignored, so "band" matches Band at row 3 and not the banana
    // before it.
    collator.setStrength(Collator.PRIMARY);
    HelpDataSet data = open(collator);
    assertTrue(data.interactiveLocate("band", "key0", 40, false));
    assertEquals(3, data.getRow());
  }
}
