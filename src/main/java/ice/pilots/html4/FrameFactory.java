/*
 * Turns one parsed CSS value at a time into fields of a ComputedStyle. When the value is INHERIT,
 * apply copies the parent's field instead of converting anything. Otherwise it converts lengths to
 * pixels at the zoom through toPixels, borderWidth, sized and clip. Several properties share bit
 * fields (flags, floatFlags, sizingFlags, fontStyle), and each case masks in only its own bits. Em
 * and ex lengths read s.baseSize, so the size from computeBaseSize has to be stored in the style
 * before the other lengths are applied.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

/**
 * Applies CSS values to a ComputedStyle. Lengths become device pixels at the zoom (256 = 100%);
 * em and ex are taken from the style's font size, which BoxFactory resolves first.
 */
class FrameFactory {

    /**
     * Sentinel stored for auto offsets, sizes and margins and for normal line-height, so layout
     * code can tell it apart from a real pixel count.
     */
    private static final int AUTO = -123456;

    /**
     * A length in pixels; percentages and keywords are left to the caller.
     */
    static int toPixels(CssValue v, ComputedStyle s, int zoom) {
        // v.value must be a Number for every code that reaches here, or the cast throws
        // ClassCastException.
        float f = ((Number) v.value).floatValue();
        float px;
        switch (v.code) {
        // The two baseSize cases return before the zoom scaling below, so they use the style's
        // font size as it stands; for example, 1.5 with baseSize 16 gives 24 and 1.5 with code -6
        // gives 12.
        case -5: return Math.round(f * s.baseSize);
        case -6: return Math.round(f * s.baseSize / 2);
        // Codes -8 to -12 multiply by a fixed factor based on 96 or 16; for example, code -11 with
        // f = 12 gives 12 × 96 / 72 = 16 before zoom.
        case -8: px = f * 96; break;
        case -9: px = f * 96 / 2.54f; break;
        case -10: px = f * 96 / 25.4f; break;
        case -11: px = f * 96 / 72; break;
        case -12: px = f * 16; break;
        // Any other code, including the plain number -3, is taken as pixels already.
        default: px = f; break;
        }
        // At zoom 256 the value is unchanged; at 384, 16 px becomes round(16 × 384 / 256) = 24.
        return Math.round(px * zoom / 256);
    }

    private static boolean isLength(CssValue v) {
        // Only clip uses this check, so that sides which are not lengths or numbers get default
        // edges there.
        return v.code <= -5 && v.code >= -12 || v.code == -3;
    }

    /**
     * thin, medium and thick, or a length.
     */
    private static int borderWidth(CssValue v, ComputedStyle s, int zoom) {
        int w;
        switch (v.code) {
        // The three keyword widths are 1, 3 and 5 pixels at 100% and are scaled with integer
        // division below.
        case 21: w = 1; break;
        case 22: w = 3; break;
        case 23: w = 5; break;
        // Lengths go through toPixels and get no minimum, so an explicit 0 stays 0.
        default: return toPixels(v, s, zoom);
        }
        // Truncation could drop a keyword width to 0 at small zooms, for example 1 × 128 / 256 =
        // 0, so keyword widths are raised to at least 1.
        w = w * zoom / 256;
        return w < 1 ? 1 : w;
    }

