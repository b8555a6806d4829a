/*
 * Runs one HTML document inside a viewport. It parses loaded content into a DDocument, drives
 * CSSLayout and TheView, and acts as the bridge between scripts and the page. parse feeds the
 * stream through HtmlParser into a DOMBuilder held in activeBuilder, which writeContent and
 * modifiedByScript also use for script-written markup; after parsing it handles framesets,
 * anchors, margins and meta refresh. Window members for scripts (event, Option, getEvent, setEvent
 * and on... handlers) are routed through dynamicMemberId and a pending-slot table until a body
 * exists. init must run before the other calls, and dispose nulls the document, layout, view and
 * their helpers.
 */
package ice.pilots.html4;

import com.brabetix.runtimehelp.ClassLoadFallback;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The HTML 4 pilot. It owns the document, its layout and its view.
 */

public class ThePilot extends Pilot {

	private static final int FLAG_PLAIN = 1;
	private static final int FLAG_ALT = (FLAG_PLAIN<<0);

	/**
	 * Member ids from dynamicMemberId keep a small id in the low bits and a kind flag above it:
	 * bit 12 is a void method, bit 13 a getter, bit 14 a method and bit 15 an accessor
	 * (METHOD_FLAG<<1 = 32768). TYPE_MASK covers bits 12 to 14 only, so it matches the three
	 * callable kinds and not a plain accessor.
	 */
	private static final int TYPE_MASK = 0x07<<12;
	private static final int VOID_METHOD_FLAG = (FLAG_PLAIN<<12);
	private static final int GETTER_FLAG = (FLAG_PLAIN<<13);
	private static final int METHOD_FLAG = (FLAG_PLAIN<<14);
	private static final int ACCESSOR_FLAG = (METHOD_FLAG<<1);

    /**
     * Markup written by script that has not yet been parsed; it is null rather than empty when
     * nothing is queued.
     */
    private StringBuffer generatedContent = null;

	private ComponentFactory componentFactory;
	private DDocument document;
	private CSSLayout layout;
	EmbedManager layoutListener;
	private TheView view;
	private mb styleSheets;
	/**
	 * When set, parse asks the parser to record the raw source into lastParsedSource.
	 */
	boolean keepSource;
	StringBuffer lastParsedSource = new StringBuffer();
	URL currentUrl;
	/**
	 * Passed to each new DOMBuilder at the start of parse.
	 */
	private boolean forcedEncoding = false;
    /**
     * Set after each parse from the builder; when it is false in a Japanese locale, parse runs
     * again with JISAutoDetect.
     */
    private boolean explicitEncoding = false;
	/**
	 * Preferred encoding, taken from the defaultEncoding system property, the viewport or
	 * setEncoding; clear copies it into detectedEncoding as the starting value for each load.
	 */
	private String encoding = null;
	
	/**
	 * False from the start of parse until finishRendering dispatches the body load event, which
	 * keeps that event from being dispatched twice.
	 */
	boolean contentRendered = true;
	private boolean loading = true;
	
	/**
	 * Encoding for the current load: seeded by clear, possibly from the MIME charset, then
	 * replaced by what the parser found.
	 */
	private String detectedEncoding = null;
	/**
	 * Last started meta refresh task; clear and dispose reset it to null.
	 */
	Thread refreshThread = null;
	/**
	 * The one event object scripts see as window.event; each handler run copies the live DOMEvent
	 * into it and copies the stop and cancel flags back.
	 */
	DOMUIEvent uiEvent  = new DOMUIEvent("click");
	/**
	 * Flat lists of (type, listener) pairs, type first, kept so that restoreListeners can register
	 * them on the document again.
	 */
	private Vector bubbleListeners;
	private Vector capturedListeners;

	public boolean isExplicitEncoding() {
		return explicitEncoding;
	}
	/** apply all form's values of the snapshot to the document */
	public void applySnapshot(Object obj) {
		// Reverses getSnapshot using the same keys; a key that is missing leaves its control as it
		// is, and inputs of other types are skipped.
		DDocument doc = (DDocument)getDocument();
		Hashtable hash = (Hashtable)obj;
		if (doc == null || hash == null) return;
		NodeList list = doc.getElementsByTagName("input");
		for (int i=0; i<list.getLength(); i++) {
			DInputElement input = (DInputElement)list.item(i);
			if (input.getType().equals("text")) {
				String str = (String)hash.get(input.getName());
				if (str != null) {
					input.setValue(str);
				}
			} else if (input.getType().equals("checkbox")) {
				Boolean check = (Boolean)hash.get(input.getName());
				if (check != null) {
					input.setChecked(check);
				}
			} else if (input.getType().equals("radio")) {
				// The stored Integer is the index, among all input elements, of the radio that was
				// checked, so each radio with that name is checked only if its own i matches; for
				// example, a stored 4 checks input 4 and unchecks the rest of its group.
				Object checkedIndex = hash.get(input.getName());
				if (checkedIndex instanceof Integer) {
					input.setChecked(checkedIndex.equals(Integer.valueOf(i)));
				}
			}
		}
		list = doc.getElementsByTagName("textarea");
		for (int i=0; i<list.getLength(); i++) {
			DTextAreaElement textarea = (DTextAreaElement)list.item(i);
			String str = (String)hash.get(textarea.getName());
			if (str != null) {
				textarea.setValue(str);
			}
		}
		list = doc.getElementsByTagName("select");
		for (int i=0; i<list.getLength(); i++) {
			DSelectElement select = (DSelectElement)list.item(i);
			for (int j=0; j<select.getLength(); j++) {
				DOptionElement option = (DOptionElement)select.item(j);
				// Option keys are the select's name, an underscore and the option index; for
				// example, option 2 of select "size" gives "size_2".
				String key = new StringBuffer(String.valueOf(select.getName())).append('_').append((long)j).toString();
				Boolean sel = (Boolean)hash.get(key);
				if (sel != null) {
					option.setSelected(sel);
				}
			}
		}
	}

