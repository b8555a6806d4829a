package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * Option element whose current selection is kept apart from the "selected" attribute;
 * selection_state 0 means "follow the default", 1 selected, 2 deselected.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

    /**
     * Returning to state 0 makes getSelected report the default again, so a later change to the
     * default attribute shows through.
     */
    final void resetSelection ()  {
	// nominal selection state

	selection_state = 0;
    }

/**
 * @param state the new selection state for this option element.
 */
    void setSelectionState (boolean state)  {
	// A state of 1 or 2 overrides the default attribute until resetSelection or initAttributes
	// sets it back to 0.
	selection_state = state ? 1 : 2;
    }

/**
 * Selects or deselects this option through its parent select element.
 */
    public void setSelected (boolean selected)  {
	// Asking for the state the option already has is a no-op, so the parent select is not notified
	// twice.
	if (selected != getSelected ())  {
	    DNode parent = this.parent;

	    // An option outside a select has no selection owner, so the request is dropped and its
	    // state stays as it was.
	    if (parent instanceof DSelectElement)  {
		((DSelectElement) parent).setOptionSelected (this,
							     selected);
	    }
	}
    }

    public void setText (String text)  {
	// Text is written to the label attribute; getText still reads the first child, so it does not
	// see this value.
	setLabel (text);
    }

/**
 * The value attribute of this option element.
 */
    public void setValue (String value) { setAttributeById ( 114, value); }
    public String getValue () { return getAttributeById ( 114); }

/**
 * Returns whether this option element is selected.
 * @return true if this option is currently selected.
 */
    public boolean getSelected ()  {
	boolean state;

	// An explicit state wins; only an unset state (0) falls back to the default attribute.
	if (this.selection_state == 1)  {
	    state = true;
	} 
	else if (this.selection_state == 2)  {
	    state = false;
	} 
	else  {
	    state = getDefaultSelected ();
	}

	return state;
    }

/**
 * Sets the label attribute of this option element.
 */
    public void setLabel (String label) { setAttributeById ( 52, label); }
/**
 * Returns the value assigned to this option element
 * or, if not set, the text of this option, with leading
 * and trailing whitespace removed.
 */
    public String getValueOrText ()  {
	String value = getValue ();

	// A value attribute that is absent (null) falls back to the text, but an empty value attribute
	// is kept as "".
	if (value == null)  {
	    value = getText ();
	}

	// strip leading and trailing whitespace.
	if (value != null)  {
	    value = value.trim ();
	}

	return value;
    }

/**
 * Returns the label of this option or, if not set, its text,
 * or an empty string if neither is present.
 */
    public String getLabelOrText ()  {
	String label = getLabel ();

	// Never returns null; with no label and no text node the result is "".
	if (label == null)  {
	    label = getText ();

	    if (label == null)  {
		label = "";
	    }
	}

	return label;
    }

    public String getLabel () { return getAttributeById ( 52); }

/**
 * Returns whether this option element is disabled.
 * XXX: not implemented ...
 */
    public void setDisabled (boolean disabled)  { }
    public boolean getDisabled ()  { 
	return false; 
    }

/**
 * Option ordinal index.
 * XXX: not implemented ...
 */
    public void setIndex (int index) {
	//  XXX: nothing
    }

    public int getIndex ()  {
	return -1;
    }

/**
 * Returns the trimmed data of the first child if it is a text node,
 * otherwise null.
 */
    public String getText ()  {
	Node child = getFirstChild ();

	if (child instanceof DTextNode)  {
	    // Only a text node that is the first child counts; an option whose first child is an
	    // element yields null.
	    return ((DTextNode) child).getData().trim();
	}

	return null;
    }

/**
 * Sets whether this option element is selected by
 * default (NOT the currently selected option in the 
 * modal select control).
 */
    public void setDefaultSelected (boolean defaultSelected) { setAttributeById ( 98, defaultSelected ? "selected" : null);
    }

/**
 * Returns whether this option element is selected by
 * default (NOT the currently selected option in the 
 * modal select control).
 * @return true if this is selected by default.
 */
    public boolean getDefaultSelected () { 
	// Presence of the attribute is what counts, so an empty value still means selected by default.
	return getAttributeById ( 98) != null; 
    }

    void initAttributes (int attrNames[], String attrValues[], 
		     int count)  {

	super.initAttributes (attrNames, attrValues, count);

	// Set after super.initAttributes, so a reused element starts by following its default attribute
	// again.
	this.selection_state = 0;
    }

    public HTMLFormElement getForm () {
	return DFormElement.findForm (this);
    }

    public Object javaReflectionTarget() {
	return null;
    }

