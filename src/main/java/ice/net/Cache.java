/*
 * Contract for one named, size-limited store of CacheEntry objects keyed by URL string;
 * CacheManager registers itself through setManager, ranks caches by the order they are added, and
 * passes false to delete when it removes entries in lookup and removeFromAllCaches.
 */
package ice.net;

import java.util.Date;

public abstract interface Cache
{
  public abstract void setExpires(String key, Date expires);
  
  public abstract String getName();
  
  public abstract void clearExpired();
  
  public abstract void clear();
  
  public abstract long getCurrentSize();

  public abstract long getMaxSize();

  public abstract void setMaxSize(long maxSize);

  public abstract void delete(String key, boolean notifyManager);

  public abstract CacheEntry get(String key);

  public abstract boolean has(String key);

  public abstract void submit(CacheEntry entry);

  public abstract void setManager(CacheManager manager);
}
