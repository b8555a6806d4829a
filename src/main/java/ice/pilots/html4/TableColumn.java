/*
 * Represents a column or a column group in table layout. A group keeps its own singly linked list
 * of plain column children, which addChild appends in order and release frees along with the
 * group. span comes from the span attribute and is at least 1; for a group it is replaced by the
 * number of child elements when there are any.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TableColumn extends LayoutBox {

    int span;

    boolean isColgroup = false;

    LayoutBox lastChild;

    LayoutBox firstChild;

    private DElement element;

    public String toString() {
        return "tablecol" + super.toString();
    }

    /**
     * Only plain columns added to a group are linked in, and anything else is ignored. This column
     * is returned either way.
     */
    LayoutBox addChild(LayoutBox child) {

        if (child instanceof TableColumn) {
            if (isColgroup && !((TableColumn)child).isColgroup) {
                if (firstChild == null) {
                    lastChild = child;
                    firstChild = child;
                    child.next = null;
                } else {
                    lastChild.next = child;
                    child.next = null;
                    lastChild = child;
                }
                child.setParent(this);
            }
        }
        return this;
    }

    DNode getElement() {
        return element;
    }

    LayoutBox getFirstChild() {
        return firstChild;
    }

    void release() {
        LayoutBox current = firstChild;
        LayoutBox next;

        while (current != null) {
            next = current.next;
            current.release();
            current = next;
        }

        firstChild = lastChild = null;

        super.release();
        element = null;
    }

    TableColumn(DElement element, ComputedStyle style, CSSLayout links, boolean isColgroup) {
        super(style, links);
        span = 1;
        this.element = element;
        this.isColgroup = isColgroup;

        int cnum = element.getAttributeAsInt("span");
        // A zero or negative span becomes 1.
        if (cnum <= 0)
            span = 1;
        else
            span = cnum;

        if (isColgroup) {
            // For a colgroup, any child elements override span. DOM child lists count every node
            // type, so only element nodes are counted.
            NodeList list = element.getChildNodes();
            int num = 0;
            for (int i = 0; i < list.getLength(); i++)
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                    num++;

            // Example: a group with span 3 and two child elements gets span 2.
            if (num > 0)
                span = num;
        }

    }

}
