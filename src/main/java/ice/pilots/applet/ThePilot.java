package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
* The Applet pilot supports content that is represented by an Internet 'Applet'.
* This class provides the pilot side of applet hosting. The applet context and
* stub are implemented by AppletHost.
*/
public class ThePilot extends Pilot {

    /**
     * Created in createComponent, so getApplet, parse and dispose require that call first.
     */
    AppletHost host;
    private JPanel panel;

    /**
     * Map an applet to the viewport of the pilot that hosts it.
     * 
     * @param applet an applet component on a window
     * @return the target viewport or null if one can't be found.
     */
    public static Viewport getAppletView(Applet applet)
    {
        Pilot p = getAppletPilot(applet);
        if (p != null)
        {
            return p.getPilotViewport();
        }
        return null;
    }
    
    
    /**
     * Map an applet to the pilot that hosts it.
     * 
     * @param applet an applet component on a window
     * @return the target pilot or null if one can't be found.
     */
    public static ThePilot getAppletPilot(Applet applet)
    {
        AppletContext ctx = applet.getAppletContext();
        if (ctx instanceof AppletHost)
        {
            // Only applets whose context is an AppletHost map back to a pilot; any other context
            // gives null.
            return  ((AppletHost) ctx).pilot;
        }
        return null;
    }  

    AppletStub getStub() {
        if (host != null) return (AppletStub) host;
        else
        return null;
    }

    public Applet getApplet() {
        return host.currentApplet();
    }

    public void dispose() {
        host.shutdown();
        super.dispose();
    }

    /**
     * Configure the applet host from the loaded content and request initialisation.
     *
     * @param cl the loader supplying the applet location and parameters
     */
    public void parse(ContentLoader cl) {
        host.configure(cl);
        // configure has already loaded the applet and started the handler thread, so INIT is
        // queued after both; an interrupted pause is ignored.
        try { Thread.sleep(200L);}
        catch (Exception ex) {}
        host.requestInit();
    }

    public void clear(String location) {

    }

    /**
     * Create and return a new, specific interface instance for this pilot.
     * @return the new interface instance.
     */

    public Component createComponent() {
        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The host fills this panel with the applet when INIT is handled.
        host = new AppletHost(this, panel);

        return panel;
    }

    public static AudioClipCallback getAudioClipCallback()
    {
        return audioClipCallback;
    }

    public static void setAudioClipCallback(AudioClipCallback callback)
    {
        audioClipCallback = callback;
    }
    
    /**
     * Static, so one callback serves every applet pilot.
     */
    static private AudioClipCallback audioClipCallback = null;
   
}
