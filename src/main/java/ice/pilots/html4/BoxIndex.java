/*
 * Lays out a linked list of positioned boxes, starting at the inherited first field, each against
 * its containing block, and tracks the extent they cover. layoutChildren walks the list and finds
 * each box's containing block by skipping ancestors whose position code is 124. It then resolves
 * horizontal and vertical offsets, margins and size from style values, where -123456 marks auto,
 * lays out the box and grows width and height. isClipped, clipChildren and allInvisible walk the
 * ancestry of one box, honouring the clip rectangle or flag bit 1 of each ancestor whose position
 * code is not 124.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Collection of positioned boxes that are laid out against their containing block.
 */

class BoxIndex extends BoxRoot {

    /**
     * Bottom edge furthest down among the laid-out boxes, in the same coordinates as box.y; reset
     * to zero at the start of each layoutChildren call.
     */
    int height;
    /**
     * Right edge furthest out among the laid-out boxes, in the same coordinates as box.x; reset to
     * zero at the start of each layoutChildren call.
     */
    int width;

    /**
     * Scratch rectangle shared by every iteration of layoutChildren, so each iteration zeroes it
     * before filling it with the parent's bounds.
     */
    private Rectangle cellBounds = new Rectangle();

    /**
     * Returns true when (x, y) lies outside the clip rectangle of any ancestor whose position code
     * is not 124; the walk starts at the parent, so the box's own clip is not checked. Clip edges
     * are offset by the ancestor's x and y, and right and bottom are exclusive: for an ancestor at
     * x 10 with clip left 0 and right 50, x 60 is clipped and x 59 is not.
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
     * Narrows g's clip by the clip rectangle of every non-124 ancestor, starting at the parent;
     * Graphics.clipRect intersects with the current clip, so the area only ever shrinks.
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
     * Unlike the two walks above, this one starts at box itself. It returns false once a box with
     * a position code other than 124 has flag bit 1 clear, and true otherwise, including for a
     * null box.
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
     * pwidth and pheight are the fallback containing-block size, used when no containing block is
     * found or it is not an ElementLayout.
     */
    void layoutChildren(int pwidth, int pheight) {
        LayoutBox box;
        int containerWidth, containerHeight, start, end, marginStart, originX, originY;

        // The extent only grows as boxes are placed and never drops below zero.
        height = 0;
        width = 0;
        box = first;
        while (box != null) {
            containerWidth = pwidth; // width of the containing block
            containerHeight = pheight; // height of the containing block
            originX = 0;
            originY = 0;
            // With no parent, cellBounds stays at 0,0, so the box's static position is the origin.
            cellBounds.x = 0;
            cellBounds.y = 0;
            cellBounds.width = 0;
            cellBounds.height = 0;
            LayoutBox parent = box.parentBox;
            if (parent != null) {
                // The parent's bounds supply the static position used when left or top is auto.
                parent.fillBounds(cellBounds);
            }
            // find the containing block, skipping plain boxes
            while (parent != null) {
                if (parent.style.position == 124) {
                    parent = parent.parentBox;
                    continue;
                }
                // Origin comes from the containing box's bounds; cellBounds becomes relative to
                // the containing box's bounds.
                if (parent.style.position == 125) {
                    // A separate rectangle is used so that cellBounds, still holding the first
                    // parent's bounds, can be shifted by this one.
                    Rectangle pb = new Rectangle();
                    parent.fillBounds(pb);
                    originX = pb.x;
                    originY = pb.y;
                    cellBounds.x -= pb.x;
                    cellBounds.y -= pb.y;
                } else {
                    // Other containing boxes use their own x and y, and cellBounds is left
                    // unshifted.
                    originX = parent.x;
                    originY = parent.y;
                }
                // Only an ElementLayout containing block supplies a size; any other keeps pwidth
                // and pheight.
                if (parent instanceof ElementLayout) {
                    containerWidth = parent.width;
                    containerHeight = parent.height;
                }
                // The walk stops at the first ancestor whose code is not 124; if there is none,
                // the origin stays at 0,0.
                break;
            }
            box.prepareLayout();
            // first pass: horizontal layout
            start = box.style.left;
            end = box.style.right;
            marginStart = box.style.marginLeft;
            int marginEnd = box.style.marginRight;
            int size = box.style.width;
            // width given in percent
            if ((box.style.sizingFlags & 0x100000) != 0) {
                // Example: width 50 with the percent flag set, in a 400-pixel container, gives
                // 200.
                size = containerWidth * size / 100;
            }
            // avail is the space shared by left, right, the margins and the width: 400 minus
            // padding 5+5 and borders 1+1 gives 388.
            int avail = containerWidth - (box.style.paddingLeft + box.style.paddingRight +
                       box.style.borderLeftWidth + box.style.borderRightWidth);
            // check contradictions
            if (start == -123456 && end == -123456) { // left & right are auto
                start = cellBounds.x;
            }
            // With auto width, auto offsets become 0 so that the width can take up the rest of the
            // space.
            if (size == -123456) { // width is auto
                if (start == -123456) {
                    start = 0;
                }
                if (end == -123456) {
                    end = 0;
                }
            }
            // Auto margins are only resolved when left, right and width are all fixed; otherwise
            // they become 0.
            if (start == -123456 || end == -123456 || size == -123456) { // left | right | width is auto
                if (marginStart == -123456) {
                    marginStart = 0;
                }
                if (marginEnd == -123456) {
                    marginEnd = 0;
                }
            }
            // layout values
            if (marginStart == -123456 && marginEnd == -123456) { // margins are auto
                // Example: avail 388, left 0, right 0 and width 188 give margins of 100 each. The
                // chain below then reaches its last branch and recomputes right.
                marginStart = marginEnd = (avail - start - end - size) / 2;
            }
            if (marginStart == -123456) { // margin-left is auto
                marginStart = avail - start - end - size - marginEnd;
            } else if (marginEnd == -123456) { // margin-right is auto
                marginEnd = avail - start - end - size - marginStart;
            } else if (size == -123456) { // width is auto
                // Example: avail 388, left 10, right 20 and zero margins give 358. A maxWidth of
                // 300 caps this, and the 58 excess goes into left if right is set, otherwise into
                // right.
                size = avail - start - end - marginStart - marginEnd;
                if (size > box.maxWidth) {
                    if (box.style.right != -123456) { // right is set
                        start += size - box.maxWidth;
                    } else {
                        end += size - box.maxWidth;
                    }
                    size = box.maxWidth;
                } else if (size < box.minWidth) {
                    size = box.minWidth;
                }
            } else if (start == -123456) { // left is auto
                start = avail - size - end - marginStart - marginEnd;
            } else if (end == -123456) { // right is auto
                end = avail - start - size - marginStart - marginEnd;
            } else { // over-constrained: right is ignored
                end = avail - start - marginStart - marginEnd - size;
            }
            // boxLeft is relative to the containing block's origin; the resolved right is not used
            // beyond this point.
            int boxLeft = start + marginStart;
            int boxWidth = size;
            // second pass: vertical layout
            start = box.style.top;
            end = box.style.bottom;
            marginStart = box.style.marginTop;
            marginEnd = box.style.marginBottom;
            size = box.style.height; // height
            // height given in percent
            if ((box.style.sizingFlags & 8) != 0) {
                size = containerHeight * size / 100;
            }
            // Unlike the horizontal pass, padding and borders are subtracted from containerHeight
            // itself, after the percentage above has been taken from the full value.
            containerHeight -= box.style.paddingTop + box.style.paddingBottom +
                  box.style.borderTopWidth + box.style.borderBottomWidth;
            // check contradictions
            if (start == -123456) {
                // An auto top always takes the static y from cellBounds, whatever bottom is.
                start = cellBounds.y;
            }
            if (size == -123456 && end == -123456) { // bottom & height are auto
                end = 0;
            }
            if (size == -123456 || end == -123456) { // bottom | height is auto
                if (marginStart == -123456) {
                    marginStart = 0;
                }
                if (marginEnd == -123456) {
                    marginEnd = 0;
                }
            }
            // layout values
            if (marginStart == -123456 && marginEnd == -123456) { // margins are auto
                marginStart = marginEnd = (containerHeight - start - end - size) / 2;
            }
            if (marginStart == -123456) { // margin-top is auto
                marginStart = containerHeight - start - end - size - marginEnd;
            } else if (marginEnd == -123456) { // margin-bottom is auto
                marginEnd = containerHeight - start - end - size - marginStart;
            } else if (size == -123456) { // height is auto
                // -1 is passed on as the layout height and makes the size >= 0 fit step after
                // layout skip this box.
                size = -1; // out
            } else if (start == -123456) { // top is auto
                start = containerHeight - size - end - marginStart - marginEnd;
            } else if (end == -123456) { // bottom is auto
                end = containerHeight - start - size - marginStart - marginEnd;
            } else { // over-constrained: top is recomputed
                start = containerHeight - end - size - marginStart - marginEnd;
            }

            // The final position is the containing block's origin plus the resolved offset and the
            // leading margin.
            box.x = originX + boxLeft;
            box.y = originY + start + marginStart;

            // An OverlayLayout lays out its own content. Any other box gets a context sized to
            // boxWidth, the amount returned by clearBoth is added to its height, and the context
            // is recycled.
            if (box instanceof OverlayLayout) {
                ((OverlayLayout) box).layoutContent(boxWidth, size);
            } else {
                LayoutContext context = LayoutContext.obtain(0, boxWidth);
                box.layout(boxWidth, size, context);
                box.height += context.clearBoth(boxWidth);
                context.recycle();
            }
            // With a fixed height, taller content is moved up by the overflow when top was auto,
            // keeping the bottom edge in place, and shorter content is stretched to the height.
            // Example: height 100 with content 130 and auto top moves y up by 30.
            if (size >= 0) {
                if (box.height > size) {
                    if (box.style.top == -123456) {
                        box.y -= (box.height - size);
                    }
                } else {
                    box.height = size;
                }
            }

            // Boxes at negative positions never lower the extent.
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
