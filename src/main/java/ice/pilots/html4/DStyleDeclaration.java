/*
 * Holds one CSS declaration block, either an element's inline style or a rule's body, as a singly
 * linked list of CssValue nodes headed by properties, with length kept equal to the node count.
 * The text and property setters parse input into nodes and merge them by kind through
 * insertProperty, and removeProperty unlinks one. Each change that reaches the end of its path
 * calls markModified, which bumps the element's document modCount or passes the change up to the
 * parent rule. Script access runs through lookupId, whose flag bits route names to properties or
 * methods, while setSlot and getItemByName treat other names as camel-case CSS property names
 * rewritten by toCssName.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class DStyleDeclaration extends DynamicList implements CSSStyleDeclaration {
   /**
    * Head of the declaration chain, or null when the block is empty; each node's kind is a
    * KeywordNames property id.
    */
   CssValue properties;
   /**
    * Count of nodes reachable from properties; each mutator adjusts or recounts it, so getLength
    * needs no walk.
    */
   private int length = 0;
   private DElement element;
   private DCSSRule parentRule;
   
   /**
    * Needs element or parentRule to be non-null: with no element the call goes straight to
    * parentRule.
    */
   final void markModified() {
      if(element != null)
         element.doc.modCount++;
      else
         parentRule.markModified();
   }
   
   /**
    * Each node is written as name, colon, value and a trailing "; ", the last one included, so a
    * list holding color and margin gives "color: red; margin: 0; " and an empty list gives "".
    */
   public String getCssText() {
      StringBuffer buff = new StringBuffer();
      for(CssValue x = properties; x != null; x = x.next) {
         String name = KeywordNames.getName(x.kind);
         buff.append(name);
         buff.append(": ");
         buff.append(x.toString());
         buff.append("; ");
      }
      return buff.toString(); 
   }

   /**
    * The parsed declarations replace the current ones; null clears them (the style attribute
    * was removed).
    */
   public void setCssText(String value) {
      DeclarationCollector declCollector = new DeclarationCollector();
      
      if(value != null) {
      CssParser parser = new CssParser();
      parser.setLexCallback(declCollector);
      parser.parseInlineDeclaration(value);
      }
      
      // setProperties recounts length from whatever chain the collector returns, so the new list
      // may have any size.
      CssValue css = declCollector.getDeclarations();
      setProperties(css);
      markModified();
   }
   
   /**
    * Gives null both for a name KeywordNames does not know and for a known property absent from
    * the list.
    */
   public String getPropertyValue(String property) {
      CssValue css = findProperty(property);
      return css == null ? null : css.toString();
   }
   
   /**
    * Linear walk that returns the first node with this kind.
    */
   private CssValue findNode(int propertyId) {
      for(CssValue theNode = properties; theNode != null; theNode = theNode.next)
        if(theNode.kind == propertyId)
          return theNode;
      return null; 
   }
   
   private CssValue findProperty(String name) {
     int propertyId = KeywordNames.getId(name);
     if(propertyId < 0) 
        return null;
      
      return findNode(propertyId);
   }


   public CSSValue getPropertyCSSValue(String property) {
      return null;
   }
   
   /**
    * Packs the node's text, its code boxed as an Integer and its raw value into a three-element
    * array, or returns null when the property is unknown or unset.
    */
   protected Object[] getPropertyData(String name) {
      CssValue css = findProperty(name);
      Object[] array = null;
      if(css != null) {
          array = new Object[] {css.toString(),  new Integer(css.code),  css.value };
      }
      return array;
   }
   
   /**
    * The named property must already be in the list, since the found node is written without a
    * null check; length and modCount are left unchanged.
    */
   protected void setPropertyData(String name, Object data, int code) {
      CssValue css = findProperty(name);
      css.value = data;
      css.code = code;
      
   }

   /**
    * Returns the given name when a node was unlinked and "" when the list is empty, the name is
    * unknown or no node has that kind; only the first matching node is removed.
    */
   public String removeProperty(String property) {
      if(properties == null)
         return "";
      char[] arr = property.toCharArray();
      int kwNameId = KeywordNames.getIdFromChars(arr, 0, arr.length);
      if(kwNameId < 0)
         return "";
      
      CssValue node = properties;
      
      // first in list
      if(node.kind == kwNameId) {
          properties = node.next;
          // Clearing the detached node's next keeps it from still pointing into the live chain.
          node.next = null;
          length--;
          markModified();
          return property;
      }
      
      // node trails one step behind, so a match can be unlinked by relinking node.next past it.
      for(; node.next != null; node = node.next) {
          if(node.next.kind == kwNameId) {
             CssValue delete = node.next;
             
             node.next = delete.next;
             delete.next = null;
             
             length--;
             markModified();
             return property; 
          }
      }
      return "";
   }

   public String getPropertyPriority(String property) {
     return "";
   }

   public void setProperty(String property, String value, String priority) {
      applyProperty(property, value, priority);
   }
   
   /**
    * Returns false only when the declaration does not parse, leaving the list untouched, which
    * setSlot uses to fall back; a null or empty value removes the property and counts as success.
    * The priority argument is not used.
    */
   boolean applyProperty(String property, String value, String priority) {
   if(value == null || value.length() == 0) {
      removeProperty(property);
      return true;
   }

      // Name and value are copied into one buffer so the parser sees them side by side: for
      // "color" and "red" the buffer is "colorred", the name spans 0 to 5 and the value starts at
      // 5 with length 3.
      int propNameEnd = property.length();
      char[] buff = new char[propNameEnd + value.length()];
      property.getChars(0, propNameEnd, buff, 0);
      value.getChars(0, value.length(), buff, propNameEnd);
      
      CssValue prop = KeywordNames.parseDeclaration(buff, 0, propNameEnd, propNameEnd, buff.length - propNameEnd);
      if(prop == null)
         return false;
      
      // A shorthand may yield a chain of nodes, which insertProperty merges one at a time.
      insertProperty(prop);
      
      if(element != null) {// check if the current view wants to handle the change
          TheView view = (TheView)element.doc.getDefaultView();
          if(view!=null) {
             // When the view reports it handled the change, the method returns before
             // markModified, so the document's modCount is not bumped.
             boolean stop = view.handleStyleChange(this.element, prop);
             if(stop)
                return true;
          }
      }
      
      markModified();
      return true;
   }

   /**
    * Walks the chain counting index down, so each call is linear; an index at or past length, or a
    * negative one, gives null.
    */
   public String item(int index) {
      for(CssValue x = properties; x != null; x = x.next) {
         if(index == 0)
            return KeywordNames.getName(x.kind);
         index--;
      }
      return null;
   }
   
   protected Object getItemAt(int index) {
      return item(index);
   }

   public int getLength() {
      return length;
   }

   public CSSRule getParentRule() {
      return parentRule;
   }

   /**
    * Takes the chain as given, without merging duplicate kinds, and counts its nodes into length.
    */
   void setProperties(CssValue list) {
      properties = list;
      length = 0;
      
      while(list != null) {
         length++;
         list = list.next;
      }
   }

   private void appendProperty(CssValue newProperty) {
      if(properties == null) 
          properties = newProperty;
      else {
         CssValue node = properties;
         while(node.next != null)
            node = node.next;
         node.next = newProperty;
      }
      CssValue next = newProperty;
      while(next != null) {
         length++;
         next = next.next;
      }
   }
   
   /**
    * When the kind already exists, only code and value are copied and length is unchanged.
    * Otherwise the node goes at the tail and is counted. A shorthand's chain is inserted one
    * longhand at a time.
    */
   private void insertProperty(CssValue newProperty) {
      // A chained node is split from its successors and each part inserted separately, so every
      // kind can merge with an existing node.
      if(newProperty.next != null) {
         CssValue rest = newProperty.next;
         newProperty.next = null;
         insertProperty(newProperty);
         insertProperty(rest);
         return;
      }
      if(properties == null)
          properties = newProperty;
      else {
         CssValue node = properties;
         // Stops on the matching node, or on the tail so the new node can be linked after it.
         while(node != null) {
            if(node.kind == newProperty.kind) {
               node.code = newProperty.code;
               node.value = newProperty.value;
               return;
            } else {
               if(node.next == null)
                  break;
               node = node.next;
           }
         }
         node.next = newProperty;
      }
      // newProperty.next is null here, so this adds exactly one to length.
      CssValue next = newProperty;
      while(next != null) {
         length++;
         next = next.next;
      }
   }
   
   
