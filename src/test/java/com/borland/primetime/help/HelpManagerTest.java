/*
 * Tests HelpManager against a copy of the sample help set that HelpScanner indexes inside a
 * temporary folder, with user.home also pointed there. Setup registers a topic for each of two
 * panel classes and adds a listener that records the URL of every topic navigated to. The tests
 * ask for help from a component, from the "HelpTopic" value of a button's action, from a page
 * string, from a context-help click driven by Robot, and from inside a modal dialog. Each one then
 * polls until a showing viewer window has a status label ending with the page. The HelpSystem and
 * ViewerProperties singletons are cleared by reflection before and after the class, since the
 * registrations and the navigated list live for the whole JVM.
 */
package com.borland.primetime.help;

import static org.junit.Assert.*;

import com.borland.primetime.actions.ActionWidget;
import com.borland.primetime.help.scanner.HelpScanner;
import com.borland.primetime.help.viewer.HelpSystem;
import com.borland.primetime.help.viewer.ViewerProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A program asks for help through HelpManager and its actions; the viewer opens the page of the
 * sample help set.
 */
public class HelpManagerTest {
  /**
   * One folder serves the whole class: it holds both the copied help set and the home directory,
   * and it is deleted after the last test.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Synchronized because helpNavigate runs on the event thread, through invokeAndWait, while the
   * test thread reads the list.
   */
  private static final List<String> navigated = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Empty subclasses, so that sampleHelpSet can register each class as a help context with its own
   * page.
   */
  static class SearchSettings extends JPanel {}

  static class UsageSettings extends JPanel {}

  /** A button bound to an action, as the host's tool bars make them. */
  static class ActionButton extends JButton implements ActionWidget {}

