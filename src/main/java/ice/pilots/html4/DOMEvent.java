/*
 * Implements the W3C DOM Event interface and exposes the same event to scripts through
 * DynamicObject's name-based get, set and call hooks. getDynamicValue, setDynamicValue and
 * execDynamicMethod each pass the name to lookupDynamicCode, which packs a kind flag and a slot
 * number into one int; then readProperty, assignProperty or invokeMethod dispatch on the slot.
 * Dispatch code and Java callers share the same fields for target, current node, phase, type id
 * and the stop and cancel flags. The static table eventTypeNames and the matching int constants
 * map event type names to ids and back.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * This class is a straightforward
 * implementation of the W3C DOM Event interface
 * for DVM.
 * It also exposes dynamic properties and methods to scripts, among them
 * stopPropagation(), cancelBubble, srcElement, fromElement and toElement.
 *
 * // initializing
 * initEvent
 *
 * // cancelling
 * preventDefault
 * isDefaultCancelled
 *
 */
public class DOMEvent extends DynamicObject implements Event {

    // These are for the DVM getter/setter dyn-prop table.

    private static final int SLOT_4A = 4;

    private static final int SLOT_3A = 3;

    private static final int SLOT_2A = 2;

    private static final int SLOT_1A = 1;

    private static final int SLOT_11 = 11;

    private static final int SLOT_10 = 10;

    private static final int SLOT_9 = 9;

    private static final int SLOT_8 = 8;

    private static final int SLOT_7 = 7;

    private static final int SLOT_6 = 6;

    private static final int SLOT_5 = 5;

    private static final int SLOT_4B = 4;

    private static final int SLOT_3B = 3;

    private static final int SLOT_2B = 2;

    private static final int SLOT_1B = 1;

    /**
     * Set by initEvent and read through getCancelable and getBubbles; scripts can read them as
     * "cancelable" and "bubbles", but assignProperty ignores writes to those slots (2 and 1).
     */
    protected boolean cancelable, canBubble;
    /**
	 * Whether preventDefault() was called with this event.
	 */
    protected boolean cancelDefault;



    // Maps a name to its code: 0x8000 property, 0x4000 method,
    // 0x2000 getter, 0x1000 setter; the low bits select the slot.

