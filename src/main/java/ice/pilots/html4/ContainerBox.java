package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * An inline element: its children lie on one unbroken row. layoutLines gives every child its
 * offset in the row (its x), collectBreaks gathers their break offsets, and the enclosing
 * ElementLayout cuts the row into lines; measureLine, paintLine and findBoxAt then work on a
 * stretch of the row. A nested inline container has its own row, placed at its x in the
 * parent's row. A block among inline children is kept whole, with a forced break on each side.
 */
class ContainerBox extends LayoutBox {

    DElement element;
    LayoutBox first, last;
    /** The number of breaks in the row, and the row's length. */
    int breakCount, contentEnd;

    ContainerBox(DElement element, ComputedStyle style, CSSLayout cssLayout, byte pseudo) {
        super(style, cssLayout);
        this.element = element;
        this.pseudo = pseudo;
    }

    LayoutBox addChild(LayoutBox box) {
        if (first == null) {
            first = box;
        } else {
            last.next = box;
        }
        last = box;
        box.next = null;
        box.attachTo(this);
        return this;
    }

    DNode getElement() {
        return element;
    }

    LayoutBox getFirstChild() {
        return first;
    }

    void releaseChildren() {
        LayoutBox b = first;
        while (b != null) {
            LayoutBox n = b.next;
            b.release();
            b = n;
        }
        first = last = null;
    }

    void clear() {
        releaseChildren();
        super.clear();
    }

    void resetLayout() {
        minWidth = maxWidth = 0;
        for (LayoutBox b = first; b != null; b = b.next) {
            b.resetLayout();
            if (b.kind() == 2) {
                ((FloatBox) b).getChild().resetLayout();
            }
        }
    }

    /** The nearest ElementLayout, this box included. */
    final ElementLayout enclosingBlock() {
        LayoutBox b = this;
        while (b != null && !(b instanceof ElementLayout)) {
            b = b.parentBox;
        }
        return (ElementLayout) b;
    }

    /** Margin, border and padding on the left (or right) of an inline element. */
    private int inlineInset(boolean left) {
        if (this instanceof ElementLayout) {
            return 0;
        }
        int m = left ? style.marginLeft : style.marginRight;
        int b = left ? style.borderLeftWidth : style.borderRightWidth;
        int p = left ? style.paddingLeft : style.paddingRight;
        if (m < 0) {
            m = 0;
        }
        if ((left ? style.borderLeftStyle : style.borderRightStyle) == 8) {
            b = 0;
        }
        return m + b + p;
    }

    /** The row length of an inline child. */
    private static int advance(LayoutBox b) {
        if (b.kind() == 1) {
            return b.width;
        }
        if (b instanceof ContainerBox) {
            return ((ContainerBox) b).contentEnd;
        }
        return b.boxWidth;
    }

    /**
     * Places the children on the row: leaves are sized with updateSize, nested inline boxes lay
     * out their own rows, blocks are laid out at the block's content width, and floats go to
     * the enclosing block, taking no room on the row. Sets contentEnd and breakCount.
     */
    void layoutLines() {
        ElementLayout block = enclosingBlock();
        int off = 0;
        if (this instanceof ElementLayout) {
            contentWidth = width;
            contentHeight = height;
            if (style.textIndent > 0) {
                off = style.textIndent;
            }
        }
        off += inlineInset(true);
        int count = 0;
        for (LayoutBox b = first; b != null; b = b.next) {
            int k = b.kind();
            if (k == 2) {
                if (block != null) {
                    block.layoutChildBox(((FloatBox) b).getChild());
                }
                b.x = off;
                b.boxWidth = 0;
                b.entryCount = 0;
                continue;
            }
            if (k == 1) {
                b.measure();
                int w = block != null && block.contentWidth > 0 ? block.contentWidth : b.maxWidth;
                LayoutContext lc = LayoutContext.obtain(0, w);
                b.layout(w, -1, lc);
                b.height += lc.clearBoth(w);
                lc.recycle();
                b.y = 0;
                count += 2;
            } else if (b instanceof ContainerBox) {
                ContainerBox cb = (ContainerBox) b;
                cb.layoutLines();
                count += cb.breakCount;
            } else {
                count += b.updateSize();
            }
            b.x = off;
            off += advance(b);
        }
        contentEnd = off + inlineInset(false);
        breakCount = count;
    }

    /**
     * Writes the row's break offsets from br[idx] on, ascending; a forced break at k is written
     * as -k. Returns the index after the last one written.
     */
    int collectBreaks(int[] br, int idx) {
        return collectBreaks(br, idx, 0);
    }

    private int collectBreaks(int[] br, int idx, int base) {
        for (LayoutBox b = first; b != null; b = b.next) {
            int o = base + b.x;
            int k = b.kind();
            if (k == 2) {
                continue;
            }
            if (k == 1) {
                br[idx++] = -o;
                br[idx++] = -(o + b.width);
            } else if (b instanceof ContainerBox) {
                idx = ((ContainerBox) b).collectBreaks(br, idx, o);
            } else {
                int n = b.writeOptions(br, idx);
                for (int i = idx; i < idx + n; i++) {
                    int v = br[i];
                    br[i] = v < 0 ? -(o - v - 1) : o + v;
                }
                idx += n;
            }
        }
        return idx;
    }

