package ice.pilots.html4;

import java.util.StringTokenizer;

/**
 * The lengths of a frameset rows or cols attribute such as "20%,*,100,2*". Each length has a
 * type: 0 pixels, 1 percent, 2 a relative share ("*" alone is a share of 1).
 */
class LengthList
{
	private int[] lengths;
	private int[] types;

	LengthList(String spec)
	{
		// StringTokenizer skips empty tokens, so ",," adds no entry and an empty spec gives no
		// lengths.
		StringTokenizer st = new StringTokenizer(spec, ",");
		int n = st.countTokens();
		lengths = new int[n];
		types = new int[n];
		for (int i = 0; i < n; i++)
		{
			String s = st.nextToken().trim();
			int type = 0;
			if (s.endsWith("%"))
				type = 1;
			else if (s.endsWith("*"))
				type = 2;
			int value = 0;
			int digits = 0;
			// Only leading digits count: "2.5*" is a share of 2, and "%" alone is 0 percent.
			for (; digits < s.length() && Character.isDigit(s.charAt(digits)); digits++)
				value = value * 10 + (s.charAt(digits) - '0');
			if (type == 2 && digits == 0)
				value = 1;
			lengths[i] = value;
			types[i] = type;
		}
	}

	int[] getLengths()
	{
		return lengths;
	}

	int[] getTypes()
	{
		return types;
	}
}
