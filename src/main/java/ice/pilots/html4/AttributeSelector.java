/*
 * Represents one attribute condition of a selector and tests it against an element: presence when
 * value is null, otherwise exact, whitespace-separated word or dash-prefix matching chosen by
 * matchMode. The constructor may switch on case folding and lowercase the stored value once, so
 * matches only has to lowercase the element's attribute value before comparing. toString renders
 * the condition back in selector syntax.
 */
package ice.pilots.html4;

class AttributeSelector {

    private int attrId;
    private String value;
    /**
     * One of MODE_EXACT, MODE_WORD or MODE_DASH_PREFIX; any other value makes matches return false
     * whenever a value is set, and makes toString return an empty string.
     */
    private int matchMode;
    private boolean ignoreCase = false;
    static final int MODE_DASH_PREFIX = 2;
    static final int MODE_WORD = 1;
    static final int MODE_EXACT = 0;

    public String toString() {
        String attrName = Names.instance.getAttrName(attrId);
        if (value == null) {
            return "[" + attrName + "]";
        }
        else if (matchMode == 0) {
            // Attribute id 21 with an exact value is printed in the dotted shorthand, so value "x"
            // gives ".x".
            if (attrId == 21) {
                return "." + value;
            }
            return "[" + attrName + "=" + value + "]";
        }
        else if (matchMode == 1) {
            return "[" + attrName + "~=" + value + "]";
        }
        else if (matchMode == 2) {
            return "[" + attrName + "|=" + value + "]";
        }
        else {
            return "";
        }
    }

    boolean matches(DElement element) {
        String attrValue = element.getAttributeById(attrId);
        if (attrValue != null) {
            if (value == null) {
                return true;
            }
            // When ignoreCase is set, the constructor has already lowercased the stored value, so
            // only the element side needs folding here.
            if (ignoreCase) {
                attrValue = Names.lowerCase(attrValue);
            }
            if (matchMode == 0) {
                if (attrValue.equals(value)) {
                    return true;
                }
            }
            else if (matchMode == 1) {
                // Every occurrence is checked. With value "b" and attribute "ab b", the hit at
                // index 1 fails the word-start test and the hit at index 3 matches.
                int pos = attrValue.indexOf(value);
                while (pos >= 0) {
                    boolean wordStart = true;
                    boolean wordEnd = true;
                    if (pos > 0) {
                        char ch = attrValue.charAt(pos - 1);
                        wordStart = (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
                    }
                    if (pos + value.length() < attrValue.length()) {
                        char ch = attrValue.charAt(pos + value.length());
                        wordEnd = (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
                    }
                    if (wordStart && wordEnd) {
                        return true;
                    }
                    // An empty value is found at every index, including the end of the string, so
                    // without this break the loop would never finish; only the first hit is
                    // tested.
                    if (value.length() == 0) {
                        break;
                    }
                    pos = attrValue.indexOf(value, pos + 1);
                }
            }
            else if (matchMode == 2) {
                // Requires the whole value or a hyphen right after the prefix, so "en" matches
                // "en" and "en-US" but not "english".
                if (attrValue.startsWith(value)
                    && (value.length() == attrValue.length()
                    || attrValue.charAt(value.length()) == '-'))  {
                    return true;
                }
            }
        }
        return false;
    }

    AttributeSelector(int attrId, String value, int matchMode) {
        this.attrId = attrId;
        this.value = value;
        this.matchMode = matchMode;
        // Case folding applies only outside strict mode, and only to a non-null value whose
        // attribute reports namespace id 2.
        if (!DDocument.STRICT && value != null) {
            int namespaceId = Names.instance.getAttrNamespaceId(attrId);
            if (namespaceId == 2) {
                ignoreCase = true;
                this.value = Names.lowerCase(value);
            }
        }
    }
}
