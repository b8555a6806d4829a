package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One node of the tree of windows and frames: a pilot with its component, the container the
 * component is shown in, properties and property change listeners.
 *
 * <p>
 * The id of a viewport is its name: the name given to the constructor, or a generated one.
 * Renaming a viewport changes its id, and fires "nameChange".
 *
 * <p>
 * A viewport that shows a frameset keeps the frameset grid (see beginFrameset); its children are
 * the frames, laid out in that grid by ViewportLayoutManager.
 */
public class Viewport {

    protected Pilot pilot;
    protected Component pilotComponent;
    protected Container container;

    PropertyListenerSet propertyListeners = new PropertyListenerSet();

    private String id;
    private Viewport parent;
    /** The children, or null while there are none. */
    private Vector children;
    private Hashtable properties = new Hashtable();
    private PilotContext pilotContext;

    /** The frameset grid shown, or null. */
    private Frameset frameset;
    /** The grid that children are added to, between beginFrameset and endFrameset. */
    private Frameset openFrameset;

    private static int idCounter = 0;
    /**
     * Serves both as the lock for idCounter and as the key of the context view in DynEnv.
     */
    private static final Object contextViewKey = new Object();

    /**
     * A frameset grid. Its cells, in row-major order, are Viewports and nested Framesets. A length
     * type is 0 for pixels, 1 for percent and 2 for a relative length ("*").
     */
    static class Frameset {
        int[] colLengths, colTypes, rowLengths, rowTypes;
        Vector cells = new Vector();
        Frameset outer;
    }

    public Viewport() {
        this(null);
    }

