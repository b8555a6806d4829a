package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends DElement implements HTMLTextAreaElement {
  private String defaultValue;
  private DFormElement form = null;

  public void dispatchChange() {
  DOMEvent ev = doc.createDOMEvent(DOMEvent.CHANGE);
    ev.target = this;
    doc.propagateEvent(ev);
  }

  /**
   * The first child's data, trimmed, becomes the default, and the value unless one was set. When there
   * is no text child, defaultValue stays null and this runs again on the next access.
   */
  private void initDefaultValue() {
    // the initial content is used as default and value only if the first child is a text node
    Node init = getFirstChild();
    if(init != null) {
      if(init instanceof Text) {
        String data = ((Text)init).getData().trim();
        setDefaultValue(data);
        if(getAttributeById('r') == null) setValue(data);
      }
    } 
  }
  
  void resetValue() {
    setValue(getDefaultValue());
  }
  
  void addFormValue(DFormElement form) {
  String vla = getValue();
    form.addField(getName(), vla);
  }
  
  public void select() {
  }
  
  public void focus() {
  DTextAreaElement me = this;
  TheView view = (TheView)doc.getDefaultView();
    if(view != null) view.giveFocus(me);
  }
  
  public void blur() {
  TheView view = (TheView)doc.getDefaultView();
    if(view != null) view.giveFocus(null);
  }
  
  public void setRows(int rows) {
    setAttributeById('\\', Integer.toString(rows));
  }
  
  /**
   * Integer.parseInt throws when the attribute is missing or not numeric.
   */
  public int getRows() {
    return Integer.parseInt(getAttributeById('\\'));
  }
  
  public void setCols(int cols) {
    setAttributeById('\34', Integer.toString(cols));
  }
  
  public int getCols() {
    return Integer.parseInt(getAttributeById('\34'));
  }
  
  public void setValue(String value) {
    setAttributeById('r', value);
  }
  
  /**
   * Reading the value first sets it up from the child text, so the content appears before any
   * explicit setValue; a value already set stays.
   */
  public String getValue() {
    if(defaultValue == null) initDefaultValue();
    return getAttributeById('r');
  }
    
  public String getType() {
    return "textarea";
  }
  
  public void setTabIndex(int tabIndex) {
  }
  
  public int getTabIndex() {
    return -1;
  }

  public void setReadOnly(boolean readOnly) {
    setAttributeById('Y', readOnly ? "readonly" : null);
  }
  
  public boolean getReadOnly() {
    return getAttributeById('Y') != null;
  }
  
  public void setName(String name) {
    setAttributeById('?', name);
  }
  
  /**
   * Falls back to the id when no name attribute is set, so form submission still has a field name.
   */
  public String getName() {
    String name = getAttributeById('?');
    if(name == null) name = getId();
    return name;
  }
  
  public void setDisabled(boolean disabled) {
    setAttributeById('&', disabled ? "disabled" : null);
  }
  
  public boolean getDisabled() {
    return getAttributeById('&') != null;
  }
  
  public void setAccessKey(String accessKey) {
    setAttributeById('\4', accessKey);
  }
  
  public String getAccessKey() {
    return getAttributeById('\4');
  }
  
  /**
   * An explicitly set form takes precedence over a lookup through the ancestors.
   */
  public HTMLFormElement getForm() {
    if(form != null) return form;
    
    return DFormElement.findForm(this);
  }
  
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }
  
  public String getDefaultValue() {
    if(defaultValue == null) initDefaultValue();
    return defaultValue;
  }
  
  void setForm(DFormElement form) {
    this.form = form;
  }
  
  protected DTextAreaElement(DDocument doc, int mappedElementName) {
    super(doc, mappedElementName);
  }
}
