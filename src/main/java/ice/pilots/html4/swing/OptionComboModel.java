/*
 * Exposes a select element's options, by label or text, as a list and combo-box model whose
 * selection is read from and written to the element.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class OptionComboModel extends AbstractListModel implements ComboBoxModel {

    boolean updating = true;
    DSelectElement select;

    OptionComboModel(DSelectElement select) {
        this.select = select;
    }

    public Object getElementAt(int i) {
        String ret = null;
        DOptionElement option = select.getDOption(i);
        if (option != null) ret = option.getLabelOrText();
        return ret;
    }

    public int getSize() {
        return select.getLength();
    }

    public void setSelectedItem(Object anItem) {
        // While updating is true, as it is from construction, selections from Swing are ignored;
        // otherwise the first option with a matching label is chosen, so duplicate labels resolve
        // to the earliest index.
        if (updating || anItem == null) return;
        String item = anItem.toString();
        int i = 0;
        DOptionElement option = select.firstDOption();
        while (option != null) {
            if (item.equals(option.getLabelOrText())) {
                select.setSelectedIndexByUser(i);
                return;
            }
            option = select.nextDOption(option);
            i++;
        }
    }

    public Object getSelectedItem() {
        DOptionElement option = select.getSelectedDOption();
        if (option != null)
            return option.getLabelOrText();
        else
            return null;
    }
}
