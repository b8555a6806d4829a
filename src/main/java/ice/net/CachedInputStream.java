/*
 * Serves bytes from a pending chunk that a data source refills, and copies every byte handed to
 * the reader into a growing cache buffer. When a read finds the source has no more data, the
 * collected bytes are copied once to the cache manager together with the connection. The reads
 * share the pending chunk, its position and its remaining count. pushData accepts a new chunk only
 * after a read or close has cleared the previous one.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

public class CachedInputStream extends InputStream  {
    private DataSource source;
    private java.net.HttpURLConnection connection;
    private CacheManager cacheManager;
    /**
     * The current chunk; null means none is pending, which is the only state in which pushData
     * accepts data.
     */
    private byte [] pendingData;
    private int readPosition;
    private int remaining;
    private byte [] singleByte = new byte[1];
    private Object readLock = new Object();
    private Object saveLock = new Object();
    private Object closeLock = new Object();
    /**
     * Set after the first submit so that repeated end-of-data reads hand the cache over only once.
     */
    private boolean submitted = false;
    private int readCount = 0;
    protected byte [] cache;
    /**
     * Both advance together in every cache method, so each equals the number of bytes cached so
     * far.
     */
    private int cacheLength;
    private int cachePosition;



	public CachedInputStream(java.net.HttpURLConnection connection, CacheManager manager, DataSource source, byte [] newData, int offset, int length) {
		super();
        // A null chunk becomes the given length of zero bytes, so the stream still starts with
        // length readable bytes.
        if (newData == null) {
            newData = new byte[length];
        }
        cacheManager = manager;
        this.source = source;
        this.connection = connection;
        pendingData = new byte[length];
        System.arraycopy(newData, offset, pendingData, 0, length);
        readPosition = 0;
        remaining = length;
    }



    public int read(byte [] b, int off, int length) throws IOException {
        synchronized (readLock) {
            int bytesRead = 0;

            // The whole request fits in the chunk; e.g. remaining 10 and length 4 copies 4 bytes,
            // leaving readPosition 4 and remaining 6.
            if (remaining >= length) {
                System.arraycopy(pendingData, readPosition, b, off, length);
                appendToCache(pendingData, readPosition, length);
                readPosition = readPosition + length;
                remaining = remaining - length;
                return length;
            }

            // Drains the rest of the chunk, then asks the source for more; when moreData returns
            // true, the loop relies on pendingData holding a new chunk by then.
            while (remaining < length) {
                if (pendingData != null) {
                    System.arraycopy(pendingData, readPosition, b, off, remaining);
                    appendToCache(pendingData, readPosition, remaining);
                    off = off + remaining;
                    bytesRead = bytesRead + remaining;
                    length = length - remaining;
                    readPosition = 0;
                    remaining = 0;
                    pendingData = null;
                }

                // End of data: the cache is submitted, and -1 is returned only if this call
                // delivered nothing.
                if (!source.moreData()) {
                    saveToCache();
                    if (bytesRead == 0) {
                        return -1;
                    }
                    return bytesRead;
                }

            }


            // The new chunk covers the rest of the request, so its position and count advance by
            // the leftover length.
            System.arraycopy(pendingData, readPosition, b, off, length);
            appendToCache(pendingData, readPosition, length);
            int total = bytesRead + length;
            remaining = remaining - length;
            readPosition = readPosition + length;
            return total;
        }
    }



    public synchronized boolean pushData(byte [] b, int offset, int length) {

      // refuse new data while earlier data is still pending
      if (pendingData != null) {
        return false;    
      }
      
      pendingData = new byte[length];
      readPosition = 0;
      remaining = length;
      System.arraycopy(b, offset, pendingData, 0, length);
      return true;
    }


    public int read() throws IOException {
        synchronized (readLock) {
            if (remaining > 0) {
                int temp = readPosition;
                readPosition++;
                remaining--;
                // The & 0xFF maps the byte to 0..255, keeping -1 free to mean end of stream.
                cacheByte(pendingData[temp]);
                return pendingData[temp] & 0xFF;
            }

            // The chunk is used up; clearing it lets pushData accept the next one before moreData
            // is asked.
            readPosition = 0;
            remaining = 0;
            pendingData = null;

            if (source.moreData()) {
                readPosition++;
                remaining--;
                cacheByte(pendingData[readPosition - 1]);
                return pendingData[readPosition - 1] & 0xFF;
            }

        saveToCache();

        return -1;
        }
    }



    public void close() throws IOException {
      synchronized(closeLock) {
          pendingData = null;
          source.close();
          if (connection instanceof Connectable) {
            ((Connectable)connection).remove();
          }
          // With the manager gone, a later saveToCache submits nothing.
          connection = null;
          cacheManager = null;
      }
    }




    /**
     * Counts only the bytes left in the current chunk, not data the source may still deliver.
     */
    public int available() throws IOException {
        if (pendingData != null) {
            return remaining;

        }

        return 0;
    }




    protected void cacheByte(byte b) {
        try {
            if (cache == null) {
                cache = new byte[4000];
                cachePosition = 0;
                cacheLength = 0;
            }
            if ((cache.length - cachePosition) > 0) {
                cache[cachePosition] = b;
                cachePosition++;
                cacheLength++;
            } else {

                // A full buffer doubles, e.g. 4000 becomes 8000, and the byte goes at the old end.
                byte [] temp = new byte[cache.length * 2];
                System.arraycopy(cache, 0, temp, 0, cachePosition);
                cache = null;
                cache = temp;
                cache[cachePosition] = b;
                cachePosition++;
                cacheLength++;
            }
        } catch (OutOfMemoryError oome) {
            // Dropping the partial cache means saveToCache later finds it null and submits
            // nothing.
            cache = null;
            throw new OutOfMemoryError();
        }
    }



    protected void appendToCache(byte [] newData, int offset, int length) {
        try {
            if (cache == null) {
                cache = new byte[4000];
                cachePosition = 0;
                cacheLength = 0;
            }

            // Example: length 4000, position 3990, appending 20 gives 4000 - 3991 = 9 < 20, so it
            // grows; 20 is not above 4000 + 10, so it doubles to 8000. Appending 9000 instead
            // gives 13000.
            if ((cache.length - (cachePosition + 1)) < length) {
                byte [] newCache = null;
                int deficit = cache.length - cachePosition;
                if (length > (cache.length + deficit)) {
                    newCache = new byte[cache.length + length];
                } else {
                    // otherwise the cache doubles in size
                    newCache = new byte[cache.length * 2];
                }
                System.arraycopy(cache, 0, newCache, 0, cachePosition);
                cache = null;
                cache = newCache;
            }
            System.arraycopy(newData, offset, cache, cachePosition, length);
            cachePosition = cachePosition + length;
            cacheLength += length;
        } catch (OutOfMemoryError e) {
            cache = null;
            throw new OutOfMemoryError();
        }
    }




    protected void saveToCache() {
        synchronized(saveLock) {
           // hands the collected data to the cache manager once
           if (!submitted) {
              if (cacheManager != null) {
                // Only the first cacheLength bytes are copied, so the spare capacity left by
                // growth is not submitted.
                byte [] temp = new byte[cacheLength];
                if (cache != null) {
                  System.arraycopy(cache, 0, temp, 0, cacheLength);
                  cacheManager.submit(temp, connection);
                  submitted = true;
                }
              }
           }
        }
    }
}
