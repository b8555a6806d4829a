/*
 * Exposes an element's attributes as a DOM NamedNodeMap and to the script engine. Script names are
 * resolved by builtinIdOf into flagged ids, and execDynamicMethod strips the 0x4000 method flag so
 * callById can convert the arguments through DynEnv and call the DOM method. The map keeps no
 * attribute storage of its own: the name-based and index-based methods forward to the owning
 * DElement, so length, lookup and changes follow the element's current attributes. The
 * namespace-aware variants return null.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DAttrMap	
	extends DynamicList
	implements NamedNodeMap	
{
	private static final int DISPATCH_SIX = 6;
	
	private static final int DISPATCH_FIVE = 5;
	
	private static final int DISPATCH_FOUR = 4;
	
	private static final int DISPATCH_THREE = 3;
	
	private static final int DISPATCH_TWO = 2;
	
	private static final int DISPATCH_ONE = 1;
	

	// 0x4000 marks a built-in method
	private static int builtinIdOf(String name) {
		// The length and first character narrow the name to one candidate, and the final equals
		// check rejects near misses: "getNamedItemXY" has length 14 and starts with 'g', so
		// getNamedItemNS is picked, equals fails and 0 is returned, which sends the name to the
		// superclass as a dynamic field.
		String builtinName = null;
		int builtinId = 0;
		switch (name.length()){
		case 12:
			switch(name.charAt(0)) {
			case 'g':
				builtinName= "getNamedItem";
				builtinId = 0x4000 + DISPATCH_ONE;
				break;	
			case 's':
				builtinName= "setNamedItem";
				builtinId = 0x4000 + DISPATCH_THREE;
				break;	
			}
			break;
		case 14:
			switch(name.charAt(0)) {
			case 'g':
				builtinName= "getNamedItemNS";
				builtinId = 0x4000 + DISPATCH_TWO;
				break;	
			case 's':
				builtinName= "setNamedItemNS";
				builtinId = 0x4000 + DISPATCH_FOUR;
				break;	
			}
			break;
		case 15:
			builtinName = "removeNamedItem";
			builtinId = 0x4000 + DISPATCH_FIVE;
			break;
		case 17:
			builtinName = "removeNamedItemNS";
			builtinId = 0x4000 + DISPATCH_SIX;
			break;
		}
		return (builtinName != null && builtinName.equals(name)) ? 
						builtinId : 0;
	}
	
	/**
	 * Trace for setNamedItem: builtinIdOf gives 0x4000 + 3 = 16387, execDynamicMethod masks off
	 * 0x4000 to get 3, and args[0] goes through toNative before the cast to Node; string arguments
	 * go through toStr instead.
	 */
	private Object callById(int dispatchId, Object args[], DynEnv env) {
		switch (dispatchId) {	
		case DISPATCH_ONE:
			/* method Node getNamedItem(String name) */
			return getNamedItem(env.toStr(args[0]));
		case DISPATCH_TWO:
			/* method Node getNamedItemNS(String namespaceURI, String localName) */
			return getNamedItemNS(env.toStr(args[0]), env.toStr(args[1]));
		case DISPATCH_THREE:
			/* method Node setNamedItem(Node arg) */
			return setNamedItem((Node)env.toNative(args[0]));
		case DISPATCH_FOUR:
			/* method Node setNamedItemNS(Node arg) */
			return setNamedItemNS((Node)env.toNative(args[0]));
		case DISPATCH_FIVE:
			/* method Node removeNamedItem(String name) */
			return removeNamedItem(env.toStr(args[0]));
		case DISPATCH_SIX:
			/* method Node removeNamedItemNS(String namespaceURI, String localName) */
			return removeNamedItemNS(env.toStr(args[0]), env.toStr(args[1]));
		}
		return VOID_MARK;
	}
	

	/**
	 * Ignores its arguments and returns 2, the same code setDynamicValue returns when a script
	 * assigns to a method name.
	 */
	private int setById(int dispatchId, Object value, DynEnv env) {
		return 2;
	}


	private Object getById(int dispatchId) {
		return null;
	}
	

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int builtinId = builtinIdOf(name);
		// 0x7000 covers the method, getter and setter flags together, so assigning to a name such
		// as getNamedItem is refused rather than stored as a field.
		if ((builtinId & 0x7000) != 0) {
			// it is built-in method, so 
			// none of its fields can be set
			return 2;
		}
		else if ((builtinId & 0x8000) != 0) {
			// this is built-in property that handles its own
			// read-only/write-only cases so 
			return setById(builtinId & ~0x8000, 
					value, 	env);
		}
		else {
			// this is dynamic field
			return super.setDynamicValue(name, value, env);
		}
	}
	

	public Object getDynamicValue(String name)	{
		int builtinId = builtinIdOf(name);
		// Method names report METHOD_MARK so the engine treats them as callable instead of reading
		// a value.
		if ((builtinId & 0x7000) != 0) {
			return METHOD_MARK;
		}
		else if ((builtinId & 0x8000) != 0) {
			return getById(builtinId & ~0x8000);
		}
		else {
			return super.getDynamicValue(name);	
		}
	}
	
	
	public Object execDynamicMethod(String name, Object args[], 
									DynEnv env) {	
		int builtinId = builtinIdOf(name);
		if ((builtinId & 0x4000) != 0) {
			return callById(builtinId & ~0x4000, args, env);
		}
		else if ((builtinId & 0x2000) != 0) {
			return getById(builtinId & ~0x2000);
		}
		else if ((builtinId & 0x1000) != 0) {
			setById(builtinId & ~0x1000, args[0], env);
			return DynamicObject.VOID_MARK;
		}
		else {
			// this is dynamic field
			return super.execDynamicMethod(name, args, env);	
		}
	}
	
		// org.w3c.dom.NamedNodeMap implementation
	
	public Node removeNamedItemNS(String namespaceURI, String localName) {
		return null;
	}
	
	
	public Node setNamedItemNS(Node arg) {
		return null;
	}
	
	
	public Node getNamedItemNS(String namespaceURI, String localName) {
		return null;
	}
	
	public int getLength() {
		// Counted by the element on each call, so the length is never cached here.
		return element.attrCount();
	}
	

	protected DAttrMap(DElement parentElement) {
		super();
		element = parentElement;
	}
	
	protected Object getItemByName(String item) {
		return getNamedItem(item);
	}
	
	protected Object getItemAt(int index) {
		return item(index);
	}

	// ---- dom level 1 methods ----
	public Node item(int index) {
		return element.getAttrAt(index);
	}


	public Node removeNamedItem(String name) {
		// The name is first turned into the element's attribute id, and that id plus the true flag
		// are handed to removeAttrById.
		int id = element.attrIdOf(name);
		return element.removeAttrById(id, true);
	}


	public Node setNamedItem(Node node) {
		// Only DAttr nodes reach the element; any other Node, and null, returns null without
		// touching the element.
		if (node instanceof DAttr) {
			return element.setAttrNode((DAttr) node, true);
		}
		return null;
	}


	public Node getNamedItem(String name) {
		return element.getAttributeNode(name);
	}

	/**
	 * The element whose attributes this map views; set once by the constructor.
	 */
	protected DElement element;
}
