package ice.net.doc;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for doc: URLs.
 */
public class Handler extends URLStreamHandler {
  /**
   * Each URL gets a new DocImageConnection, and none is cached.
   */
  public URLConnection openConnection(URL u) {
    return new DocImageConnection(u);
  }

  // nothing is held open
  public static void closeAll() {}
}
