/*
 * Renders the table of contents as a Swing tree whose nodes load their children from the contents
 * database on demand. Each node holds a topic name; loadChildren looks up that name's id, walks
 * the child records for the id and adds a node named from the id tree for each one. Both isLeaf
 * and the expansion listener trigger the load, which runs at most once per node because
 * checkForChildren is set before the lookup. The root is loaded eagerly with its children marked
 * as books and is hidden, and the renderer draws book icons only for book nodes.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbToc;
import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TocTree extends JTree {

  /**
   * Used as the root's topic name for the lookup that finds the top-level entries; the root itself
   * is never displayed.
   */
  static String rootTitle = "JBuilder Help";
  DbToc toc;       // reference to open table of contents

  // On JTree expansion, loads the children if required.

  protected class LocalTreeExpansionListener implements TreeExpansionListener {

    public void treeCollapsed(TreeExpansionEvent e) {
      // empty
    }

    public void treeExpanded(TreeExpansionEvent e) {
      TreePath path = e.getPath();
      JTree tree = (JTree) e.getSource();
      TocTreeNode treeNode = (TocTreeNode) path.getLastPathComponent();

      // Usually answers from the cache filled by isLeaf, and the model is told to refresh the node
      // only when children exist.
      if (treeNode.loadChildren(false)) {
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(treeNode);
      }
    }

    protected LocalTreeExpansionListener() {
      // empty
    }

  }

  // TOC tree node class; its children are loaded on demand.

  protected class TocTreeNode extends DefaultMutableTreeNode {

    /**
     * Set from the argument of the parent's loadChildren call; only the root passes true, so only
     * top-level entries are books.
     */
    protected boolean isBook;
    protected boolean checkForChildren;
    protected boolean hasChildren;
    protected String name;

    /*
        Looks up this node's topic id in the topicTree by 'name', then adds
        a child node for every childTree record of that id, taking the
        child's name from the idTree.
    */

    boolean loadChildren(boolean isBook) {

      // Once a node has been checked, the cached answer is returned without touching the database.
      if (checkForChildren)  {
        return hasChildren;
      }

      // Set before the lookup so a failed lookup is not retried.
      checkForChildren = true;

      try {
        Key topicTreeSearchKey = null;
        int topicID;

        // A null database, as after clearAll, means no children.
        if(TocTree.this.toc == null) {
          hasChildren = false;
          return hasChildren;
        }

        if(TocTree.this.toc.topicTree == null) {
          hasChildren = false;
          return hasChildren;
        }

        topicTreeSearchKey = TocTree.this.toc.topicTree.getKey();
        // get topicID, position0 ...
        topicTreeSearchKey.setElement(0,this.name);
        TocTree.this.toc.topicTree.findKey();
        topicTreeSearchKey.getStringElement(0);
        // Element 1 of the located topic record is the topic id used to find child records.
        topicID = topicTreeSearchKey.getIntElement(1);

        Key parentTreeSearchKey = TocTree.this.toc.childTree.getKey();

        parentTreeSearchKey.setElement(0, topicID);
        // Positions childTree at the first record for this id, so the loop below starts there.
        TocTree.this.toc.childTree.findKey();

        Key idKey = TocTree.this.toc.idTree.getKey();

        do {
          // The walk ends at the first record for another parent or at the end of the tree; a
          // child id of -1 adds nothing.
          if (parentTreeSearchKey.getIntElement(0) == topicID) {
            int childID = parentTreeSearchKey.getIntElement(1);

            if (childID != -1) {
              hasChildren = true;
              idKey.setElement(0, childID);
              TocTree.this.toc.idTree.findKey();
              // position 0, Id
              int idId = idKey.getIntElement(0);
              // position1, name
              String name = idKey.getStringElement(1);
              // Children inherit the isBook argument of this call, so nodes loaded on expansion
              // are never books.
              add(TocTree.this.new TocTreeNode(name, isBook));
            }
          } else
            break;
        } while (TocTree.this.toc.childTree.nextKey() != Key.FOUND_NOTHING);

      } catch (Exception loadChildrenException) {
        // Returns false, but later calls return hasChildren, which can already be true if some
        // children were added before the failure.
        return false;
      }

      return hasChildren;
    }

    public String toString() {
      return name;
    }

    public boolean getAllowsChildren() {
      return true;
    }

    public boolean isLeaf() {

      // Asking whether a node is a leaf loads its children on the first call, so the tree knows
      // whether to draw an expand handle.
      if (checkForChildren) {
        return !hasChildren;
      }

      // if not, get children list
      return !loadChildren(false);
    }

    public TocTreeNode(String name, boolean isBook) {
      super();
      this.name = name;
      hasChildren = false;
      checkForChildren = false;
      this.isBook = isBook;
    }
  }
  private LocalTreeExpansionListener expansionListener;
  private LocalCellRenderer cellRenderer;

  // The renderer shows open and closed book icons for book nodes.

  protected class LocalCellRenderer extends DefaultTreeCellRenderer {

    private ImageIcon openIcon;
    /**
     * The book images are found through ClassLoadFallback relative to this class.
     */
    private ImageIcon closedIcon = new ImageIcon(ClassLoadFallback.findResource(getClass(),
                                                                              "image/closedbook.gif"));

    public Component getTreeCellRendererComponent(final javax.swing.JTree tree,
                                                  final java.lang.Object value,
                                                  final boolean selected,
                                                  final boolean expanded,
                                                  final boolean leaf,
                                                  final int row,
                                                   boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

      if (value instanceof TocTreeNode) {
        // Book nodes show an open or closed book depending on expansion, and all other nodes show
        // no icon.
        setIcon(((TocTreeNode) value).isBook ? expanded ? openIcon : closedIcon : null);
      }

      return this;
    }

    protected LocalCellRenderer() {
      super();
      openIcon = new ImageIcon(ClassLoadFallback.findResource(getClass(),
                                                  "image/openbook.gif"));
    }
  }

  protected void clearAll() {
    // Detaches the renderer and expansion listener and drops the database, after which
    // loadChildren reports no children for unchecked nodes.
    setCellRenderer(null);
    removeTreeExpansionListener(this.expansionListener);
    this.cellRenderer = null;
    this.toc = null;
    this.expansionListener = null;
  }

  /**
   * JTree's constructor calls this before cellRenderer is assigned, so null is passed then;
   * afterwards each UI update reapplies the custom renderer.
   */
  public void updateUI() {

    super.updateUI();

    setCellRenderer(cellRenderer);

  }

  public String getTopicName(TreePath tp) {
    Object o;

    o = tp.getLastPathComponent();

    if (o instanceof TocTree.TocTreeNode) {
      return ((TocTreeNode) o).name;
    }

    return null;
  }

  public TocTree(DbToc toc)
            throws SecurityException {

    // Starts with no model so no default content is built; the real model is set once the root's
    // children are loaded.
    super((TreeModel) null);

    this.toc = toc;

    putClientProperty("JTree.lineStyle", "Angled");

    TocTreeNode top = new TocTreeNode(rootTitle,false);
    // Load the top-level entries as books
    top.loadChildren(true);
    setModel(new DefaultTreeModel(top));

    // Single selection matches TocPanel's listener, which acts only when exactly one row is
    // selected.
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // With the root hidden and root handles off, the top-level books appear as the first visible
    // rows.
    setRootVisible(false);
    setLargeModel(true);
    setShowsRootHandles(false);
    cellRenderer = new LocalCellRenderer();
    setCellRenderer(cellRenderer);
    expansionListener = new LocalTreeExpansionListener();
    addTreeExpansionListener(expansionListener);
  }
}
