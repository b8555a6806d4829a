package ice.net;

import java.io.Serializable;
import java.util.Date;

/**
 * The CacheEntry holds the response data from a URL request.  This
 * information can be passed to a Cache for storage.  
 */
class CacheEntry implements Serializable{
    
  long		maxAge;
  long 		expires;
  long  	responseTime; // Our clock when the response was received
  long  	lastAccessed; // Our clock when this object was used
  long  	requestTime; // Our clock when the request was made

  // header data
  String[]	headerNames;
  String[]	headerValues;
  byte[]	data; // Raw byte array

  String	key; // The cache key
  // The difference between the time on the server and the time at this
  // client.
  long		dateOffset = -1;  
  long		lastChecked; // Our clock when the entry was last revalidated
  long		lastModified; // The Last-Modified time of the revalidated response

  /**
   * Returns 0 for a missing or unparseable header, else the time shifted by dateOffset.
   */
  private long headerTime(String k) {
    String sDate = getHeader(k);
    Date date = null;
    long methodRunTime = 0;
    if (sDate != null) {
      date = Util.parseDate(sDate);
      if (date != null) 
	return date.getTime() + dateOffset;
    }
    return 0;
  }

  /**
   * Example: response at 10,000 ms with Date 8,000 gives apparent age 2,000. Adding 4,000 gives
   * 6,000. After 1,000 ms in cache the age is 7,000.
   */
  private long currentAge() {
    long date = headerTime("Date");
		
    long apparentAge = Math.max(0, responseTime - date);
    long ageValue = headerTime("Age");
    long correctedReceivedAge = Math.max(apparentAge, ageValue);
    // fixed 4000 ms allowance added to the age
    long responseDelay = 4000;
    long correctedInitialAge = correctedReceivedAge + responseDelay;
    long residentTime = (System.currentTimeMillis() - responseTime);
    long currentAge = correctedInitialAge + residentTime;
    return currentAge;
  }

  boolean isFresh() {
    long lifetime = 0;
    boolean iValidMethod = false;

    // maxAge -1 means unset. Otherwise Expires minus Date is used. Failing both, a tenth of the
    // time since Last-Modified: modified 10 h before the response stays fresh about 1 h.
    if (maxAge != -1) {
      lifetime = maxAge;
      iValidMethod = true;
    } else if (getHeader("Expires") != null && getHeader("Date") != null) {
      lifetime = headerTime("Expires") - headerTime("Date");
      iValidMethod = true;
    } 
    if (!iValidMethod) {
      if (getHeader("Last-Modified") != null) {
	long tLastModified = headerTime("Last-Modified");
	lifetime = (responseTime - tLastModified) / 10;
	return (currentAge() < lifetime);
      } else return false; // can't cache
    }
    return (lifetime > currentAge());
  }
	
  void setResponseTime( long t) {
      responseTime = t;
  }

  void setRequestTime( long t) {
      requestTime = t;
  }

  void setLastChecked( long t) {
      lastChecked = t;
  }

  void setLastModified( long t) {
      lastModified = t;
  }
	
  long getLastAccessed() {
      return lastAccessed;
  }

  long getRequestTime() {
      return requestTime;
  }

  String[] getHeaderNames() {
      return headerNames;
  }

  String[] getHeaderValues() {
      return headerValues;
  }

  byte[] getData() {
      return data;
  }

  String getKey() {
    return key;
  }

  String getHeader(String name) {
    int i = -1;
    for(int idx = 0; idx < headerNames.length; idx++) {
      if (headerNames[idx].equalsIgnoreCase(name)) {
	return headerValues[idx];
      }
    }
    return null;
  }
}
