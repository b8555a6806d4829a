/*
 * Exposes read-only screen metrics to scripts. The constructor samples the default AWT toolkit
 * once, and the name lookup and dispatch then serve those stored numbers. Property ids use the
 * same bit layout as the navigator object: 0x8000 for properties and 0x2000 and 0x1000 for getter
 * and setter methods, with the slot in the low bits. Writes by name are always refused, so the
 * served values are the ones captured at construction unless package code assigns the fields.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;

/**
 * Screen object
 */
final class ScreenInfo extends DynamicObject {
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;

    /**
     * Screen sizes are in pixels, and the two depth fields hold bits per pixel. All six are filled
     * by the constructor.
     */
    int width;
    int height;
    int colorDepth;
    int pixelDepth;
    int availWidth;
    int availHeight;

	/**
	 * Picks one candidate by length and then by a character. For length 13 the character at index
	 * 3 picks the metric and the first character picks get or set. For example "setColorDepth" has
	 * C at index 3 and s first, giving 4099, which is setter flag 4096 plus slot 3. Names that
	 * fail the final equals give 0, which sends the call to the superclass.
	 */
	private static int lookupPropertyId(String propertyName) {
		String alternateName = null;
		int alternateIndex = 0;
		switch (propertyName.length()) {
			// Only one name has this length, so no character test is needed, and equals rejects
			// other five-letter names.
			case 5 :
				alternateName = "width";
				alternateIndex = 32774;
				break;
			case 6 :
				alternateName = "height";
				alternateIndex = 32772;
				break;
			case 8 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getWidth";
						alternateIndex = 8198;
						break;
					case 115 : // s
						alternateName = "setWidth";
						alternateIndex = 4102;
						break;
					default :
						break;
				}
				break;
			case 9 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getHeight";
						alternateIndex = 8196;
						break;
					case 115 : // s
						alternateName = "setHeight";
						alternateIndex = 4100;
						break;
					default :
						break;
				}
				break;
			case 10 :
				switch (propertyName.charAt(0)) {
					case 97 : // a
						alternateName = "availWidth";
						alternateIndex = 32770;
						break;
					case 99 : // c
						alternateName = "colorDepth";
						alternateIndex = 32771;
						break;
					case 112 : // p
						alternateName = "pixelDepth";
						alternateIndex = 32773;
						break;
					default :
						break;
				}
				break;
			case 11 :
				alternateName = "availHeight";
				alternateIndex = 32769;
				break;
			case 13 :
				switch (propertyName.charAt(3)) {
					case 65 : // A
						switch (propertyName.charAt(0)) {
							case 103 : // g
								alternateName = "getAvailWidth";
								alternateIndex = 8194;
								break;
							case 115 : // s
								alternateName = "setAvailWidth";
								alternateIndex = 4098;
								break;
							default :
								break;
						}
						break;
					case 67 : // C
						switch (propertyName.charAt(0)) {
							case 103 : // g
								alternateName = "getColorDepth";
								alternateIndex = 8195;
								break;
							case 115 : // s
								alternateName = "setColorDepth";
								alternateIndex = 4099;
								break;
							default :
								break;
						}
						break;
					case 80 : // P
						switch (propertyName.charAt(0)) {
							case 103 : // g
								alternateName = "getPixelDepth";
								alternateIndex = 8197;
								break;
							case 115 : // s
								alternateName = "setPixelDepth";
								alternateIndex = 4101;
								break;
							default :
								break;
						}
						break;
					default :
						break;
				}
				break;
			case 14 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getAvailHeight";
						alternateIndex = 8193;
						break;
					case 115 : // s
						alternateName = "setAvailHeight";
						alternateIndex = 4097;
						break;
					default :
						break;
				}
				break;
		}
		return (alternateName != null && alternateName.equals(propertyName)) ? alternateIndex : 0;
	}

	/**
	 * Execs a native method (stub)
	 */
	private Object callNativeMethod(int slot, Object[] values, DynEnv env) {
		return DynamicObject.VOID_MARK;
	}

	/**
	 * Sets a native property (stub)
	 */
	private int setNativeValue(int slot, Object value, DynEnv env) {
	    // All properties are read-only
		return 2;
	}

	/**
	 * Gets a native property (stub)
	 */
	private Object getNativeValue(int slot) {
		// Slot numbers follow the property names in alphabetical order, from 1 availHeight to 6
		// width. Known slots are boxed through DynEnv.wrapInt, and any other slot returns null
		// without wrapping.
		int value; 
		switch (slot) {
			case SLOT_1 :
                 value = this.availHeight;
                 break;
			case SLOT_2: 
                 value = this.availWidth;
                 break;
			case SLOT_3 :
                 value = this.colorDepth;
                 break;
			case SLOT_4 :
                 value = this.height;
                 break;
			case SLOT_5 :
                 value = this.pixelDepth;
                 break;
			case SLOT_6:
                 value = this.width; 
                 break;
            default: 
                 return null;
		}
		return DynEnv.wrapInt(value);
	}

	/**
	 * Sets a property
	 * 
	 * @param name the property name
	 * @param value the required value
	 * @param dynEnv the environment
	 * @return a value indicating completion
	 */
	public int setDynamicValue(String name, Object value, DynEnv dynEnv) {
		int id = lookupPropertyId(name);
		// Names of getter or setter methods cannot be assigned and return 2, like a refused
		// property write.
		if ((id & 28672) != 0) {
			return 2;
		}
		if ((id & 32768) != 0) {
			// Clears the property bit, so 32774 for width becomes slot 6. The write is refused
			// whatever the value.
			return setNativeValue(id & -32769, value, dynEnv);
		}
		return super.setDynamicValue(name, value, dynEnv);
	}

	/**
	 * Gets a property
	 * 
	 * @param name the property name
	 * @return the value, null, or a mark
	 */
	public Object getDynamicValue(String name) {
		int id = lookupPropertyId(name);
		if ((id & 28672) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((id & 32768) != 0) {
			// Reading height resolves to 32772, giving slot 4 and the stored height as a wrapped
			// int.
			return getNativeValue(id & -32769);
		}
		return super.getDynamicValue(name);
	}

	/**
	 * Executes a method
	 * 
	 * @param name the method name
	 * @param args the arguments
	 * @param dynEnv the environment
	 * @return the return value
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv) {
		int id = lookupPropertyId(name);
		if ((id & 16384) != 0) {
			return callNativeMethod(id & -16385, args, dynEnv);
		}
		if ((id & 8192) != 0) {
			// getWidth (8198) masks to slot 6 and returns the same wrapped value as reading width.
			return getNativeValue(id & -8193);
		}
		if ((id & 4096) != 0) {
			// Requires at least one argument. The value is ignored and VOID_MARK is returned.
			setNativeValue(id & -4097, args[0], dynEnv);
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, dynEnv);
	}

	/**
	 * Gets if read only slots
	 */
	public boolean readOnlySlots() {
		return true;
	}

	/**
	 * Returns null
	 */
	public Object javaReflectionTarget() {
		return null;
	}

	/** 
     * Constructs the screen info from the default toolkit
     */
    ScreenInfo() { 
        // getScreenSize throws HeadlessException in a headless environment, so construction fails
        // there.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension dim = tk.getScreenSize();
        // The available size is taken as the full screen size, with no insets subtracted.
        this.availHeight = this.height = dim.height;
        this.availWidth = this.width = dim.width;
        ColorModel cm = tk.getColorModel();
        // Both depths come from the same ColorModel pixel size, so they always match.
        this.colorDepth = cm.getPixelSize();
        this.pixelDepth = cm.getPixelSize();
    }
}
