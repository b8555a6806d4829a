/*
 * Static helpers that size and resolve AWT fonts. Sizes are scaled in 8.8 fixed point, where 256
 * means 1.0. Family names are mapped to an index in the toolkit's font list, and FontMetrics are
 * cached by font index, style and size. The sizing and lookup methods call init first, which reads
 * the screen resolution and the font list from the default Toolkit once.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

class FontHelper {
    static boolean initialized = false;
    private static String[] fontNames;
    private static final String[] fontAliases = {
        "monospace", "Monospaced",
        "sansserif", "SansSerif",
        "sans-serif", "SansSerif",
        "helvetica", "SansSerif",
        "arial", "SansSerif",
    };
    private static Hashtable metricsCache;
    private static final int[] scaleTable = {
            256, 307, 369, 442, 531, 637, 764
    };
    private static int baseSize = 10;
    static int minSize = 4;
    static int sansSerifIndex = 0;
    static float screenResolution = 120;


    static int adjustSize(int dir, int size) {
        if (!initialized) init();
        if (dir == 0) {
            return size;
        }
        // Each step grows or shrinks the size by the ratio 307/256, rounding down. Size 10 with
        // dir 1 gives 3070 >> 8 = 11, and with dir -1 gives 2560 / 307 = 8. A dir of 0 returns
        // early and skips the minSize clamp.
        if (dir < 0) {
            while (dir < 0) {
                size = size * 256 / 307;
                ++dir;
            }
        }
        else if (dir > 0) {
            while (dir > 0) {
                size = size * 307 >> 8;
                --dir;
            }
        }
        if (size < minSize) {
            size = minSize;
        }
        return size;
    }

    static int getFontSize(int tag, int fixed) {
        if (!initialized) init();
        if (tag < 0) {
            tag = 0;
        }
        else if (tag > 6) {
            tag = 6;
        }
        // For baseSize 10 and tag 3 this gives 10 * 442 >> 8 = 17. The minSize clamp is applied
        // only when a fixed scale other than 256 is given.
        int size = baseSize * scaleTable[tag] >> 8;
        if (fixed != 256) {
            size = size * fixed >> 8;
            if (size < minSize) {
                size = minSize;
            }
        }
        return size;
    }

    static void setMinSize(int size) {
        minSize = size;
    }

    static void setBaseSize(int size) {
        baseSize = size;
    }

    static void clearMetricsCache() {
        metricsCache.clear();
    }

    static FontMetrics getFontMetrics2(ComputedStyle style) {
        if (!initialized) init();
        // Packs index, style and size into one key. Keys stay distinct while the style fits in two
        // bits, as the AWT PLAIN, BOLD and ITALIC bits do, and while the size is below 65536.
        Integer key = new Integer((style.fontIndex << 18) + (style.fontStyle << 16) + style.baseSize);
        FontMetrics metrics = (FontMetrics) metricsCache.get(key);
        if (metrics != null) {
            return metrics;
        }
        Font font = new Font(fontNames[style.fontIndex], style.fontStyle, style.baseSize);
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        metricsCache.put(key, metrics);
        return metrics;
    }

    static int findFontIndex(String name) {
        if (!initialized) init();
        name = name.toLowerCase();
        String mappedName = null;
        int i = 0;
        while (i < fontAliases.length) {
            // Aliases match as substrings of the lowercased name and the first hit in table order
            // wins, so "Arial Black" maps to SansSerif. A name with no alias falls back to Serif,
            // and a mapped name missing from the font list gives index 0.
            if (name.indexOf(fontAliases[i]) >= 0) {
                mappedName = fontAliases[(i + 1)];
                break;
            }
            else {
                i = i + 2;
            }
        }
        if (mappedName == null) {
            mappedName = "Serif";
        }
        for (i = 0; i < fontNames.length; ++i) {
            if (fontNames[i].equals(mappedName)) {
                return i;
            }
        }
        return 0;
    }

    static float getScreenResolution2() {
        if (!initialized) init();
        return screenResolution;
    }

    static void init() {
        if (initialized) {
            return;
        }
        screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
        fontNames = Toolkit.getDefaultToolkit().getFontList();
        // Set before findFontIndex runs, because findFontIndex calls init again and would
        // otherwise recurse.
        initialized = true;
        sansSerifIndex = findFontIndex("SansSerif");
    }

    static {
        metricsCache = new Hashtable();
    }
}
