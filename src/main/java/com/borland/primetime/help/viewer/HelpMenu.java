/*
 * Builds the viewer's menu bar of six menus and turns each menu action into a call on the attached
 * ViewerFrame or its browser. The constructor creates every item and wires most of them to one
 * dispatching listener, and wires the encoding items to a listener over a radio group built from a
 * static charset table. Bookmark items appear only once setViewerFrame supplies the frame, whose
 * bookmark table is the store that adding, the editor and the menu rebuild all read and write. The
 * frame keeps item states current through updateCopyMenuState, updateMenuStates and
 * selectEncodingMenu, and the last goto location and open directory persist in static fields
 * shared by all instances.
 */
package com.borland.primetime.help.viewer;

import com.borland.dbswing.FontChooser;
import com.borland.primetime.help.scanner.Builder;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * Defines the help menu for ViewerFrame.
 */
public class HelpMenu extends JMenuBar
{

  // Parent frame. Most menu operations interact with this frame
  //
  private ViewerFrame viewerFrame = null;

  //Enabled through updateCopyMenuState.
  private JMenuItem copyItem;

  //FindItem is enabled initially and throughout every session.
  private JMenuItem findItem;

  //Enabled through updateMenuStates.
  private JMenuItem backItem;

  //Enabled through updateMenuStates.
  private JMenuItem forwardItem;

  /**
   * Always enabled; adds the current page to the frame's bookmark table and, if there is room, to
   * this menu.
   */
  private JMenuItem addBookmarkItem;

  /**
   * Enabled only while at least one bookmark item is in the menu, as set by populateBookmarkMenu
   * and addBookmark.
   */
  private JMenuItem editBookmarksItem;

  //Font items
  //
  private JMenuItem fontItem;

  /**
   * Starts checked, and its state is passed to showStatusBar on each click.
   */
  private JCheckBoxMenuItem statusBarItem;

  private JMenuItem zoomNormalItem;

  private JMenuItem zoomOutItem;

  private JMenuItem zoomInItem;

  private JMenuItem usingHelpItem;

  private JMenuItem homeItem;

  /**
   * Holds the last location opened through the goto dialog's OK button for this instance, unlike
   * the static lastGotoLocation shared by every instance.
   */
  private String gotoLocation;

  private JMenuItem buildIndexItem;

  /*
   * Lets the user type a location for the browser.
   */

  private JMenuItem gotoLocationItem;

  //Last location entered in the goto dialog.
  private static String lastGotoLocation = null;

  /**
   * Bookmark labels longer than this are cut to their first and last 30 characters joined by
   * "...".
   */
  private static final int maxLabelLength = 60;

  //Last directory chosen in the file dialog.
  private static String lastOpenDirectory = null;

  private JMenuItem reloadItem;

  private JMenuItem printItem;

  private JMenuItem closeItem;

  /**
   * Makes the "too many bookmarks" message appear once; addBookmark clears it after showing the
   * message and rebuildBookmarkMenu resets it.
   */
  private boolean bookmarkWarningPending;

  /**
   * Number of bookmark items now in the menu, which start at index 3 after add, edit and the
   * separator. rebuildBookmarkMenu uses this count to remove exactly those items.
   */
  private int bookmarkCount;

  /**
   * Cap on bookmark items shown in the menu; bookmarks beyond it stay in the frame's table but get
   * no item.
   */
  private int maxMenuBookmarks = 10;

  protected int getMaxMenuBookmarks() {
    return maxMenuBookmarks;
  }

  /**
   * Values outside 10 to 50 are ignored without any error, and an accepted value rebuilds the
   * bookmark items right away so the menu matches the new cap.
   */
  protected void setMaxMenuBookmarks(int maxBookmarks) {
    if (maxBookmarks >= 10 && maxBookmarks <= 50) {
      this.maxMenuBookmarks = maxBookmarks;
      rebuildBookmarkMenu();
    }
  }

  /**
   * Thread for the last bookmark editor session, so the editor and the rebuild after it run off
   * the calling thread.
   */
  private Thread bookmarkThread;

  private ActionListener defaultListener;

  private ActionListener bookmarkListener;

  private ActionListener encodingListener;

  private JMenu helpMenu;

  private JMenu viewMenu;

  private JMenu navigateMenu;

