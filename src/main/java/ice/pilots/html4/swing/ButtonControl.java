/*
 * Swing push button that shows a button input element in the document pane and follows its
 * attributes. The constructor fills the label and enabled state from the element, then listens on
 * it for attrModified, focus and blur. attrModified refreshes the label, focus moves Swing focus
 * to the button, and blur hands focus to the parent. syncLocation puts the button at its box's
 * absolute position less the given offsets, and dispose drops the listeners before leaving the
 * parent.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Push button view of a submit, reset or plain button input. The press reaches the element as a
 * DOM click through the layout, and the element submits or resets its form.
 */
class ButtonControl extends JButton implements LocationSyncer, EventListener, ObjectPainter {

    public void syncLocation(int dx, int dy) {
        if (box != null) {
            Point wp = new Point(0, 0);
            box.findAbsolutePosition(wp);
            setLocation(wp.x - dx, wp.y - dy);
        }
    }

    public void draw(Graphics g) {
    }

    public void addNotify() {
        super.addNotify();
        Dimension dim = getPreferredSize();
        // Each time the button becomes displayable it takes its preferred size.
        setSize(dim.width, dim.height);
    }

    public boolean isManagingFocus() { return true; }
    public boolean isFocusTraversable() {
        // Traversal is off only when java.version starts with "1.3": "1.3.1" gives false, "1.4.2"
        // gives true.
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

    /**
     * The label is the value attribute, or "Submit"/"Reset" for those types without one. A new
     * label changes the size, so the box is laid out again.
     */
    private void refreshFromElement() {
        setEnabled(! element.getDisabled());
        String label = element.getValue();
        if (label == null) {
            if (type.equals("submit")) label = "Submit";
            else if (type.equals("reset")) label = "Reset";
            else label = "";
        }
        // Size and reflow change only when the text does: a submit input with no value gets
        // "Submit" once, and a later attrModified that keeps it costs no reflow.
        if (! label.equals(getText())) {
            setText(label);
            Dimension dim = getPreferredSize();
            setSize(dim.width, dim.height);
            // With no box yet, only the button's own size changes.
            if (box != null) {
                box.invalidate();
                box.reqReflow();
            }
        }
    }

    private DInputElement element;
    private String type;
    ButtonControl(DElement e, String type) {
        this.element = (DInputElement)e;
        this.type = type;
        // Runs before the listeners exist and before any box is set, so the first label sizes the
        // button without a reflow.
        refreshFromElement();
        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
    }

}
