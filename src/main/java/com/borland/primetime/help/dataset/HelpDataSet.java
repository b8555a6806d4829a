package com.borland.primetime.help.dataset;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;
import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.Key;

import java.io.IOException;
import java.text.RuleBasedCollator;
import java.util.Vector;

/**
 * The rows of a help BTree as a list, for the Index and Search tabs: the row count, the text of
 * any row, a current row, and a locate that moves the current row to the entry that starts with
 * the text typed so far. Column i is element i of the tree's rows, named "key" + i. Column 0 is
 * the sort key: the lowercased text, or its collation key when the help set has a collator.
 * Rows are read from the tree on each call; the tree's key is shared with other readers, so
 * nothing is kept in it between calls.
 */
public class HelpDataSet
{
  /** Locate option: the next row that matches, after the current one. */
  private static final int NEXT = 2;
  /** Locate option: the previous row that matches, before the current one. */
  private static final int PRIOR = 4;
  /** Locate option: a row matches when it starts with the value, not only when it equals it. */
  private static final int PARTIAL = 8;

  private BTree tree;
  private RuleBasedCollator collator;
  private int row;
  private Vector navigationListeners = new Vector();

  /**
   * collator is null when column 0 holds lowercased text. A missing tree (a help set without this
   * file) throws.
   */
  public HelpDataSet(BTree tree, RuleBasedCollator collator) throws DataSetException
  {
    if (tree == null)
      throw new DataSetException("no help data");
    this.tree = tree;
    this.collator = collator;
  }

  /**
   * The data set only reads its tree, so it is read-only either way.
   */
  public void setReadOnly(boolean readOnly)
  {
  }

  public void open() throws DataSetException
  {
    // Opening always puts the current row back on row 0.
    row = 0;
  }

  public void close() throws DataSetException
  {
    // Closing drops every navigation listener, so listeners are added again after a reopen.
    navigationListeners.removeAllElements();
  }

  public int getRowCount() throws DataSetException
  {
    return tree.getCount();
  }

  /**
   * The current row.
   */
  public int getRow()
  {
    return row;
  }

  /**
   * Puts the text of column, in the given row, into value. The current row stays.
   */
  public void getDisplayVariant(int column, int row, Variant value) throws DataSetException
  {
    try {
      // This moves the tree's cursor and shared key, but never this data set's current row.
      tree.findPosition(row);
      value.setString(tree.getKey().getStringElement(column));
    }
    catch (IOException ex) {
      throw new DataSetException(ex.getMessage());
    }
  }

  /**
   * Moves the current row to a row whose column (only "key0", the sort key, is searched) matches
   * value, and tells the navigation listeners when it moves. options: NEXT and PRIOR take the
   * neighbouring row if it matches too, otherwise (32) the first match is taken; PARTIAL lets a
   * row match when it starts with value. Without a match the first search still moves, to the
   * first row after value, and false is returned. enterKey tells the listeners even when the row stays.
   */
  public boolean interactiveLocate(String value, String columnName, int options, boolean enterKey)
    throws DataSetException
  {
    // The column number follows the "key" prefix, so "key0" gives 0; a name of any other form
    // throws NumberFormatException.
    int column = Integer.parseInt(columnName.substring(3));
    int oldRow = row;
    boolean found = false;
    try {
      if ((options & NEXT) != 0) {
        // Past the last row, findPosition loads nothing, so there is no match and the row stays.
        if (matches(row + 1, column, value, options)) {
          row++;
          found = true;
        }
      }
      else if ((options & PRIOR) != 0) {
        // At row 0 this asks for row -1, which is no match, so the row stays.
        if (matches(row - 1, column, value, options)) {
          row--;
          found = true;
        }
      }
      else {
        // A find searches only the leading set elements, so only column 0 gives a real search;
        // marks set on a later column alone match every row.
        Key key = tree.getKey();
        if (collator == null)
          key.setElement(column, value);
        else {
          // Here column 0 holds collation bytes, so the typed text is turned into the same bytes
          // before the search.
          byte[] bytes = collator.getCollationKey(value).toByteArray();
          key.setElement(column, bytes, bytes.length, true);
        }
        // Only an empty tree gives FOUND_NOTHING. Otherwise the row moves to the first row at or
        // above value, or to the last row, even when that row does not match.
        if (tree.findKeyPosition() != Key.FOUND_NOTHING) {
          row = key.position;
          // The find also stops on a row that only sorts after value, so the row is tested for a
          // real match.
          found = matches(row, column, value, options);
        }
      }
    }
    catch (IOException ex) {
      throw new DataSetException(ex.getMessage());
    }
    // Listeners hear nothing when the row stayed put, unless enterKey is set.
    if (row != oldRow || enterKey)
      fireNavigated();
    return found;
  }

  /**
   * With a collator column 0 holds collation bytes, which say nothing about prefixes, so the
   * row's text in column 1 is compared with the collator instead.
   */
  private boolean matches(int r, int column, String value, int options) throws IOException
  {
    // An out-of-range r (-1, or the row count) loads no row and is never a match.
    if (tree.findPosition(r) == Key.FOUND_NOTHING)
      return false;
    Key key = tree.getKey();
    if (collator == null) {
      String text = key.getStringElement(column);
      return ((options & PARTIAL) != 0) ? text.startsWith(value) : text.equals(value);
    }
    // The collator path always reads column 1, whatever column is passed.
    String text = key.getStringElement(1);
    // Cutting the text to value's length turns equality into a prefix test: with value "ab", the
    // text "abc" is compared as "ab".
    if ((options & PARTIAL) != 0 && text.length() > value.length())
      text = text.substring(0, value.length());
    return collator.compare(text, value) == 0;
  }

  public void addNavigationListener(NavigationListener listener)
  {
    navigationListeners.addElement(listener);
  }

  public void removeNavigationListener(NavigationListener listener)
  {
    navigationListeners.removeElement(listener);
  }

  private void fireNavigated()
  {
    NavigationEvent event = new NavigationEvent(this);
    // A copy is walked, so a listener that removes itself inside navigated does not make another
    // listener be skipped.
    Vector listeners = (Vector)navigationListeners.clone();
    for (int i = 0; i < listeners.size(); i++)
      ((NavigationListener)listeners.elementAt(i)).navigated(event);
  }
}
