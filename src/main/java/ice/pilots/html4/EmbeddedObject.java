/*
 * Shows an embedded object's content inside the HTML layout as an ObjectPainter. A lightweight
 * LPilot is painted straight onto the layout's Graphics. Any other pilot's component is wrapped in
 * a container from the ComponentFactory, and AWT paints that container itself. Size queries and
 * setSize go to whichever of the two exists. The ObjectBox linked through setBox is asked to
 * reflow once a real size is known.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

public class EmbeddedObject extends Viewport implements ObjectPainter {
	private DElement element;
	private ThePilot thePilot;
	ObjectBox box;
	ComponentFactory componentFactory;

	public Container getContainer() {
		return thePilot.getPilotContext().getContainer();
	}

	 /**
	  * An LPilot replaces the current pilot after removePilot. Any other pilot goes through
	  * Viewport and gets its container built only once, on the first call that has a component.
	  */
	 public void setPilot(Pilot newPilot) {
	        if (newPilot instanceof LPilot) {
	            if (pilot != null)
	 				removePilot();
	            pilot = newPilot;
	        } else {
	            super.setPilot(newPilot);
	            if (pilotComponent != null && container == null) {
	                container = componentFactory.createEmbeddedContainer(this, pilotComponent);
	                // The layout that sized the box may have run before the container existed.
	                if (box != null)
	                    box.reqReflow();
	            }
	        }
	    }

	/**
	 * Set to 1 by the first draw that sees a nonzero width. That draw asks for a reflow and
	 * repaint instead of painting, and every later draw paints.
	 */
	private int reflowDone = 0;

	public void draw(Graphics g) {
		if (container != null) {
			if (container.isVisible()) {
				// AWT has already painted it
				return;
			}
			// The container exists but is hidden, so a gray outline marks the space it takes.
			g.setColor(Color.lightGray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		else if (pilot instanceof LPilot) {
			if (reflowDone==0 && getWidth() > 0) {
				// Reflow after getting size.
				box.reqReflow();
				box.reqRepaint();
				reflowDone = 1;
			}
			else
				((LPilot)pilot).paint(g);
		}
	}

	public int getHeight() {
		if (container != null)
			return container.getSize().height;
		else if (pilot instanceof LPilot)
			return ((LPilot)pilot).getHeight();
		return 0;
	}

	public int getWidth() {
		if (container != null)
			return container.getSize().width;
		else if (pilot instanceof LPilot)
			return ((LPilot)pilot).getWidth();
		return 0;
	}

	public void setSize(int width, int height) {
		if (container != null)
			container.setSize(width, height);
		else if (pilot instanceof LPilot)
			((LPilot)pilot).setSize(width, height);
	}

	public ObjectBox getBox() {
		return box;
	}

	public void setBox(ObjectBox box) {
		this.box = box;
	}

	public void setBackground(Color c) {
	}

	public void setForeground(Color c) {
	}

    /**
     * The container is removed from its AWT parent before the references are dropped and Viewport
     * disposes the rest.
     */
    public void dispose() {
        if (container != null) {
            Container p = container.getParent();
            if (p != null)
                p.remove(container);
        }
        element = null;
        thePilot = null;
        box = null;
        super.dispose();
    }


	EmbeddedObject(DElement elementArg, ThePilot pilotArg, String tag, ComponentFactory cFactory) {
		super(tag);
		element = elementArg;
		thePilot = pilotArg;
		componentFactory = cFactory;
		pilotArg.getPilotContext().addViewportChild(this);
	}
}
