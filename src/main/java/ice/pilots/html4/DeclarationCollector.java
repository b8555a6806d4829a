/*
 * Acts as a lexer callback that keeps only declarations. Each parsed declaration is appended to
 * one linked chain of CssValue nodes, and every other callback does nothing.
 */
package ice.pilots.html4;

/**
 * Collects the declarations of a style attribute or of cssText into one chain; everything but
 * declarations is ignored.
 */
class DeclarationCollector implements LexCallback {

    private CssValue first;
    private CssValue last;

    /**
     * This stays null until at least one declaration has been accepted.
     */
    CssValue getDeclarations() {
        return first;
    }

    public void declaration(char[] chars, int propOff, int propLen, int valOff, int valLen) {
        // A declaration that the parser rejects comes back as null. It is skipped without breaking
        // the chain.
        CssValue value = KeywordNames.parseDeclaration(chars, propOff, propLen, valOff, valLen);
        if (value == null) {
            return;
        }
        CssValue tail = value;
        // One declaration can expand into several linked values, so the code walks to the end of
        // that run. last then points at the final node, and the next declaration links after it.
        while (tail.next != null) {
            tail = tail.next;
        }
        if (first == null) {
            first = value;
        } else {
            last.next = value;
        }
        last = tail;
    }

    public void startStylesheet() {
    }

    public void endStylesheet() {
    }

    public void atRule(char[] chars, int off, int len) {
    }

    public void startBlock() {
    }

    public void endBlock() {
    }

    public void startSelector() {
    }

    public void endSelector() {
    }

    public void selectorCombinator(char c) {
    }

    public void typeSelector(char[] chars, int off, int len, int nsLen) {
    }

    public void classSelector(char[] chars, int off, int len) {
    }

    public void idSelector(char[] chars, int off, int len) {
    }

    public void pseudoSelector(char[] chars, int off, int len) {
    }

    public void attributeSelector(char[] chars, int off, int len) {
    }

    public void startDeclBlock() {
    }

    public void endDeclBlock() {
    }
}