  private JMenu editMenu;

  private JMenu fileMenu;

  private JMenu encodingMenu;

  private JMenu bookmarksMenu;

  protected ViewerFrame getViewerFrame() {
    return viewerFrame;
  }

  /**
   * Must be called before any bookmark action, since those read the frame's bookmark table. The
   * first call also fills the bookmark items, which the constructor cannot do without a frame.
   */
  protected void setViewerFrame(ViewerFrame viewerFrame) {
    this.viewerFrame = viewerFrame;
    // The bookmark listener is created only once.
    if (bookmarkListener == null) {
      initBookmarkListener();
    }
  }

  /**
   * Marks the radio item for an encoding by mapping it through the alias table and then to its
   * label. For example "cp932" becomes "Shift_JIS" and then that entry's label. If the encoding
   * has no label, for instance "utf-8", which maps to "UTF8" and is not in the table, the label of
   * HelpSystem.defaultEncoding is used.
   */
  protected void selectEncodingMenu(String encoding) {
    String label = getLabelForEncoding(getCanonicalEncoding(encoding.toLowerCase()));
    if (label == null) {
      label = getLabelForEncoding(getCanonicalEncoding(HelpSystem.defaultEncoding.toLowerCase()));
    }
    // Item labels equal the label strings, so a match on the action command finds the item, and
    // the break leaves item pointing at it.
    int n = encodingMenu.getItemCount();
    AbstractButton item = null;
    if (label != null) {
      for (int i = 0; i < n; i++) {
        item = encodingMenu.getItem(i);
        if (item != null && item.getActionCommand().equals(label)) {
          break;
        }
      }
    }
    if (item != null) {
      item.setSelected(true);
    }
  }

  /**
   * The frame calls this to enable Copy only when the browser has something to copy.
   */
  protected void updateCopyMenuState(boolean on) {
    copyItem.setEnabled(on);
  }

  /**
   * b enables Back and f enables Forward, matching the browser's history.
   */
  protected void updateMenuStates(boolean b, boolean f) {
    backItem.setEnabled(b);
    forwardItem.setEnabled(f);
  }

  // Create the menus, and attach all the listeners to them
  //
  public HelpMenu() {
    // The order matters: attachListeners adds listeners to the items that createMenus makes, and
    // the encoding items go into the encodingMenu it creates.
    super();
    bookmarkWarningPending = true;
    gotoLocation = null;
    createMenus();
    attachListeners();
  }

  /**
   * A '&' in the text marks the mnemonic. For "&Open", n is 0 and the stripped text is "Open", so
   * charAt(0) gives 'O', the character that followed the '&'.
   */
  private JMenuItem createMenuItem(JMenuItem jmiMenuItem, String s) {
    jmiMenuItem = null;
    int n = s.indexOf('&');
    if (n != -1) {
      String s2 = stripMnemonic(s, n);
      jmiMenuItem = new JMenuItem(s2, s2.charAt(n));
    }
    else {
      jmiMenuItem = new JMenuItem(s);
    }
    return jmiMenuItem;
  }

  /**
   * Uses the same '&' rule as createMenuItem, but sets the mnemonic on the JMenu after building
   * it.
   */
  private JMenu createMenu(JMenu jmMenu, String s) {
    jmMenu = null;
    int n = s.indexOf('&');
    if (n != -1) {
      String s2 = stripMnemonic(s, n);
      jmMenu = new JMenu(s2);
      jmMenu.setMnemonic(s2.charAt(n));
    }
    else {
      jmMenu = new JMenu(s);
    }
    return jmMenu;
  }

  /**
   * Uses the same '&' rule, with b as the item's starting checked state.
   */
  private JCheckBoxMenuItem createCheckBoxItem(String s, boolean b) {
    JCheckBoxMenuItem jcbmiCheckBox = null;
    int n = s.indexOf('&');
    if (n != -1) {
      String s2 = stripMnemonic(s, n);
      jcbmiCheckBox = new JCheckBoxMenuItem(s2, b);
      jcbmiCheckBox.setMnemonic(s2.charAt(n));
    }
    else {
      jcbmiCheckBox = new JCheckBoxMenuItem(s, b);
    }
    return jcbmiCheckBox;
  }

