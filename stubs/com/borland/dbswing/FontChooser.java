/*
 * Stand-in for the data-aware Swing library's com.borland.dbswing.FontChooser: a modal dialog that
 * picks a font family, style and size, with a preview.
 */
package com.borland.dbswing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontChooser {

  private static final String[] styleNames = { "Plain", "Bold", "Italic", "Bold Italic" };

  private Frame frame;
  private String title;
  private Font selectedFont = new Font("Dialog", Font.PLAIN, 12);

  private JList familyList;
  private JComboBox styleBox;
  private JSpinner sizeSpinner;
  private JLabel preview;
  private boolean accepted;

  public FontChooser() {
  }

  public void setFrame(Frame frame) {
    this.frame = frame;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSelectedFont(Font font) {
    selectedFont = font;
  }

  public Font getSelectedFont() {
    return selectedFont;
  }

  /**
   * Blocks until the dialog closes. Returns true on OK, which makes the shown font the selected
   * one; Cancel or closing the window keeps the old selection.
   */
  public boolean showDialog() {
    final JDialog dialog = new JDialog(frame, title, true);
    accepted = false;

    familyList = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    familyList.setSelectedValue(selectedFont.getFamily(), true);
    styleBox = new JComboBox(styleNames);
    styleBox.setSelectedIndex(selectedFont.getStyle());
    sizeSpinner = new JSpinner(new SpinnerNumberModel(selectedFont.getSize(), 4, 72, 1));
    preview = new JLabel("AaBbCcXxYyZz 0123");
    preview.setBorder(BorderFactory.createEtchedBorder());
    preview.setFont(selectedFont);

    familyList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updatePreview();
      }
    });
    styleBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updatePreview();
      }
    });
    sizeSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updatePreview();
      }
    });

    JPanel controls = new JPanel(new GridLayout(1, 2, 4, 0));
    controls.add(styleBox);
    controls.add(sizeSpinner);

    JPanel center = new JPanel(new BorderLayout(0, 4));
    center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    center.add(new JScrollPane(familyList), BorderLayout.CENTER);
    center.add(controls, BorderLayout.SOUTH);

    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          sizeSpinner.commitEdit(); // a size typed and not yet entered
        } catch (ParseException ex) {
        }
        accepted = true;
        selectedFont = preview.getFont();
        dialog.dispose();
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    JPanel south = new JPanel(new BorderLayout());
    south.add(preview, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.SOUTH);

    dialog.getContentPane().add(center, BorderLayout.CENTER);
    dialog.getContentPane().add(south, BorderLayout.SOUTH);
    dialog.getRootPane().setDefaultButton(ok);
    dialog.setSize(360, 360);
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
    return accepted;
  }

  private void updatePreview() {
    String family = (String) familyList.getSelectedValue();
    if (family == null) {
      family = selectedFont.getFamily();
    }
    preview.setFont(new Font(family, styleBox.getSelectedIndex(),
                             ((Integer) sizeSpinner.getValue()).intValue()));
  }
}
