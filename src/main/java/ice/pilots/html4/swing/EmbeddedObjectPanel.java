/*
 * Places a panel for an embedded object at its layout box's absolute position minus the scroll
 * offsets dx and dy; with no box it lands at (-dx, -dy).
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Point;

import javax.swing.JPanel;

class EmbeddedObjectPanel extends JPanel implements LocationSyncer {
    EmbeddedObject embeddedObject;
    EmbeddedObjectPanel(EmbeddedObject e) {
        embeddedObject = e;
    }
    public void syncLocation(int dx, int dy) {
        Point wp = new Point(0, 0);
        ObjectBox box = embeddedObject.getBox();
        if (box != null) {
            box.findAbsolutePosition(wp);
        }
        int x = wp.x;
        int y = wp.y;
        setLocation(x - dx, y - dy);
    }
}
