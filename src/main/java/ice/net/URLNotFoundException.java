package ice.net;

import java.io.FileNotFoundException;

/**
 * Thrown when the server answers 404 Not Found.
 */
public class URLNotFoundException extends FileNotFoundException {
  /**
   * A FileNotFoundException, so handlers for missing files also see a 404.
   */
  public URLNotFoundException(String message) {
    super(message);
  }
}
