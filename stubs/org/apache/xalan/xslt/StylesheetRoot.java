/*
 * Stand-in for Xalan 1's org.apache.xalan.xslt.StylesheetRoot: a compiled style sheet. Each
 * process call runs a new javax.xml.transform Transformer over the source, read by a
 * non-validating SAX parser that loads no external DTD, so help XML whose DOCTYPE names an absent
 * DTD still transforms.
 */
package org.apache.xalan.xslt;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.xpath.xml.ProblemListener;
import org.apache.xalan.xpath.xml.XMLParserLiaison;
import org.xml.sax.XMLReader;

public class StylesheetRoot {

  private final Templates templates;
  private final XSLTProcessorFactory.JdkProcessor processor;
  private String outputMethod;

  StylesheetRoot(Templates templates, XSLTProcessorFactory.JdkProcessor processor) {
    this.templates = templates;
    this.processor = processor;
  }

  public void setOutputMethod(String method) {
    outputMethod = method;
  }

  public void process(XSLTInputSource xmlSource, XSLTResultTarget resultTarget) throws Exception {
    Transformer transformer = templates.newTransformer();
    if (outputMethod != null) {
      transformer.setOutputProperty(OutputKeys.METHOD, outputMethod);
    }
    final ProblemListener listener = processor.getProblemListener();
    if (listener != null) {
      transformer.setErrorListener(new ErrorListener() {
        public void warning(TransformerException e) throws TransformerException {
          report((short) 1, e);
        }

        public void error(TransformerException e) throws TransformerException {
          report((short) 2, e);
        }

        public void fatalError(TransformerException e) throws TransformerException {
          report((short) 2, e);
          throw e;
        }

        private void report(short severity, TransformerException e) throws TransformerException {
          SourceLocator at = e.getLocator();
          if (listener.problem((short) 2, severity, null, null, e.getMessage(),
                               at == null ? null : at.getSystemId(),
                               at == null ? 0 : at.getLineNumber(),
                               at == null ? 0 : at.getColumnNumber())) {
            throw e;
          }
        }
      });
    }

    XMLParserLiaison liaison = processor.getXMLProcessorLiaison();
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    parserFactory.setNamespaceAware(true);
    parserFactory.setValidating(liaison.getUseValidation());
    XMLReader reader = parserFactory.newSAXParser().getXMLReader();
    if (!liaison.getUseValidation()) {
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    if (liaison.getErrorHandler() != null) {
      reader.setErrorHandler(liaison.getErrorHandler());
    }

    transformer.transform(new SAXSource(reader, xmlSource),
                          new StreamResult(resultTarget.getCharacterStream()));
  }
}
