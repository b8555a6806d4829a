/*
 * Builds a DOM tree from parser callbacks. elementAttribute buffers each attribute, and
 * startElement then consumes the buffer to create an element. characters and ignorableWhitespace
 * collect text, which becomes a text node before the next tag or at the end, and endElement closes
 * the matching open element. Placement goes through an HtmlTreeBuilder, while the builder itself
 * tracks namespace bindings on two stacks scoped to the elements that declared them, plus the open
 * form, pre and raw modes, and script state. The build also loads style sheets, runs scripts,
 * applies base URL, cookies and colors, and restarts on a charset switch; endDocument attaches
 * deferred event scripts.
 */
package ice.pilots.html4;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.Vector;

// DOM Level 2 ProtoDocument Builder
//
public final class DOMBuilder implements ParserHandler
{
	/**
	 * One namespace binding: prefix is null for default bindings, and scopeNode stays null until
	 * the declaring element exists, after which the binding is popped when that element closes.
	 */
	static class NSEntry
	{
		String prefix;
		int namespaceId;
		DNode scopeNode;

		NSEntry(DNode sNode, int nsId, String pfx)
		{
			this.scopeNode = sNode;
			this.namespaceId = nsId;
			prefix = pfx;
		}
	}

	private DNode currentNode = null;
	private DNode rootNode;
	private DDocument document;
	/**
	 * Parallel buffers for the attributes of the next start tag, filled by elementAttribute and
	 * read and then reset by startElement; they start at 1000 slots and double when full.
	 */
	private int[] attrIds = new int[1000];
	private String[] attrNames = new String[1000];
	private String[] attrValues = new String[1000];
	private int attrCount = 0;
	/**
	 * Set when an attribute has a prefix or starts with xml, so startElement scans for xmlns
	 * declarations and resolves prefixed attribute names only when needed.
	 */
	private boolean hasNamespaceDecl = false;
	private ThePilot pilot;
	private Stack prefixNsStack = new Stack();
	private Stack defaultNsStack = new Stack();
	private int currentNamespace = 0;
	private HtmlTreeBuilder treeBuilder;
	private String xslHref;
	/**
	 * Deferred event scripts, stored as flat triplets of target name, event name and script text,
	 * and applied in endDocument once element ids can be looked up.
	 */
	private Vector pendingAttrs = new Vector();
	/**
	 * Limits charset handling to the first charset meta tag; it is set before the switch is tried,
	 * so a failed switch still blocks later ones.
	 */
	private boolean encodingChanged = false;

	public boolean isEncodingChanged()
	{
		return encodingChanged;
	}

	public void setEncodingChanged(boolean val)
	{
		encodingChanged = val;
	}

	/**
	 * Searches from the top so the innermost binding of a prefix wins; returns -1 when the prefix
	 * is unbound.
	 */
	private final int findNamespace(String prefix)
	{
		for (int i = prefixNsStack.size() - 1; i >= 0; i--)
		{
			NSEntry se = (NSEntry)prefixNsStack.elementAt(i);
			if (se.prefix.equals(prefix))
				return se.namespaceId;
		}
		return -1;
	}

	private DFormElement currentForm;

	private final void popNamespaces(DNode from, DNode to)
	{
		// Pops the bindings of every node on the path from the closed node up to, but not
		// including, the new current node.
		for (; from != null && from != to; from = from.getParentDNode())
			popScope(from);
		updateCurrentNamespace();
	}

	// Pops the entries on top of both stacks that are scoped to the given node.
	private final void popScope(DNode scope)
	{
		while (!prefixNsStack.empty()
				&& ((NSEntry)prefixNsStack.peek()).scopeNode == scope)
			prefixNsStack.pop();
		while (!defaultNsStack.empty()
				&& ((NSEntry)defaultNsStack.peek()).scopeNode == scope)
			defaultNsStack.pop();
	}

	// The default namespace is the innermost default binding, else the document mode.
	private final void updateCurrentNamespace()
	{
		if (defaultNsStack.empty())
			currentNamespace = document.mode;
		else
			currentNamespace = ((NSEntry)defaultNsStack.peek()).namespaceId;
	}

