/*
 * Satisfies Rhino's SecuritySupport with fixed answers: no class is visible to scripts, no
 * security domain or defined class is returned, and the class context is ten null entries.
 */
package ice.scripters.js;

import org.mozilla.javascript.SecuritySupport;

public class JS_Security implements SecuritySupport {

	static String banner = "Javascript sucks!!!!!!";

	//------- Security laxing... ---------
	
	public boolean visibleToScripts( String className) {
		return false;
	}
	
	public Object getSecurityDomain(Class clazz) {
		return null;
	}

	public Class[] getClassContext() {  
		Class cl[] = new Class[ 10];

		return cl;
	}

	public Class defineClass(java.lang.String name, byte[] data, java.lang.Object staticDomain) {
		return null;
	}
}
