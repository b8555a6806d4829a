/*
 * Wraps a window's document and adds window-level names on top of ScriptableWrapper: "location" as
 * a property forwarded to the parent JS_Window, and "open", "getLocation" and "setLocation" as
 * callable members. propertyId encodes each name as a flag plus an id; reading a callable name
 * returns a new WindowWrapper holding that code in memberId, and call decodes it on the nearest
 * WindowWrapper in thisObj's parent chain. The wrapped object comes lazily from the window's
 * current document, and opening a new document replaces it.
 */
package ice.scripters.js;

import ice.scripters.WindowObj;
import ice.storm.DynamicObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

/**
 * Class WindowWrapper
 * Javascript interface to Storm Objects
 */
class WindowWrapper
    extends
        ScriptableWrapper
{
    /**
     * Zero for the wrapper of the document itself; a flag plus id for the member wrappers created
     * by lookup, which then act as functions.
     */
    int memberId;

    /**
     * Ids are only unique together with a flag: location and open both use 1, and the switches
     * below see the id only after the flag is stripped.
     */
    private static final int
        LOCATION_ID = 0x1,
        OPEN_ID = 0x1,

        GETTER_FLAG = 0x2000,
        SETTER_FLAG = 0x1000,
        PROPERTY_FLAG = 0x8000,
        FUNCTION_FLAG = 0x4000;


    private WindowObj getWindow()
    {
        // Requires parentScope to be a JS_Window; any other scope fails the cast.
        return ( (JS_Window) parentScope ).window;
    }

    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object args[]) throws JavaScriptException
    {
        int member = this.memberId;
        if ( member != 0 ) {
            WindowWrapper thisWrapper = null;
            // Walks up from thisObj until a WindowWrapper is found, so the member works when
            // called on an object whose parent chain contains the window wrapper.
            while ( thisObj != null ) {
                if ( thisObj instanceof WindowWrapper ) {
                    thisWrapper = (WindowWrapper) thisObj;
                    break;
                }
                thisObj = thisObj.getParentScope();
            }
            if ( thisWrapper != null ) {
                // E.g. getLocation carries GETTER_FLAG|LOCATION_ID = 0x2001; stripping the flag
                // leaves 1, which reads the parent's "location".
                if ( ( member & GETTER_FLAG ) != 0 ) {
                    return thisWrapper.getLocationProperty( member & ~GETTER_FLAG );
                }
                if ( ( member & SETTER_FLAG ) != 0 ) {
                    // setLocation needs at least one argument and returns null.
                    thisWrapper.setLocationProperty( member & ~SETTER_FLAG, args[0] );
                    return null;
                }
                // What is left is a function member: open carries 0x4001, which becomes 1 and
                // opens a new document.
                return thisWrapper.invokeFunction( member & ~FUNCTION_FLAG, args );
            }
            throw TheScripter.notFunction( this );
        }
        return super.call( context, scope, thisObj, args );
    }

    public void put( String id, Scriptable start, Object val )
    {
        int member = propertyId( id );
        // Writes to callable names such as "open" are neither stored nor passed on.
        if ( member != 0 ) {
            if ( ( member & PROPERTY_FLAG ) != 0 )
                setLocationProperty( member & ~PROPERTY_FLAG, val );
        }
        else
            super.put( id, start, val );
    }

    Object lookup( String id )
    {
        Object val;

        int member = propertyId( id );
        // "location" is read through the parent scope, while each read of a callable name creates
        // a fresh member wrapper.
        if ( member != 0) {
            if ( ( member & PROPERTY_FLAG ) != 0 )
                val = getLocationProperty( member & ~PROPERTY_FLAG );
            else
                val = new WindowWrapper( this, member );
        }
        else
            val = super.lookup( id );

        return val;
    }

    boolean hasProperty( String id )
    {
        // Window names count as present even when the window has no document.
        return isWindowProperty( id ) || super.hasProperty( id );
    }

    DynamicObject getDocument2()
    {
        return getWindow().getDocument();
    }

    private Object invokeFunction( int member, Object[] args )
    {
        Object val = null;

        switch ( member ) {

        case OPEN_ID:
            {
                WindowObj window = getWindow();
                val = window.openNewDocument( args, super.scripter.env );
                // Caches the window's new document so later reads and writes reach it rather than
                // the previous one.
                super.dynamicObject = window.getDocument();
                break;
            }
        }

        return val;
    }

    private void setLocationProperty( int member, Object val )
    {
        switch ( member ) {

        case LOCATION_ID:
            // Forwards the write to the JS_Window scope, which owns the real "location" property.
            super.parentScope.put( "location", super.parentScope, val );
            break;

        }
    }

    private Object getLocationProperty( int member )
    {
        Object val = null;

        switch ( member ) {

        case LOCATION_ID:
            val = super.parentScope.get( "location", super.parentScope );
            break;

        }

        return val;
    }

    private static boolean isWindowProperty( String s )
    {
        return propertyId( s ) != 0;
    }

    /**
     * Picks a candidate by length, and for length 11 by first letter, then confirms with equals;
     * e.g. "setLocation" gives SETTER_FLAG|LOCATION_ID = 0x1001, while "getLocatiox" or a
     * five-letter name gives 0.
     */
    private static final int propertyId( String s )
    {
        int member = 0;
        String q = null;
        switch ( s.length() ) {

        case 4:
            q = "open";
            member = FUNCTION_FLAG | OPEN_ID;
            break;

        case 8:
            q = "location";
            member = PROPERTY_FLAG | LOCATION_ID;
            break;

        case 11:
            char c = s.charAt( 0 );

            if ( c == 'g' ) {
                q = "getLocation";
                member = GETTER_FLAG | LOCATION_ID;
            }
            else if ( c == 's' ) {
                q = "setLocation";
                member = SETTER_FLAG | LOCATION_ID;
            }
            break;

        }

        if ( q != null && q.equals( s ) )
            return member;

        return 0;
    }

    /**
     * Member wrappers hold no object themselves but share the parent's scripter and scope, so
     * getWindow and getDocument2 still reach the same window.
     */
    private WindowWrapper( WindowWrapper parent, int member )
    {
        super( null, parent.scripter );
        parentScope = parent.parentScope;
        memberId = member;
    }

    /**
     * scope becomes parentScope and must be the JS_Window whose document is wrapped.
     */
    WindowWrapper( DynamicObject obj, TheScripter scripter, Scriptable scope )
    {
        super( obj, scripter );
        setParentScope( scope );
    }
}
