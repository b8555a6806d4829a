/*
 * Base type for a content handler shown in a viewport: nearly every hook has an empty or null
 * default, so a subclass overrides only what it supports. init stores the PilotContext that the
 * final accessors and firePropertyChange go through, so it must run before them. The location
 * getters chain down to getBaseLocation, which returns null here.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

public abstract class Pilot {
    protected int zoom = 256;
    protected PilotContext context;

    public void setPreScrollPosition(int x, int y) {}
    public void setScrollPosition(int x, int y) {}
    public Point getScrollPosition(Point p) { return null; }
    public void applySnapshot(Object snapshot) {}
    public Object getSnapshot() { return null; }
    public DynamicObject getDocumentObject() { return null; }
    public Object execDynamicMethodOnWindow(DynamicObject here,
	String methodName, Object[] args, DynEnv externEnv) {
	// The NOT_FOUND marker, not null, reports that the window has no such member.
	return DynamicObject.NOT_FOUND;
    }
    public int setDynamicValueOnWindow(DynamicObject here, String name,
				       Object value, DynEnv externEnv) {
	return 0;
    }
    public Object getDynamicValueOnWindow(DynamicObject here, String name) {
	return DynamicObject.NOT_FOUND;
    }
    public ice.storm.StormPrinter createPrinter() { return null; }
    public Component createComponent() { return null; }
    public void resume() { }
    public void suspend() { }
    public void modifiedByScript() { }
    public void stopLoading() { }
    public void gotoRef(String ref) { }
    public void parse(ContentLoader inputStream) throws IOException { }
    public void clear(String mimetype) { }
    public boolean isDetached() { return false; }

    public int getZoom() {
	return zoom;
    }
    public void setZoom(int zoom) {
	this.zoom = zoom;
    }
    final public Viewport getPilotViewport() {
	// The context is used without a null check, so calling this before init throws
	// NullPointerException.
	return context.findViewportByName(context.getViewportId());
    }

    final public String getViewportId() {
	return context.getViewportId();
    }

    final public void firePropertyChange(String property, Object oldValue, Object newValue) {
	// The field is read once into a local so the check and the call use the same context; before
	// init the event is dropped.
	PilotContext c = context;
	if (c != null)
	    c.firePropertyChange(property, oldValue, newValue);
    }

    /**
       This PilotContext object creates the environment where this
       Pilot lives. It allows to access other viewports.
     */
    final public PilotContext getPilotContext() {
	return context;
    }

    /**
     * Retrieve the base URL of this document.
     * returns the base URL of this document, or null if not known.
     */
    public URL getBaseLocation() {
        return null;
    }

    /**
     * Retrieve the current location of this document.
     */
    public String getCurrentLocation() {
	// With the default getBaseLocation this yields null; overriding getBaseLocation alone makes
	// both this and getCurrentLocationURL report that URL.
	URL url = getCurrentLocationURL();
	return (url != null) ? url.toString() : null;
    }

    /**
     * Retrieve the current URL of this document.
     */
    public URL getCurrentLocationURL() {
	return getBaseLocation();
    }

    public void dispose() { }

    public void init(PilotContext context, String name) {
        // Stores the context that getPilotViewport, getViewportId, getPilotContext and
        // firePropertyChange rely on.
        this.context = context;
    }
}
