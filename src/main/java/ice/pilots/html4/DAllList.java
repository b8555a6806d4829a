/*
 * Live list of every element under a root, in document order, with lookups by id, by name and by
 * either. All four indexes are rebuilt together whenever the document's modCount differs from the
 * version last seen, so every public read first checks that version. A hashtable key maps to one
 * element, or to a DFlatList once a second, different element shares it.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAllList extends DynamicList {

    private int docVersion = 0;
    private Vector items;

    private Hashtable byIdAndName;
    private Hashtable byId;
    private Hashtable byName;

	private boolean indexed = false;
    private DNode root;

    Element getElementById(String id) {
        if (root.doc.modCount != docVersion) {
            reindex();
        }
        // The tables are filled with put, so with duplicate ids the element met later in document
        // order wins.
        return (Element) byId.get(id);
    }

    NodeList getNodesByName(String name) {
        if (root.doc.modCount != docVersion) {
            reindex();
        }
		Object list = byName.get(name);
		if (list == null) {
			return null;
		} else if (list instanceof DFlatList) {
			return (NodeList) list;
		} else {
			DFlatList nl = new DFlatList();
			nl.addNode((DNode) list);
			return nl;
		}
    }

    protected Object getNamedItem2(String name) {
        return new DNodeList(root, name);
    }

    protected Object getItemByName(String key) {
        // A key matching several elements yields the whole list; a single match comes back as the
        // element itself via namedItem.
        Object val = getFlatList(key);
        if (val == null) {
            val = namedItem(key);
        }
        return val;
    }

    /**
     * Returns the list for a key only when it matches several elements.
     */
     private NodeList getFlatList(String name) {
        if (root.doc.modCount != docVersion) {
            reindex();
        }

		Object item = byIdAndName.get(name);
		if (item != null && item instanceof DFlatList) {
			return (NodeList) item;
		} else {
			return null;
		}
     }

    public Node namedItem(String name) {
        if (root.doc.modCount != docVersion) {
            reindex();
        }

        Object item = byIdAndName.get(name);
		if (item instanceof DFlatList) {
			// With several matches only the first in document order is returned.
			item = ((DFlatList) item).item(0);
		}
		return (Node) item;
    }

    public int getLength() {
        if (root.doc.modCount != docVersion) {
            reindex();
        }
        return items.size();
    }

	protected Object getItemAt(int i) {
		return item(i);
	}

	public Node item(int i) {
        if (root.doc.modCount != docVersion) {
            reindex();
        }
        if ((i >= 0) && (i < items.size())) {
            return (Node) items.elementAt(i);
        } else {
            return null;
        }
    }

    /**
     * The first element is stored bare; a second, different element turns the entry into a
     * DFlatList holding both, and an element already present is not added again.
     */
    private final void addToIndex(Hashtable table, String key, DElement element) {
        Object c = table.get(key);
        DFlatList li;
        if (c == null) {
            table.put(key, element);
        } else if (c instanceof DNode) {
            if (c != element) {
                li = new DFlatList();
                li.addNode((DNode) c);
                li.addNode(element);
                table.put(key, li);
            }
        } else if (c instanceof DFlatList) {
            li = (DFlatList) c;
            if (li.indexOfNode(element) < 0) {
                li.addNode(element);
            }
        }
    }

    /**
     * Visits depth-first, each node before its children, so items is in document order.
     */
    private final void indexTree(DNode n) {
        if (n instanceof DElement) {
            DElement element = (DElement) n;
            items.addElement(element);
            if (indexed) { 
                // sourceIndex is the element's position in items, e.g. 0 when the root itself is
                // an element.
                element.sourceIndex = items.size() - 1; 
            }
            String id = element.getAttributeById(50);
            String name = element.getAttributeById(63);
            if (id != null) {
                byId.put(id, element);
            }
            if (name != null) {
                addToIndex(byName, name, element);
            }
            // When id and name are the same string, the element goes into byIdAndName under that
            // key only once.
            if ((id != null) && (name != null) && (id.equals(name))) {
                name = null; // Don't double index.
            }
            if (id != null) {
                addToIndex(byIdAndName, id, element);
            }
            if (name != null) {
                addToIndex(byIdAndName, name, element);
            }
        }
        DNode c = n.getFirstChildNode();
        while (c != null) {
            indexTree(c);
            c = c.next;
        }
    }

    private final void reindex() {
        // The version is recorded before the rebuild so the next read sees the index as current.
        docVersion = root.doc.modCount;
        byName.clear();
        byId.clear();
        byIdAndName.clear();
        items.removeAllElements();
        indexTree(root);
    }

    DAllList(DNode root) {
		this(root, false);
	}

	DAllList(DNode root, boolean indexed) {
        this.root = root;
		this.indexed = indexed;
        byName = new Hashtable();
        byId = new Hashtable();
        byIdAndName = new Hashtable();
        items = new Vector();
        // The index is built at once, so the first read finds it current.
        reindex();
    }

}
