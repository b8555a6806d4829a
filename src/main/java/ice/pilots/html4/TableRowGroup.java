package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Contains a set of table rows as subboxes, its direct
 * children.
 */
class TableRowGroup extends LayoutBox {
	int columnCount = 0;		 // number of columns in table row.
	/**
	 * Each entry counts the rows for which that column is still taken by a rowspan from a row
	 * above; TableRow.findColumn grows the array.
	 */
	int columnWidths[] = new int[4]; // keeps track of leftover rowspans in cells.
	LayoutBox lastRow, firstRow;
	private TableRow currentRow;		 // this is used if there are implied rows.
	private DElement element;

	boolean accepts(int x, int y) {
		return true;
	}

	public String toString() {
		return new StringBuffer("tablerowgroup ").append(super.toString()).toString();
	}

	/**
	 * Add a child to the table rowgroup; if it's a row, add it,
	 * if it's some other element, make an anonymous row/cell to
	 * hold it.
	 */
	LayoutBox addChild(LayoutBox box) {
		if (box instanceof TableRow) {
			TableRow row = (TableRow)box;
			// Each new row uses up one row of every pending rowspan. Example: a cell with rowspan
			// 3 records 3; the next two rows see 2 and 1 (taken), the third sees 0 (free).
			for (int i = 0; i < columnCount; i++) {
				if (columnWidths[i] > 0) {
					columnWidths[i]--;
				}
			}
			if (firstRow == null) {
				firstRow = row;
				lastRow = row;
				row.next = null;
			} else {
				lastRow.next = row;
				row.next = null;
				lastRow = row;
			}
			box.setParent(this);
			// The next non-row child then starts a new anonymous row instead of joining one before
			// this row.
			currentRow = null;
		} else {
			// a collapsible text box is dropped here.
			if (box instanceof TextBox && ((TextBox) box).isBlank()) {
				return this;
			}
			// Consecutive non-row children share one anonymous row.
			TableRow implied = currentRow;
			if (implied == null) {
				ComputedStyle rs = new ComputedStyle(style);
				rs.display = 51;
				implied = new TableRow(null, rs, cssLayout);
				// The recursive call takes the row branch, so the anonymous row is linked and
				// counts down rowspans like an explicit row.
				addChild(implied);
				currentRow = implied;
			}
			implied.addChild(box);
		}
		return this;
	}

	void paint(Graphics g) {
		if ((style.flags & 1) == 0) {
			return;
		}

		Rectangle clip = g.getClipBounds();
		TableBox table = (TableBox) parentBox;
		PaintOverlay overlay = cssLayout.backgroundPainter;

		// Rows are kept in top order, so the loop stops at the first row that starts below the
		// clip.
		for (TableRow row = (TableRow) firstRow;
			row != null && clip.y + clip.height >= y + row.y;
			row = (TableRow) row.next) {
			if (clip.y < y + row.y + row.height) {
				g.translate(0, y + row.y);
				overlay.translate(0, y + row.y);
				row.paint(g);
				g.translate(0, -y - row.y);
				overlay.translate(0, -y - row.y);
			} else if (row.cellHeight > 1 && row.next != null) {
				LayoutBox nrow = row.next;
				int j = row.cellHeight - 1;
				while (nrow.next != null && j > 1) {
					nrow = nrow.next;
					j--;
				}
				if (clip.y < y + nrow.y + nrow.height) {
					g.translate(0, y + row.y);
					overlay.translate(0, y + row.y);
					row.paint(g);
					g.translate(0, -y - row.y);
					overlay.translate(0, -y - row.y);
				}
			}
		}
	}

