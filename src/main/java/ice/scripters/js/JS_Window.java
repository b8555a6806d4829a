/*
 * Exposes a WindowObj to Rhino as a Scriptable whose prototype is the parent window's wrap, so
 * lookups that fail here continue up the window chain. A name read tries the window's own slots,
 * then the top scope, then the window's fields, then its frames by field or frame name, and
 * finally the document wrap, stopping at the first result that is not NOT_FOUND. Writes whose
 * start object is another Scriptable and which name no member here are handed back to that start
 * object; otherwise they land on the window. Parent scope is always null and the scope and
 * prototype setters do nothing.
 */
package ice.scripters.js;

import ice.scripters.FramesList;
import ice.scripters.WindowObj;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * JS wrapper that provides a namespace for a WindowObj.
 */
public class JS_Window implements Wrapper, Scriptable {
	
	/**
	 * The wrapped window; unwrap returns it and every get, put, has and delete delegates to it.
	 */
	WindowObj window;
	/**
	 * Execution environment.
	 */
	TheScripter scripter;
	/**
	 * The parent's Wrap.
	 */
	JS_Window parentWindow;

	public String toString() {
		return this.window.toString();
	}

	public Object unwrap() {
		return(window);
	}

	public String getClassName() {
		return("Window");
	}

	/** 
	 * Return the Javascript 'default' value of the Object: the window's string 
	 * form for a null or String hint, TRUE for a Boolean hint, else an empty string.
	 */ 
	public Object getDefaultValue(java.lang.Class typeHint) {
		if (typeHint == null || typeHint == ScriptRuntime.StringClass) 
			return this.window.toString();

		if (typeHint == ScriptRuntime.BooleanClass) 
			return Boolean.TRUE;
		
		return "";
	}

	public Object[] getIds() {
		return(DynEnv.EMPTY_OBJECT_ARRAY);
	}

	public void setParentScope(org.mozilla.javascript.Scriptable m) {
		// nop
	}

	public org.mozilla.javascript.Scriptable getParentScope() { 
		return(null);
	}

	public void setPrototype(org.mozilla.javascript.Scriptable m) {
		// Nop
	}

	public org.mozilla.javascript.Scriptable getPrototype() {
		// Null for a window without a parent, since the constructor only sets parentWindow when
		// getParent returns one.
		return(this.parentWindow);
	}
   
	public void delete(int index) {
		window.deleteSlot( index);	
	}
	
	public void delete(String name) {
		// Clears the dynamic value by setting it to null before removing any slot of the same
		// name, so neither storage keeps the property.
		window.setDynamicValue( name, null, scripter.env);
		window.deleteSlot( name);	
	}
	
	public boolean hasInstance(org.mozilla.javascript.Scriptable value) {
		return(false);
	}

	public void put(int index, org.mozilla.javascript.Scriptable start, Object value) {
		boolean done = false;
		
		// A call reached through a prototype chain (start is not this) for an index the window
		// lacks is written to start, so the value lands on that object rather than on this window.
		if (this != start) {
			if (!this.window.hasSlot(index)) {
				start.put(index, start, value);
				done = true;
			}
		}
		
		if (!done) {
			this.window.setSlot(index, value, this.scripter.env);
		}
	}

	public void put(String name, org.mozilla.javascript.Scriptable start, Object value) {
		boolean done = false;
				
		if (this != start) {
			if (!this.hasMember(name)) {
				start.put(name, start, value);
				done = true;
			}
		}
		
		if (!done) {
			// try the dynamic value first, fall back to a slot
			if (this.window.setDynamicValue( name, value, scripter.env) != 1) {
				this.window.setSlot( name, value, this.scripter.env);
			}
		}
	}

	public Object get(int index, org.mozilla.javascript.Scriptable start) { 
		Object value = scripter.querySlot( this, this.window, index);
		
		if( value == Scriptable.NOT_FOUND) {
			// An index missing from the window falls back to the frames list, so index 0 can
			// resolve to the first frame.
			value = this.scripter.querySlot( this, this.window.getFrames(), index);
		}
		return(value);
	}

