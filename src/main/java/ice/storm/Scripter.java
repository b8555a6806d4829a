/*
 * Defines the contract of a script engine: lifecycle, viewport and pilot registration, and
 * evaluation of code and event handlers. The engine in effect is kept in a DynEnv context slot,
 * read and written through the two static methods.
 */
package ice.storm;

/**
 * The implementation of a script engine.
 */

public abstract class Scripter {

    public static Scripter contextScripter() {
	return (Scripter) DynEnv.getContextFieldOrNull(contextKey);
    }

    public static Scripter setContextScripter(Scripter scripter) {
	return (Scripter) DynEnv.setContextField(contextKey, scripter);
    }

    /**
     * A private key object, so the scripter's DynEnv slot can be reached only through
     * contextScripter and setContextScripter.
     */
    private static final Object contextKey = new Object();

    public abstract void resume();
    public abstract void suspend();
    public abstract void removeScriptDriver(Pilot pilot);
    public abstract void addScriptDriver(Pilot pilot);
    public abstract void clearViewport(Viewport viewport);
    public abstract void removeViewport(Viewport viewport);
    public abstract void addViewport(Viewport viewport);
    public abstract Object evalEventHandler(
	DynamicObject self,
	Object window,
	Object code,
	String filename,
	int line,
	Pilot pilot);
    public abstract Object eval(
	DynamicObject self,
	String code,
	String filename,
	int line,
	Pilot pilot);
    public abstract void dispose();
    public abstract void init(StormBase stormBase);
    public abstract String scripterName();
}
