package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The HTML tokenizer of the pilot. It reads markup from a byte stream or a Reader and reports
 * tags, attributes and text to a ParserHandler; it does not check structure, which the tree
 * builder repairs. Mode 0 parses a whole document and reports its start and end; mode 1 parses
 * text that a script writes into the running document and reports neither.
 *
 * Byte input is kept as it is read, so a charset named by a meta tag, or another encoding chosen
 * later, can restart decoding from the first byte.
 */
public class HtmlParser
{
	/**
	 * Charset names found in pages that the JDK does not know, to names it does. Keys are lower
	 * case.
	 */
	static Hashtable encodings = new Hashtable();

	private static final Hashtable entities = new Hashtable();

	static
	{
		// Latin-1 names map to Cp1252, which agrees with Latin-1 outside 0x80-0x9F, so pages
		// declaring Latin-1 also decode those bytes.
		encodings.put("iso-8859-1", "Cp1252");
		encodings.put("iso8859_1", "Cp1252");
		encodings.put("windows-1252", "Cp1252");
		encodings.put("x-gbk", "GBK");
		encodings.put("x-big5", "Big5");
		encodings.put("x-x-big5", "Big5");
		encodings.put("x-mac-roman", "MacRoman");
		encodings.put("iso-8859-8-i", "ISO8859_8");

		// The HTML 4.01 character entities.
		String[] latin1 = {
			"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy",
			"ordf", "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3",
			"acute", "micro", "para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14",
			"frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring",
			"AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc",
			"Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
			"Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave",
			"aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute",
			"ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve",
			"oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc",
			"uuml", "yacute", "thorn", "yuml"
		};
		// Index i maps to 160 + i, so the array must stay in code-point order: nbsp is 160 and the
		// last name, yuml, is 255.
		for (int i = 0; i < latin1.length; i++)
			entities.put(latin1[i], Character.valueOf((char)(160 + i)));
		String[] greek = {
			"Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota",
			"Kappa", "Lambda", "Mu", "Nu", "Xi", "Omicron", "Pi", "Rho", null, "Sigma", "Tau",
			"Upsilon", "Phi", "Chi", "Psi", "Omega"
		};
		for (int i = 0; i < greek.length; i++)
		{
			// Index 17 is 930, which has no capital; its lower-case place, 962, is sigmaf in the
			// list below.
			if (greek[i] != null)
			{
				entities.put(greek[i], Character.valueOf((char)(913 + i)));
				// The lower-case letter is 32 above the capital; Alpha is 913 and alpha 945.
				entities.put(Names.lowerCase(greek[i]), Character.valueOf((char)(945 + i)));
			}
		}
		String others =
			"quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 "
			+ "Yuml 376 fnof 402 circ 710 tilde 732 sigmaf 962 thetasym 977 upsih 978 piv 982 "
			+ "ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 "
			+ "mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 "
			+ "dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 "
			+ "lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 "
			+ "real 8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 "
			+ "harr 8596 crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 "
			+ "forall 8704 part 8706 exist 8707 empty 8709 nabla 8711 isin 8712 notin 8713 "
			+ "ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 prop 8733 "
			+ "infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 "
			+ "sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 "
			+ "sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 "
			+ "sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 "
			+ "loz 9674 spades 9824 clubs 9827 hearts 9829 diams 9830";
		// others holds name and number pairs separated by single spaces; the last number ends the
		// string, so it must not end in a space.
		int i = 0;
		while (i < others.length())
		{
			int sp = others.indexOf(' ', i);
			int end = others.indexOf(' ', sp + 1);
			if (end < 0)
				end = others.length();
			entities.put(others.substring(i, sp),
					Character.valueOf((char)Integer.parseInt(others.substring(sp + 1, end))));
			i = end + 1;
		}
	}

	private static final int RAW_NONE = 0;
	private static final int RAW_SCRIPT = 1;
	private static final int RAW_STYLE = 2;

	private final ParserHandler handler;
	private final int mode;

	// input
	private Reader reader;
	private InputStream rest;
	private ByteArrayOutputStream consumed;
	private String encoding;
	private boolean restart;
	private boolean stopped;
	private ThePilot sourcePilot;
	private int sourceStart;