	void layoutRows(int p) {
		int spacing = parentBox.style.rowSpacing;

		// Reset the row positions, then lay out the cells of each row.
		for (LayoutBox row = firstRow; row != null; row = row.next) {
			row.y = row.height = 0;
		}

		for (TableRow r = (TableRow) firstRow; r != null; r = (TableRow) r.next) {
			r.layoutCells(p);
		}

		// Cells spanning one row, and all cells of the last row, take their heights first;
		// spanning cells follow, and vertical alignment runs only after both passes.
		for (TableRow r = (TableRow) firstRow; r != null; r = (TableRow) r.next) {
			for (TableCell c = (TableCell) r.firstCell; c != null; c = (TableCell) c.next) {
				// simple cells, trivial rows can distribute heights at this point
				if (c.rowspan == 1 || r.next == null) {
					c.distributeExtraHeight(spacing);
				}
			}
		}
		// Now spanning cells.
		for (TableRow r = (TableRow) firstRow; r != null; r = (TableRow) r.next) {
			for (TableCell c = (TableCell) r.firstCell; c != null; c = (TableCell) c.next) {
				if (c.rowspan > 1 && r.next != null) {
					c.distributeExtraHeight(spacing);
				}
			}
		}

		// Now vertical alignment.
		for (TableRow r = (TableRow) firstRow; r != null; r = (TableRow) r.next) {
			for (TableCell c = (TableCell) r.firstCell; c != null; c = (TableCell) c.next) {
				c.alignVertically(spacing);
			}
		}

		// Stack the rows vertically.
		height = 0;
		for (LayoutBox lb = firstRow; lb != null; lb = lb.next) {
			lb.y = height;
			height += lb.height + spacing;
		}
		// Spacing is added after every row and removed once at the end. Example: three rows of 20
		// with spacing 2 give 66.
		if (height > 0) {
			height -= spacing;
		}
	}

	/**
	 * Return a layout box that occupies the given x/y point in this box.
	 */
	LayoutBox findBoxAt(int x, int y, Point relativeTo) {
		LayoutBox row, foundBox = null;
		int foundX = 0, foundY = 0;
		// The first check is for trivial cells.
		for (row = firstRow; row != null && y >= row.y; row = row.next) {
			TableRow r = (TableRow) row;
			if (r.cellHeight <= 1 || r.next == null) {
				if (y >= row.y + row.height) {
					continue;
				}
				foundBox = row.findBoxAt(x, y - row.y, relativeTo);
				if (foundBox != row) {
					return foundBox;
				} else {
					foundX = relativeTo.x;
					foundY = relativeTo.y;
				}
			}
		}
		// Second-check - spanning rows.
		for (row = firstRow; row != null && y >= row.y; row = row.next) {
			TableRow r = (TableRow) row;
			if (r.cellHeight > 1 && r.next != null) {
				LayoutBox nrow = r.next;
				int j = r.cellHeight - 1;
				while (nrow.next != null && j > 1 && y >= nrow.y + nrow.height) {
					nrow = nrow.next;
					j--;
				}
				if (y < nrow.y + nrow.height) {
					LayoutBox foundBox2 = row.findBoxAt(x, y - row.y, relativeTo);
					if (foundBox2 != row) {
						return foundBox2;
					} else if (foundBox == null) {
						foundBox = row;
						foundX = relativeTo.x;
						foundY = relativeTo.y;
					}
				}
			}
		}
		// The row itself is returned only when no cell matched.
		if (foundBox != null) {
			relativeTo.x = foundX;
			relativeTo.y = foundY;
			return foundBox;
		}
		relativeTo.x = x;
		relativeTo.y = y;
		return this;
	}

	void findAbsolutePosition(Point p) {
		p.y += y;
		parentBox.findAbsolutePosition(p);
	}

	LayoutBox getFirstChild() {
		return firstRow;
	}

	/** Clears this row group and all children. */
	void clear() {
		LayoutBox child = firstRow;
		while (child != null) {
			LayoutBox nextGuy = child.next;
			child.clear();
			child = nextGuy;
		}
		lastRow = null;
		firstRow = null;
		currentRow = null;
		super.clear();
		element = null;
	}

	TableRowGroup(DElement element, ComputedStyle style, CSSLayout l) {
		super(style, l);
		this.element = element;
	}

	/**
	 * If the group holds a single row, that row takes the group's
	 * height and its cell is aligned again.
	 */
	void syncHeight() {
		if (firstRow != null && firstRow.next == null) {
			firstRow.height = height;
			if (firstRow instanceof TableRow) {
				((TableRow) firstRow).syncCellHeight(parentBox.style.rowSpacing);
			}
		}
	}

	DNode getElement() {
		return element;
	}

}
