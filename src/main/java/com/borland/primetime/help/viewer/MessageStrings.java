package com.borland.primetime.help.viewer;

import com.borland.primetime.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * The viewer's texts, looked up by the ResIndex constants.
 */
class MessageStrings {
    /**
     * Loaded once, when the class loads; the cast requires ResTable to be a
     * StringArrayResourceBundle.
     */
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.primetime.help.viewer.ResTable");

    static String getString(int resourceId) {
        return bundle.getString(resourceId);
    }
}