    private static int lookupDynamicCode(String name) {
        // Stays 0 when nothing matches, so every flag test in the three dynamic entry points fails
        // and the call falls through to the superclass.
        int key = 0;
        String nameA = null;
        // Narrows the candidate by length and one or two characters, then confirms with a full
        // compare. For "stopPropagation", length 15, charAt(0) 's' and charAt(1) 't' give 16388,
        // which is 0x4000 plus 4, the method slot for stopPropagation.
        switch (name.length()) {
            case 4:
                nameA = "type";
                key = 32779;
                break;
            case 6:
                nameA = "target";
                key = 32776;
                break;
            case 7:
                switch (name.charAt(0)) {
                    case 'g':
                        nameA = "getType";
                        key = 8203;
                        break;
                    case 's':
                        nameA = "setType";
                        key = 4107;
                        break;
                    case 'b':
                        nameA = "bubbles";
                        key = 32769;
                        break;
                }
                break;
            case 9:
                switch (name.charAt(0)) {
                    case 't':
                        switch (name.charAt(1)) {
                            case 'i':
                                nameA = "timeStamp";
                                key = 32777;
                                break;
                            case 'o':
                                nameA = "toElement";
                                key = 32778;
                                break;
                        }
                        break;
                    case 'g':
                        nameA = "getTarget";
                        key = 8200;
                        break;
                    case 's':
                        nameA = "setTarget";
                        key = 4104;
                        break;
                    case 'i':
                        nameA = "initEvent";
                        key = 16385;
                        break;
                }
                break;
            case 10:
                switch (name.charAt(0)) {
                    case 's':
                        switch (name.charAt(1)) {
                            case 'e':
                                nameA = "setBubbles";
                                key = 4097;
                                break;
                            case 'r':
                                nameA = "srcElement";
                                key = 32775;
                                break;
                        }
                        break;
                    case 'g':
                        nameA = "getBubbles";
                        key = 8193;
                        break;
                    case 'c':
                        nameA = "cancelable";
                        key = 32770;
                        break;
                    case 'e':
                        nameA = "eventPhase";
                        key = 32773;
                        break;
                }
                break;
            case 11:
                switch (name.charAt(0)) {
                    case 'c':
                        nameA = "currentNode";
                        key = 32772;
                        break;
                    case 'f':
                        nameA = "fromElement";
                        key = 32774;
                        break;
                }
                break;
            case 12:
                switch (name.charAt(0)) {
                    case 's':
                        // For length 12, index 4 separates the pairs: "setTimeStamp" has 'i' there
                        // and "setToElement" has 'o'.
                        switch (name.charAt(4)) {
                            case 'i':
                                nameA = "setTimeStamp";
                                key = 4105;
                                break;
                            case 'o':
                                nameA = "setToElement";
                                key = 4106;
                                break;
                        }
                        break;
                    case 'g':
                        switch (name.charAt(4)) {
                            case 'i':
                                nameA = "getTimeStamp";
                                key = 8201;
                                break;
                            case 'o':
                                nameA = "getToElement";
                                key = 8202;
                                break;
                        }
                        break;
                    case 'c':
                        nameA = "cancelBubble";
                        key = 32771;
                        break;
                }
                break;
            case 13:
                // Index 3 holds the capital letter that follows "get" or "set", which separates
                // the three accessor pairs of length 13.
                switch (name.charAt(3)) {
                    case 'S':
                        switch (name.charAt(0)) {
                            case 's':
                                nameA = "setSrcElement";
                                key = 4103;
                                break;
                            case 'g':
                                nameA = "getSrcElement";
                                key = 8199;
                                break;
                        }
                        break;
                    case 'C':
                        switch (name.charAt(0)) {
                            case 's':
                                nameA = "setCancelable";
                                key = 4098;
                                break;
                            case 'g':
                                nameA = "getCancelable";
                                key = 8194;
                                break;
                        }
                        break;
                    case 'E':
                        switch (name.charAt(0)) {
                            case 's':
                                nameA = "setEventPhase";
                                key = 4101;
                                break;
                            case 'g':
                                nameA = "getEventPhase";
                                key = 8197;
                                break;
                        }
                        break;
                }
                break;
            case 14:
                switch (name.charAt(0)) {
                    case 's':
                        switch (name.charAt(3)) {
                            case 'F':
                                nameA = "setFromElement";
                                key = 4102;
                                break;
                            case 'C':
                                nameA = "setCurrentNode";
                                key = 4100;
                                break;
                        }
                        break;
                    case 'g':
                        switch (name.charAt(3)) {
                            case 'F':
                                nameA = "getFromElement";
                                key = 8198;
                                break;
                            case 'C':
                                nameA = "getCurrentNode";
                                key = 8196;
                                break;
                        }
                        break;
                    case 'p':
                        nameA = "preventDefault";
                        key = 16387;
                        break;
                }
                break;
            case 15:
                switch (name.charAt(0)) {
                    case 's':
                        switch (name.charAt(1)) {
                            case 'e':
                                nameA = "setCancelBubble";
                                key = 4099;
                                break;
                            case 't':
                                nameA = "stopPropagation";
                                key = 16388;
                                break;
                        }
                        break;
                    case 'g':
                        nameA = "getCancelBubble";
                        key = 8195;
                        break;
                }
                break;
            case 18:
                nameA = "isDefaultCancelled";
                key = 16386;
                break;
        }
        // A name that only shares length and the tested characters with a known name, such as
        // "tyPe", fails this compare and gets 0.
        return nameA != null && nameA.equals(name) ? key : 0;
    }

    /**
     * Receives the slot with the 0x4000 bit removed: 1 initEvent, 2 isDefaultCancelled, 3
     * preventDefault, 4 stopPropagation. initEvent reads args[0] to args[2], so a script must pass
     * at least three arguments. Any method with no result of its own, and any unknown slot,
     * returns VOID_MARK.
     */
    private Object invokeMethod(int code, Object[] args, DynEnv env) {
        switch (code) {
            case 1:
                initEvent(env.toStr(args[0]), env.toBoolean(args[1]), env.toBoolean(args[2]));
                break;
            case 2:
                return isDefaultCancelled() ? Boolean.TRUE : Boolean.FALSE;
            case 3:
                preventDefault();
                break;
            case 4:
                stopPropagation();
                break;
        }
        return DynamicObject.VOID_MARK;
    }

