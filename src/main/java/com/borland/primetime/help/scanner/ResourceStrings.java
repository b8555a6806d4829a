/*
 * Looks up localized strings by integer id in the ResTable bundle, which is loaded once when the
 * class initializes and must be a StringArrayResourceBundle for the cast to succeed.
 */
package com.borland.primetime.help.scanner;

import com.borland.primetime.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

class ResourceStrings {
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.primetime.help.scanner.ResTable");

    static String getString(int resourceId) {
        return bundle.getString(resourceId);
    }
}
