/*
 * Shows the help index as a vertical split pane: a search field and index list on top, and a topic
 * list below that appears only when an index entry has more than one topic. The list is backed by
 * a read-only HelpDataSet over the shared HelpViewer's index tree. A navigation listener copies
 * the dataset's current row into the list selection, so interactiveLocate, run as the user types,
 * moves the highlight. Enter or a single click copies the selected entry into the field, and
 * showTopic gathers its topics from topicTree and opens the first in the browser. init must run
 * before the panel is used; cleanup detaches listeners, closes the dataset and nulls the fields.
 */
package com.borland.primetime.help.viewer;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;
import com.borland.jbuilder.designer.ExceptionDialog;
import com.borland.primetime.help.dataset.HelpDataSet;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * This class creates and manages the Index panel
 */
public class IndexPanel extends JSplitPane
  implements MouseListener, KeyListener {
  /**
   * Makes init run its setup only once.
   */
  boolean initialized;
  private LocalListModel listModel;
  private NavigationListener navListener;
  TopicList topicList;
  private JLabel countLabel;
  private JPanel topicPanel;
  /**
   * The three topic vectors are parallel: one index gives the title, id and target of the same
   * topic.
   */
  private Vector topicTargets;
  private Vector topicIds;
  private Vector topicTitles;
  private int selectedIndex;
  private HelpDataSet indexDataSet;
  /**
   * Lowercased text of the last search, compared in keyReleased to tell whether the query changed.
   */
  private String lastSearch;
  private JTextField searchField;
  private JList indexList;
  private DbIndex indexDb;
  private ViewerFrame viewerFrame;

  /**
   * Reads rows straight from the dataset each time the list asks; listener registration does
   * nothing, so the list is never notified of changes. One Variant is reused for every read of
   * display column 1, and errors yield size 0 or a null element.
   */
  class LocalListModel implements ListModel {
    final Variant rowValue = new Variant(16);

    public void addListDataListener(ListDataListener l) {
    }

    public void removeListDataListener(ListDataListener l) {
    }

    public int getSize() {
      int ret = 0;

      try {
        ret = getIndexDataSet().getRowCount();
      }
      catch (DataSetException dse) {
        ret = 0;
      }

      return ret;
    }

    public Object getElementAt(int ndx) {
      String ret = null;

      try {
        getIndexDataSet().getDisplayVariant(1, ndx, rowValue);
        ret = rowValue.getString();
      }
      catch (DataSetException dse) {
        ret = null;
      }

      return ret;
    }
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
    // topicList also reports to this listener, but only single clicks on the index list act here.
    if ((e.getSource() == indexList) && (e.getClickCount() == 1)) {
      copySelectedToField();
      showTopic();
    }
  }

  public void keyTyped(KeyEvent e) {
  }

  /**
   * Typing is handled on release, when the field already contains the new character. Up and Down
   * move the index selection by one row and hide any topic list.
   */
  public void keyReleased(KeyEvent e) {
    if (e.getSource() == searchField) {
      if (indexDataSet != null) {
        if (e.getKeyCode() == KeyEvent.VK_DOWN) {
          indexList.setSelectedIndex(indexList.getSelectedIndex() + 1);
          removeTopicList();
        }
        else if (e.getKeyCode() == KeyEvent.VK_UP) {
          indexList.setSelectedIndex(indexList.getSelectedIndex() - 1);
          removeTopicList();
        }
        else {
          // lastSearch is stored lowercased, so the comparison ignores case, and a case-only edit
          // keeps the topic list, as does Enter, which completed the text on its press.
          if (e.getKeyCode() != KeyEvent.VK_ENTER && !lastSearch.equalsIgnoreCase(searchField.getText())) {
            removeTopicList();
          }

          lastSearch = searchField.getText().toLowerCase();

          // The locate call receives this limit and whether the released key was Enter.
          final int limit = 40;

          try {
            indexDataSet.interactiveLocate(lastSearch, "key0", limit,
                                           e.getKeyCode() ==
                                           KeyEvent.VK_ENTER);
          }
          catch (Exception exc) {
            ExceptionDialog.handleException(exc);
          }
        }

        // Runs after every key in the field so that the highlighted entry stays on screen.
        ensureSelectionVisible(indexList.getSelectedIndex());
      }
    }
  }

  public void keyPressed(KeyEvent e) {
    // Enter from the topic list is not handled here.
    if ((e.getKeyCode() == KeyEvent.VK_ENTER) &&
        ((e.getSource() == indexList) || (e.getSource() == searchField))) {
      copySelectedToField();
      showTopic();
    }
  }

  private void copySelectedToField() {
    int ndx = indexList.getSelectedIndex();
    // Does nothing when no row is selected.
    if (ndx < 0)
      return;
    String match = (String) indexList.getModel().getElementAt(ndx);
    searchField.setText(match.trim());
  }

  public void setSearchFocus() { searchField.requestFocus(); }

  /**
   * When the target row lies below the visible window and more than two rows are visible, the list
   * first scrolls one window further, so the target lands near the top. Example: rows 10 to 20
   * visible and target 25 scrolls to row 34, then 25 is already visible.
   */
  private void ensureSelectionVisible(int ndx) {
    int first_vis = indexList.getFirstVisibleIndex();
    int last_vis = indexList.getLastVisibleIndex();

    if ((last_vis - first_vis) > 1) {
      if (ndx > last_vis)
        indexList.ensureIndexIsVisible(ndx +
                                       (last_vis - first_vis - 1));
    }

    indexList.ensureIndexIsVisible(ndx);
  }

  public void removeTopicList() {
    remove(topicPanel);
    validate();
  }

  /**
   * The count goes into the TopicsFound message, and the bottom pane gets 70% of the height for
   * the index part.
   */
  public void setTopicList(int entries) {
    countLabel.setText(MessageFormat.format(MessageStrings.getString(ResIndex.TopicsFound),
                           new String[] {
                           Integer.toString(entries)}));
    topicList.setData(topicTitles, topicIds, topicTargets);
    setBottomComponent(topicPanel);
    setDividerLocation(.7);
    validate();
  }

  public void showTopic() {
    try {
      selectedIndex = indexList.getSelectedIndex();

      Key indexKey = indexDb.indexTree.getKey();
      Key topicKey = indexDb.topicTree.getKey();
      // Moves indexTree to the selected row so that indexKey holds that entry's elements.
      int ndx_found = indexDb.indexTree.findPosition(selectedIndex);

      // 0 key_value, 1 unique_value, 2 topic_id
      String key_value = (indexDb.collator == null) ?
                              indexKey.getStringElement(0) :
                              new String();

      key_value = indexKey.getStringElement(1);
      int topic_id = indexKey.getIntElement(2);

      // A negative topic id leaves the display as it is.
      if (topic_id >= 0) {
        topicKey.setElement(0, topic_id);
        // positions topicTree at the first topic of this index entry
        ndx_found = indexDb.topicTree.findKey();

        // We will discard any previous list of topics
        topicTitles.removeAllElements();
        topicIds.removeAllElements();
        topicTargets.removeAllElements();

        do {
          // 0. topicId, 1. title, 2. id, 3. target
          if (topicKey.getIntElement(0) != topic_id)
            break;

          topicTitles.addElement(topicKey.getStringElement(1));
          topicIds.addElement(new Integer(topicKey.getIntElement(2)));
          topicTargets.addElement(topicKey.getStringElement(3));

          ndx_found = indexDb.topicTree.nextKey();
        } while (ndx_found != Key.FOUND_NOTHING);

        int size = topicTitles.size();

        // A list appears only when there is a choice; in every case the first topic is opened.
        if (size > 1) {
          setTopicList(size);
          ensureSelectionVisible(indexList.getSelectedIndex());
        }
        else {
          removeTopicList();
        }
        
        viewerFrame.getBrowser().gotoLocation((Integer)topicIds.elementAt(0), (String)topicTargets.elementAt(0));
      }
    }
    catch (Exception ex) {}
  }

  private void openIndexDataSet() {
    try {
      // The dataset sorts with the same collator as the index database and is read-only, so the
      // list cannot edit it. Exceptions are swallowed, which leaves the list without a model.
      indexDataSet = new HelpDataSet(indexDb.indexTree, indexDb.collator);
      indexDataSet.setReadOnly(true);
      indexDataSet.open();

      navListener = new NavigationListener() {
        public void navigated(NavigationEvent ne) {
          getIndexList().setSelectedIndex(getIndexDataSet().
                                          getRow());
        }
      };

      indexDataSet.addNavigationListener(navListener);

      // Fixed cell sizes let the list size itself without rendering every row of a possibly large
      // index.
      indexList.setFixedCellWidth(200);
      indexList.setFixedCellHeight(16);

      listModel = new LocalListModel();
      indexList.setModel(listModel);

      indexList.setSelectedIndex(0);
    }
    catch (Exception e) {}
  }

  private JPanel createTopicPanel() {
    JPanel result = new JPanel();
    countLabel = new JLabel();
    topicList = new TopicList(viewerFrame);

    JScrollPane sp = new JScrollPane();
    sp.getViewport().setView(topicList);

    result.setLayout(new BorderLayout());
    result.add(countLabel, BorderLayout.NORTH);
    result.add(sp, BorderLayout.CENTER);

    // These listeners have no effect, because every handler checks for the index list or the
    // search field as the source.
    topicList.addKeyListener(this);
    topicList.addMouseListener(this);

    return result;
  }

  private JPanel createIndexPanel() {
    JPanel result = new JPanel();
    JLabel l1 = new JLabel(MessageStrings.getString(ResIndex.IndexText));
    indexList = new JList();
    JScrollPane sp = new JScrollPane();
    sp.getViewport().setView(indexList);

    result.setLayout(new BorderLayout());
    result.add(l1, BorderLayout.NORTH);
    result.add(sp, BorderLayout.CENTER);

    indexList.addKeyListener(this);
    indexList.addMouseListener(this);

    return result;
  }

  private JPanel createSearchPanel() {
    JPanel result = new JPanel();
    JLabel l1 = new JLabel(MessageStrings.getString(ResIndex.SearchText));
    searchField = new JTextField();

    searchField.addKeyListener(this);
    // Rate 0 gives a steady caret.
    searchField.getCaret().setBlinkRate(0);

    result.setLayout(new GridLayout(2, 1));
    result.add(l1);
    result.add(searchField);

    return result;
  }

  private HelpDataSet getIndexDataSet() { return indexDataSet; }

  private JList getIndexList() { return indexList; }

  /**
   * Listeners are removed and the dataset closed before the fields are nulled. The panel cannot be
   * used again afterwards, since init will not rebuild it.
   */
  void cleanup() {
    try {
      if (topicTitles != null) {
        topicTitles.removeAllElements();
      }

      if (topicIds != null) {
        topicIds.removeAllElements();
      }

      if (topicTargets != null) {
        topicTargets.removeAllElements();
      }

      if (topicPanel != null) {
        topicPanel.removeAll();
      }

      if (searchField != null) {
        searchField.removeKeyListener(this);
      }

      if (indexList != null) {
        indexList.removeKeyListener(this);
        indexList.removeMouseListener(this);
        indexList.setModel(new DefaultListModel());
      }

      if (topicList != null) {
        topicList.removeKeyListener(this);
        topicList.removeMouseListener(this);
      }

      if (countLabel != null) {
        countLabel.removeAll();
      }

      if (indexDataSet != null) {
        indexDataSet.removeNavigationListener(navListener);
        indexDataSet.close();
      }
    }
    catch (DataSetException dse) {
      // the items are being explicitly nulled out to prevent leaks even if an exception
      // is caught
    }

    topicTargets = null;
    topicPanel = null;
    indexDataSet = null;
    indexDb = null;
    indexList = null;
    viewerFrame = null;
    searchField = null;
    lastSearch = null;
    listModel = null;
    navListener = null;
    countLabel = null;
    topicList = null;
    topicTitles = null;
    topicIds = null;
  }

  protected void focusEntry() { searchField.requestFocus(); }

  void init() {
    if (!initialized) {
      initialized = true;

      Font font = null;

      try {
        // Falls back to a plain 12-point Dialog font when FontDescriptor cannot be loaded.
        Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
        String descriptor = "Dialog-PLAIN-12";
        font = FontDescriptor.parse(descriptor, new Font("Dialog", Font.PLAIN, 12));
      }
      catch (ClassNotFoundException e) {
        System.out.println("IndexPanel.init() " + String.valueOf(e));
        font = new Font("Dialog", Font.PLAIN, 12);
      }

      this.setFont(font);

      JPanel top = new JPanel(new BorderLayout(0, 4));
      // Built here but added to the split only by setTopicList.
      topicPanel = createTopicPanel();

      JPanel sp = createSearchPanel();
      JPanel ip = createIndexPanel();
      top.add(sp, BorderLayout.NORTH);
      top.add(ip, BorderLayout.CENTER);

      setTopComponent(top);

      setDividerSize(3);

      setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

      indexList.setFont(font);

      // The vectors and lastSearch must exist before the dataset opens and key events arrive,
      // because showTopic and keyReleased use them without null checks.
      topicTitles = new Vector();
      topicIds = new Vector();
      topicTargets = new Vector();

      lastSearch = "";

      openIndexDataSet();
    }
  }

  public IndexPanel(ViewerFrame viewIn) {
    super(VERTICAL_SPLIT);
    viewerFrame = viewIn;
    // Captured from the shared viewer, so its store must already be open when init reads
    // indexTree.
    indexDb = HelpSystem.getHelpViewer().indexDb;
  }
}
