package com.borland.primetime.help.scanner;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Follows the same rules as the table model in buildUi: every column reports the class of the
 * outer bookData's first element, and only column 1 is read-only.
 */
class ScannerPanel$1 extends DefaultTableModel
{

    public Class getColumnClass(int col)
    {
        Object obj = outer.bookData.elementAt(0);
        return obj.getClass();
    }

    public boolean isCellEditable(int row, int col)
    {
        return col == 1 ? false : true;
    }

    final ScannerPanel outer;

    ScannerPanel$1(ScannerPanel scannerpanel, Vector datavector, Vector vector)
    {
        super(datavector, vector);
        outer = scannerpanel;
    }
}
