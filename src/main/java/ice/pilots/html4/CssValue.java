/*
 * Holds one CSS value, linkable to the next through next, and renders it as text: a non-negative
 * code is a keyword id, a negative one picks a unit suffix.
 */
package ice.pilots.html4;

class CssValue {
    int code;
    int kind;
    Object value;
    CssValue next = null;
    
    public String toString() {
	if (code >= 0) {
	    return KeywordNames.nameOf(code);
	}
	String unit = "";
	switch (code) {
	case -12:
	    unit = "pc";
	    break;
	case -11:
	    unit = "pt";
	    break;
	case -10:
	    unit = "mm";
	    break;
	case -9:
	    unit = "cm";
	    break;
	case -8:
	    unit = "in";
	    break;
	case -7:
	    unit = "px";
	    break;
	case -6:
	    unit = "ex";
	    break;
	case -5:
	    unit = "em";
	    break;
	case -4:
	    unit = "%";
	    break;
	// Negative codes with no case here, such as -1 or -3, print the value with no unit; -7 with
	// value 12 gives "12px".
	case -2:
	    return TokenUtil.format(value);
	}
	return value.toString() + unit;
    }
    
    CssValue(int kind, int code, Object value) {
	this.kind = kind;
	this.code = code;
	this.value = value;
    }
}
