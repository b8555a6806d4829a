package com.borland.primetime.help.viewer;

/**
 * The engine settings the help viewer runs with. They are system properties read by the ice
 * classes, so they must be set before the first HtmlBrowser is made; a value set by the user, for
 * example with -D, is kept.
 */
public class BrowserConfig {

    /**
     * Calling this again changes nothing, because each key is already set by then.
     */
    public static void setBrowserProperties() {
        // No banner: in external mode the viewer's standard output goes to the parent process.
        setDefault("ice.browser.verbose", "false");
        // Pages without a charset are read as the platform encoding, which the Encoding menu also
        // starts on.
        setDefault("ice.pilots.html4.defaultEncoding", System.getProperty("file.encoding"));
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null)
            System.setProperty(key, value);
    }
}
