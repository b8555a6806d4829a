/*
 * Implements an element node of the HTML document tree and exposes it to the script engine by
 * member name. idForName turns a name into a small index tagged with one kind bit.
 * getDynamicValue, setDynamicValue and execDynamicMethod route on that bit to getPropertyById,
 * setPropertyById or invokeMethod, and pass unknown names on to DNode. Attributes are stored under
 * numeric ids that attrIdOf resolves in the namespace of the element's tag. Layout metrics come
 * from the document's default view and are 0 when there is none. The innerHTML, outerHTML and
 * insertAdjacentHTML setters share one scheme: parse into a detached shallow clone, then move its
 * children into place.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.html.HTMLElement;

/**
 * An element in the document tree. nameId and the doc, parent and first links come from DNode, and
 * nameId selects tag-specific behaviour in several methods below.
 */
public class DElement 
	extends DNode
	implements HTMLElement, Element
{
	/**
	 * Method indices 1 to 21 share their numeric range with the property indices below, so only
	 * the kind bit from idForName tells them apart. For example, 21 is both swapNode and
	 * offsetWidth.
	 */
	private static final int swapNodeMethod = 21;
	private static final int setAttributeNsMethod = 20;
	private static final int setAttributeNodeNsMethod = 19;
	private static final int setAttributeNodeMethod = 18;
	private static final int setAttributeMethod = 17;
	private static final int removeNodeMethod = 16;
	private static final int removeAttributeNsMethod = 15;
	private static final int removeAttributeNodeMethod = 14;
	private static final int removeAttributeMethod = 13;
	private static final int isHomePageMethod = 12;
	private static final int insertAdjacentHtmlMethod = 11;
	private static final int hasAttributeNsMethod = 10;
	private static final int hasAttributeMethod = 9;
	private static final int getElementsByTagNameNsMethod = 8;
	private static final int getElementsByTagNameMethod = 7;
	private static final int getAttributeNsMethod = 6;
	private static final int getAttributeNodeNsMethod = 5;
	private static final int getAttributeNodeMethod = 4;
	private static final int getAttributeAsIntMethod = 3;
	private static final int getAttributeMethod = 2;
	private static final int addBehaviorMethod = 1;
	/**
	 * Property indices 1 to 33. idForName maps each plain property name and its getX and setX
	 * method names onto the same index.
	 */
	private static final int titleProperty = 33;
	private static final int tagNameProperty = 32;
	private static final int syntheticProperty = 31;
	private static final int styleProperty = 30;
	private static final int sourceIndexProperty = 29;
	private static final int scrollTopProperty = 28;
	private static final int scrollLeftProperty = 27;
	private static final int scrollHeightProperty = 26;
	private static final int scrollWidthProperty = 25;
	private static final int prefixProperty = 24;
	private static final int parentElementProperty = 23;
	private static final int offsetHeightProperty = 22;
	private static final int offsetWidthProperty = 21;
	private static final int offsetTopProperty = 20;
	private static final int offsetLeftProperty = 19;
	private static final int offsetParentProperty = 18;
	private static final int outerHtmlProperty = 17;
	private static final int nodeNameProperty = 16;
	private static final int nodeTypeProperty = 15;
	private static final int namespaceUriProperty = 14;
	private static final int localNameProperty = 13;
	private static final int langProperty = 12;
	private static final int innerHtmlProperty = 11;
	private static final int idProperty = 10;
	private static final int dirProperty = 9;
	private static final int colorProperty = 8;
	private static final int clientWidthProperty = 7;
	private static final int clientTopProperty = 6;
	private static final int clientLeftProperty = 5;
	private static final int clientHeightProperty = 4;
	private static final int classNameProperty = 3;
	private static final int bgColorProperty = 2;
	private static final int attributesProperty = 1;

	// Kind bits combined with a member index by idForName.
	private static final int propertyFlag = 0x8000;
	/**
	 * Set for a real script method from the method table, which invokeMethod dispatches.
	 */
	private static final int methodFlag = 0x4000;
	/**
	 * Set for a getX name, which execDynamicMethod answers by reading the property with the same
	 * index.
	 */
	private static final int getterFlag = 0x2000;
	/**
	 * Set for a setX name, which execDynamicMethod answers by writing args[0] to the property with
	 * the same index.
	 */
	private static final int setterFlag = 0x1000;
	/**
	 * The union of the method, getter and setter bits (0x4000, 0x2000 and 0x1000). All indices
	 * stay below 0x1000, so clearing one flag with & ~flag recovers the index exactly.
	 */
	private static final int anyMethodMask = 0x7000;

	/**
	 * Built lazily by getStyle. resetForClone clears it so that a copy builds its own declaration.
	 */
	DStyleDeclaration style;
	/**
	 * Reported to scripts as sourceIndex. It starts at 0 and resetForClone sets it back to 0.
	 */
	int sourceIndex;
	private boolean synthetic;
	/**
	 * When non-null, getTagName returns this in place of the Names lookup, and getPrefix splits it
	 * at the first ':'.
	 */
	String qualifiedName = null;
	/**
	 * A private identity key under which a viewport records the element hosting it. Only this
	 * class can set or read that property.
	 */
	private static final Object embeddedViewKey = new Object();

	// Maps a script member name to its index combined with a kind bit, or 0 if unknown.
	private static int idForName(String name)
	{
		int id = 0;
		String key = null;
		// Branches first on length and then on one or two distinguishing characters, so at most
		// one candidate key is picked. The final equals check rejects any other name that shares
		// that length and those characters. For example, "setId" has length 5, 's' at 0 and 'e' at
		// 1, giving idProperty | setterFlag = 10 | 0x1000 = 0x100A. "sxyId" matches no case at
		// position 1 and returns 0.
		switch (name.length()) {
		case 2: 
			key = "id";
			id = idProperty | propertyFlag;
			break;

		case 3: 
			key = "dir";
			id = dirProperty | propertyFlag;
			break;

		case 4: 
			key = "lang";
			id = langProperty | propertyFlag;
			break;

		case 5: 
			switch (name.charAt(0)) {
			case 'c': 
				key = "color";
				id = colorProperty | propertyFlag;
				break;

			case 'g': 
				key = "getId";
				id = idProperty | getterFlag;
				break;

			case 's': 
				switch (name.charAt(1)) {
				case 'e': 
					key = "setId";
					id = idProperty | setterFlag;
					break;

				case 't': 
					key = "style";
					id = styleProperty | propertyFlag;
					break;
				}
				break;

			case 't': 
				key = "title";
				id = titleProperty | propertyFlag;
				break;
			}
			break;

		case 6: 
			switch (name.charAt(0)) {
			case 'g': 
				key = "getDir";
				id = dirProperty | getterFlag;
				break;

			case 'p': 
				key = "prefix";
				id = prefixProperty | propertyFlag;
				break;

			case 's': 
				key = "setDir";
				id = dirProperty | setterFlag;
				break;
			}
			break;

		case 7: 
			switch (name.charAt(0)) {
			case 'b': 
				key = "bgColor";
				id = bgColorProperty | propertyFlag;
				break;

			case 'g': 
				key = "getLang";
				id = langProperty | getterFlag;
				break;

			case 's': 
				key = "setLang";
				id = langProperty | setterFlag;
				break;

			case 't': 
				key = "tagName";
				id = tagNameProperty | propertyFlag;
				break;
			}
			break;

		case 8: 
			// Length-8 names differ at their fourth character. getColor and setColor share 'C',
			// nodeName and nodeType share 'e', and swapNode has 'p'; a second character test then
			// separates each pair.
			switch (name.charAt(3)) {
			case 'C': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getColor";
					id = colorProperty | getterFlag;
					break;

				case 's': 
					key = "setColor";
					id = colorProperty | setterFlag;
					break;
				}
				break;

			case 'S': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getStyle";
					id = styleProperty | getterFlag;
					break;

				case 's': 
					key = "setStyle";
					id = styleProperty | setterFlag;
					break;
				}
				break;

			case 'T': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getTitle";
					id = titleProperty | getterFlag;
					break;

				case 's': 
					key = "setTitle";
					id = titleProperty | setterFlag;
					break;
				}
				break;

			case 'e': 
				switch (name.charAt(4)) {
				case 'N': 
					key = "nodeName";
					id = nodeNameProperty | propertyFlag;
					break;

				case 'T': 
					key = "nodeType";
					id = nodeTypeProperty | propertyFlag;
					break;
				}
				break;

			case 'p': 
				key = "swapNode";
				id = swapNodeMethod | methodFlag;
				break;
			}
			break;

		case 9: 
			switch (name.charAt(1)) {
			case 'c': 
				key = "scrollTop";
				id = scrollTopProperty | propertyFlag;
				break;

			case 'e': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getPrefix";
					id = prefixProperty | getterFlag;
					break;

				case 's': 
					key = "setPrefix";
					id = prefixProperty | setterFlag;
					break;
				}
				break;

			case 'f': 
				key = "offsetTop";
				id = offsetTopProperty | propertyFlag;
				break;

			case 'l': 
				switch (name.charAt(2)) {
				case 'a': 
					key = "className";
					id = classNameProperty | propertyFlag;
					break;

				case 'i': 
					key = "clientTop";
					id = clientTopProperty | propertyFlag;
					break;
				}
				break;

			case 'n': 
				key = "innerHTML";
				id = innerHtmlProperty | propertyFlag;
				break;

			case 'o': 
				key = "localName";
				id = localNameProperty | propertyFlag;
				break;

			case 'u': 
				key = "outerHTML";
				id = outerHtmlProperty | propertyFlag;
				break;

			case 'y': 
				key = "synthetic";
				id = syntheticProperty | propertyFlag;
				break;
			}
			break;

		case 10: 
			switch (name.charAt(4)) {
			case 'a': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getTagName";
					id = tagNameProperty | getterFlag;
					break;

				case 's': 
					key = "setTagName";
					id = tagNameProperty | setterFlag;
					break;
				}
				break;

			case 'e': 
				key = "offsetLeft";
				id = offsetLeftProperty | propertyFlag;
				break;

			case 'g': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getBgColor";
					id = bgColorProperty | getterFlag;
					break;

				case 's': 
					key = "setBgColor";
					id = bgColorProperty | setterFlag;
					break;
				}
				break;

			case 'i': 
				key = "attributes";
				id = attributesProperty | propertyFlag;
				break;

			case 'l': 
				key = "scrollLeft";
				id = scrollLeftProperty | propertyFlag;
				break;

			case 'm': 
				key = "isHomePage";
				id = isHomePageMethod | methodFlag;
				break;

			case 'n': 
				key = "clientLeft";
				id = clientLeftProperty | propertyFlag;
				break;

			case 'v': 
				key = "removeNode";
				id = removeNodeMethod | methodFlag;
				break;
			}
			break;

		case 11: 
			switch (name.charAt(1)) {
			case 'c': 
				key = "scrollWidth";
				id = scrollWidthProperty | propertyFlag;
				break;

			case 'd': 
				key = "addBehavior";
				id = addBehaviorMethod | methodFlag;
				break;

			case 'e': 
				switch (name.charAt(0)) {
				case 'g': 
					switch (name.charAt(7)) {
					case 'N': 
						key = "getNodeName";
						id = nodeNameProperty | getterFlag;
						break;

					case 'T': 
						key = "getNodeType";
						id = nodeTypeProperty | getterFlag;
						break;
					}
					break;

				case 's': 
					switch (name.charAt(7)) {
					case 'N': 
						key = "setNodeName";
						id = nodeNameProperty | setterFlag;
						break;

					case 'T': 
						key = "setNodeType";
						id = nodeTypeProperty | setterFlag;
						break;
					}
					break;
				}
				break;

			case 'f': 
				key = "offsetWidth";
				id = offsetWidthProperty | propertyFlag;
				break;

			case 'l': 
				key = "clientWidth";
				id = clientWidthProperty | propertyFlag;
				break;

			case 'o': 
				key = "sourceIndex";
				id = sourceIndexProperty | propertyFlag;
				break;
			}
			break;

		case 12: 
			switch (name.charAt(4)) {
			case 'c': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getScrollTop";
					id = scrollTopProperty | getterFlag;
					break;

				case 's': 
					key = "setScrollTop";
					id = scrollTopProperty | setterFlag;
					break;
				}
				break;

			case 'e': 
				switch (name.charAt(6)) {
				case 'H': 
					key = "offsetHeight";
					id = offsetHeightProperty | propertyFlag;
					break;

				case 'P': 
					key = "offsetParent";
					id = offsetParentProperty | propertyFlag;
					break;
				}
				break;

			case 'f': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getOffsetTop";
					id = offsetTopProperty | getterFlag;
					break;

				case 's': 
					key = "setOffsetTop";
					id = offsetTopProperty | setterFlag;
					break;
				}
				break;

			case 'l': 
				switch (name.charAt(5)) {
				case 'a': 
					switch (name.charAt(0)) {
					case 'g': 
						key = "getClassName";
						id = classNameProperty | getterFlag;
						break;

					case 's': 
						key = "setClassName";
						id = classNameProperty | setterFlag;
						break;
					}
					break;

				case 'i': 
					switch (name.charAt(0)) {
					case 'g': 
						key = "getClientTop";
						id = clientTopProperty | getterFlag;
						break;

					case 's': 
						key = "setClientTop";
						id = clientTopProperty | setterFlag;
						break;
					}
					break;

				case 'l': 
					key = "scrollHeight";
					id = scrollHeightProperty | propertyFlag;
					break;
				}
				break;

			case 'n': 
				switch (name.charAt(0)) {
				case 'c': 
					key = "clientHeight";
					id = clientHeightProperty | propertyFlag;
					break;

				case 'g': 
					key = "getInnerHTML";
					id = innerHtmlProperty | getterFlag;
					break;

				case 's': 
					key = "setInnerHTML";
					id = innerHtmlProperty | setterFlag;
					break;
				}
				break;

			case 'o': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getLocalName";
					id = localNameProperty | getterFlag;
					break;

				case 's': 
					key = "setLocalName";
					id = localNameProperty | setterFlag;
					break;
				}
				break;

			case 's': 
				key = "namespaceURI";
				id = namespaceUriProperty | propertyFlag;
				break;

			case 't': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getAttribute";
					id = getAttributeMethod | methodFlag;
					break;

				case 'h': 
					key = "hasAttribute";
					id = hasAttributeMethod | methodFlag;
					break;

				case 's': 
					key = "setAttribute";
					id = setAttributeMethod | methodFlag;
					break;
				}
				break;

			case 'u': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getOuterHTML";
					id = outerHtmlProperty | getterFlag;
					break;

				case 's': 
					key = "setOuterHTML";
					id = outerHtmlProperty | setterFlag;
					break;
				}
				break;

			case 'y': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getSynthetic";
					id = syntheticProperty | getterFlag;
					break;

				case 's': 
					key = "setSynthetic";
					id = syntheticProperty | setterFlag;
					break;
				}
				break;
			}
			break;

		case 13: 
			switch (name.charAt(3)) {
			case 'A': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getAttributes";
					id = attributesProperty | getterFlag;
					break;

				case 's': 
					key = "setAttributes";
					id = attributesProperty | setterFlag;
					break;
				}
				break;

			case 'C': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getClientLeft";
					id = clientLeftProperty | getterFlag;
					break;

				case 's': 
					key = "setClientLeft";
					id = clientLeftProperty | setterFlag;
					break;
				}
				break;

			case 'O': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getOffsetLeft";
					id = offsetLeftProperty | getterFlag;
					break;

				case 's': 
					key = "setOffsetLeft";
					id = offsetLeftProperty | setterFlag;
					break;
				}
				break;

			case 'S': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getScrollLeft";
					id = scrollLeftProperty | getterFlag;
					break;

				case 's': 
					key = "setScrollLeft";
					id = scrollLeftProperty | setterFlag;
					break;
				}
				break;

			case 'e': 
				key = "parentElement";
				id = parentElementProperty | propertyFlag;
				break;
			}
			break;

		case 14: 
			switch (name.charAt(4)) {
			case 'c': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getScrollWidth";
					id = scrollWidthProperty | getterFlag;
					break;

				case 's': 
					key = "setScrollWidth";
					id = scrollWidthProperty | setterFlag;
					break;
				}
				break;

			case 'f': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getOffsetWidth";
					id = offsetWidthProperty | getterFlag;
					break;

				case 's': 
					key = "setOffsetWidth";
					id = offsetWidthProperty | setterFlag;
					break;
				}
				break;

			case 'l': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getClientWidth";
					id = clientWidthProperty | getterFlag;
					break;

				case 's': 
					key = "setClientWidth";
					id = clientWidthProperty | setterFlag;
					break;
				}
				break;

			case 'o': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getSourceIndex";
					id = sourceIndexProperty | getterFlag;
					break;

				case 's': 
					key = "setSourceIndex";
					id = sourceIndexProperty | setterFlag;
					break;
				}
				break;

			case 't': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getAttributeNS";
					id = getAttributeNsMethod | methodFlag;
					break;

				case 'h': 
					key = "hasAttributeNS";
					id = hasAttributeNsMethod | methodFlag;
					break;

				case 's': 
					key = "setAttributeNS";
					id = setAttributeNsMethod | methodFlag;
					break;
				}
				break;
			}
			break;

		case 15: 
			switch (name.charAt(3)) {
			case 'C': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getClientHeight";
					id = clientHeightProperty | getterFlag;
					break;

				case 's': 
					key = "setClientHeight";
					id = clientHeightProperty | setterFlag;
					break;
				}
				break;

			case 'N': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getNamespaceURI";
					id = namespaceUriProperty | getterFlag;
					break;

				case 's': 
					key = "setNamespaceURI";
					id = namespaceUriProperty | setterFlag;
					break;
				}
				break;

			case 'O': 
				switch (name.charAt(0)) {
				case 'g': 
					switch (name.charAt(9)) {
					case 'H': 
						key = "getOffsetHeight";
						id = offsetHeightProperty | getterFlag;
						break;

					case 'P': 
						key = "getOffsetParent";
						id = offsetParentProperty | getterFlag;
						break;
					}
					break;

				case 's': 
					switch (name.charAt(9)) {
					case 'H': 
						key = "setOffsetHeight";
						id = offsetHeightProperty | setterFlag;
						break;

					case 'P': 
						key = "setOffsetParent";
						id = offsetParentProperty | setterFlag;
						break;
					}
					break;
				}
				break;

			case 'S': 
				switch (name.charAt(0)) {
				case 'g': 
					key = "getScrollHeight";
					id = scrollHeightProperty | getterFlag;
					break;

				case 's': 
					key = "setScrollHeight";
					id = scrollHeightProperty | setterFlag;
					break;
				}
				break;

			case 'o': 
				key = "removeAttribute";
				id = removeAttributeMethod | methodFlag;
				break;
			}
			break;

		case 16: 
			switch (name.charAt(0)) {
			case 'g': 
				switch (name.charAt(3)) {
				case 'A': 
					key = "getAttributeNode";
					id = getAttributeNodeMethod | methodFlag;
					break;

				case 'P': 
					key = "getParentElement";
					id = parentElementProperty | getterFlag;
					break;
				}
				break;

			case 's': 
				switch (name.charAt(3)) {
				case 'A': 
					key = "setAttributeNode";
					id = setAttributeNodeMethod | methodFlag;
					break;

				case 'P': 
					key = "setParentElement";
					id = parentElementProperty | setterFlag;
					break;
				}
				break;
			}
			break;

		case 17: 
			switch (name.charAt(0)) {
			case 'g': 
				key = "getAttributeAsInt";
				id = getAttributeAsIntMethod | methodFlag;
				break;

			case 'r': 
				key = "removeAttributeNS";
				id = removeAttributeNsMethod | methodFlag;
				break;
			}
			break;

		case 18: 
			switch (name.charAt(0)) {
			case 'g': 
				key = "getAttributeNodeNS";
				id = getAttributeNodeNsMethod | methodFlag;
				break;

			case 'i': 
				key = "insertAdjacentHTML";
				id = insertAdjacentHtmlMethod | methodFlag;
				break;

			case 's': 
				key = "setAttributeNodeNS";
				id = setAttributeNodeNsMethod | methodFlag;
				break;
			}
			break;

		case 19: 
			key = "removeAttributeNode";
			id = removeAttributeNodeMethod | methodFlag;
			break;

		case 20: 
			key = "getElementsByTagName";
			id = getElementsByTagNameMethod | methodFlag;
			break;

		case 22: 
			key = "getElementsByTagNameNS";
			id = getElementsByTagNameNsMethod | methodFlag;
			break;
		}
		// A name that reached no branch leaves key null and yields 0, which carries no kind bit,
		// so every caller falls through to DNode.
		return key != null && key.equals(name) ? id : 0;
	}

	/**
	 * Runs the method whose index idForName produced, converting script arguments through env.
	 * Methods with no result, and any index not listed, return VOID_MARK. Arguments are read by
	 * position, so the script must supply as many as each method reads.
	 */
	private Object invokeMethod(int nameId, Object[] args, DynEnv env)
	{
		switch (nameId) {
		case addBehaviorMethod: 
			return callDefault(args, env);
		case getAttributeMethod: 
			{
				String name = env.toStr(args[0]);
				String result;
				// An optional second argument selects the getAttribute overload that takes a case
				// flag, converted with toBoolean.
				if (args.length == 1) {
					result = getAttribute(name);
				} else {
					result = getAttribute(name, env.toBoolean(args[1]));
				}
				return result;
			}

		case getAttributeAsIntMethod: 
			return DynEnv.wrapInt(getAttributeAsInt(env.toStr(args[0])));
		case getAttributeNodeMethod: 
			return getAttributeNode(env.toStr(args[0]));
		case getAttributeNodeNsMethod: 
			return getAttributeNodeNS(env.toStr(args[0]), env.toStr(args[1]));
		case getAttributeNsMethod: 
			return getAttributeNS(env.toStr(args[0]), env.toStr(args[1]));
		case getElementsByTagNameMethod: 
			return getElementsByTagName(env.toStr(args[0]));
		case getElementsByTagNameNsMethod: 
			return getElementsByTagNameNS(env.toStr(args[0]), env.toStr(args[1]));
		case hasAttributeMethod: 
			// Boolean results are returned as the shared Boolean constants rather than as new
			// objects.
			return hasAttribute(env.toStr(args[0])) ? Boolean.TRUE : Boolean.FALSE;
		case hasAttributeNsMethod: 
			return hasAttributeNS(env.toStr(args[0]), env.toStr(args[1])) ? Boolean.TRUE : Boolean.FALSE;
		case insertAdjacentHtmlMethod: 
			insertAdjacentHTML(env.toStr(args[0]), env.toStr(args[1]));
			break;
		case isHomePageMethod: 
			return isEditable(env.toStr(args[0])) ? Boolean.TRUE : Boolean.FALSE;
		case removeAttributeMethod: 
			removeAttribute(env.toStr(args[0]));
			break;
		case removeAttributeNodeMethod: 
			// The argument is unwrapped with toNative and cast, so the script must pass a native
			// Attr object.
			return removeAttributeNode((Attr)env.toNative(args[0]));
		case removeAttributeNsMethod: 
			removeAttributeNS(env.toStr(args[0]), env.toStr(args[1]));
			break;
		case removeNodeMethod: 
			return removeNode(env.toBoolean(args));
		case setAttributeMethod: 
			{
				String name = env.toStr(args[0]);
				String value = env.toStr(args[1]);
				// With three arguments, the third is converted to a boolean and selects the
				// overload that takes a case flag.
				if (args.length == 2) {
					setAttribute(name, value);
				} else {
					setAttribute(name, value, env.toBoolean(args[2]));
				}
				break;
			}

		case setAttributeNodeMethod: 
			return setAttributeNode((Attr)env.toNative(args[0]));
		case setAttributeNodeNsMethod: 
			return setAttributeNodeNS((Attr)env.toNative(args[0]));
		case setAttributeNsMethod: 
			setAttributeNS(env.toStr(args[0]), env.toStr(args[1]), env.toStr(args[2]));
			break;
		case swapNodeMethod: 
			return swapNode((Node)env.toNative(args[0]));
		}
		return DynamicObject.VOID_MARK;
	}

	/**
	 * Writes a settable property and returns 1. Any other index, including read-only ones such as
	 * tagName and the layout metrics, returns 2 and changes nothing. setDynamicValue gives the
	 * same 2 for method names.
	 */
	private int setPropertyById(int nameId, Object value, DynEnv env)
	{
		switch (nameId) {
		case bgColorProperty: 
			setBgColor(env.toStr(value));
			return 1;
		case classNameProperty: 
			setClassName(env.toStr(value));
			return 1;
		case colorProperty: 
			setColor(env.toStr(value));
			return 1;
		case dirProperty: 
			setDir(env.toStr(value));
			return 1;
		case idProperty: 
			setId(env.toStr(value));
			return 1;
		case innerHtmlProperty: 
			setInnerHTML(env.toStr(value));
			return 1;
		case langProperty: 
			setLang(env.toStr(value));
			return 1;
		case outerHtmlProperty: 
			setOuterHTML(env.toStr(value));
			return 1;
		case syntheticProperty: 
			// synthetic is the only property here converted with toBoolean; every other property
			// is converted to a string.
			setSynthetic(env.toBoolean(value));
			return 1;
		case titleProperty: 
			setTitle(env.toStr(value));
			return 1;
		}
		return 2;
	}

	/**
	 * Reads a property by index, wrapping ints with DynEnv.wrapInt, and returns null for an
	 * unlisted index. Several names share helpers: scrollLeft and scrollTop return the same values
	 * as clientLeft and clientTop. offsetWidth and offsetHeight return the same values as
	 * clientWidth and clientHeight.
	 */
	private Object getPropertyById(int nameId)
	{
		switch (nameId) {
		case attributesProperty: 
			return getAttributes();
		case bgColorProperty: 
			return getBgColor();
		case classNameProperty: 
			return getClassName();
		case clientHeightProperty: 
			return DynEnv.wrapInt(getLayoutHeight());
		case clientLeftProperty: 
			return DynEnv.wrapInt(getClientLeft());
		case clientTopProperty: 
			return DynEnv.wrapInt(getClientTop());
		case clientWidthProperty: 
			return DynEnv.wrapInt(getClientWidth());
		case colorProperty: 
			return getColor();
		case dirProperty: 
			return getDir();
		case idProperty: 
			return getId();
		case innerHtmlProperty: 
			return getInnerHTML();
		case langProperty: 
			return getLang();
		case localNameProperty: 
			return getLocalName();
		case namespaceUriProperty: 
			return getNamespaceURI();
		case nodeTypeProperty: 
			return DynEnv.wrapInt(getNodeType());
		case nodeNameProperty: 
			return getNodeName();
		case outerHtmlProperty: 
			return getOuterHTML();
		case offsetParentProperty: 
			// offsetParent is derived by getBodyElement, not from the element's actual ancestors.
			return getBodyElement();
		case offsetLeftProperty: 
			return DynEnv.wrapInt(getBoxX());
		case offsetTopProperty: 
			return DynEnv.wrapInt(getBoxY());
		case offsetWidthProperty: 
			return DynEnv.wrapInt(readClientWidth());
		case offsetHeightProperty: 
			return DynEnv.wrapInt(readLayoutHeight());
		case parentElementProperty: 
			return getParentElement();
		case prefixProperty: 
			return getPrefix();
		case scrollWidthProperty: 
			return DynEnv.wrapInt(getContentWidth());
		case scrollHeightProperty: 
			return DynEnv.wrapInt(getContentHeight());
		case scrollLeftProperty: 
			return DynEnv.wrapInt(readClientLeft());
		case scrollTopProperty: 
			return DynEnv.wrapInt(readClientTop());
		case sourceIndexProperty: 
			return DynEnv.wrapInt(getSourceIndex());
		case styleProperty: 
			return getStyle();
		case syntheticProperty: 
			return getSynthetic() ? Boolean.TRUE : Boolean.FALSE;
		case tagNameProperty: 
			return getTagName();
		case titleProperty: 
			return getTitle();
		}
		return null;
	}

	/**
	 * Returns 2 for any callable name, so an assignment cannot overwrite a method. Names idForName
	 * does not know go to DNode. For example, "innerHTML" maps to 11 | 0x8000, and clearing
	 * propertyFlag leaves 11 for setPropertyById.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env)
	{
		int id = idForName(name);
		if ((id & anyMethodMask) != 0) {
			return 2;
		}
		if ((id & propertyFlag) != 0) {
			return setPropertyById(id & ~propertyFlag, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	/**
	 * Callable names report METHOD_MARK, so "getId" reads as a method while "id" reads the value
	 * itself.
	 */
	public Object getDynamicValue(String name)
	{
		int id = idForName(name);
		if ((id & anyMethodMask) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((id & propertyFlag) != 0) {
			return getPropertyById(id & ~propertyFlag);
		}
		return super.getDynamicValue(name);
	}

	/**
	 * Method names go to invokeMethod, getX names return the property, and setX names store
	 * args[0], so setTitle(v) behaves like assigning title. setPropertyById's result is discarded
	 * here, so a setX call on a read-only property changes nothing and still returns VOID_MARK.
	 * Plain property names carry no callable bit and fall through to DNode.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env)
	{
		int id = idForName(name);
		if ((id & methodFlag) != 0) {
			return invokeMethod(id & ~methodFlag, args, env);
		}
		if ((id & getterFlag) != 0) {
			return getPropertyById(id & ~getterFlag);
		}
		if ((id & setterFlag) != 0) {
			setPropertyById(id & ~setterFlag, args[0], env);
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, env);
	}

	/**
	 * Returns the document object of the viewport tagged with this element. It is null when there
	 * is no such viewport or the pilot has no viewport.
	 */
	protected DynamicObject getEmbeddedDocument()
	{
		DynamicObject embeddedDocument = null;
		Viewport embeddedView = findEmbeddedViewport();
		if (embeddedView != null) {
			embeddedDocument = embeddedView.getDocumentObject();
		}
		return embeddedDocument;
	}

	/**
	 * Asks the pilot's root viewport for a child whose embeddedViewKey property is this element,
	 * as set by attachEmbeddedView. It is null when the pilot has no viewport.
	 */
	Viewport findEmbeddedViewport()
	{
		Viewport embeddedView = null;
		Viewport rootViewport = doc.pilot.getPilotViewport();
		if (rootViewport != null) {
			embeddedView = rootViewport.getImmediateChildWithProperty(embeddedViewKey, this);
		}
		return embeddedView;
	}

	/**
	 * Tags the viewport so that findEmbeddedViewport and getEmbeddedViewHolder can later map
	 * between it and this element.
	 */
	void attachEmbeddedView(Viewport view)
	{
		view.setProperty(embeddedViewKey, this);
	}

	/**
	 * Reverse lookup from a viewport to the element that tagged it. A null view gives null. The
	 * cast holds because only attachEmbeddedView stores under the private key, and always stores a
	 * DElement.
	 */
	public static DElement getEmbeddedViewHolder(Viewport view)
	{
		if (view == null) {
			return null;
		}
		return (DElement)view.getProperty(embeddedViewKey);
	}

	/**
	 * Returns the parent link directly, typed as Node rather than narrowed to an element.
	 */
	public Node getParentElement()
	{
		return parent;
	}

	/**
	 * Swaps places with a sibling by inserting a deep clone of this element before the sibling,
	 * putting the sibling before this element, then unlinking this element. With children A
	 * (this), B and C, the steps give A, A', B, C, then B, A, A', C, then B, A', C. The clone, not
	 * this object, stays in the tree and is returned. A node that is this element, or has a
	 * different parent, gives null with no change.
	 */
	protected DNode swapWith(DNode rightSibling)
	{
		if (rightSibling == this || rightSibling.getParentDNode() != parent) {
			return null;
		}
		DElement clone = (DElement)cloneNode(true);
		parent.insertNodeBefore(clone, rightSibling);
		parent.insertNodeBefore(rightSibling, this);
		parent.unlinkChild(this);
		return clone;
	}

	/**
	 * Only DNode siblings can be swapped. Any other Node implementation yields null.
	 */
	public final Node swapNode(Node siblingNode)
	{
		if (siblingNode instanceof DNode) {
			return swapWith((DNode)siblingNode);
		}
		return null;
	}

	/**
	 * With deep true, child elements recurse and detach themselves, and other children are
	 * unlinked from this element. Then this element is unlinked from its parent either way.
	 * Returns this element, now detached.
	 */
	public Node removeNode(boolean deep)
	{
		if (deep) {
			DNode kid = getFirstChildNode();
			while (kid != null) {
				// The next sibling is saved before the child is detached, because the loop cannot
				// read it from a node that has already left the list.
				DNode nextKid = kid.getNextSiblingNode();
				if (kid instanceof DElement) {
					((DElement)kid).removeNode(deep);
				} else {
					unlinkChild(kid);
				}
				kid = nextKid;
			}
		}
		// Requires a parent, and runs whether or not deep was set.
		parent.unlinkChild(this);
		return this;
	}

	/**
	 * Serializes a subtree depth first. An element becomes a start tag with each attribute written
	 * as name="value", then its children, then an end tag; any other node goes through
	 * DNode.appendText. Attribute values are appended as they are, and every element, even an
	 * empty one, gets an explicit end tag. For example, tag p with class x and text hi gives <p
	 * class="x">hi</p>.
	 */
	private static void appendOuterHtml(DNode node, StringBuffer sb)
	{
		if (node instanceof DElement) {
			DElement elem = (DElement)node;
			sb.append("<");
			sb.append(elem.getTagName());
			DAttr attr = elem.getAttrList();
			for (; attr != null; attr = attr.nextAttr) {
				sb.append(" ");
				sb.append(attr.getName());
				sb.append("=\"");
				sb.append(attr.getValue());
				sb.append("\"");
			}
			sb.append(">");
			for (DNode child = node.first; child != null; child = child.next) {
				appendOuterHtml(child, sb);
			}
			sb.append("</");
			sb.append(elem.getTagName());
			sb.append(">");
		} else {
			DNode.appendText(node, sb);
		}
	}

	/**
	 * Serializes this element itself, including its own start and end tags.
	 */
	public String getOuterHTML()
	{
		StringBuffer sb = new StringBuffer();
		appendOuterHtml(this, sb);
		return sb.toString();
	}

	/**
	 * Parses the markup into the parent just before this element, then detaches this element, so
	 * the parsed nodes take its place. Markup that yields no nodes simply removes the element.
	 * Requires a parent.
	 */
	public void setOuterHTML(String value)
	{
		insertHtmlBefore(value, this);
		parent.unlinkChild(this);
	}

	/**
	 * Joins the serializations of the children in order. An element with no children returns ""
	 * without building a buffer.
	 */
	public String getInnerHTML()
	{
		if (first != null) {
			StringBuffer sb = new StringBuffer();
			for (DNode child = first; child != null; child = child.next) {
				appendOuterHtml(child, sb);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Every existing child is unlinked first, so parseHtml fills an empty element and the new
	 * markup replaces the old content.
	 */
	public void setInnerHTML(String value)
	{
		// Loops until first becomes null, so each unlinkChild call must advance first.
		while (first != null) {
			unlinkChild(first);
		}
		doc.parseHtml(this, value);
	}

	/**
	 * The position is lower-cased, so it matches any letter case. Values other than the four names
	 * do nothing. beforebegin and afterend parse into the parent's context, beforeend parses
	 * straight into this element, and afterbegin parses into a shallow clone of this element
	 * before moving the new nodes.
	 */
	public void insertAdjacentHTML(String position, String html)
	{
		position = position.toLowerCase();
		if (position.equals("beforebegin")) {
			insertHtmlBefore(html, this);
		} else if (position.equals("afterbegin")) {
			// The shallow clone gives the parser this element's context without touching the real
			// children. The parsed nodes are then moved, in order, in front of the old first
			// child, so they keep their order.
			DNode temp = (DNode)this.cloneNode(false);
			doc.parseHtml(temp, html);
			DNode before = this.getFirstChildNode();
			DNode nextNew;
			for (DNode newNode = temp.getFirstChildNode(); newNode != null; newNode = nextNew) {
				// The next new node is saved before the move, because the move takes newNode out
				// of the clone's child list.
				nextNew = newNode.getNextSiblingNode();
				insertNodeBefore(newNode, before);
			}
		} else if (position.equals("beforeend")) {
			doc.parseHtml(this, html);
		} else if (position.equals("afterend")) {
			// afterend inserts in front of the next sibling. When this is the last child, that
			// reference is null.
			insertHtmlBefore(html, this.getNextSiblingNode());
		}
	}

	// Parses the markup and inserts the resulting nodes into the parent in front of before.
	private void insertHtmlBefore(String html, DNode before)
	{
		// Parsing into a shallow copy of the parent gives the markup the parent's context and
		// keeps the new nodes apart until the loop moves them in.
		DNode temp = (DNode)parent.cloneNode(false);
		doc.parseHtml(temp, html);
		DNode nextNew;
		for (DNode newNode = temp.getFirstChildNode(); newNode != null; newNode = nextNew) {
			nextNew = newNode.getNextSiblingNode();
			parent.insertNodeBefore(newNode, before);
		}
	}

	/**
	 * Backs the script method isHomePage. It answers false whatever value is passed.
	 */
	private boolean isEditable(String value)
	{
		return false;
	}

	/**
	 * Backs the script method addBehavior. It returns null without reading its arguments.
	 */
	private Object callDefault(Object[] args, DynEnv env)
	{
		return null;
	}

	/**
	 * Height of this element's bounding box in the default view, or 0 when the document has no
	 * view.
	 */
	private int getContentHeight()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			// Tag 13 uses the view's extents rather than its own bounding box.
			if (nameId == 13) {
				int h1 = view.getContentHeight();
				int h2 = view.getViewportHeight();
				// For example, a content height of 300 in a 500-pixel viewport gives 500, and 700
				// gives 700.
				if (h1 < h2) {
					h1 = h2;
				}
				return h1;
			}
			Rectangle bbox = new Rectangle();
			view.findBoundingBox(this, bbox);
			return bbox.height;
		}
		return 0;
	}

	/**
	 * Width of this element's bounding box in the default view, or 0 without a view. For tag 13,
	 * the content width is used unless it is 0, in which case the viewport width is used. Unlike
	 * the height, a nonzero content width narrower than the viewport is returned as it is: content
	 * 0 in an 800 viewport gives 800, while 600 gives 600.
	 */
	private int getContentWidth()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Rectangle bbox = new Rectangle();
			if (nameId == 13) {
				bbox.width = view.getContentWidth();
				if (bbox.width == 0) {
					bbox.width = view.getViewportWidth();
				}
			} else {
				view.findBoundingBox(this, bbox);
			}
			return bbox.width;
		}
		return 0;
	}

	/**
	 * Indirections used by the scroll and offset properties. Each returns exactly what the
	 * matching client getter returns.
	 */
	private int readClientTop()
	{
		return getClientTop();
	}

	private int readClientLeft()
	{
		return getClientLeft();
	}

	private int readLayoutHeight()
	{
		return getLayoutHeight();
	}

	private int readClientWidth()
	{
		return getClientWidth();
	}

	/**
	 * Top edge of this element's bounding box as the default view computes it, or 0 when the
	 * document has no view. Each call builds a new Rectangle and asks the view again.
	 */
	int getBoxY()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Rectangle bbox = new Rectangle();
			view.findBoundingBox(this, bbox);
			return bbox.y;
		}
		return 0;
	}

	/**
	 * Left edge of the bounding box, found the same way as getBoxY.
	 */
	int getBoxX()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Rectangle bbox = new Rectangle();
			view.findBoundingBox(this, bbox);
			return bbox.x;
		}
		return 0;
	}

	/**
	 * Backs offsetParent. It returns null for tag 13, and otherwise the document body cast to
	 * DElement.
	 */
	private DElement getBodyElement()
	{
		if (nameId == 13) {
			return null;
		}
		return (DElement)doc.getBody();
	}

	/**
	 * For tag 13, this is the viewport height, or 0 without a view. Otherwise it is
	 * getContentHeight, so clientHeight and scrollHeight agree for all other tags.
	 */
	private int getLayoutHeight()
	{
		if (nameId == 13) {
			TheView view = (TheView)doc.getDefaultView();
			if (view != null) {
				return view.getViewportHeight();
			}
			return 0;
		}
		return getContentHeight();
	}

	/**
	 * Mirrors getLayoutHeight for width. Tag 13 gets the viewport width, and other tags get
	 * getContentWidth, the same value as scrollWidth.
	 */
	public int getClientWidth()
	{
		if (nameId == 13) {
			TheView view = (TheView)doc.getDefaultView();
			if (view != null) {
				return view.getViewportWidth();
			}
			return 0;
		}
		return getContentWidth();
	}

	/**
	 * Both client getters ask the view for its client origin and return one coordinate. The
	 * element is not passed, so every element of a document gets the same value at a given moment.
	 */
	public int getClientLeft()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Point p = new Point();
			view.getClientOrigin(p);
			return p.x;
		}
		return 0;
	}

	public int getClientTop()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Point p = new Point();
			view.getClientOrigin(p);
			return p.y;
		}
		return 0;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName)
	{
		return true;
	}

	public boolean hasAttribute(String name)
	{
		return true;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
		return null;
	}

	public Attr setAttributeNodeNS(Attr newAttr)
	{
		return null;
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName)
	{
		return null;
	}

	public void removeAttributeNS(String namespaceURI, String localName)
	{
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
	{
	}

	public String getAttributeNS(String namespaceURI, String localName)
	{
		return null;
	}

	/**
	 * Copies the attribute list into a name-to-value table. It returns null, not an empty table,
	 * when the element has no attributes. A later attribute with the same name replaces an earlier
	 * entry.
	 */
	Hashtable collectAttributes()
	{
		DAttr attr = getAttrList();
		if (attr == null) {
			return null;
		}
		Hashtable hashtable = new Hashtable();
		do {
			hashtable.put(attr.getName(), attr.getValue());
			attr = attr.nextAttr;
		} while (attr != null);
		return hashtable;
	}

	/**
	 * Parses the attribute with DynEnv.parseInt. Returns -1 when the attribute is absent or the
	 * parsed long is negative; otherwise the long is cast to int. For example, "12" gives 12.
	 */
	public int getAttributeAsInt(String name)
	{
		if (getAttribute(name) != null) {
			long l = DynEnv.parseInt(getAttribute(name));
			if (l >= 0) {
				return (int)l;
			}
		}
		return -1;
	}

	/**
	 * Decides by tag id alone. Tag 47 counts unless attribute 111 equals "hidden" in any letter
	 * case, tag 1 counts only when attribute 46 is present, and tags 15, 82 and 71 always count.
	 * Every other tag returns false.
	 */
	boolean isDisplayed()
	{
		if (nameId == 47) {
			String inputType = getAttributeById(111);
			if (inputType == null || !inputType.equalsIgnoreCase("hidden")) {
				return true;
			}
		} else if (nameId == 1) {
			if (getAttributeById(46) != null) {
				return true;
			}
		} else if (nameId == 15 || nameId == 82 || nameId == 71) {
			return true;
		}
		return false;
	}

	/**
	 * Tags 46, 5, 60 and 45 qualify directly. Any other tag defers to isReplaced, which adds tags
	 * 47, 82 and 71.
	 */
	boolean isPhrasing()
	{
		if (nameId == 46 || nameId == 5 || nameId == 60 || nameId == 45) {
			return true;
		}
		return isReplaced();
	}

	boolean isReplaced()
	{
		if (nameId == 47 || nameId == 82 || nameId == 71) {
			return true;
		}
		return false;
	}

	/**
	 * Package-private, so scripts change it through setPropertyById; resetForClone and the
	 * constructor set it to false.
	 */
	void setSynthetic(boolean synthetic)
	{
		this.synthetic = synthetic;
	}

	public boolean getSynthetic()
	{
		return synthetic;
	}

	/**
	 * Appends the tag id and tag name in brackets to DNode's text, for debugging output.
	 */
	public String toString()
	{
		return super.toString() + "[" + nameId + " " + getTagName() + "]";
	}

	/**
	 * Creates the declaration on first use, with this element as its owner and a null first
	 * argument. Later calls return the same object until resetForClone clears it.
	 */
	public CSSStyleDeclaration getStyle()
	{
		if (style == null) {
			DOM dom = DOM.getInstance();
			style = dom.createDStyleDeclaration(null, this);
		}
		return style;
	}

	/**
	 * dir, lang and title each map to one fixed attribute id, with no style or document
	 * bookkeeping.
	 */
	public void setDir(String dir)
	{
		setAttributeById(37, dir);
	}

	public String getDir()
	{
		return getAttributeById(37);
	}

	public void setLang(String lang)
	{
		setAttributeById(53, lang);
	}

	public String getLang()
	{
		return getAttributeById(53);
	}

	public void setTitle(String title)
	{
		setAttributeById(110, title);
	}

	public String getTitle()
	{
		return getAttributeById(110);
	}

	/**
	 * Besides storing the attribute, increments the document's modCount, which no other attribute
	 * setter here does.
	 */
	public void setClassName(String className)
	{
		setAttributeById(21, className);
		doc.modCount++;
	}

	public String getClassName()
	{
		return getAttributeById(21);
	}

	public void setId(String id)
	{
		setAttributeById(50, id);
	}

	/**
	 * Falls back from attribute 50 to attribute 63, then to "", so it never returns null. setId
	 * writes only attribute 50.
	 */
	public String getId()
	{
		String id = getAttributeById(50);
		if (id == null) {
			id = getAttributeById(63);
		}
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * Stores the attribute and also sets the inline style's color property. getColor reads only
	 * the attribute.
	 */
	public void setColor(String color)
	{
		setAttributeById(27, color);
		CSSStyleDeclaration style = getStyle();
		style.setProperty("color", color, "");
	}

	public String getColor()
	{
		return getAttributeById(27);
	}

	/**
	 * Like setColor, but mirrors the value into the inline style's background-color property.
	 */
	public void setBgColor(String color)
	{
		setAttributeById(12, color);
		CSSStyleDeclaration style = getStyle();
		style.setProperty("background-color", color, "");
	}

	public String getBgColor()
	{
		return getAttributeById(12);
	}

	/**
	 * Derived from the tag id through Names rather than stored on the element.
	 */
	public String getNamespaceURI()
	{
		return Names.instance.getTagNamespaceURI(nameId);
	}

	/**
	 * Returns the text before the first ':' of qualifiedName, for example "svg" for "svg:rect", or
	 * null when qualifiedName is unset. A set qualifiedName is expected to contain a colon.
	 */
	public String getPrefix()
	{
		if (qualifiedName != null) {
			return qualifiedName.substring(0, qualifiedName.indexOf(':'));
		}
		return null;
	}

	/**
	 * Always uses the Names lookup for the tag id, while getTagName prefers qualifiedName, so the
	 * two can differ.
	 */
	public String getLocalName()
	{
		return Names.instance.getTagName(nameId);
	}

	/**
	 * Each call builds a new DAttrMap over this element.
	 */
	public NamedNodeMap getAttributes()
	{
		return new DAttrMap(this);
	}

	/**
	 * Each call builds a new DNodeList rooted at this element for the given tag name.
	 */
	public NodeList getElementsByTagName(String tagName)
	{
		return new DNodeList(this, tagName);
	}

	/**
	 * Only DAttr nodes are handled; any other Attr implementation yields null. Passes true as the
	 * last flag, as setAttributeNode does.
	 */
	public Attr removeAttributeNode(Attr oldAttr)
	{
		if (oldAttr instanceof DAttr) {
			return removeAttrNode((DAttr)oldAttr, true);
		}
		return null;
	}

	public Attr setAttributeNode(Attr newAttr)
	{
		if (newAttr instanceof DAttr) {
			return setAttrNode((DAttr)newAttr, true);
		}
		return null;
	}

	/**
	 * Names are first resolved to attribute ids by attrIdOf; the four string-keyed attribute
	 * methods below share that step.
	 */
	public Attr getAttributeNode(String name)
	{
		int attrId = attrIdOf(name);
		return findAttrById(attrId);
	}

	public void removeAttribute(String name)
	{
		int attrId = attrIdOf(name);
		removeAttrById(attrId, true);
	}

	public void setAttribute(String name, String value)
	{
		int attrId = attrIdOf(name);
		setAttrValue(attrId, value, true);
	}

	public String getAttribute(String name)
	{
		int attrId = attrIdOf(name);
		return getAttrValueById(attrId);
	}

	/**
	 * Resolves the name in the namespace of this element's tag, so one attribute name can map to
	 * different ids under tags from different namespaces.
	 */
	protected int attrIdOf(String name)
	{
		Names names = Names.instance;
		int nsId = names.getTagNamespaceId(nameId);
		return names.getAttrId(nsId, name);
	}

	public int getSourceIndex()
	{
		return sourceIndex;
	}

	/**
	 * With the flag false, the name is lower-cased before the lookup; with it true, the name
	 * passes unchanged. For example, ("Title", v, false) looks up "title".
	 */
	public void setAttribute(String name, String value, boolean ignoreCase)
	{
		if (!ignoreCase) {
			name = name.toLowerCase();
		}
		setAttribute(name, value);
	}

	/**
	 * Same case handling as the three-argument setAttribute, then the plain getAttribute lookup.
	 */
	public String getAttribute(String name, boolean ignoreCase)
	{
		if (!ignoreCase) {
			name = name.toLowerCase();
		}
		return getAttribute(name);
	}

	/**
	 * Prefers qualifiedName when set; otherwise asks Names for the tag name of nameId.
	 */
	public String getTagName()
	{
		if (qualifiedName != null) {
			return qualifiedName;
		}
		return Names.instance.getTagName(nameId);
	}

	public String getNodeName()
	{
		return getTagName();
	}

	public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	/**
	 * Passes true as the last flag, as the string-keyed setAttribute does. initAttributes and
	 * copyAttributesFrom pass false.
	 */
	protected void setAttributeById(int id, String value)
	{
		setAttrValue(id, value, true);
	}

	protected String getAttributeById(int id)
	{
		return getAttrValueById(id);
	}

	/**
	 * Walks from index count-1 down to 0: a count of 3 sets ids[2], ids[1], ids[0]. The count must
	 * not exceed either array's length. Unlike setAttributeById, it passes false as the last flag.
	 * Subclasses override it to read the attributes the parser found afterwards.
	 */
	void initAttributes(int[] ids, String[] values, int count)
	{
		while (count-- != 0) {
			setAttrValue(ids[count], values[count], false);
		}
	}

	/**
	 * Adds a deep clone of each of elem's attributes, in list order, so the two elements share no
	 * attribute nodes. Passes false like initAttributes.
	 */
	void copyAttributesFrom(DElement elem)
	{
		DAttr attr = elem.getAttrList();
		while (attr != null) {
			setAttrNode((DAttr)attr.clone(true), false);
			attr = attr.nextAttr;
		}
	}

	/**
	 * The default action for an event that reached this element and was not cancelled; elements
	 * without one do nothing.
	 */
	protected void handleEvent(DOMEvent event)
	{
	}

	// DOM Level 3 members of org.w3c.dom.Element.
	public void setIdAttribute(String name, boolean isId)
	{
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
	{
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId)
	{
	}

	public TypeInfo getSchemaTypeInfo()
	{
		return null;
	}

	/**
	 * Sends an ATTR_MODIFIED event, targeted at this element, through the owning document.
	 */
	protected void dispatchModifiedEvent()
	{
		doc.dispatchEvent(new DOMEvent(DOMEvent.ATTR_MODIFIED, this));
	}

	/**
	 * Attribute additions are reported the same way as modifications.
	 */
	protected void attrAdded(DAttr attr)
	{
		dispatchModifiedEvent();
	}

	/**
	 * Runs DNode's reset first, then clears this class's state. The clone starts non-synthetic, at
	 * source index 0, and builds its own style declaration instead of sharing the original's.
	 */
	protected void resetForClone(boolean deep)
	{
		super.resetForClone(deep);
		synthetic = false;
		sourceIndex = 0;
		style = null;
	}

	/**
	 * id is passed to DNode as the tag id. The fields start at the same defaults that
	 * resetForClone restores.
	 */
	protected DElement(DDocument ownerDoc, int id)
	{
		super(ownerDoc, id);
		synthetic = false;
		sourceIndex = 0;
		style = null;
	}
}
