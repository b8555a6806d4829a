/*
 * Runs JavaScript through Rhino against the host's document and window objects. init must run
 * first: it builds the one global object, adds navigator and an Image constructor, and checks its
 * property names against a fixed list. eval, evalEventHandler and evalFunction each open a context
 * for the pilot's window, pick the scope and this from the given object, and run the code. Each
 * reports EcmaErrors, returns any caught exception as its result, notifies viewports, and then
 * releases the context. Host objects reach scripts through getWrap and setupNewWrap, which choose
 * a wrapper by type, and the query methods turn host values back into script values.
 */
package ice.scripters.js;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.scripters.NavigatorObj;
import ice.scripters.WindowObj;
import ice.storm.DocumentProxy;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.applet.Applet;
import java.net.URL;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class TheScripter extends Scripter {

    /**
     * Created along with the scripter and handed this instance.
     */
    public final ScriptEnv env = new ScriptEnv(this);

    /**
     * Global object built by init; it is null until init has run, and every scope chain and
     * default wrapper parent ends here.
     */
    private NativeObject top;
    /**
     * Set by init and used to look up viewports and window objects.
     */
    StormBase stormBase;

    /**
     * Picks the single candidate allowed for the string's length and, where needed, its first one
     * or two characters, then compares the whole string. For example, "Date" (length 4, 'D')
     * matches, "Dave" gets the candidate "Date" and fails, and any length-7 string is true only if
     * it equals "Boolean".
     */
    static boolean isStandardName(String s) {
        String name = null;
        switch (s.length()) {
        case 3:
            name = "NaN";
            break;
        case 4:
            switch (s.charAt(0)) {
                case 'C': name = "Call"; break;
                case 'D': name = "Date"; break;
                case 'M': name = "Math"; break;
                case 'W': name = "With"; break;
                case 'e': name = "eval"; break;
                case 'j': name = "java"; break;
            }
            break;
        case 5:
            switch (s.charAt(0)) {
                case 'A': name = "Array"; break;
                case 'E': name = "Error"; break;
                case 'I': name = "Image"; break;
                case 'i': name = "isNaN"; break;
            }
            break;
        case 6:
            switch (s.charAt(0)) {
                case 'N': name = "Number"; break;
                case 'O': name = "Object"; break;
                case 'R': name = "RegExp"; break;
                case 'S':
                    switch (s.charAt(1)) {
                        case 'c': name = "Script"; break;
                        case 't': name = "String"; break;
                    }
                    break;
                case 'e': name = "escape"; break;
            }
            break;
        case 7:
            name = "Boolean";
            break;
        case 8:
            switch (s.charAt(0)) {
                case 'F': name = "Function"; break;
                case 'I': name = "Infinity"; break;
                case 'P': name = "Packages"; break;
                case 'U': name = "URIError"; break;
                case 'g': name = "getClass"; break;
                case 'i': name = "isFinite"; break;
                case 'p': name = "parseInt"; break;
                case 'u': name = "unescape"; break;
            }
            break;
        case 9:
            switch (s.charAt(0)) {
                case 'E': name = "EvalError"; break;
                case 'T': name = "TypeError"; break;
                case 'd': name = "decodeURI"; break;
                case 'e': name = "encodeURI"; break;
                case 'n': name = "navigator"; break;
                case 'u': name = "undefined"; break;
            }
            break;
        case 10:
            switch (s.charAt(0)) {
                case 'R': name = "RangeError"; break;
                case 'p': name = "parseFloat"; break;
            }
            break;
        case 11:
            switch (s.charAt(0)) {
                case 'J': name = "JavaAdapter"; break;
                case 'S': name = "SyntaxError"; break;
            }
            break;
        case 14:
            name = "ReferenceError";
            break;
        case 15:
            name = "ConversionError";
            break;
        case 18:
            name = s.charAt(0) == 'd' ? "decodeURIComponent" : "encodeURIComponent";
            break;
        }
        return name != null && name.equals(s);
    }

    /**
     * Fails with a RuntimeException if the global object holds an integer id or a name that
     * isStandardName rejects. The list there must therefore grow with every global that init
     * defines.
     */
    private static void checkTopIds(NativeObject top) {
        Object[] ids = top.getAllIds();
        for (int i = 0; i != ids.length; ++i) {
            Object id = ids[i];
            String msg;
            if (!(id instanceof String)) {
                msg = "Regenerate top id CACHE! It got ints!";
                System.err.println(msg);
                throw new RuntimeException(msg);

            }
            String strId = (String)id;
            if (!isStandardName(strId)) {
                msg = "Regenerate top id CACHE! It got new id: "+strId;
                System.err.println(msg);
                throw new RuntimeException(msg);
            }
        }
    }

   /**
    * Returned, not thrown, like the results of reportError, so a caller writes throw
    * notFunction(x).
    */
   static RuntimeException notFunction(Object obj) {
        return reportError("msg.isnt.function", obj);
    }

    static RuntimeException reportError(
        String messageId, Object arg1, Object arg2)
    {
        // The message text comes from Rhino's message table, with the arguments filling its
        // placeholders.
        String message =
            ScriptRuntime.getMessage(messageId, new Object[] { arg1, arg2 });
        return Context.reportRuntimeError(message);
    }

    static RuntimeException reportError(String messageId, Object arg1)
    {
        String message =
            ScriptRuntime.getMessage(messageId, new Object[] { arg1 });
        return Context.reportRuntimeError(message);
    }

    /**
     * Only valid while this class is the scripter bound to the current context; any other scripter
     * there fails the cast.
     */
    public static TheScripter currentScripter() {
        return (TheScripter)Scripter.contextScripter();
    }

    /**
     * Pairs with newContext; every evaluation path calls it in a finally block so the context is
     * restored even when the script throws.
     */
    void releaseContext(ContextScope cs) {
        cs.restoreContext();
    }

    ContextScope newContext(WindowObj window) {
        return new ContextScope(this, window);
    }

    public Scriptable getTop() {
        return top;
    }


    public void resume() {
    }

    public void suspend() {
    }


    /**
     * Needs init to have run, because the object is scoped to and defined on top. access is passed
     * as Rhino property attributes, and names added here are not passed through checkTopIds.
     */
    public void addPersistentJavaObject(Object javaObj, Class objType, String name, int access)
    {
        NativeJavaObject wrapped = new NativeJavaObject(top, javaObj, objType);
        top.defineProperty(name, wrapped, access);
    }

    public void removeScriptDriver(Pilot pilot) {

    }

    public void addScriptDriver(Pilot pilot) {

    }

    /**
     * Walks every viewport from last to first and tells its pilot that a script may have changed
     * it. Only viewports that have a pilot and for which getWindowObjOrNull returns a window are
     * told.
     */
    void notifyViewports() {
        Vector candidates = new Vector();
        stormBase.getAllVieports(candidates);
        for(int i = candidates.size(); i-- != 0;) {
            Viewport vp = (Viewport)candidates.elementAt(i);
            Pilot pilot = vp.getPilot();
            if(pilot != null) {
                WindowObj window = WindowObj.getWindowObjOrNull(vp);
                if( window != null) {
                    pilot.modifiedByScript();
                }
            }
        }
    }

    /**
     * params needs at least one element. Element 0 is a Function or code text, element 1 is
     * skipped, and elements from index 2 on are the arguments. The result is always true.
     */
    public boolean evalTimerCode(DynamicObject thisobj, Object[] params, Pilot p) {
        Object first = params[0];
        if (first instanceof Function) {
            // With four params, two arguments are copied from indexes 2 and 3; with one or two
            // params, max(0, ...) keeps the array empty.
            Object[] args = new Object[Math.max(0, params.length - 2)];
            if (args.length != 0) { System.arraycopy(params, 2, args, 0, args.length); }
            evalFunction(thisobj, (Function)first, args, p);
        } else {
            String codeStr = first.toString();
            if (params.length > 2) {
                // Cuts any existing argument list at the first '(' and appends the extra params
                // instead. For example, "foo(1)" with extra params "a","b" becomes "foo(a,b)", and
                // "bar" with the same params becomes "bar(a,b)".
                int paren = codeStr.indexOf('(');
                if (paren < 0) { paren = codeStr.length(); }
                StringBuffer code = new StringBuffer();
                synchronized (code) {
                    code.append(codeStr);
                    code.setLength(paren);
                    code.append('(');
                    for (int i= 2; i != params.length; ++i) {
                        if (i != 2) { code.append(','); }
                        code.append(params[i].toString());
                    }
                    code.append(')');
                    codeStr = code.toString();
                }
            }
            eval(thisobj, codeStr, "<timer>", 0, p);
        }
        return true;
    }

    /**
     * The window is resolved from the pilot's viewport, not from thisobj, so a null thisobj falls
     * back to that window for both scope and this.
     */
    public Object evalFunction(DynamicObject thisobj, Function f, Object[] args, Pilot p) {
        WindowObj window = WindowObj.getWindowObj(p.getPilotViewport(),
                                                  stormBase);
        ContextScope cs = newContext(window);
        try {
            Scriptable scope = scopeFor(thisobj, window);
            try {
                Scriptable THIS = thisFor(thisobj, window);
                return f.call(cs.context, scope, THIS, args);
            } catch (EcmaError jse) {
                onEcmaError(jse);
                // Errors do not propagate: the EcmaError, or any other exception, is returned as
                // the call's value, so callers have to check the result's type.
                return jse;
            } catch (Exception e) {
                return e;
            } finally {
                // Runs before the context is released, on success and on error alike, so pilots
                // learn of partial changes made before a failure.
                notifyViewports();
            }
        } finally {
            releaseContext(cs);
        }
    }

    public Object evalEventHandler(DynamicObject thisobj, Object what, Object event,
                                   String fileName, int lineno, Pilot p)
    {
        WindowObj window = WindowObj.getWindowObj(p.getPilotViewport(),
                                                  stormBase);
        ContextScope cs = newContext(window);
        try {
            Scriptable scope = scopeFor(thisobj, window);
            try {
                Function f = null;
                // what may be an already compiled Function or source text; any other type leaves f
                // null and the handler returns null without running.
                if (what instanceof Function) {
                    f = (Function)what;
                } else if (what instanceof String) {
                    String body = (String)what;
                    StringBuffer buf = new StringBuffer();
                    // Handler text becomes the body of an anonymous function with one parameter
                    // named event. For example, "alert(1)" compiles as "function(event) {
                    // alert(1); }".
                    buf.append("function(event) { ");
                    buf.append(unmaskEval(body));
                    buf.append("; }");
                    body = buf.toString();

                    String sourceName = sourceName(fileName, body);
                    // JS_Security.banner is passed as Rhino's security-domain argument, as it is
                    // in eval and init.
                    f = cs.context.compileFunction(scope, body, sourceName,
                                                    lineno, JS_Security.banner);
                }
                if (f != null) {
                    // The host event object is handed to the script as a Java object scoped to the
                    // window's wrapper.
                    NativeJavaObject wevent =
                        new NativeJavaObject(getWrap(window), event,
                                                 event.getClass());
                    Object result = null;
                    Object[] args = new Object[] {wevent};
                    Scriptable THIS = thisFor(thisobj, window);
                    result = f.call(cs.context, scope, THIS, args);
                    return result;
                } else {
                    return null;
                }
            } catch (EcmaError jse) {
                onEcmaError(jse);
                return jse;
            } catch (Exception e) {
                return e;
            } finally {
                notifyViewports();
            }
        } finally {
            releaseContext(cs);
        }
    }



    public Object eval(DynamicObject thisobj, String source, String fileName,
                       int lineno, Pilot p)
    {
        WindowObj window = WindowObj.getWindowObj(p.getPilotViewport(),
                                                  stormBase);
        ContextScope cs = newContext(window);
        try {
            Scriptable scope = scopeFor(thisobj, window);
            // The rewrite happens outside the inner try, so only errors from compiling and running
            // the script are caught and returned.
            String body = unmaskEval(source);
            try {
                String sourceName = sourceName(fileName, body);
                Object result =
                    cs.context.evaluateString(scope, body, sourceName,
                                              lineno, JS_Security.banner);
                return result;
            } catch (EcmaError jse) {
                onEcmaError(jse);
                return jse;
            } catch (Exception e) {
                return e;
            } finally {
                notifyViewports();
            }
        } finally {
            releaseContext(cs);
        }
    }

    /**
     * Both strings are 11 characters long, so the in-place overwrite keeps every later offset and
     * line position of the source unchanged.
     */
    private static String evalReplacement = "/*FCK*/eval";
    private static String evalPattern = "window.eval";

    private final String unmaskEval(String source) {
        // Overwrites the first occurrence of evalPattern in place with
        // evalReplacement (both have the same length).
        int spos = source.indexOf(evalPattern);
        // Source without the pattern is returned as the same string.
        if (spos == -1) return source;
        String result = "";
        StringBuffer sb = new StringBuffer(source);
        for (int i = 0; i < evalPattern.length(); i++) {
            sb.setCharAt(i + spos, evalReplacement.charAt(i));
        }
        return new String(sb);
    }

    public void addViewport(Viewport v) {

    }

    /**
     * Collects v and all its children, and detaches each existing window object from the host,
     * last collected first.
     */
    public void removeViewport(Viewport v) {
        Vector viewports = new Vector();
        v.getViewAndAllChildren(viewports);
        for (int i = viewports.size(); i-- != 0;) {
            Viewport vp = (Viewport)viewports.elementAt(i);
            WindowObj window = WindowObj.getWindowObjOrNull(vp);
            if (window != null) {
                window.detachFromStorm();
            }
        }
    }

    /**
     * Only a window object that already exists is touched; a viewport without one is left alone.
     */
    public void clearViewport(Viewport v) {
        WindowObj window = WindowObj.getWindowObjOrNull(v);
        if (window != null) {
            window.unlinkAllSlots();
        }
    }

    public void dispose() {

    }

    public void init(StormBase sb) {
        // The host is stored first, and top is assigned before navigator is wrapped. setupNewWrap
        // sends a NavigatorObj to its last branch, which reads the field top.
        this.stormBase = sb;
        ContextScope cs = newContext(null);
        try {
            top = new NativeObject();
            cs.context.initStandardObjects(top);
            Scriptable navigator = setupNewWrap(new NavigatorObj());
            // Attribute value 1 is Rhino's READONLY flag, so scripts cannot reassign navigator.
            top.defineProperty("navigator", navigator, 1);
            cs.context.evaluateString(top,
                          "function Image() {this.src=\"\"; this.width=0; "+
                          "this.height=0; this.complete=true;}",
                          null, 0, JS_Security.banner);
            // Any failure here, including the RuntimeException from checkTopIds, is caught and not
            // rethrown; the finally block still releases the context.
            checkTopIds(top);
        } catch (Exception e) {
        } finally {
            releaseContext(cs);
        }
    }

    public TheScripter() {
    }


    /**
     * With no object, the window's wrapper is the scope, and a window object is its own scope. For
     * any other object, a new WindowScope wraps the window's wrapper and takes the object's
     * wrapper as its parent scope.
     */
    private Scriptable scopeFor(DynamicObject thisobj, WindowObj window) {
        Scriptable scope;
        if(thisobj == null) {
            scope = getWrap(window);
        } else if(thisobj instanceof WindowObj) {
            scope = getWrap(thisobj);
        } else {
            scope = new WindowScope(getWrap(window));
            scope.setParentScope(getWrap(thisobj));
        }
        return scope;
    }

    private Scriptable thisFor(DynamicObject thisobj, WindowObj window) {
        Scriptable THIS;
        if(thisobj == null) {
            THIS = getWrap(window);
        } else {
            THIS = getWrap(thisobj);
        }
        return THIS;
    }

    /**
     * Returns null when no viewport has that name.
     */
    public Scriptable getViewportWrapper(String name) {
        Scriptable result = null;
        Viewport v = stormBase.findViewportByName(name);
        if(v != null) {
            result = getViewportWrapper(v);
        }
        return result;
    }

    public Scriptable getViewportWrapper(Viewport vp) {
        return getWrap(WindowObj.getWindowObj(vp, stormBase));
    }

    /**
     * When reflection is on and the object names a reflection target, a DynamicJavaObject is built
     * with top passed to its constructor. Otherwise a ScriptableWrapper is given top as its parent
     * scope.
     */
    private Scriptable wrapScope(DynamicObject obj, Scriptable top) {
        Scriptable wrap;
        if(useJavaReflection && obj.javaReflectionTarget() != null) {
            return new DynamicJavaObject(top, obj, this);
        }
        wrap = new ScriptableWrapper(obj, this);
        wrap.setParentScope(top);
        return wrap;
    }

    private Scriptable wrapWithPrototype(DynamicObject obj,
                                         Scriptable top, Scriptable prototype)
    {
        Scriptable result = wrapScope(obj, top);
        if (prototype != null) {
            result.setPrototype(prototype);
        }
        // When caching is off, setScriptWrapper returns result itself; when it is on, the value
        // stored on the object is returned.
        return setScriptWrapper(obj, result);
    }

    /**
     * Returns null while the element has no Applet. Otherwise the applet's Java object is the
     * wrapper, with the element's DOM wrapper as its prototype, so names the Java object lacks are
     * looked up on the DOM element.
     */
    private Scriptable wrapApplet(DAppletElement applet) {
        Scriptable ret;
        Applet a = applet.getApplet();
        if(a == null) {
            ret = null;
        } else {
            Scriptable parent = getWrap(applet.getOwnerDDocument());
            Scriptable wrap = wrapScope(applet, parent);
            Scriptable base = new NativeJavaObject(parent, a, a.getClass());
            base.setPrototype(wrap);
            ret = setScriptWrapper(applet, base);
        }
        return ret;
    }

    /**
     * Chooses the wrapper class by the object's runtime type. Plain DOM nodes get their owner
     * document's wrapper as parent scope, and objects outside the DOM get the global object.
     */
    public Scriptable setupNewWrap(DynamicObject obj) {
        Scriptable ret;
        if (obj instanceof DocumentProxy) {
            DocumentProxy doc = (DocumentProxy)obj;
            Scriptable parent = getViewportWrapper(doc.getViewportId());
            // A document proxy is wrapped with no DDocument and hangs under its viewport's window
            // wrapper.
            ret = setScriptWrapper(doc, new WindowWrapper(null, this, parent));
        } else if (obj instanceof WindowObj) {
            ret = setScriptWrapper(obj, new JS_Window((WindowObj)obj, this));
        } else if (obj instanceof DNode) {
            DNode node = (DNode)obj;
            if (node instanceof DDocument) {
                DDocument ddoc = (DDocument)node;
                Scriptable parent = getViewportWrapper(ddoc.getDocumentVieport());
                ret = setScriptWrapper(node, new WindowWrapper(ddoc, this, parent));
            } else if (node instanceof DAppletElement) {
                ret = wrapApplet((DAppletElement)node);
            } else {
                DDocument doc = node.getOwnerDDocument();
                // This local top shadows the field, so a node's scope chain goes through its
                // document wrapper before reaching the global object.
                Scriptable top = getWrap(doc);
                ret = wrapWithPrototype(obj, top, null);
            }
        } else {
            ret = wrapWithPrototype(obj, top, null);
        }
        return ret;
    }


    /**
     * With caching off, each call returns a new JS_Window, so two calls for the same window give
     * different wrapper objects.
     */
    public JS_Window getWrap(WindowObj win) {
        if(wrapCacheEnabled) {
            JS_Window wrap = (JS_Window)getWrapOrNull(win);
            if (wrap == null) {
                wrap = (JS_Window)setScriptWrapper(win,
                                                   new JS_Window(win, this));
            }
            return wrap;
        } else {
            return new JS_Window(win, this);
        }
    }


    /**
     * A WindowObj passed through this overload still ends up as a JS_Window, by way of
     * setupNewWrap's WindowObj branch.
     */
    public Scriptable getWrap(DynamicObject obj) {
        if(wrapCacheEnabled) {
            Scriptable ret = getWrapOrNull(obj);
            if(ret == null) {
                ret = setupNewWrap(obj);
            }
            return ret;
        } else {
            return setupNewWrap(obj);
        }

    }

    /**
     * Identity key under which this scripter stores its wrapper on each DynamicObject.
     */
    private static final Object wrapKey = new Object();

    private Scriptable setScriptWrapper(DynamicObject obj, Scriptable w) {
        return wrapCacheEnabled
            ? (Scriptable)obj.setScriptWrapperIfAbsent(wrapKey, w) : w;
    }

    /**
     * Maps the host's NOT_FOUND marker to null; with caching off this always returns null.
     */
    public Scriptable getWrapOrNull(DynamicObject obj) {
        if(wrapCacheEnabled) {
            Scriptable wrap = (Scriptable)obj.getScriptWrapper(wrapKey);
            if(wrap == DynamicObject.NOT_FOUND) {
                wrap = null;
            }
            return wrap;
        }
        return null;
    }

    /**
     * Converts a host value into a script value. null stays null, and the host NOT_FOUND marker
     * becomes Rhino's. Strings, numbers, booleans and Scriptables pass through unchanged, and host
     * objects get their wrapper.
     */
    public Object wrapDynamicResult(Scriptable scope, Object result) {
        if(result == null) {
            return null;
        }
        if(result == DynamicObject.NOT_FOUND) {
            return Scriptable.NOT_FOUND;
        }
        if ((result instanceof String) || (result instanceof Number) ||
            (result instanceof Boolean) || (result instanceof Scriptable)) {
            return result;
        }
        if(result instanceof DynamicObject) {
            return getWrap((DynamicObject)result);
        }
        // A URL reaches scripts as its string form, not as a Java object.
        if(result instanceof URL) {
            return result.toString();
        }
        if (result instanceof Character) {
            // A char is passed on as its code through DynEnv.wrapInt, so 'A' becomes 65.
            return DynEnv.wrapInt(((Character)result).charValue());
        }

        Class clazz = result.getClass();
        // Arrays such as int[] become Rhino Java arrays; any other object is wrapped with its
        // runtime class.
        if (clazz.isArray()) {
            return NativeJavaArray.wrap(scope, result);
        }
        return new NativeJavaObject(scope, result, clazz);
    }

    /**
     * Builds a new wrapper from the name alone on each lookup; proto is not stored in it.
     */
    public DynamicMethodWrap wrapDynamicMethod(DynamicObject proto, String name) {
        return new DynamicMethodWrap(name, this);
    }

    /**
     * Same flow as the named querySlot but reads getDynamicValue. NOT_FOUND and the method marker
     * are translated; every other value goes through wrapDynamicResult.
     */
    public Object queryField(Scriptable obj, DynamicObject d, String name) {
        Object result = d.getDynamicValue(name);
        if(result ==  DynamicObject.NOT_FOUND) {
            return  Scriptable.NOT_FOUND;
        }
        if(result == DynamicObject.METHOD_MARK) {
            return wrapDynamicMethod(d, name);
        }
        return wrapDynamicResult(obj, result);
    }

    public Object querySlot(Scriptable obj, DynamicObject d, String name) {
        Object result = d.getSlot(name);
        if(result ==  DynamicObject.NOT_FOUND) {
            return  Scriptable.NOT_FOUND;
        }
        if(result == DynamicObject.METHOD_MARK) {
            return wrapDynamicMethod(d, name);
        }
        return wrapDynamicResult(obj, result);
    }

    /**
     * The indexed form translates only NOT_FOUND; everything else goes to wrapDynamicResult.
     */
    public Object querySlot(Scriptable obj, DynamicObject d, int index) {
        Object result = d.getSlot(index);
        if(result ==  DynamicObject.NOT_FOUND) {
            return  Scriptable.NOT_FOUND;
        }

        return wrapDynamicResult(obj, result);
    }

    /**
     * Walks the prototype chain and returns the first unwrapped value that is a DynamicObject. For
     * an applet wrapper, the outer object unwraps to the Applet, so the walk goes on to its
     * prototype.
     */
    public DynamicObject extractDynamic(Scriptable o) {
        for(; (o != null); o = o.getPrototype()) {
            if(o instanceof Wrapper) {
                Object ret = ((Wrapper)o).unwrap();
                if(ret instanceof DynamicObject) {
                    return (DynamicObject)ret;
                }
            }
        }
        return null;
    }

    public String scripterName() {
        return "ECMAScript";
    }

    void onSourceHook(String srcName, int lineNum, String source) {

    }

    private String sourceName(String baseName, String source) {
        // The source text is not used
        return baseName;
    }

    /**
     * Script errors (syntax errors included, which Rhino throws as EcmaErrors) go to the error
     * reporter of the current context.
     */
    private void onEcmaError(EcmaError jse) {
        // The reported message joins the error name and text, for example "TypeError: " followed
        // by Rhino's message.
        Context.getCurrentContext().getErrorReporter().error(
            jse.getName() + ": " + jse.getMessage(), jse.getSourceName(),
            jse.getLineNumber(), jse.getLineSource(), jse.getColumnNumber());
    }
    /**
     * When true, wrapScope uses DynamicJavaObject for objects that name a reflection target.
     */
    private static boolean useJavaReflection = true;
    /**
     * When false, getWrap builds a new wrapper on every call, setScriptWrapper stores nothing, and
     * getWrapOrNull returns null.
     */
    private static boolean wrapCacheEnabled = false;

}
