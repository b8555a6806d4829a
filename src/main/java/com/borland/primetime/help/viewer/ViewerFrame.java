package com.borland.primetime.help.viewer;

import com.borland.primetime.help.scanner.HelpScanner;
import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main help viewer component. The ViewerFrame serves as a
 * container window for all the other viewer components. It contains a
 * HelpMenu at the top; a
 * NavPanel to its left, which contains contents,
 * index, and search tabs; and a content area on the right containing
 * all pages from the help JAR files. This class also acts as a central
 * control point for the help viewer system. It shuttles link updates between
 * the HtmlBrowser and the
 * NavPanel's TocTree,
 * synchronizes the TOC tree selections with the the currently viewed page,
 * and passes control of the viewer JVM to a CommandThread2.
 */
public class ViewerFrame extends JFrame implements BrowserController {

    /** Id string for protocol when sent to an external viewer process */
    public static final String READY = new String("HelpViewerReady");

    // window creation/control
    private static boolean exitOnClose = HelpSystem.useExternalProcess;

    /**
     * When true, initializeOnce() loads HelpNotFound.html from the help base right after setup.
     */
    private boolean showNotFoundPage;

    private String proportionalFontName = new String();
    private int maxBookmarkCount;
    private String bookList;
    private String helpBase;
    private BookmarkMap bookmarks;
    private int splitOffset;
    private Point framePosition;
    private Dimension frameSize;

    private JPanel browserPanel;
    private JPanel contentPanel;
    private JSplitPane splitPane;
    private JLabel statusLabel;

    private SearchAction searchAction;
    private BorderLayout borderLayout;

    private NavPanel navPanel;
    private HelpViewer helpViewer;
    private HelpMenu helpMenu;
    private HtmlBrowser browser;

    /** Maximum number of bookmarks to store/display in the bookmark menu */
    public static final int MAX_MENU_BOOKMARKS = 25;
    
    /** String id for a look-and-feel change request */
    public static final String LAF_CHANGE = new String("::laf:");

    /** String id for a viewer shutdown request */
    public static final String TERMINATE = new String("::0-0-0-Destruct-0");
    
    /** Default book list to display when in external process mode */
    public static final String DefaultBookList = new String("jbuilder");
    // The page a viewer opens when it is given none.
    public static final String DefaultStartPage = "ui/tips/quicktips.html";

    /**
     * Called by HtmlBrowser to note the character encoding set for the page just
     * loaded.  If possible, this causes the corresponding menu item to be selected.
     * @param encoding the Java-based character encoding set for the page just loaded.
     */
    public void setRealEncoding(String encoding) {
        helpMenu.selectEncodingMenu(encoding);
    }

    private int getSplitDividerLocation() {
        return splitPane.getDividerLocation();
    }

    /**
     * Negative offsets clamp to 0, and 0 means "no stored position", so the divider goes to 270
     * pixels. The default properties store 0, so a first run gets 270.
     */
    private void setSplitDividerLocation(int offset) {
        if( offset < 0 ) {
            offset = 0;
        }
        if( offset == 0 ) {
            splitPane.setDividerLocation(270);
        }
        else {
            splitPane.setDividerLocation(offset);
        }
    }

    private void setProportionalFont(Font font) {
        browser.setProportionalFont(font);
    }

    /**
     * Copies the live window geometry into the fields before writing, so the saved values match
     * what is on screen now. The font name and encoding are only written when present; a blank
     * encoding never overwrites the stored one.
     */
    private void saveProperties() {
        ViewerProperties props = ViewerProperties.getProperties();

        frameSize = getSize();
        framePosition = getLocation();
        splitOffset = getSplitDividerLocation();

        props.setFrameWidth(frameSize.width);
        props.setFrameHeight(frameSize.height);

        props.setFrameX(framePosition.x);
        props.setFrameY(framePosition.y);

        props.setFrameSplitOffset(splitOffset);
        props.setMaxMenuBookmarks(maxBookmarkCount);
        props.setBookmarks(bookmarks);

        Font proFont = browser.getBrowserFont();
        if( getProportionalFontName() != null ) {
            props.setFontName(getProportionalFontName());
        }
        props.setFontStyle(proFont.getStyle());
        props.setFontSize(proFont.getSize());
        String enc = browser.getEncoding();
        if( enc != null && enc.trim().length() > 0 ) {
            props.setEncoding(enc);
        }
        boolean printImages = false;
        // A browser without getPrintImage() throws NoSuchMethodError here, and false is saved
        // instead.
        try {
            printImages = browser.getPrintImage();
        }
        catch( NoSuchMethodError ex ) {
            System.out.println("ViewerFrame.storeProperties() " + ex);
        }
        props.setPrintImage(printImages);
        ViewerProperties.save();
    }