// dynamic support

    private static final int DEFAULT_SELECTED = 1; // property
    private static final int DISABLED = 2; // property
    private static final int FORM = 3; // property
    private static final int INDEX = 4; // property
    private static final int LABEL = 5; // property
    private static final int SELECTED = 6; // property
    private static final int TEXT = 7; // property
    private static final int VALUE = 8; // property

    /**
     * Maps a script member name to a flagged id: bit 15 marks a property, bit 13 a getter method,
     * bit 12 a setter method; the low bits hold the property number, so "getLabel" gives (1 << 13)
     * | 5 = 8197.
     */
    private static int findMemberId (String name) {
	int memberID = 0;
	String memberName = null;

 	// Dispatch on length and then one or two distinguishing characters; the final equals check
 	// rejects names that only share those characters.
 	switch(name.length()) {

	case 4:
	    switch (name.charAt(0)) {
	    case 'f':
	        memberID = (1 << 15) | FORM;
		memberName = "form";
		break;
	    case 't':
	        memberID = (1 << 15) | TEXT;
		memberName = "text";
		break;
	    }

	    break;

	case 5:
	    switch (name.charAt(0)) {
	    case 'i':
	        memberID = (1 << 15) | INDEX;
		memberName = "index";
		break;
	    case 'l':
	        memberID = (1 << 15) | LABEL;
		memberName = "label";
		break;
	    case 'v':
	        memberID = (1 << 15) | VALUE;
		memberName = "value";
		break;
	    }

	    break;

	case 7:
	    switch (name.charAt(0)) {
	    case 'g':
	        // Index 3 is the first letter after "get" or "set", e.g. 'F' in "getForm".
	        switch(name.charAt(3)) {
		case 'F':
		    memberID = (1 << 13) | 3;
		    memberName = "getForm";
		    break;
		case 'T':
		    memberID = (1 << 13) | 7;
		    memberName = "getText";
		    break;
		}
		
		break;
	    case 's':
	        switch(name.charAt(3)) {
		case 'F':
		    memberID = (1 << 12) | 3;
		    memberName = "setForm";
		    break;
		case 'T':
		    memberID = (1 << 12) | 7;
		    memberName = "setText";
		    break;
		}
		
		break;
	    }

	    break;

	case 8:
	    // All eight-letter names are told apart at index 3 first: 'a' for "disabled", 'e' for
	    // "selected", otherwise the case of the member after "get"/"set".
	    switch (name.charAt(3)) {
	    case 'I':
	        switch (name.charAt(0)) {
		case 'g':
		    memberID = (1 << 13) | 4;
		    memberName = "getIndex";
		    break;
		case 's':
		    memberID = (1 << 12) | 4;
		    memberName = "setIndex";
		    break;
		}

		break;
	    case 'L':
	        switch (name.charAt(0)) {
		case 'g':
		    memberID = (1 << 13) | 5;
		    memberName = "getLabel";
		    break;
		case 's':
		    memberID = (1 << 12) | 5;
		    memberName = "setLabel";
		    break;
		}

		break;
	    case 'V':
	        switch (name.charAt(0)) {
		case 'g':
		    memberID = (1 << 13) | 8;
		    memberName = "getValue";
		    break;
		case 's':
		    memberID = (1 << 12) | 8;
		    memberName = "setValue";
		    break;
		}

		break;
	    case 'a':
	        memberID = (1 << 15) | DISABLED;
		memberName = "disabled";
		break;
	    case 'e':
	        memberID = (1 << 15) | SELECTED;
		memberName = "selected";
		break;
	    }

	    break;

	case 11:
	    switch (name.charAt(0)) {
	    case 'g':
	        switch (name.charAt(3)) {
		case 'D':
		    memberID = (1 << 13) | 2;
		    memberName = "getDisabled";
		    break;
		case 'S':
		    memberID = (1 << 13) | 6;
		    memberName = "getSelected";
		    break;
		}

		break;
	    case 's':
	        switch (name.charAt(3)) {
		case 'D':
		    memberID = (1 << 12) | 2;
		    memberName = "setDisabled";
		    break;
		case 'S':
		    memberID = (1 << 12) | 6;
		    memberName = "setSelected";
		    break;
		}

		break;
	    }

	    break;

	case 15:
	    memberID = (1 << 15) | DEFAULT_SELECTED;
	    memberName = "defaultSelected";
	    break;
	    
	case 18:
	    switch (name.charAt(0)) {
	    case 'g':
		memberID = (1 << 13) | 1;
		memberName = "getDefaultSelected";
		break;
	    case 's':
		memberID = (1 << 12) | 1;
		memberName = "setDefaultSelected";
		break;
	    }

	    break;
	}

	// Returning 0 means "not ours", which makes the dynamic calls fall through to the superclass.
	if ((memberName != null) && memberName.equals(name)) {
	    return memberID;
	}

	return 0;
    }

    private Object callMethod (int methodId, Object[] args, DynEnv env) {
	return DynamicObject.VOID_MARK;
    }

    private int setProperty(int memberId, Object value, DynEnv env) {
	switch (memberId) {
	case DEFAULT_SELECTED:
	    setDefaultSelected (env.toBoolean(value));
	    return 1;
	case DISABLED:
	    setDisabled (env.toBoolean(value));
	    return 1;
	case INDEX:
	    setIndex (env.toInt(value));
	    return 1;
	case LABEL:
	    setLabel (env.toStr(value));
	    return 1;
	case SELECTED:
	    setSelected (env.toBoolean(value));
	    return 1;
	case TEXT:
	    setText (env.toStr(value));
	    return 1;
	case VALUE:
	    setValue (env.toStr(value));
	    return 1;
	}

	// 1 reports the property as handled; 2 is returned for ids with no setter here, such as FORM.
	return 2;
    }


    private Object getProperty(int memberId) {
	switch (memberId) {
	case DEFAULT_SELECTED: {
	    return (getDefaultSelected() ? Boolean.TRUE : Boolean.FALSE);
	}

	case DISABLED: {
	    return (getDisabled() ? Boolean.TRUE : Boolean.FALSE);
	}

	case FORM: {
	    return getForm();
	}

	case INDEX: {
	    return DynEnv.wrapInt(getIndex());
	}

	case LABEL: {
	    return getLabel();
	}

	case SELECTED: {
	    return (getSelected() ? Boolean.TRUE : Boolean.FALSE);
	}

	case TEXT: {
	    return getText();
	}

	case VALUE: {
	    return getValue();
	}

	}

	return null;
    }

    public int setDynamicValue (String name,
				Object value, DynEnv env) {
	int f = findMemberId (name);

	// A method name cannot be assigned to; 2 is returned without calling the superclass.
	if ((f & (7 << 12)) != 0) {
	    return 2;
	}

	if ((f & (1 << 15)) != 0) {
	    return setProperty (f & ~(1 << 15), value, env);
	}

	return super.setDynamicValue (name, value, env);
    }

    public Object
    getDynamicValue (String name) {
	int f = findMemberId (name);

	// Naming a method returns the method marker, so the script then calls it through
	// execDynamicMethod.
	if ((f & (7 << 12)) != 0) {
	    return DynamicObject.METHOD_MARK;
	}

	if ((f & (1 << 15)) != 0) {
	    // Clearing bit 15 leaves the plain property number the switch expects.
	    return getProperty (f & ~(1 << 15));
	}

	return super.getDynamicValue (name);
    }

    public Object
    execDynamicMethod(String name, Object [] args,
		      DynEnv env) {
	int f = findMemberId (name);

	if ((f & (1 << 14)) != 0) {
	    return callMethod (f & ~(1 << 14), args, env);
	}

	if ((f & (1 << 13)) != 0) {
	    return getProperty (f & ~(1 << 13));	    
	}

	if ((f & (1 << 12)) != 0) {
	    // Setter methods take their value from the first argument; an empty args array would throw
	    // here.
	    setProperty (f & ~(1 << 12), args [0], env);
	    return DynamicObject.VOID_MARK;
	}

	return super.execDynamicMethod (name, args, env);
    }
    
    // ----------------------------------------------------------------------
    // Private fields.

    private static final int UNSET_STATE = 0;
    private static final int SELECTED_STATE = 1;
    private static final int UNSELECTED_STATE = 2;

    protected int selection_state = UNSET_STATE;

    protected DOptionElement(DDocument doc, int idx) {
	super(doc, idx);
    }
}