  /**
   * Removes the single character at n. An index out of range returns s as it is, so text with no
   * '&' passes through unchanged.
   */
  private String stripMnemonic(String s, int n) {
    if (n < 0 || n >= s.length()) {
      return s;
    }
    else
      return s.substring(0, n) + s.substring(n + 1);
  }

  /**
   * FontChooser is loaded by name, and if loading or building it fails the exception is printed
   * and the font stays the same. When the dialog is approved, the chosen font goes to the browser
   * and its name is recorded on the frame.
   */
  private void openFontChooser(Font fnt) {
    try {
      Class cls = Class.forName("com.borland.dbswing.FontChooser");
      FontChooser fontchooser = (FontChooser) cls.newInstance();
      fontchooser.setFrame(getViewerFrame());
      fontchooser.setTitle(MessageStrings.getString(ResIndex.HelpFont));
      fontchooser.setSelectedFont(getViewerFrame().getBrowser().getBrowserFont());
      if (fontchooser.showDialog() == true) {
        getViewerFrame().getBrowser().setBrowserFont(fontchooser.getSelectedFont());
        getViewerFrame().setProportionalFontName(fontchooser.getSelectedFont().getFontName());
      }
    }
    catch (InstantiationException exception) {
      System.out.println("HelpMenu.openFontChooserDialog() " + exception);
    }
    catch (IllegalAccessException exception) {
      System.out.println("HelpMenu.openFontChooserDialog() " + exception);
    }
    catch (ClassNotFoundException exception) {
      System.out.println("HelpMenu.openFontChooserDialog() " + exception);
    }
  }

  /**
   * Returns quietly when the page has no title or location. A bookmark that putBookmark accepts
   * gets a menu item only while the menu is under its cap; past the cap, the message is shown
   * once.
   */
  private void addBookmark() {
    String s;
    String s1 = getViewerFrame().getBrowser().getDocumentTitle();
    String s2 = getViewerFrame().getBrowser().getCurrentLocation();
    if (s1 == null || s2 == null) {
      return;
    }
    if (!(s = putBookmark(s1, s2)).equals("")) {
      if (bookmarkCount < maxMenuBookmarks) {
        addBookmarkMenuItem(s);
        editBookmarksItem.setEnabled(true);
      }
      else if (bookmarkWarningPending) {
        JOptionPane.showMessageDialog(getViewerFrame(), MessageFormat.format(MessageStrings.getString(ResIndex.ExceedMenuBookmarks), new String[] { Integer.toString(maxMenuBookmarks) }), MessageStrings.getString(ResIndex.AddBookmarkTitle), JOptionPane.INFORMATION_MESSAGE);
        bookmarkWarningPending = false;
      }
    }
  }

  /**
   * Stores location s1 under title s and returns the key used, or "" if nothing was stored. A
   * blank title becomes the "#" fragment, or the whole location if there is none: "a.html#sec"
   * gives "#sec". If the key already points to a different location, the fragment is added, as in
   * "Intro - #x". If that key also exists, or the same pair is already stored, "" is returned.
   */
  private String putBookmark(String s, String s1) {
    int n = s1.indexOf("#");
    if (s.trim().equals("")) {
      s = (n == -1) ? s1 : s1.substring(n);
    }
    if (getViewerFrame().getBookmarks().containsKey(s)) {
      if (((String) getViewerFrame().getBookmarks().get(s)).equals(s1)) {
        return "";
      }
      else {
        s += " - " + ((n == -1) ? s1 : s1.substring(n));
        if (getViewerFrame().getBookmarks().containsKey(s)) {
          return "";
        }
      }
    }
    getViewerFrame().getBookmarks().put(s, s1);
    return s;
  }

  /**
   * The menu shows a shortened label while the action command keeps the full key. For a
   * 70-character key, the label is the first 30 characters, "...", then the last 30. The first ten
   * items get a prefix and mnemonic from 0 to 9, and the rest are indented with three spaces
   * instead.
   */
  private void addBookmarkMenuItem(String s1) {
    JMenuItem jmi = null;
    String s = s1;
    if (s1.length() > maxLabelLength) {
      // Shorten long labels to their first and last characters.
      s1 = new StringBuffer(s1.substring(0, maxLabelLength / 2)).append("...").append(s1.substring(s1.length() - maxLabelLength / 2)).toString();
    }
    if (bookmarkCount < 10) {
      jmi = new JMenuItem(bookmarkCount + " " + s1, Character.forDigit(bookmarkCount, 10));
    }
    else {
      jmi = new JMenuItem("   " + s1);
    }
    //The action command is the bookmark key.
    jmi.setActionCommand(s);
    bookmarksMenu.add(jmi);
    jmi.addActionListener(bookmarkListener);
    bookmarkCount++;
  }

