/*
 * Represents an HTML map element and also serves as the collection of its areas. The collection's
 * entries are cached in items and namedItems. Each accessor compares the document's modCount with
 * cachedVersion and rebuilds the cache by walking the subtree when they differ. getSlot and
 * getDynamicValue expose the collection to scripts by index, by name and through length, and fall
 * back to DElement for anything else.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * Represents an HTML <map> element.
 * <P>
 * This element also serves as the HTMLCollection of its areas:
 * it lists descendant elements of two element kinds, and those
 * with an id can be looked up by name.
 */

public class DMapElement extends DElement implements HTMLCollection, HTMLMapElement {

    // Conservative caching scheme
    private int cachedVersion;
    private Hashtable namedItems;
    private Vector items;

    public void setName(String value) {setAttribute("name", value);}
    public String getName() {return getAttributeById(63);}
    public HTMLCollection getAreas() {return this;}

    public Node namedItem(String name) {
	if (doc.modCount != cachedVersion) {
	    rebuild();
	}
	return (Node) namedItems.get(name);
    }
    public Object getSlot(int i) {
	Node n = item(i);
	if (n != null) { return n; }
	return super.getSlot(i);
    }
    public Object getSlot(String s) {
	Node n = namedItem(s);
	if (n != null) { return n; }
	return super.getSlot(s);
    }
    public Object getDynamicValue(String name) {
	if ("length".equals(name)) {
	    return DynEnv.wrapInt(getLength());
	}
	return super.getDynamicValue(name);
    }
    public int getLength() {
	if (doc.modCount != cachedVersion) {
	    rebuild();
	}
	return items.size();
    }

    public Node item(int index) {
	if (doc.modCount != cachedVersion) {
	    rebuild();
	}
	if (index < 0 || index >= items.size()) {
	    return null;
	}
        return (Node) items.elementAt(index);
    }

    /**
     * Pre-order walk starting at this element itself, so items are in document order. When two
     * elements share an id, the later one replaces the earlier in namedItems.
     */
    private final void collectElements(DNode n) {
	int t = n.getNameId();
	if (t == 6 || t == 1) {
	    DElement e = (DElement) n;
	    items.addElement(e);
	    String id = e.getId();
	    if (id != null) {
		namedItems.put(id, e);
	    }
	}
	for (DNode c = n.getFirstChildNode(); c != null; c = c.next) {
	    collectElements(c);
	}
    }

    private final void rebuild() {
	// Records the version first, so later lookups reuse the cache until the document's modCount
	// changes again.
	cachedVersion = doc.modCount;
	items.removeAllElements();
	namedItems.clear();
	collectElements(this);
    }
    protected DMapElement(DDocument doc, int nameid) {
	super(doc, nameid);
	this.items = new Vector();
	this.namedItems = new Hashtable();
	this.cachedVersion = 0;
    }
}
