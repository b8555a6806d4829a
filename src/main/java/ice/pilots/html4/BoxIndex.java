package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Collection of positioned boxes that are laid out against their containing block.
 */

class BoxIndex extends BoxRoot {

    int height;
    int width;

    private Rectangle cellBounds = new Rectangle();

    /**
     * Walks the ancestors only, not the box itself, skipping display 124. The point is clipped
     * when it falls outside any ancestor's clip rectangle, measured from that ancestor's x/y.
     * Right and bottom edges are exclusive.
     */
    protected boolean isClipped(LayoutBox box, int x, int y) {
        box = box.getParent();
        while (box != null) {
            if (box.style.position != 124 && box.style.clip != null)
                if (x < box.x + box.style.clip.leftPx || y < box.y + box.style.clip.topPx ||
                        x >= box.x + box.style.clip.rightPx || y >= box.y + box.style.clip.bottomPx)
                    return true;
            box = box.getParent();
        }
        return false;
    }

    /**
     * Narrows the Graphics clip once per clipped ancestor (display 124 skipped). The narrowing
     * stays on g after return.
     */
    protected void clipChildren (Graphics g, LayoutBox box) {
        box = box.getParent();
        while (box != null) {
            if (box.style.position != 124 && box.style.clip != null)
                g.clipRect(box.x + box.style.clip.leftPx, box.y + box.style.clip.topPx,
                    box.style.clip.rightPx - box.style.clip.leftPx,
                    box.style.clip.bottomPx - box.style.clip.topPx);
            box = box.getParent();
        }
    }

    /**
     * Starts with the box itself. Returns true for null, or when every box in the chain has
     * display 124 or bit 1 set in flags.
     */
    protected boolean allInvisible(LayoutBox box) {
        while (box != null) {
            if (box.style.position != 124 && (box.style.flags & 1) == 0)
                return false;
            box = box.getParent();
        }
        return true;
    }

    boolean isEmpty() {
        return (first == null);
    }

