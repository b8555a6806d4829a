/*
 * Calls a CSS layout makes on its host view: requests for reflow, repaint or clearing, offscreen
 * images, cursor and scroll position, view size, and begin/end auto-layout notices.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public interface CSSLayoutListener {

    void reqReflow();

    void reqRepaint();

    void reqRepaint(int x, int y, int width, int height);

    void reqClear();

    Image createImage(int width, int height);

    /**
    * Set the cursor to the requested type.
    */
    void setCursor(int type);

    void setScrollPosition(int x, int y);

    void setPreScrollPosition(int x, int y);
    /**
    * Fetch the view dimension information.
    */
    Dimension getViewDimension(Dimension dimension);

    Point getScrollPosition(
        Point point
    );

    void beginAutoLayout();
    void endAutoLayout();

}
