package com.borland.primetime.help.viewer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Specifies the attributes and startup paramaters of the help viewer.
 * The ViewerProperties class manages persistent state of the viewer UI,
 * such as window and dialog geometry, fonts, encoding and bookmarks.
 * <p>
 * A single instance, obtained through getProperties(), lets viewer
 * components save or retrieve viewer state.
 */
public class ViewerProperties {

    private static final String KEY_SIZE_WIDTH = "size_w";
    private static final String KEY_SIZE_HEIGHT = "size_h";

    private static final String KEY_POS_X = "pos_x";
    private static final String KEY_POS_Y = "pos_y";

    private static final String KEY_SPLITTER = "splitter";

    private static final String KEY_DIALOG_WIDTH = "dialog_w";
    private static final String KEY_DIALOG_HEIGHT = "dialog_h";

    private static final String KEY_DIALOG_X = "dialog_x";
    private static final String KEY_DIALOG_Y = "dialog_y";

    private static final String KEY_MAX_MENU_BOOKMARKS = "maxMenuBookmarks";

    /**
     * Bookmarks are stored as bm0, bm1, ... with the value "name$$target", for example
     * "Intro$$ui/intro.html". A name that contains "$$" is split at its first "$$" when read back.
     */
    private static final String BOOKMARK_PREFIX = "bm";
    private static final String BOOKMARK_SEPARATOR = "$$";

    private static final String KEY_FONT_NAME = "proportionalFontName";
    private static final String KEY_FONT_STYLE = "proportionalFontStyle";
    private static final String KEY_FONT_SIZE = "proportionalFontSize";
    private static final String KEY_ENCODING = "encoding";
    private static final String KEY_PRINT_IMAGE = "printImage";

    /**
     * Number of bmN entries written or read last. setBookmarks() uses it to delete trailing
     * entries that are no longer used.
     */
    private int bookmarkCount;
    /**
     * Set by every setter. writeToDisk() does nothing while it is false.
     */
    private boolean dirty;
    private Properties properties;
    private String dataDir;

    // persisted viewer config data
    private static final String PROPERTIES_FILE_NAME = "help.properties";

    private void setIntProperty(String key, int val) {
        properties.setProperty(key, String.valueOf(val));
        dirty = true;
    }

    /**
     * A missing or non-numeric value gives the midpoint, and the result is then clamped to [min,
     * max]. For the bookmark limit, 10..50, a bad value yields 30 and 99 yields 50.
     */
    private int getIntProperty(String key, int min, int max) {
        int mid = (max + min) / 2;
        int retVal = mid;
        try {
            retVal = Integer.parseInt(properties.getProperty(key));
        }
        catch( NumberFormatException ignore ) {
        }

        if( retVal < min ) {
            retVal = min;
        }

        if( retVal > max ) {
            retVal = max;
        }

        return retVal;
    }

    /**
     * Sets the value of PrintImage property
     * @param print should the image be printed
     */
    public void setPrintImage(boolean print) {
        setIntProperty(KEY_PRINT_IMAGE, print ? 1 : 0);
    }

    /**
     * Gets the value of PrintImage
     * @return boolean reflects the value of PrintImage property
     */
    public boolean isPrintImage() {
        // The print-image key has no default, so until it is saved the midpoint (0+1)/2 = 0
        // applies and this returns false.
        return (getIntProperty(KEY_PRINT_IMAGE, 0, 1) == 1);
    }

    /**
     * Sets current encoding choice.
     * @param enc specifies the encoding choice
     */
    public void setEncoding(String enc) {
        // Properties rejects a null value with NullPointerException, so callers must pass a
        // non-null encoding.
        properties.setProperty(KEY_ENCODING, enc);
        dirty = true;
    }

    /**
     * Returns currently selected encoding
     * @return string that represents selected encoding
     */
    public String getEncoding() {
        // Has no default, so this is null until an encoding has been saved.
        return properties.getProperty(KEY_ENCODING);
    }

    /**
     * Sets the size of proportional font used to render text in the browser window.
     * @param fontSize point size of the font to use.
     */
    public void setFontSize(int fontSize) {
        setIntProperty(KEY_FONT_SIZE, fontSize);
    }

    /**
     * Gets the size of proportional font used to render text in the browser window.
     * @return int point size of the font.
     */
    public int getFontSize() {
        return getIntProperty(KEY_FONT_SIZE, 4, 36);
    }

    /**
     * Sets the style of proportional font used to render text in the browser window.
     * @param fontStyle style of the font to use.
     */
    public void setFontStyle(int fontStyle) {
        setIntProperty(KEY_FONT_STYLE, fontStyle);
    }