  /**
   * Adds items in the bookmark table's key order until the cap is reached, so which bookmarks are
   * shown depends on that order.
   */
  private void populateBookmarkMenu() {
    bookmarkCount = 0;
    Enumeration enumeration = getViewerFrame().getBookmarks().keys();
    while (enumeration.hasMoreElements()) {
      addBookmarkMenuItem((String) enumeration.nextElement());
      if (bookmarkCount >= maxMenuBookmarks) {
        break;
      }
    }
    editBookmarksItem.setEnabled((bookmarkCount > 0));
  }

  /**
   * Removes items from the end back to index 3. With three items it removes indexes 5, 4 and 3,
   * since the post-decrement lowers the count after each index is computed.
   */
  private void rebuildBookmarkMenu() {
    while (bookmarkCount > 0) {
      bookmarksMenu.remove(2 + bookmarkCount--);
    }
    populateBookmarkMenu();
    // The warning is re-armed only when every stored bookmark fits within the cap; otherwise it
    // stays off.
    bookmarkWarningPending = (getViewerFrame().getBookmarks().size() > maxMenuBookmarks) ? false : true;
  }

  /**
   * The rebuild runs after the BookmarkEditor constructor returns, on this new thread rather than
   * the thread that handled the menu click.
   */
  private void openBookmarkEditor() {
    bookmarkThread = new Thread() {
      public void run() {
        getViewerFrame().getBookmarks().size();
        new BookmarkEditor(getViewerFrame());
        rebuildBookmarkMenu();
      }
    };
    bookmarkThread.start();
  }

  /**
   * Puts the browser's selected text on the system clipboard. The StringSelection is both the
   * contents and their owner.
   */
  private void copySelection() {
    String s = getViewerFrame().getBrowser().getSelectedText();
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection stringselection = new StringSelection(s);
    clipboard.setContents(stringselection, stringselection);
    return;
  }

  /**
   * Starts the index builder in-process by calling its main with a one-element array holding null.
   */
  private void runIndexBuilder() {
    Builder.main(new String[] {
        null
                                 });
    return;
  }

  /**
   * Offers two filters with the same description. The document filter can be picked, but the
   * default is a subclass that accepts every file. On approval it remembers the parent directory
   * for the next dialog and returns the absolute path; on cancel it returns null.
   */
  private String chooseFile() {
    JFileChooser filechooser = new JFileChooser(lastOpenDirectory);
    filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter filefilter;
    filechooser.addChoosableFileFilter(new DocumentFileFilter());
    filechooser.setFileFilter(filefilter = new DocumentFileFilter() {
      public boolean accept(File file) {
        return true;
      }
    });
    if (filechooser.showOpenDialog(getViewerFrame()) == JFileChooser.APPROVE_OPTION) {
      lastOpenDirectory = filechooser.getSelectedFile().getParent();
      return filechooser.getSelectedFile().getAbsolutePath();
    }
    return null;
  }

