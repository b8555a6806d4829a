package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Whatever is drawn in an ObjectBox: an image, a form control or an embedded object.
 */
public interface ObjectPainter {

    void draw(Graphics g);

    /** The natural size; zero or less while it is not known. */
    int getWidth();

    /**
     * Like getWidth, this is zero or less while the size is unknown.
     */
    int getHeight();

    /** The size the box gives it. */
    void setSize(int width, int height);

    ObjectBox getBox();

    void setBox(ObjectBox box);

    void setForeground(Color c);

    void setBackground(Color c);

    void dispose();
}