	/** get snapshot object of all form's values of the document */
	public Object getSnapshot() {
		DDocument doc = (DDocument)getDocument();
		if (doc == null) return null;
		Hashtable hash = new Hashtable();
		NodeList list = doc.getElementsByTagName("input");
		if (list != null) {
			for (int i=0; i<list.getLength(); i++) {
				DInputElement input = (DInputElement)list.item(i);
				if (input.getType().equals("text")) {
					hash.put(input.getName(), input.getValue());
				} else if (input.getType().equals("checkbox")) {
					hash.put(input.getName(), new Boolean(input.getChecked()));
				} else if (input.getType().equals("radio")) {
					// Only a checked radio is stored, under its group name, as its index in the
					// input list; when several radios with the same name are checked, the later
					// one overwrites the earlier.
					if (input.getChecked()) {
						hash.put(input.getName(), Integer.valueOf(i));
					}
				}
			}
		}
		list = doc.getElementsByTagName("textarea");
		if (list != null) {
			for (int i=0; i<list.getLength(); i++) {
				DTextAreaElement textarea = (DTextAreaElement)list.item(i);
				String str = textarea.getValue();
				if (str != null) {
					hash.put(textarea.getName(), str);
				}
			}
		}
		list = doc.getElementsByTagName("select");
		if (list != null) {
			for (int i=0; i<list.getLength(); i++) {
				DSelectElement select = (DSelectElement)list.item(i);
				for (int j=0; j<select.getLength(); j++) {
					DOptionElement option = (DOptionElement)select.item(j);
					String key = new StringBuffer(String.valueOf(select.getName())).append('_').append((long)j).toString();
					hash.put(key, new Boolean(option.getSelected()));
				}
			}
		}
		// An empty form state yields null, not an empty table.
		return hash.isEmpty() ? null : hash;
	}

	/** Returns the type flags and id of a window member handled by this pilot,
	    or 0 if the name is not one of them.
	 */
	private static int dynamicMemberId(String name) {
		int typeId = 0;
		String target = null;

		// The length picks one candidate name, the first character separates the two eight-letter
		// names, and the final equals check rejects look-alikes. For example, "event" gives
		// ACCESSOR_FLAG|1 = 32769, "Option" gives METHOD_FLAG|1 = 16385, and "events" (length 6)
		// fails the match against "Option" and gives 0.
		switch (name.length()) {
			case 5:
				target = "event";
				typeId = ACCESSOR_FLAG|1;
				break;
			case 6:
				target = "Option";
				typeId = METHOD_FLAG|1;
				break;
			case 8:
				switch (name.charAt(0)) {
					case 'g':
						target = "getEvent";
						typeId = GETTER_FLAG|1;
						break;
					case 's':
						target = "setEvent";
						typeId = VOID_METHOD_FLAG|1;
						break;
				}
				break;
		}
		return (target != null && target.equals(name)) ? typeId : 0;
	}

	/** 関数呼び出し（メソッド呼び出し）を行う。
	    @param specialId 特殊変数を区別するid
	*/
	private Object callSpecial(int specialId, Object arguments[], DynEnv de) {
		// Only id 1 (Option) builds a value; any other id gives VOID_MARK.
		switch (specialId) {
			case 1:	/* Option() */
				return createOptionElement(arguments);
		}
		return DynamicObject.VOID_MARK;
	}

	/** Assignments to special members are ignored.
	    @param specialId 特殊変数を区別するid
	 */
	private int assignSpecial(int specialId, Object value, DynEnv de) {
		// The value is dropped and 1 is returned whatever the id.
		return 1;
	}

	/** 一般変数等を参照する。
	    @param specialId 特殊変数を区別するid
	 */
	private Object readSpecial(int specialId) {
		switch (specialId) {
		  // Id 1 is the event member and yields the shared uiEvent, which beginEventDispatch fills
		  // while a handler runs.
		  case 1:	return uiEvent;
		}
		return null;
	}
	/**
	 * Sets a window property. Event handler properties ("on...") are stored
	 * on the document body, or kept pending until the body exists.
	 */
	public int setDynamicValueOnWindow(DynamicObject wnd, String name, Object value,
			DynEnv de) {
		// Names of callable members (Option, getEvent, setEvent) cannot be assigned and return 2;
		// "event" reaches assignSpecial, which drops the value.
		int typeId = dynamicMemberId(name);
		if ((typeId&TYPE_MASK) != 0) {
			return 2;
		}
		if ((typeId&ACCESSOR_FLAG) != 0) {
			return assignSpecial(typeId&(~ACCESSOR_FLAG), value, de);
		}

		 /* set global event handler if it is a web document event. */
		int slotId = handlerAttributeId(name);
		if (slotId >= 0) {
			final String eventName = Names.attributes.getAttrName(slotId);
			DNode body = document.getDocumentBody();
			if (body != null) 
				body.setSlot(eventName, value, de);
			else 
				storePendingSlot(eventName, value, de);
			return 1;
		}
		// Any other name goes to the base pilot.
		return super.setDynamicValueOnWindow(wnd, name, value, de);
	}

