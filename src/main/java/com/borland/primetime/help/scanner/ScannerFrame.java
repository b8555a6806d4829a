/*
 * Builds and shows the main Swing window: a doc-root field with a Browse button at the top, a
 * ScannerPanel of tabs in the middle, Scan and Cancel buttons at the bottom, and a ScannerMenu
 * bar. The constructor builds everything through init, then sizes and centers the window. Opening
 * a books file from the menu calls loadFile, which hands the parsed Books to the panel's table,
 * and Scan switches the panel to its log tab.
 */
package com.borland.primetime.help.scanner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Main window.
 */

public class ScannerFrame extends JFrame implements  ActionListener
{
   Books books;
   String fileName;
   String initialText = "";

   JTextField docRootField;
   JButton browseButton, cancelButton, scanButton;

   ScannerPanel panel;
   ScannerMenu menu;



  public static void main(String[] args)
  {
    try
    {
      // The look and feel is set before any component exists so that all of them use it; if
      // setting it fails, the default stays and the trace is printed.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch ( Exception e)
    {
      e.printStackTrace();
    }

    ScannerFrame frame = new ScannerFrame();

    // The constructor has already shown the frame, so this call changes nothing visible.
    frame.setVisible(true);

  }


  void exitApplication()
  {
     System.exit(0);
  }

  protected void processWindowEvent(WindowEvent e)
  {
      // The superclass call comes first so normal window handling and listeners still run; closing
      // then ends the JVM with status 0.
      super.processWindowEvent(e);
     // exit when the window is closing
      if(e.getID() == WindowEvent.WINDOW_CLOSING) exitApplication();
      return;

  }

  public void loadFile(File file)
  {
      // Needs panel, which init creates.
      books = new Books(file);

      panel.loadData(books);


  }


  public void actionPerformed(ActionEvent e )
  {
      Object source = e.getSource();
      if(source == scanButton)
      {
         // Index 4 is the Log tab, the fifth one added in ScannerPanel.buildUi; its stateChanged
         // case fills the log area.
         panel.tabs.setSelectedIndex(4);
      }
      else if(source == cancelButton || source == browseButton)
      {

      }

   }

  public void init()
   {
      try
      {
          // The menu is built first because ScannerMenu's constructor installs the menu bar on
          // this frame.
          menu = new ScannerMenu(this);

          JPanel topPanel = new JPanel(new GridBagLayout());


          browseButton = new JButton(ResourceStrings.getString(ResIndex.BrowseButton));
          browseButton.addActionListener(this);
          docRootField = new JTextField(initialText, 30);
          topPanel.add(new JLabel(ResourceStrings.getString(ResIndex.LabelDocRoot)), new GridConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
          topPanel.add(docRootField, new GridConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 0, 0));
          topPanel.add(browseButton, new GridConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 0, 0));


          JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
          north.add(topPanel);

          panel = new ScannerPanel(this);

          // One row, as many columns as buttons and 10-pixel gaps, so Scan and Cancel get the same
          // width.
          JPanel buttonPanel = new JPanel(new GridLayout(1,0, 10, 0));

          scanButton = new JButton(ResourceStrings.getString(ResIndex.ButtonScan) );
          scanButton.addActionListener(this);

          cancelButton = new JButton(ResourceStrings.getString(ResIndex.ButtonCancel) );
          cancelButton.addActionListener(this);

          buttonPanel.add(scanButton);
          buttonPanel.add(cancelButton);

          // The centered FlowLayout keeps the button row at its preferred size instead of
          // stretching it across the bottom edge.
          JPanel buttonFlow = new JPanel(new FlowLayout(FlowLayout.CENTER));
          buttonFlow.add(buttonPanel);

          getContentPane().add(north, BorderLayout.NORTH);
          getContentPane().add(panel, BorderLayout.CENTER);
          getContentPane().add(buttonFlow, BorderLayout.SOUTH);



      }
      catch(Exception ex)
      {
      }
  }

  public ScannerFrame()
  {
     try
     {

        this.setTitle(ResourceStrings.getString(ResIndex.HelpScanner));

        init();

        pack();

        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame takes 60% of the screen in each direction, replacing the packed size: on a
        // 1920x1080 screen it is 1152x648 and is placed at (384, 216).
        int width = Math.round((float)(screenSize.width * 0.6));
        int height = Math.round((float)(screenSize.height * 0.6));

        setSize(width, height);

        Dimension frameSize = this.getSize();
      this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
       this.show();
     }
     catch( Exception ex)
     {
       ex.printStackTrace();
     }

  }

}
