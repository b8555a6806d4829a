/*
 * Holds the Applet object for an HTML applet element and a one-way ready flag. It also reports
 * whether the pilot context enables the Java applet MIME type.
 */
package ice.pilots.html4;

import java.applet.Applet;

public class DAppletElement extends DElement {

    private Applet applet;
    private boolean ready = false;

    /*package*/ boolean isReady() {
	return ready;
    }

    /*package*/void markReady() {
	ready = true;
    }

    /*package*/ boolean isAppletEnabled() {
	return doc.pilot.getPilotContext().isMimeTypeEnabled("application/x-java-applet");
    }

    public Applet getApplet() {
	return applet;
    }

    public void setApplet(Applet applet) {
	this.applet = applet;
    }

    public Object javaReflectionTarget() {
	return null;
    }
    
    protected DAppletElement(DDocument doc, int id) {
	super(doc, id);
	applet = null;
    }
}
