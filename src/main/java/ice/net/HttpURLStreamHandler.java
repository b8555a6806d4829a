package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for http URLs. Every HttpURLConnection opened by an
 * HttpURLStreamHandler is given that handler as its owner.
 * @see ice.net.HttpURLConnection 
 */
public class HttpURLStreamHandler extends URLStreamHandler implements ConnectionPool {
  /** 
   * Opens a connection to the given URL.
   * 
   * @param url The URL to open a connection to
   *
   */
  public URLConnection openConnection(URL url) {
    // Each connection gets this handler as owner; its remove is a no-op, so nothing is pooled
    // here.
    HttpURLConnection c = new HttpURLConnection(url);
    c.setOwner(this);
    return c;
  }

  // does nothing
  public void remove(Object key) {}

  // does nothing
  public static void closeAll(){}
}
