package com.borland.primetime.help.viewer;

import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Prints the browser's current page through the Java print API at half scale.
 */
public class HelpPrinter  extends JFrame implements Printable{

  private float scale = .5f;
  private int currentPage = -1;

  private StormPrinter printer;
  private HtmlBrowser browser;

  /**
   * Printable callback: lays out the next page when a new page index
   * is requested and prints it.
   * @param g          graphics environment;
   * @param pf         page format: width and height;
   * @param pageIndex  what page to print.
   */
   public int print(Graphics g, PageFormat pf, int pageIndex) {
    // currentPage lets repeated calls for the same index print that page again without laying out
    // a new one.
    if (pageIndex < 0) return Printable.NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D)g;
    g2.translate(pf.getImageableX(), pf.getImageableY());
    // Drawing is halved, so the page size given to the printer is the imageable area divided by
    // scale, e.g. 468 points wide becomes 936.
    g2.scale(0.5, 0.5);
    if (currentPage != pageIndex) {
      if (printer.layoutNextPage())
        currentPage = pageIndex;
      else {
        // Reset so the next print job starts its layout from the first page.
        currentPage = -1;
        return Printable.NO_SUCH_PAGE;
      }
    }
    printer.printPage(g);
    return Printable.PAGE_EXISTS;
  }
/**
  * This is the initial call necessary to print a document.
  * It creates the printer for the current page, shows the print
  * dialog on Windows and Mac (and the page dialog on Windows),
  * sizes the printer page and starts the print job.
  */
   public void printDoc() {
      try {
        printer = browser.getCurrentViewport().getPilot().createPrinter();
        if (printer == null) {
          JOptionPane.showMessageDialog((Component) browser.getBrowserController(), MessageStrings.getString(ResIndex.PrintNotSupported));
          return;
        }
        PrinterJob printJob = PrinterJob.getPrinterJob();
        String os = System.getProperty("os.name");
        // Only Windows and Mac OS show a print dialog; cancelling it ends printing. Only Windows
        // also shows a page dialog.
        boolean isWin = os.indexOf("Windows") != -1;
        boolean isMac = os.toLowerCase().indexOf("mac os") != -1;
        if ((isWin || isMac) && !printJob.printDialog()) {
          return;
        }
        PageFormat pf = new PageFormat();
        if (isWin) {
          pf = printJob.pageDialog(pf);
        }
        printJob.setPrintable(this, pf);
        printer.setPageSize((int) (pf.getImageableWidth() / scale), (int) (pf.getImageableHeight() / scale));
        // Reset so the first print call lays out a page.
        currentPage = -1;
        printJob.print();
      } catch (Exception pe) {
        System.out.println(MessageStrings.getString(ResIndex.PrintingError)+pe);
      }
    }

  /**
   * @param viewer the browser whose page is printed
   */
  public HelpPrinter(HtmlBrowser viewer ) {
    super( MessageStrings.getString( ResIndex.PrintingHelp ) );
    browser = viewer;
  }
}
