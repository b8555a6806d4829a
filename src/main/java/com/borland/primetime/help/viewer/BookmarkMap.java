package com.borland.primetime.help.viewer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bookmarks, title to location, kept in the order they were added. keys() follows that order,
 * which the index operations change: the Bookmarks menu, the editor and the saved
 * bm0..bmN entries all use it. Putting a title that is already present keeps its place.
 */
public class BookmarkMap extends Hashtable {

    /**
     * Holds each key once, in the order added; every change to the table must also change this
     * order.
     */
    private Vector order = new Vector();

    public BookmarkMap() {
        super();
    }

    public synchronized Object put(Object key, Object value) {
        // Only new keys are appended, so replacing a value keeps the bookmark's position.
        if (!containsKey(key))
            order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        // An absent key leaves both the order and the table unchanged.
        order.removeElement(key);
        return super.remove(key);
    }

    /**
     * Removes the bookmark at position index.
     */
    public synchronized Object remove(int index) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException before anything is
        // removed.
        return remove(order.elementAt(index));
    }

    public synchronized void clear() {
        order.removeAllElements();
        super.clear();
    }

    public synchronized Enumeration keys() {
        // Returns a copy, so callers can remove bookmarks while they enumerate.
        return ((Vector) order.clone()).elements();
    }

    /**
     * Moves the bookmark at index to the top.
     */
    public synchronized void moveFirst(int index) {
        order.insertElementAt(order.remove(index), 0);
    }

    /**
     * Moves the bookmark at index to the bottom.
     */
    public synchronized void moveLast(int index) {
        order.addElement(order.remove(index));
    }

    /**
     * Moves the bookmark at index one place up, to index - 1.
     */
    public synchronized void moveForward(int index) {
        // Needs index of 1 or more.
        order.insertElementAt(order.remove(index), index - 1);
    }

    /**
     * Moves the bookmark at index one place down, to index + 1.
     */
    public synchronized void moveBackward(int index) {
        // Needs index no greater than size - 2, since after the remove index + 1 must not pass the
        // new size.
        order.insertElementAt(order.remove(index), index + 1);
    }
}
