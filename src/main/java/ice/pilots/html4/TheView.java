package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.views.AbstractView;

/**
 * The document's default view: geometry of the laid out boxes for scripts and search, focus,
 * and style changes.
 */
public class TheView implements AbstractView {

    private DDocument doc;
    private CSSLayout layout;

    public TheView(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
    }

    public org.w3c.dom.views.DocumentView getDocument() {
        return doc;
    }

    public CSSLayout getCssLayout() {
        return layout;
    }

    LayoutBox getBoxFor(DNode node) {
        return layout == null ? null : layout.findBoxFor(node);
    }

    /**
     * The node's box in document coordinates; all zero when it has none.
     */
    public void findBoundingBox(DNode node, Rectangle r) {
        r.x = r.y = r.width = r.height = 0;
        LayoutBox box = getBoxFor(node);
        if (box != null) {
            box.fillBounds(r);
        }
    }

    /** Moves the keyboard focus to the node; null takes it away. */
    public void giveFocus(DNode node) {
        FocusManager fm = layout == null ? null : layout.getFocusManager();
        if (fm != null) {
            fm.focusNode(node);
        }
    }

    /**
     * Returns true when the view has shown the change itself; false lets the document lay out
     * again.
     */
    public boolean handleStyleChange(DElement element, CssValue value) {
        return false;
    }

    public int getContentWidth() {
        return layout == null ? 0 : layout.getWidth();
    }

    public int getContentHeight() {
        return layout == null ? 0 : layout.getHeight();
    }

    public int getViewportWidth() {
        return viewDimension().width;
    }

    public int getViewportHeight() {
        return viewDimension().height;
    }

    private Dimension viewDimension() {
        Dimension d = new Dimension();
        if (layout != null && layout.layoutListener != null) {
            layout.layoutListener.getViewDimension(d);
        }
        return d;
    }

    /** The scroll position: the document point at the view's top left corner. */
    public void getClientOrigin(Point p) {
        p.x = p.y = 0;
        if (layout != null && layout.layoutListener != null) {
            layout.layoutListener.getScrollPosition(p);
        }
    }

    /** The view keeps no state of a document, so nothing is left over for the next one. */
    public void reset() {
    }

    public void release() {
        doc = null;
        layout = null;
    }
}
