/*
 * Tracks keyboard focus over the elements registered with addNode. They are kept in two parallel
 * vectors of DOM nodes and layout boxes that share one index, and theFocusedElement holds the
 * current index or -1. handleEvent turns Tab and Shift+Tab into moves through that order,
 * mouse-down into focusing the clicked box's node, Space into a click, Enter into form submission
 * and Alt+character into an access-key jump. Every focus change goes through setFocusedIndex,
 * which updates the layout's current box, sends blur to the old node and sends focus, with the
 * absolute position, to the new one.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class FocusManager implements EventListener {
    protected Vector domnodes;
    protected Vector cssboxes;
    protected CSSLayout layout;
    protected DDocument doc;
    /**
     * Keys are Long character codes, stored by registerAccessKey and looked up from the event's
     * char code.
     */
    protected Hashtable accesskeys = new Hashtable();
    protected int theFocusedElement = -1;
    static final int KEY_ENTER =                10; // ENTER 10;
    static final int KEY_SPACE =                32; // SPACE BAR
    static final int KEY_F1 =                   112; // F1

    static final int EVENT_KEY = 9;

    public DNode getFocusedElement() {
        if(theFocusedElement == -1){
            return null;
        } else {
            return (DNode)domnodes.elementAt(theFocusedElement);
        }
    }

    /**
     * Walks backward from the focused index past disabled entries. It returns -1 before index 0,
     * so Shift+Tab off the first element clears focus. With no focus it starts from the last
     * entry.
     */
    protected int findPreviousFocusable() {
        if(domnodes.size()==0){
            return -1;
        }
        if(theFocusedElement==-1)
            return domnodes.indexOf(domnodes.lastElement());
        int i=theFocusedElement-1;
        boolean toContinue = true;
        while(toContinue) {
            if(i<0){
                return -1;
            }
            else if(isDisabled(i)){
                i--;
            } else {
                toContinue = false;
            }
        }
        return i;
    }

    protected int findNextFocusable() {
        if(domnodes.size()==0){
            return -1;
        }
        if(theFocusedElement==-1)
            return 0;
        if(domnodes.elementAt(theFocusedElement) == domnodes.lastElement()) {
            return -1;
        }
        // Example: with entries [a, b disabled, c] and a focused, i goes to 1, b is skipped, then
        // i goes to 2 and c is returned. Reaching size() returns -1.
        int i=theFocusedElement+1;

        boolean toContinue = true;
        while(toContinue)
        {
            if(i==domnodes.size()){
                return -1;
            }
            else if(isDisabled(i)){
                i++;
            } else {
                toContinue = false;
            }
        }
        return i;
    }

    /**
     * Out-of-range indices count as disabled. A node is disabled when it is a DElement that has a
     * disabled attribute with any value.
     */
    protected boolean isDisabled(int i) {
        if(i>=0 && i<domnodes.size()){
            DNode domNode = (DNode)domnodes.elementAt(i);
            if(domNode instanceof DElement && ((DElement)domNode).getAttribute("disabled") != null)
            {
                // disabled
                return true;
            } else {
                return false;
            }
        } else {
            // out of bounds;
            return true;
        }
    }





    public void handleEvent(Event ue2) {

        DOMUIEvent ue = (DOMUIEvent)ue2;

        long keyCode = ue.getKeyCode();

        if(ue.typeId == EVENT_KEY && keyCode == KeyEvent.VK_TAB) {
            int newIndex;
            if(ue.getShiftKey()){
                newIndex = findPreviousFocusable();
            }
            else {
                newIndex = findNextFocusable();
            }
            // With nowhere to go, focus is cleared and the default action is left alone, so Tab
            // can move on past the document. Otherwise the default is prevented.
            if(newIndex == -1) {
                setFocusedIndex(-1);
                return;
            }
            setFocusedIndex(newIndex);
            ue.preventDefault();
            return;
        }

        if(ue.typeId != EVENT_KEY){
            if(ue.typeId == DOMEvent.MOUSEDOWN){
                // A press that hit no object painter clears focus. A press on a box focuses that
                // box's target node, and focusNode clears focus when that node is not registered.
                if(ue.objectPainter == null){
                    setFocusedIndex(-1);
                    return;
                }
                LayoutBox lb = ue.objectPainter.getBox();
                if(lb!=null) {
                    focusNode(lb.findTargetNode());
                }
                return;
            }
            return;
        }

        if(keyCode == KEY_SPACE)
        {
            if(theFocusedElement == -1){
                return; // no active keyboard element
            }
            DNode curNode = getFocusedElement();

            // Space does nothing on elements with name id 82 or on text, password or untyped
            // inputs. On anything else it dispatches a synthetic click to the focused node.
            int id = curNode.getNameId();
            if(id == 82)
                return;
            if(id == 47) {
                String type = ((DInputElement)curNode).getType();
                if (type == null ||
                        type.equalsIgnoreCase("text") ||
                        type.equalsIgnoreCase("password")) {
                    // For text fields, let ENTER submit, not SPACE
                    return;
                }
            }
            DOMEvent newe = doc.createDOMEvent(DOMEvent.CLICK);
            newe.target = curNode;
            doc.dispatchEvent(newe);
            return;
        }



        if(keyCode == KEY_ENTER) {
            if(theFocusedElement == -1){
                return; // no active keyboard element
            }
            DNode curNode = getFocusedElement();
            // Enter submits only when the focused node is a text, password or untyped input that
            // has a form. Other elements ignore it.
            if(curNode instanceof DInputElement) {
                DInputElement ie = (DInputElement) curNode;

                String type = ie.getType();
                if (type == null || type.equalsIgnoreCase("text") ||
                        type.equalsIgnoreCase("password")) {
                    DFormElement fe = (DFormElement) ie.getForm();
                    if(fe!=null)
                        fe.submit(true);
                }
            }
            return;
        }

        // The char code is boxed as a Long so it matches the keys registerAccessKey stored. An
        // unknown key leaves focus as it is.
        if(ue.getAltKey()){
            /* Find associated element */
            DNode el = (DNode)lookupAccessKey(new Long(ue.getCharCode()));
            if(el == null) {
                return;
            }
            /* Move the focus to the element. */
            focusNode(el);
            ue.preventDefault();
            return;
        }
    }


    void addNode(LayoutBox box, DElement domNode){
        domnodes.addElement(domNode);
        cssboxes.addElement(box);
        // When attribute id 4 is present, the element is registered under the first character of
        // its value.
        if(domNode.getAttributeById(4) != null)
            registerAccessKey(domNode.getAttributeById(4), domNode);
    }

    protected void setFocusedIndex(int newIndex) {
        // Focusing the current index again does nothing, so no duplicate blur or focus events are
        // sent.
        if(theFocusedElement == newIndex){
            return;
        }
        // The layout's current box changes first. Then blur goes to the old node, the index moves,
        // and focus is sent with the new box's absolute position, which is kept in lastPosition
        // for update().
        if(newIndex == -1)
            layout.setCurrentBox(null);
        else
            layout.setCurrentBox((LayoutBox)cssboxes.elementAt(newIndex));

        DOMEvent e;
        if(theFocusedElement != -1) {
            e = doc.createDOMEvent(DOMEvent.BLUR);
            e.target = (DNode)domnodes.elementAt(theFocusedElement);
            doc.dispatchEvent(e);
        }

        theFocusedElement = newIndex;
        if(theFocusedElement!=-1) {
            DOMUIEvent ue = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
            Point p = new Point();
            ((LayoutBox)cssboxes.elementAt(newIndex)).findAbsolutePosition(p);
            lastPosition = p;
            ue.setPosX(p.x);
            ue.setPosY(p.y);
            ue.target = (DNode)domnodes.elementAt(theFocusedElement);
            doc.dispatchEvent(ue);
        }
    }

    /**
     * Runs after layout: when the focused box has moved, event 21 is sent again with its new
     * position, so the view can keep it in sight.
     */
    void update() {
        if(theFocusedElement == -1){
            return;
        }
        Point p = new Point();
        ((LayoutBox)cssboxes.elementAt(theFocusedElement)).findAbsolutePosition(p);
        if(p.equals(lastPosition)){
            return;
        }
        lastPosition = p;
        DOMUIEvent ue = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
        ue.setPosX(p.x);
        ue.setPosY(p.y);
        ue.target = (DNode)domnodes.elementAt(theFocusedElement);
        doc.dispatchEvent(ue);
    }

    /**
     * The absolute position last sent with a focus event. update() compares against it so
     * unchanged positions are not sent again.
     */
    private Point lastPosition;

    protected void focusNode(DNode node) {
        if(node==null) {
            setFocusedIndex(-1);
        } else {
            // indexOf gives -1 for a node that was never passed to addNode, which clears focus.
            setFocusedIndex(domnodes.indexOf(node));
        }
    }


    protected Object lookupAccessKey(Object key) {
        return accesskeys.get(key);
    }
    protected void registerAccessKey(Object key, Object obj) {
        // Only the first character is used: a value of "s" is registered under Long 115.
        long l = key.toString().charAt(0);
        accesskeys.put(new Long(l), obj);
    }

    void detach() {
    }
    void clear() {
        domnodes.removeAllElements();
        cssboxes.removeAllElements();
        theFocusedElement = -1;
    }

    public FocusManager(DDocument d, CSSLayout l) {
        domnodes = new Vector();
        cssboxes = new Vector();
        doc = d;
        layout = l;
    }

}
