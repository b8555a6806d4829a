package ice.pilots.html4.swing;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * Custom TextArea widget supporting event dispatching and focus traversal in
 * JDK 1.3
 * 
 */

class DomTextArea extends JTextArea {

    private DomEventAdapter eventAdapter;

    /**
     * Allow DOM to intercept keyboard events and perhaps nullify them. This
     * screws focus traversal in JDK 1.3
     */
    protected void processKeyEvent(KeyEvent e) {
        eventAdapter.dispatchKeyEvent(e);

        if (e.isConsumed())
            return;

        super.processKeyEvent(e);
    }

    /**
     * Allow focus traversal in JDK 1.3
     */
    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Reports false only when java.version starts with "1.3".
     */
    public boolean isFocusTraversable() {
        if (System.getProperty("java.version").startsWith("1.3"))
            return false;
        else
            return true;
    }

    DomTextArea(int r, int c, DomEventAdapter eventAdapter) {
        super(r, c);
        this.eventAdapter = eventAdapter;
    }

}
