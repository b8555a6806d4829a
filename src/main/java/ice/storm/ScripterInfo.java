package ice.storm;

import java.net.URL;

/**
 * Describes a scripter class and the script languages it runs (names compared without case).
 */
public class ScripterInfo {

    /**
     * Name of the scripter class to load.
     */
    public String className;
    /** Where to load the class from; null or empty for the class path of the browser. */
    public URL[] classPath;
    /** Made from classPath when the class is first loaded. */
    public ClassLoader classLoader;
    /** Set once the class has been loaded. */
    public boolean loaded;

    private String[] languages;

    public ScripterInfo(String className, String[] languages, URL[] classPath) {
        this.className = className;
        this.languages = languages;
        this.classPath = classPath;
    }

    /**
     * A null language never matches. The languages array and its elements must not be null.
     */
    public boolean isSupportedLanguage(String language) {
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equalsIgnoreCase(language)) {
                return true;
            }
        }
        return false;
    }
}
