/*
 * Edits a help set's books file and runs the help scanner over it from one window. main, on the
 * event thread, reuses or makes the single window, fills the doc root and books fields and loads
 * the list. bookDirectory turns the doc root into the folder that the list is saved to, the file
 * choosers open in, and scan passes on for a jar. scan reads its options on the event thread; then
 * a worker thread routes System.out and System.err through a LogStream into the log area while
 * HelpScanner runs, restores both streams, and posts the last printed line back as the status.
 */
package com.borland.primetime.help.scanner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The Help Data Builder window: a doc root (a directory, or a jar whose books file sits beside it)
 * and the books file in it, the book list of that file to edit and save, and Scan, which runs the
 * HelpScanner with the chosen options and shows its output in the log.
 * <p>
 * main takes an optional doc root and books file name; the viewer's Build menu item calls it with
 * a single null.
 */
public class Builder extends JFrame {
  /** The charset of books files, the one Books reads them with. */
  static String encoding = System.getProperty("file.encoding");

  /**
   * The window main reuses; it is replaced only after it has been disposed, and main sets it only
   * on the event thread.
   */
  private static Builder builder;

  JTextField docRootField = new JTextField(30);
  JTextField booksField = new JTextField(30);
  BookListPanel bookListPanel = new BookListPanel();
  JButton saveBooksButton = new JButton(ResourceStrings.getString(ResIndex.SaveButton));
  JCheckBox rebuildCheck = new JCheckBox(ResourceStrings.getString(ResIndex.RebuildAll));
  JCheckBox verboseCheck = new JCheckBox(ResourceStrings.getString(ResIndex.verbose));
  JCheckBox imgHeadingCheck = new JCheckBox(ResourceStrings.getString(ResIndex.ImgHeading));
  JButton scanButton = new JButton(ResourceStrings.getString(ResIndex.ScanButton));
  /**
   * Read-only; it receives the scanner's output through LogStream and the text of any exception
   * from loading the books file or saving the log.
   */
  JTextArea logArea = new JTextArea(10, 60);
  JButton saveLogButton = new JButton(ResourceStrings.getString(ResIndex.SaveLogMessage));
  /**
   * Its text always begins with the LastBuildStatus string: alone at first, then with the start
   * message while a scan runs, then with the last non-blank line the scan printed.
   */
  JLabel statusLabel = new JLabel(ResourceStrings.getString(ResIndex.LastBuildStatus));
  JButton doneButton = new JButton(ResourceStrings.getString(ResIndex.ButtonDone));
  JButton helpButton = new JButton(ResourceStrings.getString(ResIndex.ButtonHelp));

  /** The open Builder window, or null. */
  static Builder getBuilder() {
    return builder;
  }

