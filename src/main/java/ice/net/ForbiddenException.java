package ice.net;

import java.io.IOException;

/**
 * Thrown when the server answers 403 Forbidden.
 */
public class ForbiddenException extends IOException {
  /**
   * Extends IOException, so any handler that catches IOException also receives a 403.
   */
  public ForbiddenException(String message) {
    super(message);
  }
}
