/*
 * Implements an html4 DOM node that is both an org.w3c.dom.Node and a script-visible
 * DynamicObject. Script access enters through getDynamicValue, setDynamicValue and
 * execDynamicMethod. Each resolves the member name with idForName to a small id tagged with a kind
 * bit, then routes it to getPropertyById, setPropertyById or invokeMethod; names it does not know
 * go to the superclass. The tree is held in first/last/next/prev/parent links, and the linking
 * methods appendNode, unlinkChild, replaceChildNode and insertNodeBefore each bump the owning
 * document's modCount when they succeed. Attributes form a singly linked DAttr chain headed by
 * attrs, and events pass through a lazily created EventDispatcher plus the document pilot's script
 * handler.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DNode extends DynamicObject implements Cloneable, EventTarget, Node {


  /**
   * Resolves a member name to its id with one kind bit set, or 0 when the name is not a member. It
   * narrows by length and then by one or two characters, so at most one candidate string is ever
   * compared. Example: "nodeType" has length 8 and 'p' at index 6, giving 14 | PROPERTY_ID
   * (0x800E). Its getter "getNodeType" has length 11, 'N' at index 3, 'g' at index 0 and 'T' at
   * index 7, giving 14 | GETTER_ID. A null name throws from length().
   */
  private static int idForName (String s) {
    int id = 0;
    String name = null;

    switch (s.length())
    {
    case 3:
      id = 1 | PROPERTY_ID;
      name = "all";
      break;
    case 6:
      switch (s.charAt(0))
      {
      case 'p':
        id = 18 | PROPERTY_ID;
        name = "prefix";
        break;
      case 'g':
        id = 1 | GETTER_ID;
        name = "getAll";
        break;
      case 's':
        id = 1 | SETTER_ID;
        name = "setAll";
        break;
      default:
        break;
      }
      break;
    case 8:
      switch (s.charAt(6))
      {
      case 't':
        id = 10 | METHOD_ID;
        name = "supports";
        break;
      case 'p':
        id = 14 | PROPERTY_ID;
        name = "nodeType";
        break;
      case 'n':
        switch (s.charAt(0))
        {
        case 'd':
          id = 5 | PROPERTY_ID;
          name = "document";
          break;
        case 'c':
          id = 3 | METHOD_ID;
          name = "contains";
          break;
        default:
          break;
        }
        break;
      case 'm':
        id = 12 | PROPERTY_ID;
        name = "nodeName";
        break;
      case 'e':
        id = 4 | PROPERTY_ID;
        name = "children";
        break;
      case 'd':
        id = 20 | PROPERTY_ID;
        name = "rootNode";
        break;
      default:
        break;
      }
      break;
    case 9:
      switch (s.charAt(0))
      {
      case 'o':
        id = 15 | PROPERTY_ID;
        name = "outerText";
        break;
      case 'n':
        switch (s.charAt(2))
        {
        case 'r':
          id = 7 | METHOD_ID;
          name = "normalize";
          break;
        case 'd':
          id = 13 | PROPERTY_ID;
          name = "nodeValue";
          break;
        default:
          break;
        }
        break;
      case 'l':
        switch (s.charAt(1))
        {
        case 'o':
          id = 9 | PROPERTY_ID;
          name = "localName";
          break;
        case 'a':
          id = 8 | PROPERTY_ID;
          name = "lastChild";
          break;
        default:
          break;
        }
        break;
      case 'i':
        id = 7 | PROPERTY_ID;
        name = "innerText";
        break;
      case 's':
        id = 18 | SETTER_ID;
        name = "setPrefix";
        break;
      case 'g':
        id = 18 | GETTER_ID;
        name = "getPrefix";
        break;
      case 'c':
        id = 2 | METHOD_ID;
        name = "cloneNode";
        break;
      default:
        break;
      }
      break;
    case 10:
      switch (s.charAt(0))
      {
      case 'p':
        id = 17 | PROPERTY_ID;
        name = "parentNode";
        break;
      case 'f':
        id = 6 | PROPERTY_ID;
        name = "firstChild";
        break;
      case 'c':
        id = 3 | PROPERTY_ID;
        name = "childNodes";
        break;
      case 'a':
        id = 2 | PROPERTY_ID;
        name = "attributes";
        break;
      default:
        break;
      }
      break;
    case 11:
      switch (s.charAt(3))
      {
      case 't':
        id = 11 | PROPERTY_ID;
        name = "nextSibling";
        break;
      case 'o':
        id = 8 | METHOD_ID;
        name = "removeChild";
        break;
      case 'e':
        id = 1 | METHOD_ID;
        name = "appendChild";
        break;
      case 'N':
        switch (s.charAt(0))
        {
        case 'g':
          switch (s.charAt(7))
          {
          case 'T':
            id = 14 | GETTER_ID;
            name = "getNodeType";
            break;
          case 'N':
            id = 12 | GETTER_ID;
            name = "getNodeName";
            break;
          default:
            break;
          }
          break;
        case 's':
          switch (s.charAt(7))
          {
          case 'T':
            id = 14 | SETTER_ID;
            name = "setNodeType";
            break;
          case 'N':
            id = 12 | SETTER_ID;
            name = "setNodeName";
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      case 'R':
        switch (s.charAt(0))
        {
        case 'g':
          id = 20 | GETTER_ID;
          name = "getRootNode";
          break;
        case 's':
          id = 20 | SETTER_ID;
          name = "setRootNode";
          break;
        default:
          break;
        }
        break;
      case 'C':
        switch (s.charAt(0))
        {
        case 'g':
          id = 4 | GETTER_ID;
          name = "getChildren";
          break;
        case 's':
          id = 4 | SETTER_ID;
          name = "setChildren";
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      break;
    case 12:
      switch (s.charAt(3))
      {
      case 'e':
        switch (s.charAt(0))
        {
        case 'n':
          id = 10 | PROPERTY_ID;
          name = "namespaceURI";
          break;
        case 'i':
          id = 6 | METHOD_ID;
          name = "insertBefore";
          break;
        default:
          break;
        }
        break;
      case 'O':
        switch (s.charAt(0))
        {
        case 'g':
          id = 15 | GETTER_ID;
          name = "getOuterText";
          break;
        case 's':
          id = 15 | SETTER_ID;
          name = "setOuterText";
          break;
        default:
          break;
        }
        break;
      case 'N':
        switch (s.charAt(0))
        {
        case 'g':
          id = 13 | GETTER_ID;
          name = "getNodeValue";
          break;
        case 's':
          id = 13 | SETTER_ID;
          name = "setNodeValue";
          break;
        default:
          break;
        }
        break;
      case 'L':
        switch (s.charAt(0))
        {
        case 'g':
          switch (s.charAt(4))
          {
          case 'a':
            id = 8 | GETTER_ID;
            name = "getLastChild";
            break;
          case 'o':
            id = 9 | GETTER_ID;
            name = "getLocalName";
            break;
          default:
            break;
          }
          break;
        case 's':
          switch (s.charAt(4))
          {
          case 'a':
            id = 8 | SETTER_ID;
            name = "setLastChild";
            break;
          case 'o':
            id = 9 | SETTER_ID;
            name = "setLocalName";
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      case 'l':
        id = 9 | METHOD_ID;
        name = "replaceChild";
        break;
      case 'I':
        switch (s.charAt(0))
        {
        case 'g':
          id = 7 | GETTER_ID;
          name = "getInnerText";
          break;
        case 's':
          id = 7 | SETTER_ID;
          name = "setInnerText";
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      break;
    case 13:
      switch (s.charAt(3))
      {
      case 'p':
        id = 4 | METHOD_ID;
        name = "dispatchEvent";
        break;
      case 'P':
        switch (s.charAt(0))
        {
        case 'g':
          id = 17 | GETTER_ID;
          name = "getParentNode";
          break;
        case 's':
          id = 17 | SETTER_ID;
          name = "setParentNode";
          break;
        default:
          break;
        }
        break;
      case 'F':
        switch (s.charAt(0))
        {
        case 'g':
          id = 6 | GETTER_ID;
          name = "getFirstChild";
          break;
        case 's':
          id = 6 | SETTER_ID;
          name = "setFirstChild";
          break;
        default:
          break;
        }
        break;
      case 'e':
        id = 16 | PROPERTY_ID;
        name = "ownerDocument";
        break;
      case 'C':
        switch (s.charAt(0))
        {
        case 'g':
          id = 3 | GETTER_ID;
          name = "getChildNodes";
          break;
        case 'h':
          id = 5 | METHOD_ID;
          name = "hasChildNodes";
          break;
        case 's':
          id = 3 | SETTER_ID;
          name = "setChildNodes";
          break;
        default:
          break;
        }
        break;
      case 'A':
        switch (s.charAt(0))
        {
        case 'g':
          id = 2 | GETTER_ID;
          name = "getAttributes";
          break;
        case 's':
          id = 2 | SETTER_ID;
          name = "setAttributes";
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      break;
    case 14:
      switch (s.charAt(0))
      {
      case 's':
        id = 11 | SETTER_ID;
        name = "setNextSibling";
        break;
      case 'g':
        id = 11 | GETTER_ID;
        name = "getNextSibling";
        break;
      default:
        break;
      }
      break;
    case 15:
      switch (s.charAt(0))
      {
      case 's':
        id = 10 | SETTER_ID;
        name = "setNamespaceURI";
        break;
      case 'p':
        id = 19 | PROPERTY_ID;
        name = "previousSibling";
        break;
      case 'g':
        id = 10 | GETTER_ID;
        name = "getNamespaceURI";
        break;
      default:
        break;
      }
      break;
    case 16:
      switch (s.charAt(0))
      {
      case 's':
        id = 16 | SETTER_ID;
        name = "setOwnerDocument";
        break;
      case 'g':
        id = 16 | GETTER_ID;
        name = "getOwnerDocument";
        break;
      default:
        break;
      }
      break;
    case 18:
      switch (s.charAt(0))
      {
      case 's':
        id = 19 | SETTER_ID;
        name = "setPreviousSibling";
        break;
      case 'g':
        id = 19 | GETTER_ID;
        name = "getPreviousSibling";
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // The character tests only pick a candidate, so this exact comparison is what rejects other
    // names of the same shape. For example, "nodeXype" selects nodeType but fails here and yields
    // 0.
    return name != null && name.equals(s) ? id : 0;
  }

  /**
   * Invokes one of the DOM Node methods by its id.
   **/
  private Object invokeMethod (int code, Object[] args, DynEnv env)
  {
    // Arguments are read by position without a length check, so args must hold at least as many
    // entries as the method takes; each is converted through env before the cast. Boolean results
    // come back as the shared Boolean constants, and normalize, like any unmatched code, yields
    // VOID_MARK.
    switch (code)
    {
      // appendChild casts to DNode, so a converted Node of another class throws ClassCastException
      // there rather than returning null.
      case  1: return appendChild((org.w3c.dom.Node)env.toNative(args[0]));
      case  2: return cloneNode(env.toBoolean(args));
      case  3: return contains((DNode)env.toNative(args[0])) ? Boolean.TRUE : Boolean.FALSE;
      case  4: return dispatchEvent((org.w3c.dom.events.Event)env.toNative(args[0])) ? Boolean.TRUE : Boolean.FALSE;
      case  5: return hasChildNodes() ? Boolean.TRUE : Boolean.FALSE;
      case  6: return insertBefore((org.w3c.dom.Node)env.toNative(args[0]),(org.w3c.dom.Node)env.toNative(args[1]));
      case  7: normalize(); break;
      case  8: return removeChild((org.w3c.dom.Node)env.toNative(args[0]));
      case  9: return replaceChild((org.w3c.dom.Node)env.toNative(args[0]),(org.w3c.dom.Node)env.toNative(args[1]));
      case 10: return supports(env.toStr(args[0]),env.toStr(args[1])) ? Boolean.TRUE : Boolean.FALSE;
    }
    return VOID_MARK;
  }

  /**
   * Sets a property value by its id; returns 1 when set, 2 otherwise.
   **/
  private int setPropertyById (int code, Object value, DynEnv env)
  {
    // Only nodeValue, innerText, outerText and prefix are writable. Every other id, including
    // read-only ones such as nodeType (14), returns 2 with nothing changed. In this class
    // setNodeValue and setPrefix have empty bodies.
    switch (code)
    {
      case 13: setNodeValue(env.toStr(value)); return 1;
      case  7: setInnerText(env.toStr(value)); return 1;
      case 15: setOuterText(env.toStr(value)); return 1;
      case 18: setPrefix(env.toStr(value)); return 1;
    }
    return 2;
  }

  /**
   * Gets a property value by its id.
   **/
  private Object getPropertyById (int code)
  {
    // "children" (4) and "childNodes" (3) both build a new DChildrenList, and "document" (5) and
    // "ownerDocument" (16) both return doc. nodeType is boxed through DynEnv.wrapInt, and an id
    // with no case returns null.
    switch (code)
    {
      case  6: return getFirstChild();
      case 12: return getNodeName();
      case 10: return getNamespaceURI();
      case 18: return getPrefix();
      case 15: return getOuterText();
      case 14: return DynEnv.wrapInt(getNodeType());
      case  9: return getLocalName();
      case 17: return getParentNode();
      case  7: return getInnerText();
      case  4: return getChildNodes();
      case 16: return getOwnerDocument();
      case  1: return getAll();
      case 13: return getNodeValue();
      case  2: return getAttributes();
      case 11: return getNextSibling();
      case  5: return getOwnerDocument();
      case  3: return getChildNodes();
      case  8: return getLastChild();
      case 20: return getRootNode();
      case 19: return getPreviousSibling();
    }
    return null;
  }

  public int setDynamicValue (String name, Object value, DynEnv env) {
    int id = idForName(name);
    // Names that resolve to a method, getter or setter cannot be assigned; 2 reports the write as
    // not done, the same code setPropertyById uses. Example: assigning to "appendChild" returns 2
    // without reaching the superclass.
    if ((id & (METHOD_ID | GETTER_ID | SETTER_ID)) != 0) {
      return 2;
    }
    else if ((id & PROPERTY_ID) != 0) {
      // Strips the kind bit, so "innerText" resolves to 0x8007 and reaches setPropertyById as 7.
      return setPropertyById(id & ~PROPERTY_ID,value,env);
    }
    // Names that idForName does not know (id 0) are handled by DynamicObject.
    return super.setDynamicValue(name,value,env);
  }

  public Object getDynamicValue (String name) {
    int id = idForName(name);
    // Reading a method, getter or setter name returns the METHOD_MARK marker rather than a value;
    // the call itself goes through execDynamicMethod.
    if ((id & (METHOD_ID | GETTER_ID | SETTER_ID)) != 0) {
      return METHOD_MARK;
    }
    else if ((id & PROPERTY_ID) != 0) {
      return getPropertyById(id & ~PROPERTY_ID);
    }
    return super.getDynamicValue(name);
  }

  public Object execDynamicMethod (String name, Object[] args, DynEnv env) {
    int id = idForName(name);
    // A bare property name such as "nodeType" carries only PROPERTY_ID, matches none of these
    // branches and goes to the superclass.
    if ((id & METHOD_ID) != 0) {
      return invokeMethod(id & ~METHOD_ID, args, env);
    }
    else if ((id & GETTER_ID) != 0) {
      return getPropertyById(id & ~GETTER_ID);
    }
    else if ((id & SETTER_ID) != 0) {
      // The setter's return code is dropped. "setNodeName" maps to id 12, setPropertyById returns
      // 2 and nothing changes, yet VOID_MARK is still returned. args[0] must exist.
      setPropertyById(id & ~SETTER_ID,args[0],env);
      return VOID_MARK;
    }
    return super.execDynamicMethod(name,args,env);
  }
  // Kind bits combined with a member id in idForName.
  private static final int PROPERTY_ID = 0x8000;
  private static final int METHOD_ID = 0x4000;
  private static final int GETTER_ID = 0x2000;
  private static final int SETTER_ID = 0x1000;
  /**
   * Method ids as used by invokeMethod; each value must agree with the literal in invokeMethod's
   * case and in idForName.
   */
  private static final int METHOD_SUPPORTS = 10;
  private static final int METHOD_REPLACE_CHILD = 9;
  private static final int METHOD_REMOVE_CHILD = 8;
  private static final int METHOD_NORMALIZE = 7;
  private static final int METHOD_INSERT_BEFORE = 6;
  private static final int METHOD_HAS_CHILD_NODES = 5;
  private static final int METHOD_DISPATCH_EVENT = 4;
  private static final int METHOD_CONTAINS = 3;
  private static final int METHOD_CLONE_NODE = 2;
  private static final int METHOD_APPEND_CHILD = 1;
  /**
   * Property ids shared by a property name and its get/set forms. All are below 0x1000, so they
   * never overlap the kind bits.
   */
  private static final int PROP_ROOT_NODE = 20;
  private static final int PROP_PREVIOUS_SIBLING = 19;
  private static final int PROP_PREFIX = 18;
  private static final int PROP_PARENT_NODE = 17;
  private static final int PROP_OWNER_DOCUMENT = 16;
  private static final int PROP_OUTER_TEXT = 15;
  private static final int PROP_NODE_TYPE = 14;
  private static final int PROP_NODE_VALUE = 13;
  private static final int PROP_NODE_NAME = 12;
  private static final int PROP_NEXT_SIBLING = 11;
  private static final int PROP_NAMESPACE_URI = 10;
  private static final int PROP_LOCAL_NAME = 9;
  private static final int PROP_LAST_CHILD = 8;
  private static final int PROP_INNER_TEXT = 7;
  private static final int PROP_FIRST_CHILD = 6;
  private static final int PROP_DOCUMENT = 5;
  private static final int PROP_CHILDREN = 4;
  private static final int PROP_CHILD_NODES = 3;
  private static final int PROP_ATTRIBUTES = 2;
  private static final int PROP_ALL = 1;
  /**
   * Set once in the constructor and read back through getNameId.
   */
  int nameId;
  /**
   * Head of the attribute chain linked through DAttr.nextAttr; null when the node has no
   * attributes, which hasAttributes relies on.
   */
  private DAttr attrs;
  /**
   * Created on the first addEventListener through ensureListeners and null until then, so readers
   * must null-check it.
   */
  private EventDispatcher listeners;
  /**
   * Child ends and sibling links form a doubly linked list; the linking methods keep first, last,
   * next and prev in step.
   */
  protected DNode last;
  protected DNode first;
  protected DNode next;
  protected DNode prev;
  protected DNode parent;
  /**
   * Owning document. It supplies modCount, the attribute and text factories and the pilot, and
   * dispose clears it.
   */
  protected DDocument doc;
  public String getLocalName () {
    return null;
  }
  public void setPrefix (String x) {
  }
  public String getPrefix () {
    return null;
  }
  public String getNamespaceURI () {
    return null;
  }
  public boolean supports (String feature, String version) {
    return DOM.getInstance().hasFeature(feature,version);
  }
  /**
   * Recurses into every child; this class does no merging at its own level.
   */
  public void normalize () {
    for (DNode n = first; n != null; n = n.next)
      n.normalize();
  }
  /**
   * A new DAllList is built on each call.
   */
  public DAllList getAll () {
    return new DAllList(this);
  }
  /**
   * Walks depth-first: a text node's own data is added before its children are walked. Example: a
   * node whose children are a text "a" and a node holding text "c" yields "ac".
   */
  protected static void appendText (DNode n, StringBuffer dst) {
    if (n instanceof DTextNode)
      dst.append(((DTextNode) n).getData());
    for (DNode c = n.first; c != null; c = c.next)
      appendText(c,dst);
  }
  public String getInnerText () {
    StringBuffer sb = new StringBuffer();
    appendText(this,sb);
    return sb.toString();
  }
  /**
   * When read, outer text equals the inner text.
   */
  public String getOuterText () {
    return getInnerText();
  }
  public void setOuterText (String s) {
    // Swaps this node for a new text node in its parent. A node without a parent is left as it is,
    // and doc is used only once a parent exists.
    DNode p = parent;
    if (p != null) p.replaceChildNode(doc.createText(s),this);
  }
  public void setInnerText (String s) {
    // The text node is built first. Children are then unlinked from the front until none remain,
    // and the new node becomes the only child.
    DTextNode n = doc.createText(s);
    while (first != null)
      unlinkChild(first);
    appendNode(n);
  }
  /**
   * Walks from n up through its ancestors, so a node contains itself and a null argument gives
   * false.
   */
  public boolean contains (DNode n) {
    for (DNode p = n; p != null; p = p.parent)
      if (p == this) return true;
    return false;
  }

  /**
   * Only DOMEvent instances are dispatched; a node with no document sets the target but does not
   * propagate. The result is false when the default action was cancelled, true otherwise.
   */
  public boolean dispatchEvent (Event evt) {
    if (!(evt instanceof DOMEvent)) return false;
    DOMEvent e = (DOMEvent) evt;
    // The target is set before propagation, so every listener along the path sees this node as the
    // target.
    e.target = this;
    if (doc != null)
      doc.propagateEvent(e);
    return !e.isDefaultCancelled();
  }
  public void removeEventListener (String name, EventListener listener, boolean capture) {
    // A node that never had a listener has no dispatcher, so removal does nothing.
    EventDispatcher list = getListeners();
    if (list != null)
      list.removeListener(name,listener,capture);
  }
  public void addEventListener (String name, EventListener listener, boolean capture) {
    ensureListeners().addListener(name,listener,capture);
  }
  EventDispatcher ensureListeners () {
    if (listeners == null)
      listeners = new EventDispatcher();
    return listeners;
  }
  EventDispatcher getListeners () {
    return listeners;
  }
  protected void dispatchCapture (DOMEvent e) {
    EventDispatcher list = getListeners();
    if (list != null)
      list.dispatchCapture(e);
  }
  protected void dispatchBubble (DOMEvent e) {
    EventDispatcher list = getListeners();
    if (list != null)
      list.dispatchBubble(e);
    // The pilot's script handler runs after the registered bubble listeners, and even when there
    // are none.
    DDocument d = doc;
    if (d != null && d.pilot != null)
      d.pilot.dispatchScriptHandler(this,e);
  }
  public void unlinkAllSlots () {
    // Notifies the pilot before the superclass clears the slots; with no document or no pilot,
    // only the slots are cleared. resetForClone reaches this on every copy.
    DDocument d = doc;
    if (d != null && d.pilot != null)
      d.pilot.onNodeAdded(this);
    super.unlinkAllSlots();
  }
  /**
   * Unlike unlinkAllSlots, these slot methods use doc.pilot with no null check, so they need a
   * document with a pilot.
   */
  public void deleteSlot (String name) {
    doc.pilot.onAttributeChanged(this,name);
    super.deleteSlot(name);
  }
  public void setSlot (String name, Object value, DynEnv env) {
    // A true result means the pilot consumed the write, and the slot table is left untouched.
    if (!doc.pilot.handleAttributeSet(this,name,value,env))
      super.setSlot(name,value,env);
  }
  public Object getSlot (String name) {
    // The pilot's hook has first say; only its NOT_FOUND marker falls through to the stored slot.
    Object v = doc.pilot.readAttributeHook(this,name);
    if (v == NOT_FOUND)
      v = super.getSlot(name);
    return v;
  }
  public boolean hasSlot (String name) {
    // The pilot's answer wins when true; the stored slots are consulted only when it is false.
    boolean b = doc.pilot.hasAttributeHook(this,name);
    if (!b)
      b = super.hasSlot(name);
    return b;
  }
  public Node cloneNode (boolean deep) {
    DNode n;
    // super.clone copies the fields, so the copy still points at this node's links and attribute
    // chain until resetForClone detaches it; deep decides whether children are copied.
    try {
      n = (DNode) super.clone();
      n.resetForClone(deep);
    } catch (CloneNotSupportedException _tmp) {
      return null;
    }
    return n;
  }
  public boolean hasChildNodes () {
    return first != null;
  }
  public final Node appendChild (Node n) {
    // An argument that is not a DNode fails the cast with ClassCastException, whereas removeChild
    // and replaceChild return null for it.
    return appendNode((DNode) n);
  }
  protected DNode unlinkChild (DNode n) {
    // Refuses a node from another document, or one that is not a direct child, returning null with
    // nothing changed.
    if (n.doc != doc) return null;
    if (n.parent != this) return null;
    // next and prev are saved first because n's own links are cleared below. Example: unlinking
    // the middle of a, n, b sets a.next to b and b.prev to a. Unlinking the only child sets both
    // first and last to null.
    DNode next = n.next, prev = n.prev;
    if (n == last)
      last = prev;
    if (prev != null)
      prev.next = next;
    if (n == first)
      first = next;
    if (next != null)
      next.prev = prev;
    n.prev = null;
    n.next = null;
    // The parent is cleared through setParent, the same hook appendNode uses to set it.
    n.setParent(null);
    doc.modCount += 1;
    return n;
  }
  public final Node removeChild (Node n) {
    return (n instanceof DNode ? unlinkChild((DNode) n) : null);
  }
  protected DNode replaceChildNode (DNode n, DNode old) {
    // Replacing a node with itself changes nothing and still returns it.
    if (n == old) return n;
    if (n.doc != doc || old.doc != doc) return null;
    if (old.parent != this) return null;
    // n is detached before old's links are read. If n is old's sibling, unlinking it rewires
    // old.next or old.prev, and reading them earlier would splice in stale neighbours.
    if (n.parent != null)
      n.parent.unlinkChild(n);
    n.next = old.next;
    n.prev = old.prev;
    if (n.prev != null) 
      n.prev.next = n;
    if (n.next != null)
      n.next.prev = n;
    // n takes old's place, including first or last when old was at an end.
    if (first == old)
      first = n;
    if (last == old)
      last = n;
    // The parent fields are assigned directly here rather than through setParent.
    n.parent = this;
    old.parent = null;
    old.next = null;
    old.prev = null;
    doc.modCount += 1;
    return n;
  }
  public final Node replaceChild (Node n, Node old) {
    return (n instanceof DNode && old instanceof DNode
          ? replaceChildNode((DNode)n,(DNode)old) : null);
  }
  protected DNode insertNodeBefore (DNode n, DNode old) {
    // old may be null, meaning append. Otherwise it must be a direct child from the same document.
    if (n.doc != doc) return null;
    if (old != null) {
      if (old.doc != doc) return null;
      if (old.parent != this) return null;
    }
    // Detaching goes through the public removeChild.
    if (n.parent != null)
      n.parent.removeChild(n);
    // Linking n just before old never changes last, because old stays after it; first moves only
    // when old was first.
    if (old != null) {
      n.next = old;
      n.prev = old.prev;
      if (old.prev != null)
        old.prev.next = n;
      old.prev = n;
      n.parent = this;
      if (first == old)
        first = n;
    } else
      appendNode(n);
    // On the append path appendNode has already bumped modCount, so this adds a second increment.
    doc.modCount += 1;
    return n;
  }
  public final Node insertBefore (Node n, Node old) {
    // A null old is accepted and appends; any argument that is not a DNode returns null.
    return (n instanceof DNode && (old==null || old instanceof DNode)
          ? insertNodeBefore((DNode)n,(DNode)old) : null);
  }
  public final Document getOwnerDocument () {
    return getOwnerDDocument();
  }
  public NamedNodeMap getAttributes () {
    return null;
  }
  public final Node getNextSibling () {
    return getNextSiblingNode();
  }
  public final Node getPreviousSibling () {
    return getPrevSiblingNode();
  }
  public final Node getLastChild () {
    return getLastChildNode();
  }
  public final Node getFirstChild () {
    return getFirstChildNode();
  }
  public NodeList getChildNodes () {
    return new DChildrenList(this);
  }
  public DNode getRootDNode () {
    // Climbs parent links to the topmost ancestor; a detached node is its own root.
    DNode n = this;
    DNode p;
    while ((p = n.parent) != null)
      n = p;
    return n;
  }
  public final Node getRootNode () {
    return getRootDNode();
  }
  public final Node getParentNode () {
    return getParentDNode();
  }
  /**
   * This class reports 0, and nodeType reaches script through this value.
   */
  public short getNodeType () {
    return 0;
  }
  public void setNodeValue (String v) {
  }
  public String getNodeValue () {
    return null;
  }
  public String getNodeName () {
    return null;
  }
  protected DAttr removeAttrNode (DAttr a, boolean notify) {
    DAttr n;
    DAttr c;
    DAttr removed = null;
    // Unlinks a by identity from the singly linked chain. In the head case attrs moves on;
    // otherwise the predecessor c is spliced past a. Setting n to null ends the scan at the first
    // match. If a is not in the chain, nothing changes and null is returned.
    if ((c = attrs) != null) {
      n = c.nextAttr;
      if (c != a) {
        while (n != null)
          if (n == a) {
            c.nextAttr = n.nextAttr;
            removed = n;
            n = null;
          } else {
            c = n;
            n = n.nextAttr;
          }
      } else {
        attrs = n;
        removed = c;
      }
    }
    // removeFromOwner runs only after the attribute is spliced out, with notify passed through.
    if (removed != null)
      removed.removeFromOwner(notify);
    return removed;
  }
  protected DAttr removeAttrById (int aid, boolean notify) {
    DAttr n;
    DAttr c;
    DAttr removed = null;
    // Same walk as removeAttrNode, but it matches on nameId and removes only the first attribute
    // with that id.
    if ((c = attrs) != null) {
      n = c.nextAttr;
      if (c.nameId != aid) {
        while (n != null)
          if (n.nameId == aid) {
            c.nextAttr = n.nextAttr;
            removed = n;
            n = null;
          } else {
            c = n;
            n = n.nextAttr;
          }
      } else {
        attrs = n;
        removed = c;
      }
    }
    if (removed != null)
      removed.removeFromOwner(notify);
    return removed;
  }
  protected DAttr setAttrNode (DAttr a, boolean notify) {
    // An attribute that refuses to attach leaves the node unchanged and yields null.
    if (!a.attachToNode(this)) return null;
    // An earlier attribute with the same id is removed without notification and returned. The new
    // one is pushed on the head, so it replaces that entry rather than adding a second one.
    DAttr ret = removeAttrById(a.nameId,false);
    a.nextAttr = attrs;
    attrs = a;
    a.refreshValue();
    if (notify)
      attrAdded(a);
    return ret;
  }
  /**
   * Updates the first attribute with this id, or creates one at the head of the chain when none
   * exists, so new entries are listed most recent first.
   */
  protected void setAttrValue (int nameId, Object v, boolean notify) {
    DAttr a;
    for (a = attrs; a != null; a = a.nextAttr)
      if (a.nameId == nameId)
        break;
    if (a == null) {
      a = newAttr(nameId,this,attrs);
      attrs = a;
    }
    a.storeValue(v,notify);
  }
  /**
   * Index 0 is the head. An index past the end, or a negative one, runs off the chain and returns
   * null; for example, -1 keeps decreasing and never reaches 0.
   */
  protected DAttr getAttrAt (int index) {
    DAttr b;
    for (b = attrs; b != null && index != 0; --index, b = b.nextAttr)
      ;
    return b;
  }
  /**
   * Returns null when no attribute has the id.
   */
  protected DAttr findAttrById (int id) {
    DAttr b;
    for (b = attrs; b != null && b.nameId != id; b = b.nextAttr)
      ;
    return b;
  }
  protected String getAttrValueById (int id) {
    DAttr b;
    for (b = attrs; b != null; b = b.nextAttr)
      if (b.nameId == id)
        return b.getValue();
    return null;
  }
  protected int attrCount () {
    // Counted by walking the chain, so the cost grows with the number of attributes.
    int n = 0;
    for (DAttr b = attrs; b != null; b = b.nextAttr, ++n)
      ;
    return n;
  }
  protected final DAttr getAttrList () {
    return attrs;
  }
  final DAttr newAttr (int nameId, DNode owner, DAttr next) {
    // The document creates the attribute object, and setOwnerAndNext links it without touching
    // attrs, which the caller must set.
    DAttr a = doc.newAttribute(nameId);
    a.setOwnerAndNext(owner,next);
    return a;
  }
  protected void attrAdded (DAttr n) {
  }
  protected int attrIdOf (String name) {
    // Delegates to the shared Names table.
    return Names.instance.getAttrId(2,name);
  }
  protected DNode appendNode (DNode n) {
    // A node cannot be appended to itself. A node that is already a child of this one is unlinked
    // and added again at the end, which moves it.
    if (n == this) return null;
    if (n.parent != null)
      n.parent.unlinkChild(n);
    // An empty list is recognised by last being null; the new node then becomes both first and
    // last.
    if (last == null) {
      last = n;
      first = n;
      n.prev = null;
    } else {
      last.next = n;
      n.prev = last;
      last = n;
    }
    n.next = null;
    n.setParent(this);
    doc.modCount += 1;
    return n;
  }
  protected DNode getPrevSiblingNode () {
    return prev;
  }
  protected DNode getNextSiblingNode () {
    return next;
  }
  protected DNode getLastChildNode () {
    return last;
  }
  protected DNode getFirstChildNode () {
    return first;
  }
  public DDocument getOwnerDDocument () {
    return doc;
  }
  protected DNode getParentDNode () {
    return parent;
  }
  protected void setParent (DNode p) {
    parent = p;
  }
  public final int getNameId () {
    return nameId;
  }
  public Object clone () {
    return clone(false);
  }
  public Object clone (boolean deep) {
    DNode n;
    try {
      n = (DNode) super.clone();
      n.resetForClone(deep);
    } catch (CloneNotSupportedException _tmp) {
      return null;
    }
    return n;
  }
  protected void resetForClone (boolean deep) {
    // first is read before the reset because, after super.clone, this copy still points at the
    // original's children; they are the source for a deep copy.
    DNode c = first;
    // Runs unlinkAllSlots on the copy, which also notifies the pilot about it.
    unlinkAllSlots();
    parent = null;
    prev = null;
    next = null;
    first = null;
    last = null;
    // Listeners are not carried over to the copy.
    listeners = null;    
    // The attribute chain is rebuilt with this copy as owner, so the copy stops sharing the
    // original's attributes.
    attrs = DAttr.cloneChain(attrs,this,deep);
    if (deep) {
      for (DNode n = c; n != null; n = n.next) {
        // Each original child is cloned through its own clone method and appended, which sets the
        // copy's parent and bumps modCount; a null copy is skipped.
        DNode copy = (DNode) n.clone(deep);
        if (copy != null)
          appendNode(copy);
      }
    }
  }
  void dispose () {
    // Each child's next is saved before it is disposed, since dispose clears that link. Afterwards
    // the node has no document, so methods that reach doc must not be called on it.
    DNode n = first;
    while (n != null) {
      DNode next = n.next;
      n.dispose();
      n = next;
    }
    parent = null;
    doc = null;
    prev = null;
    next = null;
    last = null;
    first = null;
  }
  // DOM Level 2 and 3 members of org.w3c.dom.Node.
  private Hashtable userData;
  public boolean isSupported (String feature, String version) {
    return supports(feature,version);
  }
  public boolean hasAttributes () {
    // True whenever the attribute chain is non-empty.
    return getAttrList() != null;
  }
  public String getBaseURI () {
    return null;
  }
  public short compareDocumentPosition (Node other) {
    return 0;
  }
  public String getTextContent () {
    return getInnerText();
  }
  public void setTextContent (String s) {
    setInnerText(s);
  }
  public boolean isSameNode (Node other) {
    return this == other;
  }
  public boolean isEqualNode (Node other) {
    // Equality here is identity, the same test as isSameNode.
    return this == other;
  }
  public String lookupPrefix (String namespaceURI) {
    return null;
  }
  public boolean isDefaultNamespace (String namespaceURI) {
    return false;
  }
  public String lookupNamespaceURI (String prefix) {
    return null;
  }
  public Object getFeature (String feature, String version) {
    return null;
  }
  public Object setUserData (String key, Object data, UserDataHandler handler) {
    // Null data removes the key. The previous value, or null, is returned in either case.
    if (userData == null)
      userData = new Hashtable();
    Object old = userData.get(key);
    if (data == null)
      userData.remove(key);
    else
      userData.put(key,data);
    return old;
  }
  public Object getUserData (String key) {
    // Before any setUserData the table is null, and every lookup returns null.
    return userData == null ? null : userData.get(key);
  }
  /**
   * A new node starts detached: no parent, siblings, children, attributes or listeners.
   */
  DNode (DDocument d, int nameId) {
    this.nameId = nameId;
    doc = d;
  }
}
