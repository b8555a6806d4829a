/*
 * Serves about: URLs from memory with no network access: connect does nothing, the type is always
 * text/html, and each getInputStream call builds a new byte stream.
 */
package ice.net.about;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements a URLConnection for the about: protocol
 */
class AboutConnection extends URLConnection {

    private static boolean initialized = false;

    public String getContentType() {
        return "text/html";
    }

    public void connect() throws IOException {
        //Do nothing
    }

    public synchronized InputStream getInputStream() throws IOException {
        String data = "";

        // A file part of blank, in any letter case, gives an empty page; every other about: URL
        // gets a fixed banner page.
        if ("blank".equalsIgnoreCase(url.getFile())) {
            data = "<html></html>";
        } else {

            data = "<h2>ICE Browser 5.05 (29th November 2000)<br>(c) Northwind Labs</h2>";
        }


        return (new ByteArrayInputStream(data.getBytes()));
    }

    protected AboutConnection(URL u) {
        super(u);
        url = u;
    }
}
