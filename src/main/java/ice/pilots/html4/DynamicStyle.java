/*
 * Maps the HTML presentational attributes of one element onto its computed style. It first sets
 * colours and the background image for any tag. Tag-specific rules follow: body text, link colour,
 * font, br clear, ol start, table border and spacing, cell nowrap, border and padding, and spacing
 * around replaced elements. Then align, valign, width and height are applied. Pixel values are
 * scaled by zoom/256, so a zoom of 256 keeps them as written. Elements and attributes are matched
 * by numeric ids.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.util.Vector;

/**
 * HTML presentational attributes as style. BoxFactory runs it through the kind-1000 rule, after
 * the user's sheet and before the author's sheets and the style attribute.
 */
class DynamicStyle {

    /**
     * This sentinel is returned by number for text with no leading integer, and it is stored in
     * margins to mean auto.
     */
    private static final int AUTO = -123456;

    // element ids
    private static final int A = 1, APPLET = 5, BODY = 13, BR = 14, CAPTION = 16, COL = 20,
        COLGROUP = 21, DIV = 26, FONT = 31, H1 = 35, H6 = 40, HR = 42, IFRAME = 45, IMG = 46,
        INPUT = 47, LI = 53, OBJECT = 60, OL = 61, P = 64, TABLE = 79, TBODY = 80, TD = 81,
        TFOOT = 83, TH = 84, THEAD = 85, TR = 87;

    // attribute ids
    private static final int ALIGN = 6, BACKGROUND = 11, BGCOLOR = 12, BORDER = 13,
        CELLPADDING = 14, CELLSPACING = 15, CLEAR = 23, COLOR = 27, FACE = 40, HEIGHT = 45,
        HREF = 46, HSPACE = 48, LINK = 55, NOWRAP = 67, SIZE = 100, START = 104, TEXT = 109,
        VALIGN = 113, VSPACE = 118, WIDTH = 119;

