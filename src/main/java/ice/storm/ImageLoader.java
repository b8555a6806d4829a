package ice.storm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection of an "image:" URL of ImageCache. It reads the image from the real URL that the
 * cache has for it, and can be stopped by the cache.
 */
class ImageLoader extends URLConnection {

    private URLConnection real;
    private InputStream in;
    private volatile boolean stopped;
    private volatile boolean complete;

    ImageLoader(URL url) {
        super(url);
    }

    /**
     * Attaches this loader to the cache entry of the URL and opens the real URL.
     *
     * @throws IOException when the image was stopped, or the real URL fails.
     */
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        // A null result means the cache has no real URL to give, and it is reported as stopped.
        URL realUrl = ImageCache.getInstance().attachLoader(url, this);
        if (realUrl == null) {
            throw new IOException("Image loading stopped: " + url);
        }
        real = realUrl.openConnection();
        in = new Stream(real.getInputStream());
        connected = true;
        // Checked after in is set. A stop that ran before this point found no stream to close, so
        // the stream is closed here.
        if (stopped) {
            in.close();
            throw new IOException("Image loading stopped: " + url);
        }
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return in;
    }

    /**
     * A failed connection gives null instead of an exception.
     */
    public String getContentType() {
        try {
            connect();
        } catch (IOException ex) {
            return null;
        }
        return real.getContentType();
    }

    /**
     * A failed connection gives -1, the URLConnection value for an unknown length.
     */
    public int getContentLength() {
        try {
            connect();
        } catch (IOException ex) {
            return -1;
        }
        return real.getContentLength();
    }

    /**
     * Stops the loading: the stream is closed, and reading it fails from now on.
     *
     * @return true if the image was only partly delivered, so it must be flushed before it is
     *         used again.
     */
    boolean stop() {
        stopped = true;
        InputStream s = in;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
            }
        }
        // complete is set only once the stream reports its end, so a stop before then means a
        // partial image.
        return !complete;
    }

    /**
     * Notes when the end is reached, and fails once the loader is stopped.
     */
    private class Stream extends FilterInputStream {

        Stream(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            // Checked before every read, so a read started after stop fails even if the closed
            // stream would still return data.
            check();
            int b = super.read();
            if (b < 0) {
                complete = true;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            check();
            int n = super.read(b, off, len);
            if (n < 0) {
                complete = true;
            }
            return n;
        }

        private void check() throws IOException {
            if (stopped) {
                throw new IOException("Image loading stopped: " + url);
            }
        }
    }
}
