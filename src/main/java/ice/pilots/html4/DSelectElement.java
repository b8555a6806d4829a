package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * A SELECT form control that is also its own option collection. Options are found by walking the
 * direct children for DOptionElement nodes, so every index here counts options only, skipping
 * other children.
 */
public class DSelectElement
        extends DElement
        implements HTMLCollection, HTMLSelectElement {

    /**
     * Callback through which the on-screen widget is told that option selection changed, so it can
     * redraw from the DOM state.
     */
    public interface GuiObserver {
        void onOptionSelectionChange();
    }

    private GuiObserver guiObserver;

    //====================== DYNAMIC PART ===========================================

    // DOM methods
    private static final int METHOD_ADD = 1;
    private static final int METHOD_BLUR = 2;
    private static final int METHOD_FOCUS = 3;
    private static final int METHOD_ITEM = 4;
    private static final int METHOD_NAMED_ITEM = 5;
    private static final int METHOD_REMOVE = 6;

    // dynamic properties
    private static final int PROPERTY_DISABLED = 1;
    private static final int PROPERTY_FORM = 2;
    private static final int PROPERTY_LENGTH = 3;
    private static final int PROPERTY_MULTIPLE = 4;
    private static final int PROPERTY_NAME = 5;
    private static final int PROPERTY_OPTIONS = 6;
    private static final int PROPERTY_SELECTED_INDEX = 7;
    private static final int PROPERTY_SIZE = 8;
    private static final int PROPERTY_TAB_INDEX = 9;
    private static final int PROPERTY_TYPE = 10;
    private static final int PROPERTY_VALUE = 11;

    /**
     * Returns 1 when the property was set and 2 when it was not handled. Form, options and type
     * have no case, so assigning them returns 2 and they stay read-only.
     */
    private int setPropertyByCode(int code, Object val, DynEnv env) {
        switch (code) {
            case PROPERTY_DISABLED:
                setDisabled(env.toBoolean(val));
                return 1;
            case PROPERTY_LENGTH:
                setLength(env.toInt(val));
                return 1;
            case PROPERTY_MULTIPLE:
                setMultiple(env.toBoolean(val));
                return 1;
            case PROPERTY_NAME:
                setName(env.toStr(val));
                return 1;
            case PROPERTY_SELECTED_INDEX:
                setSelectedIndex(env.toInt(val));
                return 1;
            case PROPERTY_SIZE:
                setSize(env.toInt(val));
                return 1;
            case PROPERTY_TAB_INDEX:
                setTabIndex(env.toInt(val));
                return 1;
            case PROPERTY_VALUE:
                setValue(env.toStr(val));
                return 1;
        }
        return 2;
    }

    // Codes: 0x4000 marks a method, 0x8000 a property, 0x2000 a getter and 0x1000 a setter.
    private static int dispatchCodeOf(String name) {
        String s = null;
        int code = 0;
        switch (name.length()) {
            case 3:
                code = 0x4000 | METHOD_ADD;
                s = "add";
                break;
            case 4:
                switch (name.charAt(0)) {
                    case 'b':
                        code = 0x4000 | METHOD_BLUR;
                        s = "blur";
                        break;
                    case 'f':
                        code = 0x8000 | PROPERTY_FORM;
                        s = "form";
                        break;
                    case 'i':
                        code = 0x4000 | METHOD_ITEM;
                        s = "item";
                        break;
                    case 'n':
                        code = 0x8000 | PROPERTY_NAME;
                        s = "name";
                        break;
                    case 's':
                        code = 0x8000 | PROPERTY_SIZE;
                        s = "size";
                        break;
                    case 't':
                        code = 0x8000 | PROPERTY_TYPE;
                        s = "type";
                        break;
                }
                break;
            case 5:
                switch (name.charAt(0)) {
                    case 'f':
                        code = 0x4000 | METHOD_FOCUS;
                        s = "focus";
                        break;
                    case 'v':
                        code = 0x8000 | PROPERTY_VALUE;
                        s = "value";
                        break;
                }
                break;
            case 6:
                switch (name.charAt(0)) {
                    case 'l':
                        code = 0x8000 | PROPERTY_LENGTH;
                        s = "length";
                        break;
                    case 'r':
                        code = 0x4000 | METHOD_REMOVE;
                        s = "remove";
                        break;
                }
                break;
            case 7:
                // At length 7, index 3 tells the get/set pairs apart ('F', 'N', 'S', 'T'). It also
                // picks "options", whose fourth character is 'i'.
                switch (name.charAt(3)) {
                    case 'F':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_FORM;
                                s = "getForm";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_FORM;
                                s = "setForm";
                                break;
                        }
                        break;
                    case 'N':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_NAME;
                                s = "getName";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_NAME;
                                s = "setName";
                                break;
                        }
                        break;
                    case 'S':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_SIZE;
                                s = "getSize";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_SIZE;
                                s = "setSize";
                                break;
                        }
                        break;
                    case 'T':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_TYPE;
                                s = "getType";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_TYPE;
                                s = "setType";
                                break;
                        }
                        break;
                    case 'i':
                        code = 0x8000 | PROPERTY_OPTIONS;
                        s = "options";
                        break;
                }
                break;
            case 8:
                switch (name.charAt(0)) {
                    case 'd':
                        code = 0x8000 | PROPERTY_DISABLED;
                        s = "disabled";
                        break;
                    case 'g':
                        code = 0x2000 | PROPERTY_VALUE;
                        s = "getValue";
                        break;
                    case 'm':
                        code = 0x8000 | PROPERTY_MULTIPLE;
                        s = "multiple";
                        break;
                    case 's':
                        code = 0x1000 | PROPERTY_VALUE;
                        s = "setValue";
                        break;
                    case 't':
                        code = 0x8000 | PROPERTY_TAB_INDEX;
                        s = "tabIndex";
                        break;
                }
                break;
            case 9:
                switch (name.charAt(0)) {
                    case 'g':
                        code = 0x2000 | PROPERTY_LENGTH;
                        s = "getLength";
                        break;
                    case 'n':
                        code = 0x4000 | METHOD_NAMED_ITEM;
                        s = "namedItem";
                        break;
                    case 's':
                        code = 0x1000 | PROPERTY_LENGTH;
                        s = "setLength";
                        break;
                }
                break;
            case 10:
                switch (name.charAt(0)) {
                    case 'g':
                        code = 0x2000 | PROPERTY_OPTIONS;
                        s = "getOptions";
                        break;
                    case 's':
                        code = 0x1000 | PROPERTY_OPTIONS;
                        s = "setOptions";
                        break;
                }
                break;
            case 11:
                switch (name.charAt(3)) {
                    case 'D':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_DISABLED;
                                s = "getDisabled";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_DISABLED;
                                s = "setDisabled";
                                break;
                        }
                        break;
                    case 'M':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_MULTIPLE;
                                s = "getMultiple";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_MULTIPLE;
                                s = "setMultiple";
                                break;
                        }
                        break;
                    case 'T':
                        switch (name.charAt(0)) {
                            case 'g':
                                code = 0x2000 | PROPERTY_TAB_INDEX;
                                s = "getTabIndex";
                                break;
                            case 's':
                                code = 0x1000 | PROPERTY_TAB_INDEX;
                                s = "setTabIndex";
                                break;
                        }
                        break;
                }
                break;
            case 13:
                code = 0x8000 | PROPERTY_SELECTED_INDEX;
                s = "selectedIndex";
                break;
            case 16:
                switch (name.charAt(0)) {
                    case 'g':
                        code = 0x2000 | PROPERTY_SELECTED_INDEX;
                        s = "getSelectedIndex";
                        break;
                    case 's':
                        code = 0x1000 | PROPERTY_SELECTED_INDEX;
                        s = "setSelectedIndex";
                        break;
                }
                break;
        }
        // The length and character tests only narrow the search. Without this equality check, a
        // name such as "ads" or "fxxx" would pass for "add" or "form".
        return (s == null || !s.equals(name)) ? 0 : code;
    }

    /**
     * Arguments are read by position without a count check. add needs two entries, while item,
     * namedItem and remove need one.
     */
    private Object invokeMethod(int code,
                                Object[] arg,
                                DynEnv env) {
        switch (code) {
            case METHOD_ADD:
                add((HTMLElement) env.toNative(arg[0]), (HTMLElement) env.toNative(arg[1]));
                break;
            case METHOD_BLUR:
                blur();
                break;
            case METHOD_FOCUS:
                focus();
                break;
            case METHOD_ITEM:
                return item(env.toInt(arg[0]));
            case METHOD_NAMED_ITEM:
                return namedItem(env.toStr(arg[0]));
            case METHOD_REMOVE:
                remove(env.toInt(arg[0]));
                break;
        }
        return DynamicObject.VOID_MARK;
    }

    public int setDynamicValue(String key,
                               Object v,
                               DynEnv env) {

        int code = dispatchCodeOf(key);
        // Methods and explicit getter or setter names cannot be assigned as properties, so they
        // report 2 (not handled) rather than falling through to the superclass.
        if ((code & 0x7000) != 0) {
            return 2;
        } else if ((code & 0x8000) != 0) {
            return setPropertyByCode(code & ~0x8000, v, env);
        } else {
            return super.setDynamicValue(key, v, env);
        }
    }

    public Object getDynamicValue(String key) {
        int code = dispatchCodeOf(key);
        // Getter and setter names such as "getLength" are exposed as callable methods, not as
        // property values.
        if ((code & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;

        } else if ((code & 0x8000) != 0) {

            return getPropertyByCode(code & ~0x8000);

        } else {
            return super.getDynamicValue(key);
        }
    }

    public Object execDynamicMethod(String key,
                                    Object[] args,
                                    DynEnv env) {
        int code = dispatchCodeOf(key);
        // The call form of getters and setters ends up in the same property code as direct
        // property access. For example, "setLength" with args {5} works like assigning 5 to
        // length.
        if ((code & 0x4000) != 0) {

            return invokeMethod(code & ~0x4000, args, env);

        } else if ((code & 0x2000) != 0) {
            return getPropertyByCode(code & ~0x2000);

        } else if ((code & 0x1000) != 0) {

            // A setter call needs at least one argument. A property that cannot be set is ignored
            // here, and the call still returns VOID_MARK.
            setPropertyByCode(code & ~0x1000, args[0], env);
            return DynamicObject.VOID_MARK;

        } else {
            return super.execDynamicMethod(key, args, env);
        }
    }

    private Object getPropertyByCode(int code) {
        switch (code) {
            case PROPERTY_DISABLED:
                // Booleans are returned as the shared Boolean constants, and ints go through
                // DynEnv.wrapInt, so script code gets its own value types.
                return getDisabled() ? Boolean.TRUE : Boolean.FALSE;
            case PROPERTY_FORM:
                return getForm();
            case PROPERTY_LENGTH:
                return DynEnv.wrapInt(getLength());
            case PROPERTY_MULTIPLE:
                return getMultiple() ? Boolean.TRUE : Boolean.FALSE;
            case PROPERTY_NAME:
                return getName();
            case PROPERTY_OPTIONS:
                return getOptions();
            case PROPERTY_SELECTED_INDEX:
                return DynEnv.wrapInt(getSelectedIndex());
            case PROPERTY_SIZE:
                return DynEnv.wrapInt(getSize());
            case PROPERTY_TAB_INDEX:
                return DynEnv.wrapInt(getTabIndex());
            case PROPERTY_TYPE:
                return getType();
            case PROPERTY_VALUE:
                return getValue();
        }
        return null;
    }

    //====================== END DYNAMIC PART ===========================================

    private DFormElement ownerForm = null;

    /**
     * Every option restores its own default selection, then the widget is told once, even when
     * nothing changed.
     */
    void resetOptions() {
        DOptionElement e = firstDOption();
        while (e != null) {
            e.resetSelection();
            e = nextDOption(e);
        }
        notifyGuiObserver();
    }

    /**
     * Adds one name/value pair per selected option, all under the same control name. With several
     * options selected in multiple mode, the form gets several pairs with the same name.
     */
    void appendSelectedToForm(DFormElement df) {
        DOptionElement e = firstDOption();
        while (e != null) {
            if (e.getSelected()) {
                String val = e.getValueOrText();
                String name = getName();
                df.addField(name, val);
            }
            e = nextDOption(e);
        }
    }


    /**
     * Give the widget focus.
     */
    public void focus() {
        // With no default view, focus and blur do nothing.
        TheView v = (TheView) doc.getDefaultView();
        if (v != null) v.giveFocus(this);
    }

    /**
     * Remove keyboard focus from the widget.
     */
    public void blur() {
        TheView v = (TheView) doc.getDefaultView();
        if (v != null) v.giveFocus(null);
    }


    /**
     * Remove an option from this element.
     *
     * @param index The index of the option to remove.
     */
    public void remove(int index) {
        // An index outside 0..length-1 finds no option and removes nothing.
        DOptionElement remItem = getDOption(index);
        if (remItem != null) removeChild(remItem);
    }

    /**
     * Add a new option to this element.
     *
     * @param element The <code>HTMLELement</code> to add.
     * @param before  Either another option element before which we are to
     *                insert <code>element</code>, or <code>null</code> to indicate
     *                that we're appending.
     */
    public void add(HTMLElement element, HTMLElement before) {
        insertBefore(element, before);
    }

    // ---------- HTMLSelectElement interface -----------------------------

    public void setTabIndex(int tabIndex) {
    }

    /**
     * The tabulation index of the element; not supported, always -1.
     */
    public int getTabIndex() {
        return -1;
    }

    public void setSize(int size) {
    }

    /**
     * The number of visible rows; not supported, always 0.
     */
    public int getSize() {
        return 0;
    }

    /**
     * The form control name (the value of the NAME attribute).
     */
    public void setName(String name) {
        setAttributeById(63, name);
    }

    /**
     * The form control name, or the id if no NAME attribute is set.
     */
    public String getName() {
        // When no NAME attribute is set, the id is used as the control name, both for scripts and
        // for form submission.
        String name = getAttributeById(63);
        if (name == null) name = getId();
        return name;
    }

    /**
     * Should multiple selections be allowed?
     */
    public void setMultiple(boolean multiple) {
        setAttributeById(62, multiple ? "multiple" : null);
    }

    /**
     * True if selecting multiple options is allowed.
     */
    public boolean getMultiple() {
        return (getAttributeById(62) != null);
    }

    /**
     * The control is unavailable for GUI interaction.
     */
    public void setDisabled(boolean disabled) {
        setAttributeById(38, disabled ? "disabled" : null);
    }

    /**
     * True if the control is unavailable for GUI interaction.
     */
    public boolean getDisabled() {
        return (getAttributeById(38) != null);
    }

    /**
     * The collection of options, which is this element itself.
     */
    public HTMLCollection getOptions() {
        return this;
    }

    /**
     * The parent form.
     */
    public HTMLFormElement getForm() {
        // An owner set explicitly takes precedence over searching the enclosing nodes for a form.
        if (ownerForm != null) return ownerForm;
        return DFormElement.findForm(this);
    }

    // ---------- HTMLCollection interface -----------------------------

    /**
     * Permits setting option.
     */
    public void setSlot(int index, Object value, DynEnv env) {
        // Only an option value is stored as an option slot. Any other value goes to the superclass
        // after conversion to native form.
        Object nativeValue = env.toNative(value);
        if (nativeValue instanceof DOptionElement) {
            setOptionAt(index, (DOptionElement) nativeValue);
        } else {
            super.setSlot(index, nativeValue, env);
        }
    }

    /**
     * Gets the option at the given index, or falls back to the superclass.
     */
    public Object getSlot(int index) {
        DOptionElement de = getDOption(index);
        if (de != null) return de;
        return super.getSlot(index);
    }

    /**
     * Gets the option with the given id, or falls back to the superclass.
     */
    public Object getSlot(String key) {
        // Named lookup matches option ids only. Scripts can therefore reach an option by its id as
        // if it were a property of the select.
        Node n = namedItem(key);
        if (n != null) return n;
        return super.getSlot(key);
    }

    /**
     * Sets an option
     */
    protected void setOptionAt(int index, DOptionElement temp) {
        // An index that already holds an option replaces that option in place. A larger index pads
        // with blank options so the new one lands exactly there. Example: with 2 options and index
        // 5, three blanks are appended at 2, 3 and 4, then the new option goes at 5. A negative
        // index finds no option and pads nothing, so the option is appended at the end.
        DOptionElement currOption = getDOption(index);
        if (currOption != null) {
            replaceChildNode(temp, currOption);
        } else {
            appendBlankOptions(index - getLength());
            appendNode(temp);
        }
    }

    /**
     * From the HTMLCollection interface.
     */
    public Node namedItem(String name) {
        // Returns the first option whose id equals name, or null. A null name never matches,
        // because equals(null) is false.
        DOptionElement cur = firstDOption();
        while (cur != null) {
            String id = cur.getId();
            if (id != null && id.equals(name)) break;
            cur = nextDOption(cur);
        }
        return cur;
    }

    /**
     * If the given object is an option in this select element, return
     * its index, otherwise, return -1.
     */
    public int getOptionIndex(Object option) {
        DOptionElement cur = firstDOption();
        int curindex = 0;
        while (cur != null) {
            if (cur == option) return curindex;
            cur = nextDOption(cur);
            curindex++;
        }
        return -1;
    }

    /**
     * Finds the first option at or after the given node, or null if none.
     */
    private static DOptionElement findOption(DNode n) {
        // Walks forward along sibling links starting with n itself. Nested nodes are not visited.
        while (n != null) {
            if (n instanceof DOptionElement) return (DOptionElement) n;
            n = n.next;
        }
        return null;
    }

    /**
     * Finds the first option after the given node.
     */
    public DOptionElement nextDOption(DOptionElement n) {
        // n must not be null.
        return findOption(n.next);
    }

    /**
     * Finds the first option child of a node, or null if none.
     */
    public DOptionElement firstDOption() {
        return findOption(getFirstChildNode());
    }

    /**
     * Appends a number of (blank) OPTIONS
     */
    private void appendBlankOptions(int num) {
        while (num-- > 0) appendBlankOption();
    }

    /**
     * Appends a blank OPTION
     */
    private void appendBlankOption() {
        // The new element is cast to DOptionElement. This relies on the document returning an
        // option for this element code.
        DOptionElement doe = (DOptionElement) doc.newElement(63);
        doe.setText("");
        appendNode(doe);
    }

    /**
     * Gets an option by its index in the option list, or null if there is none.
     */
    public DOptionElement getDOption(int index) {
        // A negative index never reaches 0 while counting down, so it yields null, as does an
        // index equal to or beyond the length.
        DOptionElement cur = firstDOption();
        while (cur != null) {
            if (index-- == 0) break;
            cur = nextDOption(cur);
        }
        return cur;
    }

    /**
     * The option at the given index.
     */
    public final Node item(int index) {
        return getDOption(index);
    }

    /**
     * Sets the number of options.
     */
    public void setLength(int length) {
        // Keeps the first length options and drops the rest, or pads with blanks. Example: with 5
        // options and length 2, the loop stops on the second option and the 3 after it are
        // removed. With 1 option and length 3, the loop runs off the end with length at 2, and 2
        // blanks are appended.
        if (length > 0) {
            DOptionElement cur = firstDOption();
            while (cur != null) {
                if (--length == 0) break;
                cur = nextDOption(cur);
            }
            if (cur != null) {
                DOptionElement extra = nextDOption(cur);
                // The successor of cur is looked up again after every removal, because removing
                // the node changes the sibling chain.
                while (extra != null) {
                    removeChild(extra);
                    extra = nextDOption(cur);
                }
            } else if (length != 0) appendBlankOptions(length);
        } else {
            // Zero or a negative length removes every option.
            DOptionElement cur = firstDOption();
            while (cur != null) {
                removeChild(cur);
                cur = firstDOption();
            }
        }
    }

    /**
     * The number of options.
     */
    public int getLength() {
        DOptionElement cur = firstDOption();
        int len = 0;
        while (cur != null) {
            ++len;
            cur = nextDOption(cur);
        }
        return len;
    }

    /**
     * The selected value of the currently-selected option.
     */
    public void setValue(String value) {
        // getSelectedDOption may select the first option as a side effect. In single mode, setting
        // the value can therefore mark an option selected.
        DOptionElement selection = getSelectedDOption();
        if (selection != null) selection.setValue(value);
    }

    /**
     * Returns the value or text of the currently-selected option.
     */
    public String getValue() {
        // Returns null when there are no options, or when nothing is selected in multiple mode.
        // Reading the value in single mode can select the first option.
        String value = null;
        DOptionElement selection = getSelectedDOption();
        if (selection != null) value = selection.getValueOrText();
        return value;
    }


    /**
     * Sets an option selected.
     *
     * @param opt   Element to act on.
     * @param state Selected state to set.
     */
    void setOptionSelected(DOptionElement opt, boolean state) {
        // In single mode, a request to deselect (state false) does nothing, so one option stays
        // selected. Changes made here only notify the widget and never fire a change event.
        boolean changed = false;
        // If multiple selection mode, just set the selection state.
        if (getMultiple()) {
            opt.setSelectionState(state);
            changed = true;
        } else if (state) {
            DOptionElement oldSel = getSelectedDOption();
            // If a new item is being selected, we need to change things.
            if (oldSel != opt) {
                // If something was already selected, take that off.
                if (oldSel != null) oldSel.setSelectionState(false);
                // Make our new selection.
                opt.setSelectionState(true);
                changed = true;
            }
        }
        // New selection, so notify the GUI observer.
        if (changed) updateSelection(false);
    }

    /**
     * Selects an option by index.
     *
     * @param index   Index to select.
     * @param emitGuiEvent True if a keyboard/mouse event initiated the selection.
     */
    void selectIndex(int index, boolean emitGuiEvent) {
        // In multiple mode, each call toggles the option. In single mode, an option that is
        // already selected is left as it is. An out-of-range index changes nothing.
        boolean changed = false;
        DOptionElement selOpt = getDOption(index);
        if (selOpt != null) {
            // If multiple selection mode, just toggle the selection state.
            if (getMultiple()) {
                boolean state = selOpt.getSelected() ? false : true;
                selOpt.setSelectionState(state);
                changed = true;
            } else {
                // If this item is not already selected, we need to change things.
                if (!selOpt.getSelected()) {
                    DOptionElement oldSel = getSelectedDOption();
                    // If a new item is being selected, we need to change things.
                    if (oldSel != selOpt) {
                        // If something was already selected, take that off.
                        if (oldSel != null) oldSel.setSelectionState(false);
                        // Make our new selection.
                        selOpt.setSelectionState(true);
                        changed = true;
                    }
                }
            }
        }
        // If anything has changed, fire a change event or notify the GUI observer.
        if (changed) updateSelection(emitGuiEvent);
    }

    /**
     * Marks the selection as user-initiated so that a change event is fired.
     */
    public final void setSelectedIndexByUser(int index) {
        selectIndex(index, true);
    }

    /**
     * Programmatic selection only updates the widget and fires no change event.
     */
    public final void setSelectedIndex(int index) {
        selectIndex(index, false);
    }


    /**
     * Gets the selected index, or -1 if none. When multiple selections are
     * supported, returns the index of the first selected item.
     */
    public int getSelectedIndex() {
        // This getter has a side effect: in single mode with nothing selected, it selects the
        // first option and returns 0. It returns -1 only when there are no options, or in multiple
        // mode with nothing selected.
        DOptionElement first = firstDOption();
        DOptionElement cur = first;
        int curindex = 0;
        while (cur != null) {
            if (cur.getSelected()) break;
            cur = nextDOption(cur);
            curindex++;
        }
        if (cur == null) {
            curindex = -1;
            if (!getMultiple() && first != null) {
                first.setSelectionState(true);
                curindex = 0;
            }
        }
        return curindex;
    }


    /**
     * Returns the first selected option, or null if none.
     */
    public DOptionElement getSelectedDOption() {
        DOptionElement first = firstDOption();
        DOptionElement cur = first;
        while (cur != null) {
            if (cur.getSelected()) break;
            cur = nextDOption(cur);
        }
        // Nothing selected, select the first item if not multiselect.
        if (cur == null && !getMultiple() && first != null) {
            first.setSelectionState(true);
            cur = first;
        }
        return cur;
    }

    /**
     * Returns the type of this form control.
     */
    public String getType() {
        return "select";
    }


    /**
     * Sets the parent form element.
     */
    void setOwnerForm(DFormElement owner) {
        ownerForm = owner;
    }

    /**
     * The size default runs after the superclass has applied the parsed attributes, so both
     * MULTIPLE and an explicit size are already visible. An explicit size is never overwritten.
     */
    void initAttributes(int[] aidx, String[] aval, int limit) {
        super.initAttributes(aidx, aval, limit);
        // A multiple selection without a size gets a default size of 3.
        if (getMultiple() && getAttributeById(100) == null) {
            setAttributeById(100, "3");
        }
    }


    /**
     * Fires a change event when the change came from a GUI event,
     * otherwise notifies the GUI observer.
     *
     * @param inPolling True if initiated by keyboard/mouse event.
     */
    void updateSelection(boolean inPolling) {
        // The two paths never both run: a user change fires a DOM event, while a programmatic
        // change only refreshes the widget.
        if (inPolling) {
            fireChangeEvent();
        } else {
            notifyGuiObserver();
        }
    }


    void notifyGuiObserver() {
        if (guiObserver != null) guiObserver.onOptionSelectionChange();
    }

    void fireChangeEvent() {
        // The event is dispatched through the owning document with this element as target.
        doc.propagateEvent(new DOMEvent(DOMEvent.CHANGE, this));
    }


    /**
     * Sets the observer that is notified when the option selection
     * changes, so the GUI stays consistent with the DOM state.
     *
     * @param arg The graphical sibling of the DSelectElement.
     */

    public void setGuiObserver(GuiObserver arg) {
        // Only one observer is kept. A later call replaces the earlier one, and passing null stops
        // notifications.
        guiObserver = arg;
    }


    //---------- AWT / OS interface -------------------------

    public Object javaReflectionTarget() {
        return null;
    }


    // ---------- DNode interface -------------------------

    protected DSelectElement(DDocument doc, int seq) {
        // Instances are created through the document with a sequence number.
        super(doc, seq);
    }

} // end class
