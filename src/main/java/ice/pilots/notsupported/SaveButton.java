/*
 * Component that shows the fallback pilot's drawing and, when enabled, a clickable Save content
 * box; paint first matches the pilot's size to the component, lets the pilot draw, then overlays
 * the box.
 */
package ice.pilots.notsupported;

class SaveButton extends java.awt.Component implements java.awt.event.MouseListener {
    private ThePilot pilot;
    private boolean showSaveButton = false;

    SaveButton(ThePilot pilot) {
        this.pilot = pilot;
        this.addMouseListener(this);
    }
    public void mouseReleased(java.awt.event.MouseEvent e) {
    }
    public void mousePressed(java.awt.event.MouseEvent e) {
    }
    public void mouseClicked(java.awt.event.MouseEvent e) {
        if(showSaveButton == false) {
            return;
        }
        // The hit test matches the box drawn in paint, x 10 to 90 and y 60 to 75 with edges
        // excluded; a failed save is dropped silently.
        if((e.getX() > 10) && (e.getX() < 90) &&
            (e.getY() > 60) && (e.getY() < 75)) {
            try {
                pilot.saveContent();
            }
            catch(java.io.IOException ex) {
            }
        }
    }
    public void mouseExited(java.awt.event.MouseEvent e) {
    }
    public void mouseEntered(java.awt.event.MouseEvent e) {
    }
    public void paint(java.awt.Graphics g) {
        java.awt.Dimension size = getSize();
        // Keeps the pilot's size, which its own paint uses for background and border, equal to
        // this component's size.
        if(size.width != pilot.getWidth() || size.height != pilot.getHeight() ) {
            pilot.setSize(size.width, size.height);
        }
        pilot.paint(g);
        if(showSaveButton == false) {
            return;
        }
        g.drawRect(10, 60, 80, 15);
        g.setFont(new java.awt.Font("sans serif", java.awt.Font.PLAIN, 12));
        g.drawString("Save content ", 15, 72);
    }
    public void setShowSaveButton(boolean b) {
        showSaveButton = b;
    }
}
