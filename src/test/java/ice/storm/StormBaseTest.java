/*
 * Tests drive a StormBase the way an embedding host would: each test gets a fresh instance whose
 * callback supplies one 400 by 300 panel, with MAIN cleared to HTML and a Recorder registered for
 * property changes. Helpers write files into a temporary folder, render them into that viewport
 * and block until its contentLoading end event arrives. The assertions then read the viewport's
 * pilot, its Swing components and the recorded event sequence. Waits poll with a ten second limit
 * rather than sleeping for a fixed time, and every test disposes the instance afterwards.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host drives StormBase as the viewer does: a callback gives the container, the first viewport
 * is cleared to HTML, then locations are rendered into it and the events are watched.
 */
public class StormBaseTest {

  /**
   * JUnit gives each test a new folder, so a name such as plain.txt can recur across tests, but
   * newFile throws if one test creates the same name twice.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The callback of the host: one panel for the top-level viewport. */
  static class Host implements StormCallback {
    /**
     * The same panel is handed out for every top-level container, so it is the one the pilot
     * components end up in.
     */
    final JPanel panel = new JPanel();
    final List<String> messages = new ArrayList<>();
    StormBase storm;

    public void init(StormBase s) { storm = s; }
    public Container createTopLevelContainer(Viewport vp) {
      // The panel is reused, so components that an earlier viewport left in it are dropped first.
      panel.removeAll();
      // The layout assertions derive from this size: the text pilot's width of 400, and in the
      // frameset test a 100 plus 300 split of the width and 150 for each half of the height.
      panel.setSize(400, 300);
      return panel;
    }
    public void disposeTopLevelContainer(Viewport vp) {}
    public void message(Viewport vp, String m) { messages.add(m); }
    /**
     * Confirmations always answer yes and prompts return their initial text, so nothing blocks on
     * a user.
     */
    public boolean confirm(Viewport vp, String m) { messages.add(m); return true; }
    public String prompt(Viewport vp, String m, String init) { messages.add(m); return init; }
  }

  /** Records every event; a veto, when set, refuses "contentLoading" "request". */
  static class Recorder implements PropertyChangeListener, VetoableChangeListener {
    /**
     * The queue is consumed by await; seen below keeps every event, so a test can read the whole
     * sequence after it has waited.
     */
    final LinkedBlockingQueue<PropertyChangeEvent> events = new LinkedBlockingQueue<>();
    final List<PropertyChangeEvent> seen = new ArrayList<>();
    /**
     * This is set on the test thread but read inside vetoableChange, which may run on the thread
     * that fires the event.
     */
    volatile boolean veto;

    public void propertyChange(PropertyChangeEvent e) {
      // The lock matters because seen(name) and a test's clear touch this list from the test
      // thread while events keep arriving.
      synchronized (seen) { seen.add(e); }
      events.add(e);
    }
    public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
      // Vetoable events are recorded as well, so a refused "request" still shows up in seen and in
      // the queue.
      propertyChange(e);
      // Only the "request" value is refused. Other vetoable events pass even while veto is set.
      if (veto && "request".equals(e.getNewValue())) throw new PropertyVetoException("no", e);
    }

