/*
 * Shows a plain-text document in a text component picked at init time. init loads an awt or swing
 * TextArea by package name and gives it the shared default font; parse then streams the loader's
 * characters into it, and clear empties it. The displayed size comes from an unscaled rawFont and
 * a zoom factor in 1/256 units, which setFont and setZoom both use. init must run first, since the
 * other methods use the component it creates.
 */
package ice.pilots.text;

import com.brabetix.runtimehelp.ClassLoadFallback;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.SwingUtilities;

public class ThePilot extends Pilot {
    /**
     * Shared by all instances and filled lazily by getDefaultFont.
     */
    private static Font defaultFont;

    static VisualComponent componentOf(ThePilot pilot) {
        return pilot.component;
    }

    public void setFont(Font font) {
        rawFont = font;
        int rawSize = font.getSize();
        // zoom is in 1/256 units, so 256 keeps the size. A 12-point font at zoom 384 gives
        // (12*384)>>8 = 18, while at zoom 64 it gives 3, which is raised to 4.
        int newSize = (rawSize * zoom) >> 8;
        if ( newSize < 4 ) { newSize = 4; }
        Font realFont = new Font(
                font.getName(), font.getStyle(),
                newSize
          );
        // Skips the call when the scaled font is already the one shown.
        if ( !realFont.equals(component.getTheFont()) ) {
            component.setTheFont(realFont);
        }
    }

    public void setZoom(int newZoom) {
        if ( newZoom != zoom ) {
            zoom = newZoom;
            Font currFont = component.getTheFont();
            if ( currFont != null ) {
                int oldSize = currFont.getSize();
                // Scales from rawFont rather than the current font, so repeated zooms do not
                // compound rounding. Name and style still come from the shown font.
                int newSize = (rawFont.getSize() * zoom) >> 8;
                if ( newSize < 4 ) { newSize = 4; }
                if ( oldSize != newSize ) {
                    Font realFont = new Font(
                            currFont.getName(), currFont.getStyle(),
                            newSize
                      );
                    component.setTheFont(realFont);
                }
            }
        }
    }

    public void parse(ContentLoader loader) throws IOException {
        baseUrl = loader.getURL();
        firePropertyChange("location",null, loader.getLocation());
        firePropertyChange("title",null, loader.getLocation());

        final BufferedReader reader = new BufferedReader(new InputStreamReader(loader.getInputStream()));

        try {
            final char[] buffer = new char[2048];
            for(int read; (read = reader.read(buffer)) != -1;) {
                // Final copy so the anonymous Runnable can capture the count.
                final int read_ = read;
                // invokeAndWait blocks until the chunk is appended on the event thread, so the
                // String is built from buffer before the next read overwrites it.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        componentOf(ThePilot.this).appendTheText(new String(buffer, 0, read_));
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryError();
        } catch (InvocationTargetException e) {
        } catch (InterruptedException e) {
        }
        reader.close();
     }

    public void clear(String destination) {
        component.setTheText("");
    }

    private URL baseUrl = null;

    public Component createComponent() {
        return (Component)component;
    }

    public URL getBaseLocation()  {
        return baseUrl;
    }

    public void init(PilotContext c, String name) {
        context = c;
        // For example, name "swing" gives ice.pilots.text.swing.TextArea.
        String className = "ice.pilots.text."+name+".TextArea";
        try {
            // If loading or construction throws, the exception is dropped and component stays
            // null.
            component = (VisualComponent)ClassLoadFallback.loadClass(className).newInstance();
            component.setTheFont(rawFont = getDefaultFont());
        } catch(Exception e) {}
    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    public static Font getDefaultFont() {
        Font result = defaultFont;
        if ( result == null ) {
            // Creates a 12-point plain monospaced font on first use and caches it.
            defaultFont = result = new Font("Monospaced", Font.PLAIN, 12);
        }
        return result;
    }

    private VisualComponent component = null;

    private int zoom = 256;
    private Font rawFont;
}
