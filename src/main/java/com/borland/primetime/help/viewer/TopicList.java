package com.borland.primetime.help.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * The topics found for an index entry or a search, shown below the Index and Search lists. A
 * single click or Enter opens the chosen topic in the viewer's browser.
 */
public class TopicList extends JList {

    private ViewerFrame viewerFrame;
    private Vector ids;
    private Vector targets;

    public TopicList(ViewerFrame viewerFrame) {
        this.viewerFrame = viewerFrame;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click's second click has a count of 2 and is ignored, so the topic
                // opens only once.
                if (e.getClickCount() == 1)
                    openSelectedTopic();
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    openSelectedTopic();
            }
        });
    }

    /**
     * Shows the titles and selects the first one without opening it, since the panel has already
     * opened the first topic. ids holds the Integer topic id of each title, targets its anchor, or
     * is null when the topics have none.
     */
    public void setData(Vector titles, Vector ids, Vector targets) {
        // Copies are kept, so later changes to the caller's vectors cannot shift ids and targets
        // against the titles shown.
        this.ids = (Vector) ids.clone();
        this.targets = (targets == null) ? null : (Vector) targets.clone();
        setListData((Vector) titles.clone());
        // With no titles, nothing is selected.
        setSelectedIndex(0);
    }

    private void openSelectedTopic() {
        int i = getSelectedIndex();
        // The index is -1 when nothing is selected.
        if (i < 0)
            return;
        // ids and targets are indexed by list position, so both must be at least as long as
        // titles.
        String target = (targets == null) ? "" : (String) targets.elementAt(i);
        viewerFrame.getBrowser().gotoLocation(((Integer) ids.elementAt(i)).intValue(), target);
    }
}
