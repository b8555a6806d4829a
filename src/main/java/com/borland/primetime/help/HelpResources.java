package com.borland.primetime.help;

import com.borland.primetime.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * The help package's texts, looked up by position in ResTable.
 */
class HelpResources {
    /**
     * Loaded once, on first use of this class; a ResTable of any other bundle type fails this
     * cast.
     */
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.primetime.help.ResTable");

    static String getString(int resourceId) {
        return bundle.getString(resourceId);
    }
}
