/*
 * Builds an index of CSS style rules for one media type and uses it to compute each element's
 * style and create its layout box. buildIndex reads the UA sheet, the user sheet, a shared inline
 * rule and the document's sheets. It files style rules into lists in ruleHeads, keyed by the tag
 * id of each selector's last simple selector and sorted by specificity, with offsets 0, 10000 and
 * 20000 by source. createBox calls matchRules to merge slot 0 with the element's tag list into
 * entries and flags. It then replays them into a ComputedStyle, picks and links a box, and builds
 * generated content and pseudo-element styles. entries, flags and count are per-call scratch
 * state, so createBox calls must not overlap.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

class BoxFactory {
    /**
     * One singly linked rule list per tag id, sized by Names.tags.getNumTags() and kept in
     * ascending specificity. Slot 0 is merged into every element's match and also holds the inline
     * rule.
     */
    private DCSSRule       ruleHeads[];
    private mb             owner;
    private String         mediaType;
    /**
     * Single reusable rule at specificity 20000 whose property list is one kind-1000 value;
     * createBox routes kind 1000 to DynamicStyle.apply. It is relinked into slot 0 on each
     * buildIndex.
     */
    private DCSSRule       inlineRule;

    /**
     * Parallel to flags: entries[i] is the property list of the i-th matched rule in cascade
     * order. flags[i] holds that selector's pseudo bits, and 0 marks a normal rule or the inline
     * style. Only the first count slots are valid.
     */
    private CssValue       entries[] = new CssValue[50];
    private byte           flags[] = new byte[50];
    private int            count = 0;

    /**
     * Both arrays double together (50 to 100 to 200) so they stay index-aligned. Callers write
     * flags[count-1] right after this call, so the flag slot must exist before count is
     * incremented.
     */
    private final void addEntry(CssValue entry){
	// grow both arrays together
	if (count >= entries.length){
	    CssValue t[] = new CssValue[entries.length * 2];
	    System.arraycopy(entries, 0, t, 0, entries.length);
	    entries = t;
	    byte tmp[] = new byte[flags.length * 2];
	    System.arraycopy(flags, 0, tmp, 0, flags.length);
	    flags = tmp;
	}


	entries[count++] = entry;
    }

    /**
     * Resets count, then merges the general list (slot 0) with the element's tag list in ascending
     * specificity, as in the merge step of merge sort. On equal specificity the general rule goes
     * first. Example: general specificities 1 and 5 with specific 3 add 1, then 3, then 5.
     * Elements whose nameId is past the table get only general rules. Returns the OR of the pseudo
     * bits of all matched selectors.
     */
    private final byte matchRules(DElement e){
        count = 0;

	byte pseudos = 0;
	DCSSRule gen = ruleHeads[0];
	DCSSRule spe = null;
	if (e.nameId < ruleHeads.length){
	    spe = ruleHeads[e.nameId];
	}

	// Alternates runs from the two lists until either runs out. Each inner loop also tests both
	// for null so it stops at the end of either list, and the two tail loops below drain what
	// remains.
	while (gen != null && spe != null){
	    // add general rules
	    while (gen != null && spe != null && gen.selector.specificity <= spe.selector.specificity){
		if (gen.selector.matches(e)){
		    addEntry(gen.declaration.properties);
		    flags[count-1] = gen.selector.pseudoFlags;
		    pseudos |= gen.selector.pseudoFlags;
		}

		gen = gen.next;
	    }

	    // add specific rules
	    while (gen != null && spe != null && gen.selector.specificity > spe.selector.specificity){
		if (spe.selector.matches(e)){
		    addEntry(spe.declaration.properties);
		    flags[count-1] = spe.selector.pseudoFlags;		
		    pseudos |= spe.selector.pseudoFlags;
		}

		spe = spe.next;
	    }
	}

	// no specific rules left
	while (gen != null){
	    if (gen.selector.matches(e)){
		addEntry(gen.declaration.properties);
		flags[count-1] = gen.selector.pseudoFlags;
		pseudos |= gen.selector.pseudoFlags;
	    }

	    gen = gen.next;
	}

	// no general rules left
	while (spe != null){
	    if (spe.selector.matches(e)){
		addEntry(spe.declaration.properties);
		flags[count-1] = spe.selector.pseudoFlags;
		pseudos |= spe.selector.pseudoFlags;
	    }

	    spe = spe.next;
	}

	// apply inline styles
	DStyleDeclaration style = e.style;
	if (style != null){
	    CssValue properties = style.properties;

	    if (properties != null){
		addEntry(properties);
		flags[count-1] = (byte)0;
	    }
	}

	return pseudos;
    }

    /**
     * Computes the element's ComputedStyle from the entries matchRules left, creates the box
     * chosen by display, and links it under parent according to float and position. It records
     * generated content and pseudo-element styles in layout. Returns null for display 8, otherwise
     * the new box. Every loop below rereads the same match, so nothing may call matchRules in
     * between.
     */
    LayoutBox createBox(DElement e, LayoutBox parent, CSSLayout layout) {
	// match css rules in cascade order
	byte pseudos = matchRules(e);

	// get a pseudo style?
	byte get_pseudo = (byte)(pseudos & 7);

	LayoutBox nb = null;

	// get parent style
	ComputedStyle parentStyle = null;
	ComputedStyle s = null;
	    
	// A child style copies the parent's. When the child's own rules set none of the low three
	// pseudo bits, it takes the parent's pseudo value, so these styles keep being built for its
	// descendants.
	if (parent != null){
	    parentStyle = parent.style;
	    s = new ComputedStyle(parentStyle);

	    if (parent.pseudo > 0 && get_pseudo == 0){
		get_pseudo = parent.pseudo;
		pseudos |= get_pseudo;
	    }
	} else {
	    // A box without a parent starts from defaults built only from the zoom.
	    s = new ComputedStyle(layout.zoom);
	}

	// resolve property 46 before the other properties
	int backA = s.baseSize;

	for (int i=0; i<count; i++){
	    if (flags[i] != 0) continue;

	    CssValue val = entries[i]; 
	    while (val != null){
		if (val.kind == KeywordNames.FONT_SIZE){
                    backA = FrameFactory.computeBaseSize(val, s, layout.zoom);
		}

		val = val.next;
	    }
	}

	s.baseSize = backA;
	
	// change global properties
	Vector changes = null;
	Vector extras = null;

	// apply styles
	for (int i=0; i<count; i++){
	    if (flags[i] != 0) continue;

	    CssValue val = entries[i]; 
	    while (val != null){
		if (val.kind == KeywordNames.COUNTER_RESET){
		    if (val.code == (byte)-13)
			extras = (Vector)val.value;
		} else if (val.kind == KeywordNames.COUNTER_INCREMENT){
		    if (val.code == (byte)-13)
			changes = (Vector)val.value;
		} else if (val.kind == 1000){
                    DynamicStyle.apply(e, s, parent, layout.zoom);
                } else FrameFactory.apply(s, val, layout.zoom, parentStyle);

		val = val.next;
	    }
	}

	// apply changes
	if (extras != null){
	    // setChangeList receives the reset list before applyChanges receives the increments.
	    layout.setChangeList(extras);
	    extras = null;
	}

	// apply changes
	if (changes != null){
	    layout.applyChanges(changes);
	    changes = null;
	}

	// a border with style 8 has no width
	if (s.borderTopWidth > 0 && s.borderTopStyle == 8)
	    s.borderTopWidth = 0;
	
	if (s.borderBottomWidth > 0 && s.borderBottomStyle == 8)
	    s.borderBottomWidth = 0;

	if (s.borderRightWidth > 0 && s.borderRightStyle == 8)
	    s.borderRightWidth = 0;
 
	if (s.borderLeftWidth > 0 && s.borderLeftStyle == 8)
	    s.borderLeftWidth = 0;

	// fix print.. 
	if (s.color != Color.black && !layout.getPrintBack() && Color.white.equals(s.color))
	    s.color = Color.black;

	// maybe upate display style
	if ((s.display != 41) && 
	    (s.display != 46) &&
	    (e == e.doc.getDocumentElement())){
	    // The document element is forced to display 41 unless it already has 41 or 46.
	    s.display = 41;
	}

	// adjust flow depth
	if (s.flowDepth > 0 && s.flowDepth > layout.flowDepth)
	    layout.flowDepth = s.flowDepth;

	// check TD, TR, THEAD etc..
	boolean needs_table = false;

	// For display 41, positions 126 and 6 get an OverlayLayout and the rest an ElementLayout.
	// Display 46 and 47 give a TableBox, and the table-part values set needs_table. Any other
	// display goes by position, then the float bits, then nameId 15, else ContainerBox.
	switch (s.display){
	case 41:
	    if (s.position == 126 || s.position == 6)
		nb = new OverlayLayout(e, s, layout, get_pseudo);
	    else
		nb = new ElementLayout(e, s, layout, get_pseudo);
	    break;
	case 8:
	    // Returns before any linking or pseudo handling, but counter changes were already passed
	    // to layout above.
	    return null;
	case 46:
	case 47:
	    nb = new TableBox(e, s, layout);
	    break;
	case 55:
	case 54:
	    nb = new TableCell(e, s, layout);
	    needs_table = true;
	    break;
	case 53:
	    nb = new TableColumn(e, s, layout, false);
	    needs_table = true;
	    break;
	case 52:
	    nb = new TableColumn(e, s, layout, true);
	    needs_table = true;
	    break;
	case 51:
	    nb = new TableRow(e, s, layout);
	    needs_table = true;
	    break;
	case 49:
	case 48:
	case 50:
	    nb = new TableRowGroup(e, s, layout);
	    needs_table = true;
	    break;
	default:
	    if (s.position == 126 || s.position == 6)
		nb = new OverlayLayout(e, s, layout, get_pseudo);
	    else if ((s.floatFlags & 0x3) != 0) { // float
		nb = new ElementLayout(e, s, layout, get_pseudo);
	    } else if (e.nameId == 15){
		nb = new WrapperBox(e, s, layout, get_pseudo);
	    } else
		nb = new ContainerBox(e, s, layout, get_pseudo);
	}

	// Floats are wrapped in a FloatBox and added to parent. Positions 124 and 125 add nb directly,
	// except that table parts under an ElementLayout get an anonymous TableBox (null element,
	// display 46) in between. Positions 6 and 126 are not added to parent but go to
	// layout.removeFixedBox or removeFloatBox. The reassigned parent is the box later passed to
	// getComputedStyle and DynamicStyle.apply.
	if ((s.floatFlags & 0x3) != 0) {
	    FloatBox fb = new FloatBox(e, nb);

	    if (parent != null)
		parent = parent.addChild(fb);
	} else if (s.position == 124 || s.position == 125) {
	    if (parent != null) {
		if (needs_table && parent instanceof ElementLayout) {
		    // create table box
		    ComputedStyle s2 = new ComputedStyle(s);
		    s2.display = 46;

		    // create table box
		    TableBox tb = new TableBox(null, s2, layout);

		    // append table box to parent
		    parent.addChild(tb);

		    // append new box to table box
		    parent = tb.addChild(nb);
		} else {
		    parent = parent.addChild(nb);
		}
	    }
	} else if (s.position == 6) {
	    layout.removeFixedBox(nb);
	} else if (s.position == 126){
	    nb.parentBox = parent;
	    layout.removeFloatBox(nb);
	}

	// handle generated content (:before/:after)
	if ((pseudos & 0x8) != 0){
	    // :before style
	    ComputedStyle s2 = new ComputedStyle(s);
	    // Only entries flagged 0x8 are applied, onto a copy of s. A CONTENT value with code -1
	    // supplies the string, and counter lists are captured and passed to layout as in the main
	    // pass.
	    String str = null;
	    int listStyle = 0;

	    for (int i=0; i<count; i++){
		if ((flags[i] & 0x8) == 0) continue;

		CssValue val = entries[i]; 
		while (val != null){
		    if (val.kind == KeywordNames.COUNTER_RESET){
			if (val.code == (byte)-13)
			    extras = (Vector)val.value;
		    } else if (val.kind == KeywordNames.COUNTER_INCREMENT){
			if (val.code == (byte)-13)
			    changes = (Vector)val.value;
		    } else if (val.kind == KeywordNames.CONTENT){
			if (val.code == (byte)-1)
			    str = (String)val.value;
		    } else
			FrameFactory.apply(s2, val, layout.zoom, parentStyle);

		    val = val.next;
		}
	    }

	    // apply changes
	    if (extras != null){
		layout.setChangeList(extras);
		extras = null;
	    }

	    // apply changes
	    if (changes != null){
		layout.applyChanges(changes);
		changes = null;
	    }

	    // evaluate content
	    if (str != null){
		// attr(name) is replaced by the element's attribute with the name trimmed, so "attr( title
		// )" reads "title". If getAttribute returns null, the literal text stays.
		if (str.startsWith("attr(") && str.endsWith(")")){
		    String attr = e.getAttribute(str.substring(5, str.length()-1).trim());

		    if (attr != null)
			str = attr;
		} else if (str.startsWith("counter(") && str.endsWith(")")){
		    String counter = null;

                    // For counter(name[, style]) the list style defaults to 100. A comma after
                    // index 8 makes the second argument the style. Example: "counter(item, x)" has
                    // its comma at 12, so substring(8, 12) gives "item".
                    listStyle = 100;

		    int pos = str.indexOf(',');

		    if (pos > 8){
			counter = str.substring(8, pos).trim();
                        listStyle = FrameFactory.parseListStyle(str.substring(pos+1, str.length() - 1).trim());
                    } else
			counter = str.substring(8, str.length() - 1).trim();


		    // For styles 97 to 99 the text is dropped but listStyle stays nonzero, so a CounterBox
		    // is created below. Any other style yields the resolved counter followed by ".".
		    if (listStyle == 97 || listStyle == 98 || listStyle == 99)
			str = null;
			else
			str = layout.resolveStyle(counter, false, null, listStyle) + ".";
		} else if (str.startsWith("counters(") && str.endsWith(")")){
		    // parse counter name
		    String counter = null;
		    String seperator = "disc";

		    int pos = str.indexOf(',');

		    // The counter name lies between "counters(" (9 characters) and the first comma.
		    // Without a comma past index 9, counter stays null and str keeps the raw text.
		    if (pos > 9){
			counter = str.substring(9, pos).trim();

			int pos2 = str.indexOf(pos + 1, ',');

			if (pos2 > 0){
			    str.substring(pos + 1, pos2).trim();
			    str.substring(pos2 + 1, str.length() - 1).trim();
			} else
			    str.substring(pos + 1, str.length() - 1).trim();
		    }


		    if (counter != null)
			str = layout.resolveStyle(counter, true, ".", 100);
		} else if (str.equals("\\A")){
		    // linebreak
		    str = null;
		    // Sets prefixBox directly and clears str. listStyle is still 0 here, so no further box
		    // is made.
		    layout.prefixBox = new LineBreakBox(e, s2, layout);
		}

		// delete empty strings
		if (str != null && str.length() == 0)
		    str = null;

		// create a box?
		if (str != null || listStyle != 0){
		    // A string gives a TextBox on a new text node, otherwise a CounterBox. The inner box
		    // is wrapped in ElementLayout for display 41 or 45, else in ContainerBox. Display 45
		    // attaches the result to nb as its trailingBox only when nb is an ElementLayout. Any
		    // other display stores it as layout.prefixBox.
		    LayoutBox box = null;
		    LayoutBox cb = null;

		    // create inner
		    if (str != null){
			DTextNode node = e.getOwnerDDocument().createText(str);
			box = new TextBox(node, layout);
		    } else
			box = new CounterBox(e, s2, listStyle, layout);

                    // wrap in ContainerBox if not block element
		    if (s2.display == 41 || s2.display == 45)
			cb = new ElementLayout(e, s2, layout, (byte)0);
		    else
			cb = new ContainerBox(e, s2, layout, (byte)0);

		    // The wrapped box returned by addChild is the one stored or attached below.
		    box = cb.addChild(box);

		    if (s2.display == 45){
			if (nb instanceof ElementLayout){
			    ((ElementLayout)nb).trailingBox = box;
			    box.attachTo(nb);
			}
		    } else
			layout.prefixBox = box;
		}
	    }
	}

	// handle :after, necessary?!
        if ((pseudos & 0x10) != 0){
	    // :after style
	    ComputedStyle s2 = new ComputedStyle(s);
	    // Only entries flagged 0x10 are applied. Here only attr() (name not trimmed) and "\A",
	    // which becomes a newline, are handled, with no counter parsing. The text always goes into
	    // a ContainerBox stored as layout.suffixBox.
	    String str = null;

	    for (int i=0; i<count; i++){
		if ((flags[i] & 0x10) == 0) continue;

		CssValue val = entries[i]; 
		while (val != null){
		    if (val.kind == KeywordNames.CONTENT){
			if (val.code == (byte)-1)
			    str = (String)val.value;
		    } else
			FrameFactory.apply(s2, val, layout.zoom, parentStyle);

		    val = val.next;
		}
	    }

	    // evaluate content string
	    if (str != null){
		// substitute with attribute value
		if (str.startsWith("attr(") && str.endsWith(")")){
		    String attr = e.getAttribute(str.substring(5, str.length()-1));

		    if (attr != null)
			str = attr;
		}

		// newline?
		if (str.equals("\\A"))
		    str = "\n";

		char[] chars = str.toCharArray();

		// create dom text node
		DTextNode node = e.getOwnerDDocument().newTextNode(chars, 0, chars.length, false);

		// create text layout
		LayoutBox box = new TextBox(node, layout);
		ContainerBox cb = new ContainerBox(e, s2, layout, (byte)0);

		layout.suffixBox = cb.addChild(box);
	    }
	}

	// store pseudo-element styles
	if (get_pseudo > 0){		
	    // set pseudo element
	    nb.pseudo = get_pseudo;

	    // get pseudo styles
	    ComputedStyle psuedoS[] = new ComputedStyle[4];
	    // Slot 0 is the element style, and slots 1 to 3 are filled below for pseudo bits 1, 2 and
	    // 4. The array is put into nodeStyles before being filled, and those later writes are seen
	    // through the same reference.
	    psuedoS[0] = s;
	    layout.nodeStyles.put(e, psuedoS);

            // create :first-line style
            if ((pseudos & 0x1) != 0){
                // Each pseudo style starts from the parent's style in the same slot, falling back
                // to s when there is no parent or nothing is stored. Three passes follow: font
                // size, all normal entries, then the pseudo entries so they override.
                ComputedStyle base = s;

                if (parent != null){
                    base = layout.getComputedStyle(parent, 1);

                    if (base == null)
                        base = s;
                }

		// create computed style
		ComputedStyle s2 = new ComputedStyle(base);

		// set defaults
		backA = s2.baseSize;

		for (int i=0; i<count; i++){
		    byte flag = flags[i];
		    // Only entries flagged exactly 0 or 1 feed the font size, while the pass at 529 takes
		    // any entry with bit 0x1 set.
		    if (flag != 0 && flag != 1) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			if (val.kind == KeywordNames.FONT_SIZE)
                            backA = FrameFactory.computeBaseSize(val, s2, layout.zoom);

			val = val.next;
		    }
		}

		s2.baseSize = backA;

		// set style properties
		for (int i=0; i<count; i++){
		    if (flags[i] != 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
                        if (val.kind == 1000){
                            DynamicStyle.apply(e, s2, parent, layout.zoom);
                        } else
			    FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

		// apply pseudo-element rules
		for (int i=0; i<count; i++){
		    if ((flags[i] & 0x1) == 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

                // store style
		psuedoS[1] = s2;

		// update layout flow depth
		if (s2.flowDepth > 0 && s2.flowDepth > layout.flowDepth)
		    layout.flowDepth = s2.flowDepth;
            }

            // create :first-letter style
            if ((pseudos & 0x2) != 0){
                ComputedStyle base = s;

                if (parent != null){
                    base = layout.getComputedStyle(parent, 2);

                    if (base == null)
                        base = s;
                }

		// create computed style
		ComputedStyle s2 = new ComputedStyle(base);

		// apply defaults
		backA = s2.baseSize;

		for (int i=0; i<count; i++){
		    byte flag = flags[i];
		    if (flag != 0 && flag != 2) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			if (val.kind == KeywordNames.FONT_SIZE)
                            backA = FrameFactory.computeBaseSize(val, s2, layout.zoom);

			val = val.next;
		    }
		}

		s2.baseSize = backA;

		// set default properties
		for (int i=0; i<count; i++){
		    if (flags[i] != 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
                        if (val.kind == 1000){
                            DynamicStyle.apply(e, s2, parent, layout.zoom);
                        } else
			    FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

		// apply pseudo-element rules
		for (int i=0; i<count; i++){
		    // The mask 0x3 also takes entries flagged 1, so rules for flag 1 feed this style too,
		    // in cascade order.
		    if ((flags[i] & 0x3) == 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

		psuedoS[2] = s2;

		// update layout flow depth
		if (s2.flowDepth > 0 && s2.flowDepth > layout.flowDepth)
		    layout.flowDepth = s2.flowDepth;
            }

            // create the style for pseudo flag 4
            if ((pseudos & 0x4) != 0){
                ComputedStyle base = s;

                if (parent != null){
                    // Pseudo bit 4 uses slot 3 of the parent's stored styles.
                    base = layout.getComputedStyle(parent, 3);

                    if (base == null)
                        base = s;
                }

		// create computed style
		ComputedStyle s2 = new ComputedStyle(base);

		// apply defaults
		backA = s2.baseSize;

		for (int i=0; i<count; i++){
		    byte flag = flags[i];
		    if (flag != 0 && flag != 4) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			if (val.kind == KeywordNames.FONT_SIZE)
                            backA = FrameFactory.computeBaseSize(val, s2, layout.zoom);

			val = val.next;
		    }
		}

		s2.baseSize = backA;

		// set default properties
		for (int i=0; i<count; i++){
		    if (flags[i] != 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
                        if (val.kind == 1000){
                            DynamicStyle.apply(e, s2, parent, layout.zoom);
                        } else
			    FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

		// apply pseudo-element rules
		for (int i=0; i<count; i++){
		    if ((flags[i] & 0x4) == 0) continue;

		    CssValue val = entries[i]; 
		    while (val != null){
			FrameFactory.apply(s2, val, layout.zoom, base);

			val = val.next;
		    }
		}

		psuedoS[3] = s2;

		// update layout flow depth
		if (s2.flowDepth > 0 && s2.flowDepth > layout.flowDepth)
		    layout.flowDepth = s2.flowDepth;
            }
	}

	// background colors become white when backgrounds are not printed
	if (!layout.getPrintBack() && s.backgroundColor != null)
	    s.backgroundColor = Color.white;

	return nb;
    }

    private final void addRules(CSSRuleList list, int zindex){
	for (int i=0; i<list.getLength(); i++){
	    DCSSRule rule = (DCSSRule)list.item(i) ;

	    switch (rule.getType()){
	    case CSSRule.MEDIA_RULE:
		if (rule.media.matchesMedium(mediaType)){
		    addRules(rule.ruleList, zindex);
                }
		break;
            case CSSRule.IMPORT_RULE:
		if (rule.importedSheet != null)
		    addSheet(rule.importedSheet, zindex);
		break;
	    case CSSRule.STYLE_RULE:
		if (zindex == 0){
		    // At zindex 0 the rule is linked through a new DCSSRule that shares the selector and
		    // declaration. The next links set below therefore land on the copy rather than on the
		    // sheet's rule object.
		    DCSSRule rule2 = new DCSSRule(CSSRule.STYLE_RULE, null, null);
		    rule2.selector = rule.selector;
		    rule2.declaration = rule.declaration;
		    rule = rule2;
		}

		Selector s = rule.selector;
		// The Selector is the sheet's own object, so the offset changes it in place. The < 10000
		// test keeps a later buildIndex from adding it twice: 12 becomes 20012 once and then
		// stays.
		if (s.specificity < 10000 && zindex > 0)
		    s.specificity += zindex;

		// Rules whose last simple selector has a tag id below 0 or past the table are not indexed.
		int tag = ((SimpleSelector)s.parts.lastElement()).tagId;

		// append to list
		if (tag >= 0 && tag < ruleHeads.length){
		    DCSSRule head = ruleHeads[tag];

		    // A rule becomes the head only when strictly less specific. Otherwise it goes after
		    // every rule of equal or lower specificity, so sheet order is kept among ties.
		    // Example: inserting 5 into 1, 5, 5 places it after the second 5.
		    if (head == null || s.specificity < head.selector.specificity){
			// insert at start
			ruleHeads[tag] = rule;
			rule.next = head;
		    } else {
			// find insert position
			while (head.next != null && head.next.selector.specificity <= s.specificity)
			    head = head.next;

			// link after it
			rule.next = head.next;
			head.next = rule;
		    }
		}
		break;
            }
        }
    }

    /**
     * Disabled sheets and sheets whose media do not match are skipped whole, including their
     * imports.
     */
    private final void addSheet(DStyleSheet sheet, int zindex){
        if (sheet.getDisabled())
	    return;

	if (!sheet.media.matchesMedium(mediaType))
	    return;

	CSSRuleList list = sheet.getCssRules();
	addRules(list, zindex);
    }

    /**
     * Uses the same ordered insertion as addRules, into slot 0. It runs before the document
     * sheets, so a document rule that reaches 20000 is placed after the inline rule.
     */
    private final void insertInlineRule(){
	DCSSRule rule = inlineRule;
	Selector s2 = inlineRule.selector;
	int tag = 0;

	DCSSRule head = ruleHeads[tag];
	// append
	if (head == null || s2.specificity < head.selector.specificity){
	    ruleHeads[tag] = rule;
	    rule.next = head;
	} else {
	    // find insert pos
	    while (head.next != null && head.next.selector.specificity <= s2.specificity)
		head = head.next;

	    // link after it
	    rule.next = head.next;
	    head.next = rule;
	}
    }

    /**
     * Rebuilds the whole table. The inline rule and its marker value are reused, so their next
     * links are cleared first. The order is UA sheet (offset 0), user sheet (10000), inline rule,
     * then the document's sheets (20000) read through owner.document.
     */
    final void buildIndex(){
	// clear inline style rule
	inlineRule.next = null;
	inlineRule.declaration.properties.next = null;

	// init rule table
	ruleHeads = new DCSSRule[Names.tags.getNumTags()];

        // get resources
	DStyleSheet rsrcss = mb.getUaSheet();

	// add resources
	if (rsrcss != null)
	    addSheet(rsrcss, 0);

	// add user css
	DStyleSheet usercss = mb.getUserSheet();

	if (usercss != null)
	    addSheet(usercss, 10000);

	// insert inline rule
	insertInlineRule();

	// get stylesheets
	StyleSheetList list = owner.document.getStyleSheets();

	// hash stylesheets
	for (int i=0; i<list.getLength(); i++)
	    addSheet((DStyleSheet)list.item(i), 20000);
    }

    /**
     * BoxFactory constructor.
     */
    BoxFactory(mb owner, String mediaType) {
        // The inline rule uses SimpleSelector(0), so it lives in slot 0 and is tried against every
        // element. buildIndex runs at once, so owner.document must already be set.
        this.owner = owner;
        this.mediaType = mediaType;

	// create inline rule
	this.inlineRule = new DCSSRule(CSSRule.STYLE_RULE, null, null);
	inlineRule.selector = new Selector();
	inlineRule.selector.specificity = 20000;
	inlineRule.selector.add(new SimpleSelector(0));
	inlineRule.declaration = DOM.getInstance().createDStyleDeclaration(inlineRule, null);
	inlineRule.declaration.properties = new CssValue(1000, 0, null);

	// build index
	buildIndex();
    }
}
