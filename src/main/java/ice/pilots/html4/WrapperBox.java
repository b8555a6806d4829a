package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * An inline BUTTON: its content is laid out as a block (inner) at its preferred width and sits
 * on the line as one piece inside a raised frame. Events for the button go to inner.
 */
class WrapperBox extends LayoutBox {

    /** The frame around the content: border and padding. */
    private static final int FRAME = 2, PAD = 4;

    private DElement element;
    LayoutBox inner;

    WrapperBox(DElement element, ComputedStyle style, CSSLayout cssLayout, byte pseudo) {
        super(style, cssLayout);
        this.element = element;
        this.pseudo = pseudo;
        ComputedStyle s = new ComputedStyle(style);
        s.display = 41;
        s.backgroundColor = style.backgroundColor;
        inner = new ElementLayout(element, s, cssLayout, pseudo);
        inner.setParent(this);
    }

    LayoutBox addChild(LayoutBox box) {
        inner.addChild(box);
        return this;
    }

    DNode getElement() {
        return element;
    }

    LayoutBox getFirstChild() {
        return inner;
    }

    void resetLayout() {
        minWidth = maxWidth = 0;
        inner.resetLayout();
    }

    int updateSize() {
        inner.measure();
        int w = inner.maxWidth;
        LayoutContext lc = LayoutContext.obtain(0, w);
        inner.layout(w, -1, lc);
        lc.recycle();
        inner.x = FRAME + PAD;
        inner.y = FRAME + PAD / 2;
        width = inner.width + 2 * (FRAME + PAD);
        height = inner.height + 2 * FRAME + PAD;
        boxWidth = width;
        entryCount = 1;
        return 1;
    }

    /** A break before the button. */
    int writeOptions(int[] buf, int ptr) {
        buf[ptr] = 0;
        return 1;
    }

    /** The button rests on the baseline of its content's first line. */
    int computeOffset(int x0, int y0) {
        int asc = TextBox.fontOffset(inner.style) & 0xffff;
        int above = inner.y + asc;
        if (above > height) {
            above = height;
        }
        return ((height - above) << 16) + above;
    }

    void paintContent(Graphics g, int x0, int y0, int availHeight, int baseline) {
        if ((style.flags & 1) == 0) {
            return;
        }
        int top = baseline - (computeOffset(x0, y0) & 0xffff);
        y = top;
        Color bg = style.backgroundColor != null ? style.backgroundColor : Color.lightGray;
        g.setColor(bg);
        g.fill3DRect(x0, top, width, height, true);
        g.draw3DRect(x0 + 1, top + 1, width - 3, height - 3, true);
        PaintOverlay oo = cssLayout.backgroundPainter;
        g.translate(x0 + inner.x, top + inner.y);
        oo.translate(x0 + inner.x, top + inner.y);
        inner.paint(g);
        g.translate(-x0 - inner.x, -top - inner.y);
        oo.translate(-x0 - inner.x, -top - inner.y);
        if ((inner.style.flags & 2) != 0) {
            oo.paint((ObjectBox) null, x0 + FRAME, top + FRAME, width - 2 * FRAME, height - 2 * FRAME);
        }
    }

    LayoutBox findBoxAt(int x, int y, Point p) {
        int iy = y - this.y - inner.y;
        int ix = x - inner.x;
        if (ix >= 0 && ix < inner.width && iy >= 0 && iy < inner.height) {
            return inner.findBoxAt(ix, iy, p);
        }
        p.x = x;
        p.y = y;
        return this;
    }

    void releaseChildren() {
        if (inner != null) {
            inner.release();
        }
    }
}