	/**
	 * Reads a window property. Event handler properties ("on...") are read
	 * from the document body, or from the pending slots.
	 */
	public Object getDynamicValueOnWindow(DynamicObject wnd, String name) {
		int typeId = dynamicMemberId(name);
		// Callable members read as METHOD_MARK rather than as a value, while event reads the
		// shared uiEvent.
		if ((typeId&TYPE_MASK) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((typeId&ACCESSOR_FLAG) != 0) {
			return readSpecial(typeId&(~ACCESSOR_FLAG));
		}

		 /* return handler if it is a web document event. */
		int slotId = handlerAttributeId(name);
		if (slotId >= 0) {
			final String eventName = Names.attributes.getAttrName(slotId);
			DNode body = document.getDocumentBody();
			Object value = body != null ? body.getSlot(eventName) : pendingSlotValue(eventName);
			// A handler lookup that finds NOT_FOUND falls through to the base pilot.
			if (value != DynamicObject.NOT_FOUND) return value;
		}
		return super.getDynamicValueOnWindow(wnd, name);
	}

	/** Calls a window method handled by this pilot.
	 */
	public Object execDynamicMethodOnWindow(DynamicObject wnd, String name, Object arguments[], DynEnv de) {
		// Each method id strips its flag to reach the shared id 1: Option builds an option
		// element, getEvent returns uiEvent, and setEvent passes arguments[0] to assignSpecial, so
		// it needs at least one argument, and returns VOID_MARK.
		int typeId = dynamicMemberId(name);
		if ((typeId&METHOD_FLAG) != 0)
			return callSpecial(typeId&(~METHOD_FLAG), arguments, de);
		if ((typeId&GETTER_FLAG) != 0)
			return readSpecial(typeId&(~GETTER_FLAG));
		if ((typeId&VOID_METHOD_FLAG) != 0) {
			assignSpecial(typeId&(~VOID_METHOD_FLAG), arguments[0], de);
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethodOnWindow(wnd, name, arguments, de);
	}
	/** 保留されているスロット値を本文に設定する。
	 */
	void replayPendingSlots() {
		// The table is detached before the replay, so pendingSlots is already null while the slots
		// are set; if the body is still missing, the detached entries are discarded.
		final Hashtable slots = pendingSlots;
		pendingSlots = null;
		if (slots != null) {
			DNode body = document.getDocumentBody();
			if (body != null) {
				Object[] pair;
				Enumeration enu = slots.keys();
				String key;
				while (enu.hasMoreElements()) {
					key = (String)enu.nextElement();
					pair = (Object[])slots.get(key);
					body.setSlot(key, pair[0], (DynEnv)pair[1]);
				}
			}
		}
	}
	/** まだ保留されている仕適値を得る。
	 */
	private Object pendingSlotValue(String name) {
		final Hashtable slots = pendingSlots;
		Object value;
		if (slots != null) {
			Object[] pair = (Object[])slots.get(name);
			// Each entry is {value, DynEnv}; only the value is returned, or NOT_FOUND when there
			// is no entry or no table.
			value = pair != null ? pair[0] : DynamicObject.NOT_FOUND;
		} else {
			value = DynamicObject.NOT_FOUND;
		}
		return value;
	}
	/** まだ肉体化できていない本文のためにスロット値を保留する。
	 */
	private void storePendingSlot(String eventName, Object value, DynEnv de) {
		if (pendingSlots == null) 
			pendingSlots = new Hashtable();
		// The DynEnv is kept with the value so the replay sets the slot with the original script
		// environment; a later assignment to the same name replaces the earlier one.
		Object[] pair = { value, de };
		pendingSlots.put(eventName, pair);
	}
	/** 肉体化された DDocument のオブジェクトを返す。
	 */
	public final DynamicObject getDocumentObject() {
		return getDocumentRoot();		
	}

	/**
	 * Event handler values assigned on the window before the body exists, keyed by attribute name;
	 * null when nothing is pending.
	 */
	Hashtable pendingSlots;

	/** Option() の実装メソッド
	 */
	protected Object createOptionElement(Object[] arguments) {
		DOptionElement option = (DOptionElement)document.newElement(63);

		// The first argument becomes the text and the second the value, with null turned into an
		// empty string and any further arguments ignored; for example, Option("Red", "r") gives
		// text Red and value r.
		if (arguments.length >= 1) {
			Object value = arguments[0];
			option.setText(value == null ? "" : value.toString());
			if (arguments.length >= 2) {
				value = arguments[1];
				option.setValue(value == null ? "" : value.toString());
			}
		}
		return option;
	}

	public void setForcedEncoding(boolean a) {
		forcedEncoding = a;
	}
	/**
	 * Get the user stylesheet.
	 * @return the user style sheet.
	 */
		public static DStyleSheet getUserStyleSheet() {
			return mb.getUserSheet();
		}
		public static Hashtable getEncodingHashtable() {
			return HtmlParser.encodings;
		}
		public static Hashtable getColorHashtable() {
			return TokenUtil.colors;
		}

        /**
         * Append a piece of generated content.
         */
        public void appendGeneratedContent(String s) {
            // Empty strings are ignored so the buffer stays null until real text arrives, which is
            // how takeGeneratedContent and modifiedByScript tell whether anything is queued.
            if (s.length() == 0) { return; }
            if (generatedContent == null) {
                generatedContent = new StringBuffer();
            }
            generatedContent.append(s);
        }

        /**
         * Retrieve the generated content and clear it.
         */
        StringBuffer takeGeneratedContent() {
            // Hands over the buffer and resets the field to null, so each piece of queued text is
            // parsed only once.
            StringBuffer s = generatedContent;
            generatedContent = null;
            return s;
        }
		protected void finishEventDispatch(DOMEvent event) {

			// Copies the flags a handler set on the shared uiEvent back to the real event, then
			// clears uiEvent's references before the next dispatch.
			if (((DOMEvent)uiEvent).propagationStopped)
				event.stopPropagation();
			if (uiEvent.cancelDefault)
				event.preventDefault();
			uiEvent.clearReferences();
		}
		protected void beginEventDispatch(DOMEvent event) {
			uiEvent.copyFrom(event);
		}
		protected void dispatchScriptHandler(DNode target, DOMEvent event) {
			// The handler is looked up, filtered by shouldRunHandler and run with the event copied
			// into uiEvent, and the flags are copied back; a Boolean false return also cancels the
			// default action.
			Object handler = findEventSlot(event, target);
			if (handler != DynamicObject.NOT_FOUND && shouldRunHandler(event, target)) {
				DynamicObject thisObj = scriptTargetFor(target, event);
				beginEventDispatch(event);
				Object returnValue = runScriptHandler("ECMAScript", handler, uiEvent, thisObj);
				finishEventDispatch(event);
				if (returnValue instanceof Boolean && ! ((Boolean)returnValue).booleanValue()) {
					event.preventDefault();
				}
			}
		}
		protected DynamicObject scriptTargetFor(DNode defaultView, DOMEvent event) {
			DNode vp = defaultView;
			// Nodes with nameId 13 get a null this for LOAD and UNLOAD; every other case uses the
			// node itself.
			return (vp.nameId == 13 && (event.typeId == DOMEvent.LOAD || event.typeId == DOMEvent.UNLOAD))?
				null : vp;
		}
		protected boolean shouldRunHandler(DOMEvent event, DNode target) {
			// For event type 19, a handler on a DFormElement runs only when that form is the
			// event's own target, not when the event bubbles up from inside it.
			switch (event.getTypeId()) {
				case 19:
					return !(target instanceof DFormElement) || event.getTarget() == target;
			}
			return true;
		}
		protected Object findEventSlot(DOMEvent event, DNode target) {
			// A handler assigned by script through setSlot takes precedence over the attribute's
			// raw source value; the result is NOT_FOUND when the event type has no slot or neither
			// one is present.
			int slotId = eventSlotId(event);
			if (slotId >= 0) {
				final Object slotValue = target.getSlot(Names.attributes.getAttrName(slotId));
				if (slotValue != DynamicObject.NOT_FOUND) {
					return slotValue;
				}
				final DAttr attr = target.findAttrById(slotId);
				if (attr != null) {
					return attr.getRawValue();
				}
			}
			return DynamicObject.NOT_FOUND;
		}
		protected int eventSlotId(DOMEvent event) {
			// Maps a DOM event type id to its handler attribute id; types not listed, such as 11,
			// 12, 15, 16 or anything above 22, return -1 and so never run script handlers.
			switch (event.getTypeId()) {
				case 1 :	return 71;
				case 2 :	return 72;
				case 3 :	return 78;
				case 4 :	return 82;
				case 5 :	return 81;
				case 6 :	return 79;
				case 7 :	return 80;
				case 8 :	return 75;
				case 9 :	return 74;
				case 10 :	return 76;
				case 13 :	return 77;
				case 14 :	return 86;
				case 17 :	return 84;
				case 18 :	return 70;
				case 19 :	return 85;
				case 20 :	return 83;
				case 21 :	return 73;
				case 22 :	return 69;
			}
			return -1;
		}
		protected int handlerAttributeId(String name) {
			int id = -1;
			// Only names of three or more characters that start with "on", in either case for each
			// of the two letters, are looked up in attribute category 2, and a hit counts only if
			// it is an event slot id; for example, "on" is too short and "color" never reaches the
			// lookup.
			if (name.length() >= 3) {
				final char c = name.charAt(0);
				if (c == 'o' || c == 'O') {
					final char d = name.charAt(1);
					if (d == 'n' || d == 'N') {
						id = Names.attributes.getAttrId(2, name);
						if (! isEventSlotId(id))
							id = -1;
					}
				}
			}
			return id;
		}
		protected boolean isEventSlotId(int i) {
			// Holds exactly the 18 ids that eventSlotId can return, so window handler names and
			// dispatched events use the same slots.
			switch (i) {
				case 71:
				case 72:
				case 78:
				case 82:
				case 81:
				case 79:
				case 80:
				case 75:
				case 74:
				case 76:
				case 77:
				case 86:
				case 84:
				case 70:
				case 85:
				case 83:
				case 73:
				case 69:
					return true;
				default:
					return false;
			}
		}
		/**
		 * These hooks do nothing in this class: no reaction to added nodes or changed attributes,
		 * no attribute set handled (false), no value read (NOT_FOUND) and no attribute reported
		 * (false).
		 */
		protected void onNodeAdded(DNode node) {
		}
		protected void onAttributeChanged(DNode target, String name) {
		}
		protected boolean handleAttributeSet(DNode target, String name, Object value, DynEnv de) {
			return false;
		}
		protected Object readAttributeHook(DNode target, String name) {
			return DynamicObject.NOT_FOUND;
		}
		protected boolean hasAttributeHook(DNode target, String name) {
			return false;
		}

		
		protected void handleLinkEvent(DOMEvent event) {
			DNode target = (DNode) event.getCurrentNode();
			if (! (target instanceof DElement))
				return;
			DElement te = (DElement)target;
			// For a current node with nameId 55, the event's own target is used instead, so the
			// checks below look at the node where the event started.
			if (te.nameId == 55) {
				te = (DElement) event.getTarget();
			}
			// Only elements with nameId 1 or 6 act, and only when attribute 46 is set to something
			// other than "#".
			if (te.nameId == 1 || te.nameId == 6) {
				String str = te.getAttributeById(46);
				
				if (str != null && ! str.equals("#")) {
					boolean isImageMap = false;
					// When the target is an image with isMap set inside a nameId 1 element, flagsB
					// and then flagsA are appended as a query; for example, "map" with flagsB 12
					// and flagsA 34 becomes "map?12,34".
					if (te.nameId == 1 &&
							event.target instanceof DImageElement) {
						DImageElement img = (DImageElement) event.target;
						if (img.getIsMap()) {
							isImageMap = true;
							str = new StringBuffer(str).append('?').
								append(event.flagsB).append(',').
								append(event.flagsA).toString();
						}
					}
					// Attribute 108 overrides the document's default target, and the URL is made
					// absolute when it resolves.
					String target2 = te.getAttributeById(108);
					if (target2 == null) target2 = document.getTarget();
					URL resolvedURL = document.resolveURL(str);
					if (resolvedURL != null) str = resolvedURL.toExternalForm();
					// Mouse moves update the status line only over image maps, since only there
					// does the URL change with position; mouse over shows the URL, mouse out
					// clears it, and a click loads it into the chosen target.
					if (event.typeId == DOMEvent.MOUSEMOVE && isImageMap) {
						firePropertyChange("statusLine", null, str);
					} else if (event.typeId == DOMEvent.MOUSEOVER) {
						firePropertyChange("statusLine", null, str);
					} else if (event.typeId == DOMEvent.MOUSEOUT) {
						firePropertyChange("statusLine", null, "");
					} else if (event.typeId == DOMEvent.CLICK) {
						context.renderContent(str, null, target2);
					}
				}
				
			}
		}
	protected void processFrameset(boolean fromHistory) {
			if (document == null) return;
			NodeList list = document.getElementsByTagName("frameset");
			if (list.getLength() == 0) return; // this page has no frameset
			
			// parent collects the frame layout, while ids and locations stay index-aligned with
			// one entry per frame viewport, so the frames can be loaded after configuration.
			Viewport parent = new Viewport();
			Vector locations = new Vector();
			Vector ids = new Vector();
			DNode top = (DNode)list.item(0);
			DNode node = top;
			// Walks the subtree under top in document order without recursion. Elements with
			// nameId 34 open a nested frameset with parsed column and row lengths, and nameId 33
			// elements become child viewports; missing cols or rows default to a single entry of
			// length 100 and type 1.
			do {
				DElement elem = (DElement) node;
				if (elem.nameId == 34) {
					String cols = elem.getAttributeById(28);
					String rows = elem.getAttributeById(92);
					int [] colLengths;
					int [] colTypes;
					int [] rowLengths;
					int [] rowTypes;
					
					if (cols != null) {
						LengthList lengths = new LengthList(cols);
						colLengths = lengths.getLengths();
						colTypes = lengths.getTypes();
					} else {
						colLengths = new int[1];
						colTypes = new int[1];
						colLengths[0] = 100;
						colTypes[0] = 1;
					}
					if (rows != null) {
						LengthList lengths = new LengthList(rows);
						rowLengths = lengths.getLengths();
						rowTypes = lengths.getTypes();
					} else {
						rowLengths = new int[1];
						rowTypes = new int[1];
						rowLengths[0] = 100;
						rowTypes[0] = 1;
					}
					parent.beginFrameset(colLengths, colTypes, rowLengths, rowTypes);
				} else if (elem.nameId == 33) {
					String source = elem.getAttributeById(102);
					String name = elem.getAttributeById(63);
					
					// A frame without a source gets an empty location, which is kept in locations
					// so the indices still match but is skipped when loading; an empty name
					// becomes null, giving an unnamed viewport.
					if (source == null) source = "";
					if (source.length() > 0) {
						URL resolved = document.resolveURL(source);
						if (resolved != null) source = resolved.toExternalForm();
					}
					
					if (name != null && name.length() == 0) name = null;
					Viewport vp = new Viewport(name);
					parent.addChild(vp);
					ids.addElement(vp.getId());
					locations.addElement(source);
					/*
					** Convert Frame specific attributes to viewport properties
					*/
					String scrolling = elem.getAttributeById(97);
					if (scrolling != null)
						vp.setProperty("scrolling", scrolling);
					String marginWidth = elem.getAttributeById(58);
					if (marginWidth != null)
						vp.setProperty("marginwidth", marginWidth);
					String marginHeight = elem.getAttributeById(57);
					if (marginHeight != null)
						vp.setProperty("marginheight", marginHeight);
				}
				// Only nameId 34 elements are descended into. Otherwise the walk climbs until a
				// node has a next sibling, closing one frameset each time it climbs onto a nameId
				// 34 parent, top included, and then moves to that sibling; reaching top ends the
				// loop.
				if (elem.nameId == 34 && 
						node.getFirstChildNode() != null) {
					node = node.getFirstChildNode();
				} else {
					while (node != top && node.next == null) {
						node = node.parent;
						if (node.getNameId() == 34) {
							parent.endFrameset();
						}
					}
					if (node != top) {
						node = node.next;
					}
				}
			} while(node != top);
			
			// construct frameset
			PilotContext context = this.context;
			// Frames are loaded only if the context accepts the viewport tree, but the LOAD event
			// on the frameset fires either way.
			if (context.configureViewport(parent)) {
				for (int i=0; i<ids.size(); i++) {
					String loc = (String) locations.elementAt(i);
					String viewportId = (String) ids.elementAt(i);
					if (loc.length() == 0) continue;
					context.renderContent(loc, null, viewportId);
				}
			}
			document.dispatchEvent(new DOMEvent(DOMEvent.LOAD, top));
		}

		boolean isLoading() {
			return loading;
		}
	void finishRendering() {
			// Once parsing is done, dispatch the body's load event only once.
			if (activeBuilder == null && !contentRendered) {
				// The flag is set before the dispatch, so a call made from inside the load handler
				// does not dispatch a second time.
				contentRendered = true;
				document.dispatchEvent(new DOMEvent(DOMEvent.LOAD, document.getDocumentBody()));
				layoutListener.fireOutstandingImages();
			}
		}
	/**
	 * Builder of the parse in progress, otherwise null; writeContent feeds script output into it
	 * while it is set, and finishRendering waits until it is null.
	 */
	private DOMBuilder activeBuilder;
	/**
	 * Parses the loaded content into the document.
	 */
	public void parse(ContentLoader loader) throws IOException {
		// The builder is published in activeBuilder before parsing, so markup that scripts write
		// during the parse goes into the same tree.
		contentRendered = false;
		long start = System.currentTimeMillis();
		URL url = loader.getURL();
		DOMBuilder builder = new DOMBuilder(document, this);
		activeBuilder = builder;
		builder.setEncodingChanged(forcedEncoding);
		componentFactory.dispose();
		try {
			currentUrl = url;
			document.setBaseURL(url);
			
			// collect HTTP header fields into the document
			URLConnection conn = loader.getURLConnection();
			if (conn != null) {
				String s1;
				String s2;
				// Header fields are read from index 1 until the first null key or value, and each
				// one is stored lowercased with an "_http_" prefix; for example, Content-Type
				// gives "_http_content-type", which getPageInfo("content-type") reads back.
				for (int j=1; ; j++) {
					s1 = conn.getHeaderFieldKey(j);
					s2 = conn.getHeaderField(j);
					if (s1 == null || s2 == null) break;
					document.setHttpHeader(new StringBuffer("_http_").append(s1.toLowerCase()).toString(), s2);
				}
				try {
					// The Cookie request property is stored under the set-cookie key, and any
					// failure while reading it is ignored.
					s1 = conn.getRequestProperty("Cookie");
					if (s1 != null) {
						document.setHttpHeader("_http_set-cookie", s1);
					}
				} catch (Throwable t) {}
			}
			
			// prepare to parse
			HtmlParser parser;
			InputStream in = loader.getInputStream();
			// A null stream is reported as an IOException naming the location.
			if (in == null) {
				throw new IOException("Could not connect to: "+loader.getLocation());
			}
			url = loader.getURL();
			if (url != null) {
				firePropertyChange("location", null, url.toExternalForm());
			} else {
				firePropertyChange("location", null, "");
			}
		
			// Tell the document what we have guessed the encoding
			// to be.
			document.setDefaultCharset(detectedEncoding);
			parser = new HtmlParser(builder);
			parser.setInputStream(in, detectedEncoding);
			if (keepSource) {
				parser.saveLastParsedSource(this);
			}
			// Auto layout brackets the parse; endAutoLayout runs only after a parse that did not
			// throw.
			if (layout.layoutListener != null) {
				layout.layoutListener.beginAutoLayout();
			}
			
			try {
				parser.parse();
				detectedEncoding = parser.getEncoding();
				explicitEncoding = builder.isEncodingChanged();
				// 日本語サイトの自動判別
				if (!explicitEncoding &&
						"ja".equals(System.getProperty("user.language"))) {
					// When the builder saw no explicit encoding and the user language is ja, the
					// document and the saved source are cleared and the parse runs again with
					// JISAutoDetect, which then becomes detectedEncoding.
					document.reset();
					lastParsedSource.setLength(0);
					parser.setEncoding("JISAutoDetect");
					parser.parse();
					detectedEncoding = "JISAutoDetect";
				}
				// Report the encoding determined from parsing the
				// document stream.
				firePropertyChange("encoding", null, detectedEncoding);
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				// Parser runtime failures are reported as IOException, which leaves parse.
				throw new IOException("parsing problem");
			} finally {
				// The stream is closed whatever the outcome of the parse.
				in.close();
			}
			if (layout.layoutListener != null) {
				layout.layoutListener.endAutoLayout();
			}
			
			long time = System.currentTimeMillis() - start;
		} catch (IOException e) {
			// IOException goes to the caller, other checked exceptions are dropped, and
			// activeBuilder is cleared in every case so that later writes rebuild the document.
			throw e;
		} catch (Exception e) {
		} finally {
			activeBuilder = null;
		}
		
		// When document.building is set, frameset processing and the end-of-rendering notices are
		// posted to the Swing event thread; otherwise the page is finished here.
		if (document.building) {
			final boolean fromHistory = loader.isFromHistory();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					processFrameset(fromHistory);
					firePropertyChange("contentRendering", null, "end");
					firePropertyChange("outstandingImages", null, "0");
				}
			});
		} else {
			if (url != null) {
				// A URL fragment becomes the layout anchor; for example, a URL ending in #intro
				// sets "intro".
				String ref = url.getRef();
				if (ref != null) {
					layout.setAnchor(ref);
				}
			}
			// Margin viewport properties, which processFrameset sets from frame attributes 58 and
			// 57, are copied back onto the body under the same ids, and modCount is bumped so the
			// change is picked up.
			String mx = (String)context.getViewportProperty("marginwidth");
			String my = (String)context.getViewportProperty("marginheight");
			if (mx != null || my != null) {
				DElement body = document.getDocumentBody();
				if (body != null) {
					if (mx != null) body.setAttributeById(58, mx);
					if (my != null) body.setAttributeById(57, my);
					document.modCount++;
				}
			}
			if (layout.isLayoutCurrent()) {
				// No layout follows, so the anchor set above is scrolled to now.
				layout.postLayout();
				finishRendering();
			} else {
				layout.requestRepaintOrReflow();
			}
		}
		
