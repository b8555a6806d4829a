/*
 * Shows a select element as a scrolling list sized to the given row count, with single or multiple
 * selection following the element's multiple flag. User selection changes reach the element
 * through valueChanged. Element-side changes arrive through onOptionSelectionChange and are copied
 * into the list with suppressEvents set, so the resulting list events are not sent back. DOM focus
 * and blur move Swing focus, and attrModified refreshes the list's enabled state.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class SelectListPane extends JScrollPane implements DSelectElement.GuiObserver, EventListener, LocationSyncer, ListSelectionListener, ObjectPainter {
    public void syncLocation(int dx, int dy) {
        // Without a layout box the pane stays where it is.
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
        Dimension dim = getPreferredSize();
        setSize(dim.width, dim.height);
    }

    public boolean isManagingFocus() { return true; }

    public boolean isFocusTraversable() {
        return false;
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox box) {
        // A non-null box rebuilds the list model so it shows the element's current options.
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

    private boolean suppressEvents;
    public void valueChanged(ListSelectionEvent evt) {
        // Each option whose selected state differs from its row triggers setSelectedIndexByUser
        // for that index; if option 0 is selected and the user picks row 2, the calls go to 0 and
        // then 2.
        if (!suppressEvents) {
            int i = 0;
            DOptionElement option = select.firstDOption();
            while (option != null) {
                if (option.getSelected() != list.isSelectedIndex(i))
                    select.setSelectedIndexByUser(i);
                option = select.nextDOption(option);
                i++;
            }
        }
    }

    private void refreshEnabled() {
        list.setEnabled(! select.getDisabled());
    }

    private void syncSelectionFromElement() {
        // Clearing and re-adding rows fires list events that suppressEvents keeps from reaching
        // the element.
        suppressEvents = true;
        list.clearSelection();
        if (list.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
            // Single mode uses only the element's selected index, and -1 leaves no row selected.
            int i = select.getSelectedIndex();
            if (i >= 0) list.addSelectionInterval(i, i);
        } else {
            int i = 0;
            DOptionElement option = select.firstDOption();
            while (option != null) {
                if (option.getSelected())
                    list.addSelectionInterval(i, i);
                option = select.nextDOption(option);
                i++;
            }
        }
        suppressEvents = false;
    }

    private void rebuildModel() {
        suppressEvents = true;
        // The list reads only the model's size and items, so the model's own selection handling
        // and updating flag play no part here.
        list.setModel(new OptionComboModel(select));
        refreshEnabled();
        suppressEvents = false;
        syncSelectionFromElement();
    }

    private JList<Object> list;
    private DSelectElement select;

    SelectListPane(DElement e, int rows) {
        this.select = (DSelectElement)e;

        list = new JList<>();
        list.setVisibleRowCount(rows);
        // Without multiple, the list allows only a single selected row.
        if (select.getMultiple())
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The model and initial selection are set before the selection listener is added, so the
        // constructor sends no selection back.
        rebuildModel();
        setViewportView(list);

        list.addListSelectionListener(this);

        select.addEventListener("focus", this, false);
        select.addEventListener("blur", this, false);
        select.addEventListener("attrModified", this, false);

        select.setGuiObserver(this);
    }
}
