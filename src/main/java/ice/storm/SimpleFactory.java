/*
 * Builds a factory that, after the superclass setup, loads the storm.txt resource found through
 * this class into the inherited cache, closing the stream and ignoring read errors.
 */
package ice.storm;

import com.brabetix.runtimehelp.ClassLoadFallback;
import java.io.IOException;
import java.io.InputStream;

public class SimpleFactory extends DefaultFactory
{
  public static final String propFileName = "storm.txt";

  public SimpleFactory()
  {
    super();
    InputStream file = ClassLoadFallback.findResourceStream(getClass(), propFileName);
    if (file != null)
    {
      try
      {
        try
        {
          cache.load(file, null);
        } finally {
          file.close();
        }
      } catch (IOException ioe)
      {
        // ignore read errors
      }
    }
  }
}
