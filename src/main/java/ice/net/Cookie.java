package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 *
 * <p>A Cookie should be serializable, so we can store it and restore
 * it later.
 */
public class Cookie implements Serializable {
    /**
     * Length of the Set-Cookie header value this cookie was parsed from, or 0 if it was not
     * parsed.
     */
    private int size = 0;
    Date expires;
    private long lastUsedTime;
    String value;
    String name;
    String domain;
    String path;
    boolean secure;

    public boolean getSecure()
    {
        return secure;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }

    public String getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public Date expirationDate()
    {
        // Hand out a copy, not a reference to our own Date object.
        // Session cookies have no expiration date, so null is returned.
        return (expires == null) ? null : new Date(expires.getTime());
    }

    public int size()
    {
        return size;
    }

    public long lastUsed()
    {
        return lastUsedTime;
    }

    public String use()
    {
        // Records when the cookie was last sent.
        lastUsedTime = System.currentTimeMillis();
        return name + "=" + value;
    }

    /**
     * Method isSessionCookie returns true if this cookie will
     * expire at the end of the user's session.  False otherwise.
     * @return boolean
     *
     */
    public boolean isSessionCookie() {
        return expires == null;
    }

    public boolean isExpired() {
        // A cookie without an expiration date is a session cookie
        // and never counts as expired.
        return ((expires != null) && expires.before(new Date()));
    }

    private void setSize(int size)
    {
        this.size = size;
    }

    /** Parses the value of a Set-Cookie response header and returns
    * the Cookie it describes, or null if no name and value were found.
    * Domain and path default to those of the given URL.
    */
    public static Cookie parseFromString(URL url, String s) {
        Cookie cookie = new Cookie(url);

        StringTokenizer st = new StringTokenizer(s, ";");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String name = "";
            String value = "";
            int pos = token.indexOf('=');

            // pos > 0 treats a token starting with '=' as a bare name. Example: "=abc" gives name
            // "=abc" and value "".
            if (pos > 0) {
                // Parse name and value from token
                name = token.substring(0, pos);
                value = token.substring(pos + 1);
            } else {
                // No '=', so the token is a name with an empty value.
                name = token;
            }

            // Cleanup name and value
            name = name.trim();
            value = value.trim();

            // Known attribute names set the matching cookie field;
            // the first other name is taken as the cookie's own name and
            // value, and later unknown attributes are ignored.
            if (name.equalsIgnoreCase("domain")) {
                // A domain attribute is kept only if the request host lies inside it. Otherwise
                // the host from the URL stays.
                if (domainMatches(url.getHost(), value)) {
                    cookie.domain = value;
                }
            }
            else if (name.equalsIgnoreCase("path"))
                cookie.path = value;
            else if (name.equalsIgnoreCase("expires"))
                cookie.expires = Util.parseDate(value);
            else if (name.equalsIgnoreCase("secure"))
                cookie.secure = true;
            else if (cookie.name == null) {
                cookie.name = name;
                cookie.value = value;
            }
        }

        // Value is never null once a name is set, since it defaults to "". Only headers with no
        // name token, for example "path=/", are rejected.
        if ((cookie.name == null) || (cookie.value == null)) {
          cookie = null;
        }

        if (cookie != null) {
            cookie.setSize(s.length());
        }


        return cookie;
    }

    public String toString()
    {
        return "Cookie: " + name + "=" + value + "; domain=" + domain + "; path=" + path;
    }

    /**
     * Example: host "a.b.com" matches ".b.com" and "b.com" but not "ab.com". An empty domain or a
     * lone "." never matches.
     */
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

    Cookie(URL url)
    {
        value = name = domain = path = null;
        secure = false;
        expires = null;

        // When there is no domain or path specified, then we use the
        // requested url's information.  If the path doesn't end in a '/'
        // it is cut after its last '/'.
        domain = url.getHost();
        // getFile includes any query. Example: "/dir/page.html" gives "/dir/", and "" stays "".
        path = url.getFile();
        if (!path.endsWith("/")) {
            int last = path.lastIndexOf('/');
            if (last >= 0) {
                path = path.substring(0, last+1);
            }
        }
    }

    // Dummy Cookie() constructor
    Cookie()
    {
        value = name = domain = path = null;
        secure = false;
        expires = null;
    }
}
