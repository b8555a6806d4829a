package ice.pilots.html4;

/**
 * A range of characters that can be copied out.
 */
public class ProgressDetail {
	int length, offset;
	char[] chars;

	/**
	 * Copy <code>getNumCharacters()</code> characters, starting at
	 * the stored offset, to the start of <code>dest</code>.
	 */
	public void copyCharacters(char [] dest) {
		System.arraycopy(chars, offset, dest, 0, length);
	}

	/**
	 * How many characters can be copied by calling copyCharacters().
	 */
	public int getNumCharacters() { return length; }
}
