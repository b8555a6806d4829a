package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Adapt CSSLayout to an AWT Panel. The document pane paints the layout at its scroll offset and
 * holds the form controls; the scroll bars follow the document.
 */
public class DocumentView extends Panel
        implements CSSLayoutListener, ice.pilots.html4.DocumentView, AdjustmentListener,
                   MouseListener, MouseMotionListener, EventListener
{
    /**
     * The pilot provides the document and the persistent DOM listener registrations used below.
     */
    ThePilot pilot ;
    CSSLayout layout ;
    DDocument document ;
    DocPane docPane ;
    Scrollbar verticalScrollbar ;
    Scrollbar horizontalScrollbar ;

    private ScrollHandler scrollHandler ;
    private FocusManager focusManager ;
    /**
     * -1 means no button-3 drag is under way. Only the X value is reset and tested; Y follows it.
     */
    private int dragLastX = -1 ;
    private int dragLastY = -1 ;
    /**
     * -1 means no selection anchor yet. The first button-1 drag event after a press sets it, in
     * pane coordinates.
     */
    private int selectionStartX = -1 ;
    private int selectionStartY = -1 ;

    /**
     * The pane that shows the document. It has no layout manager: its children are placed at
     * their boxes through FormComponent.syncLocation.
     */
    class DocPane extends Panel {
        /**
         * The document point shown at the pane's top left corner.
         */
        int scrollX = 0 ;
        int scrollY = 0 ;
        /**
         * Set by requestScrollTo and cleared once doLayout applies the target.
         */
        private boolean scrollPending = false ;
        private int targetScrollX ;
        private int targetScrollY ;

        /**
         * paint fills the whole clip, so the background is not cleared first.
         */
        public void update(Graphics g) {
            paint(g) ;
        }

        public void paint(Graphics g) {
            Rectangle r = g.getClipBounds() ;
            if (r == null) {
                // Without a clip the whole pane is painted, and the clip is set so layout.paint
                // sees the same bounds.
                r = new Rectangle(0, 0, getSize().width, getSize().height) ;
                g.setClip(r) ;
            }
            g.setColor(Color.white) ;
            g.fillRect(r.x, r.y, r.width, r.height) ;
            // Content is painted in document coordinates; fixed content after the translation is
            // undone, so it does not scroll.
            g.translate(-scrollX, -scrollY) ;
            layout.paint(g) ;
            g.translate(scrollX, scrollY) ;
            layout.paintFixed(g) ;
        }

        /**
         * Lays the document out to the pane width, fits the scroll bars to it and then places the
         * children, whose boxes now have their final positions.
         */
        public void doLayout() {
            Dimension size = getSize() ;
            // The document is laid out at the current pane size, before any scroll bar change from
            // this pass.
            layout.layout(size.width, size.height) ;
            int docWidth = layout.getWidth() ;
            int docHeight = layout.getHeight() ;
            // A position past the end is pulled back, so the view stays filled.
            scrollX = clamp(scrollX, docWidth - size.width) ;
            scrollY = clamp(scrollY, docHeight - size.height) ;
            // A target beyond the document extent stays pending and is tried again on a later
            // layout, once the document has grown.
            if (scrollPending && targetScrollX < docWidth && targetScrollY < docHeight) {
                scrollX = targetScrollX ;
                scrollY = targetScrollY ;
                scrollPending = false ;
            }
            // Both bars exist or neither, so testing one covers both.
            if (verticalScrollbar != null) {
                boolean changed = fitScrollbar(verticalScrollbar, scrollY, size.height, docHeight) ;
                // The |= runs the horizontal fit even when the vertical one already reports a
                // change.
                changed |= fitScrollbar(horizontalScrollbar, scrollX, size.width, docWidth) ;
                // Showing or hiding a bar resizes the pane; the new layout runs afterwards.
                if (changed) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            DocumentView.this.invalidate() ;
                            DocumentView.this.validate() ;
                        }
                    }) ;
                }
            }
            // Child boxes get their final positions in postLayout, so syncChildLocations must
            // follow it.
            layout.postLayout() ;
            syncChildLocations() ;
            repaint() ;
        }

        void scrollTo(int x, int y) {
            // An unchanged position causes no repaint.
            if (x != scrollX || y != scrollY) {
                scrollX = x ;
                scrollY = y ;
                // Controls are real components, not painted by the layout, so they are moved on
                // every scroll.
                syncChildLocations() ;
                repaint() ;
            }
        }

        void requestScrollTo(int x, int y) {
            // applied on the next layout
            targetScrollX = x ;
            targetScrollY = y ;
            scrollPending = true ;
        }

        private void syncChildLocations() {
            int n = getComponentCount() ;
            for (int i = 0; i < n; i++) {
                Component c = getComponent(i) ;
                if (c instanceof FormComponent) {
                    ((FormComponent) c).syncLocation(scrollX, scrollY) ;
                }
            }
        }

        public boolean isFocusTraversable() { return true ; }

        DocPane() {
            setLayout(null) ;
        }
    }

    /**
     * Returns value within [0, max]. A negative max, when the document is smaller than the view,
     * gives 0. Example: document 500 and view 600 give max -100, so the result is 0.
     */
    private static int clamp(int value, int max) {
        if (value > max) value = max ;
        if (value < 0) value = 0 ;
        return value ;
    }

    /**
     * Sets the bar to the document extent and shows it only when the document exceeds the view.
     * Returns true when its visibility changed.
     */
    private static boolean fitScrollbar(Scrollbar bar, int value, int view, int doc) {
        // The visible amount may not exceed the extent. Example: document 1000 and view 400 give
        // values 0 to 600, a page step of 400 and a line step of 20.
        if (view > doc) view = doc ;
        bar.setValues(value, view, 0, doc) ;
        bar.setBlockIncrement(view) ;
        bar.setUnitIncrement(20) ;
        // A document that fits, or equal extents, hides the bar.
        boolean show = doc > view ;
        if (show != bar.isVisible()) {
            bar.setVisible(show) ;
            return true ;
        }
        return false ;
    }

    /** ** MouseListener and MouseMotionListener: button 1 drag selects, button 3 drag scrolls */
    public void mouseExited(MouseEvent e) {
        // Leaving the pane ends a scroll drag, so the next drag event starts fresh from its own
        // point.
        dragLastX = -1 ;
    }
    public void mouseEntered(MouseEvent e) { }
    public void mouseClicked(MouseEvent e) { }
    public void mouseMoved(MouseEvent e) { }

    public void mouseReleased(MouseEvent e) {
        dragLastX = -1 ;
        // Ends the selection drag; the next button-1 drag sets a new anchor.
        selectionStartX = -1 ;
    }

    public void mousePressed(MouseEvent e) {
        docPane.requestFocus() ;
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
            // A button-1 press drops the old selection; the new one starts on the first drag
            // event.
            layout.clearSelection() ;
        }
    }

    public void mouseDragged(MouseEvent e) {
        int mods = e.getModifiers() ;
        if ((mods & InputEvent.BUTTON3_MASK) != 0) {
            // The first drag event only records the point, so the view does not jump.
            if (dragLastX >= 0) {
                // Content follows the pointer. Example: scrollX 100, last x 50 and new x 40 give
                // 110.
                setScrollPosition(docPane.scrollX + dragLastX - e.getX(), docPane.scrollY + dragLastY - e.getY()) ;
            }
            dragLastX = e.getX() ;
            dragLastY = e.getY() ;
        } else if ((mods & InputEvent.BUTTON1_MASK) != 0) {
            if (selectionStartX >= 0) {
                int mouseY = e.getY() ;
                int oldScrollY = docPane.scrollY ;
                // Dragging above or below the pane scrolls by up to 20, and the anchor moves the
                // other way by the distance scrolled so it stays on the same content.
                if (mouseY < 0) {
                    setScrollPosition(docPane.scrollX, docPane.scrollY - 20) ;
                } else if (mouseY > docPane.getSize().height) {
                    setScrollPosition(docPane.scrollX, docPane.scrollY + 20) ;
                }
                // Example: with scrollY 300 and the pointer above the pane, the view goes to 280
                // and the anchor moves down by 20. Where the clamp stops the scroll, the
                // difference is 0.
                selectionStartY += oldScrollY - docPane.scrollY ;
                // Pointer and anchor are in pane coordinates. The scroll offset lets the layout
                // map them to the document.
                layout.setSelection(selectionStartX, selectionStartY, e.getX(), mouseY, docPane.scrollX, docPane.scrollY) ;
            } else {
                selectionStartX = e.getX() ;
                selectionStartY = e.getY() ;
            }
        }
    }

    /** ** AdjustmentListener */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Only user action reaches here, since setValue in setScrollPosition fires no adjustment
        // event.
        docPane.scrollTo(horizontalScrollbar.getValue(), verticalScrollbar.getValue()) ;
    }

    /** ** DocumentView interface */
    public boolean doesAutoRepaint() {
        return true ;
    }

    public void setAutoRepaint(boolean state) {
    }

    public void beginAutoLayout() {
    }

    public void endAutoLayout() {
    }

    public boolean isVisibleOnScreen(int x, int y) {
        Dimension dim = docPane.getSize() ;
        // Document coordinates; both edges of the view count as visible.
        return x >= docPane.scrollX && x <= docPane.scrollX + dim.width
            && y >= docPane.scrollY && y <= docPane.scrollY + dim.height ;
    }

    public Dimension getDocumentDimension(Dimension dim) {
        // Fills and returns the caller's object, which must not be null.
        dim.width = layout.getWidth() ;
        dim.height = layout.getHeight() ;
        return dim ;
    }

    public Dimension getViewDimension(Dimension dim) {
        Dimension sz = docPane.getSize() ;
        dim.width = sz.width ;
        dim.height = sz.height ;
        return dim ;
    }

    public Point getScrollPosition(Point pt) {
        pt.x = docPane.scrollX ;
        pt.y = docPane.scrollY ;
        return pt ;
    }

    /**
     * The position is clamped to [0, document size - view size] on both axes.
     */
    public void setScrollPosition(int x, int y) {
        Dimension view = docPane.getSize() ;
        x = clamp(x, layout.getWidth() - view.width) ;
        y = clamp(y, layout.getHeight() - view.height) ;
        if (verticalScrollbar != null) {
            // Scrollbar.setValue fires no adjustment event, so the pane is scrolled directly
            // below.
            horizontalScrollbar.setValue(x) ;
            verticalScrollbar.setValue(y) ;
        }
        docPane.scrollTo(x, y) ;
    }

    public void setPreScrollPosition(int x, int y) {
        docPane.requestScrollTo(x, y) ;
    }

    /** ** CSSLayoutListener */
    public void reqClear() {
        // The form controls of the old document leave the pane.
        docPane.removeAll() ;
        // Resets the offset without a repaint. A pending target from setPreScrollPosition stays.
        docPane.scrollX = docPane.scrollY = 0 ;
        if (verticalScrollbar != null) {
            verticalScrollbar.setValue(0) ;
            horizontalScrollbar.setValue(0) ;
        }
    }

    public void reqRepaint(int x, int y, int w, int h) {
        // The rectangle is in document coordinates; the pane repaints in its own.
        docPane.repaint(x - docPane.scrollX, y - docPane.scrollY, w, h) ;
    }

    public void reqRepaint() {
        docPane.repaint() ;
    }

    /**
     * The layout runs on the event thread, as the pane's doLayout.
     */
    public void reqReflow() {
        // While the view is hidden, no reflow is requested.
        if (isVisible()) {
            // Invalidating the pane marks its ancestors too, so validate on this view reaches
            // DocPane.doLayout.
            docPane.invalidate() ;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    validate() ;
                    docPane.repaint() ;
                }
            }) ;
        }
    }

    public void setCursor(int cursorType) {
        Cursor curs = Cursor.getPredefinedCursor(cursorType) ;
        // getPredefinedCursor hands out shared instances, so the same type skips setCursor.
        if (curs != docPane.getCursor()) {
            docPane.setCursor(curs) ;
        }
    }

    /** ** EventListener: focus and keydown events of the document */
    public void handleEvent(Event evt) {
        // Only focus and keydown are registered with this listener, and both are read as UI
        // events.
        DOMUIEvent de = (DOMUIEvent) evt ;
        ScrollHandler sh = scrollHandler ;
        // A focus event carries the box position.
        if (de.getTypeId() == DOMEvent.FOCUS) {
            sh.scrollRequest(de.getPosX(), de.getPosY()) ;
        } else if (de.getTypeId() == DOMEvent.KEYDOWN) {
            // Keys cancelled by the page or aimed at a form control do not scroll.
            if (de.isDefaultCancelled() || de.getObjectPainter() != null)
                return ;
            switch ((int) de.getKeyCode()) {
            case 37: sh.scrollRequest(3); break ; // left arrow
            case 39: sh.scrollRequest(4); break ; // right arrow
            case 38: sh.scrollRequest(1); break ; // up arrow
            case 40: sh.scrollRequest(2); break ; // down arrow
            case 36: sh.scrollRequest(7); break ; // home
            case 35: sh.scrollRequest(8); break ; // end
            case 33: sh.scrollRequest(5); break ; // page up
            case 34: sh.scrollRequest(6); break ; // page down
            // Each press changes the zoom by 16.
            case 107: layout.setZoom(layout.getZoom()+16); break ; // numpad plus
            case 109: layout.setZoom(layout.getZoom()-16); break ; // numpad minus
            case 65: if (de.getCtrlKey()) layout.setSelectionAll(); break ; // A
            case 88: // X copies like C
            case 67:
                if (de.getCtrlKey()) {
                    // Nothing is removed from the document. An empty or missing selection leaves
                    // the clipboard as it was.
                    String selectedText = pilot.getSelectedText() ;
                    if (selectedText != null && selectedText.length() > 0) {
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard() ;
                        StringSelection selection = new StringSelection(selectedText) ;
                        // The selection is also its own clipboard owner.
                        clipboard.setContents(selection, selection) ;
                    }
                }
                break ;
            }
        }
    }

    /**
     * Removes the document listeners this view added and stops its scroll handler.
     */
    public void dispose() {
        // Each removal names the same type, listener and phase as in the constructor; otherwise
        // the registration would stay.
        pilot.removePersistentDOMEventListener("focus", this, false) ;
        pilot.removePersistentDOMEventListener("keydown", focusManager, false) ;
        pilot.removePersistentDOMEventListener("mousedown", focusManager, false) ;
        pilot.removePersistentDOMEventListener("keydown", this, false) ;
        scrollHandler.dispose() ;
    }

    /**
     * flags 2 gives no scroll bars; setScrollPosition then clamps by itself.
     */
    DocumentView(ThePilot pilot, CSSLayout layout, int flags) {
        this.pilot = pilot ;
        this.layout = layout ;
        // The pilot's document must be a DDocument; the FocusManager below is built on it.
        document = (DDocument) pilot.getDocument() ;
        pilot.addPersistentDOMEventListener("focus", this, false) ;

        setLayout(new BorderLayout()) ;
        docPane = new DocPane() ;
        add(docPane, BorderLayout.CENTER) ;
        // Only the value 2 is tested; any other value gives both bars.
        if (flags != 2) {
            verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL) ;
            horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL) ;
            add(verticalScrollbar, BorderLayout.EAST) ;
            add(horizontalScrollbar, BorderLayout.SOUTH) ;
            verticalScrollbar.addAdjustmentListener(this) ;
            horizontalScrollbar.addAdjustmentListener(this) ;
        }
        docPane.addMouseListener(this) ;
        docPane.addMouseMotionListener(this) ;
        layout.addCSSLayoutListener(this) ;

        focusManager = new FocusManager(document, layout) ;
        layout.setFocusManager(focusManager) ;
        pilot.addPersistentDOMEventListener("keydown", focusManager, false) ;
        pilot.addPersistentDOMEventListener("mousedown", focusManager, false) ;

        // Any value other than smooth (in any letter case), or no value, gives the default
        // handler.
        String scrollMode = System.getProperty("ice.browser.scroll") ;
        if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) {
            scrollHandler = new SmoothScrollHandler(this) ;
        } else {
            scrollHandler = new DefaultScrollHandler(this) ;
        }
        // Registered after the FocusManager's keydown listener, as in the Swing view.
        pilot.addPersistentDOMEventListener("keydown", this, false) ;
    }

}
