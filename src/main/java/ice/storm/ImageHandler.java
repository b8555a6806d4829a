package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of the "image:" URLs that ImageCache gives the toolkit for the images it loads.
 */
public class ImageHandler extends URLStreamHandler {

    public ImageHandler() {
    }

    /**
     * Only creates the loader. Nothing is opened until connect asks ImageCache for the real URL.
     */
    protected URLConnection openConnection(URL u) {
        return new ImageLoader(u);
    }
}
