package ice.pilots.html4;

/**
 * Receives what HtmlParser reads. Names and values are passed as ranges of a char array that is
 * only valid during the call. The attributes of an element are reported before its startElement;
 * nsEnd is the length of a "prefix:" in front of a name, 0 if there is none.
 */
public interface ParserHandler
{
	void startDocument();

	void endDocument();

	/**
	 * For example, "svg:rect" gives nsEnd 4. Copy any chars that are kept, since the array is only
	 * valid during the call.
	 */
	void startElement(HtmlParser parser, char[] ch, int start, int length, int nsEnd,
			boolean empty);

	/**
	 * Called once per attribute before its element's startElement. For example, "xml:lang" gives
	 * nsEnd 4.
	 */
	void elementAttribute(char[] ch, int nameStart, int nameLength, int nsEnd, int valStart,
			int valLength);

	void endElement(HtmlParser parser, char[] ch, int start, int length, int nsEnd);

	void characters(char[] ch, int start, int length);

	void ignorableWhitespace(char[] ch, int start, int length);

	void progress(int readCount, ProgressDetail detail);

	boolean isStopRequested();
}
