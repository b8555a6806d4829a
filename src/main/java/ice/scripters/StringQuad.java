package ice.scripters;

/**
 * Holds four strings.
 */
class StringQuad {
	/**
	 * Fields are package-visible and start null.
	 */
	String first, second, third, fourth;
}
