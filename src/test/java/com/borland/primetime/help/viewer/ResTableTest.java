package com.borland.primetime.help.viewer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import org.junit.Test;

public class ResTableTest {

  /** Every ResIndex constant must reach its own text; the last one marks the table's end. */
  @Test
  public void resIndexTracksTheTable() throws Exception {
    int last = -1;
    // The highest value among ResIndex's public static fields.
    for (Field f : ResIndex.class.getFields()) {
      if (Modifier.isStatic(f.getModifiers())) {
        last = Math.max(last, f.getInt(null));
      }
    }
    assertEquals(ResIndex.windows1250, last);
    // With indices 0..last, the bundle must hold exactly last + 1 keys, one per index.
    assertEquals(last + 1, Collections.list(MessageStrings.bundle.getKeys()).size());
    // The keys are the index numbers written as strings.
    assertEquals("Zoom &In", MessageStrings.bundle.getString(String.valueOf(ResIndex.BrowserZoomIn)));
  }
}
