package com.borland.primetime.help.scanner;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Follows the same rules as the table model in buildUi: each column reports the class of its
 * cell in the outer bookData's first row, and only column 1 is read-only.
 */
class ScannerPanel$1 extends DefaultTableModel
{

    public Class getColumnClass(int col)
    {
        Object obj = ((Vector)outer.bookData.elementAt(0)).elementAt(col);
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