    static void apply(ComputedStyle s, CssValue v, int zoom, ComputedStyle parent) {
        // An inherit value with no parent leaves the style unchanged.
        if (v.code == KeywordNames.INHERIT) {
            if (parent != null)
                inherit(s, v.kind, parent);
            return;
        }
        int code = v.code;
        switch (v.kind) {
        case KeywordNames.BACKGROUND_ATTACHMENT:
            // Bit 0x10 of flags belongs to background-attachment: code 6 sets it and any other
            // code clears it.
            s.flags = code == 6 ? s.flags | 0x10 : s.flags & ~0x10;
            break;
        case KeywordNames.BACKGROUND_COLOR:
            // Only code -2 carries a Color object; any other code clears the colour to null.
            s.backgroundColor = code == -2 ? (Color) v.value : null;
            break;
        case KeywordNames.BACKGROUND_IMAGE:
            // Only code -1 keeps v.value as the image; any other code sets it to null.
            s.backgroundImage = code == -1 ? v.value : null;
            break;
        case KeywordNames.BORDER_TOP_COLOR:
            s.borderTopColor = code == -2 ? (Color) v.value : null;
            break;
        case KeywordNames.BORDER_RIGHT_COLOR:
            s.borderRightColor = code == -2 ? (Color) v.value : null;
            break;
        case KeywordNames.BORDER_BOTTOM_COLOR:
            s.borderBottomColor = code == -2 ? (Color) v.value : null;
            break;
        case KeywordNames.BORDER_LEFT_COLOR:
            s.borderLeftColor = code == -2 ? (Color) v.value : null;
            break;
        case KeywordNames.BORDER_TOP_STYLE:
            // Border styles keep the keyword code itself.
            s.borderTopStyle = code;
            break;
        case KeywordNames.BORDER_RIGHT_STYLE:
            s.borderRightStyle = code;
            break;
        case KeywordNames.BORDER_BOTTOM_STYLE:
            s.borderBottomStyle = code;
            break;
        case KeywordNames.BORDER_LEFT_STYLE:
            s.borderLeftStyle = code;
            break;
        case KeywordNames.BORDER_TOP_WIDTH:
            s.borderTopWidth = borderWidth(v, s, zoom);
            break;
        case KeywordNames.BORDER_RIGHT_WIDTH:
            s.borderRightWidth = borderWidth(v, s, zoom);
            break;
        case KeywordNames.BORDER_BOTTOM_WIDTH:
            s.borderBottomWidth = borderWidth(v, s, zoom);
            break;
        case KeywordNames.BORDER_LEFT_WIDTH:
            s.borderLeftWidth = borderWidth(v, s, zoom);
            break;
        case KeywordNames.OUTLINE_WIDTH:
            s.flowDepth = borderWidth(v, s, zoom);
            break;
        case KeywordNames.BORDER_SPACING:
            // One value fills both borderSpacing and rowSpacing.
            s.borderSpacing = s.rowSpacing = toPixels(v, s, zoom);
            break;
        case KeywordNames.TOP:
            // A percentage (code -4) leaves the offset as it was, while auto stores the sentinel.
            if (code != -4)
                s.top = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.RIGHT:
            if (code != -4)
                s.right = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.BOTTOM:
            if (code != -4)
                s.bottom = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.LEFT:
            if (code != -4)
                s.left = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.WIDTH:
            // Each sized property owns one bit of sizingFlags that tells whether its field holds a
            // percentage or pixels.
            s.width = sized(s, v, zoom, 0x100000);
            break;
        case KeywordNames.HEIGHT:
            s.height = sized(s, v, zoom, 8);
            break;
        case KeywordNames.MARGIN_LEFT:
            s.marginLeft = sized(s, v, zoom, 0x80);
            break;
        case KeywordNames.MARGIN_RIGHT:
            s.marginRight = sized(s, v, zoom, 0x100);
            break;
        case KeywordNames.MARGIN_TOP:
            if (code != -4)
                s.marginTop = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.MARGIN_BOTTOM:
            if (code != -4)
                s.marginBottom = code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
            break;
        case KeywordNames.PADDING_TOP:
            if (code != -4)
                s.paddingTop = toPixels(v, s, zoom);
            break;
        case KeywordNames.PADDING_RIGHT:
            if (code != -4)
                s.paddingRight = toPixels(v, s, zoom);
            break;
        case KeywordNames.PADDING_BOTTOM:
            if (code != -4)
                s.paddingBottom = toPixels(v, s, zoom);
            break;
        case KeywordNames.PADDING_LEFT:
            if (code != -4)
                s.paddingLeft = toPixels(v, s, zoom);
            break;
        // floatFlags holds float in bits 0 and 1 and clear in bits 2 and 3, and each case rewrites
        // only its own pair. For example, clear both (39) on a right float (2) gives 2 | 12 = 14.
        case KeywordNames.CLEAR:
            // none 8, left 15, right 3, both 39
            s.floatFlags = (s.floatFlags & 3)
                | (code == 15 ? 4 : code == 3 ? 8 : code == 39 ? 12 : 0);
            break;
        case KeywordNames.FLOAT:
            // Codes 15 and 3 set bit 1 and bit 2; every other code clears both float bits.
            s.floatFlags = (s.floatFlags & 12) | (code == 15 ? 1 : code == 3 ? 2 : 0);
            break;
        case KeywordNames.CLIP:
            // Only code -1 carries a CSSRect; any other code removes the clip.
            s.clip = code == -1 ? clip((CSSRect) v.value, s, zoom) : null;
            break;
        case KeywordNames.COLOR:
            // The value is cast with no code check, so it must be a Color or null.
            s.color = (Color) v.value;
            break;
        case KeywordNames.CURSOR:
            // Codes that cursor() does not list store -1.
            s.cursor = cursor(code);
            break;
        case KeywordNames.DISPLAY:
            // list-item, run-in and compact are blocks; the markers come from :before
            s.display = code >= 42 && code <= 44 ? 41 : code;
            break;
        case KeywordNames.FONT_FAMILY:
            s.fontIndex = fontIndex((String) v.value);
            break;
        case KeywordNames.FONT_STYLE:
            // Codes 28 and 29 set italic; every other code clears it, and bold is left alone.
            s.fontStyle = code == 28 || code == 29 ? s.fontStyle | Font.ITALIC
                : s.fontStyle & ~Font.ITALIC;
            break;
        case KeywordNames.FONT_WEIGHT:
            // A numeric weight counts as bold from 600 up, so 700 is bold and 500 is not.
            boolean bold = code == 25 || code == 26
                || code == -3 && ((Number) v.value).intValue() >= 600;
            s.fontStyle = bold ? s.fontStyle | Font.BOLD : s.fontStyle & ~Font.BOLD;
            break;
        case KeywordNames.LINE_HEIGHT:
            // A number multiplies the font size, for example 1.5 × 16 = 24. A percentage is
            // truncated to an int first, for example 150 × 16 / 100 = 24.
            if (code == KeywordNames.NORMAL)
                s.lineHeight = AUTO;
            else if (code == -3)
                s.lineHeight = Math.round(((Number) v.value).floatValue() * s.baseSize);
            else if (code == -4)
                s.lineHeight = ((Number) v.value).intValue() * s.baseSize / 100;
            else
                s.lineHeight = toPixels(v, s, zoom);
            break;
        case KeywordNames.POSITION:
            s.position = code;
            break;
        case KeywordNames.TEXT_ALIGN:
            s.textAlign = code;
            break;
        case KeywordNames.TEXT_DECORATION:
            s.textDecoration = code == -1 ? decorations((String) v.value) : decoration(code);
            break;
        case KeywordNames.TEXT_INDENT:
            if (code != -4)
                s.textIndent = toPixels(v, s, zoom);
            break;
        case KeywordNames.VERTICAL_ALIGN:
            // Only non-negative keyword codes are stored; lengths and percentages leave
            // verticalAlign as it was.
            if (code >= 0)
                s.verticalAlign = code;
            break;
        case KeywordNames.VISIBILITY:
            // Code 37 sets bit 0x1 of flags and any other code clears it.
            s.flags = code == 37 ? s.flags | 1 : s.flags & ~1;
            break;
        case KeywordNames.WHITE_SPACE:
            s.whiteSpace = code;
            // whiteSpace keeps the code, and codes 31 and 32 also set bit 0x4 of flags for quick
            // tests.
            s.flags = code == 31 || code == 32 ? s.flags | 4 : s.flags & ~4;
            break;
        }
    }

