package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Token helpers for style sheet text and colour values. Offsets are into a char array; limit is
 * the end of the text to look at.
 */
final class TokenUtil
{
	/**
	 * The HTML 4.01 colour names, lower case, to their colours.
	 */
	static Hashtable colors = new Hashtable();

	static
	{
		colors.put("black", new Color(0x000000));
		colors.put("silver", new Color(0xc0c0c0));
		colors.put("gray", new Color(0x808080));
		colors.put("white", new Color(0xffffff));
		colors.put("maroon", new Color(0x800000));
		colors.put("red", new Color(0xff0000));
		colors.put("purple", new Color(0x800080));
		colors.put("fuchsia", new Color(0xff00ff));
		colors.put("green", new Color(0x008000));
		colors.put("lime", new Color(0x00ff00));
		colors.put("olive", new Color(0x808000));
		colors.put("yellow", new Color(0xffff00));
		colors.put("navy", new Color(0x000080));
		colors.put("blue", new Color(0x0000ff));
		colors.put("teal", new Color(0x008080));
		colors.put("aqua", new Color(0x00ffff));
	}

	private TokenUtil()
	{
	}

	private static boolean isBlank(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	/**
	 * The first non-blank position in [off, limit), or -1 if there is none.
	 */
	static int skipWhitespace(char[] ch, int off, int limit)
	{
		for (; off < limit; off++)
			if (!isBlank(ch[off]))
				return off;
		return -1;
	}

	/**
	 * The end of the token starting at off: past the closing quote of a quoted string, past the
	 * ')' of url(...), else the first blank. -1 if the token runs to limit.
	 */
	static int tokenEnd(char[] ch, int off, int limit)
	{
		if (off < 0 || off >= limit)
			return -1;
		int i = off;
		char c = ch[i];
		if (c == '"' || c == '\'')
		{
			for (i++; i < limit && ch[i] != c; i++)
				if (ch[i] == '\\')
					i++;
			i++;
		}
		else if (limit - off > 4 && (c == 'u' || c == 'U') && ch[off + 3] == '('
				&& (ch[off + 1] == 'r' || ch[off + 1] == 'R')
				&& (ch[off + 2] == 'l' || ch[off + 2] == 'L'))
		{
			for (i += 4; i < limit && ch[i] != ')'; i++)
				;
			i++;
		}
		else
		{
			while (i < limit && !isBlank(ch[i]))
				i++;
		}
		return i >= limit ? -1 : i;
	}

	/**
	 * The text of [start, end) without surrounding blanks, quotes or url( ).
	 */
	static String stringValue(char[] ch, int start, int end)
	{
		while (start < end && isBlank(ch[start]))
			start++;
		while (end > start && isBlank(ch[end - 1]))
			end--;
		if (end - start > 4 && (ch[start] == 'u' || ch[start] == 'U') && ch[start + 3] == '('
				&& ch[end - 1] == ')')
		{
			start += 4;
			end--;
			while (start < end && isBlank(ch[start]))
				start++;
			while (end > start && isBlank(ch[end - 1]))
				end--;
		}
		if (end - start >= 2 && (ch[start] == '"' || ch[start] == '\'') && ch[end - 1] == ch[start])
		{
			start++;
			end--;
		}
		return new String(ch, start, end - start);
	}

	/**
	 * A colour as #rrggbb; any other value as its string.
	 */
	static String format(Object value)
	{
		if (value instanceof Color)
		{
			String hex = Integer.toHexString(((Color)value).getRGB() & 0xffffff);
			return "#000000".substring(0, 7 - hex.length()) + hex;
		}
		return String.valueOf(value);
	}

	/**
	 * A colour name, #rgb, #rrggbb or a bare rrggbb as #rrggbb in lower case; anything else is
	 * returned as given.
	 */
	static String normalizeColor(String s)
	{
		String v = Names.lowerCase(s.trim());
		Color named = (Color)colors.get(v);
		if (named != null)
			return format(named);
		String hex = v.startsWith("#") ? v.substring(1) : v;
		for (int i = 0; i < hex.length(); i++)
			if (Character.digit(hex.charAt(i), 16) < 0)
				return s;
		if (hex.length() == 3)
		{
			char r = hex.charAt(0), g = hex.charAt(1), b = hex.charAt(2);
			return new StringBuffer(7).append('#').append(r).append(r).append(g).append(g)
					.append(b).append(b).toString();
		}
		if (hex.length() == 6)
			return "#" + hex;
		return s;
	}
}
