/*
 * Hosts the AWT component of an embedded object in a Panel and moves it to the position of that
 * object's layout box. Every resize re-validates the panel, so its children are laid out again at
 * once.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Panel;
import java.awt.Point;

/**
* Panel that holds the component of an embedded object.
*/
class EmbeddedPanel extends Panel
            implements FormComponent
{
    ///////////// FormComponent methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // The box is read from the embedded object on each call; while it is null, the panel keeps
        // its location.
        ObjectBox box = embeddedObject.getBox() ;
        if (box != null) {
            Point absPt = new Point(0,0);
            box.findAbsolutePosition(absPt);
            setLocation(absPt.x-fudgeX, absPt.y-fudgeY) ;
        }
    }
    //-------------------------------------------------------------------------
    public void setSize(int xx, int yy) {
 		super.setSize(xx,yy) ;
 		// Validating right after resizing makes the layout manager position the children for the
 		// new size.
 		validate() ; // invokes layout on all subcomponents
 	}

    EmbeddedObject embeddedObject ;
    EmbeddedPanel (EmbeddedObject eo) {
    	embeddedObject = eo ;
    }
} // class EmbeddedPanel
