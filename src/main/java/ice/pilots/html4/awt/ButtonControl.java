package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Implements the submit, reset and plain button inputs. The press goes to the layout as DOM mouse
 * events; the element's click then submits or resets the form.
 */
class ButtonControl extends Button
			implements FormComponent, EventListener, ObjectPainter {

    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        if (box != null) {
            Point absPt = new Point(0,0);
            box.findAbsolutePosition(absPt);
            setLocation(absPt.x-fudgeX, absPt.y-fudgeY) ;
        }
    }
    public void draw (Graphics g) {
        // Only draw an outline while the component itself is hidden
        if (isVisible()) { return; }  // nothing to do
        g.setColor(Color.lightGray) ;
        g.drawRect( 0, 0, width-1, height-1 ) ;
    }
    //-------------------------------------------------------------------------
    public boolean isFocusTraversable() { return false; }
    public void addNotify() {
        super.addNotify() ;
        Dimension dim = getPreferredSize() ;
        width = dim.width ;  height = dim.height ;
        setSize(width,height) ;
    }
    private int height = 0 ;
    public int getHeight() { return height; }
    private int width = 0 ;
    public int getWidth() { return width; }
    private ObjectBox box ;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox objBox) {
        box = objBox ;
    }
    public void dispose () {
  	    inputElement.removeEventListener ("focus", this, false) ;
  	    inputElement.removeEventListener ("blur", this, false) ;
  	    inputElement.removeEventListener ("attrModified", this, false) ;

  	    Container parent = getParent () ;
  	    if (parent != null)
  		    parent.remove (this);
    }

    public void handleEvent (Event ev) {
    	String type = ev.getType() ;
    	if (type.equals("focus")) requestFocus() ;
    	else if (type.equals("blur")) {
    	    Container parent = getParent () ;
      	    parent.requestFocus() ;
    	}
    	else if (type.equals("attrModified")) {
    	    updateLabel() ;
    	}
    }
    protected void processKeyEvent(KeyEvent k) {
        // Swallow this event
        k.consume() ;
        super.processKeyEvent(k) ;
    }
    protected void processMouseEvent(MouseEvent m) {
        // Swallow this event
        m.consume() ;
        super.processMouseEvent(m) ;
    }

    ///////////// Private methods //////////////////////////////////////////////
    private DInputElement inputElement ;
    private String buttonType ;
    /**
     * The label is the value attribute, or "Submit"/"Reset" for those types without one. A new
     * label changes the size once the peer exists, so the box is laid out again.
     */
    private void updateLabel() {
        setEnabled( ! inputElement.getDisabled() );
        String label = inputElement.getValue() ;
        if (label == null) {
            if (buttonType.equals("submit")) label = "Submit" ;
            else if (buttonType.equals("reset")) label = "Reset" ;
            else label = "" ;
        }
        if (! label.equals(getLabel())) {
            setLabel(label) ;
            if (isDisplayable()) {
                Dimension dim = getPreferredSize() ;
                width = dim.width ;  height = dim.height ;
                setSize(width,height) ;
            }
            if (box != null) {
                box.invalidate();
                box.reqReflow();
            }
        }
    }

  /**
  * Constructor for submit, reset and plain buttons
  */
  ButtonControl(DElement de, String type) {
    super ();
    inputElement = (DInputElement) de ;
    buttonType = type ;
    updateLabel() ;

  	inputElement.addEventListener ("focus", this, false) ;
  	inputElement.addEventListener ("blur", this, false) ;
  	inputElement.addEventListener("attrModified", this, false) ;
  }
} // ButtonControl
