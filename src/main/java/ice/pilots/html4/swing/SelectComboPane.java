/*
 * Shows a select element as a combo box backed by OptionComboModel. A user choice reaches the
 * element through the model's setSelectedItem. Element-side changes arrive through
 * onOptionSelectionChange and are mirrored with the model's updating flag set, so they are not
 * written back. DOM focus and blur move Swing focus, and attrModified refreshes the enabled state.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComboBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class SelectComboPane extends JComboBox implements DSelectElement.GuiObserver, EventListener, LocationSyncer, ObjectPainter {

    public void syncLocation(int dx, int dy) {
        if (box != null) {
            Point wp = new Point(0, 0);
            box.findAbsolutePosition(wp);
            int x = wp.x;
            int y = wp.y;
            setLocation(x - dx, y - dy);
        }
    }

    public void draw(Graphics g) {
    }

    public void addNotify() {
        super.addNotify();
        // sync size with a swing component
        Dimension dim = getPreferredSize();
        setSize(dim.width, dim.height);
        // Focus traversal from the combo box moves on to the parent panel.
        setNextFocusableComponent(this.getParent());
    }

    public boolean isManagingFocus() { return true; }

    public boolean isFocusTraversable() {
        return false;
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    /**
     * A non-null box rebuilds the model, picking up the element's current options and selection.
     */
    public void setBox(ObjectBox box) {
        this.box = box;
        if (box != null)
            rebuildModel();
    }


    public void dispose() {
        select.removeEventListener("focus", this, false);
        select.removeEventListener("blur", this, false);
        select.removeEventListener("attrModified", this, false);
        select.setGuiObserver(null);
        Container parent = this.getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void handleEvent(Event e) {
        String type = e.getType();
        // The type length picks the case before the exact string is compared.
        switch (type.length()) {
            case 4:
                if (type.equals("blur"))
                    this.getParent().requestFocus();
                break;
            case 5:
                if (type.equals("focus"))
                    this.requestFocus();

                break;
            case 12:
                if (type.equals("attrModified"))
                    refreshEnabled();
                break;
            default:
                break;
        }
    }

    public void onOptionSelectionChange() {
        syncSelectionFromElement();
    }

    private void refreshEnabled() {
        setEnabled(! select.getDisabled());
    }


    private void syncSelectionFromElement() {
        // setSelectedIndex passes the item to the model's setSelectedItem, which updating turns
        // into a no-op; an index of -1 or past the item count leaves the combo box unchanged.
        model.updating = true;
        int index = select.getSelectedIndex();
        if (index >= 0 && index < getItemCount())
            setSelectedIndex(index);
        model.updating = false;
    }


    private OptionComboModel model;
    private void rebuildModel() {
        model = new OptionComboModel(select);
        setModel(model);
        refreshEnabled();
        // The new model starts with updating true, so setModel cannot push a selection to the
        // element; the flag is cleared here, and the sync that follows sets it again around its
        // own select.
        model.updating = false;
        syncSelectionFromElement();
    }

    private DSelectElement select;
    SelectComboPane(DElement e) {
        this.select = (DSelectElement)e;

        rebuildModel();

        e.addEventListener("focus", this, false);
        e.addEventListener("blur", this, false);
        e.addEventListener("attrModified", this, false);

        select.setGuiObserver(this);
    }
}
