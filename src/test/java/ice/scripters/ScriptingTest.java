/*
 * Loads pages into a StormBase host and checks the results through both the DOM and the ECMAScript
 * scripter. load wires a callback that supplies a panel and collects alert messages, starts the
 * render, and blocks until the viewport reports that loading has ended. The first test runs a
 * local file whose scripts write markup, set timers, alert and then hit a syntax error. It checks
 * that parsing continued past the error, then drives clicks and form values through eval and polls
 * the timer counters. The second test serves a page over HTTP and reads the location object's
 * parts. The storm and viewport fields are set by load and used by the later eval calls, so load
 * must run first.
 */
package ice.scripters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DTextAreaElement;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JPanel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** A page with scripts, loaded by StormBase into a host's panel, run by the ECMAScript scripter. */
public class ScriptingTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The first script runs during parsing: the timeout should bump ticks once, and the interval
   * clears itself on its third run, leaving runs at 3. The second script is a syntax error, and
   * the "after" paragraph shows that parsing goes on past it.
   */
  static final String PAGE = "<html><head><script>\n"
      + "var ticks = 0, runs = 0;\n"
      + "document.write('<p id=\"w\">written</p>');\n"
      + "function go() { var t = document.getElementById('t'); t.style.color = '#ff0000'; t.firstChild.data = 'clicked'; }\n"
      + "setTimeout('ticks = ticks + 1', 10);\n"
      + "var iv = setInterval('if (++runs == 3) clearInterval(iv)', 10);\n"
      + "alert('hello');\n"
      + "</script></head><body>\n"
      + "<p id=\"t\" onclick=\"go()\">start</p><form id=\"fm\"><input id=\"f\" value=\"abc\"><textarea id=\"ta\">old</textarea></form>\n"
      + "<script>var broken = ;</script>\n"
      + "<p id=\"after\">after the error</p>\n"
      + "</body></html>";

  /**
   * Collects every string the host callback's message method receives; the page's alert lands
   * here.
   */
  private final List<String> messages = new CopyOnWriteArrayList<>();
  private StormBase storm;
  private Viewport vp;

  /** Loads the page into a host's panel and returns its document once the load has ended. */
  private DDocument load(String url) throws Exception {
    JPanel panel = new JPanel();
    storm = new StormBase();
    storm.setComponentToolkitName("swing");
    storm.setCallback(new StormCallback() {
      public void init(StormBase s) {}
      // The fixed size gives the viewport a non-empty area to lay out into.
      public Container createTopLevelContainer(Viewport vp) { panel.setSize(400, 300); return panel; }
      public void disposeTopLevelContainer(Viewport vp) {}
      public void message(Viewport vp, String m) { messages.add(m); }
      public boolean confirm(Viewport vp, String m) { return true; }
      public String prompt(Viewport vp, String m, String init) { return init; }
    });
    // Creates the viewport named "MAIN" as an empty HTML view, so the lookup on the next line
    // finds it before any content is rendered.
    storm.clearContent("text/html", "MAIN");
    vp = storm.findViewportByName("MAIN");
    CountDownLatch loaded = new CountDownLatch(1);
    // Registered before renderContent starts, so the end event cannot come before the listener is
    // there. Events from other sources or properties are ignored.
    storm.addPropertyChangeListener(e -> {
      if (e.getSource() == vp && "contentLoading".equals(e.getPropertyName()) && "end".equals(e.getNewValue())) {
        loaded.countDown();
      }
    }, null);
    storm.renderContent(url, null, "MAIN");
    // Waits at most ten seconds for the load to end, failing the test otherwise.
    assertTrue(loaded.await(10, TimeUnit.SECONDS));
    return (DDocument) vp.getDocumentObject();
  }

  @Test
  public void scriptsWriteHandleEventsRunTimersAndAlert() throws Exception {
    File page = tmp.newFile("page.html");
    Files.write(page.toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // The standard error stream is swapped so the scripter's report of the broken script can be
    // checked, and it is restored in finally even if the load throws.
    System.setErr(new PrintStream(errors, true));
    DDocument doc;
    try {
      doc = load(page.toURI().toString());
    } finally {
      System.setErr(err);
    }
    assertTrue(errors.toString(), errors.toString().contains("JavaScript error"));

    assertEquals("written", doc.getElementById("w").getFirstChild().getNodeValue());
    assertNotNull(doc.getElementById("after"));
    assertEquals(List.of("hello"), messages);

    Scripter js = storm.getScripter("ECMAScript");
    Element t = doc.getElementById("t");
    js.eval(null, "var ev = document.createEvent('MouseEvents'); ev.initMouseEvent('click', true, true, window,"
        + " 1, 0, 0, 0, 0, false, false, false, false, 0, null); document.getElementById('t').dispatchEvent(ev)",
        "test", 0, vp.getPilot());
    assertEquals("clicked", t.getFirstChild().getNodeValue());
    // The value becomes "abcd", so the script returns "string" followed by the length 4.
    assertEquals("string4", js.eval(null, "var f = document.getElementById('f'); f.value = f.value + 'd';"
        + " typeof f.value + f.value.length", "test", 0, vp.getPilot()));
    assertEquals("abcd", ((DInputElement) doc.getElementById("f")).getValue());
    // elements[1] is the textarea, since index 0 is the input "f".
    assertEquals("new", js.eval(null, "var fm = document.getElementById('fm'); fm.elements[1].value = 'new';"
        + " String(fm.elements[1].value)", "test", 0, vp.getPilot()));
    assertEquals("new", ((DTextAreaElement) doc.getElementById("ta")).getValue());
    assertEquals("#ff0000", js.eval(null, "document.getElementById('t').style.color", "test", 0, vp.getPilot()));

    long end = System.currentTimeMillis() + 10000;
    // Polls every 20 ms until both timers have done their work, failing once ten seconds have
    // passed.
    while (number(js, vp, "ticks") < 1 || number(js, vp, "runs") < 3) {
      assertTrue("timers did not run", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    // The extra wait gives a timer that wrongly fired again time to show it, before the exact
    // counts are checked.
    Thread.sleep(200);
    assertEquals(1, number(js, vp, "ticks"));
    assertEquals(3, number(js, vp, "runs"));
    storm.dispose();
  }

  /** The location object splits the page's URL into its parts. */
  @Test
  public void locationPartsComeFromThePageUrl() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The "/" context handles every path, so /dir/loc.html is served too.
    server.createContext("/", x -> {
      byte[] b = "<p>page</p>".getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().add("Content-Type", "text/html");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    try {
      int port = server.getAddress().getPort();
      load("http://127.0.0.1:" + port + "/dir/loc.html?q=1#part");
      // Expected parts: the path, the search including "?", host with port, hostname without port,
      // and the hash including "#".
      assertEquals("/dir/loc.html|?q=1|127.0.0.1:" + port + "|127.0.0.1|#part", storm.getScripter("ECMAScript").eval(null,
          "[location.pathname, location.search, location.host, location.hostname, location.hash].join('|')",
          "test", 0, vp.getPilot()));
      storm.dispose();
    } finally {
      server.stop(0);
    }
  }

  /**
   * Evaluates a global name in the page's scripter and returns its numeric value as an int.
   */
  static int number(Scripter js, Viewport vp, String name) {
    return ((Number) js.eval(null, name, "test", 0, vp.getPilot())).intValue();
  }
}
