package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * DOM attribute node exposed to scripts through dynamic dispatch. It never has children, siblings
 * or a parent. ownerNode and nextAttr link it into its owner's attribute chain, and a null
 * ownerNode means the attribute is free.
 */
public class DAttr
			extends DynamicObject
			implements Cloneable, org.w3c.dom.Attr {

	/**
	 * Method ids (1..8) and property ids (1..18) reuse the same numbers. The flag bits of the id
	 * from builtinIdOf decide which dispatcher receives a number, so the same number can mean two
	 * different members.
	 */
	private static final int DISPATCH_EIGHT = 8;

	private static final int DISPATCH_SEVEN = 7;

	private static final int DISPATCH_SIX = 6;

	private static final int DISPATCH_FIVE = 5;

	private static final int DISPATCH_FOUR = 4;

	private static final int DISPATCH_THREE = 3;

	private static final int DISPATCH_TWO = 2;

	private static final int DISPATCH_ONE = 1;

	private static final int DISPATCH_EIGHTEEN = 18;

	private static final int DISPATCH_SEVENTEEN = 17;

	private static final int DISPATCH_SIXTEEN = 16;

	private static final int DISPATCH_FIFTEEN = 15;

	private static final int DISPATCH_FOURTEEN = 14;

	private static final int DISPATCH_THIRTEEN = 13;

	private static final int DISPATCH_TWELVE = 12;

	private static final int DISPATCH_ELEVEN = 11;

	private static final int DISPATCH_TEN = 10;

	private static final int DISPATCH_NINE = 9;

	private static final int DISPATCH_EIGHT_ALT = 8;

	private static final int DISPATCH_SEVEN_ALT = 7;

	private static final int DISPATCH_SIX_ALT = 6;

	private static final int DISPATCH_FIVE_ALT = 5;

	private static final int DISPATCH_FOUR_ALT = 4;

	private static final int DISPATCH_THREE_ALT = 3;

	private static final int DISPATCH_TWO_ALT = 2;

	private static final int DISPATCH_ONE_ALT = 1;

	/*
	 * the low bits of an id select the member, the flag bits tell its kind:
	 * 0x8000 property, 0x4000 method, 0x2000 getter, 0x1000 setter
	 */
	private static int builtinIdOf(String name) {
		String builtinName = null;
		int builtinId = 0;
		// Length plus one or two distinguishing characters pick a single candidate, and the final
		// equals check confirms it. For example "value" gives 32786 = 0x8000 | 18 (property 18),
		// "getValue" gives 0x2000 | 18 and "setValue" gives 0x1000 | 18. A null name throws here.
		switch (name.length()) {
		case 4:
			builtinName = "name";
			builtinId = 32774;
			break;
		case 5:
			builtinName = "value";
			builtinId = 32786;
			break;
		case 6:
			builtinName = "prefix";
			builtinId = 32783;
			break;
		case 7:
			switch (name.charAt(0)) {
			case 'g':
				builtinName = "getName";
				builtinId = 8198;
				break;
			case 's':
				builtinName = "setName";
				builtinId = 4102;
				break;
			}
			break;
		case 8:
			switch (name.charAt(4)) {
			case 'N':
				builtinName = "nodeName";
				builtinId = 32777;
				break;
			case 'T':
				builtinName = "nodeType";
				builtinId = 32779;
				break;
			case 'o':
				builtinName = "supports";
				builtinId = 16392;
				break;
			case 'a':
				switch (name.charAt(0)) {
				case 'g':
					builtinName = "getValue";
					builtinId = 8210;
					break;
				case 's':
					builtinName = "setValue";
					builtinId = 4114;
					break;
				}
				break;
			}
			break;
		case 9:
			switch (name.charAt(2)) {
			case 'e':
				builtinName = "specified";
				builtinId = 32785;
				break;
			case 'c':
				builtinName = "localName";
				builtinId = 32773;
				break;
			case 't':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setPrefix";
					builtinId = 4111;
					break;
				case 'g':
					builtinName = "getPrefix";
					builtinId = 8207;
					break;
				}
				break;
			case 'd':
				builtinName = "nodeValue";
				builtinId = 32778;
				break;
			case 'o':
				builtinName = "cloneNode";
				builtinId = 16386;
				break;
			case 'r':
				builtinName = "normalize";
				builtinId = 16391;
				break;
			case 's':
				builtinName = "lastChild";
				builtinId = 32772;
				break;
			}
			break;
		case 10:
			switch (name.charAt(0)) {
			case 'a':
				builtinName = "attributes";
				builtinId = 32769;
				break;
			case 'c':
				builtinName = "childNodes";
				builtinId = 32770;
				break;
			case 'f':
				builtinName = "firstChild";
				builtinId = 32771;
				break;
			case 'p':
				builtinName = "parentNode";
				builtinId = 32782;
				break;
			}
			break;
		case 11:
			switch (name.charAt(0)) {
			case 'r':
				builtinName = "removeChild";
				builtinId = 16390;
				break;
			case 'g':
				switch (name.charAt(7)) {
				case 'N':
					builtinName = "getNodeName";
					builtinId = 8201;
					break;
				case 'T':
					builtinName = "getNodeType";
					builtinId = 8203;
					break;
				}
				break;
			case 'a':
				builtinName = "appendChild";
				builtinId = 16385;
				break;
			case 's':
				switch (name.charAt(7)) {
				case 'N':
					builtinName = "setNodeName";
					builtinId = 4105;
					break;
				case 'T':
					builtinName = "setNodeType";
					builtinId = 4107;
					break;
				}
				break;
			case 'n':
				builtinName = "nextSibling";
				builtinId = 32776;
				break;
			}
			break;
		case 12:
			switch (name.charAt(5)) {
			case 'c':
				switch (name.charAt(0)) {
				case 'g':
					builtinName = "getLocalName";
					builtinId = 8197;
					break;
				case 'r':
					builtinName = "replaceChild";
					builtinId = 16389;
					break;
				case 's':
					builtinName = "setLocalName";
					builtinId = 4101;
					break;
				}
				break;
			case 't':
				builtinName = "insertBefore";
				builtinId = 16388;
				break;
			case 'e':
				switch (name.charAt(0)) {
				case 'g':
					builtinName = "getSpecified";
					builtinId = 8209;
					break;
				case 's':
					builtinName = "setSpecified";
					builtinId = 4113;
					break;
				}
				break;
			case 's':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setLastChild";
					builtinId = 4100;
					break;
				case 'g':
					builtinName = "getLastChild";
					builtinId = 8196;
					break;
				}
				break;
			case 'd':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setNodeValue";
					builtinId = 4106;
					break;
				case 'g':
					builtinName = "getNodeValue";
					builtinId = 8202;
					break;
				}
				break;
			case 'E':
				builtinName = "ownerElement";
				builtinId = 32781;
				break;
			case 'p':
				builtinName = "namespaceURI";
				builtinId = 32775;
				break;
			}
			break;
		case 13:
			switch (name.charAt(3)) {
			case 'C':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setChildNodes";
					builtinId = 4098;
					break;
				case 'g':
					builtinName = "getChildNodes";
					builtinId = 8194;
					break;
				case 'h':
					builtinName = "hasChildNodes";
					builtinId = 16387;
					break;
				}
				break;
			case 'A':
				switch (name.charAt(0)) {
				case 'g':
					builtinName = "getAttributes";
					builtinId = 8193;
					break;
				case 's':
					builtinName = "setAttributes";
					builtinId = 4097;
					break;
				}
				break;
			case 'e':
				builtinName = "ownerDocument";
				builtinId = 32780;
				break;
			case 'F':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setFirstChild";
					builtinId = 4099;
					break;
				case 'g':
					builtinName = "getFirstChild";
					builtinId = 8195;
					break;
				}
				break;
			case 'P':
				switch (name.charAt(0)) {
				case 's':
					builtinName = "setParentNode";
					builtinId = 4110;
					break;
				case 'g':
					builtinName = "getParentNode";
					builtinId = 8206;
					break;
				}
				break;
			}
			break;
		case 14:
			switch (name.charAt(0)) {
			case 's':
				builtinName = "setNextSibling";
				builtinId = 4104;
				break;
			case 'g':
				builtinName = "getNextSibling";
				builtinId = 8200;
				break;
			}
			break;
		case 15:
			switch (name.charAt(0)) {
			case 'p':
				builtinName = "previousSibling";
				builtinId = 32784;
				break;
			case 's':
				switch (name.charAt(3)) {
				case 'N':
					builtinName = "setNamespaceURI";
					builtinId = 4103;
					break;
				case 'O':
					builtinName = "setOwnerElement";
					builtinId = 4109;
					break;
				}
				break;
			case 'g':
				switch (name.charAt(3)) {
				case 'N':
					builtinName = "getNamespaceURI";
					builtinId = 8199;
					break;
				case 'O':
					builtinName = "getOwnerElement";
					builtinId = 8205;
					break;
				}
				break;
			}
			break;
		case 16:
			switch (name.charAt(0)) {
			case 's':
				builtinName = "setOwnerDocument";
				builtinId = 4108;
				break;
			case 'g':
				builtinName = "getOwnerDocument";
				builtinId = 8204;
				break;
			}
			break;
		case 18:
			switch (name.charAt(0)) {
			case 's':
				builtinName = "setPreviousSibling";
				builtinId = 4112;
				break;
			case 'g':
				builtinName = "getPreviousSibling";
				builtinId = 8208;
				break;
			}
			break;
		}
		// A name that matches a candidate's length and key characters but differs elsewhere yields
		// 0 and is treated as a dynamic field.
		return builtinName != null && builtinName.equals(name) ? builtinId : 0;
	}

	/**
	 * Takes the id with the 0x4000 flag already stripped. Arguments are read by index with no
	 * length check, so a method with parameters needs that many entries in args. Unknown ids and
	 * void methods return VOID_MARK.
	 */
	private Object invokeMethodById(int dispatchId, Object args[], DynEnv env) {
		switch (dispatchId) {
		case DISPATCH_ONE:
			/* method Node appendChild(Node newChild) */
			return appendChild((org.w3c.dom.Node) env.toNative(args[0]));
		// The whole args array is handed to toBoolean, not args[0].
		case DISPATCH_TWO:
			/* method Node cloneNode(boolean deep) */
			return cloneNode(env.toBoolean(args));
		case DISPATCH_THREE:
			/* method boolean hasChildNodes() */
			return hasChildNodes() ? Boolean.TRUE : Boolean.FALSE;
		case DISPATCH_FOUR:
			/* method Node insertBefore(Node newChild,
													Node refChild) */
			{
				org.w3c.dom.Node newChild = (org.w3c.dom.Node)
						env.toNative(args[0]);
				// With a single argument insertBefore behaves as appendChild.
				if (args.length == 1)
					return appendChild(newChild);
				else {
					org.w3c.dom.Node refChild = (org.w3c.dom.Node)
							env.toNative(args[1]);
					return insertBefore(newChild, refChild);
				}
			}
		case DISPATCH_FIVE:
			/* method Node replaceChild(Node newChild,
													Node oldChild) */
			return replaceChild((org.w3c.dom.Node)
							env.toNative(args[0]),
					(org.w3c.dom.Node)
							env.toNative(args[1]));
		case DISPATCH_SIX:
			/* method Node removeChild(Node oldChild) */
			return removeChild((org.w3c.dom.Node)
					env.toNative(args[0]));
		case DISPATCH_SEVEN:
			/* method void normalize() */
			normalize();
			// Leaves the switch so the void result is VOID_MARK.
			break;
		case DISPATCH_EIGHT:
			/* method boolean supports(String feature,
												String version) */
			return supports(env.toStr(args[0]), env.toStr(args[1])) ?
					Boolean.TRUE : Boolean.FALSE;
		}
		return VOID_MARK;
	}

	/**
	 * Returns 1 when the property accepted the assignment and 2 when it cannot be set. Every
	 * property not listed here, such as name or specified, is read-only.
	 */
	private int setPropertyById(int dispatchId, Object value,
								DynEnv env) {
		switch (dispatchId) {
		case DISPATCH_TEN:
			/* Attr property nodeValue */
			setValueFromDispatch(value);
			return 1;
		// Reports success even though setPrefix ignores the value.
		case DISPATCH_FIFTEEN:
			/* Node property prefix */
			setPrefix(env.toStr(value));
			return 1;
		case DISPATCH_EIGHTEEN:
			/* Attr property value */
			setValueAndNotify(value);
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Booleans come back as Boolean constants and nodeType as a DynEnv-wrapped int. Ids without a
	 * property give null.
	 */
	private Object getPropertyById(int dispatchId) {
		switch (dispatchId) {
		case DISPATCH_ONE:
			/* NamedNodeMap property attributes */
			return getAttributes();
		case DISPATCH_TWO:
			/* NodeList property childNodes */
			return getChildNodes();
		case DISPATCH_THREE:
			/* Node property firstChild */
			return getFirstChild();
		case DISPATCH_FOUR:
			/* Node property lastChild */
			return getLastChild();
		case DISPATCH_FIVE:
			/* String property localName */
			return getLocalName();
		case DISPATCH_SIX:
			/* String property name */
			return getName();
		case DISPATCH_SEVEN:
			/* String property namespaceURI */
			return getNamespaceURI();
		case DISPATCH_EIGHT:
			/* Node property nextSibling */
			return getNextSibling();
		case DISPATCH_NINE:
			/* String property nodeName */
			return getNodeName();
		case DISPATCH_TEN:
			/* String property nodeValue */
			return getValueForDispatch();
		case DISPATCH_ELEVEN:
			/* short property nodeType */
			return DynEnv.wrapInt(getNodeType());
		case DISPATCH_TWELVE:
			/* Document property ownerDocument */
			return getOwnerDocument();
		case DISPATCH_THIRTEEN:
			/* Element property ownerElement */
			return getOwnerElement();
		case DISPATCH_FOURTEEN:
			/* Node property parentNode */
			return getParentNode();
		case DISPATCH_FIFTEEN:
			/* String property prefix */
			return getPrefix();
		case DISPATCH_SIXTEEN:
			/* Node property previousSibling */
			return getPreviousSibling();
		case DISPATCH_SEVENTEEN:
			/* boolean property specified */
			return getSpecified() ? Boolean.TRUE : Boolean.FALSE;
		case DISPATCH_EIGHTEEN:
			/* String property value */
			return getValueAsObject();
		default:
			return null;
		}
	}

	/**
	 * 0x7000 covers the method, getter and setter flags. Assigning to any of those names, such as
	 * "getValue", is refused with 2 and never creates a dynamic field.
	 */
	public int setDynamicValue(String name, Object value,
							   DynEnv env) {
		int builtinId = builtinIdOf(name);
		if ((builtinId & 0x7000) != 0) {
			// it is built-in method, so
			// none of its fields can be set
			return 2;
		} else if ((builtinId & 0x8000) != 0) {
			// this is built-in property that handles its own
			// read-only/write-only cases so
			return setPropertyById(builtinId & ~0x8000,
					value, env);
		} else {
			// this is dynamic field
			return super.setDynamicValue(name, value, env);
		}
	}


	/**
	 * Reading a method, getter or setter name yields METHOD_MARK instead of a value.
	 */
	public Object getDynamicValue(String name) {
		int builtinId = builtinIdOf(name);
		if ((builtinId & 0x7000) != 0) {
			return METHOD_MARK;
		} else if ((builtinId & 0x8000) != 0) {
			return getPropertyById(builtinId & ~0x8000);
		} else {
			return super.getDynamicValue(name);
		}
	}


	/**
	 * dispatches built-in methods; getter and setter method names are routed
	 * to the matching property accessors
	 */
	public Object execDynamicMethod(String name, Object args[],
									DynEnv env) {
		// Only ids carrying the 0x4000, 0x2000 or 0x1000 flag are handled here. Calling a plain
		// property name such as "value" as a function falls through to the superclass.
		int builtinId = builtinIdOf(name);
		if ((builtinId & 0x4000) != 0) {
			return invokeMethodById(builtinId & ~0x4000, args, env);
		} else if ((builtinId & 0x2000) != 0) {
			return getPropertyById(builtinId & ~0x2000);
		} else if ((builtinId & 0x1000) != 0) {
			// A setter call uses args[0] and discards the 1/2 result code.
			setPropertyById(builtinId & ~0x1000, args[0], env);
			return DynamicObject.VOID_MARK;
		} else {
			// this is dynamic field
			return super.execDynamicMethod(name, args, env);
		}
	}


	/**
	 * The local part of the qualified name of this node.
	 */
	public String getLocalName() {
		return Names.table.getAttrName(nameId);
	}


	/**
	 * The namespace prefix of this node; setting it has no effect.
	 */
	public void setPrefix(String prefix) {
	}


	public String getPrefix() {
		return null;
	}


	public String getNamespaceURI() {
		return Names.table.getAttrNamespaceURI(nameId);
	}


	public boolean supports(String feature,
							String version) {
		return false;
	}


	public void normalize() {
		/* attribute never needs to be normalized */
	}


	/**
	 * Returns null if clone(deep) fails.
	 */
	public org.w3c.dom.Node cloneNode(boolean deep) {
		return (org.w3c.dom.Node) clone(deep);
	}


	public boolean hasChildNodes() {
		/* attribute can never have children */
		return false;
	}


	public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) {
		/* attribute can't have children */
		return null;
	}


	public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) {
		/* attribute can't have children */
		return null;
	}


	public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild,
										 org.w3c.dom.Node oldChild) {
		/* attribute can't have children */
		return null;
	}


	public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild,
										 org.w3c.dom.Node refChild) {
		/* attribute can't have children */
		return null;
	}


	/**
	 * if we are still attached to the node, we can get owner document from there
	 * if not 'null' is returned
	 */
	protected DDocument getDocumentOrNull() {
		DNode node = ownerNode;
		return (node != null) ? node.getOwnerDDocument() : null;
	}


	/**
	 * The Document object associated with this node, or null if the
	 * attribute is not attached to a node.
	 */
	public org.w3c.dom.Document getOwnerDocument() {
		return getDocumentOrNull();
	}


	public NamedNodeMap getAttributes() {
		/* attribute never has any attributes */
		return null;
	}


	public org.w3c.dom.Node getNextSibling() {
		/* note: Attr nodes are special and are not part of document tree, so siblings don't make sense to them */
		return null;
	}


	public org.w3c.dom.Node getPreviousSibling() {
		/* note: Attr nodes are not part of document tree, so siblings don't make sense to them */
		return null;
	}


	public org.w3c.dom.Node getLastChild() {
		/* attribute does not have children */
		return null;
	}


	public org.w3c.dom.Node getFirstChild() {
		/* attribute does not have children */
		return null;
	}


	public org.w3c.dom.NodeList getChildNodes() {
		/* Attr never has children */
		return null;
	}


	public org.w3c.dom.Node getParentNode() {
		/* note: Attr nodes are not part of document tree, no parent makes sense to them */
		return null;
	}


	public short getNodeType() {
		return org.w3c.dom.Node.ATTRIBUTE_NODE;
	}


	/**
	 * nodeValue setter used by the dynamic dispatch
	 */
	private void setValueFromDispatch(Object value) {
		setValueAndNotify(value);
	}


	public void setNodeValue(String nodeValue) {
		setValue(nodeValue);
	}


	/**
	 * nodeValue getter used by the dynamic dispatch
	 */
	private Object getValueForDispatch() {
		return getValueAsObject();
	}


	public String getNodeValue() {
		return getValue();
	}


	public String getNodeName() {
		return getName();
	}


	/**
	 * Null when free or when the owner is not an Element.
	 */
	public org.w3c.dom.Element getOwnerElement() {
		DNode node = ownerNode;
		return (node instanceof org.w3c.dom.Element) ?
				(org.w3c.dom.Element) node : null;
	}


	public boolean getSpecified() {
		/* attributes are never reported as specified */
		return false;
	}


	public String getName() {
		return Names.table.getAttrName(nameId);
	}


	/**
	 * With notify false the value is stored silently, which is how refreshValue re-applies it. For
	 * nameId 105 the value is also pushed into the owning DElement's style, where null clears the
	 * css text.
	 */
	protected void storeValue(Object newValue, boolean notify) {
		DNode node = ownerNode;
		// A free attribute never notifies, even with notify true.
		if (node == null) {
			// no owner node, so just store the value
			value = newValue;
		} else if (nameId == 105) {
			// this is a style attribute
			if (node instanceof DElement) {
				((DElement) node).getStyle().setCssText((newValue == null) ? null : newValue.toString());
			}
			// In this branch the owner is notified whenever notify is true, even if the value did
			// not change.
			value = newValue;
			if (notify) {
				// need to notify parent node that its attributes changed
				node.attrAdded(this);
			}
		} else {
			// regular value
			if (notify == false) {
				value = newValue;
			} else {
				// regular setter
				Object oldValue = value;
				// Same reference means no change: no store and no notification.
				if (newValue != oldValue) {
					value = newValue;
					// An equal but distinct object is stored without notifying. For example,
					// replacing "a" with a new String("a") keeps the owner quiet, while replacing
					// null with anything notifies.
					if (oldValue == null || oldValue.equals(newValue) == false) {
						// need to notify parent node that its attributes changed
						node.attrAdded(this);
					}
				}
			}
		}
	}

	private final void setValueAndNotify(Object value) {
		storeValue(value, true);
	}


	public final void setValue(String value) {
		storeValue(value, true);
	}


	/**
	 * A null raw value returns null. Any other non-String is converted with toString.
	 */
	public final String getValue() {
		Object value = getRawValue();

		try {
			return (String) value;
		} catch (ClassCastException cce) {
			/* it is not a string, convert to String */
			return value.toString();
		}
	}


	private final Object getValueAsObject() {
		return getRawValue();
	}


	/**
	 * For nameId 105 with a DElement owner this field may differ from what getRawValue returns.
	 */
	private Object value;
	/**
	 * Set by attachToNode, setOwnerAndNext or cloneChain, and cleared by removeFromOwner and
	 * resetForClone.
	 */
	volatile DNode   ownerNode;
	/**
	 * Next attribute of the same owner. The chain is singly linked and ends at null.
	 */
	volatile DAttr nextAttr;

	/**
	 * For nameId 105 owned by a DElement, the element's css text is the source of truth, not the
	 * stored field.
	 */
	protected Object getRawValue() {
		if (nameId == 105) {
			// this is a style property
			DNode node = ownerNode;
			if (node instanceof DElement) {
				return ((DElement) node).getStyle().getCssText();
			}
		}
		return value;
	}


	/*
	 * default implementation that just lists it is Attr
	 */
	public String toString() {
		// For example "[<div> attribute] id=x" when owned and "[free attribute] id=x" when free.
		StringBuffer sb = new StringBuffer();

		DNode node = ownerNode;
		if (node != null) {
			sb.append("[<");
			sb.append(node.getNodeName());
			sb.append("> attribute] ");
		} else {
			sb.append("[free attribute] ");
		}
		sb.append(getName());
		sb.append("=");
		sb.append(getRawValue());
		return sb.toString();
	}


	public Object clone() {
		return clone(false);
	}


	/**
	 * Shallow copy: the value object is shared, and resetForClone then detaches the copy from its
	 * owner and chain.
	 */
	public Object clone(boolean deep) {
		try {
			DAttr newOne = (DAttr) super.clone();
			newOne.resetForClone(deep);
			return newOne;
		} catch (CloneNotSupportedException e) {
			;
		}
		return null;
	}


	/**
	 * Re-stores the current field without notification, so for nameId 105 the style is re-synced
	 * from the stored value.
	 */
	protected void refreshValue() {
		storeValue(value, false);
	}


	/**
	 * Runs after ownerNode is cleared, so it must use the node argument instead of the field.
	 */
	protected void onDetachedFrom(DNode node) {
		if (nameId == 105 && node instanceof DElement) {
			// style attribute removed from node - reset its css style property
			((DElement) node).getStyle().setCssText(null);
		}
	}


	/**
	 * The deep flag is not used here.
	 */
	protected void resetForClone(boolean deep) {
		unlinkAllSlots();
		nextAttr = null;
		ownerNode = null;
	}


	/**
	 * Only a free attribute can be attached, and a null owner is refused. Returns true only when
	 * the field holds owner after the write.
	 */
	final boolean attachToNode(DNode owner) {
		if (ownerNode == null && owner != null) {
			ownerNode = owner;
			return (ownerNode == owner);
		}
		return false;
	}


	protected final DNode getOwnerNode() {
		return ownerNode;
	}


	/**
	 * The owner is read before the links are cleared, because the detach hook and the notification
	 * both need it.
	 */
	final void removeFromOwner(boolean notify) {
		DNode node = ownerNode;
		nextAttr = null;
		ownerNode = null;

		/*
		 * make sure attribute does what ever it needs to do when it is removed,
		 * such as 'style'
		 */
		onDetachedFrom(node);

		// Removal is reported through the same attrAdded callback as additions.
		if (notify) {
			// notify the former owner node
			node.attrAdded(this);
		}
	}


	/**
	 * Overwrites both links unconditionally, without the free-attribute check of attachToNode.
	 */
	final void setOwnerAndNext(DNode newOwner, DAttr newNextAttr) {
		ownerNode = newOwner;
		nextAttr = newNextAttr;
	}

	// DOM Level 2 and 3 members of org.w3c.dom.Node and org.w3c.dom.Attr.
	private Hashtable userData;

	public boolean isSupported(String feature, String version) {
		return supports(feature, version);
	}

	public boolean hasAttributes() {
		return false;
	}

	public String getBaseURI() {
		return null;
	}

	public short compareDocumentPosition(org.w3c.dom.Node other) {
		return 0;
	}

	public String getTextContent() {
		return getValue();
	}

	public void setTextContent(String textContent) {
		setValue(textContent);
	}

	public boolean isSameNode(org.w3c.dom.Node other) {
		return this == other;
	}

	public boolean isEqualNode(org.w3c.dom.Node other) {
		return this == other;
	}

	public String lookupPrefix(String namespaceURI) {
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}

	public String lookupNamespaceURI(String prefix) {
		return null;
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		if (userData == null)
			userData = new Hashtable();
		Object old = userData.get(key);
		if (data == null)
			userData.remove(key);
		else
			userData.put(key, data);
		return old;
	}

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	public boolean isId() {
		return nameId == 50;
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}


	/**
	 * creates an attribute with the given name id
	 */
	protected DAttr(int lid) {
		nameId = lid;
	}


	/**
	 * Cloning an attribute chain requires that we make clone of each list element,
	 * because each attribute knows it's owner node
	 * we do not clone values, they remain the same objects
	 */
	static DAttr cloneChain(DAttr attrHead, DNode newOwner, boolean deep) {
		// Keeps the original order. An empty chain returns null. Each clone's nextAttr starts null
		// after resetForClone, so the last clone ends the new chain.
		DAttr parent = null;
		DAttr current = attrHead;
		DAttr head = null;

		while (current != null) {
			DAttr clone = (DAttr) current.clone(deep);
			// Assigned directly because attachToNode would refuse an owner that was already set.
			clone.ownerNode = newOwner;
			if (parent == null) {
				head = clone;
			} else {
				parent.nextAttr = clone;
			}
			parent = clone;
			current = current.nextAttr;
		}
		return head;
	}

	/**
	 * Name id resolved through Names.table for both getName and getLocalName.
	 */
	protected final int nameId;

}
