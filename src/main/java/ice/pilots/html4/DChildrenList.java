package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * live list of the children of a parent node, optionally filtered by tag id;
 * items are looked up on each access, so no extra data structure is kept
 */
public class DChildrenList
	extends DynamicList
	implements NodeList
{
	/**
	 * DOM Node list over the live children of parentNode. Each call re-walks the child chain, so
	 * results follow later changes and each access costs O(children).
	 */
	DNode parentNode;
	/**
	 * Zero matches every child; any other value keeps only children whose nameId equals it.
	 */
	int tagId;			// if tag id is zero, all children are returned

	/**
	 * Name lookup returns a new list of the same parent filtered by that tag name.
	 */
	protected Object getNamedItem2(String name) {
		return new DChildrenList(parentNode, name);
	}

	protected Object getItemByName(String item) {
		return  null;
	}

	protected Object getItemAt(int index) {
		return item(index);
	}


	// dom level 1 methods
	public Node item(int index) {
		DNode child = parentNode.first;
		while (child != null) {
			if (tagId == 0
				|| tagId == child.nameId)
			{
				if (index == 0) {
					return child;
				}
				--index;
			}

			child = child.next;
		}
		// Reached only when the chain is exhausted, so child is null here. A negative index never
		// reaches 0 and also ends here.
		return child;
	}


	public int getLength() {
		int length = 0;
		DNode child = parentNode.first;
		while (child != null) {
			if (tagId == 0
				|| tagId == child.nameId)
			{
				++length;
			}
			child = child.next;
		}
		return length;
	}


	protected DChildrenList(DNode parentNode) {
		this(parentNode, null);
	}


	protected DChildrenList(DNode parentNode, String tagName) {
		super();
		this.parentNode = parentNode;
		// A null name or "*" means no filter. Other names are resolved in the owner document's
		// mode.
		if (tagName == null || "*".equals(tagName)) {
			this.tagId = 0;
		}
		else {
			int ns = parentNode.doc.mode;
			this.tagId = Names.table.getTagId(ns, tagName);
		}
	}

}
