package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CookieManager
 *
 */

public class CookieManager extends VetoableChangeSupport {

    private int maxNumberOfCookies;
    private int maxCookieSize;
    /**
     * Holds all of the cookies currently known by the application.
     */
    private Vector cookies = new Vector();
    boolean enabled = true;



    /**
     * Add the given VetoableChangeListener to the list of
     * registered listeners.
     *
     * Listeners are asked before a cookie is stored or replaced;
     * a veto rejects the cookie.
     *
     * @param listener the listener to add.
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        super.addVetoableChangeListener(listener);
    }



    /**
     * Read a list of cookies from this input stream.
     * @param input
     */
    public synchronized void readCookies(ObjectInput input) {
       if (!enabled) {
           return;
       }
       try {    
          Vector storedCookies = (Vector)input.readObject();                  
          for (int index = 0; index < storedCookies.size(); index++) {
    	    Cookie c = (Cookie)storedCookies.elementAt(index);
    	    storeCookie(c);
          }
       } catch (Exception e) {
          // Ignore. the object was not stored, possibly because it was corrupted or it may never have existed
       }

    }


    /**
     * This methods accepts an object output stream, and persists
     * all valid cookies to that ObjectOutputStream.
     * @param output ObjectOutputStream that will be used to store the cookies
     */
    public synchronized void writeCookies(ObjectOutput output) {
        if (!enabled) {
            return;
        }
        try {
            Vector savedCookies = new Vector();
            for (int index = 0; index < cookies.size(); index++) {
                Cookie currentCookie = (Cookie)cookies.elementAt(index);
                if (currentCookie.expires == null) {
                  // save all session cookies
                  savedCookies.addElement(currentCookie);
                }
                // save cookies that have not expired yet
                if (currentCookie.expires != null) {
                  if (currentCookie.expires.after(new java.util.Date())) {
                    savedCookies.addElement(currentCookie);
                  }
                }
            }
            output.writeObject(savedCookies);
        } catch (Exception e) {
        } 
    }


