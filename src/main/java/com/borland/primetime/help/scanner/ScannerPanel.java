/*
 * Lays out the main window's five tabs, Books, Files, Edit, Views and Log at indexes 0 to 4, once,
 * from the constructor. The Books tab is a table with one row per book built by toRows, and
 * loadData swaps in the rows of a newly opened books file. As the user changes tabs, stateChanged
 * fills the newly selected tab. The frame's Scan button and the menu's Help Topics reach tabs and
 * browser directly.
 */
package com.borland.primetime.help.scanner;

import com.borland.primetime.help.viewer.BrowserConfig;
import com.borland.primetime.help.viewer.HtmlBrowser;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * Panel with tabs.
 */
public class ScannerPanel extends JPanel implements ChangeListener
{
  /**
   * Rows of five cells in column order; getColumnClass reads the first row of this field, so the
   * field, not only the model, must hold the current rows.
   */
  Vector listItems, bookData;
  Vector columnNames;
  DefaultTableModel tableModel;
  JTextArea logArea;
  HtmlBrowser browser;
  JEditorPane sourceView;

  JList fileList;
  JTable bookTable;

  /**
   * Static, so all instances share them and each new ScannerPanel's buildUi replaces them.
   */
  static JPanel logPanel, browserPanel, viewsPanel, editPanel, filesPanel, booksPanel;

  JTabbedPane tabs;

  Books currentBooks;

    ScannerFrame frame;

   public void loadData(Books books)
   {

      // Each book becomes one row of the table.
      bookData = toRows(books);
      // bookData is reassigned before setDataVector because the model's getColumnClass reads that
      // field, so once the model is replaced the table sees column classes for the new rows.
      tableModel.setDataVector(bookData, columnNames);
      bookTable.invalidate();


   }


  // called when user selects tabs
  public void stateChanged(ChangeEvent e)
  {
      // Only indexes 1 to 4 act; selecting the Books tab at index 0 does nothing here.
      int selected = tabs.getSelectedIndex();
      switch(selected)
      {
        case 1:
            Vector data = new Vector();
            data.addElement("file1.html");
            data.addElement("file2.html");
            data.addElement("file3.html");

            listItems = data;
            break;

        case 2:
            sourceView.setText("Selected html file source goes here");
            break;

        case 3:

            browser.gotoLocation("file:///g:/JBuilder3/doc/NoBaja.html");
            break;

        case 4:
            logArea.setText("Scanning log goes here");
            break;

      }

  }

  /**
   * One row per book: title, location, and whether it goes into the contents, index and search.
   */
  private Vector toRows(Books books)
  {
      // Cell types matter because getColumnClass returns each cell's class: JTable shows the
      // Boolean cells as check boxes and the Integer cell as a number. A book with TOC on, index
      // value 2 and search off gives [title, path, TRUE, 2, FALSE].
      Vector rows = new Vector(books.size());
      for (int i = 0; i < books.size(); i++)
      {
          BookEntry entry = (BookEntry)books.elementAt(i);
          Vector row = new Vector(5);
          row.addElement(entry.getBookTitle());
          row.addElement(entry.getBookPath());
          row.addElement(Boolean.valueOf(entry.addToToc()));
          row.addElement(Integer.valueOf(entry.addToIndex()));
          row.addElement(Boolean.valueOf(entry.addToSearch()));
          rows.addElement(row);
      }
      return rows;
  }

  private void buildUi()
  {
      //books panel
      this.setLayout(new BorderLayout());
      booksPanel = new JPanel(new BorderLayout());
      filesPanel = new JPanel(new BorderLayout());
      editPanel =  new JPanel(new BorderLayout());
      viewsPanel =  new JPanel(new BorderLayout());
      browserPanel =  new JPanel(new BorderLayout());
      logPanel =  new JPanel(new BorderLayout());


       // Edit books panel table
       columnNames = new Vector(5);
       // Headers are added in the same order as the cells in toRows, so header i labels cell i of
       // every row.
       columnNames.addElement(ResourceStrings.getString(ResIndex.BookTitle));
       columnNames.addElement(ResourceStrings.getString(ResIndex.BookFileseLocation));
       columnNames.addElement(ResourceStrings.getString(ResIndex.AddToToc));
       columnNames.addElement(ResourceStrings.getString(ResIndex.AddToIndex));
       columnNames.addElement(ResourceStrings.getString(ResIndex.AddToSearch));

       // Rows stay empty until loadData supplies a books file.
       bookData = toRows(new Books()); // empty book

       tableModel = new DefaultTableModel(bookData, columnNames) {
           public Class getColumnClass(int col)
           {
               // Each column reports the class of its cell in the first row of bookData. An empty
               // bookData makes elementAt(0) throw ArrayIndexOutOfBoundsException.
               Object obj = ((Vector)bookData.elementAt(0)).elementAt(col);
               return obj.getClass();
           }
           public boolean isCellEditable(int row, int col) {
               if(col == 1) return false;
               else return true;
               }

       };

       bookTable = new JTable(tableModel);

       JScrollPane bookScroller = new JScrollPane(bookTable);

       booksPanel.add(bookScroller, BorderLayout.CENTER);
       bookTable.getColumnModel().getColumn(1).setWidth(300);
       bookTable.getColumnModel().getColumn(2).setWidth(300);



      //files panel
      // create temporary list of files
       listItems = new Vector();
       listItems.addElement("1");
       listItems.addElement("2");
       listItems.addElement("3");

      fileList = new JList(listItems);
      JScrollPane scroll = new JScrollPane();
      // Setting the viewport view has the same effect as passing fileList to the JScrollPane
      // constructor.
      scroll.getViewport().setView(fileList);

      filesPanel.add(scroll, BorderLayout.CENTER);

      // edit panel
      sourceView = new JEditorPane();

      editPanel.add(sourceView, BorderLayout.CENTER);

      //views are viewed inside browserPanel which is a view of viewsPanel
      viewsPanel.add(browserPanel, BorderLayout.CENTER);

      // Browser properties are set before HtmlBrowser is built on browserPanel.
      BrowserConfig.setBrowserProperties();

      browser = new HtmlBrowser(browserPanel);

      // log
      logArea = new JTextArea();
      logPanel.add(logArea, BorderLayout.CENTER);

       tabs = new JTabbedPane();
       tabs.setTabPlacement(JTabbedPane.TOP);
       tabs.add(booksPanel, ResourceStrings.getString(ResIndex.PanelBooks));
       tabs.add(filesPanel, ResourceStrings.getString(ResIndex.PanelFiles));
       tabs.add(editPanel, ResourceStrings.getString(ResIndex.PanelEdit));
       tabs.add(viewsPanel, ResourceStrings.getString(ResIndex.PanelViews));
       tabs.add(logPanel, ResourceStrings.getString(ResIndex.PanelLog));
       tabs.setSelectedIndex(0);

       this.setLayout(new BorderLayout());
       this.add(tabs, BorderLayout.CENTER);

       // The listener is added after index 0 is selected, so building the panel triggers no
       // stateChanged call.
       tabs.addChangeListener(this);

  }



    ScannerPanel(ScannerFrame owner)
    {
        frame = owner;
        try
        {
            buildUi();

        }
        catch(Exception e)
        {
        }

     }
}
