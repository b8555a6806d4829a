/*
 * Stand-in for the host IDE's com.borland.primetime.util.Icons: cuts icons out of an image strip
 * of equal-width cells.
 */
package com.borland.primetime.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {

  public static IconFactory getIconFactory(Image strip, int cellWidth) {
    return new IconFactory(strip, cellWidth);
  }

  public static class IconFactory {
    private final Image strip;
    private final int cellWidth;

    IconFactory(Image strip, int cellWidth) {
      this.strip = strip;
      this.cellWidth = cellWidth;
    }

    /**
     * Cell i spans x = i * cellWidth over the strip's full height. A missing strip gives null.
     */
    public Icon getIcon(int i) {
      if (strip == null) {
        return null;
      }
      CropImageFilter crop = new CropImageFilter(i * cellWidth, 0, cellWidth, strip.getHeight(null));
      return new ImageIcon(Toolkit.getDefaultToolkit().createImage(
          new FilteredImageSource(strip.getSource(), crop)));
    }
  }
}
