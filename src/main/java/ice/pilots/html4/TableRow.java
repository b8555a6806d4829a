package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Lays out the cells inside a table row, and also handles the implied
 * cells for all non-TableCell boxes.
 */
class TableRow extends LayoutBox {
	/**
	 * The largest rowspan among this row's cells, at least 1.
	 */
	int cellHeight = 1;
	private TableCell currentCell;
	LayoutBox firstCell, lastCell;
	private DElement element;

	boolean accepts(int x, int y) {
		return true;
	}

	public String toString() {
		return new StringBuffer("tablerow ").append(super.toString()).toString();
	}

	/**
	 * Returns the table column index at which the given cell is placed,
	 * searching from pos; also settles the cell's colspan and records
	 * its rowspan in the row group.
	 */
	private int findColumn(TableCell cell, int pos) {
		TableRowGroup rg = (TableRowGroup) parentBox;

		if (rg.columnWidths == null) {
			return pos;
		}
		int firstFound = -1;
		int firstFoundSpan = -1;
		// Example in STRICT mode: columnCount 4, columnWidths [0,2,0,0], colspan 2 from 0. Column
		// 0 alone is too narrow and is kept as a fallback; column 1 is taken, so the cell lands at
		// 2 with span 2.
		while (pos < rg.columnCount) {
			// skip the columns still occupied by rowspans from rows above.
			while (pos < rg.columnCount && rg.columnWidths[pos] != 0) {
				pos++;
			}
			// pos is the first free entry in the table, or equal to rg.columnCount
			int k = 0;
			while (pos + k < rg.columnCount
				&& (cell.colspan == 0 || k < cell.colspan)
				&& rg.columnWidths[pos + k] <= 0) {
				k++;
			}
			// An exact fit ends the search at pos.
			if (k > 0 && k == cell.colspan) {
				break;
			}
			if (k > 0) {
				firstFound = pos;
				firstFoundSpan = k;
				// A colspan of 0, or any non-STRICT document, takes the first free run found.
				if (cell.colspan == 0 || !DDocument.STRICT) {
					break;
				}
			}
			if (pos + k == rg.columnCount) {
				break;
			}
			pos += k;
		}
		if (pos < rg.columnCount) {
			if (cell.colspan == 0) {
				// A colspan of 0 stretches to the last known column.
				cell.colspan = rg.columnCount - pos;
			}
		} else if (firstFound >= 0) {
			// Use the gap found earlier.
			pos = firstFound;
			cell.colspan = firstFoundSpan;
		} else if (cell.colspan == 0) {
			// A new column at the end.
			cell.colspan = 1;
		}

		// Grow the rowspan array if the cell reaches past it.
		if (pos + cell.colspan > rg.columnWidths.length) {
			// Doubling until the cell fits. Example: length 4, pos 3 and colspan 6 need 9, so the
			// array grows to 16.
			int newLength = rg.columnWidths.length << 1;
			while (pos + cell.colspan > newLength) {
				newLength = newLength << 1;
			}
			int[] newCounts = new int[newLength];
			System.arraycopy(rg.columnWidths, 0, newCounts, 0, rg.columnWidths.length);
			rg.columnWidths = newCounts;
		}
		if (pos + cell.colspan > rg.columnCount) {
			rg.columnCount = pos + cell.colspan;
		}
		// Each covered column keeps the larger of its pending count and this cell's rowspan.
		for (int i = 0; i < cell.colspan; i++) {
			if (cell.rowspan > rg.columnWidths[pos + i]) {
				rg.columnWidths[pos + i] = cell.rowspan;
			}
		}
		return pos;
	}

