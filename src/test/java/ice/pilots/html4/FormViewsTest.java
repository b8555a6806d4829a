/*
 * Serves form pages from an HttpServer on a free loopback port and shows each page in a Frame
 * through StormBase with the Swing or AWT component factory. The controls that appear are driven
 * with synthetic clicks and keys. Each request to /submit is queued as method, raw query, content
 * type and body. submitted takes a request from that queue and also waits for the answer page to
 * load. open counts page loads on a semaphore released by the contentLoading end event, controls
 * waits until the laid-out controls exist, and close disposes the engine and frame after every
 * test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ice.storm.ContentLoader;
import ice.storm.StormBase;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages shown by StormBase through the Swing and AWT component factories: form controls filled in and
 * the form submitted or reset by clicking its buttons, against a server on 127.0.0.1 reached through the
 * engine's http handler; scrolling with the keys.
 */
public class FormViewsTest {
  /**
   * Shared tail of the get and post pages; it closes the form. It gives nine named controls: user,
   * pw, agree, two radios, size, note, go and again. The hidden h has no control.
   */
  private static final String FORM = "<input name=user value=x> <input type=password name=pw>"
      + " <input type=checkbox name=agree value=yes>"
      + " <input type=radio name=color value=red checked> <input type=radio name=color value=blue>"
      + " <select name=size><option value=s>S</option><option value=m selected>M</option><option value=l>L</option></select>"
      + " <textarea name=note>hello</textarea> <input type=hidden name=h value=1>"
      + " <input type=submit name=go value=Send> <input type=reset name=again></form></body></html>";
  /**
   * Page bodies by request path; any other path gets a short "done" page.
   */
  private static final Map<String, String> pages = new HashMap<>();
  /**
   * Filled on the server thread and drained by submitted; being a blocking queue lets the test
   * wait for a request with a timeout.
   */
  private static final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
  private static HttpServer server;
  private static String base;
  /**
   * Released once per finished page load. It is an instance field, so each test starts with zero
   * permits, since JUnit creates a new instance for every test.
   */
  private final Semaphore loads = new Semaphore(0);
  private Frame frame;
  private StormBase storm;

