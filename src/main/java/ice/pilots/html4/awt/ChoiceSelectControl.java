/*
 * Shows a single-row SELECT as an AWT Choice whose items mirror the DSelectElement's options, by
 * label or text. Items are built in the constructor and rebuilt when a layout box is attached.
 * Scripted selection changes arrive through onOptionSelectionChange. Option label and disabled
 * changes arrive as attrModified DOM events. User picks go back through itemStateChanged to
 * setSelectedIndexByUser. The suppressEvents flag is set around every programmatic change, so
 * those changes are never reported to the element as user choices.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The SELECT form control implemented as a pop-up-Choice.
 */
class ChoiceSelectControl extends java.awt.Choice
        implements DSelectElement.GuiObserver, FormComponent, EventListener,
            ItemListener, ObjectPainter {

    ///////////// ObjectPainter methods ////////////////////////////////////////
    public void syncLocation(int fudgeX, int fudgeY) {
        // Lays out the Choice before moving it to the box's absolute position less the fudge
        // offsets.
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
        // Attaching a box re-syncs the items, picking up options that changed after construction.
        if (objBox!=null) rebuildItems() ;
    }
    public void dispose () {
        selectElement.removeEventListener("focus", this, false) ;
        selectElement.removeEventListener("blur", this, false) ;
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
        // A target whose index is negative or past the last item has no matching Choice entry. It
        // only gets the enabled-state refresh above.
        int index = selectElement.getOptionIndex(ev.getTarget()) ;
        if (index<0 || index>=getItemCount()) {
            return;  // Ignore this off-range case
        }
        // Guards the remove, insert and reselect below so they are not reported as user
        // selections.
        suppressEvents = true;
        String newLabel = ((DOptionElement) ev.getTarget()).getLabel();
        if (newLabel!=null
                &&  ! getItem(index).equals(newLabel) )  {
            // Only update if the label has truly changed
            remove (index);
            insert(newLabel,index);
            updateSelection();
            // A new label can change the preferred width, so the cached size is refreshed and the
            // box is invalidated and asked to reflow.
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
        // Switching on the length narrows the match to one candidate before equals is called:
        // "blur" has 4 characters, "focus" 5 and "attrModified" 12.
        switch (type.length()) {
            case 4: if (type.equals("blur")) { getParent().requestFocus(); } break ;
            case 5: if (type.equals("focus")) { requestFocus(); } break ;
            case 12:if (type.equals("attrModified")) { onOptionAttrModified(ev);  }
                break ;
            default: break;
        }
    }
    /**
     * Called when the selected option changes.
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
        // Only selections that happen while suppressEvents is false, which are user picks, are
        // sent to the element.
        if (!suppressEvents) {
            selectElement.setSelectedIndexByUser(this.getSelectedIndex());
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
        suppressEvents = true;
        int selectedIndex = selectElement.getSelectedIndex();
        // An index of -1 (nothing selected) or one beyond the items leaves the Choice's current
        // selection as it is.
        if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
            select(selectedIndex);
        }
        suppressEvents = false;
    }
    /**
     * First checks whether the items still match the options in order. It rebuilds only when they
     * differ, then always reapplies the selection.
     */
    private void rebuildItems() {
        int currentItem = 0;
        int itemCount = getItemCount();
        DOptionElement currentOption;

        // check whether items have changed
        currentOption = selectElement.firstDOption();
        // Walks the items and options together, stopping at the first text mismatch or when either
        // runs out.
        while ((currentItem < itemCount) && (currentOption != null)) {
            String item = getItem(currentItem);
            String labelOrText = currentOption.getLabelOrText();
            if (item.length() != labelOrText.length() || !item.equals(labelOrText)) {
                break;
            }
            currentItem++;
            currentOption = selectElement.nextDOption(currentOption);
        }

        // A rebuild is needed if the walk stopped early or options remain. Example: items [A,B]
        // and options A,B,C end with currentItem 2 equal to itemCount, but option C is left over,
        // so all items are rebuilt.
        if ((currentItem != itemCount) || (currentOption != null)) {
            suppressEvents = true;

            removeAll();

            int index = 0;
            currentOption = selectElement.firstDOption();
            while (currentOption != null) {
                addItem(currentOption.getLabelOrText());
                currentOption = selectElement.nextDOption(currentOption);
      			index++;
            }
            updateEnabled();
            suppressEvents = false;
        }
        updateSelection();
    }

  /**
   * Constructor.
   * @param element DElement
   */
  ChoiceSelectControl (DElement element) {
      super ();
      height = 0 ;

      selectElement = (DSelectElement) element ;

      // Items are built before the ItemListener is added, so filling the Choice produces no calls
      // to the element.
      rebuildItems() ;

      addItemListener(this) ;

      element.addEventListener("focus", this, false) ;
      element.addEventListener("blur", this, false) ;
      element.addEventListener("attrModified",this, false) ;
      selectElement.setGuiObserver(this);
  }
} // class ChoiceSelectControl
