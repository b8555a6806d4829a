package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.net.URL;

import javax.swing.JPanel;

/**
 * The PilotContext StormBase gives each viewport. It also runs the viewport's loads, each on a
 * thread of its own.
 */
class ViewportContext implements PilotContext {

    final StormBase storm;
    final Viewport viewport;

    /** "loading", "done", "stopped" or "error". */
    volatile String state = "done";

    /** The thread of the latest load. */
    private volatile LoadThread loader;

    /**
     * A viewport without a container whose parent has one (a frame) gets a panel of its own in the
     * parent's container.
     */
    ViewportContext(StormBase storm, Viewport viewport) {
        this.storm = storm;
        this.viewport = viewport;
        Viewport parent = viewport.getParent();
        // Only a viewport with no container of its own, under a parent that has one, gets the
        // panel.
        if (viewport.getContainer() == null && parent != null && parent.getContainer() != null) {
            Container c;
            // The panel is Swing only when the toolkit name is exactly "swing"; any other name
            // gives an AWT panel.
            if ("swing".equals(storm.getComponentToolkitName())) {
                c = new JPanel();
            } else {
                c = new Panel();
            }
            c.setLayout(new ViewportLayoutManager(viewport));
            viewport.setContainer(c);
            // The panel is added to the parent's container on the thread that makes the context.
            parent.getContainer().add(c);
        }
    }

    /**
     * Starts loading the content on a new thread, which calls StormBase.loadContent.
     */
    void load(ContentLoader cl) {
        // The state is "loading" before the thread starts, so it is never seen as "done" from an
        // older value.
        state = "loading";
        LoadThread t = new LoadThread(cl);
        // loader is set before start, so the finally block of the new thread finds itself the
        // latest load.
        loader = t;
        t.start();
    }

    /**
     * True on the thread of a load of this context that has been stopped.
     */
    boolean isLoadStopped() {
        Thread t = Thread.currentThread();
        // The owner check keeps a stopped load thread of another context from answering for this
        // one.
        return t instanceof LoadThread && ((LoadThread) t).owner() == this
            && ((LoadThread) t).stopped;
    }

    private class LoadThread extends Thread {
        private final ContentLoader cl;
        volatile boolean stopped;

        LoadThread(ContentLoader cl) {
            super("Loader " + viewport.getId());
            this.cl = cl;
        }

        ViewportContext owner() {
            return ViewportContext.this;
        }

        public void run() {
            boolean ok = false;
            // The context is begun on the load thread and always restored, also when loading
            // throws.
            Object saved = StormBase.beginContext();
            try {
                storm.loadContent(cl, viewport);
                // ok stays false when loadContent throws or the loader records an exception, which
                // gives "error" unless the load was stopped.
                ok = cl.getException() == null;
            } finally {
                StormBase.restoreContext(saved);
                // A load replaced by a newer one leaves the state to the newer load.
                if (loader == this) {
                    state = stopped ? "stopped" : ok ? "done" : "error";
                }
            }
        }
    }

    /**
     * Stops the load in progress: its thread is told to stop and interrupted, and the pilot
     * stops loading.
     */
    void stopLoading() {
        Pilot pilot = viewport.getPilot();
        if (pilot != null) {
            // The pilot is told to stop even when no load thread is running.
            pilot.stopLoading();
        }
        LoadThread t = loader;
        // The state becomes "stopped" only while a load thread is alive; a finished load keeps its
        // state.
        if (t != null && t.isAlive()) {
            t.stopped = true;
            t.interrupt();
            state = "stopped";
        }
    }

    public String getViewportId() {
        return viewport.getId();
    }

    public Viewport findViewportByName(String name) {
        if (viewport.getId().equals(name)) {
            return viewport;
        }
        return storm.findViewportByName(name);
    }

    /**
     * "viewport" "ready" also lays out and repaints the container of the whole viewport tree, in
     * which this viewport may just have got a frame panel or a component. That is done later on the
     * event thread: an iframe's viewport gets ready while the page's layout makes its painter, and
     * laying out the page again inside that layout would leave the painter in a dropped box.
     */
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        storm.firePropertyChange(new PropertyChangeEvent(viewport, property, oldValue, newValue));
        if ("viewport".equals(property) && "ready".equals(newValue)) {
            Viewport top = viewport;
            while (top.getParent() != null) {
                top = top.getParent();
            }
            final Container c = top.getContainer();
            if (c != null) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        c.validate();
                        c.repaint();
                    }
                });
            }
        }
    }

    /**
     * A lightweight pilot is painted by its container, any other by its component.
     */
    public void refresh() {
        // A lightweight pilot has no component of its own to repaint.
        if (viewport.getPilot() instanceof LPilot) {
            Container c = viewport.getContainer();
            if (c != null) {
                c.repaint();
            }
        } else {
            Component c = viewport.getPilotComponent();
            if (c != null) {
                c.repaint();
            }
        }
    }

    public void renderContent(String location, String contentType, String target) {
        storm.renderContent(location, contentType, resolveTarget(target));
    }

    private String resolveTarget(String target) {
        // A null, empty or "_self" target means this viewport.
        if (target == null || target.length() == 0 || target.equals("_self")) {
            return viewport.getId();
        }
        if (target.equals("_parent") || target.equals("_top")) {
            // These targets always resolve, to this viewport when there is no parent.
            return viewport.findViewportInTreeByName(target).getId();
        }
        return target;
    }

    public void renderContent(ContentLoader loader, String viewportId, boolean fully) {
        if (fully) {
            storm.renderContentFully(loader, viewportId);
        } else {
            storm.renderContent(loader, viewportId);
        }
    }

    public void clearContent(String contentType, String viewportId) {
        storm.clearContent(contentType, viewportId);
    }

    public boolean configureViewport(Viewport template) {
        return storm.configureViewport(template, getViewportId());
    }

    public void addViewportChild(Viewport child) {
        // The child must be added first: the new context's constructor reads the parent and its
        // container to make the frame panel.
        viewport.addChild(child);
        child.setPilotContext(new ViewportContext(storm, child));
        // StormBase learns of the child only once it has its context.
        storm.addViewport2(child);
    }

    public Container getContainer() {
        return viewport.getContainer();
    }

    public Scripter getScripter(String language) {
        return storm.getScripter(language);
    }

    public Object getViewportProperty(String name) {
        return viewport.getProperty(name);
    }

    public boolean isMimeTypeEnabled(String mimeType) {
        return storm.isMimeTypeEnabled(mimeType);
    }

    public boolean isStopRequested() {
        return viewport.isStopRequested();
    }

    public void becameActive() {
        storm.setActiveViewport(viewport);
    }

    public ClassLoader createURLClassLoader(URL[] urls) {
        return storm.getURLClassLoaderFactory().createURLClassLoader(urls);
    }
}
