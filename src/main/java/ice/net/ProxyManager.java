package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class manages a list of proxies.
 *
 */

public class ProxyManager {
  /**
   * Neither static field is read in this class.
   */
  private static Hashtable unusedTable = new Hashtable();
  private static Proxy defaultProxy;

  // container for "no proxy" list.
  private Vector noProxyHosts;

  // Domain <-> proxy container
  private Hashtable proxyByDomain;

  /**
   * Global proxies, keyed by protocol. Used when no proxy is
   * registered for the domain.
   */
  private Hashtable globalProxies = new Hashtable();

  // Proxy in use
  private boolean proxyUse;

  // Return a Proxy as requested by path
  public  Proxy whatProxy( String path, String protocol) {
    // Domain-specific proxies win over global ones. Null means connect directly: proxy use off,
    // host exempt, or nothing registered.
    if (proxyUse && !isNoProxy(path)) {
      Proxy proxy  = getProxyForDomain(path, protocol);
      if (proxy == null) {
	proxy  = (Proxy) globalProxies.get( protocol);
      }
      return proxy;
    } else {
      return null;
    }
  }

  // Return a proxy as requested by path
  public Proxy whatProxy(String path) {
    // The same checks are repeated by the two-argument call.
    if (proxyUse && !isNoProxy(path))
      return whatProxy(path, "http");
    else
      return null;
  }

  /**
   * Read order must match writeProxies. A failed read is swallowed and can leave the earlier
   * fields already replaced.
   */
  public synchronized void readProxies(ObjectInput s) {
    try{
      proxyByDomain = (Hashtable)s.readObject();
      noProxyHosts = (Vector)s.readObject();
      globalProxies = (Hashtable)s.readObject();
    } catch (Exception e) {}
  }

  public synchronized void writeProxies(ObjectOutput s) {
    try{
      s.writeObject(proxyByDomain);
      s.writeObject(noProxyHosts);
      s.writeObject(globalProxies);
    } catch (Exception e) {} 
  }
  
  /**
   * Queries the list of proxies to see if this  host shouldn't be proxied
   *
   */
  public boolean isNoProxy(String host) {
    // Exact match on the lower-cased host, not a suffix or domain match.
    return noProxyHosts.contains(host.toLowerCase());
  }

   public String[] getNoProxy() {
    String[] result = new String[noProxyHosts.size()];
    noProxyHosts.copyInto(result);
    return result;
  }

  /**
   * Replaces the whole list. Entries are lower-cased and duplicates are kept.
   */
  public synchronized void setNoProxy(String[] domains) {
    noProxyHosts = new Vector(domains.length);
    for (int i=0; i<domains.length;i++)
      noProxyHosts.addElement(domains[i].toLowerCase());
  }

  /**
   * Adds one host, skipping it if already present.
   */
  public void setNoProxy(String domain) {
    if(!noProxyHosts.contains(domain.toLowerCase()))
      noProxyHosts.addElement(domain.toLowerCase());
  }
 
  // Return an enumeration from the domain table
  public Enumeration elements() {
    return proxyByDomain == null? null : proxyByDomain.keys();
  }
 
  /**
   * Returns an array of all domains that have registered proxies
   * for the given protocol
   *
   */
  public String[] getAllProxyDomainsByProtocol(String protocol) {
    // Returns null rather than an empty array when no domain proxy is registered.
    int size = proxyByDomain.size();
    if (size == 0) {
      return null;
    }

    Vector getAllProxyDomains = new Vector();

    Enumeration e = proxyByDomain.keys();
    for (int i=0;i<size;i++) {
      String key = (String)e.nextElement();
      // Keys are host plus protocol, e.g. "intra.local" with "http" is stored as
      // "intra.localhttp". The suffix is stripped to recover the host.
      if (key.endsWith(protocol)) {
	getAllProxyDomains.addElement(key.substring(0, 
		    key.length() - protocol.length()));
      }
    }
    String[] getAllDomains = new String[getAllProxyDomains.size()];
    getAllProxyDomains.copyInto(getAllDomains);
    return getAllDomains;
  }

  /**
   * Get the current array of proxies
   *
   */
  public Proxy[] getAllProxies() {
    // Null when empty. getAllGlobalProxies returns an empty array instead.
    int size = proxyByDomain.size();
    if (size == 0) {
      return null;
    }
    
    Proxy[] getAllProxy = new Proxy[size];
    Enumeration e = proxyByDomain.keys();
    for (int i=0;i<size;i++) {
      getAllProxy[i] = (Proxy) proxyByDomain.get(e.nextElement());
    }
    return getAllProxy;
  }
   
