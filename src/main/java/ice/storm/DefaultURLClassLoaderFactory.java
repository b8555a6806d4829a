package ice.storm;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes URLClassLoaders that report their first URL as their security context. A project URL,
 * when set, is searched after the given URLs by every loader made afterwards.
 */
public class DefaultURLClassLoaderFactory implements URLClassLoaderFactory {

    private URL projectURL;

    public void setProjectURL(URL projectURL) {
        this.projectURL = projectURL;
    }

    public ClassLoader createURLClassLoader(URL[] urls) {
        // The project URL goes last, so the given URLs are searched first. For example, {a} with
        // project p gives {a, p}.
        if (projectURL != null) {
            URL[] all = new URL[urls.length + 1];
            System.arraycopy(urls, 0, all, 0, urls.length);
            all[urls.length] = projectURL;
            urls = all;
        }
        return createClassLoader(urls);
    }

    public static ClassLoader createClassLoader(URL[] urls) {
        return new Loader(urls);
    }

    static class Loader extends URLClassLoader implements SecurityContextLoader {

        Loader(URL[] urls) {
            super(urls, DefaultURLClassLoaderFactory.class.getClassLoader());
        }

        public Object getSecurityContext() {
            URL[] urls = getURLs();
            // The first URL stays the security context even when a project URL is appended. With
            // no URLs the context is null.
            return urls.length > 0 ? urls[0] : null;
        }
    }
}
