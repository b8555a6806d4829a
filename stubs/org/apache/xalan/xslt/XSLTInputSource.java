/*
 * Stand-in for Xalan 1's org.apache.xalan.xslt.XSLTInputSource: the input of a transform, a
 * document or a style sheet.
 */
package org.apache.xalan.xslt;

import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;

public class XSLTInputSource extends InputSource {

  public XSLTInputSource(Reader characterStream) {
    super(characterStream);
  }

  public XSLTInputSource(InputStream byteStream) {
    super(byteStream);
  }
}
