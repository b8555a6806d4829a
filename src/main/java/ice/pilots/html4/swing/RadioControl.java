/*
 * Keeps a Swing radio button and a DInputElement in step both ways. The element's attrModified,
 * focus and blur events come in through handleEvent, and attrModified reloads the enabled and
 * checked state through refreshFromElement. A selection change of the button comes in through
 * itemStateChanged and is written to the element. syncLocation places the button at its ObjectBox
 * position less the scroll offset. dispose removes the three listeners added in the constructor
 * and takes the button out of its parent.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Radio button view of a radio input. Buttons of one name share a ButtonGroup, which cannot
 * unselect a member directly; selecting the group's hidden button unchecks this one instead.
 */
class RadioControl extends JRadioButton implements LocationSyncer, EventListener, ItemListener, ObjectPainter {

    /**
     * Before setBox gives a box, the location is left as it is. Example: a box at (40, 300)
     * scrolled by (0, 100) puts the button at (40, 200).
     */
    public void syncLocation(int dx, int dy) {
        if (box != null) {
            Point wp = new Point(0, 0);
            box.findAbsolutePosition(wp);
            setLocation(wp.x - dx, wp.y - dy);
        }
    }

    /**
     * Draws nothing into the document's Graphics, since the button is shown as a component of its
     * own.
     */
    public void draw(Graphics g) {
    }

    /**
     * Once the button becomes displayable it takes its preferred size; its location is set
     * separately by syncLocation.
     */
    public void addNotify() {
        super.addNotify();
        Dimension dim = getPreferredSize();
        setSize(dim.width, dim.height);
    }

    public boolean isManagingFocus() { return true; }
    /**
     * Traversal is refused only when java.version starts with "1.3", such as "1.3.1"; "1.4.2"
     * allows it.
     */
    public boolean isFocusTraversable() {
        return !System.getProperty("java.version").startsWith("1.3");
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox box) { this.box = box; }

    /**
     * A null parent means the button was never added or was already removed.
     */
    public void dispose() {
        element.removeEventListener("focus", this, false);
        element.removeEventListener("blur", this, false);
        element.removeEventListener("attrModified", this, false);
        Container parent = this.getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    /**
     * A "blur" passes focus to the parent, so the button must still have a parent when blur
     * arrives.
     */
    public void handleEvent(Event evt) {
        if (evt.getType().equals("attrModified"))
            refreshFromElement();
        else if (evt.getType().equals("focus"))
            requestFocus();
        else if (evt.getType().equals("blur"))
            getParent().requestFocus();
    }

    /**
     * A user selection checks the element, which unchecks the others of its name in the form; a
     * button unselected by its group unchecks its element. Only the selection fires a change.
     */
    public void itemStateChanged(ItemEvent e) {
        // When refreshFromElement selects the button to match a checked element, the two states
        // already agree, so nothing is written back.
        if (isSelected() != element.getChecked()) {
            element.setChecked(isSelected());
            if (isSelected())
                element.dispatchChange();
        }
    }

    private void refreshFromElement() {
        setEnabled(! element.getDisabled());
        // A checked element selects the button, and the group then unselects its other member. An
        // unchecked element matters only while the button is still selected.
        if (element.getChecked())
            setSelected(true);
        else if (isSelected()) {
            if (hiddenGroupButton != null)
                hiddenGroupButton.setSelected(true);
            else
                setSelected(false);
        }
    }

    private DInputElement element;
    /**
     * When this is null, an unchecked element unselects the button directly.
     */
    private JRadioButton hiddenGroupButton;
    RadioControl(DElement e, JRadioButton hiddenGroupButton) {
        this.element = (DInputElement)e;
        this.hiddenGroupButton = hiddenGroupButton;
        setOpaque(false);
        // The state is read before addItemListener, so the initial selection is not reported back
        // to the element.
        refreshFromElement();
        addItemListener(this);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
    }

}
