/*
 * Adapts java.awt.TextArea to VisualComponent by forwarding each call to the inherited AWT method;
 * the constructor makes the area read-only.
 */
package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

/**
 * Text visual component for java.awt library.
 */
public class TextArea extends java.awt.TextArea implements VisualComponent {
    public void appendTheText(String text) {
        append(text);
    }

    public void setTheText(String text) {
        setText(text);
    }

    public void setTheFont(Font font) {
        setFont(font);
    }

    public Font getTheFont() {
        return getFont();
    }

    public TextArea() {
        setEditable(false);
    }
}