    /**
     * This method attaches cookies for a server being accessed.
     *
     * @param serverURL URL of the server being accessed.
     * @param connection current URL connection to use.
     */
    protected void attachCookies(URL serverURL, URLConnection connection) {
        if (!enabled) {
            return;
        }
        String serverHost = serverURL.getHost();
        if (serverHost == null) {
            return;
        }

        String protocol = serverURL.getProtocol();
        if ((!protocol.equals("http")) && (!protocol.equals("https"))) {
            return;
        }

        Vector possibleDomains = new Vector();
        // Find out which of the stored Cookies are aplicable to be sent
        // to this server host.
        int size = this.cookies.size();
        for (int index = 0; index < size; index++) {
            Cookie currentCookie = (Cookie)cookies.elementAt(index);
            // Skip cookies that have expired.
            if ((currentCookie.expires == null) || (currentCookie.expires.before(new Date()) == false)) {
                // Is the cookie a valid one for this host? A secure cookie goes over https only.
                if (domainMatches(serverHost, currentCookie.domain) && (!currentCookie.secure || protocol.equals("https"))) {
                    possibleDomains.addElement(currentCookie);
                }
            }
        }


        // The cookie path is not checked
        if (possibleDomains.size() < 1) {
            return;
        }
        // All cookies go into one request header, separated by "; ".
        String header = "";
        int matchCount = possibleDomains.size();
        for (int index = 0; index < matchCount; index++) {
            Cookie currentCookie = (Cookie) possibleDomains.elementAt(index);
            if (index != 0) {
                header = header + "; ";
            }
            header = header + currentCookie.name + "=" + currentCookie.value;
            // update the last used date for this cookie.
            currentCookie.use();
        }

        if (((HttpURLConnection)connection).isConnected()) {
        	((HttpURLConnection)connection).disconnect();
        }
        connection.setRequestProperty("Cookie", header);

    }


    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        if (domain.length() == 0) {
            return false;
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Method fireCookieChange.  Asks the registered listeners whether the
     * cookie may be stored; returns false if one of them vetoes it.
     */
    private boolean fireCookieChange(Cookie oldCookie, Cookie newCookie) {
        try {
            fireVetoableChange("Cookie", oldCookie, newCookie);
            return true;
        } catch (PropertyVetoException e) {
            // nothing to do here.
        }
        return false;
    }

    /**
     * Misc. error checking is done in the Cookie class itself, especially
     * looking for names without values.
     */
    synchronized void storeCookie(Cookie newCookie) {
        int size = cookies.size();

        // update old cookie if it exists.
        for (int index = 0; index < size; index++) {
            Cookie currentCookie = (Cookie)cookies.elementAt(index);
            if (newCookie.domain.equals(currentCookie.domain) && newCookie.path.equals(currentCookie.path) && newCookie.name.equals(currentCookie.name)) {
                if (fireCookieChange(currentCookie, newCookie)) {
                    cookies.setElementAt(newCookie, index);
                }
                return;
            }
        }

        // this is a new cookie: append it, or replace the first one
        // when the store is full.
        if (fireCookieChange(null, newCookie)) {
           if (cookies.size() <= maxNumberOfCookies) {
             cookies.addElement(newCookie);
           } else {

             cookies.setElementAt(newCookie, 0);
           }
        }
    }


    /**
     * Method removeAllExpiredCookies.  All expired cookies will be found
     * and removed.
     */
    public void removeAllExpiredCookies() {
        Cookie c = null;
        for (int index = 0;index < cookies.size();index++) {
            c = (Cookie)cookies.elementAt(index);
            if (c.isExpired()) {
              cookies.removeElementAt(index);
              index--;
            }
        }

    }




    /**
     * This methods removes all the current session's cookies.
     */
    public void removeAllSessionCookies() {
        Cookie c = null;
        for (int index = 0;index < cookies.size();index++) {
            c = (Cookie)cookies.elementAt(index);
            if (c.isSessionCookie()) {
            	cookies.removeElementAt(index);
            	index--;
            }
        }
    }


    /**
     *
     * This removes ALL cookies.
     */
    public void removeAllCookies() {
        cookies.removeAllElements();
    }

    /**
     * Stores the cookies from the Set-Cookie headers of the response
     * of the given connection.  Returns true if at least one cookie was
     * stored, and false as soon as a cookie is larger than the maximum
     * cookie size.
     */
    protected boolean storeCookiesFromResponse(URL serverURL, URLConnection connection) {
        if (!enabled) {
            return false;
        }
        boolean stored = false;
        String headerName = "";
        for (int index = 1;headerName != null;index++) {
            headerName = connection.getHeaderFieldKey(index);
            String headerValue = connection.getHeaderField(index);

            if ((headerName != null) && (headerValue != null)) {
                if ("set-cookie".equalsIgnoreCase(headerName)) {
                  // Sorry, couldn't store cookie, cookie is too big
                  if (headerValue.length() > maxCookieSize) {
                      return false;
                  }
                  // when the store is full, make room by forgetting
                  // the first stored cookie.
                  if (cookies.size() >= maxNumberOfCookies) {
                      cookies.removeElementAt(0);
                  }
                  Cookie newCookie = Cookie.parseFromString(serverURL, headerValue);
                  if (newCookie != null) {
                      storeCookie(newCookie);
                      stored = true;
                  }
                }
            }
        }
        return stored;
    }


    /**
     * Method getAllCookies returns an array of all the stored cookies.
     * This can be used for persistent storage of cookies.  The Cookie
     * class implements serializable.
     * @return Cookie[]
     *
     */
    public Cookie[] getAllCookies() {
        int size = cookies.size();
        if (size == 0) {
            return null;
        }

        Cookie [] allCookies = new Cookie[size];
        for (int index = 0;index < size;index++) {
            allCookies[index] = (Cookie)cookies.elementAt(index);
        }

        return allCookies;
    }
    /**
     * Wraps elements of the vector in an enumeration
     * @return Enumeration
     *
     */
    public Enumeration elements() {
        return cookies.elements();
    }


    /**
     * Method isEnabled returns true if cookie management is enabled.
     * @return boolean
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Method setEnabled allows enabling or disabling cookie management.
     *
     * @param enabled  The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Method getMaxNumberOfCookies.  Returns the maximum number
     * of cookies that this will manager will hold onto.
     * @return int
     */
    public int getMaxNumberOfCookies() {
        return maxNumberOfCookies;
    }

    /**
     * Method setMaxNumberOfCookies.  Sets the maximum number
     * of cookies to be held by this manager
     * @param maxNumberOfCookies  The maxNumberOfCookies to set.
     */
    public void setMaxNumberOfCookies(int maxNumberOfCookies) {
        this.maxNumberOfCookies = maxNumberOfCookies;
    }


    /**
     * Method getMaxCookieSize returns the maximum length, in characters,
     * of a Set-Cookie header value that will be accepted.
     * @return int
     */
    public int getMaxCookieSize() {
        return maxCookieSize;
    }

    /**
     * Method setMaxCookieSize sets the maximum effective size of
     * each cookie.
     * @param maxCookieSize  The maxCookieSize to set.
     */
    public void setMaxCookieSize(int maxCookieSize) {
        this.maxCookieSize = maxCookieSize;
    }

    public CookieManager() {
      // dummy used for the vetoable change support
      super("Dummy");
      maxCookieSize = 1024;
      maxNumberOfCookies = 64;
    }

}