	// decoded characters not yet tokenised are buf[pos, len)
	private char[] buf = new char[8192];
	private int pos;
	private int len;
	private int readCount;
	private final ProgressDetail detail = new ProgressDetail();

	private int rawMode = RAW_NONE;

	// the current text run; blank tells whether it is white space
	private char[] text = new char[1024];
	private int textLength;
	private boolean blank;

	// the current tag name, and the names and values of its attributes
	private char[] tag = new char[64];
	private int tagLength;
	private char[] attr = new char[512];
	private int attrLength;
	private int[] attrPos = new int[64];
	private int attrCount;

	public HtmlParser(ParserHandler handler)
	{
		this(handler, 0);
	}

	public HtmlParser(ParserHandler handler, int mode)
	{
		this.handler = handler;
		this.mode = mode;
	}

	/**
	 * Reads bytes in the given encoding; null means the property
	 * ice.pilots.html4.defaultEncoding, else ISO-8859-1.
	 */
	public void setInputStream(InputStream in, String enc)
	{
		if (enc == null)
			enc = System.getProperty("ice.pilots.html4.defaultEncoding", "ISO-8859-1");
		encoding = enc;
		consumed = new ByteArrayOutputStream();
		// Every byte read through this stream is also kept in consumed, so the whole input stays
		// in memory for as long as decoding may restart.
		rest = new FilterInputStream(in)
		{
			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0)
					consumed.write(b);
				return b;
			}

