/*
 * Rhino scope object that routes the single name "open" to the JS_Window it wraps, reading and
 * writing that window's "open" property, while every other name is stored in this object through
 * NativeObject. has reports "open" as present whether or not the window defines it, and unwrap
 * returns whatever the window unwraps to.
 */
package ice.scripters.js;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Class WindowScope
 */
class WindowScope
    extends
        NativeObject
    implements
        Wrapper
{
    final JS_Window window;

    private static final int
        OPEN_ID = 1;

    public Object unwrap()
    {
        return window.unwrap();
    }

    public void put( String s, Scriptable start, Object o )
    {
        int member = propertyId( s );
        if ( member != 0 )
            setOpenProperty( member, o );
        else
            super.put( s, start, o );
    }

    public Object get( String s, Scriptable start )
    {
        Object val;

        int member = propertyId( s );
        if ( member != 0 )
            val = getOpenProperty( member );
        else
            val = super.get( s, start );

        return val;
    }

    public boolean has( String s, Scriptable start )
    {
        if ( propertyId( s ) != 0 )
            return true;
        return super.has( s, start );
    }

    private void setOpenProperty( int member, Object val )
    {
        switch ( member ) {

        case OPEN_ID:
            window.put( "open", window, val );
            break;

        }
    }

    /**
     * A member id with no matching case yields null.
     */
    private Object getOpenProperty( int member )
    {
        Object val = null;

        switch ( member ) {

        case OPEN_ID:
            val = window.get( "open", window );
            break;

        }

        return val;
    }

    WindowScope( JS_Window window )
    {
        this.window = window;
    }

    /**
     * Returns 0 for names that are not routed; the length check skips the comparison for most
     * names.
     */
    private static int propertyId( String s )
    {
        if ( s.length() == 4 ) {
            if ( "open".equals( s ) )
                return OPEN_ID;
        }
        return 0;
    }

}
