package com.borland.primetime.help.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * File filter for .xml, .dtd and .xsl files; directories are always shown.
 */
class DocumentFileFilter extends FileFilter
{
  public String getDescription() {
    return MessageStrings.getString(ResIndex.FileSuffixXml);
  }

  /**
   * Directories always pass so the user can browse into them. Only the name ending is checked,
   * which is case-sensitive and needs no dot.
   */
  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    else if (f.getName().endsWith("xml") ||
        f.getName().endsWith("dtd") ||
        f.getName().endsWith("xsl")) {
      return true;
    }
    return false;
  }
}