	LayoutBox addChild(LayoutBox b) {
		if (b instanceof TableCell) {
			TableCell nc = (TableCell) b;
			if (nc.rowspan > this.cellHeight) {
				this.cellHeight = nc.rowspan;
			}

			if (firstCell == null) {
				// The first cell searches from column 0; later cells start after the previous
				// cell's columns.
				nc.cellIndex = findColumn(nc, 0);
				firstCell = lastCell = nc;
				nc.next = null;
			} else {
				TableCell lc = (TableCell) lastCell;
				nc.cellIndex = findColumn(nc, lc.cellIndex + lc.colspan);
				lastCell.next = nc;
				nc.next = null;
				lastCell = nc;
			}
			b.setParent(this);
			// cellIndex is set by findColumn above, so the column lookup must come after it.
			nc.linkColumn(((TableBox) parentBox.parentBox).findColumn(nc.cellIndex));
			currentCell = null;
		} else {
			// a collapsible text box is dropped here.
			if (b instanceof TextBox && ((TextBox) b).isBlank()) {
				return this;
			}
			TableCell tc = currentCell;
			// displayType 54 is given to the anonymous cell that gathers consecutive non-cell
			// children.
			if (tc == null) { // make an anonymous table cell
				ComputedStyle cs = new ComputedStyle(style);
				cs.display = 54;
				tc = new TableCell(null, cs, cssLayout);
				addChild(tc);
				currentCell = tc;
			}
			tc.addChild(b);
		}
		return this;
	}

	void paint(Graphics g) {
		if ((style.flags & 1) == 0) {
			return;
		}

		// The row takes left and width from its group on every paint.
		x = parentBox.x;
		width = parentBox.width;

		TableCell t = (TableCell) firstCell;
		Rectangle clip = g.getClipBounds();
		while (t != null) {
			// Only cells overlapping the clip horizontally are painted; g and backgroundPainter
			// are translated and restored together.
			if (t.x + t.width > clip.x && t.x < clip.x + clip.width) {
				g.translate(t.x, 0);
				cssLayout.backgroundPainter.translate(t.x, 0);
				t.paint(g);
				g.translate(-t.x, 0);
				cssLayout.backgroundPainter.translate(-t.x, 0);
			}
			t = (TableCell) t.next;
		}
	}

	void layoutCells(int p) {
		TableBox table = ((TableBox) parentBox.parentBox);
		for (TableCell cell = (TableCell) firstCell; cell != null; cell = (TableCell) cell.next) {
			cell.x = table.rowTops[cell.cellIndex];
			// The width covers the spanned entries plus the spacing between them. Example: colspan
			// 3 over 50, 60, 70 with spacing 2 gives 184.
			int w = (cell.colspan - 1) * table.style.borderSpacing;
			for (int i = 0; i < cell.colspan; i++) {
				w += table.rowHeights[cell.cellIndex + i];
			}
			cell.width = w;
			cell.layoutCell(w, p);
		}
	}

	/**
	 * Spreads the minimum and maximum widths of cells that span
	 * several columns over those columns.
	 */
	void distributeWidths() {
		TableBox tb = (TableBox) parentBox.parentBox;
		int totalHeight = 0;
		int[] minHeights = tb.rowMinHeights;
		int[] baseHeights = tb.rowBaseHeights;

		for (TableCell tc = ( TableCell )firstCell; tc != null; tc = ( TableCell )tc.next ) {
			if (tc.colspan == 1) {
				continue;
			}
			tc.measure(); // gets min and max widths.
			// The spacing inside the span is taken off before the width is spread. Example:
			// colspan 3, spacing 2 and minWidth 104 leave 100.
			int xtraWidth = tb.style.borderSpacing * (tc.colspan - 1);
			int origWidth = tc.minWidth - xtraWidth;
			int maxWidth = tc.maxWidth - xtraWidth;
			int s = 0, maxS = 0;
			// sum the current minimum and maximum widths of the spanned columns.
			for (int i = 0; i < tc.colspan; i++) {
				s += minHeights[tc.cellIndex + i];
				maxS += baseHeights[tc.cellIndex + i];
			}
			if (s < origWidth) {
				if (s > 0) {
					if (maxS >= origWidth) {
						// Avoid exceeding the max by using a distribution biased
						// towards the columns that can still grow (maxS>s).
						int remainingSum = origWidth - s;
						int remainingMaxSum = maxS - s;
						for (int k = 0; k < tc.colspan; k++) {
							int sEntry = minHeights[tc.cellIndex + k];
							int mEntry = baseHeights[tc.cellIndex + k];
							// Guards against division by zero once all room has been given out.
							if (remainingMaxSum > 0) {
								minHeights[tc.cellIndex + k] += (mEntry - sEntry) * remainingSum / remainingMaxSum;
							}
							remainingMaxSum += sEntry - mEntry;
							remainingSum += sEntry - minHeights[tc.cellIndex + k];
						}
					} else {
						for (int i = 0; i < tc.colspan; i++) {
							// Integer division can leave the sum slightly below origWidth.
							// Example: maximums [1,2] and origWidth 10 give [3,6].
							minHeights[tc.cellIndex + i] = (baseHeights[tc.cellIndex + i] * origWidth) / maxS;
						}
					}
				} else { // no minimum yet; split evenly.
					// The remainder is dropped. Example: 31 over 2 columns gives 15 each.
					int entry = origWidth / tc.colspan;
					for (int i = 0; i < tc.colspan; i++) {
						minHeights[tc.cellIndex + i] = entry;
					}
				}
			}
			if (maxS < maxWidth) {
				if (maxS > 0) {
					for (int i = 0; i < tc.colspan; i++) {
						// Maximums grow in proportion to their current size, so a column at 0
						// stays 0.
						baseHeights[tc.cellIndex + i] += ((maxWidth - maxS) * baseHeights[tc.cellIndex + i]) / maxS;
					}
				} else {
					int entry = maxWidth / tc.colspan;
					for (int i = 0; i < tc.colspan; i++) {
						baseHeights[tc.cellIndex + i] = entry;
					}
				}
			}
		} // end for
	}

