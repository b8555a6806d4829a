/*
 * Binds a scrollable DomTextArea to a DTextAreaElement in both directions. Each edit copies the
 * whole text into the element's value, and attrModified reapplies read-only state and value. DOM
 * focus and blur move Swing focus into the text area or to the parent. A permanent focus loss of
 * the text area dispatches a change event when its text differs from the snapshot taken at focus
 * gain. syncLocation places the pane at its layout box minus the scroll offsets.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class TextAreaPane extends JScrollPane implements EventListener, LocationSyncer, FocusListener, DocumentListener, ObjectPainter {
    private String focusText;
    public void syncLocation(int dx, int dy) {
        if (box != null) {
            Point wp = new Point(0, 0);
            box.findAbsolutePosition(wp);
            int x = wp.x;
            int y = wp.y;
            setLocation(x - dx, y - dy);
        }
    }

    public void draw(Graphics g) {
    }

    public boolean isManagingFocus() { return true; }

    public boolean isFocusTraversable() {
        // The pane is not traversable only when java.version starts with "1.3".
        String version = System.getProperty("java.version");
        if (version.startsWith("1.3")) {
            return false;
        } else {
            return true;
        }
    }

    public void addNotify() {
        super.addNotify();
        Dimension dim = getPreferredSize();
        setSize(dim.width, dim.height);
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox box) { this.box = box; }

    public void dispose() {
        element.removeEventListener("focus", this, false);
        element.removeEventListener("blur", this, false);
        element.removeEventListener("attrModified", this, false);
        Container parent = this.getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    /**
     * A focus event targets the inner text area, which carries the focus listener, rather than the
     * scroll pane.
     */
    public void handleEvent(Event evt) {
        if (evt.getType().equals("attrModified"))
            refreshFromElement();
        else if (evt.getType().equals("focus"))
            textArea.requestFocus();
        else if (evt.getType().equals("blur"))
            getParent().requestFocus();
    }


    public void focusLost(FocusEvent e) {
        // Temporary losses keep the snapshot for the permanent loss, after which it is cleared for
        // the next gain.
        if (e.isTemporary()) return;
        // fire a change event only if the text differs from when focus was gained
        if (!textArea.getText().equals(focusText))
            element.dispatchChange();
        focusText = null;
    }

    public void focusGained(FocusEvent e) {
        if (focusText == null) focusText = textArea.getText();
    }

    public void changedUpdate(DocumentEvent e) { element.setValue(textArea.getText()); }
    public void removeUpdate(DocumentEvent e) { element.setValue(textArea.getText()); }
    public void insertUpdate(DocumentEvent e) { element.setValue(textArea.getText()); }

    private void refreshFromElement() {
        // Unlike the input controls, only editability is refreshed; the disabled attribute is not
        // applied.
        textArea.setEditable(! element.getReadOnly());
        String val = element.getValue();
        if (val != null && ! val.equals(textArea.getText())) {
            textArea.setText(val);
        }
    }

    private JTextArea textArea;
    private DTextAreaElement element;
    TextAreaPane(DElement e, DomEventAdapter domev) {
        this.element = (DTextAreaElement)e;

        int rows = e.getAttributeAsInt("rows");
        int cols = e.getAttributeAsInt("cols");
        // Negative rows or cols fall back to 2 and 20; a value of 0 is kept.
        if (rows < 0) rows = 2;
        if (cols < 0) cols = 20;
        textArea = new DomTextArea(rows, cols, domev);
        setViewportView(textArea);


        refreshFromElement();
        // The caret goes to the start after the text is loaded, so the view opens at the top.
        textArea.setCaretPosition(0);

        // Listeners are attached after the initial text is set, so loading it does not write back
        // to the element.
        textArea.getDocument().addDocumentListener(this);
        textArea.addFocusListener(this);

        this.element.addEventListener("focus", this, false);
        this.element.addEventListener("blur", this, false);
        this.element.addEventListener("attrModified", this, false);

        setOpaque(true);

    }
}
