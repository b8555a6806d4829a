/*
 * Listens on the document panel and on form-control widgets, converts each Swing mouse or key
 * event into a DOMUIEvent created by the factory's document, and hands it to the CSS layout. Mouse
 * coordinates are rebased onto the document panel by walking up the parent components, and the
 * scroll offset and screen position are attached to the event. copyModifiers both fills in keys
 * and buttons and performs the dispatch, so the dispatch methods call it after the position and
 * key codes are set. When the DOM cancels the default action, the Swing event is consumed.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Translate Swing mouse and key events to DOM events.
 * 
 */
public class DomEventAdapter implements MouseMotionListener, MouseListener, KeyListener {

    /**
     * Supplies the document, the layout and the DocView panel; set by the constructor and read on
     * every event.
     */
    protected TheFactory myfactory = null;

    /** ** MouseListener ** */
    public void mouseReleased(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    public void mousePressed(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    public void mouseExited(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    public void mouseEntered(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    public void mouseClicked(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    /** ** MouseMotionListener ** */
    public void mouseDragged(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    public void mouseMoved(MouseEvent e) {
        dispatchMouseEvent(e);
    }

    private void dispatchMouseEvent(MouseEvent e) {
        // createMouseEvent returns null for a click that is not a popup trigger, so a plain click
        // reaches the DOM only as its press and release.
        DOMUIEvent de = createMouseEvent(e);
        if (de == null)
            return;

        int type = de.getTypeId();
        int widgetX = de.getPosX();
        int widgetY = de.getPosY();

        // Map modifiers.
        copyModifiers(de, e);

        // consume the event only if DOM has cancelled
        if (de.isDefaultCancelled()) {
            e.consume();
        }
    }

    /**
     * Adds up the offsets of the source and its parents until the DocView panel is reached, so a
     * press at y 5 in a field placed at y 200 becomes y 205. A source outside the panel gets the
     * offsets of all its ancestors.
     */
    private int documentY(MouseEvent e) {
        int yloc = 0;
        Component c = e.getComponent();
        while (c != null && c != myfactory.docView.panel) {
            yloc += c.getLocation().y;
            c = c.getParent();
        }
        return e.getY() + yloc;
    }

    /**
     * Same parent walk as documentY, for the x axis.
     */
    private int documentX(MouseEvent e) {
        int xloc = 0;
        Component c = e.getComponent();
        while (c != null && c != myfactory.docView.panel) {
            xloc += c.getLocation().x;
            c = c.getParent();
        }
        return e.getX() + xloc;
    }

    private DOMUIEvent createMouseEvent(MouseEvent e) {
        DOMUIEvent de = null;
        int x = documentX(e);
        int y = documentY(e);
        // map the AWT event id to a DOM event type id; clicks create no DOM event
        int t = -1;
        // Drags and plain moves both map to MOUSEMOVE.
        switch (e.getID()) {
        case MouseEvent.MOUSE_MOVED:
            t = DOMEvent.MOUSEMOVE;
            break;
        case MouseEvent.MOUSE_PRESSED:
            t = DOMEvent.MOUSEDOWN;
            break;
        case MouseEvent.MOUSE_RELEASED:
            t = DOMEvent.MOUSEUP;
            break;
        case MouseEvent.MOUSE_CLICKED:
            // A click on the panel itself, rather than on a widget, gives the panel keyboard
            // focus.
            if (e.getSource() == myfactory.docView.panel) {
                myfactory.docView.panel.requestFocus();
            }
            break;
        case MouseEvent.MOUSE_ENTERED:
            t = DOMEvent.MOUSEOVER;
            break;
        case MouseEvent.MOUSE_EXITED:
            t = DOMEvent.MOUSEOUT;
            break;
        case MouseEvent.MOUSE_DRAGGED:
            t = DOMEvent.MOUSEMOVE;
            break;
        }
        // A popup trigger overrides the mapped type, so on a platform that triggers on press the
        // DOM sees CONTEXTMENU instead of MOUSEDOWN.
        if (e.isPopupTrigger())
            t = DOMEvent.CONTEXTMENU;
        if (t >= 0) {
            de = (DOMUIEvent)myfactory.theDocument.createDOMEvent(t);
            de.setPosX(x);
            de.setPosY(y);
            de.setScrollX(myfactory.docView.panel.getScrollX());
            de.setScrollY(myfactory.docView.panel.getScrollY());
            // Client coordinates are the panel-relative position; the scroll offset is stored
            // separately.
            de.setClientCoords(x, y);
            // Screen coordinates are set only for a showing component; any exception while
            // computing them leaves them unset.
            try {
                Component c = e.getComponent();
                if (c.isShowing()) {
                    Point sxy = c.getLocationOnScreen();
                    de.setScreenCoords(sxy.x + e.getX(), sxy.y + e.getY());
                }
            } catch (Exception ex) {
            }
        }
        return de;
    }

    /** ** KeyListener ** */
    public void keyReleased(KeyEvent e) {
        dispatchKeyEvent(e);
    }

    public void keyPressed(KeyEvent e) {
        dispatchKeyEvent(e);
    }

    public void keyTyped(KeyEvent e) {
        dispatchKeyEvent(e);
    }

    /*
     * Forward a key event to the DOM; the Swing event is consumed when the
     * DOM cancels the default action.
     */
    void dispatchKeyEvent(KeyEvent e) {
        // KEY_TYPED keeps the KEYPRESS default, KEY_PRESSED becomes KEYDOWN and KEY_RELEASED
        // becomes KEYUP.
        int t = DOMEvent.KEYPRESS;
        if (e.getID() == KeyEvent.KEY_PRESSED)
            t = DOMEvent.KEYDOWN;
        else if (e.getID() == KeyEvent.KEY_RELEASED)
            t = DOMEvent.KEYUP;
        DOMUIEvent de = (DOMUIEvent)myfactory.theDocument.createDOMEvent(t);

        // Map virtual keycode.
        int kc = e.getKeyCode();
        de.setKeyCode(kc);
        // AWT reports CHAR_UNDEFINED here for keys with no character, and KEY_TYPED events carry
        // keyCode VK_UNDEFINED.
        char kchar = e.getKeyChar();
        de.setCharCode(kchar);

        // Map modifiers.
        copyModifiers(de, e);

        // consume the event only if DOM has cancelled
        if (de.isDefaultCancelled()) {
            e.consume();
        }
    }

    /** ** in all events ** */
    protected void copyModifiers(DOMUIEvent de, InputEvent e) {
        de.setAltKey(e.isAltDown());
        de.setCtrlKey(e.isControlDown());
        de.setShiftKey(e.isShiftDown());

        int mods = e.getModifiers();
        // Only the lowest pressed button is recorded, as 0, 1 or 2 for buttons 1, 2 and 3; with
        // none pressed the button stays as created.
        if ((mods & InputEvent.BUTTON1_MASK) != 0)
            de.setButton((short) 0);
        else if ((mods & InputEvent.BUTTON2_MASK) != 0)
            de.setButton((short) 1);
        else if ((mods & InputEvent.BUTTON3_MASK) != 0)
            de.setButton((short) 2);
        // A form control as the source marks the event, a scroll pane's control through the view
        // inside it. DocView ignores keydowns marked this way.
        Component c = e.getComponent();
        if (c.getParent() instanceof JViewport)
            c = c.getParent().getParent();
        if (c instanceof ObjectPainter) {
            de.setObjectPainter((ObjectPainter) c);
        }

        // The DOM dispatch happens here, so callers read isDefaultCancelled only after this
        // returns.
        myfactory.cssLayout.handleEvent(de);
    }

    /** ** Register listeners for keyboard and mouse input ** */
    void registerComponent(Component comp) {
        if (comp == null) {
            return;
        }

        // TextAreaPane instances get no key listener here; TheFactory passes the adapter to their
        // constructor instead.
        if (!(comp instanceof TextAreaPane)) { // for now, still the
            // original provider
            // handles events for
            // TextAreas...
            comp.addKeyListener(this);
        }
        // For a scroll pane, mouse listeners go on the view inside it, while the key listener
        // added above stays on the pane.
        if (comp instanceof JScrollPane) {
            comp = ((JScrollPane) comp).getViewport().getView();
        }
        comp.addMouseMotionListener(this);
        comp.addMouseListener(this);
    }

    protected DomEventAdapter(TheFactory f) {
        myfactory = f;
    }

}
