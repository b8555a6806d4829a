/*
 * Exposes a script-visible navigator object whose properties and accessor methods are resolved by
 * name. lookupPropertyId turns a name into an int id whose high bits pick the kind (0x8000
 * property, 0x4000 native method, 0x2000 getter method, 0x1000 setter method) and whose low bits
 * pick a slot. The three dynamic entry points test those bits and route to getNativeValue,
 * setNativeValue or callNativeMethod, and fall back to the superclass for unknown names. Values
 * come from fixed strings, system properties, the default locale and a lazily created PluginList,
 * and names this class knows are never written.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Locale;

/**
 * Navigator object
 */
public final class NavigatorObj extends DynamicObject {
	private static final int slot_1a = 1;
	private static final int slot_1b = 1;
	private static final int slot_2a = 2;
	private static final int slot_2b = 2;
	private static final int slot_3a = 3;
	private static final int slot_3b = 3;
	private static final int slot_4 = 4;
	private static final int slot_5 = 5;
	private static final int slot_6 = 6;
	private static final int slot_7 = 7;
	private static final int slot_8 = 8;
	private static final int slot_9 = 9;
	private static final int slot_10 = 10;
    /**
     * Created on first request by getPluginList and then reused, so the plugins and mimeTypes
     * properties hand out the same instance.
     */
    private PluginList pluginList = null;
    /**
     * Used when the system property ice.browser.appVersion is unset, and it also forms the tail of
     * the user agent string.
     */
    private static final String DEFAULT_APP_VERSION = "5.0 (compatible; MSIE 4.0; MSIE 5.0; ICEBrowser; compatible; Netscape; Win98; I)";
    private static final String DEFAULT_APP_NAME = "Microsoft Internet Explorer";

