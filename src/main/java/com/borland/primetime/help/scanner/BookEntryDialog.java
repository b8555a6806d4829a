/*
 * A Swing dialog that collects one entry, either a book or a group, and reports through
 * `confirmed` whether the user accepted it. The constructor creates every component, and
 * `initComponents` then sets texts, mnemonics, focus order, listeners and layout before `pack`.
 * The book/group radio pair switches a `CardLayout` between two forms. Within the book form the
 * index choices are coupled: turning on `autoIndexRadio` forces `addToIndexRadio` on, clearing
 * `addToIndexRadio` clears `autoIndexRadio`, and the JavaDoc/general pair is enabled only while
 * `autoIndexRadio` is on.
 */
package com.borland.primetime.help.scanner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BookEntryDialog extends JDialog { JCheckBox endGroupCheck;
  /**
   * Result flag for the caller. `onOk` sets it true only after validation passes, and `onCancel`
   * sets it false.
   */
  boolean confirmed;
  ButtonGroup group;
  JRadioButton addToIndexRadio;
  JRadioButton autoIndexRadio;
  JTextField encodingField;
  JLabel encodingLabel;
  GridBagLayout groupLayout;
  JTextField groupTitleField;
  JLabel groupTitleLabel;
  JPanel groupPanel;
  GridBagLayout fieldsLayout;
  BorderLayout bookLayout;
  JPanel fieldsPanel;
  JRadioButton generalIndexRadio;
  JTextField bflFileField;
  JCheckBox addToTocCheck;
  JPanel radioPanel;
  JRadioButton javaDocIndexRadio;
  JLabel jarLabel;
  JLabel dirLabel;
  JLabel bookTitleLabel;
  JLabel bflFileLabel;
  JPanel bookPanel;
  JTextField jarField;
  JCheckBox addToSearchCheck;
  GridBagLayout spareLayout;
  JTextField dirField;
  JTextField bookTitleField;
  CardLayout cardLayout;
  JPanel cardPanel;
  JRadioButton bookRadio;
  JRadioButton groupRadio;
  ButtonGroup modeGroup;
  JPanel northPanel;
  JButton cancelButton;
  JButton okButton;
  JPanel buttonPanel;
  ButtonGroup autoIndexGroup = new ButtonGroup();
  /**
   * Constraint names that tie each panel added to `cardPanel` to the name `showSelectedCard`
   * passes to `cardLayout.show`.
   */
  private static String groupCard = "GroupPanel";
  private static String bookCard = "BookPanel";

  /**
   * A `ChangeListener` on a button fires for pressed, armed and rollover changes as well as
   * selection. Repeated calls are harmless because `showSelectedCard` just shows the card again.
   */
  void onBookChanged(ChangeEvent e) {
    showSelectedCard();
  }

  void onGroupChanged(ChangeEvent e) {
    showSelectedCard();
  }

  /**
   * Enables the JavaDoc/general pair to mirror `autoIndexRadio`. When it turns on, at least one of
   * the pair is made selected. Neither starts selected, so the first time this runs
   * `javaDocIndexRadio` becomes the default.
   */
  void onAutoIndexToggled(ActionEvent e) {
    javaDocIndexRadio.setEnabled(autoIndexRadio.isSelected());
    generalIndexRadio.setEnabled(autoIndexRadio.isSelected());
    if (autoIndexRadio.isSelected()) {
      // addToIndexRadio is not placed in any ButtonGroup, so it is set by hand here to stay on whenever
      // custom is on.
      addToIndexRadio.setSelected(true);
      if (!javaDocIndexRadio.isSelected() && !generalIndexRadio.isSelected())
        javaDocIndexRadio.setSelected(true);
    }
  }

  /**
   * Clearing addToIndexRadio also clears custom, and the sub-options follow custom's state, so they are
   * never enabled without both on.
   */
  void onAddToIndexToggled(ActionEvent e) {
    if (!addToIndexRadio.isSelected())
      autoIndexRadio.setSelected(false);
    // Clearing `autoIndexRadio` does not clear the JavaDoc/general selection. That choice stays as
    // it was, only disabled, and reappears if `autoIndexRadio` is turned on again.
    javaDocIndexRadio.setEnabled(autoIndexRadio.isSelected());
    generalIndexRadio.setEnabled(autoIndexRadio.isSelected());
  }

  /**
   * Any state other than `bookRadio` selected shows the group card, including the start where
   * neither radio is selected. At that point `cardPanel` still shows the book card, because it was
   * added first.
   */
  void showSelectedCard() {
    if (bookRadio.isSelected())
      cardLayout.show(cardPanel, bookCard);
    else
      cardLayout.show(cardPanel, groupCard);
  }

  /**
   * Closes the dialog without validation and marks it as declined for a caller reading
   * `confirmed`.
   */
  void onCancel(ActionEvent e) {
    dispose();
    confirmed = false;
  }

  /**
   * Returning early leaves the dialog open with no message and `confirmed` unchanged. Text is
   * compared with `equals("")`, so a field holding only spaces counts as filled.
   */
  void onOk(ActionEvent e) {
    // The dialog only closes once the fields of the selected mode are filled in
    if (groupRadio.isSelected()) {
      // With `endGroupCheck` ticked, an empty group title is accepted.
      if (!endGroupCheck.isSelected())
        if (groupTitleField.getText().equals(""))
          return;
    }
    else {
      // Anything except group mode is validated as a book, even when neither mode radio is
      // selected. Title, directory, bfl file and jar are all required, and encoding is not. For
      // example, title "A", directory "d", empty bfl and jar "x" returns at the second test.
      if (bookTitleField.getText().equals("") || dirField.getText().equals(""))
        return;
      else if (bflFileField.getText().equals("") || jarField.getText().equals(""))
        return;
    }

    dispose();
    confirmed = true;
  }

  /**
   * Called once from the constructor after every field exists, since it dereferences all of them.
   * Any exception thrown here stops the remaining setup and is handled by the constructor.
   */
  void initComponents() throws Exception {
    // The `setNextFocusableComponent` calls form one loop: `bookRadio`, `groupRadio`, the title,
    // directory, bfl, jar and encoding fields, the TOC and search checks, `addToIndexRadio`,
    // `autoIndexRadio`, `javaDocIndexRadio`, `generalIndexRadio`, then back to `bookRadio`.
    bookRadio.setNextFocusableComponent(groupRadio);
    // Each mnemonic is the first character of its resource string, so the text and the mnemonic
    // come from separate keys.
    bookRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsBookRadio).charAt(
        0));
    bookRadio.setText(ResourceStrings.getString(ResIndex.BookRadio));
    // A `ChangeListener` rather than an `ActionListener` also catches selection changes that
    // `modeGroup` makes when the other radio is chosen.
    bookRadio.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onBookChanged(e);
      }
    });
    groupRadio.setNextFocusableComponent(bookTitleField);
    groupRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsGroupRadio).charAt(
        0));
    groupRadio.setText(ResourceStrings.getString(ResIndex.GroupRadio));
    groupRadio.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onGroupChanged(e);
      }
    });
    okButton.setText(ResourceStrings.getString(ResIndex.OkButton));
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });
    cancelButton.setText(ResourceStrings.getString(ResIndex.CancelButton));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    cardPanel.setLayout(cardLayout);
    addToSearchCheck.setText(ResourceStrings.getString(ResIndex.AddEntryToSearch));
    addToSearchCheck.setNextFocusableComponent(addToIndexRadio);
    addToSearchCheck.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsAddToSearch).charAt(
        0));
    // TOC and search start ticked, so a book entry is added to both unless the user unticks them.
    addToSearchCheck.setSelected(true);
    bookPanel.setLayout(bookLayout);
    bflFileLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsBflFile).charAt(
        0));
    // `setLabelFor` makes the label's mnemonic move focus to the linked field rather than to the
    // label itself.
    bflFileLabel.setLabelFor(bflFileField);
    bflFileLabel.setText(ResourceStrings.getString(ResIndex.BflFileName));
    bookTitleLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsBookName).charAt(0));
    bookTitleLabel.setLabelFor(bookTitleField);
    bookTitleLabel.setText(ResourceStrings.getString(ResIndex.BookName));
    dirLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsDirName).charAt(0));
    dirLabel.setLabelFor(dirField);
    dirLabel.setText(ResourceStrings.getString(ResIndex.DirName));
    jarLabel.setDisplayedMnemonic(ResourceStrings.getString(ResIndex.MnemonicsJarName).charAt(
        0));
    jarLabel.setLabelFor(jarField);
    jarLabel.setText(ResourceStrings.getString(ResIndex.JarName));
    // The sub-options start disabled to match autoIndexRadio starting unselected; onAutoIndexToggled
    // enables them later.
    javaDocIndexRadio.setEnabled(false);
    javaDocIndexRadio.setNextFocusableComponent(generalIndexRadio);
    javaDocIndexRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsJavaDocIndex).
                             charAt(0));
    javaDocIndexRadio.setText(ResourceStrings.getString(ResIndex.JavaDocIndex));
    addToTocCheck.setText(ResourceStrings.getString(ResIndex.AddToToc));
    addToTocCheck.setNextFocusableComponent(addToSearchCheck);
    addToTocCheck.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsAddToToc).charAt(
        0));
    addToTocCheck.setSelected(true);
    generalIndexRadio.setEnabled(false);
    generalIndexRadio.setNextFocusableComponent(bookRadio);
    generalIndexRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsGeneralIndex).
                               charAt(0));
    generalIndexRadio.setText(ResourceStrings.getString(ResIndex.GeneralIndex));
    fieldsPanel.setLayout(fieldsLayout);
    groupTitleLabel.setText(ResourceStrings.getString(ResIndex.GroupTitle));
    groupPanel.setLayout(groupLayout);
    encodingLabel.setDisplayedMnemonic(ResourceStrings.
        getString(ResIndex.MnemonicsEncoding).
        charAt(0));
    encodingLabel.setLabelFor(encodingField);
    encodingLabel.setText(ResourceStrings.getString(ResIndex.EncodingLabel));
    autoIndexRadio.setNextFocusableComponent(javaDocIndexRadio);
    autoIndexRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsAutoIndex).
                            charAt(0));
    autoIndexRadio.setText(ResourceStrings.getString(ResIndex.AutoIndex));
    // `ActionListener` fires only on user clicks or `doClick`, so the `setSelected` calls inside
    // the toggle handlers do not re-enter each other.
    autoIndexRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAutoIndexToggled(e);
      }
    });
    addToIndexRadio.setNextFocusableComponent(autoIndexRadio);
    addToIndexRadio.setMnemonic(ResourceStrings.getString(ResIndex.MnemonicsManual).
                           charAt(0));
    // Entry starts selected while custom does not, the same pairing onAddToIndexToggled keeps.
    addToIndexRadio.setSelected(true);
    addToIndexRadio.setText(ResourceStrings.getString(ResIndex.ManualIndex));
    addToIndexRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAddToIndexToggled(e);
      }
    });
    endGroupCheck.setText(ResourceStrings.getString(ResIndex.EndGroup));
    bookTitleField.setNextFocusableComponent(dirField);
    dirField.setNextFocusableComponent(bflFileField);
    bflFileField.setNextFocusableComponent(jarField);
    jarField.setNextFocusableComponent(encodingField);
    encodingField.setNextFocusableComponent(addToTocCheck);
        // The radio panel is filled in two steps: `addToIndexRadio` and `autoIndexRadio` here, and
        // the JavaDoc/general pair further down. Its default flow layout keeps that order.
        radioPanel.add(addToIndexRadio, null);
        radioPanel.add(autoIndexRadio, null);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    getContentPane().add(northPanel, BorderLayout.NORTH);
    northPanel.add(bookRadio, null);
    northPanel.add(groupRadio, null);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
    // Being the first card added, `bookPanel` is the one `cardPanel` shows until
    // `showSelectedCard` runs.
    cardPanel.add(bookPanel, bookCard);
        radioPanel.add(javaDocIndexRadio, null);
        radioPanel.add(generalIndexRadio, null);
    // `bookPanel` keeps the text fields at the top and gives the remaining space to the index
    // radios.
    bookPanel.add(fieldsPanel, BorderLayout.NORTH);
    bookPanel.add(radioPanel, BorderLayout.CENTER);
    // `fieldsPanel` is a grid with labels in column 0 at weight 0 and fields in column 1 at weight
    // 1.0. Widening the dialog stretches only the fields. Rows 0 to 4 are title, directory, bfl,
    // jar and encoding, and row 5 holds the two checkboxes.
    fieldsPanel.add(bookTitleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(bookTitleField, new GridBagConstraints(1, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(dirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(dirField, new GridBagConstraints(1, 1, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(bflFileLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(bflFileField, new GridBagConstraints(1, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(jarLabel, new GridBagConstraints(0, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(jarField, new GridBagConstraints(1, 3, 0, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    // The `gridy` values, not the order of the `add` calls, place components. So the TOC check
    // lands in row 5 even though it is added before the encoding row.
    fieldsPanel.add(addToTocCheck, new GridBagConstraints(0, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(encodingLabel, new GridBagConstraints(0, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(addToSearchCheck, new GridBagConstraints(1, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 4, 4, 5), 0, 0));
    fieldsPanel.add(encodingField, new GridBagConstraints(1, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(4, 1, 4, 4), 0, 0));
    cardPanel.add(groupPanel, groupCard);
    // The group form has the title label and field in row 0. `endGroupCheck` spans both columns of
    // row 1.
    groupPanel.add(groupTitleField, new GridBagConstraints(1, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
    groupPanel.add(groupTitleLabel, new GridBagConstraints(0, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 5), 0, 0));
    groupPanel.add(endGroupCheck, new GridBagConstraints(0, 1, 2, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 5), 0, 0));
    // `modeGroup` makes book and group mutually exclusive, but neither is selected at start.
    modeGroup.add(bookRadio);
    modeGroup.add(groupRadio);
    // javaDocIndexRadio and generalIndexRadio are exclusive with each other only; entry and custom are
    // separate toggles.
    autoIndexGroup.add(javaDocIndexRadio);
    autoIndexGroup.add(generalIndexRadio);

    // Puts initial focus on the directory field rather than on the first field in the focus loop.
    dirField.requestFocus();
  }

  /**
   * No owner frame, an empty title, and not modal.
   */
  public BookEntryDialog() {
    this(null, "", false);
  }

  /**
   * The fields must all be constructed before `initComponents` runs, because it reads each one.
   */
  public BookEntryDialog(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    northPanel = new JPanel();
    modeGroup = new ButtonGroup();
    groupRadio = new JRadioButton();
    bookRadio = new JRadioButton();
    cardPanel = new JPanel();
    cardLayout = new CardLayout();
    bookTitleField = new JTextField();
    dirField = new JTextField();
    spareLayout = new GridBagLayout();
    addToSearchCheck = new JCheckBox();
    jarField = new JTextField();
    bookPanel = new JPanel();
    bflFileLabel = new JLabel();
    bookTitleLabel = new JLabel();
    dirLabel = new JLabel();
    jarLabel = new JLabel();
    javaDocIndexRadio = new JRadioButton();
    radioPanel = new JPanel();
    addToTocCheck = new JCheckBox();
    bflFileField = new JTextField();
    generalIndexRadio = new JRadioButton();
    fieldsPanel = new JPanel();
    bookLayout = new BorderLayout();
    fieldsLayout = new GridBagLayout();
    groupPanel = new JPanel();
    groupTitleLabel = new JLabel();
    groupTitleField = new JTextField();
    groupLayout = new GridBagLayout();
    encodingLabel = new JLabel();
    encodingField = new JTextField();
    autoIndexRadio = new JRadioButton();
    addToIndexRadio = new JRadioButton();
    group = new ButtonGroup();
    confirmed = false;
    endGroupCheck = new JCheckBox();
    // A failure during setup is only printed, and `pack` is then skipped. The dialog is still
    // returned, with whatever setup had completed.
    try {
      initComponents();
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
