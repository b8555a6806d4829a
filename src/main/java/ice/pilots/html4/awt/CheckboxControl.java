/*
 * Wraps an AWT Checkbox around a DInputElement for checkbox and radio inputs, and keeps the
 * element's checked flag and the widget's state in step in both directions. The constructor copies
 * the element's checked and disabled state, then registers for focus, blur, attrModified and click
 * DOM events, which arrive in handleEvent. User toggles reach itemStateChanged, which writes the
 * state back to the element and dispatches a change. The layout positions the widget through
 * setBox and syncLocation. dispose undoes the listener registrations and detaches the widget from
 * its container.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Implements all checkbox and radio button form inputs.
 * Create seperate objects for each radio button
 */
class CheckboxControl extends Checkbox
			implements FormComponent, EventListener, ItemListener, ObjectPainter {


    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // box is null until setBox is called, so the widget stays where it is until then. The
        // location is the box's absolute position minus the fudge offsets: a box at (120,40) with
        // fudge (0,30) gives (120,10).
        if (box != null) {
            Point absPt = new Point(0,0);
            box.findAbsolutePosition(absPt);
            setLocation(absPt.x-fudgeX, absPt.y-fudgeY) ;
        }
    }
    /**
     * Uses the cached width and height fields; subtracting 1 keeps the rectangle inside a width by
     * height area.
     */
    public void draw (Graphics g) {
        // Only draw an outline while the component itself is hidden
        if (isVisible()) { return; }  // nothing to do
        g.setColor(Color.lightGray) ;
        g.drawRect( 0, 0, width-1, height-1 ) ;
    }
    //-------------------------------------------------------------------------
    public boolean isFocusTraversable() { return false; }
    /**
     * The preferred size is read after super.addNotify because the peer now exists. It is cached
     * in the fields that getWidth and getHeight return in place of Component's own values.
     */
    public void addNotify() {
        super.addNotify() ;
        Dimension dim = getPreferredSize() ;
        width = dim.width ;  height = dim.height ;
        setSize(width,height) ;
    }
    /**
     * Cached preferred height; it is 0 until addNotify runs.
     */
    private int height = 0 ;
    public int getHeight() { return height; }
    private int width = 0 ;
    public int getWidth() { return width; }
    private ObjectBox box ;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox objBox) {
        box = objBox ;
    }
    /**
     * Removes the four listeners the constructor added, with the same type and capture flag
     * (false), so each removal matches its registration.
     */
    public void dispose () {
  	    inputElement.removeEventListener ("focus", this, false) ;
  	    inputElement.removeEventListener ("blur", this, false) ;
  	    inputElement.removeEventListener ("attrModified", this, false) ;
  	    inputElement.removeEventListener ("click", this, false) ;

  	    Container parent = getParent () ;
  	    if (parent != null)
  		    parent.remove (this);
    }

    /**
     * Focus and blur move AWT focus to this control or to its parent container. attrModified
     * re-reads the checked and disabled flags. click toggles the widget.
     */
    public void handleEvent (Event ev) {
    	String type = ev.getType() ;
    	if (type.equals("focus")) requestFocus() ;
    	else if (type.equals("blur")) {
    	    Container parent = getParent () ;
      	    parent.requestFocus() ;
    	}
    	else if (type.equals("attrModified")) {
    	    setState(inputElement.getChecked());
    	    updateEnabled() ;
    	}
    	else if (type.equals("click")) {
    	    // setState does not fire an ItemEvent, so itemStateChanged is called directly to push
    	    // the new state to the element.
    	    setState(!getState());
    	    itemStateChanged(null);
    	}
    }
    /**
     * The event is consumed before super handles it, so listeners that super notifies see it as
     * already consumed.
     */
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


    ///////////// ItemListener methods /////////////////////////////////////////

    public void itemStateChanged(ItemEvent ev) {
        // Compares before writing, so no change is dispatched when the states already agree, as
        // after an attrModified update. Example: the element is checked and the user unchecks the
        // box, so false differs from true; the element is set to false and a change is dispatched.
        if (getState() != inputElement.getChecked()) {
            inputElement.setChecked(getState());
            inputElement.dispatchChange();


        }
    }

    ///////////// Private methods //////////////////////////////////////////////
    private DInputElement inputElement ;
    /**
     * Enabled is the inverse of the element's disabled flag.
     */
    private void updateEnabled() {
        setEnabled( ! inputElement.getDisabled() );
    }
    /**
     * The master Checkbox passed to the constructor; it is null for a plain checkbox.
     */
    private Checkbox groupCheckbox ;

  /**
  * Constructor for Checkbox and RadioButtons
  */
  CheckboxControl(DElement de, Checkbox master) {
    super ();
    inputElement = (DInputElement) de ;
    groupCheckbox = master;
    height = 0 ;

    // Initial state is copied before this listener is added, so this setState is not reported back
    // to the element.
    setState(inputElement.getChecked()) ;
    updateEnabled() ;
    addItemListener(this);

  	// All four registrations use capture false, matching the removals in dispose.
  	inputElement.addEventListener ("focus", this, false) ;
  	inputElement.addEventListener ("blur", this, false) ;
  	inputElement.addEventListener("attrModified", this, false) ;
  	inputElement.addEventListener ("click", this, false) ;
  }
} // CheckboxControl
