/*
 * Keeps HTTP authentication records in two tables, one from location string to realm and one from
 * realm to a single Authentication, and picks the record to use for each request.
 * extractAuthentication handles a challenge response: it reads the realm, scheme and nonce from
 * the WWW-Authenticate or Proxy-Authenticate header, reuses a matching stored record or builds a
 * new one and hands it to the registered listeners, then records it in both tables.
 * applyAuthentication only consults those tables. Both tables can be written to and read back from
 * an object stream in a fixed order.
 */
package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager
{
	/**
	 * Location strings to realm names; lookups key it with the URL minus query and fragment.
	 */
	private Hashtable realmByLocation = new Hashtable();
	/**
	 * Realm name to its one Authentication, so a later record for the same realm replaces the
	 * earlier one.
	 */
	private Hashtable authenticationsByRealm;
	private Vector listeners;
	/**
	 * Set once by the static block; new records carry it, and it decides whether a non-basic
	 * challenge is offered to listeners.
	 */
	private static boolean digestAvailable = false;

	/**
	 * Loads a class by name and asks it for MD5; any Throwable on the way leaves digestAvailable
	 * false.
	 */
	static
	{
	    try
	    {
		MyDigest o = (MyDigest)Class.forName("ice.net.a").newInstance();
		o.getInstance("MD5");
		digestAvailable = true;
	    }
	    catch (Throwable e)
	    {
	    }
	}

	public void removeAllAuthenticationListeners()
	{
	    listeners.removeAllElements();
	}

	public void removeAuthenticationListener(AuthenticationListener l)
	{
	    if (l != null)
		listeners.removeElement(l);
	}

	public void addAuthenticationListener(AuthenticationListener l)
	{
	    if (l != null)
		listeners.addElement(l);
	}

	private static boolean appliesTo(Authentication a, URL url)
	{
	    if (a == null)
		return false;
	    if (a.isProxyAuth())
		return true;
	    try
	    {
		URL stored = new URL(a.getLocation());
		int storedPort = stored.getPort() == -1 ? stored.getDefaultPort() : stored.getPort();
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return stored.getProtocol().equalsIgnoreCase(url.getProtocol())
		    && stored.getHost().equalsIgnoreCase(url.getHost())
		    && storedPort == port;
	    }
	    catch (Exception e)
	    {
		return false;
	    }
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
	 * Reads in the order writeAuthentications writes; errors are swallowed, so a failure on the
	 * second read leaves the first table already replaced.
	 */
	public synchronized void readAuthentications(ObjectInput reader)
	{
	    try
	    {
		realmByLocation = (Hashtable)reader.readObject();
		authenticationsByRealm = (Hashtable)reader.readObject();
	    } catch (Exception e) {
	    }
	}

	public synchronized void writeAuthentications(ObjectOutput writer)
	{
	    try
	    {
		writer.writeObject(realmByLocation);
		writer.writeObject(authenticationsByRealm);
	    } catch (Exception e) {
	    }
	}

	/**
	 * Records flagged giveUp are kept; any other record loses both its realm entry and its
	 * location entry.
	 */
	public void removeBadAuthentication(Authentication a)
	{
	    if (a == null)
		return;
	    if (a.giveUp())
		return;
	    if (authenticationsByRealm.containsKey(a.getRealm()))
		authenticationsByRealm.remove(a.getRealm());
	    if (realmByLocation.containsKey(a.getLocation()))
		realmByLocation.remove(a.getLocation());
	}

	public void acknowledgeAuthentication(Authentication a)
	{
	    realmByLocation.put(a.getLocation(), a.getRealm());
	    authenticationsByRealm.put(a.getRealm(), a);
	}

	/**
	 * Returns the record that will answer a challenge from urlConnection, creating and storing one
	 * when the stripped URL has no known realm yet.
	 */
	public synchronized Authentication extractAuthentication(URL url, URLConnection urlConnection)
	{
	    Authentication result = null;
	    String replyHeader = null;
	    boolean proxyAuth = false;
	    if (!realmByLocation.containsKey(stripQueryAndFragment(url)))
	    {
		replyHeader = urlConnection.getHeaderField("WWW-Authenticate");
		// A WWW-Authenticate value without "realm" is swapped for the first header value,
		// lowercased, that contains it.
		if ((replyHeader != null) && (replyHeader.toLowerCase().indexOf("realm", 0) == -1))
		{
		    String s = "";
		    int j = 0;
		    // Counts header fields by probing indexes until getHeaderField returns null.
		    while (s != null) {
			s = urlConnection.getHeaderField(j);
			if (s != null) {
			    j++;
			}

		    }

		    for (int i = 0; i < j; i++) {
			String candidate = urlConnection.getHeaderField(i).toLowerCase();
			if (candidate.indexOf("realm", 0) != -1) {
			    replyHeader = candidate;
			    // Setting i to j ends the scan at the first match.
			    i = j;
			}
		    }
		}
		if (replyHeader == null) {
		    replyHeader = urlConnection.getHeaderField("proxy-authenticate");
		    // When the proxy header is just "NTLM", the first other Proxy-Authenticate value that
		    // is not just "NTLM" is used instead.
		    if ((replyHeader != null) && ("NTLM".equalsIgnoreCase(replyHeader)))
		    {
			String s = "";
			int j = 0;
			while (s != null) {
			    s = urlConnection.getHeaderField(j);
			    if (s != null)
				j++;
			}
			for (int i = 0; i < j; i++) {
			    if ((!"proxy-authenticate".equalsIgnoreCase(urlConnection.getHeaderFieldKey(i))) || ("NTLM".equalsIgnoreCase(urlConnection.getHeaderField(i))))
				continue;
			    replyHeader = urlConnection.getHeaderField(i);
			    break;
			}

		    }

		    // Only a challenge taken from the proxy header marks the record as proxy
		    // authentication.
		    if (replyHeader != null)
			proxyAuth = true;
		}
		String nonce = null;
		String lowerHeader = replyHeader.toLowerCase();
		int type = 0;
		// Type 0 means the header mentions "basic"; anything else is type 1 and may carry a nonce.
		int i = lowerHeader.indexOf("basic");
		if (i == -1) {
		    type = 1;
		    int noncePeriod = replyHeader.indexOf("nonce");
		    if (noncePeriod > 0)
		    {
			// The nonce is the first quoted text after "nonce"; an index error while cutting it is
			// swallowed and leaves nonce null.
			int beginNonce = replyHeader.indexOf("\"", noncePeriod);
			int endNonce = replyHeader.indexOf("\"", beginNonce + 1);
			try
			{
			    nonce = new String(replyHeader.substring(beginNonce + 1, endNonce));
			}
			catch (Throwable e)
			{
			}
		    }
		}
		int j = lowerHeader.indexOf("realm", 0);
		if (j != -1) {
		    j += "realm".length();
		}

		// The realm is the first quoted text after "realm": for Basic realm="x" it is "x", and
		// with no quoted pair it is "".
		i = replyHeader.indexOf("\"", j);
		int endRealm = (i == -1) ? -1 : replyHeader.indexOf("\"", i + 1);
		String realm = (endRealm == -1) ? "" : replyHeader.substring(i + 1, endRealm);
		Authentication application = (Authentication)authenticationsByRealm.get(realm);
		// A stored record is reused only when its proxy flag matches and appliesTo accepts the
		// URL.
		if (application != null && application.isProxyAuth() == proxyAuth && appliesTo(application, url))
		    return application;
		result = new Authentication(url);
		result.setIsProxyAuth(proxyAuth);
		result.setDigestEnabled(digestAvailable);
		result.setRealm(realm);
		result.setType(type);
		// Listeners get event 1 unless the challenge is type 1 and digest support is missing; such
		// a record is marked giveUp instead.
		if ((type != 1) || (digestAvailable)) {
		    AuthenticationEvent ev = new AuthenticationEvent(1, result, this);
		    int size = listeners.size();
		    for (i = 0; i < size; i++) {
			AuthenticationListener listener = (AuthenticationListener)listeners.elementAt(i);
			listener.onAuthenticationEvent(ev);
		    }
		}
		if ((type == 1) && (!digestAvailable)) {
		    result.setGiveUp(true);
		}
		if (type == 1)
		{
		    result.setNonce(nonce);
		    // The cast requires urlConnection to be an HttpURLConnection for type 1 challenges.
		    result.setMethod(((java.net.HttpURLConnection)urlConnection).getRequestMethod());
		}
		realmByLocation.put(result.getLocation(), result.getRealm());
		authenticationsByRealm.put(result.getRealm(), result);
	    }
	    else
	    {
		// Known location: the stored record is returned only if appliesTo still accepts it.
		String realm = (String)realmByLocation.get(stripQueryAndFragment(url));
		result = (Authentication)authenticationsByRealm.get(realm);
		if (!appliesTo(result, url))
		    result = null;
	    }
	    if (result != null) {
		return result;
	    }
	    return null;
	}

	/**
	 * Uses only the stored tables, so no headers are read and no listener is told; null means
	 * nothing stored applies.
	 */
	public synchronized Authentication applyAuthentication(URL url, URLConnection urlConnection)
	{
	    Authentication result = null;
	    String realm = (String)realmByLocation.get(stripQueryAndFragment(url));
	    if (realm != null)
		result = (Authentication)authenticationsByRealm.get(realm);
	    if (!appliesTo(result, url))
		result = null;
	    if (result != null) {
		return result;
	    }
	    return null;
	}


	public Authentication getAuthentication(String realm)
	{
	    return (Authentication)authenticationsByRealm.get(realm);
	}

	/**
	 * Leaves the location entry in place; later lookups then find no record for that realm and
	 * return null.
	 */
	public void removeAuthentication(String realm)
	{
	    authenticationsByRealm.remove(realm);
	}

	public synchronized void removeAuthentication(Authentication auth)
	{
	    authenticationsByRealm.remove(auth.getRealm());
	    realmByLocation.remove(auth.getLocation());
	}

	/**
	 * Records with a null location or realm are skipped, since Hashtable keys and values cannot be
	 * null.
	 */
	public void setAuthentication(Authentication a)
	{
	    if ((a.getLocation() == null) || (a.getRealm() == null))
		return;
	    realmByLocation.put(a.getLocation(), a.getRealm());
	    authenticationsByRealm.put(a.getRealm(), a);
	}

	/**
	 * Snapshot array sized from the realm table; later changes to the manager do not alter it.
	 */
	public Authentication[] getAllAuthentications()
	{
	    Authentication[] authentications = new Authentication[authenticationsByRealm.size()];
	    int i = 0;
	    Enumeration enumeration = authenticationsByRealm.elements();
	    while (enumeration.hasMoreElements()) {
		Authentication node = (Authentication)enumeration.nextElement();
		authentications[i] = node;
		i++;
	    }
	    return authentications;
	}

	public Enumeration elements()
	{
	    return authenticationsByRealm.elements();
	}

	public void removeAllAuthentications()
	{
	    realmByLocation.clear();
	    authenticationsByRealm.clear();
	}

	public AuthenticationManager()
	{
	    authenticationsByRealm = new Hashtable();
	    listeners = new Vector();
	}
}