	/**
	 * Drops bindings declared on an element that was not created, then recomputes the default
	 * namespace.
	 */
	private final void dropPendingNamespaces()
	{
		// Entries pushed for the current start tag still have a null scope, so popping the null
		// scope removes them.
		popScope(null);
		updateCurrentNamespace();
	}

	/**
	 * A null type is treated as CSS; text/xsl only records the href, and other types are ignored.
	 * Any failure while fetching or parsing yields null and adds nothing to the document.
	 */
	final DStyleSheet loadStyleSheet(HtmlParser parser, String styleUrl,
			String styleType, String media, String title, DNode link)
	{
		// check if this rule is css
		if (styleType != null)
		{
			if (styleType.equalsIgnoreCase("text/xsl"))
			{
				xslHref = styleUrl;
				return null;
			}
			else if (!styleType.equalsIgnoreCase("text/css"))
				return null;
		}
		try
		{
			URL uu = document.resolveURL(styleUrl);

			String cssText = readUrlText(parser, uu);

			// parse css
			DStyleSheet ss = DOM.getInstance().createDStyleSheet(document.mode,
					link, null, null);
			ss.setHref(uu.toExternalForm());
			if (link != null)
				ss.setTitle(title);

			if (media != null)
				ss.getMedia().setMediaText(media);

			CSSBuilder builder = new CSSBuilder();
			builder.build(ss, new StringReader(cssText), uu);

			document.addStyleSheet(ss);
			return ss;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Decodes with the parser's encoding when HtmlParser.createReader gives a reader, otherwise
	 * with the platform default, and reads the whole stream into memory.
	 */
	final String readUrlText(HtmlParser parser, URL uu) throws IOException
	{
		URLConnection conn = uu.openConnection();
		InputStream in = conn.getInputStream();
		Reader reader = null;
		String enc = parser.getEncoding();
		if (enc != null)
			reader = HtmlParser.createReader(in, enc);
		if (reader == null)
			reader = new InputStreamReader(in);

		// read text into buffer
		char[] buf = new char[2048];
		int count = 0;
		for (int read = reader
				.read(buf, count, buf.length - count); read > 0; read = reader
				.read(buf, count, buf.length - count))
		{
			count += read;
			// The buffer doubles whenever a read fills it (for example 2048 to 4096), so the next
			// read always has space; the loop ends on the first read that returns 0 or -1.
			if (count == buf.length)
			{
				char[] nb = new char[buf.length * 2];
				System.arraycopy(buf, 0, nb, 0, buf.length);
				buf = nb;
			}
		}
		reader.close();

		return new String(buf, 0, count);
	}

	// *********************************************************************//
	//
	// Content processing
	//
	// *********************************************************************//

	//
	// Text processing
	//

	private char[] textBuffer = new char[2048];
	private int textLength = 0;

	/**
	 * Used for pre content: \f becomes a newline, the pairs \r\n and \n\r collapse to one newline,
	 * a lone \r becomes a newline and tabs become spaces; a pair split across two calls is not
	 * merged.
	 */
	private final void appendText(char[] ch, int start, int length)
	{
		// Grows to the first doubling that fits: a capacity of 2048 holding 2000 chars with 3000
		// incoming gives 8192.
		if (textLength + length >= textBuffer.length)
		{
			int ts = textBuffer.length * 2;
			while ((textLength + length) > ts)
				ts *= 2;
			char[] nb = new char[ts];
			System.arraycopy(textBuffer, 0, nb, 0, textLength);
			textBuffer = nb;
		}

		int e = textLength;
		for (int i = start; i < start + length; i++)
		{
			char c = ch[i];
			if (c == '\f')
			{
				c = '\n';
			}
			else if (c == '\n')
			{
				if (i < start + length - 1 && ch[i + 1] == '\r')
					i++; // unix-win sequence is single newline
			}
			else if (c == '\r')
			{
				if (i < start + length - 1 && ch[i + 1] == '\n')
					i++; // mac-win sequence is single newline
				c = '\n';
			}
			else if (c == '\t')
			{
				c = ' ';
			}
			// Drops a newline only when it would be the first buffered character right after the
			// pre start, so "\r\nabc" becomes "abc"; the flag clears after the first character
			// either way.
			if (skipLeadingNewline && e == 0 && c == '\n')
			{
			}
			else
				textBuffer[e++] = c;
			skipLeadingNewline = false;
		}
		textLength = e;
	}

	/**
	 * Same normalization for raw elements, with its own leading-newline flag so that pre and raw
	 * handling do not interfere.
	 */
	private final void appendRawText(char[] ch, int start, int length)
	{
		if (textLength + length >= textBuffer.length)
		{
			int ts = textBuffer.length * 2;
			while ((textLength + length) > ts)
				ts *= 2;
			char nb[] = new char[ts];
			System.arraycopy(textBuffer, 0, nb, 0, textLength);
			textBuffer = nb;
		}
		int e = textLength;
		for (int i = start; i < start + length; i++)
		{
			char c = ch[i];
			if (c == '\f')
			{
				c = '\n';
			}
			else if (c == '\n')
			{ // eat up all \n\r sequences
				if (i < start + length - 1 && ch[i + 1] == '\r')
					i++;
			}
			else if (c == '\r')
			{ // eat up all \r\n sequences
				if (i < start + length - 1 && ch[i + 1] == '\n')
					i++;
				c = '\n';
			}
			else if (c == '\t')
			{
				c = ' ';
			}
			if (skipLeadingNewlineRaw && e == 0 && c == '\n')
			{
			}
			else
				textBuffer[e++] = c;
			skipLeadingNewlineRaw = false;
		}
		textLength = e;
	}

	private final void appendSpace()
	{
		if ((textLength + 1) >= textBuffer.length)
		{
			char nb[] = new char[textBuffer.length * 2];
			System.arraycopy(textBuffer, 0, nb, 0, textLength);
			textBuffer = nb;
		}
		textBuffer[textLength] = ' ';
		textLength++;
	}

	/**
	 * Copies character data as is; unlike whitespace, it gets no newline or tab conversion.
	 */
	private final void appendChars(char ch[], int start, int length)
	{
		if ((textLength + length) >= textBuffer.length)
		{
			int ts = textBuffer.length * 2;
			while ((textLength + length) > ts)
				ts *= 2;
			char nb[] = new char[ts];
			System.arraycopy(textBuffer, 0, nb, 0, textLength);
			textBuffer = nb;
		}
		System.arraycopy(ch, start, textBuffer, textLength, length);
		textLength += length;
	}

	private boolean spaceEmitted = false;

	/**
	 * Called before every tag and at the end; the text node keeps its whitespace inside a raw or
	 * pre element. insertNode may return a different current node, and that node is what the
	 * checks below inspect.
	 */
	private final void flushText()
	{
		// adjust tree
		DTextNode t = document.newTextNode(textBuffer, 0, textLength,
				inRawElement || inPreElement);
		currentNode = treeBuilder.insertNode(currentNode, t);

		// special handling for style, script
		textLength = 0;
		if (currentNode instanceof DElement)
		{
			DElement ee = (DElement)currentNode;
			// For the element kinds that startElement puts into style or script mode, the flushed
			// text feeds an embedded style sheet resolved against the document base, or the script
			// buffer; CSS errors are ignored.
			if (ee.nameId == 76)
			{
				try
				{
					DStyleSheet ss = DOM.getInstance().createDStyleSheet(
							document.mode, ee, null, null);

					CSSBuilder builder = new CSSBuilder();
					Reader reader = new CharArrayReader(t.chars);
					builder.build(ss, reader, document.resolveURL(""));

					document.addStyleSheet(ss);
				}
				catch (Exception e)
				{
				}
			}
			else if (ee.nameId == 70)
				scriptBuffer.append(t.getNodeValue());
		}
	}

	/**
	 * Returns the pending text and empties the buffer without creating a node.
	 */
	String takeText()
	{
		String ret = new String(textBuffer, 0, textLength);
		textLength = 0;
		return ret;
	}

	//
	// Script processing
	//
	private StringBuffer scriptBuffer = null;
	private boolean skipLeadingNewline = false;
	private boolean inPreElement = false;
	private boolean skipLeadingNewlineRaw = false;
	private boolean inRawElement = false;

	private String scriptName;
	private String scriptEvent;
	private String scriptType = null;

	//
	// Input tracking
	//
	private String contentLength = null;

	//
	// ParserHandler interface
	//
	public void endElement(HtmlParser parser, char[] ch, int start, int length,
			int namespaceEnd)
	{
		// Text before the end tag becomes a node while its parent is still current.
		if (textLength > 0)
			flushText();
		int defaultNamespace = currentNamespace;
		if (namespaceEnd > 0)
		{
			// namespaceEnd counts the colon, so the prefix is the first namespaceEnd - 1
			// characters; an unbound prefix makes the end tag ignored.
			int nsId = findNamespace(new String(ch, start, namespaceEnd - 1));
			if (nsId < 0)
				return;
			defaultNamespace = nsId;
		}

		// no synthetic tags for ends
		//
		int nameId = Names.registry.getTagId(defaultNamespace, ch, start
				+ namespaceEnd, length - namespaceEnd);
		// When the tree builder holds a result node, this end tag only clears it and closes
		// nothing.
		if (nameId == 86)
		{
			if (treeBuilder.resultNode != null)
			{
				treeBuilder.resultNode = null;
				return;
			}
		}

		if (nameId < 0)
			return;

		String script = null;

		// Per-tag work happens before the tree is adjusted; only script evaluation waits until
		// after the element is closed.
		switch (nameId)
		{
		case 86 :
			if (pilot != null)
				pilot.getPilotContext().firePropertyChange("title", null,
						document.getTitle());
			break;
		case 32 :
			currentForm = null;
			break;
		case 70 :
			if (pilot != null && scriptBuffer != null)
			{
				script = scriptBuffer.toString();
				scriptBuffer = null;
				// Scripts with both a name and an event attribute are not run here; they are
				// queued for endDocument to attach as event handlers.
				if (scriptName != null && scriptEvent != null)
				{
					pendingAttrs.addElement(scriptName);
					pendingAttrs.addElement(scriptEvent);
					pendingAttrs.addElement(script);
					script = null;
				}
			}
			break;
		// record rendering sensitive state changes
		case 66 :
			inPreElement = false;
			break;
		case 43 :
			// In document mode 2 this end tag leaves the element open.
			if (document.mode == 2)
				return;
			break;
		case 45 :
			DElement obj = (DElement)currentNode;
			break;
		case 5 :
			if (currentNode != null && currentNode instanceof DAppletElement)
			{
				((DAppletElement)currentNode).markReady();
				// Bumping modCount makes every DNodeList on this document rebuild on its next
				// access.
				document.modCount++;
			}
			break;
		case 82 :
			inRawElement = false;
			break;
		}

		// adjust tree
		DNode prevNode = null;

		// Walks up from the current node, skipping non-elements and synthetic elements. The first
		// element that matches, directly or as a complementary pair, is closed together with
		// everything open inside it. The walk stops with nothing closed once isInScope says the
		// tag cannot close past this node.
		for (DNode newNode = currentNode; newNode != null; newNode = newNode
				.getParentDNode())
		{

			if (!(newNode instanceof DElement))
				continue;
			DElement ee = (DElement)newNode;

			if (ee.getSynthetic())
				continue;

			// explicit end
			if (ee.nameId == nameId
					|| treeBuilder.isComplementaryPair(ee, nameId))
			{
				prevNode = currentNode;
				currentNode = ee.getParentDNode();
				popNamespaces(prevNode, currentNode);
				break;
			}

			// look for necessary implicit ends
			if (!treeBuilder.isInScope(newNode, nameId))
				break;
		}

		// The script runs after the tree is adjusted. A trailing "-->" from comment-wrapped code
		// is cut, and any content the script writes is passed back to the parser before this
		// callback returns.
		if (script != null)
		{
			script = script.trim();
			if (script.endsWith("-->"))
				script = script.substring(0, script.length() - 3);
			if (pilot != null)
			{
				pilot.evalScript(scriptType, script, null);
				StringBuffer scriptResults = pilot.takeGeneratedContent();
				if (scriptResults != null)
				{
					// process synchronously
					parser.processGeneratedContent(scriptResults);
				}
			}
		}

	}

	/**
	 * namespaceEnd > 0 means a prefixed name; names longer than three characters that start with
	 * xml also mark a possible namespace declaration.
	 */
	public void elementAttribute(char[] ch, int start, int nameLength,
			int namespaceEnd, int valStart, int valLength
							 )
	{
		if (namespaceEnd > 0)
			hasNamespaceDecl = true;
		else if ((nameLength > 3) && (ch[start] == 'x') && (ch[start + 1] == 'm') && (ch[start + 2] == 'l'))
		{				
	    hasNamespaceDecl = true;  
		}
		String aName = new String(ch, start, nameLength);
		String aValue = new String(ch, valStart, valLength);

		// A value attribute whose value range starts at the same offset as its name is not
		// recorded.
		if (start == valStart && aName.equalsIgnoreCase("value"))
		  return;

		// Grows all three arrays together by doubling, keeping their indexes aligned.
		if (attrCount >= attrNames.length)
		{
			int ns = attrNames.length * 2;
			int[] nIds = new int[ns];
			String[] nNames = new String[ns];
			String[] nValues = new String[ns];
			System.arraycopy(attrIds, 0, nIds, 0, attrIds.length);
			System.arraycopy(attrNames, 0, nNames, 0, attrNames.length);
			System.arraycopy(attrValues, 0, nValues, 0, attrValues.length);
			attrIds = nIds;
			attrNames = nNames;
			attrValues = nValues;
		}

		attrNames[attrCount] = aName;
		attrValues[attrCount] = aValue;
		attrCount++;		
	}

	public void startElement(HtmlParser parser, char[] ch, int start, int length,
			int namespaceEnd, boolean empty)
	{

		// finish text node
		if (textLength > 0)
			flushText();

		// Declarations such as DOCTYPE produce no node and discard their attributes.
		if (ch[start] == '!') { //<!DOCTYPE> 
		attrCount = 0;
		return;
		}

		// invoke any stylesheet directives first
		if (ch[start] == '?')
		{
			// optimize rare case
			if (new String(ch, start + 1, length - 1)
					.equalsIgnoreCase("xml-stylesheet"))
			{
				String href = null;
				String styleType = null;
				String media = null;
				for (int i = 0; i < attrCount; i++)
				{
					if (attrNames[i].equals("href"))
						href = attrValues[i];
					else if (attrNames[i].equals("type"))
						styleType = attrValues[i];
					else if (attrNames[i].equals("media"))
						media = attrValues[i];
				}
				if (href != null)
					loadStyleSheet(parser, href, styleType, media, null, document);
			}
			attrCount = 0;
			return;
		}

		// extract namespace decl
		if (hasNamespaceDecl)
		{
			// Bindings pushed here keep a null scope until the element is created below; namespace
			// URIs the registry does not know (id below 0) are skipped.
			for (int i = 0; i < attrCount; i++)
			{
				String an = attrNames[i];
				if (an.startsWith("xmlns"))
				{
					int ci = an.indexOf(':');
					if (ci < 0)
					{
						// replace current namespace
						int nsId = Names.registry.getNamespace(attrValues[i]);
						if (nsId >= 0)
						{
							currentNamespace = nsId;
							NSEntry se = new NSEntry(null, currentNamespace,
									null);
							defaultNsStack.push(se);
						}
					}
					else
					{
						// update prefix mapping
						int nsId = Names.registry.getNamespace(attrValues[i]);
						if (nsId >= 0)
						{
							NSEntry se = new NSEntry(null, nsId, an
									.substring(ci + 1));
							prefixNsStack.push(se);
						}
					}

				}
			}
		}

		// update namespace for given element
		int defaultNamespace = currentNamespace;
		if (namespaceEnd > 0)
		{
			int nsId = findNamespace(new String(ch, start, namespaceEnd - 1));
			if (nsId < 0)
			{
				// Each early return from here resets the attribute buffer and the declaration flag
				// and drops the bindings pushed for this tag, so nothing carries into the next
				// element.
				dropPendingNamespaces();
				hasNamespaceDecl = false;
				attrCount = 0;
				return;
			}
			defaultNamespace = nsId;
		}

		// start tag
		int nameId = Names.registry.getTagId(defaultNamespace, ch, start
				+ namespaceEnd, length - namespaceEnd);

		if (nameId < 0)
		{
			dropPendingNamespaces();
			hasNamespaceDecl = false;
			attrCount = 0;
			return;
		}

		// Marks a space as already emitted, so whitespace right after this element adds no space.
		if (nameId == 14)
			spaceEmitted = true;

		// nested forms are ignored
		if (nameId == 32 && currentForm != null)
		{
			dropPendingNamespaces();
			hasNamespaceDecl = false;
			attrCount = 0;
			return;
		}

		// insert new node
		DElement newNode = document.newElement(nameId);
		// maybe this should go into newElement
		if (namespaceEnd > 0)
			newNode.qualifiedName = new String(ch, start, length);

		// adjust namespace
		if (hasNamespaceDecl)
		{
			hasNamespaceDecl = false;
			// set scope for newly added namesspaces
			for (int i = defaultNsStack.size() - 1; i >= 0; i--)
			{
				NSEntry se = (NSEntry)defaultNsStack.elementAt(i);
				if (se.scopeNode != null)
					break;
				se.scopeNode = newNode;
			}
			for (int i = prefixNsStack.size() - 1; i >= 0; i--)
			{
				NSEntry se = (NSEntry)prefixNsStack.elementAt(i);
				if (se.scopeNode != null)
					break;
				se.scopeNode = newNode;
			}
			int savedAttrCount = 0;
			for (int i = 0; i < attrCount; i++)
			{
				String an = attrNames[i];
				int ci = an.indexOf(':');
				if (ci < 0)
				{
					attrIds[savedAttrCount] = Names.registry.getAttrId(
							defaultNamespace, an);
				}
				else
				{
					// A prefix that resolves to no namespace falls back to the element's
					// namespace.
					int nsId = defaultNamespace;
					// maybe save prefixes?
					String nsPrefix = an.substring(0, ci);
					String attName = an.substring(ci + 1);
					ci = findNamespace(nsPrefix);
					if (ci >= 0)
						nsId = ci;
					attrIds[savedAttrCount] = Names.registry.getAttrId(nsId,
							attName);
				}
				if (savedAttrCount != i)
					attrValues[savedAttrCount] = attrValues[i];
				savedAttrCount++;
			}
			attrCount = savedAttrCount;
		}
		else {
			for (int i = 0; i < attrCount; i++)
			{
				attrIds[i] = Names.registry.getAttrId(defaultNamespace, attrNames[i]);
			}
		}

		// Only ids and values reach the element; attribute names are not passed on.
		newNode.initAttributes(attrIds, attrValues, attrCount);
		attrCount = 0;

		// adjust tree
		currentNode = treeBuilder.insertNode(currentNode, newNode);

		// A self-closed tag is closed at once if the tree builder left it current.
		if (empty && currentNode != null
				&& currentNode.getNameId() == nameId)
			currentNode = currentNode.getParentDNode();

		// If newNode is not current, the bindings scoped to it and to closed ancestors up to the
		// current node are popped now, because no end tag will pop them.
		if (currentNode != newNode)
			popNamespaces(newNode, currentNode);

		String val;
		// handle special tags
		switch (nameId)
		{
		// Resolves the new base against the current base before storing it, and records the
		// default target.
		case 8 :
			val = newNode.getAttributeById(46);
			String tg = newNode.getAttributeById(108);
			if (val != null)
				document.setBaseURL(document.resolveURL(val));
			if (tg != null)
				document.setTarget(tg);
			break;
		case 32 :
			currentForm = (DFormElement)newNode;
			break;
		case 34 :
			document.building = true;
			break;
		case 54 :
			// check for style sheet
			String sheetName = newNode.getAttributeById(90);
			String sheetUrl = newNode.getAttributeById(46);
			if (sheetName != null && sheetUrl != null
					&& sheetName.equalsIgnoreCase("stylesheet"))
			{
				String sheetType = newNode.getAttributeById(111);
				String media = newNode.getAttributeById(60);
				String title = newNode.getAttributeById(110);

				loadStyleSheet(parser, sheetUrl, sheetType, media, title, newNode);
			}
			break;
		case 57 :
			String name = newNode.getAttributeById(49);
			String content = newNode.getAttributeById(31);
			if (name != null && content != null)
			{
				// For content "text/html; charset=utf-8", charset is found at 11 and the encoding
				// is "utf-8"; a charset at index 0 is not matched, because the test needs a
				// position above 0.
				int ci;
				if (name.equalsIgnoreCase("content-type")
						&& (ci = content.toLowerCase().indexOf("charset")) > 0
						&& !encodingChanged)
				{
					encodingChanged = true; // prevent duplicated encoding
					// changes
					int ie = content.indexOf('=', ci);
					if (ie > 0)
					{
						String newEncoding = content.substring(ie + 1).trim();
						// On a successful switch the document is cleared and building restarts
						// through startDocument, and the rest of this element's handling is
						// skipped.
						if (parser.changeEncoding(newEncoding)) // encoding changed?
						{  
							document.reset();
							document.setDefaultCharset(newEncoding);
							
							this.startDocument();
							return;
						}
					}
				} else if (name.equalsIgnoreCase("set-cookie")) 
				document.setCookie(content);
				
			}
			break;
		case 70 :
			// The script state set here is read by flushText and endElement; scriptType defaults
			// to ECMAScript.
			scriptType = newNode.getAttributeById(54);
      if (scriptType == null)
        scriptType = "ECMAScript";
			scriptEvent = newNode.getAttributeById(121);
			scriptName = newNode.getAttributeById(41);
			scriptBuffer = new StringBuffer();
			// External source is fetched synchronously and goes ahead of any inline text; a failed
			// fetch leaves the buffer empty.
			String scriptLoc = newNode.getAttributeById(102);
			if (scriptLoc != null)
			{
				try
				{
					URL uu = document.resolveURL(scriptLoc);
					String scriptText = readUrlText(parser, uu);
					if (scriptText != null)
						scriptBuffer.append(scriptText);
				}					
				catch (Exception ex)
				{
				}
			}
			// A self-closed script gets no end tag, so it is run or queued here under the same
			// rules as in endElement.
			if (empty)
			{
				String script = scriptBuffer.toString();
				scriptBuffer = null;
				if (scriptName != null && scriptEvent != null)
				{
					pendingAttrs.addElement(scriptName);
					pendingAttrs.addElement(scriptEvent);
					pendingAttrs.addElement(script);
				}
				else if (pilot != null)
					pilot.evalScript(scriptType, script, null);
			}
			else
			{ // parse in raw mode
				// Otherwise the parser reads the body raw until the end tag.
				parser.enterScriptMode();
			}
			break;
		case 66 :
			inPreElement = true;
			// skip any newline chars
			skipLeadingNewline = true;
			break;
		// Falls through so this element is also registered as a form control.
		case 82 :
			inRawElement = true;
			// skip any newline chars
			skipLeadingNewlineRaw = true;
			// fall through to form control handling
		case 71 :
		case 15 :
		case 47 :
			if (currentForm != null)
			{
				currentForm.addFormControl(newNode);
				// insert the form if its not in tree yet
				if (currentForm.getParentNode() == null)
				{
					if (newNode.getParentNode() != null)
						newNode.getParentNode().insertBefore(currentForm,
								newNode);
				}
			}
			break;
		case 13 :
			// Document colors come straight from attributes; an absent attribute passes null.
			newNode.doc.setLinkColor(newNode.getAttributeById(55));
			newNode.doc.setVlinkColor(newNode.getAttributeById(117));
			newNode.doc.setAlinkColor(newNode.getAttributeById(7));
			newNode.doc.setBgColor(newNode.getAttributeById(12));
			newNode.doc.setFgColor(newNode.getAttributeById(109));
			break;
		case 76 :
			// load style sheets
			parser.enterStyleMode();
			break;
		}
	}

	/**
	 * Clearing spaceEmitted lets the next whitespace run emit one space.
	 */
	public void characters(char[] ch, int start, int length)
	{
		appendChars(ch, start, length);
		spaceEmitted = false;
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
	{

		// very complex issue
		// essentially reduce consecutive space sequence to single space
		// deciding where to add a new space is more complicated

		if (!inRawElement && !inPreElement)
		{
			// Outside pre and raw, a whitespace run yields at most one space. At the start of a
			// text node the space is kept only when isBlankPrefix allows it, but the run is marked
			// as emitted either way.
			if (!spaceEmitted)
			{
				if (textLength > 0)
				{ // append to previous
					appendSpace();
					spaceEmitted = true;
				}
				else
				{
					if (treeBuilder.isBlankPrefix(currentNode))
						appendSpace();
					spaceEmitted = true;
				}
			}
		}
		else
		{
			// Inside pre or raw elements whitespace is kept, with newlines normalized.
			if (inPreElement)
				appendText(ch, start, length);
			else
				appendRawText(ch, start, length);
		}
	}

	public void endDocument()
	{
		// flush outstanding text
		if (textLength > 0)
			flushText();

		// cleanup state	
		currentNode = null;
		currentForm = null;
		treeBuilder = null;
		prefixNsStack.removeAllElements();
		defaultNsStack.removeAllElements();

		// Each queued triplet becomes an attribute value on its target: document and window map to
		// the body, other names are looked up as ids, and targets that are not found are skipped.
		for (int i = 0; i < pendingAttrs.size(); i += 3)
		{
			String script = (String)pendingAttrs.elementAt(i);
			String event = (String)pendingAttrs.elementAt(i + 1);
			String value = (String)pendingAttrs.elementAt(i + 2);
			DNode node = null;

			if (script.equals("document") || script.equals("window"))
				node = document.getDocumentBody();
			else  // try to look up element id
				node = (DNode)document.getElementById(script);
			
			if (node != null) {
				node.setAttrValue(Names.registry.getAttrId(2,event), value, false);
			}						
		}
		pendingAttrs.removeAllElements();
		if (pilot != null)
			pilot.replayPendingSlots();

		if (xslHref != null)
		{
			xslHref = null;
		}
	}

	/**
	 * Resets the tree builder, attribute buffer, insertion point and default namespace; it is also
	 * how building restarts after a charset switch.
	 */
	public void startDocument()
	{
		treeBuilder = new HtmlTreeBuilder(document);
		attrCount = 0;
		currentNode = rootNode;

		currentNamespace = document.mode;
	}

	/**
	 * Reports only when building the whole document with a pilot and a known base location. The
	 * event reads "file readCount length", for example "/index.html 4096 -1" when no content
	 * length is known; the length is fetched once and cached.
	 */
	public void progress(int readCount, ProgressDetail progress)
	{
		if (this.rootNode != document)
			return;

		if (pilot == null)
			return;

		URL docUrl = pilot.getBaseLocation();
		if (docUrl == null)
			return;

		if (contentLength == null)
		{
			contentLength = pilot.getPageInfo("content-length");
			if (contentLength == null)
				contentLength = "-1";
		}
		String evt = docUrl.getFile() + ' ' + readCount + ' ' + contentLength;
		pilot.getPilotContext().firePropertyChange("contentLoadingProgress",
				progress, evt);
	}

	public boolean isStopRequested()
	{
		if (pilot == null)
			return false;
		else
			return pilot.getPilotContext().isStopRequested();
	}

	/**
	 * rootNode is the node new content is inserted under; progress events are sent only when it is
	 * the document itself.
	 */
	public DOMBuilder(DDocument document, DNode rootNode, ThePilot pilot)
	{
		this.document = document;
		this.rootNode = rootNode;
		this.pilot = pilot;
	}

	public DOMBuilder(DDocument document, ThePilot pilot)
	{
		this(document, document, pilot);
	}
}