  /**
   * Builds a modal dialog each time it opens, so show blocks until one of its buttons disposes it.
   */
  private void openGotoDialog() {
    JDialog gotoDialog = new JDialog(getViewerFrame(), true);
    gotoDialog.setTitle(MessageStrings.getString(ResIndex.OpenURL));

    JPanel mainPanel = new JPanel();
    JPanel btnPanel = new JPanel();
    JLabel label = new JLabel();
    JTextField field = new JTextField();

    JButton openFileButton = new JButton();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    mainPanel.setLayout(new GridBagLayout());
    label.setText(MessageStrings.getString(ResIndex.LocationOrFile));
    okButton.setText(MessageStrings.getString(ResIndex.OK));
    cancelButton.setText(MessageStrings.getString(ResIndex.Cancel));
    openFileButton.setText(MessageStrings.getString(ResIndex.Browse));
    openFileButton.setMnemonic(MessageStrings.getString(ResIndex.BrowseMnemonic).charAt(0));

    //*************Layout*****************************************************
    gotoDialog.getContentPane().add(mainPanel);
    // Makes Enter in the text field act as OK.
    gotoDialog.getRootPane().setDefaultButton(okButton);
    mainPanel.add(label, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 2, 0), 2, 2));
    mainPanel.add(field, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 4), 2, 2));
    mainPanel.add(btnPanel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    btnPanel.add(okButton, null);
    btnPanel.add(cancelButton, null);
    btnPanel.add(openFileButton, null);

    //*****************Listener Assignments*********************************************************

    okButton.addActionListener(new ActionListener() {
      private final JTextField gotoField = field;
      private final JDialog dialog = gotoDialog;

      // The dialog is disposed first, and an empty entry just closes it. A non-empty entry is
      // remembered in both the static and the instance field and opened in the browser.
      public void actionPerformed(ActionEvent e) {
        String gotoString = gotoField.getText();
        dialog.dispose();
        if (gotoString != null && gotoString.length() != 0) {
          lastGotoLocation = gotoString;
          getViewerFrame().getBrowser().gotoLocation(gotoString);
          gotoLocation = gotoString;
        }
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      private final JDialog theDialog = gotoDialog;

      public void actionPerformed(ActionEvent e) {
        theDialog.dispose();
      }
    });

    openFileButton.addActionListener(new ActionListener() {
      private final JTextField textField = field;

      // Browse only fills the text field with the chosen path, and OK still has to be pressed to
      // open it. A cancelled choice leaves the field unchanged.
      public void actionPerformed(ActionEvent e) {
        String thelocation = chooseFile();
        if (thelocation == null || thelocation.length() == 0) {
          return;
        }
        else {
          textField.setText(thelocation);
          return;
        }
      }
    });

    // Prefills the field with the last location entered in any dialog of this class.
    if (lastGotoLocation != null) {
      field.setText(lastGotoLocation);
    }

    //*************Invocation****************************************************
    gotoDialog.pack();
    gotoDialog.setLocationRelativeTo(getViewerFrame());
    gotoDialog.show();
  }

  /**
   * Creates every item first and then places them, so the items are added to their menus in the
   * order given below.
   */
  private void createMenus() {
    /**********File Menu ***************************************************************
     */
    fileMenu = createMenu(fileMenu, MessageStrings.getString(ResIndex.File));
    gotoLocationItem = createMenuItem(gotoLocationItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.Open) }));
    gotoLocationItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK, false));

    buildIndexItem = createMenuItem(gotoLocationItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.Build) }));
    buildIndexItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK, false));

    reloadItem = createMenuItem(reloadItem, MessageStrings.getString(ResIndex.Reload));
    printItem = createMenuItem(printItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.PrintMenu) }));
    closeItem = createMenuItem(closeItem, MessageStrings.getString(ResIndex.Exit));

    /**********Edit Menu**********************************************************************
     *
     */
    editMenu = createMenu(editMenu, MessageStrings.getString(ResIndex.Edit));
    copyItem = createMenuItem(copyItem, MessageStrings.getString(ResIndex.Copy));
    copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false));
    // Starts disabled until the frame reports a selection through updateCopyMenuState.
    copyItem.setEnabled(false);

    findItem = createMenuItem(findItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.FindInPageWithMnemonic) }));
    findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK, false));
    findItem.setEnabled(true);

    /**********Navigate Menu*******************************************************************8
     *
     */
    navigateMenu = createMenu(navigateMenu, MessageStrings.getString(ResIndex.Go));
    homeItem = createMenuItem(homeItem, MessageStrings.getString(ResIndex.HomeMenu));
    homeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, ActionEvent.CTRL_MASK, false));

    backItem = createMenuItem(backItem, MessageStrings.getString(ResIndex.BackMenu));
    backItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.CTRL_MASK, false));

    forwardItem = createMenuItem(forwardItem, MessageStrings.getString(ResIndex.ForwardMenu));
    forwardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.CTRL_MASK, false));

    // Both stay disabled until the browser has history, as reported through updateMenuStates.
    backItem.setEnabled(false);
    forwardItem.setEnabled(false);

    /**********Bookmarks Menu************************************************************************
     *
     */
    bookmarksMenu = createMenu(bookmarksMenu, MessageStrings.getString(ResIndex.Bookmarks));
    addBookmarkItem = createMenuItem(addBookmarkItem, MessageStrings.getString(ResIndex.AddBookmark));
    editBookmarksItem = createMenuItem(editBookmarksItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.EditBookmarks) }));

    //After separator, we will add bookmark menu items to the list.
    //See populateBookmarkMenu
    //
    /**********View Menu*******************************************************
     *
     */
    viewMenu = createMenu(viewMenu, MessageStrings.getString(ResIndex.Options));
    fontItem = createMenuItem(fontItem, MessageFormat.format(MessageStrings.getString(ResIndex.DialogMenu), new String[] { MessageStrings.getString(ResIndex.BrowserFont) }));
    zoomInItem = createMenuItem(zoomInItem, MessageFormat.format("{0}", new String[] { MessageStrings.getString(ResIndex.BrowserZoomIn) }));
    zoomInItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK, false));
    zoomOutItem = createMenuItem(zoomOutItem, MessageFormat.format("{0}", new String[] { MessageStrings.getString(ResIndex.BrowserZoomOut) }));
    zoomOutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK, false));
    zoomNormalItem = createMenuItem(zoomNormalItem, MessageFormat.format("{0}", new String[] { MessageStrings.getString(ResIndex.BrowserZoomNormal) }));
    zoomNormalItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK, false));
    statusBarItem = createCheckBoxItem(MessageStrings.getString(ResIndex.StatusBar), true);
    encodingMenu = createMenu(encodingMenu, MessageStrings.getString(ResIndex.Encoding));
    //
    // Help Menu
    //
    helpMenu = createMenu(helpMenu, MessageStrings.getString(ResIndex.Help));
    usingHelpItem = createMenuItem(usingHelpItem, MessageStrings.getString(ResIndex.HowToUseHelp));

    //File menu
    fileMenu.add(gotoLocationItem);
    fileMenu.add(buildIndexItem);
    fileMenu.add(reloadItem);
    fileMenu.add(printItem);
    fileMenu.addSeparator();
    fileMenu.add(closeItem);
    //Edit menu
    editMenu.add(copyItem);
    editMenu.add(findItem);
    //Navigate menu
    navigateMenu.add(homeItem);
    navigateMenu.add(backItem);
    navigateMenu.add(forwardItem);
    //Bookmarks menu
    bookmarksMenu.add(addBookmarkItem);
    bookmarksMenu.add(editBookmarksItem);
    // This separator makes index 2, so bookmark items start at index 3, which rebuildBookmarkMenu
    // relies on when it removes them.
    bookmarksMenu.addSeparator();
    viewMenu.add(fontItem);
    viewMenu.addSeparator();
    // Add the zoom items to the view menu
    //
    viewMenu.add(zoomInItem);
    viewMenu.add(zoomOutItem);
    viewMenu.add(zoomNormalItem);
    viewMenu.addSeparator();
    viewMenu.add(statusBarItem);
    viewMenu.addSeparator();
    // The encoding submenu is filled later by attachListeners, once the listener exists.
    viewMenu.add(encodingMenu);
    //help menu
    helpMenu.add(usingHelpItem);
    // Finally add all the menu items to the menubar
    //
    add(fileMenu);
    add(editMenu);
    add(navigateMenu);
    add(bookmarksMenu);
    add(viewMenu);
    add(helpMenu);
  }

  /**
   * populateBookmarkMenu needs bookmarkListener, so the listener must be created first.
   */
  private void initBookmarkListener() {
    bookmarkListener = new BookmarkMenuListener();
    populateBookmarkMenu();
  }

  /**
   * One listener serves all the fixed items and picks the action by comparing the event source
   * with each item field.
   */
  class DefaultMenuListener implements ActionListener
  {
    public void actionPerformed(ActionEvent ae) {
      Object source = ae.getSource();
      if (source == gotoLocationItem) {
        openGotoDialog();
      }
      else if (source == buildIndexItem) {
        runIndexBuilder();
      }
      else if (source == reloadItem) {
        getViewerFrame().getBrowser().reload();
      }
      else if (source == printItem) {
        getViewerFrame().getBrowser().printDoc();
      }
      else if (source == closeItem) {
        getViewerFrame().close();
      }
      else if (source == copyItem) {
        copySelection();
      }
      else if (source == findItem) {
        new FindDialog(getViewerFrame(), getViewerFrame().getBrowser());
      }
      else if (source == homeItem) {
        // Home calls the browser's gotoLocation with 0 and an empty string.
        getViewerFrame().getBrowser().gotoLocation(0, "");
      }
      else if (source == backItem) {
        getViewerFrame().getBrowser().goBack();
      }
      else if (source == forwardItem) {
        getViewerFrame().getBrowser().goForward();
      }
      else if (source == addBookmarkItem) {
        addBookmark();
      }
      else if (source == editBookmarksItem) {
        openBookmarkEditor();
      }
      else if (source == fontItem) {
        openFontChooser(null);
      }
      else if (source == zoomInItem) {
        getViewerFrame().getBrowser().zoomIn();
      }
      else if (source == zoomOutItem) {
        getViewerFrame().getBrowser().zoomOut();
      }
      else if (source == zoomNormalItem) {
        getViewerFrame().getBrowser().zoomNormal();
      }
      else if (source == statusBarItem) {
        getViewerFrame().showStatusBar(statusBarItem.getState());
      }
      else if (source == usingHelpItem) {
        // Opens the usage page by a relative path, which the browser resolves.
        getViewerFrame().getBrowser().gotoLocation("pg/usinghelp.html");
      }
    }
  }

  /**
   * Each bookmark item's action command is its key in the frame's bookmark table, so a click looks
   * up and opens the stored location.
   */
  class BookmarkMenuListener implements ActionListener
  {
    public void actionPerformed(ActionEvent ae) {
      JMenuItem source = (JMenuItem) ae.getSource();
      getViewerFrame().getBrowser().gotoLocation((String) getViewerFrame().getBookmarks().get(source.getActionCommand()));
    }
  }

  /**
   * Turns the clicked item's label back into a charset name and sets it on the browser.
   */
  class EncodingMenuListener implements ActionListener
  {
    public void actionPerformed(ActionEvent ae) {
      JRadioButtonMenuItem source = (JRadioButtonMenuItem) ae.getSource();
      getViewerFrame().getBrowser().setEncoding(getEncodingForLabel(source.getActionCommand()));
    }
  }

  /**
   * Every fixed item shares defaultListener except the encoding items, which are built here from
   * encodingTable.
   */
  private void attachListeners() {
    defaultListener = new DefaultMenuListener();
    gotoLocationItem.addActionListener(defaultListener);
    buildIndexItem.addActionListener(defaultListener);
    reloadItem.addActionListener(defaultListener);
    printItem.addActionListener(defaultListener);
    closeItem.addActionListener(defaultListener);
    copyItem.addActionListener(defaultListener);
    findItem.addActionListener(defaultListener);
    homeItem.addActionListener(defaultListener);
    backItem.addActionListener(defaultListener);
    forwardItem.addActionListener(defaultListener);
    addBookmarkItem.addActionListener(defaultListener);
    editBookmarksItem.addActionListener(defaultListener);
    fontItem.addActionListener(defaultListener);
    zoomInItem.addActionListener(defaultListener);
    zoomOutItem.addActionListener(defaultListener);
    zoomNormalItem.addActionListener(defaultListener);
    statusBarItem.addActionListener(defaultListener);
    usingHelpItem.addActionListener(defaultListener);
    // Listener for encoding items; see encodingTable, below.
    encodingListener = new EncodingMenuListener();
    JRadioButtonMenuItem item = null;
    // The ButtonGroup keeps only one encoding selected. The item whose charset matches
    // HelpSystem.defaultEncoding, ignoring case, starts selected.
    ButtonGroup grp = new ButtonGroup();
    boolean selected;
    for (int i = 0; i < encodingTable.length; i++) {
      selected = encodingTable[i][1].toLowerCase().equals(HelpSystem.defaultEncoding.toLowerCase());
      item = new JRadioButtonMenuItem(encodingTable[i][0], selected);
      item.addActionListener(encodingListener);
      grp.add(item);
      encodingMenu.add(item);
      // Separators after entries 2, 5 and 7 split the table into the Latin and Central European
      // sets, the Japanese sets, the Chinese sets and the Korean sets.
      if (i == 2 || i == 5 || i == 7) {
        encodingMenu.addSeparator();
      }
    }
  }

  /**
   * Compares labels without regard to case and returns the charset, or null if no entry matches.
   * label must not be null.
   */
  static String getEncodingForLabel(String label) {
    label = label.toLowerCase();
    for (int i = 0; i < encodingTable.length; i++) {
      if (label.equals(encodingTable[i][0].toLowerCase()))
        return encodingTable[i][1];
    }
    return null;
  }

  /**
   * Reverse of getEncodingForLabel: compares charsets without regard to case and returns the menu
   * label, or null.
   */
  static String getLabelForEncoding(String e) {
    e = e.toLowerCase();
    for (int i = 0; i < encodingTable.length; i++) {
      if (e.equals(encodingTable[i][1].toLowerCase()))
        return encodingTable[i][0];
    }
    return null;
  }

  /**
   * Maps an alias to a name from encodingTable, such as "sjis" to "Shift_JIS". Names that are not
   * aliases come back unchanged.
   */
  static String getCanonicalEncoding(String encoding) {
    String s = (String) encodingAliases.get(encoding.toLowerCase());
    return (s == null) ? encoding : s;
  }

  /**
   * Each row holds a localized label and its charset name, and the row order sets the menu order
   * and the separator positions in attachListeners.
   */
  private static String[][] encodingTable = {
    //the first string is the menu label candidate, the second - the real charset.
        {MessageStrings.getString(ResIndex.iso88591), "ISO-8859-1"},
        {MessageStrings.getString(ResIndex.iso88592), "ISO-8859-2"},
        {MessageStrings.getString(ResIndex.windows1250), "windows-1250"},
        {MessageStrings.getString(ResIndex.jisautodetect), "JISAutoDetect"},
        {MessageStrings.getString(ResIndex.shiftjis), "Shift_JIS"},
        {MessageStrings.getString(ResIndex.eucjp), "EUC_JP"},
        {MessageStrings.getString(ResIndex.big5), "Big5"},
        {MessageStrings.getString(ResIndex.gb2312), "GB2312"},
        {MessageStrings.getString(ResIndex.ksc5601), "KSC_5601"},
        {MessageStrings.getString(ResIndex.euckr), "EUC-KR"}};

  /**
   * Keys are lowercase because getCanonicalEncoding lowercases before each lookup, and values are
   * charset names as written in encodingTable, apart from "UTF8".
   */
  private static Hashtable encodingAliases = new Hashtable ();

  static {
    encodingAliases.put("euc-jp", "EUC_JP");
    encodingAliases.put("euc-jp-linux", "EUC_JP");
    encodingAliases.put("euc_jp_linux", "EUC_JP");
    encodingAliases.put("eucjp", "EUC_JP");
    encodingAliases.put("x-euc-jp", "EUC_JP");
    encodingAliases.put("x_euc_jp", "EUC_JP");
    encodingAliases.put("sjis", "Shift_JIS");
    encodingAliases.put("ms932", "Shift_JIS");
    encodingAliases.put("cp932", "Shift_JIS");
    encodingAliases.put("shift-jis", "Shift_JIS");
    encodingAliases.put("shift jis", "Shift_JIS");
    encodingAliases.put("shiftjis", "Shift_JIS");
    encodingAliases.put("x-shift-jis", "Shift_JIS");
    encodingAliases.put("windows-1252", "ISO-8859-1");
    encodingAliases.put("windows1252", "ISO-8859-1");
    encodingAliases.put("cp1252", "ISO-8859-1");
    encodingAliases.put("ms1252", "ISO-8859-1");
    encodingAliases.put("cp1250", "windows-1250");
    encodingAliases.put("ms1250", "windows-1250");
    encodingAliases.put("windows1250", "windows-1250");
    encodingAliases.put("ms950", "Big5");
    encodingAliases.put("cp950", "Big5");
    encodingAliases.put("ms936", "GB2312");
    encodingAliases.put("cp936", "GB2312");
    encodingAliases.put("ms949", "KSC_5601");
    encodingAliases.put("cp949", "KSC_5601");
    encodingAliases.put("utf-8", "UTF8");
  }
}
