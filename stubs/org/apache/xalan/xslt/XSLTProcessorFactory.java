/*
 * Stand-in for Xalan 1's org.apache.xalan.xslt.XSLTProcessorFactory. The processors it makes hand
 * the work on to the JDK's javax.xml.transform.
 */
package org.apache.xalan.xslt;

import java.io.PrintWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xalan.xpath.xml.ProblemListener;
import org.apache.xalan.xpath.xml.XMLParserLiaison;

public class XSLTProcessorFactory {

  public static XSLTProcessor getProcessor() {
    return new JdkProcessor();
  }

  static class JdkProcessor implements XSLTProcessor {
    private final XMLParserLiaison liaison = new XMLParserLiaison();
    private ProblemListener problemListener;

    /**
     * The JDK's transformer reports no template conflicts, so there is nothing to quiet.
     */
    public void setQuietConflictWarnings(boolean b) {
    }

    /**
     * The JDK's transformer has no diagnostics trace to send anywhere.
     */
    public void setDiagnosticsOutput(PrintWriter pw) {
    }

    public XMLParserLiaison getXMLProcessorLiaison() {
      return liaison;
    }

    public void setProblemListener(ProblemListener listener) {
      problemListener = listener;
    }

    ProblemListener getProblemListener() {
      return problemListener;
    }

    public StylesheetRoot processStylesheet(XSLTInputSource stylesheetSource) throws Exception {
      TransformerFactory factory = TransformerFactory.newInstance();
      return new StylesheetRoot(factory.newTemplates(new SAXSource(stylesheetSource)), this);
    }
  }
}
