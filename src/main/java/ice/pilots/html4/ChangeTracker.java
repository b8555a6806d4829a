package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CSS counters while the box tree is built. The change lists are Vectors of counter name and
 * Integer pairs: a counter-reset opens a new scope of each named counter for the element's
 * subtree, a counter-increment adds to the innermost scope.
 */
class ChangeTracker {

    /** counter name to a Vector of int[1], outermost scope first. */
    private Hashtable counters = new Hashtable();

    /**
     * Call with the element's counter-reset list on entering its subtree, and call popChanges with
     * the same list on leaving, or the scopes stay open. A trailing name with no value is ignored.
     */
    void pushChanges(Vector resets) {
        for (int i = 0; i + 1 < resets.size(); i += 2) {
            scopesOf(resets.elementAt(i)).addElement(
                new int[] { ((Integer) resets.elementAt(i + 1)).intValue() });
        }
    }

    void popChanges(Vector resets) {
        for (int i = 0; i + 1 < resets.size(); i += 2) {
            Vector scopes = (Vector) counters.get(resets.elementAt(i));
            // Names that were never pushed, or whose scopes are already empty, are skipped.
            if (scopes != null && scopes.size() > 0)
                scopes.removeElementAt(scopes.size() - 1);
        }
    }

    /**
     * Increments; a counter that was never reset gets a scope of its own, starting at 0.
     */
    void apply(Vector increments) {
        for (int i = 0; i + 1 < increments.size(); i += 2) {
            Vector scopes = scopesOf(increments.elementAt(i));
            if (scopes.size() == 0)
                scopes.addElement(new int[1]);
            ((int[]) scopes.lastElement())[0] += ((Integer) increments.elementAt(i + 1)).intValue();
        }
    }

    /** The scopes of the counter, made empty the first time. */
    private Vector scopesOf(Object name) {
        Vector scopes = (Vector) counters.get(name);
        if (scopes == null) {
            scopes = new Vector();
            counters.put(name, scopes);
        }
        return scopes;
    }

    void clear() {
        counters.clear();
    }

    /**
     * counter(name, style), or with nested set counters(name, separator, style): the values of
     * all open scopes, outermost first.
     */
    String resolve(String name, boolean nested, String separator, int listStyle) {
        Vector scopes = (Vector) counters.get(name);
        // An unknown counter reads as 0 in the list style.
        if (scopes == null || scopes.size() == 0)
            return format(0, listStyle);
        if (!nested)
            return format(((int[]) scopes.lastElement())[0], listStyle);
        // For example, scopes 1 and 3 with separator "." in decimal give "1.3".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < scopes.size(); i++) {
            if (i > 0 && separator != null)
                b.append(separator);
            b.append(format(((int[]) scopes.elementAt(i))[0], listStyle));
        }
        return b.toString();
    }

    /**
     * A counter value in a list style (KeywordNames ids 97 ... 116, 8 none).
     */
    static String format(int n, int listStyle) {
        switch (listStyle) {
        // Bullet styles and none have no text; CounterBox draws the bullets.
        case 8:
        case 97:
        case 98:
        case 99:
            return "";
        case 101:
            // Values below 10 get two digits (7 gives "07"); negatives are not padded.
            return (n >= 0 && n < 10 ? "0" : "") + n;
        case 102:
            return Names.lowerCase(roman(n));
        case 103:
            return roman(n);
        case 104:
            // One code point is skipped above 17, so 18 gives U+03C3. Outside 1 to 24 the number
            // is shown as digits.
            return n > 0 && n <= 24 ? String.valueOf((char) ('\u03b1' + n - 1 + (n > 17 ? 1 : 0)))
                : String.valueOf(n);
        case 105:
        case 106:
            return Names.lowerCase(alpha(n));
        case 107:
        case 108:
            return alpha(n);
        }
        return String.valueOf(n);
    }

    /**
     * 0, negatives and values from 4000 up stay as digits; 1994 gives MCMXCIV.
     */
    private static String roman(int n) {
        if (n <= 0 || n >= 4000)
            return String.valueOf(n);
        String[] r = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            for (; n >= v[i]; n -= v[i])
                b.append(r[i]);
        }
        return b.toString();
    }

    /**
     * Bijective base 26: 1 gives A, 26 Z, 27 AA, 28 AB. 0 and negatives stay as digits.
     */
    private static String alpha(int n) {
        if (n <= 0)
            return String.valueOf(n);
        StringBuffer b = new StringBuffer();
        for (; n > 0; n = (n - 1) / 26)
            b.insert(0, (char) ('A' + (n - 1) % 26));
        return b.toString();
    }
}
