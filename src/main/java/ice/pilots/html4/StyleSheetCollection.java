/*
 * Keeps style sheets in a growable array in insertion order and exposes them through the DOM
 * StyleSheetList interface and the index lookup of DynamicList. addSheet doubles the array when it
 * is full, starting from 8 slots, removeSheet shifts later sheets down to close the gap, and
 * clearSheets nulls every used slot.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class StyleSheetCollection extends DynamicList implements StyleSheetList {

    private int count;
    private int capacity;
    private DStyleSheet sheets[];

    /**
     * Lookup by name is not supported and always returns null.
     */
    protected Object getItemByName(String name) {
        return null;
    }

    protected Object getItemAt(int index) {
        return item(index);
    }

    public StyleSheet item(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index >= 0 && index < count) {
            return sheets[index];
        } else {
            return null;
        }
    }

    public int getLength() {
        return count;
    }

    void removeSheet(DStyleSheet sheet) {
        int i = 0;
        // Matches by reference; only the first occurrence is removed, and a sheet not in the list
        // leaves it unchanged.
        while (i < count && sheets[i] != sheet) {
            i++;
        }
        if (i < count) {
            while (i < count - 1) {
                sheets[i] = sheets[i + 1];
                i++;
            }
            sheets[i] = null;
            count--;
        }
    }

    void addSheet(DStyleSheet sheet) {

        if (count == capacity) {
            // Doubling relies on capacity being above zero, which the constructor sets to 8.
            capacity *= 2;
            DStyleSheet t[] = new DStyleSheet[capacity];
            System.arraycopy(sheets, 0, t, 0, count);
            sheets = t;
        }
        sheets[count++] = sheet;
    }

    void clearSheets() {
        for (int i = 0; i < count; i++) {
            sheets[i] = null;
        }
        count = 0;
    }

    StyleSheetCollection() {
        capacity = 8;
        count = 0;
        sheets = new DStyleSheet[capacity];
    }
}
