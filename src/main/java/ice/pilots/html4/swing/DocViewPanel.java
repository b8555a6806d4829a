/*
 * Renders a DocView's CSS layout in a scrollable area and keeps embedded form controls aligned
 * with their boxes. doLayout stores the panel width in docView.prefixX and calls layoutContent.
 * layoutContent lays out the document, sizes and shows or hides the scroll bars, applies any
 * scroll queued by requestScrollTo, then moves the children and repaints. scrollX and scrollY are
 * shared by painting and by syncChildLocations, which hands them to each LocationSyncer child.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

// Panel that paints the DocView's layout and positions the embedded controls.
class DocViewPanel extends JPanel {

    DocView docView;

    private int scrollY = 0;
    private int scrollX = 0;
    int lastScrollX = 0;
    int lastScrollY = 0;

    int padding = 0;
    int spacing = 2;

    /**
     * Set by requestScrollTo and consumed by layoutContent only once both targets are below the
     * laid-out document width and height; until then the request stays pending across layouts.
     */
    boolean scrollPending = false;
    int targetScrollX;
    int targetScrollY;


    void setScrollY(int scrollY) {
        DocViewPanel.this.scrollY = scrollY;
    }

    int getScrollY() {
        return scrollY;
    }

    void setScrollX(int scrollX) {
        DocViewPanel.this.scrollX = scrollX;
    }

    int getScrollX() {
        return scrollX;
    }

    void requestScrollTo(int scrollX, int scrollY) {
        // applied on the next layout
        targetScrollX = scrollX;
        targetScrollY = scrollY;
        scrollPending = true;
    }


    /**
     * The layout is painted in document coordinates by translating by the negative scroll offsets,
     * and fixed content is painted after translating back, so it stays put while scrolling.
     */
    private void paintContent(Graphics g, Rectangle clipRect) {
        g.setColor(Color.white);
        g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

        CSSLayout layout = docView.layout;
        g.translate(-scrollX, -scrollY);
        // The clip is shifted by the scroll offsets to cover the same screen area in translated
        // space; a clip of (0,0,400,300) scrolled to y=120 becomes (0,120,400,300), document rows
        // 120 to 419.
        g.setClip(clipRect.x + scrollX, clipRect.y + scrollY, clipRect.width, clipRect.height);
        layout.paint(g);
        g.translate(scrollX, scrollY);
        layout.paintFixed(g);

        g.setColor(Color.blue);
        int x = docView.prefixX;
        g.drawLine(x,0,x,getSize().height);

    }

    public void paintComponent(Graphics g) {
        long rm = System.currentTimeMillis();

        Rectangle r = g.getClipBounds();
        if (r == null) {
            g.setClip(0,0,getSize().width,getSize().height);
            r = g.getClipBounds();
        }
        paintContent(g,r);

        long diff = System.currentTimeMillis() - rm;
    }

    void layoutContent(int maxw) {

        long rm = System.currentTimeMillis();

        CSSLayout layout = docView.layout;

        layout.layout(maxw, getSize().height);

        JScrollBar vScrollBar = docView.verticalScrollBar;
        JScrollBar hScrollBar = docView.horizontalScrollBar;
        if (vScrollBar != null && isVisible()) {
            boolean needsLayout = false;

            // ---------------------------  VERTICAL SCROLLBAR
            int value = vScrollBar.getValue();
            int docHeight = layout.getHeight();
            // The visible extent is the panel height, capped at the document height so the bar's
            // extent never exceeds its range.
            int blockIncrement = getSize().height;

            if (blockIncrement >= docHeight) blockIncrement = docHeight;

            // Keeps the view pinned to the end when the document shrinks: with docHeight 1000,
            // extent 300 and value 800 the value becomes 700; a document no taller than the panel
            // gives value 0.
            if (value + blockIncrement >= docHeight) {
                value = docHeight - blockIncrement;
                lastScrollY = value;
                scrollY = value;
            }

            vScrollBar.setValues(value, blockIncrement, 0, docHeight);
            vScrollBar.setBlockIncrement(blockIncrement);
            vScrollBar.setUnitIncrement(20);

            // ---------------------------  HORIZONTAL SCROLLBAR
            value = hScrollBar.getValue();
            int docWidth = layout.getWidth();
            int push = getSize().width;

            if (push >= docWidth) push = docWidth;
            if (value + push >= docWidth) {   // keep us locked into place
                value = docWidth - push;
                lastScrollX = value;
                scrollX = value;
            }

            hScrollBar.setValues(value, push, 0, docWidth);
            hScrollBar.setBlockIncrement(push);
            hScrollBar.setUnitIncrement(20);

            // ------------------------------
            if (scrollPending && targetScrollX < docWidth && targetScrollY < docHeight) {
                hScrollBar.setValue(targetScrollX);
                vScrollBar.setValue(targetScrollY);
                scrollX = hScrollBar.getValue();
                scrollY = vScrollBar.getValue();
                scrollPending = false;
            }

            // show a scrollbar only when the document exceeds the visible area
            if (docHeight <= blockIncrement) {
                if (vScrollBar.isVisible()) {
                    vScrollBar.setVisible(false);
                    needsLayout = true;
                }
            } else if (! vScrollBar.isVisible()) {
                vScrollBar.setVisible(true);
                needsLayout = true;
            }

            if (docWidth <= push) {
                if (hScrollBar.isVisible()) {
                    hScrollBar.setVisible(false);
                    needsLayout = true;
                }
            } else if (! hScrollBar.isVisible()) {
                hScrollBar.setVisible(true);
                needsLayout = true;
            }

            // Changing a bar's visibility changes the space around the panel, so revalidation is
            // queued to run after this layout pass rather than inside it.
            if (needsLayout) {
                final DocViewPanel panel = this;
                SwingUtilities.invokeLater( new Runnable() {
                    public void run(){
                        panel.revalidate();
                    }
                });
            }

        }
        layout.postLayout();

        long diff = System.currentTimeMillis() - rm;

        syncChildLocations();

        repaint();

    }

    void setScrollPosition(int x, int y) {

        // Unchanged offsets do nothing; otherwise children move and the panel repaints, while the
        // scroll bars keep their values.
        if (x != scrollX || y != scrollY) {
            lastScrollX = x;
            lastScrollY = y;
            scrollX = lastScrollX;
            scrollY = lastScrollY;

            syncChildLocations();

            repaint();
        }
    }


    public void doLayout() {
        int w = getSize().width;

        docView.prefixX = w;

        // An exception ends layoutContent early, so later steps such as child placement and
        // repaint are skipped for that pass.
        try {
            layoutContent(docView.prefixX);
        } catch (Exception e) {
            // layout errors are ignored
        }
    }


    private void syncChildLocations() {
        int n = this.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = this.getComponent(i);
            if (c != null && c instanceof JComponent) {
                if (c instanceof LocationSyncer) {
                   ((LocationSyncer)c).syncLocation(scrollX, scrollY);
                }
                if (!c.isVisible()) c.setVisible(true);
            }
        }

    }


    public boolean isManagingFocus() { return true; }
    public boolean isFocusTraversable() {
        return true;
    }


    DocViewPanel(DocView docView) {
        this.docView = docView;
        // With no layout manager, children keep the size they set themselves and are placed only
        // by syncChildLocations.
        setLayout(null);
    }
}
