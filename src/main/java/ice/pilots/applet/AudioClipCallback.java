package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Set with ThePilot.setAudioClipCallback to give applets their audio clips.
 */
public interface AudioClipCallback {

    /**
     * Returns the clip for url on an applet's behalf.
     */
    AudioClip getAudioClip(URL url);
}
