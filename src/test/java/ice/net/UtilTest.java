/*
 * Checks Util.parseDate on one instant written in four date layouts, each expected to give the
 * same millisecond value, and expects null for null, free text and a day number out of range.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

  @Test
  public void parseDateReadsEachHttpFormAndRejectsOthers() {
    long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
    assertEquals(t, Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
    assertEquals(t, Util.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
    assertEquals(t, Util.parseDate("Sun Nov  6 08:49:37 1994").getTime());
    assertEquals(t, Util.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
    assertNull(Util.parseDate(null));
    assertNull(Util.parseDate("yesterday"));
    // Day 36 is rejected rather than rolled into the next month.
    assertNull(Util.parseDate("Sun, 36 Nov 1994 08:49:37 GMT"));
  }
}
