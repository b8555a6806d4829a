/*
 * Parses a page, adds one style sheet, builds a screen layout through an mb owner at 800 by 600,
 * and reads the computed style on the layout box of each element found by id. lay must run before
 * style or marker, since both read the doc and layout fields it sets. The first test checks many
 * cascade results on one page. The second reads the marker box that each list item trails.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/**
 * The cascade run by a layout over a parsed page: inheritance, units, the default style sheet,
 * presentational attributes against author rules, @media and @import, display:none, and list
 * numbering with nested counters.
 */
public class ComputedStyleTest {

  private DDocument doc;
  private CSSLayout layout;

  private void lay(String css, String html) throws Exception {
    doc = StyleSheetTest.parse(html);
    doc.addStyleSheet(StyleSheetTest.sheet(css, null));
    mb owner = new mb();
    owner.setDocument(doc);
    layout = owner.createLayout("screen");
    layout.layout(800, 600);
  }

  /**
   * Returns null for an element with no box, as with display:none.
   */
  private ComputedStyle style(String id) {
    LayoutBox b = layout.findBoxFor((DNode) doc.getElementById(id));
    return b == null ? null : b.style;
  }

  @Test
  public void cascadeGivesInheritedAndComputedValues() throws Exception {
    // The imported sheet is a real temporary file, so @import loads it through a file URL; it
    // colors em blue.
    File imported = File.createTempFile("import", ".css");
    imported.deleteOnExit();
    try (FileWriter w = new FileWriter(imported)) {
      w.write("em { color: #0000ff }");
    }
    lay("@import url(" + imported.toURI().toURL() + ");\n"
        + "body { color: #008000; font-size: 20px }\n"
        + ".m { margin-left: 2em; margin-top: 10px; padding-left: 5%; width: 50%; height: 1in }\n"
        + "td.c { background-color: #0000ff }  a { color: #ff00ff }\n"
        + ".gone { display: none }  @media print { span { color: #ff0000 } }",
        "<html><body>"
        + "<div id=d class=m>text <span id=s>in <b id=b>bold</b></span> <em id=e>em</em></div>"
        + "<p id=p style='color: #ffff00; margin: 0'>p <a id=a href=x>link</a> <a id=n>name</a></p>"
        + "<h1 id=h>h</h1><pre id=pre>pre</pre>"
        + "<table id=t border=2 cellspacing=4 cellpadding=3><tr><td id=t1 bgcolor=red class=c>x</td>"
        + "<td id=t2 bgcolor=red align=right width=40%>y</td></tr></table>"
        + "<div id=g class=gone>hidden <span id=gs>x</span></div></body></html>");

    // Worked values: margin-left 2em at the inherited 20px gives 40, and height 1in gives 96 at
    // the CSS rate of 96 pixels per inch.
    ComputedStyle d = style("d"), s = style("s"), b = style("b");
    assertEquals(20, s.baseSize);
    assertEquals(Font.BOLD, b.fontStyle);
    assertEquals(40, d.marginLeft);
    assertEquals(10, d.marginTop);
    assertEquals("a percentage padding is dropped", 0, d.paddingLeft);
    assertEquals(50, d.width);
    assertEquals(0x100000, d.sizingFlags & 0x100000);
    assertEquals(96, d.height);
    assertEquals("margins are not inherited", 0, s.marginLeft);
    assertEquals("@import applies", new Color(0x0000ff), style("e").color);
    assertEquals("@media print does not", new Color(0x008000), s.color);

    assertEquals("style attribute over the sheet", new Color(0xffff00), style("p").color);
    assertEquals("author rule over a:link", new Color(0xff00ff), style("a").color);
    assertEquals(1, style("a").textDecoration);
    assertEquals("a:link needs an href", 0, style("n").textDecoration);
    // 40 is twice the body's 20px font size.
    assertEquals(40, style("h").baseSize);
    assertEquals(Font.BOLD, style("h").fontStyle);
    assertEquals(31, style("pre").whiteSpace);

    // border=2 and cellspacing=4 land on the table and cellpadding=3 on each cell's padding; the
    // bordered table also gives its cells a 1px border.
    ComputedStyle t = style("t"), t1 = style("t1"), t2 = style("t2");
    assertEquals(2, t.borderTopWidth);
    assertEquals(4, t.borderSpacing);
    assertEquals(3, t1.paddingLeft);
    assertEquals(1, t1.borderLeftWidth);
    assertEquals("author CSS over bgcolor", new Color(0x0000ff), t1.backgroundColor);
    assertEquals(Color.red, t2.backgroundColor);
    assertEquals(3, t2.textAlign);
    assertEquals(40, t2.width);

    // display:none leaves no box for the div or for its span child.
    assertNull(layout.findBoxFor((DNode) doc.getElementById("g")));
    assertNull(layout.findBoxFor((DNode) doc.getElementById("gs")));
  }

  /**
   * A list marker is the trailingBox of the item's ElementLayout. A text first child gives the
   * marker text; anything else is reported as "bullet". Fails if the item has no marker.
   */
  private String marker(String id) {
    LayoutBox marker = ((ElementLayout) layout.findBoxFor((DNode) doc.getElementById(id))).trailingBox;
    assertNotNull(id, marker);
    LayoutBox text = ((ContainerBox) marker).first;
    return text instanceof TextBox ? ((DTextNode) text.getElement()).getData() : "bullet";
  }

  @Test
  public void listItemsAreNumberedWithNestedCounters() throws Exception {
    // Examples: ol type=a numbers c and d as a. and b.; start=5 makes f 5. and g 6.; in the nested
    // .n lists, counters(item, ".") joins outer item 2 and inner item 2 into 2.2, with no trailing
    // dot.
    lay(".n > li:before { content: counters(item, \".\") }",
        "<html><body><ol><li id=a>a<li id=b>b<ol type=a><li id=c>c<li id=d>d</ol><li id=e>e</ol>"
        + "<ol start=5><li id=f>f<li id=g>g</ol><ul><li id=h>h</ul>"
        + "<ol class=n><li>x<li>y<ol class=n><li>z<li id=i>w</ol></ol></body></html>");
    String[][] expected = {
      { "a", "1." }, { "b", "2." }, { "c", "a." }, { "d", "b." }, { "e", "3." },
      { "f", "5." }, { "g", "6." }, { "h", "bullet" }, { "i", "2.2" },
    };
    for (String[] e : expected)
      assertEquals(e[0], e[1], marker(e[0]));
  }
}
