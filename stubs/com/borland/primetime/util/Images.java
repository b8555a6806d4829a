/*
 * Stand-in for the host IDE's com.borland.primetime.util.Images: loads image resources.
 */
package com.borland.primetime.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class Images {

  /**
   * Loads the resource at path relative to c and waits until it is fully loaded. Returns null
   * when the resource is missing.
   */
  public static Image getImage(Class c, String path) {
    URL url = c.getResource(path);
    if (url == null) {
      return null;
    }
    return new ImageIcon(url).getImage();
  }
}