	/**
	 * Narrows the name to at most one candidate by length, then by the first character, and, where
	 * two candidates share both, by the character at index 3. The final equals check confirms the
	 * candidate, so any other name, including the empty string, yields 0. For example "getPlugins"
	 * has length 10, starts with g and has P at index 3, giving 8201, which is getter flag 8192
	 * plus slot 9. A null name throws from length().
	 */
	private static int lookupPropertyId(String propertyName) {
		String alternateName = null;
		int alternateIndex = 0;
		switch (propertyName.length()) {
			case 7 :
				switch (propertyName.charAt(0)) {
					case 97 : // a
						alternateName = "appName";
						alternateIndex = 32770;
						break;
					case 112 : // p
						alternateName = "plugins";
						alternateIndex = 32777;
						break;
					default :
						break;
				}
				break;
			case 8 :
				switch (propertyName.charAt(0)) {
					case 108 : // l
						alternateName = "language";
						alternateIndex = 32774;
						break;
					case 112 : // p
						alternateName = "platform";
						alternateIndex = 32776;
						break;
					default :
						break;
				}
				break;
			case 9 :
				switch (propertyName.charAt(0)) {
					case 109 : // m
						alternateName = "mimeTypes";
						alternateIndex = 32775;
						break;
					case 117 : // u
						alternateName = "userAgent";
						alternateIndex = 32778;
						break;
					default :
						break;
				}
				break;
			case 10 :
				switch (propertyName.charAt(0)) {
					case 97 : // a
						alternateName = "appVersion";
						alternateIndex = 32771;
						break;
					case 103 : // g
						switch (propertyName.charAt(3)) {
							case 65 : // A
								alternateName = "getAppName";
								alternateIndex = 8194;
								break;
							case 80 : // P
								alternateName = "getPlugins";
								alternateIndex = 8201;
								break;
							default :
								break;
						}
						break;
					case 115 : // s
						switch (propertyName.charAt(3)) {
							case 65 : // A
								alternateName = "setAppName";
								alternateIndex = 4098;
								break;
							case 80 : // P
								alternateName = "setPlugins";
								alternateIndex = 4105;
								break;
							default :
								break;
						}
						break;
					case 112 : // p
						alternateName = "preference";
						alternateIndex = 16386;
						break;
					default :
						break;
				}
				break;
			case 11 :
				switch (propertyName.charAt(0)) {
					case 97 : // a
						alternateName = "appCodeName";
						alternateIndex = 32769;
						break;
					case 103 : // g
						switch (propertyName.charAt(3)) {
							case 76 : // L
								alternateName = "getLanguage";
								alternateIndex = 8198;
								break;
							case 80 : // P
								alternateName = "getPlatform";
								alternateIndex = 8200;
								break;
							default :
								break;
						}
						break;
					case 106 : // j
						alternateName = "javaEnabled";
						alternateIndex = 16385;
						break;
					case 115 : // s
						switch (propertyName.charAt(3)) {
							case 76 : // L
								alternateName = "setLanguage";
								alternateIndex = 4102;
								break;
							case 80 : // P
								alternateName = "setPlatform";
								alternateIndex = 4104;
								break;
							default :
								break;
						}
						break;
					default :
						break;
				}
				break;
			case 12 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						switch (propertyName.charAt(3)) {
							case 77 : // M
								alternateName = "getMimeTypes";
								alternateIndex = 8199;
								break;
							case 85 : // U
								alternateName = "getUserAgent";
								alternateIndex = 8202;
								break;
							default :
								break;
						}
						break;
					case 115 : // s
						switch (propertyName.charAt(3)) {
							case 77 : // M
								alternateName = "setMimeTypes";
								alternateIndex = 4103;
								break;
							case 85 : // U
								alternateName = "setUserAgent";
								alternateIndex = 4106;
								break;
							default :
								break;
						}
						break;
					case 116 : // t
						alternateName = "taintEnabled";
						alternateIndex = 16387;
						break;
					default :
						break;
				}
				break;
			case 13 :
				switch (propertyName.charAt(0)) {
					case 99 : // c
						alternateName = "cookieEnabled";
						alternateIndex = 32773;
						break;
					case 103 : // g
						alternateName = "getAppVersion";
						alternateIndex = 8195;
						break;
					case 115 : // s
						alternateName = "setAppVersion";
						alternateIndex = 4099;
						break;
					default :
						break;
				}
				break;
			case 14 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getAppCodeName";
						alternateIndex = 8193;
						break;
					case 115 : // s
						alternateName = "setAppCodeName";
						alternateIndex = 4097;
						break;
					default :
						break;
				}
				break;
			// Only one known name has length 15, so no character test is needed, and equals still
			// rejects other 15-character names.
			case 15 :
				alternateName = "appMinorVersion";
				alternateIndex = 32772;
				break;
			case 16 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getCookieEnabled";
						alternateIndex = 8197;
						break;
					case 115 : // s
						alternateName = "setCookieEnabled";
						alternateIndex = 4101;
						break;
					default :
						break;
				}
				break;
			case 18 :
				switch (propertyName.charAt(0)) {
					case 103 : // g
						alternateName = "getAppMinorVersion";
						alternateIndex = 8196;
						break;
					case 115 : // s
						alternateName = "setAppMinorVersion";
						alternateIndex = 4100;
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
		// Slot 1 serves javaEnabled, slot 2 preference and slot 3 taintEnabled. The arguments and
		// environment are not read, and any other slot yields VOID_MARK.
		Object result;
		switch (slot) {
			case 1 :
				result = Boolean.TRUE;
				break;
			case 2 :
				result = "[NOT_IMPLEMENTED]";
				break;
			case 3 :
				result = Boolean.FALSE;
				break;
			default :
				result = DynamicObject.VOID_MARK;
				break;
		}
		return result;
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
		// Slots follow the low bits of the property ids: 1 appCodeName, 2 appName, 3 appVersion, 4
		// appMinorVersion (answered with "0"), 5 cookieEnabled (answered with TRUE), 6 language as
		// the default locale, 7 mimeTypes and 9 plugins both as the plugin list, 8 platform as OS
		// details, and 10 userAgent. Unknown slots give null.
		switch (slot) {
            case 1 :
				return this.getAppCodeName();
            case 2 :
				return this.getAppName();
            case 3:
                return this.getAppVersion();
            case 4 :
                return this.getPreference();
            case 5 :
				return isJavaEnabled() ? Boolean.TRUE : Boolean.FALSE;
            case 6 :
                return this.getLocale();
            case 7 :
                return this.getPlugins();
            case 8 :
                return this.getOsInfo();
            case 9 :
                return this.getPluginList();
            case 10:
                return this.getUserAgent();
		}
		return null;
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
		// Assigning to a name that resolves to a method (any of the 0x7000 bits) is refused with 2
		// before the property bit is checked.
		int id = lookupPropertyId(name);
		if ((id & 28672) != 0) {
			return 2;
		}
		if ((id & 32768) != 0) {
			// Clearing bit 0x8000 leaves the slot, so 32776 for platform becomes 8. setNativeValue
			// then refuses the write, so known properties stay unchanged.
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
		// Method names report METHOD_MARK, so the caller treats them as callable rather than
		// reading a value.
		if ((id & 28672) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((id & 32768) != 0) {
			// For example userAgent resolves to 32778, and masking gives slot 10.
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
		// Flags are tested in order: native method first, then getter, then setter. Each id from
		// the lookup carries only one of them.
		if ((id & 16384) != 0) {
			return callNativeMethod(id & -16385, args, dynEnv);
		}
		if ((id & 8192) != 0) {
			// Getter methods share the property slots, so getAppName (8194) returns exactly what
			// reading appName (slot 2) returns.
			return getNativeValue(id & -8193);
		}
		if ((id & 4096) != 0) {
			// Needs at least one argument, otherwise args[0] throws. The refusal code from
			// setNativeValue is dropped, and the call reports VOID_MARK.
			setNativeValue(id & -4097, args[0], dynEnv);
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, dynEnv);
	}

    public String getUserAgent(){ 
        // Joins the code name, a slash and getAppVersion, so setting ice.browser.appVersion also
        // changes the user agent.
        return String.valueOf(new StringBuffer().append(getAppCodeName()).append('/').append(getAppVersion()));
    }

	/**
	 * Gets the plugin list
	 */
	private Object getPluginList() {
		if (this.pluginList == null) {
            this.pluginList = new PluginList();
        }
		return this.pluginList;
	}

    private String getOsInfo() { 
        StringBuffer sb = new StringBuffer();
        synchronized(sb) { 
            // A missing system property is appended as the text null, since append receives a null
            // String.
            sb.append(System.getProperty("os.name")).append(' ');
            sb.append(System.getProperty("os.version")).append(' ');
            sb.append(System.getProperty("os.arch"));
            return sb.toString();
        }
    }

	/**
	 * Gets the plugin list
	 */
	private Object getPlugins() {
		return getPluginList();
	}

    /** 
     * Returns the default locale as a string.
     */
    private String getLocale() { 
        // Locale.toString joins language and country with an underscore, e.g. en_US.
        return java.util.Locale.getDefault().toString();
    }

    /** 
     * Returns always true
     */
    private boolean isJavaEnabled() { 
        return true;
    }

    /**
     * Returns "0" only.
     */
    private String getPreference() { 
        return "0";   
    }

    private String getAppVersion() { 
        // The system property, when set, overrides the default version string.
        return System.getProperty("ice.browser.appVersion", DEFAULT_APP_VERSION);
    }

    private String getAppName() { 
        // The system property, when set, overrides the default name.
        return System.getProperty("ice.browser.appName", DEFAULT_APP_NAME);
    }

    private String getAppCodeName() { 
        return "Mozilla";
    }

	/**
	 * Returns null
	 */
	public Object javaReflectionTarget() {
		return null;
	}
}