  /**
   * Clearing the singletons comes first, so nothing an earlier test class built in this JVM is
   * reused.
   */
  @BeforeClass
  public static void sampleHelpSet() throws Exception {
    forgetHelpSystem();
    // Anything the help code keeps under the home directory now stays inside the temporary folder.
    System.setProperty("user.home", folder.newFolder("home").getPath());
    // A relative path, resolved against the working directory. The tree is copied file by file,
    // and parent directories are created as needed.
    Path from = new File("samples/doc").toPath();
    Path doc = folder.newFolder("doc").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      // The cast of the method reference lets for-each walk the stream, and the try block still
      // closes it.
      for (Path p : (Iterable<Path>) files::iterator) {
        if (!Files.isDirectory(p)) {
          // The relative path is resolved as a string, so the result is a path of the target
          // folder.
          Path to = doc.resolve(from.relativize(p).toString());
          Files.createDirectories(to.getParent());
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // The instance is not kept; constructing it is the scan of the copy for the book list
    // jbuilder.books.
    new HelpScanner(doc + "/", "jbuilder.books");
    // The viewer looks up pages under the copy, not under the samples directory.
    HelpSystem.setDefaultHelpBase(doc.toString());
    HelpManager.registerHelpContext(SearchSettings.class, new ZipHelpTopic("pg/searching.html"));
    HelpManager.registerHelpContext(UsageSettings.class, new ZipHelpTopic("pg/usinghelp.html"));
    // The listener casts each topic to ZipHelpTopic to record its URL string.
    HelpManager.addHelpListener(new HelpListener() {
      public void helpStart() {}

      public void helpNavigate(HelpTopic topic) {
        navigated.add(((ZipHelpTopic) topic).getUrlString());
      }

      public void helpFinish() {}
    });
  }

  /** The help system and its settings live once per JVM; the next test class starts its own. */
  @AfterClass
  public static void closeWindows() throws Exception {
    // All windows are disposed on the event thread, including viewer windows that a test left
    // open.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
    forgetHelpSystem();
  }

  /**
   * Sets the static field named instance to null in both classes, so later code cannot reach the
   * old objects through it.
   */
  private static void forgetHelpSystem() throws Exception {
    for (Class<?> c : new Class<?>[] {HelpSystem.class, ViewerProperties.class}) {
      Field instance = c.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  /** A showing window of the given kind whose status line shows a page ending with page, or null. */
  private static Window viewerShowing(Class<? extends Window> kind, String page) throws Exception {
    // The viewer may show after showHelp returns, so the check is retried 100 times, 200 ms apart,
    // about 20 seconds in all.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (kind.isInstance(w) && w.isShowing() && statusEndsWith(w, page))
          return w;
      }
      Thread.sleep(200);
    }
    return null;
  }

  /**
   * Depth-first search of the component tree. String.valueOf turns a null label text into "null",
   * so endsWith never sees null.
   */
  private static boolean statusEndsWith(Container c, String page) {
    for (Component k : c.getComponents()) {
      if (k instanceof JLabel && String.valueOf(((JLabel) k).getText()).endsWith(page))
        return true;
      if (k instanceof Container && statusEndsWith((Container) k, page))
        return true;
    }
    return false;
  }

  /**
   * Runs on the event thread. The fixed preferred size of 200x120 gives pack a window of usable
   * size, and the component is returned so the caller can keep a reference.
   */
  private static <T extends Component> T inPanel(T component, JPanel panel, Container host) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      panel.setPreferredSize(new Dimension(200, 120));
      panel.add(component);
      host.add(panel, BorderLayout.CENTER);
    });
    return component;
  }

  private static void show(Window w) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      w.pack();
      w.setVisible(true);
    });
  }

  @Test
  public void aComponentGetsTheTopicOfItsPanelOrElseOfItsAction() throws Exception {
    JFrame app = new JFrame("app");
    // The OK button sits inside a SearchSettings panel, so help for it should open
    // pg/searching.html.
    JButton ok = inPanel(new JButton("OK"), new SearchSettings(), app.getContentPane());
    show(app);
    SwingUtilities.invokeAndWait(() -> HelpManager.showHelp(ok));
    assertNotNull(viewerShowing(JFrame.class, "pg/searching.html"));
    assertTrue(navigated.contains("pg/searching.html"));

    // This button's panel is a plain JPanel with no registration, so its topic can only come from
    // the "HelpTopic" value of its action.
    ActionButton keys = new ActionButton();
    keys.setAction(new AbstractAction("Keys") {
      public void actionPerformed(java.awt.event.ActionEvent e) {}
    });
    keys.getAction().putValue("HelpTopic", new ZipHelpTopic("ui/tips/keyboard.html"));
    JFrame other = new JFrame("other");
    inPanel(keys, new JPanel(), other.getContentPane());
    show(other);
    SwingUtilities.invokeAndWait(() -> HelpManager.showHelp(keys));
    assertNotNull(viewerShowing(JFrame.class, "ui/tips/keyboard.html"));
    // A bare page string, with no component to take a topic from.
    SwingUtilities.invokeAndWait(() -> HelpManager.showHelp("pg/usinghelp.html"));
    assertNotNull(viewerShowing(JFrame.class, "pg/usinghelp.html"));
    SwingUtilities.invokeAndWait(() -> {
      app.dispose();
      other.dispose();
    });
  }

  /**
   * Pressing the help button switches the cursor to helpCursor. The next click, on the
   * UsageSettings panel, opens its page and restores the cursor.
   */
  @Test
  public void contextHelpShowsTheTopicOfTheComponentClickedAfterTheHelpButton() throws Exception {
    JFrame app = new JFrame("app");
    JPanel top = new JPanel();
    JButton help = new JButton(HelpManagerActions.ACTION_HelpContext);
    JPanel usage = new UsageSettings();
    SwingUtilities.invokeAndWait(() -> {
      top.add(help);
      app.getContentPane().add(top, BorderLayout.NORTH);
      usage.setPreferredSize(new Dimension(300, 150));
      app.getContentPane().add(usage, BorderLayout.CENTER);
    });
    // Set by the test's own listener, so the loop can tell that a press actually reached the
    // button.
    AtomicBoolean pressed = new AtomicBoolean();
    help.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        pressed.set(true);
      }
    });
    show(app);
    Robot robot = new Robot();
    robot.setAutoDelay(100);
    Point at = null;
    // A window just shown may not take the first click yet.
    for (int i = 0; i < 10 && !pressed.get(); i++) {
      robot.delay(300);
      // The location is read again on every try, since a window that was just shown may still
      // move.
      at = help.getLocationOnScreen();
      robot.mouseMove(at.x + 5, at.y + 5);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.waitForIdle();
    }
    assertEquals("helpCursor", app.getCursor().getName());
    at = usage.getLocationOnScreen();
    // The point 20,100 lies well inside the 300x150 usage panel and outside the button row to the
    // north.
    robot.mouseMove(at.x + 20, at.y + 100);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    assertNotNull(viewerShowing(JFrame.class, "pg/usinghelp.html"));
    assertNotEquals("helpCursor", app.getCursor().getName());
    SwingUtilities.invokeAndWait(app::dispose);
  }

  @Test
  public void helpAskedInAModalDialogOpensInADialogItOwnsAndTheNextReplacesIt() throws Exception {
    JFrame app = new JFrame("app");
    JDialog modal = new JDialog(app, "settings", true);
    JButton ok = inPanel(new JButton("OK"), new JPanel(), modal.getContentPane());
    // setVisible on a modal dialog blocks until it closes, so it is queued with invokeLater. The
    // test then polls up to 100 times, 50 ms apart, until the dialog shows.
    SwingUtilities.invokeLater(() -> {
      modal.pack();
      modal.setVisible(true);
    });
    for (int i = 0; i < 100 && !modal.isShowing(); i++)
      Thread.sleep(50);
    // The component lives in the modal dialog, so the viewer is expected as a non-modal JDialog
    // owned by that dialog.
    SwingUtilities.invokeAndWait(() -> HelpManager.showHelp(new ZipHelpTopic("pg/usinghelp.html"), ok));
    Window first = viewerShowing(JDialog.class, "pg/usinghelp.html");
    assertNotNull(first);
    assertSame(modal, first.getOwner());
    assertFalse(((JDialog) first).isModal());

    // This call passes the owner and a title directly. The new viewer replaces the first one,
    // which must no longer be displayable.
    SwingUtilities.invokeAndWait(() -> HelpManager.showHelp(new ZipHelpTopic("pg/searching.html"), modal, "Search help"));
    Window second = viewerShowing(JDialog.class, "pg/searching.html");
    assertEquals("Search help", ((JDialog) second).getTitle());
    assertFalse(first.isDisplayable());
    SwingUtilities.invokeAndWait(() -> {
      second.dispose();
      modal.dispose();
      app.dispose();
    });
  }

  /**
   * Neither topic is a ZipHelpTopic; the test passes if showHelp returns without a
   * StackOverflowError. The finally block clears the default topic so later tests do not see it.
   */
  @Test
  public void aDefaultTopicThatIsNoZipTopicDoesNotOverflowTheStack() {
    HelpManager.setDefaultHelpTopic(new HelpTopic() {});
    try {
      HelpManager.showHelp(new HelpTopic() {});
    }
    finally {
      HelpManager.setDefaultHelpTopic(null);
    }
  }
}
