/*
 * Maps doc: URLs onto GIF resources: only the last path segment is kept and looked up under
 * images, connect does nothing, and the type is always image/gif.
 */
package ice.net.doc;

import com.brabetix.runtimehelp.ClassLoadFallback;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * UrlConnection for doc: URLs that serves GIF images from the bundled images resources
 */
class DocImageConnection extends URLConnection {
    public String getContentType() {
        return "image/gif";
    }

    public void connect() throws IOException {
        //Do nothing
    }

    public synchronized InputStream getInputStream() throws IOException {

        String fileName = url.getFile();

        // Backslashes become slashes first, so doc:/help\arrow.gif and doc:/help/arrow.gif both
        // map to images/arrow.gif; a name with no slash yields null.
        fileName = fileName.replace('\\', '/');

        int lastSlash = fileName.lastIndexOf("/");

        if (lastSlash < 0) {
            return null;
        }

        fileName = "images" + fileName.substring(lastSlash);

        return ClassLoadFallback.findResourceStream(getClass(), fileName);
    }

    protected DocImageConnection(URL u) {
        super(u);

        url = u;
    }
}
