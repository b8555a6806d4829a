/*
 * Keeps one CSS style sheet's title, href, media list, rule list and disabled flag, plus its links
 * to the node, parent sheet or rule that owns it. Rule edits go straight to the DRuleList made in
 * the constructor, while setDisabled reports its change through markModified.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements CSSStyleSheet, StyleSheet {
   private boolean disabled = false;
   private String title;
   private String href;
   private DStyleSheet parentStyleSheet;
   private DNode ownerNode;
   private DCSSRule ownerRule;
   private DRuleList rules;
   DMediaList media;
   int index;
   
   /**
    * Reports to the first owner present: the owner node's document, then the parent sheet, then
    * the owner rule; with none set the change is not counted.
    */
   final void markModified() {
      if(ownerNode != null)
         ownerNode.getOwnerDDocument().modCount++;
      else if(parentStyleSheet != null)
          parentStyleSheet.markModified();
      else if(ownerRule != null)
          ownerRule.markModified();
   }
   
   public CSSRuleList getRules() {
      return rules;
   }

   /**
    * Neither rule edit calls markModified here.
    */
   public void deleteRule(int index) {
     rules.deleteRule(index);
   }

   public int insertRule(String css, int index) { 
     return rules.insertRule(css, index);
   }

   protected DRuleList getRuleList() {
      return rules;
   }
   
   /**
    * Same list as getRules and getRuleList.
    */
   public final CSSRuleList getCssRules() {
      return rules;
   }

   public CSSRule getOwnerRule() {
      return ownerRule;
   }

   public MediaList getMedia() {
      return media;
   }

   void setTitle(String title) {
      this.title = title;
   }
   
   public String getTitle() {
      return title;
   }

   void setHref(String href) {
      this.href = href;
   }
   
   public String getHref() {
      return href;
   }

   public StyleSheet getParentStyleSheet() {
      return parentStyleSheet;
   }

   public Node getOwnerNode() {
      return ownerNode;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
      markModified();
   }

   public boolean getDisabled() {
      return this.disabled;
   }

   public String getType() {
      return "text/css";
   }
   
   /**
    * ownerDocument is stored as the owner node; the media and rule lists start empty and belong to
    * this sheet.
    */
   protected DStyleSheet(int index, DNode ownerDocument, DStyleSheet parent, DCSSRule rule) {
      this.index = index;
      ownerNode = ownerDocument;
      parentStyleSheet = parent;
      ownerRule = rule;
      media = new DMediaList();
      rules = new DRuleList();
   }
}
