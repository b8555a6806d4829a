/*
 * Reads the HTML pilot's DOM back through the standard org.w3c.dom interfaces. One test builds a
 * tree by hand and checks tag and attribute case handling, text joining, sibling links, searches
 * by tag and id, and deep cloning. Another parses a page through HtmlParser and DOMBuilder,
 * attaches capture and bubble listeners to the ancestors of a reset button, and checks both the
 * dispatch order and the reset action with and without preventDefault. A last test checks which
 * charset names count as multi-byte.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The pilot's DOM read back through the org.w3c.dom interfaces: building, attributes by name and
 * by id, text, child lists and searches; event capture, bubbling and the default action; charset
 * names.
 */
public class DomTest {

  /**
   * Parses the markup into a fresh document: DOMBuilder turns the parser's output into nodes of
   * doc, and parse returns once the whole string has been read.
   */
  private static DDocument parse(String html) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser(new DOMBuilder(doc, null));
    parser.setInput(new StringReader(html));
    parser.parse();
    return doc;
  }

  @Test
  public void documentBuiltThroughTheDomReadsBack() {
    Document doc = DOM.getInstance().createDDocument(true);
    Element html = doc.createElement("HTML");
    Element body = doc.createElement("body");
    Element p1 = doc.createElement("p");
    Element p2 = doc.createElement("P");
    html.appendChild(body);
    body.appendChild(p1);
    body.appendChild(p2);
    p1.appendChild(doc.createTextNode("one "));
    p1.appendChild(doc.createTextNode("two"));
    doc.appendChild(html);
    // Once a document element is present, appendChild returns null rather than adding a second
    // root.
    assertNull("a second document element is refused", doc.appendChild(doc.createElement("html")));
    assertNull("unknown HTML tags have no element", doc.createElement("blink"));

    p1.setAttribute("CLASS", "intro");
    p1.setAttribute("id", "first");
    p1.setAttribute("data-a", "1");
    p1.setAttribute("data-b", "2");
    assertEquals("intro", p1.getAttribute("class"));
    // The value set under the upper-case name "CLASS" reads back both by lower-case name and
    // through the numeric id lookup.
    assertEquals("intro", ((DElement) p1).getAttributeById(21));
    assertEquals("custom attributes get ids of their own", "1", p1.getAttribute("data-a"));
    assertEquals("2", p1.getAttribute("data-b"));
    // Four attributes: class, id, data-a and data-b. After data-a is removed, three remain, so
    // hasAttributes stays true.
    assertEquals(4, p1.getAttributes().getLength());
    assertEquals("class", p1.getAttributeNode("class").getName());
    p1.removeAttribute("data-a");
    assertNull(p1.getAttribute("data-a"));
    assertTrue(p1.hasAttributes());
    assertFalse(p2.hasAttributes());

    assertEquals("html", doc.getDocumentElement().getTagName());
    // The text of the two adjacent text nodes is joined: "one " plus "two" gives "one two".
    assertEquals("one two", p1.getTextContent());
    NodeList kids = body.getChildNodes();
    assertEquals(2, kids.getLength());
    assertSame(p2, kids.item(1));
    assertSame(p1, p2.getPreviousSibling());
    assertEquals(2, doc.getElementsByTagName("p").getLength());
    assertSame(p1, doc.getElementById("first"));

    Element copy = (Element) p1.cloneNode(true);
    assertNotSame(p1.getFirstChild(), copy.getFirstChild());
    assertEquals("one two", copy.getTextContent());
    assertEquals("intro", copy.getAttribute("class"));
    // A clone is not attached anywhere even though the source has a parent, and its children are
    // new nodes that carry the same text.
    assertNull(copy.getParentNode());

    // Creating "map" yields the pilot's map element type, so the cast holds.
    DMapElement map = (DMapElement) doc.createElement("map");
    map.setAttribute("id", "m");
    map.setName("nav");
    assertEquals("nav", map.getName());
  }

  @Test
  public void clickCapturesBubblesAndRunsTheDefaultUnlessCancelled() throws Exception {
    DDocument doc = parse("<html><body><form id=f><input type=reset id=r>"
        + "<input name=t value=a></form></body></html>");
    final List<String> order = new ArrayList<String>();
    final String[] names = {"html", "form", "input"};
    for (final String name : names) {
      // item(0) is the first element of each tag; for "input" that is the reset button, which
      // becomes the click target.
      EventTarget t = (EventTarget) doc.getElementsByTagName(name).item(0);
      t.addEventListener("click", new EventListener() {
        public void handleEvent(Event e) {
          order.add("capture " + name);
        }
      }, true);
      t.addEventListener("click", new EventListener() {
        public void handleEvent(Event e) {
          order.add("bubble " + name);
        }
      }, false);
    }
    DInputElement reset = (DInputElement) doc.getElementById("r");
    DInputElement text = (DInputElement) doc.getElementsByTagName("input").item(1);
    text.setValue("b");
    reset.click();
    // Capture listeners fire from the top down on the ancestors only; at the target only the
    // bubble listener fires, and bubbling then climbs back up to html.
    assertEquals("[capture html, capture form, bubble input, bubble form, bubble html]",
        order.toString());
    // Resetting restores the text field to its markup value "a", undoing the setValue("b").
    assertEquals("the reset button's default action resets the form", "a", text.getValue());

    ((EventTarget) doc.getElementById("f")).addEventListener("click", new EventListener() {
      public void handleEvent(Event e) {
        e.preventDefault();
      }
    }, false);
    text.setValue("b");
    reset.click();
    assertEquals("a cancelled click leaves the form alone", "b", text.getValue());
  }

  @Test
  public void charsetNamesResolveToTheDecoderNames() {
    DDocument doc = DOM.getInstance().createDDocument(true);
    doc.setDefaultCharset("Shift_JIS");
    assertTrue(doc.isMultiByteEncoding());
    doc.setDefaultCharset("windows-31j");
    assertTrue("an alias of MS932", doc.isMultiByteEncoding());
    doc.setDefaultCharset("ISO-8859-1");
    assertFalse(doc.isMultiByteEncoding());
    doc.setDefaultCharset("no-such-charset");
    assertFalse(doc.isMultiByteEncoding());
  }
}
