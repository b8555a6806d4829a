package ice.net.about;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for about: URLs.
 */
public class Handler extends URLStreamHandler {
  /**
   * Each URL gets a new AboutConnection, and none is cached.
   */
  public URLConnection openConnection(URL u) {
    return new AboutConnection(u);
  }

  // nothing is held open
  public static void closeAll() {}
}
