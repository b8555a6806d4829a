/*
 * Lays out small pages and checks the geometry CSSLayout produces against numbers worked out from
 * font metrics and CSS values. Every test goes through the layout helper. It parses the page,
 * makes a layout for a medium, attaches a Host listener and, except for print, lays the page out
 * at the given width. The helper keeps the document and layout in fields that box, bounds and the
 * assertions read, so each call replaces the previous page. Line geometry is read from
 * ElementLayout.lines, three ints per line.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import org.junit.Test;

/**
 * Pages parsed, cascaded and laid out at a fixed width through CSSLayout: line breaks, block
 * heights, floats, table columns, positioned boxes, hit tests, selection and printed pages.
 * Needs a display (font metrics come from the toolkit).
 */
public class LayoutTest {

  /**
   * Set by the layout helper and read by every other helper; a second layout call in the same test
   * replaces both.
   */
  private DDocument doc;
  private CSSLayout layout;

  private CSSLayout layout(String html, int width, String media) throws Exception {
    doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc, null));
    parser.setInput(new StringReader(html));
    parser.parse();
    mb styles = new mb();
    styles.setDocument(doc);
    layout = styles.createLayout(media);
    layout.addCSSLayoutListener(new Host());
    // A print layout is left unlaid here: its page size is set later, and layoutNextPage then lays
    // out one page at a time.
    if (!"print".equals(media)) {
      layout.layout(width, 400);
    }
    return layout;
  }

  /** The view's side of the layout: counts repaint requests, never scrolls. */
  private static class Host implements CSSLayoutListener {
    /**
     * Raised by both forms of repaint request; the selection test reads it to see that selecting
     * asked for a repaint.
     */
    int repaints;

    public void reqReflow() {}

    public void reqRepaint() {
      repaints++;
    }

    public void reqRepaint(int x, int y, int width, int height) {
      repaints++;
    }

    public void reqClear() {}

    public java.awt.Image createImage(int width, int height) {
      return null;
    }

    public void setCursor(int type) {}

    public void setScrollPosition(int x, int y) {}

    public void setPreScrollPosition(int x, int y) {}

    /**
     * Hands back the caller's own object unchanged, so the view size is whatever the caller put in
     * it.
     */
    public java.awt.Dimension getViewDimension(java.awt.Dimension d) {
      return d;
    }

    /**
     * Likewise returns the given point unchanged, so the scroll position is never moved.
     */
    public Point getScrollPosition(Point p) {
      return p;
    }

    public void beginAutoLayout() {}

    public void endAutoLayout() {}
  }

  private LayoutBox box(String id) {
    // The box is looked up for the element with that id in the current document; the test fails,
    // with the id as message, when there is none.
    LayoutBox b = layout.findBoxFor((DNode) doc.getElementById(id));
    assertNotNull(id, b);
    return b;
  }

  /**
   * A TheView over the current document and layout fills a new rectangle with the node's bounding
   * box.
   */
  private Rectangle bounds(DNode node) {
    Rectangle r = new Rectangle();
    new TheView(doc, layout).findBoundingBox(node, r);
    return r;
  }

  /**
   * lines holds three ints per line, so sizeLines divided by three is the number of lines.
   */
  private static int lineCount(ElementLayout e) {
    return e.sizeLines / 3;
  }

  @Test
  public void textBreaksGreedilyIntoLinesAndBlocksStack() throws Exception {
    String words = "one two three four five six seven eight nine ten eleven twelve";
    layout("<html><body style='margin:0'><div id=a style='margin:0'>" + words
        + "</div><div id=b style='margin:0;padding:5px'>x</div></body></html>", 150, "screen");
    ElementLayout a = (ElementLayout) box("a");
    FontMetrics fm = FontHelper.getFontMetrics2(a.style);
    // contentEnd is the width of the whole text as if it were set on one line.
    assertEquals(fm.stringWidth(words), a.contentEnd);
    assertTrue(lineCount(a) > 1);
    String[] w = words.split(" ");
    int line = 0;
    int start = 0;
    int lineHeight = 0;
    for (int i = 0; i < w.length; i++) {
      int end = fm.stringWidth(join(w, 0, i + 1));
      // Replays the greedy break: once the text from the current line start to the end of word i
      // is wider than 150, the break falls before that word.
      if (end - start > 150) {
        // the word does not fit: the line broke before it
        assertEquals(fm.stringWidth(join(w, 0, i) + " "), a.lines[3 * (line + 1)]);
        start = a.lines[3 * (line + 1)];
        line++;
      }
    }
    assertEquals(line + 1, lineCount(a));
    for (int i = 0; i < a.sizeLines; i += 3) {
      // Each line's third int packs two 16-bit heights, high half and low half, whose sum is the
      // line height; the block's height is the sum over its lines.
      lineHeight += (a.lines[i + 2] >> 16) + (a.lines[i + 2] & 0xffff);
    }
    assertEquals(lineHeight, a.height);
    LayoutBox b = box("b");
    // With zero margins, b starts exactly where a ends.
    assertEquals(a.y + a.height, b.y);
    // b is one line high (the two halves of fontOffset summed), plus 5px of padding above and 5px
    // below.
    assertEquals("padding on both sides", 10 + (TextBox.fontOffset(b.style) >> 16)
        + (TextBox.fontOffset(b.style) & 0xffff), b.height);

    // a forced break, and a narrower page gives more lines
    layout("<html><body><pre id=p>first line\nsecond</pre></body></html>", 400, "screen");
    assertEquals(2, lineCount((ElementLayout) box("p")));
  }

  /**
   * Joins words from index from up to but not including to, with single spaces; join(w, 0, 2) is
   * "one two".
   */
  private static String join(String[] w, int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to; i++) {
      sb.append(i > from ? " " : "").append(w[i]);
    }
    return sb.toString();
  }

  @Test
  public void floatsSitBesideTheTextThatFlowsAroundThem() throws Exception {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 40; i++) {
      text.append("word ");
    }
    // The left float is 50 by 60 at the left edge; the right float is 40 wide, so on a 300px page
    // it starts at 300 - 40 = 260.
    layout("<html><body style='margin:0'><div id=l style='float:left;width:50px;height:60px'></div>"
        + "<div id=r style='float:right;width:40px;height:30px;margin-top:7px'></div>"
        + "<p id=p style='margin:0'>" + text + "</p></body></html>", 300, "screen");
    LayoutBox left = ((FloatBox) box("l")).getChild();
    LayoutBox right = ((FloatBox) box("r")).getChild();
    assertEquals(0, left.x);
    assertEquals(0, left.y);
    assertEquals(260, right.x);
    assertEquals("a right float is moved down by its margin like a left one", 7, right.y);
    ElementLayout p = (ElementLayout) box("p");
    // The second int of a line is the x where the line starts.
    assertEquals("the first line starts right of the left float", 50, p.lines[1]);
    int y = 0;
    // Adds up the line heights as it goes, to know how far down each line starts.
    for (int i = 0; i < p.sizeLines; i += 3) {
      int width = p.lines[i + 3] - p.lines[i];
      // From y = 60 down, the 60px-high left float has ended.
      if (y >= 60) {
        assertEquals("below the floats the line starts at the edge", 0, p.lines[i + 1]);
      } else if (y + 1 < 30) {
        assertTrue(width <= 300 - 50 - 40);
      }
      y += (p.lines[i + 2] >> 16) + (p.lines[i + 2] & 0xffff);
    }
    Point at = new Point();
    // getBoxAt with no scroll returns the left float's inner box at the point (10, 10).
    assertSame("the float is hit where it lies", left, layout.getBoxAt(10, 10, 0, 0, at));
  }

  @Test
  public void tableColumnsTakeTheirCellWidths() throws Exception {
    layout("<html><body style='margin:0'><table style='border-spacing:4px'>"
        + "<tr><td id=a style='width:100px;padding:0'>a</td><td id=b style='width:50px;padding:0'>b</td></tr>"
        + "<tr><td id=c colspan=2 style='padding:0'>c</td></tr></table></body></html>", 500, "screen");
    LayoutBox a = box("a");
    LayoutBox b = box("b");
    LayoutBox c = box("c");
    assertEquals(100, a.width);
    assertEquals(50, b.width);
    // b starts after a's 100px and one 4px spacing.
    assertEquals(a.x + 100 + 4, b.x);
    // The spanning width is 100 + 4 + 50 = 154.
    assertEquals("a spanning cell covers both columns and the spacing between", 154, c.width);
    // Three parent steps up from the cell's box reach the TableBox.
    TableBox table = (TableBox) a.parentBox.parentBox.parentBox;
    // The width is both columns plus spacing at both outer edges and between them: 100 + 50 + 3 *
    // 4 = 162.
    assertEquals(100 + 50 + 3 * 4, table.width);
    Rectangle rc = bounds((DNode) doc.getElementById("c"));
    Rectangle ra = bounds((DNode) doc.getElementById("a"));
    assertTrue("the second row lies below the first", rc.y >= ra.y + ra.height);
  }

  @Test
  public void absoluteBoxesArePlacedByTheirOffsets() throws Exception {
    layout("<html><body style='margin:0'><p>text</p>"
        + "<div id=abs style='position:absolute;left:30px;top:40px;width:80px;height:20px'>abs</div>"
        + "</body></html>", 400, "screen");
    Rectangle r = bounds((DNode) doc.getElementById("abs"));
    // With no body margin and no padding, the box sits at its left and top offsets with exactly
    // the width and height given.
    assertEquals(new Rectangle(30, 40, 80, 20), r);
    Point at = new Point();
    LayoutBox hit = layout.getBoxAt(35, 45, 0, 0, at);
    // The hit box's target is the text inside the div, so that text's parent is the div itself.
    assertSame(doc.getElementById("abs"), hit.findTargetNode().getParentNode());
  }

  @Test
  public void aClickHitsTheTextUnderThePointer() throws Exception {
    layout("<html><body><p>before <a id=link href='x'>the link</a> after</p><p id=q>next</p></body></html>",
        400, "screen");
    DNode linkText = (DNode) doc.getElementById("link").getFirstChild();
    Rectangle r = bounds(linkText);
    assertTrue(r.width > 0 && r.height > 0);
    Point at = new Point();
    // The point is two pixels into the link's text and half way down it.
    LayoutBox hit = layout.getBoxAt(r.x + 2, r.y + r.height / 2, 0, 0, at);
    assertSame(linkText, hit.findTargetNode());
    // at receives the point relative to the hit box, here 2 pixels from its left edge.
    assertEquals(2, at.x);
    // scrolled by 5 pixels, the same document point is 5 pixels higher on screen
    assertSame(linkText, layout.getBoxAt(r.x + 2, r.y + r.height / 2 - 5, 0, 5, at).findTargetNode());
    Rectangle q = bounds((DNode) doc.getElementById("q"));
    // A point in the second paragraph hits that paragraph's text node, not the link.
    assertSame(doc.getElementById("q").getFirstChild(),
        layout.getBoxAt(q.x + 1, q.y + q.height / 2, 0, 0, at).findTargetNode());
  }

  @Test
  public void aDraggedRangeSelectsItsText() throws Exception {
    layout("<html><body><p id=p>alpha beta gamma</p></body></html>", 400, "screen");
    DNode text = (DNode) doc.getElementById("p").getFirstChild();
    Rectangle r = bounds(text);
    FontMetrics fm = FontHelper.getFontMetrics2(layout.findBoxFor(text).parentBox.style);
    int y = r.y + r.height / 2;
    // x1 and x2 bracket "beta" by the pixel widths of the text before it and the text through it.
    int x1 = r.x + fm.stringWidth("alpha ");
    int x2 = r.x + fm.stringWidth("alpha beta");
    layout.setSelection(x1, y, x2, y, 0, 0);
    assertEquals("beta", layout.selection.toString());
    // Changing the selection asked the listener for at least one repaint.
    assertTrue(((Host) layout.layoutListener).repaints > 0);
    assertTrue(layout.isInSelection(x1 + 3, y, 0, 0));
    // A point inside "alpha" lies outside the selection.
    assertFalse(layout.isInSelection(r.x + 1, y, 0, 0));
    layout.setSelectionAll();
    assertEquals("alpha beta gamma", layout.selection.toString());
    // The search matches regardless of case, and the match found becomes the selection.
    Search search = new Search(doc, layout);
    search.setSearchText("GAMMA");
    assertTrue("a match that ends the text is found", search.findNext());
    assertEquals("gamma", layout.selection.toString());

    // An empty p leaves setSelectionAll nothing to take.
    layout("<html><body><p></p></body></html>", 400, "screen");
    layout.setSelectionAll();
    assertFalse("a page without text has nothing to select", layout.hasSelection);
  }

  @Test
  public void aLongPagePrintsOnSeveralPages() throws Exception {
    StringBuilder html = new StringBuilder("<html><body>");
    for (int i = 0; i < 60; i++) {
      html.append("<p>Paragraph ").append(i).append(" of the printed page.</p>");
    }
    // The width of 0 plays no part, because the helper skips layout for print.
    PrintLayout printer = (PrintLayout) layout(html + "</body></html>", 0, "print");
    // The page size is set before any page is laid out.
    printer.setPageSize(400, 300);
    BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    int pages = 0;
    // Each call lays out the next page and returns false once none is left; every page is drawn
    // into the same image.
    while (printer.layoutNextPage()) {
      Graphics g = page.getGraphics();
      printer.printPage(g);
      g.dispose();
      pages++;
    }
    // The page count is the document height divided by the 300px page height, rounded up; a 650px
    // document gives (650 + 299) / 300 = 3 pages.
    assertEquals((printer.getHeight() + 299) / 300, pages);
    assertTrue(pages > 1);
    assertFalse("backgrounds are not printed", printer.getPrintBack());
    printer.dispose();
  }
}
