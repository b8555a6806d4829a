/*
 * Keeps a live, document-ordered list of elements under a root node and serves both lookup by
 * position and lookup by id. Elements are chosen by a tag id, by the ALL or LINKS selector, and
 * optionally by an attribute filter. The constructor builds the list once. After that, every
 * accessor compares the document's modCount with the value saved at the last rebuild. When the two
 * differ, it clears both tables and redoes the depth-first collect walk, so the list stays current
 * without watching the tree.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

public class DNodeList extends DynamicList implements HTMLCollection, NodeList 
  {

  /**
   * Maps non-empty element ids to elements; when several elements share an id, the one collected
   * last in document order wins, because put overwrites.
   */
  private Hashtable namedItems;
  private Vector items;
  private boolean idOnly;
  private String filterAttr = null;
  private int lastVersion;
  private int tagId;
  private DNode anchor;
  private DNode root;
  private static final int LINKS_TAG_ID = -100;
  private static final int ALL_TAG_ID = 0;

  public static final String LINKS = "_links_";
  public static final String ALL = "*";
  
  
/**
 * Yields a fresh list of the elements under the same root whose tag is name, not a single element.
 */
protected Object getNamedItem2(String name) {
return new DNodeList(root, name);
}
protected Object getItemByName(String name) {
return namedItem(name);
}

  public Node namedItem(String name) 
    {
    if (root.doc.modCount != lastVersion)
      refresh();
    return (Node)namedItems.get(name);
    }


  public int getLength() 
    {
    if (root.doc.modCount != lastVersion)
      refresh();
    return items.size();
    }


protected Object getItemAt(int index) {
return item(index);
}

  public Node item(int index) 
    {
    if (root.doc.modCount != lastVersion)
      refresh();
    
    // Out-of-range indexes, including any index on an empty list, give null instead of throwing.
    if (index < 0 || index >= items.size())
      return null;
    else
      return (Node)items.elementAt(index);
    }


  private final void collect(DNode node) 
    {
    if (node instanceof DElement) 
      {
      DElement tmpElement = (DElement)node;
      // Tests apply in order: tag match, then attribute presence, then (in id mode) a non-null id;
      // an element with an empty id still enters items but never namedItems.
      if ((tmpElement.nameId == tagId || tagId == ALL_TAG_ID || (tagId == LINKS_TAG_ID && (tmpElement.nameId == 1 || tmpElement.nameId == 6))) 
        && (filterAttr == null || tmpElement.getAttribute(filterAttr)!=null)) 
        {
        String tmpId = tmpElement.getId();
        if (!idOnly || tmpId != null) 
          {
          items.addElement(tmpElement);
          if (tmpId != null && tmpId.length() > 0)
            namedItems.put(tmpId, tmpElement);
          }
        }
      }
    DNode tmpChild = node.getFirstChildNode();
    while (tmpChild != null) 
      {
      collect(tmpChild);
      tmpChild = tmpChild.next;
      }
    }

/**
Rebuild the collection of nodes after tree modifications.
*/
  private final void refresh() 
    {
    lastVersion = root.doc.modCount;
    items.removeAllElements();
    namedItems.clear();
    collect(root);
    }

  
  DNodeList(DNode document, String tagName, String filterAttr) 
    {
    items = new Vector();
    namedItems = new Hashtable();
    // An "id" filter becomes the id-only mode, so the field gets null and collect tests getId
    // instead.
    if (filterAttr != null && filterAttr.equals("id")) 
      {
      filterAttr = null;
      idOnly = true;
      }
    this.root = document;
    this.filterAttr = filterAttr;
    // Compared by reference, so only the ALL and LINKS constants (or identical interned literals)
    // choose these modes; any other string is looked up in the tag registry for the document's
    // mode.
    if (tagName == ALL)
      this.tagId = ALL_TAG_ID;
    else if (tagName == LINKS)
      this.tagId = LINKS_TAG_ID;
    else
      this.tagId = Names.registry.getTagId(document.doc.mode, tagName);
    refresh();
    }
    

  DNodeList(DNode document, String tagName) 
    {
    this(document, tagName, null);
    }

  }