			public int read(byte[] b, int off, int n) throws IOException
			{
				int r = super.read(b, off, n);
				if (r > 0)
					consumed.write(b, off, r);
				return r;
			}
		};
		reader = null;
	}

	/**
	 * Reads characters; such input can't change its encoding.
	 */
	public void setInput(Reader in)
	{
		reader = in;
		rest = null;
		consumed = null;
		encoding = null;
	}

	/**
	 * The encoding of byte input, null for character input.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Decodes byte input with another encoding; the next parse starts again from the first byte.
	 */
	public void setEncoding(String enc)
	{
		encoding = enc;
	}

	/**
	 * Switches to another encoding while parsing, as a meta tag asks. It returns false for
	 * character input, an unknown encoding, or the one already in use; otherwise tokenising starts
	 * again from the first byte when the current callback returns.
	 */
	public boolean changeEncoding(String enc)
	{
		if (rest == null || enc == null)
			return false;
		// The new reader decodes the kept bytes and then the rest of the stream, so it starts at
		// the first byte of the document.
		Reader r = createReader(replay(), enc);
		if (r == null)
			return false;
		// Comparing the JDK's canonical names of two readers, rather than the given strings,
		// treats aliases of the current encoding as the same encoding. A reader over no bytes is
		// enough to learn that name. old is null when the current encoding is unsupported, and
		// then any supported one is taken.
		Reader old = createReader(new ByteArrayInputStream(new byte[0]), encoding);
		if (old != null && ((InputStreamReader)old).getEncoding()
				.equals(((InputStreamReader)r).getEncoding()))
			return false;
		encoding = enc;
		reader = r;
		// Only a flag is set here; tokenize() resets its buffers at the top of its loop, after the
		// current handler callback has returned.
		restart = true;
		return true;
	}

	/**
	 * A reader over the stream in the given encoding, or null if the encoding is not supported.
	 */
	static Reader createReader(InputStream in, String enc)
	{
		String name = (String)encodings.get(Names.lowerCase(enc));
		if (name == null)
			name = enc;
		try
		{
			return new InputStreamReader(in, name);
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * The decoded source is appended to the pilot's lastParsedSource as it is read.
	 */
	public void saveLastParsedSource(ThePilot pilot)
	{
		sourcePilot = pilot;
	}

	/**
	 * The parser for startElement handlers that hold raw text: everything up to the matching end
	 * tag is reported as characters.
	 */
	public void enterScriptMode()
	{
		rawMode = RAW_SCRIPT;
	}

	public void enterStyleMode()
	{
		rawMode = RAW_STYLE;
	}

	/**
	 * Parses what a script wrote at once, at the current position of this parse.
	 */
	public void processGeneratedContent(StringBuffer content)
	{
		// Mode 1 reports no document start or end, no progress, and never stops, and its own state
		// leaves this parse untouched. A StringReader has no real I/O to fail.
		HtmlParser nested = new HtmlParser(handler, 1);
		nested.setInput(new StringReader(content.toString()));
		try
		{
			nested.parse();
		}
		catch (IOException e)
		{
		}
	}

	// the bytes read so far followed by the rest of the stream
	private InputStream replay()
	{
		// Bytes read from rest after the snapshot are still appended to consumed by the filter, so
		// a later replay sees them in order.
		return new SequenceInputStream(new ByteArrayInputStream(consumed.toByteArray()), rest);
	}

	/**
	 * Reads the whole input. A byte stream is decoded from its first byte again, so a second call
	 * after setEncoding parses the same bytes anew.
	 */
	public void parse() throws IOException
	{
		if (rest != null)
		{
			checkByteOrderMark();
			// An unsupported encoding falls back to ISO-8859-1 rather than failing the parse.
			reader = createReader(replay(), encoding);
			if (reader == null)
			{
				encoding = "ISO-8859-1";
				reader = createReader(replay(), encoding);
			}
		}
		// Where this parse's text begins, so a restart can cut lastParsedSource back to it.
		if (sourcePilot != null)
			sourceStart = sourcePilot.lastParsedSource.length();
		// Resets all state, so parse() can run again over the same bytes after setEncoding.
		pos = len = 0;
		readCount = 0;
		stopped = false;
		restart = false;
		rawMode = RAW_NONE;
		textLength = 0;
		if (mode == 0)
			handler.startDocument();
		tokenize();
		flushText();
		if (mode == 0)
			handler.endDocument();
	}

	// a UTF-8 or UTF-16 byte-order mark decides the encoding
	private void checkByteOrderMark() throws IOException
	{
		// Reads up to three bytes through the filter, so they are kept and replayed, not lost to
		// the decoder.
		while (consumed.size() < 3 && rest.read() >= 0)
			;
		byte[] b = consumed.toByteArray();
		// EF BB BF marks UTF-8; FE FF or FF FE marks UTF-16, whose decoder reads the mark to
		// choose the byte order.
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
			encoding = "UTF-8";
		else if (b.length >= 2 && (((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
				|| ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe)))
			encoding = "UTF-16";
	}

	//
	// Character input
	//

	/**
	 * Makes at least n characters available from pos; false if the input ends first.
	 */
	private boolean ensure(int n) throws IOException
	{
		while (len - pos < n)
		{
			if (stopped || reader == null)
				return false;
			// Unread characters move to the front first, so the buffer doubles only when they fill
			// all of it. Callers ask for at most 12 characters at a time.
			if (pos > 0)
			{
				System.arraycopy(buf, pos, buf, 0, len - pos);
				len -= pos;
				pos = 0;
			}
			if (len == buf.length)
			{
				char[] nb = new char[buf.length * 2];
				System.arraycopy(buf, 0, nb, 0, len);
				buf = nb;
			}
			// Stop requests are checked only before a read and only in mode 0, so text already in
			// the buffer is still tokenised and generated content is never cut short.
			if (mode == 0 && handler.isStopRequested())
			{
				stopped = true;
				return false;
			}
			int r = reader.read(buf, len, buf.length - len);
			if (r < 0)
			{
				reader = null;
				return false;
			}
			// NULs are dropped
			int e = len;
			for (int i = len; i < len + r; i++)
				if (buf[i] != 0)
					buf[e++] = buf[i];
			r = e - len;
			// readCount is 0 only on the first read since (re)starting, so only a leading U+FEFF
			// is dropped. The UTF-8 decoder passes it on as a character.
			if (readCount == 0 && r > 0 && buf[len] == '\uFEFF')
			{
				System.arraycopy(buf, len + 1, buf, len, r - 1);
				r--;
			}
			// Appended after NULs and the BOM are removed, so lastParsedSource holds exactly the
			// tokenised characters.
			if (sourcePilot != null)
				sourcePilot.lastParsedSource.append(buf, len, r);
			readCount += r;
			if (mode == 0)
			{
				detail.chars = buf;
				detail.offset = len;
				detail.length = r;
				handler.progress(readCount, detail);
			}
			len += r;
		}
		return true;
	}

	private int next() throws IOException
	{
		if (pos < len || ensure(1))
			return buf[pos++];
		return -1;
	}

	private int peek() throws IOException
	{
		if (pos < len || ensure(1))
			return buf[pos];
		return -1;
	}

	private static boolean isSpace(int c)
	{
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
	}

	private static boolean isLetter(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	//
	// Tokens
	//

	private void tokenize() throws IOException
	{
		for (;;)
		{
			if (restart)
			{
				// a meta tag changed the encoding: start over with the new decoder
				restart = false;
				pos = len = 0;
				readCount = 0;
				textLength = 0;
				rawMode = RAW_NONE;
				if (sourcePilot != null)
					sourcePilot.lastParsedSource.setLength(sourceStart);
			}
			if (rawMode != RAW_NONE)
			{
				rawText();
				continue;
			}
			int c = next();
			if (c < 0)
				return;
			if (c == '<')
			{
				// "<" followed by a letter or "?" opens a tag; "</>" is dropped, "</" followed by
				// another character is skipped up to '>', and any other '<' is text.
				int d = peek();
				if (isLetter(d))
				{
					flushText();
					startTag();
				}
				else if (d == '/')
				{
					pos++;
					int e = peek();
					if (isLetter(e))
					{
						flushText();
						endTag();
					}
					else if (e == '>')
						pos++;
					else if (e < 0)
						appendText('<', false);
					else
					{
						flushText();
						skipTo('>');
					}
				}
				else if (d == '!')
				{
					flushText();
					pos++;
					declaration();
				}
				else if (d == '?')
				{
					flushText();
					startTag();
				}
				else
					appendText('<', false);
			}
			else if (c == '&')
				appendText(entity(false), false);
			else
				appendText((char)c, isSpace(c));
		}
	}

	/**
	 * Text of a script or style element, up to its end tag, as characters.
	 */
	private void rawText() throws IOException
	{
		// ensure(n + 1) needs the character after the name, so "</scripts" stays text.
		// end.substring(2) is the bare element name.
		String end = rawMode == RAW_SCRIPT ? "</script" : "</style";
		int n = end.length();
		for (;;)
		{
			if (!ensure(n + 1))
			{
				// the input ends inside the element
				while (pos < len)
					appendRaw(buf[pos++]);
				flushText();
				// The end tag is made up only at the true end of the input, not when parsing was
				// stopped.
				if (reader == null && !stopped)
					reportEnd(end.substring(2));
				rawMode = RAW_NONE;
				return;
			}
			if (buf[pos] == '<' && matchesIgnoreCase(end))
			{
				int c = buf[pos + n];
				if (isSpace(c) || c == '>' || c == '/')
				{
					flushText();
					rawMode = RAW_NONE;
					// Skips "</" so endTag() reads the name.
					pos += 2;
					endTag();
					return;
				}
			}
			appendRaw(buf[pos++]);
		}
	}

	private boolean matchesIgnoreCase(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = buf[pos + i];
			// Only ASCII letters are folded; end holds lower case.
			if (c >= 'A' && c <= 'Z')
				c += 'a' - 'A';
			if (c != s.charAt(i))
				return false;
		}
		return true;
	}

	private void reportEnd(String name)
	{
		char[] ch = name.toCharArray();
		handler.endElement(this, ch, 0, ch.length, 0);
	}

	private void skipTo(char end) throws IOException
	{
		int c;
		while ((c = next()) >= 0 && c != end)
			;
	}

	/**
	 * Comments are skipped; other declarations are reported as elements named "!...", without
	 * attributes.
	 */
	private void declaration() throws IOException
	{
		// A comment ends at the first '>' after two or more dashes, so "<!---->" is closed. An
		// unclosed comment swallows the rest of the input.
		if (ensure(2) && buf[pos] == '-' && buf[pos + 1] == '-')
		{
			pos += 2;
			int dashes = 0;
			for (;;)
			{
				int c = next();
				if (c < 0)
					return;
				if (c == '>' && dashes >= 2)
					return;
				dashes = (c == '-') ? dashes + 1 : 0;
			}
		}
		tagLength = 0;
		appendTag('!');
		int c;
		while ((c = peek()) >= 0 && !isSpace(c) && c != '>')
			appendTag((char)next());
		int quote = 0;
		while ((c = next()) >= 0)
		{
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (c == '"' || c == '\'')
				quote = c;
			else if (c == '>')
				break;
		}
		// A declaration cut off by the end of the input is not reported.
		if (c < 0)
			return;
		handler.startElement(this, tag, 0, tagLength, 0, false);
	}

	/**
	 * A start tag, or a processing instruction such as &lt;?xml-stylesheet ...?&gt;, whose name
	 * then starts with '?'. Attributes go out before the element; a tag cut off by the end of the
	 * input is dropped.
	 */
	private void startTag() throws IOException
	{
		tagLength = 0;
		attrLength = 0;
		attrCount = 0;
		// In a processing instruction the name stops at '?', and "?>" closes the tag without
		// making it empty.
		boolean pi = peek() == '?';
		if (pi)
			appendTag((char)next());
		int c;
		while ((c = peek()) >= 0 && !isSpace(c) && c != '>'
				&& !(c == '/' && tagLength > 0) && !(pi && c == '?'))
			appendTag((char)next());
		boolean empty = false;
		for (;;)
		{
			c = next();
			if (c < 0)
				return;
			if (c == '>')
				break;
			if (isSpace(c))
				continue;
			if (c == '/' || (pi && c == '?'))
			{
				if (peek() == '>')
				{
					pos++;
					empty = !pi;
					break;
				}
				continue;
			}
			// Puts back the character just read by next(), which is still at buf[pos - 1], so
			// attribute() reads it as the first character of the name.
			pos--;
			if (!attribute())
				return;
		}
		// The length of the prefix including ':', or 0 without one; "svg:rect" gives 4.
		int nsEnd = nsEnd(tag, 0, tagLength);
		for (int i = 0; i < attrCount; i++)
		{
			// attrPos holds four offsets into attr per attribute: name start, name length, value
			// start, value length.
			int p = i * 4;
			handler.elementAttribute(attr, attrPos[p], attrPos[p + 1],
					nsEnd(attr, attrPos[p], attrPos[p + 1]), attrPos[p + 2], attrPos[p + 3]);
		}
		handler.startElement(this, tag, 0, tagLength, nsEnd, empty);
	}

	/**
	 * One attribute: name, then an optional value in double, single or no quotes. A name alone
	 * gets itself as value. False at the end of the input.
	 */
	private boolean attribute() throws IOException
	{
		int nameStart = attrLength;
		int c;
		// The first character is taken whatever it is, so the loop always advances, even at a
		// stray '='.
		appendAttr((char)next());
		while ((c = peek()) >= 0 && !isSpace(c) && c != '=' && c != '>'
				&& !(c == '/' && lookingAt("/>")))
			appendAttr((char)next());
		int nameLength = attrLength - nameStart;
		while (isSpace(c = peek()))
			pos++;
		if (c < 0)
			return false;
		// A name alone shares its range as value, so "checked" reads as checked="checked".
		int valStart = nameStart;
		int valLength = nameLength;
		if (c == '=')
		{
			pos++;
			while (isSpace(c = peek()))
				pos++;
			if (c < 0)
				return false;
			valStart = attrLength;
			if (c == '"' || c == '\'')
			{
				pos++;
				int quote = c;
				// A quoted value runs across '>' and newlines; an unclosed quote consumes the
				// input and the tag is dropped.
				while ((c = next()) != quote)
				{
					if (c < 0)
						return false;
					if (c == '&')
						appendAttr(entity(true));
					else
						appendAttr((char)c);
				}
			}
			else
			{
				while ((c = peek()) >= 0 && !isSpace(c) && c != '>')
				{
					pos++;
					if (c == '&')
						appendAttr(entity(true));
					else
						appendAttr((char)c);
				}
			}
			valLength = attrLength - valStart;
		}
		int p = attrCount * 4;
		if (p + 4 > attrPos.length)
		{
			int[] np = new int[attrPos.length * 2];
			System.arraycopy(attrPos, 0, np, 0, attrPos.length);
			attrPos = np;
		}
		attrPos[p] = nameStart;
		attrPos[p + 1] = nameLength;
		attrPos[p + 2] = valStart;
		attrPos[p + 3] = valLength;
		attrCount++;
		return true;
	}

	private boolean lookingAt(String s) throws IOException
	{
		if (!ensure(s.length()))
			return false;
		for (int i = 0; i < s.length(); i++)
			if (buf[pos + i] != s.charAt(i))
				return false;
		return true;
	}

	/**
	 * An end tag after "&lt;/"; anything between the name and '&gt;' is skipped.
	 */
	private void endTag() throws IOException
	{
		tagLength = 0;
		int c;
		while ((c = peek()) >= 0 && !isSpace(c) && c != '>' && c != '/')
			appendTag((char)next());
		skipTo('>');
		handler.endElement(this, tag, 0, tagLength, nsEnd(tag, 0, tagLength));
	}

	private static int nsEnd(char[] ch, int start, int length)
	{
		for (int i = 0; i < length; i++)
			if (ch[start + i] == ':')
				return i + 1;
		return 0;
	}

	/**
	 * The character of a reference after '&amp;': a known name or a number, with or without the
	 * closing ';'. Anything else leaves the '&amp;' as it is and the rest unread.
	 */
	private char entity(boolean inAttribute) throws IOException
	{
		// At most 12 characters are looked at, so a longer name or number stays text. ensure may
		// fail near the end, hence limit.
		ensure(12);
		int limit = Math.min(len, pos + 12);
		int i = pos;
		if (i < limit && buf[i] == '#')
		{
			i++;
			int radix = 10;
			if (i < limit && (buf[i] == 'x' || buf[i] == 'X'))
			{
				radix = 16;
				i++;
			}
			int value = 0;
			int digits = 0;
			int d;
			while (i < limit && (d = Character.digit(buf[i], radix)) >= 0)
			{
				value = value * radix + d;
				digits++;
				i++;
			}
			if (digits == 0 || value > 0xffff)
				return '&';
			if (i < limit && buf[i] == ';')
				i++;
			pos = i;
			return (char)value;
		}
		// A name starts with a letter and may go on with digits, as in sup2, frac14 and there4.
		while (i < limit && (isLetter(buf[i]) || (i > pos && buf[i] >= '0' && buf[i] <= '9')))
			i++;
		if (i == pos)
			return '&';
		Character ch = (Character)entities.get(new String(buf, pos, i - pos));
		if (ch == null)
			return '&';
		// inside an attribute value a name without ';' is only taken before a delimiter
		if (i < limit && buf[i] == ';')
			i++;
		else if (inAttribute && i < limit && (buf[i] == '=' || isLetter(buf[i])))
			return '&';
		pos = i;
		return ch.charValue();
	}

	//
	// Buffers
	//

	private void appendText(char c, boolean space)
	{
		// A run is reported whenever it changes between white space and other text; white space
		// goes to ignorableWhitespace. Characters from references and a literal '<' always count
		// as text.
		if (textLength > 0 && space != blank)
			flushText();
		blank = space;
		text = room(text, textLength);
		text[textLength++] = c;
	}

	// raw text goes out as characters, newlines included
	private void appendRaw(char c)
	{
		// Marked as text even when it is white space, so all of a script or style reaches
		// characters().
		appendText(c, false);
	}

	private void flushText()
	{
		if (textLength == 0)
			return;
		int n = textLength;
		textLength = 0;
		if (blank)
			handler.ignorableWhitespace(text, 0, n);
		else
			handler.characters(text, 0, n);
	}

	private void appendTag(char c)
	{
		tag = room(tag, tagLength);
		tag[tagLength++] = c;
	}

	private void appendAttr(char c)
	{
		attr = room(attr, attrLength);
		attr[attrLength++] = c;
	}

	// the buffer, or a copy twice its size when its length chars fill it
	private static char[] room(char[] buf, int length)
	{
		if (length < buf.length)
			return buf;
		char[] nb = new char[buf.length * 2];
		System.arraycopy(buf, 0, nb, 0, length);
		return nb;
	}
}
