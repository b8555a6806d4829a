/*
 * Builds the main window's menu bar: a File menu with New, Open, Save, Save As and Exit, and a
 * Help menu with Help Topics. Each item forwards through an anonymous listener to a method of this
 * class. Open loads a chosen books file into the frame, Exit goes through the frame's exit path,
 * and Help Topics drives the browser held by the frame's panel.
 */
package com.borland.primetime.help.scanner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu bar of the main window
 */

public class ScannerMenu
{
    ActionListener listener;
    ScannerFrame frame;

    /**
     * Goes through frame.panel.browser, so the frame's panel must already exist.
     */
    void showHelpPage(ActionEvent e)
    {
        // get help file and display in the browser
        frame.panel.browser.gotoLocation("file:///e:/JBuilder3/doc/NoBaja.html");
    }

    void saveFileAs(ActionEvent e)
    {

    }

    void saveFile(ActionEvent e)
    {

    }

    void openFile(ActionEvent e)
    {
    // showDialog blocks until the chooser closes.
    JFileChooser chooser = new JFileChooser();
    chooser.showDialog(frame, null);
    File file = chooser.getSelectedFile();
    // Any non-null selection goes to frame.loadFile, which rebuilds the panel's table rows from
    // it.
    if(file!= null) frame.loadFile(file);
    }

    void newFile(ActionEvent e)
    {

    }

    private void buildMenu()
     {
                // Main menu
            JMenuBar mainMenu = new JMenuBar();
            // The bar is installed before menus are added to it; this works because the
            // constructor assigns frame before calling buildMenu.
            frame.setJMenuBar(mainMenu);

            //Menu
            JMenu menuFile = new JMenu(ResourceStrings.getString(ResIndex.menuFile));

            // Menu File items
            JMenuItem itemNew = new JMenuItem(ResourceStrings.getString(ResIndex.MenuNew));
            JMenuItem itemOpen = new JMenuItem(ResourceStrings.getString(ResIndex.MenuOpen));
            JMenuItem itemSave = new JMenuItem(ResourceStrings.getString(ResIndex.MenuSAve));
            JMenuItem itemSaveAs = new JMenuItem(ResourceStrings.getString(ResIndex.MenuSaveAs));
            JMenuItem itemExit = new JMenuItem(ResourceStrings.getString(ResIndex.MenuExit));

           // Menu Help
           JMenu menuHelp = new JMenu(ResourceStrings.getString(ResIndex.MenuHelp));
           JMenuItem itemHelpTopics = new JMenuItem(ResourceStrings.getString(ResIndex.MenuItemHelpTopics)
                                                    );

            // Add files menu
            mainMenu.add(menuFile);
            // Help is added after File, which places it to File's right on the bar.
            mainMenu.add(menuHelp);

            // Add menu items
           menuFile.add(itemNew );
           menuFile.add(itemOpen);
           menuFile.add(itemSave);
           menuFile.add(itemSaveAs);
           menuFile.add(itemExit);

           //Help menu
           menuHelp.add(itemHelpTopics);

            // Listeners for menu items
            itemNew.addActionListener(new ActionListener(){
                // Like every listener here, this one only forwards the event to a method of the
                // enclosing object, so menu behavior lives in the named methods above.
                public void actionPerformed(ActionEvent e)
                {
                  newFile(e);
                }
            });

            itemOpen.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  openFile(e);

                }
            });

            itemSave.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  saveFile(e);
                }
            });

            itemSaveAs.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  saveFileAs(e);
                }
            });

            itemExit.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  // Exit reuses the frame's exitApplication, the same path as closing the window.
                  frame.exitApplication();
                }
            });

            itemHelpTopics.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                   showHelpPage(e);
                }
            });

     }



    public ScannerMenu(ScannerFrame owner)
    {
        frame = owner;
        buildMenu();
    }

}
