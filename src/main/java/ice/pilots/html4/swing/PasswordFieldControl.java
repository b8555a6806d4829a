/*
 * Binds a Swing password field to a DInputElement in both directions. Each document edit copies
 * the whole text into the element's value, and attrModified events reapply read-only, disabled and
 * value from the element. DOM focus and blur move Swing focus to this field or its parent. A
 * permanent focus loss dispatches a change event when the text differs from the snapshot taken at
 * focus gain, and syncLocation places the field at its layout box minus the scroll offsets.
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

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class PasswordFieldControl extends JPasswordField implements LocationSyncer, EventListener, FocusListener, DocumentListener, ObjectPainter {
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
        String version = System.getProperty("java.version");
        // Reports the field as not traversable only when the java.version property starts with
        // "1.3".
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
     * Removes the three DOM listeners added by the constructor and detaches from the parent; the
     * document and focus listeners on the field itself remain.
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
            requestFocus();
        else if (evt.getType().equals("blur"))
            getParent().requestFocus();
    }

    public void focusLost(FocusEvent e) {
        // Temporary losses keep the snapshot so the comparison happens at the permanent loss.
        if (e.isTemporary()) return;
        // fire a change event only if the text differs from when focus was gained
        if (!getText().equals(focusText))
            element.dispatchChange();
        // Cleared so the next focus gain takes a fresh snapshot.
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
        // Skipping equal values avoids document events that would write the same text back.
        if (val != null && ! val.equals(getText()))
            setText(val);
    }

    private DInputElement element;
    PasswordFieldControl(DElement e) {
        this.element = (DInputElement)e;
        // monospaced font

        setFont(new Font("Monospaced", Font.PLAIN, 12));
        int columns = e.getAttributeAsInt("size");
        // A size of 0 is kept and gives one column, since a column is always added: size 8 gives
        // 9.
        if (columns < 0) columns = 20;
        setColumns(columns + 1);
        setOpaque(true);

        // Runs before the document listener is attached, so the initial text is not written back
        // to the element.
        refreshFromElement();

        getDocument().addDocumentListener(this);
        addFocusListener(this);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
    }

}
