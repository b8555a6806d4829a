/*
 * Maps protocol names to handler classes in one static table and serves new handler instances from
 * it. The static block registers the built-in handlers by class name. Each name whose class is not
 * found is skipped, and a later registration for the same protocol replaces an earlier one.
 */
package ice.net;

import com.brabetix.runtimehelp.ClassLoadFallback;
import java.lang.reflect.Method;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

  private static Hashtable handlers = new Hashtable();

  static {
    addStreamHandler("http", "ice.net.HttpURLStreamHandler");
    addStreamHandler("https", "ice.net.HttpsURLStreamHandler");
    addStreamHandler("mailto", "ice.net.mailto.Handler");
    addStreamHandler("news", "ice.net.mailto.Handler");
    addStreamHandler("dom", "ice.pilots.domviewer.Handler");
    addStreamHandler("sitemap", "ice.pilots.sitemap.Handler");
    addStreamHandler("about", "ice.net.about.Handler");
    addStreamHandler("doc", "ice.net.about.Handler");
    // When this class is found, it replaces the about handler for doc; otherwise doc keeps the
    // about handler.
    addStreamHandler("doc", "ice.net.doc.Handler");
  }

  /**
   * Calls the static closeAll method of every registered handler class.
   */
  public static void closeAllConnections() {
    Enumeration e = handlers.elements();
    while (e.hasMoreElements())
      try {
	Class shClass = (Class)e.nextElement();
	// A null argument list selects the no-argument closeAll, invoked statically. Any failure is
	// swallowed and the loop moves on, including a class without that method.
	Method m = ClassLoadFallback.findMethod(shClass, "closeAll", null);
	m.invoke(null, null);
      } catch (Exception ine) {
      }
  }

  // Retrieve the url stream handler class for the specified protocol.
  // Returns null if a handler for the protocol is not present.
  public static Class get(String protocol) {
    return (Class)handlers.get(protocol);
  }

  /**
   * Remove stream handler
   */
  public static void removeStreamHandler(String protocol) {
    handlers.remove(protocol);
  }

  public static void addStreamHandler(String protocol, Class handler) {
    handlers.put(protocol, handler);
  }

  public static void addStreamHandler(String protocol, String handler) {
    Class c;
    try {
      c = ClassLoadFallback.loadClass(handler);
    } catch (ClassNotFoundException cnf) {
      // handler class not available, skip it
      return;
    }
    addStreamHandler(protocol, c);
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    URLStreamHandler stream = null;
    Class handlerClazz = (Class)handlers.get(protocol);
    if (handlerClazz != null) {
      try {
	// Each call builds a fresh instance through the no-argument constructor. An unknown protocol
	// or a failed construction yields null.
	stream = (URLStreamHandler)handlerClazz.newInstance();
      } catch (IllegalAccessException e) {} catch (InstantiationException e) {
      }
    }
    return stream;
  }

}
