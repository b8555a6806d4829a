/*
 * Shows a modal find dialog over a help HtmlBrowser. The constructor lays out the controls, fills
 * the editable combo box with the browser's saved search list, places the dialog and shows it.
 * Because the dialog is modal, the constructor returns only after the dialog closes. The Find
 * button, or Enter through the default button, records the text in the combo history and asks the
 * browser to search. The Cancel button, Escape and closing the window all cancel the browser
 * search, release the components and dispose the dialog.
 */
package com.borland.primetime.help.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FindDialog extends JDialog implements KeyListener {
  static private String title = MessageStrings.getString(ResIndex.FindText);

  private HtmlBrowser browser;
  /**
   * Holds the text of the previous search and stays null until the first search, so performSearch
   * can tell a repeated search from a new one.
   */
  private String lastSearch;
  private LocalActionListener actionListener;
  private Object owner;

JButton findButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel label = new JLabel();
  JComboBox searchBox = new JComboBox();
  JPanel panel = new JPanel();
  GridBagLayout layout = new GridBagLayout();



  /**
   * Must run before initialize, because initialize calls pack and needs the components already
   * added.
   */
  private void layoutComponents() throws Exception {
    findButton.setDefaultCapable(true);
    searchBox.setEditable(true);
    // Escape goes to the combo box editor, not to the dialog, so the dialog listens there as well as
    // on itself. Enter in the editor presses the default button.
    searchBox.getEditor().getEditorComponent().addKeyListener(this);
    panel.setLayout(layout);
    panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 2, 0), 0, 0));
    panel.add(searchBox, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0
       ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 0, 0), 200, 0));
    panel.add(findButton, new GridBagConstraints(1, 0, 1, 2, 0, 0
       ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(8, 20, 0, 8), 0, 0));
    panel.add(cancelButton, new GridBagConstraints(1, 2, 1, 1, 0, 0
       ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(8, 20, 8, 8), 0, 0));
    getContentPane().add(panel);
    this.getRootPane().setDefaultButton(findButton);
  }

  private void initialize() {

    findButton.setText(MessageStrings.getString(ResIndex.FindNext));
    cancelButton.setText(MessageStrings.getString(ResIndex.Cancel));
    label.setText(MessageStrings.getString(ResIndex.TextToFind));

    // The combo box starts with the browser's search list, in the same order.
    int j = browser.getSearchList().size();
    for (int i = 0; i < j; i++) {
      searchBox.addItem(browser.getSearchList().elementAt(i));
    }

    // The dialog opens 50 pixels right of and 100 pixels below the owner's top-left corner.
    setLocation(this.getOwner().getLocation().x + 50, this.getOwner().getLocation().y + 100);

    actionListener = new LocalActionListener();
    findButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);

    addKeyListener(this);

    pack();
  }

/**
 * After this, every component field and the listener are null, so nothing on the dialog may be
 * used again. It runs only on the path through cancelSearch, just before dispose.
 */
private void releaseComponents() {
    cancelButton.removeActionListener(actionListener);
    findButton.removeActionListener(actionListener);
    panel.removeAll();
    if (searchBox.getItemCount() > 0)
      searchBox.removeAllItems();
    label.removeAll();
    removeAll();
    getContentPane().removeAll();
    removeKeyListener(this);
    actionListener = null;
    cancelButton = null;
    findButton = null;
    layout = null;
    panel = null;
    searchBox = null;
    label = null;
  }



  /**
   * A new text is appended only if it is non-empty and no existing item has an equal toString. For
   * example, with items foo and bar, entering foo adds nothing and entering baz appends baz after
   * bar.
   */
  private void addToHistory() {
    Object sel = searchBox.getSelectedItem();
    if (sel == null)
      return;

    String fTxt = sel.toString();
    if (fTxt.length() == 0)
      return;

    boolean found = false;

    int iCnt = searchBox.getItemCount();
    for (int i = 0; i < iCnt; i++) {
      String sTemp = searchBox.getItemAt(i).toString();
      if (sTemp.equals(fTxt)) {
        found = true;
        break;
      }
    }
    if (!found)
      searchBox.addItem(fTxt);
  }

  private ViewerFrame getViewerFrame(){
    ViewerFrame viewer = null;
    if (owner != null && owner instanceof ViewerFrame) {
      viewer = (ViewerFrame) owner;
    }
    return viewer;
  }

  /**
   * Any exception from layout or setup is printed and swallowed, so the dialog can still be shown
   * partly built.
   */
  private void buildDialog() {
    try {
      layoutComponents();
      initialize();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void cancelSearch() {
    browser.searchCancel();
    releaseComponents();
    dispose();
  }

  private void performSearch() {
    addToHistory();
    String sSearchString = (String) searchBox.getSelectedItem();
    // On the first search, or when the text is the same, the browser's search simply continues.
    // When the text changes, the old search is cancelled first. For example, with lastSearch foo
    // and bar entered, the calls are searchCancel, then searchFor(bar), and lastSearch becomes
    // bar.
    if (lastSearch == null || lastSearch.equals(sSearchString)) {
      lastSearch = sSearchString;
      browser.searchFor(searchBox.getSelectedItem());
    } else {
      browser.searchCancel();
      browser.searchFor(searchBox.getSelectedItem());
      lastSearch = sSearchString;
    }
  }
  /**
 * Cancels the search when the window is closing.
 */
protected void processWindowEvent( WindowEvent event ){
  // The superclass handles the event first, so window listeners still see the closing before the
  // components are released.
  super.processWindowEvent( event );
  if( event.getID() == WindowEvent.WINDOW_CLOSING ){
    cancelSearch();
  }
}
  class LocalActionListener implements ActionListener {
    final FindDialog adaptee;
    LocalActionListener() {
      adaptee = FindDialog.this;
    }

    public void actionPerformed(ActionEvent e) {
      Object obj = e.getSource();
      if (obj == adaptee.findButton) {
        adaptee.performSearch();
      } else if (obj == adaptee.cancelButton) {
        adaptee.cancelSearch();
      }
    }

  }
  public void keyReleased(KeyEvent e) {
    // Alt+F6 is consumed on key release, so the key does not pass on from this dialog.
    if (e.getKeyCode() == KeyEvent.VK_F6 && e.isAltDown()) {
      e.consume();
    }
  }
  public void keyTyped(KeyEvent e) {
  }
  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      cancelSearch();
    }
  }
  public FindDialog( JDialog parent, HtmlBrowser b) {
    super( parent, title, true );
    this.owner = parent;
    this.browser = b;
    buildDialog();
    // For this modal dialog, show blocks until dispose, so the constructor does not return until
    // the search is cancelled.
    this.show();
  }
  public FindDialog( JFrame parent, HtmlBrowser b) {
    super( parent, title, true );
    this.owner = parent;
    this.browser = b;
    buildDialog();
    this.show();
  }
}
