/*
 * Declares a pull-style producer that is polled through moreData and released with close.
 */
package ice.net;

import java.io.IOException;

interface DataSource{
  public boolean moreData() throws IOException;
  public void close() throws IOException;
}