    /**
     * auto, a percentage (with its bit in sizingFlags) or a length.
     */
    private static int sized(ComputedStyle s, CssValue v, int zoom, int percentFlag) {
        // A percentage returns the raw number with the flag set, for example width 50% stores 50
        // with bit 0x100000 set, so readers must check the flag before using the field as pixels.
        if (v.code == -4) {
            s.sizingFlags |= percentFlag;
            return ((Number) v.value).intValue();
        }
        // Clearing the bit marks the field as pixels or the auto sentinel.
        s.sizingFlags &= ~percentFlag;
        return v.code == KeywordNames.AUTO ? AUTO : toPixels(v, s, zoom);
    }

    private static CSSRect clip(CSSRect r, ComputedStyle s, int zoom) {
        CSSRect c = new CSSRect();
        c.topValue = r.topValue;
        c.rightValue = r.rightValue;
        c.bottomValue = r.bottomValue;
        c.leftValue = r.leftValue;
        // The original values are kept next to the pixel edges. Top and left that are not lengths
        // default to 0, and right and bottom default to 0x7fff, so those edges stay open.
        c.topPx = isLength(r.topValue) ? toPixels(r.topValue, s, zoom) : 0;
        c.leftPx = isLength(r.leftValue) ? toPixels(r.leftValue, s, zoom) : 0;
        c.rightPx = isLength(r.rightValue) ? toPixels(r.rightValue, s, zoom) : 0x7fff;
        c.bottomPx = isLength(r.bottomValue) ? toPixels(r.bottomValue, s, zoom) : 0x7fff;
        return c;
    }

