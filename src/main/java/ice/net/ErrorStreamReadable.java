package ice.net;

import java.io.InputStream;

/**
 * A connection that the CacheManager can read request properties from and feed cached header
 * lines to.
 */
interface ErrorStreamReadable {
  public String getRequestProperty(String name);

  /**
   * Takes one cached header line per call.
   */
  public boolean parseHeaderLine(String headerLine);

  public InputStream getErrorStream();
}
