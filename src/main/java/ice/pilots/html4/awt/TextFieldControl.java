package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Implements the text, password and file inputs. Every edit updates the element's value, and a
 * change event fires when focus leaves with a text that differs from the one at focus gain.
 */
class TextFieldControl extends TextField
			implements FormComponent, EventListener, TextListener, FocusListener, ObjectPainter {

    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // Without a box, the field stays where it is until one is set.
        if (box != null) {
            Point absPt = new Point(0,0);
            // Absolute document position; the scroll offset below turns it into pane coordinates.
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
    public void addNotify() {
        super.addNotify() ;
        // The preferred size needs the peer, so it is read here and cached for draw, getWidth and
        // getHeight.
        Dimension dim = getPreferredSize() ;
        width = dim.width ;  height = dim.height ;
        setSize(width,height) ;
    }
    private int height = 0 ;
    /**
     * The cached preferred height, not the live size; it is 0 before addNotify.
     */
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
    	    updateFromElement() ;
    	}
    }

    ///////////// TextListener and FocusListener methods ///////////////////////
    public void textValueChanged(TextEvent ev) {
        // Every keystroke writes the value; the change event fires only on focus loss.
        inputElement.setValue(getText()) ;
    }
    private String focusText ;
    public void focusGained(FocusEvent ev) {
        // A return from a temporary loss keeps the text recorded at the first gain.
        if (focusText == null) focusText = getText() ;
    }
    public void focusLost(FocusEvent ev) {
        // A temporary loss keeps the text of the focus gain.
        if (ev.isTemporary()) return ;
        if (!getText().equals(focusText))
            inputElement.dispatchChange() ;
        focusText = null ;
    }

    ///////////// Private methods //////////////////////////////////////////////
    private DInputElement inputElement ;
    /**
     * An equal value is not set again, so no text event echoes it back to the element.
     */
    private void updateFromElement() {
        setEditable( ! inputElement.getReadOnly() );
        // Disabled turns the whole field off; read-only only stops editing.
        setEnabled( ! inputElement.getDisabled() );
        String val = inputElement.getValue() ;
        // A null value leaves the text unchanged.
        if (val != null && ! val.equals(getText()))
            setText(val) ;
    }

  /**
  * Constructor for text, password and file fields
  */
  TextFieldControl(DElement de) {
    super ();
    inputElement = (DInputElement) de ;
    height = 0 ;

    // A size of zero or below gives 20 columns.
    int columns = de.getAttributeAsInt("size") ;
    if (columns <= 0) columns = 20 ;
    setColumns(columns) ;
    // The initial value is set before the text listener exists, so it is not written back.
    updateFromElement() ;
    addTextListener(this) ;
    addFocusListener(this) ;

  	// Registered after setup, so element events find the field ready.
  	inputElement.addEventListener ("focus", this, false) ;
  	inputElement.addEventListener ("blur", this, false) ;
  	inputElement.addEventListener("attrModified", this, false) ;
  }
} // TextFieldControl
