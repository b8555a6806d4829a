package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The text of one text node on its container's row. It takes its style from the container (so a
 * dynamic style of the container shows at once). Break opportunities follow runs of spaces; in
 * preformatted text each newline is a forced break and nothing else breaks.
 */
class TextBox extends LayoutBox {

    private static final Color SELECTION = new Color(0x33, 0x66, 0xcc);

    private DTextNode node;
    /** The characters as drawn, and the x of each character's start (pos[n] = total width). */
    private char[] text;
    private int[] pos;
    /** Break offsets relative to the text, a forced break at k written as -k-1. */
    private int[] breaks = new int[8];

    TextBox(DTextNode node, CSSLayout cssLayout) {
        super(cssLayout);
        this.node = node;
    }

    DNode getElement() {
        return node;
    }

    private ComputedStyle textStyle() {
        return parentBox != null && parentBox.style != null ? parentBox.style : style;
    }

    /** white-space: pre (keyword 31). */
    static boolean isPre(ComputedStyle s) {
        return s.whiteSpace == 31;
    }

    /** True when the text is only white space; tables drop such text between their parts. */
    boolean isBlank() {
        char[] c = node.chars;
        for (int i = 0; i < c.length; i++) {
            if (c[i] != ' ' && c[i] != '\n' && c[i] != '\t' && c[i] != '\r') {
                return false;
            }
        }
        return true;
    }

    int updateSize() {
        ComputedStyle s = textStyle();
        FontMetrics fm = FontHelper.getFontMetrics2(s);
        char[] c = node.chars;
        int n = c.length;
        boolean pre = isPre(s);
        boolean wrap = !pre && s.whiteSpace != 32 && (s.flags & 4) == 0;
        if (text == null || text.length != n) {
            text = new char[n];
            pos = new int[n + 1];
        }
        int count = 0;
        int px = 0;
        int column = 0;
        int space = fm.charWidth(' ');
        for (int i = 0; i < n; i++) {
            char ch = c[i];
            pos[i] = px;
            int w;
            if (ch == '\n' || ch == '\r') {
                text[i] = ' ';
                if (pre) {
                    w = 0;
                    column = -1;
                } else {
                    w = space;
                }
            } else if (ch == '\t') {
                text[i] = ' ';
                if (pre) {
                    // to the next tab stop of eight columns
                    int stops = 8 - (column % 8);
                    w = stops * space;
                    column += stops - 1;
                } else {
                    w = space;
                }
            } else {
                text[i] = ch == 160 ? ' ' : ch;
                w = fm.charWidth(ch);
            }
            px += w;
            column++;
            if (count + 1 >= breaks.length) {
                int[] nb = new int[breaks.length * 2];
                System.arraycopy(breaks, 0, nb, 0, count);
                breaks = nb;
            }
            if (pre) {
                if (ch == '\n') {
                    breaks[count++] = -px - 1;
                }
            } else if (wrap && (ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r')) {
                if (i + 1 == n || !isSpace(c[i + 1])) {
                    breaks[count++] = px;
                }
            }
        }
        pos[n] = px;
        boxWidth = px;
        entryCount = count;
        return count;
    }

    private static boolean isSpace(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
    }

    int writeOptions(int[] buf, int ptr) {
        System.arraycopy(breaks, 0, buf, ptr, entryCount);
        return entryCount;
    }

    int computeOffset(int x0, int y0) {
        return fontOffset(textStyle());
    }

    /**
     * The ascent and descent of a style's font, spread to its line height when one is set, as
     * (descent << 16) + ascent.
     */
    static int fontOffset(ComputedStyle s) {
        FontMetrics fm = FontHelper.getFontMetrics2(s);
        int asc = fm.getAscent();
        int desc = fm.getDescent() + fm.getLeading();
        if (s.lineHeight > 0) {
            asc += (s.lineHeight - asc - desc) / 2;
            if (asc < 0) {
                asc = 0;
            }
            desc = s.lineHeight - asc;
            if (desc < 0) {
                desc = 0;
            }
        }
        return (desc << 16) + asc;
    }

    void paintContent(Graphics g, int x0, int y0, int availHeight, int baseline) {
        ComputedStyle s = textStyle();
        if (text == null || (s.flags & 1) == 0) {
            return;
        }
        int n = text.length;
        FontMetrics fm = FontHelper.getFontMetrics2(s);
        // only the characters inside the clip
        int i0 = 0;
        int i1 = n;
        Rectangle clip = g.getClipBounds();
        if (clip != null) {
            while (i0 < n && x0 + pos[i0 + 1] <= clip.x) {
                i0++;
            }
            while (i1 > i0 && x0 + pos[i1 - 1] >= clip.x + clip.width) {
                i1--;
            }
        }
        if (i1 <= i0) {
            return;
        }
        int top = baseline - fm.getAscent();
        int h = fm.getAscent() + fm.getDescent();
        g.setFont(fm.getFont());
        Color c = s.color != null ? s.color : Color.black;

        // the selected part is drawn white on the selection colour
        int ss = 0, se = 0;
        CSSLayout l = cssLayout;
        if (l != null && l.hasSelection && l.selection != null && l.selection.containsNode(node)) {
            DRange r = l.selection;
            se = n;
            if (r.startContainer == node) {
                ss = Math.min(Math.max(r.startOffset, 0), n);
            }
            if (r.endContainer == node) {
                se = Math.min(Math.max(r.endOffset, 0), n);
            }
        }
        g.setColor(c);
        g.drawChars(text, i0, i1 - i0, x0 + pos[i0], baseline);
        if (se > ss) {
            g.setColor(SELECTION);
            g.fillRect(x0 + pos[ss], top, pos[se] - pos[ss], h);
            g.setColor(Color.white);
            g.drawChars(text, ss, se - ss, x0 + pos[ss], baseline);
            g.setColor(c);
        }
        int dx = x0 + pos[i0];
        int dw = pos[i1] - pos[i0];
        if ((s.textDecoration & 1) != 0) {
            g.fillRect(dx, baseline + 1, dw, 1);
        }
        if ((s.textDecoration & 2) != 0) {
            g.fillRect(dx, top, dw, 1);
        }
        if ((s.textDecoration & 4) != 0) {
            g.fillRect(dx, baseline - fm.getAscent() / 3, dw, 1);
        }
        if ((s.flags & 2) != 0) {
            l.backgroundPainter.paint((ObjectBox) null, dx, top, dw, h);
        }
    }

    /**
     * The character offset at x (relative to the text's start): the nearest boundary between
     * characters; towardsEnd takes the later one when x is exactly in a character's middle.
     */
    int offsetAt(int x, boolean towardsEnd) {
        if (pos == null || x <= 0) {
            return 0;
        }
        int n = text.length;
        for (int i = 0; i < n; i++) {
            if (x < pos[i + 1]) {
                int mid2 = pos[i] + pos[i + 1];
                if (2 * x > mid2 || (2 * x == mid2 && towardsEnd)) {
                    return i + 1;
                }
                return i;
            }
        }
        return n;
    }

    void fillBounds(Rectangle r) {
        fillRowBounds(r, boxWidth);
    }
}
