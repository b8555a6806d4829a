package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Collects the rectangles of focused content while the page paints, at the origin that painting
 * has translated to, and at the end draws one dotted outline around each group of them.
 */
class PaintOverlay {

    private Vector rects = new Vector();
    /**
     * The sum of all translate calls since clear. It is added to each recorded rectangle, so all
     * of them share one coordinate space.
     */
    private int originX, originY;

    void clear() {
        rects.removeAllElements();
        // The origin resets as well, so the next page paint starts from 0,0.
        originX = originY = 0;
    }

    void translate(int dx, int dy) {
        originX += dx;
        originY += dy;
    }

    /** Records a rectangle given in the current painting coordinates. */
    void paint(ObjectBox box, int x, int y, int w, int h) {
        // Rectangles with no area are dropped.
        if (w > 0 && h > 0) {
            rects.addElement(new Rectangle(originX + x, originY + y, w, h));
        }
    }

    void paint(Graphics g) {
        if (rects.isEmpty()) {
            return;
        }
        Vector lines = new LineComputer(this, rects).lines;
        Vector polygons = new Polygons(this, lines).getPolygons();
        g.setColor(Color.black);
        for (int i = 0; i < polygons.size(); i++) {
            Polygon p = (Polygon) polygons.elementAt(i);
            for (int k = 0; k < p.npoints; k++) {
                // The last point joins the first, which closes the outline.
                int k2 = (k + 1) % p.npoints;
                drawDotted(g, p.xpoints[k], p.ypoints[k], p.xpoints[k2], p.ypoints[k2]);
            }
        }
    }

    private static void drawDotted(Graphics g, int x1, int y1, int x2, int y2) {
        // Steps by sign only, so only horizontal, vertical and 45-degree edges follow the line.
        int dx = Integer.signum(x2 - x1);
        int dy = Integer.signum(y2 - y1);
        int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        // Every second pixel is drawn: 0 to 6 gives pixels 0, 2, 4 and 6. A zero-length edge draws
        // one pixel.
        for (int i = 0; i <= n; i += 2) {
            g.fillRect(x1 + dx * i, y1 + dy * i, 1, 1);
        }
    }
}
