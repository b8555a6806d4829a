/*
 * Exposes the child viewports of a window's viewport as a DynamicList of WindowObj frames. Frames
 * are found by immediate-child name or by index, and the length is the live child count.
 */
package ice.scripters;

import ice.storm.DynamicList;
import ice.storm.Viewport;

final public class FramesList extends DynamicList {
    public String toString() {
        return "[FramesList: "+getLength()+"]";
    }

    WindowObj window;

    protected Object getItemByName(String name) {
        return getFrameByName(name);
    }

    public WindowObj getFrameByName(String name) {
        Viewport vp = window.viewport.findImmediateChild(name);
        if (vp != null) {
            // Wraps the found viewport with WindowObj.getWindowObj and the window's storm; null
            // when no child matches.
            return WindowObj.getWindowObj(vp, window.storm);
        }
        return null;
    }

    protected Object getItemAt(int at) {
        return getFrameByIndex(at);
    }

    WindowObj getFrameByIndex(int index) {
        Viewport vp = window.viewport.getChildByIndex(index);
        if (vp != null) {
            return WindowObj.getWindowObj(vp, window.storm);
        }
        return null;
    }

    protected int getLength() {
        return window.viewport.getChildrenCount();
    }

    FramesList(WindowObj wobj) {
        window = wobj;
    }
}