    static void apply(DElement e, ComputedStyle s, LayoutBox parent, int zoom) {
        int tag = e.nameId;
        String v;

        if ((v = e.getAttrValueById(BGCOLOR)) != null) {
            Color c = color(v);
            if (c != null)
                s.backgroundColor = c;
        }
        if ((v = e.getAttrValueById(BACKGROUND)) != null && tag != IMG)
            s.backgroundImage = v.trim();

        switch (tag) {
        case BODY:
            if ((v = e.getAttrValueById(TEXT)) != null && color(v) != null)
                s.color = color(v);
            break;
        case A:
            // Only anchors with an href take the link colour of the nearest body ancestor.
            if (e.getAttrValueById(HREF) != null) {
                DElement body = ancestor(e, BODY);
                if (body != null && (v = body.getAttrValueById(LINK)) != null
                        && color(v) != null)
                    s.color = color(v);
            }
            break;
        case FONT:
            if ((v = e.getAttrValueById(COLOR)) != null && color(v) != null)
                s.color = color(v);
            if ((v = e.getAttrValueById(FACE)) != null)
                s.fontIndex = FrameFactory.fontIndex(v);
            if ((v = e.getAttrValueById(SIZE)) != null)
                fontSize(s, v.trim(), zoom);
            break;
        case BR:
            if ((v = e.getAttrValueById(CLEAR)) != null) {
                v = Names.lowerCase(v.trim());
                // Bits 1 and 2, set by align, are kept. Bits 4 and 8 are replaced: left gives 4,
                // right 8, all or both 12, and any other value clears them.
                s.floatFlags = (s.floatFlags & 3) | (v.equals("left") ? 4 : v.equals("right") ? 8
                    : v.equals("all") || v.equals("both") ? 12 : 0);
            }
            break;
        case LI:
            // <ol start=n>: the first item adds n-1 to the list's counter before its own
            // increment (the counter "item" of ua.css)
            DElement list = Selector.parentElement(e);
            if (list != null && list.nameId == OL && (v = list.getAttrValueById(START)) != null
                    && parent != null && firstItem(e)) {
                // Example: start=5 adds 4, so the first item's own increment makes it 5. The
                // change goes through the parent box's layout, and only for the first li.
                int start = number(v);
                if (start != AUTO) {
                    Vector change = new Vector();
                    change.addElement("item");
                    change.addElement(new Integer(start - 1));
                    parent.cssLayout.applyChanges(change);
                }
            }
            break;
        case TABLE:
            if ((v = e.getAttrValueById(BORDER)) != null) {
                // An empty border attribute counts as 1. At zoom 512, border=2 gives 4 pixels and
                // an empty border gives 2.
                int b = v.trim().length() == 0 ? 1 : number(v);
                if (b != AUTO)
                    border(s, b * zoom / 256, 20);
            }
            // Cellspacing sets both spacing fields; cellspacing=3 at zoom 256 gives 3 for each.
            if ((v = e.getAttrValueById(CELLSPACING)) != null && number(v) != AUTO)
                s.borderSpacing = s.rowSpacing = number(v) * zoom / 256;
            break;
        case TD:
        case TH:
            if (e.getAttrValueById(NOWRAP) != null)
                s.flags |= 4;
            DElement table = ancestor(e, TABLE);
            if (table != null) {
                // Cells get a border only when the table border is empty or positive. It is one
                // zoomed pixel and never less than 1: zoom 128 gives 1, and zoom 768 gives 3.
                if ((v = table.getAttrValueById(BORDER)) != null
                        && (v.trim().length() == 0 || number(v) > 0))
                    border(s, zoom < 256 ? 1 : zoom / 256, 19);
                // Cellpadding sets all four paddings of the cell to the same zoomed value.
                if ((v = table.getAttrValueById(CELLPADDING)) != null && number(v) != AUTO)
                    s.paddingTop = s.paddingRight = s.paddingBottom = s.paddingLeft =
                        number(v) * zoom / 256;
            }
            break;
        case IMG:
        case OBJECT:
        case APPLET:
        case IFRAME:
        case INPUT:
            if ((v = e.getAttrValueById(HSPACE)) != null && number(v) != AUTO)
                s.marginLeft = s.marginRight = number(v) * zoom / 256;
            if ((v = e.getAttrValueById(VSPACE)) != null && number(v) != AUTO)
                s.marginTop = s.marginBottom = number(v) * zoom / 256;
            // Inputs take hspace and vspace but never a border.
            if (tag != INPUT && (v = e.getAttrValueById(BORDER)) != null && number(v) != AUTO)
                border(s, number(v) * zoom / 256, 12);
            break;
        }

        if ((v = e.getAttrValueById(ALIGN)) != null)
            align(e, s, tag, Names.lowerCase(v.trim()));
        if ((v = e.getAttrValueById(VALIGN)) != null) {
            int va = verticalAlign(Names.lowerCase(v.trim()));
            if (va >= 0)
                s.verticalAlign = va;
        }
        // On font, input, li and ol, width and height attributes leave the style unchanged.
        if (tag != FONT && tag != INPUT && tag != LI && tag != OL) {
            if ((v = e.getAttrValueById(WIDTH)) != null)
                s.width = length(s, v, zoom, 0x100000);
            if ((v = e.getAttrValueById(HEIGHT)) != null)
                s.height = length(s, v, zoom, 8);
        }
    }

    private static void align(DElement e, ComputedStyle s, int tag, String v) {
        switch (tag) {
        case IMG:
        case OBJECT:
        case APPLET:
        case IFRAME:
        case TABLE:
            if (v.equals("left")) {
                // This keeps the clear bits 4 and 8 and sets the float side: 1 for left, 2 for
                // right.
                s.floatFlags = (s.floatFlags & 12) | 1;
            } else if (v.equals("right")) {
                s.floatFlags = (s.floatFlags & 12) | 2;
            } else if (tag == TABLE) {
                if (v.equals("center"))
                    s.marginLeft = s.marginRight = AUTO;
            } else {
                int va = verticalAlign(v);
                if (va >= 0)
                    s.verticalAlign = va;
            }
            break;
        case P:
        case DIV:
        case TD:
        case TH:
        case TR:
        case THEAD:
        case TBODY:
        case TFOOT:
        case COL:
        case COLGROUP:
        case CAPTION:
            // left gives 15, center or middle 2, right 3, justify 4. Anything else leaves
            // textAlign as it was.
            int ta = v.equals("left") ? 15 : v.equals("center") || v.equals("middle") ? 2
                : v.equals("right") ? 3 : v.equals("justify") ? 4 : -1;
            if (ta >= 0)
                s.textAlign = ta;
            break;
        case HR:
            // a rule narrower than its block sits at the side given, else in the centre
            s.marginLeft = v.equals("left") ? 0 : AUTO;
            s.marginRight = v.equals("right") ? 0 : AUTO;
            break;
        default:
            // Headings accept the same values except middle, and any other tag ignores align.
            if (tag >= H1 && tag <= H6 && (ta = v.equals("left") ? 15 : v.equals("center") ? 2
                    : v.equals("right") ? 3 : v.equals("justify") ? 4 : -1) >= 0)
                s.textAlign = ta;
        }
    }

