/*
 * Acts as the applet stub, the applet context and a silent fallback audio clip for one applet
 * shown inside a pilot's panel. configure works out the document base and code base from the
 * content loader, builds or shares a class loader, instantiates the applet and starts a handler
 * thread. Lifecycle requests (INIT, STOP, DESTROY, DISPOSE, SHOW_DOCUMENT, LOAD_COMPLETE) go onto
 * a linked FIFO guarded by queueLock, and that thread runs them in order, so applet callbacks
 * happen off the caller's thread. The loaded, initialized, running, destroyed and aborted flags
 * gate each command, and once aborted is set the handler stops taking commands.
 */
package ice.pilots.applet;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DElement;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JViewport;

class AppletHost implements AudioClip, AppletContext, AppletStub {
    /**
     * Command codes carried by PilotCommand and dispatched by the switch in runHandler; LOAD is
     * accepted there but does nothing.
     */
    private static final int SHOW_DOCUMENT = 10;
    private static final int LOAD_COMPLETE = 9;
    private static final int LOAD_FAILED = 8;
    private static final int RESTART = 7;
    private static final int QUIT = 6;
    private static final int DESTROY = 5;
    private static final int STOP = 4;
    private static final int START = 3;
    private static final int INIT = 2;
    private static final int LOAD = 1;
    private static final int DISPOSE = 0;
    private URL codeBase;
    private URL documentBase;
    /**
     * Static, so setupClassLoader runs for one host at a time across all hosts, and each sibling's
     * archiveUrls and classLoader are read and written under the same lock.
     */
    private static final Object loaderLock = new Object();
    /**
     * The code base followed by the resolved archive entries; siblings compare it element by
     * element to decide whether they can share a class loader.
     */
    private URL[] archiveUrls;
    private ClassLoader classLoader;
    /**
     * Used by the one-argument showDocument and later mapped to a viewport id by resolveTarget.
     */
    private String defaultTarget = "_self";
    private String appletClass;
    private Applet applet;
    private Container container;
    ThePilot pilot;
    /**
     * putParameter stores keys trimmed and lowercased, but configure replaces the whole table with
     * the loader's own table, whose keys stay as the loader gave them.
     */
    private Hashtable parameters = new Hashtable();
    /**
     * The streams applets keep in this context, by key.
     */
    private Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();
    private boolean aborted;
    private boolean destroyed;
    private boolean running;
    private boolean initialized;
    private boolean loaded;
    /**
     * Singly linked through PilotCommand.next: enqueueCommand appends at the tail and takeCommand
     * removes from the head, and both ends are null when the queue is empty.
     */
    private PilotCommand queueTail;
    private PilotCommand queueHead;
    private final Object queueLock = new Object();
    private Thread handlerThread;
    private boolean ready = true;
    private boolean ignoreResize = false;

