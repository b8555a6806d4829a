/*
 * Presents a DynamicObject to Rhino as a Scriptable that can also be called. Named reads try the
 * scripter's field query first and then its slot query, while writes go through setDynamicValue
 * and fall back to slots or to the start object. When no object is held, each accessor asks
 * getDocument2 for one and caches it; this class returns null there, and WindowWrapper overrides
 * it. The name "Function" is hidden from get and has.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Class ScriptableWrapper
 * Javascript interface to Storm Objects
 */
class ScriptableWrapper
    implements
        Function,
        Wrapper,
        Scriptable
{
    /**
     * Scope object; WindowWrapper relies on it being a JS_Window.
     */
    Scriptable parentScope;

    Scriptable prototype;

    TheScripter scripter;

    /**
     * Wrapped object; may be null until getDocument2 supplies one, after which it is cached here.
     */
    DynamicObject dynamicObject;

    /**
     * With no object available, either held or from getDocument2, this returns a fixed placeholder
     * text.
     */
    public String toString()
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null )
                return "JS Null Wrapper";
            dynamicObject = obj;
        }
        return obj.toString();
    }

    /**
     * A null or String hint gives the toString text, and a Boolean hint gives true only when an
     * object is already held (getDocument2 is not consulted); every other case, including a Number
     * hint, gives an empty string.
     */
    public Object getDefaultValue( Class t )
    {
        if ( t == null || t == ScriptRuntime.StringClass )
            return toString();
        if ( t == ScriptRuntime.BooleanClass && dynamicObject != null )
            return Boolean.TRUE;
        return "";
    }

    public String getClassName()
    {
        return "JavaObject";
    }

    public Object unwrap()
    {
        return dynamicObject;
    }

    public Scriptable construct(Context context, Scriptable scope, Object args[]) throws JavaScriptException
    {
        throw TheScripter.notFunction( this );
    }

    /**
     * A call with one argument acts as an indexer: w("x") reads property x and w(3.9) reads slot 3
     * through intValue, with a missing entry giving undefined; any other argument count or type
     * throws not-a-function.
     */
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object args[]) throws JavaScriptException
    {
        if ( args.length == 1 ) {
            Object id = args[0];
            if ( id != null ) {
                if ( id instanceof String ) {
                    Object val = get( (String) id, this );
                    if ( val == NOT_FOUND )
                        val = Undefined.instance;
                    return val;
                }
                if ( id instanceof Number ) {
                    Object val = get( ((Number) id).intValue(), this );
                    if ( val == NOT_FOUND )
                        val = Undefined.instance;
                    return val;
                }
            }
        }
        throw TheScripter.notFunction( this );
    }

    /**
     * No ids are reported, so enumeration of this object sees no properties.
     */
    public Object[] getIds()
    {
        return DynEnv.EMPTY_OBJECT_ARRAY;
    }

    public void setParentScope( Scriptable parent )
    {
        parentScope = parent;
    }

    public Scriptable getParentScope()
    {
        return parentScope;
    }

    public void setPrototype( Scriptable prototype )
    {
        this.prototype = prototype;
    }

    public Scriptable getPrototype()
    {
        return prototype;
    }

    public void delete( int id )
    {
        if ( dynamicObject != null )
            dynamicObject.deleteSlot( id );
    }

    public void delete( String id )
    {
        // The dynamic value is cleared by writing null before the slot itself is removed.
        if ( dynamicObject != null ) {
            dynamicObject.setDynamicValue( id, null, scripter.env );
            dynamicObject.deleteSlot( id );
        }
    }

    public boolean hasInstance( Scriptable instance )
    {
        return false;
    }

    /**
     * When start is another object and this wrapper has no such slot, the value goes to start
     * instead; with no object at all, the write goes to start or is dropped when start is this
     * wrapper.
     */
    public void put( int id, Scriptable start, Object val )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null ) {
                if ( this != start ) {
                    start.put( id, start, val );
                }
                return;
            }
            dynamicObject = obj;
        }
        boolean done = false;
        if ( this != start ) {
            if ( !has( id, this ) ) {
                start.put( id, start, val );
                done = true;

            }
        }
        if ( !done ) {
            obj.setSlot( id, val, scripter.env );
        }
    }

    public void put( String id, Scriptable start, Object val )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null ) {
                if ( this != start ) {
                    start.put( id, start, val );
                }
                return;
            }
            dynamicObject = obj;
        }
        // A zero result from setDynamicValue sends the value on to slot storage; any other result
        // ends the write there.
        if ( obj.setDynamicValue( id, val, scripter.env ) == 0 ) {
            boolean done = false;
            if ( this != start ) {
                if ( !obj.hasSlot( id ) ) {
                    start.put( id, start, val );
                    done = true;
                }
            }
            if ( !done ) {
                obj.setSlot( id, val, scripter.env );
            }
        }
    }

    public Object get( int id, Scriptable start )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null )
                return Scriptable.NOT_FOUND;
            dynamicObject = obj;
        }
        return scripter.querySlot( this, obj, id );
    }

    /**
     * Field query first, slot query only if the field query gives NOT_FOUND; WindowWrapper
     * overrides this to intercept its window names before both.
     */
    Object lookup( String id )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null )
                return Scriptable.NOT_FOUND;
            dynamicObject = obj;
        }
        Object val = scripter.queryField( this, obj, id );
        if ( val == NOT_FOUND ) {
            val = scripter.querySlot( this, obj, id );
        }
        return val;
    }

    public Object get( String id, Scriptable start )
    {
        Object val;

        // Reporting NOT_FOUND for "Function" lets Rhino continue the lookup along the prototype
        // chain rather than reading it from the wrapped object.
        if ( isFunctionName( id ) )
            val = NOT_FOUND;

        else
            val = lookup( id );

        return val;
    }

    public boolean has( int id, Scriptable start )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null )
                return false;
            dynamicObject = obj;
        }
        return obj.hasSlot( id );
    }

    /**
     * A name counts as present if the object has a dynamic value or a slot of that name;
     * WindowWrapper extends this with its own names.
     */
    boolean hasProperty( String id )
    {
        DynamicObject obj = dynamicObject;
        if ( obj == null ) {
            obj = getDocument2();
            if ( obj == null )
                return false;
            dynamicObject = obj;
        }
        return hasDynamicOrSlot( obj, id );
    }

    public boolean has( String id, Scriptable start )
    {
        boolean val;

        if ( isFunctionName( id ) )
            val = false;

        else
            val = hasProperty( id );

        return val;
    }

    /**
     * Hook for supplying the wrapped object late; while it returns null, reads give NOT_FOUND, has
     * gives false and writes go to start or are dropped.
     */
    DynamicObject getDocument2()
    {
        return null;
    }

    static boolean hasDynamicOrSlot( DynamicObject obj, String id )
    {
        boolean done = obj.hasDynamicValue( id );
        if ( !done ) {
            done = obj.hasSlot( id );
        }
        return done;
    }

    /**
     * The length test avoids a string comparison for every name that is not eight characters long.
     */
    static boolean isFunctionName( String s )
    {
        switch ( s.length() ) {
        case 8:
            return "Function".equals( s );
        default:
            return false;
        }
    }

    /**
     * obj may be null; getDocument2 is then tried on first use.
     */
    ScriptableWrapper( DynamicObject obj, TheScripter scripter )
    {
        dynamicObject = obj;
        this.scripter = scripter;
    }
}
