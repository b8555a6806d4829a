package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders through which pilots load code from the net (applets, for example).
 */
public interface URLClassLoaderFactory {

    /**
     * A class loader that loads from the urls.
     */
    ClassLoader createURLClassLoader(URL[] urls);
}
