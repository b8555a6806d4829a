/*
 * Stand-in for Xalan 1's org.apache.xalan.xslt.XSLTResultTarget: where a transform writes its
 * result.
 */
package org.apache.xalan.xslt;

import java.io.Writer;

public class XSLTResultTarget {

  private Writer characterStream;

  public XSLTResultTarget(Writer characterStream) {
    this.characterStream = characterStream;
  }

  public Writer getCharacterStream() {
    return characterStream;
  }
}
