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

public class BookEntryDialog extends JDialog { JCheckBox optionalCheck;
  boolean confirmed;
  ButtonGroup group;
  JRadioButton entryRadio;
  JRadioButton customRadio;
  JTextField descriptionField;
  JLabel descriptionLabel;
  GridBagLayout groupLayout;
  JTextField groupTitleField;
  JLabel groupTitleLabel;
  JPanel groupPanel;
  GridBagLayout fieldsLayout;
  BorderLayout bookLayout;
  JPanel fieldsPanel;
  JRadioButton secondaryRadio;
  JTextField fileField;
  JCheckBox defaultCheck;
  JPanel radioPanel;
  JRadioButton primaryRadio;
  JLabel pathLabel;
  JLabel nameLabel;
  JLabel keyLabel;
  JLabel valueLabel;
  JPanel bookPanel;
  JTextField hostField;
  JCheckBox includeCheck;
  GridBagLayout spareLayout;
  JTextField nameField;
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
  ButtonGroup subGroup = new ButtonGroup();
  private static String groupCard = "GroupPanel";
  private static String bookCard = "BookPanel";

  void onBookChanged(ChangeEvent e) {
    showSelectedCard();
  }

  void onGroupChanged(ChangeEvent e) {
    showSelectedCard();
  }

  /**
   * Choosing the custom option turns on the primary/secondary pair and makes sure one of them is
   * selected, so custom mode never runs with neither chosen.
   */
  void onCustomToggled(ActionEvent e) {
    primaryRadio.setEnabled(customRadio.isSelected());
    secondaryRadio.setEnabled(customRadio.isSelected());
    if (customRadio.isSelected()) {
      // entryRadio is not placed in any ButtonGroup, so it is set by hand here to stay on whenever
      // custom is on.
      entryRadio.setSelected(true);
      // Primary becomes the default only when neither sub-option was picked before; an earlier
      // choice is kept.
      if (!primaryRadio.isSelected() && !secondaryRadio.isSelected())
        primaryRadio.setSelected(true);
    }
  }

  /**
   * Clearing entryRadio also clears custom, and the sub-options follow custom's state, so they are
   * never enabled without both on.
   */
  void onEntryToggled(ActionEvent e) {
    if (!entryRadio.isSelected())
      customRadio.setSelected(false);
    primaryRadio.setEnabled(customRadio.isSelected());
    secondaryRadio.setEnabled(customRadio.isSelected());
  }

  /**
   * The card shown is chosen only by bookRadio; any other state, including none selected, shows
   * the group card.
   */
  void showSelectedCard() {
    if (bookRadio.isSelected())
      cardLayout.show(cardPanel, bookCard);
    else
      cardLayout.show(cardPanel, groupCard);
  }

  void onCancel(ActionEvent e) {
    // Cancel always leaves confirmed false, even after an earlier OK on the same instance.
    dispose();
    confirmed = false;
  }

  void onOk(ActionEvent e) {
    // The dialog only closes once the fields of the selected mode are filled in
    if (groupRadio.isSelected()) {
      // With the optional box ticked, group mode accepts an empty title; otherwise an empty title
      // keeps the dialog open.
      if (!optionalCheck.isSelected())
        if (groupTitleField.getText().equals(""))
          return;
    }
    else {
      // Book mode needs all four of title, name, file and host non-empty; any one blank returns
      // without closing, so the user can correct it.
      if (bookTitleField.getText().equals("") || nameField.getText().equals(""))
        return;
      else if (fileField.getText().equals("") || hostField.getText().equals(""))
        return;
    }

    dispose();
    // The flag is set after dispose(), so code that reads it must wait until the dialog has
    // closed, as a modal caller does.
    confirmed = true;
  }

