package ice.pilots.html4;

import java.util.Vector;

/**
 * Simple selectors joined by combinators. The last part is the subject; it is matched first and
 * the parts to its left are checked against the element's ancestors and earlier siblings.
 */
class Selector {

    /** The SimpleSelectors in source order. */
    Vector parts = new Vector();

    /** combinators.charAt(i) joins parts i-1 and i: ' ' descendant, '>' child, '+' sibling. */
    private StringBuffer combinators = new StringBuffer();
    private char pending = ' ';

    /** CSS 2 specificity (ids 100, classes, attributes and pseudo-classes 10, types 1). */
    int specificity;

    /** OR of the parts' flags: 1 :hover, 2 :active, 4 :focus, 8 :before, 16 :after. */
    byte pseudoFlags;

    void add(SimpleSelector s) {
        parts.addElement(s);
        combinators.append(pending);
        pending = ' ';
    }

    /**
     * Appends left, joined by c to the part that comes next.
     */
    void addCombinator(char c, SimpleSelector left) {
        add(left);
        pending = c;
    }

    void complete() {
        int ids = 0, attrs = 0, types = 0;
        byte flags = 0;
        for (int i = 0; i < parts.size(); i++) {
            SimpleSelector s = (SimpleSelector) parts.elementAt(i);
            if (s.id != null)
                ids++;
            attrs += s.attributes.size() + s.pseudoClasses;
            if (s.tagId != 0)
                types++;
            flags |= s.pseudoFlags;
        }
        if ((flags & (8 | 16)) != 0)
            types++;
        int sp = ids * 100 + attrs * 10 + types;
        specificity = sp < 10000 ? sp : 9999;
        pseudoFlags = flags;
    }

    boolean matches(DElement e) {
        return matches(e, parts.size() - 1);
    }

    private boolean matches(DElement e, int i) {
        if (!((SimpleSelector) parts.elementAt(i)).matches(e))
            return false;
        if (i == 0)
            return true;
        switch (combinators.charAt(i)) {
        case '>':
            DElement p = parentElement(e);
            return p != null && matches(p, i - 1);
        case '+':
            DElement s = previousElement(e);
            return s != null && matches(s, i - 1);
        default:
            for (DElement a = parentElement(e); a != null; a = parentElement(a)) {
                if (matches(a, i - 1))
                    return true;
            }
            return false;
        }
    }

    static DElement parentElement(DNode n) {
        DNode p = n.parent;
        return p instanceof DElement ? (DElement) p : null;
    }

    static DElement previousElement(DNode n) {
        for (DNode p = n.prev; p != null; p = p.prev) {
            if (p instanceof DElement)
                return (DElement) p;
        }
        return null;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                char c = combinators.charAt(i);
                b.append(c == ' ' ? " " : " " + c + " ");
            }
            b.append(parts.elementAt(i));
        }
        return b.toString();
    }
}
