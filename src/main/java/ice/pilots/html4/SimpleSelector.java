package ice.pilots.html4;

import java.util.Vector;

/**
 * One compound selector: element type (0 any, -1 unknown and never matching), id, attribute and
 * class conditions and pseudo-classes.
 */
class SimpleSelector {

    int tagId;
    String id;
    Vector attributes = new Vector();

    /** 1 :hover, 2 :active, 4 :focus, 8 :before, 16 :after. */
    byte pseudoFlags;
    /** number of pseudo-classes, for the specificity. */
    int pseudoClasses;

    private boolean link;
    private boolean firstChild;
    private boolean never;
    private String pseudoText = "";

    SimpleSelector(int tagId) {
        this.tagId = tagId;
    }

    void addAttribute(AttributeSelector a) {
        attributes.addElement(a);
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * :link is a[href]; :first-child is structural; the dynamic classes and :before/:after set
     * flags; anything else never matches.
     */
    void addPseudoClass(String name) {
        pseudoText += ":" + name;
        name = Names.lowerCase(name);
        if (name.equals("hover")) {
            pseudoFlags |= 1;
        } else if (name.equals("active")) {
            pseudoFlags |= 2;
        } else if (name.equals("focus")) {
            pseudoFlags |= 4;
        } else if (name.equals("before")) {
            pseudoFlags |= 8;
            return;
        } else if (name.equals("after")) {
            pseudoFlags |= 16;
            return;
        } else if (name.equals("link")) {
            link = true;
        } else if (name.equals("first-child")) {
            firstChild = true;
        } else {
            never = true;
        }
        pseudoClasses++;
    }

    boolean matches(DElement e) {
        if (never || tagId < 0)
            return false;
        if (tagId != 0 && e.nameId != tagId)
            return false;
        if (id != null && !id.equals(e.getId()))
            return false;
        if (link && (e.nameId != 1 || e.getAttrValueById(46) == null))
            return false;
        if (firstChild && Selector.previousElement(e) != null)
            return false;
        for (int i = 0; i < attributes.size(); i++) {
            if (!((AttributeSelector) attributes.elementAt(i)).matches(e))
                return false;
        }
        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        if (tagId > 0)
            b.append(Names.instance.getTagName(tagId));
        else if (id == null && attributes.size() == 0 && pseudoText.length() == 0)
            b.append('*');
        if (id != null)
            b.append('#').append(id);
        for (int i = 0; i < attributes.size(); i++)
            b.append(attributes.elementAt(i));
        b.append(pseudoText);
        return b.toString();
    }
}
