package com.borland.primetime.help.viewer;

import com.borland.primetime.help.scanner.HtmlParser;

import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.ProxyManager;
import ice.net.URLStreamHandlerFactory;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.Search;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 *  This class acts as Viewport client for the IceBrowser and renders HTML contents.
 */
public class HtmlBrowser
extends StormBase
implements StormCallback, EventListener, PropertyChangeListener {

    Action printAction, copyAction, selectAllAction,
           forwardAction, backAction, reloadAction;

    private JPopupMenu contextMenu;
    private boolean xalanAvailable = false;

    private static final String lineSeparator;

    /**
     * Style sheet used for the problem report pages.
     */
    private static final String defaultStyle;

    static {
        // The factory must exist before the HTTP and HTTPS handlers are removed and it is
        // installed, and URL.setURLStreamHandlerFactory may be called only once per JVM, so a
        // second factory set elsewhere throws an Error.
        URLStreamHandlerFactory factory = new URLStreamHandlerFactory();

        // Remove the default handler for HTTP and HTTPS.
        URLStreamHandlerFactory.removeStreamHandler("http");
        // HTTPS is removed here and never registered again below, so HTTPS URLs depend on whatever
        // the factory does for a protocol that has no registered handler.
        URLStreamHandlerFactory.removeStreamHandler("https");

        // After this, every URL created in the JVM resolves its protocol through this factory, not
        // only the URLs of the help viewer.
        URL.setURLStreamHandlerFactory(factory);

        // Register IceBrowser's HTTP handler.
        URLStreamHandlerFactory.addStreamHandler("http", "ice.net.HttpURLStreamHandler");

        // Enable cookie and proxy handling.
        HttpURLConnection.setCookieManager(new CookieManager());
        // Cookie and proxy managers are static on HttpURLConnection, so they are shared by every
        // browser instance in the JVM.
        HttpURLConnection.setProxyManager(new ProxyManager());

        lineSeparator = System.getProperty("line.separator");
        // The class names here (message, problem, description, solution) must match the markup
        // that reportProblem writes.
        defaultStyle = "body { background: #808080; }" + lineSeparator
            + "div.message { top: 50px; left: 50px; position: absolute; }" + lineSeparator
            + "h1, h2, p { font: sans-serif; width: 400px; padding: 10px; margin: 0; }" + lineSeparator
            + "h1, h2 { color: white; text-align: center; }" + lineSeparator
            + ".problem { background: #cc0000; }" + lineSeparator
            + ".description { background: #dddd00; }" + lineSeparator
            + ".solution { background: #00cc00; }" + lineSeparator
            + "p { background: #eeeeee; color: black; text-align: left; }";
    }

    static Class helperClass;

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need no try block but a missing
     * class stops the caller with an Error.
     */
    static Class classForName(String name) {
        Class ret = null;

        try {
            ret = Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Converts the checked exception into an error.
            throw new NoClassDefFoundError(ex.getMessage());
        }

        return ret;
    }

    public HtmlBrowser(Container topLevel, BrowserController control) {
        this(topLevel);
        initBrowserController(control);
    }

    /**
     * Creates an HtmlBrowser object.
     *
     * @param topLevel Contains all of the Swing Components that belong to the browser.
     */
    public HtmlBrowser(Container topLevel) {
        this();
        initBrowser(topLevel, true);
    }

    /**
     * Sets up state that needs no viewport; initBrowser must still run before any navigation,
     * because viewportId and the actions are set only there.
     */
    public HtmlBrowser() {
        // initialize book keeping variables
        contentLoading = imagesLoading = false;
        buffer = new byte[4096];
        xalanAvailable = false;
        contextMenu = new JPopupMenu();
        initFont();
        // The toolkit name is set in the constructor, before initBrowser creates the first
        // viewport.
        setComponentToolkitName("swing");
    }

    /**
     * StormCallback - Called each time IceBrowser pops up a message box.
     */
    public void message(Viewport Viewport, String message) {
        JOptionPane.showMessageDialog(iceBrowserContainer, message);
    }

    /**
     * StormCallback - Called each time IceBrowser pops up a confirm dialog box.
     *
     * @return true if the user presses the Yes button, false otherwise.
     */
    public boolean confirm(Viewport Viewport, String message) {
        int option = JOptionPane.showConfirmDialog(iceBrowserContainer, message, "",
                                                   JOptionPane.YES_NO_OPTION);
        return (option == JOptionPane.YES_OPTION);
    }

    /**
     * StormCallback - Called each time IceBrowser pops up a prompt dialog box.
     *
     * @param Viewport The viewport that threw the prompt event.
     * @param message The prompt message.
     * @param initValue The value returned if the user cancels the dialog.
     * @return The String the user entered into the Prompt Dialog.
     */
    public String prompt(Viewport Viewport, String message, String initValue) {
        // showInputDialog returns null on cancel, and cancel is the only case that yields
        // initValue; an empty entry comes back as an empty string.
        String value = JOptionPane.showInputDialog(iceBrowserContainer, message);
        return ((value == null) ? initValue : value);
    }

    /**
     * StormCallback - Called each time disposeTopLevelContainer() is invoked.
     */
    public void disposeTopLevelContainer(Viewport Viewport) {
    }

    /**
     * StormCallback - Called each time createTopLevelContainer() is invoked.
     */
    public Container createTopLevelContainer(Viewport Viewport) {
        // Reuses the one host container instead of opening a new window, and clears it first so
        // the old viewport's components do not remain.
        iceBrowserContainer.removeAll();
        return iceBrowserContainer;
    }

    /**
     * StormCallback - Initialization hook; does nothing.
     */
    public void init(StormBase stormBase) {
    }

    /**
     * Finds the encoding attribute in an XML declaration, looking only at the part before the
     * first "?>". Any missing piece falls back to "UTF8": no "<?xml", no "encoding", or no opening
     * or closing double quote. Single-quoted values always get the default.
     */
    public static String getXmlEncoding(String xmlString) {
        String encodingTag = "encoding";
        String defaultEncoding = "UTF8";
        // Matching is done on the lowercased copy so "ENCODING" is found, but the value is cut
        // from xmlString, which keeps its original case.
        String testString = xmlString.toLowerCase();

        if (testString.indexOf("<?xml") == -1)
            return defaultEncoding;

        int xmlSpecIndex = testString.indexOf("?>");

        if (xmlSpecIndex == -1)
            xmlSpecIndex = xmlString.length();

        int encodingIndex = testString.substring(0, xmlSpecIndex).indexOf(encodingTag);

        if (encodingIndex == -1)
            return defaultEncoding;

        // encodingIndex was found in the substring that starts at 0, so it is also a valid index
        // into xmlString.
        testString = xmlString.substring(encodingIndex, xmlSpecIndex);

        int equalsIndex = testString.indexOf("\"");

        if (equalsIndex == -1)
            return defaultEncoding;

        testString = testString.substring(equalsIndex + 1);

        int endQuoteIndex = testString.indexOf("\"");

        if (endQuoteIndex == -1)
            return defaultEncoding;

        testString = testString.substring(0, endQuoteIndex).trim();

        // The raw value is mapped through getCanonicalEncoding, so what is returned can differ
        // from the spelling in the document.
        return HelpMenu.getCanonicalEncoding(testString);
    }

    /**
     * Moves the bean to the first position of the search list.
     * @param bean An Object that is moved to position 0 of the search list.
     */
    private void moveToFront(Object bean) {
        // Keeps the most recent search at index 0 without duplicates. Example: [a, b, c] with c
        // becomes [c, a, b], and with new d becomes [d, a, b, c].
        int position = searchList.indexOf(bean);
        switch (position) {
        case 0:
            break;

        case -1:
            searchList.insertElementAt(bean, 0);
            break;

        default:
            searchList.removeElementAt(position);
            searchList.insertElementAt(bean, 0);
            break;
        }
    }

    /**
     *  Replaces ISO Latin-1 characters above 0xBF by HTML entity references.
     */
    private String escapeHtml(Object text) {
        new String();
        String iso = text.toString();
        String[] styleArray = HtmlParser.ISOLatin1Sequences;
        int cnt = styleArray.length;
        int currLength = iso.length();
        int minValFound = 32;
        int maxValFound = 191;
        for (int i = 0; i < currLength; i++) {
            char c = iso.charAt(i);
            int value = (int)c;
            if ((value > maxValFound) && (value < 256)) { // ISO Latin1 characters
                String newString = "&" + styleArray[value - 192] + ";";
                // The string is rebuilt around the replacement, and i moves past the inserted
                // entity so its characters are not scanned again. Example: for "xÀy" with the
                // entity "&Agrave;", i moves from 1 to 8, which is the 'y'.
                iso = iso.substring(0, i) + newString + iso.substring(i + 1, currLength);
                i = i + newString.length() - 1;
                // currLength is refreshed because the string grows with each replacement.
                currLength = iso.length();
            }
        }
        return iso;
    }

    /**
     * Loads the user's font preferences if available.  Otherwise creates the default
     * Font object for the viewer.
     */
    private void initFont() {
        // These fields are set here rather than at their declarations, so searchFor and the
        // getters find a non-null list and empty strings from construction on.
        searchList = new Vector();
        searchText = "";
        urlString = "";
        try {
            // Loads FontDescriptor by name first, so the catch below falls back to a plain 12
            // point Dialog font when the class is absent.
            Class.forName("com.borland.primetime.help.viewer.FontDescriptor");
            // the Class object should not be instantiated, but it should be loaded
            browserFont = FontDescriptor.parse(MessageStrings.getString(ResIndex.HelpViewerFont),
                                               new Font("Dialog", Font.PLAIN, 12));

        }
        catch (ClassNotFoundException cnfe) {
            browserFont = new Font("Dialog", Font.PLAIN, 12);
        }
        setBrowserFont(browserFont);
    }

    /**
     * Stops loading, clears the cache and state, and disposes of this browser.
     */
    protected void close() {
        // Loading is stopped and the cache cleared before the fields are set to null. After close,
        // searchFor and getSearchList see nulls, so the object should not be used again.
        htmlInterrupt();
        clearCache();
        searchText = null;
        searchList = null;
        urlString = null;
        setDocumentTitle(null);
        setStatusText((String)null);
        dispose();
    }

    /**
     * Gets the list of search strings that have previously been input.
     *
     * @return A Vector object with all of the available values.  If there have not
     *  been any search attempts, it will not return a null object.  It will return a valid
     *  object with no elements in it.
     */
    protected Vector getSearchList() { return searchList; }

    /**
     * Returns the current string that represents the current page for the viewer.
     *
     * @return A String object that represents current page of the IceBrowser window.
     */
    protected String getUrlString() { return urlString; }

    /**
     * Gets the BrowserController object that has been set for this HtmlBrowser object.
     *
     * @return The BrowserController object that is associated with this object.
     */
    public BrowserController getBrowserController() { return browserController; }

    /**
     * Determines whether a forward request can be made for this browser's viewport.
     *
     * @return true if there is a page to go forward to.
     */
    public boolean canGoForward() {
        return canGoForward(viewportId);
    }

    /**
     * Determines whether a back-step request can be made for this browser's viewport.
     *
     * @return true if there is a page to go back to.
     */
    public boolean canGoBack() {
        return canGoBack(viewportId);
    }

    /**
     * Goes forward in the history of this browser's viewport.
     */
    public void goForward() { super.goForward(viewportId); }

    /**
     * Goes back in the history of this browser's viewport.
     */
    public void goBack() { super.goBack(viewportId); }

    /**
     * Resets the text zooming to normal size.  It does this operation by first obtaining
     * the current pilot and then invoking the setZoom() method on it with a value of
     * 256, which represents normal size.  You can provide values less than
     * 256 for smaller font size and greater than 256 for larger font sizes.
     * @see ice.storm.Pilot#setZoom(int) setZoom(int)
     */
    public void zoomNormal() {
        // 256 is normal zoom for the pilot; zoomIn and zoomOut change it in steps of 16, and no
        // bound is applied here.
        Pilot pilot = getPilot();
        if (pilot != null)
            pilot.setZoom(256);
    }

    /**
     * Makes the text within the window appear smaller.  This operation by first getting
     * the current pilot and then getting the value of the zoom currently in affect for
     * it.  Next, the method subtracts 16 from that value and then calls
     * setZoom() on the pilot with the new values.
     * @see ice.storm.Pilot#setZoom(int) setZoom(int)
     * @see ice.storm.Pilot#getZoom() getZoom()
     * @see #zoomIn()
     * @see #zoomNormal()
     */
    public void zoomOut() {
        Pilot pilot = getPilot();
        if (pilot != null)
            pilot.setZoom(pilot.getZoom() - 16);
    }

    /**
     * Makes the text within the window appear larger.  This operation by first getting
     * the current pilot and then getting the value of the zoom currently in affect for
     * it.  Next, the method adds 16 to that value and then calls
     * setZoom() on the pilot with the new values.
     * @see ice.storm.Pilot#setZoom(int) setZoom(int)
     * @see ice.storm.Pilot#getZoom() getZoom()
     * @see #zoomOut()
     * @see #zoomNormal()
     */
    public void zoomIn() {
        Pilot pilot = getPilot();
        if (pilot != null)
            pilot.setZoom(pilot.getZoom() + 16);
    }

    /**
     * Searches the current page for the given text and remembers the text in the
     * search list.  Shows a message if the text is not found.
     */
    public void searchFor(Object obj) {
        // The cast runs before the null test, so a non-String argument throws ClassCastException;
        // null reuses the last search text.
        String value = (String)obj;
        Pilot pilot;
        String first;

        if (obj != null) {
            // A new text puts itself at the front of the history and resets the position. The
            // existing Search object is disposed, so a new one is made for the new text.
            if (!searchText.equals(value)) {
                moveToFront(value);
                searchText = value;
                searchPosition = 0;
                searchCancel();
            }
        }
        // An empty search text never starts a search, so it never shows the not-found dialog.
        if (searchText.equals(""))
            return;

        if (search == null) {
            pilot = getPilot();
            if ((pilot == null) || !(pilot instanceof ThePilot))
                return;

            search = ((ThePilot)pilot).getSearch();
            search.setMatchCase(false);
            search.setSearchText(searchText);
        }
        if (!search.findNext()) {
            // The message quotes the front of the history, which is the current text after
            // moveToFront, cut to 32 characters plus "..." when longer.
            first = (String)searchList.firstElement();
            if (first.length() > 32) first = first.substring(0, 32) + "...";
            String msg = MessageFormat.format(MessageStrings.getString(ResIndex.TextNotFound),
                                 new String[] {first});
            JOptionPane.showMessageDialog(iceBrowserContainer, msg,
                                          MessageStrings.getString(ResIndex.FindText), -1);
        }
    }

    /**
     * Searches for the text string from the start of the page.  First
     * cancels any searches for this viewer before setting the search parameters for
     * this search.
     * @param type Ignored.
     * @param str The search text.
     * @param matchcase true for a case sensitive search.
     * @see #searchCancel()
     */
    public int search(int type, String str, boolean matchcase) {
        return searchAgain(0, str, matchcase);
    }

    /**
     * type is used as the starting search position, and search passes 0 for a search from the top.
     * The return is the found position, 0 when there is no HTML pilot, and -1 when nothing is
     * found or findNext throws.
     */
    public int searchAgain(int type, String str, boolean matchcase) {
        // Any earlier Search is disposed first so its state does not carry over into this search.
        searchCancel();
        Pilot pilot = getPilot();
        if ((pilot == null) || !(pilot instanceof ThePilot))
            return 0;

        search = ((ThePilot)pilot).getSearch();
        search.setMatchCase(matchcase);
        search.setSearchText(str);
        search.setSearchPos(type);
        try {
            boolean bFound = search.findNext();
            if (bFound)
                return search.getSearchPos();
        }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * Disposes of the current search, if there is one.
     */
    public void searchCancel() {
        // Exceptions from dispose are swallowed; search is set to null only when dispose returns
        // normally.
        try {
            if (search != null) {
                search.dispose();
                search = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Passes the current location to the browser controller's status bar.
     */
    public void updateStatus() {
        if (browserController != null)
            browserController.updateStatus(getCurrentLocation());
    }

    /**
     * Sets the status string for the browser controller to the string that is passed.
     *
     * @param status A String that is put into the status bar of the viewer.
     */
    public void updateStatus(String status) {
        if (browserController != null)
            browserController.updateStatus(status);
    }

    /**
     * Updates the copy menu options for the viewer.  It determines whether the state of
     * the menu's options.  It does this by determining if there is selected text by
     * invoking getSelectedText() and comparing the return value to null.  If the return
     * value is not null, then enables the copy menu item.  Otherwise, it disables the
     * copy menu item.
     *
     * @see #getSelectedText()
     */
    public void updateCopyMenuState() {
        if (browserController != null)
            browserController.updateCopyMenuState(getSelectedText() != null);
    }

    /**
     * Passes whether the browser can go back or forward to the browser controller,
     * so it can enable or disable its navigation buttons.
     * @see #canGoBack()
     * @see #canGoForward()
     */

    public void updateControlStates() {
        if (browserController != null)
            browserController.updateControlStates(canGoBack(viewportId), canGoForward(viewportId));
    }

    /**
     * Sets the font for the viewer.  This does not necessarily mean that you can set the
     * font within the web pages.  Some web pages may enforce style rules that do not allow
     * this to happen.  The font's size becomes the pages' base font size, and the page shown
     * is laid out again with it.
     *
     * @param font A Font object that represents what font is being set.
     */
    public void setBrowserFont(Font font) {
        this.browserFont = font;
        System.setProperty("ice.pilots.html4.baseFontSize", Integer.toString(font.getSize()));
        Pilot pilot = getPilot();
        if (pilot instanceof ThePilot)
            ((ThePilot)pilot).refresh();
    }

    /**
     * Accesses the current browser's font.
     *
     * @return The browser's font object.
     */
    public Font getBrowserFont() { return browserFont; }

    /**
     * Function to determine if the new URL is from the same URL
     * but requested with a jump to a label.
     *
     * @return true   : if same URL that is only jumped to a("#.." or "(..)")
     *         false : if a request for a totally different URL
     */
    private boolean isFragmentOnly(URL oldurl, URL newurl) {
        // Returns true only when the new URL has "#", then "(" after it, then ")" after that, and
        // its part before "#" differs from the old URL without its fragment. A plain "#label" jump
        // is never counted.
        String oldurlstr = new String();
        String newurlstr = new String();
        if (oldurl != null)
            oldurlstr = oldurl.toString();
        if (newurl != null)
            newurlstr = newurl.toString();

        boolean ret = false;
        int lookPosOld = oldurlstr.indexOf("#");
        int lookPosNew = newurlstr.indexOf("#");
        int parenpos = newurlstr.indexOf("(");

        int parenpos2 = newurlstr.indexOf(")");
        if (parenpos2 > parenpos && (parenpos > lookPosNew) && (lookPosNew > -1))
            ret = true;

        // Compare URL without label
        if (ret) {
            if (lookPosOld > -1)
                oldurlstr = oldurlstr.substring(0, lookPosOld);
            // When the new URL's base equals the old base, the result is changed back to false.
            if (oldurlstr.equals(newurlstr.substring(0, lookPosNew)))
                ret = false;
        }
        return ret;
    }

    /**
     * Sets the location of the viewer to the URL specified by the URL object.
     * This method is almost identical to gotoLocation(java.lang.String url).
     *
     * @param url A URL object that corresponds to the location that will be shown as
     *  the page to view.
     */
    public void gotoLocation(URL url) {
        String content = url.toString();
        gotoLocation(content);
    }

    /**
     * Notifies the viewer that there has been an error in attempting to load a page.  It
     * finds out if the base directory has any files in it.  If there are no files, then it
     * puts up a message indicating that there are no files.  If there are files, then it
     * puts up a message that indicates the root HTML page was not able to be loaded.
     *
     * @param baseUrl The URL of the base directory.
     * @param baseFileUrl The URL of the base HTML page being loaded.
     */
    public void showErrorPage(String baseUrl, String baseFileUrl) {
        // The name docDirExists is misleading: it holds isDocDirEmpty(), and the first branch runs
        // when that returns true.
        HelpViewer viewer = HelpSystem.getHelpViewer();
        boolean docDirExists = viewer.isDocDirEmpty();

        if (docDirExists) {
            StringBuffer sb = new StringBuffer(1000);
            sb.append(MessageFormat.format(MessageStrings.getString(ResIndex.DocDirEmpty),
                                           new String[] {baseUrl, baseFileUrl}));
            sb.append(MessageStrings.getString(ResIndex.DownloadDocs0));
            sb.append("<ol>");
            sb.append("<li>").append(MessageStrings.getString(ResIndex.DownloadDocs1));
            sb.append("<li>").append(MessageStrings.getString(ResIndex.DownloadDocs2));
            sb.append("<li>").append(MessageStrings.getString(ResIndex.DownloadDocs3));
            sb.append("</ol>");

            String result = sb.toString();
            htmlAppend(result);
        }
        else {
            htmlAppend(MessageFormat.format(MessageStrings.getString(ResIndex.UnableToLoadJarContaining),
                                            new String[] {baseFileUrl}));
        }
    }

    /**
     * Shows an HTML file inside a zip or jar archive file, using the location
     * that the help viewer resolves for it.
     *
     * @param jarFileName The name of the JAR file.
     * @param jarAliasURL Aliased JAR URL.
     * @param baseFileUrl The name of the file without a base directory.
     * @param jumpTarget the target with which to find the appropriate section.
     */
    public void handleJarFile(String jarFileName, String jarAliasURL, String baseFileUrl, String jumpTarget) {
        HelpViewer viewer = HelpSystem.getHelpViewer();
        // A null result from the help viewer shows the error page in this viewer, not a dialog.
        urlString = viewer.getRealJarFileUrl(jarFileName, jarAliasURL, baseFileUrl, jumpTarget);
        if (urlString == null)
            showErrorPage(jarFileName, baseFileUrl);
        else {
            // The running load is stopped before the new location starts, so its late events do
            // not mix with the new page.
            htmlInterrupt();
            gotoLocation(urlString);
            updateControlStates();
            updateStatus();
        }
    }

    /**
     * Notifies this object to display the document at the
     * specified url.
     * @param url document url
     */
    public void showDocument(URL url) {
        htmlInterrupt();
        gotoLocation(url);

        // We have to update the controller's controls.
        updateControlStates();
        updateStatus();
    }

    /**
     * Notifies this object to display the document at the
     * specified url.
     * @param value document url
     */
    public void showDocument(String value) {
        // urlString is set before navigation, so status text falls back to this value until a
        // "location" event arrives.
        urlString = value;
        htmlInterrupt();
        gotoLocation(value);

        // We have to update the controller's controls.
        updateControlStates();
        updateStatus();
    }

    /**
     * Always returns false.
     */
    public boolean getPrintImage() { return false; }

    /**
     * Does nothing.
     */
    public void setPrintImage(boolean value) { }

    public void printDoc() {
        new HelpPrinter(this).printDoc();
    }

    /**
     * Sets the text to the value of the string of characters passed in.
     *
     * @param text A String object that corresponds to the status bar's text.
     */
    private void setStatusText(String text) { this.statusText = text; }

    /**
     * Returns the current string corresponding with the title of the current page loaded
     * into the viewer.
     *
     * @return A String object that contains the title of the current page reflected in the
     *         viewer's text region.
     */
    public String getDocumentTitle() { return documentTitle; }

    /**
     * Returns the text that has been selected by the user in the viewing area.
     *
     * @return A String object containing the selected text.
     */
    public String getSelectedText() {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return null;

        return ((ThePilot)pilot).getSelectedText();
    }

    /**
     * Sets the current title string that is reflected based on the title of the page in
     * the viewer's text region.
     *
     * @param title A String object that corresponds to the title of the current page in
     *              the text region.
     */
    public void setDocumentTitle(String title) { this.documentTitle = title; }

    /**
     * Sets the current string that corresponds to the base of the directory.
     *
     * @param base A String object that represents the base directory of the URL.
     */
    public void setDocumentBaseString(String base) { this.documentBase = base; }

    private void showContextMenu(DOMUIEvent event) {
        Pilot pilot = getPilot();

        if ((pilot != null) && (pilot instanceof ThePilot)) {
            ThePilot thePilot = (ThePilot)pilot;
            // A right click outside the current selection clears it, so Copy is enabled only for a
            // selection under the pointer.
            if (! thePilot.isInSelection(event.getPosX(), event.getPosY(),
                                         event.getScrollX(), event.getScrollY()))
                thePilot.clearSelection();
            copyAction.setEnabled(thePilot.isSomethingSelected());
            backAction.setEnabled(canGoBack());
            forwardAction.setEnabled(canGoForward());
        }

        // x and y are relative to the component, while the limits are checked against screen
        // coordinates. The menu is moved left or up so it ends 50 pixels inside the screen edge.
        // Example: screen width 1024, screenX 900, menu width 200 gives maxx 1100, so x decreases
        // by 126.
        int x = event.getPosX();
        int y = event.getPosY();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension popup = contextMenu.getPreferredSize();
        int maxx = event.getScreenX() + popup.width;
        int maxy = event.getScreenY() + popup.height;

        if (maxx > screen.width - 50)
            x -= (maxx - screen.width + 50);
        if (maxy > screen.height - 50)
            y -= (maxy - screen.height + 50);
        contextMenu.show(iceBrowserContainer, x, y);
    }

    /**
     * Selects all of the text for the current page.  It does this by getting the current
     * pilot and calling setSelectAll() on it.  The function does nothing if the pilot
     * is not a ThePilot object.
     */
    public void selectAll() {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return;

        ((ThePilot)pilot).setSelectAll();
    }

    /**
     * Copies the selected text from the web page to the system clipboard.  If the
     * current pilot is not a ThePilot object, then the method does nothing.
     */
    public void copy() {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return;

        ThePilot tpilot = (ThePilot)pilot;
        // getSelectedText can return null here, and that null is passed to StringSelection.
        String data = getSelectedText();

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection contents = new StringSelection(data);
        clipboard.setContents(contents, contents);
    }

    /**
     * Reloads the contents of the page on the viewport.  It sets the encoding to the
     * default file encoding without forcing it, waits for the current operation, and
     * then the page is re-displayed.
     * @see #setEncoding(String)
     */
    public void reload() {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return;

        ThePilot thePilot = (ThePilot)pilot;
        // A reload drops any forced encoding and goes back to the platform default. setEncoding is
        // the path that keeps a forced one.
        thePilot.setEncoding(System.getProperty("file.encoding"));
        thePilot.setForcedEncoding(false);
        // htmlWait stops any load in progress and waits for it before the reload starts.
        htmlWait();
        reload(viewportId);
    }

    /**
     * Sets the location of the browser to an arbitrary string URL. It just invokes
     * gotoLocation with the string value.
     *
     * @param value A String object that contains the URL location for viewing.
     */
    public void setCurrentLocation(String value) { gotoLocation(value); }

    /**
     * Returns the current location for the IceBrowser.
     *
     * @return the current location for the viewing browser, indicated by its URL.
     */
    public String getCurrentLocation() {
        String location = "";
        Pilot pilot = getPilot();

        // Returns "" when no pilot exists, never null from this method itself.
        if (pilot != null)
            location = pilot.getCurrentLocation();
        return location;
    }

    /**
     * Returns the encoding that IceBrowser is using to render the current page, as
     * reported by the current pilot.  If there is no such pilot, the last known
     * encoding is returned.
     *
     * @return A String object that contains the encoding.
     */
    public String getEncoding() {
        Pilot pilot = getPilot();

        // Without an HTML pilot the cached value from the last call is returned, which can be null
        // before the first successful call.
        if ((pilot == null) || !(pilot instanceof ThePilot))
            return encoding;

        ThePilot thePilot = (ThePilot)pilot;
        encoding = thePilot.getEncoding();
        return encoding;
    }

    /**
     * Sets the encoding that IceBrowser uses to render the current page.  The encoding
     * is forced on the current pilot.  This method waits for the IceBrowser before
     * reloading the page, and then reloads the page.
     * @see #getEncoding()
     * @see #htmlWait() htmlWait()
     * @see #reload() reload()
     */
    public void setEncoding(String encoding) {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return;

        ThePilot thePilot = (ThePilot)pilot;
        thePilot.setEncoding(encoding);
        thePilot.setForcedEncoding(true);
        // The forced encoding is cached before the reload, so getEncoding has it even if no pilot
        // answers later.
        this.encoding = encoding;
        htmlWait();
        reload(viewportId);
    }

    /**
     * Gets the proportional font for the HTML document.
     * @return The current proportional font.
     */
    public Font getProportionalFont() {
        if (proportionalFont == null)
            proportionalFont = new Font("SansSerif", Font.PLAIN, 12);
        return proportionalFont;
    }

    /**
     * Sets the proportional font for the HTML document.
     * @param proportionalFont The new proportional font.
     */
    public void setProportionalFont(Font proportionalFont) {
        this.proportionalFont = proportionalFont;
    }

    /**
     * Sets the URL for the document to be displayed.
     * @param locationString String representation of the new URL.
     */
    public void gotoLocation(String locationString) {
        // Every string navigation goes through the override of renderContent below, which
        // normalizes the URL through the help viewer.
        renderContent(locationString, null, viewportName);
    }

    public void gotoLocation(int helpId, String fallbackTopic) {
        gotoLocation(HelpSystem.getHelpViewer().getLocationForId(helpId, fallbackTopic));
    }

    /**
     * Does nothing.
     * @param loader ClassLoader where we can load the parser.
     */
    public void setClassLoader(ClassLoader loader) { }

    /**
     * Returns the last parsed source of the current pilot, or an empty string.
     */
    public String getLastParsedSource() {
        String retValue = "";
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return retValue;

        ThePilot thePilot = (ThePilot)pilot;
        retValue = thePilot.getLastParsedSource();
        return retValue;
    }

    /**
     * Enables or disables saving of the last parsed source in the current pilot.
     * @param state true to enable saving of the last parsed source,
     * false to disable it.
     */
    public void saveLastParsedSource(boolean state) {
        Pilot pilot = getPilot();

        if ((pilot == null) || !(pilot instanceof ThePilot))
            return;

        ThePilot thePilot = (ThePilot)pilot;
        thePilot.saveLastParsedSource(state);
    }

    public void clearCache() {
        // Loading must stop before the cache is unloaded. StormBase.unload is static, so it may
        // affect other browser instances.
        htmlWait();
        StormBase.unload();
    }

    /**
     * Returns whether HtmlBrowser is actually visible on the screen.
     */
    public boolean isShowing() { return iceBrowserContainer.isShowing(); }

    public void setNeedTransform(boolean state) { }

    /**
     * htmlAppend
     * Starts loading a new document from the given stream, using the document base
     * string as its location.  If the document is already shown and the encoding is
     * not forced, the page is reloaded at its current scroll position instead.
     * With a forced encoding and the default style enabled, the content is treated
     * as XML.
     * @param inputStream Stream composed of all information that needs to
     * be parsed in the pilot/viewport.
     * @param mimeType mime type associated with the inputStream.
     * @param encoding Ignored.
     * @param forceEncoding true to force the encoding on the pilot.
     */
    public void htmlAppend(InputStream inputStream, String mimeType, String encoding, boolean forceEncoding) {
        URL currURL = null;

        //See if the current pilot is already displaying the desired document.
        try {
            // documentBase must be set, through setDocumentBaseString, to a valid URL. If it is
            // not, the exception is printed, currURL stays null, and the content loads with no
            // location.
            currURL = new URL(documentBase);
            Pilot pilot = getPilot();

            // forceEncoding is never passed to the pilot as false, so a forced state stays on
            // until reload clears it.
            if (forceEncoding && (pilot != null) && (pilot instanceof ThePilot))
                ((ThePilot)pilot).setForcedEncoding(true);

            // Appending the page that is already shown, with no forced encoding, reloads it and
            // keeps the scroll position. A null pilot throws here and is caught, so loading goes
            // on as a new document.
            if (!forceEncoding && currURL.equals(pilot.getCurrentLocationURL())) {
                Point scrollPos = pilot.getScrollPosition(new Point());
                pilot.setPreScrollPosition(scrollPos.x, scrollPos.y);
                reload();
                return;
            }
        }
        catch (Exception e) {e.printStackTrace();}
        urlString = documentBase;
        // Only when the encoding is forced and the default style is on is the content relabeled as
        // XML, so the transform in a() runs. Example: "text/html; charset=UTF-8" becomes
        // "text/xml; charset=UTF-8".
        if (forceEncoding && defaultStyleEnabled) {
            String extra = "";
            if (mimeType != null) {
                int index = mimeType.indexOf((int)';');
                if (index > 0)
                    extra = mimeType.substring(index);
            }
            mimeType = "text/xml" + extra;
        }
        ContentLoader cl = new ContentLoader(currURL, inputStream, mimeType);
        htmlWait();
        renderContent(cl, viewportId);
    }

    public void htmlAppend(InputStream inputStream, String mimeType) {
        htmlAppend(inputStream, mimeType, null, false);
    }

    /**
     * htmlAppend
     * Simpler version of <code>htmlAppend</code> that just takes in a string
     * message and directly displays it.
     * @param message The string can be text/HTML message.
     */
    public void htmlAppend(String message) {
        // getBytes uses the platform default charset, and the charset named below is
        // file.encoding, so the bytes and the label agree.
        InputStream is = new ByteArrayInputStream(message.getBytes());
        String mime = null;
        String encoding = System.getProperty("file.encoding");
        ContentLoader cl;
        if (encoding == null)
            cl = new ContentLoader(null, is, "text/html");
        else
            cl = new ContentLoader(null, is, "text/html" + "; charset=" + encoding);
        htmlWait();
        renderContent(cl, viewportId);
    }

    /**
     * reportProblem
     * Displays a styled problem page with the given message and an optional
     * description and solution.
     * @param message The problem text; may contain HTML.
     * @param description The description text, or null.
     * @param solution The solution text, or null.
     */
    public void reportProblem(String message, String description,
                              String solution) {
        StringBuffer buffer = new StringBuffer(4096);

        buffer.append("<style type=\"text/css\">");
        buffer.append(lineSeparator);
        buffer.append(defaultStyle);
        buffer.append(lineSeparator);
        buffer.append("</style>");
        buffer.append("<body><div class=\"message\"><h1 class=\"problem\">");
        buffer.append(lineSeparator);
        buffer.append(MessageStrings.getString(ResIndex.Problem));
        buffer.append(lineSeparator);
        buffer.append("</h1><p>");
        buffer.append(lineSeparator);
        // message, description and solution are inserted without escaping, so HTML in them is
        // rendered as markup.
        buffer.append(message);
        buffer.append(lineSeparator);
        buffer.append("</p>");
        if (description != null) {
            buffer.append(lineSeparator);
            buffer.append("<h2 class=\"description\">");
            buffer.append(lineSeparator);
            buffer.append(MessageStrings.getString(ResIndex.Description));
            buffer.append(lineSeparator);
            buffer.append("</h2><p>");
            buffer.append(lineSeparator);
            buffer.append(description);
            buffer.append(lineSeparator);
            buffer.append("</p>");
        }
        if (solution != null) {
            buffer.append(lineSeparator);
            buffer.append("<h2 class=\"solution\">");
            buffer.append(lineSeparator);
            buffer.append(MessageStrings.getString(ResIndex.Action));
            buffer.append(lineSeparator);
            buffer.append("</h2><p>");
            buffer.append(lineSeparator);
            buffer.append(solution);
            buffer.append(lineSeparator);
            buffer.append("</p>");
        }
        buffer.append(lineSeparator);
        buffer.append("</div></body>");

        String mainMessage = buffer.toString();
        htmlAppend(mainMessage);
    }

    public void reportProblem(String message) {
        reportProblem(message, null, null);
    }

    /**
     * htmlWait
     * Waits while content or images are still loading.  The first time through it
     * stops loading, then it sleeps one second at a time, at most five times.
     */
    public void htmlWait() {
        int count = 0;
        // Waits at most about five seconds. stopLoading is called only on the first pass, and the
        // flags are cleared only by property events. Interruption ends the wait early and leaves
        // the interrupt flag cleared.
        while ((contentLoading || imagesLoading) && (count != 5)) {
            if (count++ == 0)
                stopLoading();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * htmlInterrupt
     * If you were in the middle of loading some page, and you want to bail
     * out of that and load the new page <code>htmlInterrupt</code> will do the
     * job for you. This call is not synchronous.
     */
    public void htmlInterrupt() { stopLoading(); }

    /**
     * Gets the id of the viewport for this object's associated view name.
     * @return The id of the associated viewport, or an empty string if there is none.
     * @see Viewport
     */
    public String getViewportId() {
        Viewport vp = findViewportByName(viewportName);
        if (vp != null)
            return vp.getId();
        return "";
    }

    /**
     * Gets the current Pilot for this viewer.  It does this by first trying to obtain the
     * active viewport.  If it fails to do so, it tries to get the viewport associated
     * with this object.
     * @see #getActiveViewport()
     */
    public Pilot getPilot() {
        // The active viewport comes first. Both fallbacks look up by name, and the first one
        // passes the id as a name, which matches only if the id and the name are the same.
        Viewport vp = getActiveViewport();
        if (vp == null) // the active viewport may be null
            vp = findViewportByName(viewportId);
        if (vp == null)
            vp = findViewportByName(viewportName);
        if (vp != null)
            return vp.getPilot();
        return null;
    }

    public void handleEvent(Event evt) {
        DOMEvent event = (DOMEvent)evt;
        // lastEventTarget is reset on every event.
        lastEventTarget = null;

        switch (event.getTypeId()) {
        // Type 25 is the context menu event. Every other event, such as mouseup, updates the Copy
        // menu state.
        case 25: // context menu event
            showContextMenu((DOMUIEvent)event);
            break;

        default:
            updateCopyMenuState();
        }
    }

    public void renderContent(String url, String postData, String viewportName) {
        HelpViewer viewer = HelpSystem.getHelpViewer();
        // A URL the help viewer cannot normalize shows the error page against the help base
        // instead of loading.
        String theUrl = viewer.getNormalizedUrl(url);
        if (theUrl == null)
            showErrorPage(viewer.getHelpBase(), url);
        else
            super.renderContent(theUrl, postData, viewportName);
    }

    /**
     * Hook from StormBase that runs before content is handed to the pilot. Here XML content is
     * turned into HTML when Xalan is present and the default style is on.
     */
    protected void loadContent(ContentLoader loader, Viewport viewport) {
        String mime = loader.getContentType();
        if (mime != null) {
            if ((mime.indexOf("text/xml") != -1) ||
                (mime.indexOf("application/xml") != -1)) {
                if (xalanAvailable && defaultStyleEnabled) {
                    InputStream is = loader.getInputStream();
                    if (!is.markSupported())
                        is = new BufferedInputStream(is);
                    // The mark spans the whole stream, so the original bytes can be replayed after
                    // a failed transform. This can buffer the entire document in memory.
                    is.mark(Integer.MAX_VALUE);
                    DefaultTransform transform = DefaultTransform.getDefaultTransform();
                    InputStream input = transform.getTransformedStream(is, loader.getLocation());
                    //If we failed to perform the transformation, reset.
                    if (input == is) {
                        try {is.reset();} catch (Exception e) {}
                        loader.setInputStream(is);
                    }
                    //If we succeeded, set the output as the new input. It is HTML and is loaded
                    //as HTML, since with an XML type the pilot builds a plain XML tree.
                    else {
                        ContentLoader html = new ContentLoader(loader.getURLConnection(), "text/html");
                        html.setInputStream(input);
                        loader = html;
                        Pilot pilot = getPilot();
                        if ((pilot != null) && (pilot instanceof ThePilot)) {
                            ThePilot thePilot = (ThePilot)pilot;
                            // Transformed output is read in the encoding the transform reports,
                            // and that encoding is forced so the pilot does not guess another.
                            thePilot.setEncoding(transform.getXmlEncoding());
                            thePilot.setForcedEncoding(true);
                        }
                    }
                }
            }
        }
        super.loadContent(loader, viewport);
    }

    /**
     * Disposes of this HtmlBrowser object.
     */
    public void dispose() {
        // Loading is stopped and the search disposed before the base dispose releases the
        // viewport.
        htmlWait();
        searchCancel();
        super.dispose();
    }

    /**
     * get the Exception out of the PropertyChangeEvent.
     *
     * @param pce A PropertyChangeEvent object that is containing an event that has a
     *            ContentLoader object as an old value.
     */
    public Exception getException(PropertyChangeEvent pce) {
        ContentLoader cl = (ContentLoader)pce.getOldValue();
        if (cl != null)
            return cl.getException();
        return null;
    }

    /**
     * get the Exception message out of the PropertyChangeEvent.
     *
     * @param pce A PropertyChangeEvent object that is containing an event that has a
     *            ContentLoader object as an old value.
     */
    public String getExceptionMessage(PropertyChangeEvent pce) {
        ContentLoader cl = (ContentLoader)pce.getOldValue();
        // Assumes that a non-null loader holds an exception; a loader without one throws
        // NullPointerException here.
        if (cl != null)
            return cl.getException().toString();
        return MessageStrings.getString(ResIndex.LoadingError);
    }

    /**
     * Actions associated with any PropertyChangEvent types that are thrown.  This method
     * is invoked whenever a Pilot or IceBrowser property is changed and the propertyChange
     * signal is sent out to all listening objects.
     *
     * @param pce The event that sent with setting the associated pilot property.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        String name = pce.getPropertyName();

        // "focus" is compared from the literal side, so a null name is safe only in this first
        // test; the later tests call name.equals.
        if ("focus".equals(name)) {
            if ("gained".equals(pce.getNewValue())) {
                Viewport vp = (Viewport)pce.getSource();
                setActiveViewport(vp);
            }
        }
        else if (name.equals("title")) {
            Object title = pce.getNewValue();
            setDocumentTitle(title.toString());
        }
        else if (name.equals("location")) {
            String newLocation = pce.getNewValue().toString();
            // An empty location keeps the previous urlString, so the status bar is never blanked
            // by a location event.
            if (newLocation.length() == 0)
                newLocation = urlString;
            updateStatus(newLocation);
            updateControlStates();
            urlString = newLocation;
            statusText = urlString;
        }
        else if (name.equals("statusLine")) {
            statusText = pce.getNewValue().toString();
            if (statusText.equals(""))
                statusText = urlString;
            updateStatus(statusText);
        }
        else if (name.equals("contentRendering")) {
            Object value = pce.getNewValue();
            String newLoad = value.toString();

            if (newLoad.equals("begin")) {
                contentLoading = true;
                // DOM listeners are registered on each new render, for the pilot of the viewport
                // that sent the event.
                registerDomListeners(((Viewport)pce.getSource()).getPilot());
            }
            else if (newLoad.equals("end")) {
                Pilot pilot = getPilot();
                if ((pilot != null) && (pilot instanceof ThePilot))
                    ((ThePilot)pilot).getRealEncoding();

                contentLoading = false;
            }
        }
        else if (name.equals("outstandingImages")) {
            Object value = pce.getNewValue();
            String imgLoad = value.toString();

            // Only "1" and "0" change the flag, so other counts leave the image state as it was.
            if (imgLoad.equals("1"))
                imagesLoading = true;
            else if (imgLoad.equals("0"))
                imagesLoading = false;
        }
        else if (name.equals("contentLoading")) {
            String value = pce.getNewValue().toString();

            if (value.equals("begin")) {
                contentLoading = true;
                imagesLoading = false;
            }
            else if (value.equals("stop")) {
                contentLoading = false;
                imagesLoading = false;
            }
            else if (value.equals("error")) {
                contentLoading = false;
                imagesLoading = false;
                statusText = "";
                if (browserController != null) {
                    Throwable e = getException(pce);
                    // I/O failures replace the page with an error message. Other failures only
                    // flash the message in the status bar, and statusText is then cleared. Nothing
                    // is shown when no controller is set.
                    if (e instanceof IOException) {
                        Object[] subst = new Object [] {e.getLocalizedMessage()};
                        String result = MessageFormat.format(MessageStrings.getString(ResIndex.UnableToOpenLocation), subst);
                        htmlAppend(result);
                        updateControlStates();
                    }
                    else {
                        statusText = getExceptionMessage(pce);
                        updateStatus();
                        statusText = "";
                    }
                }
            }
        }
    }

    public void stopLoading() { stopLoading(viewportName); }

    /**
     * Returns true if the PropertyChangeEvent's source is this Viewport.
     */
    public static boolean isMyView(PropertyChangeEvent pe) {
        // viewportName is static, so every HtmlBrowser uses the same viewport name, and this check
        // cannot tell one instance from another.
        return ((Viewport)pe.getSource()).getName().equals(viewportName);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removePropertyChangeListener(listener, viewportName);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(listener, viewportName);
    }

    public void setDefaultStyleEnabled(boolean value) {
        defaultStyleEnabled = value;
    }

    private void registerDomListeners(Pilot pilot) {
        if ((pilot != null) && (pilot instanceof ThePilot)) {
            ThePilot thePilot = (ThePilot)pilot;
            // Persistent listeners stay across documents. Registering again on a later "begin" for
            // the same pilot may add duplicates.
            thePilot.addPersistentDOMEventListener("mouseup", this, false);
            thePilot.addPersistentDOMEventListener("contextmenu", this, false);
        }
    }

    public void initBrowserController(BrowserController control) {
        this.browserController = control;
        // The browser listens to its own viewport, and this wiring drives the loading flags that
        // htmlWait waits on; without a controller those flags never change.
        addPropertyChangeListener(this, viewportName);
    }

    private void detectXalan() {
        try {
            Class.forName("org.apache.xalan.xslt.XSLTProcessor");
            xalanAvailable = true;
        }
        catch (ClassNotFoundException cnfe) {
        }
    }

    public void initBrowser(Container topLevel, boolean defaultStyleEnabled) {
        iceBrowserContainer = topLevel;
        this.defaultStyleEnabled = defaultStyleEnabled;

        setCallback(this);
        // At creation time we need an initial/empty viewport.
        // There will always be exactly one.
        clearContent("text/html", viewportName);
        Viewport vp = findViewportByName(viewportName);
        viewportId = vp.getId();

        // Caches the starting encoding of the empty page so getEncoding has a value when no pilot
        // is present.
        encoding = getEncoding();

        detectXalan();

        // Initialize all of the AbstractActionItems
        reloadAction = new AbstractAction(MessageStrings.getString(ResIndex.ReloadAction)) {
            public void actionPerformed(ActionEvent e) { reload(); }
        };
        backAction = new AbstractAction(MessageStrings.getString(ResIndex.BackAction)) {
            public void actionPerformed(ActionEvent e) { goBack(); }
        };
        forwardAction = new AbstractAction(MessageStrings.getString(ResIndex.ForwardAction)) {
            public void actionPerformed(ActionEvent e) { goForward(); }
        };
        copyAction = new AbstractAction(MessageStrings.getString(ResIndex.CopyAction)) {
            public void actionPerformed(ActionEvent e) { copy(); }
        };
        selectAllAction = new AbstractAction(MessageStrings.getString(ResIndex.SelectAllAction)) {
            public void actionPerformed(ActionEvent e) { selectAll(); }
        };
        printAction = new AbstractAction(MessageStrings.getString(ResIndex.PrintAction)) {
            public void actionPerformed(ActionEvent e) { printDoc(); }
        };

        // Build the context menu.
        contextMenu.add(copyAction);
        contextMenu.add(selectAllAction);
        contextMenu.addSeparator();
        contextMenu.add(backAction);
        contextMenu.add(forwardAction);
        contextMenu.addSeparator();
        contextMenu.add(reloadAction);
        contextMenu.add(printAction);
    }

    /**
     * Base URL string of the document that is passed to htmlAppend.
     */
    private String documentBase;

    /**
     * Maintains the string value for the current URL of the viewer.
     */
    private String urlString;

    private String searchText;
	private Font browserFont;

    private Vector searchList;
    private Search search;
    private boolean imagesLoading;
    private boolean contentLoading;
    private String encoding;
    private boolean defaultStyleEnabled = true;

    public Container iceBrowserContainer;

    private String statusText;
    private String documentTitle;
    private Font proportionalFont;
    private String lastEventTarget;

    /**
     * Viewport's id, for implementing reuse of a single one.
     */
    private String viewportId;

    /**
     * Name of the viewport used by this browser.
     */
    private static String viewportName = "JBUILDER";

    /**
     * Provides the status bar functionality for the viewer.
     */
    private BrowserController browserController;

    /**
     * Place of the last search.  It is reset to 0 when a new search text is entered.
     */
    private int searchPosition;

    /**
     * Buffer allocated in the constructor.
     */
    private byte buffer[];
}
