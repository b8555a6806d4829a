/*
 * Keeps a book list as one String per row in a DefaultListModel shown by a JList, and lets the
 * user change it with Add, Edit, Delete, Up and Down buttons that either open a BookEntryDialog or
 * reorder rows. Rows are loaded trimmed from a stream, or from a book file beside a project that
 * is first copied out of the project jar when absent, and are saved back one per line in
 * Builder.encoding. A group is a start marker row followed by a title row, closed later by an end
 * marker row; rows starting with "//" are comments, shown gray and never edited. Selection changes
 * decide which row buttons are enabled.
 */
package com.borland.primetime.help.scanner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BookListPanel extends JPanel {
  BorderLayout mainLayout = new BorderLayout();
  JButton deleteButton;
  JButton addButton;
  /**
   * Holds every row as a String; the renderer, editEntry and saveEntries cast each element to
   * String, so only Strings may be added.
   */
  DefaultListModel listModel;
  JPanel buttonPanel;
  JScrollPane listScroll;
  BorderLayout listLayout;
  JPanel listPanel;
  JButton upButton;
  JButton editButton;
  JList entryList;
  JButton downButton;
  GridBagLayout buttonLayout;
  /**
   * Here a row counts as a marker when its uppercased text contains this anywhere, while Books
   * only accepts a trimmed row equal to it ignoring case.
   */
  static String groupStartMarker = "<GROUP>";
  /**
   * The group end line, as Books reads it.
   */
  static String groupEndMarker = "</GROUP>";
  
  /**
   * A double click edits the selected row; passing null is fine because editEntry never reads its
   * event.
   */
  void onEntryClicked(MouseEvent e) {
    if (e.getClickCount() >= 2) {
      editEntry(null);
    }
  }

  /**
   * The event is ignored, which is why setButtonsEnabled can pass null; Edit, Up, Down and Delete
   * follow whether any row is selected, and Add is left as it is.
   */
  void updateButtonState(ListSelectionEvent e) {
    if (entryList.getSelectedIndex() == -1) {
      editButton.setEnabled(false);
      upButton.setEnabled(false);
      downButton.setEnabled(false);
      deleteButton.setEnabled(false);
    }
    else {
      editButton.setEnabled(true);
      upButton.setEnabled(true);
      downButton.setEnabled(true);
      deleteButton.setEnabled(true);
    }
  }

  /**
   * Disabling turns off all five buttons; enabling turns all five on and then lets
   * updateButtonState switch the four row buttons off again when nothing is selected.
   */
  void setButtonsEnabled(boolean isEnabled) {
    addButton.setEnabled(isEnabled);
    editButton.setEnabled(isEnabled);
    upButton.setEnabled(isEnabled);
    downButton.setEnabled(isEnabled);
    deleteButton.setEnabled(isEnabled);
    if (isEnabled) updateButtonState(null);
  }

  /**
   * Swaps the selected row with the one below it and keeps it selected; with no selection or on
   * the last row nothing changes.
   */
  void moveDown(ActionEvent e) {
    int index = entryList.getSelectedIndex();

    if (index < 0) return;

    if (index < listModel.getSize() - 1) {
      Object entry = listModel.getElementAt(index);
      Object nextEntry = listModel.getElementAt(index + 1);

      // The higher index is removed first so the lower index still names the same row; [A,B,C] at
      // 0 goes to [A,C], then [C], then [A,C], then [B,A,C], and the selection follows to 1.
      listModel.remove(index + 1);
      listModel.remove(index);
      listModel.add(index, entry);
      listModel.add(index, nextEntry);
      entryList.setSelectedIndex(index + 1);
    }
  }

  /**
   * Swaps the selected row with the one above it and keeps it selected; with no selection or on
   * the first row nothing changes.
   */
  void moveUp(ActionEvent e) {
    int index = entryList.getSelectedIndex();

    if (index < 0) return;

    if (index > 0) {
      Object entry = listModel.getElementAt(index);
      Object prevEntry = listModel.getElementAt(index - 1);

      // [A,B,C] at 2: removing 2 then 1 leaves [A], adding B then C at 1 gives [A,C,B], and the
      // selection moves to 1.
      listModel.remove(index);
      listModel.remove(index - 1);
      listModel.add(index - 1, prevEntry);
      listModel.add(index - 1, entry);
      entryList.setSelectedIndex(index - 1);
    }
  }

  void deleteEntry(ActionEvent e) {
    int index = entryList.getSelectedIndex();

    if (index == -1) return;

    listModel.remove(index);
    // After removing the last row the old index equals the new size, so the selection steps back
    // one; e.g. deleting row 1 of [A,B] selects row 0, while deleting a middle row selects the row
    // that moved into the gap.
    if (index == listModel.getSize()) {
      index--;
    }
    entryList.setSelectedIndex(index);
  }

  /**
   * Only book rows and group titles are edited; empty rows, comments and end markers return
   * unchanged. The dialog is filled from the current row, and on confirmation the row at index is
   * replaced by a single new String, so editing a group changes only its title row.
   */
  void editEntry(ActionEvent e) {
    String entry = (String)entryList.getSelectedValue();
    int index = entryList.getSelectedIndex();

    if (entry == null) return;
    if (entry.length() == 0) return;
    if (entry.startsWith("//")) return;

    BookEntryDialog bookDialog = new BookEntryDialog(Builder.getBuilder(),
            ResourceStrings.getString(ResIndex.editBookEntry), true);
    // This is the position of the first bar, not a count: below 1 means no bar or a bar in front,
    // and such rows take the group path; the same value later picks group or book replacement.
    int delimCount = entry.indexOf('|');
    if (delimCount <= 0) { // not a book
      bookDialog.groupRadio.setSelected(true);
      // Marker lines hold the marker alone, so it is found at position 0.
      if (entry.toUpperCase().indexOf(groupEndMarker) >= 0) { // end group
        // An end marker has no title to edit, so the dialog is dropped without being shown.
        return;
      }
      else if (entry.toUpperCase().indexOf(groupStartMarker) >= 0) { // start group
        // A start marker on the last row has no title row after it.
        if (index == listModel.getSize() - 1) { // last element
          return;
        }
        // The group title is the line after the marker; later the replacement goes to that index.
        index++;
        entry = (String)listModel.getElementAt(index);
        bookDialog.groupTitleField.setText(entry);
      }
      else { // group title
        // A plain row is treated as a group title only when the row above it contains the start
        // marker; otherwise it is left alone.
        if (index == 0) { // first element
          return;
        }
        entry = (String)entryList.getModel().getElementAt(index - 1);
        if (entry.toUpperCase().indexOf(groupStartMarker) < 0) {
          return;
        }
        // entry now holds the marker row above, so the title field is filled from the selected row
        // itself.
        bookDialog.groupTitleField.setText((String)entryList.getSelectedValue());
      }
    }
    else {
      // The bar-separated row is parsed into its fields; when the row carries no encoding the
      // dialog's encoding field keeps its own text.
      BookLine bookLine = new BookLine(entry);
      bookDialog.bookRadio.setSelected(true);
      bookDialog.bookTitleField.setText(bookLine.title);
      bookDialog.bflFileField.setText(bookLine.fileName);
      bookDialog.dirField.setText(bookLine.path);
      bookDialog.jarField.setText(bookLine.jarName);
      if (bookLine.encoding != null) {
        bookDialog.encodingField.setText(bookLine.encoding);
      }
      bookDialog.addToTocCheck.setSelected(bookLine.addToToc);
      bookDialog.addToSearchCheck.setSelected(bookLine.addToSearch);
      // The index type letter maps to the radios: 't' is add-to-index, 'j' and 'g' are automatic
      // indexing as JavaDoc or general, 'f' clears both, and any other letter sets none; the
      // nested ternary below turns the choice back into the same letters.
      switch (bookLine.indexType) {
        case 't' :
          bookDialog.addToIndexRadio.setSelected(true);
          break;
        case 'j' :
          bookDialog.autoIndexRadio.setSelected(true);
          bookDialog.javaDocIndexRadio.setSelected(true);
          break;
        case 'g' :
          bookDialog.autoIndexRadio.setSelected(true);
          bookDialog.generalIndexRadio.setSelected(true);
          break;
        case 'f' :
          bookDialog.addToIndexRadio.setSelected(false);
          bookDialog.autoIndexRadio.setSelected(false);
          break;
      }
    }

    bookDialog.setLocationRelativeTo(this);
    bookDialog.dirField.requestFocus();
    bookDialog.show();

    // The delimCount taken from the original row, not the dialog's radios, decides how the row is
    // rebuilt, so an edit never turns a book row into a group title or back.
    if (bookDialog.confirmed == true) {
      if (delimCount > 0) { // book entry
        BookLine bookLine = new BookLine(
            bookDialog.bookTitleField.getText(),
            bookDialog.dirField.getText(),
            bookDialog.bflFileField.getText(),
            bookDialog.jarField.getText(),
            bookDialog.encodingField.getText(),
            bookDialog.addToTocCheck.isSelected(),
            bookDialog.addToSearchCheck.isSelected(),
            bookDialog.autoIndexRadio.isSelected() ?
                (bookDialog.javaDocIndexRadio.isSelected() ?
                'j' :
                'g') :
                (bookDialog.addToIndexRadio.isSelected() ?
                't' :
                'f'));
        listModel.remove(index);
        // The replacement is the text BookLine builds from the fields; e.g. automatic indexing
        // with JavaDoc chosen yields 'j'.
        listModel.add(index, bookLine.line);
        entryList.setSelectedIndex(index);
      }
      else { // group
        listModel.remove(index);
        listModel.add(index, bookDialog.groupTitleField.getText());
        entryList.setSelectedIndex(index);
      }
    }
  }

  /**
   * New rows go in at the selected index, or at the top when nothing is selected, so they land
   * above the current selection.
   */
  void addEntry(ActionEvent e) {
    int index = entryList.getSelectedIndex();

    if (index < 0) index = 0;

    BookEntryDialog bookDialog = new BookEntryDialog(Builder.getBuilder(),
            ResourceStrings.getString(ResIndex.addBookEntry), true);
    bookDialog.bookRadio.setSelected(true);
    bookDialog.setLocationRelativeTo(this);
    bookDialog.dirField.requestFocus();
    bookDialog.show();

    if (bookDialog.confirmed == true) {
      if (bookDialog.groupRadio.isSelected()) { // group
        if (bookDialog.endGroupCheck.isSelected()) { // close group
          // Closing a group adds only the end marker row.
          listModel.add(index, groupEndMarker);
        } else {
          // Adding the title and then the marker at the same index leaves the marker above the
          // title: [X] at 0 becomes [title,X], then [<GROUP>,title,X], and the marker ends up
          // selected.
          listModel.add(index, bookDialog.groupTitleField.getText());
          listModel.add(index, groupStartMarker);
        }
        entryList.setSelectedIndex(index);
      }
      else { // book entry
        BookLine bookLine = new BookLine(
            bookDialog.bookTitleField.getText(),
            bookDialog.dirField.getText(),
            bookDialog.bflFileField.getText(),
            bookDialog.jarField.getText(),
            bookDialog.encodingField.getText(),
            bookDialog.addToTocCheck.isSelected(),
            bookDialog.addToSearchCheck.isSelected(),
            bookDialog.autoIndexRadio.isSelected() ?
                (bookDialog.javaDocIndexRadio.isSelected() ?
                'j' :
                'g') :
                (bookDialog.addToIndexRadio.isSelected() ?
                't' :
                'f'));
        listModel.add(index, bookLine.line);
        entryList.setSelectedIndex(index);
      }
    }
  }

  /**
   * Clears the model first, then adds every line trimmed, keeping blank and comment rows so
   * saveEntries writes them back; the stream is read to its end but not closed here.
   */
  void loadEntries(InputStream is) throws Exception{
    listModel.clear();
    String entry;

    BufferedReader br = new BufferedReader(new InputStreamReader(is,
            Builder.encoding));

    while ((entry = br.readLine()) != null){
      entry = entry.trim();
      listModel.addElement(entry);
    }
  }

  /**
   * Both arguments must be non-empty or the list is left as it was. projDir may be a directory or
   * a file such as a jar; for a file the book file is looked for in its parent, e.g. /p/help.jar
   * with x.books gives /p/x.books.
   */
  void loadEntriesFromJar(String projDir, String fileName) throws Exception {
    if (projDir == null || projDir.length() == 0) return;
    if (fileName == null || fileName.length() == 0) return;

    File projDirFile = new File(projDir);
    File bookFile;

    String baseDir;

    if (projDirFile.isDirectory()) {
      baseDir = projDir;
    }
    else {
      baseDir = projDirFile.getParent();
    }

    bookFile = new File(baseDir, fileName);

    // When that file is absent and projDir names a jar, the entry named fileName is first copied
    // out of the jar to that path; a jar without the entry leaves nothing to load.
    if (!bookFile.exists()) {
      if (projDir.endsWith(".jar")) {
        JarFile projDirJarFile = new JarFile(projDir);
        JarEntry bookEntry = projDirJarFile.getJarEntry(fileName);
        if (bookEntry != null) {
          BufferedInputStream bis = new BufferedInputStream(projDirJarFile.
                  getInputStream(bookEntry));
          // The entry is read until end of stream, so the buffer holds the whole entry.
          byte[] bookData = bis.readAllBytes();

          BufferedOutputStream bos = new BufferedOutputStream(
                  new FileOutputStream(bookFile));
          bos.write(bookData);

          bis.close();
          bos.close();
        }
      }
    }

    // Only an existing file is loaded; otherwise the model keeps its current rows.
    if (bookFile.exists()) {
      loadEntries(new FileInputStream(bookFile));
    }
  }

  /**
   * Overwrites outDir/fileName with each row followed by a line separator in Builder.encoding, the
   * same encoding loadEntries reads with; empty arguments return silently and any failure is only
   * printed, so the caller cannot tell that a save failed.
   */
  void saveEntries(String outDir, String fileName) {
    try {
      if (outDir == null || outDir.length() == 0) return;
      if (fileName == null || fileName.length() == 0) return;

      File bookFile = new File(outDir, fileName);

      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(bookFile), Builder.encoding));

      for (int i = 0; i < listModel.getSize(); i++){
        bw.write((String)listModel.getElementAt(i));
        bw.newLine();
      }
      bw.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void initComponents() throws Exception {
    // Each value is cast to String; comment rows turn gray, rows containing either marker turn
    // blue, and the rest keep the default colors.
    entryList.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index, boolean isSelected,
                                                    boolean cellHasFocus) {

        Component retValue = super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);

        String stringValue = (String)value;

        if (stringValue.startsWith("//")) {
          retValue.setForeground(Color.gray);
        }
        else if (stringValue.toUpperCase().indexOf(groupStartMarker) >= 0 ||
                 stringValue.toUpperCase().indexOf(groupEndMarker) >= 0) {
          retValue.setForeground(Color.blue);
        }
        return retValue;
      }
    });
    listPanel.setLayout(listLayout);
    //
    // Initialize up, down, delete, add and edit buttons
    //
    upButton.setEnabled(false);
    // Focus runs from the list to Add, Edit, Delete, Up and Down, matching the button rows 0 to 4
    // laid out below.
    upButton.setNextFocusableComponent(downButton);
    // Each mnemonic is the first character of its resource string, which therefore must not be
    // empty.
    upButton.setMnemonic(ResourceStrings.getString(ResIndex.MnimonicsUp).charAt(0));
    upButton.setText(ResourceStrings.getString(ResIndex.UpButton));
    upButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        moveUp(e);
      }
    });
    editButton.setEnabled(false);
    editButton.setNextFocusableComponent(deleteButton);
    editButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsEdit).charAt(0));
    editButton.setText(ResourceStrings.getString(ResIndex.EditButton));
    editButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        editEntry(e);
      }
    });
    downButton.setEnabled(false);
    downButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsDown).charAt(0));
    downButton.setText(ResourceStrings.getString(ResIndex.DownButton));
    downButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        moveDown(e);
      }
    });
    this.setLayout(mainLayout);
    deleteButton.setEnabled(false);
    deleteButton.setNextFocusableComponent(upButton);
    deleteButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsDelete).charAt(0));
    deleteButton.setText(ResourceStrings.getString(ResIndex.DeleteButton));
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteEntry(e);
      }
    });
    // Add starts disabled like every other button here, so a caller must call
    // setButtonsEnabled(true) before the panel accepts any edits.
    addButton.setEnabled(false);
    addButton.setNextFocusableComponent(editButton);
    addButton.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsAdd).charAt(0));
    addButton.setText(ResourceStrings.getString(ResIndex.AddButton));
    addButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addEntry(e);
      }
    });
    buttonPanel.setLayout(buttonLayout);
    
    //
    // Initialize book list
    //
    entryList.setNextFocusableComponent(addButton);
    entryList.setModel(listModel);
    entryList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        onEntryClicked(e);
      }
    });
    entryList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateButtonState(e);
      }
    });
    //
    //  Add all the elements to the container
    //
    buttonPanel.add(addButton,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 4, 5, 4), 0, 0));
    buttonPanel.add(editButton,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 4, 5, 4), 0, 0));
    buttonPanel.add(upButton,
                    new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 4, 5, 4), 0, 0));
    buttonPanel.add(downButton,
                    new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 4, 5, 4), 0, 0));
    // Delete sits in row 2, between Edit and Up, and with fill NONE it keeps its preferred width
    // instead of stretching like the others.
    buttonPanel.add(deleteButton,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                           new Insets(5, 4, 5, 4), 0, 0));
    this.add(listPanel, BorderLayout.CENTER);
    listPanel.add(listScroll, BorderLayout.CENTER);
    this.add(buttonPanel, BorderLayout.EAST);
    listScroll.getViewport().add(entryList, null);
  }

  /**
   * Every component is created before initComponents, which wires and lays them out; a failure
   * there is only printed, leaving the panel partly built.
   */
  public BookListPanel() {
    downButton = new JButton();
    entryList = new JList();
    editButton = new JButton();
    upButton = new JButton();
    buttonLayout=new GridBagLayout();
    listLayout = new BorderLayout();
    listPanel = new JPanel();
    deleteButton = new JButton();
    addButton = new JButton();
    buttonPanel = new JPanel();
    listScroll = new JScrollPane();
    listModel = new DefaultListModel();
    try {
      initComponents();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
