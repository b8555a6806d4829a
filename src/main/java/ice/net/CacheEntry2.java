package ice.net;

import java.io.Serializable;

/**
 * FileCache's index record for one cached response; the response itself is kept in a file.
 */
class CacheEntry2 implements Serializable {
  /**
   * Serialized with no fixed serialVersionUID, so changing the fields makes earlier stored indexes
   * unreadable.
   */
  String key;
  long requestTime;
  long lastAccessed;
  long responseTime;
  long expires;
  long maxAge;
}
