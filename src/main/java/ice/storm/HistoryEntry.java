package ice.storm;

import java.awt.Point;
import java.util.Vector;

/**
 * One node of a PseudoHistoryManager history tree: the location shown in one viewport, with the
 * entries of its nested viewports as children.
 */
class HistoryEntry {

    /** The viewport's number from ViewportIdRegistry. */
    int id;
    String location;
    /** HistoryEntry children, or null. */
    Vector children;
    Point scrollPosition;
    Object snapshot;
    byte[] postData;
    /** The content type the location was loaded with. */
    String target;

    /**
     * Children, scroll position, snapshot, post data and target start as null.
     */
    HistoryEntry(int id, String location) {
        this.id = id;
        this.location = location;
    }
}
