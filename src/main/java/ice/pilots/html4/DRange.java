package ice.pilots.html4;

import java.util.Hashtable;

/**
 * A range of document content between a start and an end boundary-point.
 */

public class DRange  {
    /**
     * A range of content between two boundary points, each a container node and an offset.
     */
    DDocument document;
    DNode commonAncestor;

    DNode startContainer;
    int startOffset;
    /**
     * Nodes on the path from the start container up to, but not including, the common ancestor;
     * the end path is kept in endNodes.
     */
    private Hashtable startNodes;

    DNode endContainer;
    int endOffset;
    private Hashtable endNodes;

    protected DRange(DDocument document) {
	startNodes = new Hashtable ();
	endNodes = new Hashtable ();
	this.document = document;
    }

    /**
     * Both points change before the ancestor is recomputed, so the paths are never built from half
     * of an update.
     */
    void setRange(DNode startContainer, int startOffset, 
		  DNode endContainer, int endOffset) {
	this.startContainer = startContainer;
	this.startOffset = startOffset;

	this.endContainer = endContainer;
	this.endOffset = endOffset;

	updateCommonAncestor();
    }

    /**
     * Determines whether the specified node is part of this range. 
     */

    boolean containsNode (DNode node ) {
	// Either boundary container counts as inside without checking offsets.
	if ((node == this.startContainer) || (node == this.endContainer)) {
	    return true;
	}

	// Walk up to the common ancestor; the first start or end path node
	// found among the siblings decides whether node is inside.

	while ((node != null) && (node != this.commonAncestor)) {
	    for (DNode sibling = node.prev; 
		 sibling != null;
		 sibling = sibling.prev) {
		// Looking back, meeting the end path first means node lies after the range, and meeting
		// the start path means it lies after the start.
		if (endNodes.get(sibling) != null) {
		    return false;
		} 

		if (startNodes.get(sibling) != null) {
		    return true;
		}
	    }

	    for (DNode sibling = node.next; 
		 sibling != null;
		 sibling = sibling.next) {
		// Looking forward, the rule is the mirror image: reaching the start path first means node
		// lies before the range.
		if (startNodes.get(sibling) != null) {
		    return false;
		} 

		if (endNodes.get(sibling) != null) {
		    return true;
		}
	    }
	    
	    node = node.parent;
	}

	return false;
    }

    /**
     * Both path tables are cleared first so a range whose containers share no ancestor keeps no
     * stale paths and contains nothing beyond its containers.
     */
    private void updateCommonAncestor() {
	this.startNodes.clear();
	this.endNodes.clear();
	this.commonAncestor = null;

	DNode endNode = null;
	DNode ancestor = this.startContainer;


	// For each ancestor of the start, walk up from the end; the first ancestor found on both paths
	// is the deepest common one.
	while (ancestor != null) {
	    endNode = this.endContainer;

            // Test whether ancestor also lies on the path from
            // endContainer up to the root.

	    while ((endNode != null) && (endNode != ancestor)) {
		endNode = endNode.parent;
	    }
	    if (endNode == ancestor) {
		this.commonAncestor = ancestor;
                //
                // normalizeBoundaries records the nodes on the paths from
                // start and end up to the common ancestor, so that later
                // the relationship between range and node can be found
                // without traversing the tree again.
	        //
		normalizeBoundaries ();
		return;
	    }

	    ancestor = ancestor.parent;
	}
    }

    private final void normalizeBoundaries() {
	if ((this.startContainer == null) || (this.endContainer == null) || (this.commonAncestor == null)) {
	    return;
	}

	// record the path from each boundary up to (not including) the
	// common ancestor, and the topmost node on each path
	DNode startAncestor = null;
	DNode node = this.startContainer;
	// The container is stored here as well, so it is recorded even when it is itself the common
	// ancestor and the loop does not run.
	this.startNodes.put (node, node);

	while (node != this.commonAncestor)  {
	    this.startNodes.put (node, node);
	    startAncestor = node;
	    node = node.parent;
	}
	
	DNode endAncestor = null;
	node = this.endContainer;
	this.endNodes.put (node, node);

	while (node != this.commonAncestor)  {
	    this.endNodes.put (node, node);
	    endAncestor = node;
	    node = node.parent;
	}

	// When both boundaries are inside the same child of the ancestor (and are not the same node),
	// ordering is not checked.
	if ((startAncestor != endAncestor) || (this.startContainer == this.endContainer))  {
	    // look for startAncestor among the following siblings of endAncestor
	    for (node = endAncestor; (node != null) && (node != startAncestor); node = node.next)  {
	    }

	    // Same container with offsets in order needs no swap; reversed offsets in one container
	    // fall through, but with equal top nodes no swap is made.
	    if ((this.startContainer == this.endContainer) && (this.startOffset <= this.endOffset)) {
		return;
	    }

	    // Reaching startAncestor from endAncestor by next links means the end lies before the
	    // start in sibling order.
	    if (node == startAncestor)  {
		/* the range is out of order: swap start and end
		 * so endContainer is after startContainer ...
		 */

		DNode container = this.startContainer;
		this.startContainer = this.endContainer;
		this.endContainer = container;

		int offset = this.startOffset;
		this.startOffset = this.endOffset;
		this.endOffset = offset;
		
		/* swap start and end collection data, used by containsNode() ...
		 */
		Hashtable nodes = this.startNodes;
		// The path tables are swapped too, so each table still matches its own boundary.
		this.startNodes = this.endNodes;
		this.endNodes = nodes;
	    }
	}
    }

