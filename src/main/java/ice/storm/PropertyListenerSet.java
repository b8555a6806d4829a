package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;

/**
 * The property change listeners of one viewport, or the global ones of a StormBase. A listener
 * that is also a VetoableChangeListener gets the event through vetoableChange, and may refuse it
 * by throwing PropertyVetoException (a refused "contentLoading" "request" cancels the load).
 */
public class PropertyListenerSet {

    private Vector listeners = new Vector();

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.addElement(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.removeElement(l);
    }

    synchronized void removeAll() {
        listeners.removeAllElements();
    }

    /**
     * Gives the event to every listener, in the order they were added, even after one refused it.
     * Listeners added or removed meanwhile do not change this round.
     *
     * @return false if a listener refused the event.
     */
    public boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
        // The copy is taken under the lock and the listeners are called outside it, so a listener
        // may add or remove listeners during the round.
        Object[] copy;
        synchronized (this) {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        boolean ok = true;
        for (int i = 0; i < copy.length; i++) {
            Object l = copy[i];
            // A vetoable listener gets only vetoableChange, never propertyChange as well.
            if (l instanceof VetoableChangeListener) {
                try {
                    ((VetoableChangeListener) l).vetoableChange(evt);
                } catch (PropertyVetoException ex) {
                    // A refusal is remembered but does not stop the remaining listeners from
                    // getting the event.
                    ok = false;
                }
            } else {
                ((PropertyChangeListener) l).propertyChange(evt);
            }
        }
        return ok;
    }
}