/// SCRIPTING SUPPORT
   /*  
      RULES: 
      (1 << 12)    setter method
      (1 << 13)    getter method
      (1 << 14)    method call
      (1 << 15)    property
      remaining lower 12 bits specify the id
  */
  private static final int GET_CSS_TEXT_ID = 1;
  /**
   * Slot ids for cssText (1) and parentRule (2), used both for the properties and for their get
   * and set methods.
   */
  private static final int GET_PARENT_RULE_ID = 2;
  
  /**
   * Method ids reuse the values 1 and 2 of the slot ids, so the flag bit must be stripped before
   * either switch is chosen.
   */
  private static final int GET_VALUE_ID = 1;
  private static final int GET_CSS_VALUE_ID = 2;
  private static final int REMOVE_PROPERTY_ID = 3;
  private static final int GET_PRIORITY_ID = 4;
  private static final int SET_PROPERTY_ID = 5;
  
  /**
   * Picks a candidate by name length and one character, then requires an exact match, returning 0
   * for anything else. For "setCssText" the length is 10 and the first letter 's', giving 1 << 12
   * | 1, which is 4097.
   */
  private static int lookupId(String name) {
     int methodId = 0;
     String keyword = null;
     
     switch (name.length()) {
         case 7:
             keyword = "cssText"; 
             methodId = 1 << 15 | GET_CSS_TEXT_ID; 
             break;
         case 10:
             switch (name.charAt(0)) {
                 case 'p':
                     keyword = "parentRule"; 
                     methodId = 1 << 15 | GET_PARENT_RULE_ID; 
                     break;
                 case 'g':
                     keyword = "getCssText"; 
                     methodId = 1 << 13 | GET_CSS_TEXT_ID; 
                     break;
                 case 's':
                     keyword = "setCssText"; 
                     methodId = 1 << 12 | GET_CSS_TEXT_ID; 
                     break;
             }
             break;
         case 16:
             keyword = "getPropertyValue"; 
             methodId = 1 << 14 | GET_VALUE_ID; 
             break;
         case 11:
             keyword = "setProperty"; 
             methodId = 1 << 14 | SET_PROPERTY_ID; 
             break;
         case 14:
             keyword = "removeProperty"; 
             methodId = 1 << 14 | REMOVE_PROPERTY_ID; 
             break;
         case 13:
             switch (name.charAt(0)) {
                 case 'g':
                     keyword = "getParentRule"; 
                     methodId = 1 << 13 | GET_PARENT_RULE_ID; 
                     break;
                 case 's':
                     keyword = "setParentRule"; 
                     methodId = 1 << 12 | GET_PARENT_RULE_ID; 
                     break;
             }
             break;
             
         case 19:
             // Both candidates start with "getProperty", eleven chars, so index 11 is the first
             // letter that differs.
             switch (name.charAt(11)) {
                 case 'C':
                     keyword = "getPropertyCSSValue"; 
                     methodId = 1 << 14 | GET_CSS_VALUE_ID; 
                     break;
                 case 'P':
                     keyword = "getPropertyPriority"; 
                     methodId = 1 << 14 | GET_PRIORITY_ID; 
                     break;
             }
             break;
             
     }
     return keyword != null && keyword.equals(name) ? methodId : 0;
  }
  
  /**
   * methodId arrives with its flag bit removed; setProperty yields VOID_MARK, the others return
   * their string or null.
   */
  private Object invokeMethod(int methodId, Object[] args, DynEnv e) {
     switch(methodId) {
        case  GET_CSS_VALUE_ID :
           return getPropertyCSSValue(e.toStr(args[0]));
        case  GET_VALUE_ID :
           return getPropertyValue(e.toStr(args[0]));
        case  REMOVE_PROPERTY_ID :
           return removeProperty(e.toStr(args[0]));
        case  GET_PRIORITY_ID :
           return getPropertyPriority(e.toStr(args[0]));
        case  SET_PROPERTY_ID :
           this.setProperty(e.toStr(args[0]), e.toStr(args[1]), e.toStr(args[2]));
     }
     return DynamicObject.VOID_MARK;
  }
  
  /**
   * Any id other than the two slots gives null.
   */
  private Object getDynamicProperty(int slotNo) {
     switch(slotNo) {
        case  GET_PARENT_RULE_ID :
           return getParentRule();
           
        case  GET_CSS_TEXT_ID :
           return getCssText();
           
     }
     return null;
  }
  
  private int setDynamicProperty(int slotNo, Object value, DynEnv e) {
     // all properties are read-only
     return 2;
  }
  
  /**
   * Method names, with any of bits 12 to 14 set, are refused with 2, and property names reach
   * setDynamicProperty, which also returns 2, so cssText and parentRule are not assigned here;
   * unknown names go to the superclass.
   */
  public int setDynamicValue(String name, Object newValue, DynEnv e) {
    int slotNo = lookupId(name);
    
    if((slotNo & (7 << 12)) != 0)
       return 2;
    
    if((slotNo & (1 << 15)) != 0)
       return setDynamicProperty(slotNo & ~(1 << 15), newValue, e);
       
    return super.setDynamicValue(name, newValue, e);
  }
  
  /**
   * Method names yield METHOD_MARK so the script engine treats them as callable rather than
   * reading a value.
   */
  public Object getDynamicValue(String name) {
     int slotNo = lookupId(name);
     
     if((slotNo & (7 << 12)) != 0)
       return DynamicObject.METHOD_MARK;
     
     if((slotNo & (1 << 15)) != 0)
       return getDynamicProperty(slotNo & ~(1 << 15));
       
     return super.getDynamicValue(name);
  }
  
  /**
   * Bits are tested from 14 down: method calls, then getters, which share getDynamicProperty with
   * the properties, then setters, which hand args[0] to setDynamicProperty and return VOID_MARK
   * whatever it returns.
   */
  public Object execDynamicMethod(String name, Object[] args, DynEnv e) {
     int slotNo = lookupId(name);
     
     if((slotNo & (1 << 14)) != 0)
       return invokeMethod(slotNo & ~(1 << 14), args, e);
     
     if((slotNo & (1 << 13)) != 0)
       return getDynamicProperty(slotNo & ~(1 << 13));
     
     if((slotNo & (1 << 12)) != 0) {
       setDynamicProperty(slotNo & ~(1 << 12), args[0], e);
       return DynamicObject.VOID_MARK;
     }
     
     return super.execDynamicMethod(name, args, e);
  }

    public String toString() {
        return "CssStyleDeclaration";
    }

    /**
     * Any other script property is taken as a style property, so fontSize = "12px" becomes a
     * font-size declaration with no priority; only a value that fails to parse falls back to the
     * superclass slot.
     */
    public void setSlot(String slot, Object value, DynEnv e) {
        
        if(applyProperty(toCssName(slot), e.toStr(value), ""))
            ;
        else
            super.setSlot(slot, value, e);
   }
    
  
   /**
    * Returns null for a name that is no known property and "" for a known one that is not set, so
    * scripts read unset properties as empty text.
    */
   protected Object getItemByName(String name) {
      name = toCssName(name);
      char[] buff = name.toCharArray();
      int kwNameId = KeywordNames.getId(name);
      if(kwNameId < 0)
         return null;
      
      CssValue theNode = findNode(kwNameId);
      String text = theNode == null ? "" : theNode.toString();
      return text; 
   }
   
    // converts a script name like "fontSize" to a CSS name like "font-size"
    private String toCssName(String name) {
        // Names with no ASCII capital come back unchanged. Otherwise each capital becomes a hyphen
        // plus its lowercase letter, except at output position 0; a leading "pixel" before the
        // first capital is dropped, so "pixelWidth" gives "width". A buffer twice the length fits
        // a hyphen before every char.
        int len = name.length();
        int i;
        for(i = 0; i != len; ++i) {
            char c = name.charAt(i);
            if('A' <= c && c <= 'Z')
                break;
        }
        if(i != len) {
            char[] buf = new char[len * 2];
            int j = 0;
            if(!(i == 5 && name.regionMatches(0, "pixel", 0, 5))) {
                name.getChars(0, i, buf, 0);
                j = i;
            }
            for(; i != len; ++i) {
                int c = name.charAt(i);
                if('A' <= c && c <= 'Z') {
                    if(j != 0)
                        buf[j++] = '-';
                    // Adding 32 lowercases an ASCII capital, which the range check above
                    // guarantees.
                    c = c + 32;
                }
                buf[j++] = (char)c;
            }
            name = new String(buf, 0, j);
        }
        return name;
    }
   
   /**
    * styleFor is null for a rule's declarations; then parent must be set for markModified to work.
    */
   protected DStyleDeclaration(DCSSRule parent, DElement styleFor) {
      this.element = styleFor;
      parentRule = parent;
   }
}
