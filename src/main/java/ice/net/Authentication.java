/*
 * Holds one set of HTTP credentials for a realm and location, and turns them into an Authorization
 * header value. Callers fill it through the setters, choosing Basic or Digest with setType and
 * supplying the method and nonce that Digest needs, then call getAuthString for each request. The
 * giveUp, proxyAuth and confirmed flags are only stored and read back here. The object is
 * serializable, but digestEnabled is transient, so a deserialized copy has it false and gives no
 * Digest answer until setDigestEnabled(true) is called.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication implements Serializable {
	private String realm;
	private URL location;
	private String userName = null;
	private String password = null;
	private boolean giveUp = false;
	private String method =null;
	private String nonce;
	// 0 = Basic, 1 = Digest
	private int type;
	private boolean proxyAuth = false;
	private transient boolean digestEnabled = true;
	private boolean confirmed;

	public String toString() {
		return new String(""+
	            new StringBuffer("Authentication ")
                .append(realm)
                .append(" ")
                .append(location)
                .append(" ")
                .append(userName));
	}

	//API setters
	public void setPassword(String password) {
			this.password= password;
		}
	public void setUserName(String name) {
			this.userName=name;
		}
	protected void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	/**
	 * Any value outside 0..1 falls back to Basic; for example, 2 and -1 both store 0.
	 */
	protected void setType(int type) {
			if (type > 1)
				type = 0;
			if (type < 0)
				type = 0;
			this.type = type;
		}
	public void setMethod(String method) {
			this.method = method;
		}
	public void setRealm(String realm) {
			this.realm = realm;
		}
	public void setGiveUp(boolean giveUp) {
			this.giveUp =giveUp;
		}
		
	//API Getters
	public boolean giveUp() {
			return giveUp;
		}
	protected String getMethod() {
			return method;
		}
	/**
	 * Returns an empty string rather than null when no nonce has been set.
	 */
	protected String getNonce() {
		if (nonce  == null) return "";
		return nonce;
	}
	public String getPassword() {
			return password;
		}
	public String getUserName() {
			return userName;
		}
	public String getRealm() {
			return realm;
		}
	public String getLocation() {
			return location.toString();
		}
	/**
	 * Every stored value other than 0 reads as Digest, though setType only ever stores 0 or 1.
	 */
	public String getType() {
			if (type == 0)
				return "Basic";
			else
				return "Digest";
		}
	
	/**
	 * Takes the text between the first '<' and the first '>' of the string; it pulls the hash text
	 * out of a digest's string form.
	 */
	private String extractBetweenBrackets(String s) {
		return s.substring(s.indexOf("<")+1,s.indexOf(">"));
	}
    // A Digest answer is computed for the request's own path, which may differ from the one
    // that first asked for these credentials.
    public String getAuthString(URL request) {
		// Basic sends the Base64 of user:password; a null user name becomes the text null through
		// String.valueOf.
		if (type == 0) 
			return "Basic "+
				Base64Encoder.encode(""+
			                 new StringBuffer(String.valueOf(userName)).append(":").append(password));
		else if (digestEnabled) {
		  
		  // The first hash covers user:realm:password, the second covers method:path of this
		  // request, and the response hashes ha1:nonce:ha2.
		  String a1 = new String(""+
		                  	       new StringBuffer(String.valueOf(userName)).append(":").
					              append(realm).append(":").append(password)
		                ) ;
		      
		  String a2 = new String(""+
		                       new StringBuffer(String.valueOf(method)).append(":").append(request.getFile())
		                );
		  MyDigest md5a1 = null;
		  MyDigest md5a2 = null;
		  MyDigest md5am = null;  
		  try {
		      // Three separate digest objects are made by reflection, one per hash, and each is
		      // switched to MD5 through getInstance.
		      Class md5 = Class.forName("ice.net.a");
		      Object o = md5.newInstance();
		      Object o2 = md5.newInstance();
		      Object o3 = md5.newInstance();
		      md5a1 = (MyDigest) o;
		      md5a2 = (MyDigest) o2;
		      md5am = (MyDigest) o3;
		      md5a1 = md5a1.getInstance("MD5");
		      md5a2 = md5a2.getInstance("MD5");
		      md5am = md5am.getInstance("MD5");
		    } catch (Throwable e) {
		    }
		  md5a1.update(a1.getBytes());
		  md5a2.update(a2.getBytes());
		  md5a1.digest();
		  md5a2.digest();
		  // Each hash is read from the digest's toString, so update and digest must run before it.
		  String ha1 = extractBetweenBrackets(md5a1.toString());
		  String ha2 = extractBetweenBrackets(md5a2.toString());
		  md5am.update(
		               new String(""+
		                       new StringBuffer(String.valueOf(ha1)).append(":").append(nonce).append
		                       (":").append(ha2)
		               ).getBytes()
		               );
		   md5am.digest();
		   String ham = extractBetweenBrackets(md5am.toString());
		   // The uri field repeats the path that was hashed into ha2, so the two always match.
		   return new String(""+
		                  	new StringBuffer ("Digest realm=\"").append(realm).append("\",")
			                .append("username=\"").append(userName).append("\",")
			                .append("uri=\"").append(request.getFile()).append("\",")
			                .append("nonce=\"").append(nonce).append("\",")
			                .append("response=\"").append(ham).append("\"")
			   );
		} else {
		   // Reached after setDigestEnabled(false) or deserialization; this text is returned in
		   // place of a header value.
		   return "Digest disabled";
		}
	}
	
	public boolean isProxyAuth() {
		return this.proxyAuth;
	}
	public void setIsProxyAuth(boolean proxyAuth) {
		this.proxyAuth = proxyAuth;
	}
	public void setConfirmed(boolean confirm) {
		this.confirmed = confirm;
	}
	public boolean isConfirmed() {
		return confirmed;
	}
	protected void setDigestEnabled(boolean digestEnabled) {
		this.digestEnabled = digestEnabled;
	}
	public Authentication(URL location) {
		this.location = location;
	}
}