    /**
     * Gets the style of proportional font used to render text in the browser window.
     * @return int style of the font.
     */
    public int getFontStyle() {
        // 0..3 covers the Font style combinations PLAIN, BOLD, ITALIC and BOLD|ITALIC.
        return getIntProperty(KEY_FONT_STYLE, 0, 3);
    }


    /**
     * Sets the name of proportional font used to render text in the browser window.
     * @param fontName name of the font to use.
     */
    public void setFontName(String fontName) {
        properties.setProperty(KEY_FONT_NAME, fontName);
        dirty = true;
    }

    /**
     * Gets the name of proportional font used to render text in the browser window.
     * @return name of the font.
     */
    public String getFontName() {
        return properties.getProperty(KEY_FONT_NAME);
    }

    /**
     * Sets the current set of bookmarks in use by the system.
     * @param bookmarks current list of bookmarked pages.
     */
    public synchronized void setBookmarks(BookmarkMap bookmarks) {

        Enumeration keys = bookmarks.keys();

        int idx = 0;
        while( keys.hasMoreElements() ) {
            Object key = keys.nextElement();
            String propKey = BOOKMARK_PREFIX + idx++;
            String propVal = (String) key + BOOKMARK_SEPARATOR + bookmarks.get(key);
            properties.setProperty(propKey, propVal);
        }

        while( idx < bookmarkCount ) {
            properties.remove(BOOKMARK_PREFIX + idx++);
        }

        bookmarkCount = bookmarks.size();
        dirty = true;
    }

    /**
     * Returns the current set of bookmarks in use by the system.
     * @return BookmarkMap list of bookmarked pages.
     */
    public synchronized BookmarkMap getBookmarks() {
        // Reading stops at the first missing index, which is why the indices must stay
        // consecutive. Empty values, and values without "$$", are skipped.
        BookmarkMap bookmarks = new BookmarkMap();

        int idx = 0;
        while( true ) {
            String bookmark;
            String propKey = BOOKMARK_PREFIX + idx++;
            if( (bookmark = properties.getProperty(propKey)) == null ) {
                break;
            }

            if( !bookmark.equals("") ) {
                int pos = bookmark.indexOf(BOOKMARK_SEPARATOR);
                if( pos != -1 ) {
                    bookmarks.put(bookmark.substring(0, pos),
                        bookmark.substring(pos + BOOKMARK_SEPARATOR.length()));
                }
            }
        }

        bookmarkCount = bookmarks.size();
        return (bookmarks);
    }

    /**
     * Sets the maximum size of the Bookmarks menu
     * @param max maximum number of pages to store on the menu
     */
    public void setMaxMenuBookmarks(int max) {
        setIntProperty(KEY_MAX_MENU_BOOKMARKS, max);
    }

    /**
     * Gets the maximum size of the Bookmarks menu
     * @return maximum number of pages to store on the menu
     */
    public int getMaxMenuBookmarks() {
        return (getIntProperty(KEY_MAX_MENU_BOOKMARKS, 10, 50));
    }

    /**
     * Sets the position (in screen coords) along the
     * top edge of the viewer options dialog box.
     * @param y position in screen coordingates
     */
    public void setDialogY(int y) {
        setIntProperty(KEY_DIALOG_Y, y);
    }

    /**
     * Gets the position (in screen coords) along the
     * top edge of the viewer options dialog box.
     * @return y position in screen coordingates
     */
    public int getDialogY() {
        // Positions are clamped to 0..80% of the current screen, for example 0..614 on a
        // 768-pixel-high screen.
        return (getIntProperty(KEY_DIALOG_Y, 0, (int) (getScreenHeight() * .80)));
    }

    /**
     * Sets the position (in screen coords) along the
     * left side of the viewer options dialog box.
     * @param x position in screen coordingates
     */
    public void setDialogX(int x) {
        setIntProperty(KEY_DIALOG_X, x);
    }

    /**
     * Gets the position (in screen coords) along the
     * left side of the viewer options dialog box.
     * @return x position in screen coordingates
     */
    public int getDialogX() {
        return (getIntProperty(KEY_DIALOG_X, 0, (int) (getScreenWidth() * .80)));
    }

    /**
     * Sets the height (in pixels) of the
     * viewer options dialog box.
     * @param h height in pixels
     */
    public void setDialogHeight(int h) {
        setIntProperty(KEY_DIALOG_HEIGHT, h);
    }

