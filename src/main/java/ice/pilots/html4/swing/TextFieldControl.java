/*
 * Binds a monospaced Swing text field to a DInputElement in both directions. Each document edit
 * copies the whole text into the element's value, and attrModified events reapply read-only,
 * disabled and value. DOM focus and blur move Swing focus to this field or its parent. A permanent
 * focus loss dispatches a change event when the text differs from the snapshot taken at focus
 * gain, and syncLocation places the field at its layout box minus the scroll offsets.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class TextFieldControl extends JTextField implements LocationSyncer, EventListener, FocusListener, DocumentListener, ObjectPainter {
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

    public void addNotify() {
        super.addNotify();
        // sync size with a swing component
        Dimension dim = getPreferredSize();
        setSize(dim.width, dim.height);
    }

    public boolean isManagingFocus() { return true; }
    public boolean isFocusTraversable() {
        // The field is not traversable only when java.version starts with "1.3".
        String version = System.getProperty("java.version");
        if (version.startsWith("1.3")) {
            return false;
        } else {
            return true;
        }
    }

    private ObjectBox box;
    public ObjectBox getBox() { return box; }
    public void setBox(ObjectBox box) { this.box = box; }

    /**
     * Removes the DOM listeners added by the constructor and detaches from the parent; listeners
     * on the field itself remain.
     */
    public void dispose() {
        element.removeEventListener("focus", this, false);
        element.removeEventListener("blur", this, false);
        element.removeEventListener("attrModified", this, false);
        Container parent = this.getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void handleEvent(Event evt) {
        if (evt.getType().equals("attrModified"))
            refreshFromElement();
        else if (evt.getType().equals("focus"))
            TextFieldControl.this.requestFocus();
        else if (evt.getType().equals("blur"))
            getParent().requestFocus();
    }

    public void focusLost(FocusEvent e) {
        // Temporary losses keep the snapshot; the permanent loss compares and then clears it for
        // the next gain.
        if (e.isTemporary()) return;
        // fire a change event only if the text differs from when focus was gained
        if (!getText().equals(focusText))
            element.dispatchChange();
        focusText = null;
    }

    public void focusGained(FocusEvent e) {
        if (focusText == null) focusText = getText();
    }


    /**
     * setText in refreshFromElement also fires these, writing the text back to the element.
     */
    public void changedUpdate(DocumentEvent e) { element.setValue(getText()); }
    public void removeUpdate(DocumentEvent e) { element.setValue(getText()); }
    public void insertUpdate(DocumentEvent e) { element.setValue(getText()); }

    private void refreshFromElement() {
        setEditable(! element.getReadOnly());
        setEnabled(! element.getDisabled());
        String val = element.getValue();
        if (val != null && ! val.equals(getText())) {
            setText(val);
        }
    }

    private DInputElement element;
    TextFieldControl(DElement e) {
        this.element = (DInputElement)e;

        // Runs before the document listener exists, so the initial value is not written back to
        // the element.
        refreshFromElement();

        int columns = e.getAttributeAsInt("size");
        // Zero or negative size falls back to 20, and one column is always added: size 8 gives 9
        // columns, size 0 gives 21.
        if (columns <= 0) columns = 20;
        setColumns(columns + 1);
        // monospaced font
        setFont(new Font("Monospaced", Font.PLAIN, 12));

        setOpaque(true);

        getDocument().addDocumentListener(this);
        addFocusListener(this);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);

    }

}