    /**
     * Slots match readProperty. Only cancelBubble (3), currentNode (4), eventPhase (5) and target
     * (8) change state; every other known slot is accepted and ignored, returning 1. An unknown
     * slot returns 2, the same code setDynamicValue gives for a method name.
     */
    private int assignProperty(int code, Object value, DynEnv env) {
        switch (code) {
            case 1:
                return 1;
            case 2: // non-writable
                return 1;
            case 3:
                setPropagationStopped(env.toBoolean(value));
                return 1;
            case 4:
                // The script value is turned into a native object and cast, so a value that is not
                // a DNode throws ClassCastException.
                setCurrentNode((DNode) env.toNative(value));
                return 1;
            case 5:
                setEventPhase(env.toShort(value));
                return 1;
            case 6: // non-writable
                return 1;
            case 7: // non-writable
                return 1; 
            case 8:
                setTarget((DNode) env.toNative(value));
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
        }
        return 2;
    }

    /**
     * Slot to result: 1 bubbles, 2 cancelable, 3 cancelBubble, 4 currentNode, 5 eventPhase, 6
     * fromElement, 7 srcElement, 8 target, 9 timeStamp, 10 toElement, 11 type. Booleans come back
     * as the shared Boolean constants, and numbers are wrapped by DynEnv.
     */
    private Object readProperty(int code) {
        switch (code) {
            case 1:
                return getBubbles() ? Boolean.TRUE : Boolean.FALSE;
            case 2:
                return getCancelable() ? Boolean.TRUE : Boolean.FALSE;
            case 3:
                return isPropagationStopped() ? Boolean.TRUE : Boolean.FALSE;
            case 4:
                return getCurrentNode();
            case 5:
                return DynEnv.wrapInt(getEventPhase());
            case 6:
                return resolveTarget();
            case 7:
                return findElementAncestor();
            case 8:
                return getTarget();
            case 9:
                return DynEnv.wrapLong(getTimeStamp());
            case 10:
                return resolveRelatedTarget();
            case 11:
                return getType();
        }
        return null;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int f = lookupDynamicCode(name);
        // 28672 is 0x7000, the method, getter and setter bits together. Assigning to a name such
        // as "initEvent" or "getType" is refused before any property handling runs.
        if ((f & 28672) != 0)
            return 2; // attempt to write method
        else if ((f & 32768) != 0)
            return assignProperty(f & ~32768, value, env);
        else
            return super.setDynamicValue(name, value, env);
    }

    public Object getDynamicValue(String name) {
        int f = lookupDynamicCode(name);
        // Reading a method or accessor name as a property returns METHOD_MARK instead of a value.
        if ((f & 28672) != 0)
            return DynamicObject.METHOD_MARK; // attempt to getValue method
        else if ((f & 32768) != 0)
            return readProperty(f & ~32768);
        else
            return super.getDynamicValue(name);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int f = lookupDynamicCode(name);
        // Property names carry only 0x8000, so calling "type" as a method misses all three tests
        // and goes to the superclass. For "setCancelBubble" the code is 4099, which is 0x1000 plus
        // 3, so slot 3 runs and setPropagationStopped receives toBoolean(args[0]).
        if ((f & 16384) != 0) // method?
            return invokeMethod(f & ~16384, args, env);
        else if ((f & 8192) != 0) // getValue
            return readProperty(f & ~8192);
        else if ((f & 4096) != 0) { // setValue
            // Accessor calls use only args[0], and any status from assignProperty is dropped; the
            // script always sees VOID_MARK.
            assignProperty(f & ~4096, args[0], env);
            return DynamicObject.VOID_MARK;
        } else
            return super.execDynamicMethod(name, args, env);
    }

    /**
     * Set by stopPropagation and by a script writing cancelBubble; initEvent does not reset it,
     * and copyFrom carries it over.
     */
    boolean propagationStopped = false;
    /**
	 * Whether stopPropagation() was called in some handler.
	 */
    private boolean isPropagationStopped() {
        return propagationStopped;
    }

