package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Implements the textarea element. Every edit updates the element's value, and a change event
 * fires when focus leaves with a text that differs from the one at focus gain.
 */
class TextAreaControl extends TextArea
			implements FormComponent, EventListener, TextListener, FocusListener, ObjectPainter {

    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // Without a box, the control keeps its place until one is set.
        if (box != null) {
            Point absPt = new Point(0,0);
            // The box position is in document coordinates; subtracting the scroll offset gives
            // pane coordinates.
            box.findAbsolutePosition(absPt);
            setLocation(absPt.x-fudgeX, absPt.y-fudgeY) ;
        }
    }
    public void draw (Graphics g) {
        // Only draw an outline while the component itself is hidden
        if (isVisible()) { return; }  // nothing to do
        // Uses the size cached in addNotify; before that, both are 0.
        g.setColor(Color.lightGray) ;
        g.drawRect( 0, 0, width-1, height-1 ) ;
    }
    //-------------------------------------------------------------------------
    public void addNotify() {
        super.addNotify() ;
        // The preferred size depends on the peer and font, which exist only after addNotify. It is
        // cached for getWidth and getHeight.
        Dimension dim = getPreferredSize() ;
        width = dim.width ;  height = dim.height ;
        setSize(width,height) ;
    }
    private int height = 0 ;
    /**
     * Returns the cached preferred height, not the current component size; it is 0 before
     * addNotify.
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
  	    textAreaElement.removeEventListener ("focus", this, false) ;
  	    textAreaElement.removeEventListener ("blur", this, false) ;
  	    textAreaElement.removeEventListener ("attrModified", this, false) ;

  	    Container parent = getParent () ;
  	    if (parent != null)
  		    parent.remove (this);
    }

    public void handleEvent (Event ev) {
    	String type = ev.getType() ;
    	// Focus moved on the element is mirrored into the component; blur returns focus to the
    	// enclosing pane.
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
        // Each edit writes the value at once; the change event waits for focus loss.
        textAreaElement.setValue(getText()) ;
    }
    private String focusText ;
    public void focusGained(FocusEvent ev) {
        // Only the first gain after a full loss records the text, so a return from a temporary
        // loss keeps it.
        if (focusText == null) focusText = getText() ;
    }
    public void focusLost(FocusEvent ev) {
        // A temporary loss keeps the text of the focus gain.
        if (ev.isTemporary()) return ;
        if (!getText().equals(focusText))
            textAreaElement.dispatchChange() ;
        // Cleared so the next gain records afresh.
        focusText = null ;
    }

    ///////////// Private methods //////////////////////////////////////////////
    private DTextAreaElement textAreaElement ;
    /**
     * An equal value is not set again, so no text event echoes it back to the element.
     */
    private void updateFromElement() {
        setEditable( ! textAreaElement.getReadOnly() );
        String val = textAreaElement.getValue() ;
        // A null value leaves the text as it is.
        if (val != null && ! val.equals(getText()))
            setText(val) ;
    }

  /**
  * Constructor. Missing or negative rows and cols give 2 rows and 20 columns.
  */
  TextAreaControl(DElement de) {
    super ();
    textAreaElement = (DTextAreaElement) de ;
    height = 0 ;

    int rows = de.getAttributeAsInt("rows") ;
    int cols = de.getAttributeAsInt("cols") ;
    if (rows < 0) rows = 2 ;
    if (cols < 0) cols = 20 ;
    setRows(rows) ;
    setColumns(cols) ;
    // The initial value is set before the text listener exists, so it is not written back.
    updateFromElement() ;
    // Shows the start of the text after setText.
    setCaretPosition(0) ;
    addTextListener(this) ;
    addFocusListener(this) ;

  	// Registered last, so no element event reaches a control that is not yet set up.
  	textAreaElement.addEventListener ("focus", this, false) ;
  	textAreaElement.addEventListener ("blur", this, false) ;
  	textAreaElement.addEventListener("attrModified", this, false) ;
  }
} // TextAreaControl
