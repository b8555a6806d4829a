package ice.storm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Load and provide information about page content (of any Mime type) depending on given 'location' and ContentType.
 */
public class ContentLoader {

  public ContentLoader(URL u, InputStream i, String ct) {
    url = u;
    inputStream = i;
    contentType = ct;
  }

  public ContentLoader(URLConnection u, String ct) {
    connection = u;
    contentType = ct;
  }

  /**
   * Resolves loc against baseUrl when one is given. If resolving fails, the error is stored and
   * loc is kept as the location. url then stays null, so connect() does nothing.
   */
  public ContentLoader(URL baseUrl, String loc, String ct) {
    try {
      if (baseUrl != null)
        url  = new URL(baseUrl, loc);
      else 
        url = new URL(loc);
        
    } catch (java.net.MalformedURLException mue) {
      setException(mue);
      location = loc;
    } catch (Exception e) {
      setException(e);
      location = loc;
    }
    contentType = ct;
  }
  
  public ContentLoader(URL u, String ct) {
    url = u;
    contentType = ct;
  }

  /**
   *  Loader for a location, flagged whether it comes from history
   */
  ContentLoader(String loc, boolean fin) {
    // Has no base URL, so loc must be absolute or the loader ends up holding an exception.
    this (null, loc, null);
    fromHistory = fin;
  }

  /**
   * Transient error for this loader. NULL return means no error.
   */
  public Exception getException() {
    return x;
  }

  public void setException(Exception error) {
    x = error;
  }

  /** Post params if any, could be null */
  public Hashtable getParams() {
    return params;
  }

  public void setParams(Hashtable params) {
    this.params = params;
  }

  public String getLocation() {
    // location is built from url once and cached. connect() later overwrites it with the URL it
    // actually connected to.
    if (location == null && url != null)
      location = url.toExternalForm();
    return location;
  }

  public void setInputStream(InputStream is) {
    inputStream = is;
  }

  /**
   * Will open a connection if necessary.
   */
  public InputStream getInputStream() {
    // A stream given to the constructor or setInputStream is returned as is. Otherwise connect()
    // opens one, and the result stays null if connecting failed.
    if (inputStream == null)
      connect();
    return inputStream;
  }

  /**
   * Opens the connection if none exists yet; pending data is sent on the next connect.
   */
  public URLConnection getURLConnection() {
    // The connection is opened outside connect(), so sendPending makes the next connect() still
    // apply the referer and post data to it. A failure here, including a null url, is stored, not
    // thrown.
    if (connection == null) {
      try { 
        connection = url.openConnection();
        sendPending = true;
      } catch (Exception e) {
        setException(e);
      }
    }
    return connection;
  }

  public URL getURL() {
    if (url == null) {
      connect();
    }
    return url;
  }

  /*
   * Content back from server
   */
  public String getContentType() {
    if (contentType == null)
      connect();
    // Never returns null or empty; a missing server type becomes "content/unknown".
    if (contentType == null || contentType.length() == 0)
      contentType = "content/unknown";
    return contentType;
  }

  /** Null for 'GET' */
  public byte[] getPostData() {
    return postData;
  }

  /**
   * Sets post stream and content type for the connection.
   * Make sure to call setPostStream before first call to 'getInputStream' or 'getURLConnection'
   */
  public void setPostStream(String ct, InputStream is) {
    // Must be called before the connection is opened by connect(), or the stream is never sent.
    if (ct == null)
      ct = "multipart/form-data";
    postContentType = ct;
    postStream = is;
  }

  /**
   * Sets post data and content type for the connection.
   * Make sure to call setPostData before first call to 'getInputStream' or 'getURLConnection'
   */
  public void setPostData(String ct, byte[] data) {
    if (ct == null)
      ct = "application/x-www-form-urlencoded";
    postContentType = ct;
    postData = data;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  /**
   * Changing content type at your own risk!
   */
  void setContentType(String c) {
    contentType = c;
  }

  public boolean isFromHistory() {
    return fromHistory;
  }

  /*
   * Open url connection if it's not already opened
   */
  protected void connect() {
    /* nothing to connect to without url or connection */
    if (url == null && connection == null)
      return; 
    // A stored exception blocks every later connect, so one failure leaves the loader inert until
    // setException(null).
    if (getException() != null)
      return; 

    // Request setup runs once per connection: when connect() opens it, or once after
    // getURLConnection() opened it.
    try {
      /*
       * Send data if provided
       */
      if (connection == null || sendPending) {
        if (connection == null) {
          try {
            connection = url.openConnection();
          } catch (Exception ex) {
            setException(ex);
            return;
          }
        }
        try {
          /*
           * set 'Referer' unless it is the requested URL itself
           */
          if (referer != null) {
            // Compared as URLs, not strings. Clearing referer avoids parsing it again on later
            // connects.
            if (!new URL(referer).equals(url)) 
              connection.setRequestProperty("Referer", referer);
            else
              referer = null; // avoid recheck
          }
          // Data and stream are both written if both were set. Content-type is set before
          // getOutputStream(), since the request can no longer be changed once output is opened.
          if (postContentType != null && postData != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", postContentType);
            OutputStream os = connection.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();
          }
          if (postContentType != null && postStream != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", postContentType);
            OutputStream os = connection.getOutputStream();
            byte b[] = new byte[8192];
            boolean eof = false;
            int cnt = 0;
            while (!eof) {
              int read = postStream.read(b);
              if (read != -1)
                os.write(b, 0, read);
              else
                eof = true;
            }
            os.flush();
            os.close();
          }
        } catch (Exception ex) {
          // A send failure is recorded, but content type, stream and URL are still read below.
          setException(ex);
        }
        // Cleared even after a failure, so the request body is never sent twice.
        sendPending = false;
      }

      /*
       * obtain content-type
       */
      if (contentType == null) 
        contentType = connection.getContentType();

      if (inputStream == null) 
        inputStream = connection.getInputStream();

      /*
       * Update URL as it could change after connection
       */
      url = connection.getURL();
      // Keeps location in step with url, replacing any value getLocation() cached earlier.
      location = url.toExternalForm();

      /*
       * text/plain for java sources and text files
       */
      if (contentType == null && location != null) {
        // Matches only by suffix. For example ".../Foo.java" and ".../notes.txt" match, and so
        // does any URL whose text ends in those letters.
        if (location.endsWith("java") || location.endsWith("txt"))
          contentType = "text/plain";
      }

    } catch (Exception ex) {
      setException(ex);
    }
  }

  private boolean sendPending = false;
  
  private Exception x;  
  private boolean fromHistory = false;     

  private Hashtable   params;
  private URL         url;
  private String      location;       // url.toExternalForm
  private String      contentType;

  private URLConnection  connection;
  private InputStream inputStream;

  private String postContentType;
  private byte[] postData;
  private InputStream postStream;
  private String referer;
}
