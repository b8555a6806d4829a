package ice.pilots.html4;

import java.awt.Point;

/**
 * The outer class of the focus outline helpers, under whose name LineComputer and Polygons refer
 * to their line and point types.
 */
class OutlinePainter {

    /**
     * The top-level class has to be named in full, since the simple name MyLine here means this
     * nested class.
     */
    static class MyLine extends ice.pilots.html4.MyLine {
        MyLine(PaintOverlay o, int x, int y, int x2, int y2) {
            super(o, x, y, x2, y2);
        }

        MyLine(PaintOverlay o, Point a, Point b) {
            super(o, a, b);
        }
    }

    static class Polygons {
        /** A point of the outline and its two neighbours on it. */
        static class PointNode {
            final String key;
            final Point[] neighbors = new Point[2];

            /**
             * The owner is not kept.
             */
            PointNode(Object owner, String key) {
                this.key = key;
            }
        }
    }
}
