package ice.pilots.text;

import java.awt.Font;

/**
 * General interface of text component to append some text.
 */
public interface VisualComponent {
    /**
     * Adds text after the existing content, while setTheText replaces all of it.
     */
    void appendTheText(String text);

    void setTheText(String text);

    void setTheFont(Font font);
    Font getTheFont();
}
