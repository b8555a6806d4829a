package ice.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * MemoryCache is a Cache that maintains its Entries in memory at a
 * size limited to a hard limit.  Check the getMaxSize method for
 * details.
 * 
 */
public class MemoryCache implements Cache {
  private CacheManager	manager;
  private Hashtable	entries;   
  private long		currentSize;
  // Default 1M, length-based LRU
  private long	maxSize = 1000000L;
  
  private String name;

  /**
   * Picks the entry with the smallest lastAccessed. On ties the first one enumerated wins. Returns
   * null when the table is empty.
   */
  String oldestKey() {
    Enumeration e = entries.elements();
    CacheEntry oe;
    String okey = null;
    long oldest = Long.MAX_VALUE;
    while (e.hasMoreElements()) {
      oe = (CacheEntry) e.nextElement();
      if (oe.lastAccessed < oldest) {
	oldest = oe.lastAccessed;
	okey = oe.key;
      }
    }
    return okey;
  }

  /**
   * Needs a manager set first.
   */
  boolean isExpired(CacheEntry e) {
      return manager.isExpired(e);
  }

  public String getName() {
    return name;
  }

    /**
     * get(key) returns the cached entry for the key. It returns null if
     * the key isn't in the cache. An expired entry is removed from the
     * cache and null is returned.
     * 
     * @return CacheEntry for the key, null if not found
     *
     */
    public CacheEntry get(String key) {
	// An expired entry is dropped here, so has() can be true just before get() returns null.
	CacheEntry e = (CacheEntry)entries.get(key);
	if ( e != null && isExpired(e)) {
	    removeEntry( key);
	    e = null;
	}
	return e;
    }

  /**
   * Removes every entry the manager reports expired, without telling the manager.
   */
  public void clearExpired() {
    Enumeration e = entries.elements();
    CacheEntry ce;
    while (e.hasMoreElements()) {
	ce = (CacheEntry)e.nextElement();
	if (isExpired(ce))
	    removeEntry( ce.key);
    }
  }
	

  /**
   * Return the max size (in bytes) allowed for this cache
   * 
   * @see ice.net.Cache
   */
  public long getMaxSize() { return maxSize; }

  /**
   * Set the max size (in bytes) allowed for this cache
   * 
   * @see ice.net.Cache
   */
  public void setMaxSize(long m) {
    // Shrinking below the current total evicts the oldest entries right away.
    maxSize = m;

    if (currentSize > maxSize)
      trimToSize(); // shrunk while we had extra stuff
  }
  
  
  /**
   * Evicts least recently accessed entries until the total fits. The manager, if set, is told
   * about each one.
   */
  private void trimToSize(){
      while (currentSize > maxSize) {
	  String key = oldestKey();
	  CacheEntry e = (CacheEntry)entries.get(key);
	  removeEntry(key);	
	  if (manager != null)
	      manager.wasDeleted(e, this);
      }
  }

  /**
   * Clear out this cache -- nuke all of the entries
   * 
   * @see ice.net.Cache
   */
  public void clear() {
    // The manager is not told about entries cleared here.
    entries.clear();
    currentSize = 0;
  }

  
  /**
   * Returns the total number of bytes currently stored in this cache
   * 
   * @see ice.net.Cache
   */
  public long getCurrentSize() {
    return currentSize;
  }

  /**
   * Size is the data length plus two bytes per character of each header name.
   */
  int sizeOf(CacheEntry e){
    int size = 0;
    size += e.data.length;
    for (int i = 0; i < e.headerNames.length; i++) {
      size += e.headerNames[i].length() * 2;
    }
    return size;
  }

  /**
   * Places the given entry in the cache, trimming the cache first if
   * it grows over the max size.
   */
  private void putEntry(CacheEntry s) {
      // lastAccessed is stamped only when an entry is stored, and eviction order goes by it.
      s.lastAccessed = System.currentTimeMillis();
      // The size is added before the put, so the trim evicts only older entries; the new one is
      // not in the table yet.
      currentSize += sizeOf(s);
      if (currentSize > maxSize) 
	  trimToSize();// gotta clean!
      entries.put(s.key, s);
  }

  /**
   * Remove the entry for the given key from the cache
   */
  private void removeEntry(String  key) {
    // Absent keys are ignored, so the size total is only reduced for entries actually held.
    CacheEntry e = (CacheEntry)entries.get(key);
    if (e != null) {
      entries.remove( key);
      currentSize -= sizeOf(e);
      e = null;
    }
  }

  /**
   * has(key) true if the key is in the cache right now
   * 
   * @see ice.net.Cache
   */
  public boolean has(String key) {
    if (entries.containsKey(key))
      return true;
    else 
      return false;
  }

  /**
   * isModifiedSince returns true if the old entry for this URL is
   * < the last-modified date of the newly fetched one.
   *
   */
  private boolean isModifiedSince(CacheEntry s) {
    // A missing or unparseable Last-Modified on either entry gives false, so the old entry is
    // kept.
    CacheEntry e = (CacheEntry)entries.get(s.key);
    Date dateOld = Util.parseDate(e.getHeader("Last-Modified"));
    Date dateNew = Util.parseDate(s.getHeader("Last-Modified"));
  
    if (dateOld == null || dateNew == null)
      return false;
    if (dateOld.before(dateNew)) 
      return true;
    return false;

  }

  /**
   * Remove a particular entry from the cache.
   * 
   * @param key The hash key (url) of the entry to remove
   * @param flush Whether the manager is told about the deletion
   *
   */
  public void delete(String key, boolean flush) {
    // The entry is read from the table directly, so an expired one is still reported. The
    // manager is told only when flush is true.
    if (has(key)) {
	CacheEntry e = (CacheEntry)entries.get(key);
	removeEntry(key);
	if (manager != null && flush) 
	    manager.wasDeleted(e, this);
    }
  }

  /**
   * submit() a response.  Called to see if a response ought to be
   * cached.  If the response is cacheable, submit will cache it.
   * 
   * @param s The entry to save.
   *
   */
  public void submit(CacheEntry s) {
    // An entry as large as maxSize or larger is never cached. Strict < leaves room for at least
    // that one entry.
    if(s != null && sizeOf(s) < maxSize){
      // A live entry is replaced only by one with a strictly later Last-Modified.
      if (has(s.key)) {
	if (isExpired(get(s.key))) { // replace it
	  removeEntry(s.key);
	  putEntry(s);
	} else if (isModifiedSince(s)) {
	  removeEntry(s.key);
	  putEntry(s);
	}
      } else {
	putEntry(s);
      }
    }
  }


  /**
   * setExpires resets an entry's expiration date.
   *
   * @param key The key of the entry to reset the expiration date on
   * @param expires The date it should now expire
   *
   */
  public void setExpires(String key, Date expires) {
    // Ignored when the key is absent or expires is null. The time is stored as epoch milliseconds.
    CacheEntry e = (CacheEntry)entries.get(key);
    if (e != null && expires != null) 
	e.expires = expires.getTime();
  }

  public void setManager(CacheManager m) {
    manager = m;
  }

  public MemoryCache() {
    entries = new Hashtable();
    name = "default" + " memory cache";
  }
}