  public Proxy getProxy( String path) { 
    return getProxyForDomain(path);
  }

  public Proxy getProxyForDomain(String host, String protocol) {
    // Must use the same key form as setProxyDomain: lower-cased host followed by protocol.
    return (Proxy)proxyByDomain.get(host.toLowerCase() + protocol.toLowerCase());
  }

  public Proxy getProxyForDomain(String host) {
    return getProxyForDomain(host, "http");
  }


  /**
   * removeGlobalProxy removes the global proxy from the container.
   *
   * @param proxy The proxy to be removed
   *
   */
  public void removeGlobalProxy(Proxy proxy ) {
    Enumeration e = globalProxies.keys();
    for (;e.hasMoreElements();) {
      String k = (String) e.nextElement();
      // Compares by identity, so an equal but distinct Proxy is not removed.
      if (((Proxy)globalProxies.get(k)) == proxy) {
	globalProxies.remove(k);
      }
    }
  }

  /**
   * Deletes a proxy
   *
   */
  public void removeProxy(String e, String proto) {
    proxyByDomain.remove(e.toLowerCase() + proto);
  }

  public void removeProxy(String e) {
    removeProxy( e, "http");
  }

  /**
   * Sets the proxy for a particular domain.
   *
   */
  public void setProxyDomain(String domain, Proxy proxy) {
    // The proxy's own protocol, already lower-cased, picks the key. At most one proxy per domain
    // and protocol.
    proxyByDomain.put(domain.toLowerCase() + proxy.getProtocol(), proxy);
  }

  /**
   * Returns all global proxies
   *
   */
  public Proxy[] getAllGlobalProxies() {
    Proxy[] tmp = new Proxy[globalProxies.size()];
    int i = 0;
    for (Enumeration e = globalProxies.elements(); e.hasMoreElements();) 
      tmp[i++] = (Proxy)e.nextElement();

    return tmp;
  }

  /**
   * Returns the default global Proxy for a protocol
   *
   */
  public Proxy getGlobalProxy(String protocol) {
    return (Proxy)globalProxies.get(protocol);
  }

  /**
   * Returns the default Proxy
   *
   */
  public Proxy getGlobalProxy() {
    return getGlobalProxy( "http");
  }

  /**
   * Sets the default global Proxy
   *
   */
  public void setGlobalProxy(Proxy proxy) {
    // Replaces any global proxy for the same protocol. Null is ignored.
    if (proxy !=  null)
      globalProxies.put(proxy.getProtocol(), proxy);
  }

  /**
   * Removes all proxies
   *
   */
  public void removeAllProxies() {
    proxyByDomain.clear();
    globalProxies.clear();
  }

  /**
   * Turn on or off proxy use
   *
   */
  public void setProxyUse(boolean use) {
    proxyUse = use;
  }

  /**
   * Returns flag of using proxy
   *
   */
  public boolean getProxyUse() {
    return proxyUse;
  }

  public ProxyManager() {
    proxyByDomain = new Hashtable();
    noProxyHosts = new Vector();
    //If http.proxyHost is define in the system properties , use as new default proxy.
    String http = System.getProperty("http.proxyHost");
    // An empty property counts as unset. The port defaults to 80 for both http and https.
    if ("".equals(http))
      http = null;
    int httpPort = Integer.getInteger("http.proxyPort",80).intValue();
    if (http != null)  {
      setGlobalProxy(new Proxy(http, httpPort, "http"));
      setProxyUse(true);
    }

    String https = System.getProperty("https.proxyHost");
    if ("".equals(https))
      https = null;
    int httpsPort = Integer.getInteger("https.proxyPort",80).intValue();
    if (https != null)  {
      // The https proxy is built as tunneling. Either property turns proxy use on.
      setGlobalProxy(new Proxy(https, httpsPort, "https", true));
      setProxyUse(true);
    }

    String nonProxy = System.getProperty("http.nonProxyHosts");
    if (nonProxy != null) {
      // Entries are separated by "|". Each is lower-cased and added once.
      for (StringTokenizer t = new StringTokenizer(nonProxy, "|");
       t.hasMoreTokens();)
        setNoProxy( t.nextToken());
    }
  }
}
