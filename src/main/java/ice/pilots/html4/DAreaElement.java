/*
 * Backs an HTML area element of a client-side image map. Script access and the W3C area interface
 * use a flagged-id name dispatch, and hitTest decides whether a point lies inside the area.
 * hitTest calls parseCoords, which reads the coords and shape attributes into coordValues. It then
 * scales percentage values against the given width and height and applies the rectangle, circle or
 * polygon test. Target, shape, href, coords, alt and access key are stored as element attributes.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

public class DAreaElement extends DElement implements HTMLAreaElement {

    /*
      interface HTMLAreaElement : HTMLElement {
      attribute DOMString        accessKey;
      attribute DOMString        alt;
      attribute DOMString        coords;
      attribute DOMString        href;
      attribute boolean          noHref;
      attribute DOMString        shape;
      attribute long             tabIndex;
      attribute DOMString        target;
      };
    */
    
    private static final int targetId = 8;
    private static final int tabIndexId = 7;
    private static final int shapeId = 6;
    private static final int noHrefId = 5;
    private static final int hrefId = 4;
    private static final int coordsId = 3;
    private static final int altId = 2;
    private static final int accessKeyId = 1;
    
    // Result is an index plus a flag: 0x8000 property, 0x4000 method,
    // 0x2000 getter, 0x1000 setter; 0 if the name is unknown.
    private static int idForName(String name) {
	// Lengths 3 and 4 each have one candidate, so alt or href is chosen without looking at
	// characters, and the equals check rejects any other such name. "coords" gives 32771 = 0x8000
	// + coordsId 3; "getCoords" gives 8195 = 0x2000 + 3.
	int result = 0;
	String exp = null;
	switch (name.length()) {
	case 3: {
	    exp = "alt";  result = 32770; 
	    break;
	}	    
	case 4: {
	    exp = "href";  result = 32772; 
	    break;
	}
	case 5:
	    switch (name.charAt(0)) {
	    case 's' : { exp = "shape"; result = 32774; break; }
	    }
	    break;
	case 6:
	    switch (name.charAt(0)) {
	    case 'c' : { exp = "coords"; result = 32771; break; }
	    case 'n' : { exp = "noHref"; result = 32773; break; }
	    case 't' : { exp = "target"; result = 32776; break; }
	    case 'g' : { exp = "getAlt"; result = 8194; break; }
	    case 's' : { exp = "setAlt"; result = 4098; break; }
	    }
	    break;
	case 7: {
	    char c3 = name.charAt(3);
	    switch (name.charAt(0)) {
	    case 'g' : { if ((c3 == 'H')) { exp = "getHref"; result = 8196; } break; }
	    case 's' : { if ((c3 == 'H')) { exp = "setHref"; result = 4100; } break; }
	    }
	    break;
	}
	case 8:
	    switch (name.charAt(0)) {
	    case 't' : { exp = "tabIndex"; result = 32775; break; }
	    case 's' : { exp = "setShape"; result = 4102; break; }
	    case 'g' : { exp = "getShape"; result = 8198; break; }
	    }
	    break;
	case 9: {
	    // Index 3 tells Coords, NoHref and Target apart after get or set; index 1 confirms
	    // accessKey.
	    char c1 = name.charAt(1);
	    char c3 = name.charAt(3);
	    switch (name.charAt(0)) {
	    case 'a' : { if ((c1 == 'c')) { exp = "accessKey"; result = 32769; } break; }
	    case 'g' : {
		if (c3 == 'C') { exp = "getCoords"; result = 8195; }
		else if (c3 == 'N') { exp = "getNoHref"; result = 8197; }
		else if (c3 == 'T') { exp = "getTarget"; result = 8200; }
		break;
	    }
	    case 's' : {
		if (c3 == 'C') { exp = "setCoords"; result = 4099; }
		else if (c3 == 'N') { exp = "setNoHref"; result = 4101; }
		else if (c3 == 'T') { exp = "setTarget"; result = 4104; }
		break;
	    }
	    }
	    break;
	}
	case 11: {
	    switch (name.charAt(0)) {
	    case 'g' : { exp = "getTabIndex"; result = 8199; break; }
	    case 's' : { exp = "setTabIndex"; result = 4103; break; }
	    }
	    break;
	}
	case 12 : {
	    switch (name.charAt(0)) {
	    case 'g' : { exp = "getAccessKey"; result = 8193; break; }
	    case 's' : { exp = "setAccessKey"; result = 4097; break; }
	    }
	    break;
	}
	}
	if (exp != null && exp.equals(name)) {
	    return result;
	}
	return 0;
    }

    private Object invokeMethod(int methodId, Object args[], DynEnv env) {
	/* nothing to do */
	return DynamicObject.VOID_MARK;
    }

    // Returns 1 when the property was set, 2 when it cannot be set.
    private int setPropertyById(int id, Object value, DynEnv env) {
	// noHref converts to boolean and tabIndex to int; all other properties take strings. Unknown
	// ids return 2.
	switch (id) {
	case targetId:
	    setTarget(env.toStr( value));
	    break;
	case tabIndexId:
	    setTabIndex(env.toInt(value));
	    break;
	case shapeId:
	    setShape(env.toStr(value));
	    break;
	case noHrefId:
	    setNoHref(env.toBoolean(value));
	    break;
	case hrefId:
	    setHref(env.toStr( value));
	    break;
	case coordsId:
	    setCoords(env.toStr(value));
	    break;
	case altId:
	    setAlt(env.toStr(value));
	    break;
	case accessKeyId:
	    setAccessKey(env.toStr(value));
	    break;
	default:
	    return 2;
	}
	return 1;
    }

    /**
     * noHref comes back as a Boolean and tabIndex through DynEnv.wrapInt; unknown ids give null.
     */
    private Object getPropertyById(int id) {
	switch (id) {
	case targetId: 
	    return getTarget();
	case tabIndexId: 
	    return DynEnv.wrapInt(getTabIndex());
	case shapeId: 
	    return getShape();
	case noHrefId:
	    return (getNoHref() ? Boolean.TRUE : Boolean.FALSE);
	case hrefId:
	    return getHref();
	case coordsId:
	    return getCoords();
	case altId:
	    return getAlt();
	case accessKeyId:
	    return getAccessKey();
	}
	return null;
    }

    /**
     * Method, getter and setter names (any 0x7000 bit) cannot be assigned; bare property names
     * clear 0x8000 to get the id.
     */
    public int setDynamicValue(String name, Object value, DynEnv env) {
	int methodOrProp = idForName(name);
	if ((methodOrProp & 0x7000) != 0) {
	    return 2;
	}
	if ((methodOrProp & 0x8000) != 0) {
	    return setPropertyById( methodOrProp & ~0x8000, value, env);
	}
	return super.setDynamicValue(name, value, env);
    }
	
    /**
     * Reading an accessor name yields METHOD_MARK instead of a value.
     */
    public Object getDynamicValue(String name) {
	int methodOrProp = idForName(name);
	if ((methodOrProp & 0x7000) != 0) {
	    return DynamicObject.METHOD_MARK;
	}
	if ((methodOrProp & 0x8000) != 0) {
	    return getPropertyById(methodOrProp & ~0x8000);
	}
	return super.getDynamicValue(name);
    }
    
    /**
     * A setter call reads args[0] and so needs at least one argument. Bare property names fall to
     * the superclass like unknown names.
     */
    public Object execDynamicMethod(String name, Object args[], DynEnv env) {
	int methodOrProp = idForName(name);
	if ((methodOrProp & 0x4000) != 0) {
	    return invokeMethod(methodOrProp & ~0x4000, args, env);
	}
	if ((methodOrProp & 0x2000) != 0) {
	    return getPropertyById(methodOrProp & ~0x2000);
	}
	if ((methodOrProp & 0x1000) != 0) {
	    setPropertyById(methodOrProp & ~0x1000, args[0], env);
	    return DynamicObject.VOID_MARK;
	}
	return super.execDynamicMethod(name, args, env);
    }

    /**
     * The coords string that parseCoords compares against to decide whether to rebuild
     * coordValues; it starts empty.
     */
    private String lastCoords = "";
    /**
       <p>Cached integer values. Negative values represent percentages of total image size.
       number of items depends on the AreaShape. Valid for shape.equalsIgnoreCase("rect")
       Length is 4: {left,top,right,bottom}
       shape.equalsIgnoreCase("circle")
       Length is 3: {centerX,centerY,radius}
       shape.equalsignoreCase("poly")
       Minimum length is 6: {x1,y1,x2,y2,x3,y3,..}
       </p>
    */
    int coordValues[];

    /**
       Parses the coords attribute.
       Structures coord values internally in the coordValues[] array
    */
    boolean parseCoords() {
	// false means coords is absent, too short for the shape or holds a non-numeric token; true
	// means coordValues is ready for hitTest.
	String coords = getCoords();
	if (coords == null) {
	    return false;
	}
	if (!coords.equals(lastCoords) || coordValues == null) {
	    String shape = getShape();
	    // Commas become spaces, so "10,20 30" and "10 20 30" both give three tokens.
	    coords = coords.replace(',', ' ');
	    StringTokenizer st = new StringTokenizer(coords);
	    int tokens = st.countTokens();
	    int nValues = tokens;
	    
	    // A missing shape counts as rect. Rect keeps the first 4 values and circle the first 3. An
	    // unlisted shape keeps every token, and hitTest then matches nothing for it.
	    if  (shape == null || shape.equalsIgnoreCase("rect")) {
		if (tokens < 4) return false;
		nValues = 4;
	    } else if (shape.equalsIgnoreCase("circle")) {
		if (tokens < 3) return false;
		nValues = 3;
	    } else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
		if ((tokens & 1) > 0) tokens ^= 1; // drop an unpaired trailing coordinate
		// With 7 tokens, clearing the low bit gives 6 and the seventh is skipped; 5 tokens become
		// 4 and fail.
		if (tokens < 6) return false;
		nValues = tokens;
	    }
	    
	    // structure values
	    coordValues = new int[nValues];
	    int tk = 0;
	    // The loop stops at nValues, so surplus tokens are never parsed.
	    for (int i = 0; st.hasMoreTokens() && i < coordValues.length; i++) {
		try {
		    String token = st.nextToken();
		    int value = 0;
		    // Percentages are stored negated ("25%" becomes -25) and plain negatives are clamped
		    // to 0, so a negative stored value always marks a percentage.
		    if (token.endsWith("%")) {
			value = - Integer.parseInt(token.substring(0, token.length() - 1));
		    } else {
			value = Integer.parseInt(token);
			if (value < 0) value = 0;
		    }
		    coordValues[tk++] = value;
		} catch (Exception ex) {
		    // Invalid value definition ...
		    return false;
		}
	    }
	}
	
	return true;
    }

    /**
       Checks whether a horizontal ray cast from the origin to positive infinity
       intersects edge P1P2. Assumes P0 == {0,0}.
    */
    private final boolean crossesEdge(int x1, int y1, int x2, int y2) {
	// The test is half-open: one y at or below zero and the other above it. A vertex lying on the
	// axis is therefore counted once, not once for each edge meeting there.
	if ((y1 <= 0 && y2 > 0) || (y1 > 0 && y2 <= 0)) {
	    // line segment P1P2 crosses the x axis
	    if (x1 >= 0 && x2 >= 0)
		return true; // line segment is to the right of P0 (the Y AXIS)
	    // Here the crossing's x is interpolated with integer division. For (-2,-1) to (4,1) it is
	    // -2 + 6*1/2 = 1, right of the origin, so the edge counts. Edges with both x at or below 0
	    // and one negative never count.
	    if ((x1 > 0 || x2 > 0)) {
		// one point is to the left, the other to the right
		// test intersection between the edge points and P0's horizontal ray
		return ((x1 + (x2 - x1) * (0 - y1) / (y2 - y1)) > 0);
	    }
	}
	return false;
    }

    /**
       Returns whether the point specified intersects one of the image shapes.
    */
    boolean hitTest(int mx, int my, int rwidth, int rheight) {

	// Coordinates share the pixel space of mx and my; rwidth and rheight only scale percentages.
	if (!parseCoords()) return false;

	String shape = getShape();
	if  (shape == null || shape.equalsIgnoreCase("rect")) {
	    // coordValues[] = {left,top,right,bottom}

	    int left     = coordValues[0];
	    // -25 with rwidth 200 gives 50.
	    if (left < 0) left = -left * rwidth / 100;
	    int top      = coordValues[1];
	    if (top < 0) top = -top * rheight / 100;
	    int right    = coordValues[2];
	    if (right < 0) right = -right * rwidth / 100;
	    int bottom   = coordValues[3];
	    if (bottom < 0) bottom = -bottom * rheight / 100;
			
	    // Left and top edges are inside, right and bottom outside: for {0,0,10,10} the point
	    // (10,5) misses.
	    if (mx >= left && mx < right && my >= top && my < bottom) {
		return true;
	    }
	} else if (shape.equalsIgnoreCase("circle")) {
	    // coordValues[] = {centerX,centerY,radius}
	    int centerX = coordValues[0];
	    if (centerX < 0) centerX = -centerX * rwidth / 100;
	    int centerY = coordValues[1];
	    if (centerY < 0) centerY = -centerY * rheight / 100;
	    int radius = coordValues[2];
	    // A percentage radius scales by the smaller side: -10 with 300 by 200 gives 20.
	    if (radius < 0) {
		if (rwidth < rheight) {
		    radius = -radius * rwidth / 100;
		} else {
		    radius = -radius * rheight / 100;
		}		
	    }

	    int dx = mx - centerX;
	    int dy = my - centerY;
	    // The circle's edge counts as outside: centre (10,10), radius 5 and point (13,14) give
	    // 9+16 = 25, not below 25.
	    if ((dx * dx + dy * dy) < radius * radius) return true;
	} else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
	    // coordValues = {x1,y1,x2,y2,x3,y3, ..}; the polygon is closed back to the first point
	    // point-in-polygon test by counting ray crossings

	    int rayCrossings = 0;
	    int i = 0;
	    int firstX = coordValues[i++];
	    if (firstX < 0) firstX = -firstX * rwidth / 100;
	    int firstY = coordValues[i++];
	    if (firstY < 0) firstY = -firstY * rheight / 100;
	    // Vertices are shifted so the test point becomes the origin, as crossesEdge expects. The
	    // first vertex is kept so the polygon can be closed.
	    firstX -= mx;
	    firstY -= my;
	    int p1x = firstX;
	    int p1y = firstY;

	    while (i < coordValues.length) {
		// Translate so that (mx, my) becomes the origin.
		int p2x = coordValues[i++];
		if (p2x < 0) p2x = -p2x * rwidth / 100;
		int p2y = coordValues[i++];
		if (p2y < 0) p2y = -p2y * rheight / 100;

		p2x -= mx;
		p2y -= my;

		if (crossesEdge(p1x, p1y, p2x, p2y)) {
		    rayCrossings++;
		}

		p1x = p2x;
		p1y = p2y;
	    }

	    // The closing edge, from the last vertex back to the first, is tested here.
	    if (crossesEdge(p1x, p1y, firstX, firstY)) {
		rayCrossings++;
	    }

	    // An odd number of crossings means the point is inside.
	    if ((rayCrossings & 1) > 0) {
		return true;
	    }
		
	}
	return false;
    }

    public void setTarget(String value) {
	setAttributeById(108, value);
    }
    public String getTarget() {
	return getAttributeById(108);
    }
    public void setTabIndex(int value) {
    }
    public int getTabIndex() {
	return -1;
    }
    public void setShape(String value) {
	// parseCoords and hitTest read this attribute; they recognise null and any case of rect,
	// circle, poly or polygon.
	setAttributeById(99, value);
    }
    public String getShape() {
	return getAttributeById(99);
    }
    public void setNoHref(boolean value) {
    }
    public boolean getNoHref() {
	return false;
    }
    public void setHref(String value) {
	setAttributeById(46, value);
    }
    public String getHref() {
	return getAttributeById(46);
    }
    public void setCoords(String value) {
	// Kept as an attribute string and turned into numbers only by parseCoords.
	setAttributeById(32, value);
    }
    public String getCoords() {
	return getAttributeById(32);
    }
    public void setAlt(String value) {
	setAttributeById(8, value);
    }
    public String getAlt() {
	return getAttributeById(8);
    }

    public void setAccessKey(String value) {
	setAttributeById(4, value);
    }
    public String getAccessKey() {
	return getAttributeById(4);
    }
    
    public Object javaReflectionTarget() {
	return null;
    }

    protected DAreaElement(DDocument doc, int tag) {
	super(doc, tag);
    }
}
