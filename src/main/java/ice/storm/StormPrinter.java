package ice.storm;

import java.awt.Graphics;

/**
 * Prints the content of a pilot page by page. Made by Pilot.createPrinter.
 */
public interface StormPrinter {

    /**
     * Sets the printable size of a page, in pixels.
     */
    void setPageSize(int width, int height);

    /**
     * Lays out the next page; false when there is none left.
     */
    boolean layoutNextPage();

    /**
     * Paints the page laid out last.
     */
    void printPage(Graphics g);

    /**
     * Called when no more pages are to be printed with this printer.
     */
    void dispose();
}
