package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of element and attribute names. Element ids are the HTML 4.01 elements in
 * alphabetical order (0 is the document, 92 a text node); attribute ids are the HTML 4.01
 * attributes in alphabetical order, with 121 for the script "event" attribute. Namespace id 2 is
 * HTML, where names are case-insensitive and unknown tags get -1; namespace 0 is XML, where names
 * are case-sensitive and unknown tags get ids of their own. Unknown attribute names always get ids
 * of their own, so custom attributes stay apart.
 */
final class Names
{
	static final String XHTML_URI = "http://www.w3.org/1999/xhtml";

	/**
	 * The index of each name is its id, so an inserted name shifts every id after it. The 92
	 * checks below need "#text" to stay at 92.
	 */
	private static final String[] TAGS = {
		"#document",
		"a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
		"big", "blockquote", "body", "br", "button",
		"caption", "center", "cite", "code", "col", "colgroup", "dd", "del", "dfn", "dir",
		"div", "dl", "dt", "em", "fieldset", "font", "form", "frame", "frameset",
		"h1", "h2", "h3", "h4", "h5", "h6",
		"head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
		"label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
		"ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script",
		"select", "small", "span", "strike", "strong", "style", "sub", "sup",
		"table", "tbody", "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt",
		"u", "ul", "var",
		"#text"
	};

	/**
	 * The index is the id. Null entries hold ids that no name maps to, keeping "event" at its
	 * place after the last null.
	 */
	private static final String[] ATTRS = {
		null,
		"abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
		"archive", "axis",
		"background", "bgcolor", "border", "cellpadding", "cellspacing", "char", "charoff",
		"charset", "checked", "cite",
		"class", "classid", "clear", "code", "codebase", "codetype", "color", "cols",
		"colspan", "compact",
		"content", "coords", "data", "datetime", "declare", "defer", "dir", "disabled",
		"enctype", "face",
		"for", "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace",
		"http-equiv", "id",
		"ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
		"marginwidth", "maxlength", "media",
		"method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object",
		"onblur", "onchange", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress",
		"onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout", "onmouseover",
		"onmouseup", "onreset", "onselect", "onsubmit", "onunload",
		"profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme",
		"scope",
		"scrolling", "selected", "shape", "size", "span", "src", "standby", "start", "style",
		"summary",
		"tabindex", "target", "text", "title", "type", "usemap", "valign", "value",
		"valuetype", "version",
		"vlink", "vspace", "width",
		null,
		"event"
	};

	/** The registry; the code reaches it under each of these names. */
	static final Names instance = new Names();
	/**
	 * All these names point to the same object.
	 */
	static final Names registry = instance;
	static final Names table = instance;
	static final Names attributes = instance;
	static final Names tags = instance;

	/**
	 * Only the HTML names are here. XML tags use xmlTagIds, which starts empty.
	 */
	private final Hashtable tagIds = new Hashtable();
	private final Hashtable attrIds = new Hashtable();
	private final Hashtable xmlTagIds = new Hashtable();
	private final Vector tagNames = new Vector();
	private final Vector attrNames = new Vector();
	private final Vector attrNamespaces = new Vector();

	private Names()
	{
		for (int i = 0; i < TAGS.length; i++)
		{
			tagNames.addElement(TAGS[i]);
			// "#document" and "#text" are not found by name, so asking for them in namespace 2
			// gives -1.
			if (i != 0 && i != 92)
				tagIds.put(TAGS[i], Integer.valueOf(i));
		}
		Integer html = Integer.valueOf(2);
		for (int i = 0; i < ATTRS.length; i++)
		{
			attrNames.addElement(ATTRS[i]);
			attrNamespaces.addElement(html);
			if (ATTRS[i] != null)
				attrIds.put(ATTRS[i], Integer.valueOf(i));
		}
	}

