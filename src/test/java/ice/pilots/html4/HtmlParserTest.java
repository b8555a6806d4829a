/*
 * Checks that HtmlParser, fed either characters or bytes, drives a DOMBuilder into a DDocument
 * holding the tree and text that loose HTML 4 should give. Each test makes a new document and
 * parser, sets the input before calling parse, and then inspects the finished tree through the
 * DOM. The parse helper covers the character-stream cases. The byte-stream and script-output tests
 * wire the parser themselves, so they can read its encoding or put a handler between parser and
 * builder.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Pages read by HtmlParser into a DDocument through DOMBuilder and HtmlTreeBuilder.
 */
public class HtmlParserTest {

  /**
   * Makes a new document on every call, so no test sees another's tree; the input has to be set
   * before parse runs.
   */
  private static DDocument parse(String html) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc, null));
    parser.setInput(new StringReader(html));
    parser.parse();
    return doc;
  }

  /**
   * Counts matches anywhere under the document in document order; by the DOM rule that item gives
   * null past the end, an index too high returns null.
   */
  private static Element element(DDocument doc, String tag, int index) {
    return (Element) doc.getElementsByTagName(tag).item(index);
  }

  /**
   * Counts only element children, skipping text and comments, so index 0 is the first element even
   * when text comes before it. It returns null when there are fewer than index+1 elements. The
   * comparison reads n before n++ increments it, so the element whose count equals index is
   * returned.
   */
  private static Element child(Node parent, int index) {
    NodeList kids = parent.getChildNodes();
    int n = 0;
    for (int i = 0; i < kids.getLength(); i++) {
      if (kids.item(i) instanceof Element && n++ == index) {
        return (Element) kids.item(i);
      }
    }
    return null;
  }

  @Test
  public void pageWithListsTableAttributesEntitiesAndScript() throws Exception {
    // One page exercises most of the tokenizer: an uppercase SCRIPT end tag, less-than signs
    // inside script, unclosed li, td and p, unquoted and bare attributes, named and numeric
    // entities, and an unquoted value holding a less-than sign.
    DDocument doc = parse("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
        + "<HTML><head><title>T &amp; t</title>\n"
        + "<script type=\"text/javascript\">\nvar a = 1 < 2; // a < comment\n"
        + "var b = \"</p>\";\n</SCRIPT></head>\n<body>\n"
        + "<ul><li>one<li>two<ol><li>a<li>b</ol><li>three</ul>\n"
        + "<table border=1><tr><td nowrap>c1<td align='right'>c2<tr><td colspan=\"2\">c3</table>\n"
        + "<p>x &lt;&amp;&nbsp;&#65;&#x42;&copy; AT&T<p>second<!-- a <b> comment -->para\n"
        + "<input type=checkbox checked id=c><a href=\"a.html?x=1&copy=2\" title=a<b>link</a>");

    // The HTML start tag is written in capitals, but the element name comes out lower case.
    assertEquals("html", doc.getDocumentElement().getTagName());
    assertEquals("T & t", doc.getTitle());
    Element script = element(doc, "script", 0);
    assertEquals("text/javascript", script.getAttribute("type"));
    // Script content is raw text: the less-than signs and the quoted end tag stay as characters,
    // and only the mixed-case SCRIPT end tag closes it.
    assertEquals("\nvar a = 1 < 2; // a < comment\nvar b = \"</p>\";\n", script.getTextContent());

    // The five li are three of the ul's own plus two in the nested ol. Each new li closes the open
    // one, and the ol stays inside the second li.
    Element ul = element(doc, "ul", 0);
    assertEquals(5, ul.getElementsByTagName("li").getLength());
    assertEquals("three", child(ul, 2).getTextContent());
    assertEquals(null, child(ul, 3));
    // The ol is the first element child of the second li, because child skips the text "two".
    Element ol = child(child(ul, 1), 0);
    assertEquals("ol", ol.getTagName());
    assertEquals("b", child(ol, 1).getTextContent());

    // No tbody is written, yet the rows end up under a tbody that is the table's first element
    // child.
    Element table = element(doc, "table", 0);
    assertEquals("1", table.getAttribute("border"));
    Element tbody = child(table, 0);
    assertEquals("tbody", tbody.getTagName());
    assertEquals(2, tbody.getElementsByTagName("tr").getLength());
    // Each new td closes the previous cell and each tr closes the previous row, so the first row
    // holds two cells.
    Element td1 = child(child(tbody, 0), 0);
    assertEquals("a bare attribute has its name as value", "nowrap", td1.getAttribute("nowrap"));
    assertEquals("c1", td1.getTextContent());
    assertEquals("right", child(child(tbody, 0), 1).getAttribute("align"));
    assertEquals("2", child(child(tbody, 1), 0).getAttribute("colspan"));

    // &lt; and &amp; decode, &nbsp; gives U+00A0, &#65; and &#x42; give A and B, and &copy; gives
    // U+00A9. The bare ampersand in AT&T stays literal.
    assertEquals("x <&\u00a0AB\u00a9 AT&T", element(doc, "p", 0).getTextContent());
    // The comment between "second" and "para" leaves no text, so the two pieces join.
    assertTrue(element(doc, "p", 1).getTextContent().startsWith("secondpara"));
    // The bare checked attribute turns on the checked state of the input element.
    assertTrue(((DInputElement) doc.getElementById("c")).getChecked());
    Element a = element(doc, "a", 0);
    // Inside an attribute value, &copy followed by = is left undecoded, so the query string keeps
    // its text.
    assertEquals("a.html?x=1&copy=2", a.getAttribute("href"));
    // An unquoted value runs up to the '>' that ends the tag, so it takes in the less-than sign.
    assertEquals("a<b", a.getAttribute("title"));
    assertEquals("link", a.getTextContent());
  }

  @Test
  public void metaCharsetRestartsDecodingFromTheFirstByte() throws Exception {
    // Starts from bytes with no charset given, so the parser has to pick an encoding until the
    // meta tag names utf-8.
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc, null));
    byte[] page = ("<html><head><title>caf\u00e9</title><meta http-equiv=Content-Type"
        + " content=\"text/html; charset=utf-8\"></head><body><p>\u00e9t\u00e9</p>")
        .getBytes("UTF-8");
    parser.setInputStream(new ByteArrayInputStream(page), null);
    parser.parse();
    // The charset from the meta tag is reported by the parser and also recorded as the document's
    // default charset.
    assertEquals("utf-8", parser.getEncoding());
    assertEquals("utf-8", doc.getDefaultCharset());
    // The title comes before the meta tag, yet it reads correctly; that only holds if decoding
    // restarts from the first byte once the charset is known.
    assertEquals("caf\u00e9", doc.getTitle());
    // After the restart the paragraph exists once, not twice.
    assertEquals(1, doc.getElementsByTagName("p").getLength());
    assertEquals("\u00e9t\u00e9", element(doc, "p", 0).getTextContent());
  }

  @Test
  public void scriptOutputIsParsedWhereTheScriptEnds() throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    final DOMBuilder builder = new DOMBuilder(doc, null);
    // stands in for the pilot, whose script output DOMBuilder hands to processGeneratedContent
    ParserHandler writing = new ParserHandler() {
      public void startDocument() { builder.startDocument(); }
      public void endDocument() { builder.endDocument(); }
      public void startElement(HtmlParser p, char[] ch, int s, int l, int ns, boolean e) {
        builder.startElement(p, ch, s, l, ns, e);
      }
      public void elementAttribute(char[] ch, int s, int l, int ns, int vs, int vl) {
        builder.elementAttribute(ch, s, l, ns, vs, vl);
      }
      public void endElement(HtmlParser p, char[] ch, int s, int l, int ns) {
        // The builder gets the end tag first. After that, markup is fed back into the parser at
        // that point, as script output would be.
        builder.endElement(p, ch, s, l, ns);
        if (new String(ch, s, l).equals("script")) {
          // The content goes in right after the script ends and before the remaining "after", so
          // it lands inside the p, which is still open.
          p.processGeneratedContent(new StringBuffer("<b>written</b> "));
        }
      }
      public void characters(char[] ch, int s, int l) { builder.characters(ch, s, l); }
      public void ignorableWhitespace(char[] ch, int s, int l) {
        builder.ignorableWhitespace(ch, s, l);
      }
      // Progress is ignored and a stop is never requested, so the parse runs to the end of input.
      public void progress(int n, ProgressDetail d) { }
      public boolean isStopRequested() { return false; }
    };
    HtmlParser parser = new HtmlParser(writing);
    parser.setInput(new StringReader("<body><p>before<script>document.write()</script>after</p>"));
    parser.parse();
    Element p = element(doc, "p", 0);
    // The script text stays in the p, the written b and its trailing space follow it, and "after"
    // comes last.
    assertEquals("beforedocument.write()written after", p.getTextContent());
    // The b is the p's second element child, the script being the first.
    assertEquals("b", child(p, 1).getTagName());
  }

  @Test
  public void damagedInputIsTolerated() throws Exception {
    // The leading byte-order mark is dropped and the CRLF after "a" ends up as one space. &amp
    // without a semicolon still decodes, the lone & stays, the NUL is removed and the stray </i>
    // is ignored.
    DDocument doc = parse("\uFEFF<P>a\r\n&amp b & c\0d</i><pre>x\r\ny</pre><p>z<a href='y");
    assertEquals("a & b & cd", element(doc, "p", 0).getTextContent());
    // Inside pre, the CRLF is kept as a single newline rather than a space.
    assertEquals("x\ny", element(doc, "pre", 0).getTextContent());
    // The second p closes the first, and the tag cut off by the end of input is lost, leaving only
    // "z".
    assertEquals("z", element(doc, "p", 1).getTextContent());
    assertEquals("a tag cut off by the end of input is dropped",
        0, doc.getElementsByTagName("a").getLength());
    // A p placed directly inside ul is kept with its text rather than dropped.
    assertEquals("a paragraph in a list keeps its text", "para text",
        element(parse("<ul><p>para text</p><li>item</ul>"), "p", 0).getTextContent());

    DDocument doc2 = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc2, null));
    // The caller names ISO-8859-1, but the bytes begin with a UTF-8 byte-order mark, and a comment
    // is left open at the end.
    parser.setInputStream(new ByteArrayInputStream(
        "\uFEFF<p>\u00e9<!-- open".getBytes("UTF-8")), "ISO-8859-1");
    parser.parse();
    assertEquals("a byte-order mark decides the encoding", "UTF-8", parser.getEncoding());
    // é is two bytes in UTF-8; reading it back as one character shows that the mark won over the
    // named charset.
    assertEquals("\u00e9", element(doc2, "p", 0).getTextContent());
  }
}
