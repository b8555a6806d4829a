package ice.net;

import java.util.EventListener;

/**
 * Receives the events of an AuthenticationManager.
 */
public interface AuthenticationListener extends EventListener {
  /**
   * Called once for each event, with the event the manager raised.
   */
  public void onAuthenticationEvent(AuthenticationEvent e);
}
