package ice.storm;

import java.awt.Graphics;

/**
 * A lightweight pilot: it paints itself into a Graphics that its host gives it, at a size its host
 * sets.
 */
public abstract class LPilot extends Pilot {

    public abstract void paint(Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Set by the host; the pilot paints into an area of this size.
     */
    public abstract void setSize(int width, int height);
}
