/*
 * Gives scripts a history object over a WindowObj. The names back, forward and go are recognised
 * as methods and passed to the window's navigation calls, and any other name falls through to
 * DynamicList. The list items are the back-history entries that the storm's history manager holds
 * for the window's viewport id, read afresh on every call.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

public class HistoryObj extends DynamicList {
    //----------------------------------------------------------------------------
    // IDS
    //----------------------------------------------------------------------------

    // Id flags: 0x8000 property, 0x4000 method, 0x2000 getter, 0x1000 setter;
    // the low bits select the builtin.
    private static int builtinIdOf(String name) {
        int id = 0;
        String builtinName = null;
        // Switches on length to choose one candidate, then equals confirms it. "back" gives
        // 0x4000|1, while "bank", also of length 4, gives 0.
        switch(name.length()) {
         case 2:
             builtinName = "go";
             id = 0x4000 | 3;
             break;
         case 4:
             builtinName = "back";
             id = 0x4000 | 1;
             break;
         case 7:
             builtinName = "forward";
             id = 0x4000 | 2;
             break;
        }
        return builtinName != null && builtinName.equals(name) ? id : 0;
    }


    private static final int BACK = 1;
    private static final int FORWARD = 2;
    private static final int GO = 3;

    private int setById(int id, Object value, DynEnv env) {
        return 2;
    }

    private Object getById(int id) {
        return null;
    }

    private Object callById(int id, Object[] args, DynEnv env) {
        switch(id) {
         case BACK:
             back();
             break;
         case FORWARD:
             forward();
             break;
         case GO:
             // Reads args[0] and converts it with env.toInt, so go expects one argument.
             go(env.toInt(args[0]));
             break;
        }
        return VOID_MARK;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = builtinIdOf(name);
        // Every name builtinIdOf knows carries a method flag, so assigning to back, forward or go
        // returns 2 and stores nothing.
        if ( (id & 0x7000) != 0 ) {
            return 2;
        } else if ( (id & 0x8000) != 0 ) {
            return setById(id & ~0x8000, value, env);
        } else {
            return super.setDynamicValue(name, value, env);
        }
    }

    public Object getDynamicValue(String name) {
        int id = builtinIdOf(name);
        if ( (id & 0x7000) != 0 ) {
            // Reading a method name yields METHOD_MARK instead of a value.
            return METHOD_MARK;
        } else if ( (id & 0x8000) != 0 ) {
            return getById(id & ~0x8000);
        } else {
            return super.getDynamicValue(name);
        }
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = builtinIdOf(name);
        // For example, "go" gives 0x4003, and masking off 0x4000 leaves 3, which callById runs as
        // GO.
        if ( (id & 0x4000) != 0 ) {
            return callById(id & ~0x4000, args, env);
        } else if ( (id & 0x2000) != 0 ) {
            return getById(id & ~0x2000);
        } else if ( (id & 0x1000) != 0 ) {
            setById(id & ~0x1000, args[0], env);
            return VOID_MARK;
        } else  {
            return super.execDynamicMethod(name, args, env);
        }
    }

    //----------------------------------------------------------------------------
    // Specialized routines
    //----------------------------------------------------------------------------

    public void go(int delta) {
        // A negative delta steps back, a positive one steps forward, and zero does nothing; go(-2)
        // calls goBackSteps(2).
        if (delta < 0) {
            window.goBackSteps(-delta);
        } else if (delta > 0) {
            window.goForwardSteps(delta);
        }
    }

    public void back() {
        window.goBack();
    }

    public void forward() {
        window.goForward();
    }

    //----------------------------------------------------------------------------
    // Basics
    //----------------------------------------------------------------------------

    protected Object getItemByName(String _name) {
        return null;
    }

    protected Object getItemAt(int index) {
        // Fetched on each call, so the items follow navigation without any caching here.
        String[] backItems = window.storm.getHistoryManager().getBackHistory(window.viewport.getId());
        if (backItems == null) {
            return null;
        }
        // An index past the last entry gives null, as does a missing history.
        if (index > backItems.length - 1) {
            return null;
        }
        return backItems[index];
    }

    public int getLength() {
        String[] backItems = window.storm.getHistoryManager().getBackHistory(window.viewport.getId());
        // A null history counts as empty.
        if (backItems != null) {
            return backItems.length;
        }
        return 0;
    }

    final WindowObj window;

    public HistoryObj(WindowObj wobj) {
        window = wobj;
    }
}
