/*
 * Pumps bytes from a raw source into a CachedInputStream: openCachedStream builds that stream once
 * and records the connection, and each moreData call reads up to BUFFER_SIZE bytes from the source
 * and pushes them into it.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

class CachingStream implements DataSource {
  CacheManager cacheManager;
  InputStream source = null;
  java.net.HttpURLConnection connection = null;
  CachedInputStream cachedStream = null;
  
  static final int BUFFER_SIZE = 32*1024;
    
  public CachingStream(InputStream source, CacheManager cacheManager) {
    this.source = source;
    this.cacheManager = cacheManager;
  }
    
  synchronized InputStream openCachedStream(java.net.HttpURLConnection c) throws IOException {
    connection = c;
    if (cachedStream != null) 
      return cachedStream;
    cachedStream = new CachedInputStream(c, cacheManager, this, null, 0, 0);
    return cachedStream;
  }

  public void close() throws IOException {
    source.close();
    cachedStream = null;
  }

  public synchronized boolean moreData() throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    // Fails until openCachedStream has run, and again after close clears the stream.
    if (cachedStream == null)
      throw new IOException();
    int len = source.read(buf, 0, BUFFER_SIZE);
    if (len != -1) {
      cachedStream.pushData(buf, 0, len);
      return true;
    } else  return false;
  }

}
