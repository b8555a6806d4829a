package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * The base of every box in the layout tree. A block child's x and y are relative to its parent;
 * an inline box's x is its offset in the row of its container and its y stays 0.
 */
class LayoutBox implements ImageObserver {

    ComputedStyle style;
    CSSLayout cssLayout;

    /** The parent box; next links the siblings, and also the chains of BoxRoot and LayoutContext. */
    LayoutBox parentBox, next;

    int x, y, width, height;
    int minWidth, maxWidth;
    int minRemWidth, phase;

    /** The content size of an ElementLayout while its inline row is laid out; -1 when unknown. */
    int contentWidth, contentHeight;

    /** Inline protocol: the number of breaks this box gives, and its advance along the row. */
    int entryCount, boxWidth;

    /** Pseudo styles of the element: 1 first-line, 2 first-letter, 4 dynamic. */
    byte pseudo;

    /**
     * The border widths are zeroed on the passed style object itself, so every box that shares
     * that style sees the change.
     */
    LayoutBox(ComputedStyle style, CSSLayout cssLayout) {
        this.style = style;
        this.cssLayout = cssLayout;
        // As in BoxFactory, a side whose border style is none (8) has no width; this also covers
        // the styles copied for anonymous boxes.
        if (style != null) {
            if (style.borderTopStyle == 8) {
                style.borderTopWidth = 0;
            }
            if (style.borderBottomStyle == 8) {
                style.borderBottomWidth = 0;
            }
            if (style.borderLeftStyle == 8) {
                style.borderLeftWidth = 0;
            }
            if (style.borderRightStyle == 8) {
                style.borderRightWidth = 0;
            }
        }
    }

    /**
     * This box starts without a style; attachTo later gives it the parent's.
     */
    LayoutBox(CSSLayout cssLayout) {
        this.cssLayout = cssLayout;
    }

    /** 0 inline, 1 block, 2 float. */
    int kind() {
        return 0;
    }

    /*
     * Children
     */

    /**
     * Adds a child and returns the box that takes the next children; a leaf keeps none.
     */
    LayoutBox addChild(LayoutBox child) {
        // The base box keeps no child and stays the box that takes the next ones.
        return this;
    }

    /**
     * A box without a style takes the parent's style object itself, not a copy, so parent must not
     * be null in that case.
     */
    void attachTo(LayoutBox parent) {
        parentBox = parent;
        if (style == null) {
            style = parent.style;
        }
    }

    void setParent(LayoutBox parent) {
        parentBox = parent;
    }

    LayoutBox getParent() {
        return parentBox;
    }

    LayoutBox getFirstChild() {
        return null;
    }

    /*
     * Nodes
     */

    DNode getElement() {
        return null;
    }

    /**
     * The node events go to: the box's own node, else its parent's.
     */
    DNode findTargetNode() {
        DNode n = getElement();
        if (n == null && parentBox != null) {
            return parentBox.findTargetNode();
        }
        return n;
    }

    /**
     * The box made for the element that events on this box go to.
     */
    LayoutBox findFocusBox() {
        DNode n = findTargetNode();
        LayoutBox b = this;
        // Walks up to the box whose element is the target. If none matches, this box is used.
        while (b != null && b.getElement() != n) {
            b = b.parentBox;
        }
        return b == null ? this : b;
    }

    /*
     * Hit test, x and y relative to this box
     */

    LayoutBox findBoxAt(int x, int y, Point p) {
        // A leaf is its own hit and keeps the point unchanged.
        p.x = x;
        p.y = y;
        return this;
    }

    /*
     * Position
     */

    void findAbsolutePosition(Point p) {
        // This adds the offsets of the box and all its ancestors to p, so p must start at the
        // origin to get page coordinates.
        p.x += x;
        p.y += y;
        if (parentBox != null) {
            parentBox.findAbsolutePosition(p);
        }
    }

    void fillBounds(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = width;
        r.height = height;
    }

