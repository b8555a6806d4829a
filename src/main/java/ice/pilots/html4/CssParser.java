/*
 * Lexes a CSS stylesheet or an inline style attribute and reports each piece to a LexCallback
 * rather than building a tree. parse() first pulls the whole source into the input array, then
 * walks it with pos, end and current. It hands each construct to the at-rule, selector and
 * declaration scanners, which all share those cursors and usually leave current on the character
 * they stopped at. Nesting opened by at-rules is counted in blockDepth, so only matching closing
 * braces emit endBlock. The callback and an input source must be set before parsing.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CssParser {

    // the text to be parsed:
    
    private boolean[] quoteStack;
    private InputStream byteInput = null;
    private Reader reader = null;
    /**
     * Whole source text; pos indexes the next character to examine and end is the exclusive bound
     * for every scan.
     */
    private char[] input = null;
    private int pos = 0;
    private int end = 0;
    /**
     * Cached character at or near pos; helpers such as skipWhitespace and skipComment leave it on
     * the character they stop at, and callers branch on it without re-reading input.
     */
    private char current = 0;
    /**
     * Count of '{' opened by at-rules and not yet closed; parse() emits endBlock for a '}' only
     * while this is positive.
     */
    private int blockDepth = 0;

    // callback object:
    
    private LexCallback lexCallback = null;

    // read input
    
    private final void readInput() throws IOException
    {
	// pos serves as the fill count while reading; parse() resets it to 0 afterwards.
	pos = 0;
	if (reader != null) {
	    char[] block = new char[2048];
	    // Each read fills the free tail of block; when the block is full it doubles, 2048 to 4096
	    // chars, and reading continues into the new half until read returns 0 or -1.
	    for (int rc = reader.read(block, pos, block.length - pos); rc > 0; rc = reader.read(block, pos, block.length - pos)) {
		pos += rc;
		if (pos == block.length) {
		    char[] data = new char[block.length * 2];
		    System.arraycopy(block, 0, data, 0, block.length);
		    block = data;
		}
	    }
	    // Trim to exactly the characters read, so input.length equals the text length.
	    input = new char[pos];
	    System.arraycopy(block, 0, input, 0, pos);
	    reader.close();
	    reader = null;
	}
	else {
	    byte[] block = new byte[2048];
	    for (int rc = byteInput.read(block, pos, block.length - pos); rc > 0; rc = byteInput.read(block, pos, block.length - pos)) {
		pos += rc;
		if (pos == block.length) {
		    byte[] data = new byte[block.length * 2];
		    System.arraycopy(block, 0, data, 0, block.length);
		    block = data;
		}
	    }
	    byteInput.close();
	    input = new char[pos];
	    // Each byte becomes one char with no charset decoding, so ASCII text maps one to one.
	    for (int i = 0; i < pos; i++) {
		input[i] = (char)block[i];
	    }
	    byteInput = null;
	}
    }
    
    // skip string at 'pos':
    
    private final void skipString() {
	// quoteStack records which quote kind opened the string. A quote of the other kind is part
	// of the string, and a matching one closes it. An unterminated string
	// runs to the end of input.
	int depth = 1;
	// Must be called with pos on the opening quote; any other character returns with pos
	// unchanged.
	char quoteChar = input[pos];
	switch (quoteChar) {
	case '\'':
	    quoteStack[0] = false;
	    break;
	case '\"':
	    quoteStack[0] = true;
	    break;
	default:
	    return;
	}
	pos++;
	// Leaves pos one past the closing quote, or at end; for 'ab' starting at 0, pos ends at 4.
	while (depth > 0 && pos < end) {
	    char ch = input[pos++];
	    if (ch == quoteChar) {
		depth--;
	    }
	}
    }

    // parse one declaration at 'pos':
    
    private final boolean parseDeclaration() {
	// Returns true when a ';' was consumed and another declaration may follow, and false at '}',
	// at end of input or on a malformed declaration; callers loop until false.
	skipWhitespace();
	while (current == '/' && input[pos + 1] == '*') {
	    skipComment();
	    skipWhitespace();
	}
	if (pos >= end) {
	    return false;
	}
	// The closing brace is left in place for the caller, which steps over it.
	if (current == '}') {
	    return false;
	}
	// An empty declaration, as in ';;', is skipped but still returns true so the loop continues.
	if (current == ';') {
	    pos++;
	    return true;		// skip it
	}
	int nameStart = pos;
	// The property name runs up to whitespace, '/', ':' or '='; in 'color: red' it spans 'color',
	// so nameLen is 5.
	while (pos < end) {
	    current = input[pos];
	    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\r' || current == '\f' || current == '/' || current == ':' || current == '=') {
		break;
	    }
	    pos++;
	}
	if (pos >= end) {
	    return false;
	}
	int nameLen = pos - nameStart;
	// skip until ':':
	boolean gotColon = false;
	// Consumes whitespace, comments and any number of ':' or '=', so '=' is accepted in place of
	// ':'.
	while (pos < end) {
	    current = input[pos];
	    if (current == ':' || current == '=') {
		gotColon = true;
		pos++;
		continue;
	    }
	    if (current == '/' && input[pos + 1] == '*') {
		skipComment();
		continue;
	    }
	    if (current == ' ' || current == '\t' || current == '\n' || current == '\r' || current == '\f') {
		pos++;
	    }
	    else {
		break;
	    }
	}
	// now we should be inside the decl-value:
	if (pos >= end || !gotColon) {
	    return false;
	}
	int valueStart = pos;
	// The value ends at the first '}' or ';' outside quotes, so in content: "a;b" the semicolon
	// stays inside the value.
	while (pos < end) {
	    current = input[pos];
	    if (current == '}' || current == ';') {
		break;
	    }
	    if (current == '\'' || current == '"') {
		skipString();
	    }	  
	    else {
		pos++;
	    }
	}
	if (pos > end) {
	    return false;
	}
	int endPos = pos;
	// Trailing whitespace is trimmed by walking endPos back; leading whitespace was skipped by the
	// loop above.
	while (endPos > valueStart) {
	    char ch = input[--endPos];
	    if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f') {
		endPos++;
		break;
	    }
	}
	// An empty value, as in 'color: ;', is not reported.
	if (endPos == valueStart) {
	    return false;
	}
	int valueLen = endPos - valueStart;
	// For a value that is one quoted string, the first and last characters are dropped, so "'x'" is reported as x.
	int valuePos = pos;
	pos = valueStart;
	skipString();
	boolean singleString = pos == endPos && valueLen >= 2 && input[endPos - 1] == input[valueStart];
	// Restores pos so scanning resumes at the terminator found above.
	pos = valuePos;
	if (singleString) {
	    // strip quotes from value
	    lexCallback.declaration(input, nameStart, nameLen, valueStart + 1, valueLen - 2);
	}
	else {
	    lexCallback.declaration(input, nameStart, nameLen, valueStart, valueLen);
	}
	// skip ';'
	if (current == ';') {
	    pos++;
	    // check for more to parse:
	    return true;
	}	
	return false;		// no more declarations to parse
    }

    // parse one selector at 'pos':
	
    private final void parseSelector() {
	// Reads one simple selector: an optional type name with a namespace prefix up to '|', then a
	// chain of .class, #id, :pseudo and [attr] parts, each reported separately.
	int selectorStart = pos;
	int nsLen = 0;
	boolean isComplexSelector = false;
	// The type name ends at whitespace, a combinator, ',' or '{', which leave no room for more
	// parts, or at '.', '#', '[' or ':', each of which starts a part.
	while (pos < end) {
	    current = input[pos];
	    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f') {
		isComplexSelector = true;
		break;
	    }
	    if (current == '+' || current == '>') {
		// exhausted simple selector
		isComplexSelector = true;
		break;
	    }
	    if (current == ',') {
		// exhausted simple selector
		isComplexSelector = true;
		break;
	    }
	    if (current == '{') {
		// exhausted simple selector
		isComplexSelector = true;
		break;
	    }
	    if (current == '.' || current == '#' || current == '[' || current == ':') {
		break;
	    }
	    if (current == '|') {
		// nsLen covers the prefix up to the last '|' seen; 'svg|rect' gives nsLen 4.
		nsLen = pos - selectorStart + 1;	// +1 to include '|'
	    }
	    pos++;
	}
	// A selector starting with '.' or '#' has no type name, so typeSelector is not called.
	if (selectorStart < pos) {
	    lexCallback.typeSelector(input, selectorStart, pos - selectorStart, nsLen);
	}
	if (isComplexSelector) {
	    return;
	}
	// Each pass consumes one part; a character that starts none, such as whitespace or '>', ends
	// the loop with pos on it.
	while (pos < end) {
	    // skip CSS1 comment if unhandled by lexer:
	    if (current == '/' && input[pos + 1] == '*') {
		skipComment();
	    }
	    if (current == '{' || current == ',') {
		break;
	    }
	    if (current == '.') {
		pos++;
		int classStart = pos;
		while (pos < end) {
		    current = input[pos];
		    // Class, id and pseudo names stop at the same delimiters; because ':' is one,
		    // 'a:hover:focus' yields type 'a' and two pseudo parts.
		    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' || current == '+' || current == '>' || current == '.' || current == '#' || current == '[' || current == '/' || current == '{' || current == ',' || current == ':') {
			break;
		    }
		    pos++;
		}
		if (pos > classStart) {
		    lexCallback.classSelector(input, classStart, pos - classStart);
		}
	    }
	    else if (current == '#') {
		pos++;
		int idStart = pos;
		while (pos < end) {
		    current = input[pos];
		    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' || current == '+' || current == '>' || current == '.' || current == '#' || current == '[' || current == '/' || current == '{' || current == ',' || current == ':') {
			break;
		    }
		    pos++;
		}
		if (pos > idStart) {
		    lexCallback.idSelector(input, idStart, pos - idStart);
		}
	    }
	    else if (current == ':') {
		pos++;
		int pseudoStart = pos;
		while (pos < end) {
		    current = input[pos];
		    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' || current == '+' || current == '>' || current == '.' || current == '#' || current == '[' || current == '/' || current == '{' || current == ',' || current == ':') {
			break;
		    }
		    pos++;
		}
		if (pos > pseudoStart) {
		    lexCallback.pseudoSelector(input, pseudoStart, pos - pseudoStart);
		}
	    }
	    else if (current == '[') {
		// The text between the brackets is passed raw, e.g. href="x", and a ']' inside quotes does
		// not end it.
		pos++;
		int attrStart = pos;
		while (pos < end) {
		    current = input[pos];
		    if (current == ']') {
			break;
		    }
		    if (current == '\'' || current == '"') {
			skipString();
		    }	  
		    else {
			pos++;
		    }
		}
		if (pos > attrStart) {
		    lexCallback.attributeSelector(input, attrStart, pos - attrStart);
		}
		// Steps over ']' and refreshes current, which the inner loop left on ']'.
		pos++;
		if (pos < end) {
		    current = input[pos];
		}
	    }
	    else {
		// do not advance
		break;
	   }
	}
    }

    // parse as many selectors as available before decl-block
    
    private final void parseSelectors() {
	// Sends one startSelector/endSelector pair per comma-separated selector, and between simple
	// selectors reports '+', '>' or, for plain whitespace, ' ' as the combinator.
	for (lexCallback.startSelector(); pos < input.length - 1;) {
	    parseSelector();
	    // skip CSS1 comment if unhandled by lexer:
	    skipWhitespace();
	    if (current == '/' && input[pos + 1] == '*') {
		skipComment();
	    }
	    if (current == '{') {
		break;
	    }
	    if (current == '+' || current == '>') {
		lexCallback.selectorCombinator(current);
		pos++;
		skipWhitespace();
		if (current == '/' && input[pos + 1] == '*') {
		    skipComment();
		}
		continue;
	    }
	    if (current == ',') {
		lexCallback.endSelector();
		// no combinator
		pos++;
		lexCallback.startSelector();
		skipWhitespace();
		if (current == '/' && input[pos + 1] == '*') {
		    skipComment();
		}
	    } else {
		// Any other following character, as in 'div p', is reported as a descendant combinator.
		lexCallback.selectorCombinator(' ');
	    }
	}
	lexCallback.endSelector();
    }

    // parse an at-rule at 'pos':
    
    private final void parseAtRule() {
	// Reports the at-rule text without '@', up to ';' or '{' outside quotes; '@import "a.css";'
	// gives 'import "a.css"'.
	int atStart = pos;
	while (pos < end) {
	    current = input[pos];
	    if (current == ';' || current == '{') {
		break;
	    }
	    if (current == '\'' || current == '"') {
		skipString();
	    }	  
	    else {
		pos++;
	    }
	}
	lexCallback.atRule(input, atStart + 1, pos - atStart - 1);
	// A block at-rule opens a nesting level that parse() closes on a later '}'.
	if (current == '{') {
	    blockDepth++;			
	    lexCallback.startBlock();
	}
	// Steps over the ';' or '{'.
	pos++;
    }

    // skip whitespace from 'pos' until current = non-WS:
    
    private final void skipWhitespace()
    {
	while (pos < end) {
	    current = input[pos];
	    if (current == ' ' || current == '\t' || current == '\n' || current == '\r' || current == '\f') {
		pos++;
	    }
	    else {
		break;
	    }
	}
    }

    // skip comment at 'pos', with current = next non-WS, if any:
    
    private final void skipComment()
    {
	while (pos < end) {
	    current = input[pos];
	    if (current == '*' && pos + 1 < end && input[pos + 1] == '/') {
		pos += 2;
		if (pos < end) {
		    current = input[pos];
		}
		break;
	    }
	    else {
		pos++;
	    }
	}
    }

    // parse a stylesheet:
    
    public void parse() throws IOException {
	readInput();
	if (input == null) {
	    return;
	}
	lexCallback.startStylesheet();
	blockDepth = 0;
	pos = 0;
	end = input.length;
	// Dispatches on the first character; when no branch moves pos, the lastPos check forces one
	// step so an unexpected character cannot loop forever.
	for (int lastPos = 0; pos < end;) {
	    current = input[pos];
	    // skip WS
	    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f') {
		skipWhitespace();
	    }
	    else if (current == '/' && input[pos + 1] == '*') {
		skipComment();
	    }
	    else if (current == '@') {
		parseAtRule();
	    }
	    else if (current == '}') {
		if (blockDepth > 0) {
		    blockDepth--;
		    lexCallback.endBlock();
		}
		pos++;
	    }
	    // skip initial HTML comment
	    else if (current == '<' && input[pos + 1] == '!') {
		// '<!--' is skipped as four characters.
		pos += 4;
	    }
	    // swallow end HTML comment
	    else if (current == '-' && input[pos + 1] == '-') {
		// '-->' is skipped as three characters.
		pos += 3;
	    } else {
		// Anything else starts a rule: selectors up to '{', then declarations until
		// parseDeclaration returns false.
		parseSelectors();
		// parse decl-block
		if (current == '{') {
		    lexCallback.startDeclBlock();
		    pos++;
		    while (parseDeclaration()) {}
		    lexCallback.endDeclBlock();
		    // Steps over the '}' that ended the block.
		    pos++;
		}
	    }
	    // assert forward progress:
	    if (lastPos == pos) {
		pos++;
	    }
	    lastPos = pos;
	}
	lexCallback.endStylesheet();
    }

    // parse inline style shorthands;
    // e.g. style="color: blue; font-size: 12".
    // This differs from parse() in that no selector is read.
    
    public void parseInlineDeclaration(String text)
    {
	// Sends no stylesheet or block callbacks, and clears input afterwards.
	input = text.toCharArray();
	blockDepth = 0;
	pos = 0;
	end = input.length;
	while (parseDeclaration()) {}
	input = null;
    }
	
    // set the input reader:
    
    void setReader(Reader reader)
    {
	this.reader = reader;
    }
    
    // set the lex callback object
    
    public void setLexCallback(LexCallback lexCallback) {
	this.lexCallback = lexCallback;
    }
    
    // default constructor:

    public CssParser()
    {
	quoteStack = new boolean[32];
    }
}
