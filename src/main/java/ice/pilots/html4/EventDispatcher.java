/*
 * Keeps the event listeners of one target in two tables, capture and bubble, and calls them in
 * array order when an event is dispatched. Each table has 26 per-type slots indexed by the event's
 * typeId. Adding and removing are synchronized and go through addToSlot and removeFromSlot, which
 * grow slot arrays by doubling and leave null holes instead of compacting. The dispatch methods
 * take no lock and skip those holes. A table is created on the first add for its phase and is
 * dropped again once every slot in it is empty.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

class EventDispatcher {

    /**
     * Null until the first capture listener is added; each row is either null or an array that may
     * contain null holes.
     */
    EventListener[][] captureListeners;
    EventListener[][] bubbleListeners;

    void dispatchCapture(DOMEvent event) {
        EventListener[][] byType = captureListeners;
        if (byType != null) {
            // typeId indexes the table directly, so it must be below the 26 slots the table is
            // created with.
            EventListener[] listeners = byType[event.typeId];
            if (listeners != null) {
                int length = listeners.length;
                for (int i = 0; i != length; ++i) {
                    EventListener listener = listeners[i];
                    if (listener != null) {
                        listener.handleEvent(event);
                    }
                }
            }
        }
    }

    void dispatchBubble(DOMEvent event) {
        EventListener[][] byType = bubbleListeners;
        if (byType != null) {
            EventListener[] listeners = byType[event.typeId];
            if (listeners != null) {
                int length = listeners.length;
                for (int i = 0; i != length; ++i) {
                    EventListener listener = listeners[i];
                    if (listener != null) {
                        listener.handleEvent(event);
                    }
                }
            }
        }
    }

    synchronized void removeListener(int typeId, EventListener listener, boolean capture) {
        if (capture) {
            if (captureListeners != null) {
                if (removeFromSlot(captureListeners, typeId, listener)) {
                    captureListeners = null;
                }
            }
        }
        else if (bubbleListeners != null) {
            if (removeFromSlot(bubbleListeners, typeId, listener)) {
                bubbleListeners = null;
            }
        }
    }

    /**
     * Unknown type names, where typeIdOf returns a value below zero, are ignored without error;
     * the String form of addListener behaves the same way.
     */
    void removeListener(String type, EventListener listener, boolean capture) {
        int typeId = DOMEvent.typeIdOf(type);
        if (typeId < 0) {
            return;
        }
        removeListener(typeId, listener, capture);
    }

    synchronized void addListener(int typeId, EventListener listener, boolean capture) {
        EventListener[][] listeners;
        if (capture) {
            if ((listeners = captureListeners) == null) {
                listeners =  new EventListener[26][];
                captureListeners = listeners;
            }
        }
        else if ((listeners = bubbleListeners) == null) {
            listeners = new EventListener[26][];
            bubbleListeners = listeners;
        }
        addToSlot(listeners, typeId, listener);
    }

    void addListener(String type, EventListener listener, boolean capture) {
        int typeId = DOMEvent.typeIdOf(type);
        if (typeId < 0) {
            return;
        }
        addListener(typeId, listener, capture);
    }

    /**
     * Removes the listener by identity and returns true only when that removal left the whole
     * table empty, which tells the caller to drop the table. For example, removing the last
     * listener of the only used slot clears that slot; the backward scan then finds no non-null
     * row, i ends at -1 and true is returned. A listener that is not present returns false.
     */
    private static boolean removeFromSlot(EventListener[][] listeners, int slot, EventListener listener) {
        EventListener[] others = listeners[slot];
        if (others == null) {
            return false;
        }
        int count = 0;
        int length = others.length;
        int i = 0;
        while (i != length) {
            EventListener other = others[i];
            if (other == listener) {
                others[i] = null;
                break;
            }
            if (other != null) {
                ++count;
            }
            ++i;
        }
        if (i == length) {
            return false;
        }
        ++i;
        while (i != length) {
            if (others[i] != null) {
                ++count;
            }
            ++i;
        }
        if (count == 0) {
            listeners[slot] = null;
            i = listeners.length;
            while (i-- != 0) {
                if (listeners[i] != null) {
                    break;
                }
            }
            return (i < 0);
        }
        return false;
    }

    private static void addToSlot(EventListener[][] listeners, int slot, EventListener listener) {
        EventListener[] others = listeners[slot];
        if (others == null) {
            listeners[slot] = others = new EventListener[1];
            others[0] = listener;
            return;
        }

        int length = others.length;

        // Adding the same listener object twice does nothing.
        for (int i = 0; i != length; ) {
            if (others[i] == listener) {
                return;
            }
            ++i;
        }

        int i = 0;
        while (i != length) {
            if (others[i] == null) {
                break;
            }
            ++i;
        }

        // No hole was found, so the slot array doubles in size (1, 2, 4, ...) and the new listener
        // takes index length, the first new position.
        if (i == length) {
            EventListener[] newOthers = new EventListener[length * 2];
            System.arraycopy(others, 0, newOthers, 0, length);
            others = newOthers;
            listeners[slot] = others;
        }
        others[i] = listener;
    }
}
