/*
 * Starts the scanner window through its main method on the event thread, clicks File > Open, and
 * fills in the file dialog that opens, then checks the rows of the Books table. The recursive find
 * walks the component tree to reach the chooser and the table. chooser polls every window until
 * one showing a JFileChooser appears. The look and feel read before main runs is set again at the
 * end, so later tests start with the same one.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The scanner window: File > Open puts the books of a books file into the Books table.
 */
public class ScannerFrameTest {

  /**
   * Depth-first search of the component tree: a matching container is added before its own
   * matching descendants, so index 0 is the first match in that order. An empty list means nothing
   * matched.
   */
  private static <T extends Component> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        found.add(type.cast(k));
      if (k instanceof Container)
        found.addAll(find((Container) k, type));
    }
    return found;
  }

  /**
   * Polls up to 100 times at 100 ms, about ten seconds, because the dialog opened by the menu
   * click appears only once the event thread runs the click posted with invokeLater.
   */
  private static JFileChooser chooser() throws Exception {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w.isShowing() && !find(w, JFileChooser.class).isEmpty())
          return find(w, JFileChooser.class).get(0);
      Thread.sleep(100);
    }
    throw new AssertionError("no file dialog");
  }

  @Test
  public void fileOpenFillsTheBooksTableWithOneRowPerBook() throws Exception {
    LookAndFeel laf = UIManager.getLookAndFeel();
    // main returns no frame, so the frame is looked up afterwards among all frames; the last
    // showing ScannerFrame in that list is kept.
    SwingUtilities.invokeAndWait(() -> ScannerFrame.main(new String[0]));
    ScannerFrame frame = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof ScannerFrame && f.isShowing())
        frame = (ScannerFrame) f;
    ScannerFrame scanner = frame;
    try {
      // Item 1 of the first menu is the one the test clicks as Open. It is posted with invokeLater
      // because a modal dialog would hold an invokeAndWait call until the dialog closed.
      JMenuItem open = scanner.getJMenuBar().getMenu(0).getItem(1);
      SwingUtilities.invokeLater(open::doClick);
      JFileChooser chooser = chooser();
      SwingUtilities.invokeAndWait(() -> {
        chooser.setSelectedFile(new File("samples/doc/jbuilder.books").getAbsoluteFile());
        chooser.approveSelection();
      });
      JTable table = find(scanner.getContentPane(), JTable.class).get(0);
      // Loading can end after approveSelection returns, so the row count is polled for up to about
      // ten seconds; the loop stops early at two rows, and if two never arrive the assertion below
      // reports the real count.
      for (int i = 0; i < 100 && table.getRowCount() != 2; i++)
        Thread.sleep(100);
      // read on the event thread, where the table model is filled
      SwingUtilities.invokeAndWait(() -> {
        assertEquals(2, table.getRowCount());
        assertEquals("Using Help", table.getValueAt(0, 0));
        assertEquals("ui/", table.getValueAt(1, 1));
        assertEquals(Boolean.TRUE, table.getValueAt(1, 2));
        assertEquals(Integer.valueOf(3), table.getValueAt(1, 3));
        assertEquals(Boolean.TRUE, table.getValueAt(1, 4));
      });
    }
    finally {
      // Closing the window would end the JVM; disposing it does not.
      SwingUtilities.invokeAndWait(scanner::dispose);
      UIManager.setLookAndFeel(laf);
    }
  }
}