    /**
     * The bounds of the row span [off, off+len) of the enclosing ElementLayout, where off is this
     * inline box's own start in that row; used by text and inline boxes.
     */
    void fillRowBounds(Rectangle r, int len) {
        int off = 0;
        LayoutBox b = this;
        // Sums the x offsets up to the direct child of the ElementLayout. For example, text at x 5
        // inside a span at x 20 gives off 25.
        while (b.parentBox != null && !(b.parentBox instanceof ElementLayout)) {
            off += b.x;
            b = b.parentBox;
        }
        off += b.x;
        // The result is an empty rectangle when no ElementLayout encloses the box.
        r.x = r.y = r.width = r.height = 0;
        if (b.parentBox == null) {
            return;
        }
        ElementLayout el = (ElementLayout) b.parentBox;
        // A length of 0 or less is asked for as 1, so an empty span still gets a rectangle.
        el.getRangeRect(r, off, len > 0 ? len : 1);
        // The rectangle from getRangeRect is taken as relative to the ElementLayout's parent,
        // whose absolute position is added.
        if (el.parentBox != null) {
            Point p = new Point();
            el.parentBox.findAbsolutePosition(p);
            r.x += p.x;
            r.y += p.y;
        }
    }

    /*
     * Layout
     */

    void layout(int widthLimit, int heightLimit, LayoutContext lc) {
        // The base box is as wide as the advance updateSize gave it.
        width = boxWidth;
    }

    /** Forgets the measured widths, so measure computes them again. */
    void resetLayout() {
        minWidth = maxWidth = 0;
    }

    void measure() {
        if (minWidth <= 0) {
            resetLayout();
        }
    }

    void prepareLayout() {
        // The reset comes first, so measure sees minWidth 0 and computes again.
        resetLayout();
        measure();
    }

    void clearTrailingBox() {
    }

    /*
     * Inline protocol
     */

    /** Sets boxWidth and entryCount; returns the count. */
    int updateSize() {
        boxWidth = 0;
        entryCount = 0;
        return 0;
    }

    /**
     * Writes this box's break offsets, relative to its start; a forced break at offset k is
     * written as -k-1. Returns how many were written.
     */
    int writeOptions(int[] buf, int ptr) {
        return 0;
    }

    /** The vertical extent on the line: (descent << 16) + ascent. */
    int computeOffset(int x0, int y0) {
        // No vertical room. For comparison, descent 4 and ascent 12 would be (4 << 16) + 12 =
        // 262156.
        return 0;
    }

    /**
     * Paints the box on its line; x0 is its start, baseline the y of the line's baseline and
     * availHeight the room below it.
     */
    void paintContent(Graphics g, int x0, int y0, int availHeight, int baseline) {
    }

    /*
     * Painting
     */

    void paint(Graphics g) {
    }

