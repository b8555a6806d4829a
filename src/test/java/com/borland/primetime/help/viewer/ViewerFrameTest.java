/*
 * Copies the sample help set into a temporary folder and runs HelpScanner over the copy. It then
 * starts one ViewerFrame for the whole class, with standard input replaced by a pipe and standard
 * output captured. Tests drive that shared viewer on the event thread through onEdt and run, then
 * poll with waitFor, because pages load asynchronously; waitForPage adds the check for a path and
 * an anchor. The find helpers locate tabs, dialogs, buttons and menu items by type or visible
 * text. The last test writes a page line into the pipe and counts the READY lines collected since
 * startup.
 */
package com.borland.primetime.help.viewer;

import static org.junit.Assert.*;

import com.borland.primetime.help.scanner.HelpScanner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer started by ViewerFrame.main on the sample help set, built by HelpScanner into a
 * temporary folder; commands reach it on a pipe in place of standard input. Needs a display
 * (Xvfb).
 */
public class ViewerFrameTest {
  /**
   * As a class rule, the folder lasts across every test of the class and is removed after the last
   * one.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * The temporary copy of samples/doc that HelpScanner indexes; a test edits a page in it, so the
   * files under samples stay as they are.
   */
  private static File dir;
  /**
   * The one viewer frame found after main, shared by all tests.
   */
  private static ViewerFrame viewer;
  /**
   * Writing end of the pipe installed as System.in; a line written here reaches the viewer as a
   * command.
   */
  private static PipedOutputStream commands;
  /**
   * Collects everything printed after setup replaces System.out; readyCount reads it.
   */
  private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
  /**
   * The console stream put back in disposeViewer.
   */
  private static PrintStream savedOut;

