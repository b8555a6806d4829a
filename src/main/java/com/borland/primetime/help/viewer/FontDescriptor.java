/*
 * Splits a font spec at its last two dashes into family, style and size, and returns the fallback
 * when any part does not parse.
 */
package com.borland.primetime.help.viewer;

import java.awt.Font;

/**
 * Reads fonts written as "family-STYLE-size", for example "Dialog-PLAIN-12" or
 * "Serif-BOLDITALIC-14".
 */
public class FontDescriptor {

    /**
     * Returns fallback when spec is null, blank, or not of the form family-STYLE-size.
     */
    public static Font parse(String spec, Font fallback) {
        if (spec == null)
            return fallback;
        // Searching from the end lets the family hold dashes: "Sans-Serif-BOLD-14" gives family
        // "Sans-Serif", style "BOLD" and size 14.
        int sizeDash = spec.lastIndexOf('-');
        int styleDash = (sizeDash > 0) ? spec.lastIndexOf('-', sizeDash - 1) : -1;
        // No second dash, or an empty family, falls back.
        if (styleDash <= 0)
            return fallback;
        // Uppercased, so "bold" matches as well.
        String style = spec.substring(styleDash + 1, sizeDash).toUpperCase();
        int styleCode;
        if (style.equals("PLAIN"))
            styleCode = Font.PLAIN;
        else if (style.equals("BOLD"))
            styleCode = Font.BOLD;
        else if (style.equals("ITALIC"))
            styleCode = Font.ITALIC;
        else if (style.equals("BOLDITALIC"))
            styleCode = Font.BOLD | Font.ITALIC;
        else
            return fallback;
        try {
            int size = Integer.parseInt(spec.substring(sizeDash + 1));
            return new Font(spec.substring(0, styleDash), styleCode, size);
        }
        catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
