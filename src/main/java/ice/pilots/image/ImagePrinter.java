/*
 * Prints a pilot's image as one page: layoutNextPage reports a page only on its first call, and
 * printPage draws the pilot's current image 10 pixels in from the top-left corner.
 */
package ice.pilots.image;

import ice.storm.StormPrinter;

class ImagePrinter implements StormPrinter {
    private boolean pagePending;
    private int printableHeight;
    private int printableWidth;
    private ThePilot pilot = null;
    
    public void dispose() {
    }
    
    public void printPage(java.awt.Graphics g) {
        g.drawImage(pilot.getImage(), 10, 10, null, null);
    }
    
    public boolean layoutNextPage() {
        if (pagePending) {
            pagePending = false;
            return true;
        } else {
            return false;
        }
    }
    
    public void setPageSize(int width, int height) {
        // A 600 by 800 page gives 580 by 790, since a 10-pixel margin comes off both sides of the
        // width but only once from the height.
        printableWidth = width - 2 * 10;
        printableHeight = height - 10;
    }
    
    ImagePrinter(ThePilot pilot) {
        super();
        pagePending = true;
        this.pilot = pilot;
    }
}
