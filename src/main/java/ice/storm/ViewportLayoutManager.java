package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the container of a viewport. Without a frameset the pilot's component (or else the
 * container of the only child) fills the container. With a frameset the pilot's component is
 * hidden and the containers of the frames fill the cells of the frameset grid.
 */
public class ViewportLayoutManager implements LayoutManager {

    private Viewport viewport;
    /** The pilot component this layout hid for a frameset. */
    private Component hidden;

    public ViewportLayoutManager(Viewport viewport) {
        this.viewport = viewport;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Component c = filling();
        // With a frameset the preferred size is the container's current size, with no insets
        // added.
        Dimension d = (c != null && viewport.getFrameset() == null)
            ? c.getPreferredSize() : parent.getSize();
        Insets in = (c != null && viewport.getFrameset() == null)
            ? parent.getInsets() : new Insets(0, 0, 0, 0);
        return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        return new Dimension(in.left + in.right, in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        // The tree lock keeps the component tree unchanged while bounds are set.
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            Viewport.Frameset fs = viewport.getFrameset();
            Component pc = viewport.getPilotComponent();
            if (fs == null) {
                // With the frameset gone, the pilot component that was hidden for it is shown
                // again.
                if (hidden != null) {
                    hidden.setVisible(true);
                    hidden = null;
                }
                Component c = filling();
                if (c != null) {
                    c.setBounds(in.left, in.top, w, h);
                }
            } else {
                // The component is hidden and remembered only once, while it is still visible.
                if (pc != null && pc.isVisible()) {
                    pc.setVisible(false);
                    hidden = pc;
                }
                layoutFrameset(fs, in.left, in.top, w, h);
            }
        }
    }

    /**
     * The component that fills the container when there is no frameset.
     */
    private Component filling() {
        Component c = viewport.getPilotComponent();
        if (c == null && viewport.getChildrenCount() == 1) {
            // The only child's container fills the container only when there is no pilot
            // component.
            c = viewport.getChildByIndex(0).getContainer();
        }
        return c;
    }

    private void layoutFrameset(Viewport.Frameset fs, int x, int y, int w, int h) {
        int[] cols = sizes(fs.colLengths, fs.colTypes, w);
        int[] rows = sizes(fs.rowLengths, fs.rowTypes, h);
        int cell = 0;
        int top = y;
        for (int r = 0; r < rows.length; r++) {
            int left = x;
            for (int c = 0; c < cols.length; c++) {
                // With fewer cells than grid slots the remaining slots stay empty; extra cells are
                // not laid out.
                if (cell < fs.cells.size()) {
                    Object o = fs.cells.elementAt(cell++);
                    if (o instanceof Viewport.Frameset) {
                        layoutFrameset((Viewport.Frameset) o, left, top, cols[c], rows[r]);
                    } else {
                        Container fc = ((Viewport) o).getContainer();
                        if (fc != null) {
                            fc.setBounds(left, top, cols[c], rows[r]);
                        }
                    }
                }
                left += cols[c];
            }
            top += rows[r];
        }
    }

    /**
     * Splits total into tracks: pixel lengths (type 0) and percentages (type 1) first, then what
     * is left to the relative lengths (type 2) by their weights. Without relative lengths, the
     * tracks are stretched or shrunk together so that they fill total.
     */
    private static int[] sizes(int[] lengths, int[] types, int total) {
        int n = lengths.length;
        int[] result = new int[n];
        int used = 0;
        int weights = 0;
        for (int i = 0; i < n; i++) {
            if (types[i] == 0) {
                result[i] = lengths[i];
            } else if (types[i] == 1) {
                // For example 25 percent of 800 is 200.
                result[i] = lengths[i] * total / 100;
            } else {
                weights += lengths[i];
                continue;
            }
            used += result[i];
        }
        int left = total - used;
        if (weights > 0) {
            // When fixed tracks already take more than total, the relative tracks get 0.
            int rest = Math.max(left, 0);
            for (int i = 0; i < n; i++) {
                if (types[i] == 2) {
                    // Each relative track takes its share of what is still left, so the last one
                    // takes the rest and together they fill exactly. For example a rest of 100
                    // with weights 1 and 2 gives 33, then 67 * 2 / 2 = 67.
                    result[i] = weights > 0 ? rest * lengths[i] / weights : 0;
                    rest -= result[i];
                    weights -= lengths[i];
                }
            }
        } else if (used > 0 && left != 0) {
            int done = 0;
            for (int i = 0; i < n; i++) {
                // Sizes are scaled by total / used in long to avoid overflow, and the last track
                // takes what remains. For example 100 and 100 in 300 give 150 and 150.
                result[i] = (i == n - 1) ? total - done : (int) ((long) result[i] * total / used);
                done += result[i];
            }
        }
        return result;
    }
}
