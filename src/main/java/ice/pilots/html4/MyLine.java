/*
 * Holds a line segment as two Point endpoints built from coordinates, taken as given, or left
 * null.
 */
package ice.pilots.html4;

import java.awt.Point;

class MyLine 
{
	private Point p1;
	private Point p2;

	public Point getP2() {
		return p2;
	}

	public Point getP1() {
		return p1;
	}

	public MyLine(PaintOverlay paintOverlay, int x, int y, int x2, int y2) {
		p1 = new Point(x, y);
		p2 = new Point(x2, y2);
	}

	public MyLine(PaintOverlay paintOverlay, Point p1, Point p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public MyLine(PaintOverlay paintOverlay) {
		p1 = null;
		p2 = null;
	}
}