    /**
     * The deepest Node which completely encloses this range.
     */

    DNode getCommonAncestor() {
	return this.commonAncestor;
    }

    private final void appendText (DNode node, StringBuffer sb)  {

	if (node == null) {
	    return;
	}

	if (node instanceof DTextNode)  {
            DTextNode textNode = (DTextNode) node;

	    if (node == startContainer)  {
		// Text in the start container is taken from the offset to the end, and text in the end
		// container from 0 to the offset.
		sb.append(textNode.chars, startOffset, 
			  textNode.getLength() - startOffset);
	    } else if (node == endContainer) {
		sb.append(textNode.chars, 0, endOffset);
	    } else {
		sb.append(textNode.chars);
	    }

	    return;
	}

	DNode child = node.first;

	// On the start path, children before the one on the path are skipped, and all children from it
	// onwards are taken.
	if (startNodes.get(node) != null)  {
		while ((child != null) && (startNodes.get(child) == null)) {
 			child = child.next;
 		}

		while (child != null)  {
			appendText(child, sb);
			child = child.next;
		}
	
		return;
	}

	// On the end path, children are taken up to and including the one on that path.
	if (endNodes.get(node) != null) {
		while (child != null) {
			appendText(child, sb);
			if (endNodes.get(child) != null) {
				return;
			}
			child = child.next;
		}

		return;
	}
	
	while (child != null) {
		appendText(child, sb);
		child = child.next;
	}
    }

    /**
     * Convert range selection object to string.
     * This string-conv function will return the text value
     * for the selected range.
     *
     */ 

    public String toString() {
	if ((this.startContainer == null) || 
	    (this.endContainer == null) || 
	    (this.commonAncestor == null)) {
	    // A range with no common ancestor has no text, and null is returned rather than "".
	    return null;
	}

	if (this.startContainer == this.endContainer) {
	    DNode startNode = this.startContainer;

	    if (startNode instanceof DTextNode) {
		DTextNode textNode = (DTextNode) startNode;
		// Inside one text node the text is the span between the offsets, e.g. offsets 2 and 5 give
		// 3 chars.
		return new String(textNode.chars, this.startOffset, 
				  this.endOffset-this.startOffset);
	    }

	    return null;
	}

	StringBuffer sb = new StringBuffer();

	// Only the children of the common ancestor between the start path and the end path are walked.
	DNode child = this.commonAncestor.first;

	while (child != null)  {

	    if (startNodes.get(child) != null) {
		break;
	    }

	    child = child.next; 
	}

	while (child != null) {
	    appendText(child, sb);

	    if (endNodes.get(child) != null) {
		break;
	    }

	    child = child.next;
	}

	// An empty result is returned as null, matching the other empty cases.
	if (sb.length() == 0) {
	    return null;
	} else {
	    return sb.toString();
	}
    }

    /* Set the ending boundary-point of this range.
     */
    void setEnd(DNode endContainer, int endOffset) {
	this.endContainer = endContainer;
	this.endOffset = endOffset;
	// Update other info ...

	updateCommonAncestor();
    }

    /* Set the starting boundary-point of this range.
     */
    void setStart(DNode startContainer, int offset) {
	this.startContainer = startContainer;
	this.startOffset = offset;

	updateCommonAncestor();
    }

    /**
     * Clears this range.
     */

    public void empty ()  {
	// A cleared range makes toString return null and containsNode return false for any node.
	this.commonAncestor = null;
	this.endContainer = null;
	this.startContainer = null;

	this.startNodes.clear();
	this.endNodes.clear();
    }
}
