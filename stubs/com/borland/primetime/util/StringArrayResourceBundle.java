/*
 * Stand-in for the host IDE's com.borland.primetime.util.StringArrayResourceBundle:
 * a ResourceBundle whose texts are kept by position in a String array.
 */
package com.borland.primetime.util;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

public class StringArrayResourceBundle extends ResourceBundle {

  protected String[] strings;

  public String getString(int index) {
    return strings[index];
  }

  protected Object handleGetObject(String key) {
    try {
      int index = Integer.parseInt(key);
      return index >= 0 && index < strings.length ? strings[index] : null;
    }
    catch (NumberFormatException ex) {
      return null;
    }
  }

  public Enumeration getKeys() {
    Vector keys = new Vector();
    for (int i = 0; i < strings.length; i++) {
      keys.addElement(String.valueOf(i));
    }
    return keys.elements();
  }
}
