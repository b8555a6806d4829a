/*
 * Turns AWT mouse, key and focus events from the document pane and the form controls into DOM UI
 * events, and hands them to the factory's CSSLayout. Mouse positions are converted to
 * document-pane coordinates by summing component offsets. Alt, ctrl, shift and the mouse button
 * are copied from the AWT event. If a handler cancels the DOM default, the AWT event is consumed.
 * The relay reads the factory's docView, document and layout on every event, so createDocView must
 * have set them before events arrive.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
* InputEventRelay for AWT.
* Captures AWT input events and delivers them as DOM events to the layout.
*/
class InputEventRelay
        implements MouseMotionListener,
                   MouseListener,
                   FocusListener,
                   KeyListener
{
	private TheFactory factory = null ;

    public void mouseReleased   (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mousePressed    (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mouseExited     (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mouseEntered    (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mouseClicked    (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mouseDragged    (MouseEvent event) { dispatchMouseEvent(event) ; }
    public void mouseMoved      (MouseEvent event) { dispatchMouseEvent(event) ; }
    /**
     * createMouseEvent returns null for clicks and for IDs with no DOM equivalent; those produce
     * no dispatch.
     */
    private void dispatchMouseEvent (MouseEvent mouseEvent) {
        DOMUIEvent dEvent = createMouseEvent (mouseEvent);
        if (dEvent == null)  return ;
        // Deliver event
        dEvent.getTypeId() ;
        dEvent.getPosX() ;
        dEvent.getPosY() ;
        dispatchWithModifiers(dEvent,mouseEvent) ;
        if (dEvent.isDefaultCancelled()) {
            mouseEvent.consume() ;
        }
    }
    /**
     * Sums the y offsets of the source component and each ancestor, stopping before the document
     * pane. Example: y=5 inside a control at y=100 directly in the pane gives 105.
     */
    private int computeDocY (MouseEvent mouseEvent) {
    	int sum = 0;
        // Add up the offsets that get to the document pane

        Component comp = mouseEvent.getComponent();
        while (comp != null) {
        	if (comp == factory.docView.docPane)  // crawled all the way to the top
        		break ;

            Point loc = comp.getLocation();
            sum += loc.y;

            Component parent = comp.getParent();
            comp = parent;
        }

        int y = mouseEvent.getY() + sum;     // convert from component-relative to doc-relative coords
        return y ;
    }
    /**
     * Same walk as computeDocY, along the x axis.
     */
    private int computeDocX (MouseEvent mouseEvent) {
    	int sum = 0;
        // Add up the offsets that get to the document pane

        Component comp = mouseEvent.getComponent();
        while (comp != null) {
        	if (comp == factory.docView.docPane)  // crawled all the way to the top
        		break ;

            Point loc = comp.getLocation();
            sum += loc.x;

            Component parent = comp.getParent();
            comp = parent;
        }

        int x = mouseEvent.getX() + sum;     // convert from component-relative to doc-relative coords
        return x ;
    }
    private DOMUIEvent createMouseEvent (MouseEvent mouseEvent) {
        DOMUIEvent dEvent = null;
        int x = computeDocX(mouseEvent) ;
        int y = computeDocY(mouseEvent) ;
        int eventType =-1 ;

        // MOUSE_CLICKED only gives focus to the pane when the pane itself is the source. Press and
        // release map to mousedown and mouseup, and both move and drag map to mousemove.
        switch (mouseEvent.getID()) {
          case MouseEvent.MOUSE_CLICKED:
            // a click on the document pane gives it the focus; no DOM event is made
            if (mouseEvent.getSource() == factory.docView.docPane) {
        		factory.docView.docPane.requestFocus() ;
            }
            break;

          case MouseEvent.MOUSE_PRESSED:
            eventType = DOMEvent.MOUSEDOWN; break;

          case MouseEvent.MOUSE_RELEASED:
            eventType = DOMEvent.MOUSEUP; break;

          case MouseEvent.MOUSE_MOVED:
          case MouseEvent.MOUSE_DRAGGED:
            eventType = DOMEvent.MOUSEMOVE; break;

          case MouseEvent.MOUSE_ENTERED:
            eventType = DOMEvent.MOUSEOVER; break;
          case MouseEvent.MOUSE_EXITED:
            eventType = DOMEvent.MOUSEOUT; break;
        }
        if (eventType >= 0) {
            dEvent = (DOMUIEvent) factory.document.createDOMEvent(eventType);
            dEvent.setPosX(x);	dEvent.setPosY(y);
            // Scroll values come from the pane's fields. Client coordinates are set to the same
            // document-relative x and y.
            dEvent.setScrollX(factory.docView.docPane.scrollX);
            dEvent.setScrollY(factory.docView.docPane.scrollY);
            dEvent.setClientCoords(x, y);
            // getLocationOnScreen needs a showing component, so screen coordinates are set only
            // then. Any exception leaves them unset.
            try {
	      		Component component = mouseEvent.getComponent() ;
	      		if ( component.isShowing() ) {
					Point scrPt = component.getLocationOnScreen();
	      			dEvent.setScreenCoords(scrPt.x+mouseEvent.getX(), scrPt.y+mouseEvent.getY()) ;
	      		}
            } catch (Exception e) { }
        }
        return dEvent;
    }

    public void keyReleased(KeyEvent keyEvent)
    { dispatchKeyEvent(DOMEvent.KEYUP, keyEvent); }
    public void keyPressed(KeyEvent keyEvent)
    { dispatchKeyEvent(DOMEvent.KEYDOWN, keyEvent); }
    public void keyTyped(KeyEvent keyEvent)
    { dispatchKeyEvent(DOMEvent.KEYPRESS, keyEvent); }
    /**
     * Every AWT key event becomes a DOM event carrying both the key code and the typed character.
     */
    private void dispatchKeyEvent(int eType, KeyEvent keyEvent) {
      DOMUIEvent dEvent = (DOMUIEvent) factory.document.createDOMEvent(eType);
      dEvent.setKeyCode(keyEvent.getKeyCode());
      dEvent.setCharCode(keyEvent.getKeyChar());
      dispatchWithModifiers(dEvent,keyEvent) ;
      if (dEvent.isDefaultCancelled()) {
         keyEvent.consume() ;
      }
    }

    public void focusLost(FocusEvent e)    { }
    /**
     * Focus gained on any attached component marks the pilot's context as active; focus loss is
     * ignored.
     */
    public void focusGained(FocusEvent e)  { factory.docView.pilot.getPilotContext().becameActive(); }

    private void dispatchWithModifiers (DOMUIEvent dEvent,InputEvent awtEvent) {
      dEvent.setAltKey(awtEvent.isAltDown());
      dEvent.setCtrlKey(awtEvent.isControlDown());
      dEvent.setShiftKey(awtEvent.isShiftDown());

			// The first set mask wins. Button 1 maps to 0, button 2 to 1 and button 3 to 2. An
			// event with no button bit, such as a key event, leaves the button unset.
			int modifiers = awtEvent.getModifiers() ;
	      	if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
         		dEvent.setButton((short) 0);
			} else if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
         		dEvent.setButton((short) 1);
			} else if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
         		dEvent.setButton((short) 2);
			}
			// When the source is a form control, it is passed along so the layout can tell which
			// control the event came from.
			if (awtEvent.getComponent() instanceof ObjectPainter) {
		   		dEvent.setObjectPainter((ObjectPainter) awtEvent.getComponent()) ;
			}
      factory.layout.handleEvent(dEvent);
    }
    /**
     * A null component is ignored, since the factory passes null for elements it makes no control
     * for.
     */
    void attachListeners(Component component)
    {
    	if (component == null)
    		return ;
        component.addKeyListener(this);
        component.addMouseMotionListener(this);
        component.addMouseListener(this);
        component.addFocusListener(this);
    }
    InputEventRelay(TheFactory factory) {
	this.factory = factory ;

    }

}
