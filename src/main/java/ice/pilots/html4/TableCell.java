/*
 * Lays out and paints one table cell as an ElementLayout that has its own float list and a
 * vertical offset for middle or bottom alignment. The constructor reads colspan and rowspan from
 * element attributes. linkColumn fills unset background, vertical alignment, text alignment and
 * width from the row, section, column and column group. layoutCell lays out the content and
 * collects floats, and distributeExtraHeight and alignVertically reconcile the cell with the rows
 * it spans. paint, findBoxAt, getRangeRect and findAbsolutePosition shift content by the
 * verticalOffset that alignVertically last computed.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCell extends ElementLayout {

    /**
     * Columns spanned: 1 when the attribute with id 29 is absent or unparsable or negative, while
     * 0 is kept as given.
     */
    int colspan;

    /**
     * Rows spanned, always at least 1; read from the attribute with id 93.
     */
    int rowspan;

    /**
     * Distance the content is shifted down inside the cell box; painting and hit testing apply it.
     */
    int verticalOffset;

    /**
     * Height of the content before alignVertically stretches height to the spanned rows;
     * layoutCell zeroes it and alignVertically fills it in from height.
     */
    int contentHeight;

    int cellIndex = 0;

    /**
     * Column linked by linkColumn; it may be null and is cleared by release.
     */
    TableColumn column;

    /**
     * Floats collected from this cell's layout context; they are painted after the content and
     * hit-tested before it.
     */
    private BoxRoot floats = new BoxRoot();

    public String toString() {
        return "tablecell " + super.toString();
    }

    /**
     * Does nothing when flag bit 1 is clear. Background and borders cover the whole cell box, and
     * then the content is drawn shifted down by verticalOffset, box by box or line by line,
     * skipping anything outside the clip. g and the background painter are translated together and
     * translated back afterwards.
     */
    public void paint(Graphics g) {

        if ((style.flags & 1) == 0)
            return;

        Rectangle clip0 = g.getClipBounds();

        paintBackground(g, clip0, 0, 0, width, height, verticalOffset);

        // Each side is drawn only if its width is positive and its style code is not 8.
        paintBorders(g, clip0,0, 0, width, height,
                style.borderTopWidth > 0 && style.borderTopStyle != 8,
                style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
                style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
                style.borderRightWidth > 0 && style.borderRightStyle != 8);

        PaintOverlay painter = cssLayout.backgroundPainter;
        if (verticalOffset > 0) {
            g.translate(0, verticalOffset);
            painter.translate(0, verticalOffset);
            // The clip copy returned by getClipBounds is moved into the shifted coordinates so
            // that the visibility tests below compare like with like.
            clip0.y -= verticalOffset;
        }

        if (isPureBlock) {
            LayoutBox box = first;
            while (box != null) {
                // Boxes are taken to be in vertical order, so the loop stops at the first box that
                // starts below the clip.
                if (box.y + box.height >= clip0.y) {
                    if (box.y > clip0.y + clip0.height) {
                        break;
                    }
                    g.translate(box.x, box.y);
                    painter.translate(box.x, box.y);
                    box.paint(g);
                    g.translate(-box.x, -box.y);
                    painter.translate(-box.x, -box.y);
                }
                box = box.next;
            }
        } else {
            // Lines start inside the left and top border and padding.
            int left = style.borderLeftWidth + style.paddingLeft;
            int y = style.borderTopWidth + style.paddingTop;

            // each line takes three entries: offset, indent, ascent/descent
            for (int i = 0; i < sizeLines; i += 3) {

                int origin = lines[i + 0];
                int word = lines[i + 2];
                // Descent is packed in the high 16 bits, ascent in the low 16: 0x0004000C gives 4
                // and 12, a 16-pixel line. (The names below are the other way round.)
                int ascent = word >> 16;
                int descent = word & 0xffff;

                // A line that lies wholly above the clip only advances y.
                if (y + descent + ascent < clip0.y) {
                    y += ascent + descent;
                } else {
                    if (y > clip0.y + clip0.height) {
                        break;
                    }
                    // The next line's offset, at i + 3, also ends this line's range; when it
                    // equals origin, the line is empty and only advances y.
                    if (lines[i + 0 + 3] == origin) {
                        y += ascent + descent;
                        continue;
                    }

                    // The shift puts the content at offset origin at left plus the indent stored
                    // in lines[i + 1].
                    int x = left - origin + lines[i + 1];
                    g.translate(x, y);
                    painter.translate(x, y);
                    paintLine(g, origin,
                              lines[i + 0 + 3] - origin,
                              ascent, descent);
                    g.translate(-x, -y);
                    painter.translate(-x, -y);
                    y += ascent + descent;
                }
            }
        }

        // Floats are painted after the in-flow content and still inside the verticalOffset
        // translation.
        floats.paintBelow(g);
        floats.paintAbove(g);

        if (verticalOffset > 0) {
            g.translate(0, -verticalOffset);
            painter.translate(0, -verticalOffset);
        }
    }

    /**
     * Floats are tested first, so they win over in-flow content at the same point; y is moved into
     * the shifted content coordinates.
     */
    LayoutBox findBoxAt(int x, int y, Point pt) {
        LayoutBox result = floats.findBoxAt(x, y - verticalOffset, pt);
        if (result == null) {
            result = super.findBoxAt(x, y - verticalOffset, pt);
        }
        return result;
    }

    /**
     * Sets height to the summed heights of the rows spanned, starting at the parent row and
     * following next, plus the spacing between them: rowspan 2 with rows of 30 and 40 and spacing
     * 2 gives 72. Content of 52 then gets offset 10 for code 144 or 20 for code 17.
     */
    void alignVertically(int spacing) {
        int h = 0;
        int count = 0;
        LayoutBox cur = parentBox;

        while (count < rowspan && cur != null) {
            h += cur.height + spacing;
            count++;
            cur = cur.next;
        }

        if (h > 0) {
            h -= spacing;
        }

        verticalOffset = 0;

        // height is overwritten below, so contentHeight is only taken from it on the first call
        // after layoutCell; later calls keep the original content height.
        if (contentHeight == 0) {
            contentHeight = height;
        }

        if (contentHeight > 0 && contentHeight < h) {
            if (style.verticalAlign == 144) { // middle
                verticalOffset = (h - contentHeight) / 2;
            } else if (style.verticalAlign == 17) { // bottom
                verticalOffset = h - contentHeight;
            }
        }
        height = h;
    }

    /**
     * Makes the spanned rows tall enough for this cell. A single-row cell without the
     * percent-height flag only raises its own row. Otherwise the cell height minus inter-row
     * spacing is compared with the rows' sum, and any shortfall is shared in proportion to the
     * rows' heights, or equally when they are all zero.
     */
    void distributeExtraHeight(int spacing) {

        if (rowspan == 1 && (style.sizingFlags & 8) == 0) {
            if (height > parentBox.height) {
                parentBox.height = height;
            }
            return;
        }

        int sum = 0;
        int count = 0;
        LayoutBox cur = parentBox;

        while (count < rowspan && cur != null) {
            sum += cur.height;
            count++;
            cur = cur.next;
        }

        int h = height - spacing * (count - 1);

        if (sum < h) {
            if (sum > 0) {
                // scale
                cur = parentBox;
                count = 0;
                while (count < rowspan && cur != null && sum > 0) {
                    int t = cur.height;
                    // Each row takes its share of what is left, and h and sum shrink so that
                    // rounding losses pass to later rows. Example: rows 20 and 40 with h 90 become
                    // 30, leaving h 60 and sum 40, and then 60.
                    cur.height += (h - sum) * cur.height / sum;
                    h -= cur.height;
                    sum -= t;
                    count++;
                    cur = cur.next;
                }
            } else if (count > 0) {
                // The equal share drops the remainder: h 10 over 3 rows adds 3 to each.
                int extra = h / count;

                cur = parentBox;
                int i = 0;
                while (i < count && cur != null) {
                    cur.height += extra;
                    i++;
                    cur = cur.next;
                }
            }
        }
    }

    /**
     * Lays out the content at the given width in a fresh context, adds the amount clearBoth
     * returns, and moves the context's float chain into floats. width never drops below the
     * requested width. An empty cell takes its style height, or 1 when that is auto.
     */
    void layoutCell(int width, int height) {

        contentHeight = 0;
        // Resetting contentHeight makes alignVertically take it again from the new layout.
        floats.clear();

        LayoutContext context = LayoutContext.obtain(0, width);
        super.layout(width, height, context);
        this.height += context.clearBoth(width);

        // The float chain is taken before the context is recycled.
        LayoutBox head = context.getFloatHead();
        if (head != null) {
            floats.addBox(head);
        }
        context.recycle();

        if (width > this.width) {
            this.width = width;
        }
        if (first == null) {
            // empty cell
            if ((height = style.height) == -123456)
                height = 1; // make visible!
            this.height = height;
        }
    }

    /**
     * A non-empty range rectangle is moved down by verticalOffset to match the painted content; an
     * empty one is left as it is.
     */
    void getRangeRect(Rectangle result, int s, int e) {
        super.getRangeRect(result, s, e);
        if (result.width > 0) {
            result.y += verticalOffset;
        }
    }

    /**
     * The offset is added before delegating, so the point reflects the shifted content.
     */
    void findAbsolutePosition(Point point) {
        point.y += verticalOffset;
        super.findAbsolutePosition(point);
    }

    /**
     * Reads row and section without null checks, so the cell must already sit in a row inside a
     * section. Each unset property is taken from the first of row, section, column and column
     * group that sets it.
     */
    void linkColumn(TableColumn column) {

        this.column = column;

        LayoutBox row = parentBox;
        LayoutBox section = row.parentBox;

        // background
        if (style.backgroundColor == null)
            if (row.style.backgroundColor != null)
                style.backgroundColor = row.style.backgroundColor;
            else if (section.style.backgroundColor != null)
                style.backgroundColor = section.style.backgroundColor;
            else if (this.column != null)
                if (this.column.style.backgroundColor != null)
                    style.backgroundColor = this.column.style.backgroundColor;
                else if (this.column.parentBox != null &&
                        this.column.parentBox.style.backgroundColor != null)
                    style.backgroundColor = this.column.parentBox.style.backgroundColor;

        // vertical align
        if (style.verticalAlign == 140) {
            // Code 140 is treated as unset here; when no source sets a value, 144 is used.
            if (row.style.verticalAlign != 140)
                style.verticalAlign = row.style.verticalAlign;
            else if (section.style.verticalAlign != 140)
                style.verticalAlign = section.style.verticalAlign;
            else if (this.column != null)
                if (this.column.style.verticalAlign != 140)
                    style.verticalAlign = this.column.style.verticalAlign;
                else if (this.column.parentBox != null &&
                        this.column.parentBox.style.verticalAlign != 140)
                    style.verticalAlign = this.column.parentBox.style.verticalAlign;
            if (style.verticalAlign == 140)
                style.verticalAlign = 144;
        }

        // horizontal align
        if (style.textAlign == 15) {
            // Code 15 is treated as unset and stays 15 when no source sets a value.
            if (row.style.textAlign != 15)
                style.textAlign = row.style.textAlign;
            else if (section.style.textAlign != 15)
                style.textAlign = section.style.textAlign;
            else if (this.column != null)
                if (this.column.style.textAlign != 15)
                    style.textAlign = this.column.style.textAlign;
                else if (this.column.parentBox != null &&
                        this.column.parentBox.style.textAlign != 15)
                    style.textAlign = this.column.parentBox.style.textAlign;
        }

        // width
        if (style.width == -123456 && this.column != null) {
            // The width-percent flag is copied along with the width, so a column width of 25
            // percent stays a percentage.
            if (this.column.style.width != -123456) {
                style.width = this.column.style.width;
                style.sizingFlags |= this.column.style.sizingFlags & 0x100000;
            } else if (this.column.parentBox != null &&
                    this.column.parentBox.style.width != -123456) {
                style.width = this.column.parentBox.style.width;
                style.sizingFlags |= this.column.parentBox.style.sizingFlags & 0x100000;
            }
        }
    }

    /**
     * floats becomes null here, so paint, findBoxAt and layoutCell cannot run on this cell
     * afterwards.
     */
    void release() {
        column = null;
        super.release();
        if (floats != null) {
            floats.clear();
            floats = null;
        }
    }

    TableCell(DElement element, ComputedStyle style, CSSLayout links) {
        super(element, style, links, (byte) 0);
        colspan = 1;
        rowspan = 1;
        verticalOffset = 0;
        if (element != null) {

            String span = element.getAttributeById(29);
            int n = 1;
            if (null != span) {
                try {
                    n = Integer.parseInt(span);
                } catch (Exception x) {
                    n = 1;
                }
                if (n < 0) n = 1;
                colspan = n;
            }

            // n is reused, but every path assigns it again before it is read.
            span = element.getAttributeById(93);
            if (null != span) {
                try {
                    n = Integer.parseInt(span);
                } catch (Exception x) {
                    n = 1;
                }
                if (n <= 0) n = 1;
                rowspan = n;
            }
        }
    }
}
