/*
 * Models a window's location for scripts. URL parts such as href, host, port and search are read
 * from the current location URL of the window's viewport. Assigning href or pathname, or calling
 * replace or setLocation, navigates the window. builtinIdOf maps each name to an id whose high
 * bits mark property, method, getter or setter and whose low bits pick the part. The three dynamic
 * entry points strip the flag and dispatch on the rest, and unknown names fall through to
 * DynamicObject.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

final public class LocationObj extends DynamicObject {
    //----------------------------------------------------------------------------
    // IDS
    //----------------------------------------------------------------------------

    // Id flags: 0x8000 property, 0x4000 method, 0x2000 getter, 0x1000 setter;
    // the low bits select the builtin.
    private static int builtinIdOf(String name) {
        int id = 0;
        String builtinName = null;
        // Branches on length and a few distinguishing characters to reach one candidate, then
        // equals confirms the whole name. For "host", charAt(1) is 'o' and charAt(0) is 'h',
        // giving 0x8000|2; "post" reaches "port", fails the check and gives 0.
        switch(name.length()) {
         case 4:
             switch(name.charAt(1)) {
              case 'r':
                  builtinName = "href";
                  id = 0x8000 | 3;
                  break;
              case 'a':
                  builtinName = "hash";
                  id = 0x8000 | 1;
                  break;
              case 'o':
                  switch(name.charAt(0)) {
                   case 'p':
                       builtinName = "port";
                       id = 0x8000 | 6;
                       break;
                   case 'h':
                       builtinName = "host";
                       id = 0x8000 | 2;
                       break;
                  }
             }
             break;
         case 6:
             switch(name.charAt(0)) {
              case 's':
                  builtinName = "search";
                  id = 0x8000 | 8;
                  break;
              case 'r':
                  builtinName = "reload";
                  id = 0x4000 | 2;
                  break;
             }
             break;
         case 7:
             // At length 7 the sixth character separates the groups: 'e' for setHref and getHref,
             // 'r' for setPort and getPort, 'c' for replace, and 's' for the hash and host
             // accessors, which charAt(4) then splits.
             switch(name.charAt(5)) {
              case 'e':
                  switch(name.charAt(0)) {
                   case 's':
                       builtinName = "setHref";
                       id = 0x1000 | 3;
                       break;
                   case 'g':
                       builtinName = "getHref";
                       id = 0x2000 | 3;
                       break;
                  }
                  break;
              case 'r':
                  switch(name.charAt(0)) {
                   case 's':
                       builtinName = "setPort";
                       id = 0x1000 | 6;
                       break;
                   case 'g':
                       builtinName = "getPort";
                       id = 0x2000 | 6;
                       break;
                  }
                  break;
              case 'c':
                  builtinName = "replace";
                  id = 0x4000 | 1;
                  break;
              case 's':
                  switch(name.charAt(0)) {
                   case 's':
                       switch(name.charAt(4)) {
                        case 'a':
                            builtinName = "setHash";
                            id = 0x1000 | 1;
                            break;
                        case 'o':
                            builtinName = "setHost";
                            id = 0x1000 | 2;
                            break;
                       }
                       break;
                   case 'g':
                       switch(name.charAt(4)) {
                        case 'a':
                            builtinName = "getHash";
                            id = 0x2000 | 1;
                            break;
                        case 'o':
                            builtinName = "getHost";
                            id = 0x2000 | 2;
                            break;
                       }
                       break;
                  }
                  break;
             }
             break;
         case 8:
             // At length 8 the second letter decides: 'r' for protocol, 'o' for hostname, 'a' for
             // pathname.
             switch(name.charAt(1)) {
              case 'r':
                  builtinName = "protocol";
                  id = 0x8000 | 7;
                  break;
              case 'o':
                  builtinName = "hostname";
                  id = 0x8000 | 4;
                  break;
              case 'a':
                  builtinName = "pathname";
                  id = 0x8000 | 5;
                  break;
             }
             break;
         case 9:
             // setSearch and getSearch differ only in their first letter.
             switch(name.charAt(0)) {
              case 's':
                  builtinName = "setSearch";
                  id = 0x1000 | 8;
                  break;
              case 'g':
                  builtinName = "getSearch";
                  id = 0x2000 | 8;
                  break;
             }
             break;
         case 11:
             // charAt(4) is the letter after the set or get prefix and the capital, such as 'r' in
             // setProtocol.
             switch(name.charAt(4)) {
              case 'o':
                  switch(name.charAt(0)) {
                   case 's':
                       builtinName = "setHostname";
                       id = 0x1000 | 4;
                       break;
                   case 'g':
                       builtinName = "getHostname";
                       id = 0x2000 | 4;
                       break;
                  }
                  break;
              case 'r':
                  switch(name.charAt(0)) {
                   case 's':
                       builtinName = "setProtocol";
                       id = 0x1000 | 7;
                       break;
                   case 'g':
                       builtinName = "getProtocol";
                       id = 0x2000 | 7;
                       break;
                  }
                  break;
              case 'a':
                  switch(name.charAt(0)) {
                   case 's':
                       builtinName = "setPathname";
                       id = 0x1000 | 5;
                       break;
                   case 'g':
                       builtinName = "getPathname";
                       id = 0x2000 | 5;
                       break;
                  }
                  break;
             }
             break;
        }
        return builtinName != null && builtinName.equals(name) ? id : 0;
    }

    /**
     * Part ids shared by the property, getter and setter flags. REPLACE and RELOAD below reuse 1
     * and 2 under the method flag only.
     */
    private static final int HASH = 1;
    private static final int HOST = 2;
    private static final int HREF = 3;
    private static final int HOSTNAME = 4;
    private static final int PATHNAME = 5;
    private static final int PORT = 6;
    private static final int PROTOCOL = 7;
    private static final int SEARCH = 8;

    private static final int REPLACE = 1;
    private static final int RELOAD = 2;

    private int assignLocation(int id, Object value, DynEnv env) {
        // Only HREF and PATHNAME navigate, converting the value to a string. Other ids return 2
        // and change nothing.
        if (id == HREF || id == PATHNAME) {
            setLocation(env.toStr(value));
            return 1;
        } else {
            return 2;
        }
    }

    private Object readProperty(int id) {
        // Every part returns null when there is no location, except href, which gives "", and
        // port, which is handled below.
        switch(id) {
         case HASH:
             return getHash();
         case HOST:
             return getHost();
         case HREF:
             return getHref();
         case HOSTNAME:
             return getHostname();
         case PATHNAME:
             return getPathname();
         case PORT:
             {
                 int port = getPort();
                 // A URL without an explicit port reports -1, and getPort also gives -1 when there
                 // is no location, so both cases read as "" instead of a number.
                 return(port > 0) ? DynEnv.wrapInt(port) : "";
             }
         case PROTOCOL:
             return getProtocol();
         case SEARCH:
             return getSearch();
         default:
             return null;
        }
    }

    private Object invokeNavigation(int id, Object[] args, DynEnv env) {
        // replace converts args[0] to a string and navigates through setLocation, as an href
        // assignment does.
        if (id == RELOAD) {
            reload();
        } else if (id == REPLACE) {
            replace(env.toStr(args[0]));
        }
        return VOID_MARK;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = builtinIdOf(name);
        // Names with a method, getter or setter flag cannot be assigned and return 2; only 0x8000
        // properties reach assignLocation.
        if ( (id & 0x7000) != 0 ) {
            return 2;
        } else if ( (id & 0x8000) != 0 ) {
            return assignLocation(id & ~0x8000, value, env);
        } else {
            return super.setDynamicValue(name, value, env);
        }
    }

    public Object getDynamicValue(String name) {
        int id = builtinIdOf(name);
        if ( (id & 0x7000) != 0 ) {
            // Method and accessor names read as METHOD_MARK, while properties return their current
            // value.
            return METHOD_MARK;
        } else if ( (id & 0x8000) != 0 ) {
            return readProperty(id & ~0x8000);
        } else {
            return super.getDynamicValue(name);
        }
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = builtinIdOf(name);
        if ( (id & 0x4000) != 0 ) {
            // For example, "getPort" gives 0x2006, and masking off 0x2000 leaves PORT, read as the
            // port property is. "setHref" instead sends args[0] through assignLocation and returns
            // VOID_MARK.
            return invokeNavigation(id & ~0x4000, args, env);
        } else if ( (id & 0x2000) != 0 ) {
            return readProperty(id & ~0x2000);
        } else if ( (id & 0x1000) != 0 ) {
            assignLocation(id & ~0x1000, args[0], env);
            return VOID_MARK;
        } else  {
            return super.execDynamicMethod(name, args, env);
        }
    }

    //----------------------------------------------------------------------------
    // Specialized routines
    //----------------------------------------------------------------------------

    public String toString() {
        // Converting the object to a string gives the full href, or "" when there is no location.
        return getHref();
    }

    final WindowObj window;

    public void reload() {
    }

    public void replace(String url) {
        setLocation(url);
    }

    public void setLocation(String loc) {
        window.navigateToUrl(loc);
    }

    public String getSearch() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            return null;
        }
        // getFile holds the path plus the query, so the query is cut at the first '?' and keeps
        // it. For /a/b?x=1 the result is "?x=1", and a file with no '?' gives "".
        String file = loc.getFile();
        int idx = file.indexOf('?');
        String query = "";
        if (idx >= 0) {
            query = file.substring(idx);
        }
        return query;
    }

    public String getProtocol() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            return null;
        }
        // Adds the colon, so an http URL gives "http:".
        return loc.getProtocol() + ":";
    }

    public String getPathname() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            return null;
        }
        String file = loc.getFile();
        // Drops the query, so /a/b?x=1 gives /a/b.
        int idx = file.indexOf('?');
        if (idx >= 0) {
            file = file.substring(0, idx);
        }
        return file;
    }

    public String getHref() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            // href gives "" rather than null when the viewport has no location, unlike the other
            // parts.
            return "";
        }
        return loc.toString();
    }

    public String getHostname() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            return null;
        }
        return loc.getHost();
    }

    public String getHost() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            return null;
        }
        String host = loc.getHost();
        int port = loc.getPort();
        // The port is appended only when the URL names one: port 8080 gives "host:8080", and a URL
        // without a port gives just the host.
        if (port > 0) {
            host += ":" + port;
        }
        return host;
    }

    public int getPort() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) {
            // -1 matches what URL.getPort returns when there is no explicit port.
            return -1;
        }
        return loc.getPort();
    }

    public String getHash() {
        URL loc = window.viewport.getLocationURL();
        if (loc == null) return null;
        // URL.getRef returns the fragment without '#', or null when there is none, and null is
        // mapped to "". The fragment keeps its '#', as the query keeps its '?'.
        String ref = loc.getRef();
        return(ref == null) ? "" : "#" + ref;
    }
    //----------------------------------------------------------------------------
    // Basics
    //----------------------------------------------------------------------------

    public Object javaReflectionTarget() {
        return null;
    }

    /**
     * The window is fixed at construction, and every part is read from its viewport on each call,
     * so nothing is cached.
     */
    LocationObj(WindowObj wobj) {
        window = wobj;
    }
}
