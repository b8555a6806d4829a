package ice.pilots.applet;

import java.net.URL;

/**
 * A request queued for the handler thread of an AppletHost; the queue is linked through next.
 */
class PilotCommand {

    int type;
    /** The document to show, for SHOW_DOCUMENT. */
    URL url;
    /** The target viewport of the document, for SHOW_DOCUMENT. */
    String target;
    /**
     * The next command in the queue, or null at its tail.
     */
    PilotCommand next;

    /**
     * For commands that carry no document; url and target stay null.
     */
    PilotCommand(int type) {
        this.type = type;
    }

    PilotCommand(int type, URL url, String target) {
        this.type = type;
        this.url = url;
        this.target = target;
    }
}
