/*
 * Lays out and paints one replaced object inside the CSS layout by handing the drawing to an
 * ObjectPainter, which the constructor links back to this box. updateSize sets width and height
 * from the parent's computed style, or from the painter's native size scaled by zoom, and passes
 * them to the painter. paintContent then places the box vertically, draws the painter through the
 * layout's paint callback and outlines any focused image-map area. attachTo listens for focus and
 * blur on each area of the image map the element refers to, and release removes those listeners
 * and unlinks the painter.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class ObjectBox extends LayoutBox implements EventListener {
	private int height, width;
	private int offsetY;
	private boolean hasTrailingSize = false;
	private boolean hasLeadingZero = true;
	private ObjectPainter painter;
	private DAreaElement area = null;

	private final void paintArea(Graphics g, DAreaElement ae) {
		int coords [];

		// Negative coordinates are percentages of the box: -50 against a width of 200 gives 100.
		if (!ae.parseCoords())
			return ;
		coords = ae.coordValues;

		String shape = ae.getShape();

		g.setColor(Color.lightGray);
		g.setXORMode(Color.black);

		if (shape == null || shape.equalsIgnoreCase("rect")) {
			int	x1, x2, y1, y2;

			x1 = coords[0];
			if (x1 < 0)
				x1 = -x1 * width / 100;
			y1 = coords[1];
			if (y1 < 0)
				y1 = -y1 * height / 100;
			x2 = coords[2];
			if (x2 < 0)
				x2 = -x2 * width / 100;
			y2 = coords[3];
			if (y2 < 0)
				y2 = -y2 * height / 100;

			g.drawRect(x1, y1, x2-x1, y2-y1);
		}
		else if (shape.equalsIgnoreCase("circle")) {
			int	x1, y1, r;

			x1 = coords[0];
			if (x1 < 0)
				x1 = -x1 * width / 100;
			y1 = coords[1];
			if (y1 < 0)
				y1 = -y1 * height / 100;
			r = coords[2];
			// A percentage radius is taken from the smaller of width and height.
			if (r < 0) {
				if (width < height)
					r = -r * width / 100;
				else
					r = -r * height / 100;
			}

			g.drawOval(x1-r, y1-r, 2*r, 2*r);
		}
		else if (shape.equalsIgnoreCase("poly")) {
			int	i, lastx, lasty;
			int firstx, firsty;

			i = 0;
			firstx = coords[i++];
			if (firstx < 0)
				firstx = -firstx * width / 100;
			firsty = coords[i++];
			if (firsty < 0)
				firsty = -firsty * height / 100;
			lastx = firstx;
			lasty = firsty;

			while(i < coords.length) {
				int x, y;

				x = coords[i++];
				if (x < 0)
					x = -x * width / 100;
				y = coords[i++];
				if (y < 0)
					y = -y * height / 100;
				g.drawLine(lastx, lasty, x, y);
				lastx = x;
				lasty = y;
			}
			// Close the shape.
			g.drawLine(lastx, lasty, firstx, firsty);
		}
	}

	/* ObjectPainter uses this to schedule a repaint. */
	public void reqRepaint() {
	    // The rectangle is widened by flowDepth on every side: position (10, 20), size 30×40 and
	    // flowDepth 2 request (8, 18, 34, 44).
	    Point p = new Point();

		findAbsolutePosition(p);
		if (cssLayout != null && cssLayout.layoutListener != null) {
			int x = cssLayout.flowDepth;
			int y = cssLayout.flowDepth;
			cssLayout.layoutListener.reqRepaint(p.x - x, p.y - y,
					width + (x * 2),
					height + (y * 2));
		}
	}

	/* ObjectPainter uses this to schedule a reflow. */
	public void reqReflow() {
		super.reqReflow();
	}

	public void invalidate() {
		super.invalidate();
	}

	void paintContent(Graphics g, int x0, int y0,
			int availHeight, int baseline) {
		ComputedStyle parentStyle = parentBox.style;

		// Position in vertical direction
		offsetY = baseline - height;
		// offsetY starts as baseline - height, which puts the bottom on the baseline: baseline 30
		// and height 20 give 10. Two verticalAlign values instead put the top at 0 or the bottom
		// at baseline + availHeight. findAbsolutePosition adds offsetY, so positions follow the
		// last paint.
		if (parentStyle.verticalAlign == 16)
			offsetY = 0;
		else if (parentStyle.verticalAlign == 17)
			offsetY = baseline + availHeight - height;

		// The child Graphics is clipped and translated to the box, so the painter and the area
		// outline draw from (0, 0). It is disposed afterwards.
		Graphics gc = g.create(x0, offsetY, width, height);
		cssLayout.paintCallback(gc, painter);

		if (area != null)
			paintArea(gc, area);

		gc.dispose();

		// When the parent style's flag value 2 is set, the background painter also paints the same
		// rectangle.
		if ((parentStyle.flags & 2) != 0)
			cssLayout.backgroundPainter.paint(this, x0, offsetY, width, height);
	}

	int computeOffset(int x0, int y0) {
		// Packs marginBottom (the descent) into the high 16 bits: marginBottom 3, marginTop 2,
		// height 20 gives 196630.
		int baselineOffset = style.marginTop + height;
		return (style.marginBottom << 16) + baselineOffset;
	}

	/*
	 ****************************************************
	 *		Width and height management
	 *		=========================
	 */
	int writeOptions(int[] buff, int buffPtr) {
		// Writes at most the two entries that updateSize counted and returns that count, so
		// updateSize must run before this.
		if (hasLeadingZero)
			buff[buffPtr++] = 0;
		if (hasTrailingSize)
			buff[buffPtr++] = width;
		return super.entryCount;
	}

	int updateSize() {
		ComputedStyle parentStyle = parentBox.style;

		// A painter that is an AWT Component is kept on the parent style's font. The identity
		// check skips setFont when the font is already that object.
		if ((painter instanceof Component) &&
				((Component)painter).getFont() != parentStyle.getFont()) {
			((Component)painter).setFont(parentStyle.getFont());
		}
		LayoutBox box;
		// Finds the nearest ElementLayout ancestor, whose content size is the base for
		// percentages. The result is null when there is none.
		for (box = parentBox;
				box != null && box instanceof ElementLayout == false;
				box = box.parentBox) {
			/*NOP*/
		}

		/*
		 **************************************************
		 **** Horizontal sizing
		 *****************
		 */
		int nativeWidth = painter.getWidth();
		int nativeHeight = painter.getHeight();

		// A non-negative style width wins. With the percentage flag and an ancestor, 50 against a
		// contentWidth of 400 gives 200. Otherwise the native width is scaled by zoom, where 256
		// means unscaled: a native 100 at zoom 512 gives 200. When the painter reports no width,
		// 10 is used.
		if ( parentStyle.width >= 0) {
			if( ( box != null) && ( ( parentStyle.sizingFlags & 0x100000) != 0 ) ) {
				/* Alas also handle % */
				width = ( parentStyle.width * box.contentWidth) / 100;
				super.boxWidth = width;
			} else {
				width = parentStyle.width;
				super.boxWidth = width;
			}
		} else {
			if (nativeWidth > 0) {
				width = (nativeWidth * cssLayout.zoom) >> 8;
				super.boxWidth = width;
			}
			else {
				width = 10;
				super.boxWidth = 10;
			}
		}

		/*
		 **************************************************
		 **** Vertical sizing
		 *****************
		 */
		if (parentStyle.height >= 0) {
			// A percentage height needs a known ancestor content height. When that height is
			// negative, the native height or 10 is used as if no height were set.
			if ((box != null) && ((parentStyle.sizingFlags & 8) != 0)) {
				if (box.contentHeight >= 0) {
					height = (parentStyle.height * box.contentHeight) / 100;
				} else {
					if (nativeHeight > 0)
						height = (nativeHeight * cssLayout.zoom) >> 8;
					else
						height = 10;
				}
			} else
				height = parentStyle.height;
		} else {
			if (nativeHeight > 0)
				height = (nativeHeight * cssLayout.zoom) >> 8;
			else
				height = 10;
		}

		/* Update the size of the content. */
		painter.setSize(width, height);
		// entryCount counts what writeOptions will write: one for the leading zero and one for the
		// trailing width.
		super.entryCount = 0;
		if (hasLeadingZero)
			super.entryCount++;
		if (hasTrailingSize)
			super.entryCount++;
		return super.entryCount;
	}

	void release() {
		// Remove DOM eventlisteners for each AREA in an image map.
		DMapElement map = getImageMap();
		if (map != null) {
			for (int i = 0; i < map.getAreas().getLength(); i++) {
				DAreaElement areaNode = (DAreaElement)map.getAreas().item(i);
				areaNode.removeEventListener("focus", this, false);
				areaNode.removeEventListener("blur", this, false);
			}
		}

		super.release();
		area = null;
		if (painter != null) {
			painter.setBox(null);
			painter = null;
		}
	}

	LayoutBox findBoxAt(int x0, int y0, Point result) {
		result.x = x0;
		result.y = y0 - style.marginTop;
		return this;
	}

	void fillBounds(Rectangle dest) {
		Point p = new Point();

		findAbsolutePosition(p);
		dest.x = p.x;
		dest.y = p.y;
		dest.width = width;
		dest.height = height;
	}

	public void findAbsolutePosition(Point pos) {
		pos.y += offsetY;
		if (parentBox != null)
			parentBox.findAbsolutePosition(pos);
	}

	DNode findNodeAt(int x, int y) {
		DMapElement map = getImageMap();
		if (map != null) {
			// Areas are hit-tested in map order and the first match wins. With no hit or no map,
			// the element's target node is returned.
			for (int i = 0; i < map.getAreas().getLength(); i++) {
				DAreaElement areaNode = (DAreaElement)map.getAreas().item(i);
				if (areaNode.hitTest(x, y, width, height)) {
					return areaNode;
				}
			}
		}
		return findTargetNode();
	}

	/* Overrides */
	DNode findTargetNode() {
		if (parentBox == null)
			return null;
		return parentBox.findTargetNode();
	}

	private DMapElement getImageMap() {
		// If we see USEMAP attribute, return the DMapElement it refers to.
		DNode dn = findTargetNode();
		if (dn != null && dn instanceof DElement) {
			DElement el = (DElement)dn;
			String href = el.getAttributeById(112);
			// A value of at least two characters loses its first character before the lookup, so
			// "#nav" looks up "nav". A named item that is not a map yields null.
			if (href != null && href.length() > 1) {
				href = href.substring(1);
				DMapElement map = null;
				try {
					map = (DMapElement)el.doc.getMaps().namedItem(href);
				}
				catch (ClassCastException ex) { /*ignore*/ }
				return map;
			}
		}
		return null;
	}

	/*
	 **************************************************
	 **** Implements eventListener
	 ********************
	 */
	public void handleEvent(Event event) {
		DOMEvent e = (DOMEvent)event;
		if (e.target instanceof DAreaElement) {
			// Focus on an area is shown only while the layout's focused box is this box's focus
			// box. Any other event on an area clears an outline that is showing.
			if (e.typeId == DOMEvent.FOCUS && cssLayout.focusedBox == findFocusBox()) {
				area = (DAreaElement)e.target;
				reqRepaint();
			}
			else if (area != null) {
				area = null;
				reqRepaint();
			}
		}
	}

	/*
	 **************************************************
	 **** Element attachments
	 ********************
	 */
	void attachTo(LayoutBox elem) {
		super.attachTo(elem);
		style = elem.style;

		// Add DOM eventlisteners for each AREA in an image map.
		// That way I know when 'focus' events are dispatched to an area.
		DMapElement map = getImageMap();
		if (map != null) {
			for (int i = 0; i < map.getAreas().getLength(); i++) {
				DAreaElement areaNode = (DAreaElement)map.getAreas().item(i);
				areaNode.addEventListener("focus", this, false);
				areaNode.addEventListener("blur", this, false);
			}
		}

		Color c = elem.style.color;
		if (c != null)
			painter.setForeground(c);
		c = elem.style.backgroundColor;
		if (c != null)
			painter.setBackground(c);
	}

	ObjectBox(ObjectPainter p, CSSLayout l) {
		super(l);
		painter = p;
		// Links painter and box both ways. release clears the painter's link again.
		p.setBox(this);
		width = height = offsetY = 0;
		area = null;
	}
}
