/*
 * Adapts a read-only JTextArea to VisualComponent, wrapped in this JScrollPane so long text
 * scrolls; each call forwards to the inner text area.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text visual component for javax.swing library.
 */
public class TextArea extends JScrollPane implements VisualComponent {

    private JTextArea textArea = new JTextArea();

    public void appendTheText(String text) {
        textArea.append(text);
        // Resets the caret to position 0 after every append, keeping it at the start of the text
        // as more chunks arrive.
        textArea.setCaretPosition(0);
    }

    public void setTheText(String text) {
        textArea.setText(text);
    }

    public void setTheFont(Font font) {
        textArea.setFont(font);
    }

    public Font getTheFont() {
        return textArea.getFont();
    }

    public TextArea() {
        textArea.setEditable(false);
        setViewportView(textArea);
    }

}
