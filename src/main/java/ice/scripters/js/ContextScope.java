/*
 * Enters a Rhino Context that has a JS_Security object, runs in interpreted mode (optimization
 * level -1) and reports errors through the given scripter. It also installs the scripter and the
 * window's viewport as the current context values, keeping what those setters return.
 * restoreContext hands those kept values back and exits the Context, so each construction needs
 * one matching restoreContext call.
 */
package ice.scripters.js;

import ice.scripters.WindowObj;
import ice.storm.Scripter;
import ice.storm.Viewport;

import org.mozilla.javascript.Context;

/**
 * Class ContextScope
 * Push contexts around a JS run
 */
class ContextScope
{
    Scripter scripter;
    Viewport viewport;
    Context context;

    void restoreContext() {
        Viewport.setContextView( viewport );
        Scripter.setContextScripter( scripter );
        Context.exit();
    }

    ContextScope( TheScripter sc, WindowObj obj )
    {
        Context c = Context.enter( new Context( new JS_Security() ) );
        c.setOptimizationLevel( -1 );
        c.setErrorReporter( new JS_ErrorReporter( sc ) );
        context = c;

        scripter = Scripter.setContextScripter( sc );
        Viewport vport = obj != null ? obj.getViewport() : null;
        viewport = Viewport.setContextView( vport );
    }

}