    /** top 16, middle 144, bottom 17, baseline 140; -1 otherwise. */
    private static int verticalAlign(String v) {
        // texttop, absmiddle and absbottom are folded into top, middle and bottom.
        if (v.equals("top") || v.equals("texttop"))
            return 16;
        if (v.equals("middle") || v.equals("center") || v.equals("absmiddle"))
            return 144;
        if (v.equals("bottom") || v.equals("absbottom"))
            return 17;
        if (v.equals("baseline"))
            return 140;
        return -1;
    }

    private static void border(ComputedStyle s, int width, int style) {
        s.borderTopWidth = s.borderRightWidth = s.borderBottomWidth = s.borderLeftWidth = width;
        // A width of zero or less sets style 8, whatever style was passed in.
        s.borderTopStyle = s.borderRightStyle = s.borderBottomStyle = s.borderLeftStyle =
            width > 0 ? style : 8;
    }

    /**
     * <font size>: 1 to 7, or +n/-n from 3.
     */
    private static void fontSize(ComputedStyle s, String v, int zoom) {
        // A leading plus sign is stripped, because number accepts only a minus sign. A signed
        // value is then taken relative to 3: +2 gives 5, -1 gives 2, and 9 is clamped to 7. The
        // index passed on is n - 1, which lies between 0 and 6.
        int n = number(v.startsWith("+") ? v.substring(1) : v);
        if (n == AUTO)
            return;
        if (v.startsWith("+") || v.startsWith("-"))
            n += 3;
        n = n < 1 ? 1 : n > 7 ? 7 : n;
        s.baseSize = FontHelper.getFontSize(n - 1, zoom);
    }

    /**
     * n pixels or n%; AUTO if the value is not a number.
     */
    private static int length(ComputedStyle s, String v, int zoom, int percentFlag) {
        int n = number(v);
        // An unreadable or negative value keeps the current height when the flag is 8, and the
        // current width otherwise.
        if (n == AUTO || n < 0)
            return percentFlag == 8 ? s.height : s.width;
        // A percentage sets the flag and returns the number unzoomed, so 50% gives 50. A pixel
        // value clears the flag and is zoomed, so 100 at zoom 384 gives 150.
        if (v.trim().endsWith("%")) {
            s.sizingFlags |= percentFlag;
            return n;
        }
        s.sizingFlags &= ~percentFlag;
        return n * zoom / 256;
    }

    /** The leading integer of v, AUTO if there is none. */
    private static int number(String v) {
        v = v.trim();
        // Digits are counted after an optional minus sign, and counting stops at the first
        // non-digit. So 12px gives 12, while px or a lone minus gives AUTO. Digits too many for an
        // int also give AUTO, through the exception.
        int i = v.startsWith("-") ? 1 : 0;
        while (i < v.length() && Character.isDigit(v.charAt(i)))
            i++;
        if (i == 0 || i == 1 && v.startsWith("-"))
            return AUTO;
        try {
            return Integer.parseInt(v.substring(0, i));
        } catch (NumberFormatException ex) {
            return AUTO;
        }
    }

    /** A colour attribute: a name, #rrggbb, #rgb or rrggbb. */
    private static Color color(String v) {
        String c = TokenUtil.normalizeColor(v);
        return KeywordNames.parseColor(c);
    }

    private static DElement ancestor(DElement e, int tag) {
        // Returns the nearest ancestor element with the given tag id, or null if there is none.
        for (DElement a = Selector.parentElement(e); a != null; a = Selector.parentElement(a)) {
            if (a.nameId == tag)
                return a;
        }
        return null;
    }

    private static boolean firstItem(DElement e) {
        // True when no earlier element sibling is an li; other elements before it do not count.
        for (DElement p = Selector.previousElement(e); p != null; p = Selector.previousElement(p)) {
            if (p.nameId == LI)
                return false;
        }
        return true;
    }
}
