/*
 * Shows a pilot's image as an AWT component. Painting and the preferred size both go to the
 * ThePilot given to init, which must run first.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * AWT component that shows the image of an image pilot.
 */
public class TheContainer extends Component implements ImageComponent {

    private ThePilot pilot;

    public void init(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void paint(Graphics g) {
        pilot.paint(g);
    }

    public Dimension getPreferredSize() {
        return new Dimension(pilot.getWidth(), pilot.getHeight());
    }

    public void updateYourself() {
        // Invalidating first makes the parent lay out again with the new image size; with no
        // parent, only the repaint happens.
        invalidate();
        if (getParent() != null) {
            getParent().validate();
        }
        repaint();
    }
}
