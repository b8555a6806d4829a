package ice.pilots.html4;

import java.awt.Point;
import java.awt.Polygon;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// computes the polygon information from the Set of lines given in the lines array

/**
 *  A class that provides helper functions to build polygons from lines
 */
class Polygons {

    /**
     * Filled by buildPolygons. It is null when the lines given to the constructor were null or the
     * one-argument constructor was used.
     */
    private Vector polygons;

    /**
     * Keyed by pointKey. Each node records at most two neighbours, and a third line at a point
     * overwrites the second one.
     */
    private Hashtable pointNodes;

    // The x digits, a comma and the y digits of a point.
    private static String pointKey(Point p) {
	return p.x + "," + p.y;
    }

    final PaintOverlay overlay;

    /**
     * Gives one line per pair of consecutive vertices plus a closing line from the last vertex
     * back to the first, so a triangle yields three lines. Fewer than two points yield an empty
     * vector.
     */
    Vector toLines(Polygon p) {
	Vector v = new Vector();
	if ( p.npoints >= 2 ) {
	    for ( int i = 1; i < p.npoints; i++ ) {		
		v.addElement(new OutlinePainter.MyLine(null, p.xpoints[i-1], p.ypoints[i-1],
				       p.xpoints[i],                          p.ypoints[i]) );
	    }
	    v.addElement(new OutlinePainter.MyLine(null, p.xpoints[p.npoints-1], p.ypoints[p.npoints-1],
				     p.xpoints[0],                   p.ypoints[0]) );
	}

	return v;
    }

    // method: buildPointMap
    // purpose: goes through the collection of lines and creates adjacency
    //            lists for the ending points of each one
    //            this adjacency list is stored in the pointNodes hashtable
    //         inputs: Vector of MyLine
    //         outputs: an implicit Hashtable of PointNodes is created

    private void buildPointMap(Vector incoming) {
	// make the Hashtable and enumerate the vector of lines
	pointNodes = new Hashtable();
	Enumeration e = incoming.elements();

	// iterate through all of the lines in the Vector
	OutlinePainter.MyLine l;
	while ( e.hasMoreElements() ) {
	    // get the current line
	    l = (OutlinePainter.MyLine)e.nextElement();
	    // get the two end points of the line
	    Point a = l.getP1();
	    Point b = l.getP2();
	    // to avoid scope problems, we assign and use a key for each Point
	    // the keys are unique to x and y positions, but not orientation
	    String key = pointKey(a);
	    OutlinePainter.Polygons.PointNode p;
	    // if we haven't seen this point before, 
	    //    add the point
	    if ( !pointNodes.containsKey(key) ) {
		p =  new OutlinePainter.Polygons.PointNode(null, key);
		// The first line touching a point fills neighbors[0], and every later one writes
		// neighbors[1].
		p.neighbors[0] = b;
		pointNodes.put(key, p);
	    } else {
		//  otherwise, add the adjacency information
		p = (OutlinePainter.Polygons.PointNode)pointNodes.get(key);
		p.neighbors[1] = b;
	    }
            
	    key = pointKey(b);
	    p = null;
	    if ( !pointNodes.containsKey(key) ) {
		p = new OutlinePainter.Polygons.PointNode(null, key);
		p.neighbors[0] = a;
		pointNodes.put(key, p);
	    } else {
		p = (OutlinePainter.Polygons.PointNode)pointNodes.get(key);
		p.neighbors[1] = a;
	    }                
	} // for all lines
	
    }

    // method: buildPolygons
    // purpose: uses the adjacency information in the HashTable pointNodes in
    //          combination with the unique lines of the MyLine Vector lines
    //            to determine polygons created by the series of lines
    //         inputs: Vector of MyLine, Hashtable of PointNodes
    //         outputs: an implicit Vector of Polygon instances is created