  /**
   * A missing or null argument leaves its field as it was, so the viewer's single null only shows
   * the window; the list is loaded here only when a books name is given.
   */
  public static void main(String[] args) {
    final String docRoot = args.length > 0 ? args[0] : null;
    final String booksName = args.length > 1 ? args[1] : null;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Done and the close box both dispose the window, which makes it undisplayable, so a fresh
        // one is made; a window still open keeps its fields and list and is only brought to the
        // front.
        if (builder == null || !builder.isDisplayable())
          builder = new Builder();
        if (docRoot != null)
          builder.docRootField.setText(docRoot);
        if (booksName != null) {
          builder.booksField.setText(booksName);
          // Loaded after both fields are set, so the new doc root is the one read.
          builder.loadBooks();
        }
        builder.setVisible(true);
        builder.toFront();
      }
    });
  }

  Builder() {
    super(ResourceStrings.getString(ResIndex.HelpBuilderTitle));
    // Closing disposes the window instead of exiting, which lets main build a new one later.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    JPanel filesPanel = new JPanel(new GridBagLayout());
    JButton docRootBrowse = new JButton(ResourceStrings.getString(ResIndex.BrowseButton));
    JButton booksBrowse = new JButton(ResourceStrings.getString(ResIndex.ButtonBrowse));
    JLabel docRootLabel = new JLabel(ResourceStrings.getString(ResIndex.LabelDocRoot));
    JLabel booksLabel = new JLabel(ResourceStrings.getString(ResIndex.BookFileName));
    // Each mnemonic is the first character of its resource string, so these strings must not be
    // empty.
    docRootLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsDocRoot).charAt(0));
    docRootLabel.setLabelFor(docRootField);
    booksLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsFileName).charAt(0));
    booksLabel.setLabelFor(booksField);
    docRootBrowse.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicBrowse).charAt(0));
    docRootField.setToolTipText(ResourceStrings.getString(ResIndex.DocRoot));
    // Both rows share one grid, so the two fields line up and stretch together.
    addRow(filesPanel, 0, docRootLabel, docRootField, docRootBrowse);
    addRow(filesPanel, 1, booksLabel, booksField, booksBrowse);

    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.setBorder(BorderFactory.createTitledBorder(ResourceStrings.getString(ResIndex.BookList)));
    listPanel.add(bookListPanel, BorderLayout.CENTER);
    JPanel saveBooksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    saveBooksButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsSave).charAt(0));
    saveBooksPanel.add(saveBooksButton);
    listPanel.add(saveBooksPanel, BorderLayout.SOUTH);

    JPanel logPanel = new JPanel(new BorderLayout());
    logPanel.setBorder(BorderFactory.createTitledBorder(ResourceStrings.getString(ResIndex.LogMessage)));
    logArea.setEditable(false);
    logPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);
    JPanel logButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    saveLogButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicSaveLog).charAt(0));
    logButtons.add(saveLogButton);
    logButtons.add(statusLabel);
    logPanel.add(logButtons, BorderLayout.SOUTH);

    JPanel scanPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    rebuildCheck.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsRebuild).charAt(0));
    imgHeadingCheck.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicImg).charAt(0));
    scanButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsScan).charAt(0));
    scanPanel.add(rebuildCheck);
    scanPanel.add(verboseCheck);
    scanPanel.add(imgHeadingCheck);
    scanPanel.add(scanButton);
    logPanel.add(scanPanel, BorderLayout.NORTH);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    doneButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsDone).charAt(0));
    helpButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsHelp).charAt(0));
    buttonPanel.add(doneButton);
    buttonPanel.add(helpButton);

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listPanel, logPanel);
    // Extra height is split evenly between the book list and the log.
    split.setResizeWeight(0.5);
    getContentPane().add(filesPanel, BorderLayout.NORTH);
    getContentPane().add(split, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    // Enter in either field reloads the list from the two fields as they now stand.
    ActionListener load = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadBooks();
      }
    };
    docRootField.addActionListener(load);
    booksField.addActionListener(load);
    docRootBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseDocRoot();
      }
    });
    booksBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseBooks();
      }
    });
    saveBooksButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The directory passed is bookDirectory, so with a jar doc root it is the jar's own
        // folder, where scan also looks for the books file.
        bookListPanel.saveEntries(bookDirectory().getPath(), booksField.getText());
      }
    });
    // After the click, not amid it as an item listener: the dialog's focus would undo the tick.
    rebuildCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirmRebuild();
      }
    });
    scanButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        scan();
      }
    });
    saveLogButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveLog();
      }
    });
    doneButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(Builder.this, HELP_TEXT, ResourceStrings.getString(ResIndex.ButtonHelp),
                                      JOptionPane.INFORMATION_MESSAGE);
      }
    });

    pack();
    setLocationRelativeTo(null);
  }

  private static final String HELP_TEXT =
      "Doc Root: the directory of the help set, or a jar with its books file beside it.\n"
      + "Books File Name: the books file in it, one line per book:\n"
      + "  title|path|bfl file|archive (* for loose pages)|toc t/f|index t, j, g, a or f|search t/f[|encoding]\n"
      + "Add, Edit, Up, Down and Delete change the book list; Save Books File writes it.\n"
      + "Scan builds the help database from the saved books file and adds to it; Rebuild All starts it anew.";

  /**
   * Column 0 holds the label, column 1 the field, which alone has weightx 1.0 and horizontal fill
   * and so takes all extra width, and column 2 the button; the 8-pixel outer insets keep the row
   * off the panel edges.
   */
  private static void addRow(JPanel panel, int row, JLabel label, JTextField field, JButton browse) {
    panel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(4, 8, 4, 4), 0, 0));
    panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    panel.add(browse, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(4, 4, 4, 8), 0, 0));
  }

  /** The directory of the books file: the doc root, or the directory of a doc root jar. */
  File bookDirectory() {
    // A doc root that is not an existing directory, such as a jar, gives its parent:
    // "/help/doc.jar" yields "/help", while "/help" as a directory stays "/help".
    File root = new File(docRootField.getText());
    return root.isDirectory() ? root : root.getAbsoluteFile().getParentFile();
  }

  /** Loads the book list from the books file; the buttons are enabled even when there is none yet. */
  void loadBooks() {
    // A failure goes to the log instead of a dialog, and the buttons are still enabled afterwards.
    try {
      bookListPanel.loadEntriesFromJar(docRootField.getText(), booksField.getText());
    }
    catch (Exception e) {
      logArea.append(e + "\n");
    }
    bookListPanel.setButtonsEnabled(true);
  }

  void browseDocRoot() {
    JFileChooser chooser = new JFileChooser(docRootField.getText());
    chooser.setDialogTitle(ResourceStrings.getString(ResIndex.RootDir));
    // Files are allowed as well as directories because the doc root may be a jar.
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      docRootField.setText(chooser.getSelectedFile().getPath());
      loadBooks();
    }
  }

  /** A books file outside the doc root makes its directory the doc root. */
  void browseBooks() {
    JFileChooser chooser = new JFileChooser(bookDirectory());
    chooser.setDialogTitle(ResourceStrings.getString(ResIndex.BookFileName));
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      // Absolute paths are compared so a relative doc root still matches. With doc root "/help",
      // picking "/other/books.txt" makes the doc root "/other" and the field "books.txt"; picking
      // a file beside a jar doc root keeps the jar.
      if (!file.getAbsoluteFile().getParentFile().equals(bookDirectory().getAbsoluteFile()))
        docRootField.setText(file.getAbsoluteFile().getParent());
      booksField.setText(file.getName());
      loadBooks();
    }
  }

  void confirmRebuild() {
    // Only a fresh tick asks: OK keeps it, while Cancel or closing the dialog clears it; clearing
    // the box never asks.
    if (rebuildCheck.isSelected()
        && JOptionPane.showConfirmDialog(this, ResourceStrings.getString(ResIndex.RebuildWarningMessage),
                                         ResourceStrings.getString(ResIndex.RebuildWarning),
                                         JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
           != JOptionPane.OK_OPTION)
      rebuildCheck.setSelected(false);
  }

  /**
   * Runs the HelpScanner on its own thread with System.out and System.err sent to the log; the
   * last line it printed becomes the build status.
   */
  void scan() {
    // Every setting is read here on the event thread into finals, so the worker thread touches no
    // Swing component except through invokeLater.
    File root = new File(docRootField.getText());
    // A jar doc root "/help/doc.jar" gives docRoot "/help" and booksJar "doc.jar"; a directory, or
    // a path that is not an existing file, is passed as typed with booksJar null.
    final String docRoot = root.isFile() ? bookDirectory().getPath() : root.getPath();
    final String booksJar = root.isFile() ? root.getName() : null;
    final String booksName = booksField.getText();
    final boolean update = !rebuildCheck.isSelected();
    final boolean imgHeading = imgHeadingCheck.isSelected();
    // A static, so it is set before the scanner is made and stays as set for any later run.
    HelpScanner.verbose = verboseCheck.isSelected();
    // Disabled until the worker posts back, so this window runs one scan at a time.
    scanButton.setEnabled(false);
    // Cleared so the log shows only this run.
    logArea.setText("");
    statusLabel.setText(ResourceStrings.getString(ResIndex.LastBuildStatus)
                        + ResourceStrings.getString(ResIndex.StartScanner));
    new Thread() {
      public void run() {
        final LogStream log = new LogStream();
        // The old streams are kept to restore; setOut and setErr act on the whole JVM, so anything
        // any thread prints during the scan also lands in the log.
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream logPrint = new PrintStream(log, true);
        System.setOut(logPrint);
        System.setErr(logPrint);
        try {
          new HelpScanner(docRoot, booksName, booksJar, update, imgHeading);
        }
        catch (RuntimeException e) {
          // Printed to the redirected stream, so the trace appears in the log and its last line
          // can become the status.
          e.printStackTrace();
        }
        finally {
          // Flushed before the streams are restored so text still held by the PrintStream reaches
          // the log; the finally block restores them even when an Error escapes.
          logPrint.flush();
          System.setOut(out);
          System.setErr(err);
        }
        // Posted after the log appends this thread made, and invokeLater keeps that order, so the
        // status changes once the log is complete; lastLine is volatile so the event thread sees
        // the worker's value.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            statusLabel.setText(ResourceStrings.getString(ResIndex.LastBuildStatus) + log.lastLine);
            scanButton.setEnabled(true);
          }
        });
      }
    }.start();
  }

  void saveLog() {
    // The chooser opens in the books directory; FileWriter writes the log in the platform's
    // default charset, and a failure is appended to the log.
    JFileChooser chooser = new JFileChooser(bookDirectory());
    chooser.setDialogTitle(ResourceStrings.getString(ResIndex.SaveLogMessage));
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      try {
        FileWriter writer = new FileWriter(chooser.getSelectedFile());
        writer.write(logArea.getText());
        writer.close();
      }
      catch (Exception e) {
        logArea.append(e + "\n");
      }
    }
  }

  /** Passes each printed line to the log area and keeps the last one that is not blank. */
  class LogStream extends OutputStream {
    /**
     * Bytes of the line not yet ended; decoding waits for the newline, so a character split over
     * several write calls is decoded whole in the default charset.
     */
    private ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * Written by the worker thread and read on the event thread, hence volatile.
     */
    volatile String lastLine = "";

    /**
     * A carriage return is dropped, so lines ending in CR LF come out once without a stray
     * character.
     */
    public synchronized void write(int b) {
      if (b == '\r')
        return;
      if (b != '\n') {
        line.write(b);
        return;
      }
      final String text = line.toString();
      line.reset();
      // Blank lines leave the previous value: a line "  Done. " followed by an empty line leaves
      // lastLine as "Done.".
      if (text.trim().length() > 0)
        lastLine = text.trim();
      // Appended on the event thread because write runs on whatever thread printed.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          logArea.append(text + "\n");
        }
      });
    }
  }
}