    private static int cursor(int code) {
        switch (code) {
        case 73: return Cursor.CROSSHAIR_CURSOR;
        case 74: case 87: return Cursor.DEFAULT_CURSOR;
        case 75: return Cursor.HAND_CURSOR;
        case 76: return Cursor.MOVE_CURSOR;
        case 77: return Cursor.E_RESIZE_CURSOR;
        case 78: return Cursor.NE_RESIZE_CURSOR;
        case 79: return Cursor.NW_RESIZE_CURSOR;
        case 80: return Cursor.N_RESIZE_CURSOR;
        case 81: return Cursor.SE_RESIZE_CURSOR;
        case 82: return Cursor.SW_RESIZE_CURSOR;
        case 83: return Cursor.S_RESIZE_CURSOR;
        case 84: return Cursor.W_RESIZE_CURSOR;
        case 85: return Cursor.TEXT_CURSOR;
        case 86: return Cursor.WAIT_CURSOR;
        }
        // Codes not listed return -1, which apply stores as the cursor.
        return -1;
    }

    /** underline 1, overline 2, line-through 4, blink 8, none 0. */
    private static int decoration(int code) {
        // Codes 33 to 36 map to bits 1, 2, 4 and 8; for example, 35 gives 1 << 2 = 4.
        return code >= 33 && code <= 36 ? 1 << (code - 33) : 0;
    }

    private static int decorations(String text) {
        int bits = 0;
        java.util.StringTokenizer t = new java.util.StringTokenizer(text);
        // Tokens are split on white space and their bits are OR-ed, so "underline blink" gives 1 |
        // 8 = 9; unknown names add 0.
        while (t.hasMoreTokens())
            bits |= decoration(KeywordNames.keywordId(t.nextToken()));
        return bits;
    }

