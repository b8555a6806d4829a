/*
 * Wraps a floating box so it takes no space where it appears in the flow, and hands the wrapped
 * child to the nearest enclosing box of kind 1 during reflow; the constructor builds the child,
 * and position lookups go through enclosing table cells or overlay layouts.
 */
package ice.pilots.html4;

import java.awt.Point;

/**
 * A thin wrapper around a floating layout box.
 */
class FloatBox extends LayoutBox {
	private LayoutBox child;
	private DElement e;

	public String toString() {
		String s = "NoNode";
		DNode n = getElement();
		if (n != null) {
			s = n.toString();
		}
		return new StringBuffer("floatbox[").append(s).append("]").toString();
	}

	/**
	 * Hands the wrapped box to the nearest enclosing element layout.
	 */
	int reflow(int width, int height) {
		LayoutBox clp = parentBox;
		// Climbs parents to the first box of kind 1, which is cast to ElementLayout; returning 0
		// leaves the float no size in its own flow.
		while (clp != null && clp.kind() != 1) {
			clp = clp.parentBox;
		}
		if (clp != null) {
			(( ElementLayout )clp).setTrailingBox(child);
		}
		return 0;
	}

	int kind() {
		return 2;
	}

	DNode getElement() {
		return e;
	}

	LayoutBox getChild() {
		return child;
	}

	void clear() {
		super.clear();
		e = null;
		if (child != null) {
			child.clear();
			child = null;
		}
	}

	void findAbsolutePosition(Point p) {
		LayoutBox clp = parentBox;
		// This box's own x and y are never added. Offsets come from the enclosing TableCell, plus
		// its vertical offset and its ancestors, or from an OverlayLayout. If neither is found, p
		// is unchanged.
		while (clp != null) {
			if (clp instanceof TableCell) {
				p.x += clp.x;
				p.y += clp.y;
				TableCell tc = (TableCell) clp;
				p.y += tc.verticalOffset;
				if (clp.parentBox != null) {
					clp.parentBox.findAbsolutePosition(p);
				}
				break;
			} else if (clp instanceof OverlayLayout) {
				clp.findAbsolutePosition(p);
				break;
			}
			clp = clp.parentBox;
		}

	}

	FloatBox(DElement e, LayoutBox b) {
		super(new ComputedStyle(b.style), b.cssLayout);
		this.e = e;
		// A kind 1 box is used directly. Otherwise b is wrapped in a new ElementLayout, and child
		// becomes whatever addChild returns.
		if (b.kind() == 1) {
			child = b;
		} else {
			child = new ElementLayout(e, b.style, b.cssLayout, (byte)0 );
			child = child.addChild(b);
		}
		this.child.setParent(this);
		height = 0;
		width = 0;
		maxWidth = 0;
		minWidth = 0;
		minRemWidth = 0;
		phase = 0;
		phase = 1;
	}

}
