package ice.net;

import java.io.Serializable;

/**
 * Class describing an HTTP Proxy.
 */
public class Proxy implements Serializable{
  
  /**
   * Retreive proxy details
   *
   * @return a String containing the proxy details
   */
  public String toString() {
    // Gives class name, host and port, e.g. "ice.net.Proxy[host:8080]".
    return getClass().getName() + "[" + host + ":" + port + "]";
  }

  // true if this proxy is expecting a CONNECT
  private boolean tunneling;

  // Returns true if this proxy is expecting a CONNECT
  public boolean isTunneling() {
    return tunneling;
  }

  // Proxy protocol -- http, https, ftp, ...
  private String protocol;

  /**
   * Return the protocol the the proxy supports
   *
   */
  public String getProtocol() {
    return protocol;
  }

  // Port stored as string
  private String port;

  /**
   * Return the port current being used by this proxy
   *
   */
  public int getPort() {
    return Integer.parseInt(port);
  }

  private String host;

  // Authentication object for proxy and basic authentication
  private Authentication proxyAuthentication = null;
  
  // Get a handle to the proxy ahthentication 
  public Authentication getProxyAuthentication() {
    return proxyAuthentication;
  }

  // Set the proxy authentication object
  public void setProxyAuthentication( Authentication a) {
      proxyAuthentication = a;
  }

  /**
   * Returns the host of the proxy
   *
   */
  public String getHost() {
    return host;
  }

  /**
   * Host and protocol are lower-cased so ProxyManager lookup keys match. A null host or protocol
   * throws.
   */
  public Proxy(String host, int port, String proto, boolean tunnel) {
    this.host = host.toLowerCase();
    this.port = String.valueOf(port);
    this.protocol = proto.toLowerCase();
    this.tunneling = tunnel;
  }

  public Proxy(String host, int port, String proto) {
    this.host = host.toLowerCase();
    this.port = String.valueOf(port);
    this.protocol = proto.toLowerCase();
    this.tunneling = false; // default
  }

  public Proxy(String host, int port) {
    this.host = host.toLowerCase();
    this.port = String.valueOf(port);
    this.protocol = "http"; // default
    this.tunneling = false; // default
  }

  /**
   * Defaults to port 80, protocol http, no tunneling.
   */
  public Proxy(String host) {
    this.host = host.toLowerCase();
    this.port = "80"; // default
    this.protocol = "http"; // default
    this.tunneling = false; // default
  }

}