    /**
     * Fills the rectangle with the background colour and tiles the background image over it,
     * starting at the rectangle's corner.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int contentOffsetY) {
        // A local copy, so the root can paint with its first child's style without changing its
        // own.
        ComputedStyle style = this.style;
        if (parentBox == null && style != null && style.backgroundColor == null
                && style.backgroundImage == null && getFirstChild() != null) {
            // the root without a background of its own shows the body's over the whole page
            style = getFirstChild().style;
        }
        // Only styles with bit 1 of flags set are painted. An empty or negative size draws
        // nothing.
        if (style == null || (style.flags & 1) == 0 || w <= 0 || h <= 0) {
            return;
        }
        // A rectangle wholly outside the clip is skipped; one that only touches the clip's edge
        // counts as outside.
        if (clip != null && (x + w <= clip.x || y + h <= clip.y ||
                x >= clip.x + clip.width || y >= clip.y + clip.height)) {
            return;
        }
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            g.fillRect(x, y, w, h);
        }
        // Only an Image is drawn as background; any other object is ignored.
        if (style.backgroundImage instanceof Image) {
            Image img = (Image) style.backgroundImage;
            int iw = img.getWidth(this);
            int ih = img.getHeight(this);
            // The image size is -1 until it is known; imageUpdate repaints once it arrives, and
            // the colour is already filled.
            if (iw <= 0 || ih <= 0) {
                return;
            }
            // Clips a copy, so the caller's Graphics keeps its clip; the copy is disposed after
            // the tiles.
            Graphics g2 = g.create();
            g2.clipRect(x, y, w, h);
            int x1 = x, y1 = y, x2 = x + w, y2 = y + h;
            if (clip != null) {
                // only the tiles inside the clip
                x1 += Math.max(0, (clip.x - x) / iw * iw);
                y1 += Math.max(0, (clip.y - y) / ih * ih);
                x2 = Math.min(x2, clip.x + clip.width);
                y2 = Math.min(y2, clip.y + clip.height);
            }
            for (int ty = y1; ty < y2; ty += ih) {
                for (int tx = x1; tx < x2; tx += iw) {
                    g2.drawImage(img, tx, ty, this);
                }
            }
            g2.dispose();
        }
    }

    /**
     * Draws the border sides that are asked for, each in its own colour (the text colour when
     * none is set), inside the rectangle.
     */
    void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
            boolean top, boolean bottom, boolean left, boolean right) {
        if (style == null || (style.flags & 1) == 0) {
            return;
        }
        // Each side spans the full width or height, so the left and right sides paint over the
        // corners of the top and bottom.
        if (top && style.borderTopWidth > 0) {
            g.setColor(borderColor(style.borderTopColor));
            g.fillRect(x, y, w, style.borderTopWidth);
        }
        if (bottom && style.borderBottomWidth > 0) {
            g.setColor(borderColor(style.borderBottomColor));
            // The bottom side lies inside the rectangle. For example, y 10, h 50 and width 2 fill
            // rows 58 and 59.
            g.fillRect(x, y + h - style.borderBottomWidth, w, style.borderBottomWidth);
        }
        if (left && style.borderLeftWidth > 0) {
            g.setColor(borderColor(style.borderLeftColor));
            g.fillRect(x, y, style.borderLeftWidth, h);
        }
        if (right && style.borderRightWidth > 0) {
            g.setColor(borderColor(style.borderRightColor));
            g.fillRect(x + w - style.borderRightWidth, y, style.borderRightWidth, h);
        }
    }

    private Color borderColor(Color c) {
        if (c != null) {
            return c;
        }
        // Without a side colour the text colour is used, and black without that.
        return style.color != null ? style.color : Color.black;
    }

    /*
     * Teardown
     */

    void release() {
        // Children are released before this box drops its own links.
        releaseChildren();
        clear();
    }

    void releaseChildren() {
        clear();
    }

    void clear() {
        parentBox = null;
        next = null;
    }

    /*
     * Events, repaint and reflow
     */

    /**
     * Pointer over and out switch a dynamic pseudo style on the nearest box that has one; focus and
     * blur mark the box for the focus outline.
     */
    void onEvent(int type) {
        switch (type) {
            case DOMEvent.MOUSEOVER:
            case DOMEvent.MOUSEOUT:
                // Only the nearest box with the dynamic bit changes. The walk stops there even
                // when the style stays the same.
                for (LayoutBox b = this; b != null; b = b.parentBox) {
                    if ((b.pseudo & 4) != 0) {
                        ComputedStyle s = cssLayout.getComputedStyle(b, type == DOMEvent.MOUSEOVER ? 3 : 0);
                        // A repaint is requested only when the lookup gives a different style.
                        if (s != null && s != b.style) {
                            b.style = s;
                            b.reqRepaint();
                        }
                        break;
                    }
                }
                break;
            case DOMEvent.FOCUS:
                // Bit 2 is set on the style object itself, so boxes sharing it see it too. style
                // must not be null here.
                style.flags |= 2;
                reqRepaint();
                break;
            case DOMEvent.BLUR:
                style.flags &= ~2;
                reqRepaint();
                break;
            default:
                break;
        }
    }

    public void reqRepaint() {
        if (cssLayout == null || cssLayout.layoutListener == null) {
            return;
        }
        Rectangle r = new Rectangle();
        fillBounds(r);
        // The repaint area grows by flowDepth + 2 on each side. For example, depth 1 turns a
        // 100x20 box at (10,10) into (7,7,106,26).
        int d = cssLayout.flowDepth + 2;
        cssLayout.layoutListener.reqRepaint(r.x - d, r.y - d, r.width + 2 * d, r.height + 2 * d);
    }

    /**
     * The cached widths are dropped and the host lays the document out again.
     */
    public void reqReflow() {
        // The widths are dropped before the host reflows, so the next layout measures again.
        invalidate();
        if (cssLayout != null && cssLayout.layoutListener != null) {
            cssLayout.layoutListener.reqReflow();
        }
    }

    /** Zeroes the measured widths of this box and its ancestors. */
    public void invalidate() {
        // Ancestors are cleared too, since their widths were measured from this one.
        for (LayoutBox b = this; b != null; b = b.parentBox) {
            b.minWidth = b.maxWidth = 0;
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // Returning false stops further updates for this image.
        if ((flags & (ERROR | ABORT)) != 0) {
            return false;
        }
        if ((flags & (FRAMEBITS | ALLBITS)) != 0) {
            reqRepaint();
        }
        // A complete image needs no more updates.
        if ((flags & ALLBITS) != 0) {
            return false;
        }
        // Partial updates keep coming only while autoLayout is on.
        return cssLayout != null && cssLayout.autoLayout;
    }
}
