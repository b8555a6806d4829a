/*
 * Holds a text node's characters in chars and, after every change, recomputes wordOffsets and
 * wordCount, the positions where the text may wrap. In newlineMode only line breaks are recorded;
 * otherwise word starts come either from a BreakIterator, when useWordBreaks is set from the
 * document's multi-byte encoding, or from splitting on spaces and newlines, with line breaks
 * stored as negative offsets. setData is the common write path: it replaces chars, recomputes
 * offsets and bumps the document's modCount. Script access maps names through lookupId, whose flag
 * bits separate properties, getters, setters and method calls.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements Text, CharacterData {

   public String toString() {
      return getData();
   }
   
   /**
    * The text itself; getData and getNodeValue build a new String from it on each call.
    */
   char chars[];
   /**
    * A negative entry -n marks a line break with the next line starting at n, a positive one a
    * word start.
    */
   int[] wordOffsets;
   /**
    * Number of slots in wordOffsets.
    */
   int wordCount;
   
   /**
    * Only the char-array constructor sets this, from the document's encoding; nodes built from a
    * String keep false.
    */
   private boolean useWordBreaks;
   
   private boolean newlineMode = false;

   public String getData() {
      return new String(chars);
   }

   public String getNodeName() {
      return "#text";
   }

   public short getNodeType() {
      return Node.TEXT_NODE;
   }

   public String getNodeValue() {
      return new String(chars);
   }
   
   /**
    * appendData, insertData, normalize and replaceWholeText all write through here, so offsets are
    * recomputed and modCount bumped once per change.
    */
   public void setData(String value) {
      chars = value.toCharArray();
      computeOffsets();
      doc.modCount++;
   }

   DTextNode(DDocument d, String value, boolean newlineMode) {
      // Every DTextNode is built with name id 92; normalize tests nameId against it to find text
      // siblings.
      super(d, 92);
      this.newlineMode = newlineMode;
      chars = value.toCharArray();
      computeOffsets();
   }
   
   DTextNode(DDocument d, char[] data, int s, int e, boolean newlineMode) {
      super(d, 92);
      this.newlineMode = newlineMode;
      // Copies e chars starting at s, so e is used as a count.
      chars = new char[e];
      System.arraycopy(data, s, chars, 0, e);
       useWordBreaks = d.isMultiByteEncoding();
      computeOffsets();
      
      
   }
   

   /**
    * Counts UTF-16 chars in chars.
    */
   public int getLength() {
      return chars.length;
   }

   public void appendData(String text) {
      // String.valueOf turns a null argument into the text "null".
      setData(getData().concat(String.valueOf(text)));
   }

   public String substringData(int offset, int length) {
      // An out-of-range offset or length throws IndexOutOfBoundsException from the String
      // constructor.
      return new String(chars, offset, length);
   }

   public void deleteData(int offset, int length) {
      
   }

   public void insertData(int offset, String text) {
     String orig = getData();
     // offset must lie in 0..length, or substring throws StringIndexOutOfBoundsException.
     setData(orig.substring(0, offset) + text + orig.substring(offset));
   }

   public void replaceData(int offset, int count, String replacement) {
   }

   public Text splitText(int offset) {
      return null;
   }

   public Node cloneNode(boolean deep) {
      // The copy uses the char-array constructor, so its useWordBreaks comes from the document's
      // encoding, not from this node.
      return new DTextNode(doc, chars, 0, chars.length, newlineMode);
   }
   
   // merges following text nodes of the same mode into this one
   public void normalize() {
      // Joins each following sibling with nameId 92 and the same newlineMode, unlinking it from
      // the parent, and stops at the first sibling that differs; for "a", "b", "c" this node
      // becomes "abc" and two nodes go. The single setData at the end recomputes offsets and bumps
      // modCount once.
      if(next != null && next.nameId == 92) {
        DTextNode n = (DTextNode)next;
        if(newlineMode == n.newlineMode) {
    	  StringBuffer join = new StringBuffer();
          synchronized (join) {
		    join.append(chars);
			  
			  do {
			    join.append(n.chars);
			      parent.unlinkChild(n);
			      // After unlinking, next already points to the sibling after the removed node.
			      if(next != null && next.nameId == 92) {
                                      n = (DTextNode)next;
                                      if(newlineMode != n.newlineMode) break;
			      } else break;
			  } while(true);
			  setData(join.toString());
	      }
        }
      }
   }
   
   /**
    * Text nodes have no children, so the child accessors and mutators here return null.
    */
   protected DNode getFirstChildNode() {
      return null;
   }

   protected DNode getLastChildNode() {
      return null;
   }

   protected DNode unlinkChild(DNode n) {
      return null;
   }
   
   protected DNode appendNode(DNode newNode) {
      return null;
   }
   
   
   boolean hasSingleSpace() { 
      // True only for text consisting of exactly one space character.
      return chars.length == 1 && chars[0] == 32;
   }
   
   // splits the text into words; negative offsets mark line breaks
   private  void computeWordOffsets(){
      // The first pass sizes wordOffsets, the second fills it. Without word breaks each space or
      // newline counts one; for "ab cd\nef" that is 2, filled with 3, the start of "cd", then -6
      // for the line after the newline.
      wordCount = 0;
      BreakIterator b = BreakIterator.getWordInstance(Locale.getDefault());
      
      // (1) calculate break element count
      if(useWordBreaks) {
            b.setText(new String(chars));
            b.first();
            int last = 0;
            while ((last = b.next())!= -1)
                wordCount++;
          // The iterator's last boundary is the end of the text, which is not a break inside it.
          if(wordCount > 0) wordCount--; // last iteration ends at the text length
      } else {
        // whitespace
          for(int i = 0; i < chars.length; i++) {
              if(chars[i] == ' ' || chars[i] == '\n') wordCount++;
          }
      }
      
      // (2) fill offsets
      wordOffsets = new int[wordCount];
      int len = 1;
      int next = 0;
      int offsetCount = 0;
      int firstSpace = 0;
      
      b.setText(new String(chars));
        // In split mode next scans to the next space or newline; a newline stores the negated
        // position after it, which is never 0, so the sign always marks a line break; a run of
        // spaces is skipped and the first char after it stored.
        while(next < chars.length)
         {
            if(useWordBreaks) {
                next = b.next();
                if(next == -1) return;
            }    
            else // word-by-word
                while((next < chars.length) && ((chars[next] != ' ') && (chars[next] != '\n')) ) next++;
            
            if(next >= chars.length) break;
              
            if(chars[next] == '\n') {
               next++;
               wordOffsets[offsetCount++] = - next;
                continue;
            }
            
            while((next < chars.length) && chars[next] == ' ') next++;
            wordOffsets[offsetCount++] = next;
      }
   }

   /**
    * Stores -(i + 1) for each newline at i, the same negative form as word mode; "a\nb\n" gives -2
    * and -4.
    */
   private void computeLineOffsets(){
        wordCount = 0;
        for(int i = 0; i < chars.length; i++) {
            if(chars[i] == '\n') wordCount++;
        }
        wordOffsets = new int[wordCount];
        int next = 0;
        for(int i = 0; i < chars.length; i++) {
            if(chars[i] == '\n') {
                wordOffsets[next++] = -i-1;
            }
        }
   }
   
    /**
     * Called by both constructors and setData, so the offsets always match chars.
     */
    private void computeOffsets() {
       if(newlineMode) 
           computeLineOffsets();
       else
           computeWordOffsets();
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
   private static final int DATA_ID = 1;
   /**
    * Slot ids shared by the data and length properties and their get and set methods.
    */
   private static final int LENGTH_ID = 2;

   /**
    * Method ids reuse the slot ids' values, so the flag bit must be stripped before a switch.
    */
   private static final int APPEND_DATA_ID = 1;
   private static final int DELETE_DATA_ID = 2;
   private static final int INSERT_DATA_ID = 3;
   private static final int REPLACE_DATA_ID = 4;
   private static final int SPLIT_TEXT_ID = 5;
   private static final int SUBSTRING_DATA_ID = 6;

   /**
    * Chooses by length and then one or two characters, then requires an exact match, else 0.
    * "splitText", "getLength" and "setLength" are all nine chars; the second letter parts
    * splitText from setLength, giving 1 << 14 | 5, which is 16389.
    */
   private static int lookupId(String name) {
      int methodId = 0;
      String keyword = null;

      switch (name.length()) {
          case 4:
              keyword = "data";
              methodId = 1 << 15 | DATA_ID;
              break;
          case 6:
              keyword = "length";
              methodId = 1 << 15 | LENGTH_ID;
              break;
          case 7:
              switch (name.charAt(0)) {
                  case 'g':
                      keyword = "getData";
                      methodId = 1 << 13 | DATA_ID;
                      break;
                  case 's':
                      keyword = "setData";
                      methodId = 1 << 12 | DATA_ID;
                      break;
              }
              break;
          case 9:
              switch (name.charAt(0)) {
                  case 'g':
                      keyword = "getLength";
                      methodId = 1 << 13 | LENGTH_ID;
                      break;
                  case 's':
                      switch (name.charAt(1)) {
                          case 'e':
                              keyword = "setLength";
                              methodId = 1 << 12 | LENGTH_ID;
                              break;
                          case 'p':
                              keyword = "splitText";
                              methodId = 1 << 14 | SPLIT_TEXT_ID;
                              break;
                      }
                      break;
              }
              break;
          case 10:
              switch (name.charAt(0)) {
                  case 'a':
                      keyword = "appendData";
                      methodId = 1 << 14 | APPEND_DATA_ID;
                      break;
                  case 'd':
                      keyword = "deleteData";
                      methodId = 1 << 14 | DELETE_DATA_ID;
                      break;
                  case 'i':
                      keyword = "insertData";
                      methodId = 1 << 14 | INSERT_DATA_ID;
                      break;
              }
              break;
          case 11:
              keyword = "replaceData";
              methodId = 1 << 14 | REPLACE_DATA_ID;
              break;
          case 13:
              keyword = "substringData";
              methodId = 1 << 14 | SUBSTRING_DATA_ID;
              break;
      }
      return keyword != null && keyword.equals(name) ? methodId : 0;
   }

   /**
    * Void methods end in VOID_MARK; splitText and substringData return their results.
    */
   private Object invokeMethod(int methodId, Object[] args, DynEnv e) {
      switch(methodId) {
         case APPEND_DATA_ID:
            appendData(e.toStr(args[0]));
            break;
         case DELETE_DATA_ID:
            deleteData(e.toInt(args[0]), e.toInt(args[1]));
            break;
         case INSERT_DATA_ID:
            insertData(e.toInt(args[0]), e.toStr(args[1]));
            break;
         case REPLACE_DATA_ID:
            replaceData(e.toInt(args[0]), e.toInt(args[1]), e.toStr(args[2]));
            break;
         case SPLIT_TEXT_ID:
            return splitText(e.toInt(args[0]));
         case SUBSTRING_DATA_ID:
            return substringData(e.toInt(args[0]), e.toInt(args[1]));
      }
      return DynamicObject.VOID_MARK;
   }

   /**
    * Assigning data goes through setData; assigning length is accepted and ignored. Both return 1,
    * any other id 2.
    */
   private int setDynamicProperty(int slotNo, Object value, DynEnv e) {
      switch(slotNo) {
         case DATA_ID:
            setData(e.toStr(value));
            return 1;
         case LENGTH_ID:
            return 1;
      }
      return 2;
   }

   private Object getDynamicProperty(int slotNo) {
      switch(slotNo) {
         case DATA_ID:
            return getData();
         case LENGTH_ID:
            // The int is wrapped by DynEnv for the script engine.
            return DynEnv.wrapInt(getLength());
      }
      return null;
   }

   public int setDynamicValue(String name, Object newValue, DynEnv e) {
      int slotNo = lookupId(name);

      // Method and accessor names are refused with 2 before the property check.
      if((slotNo & (7 << 12)) != 0)
         return 2;

      if((slotNo & (1 << 15)) != 0)
         return setDynamicProperty(slotNo & ~(1 << 15), newValue, e);

      return super.setDynamicValue(name, newValue, e);
   }

   public Object getDynamicValue(String name) {
      int slotNo = lookupId(name);

      // Method names yield METHOD_MARK so the script engine treats them as callable.
      if((slotNo & (7 << 12)) != 0)
         return DynamicObject.METHOD_MARK;

      if((slotNo & (1 << 15)) != 0)
         return getDynamicProperty(slotNo & ~(1 << 15));

      return super.getDynamicValue(name);
   }

   /**
    * Tested from bit 14 down: calls, then getters through getDynamicProperty, then setters, whose
    * setDynamicProperty result is dropped for VOID_MARK.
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

  public Object javaReflectionTarget() {
   return null;
  }
  boolean isWordBreakMode() {
     return useWordBreaks;
  }

  // DOM Level 3 members of org.w3c.dom.Text.
  public String getWholeText() {
     // Returns only this node's text; adjacent text siblings are not joined.
     return getData();
  }

  public boolean isElementContentWhitespace() {
     return false;
  }

  /**
   * Replaces only this node's data and returns this node.
   */
  public Text replaceWholeText(String content) {
     setData(content);
     return this;
  }
}