    /**
     * @param name the name, and id, of the viewport; null for a generated one.
     */
    public Viewport(String name) {
        if (name == null) {
            // The counter is static, so the lock is static too; the first unnamed viewport gets
            // "_viewport1".
            synchronized (contextViewKey) {
                name = "_viewport" + (++idCounter);
            }
        }
        id = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    /**
     * The event is fired only once a pilot context is set. The ids of other viewports are not
     * checked for a clash.
     */
    public void setName(String name) {
        String old = id;
        id = name;
        if (pilotContext != null) {
            pilotContext.firePropertyChange("nameChange", old, name);
        }
    }

    /*
     * The tree
     */

    public Viewport getParent() {
        return parent;
    }

    /**
     * The children, or null when there are none.
     */
    public Enumeration getChildren() {
        // The field is read once, so a removeChildren on another thread cannot null it between the
        // check and the use.
        Vector c = children;
        return c != null ? c.elements() : null;
    }

    public int getChildrenCount() {
        Vector c = children;
        return c != null ? c.size() : 0;
    }

    /**
     * The child at the index, or null.
     */
    public Viewport getChildByIndex(int index) {
        Vector c = children;
        if (c == null || index < 0 || index >= c.size()) {
            return null;
        }
        return (Viewport) c.elementAt(index);
    }

    /**
     * The child with the id, or null.
     */
    public Viewport findImmediateChild(String name) {
        Viewport[] all = childArray();
        for (int i = 0; i < all.length; i++) {
            // A null name never matches; child ids must not be null.
            if (all[i].id.equals(name)) {
                return all[i];
            }
        }
        return null;
    }

    /**
     * This viewport or the descendant with the id, or null.
     */
    public Viewport findViewportByName(String name) {
        // A null name gives null, since id is never compared equal to null.
        if (id.equals(name)) {
            return this;
        }
        Viewport[] all = childArray();
        for (int i = 0; i < all.length; i++) {
            Viewport found = all[i].findViewportByName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks the name up in the whole tree this viewport belongs to. The targets "_self",
     * "_parent" and "_top" give this viewport, its parent (or itself when it has none) and the
     * root.
     */
    public Viewport findViewportInTreeByName(String name) {
        // The name must not be null.
        if (name.equals("_self")) {
            return this;
        }
        if (name.equals("_parent")) {
            return parent != null ? parent : this;
        }
        Viewport root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        if (name.equals("_top")) {
            return root;
        }
        return root.findViewportByName(name);
    }

    /**
     * The first child whose property key has the value, or null.
     */
    public Viewport getImmediateChildWithProperty(Object key, Object value) {
        Viewport[] all = childArray();
        for (int i = 0; i < all.length; i++) {
            // The value must not be null; a child without the property never matches.
            if (value.equals(all[i].getProperty(key))) {
                return all[i];
            }
        }
        return null;
    }

    /**
     * Adds this viewport and all its descendants to the vector.
     */
    public void getViewAndAllChildren(Vector all) {
        all.addElement(this);
        Viewport[] children = childArray();
        for (int i = 0; i < children.length; i++) {
            children[i].getViewAndAllChildren(all);
        }
    }

    /**
     * A copy of the children, which another thread may replace meanwhile.
     */
    private Viewport[] childArray() {
        Vector c = children;
        if (c == null) {
            return new Viewport[0];
        }
        // Locking the vector keeps its size and contents unchanged while they are copied.
        synchronized (c) {
            Viewport[] all = new Viewport[c.size()];
            c.copyInto(all);
            return all;
        }
    }

    /**
     * Adds a child. A child that holds a frameset is a template made by a pilot for
     * PilotContext.configureViewport: this viewport then takes over the template's frameset grid
     * and its children, instead of the template itself.
     */
    public synchronized void addChild(Viewport child) {
        // The template's children vector is taken over, not copied, and the children held before
        // are dropped without being disposed. The template itself is never added.
        if (child.frameset != null) {
            frameset = child.frameset;
            children = child.children;
            Viewport[] all = childArray();
            for (int i = 0; i < all.length; i++) {
                all[i].parent = this;
            }
            return;
        }
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
        child.parent = this;
        // Inside an open frameset the child also becomes the next cell of the grid.
        if (openFrameset != null) {
            openFrameset.cells.addElement(child);
        }
    }

    /**
     * Disposes the children, after telling StormBase that they go, and drops the frameset grid.
     */
    public void removeChildren() {
        Vector old;
        // The children are detached under the lock, but disposed outside it, so disposing does not
        // hold this viewport's lock.
        synchronized (this) {
            old = children;
            children = null;
            frameset = null;
            openFrameset = null;
        }
        if (old == null) {
            return;
        }
        for (int i = 0; i < old.size(); i++) {
            Viewport child = (Viewport) old.elementAt(i);
            PilotContext ctx = child.getPilotContext();
            // StormBase is told before the child is disposed, while the child is still whole.
            if (ctx instanceof ViewportContext) {
                ((ViewportContext) ctx).storm.removeViewport2(child);
            }
            // A frame's own container was added to this viewport's container.
            Container c = child.container;
            // Only a container still placed in this viewport's container is taken out.
            if (c != null && container != null && c.getParent() == container) {
                container.remove(c);
            }
            child.dispose();
        }
    }

    /**
     * The first viewport, going down through first children, that does not show a frameset.
     */
    public Viewport getFirstNonFramesetChild() {
        Viewport vp = this;
        Viewport first;
        // A frameset without children ends the walk at that viewport.
        while (vp.frameset != null && (first = vp.getChildByIndex(0)) != null) {
            vp = first;
        }
        return vp;
    }

    /*
     * Framesets
     */

    /**
     * Starts a frameset grid. Children added until the matching endFrameset fill its cells row by
     * row; a frameset begun inside it fills the next cell.
     */
    public synchronized void beginFrameset(int[] colLengths, int[] colTypes,
                                           int[] rowLengths, int[] rowTypes) {
        Frameset fs = new Frameset();
        fs.colLengths = colLengths;
        fs.colTypes = colTypes;
        fs.rowLengths = rowLengths;
        fs.rowTypes = rowTypes;
        // A nested frameset takes the next cell of the one open; outer lets endFrameset return to
        // it.
        if (openFrameset != null) {
            openFrameset.cells.addElement(fs);
            fs.outer = openFrameset;
        } else {
            frameset = fs;
        }
        openFrameset = fs;
    }

    public synchronized void endFrameset() {
        // An endFrameset without a matching beginFrameset is ignored.
        if (openFrameset != null) {
            openFrameset = openFrameset.outer;
        }
    }

    Frameset getFrameset() {
        return frameset;
    }

    /*
     * Pilot, container and context
     */

    public Pilot getPilot() {
        return pilot;
    }

    /**
     * Makes the pilot's component and adds it to the container, when there is one, on the event
     * thread.
     */
    public void setPilot(Pilot newPilot) {
        pilot = newPilot;
        // The component is made on the calling thread; only adding it is done on the event thread.
        pilotComponent = newPilot.createComponent();
        final Component comp = pilotComponent;
        final Container cont = container;
        // Without a container the component is made but not added here.
        if (comp != null && cont != null) {
            runOnEventThread(new Runnable() {
                public void run() {
                    cont.add(comp);
                    cont.validate();
                }
            });
        }
    }

    /**
     * Takes the component out of the container and disposes the pilot.
     */
    public void removePilot() {
        // Both fields are cleared before the component is removed and the pilot disposed.
        Pilot old = pilot;
        Component comp = pilotComponent;
        Container cont = container;
        pilot = null;
        pilotComponent = null;
        if (comp != null && cont != null) {
            // The component is removed on the calling thread, not on the event thread.
            cont.remove(comp);
        }
        if (old != null) {
            // StormBase is told about the pilot before the pilot is disposed.
            if (pilotContext instanceof ViewportContext) {
                ((ViewportContext) pilotContext).storm.removeScriptDriver2(old);
            }
            old.dispose();
        }
    }

    /**
     * Runs r at once on the event thread, otherwise waits until the event thread has run it.
     */
    private static void runOnEventThread(Runnable r) {
        // invokeAndWait cannot be called from the event thread itself, so r is run directly there.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                EventQueue.invokeAndWait(r);
            } catch (Exception ex) {
                // A failure or an interrupt is only printed; the caller goes on as if the
                // component had been added.
                ex.printStackTrace();
            }
        }
    }

    public Component getPilotComponent() {
        return pilotComponent;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public PilotContext getPilotContext() {
        return pilotContext;
    }

    public void setPilotContext(PilotContext pilotContext) {
        this.pilotContext = pilotContext;
    }

    /*
     * Properties and listeners
     */

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(Object key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void removeProperty(Object key) {
        properties.remove(key);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyListeners.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyListeners.removePropertyChangeListener(l);
    }

    public void removeAllPropertyChangeListeners() {
        propertyListeners.removeAll();
    }

    /*
     * Document and location
     */

    /**
     * The script object of the pilot's document, or null.
     */
    public DynamicObject getDocumentObject() {
        Pilot p = pilot;
        return p != null ? p.getDocumentObject() : null;
    }

    public URL getBaseURL() {
        Pilot p = pilot;
        return p != null ? p.getBaseLocation() : null;
    }

    public URL getLocationURL() {
        Pilot p = pilot;
        return p != null ? p.getCurrentLocationURL() : null;
    }

    /*
     * Loading
     */

    /**
     * True on the thread of a load of this viewport that has been stopped (StormBase stops the
     * load in progress before each new load). Other threads are never asked to stop.
     */
    public boolean isStopRequested() {
        PilotContext ctx = pilotContext;
        return ctx instanceof ViewportContext && ((ViewportContext) ctx).isLoadStopped();
    }

    /**
     * Disposes the children and the pilot, and drops the listeners and properties.
     */
    public void dispose() {
        // The children go before the pilot, and the listeners stay until both have been disposed.
        removeChildren();
        removePilot();
        removeAllPropertyChangeListeners();
        properties.clear();
    }

    /*
     * The viewport scripts run for on the current thread
     */

    /**
     * Sets the viewport that scripts on this thread run for, and returns the one set before.
     */
    public static Viewport setContextView(Viewport viewport) {
        // The value is kept per thread; the caller should restore the returned viewport when done.
        return (Viewport) DynEnv.setContextField(contextViewKey, viewport);
    }

    /**
     * The base URL of the viewport scripts on this thread run for, or null.
     */
    public static URL getContextViewBaseURL() {
        Viewport vp = (Viewport) DynEnv.getContextFieldOrNull(contextViewKey);
        return vp != null ? vp.getBaseURL() : null;
    }
}
