/*
 * Holds the state of a mouse or other UI event and exposes it to scripts by name.
 * lookupDynamicCode turns a name into a numeric code whose high bits mark it as a property, a
 * method, a getter or a setter. setDynamicValue, getDynamicValue and execDynamicMethod test those
 * bits, strip them and pass the remaining id to assignProperty, readProperty or invokeMethod, or
 * hand the name to the base event when it is unknown. The pointer position lives in the inherited
 * flagsA (Y) and flagsB (X), which posX/posY and offsetX/offsetY share, while the page coordinates
 * x and y add the target element's box position on every read. Java code fills the other fields
 * through initMouseEvent, initUIEvent, the setters, copyFrom and the copying constructor, and
 * clearReferences drops the object references held here.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Implements the stuff defined in DOM 2 Events for UI Events
 */

public class DOMUIEvent
        extends DOMEvent
        implements MouseEvent, UIEvent {

    /**
     * The method ids 1 and 2 reuse the numbers of ALT_KEY_ID and BUTTON_ID. They never clash,
     * because lookupDynamicCode adds a flag bit and each caller strips only the bit it tested:
     * method codes go to invokeMethod and property codes go to readProperty or assignProperty.
     */
    private static final int INIT_UI_EVENT_ID = 2;
    private static final int INIT_MOUSE_EVENT_ID = 1;
    /**
     * Scripts read PAGE_Y_ID and PAGE_X_ID as "y"/"x" and "getY"/"getX". Their value is computed
     * on each read from the stored position plus the target element's box, and assignProperty
     * accepts writes to them but changes nothing.
     */
    private static final int PAGE_Y_ID = 23;
    private static final int PAGE_X_ID = 22;
    private static final int VIEW_ID = 21;
    private static final int SHIFT_KEY_ID = 20;
    private static final int SCROLL_Y_ID = 19;
    private static final int SCROLL_X_ID = 18;
    private static final int SCREEN_Y_ID = 17;
    private static final int SCREEN_X_ID = 16;
    private static final int RELATED_NODE_ID = 15;

    /**
     * POS_Y_ID and LOCAL_Y_ID (reached by the name "offsetY") both read the inherited flagsA, and
     * the X pair both read flagsB, so posY and offsetY always return the same number.
     */
    private static final int POS_Y_ID = 14;

    private static final int POS_X_ID = 13;
    private static final int LOCAL_Y_ID = 12;

    private static final int LOCAL_X_ID = 11;
    private static final int OBJECT_PAINTER_ID = 10;
    private static final int META_KEY_ID = 9;
    private static final int KEY_CODE_ID = 8;

    private static final int DETAIL_ID = 7;
    private static final int CTRL_KEY_ID = 6;
    private static final int CLIENT_Y_ID = 5;

    private static final int CLIENT_X_ID = 4;
    private static final int CHAR_CODE_ID = 3;
    private static final int BUTTON_ID = 2;
    private static final int ALT_KEY_ID = 1;

    // Maps a property or method name to its code: 0x8000 marks a property,
    // 0x4000 a method, 0x2000 a getter and 0x1000 a setter; 0 means unknown.
    private static int lookupDynamicCode(String iv) {

        // id and code are filled together: id is the one candidate name that the few inspected
        // characters allow, and code counts only if the final equals check confirms that
        // candidate.
        int code = 0;
        String id = null;
        // Length is the first key, followed by one or more characters chosen so that the
        // candidates in a branch differ. Every charAt index used is below the length of its case,
        // so no branch can throw StringIndexOutOfBoundsException. An empty name matches no case
        // and yields 0, and a null name throws NullPointerException here.
        switch (iv.length()) {
            // The single-letter names map to the page coordinates: 32790 is 0x8016, the property
            // bit plus PAGE_X_ID 22.
            case 1: {
                char first = iv.charAt(0);
                {
                    if (first == 'x') {
                        id = "x";
                        code = 32790;
                    } else {
                        if (first == 'y') {
                            id = "y";
                            code = 32791;
                        }
                    }
                }
            }
            break;
            // Four-letter names split on the first letter, and get, set and pos then choose X or Y
            // by the fourth letter. Any four-letter name starting with 'v' becomes the candidate
            // "view" and is rejected at the end unless it is exactly that name.
            case 4: {
                switch (iv.charAt(0)) {
                    case 'g': {
                        char fourth = iv.charAt(3);
                        {
                            if (fourth == 'X') {
                                // 8214 is 0x2016, the getter bit plus PAGE_X_ID, so "getX" reads
                                // the same value as the property "x".
                                id = "getX";
                                code = 8214;
                            } else {
                                if (fourth == 'Y') {
                                    id = "getY";
                                    code = 8215;
                                }
                            }
                        }
                    }
                    break;
                    case 'p': {
                        char fourth = iv.charAt(3);
                        {
                            if (fourth == 'X') {
                                id = "posX";
                                code = 32781;
                            } else {
                                if (fourth == 'Y') {
                                    id = "posY";
                                    code = 32782;
                                }
                            }
                        }
                    }
                    break;
                    case 's': {
                        char fourth = iv.charAt(3);
                        {
                            if (fourth == 'X') {
                                id = "setX";
                                // 4118 is 0x1016, the setter bit plus PAGE_X_ID. assignProperty
                                // accepts PAGE_X_ID without storing anything, so "setX" changes
                                // nothing.
                                code = 4118;
                            } else {
                                if (fourth == 'Y') {
                                    id = "setY";
                                    code = 4119;
                                }
                            }
                        }
                    }
                    break;
                    case 'v': {
                        id = "view";
                        code = 32789;
                    }
                    break;
                }
            }
            break;
            // The three six-letter names altKey, button and detail differ in their first letter
            // alone.
            case 6: {
                switch (iv.charAt(0)) {
                    case 'a': {
                        id = "altKey";
                        code = 32769;
                    }
                    break;
                    case 'b': {
                        id = "button";
                        code = 32770;
                    }
                    break;
                    case 'd': {
                        id = "detail";
                        code = 32775;
                    }
                    break;
                }
            }
            break;
            case 7: {
                // Seven-letter names are told apart by the fourth character: 'C' in keyCode, 'P'
                // in getPosX/setPosX, 'V' in getView/setView, 'e' in clientX and screenX, 'o' in
                // scrollX and 's' in offsetX. The first or seventh character then settles the
                // rest.
                switch (iv.charAt(3)) {
                    case 'C': {
                        id = "keyCode";
                        code = 32776;
                    }
                    break;
                    case 'P': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                char seventh = iv.charAt(6);
                                if (seventh == 'X') {
                                    id = "getPosX";
                                    code = 8205;
                                } else {
                                    if (seventh == 'Y') {
                                        id = "getPosY";
                                        code = 8206;
                                    }
                                }
                            } else {
                                if (first == 's') {
                                    char seventh = iv.charAt(6);
                                    if (seventh == 'X') {
                                        id = "setPosX";
                                        code = 4109;
                                    } else {
                                        if (seventh == 'Y') {
                                            id = "setPosY";
                                            code = 4110;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 'V': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getView";
                                code = 8213;
                            } else {
                                if (first == 's') {
                                    id = "setView";
                                    code = 4117;
                                }
                            }
                        }
                    }
                    break;
                    case 'a': {
                        id = "metaKey";
                        code = 32777;
                    }
                    break;
                    case 'e': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'c') {
                                char seventh = iv.charAt(6);
                                if (seventh == 'X') {
                                    id = "clientX";
                                    code = 32772;
                                } else {
                                    if (seventh == 'Y') {
                                        id = "clientY";
                                        code = 32773;
                                    }
                                }
                            } else {
                                if (first == 's') {
                                    char seventh = iv.charAt(6);
                                    if (seventh == 'X') {
                                        id = "screenX";
                                        code = 32784;
                                    } else {
                                        if (seventh == 'Y') {
                                            id = "screenY";
                                            code = 32785;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 'l': {
                        id = "ctrlKey";
                        code = 32774;
                    }
                    break;
                    case 'o': {
                        char seventh = iv.charAt(6);
                        {
                            if (seventh == 'X') {
                                id = "scrollX";
                                code = 32786;
                            } else {
                                if (seventh == 'Y') {
                                    id = "scrollY";
                                    code = 32787;
                                }
                            }
                        }
                    }
                    break;
                    case 's': {
                        char seventh = iv.charAt(6);
                        {
                            if (seventh == 'X') {
                                // 32779 is 0x800B, which is LOCAL_X_ID 11, so offsetX has no field
                                // of its own and reads flagsB through getLocalX; offsetY maps to
                                // LOCAL_Y_ID in the same way.
                                id = "offsetX";
                                code = 32779;
                            } else {
                                if (seventh == 'Y') {
                                    id = "offsetY";
                                    code = 32780;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            break;
            // Only charCode and shiftKey have eight letters, and their first letter separates
            // them.
            case 8: {
                char first = iv.charAt(0);
                {
                    if (first == 'c') {
                        id = "charCode";
                        code = 32771;
                    } else {
                        if (first == 's') {
                            id = "shiftKey";
                            code = 32788;
                        }
                    }
                }
            }
            break;
            // Nine-letter accessors share the get/set prefix, so the fourth character names the
            // field and the first character picks getter or setter.
            case 9: {
                switch (iv.charAt(3)) {
                    case 'A': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getAltKey";
                                code = 8193;
                            } else {
                                if (first == 's') {
                                    id = "setAltKey";
                                    code = 4097;
                                }
                            }
                        }
                    }
                    break;
                    case 'B': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getButton";
                                code = 8194;
                            } else {
                                if (first == 's') {
                                    id = "setButton";
                                    code = 4098;
                                }
                            }
                        }
                    }
                    break;
                    case 'D': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getDetail";
                                code = 8199;
                            } else {
                                if (first == 's') {
                                    id = "setDetail";
                                    code = 4103;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            break;
            case 10: {
                // Ten-letter accessors split on the seventh character: getKeyCode has 'C',
                // getMetaKey 'a', getCtrlKey 'l', getScrollX 'o' and getOffsetX 's'. getClientX
                // and getScreenX both have 'e' there, so they also need the fourth character ('C'
                // or 'S') and the tenth (X or Y).
                switch (iv.charAt(6)) {
                    case 'C': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getKeyCode";
                                code = 8200;
                            } else {
                                if (first == 's') {
                                    id = "setKeyCode";
                                    code = 4104;
                                }
                            }
                        }
                    }
                    break;
                    case 'a': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getMetaKey";
                                code = 8201;
                            } else {
                                if (first == 's') {
                                    id = "setMetaKey";
                                    code = 4105;
                                }
                            }
                        }
                    }
                    break;
                    case 'e': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                char fourth = iv.charAt(3);
                                if (fourth == 'C') {
                                    char tenth = iv.charAt(9);
                                    if (tenth == 'X') {
                                        id = "getClientX";
                                        code = 8196;
                                    } else {
                                        if (tenth == 'Y') {
                                            id = "getClientY";
                                            code = 8197;
                                        }
                                    }
                                } else {
                                    if (fourth == 'S') {
                                        char tenth = iv.charAt(9);
                                        if (tenth == 'X') {
                                            id = "getScreenX";
                                            code = 8208;
                                        } else {
                                            if (tenth == 'Y') {
                                                id = "getScreenY";
                                                code = 8209;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (first == 's') {
                                    char fourth = iv.charAt(3);
                                    if (fourth == 'C') {
                                        char tenth = iv.charAt(9);
                                        if (tenth == 'X') {
                                            id = "setClientX";
                                            code = 4100;
                                        } else {
                                            if (tenth == 'Y') {
                                                id = "setClientY";
                                                code = 4101;
                                            }
                                        }
                                    } else {
                                        if (fourth == 'S') {
                                            char tenth = iv.charAt(9);
                                            if (tenth == 'X') {
                                                id = "setScreenX";
                                                code = 4112;
                                            } else {
                                                if (tenth == 'Y') {
                                                    id = "setScreenY";
                                                    code = 4113;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 'l': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                id = "getCtrlKey";
                                code = 8198;
                            } else {
                                if (first == 's') {
                                    id = "setCtrlKey";
                                    code = 4102;
                                }
                            }
                        }
                    }
                    break;
                    case 'o': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                char tenth = iv.charAt(9);
                                if (tenth == 'X') {
                                    id = "getScrollX";
                                    code = 8210;
                                } else {
                                    if (tenth == 'Y') {
                                        id = "getScrollY";
                                        code = 8211;
                                    }
                                }
                            } else {
                                if (first == 's') {
                                    char tenth = iv.charAt(9);
                                    if (tenth == 'X') {
                                        id = "setScrollX";
                                        code = 4114;
                                    } else {
                                        if (tenth == 'Y') {
                                            id = "setScrollY";
                                            code = 4115;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 's': {
                        char first = iv.charAt(0);
                        {
                            if (first == 'g') {
                                char tenth = iv.charAt(9);
                                if (tenth == 'X') {
                                    id = "getOffsetX";
                                    code = 8203;
                                } else {
                                    if (tenth == 'Y') {
                                        id = "getOffsetY";
                                        code = 8204;
                                    }
                                }
                            } else {
                                if (first == 's') {
                                    char tenth = iv.charAt(9);
                                    if (tenth == 'X') {
                                        id = "setOffsetX";
                                        code = 4107;
                                    } else {
                                        if (tenth == 'Y') {
                                            id = "setOffsetY";
                                            code = 4108;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
            break;
            case 11: {
                switch (iv.charAt(0)) {
                    case 'g': {
                        char fourth = iv.charAt(3);
                        {
                            if (fourth == 'C') {
                                id = "getCharCode";
                                code = 8195;
                            } else {
                                if (fourth == 'S') {
                                    id = "getShiftKey";
                                    code = 8212;
                                }
                            }
                        }
                    }
                    break;
                    case 'i': {
                        id = "initUIEvent";
                        // 16386 is 0x4002, the method bit plus INIT_UI_EVENT_ID, so this name is
                        // routed to invokeMethod and never to the property paths.
                        code = 16386;
                    }
                    break;
                    case 'r': {
                        id = "relatedNode";
                        code = 32783;
                    }
                    break;
                    case 's': {
                        char fourth = iv.charAt(3);
                        {
                            if (fourth == 'C') {
                                id = "setCharCode";
                                code = 4099;
                            } else {
                                if (fourth == 'S') {
                                    id = "setShiftKey";
                                    code = 4116;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            break;
            // Thirteen-letter names are checked only against objectPainter; any other name of that
            // length fails the final comparison.
            case 13: {
                id = "objectPainter";
                code = 32778;
            }
            break;
            case 14: {
                switch (iv.charAt(0)) {
                    case 'g': {
                        id = "getRelatedNode";
                        code = 8207;
                    }
                    break;
                    case 'i': {
                        id = "initMouseEvent";
                        // 16385 is 0x4001, the method bit plus INIT_MOUSE_EVENT_ID.
                        code = 16385;
                    }
                    break;
                    case 's': {
                        id = "setRelatedNode";
                        code = 4111;
                    }
                    break;
                }
            }
            break;
            case 16: {
                char first = iv.charAt(0);
                {
                    if (first == 'g') {
                        id = "getObjectPainter";
                        code = 8202;
                    } else {
                        if (first == 's') {
                            id = "setObjectPainter";
                            code = 4106;
                        }
                    }
                }
            }
            break;
        }

        // Because the probe reads only a few characters, the full comparison is what rejects near
        // misses. "pXsX" picks the candidate "posX" but fails the comparison and returns 0, and a
        // name whose probed letters match nothing, such as "PosX", leaves id null and also returns
        // 0.
        return (id != null && id.equals(iv)) ?
                code :
                0;
    }

    /**
     * A script passes its window as the view, which stands for the default view of the window's
     * document.
     */
    private static AbstractView toView(Object v) {
        // A DynamicObject that is already an AbstractView skips this block and is returned by the
        // cast below; for any other DynamicObject, its "document" value is fetched instead.
        if (v instanceof DynamicObject && !(v instanceof AbstractView)) {
            Object d = ((DynamicObject) v).getDynamicValue("document");
            if (d instanceof DDocument) {
                return ((DDocument) d).getDefaultView();
            }
        }
        // This line is reached for an AbstractView, for null (which the cast passes through) and
        // for a DynamicObject whose "document" is not a DDocument. In that last case, and for any
        // other type, the cast throws ClassCastException.
        return (AbstractView) v;
    }

    /**
     * Runs one of the two init methods from script arguments; code is the method id with the
     * 0x4000 bit already removed. Both cases, and any other code, return VOID_MARK, so the script
     * gets no value back.
     */
    private Object invokeMethod(int code, Object[] p, DynEnv dc) {
        switch (code) {
            // dc.toInt(p[4]) yields an int detail and p[14] is cast to Node, so the call binds to
            // the int/Node overload of initMouseEvent, which narrows detail to short.
            case INIT_MOUSE_EVENT_ID:
                // This needs at least 15 arguments, and initUIEvent needs 5. With fewer,
                // ArrayIndexOutOfBoundsException is thrown while the arguments are evaluated,
                // before any field changes. The value from p[14] is cast, so a native value of
                // another type throws ClassCastException; p[3] goes through toView.
                this.initMouseEvent(dc.toStr(p[0]),
                        dc.toBoolean(p[1]),
                        dc.toBoolean(p[2]),
                        toView(dc.toNative(p[3])),
                        dc.toInt(p[4]), dc.toInt(p[5]),
                        dc.toInt(p[6]), dc.toInt(p[7]),
                        dc.toInt(p[8]), dc.toBoolean(p[9]),
                        dc.toBoolean(p[10]),
                        dc.toBoolean(p[11]),
                        dc.toBoolean(p[12]),
                        dc.toShort(p[13]),
                        (Node) dc.toNative(p[14]));
                break;
            case INIT_UI_EVENT_ID:
                // Arguments past the fifth are ignored here, just as arguments past the fifteenth
                // are ignored in the case above.
                this.initUIEvent(dc.toStr(p[0]),
                        dc.toBoolean(p[1]),
                        dc.toBoolean(p[2]),
                        toView(dc.toNative(p[3])),
                        dc.toInt(p[4]));
                break;
        }
        return DynamicObject.VOID_MARK;
    }

    // Only some of the properties are writable; the others are accepted and ignored.
    private int assignProperty(int code, Object p, DynEnv dc) {

        // code is a property id with its flag bit removed, from 1 to 23. Each of those ids returns
        // 1 whether or not anything is stored. Only button, charCode, keyCode, posX, posY,
        // objectPainter, shiftKey, scrollX and scrollY are written; altKey, ctrlKey, metaKey,
        // detail, view, relatedNode, client, screen, offset and page coordinates stay unchanged.
        switch (code) {

            case ALT_KEY_ID:
                return 1;

            case BUTTON_ID:
                // The value is stored as a short through dc.toShort; readProperty widens it back
                // to int when it is read.
                setButton(dc.toShort(p));
                return 1;

            case SCREEN_X_ID:
                return 1;

            case SCREEN_Y_ID:
                return 1;

            case CTRL_KEY_ID:
                return 1;

            case CHAR_CODE_ID:
                setCharCode(dc.toLong(p));
                return 1;

            case CLIENT_X_ID:
                return 1;

            case CLIENT_Y_ID:
                return 1;

            case KEY_CODE_ID:
                setKeyCode(dc.toLong(p));
                return 1;

            case POS_X_ID:
                // posX writes flagsB, the same field that offsetX and x read. Assigning posX = 5
                // therefore makes offsetX 5 and x equal to 5 plus the target's box X.
                setPosX(dc.toInt(p));
                return 1;

            case POS_Y_ID:
                setPosY(dc.toInt(p));
                return 1;

            case META_KEY_ID:
                return 1;

            case OBJECT_PAINTER_ID:
                // The result of dc.toNative is cast, so a value that is not an ObjectPainter
                // throws ClassCastException before anything is stored.
                setObjectPainter((ObjectPainter) dc.toNative(p));
                return 1;

            case LOCAL_X_ID:
                return 1;

            case LOCAL_Y_ID:
                return 1;

            case PAGE_X_ID:
                return 1;

            case PAGE_Y_ID:
                return 1;

            case RELATED_NODE_ID:
                return 1;

            case VIEW_ID:
                return 1;

            case SHIFT_KEY_ID:
                // shiftKey is writable from scripts, while altKey, ctrlKey and metaKey above are
                // accepted but ignored.
                setShiftKey(dc.toBoolean(p));
                return 1;
            case SCROLL_Y_ID:
                setScrollY(dc.toInt(p));
                return 1;

            case DETAIL_ID:
                return 1;

            case SCROLL_X_ID:
                setScrollX(dc.toInt(p));
                return 1;
        }
        // setDynamicValue and execDynamicMethod pass only ids 1 to 23, so this line is not reached
        // from them.
        return 2;
    }

    /**
     * Returns the script value for a property id with its flag bit removed: booleans as the shared
     * Boolean constants, int and short fields through DynEnv.wrapInt, the long codes through
     * DynEnv.wrapLong, and object fields as they are, null included. An id outside 1 to 23 gives
     * null.
     */
    private Object readProperty(int code) {
        switch (code) {

            case ALT_KEY_ID:
                return getAltKey() ?
                        Boolean.TRUE :
                        Boolean.FALSE;

            case BUTTON_ID:
                // button is a short and is widened to int here.
                return DynEnv.wrapInt(getButton());

            case SCREEN_X_ID:
                return DynEnv.wrapInt(getScreenX());

            case SCREEN_Y_ID:
                return DynEnv.wrapInt(getScreenY());

            case CTRL_KEY_ID:
                return getCtrlKey() ?
                        Boolean.TRUE :
                        Boolean.FALSE;

            case CHAR_CODE_ID:
                return DynEnv.wrapLong(getCharCode());

            case CLIENT_X_ID:
                return DynEnv.wrapInt(getClientX());

            case CLIENT_Y_ID:
                return DynEnv.wrapInt(getClientY());

            case KEY_CODE_ID:
                return DynEnv.wrapLong(getKeyCode());

            case POS_X_ID:
                return DynEnv.wrapInt(getPosX());

            case POS_Y_ID:
                return DynEnv.wrapInt(getPosY());

            case META_KEY_ID:
                return getMetaKey() ?
                        Boolean.TRUE :
                        Boolean.FALSE;

            case OBJECT_PAINTER_ID:
                return getObjectPainter();

            case LOCAL_X_ID:
                return DynEnv.wrapInt(getLocalX());

            case LOCAL_Y_ID:
                return DynEnv.wrapInt(getLocalY());

            case PAGE_X_ID:
                // This value is computed on each read: flagsB plus the target's box X, so 15 and a
                // box X of 100 give 115.
                return DynEnv.wrapInt(getPageX());

            case PAGE_Y_ID:
                return DynEnv.wrapInt(getPageY());

            case RELATED_NODE_ID:
                return getRelatedNode();

            case VIEW_ID:
                return getView();

            case SHIFT_KEY_ID:
                return getShiftKey() ?
                        Boolean.TRUE :
                        Boolean.FALSE;
            case SCROLL_Y_ID:
                return DynEnv.wrapInt(getScrollY());

            case DETAIL_ID:
                return DynEnv.wrapInt(getDetail());

            case SCROLL_X_ID:
                return DynEnv.wrapInt(getScrollX());
        }
        return null;
    }

    /**
     * Set the named property.
     *
     * @param name  The name of the property being set.
     * @param value The new value of the property.
     * @param dc    DynEnv of calling thread
     * @return 2 if the name denotes a method, otherwise the result of the assignment.
     */
    public int setDynamicValue(String name, Object value, DynEnv dc) {
        final int code = lookupDynamicCode(name);

        // 0x7000 covers the method, getter and setter bits, so a name like "getButton" (0x2002) or
        // "initUIEvent" returns 2 and nothing is assigned. Property codes go no higher than 0x8017
        // and never carry those bits.
        if ((code & 0x7000) != 0) {
            return 2;
        } else if ((code & 0x8000) != 0) {
            // Example: "button" gives 0x8002, and removing 0x8000 leaves BUTTON_ID 2 for
            // assignProperty.
            return assignProperty(code & (~0x8000), value, dc);
        }

        // Code 0 means the name is not one of this class's names, so the base event handles it.
        return super.setDynamicValue(name, value, dc);
    }

    /**
     * Retrieve the named property or method.
     *
     * @param name Name of the property or method
     * @return Value of the property, or METHOD_MARK if the name denotes a method.
     */
    public Object getDynamicValue(String name) {

        int code = lookupDynamicCode(name);

        // Accessor and method names read as values give METHOD_MARK rather than the field, so
        // reading "getX" does not return the page X.
        if ((code & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;
        } else if ((code & 0x8000) != 0) {
            return readProperty(code & (~0x8000));
        }

        return super.getDynamicValue(name);
    }

    /**
     * Execute the named method.
     *
     * @param name the name of the function or constructor to invoke.
     * @param p    the parameters to be passed to the function
     * @param dc   The current dynamic context
     * @return the Object returned by the function, which
     *         may be the distinguished VOID_MARK object to indicate this is a void function.
     */
    public Object execDynamicMethod(String name, Object[] p, DynEnv dc) {
        int code = lookupDynamicCode(name);
        // The bits are checked in the order method, getter, setter, and the lookup gives each name
        // at most one of them. Plain property names such as "button" carry only 0x8000 and fall
        // through to the base class.
        if ((code & 0x4000) != 0) {
            return invokeMethod(code & (~0x4000), p, dc);
        } else if ((code & 0x2000) != 0) {
            // Getter arguments are ignored. "getScreenX" is 8208, which is 0x2010, so
            // readProperty(16) returns screenX.
            return readProperty(code & (~0x2000));
        } else if ((code & 0x1000) != 0) {
            // Only p[0] is used, and an empty argument array throws
            // ArrayIndexOutOfBoundsException. The result of assignProperty is dropped, so
            // "setAltKey" returns VOID_MARK even though it stores nothing.
            assignProperty(code & (~0x1000), p[0], dc);
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, p, dc);
    }

    // Offsets of the target element, used to make the event position page relative.
    private int getElementOffsetY() {
        int offsetY = 0;
        // target is the inherited field. When it is not a DElement, null included, the offset is 0
        // and the page coordinate equals the stored position.
        DNode ele = super.target;
        if (ele instanceof DElement) {
            offsetY = ((DElement) ele).getBoxY();
        }
        return offsetY;
    }

    private int getElementOffsetX() {
        int offsetX = 0;
        DNode ele = super.target;
        if (ele instanceof DElement) {
            offsetX = ((DElement) ele).getBoxX();
        }
        return offsetX;
    }

    /**
     * The local and pos accessors read the same inherited fields: flagsA holds Y and flagsB holds
     * X, as written by setPosY and setPosX.
     */
    int getLocalY() {
        return super.flagsA;
    }

    int getLocalX() {
        return super.flagsB;
    }

    /**
     * Return the mouse location relative to the page containing the element.
     *
     * @return int mouse location relative to page
     */
    int getPageY() {
        // Example: flagsA of 40 and a target box Y of 300 give a page Y of 340.
        return super.flagsA + getElementOffsetY();
    }

    int getPageX() {
        return super.flagsB + getElementOffsetX();
    }

    /**
     * Written by initUIEvent and copyFrom; the script property "view" is read-only in effect,
     * since assignProperty ignores it.
     */
    AbstractView view;

    boolean altKey = false;

    boolean shiftKey = false;

    boolean ctrlKey = false;

    /**
     * metaKey has no setter of its own; only initMouseEvent, copyFrom and the copying constructor
     * write it.
     */
    boolean metaKey = false;

    /**
     * Written only by initUIEvent and copyFrom; script writes to "detail" are ignored.
     */
    int detail;

    /**
     * initMouseEvent and the copying constructor leave scrollX and scrollY alone; only the setters
     * and copyFrom change them.
     */
    int scrollX = 0;

    int scrollY = 0;

    int clientX;

    int clientY;

    /**
     * screenY and screenX are always written together by setScreenCoords or initMouseEvent, and
     * script writes to them are ignored.
     */
    int screenY;

    int screenX;

    short button = 0;

    /**
     * The key codes are long values, and readProperty hands them to DynEnv.wrapLong;
     * initMouseEvent does not set them.
     */
    long keyCode;

    long charCode;

    ObjectPainter objectPainter = null;

    public ObjectPainter getObjectPainter() {
        return objectPainter;
    }

    public void setObjectPainter(ObjectPainter v) {
        this.objectPainter = v;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public int getPosY() {
        return super.flagsA;
    }

    public int getPosX() {
        return super.flagsB;
    }

    /**
     * This writes the inherited flagsA, the same field that getPosY, getLocalY and getPageY read.
     */
    public void setPosY(int posY) {
        super.flagsA = posY;
    }

    /**
     * This writes the inherited flagsB, which getPosX, getLocalX and getPageX read.
     */
    public void setPosX(int posX) {
        super.flagsB = posX;
    }

    public void setButton(short button) {
        this.button = button;
    }

    public void setShiftKey(boolean shiftKey) {
        this.shiftKey = shiftKey;
    }

    public void setCtrlKey(boolean ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public void setAltKey(boolean altKey) {
        this.altKey = altKey;
    }

    public void setCharCode(long charCode) {
        this.charCode = charCode;
    }

    public void setKeyCode(long keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * No script name maps to this method, and script writes to screenX or screenY are ignored, so
     * Java callers are the only writers besides initMouseEvent and copyFrom.
     */
    public void setScreenCoords(int screenX, int screenY) {
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public void setClientCoords(int clientX, int clientY) {
        this.clientX = clientX;
        this.clientY = clientY;
    }

    /**
     * The initMouseEvent method is sets the attributes of a MouseEvent object.
     */
    public void initMouseEvent(String typeArg,
                               boolean canBubbleArg,
                               boolean cancelableArg,
                               AbstractView viewArg,
                               short detailArg,
                               int screenXArg,
                               int screenYArg,
                               int clientXArg,
                               int clientYArg,
                               boolean ctrlKeyArg,
                               boolean altKeyArg,
                               boolean shiftKeyArg,
                               boolean metaKeyArg,
                               short buttonArg,
                               Node relatedTargetArg) {
        // initUIEvent runs first and sets type, bubbling and cancelability through initEvent,
        // along with view and detail; the lines below then set the mouse fields. scrollX, scrollY,
        // keyCode, charCode and objectPainter keep their earlier values.
        initUIEvent(
                typeArg,
                canBubbleArg,
                cancelableArg,
                viewArg,
                detailArg);
        screenX = screenXArg;
        screenY = screenYArg;
        clientX = clientXArg;
        clientY = clientYArg;
        ctrlKey = ctrlKeyArg;
        altKey = altKeyArg;
        shiftKey = shiftKeyArg;
        metaKey = metaKeyArg;
        button = buttonArg;
        relatedNode2 = relatedTargetArg;
    }

    /**
     * detail is narrowed to short before delegating, and the short overload widens it back to int
     * inside initUIEvent, so a detail of 70000 is stored as 4464.
     */
    public void initMouseEvent(String typeArg,
                               boolean canBubbleArg,
                               boolean cancelableArg,
                               AbstractView viewArg,
                               int detailArg,
                               int screenXArg,
                               int screenYArg,
                               int clientXArg,
                               int clientYArg,
                               boolean ctrlKeyArg,
                               boolean altKeyArg,
                               boolean shiftKeyArg,
                               boolean metaKeyArg,
                               short buttonArg,
                               Node relatedTargetArg) {
        initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, (short) detailArg,
                screenXArg, screenYArg, clientXArg, clientYArg,
                ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, relatedTargetArg);
    }

    /**
     * This overload matches the signature of the DOM MouseEvent interface. The related target is
     * cast to Node: null passes through, and an EventTarget that is not a Node throws
     * ClassCastException.
     */
    public void initMouseEvent(String typeArg,
                               boolean canBubbleArg,
                               boolean cancelableArg,
                               AbstractView viewArg,
                               int detailArg,
                               int screenXArg,
                               int screenYArg,
                               int clientXArg,
                               int clientYArg,
                               boolean ctrlKeyArg,
                               boolean altKeyArg,
                               boolean shiftKeyArg,
                               boolean metaKeyArg,
                               short buttonArg,
                               EventTarget relatedTargetArg) {
        initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg,
                screenXArg, screenYArg, clientXArg, clientYArg,
                ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, (Node) relatedTargetArg);
    }

    public EventTarget getRelatedTarget() {
        // relatedNode2 is stored as a Node. A node that does not implement EventTarget makes this
        // cast throw ClassCastException, and null returns null.
        return (EventTarget) relatedNode2;
    }

    /**
     * The initUIEvent method is sets the attributes of a UIEvent object.
     *
     * @param typeArg        The event type.
     * @param canBubbleArg   Whether the event can bubble.
     * @param cancelableArg  Whether the event can be cancelled.
     * @param view           Refer to the view attribute.
     * @param detail         Refer to the detail attribute.
     */
    public void initUIEvent(String typeArg,
                            boolean canBubbleArg,
                            boolean cancelableArg,
                            AbstractView view,
                            int detail) {
        // initEvent is inherited. The parameters view and detail shadow the fields, which is why
        // the assignments use this.
        initEvent(typeArg, canBubbleArg, cancelableArg);
        this.view = view;
        this.detail = detail;
    }

    /**
     * The Unicode character code value of the character that was pressed with this
     * keyboard event.
     */
    public long getCharCode() {
        // Written by setCharCode, copyFrom and script assignment to "charCode"; initMouseEvent and
        // the copying constructor leave it unchanged.
        return charCode;
    }


    /**
     * The keyboard key that was pressed.
     */
    public long getKeyCode() {
        // Written by setKeyCode, copyFrom and script assignment to "keyCode"; initMouseEvent and
        // the copying constructor leave it unchanged.
        return keyCode;
    }

    /**
     * Used to identify a secondary EventTarget related to a UI event. For example, a
     * mouseout event would identify the node from which the pointer had been moved.
     */
    public Node getRelatedNode() {
        // Returns the same field as getRelatedTarget, without the EventTarget cast. Only
        // initMouseEvent and copyFrom write it, because script writes to relatedNode are ignored.
        return relatedNode2;
    }

    /**
     * During mouse events caused by the depression or release of a mouse button,
     * indicates which mouse button changed state.
     */
    public short getButton() {
        // Written by initMouseEvent, setButton, copyFrom, the copying constructor and script
        // assignment to "button".
        return button;
    }

    /**
     * True indicates the state of the meta key on the keyboard.
     */
    public boolean getMetaKey() {
        // No script write reaches this flag; it changes only through initMouseEvent, copyFrom or
        // the copying constructor.
        return metaKey;
    }

    /**
     * True indicates the state of the alt/option key on the keyboard.
     */
    public boolean getAltKey() {
        return altKey;
    }

    /**
     * True indicates the state of the shift key on the keyboard.
     */
    public boolean getShiftKey() {
        return shiftKey;
    }

    /**
     * True indicates the state of the ctrl key on the keyboard.
     */
    public boolean getCtrlKey() {
        return ctrlKey;
    }

    /**
     * Client y coordinate relative to the DOM implementation's client area.
     */
    public int getClientY() {
        // Written together with clientX by setClientCoords or initMouseEvent; script writes to
        // "clientY" are ignored.
        return clientY;
    }

    /**
     * Client x coordinate relative to the DOM implementation's client area.
     */
    public int getClientX() {
        return clientX;
    }

    /**
     * Screen y coordinate relative to the screen.
     */
    public int getScreenY() {
        return screenY;
    }

    /**
     * Screen x coordinate relative to the screen.
     */
    public int getScreenX() {
        return screenX;
    }

    /**
     * The detail attribute inherited from UIEvent.
     */
    public int getDetail() {
        // Read by scripts as "detail" or "getDetail" through DynEnv.wrapInt.
        return detail;
    }

    /**
     * The view attribute identifies the AbstractView from which the event was generated.
     */
    public AbstractView getView() {
        // Returns whatever initUIEvent stored, which for script calls is the result of toView.
        return view;
    }

    /**
     * Cleared by clearReferences together with view and objectPainter, and shared by reference in
     * copyFrom.
     */
    Node relatedNode2 = null;

    //clear the references held by this class, then those of its parents

    protected void clearReferences() {
        // Only the object references are dropped; numbers and flags keep their values.
        objectPainter = null;
        relatedNode2 = null;
        view = null;
        super.clearReferences();
    }

    protected void copyFrom(DOMEvent source) {
        // The base fields are copied first. If source is not a DOMUIEvent, only they are copied.
        // The local dest holds source cast to DOMUIEvent, and each field below is read from it
        // into this.
        super.copyFrom(source);
        if (source instanceof DOMUIEvent) {
            DOMUIEvent dest = (DOMUIEvent) source;
            this.keyCode = dest.keyCode;
            this.charCode = dest.charCode;
            this.altKey = dest.altKey;
            this.shiftKey = dest.shiftKey;
            this.ctrlKey = dest.ctrlKey;
            this.metaKey = dest.metaKey;

            this.detail = dest.detail;
            this.scrollX = dest.scrollX;
            this.scrollY = dest.scrollY;
            this.clientX = dest.clientX;
            this.clientY = dest.clientY;
            this.screenX = dest.screenX;
            this.screenY = dest.screenY;

            this.button = dest.button;
            // These references are shared, not cloned, so both events then point to the same
            // painter, related node and view.
            this.objectPainter = dest.objectPainter;
            this.relatedNode2 = dest.relatedNode2;
            this.view = dest.view;
        }
    }

    DOMUIEvent(int i, DNode target, DOMUIEvent srcEvent) {
        super(i, target);

        // This copies less than copyFrom: only coordinates, modifier flags, button and
        // cancelDefault. keyCode, charCode, detail, the scroll values, view, related node and
        // painter start at their defaults, and a null srcEvent leaves every field at its default.
        if (srcEvent != null) {
            this.clientX = srcEvent.clientX;
            this.clientY = srcEvent.clientY;
            this.screenX = srcEvent.screenX;
            this.screenY = srcEvent.screenY;
            this.altKey = srcEvent.altKey;
            this.shiftKey = srcEvent.shiftKey;
            this.ctrlKey = srcEvent.ctrlKey;
            this.metaKey = srcEvent.metaKey;
            this.button = srcEvent.button;
            // cancelDefault is an inherited field, so its value carries over from the source
            // event.
            cancelDefault = srcEvent.cancelDefault;
        }

    }

    DOMUIEvent(String type) {
        // Only the base constructor runs, so every field declared here keeps its default.
        super(type);
    }

    DOMUIEvent(int i) {
        // Delegates to the base constructor by id alone; there is no target and no source event to
        // copy from.
        super(i);
    }
}
