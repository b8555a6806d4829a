/*
 * Stand-in for the host IDE's com.borland.jbuilder.designer.ExceptionDialog: reports an unexpected
 * exception to the user.
 */
package com.borland.jbuilder.designer;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class ExceptionDialog {

  /**
   * Prints the stack trace and, when a display exists, shows the exception in a message box.
   */
  public static void handleException(Throwable ex) {
    ex.printStackTrace();
    if (!GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(null, ex.toString(), ex.getClass().getName(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