	/**
	 * ASCII lower case; other characters are kept.
	 */
	static String lowerCase(String s)
	{
		int n = s.length();
		int i = 0;
		// When no character is an upper-case ASCII letter, the same string is returned without a
		// copy.
		while (i < n && (s.charAt(i) < 'A' || s.charAt(i) > 'Z'))
			i++;
		if (i == n)
			return s;
		char[] ch = s.toCharArray();
		for (; i < n; i++)
		{
			char c = ch[i];
			if (c >= 'A' && c <= 'Z')
				ch[i] = (char)(c + ('a' - 'A'));
		}
		return new String(ch);
	}

	/**
	 * -1 for a name unknown in namespace 2; in any other namespace an unknown name is registered
	 * and gets the next free id.
	 */
	synchronized int getTagId(int ns, String name)
	{
		// Any namespace other than 2, including the -1 from getNamespace, takes the XML path.
		if (ns == 2)
		{
			Integer id = (Integer)tagIds.get(lowerCase(name));
			return id == null ? -1 : id.intValue();
		}
		// HTML names are not in xmlTagIds, so "div" asked in namespace 0 gets a new id here rather
		// than the HTML one.
		Integer id = (Integer)xmlTagIds.get(name);
		if (id == null)
		{
			// Ids only grow and are never reused. The first registered tag gets TAGS.length.
			id = Integer.valueOf(tagNames.size());
			tagNames.addElement(name);
			xmlTagIds.put(name, id);
		}
		return id.intValue();
	}

	int getTagId(int ns, char[] ch, int off, int len)
	{
		return getTagId(ns, new String(ch, off, len));
	}

	synchronized String getTagName(int id)
	{
		// An unknown id gives null rather than an exception.
		if (id < 0 || id >= tagNames.size())
			return null;
		return (String)tagNames.elementAt(id);
	}

	/**
	 * 2 for the HTML elements, 0 for the document, text and registered tags.
	 */
	int getTagNamespaceId(int id)
	{
		// The text id 92 and every registered id at or above TAGS.length report namespace 0.
		return (id > 0 && id < 92) ? 2 : 0;
	}

	String getTagNamespaceURI(int id)
	{
		return namespaceURI(getTagNamespaceId(id));
	}

	synchronized int getNumTags()
	{
		return tagNames.size();
	}

	/**
	 * Known names keep their ids in every namespace (folded to lower case in namespace 2); an
	 * unknown name is registered with the namespace it was first asked in. Only a null name gives
	 * -1.
	 */
	synchronized int getAttrId(int ns, String name)
	{
		if (name == null)
			return -1;
		// Case is folded only in namespace 2. Elsewhere "ALT" is a new name apart from "alt".
		if (ns == 2)
			name = lowerCase(name);
		Integer id = (Integer)attrIds.get(name);
		if (id == null)
		{
			// A new attribute gets the next id after the built-in table and the attributes already
			// registered.
			id = Integer.valueOf(attrNames.size());
			attrNames.addElement(name);
			attrNamespaces.addElement(Integer.valueOf(ns));
			attrIds.put(name, id);
		}
		return id.intValue();
	}

	synchronized String getAttrName(int id)
	{
		if (id < 0 || id >= attrNames.size())
			return null;
		return (String)attrNames.elementAt(id);
	}

	synchronized int getAttrNamespaceId(int id)
	{
		// An unknown id gives -1, and namespaceURI turns that into null.
		if (id < 0 || id >= attrNamespaces.size())
			return -1;
		return ((Integer)attrNamespaces.elementAt(id)).intValue();
	}

	String getAttrNamespaceURI(int id)
	{
		return namespaceURI(getAttrNamespaceId(id));
	}

	/**
	 * 0 for no namespace, 2 for XHTML, -1 for any other URI.
	 */
	int getNamespace(String uri)
	{
		// A null or empty URI both mean no namespace.
		if (uri == null || uri.length() == 0)
			return 0;
		if (uri.equals(XHTML_URI))
			return 2;
		return -1;
	}

	private static String namespaceURI(int ns)
	{
		return ns == 2 ? XHTML_URI : null;
	}
}