    private void setPropagationStopped(boolean stopped) {
        propagationStopped = stopped;
    }
    /**
	 * Node reported by `toElement' instead of the target, if set.
	 */
    private DNode relatedNode;

    /**
	 * Node reported by `fromElement' instead of the target, if set.
	 */
    private DNode retargetNode;

    /**
     * The first node becomes what fromElement reports and the second what toElement reports;
     * passing null makes either one fall back to the target.
     */
    void setRelatedNodes(DNode n1, DNode n2) {
        retargetNode = n1;
        relatedNode = n2;
    }

    /**
     * Backs the fromElement property: retargetNode if set, otherwise the target, which may itself
     * be null.
     */
    private DNode resolveTarget() {
        DNode n = target;
        if (retargetNode != null)
            n = retargetNode;
        return n;
    }

    /**
     * Backs the toElement property, using the same fallback to the target as resolveTarget.
     */
    private DNode resolveRelatedTarget() {
        DNode n = target;
        if (relatedNode != null)
            n = relatedNode;
        return n;
    }

    /**
     * Backs srcElement. It starts at the target itself, so an element target is returned as is; a
     * text node target yields its nearest DElement ancestor. It returns null when there is no
     * target or no element up the chain.
     */
    private DNode findElementAncestor() {
        DNode n = target;
        while (n != null && !(n instanceof DElement)) {
            n = n.getParentDNode();
        }
        return n;
    }

    public String toString() {
        return "[event " + getType() + "]";
    }

    /**
     * The clock is read on each call, not stored when the event is created, so two reads of
     * timeStamp on one event can differ.
     */
    public long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Has preventDefault() been called on this event?
     */
    public boolean isDefaultCancelled() {
        return cancelDefault;
    }
    //********************************************************************
    // Methods defined in the Event interface.
    //********************************************************************
    /**
	 * Current propagation phase.
	 */
    short eventPhase;
    /**
     * Cleared by clearReferences and copied by copyFrom along with the other node references.
     */
    DNode auxNode;
    /**
	 * Node that is currently being worked on.
	 */
    DNode currentNode;
    /**
	 * Node that is the target of the event.
	 */
    DNode target;
    /**
	 * Index of the event type in the table of event type names.
	 */
    int typeId;

    void setEventPhase(short eventPhase) {
        this.eventPhase = eventPhase;
    }

    void setCurrentNode(Node n) {
        this.currentNode = (DNode) n;
    }