    /**
     * Gets the height (in pixels) of the
     * viewer options dialog box.
     * @return h height in pixels
     */
    public int getDialogHeight() {
        int h = (int) (getScreenHeight() * .9);
        // Sizes are clamped between a quarter of 90% of the screen and 90% itself. On a
        // 1024-pixel-wide screen that is 230..921.
        return (getIntProperty(KEY_DIALOG_HEIGHT, h / 4, h));
    }

    /**
     * Sets the width (in pixels) of the
     * viewer options dialog box.
     * @param w width in pixels
     */
    public void setDialogWidth(int w) {
        setIntProperty(KEY_DIALOG_WIDTH, w);
    }

    /**
     * Gets the width (in pixels) of the
     * viewer options dialog box.
     * @return w width in pixels
     */
    public int getDialogWidth() {
        int w = (int) (getScreenWidth() * .90);
        return (getIntProperty(KEY_DIALOG_WIDTH, w / 4, w));
    }

    /**
     * Sets the offset (in screen coords) along the
     * left side of the contents/page split pane.
     * @param x position in screen coords
     */
    public void setFrameSplitOffset(int x) {
        setIntProperty(KEY_SPLITTER, x);
    }

    /**
     * Gets the offset (in screen coords) along the
     * left side of the contents/page split pane.
     * @return x position in screen coords
     */
    public int getFrameSplitOffset() {
        // The default is 0, which ViewerFrame turns into a 270-pixel divider.
        return (getIntProperty(KEY_SPLITTER, 0, getScreenWidth()));
    }

    /**
     * Sets the position (in screen coords) along the top
     * edge of viewer window.
     * @param y position in scree ncoordinates
     * @see ViewerFrame
     */
    public void setFrameY(int y) {
        setIntProperty(KEY_POS_Y, y);
    }

    /**
     * Gets the position (in screen coords) along the top
     * edge of viewer window.
     * @return y position in scree ncoordinates
     * @see ViewerFrame
     */
    public int getFrameY() {
        return (getIntProperty(KEY_POS_Y, 0, (int) (getScreenHeight() * .80)));
    }

    /**
     * Sets the position (in screen coords) along left
     * edge of viewer window.
     * @param x position in screen coordinates
     * @see ViewerFrame
     */
    public void setFrameX(int x) {
        setIntProperty(KEY_POS_X, x);
    }

    /**
     * Gets the position (in screen coords) along left
     * edge of viewer window.
     * @return x position in screen coordinates
     * @see ViewerFrame
     */
    public int getFrameX() {
        return (getIntProperty(KEY_POS_X, 0, (int) (getScreenWidth() * .80)));
    }

    /**
     * Sets the height (in pixels) of the viewer window.
     * @param h height in pixels
     * @see ViewerFrame
     */
    public void setFrameHeight(int h) {
        setIntProperty(KEY_SIZE_HEIGHT, h);
    }

    /**
     * Gets the height (in pixels) of the viewer window.
     * @return h height in pixels
     * @see ViewerFrame
     */
    public int getFrameHeight() {
        int h = (int) (getScreenHeight() * .9);
        return (getIntProperty(KEY_SIZE_HEIGHT, h / 4, h));
    }

    /**
     * Sets the width (in pixels) of the viewer window.
     * @param w width in pixels
     * @see ViewerFrame
     */
    public void setFrameWidth(int w) {
        setIntProperty(KEY_SIZE_WIDTH, w);
    }

    /**
     * Gets the width (in pixels) of the viewer window.
     * @return w width in pixels
     * @see ViewerFrame
     */
    public int getFrameWidth() {
        int w = (int) (getScreenWidth() * .9);
        return (getIntProperty(KEY_SIZE_WIDTH, w / 4, w));
    }

    private synchronized void writeToDisk() {
        // Skips the write when nothing changed since loading or the last save.
        if( !dirty ) {
            return;
        }

        try {
            BufferedOutputStream os = new BufferedOutputStream(
                new FileOutputStream(getDataDir() + PROPERTIES_FILE_NAME));
            properties.store(os, "JBuilder Help System");
        }

        // Failure to save the properties causes us to use defaults next
        // time.  In this error scenario, print the stack trace.
        catch( java.io.FileNotFoundException e ) {
            e.printStackTrace();
        }
        catch( java.io.IOException e ) {
            e.printStackTrace();
        }

        dirty = false;
    }

    /**
     * Saves current system property settings to disk.
     */
    public static void save() {
        // Does nothing if getProperties() was never called.
        if( instance != null ) {
            instance.writeToDisk();
        }
    }

