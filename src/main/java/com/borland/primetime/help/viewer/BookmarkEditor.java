/*
 * Provides a modal dialog that reorders and removes a viewer's bookmarks and navigates to one of
 * them. orderedKeys is a local list of the bookmark keys; every move or delete passes the same
 * index to the viewer's BookmarkMap and to orderedKeys so that both stay aligned. LocalListModel
 * takes its size from the map and its rows from orderedKeys, and because it registers no
 * listeners, every edit ends by calling updateUI. initialize builds the widgets, then loads the
 * keys, then attaches the listeners and the model; that order is needed because the model reads
 * orderedKeys and the listeners need the buttons. Every way of closing the dialog releases all
 * listeners and fields, so an instance is not reused after it closes.
 */
package com.borland.primetime.help.viewer;

import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListDataListener;

public class BookmarkEditor extends JDialog {
    /**
     * Keys in display order; position i must name the same bookmark as position i in the viewer's
     * BookmarkMap, because the index-based edits below are applied to both.
     */
    LinkedList orderedKeys;
    JList bookmarkList;
    JLabel infoLabel;
    JButton gotoButton;
    JButton moveToBottomButton;
    JButton moveDownButton;
    JButton moveUpButton;
    JButton moveToTopButton;
    JButton closeButton;
    JButton clearButton;
    JButton deleteButton;
    JPanel contentPanel;
    /**
     * This model holds no ListDataListeners, so the JList learns of changes only through the
     * updateUI call made after each edit.
     */
    private LocalListModel listModel;
    private LocalKeyListener keyListener;