    void setTarget(DNode o) {
        this.target = o;
    }

    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
        // An unrecognised name makes typeIdOf return -1, after which getType gives null. The
        // target, the phase and the stop and cancel flags keep their values.
        this.typeId = DOMEvent.typeIdOf(eventTypeArg);
        this.canBubble = canBubbleArg;
        this.cancelable = cancelableArg;
    }

    public void preventDefault() {
        // Set whether or not the event was created as cancelable; callers check isDefaultCancelled
        // to learn of it.
        this.cancelDefault = true;
    }

    public void stopPropagation() {
        this.propagationStopped = true;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public boolean getBubbles() {
        return canBubble;
    }

    public short getEventPhase() {
        return eventPhase;
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    /**
     * Returns the same node as getCurrentNode, typed as an EventTarget.
     */
    public EventTarget getCurrentTarget() {
        return currentNode;
    }

    public EventTarget getTarget() {
        return target;
    }

    public String getType() {
        // typeId indexes the array directly; an id outside 0 to NUM_EVENTS-1 gives null.
        if (typeId < 0 || typeId >= NUM_EVENTS)
            return null;
        // Index 0 is reachable here, although nameOf rejects it.
        return eventTypeNames[typeId];
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Drops only the node references so they are not held by this event; the type id, phase and
     * flags stay as they were.
     */
    protected void clearReferences() {
        target = null;
        currentNode = null;
        auxNode = null;
        retargetNode = null;
        relatedNode = null;
    }

    /**
     * Copies each instance field this class declares, node references included, so the copy and
     * the template point at the same nodes rather than copies of them.
     */
    protected void copyFrom(DOMEvent templ) {
        this.typeId = templ.typeId;
        this.target = templ.target;
        this.currentNode = templ.currentNode;
        this.auxNode = templ.auxNode;
        this.eventPhase = templ.eventPhase;
        this.propagationStopped = templ.propagationStopped;
        this.cancelDefault = templ.cancelDefault;
        this.canBubble = templ.canBubble;
        this.cancelable = templ.cancelable;
        this.flagsB = templ.flagsB;
        this.flagsA = templ.flagsA;
        this.relatedNode = templ.relatedNode;
        this.retargetNode = templ.retargetNode;
    }

    public Object javaReflectionTarget() {
        return null;
    }

    protected DOMEvent(int eventTypeArg, DNode targetArg) {
        // Delegates so that the flag initialisation in the int constructor runs before the target
        // is set.
        this(eventTypeArg);
        this.target = targetArg;
    }

    protected DOMEvent(int eventTypeArg) {
        // Writes the defaults explicitly; propagationStopped already starts false from its
        // initialiser.
        this.cancelDefault = this.canBubble = this.cancelable = false;
        this.typeId = eventTypeArg;
    }

    protected DOMEvent(String eventTypeArg) {
        // An unknown name stores -1 as the type id instead of throwing.
        this(DOMEvent.typeIdOf(eventTypeArg));
    }

    static String nameOf(int etype) {
        // Accepts only 1 to NUM_EVENTS-1, so index 0 and the -1 from typeIdOf both give null.
        if (1 <= etype && etype < NUM_EVENTS) {
            return eventTypeNames[etype];
        }
        return null;
    }

    /**
     * Array position equals the id constant below, so "keydown" sits at index 9, KEYDOWN. Adding a
     * type means appending here, adding its constant and raising NUM_EVENTS, which must equal this
     * array's length for the bounds checks in getType and nameOf to hold.
     */
    private static final String[] eventTypeNames = { "", "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout", "keypress",
            "keydown", "keyup", "resize", "scroll", "load", "unload", "abort", "error", "select", "change", "submit", "reset", "focus", "blur",
            "attrModified", "help", "contextmenu" };

    public static final int NUM_EVENTS = 26;

    public static final int CONTEXTMENU = 25; // aka "contextmenu"
    public static final int HELP = 24; // aka "help"

    public static final int ATTR_MODIFIED = 23; // aka "attrModified"
    public static final int BLUR = 22; // aka "blur"
    public static final int FOCUS = 21; // aka "focus"
    public static final int RESET = 20; // aka "reset"
    public static final int SUBMIT = 19; // aka "submit"
    public static final int CHANGE = 18; // aka "change"
    public static final int SELECT = 17; // aka "select"
    public static final int ERROR = 16; // aka "error"
    public static final int ABORT = 15; // aka "abort"
    public static final int UNLOAD = 14; // aka "unload"
    public static final int LOAD = 13; // aka "load"
    public static final int SCROLL = 12; // aka "scroll"
    public static final int RESIZE = 11; // aka "resize"
    public static final int KEYUP = 10; // aka "keyup"
    public static final int KEYDOWN = 9; // aka "keydown"
    public static final int KEYPRESS = 8; // aka "keypress"
    public static final int MOUSEOUT = 7; // aka "mouseout"
    public static final int MOUSEMOVE = 6; // aka "mousemove"
    public static final int MOUSEOVER = 5; // aka "mouseover"
    public static final int MOUSEUP = 4; // aka "mouseup"
    public static final int MOUSEDOWN = 3; // aka "mousedown"
    public static final int DBLCLICK = 2; // aka "dblclick"
    public static final int CLICK = 1; // aka "click"

    private static final boolean ALWAYS_TRUE = true;

    /**
	 * translate event type name to type-id number for event-by-name
	 * lookup. If name not found (events that we don't recognize),
	 * return -1.
	 */

    static int typeIdOf(String eventTypeName) {
        // Scans linearly from index 1, so the placeholder at index 0 is never returned. Matching
        // is case-sensitive: "keydown" gives 9 but "KeyDown" gives -1.
        int i = 0;
        for (i = 1; i < eventTypeNames.length; i++) {
            if (eventTypeName.equals(eventTypeNames[i]))
                return i;
        }
        return -1;
    }

    /**
     * Carried from a template by copyFrom with the other fields.
     */
    int flagsA;
    int flagsB;

}
