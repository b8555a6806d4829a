/*
 * Models an HTML form input control. It keeps the parsed type as an index into typeNames, the
 * checked state and its default, the default value and the coordinates of the last click.
 * initAttributes derives these from the loaded attributes and rewrites the type attribute in
 * canonical form, so it has to run after the attributes are in place. A CLICK event reaching
 * handleEvent goes to handleActivation, which records the coordinates and submits or resets the
 * owning form. submitPending is true only while that submit runs, which is how contributeToForm
 * knows whether a submit or image button should add its fields.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

public class DInputElement extends DElement implements HTMLInputElement
{
    /**
     * Set only through setForm. While it is null, getForm searches with DFormElement.findForm on
     * every call.
     */
    private DFormElement form;
    private String defaultValue;
    private boolean defaultChecked;
    private boolean checked;
    private int clickY;
    /**
     * Copied from the click event in handleActivation and sent as the x and y fields of an image
     * button.
     */
    private int clickX;
    private boolean submitPending;
    /**
     * Index into typeNames. The constructor starts it at TYPE_BUTTON and initAttributes replaces
     * it.
     */
    private int typeIndex;
    /**
     * The order here must match the TYPE_ constants, because typeIndex indexes this array and
     * initAttributes stores the position of the matching name.
     */
    private final String[] typeNames = {
	"text",
	"password",
	"checkbox",
	"radio",
	"submit",
	"reset",
	"file",
	"hidden",
	"image",
	"button",
    };
    private static final int TYPE_BUTTON	= 9;
    private static final int TYPE_IMAGE		= 8;
    private static final int TYPE_HIDDEN	= 7;
    private static final int TYPE_FILE		= 6;
    private static final int TYPE_RESET		= 5;
    private static final int TYPE_SUBMIT	= 4;
    private static final int TYPE_RADIO		= 3;
    private static final int TYPE_CHECKBOX	= 2;
    private static final int TYPE_PASSWORD	= 1;
    private static final int TYPE_TEXT		= 0;

    /**
     * Checkboxes and radios restore only their checked state; every other type restores only its
     * value.
     */
    void resetValue() {
	if ((typeIndex == TYPE_CHECKBOX) || (typeIndex == TYPE_RADIO)) {
	    setChecked(getDefaultChecked());
	} else {
	    setValue(getDefaultValue());
	}
    }

    /**
     * Adds this control's name/value pairs to f according to type. Reset buttons add nothing, and
     * submit and image buttons add fields only while submitPending is set. Checkboxes and radios
     * add a field only when checked, file inputs go through addFileField, and text, password,
     * hidden and button types always add name and value.
     */
    void contributeToForm(DFormElement f) {
	if (typeIndex == TYPE_FILE) {
	    f.addFileField(getName(), getValue());
	} else if (typeIndex == TYPE_SUBMIT) {
	    if (submitPending) {
		f.addField(getName(), getValue());
	    }
	} else if (typeIndex == TYPE_IMAGE) {
	    if (submitPending) {
		String prefix;
		String n = getName();
		// getName falls back to the id. An image named "go" clicked at (12, 30) adds go.x=12 and
		// go.y=30, while one with no name adds x=12 and y=30.
		if (n != null && n.length() != 0) {
		    prefix = n + '.';
		} else {
		    prefix = "";
		}
		f.addField(prefix + "x", "" + clickX);
		f.addField(prefix + "y", "" + clickY);
	    }
	} else if ((typeIndex == TYPE_CHECKBOX) || (typeIndex == TYPE_RADIO)) {
	    if (checked) {
		String v = getValue();
		// A checked box with no value attribute is sent as "on".
		if (v == null) {
		    v = "on";
		}
		f.addField(getName(), v);
	    }
	} else if (typeIndex != TYPE_RESET) {
	    f.addField(getName(), getValue());
	}
    }

    public void setAlign(String align) {}
    public String getAlign() {return null;}

    /**
     * Generate the events as if the element had been
     * clicked: run the 'onclick' JavaScript code (if any).
     *
     * If the element represents a submit button or an
     * image, cause the enclosing form to be submitted.
     */
    public void click() {
	// A disabled control ignores the click. Activation happens only when the propagated CLICK
	// event reaches handleEvent and from there handleActivation.
	if (getDisabled()) { return; }
	DOMEvent e = new DOMUIEvent(DOMEvent.CLICK);
	e.target = this;
	doc.propagateEvent(e);
    }
    public void select() {}
    public void focus() {
        // With no default view there is nothing to give focus to, so focus and blur then do
        // nothing.
        TheView v = (TheView) doc.getDefaultView();
	if (v != null) {
	    v.giveFocus(this);
	}
    }
    public void blur() {
        TheView v = (TheView) doc.getDefaultView();
	if (v != null) {
	    v.giveFocus(null);
	}
    }
    /**
     * value is read and set by scripts as a string of the element, not as a Java bean property.
     */
    public int setDynamicValue(String name, Object value, DynEnv env) {
	if (name.equals("value")) {
	    setValue(env.toStr(value));
	    return DynamicObject.SETD_OK;
	}
	return super.setDynamicValue(name, value, env);
    }
    public Object getDynamicValue(String name) {
	// Scripts see the same results as getValue, including "" for a text, password or hidden input
	// that has no value attribute.
	if (name.equals("value")) {
	    return getValue();
	}
	return super.getDynamicValue(name);
    }
    public void setValue(String value) {setAttributeById(114, value);}
    /**
     * A missing value attribute gives "" for text, password and hidden types and null for all
     * others.
     */
    public String getValue() {
	String r = getAttributeById(114);
	if (r == null) {
	    if ((typeIndex == TYPE_TEXT)
			|| (typeIndex == TYPE_PASSWORD)
			|| (typeIndex == TYPE_HIDDEN)) {
		r = "";
	    }
	}
	return r;
    }
    public void setUseMap(String useMap) {}
    public String getUseMap() {return null;}
    public String getType() {return typeNames[typeIndex];}
    public void setTabIndex(int tabIndex) {}
    public int getTabIndex() {return -1;}
    public void setSrc(String value) {setAttributeById(102, value);}
    public String getSrc() {return getAttributeById(102);}
    public void setSize(String size) {}
    public String getSize() {return null;}
    public void setReadOnly(boolean readOnly) {setAttributeById(89, (readOnly?"readonly":null));}
    public boolean getReadOnly() {return (getAttributeById(89)!=null);}
    public void setName(String name) {setAttributeById(63, name);}
    /**
     * An input with no name attribute is named by its id, which matters for form fields and radio
     * grouping.
     */
    public String getName() {
	String r = getAttributeById(63);
	if (r == null) {
	    r = getId();
	}
	return r;
    }
    public void setMaxLength(int maxLength) {}
    public int getMaxLength() {return 20;}
    public void setDisabled(boolean disabled) {setAttributeById(38, (disabled?"disabled":null));}
    public boolean getDisabled() {return (getAttributeById(38)!=null);}
    public void setChecked(boolean checked) {
	// The early return means the recursive setChecked(false) on peers that are already off does
	// nothing. It also means the attribute is written only when the state changes.
	if (checked == this.checked) { return; }
	if (typeIndex == TYPE_CHECKBOX) {
	    this.checked = checked;
	} else if (typeIndex == TYPE_RADIO) {
	    if (checked) {
		// Turn off all others in this form w/ same name
		String myname = getName();
		HTMLFormElement f = getForm();
		if (f != null && myname != null) {
		    HTMLCollection fields = f.getElements();
		    int ndx = 0;
		    // Walks the form's elements with item(ndx++) until it gets null, skipping this
		    // element. Only radios with exactly the same name are unchecked.
		    for(Node e = fields.item(ndx++); e != null; e = fields.item(ndx++) ) {
			if (e instanceof DInputElement && e != this) {
			    DInputElement input = (DInputElement) e;
			    String tmp2 = input.getType();
			    if (tmp2.equalsIgnoreCase("radio")) {
				String itname = input.getName();
				if (itname != null && itname.equals(myname)) {
				    DInputElement di = input;
				    di.setChecked(false);
				}
			    }
			}
		    }
		}
	    }
	    // Set after the peers are cleared, so only this radio ends up checked in its group.
	    this.checked = checked;
	}
	// The checked attribute follows the state, so its owner hears of every change.
	setAttributeById(19, checked ? "checked" : null);
    }
    public boolean getChecked() {return checked;}
    public void setAlt(String alt) {setAttributeById(8, alt);}
    public String getAlt() {return getAttributeById(8);}
    public void setAccessKey(String value) {setAttributeById(4, value);}
    public String getAccessKey() {return getAttributeById(4);}
    public void setAccept(String accept) {}
    public String getAccept() {return null;}
    public HTMLFormElement getForm() {
	if (form != null) { return form; }
	return DFormElement.findForm(this);
    }

    public void setDefaultChecked(boolean defaultChecked) {this.defaultChecked = defaultChecked;}
    public boolean getDefaultChecked() {return defaultChecked;}
    public void setDefaultValue(String defaultValue) {this.defaultValue = defaultValue;}
    public String getDefaultValue() {return defaultValue;}
    void setForm(DFormElement f) {
	this.form = f;
    }
    protected void handleEvent(DOMEvent e) {
	// Activation runs before super.handleEvent, so a submit or reset has already happened when the
	// base class handles the click.
	if (e.typeId == DOMEvent.CLICK) {
	    handleActivation(e);
	}
	super.handleEvent(e);
    }
    protected void handleActivation(DOMEvent e) {
	if (getDisabled()) { return; }
	// The event's flagsB is taken as x and flagsA as y.
	clickX = e.flagsB;
	clickY = e.flagsA;
	DFormElement f = (DFormElement) getForm();
	if (f != null) {
	    if (typeIndex == TYPE_SUBMIT || typeIndex == TYPE_IMAGE) {
		// Cleared right after submit returns, so contributeToForm sees a pending submit only for
		// the button that was clicked.
		submitPending = true;
		f.submit(true);
		submitPending = false;
	    } else if (typeIndex == TYPE_RESET) {
		f.reset();
	    }
	}
    }
    public void dispatchChange() {
	// An element with no document cannot create or propagate the change event, so the call returns
	// quietly.
	if (doc == null) { return; }
	DOMEvent e = doc.createDOMEvent(DOMEvent.CHANGE);
	e.target = this;
	doc.propagateEvent(e);
    }
    void initAttributes(int[] keys,String[] values,int nextFree) {
	super.initAttributes(keys,values,nextFree);
	if (getAttributeById(19)!=null) {
	    checked = true;
	}
	defaultChecked = checked;
	// getValue runs before typeIndex is recomputed below, so it still sees the constructor's
	// TYPE_BUTTON. A missing value attribute therefore gives a null default here, not "".
	setDefaultValue(getValue());
	String ttype = getAttributeById(111);
	int tmp3;
	if (ttype == null) {
	    tmp3 = TYPE_TEXT;
	} else {
	    // Matching ignores case, so "CheckBox" gives index 2. An unknown type such as "range",
	    // like a missing one, falls back to TYPE_TEXT.
	    for(tmp3 = 0; (tmp3 < typeNames.length
			&& !ttype.equalsIgnoreCase(typeNames[tmp3])); tmp3++) {}
	    if (tmp3 >= typeNames.length) {
		tmp3 = TYPE_TEXT;
	    }
	}
	typeIndex = tmp3;
	// Stores the canonical lower-case name, so "CheckBox" becomes "checkbox" and getType agrees
	// with the attribute.
	setAttributeById(111, typeNames[typeIndex]);
	// For every type except image, both of these attributes are cleared with null.
	if (typeIndex != TYPE_IMAGE) {
	    setAttributeById(119, null);
	    setAttributeById(45, null);
	}
    }
    /**
     * Starts as a button that is unchecked and has no explicit form, until initAttributes sets the
     * real type.
     */
    protected DInputElement(DDocument doc, int nameid) {
	super(doc, nameid);
	typeIndex = TYPE_BUTTON;
	submitPending = false;
	this.checked = false;
	this.defaultChecked = false;
	this.form = null;
    }
}