    /**
     * Each mnemonic is the first character of its resource string, so an empty mnemonic string
     * would throw here. The list occupies column 0 across all eight rows and absorbs extra space
     * in both directions, while the buttons stack in column 1. Rows 3 and 5 carry a vertical
     * weight of 0.5 and a NORTH anchor, so any extra height opens gaps below Move Bottom and below
     * Remove All and visually groups the buttons.
     */
    private void createButtons() {
        deleteButton = new JButton(MessageStrings.getString(ResIndex.Remove));
        deleteButton.setMnemonic(MessageStrings.getString(ResIndex.RemoveMnemonic).charAt(0));
        clearButton = new JButton(MessageStrings.getString(ResIndex.RemoveAll));
        clearButton.setMnemonic(MessageStrings.getString(ResIndex.RemoveAllMnemonic).charAt(0));
        closeButton = new JButton(MessageStrings.getString(ResIndex.Close));
        closeButton.setMnemonic(MessageStrings.getString(ResIndex.CloseMnemonic).charAt(0));
        moveToTopButton = new JButton(MessageStrings.getString(ResIndex.MoveTop));
        moveToTopButton.setMnemonic(MessageStrings.getString(ResIndex.MoveTopMnemonic).charAt(0));
        moveUpButton = new JButton(MessageStrings.getString(ResIndex.MoveUp));
        moveUpButton.setMnemonic(MessageStrings.getString(ResIndex.MoveUpMnemonic).charAt(0));
        moveDownButton = new JButton(MessageStrings.getString(ResIndex.MoveDown));
        moveDownButton.setMnemonic(MessageStrings.getString(ResIndex.MoveDownMnemonic).charAt(0));
        moveToBottomButton = new JButton(MessageStrings.getString(ResIndex.MoveBottom));
        moveToBottomButton.setMnemonic(MessageStrings.getString(ResIndex.MoveBottomMnemonic).charAt(0));
        gotoButton = new JButton(MessageStrings.getString(ResIndex.Goto));
        gotoButton.setMnemonic(MessageStrings.getString(ResIndex.GotoMnemonic).charAt(0));

        bookmarkList = new JList();
        JScrollPane lists = new JScrollPane();
        lists.getViewport().setView(bookmarkList);
        lists.setBorder(BorderFactory.createLoweredBevelBorder());

        // With fixed cell sizes the list does not measure each row from its renderer.
        bookmarkList.setFixedCellWidth(200);
        bookmarkList.setFixedCellHeight(20);

        // The cast relies on JDialog's default content pane being a JPanel.
        contentPanel = (JPanel)this.getContentPane();
        contentPanel.setLayout(new GridBagLayout());

        contentPanel.add(lists,
                         new GridBagConstraints(0, 0, 1, 8, 1.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(8, 8, 8, 0), 0, 0));

        contentPanel.add(moveToTopButton,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(moveUpButton,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(moveDownButton,
                         new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(moveToBottomButton,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.5,
                                                GridBagConstraints.NORTH,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(deleteButton,
                         new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(clearButton,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.5,
                                                GridBagConstraints.NORTH,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(gotoButton,
                         new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 0, 8), 0, 0));

        contentPanel.add(closeButton,
                         new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(8, 8, 8, 8), 0, 0));
    }

    /**
     * A single LocalActionListener serves every button and dispatches on the event source. The
     * model is installed only after loadKeys has filled orderedKeys. When a bookmark map exists,
     * the first row is preselected so that Goto works at once.
     */
    private void attachListeners() {
        actionListener = new LocalActionListener();
        deleteButton.addActionListener(actionListener);
        clearButton.addActionListener(actionListener);
        closeButton.addActionListener(actionListener);
        moveToTopButton.addActionListener(actionListener);
        moveUpButton.addActionListener(actionListener);
        moveDownButton.addActionListener(actionListener);
        moveToBottomButton.addActionListener(actionListener);
        gotoButton.addActionListener(actionListener);
        listModel = new LocalListModel();
        bookmarkList.setModel(listModel);
        if (this.hasBookmarks())
            bookmarkList.setSelectedIndex(0);

        // The key listener is registered on both the list and the dialog, so Escape closes the
        // editor whichever of them has focus.
        keyListener = new LocalKeyListener();
        bookmarkList.addKeyListener(keyListener);
        this.addKeyListener(keyListener);
    }

    /**
     * Reverses attachListeners and nulls every field, so the closed dialog no longer holds the
     * viewer's data. Any later call that touches a button, the list or orderedKeys will throw a
     * NullPointerException.
     */
    private void releaseResources() {

        clearButton.removeActionListener(actionListener);
        closeButton.removeActionListener(actionListener);
        deleteButton.removeActionListener(actionListener);
        moveToTopButton.removeActionListener(actionListener);
        moveUpButton.removeActionListener(actionListener);
        moveDownButton.removeActionListener(actionListener);
        moveToBottomButton.removeActionListener(actionListener);
        gotoButton.removeActionListener(actionListener);
        // This clears only the local key copy; the viewer's bookmark map is left untouched.
        orderedKeys.clear();
        // An empty DefaultListModel replaces LocalListModel, which would otherwise read
        // orderedKeys after it is set to null below.
        bookmarkList.setModel(new DefaultListModel());
        bookmarkList.removeKeyListener(keyListener);
        this.removeKeyListener(keyListener);
        this.removeAll();
        this.getContentPane().removeAll();

        actionListener = null;
        keyListener = null;
        infoLabel = null;
        bookmarkList = null;
        contentPanel = null;
        orderedKeys = null;
        listModel = null;

        moveToTopButton = null;
        moveUpButton = null;
        moveDownButton = null;
        moveToBottomButton = null;
        gotoButton = null;
        clearButton = null;
        closeButton = null;
        deleteButton = null;
    }

    /**
     * getSelectedValue returns the first selected key, which is looked up in the viewer's map to
     * find the location for the browser. With no selection or no viewer, nothing happens and the
     * dialog stays open.
     */
    private void gotoSelectedBookmark() {
        Object key = bookmarkList.getSelectedValue();
        if (key != null && this.viewerFrame != null) {
            viewerFrame.getBrowser().gotoLocation((String)viewerFrame.getBookmarks().get(key));
            closeEditor();
        }
    }

    /**
     * The indices come back in ascending order. Each item moved to the end shifts the later ones
     * left by one, so the i-th original index is reduced by i. For example, with a b c d e and
     * selection [1,3], index 1 moves b to give a c d e b, then index 3-1=2 moves d to give a c e b
     * d.
     */
    private void moveSelectionToEnd() {
        int [] newSelection = bookmarkList.getSelectedIndices();

        for (int i=0; i<newSelection.length; i++ ) {
            int idx = newSelection[i] - i;
            viewerFrame.getBookmarks().moveLast(idx);
            orderedKeys.addLast(orderedKeys.remove(idx));
        }

        // The moved items now fill the last slots, so the selection becomes end, end-1, and so on;
        // in the example above that is [4,3].
        int end = orderedKeys.size() - 1;
        for (int i=0; i<newSelection.length; i++) {
            newSelection[i] = (end-i);
        }

        bookmarkList.setSelectedIndices(newSelection);
        bookmarkList.updateUI();
    }

    /**
     * The loop runs from the last selected index to the first, so a lower item never moves into a
     * slot that a later selected item still occupies.
     */
    private void moveSelectionDown() {
        int[] newSelection = bookmarkList.getSelectedIndices();

        for (int i = newSelection.length - 1; i >= 0; i--) {
            // Item i moves only if there is room below it for itself and for every selected item
            // after it. For example, with 5 rows and selection [3,4], neither 4<4 nor 3<3 holds,
            // so a block already at the bottom stays where it is; with [1,3], 3 becomes 4 and 1
            // becomes 2.
            if (newSelection[i] < (orderedKeys.size()-(newSelection.length-i))) {
                viewerFrame.getBookmarks().moveBackward(newSelection[i]);
                orderedKeys.add(newSelection[i] + 1, orderedKeys.remove(newSelection[i]));
                newSelection[i]++;
            }
        }

        bookmarkList.setSelectedIndices(newSelection);
        bookmarkList.updateUI();
    }

    private void moveSelectionUp() {
        int[] newSelection = bookmarkList.getSelectedIndices();

        for (int i = 0; i <newSelection.length; i++) {
            // Item i moves only if the slots above it are not all taken by the i selected items
            // before it. For example, with selection [0,2], row 0 stays and row 2 moves to 1,
            // giving [0,1].
            if (newSelection[i] > i) {
                viewerFrame.getBookmarks().moveForward(newSelection[i]);
                orderedKeys.add(newSelection[i] - 1, orderedKeys.remove(newSelection[i]));
                newSelection[i]--;
            }
        }

        bookmarkList.setSelectedIndices(newSelection);
        bookmarkList.updateUI();
    }

    /**
     * The selection is walked from the last index to the first. Each item moved to the front
     * pushes the still-unmoved earlier items one place right, so their original index is raised by
     * i. For example, with a b c d e and [1,3], d moves first to give d a b c e, then index 1+1=2
     * moves b to give b d a c e, which keeps the original relative order.
     */
    private void moveSelectionToStart() {
        int[] newSelection=bookmarkList.getSelectedIndices();

        for (int i=0; i<newSelection.length; i++ ) {
            int idx = newSelection[newSelection.length-1-i] + i;
            viewerFrame.getBookmarks().moveFirst(idx);
            orderedKeys.addFirst(orderedKeys.remove(idx));
        }

        for (int i=0; i<newSelection.length; i++) {
            newSelection[i] = i;
        }

        bookmarkList.setSelectedIndices(newSelection);
        bookmarkList.updateUI();
    }

    /**
     * Empties the viewer's map and the local keys, then closes the dialog, since nothing remains
     * to edit.
     */
    private void clearBookmarks() {

        if (hasBookmarks())
            currentBookmarks().clear();

        orderedKeys.clear();
        closeEditor();
    }

    private void deleteSelectedBookmarks() {
        int[] oldSelection = bookmarkList.getSelectedIndices();
        // The selection is cleared first so that the list does not keep indices of rows that are
        // about to disappear.
        bookmarkList.clearSelection();

        // Removing from the highest index down keeps the lower indices still to be removed valid;
        // for example, [1,3] removes row 3 before row 1.
        for (int i = (oldSelection.length-1); i>=0; i--) {
            viewerFrame.getBookmarks().remove(oldSelection[i]);
            orderedKeys.remove(oldSelection[i]);
        }

        bookmarkList.updateUI();
    }

    /**
     * Copies the keys in the map's enumeration order; with no map the list simply stays empty.
     * This must run before attachListeners installs the model.
     */
    private void loadKeys() {
        orderedKeys = new LinkedList();

        if (hasBookmarks()) {
            Enumeration keys = currentBookmarks().keys();

            while(keys.hasMoreElements())
                orderedKeys.add(keys.nextElement());
        }
    }

    /**
     * Returns null whenever hasBookmarks is false, so callers check hasBookmarks first.
     */
    private BookmarkMap currentBookmarks() {
        BookmarkMap result = null;

        if (hasBookmarks())
            result = viewerFrame.getBookmarks();

        return result;
    }

    /**
     * Returns true only when a viewer is attached and its bookmarks object is a non-null
     * BookmarkMap. The no-argument constructor leaves viewerFrame null, so every path through this
     * editor then treats the list as empty.
     */
    private boolean hasBookmarks() {
        boolean result = false;

        if ((this.viewerFrame != null) && (this.viewerFrame.getBookmarks() != null) && (this.viewerFrame.getBookmarks() instanceof BookmarkMap))
            result = true;

        return result;
    }

    private void initialize() {
        createButtons();
        loadKeys();
        attachListeners();
        this.setSize(400,450);
    }

    protected void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first, so normal window processing still happens before
        // the editor tears itself down.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            this.releaseState();
            this.dispose();
        }
    }

    /**
     * Shared by the Close, Goto and Remove All actions and by Escape; it disposes the window and
     * then drops all references.
     */
    void closeEditor() {
        this.dispose();
        this.releaseResources();
    }

    void releaseState() {
        this.releaseResources();
    }

    /**
     * If the system look and feel cannot be set, the default one stays. The editor is created
     * without a viewer, and show on a modal dialog blocks until it is closed, after which the
     * process exits.
     */
    public static void main(String[] args) {
        try {
            ClassLoadFallback.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (IllegalAccessException e) {
        } catch (UnsupportedLookAndFeelException e) {
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        }

        BookmarkEditor editor = new BookmarkEditor();
        editor.show();
        System.exit(0);
    }

    ViewerFrame viewerFrame;
    private LocalActionListener actionListener;

    /**
     * The dialog is modal and owned by the viewer, and it opens 50 pixels to the right of it.
     * Because show blocks for a modal dialog, this constructor returns only after editing has
     * ended.
     */
    public BookmarkEditor(ViewerFrame owner) {
        super(owner, MessageStrings.getString(ResIndex.BookmarkEditor), true);
        viewerFrame = owner;
        this.initialize();
        this.setLocation(viewerFrame.getLocation().x + 50, viewerFrame.getLocation().y);
        this.show();
    }

    public BookmarkEditor() {
        // Uses a new hidden Frame as owner, no title and no viewer, so the list is empty.
        super(new Frame(), null, true);
        this.initialize();
    }

    class LocalKeyListener implements KeyListener {
        final BookmarkEditor owner;

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        /**
         * Only Escape is acted on; every other key is ignored.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                owner.closeEditor();
            }
        }

        LocalKeyListener() {
            super();
            owner = BookmarkEditor.this;
        }
    }

    class LocalActionListener implements ActionListener {
        final BookmarkEditor owner;

        /**
         * Compares the source with each button field by identity; a source that matches no button
         * is ignored.
         */
        public void actionPerformed(ActionEvent e) {

            Object source = e.getSource();
            if (source == owner.deleteButton)
                owner.deleteSelectedBookmarks();
            else if (source == owner.clearButton)
                owner.clearBookmarks();
            else if (source == owner.moveToTopButton)
                owner.moveSelectionToStart();
            else if (source == owner.moveUpButton)
                owner.moveSelectionUp();
            else if (source == owner.moveDownButton)
                owner.moveSelectionDown();
            else if (source == owner.moveToBottomButton)
                owner.moveSelectionToEnd();
            else if (source == owner.gotoButton)
                owner.gotoSelectedBookmark();
            else if (source == owner.closeButton)
                owner.closeEditor();
        }

        LocalActionListener() {
            super();

            owner = BookmarkEditor.this;
        }
    }

    class LocalListModel implements ListModel {
        final BookmarkEditor owner;

        public void removeListDataListener(ListDataListener l) {
        }

        public void addListDataListener(ListDataListener l) {
        }

        /**
         * The index refers to orderedKeys, which must match the map that getSize counts.
         */
        public Object getElementAt(int index) {
            return owner.orderedKeys.get(index);
        }

        /**
         * Reports 0 when there is no bookmark map; otherwise it reports the map's size, which must
         * stay equal to orderedKeys.size() or getElementAt would be asked for a missing index.
         */
        public int getSize() {
            int result = 0;
            if (owner.hasBookmarks()) {
                result = owner.currentBookmarks().size();
            }

            return result;
        }

        LocalListModel() {
            super();
            owner = BookmarkEditor.this;
        }
    }
}