	public Object get(String name, org.mozilla.javascript.Scriptable start) {
		Object value;
		
		// Names that isFunctionName accepts skip the window's own slots and resolve from the top
		// scope onward.
		if( ScriptableWrapper.isFunctionName( name)) {
			value = Scriptable.NOT_FOUND;
		}
		else {
			value = scripter.querySlot( this, this.window, name);
		}
		
		if( value == Scriptable.NOT_FOUND) {
			// try to resolve using TOP
			Scriptable top = scripter.getTop();
			// The top scope is asked before the window's fields, so a top-level binding shadows a
			// window field of the same name.
			value = top.get( name, top);
			
			if( value == Scriptable.NOT_FOUND) {
				value = scripter.queryField( this, this.window, name);
				if( value == Scriptable.NOT_FOUND) {
					// check the frames
					value = getFrameProperty(name);
					if( value == Scriptable.NOT_FOUND) {
						// search the document; NOT_FOUND if no document is found
						value = getDocumentProperty(name);
					}
				}
			}
		}
		return(value);
	}

	public boolean has(int index, org.mozilla.javascript.Scriptable start) {
		return(this.window.hasSlot(index));
	}

	public boolean has(String name, org.mozilla.javascript.Scriptable start) {
		return(hasMember(name));
	}

	private boolean hasMember(String name) {
		// Standard names report present even when the window holds no value for them, which keeps
		// put on this window instead of redirecting to start.
		boolean result = TheScripter.isStandardName( name);
		if( result == false) {
			result = this.window.hasDynamicValue(name);
			
			if (result == false) {
				result = this.window.hasSlot(name);
			}
		}
		
		return(result);
	}
	
	/**
	 * Looks the property up on the wrap of the window's document.
	 */
	private Object getDocumentProperty(String name) {
		Object value = Scriptable.NOT_FOUND;

		org.mozilla.javascript.Scriptable wrap = getDocumentWrap();
		if( wrap != null) {
			value = wrap.get( name, wrap);
		}
		
		return(value);
	}

	private Object getFrameProperty(String name) {
		FramesList frames = this.window.getFrames();
		Object value = this.scripter.queryField(this, frames, name);
		
		if (value == Scriptable.NOT_FOUND) {
			// Only consulted when the frames list has no field of that name; a named frame is
			// returned as a wrap of its WindowObj.
			WindowObj item = frames.getFrameByName(name);
					
			if (item == null)
				value = Scriptable.NOT_FOUND;
			else 
				value = this.scripter.wrapDynamicResult(this, item);
		}		
		
		return(value);
	}
	
	private org.mozilla.javascript.Scriptable getDocumentWrap()	{	
		DynamicObject doc = getDocument();		
		org.mozilla.javascript.Scriptable wrap =  null;
		
		if( doc != null)
			wrap = this.scripter.getWrap(doc);
		return( wrap);
	}

	private DynamicObject getDocument() {
		DynamicObject doc = null;

		// A document value that is not a DynamicObject yields null, so getDocumentProperty returns
		// NOT_FOUND.
		Object value = this.window.getDynamicValue("document");

		if (value instanceof DynamicObject) {
			doc = (DynamicObject)value;
		}							
		
		return(doc);
	}
	
	/**
	 * @param wind 	is the 'window' that this wrapper will provide a namespace to.
	 * @param scripter	 the execution environment.
	 */
	public JS_Window(WindowObj wind, TheScripter scripter) {
		this.window = wind;
		this.scripter = scripter;
		// set the default prototype
		WindowObj parent = window.getParent();

		if (parent != null) {
			// The parent window's wrap becomes this wrap's prototype, linking the chain used when
			// a property is missing here.
			this.parentWindow = scripter.getWrap(parent);
		}
	}
}
