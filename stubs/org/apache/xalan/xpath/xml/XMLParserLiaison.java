/*
 * Stand-in for Xalan 1's org.apache.xalan.xpath.xml.XMLParserLiaison: the settings of the XML
 * parser that reads a transform's source document.
 */
package org.apache.xalan.xpath.xml;

import org.xml.sax.ErrorHandler;

public class XMLParserLiaison {

  private boolean useValidation;
  private ErrorHandler errorHandler;

  public void setUseValidation(boolean b) {
    useValidation = b;
  }

  public boolean getUseValidation() {
    return useValidation;
  }

  /**
   * The SAX parser that reads the source always expands entity references; a transform sees
   * their text either way.
   */
  public void setShouldExpandEntityRefs(boolean b) {
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }
}
