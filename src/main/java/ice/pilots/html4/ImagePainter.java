package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws an image scaled to the size of its box. When the image's size becomes known the box is
 * laid out again; new frames are shown only while the layout animates images.
 */
class ImagePainter implements ObjectPainter, ImageObserver {

    private Image image;
    private ObjectBox box;
    private int width, height;
    private boolean sizeKnown;

    ImagePainter(Image image) {
        this.image = image;
    }

    void setImage(Image image) {
        this.image = image;
        sizeKnown = false;
        if (box != null) {
            box.reqReflow();
        }
    }

    public void draw(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, width, height, this);
        } else {
            g.setColor(Color.gray);
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }

    public int getWidth() {
        if (image == null) {
            return -1;
        }
        int w = image.getWidth(this);
        sizeKnown = w > 0 && image.getHeight(this) > 0;
        return w;
    }

    public int getHeight() {
        return image == null ? -1 : image.getHeight(this);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void dispose() {
        image = null;
        box = null;
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if (img != image) {
            return false;
        }
        ObjectBox b = box;
        if ((flags & (ERROR | ABORT)) != 0) {
            return false;
        }
        if (b == null) {
            return (flags & ALLBITS) == 0;
        }
        if (!sizeKnown && (flags & (WIDTH | HEIGHT | ALLBITS)) != 0
                && img.getWidth(null) > 0 && img.getHeight(null) > 0) {
            sizeKnown = true;
            b.reqReflow();
        }
        boolean animate = b.cssLayout != null && b.cssLayout.autoLayout;
        if ((flags & ALLBITS) != 0 || ((flags & FRAMEBITS) != 0 && animate)) {
            b.reqRepaint();
        }
        if ((flags & ALLBITS) != 0) {
            return false;
        }
        return (flags & FRAMEBITS) == 0 || animate;
    }
}
