/*
 * Shows the help table of contents as a lazily built tree and opens the topic chosen in it. The
 * constructor puts an empty text pane in the scroll pane, and the first initTree call replaces it
 * with a TocTree and attaches a selection listener. Selecting exactly one row maps the node's name
 * through the contents topic tree to a url-tree entry, whose topic id and url are passed to the
 * browser. resetPanel detaches the listener and drops the database references.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.HelpDataSet;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

// Table of contents panel

public class TocPanel extends JPanel {

  /**
   * Once true it stays true, and resetPanel does not clear it, so initTree builds the tree only
   * once per panel.
   */
  boolean loaded;      // flag for initTree() call

  JScrollPane scrollPane = new JScrollPane();
  LocalTreeSelectionListener selectionListener;
  HelpDataSet indexDataSet;

  TocTree tocTree;

  DbUrlList urlList;
  DbToc dbToc;
  ViewerFrame viewerFrame;

  // Clears the TOC selection

  protected void clearTocSelection() {
    tocTree.clearSelection();
  }

  // Find and display the topic for the given title or search term

  public void showTopic(String topic) {

    try {
      Key topicTreeSearchKey;
      Key urlSearchKey;
      int topicID;

      // Element 1 of the topic record keys the url tree, whose record gives the topic id at
      // element 1 and the url at element 2.
      topicTreeSearchKey = dbToc.topicTree.getKey();

      urlSearchKey = dbToc.urlTree.getKey();

      topicTreeSearchKey.setElement(0, topic);
      dbToc.topicTree.findKey();
      urlSearchKey.setElement(0, topicTreeSearchKey.getIntElement(1));
      dbToc.urlTree.findKey();
      // topicId
      topicID = urlSearchKey.getIntElement(1);
      // get url
      String urlName = urlSearchKey.getStringElement(2);

      // Any lookup or navigation exception is ignored, and nothing is shown.
      viewerFrame.getBrowser().gotoLocation(topicID, urlName);
    } catch (Exception showTopicexception) {
    }
  }

  void resetPanel() {
    if (tocTree != null) {
      // The listener is removed before clearAll so that clearing cannot trigger another topic
      // lookup.
      tocTree.removeTreeSelectionListener(selectionListener);
      tocTree.clearAll();
    }

    this.dbToc = null;
    this.urlList = null;
    this.selectionListener = null;
    this.tocTree = null;
    this.setBorder(null);
  }

  // Creates the TOC tree on first use

  void initTree() {

    // This flag prevents the code from being executed twice.
    if (this.loaded) {
      return;
    }

    this.loaded = true;
    Font font;
    try
    {
      Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
      font = FontDescriptor.parse("Dialog-PLAIN-12", new Font("Dialog", Font.PLAIN, 12));
    }
    catch(ClassNotFoundException e)
    {
      System.out.println("TocPanel.init() "  + e);
      font = new Font("Dialog",Font.PLAIN,12);
    }

    tocTree = new TocTree(this.dbToc);
    tocTree.setFont(font);

    selectionListener = new LocalTreeSelectionListener();
    tocTree.addTreeSelectionListener(selectionListener);

    // Adding to the viewport replaces the placeholder text pane as its view.
    this.scrollPane.getViewport().add(tocTree);
    this.validate();
  }

  public TocPanel(ViewerFrame viewerFrame) {

    // Link: viewer frame
    this.viewerFrame = viewerFrame;

    // Link: TOC
    this.dbToc = HelpSystem.getHelpViewer().tocDb;

    // Link: URL list for TOC
    this.urlList = HelpSystem.getHelpViewer().urlList;

    this.setLayout(new BorderLayout());
    // The text pane is a placeholder until the TOC tree is created.
    this.add(scrollPane,BorderLayout.CENTER);
    this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    scrollPane.getViewport().add(new JTextPane());
  }

  class LocalTreeSelectionListener implements TreeSelectionListener {

    public void valueChanged(TreeSelectionEvent e) {
      // Null when nothing is selected, for example after clearTocSelection; the check below also
      // ignores anything other than a single row.
      int[] rows = tocTree.getSelectionRows();

      if (rows == null) {
        return;
      }

      if (rows.length != 1) {
        return;
      }

      TreePath path = e.getPath();
      String topicName = tocTree.getTopicName(path);
      showTopic(topicName);
    }

    LocalTreeSelectionListener() {
    }
  }

}
