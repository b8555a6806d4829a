package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * A component that shows a laid out document and can scroll it.
 */
public interface DocumentView {

    /** Whether the document point is inside the visible part. */
    boolean isVisibleOnScreen(int x, int y);

    void setScrollPosition(int x, int y);

    /**
     * Callers pass a fresh Point and use the returned one.
     */
    Point getScrollPosition(Point p);

    /** The size of the visible part. */
    Dimension getViewDimension(Dimension d);

    /** The size of the whole document. */
    Dimension getDocumentDimension(Dimension d);

    boolean doesAutoRepaint();

    void setAutoRepaint(boolean state);

    void beginAutoLayout();

    void endAutoLayout();
}
