/*
 * Hosts a CSSLayout in a Swing panel with optional scroll bars, and turns mouse drags, scroll bar
 * moves and DOM key events into scrolling, text selection, zoom and clipboard copies. The layout
 * calls back through the listener methods to clear, repaint and reflow, while the DocViewPanel
 * holds the scroll offset that every coordinate conversion here reads. The constructor wires
 * things in order: it builds the panel and bars, registers listeners, reads system properties for
 * the cursor and mouse buttons, creates the FocusManager, and picks a smooth or default
 * ScrollHandler before subscribing to keydown. Scroll bars exist only when the mode is not 2, so
 * several methods branch on verticalScrollBar being null.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Adapt CSSLayout to a Swing JComponent.
 * 
 */
public class DocView extends JPanel implements CSSLayoutListener, MouseMotionListener, MouseListener,
        AdjustmentListener, DocumentView, EventListener {

    private int pendingX;

    private int pendingY;

    /**
     * When false, setCursor ignores cursor requests from the layout; the constructor clears it
     * when the ice.pilots.html4.cssCursor property is "false" in any case.
     */
    private boolean cssCursorEnabled;

    /**
     * Receives the scroll requests built in handleEvent; replacing it through setScrollHandler
     * disposes the previous handler.
     */
    private ScrollHandler scrollHandler;

    private FocusManager focusManager;

    /**
     * Panel coordinates where the current selection drag began, or -1 before one starts;
     * mouseDragged tests only the x part, and mouseReleased resets only that part.
     */
    private int selectionStartY;

    private int selectionStartX;

    /**
     * Last mouse position seen during a scroll drag; a dragLastX of -1 means the next drag event
     * only records a position and does not scroll.
     */
    private int dragLastY;

    private int dragLastX;

    /**
     * Button code for drag scrolling as matchesButton reads it: 0 left, 1 right, -1 none. It
     * defaults to right, and the scrollButton property can change it.
     */
    private int scrollButton;

    /**
     * Button code for drag selection, same coding as scrollButton; defaults to left.
     */
    private int selectButton;

    int layoutMode;

    /**
     * The width the panel last laid the document out at.
     */
    int prefixX;

    /**
     * Set only when the heavy property is true; the panel then sits inside this AWT container, and
     * TheFactory makes combo popups heavyweight when it is non-null.
     */
    Panel heavyContainer = null;

    ThePilot pilot;

    /**
     * Draws the document and holds the current scroll offset; the mouse and focus listeners are
     * attached to it rather than to this view.
     */
    DocViewPanel panel;

    /**
     * Null when the view was built with mode 2; the two bars are always created or skipped
     * together.
     */
    JScrollBar horizontalScrollBar;

    JScrollBar verticalScrollBar;

    CSSLayout layout;

    DDocument document;

    /**
     * Checks a drag's modifiers against a configured button code. Code 0 accepts button 1 or no
     * modifiers at all, code 1 accepts button 3, and a negative code never matches. With the
     * defaults, a drag holding buttons 1 and 3 together matches the scroll button, which
     * mouseDragged tests first.
     */
    private boolean matchesButton(int mouseButton, InputEvent e) {
        if (mouseButton < 0)
            return (false);
        int mods = e.getModifiers();
        if (mouseButton == 0 && (mods == 0 || (mods & InputEvent.BUTTON1_MASK) != 0))
            return true;
        else
        if (mouseButton == 1 && (mods & InputEvent.BUTTON3_MASK) != 0)
            return true;
        return false;
    }

    /** ************************************************************** */
    /** ** MouseListener interface methods */
    /** ************************************************************** */
    public void mouseExited(MouseEvent e) {
		// Forgets the drag position, so dragging again after re-entering starts without a jump.
		dragLastX = -1;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
		// Ends both a scroll drag and a selection drag; the next drag starts fresh from its own
		// first event.
		dragLastX = -1;
        selectionStartX = -1;
    }

    public void mousePressed(MouseEvent e) {
        // make sure we have focus
        panel.requestFocus();
		// Only a left-button press drops the current selection; a right press keeps it.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			layout.clearSelection();	
		}
    }

    public void mouseClicked(MouseEvent e) {
    }

    /** ************************************************************** */
    /** ** MouseMotionListener interface methods */
    /** ************************************************************** */
    public void mouseDragged(MouseEvent e) {
		if (matchesButton(scrollButton, e)) {
			// the first time we enter here, dragLastX == -1, to avoid a false jump, we don't do anything.
			if (dragLastX >= 0) {
				// Moves the view against the mouse: with scrollX 100, dragLastX 50 and the mouse
				// now at x 40, the new x is 100 + 50 - 40 = 110, so dragging left scrolls right.
				// setScrollPosition clamps the result.
				setScrollPosition(panel.getScrollX() + dragLastX - e.getX(), panel.getScrollY() + dragLastY - e.getY());
			}
			dragLastX = e.getX();
			dragLastY = e.getY();
		} else if (matchesButton(selectButton, e)) {
			// The first select drag event only records the anchor; each later one extends the
			// selection from it.
			if (selectionStartX >= 0) {
				int mouseY = e.getY();
				int oldScrollY = panel.getScrollY();
				// Dragging above or below the panel scrolls by one vertical scroll bar unit for
				// each drag event.
				if(mouseY < panel.getLocation().y) {
					this.setScrollPosition(panel.getScrollX(), panel.getScrollY()-verticalScrollBar.getUnitIncrement());
				}
				else if(mouseY > (panel.getLocation().y + panel.getSize().height)) {
					this.setScrollPosition(panel.getScrollX(), panel.getScrollY()+verticalScrollBar.getUnitIncrement());
				}
				// Shifts the anchor by the scroll just made so it stays on the same document
				// point: scrolling down by 16 moves the anchor 16 pixels up in panel coordinates.
				selectionStartY += oldScrollY - panel.getScrollY();
				// Both ends are panel coordinates; the current scroll offset is passed along with
				// them.
				layout.setSelection(selectionStartX, selectionStartY, e.getX(), mouseY, panel.getScrollX(), panel.getScrollY());
			} else {
				selectionStartX = e.getX();
				selectionStartY = e.getY();
			}
		}
		
	}

    public void mouseMoved(MouseEvent e) {
    }

    /** ************************************************************** */
    /** ** AdjustmentListener */
    /** ************************************************************** */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Copies every scroll bar change to the panel, including changes caused by setValue in
        // setScrollPosition.
        panel.setScrollPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
    }

    /** ************************************************************** */
    /** ** DocumentView interface */
    /** ************************************************************** */
    public boolean doesAutoRepaint() {
        // Always true; setAutoRepaint ignores its argument.
        return (true);
    }

    public void setAutoRepaint(boolean state) {
    }

    public void endAutoLayout() {
        // beginAutoLayout sets both spacing and padding to 2, but this resets only spacing to 0,
        // so padding stays at 2.
        panel.spacing = 0;
    }

    public void beginAutoLayout() {
        panel.spacing = 2;
        panel.padding = 2;
    }

    /** ************************************************************** */
    /** ** CSSLayoutListener */
    /** ************************************************************** */
    public void reqClear() {
        // Resets the view for a new document: it removes all child widgets, such as the form
        // controls and embedded containers that TheFactory adds, zeroes the scroll offset
        // including the last-seen values, and moves the bars back to 0.
        panel.removeAll();
        panel.setScrollX(0);
        panel.setScrollY(0);
        panel.lastScrollX = panel.lastScrollY = 0;
        if (verticalScrollBar != null) {
            verticalScrollBar.setValue(0);
            horizontalScrollBar.setValue(0);
        }
    }

    public void reqRepaint(int x, int y, int w, int h) {
        // The layout passes document coordinates; subtracting the scroll offset gives panel
        // coordinates, so a box at y 500 with scrollY 400 repaints at panel y 100.
        panel.repaint(x - panel.getScrollX(), y - panel.getScrollY(), w, h);
    }

    public void reqRepaint() {
        panel.repaint();
    }

    public void reqReflow() {
        // A hidden view skips the reflow request entirely.
        if (isVisible()) {
            panel.revalidate();
            panel.repaint();
        }
    }

    public void setCursor(int cursorType) {
        // cursorType is a java.awt.Cursor constant; the panel cursor is set only when it changes.
        if (cssCursorEnabled) {
            Cursor curs = Cursor.getPredefinedCursor(cursorType);
            if (curs != null && curs != panel.getCursor()) {
                panel.setCursor(curs);
            }
        }
    }

    public boolean isVisibleOnScreen(int x, int y) {
        // check x,y against the visible part of the document
        Point scr = new Point();
        getScrollPosition(scr);
        Dimension dim = new Dimension();
        getViewDimension(dim);
        // Both edges count as visible: with scroll 0,0 and an 800 by 600 panel, x from 0 to 800
        // and y from 0 to 600 pass.
        if (x >= scr.x && x <= scr.x + dim.width && y >= scr.y && y <= scr.y + dim.height) {
            return true;
        } else {
            return false;
        }
    }

    public Dimension getDocumentDimension(Dimension dim) {
        dim.width = layout.getWidth();
        dim.height = layout.getHeight();
        return dim;
    }

    public Dimension getViewDimension(Dimension dim) {
        Dimension sz = panel.getSize();
        dim.width = sz.width;
        dim.height = sz.height;
        return dim;
    }

    public Point getScrollPosition(Point pt) {
        pt.x = panel.getScrollX();
        pt.y = panel.getScrollY();
        return pt;
    }

    public void setScrollPosition(int x, int y) {
        // With bars, setValue clamps each value to the bar's range and the panel takes the clamped
        // values. setValue may also fire adjustmentValueChanged, which applies the same position.
        if (verticalScrollBar != null) {
            horizontalScrollBar.setValue(x);
            verticalScrollBar.setValue(y);
            panel.setScrollPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
        } else {
            // Without bars, each coordinate is clamped to 0 through document size minus panel
            // size, or to 0 when the document is smaller: a 1000-wide layout in a 400-wide panel
            // allows x from 0 to 600.
            int dx = layout.getWidth() - panel.getSize().width;
            if (dx < 0)
                dx = 0;
            int dy = layout.getHeight() - panel.getSize().height;
            if (dy < 0)
                dy = 0;
            if (x < 0)
                x = 0;
            else if (x >= dx)
                x = dx;
            if (y < 0)
                y = 0;
            else if (y >= dy)
                y = dy;
            panel.setScrollPosition(x, y);
        }
    }

    /**
     * Passes a requested scroll position on to the panel.
     */
    public void setPreScrollPosition(int x, int y) {
        panel.requestScrollTo(x, y);
    }
    
    /** ************************************************************** */
    /** ** EventListener implementation */
    /** ************************************************************** */
    /**
     * Get Document UI events for scrolling and keyboard navigation.
     */
    public void handleEvent(Event evt) {
        // Only DOMUIEvents are expected here, from the focus and keydown listeners the constructor
        // registers; the cast relies on that.
        DOMUIEvent de = (DOMUIEvent)evt;
        ScrollHandler sh = getScrollHandler();
        // Focus carries a position and is forwarded as a positional scroll request. KEYDOWN is the
        // type DomEventAdapter gives to KEY_PRESSED.
        if (de.getTypeId() == DOMEvent.FOCUS) {
            sh.scrollRequest(de.getPosX(), de.getPosY());
        } else if (de.getTypeId() == DOMEvent.KEYDOWN) {
            // A keydown whose default was cancelled by a DOM handler is left alone, as is one from
            // a form control. This keeps arrows and Ctrl+A inside a field working on the field and
            // not on the page.
            if (de.isDefaultCancelled())
                return;
            else if (de.getObjectPainter() != null)
                return; 

            // Key codes are the AWT virtual key codes DomEventAdapter copies; the ScrollHandler
            // interprets the numbers passed to scrollRequest.
            switch((int)de.getKeyCode()) {
            case 37: // left arrow
                sh.scrollRequest(3);
                break;
            case 39: // right arrow
                sh.scrollRequest(4);
                break;
            case 38: // up arrow
                sh.scrollRequest(1);
                break;
            case 40: // down arrow
                sh.scrollRequest(2);
                break;
            case 36: // home
                sh.scrollRequest(7);
                break;
            case 35: // end
                sh.scrollRequest(8);
                break;
            case 33: // page up
                sh.scrollRequest(5);
                break;
            case 34: // page down
                sh.scrollRequest(6);
                break;
            case 107: // numpad plus
                // Each press changes the zoom by 16 layout units; no bound is applied here.
                layout.setZoom(layout.getZoom()+16);
                break;
            case 109: // numpad minus
                layout.setZoom(layout.getZoom()-16);
                break;
            case 65: // A
                if(de.getCtrlKey())
                    layout.setSelectionAll();
                break;
            case 88: // X
            // Ctrl+X falls through to the Ctrl+C case and only copies, without removing the text.
            // A null or empty selection leaves the clipboard untouched.
            case 67: // C
                if(de.getCtrlKey())
                {
					String selectedText = pilot.getSelectedText();
					if (selectedText != null && selectedText.length() > 0) {
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						StringSelection selection = new StringSelection(selectedText);
						clipboard.setContents(selection, selection);
					}
                }
                break;
            }
        }
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    public void setFocusManager(FocusManager focusManager) {
        this.focusManager = focusManager;
        // The layout is handed the same manager, so layout must already be set before this is
        // called.
        this.layout.setFocusManager(focusManager);
    }

    public ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    public void setScrollHandler(ScrollHandler scrollHandler) {
        // The old handler is disposed before it is replaced; the first call, from the constructor,
        // finds none.
        if (this.scrollHandler != null) {
            this.scrollHandler.dispose();
        }
        this.scrollHandler = scrollHandler;
    }

    /**
     * Mode 2 builds the view without scroll bars, and any other mode adds them. Fields are set
     * before anything else because setFocusManager uses layout and the property reads below
     * override these defaults.
     */
    DocView(ThePilot pilot, CSSLayout layout, int mode) {
        layoutMode = 1;
        selectButton = 0;
        scrollButton = 1;
        dragLastX = -1;
        dragLastY = -1;
        selectionStartX = -1;
        selectionStartY = -1;
        cssCursorEnabled = true;
        this.pilot = pilot;
        document = (DDocument) pilot.getDocument();
        this.layout = layout;
        // Focus events reach handleEvent, which asks the scroll handler to bring the focused
        // position into view.
        pilot.addPersistentDOMEventListener("focus", this, false);

        setLayout(new BorderLayout());
        setOpaque(true);

        panel = new DocViewPanel(this);
        if (mode != 2) {
            verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
            horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            // The bar maxima start at the layout's size at construction time.
            horizontalScrollBar.setMaximum(layout.getWidth());
            verticalScrollBar.setMaximum(layout.getHeight());
        }

        panel.addMouseMotionListener(this);
        panel.addMouseListener(this);
        panel.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                pilot.firePropertyChange("focus", null, "lost");
            }

            public void focusGained(FocusEvent e) {
                pilot.firePropertyChange("focus", null, "gained");
            }
        });

        // Boolean.getBoolean reads the system property and is true only for the text "true",
        // ignoring case.
        boolean bHeavy = Boolean.getBoolean("ice.pilots.html4.swing.heavy");
        if (bHeavy) {
            heavyContainer = new HeavyContainer();
            heavyContainer.setLayout(new BorderLayout());
            add(heavyContainer, BorderLayout.CENTER);
            heavyContainer.add(panel);
        } else {
            add(panel, BorderLayout.CENTER);
        }

        if (verticalScrollBar != null) {
            add(verticalScrollBar, BorderLayout.EAST);
            add(horizontalScrollBar, BorderLayout.SOUTH);
            verticalScrollBar.addAdjustmentListener(this);
            horizontalScrollBar.addAdjustmentListener(this);
        }
        layout.addCSSLayoutListener(this);

        // Values other than left, right or none for the button properties keep the defaults as
        // well.
        try {
            String cursorMode = System.getProperty("ice.pilots.html4.cssCursor");
            if (cursorMode != null && cursorMode.equalsIgnoreCase("false")) {
                cssCursorEnabled = false;
            }

            // Matching is exact and case-sensitive, and gives the codes that matchesButton
            // expects.
            String sbutton = System.getProperty("ice.pilots.html4.selectButton");
            if (sbutton != null) {
                if (sbutton.equals("left")) {
                    selectButton = 0;
                } else if (sbutton.equals("right")) {
                    selectButton = 1;
                } else if (sbutton.equals("none")) {
                    selectButton = -1;
                }
            }

            String scbutton = System.getProperty("ice.pilots.html4.scrollButton");
            if (scbutton != null) {
                if (scbutton.equals("left")) {
                    scrollButton = 0;
                } else if (scbutton.equals("right")) {
                    scrollButton = 1;
                } else if (scbutton.equals("none")) {
                    scrollButton = -1;
                }
            }
        } catch (Exception e) {
            // we had a security exception on initialisation,
            // keep the defaults
        }
        // The FocusManager listens for keydown and mousedown, and it is registered before this
        // view's own keydown listener, which is added last.
        FocusManager focusManager = new FocusManager(this.document, layout);
        setFocusManager(focusManager);
        pilot.addPersistentDOMEventListener("keydown", getFocusManager(), false);
        pilot.addPersistentDOMEventListener("mousedown", getFocusManager(), false);

        String scrollMode = null;
        try {
            scrollMode = System.getProperty("ice.browser.scroll");
        } catch (RuntimeException e) {
        }

        // Smooth scrolling is chosen only when ice.browser.scroll equals smooth in any case;
        // otherwise, or if the read failed, the default handler is used.
        if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) {
            setScrollHandler(new SmoothScrollHandler(this));
        } else {
            setScrollHandler(new DefaultScrollHandler(this));
        }
        pilot.addPersistentDOMEventListener("keydown", this, false);
    }

}
