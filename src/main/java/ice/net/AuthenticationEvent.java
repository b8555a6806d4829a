package ice.net;

import java.util.EventObject;

/**
 * Sent by an AuthenticationManager to its listeners. With id 1 a server asks for credentials: the
 * listener fills in the user name and password of the Authentication.
 */
public class AuthenticationEvent extends EventObject {
  private int id;
  private Authentication authentication;

  /**
   * The manager becomes the EventObject source returned by getSource(); EventObject rejects a null
   * source with IllegalArgumentException.
   */
  public AuthenticationEvent(int id, Authentication authentication, AuthenticationManager source) {
    super(source);
    this.id = id;
    this.authentication = authentication;
  }

  public Authentication getAuthentication() {
    return authentication;
  }

  public int getID() {
    return id;
  }
}
