/*
 * Stand-in for Xalan 1's org.apache.xalan.xslt.XSLTProcessor: compiles style sheets and holds the
 * settings their transforms run with. Made by XSLTProcessorFactory.
 */
package org.apache.xalan.xslt;

import java.io.PrintWriter;

import org.apache.xalan.xpath.xml.ProblemListener;
import org.apache.xalan.xpath.xml.XMLParserLiaison;

public interface XSLTProcessor {

  void setQuietConflictWarnings(boolean b);

  void setDiagnosticsOutput(PrintWriter pw);

  XMLParserLiaison getXMLProcessorLiaison();

  void setProblemListener(ProblemListener listener);

  StylesheetRoot processStylesheet(XSLTInputSource stylesheetSource) throws Exception;
}
