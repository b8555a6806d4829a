/*
 * Serves scripts an empty plugin list. It reports length 0, returns null for every index or name
 * lookup, and answers refresh as a method whose call does nothing.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

final class PluginList extends DynamicList { 

    public Object item(int index) { 
        return null;
    }

    protected int getLength() { 
        return 0;
    }

    protected Object getItemAt(int index) { 
        return null;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv) {
		// The whole argument array goes to DynEnv.toBoolean to form the reload flag, and refresh
		// itself ignores it.
		if ("refresh".equals(name)) {
			refresh(dynEnv.toBoolean(args));
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, dynEnv);
	}

    public Object getDynamicValue(String name) {
		if ("refresh".equals(name)) {
			return DynamicObject.METHOD_MARK;
		}
		return super.getDynamicValue(name);
	}

    protected Object getItemByName(String name) { 
        return null;
    }

    public void refresh(boolean reload) { 
    }

    public String toString()  { 
        StringBuffer sb = new StringBuffer();
        sb.append("[Plugin list: ").append(getLength()).append("]");
        return String.valueOf(sb);
    }
}
