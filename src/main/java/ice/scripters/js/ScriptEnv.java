/*
 * Converts values between JavaScript and DynEnv by delegating string, number and boolean
 * conversion to Rhino's ScriptRuntime, and by unwrapping Wrapper objects to the Java object they
 * hold.
 */
package ice.scripters.js;

import ice.storm.DynEnv;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Wrapper;

/**
 * Class ScriptEnv
 * Javascript <-> DynEnv objects
 */
class ScriptEnv extends DynEnv
{
    final TheScripter scripter;

    public String toStr( Object o )
    {
        return ScriptRuntime.toString( o );
    }

    public Object toNative( Object o )
    {
        if ( o instanceof Wrapper )
            return ( (Wrapper) o ).unwrap();
        return o;
    }

    /**
     * Truncates toward zero and returns the result masked to 32 bits, so a success is never
     * negative and -1 can mark NaN, infinity or a value outside [minvalue, maxvalue]; e.g. -2.7
     * becomes -2 and is returned as 4294967294.
     */
    public long toPossibleInt( Object arg, int minvalue, int maxvalue )
    {
        double d = toDouble( arg );
        if ( Double.isInfinite( d ) || Double.isNaN( d ) )
            return -1L;
        d = d > 0 ? Math.floor( d ) : Math.ceil( d );
        if ( minvalue <= d && d <= maxvalue )
            return 0xFFFFFFFFL & (int) d;
        else
            return -1L;
    }

    public int toInt( Object arg, int minvalue, int maxvalue )
    {
        long result = toPossibleInt( arg, minvalue, maxvalue );
        // The cast back to int restores the sign of negative in-range values.
        if ( result >= 0 )
            return (int) result;
        throw TheScripter.reportError( "msg.conversion.not.allowed", toStr( arg ), "int" );
    }

    public double toDouble( Object arg )
    {
        return ScriptRuntime.toNumber( arg );
    }

    public boolean toBoolean( Object arg )
    {
        return ScriptRuntime.toBoolean( arg );
    }

    ScriptEnv( TheScripter scr )
    {
        scripter = scr;
    }
}
