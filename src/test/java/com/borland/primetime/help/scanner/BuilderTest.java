/*
 * Drives the Builder window on a copy of the sample help set that has one extra book on disk.
 * Through the window it adds the book with the entry dialog and ticks Rebuild All with a real
 * mouse click. It confirms the warning, then saves the book list and scans. Finally it checks the
 * saved books file, the log and the URL index the scan wrote. Helpers run every read and click of
 * Swing state on the event thread and poll with a 30-second limit.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.*;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (Xvfb). */
public class BuilderTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Runs the callable on the event thread and hands back its result through a one-element array. A
   * checked exception is rethrown wrapped in a RuntimeException.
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

  /**
   * Checks the condition on the event thread every 50 ms, and fails with "timed out" once 30
   * seconds have passed.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  private static BookEntryDialog openDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof BookEntryDialog && w.isShowing())
        return (BookEntryDialog)w;
    return null;
  }

  /** The OK button of a dialog that is up, the warning of Rebuild All, or null. */
  private static JButton warningOk() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && okIn(w) != null)
        return okIn(w);
    return null;
  }

  /**
   * Depth-first search for a button whose text is exactly "OK".
   */
  private static JButton okIn(Container c) {
    for (Component k : c.getComponents()) {
      JButton ok = k instanceof JButton && "OK".equals(((JButton)k).getText()) ? (JButton)k
          : k instanceof Container ? okIn((Container)k) : null;
      if (ok != null)
        return ok;
    }
    return null;
  }

  @Test
  public void addABookSaveAndScanInTheWindow() throws Exception {
    File dir = HelpScannerTest.copySample(folder.getRoot());
    new File(dir, "extra").mkdir();
    // The extra book's list file names its single page.
    Files.write(new File(dir, "extra/extra.bfl").toPath(), "extra.html\n".getBytes(StandardCharsets.ISO_8859_1));
    Files.write(new File(dir, "extra/extra.html").toPath(),
        "<TITLE>Extra page</TITLE>\n<H1>Extra</H1>\n<P>Additional words.</P>\n".getBytes(StandardCharsets.ISO_8859_1));

    // main opens the window; the Builder instance is then fetched on the event thread.
    Builder.main(new String[] {dir.getPath(), "jbuilder.books"});
    Builder builder = onEdt(Builder::getBuilder);
    waitFor(builder::isShowing);
    // Six list rows are loaded from the sample's jbuilder.books.
    assertEquals(6, (int)onEdt(() -> builder.bookListPanel.listModel.getSize()));

    // Queued with invokeLater, so the test thread goes on to poll for the entry dialog while the
    // click is still being handled.
    SwingUtilities.invokeLater(() -> builder.bookListPanel.addButton.doClick());
    waitFor(() -> openDialog() != null);
    onEdt(() -> {
      BookEntryDialog dialog = openDialog();
      dialog.bookTitleField.setText("Extra");
      dialog.dirField.setText("extra");
      dialog.bflFileField.setText("extra.bfl");
      dialog.jarField.setText("*");
      dialog.okButton.doClick();
      return null;
    });
    // OK in the dialog adds the new book as a seventh row.
    waitFor(() -> builder.bookListPanel.listModel.getSize() == 7);

    // Rebuild All ticked by a click, as a user does; it stays ticked after OK in the warning.
    Point at = onEdt(builder.rebuildCheck::getLocationOnScreen);
    Robot robot = new Robot();
    robot.mouseMove(at.x + 5, at.y + 5);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    waitFor(() -> warningOk() != null);
    // The warning's OK is clicked on the event thread; the assertion after it checks that the box
    // stayed ticked.
    SwingUtilities.invokeAndWait(() -> warningOk().doClick());
    assertTrue(onEdt(builder.rebuildCheck::isSelected));
    onEdt(() -> {
      builder.saveBooksButton.doClick();
      builder.scanButton.doClick();
      return null;
    });

    // Reads back the file that saveBooksButton wrote: three entries, the new Extra book first and
    // the third inside the group User Interface.
    Books books = new Books(new File(dir, "jbuilder.books"));
    assertEquals(3, books.size());
    assertEquals("Extra", ((BookEntry)books.get(0)).getBookTitle());
    assertEquals("User Interface", ((BookEntry)books.get(2)).getGroup().getGroupTitle());

    // The status label ends with "Scanning completed" once the scan is over, and the log then
    // names the extra page.
    waitFor(() -> builder.statusLabel.getText().endsWith("Scanning completed"));
    assertTrue(onEdt(() -> builder.logArea.getText()).contains("Parsing file: extra/extra.html"));
    DbUrlList urls = HelpScannerTest.urls(dir, "jbuilder");
    assertEquals(5, urls.idTree.getCount());
    // The URL tree is searched by page path. Element 1 of the row found holds the jar name "*"
    // given in the dialog.
    urls.urlKey.setElement(0, "extra/extra.html");
    assertEquals(Key.FOUND_EXACT, urls.urlTree.findKey());
    assertEquals("*", urls.urlKey.getStringElement(1));
    urls.close();
    onEdt(() -> {
      builder.doneButton.doClick();
      return null;
    });
  }
}