  @BeforeClass
  public static void startViewer() throws Exception {
    // user.home is pointed into the temporary folder, so any file the code writes under the home
    // directory lands there.
    System.setProperty("user.home", folder.newFolder("home").getPath());
    dir = folder.newFolder("doc");
    Path from = new File("samples/doc").toPath();
    // Files.walk yields a directory before its contents, so createDirectories runs before any copy
    // into it; try-with-resources closes the stream.
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>)files::iterator) {
        // Mirrors each path under dir: for example, samples/doc/pg/usinghelp.html becomes
        // dir/pg/usinghelp.html.
        Path to = dir.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // The scanner is run on the copy with the books file jbuilder.books and the flag -rebuild
    // before the viewer starts, so the viewer opens a help set built from these copied pages.
    HelpScanner.main(new String[] {dir.getPath(), "jbuilder.books", "-rebuild"});

    // A help base relative to the working directory, as in the README's command.
    String relativeBase = new File("").getAbsoluteFile().toPath().relativize(dir.toPath()).toString();
    // The streams are replaced before main runs, so the viewer reads commands from the pipe and
    // its first READY line is captured; the last test expects exactly one at that point.
    commands = new PipedOutputStream();
    System.setIn(new PipedInputStream(commands));
    savedOut = System.out;
    System.setOut(new PrintStream(output, true));
    // Arguments passed: Metal, the relative help base, jbuilder, and a start page with an anchor.
    SwingUtilities.invokeAndWait(() -> ViewerFrame.main(
        new String[] {"Metal", relativeBase, "jbuilder", "ui/tips/quicktips.html#bookmarks"}));
    // main returns no frame, so the viewer is found among all frames; the last ViewerFrame listed
    // is kept.
    for (Frame f : Frame.getFrames())
      if (f instanceof ViewerFrame)
        viewer = (ViewerFrame)f;
    // Setup ends only once the start page with its anchor is the current location, which means the
    // first test begins on a loaded page.
    waitFor(() -> viewer.getBrowser().getCurrentLocation().endsWith("ui/tips/quicktips.html#bookmarks"));
    run(() -> viewer.setSize(700, 260));
  }

  /** main made closing the window end the JVM; later test classes run in the same one. */
  @AfterClass
  public static void disposeViewer() throws Exception {
    // Output is restored first, so anything printed during disposal reaches the console.
    System.setOut(savedOut);
    // exitOnClose is a private static field, so setAccessible is needed before set can write false
    // into it ahead of dispose.
    java.lang.reflect.Field exitOnClose = ViewerFrame.class.getDeclaredField("exitOnClose");
    exitOnClose.setAccessible(true);
    exitOnClose.set(null, false);
    run(viewer::dispose);
  }

  /**
   * Runs the callable on the event thread and returns its value. A one-element array carries the
   * result out of the lambda, and a checked exception is wrapped in RuntimeException.
   * invokeAndWait rethrows any throwable from the runnable, failed assertions included, inside an
   * InvocationTargetException, so the test still fails.
   */
  private static <T> T onEdt(Callable<T> c) throws Exception {
    Object[] result = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = c.call();
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    @SuppressWarnings("unchecked")
    T t = (T)result[0];
    return t;
  }

  private static void run(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Evaluates the condition on the event thread every 50 ms until it is true, and fails with
   * "timed out" after 20 seconds. An exception thrown by the condition is not retried; it fails
   * the test at once.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /**
   * Waits until the browser shows the page; with an #anchor, until the page has scrolled down to
   * it (a page shown again for another anchor keeps its location without the anchor).
   */
  private static void waitForPage(String page) throws Exception {
    // Example: for ui/tips/quicktips.html#bookmarks, path is ui/tips/quicktips.html. A location
    // ending in that path counts only once scrollY is above 0, while a page given without an
    // anchor needs only the matching path. A null location means nothing has loaded yet.
    String path = page.replaceFirst("#.*", "");
    waitFor(() -> {
      String location = viewer.getBrowser().getCurrentLocation();
      return location != null && location.replaceFirst("#.*", "").endsWith(path)
          && (path.equals(page) || scrollY() > 0);
    });
  }

  /**
   * The cast is unchecked but follows isInstance. The order is depth-first, with each parent
   * before its children.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Component> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add((T)child);
      if (child instanceof Container)
        found.addAll(find((Container)child, type));
    }
    return found;
  }

  /**
   * Selects the tab before returning its component, so that panel is the one shown. The tests use
   * 0 for Contents, 1 for Index and 2 for Search.
   */
  private static Container tab(int index) throws Exception {
    return onEdt(() -> {
      JTabbedPane tabs = find(viewer.getContentPane(), JTabbedPane.class).get(0);
      tabs.setSelectedIndex(index);
      return (Container)tabs.getComponentAt(index);
    });
  }

  /**
   * Builds a KeyEvent with no modifiers and dispatches it straight to the component, so its key
   * listeners run on the calling thread. Callers wrap it in run or invokeLater to stay on the
   * event thread.
   */
  private static void key(Component c, int id, int code, char ch) {
    c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, ch));
  }

  /** Types text into a field of a panel, as the key listeners see it, then presses Enter. */
  private static void typeAndEnter(JTextField field, String text) {
    // setText fills the field without any key event, so a KEY_RELEASED carrying the last character
    // follows for listeners that react to typing, then a KEY_PRESSED Enter. For "tab+index" the
    // released key carries 'x'; empty text would throw StringIndexOutOfBoundsException at charAt.
    field.setText(text);
    key(field, KeyEvent.KEY_RELEASED, KeyEvent.VK_UNDEFINED, text.charAt(text.length() - 1));
    key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
  }

  /**
   * Returns the first showing FindDialog, or null while none is up; callers poll it with waitFor.
   */
  private static FindDialog findDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof FindDialog && w.isShowing())
        return (FindDialog)w;
    return null;
  }

  /**
   * A showing JDialog that contains a JOptionPane is taken as the message box; returns null if
   * none is showing.
   */
  private static JDialog messageDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && !find((JDialog)w, JOptionPane.class).isEmpty())
        return (JDialog)w;
    return null;
  }

  /**
   * Casts the browser's pilot to the html4 ThePilot and reads its scroll position; y above 0 means
   * the page has scrolled down.
   */
  private static int scrollY() {
    return ((ice.pilots.html4.ThePilot)viewer.getBrowser().getPilot()).getScrollPosition(new java.awt.Point()).y;
  }

  /**
   * Lists the model elements of the first TopicList in the panel, in model order, for comparison
   * with topic titles.
   */
  private static List<Object> topics(Container panel) {
    List<Object> titles = new ArrayList<>();
    TopicList list = find(panel, TopicList.class).get(0);
    for (int i = 0; i < list.getModel().getSize(); i++)
      titles.add(list.getModel().getElementAt(i));
    return titles;
  }

  /** Shows the message of the dialog that is up, and closes it. */
  private static String closeMessage() throws Exception {
    // Waits first because callers open the box through invokeLater, so it appears asynchronously;
    // dispose then closes it after its message has been read.
    waitFor(() -> messageDialog() != null);
    return onEdt(() -> {
      JDialog d = messageDialog();
      String message = find(d, JOptionPane.class).get(0).getMessage().toString();
      d.dispose();
      return message;
    });
  }

  /**
   * Exact match on tooltip text; returns null when no ToolButton has that tip.
   */
  private static AbstractButton toolButton(String tip) {
    for (ToolButton b : find(viewer.getContentPane(), ToolButton.class))
      if (tip.equals(b.getToolTipText()))
        return b;
    return null;
  }

  /**
   * Scans the items of every menu and returns the first whose text starts with the given text, so
   * a label with more text after it still matches.
   */
  private static AbstractButton menuItem(String text) {
    javax.swing.JMenuBar bar = viewer.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      for (Component item : bar.getMenu(i).getMenuComponents())
        if (item instanceof AbstractButton && ((AbstractButton)item).getText().startsWith(text))
          return (AbstractButton)item;
    return null;
  }

  /**
   * Exact text match over all buttons in the container, in depth-first order; null if none
   * matches.
   */
  private static AbstractButton button(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    return null;
  }

  /**
   * split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces: one READY
   * gives two pieces and a count of 1. split treats READY as a regular expression.
   */
  private static int readyCount() {
    return output.toString().split(ViewerFrame.READY, -1).length - 1;
  }

  @Test
  public void contentsOpensAHeadingOfABookAtItsAnchor() throws Exception {
    // Expanding row 0 reveals Using Help at row 1, and expanding row 1 reveals Navigating at row
    // 2. Selecting row 2 must open its page scrolled to #navigating.
    Container toc = tab(0);
    run(() -> {
      JTree tree = find(toc, JTree.class).get(0);
      tree.expandRow(0);
      assertEquals("Using Help", tree.getPathForRow(1).getLastPathComponent().toString().trim());
      tree.expandRow(1);
      assertEquals("Navigating", tree.getPathForRow(2).getLastPathComponent().toString().trim());
      tree.setSelectionRow(2);
    });
    waitForPage("pg/usinghelp.html#navigating");
  }

  @Test
  public void indexFindsATermAsItIsTypedAndListsSeveralTopics() throws Exception {
    // Starting from another page means that reaching usinghelp.html can only come from the Index.
    run(() -> viewer.getBrowser().gotoLocation("ui/tips/quicktips.html"));
    waitForPage("ui/tips/quicktips.html");
    Container index = tab(1);
    JTextField field = onEdt(() -> find(index, JTextField.class).get(0));
    JList list = onEdt(() -> find(index, JList.class).get(0));
    run(() -> {
      field.setText("nav");
      // The released key makes the list select the first term matching "nav" before Enter opens
      // it.
      key(field, KeyEvent.KEY_RELEASED, KeyEvent.VK_V, 'v');
      assertEquals("navigating", list.getSelectedValue().toString().trim());
      key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
    });
    waitForPage("pg/usinghelp.html#navigating");

    // A part of the term and Enter: the term is completed and the list of its topics stays.
    run(() -> {
      // The press from typeAndEnter is followed by its release. Two topics are then listed for the
      // completed term, and Keyboard shortcuts is picked by title and opened with Enter on the
      // topic list.
      typeAndEnter(field, "view");
      key(field, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n');
    });
    assertEquals(2, (int)onEdt(() -> topics(index).size()));
    run(() -> {
      TopicList topicList = find(index, TopicList.class).get(0);
      topicList.setSelectedIndex(topics(index).indexOf("Keyboard shortcuts"));
      key(topicList, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
    });
    waitForPage("ui/tips/keyboard.html");
  }

  @Test
  public void searchFindsPagesForOneWordAllWordsOrAnyWord() throws Exception {
    // With "focus" the keyboard page opens directly. "tab+index" needs both words and lists two
    // topics in that order. "print, focus" takes either word, so only the set of topics is
    // compared.
    Container search = tab(2);
    JTextField field = onEdt(() -> find(search, JTextField.class).get(0));
    run(() -> typeAndEnter(field, "focus"));
    waitForPage("ui/tips/keyboard.html");

    run(() -> typeAndEnter(field, "tab+index"));
    assertEquals(List.of("Using Help", "Searching the help"), onEdt(() -> topics(search)));
    run(() -> typeAndEnter(field, "print, focus"));
    List<Object> found = onEdt(() -> topics(search));
    assertEquals(2, found.size());
    assertTrue(found.containsAll(List.of("Quick tips", "Keyboard shortcuts")));

    // invokeLater because the no-match message is a modal dialog that would hold an invokeAndWait
    // call; closeMessage reads it and dismisses it.
    SwingUtilities.invokeLater(() -> typeAndEnter(field, "focus+bookmarks"));
    assertEquals("None of the topics matches focus + bookmarks", closeMessage());
  }

  @Test
  public void openPageHomeBackForwardAndReload() throws Exception {
    // Open Page: a path on disk
    run(() -> viewer.getBrowser().gotoLocation(new File(dir, "pg/searching.html").getPath()));
    // A path on disk is accepted by gotoLocation as well as a path relative to the help base.
    waitForPage("pg/searching.html");
    run(() -> viewer.getBrowser().gotoLocation("ui/tips/keyboard.html"));
    waitForPage("ui/tips/keyboard.html");
    // Back and Forward become enabled asynchronously after navigation, so each is awaited before
    // its click.
    waitFor(() -> toolButton("Back").isEnabled());
    run(() -> toolButton("Back").doClick());
    waitForPage("pg/searching.html");
    waitFor(() -> toolButton("Forward").isEnabled());
    run(() -> toolButton("Forward").doClick());
    waitForPage("ui/tips/keyboard.html");
    // Home leads to pg/usinghelp.html, the page awaited next.
    run(() -> toolButton("Home").doClick());
    waitForPage("pg/usinghelp.html");

    File page = new File(dir, "pg/usinghelp.html");
    // The page file on disk is edited, so the title "Help" can appear only if Reload reads the
    // file again.
    Files.writeString(page.toPath(), Files.readString(page.toPath()).replace("<TITLE>Using Help", "<TITLE>Help"));
    run(() -> menuItem("Reload").doClick());
    waitFor(() -> "Help".equals(viewer.getBrowser().getDocumentTitle()));
  }

  @Test
  public void findInPageSelectsTheTextOrSaysItIsAbsent() throws Exception {
    run(() -> viewer.getBrowser().gotoLocation("pg/usinghelp.html"));
    waitForPage("pg/usinghelp.html");
    // The menu click is posted with invokeLater, so this thread stays free to poll for the dialog.
    SwingUtilities.invokeLater(() -> menuItem("Find in Page").doClick());
    waitFor(() -> findDialog() != null);
    run(() -> {
      FindDialog d = findDialog();
      // Setting the combo box item supplies the search text. The match found is "Forward" for
      // "forward", so the search ignores case.
      find(d, javax.swing.JComboBox.class).get(0).setSelectedItem("forward");
      button(d, "Find Next").doClick();
    });
    waitFor(() -> "Forward".equals(viewer.getBrowser().getSelectedText()));

    // Posted with invokeLater because the not-found message box would block an invokeAndWait call.
    SwingUtilities.invokeLater(() -> {
      FindDialog d = findDialog();
      find(d, javax.swing.JComboBox.class).get(0).setSelectedItem("zebra");
      button(d, "Find Next").doClick();
    });
    assertEquals("Search text \"zebra\" not found.", closeMessage());

    // One Enter in the search box finds the next match once: "Help" of the heading, not "help" after it.
    Component editor = onEdt(() -> find(findDialog(), javax.swing.JComboBox.class).get(0).getEditor().getEditorComponent());
    run(() -> {
      ((JTextField)editor).setText("help");
      editor.requestFocus();
    });
    waitFor(editor::isFocusOwner); // a key goes to the focus owner
    run(() -> {
      key(editor, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
      key(editor, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n');
    });
    assertEquals("Help", onEdt(() -> viewer.getBrowser().getSelectedText()));
    // After Cancel, the action bound to F3 on the split pane is called directly with a null event,
    // so no focus or key dispatch is involved.
    run(() -> button(findDialog(), "Cancel").doClick());
    // F3 finds the text again after the dialog is gone.
    run(() -> find(viewer.getContentPane(), JSplitPane.class).get(0)
        .getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0)).actionPerformed(null));
    assertEquals("Help", onEdt(() -> viewer.getBrowser().getSelectedText()));
    // The next dialog searches its new text, not the one F3 kept.
    SwingUtilities.invokeLater(() -> menuItem("Find in Page").doClick());
    waitFor(() -> findDialog() != null);
    run(() -> {
      find(findDialog(), javax.swing.JComboBox.class).get(0).setSelectedItem("forward");
      button(findDialog(), "Find Next").doClick();
    });
    // A "Forward" selection shows the new dialog searched "forward" rather than the "help" kept
    // for F3.
    waitFor(() -> "Forward".equals(viewer.getBrowser().getSelectedText()));
    run(() -> button(findDialog(), "Cancel").doClick());
  }

  @Test
  public void aPageLineOnStandardInputIsShownAndAnsweredWithReady() throws Exception {
    // Exactly one READY has been printed since startup; a page line in the pipe must load that
    // page and print a second one.
    assertEquals(1, readyCount());
    // The newline ends the command line, and flush pushes the bytes into the pipe for the viewer's
    // reader.
    commands.write("pg/searching.html\n".getBytes());
    commands.flush();
    waitForPage("pg/searching.html");
    waitFor(() -> readyCount() == 2);
  }

}
