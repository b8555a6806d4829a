/*
 * Stand-in for Xalan 1's org.apache.xalan.xpath.xml.ProblemListener: hears the messages and
 * problems of a transform. where: 1 XML source, 2 XSL style sheet, 3 pattern; severity: 1 warning,
 * 2 error. A true answer asks the processor to stop.
 */
package org.apache.xalan.xpath.xml;

import org.w3c.dom.Node;

public interface ProblemListener {

  boolean message(String msg);

  boolean problem(short where, short severity, Object styleNode, Node sourceNode, String msg,
                  String uri, int line, int column);
}
