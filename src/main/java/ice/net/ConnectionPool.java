package ice.net;

/**
 * Something that objects can be removed from.
 * 
 * See ice.net.HttpURLStreamHandler for its implementation
 */
interface ConnectionPool {
  /**
   * Implemented as a no-op by HttpURLStreamHandler, which each of its connections holds as owner.
   */
  public void remove(Object o);
}
