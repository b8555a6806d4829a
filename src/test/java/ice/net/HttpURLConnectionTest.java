/*
 * Exercises the engine's HTTP connection against a local server started once for the whole class,
 * with one context per case: plain pages, redirects, cookies, errors, caching, and Basic and
 * Digest challenges. Each test opens URLs through open, which takes its handler from the engine's
 * own factory, and reads bodies through read. The cookie, authentication and cache managers are
 * static on HttpURLConnection. Tests install them as needed, and resetManagers clears all three
 * after each test so no test sees another's setup. The handlers record what they saw in the static
 * fields cachedHits and lastCookie, and tests assert on those fields.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine's http handler against a server on 127.0.0.1, reached through its own factory. */
public class HttpURLConnectionTest {
  private static HttpServer server;
  /**
   * Supplies the stream handler for every URL that open builds, so requests go through the
   * engine's handler and not the JVM's default one.
   */
  private static URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
  /**
   * Counts requests that actually reach /cached. Tests zero it first, so a count that stays
   * unchanged shows a response was served from a cache.
   */
  private static int cachedHits;
  /**
   * The Cookie header of the last /echo request, or null when that request carried none.
   */
  private static String lastCookie;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system pick a free port; open reads the real one back from
    // server.getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/page", x -> {
      x.getResponseHeaders().add("X-Test", "yes");
      x.getResponseHeaders().add("Set-Cookie", "id=42; path=/");
      reply(x, 200, "hello");
    });
    server.createContext("/secure", x -> {
      x.getResponseHeaders().add("Set-Cookie", "s=1; path=/; secure");
      reply(x, 200, "secure");
    });
    server.createContext("/echo", x -> {
      lastCookie = x.getRequestHeaders().getFirst("Cookie");
      reply(x, 200, "echo");
    });
    server.createContext("/moved", x -> {
      x.getResponseHeaders().add("Location", "/page");
      reply(x, 302, "");
    });
    server.createContext("/missing", x -> reply(x, 404, "gone"));
    server.createContext("/bad", x -> reply(x, 400, "bad"));
    server.createContext("/cached", x -> {
      cachedHits++;
      x.getResponseHeaders().add("Expires", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
          .format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)));
      // The body gets the path after the seven characters of "/cached" appended. So /cached
      // answers "cached body" and /cached/2 answers "cached body/2", and each path is a separate
      // cache entry.
      reply(x, 200, "cached body" + x.getRequestURI().getPath().substring(7));
    });
    server.createContext("/basic", x -> {
      String auth = x.getRequestHeaders().getFirst("Authorization");
      if (("Basic " + Base64.getEncoder().encodeToString("ann:pw1".getBytes())).equals(auth)) reply(x, 200, "basic ok");
      else {
        // The realm is taken from the query string, so /basic?br challenges with realm "br" and
        // /basic?closed with realm "closed".
        x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + x.getRequestURI().getQuery() + "\"");
        reply(x, 401, "");
      }
    });
    server.createContext("/digest", x -> {
      String auth = x.getRequestHeaders().getFirst("Authorization");
      // The standard Digest computation without qop: HA1 = md5(user:realm:password), HA2 =
      // md5(method:request URI), and the expected response is md5(HA1:nonce:HA2). HA2 depends on
      // the URI, so /digest/other needs a fresh response value computed from the same stored
      // credentials.
      String ha1 = md5("bob:dr:pw2"), ha2 = md5("GET:" + x.getRequestURI());
      if (auth != null && auth.startsWith("Digest ") && auth.contains("username=\"bob\"")
          && auth.contains("response=\"" + md5(ha1 + ":n0:" + ha2) + "\"")) reply(x, 200, "digest ok");
      else {
        x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"dr\", nonce=\"n0\"");
        reply(x, 401, "");
      }
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @After
  public void resetManagers() {
    // The managers are static, so they are set back to null here or they would carry over into
    // later tests.
    HttpURLConnection.setCookieManager(null);
    HttpURLConnection.setAuthenticationManager(null);
    HttpURLConnection.setCacheManager(null);
  }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
    // For HttpServer, a length of -1 means no body, while 0 would mean chunked. An empty body is
    // therefore sent with -1 and nothing is written.
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) x.getResponseBody().write(b);
    x.close();
  }

  private static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static URLConnection open(String spec) throws IOException {
    String protocol = spec.substring(0, spec.indexOf(':'));
    if (protocol.equals("http")) spec = "http://127.0.0.1:" + server.getAddress().getPort() + spec.substring(5);
    URLStreamHandler h = factory.createURLStreamHandler(protocol);
    // Passing the handler explicitly makes URL use it instead of looking one up by protocol.
    return new URL(null, spec, h).openConnection();
  }

  private static String read(URLConnection c) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = c.getInputStream();
    for (int b; (b = in.read()) != -1; ) out.write(b);
    in.close();
    // ISO-8859-1 maps each byte to one char, which mirrors how reply encodes bodies.
    return out.toString("ISO-8859-1");
  }

  @Test
  public void getReturnsBodyAndHeadersAndFollowsRedirects() throws IOException {
    URLConnection c = open("http:/page");
    assertTrue(c instanceof HttpURLConnection);
    assertEquals("hello", read(c));
    assertEquals("yes", c.getHeaderField("X-Test"));
    assertEquals(200, ((HttpURLConnection) c).getResponseCode());

    c = open("http:/moved");
    assertEquals("hello", read(c));
    // After the 302 is followed, the connection reports the redirected URL rather than /moved.
    assertEquals("/page", c.getURL().getPath());
  }

  @Test
  public void cookieOfOneResponseIsSentWithTheNext() throws IOException {
    HttpURLConnection.setCookieManager(new CookieManager());
    read(open("http:/page"));
    read(open("http:/secure"));
    read(open("http:/echo"));
    // Only /echo records the header, so lastCookie holds what the earlier two responses left in
    // the cookie manager for a plain-http request.
    assertEquals("a secure cookie is not sent over http", "id=42", lastCookie);
  }

  @Test
  public void basicAndDigestAnswerTheChallengeWithTheListenersCredentials() throws IOException {
    AuthenticationManager am = new AuthenticationManager();
    List<String> asked = new ArrayList<>();
    am.addAuthenticationListener(e -> {
      Authentication a = e.getAuthentication();
      asked.add(e.getID() + " " + a.getType() + " " + a.getRealm());
      if (a.getRealm().equals("closed")) a.setGiveUp(true);
      else if (a.getType().equals("Basic")) { a.setUserName("ann"); a.setPassword("pw1"); }
      else { a.setUserName("bob"); a.setPassword("pw2"); }
    });
    HttpURLConnection.setAuthenticationManager(am);
    assertEquals("basic ok", read(open("http:/basic?br")));
    assertEquals("digest ok", read(open("http:/digest")));
    // the realm's credentials answer for another path without asking again
    assertEquals("digest ok", read(open("http:/digest/other")));
    // a listener that gives up gets the 401 response itself
    URLConnection c = open("http:/basic?closed");
    c.getInputStream();
    assertEquals(401, ((HttpURLConnection) c).getResponseCode());
    // Exactly one prompt per realm: /digest/other reuses the "dr" credentials, so the listener is
    // asked three times in all.
    assertEquals("[1 Basic br, 1 Digest dr, 1 Basic closed]", asked.toString());
  }

  @Test
  public void notFoundRaisesURLNotFoundException() throws IOException {
    try {
      open("http:/missing").getInputStream();
      fail();
    } catch (URLNotFoundException e) {
    }
  }

  @Test
  public void badRequestAfterItsRetriesGivesItsBody() throws IOException {
    URLConnection c = open("http:/bad");
    assertEquals("bad", read(c));
    assertEquals(400, ((HttpURLConnection) c).getResponseCode());
  }

  @Test
  public void responseWithoutDateHeaderIsCached() throws IOException {
    CacheManager cm = new CacheManager();
    cm.addCache(new MemoryCache());
    cm.useCache(true);
    HttpURLConnection c = new HttpURLConnection(new URL("http://127.0.0.1/nodate"));
    // The status and header lines are fed by hand, so this connection never touches the network.
    // It has no Date header, and submit must still store the body.
    c.parseStatusLine("HTTP/1.1 200 OK");
    c.parseHeaderLine("Content-Type: text/plain");
    cm.submit("body".getBytes(), c);
    assertTrue(cm.getCache(0).has("http://127.0.0.1/nodate"));
  }

  @Test
  public void freshResponseIsServedFromTheMemoryCache() throws IOException {
    CacheManager cm = new CacheManager();
    cm.addCache(new MemoryCache());
    cm.useCache(true);
    HttpURLConnection.setCacheManager(cm);
    cachedHits = 0;
    assertEquals("cached body", read(open("http:/cached")));
    URLConnection c = open("http:/cached");
    assertEquals("cached body", read(c));
    // A single hit means the second read came from the memory cache, kept fresh by the Expires
    // header one hour ahead.
    assertEquals(1, cachedHits);
    assertTrue(c.getHeaderField("Expires").endsWith("GMT"));
  }

  @Test
  public void theFileCacheServesWhatAnEarlierRunStored() throws IOException {
    // both runs' caches are held: a collected one deletes its files, which a run that ends does not
    FileCache[] runs = new FileCache[2];
    for (int run = 0; run < 2; run++) {
      CacheManager cm = new CacheManager();
      // Both runs point a FileCache at the same temporary directory, so the second run can find
      // the file the first one wrote.
      cm.addCache(runs[run] = new FileCache(tmp.getRoot().getPath()));
      cm.useCache(true);
      HttpURLConnection.setCacheManager(cm);
      cachedHits = 0;
      assertEquals("cached body", read(open("http:/cached")));
      // Run 0 fetches once from the server; run 1 is answered from the first run's file, so the
      // count stays 0.
      assertEquals(1 - run, cachedHits);
    }
    // a new entry takes a file of its own, beside those of the earlier run
    assertEquals("cached body/2", read(open("http:/cached/2")));
    assertEquals("cached body", read(open("http:/cached")));
    // Keeps both caches reachable until here, so neither is collected while the test still reads
    // their files.
    Reference.reachabilityFence(runs);
  }

  @Test
  public void aboutBlankIsAnEmptyPage() throws IOException {
    URLConnection c = open("about:blank");
    assertEquals("text/html", c.getContentType());
    assertEquals("<html></html>", read(c));
  }
}
