/*
 * Shows a pilot's image in a scroll pane. The inner view paints through the pilot and reports the
 * image size, so the scroll bars follow the image. init sets the pilot and installs the view.
 */
package ice.pilots.image.swing;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Swing component that shows the image of an image pilot in a scroll pane.
 */
public class TheContainer extends JScrollPane implements ImageComponent {

    private ThePilot pilot;
    private JComponent view = new JComponent() {
        protected void paintComponent(Graphics g) {
            pilot.paint(g);
        }

        public Dimension getPreferredSize() {
            return new Dimension(pilot.getWidth(), pilot.getHeight());
        }
    };

    public void init(ThePilot pilot) {
        this.pilot = pilot;
        setViewportView(view);
    }

    public void updateYourself() {
        // The viewport lays out again from the new preferred size before the image is redrawn.
        view.revalidate();
        view.repaint();
    }
}
