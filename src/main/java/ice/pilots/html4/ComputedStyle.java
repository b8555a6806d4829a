package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;

/**
 * The computed values of one box. BoxFactory makes one per box, inherited from the parent's
 * style (the inherited properties are copied, the others start at their initial values), and
 * FrameFactory and DynamicStyle fill it. Lengths are device pixels at the layout's zoom.
 * -123456 means auto/unset. Keyword values are KeywordNames ids.
 */
class ComputedStyle {

    /** display: 40 inline, 41 block, 45 marker, 46 table ... 55 table-caption, 8 none. */
    int display = 40;
    /** position: 124 static, 125 relative, 126 absolute, 6 fixed. */
    int position = 124;
    /** float 1 left, 2 right; clear 4 left, 8 right. */
    int floatFlags;

    /** width and height; in percent when sizingFlags has 0x100000 (width) or 8 (height). */
    int width = -123456;
    int height = -123456;
    /**
     * Percentage flags: 0x100000 width, 8 height, 0x80 margin-left, 0x100 margin-right.
     */
    int sizingFlags;

    /** left, right, top, bottom of a positioned box. */
    int left = -123456;
    int right = -123456;
    int top = -123456;
    int bottom = -123456;

    /**
     * Margins may be negative. Inline insets and inline backgrounds count a negative left or right
     * margin as 0.
     */
    int marginTop;
    int marginRight;
    int marginBottom;
    int marginLeft;

    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int paddingLeft;

    /** border widths, medium (3) until set; BoxFactory zeroes them where the style is none. */
    int borderTopWidth = 3;
    int borderRightWidth = 3;
    int borderBottomWidth = 3;
    int borderLeftWidth = 3;

    /** border styles, 8 = none. */
    int borderTopStyle = 8;
    int borderRightStyle = 8;
    int borderBottomStyle = 8;
    int borderLeftStyle = 8;

    /** border colours, null = the text colour. */
    Color borderTopColor;
    Color borderRightColor;
    Color borderBottomColor;
    Color borderLeftColor;

    /** border-spacing: horizontal, vertical. */
    int borderSpacing;
    int rowSpacing;

    /** text-align: 15 left/unset (cells take the row's), 2 center, 3 right, 4 justify. */
    int textAlign = 15;
    /** vertical-align: 16 top, 17 bottom, 144 middle, 140 baseline/unset. */
    int verticalAlign = 140;

    Color color = Color.black;
    /** null = transparent. */
    Color backgroundColor;
    /** the background image: a URL String, later the loaded Image. */
    Object backgroundImage;

    /** 1 visible, 2 focus outline, 4 nowrap, 0x10 fixed background. */
    int flags = 1;

    /** AWT cursor type, -1 = auto. */
    int cursor = -1;

    /** outline width; the layout widens repaints by the largest. */
    int flowDepth;

    /** font size in pixels. */
    int baseSize;
    /** index into FontHelper's font list. */
    int fontIndex;
    /** java.awt.Font style bits (PLAIN, BOLD, ITALIC). */
    int fontStyle;

    /** clip of a positioned box, null = auto. */
    CSSRect clip;

    /** white-space: 24 normal, 31 pre, 32 nowrap. */
    int whiteSpace = 24;
    /** text-decoration: 1 underline, 2 overline, 4 line-through, 8 blink. */
    int textDecoration;
    /** line-height in pixels, -123456 = normal. */
    int lineHeight = -123456;
    /**
     * ContainerBox.layoutLines applies only a positive indent, at the start of a block's row.
     */
    int textIndent;

    /**
     * The field initializers have already set the non-inherited properties to their initial
     * values, so only the inherited ones are copied here.
     */
    ComputedStyle(ComputedStyle parent) {
        color = parent.color;
        baseSize = parent.baseSize;
        fontIndex = parent.fontIndex;
        fontStyle = parent.fontStyle;
        textAlign = parent.textAlign;
        cursor = parent.cursor;
        // Keeps visible and nowrap; focus outline and fixed background are not inherited.
        flags = parent.flags & (1 | 4);
        borderSpacing = parent.borderSpacing;
        rowSpacing = parent.rowSpacing;
        whiteSpace = parent.whiteSpace;
        textDecoration = parent.textDecoration;
        // Copied in pixels, so a child keeps the parent's line height whatever its own font size.
        lineHeight = parent.lineHeight;
        textIndent = parent.textIndent;
    }

    /**
     * The root style: the default font at the zoom (256 = 100%).
     */
    ComputedStyle(int zoom) {
        // Every other property keeps its initial value, for example black text and visible.
        baseSize = FontHelper.getFontSize(2, zoom);
        fontIndex = FontHelper.findFontIndex("serif");
    }

    Font getFont() {
        return FontHelper.getFontMetrics2(this).getFont();
    }
}