	/**
	 * Records the minimum and maximum widths, fixed sizes and
	 * percentages of the columns from the cells that span a single column.
	 */
	void computeColumnSizes() {
		TableBox tb = (TableBox) parentBox.parentBox;
		int colWidth = 0;
		int[] minWidths = tb.rowMinHeights; // space value alloted to columns (min and ...
		int[] baseWidths = tb.rowBaseHeights; // and max width)
		boolean[] locked = tb.rowLocked; // no override w/ %
		int[] percents = tb.rowPercents;
		TableCell tc = (TableCell) firstCell;
		while (tc != null) {
			// Cells spanning columns are handled in distributeWidths.
			if (tc.colspan > 1) { // skip
				tc = (TableCell) tc.next;
				continue;
			}
			tc.measure();
			int j = tc.cellIndex;
			if (tc.maxWidth > baseWidths[j]) {
				baseWidths[j] = tc.maxWidth;
			}
			if (tc.minWidth > minWidths[j]) {
				minWidths[j] = tc.minWidth;
			}
			if (tc.style.width != -123456) {
				// With bit 0x100000 set the value is kept in percents as the largest seen;
				// otherwise any positive value locks the column.
				if ((tc.style.sizingFlags & 0x100000) == 0) {
					if (tc.style.width > 0) {
						locked[j] = true;
					}
				} else if (tc.style.width > percents[j]) {
					percents[j] = tc.style.width;
				}
			} else { // check the column.
				LayoutBox cl = tc.column;
				if (cl != null && cl.style.width != -123456 && (cl.style.sizingFlags & 0x100000) != 0) {
					percents[j] = cl.style.width;
				}
			}
			tc = (TableCell) tc.next;
		}
	}

	DNode getElement() {
		return element;
	}

	LayoutBox findBoxAt(int x, int y, Point relativeTo) {
		for (LayoutBox child = firstCell; child != null; child = child.next) {
			if (x >= child.x && x < child.x + child.width && y >= child.y && y < child.y + child.height) {
				// Only the x offset is taken off, since cells in a row share its top.
				return child.findBoxAt(x - child.x, y, relativeTo);
			}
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
		return firstCell;
	}

	/** Clears this table row and all children. */
	void clear() {
		LayoutBox child = firstCell;
		while (child != null) {
			LayoutBox nextGuy = child.next;
			child.clear();
			child = nextGuy;
		}
		lastCell = null;
		firstCell = null;
		currentCell = null;
		super.clear();
		this.element = null;
	}

	TableRow(DElement e, ComputedStyle style, CSSLayout l) {
		super(style, l);
		this.element = e;
	}

	/**
	 * If the row holds a single table cell, aligns that cell
	 * vertically with the given spacing.
	 */
	void syncCellHeight(int spacing) {
		if (firstCell != null && firstCell.next == null && firstCell instanceof TableCell) {
			TableCell tc = (TableCell) firstCell;
			tc.alignVertically(spacing);
		}
	}

}