    private void loadFromDisk() {
        // Computed defaults form the fallback layer, and values from the file override them. A
        // missing file leaves only the defaults.
        properties = new Properties(createDefaultProperties());

        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(getDataDir() + PROPERTIES_FILE_NAME));
            properties.load(is);
        }
        catch( FileNotFoundException e ) {
            // do nothing here, this exception is normal when opening the viewer
            // for the first time with no help.properties file on disk.
        }
        catch( java.io.IOException e ) {

            // Failure to load the properties causes us to use defaults.
            // In this error scenario, drop helpful info for debug, but
            // continue to execute
            e.printStackTrace();
        }
    }

    private Properties createDefaultProperties() {
        Properties properties = new Properties();

        int w, h, x, y, splitter;
        splitter = 0;
        Dimension frameSize = new Dimension();
        Point framePos = new Point();

        // The frame defaults to 80% of the screen and is centered. On 1024x768 that gives 819x614
        // at (102, 77). The dialog gets 35% by 45%, or 358x346.
        w = Math.round((float) (getScreenWidth() * .80));
        h = Math.round((float) (getScreenHeight() * .80));
        x = (getScreenWidth() - w) / 2;
        y = (getScreenHeight() - h) / 2;

        properties.setProperty(KEY_SIZE_WIDTH, String.valueOf(frameSize.width = w));
        properties.setProperty(KEY_SIZE_HEIGHT, String.valueOf(frameSize.height = h));
        properties.setProperty(KEY_POS_X, String.valueOf(framePos.x = x));
        properties.setProperty(KEY_POS_Y, String.valueOf(framePos.y = y));
        properties.setProperty(KEY_SPLITTER, String.valueOf(splitter));

        w = Math.round((float) (getScreenWidth() * .35));
        h = Math.round((float) (getScreenHeight() * .45));
        x = 0;
        y = 25;

        properties.setProperty(KEY_DIALOG_WIDTH, String.valueOf(w));
        properties.setProperty(KEY_DIALOG_HEIGHT, String.valueOf(h));
        properties.setProperty(KEY_DIALOG_X, String.valueOf(x));
        properties.setProperty(KEY_DIALOG_Y, String.valueOf(y));
        properties.setProperty(KEY_MAX_MENU_BOOKMARKS, String.valueOf(
            ViewerFrame.MAX_MENU_BOOKMARKS));

        properties.setProperty(KEY_FONT_NAME, "dialog");
        properties.setProperty(KEY_FONT_STYLE, String.valueOf(Font.PLAIN));
        properties.setProperty(KEY_FONT_SIZE, "12");

        return properties;
    }

    /**
     * The screen is queried on every call, so clamps and defaults follow the current screen size.
     */
    private static int getScreenHeight() {
        return (Toolkit.getDefaultToolkit().getScreenSize().height);
    }

    private static int getScreenWidth() {
        return (Toolkit.getDefaultToolkit().getScreenSize().width);
    }

    private String getDataDir() {
        return dataDir;
    }

    private void setDataDir(String dir) {
        // Normalized the same way as the help base, so the file name can be appended directly.
        dataDir = dir.replace('\\', '/');
        if( !dataDir.endsWith("/") ) {
            dataDir += '/';
        }
    }

    private void chooseDataDir() {
        String userHome = System.getProperties().getProperty("user.home");
        String userHomeConfig;
        String[] subdirs = {
            ".jbuilder6",
            ".jdatastore5",
            ".jbuilder5",
            ".jdatastore4",
            ".jbuilder",
            ".jdatastore"};

        // The first listed directory that exists under the user's home wins, so earlier entries
        // take precedence. If none exists, the home directory itself is used.
        for( int i = 0; i < subdirs.length; i++ ) {
            userHomeConfig = new File(userHome, subdirs[i]).exists() ? subdirs[i] : null;
            if( userHomeConfig != null ) {
                this.setDataDir(userHome + File.separator + userHomeConfig);
                return;
            }
        }

        // If no config is found, save the properties in the top level user
        // directory
        this.setDataDir(userHome);

    }

    private static ViewerProperties instance;

    /**
     * Returns a ViewerProperties object that allows viewer UI components
     * to get or set system properties. ViewerProperties provides
     * access to persisted config data for the viewer.
     * @return instance of ViewerProperties for JVM, singleton
     */
    public static synchronized ViewerProperties getProperties() {
        // Created lazily under the class lock, so only one instance loads the file.
        if (instance == null) {
            instance = new ViewerProperties();
        }
        return instance;
    }

    private ViewerProperties() {
        chooseDataDir();
        loadFromDisk();
        // Loading alone must not mark the settings as changed, so a save with no setter calls
        // writes nothing.
        dirty = false;
    }
}
