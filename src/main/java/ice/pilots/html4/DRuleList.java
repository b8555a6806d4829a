package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * Rule list kept in a growing array; list order is the rule order of the style sheet.
 */
public class DRuleList extends DynamicList implements CSSRuleList {
    private DCSSRule rules [];
    private int ruleCount;
    private int capacity = 16;

    String toCssText () {
	StringBuffer result = new StringBuffer ();

	for (int i = 0; i < ruleCount; ++i) {
	    result.append (rules [i].getCssText ());
	}

	return result.toString ();
    }

    void addRule (DCSSRule rule)  {
	if (this.ruleCount == this.capacity)  {
	    // Capacity doubles when full, so 16 becomes 32 on the 17th rule.
	    this.capacity *= 2;

	    DCSSRule newRules [] = new DCSSRule [this.capacity];
	    System.arraycopy (rules, 0, newRules, 0, this.ruleCount);
	    rules = newRules;
	}

	this.rules [this.ruleCount++] = rule;
    }

/*
 * Used to delete a rule from the stylesheet.
 * @param index The index within the style sheet's rule list of the 
 * rule to remove. An index out of range is ignored.
 */

    public void deleteRule (int index) {
	if ((index >= 0) && (index < ruleCount)) {
	    // Later rules move down one place to keep the order; out-of-range indexes change nothing.
	    for (int i = index; i < ruleCount-1; ++i) {
		rules [i] = rules [i+1];
	    }

	    // The freed last slot is cleared so the list no longer holds the removed rule.
	    rules [ruleCount-1] = null;
	    --ruleCount;
	}
    }

/*
 * Inserting rules is not supported; always returns 0.
 */

    public int insertRule (String rule, int index)  {
	return 0;
    }

    DRuleList () {
	ruleCount = 0;
	rules = new DCSSRule [capacity];
    }

    protected Object getItemByName (String name) { return null; }

/**
 * The number of <code>CSSRule</code>s in the list. The range of valid
 * child rule indices is <code>0</code> to <code>length-1</code> inclusive.
 */
    public int getLength ()  {
	return ruleCount;
    }

    protected Object getItemAt(int index) {
	return item (index);
    }

/**
 * Used to retrieve a CSS rule by ordinal index. The order in this 
 * collection represents the order of the rules in the CSS style sheet. If 
 * index is greater than or equal to the number of rules in the list, this 
 * returns <code>null</code>.
 * @param index Index into the collection
 * @return The style rule at the <code>index</code> position in the <code>CSSRuleList</code>, or <code>null</code> if that is not a valid index. 
 */
    public CSSRule item(int index) {
	// Indexes below 0 or at or past the length return null and do not throw.
	return ((index < 0) || (index >= ruleCount)) ? null : rules [index]; 
    }


// dynamic support

    private static final int INSERT_RULE_OP = 1; // method
    private static final int DELETE_RULE_OP = 2; // method

    /**
     * Only the two method names are known; bit 14 marks a callable method, and anything else gives
     * 0 and goes to the superclass.
     */
    private static int findMemberId (String name) {
	int memberID = 0;
	String memberName = null;

 	switch(name.length()) {

	case 10:
	    switch (name.charAt(0)) {
	    case 'd':
	        memberID = (1 << 14) | DELETE_RULE_OP;
		memberName = "deleteRule";
		break;
	    case 'i':
	        memberID = (1 << 14) | INSERT_RULE_OP;
		memberName = "insertRule";
		break;
	    }

	    break;
	}

	if ((memberName != null) && memberName.equals(name)) {
	    return memberID;
	}

	return 0;
    }

    private Object callMethod (int methodId, Object[] args, DynEnv env) {
	switch (methodId) {
	case INSERT_RULE_OP:
	    // The two-argument call reads args[0] and args[1] with no length check.
	    return DynEnv.wrapInt (insertRule (env.toStr (args [0]), 
			  env.toInt (args [1])));
	case DELETE_RULE_OP:
	    deleteRule (env.toInt (args [0]));
	    break;
	}

	return DynamicObject.VOID_MARK;
    }

    private int setProperty(int memberId, Object value, DynEnv env) {
	return 2;
    }


    private Object getProperty(int memberId) {
	return null;
    }

    public int setDynamicValue (String name,
				Object value, DynEnv env) {
	int f = findMemberId (name);

	// Both method names refuse assignment with 2 instead of reaching the superclass.
	if ((f & (7 << 12)) != 0) {
	    return 2;
	}

	if ((f & (1 << 15)) != 0) {
	    return setProperty (f & ~(1 << 15), value, env);
	}

	return super.setDynamicValue (name, value, env);
    }

    public Object
    getDynamicValue (String name) {
	int f = findMemberId (name);

	if ((f & (7 << 12)) != 0) {
	    return DynamicObject.METHOD_MARK;
	}

	if ((f & (1 << 15)) != 0) {
	    return getProperty (f & ~(1 << 15));
	}

	return super.getDynamicValue (name);
    }

    public Object
    execDynamicMethod(String name, Object [] args,
		      DynEnv env) {
	int f = findMemberId (name);

	if ((f & (1 << 14)) != 0) {
	    return callMethod (f & ~(1 << 14), args, env);
	}

	if ((f & (1 << 13)) != 0) {
	    return getProperty (f & ~(1 << 13));	    
	}

	if ((f & (1 << 12)) != 0) {
	    setProperty (f & ~(1 << 12), args [0], env);
	    return DynamicObject.VOID_MARK;
	}

	return super.execDynamicMethod (name, args, env);
    }
}
