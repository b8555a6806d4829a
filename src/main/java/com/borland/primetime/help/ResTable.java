/*
 * Supplies six fixed English strings as a resource bundle by handing its array to the string-array
 * base class.
 */
package com.borland.primetime.help;

import com.borland.primetime.util.StringArrayResourceBundle;

public class ResTable
  extends StringArrayResourceBundle
{
  private static final String[] resourceStrings = { 
    "Context Help...", "C",
    "Display help for clicked-on buttons, menus, and windows", "Display help topics", "Help Topics", "E" };

  public ResTable() {
    this.strings = resourceStrings;
  }
}
