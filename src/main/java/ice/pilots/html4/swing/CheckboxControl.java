package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Check box view of a checkbox input. A user toggle sets the element's checked state and fires a
 * change event; a scripted change only updates the box.
 */
class CheckboxControl extends JCheckBox implements LocationSyncer, EventListener, ItemListener, ObjectPainter {

    public void syncLocation(int dx, int dy) {
        if (box != null) {
            Point wp = new Point(0, 0);
            box.findAbsolutePosition(wp);
            setLocation(wp.x - dx, wp.y - dy);
        }
    }

    /**
     * The JCheckBox paints itself; the layout draws nothing for it.
     */
    public void draw(Graphics g) {
    }

    public void addNotify() {
        super.addNotify();
        Dimension dim = getPreferredSize();
        // Sized to its preferred size once the peer exists.
        setSize(dim.width, dim.height);
    }

    public boolean isManagingFocus() { return true; }
    public boolean isFocusTraversable() {
        // Not focus-traversable when the java.version property starts with 1.3.
        return !System.getProperty("java.version").startsWith("1.3");
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox box) { this.box = box; }

    public void dispose() {
        element.removeEventListener("focus", this, false);
        element.removeEventListener("blur", this, false);
        element.removeEventListener("attrModified", this, false);
        Container parent = this.getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void handleEvent(Event evt) {
        if (evt.getType().equals("attrModified"))
            refreshFromElement();
        else if (evt.getType().equals("focus"))
            requestFocus();
        else if (evt.getType().equals("blur"))
            getParent().requestFocus();
    }

    public void itemStateChanged(ItemEvent e) {
        // Only a state that differs from the element is written back, so refreshes do not echo.
        if (isSelected() != element.getChecked()) {
            element.setChecked(isSelected());
            // The checked state is set first, so change listeners see the new state.
            element.dispatchChange();
        }
    }

    private void refreshFromElement() {
        setEnabled(! element.getDisabled());
        // setSelected fires an item event; itemStateChanged then finds the states equal and does
        // nothing.
        setSelected(element.getChecked());
    }

    private DInputElement element;
    CheckboxControl(DElement e) {
        this.element = (DInputElement)e;
        // Not opaque, so the document background shows around the box.
        setOpaque(false);
        // The initial state is read before the item listener exists, so it is not reported back.
        refreshFromElement();
        addItemListener(this);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
    }

}
