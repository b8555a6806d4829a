package ice.storm;

import java.net.URL;

/**
 * Describes a pilot class and the content types it shows. A type pattern is a full MIME type
 * ("text/html"), a major type ("image/*") or "*" for any type.
 */
public class PilotInfo {

    public String className;
    /** Where to load the class from; null or empty for the class path of the browser. */
    public URL[] classPath;
    /** Made from classPath when the class is first loaded. */
    public ClassLoader classLoader;
    /** Set once the class has been loaded. */
    public boolean loaded;

    private String[] contentTypes;

    public PilotInfo(String className, String[] contentTypes, URL[] classPath) {
        this.className = className;
        this.contentTypes = new String[contentTypes.length];
        for (int i = 0; i < contentTypes.length; i++) {
            // Patterns are lowercased here and types in bareType, so matching ignores case.
            this.contentTypes[i] = contentTypes[i].toLowerCase();
        }
        this.classPath = classPath;
    }

    public boolean isSupportedContentType(String contentType) {
        return matchLevel(contentType) != NO_MATCH;
    }

    static final int NO_MATCH = 0, ANY_MATCH = 1, MAJOR_MATCH = 2, EXACT_MATCH = 3;

    /**
     * How closely the best pattern of this info matches the type: EXACT_MATCH, MAJOR_MATCH,
     * ANY_MATCH or NO_MATCH. Case and parameters (after ';') of the type do not count.
     */
    int matchLevel(String contentType) {
        String type = bareType(contentType);
        // The index of '/' in the bare type; a major match needs it past index 0.
        int major = type.indexOf('/');
        int level = NO_MATCH;
        for (int i = 0; i < contentTypes.length; i++) {
            String pattern = contentTypes[i];
            // An exact match ends the search at once, since no pattern can do better.
            if (pattern.equals(type)) {
                return EXACT_MATCH;
            } else if (pattern.equals("*")) {
                level = Math.max(level, ANY_MATCH);
            } else if (major > 0 && pattern.endsWith("/*")
                       && pattern.regionMatches(0, type, 0, major + 1)
                       && pattern.length() == major + 2) {
                level = MAJOR_MATCH;
            }
        }
        return level;
    }

    /**
     * "Text/HTML; charset=utf-8" gives "text/html".
     */
    static String bareType(String contentType) {
        // Drops the parameters before trimming and lowercasing.
        int semi = contentType.indexOf(';');
        if (semi >= 0) {
            contentType = contentType.substring(0, semi);
        }
        return contentType.trim().toLowerCase();
    }
}
