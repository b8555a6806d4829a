/*
 * Implements an HTTP URLConnection that writes raw HTTP/1.0 or HTTP/1.1 requests. It keeps
 * response headers as two parallel lowercase-name and value vectors, filled by parseStatusLine and
 * parseHeaderLine and read by the getHeaderField methods. getInputStream runs a retry loop around
 * connect: each pass attaches cookies, credentials, proxy credentials and cache validators. It
 * then reacts to the status: cache hits, 304, 403/404, embedded URL chains, 400 retries, 3xx
 * redirects and 401/407 challenges. Cookie, cache, authentication, proxy and connection managers
 * are static and shared by every instance, and a null manager simply skips that feature. Request
 * properties must be set before connect, since the setters throw once connected.
 */
package ice.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Per-instance request and response state is kept here, while the managers and default request
 * properties are class-wide.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
implements ice.net.Connectable, ErrorStreamReadable {
  /**
  * A method to set cookies on this ICEbrowser cookie manager programatically
  * @param url the url for which the cookie will be used
  * @param header, the header for the set-cookie header.
  */
  public static void hidden_addCookie(URL url, String header) {
    // Does nothing when no cookie manager is installed or when the header text does not parse into
    // a cookie.
    CookieManager m=getCookieManager();
    if (m!=null) {
      Cookie c=Cookie.parseFromString(url, header);
      if (c!=null) m.storeCookie(c);
    }
  }

  /**
   * Set by getOutputStream and cleared when a 301, 302 or 303 redirect turns the request into a
   * GET.
   */
  protected boolean wasPosted=false;
  /**
   * Holds a failure from an implicit connect in getHeaderField or getContentType; getInputStream
   * rethrows it on every later call.
   */
  private IOException lastError;

  /**
   * Set by loadCachedEntry; while non-null, a 304 answer is served from this entry instead of the
   * network body.
   */
  CacheEntry cacheEntry;
  private ConnectionPool owner;
  /**
   * True once proxy credentials were attached and not yet confirmed by a 200 response.
   */
  private boolean proxyAuthPending;
	private boolean hasRedirectChain;
	private Vector redirectUrls;
  private boolean badRequestRetried;

	private boolean initialized;
  /**
   * Non-null once a response was obtained: getInputStream returns it directly and getOutputStream
   * refuses to accept a body.
   */
  private InputStream responseStream;
	private PooledConnection connection;
  private int httpMinorVersion;
  private int httpMajorVersion;
 	
  /**
   * Static, so one setting governs every connection of this class.
   */
  protected static boolean followRedirects;
  /**
   * Both flags are raised by parseStatusLine for any 4xx or 5xx code; getErrorStream requires both
   * plus an established connection.
   */
  private boolean errorStatus;
  private boolean errorStreamAvailable;
  /**
   * connectionMgr is created in the static initializer; the other managers stay null until a
   * setter installs them.
   */
  protected static ConnectionManager connectionMgr;
  protected static CacheManager cacheMgr;
  protected static AuthenticationManager authManager;
  protected static CookieManager cookieMgr;
  protected static ProxyManager proxyMgr;


	protected Proxy currentProxy;
	/**
	 * Formats Date request headers in the HTTP date style, in GMT with US day and month names.
	 */
	private static DateFormat httpDateFormat;
	private boolean enabled;
  protected int port;
  protected String host;

  // Http header data
  private final static int VERSION_11=11;
  private final static int VERSION_10=10;
	private static int httpVersion;
	static {
		httpVersion=VERSION_11;
		defaultRequestProperties=new Hashtable();
		connectionMgr=new ConnectionManager();
		followRedirects=true;
		// Only the exact values "1.0" and "1.1" change the version; anything else leaves the 1.1
		// default.
		String v=System.getProperty("ice.net.httpVersion");
		if (v!=null) {
			if (v.equals("1.0")) httpVersion=VERSION_10;
			else if (v.equals("1.1")) httpVersion=VERSION_11;
		}
	}
	
	/**
	 * Serializes the request line, host header, request properties and optional body into one byte
	 * array and writes it in a single call.
	 */
	void writeRequest(OutputStream out) throws IOException {
		// A proxy tunnels when it says so, and https through a proxy always tunnels.
		boolean tunnel=false;
		if (currentProxy!=null) {
			tunnel=currentProxy.isTunneling();
			if (url.getProtocol().equals("https")) tunnel=true;
		}

		StringBuffer s=new StringBuffer();
		// write the HTTP request
		if (currentProxy!=null && !tunnel) {
			if (httpVersion==VERSION_10) s.append(method+" "+url.toString()+" HTTP/1.0\r\n");
			else s.append(method+" "+url.toString()+" HTTP/1.1\r\n");
		} else {
			String file=url.getFile();
			if ("".equals(file)) file="/";

			// https requests always use an HTTP/1.0 request line, whatever httpVersion says.
			if (httpVersion==VERSION_10 || url.getProtocol().equals("https")) s.append(method+" "+file+" HTTP/1.0\r\n");
			else s.append(method+" "+file+" HTTP/1.1\r\n");
		}

		// writes the host: header
		s.append("host: "+url.getHost()+":"+(url.getPort()<0?defaultPort():url.getPort())+"\r\n");

    // Content-length comes from the buffered body; a content type is guessed from the body bytes
    // only when none was set, and an unguessable body gets none.
    byte[] requestData=null;
    if (requestBody!=null) {
      requestData=requestBody.toByteArray();
      requestProperties.put("content-length", ""+requestData.length);
      if (requestProperties.get("content-type")==null) {
        String ct=URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(requestData));
        if (ct!=null) requestProperties.put("content-type",ct);
      }

    }
    // These headers are stored in requestProperties, so they stay set on later passes of the
    // getInputStream loop.
    if (httpVersion!=VERSION_10) requestProperties.put("Connection","Close");
    requestProperties.put("Accept", "*/*");
		// Headers are emitted in Hashtable order; only the lowercased key "cookie" is rewritten
		// with a capital, the others are written as stored.
		Enumeration e=requestProperties.keys();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			String value=(String)requestProperties.get(key);
			if (key.equals("cookie")) s.append("Cookie: "+value+"\r\n");
			else s.append(key+": "+value+"\r\n");
		}
		// finish write request
		s.append("\r\n");

		// write post data
		byte[] data=s.toString().getBytes();
    if (requestBody!=null) {
      byte[] headers=data;
      // The body is followed by an extra CRLF: 100 header bytes plus a 10-byte body give a
      // 112-byte array.
      data=new byte[headers.length + requestData.length+2];
      System.arraycopy(headers, 0,        data, 0, headers.length);
      System.arraycopy(requestData,0,     data, headers.length, requestData.length);
      data[data.length-2]='\r';
      data[data.length-1]='\n';
    }
		out.write(data,0,data.length);
	}

	/**
	* Indicates whether this protocol can automatically redirect in
	* response to a 3xx HTTP status code.
	*/
	public static boolean getFollowRedirects() {
		return followRedirects;
	}

	/**
	* Settings this property ot true, will cause the protocol to automatically redirect in
	* response to a 3xx code.
	*/
	public static void setFollowRedirects(boolean f) {
		// Changing this class-wide flag is subject to the security manager's factory check.
		SecurityManager security=System.getSecurityManager();
		if (security!=null) security.checkSetFactory();
		followRedirects=f;
	}

	/**
	* Returns a key for the nth header field.
	* @param n, an integer
	*/
	public String getHeaderFieldKey(int n) {
		// An index at or past the end gives null; a negative index makes Vector.elementAt throw.
		return n>=headerNames.size()?null:(String)headerNames.elementAt(n);
	}

	/**
	* Returns the value of the nth header field.
	* @param n, an integer
	*/
	public String getHeaderField(int n) {
		// Index n matches getHeaderFieldKey(n), because parsing always adds a name and its value
		// together.
		return n>=headerValues.size()?null:(String)headerValues.elementAt(n);
	}

  public int getHeaderCount() {
    // The count includes the "statusline" pseudo-entry when parseStatusLine has run.
    return headerNames.size();
  }

	/**
	* Gets the value of the specified header field
	* @param name the name of a header field.
	*/
  public String getHeaderField(String name) {
    // Lookups trigger a connect; a failure is recorded in lastError instead of being thrown, and
    // the lookup runs on whatever headers exist.
    if (!connected) {
      try {
		    connect();
      } catch (IOException ioe) {
        lastError=ioe;
      }
    }
    // Names are stored lowercased, so the query is lowercased too; with duplicate headers the
    // first one wins.
    int ix=headerNames.indexOf(name.toLowerCase());
		if (ix>-1) return (String)headerValues.elementAt(ix);
		else return null;
  }


    /**
     * Returns false after overwriting an existing content-type in place, telling parseHeaderLine
     * not to append it; returns true in every other case.
     */
    private boolean replaceContentType(String key, String value) {
        if ("content-type".equalsIgnoreCase(key) && headerNames.indexOf("content-type")!=-1) { // hdr is already there:
            int ix=headerNames.indexOf("content-type");
            // The old value is located by searching headerValues for the current content-type
            // value, through getHeaderField, which connects first if not yet connected.
            int ix2=headerValues.indexOf(getHeaderField("content-type"));
            headerNames.setElementAt(key, ix);
            headerValues.setElementAt(value, ix2);
            return false;
        } else return true;
    }


	/**
	* parse a line from the header, creates the key value pair
	*  and adds it to the collection
	*/
	public  boolean parseHeaderLine(String headerline) {
		int ix=headerline.indexOf(":");
		// A line without a colon, or starting with one, adds nothing and returns false.
		if (ix>0) {
            if (replaceContentType(headerline.substring(0,ix).trim().toLowerCase(), headerline.substring(ix+1).trim())) {
                headerNames.addElement(headerline.substring(0,ix).trim().toLowerCase());
                headerValues.addElement(headerline.substring(ix+1).trim());
            }
      		return true;
    	}
		else return false;
  }


	/**
	 * Accepts "HTTP/<major>.<minor> <three digits>[ <reason>]". For "HTTP/1.1 404 Not Found":
	 * major 1, minor 1, code 400+0+4=404, error flags raised, message "Not Found".
	 */
	void parseStatusLine(String str) throws ProtocolException {
    if (!str.startsWith("HTTP/")) throw new ProtocolException("Wrong status line: http version missing");
    else {
      // parse the major version
      int major=0;
      int minor=0;
			// http/1.0
			//		   ^
			char c;
			// Index 5 is the first character after "HTTP/".
			int i=5;
      while (Character.isDigit(c=str.charAt(i++))) major=major*10+Integer.parseInt(new Character(c).toString());
			httpMajorVersion=major;

      if (c!='.') {
        throw new ProtocolException("Wrong status line: wrong http version");
			} else {
        while (Character.isDigit(c=str.charAt(i++))) minor=minor*10+Integer.parseInt(new Character(c).toString());
        httpMinorVersion=minor;
      }

      if (c!=' ') throw new ProtocolException("Wrong status line: wrong http version");
			responseCode=0;
      try {
        responseCode = Integer.parseInt(new Character(c=str.charAt(i++)).toString())*100;
				// Only the hundreds digit has been added at this point, so 400 or 500 here covers
				// every 4xx and 5xx code.
				if (responseCode==400 || responseCode==500) { errorStatus=true; errorStreamAvailable=true; }
        responseCode+= Integer.parseInt(new Character(c=str.charAt(i++)).toString())*10;
        responseCode+= Integer.parseInt(new Character(c=str.charAt(i++)).toString());
			}	catch (NumberFormatException en) {
        throw new ProtocolException("Wrong status line: wrong satus code");
			}

      // Any text after the code must be separated by a space; a bare "HTTP/1.0 200" leaves an
      // empty message.
      if (str.length()>i+1 && (c=str.charAt(i++))!=' ' ) throw new ProtocolException("Wrong status line: wrong status code");
			responseMessage=str.substring(i,str.length()).trim();
			// The whole status line is kept as a pseudo-header so that header index 0 can return
			// it.
			headerNames.addElement("statusline");
			headerValues.addElement(str);
		}
	}

	/**
	* Whether any data was sent to this URLConnection (only POST is supported)
  */
	public boolean wasPosted() {
		return wasPosted;
	}


	/**
	* Getter for http errorstream or null if no such stream is available.
	*/
	public InputStream getErrorStream() {
		// The error stream is the ordinary response stream, exposed only after a 4xx or 5xx
		// status.
		return errorStreamAvailable && connected && errorStatus?responseStream:null;
	}

	/**
	* Returns herer an OutputStream if applicable, only used for POST methods
  */
	public OutputStream getOutputStream() throws IOException {
		// Order matters: doOutput is required, the method becomes POST, and writing is refused
		// once a response was read.
		if (!doOutput) throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		method="POST";
		if (responseStream!=null) throw new ProtocolException("Cannot write output after reading input.");
		connect();
    // The body is buffered in memory and sent later by writeRequest; repeated calls hand back the
    // same buffer.
    if (requestBody==null) requestBody=new ByteArrayOutputStream();
		wasPosted=true;
		return requestBody;
	}

  /**
   * Detaches from the pool once; later calls do nothing because owner is cleared.
   */
  public void remove() {
		if (owner!=null) {
			owner.remove(this);
			owner=null;
		}
	}
  void setOwner(ConnectionPool owner) {
    this.owner=owner;  
  }

  /**
   * Used when the server answers 304: the cached body and headers are served as a 200 response. The
   * last-modified time is updated only when the 304 response carries a Last-Modified header.
   */
  private InputStream serveFromCache() {
    // The cached headers are parsed after the 304's own headers, so getHeaderField finds the 304's
    // values first, except content-type, which is replaced in place.
    cacheEntry.setLastChecked(System.currentTimeMillis());
    Date lm=Util.parseDate(getHeaderField("Last-Modified"));
  	if (lm!=null) cacheEntry.setLastModified(lm.getTime());
    ByteArrayInputStream data=new ByteArrayInputStream(cacheEntry.data);
    for (int i=0;  i<cacheEntry.headerNames.length; i++) {
      parseHeaderLine(cacheEntry.headerNames[i] + ":" + cacheEntry.headerValues[i]);
    }
    responseCode=200;
    responseMessage="OK";
    return data;
  }
  
  /**
   * Returns a stream only for a fresh entry. For a stale entry it adds a validator and returns
   * null so a network request follows, keeping cacheEntry set for a possible 304.
   */
  private InputStream loadCachedEntry() {
    // first check for the http cache
    CacheManager cacheManager=getCacheManager();
    if (cacheManager!=null) {
      cacheEntry=cacheManager.lookup(url,this); // get a cache entry
      if (cacheEntry!=null) {
        if (cacheEntry.isFresh()) { // the cache is still not expired: use that data
          ByteArrayInputStream data=new ByteArrayInputStream(cacheEntry.data);
          // cacheEntry.headerNames holds the header names ("Content-Length" or what ever)
          // cacheEntry.headerValues holds the value of each header line
          for (int i=0;  i<cacheEntry.headerNames.length; i++) {
            parseHeaderLine(cacheEntry.headerNames[i]+":" + cacheEntry.headerValues[i]);
          }

          responseCode=200;
          responseMessage="OK";
          return data;
        } else { // cached data that has to be revalidated

					String etag=cacheEntry.getHeader("etag");
          // An ETag is preferred over a date; without either, if-modified-since is still sent,
          // with an empty value.
          if (etag!=null) {
            requestProperties.put("if-none-match", etag);
          } else {
            String date=cacheEntry.getHeader("Last-modified");
            if (date==null) date=new String("");
            requestProperties.put("if-modified-since", date);
          }
        }
      }
    }
    return null;
  }

	/**
	* A readable stream: if not already loaded, connect() is timeconsuming
	* subsequent calls of this method return the cached data
	*/
  public InputStream getInputStream() throws IOException {
    // A failure stored by an earlier implicit connect makes this connection unusable.
    if (lastError!=null) throw lastError; 
    
		boolean success=false;
		Authentication auth=null;
		
		// redirected caps redirects at 10 and badRequestCount caps 400 retries at 5; savedPort
		// keeps the direct port before a redirect so a failing target can be retried on it.
		int redirected=0;
		int badRequestCount=0;
    int savedPort=0;
    boolean dropAuth=false;

		// Later calls reuse the first response stream without another request.
		if (responseStream!=null) return responseStream;
    if (!doInput) throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");

		do {
			// Cookies are attached on every pass, so each redirect target gets its own; any
			// Throwable from the cookie manager is ignored.
			CookieManager cj=getCookieManager();		
			if (cj!=null) {
        try {
          cj.attachCookies(url,this);
        } catch (Throwable t) {
        }
      }
			

			AuthenticationManager am=getAuthenticationManager();		

			if (am!=null) {
				// Credentials are asked for only while auth is null; a 401, 407 or cross-origin
				// redirect resets that.
				if (auth==null) {
					auth=am.applyAuthentication(url,this);
					if (auth!=null) {
						if (auth.giveUp()) {
						}
					}
				}
			if (auth!=null) {
					// The open connection is dropped first because setRequestProperty throws while
					// connected.
					if (connected) disconnect();
					setRequestProperty("Authorization", auth.getAuthString(url));
				}
			}
				
			Authentication proxyAuth=null;
			// Proxy credentials are attached on each pass and marked pending until a 200 confirms
			// them.
			if (currentProxy!=null) {
				proxyAuth=currentProxy.getProxyAuthentication();
				if (proxyAuth!=null) {
					requestProperties.put("proxy-authorization",proxyAuth.getAuthString(url));
					proxyAuthPending=true;
				}
			}
			// The cache is consulted on every pass, so a redirect target with a fresh entry is
			// served without a network request.
			InputStream is = loadCachedEntry();
			if (is!=null) return is;
		  try {
		    connect();
      } catch (IOException ioe) {
        if (redirected > 0) {
          if (savedPort!=0) {
            url = withPort(url,savedPort);
            port = savedPort;
            savedPort = 0;
            disconnect();
            continue;
          } else throw ioe;
        } else {
	      	throw ioe;
	      }
	          
      }
			if (connection!=null) {
				responseStream = connection.getResponseStream(this);
			}
			// 304 is served from cache, 403 and 404 become exceptions, and a 404 after a redirect
			// with a saved port instead retries that port.
			if (responseCode==304 && cacheEntry!=null) return serveFromCache();
			else if (responseCode==403) throw new ForbiddenException("Server refuses to serve document");
			else if (responseCode==404) 
        if (redirected>0 && savedPort!=0) {
          url = withPort(url,savedPort);
          port = savedPort;
          savedPort=0;
          disconnect();
        } else throw new URLNotFoundException("Document not found on server");
      else  {
        int httpStatus=responseCode/100;
				// While chained URLs remain, any answer other than 200, 3xx or 400 moves on to the
				// next one: the headers are reset, then proxy, host and port are picked again
				// before reconnecting.
				if (hasRedirectChain && responseCode!=200 && 
          httpStatus!=3 && 
          responseCode!=400 && 
          redirectUrls.size()>0) { // not done: redirect
					url=(URL)redirectUrls.elementAt(0);
					redirectUrls.removeElementAt(0);
					headerNames.removeAllElements(); // reset
					headerValues.removeAllElements();
					ProxyManager pm=getProxyManager();
					if (pm!=null) currentProxy=pm.whatProxy(url.getHost());
					if (currentProxy==null) {
						host=url.getHost();
            port=url.getPort()<0?defaultPort():url.getPort();
					} else {
						host=currentProxy.getHost();
						port=currentProxy.getPort();
					}
          // A proxy port of -1 falls back to 80.
          if (port==-1) port=80;
					disconnect();
					continue;
				}

				// proxyAuth is this pass's value, so confirmation applies to the credentials just
				// sent.
				if (responseCode==200 && proxyAuthPending) {
					proxyAuthPending=false;
					proxyAuth.setConfirmed(true);
				}
				CookieManager cm=getCookieManager();		
				if (cm!=null) {
					// Cookies are stored from every response that reaches here, including
					// redirects and challenges.
					cm.storeCookiesFromResponse(url,this);
				}

				int rc=responseCode;
        // A 400 is retried up to 5 times, so at most 6 requests are sent before the 400 is
        // returned.
        if (rc==400 && badRequestCount<5) { // bad request: try again?
          badRequestRetried=true;
          badRequestCount++;
          headerNames.removeAllElements(); // reset
					headerValues.removeAllElements();
					disconnect();
					continue;

        }
				// 301, 302, 303 and 305 are followed while fewer than 10 redirects have been made;
				// 304 is handled earlier.
				if (rc>=300 && rc<=305 && 
						rc!=304 && 
						followRedirects) { // redirect	
					String loc=getHeaderField("Location");
					if (loc!=null && redirected<10) { // limit the number of redirects
						try {
							URL previous=url;
							try {
                url=new URL(getURL(),loc);
              } catch (MalformedURLException mue) {
                try {
                  String urlString=url.toString(); // full url
                  int pos=urlString.indexOf("?"); 
                  String file = urlString.substring(0,pos); // part before the query string
                  file=file.substring(0,file.lastIndexOf("/")+1)+loc;
                  url=new URL(file);
                } catch (Exception e) {
                  throw mue;
                }
              }
              // Leaving the origin removes the authorization and cookie headers and forgets auth
              // at the end of this pass.
              if (!sameOrigin(previous,url)) {
                // credentials and cookies belong to the previous server only
                requestProperties.remove("authorization");
                requestProperties.remove("cookie");
                dropAuth=true;
              }
              ProxyManager pm=getProxyManager();
              if (pm!=null) currentProxy=pm.whatProxy(url.getHost());
              if (currentProxy==null) {
								// savedPort is recorded only for direct connections.
								savedPort=port;
                host=url.getHost();
                port=url.getPort()<0?defaultPort():url.getPort();
              } else {
                host=currentProxy.getHost();
                port=currentProxy.getPort();
              }
              if (port==-1) port=80;
							// Headers are cleared so the next response is not mixed with this
							// one's.
							headerNames.removeAllElements();
							headerValues.removeAllElements();
							disconnect();
							// These three codes turn the request into a bodiless GET; 305 keeps
							// the method and body.
							if (rc==301|rc==302 || rc==303) {
								wasPosted=false;
								method="GET";
                requestBody=null;
								requestProperties.remove("content-length");
								requestProperties.remove("content-type");
							}	
							redirected++;
						} catch (MalformedURLException mu2ur) {
							// A Location that cannot be turned into a URL ends the loop and
							// returns the 3xx response.
							success=true;
						}
					} else {
						success=true;
					}
				} else {
					success=true;
				}
				// On 401/407 the rejected credentials are removed and new ones extracted from the
				// challenge. Through a proxy, 407 credentials go to the proxy unconfirmed; if the
				// manager gives up, the challenge response is returned, otherwise the request is
				// retried.
				if (rc==401 || rc==407) { // authorization required
					AuthenticationManager amx=getAuthenticationManager();		
					if (amx!=null) {
						amx.removeBadAuthentication(auth);
						auth=amx.extractAuthentication(url,this);
						if (rc==407 && currentProxy!=null) {
							currentProxy.setProxyAuthentication(auth);
							auth.setConfirmed(false);
						}
						if (auth.giveUp()) {
							success=true;
              amx.removeAuthentication(auth); 
						} else {
							headerNames.removeAllElements();
							headerValues.removeAllElements();
							disconnect();
							success=false;
						}
					}
				} else if (auth!=null) {
					// A successful answer with credentials tells the manager they worked.
					am.acknowledgeAuthentication(auth);
				}
				// Clearing auth makes the next pass ask the manager again for the new origin.
				if (dropAuth) {
					auth=null;
					dropAuth=false;
				}
			} // end: normal result 
    } while (!success);
    return responseStream;
  }

  private static boolean sameOrigin(URL a, URL b) {
    int pa=a.getPort()<0?a.getDefaultPort():a.getPort();
    int pb=b.getPort()<0?b.getDefaultPort():b.getPort();
    return a.getProtocol().equalsIgnoreCase(b.getProtocol())
      && a.getHost().equalsIgnoreCase(b.getHost())
      && pa==pb;
  }

  /**
   * Rebuilds the URL with the given port, dropping any existing one, and falls back to u if the
   * result does not parse.
   */
  private URL withPort(URL u, int port) {
    String s=u.toExternalForm();
    int schemeEnd=s.indexOf(':');
    String rest=s.substring(schemeEnd+3);
    int hostEnd=rest.indexOf(':');
    String file;
    if (hostEnd!=-1) {
      String afterHost=rest.substring(hostEnd+1);
      int slash=afterHost.indexOf('/');
      if (slash!=-1) file=afterHost.substring(slash);
      else file="/";
    } else {
      hostEnd=rest.indexOf('/');
      if (hostEnd!=-1) file=rest.substring(hostEnd);
      else {
        // no path: the host runs to the end
        hostEnd=rest.length();
        file="/";
      }
    }

    String newUrl=s.substring(0,schemeEnd+hostEnd+3)+":"+port+file;
    try {
      return new URL(newUrl);
    } catch (Exception e) {
      return u;
    }
  }

  /**
   * Clearing responseStream and connected lets the getInputStream loop send a fresh request; an
   * IOException from close is swallowed.
   */
  public void disconnect() {
		try {
			if (connection!=null) connection.releaseConnection(this);
      if (responseStream!=null) {
			  responseStream.close();
        responseStream=null;
      }
			connected=false;
		} catch (IOException ioe) {
		}
	}

  protected int defaultPort() {
    return url.getProtocol().equals("https")?443:80;
  }

  /**
   * Creates a plain socket with default settings.
   */
  Socket createSocket(InetAddress address, int port) throws IOException {
    return new Socket(address,port);
  }

  public void connect() throws IOException {
    // Repeated calls are no-ops; the security check uses the URL's host and port even when a proxy
    // is used.
    if (connected) return;
		SecurityManager security=System.getSecurityManager();
		if (security!=null) security.checkConnect(url.getHost(), url.getPort());
    connected=true;    
		InetAddress iport=null;
		if (hasRedirectChain) {
			boolean success=false;
			while (!success) {
				try {
					// With a URL chain, an unresolvable host moves to the next chained URL; only
					// host is updated, and port keeps its value.
					iport=InetAddress.getByName(host);
					success=true;
				} catch (UnknownHostException e) {
          System.out.println(e);
					if (redirectUrls!=null && redirectUrls.size()>0) {
						url=(URL)redirectUrls.elementAt(0);
						host=url.getHost();
						redirectUrls.removeElementAt(0);
					} else throw e;
				}
			}
      // The pooled connection is requested for this connection, its URL, resolved address and
      // port.
      connection = (PooledConnection) connectionMgr.getConnection(this, url, iport, port);
		} else {
      InetAddress address=InetAddress.getByName(host);
      connection = (PooledConnection) connectionMgr.getConnection(this, url, address, port);
		}
  }

  public String getContentType() {
		int ix;
    try {
      // Fetching the content type triggers the whole request unless the response was read (a POST's
      // getOutputStream only connects). A failure is stored and thrown again by the next getInputStream call.
      if (responseStream==null) getInputStream();
    } catch (IOException e) {
      lastError=e;
      return null;
    }

    // Only the first content-type entry is returned.
    if ((ix=headerNames.indexOf("content-type"))==-1) return null;
    else return (String)headerValues.elementAt(ix);
  }


	// hook for normalizing a url of the chain; returns it unchanged

	private URL normalizeUrl(URL url) {
		return url;
	}

	// check for previous urls if encoded in one

  private void parseUrlChain(URL url) {
    String urlstr=url.toString();
		int lastIx=-1;
    lastIx=urlstr.lastIndexOf("http://");
		int queryIx=urlstr.indexOf("?");
    if (lastIx<=0 || queryIx!=-1) this.url=normalizeUrl(this.url);
		else {
      hasRedirectChain=true; 
			if (redirectUrls==null) redirectUrls=new Vector();
			redirectUrls.removeAllElements();
  		int oldIx=0;
			int ix=0;
			int cnt=0;
			while (ix!=-1) {
	      ix=urlstr.indexOf("http://",oldIx+1);
				if (ix!=-1) {
					try {
            // Segments that do not parse as URLs are skipped.
            if (oldIx!=ix) redirectUrls.addElement(normalizeUrl(new URL(urlstr.substring(oldIx, ix))));
					} catch (Exception e) {
					}
					cnt++;
					oldIx=ix;
				}
			}

			try {
        URL nextURL=new URL(urlstr.substring(oldIx,urlstr.length()));
        redirectUrls.addElement(nextURL);
        redirectUrls.addElement(new URL(urlstr));
			} catch (Exception e) {
			}
			// The last element is the full original URL, which becomes current and is removed from
			// the queue.
			this.url=(URL)redirectUrls.elementAt(redirectUrls.size()-1);
			redirectUrls.removeElementAt(redirectUrls.size()-1);
		}
  }

	public HttpURLConnection(URL url) {
		super(url);
		headerValues=new Vector();
    headerNames=new Vector();
		requestProperties=new Hashtable();
		enabled=false;
		initialized=false;
		badRequestRetried=false;
    redirectUrls=null; hasRedirectChain=false;
		proxyAuthPending=false;
		cacheEntry=null;
		lastError=null;
 
      // try to get an explicit (environment) brwser identity
      String agent=System.getProperty("ice.browser.http.agent");
      if (agent==null) {
        agent=System.getProperty("http.agent","ICEsoft-net/1.0a");
      }
      HttpURLConnection.defaultRequestProperties.put("user-agent", agent);
      // parseUrlChain must run first because it may replace this.url, which decides proxy, host
      // and port.
      parseUrlChain(url);
      // Each connection works on its own copy of the defaults, so setRequestProperty does not leak
      // into other connections.
      requestProperties = (Hashtable)HttpURLConnection.defaultRequestProperties.clone();
	    ProxyManager flb=getProxyManager();
			// With a proxy, the socket goes to the proxy's host and port instead of the URL's.
			if (flb!=null) currentProxy=flb.whatProxy(this.url.getHost());
			if (currentProxy==null) {
				host=this.url.getHost();
        port=this.url.getPort()<0?defaultPort():this.url.getPort();
			} else {
				host=currentProxy.getHost();
				port=currentProxy.getPort();
      }
	}

  public boolean isConnected() {
    return connected;
  }

	public static void setProxyManager(ProxyManager manager) {
		proxyMgr = manager;
	}

	public static ProxyManager getProxyManager() {
		return proxyMgr;
	}

	public Proxy getProxy() {
		return currentProxy;
	}
	
	public void setProxy(Proxy proxy) {
		// Allowed only before connect; host and port are recomputed from the new proxy or the URL.
		if (connected) throw new IllegalAccessError("Already connected");
    this.currentProxy=proxy; 
    if (currentProxy==null) {
      host=url.getHost();
      port=url.getPort()<0?defaultPort():url.getPort();
    } else {
      host=currentProxy.getHost();
      port=currentProxy.getPort();
    }
	}

	/**
	* returns true only if a Proxy is in use
	*/
	public boolean usingProxy() {
		return currentProxy!=null;
	}

  /**
   * With no cookie manager, cookies are neither attached nor stored.
   */
  public static void removeCookieManager() {
    setCookieManager(null);
  }

	public static CookieManager getCookieManager() {
		return cookieMgr;
	}

	public static void setCookieManager(CookieManager manager) {
		cookieMgr = manager;
	}

	public static AuthenticationManager getAuthenticationManager() {
		return authManager;
	}

	public static void setAuthenticationManager(AuthenticationManager manager) {
		authManager = manager;
	}


	public static CacheManager getCacheManager() {
		return cacheMgr;
	}

	public static ConnectionManager getConnectionManager() {
		return connectionMgr;
	}

  public static void setConnectionManager(ConnectionManager manager) {
    connectionMgr = manager;
  }

	public static void setCacheManager(CacheManager manager) {
		cacheMgr = manager;
	}

  public static final String PRODUCT_NAME="ICEsoft-net/1.0a";

	/**
	 * In-memory request body; null means no body, and method-changing redirects reset it.
	 */
	private ByteArrayOutputStream requestBody;
  /**
   * Keys are lowercased by the setters; writeRequest adds "Connection" and "Accept" as written.
   */
  private Hashtable requestProperties;
	/**
	 * Parallel vectors: entry i of each forms one header, and names are lowercased on parse.
	 */
	private Vector 	headerNames,headerValues;
  static {
    // Matches the HTTP date format, in GMT with US names.
    httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Shared template copied by each constructor, so later changes affect only newer connections.
   */
  private static Hashtable defaultRequestProperties;

  public String getRequestProperty(String name) {
    return (String)requestProperties.get(name.toLowerCase());
  }

  public void setRequestProperty(String name, Date date) {
    if (connected) throw new IllegalAccessError("Already connected");
    // The date is written in the HTTP date format under the lowercased name.
    requestProperties.put(name.toLowerCase(), httpDateFormat.format(date));
  }

  public void setRequestProperty(String name, String value) {
		if (connected) throw new IllegalAccessError("Already connected");
	  requestProperties.put(name.toLowerCase(),value);
  }

  // static methods:

  public static String getDefaultRequestProperty(String name) {
    return (String)defaultRequestProperties.get(name.toLowerCase());
  }

  public static void setDefaultRequestProperty(String name, String value) {
    // Keys are lowercased so getDefaultRequestProperty and the constructor's copy find them
    // case-insensitively.
    defaultRequestProperties.put(name.toLowerCase(),value);
  }

  public void setIfModifiedSince(long ifModifiedSince) {
    if (connected) throw new IllegalAccessError("Already connected");
    this.ifModifiedSince = ifModifiedSince;
    // Stores the value both in the inherited field and as an HTTP date header, and is allowed only
    // before connect.
    setRequestProperty("if-modified-since", httpDateFormat.format(new Date(this.ifModifiedSince)));
  }
}
