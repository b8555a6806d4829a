/*
 * Holds nodes in a growable array filled by addNode, read by index through item and getItemAt, and
 * searched by identity in indexOfNode; lookups by name return null.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** array-backed node list that is not connected to a parent element
 **/
public class DFlatList
extends DynamicList
implements NodeList {

	private int size = 0;
	private DNode []items;

	// org.w3c.dom.NodeList implementation
	public int getLength() {
		return size;
	}

	// storm.DynamicList implementation
	protected Object getItemByName(String item) {
		return null;
	}
	protected Object getItemAt(int index) {
		return item(index);
	}

	// dom level 1 methods

	public Node item(int index) {
		if (index<0 || index >= size)
			return null;
		else
			return items[index];
	}

	// other implementation

	int indexOfNode(DNode node) {
		if (items == null)
			return -1;
		for (int i = 0; i<size; i++) {
			if (items[i] == node)
				return i;
		}
		return -1;
	}

	void addNode(DNode node) {
		if (items == null)
			items = new DNode[4];
		// The array doubles right after a store that fills it, so the next write always has a
		// slot: the fourth add makes size 4 equal the length and grows it to 8.
		items[size++] = node;
		if (items.length == size) {
			DNode []new_items = new DNode[items.length * 2];
			System.arraycopy(items, 0, new_items, 0, items.length);
			items = new_items;
		}
	}

	DFlatList() {}

}
