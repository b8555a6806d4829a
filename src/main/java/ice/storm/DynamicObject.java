/*
 * Base for script-visible objects: named and indexed slots go to the inherited SlotHash storage,
 * and the built-in methods toString and toSource are answered here. The get, set and exec entry
 * points report names through the METHOD_MARK, SETD and NOT_FOUND codes, which subclasses such as
 * DynamicList build on.
 */
package ice.storm;

public class DynamicObject extends SlotHash {

  /**
   * Id flags: the low bits of an id hold an operation number, and one of these bits marks it as a
   * field, a field getter or setter, or a method. EXEC_MASK covers the three callable kinds.
   */
  public static final int FIELD_SET_MASK = 0x1000,
      FIELD_GET_MASK = 0x2000, METHOD_MASK = 0x4000, EXEC_MASK = FIELD_SET_MASK | FIELD_GET_MASK
      | METHOD_MASK, FIELD_MASK = 0x8000;
  
  public static final int SETD_IGNORE = 2, SETD_OK = 1, SETD_NOT_FOUND = 0;

  /**
   * Returned by getDynamicValue for names that are methods
   */
  public static final Object METHOD_MARK = new Object();
  
  /**
   * Returned by execDynamicMethod when a method has no result
   */
  public static final Object VOID_MARK = null;

  /** Marks a missing slot or dynamic value. */
  public static final Object NOT_FOUND = new Object();  

  private static final int TO_SOURCE_ID = 1;
  private static final int TO_STRING_ID = 2;

  public DynamicObject () {}
 
  public Object javaReflectionTarget() { return this; }
 
  public boolean readOnlySlots() {return false;};
  
  public void setSlot(String name, Object val, DynEnv jsenv) {
    setNamedSlot(name, val);
  }

  public void setSlot(int idx, Object val, DynEnv jsenv) {
    setIndexedSlot(idx, val);
  }

  public Object getSlot (int idx) {
    return getIndexedSlot(idx);
  }
  
  public Object getSlot (String name) {
    return getNamedSlot (name);
  }
  
  /**
   * True unless getSlot returns NOT_FOUND, so a subclass that overrides getSlot also changes what
   * counts as present.
   */
  public boolean hasSlot (String name) {
    return NOT_FOUND != getSlot(name);
  }
  
  public boolean hasSlot (int idx) {
    return NOT_FOUND != getSlot(idx);
  }
  
  public void deleteSlot (String name) {
    deleteNamedSlot (name);
  }
   
  public void deleteSlot (int idx) {
    deleteIndexedSlot (idx);
  }
  
  /**
   * Result of the script method toSource.
   */
  protected String defaultToSource () {
    return DynEnv.NOT_IMPL;
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv jsenv) {
    final int id = builtinIdOf(name);
    if (id != 0) return invokeBuiltin(id);
    return NOT_FOUND;
  }

  /**
   * Built-in method names report an ignored write; any other name reports not found.
   */
  public int setDynamicValue(String name, Object val, DynEnv jsenv) {    
    if (builtinIdOf(name) != 0) return SETD_IGNORE;
    return SETD_NOT_FOUND;
  }

  public Object getDynamicValue(String name) {
    if (builtinIdOf(name) != 0) return METHOD_MARK;
    return NOT_FOUND;
  }

  public boolean hasDynamicValue(String name) {
    return NOT_FOUND != getDynamicValue(name);
  }
  
  public Object getScriptWrapper(Object englishName) {
    return getObjectSlotOrNull(englishName);
  }
  public Object setScriptWrapperIfAbsent(Object englishName, Object val) {
    return getOrPutSlot(englishName, val);
  }

  /**
   * Uses the reflection target's toString, falling back to this object when the target is null, as
   * DynamicList's always is.
   */
  protected String javaToString() {
    Object x = javaReflectionTarget();
    if (x == null) x = this;
    return x.toString();
  }
 
  /**
   * The fourth character tells the two eight-letter names apart, 'o' in "toSource" and 't' in
   * "toString". The final equals check rejects any other eight-letter word.
   */
  private static int  builtinIdOf(String name) {
    int id = 0;
    String sid = null;
    switch (name.length()) {
      case 8: 
        switch (name.charAt(3)) {
          case 'o': 
            id = TO_SOURCE_ID;
            sid = "toSource";
            break;
          case 't':
            id = TO_STRING_ID;
            sid = "toString";
            break;
        }
        break;
    }
    return  (id == 0 || sid == null || !sid.equals(name)) ? 0 : id;
  }

  private Object invokeBuiltin (int id) {
    Object res;
    switch (id) {
      case TO_STRING_ID: res = javaToString();  break;
      case TO_SOURCE_ID: res = defaultToSource();  break;
      default: res = VOID_MARK;
    }
    return res;
  }
 
}