    /**
     * Requires browser to exist, so it must run after createComponents(). It is reached only
     * through initializeOnce().
     */
    private void applyProperties() {

        ViewerProperties props = ViewerProperties.getProperties();

        String fontName = props.getFontName();
        int fontStyle = props.getFontStyle();
        int fontSize = props.getFontSize();
        // getFontSize() and getFontStyle() are clamped to 4..36 and 0..3, so the Font always gets
        // values in those ranges.
        Font proFont = new Font(fontName, fontStyle, fontSize);
        browser.setBrowserFont(proFont);
        setProportionalFontName(fontName);

        // Listen for char encoding changes due to how the HtmlBrowser manages it
        browser.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("encoding")) {
                    setRealEncoding((String) e.getNewValue());
                }
            }
        });

        // The browser in use may not support print-image settings
        try {
            browser.setPrintImage(props.isPrintImage());
        } catch (NoSuchMethodError ex) {
            System.out.println("ViewerFrame.init() " + ex);
        }
    }

    /**
     * helpViewer is assigned first because initializeOnce() treats a non-null helpViewer as
     * "already set up".
     */
    private void setupViewer() throws Exception {
        helpViewer = HelpSystem.getHelpViewer();

        // Initialize help key processor
        searchAction = new SearchAction();

        // F3 starts a search
        splitPane.registerKeyboardAction(searchAction, KeyStroke.getKeyStroke(114, 0), 1);

        // setup the HelpMenu
        helpMenu.setViewerFrame(this);
        helpMenu.setMaxMenuBookmarks(maxBookmarkCount);

        // setup the NavPanel
        navPanel = new NavPanel(this);

        // Layout window
        splitPane.setLeftComponent(navPanel);
        splitPane.setRightComponent(contentPanel);

        // show status
        showStatusBar(true);
    }

    // This method called once
    private void createComponents() throws Exception {
        helpMenu = (HelpMenu) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            HelpMenu.class.getName());
        splitPane = (JSplitPane) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            JSplitPane.class.getName());
        statusLabel = (JLabel) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            JLabel.class.getName());
        contentPanel = (JPanel) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            JPanel.class.getName());
        browserPanel = (JPanel) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            JPanel.class.getName());
        borderLayout = (BorderLayout) ClassLoadFallback.instantiateBean(this.getClass().getClassLoader(),
            BorderLayout.class.getName());
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        // A single space gives the label a text line's height even before the first status update.
        statusLabel.setText(" ");
        contentPanel.setLayout(borderLayout);
        contentPanel.setDoubleBuffered(false);
        contentPanel.add(statusLabel, BorderLayout.SOUTH);
        contentPanel.add(browserPanel, BorderLayout.CENTER);
        browserPanel.setLayout(borderLayout);
        browserPanel.setDoubleBuffered(false);

        // The saved encoding becomes the one pages are read with when they name none. The browser
        // reads it when it is created, below.
        String encoding = ViewerProperties.getProperties().getEncoding();
        if (encoding != null && encoding.trim().length() > 0) {
            System.setProperty("ice.pilots.html4.defaultEncoding", encoding);
            setRealEncoding(encoding);
        }
        BrowserConfig.setBrowserProperties();

        // Created after BrowserConfig.setBrowserProperties() and after browserPanel has its
        // layout.
        browser = new HtmlBrowser(browserPanel, this);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(3);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        setJMenuBar(helpMenu);
        
        // Refreshes the whole frame when the UIManager look-and-feel property changes. The name is
        // compared without case.
        UIManager.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
                if( e.getPropertyName().equalsIgnoreCase("lookandfeel") ) {
                    SwingUtilities.updateComponentTreeUI(ViewerFrame.this);
                }
            }
        });
    }

    private void loadWindowState() {
        ViewerProperties props = ViewerProperties.getProperties();
        frameSize = new Dimension();
        framePosition = new Point();

        frameSize.width = props.getFrameWidth();
        frameSize.height = props.getFrameHeight();

        framePosition.x = props.getFrameX();
        framePosition.y = props.getFrameY();

        splitOffset = props.getFrameSplitOffset();

        maxBookmarkCount = props.getMaxMenuBookmarks();
        bookmarks = props.getBookmarks();
    }

    /**
     * Saves the viewer state and closes the window. In standalone mode
     * this terminates the JVM.
     */
    protected void close() {
        if( HelpScanner.getScanner() != null ) {
            // do not dispose while HelpSystem is still scanning
            return;
        }
        saveProperties();
        if (exitOnClose) {
                System.exit(0);
        }
        browser.close();
        browser = null;
        helpViewer = null;
        dispose();
    }


    /**
     * Loads the specified location into the browser pane.
     * @param url URL to load, absolute or relative to the application's helpbase directory.
     */
    protected void gotoUrl(final String url) {
        // Navigation is queued on the event thread, so show() makes the window visible before the
        // page load starts. navPanel is checked because setup may have failed and left it null.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                browser.gotoLocation(url);
                getContentPane().requestFocus();
                if (navPanel != null)
                    navPanel.homeButton.requestFocus();
            }
        });
    }

    /**
     * Called in response to window events. In particular, this method
     * detects the window-closing event and calls close().
     */
    protected void processWindowEvent(WindowEvent e) {
        // With JFrame's default close operation the super call already hides the window, so an
        // early return from close() leaves it hidden but not disposed.
        super.processWindowEvent(e);
        if( e.getID() == WindowEvent.WINDOW_CLOSING ) {
            close();
        }

    }

    //--------------------------- support routines ---------------------------


    /**
     *  Gets proportional font name implied in the font used throughout browser instance
     *
     * @return Name of the selected proportional font
     */
    protected String getProportionalFontName() {
        return proportionalFontName;
    }


    /**
     *  Sets proportional font name implied in the font used throughout browser instance
     *
     * @param name Name of the selected proportional font
     */
    protected void setProportionalFontName(String name) {

        proportionalFontName = name;
    }


    /**
     * Update current page information in status line of the viewer
     * @param sRef String to display in status label
     */
    public void updateStatus(String sRef) {
        statusLabel.setText(sRef);
        // A minimum width of 0 stops a long status text from forcing the content panel wider. The
        // current minimum height is kept.
        statusLabel.setMinimumSize(new Dimension(
            0, statusLabel.getMinimumSize().height));
    }


    /**
     * Shows or hides the status line in the viewer UI for the current page.
     * @param showStatus boolean to flag visibility : true = show, false = no show
     */
    protected void showStatusBar(boolean showStatus) {
        // Adding the label again moves it rather than duplicating it, because a component belongs
        // to one container at a time.
        if( showStatus ) {
            contentPanel.add(statusLabel, BorderLayout.SOUTH);
        }
        else {
            contentPanel.remove(statusLabel);
        }
        contentPanel.updateUI();
    }


    /**
     * Enables or disables the copy menu item.
     */
    public void updateCopyMenuState(boolean isEnable) {
        helpMenu.updateCopyMenuState(isEnable);
    }


    /**
     * Update the back/forward button state.
     * @param enableBack flag for back state : true = enabled, false = disabled
     * @param enableForward flag for forward state : true = enabled, false = disabled
     */
    public void updateControlStates(boolean enableBack, boolean enableForward) {
        // navPanel is null until initializeOnce() has run. helpMenu always exists after
        // construction.
        if( navPanel != null ) {
            navPanel.setBackForwardEnabled(enableBack, enableForward);
        }
        // Enable/disable Back and Forward menu items
        helpMenu.updateMenuStates(enableBack, enableForward);

    }

    /**
     * Returns the current list of bookmarked pages. This routine returns
     * a reference to the actual BookmarkMap in use by the system from the
     * ViewerProperties.
     * @return BookmarkMap containing current set of bookmarks.
     */
    protected BookmarkMap getBookmarks() {
        // Returns the live map, not a copy. Changes reach disk at the next saveProperties().
        return bookmarks;
    }

    /**
     * Returns the viewer's HelpViewer.
     */
    public HelpViewer getHelpViewer() {
        return helpViewer;
    }

    /**
     * Returns the viewer's HtmlBrowser.
     */
    protected HtmlBrowser getBrowser() {
        return browser;
    }

    /**
     * Sets the list of help book to be used/viewed.
     * @param list comma-separated list of help books to be used.
     * */
    protected void setBookList(String list) {
        bookList = list;
    }

    /**
     * Returns the list of help book being used/viewed.
     */
    protected String getBookList() {
        return bookList;
    }

    /**
     * Sets the viewer support files root directory. In particular,
     * this routine sets the 'help base' directory, which is the location
     * where all the support file (gifs, other docs) that supply the look
     * and layout of the help system are located.
     * @param base path to the directory.
     */
    protected void setHelpBase(String base) {
        // Backslashes become '/' and a trailing '/' is added, so "C:\help" becomes "C:/help/". A
        // null base throws NullPointerException.
        helpBase = base.replace('\\', '/');
        if (!helpBase.endsWith("/"))
            helpBase += '/';
    }

    /**
     * Returns the path to the help support files directory.
     */
    protected String getHelpBase() {
        return helpBase;
    }



    /**
     * Clears all selections in the contents tree.
     */
    protected void clearTocSelection() {
        navPanel.clearTocSelection();
    }

    // find among installed lnf which contain name, ignoring case.
    private static String findLookAndFeel(String name) {
        UIManager.LookAndFeelInfo[] laf = UIManager.getInstalledLookAndFeels();
        for(int i = 0;i < laf.length;i++){
            if(laf[i].getName().toLowerCase().indexOf(name.toLowerCase()) > -1) {
                return laf[i].getClassName();
            }
        }
        return name;
    }


    /**
     * Creates a standalone help viewer main method, allowing the viewer to
     * be started in its own JVM.
     */
    public static void main(String[] args) {
        System.setSecurityManager(new AvoidSecurity());
        
        Class lnfClass = null;
        // Arguments by position are look-and-feel, help base, book list, then start page. Each one
        // is optional, and a missing one keeps its default.
        if (args.length > 0) {
            String lnfName = findLookAndFeel(args[0]);
            try {
                lnfClass = ClassLoadFallback.loadClass(lnfName);
            } catch (ClassNotFoundException ex) {
            }
        }
        if (lnfClass != null) {
            try {
                UIManager.setLookAndFeel((LookAndFeel) lnfClass.newInstance());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Instance a viewer frame
        String helpBase = "";
        String bookList = DefaultBookList;
        String pageUrl = DefaultStartPage;
        if (args.length > 1) {
            helpBase = args[1];
            // The help database is opened from the default help base, so it must be this one.
            if (helpBase.length() > 0) {
                HelpSystem.setDefaultHelpBase(helpBase);
            }
        }
        if (args.length > 2) {
            bookList = args[2];
        }
        if (args.length > 3) {
            pageUrl = args[3];
        }

        ViewerFrame.exitOnClose = true;
        ViewerFrame viewer = new ViewerFrame(null);
        viewer.setHelpBase(helpBase);
        viewer.setBookList(bookList);

        // instantiates the listener which reads commands from standard input
        CommandThread2 cmdThread = new CommandThread2();
        cmdThread.setIn(System.in);
        cmdThread.setViewer(viewer);	//gives the CommandThread2 an idea of
        //what viewer it's associated with
        cmdThread.start();

        // The start page keeps its #anchor, so the page opens at that place.
        viewer.show(pageUrl);
        // Ensure the navpanel is set to the page's "home" location
        if (viewer.navPanel != null) {
            viewer.navPanel.changeListener.stateChanged(null);
        }
        // Printed last, after the window is shown, to tell the parent process the viewer is ready.
        System.out.println(READY);

    }

    /**
     * Creates a help viewer instance. This method allows client code to start the
     * help viewer inside a client-supplied Frame. Once created, the viewer can
     * be shown using the show() method.
     * @param parent Frame to host the viewer UI
     * @param helpBase String representation of the path to the help file
     * @param bookList comma-delimited list of book names
     * @param startPage String representation of the page to show
     * <p>
     * Here is a sample code snippet used to launch the viewer in 'stand-alone' mode.
     * <OL>
     * <LI><PRE><CODE> // Create a frame to host the viewer
     * <LI>Frame f = new JFrame();  <LI>// instance the help viewer inside it, and... <LI>ViewerFrame vf =
     * ViewerFrame.createViewerFrame(new JFrame(), "/jbuilder/user/help/", "usergui, general", "ui/tips/quicktips.html");
     * <LI>// show the viewer;
     * <LI>vf.show();
     * </CODE></PRE>
     * </OL>
     * @see ViewerFrame#show(String)
     */
    public static ViewerFrame createViewerFrame(Frame parent,
            String helpBase, String bookList, String startPage) {

        // null and "" both become "". bookList and startPage fall back to the same defaults as
        // main().
        if (helpBase == null || helpBase.equals("")) {
            helpBase = "";
        }

        if (bookList == null || bookList.equals("")) {
            bookList = DefaultBookList;
        }

        if (startPage == null || startPage.equals("")) {
            startPage = DefaultStartPage;
        }

        // instance viewer
        ViewerFrame viewer = new ViewerFrame(parent);
        // load up parameters
        viewer.setHelpBase(helpBase);
        viewer.setBookList(bookList);
        // show starting page
        viewer.show(startPage);
        if (viewer.navPanel != null) {
            viewer.navPanel.changeListener.stateChanged(null);
        }
        return viewer;
    }

    /**
    * Passes a URL to the viewer and shows it. This method initializes
    * the viewer components and UI if they are not already initalized,
    * passes it the supplied URL, and shows the UI
    */
    public void show(String relPath) {
        // Setup must finish before the URL is queued and the window shown. A deiconify follows so
        // a minimized viewer comes back to the front.
        initializeOnce();
        gotoUrl(relPath);
        super.show();
        // restore the window if it is iconified
        if (getState() == JFrame.ICONIFIED) {
                setState(JFrame.NORMAL);
        }
    }

    private void showWindow() {
        super.show();
    }

    /**
     * Window state is loaded before it is applied, and applyProperties() needs the browser that
     * the constructor created. Any exception is printed and the window is still shown, possibly
     * without setup.
     */
    private void initializeOnce() {
        // setup the viewer
        if( helpViewer == null ) {
            try {
                loadWindowState();
                setupViewer();
                applyProperties();
                setSize(frameSize);
                setLocation(framePosition);
                setSplitDividerLocation(splitOffset);
                setIconImage(
                    (new ImageIcon(ClassLoadFallback.findResource(this.getClass(), "image/help.gif"))).
                    getImage());
                if( showNotFoundPage ) {
                    browser.gotoLocation("file:///" + getHelpBase() + "HelpNotFound.html");
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Constructs an instance of the viewer and creates its components.
     */
    public ViewerFrame(Frame viewerParent) {
        // Temporary value; loadWindowState() replaces it with the stored, clamped count.
        maxBookmarkCount = ViewerFrame.MAX_MENU_BOOKMARKS;

        setTitle(MessageStrings.getString(ResIndex.JBuilderHelp));

        setHelpBase("");
        setBookList(DefaultBookList);

        // Failures are only printed, so a frame may be returned with some components missing.
        try {
            createComponents();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }



    /**
     *	An action that can be used to handle the keystroke
     *  to activate the search.
     */
    public class SearchAction extends AbstractAction {

        // Action Constructors
        SearchAction() {
            super("Search");
        }

        public void actionPerformed(ActionEvent e) {
            // Passing null starts a search with no preset text.
            browser.searchFor(null);
        }
    }

    // Allow anything
    private static class AvoidSecurity extends SecurityManager {

        public void checkSecurityAccess(String target) {
        }

        public void checkMemberAccess(Class clazz, int which) {
        }

        public void checkSetFactory() {
        }

        public void checkPackageDefinition(String pkg) {
        }

        public void checkPackageAccess(String pkg) {
        }

        public void checkPermission(Permission perm, Object context) {
        }

        public void checkPermission(Permission perm) {
        }

        public void checkAwtEventQueueAccess() {
        }

        public void checkSystemClipboardAccess() {
        }

        public void checkPrintJobAccess() {
        }

        public boolean checkTopLevelWindow(Object window) {
            return true;
        }

        public void checkPropertyAccess(String key, String def) {
        }

        public void checkPropertyAccess(String key) {
        }

        public void checkPropertiesAccess() {
        }

        public void checkMulticast(InetAddress maddr, byte ttl) {
        }

        public void checkMulticast(InetAddress maddr) {
        }

        public void checkAccept(String host, int port) {
        }

        public void checkListen(int port) {
        }

        public void checkConnect(String host, int port, Object context) {
        }

        public void checkConnect(String host, int port) {
        }

        public void checkDelete(String file) {
        }

        public void checkWrite(String file) {
        }

        public void checkWrite(FileDescriptor fd) {
        }

        public void checkRead(String file, Object context) {
        }

        public void checkRead(String file) {
        }

        public void checkRead(FileDescriptor fd) {
        }

        public void checkLink(String lib) {
        }

        public void checkExec(String cmd) {
        }

        public void checkExit(int status) {
        }

        public void checkAccess(ThreadGroup g) {
        }

        public void checkAccess(Thread t) {
        }

        public void checkCreateClassLoader() {
        }

        public AvoidSecurity() {
        }
    }
}