    /** Waits for the event and returns it; the ones before it are dropped. */
    PropertyChangeEvent await(String name, Object value) throws InterruptedException {
      for (;;) {
        // If nothing arrives within 10 seconds, poll gives null and the assertion fails, naming
        // the awaited event.
        PropertyChangeEvent e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + name + "=" + value, e);
        // A null value matches any value of that name. For example, await("contentLoading", "end")
        // drops stop, request, connect and begin before returning end.
        if (e.getPropertyName().equals(name) && (value == null || value.equals(e.getNewValue()))) {
          return e;
        }
      }
    }

    /** The new values of the events of that name so far. */
    List<Object> seen(String name) {
      List<Object> r = new ArrayList<>();
      synchronized (seen) {
        // The new values come back in arrival order, which lets tests compare exact sequences.
        for (PropertyChangeEvent e : seen) if (e.getPropertyName().equals(name)) r.add(e.getNewValue());
      }
      return r;
    }
  }

  Host host;
  StormBase storm;
  Recorder rec;
  String id;

  @Before
  public void startHost() {
    storm = new StormBase();
    storm.setComponentToolkitName("swing");
    host = new Host();
    // The callback must be set before clearContent, because the clear asks it for MAIN's
    // container.
    storm.setCallback(host);
    storm.clearContent("text/html", "MAIN");
    // Later lookups pass this id to findViewportByName, and the tests rely on that finding the
    // viewport.
    id = storm.findViewportByName("MAIN").getId();
    rec = new Recorder();
    // The recorder is added after the clear, so the clear's own events are not seen and the first
    // render's sequence starts at "stop".
    storm.addPropertyChangeListener(rec, null);
  }

  @After
  public void stop() {
    storm.dispose();
  }

  File file(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** Renders the file and waits until the load is over. */
  Viewport load(File f) throws InterruptedException {
    storm.renderContent(f.toURI().toString(), null, id);
    Viewport vp = storm.findViewportByName(id);
    // End events from other viewports, such as frame children, are skipped until the one whose
    // source is this viewport arrives.
    while (rec.await("contentLoading", "end").getSource() != vp) { }
    return vp;
  }

  static void until(BooleanSupplier condition) throws InterruptedException {
    // The loop polls every 20 ms and fails once 10 seconds have passed without the condition
    // holding.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static String text(Viewport vp) {
    // This expects the pilot component's first child to be a JViewport showing a JTextArea; any
    // other pilot makes a cast fail.
    return ((JTextArea) ((JViewport) ((Container) vp.getPilotComponent()).getComponent(0)).getView()).getText();
  }

  @Test
  public void textFileIsShownByTheTextPilotWithItsEvents() throws Exception {
    Viewport vp = storm.findViewportByName(id);
    assertSame(host.panel, vp.getContainer());
    File f = file("notes.txt", "first line\nsecond line\n");
    vp = load(f);

    assertTrue(vp.getPilot() instanceof ice.pilots.text.ThePilot);
    assertEquals("first line\nsecond line\n", text(vp));
    assertSame(host.panel, vp.getPilotComponent().getParent());
    // The whole contentLoading sequence is checked in order, from the stop that precedes the
    // request through to the end.
    assertEquals(Arrays.asList("stop", "request", "connect", "begin", "end"), rec.seen("contentLoading"));
    assertEquals(Arrays.asList("begin", "end"), rec.seen("pilotLoading"));
    assertEquals(f.toURI().toURL().toString(), rec.seen("location").get(0));
    assertTrue(rec.seen("history").contains("modified"));
    // Layout is needed before the pilot component takes the panel's 400 width.
    host.panel.doLayout();
    assertEquals(400, vp.getPilotComponent().getWidth());
    // The viewport state can still be changing after the end event, so it is polled rather than
    // asserted.
    until(() -> "done".equals(storm.getViewportState(id)));
  }

  @Test
  public void imageIsShownByTheImagePilot() throws Exception {
    BufferedImage img = new BufferedImage(31, 17, BufferedImage.TYPE_INT_RGB);
    File f = tmp.newFile("dot.png");
    ImageIO.write(img, "png", f);
    Viewport vp = load(f);

    ice.pilots.image.ThePilot pilot = (ice.pilots.image.ThePilot) vp.getPilot();
    // The pixel size is known only after decoding, which can lag the end event. Once the width is
    // 31, the height is expected to be 17.
    until(() -> pilot.getWidth() == 31);
    assertEquals(17, pilot.getHeight());
    assertTrue(vp.getPilotComponent() instanceof ice.pilots.image.swing.TheContainer);
  }

  @Test
  public void unknownAndDisabledTypesGoToTheNotSupportedPilot() throws Exception {
    Viewport vp = load(file("data.qqq", "?"));
    assertTrue(vp.getPilot() instanceof ice.pilots.notsupported.ThePilot);
    // The first hint event carries a Hint whose description names the unknown type.
    Hint hint = (Hint) rec.seen("hint").get(0);
    assertEquals("The content of type \"content/unknown\" is not supported", hint.getDescription());

    // Disabling text/plain turns away a .txt file that the text pilot handled in other tests,
    // while other types such as image/gif stay enabled.
    storm.setMimeTypeEnabled("text/plain", false);
    assertFalse(storm.isMimeTypeEnabled("text/plain"));
    assertTrue(storm.isMimeTypeEnabled("image/gif"));
    vp = load(file("plain.txt", "text"));
    assertTrue(vp.getPilot() instanceof ice.pilots.notsupported.ThePilot);
  }

  @Test
  public void backAndForwardReloadTheLocations() throws Exception {
    File a = file("a.txt", "A");
    File b = file("b.txt", "B");
    load(a);
    // After a single load there is no earlier location to go back to.
    assertFalse(storm.canGoBack(id));
    load(b);
    assertTrue(storm.canGoBack(id));
    assertFalse(storm.canGoForward(id));

    storm.goBack(id);
    // goBack starts an ordinary asynchronous load, so the text is read only after its end event.
    rec.await("contentLoading", "end");
    assertEquals("A", text(storm.findViewportByName(id)));
    assertTrue(storm.canGoForward(id));
    storm.goForward(id);
    rec.await("contentLoading", "end");
    assertEquals("B", text(storm.findViewportByName(id)));
    assertFalse(storm.canGoForward(id));
    // After going back and then forward, index 0 of the back history is the first file again.
    assertEquals(a.toURI().toURL().toString(), storm.getHistoryManager().getBackHistory(id)[0]);
  }

  @Test
  public void vetoedRequestCancelsTheLoadAndStopEndsOnlyLoads() throws Exception {
    load(file("kept.txt", "kept"));
    rec.veto = true;
    // The earlier load's events are cleared so the next assertion sees only this render's events.
    synchronized (rec.seen) { rec.seen.clear(); }
    storm.renderContent(file("other.txt", "other").toURI().toString(), null, id);
    rec.await("contentLoading", "request");
    // The pause gives the refused load time to emit anything past "request"; the assertion then
    // shows nothing did.
    Thread.sleep(200);
    assertEquals(Arrays.asList("stop", "request"), rec.seen("contentLoading"));
    assertEquals("kept", text(storm.findViewportByName(id)));

    storm.stopLoading(id);
    // stopLoading fires a stop event even though the vetoed load never started.
    assertEquals("stop", rec.await("contentLoading", "stop").getNewValue());
    // A stop ends loads only: clearing the viewport afterwards still gives it a new pilot.
    storm.clearContent("text/html", id);
    assertTrue(storm.findViewportByName(id).getPilot() instanceof ice.pilots.html4.ThePilot);
  }

  @Test
  public void framesetIsLaidOutInItsGrid() throws Exception {
    // The frame documents must exist before the frameset loads, since it names them by relative
    // paths.
    file("a.txt", "A");
    file("b.txt", "B");
    file("c.txt", "C");
    Viewport vp = load(file("frames.html", "<html><frameset cols=\"100,*\"><frame src=\"a.txt\" name=\"left\">"
        + "<frameset rows=\"50%,50%\"><frame src=\"b.txt\"><frame src=\"c.txt\"></frameset></frameset></html>"));
    // Frames are created asynchronously, and each child needs both a done state and a pilot before
    // layout is checked.
    until(() -> vp.getChildrenCount() == 3);
    for (int i = 0; i < 3; i++) {
      Viewport child = vp.getChildByIndex(i);
      until(() -> "done".equals(storm.getViewportState(child.getId())) && child.getPilot() != null);
    }
    host.panel.doLayout();
    Viewport left = vp.findImmediateChild("left");
    // cols "100,*" gives the left frame 100 pixels and the star the remaining 300, both over the
    // full 300 of height.
    assertEquals(new Rectangle(0, 0, 100, 300), left.getContainer().getBounds());
    // The nested rows "50%,50%" split 300 into two heights of 150 at x 100.
    assertEquals(new Rectangle(100, 0, 300, 150), vp.getChildByIndex(1).getContainer().getBounds());
    assertEquals(new Rectangle(100, 150, 300, 150), vp.getChildByIndex(2).getContainer().getBounds());
    // The frameset's own pilot component is hidden while its children show.
    assertFalse(vp.getPilotComponent().isVisible());
    assertEquals("C", text(vp.getChildByIndex(2)));
    assertSame(left, storm.getCurrentViewport());

    load(file("plain.txt", "plain"));
    // A plain page replacing the frameset removes the child viewports, leaving one component in
    // the panel.
    assertEquals(0, vp.getChildrenCount());
    assertEquals(1, host.panel.getComponentCount());

    load(file("zero.html", "<html><frameset cols=\"*,0*\"><frame src=\"a.txt\"><frame src=\"b.txt\"></frameset></html>"));
    until(() -> vp.getChildrenCount() == 2 && vp.getChildByIndex(1).getContainer() != null);
    host.panel.doLayout();
    // With "*,0*" the shares are 1 and 0, so the first frame gets all 400 pixels and the second
    // sits at x 400 with width 0.
    assertEquals("a last 0* share gets no room", new Rectangle(400, 0, 0, 300),
        vp.getChildByIndex(1).getContainer().getBounds());
  }

  /**
   * The timeout fails the test if any of the alternating set and delete calls fails to return.
   */
  @Test(timeout = 10000)
  public void slotsAddedAndDeletedInTurnStayFindable() {
    SlotHash slots = new SlotHash();
    for (int i = 0; i < 100; i++) {
      slots.setNamedSlot("k" + i, "v");
      slots.deleteNamedSlot("k" + i);
    }
    assertFalse(slots.hasNamedSlot("k0"));
  }

  @Test
  public void renderContentFullyHasTheContentShownWhenItReturns() throws Exception {
    // renderContentFully is expected to finish before returning, so no event is awaited before
    // reading the text.
    storm.renderContentFully(new ContentLoader(file("now.txt", "at once").toURI().toURL(), "text/plain"), id);
    assertEquals("at once", text(storm.findViewportByName(id)));
  }

  @Test
  public void pageInAFrameFollowsItsLinkWhenClicked() throws Exception {
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("dot.png"));
    File two = file("two.html", "<html><head><title>Page two</title></head><body>two</body></html>");
    File one = file("one.html", "<html><head><title>one</title><style>a { color: red }</style></head><body>"
        + "<a href=\"two.html\">to page two</a><script>document.write('<p>written</p>')</script>"
        + "<ul><li>item</li></ul><table><tr><td>cell</td></tr></table><img src=\"dot.png\">"
        + "<form><input name=\"n\" value=\"v\"></form></body></html>");
    // A showing frame is needed so the deepest-component lookup and the mouse events hit laid-out
    // components; a headless environment cannot create one.
    JFrame frame = new JFrame();
    try {
      EventQueue.invokeAndWait(() -> {
        frame.add(host.panel);
        frame.setSize(600, 400);
        frame.setVisible(true);
      });
      Viewport vp = load(one);
      Component[] at = new Component[1];
      // The poll runs on the event thread until the point (14, 14) lands on a JComponent wider
      // than 100, meaning the page has been laid out there.
      until(() -> {
        try {
          EventQueue.invokeAndWait(() -> at[0] = SwingUtilities.getDeepestComponentAt(vp.getPilotComponent(), 14, 14));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        return at[0] instanceof JComponent && at[0].getWidth() > 100;
      });
      EventQueue.invokeAndWait(() -> {
        // Entered, pressed and released are sent at (14, 14), where the link is expected to be,
        // with button 1 down.
        for (int kind : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
          at[0].dispatchEvent(new MouseEvent(at[0], kind, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
              14, 14, 1, false, MouseEvent.BUTTON1));
        }
      });
      // Following the link is shown by its location event first and then the title of the new
      // page.
      rec.await("location", two.toURI().toURL().toString());
      rec.await("title", "Page two");
      assertTrue(storm.canGoBack(id));
    } finally {
      // The frame is disposed on the event thread even when an assertion fails.
      EventQueue.invokeAndWait(frame::dispose);
    }
  }

  @Test
  public void missingFileFiresErrorWithTheLoader() throws Exception {
    storm.renderContent(new File(tmp.getRoot(), "gone.txt").toURI().toString(), null, id);
    // For a file that does not exist, an error event is expected whose old value is the
    // ContentLoader holding the exception and whose source is the viewport.
    PropertyChangeEvent e = rec.await("contentLoading", "error");
    assertNotNull(((ContentLoader) e.getOldValue()).getException());
    assertSame(storm.findViewportByName(id), e.getSource());
    // A name that matches no viewport gives null.
    assertNull(storm.findViewportByName("nowhere"));
  }
}
