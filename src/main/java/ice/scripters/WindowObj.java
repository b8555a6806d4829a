/*
 * Exposes a browser-style window object to scripts for one viewport. Each name that a script
 * reads, writes or calls goes first to a hook on the viewport's Pilot, then to a table of built-in
 * methods and properties, and last to the DynamicObject superclass. The built-in table is decoded
 * by builtinIdOf and dispatched by execMethodById, getPropertyValue and setPropertyById. Timers
 * run as commands on one static CommandThread that all windows share, and this class acts as that
 * thread's filter when timers are cancelled. Opening a window or dialog creates a Viewport that is
 * tagged with its opener and dialog arguments. getWindowObj caches exactly one WindowObj per
 * viewport.
 */
package ice.scripters;

import ice.scripters.js.TheScripter;
import ice.scripters.util.CommandTarget;
import ice.scripters.util.CommandThread;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * WindowObj is itself the CommandThread.Filter passed to filterCommands, so the shared thread asks
 * it which queued timers to drop.
 */
public final class WindowObj extends DynamicObject
    implements CommandThread.Filter
{
    // Indices of the script methods of window
    private static final int Id_stop = 34;
    /**
     * Each Id value equals the code that builtinIdOf returns for that method name, with the 0x4000
     * bit removed. For example, "stop" gives 16418, which is 0x4000 + 34, so execMethodById
     * receives 34. The values follow the alphabetical order of the names, from alert at 1 to stop
     * at 34.
     */
    private static final int Id_showModelessDialog = 33;
    private static final int Id_showModalDialog = 32;
    private static final int Id_setTimeout = 31;
    private static final int Id_setInterval = 30;
    private static final int Id_scrollTo = 29;
    private static final int Id_scrollBy = 28;
    private static final int Id_scroll = 27;
    private static final int Id_routeEvent = 26;
    private static final int Id_resizeTo = 25;
    private static final int Id_resizeBy = 24;
    private static final int Id_releaseEvents = 23;
    private static final int Id_prompt = 22;
    private static final int Id_print = 21;
    private static final int Id_open = 20;
    private static final int Id_moveTo = 19;
    private static final int Id_moveBy = 18;
    private static final int Id_home = 17;
    private static final int Id_handleEvent = 16;
    private static final int Id_forward = 15;
    private static final int Id_focus = 14;
    private static final int Id_find = 13;
    private static final int Id_execScript = 12;
    private static final int Id_enableExternalCapture = 11;
    private static final int Id_disableExternalCapture = 10;
    private static final int Id_debug = 9;
    private static final int Id_confirm = 8;
    private static final int Id_close = 7;
    private static final int Id_clearTimeout = 6;
    private static final int Id_clearInterval = 5;
    private static final int Id_captureEvents = 4;
    private static final int Id_blur = 3;
    private static final int Id_back = 2;
    private static final int Id_alert = 1;

    // Indices to access corresponding property of window
    private static final int Prop_window = 31;
    /**
     * A Prop value is shared by the plain property code (0x8000) and by the getter and setter
     * codes (0x2000 and 0x1000) of the same name. For example, "name" gives 32781, "getName" gives
     * 8205 and "setName" gives 4109, and all three leave 13 once the kind bit is masked off.
     */
    private static final int Prop_top = 30;
    private static final int Prop_toolbar = 29;
    private static final int Prop_statusbar = 28;
    private static final int Prop_status = 27;
    private static final int Prop_screen = 26;
    private static final int Prop_self = 25;
    private static final int Prop_scrollbars = 24;
    private static final int Prop_returnValue = 23;
    private static final int Prop_pilot = 22;
    private static final int Prop_personalbar = 21;
    private static final int Prop_parent = 20;
    private static final int Prop_pageYOffset = 19;
    private static final int Prop_pageXOffset = 18;
    private static final int Prop_outerWidth = 17;
    private static final int Prop_outerHeight = 16;
    private static final int Prop_opener = 15;
    private static final int Prop_navigator = 14;
    private static final int Prop_name = 13;
    private static final int Prop_menubar = 12;
    private static final int Prop_locationbar = 11;
    private static final int Prop_location = 10;
    private static final int Prop_innerWidth = 9;
    private static final int Prop_innerHeight = 8;
    private static final int Prop_id = 7;
    private static final int Prop_history = 6;
    private static final int Prop_frames = 5;
    private static final int Prop_document = 4;
    private static final int Prop_dialogArguments = 3;
    private static final int Prop_defaultStatus = 2;
    private static final int Prop_closed = 1;

    /**
     * Gives each timer of this window its id, starting at 0 and growing by one per setTimeout or
     * setInterval call. Cancellation matches the id together with the owning window, so two
     * windows can hand out the same number without clashing.
     */
    private int timerCounter = 0;

    // Returns the index of a built-in member combined with its kind:
    // 0x8000 property, 0x4000 method, 0x2000 getter, 0x1000 setter; 0 if unknown.
    private static int builtinIdOf(String s)
    {
        // Narrows the choice by length and then by one or two telling characters, so at most one
        // candidate string is compared in full at the end. For example, "name" (length 4,
        // charAt(1) 'a', charAt(0) 'n') selects "name" and returns 32781, while "nave" reaches the
        // same candidate but fails the equals check and yields 0.
        int code = 0;
        String X = null;
        // Only lengths 2 to 16, 18, 21 and 22 have candidates. Any other length, including the
        // empty string, leaves X null, so no character is read and the result is 0.
        switch (s.length()) {
        case 2:
            X = "id";
            code = 32775;
            break;
        case 3:
            X = "top";
            code = 32798;
            break;
        case 4:
            switch (s.charAt(1)) {
            case 'a': {
                char c = s.charAt(0);
                if (c == 'b') {
                    X = "back";
                    code = 16386;
                    break;
                }
                if (c == 'n') {
                    X = "name";
                    code = 32781;
                }
                break;
            }
            case 'e':
                X = "self";
                code = 32793;
                break;
            case 'i':
                X = "find";
                code = 16397;
                break;
            case 'l':
                X = "blur";
                code = 16387;
                break;
            case 'o':
                X = "home";
                code = 16401;
                break;
            case 'p':
                X = "open";
                code = 16404;
                break;
            case 't':
                X = "stop";
                code = 16418;
                break;
            default:
                break;
            }
            break;
        case 5:
            switch (s.charAt(0)) {
            case 'a':
                X = "alert";
                code = 16385;
                break;
            case 'c':
                X = "close";
                code = 16391;
                break;
            case 'd':
                X = "debug";
                code = 16393;
                break;
            case 'f':
                X = "focus";
                code = 16398;
                break;
            case 'g':
                X = "getId";
                code = 8199;
                break;
            case 'p': {
                char c = s.charAt(1);
                if (c == 'i') {
                    X = "pilot";
                    code = 32790;
                    break;
                }
                if (c == 'r') {
                    X = "print";
                    code = 16405;
                }
                break;
            }
            case 's':
                X = "setId";
                code = 4103;
                break;
            default:
                break;
            }
            break;
        case 6:
            switch (s.charAt(5)) {
            case 'd':
                X = "closed";
                code = 32769;
                break;
            case 'l':
                X = "scroll";
                code = 16411;
                break;
            case 'n':
                X = "screen";
                code = 32794;
                break;
            case 'o':
                X = "moveTo";
                code = 16403;
                break;
            case 'p': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getTop";
                    code = 8222;
                    break;
                }
                if (c == 's') {
                    X = "setTop";
                    code = 4126;
                }
                break;
            }
            case 'r':
                X = "opener";
                code = 32783;
                break;
            case 's': {
                char c = s.charAt(0);
                if (c == 'f') {
                    X = "frames";
                    code = 32773;
                    break;
                }
                if (c == 's') {
                    X = "status";
                    code = 32795;
                }
                break;
            }
            case 't': {
                char c = s.charAt(1);
                if (c == 'a') {
                    X = "parent";
                    code = 32788;
                    break;
                }
                if (c == 'r') {
                    X = "prompt";
                    code = 16406;
                }
                break;
            }
            case 'w':
                X = "window";
                code = 32799;
                break;
            case 'y':
                X = "moveBy";
                code = 16402;
                break;
            default:
                break;
            }
            break;
        case 7:
            switch (s.charAt(0)) {
            case 'c':
                X = "confirm";
                code = 16392;
                break;
            case 'f':
                X = "forward";
                code = 16399;
                break;
            case 'g': {
                char c = s.charAt(3);
                if (c == 'N') {
                    X = "getName";
                    code = 8205;
                    break;
                }
                if (c == 'S') {
                    X = "getSelf";
                    code = 8217;
                }
                break;
            }
            case 'h':
                X = "history";
                code = 32774;
                break;
            case 'm':
                X = "menubar";
                code = 32780;
                break;
            case 's': {
                char c = s.charAt(3);
                if (c == 'N') {
                    X = "setName";
                    code = 4109;
                    break;
                }
                if (c == 'S') {
                    X = "setSelf";
                    code = 4121;
                }
                break;
            }
            case 't':
                X = "toolbar";
                code = 32797;
                break;
            default:
                break;
            }
            break;
        case 8:
            switch (s.charAt(0)) {
            case 'd':
                X = "document";
                code = 32772;
                break;
            case 'g':
                X = "getPilot";
                code = 8214;
                break;
            case 'l':
                X = "location";
                code = 32778;
                break;
            case 'r': {
                char c = s.charAt(6);
                if (c == 'B') {
                    X = "resizeBy";
                    code = 16408;
                    break;
                }
                if (c == 'T') {
                    X = "resizeTo";
                    code = 16409;
                }
                break;
            }
            case 's':
                switch (s.charAt(6)) {
                case 'B':
                    X = "scrollBy";
                    code = 16412;
                    break;
                case 'T':
                    X = "scrollTo";
                    code = 16413;
                    break;
                case 'o':
                    X = "setPilot";
                    code = 4118;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 9:
            switch (s.charAt(4)) {
            case 'a': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getParent";
                    code = 8212;
                    break;
                }
                if (c == 's') {
                    X = "setParent";
                    code = 4116;
                }
                break;
            }
            case 'c': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getScreen";
                    code = 8218;
                    break;
                }
                if (c == 's') {
                    X = "setScreen";
                    code = 4122;
                }
                break;
            }
            case 'g':
                X = "navigator";
                code = 32782;
                break;
            case 'i': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getWindow";
                    code = 8223;
                    break;
                }
                if (c == 's') {
                    X = "setWindow";
                    code = 4127;
                }
                break;
            }
            case 'l': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getClosed";
                    code = 8193;
                    break;
                }
                if (c == 's') {
                    X = "setClosed";
                    code = 4097;
                }
                break;
            }
            case 'p': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getOpener";
                    code = 8207;
                    break;
                }
                if (c == 's') {
                    X = "setOpener";
                    code = 4111;
                }
                break;
            }
            case 'r': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getFrames";
                    code = 8197;
                    break;
                }
                if (c == 's') {
                    X = "setFrames";
                    code = 4101;
                }
                break;
            }
            case 't': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getStatus";
                    code = 8219;
                    break;
                }
                if (c == 's') {
                    X = "setStatus";
                    code = 4123;
                }
                break;
            }
            case 'u':
                X = "statusbar";
                code = 32796;
                break;
            default:
                break;
            }
            break;
        case 10:
            switch (s.charAt(5)) {
            case 'E':
                X = "routeEvent";
                code = 16410;
                break;
            case 'W': {
                char c = s.charAt(0);
                if (c == 'i') {
                    X = "innerWidth";
                    code = 32777;
                    break;
                }
                if (c == 'o') {
                    X = "outerWidth";
                    code = 32785;
                }
                break;
            }
            case 'c':
                X = "execScript";
                code = 16396;
                break;
            case 'l':
                X = "scrollbars";
                code = 32792;
                break;
            case 'm':
                X = "setTimeout";
                code = 16415;
                break;
            case 'n': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getMenubar";
                    code = 8204;
                    break;
                }
                if (c == 's') {
                    X = "setMenubar";
                    code = 4108;
                }
                break;
            }
            case 'o': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getToolbar";
                    code = 8221;
                    break;
                }
                if (c == 's') {
                    X = "setToolbar";
                    code = 4125;
                }
                break;
            }
            case 's': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getHistory";
                    code = 8198;
                    break;
                }
                if (c == 's') {
                    X = "setHistory";
                    code = 4102;
                }
                break;
            }
            default:
                break;
            }
            break;
        case 11:
            switch (s.charAt(7)) {
            case 'a':
                X = "returnValue";
                code = 32791;
                break;
            case 'f': {
                char c = s.charAt(4);
                if (c == 'X') {
                    X = "pageXOffset";
                    code = 32786;
                    break;
                }
                if (c == 'Y') {
                    X = "pageYOffset";
                    code = 32787;
                }
                break;
            }
            case 'i': {
                char c = s.charAt(0);
                if (c == 'i') {
                    X = "innerHeight";
                    code = 32776;
                    break;
                }
                if (c == 'o') {
                    X = "outerHeight";
                    code = 32784;
                }
                break;
            }
            case 'l':
                X = "personalbar";
                code = 32789;
                break;
            case 'm': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getDocument";
                    code = 8196;
                    break;
                }
                if (c == 's') {
                    X = "setDocument";
                    code = 4100;
                }
                break;
            }
            case 'n':
                X = "locationbar";
                code = 32779;
                break;
            case 'r':
                X = "setInterval";
                code = 16414;
                break;
            case 't': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getLocation";
                    code = 8202;
                    break;
                }
                if (c == 's') {
                    X = "setLocation";
                    code = 4106;
                }
                break;
            }
            case 'v':
                X = "handleEvent";
                code = 16400;
                break;
            default:
                break;
            }
            break;
        case 12:
            switch (s.charAt(0)) {
            case 'c':
                X = "clearTimeout";
                code = 16390;
                break;
            case 'g': {
                char c = s.charAt(3);
                if (c == 'N') {
                    X = "getNavigator";
                    code = 8206;
                    break;
                }
                if (c == 'S') {
                    X = "getStatusbar";
                    code = 8220;
                }
                break;
            }
            case 's': {
                char c = s.charAt(3);
                if (c == 'N') {
                    X = "setNavigator";
                    code = 4110;
                    break;
                }
                if (c == 'S') {
                    X = "setStatusbar";
                    code = 4124;
                }
                break;
            }
            default:
                break;
            }
            break;
        case 13:
            switch (s.charAt(3)) {
            case 'I': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getInnerWidth";
                    code = 8201;
                    break;
                }
                if (c == 's') {
                    X = "setInnerWidth";
                    code = 4105;
                }
                break;
            }
            case 'O': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getOuterWidth";
                    code = 8209;
                    break;
                }
                if (c == 's') {
                    X = "setOuterWidth";
                    code = 4113;
                }
                break;
            }
            case 'S': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getScrollbars";
                    code = 8216;
                    break;
                }
                if (c == 's') {
                    X = "setScrollbars";
                    code = 4120;
                }
                break;
            }
            case 'a': {
                char c = s.charAt(0);
                if (c == 'c') {
                    X = "clearInterval";
                    code = 16389;
                    break;
                }
                if (c == 'd') {
                    X = "defaultStatus";
                    code = 32770;
                }
                break;
            }
            case 'e':
                X = "releaseEvents";
                code = 16407;
                break;
            case 't':
                X = "captureEvents";
                code = 16388;
                break;
            default:
                break;
            }
            break;
        case 14:
            switch (s.charAt(3)) {
            case 'I': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getInnerHeight";
                    code = 8200;
                    break;
                }
                if (c == 's') {
                    X = "setInnerHeight";
                    code = 4104;
                }
                break;
            }
            case 'L': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getLocationbar";
                    code = 8203;
                    break;
                }
                if (c == 's') {
                    X = "setLocationbar";
                    code = 4107;
                }
                break;
            }
            case 'O': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getOuterHeight";
                    code = 8208;
                    break;
                }
                if (c == 's') {
                    X = "setOuterHeight";
                    code = 4112;
                }
                break;
            }
            case 'P':
                switch (s.charAt(7)) {
                case 'X': {
                    char c = s.charAt(0);
                    if (c == 'g') {
                        X = "getPageXOffset";
                        code = 8210;
                        break;
                    }
                    if (c == 's') {
                        X = "setPageXOffset";
                        code = 4114;
                    }
                    break;
                }
                case 'Y': {
                    char c = s.charAt(0);
                    if (c == 'g') {
                        X = "getPageYOffset";
                        code = 8211;
                        break;
                    }
                    if (c == 's') {
                        X = "setPageYOffset";
                        code = 4115;
                    }
                    break;
                }
                case 'o': {
                    char c = s.charAt(0);
                    if (c == 'g') {
                        X = "getPersonalbar";
                        code = 8213;
                        break;
                    }
                    if (c == 's') {
                        X = "setPersonalbar";
                        code = 4117;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            case 'R': {
                char c = s.charAt(0);
                if (c == 'g') {
                    X = "getReturnValue";
                    code = 8215;
                    break;
                }
                if (c == 's') {
                    X = "setReturnValue";
                    code = 4119;
                }
                break;
            }
            default:
                break;
            }
            break;
        case 15: {
            char c = s.charAt(0);
            if (c == 'd') {
                X = "dialogArguments";
                code = 32771;
                break;
            }
            if (c == 's') {
                X = "showModalDialog";
                code = 16416;
            }
            break;
        }
        case 16: {
            char c = s.charAt(0);
            if (c == 'g') {
                X = "getDefaultStatus";
                code = 8194;
                break;
            }
            if (c == 's') {
                X = "setDefaultStatus";
                code = 4098;
            }
            break;
        }
        case 18: {
            char c = s.charAt(0);
            if (c == 'g') {
                X = "getDialogArguments";
                code = 8195;
                break;
            }
            if (c == 's') {
                char c1 = s.charAt(1);
                if (c1 == 'e') {
                    X = "setDialogArguments";
                    code = 4099;
                    break;
                }
                if (c1 == 'h') {
                    X = "showModelessDialog";
                    code = 16417;
                }
            }
            break;
        }
        case 21:
            X = "enableExternalCapture";
            code = 16395;
            break;
        case 22:
            X = "disableExternalCapture";
            code = 16394;
            break;
        default:
            break;
        }
        // Because of this final equals check, the character probes above can be loose. A name that
        // only shares a length and the probed characters with a built-in gets 0, and the callers
        // then hand it to the superclass.
        return X != null && X.equals(s) ? code : 0;
    }

    private Object execMethodById(int id, Object[] args, DynEnv dynEnv)
    {
        // Receives the method index with the kind bit already stripped. Most cases read args by
        // position directly, so they expect the script to pass the arguments they use. back,
        // forward, clearTimeout, open, prompt and the two dialog methods check args.length
        // themselves.
        switch(id) {
        case Id_alert:
            showAlert(dynEnv.toStr(args[0]));
            break;
        case Id_back:
            // Called with no argument, back goes one step. back(n) repeats the one-step history
            // call n times, so an n of zero or below does nothing.
            if (args.length == 0) {
                goBack();
                break;
            }
            goBackSteps(dynEnv.toInt(args[0]));
            break;
        case Id_blur:
            blur();
            break;
        case Id_captureEvents:
            captureEvents(dynEnv.toNative(args[0]));
            break;
        case Id_clearInterval:
            // clearInterval converts its argument directly with toInt. clearTimeout instead goes
            // through cancelTimerFromArgs, which accepts a missing argument and ignores negative
            // values. Both end in cancelTimer, and both kinds of timer draw ids from the same
            // counter, so either call can cancel either kind.
            cancelTimer(dynEnv.toInt(args[0]));
            break;
        case Id_clearTimeout:
            cancelTimerFromArgs(args, dynEnv);
            break;
        case Id_close:
            closeWindow(args, dynEnv);
            break;
        case Id_confirm:
            return showConfirm(dynEnv.toStr(args[0])) ? Boolean.TRUE : Boolean.FALSE;
        case Id_debug:
            debug(args, dynEnv);
            break;
        case Id_disableExternalCapture:
            disableExternalCapture();
            break;
        case Id_enableExternalCapture:
            enableExternalCapture();
            break;
        case Id_execScript:
            return executeScript(args, dynEnv);
        case Id_find:
            return find(args, dynEnv) ? Boolean.TRUE : Boolean.FALSE;
        case Id_focus:
            focus();
            break;
        case Id_forward:
            if (args.length == 0) {
                goForward();
                break;
            }
            goForwardSteps(dynEnv.toInt(args[0]));
            break;
        case Id_handleEvent:
            handleEvent(dynEnv.toNative(args[0]));
            break;
        case Id_home:
            home();
            break;
        case Id_moveBy:
            moveBy(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_moveTo:
            moveTo(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_open:
            return openWindowFromArgs(args, dynEnv);
        case Id_print:
            print();
            break;
        case Id_prompt:
            return promptUser(args, dynEnv);
        case Id_releaseEvents:
            releaseEvents(dynEnv.toNative(args[0]));
            break;
        case Id_resizeBy:
            resizeBy(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_resizeTo:
            resizeTo(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_routeEvent:
            routeEvent(dynEnv.toNative(args[0]));
            break;
        case Id_scroll:
            // scroll and scrollTo are handled the same way: both set an absolute position through
            // the pilot.
            setScrollPosition(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_scrollBy:
            scrollBy(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_scrollTo:
            setScrollPosition(dynEnv.toInt(args[0]), dynEnv.toInt(args[1]));
            break;
        case Id_setInterval:
            // The timer id is wrapped for the script so that it can later be passed to
            // clearTimeout or clearInterval.
            return DynEnv.wrapInt(scheduleInterval(args, dynEnv));
        case Id_setTimeout:
            return DynEnv.wrapInt(scheduleTimeout(args, dynEnv));
        case Id_showModalDialog:
            // showModalDialog and showModelessDialog share openWindow. The flag decides whether
            // the caller gets the dialog's result or the dialog's WindowObj.
            return openWindow(args, true, dynEnv);
        case Id_showModelessDialog:
            return openWindow(args, false, dynEnv);
        case Id_stop:
            stop();
            break;
        default:
            break;
        }
        // Every case that breaks out of the switch ends here, unknown ids included, so such calls
        // report no return value.
        return DynamicObject.VOID_MARK;
    }

    /**
     * Returns 1 for the properties accepted below and 2 for all others, which include closed,
     * history, frames, innerWidth and opener. setDynamicValue passes this code straight back to
     * its own caller.
     */
    private int setPropertyById(int id, Object value, DynEnv dynEnv)
    {
        switch(id) {
        case Prop_defaultStatus:
            defaultStatus = dynEnv.toStr(value);
            return 1;
        // Assignments to document, parent, self, top and window return 1 but change nothing, so a
        // script cannot replace these references.
        case Prop_document:
            return 1;
        // Assigning location navigates this viewport: the string is resolved as a URL and
        // rendered. A string that does not resolve is ignored.
        case Prop_location:
            navigateToUrl(dynEnv.toStr(value));
            return 1;
        case Prop_name:
            // name is written through to the viewport, and reads of name come back from
            // viewport.getName().
            viewport.setName(dynEnv.toStr(value));
            return 1;
        case Prop_parent:
            return 1;
        case Prop_returnValue:
            setReturnValue(value);
            return 1;
        case Prop_self:
            return 1;
        // status goes through setStatusLine, so listeners hear only of real changes. defaultStatus
        // above is simply stored.
        case Prop_status:
            setStatusLine(dynEnv.toStr(value));
            return 1;
        case Prop_top:
            return 1;
        case Prop_window:
            return 1;
        default:
            return 2;
        }
    }

    /**
     * Serves both plain property reads (0x8000) and getter calls (0x2000), and returns null for
     * unknown ids. Sizes and scroll offsets are read live from the pilot each time; they are not
     * cached.
     */
    private Object getPropertyValue(int id)
    {
        switch(id) {
        case Prop_closed:
            return new Boolean(false);
        case Prop_defaultStatus:
            return defaultStatus;
        case Prop_dialogArguments:
            return getDialogArguments();
        case Prop_document:
            return getDocument();
        case Prop_frames:
            return getFrames();
        case Prop_history:
            return history;
        case Prop_id:
            return getId();
        // innerHeight/outerHeight (and innerWidth/outerWidth below) return the same number: the
        // current size of the viewport's pilot component, or 0 when it has none.
        case Prop_innerHeight:
        case Prop_outerHeight:
            return DynEnv.wrapInt(getPilotHeight());
        case Prop_innerWidth:
        case Prop_outerWidth:
            return DynEnv.wrapInt(getPilotWidth());
        case Prop_location:
            return getLocation();
        case Prop_locationbar:
            return null;
        case Prop_menubar:
            return "[NOT_IMPLEMENTED]";
        case Prop_name:
            return getName();
        case Prop_navigator:
            return getNavigator();
        case Prop_opener:
            return opener;
        case Prop_pageXOffset:
            return DynEnv.wrapInt(getScrollX());
        case Prop_pageYOffset:
            return DynEnv.wrapInt(getScrollY());
        // A top-level window reports itself as its own parent, through script_getParent.
        case Prop_parent:
            return script_getParent();
        case Prop_personalbar:
            return "[NOT_IMPLEMENTED]";
        case Prop_returnValue:
            return getReturnValue();
        case Prop_scrollbars:
            return "[NOT_IMPLEMENTED]";
        case Prop_self:
            return this;
        case Prop_screen:
            // screen returns one ScreenInfo shared by all windows, created on first access.
            return getSharedCache();
        case Prop_status:
            return status;
        case Prop_statusbar:
            return "[NOT_IMPLEMENTED]";
        case Prop_toolbar:
            return "[NOT_IMPLEMENTED]";
        case Prop_top:
            return getTop();
        case Prop_window:
            return this;
        default:
            return null;
        }
    }

    /**
     * Looks a name up in this order: the pilot's window hook, then the built-in names, then the
     * superclass. A pilot can therefore override window properties or add new ones before the
     * built-ins are consulted.
     */
    public int setDynamicValue(String name, Object value, DynEnv dynEnv)
    {
        Pilot pilot = getPilot();
        if (pilot != null) {
            // A non-zero code from the pilot ends the lookup. Zero means the pilot left the name
            // to this class.
            int code = pilot.setDynamicValueOnWindow(this, name, value, dynEnv);
            if (code != 0)
                return code;
        }
        int id = builtinIdOf(name);
        // methods, getters and setters cannot be assigned
        if ((id & 0x7000) != 0) {
            return 2;
        }
        // The property bit is stripped before dispatch. For example, "status" gives 32795, which
        // becomes 27, Prop_status.
        if ((id & 0x8000) != 0) {
            return setPropertyById(id & ~0x8000, value, dynEnv);
        }
        // A name that is not built in (builtinIdOf gave 0) is stored as an ordinary property of
        // the superclass.
        return super.setDynamicValue(name, value, dynEnv);
    }

    /**
     * Follows the same order as setDynamicValue; NOT_FOUND from the pilot means it did not handle
     * the name. Methods, getters and setters all read as METHOD_MARK, which tells the caller the
     * name must be invoked. Only names of the 0x8000 kind yield a value here.
     */
    public Object getDynamicValue(String name)
    {
        Pilot pilot = getPilot();
        if (pilot != null) {
            Object value = pilot.getDynamicValueOnWindow(this, name);
            if (value != DynamicObject.NOT_FOUND)
                return value;
        }
        int id = builtinIdOf(name);
        if ((id & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;
        }
        if ((id & 0x8000) != 0) {
            return getPropertyValue(id & ~0x8000);
        }
        return super.getDynamicValue(name);
    }

    /**
     * Calls accept three of the four kinds. Methods run. Getters such as getStatus return the same
     * value as reading status. Setters such as setStatus(x) store args[0] and return VOID_MARK,
     * discarding the setPropertyById code. Plain property names (0x8000) cannot be called here and
     * fall through to the superclass.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv)
    {
        Pilot pilot = getPilot();
        if (pilot != null) {
            Object value = pilot.execDynamicMethodOnWindow(this, name, args, dynEnv);
            if (value != DynamicObject.NOT_FOUND)
                return value;
        }
        int id = builtinIdOf(name);
        if ((id & 0x4000) != 0) {
            return execMethodById(id & ~0x4000, args, dynEnv);
        }
        if ((id & 0x2000) != 0) {
            return getPropertyValue(id & ~0x2000);
        }
        if ((id & 0x1000) != 0) {
            // A setter call must pass at least one argument, because args[0] is read without a
            // length check.
            setPropertyById(id & ~0x1000, args[0], dynEnv);
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, dynEnv);
    }

    /**
     * For example, a viewport named main gives "[Window main]".
     */
    public String toString()
    {
        String result;
        result = "[Window " + getName() + "]";
        return result;
    }

    void stop()
    {
    }

    /**
     * Only args[1], the delay, is read here; args[0] travels unread with the command inside the
     * args array. A negative delay is clamped to 0 and 50 is always added, so setTimeout(f, 100)
     * is queued with 150 and setTimeout(f, -20) with 50.
     */
    private int scheduleTimer(Object[] args, DynEnv dynEnv, boolean repeating)
    {
        int interval = dynEnv.toInt(args[1]);
        if (interval < 0)
            interval = 0;
        interval += 50;
        TimerCommand c = new TimerCommand();
        c.counter = timerCounter++;
        c.repeating = repeating;
        c.interval = interval;
        // The command records its window so that filterCommand can tell this window's timers from
        // those of other windows that share the static command thread.
        c.window = this;
        c.args = args;
        c.dynEnv = dynEnv;
        // getCommandThread creates and starts the shared thread when the first timer of any window
        // is scheduled.
        getCommandThread().invokeLater(c, "Timer Event", interval);
        // The id returned is the counter value before the increment, so a window's first timer
        // gets id 0.
        return c.counter;
    }

    int scheduleTimeout(Object[] args, DynEnv dynEnv)
    {
        return scheduleTimer(args, dynEnv, false);
    }

    int scheduleInterval(Object[] args, DynEnv dynEnv)
    {
        return scheduleTimer(args, dynEnv, true);
    }

    /**
     * Sets an absolute scroll position. It is skipped when the window has no pilot, for example
     * after detachFromStorm.
     */
    void setScrollPosition(int x, int y) {
        Pilot pilot = getPilot();
        if (pilot != null)
            pilot.setScrollPosition(x, y);
    }

    void scrollBy(int x, int y) {
    }

    void routeEvent(Object object)
    {
    }

    void resizeTo(int x, int y)
    {
    }

    void resizeBy(int x, int y)
    {
    }

    void releaseEvents(Object object)
    {
    }

    /**
     * Tries three fallbacks in order. First, the storm callback, which receives the default text.
     * Second, a Swing input dialog on the storm's container; it is shown without the default and
     * returns null if cancelled. Third, with neither available, the default itself. With no second
     * argument the default is the string "undefined".
     */
    String promptUser(Object[] args, DynEnv dynEnv)
    {
        String text = dynEnv.toStr(args[0]);
        String defaultValue = "undefined";
        if (args.length >= 2)
            defaultValue = dynEnv.toStr(args[1]);
        StormCallback callback = storm.getCallback();
        if (callback != null)
            return callback.prompt(viewport, text, defaultValue);
        Container container = storm.getContainer();
        if (container != null)
            return JOptionPane.showInputDialog(container, text);
        return defaultValue;
    }

    void print()
    {
    }

    void setReturnValue(Object obj)
    {
        // This value is what detachFromStorm hands to the opener's modalResult when this window is
        // detached.
        returnValue = obj;
    }

    Object getReturnValue()
    {
        return returnValue;
    }

    /**
     * Holds the second argument of showModalDialog or showModelessDialog. openWindow stores it on
     * the new viewport, and the constructor reads it back.
     */
    Object getDialogArguments()
    {
        return dialogArguments;
    }

    /**
     * Parses window.open feature strings: entries separated by commas, each either key=value or a
     * bare key meaning yes, stored as viewport properties prefixed with _win_. As soon as the
     * string has any entry, location, menubar, status and toolbar default to no, so only the bars
     * listed appear. For example, "width=200, scrollbars" sets _win_width=200, _win_scrollbars=yes
     * and scrolling=yes.
     */
    private void applyFeatures(Viewport v, String features)
    {
        StringTokenizer st = new StringTokenizer(features, ",");
        if (st.hasMoreTokens()) {
            v.setProperty("_win_location", "no");
            v.setProperty("_win_menubar", "no");
            v.setProperty("_win_status", "no");
            v.setProperty("_win_toolbar", "no");
        }
        while (st.hasMoreTokens()) {
            String key = null;
            String value = null;
            String elem = st.nextToken();
            int x = elem.indexOf('=');
            if (x > 0) {
                key = elem.substring(0, x).trim();
                value = elem.substring(x + 1).trim();
            }
            else {
                key = elem.trim();
                value = "yes";
            }
            // Entries whose key or value trims to empty, such as " " or "width=", are skipped.
            if (key == null || key.length() <= 0 ||
                value == null || value.length() <= 0)
                continue;
            v.setProperty("_win_" + key, value);
            // scrollbars is also copied to the plain scrolling property; it is the only feature
            // written under two names.
            if (key.equals("scrollbars"))
                v.setProperty("scrolling", value);
        }
    }

    /**
     * Dialog feature strings use semicolons and key:value pairs. Any non-empty string first
     * installs a full set of dialog defaults, such as centered, not resizable and marked as a
     * dialog, which later entries can override. For example, "dialogWidth:40;center:no" sets
     * _win_width=400 and replaces the _win_center default with no.
     */
    private void applyDialogFeatures(Viewport v, String features)
    {
        StringTokenizer st = new StringTokenizer(features, ";");
        if (st.hasMoreTokens()) {
            v.setProperty("_win_center", "yes");
            v.setProperty("_win_dialogHide", "no");
            v.setProperty("_win_edge", "raised");
            v.setProperty("_win_help", "yes");
            v.setProperty("_win_resizable", "no");
            v.setProperty("_win_scroll", "yes");
            v.setProperty("_win_status", "yes");
            v.setProperty("_win_unadorned", "no");
            v.setProperty("_win_location", "no");
            v.setProperty("_win_toolbar", "no");
            v.setProperty("_win_menubar", "no");
            v.setProperty("_win_dialog", "yes");
        }
        while(st.hasMoreTokens()) {
            String key = null;
            String value = null;
            String elem = st.nextToken();
            int x = elem.indexOf(':');
            if (x > 0) {
                key = elem.substring(0, x).trim();
                value = elem.substring(x + 1).trim();
            }
            // An entry with no colon, or with the colon as its first character, leaves key null
            // and is skipped.
            if (key == null || key.length() <= 0 ||
                value == null || value.length() <= 0)
                continue;
            // Only the four dialog geometry keys are renamed to the plain window keys and passed
            // through parseDimension; every other key is stored as given.
            if (key.equals("dialogHeight")) {
                key = "height";
                value = String.valueOf(parseDimension(value));
            }
            else if (key.equals("dialogWidth")) {
                key = "width";
                value = String.valueOf(parseDimension(value));
            }
            else if (key.equals("dialogLeft")) {
                key = "left";
                value = String.valueOf(parseDimension(value));
            }
            else if (key.equals("dialogTop")) {
                key = "top";
                value = String.valueOf(parseDimension(value));
            }
            v.setProperty("_win_" + key, value);
        }

    }

    // Values without "px" are scaled by 10; on unparsable input the first run of digits is used.
    private int parseDimension(String s)
    {
        // If nothing can be parsed, both branches yield 300: 300 × 1 with "px", or 30 × 10
        // without. For example, "40" parses directly and returns 400, while "abc" falls back to
        // 300.
        int multiplier = 1;
        int result = 300;
        if (s.indexOf("px") == -1) {
            multiplier = 10;
            result = 30;
        }
        try {
            result = Integer.parseInt(s);
        }
        catch (NumberFormatException numberformatexception) {
            // The first loop stops one past the first digit, hence start = i - 1. The second loop
            // continues from there and stops one past the first non-digit after it, hence end = i
            // - 1 points at that non-digit. For "12px", start is 0, the loop ends on 'p' at index
            // 2, and substring(0, 2) is "12", giving 12.
            boolean isDigit = false, isSymbol = false;
            int start = -1, end, len = s.length(), i = 0, radix = 32;
            for (; i < len && !isDigit; i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9')
                    isDigit = true;
            }
            if (isDigit)
                start = i - 1;
            for (; i < len && !isSymbol; i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9')
                    isSymbol = true;
            }
            end = i - 1;
            // The digits are reused only when a non-digit follows them. Input with no digits, or
            // whose digits run to the end such as "abc12", keeps the 300 fallback.
            if (isDigit && isSymbol) {
                try {
                    result = Integer.parseInt(s.substring(start, end));
                }
                catch (NumberFormatException numberformatexception1) {
                }
            }
        }
        return result * multiplier;
    }

    /**
     * The arguments, all optional, are the url, the dialog-arguments object and the dialog feature
     * string. A url that fails to resolve against the pilot's base location is dropped, and the
     * dialog opens on empty HTML content instead.
     */
    private Object openWindow(Object[] args, boolean modal, DynEnv dynEnv)
    {
        URL url = null;
        String urlSpec = null, features = null;
        Object key = null;
        if (args.length > 0)
            urlSpec = dynEnv.toStr(args[0]);
        if (args.length > 1 && args[1] != null)
            key = args[1];
        if (args.length > 2 && args[2] != null)
            features = dynEnv.toStr(args[2]);
        if (urlSpec != null && urlSpec.length() > 0) {
            try {
                url = new URL(viewport.getPilot().getBaseLocation(), urlSpec);
            }
            catch (MalformedURLException malformedurlexception) { }
        }
        Viewport viewport1 = new Viewport();
        if (features != null)
            applyDialogFeatures(viewport1, features);
        if (modal)
            viewport1.setProperty("_win_modal", "yes");
        // These two properties make the WindowObj that getWindowObj later creates for the new
        // viewport take this window as its opener and key as its dialogArguments.
        viewport1.setProperty(WINDOW_KEY, this);
        viewport1.setProperty(DIALOG_ARGUMENTS_KEY, key);
        // If configureViewport returns false, the open is aborted and null is returned before any
        // content is loaded.
        if (!storm.configureViewport(viewport1, null))
            return null;
        if (url != null)
            storm.renderContent(url.toExternalForm(), null, viewport1.getId());
        else
            storm.clearContent("text/html", viewport1.getId());
        Object object1;
        // A modal call returns modalResult. That field is written when a dialog's detachFromStorm
        // copies the dialog's returnValue into this window, and it holds whatever was last copied
        // there when this line runs. A modeless call returns the dialog's own WindowObj.
        if (modal) {
            object1 = modalResult;
        }
        else {
            object1 = getWindowObj(viewport1, storm);
        }
        return object1;
    }

    /**
     * Reuses a viewport when the resolved name finds one. Otherwise it creates a viewport with
     * that id, applies the window.open features and makes this window its opener, so features and
     * opener affect only newly created viewports. Content is always cleared first. The url, if it
     * resolved, is then loaded into the chosen viewport, and that viewport's WindowObj is
     * returned.
     */
    Object openNamedWindow(String urlSpec, String viewportName, String features)
    {
        URL url = resolveUrl(urlSpec);
        String viewportId = resolveViewportName(viewportName);
        Viewport viewport1 = null;
        if (viewportId != null)
            viewport1 = storm.findViewportByName(viewportId);
        if (viewport1 == null) {
            viewport1 = new Viewport(viewportId);
            if (features != null)
                applyFeatures(viewport1, features);
            viewport1.setProperty(WINDOW_KEY, this);
            if (!storm.configureViewport(viewport1, null))
                return null;
        }
        storm.clearContent("text/html", viewport1.getId());
        if (url != null) {
            ContentLoader contentloader = new ContentLoader(url, null);
            storm.renderContent(contentloader, viewport1.getId());
        }
        return getWindowObj(viewport1, storm);
    }

    /**
     * A null or empty name falls back to the window_target context field. A name that matches a
     * viewport in this window's tree is replaced by that viewport's id. Otherwise the name,
     * possibly null, is returned unchanged and becomes the id of a new viewport in
     * openNamedWindow.
     */
    private String resolveViewportName(String viewportName)
    {
        if (viewportName == null || viewportName.length() == 0)
            viewportName = getTargetFromContext();
        if (viewportName != null) {
            Viewport viewport1 = viewport.findViewportInTreeByName(viewportName);
            if (viewport1 != null)
                viewportName = viewport1.getId();
        }
        return viewportName;
    }

    private String getTargetFromContext()
    {
        String target = null;
        // Yields the string form of the window_target context field, or null when that field is
        // absent.
        Object targetField = DynEnv.getContextFieldOrNull("window_target");
        if (targetField != null)
            target = targetField.toString();
        return target;
    }

    /**
     * Maps window.open(url, name, features, ...) onto openNamedWindow. A null name argument leaves
     * the name null, so the target fallback applies. Arguments from the fourth onward are appended
     * to features with commas; for example, open("a.html", "w", "width=200", "height=100") uses
     * "width=200,height=100".
     */
    Object openWindowFromArgs(Object[] args, DynEnv dynEnv)
    {
        String urlSpec = null, viewportName = null;
        String features = null;
        int argCount = args.length;
        if (argCount >= 1) {
            urlSpec = dynEnv.toStr(args[0]);
            if (argCount >= 2) {
                if (args[1] != null)
                    viewportName = dynEnv.toStr(args[1]);
                if (argCount >= 3) {
                    features = dynEnv.toStr(args[2]);
                    if (argCount >= 4) {
                        StringBuffer buff = new StringBuffer();
                        buff.append(features);
                        for (int i = 3; i != argCount; ++i) {
                            buff.append(',');
                            buff.append(dynEnv.toStr(args[i]));
                        }

                        features = buff.toString();
                    }
                }
            }
        }
        return openNamedWindow(urlSpec, viewportName, features);
    }

    public void openNewDocument(String docName, String flags)
    {
    }

    /**
     * Reads an optional document name and optional flags, leaving each null when it is missing or
     * null. It passes them to the two-string overload and reports no return value.
     */
    public Object openNewDocument(Object args[], DynEnv dynEnv)
    {
        String docName = null;
        String flags = null;
        if (args.length != 0) {
            Object arg0 = args[0];
            if (arg0 != null)
                docName = dynEnv.toStr(arg0);
            if (args.length != 1) {
                Object arg1 = args[1];
                if (arg1 != null)
                    flags = dynEnv.toStr(arg1);
            }
        }
        openNewDocument(docName, flags);
        return DynamicObject.VOID_MARK;
    }

    void moveTo(int x, int y) {
    }
    void moveBy(int x, int y) {
    }
    void home() {
    }
    void handleEvent(Object obj) {
    }

    /**
     * Makes one history call per step, so a step count of 0 or below leaves history untouched.
     * goBackSteps below works the same way.
     */
    void goForwardSteps(int steps) {
        for (int i = 0; i < steps; ++i)
            storm.getHistoryManager().goForward(viewport.getId());
    }

    void goForward()
    {
        storm.getHistoryManager().goForward(viewport.getId());
    }

    void focus()
    {
    }

    boolean find(Object args[], DynEnv dynEnv)
    {
        return false;
    }

    Object executeScript(Object args[], DynEnv dynEnv)
    {
        String scriptSource = dynEnv.toStr(args[0]);
        return getEcmaScripter().eval(this, scriptSource,
                                      "<source fed to window.execScript()>", 0,
                                      viewport.getPilot());
    }

    void enableExternalCapture()
    {
    }

    void disableExternalCapture()
    {
    }

    private void debug(Object args[], DynEnv dynEnv)
    {
    }

    /**
     * Follows the same fallback order as showAlert. The storm callback decides if present.
     * Otherwise a Swing yes/no dialog is shown, where only Yes gives true, so closing the dialog
     * gives false. With neither, the answer is false.
     */
    boolean showConfirm(String text)
    {
        StormCallback callback = storm.getCallback();
        if(callback != null)
            return callback.confirm(viewport, text);
        Container container = storm.getContainer();
        if (container != null)
            return JOptionPane.showConfirmDialog(container, text, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        else
            return false;
    }

    /**
     * Closes only a top-level viewport that has an opener, meaning one created by open or by a
     * dialog call from another window. Frames and windows without an opener stay open, and the
     * arguments are not read.
     */
    void closeWindow(Object[] args, DynEnv dynEnv) {
        if (viewport.getParent() == null && opener != null)
            storm.closeViewport(viewport.getId());
    }

    /**
     * A missing argument or a value below zero cancels nothing. Any other value is narrowed to int
     * and passed to cancelTimer.
     */
    void cancelTimerFromArgs(Object[] args, DynEnv dynEnv) {
        if (args.length != 0) {
            long n = dynEnv.toPossibleInt(args[0]);
            if (n >= 0L)
                cancelTimer((int)n);
        }
    }

    /**
     * Uses the OrNull accessor, so cancelling never starts the shared thread; if the thread does
     * not exist, no timer was ever scheduled. The boxed id reaches filterCommand, which drops only
     * the matching timer of this window.
     */
    void cancelTimer(int timerID)
    {
        CommandThread ct = getCommandThreadOrNull();
        if (ct != null)
            ct.filterCommands(this, DynEnv.wrapInt(timerID));
    }

    TheScripter getEcmaScripter()
    {
        // Looks up the scripter registered under "ECMAScript" and casts it to TheScripter, which
        // executeScript relies on.
        return (TheScripter)storm.getScripter("ECMAScript");
    }

    void captureEvents(Object obj)
    {
    }

    void blur()
    {
    }

    void goBackSteps(int steps)
    {
        for (int i = 0; i < steps; ++i)
            storm.getHistoryManager().goBack(viewport.getId());
    }

    void goBack()
    {
        storm.getHistoryManager().goBack(viewport.getId());
    }

    /**
     * The storm callback takes precedence. Without it, a Swing message dialog is shown on the
     * storm's container. With neither, the text is dropped.
     */
    void showAlert(String text)
    {
        StormCallback callback = storm.getCallback();
        if (callback != null) {
            callback.message(viewport, text);
        }
        else {
            Container container = storm.getContainer();
            if (container != null)
                JOptionPane.showMessageDialog(container, text);
        }
    }

    /**
     * Fires a statusLine property change on the pilot, with null as the old value, only when the
     * text differs from the current status. Repeating the same assignment therefore notifies only
     * once.
     */
    void setStatusLine(String text)
    {
        if (!status.equals(text)) {
            status = text;
            viewport.getPilot().firePropertyChange("statusLine", null, text);
        }
    }

    /**
     * Handles location assignment. A spec that does not resolve is ignored, and the window keeps
     * its current content.
     */
    void navigateToUrl(String urlSpec)
    {
        URL url = resolveUrl(urlSpec);
        if (url != null)
            storm.renderContent(url.toString(), null, viewport.getId());
    }

    /**
     * Chooses the base from the context view's base URL, then this viewport's own. With neither,
     * the spec must be absolute. A null spec or a MalformedURLException yields null, which callers
     * treat as no url.
     */
    private URL resolveUrl(String urlSpec)
    {
        if (urlSpec != null) {
            URL base = Viewport.getContextViewBaseURL();
            if (base == null)
                base = viewport.getBaseURL();
            try {
                URL resolved = null;
                if (base == null)
                    resolved = new URL(urlSpec);
                else
                    resolved = new URL(base, urlSpec);
                return resolved;
            }
            catch (MalformedURLException m) {
            }
        }
        return null;
    }

    /**
     * One ScreenInfo is created lazily and kept in a static field, so every window returns the
     * same object for screen.
     */
    private ScreenInfo getSharedCache() {
        if (sharedCache == null)
            sharedCache = new ScreenInfo();
        return sharedCache;
    }

    /**
     * Returns null once detachFromStorm has cleared the viewport, or when the viewport has no
     * pilot. Callers use the null to skip pilot work.
     */
    Pilot getPilot() {
        Viewport v = viewport;
        if (v != null) {
            Pilot p = v.getPilot();
            if (p != null)
                return p;
        }
        return null;
    }

    /**
     * Fills a fresh Point from the pilot and returns one coordinate, or 0 without a pilot.
     * getScrollX below does the same for x.
     */
    private int getScrollY()
    {
        Pilot pilot = getPilot();
        if (pilot != null) {
            Point point = new Point();
            pilot.getScrollPosition(point);
            return point.y;
        }
        return 0;
    }

    private int getScrollX()
    {
        Pilot pilot = getPilot();
        if (pilot != null) {
            Point point = new Point();
            pilot.getScrollPosition(point);
            return point.x;
        }
        return 0;
    }

    NavigatorObj getNavigator() {
        return null;
    }

    /**
     * Returns 0 when the viewport has no pilot component; getPilotHeight does likewise.
     */
    private int getPilotWidth()
    {
        Component c = viewport.getPilotComponent();
        return c != null ? c.getSize().width : 0;
    }

    private int getPilotHeight()
    {
        Component c = viewport.getPilotComponent();
        return c != null ? c.getSize().height : 0;
    }

    public LocationObj getLocation()
    {
        return location;
    }
    /**
     * Climbs viewport parents to the root and returns the root's WindowObj, creating it on demand.
     * A top-level window returns itself.
     */
    public WindowObj getTop() {
        Viewport v = viewport;
        for(;;) {
            Viewport p = v.getParent();
            if (p == null)
                break;
            v = p;
        }
        return getWindowObj(v, storm);
    }

    public FramesList getFrames()
    {
        return frames;
    }

    /**
     * This is the parent a script sees: a window with no parent viewport answers itself, whereas
     * getParent returns null for it.
     */
    public WindowObj script_getParent() {
        WindowObj p = getParent();
        if (p == null)
            p = this;
        return p;
    }
    /**
     * Returns the WindowObj of the parent viewport, creating it on first request.
     */
    public WindowObj getParent() {
        Viewport p = viewport.getParent();
        if (p != null)
            return getWindowObj(p, storm);
        else
            return null;
    }
    public Viewport getViewport() {
        return viewport;
    }
    public String getName() {
        return viewport.getName();
    }
    String getId() {
        return viewport.getId();
    }
    public DynamicObject getDocument() {
        return viewport.getDocumentObject();
    }
    /**
     * Criteria come in two forms. unlinkAllSlots passes the string sentinel, which matches every
     * timer owned by this window. cancelTimer passes a boxed timer id, which is only matched when
     * it arrives as an Integer and equals the counter of a timer owned by this window. Matching
     * timers get false. Every other command gets true.
     */
    public boolean filterCommand(Object criteria, CommandTarget command, long time)
    {
        if (command instanceof TimerCommand) {
            TimerCommand tc = (TimerCommand)command;
            if ("kill_all_window_timers".equals(criteria)) {
                if (tc.window == this)
                    return false;
            } else if (criteria instanceof Integer) {
                int timerID = ((Integer)criteria).intValue();
                if (tc.window == this && tc.counter == timerID)
                    return false;
            }
        }
        return true;
    }

    /**
     * First removes every queued timer of this window from the shared thread. Then it unlinks this
     * object and its history, location and frames helpers.
     */
    public void unlinkAllSlots()
    {
        CommandThread ct = getCommandThreadOrNull();
        if (ct != null)
            ct.filterCommands(this, "kill_all_window_timers");
        super.unlinkAllSlots();
        history.unlinkAllSlots();
        location.unlinkAllSlots();
        frames.unlinkAllSlots();
    }

    /**
     * The thread lives in a static field: the first window to schedule a timer creates and starts
     * it, and all later windows share it. This is why timers carry their window and ids are
     * matched per window.
     */
    public CommandThread getCommandThread()
    {
        if (commandThread == null) {
            commandThread = new CommandThread();
            commandThread.start();
        }
        return commandThread;
    }

    public CommandThread getCommandThreadOrNull()
    {
        return commandThread;
    }

    public static void removeWindowObj(Viewport v)
    {
        v.removeProperty(WINDOW_OBJ_KEY);
    }

    /**
     * Keeps one WindowObj per viewport under WINDOW_OBJ_KEY, creating it on first request; later
     * calls return the cached instance until removeWindowObj clears it. Creation reads opener and
     * dialog arguments from the viewport, so openWindow and openNamedWindow set those properties
     * before calling this.
     */
    public static WindowObj getWindowObj(Viewport v, StormBase storm)
    {
        WindowObj obj = (WindowObj)v.getProperty(WINDOW_OBJ_KEY);
        if (obj == null) {
            v.setProperty(WINDOW_OBJ_KEY, new WindowObj(storm, v));
            obj = (WindowObj)v.getProperty(WINDOW_OBJ_KEY);
        }
        return obj;
    }

    public static WindowObj getWindowObjOrNull(Viewport v)
    {
        WindowObj obj = (WindowObj)v.getProperty(WINDOW_OBJ_KEY);
        return obj;
    }

    /**
     * returnValue must reach the opener's modalResult before the opener reference is cleared.
     * Afterwards the viewport no longer maps to this object, and getPilot returns null, so the
     * operations guarded by a pilot check do nothing.
     */
    public void detachFromStorm() {
        if (opener != null)
            opener.modalResult = returnValue;
        removeWindowObj(viewport);
        viewport = null;
        opener = null;
    }

    public Object javaReflectionTarget()
    {
        return null;
    }

    /**
     * opener and dialogArguments are taken from properties that the opening window placed on the
     * viewport. Both stay null when the viewport carries no such properties.
     */
    public WindowObj(StormBase storm, Viewport viewport) {
        defaultStatus = "";
        status = "";
        history = new HistoryObj(this);
        location = new LocationObj(this);
        frames = new FramesList(this);
        dialogArguments = null;
        returnValue = null;
        modalResult = null;
        this.storm = storm;
        this.viewport = viewport;
        opener = (WindowObj)viewport.getProperty(WINDOW_KEY);
        dialogArguments = viewport.getProperty(DIALOG_ARGUMENTS_KEY);
    }

    final FramesList frames;
    final LocationObj location;
    final HistoryObj history;
    /**
     * status starts as "" and setStatusLine compares it with equals. defaultStatus is only stored
     * and read back.
     */
    String status, defaultStatus;
    WindowObj opener;
    Viewport viewport;
    StormBase storm;
    private Object modalResult;
    private Object returnValue;
    private Object dialogArguments;
    /**
     * Both fields are static, so a single ScreenInfo and a single command thread are shared by
     * every WindowObj.
     */
    private static volatile ScreenInfo sharedCache;
    private static volatile CommandThread commandThread;
    /**
     * The keys are private Object instances, so only this class can read or write these viewport
     * properties, and no string key can collide with them.
     */
    private static final Object DIALOG_ARGUMENTS_KEY = new Object();
    private static final Object WINDOW_KEY = new Object();
    private static final Object WINDOW_OBJ_KEY = new Object();
}