  /**
   * Sets text, mnemonics, focus order, listeners and layout; every component must already exist,
   * so the constructor creates them all first.
   */
  void initComponents() throws Exception {
    bookRadio.setNextFocusableComponent(groupRadio);
    // Each mnemonic is the first character of a resource string; an empty string there throws,
    // which the constructor catches and prints, leaving the dialog partly built.
    bookRadio.setMnemonic(ResourceStrings.getString(56).charAt(
        0));
    bookRadio.setText(ResourceStrings.getString(11));
    bookRadio.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onBookChanged(e);
      }
    });
    groupRadio.setNextFocusableComponent(bookTitleField);
    groupRadio.setMnemonic(ResourceStrings.getString(66).charAt(
        0));
    groupRadio.setText(ResourceStrings.getString(28));
    groupRadio.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onGroupChanged(e);
      }
    });
    okButton.setText(ResourceStrings.getString(75));
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });
    cancelButton.setText(ResourceStrings.getString(19));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    // The layout must be set before the cards are added by name, or the names given to add() are
    // not registered as cards.
    cardPanel.setLayout(cardLayout);
    includeCheck.setText(ResourceStrings.getString(1));
    includeCheck.setNextFocusableComponent(entryRadio);
    includeCheck.setMnemonic(ResourceStrings.getString(50).charAt(
        0));
    includeCheck.setSelected(true);
    bookPanel.setLayout(bookLayout);
    valueLabel.setDisplayedMnemonic(ResourceStrings.getString(53).charAt(
        0));
    valueLabel.setLabelFor(fileField);
    valueLabel.setText(ResourceStrings.getString(6));
    keyLabel.setDisplayedMnemonic(ResourceStrings.getString(55).charAt(0));
    keyLabel.setLabelFor(bookTitleField);
    keyLabel.setText(ResourceStrings.getString(10));
    nameLabel.setDisplayedMnemonic(ResourceStrings.getString(58).charAt(0));
    nameLabel.setLabelFor(nameField);
    nameLabel.setText(ResourceStrings.getString(21));
    pathLabel.setDisplayedMnemonic(ResourceStrings.getString(68).charAt(
        0));
    pathLabel.setLabelFor(hostField);
    pathLabel.setText(ResourceStrings.getString(33));
    // The sub-options start disabled to match customRadio starting unselected; onCustomToggled
    // enables them later.
    primaryRadio.setEnabled(false);
    primaryRadio.setNextFocusableComponent(secondaryRadio);
    primaryRadio.setMnemonic(ResourceStrings.getString(69).
                             charAt(0));
    primaryRadio.setText(ResourceStrings.getString(34));
    defaultCheck.setText(ResourceStrings.getString(4));
    defaultCheck.setNextFocusableComponent(includeCheck);
    defaultCheck.setMnemonic(ResourceStrings.getString(51).charAt(
        0));
    defaultCheck.setSelected(true);
    secondaryRadio.setEnabled(false);
    secondaryRadio.setNextFocusableComponent(bookRadio);
    secondaryRadio.setMnemonic(ResourceStrings.getString(65).
                               charAt(0));
    secondaryRadio.setText(ResourceStrings.getString(27));
    fieldsPanel.setLayout(fieldsLayout);
    groupTitleLabel.setText(ResourceStrings.getString(29));
    groupPanel.setLayout(groupLayout);
    descriptionLabel.setDisplayedMnemonic(ResourceStrings.
        getString(63).
        charAt(0));
    descriptionLabel.setLabelFor(descriptionField);
    descriptionLabel.setText(ResourceStrings.getString(25));
    customRadio.setNextFocusableComponent(primaryRadio);
    customRadio.setMnemonic(ResourceStrings.getString(52).
                            charAt(0));
    customRadio.setText(ResourceStrings.getString(5));
    customRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCustomToggled(e);
      }
    });
    entryRadio.setNextFocusableComponent(customRadio);
    entryRadio.setMnemonic(ResourceStrings.getString(70).
                           charAt(0));
    // Entry starts selected while custom does not, the same pairing onEntryToggled keeps.
    entryRadio.setSelected(true);
    entryRadio.setText(ResourceStrings.getString(38));
    entryRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onEntryToggled(e);
      }
    });
    optionalCheck.setText(ResourceStrings.getString(26));
    bookTitleField.setNextFocusableComponent(nameField);
    nameField.setNextFocusableComponent(fileField);
    fileField.setNextFocusableComponent(hostField);
    hostField.setNextFocusableComponent(descriptionField);
    descriptionField.setNextFocusableComponent(defaultCheck);
        radioPanel.add(entryRadio, null);
        radioPanel.add(customRadio, null);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    getContentPane().add(northPanel, BorderLayout.NORTH);
    northPanel.add(bookRadio, null);
    northPanel.add(groupRadio, null);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
    // The book card is added first, so CardLayout shows it until a mode change calls
    // showSelectedCard.
    cardPanel.add(bookPanel, bookCard);
        radioPanel.add(primaryRadio, null);
        radioPanel.add(secondaryRadio, null);
    bookPanel.add(fieldsPanel, BorderLayout.NORTH);
    bookPanel.add(radioPanel, BorderLayout.CENTER);
    fieldsPanel.add(keyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(bookTitleField, new GridBagConstraints(1, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(nameField, new GridBagConstraints(1, 1, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(valueLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(fileField, new GridBagConstraints(1, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    fieldsPanel.add(pathLabel, new GridBagConstraints(0, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    // A grid width of 0 here makes the host field the last cell in its row.
    fieldsPanel.add(hostField, new GridBagConstraints(1, 3, 0, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 1, 4, 4), 0, 0));
    // Row 5 is placed before row 4 in code; the GridBag constraints, not the order of add calls,
    // set the rows.
    fieldsPanel.add(defaultCheck, new GridBagConstraints(0, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(descriptionLabel, new GridBagConstraints(0, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 8, 4, 0), 0, 0));
    fieldsPanel.add(includeCheck, new GridBagConstraints(1, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 4, 4, 5), 0, 0));
    fieldsPanel.add(descriptionField, new GridBagConstraints(1, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(4, 1, 4, 4), 0, 0));
    cardPanel.add(groupPanel, groupCard);
    groupPanel.add(groupTitleField, new GridBagConstraints(1, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
    groupPanel.add(groupTitleLabel, new GridBagConstraints(0, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 5), 0, 0));
    groupPanel.add(optionalCheck, new GridBagConstraints(0, 1, 2, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 5), 0, 0));
    // Only book and group are exclusive; no mode is selected at start, so the group card is not
    // reached until the user picks one.
    modeGroup.add(bookRadio);
    modeGroup.add(groupRadio);
    // primaryRadio and secondaryRadio are exclusive with each other only; entry and custom are
    // separate toggles.
    subGroup.add(primaryRadio);
    subGroup.add(secondaryRadio);

    // Focus is asked for before the dialog is shown, so it may not take effect when the dialog
    // opens.
    nameField.requestFocus();
  }

  public BookEntryDialog() {
    // No owner, empty title and modeless.
    this(null, "", false);
  }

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
    nameField = new JTextField();
    spareLayout = new GridBagLayout();
    includeCheck = new JCheckBox();
    hostField = new JTextField();
    bookPanel = new JPanel();
    valueLabel = new JLabel();
    keyLabel = new JLabel();
    nameLabel = new JLabel();
    pathLabel = new JLabel();
    primaryRadio = new JRadioButton();
    radioPanel = new JPanel();
    defaultCheck = new JCheckBox();
    fileField = new JTextField();
    secondaryRadio = new JRadioButton();
    fieldsPanel = new JPanel();
    bookLayout = new BorderLayout();
    fieldsLayout = new GridBagLayout();
    groupPanel = new JPanel();
    groupTitleLabel = new JLabel();
    groupTitleField = new JTextField();
    groupLayout = new GridBagLayout();
    descriptionLabel = new JLabel();
    descriptionField = new JTextField();
    customRadio = new JRadioButton();
    entryRadio = new JRadioButton();
    group = new ButtonGroup();
    // Stays false until OK passes the checks in onOk.
    confirmed = false;
    optionalCheck = new JCheckBox();
    // A failure while building is only printed; the dialog is still returned and may be partly set
    // up.
    try {
      initComponents();
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
