package ice.pilots.html4;

/**
 * Receives the tokens CssParser finds, as offset and length ranges into the parser's input.
 */
interface LexCallback {

    void startStylesheet();

    void endStylesheet();

    /**
     * The at-rule's name and prelude together, without the '@'.
     */
    void atRule(char[] chars, int off, int len);

    void startBlock();

    void endBlock();

    void startSelector();

    void endSelector();

    /**
     * ' ' for a descendant, '>' for a child and '+' for an adjacent sibling.
     */
    void selectorCombinator(char c);

    /**
     * nsLen is the length of the "prefix|" part, 0 without a prefix.
     */
    void typeSelector(char[] chars, int off, int len, int nsLen);

    void classSelector(char[] chars, int off, int len);

    void idSelector(char[] chars, int off, int len);

    void pseudoSelector(char[] chars, int off, int len);

    /**
     * The text between '[' and ']'.
     */
    void attributeSelector(char[] chars, int off, int len);

    void startDeclBlock();

    void endDeclBlock();

    /**
     * The property and the value are two ranges of the same chars.
     */
    void declaration(char[] chars, int propOff, int propLen, int valOff, int valLen);
}