    /**
     * The height of the row stretch [from, from+len) as (descent << 16) + ascent, at least that
     * of the block's own font when the stretch holds anything.
     */
    int measureLine(int from, int len) {
        int[] m = new int[3];
        measureLine(from, from + len, 0, m);
        if (m[2] == 0) {
            // nothing on the line (only floats, or an empty element): no height
            return 0;
        }
        if (this instanceof ElementLayout) {
            int v = TextBox.fontOffset(style);
            m[0] = Math.max(m[0], v & 0xffff);
            m[1] = Math.max(m[1], v >> 16);
        }
        return (m[1] << 16) + m[0];
    }

    private void measureLine(int from, int end, int base, int[] m) {
        for (LayoutBox b = first; b != null; b = b.next) {
            int k = b.kind();
            if (k == 2) {
                continue;
            }
            int o = base + b.x;
            int w = advance(b);
            if (!onStretch(o, w, from, end)) {
                continue;
            }
            if (k != 1 && b instanceof ContainerBox) {
                ((ContainerBox) b).measureLine(from, end, o, m);
                continue;
            }
            m[2]++;
            int v = k == 1 ? b.height : b.computeOffset(o, 0);
            int a = v & 0xffff;
            int d = (v - a) >> 16;
            if (a > m[0]) {
                m[0] = a;
            }
            if (d > m[1]) {
                m[1] = d;
            }
        }
    }

    /**
     * Whether a child at row offset o with advance w lies on the stretch [from, end); an empty
     * child counts when it stands inside it.
     */
    private static boolean onStretch(int o, int w, int from, int end) {
        return (o < end && o + w > from) || (w == 0 && o >= from && o <= end);
    }

    /**
     * Paints the row stretch [from, from+len) of one line. g has row offset 0 at x 0 and the
     * line's top at y 0; the line is desc + asc high with its baseline at asc.
     */
    void paintLine(Graphics g, int from, int len, int desc, int asc) {
        if ((style.flags & 1) == 0) {
            return;
        }
        Graphics gl = g.create();
        gl.clipRect(from, -asc - desc, len, 3 * (asc + desc));
        paintLine(gl, from, from + len, 0, desc, asc);
        gl.dispose();
    }

    private void paintLine(Graphics g, int from, int end, int base, int desc, int asc) {
        PaintOverlay oo = cssLayout.backgroundPainter;
        for (LayoutBox b = first; b != null; b = b.next) {
            int k = b.kind();
            if (k == 2) {
                continue;
            }
            int o = base + b.x;
            int w = advance(b);
            if (!onStretch(o, w, from, end)) {
                continue;
            }
            if (k == 1) {
                int top = asc - b.height;
                g.translate(o, top);
                oo.translate(o, top);
                b.paint(g);
                g.translate(-o, -top);
                oo.translate(-o, -top);
            } else if (b instanceof ContainerBox) {
                ContainerBox cb = (ContainerBox) b;
                if ((cb.style.flags & 1) == 0) {
                    continue;
                }
                cb.paintInline(g, Math.max(o, from), Math.min(o + w, end), o, desc, asc);
                cb.paintLine(g, from, end, o, desc, asc);
            } else {
                b.paintContent(g, o, 0, desc, asc);
            }
        }
    }

    /**
     * The background and borders of an inline element over the part [x1, x2) of a line; the
     * left edge is drawn only where the element starts, the right one where it ends.
     */
    private void paintInline(Graphics g, int x1, int x2, int o, int desc, int asc) {
        if (x2 <= x1 || (style.backgroundColor == null && style.backgroundImage == null &&
                style.borderTopWidth + style.borderBottomWidth + style.borderLeftWidth
                        + style.borderRightWidth == 0)) {
            return;
        }
        FontMetrics fm = FontHelper.getFontMetrics2(style);
        int top = asc - fm.getAscent() - style.paddingTop - style.borderTopWidth;
        int h = fm.getAscent() + fm.getDescent() + style.paddingTop + style.paddingBottom
                + style.borderTopWidth + style.borderBottomWidth;
        int ml = Math.max(style.marginLeft, 0);
        int mr = Math.max(style.marginRight, 0);
        boolean start = x1 <= o + ml;
        boolean end = x2 >= o + contentEnd - mr;
        if (start) {
            x1 = o + ml;
        }
        if (end) {
            x2 = o + contentEnd - mr;
        }
        paintBackground(g, g.getClipBounds(), x1, top, x2 - x1, h, 0);
        paintBorders(g, g.getClipBounds(), x1, top, x2 - x1, h,
                style.borderTopStyle != 8, style.borderBottomStyle != 8,
                start && style.borderLeftStyle != 8, end && style.borderRightStyle != 8);
    }

    /**
     * Hit test in row coordinates: the child whose stretch of the row holds x.
     */
    LayoutBox findBoxAt(int x, int y, Point p) {
        for (LayoutBox b = first; b != null; b = b.next) {
            if (b.kind() == 2) {
                continue;
            }
            if (x >= b.x && x < b.x + advance(b)) {
                return b.findBoxAt(x - b.x, y, p);
            }
        }
        p.x = x;
        p.y = y;
        return this;
    }

    void fillBounds(Rectangle r) {
        fillRowBounds(r, contentEnd);
    }
}
