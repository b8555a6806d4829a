package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens sockets for connections and, when limits are on, keeps a count of active connections
 * shared by all instances.
 */
public class ConnectionManager {

    private static int activeConnections = 0;
    private static int connectionLimit = 4;
    private static boolean limited = false;
    private static Object lock = new Object();
    private boolean persistent;
    /**
     * Method getConnection opens a socket for the given connection and
     * wraps it in a pooled connection.  Returns null when persistent
     * connections are requested.
     *
     * @param con    URLConnection
     * @param url    URL
     * @param ip     InetAddress
     * @param port   int
     *
     * @return DataSource
     *
     * @throws IOException
     */
    public DataSource getConnection(URLConnection con, URL url, InetAddress ip, int port) throws IOException {

        Socket s = null;
        if (persistent == true) {
            return null;
        }

        if (con instanceof HttpURLConnection) {
            String protocol = url.getProtocol();
            String classType = con.getClass().getName();
            // If the connection's class does not match the URL scheme, a fresh connection is
            // opened from the URL. A default port given for the other scheme is swapped, 80 for
            // 443 and back.
            if (protocol.equals("https") && !classType.equals("ice.net.HttpsURLConnection")) {
              con = url.openConnection();
              if (port == 80) {
                  port = 443;
              }
            } else if (protocol.equals("http") && !classType.equals("ice.net.HttpURLConnection")) {
              con = url.openConnection();
              if (port == 443) {
                  port = 80;
              }
            }
            s = ((HttpURLConnection) con).createSocket(ip, port);
        } else {
            s = new Socket(ip, port);
        }
        return new PooledConnection(HttpURLConnection.getCacheManager(), s);

    }

    /**
     * Returns the persistent.
     *
     * @return boolean
     *
     * @see          ice.net.ConnectionManager#setPersistent(boolean)
     */
    public boolean getPersistent() {
        return persistent;
    }


    /**
     * Sets the persistent.  Default is false.
     *
     * @param persistent  The persistent to set.
     *
     * @see #getPersistent()
     *
     */

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public ConnectionManager() {
        setPersistent(false);
    }


    public static void setConnectionLimit(int connectionLimit) {
        ConnectionManager.connectionLimit = connectionLimit;
    }


    public static void setLimits(boolean limited) {
        ConnectionManager.limited = limited;
    }


    /**
     * Decrements only while limited is set. It has to pair with an acquireConnection made under
     * the same setting, or the count drifts.
     */
    static void releaseConnection() {
        synchronized (lock) {
            if (limited) {
                activeConnections--;
                lock.notifyAll();
            }
        }
    }


    // waits while more connections are active than the limit allows
    static void acquireConnection() {
        synchronized (lock) {
            if (limited) {
                // The 400 ms timeout rechecks the count even without a notify. Interrupts are
                // swallowed and the wait continues.
                while (activeConnections >= connectionLimit) {
                    Thread.currentThread();
                    try {
                        lock.wait(400);
                    } catch (InterruptedException e) {
                    }
                }
                activeConnections++;
            }
        }
    }





}
