/*
 * Provides a keyword search view in a vertical split pane. The top half holds a query field and a
 * keyword list backed by a read-only index data set; the bottom half shows matching topics when
 * there are several. Typing parses the query into terms and locates the last term in the index,
 * and a navigation listener mirrors that row into the list selection. Enter, or a click on a
 * keyword, rebuilds the query from the chosen keyword, gathers topic ids per term from the token
 * and url-id trees, then opens a single match or lists them all. Plus-joined terms are intersected
 * and other multi-term queries are merged, using the previous vectors as the other operand.
 * initComponents must run before any event handling, and releaseResources drops the component and
 * data references.
 */
package com.borland.primetime.help.viewer;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;
import com.borland.jbuilder.designer.ExceptionDialog;
import com.borland.primetime.help.dataset.HelpDataSet;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class SearchPanel extends JSplitPane implements MouseListener, KeyListener {

  /**
   * Set on the first initComponents call so later calls return at once.
   */
  boolean initialized;
  /**
   * Kept so releaseResources can detach the listener from the index data set.
   */
  private NavigationListener navigationListener;

  // Search modes
  private final static int MODE_COMMA = 2;
  /**
   * MODE_PLUS makes findTopics keep only topics shared by every term, and MODE_COMMA adds each
   * later term's new topics; MODE_SINGLE combines nothing.
   */
  private final static int MODE_PLUS = 1;
  private final static int MODE_SINGLE = 0;

  /**
   * Terms parsed from queryText in typed order; the last one is what the keyword list tracks and
   * what buildSearchText replaces.
   */
  private Vector searchTerms;
  /**
   * Written by parseSearchTerms and read by buildSearchText and findTopics to pick the separator
   * and the combining rule.
   */
  private int searchMode;
  private String pendingQuery;

  /**
   * Last text read from or written to the search field; compared ignoring case in keyReleased to
   * decide whether the old topic list is stale.
   */
  private String queryText;
  private boolean listChanged;
  private int selectedTopic;

  TopicList topicList;
  private JLabel topicCountLabel;

  private JPanel topicPanel;

  // In certain search modes, needs to retain previous set of Topics
  private Vector previousTopicIds;
  /**
   * Integer topic ids, index-aligned with topicTitles; every add or remove touches both vectors
   * together.
   */
  private Vector topicIds;

  /**
   * Copies of the results for earlier terms, filled by findTopics before each later term and read
   * by the merge and retain steps.
   */
  private Vector previousTopicTitles;
  private Vector topicTitles;

  private int matchCount;

  private LocalListModel hitListModel;
  /**
   * Rows are index keywords; column 1 supplies the display string used by LocalListModel.
   */
  private HelpDataSet indexDataSet;

  private JTextField searchField;
  private JList hitList;

  private DbUrlList urlList;
  private DbSearch dbSearch;
  private ViewerFrame viewerFrame;

  // List selection mouse click handler (search view panel)

  public void mouseClicked(final MouseEvent listMouseEvent) {
    // Only a single click on the keyword list acts; the topic list also reports clicks here, but
    // the source check ignores them.
    if (listMouseEvent.getSource() == hitList && listMouseEvent.getClickCount() == 1) {
      buildSearchText();
      findTopics();
      showTopic();
    }
  }

  public void mouseExited(MouseEvent mouseEvent) {
  }

  public void mouseEntered(MouseEvent mouseEvent) {
  }

  public void mouseReleased(MouseEvent mouseEvent) {
  }

  public void mousePressed(MouseEvent mouseEvent) {
  }

  // Keyboard event handler (search view panel)

  public void keyTyped(KeyEvent keyEvent) {
    // empty
  }

  public void keyReleased(final KeyEvent keyEvent) {

    // Skipped when there is no index data set, for example before initSearchIndex has run or after
    // releaseResources.
    if (keyEvent.getSource() == searchField && indexDataSet != null) {
      String value;
      int lookupStrategy;

      // Locate options passed to interactiveLocate
      if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
        // Down and Up arrows choose different strategy values from all other keys; the values go
        // unchanged to interactiveLocate.
        lookupStrategy = 2;
      } else {
        if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
          lookupStrategy = 4;
        } else {
          lookupStrategy = 32;
        }
      }

      // A changed query, ignoring case, hides the topic list from the previous search, while
      // changing only letter case keeps it.
      if (!queryText.equalsIgnoreCase(searchField.getText())) {
        removeTopicList();
      }

      queryText = searchField.getText();
      parseSearchTerms();
      // Only the last term is located, so typing "swing + lay" moves the list to the keyword
      // matching "lay".
      value = searchTerms.isEmpty() ? "" : ((String) searchTerms.lastElement()).toLowerCase();
      // This flag is added for every key, on top of the arrow-dependent value.
      lookupStrategy |= 8;

      if (value != "") {

        try {
          // The last argument is true only when Enter is released; moving the data set row fires
          // the navigation listener, which selects the same row in hitList before scrollToIndex
          // reads it.
          indexDataSet.interactiveLocate(value, "key0", lookupStrategy, keyEvent.getKeyCode() == KeyEvent.VK_ENTER);
          scrollToIndex(hitList.getSelectedIndex());
        } catch (Exception ex) {
          ExceptionDialog.handleException(ex);
        }
      }
    }
  }

  // Parses the query text string to extract individual search terms

  void parseSearchTerms() {
    String query;
    StringTokenizer stk;

    // Cleared first so the vector reflects only the current queryText.
    searchTerms.removeAllElements();

    int plus = queryText.indexOf("+");
    int comma = queryText.indexOf(",");

    // Cases: 1) a comma separated list, 2) a plus separated list, 3) a query with two or more keywords, 4) a query with a single keyword

    if ((plus != -1) && (comma != -1)) {
      searchMode = MODE_COMMA;
    } else {
      if (plus != -1) {
        searchMode = MODE_PLUS;
      } else {
        if ((comma == -1) && (queryText.indexOf(" ") == -1)) {
          searchMode = MODE_SINGLE;
        } else {
          searchMode = MODE_COMMA;
        }
      }
    }

    // Plus, space, comma and tab all split terms and are never returned as tokens, so "swing +
    // layout, grid" yields three terms.
    stk = new StringTokenizer(queryText, "+  ,\t");

    while (stk.hasMoreElements()) {
      query = (String) stk.nextElement();

      if ((query != null) && (!"".equals(query))) {
        searchTerms.add(query);
      }
    }

  }

  // Search pane keyboard event handler
  public void keyPressed(final KeyEvent keyEvent) {

    // Key pressed is ENTER
    // key listener attached to hit list or search field
    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER &&
      (keyEvent.getSource() == hitList || keyEvent.getSource() == searchField)) {
      // Both the search field and the keyword list act on Enter; this runs the same build, find
      // and show sequence as a click.
      buildSearchText();
      findTopics();
      showTopic();
    }
  }

  // extract search term from hit list and put it into search text field
  private void buildSearchText() {
    // Keeps the earlier terms and the mode's separator and replaces the last term with the
    // selected keyword. For example, terms ["swing", "lay"] in plus mode with "layout" selected
    // give "swing + layout". Needs a selected row in hitList.
    queryText = "";

    if (searchMode == MODE_PLUS) {

      for (int i = 0; i < searchTerms.size() - 1; i++) {
        queryText += (String) searchTerms.elementAt(i) + " + ";
      }

      queryText += (String) hitList.getModel().getElementAt(hitList.getSelectedIndex());
    } else {
      if (searchMode == MODE_COMMA) {

        for (int i = 0; i < searchTerms.size() - 1; i++) {
          queryText += (String) searchTerms.elementAt(i) + ", ";
        }

        queryText += (String) hitList.getModel().getElementAt(hitList.getSelectedIndex());
      } else {
        queryText = (String) hitList.getModel().getElementAt(hitList.getSelectedIndex());
      }
    }

    // queryText now equals the field text, so the next keyReleased does not treat the query as
    // changed and findTopics reparses this text.
    searchField.setText(queryText);
  }

  public void setSearchFocus() {
    searchField.requestFocus();
  }

  // Scrolls the hit list so that the given index is visible
  private void scrollToIndex(final int i) {
    // When more than two rows are visible and the target is below the view, the list first scrolls
    // about a page past it so that the target ends up near the top. For example, with rows 0 to 9
    // visible and i = 20, it scrolls to 28 first, leaving 19 to 28 in view, so the final call
    // needs no further scroll.
    int vistop = hitList.getFirstVisibleIndex();
    int visbottom = hitList.getLastVisibleIndex();
    if ((visbottom - vistop) > 1) {
      if (i > visbottom) {
        hitList.ensureIndexIsVisible(i + (visbottom - vistop) - 1);
      }

    }

    hitList.ensureIndexIsVisible(i);
  }

  public void removeTopicList() {
    remove(topicPanel);
    validate();
  }

  public void setTopicList(int numberItems) {

    // The count is formatted into the localized label, the list gets parallel titles and ids, and
    // the panel becomes the bottom half with the divider at the middle.
    topicCountLabel.setText(
      MessageFormat.format(MessageStrings.getString(ResIndex.TopicsFound),
                           new String[] {
                           Integer.toString(numberItems)}));

    topicList.setData(topicTitles, topicIds, null);
    setBottomComponent(topicPanel);
    setDividerLocation(0.5);
    validate();
  }

  /**
   * Union for comma mode. It walks the previous ids backwards and appends each one absent from the
   * new ids, together with its title. The comparison covers only the first numNew entries, so
   * appended ids are never matched against each other. For example, new [3, 5] and previous [5, 7,
   * 9] give [3, 5, 9, 7].
   */
  private void mergeNewTopics() {
    boolean sawIt = false;
    int numNew = topicIds.size();

    for (int i = previousTopicIds.size() - 1; i >= 0; i--) {
      sawIt = false;

      for (int j = numNew - 1; j >= 0; j--) {
        if (((Integer) previousTopicIds.elementAt(i)).intValue() ==
            ((Integer) topicIds.elementAt(j)).intValue()) {
          sawIt = true;
          break;
        }
      }

      if (!sawIt) {
        topicIds.addElement(previousTopicIds.elementAt(i));
        topicTitles.addElement(previousTopicTitles.elementAt(i));
      }
    }
  }

  /**
   * Intersection for plus mode. It walks backwards so that removeElementAt(i) never shifts an
   * index still to be visited. For example, new [3, 5, 8] and previous [5, 8] leave [5, 8], with
   * titles removed in step.
   */
  private void retainSharedTopics() {
    boolean sawIt = false;
    int numNew = topicIds.size();
    int numPrevious = previousTopicIds.size();

    for (int i = numNew - 1; i >= 0; i--) {
      sawIt = false;

      for (int j = numPrevious - 1; j >= 0; j--) {
        if (((Integer) topicIds.elementAt(i)).intValue() == ((Integer) previousTopicIds.elementAt(j)).intValue()) {
          sawIt = true;
          break;
        }
      }

      if (!sawIt) {
        topicIds.removeElementAt(i);
        topicTitles.removeElementAt(i);
      }
    }
  }

  public void showTopic() {

    try {
      // Zero hits hide the list and report the field text, one hit opens directly, and several
      // show the list and also open the first id; any exception here is ignored.
      int numberItems = topicIds.size();

      switch (numberItems) {

        case 0:
          removeTopicList();
          // Nothing found!
          JOptionPane.showMessageDialog(null,
                                        MessageFormat.format(MessageStrings.getString(ResIndex.NoMatches),
                                                             new String[] {
                                                             searchField.getText()}),
                                        MessageStrings.getString(ResIndex.TopicNotFound),
                                        JOptionPane.PLAIN_MESSAGE);
          return;

        case 1:
          removeTopicList();
          // An empty url is passed, so the browser is given only the topic id.
          viewerFrame.getBrowser().gotoLocation(((Integer) topicIds.elementAt(0)).intValue(), "");
          return;

        default:
          setTopicList(numberItems);
          scrollToIndex(hitList.getSelectedIndex());
          viewerFrame.getBrowser().gotoLocation(((Integer) topicIds.elementAt(0)).intValue(), "");
      }
    } catch (Exception dataSetException) {
    }
  }

  public void findTopics() {

    try {
      Key urlIdSearchKey;
      Key tokenSearchKey;

      parseSearchTerms();
      // The keys are the trees' working records: setting elements and then calling find fills the
      // same key objects with the located record.
      tokenSearchKey = dbSearch.tokenTree.getKey();
      urlIdSearchKey = dbSearch.urlidTree.getKey();

      // Locate the token key in the Token DbTree

      for (int i = 0; i < searchTerms.size(); i++) {
        // If no collation object, set entire key to lower-case
        if (dbSearch.collator == null) {
          // Without a collator, the lowercased string is the token key; otherwise the term's
          // collation key bytes are used, so the lookup matches the collator's ordering.
          tokenSearchKey.setElement(0, ((String) searchTerms.elementAt(i)).toLowerCase());
        } else {
          byte[] bs = dbSearch.collator.getCollationKey((String) searchTerms.elementAt(i)).toByteArray();
          tokenSearchKey.setElement(0, bs, bs.length, true);
        }

        dbSearch.tokenTree.findKeyPosition();
        tokenSearchKey.getStringElement(1);
        // Element 2 of the located token record references the url-id records for that token.
        int urlidDbRef = tokenSearchKey.getIntElement(2);
        // Locate the urlId key in the UrlId DbTree
        urlIdSearchKey.setElement(0, urlidDbRef);
        // Positions urlidTree at the first record for this reference, so the loop below starts on
        // it.
        dbSearch.urlidTree.findKey();

        // Cycle through all Topic Ids with this urlidDbRef
        if (urlidDbRef >= 0) {

          // From the second term on, in combining modes, the current results are copied element by
          // element, because the live vectors are cleared just below.
          if (searchMode != MODE_SINGLE) {
            if (i > 0) {
              // Save previously found Topic ids & titles
              previousTopicTitles.removeAllElements();

              previousTopicIds.removeAllElements();

              for (int j = 0; j < topicTitles.size(); j++) {
                previousTopicTitles.addElement(topicTitles.elementAt(j));
              }

              for (int j = 0; j < topicIds.size(); j++) {
                previousTopicIds.addElement(topicIds.elementAt(j));
              }
            }
          }

          // clear Topic list
          topicTitles.removeAllElements();

          topicIds.removeAllElements();
          Key returnTopicSearchKey = urlList.idTree.getKey();

          // Walks consecutive url-id records that share the reference; element 1 of each is a
          // topic id, whose id-tree record holds the title at element 3. A blank title becomes the
          // localized NoTitle text.
          while (urlIdSearchKey.getIntElement(0) == urlidDbRef) {
            int topicId = urlIdSearchKey.getIntElement(1);
            // Locate the Topic from the Topic id returned
            returnTopicSearchKey.setElement(0, topicId);
            urlList.idTree.findKey();
            String title = returnTopicSearchKey.getStringElement(3).trim();
            topicTitles.addElement(title.equals("") ? MessageStrings.getString(ResIndex.NoTitle) : title);
            topicIds.addElement(new Integer(topicId));
            // Reaching the end of the tree also ends the walk, even when the last record still
            // matched.
            if (dbSearch.urlidTree.nextKey() == Key.FOUND_NOTHING) {
              break;
            }
          }

          // Combining starts with the second term, since the first term has no previous set.
          if (i > 0) {

            switch (searchMode) {

              case MODE_PLUS:
                retainSharedTopics();
                break;

              case MODE_COMMA:
                mergeNewTopics();
                break;

              // Single mode combines nothing, so the topics of the last term processed stand.
              case MODE_SINGLE:

              default:
                break;

            }
          }

        }
      }
    } catch (Exception findException) {
    }

  }

  // Initialize the search index DataSet and view
  private void initSearchIndex() {

    try {
      // A read-only view over the token tree, ordered by the same collator that findTopics uses
      // for its keys.
      indexDataSet = new HelpDataSet(dbSearch.tokenTree, dbSearch.collator);
      indexDataSet.setReadOnly(true);
      indexDataSet.open();
      navigationListener = new NavigationListener() {

        public void navigated(NavigationEvent navigationEvent) {
          // Copies the data set's current row into the keyword list selection; the static
          // accessors reach the outer fields from the anonymous class.
          getHitList(SearchPanel.this).setSelectedIndex(getIndexDataSet(SearchPanel.this).getRow());
        }
      };
      indexDataSet.addNavigationListener(navigationListener);

      hitList.setFixedCellWidth(200);
      hitList.setFixedCellHeight(16);
      // The model reads rows straight from the data set and ignores list data listeners, so the
      // JList is not notified of row changes.
      hitListModel = new LocalListModel();
      hitList.setModel(hitListModel);
      hitList.setSelectedIndex(0);
    } catch (Exception dataSetException) {
      // On failure only the field is cleared, and hitList keeps its default model.
      searchField.setText("");
    }
  }

  private JPanel createTopicPanel() {
    JPanel topicPanel = new JPanel();

    topicCountLabel = new JLabel();
    topicList = new TopicList(viewerFrame);

    JScrollPane topicScroller = new JScrollPane();
    topicScroller.getViewport().setView(topicList);

    topicPanel.setLayout(new BorderLayout());
    topicPanel.add(topicCountLabel, BorderLayout.NORTH);
    topicPanel.add(topicScroller, BorderLayout.CENTER);

    // The topic list reports to this panel as well, but mouseClicked and keyPressed act only on
    // hitList and searchField events.
    topicList.addKeyListener(this);
    topicList.addMouseListener(this);

    return topicPanel;
  }

  private JPanel createHitPanel() {
    JPanel hitPanel = new JPanel();
    JLabel hitLabel = new JLabel(MessageStrings.getString(ResIndex.ChooseKeyword));
    hitList = new JList();
    JScrollPane hitScroller = new JScrollPane();

    hitScroller.getViewport().setView(hitList);

    hitPanel.setLayout(new BorderLayout());
    hitPanel.add(hitLabel, BorderLayout.NORTH);
    hitPanel.add(hitScroller, BorderLayout.CENTER);

    hitList.addKeyListener(this);
    hitList.addMouseListener(this);

    return hitPanel;
  }

  private JPanel createSearchPanel() {
    JPanel searchPanel = new JPanel();
    JLabel searchLabel = new JLabel(MessageStrings.getString(ResIndex.TypeKeywords));
    searchField = new JTextField();

    searchField.addKeyListener(this);
    // A blink rate of zero keeps the caret steadily shown.
    searchField.getCaret().setBlinkRate(0);

    searchPanel.setLayout(new GridLayout(2, 1));
    searchPanel.add(searchLabel);
    searchPanel.add(searchField);

    return searchPanel;
  }

  // Removes listeners and clears all references held by the panel.

  void releaseResources() {

    // Each step checks its own field for null, so this can run on a panel that was never
    // initialized.
    try {

      if (this.topicPanel != null) {
        this.topicPanel.removeAll();
      }

      if (searchField != null) {
        searchField.removeKeyListener(this);
      }

      if (topicTitles != null) {      
        topicTitles.removeAllElements();
      }

      if (hitList != null) {

        hitList.removeKeyListener(this);
        hitList.removeMouseListener(this);
        // An empty model stops the list from reading the data set that is closed below.
        hitList.setModel(new DefaultListModel());
        // topicList is created just before hitList in initComponents, so the hitList check covers
        // it too.
        topicList.removeKeyListener(this);
        topicList.removeMouseListener(this);
      }

      if (topicCountLabel != null) {
        topicCountLabel.removeAll();
      }

      if (topicIds != null) {      
        topicIds.removeAllElements();
      }

      if (indexDataSet != null) {
        indexDataSet.removeNavigationListener(navigationListener);
        // close can throw DataSetException; the catch skips the remaining steps in the try, but
        // the nulling below still runs.
        indexDataSet.close();
        indexDataSet = null;
      }

      this.searchTerms = null;

      if (previousTopicTitles != null) {      
        previousTopicTitles.removeAllElements();
      }

      this.removeAll();
      this.setBottomComponent(null);
      this.setTopComponent(null);

    } catch (DataSetException ex) {
      // just eat the exception
    }

    // After this, any event handler that reaches these fields fails, so the panel must not be
    // reused.
    this.topicPanel = null;
    this.indexDataSet = null;
    this.dbSearch = null;
    this.urlList = null;
    this.viewerFrame = null;
    this.hitListModel = null;
    this.searchField = null;
    this.navigationListener = null;
    this.previousTopicIds = null;
    this.previousTopicTitles = null;
    this.queryText = null;
    this.topicTitles = null;
    this.hitList = null;
    this.topicList = null;
    this.topicCountLabel = null;
    this.topicIds = null;
    this.setBorder(null);

  }

  protected void focusEntry() {
    searchField.requestFocus();
  }

  void initComponents() {

    if (this.initialized) {
      return;
    }

    // This flag prevents the code from being executed twice.
    this.initialized = true;

    Font font;
    try
    {
      // Probes for FontDescriptor by name; when it is absent, the same plain Dialog 12 font passed
      // to parse as the default is used.
      Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
      font = FontDescriptor.parse("Dialog-PLAIN-12", new Font("Dialog", Font.PLAIN, 12));
    }
    catch(ClassNotFoundException e)
    {
      System.out.println("SearchPanel.init() "  + e);
      font = new Font("Dialog",Font.PLAIN,12);
    }

    this.setFont(font);
    this.setDividerSize(3);
    this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    JPanel panel = new JPanel(new BorderLayout(0, 4));

    // Built now but added only when setTopicList runs.
    topicPanel = createTopicPanel();

    JPanel searchPanel = createSearchPanel();
    JPanel hitPanel = createHitPanel();

    panel.add(searchPanel, BorderLayout.NORTH);
    panel.add(hitPanel, BorderLayout.CENTER);

    this.setTopComponent(panel);

    hitList.setFont(font);

    // The vectors and query state are created here, so no handler may run before initComponents.
    topicTitles = new Vector();
    topicIds = new Vector();
    previousTopicTitles = new Vector();
    previousTopicIds = new Vector();
    selectedTopic = 0;
    listChanged = false;
    searchTerms = new Vector();
    queryText = "";
    searchMode = MODE_SINGLE;

    // Initialize internal structures and UI components from index
    initSearchIndex();
  }

  // Custom list model for search index

  class LocalListModel implements ListModel {

    /**
     * A single buffer is reused for every getElementAt call.
     */
    final Variant valueBuffer = new Variant(16);

    public void removeListDataListener(ListDataListener listData) {
      // empty
    }

    public void addListDataListener(ListDataListener listData) {
      // empty
    }

    public Object getElementAt(int rowIndex) {
      Object keyString = null;

      try {
        // Reads the display form of column 1 at the row; a DataSetException yields null.
        getIndexDataSet(SearchPanel.this).getDisplayVariant(1, rowIndex, valueBuffer);
        keyString = valueBuffer.getString();
      } catch (DataSetException dataSetException) {
      }

      return keyString;
    }

    public int getSize() {
      int rows = 0;

      try {
        // A DataSetException reports zero rows.
        rows = getIndexDataSet(SearchPanel.this).getRowCount();
      } catch (DataSetException dataSetException) {
      }

      return rows;
    }

    LocalListModel() {
    }
  }

  public SearchPanel(ViewerFrame viewerFrame) {
    // Only the split orientation and database links are set here; the components wait for
    // initComponents.
    super(JSplitPane.VERTICAL_SPLIT);
    this.viewerFrame = viewerFrame;
    // The search and url databases are shared with the help viewer rather than opened by this
    // panel.
    dbSearch = HelpSystem.getHelpViewer().searchDb;
    urlList = HelpSystem.getHelpViewer().urlList;
  }

  /**
   * Accessors used by the inner model and the anonymous navigation listener.
   */
  static JList getHitList(SearchPanel searchPanel) {
    return searchPanel.hitList;
  }

  static HelpDataSet getIndexDataSet(SearchPanel searchPanel) {
    return searchPanel.indexDataSet;
  }
}
