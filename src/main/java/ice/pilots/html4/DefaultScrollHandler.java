/*
 * Turns scroll requests into positions on a DocumentView. A point request moves only when the
 * point is off screen, and it leaves a margin between the point and the view edge. A code request
 * moves by a line, by a page, or to either end. Every target passes through clamp before
 * setScrollPosition. After dispose the view is null, so no further request may be made.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Scrolls at once: 20 pixels a line, one view height a page, kept inside the document.
 */
public class DefaultScrollHandler implements ScrollHandler {

    static final int LINE = 20;

    protected DocumentView view;

    public DefaultScrollHandler(DocumentView view) {
        this.view = view;
    }

    public void scrollRequest(int x, int y) {
        if (view.isVisibleOnScreen(x, y)) {
            return;
        }
        Point p = view.getScrollPosition(new Point());
        Dimension d = view.getViewDimension(new Dimension());
        int sx = p.x, sy = p.y;
        // Example: with scroll x 100 and view width 400, point x 600 lies right of 500. So sx =
        // 600 - 400 + 20 = 220, which puts the point 20 pixels inside the right edge.
        if (x < p.x || x > p.x + d.width) {
            sx = x < p.x ? x - LINE : x - d.width + LINE;
        }
        if (y < p.y || y > p.y + d.height) {
            // Below the view the margin is two lines: y 900, with scroll y 0 and height 600, gives
            // 900 - 600 + 40 = 340.
            sy = y < p.y ? y - LINE : y - d.height + 2 * LINE;
        }
        scrollTo(sx, sy);
    }

    public void scrollRequest(int code) {
        Point p = view.getScrollPosition(new Point());
        Dimension d = view.getViewDimension(new Dimension());
        int x = p.x, y = p.y;
        switch (code) {
            // Codes 1 and 2 move up or down a line, 3 and 4 move left or right, 5 and 6 move a
            // page, 7 goes to the top, and 8 goes to the document height, which clamp reduces to
            // the last full view. Any other code does nothing.
            case 1: y -= LINE; break;
            case 2: y += LINE; break;
            case 3: x -= LINE; break;
            case 4: x += LINE; break;
            case 5: y -= d.height; break;
            case 6: y += d.height; break;
            case 7: y = 0; break;
            case 8: y = view.getDocumentDimension(new Dimension()).height; break;
            default: return;
        }
        scrollTo(x, y);
    }

    /** The target position kept inside the document. */
    protected Point clamp(int x, int y) {
        Dimension doc = view.getDocumentDimension(new Dimension());
        Dimension d = view.getViewDimension(new Dimension());
        // max is applied last, so a document smaller than the view yields 0 rather than a negative
        // position. For example, a document 300 high in a view 500 high gives min -200, then 0.
        x = Math.max(0, Math.min(x, doc.width - d.width));
        y = Math.max(0, Math.min(y, doc.height - d.height));
        return new Point(x, y);
    }

    protected void scrollTo(int x, int y) {
        Point t = clamp(x, y);
        view.setScrollPosition(t.x, t.y);
    }

    public void dispose() {
        view = null;
    }
}
