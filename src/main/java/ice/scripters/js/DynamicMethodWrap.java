package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/** 
 * This 'class' mimics the functionality of a Mozilla Script function object. 
 * A call is resolved by executing the named dynamic method on the first 
 * DynamicObject found along the prototype chain of the target.
 */ 
public class DynamicMethodWrap implements Function,Scriptable {
	
	/**
	 * Reference to the Scripter
	 */
	final TheScripter scripter;
	
	/**
	 * The function's name
	 */
	final String functionName;

	int argCount;

	//---------------------- JDK 1.1 Reflection ------------------------------

	static Class scriptableClass;
	static Class functionClass;

	/**
	 * Turns the checked ClassNotFoundException into an Error so callers can load classes inside an
	 * expression without a try block.
	 */
	static Class loadClass( String name)
	{
		try
		{   
			return Class.forName( name);
		}
		catch ( ClassNotFoundException wee )
		{   
			throw new NoClassDefFoundError( wee.getMessage());
		}
	}

	//------------------------------------------------------------------------

	private static final int ID_RESERVED = 4, 
			ID_NAME = 3, 
			ID_LENGTH = 2, 
			ID_ARITY = 1;
	
	
	public String toString() {
		return ("function " + functionName + "() { [native code] }");
	}
	
	/**
	 * Return a value when queried for certain properties by the JS Runtime
	 */
	private Object getSpecialValue( int id) {
		Object value = null;
		
		// ids for method min args and function name
		switch (id) {
			// Arity and length always report 1, whatever the dynamic method actually accepts.
			case ID_ARITY:
				value = DynEnv.wrapInt(1);
				break;
	
			case ID_LENGTH:
				value = DynEnv.wrapInt(1);
				break;
	
			case ID_NAME:
				value = functionName;
				break;
		}

		return value;
	}
	
	
	/**
	 * This method is called when a javascript 'new' object call is made.
	 */
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException {
		// When constructing, the scope stands in as the 'this' object, so the search starts from
		// the scope rather than a receiver.
		Object value = invoke( cx, scope, scope, args, true);
		
		// A constructor must yield an object, so a primitive or null result is reported as "not a
		// function".
		if( !(value instanceof Scriptable))
			throw TheScripter.notFunction( this);
		return (Scriptable) value;
	}
	
	/**
	 * This method is called when a function() call is made. An object may not implement the 
	 * property natively when the call is made. This method will search the prototype 
	 * chain to try and locate it.
	 */
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
		return invoke( cx, scope, thisObj, args, false);
	}
	
	
	/**
	 * Walks from thisObj up the prototype chain. When constructing, it also climbs parent scopes
	 * once prototypes run out. It throws notFunction when nothing is left to try.
	 */
	private Object invoke( Context cx, Scriptable scope, Scriptable thisObj, Object[] args, boolean construct) throws JavaScriptException {
		Object value = null;
		Scriptable child = thisObj;
				
		while( true)
		{	
			Object target = scripter.env.toNative( child);

			if( target instanceof DynamicObject)
			{ 
				// NOTE: the 'name' of the method is the same as the function name
				//
				DynamicObject targetObj = (DynamicObject) target;
				
				try
				{
					value = targetObj.execDynamicMethod( functionName, args, scripter.env);
				}
				catch( RuntimeException exception)
				{
					// Runtime failures inside the dynamic method are rethrown as Rhino exceptions
					// so they surface as script errors.
					throw WrappedException.wrapException( exception);
				}
				
				// NOT_FOUND means this object lacks the method, so the walk continues instead of
				// returning.
				if( value != DynamicObject.NOT_FOUND)
				{
					/* 
					 * wrap the value and return it
					 */
					value = scripter.wrapDynamicResult( scope, value);
					break;
				}
			}
			
			/* 
			 * back up thru the JS runtime prototype chain, and when
			 * constructing also thru the parent scopes
			 */
			value = child.getPrototype();
			// The variable value is reused here as the next chain link, so it holds the call
			// result only after the break above.
			if( value != null)
				child = (Scriptable) value;
			else
			{
				if( construct == true)
				{
					value = child.getParentScope();
					if( value != null)
						child = (Scriptable) value;
					else
						throw TheScripter.notFunction( this);
				}
				else
					throw TheScripter.notFunction( this);
			}
		}
		return value;
	}
	
	//
	// Scriptable methods
	//
	
	/**
	 * Returns this object for a Scriptable or Function hint, otherwise its string form.
	 */
	public Object getDefaultValue(Class typeHint) {
		// Both Class objects are looked up on first use and then kept in the static fields.
		if( typeHint == (scriptableClass == null ? (scriptableClass = loadClass("org.mozilla.javascript.Scriptable")) : scriptableClass) || 
			typeHint == (functionClass == null ? (functionClass = loadClass("org.mozilla.javascript.Function")) : functionClass))
		{
			return this;
		}

		return toString();
	}
	
	/**
	 * An instanceof test against this function is always false.
	 */
	public boolean hasInstance(Scriptable instance) {
		return false;
	}
	

	public void setParentScope(Scriptable m) {
	}

	public Scriptable getParentScope() {
		return null;
	}

	public void setPrototype(Scriptable m) {
	}

	public Scriptable getPrototype() {
		return null;
	}

	public Object[] getIds() {
		return DynEnv.EMPTY_OBJECT_ARRAY;
	}

	public void delete(int index) {
	}

	public void delete(String name) {
	}

	public void put(int index, Scriptable start, Object value) {
		// Writes made directly on this object are dropped, so name, arity and length stay
		// read-only. Other targets receive the write only when this object does not claim the
		// property.
		if (start != this && !has(index, start))
			start.put(index, start, value);
	}

	public void put(String name, Scriptable start, Object value) {
		if (start != this && !has(name, start))
			start.put(name, start, value);
	}

	public Object get(int index, Scriptable start) {
		return NOT_FOUND;
	}

	public Object get(String name, Scriptable start) {
		int id = findSlotIndex(name);
		if (id >= 0)
			return getSpecialValue(id);
		return Scriptable.NOT_FOUND;
	}

	public boolean has(int index, Scriptable start) {
		return false;
	}

	public boolean has(String name, Scriptable start) {
		return findSlotIndex(name) >= 0;
	}

	public String getClassName() {
		return "DynamicFunction";
	}

	private static int findSlotIndex(String name) {
		int id = -1;
		String candidate = null;
		// The length picks the one possible candidate and equals confirms it. For example, "names"
		// has length 5, is compared with "arity", fails, and yields -1.
		switch( name.length()) {
			case 4:
				id = ID_NAME;
				candidate = "name";
				break;

			case 5:
				id = ID_ARITY;
				candidate = "arity";
				break;

			case 6:
				id = ID_LENGTH;
				candidate = "length";
				break;

			default:
				break;
		}
		return candidate != null && candidate.equals(name) ? id : -1;
	}
	
	public DynamicMethodWrap( String functionName, TheScripter scripter)
	{
		this.functionName = functionName;
		this.scripter = scripter;
	}

}
