/*
 * Caches HTTP responses across an ordered list of Cache stores. submit builds an entry from a
 * finished HttpURLConnection, rejects uncacheable responses and gives the entry to the first store
 * whose maximum size exceeds its estimated size. lookup searches the stores in order and moves a
 * hit found below the first store into the first; wasDeleted passes an entry dropped by one store
 * on to the next. Expiry is judged from Expires, max-age or a heuristic based on the request and
 * response times. Nothing is stored until useCache(true) is called.
 */
package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CacheManager
{
  /**
   * Search and placement order; index 0 is tried first and receives promoted hits.
   */
  Vector cachesByPriority;
  Hashtable cachesByName = new Hashtable();
  boolean cacheOn;
  /**
   * Local clock minus the server Date of the first dated response; -1 means not yet measured.
   */
  long dateOffset;

  /**
   * Body bytes plus two per header value character: a 100-byte body with values "abc" and "de"
   * gives 110.
   */
  private static int estimateSize(CacheEntry e)
  {
    int result = e.data.length;
    for (int i = 0; i < e.headerValues.length; i++) {
      result += e.headerValues[i].length() * 2;
    }
    return result;
  }

  private static String stripQueryAndFragment(URL url)
  {
    String s = url.toExternalForm();
    int i = s.indexOf(63);
    if (i > 0)
      s = s.substring(0, i);
    i = s.indexOf(35);
    if (i > 0)
      s = s.substring(0, i);
    return s;
  }

  /**
   * An entry dropped by one store is submitted to the store after it; entries dropped by the last
   * store are not kept.
   */
  public void wasDeleted(CacheEntry e, Cache from)
  {
    int p = getPriority(from) + 1;
    if (p < this.cachesByPriority.size()) {
      Cache newPlace = (Cache)this.cachesByPriority.elementAt(p);
      p = getPriority(from);

      if (p < this.cachesByPriority.size() - 1) {
        newPlace = (Cache)this.cachesByPriority.elementAt(p + 1);
        newPlace.submit(e);
      }
    }
  }

  /**
   * Header index 0 of an HttpURLConnection is the status line, so names and values are copied from
   * index 1 onward.
   */
  private final CacheEntry buildEntry(byte[] bytes, java.net.HttpURLConnection uc) {
    int count = 0;
    while (uc.getHeaderField(count) != null) {
      count++;
    }
    String[] headerNames = new String[count - 1];
    String[] headerValues = new String[count - 1];
    for (int i = 0; i < count - 1; i++) {
      headerNames[i] = uc.getHeaderFieldKey(i + 1);
      headerValues[i] = uc.getHeaderField(i + 1);
    }

    CacheEntry e = new CacheEntry();
    e.key = uc.getURL().toString();
    // Keys drop the fragment so lookup, which strips it the same way, finds them.
    if (e.key.indexOf('#') != -1) {
      int hash = e.key.indexOf('#');
      e.key = e.key.substring(0, hash);
    }
    e.data = bytes;
    e.headerNames = headerNames;
    e.headerValues = headerValues;
    e.lastAccessed = 0L;

    if (this.dateOffset == -1L) {
      Date d = Util.parseDate(e.getHeader("Date"));
      if (d != null) {
        this.dateOffset = System.currentTimeMillis() - d.getTime();

        // -1 marks an unset offset, so a real -1 is nudged away from it
        if (this.dateOffset == -1L) {
          this.dateOffset += 1L;
        }
      }
    }
    e.dateOffset = this.dateOffset;
    e.responseTime = System.currentTimeMillis();
    String lastModified = e.getHeader("last-modified");
    if (lastModified == null) {
      // Without Last-Modified, requestTime is set a fixed span before responseTime, which drives
      // the heuristic in checkExpired.
      e.requestTime = (e.responseTime - 86000000L);
    }
    else {
      // -1 stays when Last-Modified cannot be parsed.
      e.requestTime = -1L;
      Date t = Util.parseDate(lastModified);
      if (t != null) e.requestTime = t.getTime();
    }
    String expires = e.getHeader("Expires");
    if (expires == null) {
      e.expires = -1L;
    }
    else {
      e.expires = -1L;
      Date t = Util.parseDate(expires);
      if (t != null) e.expires = t.getTime();
    }
    String maxAge = e.getHeader("max-age");
    if (maxAge == null) {
      e.maxAge = -1L;
    }
    else {
      e.maxAge = -1L;
      Date t = Util.parseDate(maxAge);
      if (t != null) e.maxAge = t.getTime();
    }
    return e;
  }

  /**
   * Checks run in order: a responseTime earlier than requestTime counts as fresh; a set Expires
   * alone decides; then max-age; then the age since the response must not exceed responseTime
   * minus requestTime. For example, response 1000, request 400 and now 1700 gives 700 > 600, so
   * expired.
   */
  private boolean checkExpired(long expires, long responseTime, long requestTime, long maxAge) {
    if (responseTime < requestTime)
      return false;
    if (expires != -1L) {
      if (expires > System.currentTimeMillis()) {
        return false;
      }
      return true;
    }
    if ((maxAge != -1L) && (System.currentTimeMillis() - responseTime > maxAge))
      return true;
    if (System.currentTimeMillis() - responseTime > responseTime - requestTime) {
      return true;
    }
    return false;
  }

  public boolean isExpired(long expires, long responseTime, long requestTime, long maxAge)
  {
    return checkExpired(expires, responseTime, requestTime, maxAge);
  }

  public boolean isExpired(CacheEntry e)
  {
    if (e != null) {
      String mAge = e.getHeader("max-age");
      long maxAge = 0L;
      if (mAge == null) maxAge = -1L; else {
        // The max-age header is read as a plain number here; a non-numeric value throws
        // NumberFormatException.
        maxAge = new Long(mAge).longValue();
      }
      return checkExpired(e.expires, e.responseTime, e.requestTime, maxAge);
    }
    return true;
  }

  public void status() {
    Enumeration tt = this.cachesByName.elements();
    while (tt.hasMoreElements()) {
      Cache c = (Cache)tt.nextElement();
      System.out.println(new StringBuffer("Cache is ").append(c.getName()).append(" Max").append(c.getMaxSize()).append(" Used ").append(c.getCurrentSize()));
    }
  }

  /**
   * Splits each matching header on commas and compares trimmed tokens ignoring case, so "no-cache,
   * max-age=0" matches "no-cache".
   */
  private boolean hasHeaderValue(CacheEntry e, String name, String value)
  {
    for (int j = 0; j < e.headerNames.length; j++) {
      if (e.headerNames[j].equalsIgnoreCase(name)) {
        StringTokenizer st = new StringTokenizer(e.headerValues[j], ",");
        while (st.hasMoreTokens()) {
          if (st.nextToken().trim().equalsIgnoreCase(value))
            return true;
        }
      }
    }
    return false;
  }

  public synchronized void submit(byte[] bytes, java.net.HttpURLConnection uc) {
    if (!this.cacheOn)
      return;
    CacheEntry e = buildEntry(bytes, uc);

    int responseCode = 0;
    try {
      responseCode = uc.getResponseCode();
    }
    catch (Exception localException) {
    }
    boolean ok = true;
    if (uc.getRequestMethod().equalsIgnoreCase("post"))
      ok = false;
    if (responseCode == 401) ok = false;
    String file = uc.getURL().getFile();
    if (file.indexOf('?') != -1) ok = false;

    if ((ok) && (hasHeaderValue(e, "Pragma", "no-cache")))
    {
      ok = false;
    }if ((ok) && (hasHeaderValue(e, "cache-control", "no-cache")))
    {
      ok = false;
    }if ((ok) && (hasHeaderValue(e, "cache-control", "no-store")))
    {
      ok = false;
    }if ((ok) && (hasHeaderValue(e, "cache-control", "private")))
    {
      ok = false;
    }if ((ok) && (hasHeaderValue(e, "cache-control", "must-revalidate")))
    {
      ok = false;
    }if (ok) {
      int size = this.cachesByPriority.size();
      Cache c = null;
      int estimatedSize = estimateSize(e);
      boolean found = false;
      // The first store whose maximum size exceeds the estimate takes the entry; if none does, it
      // is dropped.
      for (int x = 1; (x <= size) && (!found); x++) {
        c = (Cache)this.cachesByPriority.elementAt(x - 1);
        if (c.getMaxSize() > estimatedSize)
        {
          c.submit(e);
          found = true;
        }
      }
    }
  }

  /**
   * Replays each stored header into sr as a "name:value" line before returning the body stream;
   * null means no hit.
   */
  public InputStream getCachedContent(URL url, ErrorStreamReadable sr)
  {
    CacheEntry e = lookup(url, sr);
    if (e == null) {
      return null;
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(e.data);
    for (int i = 0; i < e.headerNames.length; i++) {
      sr.parseHeaderLine(new StringBuffer(String.valueOf(e.headerNames[i])).append(":").append(e.headerValues[i]).toString());
    }

    return bais;
  }

  CacheEntry lookup(URL url, ErrorStreamReadable sr)
  {
    String s = url.toString();

    String cacheControl = null;

    cacheControl = sr.getRequestProperty("Cache-Control".toLowerCase());
    // A request Cache-Control of no-cache removes the URL from every store and forces a miss.
    if ((cacheControl != null) && ("no-cache".equalsIgnoreCase(cacheControl))) {
      removeFromAllCaches(url);
      return null;
    }

    boolean found = false;
    Cache holder = null;
    CacheEntry e = null;
    if (s.indexOf('#') != -1) {
      s = s.substring(0, s.indexOf('#'));
    }
    int size = this.cachesByPriority.size();
    int foundIndex = -1;
    for (int i = 0; i < size; i++) {
      holder = (Cache)this.cachesByPriority.elementAt(i);
      if (holder.has(s)) {
        e = holder.get(s);
        if (e != null) {
          foundIndex = i;
          found = true;
          break;
        }
      }
    }
    // move a hit from a lower-priority cache into the first one
    if (foundIndex > 0) {
      holder.delete(s, false);

      int p = getPriority(holder);
      Cache from = (Cache)this.cachesByPriority.elementAt(0);
      CacheEntry temp = e;
      from.submit(temp);
    }
    if (!found) {
      return null;
    }
    return e;
  }

  protected void removeFromAllCaches(URL urlString)
  {
    Enumeration tt = this.cachesByName.elements();
    while (tt.hasMoreElements()) {
      Cache c = (Cache)tt.nextElement();
      c.delete(urlString.toString(), false);
    }
  }

  public void clearAllExpired()
  {
    Enumeration tt = this.cachesByName.elements();
    while (tt.hasMoreElements()) {
      Cache c = (Cache)tt.nextElement();
      c.clearExpired();
    }
  }

  public boolean clearExpired(String name)
  {
    if (!this.cachesByName.containsKey(name))
      return false;
    ((Cache)this.cachesByName.get(name)).clearExpired();
    return true;
  }

  public void clearAllCaches()
  {
    Enumeration tt = this.cachesByName.elements();
    while (tt.hasMoreElements()) {
      Cache c = (Cache)tt.nextElement();
      c.clear();
    }
  }

  public boolean clearCache(String name)
  {
    if (!this.cachesByName.containsKey(name))
      return false;
    ((Cache)this.cachesByName.get(name)).clear();
    return true;
  }

  public boolean isCacheOn()
  {
    return this.cacheOn;
  }

  public void useCache(boolean on)
  {
    this.cacheOn = on;
  }

  public Cache getCache(String name)
  {
    return (Cache)this.cachesByName.get(name);
  }

  /**
   * Matches by name, returning -1 for null or an unregistered cache.
   */
  public int getPriority(Cache c)
  {
    if (c == null) {
      return -1;
    }

    String name = c.getName();
    int size = this.cachesByPriority.size();
    for (int i = 0; i < size; i++) {
      Cache c1 = (Cache)this.cachesByPriority.elementAt(i);
      if (name.equals(c1.getName()))
        return i;
    }
    return -1;
  }

  /**
   * c should name a registered cache; it is removed from both the name table and the priority
   * list.
   */
  public Cache removeCache(String name)
  {
    Cache c = (Cache)this.cachesByName.get(name);
    this.cachesByName.remove(name);
    this.cachesByPriority.removeElementAt(getPriority(c));
    return c;
  }

  /**
   * Appends c at the lowest priority and replaces any store already registered under the same
   * name.
   */
  public void addCache(Cache c) {
    c.setManager(this);
    this.cachesByName.put(c.getName(), c);
    this.cachesByPriority.addElement(c);
  }

  public Cache getCache(int i) {
    if ((i < 0) || (i >= this.cachesByPriority.size())) {
      return null;
    }
    return (Cache)this.cachesByPriority.elementAt(i);
  }

  public CacheManager() {
    this.cachesByPriority = new Vector();
    this.cacheOn = false;
    this.dateOffset = -1L;
  }
}
