package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A chain of boxes outside the normal flow (floats, positioned boxes), linked through next. Each
 * box's x and y are relative to the owner of the root. paintBelow paints their backgrounds before
 * the flow; paintAbove paints them whole after it, so they show over the flow's backgrounds.
 */
class BoxRoot {

    LayoutBox first, last;

    BoxRoot() {
    }

    LayoutBox firstBox() {
        return first;
    }

    /** Appends the chain that starts at box. */
    void addBox(LayoutBox box) {
        if (box == null) {
            return;
        }
        if (first == null) {
            first = box;
        } else {
            last.next = box;
        }
        // box may already head a chain. Following it makes last the real tail, so a later append
        // does not cut the chain off.
        last = box;
        while (last.next != null) {
            last = last.next;
        }
    }

    void clear() {
        first = last = null;
    }

    /** Whether box is to be painted; a subclass hides boxes in invisible containers. */
    protected boolean allInvisible(LayoutBox box) {
        return true;
    }

    protected void clipChildren(Graphics g, LayoutBox box) {
    }

    protected boolean isClipped(LayoutBox box, int x, int y) {
        return false;
    }

    void paintBelow(Graphics g) {
        for (LayoutBox b = first; b != null; b = b.next) {
            // Only boxes that have a style and are visible (flag 1) get a background here.
            if (b.style == null || (b.style.flags & 1) == 0 || !allInvisible(b)) {
                continue;
            }
            // A copy, so the clip set by clipChildren does not carry over to later boxes.
            Graphics g2 = g.create();
            clipChildren(g2, b);
            b.paintBackground(g2, g2.getClipBounds(), b.x, b.y, b.width, b.height, 0);
            g2.dispose();
        }
    }

    void paintAbove(Graphics g) {
        PaintOverlay oo = null;
        for (LayoutBox b = first; b != null; b = b.next) {
            if (!allInvisible(b)) {
                continue;
            }
            // One overlay serves all boxes. It is shifted with g to each box's origin and shifted
            // back, so it ends at the root's origin.
            if (oo == null) {
                oo = b.cssLayout.backgroundPainter;
            }
            Graphics g2 = g.create();
            clipChildren(g2, b);
            g2.translate(b.x, b.y);
            oo.translate(b.x, b.y);
            b.paint(g2);
            oo.translate(-b.x, -b.y);
            g2.dispose();
        }
    }

    /**
     * The last box of the chain (the one painted on top) that holds the point wins.
     */
    LayoutBox findBoxAt(int x, int y, Point p) {
        LayoutBox found = null;
        for (LayoutBox b = first; b != null; b = b.next) {
            // Half-open ranges: a point on the right or bottom edge lies outside.
            if (x >= b.x && x < b.x + b.width && y >= b.y && y < b.y + b.height
                    && !isClipped(b, x, y)) {
                found = b;
            }
        }
        if (found == null) {
            return null;
        }
        // Box x and y are relative to the root's owner, so the point is handed on in the found
        // box's own coordinates.
        return found.findBoxAt(x - found.x, y - found.y, p);
    }

    void layout(int width, int height) {
        layoutChildren(width, height);
    }

    void layoutChildren(int width, int height) {
    }
}
