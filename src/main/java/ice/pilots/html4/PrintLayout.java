package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Graphics;

/**
 * A layout of the document for printing: laid out once at the page width, then printed one page
 * height after the other. Backgrounds are not printed.
 */
class PrintLayout extends CSSLayout implements StormPrinter {

    private int pageWidth, pageHeight;
    /** The document y of the current page's top; -1 before the first page. */
    private int pageTop = -1;

    PrintLayout(DDocument doc, BoxFactory factory) {
        super(doc, factory);
        setPrintBack(false);
    }

    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        pageTop = -1;
    }

    /**
     * Moves to the next page, laying the document out before the first one; false when the
     * document has no more pages.
     */
    public boolean layoutNextPage() {
        if (pageTop < 0) {
            layout(pageWidth, pageHeight);
            pageTop = 0;
            return true;
        }
        if (pageHeight <= 0 || pageTop + pageHeight >= getHeight()) {
            return false;
        }
        pageTop += pageHeight;
        return true;
    }

    public void printPage(Graphics g) {
        Graphics g2 = g.create();
        g2.clipRect(0, 0, pageWidth, pageHeight);
        g2.translate(0, -pageTop);
        paint(g2);
        g2.dispose();
    }

    public void dispose() {
        super.dispose();
    }
}
