/*
 * Sizes and paints a list bullet as a layout box. updateSize reserves the bullet plus two space
 * widths, and paintContent draws it: a hollow circle for 98, a filled square for 99, and a filled
 * disc for any other value, in the style colour or black.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A list bullet: 97 disc, 98 circle, 99 square, followed by a space.
 */
class CounterBox extends LayoutBox {

    private int listStyle;

    CounterBox(DElement element, ComputedStyle style, int listStyle, CSSLayout cssLayout) {
        super(style, cssLayout);
        this.listStyle = listStyle;
    }

    private int bulletSize(FontMetrics fm) {
        // The bullet is a third of the ascent, with a minimum of 4 pixels: an ascent of 15 gives
        // 5, and an ascent of 9 gives 3, which is raised to 4.
        int size = fm.getAscent() / 3;
        return size < 4 ? 4 : size;
    }

    int updateSize() {
        FontMetrics fm = FontHelper.getFontMetrics2(style);
        boxWidth = bulletSize(fm) + fm.charWidth(' ') * 2;
        entryCount = 0;
        return 0;
    }

    int computeOffset(int x0, int y0) {
        return TextBox.fontOffset(style);
    }

    void paintContent(Graphics g, int x0, int y0, int availHeight, int baseline) {
        // When bit 1 of the style flags is clear, nothing is drawn, but the width from updateSize
        // is still taken up.
        if ((style.flags & 1) == 0) {
            return;
        }
        FontMetrics fm = FontHelper.getFontMetrics2(style);
        int size = bulletSize(fm);
        // The bullet starts half a space in from the left edge, so one and a half spaces of the
        // reserved width remain after it.
        int bx = x0 + fm.charWidth(' ') / 2;
        // centred on the height of a lower-case letter
        int by = baseline - (fm.getAscent() * 2 / 3 + size) / 2;
        g.setColor(style.color != null ? style.color : Color.black);
        if (listStyle == 98) {
            // drawOval covers one pixel more than its width and height, so size - 1 makes the
            // outline the same size as the filled shapes.
            g.drawOval(bx, by, size - 1, size - 1);
        } else if (listStyle == 99) {
            g.fillRect(bx, by, size, size);
        } else {
            g.fillOval(bx, by, size, size);
        }
    }
}