    private void buildPolygons(Vector lines) {

	// make the Polygon vector and enumerate the vector of lines
	polygons = new Vector();
	// Must run after buildPointMap. An empty line vector leaves an empty polygon vector.
	Enumeration e = lines.elements();
	OutlinePainter.MyLine l;

	if ( !e.hasMoreElements())
	    return;

	l = (OutlinePainter.MyLine)e.nextElement();

	// Ends when the lines run out or every point has been taken into a polygon.
	while ( e.hasMoreElements() && !pointNodes.isEmpty()) {

	    // iterate through all of the lines in the Vector until 
	    // an unexplored line is found
	    // initially the line is obtained previously to this loop
            // to ensure that we have an initial value for l, and 
	    // that then we can use else-less ifs (matching if-none-else)
	    boolean continueLoop = true;
	    while ( continueLoop && e.hasMoreElements() ) {

		// get the two end points of the line
		Point a = l.getP1();
		Point b = l.getP2();

		// to avoid scope problems, we assign and use a key for each Point
		// the keys are unique to x and y positions, but not orientation
		String key = pointKey(a);
		// a point still in the map whose first neighbour is the
		// other end of this line marks an unexplored line
		if ( pointNodes.containsKey(key) ) {
		    OutlinePainter.Polygons.PointNode p =  (OutlinePainter.Polygons.PointNode)pointNodes.get(key);
		    // if we have found the reverse, then we
		    // should arrive at the start point if
		    // this is an unexplored link
		    if ( p.neighbors[0].equals(b) )
			continueLoop = false;
		}
		
		// Points already used are gone from the map, so lines of finished polygons are skipped
		// here.
		if ( continueLoop )
		    l = (OutlinePainter.MyLine)e.nextElement();
	    }

	    // otherwise, we have an unexplored line -> polygon start
            //   process starts with determining the best start point for a link
            //   and storing this point as the "first point". Subsequent points
            //   will complete the polygon.

	    Point first, second, last;
	    last = first = l.getP1();    
	    second = l.getP2();

	    // we need to get the point map resident in the pointNodes
	    // hashtable in order to obtain the adjacency information
	    // this adjacency information will enable us to find the ends
	    // of polygons.
	    
	    // first we compute the identifying keys for the first
	    // and second points
	    String key = pointKey(first);

	    // The first point is removed before the walk, so when the walk comes back to it the lookup
	    // yields null and the polygon closes without repeating it.
	    String curr_key = pointKey(second);
	    
	    // look up the adjacency information of the second point
	    OutlinePainter.Polygons.PointNode p = (OutlinePainter.Polygons.PointNode)pointNodes.get(curr_key);

	    // make a new polygon structure so that we can store vertices in it
	    Polygon pl = new Polygon();
	    // we know that the first point is valid
	    pl.addPoint(first.x, first.y);
	    // and we remove it from the point map
	    pointNodes.remove(key);

	    // in abstract, we will move from second to third, etc.
	    while ( p != null ) {
		
		// insert the current point into the Polygon
		pl.addPoint(second.x, second.y);
		// remove it from consideration
		pointNodes.remove(curr_key);

		// get the next point in line from the adjacency
		// information, skipping the point we came from
		Point current = second;
		// On the first step last is the start point, so the walk leaves along the other neighbour.
		if ( !p.neighbors[0].equals(last) )
		    second = p.neighbors[0];
		else
		    second = p.neighbors[1];
		last = current;
		
		curr_key = pointKey(second);
		
		// A point missing from the map ends this polygon.
		p = (OutlinePainter.Polygons.PointNode)pointNodes.get(curr_key);
	    
	    } // get all of the points in this polygon

	    // insert the Polygon that we built into the Vector of Polygon
	    polygons.addElement(pl);

	} // until enumeration is emptied

    }

    public Vector getPolygons() {
	return polygons;
    }

    public Polygons(PaintOverlay overlay) {
	this.overlay = overlay;
    }

    /**
     * buildPointMap has to run first, since buildPolygons reads pointNodes.
     */
    public Polygons(PaintOverlay overlay, Vector lines) {
	this.overlay = overlay;
	if ( lines != null ) {
	    buildPointMap(lines);
	    buildPolygons(lines);
	}
    }
    
}
