/*
 * One class serves all three DOM CSS rule kinds, and the type given at construction decides which
 * fields are in use. Style rules use the selector and declaration set by setSelectorAndStyle.
 * Media rules get a media list and a list of their own rules. Import rules get a media list, href
 * and the imported sheet. Any change reaches the sheet through markModified, which climbs the
 * parent rules. getCssText serializes according to the type, and the text setters always throw
 * NOT_SUPPORTED_ERR.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

/**
 * One rule of a style sheet: a style rule (selector and declaration), a media rule (media list
 * and its own rules) or an import rule (media list and the imported sheet). next links the rules
 * BoxFactory files under one tag.
 */
class DCSSRule implements CSSStyleRule, CSSMediaRule, CSSImportRule {

    private short type;
    private DStyleSheet parentSheet;
    private DCSSRule parentRule;

    Selector selector;
    DStyleDeclaration declaration;
    DCSSRule next;

    DMediaList media;
    DRuleList ruleList;
    DStyleSheet importedSheet;
    String href;

    DCSSRule(short type, DStyleSheet parentSheet, DCSSRule parentRule) {
        this.type = type;
        this.parentSheet = parentSheet;
        this.parentRule = parentRule;
        // On a style rule, getMedia and getCssRules return null, so insertRule and deleteRule are
        // only usable on a media rule.
        if (type == MEDIA_RULE || type == IMPORT_RULE) {
            media = new DMediaList();
        }
        if (type == MEDIA_RULE) {
            ruleList = new DRuleList();
        }
    }

    void setSelectorAndStyle(Selector selector, DStyleDeclaration declaration) {
        this.selector = selector;
        this.declaration = declaration;
    }

    /**
     * A change inside the rule counts as a change of the enclosing rule or sheet.
     */
    void markModified() {
        // Nested media rules pass the change upward, so only the outermost rule notifies the
        // sheet. A rule with neither parent reports nothing.
        if (parentRule != null) {
            parentRule.markModified();
        } else if (parentSheet != null) {
            parentSheet.markModified();
        }
    }

    public short getType() {
        return type;
    }

    public String getCssText() {
        switch (type) {
        case STYLE_RULE:
            // setSelectorAndStyle must have been called first, because the declaration is
            // dereferenced here. The closing brace follows the declaration text directly.
            return getSelectorText() + " { " + declaration.getCssText() + "}";
        case MEDIA_RULE:
            return "@media " + media.getMediaText() + " { " + ruleList.toCssText() + "}";
        case IMPORT_RULE:
            String m = media.getMediaText();
            // The media text is added only when it is not empty. With href a.css and media screen
            // this gives @import url(a.css) screen; and with no media it gives @import url(a.css);
            return "@import url(" + href + ")" + (m.length() > 0 ? " " + m : "") + ";";
        }
        // Any other rule type serializes as the empty string.
        return "";
    }

    public void setCssText(String cssText) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setCssText");
    }

    public CSSStyleSheet getParentStyleSheet() {
        return parentSheet;
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    public String getSelectorText() {
        // A rule without a selector, such as a media or import rule, gives empty selector text.
        return selector == null ? "" : selector.toString();
    }

    public void setSelectorText(String selectorText) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setSelectorText");
    }

    public CSSStyleDeclaration getStyle() {
        return declaration;
    }

    public MediaList getMedia() {
        return media;
    }

    public CSSRuleList getCssRules() {
        return ruleList;
    }

    public int insertRule(String rule, int index) throws DOMException {
        return ruleList.insertRule(rule, index);
    }

    public void deleteRule(int index) throws DOMException {
        ruleList.deleteRule(index);
    }

    public String getHref() {
        return href;
    }

    public CSSStyleSheet getStyleSheet() {
        return importedSheet;
    }
}
