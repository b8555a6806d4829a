/*
 * Holds a stylesheet media list as a Vector of strings and serves it both to the DOM MediaList
 * interface and to scripts. Script names resolve through lookupId to flagged codes, which
 * setDynamicValue, getDynamicValue and execDynamicMethod dispatch to setValueById, getValueById or
 * invokeMethod. Other names pass to DynamicList. cssText and mediaText are two names for the same
 * comma-joined text, and matchesMedium decides whether the list applies to a given medium.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

/**
 * A Media List is by default empty. Text given to
 * setMediaText is split on whitespace and commas,
 * with MediaList.item(n) being the token string.
 */
public class DMediaList extends DynamicList implements MediaList
{
    /**
     * Method ids and property ids reuse the values 1 and 2. They are told apart by the flag
     * lookupId adds: 0x4000 for methods and 0x8000 for properties.
     */
    private static final int APPEND_ID             = 2;
    private static final int DELETE_ID             = 1;
    private static final int CSS_TEXT_ID           = 2;
    private static final int MEDIA_TEXT_ID         = 1;
    // Maps a name to its id: 0x8000 marks a property, 0x2000 a getter,
    // 0x1000 a setter and 0x4000 a method; 0 means unknown.
    private static int lookupId(String name) {
	int     id   = 0;
	String  real = null;
	switch (name.length()) {
	case 6:
	    switch (name.charAt(0)) {
	    case 'a': real = "append"; id = 0x4002; break;
	    case 'd': real = "delete"; id = 0x4001; break;
	    } break;
	case 7: real = "cssText"; id = 0x8002; break;
	case 9: real = "mediaText"; id = 0x8001; break;
	case 10:
	    switch (name.charAt(0)) {
	    case 'g': real = "getCssText"; id = 0x2002; break;
	    case 's': real = "setCssText"; id = 0x1002; break;
	    } break;
	case 12:
	    switch (name.charAt(0)) {
	    case 'g': real = "getMediaText"; id = 0x2001; break;
	    case 's': real = "setMediaText"; id = 0x1001; break;
	    } break;
	}
	return (((real==null)||(!(real.equals(name)))) ? 0 : id);
    }
    /**
     * Both methods convert args[0] with toStr and return VOID_MARK. Any further arguments are
     * ignored.
     */
    private Object invokeMethod(int id, Object[] args, DynEnv env) {
	switch (id) {
	case APPEND_ID: {
		        String medium = env.toStr(args[0]);
			appendMedium(medium);
		   } break;
	case DELETE_ID: {
		        String medium = env.toStr(args[0]);
			deleteMedium(medium);
		   } break;
	default: break;
	}
	return DynamicObject.VOID_MARK;
    }
    private int setValueById(int id, Object v, DynEnv env) {
	switch (id) {
	case CSS_TEXT_ID: {
		        String cssText = env.toStr(v);
			setCssText(cssText);
		   } return 1;
	case MEDIA_TEXT_ID: {
		        String mediaText = env.toStr(v);
			setMediaText(mediaText);
		   } return 1;
	default:
	    return 2;
	}
    }
    private Object getValueById(int id) {
	switch (id) {
	case CSS_TEXT_ID: return getCssText();
	case MEDIA_TEXT_ID: return getMediaText();
	}
	return null;
    }
    public int setDynamicValue(String name, Object v, DynEnv env) {
	int f = lookupId(name);
	// The names of methods, getters and setters cannot be assigned and return 2, the same code
	// setValueById uses for an unknown id.
	if ((f&0x7000) != 0) { return 2; }
	if ((f&0x8000) != 0) { return setValueById(f&~0x8000, v, env); }
	return super.setDynamicValue(name, v, env);
    }
    public Object getDynamicValue(String name) {
	int f = lookupId(name);
	if ((f&0x7000) != 0) { return DynamicObject.METHOD_MARK; }
	if ((f&0x8000) != 0) { return getValueById(f&~0x8000); }
	return super.getDynamicValue(name);
    }
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
	int f = lookupId(name);
	// "append" has code 0x4002, so it goes to invokeMethod with id 2 = APPEND_ID. "getCssText" has
	// code 0x2002, and 0x2002 & ~0x2000 = 2 reads cssText.
	if ((f&0x4000) != 0) { return invokeMethod(f&~0x4000, args, env); }
	if ((f&0x2000) != 0) { return getValueById(f&~0x2000); }
	if ((f&0x1000) != 0) {
	    setValueById(f&~0x1000, args[0], env);
	    return DynamicObject.VOID_MARK;
	}
	return super.execDynamicMethod(name, args, env);
    }
    private Vector mediaItems;

    boolean matchesMedium(String medium) {
	// An empty list matches every medium. Otherwise "all" matches any medium, and other entries
	// must be equal, case included. For example ["screen", "print"] matches "print" but not
	// "Print".
	if (mediaItems.size() == 0) { return true; }
	for(int i = 0; i < mediaItems.size(); i++) {
	    String cand = (String) mediaItems.elementAt(i);
	    if (cand.equals("all") || cand.equals(medium)) {
		return true;
	    }
	}
	return false;
    }

    public void appendMedium(String string) {
        // Duplicates are kept, so appending "print" twice gives two entries.
        mediaItems.addElement(string);
    }
    public void deleteMedium(String medium) {
        // Vector.removeElement drops only the first equal entry and does nothing when none
        // matches.
        mediaItems.removeElement(medium);
    }
    protected Object getItemByName(String key) {
	return null;
    }
    protected Object getItemAt(int index) {
	return item(index);
    }
    public String item(int index) {
	// Vector.elementAt throws for an index outside 0 to getLength() - 1, and no null is returned
	// for such an index.
	return (String) mediaItems.elementAt(index);
    }
    public int getLength() {
	return mediaItems.size();
    }
    public void setCssText(String cssText) {setMediaText(cssText);}
    public String getCssText() {return getMediaText();}
    /**
     * Tokens replace the existing entries, so setting "screen,
     * print" on a list that holds "all" leaves two entries. A null value throws.
     */
    public void setMediaText(String value)  {
	// The tokenizer is built before the list is cleared, so a null value throws and leaves the
	// entries unchanged. Runs of delimiters yield no empty tokens, so "screen,, print" gives two
	// entries.
	StringTokenizer st = new StringTokenizer(value, " \t\n\r\f,");
	mediaItems.removeAllElements();
	while (st.hasMoreTokens()) {
	    mediaItems.addElement(st.nextToken());
	}
    }
    public String getMediaText() {
	// Entries are joined with ", ", so ["screen", "print"] gives "screen, print" and an empty list
	// gives "". Passing that text back to setMediaText restores the same entries.
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < mediaItems.size(); i++) {
	    sb.append(mediaItems.elementAt(i).toString());
	    if ( i < (mediaItems.size() - 1) ) {
		sb.append(", ");
	    }
	}
	return sb.toString();
    }
    public DMediaList() {
        super();
        mediaItems = new Vector();
    }
}
