/*
 * Exposes the inline frame's HTML attributes as DOM string properties, and returns its embedded
 * document as the content document. Each getter and setter reads or writes exactly one attribute
 * through its numeric id.
 */
package ice.pilots.html4;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * An inline frame. Its page is shown by the embedded viewport that EmbedManager attaches to it.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement
{
	/**
	 * These attribute ids match the ones DynamicStyle uses for align 6, height 45 and width 119,
	 * and the one the form element uses for name 63.
	 */
	public String getAlign() {return getAttributeById(6);}
	public void setAlign(String align) {setAttributeById(6, align);}
	public String getFrameBorder() {return getAttributeById(43);}
	public void setFrameBorder(String frameBorder) {setAttributeById(43, frameBorder);}
	public String getHeight() {return getAttributeById(45);}
	public void setHeight(String height) {setAttributeById(45, height);}
	public String getLongDesc() {return getAttributeById(56);}
	public void setLongDesc(String longDesc) {setAttributeById(56, longDesc);}
	public String getMarginHeight() {return getAttributeById(57);}
	public void setMarginHeight(String marginHeight) {setAttributeById(57, marginHeight);}
	public String getMarginWidth() {return getAttributeById(58);}
	public void setMarginWidth(String marginWidth) {setAttributeById(58, marginWidth);}
	public String getName() {return getAttributeById(63);}
	public void setName(String name) {setAttributeById(63, name);}
	public String getScrolling() {return getAttributeById(97);}
	public void setScrolling(String scrolling) {setAttributeById(97, scrolling);}
	public String getSrc() {return getAttributeById(102);}
	public void setSrc(String src) {setAttributeById(102, src);}
	public String getWidth() {return getAttributeById(119);}
	public void setWidth(String width) {setAttributeById(119, width);}

	/**
	 * The document shown in the frame, null while nothing is loaded.
	 */
	public Document getContentDocument()
	{
		// The cast expects getEmbeddedDocument to return a DOM Document. A null result passes
		// through the cast unchanged.
		return (Document)getEmbeddedDocument();
	}

	protected DIFrameElement(DDocument doc, int id)
	{
		super(doc, id);
	}
}
