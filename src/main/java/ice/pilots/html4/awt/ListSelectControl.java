/*
 * Shows a SELECT with more than one visible row as an AWT List that mirrors the DSelectElement's
 * options and supports multiple selection when the element allows it. Items are built in the
 * constructor and re-synced when a layout box is attached. Option label changes come in as
 * attrModified DOM events. Scripted selection changes arrive through onOptionSelectionChange,
 * which copies every option's selected flag onto its row. User clicks go back as indexes through
 * setSelectedIndexByUser. The suppressEvents flag is set around every programmatic change, so
 * those changes are not echoed back to the element.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The SELECT form control implemented as a scrolling-List
 */
class ListSelectControl extends java.awt.List
        implements DSelectElement.GuiObserver, FormComponent, EventListener,
            ItemListener, ObjectPainter {

    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // Lays out the List, then places it at the box's absolute position less the fudge offsets.
        super.doLayout() ;
        if (box != null) {
            Point absPt = new Point(0,0);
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
        Dimension dim = getPreferredSize() ;
        width = dim.width ;  height = dim.height ;
        setSize(width,height) ;
    }
    public boolean isFocusTraversable() { return false; }
    private int height = 0 ;
    public int getHeight() { return height; }
    private int width = 0 ;
    public int getWidth() { return width; }
    private ObjectBox box ;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox objBox) {
        box = objBox ;
        // Attaching a box re-syncs the rows with the element's current options.
        if (objBox!=null) rebuildItems() ;
    }
    public void dispose () {
        selectElement.removeEventListener("focus", this, false) ;
        selectElement.removeEventListener("blur",  this, false) ;
        selectElement.removeEventListener("attrModified", this, false) ;
        // Clears the observer registration made by the constructor.
        selectElement.setGuiObserver(null);
        //
        Container parent = getParent () ;
        if (parent != null)
            parent.remove (this);
    }

    ///////////// GuiObserver methods //////////////////////////////////////////
    /**
     * Called in response to an attrModified event on the select or one of its options.
     */
    private void onOptionAttrModified(Event ev) {
        updateEnabled() ;
        // Targets that do not map to an existing row, with a negative index or one past the end,
        // are ignored after the enabled-state refresh.
        int index = selectElement.getOptionIndex(ev.getTarget()) ;
        if (index<0 || index>=getItemCount()) {
            return;  // Ignore this off-range case
        }
        // Suppression covers the replace and reselect below so they are not sent as user choices.
        suppressEvents = true;
        String newLabel = ((DOptionElement) ev.getTarget()).getLabel();
        if (newLabel!=null
                &&  ! getItem(index).equals(newLabel) )  {
            // Only update if the label has truly changed
            replaceItem(newLabel,index);
            // The whole selection is reapplied from the options after the row text is replaced.
            updateSelection();
            // The cached size is refreshed from the new preferred size, and the box is invalidated
            // and asked to reflow.
            Dimension dim = getPreferredSize() ;
            width = dim.width ;  height = dim.height ;
            setSize(width,height) ;
            box.invalidate();
            box.reqReflow();
        }
        suppressEvents = false;
    }
    /**
     * Called to notify when an event has been delivered to the target node of the event.
     * @param ev the DOM event
     */
    public void handleEvent (Event ev) {
        String type = ev.getType() ;
        // Each case's length (4, 5 or 12) leaves a single event name to compare.
        switch (type.length()) {
            case 4: if (type.equals("blur")) { getParent().requestFocus(); } break ;
            case 5: if (type.equals("focus")) { requestFocus(); } break ;
            case 12:if (type.equals("attrModified")) { onOptionAttrModified(ev);  }
                break ;
            default: break;
        }
    }
    /**
     * Called when the selected options change.
     */
    public void onOptionSelectionChange() {
        updateSelection() ;
    }

    ///////////// ItemListener methods /////////////////////////////////////////
    private boolean suppressEvents ;
    /**
     * Called in response to a user event.
     */
    public void itemStateChanged(ItemEvent ev) {
        // AWT List puts the row index in the ItemEvent as an Integer. Both selecting and
        // deselecting a row send that index, for example 2 for the third row, to
        // setSelectedIndexByUser.
        if (!suppressEvents) {
            Object item = ev.getItem();
            if (item instanceof Integer) {
                int n = ((Integer) item).intValue();
			    selectElement.setSelectedIndexByUser(n) ;
            }
        }
    }

    ///////////// Private methods //////////////////////////////////////////////
    private DSelectElement selectElement ;
    private void updateEnabled() {
        setEnabled( ! selectElement.getDisabled() );
    }
    /**
     * Called in response to scripted change.
     */
    private void updateSelection() {
        // Walks every option and sets its row's state from getSelected. Example: flags
        // [false,true,true] deselect row 0 and select rows 1 and 2. In single mode each select
        // replaces the previous one, so the last selected option wins.
        suppressEvents = true;

        DOptionElement currentOption;

        int index = 0;
        currentOption = selectElement.firstDOption();
        while (currentOption != null) {
            if (currentOption.getSelected()) {
                select(index);
            }
            else {
                deselect(index);
            }
            currentOption = selectElement.nextDOption(currentOption);
            index++;
        }

        suppressEvents = false;
    }

    private void rebuildItems() {
        int currentItem = 0;
        int itemCount = getItemCount();
        DOptionElement currentOption;

        // check whether items have changed
        currentOption = selectElement.firstDOption();
        // Compares rows and options in order until the first mismatch or until either runs out.
        while ((currentItem < itemCount) && (currentOption != null)) {
            String item = getItem(currentItem);
            String labelOrText = currentOption.getLabelOrText();
            if (item.length() != labelOrText.length() || !item.equals(labelOrText)) {
                break;
            }
            currentItem++;
            currentOption = selectElement.nextDOption(currentOption);
        }

        // Nothing changes only if every row matched and no options remain; otherwise all rows are
        // rebuilt.
        if ((currentItem == itemCount) && (currentOption == null)) {
            return;
        }

        suppressEvents = true;

        removeAll();

        int index = 0;
        currentOption = selectElement.firstDOption();
        while (currentOption != null) {
            add(currentOption.getLabelOrText());
            // The selection is set while rows are added, so no separate updateSelection call is
            // needed after a rebuild.
            if (currentOption.getSelected()) {
                select(index);
            }
            currentOption = selectElement.nextDOption(currentOption);
            index++;
        }

        suppressEvents = false;
    }

    /**
     * Constructor.
     * @param element DElement
     * @param size number of visible rows
     */
    ListSelectControl(DElement element, int size) {
        // size sets the number of visible rows.
        super(size);
        height = 0 ;

        selectElement = (DSelectElement) element ;

        // Multiple mode is turned on before rows are added, so rebuildItems can select several
        // rows.
        if (selectElement.getMultiple()) {
            setMultipleMode(true);
        }

        // Rows are built before this becomes an ItemListener, so the initial selection is not
        // reported to the element.
        rebuildItems() ;
        updateEnabled() ;

        addItemListener(this) ;

        selectElement.addEventListener("focus", this, false) ;
        selectElement.addEventListener("blur", this, false) ;
        selectElement.addEventListener("attrModified",this, false) ;
        selectElement.setGuiObserver(this);
    }
} // class ListSelectControl
