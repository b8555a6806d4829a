/*
 * Wraps a Hashtable, boxing each int key as an Integer, so equal int keys reach the same entry.
 */
package ice.storm;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of objects keyed by int.
 */
class IntKeyedMap {

    private Hashtable table = new Hashtable();

    Object get(int key) {
        return table.get(Integer.valueOf(key));
    }

    void put(int key, Object value) {
        table.put(Integer.valueOf(key), value);
    }

    void remove(int key) {
        table.remove(Integer.valueOf(key));
    }

    void clear() {
        table.clear();
    }

    /**
     * The values.
     */
    Enumeration elements() {
        // The values come in the Hashtable's order, not in key order.
        return table.elements();
    }
}
