/*
 * Turns the callbacks of a CssParser into DOM rules on a DStyleSheet. build records the sheet, its
 * default namespace and a base URL, then runs the parser, which calls back into this builder.
 * Selector callbacks gather simple selectors into a Selector group, and endSelector stores each
 * finished group. Declarations are chained into one linked CssValue list. endDeclBlock then makes
 * one rule per stored group, placing it in the open @media rule or else in the sheet. An @import
 * builds its sheet at once through a nested builder, and @namespace fills the prefix table that
 * type selectors read later.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.css.CSSRule;

public class CSSBuilder implements LexCallback {

	private Hashtable namespaces;
	// URLs of the imports that led to the sheet this builder parses.
	private Hashtable importChain = new Hashtable();
	private int defaultNamespace;

    private boolean importsAllowed;
	private DCSSRule mediaRule;

    /**
     * Selector groups of the current comma-separated list, waiting for their declaration block;
     * starts at 32 slots and grows by doubling.
     */
    private Selector[] selectorGroups = new Selector[32];
    private int selectorCount = 0;
    private Selector selectorGroup = null;
    private SimpleSelector currentSelector = null;

    /**
     * Head and tail of the declaration chain for the current block; the tail lets a new
     * declaration be appended without walking the list.
     */
    private CssValue firstDeclaration = null;
    private CssValue lastDeclaration = null;

	private DStyleSheet styleSheet;

    private URL baseUrl;

    public CSSBuilder() {
        importsAllowed = true;
		namespaces = new Hashtable();
    }

    /**
     * chars[o] is the first letter of the at-keyword, so only that letter picks the case, and the
     * keyword's length is skipped by hand in each branch.
     */
    public void atRule(char[] chars, int o, int len) {
        int offset = o, limit = offset + len;
        switch(chars[offset]) {
            case 'M':
            case 'm':
                // media
                offset += 5;

				// Stays open until endBlock, so every style rule built in between goes into its
				// rule list.
				mediaRule = new DCSSRule(CSSRule.MEDIA_RULE, styleSheet, null);
				mediaRule.media.setCssText(new String(chars, offset, limit - offset));
				((DRuleList) styleSheet.getCssRules()).addRule(mediaRule);

                // done this rule
                break;
            case 'I':
            case 'i':
                // import, only accepted before any block or selector
                if (!importsAllowed) {
                    break;
                }

                // get source
                offset += 6;
                o = TokenUtil.skipWhitespace(chars, offset, limit);
                offset = TokenUtil.tokenEnd(chars, o, limit);

                // A negative tokenEnd is taken to mean the token runs to the end of the rule.
                if (offset < 0) {
                    offset = limit;
                }

                String src = TokenUtil.stringValue(chars, o, offset);

                try {
					// resolve the URL
                    URL url = new URL(baseUrl, src);

					// Throwing here sends a repeated URL to the shared catch below, so the rule is
					// never added.
					if (url == null || importChain.containsKey(url.toExternalForm())) {
						throw new IOException("Could not open css file");
					}
					// build rule
					DCSSRule iRule = new DCSSRule(CSSRule.IMPORT_RULE, styleSheet, null);
					// The text after the URL token is the media list; it is given to both the rule
					// and the imported sheet.
					String mediaText = new String(chars, offset, limit - offset);
					iRule.media.setCssText(mediaText);

					// build the stylesheet linked with the rule
					DStyleSheet importedSS = DOM.getInstance().createDStyleSheet(defaultNamespace, null, styleSheet, iRule);

					importedSS.getMedia().setMediaText(mediaText);

					iRule.importedSheet = importedSS;
					iRule.href = url.toExternalForm();

					importedSS.setHref(iRule.href);

					// link rule with stylesheet
					((DRuleList) styleSheet.getCssRules()).addRule(iRule);

					// The import is parsed synchronously, inside this parse, before the builder
					// returns to the rest of the importing sheet.
					CSSBuilder importer = new CSSBuilder();
					// Copied, not shared, so two sibling imports of the same URL both load; only
					// an ancestor's URL is refused.
					importer.importChain = new Hashtable(importChain);
					importer.importChain.put(iRule.href, iRule.href);
					importer.build(importedSS, url);

                } catch (Exception e) {
                    // Any failure (bad URL, cycle, I/O) is only reported and parsing goes on; a
                    // rule added before the nested build failed stays in the list.
                    System.err.println("Could not import " + src);
                }
                break;

			case 'N':
			case 'n':
				// namespace
				offset += 9;

				String prefix = null;
				String uri = null;
                o = TokenUtil.skipWhitespace(chars, offset, limit);

				offset = TokenUtil.tokenEnd(chars, o, limit);
				// One token was found; it is a prefix only if another token follows it.
				if (offset > o) {
					// Have both prefix and url
					// offset => start of url
					int u = TokenUtil.skipWhitespace(chars, offset, limit);
					if (u < 0) {
						// Prefix is really the URI, so drop it.
						uri = TokenUtil.stringValue(chars, o, offset);
					} else {
						int z = TokenUtil.tokenEnd(chars, u, limit);
						if (z < 0) {
							z = limit;
						}
						prefix = new String(chars, o, offset - o);
						uri = TokenUtil.stringValue(chars, u, z);
					}
				} else {
					// No prefix
					uri = TokenUtil.stringValue(chars, o, limit);
				}

				if (uri != null) {
					int dom = Names.registry.getNamespace(uri);
					// URIs the registry does not know give a negative id and are ignored; an
					// unprefixed declaration changes the namespace of type selectors parsed after
					// it.
					if (dom >= 0) {
						if (prefix != null) {
							namespaces.put(prefix, new Integer(dom));
						} else {
							defaultNamespace = dom;
						}
					}
				}
				break;
        }
    }

    public void startBlock() {
        // Once any block or selector starts, later @import rules are skipped, as in atRule.
        importsAllowed = false;
    }

    public void endBlock() {
		if (mediaRule != null) {
			mediaRule = null;
		}
    }

    public void startSelector() {
        // reset state
        importsAllowed = false;
        selectorGroup = new Selector();
    }

    public void endSelector() {
        // the last selector should be on the list
        if(currentSelector != null) {
            selectorGroup.add(currentSelector);
        }
        // add the selector group to the list
        selectorGroup.complete();
        if (selectorGroup.parts.size() > 0) {
            // Grows by doubling, e.g. the 33rd group moves the 32 stored groups into a 64-slot
            // array.
            if (selectorCount >= selectorGroups.length) {
                Selector[] s2 = new Selector[selectorGroups.length*2];
                System.arraycopy(selectorGroups, 0, s2, 0, selectorGroups.length);
                selectorGroups = s2;
            }
            selectorGroups[selectorCount++] = selectorGroup;
        }
        // clear state
        selectorGroup = null;
        currentSelector = null;
    }

    public void startStylesheet() {
    }

    public void selectorCombinator(char c) {
        // A combinator with no pending simple selector is dropped; otherwise the pending selector
        // is linked with it and the next simple selector starts fresh.
        if (currentSelector != null) {
            selectorGroup.addCombinator(c, currentSelector);
            currentSelector = null;
        }
    }

    /**
     * ns is the prefix length plus its separator and idx the total length; for "svg|rect" ns is 4,
     * so the prefix is "svg" (ns - 1 chars) and the local name is the 4 chars from off + 4.
     */
    public void typeSelector(char[] chars, int off, int idx, int ns) {
        int uri;
        if (chars[off] == '*') { // universal type
            // The universal type uses tag id 0, the same id given to selectors created implicitly
            // by class, id, pseudo and attribute callbacks.
            uri = 0;
        } else {
			uri = defaultNamespace;
			// Check for namespace overriding
			if (ns > 0) {
				String prefix = new String(chars, off, ns - 1);
				Integer c = (Integer) namespaces.get(prefix);
				// An unknown prefix falls back to the default namespace rather than failing.
				if (c != null) {
					uri = c.intValue();
				}
			}

			uri = Names.registry.getTagId(uri, chars, off + ns, idx - ns);
		}
        if(currentSelector != null) {
            selectorGroup.add(currentSelector);
        }
        currentSelector = new SimpleSelector(uri);
    }

	public void classSelector(char[] name, int off, int idx) {
		if (currentSelector == null) {
			currentSelector = new SimpleSelector(0);
		}
		String cl = new String(name, off, idx);
		// A class becomes an attribute test with the same match type, 1, that the '~=' branch
		// below uses.
		AttributeSelector attr = new AttributeSelector(21, cl, 1);
		currentSelector.addAttribute(attr);
	}

    public void idSelector(char[] name, int off, int idx) {
        if (currentSelector == null) {
            currentSelector = new SimpleSelector(0);
        }
        String id = new String(name, off, idx);
        currentSelector.setId(id);
    }

    public void pseudoSelector(char[] name, int off, int idx) {
        if (currentSelector == null) {
            currentSelector = new SimpleSelector(0);
        }
        currentSelector.addPseudoClass(new String(name, off, idx));
    }

    public void attributeSelector(char[] name, int off, int idx) {
        // get the attribute name
        String atName = new String(name, off, idx);
        String match = null;
        int type = 0;
        // get the value part (if it exists)
        int i;
        // A '=' at index 0 is not treated as a value. For lang|="en" the '=' is at 5, the quotes
        // are stripped to leave en, and the '|' before it sets type 2, moves i to 4 and leaves the
        // name lang.
        if ((i = atName.indexOf('=')) > 0) {
            match = atName.substring(i+1).trim();
            // strip quotes
            if (match.length() > 1) {
                char c = match.charAt(0);
                if (c == '\'' || c == '"') {
                    match = match.substring(1, match.length()-1);
                }
            }
            char modifier = atName.charAt(i - 1);
            switch (modifier) {
                case '~' :
                    // value is one of a space-separated list
                    type = 1;
                    i--;
                    break;
                case '|' :
                    // hyphenated attribute
                    type = 2;
                    i--;
                    break;
            }
            atName = atName.substring(0, i).trim();
        } else {
            atName = atName.trim();
        }
        // A bare attribute name keeps type 0 and a null match; an empty name adds nothing.
        if ((atName != null) && (atName.length() > 0)){
            if(currentSelector == null) {
                currentSelector = new SimpleSelector(0);
            }
            AttributeSelector attrSel = new AttributeSelector(
				Names.registry.getAttrId(2, atName),
				match,
				type
            );
            currentSelector.addAttribute(attrSel);
        }
    }

    public void startDeclBlock() {
        // nothing to do here
    }

    public void endDeclBlock() {

		DCSSRule parent = null;

		DRuleList rules;

		if (mediaRule != null) {
			rules = mediaRule.ruleList;
			parent = mediaRule;
		} else {
			rules = (DRuleList) styleSheet.getCssRules();
		}

		DCSSRule rule;
		DStyleDeclaration declBlock;

		for (int i = 0; i < selectorCount; i++) {
			// Every group of a comma-separated list gets its own rule, and all of them are handed
			// the same declaration chain head.
			rule = new DCSSRule((short) 1, styleSheet, parent);

			declBlock = DOM.getInstance().createDStyleDeclaration(rule, null);
			declBlock.setProperties(firstDeclaration);

			rule.setSelectorAndStyle(selectorGroups[i], declBlock);

			rules.addRule(rule);

			// Clearing the slot drops the reference so the array holds no finished groups.
			selectorGroups[i] = null;
		}

        // reset ...
        selectorCount = 0;
        lastDeclaration = firstDeclaration = null;
    }

    public void declaration(
        char[] property, int proOff, int proLen,
        int valOff, int valLen
    ) {
        CssValue value = KeywordNames.parseDeclaration(
            property, proOff, proLen,
            valOff, valLen
        );

        // A declaration the keyword parser cannot read returns null and is dropped.
        if (value != null) {
            // a declaration may expand into a chain of values
            CssValue last = value;
            // The tail is walked to the end of the returned chain so the next declaration links
            // after every value this one expanded into.
            while(last.next != null) {
                last = last.next;
            }
            if(firstDeclaration == null) {
                firstDeclaration = value;
                lastDeclaration = last;
            } else {
                lastDeclaration.next = value;
                lastDeclaration = last;
            }
        }
    }

    /**
    * Builds a stylesheet from a reader.
    */
    public void build(
		DStyleSheet sheet,
		Reader r, URL baseURL
	) throws IOException {

		styleSheet = sheet;
 		// Each build starts from the sheet's own namespace index, before any @namespace in the
 		// text.
 		defaultNamespace = styleSheet.index;

        baseUrl = baseURL;
        CssParser parser = new CssParser();
        parser.setLexCallback(this);
        parser.setReader(r);

        parser.parse();

        // The reader is closed only after parse returns.
        r.close();
    }

 	public void build(
        DStyleSheet sheet,
        URL url
    ) throws IOException {
        Reader r;
        try {
            // The stream is decoded as ISO-8859-1, with the platform default if that name is
            // unsupported; the URL also becomes the base for relative imports.
            r = new InputStreamReader(url.openStream(), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            r = new InputStreamReader(url.openStream());
        }
		build(sheet,r,url);
    }

    public void endStylesheet() {
        // Clears the per-sheet state so the same builder can be reused and imports are allowed
        // again.
        baseUrl = null;
        styleSheet = null;

        selectorCount = 0;
        currentSelector = null;
        selectorGroup = null;

        lastDeclaration = firstDeclaration = null;

		mediaRule = null;
        importsAllowed = true;
    }

}