    /**
     * Places each box against its containing block, with -123456 meaning auto. Width and height
     * end as the furthest right and bottom edges of any box. Example: containing width 500, no
     * padding or border, left 10, width 200, right auto: right = 290 and the box starts 10 from
     * the origin.
     */
    void layoutChildren(int pwidth, int pheight) {
        LayoutBox box;
        int d1, d2, d3, d4, d5, p1, p2;

        height = 0;
        width = 0;
        box = first;
        while (box != null) {
            d1 = pwidth; // width of the containing block
            d2 = pheight; // height of the containing block
            p1 = 0;
            p2 = 0;
            // Reset for every box. Without a parent it stays zero, so auto left and top resolve to
            // 0.
            cellBounds.x = 0;
            cellBounds.y = 0;
            cellBounds.width = 0;
            cellBounds.height = 0;
            LayoutBox parent = box.parentBox;
            if (parent != null) {
                parent.fillBounds(cellBounds);
            }
            // find the containing block, skipping plain boxes
            while (parent != null) {
                // Display 124 ancestors never act as the containing block. If all are 124, the
                // origin stays 0,0 and the size stays pwidth by pheight.
                if (parent.style.position == 124) {
                    parent = parent.parentBox;
                    continue;
                }
                // Origin comes from the containing box's bounds; cellBounds becomes relative to
                // the containing box's bounds.
                if (parent.style.position == 125) {
                    Rectangle pb = new Rectangle();
                    parent.fillBounds(pb);
                    p1 = pb.x;
                    p2 = pb.y;
                    cellBounds.x -= pb.x;
                    cellBounds.y -= pb.y;
                } else {
                    p1 = parent.x;
                    p2 = parent.y;
                }
                // Only an ElementLayout supplies its own size; otherwise pwidth and pheight
                // remain.
                if (parent instanceof ElementLayout) {
                    d1 = parent.width;
                    d2 = parent.height;
                }
                break;
            }
            box.prepareLayout();
            // first pass: horizontal layout
            d3 = box.style.left;
            d4 = box.style.right;
            d5 = box.style.marginLeft;
            int d6 = box.style.marginRight;
            int d7 = box.style.width;
            // width given in percent
            if ((box.style.sizingFlags & 0x100000) != 0) {
                // Truncates, e.g. 33 percent of 250 gives 82. Uses the full containing width,
                // before padding and border are removed.
                d7 = d1 * d7 / 100;
            }
            int avail = d1 - (box.style.paddingLeft + box.style.paddingRight +
                       box.style.borderLeftWidth + box.style.borderRightWidth);
            // check contradictions
            if (d3 == -123456 && d4 == -123456) { // left & right are auto
                // Only when both are auto does left take the static x.
                d3 = cellBounds.x;
            }
            if (d7 == -123456) { // width is auto
                if (d3 == -123456) {
                    d3 = 0;
                }
                if (d4 == -123456) {
                    d4 = 0;
                }
            }
            // Once any of these is auto, auto margins become 0. The centring branch below
            // therefore runs only when left, right and width are all set.
            if (d3 == -123456 || d4 == -123456 || d7 == -123456) { // left | right | width is auto
                if (d5 == -123456) {
                    d5 = 0;
                }
                if (d6 == -123456) {
                    d6 = 0;
                }
            }
            // layout values
            if (d5 == -123456 && d6 == -123456) { // margins are auto
                // Integer halving drops an odd pixel. With avail 300, width 101 and left and right
                // 0, each margin is 99. The over-constrained branch then sets right to 1.
                d5 = d6 = (avail - d3 - d4 - d7) / 2;
            }
            if (d5 == -123456) { // margin-left is auto
                d5 = avail - d3 - d4 - d7 - d6;
            } else if (d6 == -123456) { // margin-right is auto
                d6 = avail - d3 - d4 - d7 - d5;
            } else if (d7 == -123456) { // width is auto
                d7 = avail - d3 - d4 - d5 - d6;
                // Excess over maxWidth moves to the edge whose style is auto, keeping the box
                // against the edge that was set. Example: avail 500, right 0 set, maxWidth 300
                // gives left 200 and width 300.
                if (d7 > box.maxWidth) {
                    if (box.style.right != -123456) { // right is set
                        d3 += d7 - box.maxWidth;
                    } else {
                        d4 += d7 - box.maxWidth;
                    }
                    d7 = box.maxWidth;
                } else if (d7 < box.minWidth) {
                    d7 = box.minWidth;
                }
            } else if (d3 == -123456) { // left is auto
                d3 = avail - d7 - d4 - d5 - d6;
            } else if (d4 == -123456) { // right is auto
                d4 = avail - d3 - d7 - d5 - d6;
            } else { // over-constrained: right is ignored
                d4 = avail - d3 - d5 - d6 - d7;
            }
            // Right is not used for placement; only left plus margin-left.
            int boxLeft = d3 + d5;
            int boxWidth = d7;
            // second pass: vertical layout
            d3 = box.style.top;
            d4 = box.style.bottom;
            d5 = box.style.marginTop;
            d6 = box.style.marginBottom;
            d7 = box.style.height; // height
            // height given in percent
            if ((box.style.sizingFlags & 8) != 0) {
                d7 = d2 * d7 / 100;
            }
            // Percent height above already used the full height; only the remaining space excludes
            // padding and border.
            d2 -= box.style.paddingTop + box.style.paddingBottom +
                  box.style.borderTopWidth + box.style.borderBottomWidth;
            // check contradictions
            if (d3 == -123456) {
                // Unlike the horizontal pass, an auto top always takes the static y, whatever
                // bottom is.
                d3 = cellBounds.y;
            }
            if (d7 == -123456 && d4 == -123456) { // bottom & height are auto
                d4 = 0;
            }
            if (d7 == -123456 || d4 == -123456) { // bottom | height is auto
                if (d5 == -123456) {
                    d5 = 0;
                }
                if (d6 == -123456) {
                    d6 = 0;
                }
            }
            // layout values
            if (d5 == -123456 && d6 == -123456) { // margins are auto
                d5 = d6 = (d2 - d3 - d4 - d7) / 2;
            }
            if (d5 == -123456) { // margin-top is auto
                d5 = d2 - d3 - d4 - d7 - d6;
            } else if (d6 == -123456) { // margin-bottom is auto
                d6 = d2 - d3 - d4 - d7 - d5;
            } else if (d7 == -123456) { // height is auto
                // -1 lets layout pick the height and skips the fixed-height adjustment below.
                d7 = -1; // out
            } else if (d3 == -123456) { // top is auto
                d3 = d2 - d7 - d4 - d5 - d6;
            } else if (d4 == -123456) { // bottom is auto
                d4 = d2 - d3 - d7 - d5 - d6;
            } else { // over-constrained: top is recomputed
                d3 = d2 - d4 - d7 - d5 - d6;
            }

            box.x = p1 + boxLeft;
            box.y = p2 + d3 + d5;

            if (box instanceof OverlayLayout) {
                ((OverlayLayout) box).layoutContent(boxWidth, d7);
            } else {
                // Each obtained context is recycled right after use. clearBoth adds the height
                // needed to clear remaining floats.
                LayoutContext context = LayoutContext.obtain(0, boxWidth);
                box.layout(boxWidth, d7, context);
                box.height += context.clearBoth(boxWidth);
                context.recycle();
            }
            // With a fixed height, a shorter box is stretched. A taller one keeps its height, and
            // if top was auto it moves up by the overflow: height 100, content 130 gives y - 30.
            if (d7 >= 0) {
                if (box.height > d7) {
                    if (box.style.top == -123456) {
                        box.y -= (box.height - d7);
                    }
                } else {
                    box.height = d7;
                }
            }

            // Extents include the containing-block origin and only grow during the pass.
            if (box.x + box.width > width) {
                width = box.x + box.width;
            }
            if (box.y + box.height > height) {
                height = box.y + box.height;
            }
            box = box.next;
        }
    }

    BoxIndex() {
        width = 0;
        height = 0;
    }

}
