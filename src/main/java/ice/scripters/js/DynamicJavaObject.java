package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Script wrapper of a DynamicObject that is reflected as a Java object. The object's dynamic
 * values (style, value, the on... handlers) and slots are looked up before its Java fields and
 * methods; a value assigned goes to the dynamic value if the object takes it, else to a Java
 * field of that name, else to a slot.
 */
class DynamicJavaObject extends NativeJavaObject {

    private final DynamicObject dynamicObject;
    private final TheScripter scripter;

    DynamicJavaObject(Scriptable scope, DynamicObject obj, TheScripter scripter) {
        super(scope, obj.javaReflectionTarget(), obj.javaReflectionTarget().getClass());
        this.dynamicObject = obj;
        this.scripter = scripter;
    }

    /**
     * Lookup order: dynamic values, then slots, then the Java members. A slot therefore hides a
     * Java field or method of the same name.
     */
    public Object get(String name, Scriptable start) {
        Object val = scripter.queryField(this, dynamicObject, name);
        if (val == NOT_FOUND) {
            val = scripter.querySlot(this, dynamicObject, name);
        }
        if (val == NOT_FOUND) {
            val = super.get(name, start);
        }
        return val;
    }

    /**
     * Indexed access only has slots and the Java object's own indexing.
     */
    public Object get(int index, Scriptable start) {
        Object val = scripter.querySlot(this, dynamicObject, index);
        if (val == NOT_FOUND) {
            val = super.get(index, start);
        }
        return val;
    }

    public boolean has(String name, Scriptable start) {
        return ScriptableWrapper.hasDynamicOrSlot(dynamicObject, name) || super.has(name, start);
    }

    public boolean has(int index, Scriptable start) {
        return dynamicObject.hasSlot(index) || super.has(index, start);
    }

    /**
     * Anything other than SETD_NOT_FOUND means the dynamic value took the assignment. A Java field
     * gets the value only while no slot of that name exists, so once a slot is made it keeps
     * receiving assignments.
     */
    public void put(String name, Scriptable start, Object value) {
        if (dynamicObject.setDynamicValue(name, value, scripter.env)
            != DynamicObject.SETD_NOT_FOUND) {
            return;
        }
        if (!dynamicObject.hasSlot(name) && super.has(name, start)) {
            super.put(name, start, value);
        } else {
            dynamicObject.setSlot(name, value, scripter.env);
        }
    }

    public void put(int index, Scriptable start, Object value) {
        dynamicObject.setSlot(index, value, scripter.env);
    }

    /**
     * Both the dynamic value, set to null, and the slot are cleared, since a name may exist as
     * either.
     */
    public void delete(String name) {
        dynamicObject.setDynamicValue(name, null, scripter.env);
        dynamicObject.deleteSlot(name);
    }

    public void delete(int index) {
        dynamicObject.deleteSlot(index);
    }
}
