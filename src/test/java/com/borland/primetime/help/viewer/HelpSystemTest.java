/*
 * Drives the help viewer through its Swing menus inside this JVM, and in its last two tests runs
 * HelpSystem.main in child JVMs. The class-wide setup points user.home at a temporary folder
 * seeded with help.properties, copies and scans the sample help set, writes the test pages, and
 * opens one viewer on the quick-tips page. The tests share that viewer and its saved settings, so
 * most of them first go to the page they need. Components are touched only on the event thread,
 * through onEdt, invokeAndWait or invokeLater, and waitFor polls a condition there every 100 ms
 * for up to 20 seconds. The static instance fields of HelpSystem and ViewerProperties are cleared
 * by reflection before and after the class.
 */
package com.borland.primetime.help.viewer;

import static org.junit.Assert.*;

import com.borland.primetime.help.scanner.Builder;
import com.borland.primetime.help.scanner.HelpScanner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import ice.pilots.html4.ThePilot;
import ice.pilots.html4.swing.DocView;

/**
 * The viewer's jobs as a user meets them: HelpSystem opens the viewer on the sample help set with
 * settings saved in help.properties, and each menu job runs through its menu item.
 */
public class HelpSystemTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static File home;
  private static File pages;
  private static String savedEncoding;
  private static String savedFontSize;

  @BeforeClass
  public static void viewerOnTheSampleHelpSet() throws Exception {
    forgetHelpSystem();
    // The static exitOnClose flag is set to false by reflection; two tests click Exit and then
    // open a new viewer in this same JVM.
    Field exitOnClose = ViewerFrame.class.getDeclaredField("exitOnClose");
    exitOnClose.setAccessible(true);
    exitOnClose.set(null, false);
    // Both properties are saved here and restored in closeViewer, because choosing an encoding or
    // font in the viewer may change them.
    savedEncoding = System.getProperty("ice.pilots.html4.defaultEncoding");
    savedFontSize = System.getProperty("ice.pilots.html4.baseFontSize");

    home = folder.newFolder("home");
    // user.home is redirected before any settings are read, so help.properties is both loaded from
    // and saved to this temporary home.
    System.setProperty("user.home", home.getPath());
    Properties saved = new Properties();
    // The cap of 12 and eleven bookmarks bm0 to bm10 are what the bookmarks test counts on; only
    // bm1 points at the searching page, and the rest point at quick tips.
    saved.setProperty("maxMenuBookmarks", "12");
    for (int i = 0; i < 11; i++)
      saved.setProperty("bm" + i, "Page " + i + "$$" + (i == 1 ? "pg/searching.html" : "ui/tips/quicktips.html"));
    try (FileOutputStream out = new FileOutputStream(new File(home, "help.properties"))) {
      saved.store(out, null);
    }

    Path from = new File("samples/doc").toPath();
    Path doc = folder.newFolder("doc").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Only files are copied; createDirectories builds each file's parent directories, so
        // directory entries from the walk need no step of their own.
        if (!Files.isDirectory(p)) {
          Path to = doc.resolve(from.relativize(p).toString());
          Files.createDirectories(to.getParent());
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // The help set is scanned into doc before the viewer is first opened on it.
    new HelpScanner(doc + "/", "jbuilder.books");

    pages = folder.newFolder("pages");
    // One byte outside ASCII sits between x and y, and the encoding test expects it to read as a
    // different character under each charset it chooses.
    Files.write(new File(pages, "latin.html").toPath(),
        new byte[] {'<', 'p', '>', 'x', (byte) 0xB1, 'y', '<', '/', 'p', '>'});
    StringBuilder longPage = new StringBuilder("<html><body><h1>Long page</h1>");
    // 150 paragraphs make the page long enough to fill several printed pages.
    for (int i = 0; i < 150; i++)
      longPage.append("<p>Paragraph ").append(i).append(" of the long page.</p>");
    write("long.html", longPage.append("</body></html>").toString());
    // topic.xml names no style sheet, so the viewer is expected to show it as HTML; styled.xml
    // names topic.css and is expected to stay XML.
    write("topic.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<topic><title>An XML topic</title><para>Its text.</para></topic>");
    write("styled.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<?xml-stylesheet type=\"text/css\" href=\"topic.css\"?>\n"
        + "<topic><title>A styled topic</title><para>Its text.</para></topic>");
    write("topic.css", "topic, title, para { display: block }");

    // The help base is set before showHelp, so the relative page names used throughout resolve
    // against the scanned copy.
    HelpSystem.setDefaultHelpBase(doc.toString());
    SwingUtilities.invokeAndWait(() -> HelpSystem.showHelp("ui/tips/quicktips.html"));
    waitForPage("ui/tips/quicktips.html");
  }

  @AfterClass
  public static void closeViewer() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
    forgetHelpSystem();
    restore("ice.pilots.html4.defaultEncoding", savedEncoding);
    restore("ice.pilots.html4.baseFontSize", savedFontSize);
  }

  /** The help system and its settings live once per JVM; the next test class starts its own. */
  private static void forgetHelpSystem() throws Exception {
    // Each class keeps its single instance in a static field; clearing both makes the next
    // showHelp build a new help system and read settings again.
    for (Class<?> c : new Class<?>[] {HelpSystem.class, ViewerProperties.class}) {
      Field instance = c.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  private static void restore(String key, String value) {
    // A null saved value means the property was unset before the class ran, so it is removed
    // again.
    if (value == null)
      System.clearProperty(key);
    else
      System.setProperty(key, value);
  }

  private static void write(String name, String text) throws Exception {
    Files.write(new File(pages, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String page(String name) {
    return new File(pages, name).toURI().toString();
  }

  private static ViewerFrame viewer() {
    // Only a showing ViewerFrame counts, so a viewer already closed by Exit is passed over.
    for (Frame f : Frame.getFrames())
      if (f instanceof ViewerFrame && f.isShowing())
        return (ViewerFrame) f;
    return null;
  }

  private static <T> T onEdt(Callable<T> c) throws Exception {
    // The array carries the result out of the lambda; a checked exception is rethrown unchecked,
    // and invokeAndWait reports it to the caller as an InvocationTargetException.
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
    T t = (T) result[0];
    return t;
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    // The condition is evaluated on the event thread on every round, and the test fails once 20
    // seconds have passed.
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  private static void waitForPage(String page) throws Exception {
    // String.valueOf turns a null location into text, and endsWith lets a relative page name match
    // the full URL the browser reports.
    waitFor(() -> viewer() != null && String.valueOf(viewer().getBrowser().getCurrentLocation()).endsWith(page));
  }

  private static <T extends Component> List<T> find(Container c, Class<T> type) {
    List<Component> children = new ArrayList<Component>(Arrays.asList(c.getComponents()));
    // A JMenu's items live in its popup menu rather than among its components, so
    // getMenuComponents is added to reach them.
    if (c instanceof JMenu)
      children.addAll(Arrays.asList(((JMenu) c).getMenuComponents()));
    List<T> found = new ArrayList<T>();
    for (Component k : children) {
      if (type.isInstance(k))
        found.add(type.cast(k));
      if (k instanceof Container)
        found.addAll(find((Container) k, type));
    }
    return found;
  }

  /** The menu item whose text starts with text, in the viewer's menu bar. */
  private static JMenuItem item(String text) {
    // The first item whose text starts with the given text wins; numbered bookmark items such as
    // '1 Page 1' are asked for by their full label.
    for (JMenuItem i : find(viewer().getJMenuBar(), JMenuItem.class))
      if (i.getText().startsWith(text))
        return i;
    throw new AssertionError("no menu item " + text);
  }

  /** The labels of the Bookmarks menu's bookmark items, which follow Add, Edit and a separator. */
  private static List<String> bookmarkItems() {
    JMenu menu = viewer().getJMenuBar().getMenu(3);
    List<String> labels = new ArrayList<String>();
    for (int i = 3; i < menu.getItemCount(); i++)
      labels.add(menu.getItem(i).getText());
    return labels;
  }

  private static <T extends Window> T window(Class<T> type) throws Exception {
    Object[] found = new Object[1];
    waitFor(() -> {
      // The last showing window of the type is kept; the wait ends once one is found.
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing())
          found[0] = w;
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  private static void press(Container c, String label) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (AbstractButton b : find(c, AbstractButton.class))
        if (label.equals(b.getText())) {
          // The first button with exactly this label is clicked on the event thread, and no
          // further buttons are checked.
          b.doClick();
          return;
        }
      throw new AssertionError("no button " + label);
    });
  }

  /** Selects the whole page and returns its text; null while nothing is shown. */
  private static String pageText() {
    // The page's current selection is replaced by the whole page.
    viewer().getBrowser().selectAll();
    return viewer().getBrowser().getSelectedText();
  }

  @Test
  public void bookmarksFollowTheSavedCapAreEditedAndSaved() throws Exception {
    // Eleven saved bookmarks all show, since the saved cap of 12 is above the menu's own 10.
    List<String> items = onEdt(HelpSystemTest::bookmarkItems);
    // Only the first ten items carry a leading digit 0 to 9; the eleventh, Page 10, has three
    // spaces in its place.
    assertEquals(11, items.size());
    assertEquals("0 Page 0", items.get(0));
    assertEquals("   Page 10", items.get(10));

    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation("ui/tips/quicktips.html"));
    waitForPage("ui/tips/quicktips.html");
    SwingUtilities.invokeAndWait(() -> item("Add Bookmark").doClick());
    // The item added is labelled with the current page's title, Quick tips, and becomes the
    // twelfth item, at index 11.
    assertEquals("   Quick tips", onEdt(HelpSystemTest::bookmarkItems).get(11));
    SwingUtilities.invokeAndWait(() -> item("1 Page 1").doClick());
    waitForPage("pg/searching.html");
    // The thirteenth is kept without a menu item, and a notice says so.
    SwingUtilities.invokeLater(() -> item("Add Bookmark").doClick());
    JDialog notice = window(JDialog.class);
    assertFalse(find(notice, JOptionPane.class).isEmpty());
    SwingUtilities.invokeAndWait(notice::dispose);
    // Twelve menu items remain while the editor, opened next, lists thirteen bookmarks.
    assertEquals(12, onEdt(HelpSystemTest::bookmarkItems).size());
    SwingUtilities.invokeAndWait(() -> item("0 Page 0").doClick());
    waitForPage("ui/tips/quicktips.html");

    // In the editor: 0..10 Page 0..10, 11 Quick tips, 12 Searching the help.
    SwingUtilities.invokeLater(() -> item("Edit Bookmarks").doClick());
    BookmarkEditor editor = window(BookmarkEditor.class);
    JList list = onEdt(() -> find(editor, JList.class).get(0));
    // Assuming the selection follows each moved entry, the steps trace as: Searching goes to the
    // top; Page 1 (index 2) moves up twice and down once, ending at index 1; Page 0 (now index 2)
    // goes to the bottom; Page 3 (index 3) is removed. That leaves Searching, Page 1, Page 2, Page
    // 4 to Page 10, Quick tips, Page 0.
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(12));
    press(editor, "Move to top");
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
    press(editor, "Move up");
    press(editor, "Move up");
    press(editor, "Move down");
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
    press(editor, "Move to bottom");
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(3));
    press(editor, "Remove");
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
    press(editor, "Goto");
    waitForPage("pg/searching.html");
    // Goto is expected to close the editor; the menu is read only after it has been rebuilt with
    // the twelve entries that remain.
    waitFor(() -> !editor.isShowing() && bookmarkItems().size() == 12);
    items = onEdt(HelpSystemTest::bookmarkItems);
    assertEquals(List.of("0 Searching the help", "1 Page 1", "2 Page 2", "3 Page 4"), items.subList(0, 4));
    assertEquals("   Page 0", items.get(11));

    // Exit writes the bookmarks to help.properties, which is read back directly below.
    SwingUtilities.invokeAndWait(() -> item("Exit").doClick());
    Properties file = new Properties();
    try (FileInputStream in = new FileInputStream(new File(home, "help.properties"))) {
      file.load(in);
    }
    // The bookmark added from the menu is saved with its full file: URL, while the loaded ones
    // keep the relative form they were read with.
    assertTrue(file.getProperty("bm0").matches("Searching the help\\$\\$file:.*/pg/searching.html"));
    assertEquals("Page 0$$ui/tips/quicktips.html", file.getProperty("bm11"));
    assertNull(file.getProperty("bm12"));

    // A new viewer reads them back; Remove All empties the menu.
    SwingUtilities.invokeAndWait(() -> HelpSystem.showHelp("ui/tips/quicktips.html"));
    waitForPage("ui/tips/quicktips.html");
    assertEquals("0 Searching the help", onEdt(HelpSystemTest::bookmarkItems).get(0));
    SwingUtilities.invokeLater(() -> item("Edit Bookmarks").doClick());
    BookmarkEditor second = window(BookmarkEditor.class);
    press(second, "Remove All");
    // Once every bookmark is removed, the menu has no bookmark items and Edit Bookmarks is
    // disabled.
    waitFor(() -> !second.isShowing() && bookmarkItems().isEmpty() && !item("Edit Bookmarks").isEnabled());
  }

  @Test
  public void theChosenFontSizeIsTheSizeOfThePageText() throws Exception {
    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation("ui/tips/quicktips.html"));
    waitForPage("ui/tips/quicktips.html");
    // The height of the whole laid-out document, read from the page's DocView, stands in for the
    // text size.
    Callable<Integer> pageHeight = () ->
        find(viewer().getBrowser().iceBrowserContainer, DocView.class).get(0).getDocumentDimension(new Dimension()).height;
    int before = onEdt(pageHeight);
    SwingUtilities.invokeLater(() -> item("HTML Viewer Font").doClick());
    JDialog chooser = window(JDialog.class);
    // typed into the size field, then OK
    SwingUtilities.invokeAndWait(() -> ((JSpinner.DefaultEditor)find(chooser, JSpinner.class).get(0).getEditor()).getTextField().setText("28"));
    press(chooser, "OK");
    // More than one and a half times the old height shows the page was laid out again at the
    // larger size, without relying on exact font metrics.
    waitFor(() -> pageHeight.call() > before * 3 / 2);
    assertEquals(28, viewer().getBrowser().getBrowserFont().getSize());
  }

  @Test
  public void theBuildItemOpensTheHelpDataBuilder() throws Exception {
    SwingUtilities.invokeAndWait(() -> item("Build").doClick());
    Builder builder = window(Builder.class);
    SwingUtilities.invokeAndWait(builder::dispose);
  }

  @Test
  public void theEncodingChosenIsSavedAndReadsPagesAtTheNextStart() throws Exception {
    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation(page("latin.html")));
    waitForPage("latin.html");
    // Choosing a charset re-reads the open page, so the byte between x and y turns into a
    // different character.
    SwingUtilities.invokeAndWait(() -> item("Central European (ISO-8859-2)").doClick());
    waitFor(() -> String.valueOf(pageText()).contains("x\u0105y"));

    SwingUtilities.invokeAndWait(() -> item("Exit").doClick());
    // After Exit, a new viewer must both decode the page with the saved charset and show that
    // charset's menu item as selected.
    SwingUtilities.invokeAndWait(() -> HelpSystem.showHelp(page("latin.html")));
    waitForPage("latin.html");
    waitFor(() -> String.valueOf(pageText()).contains("x\u0105y"));
    assertTrue(onEdt(() -> item("Central European (ISO-8859-2)").isSelected()));

    // Switching back to Latin 1 is expected to turn the same byte into a different character
    // again.
    SwingUtilities.invokeAndWait(() -> item("Latin 1").doClick());
    waitFor(() -> String.valueOf(pageText()).contains("x\u00b1y"));
  }

  @Test
  public void showUrlHidesAndShowsTheStatusLine() throws Exception {
    // The status line is the label that shows the current file: URL; the test toggles it off and
    // back on.
    JLabel status = onEdt(() -> {
      for (JLabel l : find(viewer().getContentPane(), JLabel.class))
        if (l.getText().startsWith("file:"))
          return l;
      return null;
    });
    SwingUtilities.invokeAndWait(() -> item("Show URL").doClick());
    waitFor(() -> !status.isShowing());
    SwingUtilities.invokeAndWait(() -> item("Show URL").doClick());
    waitFor(() -> status.isShowing());
  }

  /** The JDK's PostScript stream service stands in for a printer, as the default one. */
  @Test
  public void printWritesEveryPageThePrintLayoutMakes() throws Exception {
    File out = folder.newFile("printed.ps");
    StreamPrintService postscript = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
        DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0]
        .getPrintService(new FileOutputStream(out));
    // The lookup makes the PostScript stream service the default and only print service, so Print
    // writes to printed.ps.
    PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
      public PrintService getPrintServiceForFlavor(DocFlavor flavor, AttributeSet attributes) {
        return null;
      }

      public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return new PrintService[] {postscript};
      }

      public PrintService[] getPrintServices() {
        return new PrintService[] {postscript};
      }

      public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
      }

      public PrintService getDefaultPrintService() {
        return postscript;
      }
    });
    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation(page("long.html")));
    waitForPage("long.html");
    // Printing starts only after the last paragraph is in the page text, so the printed layout
    // covers the whole page.
    waitFor(() -> String.valueOf(pageText()).contains("Paragraph 149"));
    SwingUtilities.invokeAndWait(() -> item("Print").doClick());

    // The file is read right after the click returns, so printing is expected to have finished
    // inside the click.
    String ps = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(ps.startsWith("%!PS"));
    // More than three parts after splitting means at least three page markers, so the long page
    // printed as at least three pages.
    assertTrue(ps.split("%%Page: ").length > 3);
    // The phrase is searched as lower-case hex pairs of its Latin-1 bytes, the form this test
    // expects the printed text to take.
    assertTrue(ps.contains(hex("Paragraph 149")));
  }

  private static String hex(String s) {
    StringBuilder b = new StringBuilder();
    for (byte c : s.getBytes(StandardCharsets.ISO_8859_1))
      b.append(String.format("%02x", c));
    return b.toString();
  }

  @Test
  public void xmlPagesBecomeHtmlUnlessTheyNameACssStyleSheet() throws Exception {
    // The browser's pilot exposes the DOM of the page it shows.
    Callable<Document> document = () -> ((ThePilot) viewer().getBrowser().getPilot()).getDocument();
    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation(page("topic.xml")));
    waitForPage("topic.xml");
    // A converted XML page is expected to gain an h1 from its title element, and the browser then
    // reports that text as the document title.
    waitFor(() -> document.call().getElementsByTagName("h1").getLength() == 1);
    assertEquals("An XML topic", document.call().getElementsByTagName("h1").item(0).getTextContent());
    waitFor(() -> "An XML topic".equals(viewer().getBrowser().getDocumentTitle()));

    SwingUtilities.invokeAndWait(() -> viewer().getBrowser().gotoLocation(page("styled.xml")));
    waitForPage("styled.xml");
    waitFor(() -> document.call().getElementsByTagName("para").getLength() == 1);
    // The styled page keeps its own para element and gets no h1.
    assertEquals(0, document.call().getElementsByTagName("h1").getLength());
  }

  /** Help asked for without a URL while the viewer runs opens the start page. */
  @Test
  public void helpWithoutAUrlOpensTheStartPage() throws Exception {
    SwingUtilities.invokeAndWait(() -> HelpSystem.showHelp("pg/searching.html"));
    waitForPage("pg/searching.html");
    // A null URL, asked for while the viewer shows another page, must bring back the quick-tips
    // start page.
    SwingUtilities.invokeAndWait(() -> HelpSystem.showHelp(null));
    waitForPage("ui/tips/quicktips.html");
  }

  /**
   * In external mode HelpSystem.main starts the viewer as a child JVM, its arguments whole even
   * with a space in the help base, and waits for it: the child answers on its standard output and
   * main ends when it does.
   */
  @Test
  public void mainInExternalModeRunsTheViewerAsAChildUntilItEnds() throws Exception {
    File base = folder.newFolder("help set");
    File log = folder.newFile("main.log");
    // The vm system property selects external mode, and the help base folder name contains a
    // space.
    Process main = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + home, "-Dcom.borland.jbuilder.help.vm=true",
        HelpSystem.class.getName(), base.getPath())
        .redirectErrorStream(true).redirectOutput(log).start();
    try {
      ProcessHandle[] viewer = new ProcessHandle[1];
      long end = System.currentTimeMillis() + 30000;
      while (viewer[0] == null && System.currentTimeMillis() < end) {
        // main's child processes are polled until the viewer JVM appears or 30 seconds pass.
        main.toHandle().children().forEach(c -> viewer[0] = c);
        Thread.sleep(200);
      }
      assertNotNull(viewer[0]);
      List<String> args = List.of(viewer[0].info().arguments().orElse(new String[0]));
      // Counted from the end of the child's arguments, the ViewerFrame class sits fourth from last
      // and the help base second from last, which shows the path with a space came through as one
      // argument.
      assertEquals(ViewerFrame.class.getName(), args.get(args.size() - 4));
      assertEquals(base.getPath(), args.get(args.size() - 2));

      // main must still be waiting after eight seconds, because its viewer is still running.
      assertFalse(main.waitFor(8, TimeUnit.SECONDS));
      // Once the viewer is killed, main must exit with status 0 and write 'done' to its log.
      viewer[0].destroy();
      assertTrue(main.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, main.exitValue());
      assertTrue(new String(Files.readAllBytes(log.toPath())).contains("done"));
    }
    finally {
      // Any processes still running, main's descendants and main itself, are killed even when an
      // assertion fails.
      main.toHandle().descendants().forEach(ProcessHandle::destroy);
      main.destroy();
    }
  }

  /** A viewer that dies before it answers, here for want of a screen, does not hold main. */
  @Test
  public void mainInExternalModeEndsWhenTheViewerDiesBeforeItIsReady() throws Exception {
    File log = folder.newFile("dead.log");
    ProcessBuilder builder = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + home, "-Dcom.borland.jbuilder.help.vm=true",
        HelpSystem.class.getName(), folder.newFolder("no display").getPath())
        .redirectErrorStream(true).redirectOutput(log);
    // JAVA_TOOL_OPTIONS is read by main and by any JVM it starts with the inherited environment,
    // so the viewer starts headless and dies before it answers.
    builder.environment().put("JAVA_TOOL_OPTIONS", "-Djava.awt.headless=true");
    Process main = builder.start();
    try {
      // main must end on its own within 30 seconds, not hang waiting for a viewer that never
      // answered.
      assertTrue(main.waitFor(30, TimeUnit.SECONDS));
      String text = new String(Files.readAllBytes(log.toPath()));
      assertTrue(text, text.contains("done"));
    }
    finally {
      main.toHandle().descendants().forEach(ProcessHandle::destroy);
      main.destroy();
    }
  }
}
