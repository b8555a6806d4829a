/*
 * Builds style sheets from CSS text with CSSBuilder and checks the resulting rules against
 * documents parsed by HtmlParser. The parse and sheet helpers make a new document or sheet on
 * every call. collect walks a document depth first and lists the ids of the elements a rule's
 * selector matches, so each selector can be compared with an expected id string. Declarations are
 * checked on a DStyleDeclaration bound to an element, read back per longhand property and as
 * cssText.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * Style sheets built by CssParser and CSSBuilder: selectors matched against a parsed document,
 * their specificity and pseudo flags, @media and @import rules, and declarations parsed into
 * values with the shorthands expanded and the invalid ones dropped.
 */
public class StyleSheetTest {

  static DDocument parse(String html) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc, null));
    parser.setInput(new StringReader(html));
    parser.parse();
    return doc;
  }

  static DStyleSheet sheet(String css, URL base) throws Exception {
    DStyleSheet ss = DOM.getInstance().createDStyleSheet(2, null, null, null);
    new CSSBuilder().build(ss, new StringReader(css), base);
    return ss;
  }

  /**
   * Appends the ids of matched elements in document order, separated by spaces. Matched elements
   * without an id are not listed, and children are searched whether or not their parent matched.
   */
  private static void collect(Node n, Selector s, StringBuilder ids) {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof DElement) {
        DElement e = (DElement) c;
        if (s.matches(e) && e.getId() != null && e.getId().length() > 0)
          ids.append(ids.length() > 0 ? " " : "").append(e.getId());
        collect(c, s, ids);
      }
    }
  }

  @Test
  public void selectorsMatchRightToLeft() throws Exception {
    DDocument doc = parse("<html><body><div id=main><h1 id=h>T</h1><p id=a class='x note'>A</p>"
        + "<p id=b lang=en-US>B <a id=l href=u>L</a> <a id=n name=n>N</a></p></div>"
        + "<p id=c class=x>C</p></body></html>");
    // Each pair is a selector and the ids it must match in document order; an empty string means
    // no match. p:first-child matches nothing, because h1 comes first in the div and p#c follows
    // the div.
    String[][] cases = {
      { "p", "a b c" }, { ".x", "a c" }, { "#main p", "a b" }, { "div > p.x", "a" },
      { "h1 + p", "a" }, { "body p a", "l n" }, { "a[href]", "l" }, { "a:link", "l" },
      { "[class~=note]", "a" }, { "[lang|=en]", "b" }, { "h1:first-child", "h" },
      { "p:first-child", "" }, { "a:visited", "" }, { "blink", "" }, { "div p.note.x", "a" },
    };
    StringBuilder css = new StringBuilder();
    for (String[] c : cases)
      css.append(c[0]).append(" { color: red }\n");
    // One rule per case in the same order, so rule i carries case i's selector.
    CSSRuleList rules = sheet(css.toString(), null).getCssRules();
    assertEquals(cases.length, rules.getLength());
    for (int i = 0; i < cases.length; i++) {
      StringBuilder ids = new StringBuilder();
      collect(doc, ((DCSSRule) rules.item(i)).selector, ids);
      assertEquals(cases[i][0], cases[i][1], ids.toString());
    }
  }

  @Test
  public void specificityAndPseudoFlags() throws Exception {
    StringBuilder deep = new StringBuilder();
    for (int i = 0; i < 120; i++)
      deep.append(" #i").append(i);
    CSSRuleList r = sheet("p {} .x {} #main p {} a:hover {} li:before {} p:after, em:focus {}"
        + deep + " {}", null).getCssRules();
    // Specificity counts 100 per id, 10 per class or pseudo-class and 1 per element: #main p is
    // 101, a:hover 11, li:before 2. The 120-id selector is held at 9999 rather than 12000.
    int[] specificity = { 1, 10, 101, 11, 2, 2, 11, 9999 };
    // hover is flagged 1, focus 4, before 8 and after 16. The comma group gives one rule per
    // selector, so p:after and em:focus take separate slots.
    int[] flags = { 0, 0, 0, 1, 8, 16, 4, 0 };
    for (int i = 0; i < specificity.length; i++) {
      Selector s = ((DCSSRule) r.item(i)).selector;
      assertEquals(s.toString(), specificity[i], s.specificity);
      assertEquals(s.toString(), flags[i], s.pseudoFlags);
    }
    // The cssText drops the extra spaces and writes red as a six-digit hex color.
    assertEquals("#main p { color: #ff0000; }",
        sheet("#main   p{color:red}", null).getCssRules().item(0).getCssText());
  }

  @Test
  public void mediaAndImportRules() throws Exception {
    File f = File.createTempFile("import", ".css");
    f.deleteOnExit();
    try (FileWriter w = new FileWriter(f)) {
      w.write("em { color: blue } strong { color: green }");
    }
    // The first @import is absolute, so it loads even with a null base; the later @import follows
    // a rule.
    CSSRuleList r = sheet("@import url(" + f.toURI().toURL() + ") screen;\n"
        + "@media print, tv { p { color: red } h1 { color: red } }\n"
        + "@import url(late.css);\np { color: green }", null).getCssRules();
    assertEquals("an @import after a rule is ignored", 3, r.getLength());
    CSSImportRule imp = (CSSImportRule) r.item(0);
    assertEquals(CSSRule.IMPORT_RULE, imp.getType());
    // The imported rules stay in the imported sheet and are not copied into the importing one.
    assertEquals(2, imp.getStyleSheet().getCssRules().getLength());
    assertTrue(imp.getMedia().getMediaText().contains("screen"));
    CSSMediaRule media = (CSSMediaRule) r.item(1);
    assertEquals(2, media.getCssRules().getLength());
    assertEquals(CSSRule.STYLE_RULE, r.item(2).getType());
    // Rules inside @media give the media rule as their parent.
    assertEquals(media, media.getCssRules().item(0).getParentRule());

    // A sheet that imports itself is read once.
    File self = File.createTempFile("self", ".css");
    self.deleteOnExit();
    try (FileWriter w = new FileWriter(self)) {
      // The file imports itself by its bare name.
      w.write("@import url(" + self.getName() + ");\np { color: red }");
    }
    // Only the @import rule sits at the top level of the importing sheet.
    assertEquals(1, sheet("@import url(" + self.toURI().toURL() + ");", null).getCssRules().getLength());
  }

  @Test
  public void quotesInValuesAndSelectorsEndWhereTheyShould() throws Exception {
    DDocument doc = parse("<p id=a lang=en class=x>A</p>");
    // The apostrophe inside the quoted content must not start a string that swallows the next
    // rules; if it did, fewer than three would come back.
    CSSRuleList r = sheet("p { content: \"it's\" } [lang=en].x { color: red }"
        + " h1 { font-family: \"Times New Roman\", serif }", null).getCssRules();
    assertEquals(3, r.getLength());
    StringBuilder ids = new StringBuilder();
    collect(doc, ((DCSSRule) r.item(1)).selector, ids);
    assertEquals("a", ids.toString());
    // The quoted font name keeps its quotes, and the comma list stays whole.
    assertEquals("h1 { font-family: \"Times New Roman\", serif; }", r.item(2).getCssText());
  }

  @Test
  public void declarationsExpandShorthandsAndDropInvalidValues() throws Exception {
    DDocument doc = parse("<p id=p>x</p>");
    DStyleDeclaration st = DOM.getInstance().createDStyleDeclaration(null,
        (DElement) doc.getElementById("p"));
    // Shorthands split into longhands. Each declaration whose value its property does not accept
    // is dropped on its own, while the rest still apply.
    st.setCssText("margin: 1px 2em; border-top: thin solid red; font: italic bold 12pt/1.5 serif;"
        + " background: #fff url(b.gif) no-repeat; list-style: square inside; color: bogus;"
        + " width: red; display: nonsense; padding: -1px; height: 10px !important;"
        + " font-weight: 450; clip: rect(1px, 2px, 3px, 4px); counter-reset: a 2 b;"
        + " text-decoration: underline overline; z-index: 2.5; cursor: url(x.cur), pointer");
    // margin: 1px 2em gives 1px top and bottom and 2em right and left. font splits into style,
    // weight, size, line-height and family. Colors come back as six-digit hex, b in counter-reset
    // gets 0, and cursor keeps pointer. The rejected values read as null, and so does the margin
    // shorthand once expanded.
    String[][] expected = {
      { "margin-top", "1px" }, { "margin-right", "2em" }, { "margin-bottom", "1px" },
      { "margin-left", "2em" }, { "border-top-width", "thin" }, { "border-top-style", "solid" },
      { "border-top-color", "#ff0000" }, { "font-style", "italic" }, { "font-weight", "bold" },
      { "font-size", "12pt" }, { "line-height", "1.5" }, { "font-family", "serif" },
      { "background-color", "#ffffff" }, { "background-image", "b.gif" },
      { "background-repeat", "no-repeat" }, { "list-style-type", "square" },
      { "list-style-position", "inside" }, { "height", "10px" },
      { "clip", "rect(1px, 2px, 3px, 4px)" }, { "counter-reset", "[a, 2, b, 0]" },
      { "text-decoration", "underline overline" }, { "cursor", "pointer" },
      { "color", null }, { "width", null }, { "display", null }, { "padding-top", null },
      { "z-index", null }, { "margin", null },
    };
    for (String[] e : expected)
      assertEquals(e[0], e[1], st.getPropertyValue(e[0]));

    // setProperty parses values the same way: #F00 expands to #ff0000, and inherit is accepted.
    st.setProperty("color", "#F00", "");
    st.setProperty("margin-top", "inherit", "");
    assertEquals("#ff0000", st.getPropertyValue("color"));
    assertEquals("inherit", st.getPropertyValue("margin-top"));
    // Replaced margin-top keeps its place at the front, while color, rejected earlier, counts as
    // new and goes last.
    assertTrue(st.getCssText(), st.getCssText().startsWith("margin-top: inherit; margin-right: 2em; "));
    assertTrue(st.getCssText(), st.getCssText().endsWith("color: #ff0000; "));
    st.setProperty("margin", "3px 4px", "");
    assertEquals("3px", st.getPropertyValue("margin-top"));
    assertEquals("every part of a shorthand is set", "4px", st.getPropertyValue("margin-left"));
    st.setCssText("color: red; width: 50%");
    assertEquals("cssText replaces the declarations", "color: #ff0000; width: 50%; ",
        st.getCssText());
    // A null cssText clears every declaration.
    st.setCssText(null);
    assertEquals(0, st.getLength());
  }
}
