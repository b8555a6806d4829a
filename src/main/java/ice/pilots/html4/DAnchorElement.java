/*
 * Exposes an HTML anchor element to the script engine and implements the W3C anchor interface on
 * top of DElement. Script access comes in through setDynamicValue, getDynamicValue and
 * execDynamicMethod. Each turns the name into a flagged id with idForName, then sends property
 * reads and writes to getPropertyById or setPropertyById and method calls to invokeMethod; unknown
 * names go to the superclass. The typed accessors keep target, href and access key as element
 * attributes, map name onto the element id and hold the visited state in a field.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DElement implements HTMLAnchorElement {
    /* methods */
    private static final int focusMethodId = 3;
    /**
     * Method ids sit in the low bits of an idForName result flagged 0x4000, so "click" yields
     * 16386 = 0x4000 + 2.
     */
    private static final int clickMethodId = 2;
    private static final int blurMethodId = 1;

    //properties;
    private static final int typeId = 14;
    /**
     * Property ids combine with 0x8000 for the bare name, 0x2000 for the get form and 0x1000 for
     * the set form; for href these give 32774, 8198 and 4102.
     */
    private static final int targetId = 13;
    private static final int tabIndexId = 12;
    private static final int shapeId = 11;
    private static final int revId = 10;
    private static final int relId = 9;
    private static final int nameId2 = 8;
    private static final int hreflangId = 7;
    private static final int hrefId = 6;
    private static final int hashId = 5;
    private static final int visitedId = 4;
    private static final int coordsId = 3;
    private static final int charsetId = 2;
    private static final int accessKeyId = 1;

    // Result is an index plus a flag: 0x8000 property, 0x4000 method,
    // 0x2000 getter, 0x1000 setter; 0 if the name is unknown.
    private static int idForName(String name) {
	// Chooses by length first, then by one or two telling characters, to settle on a single
	// expected name; the final equals check confirms it. "rev" (third char 'v') gives 32778 =
	// 0x8000 + revId 10, while "ral" picks "rel" and fails the equals test, giving 0. A null name
	// throws at name.length().
	int result = 0;
	String exp = null;
	switch (name.length()) {
	case 3: {
	    char c = name.charAt(2);
	    if (c == 'l')
		{ exp = "rel";  result = 32777; }
	    else if (c == 'v')
		{ exp = "rev";  result = 32778; }
	    break;
	}	    
	case 4: {
	    switch(name.charAt(2)) {
	    case 'u' : { exp = "blur";  result = 16385; break; }
	    case 'm' : { exp = "name";  result = 32776; break; }
	    case 'p' : { exp = "type";  result = 32782; break; }
	    case 'e' : { exp = "href";  result = 32774; break; }
	    case 's' : { exp = "hash";  result = 32773; break; }
	    }
	    break;
	}
	case 5:
	    switch (name.charAt(0)) {
	    case 's' : { exp = "shape"; result = 32779; break; }
	    case 'f' : { exp = "focus"; result = 16387; break; }
	    case 'c' : { exp = "click"; result = 16386; break; }
	    }
	    break;
	case 6:
	    switch (name.charAt(0)) {
	    case 'g' : {
		// getRel and getRev differ only in their last character, index 5.
		char c = name.charAt(5);
		if (c == 'l')
		    { exp = "getRel";  result = 8201; }
		else if (c == 'v')
		    { exp = "getRev";  result = 8202; }
		break;
	    }
	    case 's' : {
		char c = name.charAt(5);
		if (c == 'l')
		    { exp = "setRel";  result = 4105; }
		else if (c == 'v')
		    { exp = "setRev";  result = 4106; }
		break;
	    }
	    case 'c' : { exp = "coords"; result = 32771; break; }
	    case 't' : { exp = "target"; result = 32781; break; }
	    }
	    break;
	case 7:
	    switch (name.charAt(3)) {
	    // Seven-letter accessors differ at index 3, the first letter after get or set; index 0
	    // then picks getter or setter.
	    case 'H' : {
		char c0 = name.charAt(0);
		if (c0 == 'g') { exp = "getHref"; result = 8198; }
		else if (c0 == 's') { exp = "setHref"; result = 4102; }
		break;
	    }
	    case 'N' : {
		char c0 = name.charAt(0);
		if (c0 == 'g') { exp = "getName"; result = 8200; }
		else if (c0 == 's') { exp = "setName"; result = 4104; }
		break;
	    }
	    case 'T' : {
		char c0 = name.charAt(0);
		if (c0 == 'g') { exp = "getType"; result = 8206; }
		else if (c0 == 's') { exp = "setType"; result = 4110; }
		break;
	    }
	    case 'i' : { exp = "visited"; result = 32772; break; }
	    case 'r' : { exp = "charset"; result = 32770; break; }
	    }
	    break;
	case 8:
	    switch (name.charAt(0)) {
	    case 'h' : { exp = "hreflang"; result = 32775; break; }
	    case 's' : { exp = "setShape"; result = 4107; break; }
	    case 'g' : { exp = "getShape"; result = 8203; break; }
	    case 't' : { exp = "tabIndex"; result = 32780; break; }
	    }
	    break;
	case 9: {
	    char c3 = name.charAt(3);
	    switch (name.charAt(0)) {
	    case 'a' : { exp = "accessKey"; result = 32769; break; }
	    case 'g' : {
		if (c3 == 'C') { exp = "getCoords"; result = 8195; }
		else if (c3 == 'T') { exp = "getTarget"; result = 8205; }
		break;
	    }
	    case 's' : {
		if (c3 == 'C') { exp = "setCoords"; result = 4099; }
		else if (c3 == 'T') { exp = "setTarget"; result = 4109; }
		break;
	    }
	    }
	    break;
	}
	case 10: {
	    switch (name.charAt(0)) {
	    case 'g' : {
		char c3 = name.charAt(3);
		if (c3 == 'C') { exp = "getCharset"; result = 8194; }
		else if ( c3 == 'V') { exp = "getVisited"; result = 8196; }
		break;
	    }
	    case 's' :  {
		char c3 = name.charAt(3);
		if (c3 == 'C') { exp = "setCharset"; result = 4098; }
		else if ( c3 == 'V') { exp = "setVisited"; result = 4100; }
		break;
	    }
	    }
	    break;
	}
	case 11: {
	    switch (name.charAt(0)) {
	    case 'g' : {
		char c3 = name.charAt(3);
		if (c3 == 'H') { exp = "getHreflang"; result = 8199; }
		else if (c3 == 'T') { exp = "getTabIndex"; result = 8204; }
		break;
	    }
	    case 's' : {
		char c3 = name.charAt(3);
		if (c3 == 'H') { exp = "setHreflang"; result = 4103; }
		else if (c3 == 'T') { exp = "setTabIndex"; result = 4108; }
		break;
	    }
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

    /**
     * args and env are not read; every branch returns VOID_MARK, so script sees no value.
     */
    private Object invokeMethod(int methodId, Object args[], DynEnv env) {
	switch (methodId) {
	case blurMethodId:
	    blur();
	    break;
	case clickMethodId:
	    click();
	    break;
	case focusMethodId:
	    focus();
	    break;
	}
	return DynamicObject.VOID_MARK;
    }

    // Returns 1 when the property was set, 2 when it cannot be set.
    private int setPropertyById(int id, Object value, DynEnv env) {
	// Converts the script value through env into the setter's type: int for tabIndex, boolean for
	// visited, string otherwise. hash has no case here, so assigning it is refused with 2.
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
	case revId:
	    setRev(env.toStr(value));
	    break;
	case relId:
	    setRel(env.toStr(value));
	    break;
	case hreflangId:
	    setHreflang(env.toStr(value));
	    break;
	case hrefId:
	    setHref(env.toStr( value));
	    break;
	case nameId2:
	    setName(env.toStr(value));
	    break;
	case coordsId:
	    setCoords(env.toStr(value));
	    break;
	case charsetId:
	    setCharset(env.toStr(value));
	    break;
	case accessKeyId:
	    setAccessKey(env.toStr(value));
	    break;
	case typeId:
	    setType(env.toStr(value));
	    break;
	case visitedId:
	    setVisited(env.toBoolean(value));
	    break;
	default:
	    return 2;
	}
	return 1;
    }

    /**
     * tabIndex is wrapped through DynEnv.wrapInt and visited becomes a Boolean; string results
     * pass through and may be null. Ids with no case return null.
     */
    private Object getPropertyById(int id) {
	switch (id) {
	case targetId: 
	    return getTarget();
	case tabIndexId: 
	    return DynEnv.wrapInt(getTabIndex());
	case shapeId: 
	    return getShape();
	case revId:
	    return getRev();
	case relId:
	    return getRel();
	case hreflangId:
	    return getHreflang();
	case nameId2:
	    return getName();
	case hrefId:
	    return getHref();
	case coordsId:
	    return getCoords();
	case charsetId:
	    return getCharset();
	case accessKeyId:
	    return getAccessKey();
	case typeId:
	    return getType();
	case visitedId: //boolean
	    return (getVisited() ? Boolean.TRUE : Boolean.FALSE);
	case hashId:
	    return getHash();
	}
	return null;
    }

    /**
     * A result with any of the 0x7000 bits names a method, getter or setter, and such names cannot
     * be assigned. For bare property names the 0x8000 flag is cleared to recover the id.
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
     * Reading a method, getter or setter name yields METHOD_MARK rather than a value.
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
     * Flags are tested in the order method, getter, setter; bare property names carry none of
     * these and fall to the superclass. A setter call reads args[0], so it needs at least one
     * argument, and its result is always VOID_MARK. For example, setTarget(x) yields 0x1000 + 13
     * and sets target to x.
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

    public String toString() {
	// Returns the href as an absolute address, or an empty string when the document cannot resolve
	// it.
	URL url = doc.resolveURL(getHref());
	if (url != null)
	    {
		return url.toString();
	    }
	return "";
    }

    public void click() {
	// simulate a mouse click
	DOMEvent evt = new DOMUIEvent(DOMEvent.CLICK);
	evt.target = this;
	doc.dispatchEvent(evt);
    }

    /**
       <p>Sets the focus on this element.</p>
    */
    public void focus() {
	// With no default view the call does nothing.
	TheView view = (TheView) doc.getDefaultView();
	if (view != null) view.giveFocus(this);
    }

    public void blur() {
	TheView view = (TheView) doc.getDefaultView();
	// Clears focus by giving it to null, and only when a default view exists.
	if (view != null) view.giveFocus(null);
    }

    public void setType(String value) {
    }
    public String getType() {
	return null;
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
	return 0;
    }
    public void setShape(String value) {
    }
    public String getShape() {
	return null;
    }
    public void setRev(String value) {
    }
    public String getRev() {
	return null;
    }
    public void setRel(String value) {
    }
    public String getRel() {
	return null;
    }
    public void setName(String value) {
	// name has no attribute of its own: it reads and writes the element id, so changing one
	// changes the other.
	setId(value);
    }
    public String getName() {
	return getId();
    }
    public void setHreflang(String value) {
    }
    public String getHreflang() {
	return null;
    }
    public void setHref(String value) {
	setAttributeById(46, value);
    }
    public String getHref() {
	// resolve to an absolute URL where possible
	String result = getAttributeById(46);
	// A missing attribute stays null, and an href the document cannot resolve is returned as
	// written.
	if (result != null) {
	    URL url = doc.resolveURL(result);
	    if (url != null) {
		result = url.toString();
	    }
	}
	return result;
    }
    public void setCoords(String value) {
    }
    public String getCoords() {
	return null;
    }
    public void setCharset(String value) {
    }
    public String getCharset() {
	return null;
    }
    public void setAccessKey(String value) {
	setAttributeById(4, value);
    }
    public String getAccessKey() {
	return getAttributeById(4);
    }

    //
    // Additional Methods (not defined in w3c interface)
    //

    private boolean visitedFlag = false;

    /**
     * Visited state lives only in this instance and not as an attribute. It starts false and
     * changes only through this setter or the visited property.
     */
    public void setVisited(boolean visited) {
	visitedFlag = visited;
    }

    public boolean getVisited() {
	return visitedFlag;
    }

    public String getHash() {
	// Cuts the resolved href at its first '#' and keeps the mark, so an href ending in page#top
	// gives "#top". With no href or no '#' the result is "", never null.
	String href = getHref();
	if (href != null) {
	    int i = href.indexOf("#");
	    if (i >= 0) {
		return href.substring(i);
	    }
	}
	return "";
    }
    	    
    public Object javaReflectionTarget() {
	return null;
    }

    protected DAnchorElement(DDocument doc, int tag) {
	super(doc, tag);
    }
}