		// start a refresh for <meta http-equiv="refresh">
		DNode head = document.getHead();
		if (head != null) {
			DElement e;
			DNode cursor = head.getFirstChildNode();
			String cont;
			String httpEquiv;
			// Only direct children of head are scanned; each nameId 57 element whose attribute 49
			// equals refresh, ignoring case, starts a RefreshTask with attribute 31, and
			// refreshThread keeps the last one started.
			while (cursor != null) {
				if (cursor.getNameId() == 57) {
					e = (DElement) cursor;
					httpEquiv = e.getAttributeById(49);
					if (httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh")) {
						cont = e.getAttributeById(31);
						if (cont != null) {
							refreshThread = new RefreshTask(this, cont);
							refreshThread.start();
						}
					}
				}
				cursor = cursor.next;
			}
		}
	}

	/**
	 * Given a mouse event, find the closest enclosing anchor of its target.
	 * If one is found, return its target, or the document target if the
	 * anchor has none; otherwise return null.
	 * @param event
	 * @return String
	 */
	public String getTarget(Event event) {
			// The search starts at the parent of the event's target node and climbs to the root.
			DNode cursor = (DNode) ((DNode) event.getTarget()).getParentNode();
			while (cursor != null) {
				if (cursor instanceof DAnchorElement) {
					String target = ((DElement) cursor).getAttributeById(108);
					if (target == null) {
						target = document.getTarget();
					}
					return target;
				}
				cursor = (DNode) cursor.getParentNode();
			}
			return null;
		}
	public boolean wasLinkClicked(Event event) {
			// Same climb as getTarget, but it reports only whether any ancestor from the parent
			// upward is an anchor.
			DNode cursor = (DNode) ((DNode) event.getTarget()).getParentNode();
			while (cursor != null) {
				if (cursor instanceof DAnchorElement) {
					return true;
				}
				cursor = (DNode) cursor.getParentNode();
			}
			return false;
		}

		public void saveLastParsedSource(boolean a) {
			keepSource = a;
		}

		public String getLastParsedSource() {
			if (lastParsedSource != null)
				return lastParsedSource.toString();
			else
				return "";
		}

		public void removePersistentDOMEventListener(String type, EventListener l, boolean useCapture) {
			// The document listener is removed first; then the first occurrence of l in the
			// matching list is removed together with the type stored just before it, which keeps
			// the list in pairs. The type argument is not compared against the list.
			Vector vector = null;
			if (useCapture) {
				document.removeEventListener(type, l, true);
				vector = capturedListeners;
			} else {
				document.removeEventListener(type, l, false);
				vector = bubbleListeners;
			}
			if (vector != null) {
				int index = vector.indexOf(l);
				if (index >= 0) {
					vector.removeElementAt(index);
					vector.removeElementAt(index-1);
				}
			}
		}

		public void addPersistentDOMEventListener(String type, EventListener l, boolean useCapture) {
			// Registers the listener now and remembers it as a (type, listener) pair, so
			// restoreListeners can add it again after the document is reset.
			Vector vector;
			if (useCapture) {
				if (capturedListeners == null) {
					capturedListeners = new Vector();
				}
				vector = capturedListeners;
				document.addEventListener(type, l, true);
			} else {
				if (bubbleListeners == null) {
					bubbleListeners = new Vector();
				}
				vector = bubbleListeners;
				document.addEventListener(type, l, false);
			}
			vector.addElement(type);
			vector.addElement(l);
			
		}

		public void stopLoading() {
			// Clears loading and stops pending image loads; clear sets loading back to true for
			// the next page.
			loading = false;
			if (layoutListener != null) layoutListener.stopImageLoading();
		}

		public void stopImageAnimation() {
			// Turns off the same autoLayout flag that the imageAnimation property controls;
			// applySystemFontProperties, run by clear and refresh, sets it again from the
			// property.
			layout.autoLayout = false;
		}
		void restoreListeners() {
			if (bubbleListeners != null) {
				// Bubble event
				int i = 0;
				// Reads each list two entries at a time, type then listener, and adds them back on
				// the document with the original capture mode.
				while (i < bubbleListeners.size()) {
					String type = (String) bubbleListeners.elementAt(i++);
					EventListener l = (EventListener) bubbleListeners.elementAt(i++);
					document.addEventListener(type, l, false);
				}
			}
			if (capturedListeners != null) {
				// Capture event
				int i = 0;
				while (i < capturedListeners.size()) {
					String type = (String) capturedListeners.elementAt(i++);
					EventListener l = (EventListener) capturedListeners.elementAt(i++);
					document.addEventListener(type, l, true);
				}
			}
		}
		/**
		 * Clear all data in preparation for new rawData.
		 * @param mimeType - the MIME data type we are preparing to load.
		 */
		public void clear(String mimeType) {
			loading = true;
			currentUrl = null;
			refreshThread = null;
			// UNLOAD is dispatched before document.reset, so handlers still see the old body; the
			// view, layout and embedded objects are released before the document.
			document.dispatchEvent(new DOMEvent(DOMEvent.UNLOAD, document.getDocumentBody()));
			generatedContent = null;
			view.reset();
			layout.invalidateLayout();
			layoutListener.releaseAll();
			document.reset();
			if (CSSLayout.forceGc) {
			    System.gc();
			}
			//mime-typeを元にしてドキュメントのソースモードを決める
			String str = mimeType.toLowerCase();
			// A MIME type that contains html after its first character, such as text/html (index
			// 5), or that contains unknown anywhere puts the document in HTML mode; anything else,
			// such as text/plain, does not.
			if (str.indexOf("html") > 0 || str.indexOf("unknown") >= 0) {
				document.setDocumentMode(true);
			} else {
				document.setDocumentMode(false);
			}
			// detectedEncoding starts from the preferred encoding and is replaced by any charset
			// value after an equals sign; for example, "text/html; charset=Shift_JIS" gives
			// "Shift_JIS". The word charset must appear after position 0.
			detectedEncoding = encoding;
			int index = mimeType.indexOf("charset");
			if (index > 0) {
				index = mimeType.indexOf('=', index);
				if (index > 0) {
					detectedEncoding = mimeType.substring(index+1).trim();
				}
			}
			applySystemFontProperties();
			// Reset the title
			firePropertyChange("title", null, "");
		}

		public int getZoom() {
			return layout.getZoom();
		}

		public void setZoom(int a) {
			// Reset the layout to match the new text zoom
			layout.setZoom(a);
		}

		public void refresh() {
			// Reapplies the system property settings and bumps modCount so that the next reflow
			// sees a changed document.
			applySystemFontProperties();
			document.modCount++;
			layout.requestRepaintOrReflow();
		}

		private final void applySystemFontProperties() // LF
		{
			
			// Apply the image animation and font size settings
			// from the system properties.
			try {
				
				String str;
				// Anything other than the exact value false turns animation on. Font sizes below 4
				// are ignored, and a value that is not a number throws and is caught, which also
				// skips any property after it; for example, a bad minFontSize leaves baseFontSize
				// unapplied.
				str = System.getProperty("ice.pilots.html4.imageAnimation");
				if (str != null && str.equals("false")) {
					layout.autoLayout = false;
				} else {
					layout.autoLayout = true;
				}
				str = System.getProperty("ice.pilots.html4.minFontSize");
				if (str != null) {
					int value = Integer.parseInt(str);
				
					if (value >= 4) {
						FontHelper.setMinSize(value);
					}
				}
				str= System.getProperty("ice.pilots.html4.baseFontSize");
				if (str != null) {
					int value = Integer.parseInt(str);
			
					if (value >= 4) {
						FontHelper.setBaseSize(value);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Adds content written by script. While parsing it is parsed into
		 * the active builder, otherwise the document is rebuilt.
		 */
		void writeContent(String s) {
			appendGeneratedContent(s);
			// While a parse is running, the queued text is drained and parsed into the running
			// builder with HtmlParser mode 1, parse errors are ignored, and whatever takeText
			// returns is queued again for the next write; with no parse running, modifiedByScript
			// rebuilds from the queue.
			if (isIncrementalWriteEnabled()) {
				if (activeBuilder != null) {
					StringBuffer buffer = takeGeneratedContent();
					if (buffer != null) {
						HtmlParser parser = new HtmlParser(activeBuilder, 1);
						parser.setInput(new StringReader(buffer.toString()));
						try {
							parser.parse();
						} catch (IOException | RuntimeException e) {
						}
						appendGeneratedContent(activeBuilder.takeText());
					}
				} else {
					modifiedByScript();
				}
			}
		}

		private boolean isIncrementalWriteEnabled() {
			return true;
		}

		public void modifiedByScript() {
			// Does nothing while a parse is running. Otherwise queued text clears the viewport as
			// text/html and is parsed into a new builder, published in activeBuilder so that
			// writes from scripts run during this parse go into it; parse errors are ignored, and
			// a repaint or reflow is requested either way.
			if (activeBuilder == null) {
				StringBuffer buffer = takeGeneratedContent();
				if (buffer != null) {
					getPilotContext().clearContent("text/html", getViewportId());
					DOMBuilder builder = new DOMBuilder(document, this);
					HtmlParser parser = new HtmlParser(builder);
					parser.setInput(new StringReader(buffer.toString()));
					activeBuilder = builder;
					try {
						parser.parse();
					} catch (IOException | RuntimeException e) {
					} finally {
						activeBuilder = null;
					}
				}
				if (layout != null) {
					layout.requestRepaintOrReflow();
				}
			}
		}

		private Object runScriptHandler(String language, Object handler, Object event, DynamicObject thisObj) {
			// Without a scripter for the language the handler is not run and the result is null,
			// which dispatchScriptHandler does not treat as a cancel.
			Scripter scripter = context.getScripter(language);
			if (scripter == null) {
				return null;
			}
			return scripter.evalEventHandler(thisObj, handler, event, getCurrentLocation(), 0, this);
		}

		Object evalScript(String language, String script, DynamicObject thisObj) {
			if (script != null && script.length() != 0) {
				Scripter scripter = context.getScripter(language);
				if (scripter == null) {
					return null;
				}
				return scripter.eval(thisObj, script, "<anonymous>", 0, this);
			}
			return null;
		}

		public Search getSearch() {

			return new Search(document, layout);
		}
		public boolean isSomethingSelected() {
			return (layout.hasSelection);
		}
		public boolean isInSelection(int x, int y, int width, int height) {
			return layout.isInSelection(x, y, width, height);
		}
		public void clearSelection() {
			layout.clearSelection();
		}
		public void setSelectAll() {
			layout.setSelectionAll();
		}

		public String getSelectedText() {
			String result = layout.selection.toString();

			if (result != null && result.length() > 0) {
				// Non-breaking spaces (char 160) are turned into plain spaces so that copied text
				// has ordinary spacing.
				result = result.replace((char) 160, ' ');
			}
			return result;
		}
		public TheView getView() {
			return view;
		} 
		protected DDocument getDocumentRoot() {
			return document;
		}
		public Document getDocument() {
			return document;
		}
 
	public void gotoRef(String a) {
		// A null ref scrolls to the top; a ref whose anchor y is 0 or more scrolls vertically to
		// it, and otherwise the position stays unchanged.
		if (a == null) {
			setScrollPosition(0,0);
		}
		int y = layout.getAnchorY(a);
		if (y >= 0) {
			setScrollPosition(0, y);
		}
		return;
	}
 
	public URL getBaseLocation() {
		return document.getBaseURL();
	}
 
	public URL getCurrentLocationURL() { 
		return currentUrl; 
	} 
	
	public StormPrinter createPrinter() {
		// Builds a separate layout for print media from the same style sheets and shares the embed
		// manager with it; the result is null if no such layout is made.
		CSSLayout view = styleSheets.createLayout("print");
		if (view == null) return null;
		view.setObjectPainterSource(layoutListener);
		return (StormPrinter)view;
	}
	public Component createComponent() {
		// The viewport's scrolling property maps yes to 1, no to 2 and anything else to 0,
		// ignoring case; a viewport encoding property replaces the preferred encoding before the
		// view is built.
		int scrolling = 0;
		PilotContext context = this.context;
		if (context != null) {
			String pstr = (String)context.getViewportProperty("scrolling");
			if (pstr != null) {
				if (pstr.equalsIgnoreCase("yes")) {
					scrolling = 1;
				} else if (pstr.equalsIgnoreCase("no")) {
					scrolling = 2;
				}
			}
			String enc = (String)context.getViewportProperty("encoding");
			if (enc != null) this.encoding = enc;
		}
		return componentFactory.createDocView(this, layout, scrolling);
	}
	
	public String getPageInfo(String name) {
		// Reads a header that parse stored, so the name must be given in lowercase.
		return document.getHttpHeader("_http_".concat(String.valueOf(name)));
	}
	public String getRealEncoding() {
		// The encoding actually used by the last load, as opposed to the preferred one that
		// getEncoding returns.
		return detectedEncoding;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	/**
	 * Get the size of the viewable area. For example,
	 * this would be the size of the internal scroll
	 * pane in a paged view.
	 * @param result preallocated Dimension object.
	 * @return the view dimension.
	 */
	public Dimension getViewDimension(Dimension result) {
		// Without a layout listener, the Dimension passed in is returned unchanged;
		// getScrollPosition does the same with its Point.
		if (layout.layoutListener != null)	{
			return layout.layoutListener.getViewDimension(result);
		}
		return result;
	}
	/** 
	 * Get the document dimension.
	 * @param result preallocated Dimension object.
	 * @return the document dimension.
	 */
	public Dimension getDocumentDimension(Dimension result) {
		result.width = layout.getWidth();
		result.height = layout.getHeight();
		return result;
	}
	public void setPreScrollPosition(int a, int b) {
		if (layout.layoutListener != null) {
			layout.layoutListener.setPreScrollPosition(a, b);
		}
	}
	public void setScrollPosition(int a, int b) {
		if (layout.layoutListener != null) {
			layout.layoutListener.setScrollPosition(a, b);
		}
	}
	public Point getScrollPosition(Point result) {
		if (layout.layoutListener != null)	{
			return layout.layoutListener.getScrollPosition(result);
		}
		return result;
	}
    protected mb createStyleSheets() {
        return new mb();
    }

	public static void unload() {
		// Clears state shared by all pilots: the font metrics cache, the layout context pool and
		// mb's static state.
		FontHelper.clearMetricsCache();
		LayoutContext.clearPool();
		mb.reset();
	}

	public void dispose() {
		// Components, view and layout are released before the document, then every collaborator is
		// nulled, so no other method may be called on this pilot afterwards.
		refreshThread = null;
		bubbleListeners = null;
		capturedListeners = null;
		componentFactory.dispose();
		view.release();
		layout.invalidateLayout();
		layoutListener.releaseAll();
		layout.dispose();
		document.dispose();
		componentFactory = null;
		view = null;
		layout = null;
		styleSheets = null;
		layoutListener = null;
		document = null;
		generatedContent = null;
		pendingSlots = null;
		super.dispose();
	}
	public void init(PilotContext cc, String name) {
		super.init(cc, name);

		// The component factory class is named after the pilot name; for example, name swing loads
		// ice.pilots.html4.swing.TheFactory. If loading fails the exception is swallowed and the
		// default encoding property is not read. The document must come before the embed manager,
		// the style sheets bound to the document before the layout for the factory's media, and
		// the layout before the view.
		StringBuffer sb = new StringBuffer("ice.pilots.html4.");
		sb.append(name).append(".TheFactory");
		String name2 = sb.toString();
		try {
			componentFactory = (ComponentFactory)
				ClassLoadFallback.loadClass(name2).newInstance();
			encoding = System.getProperty("ice.pilots.html4.defaultEncoding");
		} catch (Exception e) {
		}
		document = DOM.getInstance().createDDocument(true);
		document.setPilot(this);
		layoutListener = new EmbedManager(document,
			componentFactory, this);
		styleSheets = createStyleSheets();
		styleSheets.setDocument(document);
		layout = styleSheets.createLayout(componentFactory.getMedia());
		layout.setObjectPainterSource(layoutListener);
		view = new TheView(document, layout);
	}

	public ThePilot() {
	}
}
