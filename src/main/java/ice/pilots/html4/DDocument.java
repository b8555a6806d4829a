/*
 * Implements an HTML DOM document that owns at most one root element and builds element subclasses
 * by numeric tag id. It lets a script engine reach its members by name: idForName turns a name
 * into a flagged id, and getDynamicValue, setDynamicValue and execDynamicMethod route that id to
 * the property readers, the property writers or invokeMethod. Rendering notices, document writes,
 * the default view and the fallback base URL all go through the ThePilot held in pilot, so most of
 * these calls need a pilot to be set. Lazily built collections, the root element, the headers and
 * modCount are cleared together by reset. DOM events run a capture pass from the root down, then a
 * bubble pass from the target up, and finally a link action through the pilot unless a handler
 * cancelled the default.
 */
package ice.pilots.html4;

import com.brabetix.runtimehelp.ClassLoadFallback;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.PilotContext;
import ice.storm.Viewport;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;

public class DDocument extends DNode
    implements org.w3c.dom.views.DocumentView, DocumentEvent, DocumentStyle,
               HTMLDocument, Document {  

/**
 * Class objects cached by setCookie for its reflective lookup; each is filled on first use through
 * loadClass.
 */
static Class urlClass;
static Class stringClass;

  
  /**
   * Method ids for invokeMethod: the low part of an idForName result once the 0x4000 flag is
   * removed, from addStyleSheet (1) through writeln (26).
   */
  private           static final int                   SLOT_26 = 26;
  private           static final int                   SLOT_25 = 25;
  private           static final int                   SLOT_24 = 24;
  private           static final int                   SLOT_23 = 23;
  private           static final int                   SLOT_22 = 22;
  private           static final int                   SLOT_21 = 21;
  private           static final int                   SLOT_20 = 20;
  private           static final int                   SLOT_19 = 19;
  private           static final int                   SLOT_18 = 18;
  private           static final int                   SLOT_17 = 17;
  private           static final int                   SLOT_16 = 16;
  private           static final int                   SLOT_15 = 15;
  private           static final int                   SLOT_14 = 14;
  private           static final int                   SLOT_13 = 13;
  private           static final int                   SLOT_12 = 12;
  private           static final int                   SLOT_11 = 11;
  private           static final int                   SLOT_10 = 10;
  private           static final int                   SLOT_9 = 9;
  private           static final int                   SLOT_8 = 8;
  private           static final int                   SLOT_7 = 7;
  private           static final int                   SLOT_6 = 6;
  private           static final int                   SLOT_5 = 5;
  private           static final int                   SLOT_4 = 4;
  private           static final int                   SLOT_3 = 3;
  private           static final int                   SLOT_2 = 2;
  private           static final int                   SLOT_1 = 1;
  /**
   * Property ids shared by getPropertyById and setPropertyById: the low part of an idForName
   * result once the 0x8000, 0x2000 or 0x1000 flag is removed, from alinkColor (1) through width
   * (30).
   */
  private           static final int                   KIND_30 = 30;
  private           static final int                   KIND_29 = 29;
  private           static final int                   KIND_28 = 28;
  private           static final int                   KIND_27 = 27;
  private           static final int                   KIND_26 = 26;
  private           static final int                   KIND_25 = 25;
  private           static final int                   KIND_24 = 24;
  private           static final int                   KIND_23 = 23;
  private           static final int                   KIND_22 = 22;
  private           static final int                   KIND_21 = 21;
  private           static final int                   KIND_20 = 20;
  private           static final int                   KIND_19 = 19;
  private           static final int                   KIND_18 = 18;
  private           static final int                   KIND_17 = 17;
  private           static final int                   KIND_16 = 16;
  private           static final int                   KIND_15 = 15;
  private           static final int                   KIND_14 = 14;
  private           static final int                   KIND_13 = 13;
  private           static final int                   KIND_12 = 12;
  private           static final int                   KIND_11 = 11;
  private           static final int                   KIND_10 = 10;
  private           static final int                   KIND_9 = 9;
  private           static final int                   KIND_8 = 8;
  private           static final int                   KIND_7 = 7;
  private           static final int                   KIND_6 = 6;
  private           static final int                   KIND_5 = 5;
  private           static final int                   KIND_4 = 4;
  private           static final int                   KIND_3 = 3;
  private           static final int                   KIND_2 = 2;
  private           static final int                   KIND_1 = 1;
  /**
   * Set by updateMultiByteFlag whenever setDefaultCharset runs; it is true only when the resolved
   * charset name is one of its listed CJK encodings.
   */
  private           boolean                            multiByteEncoding;
  /**
   * Keys start with "_http_" for the values read here (last-modified, set-cookie, referer); the
   * table is created on the first write and dropped to null by reset.
   */
  private           volatile Hashtable                 httpHeaders;
  private           String                             alinkColor;
  private           String                             vlinkColor;
  private           String                             linkColor;
  /**
   * Created in the constructor and set to null only by dispose, so addStyleSheet, removeStyleSheet
   * and reset depend on dispose not having run yet.
   */
  private           StyleSheetCollection               styleSheets;
  private           String                             defaultCharset;
  private           DRange                             selection;
  /**
   * Cached collections built on first request by their getters and set back to null by reset so
   * they are rebuilt for the next content.
   */
  private           DNodeList                          maps;
  private           DNodeList                          links;
  private           DNodeList                          forms;
  private           DNodeList                          images;
  private           DAllList                           allElements;
  /**
   * Incremented by every change made here (colors, style sheets, root attach or detach) and reset
   * to zero by reset.
   */
  int                          modCount;
  private           DElement                           documentElement;
  boolean                       building;
  ThePilot                        pilot;
  /**
   * Namespace id passed to Names lookups by createElement and createAttribute; setDocumentMode
   * keeps it at 2 or 0.
   */
  int                          mode;
  /**
   * Name of the target frame; the constructor and reset both set it to "_self".
   */
  private           String                             target;
  /**
   * Own base URL with any query already cut off by setBaseURL; when null, getBaseURL falls back to
   * the parent viewport.
   */
  private           URL             baseUrl = null;
  public static boolean STRICT = false;
  
  /**
   * Wraps Class.forName and turns the checked ClassNotFoundException into a NoClassDefFoundError,
   * so callers need no throws clause.
   */
  static Class loadClass(String s) {                                    
    try {                                                                        
      return Class.forName(s);                                                   
    }                                                                            
    catch (ClassNotFoundException ex) {                                          
      throw new NoClassDefFoundError(ex.getMessage());                           
    } 
  }

// Maps a script name to its id: 0x8000 property, 0x4000 method,
// 0x2000 getter, 0x1000 setter; the low bits select the member.
static private int idForName(String name) {
    // Stays 0 unless a branch below picks a candidate; a 0 result tells every caller to defer to
    // DNode.
    int id = 0;
    String match = null;
// Splits first on length and then on one or two telling characters, so each branch leaves at most
// one candidate name and needs a single equals test at the end.
switch (name.length()) {
  case 3:
      switch (name.charAt(0)) {
        case 'U':
          match = "URL";
          id = 0x8000+28;
          break;
        case 'a':
          match = "all";
          id = 0x8000+2;
          break;
      }
      break;
  case 4:
    switch (name.charAt(0)) {
    case 'b':
      match = "body";
      id = 0x8000+6;
      break;
    case 'h':
      match = "head";
      id = 0x8000+15;
      break;
    case 'm':
      match = "maps";
      id = 0x8000+22;
      break;
    case 'o':
      match = "open";
      id = 0x4000+22;
      break;
    }
    break;
  case 5:
    switch (name.charAt(2)) {
    case 'd':
      match = "width";
      id = 0x8000+30;
      break;
    case 'e':
      match = "clear";
      id = 0x4000+2;
      break;
    case 'i':
      match = "write";
      id = 0x4000+25;
      break;
    case 'n':
      match = "links";
      id = 0x8000+21;
      break;
    case 'o':
      match = "close";
      id = 0x4000+3;
      break;
    case 'r':
      match = "forms";
      id = 0x8000+14;
      break;
    case 't':
      match = "title";
      id = 0x8000+27;
      break;
    }
    break;
  case 6:
    switch (name.charAt(0)) {
    case 'c':
      match = "cookie";
      id = 0x8000+7;
      break;
    case 'd':
      match = "domain";
      id = 0x8000+12;
      break;
    case 'g':
      switch (name.charAt(3)) {
        case 'A':
          match = "getAll";
          id = 0x2000+2;
          break;
        case 'U':
          match = "getURL";
          id = 0x2000+28;
          break;
      }
      break;
    case 'h':
      match = "height";
      id = 0x8000+16;
      break;
    case 'i':
      match = "images";
      id = 0x8000+17;
      break;
    case 's':
      switch (name.charAt(3)) {
        case 'A':
          match = "setAll";
          id = 0x1000+2;
          break;
        case 'U':
          match = "setURL";
          id = 0x1000+28;
          break;
      }
      break;
    }
    break;
  case 7:
    switch (name.charAt(0)) {
    case 'a':
      switch (name.charAt(1)) {
        case 'n':
          match = "anchors";
          id = 0x8000+3;
          break;
        case 'p':
          match = "applets";
          id = 0x8000+4;
          break;
      }
      break;
    case 'b':
      match = "bgColor";
      id = 0x8000+5;
      break;
    case 'd':
      match = "doctype";
      id = 0x8000+10;
      break;
    case 'f':
      match = "fgColor";
      id = 0x8000+13;
      break;
    case 'g':
      switch (name.charAt(3)) {
        case 'B':
          match = "getBody";
          id = 0x2000+6;
          break;
        case 'H':
          match = "getHead";
          id = 0x2000+15;
          break;
        case 'M':
          match = "getMaps";
          id = 0x2000+22;
          break;
      }
      break;
    case 's':
      switch (name.charAt(3)) {
        case 'B':
          match = "setBody";
          id = 0x1000+6;
          break;
        case 'H':
          match = "setHead";
          id = 0x1000+15;
          break;
        case 'M':
          match = "setMaps";
          id = 0x1000+22;
          break;
      }
      break;
    case 'w':
      match = "writeln";
      id = 0x4000+26;
      break;
    }
    break;
  case 8:
    switch (name.charAt(5)) {
    case 'a':
      match = "nodeName";
      id = 0x8000+23;
      break;
    case 'd':
      switch (name.charAt(0)) {
        case 'g':
          match = "getWidth";
          id = 0x2000+30;
          break;
        case 's':
          match = "setWidth";
          id = 0x1000+30;
          break;
      }
      break;
    case 'n':
      switch (name.charAt(0)) {
        case 'g':
          match = "getLinks";
          id = 0x2000+21;
          break;
        case 's':
          match = "setLinks";
          id = 0x1000+21;
          break;
      }
      break;
    case 'r':
      switch (name.charAt(0)) {
        case 'g':
          match = "getForms";
          id = 0x2000+14;
          break;
        case 'r':
          match = "referrer";
          id = 0x8000+25;
          break;
        case 's':
          match = "setForms";
          id = 0x1000+14;
          break;
      }
      break;
    case 't':
      switch (name.charAt(0)) {
        case 'g':
          match = "getTitle";
          id = 0x2000+27;
          break;
        case 's':
          match = "setTitle";
          id = 0x1000+27;
          break;
      }
      break;
    case 'y':
      match = "nodeType";
      id = 0x8000+24;
      break;
    }
    break;
  case 9:
    switch (name.charAt(3)) {
    case 'C':
      switch (name.charAt(0)) {
        case 'g':
          match = "getCookie";
          id = 0x2000+7;
          break;
        case 's':
          match = "setCookie";
          id = 0x1000+7;
          break;
      }
      break;
    case 'D':
      switch (name.charAt(0)) {
        case 'g':
          match = "getDomain";
          id = 0x2000+12;
          break;
        case 's':
          match = "setDomain";
          id = 0x1000+12;
          break;
      }
      break;
    case 'H':
      switch (name.charAt(0)) {
        case 'g':
          match = "getHeight";
          id = 0x2000+16;
          break;
        case 's':
          match = "setHeight";
          id = 0x1000+16;
          break;
      }
      break;
    case 'I':
      switch (name.charAt(0)) {
        case 'g':
          match = "getImages";
          id = 0x2000+17;
          break;
        case 's':
          match = "setImages";
          id = 0x1000+17;
          break;
      }
      break;
    case 'e':
      match = "selection";
      id = 0x8000+26;
      break;
    case 'k':
      match = "linkColor";
      id = 0x8000+20;
      break;
    }
    break;
  case 10:
    switch (name.charAt(4)) {
    // Both "getBgColor" and "setBgColor" share 'g' at index 4 with the get/set prefix; index 0
    // picks the prefix and index 3 picks Bg or Fg.
    case 'g':
      {
        char first = name.charAt(0);
        if (first == 'g') {
          switch (name.charAt(3)) {
            case 'B':
              match = "getBgColor";
              id = 0x2000+5;
              break;
            case 'F':
              match = "getFgColor";
              id = 0x2000+13;
              break;
          }
        } else if (first == 's') {
          switch (name.charAt(3)) {
            case 'B':
              match = "setBgColor";
              id = 0x1000+5;
              break;
            case 'F':
              match = "setFgColor";
              id = 0x1000+13;
              break;
          }
        }
        break;
      }
    case 'k':
      switch (name.charAt(0)) {
        case 'a':
          match = "alinkColor";
          id = 0x8000+1;
          break;
        case 'v':
          match = "vlinkColor";
          id = 0x8000+29;
          break;
      }
      break;
    case 'l':
      match = "resolveURL";
      id = 0x4000+24;
      break;
    case 'n':
      switch (name.charAt(0)) {
        case 'g':
          match = "getAnchors";
          id = 0x2000+3;
          break;
        case 's':
          match = "setAnchors";
          id = 0x1000+3;
          break;
      }
      break;
    case 'o':
      switch (name.charAt(0)) {
        case 'g':
          match = "getDoctype";
          id = 0x2000+10;
          break;
        case 's':
          match = "setDoctype";
          id = 0x1000+10;
          break;
      }
      break;
    case 'p':
      switch (name.charAt(0)) {
        case 'g':
          match = "getApplets";
          id = 0x2000+4;
          break;
        case 's':
          match = "setApplets";
          id = 0x1000+4;
          break;
      }
      break;
    case 'r':
      match = "importNode";
      id = 0x4000+21;
      break;
    }
    break;
  case 11:
    switch (name.charAt(7)) {
    case 'N':
      switch (name.charAt(0)) {
        case 'g':
          match = "getNodeName";
          id = 0x2000+23;
          break;
        case 's':
          match = "setNodeName";
          id = 0x1000+23;
          break;
      }
      break;
    case 'T':
      switch (name.charAt(0)) {
        case 'g':
          match = "getNodeType";
          id = 0x2000+24;
          break;
        case 's':
          match = "setNodeType";
          id = 0x1000+24;
          break;
      }
      break;
    case 'V':
      match = "defaultView";
      id = 0x8000+9;
      break;
    case 'r':
      switch (name.charAt(0)) {
        case 'g':
          match = "getReferrer";
          id = 0x2000+25;
          break;
        case 's':
          match = "setReferrer";
          id = 0x1000+25;
          break;
      }
      break;
    case 'v':
      match = "createEvent";
      id = 0x4000+13;
      break;
    }
    break;
  case 12:
    switch (name.charAt(0)) {
    case 'g':
      switch (name.charAt(3)) {
        case 'L':
          match = "getLinkColor";
          id = 0x2000+20;
          break;
        case 'S':
          match = "getSelection";
          id = 0x2000+26;
          break;
      }
      break;
    case 'l':
      match = "lastModified";
      id = 0x8000+19;
      break;
    case 's':
      switch (name.charAt(3)) {
        case 'L':
          match = "setLinkColor";
          id = 0x1000+20;
          break;
        case 'S':
          match = "setSelection";
          id = 0x1000+26;
          break;
      }
      break;
    }
    break;
  case 13:
    switch (name.charAt(0)) {
    case 'a':
      match = "addStyleSheet";
      id = 0x4000+1;
      break;
    case 'c':
      switch (name.charAt(6)) {
        case 'C':
          match = "createComment";
          id = 0x4000+7;
          break;
        case 'E':
          match = "createElement";
          id = 0x4000+9;
          break;
      }
      break;
    case 'g':
      switch (name.charAt(3)) {
        case 'A':
          match = "getAlinkColor";
          id = 0x2000+1;
          break;
        case 'V':
          match = "getVlinkColor";
          id = 0x2000+29;
          break;
      }
      break;
    case 's':
      switch (name.charAt(3)) {
        case 'A':
          match = "setAlinkColor";
          id = 0x1000+1;
          break;
        case 'V':
          match = "setVlinkColor";
          id = 0x1000+29;
          break;
      }
      break;
    }
    break;
  case 14:
    switch (name.charAt(6)) {
    case 'T':
      match = "createTextNode";
      id = 0x4000+15;
      break;
    case 'a':
      switch (name.charAt(0)) {
        case 'g':
          match = "getDefaultView";
          id = 0x2000+9;
          break;
        case 's':
          match = "setDefaultView";
          id = 0x1000+9;
          break;
      }
      break;
    case 'e':
      match = "implementation";
      id = 0x8000+18;
      break;
    case 'l':
      match = "getStyleSheets";
      id = 0x4000+20;
      break;
    case 'm':
      match = "getElementById";
      id = 0x4000+16;
      break;
    case 't':
      match = "defaultCharset";
      id = 0x8000+8;
      break;
    }
    break;
  case 15:
    switch (name.charAt(0)) {
    case 'c':
      switch (name.charAt(6)) {
        case 'A':
          match = "createAttribute";
          id = 0x4000+4;
          break;
        case 'E':
          match = "createElementNS";
          id = 0x4000+10;
          break;
      }
      break;
    case 'd':
      match = "documentElement";
      id = 0x8000+11;
      break;
    case 'g':
      match = "getLastModified";
      id = 0x2000+19;
      break;
    case 's':
      match = "setLastModified";
      id = 0x1000+19;
      break;
    }
    break;
  case 16:
    match = "removeStyleSheet";
    id = 0x4000+23;
    break;
  case 17:
    switch (name.charAt(3)) {
    case 'D':
      switch (name.charAt(0)) {
        case 'g':
          match = "getDefaultCharset";
          id = 0x2000+8;
          break;
        case 's':
          match = "setDefaultCharset";
          id = 0x1000+8;
          break;
      }
      break;
    case 'E':
      match = "getElementsByName";
      id = 0x4000+17;
      break;
    case 'I':
      switch (name.charAt(0)) {
        case 'g':
          match = "getImplementation";
          id = 0x2000+18;
          break;
        case 's':
          match = "setImplementation";
          id = 0x1000+18;
          break;
      }
      break;
    case 'a':
      match = "createAttributeNS";
      id = 0x4000+5;
      break;
    }
    break;
  case 18:
    switch (name.charAt(0)) {
    case 'c':
      match = "createCDATASection";
      id = 0x4000+6;
      break;
    case 'g':
      match = "getDocumentElement";
      id = 0x2000+11;
      break;
    case 's':
      match = "setDocumentElement";
      id = 0x1000+11;
      break;
    }
    break;
  case 20:
    match = "getElementsByTagName";
    id = 0x4000+18;
    break;
  case 21:
    match = "createEntityReference";
    id = 0x4000+12;
    break;
  case 22:
    switch (name.charAt(0)) {
    case 'c':
      match = "createDocumentFragment";
      id = 0x4000+8;
      break;
    case 'g':
      match = "getElementsByTagNameNS";
      id = 0x4000+19;
      break;
    }
    break;
  case 26:
    match = "createElementWithNameSpace";
    id = 0x4000+11;
    break;
  case 27:
    match = "createProcessingInstruction";
    id = 0x4000+14;
    break;
  }
    // The final equals rejects look-alikes: "wrote" has length 5 and 'o' at index 2, so it picks
    // "close", fails the comparison and returns 0; "write" picks itself and returns 0x4000+25.
    return (match != null && match.equals(name)) ? id : 0;      
  }

  /**
   * Callers strip the 0x4000 flag first, so id is a SLOT value; every slot except importNode reads
   * its arguments without a length check, so the array must hold as many entries as the member
   * reads.
   */
  private Object invokeMethod(int id, Object[] args, DynEnv dynenv) {               
    switch (id) {                                                                    
      default:                                                                       
        break;                                           
      // Void members break out of the switch and return VOID_MARK; the rest return their result
      // directly.
      case SLOT_1:
        addStyleSheet((DStyleSheet)dynenv.toNative(args[0]));
        break;
      // Id 2 is the one idForName gives to "clear", so a script call of that name runs the
      // no-argument open().
      case SLOT_2:
        open();
        break;
      case SLOT_3:
        close();
        break;
      case SLOT_4:
        return createAttribute(dynenv.toStr(args[0]));                                   
      case SLOT_5:
        return createAttributeNS(dynenv.toStr(args[0]), dynenv.toStr(args[1]));          
      case SLOT_6:
        return createCDATASection(dynenv.toStr(args[0]));                                
      case SLOT_7:
        return createComment(dynenv.toStr(args[0]));                                     
      case SLOT_8:
        return createDocumentFragment();                                           
      case SLOT_9:
        return createElement(dynenv.toStr(args[0]));                                     
      case SLOT_10:
        return createElementNS(dynenv.toStr(args[0]), dynenv.toStr(args[1]));            
      case SLOT_11:
        return createElementWithNameSpace(dynenv.toStr(args[0]), dynenv.toStr(args[1])); 
      case SLOT_12:
        return createEntityReference(dynenv.toStr(args[0]));                             
      case SLOT_13:
        return createEvent(dynenv.toStr(args[0]));                                       
      case SLOT_14:
        return createProcessingInstruction(dynenv.toStr(args[0]), dynenv.toStr(args[1]));
      case SLOT_15:
        return createTextNode(dynenv.toStr(args[0]));                                    
      case SLOT_16:
        return getElementById(dynenv.toStr(args[0]));                                    
      case SLOT_17:
        return getElementsByName(dynenv.toStr(args[0]));                                 
      case SLOT_18:
        return getElementsByTagName(dynenv.toStr(args[0]));                              
      case SLOT_19:
        return getElementsByTagNameNS(dynenv.toStr(args[0]), dynenv.toStr(args[1]));     
      case SLOT_20:
        return getStyleSheets();                                                         
      case SLOT_21: 
        // A missing second argument counts as a shallow import (deep = false).
        return importNode((Node)dynenv.toNative(args[0]), (args.length < 2) ? false : dynenv.toBoolean(args[1]));                                            
      case SLOT_22: 
        return open(args);                                                               
      case SLOT_23:
        removeStyleSheet((DStyleSheet)dynenv.toNative(args[0]));                         
        break;
      case SLOT_24:
        return resolveURL(dynenv.toStr(args[0]));                                        
      case SLOT_25:
        // The script arguments are joined into one string before writing, so write and writeln
        // each pass a single string to the pilot.
        write(dynenv.fuseArgsToString(args));                                            
        break;
      case SLOT_26:
        writeln(dynenv.fuseArgsToString(args));                                          
        break;
    }                                                                                
      return DynamicObject.VOID_MARK;                                                          
  } 

  /**
   * Returns 1 once one of the eight listed setters has run and 2 for any other id, including
   * read-only properties such as URL or forms.
   */
  private int setPropertyById(int id, Object val, DynEnv dynenv) {
    switch (id) {                                                                    
      default:
        return 2;
                                                               
      case KIND_1:
        setAlinkColor(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_5:
        setBgColor(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_6:
        setBody((HTMLElement)dynenv.toNative(val));                                                      
        return 1;                                                                       
      case KIND_7:
        setCookie(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_13:
        setFgColor(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_20:
        setLinkColor(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_27:
        setTitle(dynenv.toStr(val));                                                              
        return 1;                                                                       
      case KIND_29:
        setVlinkColor(dynenv.toStr(val));                                                              
        return 1;                                                                       
    }                                                                                
  } 

  /**
   * Unknown ids yield null; height, nodeType and width are ints and are boxed through
   * DynEnv.wrapInt before they are returned.
   */
  private Object getPropertyById(int id) {                                     
    switch (id) {                                                                    
      default:                                                                       
        break;                                                                       
      case KIND_1:
        return getAlinkColor();                                                               
      case KIND_2:
        return getAll();                                                        
      case KIND_3:
        return getAnchors();                                                    
      case KIND_4:
        return getApplets();                                                    
      case KIND_5:
        return getBgColor();                                                        
      case KIND_6:
        return getBody();                                                    
      case KIND_7:
        return getCookie();                                                           
      case KIND_8:
        return getDefaultCharset();                                                   
      case KIND_9:
        return getDefaultView();                                                
      case KIND_10:
        return getDoctype();                                                    
      case KIND_11:
        return getDocumentElement();                                            
      case KIND_12:
        return getDomain();                                                       
      case KIND_13:
        return getFgColor();                                                        
      case KIND_14:
        return getForms();                                                    
      case KIND_15:
        return getHead();                                                    
      case KIND_16:
        return DynEnv.wrapInt(getHeight());                                                          
      case KIND_17:
        return getImages();                                                    
      case KIND_18:
        return getImplementation();                                        
      case KIND_19:
        return getLastModified();                                               
      case KIND_20:
        return getLinkColor();                                                       
      case KIND_21:
        return getLinks();                                                    
      case KIND_22:
        return getMaps();                                                    
      case KIND_23:
        return getNodeName();                                               
      case KIND_24:
        return DynEnv.wrapInt(getNodeType());                                                          
      case KIND_25:
        return getReferrer();                                                       
      case KIND_26:
        return getSelection();                                                 
      case KIND_27:
        return getTitle();                                                
      case KIND_28:
        return getURL();                                       
      case KIND_29:
        return getVlinkColor();                                                     
      case KIND_30:
        return DynEnv.wrapInt(getWidth());                                                          
    }                                                                                
      return null;                                                                       
  } 


  /**
   * Names carrying a method, getter or setter flag (any bit of 0x7000) cannot be assigned and get
   * the same 2 that setPropertyById gives unhandled ids; property names are written after the
   * 0x8000 flag is cleared, for example "title" becomes 27 and calls setTitle.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
      int dynamicID = idForName(name);                                           
      if ((dynamicID & 0x7000) != 0) {                                                       
          return 2;                                             
      }                                                                          
      if ((dynamicID & 0x8000) != 0) {                                         
          return setPropertyById(dynamicID & ~0x8000, value, env);                         
      }                                                                          
      return super.setDynamicValue(name, value, env);                                   
  }

  /**
   * Method, getter and setter names yield METHOD_MARK in place of a value; a property name such as
   * "all" (0x8000+2) becomes id 2 and returns getAll().
   */
  public Object getDynamicValue(String name) {                              
      int dynamicID = idForName(name);                                           
      if ((dynamicID & 0x7000) != 0) {                                                       
          return DynamicObject.METHOD_MARK;                                          
      }                                                                          
      if ((dynamicID & 0x8000) != 0) {                                         
          return getPropertyById(dynamicID & ~0x8000);                                     
      }                                                                          
      return super.getDynamicValue(name);                                               
  }

  /**
   * Methods, getters and setters are handled here, in that flag order; for example "getURL"
   * (0x2000+28) reads property 28, and "setTitle" writes args[0] through property 27 and always
   * returns VOID_MARK, whatever setPropertyById reports.
   */
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) { 
      int dynamicID = idForName(name);                                           
      if ((dynamicID & 0x4000) != 0)                                           
          return invokeMethod(dynamicID & ~0x4000, args, env);                             
      if ((dynamicID & 0x2000) != 0)                                           
          return getPropertyById(dynamicID & ~0x2000);                                     
      if ((dynamicID & 0x1000) != 0) {                                         
          setPropertyById(dynamicID & ~0x1000, args[0], env);                              
          return DynamicObject.VOID_MARK;                                                           
      }                                                                          
      // Plain property names and unknown names fall through to DNode.
      return super.execDynamicMethod(name, args, env);                                  
  }

  

  
  /**
   * Read by package code; the value reflects the most recent setDefaultCharset call.
   */
  boolean isMultiByteEncoding() {
      return multiByteEncoding;
  }
  
  private void updateMultiByteFlag(String charsetName) {
      // Resolves aliases first, so different spellings of one charset give the same flag; the list
      // compares against the names InputStreamReader reports.
      charsetName = resolveCharsetName(charsetName);
      multiByteEncoding = (charsetName.equals("JISAutoDetect") ||
                           charsetName.equals("EUC_JP")       ||
                           charsetName.equals("ISO2022JP")    ||
                           charsetName.equals("MS932")        ||
                           charsetName.equals("SJIS")         ||
                           charsetName.equals("EUC_KR")       ||
                           charsetName.equals("ISO2022KR")    ||
                           charsetName.equals("Johab")        ||
                           charsetName.equals("MS949")        ||
                           charsetName.equals("EUC_CN")       ||
                           charsetName.equals("GBK")          ||
                           charsetName.equals("ISO2022CN")    ||
                           charsetName.equals("MS936")        ||
                           charsetName.equals("Big5")         ||
                           charsetName.equals("EUC_TW")       ||
                           charsetName.equals("MS950"));
  }

  /**
   * Null or empty names resolve to the platform default decoder. A name with no decoder is
   * returned unchanged, so it never matches the multi-byte list. The reader reports the
   * historical names ("SJIS", "EUC_JP", "MS932", ...) that updateMultiByteFlag compares.
   */
  private String resolveCharsetName(String charsetName) {
      InputStreamReader reader;
      try {
          if ((charsetName != null) && (charsetName.length() != 0)) {
              // No bytes are read; the reader exists only so getEncoding reports the name it
              // resolved for the requested charset.
              reader = new InputStreamReader(new ByteArrayInputStream(new byte[0]), charsetName);
          } else {
              reader = new InputStreamReader(new ByteArrayInputStream(new byte[0]));
          }
          // An unsupported name throws before this assignment and reaches the return unchanged.
          charsetName = reader.getEncoding();
      } catch (UnsupportedEncodingException ue) {
      }
      return charsetName;
  }



    public NodeList getElementsByTagNameNS(String namespaceURI, String localName){
        return null;
    }
    
    public Attr createAttributeNS(String namespaceURI, String qualifiedName){
        return null;
    }
    
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return null;
    }
    
    public Node importNode(Node importedNode, boolean deep) {
        return null;
    }
    
  /**
   * A null value clears the color without normalizing; any other value goes through
   * TokenUtil.normalizeColor before it is stored.
   */
  public void setVlinkColor(String val) {
    if (val != null) {
        val = TokenUtil.normalizeColor(val);
    }
    vlinkColor = val;
    modCount++;
  }

  public String getVlinkColor() {
    return vlinkColor;
  }

  public void setAlinkColor(String val) {
      if (val != null) {
          val = TokenUtil.normalizeColor(val);
      }
    alinkColor = val;
    modCount++;
  }

  public String getAlinkColor() {
    return alinkColor;
  }

  public void setLinkColor(String val) {
      if (val != null) {
          val = TokenUtil.normalizeColor(val);
      }
    linkColor = val;
    modCount++;
  }

  public String getLinkColor() {
    return linkColor;
  }

  /**
   * The background color lives on the body element as attribute id 12, not in a field; with no
   * body the value is dropped, yet modCount still rises.
   */
  public void setBgColor(String val) {
      if (val != null) {
          val = TokenUtil.normalizeColor(val);
      }
    DElement body = (DElement)getBody();
    if (body != null) {
        body.setAttributeById(12, val);
    }
    modCount++;
  }

  /**
   * Returns null while there is no body, otherwise the body's attribute id 12 as last written by
   * setBgColor or the parser.
   */
  public String getBgColor() {
    DElement body = (DElement)getBody();
    if (body != null) {
        return body.getAttributeById(12);
    }
    return null;
  }

  /**
   * The same pattern as setBgColor, using body attribute id 109.
   */
  public void setFgColor(String val) {
      if (val != null) {
          val = TokenUtil.normalizeColor(val);
      }
    DElement body = (DElement)getBody();
    if (body != null)
    {
       body.setAttributeById(109, val);
    }
    modCount++;
  }

  public String getFgColor() {
    DElement body = (DElement)getBody();
    if (body != null) {
        return body.getAttributeById(109);
    }
    return null;
  }
  
  /**
   * Parses an HTML string as children of context through a DOMBuilder bound to this document and
   * the pilot; parse failures are swallowed so the pilot.refresh call after the try always runs,
   * which needs a non-null pilot.
   */
  void parseHtml(DNode context, String html) {
      try {
          DOMBuilder builder= new DOMBuilder(this, context, pilot);
          HtmlParser parser = new HtmlParser(builder);
          parser.setInput(new StringReader(html));
          parser.parse();
      } catch (Exception q) {
      }
      pilot.refresh();
  }

  /**
   * Each rendering stage fires a "contentRendering" change with a stage value: begin, build, built
   * or end; all except begin also call pilot.finishRendering; with no pilot nothing happens.
   */
  void endRendering() {
      if (pilot != null) {
          pilot.firePropertyChange("contentRendering", null, "end");
          pilot.finishRendering();
      }
  }
                                                                                                                                                                                           
  void finishRendering() {
      if (pilot != null) {
          pilot.firePropertyChange("contentRendering", null, "built");
          pilot.finishRendering();
      }
  }
  
  void startBuilding() {
      if (pilot != null) {
          pilot.firePropertyChange("contentRendering", null, "build");
          pilot.finishRendering();
      }
  }

  void beginRendering() {
      if (pilot != null) {
          pilot.firePropertyChange("contentRendering", null, "begin");
      }
  }

  void firePropertyChange(String name, Object oldValue, Object newValue) {
      if (pilot != null) {
          pilot.firePropertyChange(name, oldValue, newValue);
      }
  }
  
  /**
   * Looks only at direct children of the root element and returns the first one whose name id is
   * 41, or null when there is no root or no match.
   */
  public DElement getHead() {
      if (documentElement == null) {
          return null;
      }
      DNode child = documentElement.getFirstChildNode();
      while (child != null) {
          if (child.getNameId() == 41) {
              return (DElement)child;
          }
          
          child = child.next;
      }
      return null;
  }
  
  String getTarget() {
      return target;
  }
  
  void setTarget(String val) {
      target = val;
  }
  
  void setBaseURL(URL baseUrl) {
      if (baseUrl != null && baseUrl.getFile().indexOf('?') >= 0) {
          
              String path = baseUrl.toExternalForm();
                    path = path.substring(0, path.indexOf('?'));
              try {
              baseUrl = new URL(path);
          } catch (MalformedURLException serious) {
          }
          
      }
      this.baseUrl = baseUrl;
  }
    
  public URL resolveURL(String path) {
      URL resolved = null;
      URL base = getBaseURL();
      if (base == null) {
          base = Viewport.getContextViewBaseURL();
      }
      try {
         
          if (base != null) {
              resolved = new URL(base, path);
          } else {
              resolved = new URL(path);
          }
      } catch (MalformedURLException serious) {
        
      }
      return resolved;
  }

  /**
   * Both style sheet mutators need styleSheets, so they must not be called after dispose.
   */
  public void removeStyleSheet(DStyleSheet s) {
      styleSheets.removeSheet(s);
      modCount++;
  }


  public void addStyleSheet(DStyleSheet s) {
      styleSheets.addSheet(s);
      modCount++;
  }

  
  /**
   * Elements found by name in the all-elements list take precedence over DNode slots, but only
   * while a root element exists.
   */
  public Object getSlot(String name) {
    if (documentElement != null) {
      DAllList list = this.getAll();
      Node result = list.namedItem(name);
      if (result != null) {
        return result;
      }
    }
    return super.getSlot(name); 
  }

  String getHttpHeader(String nameHeader){
    // Reads the volatile field once into a local, so a reset that nulls the table between the
    // check and the lookup cannot cause a NullPointerException.
    Hashtable table = httpHeaders;
    if (table != null) {
        String header = (String)table.get(nameHeader);
        return header;
    }
    return null;
  }
    
   /**
    * Creates the table on first use; a later put with the same name replaces the earlier header.
    */
   void setHttpHeader(String name, String header) {
    if (httpHeaders == null) {
        httpHeaders = new Hashtable();
    }
    httpHeaders.put(name, header);
  }
  
    String getLocation() {
        if (pilot != null) {
            return pilot.getCurrentLocation();
        }
        return null;
    }
    
  /**
   * Created on first request and kept across reset, which only empties it; dispose drops it.
   */
  public DRange getSelection() {
      if (selection == null) {
          selection = createSelection();
      }
      return selection;
  }
  
  /**
   * One DAllList is cached per content; reset clears it so the next call builds a fresh list over
   * the new tree.
   */
  public DAllList getAll() {
    if (allElements == null) {
        allElements = new DAllList(this, true);
    }
    return allElements;
  }
  
  /**
   * Returns the larger of content and viewport height, for example content 300 and viewport 500
   * give 500; returns 0 without a view and assumes any view is a TheView.
   */
  public int getHeight() {
      TheView view = (TheView)getDefaultView();
      if (view == null) {
          return 0;
      }
      int height = view.getContentHeight();
      int count = view.getViewportHeight();
      return (height < count) ? count : height;
  }

  /**
   * Returns the larger of content and viewport width, as getHeight does for height.
   */
  public int getWidth() {
      TheView view = (TheView)getDefaultView();
      if (view == null) {
          return 0;
      }
      int width = view.getContentWidth();
      int count = view.getViewportWidth();
      return (width < count) ? count : width;
  }
      
/**
 * Takes the tag name first and the namespace name second, converts the namespace to an id, then
 * looks up the tag id within it; an unknown tag (negative id) returns null rather than throwing.
 */
public Element createElementWithNameSpace(String s, String s1) {
int nsid = Names.instance.getNamespace(s1);
int tagId = Names.instance.getTagId(nsid, s);
if (tagId < 0) {
 return null;
}
return newElement(tagId);
}

public AbstractView getDefaultView(){
  if (pilot != null) {
      return pilot.getView();
  }
  return null;
}   
            
public StyleSheetList getStyleSheets(){
  return styleSheets;
}              

/**
 * Unlike getElementById, this does not check for a root element and always delegates to the
 * all-elements list.
 */
public NodeList getElementsByName (String s){
  DAllList all = this.getAll();
  return all.getNodesByName(s);
}
 
public Element getElementById (String s){
    if (this.documentElement == null) {
        return null;
    }
  DAllList all = this.getAll();
  return all.getElementById(s);
}

/**
 * String.valueOf turns a null argument into the text "null" before the newline is appended.
 */
public void writeln(String str) {
	write(String.valueOf(str) + "\n");
}
  
/**
 * Forwards directly to the pilot, so a pilot must be set.
 */
public void write(String str) {
	pilot.writeContent(str);
}
  
public void close(){
}
  
public Object open(Object[] param) {
    	return null;
}

/**
 * Final, so subclasses change the behavior of both open forms by overriding open(Object[]).
 */
public final void open() {
    open(DynEnv.EMPTY_OBJECT_ARRAY);
}

        
/**
 * Keeps the name exactly as given, while the multi-byte flag is computed from the resolved name.
 */
void setDefaultCharset(String str) {
    defaultCharset=str;
    updateMultiByteFlag(str);
}

public String getDefaultCharset() {
    return defaultCharset;
}

/**
 * Reports "0" when no last-modified header was stored.
 */
public String getLastModified(){
    String header = getHttpHeader("_http_last-modified");
    if (header == null) {
        return "0";
    }
    return header;
} 

/**
 * Appends param to the stored cookie string unless the same text is already present as a whole
 * entry, then passes param to the network layer. For example, with "a=1; b=2" stored, "b=2"
 * matches the "; b=2" ending and returns early, while "c=3" yields "a=1; b=2; c=3". Matching is on
 * the full text, so "a=2" is appended next to "a=1" instead of replacing it.
 */
public void setCookie (String param){
	String sOldCookie = this.getCookie();

	// getCookie returns "" when nothing is stored; that case becomes null here so the stored value
	// is just param.
	if ((sOldCookie == null)||(sOldCookie.length()==0)) {
		sOldCookie = null;
	} else if (sOldCookie.equals(param)) { 
  	return; 
  }
  else if (sOldCookie.startsWith(param+";") || sOldCookie.indexOf("; "+param+";")>=0) {
  	return; 
  }
  else if (sOldCookie.endsWith("; "+param)) {
  	return; 
  }
  else sOldCookie += "; "+param;
	if (sOldCookie == null) {
		sOldCookie = param;
	}

  // The header is updated before the reflective call, so getCookie shows the new value even if
  // that call fails.
  setHttpHeader("_http_set-cookie",sOldCookie);
  try {
      Class[] args = new Class[2];
      args[0] = (urlClass == null) ? (urlClass  = loadClass("java.net.URL")): urlClass;
      args[1] = (stringClass == null) ? (stringClass  = loadClass("java.lang.String")): stringClass;
      // The networking class is loaded by name at run time; findMethod locates
      // hidden_addCookie(URL, String), which is invoked with no receiver, and any exception from
      // the lookup or the call is ignored.
      Class c = Class.forName("ice.net.HttpURLConnection");
      ClassLoadFallback.findMethod(c, "hidden_addCookie", args).invoke(null,
      new Object[]{getBaseURL(), param});
  } catch (Exception abc) {
  }
}

public String getCookie (){
    String header = getHttpHeader("_http_set-cookie");
    if (header == null) {
        return "";
    }
    return header;
}	
       
/**
 * Maps, forms, links and images are cached until reset; anchors, applets and getElementsByTagName
 * build a new DNodeList on every call.
 */
public HTMLCollection getMaps (){
    if (maps ==null) {
        maps = new DNodeList(this, "map");
    }
   return maps;
}

public HTMLCollection getAnchors (){
	return new DNodeList (this, "a", "name");
}

public HTMLCollection getForms (){
    if (forms == null) {
        forms = new DNodeList(this, "form");
    }
    return forms;
}
  
public HTMLCollection getLinks (){
    if (links== null) {
        links = new DNodeList(this, "_links_", "href");
    }
    return links;
}
  
public HTMLCollection getApplets (){
	return new DNodeList(this, "applet");
}
  
public HTMLCollection getImages (){
    if (images ==null) {
        images =new DNodeList(this, "img");
    }
	return images;
}

public void setBody (HTMLElement body){
}

/**
 * Returns the first direct child of the root whose name id is 13; getBody is final and delegates
 * here, so subclasses change body lookup by overriding this method.
 */
protected DElement getDocumentBody() {
    if (documentElement == null) {
        return null;
    }
    DNode child = documentElement.getFirstChildNode();
    while (child != null) {
        if (child.getNameId() == 13) {
            return (DElement)child;
        }
        
        child = child.next;
    }
    return null;
}

public final HTMLElement getBody(){
    return getDocumentBody();
}

/**
 * Returns the effective base URL as text, so it reflects the parent viewport's URL when this
 * document has none, and null when neither exists.
 */
public final String getURL() {
    URL url = getBaseURL();
    String text = null;
    if (url != null) {
        text = url.toString();
    }
    return text;
}

/**
 * The host part of the effective base URL, or null when there is none.
 */
public String getDomain(){
    URL url = getBaseURL();
    if (url != null) {
        return url.getHost();
    }
    return null;
}
 
/**
 * Uses the document's own base when set; otherwise asks the pilot's viewport for its parent's
 * base, so a top-level document with no base gives null. Needs a non-null pilot.
 */
public URL getBaseURL() {
    URL url = null;
    if (baseUrl == null) {
        Viewport port = pilot.getPilotViewport();
        if (port != null) {
            Viewport parent = port.getParent();
            if (parent != null) {
               url = parent.getBaseURL();
            }
        }
    } else {
        url = baseUrl;
    }
    return url;
                                                                         
}

/**
 * Reports an empty string, not null, when no referer header was stored.
 */
public String getReferrer (){
    String referrer = getHttpHeader("_http_referer");
    if (referrer == null) {
        referrer = "";
    }
    return referrer;                                                  
}

public void setTitle(String val) {
}
                                                                                                                                                                
/**
 * Finds the first child of the head with name id 86 and joins the node values of its direct
 * children, for example "Hello " and "World" become "Hello World"; with no head or no such child
 * the result is "".
 */
public String getTitle () {
    DNode head = getHead();
    if (head == null) {
      return "";
    }
    
    DNode child = head.getFirstChildNode();
    while (child != null) {
        if (child.getNameId() == 86) {
            child = child.getFirstChildNode();
            String ret = "";
            while (child != null) {
                ret += child.getNodeValue();
                child = child.next;
            }
            return ret;
        }
        child = child.next;
    }
    return "";
}

public NodeList getElementsByTagName (String param){
	return new DNodeList (this, param);
}

public EntityReference createEntityReference(String s){
    return null;
}

/**
 * Looks up the attribute id in the current mode's namespace; an unknown name returns null, not an
 * exception.
 */
public Attr createAttribute (String s){  
    int attrId = Names.instance.getAttrId(mode, s);
    if (attrId < 0) {
        return null;
    }
    return newAttribute(attrId);
}

public ProcessingInstruction createProcessingInstruction(String s, String s1){
    return null;
}

public CDATASection createCDATASection(String s){
    return null;
} 

public Comment createComment (String str){
    return null;
}
	
public final Text createTextNode(String param){
    return createText(param);
}

public DocumentFragment createDocumentFragment() {
    return null;
}

/**
 * Passes mode where createElementWithNameSpace passes a namespace id, so mode 2 and mode 0 can map
 * the same tag name to different ids, or to none.
 */
public Element createElement (String tagName){
     int tagId = Names.instance.getTagId(mode, tagName);
     if (tagId < 0) {
         return null;
     }
     return newElement(tagId);
}

  
/**
 * The document holds at most one child, its root element, so first and last child are the same
 * node.
 */
protected DNode getLastChildNode() {
    return documentElement;
}
  
protected DNode getFirstChildNode() {
    return documentElement;
}
  
public DElement getDocumentDElement (){
    return documentElement;
}
  
public Element getDocumentElement (){
	return getDocumentDElement();
}
  
public DOMImplementation getImplementation (){
  return DOM.getInstance();
}
  
public DocumentType getDoctype (){
    return null;
}

public short getNodeType(){
  return DOCUMENT_NODE;
}

public String getNodeName(){
  return "#document";	
}
  
/**
 * Only the root can be detached; any other node returns null and leaves the document unchanged.
 */
protected DNode unlinkChild(DNode param) {
  if (documentElement == param) {
      documentElement.setParent((DNode)null);
      documentElement = null;
      modCount++;
      return param;
  }
  return null;
}
  
/**
 * Accepts a node only when no root exists yet and the node is a DElement; otherwise returns null
 * without attaching it.
 */
protected DNode appendNode(DNode param) {
  if (documentElement != null) {
      return null;
  }
  if (!(param instanceof DElement)) {
      return null;
  }
  documentElement = (DElement)param;
  param.setParent(this);
  modCount++;
  return param;
}
  
protected DAttr newAttribute(int attrId) {
    return new DAttr(attrId);      
}

protected final DTextNode createText(String s) {
    return newTextNode(s, false);
}

protected DTextNode newTextNode(String text, boolean clean) {
    return new DTextNode(this, text, clean);
}

protected DTextNode newTextNode(char[] arr, int idx, int srcBegin, boolean clean) {
    return new DTextNode(this, arr, idx, srcBegin, clean);
}

/**
 * Picks a specialized element class for certain tag ids; ids 15 and 47 both build a DInputElement,
 * and every id not listed builds a plain DElement.
 */
protected DElement newElement(int tagId) {
  switch (tagId) {
      case 32:
          // A form element built with no pilot receives a null PilotContext.
          PilotContext context = null;
          if (pilot != null) {
              context = pilot.getPilotContext();
          }
          return new DFormElement(this, tagId, context);
      case 15:
          return new DInputElement(this, tagId);
      case 46:
          return new DImageElement(this, tagId);
      case 5:
          return new DAppletElement(this, tagId);
      case 71:
          return new DSelectElement(this, tagId);
      case 82:
          return new DTextAreaElement(this, tagId);
      case 63:
          return new DOptionElement(this, tagId);
      case 1:
          return new DAnchorElement(this, tagId);
      case 55:
          return new DMapElement(this, tagId);
      case 6:
          return new DAreaElement(this, tagId);
      case 47:
          return new DInputElement(this, tagId);
      case 45:
          return new DIFrameElement(this, tagId);
  }
  return new DElement(this, tagId);
}                                                     

/**
 * Recurses to the top before acting, so capture handlers run from the outermost ancestor inward;
 * recursion depth equals the node's depth in the tree.
 */
private void dispatchToAncestors(DNode node, DOMEvent event) {
    if (node == null) {
        return;
    }
    
    // A node with name id 55 climbs to the event's auxNode, when one is set, in place of its tree
    // parent.
    DNode parent = ((node.nameId == 55) && (event.auxNode != null)) ? event.auxNode : node.parent;
    
    dispatchToAncestors(parent, event);
    
    // Checked after the recursion returns, so once an outer node stops propagation no inner node
    // receives the capture call.
    if (event.propagationStopped) {
        return;
    }
    event.currentNode = node;
    node.dispatchCapture(event);
}


/**
 * Runs capture on the target's ancestors only, then bubbles from the target itself upward, and
 * finally hands the first link-type node on the path to the pilot.
 */
void dispatchEvent(DOMEvent event) {
    DNode current = event.target;
    if (current != null) {
        
        event.setEventPhase(Event.CAPTURING_PHASE);
        dispatchToAncestors(current.parent, event);
    }
    DNode link = null;
    while (current != null) {
        // A stopped event skips further bubble handlers, but the walk goes on so a link ancestor
        // can still be found for the default action.
        if (!event.propagationStopped) {
            event.currentNode = current;
            current.dispatchBubble(event);
        }
        
        // Load events reach only the target in the bubble pass; no ancestor sees them and no link
        // is recorded unless the target is one.
        if (event.typeId == DOMEvent.LOAD) {
            break;
        }
        // Only the first node with name id 1 or 55 is recorded; for 55 with an auxNode the walk
        // jumps to auxNode, as in the capture pass.
        if ((link == null) && ((current.nameId == 1) || (current.nameId == 55))) {
            link = current;
            if (current.nameId == 55 &&
                event.auxNode != null)
            {
                current = event.auxNode;
                continue;
            }
        }
        
        current = current.parent;
    }
    // The pilot receives the event with currentNode pointing at the link, and only when no handler
    // cancelled the default.
    if ((event.cancelDefault == false) && (link != null)) {
        ThePilot inst = pilot;
        if (inst != null) {
            event.currentNode = link;
            inst.handleLinkEvent(event);
        }
    }
}

/**
 * Dispatches the event, then runs the target's default action unless a listener or handler
 * cancelled it; this is how a click on a submit button submits its form.
 */
void propagateEvent(DOMEvent event) {
    dispatchEvent(event);
    if (!event.cancelDefault && event.target instanceof DElement) {
        ((DElement)event.target).handleEvent(event);
    }
}

/**
 * Dispatches only, without the target's default action that propagateEvent adds.
 */
public void createDOMEventAndProcess(int kind, DNode target) {
   
    DOMUIEvent event = new DOMUIEvent(kind, target, null);
    dispatchEvent(event);
}

public DOMEvent createDOMEvent(int kind) {
    return new DOMUIEvent(kind);
}

public Event createEvent(String type) {
      return new DOMUIEvent(type);
}
                                                                                                                                                                            
DRange createSelection() {
    return new DRange(this);
}

public final Viewport getDocumentVieport(){
    return pilot.getPilotViewport();
}

/**
 * Clears per-content state while keeping the pilot, the style sheet collection object and the
 * selection object for reuse. alinkColor, vlinkColor, defaultCharset and the multi-byte flag carry
 * over, since only linkColor is cleared. The root is disposed before the reference is dropped, and
 * the pilot restores its listeners last.
 */
protected void reset() {
    unlinkAllSlots();
    target = "_self";
    httpHeaders = null;
    DNode elem = documentElement;
    if (elem != null) {
       elem.dispose();
    }
    building = false;
    styleSheets.clearSheets();
    if (selection != null) {
        selection.empty();
    }
    documentElement = null;
    building = false;
    linkColor = null;
    modCount = 0;
    allElements = null;
    images = null;
    forms = null;
    links = null;
    maps = null;
    if (pilot != null) {
        pilot.restoreListeners();
    }
}

/**
 * true selects namespace mode 2 and false mode 0; the value affects every later createElement and
 * createAttribute.
 */
void setDocumentMode(boolean mode) {
   if (mode) {
       this.mode = 2;
   } else{
       this.mode = 0;
   }
}

protected void setPilot(ThePilot instance) {
       pilot = instance;
   }
   
/**
 * Calls reset first, because reset still needs styleSheets and pilot; afterwards those fields are
 * null, so the style sheet methods, write and getBaseURL would throw.
 */
public void dispose() {
    reset();
    selection = null;
    styleSheets = null;
    pilot = null;
}

// DOM Level 3 members of org.w3c.dom.Document.
public Node adoptNode(Node source) {
    return null;
}

public DOMConfiguration getDomConfig() {
    return null;
}

/**
 * Same value as getURL, so it follows the parent viewport when the document has no base.
 */
public String getDocumentURI() {
    return getURL();
}

public void setDocumentURI(String documentURI) {
}

/**
 * Returns the charset name exactly as set, not the resolved name.
 */
public String getInputEncoding() {
    return getDefaultCharset();
}

public String getXmlEncoding() {
    return null;
}

public boolean getXmlStandalone() {
    return false;
}

public void setXmlStandalone(boolean xmlStandalone) {
}

public String getXmlVersion() {
    return null;
}

public void setXmlVersion(String xmlVersion) {
}

public boolean getStrictErrorChecking() {
    return false;
}

public void setStrictErrorChecking(boolean strictErrorChecking) {
}

public void normalizeDocument() {
    normalize();
}

/**
 * The only DOM Level 3 member here that throws; the others return fixed values, delegate, or do
 * nothing.
 */
public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
}

public void setTextContent(String textContent) {
}

public Object javaReflectionTarget() {
    return null;
}

/**
 * The mode argument overrides the initial 2 through setDocumentMode; doc points at this so
 * inherited node code finds the owning document.
 */
protected DDocument (boolean mode) {     
  super (null, 0);
  this.target = "_self";
  this.mode = 2;
  doc = this;
  building = false;
  modCount = 0;
  multiByteEncoding = false;
  
  setDocumentMode(mode);
  styleSheets = new StyleSheetCollection();
}  

}