  @BeforeClass
  public static void startServer() throws IOException {
    pages.put("/get.html", "<html><body><form action=/submit method=get>" + FORM);
    pages.put("/post.html", "<html><body><form action=/submit method=post>" + FORM);
    pages.put("/multipart.html", "<html><body><form action=/submit method=post enctype=multipart/form-data>"
        + "<input name=t value=v> <input type=file name=f> <input type=submit name=go value=Send></form></body></html>");
    StringBuilder longPage = new StringBuilder("<html><body>");
    for (int i = 0; i < 300; i++) longPage.append("<p>line ").append(i).append("</p>");
    pages.put("/long.html", longPage + "</body></html>");
    pages.put("/frame.html", "<html><body><p>before the frame</p><iframe src=/long.html width=300 height=100></iframe>"
        + "<p>after the frame</p></body></html>");
    // Port 0 lets the system pick a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      if (path.equals("/submit")) {
        // The body is read as ISO-8859-1, so each byte maps to one char and the multipart body
        // compares exactly.
        requests.add(new String[] {x.getRequestMethod(), x.getRequestURI().getRawQuery(),
            x.getRequestHeaders().getFirst("Content-Type"),
            new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)});
      }
      // Every request, /submit included, gets a page, so a submitted form loads an answer and
      // releases loads.
      reply(x, pages.getOrDefault(path, "<html><body>done</body></html>"));
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  private static void reply(HttpExchange x, String body) throws IOException {
    // The length passed to sendResponseHeaders is the byte count written; close ends the exchange.
    byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
    x.getResponseHeaders().add("Content-Type", "text/html");
    x.sendResponseHeaders(200, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  @After
  public void close() throws Exception {
    // storm is disposed before its frame, and requests left by a test are dropped, so the next
    // test's poll sees only its own requests.
    if (storm != null) storm.dispose();
    if (frame != null) EventQueue.invokeAndWait(frame::dispose);
    requests.clear();
  }

  /** Shows the page in a frame through the named component factory and returns its pilot. */
  private ThePilot open(String toolkit, String page) throws Exception {
    // The toolkit name selects the component factory, "swing" or "awt" in these tests. The
    // listener is added before renderContent, so the end event of this load cannot be missed.
    frame = new Frame();
    Panel host = new Panel();
    frame.add(host);
    frame.setSize(600, 400);
    storm = new StormBase();
    storm.setComponentToolkitName(toolkit);
    storm.setContainer(host, "main");
    storm.addPropertyChangeListener(e -> {
      if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue())) loads.release();
    }, null);
    EventQueue.invokeAndWait(() -> frame.setVisible(true));
    // The URL is given the http handler made by ice.net's factory instead of the JDK default one.
    URL url = new URL(null, base + page, new ice.net.URLStreamHandlerFactory().createURLStreamHandler("http"));
    storm.renderContent(new ContentLoader(url, "text/html"), "main");
    // Waits up to ten seconds for the load to end and fails otherwise.
    assertTrue(loads.tryAcquire(10, TimeUnit.SECONDS));
    return (ThePilot) storm.findViewportByName("main").getPilot();
  }

  /** The request the form sent, once the page it answered with has loaded. */
  private String[] submitted() throws InterruptedException {
    // The request can be queued before the answer page finishes loading, so both are awaited. poll
    // returns null after ten seconds, which fails assertNotNull.
    String[] r = requests.poll(10, TimeUnit.SECONDS);
    assertNotNull(r);
    assertTrue(loads.tryAcquire(10, TimeUnit.SECONDS));
    return r;
  }

  /** The controls of the page once laid out, keyed by element name (radios as name=value). */
  private Map<String, Component> controls(int count) throws Exception {
    // Controls exist only after layout, which may come after the load event, so the tree is
    // collected every 100 ms, up to 100 times, until count names are present. A later pass
    // overwrites entries that have the same key.
    Map<String, Component> found = new HashMap<>();
    for (int i = 0; i < 100 && found.size() < count; i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> collect(frame, found));
    }
    assertEquals(count, found.size());
    return found;
  }

  private static void collect(Container c, Map<String, Component> found) {
    for (Component k : c.getComponents()) {
      // A component counts when it is an ObjectPainter with a box. Its key is the element's name,
      // and a radio adds its value, as in color=blue, because both radios share the name color.
      if (k instanceof ObjectPainter && ((ObjectPainter) k).getBox() != null) {
        DElement e = (DElement) ((ObjectPainter) k).getBox().findTargetNode();
        String key = e.getAttribute("name");
        found.put("radio".equals(e.getAttribute("type")) ? key + "=" + e.getAttribute("value") : key, k);
      }
      if (k instanceof Container) collect((Container) k, found);
    }
  }

  /** A left click as the window system delivers it: enter, press, release. */
  private static void click(Component c) throws Exception {
    Thread.sleep(350); // two clicks within 300 ms make a double click
    EventQueue.invokeAndWait(() -> {
      // ENTERED comes before the press and release, as a real pointer gives them; each event is at
      // (3, 3) with click count 1 and button 1.
      for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 3, 3, 1, false,
            MouseEvent.BUTTON1));
      }
    });
  }

  /**
   * Moves every visible control away from its initial value: text in user and pw, the box checked,
   * the blue radio, option l at index 2, and a two-line note. The reset test expects each one
   * back.
   */
  private static void fillSwing(Map<String, Component> c) throws Exception {
    EventQueue.invokeAndWait(() -> {
      ((JTextField) c.get("user")).setText("Ann Lee");
      ((JTextField) c.get("pw")).setText("s&cret");
      ((JCheckBox) c.get("agree")).doClick();
      ((JRadioButton) c.get("color=blue")).doClick();
      ((JComboBox) c.get("size")).setSelectedIndex(2);
      ((JTextArea) ((JScrollPane) c.get("note")).getViewport().getView()).setText("line1\nline2");
    });
  }

  @Test
  public void swingControlsFilledInAndSubmittedGiveTheGetQuery() throws Exception {
    open("swing", "/get.html");
    Map<String, Component> c = controls(9);
    // The textarea control is a JScrollPane, and its view is the JTextArea that takes focus.
    Component note = ((JScrollPane) c.get("note")).getViewport().getView();
    // Clicking the text field first means the textarea has to take focus from another control.
    click(c.get("user"));
    click(note);
    for (int i = 0; i < 50 && !note.isFocusOwner(); i++) Thread.sleep(100);
    assertTrue("the first click into the textarea gives it the focus", note.isFocusOwner());
    fillSwing(c);
    click(c.get("go"));
    String[] r = submitted();
    assertEquals("GET", r[0]);
    // Worked encoding: a space becomes +, & becomes %26 and the newline %0A. Fields follow
    // document order, the unselected red radio is left out, and only the clicked submit adds
    // go=Send, with nothing from reset.
    assertEquals("user=Ann+Lee&pw=s%26cret&agree=yes&color=blue&size=l&note=line1%0Aline2&h=1&go=Send", r[1]);
  }

  @Test
  public void postSendsTheInitialValuesAsUrlEncodedBody() throws Exception {
    open("swing", "/post.html");
    click(controls(9).get("go"));
    String[] r = submitted();
    assertEquals("POST", r[0]);
    assertEquals("application/x-www-form-urlencoded", r[2]);
    // Untouched controls: the empty password is still sent as pw=, the unchecked box is left out,
    // and the checked red radio and the selected option m are sent.
    assertEquals("user=x&pw=&color=red&size=m&note=hello&h=1&go=Send", r[3]);
    assertTrue("the answer is shown as HTML", storm.findViewportByName("main").getPilot() instanceof ThePilot);
  }

  @Test
  public void multipartCarriesTheFileOfTheFileField() throws Exception {
    File file = File.createTempFile("upload", ".txt");
    file.deleteOnExit();
    Files.write(file.toPath(), "file body".getBytes(StandardCharsets.ISO_8859_1));
    ThePilot pilot = open("swing", "/multipart.html");
    Component go = controls(2).get("go");
    ((DInputElement) ((DDocument) pilot.getDocument()).getElementsByTagName("input").item(1)).setValue(file.getPath());
    click(go);
    String[] r = submitted();
    // The boundary is the fixed AaB03x. Parts are separated by --AaB03x with CRLF line ends, the
    // file part adds a filename and an octet-stream type, and the last boundary ends with --.
    assertEquals("multipart/form-data; boundary=AaB03x", r[2]);
    assertEquals("--AaB03x\r\ncontent-disposition: form-data; name=\"t\"\r\n\r\nv\r\n--AaB03x\r\n"
        + "content-disposition: form-data; name=\"f\"; filename=\"" + file.getPath() + "\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\nfile body\r\n--AaB03x\r\n"
        + "content-disposition: form-data; name=\"go\"\r\n\r\nSend\r\n--AaB03x--\r\n", r[3]);

    // MultipartFormStream is used on its own here, with one field and no file, and read with
    // readAllBytes.
    MultipartFormStream body = new MultipartFormStream();
    String value = "x".repeat(9000);
    body.addField("t", value);
    assertEquals("a value longer than the buffer is sent whole",
        "--AaB03x\r\ncontent-disposition: form-data; name=\"t\"\r\n\r\n" + value + "\r\n--AaB03x--\r\n",
        new String(body.readAllBytes(), StandardCharsets.ISO_8859_1));
  }

  @Test
  public void resetButtonRestoresEveryControl() throws Exception {
    open("swing", "/get.html");
    Map<String, Component> c = controls(9);
    fillSwing(c);
    click(c.get("again"));
    EventQueue.invokeAndWait(() -> {
      assertEquals("x", ((JTextField) c.get("user")).getText());
      assertEquals("", ((JTextField) c.get("pw")).getText());
      assertFalse(((JCheckBox) c.get("agree")).isSelected());
      assertTrue(((JRadioButton) c.get("color=red")).isSelected());
      assertFalse(((JRadioButton) c.get("color=blue")).isSelected());
      // Index 1 is option m, the one marked selected.
      assertEquals(1, ((JComboBox) c.get("size")).getSelectedIndex());
      assertEquals("hello", ((JTextArea) ((JScrollPane) c.get("note")).getViewport().getView()).getText());
    });
  }

  @Test
  public void cancelledSubmitAndResetEventsStopTheirActions() throws Exception {
    ThePilot pilot = open("swing", "/get.html");
    Map<String, Component> c = controls(9);
    DElement form = (DElement) ((DDocument) pilot.getDocument()).getElementsByTagName("form").item(0);
    // preventDefault in both listeners must stop both actions: no request arrives within two
    // seconds, and the changed text stays.
    form.addEventListener("submit", e -> e.preventDefault(), false);
    form.addEventListener("reset", e -> e.preventDefault(), false);
    EventQueue.invokeAndWait(() -> ((JTextField) c.get("user")).setText("kept"));
    click(c.get("again"));
    click(c.get("go"));
    assertNull(requests.poll(2, TimeUnit.SECONDS));
    EventQueue.invokeAndWait(() -> assertEquals("kept", ((JTextField) c.get("user")).getText()));
  }

  @Test
  public void awtFactoryShowsTheControlsAtTheirBoxesAndSubmits() throws Exception {
    open("awt", "/get.html");
    Map<String, Component> c = controls(9);
    EventQueue.invokeAndWait(() -> {
      // The awt factory gives AWT components in place of the Swing ones.
      assertTrue(c.get("user") instanceof TextField && c.get("agree") instanceof Checkbox
          && c.get("size") instanceof Choice && c.get("note") instanceof TextArea && c.get("go") instanceof Button);
      // The textarea's location in its parent must equal its box's absolute position on the page.
      Point p = new Point();
      ((ObjectPainter) c.get("note")).getBox().findAbsolutePosition(p);
      assertEquals(p, c.get("note").getLocation());
      ((TextField) c.get("user")).setText("Bob");
    });
    // The checkbox is clicked rather than set, so its own mouse handling must tick it.
    click(c.get("agree"));
    click(c.get("go"));
    String[] r = submitted();
    assertEquals("user=Bob&pw=&agree=yes&color=red&size=m&note=hello&h=1&go=Send", r[1]);
  }

  @Test
  public void anIframeSitsAtItsBoxInTheSizeThePageGives() throws Exception {
    // Polls until the parent of the iframe's pilot component has the bounds of the iframe box, and
    // until that box lies below the top, where the paragraph before it pushes it.
    open("awt", "/frame.html");
    ice.storm.Viewport main = storm.findViewportByName("main");
    Rectangle box = new Rectangle(), shown = new Rectangle();
    for (int i = 0; i < 100 && !(box.equals(shown) && box.y > 0); i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> {
        Point p = new Point();
        // Child 0 of the main viewport is taken as the iframe; the 300 by 100 size comes from the
        // iframe attributes, not from the box.
        EmbeddedObject iframe = main.getChildrenCount() > 0 ? (EmbeddedObject) main.getChildByIndex(0) : null;
        if (iframe != null && iframe.getBox() != null && iframe.getPilotComponent() != null) {
          iframe.getBox().findAbsolutePosition(p);
          box.setBounds(p.x, p.y, 300, 100);
          shown.setBounds(iframe.getPilotComponent().getParent().getBounds());
        }
      });
    }
    assertEquals(box, shown);
    assertTrue(box.y > 0);
  }

  @Test
  public void keysScrollALongPage() throws Exception {
    // Waits until the 300-line document is taller than the 400-pixel frame; the view's shown
    // height then fixes the expected positions.
    ThePilot pilot = open("swing", "/long.html");
    DocumentView view = (DocumentView) pilot.getPilotViewport().getPilotComponent();
    Dimension doc = new Dimension(), shown = new Dimension();
    for (int i = 0; i < 100 && doc.height <= 400; i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> view.getDocumentDimension(doc));
    }
    Component panel = null;
    // The panel is the last child that is not a scroll bar; the key presses are handed to its
    // listeners.
    for (Component k : ((Container) view).getComponents()) if (!(k instanceof JScrollBar)) panel = k;
    view.getViewDimension(shown);
    // end is the largest scroll position. Page Down moves one view height, Down adds 20, End goes
    // to end, Up comes back 20 and Home returns to 0. end must exceed one view height, or these
    // positions could coincide.
    int end = doc.height - shown.height;
    assertTrue(end > shown.height);
    Point at = new Point();
    int[][] steps = {{KeyEvent.VK_PAGE_DOWN, shown.height}, {KeyEvent.VK_DOWN, shown.height + 20},
        {KeyEvent.VK_END, end}, {KeyEvent.VK_UP, end - 20}, {KeyEvent.VK_HOME, 0}};
    for (int[] step : steps) {
      // Straight to the panel's key listeners: the focus manager would send a dispatched key to
      // the focus owner.
      Component target = panel;
      KeyEvent key = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, step[0],
          KeyEvent.CHAR_UNDEFINED);
      EventQueue.invokeAndWait(() -> {
        for (KeyListener l : target.getKeyListeners()) l.keyPressed(key);
      });
      // The position is read after the key has been handled on the event thread.
      EventQueue.invokeAndWait(() -> view.getScrollPosition(at));
      assertEquals(step[1], at.y);
    }
  }
}
