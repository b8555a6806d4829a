/*
 * Exposes an HTML image element's attributes to scripts and to the DOM HTMLImageElement interface.
 * lookupId turns a script name into a code whose flag bits mark a property, getter, setter or
 * method. setDynamicValue, getDynamicValue and execDynamicMethod use those bits to dispatch to
 * setValueById or getValueById, and any unmatched name goes on to DElement. The typed accessors
 * read and write element attributes through DElement's setAttributeById and getAttributeById, so
 * attribute storage is the element's only state here. Values from scripts are converted with
 * DynEnv.toStr or toBoolean before they are stored.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLImageElement;

public class DImageElement extends DElement implements HTMLImageElement
{
    /**
     * Property ids are the low bits of the codes lookupId returns, so masking off the flag gives
     * the id: 0x800D & ~0x8000 = 13 = WIDTH_ID.
     */
    private static final int WIDTH_ID              = 13;
    private static final int VSPACE_ID             = 12;
    private static final int USE_MAP_ID            = 11;
    private static final int SRC_ID                = 10;
    private static final int NAME_ID               = 9;
    private static final int LOW_SRC_ID            = 8;
    private static final int LONG_DESC_ID          = 7;
    private static final int IS_MAP_ID             = 6;
    private static final int HSPACE_ID             = 5;
    private static final int HEIGHT_ID             = 4;
    private static final int BORDER_ID             = 3;
    private static final int ALT_ID                = 2;
    private static final int ALIGN_ID              = 1;
    // Maps a name to its id: 0x8000 marks a property, 0x2000 a getter,
    // 0x1000 a setter and 0x4000 a method; 0 means unknown.
    private static int lookupId(String name) {
	// The switches pick at most one candidate from the length and a few distinguishing characters,
	// and the equals check at the end confirms it. For example "getSrc" has length 6, 'g' at index
	// 0 and 'S' at index 3, so it gives "getSrc" and 0x200A.
	int     id   = 0;
	String  real = null;
	switch (name.length()) {
	case 3:
	    switch (name.charAt(0)) {
	    case 'a': real = "alt"; id = 0x8002; break;
	    case 's': real = "src"; id = 0x800A; break;
	    } break;
	case 4:
	    // Every four-character name picks "name" here, so a name such as "nope" is rejected only
	    // by the final equals check.
	    real = "name"; id = 0x8009; break;
	case 5:
	    switch (name.charAt(0)) {
	    case 'a': real = "align"; id = 0x8001; break;
	    case 'i': real = "isMap"; id = 0x8006; break;
	    case 'w': real = "width"; id = 0x800D; break;
	    } break;
	case 6:
	    switch (name.charAt(0)) {
	    case 'b': real = "border"; id = 0x8003; break;
	    case 'g':
		switch (name.charAt(3)) {
		case 'A': real = "getAlt"; id = 0x2002; break;
		case 'S': real = "getSrc"; id = 0x200A; break;
		} break;
	    case 'h':
		switch (name.charAt(1)) {
		case 'e': real = "height"; id = 0x8004; break;
		case 's': real = "hspace"; id = 0x8005; break;
		} break;
	    case 'l': real = "lowSrc"; id = 0x8008; break;
	    case 's':
		switch (name.charAt(3)) {
		case 'A': real = "setAlt"; id = 0x1002; break;
		case 'S': real = "setSrc"; id = 0x100A; break;
		} break;
	    case 'u': real = "useMap"; id = 0x800B; break;
	    case 'v': real = "vspace"; id = 0x800C; break;
	    } break;
	case 7:
	    switch (name.charAt(0)) {
	    case 'g': real = "getName"; id = 0x2009; break;
	    case 's': real = "setName"; id = 0x1009; break;
	    } break;
	case 8:
	    switch (name.charAt(3)) {
	    case 'A':
		switch (name.charAt(0)) {
		case 'g': real = "getAlign"; id = 0x2001; break;
		case 's': real = "setAlign"; id = 0x1001; break;
		} break;
	    case 'I':
		switch (name.charAt(0)) {
		case 'g': real = "getIsMap"; id = 0x2006; break;
		case 's': real = "setIsMap"; id = 0x1006; break;
		} break;
	    case 'W':
		switch (name.charAt(0)) {
		case 'g': real = "getWidth"; id = 0x200D; break;
		case 's': real = "setWidth"; id = 0x100D; break;
		} break;
	    // "longDesc" is the only eight-character name with 'g' at index 3, which sets it apart
	    // from the get/set pairs whose fourth character is upper case.
	    case 'g': real = "longDesc"; id = 0x8007; break;
	    } break;
	case 9:
	    switch (name.charAt(3)) {
	    case 'B':
		switch (name.charAt(0)) {
		case 'g': real = "getBorder"; id = 0x2003; break;
		case 's': real = "setBorder"; id = 0x1003; break;
		} break;
	    case 'H':
		switch (name.charAt(0)) {
		case 'g':
		    switch (name.charAt(4)) {
		    case 'e': real = "getHeight"; id = 0x2004; break;
		    case 's': real = "getHspace"; id = 0x2005; break;
		    } break;
		case 's':
		    switch (name.charAt(4)) {
		    case 'e': real = "setHeight"; id = 0x1004; break;
		    case 's': real = "setHspace"; id = 0x1005; break;
		    } break;
		} break;
	    case 'L':
		switch (name.charAt(0)) {
		case 'g': real = "getLowSrc"; id = 0x2008; break;
		case 's': real = "setLowSrc"; id = 0x1008; break;
		} break;
	    case 'U':
		switch (name.charAt(0)) {
		case 'g': real = "getUseMap"; id = 0x200B; break;
		case 's': real = "setUseMap"; id = 0x100B; break;
		} break;
	    case 'V':
		switch (name.charAt(0)) {
		case 'g': real = "getVspace"; id = 0x200C; break;
		case 's': real = "setVspace"; id = 0x100C; break;
		} break;
	    } break;
	case 11:
	    switch (name.charAt(0)) {
	    case 'g': real = "getLongDesc"; id = 0x2007; break;
	    case 's': real = "setLongDesc"; id = 0x1007; break;
	    } break;
	}
	// A name that picked no candidate, or whose candidate differs in any character, gives 0, and 0
	// has no flag bits set.
	return (((real==null)||(!(real.equals(name)))) ? 0 : id);
    }
    @SuppressWarnings("unused")
    private Object invokeMethod(int id, Object[] args, DynEnv env) {
	switch (id) {
	default: break;
	}
	return DynamicObject.VOID_MARK;
    }
    /**
     * Returns 1 once a known property has been stored and 2 for an unknown id. String properties
     * are converted with toStr.
     */
    private int setValueById(int id, Object v, DynEnv env) {
	switch (id) {
	case ALIGN_ID: {
		        String val = env.toStr(v);
			setAlign(val);
		   } return 1;
	case ALT_ID: {
		        String val = env.toStr(v);
			setAlt(val);
		   } return 1;
	case BORDER_ID: {
		        String val = env.toStr(v);
			setBorder(val);
		   } return 1;
	case HEIGHT_ID: {
		        String val = env.toStr(v);
			setHeight(val);
		   } return 1;
	case HSPACE_ID: {
		        String val = env.toStr(v);
			setHspace(val);
		   } return 1;
	case IS_MAP_ID: {
		        // isMap is the only property converted with toBoolean, because its setter takes a
		        // boolean.
		        boolean val = env.toBoolean(v);
			setIsMap(val);
		   } return 1;
	case LONG_DESC_ID: {
		        String val = env.toStr(v);
			setLongDesc(val);
		   } return 1;
	case LOW_SRC_ID: {
		        String val = env.toStr(v);
			setLowSrc(val);
		   } return 1;
	case NAME_ID: {
		        String val = env.toStr(v);
			setName(val);
		   } return 1;
	case SRC_ID: {
		        String val = env.toStr(v);
			setSrc(val);
		   } return 1;
	case USE_MAP_ID: {
		        String val = env.toStr(v);
			setUseMap(val);
		   } return 1;
	case VSPACE_ID: {
		        String val = env.toStr(v);
			setVspace(val);
		   } return 1;
	case WIDTH_ID: {
		        String val = env.toStr(v);
			setWidth(val);
		   } return 1;
	default:
	    return 2;
	}
    }
    /**
     * Returns null for an unknown id. isMap is boxed as Boolean.TRUE or Boolean.FALSE so that
     * every result is an Object.
     */
    private Object getValueById(int id) {
	switch (id) {
	case ALIGN_ID: return getAlign();
	case ALT_ID: return getAlt();
	case BORDER_ID: return getBorder();
	case HEIGHT_ID: return getHeight();
	case HSPACE_ID: return getHspace();
	case IS_MAP_ID: return getIsMap()?Boolean.TRUE:Boolean.FALSE;
	case LONG_DESC_ID: return getLongDesc();
	case LOW_SRC_ID: return getLowSrc();
	case NAME_ID: return getName();
	case SRC_ID: return getSrc();
	case USE_MAP_ID: return getUseMap();
	case VSPACE_ID: return getVspace();
	case WIDTH_ID: return getWidth();
	}
	return null;
    }
    public int setDynamicValue(String name, Object v, DynEnv env) {
	int f = lookupId(name);
	// Getter, setter and method names cannot be assigned as properties. They return 2, the same
	// code setValueById gives for an unknown id.
	if ((f&0x7000) != 0) { return 2; }
	if ((f&0x8000) != 0) { return setValueById(f&~0x8000, v, env); }
	return super.setDynamicValue(name, v, env);
    }
    public Object getDynamicValue(String name) {
	int f = lookupId(name);
	// Getter and setter names such as "getAlt" read as METHOD_MARK, so a script sees them as
	// callable and not as values.
	if ((f&0x7000) != 0) { return DynamicObject.METHOD_MARK; }
	if ((f&0x8000) != 0) { return getValueById(f&~0x8000); }
	return super.getDynamicValue(name);
    }
    @SuppressWarnings("unused")
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
	int f = lookupId(name);
	// Trace for "getSrc": code 0x200A has the 0x2000 bit set, and masking it off gives 10 =
	// SRC_ID, so getSrc() is returned.
	if ((f&0x4000) != 0) { return invokeMethod(f&~0x4000, args, env); }
	if ((f&0x2000) != 0) { return getValueById(f&~0x2000); }
	if ((f&0x1000) != 0) {
	    // Setter calls use only args[0], so they need at least one argument or the array access
	    // throws. Any further arguments are ignored.
	    setValueById(f&~0x1000, args[0], env);
	    return DynamicObject.VOID_MARK;
	}
	return super.execDynamicMethod(name, args, env);
    }
    /** The vertical space, in pixels, above and below this image. */
    public void setVspace(String vspace) {setAttributeById(118, vspace);}
    /**
     * Values are kept as attribute strings. Width, height, spacing and border come back exactly as
     * set or parsed, with no conversion to numbers.
     */
    public String getVspace() {return getAttributeById(118);}
    /** Gets the horizontal space, in pixels, to the left and right of this image. */
    public void setHspace(String hspace) {setAttributeById(48, hspace);}
    public String getHspace() {return getAttributeById(48);}
    /** Gets the border for the image. */
    public void setBorder(String border) {setAttributeById(13, border);}
    public String getBorder() {return getAttributeById(13);}
    /** The alignment of the image. */
    public void setAlign(String align) {setAttributeById(6, align);}
    public String getAlign() {return getAttributeById(6);}
    /** Gets the default width, in pixels, for this image. */
    public void setWidth(String width) {setAttributeById(119, width);}
    public String getWidth() {return getAttributeById(119);}
    /** The client-side image map to use. */
    public void setUseMap(String useMap) {setAttributeById(112, useMap);}
    public String getUseMap() {return getAttributeById(112);}
    /** The URI of the image. */
    public void setSrc(String src) {setAttributeById(102, src);}
    public String getSrc() {return getAttributeById(102);}
    /** The URI of a long description of the image. */
    public void setLongDesc(String longDesc) {setAttributeById(56, longDesc);}
    public String getLongDesc() {return getAttributeById(56);}
    /** Whether the image is a server-side image map. */
    public void setIsMap(boolean isMap) {setAttributeById(51, (isMap?"ismap":null));}
    /**
     * Reports only whether the attribute is non-null, so any value counts as true.
     */
    public boolean getIsMap() {return (getAttributeById(51)!=null);}
    /** The height of the image. */
    public void setHeight(String height) {setAttributeById(45, height);}
    public String getHeight() {return getAttributeById(45);}
    /** Gets the alternate text, to be used when the image can not be rendered. */
    public void setAlt(String alt) {setAttributeById(8, alt);}
    public String getAlt() {return getAttributeById(8);}
    /** Sets the name attribute. */
    public void setName(String name) {setAttributeById(63, name);}
    /**
     * The name is written to and read back from its own attribute.
     */
    public String getName() {return getAttributeById(63);}
    public void setLowSrc(String lowSrc) {}
    public String getLowSrc() {return null;}
    /**
     * This element exposes no Java reflection target.
     */
    public Object javaReflectionTarget() {
	return null;
    }
    /**
     * Protected: instances are made inside the package or by subclasses, and nameid is handed to
     * DElement unchanged.
     */
    protected DImageElement(DDocument doc, int nameid) {
	super(doc, nameid);
    }
}
