package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Merges overlapping rectangle edges into one outline. Horizontal edges whose y values differ by
 * at most yTolerance are treated as lying on one line, and so are vertical edges whose x values differ
 * by at most xTolerance.
 */
class LineComputer {

    final PaintOverlay overlay;
    int yTolerance, xTolerance;

    Vector lines, edges;

    /**
     * Replaces two overlapping horizontal lines by up to four pieces, and unused slots stay null.
     * When both lie on the same y, or yTolerance is zero or less, the shared stretch is dropped and only
     * the uncovered ends remain. For example, a from x 0 to 10 and b from 3 to 7 give 0..3 and
     * 10..7. When the y values differ, step-shaped pieces join the two heights.
     */
    OutlinePainter.MyLine [] splitHorizontal(OutlinePainter.MyLine a, OutlinePainter.MyLine b) {
	OutlinePainter.MyLine[] r = new OutlinePainter.MyLine[4];
	
	// Making a the longer line means only two cases need testing: b starts inside a, or a starts
	// inside b.
	if ( Math.abs(a.getP2().x - a.getP1().x) < Math.abs(b.getP2().x - b.getP1().x) ) {
	    OutlinePainter.MyLine temp = a;
	    a = b;
	    b = temp;
	}

	Point a1, a2, b1, b2;
	a1 = a.getP1();
	a2 = a.getP2();
	b1 = b.getP1();
	b2 = b.getP2();

	// swap all a and b points to be left and right by x
	if ( a1.x > a2.x ) {
	    Point temp = a1;
	    a1 = a2;
	    a2 = temp;
	}
	if ( b1.x > b2.x ) {
	    Point temp = b1;
	    b1 = b2;
	    b2 = temp;
	}

	// separate to integers
	int ax1 = a1.x;
	int ax2 = a2.x;
	int bx1 = b1.x;
	int bx2 = b2.x;

	r[3] = r[2] = r[1] = r[0] = null;

	if ( ax1 <= bx1 && bx1 <= ax2 ) {
	    // scenario one
	    if ( bx1 == ax1 ) {
		// Identical spans at the same y yield no pieces at all, so an edge shared by two touching
		// rectangles disappears from the outline.
		if ( bx2 == ax2 ) {
		    if ( yTolerance > 0 && a1.y != b1.y ) {
			r[0] = new OutlinePainter.MyLine(null, a1.x, a1.y, b1.x, b1.y);
			r[1] = new OutlinePainter.MyLine(null, a2.x, a2.y, b2.x, b2.y);
		    }
		} else {
		    if ( yTolerance > 0 && a1.y != b1.y ) {
			r[1] = new OutlinePainter.MyLine(null, a1.x, a1.y, b1.x, b1.y);

			r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, b2.x, a2.y);
			r[3] = new OutlinePainter.MyLine(null, b2.x, a2.y, a2.x, a2.y);
		    } else {
			r[0] = new OutlinePainter.MyLine(null, b2, a2);
		    }

		}
	    } else {
		// b starts exactly where a ends, so at the same y the two become one line from a1 to b2.
		if ( bx1 == ax2 ) {
		    if ( bx1 == ax2 ) {
			if ( yTolerance <= 0 || a1.y == b1.y ) {
			    r[0] = new OutlinePainter.MyLine(null, a1, b2);
			}
		    }
		} else {
		    if ( yTolerance > 0 && a1.y != b1.y ) {
			r[0] = new OutlinePainter.MyLine(null, a1.x, a1.y, b1.x, a1.y);
			r[1] = new OutlinePainter.MyLine(null, b1.x, a1.y, b1.x, b1.y);
			if ( ax2 > bx2 ) {
			    r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, b2.x, a2.y);
			    r[3] = new OutlinePainter.MyLine(null, b2.x, a2.y, a2.x, a2.y);
			} else {
			    r[2] = new OutlinePainter.MyLine(null, a2.x, a2.y, a2.x, b2.y);
			    if ( bx2 != ax2 )
				r[3] = new OutlinePainter.MyLine(null, a2.x, b2.y, b2.x, b2.y);
			}

		    } else {
			r[0] = new OutlinePainter.MyLine(null, a1, b1);
			if ( ax2 == bx2 )
			    r[1] = null;
			else
			    r[1] = new OutlinePainter.MyLine(null, a2, b2);
		    }
		}
	    }
	} else {
	    // scenario two
	    if ( bx1 < ax1 && ax1 <= bx2 ) {
		if ( ax1 == bx2 ) {
		    if ( yTolerance > 0 && a1.y != b1.y ) { // this is the diagonal case...
			r[0] = a;
			r[1] = b;
		    } else
			r[0] =  new OutlinePainter.MyLine(null, b1, a2);
		} else {
		    if ( yTolerance > 0 && a1.y != b1.y ) {
			r[0] = new OutlinePainter.MyLine(null, b1.x, b1.y, a1.x, b1.y);
			r[1] = new OutlinePainter.MyLine(null, a1.x, b1.y, a1.x, a1.y);
			r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, b2.x, a2.y);
			r[3] = new OutlinePainter.MyLine(null, b2.x, a2.y, a2.x, a2.y);			
		    } else {
			r[0] = new OutlinePainter.MyLine(null, b1, a1);
			r[1] = new OutlinePainter.MyLine(null, b2, a2);
		    }
		}
	    }
	}

	// The caller drops both input lines, so only what is placed in r survives.
	return r;
    }

    /**
     * Same splitting as splitHorizontal with x and y exchanged, for vertical lines within xTolerance of
     * each other.
     */
    OutlinePainter.MyLine [] splitVertical(OutlinePainter.MyLine a, OutlinePainter.MyLine b) {       
	OutlinePainter.MyLine[] r = new OutlinePainter.MyLine[4];
	
	if ( Math.abs(a.getP2().y - a.getP1().y) < Math.abs(b.getP2().y - b.getP1().y) ) {
	    OutlinePainter.MyLine temp = a;
	    a = b;
	    b = temp;
	}

	Point a1, a2, b1, b2;
	a1 = a.getP1();
	a2 = a.getP2();
	b1 = b.getP1();
	b2 = b.getP2();

	// swap all a and b points to be top and bottom by y
	if ( a1.y > a2.y ) {
	    Point temp = a1;
	    a1 = a2;
	    a2 = temp;
	}
	if ( b1.y > b2.y ) {
	    Point temp = b1;
	    b1 = b2;
	    b2 = temp;
	}

	// separate to integers
	int ay1 = a1.y;
	int ay2 = a2.y;
	int by1 = b1.y;
	int by2 = b2.y;

	r[0] = r[1] = r[2] = r[3] = null;

	if ( ay1 <= by1 && by1 <= ay2 ) {
	    // scenario one
	    if ( by1 == ay1 ) {
		if ( by2 == ay2 ) {
		    if ( xTolerance > 0 && a1.x != b1.x ) {
			r[0] = new OutlinePainter.MyLine(null, a1.x, a1.y, b1.x, b1.y);
			r[1] = new OutlinePainter.MyLine(null, a2.x, a2.y, b2.x, b2.y);
		    }
		} else {
		    if ( xTolerance > 0 && a1.x != b1.x ) {
			r[1] = new OutlinePainter.MyLine(null, a1.x, a1.y, b1.x, b1.y);

			r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, a2.x, b2.y);
			r[3] = new OutlinePainter.MyLine(null, a1.x, b2.y, a2.x, a2.y);
		    } else {
			r[0] = new OutlinePainter.MyLine(null, b2, a2);
		    }

		}
	    } else {
		if ( by1 == ay2 ) {
		    if ( xTolerance <= 0 || a1.x == b1.x ) {
			r[0] = new OutlinePainter.MyLine(null, a1, b2);
		    }
		} else {
		    if ( xTolerance > 0 && a1.x != b1.x ) {
			r[0] = new OutlinePainter.MyLine(null, a1.x, a1.y, a1.x, b1.y);
			r[1] = new OutlinePainter.MyLine(null, b1.x, b1.y, a1.x, b1.y);
			if ( ay2 > by2 ) {
			    r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, a1.x, b2.y);
			    r[3] = new OutlinePainter.MyLine(null, a1.x, b2.y, a2.x, a2.y);
			} else {
			    r[2] = new OutlinePainter.MyLine(null, a2.x, a2.y, b2.x, a2.y);
			    if ( by2 != ay2 )
				r[3] = new OutlinePainter.MyLine(null, b2.x, a2.y, b2.x, b2.y);
			}

		    } else {
			r[0] = new OutlinePainter.MyLine(null, a1, b1);
			if ( ay2 == by2 )
			    r[1] = null;
			else
			    r[1] = new OutlinePainter.MyLine(null, a2, b2);
		    }
		}
	    }
	} else {
	    // scenario two
	    if ( by1 < ay1 && ay1 <= by2 ) {
		if ( ay1 == by2 ) {
		    if ( xTolerance <= 0 || a1.x == b1.x )
			r[0] =  new OutlinePainter.MyLine(null, b1, a2);
		} else {
		    if ( yTolerance > 0 && a1.x != b1.x ) {
			r[0] = new OutlinePainter.MyLine(null, b1.x, b1.y, b1.x, a1.y);
			r[1] = new OutlinePainter.MyLine(null, b1.x, a1.y, a1.x, a1.y);
			r[2] = new OutlinePainter.MyLine(null, b2.x, b2.y, a2.x, b2.y);
			r[3] = new OutlinePainter.MyLine(null, a2.x, b2.y, a2.x, a2.y);			
		    } else {
			r[0] = new OutlinePainter.MyLine(null, b1, a1);
			r[1] = new OutlinePainter.MyLine(null, b2, a2);
		    }
		}
	    }
	}

	return r;
    }

    /**
     * True only when both lines are horizontal, their y values differ by at most yTolerance, each is
     * longer than yTolerance and their x ranges meet. With yTolerance 5, lines at y 10 and y 13 spanning x
     * 0..20 and 15..40 overlap, but a line of length 5 is never merged.
     */
    boolean overlapsHorizontal(OutlinePainter.MyLine a, OutlinePainter.MyLine b) {
	
        // Only deal with horizontal lines!
	if ( a.getP1().y == a.getP2().y && b.getP1().y == b.getP2().y 
	     // & tolerance
	     && Math.abs(a.getP1().y - b.getP1().y) <= yTolerance ) {
	    
	    int a1 = a.getP1().x, a2 = a.getP2().x;
	    if ( a2 < a1 ) {
		int temp = a1;
		a1 = a2;
		a2 = temp;
	    }
	    
	    int b1 = b.getP1().x, b2 = b.getP2().x;
	    if ( b2 < b1 ) {
		int temp = b1;
		b1 = b2;
		b2 = temp;
	    }

	    // by making sure this condition is first we prevent 
	    // lines that are *adjacent* from being combined
	    if (  a2 - a1 <= yTolerance
		  | b2 - b1 <= yTolerance ) 
		return false;

	    if ( a1 <= b1 && b1 <= a2 || b1 < a1 && a1 <= b2)		
	    {
		// determine if the overlap is “significant”

		if ( yTolerance > 0 && a.getP1().y != b.getP1().y &&
		     ( b1 == a2 | a1 == b2) ) 
		    {
			// Lines at different heights that only touch end to end stay separate.
			return false;
		    }
		
		// at this point we will merge the lines
		return true;
	    } 
	}
	return false;
    }


    /**
     * Vertical counterpart of overlapsHorizontal, using x for position, y for extent and xTolerance as
     * tolerance.
     */
    boolean overlapsVertical(OutlinePainter.MyLine a, OutlinePainter.MyLine b) {
	
        // Only deal with vertical lines!
	if ( a.getP1().x == a.getP2().x && b.getP1().x == b.getP2().x 
	     // & tolerance
	     && Math.abs(a.getP1().x - b.getP1().x) <= xTolerance ) {
	    
	    int a1 = a.getP1().y, a2 = a.getP2().y;
	    if ( a2 < a1 ) {
		int temp = a1;
		a1 = a2;
		a2 = temp;
	    }
	    
	    int b1 = b.getP1().y, b2 = b.getP2().y;
	    if ( b2 < b1 ) {
		int temp = b1;
		b1 = b2;
		b2 = temp;
	    }


	    // by making sure this condition is first we prevent 
	    // lines that are *adjacent* from being combined
	    if ( a2 - a1 <= xTolerance
		 | b2 - b1 <= xTolerance )
		return false;

	    if ( a1 <= b1 && b1 <= a2 || b1 < a1 && a1 <= b2)	{	
		// determine if the overlap is “significant”

		if ( xTolerance > 0 && a.getP1().x != b.getP1().x &&
                  ( b1 == a2 | a1 == b2) ) 
		    {
			return false;
		    }
		
		// at this point we will merge the lines
		return true;
	    } 
	}
	return false;
    }

    /**
     * Repeats passes over the lines until a pass merges nothing, and returns that pass's result.
     * On the first pass incoming must hold at least four lines, since they are taken without
     * checking.
     */
    Vector mergeLines(Vector incoming) {

	lines = null;

	// we have to do combining until it "has no more effect"
	boolean combined = true;
	while ( combined ) {
	    combined = false;
	    Enumeration e = incoming.elements();
	    while ( e.hasMoreElements() ) {
		// don't initialize lines unless you have to
		if ( lines == null ) {

		    // add the first four lines since they will not be covered
		    lines = new Vector();
		    for ( int i = 0; i < 4; i++ ) {
			OutlinePainter.MyLine a = (OutlinePainter.MyLine)e.nextElement();
			lines.addElement(a);
		    }
		    
		}

		// if there are no more lines, then stop
		// since these ones are already in the lines collection
		if ( !e.hasMoreElements() )
		    break;

		// we get the next line in incoming that isn't in lines, yet		
		OutlinePainter.MyLine a = (OutlinePainter.MyLine)e.nextElement();

		// in case the line is bisected by another line
		OutlinePainter.MyLine[] a_prime = new OutlinePainter.MyLine[4];
		
		// detect overlaps... note that each line can only 
		// be combined with one other line in a given enumeration
		// before we restart combining in case we missed something
		boolean found = false; 
		Enumeration f = lines.elements();
		// Each line merges with at most the first line it overlaps in a pass. Anything else it
		// overlaps is left for the next pass.
		while ( f.hasMoreElements() && !found ) {
		    // this is the line in lines that we might be able to combine with
		    OutlinePainter.MyLine b = (OutlinePainter.MyLine)f.nextElement();
		    
		    // at this poitn we have to split any line that overlaps:
		    if ( overlapsVertical(a, b) ) {
			found = true;
			// b is removed and a is never added, so the pieces from the split take the place of
			// both.
			lines.removeElement(b);
			a_prime = splitVertical(a, b); // break the pair into pieces
		  } else {
			if ( overlapsHorizontal(a, b) ) {
			    found = true;
			    lines.removeElement(b);
			    a_prime = splitHorizontal(a, b); // break the pair into pieces
			}
		    }
		}

		
		// if the line is entirely original (didn't overlap any other line)
		// then add it to lines and skip to the next one
		if ( !found ) {
		    lines.insertElementAt(a, 0);
		    continue;
		}

		// if it does overlap, then add the split lines that result back in

		combined = true;
		
		// Pieces go to the front, where later lines in this pass are tested against them.
		for ( int i = 0; i < a_prime.length; i++ ) 
		    if ( a_prime[i] != null )
			lines.insertElementAt(a_prime[i], 0);
	    }
	    
	    // now we will reset the vectors so that we can do it again...

	    if ( combined ) {
		// swop incoming with lines
		incoming = lines;
		// lines is left empty rather than null, so later passes skip the four-line copy and test
		// every line.
		lines = new Vector();
		// clear lines
	    }

	} // while lines combine

	return lines;
    } // merge lines

    /**
     * Each rectangle gives four edges in the order top, bottom, left, right, with the far sides at
     * x + width and y + height. Rectangle(2, 3, 10, 4) yields (2,3)-(12,3), (2,7)-(12,7),
     * (2,3)-(2,7) and (12,3)-(12,7).
     */
    Vector rectanglesToLines(Vector incoming) {

	Rectangle r = null;
	Vector lines = new Vector();
	Enumeration e = incoming.elements();
	while ( e.hasMoreElements() ) {
	    r = (Rectangle)e.nextElement();
	    lines.addElement(new OutlinePainter.MyLine(null, r.x, r.y, r.x+r.width, r.y));
	    lines.addElement(new OutlinePainter.MyLine(null, r.x, r.y+r.height, r.x+ r.width,    
										    r.y+r.height));
	    lines.addElement(new OutlinePainter.MyLine(null, r.x, r.y, r.x, r.y + r.height));
	    lines.addElement(new OutlinePainter.MyLine(null, r.x+r.width, r.y, r.x + r.width,
						r.y+r.height));
	}

	Enumeration linesEnum = lines.elements();
	OutlinePainter.MyLine line;
	while ( linesEnum.hasMoreElements() ) {
	    line = (OutlinePainter.MyLine)linesEnum.nextElement();
	}

	return lines;
    }

    /**
     * Both tolerances are 5 pixels, and edges stays null here.
     */
    public LineComputer(PaintOverlay overlay) {
	this.overlay = overlay;

	edges = null;
	xTolerance = 5;
	yTolerance = 5;

    }

    public LineComputer(PaintOverlay overlay,   Vector rectangles) {
	
	this.overlay = overlay;

	edges = null;
	xTolerance = 5;
	yTolerance = 5;

	// set up all of the edges that are to be checked

	if ( rectangles != null ) {
	    edges = rectanglesToLines(rectangles);
	    // edges keeps the raw rectangle edges and lines the merged outline. For a null vector both
	    // stay null.
	    lines = mergeLines(edges);
	} else
	    System.err.println("rectangle vector is null");
    }
}
