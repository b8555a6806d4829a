/*
 * Exposes a list to scripts through the abstract accessors getItemByName, getItemAt and getLength,
 * adding built-in names on top of DynamicObject's. builtinIdOf turns a name into a mask bit plus
 * an operation number, and the get, set and exec entry points dispatch on that id before deferring
 * to the superclass. Slot lookups prefer list items, and a path call walks nested lists one slot
 * at a time.
 */
package ice.storm;

/**
 * List-like dynamic object: exposes item, namedItem, tags and length to scripts
 * and resolves paths of indexes and names.
 */
public abstract class DynamicList extends DynamicObject {

  private Object getById (int id) {
    if (id == OP_LENGTH) return DynEnv.wrapInt (getLength());
    return null;
  }
  
  private int setById (int id, Object val, DynEnv jsenv) {
    return SETD_IGNORE; 
  }
   
  /**
   * OP_ITEM and OP_NAMED_ITEM read args[0] as a string; OP_PATH takes the whole argument array as
   * the path.
   */
  private Object callById (int id, Object[] args, DynEnv jsenv) {
    Object res;
    switch (id) {
      case OP_ITEM: 
        res = getItemByName(jsenv.toStr(args[0]));
        break;
      case OP_NAMED_ITEM:
        res = getNamedItem2(jsenv.toStr(args[0]));
        break;
      case OP_PATH: 
        res = resolvePath(args, jsenv);
        break;
      default: res = VOID_MARK;
    }
    return res;
  }

  private static final int OP_LENGTH = 1;
  private static final int OP_PATH = 1;
  private static final int OP_ITEM = 2;
  private static final int OP_NAMED_ITEM = 3;

  /**
   * Picks a candidate by length and first letter, then requires an exact match, so "iter" yields
   * 0. As wired, "item" runs path resolution, "namedItem" runs getItemByName and "tags" runs
   * getNamedItem2. "length" is a field, whose writes setById ignores, and getLength/setLength are
   * its accessor methods.
   */
  private static int  builtinIdOf(String name) {
    int id = 0;
    String sid = null;
    switch (name.length()) {
      case 4: switch (name.charAt(0)) {
        case 'i': id |= METHOD_MASK | OP_PATH; sid = "item"; break;
        case 't': id |= METHOD_MASK | OP_NAMED_ITEM; sid = "tags"; break;    
      } break;
      case 6: id |= FIELD_MASK | OP_LENGTH;  sid = "length"; break;
      case 9: switch (name.charAt(0)) {
        case 'g': id |= FIELD_GET_MASK | OP_LENGTH; sid = "getLength"; break;
        case 's': id |= FIELD_SET_MASK | OP_LENGTH; sid = "setLength"; break;
        case 'n': id |= METHOD_MASK | OP_ITEM; sid = "namedItem"; break;
      } break;
    }
    return  (id == 0 || sid == null || !sid.equals(name)) ? 0 : id;
  }  
  
  /**
   * Lookup used by 'tags'; returns null unless overridden.
   */
  protected Object getNamedItem2 (String name) {
    return null;
  }
 
  public int setDynamicValue(String name, Object val, DynEnv jsenv) {
    final int id = builtinIdOf(name);
    if ((id & EXEC_MASK) != 0) return SETD_IGNORE;
    if ((id & FIELD_MASK) != 0) return setById(id & ~FIELD_MASK, val, jsenv);
    return super.setDynamicValue(name, val, jsenv);
  }

  public Object getDynamicValue(String name) {
    final int id = builtinIdOf(name);
    if ((id & EXEC_MASK) != 0) return METHOD_MARK;
    if ((id & FIELD_MASK) != 0) return getById(id & ~FIELD_MASK);
    return super.getDynamicValue(name);
  }
  public Object execDynamicMethod(String name, Object[] args, DynEnv jsenv) {
    final int id = builtinIdOf(name);
    if ((id & METHOD_MASK) != 0) return callById(id & ~METHOD_MASK, args, jsenv);
    else if ((id & FIELD_GET_MASK) != 0) return getById(id & ~FIELD_GET_MASK);
    else if ((id & FIELD_SET_MASK) != 0) {setById(id & ~FIELD_SET_MASK, args[0], jsenv); return VOID_MARK; }    
    return super.execDynamicMethod(name, args, jsenv);
  }
  
  public Object getSlot(int idx) {
    Object res = getItemAt(idx);
    if (res != null) return res;
    return super.getSlot(idx);
  }
  
  /**
   * Tries, in order, the item by name, then a dynamic value or slot of the first item when that is
   * a DynamicObject, then the inherited slot. A name missing from the list is therefore read from
   * item 0.
   */
  public Object getSlot (String name) {
    Object res = getItemByName(name);
    if (res != null) return res;
    res = NOT_FOUND;
    java.lang.Object item = getItemAt(0);
    if (item instanceof DynamicObject) {
      final DynamicObject jsObj = (DynamicObject) item;
      res = jsObj.getDynamicValue(name);
      if (res == NOT_FOUND) res = jsObj.getSlot(name);
    }  
    if (res == NOT_FOUND) res = super.getSlot (name);
    return res;
  }

  protected abstract Object getItemByName (String name);
  
  protected abstract Object getItemAt (int index);
  
  protected abstract int getLength ();
  
  public Object javaReflectionTarget() {return null;}
  
  /**
   * Each element is used as an index when toPossibleIndex finds one, cast back to a signed int,
   * and otherwise as a name. The walk stops at a null element, a NOT_FOUND slot, or a result that
   * is not a DynamicList, and returns the last slot found or null. For [0, "x"], item 0 is
   * returned as it is unless it is itself a list.
   */
  private Object resolvePath (Object[] path, DynEnv jsenv) {
    Object result = null;
    DynamicObject obj = this ;
    for (int i=0; i!=path.length; ++i) {
      Object name = path[i];
      if (name == null) break;
      Object sub;
      long idx = jsenv.toPossibleIndex (name);
      if (idx >= 0) sub = obj.getSlot((int)idx);
      else 
        sub = obj.getSlot (jsenv.toStr(name));
      if (sub == NOT_FOUND) break;
      result = sub;
      if (!(result instanceof DynamicList)) break;
      obj = (DynamicObject)result;
    }
    return result;
  }

}
