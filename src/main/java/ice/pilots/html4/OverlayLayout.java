package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

// element layout that paints and hit-tests an extra overlay box tree
// on top of its normal content

class OverlayLayout extends ElementLayout {
    /**
     * Boxes added here are painted after the normal content and hit-tested before it.
     */
    private BoxRoot overlay = new BoxRoot();

    public void paint(Graphics g) {
	super.paint(g);
	overlay.paintBelow(g);
	overlay.paintAbove(g);
    }
    
    // lays out the content and moves a pending box, if any, into the
    // overlay tree
    
    void layoutContent(int parentWidth, int parentHeight) {
	// Clears the overlay before each layout, so a pending box from an earlier layout does not
	// linger.
	overlay.clear();
	LayoutContext parentContext = LayoutContext.obtain(0, parentWidth);
	super.layout(parentWidth, parentHeight, parentContext);
	// height grows by whatever height the temporary context still holds after layout.
	height += parentContext.clearBoth(parentWidth);
	LayoutBox pending = parentContext.getFloatHead();
	if (pending != null) {
	    overlay.addBox(pending);
	}
	parentContext.recycle();
    }
 
    LayoutBox findBoxAt(int x, int y, Point p) {
	LayoutBox box = overlay.findBoxAt(x, y, p);
	if (box == null) {
	    box = super.findBoxAt(x, y, p);
	}
	return box;
    }

    void resetLayout() {
	super.resetLayout();
    }
    
    OverlayLayout(DElement rootNode, ComputedStyle rootStyle, CSSLayout peerLayout, byte overlay)
    {
	super(rootNode, rootStyle, peerLayout, overlay);
	// Replaces the overlay created by the field initializer.
	this.overlay = new BoxRoot();
    }
}