    /**
     * The first family in the list that FontHelper knows; the last one when none is known.
     */
    static int fontIndex(String families) {
        // Serif's index serves as the result for an empty list and as the test for a name
        // FontHelper did not match.
        int serif = FontHelper.findFontIndex("serif");
        int index = serif;
        java.util.StringTokenizer t = new java.util.StringTokenizer(families, ",");
        while (t.hasMoreTokens()) {
            String name = t.nextToken().trim();
            // A name that starts with a quote loses its first and last characters, so 'Times New
            // Roman' becomes Times New Roman.
            if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\''))
                name = name.substring(1, name.length() - 1);
            index = FontHelper.findFontIndex(name);
            // An index other than serif's is accepted. A name that contains "serif" is accepted
            // even when it maps to serif's index.
            if (index != serif || Names.lowerCase(name).indexOf("serif") >= 0)
                return index;
        }
        // When no name is accepted, this is the index of the last name looked up.
        return index;
    }

    /**
     * The font size a font-size value gives, in pixels; s holds the parent's size.
     */
    static int computeBaseSize(CssValue v, ComputedStyle s, int zoom) {
        int size;
        switch (v.code) {
        case KeywordNames.INHERIT:
            // For inherit, s is expected to hold the parent's size, which is returned unchanged.
            return s.baseSize;
        case 66:
            // Codes 66 and 67 move the parent size one step up or down through
            // FontHelper.adjustSize.
            return FontHelper.adjustSize(1, s.baseSize);
        case 67:
            return FontHelper.adjustSize(-1, s.baseSize);
        case -4:
            // A percentage applies to the parent size, for example 120% of 16 gives round(19.2) =
            // 19.
            size = Math.round(((Number) v.value).floatValue() * s.baseSize / 100);
            break;
        default:
            if (v.code >= 0) {
                // xx-small 60 ... xx-large 65 around medium 22, in steps of 1.2
                int step = v.code == 22 ? 0 : v.code <= 62 ? v.code - 63 : v.code - 62;
                // The step is 0 for 22, code - 63 up to 62 (60 gives -3) and code - 62 above (64
                // gives 2). The base is FontHelper.getFontSize(2, zoom) rather than the parent
                // size, and this return skips the minimum clamp.
                return FontHelper.adjustSize(step, FontHelper.getFontSize(2, zoom));
            }
            size = toPixels(v, s, zoom);
        }
        // Only percentage and length results are raised to FontHelper.minSize.
        return size < FontHelper.minSize ? FontHelper.minSize : size;
    }

    /**
     * The keyword id of a list-style-type name (97 disc ... 116), 8 for none, 100 (decimal) for
     * anything else.
     */
    static int parseListStyle(String name) {
        int id = KeywordNames.keywordId(name.trim());
        // Any name outside 8 and 97–116 falls back to 100.
        return id == 8 || id >= 97 && id <= 116 ? id : 100;
    }

    /**
     * Copies the computed value of one property from the parent.
     */
    private static void inherit(ComputedStyle s, int kind, ComputedStyle p) {
        switch (kind) {
        // For packed fields only this property's bits come from the parent, and the other bits of
        // s stay as they are.
        case KeywordNames.BACKGROUND_ATTACHMENT: s.flags = s.flags & ~0x10 | p.flags & 0x10; break;
        case KeywordNames.BACKGROUND_COLOR: s.backgroundColor = p.backgroundColor; break;
        case KeywordNames.BACKGROUND_IMAGE: s.backgroundImage = p.backgroundImage; break;
        case KeywordNames.BORDER_TOP_COLOR: s.borderTopColor = p.borderTopColor; break;
        case KeywordNames.BORDER_RIGHT_COLOR: s.borderRightColor = p.borderRightColor; break;
        case KeywordNames.BORDER_BOTTOM_COLOR: s.borderBottomColor = p.borderBottomColor; break;
        case KeywordNames.BORDER_LEFT_COLOR: s.borderLeftColor = p.borderLeftColor; break;
        case KeywordNames.BORDER_TOP_STYLE: s.borderTopStyle = p.borderTopStyle; break;
        case KeywordNames.BORDER_RIGHT_STYLE: s.borderRightStyle = p.borderRightStyle; break;
        case KeywordNames.BORDER_BOTTOM_STYLE: s.borderBottomStyle = p.borderBottomStyle; break;
        case KeywordNames.BORDER_LEFT_STYLE: s.borderLeftStyle = p.borderLeftStyle; break;
        case KeywordNames.BORDER_TOP_WIDTH: s.borderTopWidth = p.borderTopWidth; break;
        case KeywordNames.BORDER_RIGHT_WIDTH: s.borderRightWidth = p.borderRightWidth; break;
        case KeywordNames.BORDER_BOTTOM_WIDTH: s.borderBottomWidth = p.borderBottomWidth; break;
        case KeywordNames.BORDER_LEFT_WIDTH: s.borderLeftWidth = p.borderLeftWidth; break;
        case KeywordNames.OUTLINE_WIDTH: s.flowDepth = p.flowDepth; break;
        case KeywordNames.BORDER_SPACING:
            s.borderSpacing = p.borderSpacing;
            s.rowSpacing = p.rowSpacing;
            break;
        case KeywordNames.TOP: s.top = p.top; break;
        case KeywordNames.RIGHT: s.right = p.right; break;
        case KeywordNames.BOTTOM: s.bottom = p.bottom; break;
        case KeywordNames.LEFT: s.left = p.left; break;
        case KeywordNames.WIDTH:
            s.width = p.width;
            // The percent flag is copied with the value, so an inherited percentage is still read
            // as a percentage.
            s.sizingFlags = s.sizingFlags & ~0x100000 | p.sizingFlags & 0x100000;
            break;
        case KeywordNames.HEIGHT:
            s.height = p.height;
            s.sizingFlags = s.sizingFlags & ~8 | p.sizingFlags & 8;
            break;
        case KeywordNames.MARGIN_LEFT:
            s.marginLeft = p.marginLeft;
            s.sizingFlags = s.sizingFlags & ~0x80 | p.sizingFlags & 0x80;
            break;
        case KeywordNames.MARGIN_RIGHT:
            s.marginRight = p.marginRight;
            s.sizingFlags = s.sizingFlags & ~0x100 | p.sizingFlags & 0x100;
            break;
        case KeywordNames.MARGIN_TOP: s.marginTop = p.marginTop; break;
        case KeywordNames.MARGIN_BOTTOM: s.marginBottom = p.marginBottom; break;
        case KeywordNames.PADDING_TOP: s.paddingTop = p.paddingTop; break;
        case KeywordNames.PADDING_RIGHT: s.paddingRight = p.paddingRight; break;
        case KeywordNames.PADDING_BOTTOM: s.paddingBottom = p.paddingBottom; break;
        case KeywordNames.PADDING_LEFT: s.paddingLeft = p.paddingLeft; break;
        // Clear copies bits 2 and 3 and keeps the child's float bits; float does the reverse.
        case KeywordNames.CLEAR: s.floatFlags = s.floatFlags & 3 | p.floatFlags & 12; break;
        case KeywordNames.FLOAT: s.floatFlags = s.floatFlags & 12 | p.floatFlags & 3; break;
        case KeywordNames.CLIP: s.clip = p.clip; break;
        case KeywordNames.COLOR: s.color = p.color; break;
        case KeywordNames.CURSOR: s.cursor = p.cursor; break;
        case KeywordNames.DISPLAY: s.display = p.display; break;
        case KeywordNames.FONT_FAMILY: s.fontIndex = p.fontIndex; break;
        case KeywordNames.FONT_STYLE:
            s.fontStyle = s.fontStyle & ~Font.ITALIC | p.fontStyle & Font.ITALIC;
            break;
        case KeywordNames.FONT_WEIGHT:
            s.fontStyle = s.fontStyle & ~Font.BOLD | p.fontStyle & Font.BOLD;
            break;
        case KeywordNames.LINE_HEIGHT: s.lineHeight = p.lineHeight; break;
        case KeywordNames.POSITION: s.position = p.position; break;
        case KeywordNames.TEXT_ALIGN: s.textAlign = p.textAlign; break;
        case KeywordNames.TEXT_DECORATION: s.textDecoration = p.textDecoration; break;
        case KeywordNames.TEXT_INDENT: s.textIndent = p.textIndent; break;
        case KeywordNames.VERTICAL_ALIGN: s.verticalAlign = p.verticalAlign; break;
        case KeywordNames.VISIBILITY: s.flags = s.flags & ~1 | p.flags & 1; break;
        case KeywordNames.WHITE_SPACE:
            s.whiteSpace = p.whiteSpace;
            s.flags = s.flags & ~4 | p.flags & 4;
            break;
        }
    }
}
