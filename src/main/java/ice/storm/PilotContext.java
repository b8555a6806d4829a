package ice.storm;

import java.awt.Container;
import java.net.URL;

/**
 * A pilot's handle on StormBase for the viewport the pilot lives in.
 */
public interface PilotContext {

    String getViewportId();

    Viewport findViewportByName(String name);

    /**
     * Fires an event whose source is the viewport to the listeners of the viewport, of its
     * parents and to the global ones.
     */
    void firePropertyChange(String property, Object oldValue, Object newValue);

    /**
     * Repaints what the pilot shows.
     */
    void refresh();

    /**
     * Loads the location into the target viewport: null, "" or "_self" for this one, "_parent",
     * "_top", or the name of another.
     */
    void renderContent(String location, String contentType, String target);

    /**
     * Loads the content into the viewport with the id; when fully, on this thread.
     */
    void renderContent(ContentLoader loader, String viewportId, boolean fully);

    void clearContent(String contentType, String viewportId);

    /**
     * Gives this viewport the frameset and frames of the template (see Viewport.addChild).
     *
     * @return false if the viewport could not be configured.
     */
    boolean configureViewport(Viewport template);

    /**
     * Adds a child viewport (an embedded object) to this viewport.
     */
    void addViewportChild(Viewport child);

    Container getContainer();

    /**
     * The scripter for the language, or null.
     */
    Scripter getScripter(String language);

    Object getViewportProperty(String name);

    boolean isMimeTypeEnabled(String mimeType);

    /**
     * True when the load running on this thread should stop.
     */
    boolean isStopRequested();

    /**
     * The pilot's viewport became the active one (it got the focus).
     */
    void becameActive();

    ClassLoader createURLClassLoader(URL[] urls);
}