    /**
     * Walks the component tree depth first and sets the mode on each JViewport it reaches, without
     * descending below a JViewport; runHandler calls it after init for lightweight applets.
     */
    private void applyScrollMode(Container c, int scrollMode) {
        if (c instanceof JViewport) {
            JViewport port = (JViewport) c;
            port.setScrollMode(scrollMode);
        }
        else {
            Component[] children = c.getComponents();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof Container) {
                    applyScrollMode((Container) children[i], scrollMode);
                }
            }
        }
    }

    /**
     * The AudioClip methods do nothing, which makes this host a silent clip that getAudioClip can
     * return when no real clip can be made.
     */
    public void stop() {}

    public void play() {}

    public void loop() {}

    /**
     * This method is required by java.applet.AppletContext
     *
     */
    public void showStatus(String msg) {
        // Status text is published as a "statusLine" property change on the pilot, with a null old
        // value.
        pilot.firePropertyChange("statusLine", null, msg);
    }

    /**
     * This method is required by java.applet.AppletContext
     * <p/>
     * <p>The request is queued and carried out later by the handler thread.</p>
     *
     *
     * @param _url
     * @param _target
     */
    public void showDocument(URL _url, String _target) {

        // decouple the rendering from the calling applet thread
        this.enqueueCommand(new PilotCommand(SHOW_DOCUMENT, _url, _target));

    }

    /**
     * @param _url
     * @see java.applet.AppletContext#showDocument(java.net.URL, java.lang.String)
     */
    public void showDocument(URL _url) {
        this.showDocument(_url, this.defaultTarget);
    }

    /**
     * Finds and returns the applets hosted by the sibling viewports
     * of this applet's viewport.
     * An applet is returned even if it hasn't started running yet.
     *
     * @return an enumeration of the applets in this context.
     */
    public Enumeration getApplets() {
        // Children of the parent of this pilot's viewport include this host's own viewport, so the
        // result also holds this applet once it is loaded; siblings whose applet is still null are
        // skipped.
        Vector applets = new Vector();
        Enumeration pageViewChildren = this.pilot.
                getPilotContext()
                .findViewportByName(this.pilot.getViewportId())
                .getParent()
                .getChildren();

        while (pageViewChildren.hasMoreElements()) {
            Viewport childView = (Viewport) pageViewChildren.nextElement();
            Pilot childPilot = childView.getPilot();

            if (childPilot != null && childPilot instanceof ThePilot) {
                Applet applet = ((ThePilot) childPilot).getApplet();
                if (applet != null) {
                    applets.addElement(applet);
                }
            }
        }
        return applets.elements();
    }


    /**
     * Finds and returns the applet in this applet <i>context</i>
     * whose viewport has the given name.
     *
     * @param name an applet name
     * @return the applet with the given name,
     *         or null if not found;
     *         if the name is null it returns this host's applet.
     */
    public Applet getApplet(String name) {
        // A null name short-circuits to this host's applet, which may itself be null before
        // loading.
        if (name == null) {
            return this.currentApplet();
        }

        Enumeration pageViewChildren = this.pilot.
                getPilotContext()
                .findViewportByName(this.pilot.getViewportId())
                .getParent()
                .getChildren();

        while (pageViewChildren.hasMoreElements()) {
            Viewport childView = (Viewport) pageViewChildren.nextElement();
            Pilot childPilot = childView.getPilot();

            if (childPilot != null && childPilot instanceof ThePilot) {
                ThePilot applet = (ThePilot) childPilot;
                // Compared with equals, so the match is case-sensitive, and the first sibling
                // whose "name" property matches wins.
                String applDefinedName = (String) applet.getPilotContext().getViewportProperty("name");
                if ((applDefinedName != null) && applDefinedName.equals(name)) {
                    return applet.getApplet();
                }
            }
        }
        return null;
    }


    public Image getImage(URL url) {
        Image im = null;
        // Returns null until setupClassLoader has set a class loader; after that the default
        // Toolkit loads the image.
        if (classLoader != null) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            im = tk.getImage(url);
        }

        return im;
    }

    public AudioClip getAudioClip(URL url) {
        // Tried in order: the installed callback, then sun.applet.AppletAudioClip by reflection,
        // then this host as a silent clip.
        AudioClipCallback callback = ThePilot.getAudioClipCallback();
        if (callback != null) return callback.getAudioClip(url);
        try {
            Class clazz = Class.forName("sun.applet.AppletAudioClip");
            Constructor cno = clazz.getConstructor(new Class[]{Class.forName("java.net.URL")});
            AudioClip ac = (AudioClip) cno.newInstance(new Object[]{url});
            return ac;
        }
        catch (Exception e) {}
        return this;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        // resize requests are not acted upon
        if (this.ignoreResize) return;
    }

    public String getParameter(String name) {
        // The name is lowercased to match the stored keys; a null name throws
        // NullPointerException, and values that are not strings read as null.
        Object value = parameters.get(name.toLowerCase());
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public boolean isActive() {
        return running;
    }

    /**
     * This method is required by java.applet.AppletContext
     * <p/>
     * <p>A null stream removes the key.</p>
     */
    public void setStream(String key, InputStream stream) throws IOException {
        if (stream == null) {
            streams.remove(key);
        }
        else {
            streams.put(key, stream);
        }
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    /**
     * Iterates the live key set of a Hashtable, so calling setStream while iterating can make the
     * iterator fail fast.
     */
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    void setDefaultTarget(String target) {
        defaultTarget = target;
    }

    private void resetState() {}

    void putParameter(String key, String value) {
        // Parameters can only be added before INIT completes; the key is trimmed and lowercased so
        // getParameter finds it.
        if (!initialized) {
            parameters.put(key.trim().toLowerCase(), value);
        }
    }

    private synchronized void interruptLoader() {
        showStatus("Interrupting applet loader thread");
    }

    /**
     * Builds the URL list as the code base plus each archive entry resolved against it. For
     * example, "a.jar, b.jar" becomes "a.jar  b.jar", giving 2 tokens and a list of 3: base,
     * base+a.jar and base+b.jar. An entry that fails to resolve leaves its slot null.
     */
    private void setupClassLoader(URL baseURL, String archive) throws IOException {
        synchronized (loaderLock) {
            URL[] archiveUrls;
            if (archive != null) {

                // Archive entries may be separated by commas or whitespace.

                StringTokenizer st = new StringTokenizer(archive.replace(',', ' '));
                int count = st.countTokens();

                // create the entire list of urls (code base plus archive list)

                archiveUrls = new URL[count + 1];
                archiveUrls[0] = baseURL;

                if (count > 0) {
                    while (st.hasMoreTokens() && count > 0) {
                        String entry = st.nextToken();
                        try {
                            // The index counts up as count goes down: with 2 entries, the first
                            // lands at 3-2=1 and the second at 3-1=2.
                            archiveUrls[archiveUrls.length - count] = new URL(baseURL, entry);
                        }
                        catch (Exception e) {
                            // Ignore
                        }
                        count--;
                    }
                }
            }
            else {
                archiveUrls = new URL[1];
                archiveUrls[0] = baseURL;
            }

            PilotContext context = pilot.getPilotContext();
            Viewport target = context.findViewportByName(pilot.getViewportId());

            // Reuse the class loader of a sibling applet that was set up
            // with the same list of URLs.

            Enumeration children = target.getParent().getChildren();
            loopChildren : while (children.hasMoreElements()) {
                Viewport pageViewChild = (Viewport) children.nextElement();
                if (pageViewChild == target) {
                    continue loopChildren;
                }

                Pilot childPilot = pageViewChild.getPilot();
                if (!(childPilot instanceof ThePilot)) {
                    continue loopChildren;
                }

                AppletHost policy = ((ThePilot) childPilot).host;
                if (policy == null) {
                    continue loopChildren;
                }

                URL[] childUrls = policy.archiveUrls;
                if (childUrls == null) {
                    continue loopChildren;
                }
                if (childUrls.length != archiveUrls.length) {
                    continue loopChildren;
                }

                // Walks the lists from last to first, and any unequal entry moves on to the next
                // sibling.
                for (int i = childUrls.length; i-- != 0;) {
                    if (!archiveUrls[i].equals(childUrls[i])) {
                        continue loopChildren;
                    }
                }

                // A match shares both the sibling's loader and its URL array, so later siblings
                // compare equal against this host too.
                classLoader = policy.classLoader;
                this.archiveUrls = childUrls;
                break;
            }

            // When no sibling matched, the pilot context creates a fresh loader over this host's
            // list.
            if (null == this.classLoader) {
                this.classLoader = context.createURLClassLoader(archiveUrls);
                this.archiveUrls = archiveUrls;
            }
        }
    }


    private void attachApplet() {
        // The embedded view holder of the pilot's viewport is cast to DAppletElement and receives
        // the applet instance; nothing happens when there is no holder.
        DAppletElement target = ((DAppletElement) DElement.getEmbeddedViewHolder(pilot.getPilotViewport()));
        if (target != null) {
            target.setApplet(applet);
        }
    }


    private void loadApplet() {
        // Establish a class loader from the code base and archive list,
        // then load and instantiate the applet class.
        if (loaded) {
            return;
        }
        aborted = false;
        destroyed = false;

        try {
            String archive = null;
            if (parameters != null) {
                // Read from the raw parameters table, so it is found only under the lowercase key
                // "archive".
                archive = (String) parameters.get("archive");
            }

            setupClassLoader(getCodeBase(), archive);

        }
        catch (IOException e) {
            aborted = true;
            showStatus("Error: IO Error creating ClassLoader");
            postCommand(LOAD_COMPLETE);
            return;
        }

        // Turns a file-like name into a class name, for example "pkg/Foo.class" into "pkg.Foo" and
        // "Foo.java" into "Foo"; configure has usually removed the path and a .class suffix
        // already.
        if (appletClass == null) {
            aborted = true;
        }
        else if (appletClass.endsWith(".class")) {
            appletClass = appletClass.substring(0, appletClass.length() - 6).replace('/', '.');
        }
        else if (appletClass.endsWith(".java")) {
            appletClass = appletClass.substring(0, appletClass.length() - 5).replace('/', '.');
        }
        else {
            appletClass = appletClass.substring(0, appletClass.length()).replace('/', '.');
        }

        try {
            // Instantiated through the no-argument constructor, then attached to the page element
            // before the stub is set.
            applet = (Applet) (classLoader.loadClass(appletClass).newInstance());
            attachApplet();

            // Thread.interrupted also clears the flag; an interrupt during loading throws away the
            // new instance and marks the load aborted.
            if (Thread.interrupted()) {
                aborted = true;
                applet = null;
                showStatus("killed");
                return;
            }
        }
        catch (ThreadDeath e) {
            aborted = true;
            showStatus("load: killed");
            return;
        }
        catch (Error e) {
            aborted = true;
            e.printStackTrace();
            showStatus("load: error: " + e.getMessage());
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            aborted = true;
            showStatus("load: error loading " + appletClass);
            return;
        }
        finally {
            // Runs on every path, including the returns inside the catch blocks, so LOAD_COMPLETE
            // is always queued, ahead of any INIT.
            postCommand(LOAD_COMPLETE);
        }

        // Reached only on success; setting loaded is what lets a later INIT proceed.
        applet.setStub(this);
        loaded = true;
    }


    /**
     * Runs only for STOP; the applet is hidden before its stop() is called, and a host that is not
     * running just reports it.
     */
    private void stopApplet() {
        if (!running) {
            showStatus("Stop: applet not running.");
            return;
        }
        applet.setVisible(false);

        applet.stop();
        running = false;

        showStatus("Applet stopped.");
    }

    /**
     * Maps HTML target names to viewport ids. With the pilot viewport V, its parent P and P's
     * parent G: "_self" or null gives P's id, "_parent" gives G's id (or P's if G is absent), and
     * other names pass through unchanged, as they also do when V or P is missing.
     */
    private final String resolveTarget(String target) {

        if (target == null) {
            target = "_self";
        }

        Viewport view = pilot.getPilotViewport();

        if (view == null) {
            return target;
        }

        Viewport parent = view.getParent();

        if (parent == null) {
            return target;
        }

        if (target.equals("_self")) {
            return parent.getId();
        }

        if (target.equals("_parent")) {
            if (parent.getParent() != null) {
                parent = parent.getParent();
            }
            return parent.getId();
        }
        else {
            return target;
        }
    }

    /**
     * Runs on the handler thread until it gets a null command, sees aborted, is interrupted, or
     * handles QUIT, a successful DISPOSE or ThreadDeath; other exceptions and errors are logged
     * and the loop goes on.
     */
    void runHandler() {
        for (;;) {
            PilotCommand command;
            try {
                // wait for command
                command = this.takeCommand();

                // if invalid one - possible quit or dispose
                if (command == null) {
                    return;
                }
                // Checked again after the wait, because DISPOSE or a failed load may have set the
                // flag.
                if (aborted) {
                    return;
                }
            }
            catch (InterruptedException ex) {
              return;
            }
            
            try {
                switch (command.type) {
                    case LOAD:
                        // no action
                        break;
                    case INIT:
                        if (initialized) {
                            break;
                        }
                        if (!loaded) {
                            showStatus("init: applet not loaded.");
                            break;
                        }
                        // The container stays hidden while the applet is added and initialised,
                        // and it becomes visible only in START after start() returns.
                        container.setVisible(false);
                        container.add(applet, BorderLayout.CENTER);
                        container.validate();
                        applet.init();
                        
                        if (JComponent.isLightweightComponent(applet)) {
                            applyScrollMode(applet, JViewport.SIMPLE_SCROLL_MODE);
                        }
                        initialized = true;

                        // an initialised applet is started right away
                    case START:
                        // A START on its own needs a finished INIT, and a repeated START while
                        // running is ignored.
                        if (!initialized) {
                            showStatus("Start: applet <" + appletClass + "> not initialized.");
                            break;
                        }

                        if (running) {
                            break;
                        }
                        applet.start();
                        container.validate();
                        container.setVisible(true);
                        running = true;
                        showStatus("Applet <" + appletClass + "> started.");

                        break;
                    case STOP:stopApplet();
                        break;
                    case DESTROY:
                        // Only an initialised applet is destroyed; running is cleared here even if
                        // an earlier STOP did nothing.
                        if (!initialized) {
                            showStatus("Destroy: applet not stopped.");
                            break;
                        }
                        applet.setVisible(false);
                        applet.destroy();
                        running = false;
                        destroyed = true;
                        showStatus("Applet destroyed.");
                        break;
                    case QUIT:
                        return;
                    case DISPOSE:
                        // Requires a prior DESTROY; setting aborted makes takeCommand return null
                        // afterwards, and the return ends the thread.
                        if (!destroyed) {
                            showStatus("Dispose: applet not destroyed.");
                            break;
                        }
                        loaded = false;
                        running = false;
                        aborted = true;
                        showStatus("Applet disposed.");
                        return;

                    case LOAD_COMPLETE:
                        showStatus( "Applet Loading Completed");
                        break;

                    case SHOW_DOCUMENT:
                        // The target is resolved on the handler thread, then the URL string is
                        // rendered into the viewport with that id.
                        String target = this.resolveTarget(command.target);
                        this.pilot.getPilotContext()
                                .renderContent(command.url.toString(), null, target);
                        break;
                }
            }
            catch (ThreadDeath e) {
                e.printStackTrace();
                return;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            catch (Error e) {
                // log and keep handling commands
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits in 100 ms slices, so aborted is noticed even without a notify. Once aborted is set it
     * wins over any queued commands, which are then never handed out.
     */
    private PilotCommand takeCommand() throws InterruptedException {
        synchronized (queueLock) {

            // poll until a command arrives or loading was aborted
            while (queueTail == null && !aborted) {
                queueLock.wait(100L);
            }

            if (aborted) return null;

            PilotCommand command = queueHead;
            queueHead = command.next;
            if (queueHead == null) {
                queueTail = null;
            }

            return command;
        }
    }

    /**
     * Appends at the tail and wakes the waiting handler; callers on any thread may post.
     */
    private void enqueueCommand(PilotCommand command) {

        synchronized (queueLock) {
            if (queueTail == null) {
                queueHead = command;
            }
            else {
                queueTail.next = command;
            }
            queueTail = command;
            queueLock.notify();
        }
    }

    private void postCommand(int command) {
        this.enqueueCommand(new PilotCommand(command));
    }

    /**
     * No thread is started once the applet is initialised; the thread is named after the class,
     * for example "Foo-handler". If loading had aborted, its first takeCommand returns null and it
     * ends at once.
     */
    private void startHandler() {
        if (initialized) return;
        handlerThread = new Thread(new Runnable() {
            public void run() {
                runHandler();
            }
        }, appletClass + "-handler");
        handlerThread.start();

    }

    /**
     * The order matters: DESTROY sets destroyed, which DISPOSE requires, and STOP first lets the
     * applet stop before it is destroyed.
     */
    void shutdown() {
        postCommand(STOP);
        postCommand(DESTROY);
        postCommand(DISPOSE);
    }

    void requestInit() {
        postCommand(INIT);
    }

    void configure(ContentLoader cl) {
        Hashtable table = cl.getParams();
        parameters = table;
        appletClass = cl.getLocation();
        URL url = null;
        int i = appletClass.lastIndexOf('/');
        if (i > 0) {
            appletClass = appletClass.substring(i + 1);
        }

        if (table != null) {
            String docBase = (String) table.get("docbase");
            if (docBase != null) {
                try {
                    documentBase = new URL(docBase);
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }

        if (documentBase == null) {
            url = cl.getURL();
            documentBase = url;
        }

        if (appletClass.endsWith(".class") || appletClass.endsWith(".CLASS")) {
            appletClass = appletClass.substring(0, appletClass.lastIndexOf('.'));
        }

        if (table != null) {
            String codeBaseStr = (String) table.get("codebase");
            if (codeBaseStr != null) {
                if (!codeBaseStr.endsWith("/")) {
                    codeBaseStr = codeBaseStr + '/';
                }
                try {
                    codeBase = new URL(documentBase, codeBaseStr);
                }
                catch (java.net.MalformedURLException e) {
                    codeBase = null;
                }
            }
        }

        if (codeBase == null) {
            codeBase = documentBase;
            String file = codeBase.getFile();
            if (!file.endsWith("/")) {
                i = file.lastIndexOf('/');
                if (i >= 0) {
                    file = file.substring(0, i + 1);
                    try {
                        codeBase = new URL(codeBase, file);
                    }
                    catch (java.net.MalformedURLException e) {
                        // ignore -- leave codeBase as is.
                    }
                }
            }
        }

        // Loading comes before the handler starts, so the handler finds LOAD_COMPLETE already
        // queued.
        loadApplet();
        startHandler();
    }

    Applet currentApplet() {
        return applet;
    }

    /**
     * The container is the pilot's BorderLayout panel; INIT adds the applet to its center.
     */
    public AppletHost(ThePilot pilot, Container container) {
        this.pilot = pilot;
        this.container = container;
    }
}
