/*
 * Plays an audio or video stream through a JMF player inside an AWT panel. parse builds a player
 * for the loader's location, registers itself as controller listener and starts playback.
 * controllerUpdate then lays out the visual and control components once the player is realized,
 * resizes on size changes, loops at end of media, and turns errors into a thrown Error.
 * createComponent must supply the panel before the realize event arrives, and dispose stops,
 * deallocates and closes the player.
 */
package ice.pilots.jmf;

import ice.storm.ContentLoader;
import ice.storm.DynamicObject;
import ice.storm.Pilot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.CachingControlEvent;
import javax.media.Clock;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.Time;

/**
 * An ICE pilot to display an audio or video stream using JMF.
 */
public class ThePilot
        extends Pilot
        implements ControllerListener {
    /**
     * Border-layout container that controllerUpdate fills with the visual component in the centre
     * and the controls at the south.
     */
    private Panel panel;
    Component visual;
    Component controlPanel;
    Component placeholder;
    /**
     * Preferred height of the control bar, added below the media height whenever the panel is
     * sized.
     */
    int controlPanelHeight;
    int mediaWidth;
    int mediaHeight;
    /**
     * Set only while dispose stops and deallocates the player, so an end-of-media event handled
     * meanwhile does not restart playback.
     */
    boolean disposing;
    private String location;

    /**
     * The player of the multimedia content
     */
    Player player = null;

    public void playerStop() {
        ((Clock) player).stop();
    }

    public void playerStart() {
        player.start();
    }

    /**
     * Synchronized so events are handled one at a time; once player is null, as after an error
     * event, events are ignored.
     */
    public synchronized void controllerUpdate(ControllerEvent event) {
        if (player == null)
            return;

        if (event instanceof RealizeCompleteEvent) {
            if (placeholder != null) {
                panel.remove(placeholder);
                placeholder = null;
            }
            // Media without a visual component keeps a 320-pixel default width and only the
            // control bar's height.
            int h = 0; // panel size
            int w = 320;
            // Each component is added only the first time. Example: a 24-pixel control bar and a
            // 160 by 120 video give a 160 by 144 panel, with the bar at y 120.
            if (controlPanel == null && (controlPanel = player.getControlPanelComponent()) != null) {
                controlPanelHeight = controlPanel.getPreferredSize().height;
                panel.add(controlPanel, "South");
                h += controlPanelHeight;
            }
            if (visual == null && (visual = player.getVisualComponent()) != null) {
                panel.add(visual, "Center");
                Dimension d = visual.getPreferredSize();
                w = mediaWidth = d.width;
                h += (mediaHeight = d.height);
                visual.setSize(w, mediaHeight);
            }
            panel.setSize(w, h);
            if (controlPanel != null) {
                controlPanel.setBounds(0, mediaHeight, w, controlPanelHeight);
                controlPanel.invalidate();
            }
            if (panel.getParent() != null)
                panel.getParent().validate();
        }
        else if (event instanceof PrefetchCompleteEvent) {
            // nothing to do
        }
        else if (event instanceof StartEvent) {
            // nothing to do
        }
        else if (event instanceof CachingControlEvent) {
            // Caching events are ignored once the player has moved past the Realizing state.
            if (((Controller) player).getState() > Controller.Realizing) {
                return;
            }

            CachingControlEvent e = (CachingControlEvent) event;
        }
        else if (event instanceof EndOfMediaEvent) {
            // Rewind to the beginning of the stream
            ((Clock) player).setMediaTime(new Time(0));

            // Play again unless the player is being disposed
            if (!disposing) {
                player.start();
            }
        } else if (event instanceof ControllerErrorEvent) {
            // Clearing the player first makes later events return at the null check; fail then
            // throws an Error out of this listener.
            player = null;
            fail(((ControllerErrorEvent) event).getMessage());
        }
        else if (event instanceof ControllerClosedEvent) {
            panel.removeAll();
        } else {
            // Size changes are only handled when this JMF class is available
            try {
                // The probe throws ClassNotFoundException when that JMF class is missing, which
                // skips the resize.
                Class.forName("com.sun.media.SizeChangeEvent");
                if (event instanceof SizeChangeEvent) {
                    SizeChangeEvent sce = (SizeChangeEvent) event;
                    int w = sce.getWidth();
                    int h = sce.getHeight();
                    if (w != mediaWidth || h != mediaHeight) {
                        mediaWidth = w;
                        mediaHeight = h;
                    }
                    // Panel height always includes the control bar, e.g. media 320 by 240 with a
                    // 24-pixel bar gives 320 by 264.
                    panel.setSize(mediaWidth, mediaHeight + controlPanelHeight);
                    visual.setBounds(0, 0, mediaWidth, mediaHeight);
                    if (controlPanel != null) {
                        controlPanel.setBounds(0, mediaHeight, mediaWidth, controlPanelHeight);
                        controlPanel.invalidate();
                    }
                    panel.validate();
                }
            } catch (ClassNotFoundException e) {
            }
        }
    }

    void fail(String message) {
        throw new Error(message);
    }

    /**
     * Clears the component references so the next realize event adds fresh visual and control
     * components.
     */
    public void dispose() {
        super.dispose();
        if (player != null) {
            disposing = true;
            ((Clock) player).stop();
            ((Controller) player).deallocate();
            disposing = false;

            ((Controller) player).close();

            controlPanel = null;
            visual = null;
            placeholder = null;
        }
    }

    public void parse(ContentLoader loader) {
        // dispose the previous player
        if (player != null) {
            // Shutdown current player, if any
            dispose();
            player = null;
        }

        MediaLocator locator = null;
        location = loader.getLocation();

        // Remove the "localhost" host part from the location
        if (location.indexOf("//localhost") > 0) {
            int pos = location.indexOf("//localhost");
            location = location.substring(0, pos) +
                    location.substring(pos + 11);
        }

        context.firePropertyChange("location", null, location);
        context.firePropertyChange("title", null, "Playing " + location);

        try {
            locator = new MediaLocator(location);
            if (locator == null) {
                fail("Can't build URL for " + location);
            }

            try {
                // When no JMF player exists for this locator, parse ends with an Error through
                // fail.
                player = Manager.createPlayer(locator);
            } catch (NoPlayerException e) {
                fail("Could not create player for " + locator);
            }
            ((Controller) player).addControllerListener(this);

        } catch (MalformedURLException e) {
            fail("Invalid media file URL!");
        } catch (IOException e) {
            fail("IO exception creating player for " + locator);
        }

        // Start playback right away
        if (player != null)
            player.start();
    }

    /**
     * Create a component that allows interactive control over
     * a multimedia stream using an external javax.media.player
     */
    public Component createComponent() {
        // controllerUpdate adds components to this panel without a null check, so it must exist
        // before the player is realized.
        panel = new Panel();
        panel.setLayout(new BorderLayout());
        return panel;
    }

    /**
     * Returns this pilot for the name "pilot".
     */
    public Object getDynamicValueOnWindow(DynamicObject object, String name) {
        if (name.equals("pilot")) {
            return this;
        } else {
            return super.getDynamicValueOnWindow(object, name);
        }
    }

    public ThePilot() {
        disposing = false;
        controlPanel = visual = placeholder = null;
        mediaWidth = mediaHeight = controlPanelHeight = 0;
    }
}
