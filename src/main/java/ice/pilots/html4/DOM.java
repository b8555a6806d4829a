/*
 * Serves as the shared factory for this package's DOM objects. getInstance lazily creates one DOM
 * unless setInstance installed a replacement first. The create methods build documents, style
 * sheets and style declarations from DDocument and DStyleSheet.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

/**
 * A factory to create DOM Level 2 nodes.
 */

public class DOM implements DOMImplementation
{
  public DocumentType createDocumentType(String string, String string1, String string2) {
    return null;
  }

static DOM instance;

  public DStyleDeclaration createDStyleDeclaration(DCSSRule rule, DElement elem)
  {
	return new DStyleDeclaration(rule, elem);
  }

  public DDocument createDDocument(boolean htmlMode)
  {
	return new DDocument(htmlMode);
  }

  public DStyleSheet createDStyleSheet(int namespaceId, DNode ownerNode,
      DStyleSheet parent, DCSSRule ownerRule)
  {
	return new DStyleSheet(namespaceId, ownerNode, parent, ownerRule);
  }

  /**
   * Creates the sheet with namespace id 2 and no owner node, parent or owner rule; a null title
   * leaves the sheet untitled.
   */
  public CSSStyleSheet createCSSStyleSheet(String title, String media)
  {
	DStyleSheet ss = createDStyleSheet(2, null, null, null);
	if (title != null)
		ss.setTitle(title);
	return ss;
  }

  /**
   * Assembles four elements: ttl holds one text node with the title (empty when null) and goes
   * into head, and html receives head and then body before it is appended to the new HTML-mode
   * document.
   */
  public HTMLDocument createHTMLDocument(String title)
  {
	DDocument doc = createDDocument(true);
	DNode html = doc.newElement(43);
	DNode ttl = doc.newElement(86);
	DNode head = doc.newElement(41);
	DElement body = doc.newElement(13);
	if (title == null)
		title = "";
	ttl.appendNode(doc.createText(title));
	head.appendNode(ttl);
	html.appendNode(head);
	html.appendNode(body);

	doc.appendNode(html);
	return doc;
  }

  public Document createDocument(String ns, String root, DocumentType doctype)
  {
	// Builds an XML-mode document whose mode is the registry id for ns; root, if given, becomes
	// the document element.
	DDocument doc = createDDocument(false);
	doc.mode = Names.registry.getNamespace(ns);
	if (root != null)
		doc.appendChild(doc.createElement(root));
	return doc;
  }

  public DocumentType createDocumentType(String name, String publicId,
	    String systemId, String internalSubset)
  {
	return null;
  }

  /**
   * Reports only the exact, case-sensitive pair "xml" and "1.0".
   */
  public boolean hasFeature(String feature, String version)
  {
	if (feature.equals("xml") && version.equals("1.0"))
		return true;
	else
		return false;
  }

  protected DOM() 
    {
    }
    
  public Object getFeature(String feature, String version)
  {
    return null;
  }

  public static DOM getInstance() {
  if (instance==null) {
    instance = new DOM();
  }
  return instance;  
  }
  
  /**
   * Takes effect only while no instance exists, so once getInstance has run or a replacement was
   * set, later calls are ignored.
   */
  public static void setInstance(DOM newInstance) {
  if (instance==null) {
   instance = newInstance;
  }
  }
    
}
