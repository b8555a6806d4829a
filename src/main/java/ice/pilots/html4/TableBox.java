/*
 * Lays out, paints and hit-tests a table made of row groups, column boxes and an optional caption,
 * linked through their next fields. addChild sorts children into those lists and wraps stray
 * content in an anonymous row group. resetLayout must run before layout: it sizes the per-column
 * arrays (named row*, indexed by column, counted by rowCount) and derives minWidth and maxWidth
 * from them. layout then splits the chosen width across the columns and stacks the caption and row
 * groups downward, and paint and findBoxAt walk the same lists.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableBox extends LayoutBox {

  int percentTotal = 0;
  int rowCount = 0;
  /**
   * Per-column arrays of length rowCount, reallocated by resizeArrays only when that count
   * changes, so an unchanged count keeps earlier rowLocked flags.
   */
  int [] rowPercents;
  boolean [] rowLocked;
  /**
   * rowMinHeights and rowBaseHeights sum to minWidth and maxWidth, rowHeights holds the sizes
   * layout chooses, and rowTops holds each column's horizontal start offset.
   */
  int [] rowTops, rowHeights, rowBaseHeights, rowMinHeights;

  private DElement element;
  private ElementLayout            caption;
  private LayoutBox firstRow, lastRow, firstColumn, lastColumn;
  /**
   * Receives stray children; cleared whenever a row group is added, so later stray content starts
   * a new group.
   */
  private TableRowGroup anonymousRow;

  /**
   * Starting from the origin, findAbsolutePosition leaves the box's absolute position in start.
   */
  void fillBounds(Rectangle obounds) {
    Point  start = new Point();
    start.y = 0;
    start.x= 0;
    findAbsolutePosition(start);
    obounds.x = start.x;
    obounds.y = start.y;
    obounds.width = width;
    obounds.height = height;
  }


  public String toString() {

    String parentText = super.toString();


    String value = "table"+
      parentText;


    return value;
  }

  /**
   * Subtracts each column's span until one covers the index, then descends into that column's own
   * columns with the index kept relative to its start. With spans 2 and 3, index 3 skips the first
   * (becoming 1) and enters the second. A column with no children is returned, and an index past
   * all spans gives null.
   */
  TableColumn findColumn(int column) {
    LayoutBox next = firstColumn;
    while (next != null) {
      TableColumn col = (TableColumn)next;
      if (col.span > column) {
	next = col.firstChild;
	if (next == null) {
	  return col;
	}
      }else {
	column -= col.span;
	next = next.next;
      }
    }
    return null;
  }


  LayoutBox addChild(LayoutBox child) {
    if (child instanceof TableRowGroup) {
      if (firstRow == null) {
	lastRow = child;
	firstRow = child;
	child.next = null;
      } else {
	// row groups with display 50 stay at the end of the list
	if (lastRow.style.display == 50  &&
	    child.style.display != 50) {
	  // With a single display-50 group, the child becomes the head; otherwise it is linked after
	  // the last group before the first display-50 one, and lastRow keeps pointing at the
	  // display-50 group.
	  if (firstRow == lastRow) {
	    firstRow = child;
	    child.next = lastRow;
	  } else {
	    LayoutBox previous = firstRow;
	    while (previous.next != null &&
		   previous.next.style.display != 50) {
	      previous = previous.next;
	    }
	    child.next = previous.next;
	    previous.next = child;
	  }
	} else {
	  lastRow.next = child;
	  child.next = null;
	  lastRow = child;
	}
      }
      child.setParent(this);
      anonymousRow = null;

    } else if (child instanceof TableColumn) {
      if (firstColumn == null) {
	lastColumn = child;
	firstColumn = child;
	child.next = null;
      } else {
	lastColumn.next = child;
	child.next = null;
	lastColumn = child;
      }
    } else {
      if (child instanceof ElementLayout&&
	  child.style.display == 55){
	caption = (ElementLayout)child;
	child.setParent(this);
      }else if (child instanceof TextBox&&
	  ((TextBox)child).isBlank()){
	return this;
      }else {
	TableRowGroup row = anonymousRow;
	if (row == null) {
	  ComputedStyle style = new ComputedStyle(this.style);
	  style.display = 48;
	  row = new TableRowGroup(null, style, cssLayout);
	  // addChild clears anonymousRow, so the field must be set after this call, or every stray
	  // child would get its own group.
	  addChild(row);
	  anonymousRow = row;
	}
	row.addChild(child);
      }
    }
    return this;
  }

  void paint(Graphics g) {
    if ((style.flags  & 1) == 0) {
      return;
    }

    Rectangle clip = g.getClipBounds();
  	
    int yOffset = 0;
    int captionHeight = 0;
    // Background and borders start below the caption, which layout places at y 0; a 20-pixel
    // caption leaves them covering y 20 to height.
    if(caption != null){
      captionHeight = ((LayoutBox)caption).height;
      yOffset += captionHeight;
    }
    paintBackground(g, clip, 0, yOffset, width, height - yOffset, 0);
    paintBorders(g, clip, 0, yOffset, width, height - yOffset,
		 style.borderTopWidth > 0 && style.borderTopStyle != 8,
		 style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
		 style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
		 style.borderRightWidth > 0 && style.borderRightStyle != 8);

    TableRowGroup  next = (TableRowGroup)firstRow;
    while (next != null) {
      next.paint(g);
      next = (TableRowGroup)next.next;
    }
    if(caption != null){
      // The caption paints in its own coordinates, so g and the background painter are both
      // shifted to it and back, keeping them in step for later painting.
      g.translate(((LayoutBox)caption).x,((LayoutBox)caption).y);
      cssLayout.backgroundPainter.translate(((LayoutBox)caption).x,((LayoutBox)caption).y);
      caption.paint(g);
      g.translate(-((LayoutBox)caption).x,-((LayoutBox)caption).y);
      cssLayout.backgroundPainter.translate(-((LayoutBox) caption).x, -((LayoutBox) caption).y);
    }

  }

  /**
   * A lone row group is stretched down to the table height. This runs after specifiedHeight has been
   * applied and before the bottom border, padding and margin are added.
   */
  private void stretchSoleRow() {
    // Example: table height 300 with the row group at y 40 gives the group height 260.
    TableRowGroup row = (TableRowGroup)firstRow;
    if(row != null && row.next == null) {
      row.height = height - row.y;
      row.syncHeight();
    }
  }
  // lay out the table: distribute the column widths, then lay out
  // the caption and the row groups below each other.
  void layout(int availableWidth, int availableHeight, LayoutContext context) {
    // specifiedHeight stays -1 unless a fixed height is set, and is later a lower bound for the
    // final height; a percentage height only changes layoutHeight.
    int layoutHeight = availableHeight;
    int specifiedHeight = -1;

    if(availableWidth < minWidth) {
      availableWidth = minWidth;
    }

    // These left and right sums are border width plus padding. resetLayout and findBoxAt use the same
    // sums.
    int borderAndPaddingLeft = style.borderLeftWidth + style.paddingLeft; 
    int borderAndPaddingRight = style.borderRightWidth + style.paddingRight;

    if ((style.sizingFlags  & 8) != 0) {
      // The height is taken as a percentage here: 600 available at 50 gives 300.
      layoutHeight = (availableHeight * style.height) / 100;
    } else if (style.height > 0) {
      layoutHeight = style.height;
      specifiedHeight = style.height;
    }

    int startX = 0;
    int endX = 0;
    // Example: 800 available with margins 10 and 20 gives 770, then 500 if maxWidth is 500.
    if(style.width == -123456) {
      if(style.marginLeft != -123456) {
        startX = style.marginLeft;
      }
      if(style.marginRight != -123456) {
        endX = style.marginRight;
      }
      width = availableWidth - startX - endX;
      if (width < minWidth) {
        width = minWidth;
      }
      if(width > maxWidth) {
        width = maxWidth;
      }
    } else if ((style.sizingFlags  & 0x100000) != 0){
      // The percentage applies to the content area, and border and padding are added back: 600
      // available, 10 per side and 50 give 580*50/100+20 = 310, centered with 145 on each side
      // unless both margins are set.
      width = (availableWidth - borderAndPaddingLeft - borderAndPaddingRight) * style.width / 100 + borderAndPaddingLeft + borderAndPaddingRight;
      if(width < minWidth) {
        width = minWidth;
      }
      if(style.marginLeft != -123456 &&
         style.marginRight != -123456) {
        startX = style.marginLeft;
        endX = style.marginRight;
      } else {
        startX = endX = (availableWidth - width) / 2;
      }
    }else {
      width = borderAndPaddingLeft + borderAndPaddingRight + style.width;
      if(width < minWidth) {
        width = minWidth;
      }
      if(style.marginLeft != -123456 &&
         style.marginRight != -123456) {
        startX = style.marginLeft;
        endX = style.marginRight;
      } else {
        if (width < availableWidth) {
          // The free space is split evenly: width 400 in 500 gives 50.
          startX = endX = (availableWidth - width) / 2;
        }
      }
    }

    x += startX;

    int borderAndPaddingTop = style.borderTopWidth + style.paddingTop; 
    int borderAndPaddingBottom = style.borderBottomWidth + style.paddingBottom; 
    layoutHeight -= borderAndPaddingTop + borderAndPaddingBottom;

    int usedWidth = context.usedWidth();
    int framesetWidth = context.availableWidth();

    if(usedWidth > 0) {
      x += usedWidth;
    }

    // Beside floats, the table narrows to the context's available width, but not below minWidth.
    if(context.hasFloats()){
      if(framesetWidth > 0 && framesetWidth < width) {
	width = framesetWidth;
	if(width < minWidth) {
	  width = minWidth;
	}
      }
    }


    int defaultWidth = width;

    // Width left for columns after border, padding and rowCount + 1 spacings, one at each edge and
    // one between each pair of columns.
    int leftOffset = defaultWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing * (rowCount + 1));
    if((defaultWidth >= maxWidth) && (percentTotal == 0)) {

      // Locked columns keep their base size; count and bcount shrink as columns are placed, so
      // rounding leftovers go to later columns: bases 100 and 100 filling 300 give 150, then
      // 150*100/100 = 150.
      if(style.width != 0 && defaultWidth != maxWidth) {
        // scale each unlocked base size in proportion to the width
        int count = leftOffset;
        int bcount = maxWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing* (rowCount + 1)) ;

        for(int i = 0; i < rowCount; i++){

          if((bcount > 0) && !rowLocked[i]){
            rowHeights[i] = rowBaseHeights[i]*count/bcount;
          } else {
            rowHeights[i] = rowBaseHeights[i];
          }
          count -= rowHeights[i];
          bcount -= rowBaseHeights[i];
        }
      }else {
        for(int i = 0; i < rowCount; i++){
          rowHeights[i] = rowBaseHeights[i];
        }
      }
    } else if(defaultWidth <= minWidth) {
      // use the minimums in all cells
      for(int i = 0; i < rowCount; i++){
        rowHeights[i] = rowMinHeights[i];
      }
    } else if (percentTotal != 0){
      //If there are percent numbers, we allocate them in
      // order as best we can (percent numbers may over-allocate).
      // Once we have a full range interval, we allocate those
      // points directly.  Below that we divide up the percentage
      // numbers so they fit in the range.
      int percentFill = borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing * (rowCount + 1);
      int currentPercent;
      for(int i = 0; i < rowCount; i++) {
        if(rowPercents[i] > 0) {
          currentPercent = rowPercents[i] * (defaultWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing * (rowCount + 1)))/100;
          if(currentPercent < rowMinHeights[i]) {
            currentPercent = rowMinHeights[i];
          }
          percentFill += currentPercent;
        } else {
          percentFill += rowBaseHeights[i];
        }
      }
      if(defaultWidth >= percentFill) {
        // there is extra room left, do the reflection thing any way
        int count = leftOffset;
        int bcount = maxWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing* (rowCount + 1));

        for(int i = 0; i < rowCount; i++){
          int allocationHeight = rowBaseHeights[i];
          if(bcount > 0 && !rowLocked[i]){
            if (rowPercents[i] > 0) {
              currentPercent = rowPercents[i] * (defaultWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing * (rowCount + 1)))/100;
              if(currentPercent < rowMinHeights[i]) {
                currentPercent = rowMinHeights[i];
              }
              rowHeights[i] = currentPercent;
            } else {
              rowHeights[i] = (allocationHeight * count)/bcount;
            }
          } else {
            rowHeights[i] = allocationHeight;
          }
          count -= rowHeights[i];
          bcount -= allocationHeight;
        }

      } else {
        // Otherwise each column moves from its minimum toward its target (percentage share or
        // base) by the spare fraction count/usage.
        int count = defaultWidth - minWidth;
        int usage = percentFill - minWidth;

        for(int i = 0; i < rowCount; i++) {
          int width1 = rowMinHeights[i];
          int width2 = rowBaseHeights[i];
          if(rowPercents[i] > 0) {
            currentPercent = rowPercents[i] * (defaultWidth - (borderAndPaddingLeft + borderAndPaddingRight + style.borderSpacing * (rowCount + 1)))/100;
           if(currentPercent < width1) {
              currentPercent = width1;
            }
            width2 = currentPercent;
          }
          if(usage > 0) {
            rowHeights[i] = width1+(width2-width1)*count/usage;
          } else {
            rowHeights[i] = rowMinHeights[i];
          }
          usage += - width2 + width1;
          count += - rowHeights[i] + width1;
        }
      }
    }else {
      // we have extra width, but no percent allocations.  We start with
      // minimums and distribute up to the base heights
      int count = defaultWidth - minWidth;
      int usage = maxWidth - minWidth;
      // Both count and usage shrink as columns are placed: minimums 50 and 50, bases 150 and 250
      // and 150 spare give 50+100*150/300 = 100, then 50+200*100/200 = 150.
      for(int i = 0; i < rowCount; i++) {
        int width1 = rowMinHeights[i];
        int width2 = rowBaseHeights[i];
        if(usage > 0) {
          rowHeights[i] = width1+(width2-width1)*count/usage;
        } else {
          rowHeights[i] = rowMinHeights[i];
        }
        usage += - width2 + width1;
        count += - rowHeights[i] + width1;
      }
    }

    // With left sum 5, spacing 2 and sizes 100 and 150, the offsets are 7 and 109, and currentTop
    // ends at 261 + 5 = 266.
    int currentTop = borderAndPaddingLeft + style.borderSpacing;
    for(int i = 0; i < rowCount; i++){

      rowTops[i] = currentTop;
      currentTop += rowHeights[i] + style.borderSpacing;
    }
    currentTop += borderAndPaddingRight;

    // now we've got all of our heights, we just lay out the rows
    // according to those calculations
    height = borderAndPaddingTop + style.rowSpacing;

    if(caption != null){

      caption.y = 0;
      caption.x = borderAndPaddingLeft;
      // The caption spans the width the columns take, without border and padding on either side.
      int soleCaptionWidth = currentTop - borderAndPaddingLeft - borderAndPaddingRight;
      ((TableCell)caption).layoutCell(soleCaptionWidth, -1);
      height += ((LayoutBox)caption).height;
    }

    // Each group spans the content width less one spacing at each side and starts right below the
    // previous group.
    TableRowGroup row = (TableRowGroup)firstRow;
    while (row != null) {
      row.x = borderAndPaddingLeft + style.borderSpacing;
      row.width = width - borderAndPaddingLeft - borderAndPaddingRight - 2 * style.borderSpacing;
      row.y = height;
      row.layoutRows(layoutHeight);
      height += row.height;
      row = (TableRowGroup)row.next;
    }

    // The fixed height is applied before stretchSoleRow, so a lone row group grows into it, and
    // before the bottom sums are added.
    if(specifiedHeight > height) {
      height = specifiedHeight;
    }
    stretchSoleRow();

    height += borderAndPaddingBottom + style.rowSpacing;

    context.advanceLine(height);
  }

  // compute the max and min widths by looking at the childrens
  // use the compute column sizes and distribute widths methods embedded
  // in each table row to process the various numbers into a single overall
  // description.
  void resetLayout() {
    resizeArrays();

    maxWidth = 0;
    minWidth = 0;

    if(caption != null) {
      caption.resetLayout();
    }


    for(int i = 0; i < rowCount; i++) {
      rowBaseHeights[i] = 0;
      rowMinHeights[i] = 0;
      rowPercents[i] = 0;
    }

    // Every row of every group runs computeColumnSizes before any row runs distributeWidths; the
    // sums below are read after both passes.
    LayoutBox row = firstRow;
    LayoutBox cell;
    while(row != null) {
      cell = ((TableRowGroup)row).firstRow;
      while(cell != null) {
        ((TableRow)cell).computeColumnSizes();
        cell = cell.next;
      }
      row = row.next;
    }

    row = firstRow;
    while(row != null) {
      cell = ((TableRowGroup)row).firstRow;
      while(cell != null) {
        ((TableRow)cell).distributeWidths();
        cell = cell.next;
      }
      row = row.next;
    }

    boolean hasAllPercents = true;
    percentTotal = 0;

    // A percentage that would push the total past 100 becomes 0, or 100 for the first percentage
    // column: 60 then 50 become 60 and 0, and a lone 150 becomes 100. hasAllPercents stays true
    // only if every column ends with a percentage.
    for(int i = 0; i < rowCount ; i++) {
      minWidth += rowMinHeights[i];
      maxWidth += rowBaseHeights[i];

      if(rowPercents[i] > 0) {
        if((rowPercents[i]+percentTotal) > 100) {
          rowPercents[i] = (percentTotal == 0 ? 100 : 0);
        }
        percentTotal += rowPercents[i];
      }
      if(rowPercents[i] == 0) {
        hasAllPercents = false;
      }
    }

    int correction = (rowCount + 1)*style.borderSpacing;
    maxWidth += correction;
    minWidth += correction;

    int specWidth = 0;

    // Only a fixed width, neither -123456 nor a percentage, becomes specWidth.
    if(style.width != -123456 &&
       (style.sizingFlags  & 0x100000) == 0) {
      specWidth = style.width;
    }

    if(hasAllPercents && percentTotal < 100 && rowCount > 0) {
      // scale the percentages up so they add up to 100
      int scanCount = 0;
      for(int i = 0; i < rowCount; i++) {
        if(rowPercents[i] > 0) {
          rowPercents[i] = rowPercents[i] * 100 / percentTotal;
          scanCount += rowPercents[i];
        }
      }
      // Rounding can leave the sum short: 1, 1 and 1 become 33 each, and the first percentage
      // column gets the missing 1.
      if(scanCount != 100) {
        for(int i = 0; i < rowCount; i++) {
          if(rowPercents[i] > 0) {
            rowPercents[i] += 100 - scanCount;
            scanCount += 100 - scanCount;
            break;
          }
        }
      }
      percentTotal = scanCount;
    }

    if(specWidth > minWidth) {
      int count = 0;
      if (percentTotal > 0) {
        // count keeps the full fixed width, which becomes both bounds after this branch; the
        // columns share it less the spacing.
        count = specWidth;
        specWidth = specWidth - (rowCount + 1) * style.borderSpacing;
        int[] tmp = new int[rowCount];
        int total = 0;
        int tmpSpacing = 0;
        int zeroCount = 0;
        int addIn = 0;
        // A percentage share that reaches the column minimum goes into tmp and tmpSpacing, a
        // smaller share counts its minimum in addIn, and non-percentage minimums go into
        // zeroCount; dcount is how far these exceed specWidth.
        for(int i = 0; i < rowCount; i++) {
          tmp[i] = 0;
          if(rowPercents[i] > 0) {
            int share = specWidth * rowPercents[i] / 100;
            if(share >= rowMinHeights[i]) {
              total += rowMinHeights[i];
              tmpSpacing += share;
              tmp[i] = share;
            } else {
              addIn += rowMinHeights[i];
            }
          } else {
            zeroCount += rowMinHeights[i];
          }
        }
        int dcount = tmpSpacing + addIn + zeroCount - specWidth;

        // The excess is taken one unit per pass from percentage columns with room left, but only
        // when specWidth exceeds the summed minimums by at least the excess.
        if(dcount > 0 && specWidth - (total + zeroCount + addIn) >= dcount) {
          // take the excess off the percentage columns one unit at a time
          int x = 0;
          while(dcount > 0) {
            if(rowPercents[x] > 0 && tmp[x] > 0) {
              tmp[x]--;
              tmpSpacing--;
              dcount--;
            }
            x++;
            if(x >= rowCount) {
              x = 0;
            }
          }

        }
        if(dcount <= 0) {

          // addIn becomes the width left for non-percentage columns, split in proportion to their
          // minimums; percentage columns left at 0 take their minimum.
          addIn = specWidth - tmpSpacing - addIn;

          for(int i = 0; i < rowCount; i++) {
            if (rowPercents[i] > 0) {
              if(tmp[i] == 0) {
                tmp[i] = rowMinHeights[i];
              }
            }else {
              tmp[i] = addIn*rowMinHeights[i]/zeroCount;
            }
            rowBaseHeights[i] = rowMinHeights[i] = tmp[i];
          }


        } else {
          total = 0;
          for(int i = 0; i < rowCount; i++) {
            total += rowMinHeights[i];
          }
          if(total <= specWidth) {
            for(int i = 0; i < rowCount; i++) {
              tmp[i] = rowMinHeights[i]*specWidth/total;
              rowBaseHeights[i] = rowMinHeights[i] = tmp[i];
            }
          }
        }


      } else if(specWidth >= maxWidth) {
        // A fixed width at or above maxWidth scales base sizes up to fill it, with shrinking
        // remainders as in layout.
        count = specWidth;

        specWidth = specWidth - (rowCount + 1) * style.borderSpacing;
        int usage = maxWidth - (rowCount + 1) * style.borderSpacing;

        for(int i = 0; i < rowCount; i++) {
          int rh = rowBaseHeights[i];
          if (usage > 0) {
            rowBaseHeights[i] = rh*specWidth/usage;
            rowMinHeights[i] = rowBaseHeights[i];
          }
          specWidth -= rowBaseHeights[i];
          usage -= rh;
        }

      } else {

        count = specWidth;
        specWidth = specWidth - minWidth;
        int usage = maxWidth - minWidth;
        for(int i = 0; i < rowCount; i++) {
          int rh = rowMinHeights[i];
          int rh1 = rowBaseHeights[i];
          if(usage > 0) {
            rowMinHeights[i] += (rh1-rh)*specWidth/usage;
            rowBaseHeights[i] = rowMinHeights[i];
          }
          usage += - rh1 + rh;
          specWidth += - rowBaseHeights[i] + rh;
        }

      }

      maxWidth = specWidth = count;
      minWidth = specWidth;

    }else if(specWidth != 0) {
      // A fixed width at or below minWidth pins the base sizes and maxWidth to the minimums.
      maxWidth = minWidth;
      for(int i = 0; i < rowCount; i++) {
        rowBaseHeights[i] = rowMinHeights[i];
      }
    }else if(style.width != -123456 &&
             (style.sizingFlags & 0x100000) != 0) {
      // clear the locks
      for(int i = 0; i < rowCount; i++) {
        rowLocked[i] = false;
      }
    }

    int adjustmentStart = style.borderLeftWidth + style.paddingLeft;
    int adjustmentEnd = style.borderRightWidth + style.paddingRight;
    maxWidth += adjustmentStart + adjustmentEnd;
    minWidth += adjustmentStart + adjustmentEnd;
  }


  LayoutBox getFirstRow() {
    return firstRow;
  }

  /**
   * Reports true only when the arrays were reallocated for a new column count.
   */
  private boolean resizeArrays() {
    int max = 0;
    TableRowGroup row = (TableRowGroup)firstRow;

    while(row != null) {
      if(row.columnCount > max) {
        max = row.columnCount;
      }
      row = (TableRowGroup)row.next;
    }
    if (max != rowCount) {
      rowCount = max;
      rowMinHeights = new int[max];
      rowBaseHeights = new int[max];
      rowHeights = new int[max];
      rowTops = new int[max];
      rowLocked = new boolean[max];
      rowPercents = new int[max];
      return true;
    }
    return false;
  }


  DNode getElement() {
    return element;
  }

  /**
   * Inside the horizontal range, the caption is tried first, then the first row group spanning y,
   * with y made relative to that box; the group's answer is returned as is. Any other point
   * returns the table itself, with the point stored in obounds.
   */
  LayoutBox findBoxAt(int x,int y,Point obounds){
    int borderAndPaddingLeft = style.borderLeftWidth + style.paddingLeft;
    int borderAndPaddingRight = style.borderRightWidth + style.paddingRight;
    int right = (width - borderAndPaddingLeft - borderAndPaddingRight);
    if(x >= borderAndPaddingLeft && x < right ){
      if(caption != null){
        LayoutBox c = caption;
        if(y >= c.y && y < c.y + c.height){
          LayoutBox ret = c.findBoxAt(x,y - c.y,obounds);
          if(ret != null){
            return ret;
          }
        }
      }
      LayoutBox row = firstRow;
      while(row != null){
        if(y >= row.y && y < row.y + row.height){
          return row.findBoxAt(x,y - row.y,obounds);
        }
        row = row.next;
      }
    }else{
      obounds.x = x;
      obounds.y = y;
      return this;
    }
    obounds.x = x;
    obounds.y = y;
    return this;
  }

  LayoutBox getFirstChild(){
    return firstRow;
  }

  int kind(){
    return  1;
  }

  /**
   * Each next link is read before its box is released, so the walk does not rely on the links of
   * released boxes.
   */
  void releaseChildren(){
    if(caption != null){
      caption.releaseChildren();
    }
    caption = null;
    LayoutBox ctr = firstRow;
    LayoutBox prev;
    while(ctr != null){
      prev = ctr;
      ctr = ctr.next;
      prev.releaseChildren();
    }
    firstRow = lastRow = null;
    anonymousRow = null;
    ctr = firstColumn;
    while(ctr != null){
      prev = ctr;
      ctr = ctr.next;
      prev.releaseChildren();
    }
    firstColumn = lastColumn = null;
    super.releaseChildren();
    element = null;
  }

  TableBox(DElement element,ComputedStyle style,CSSLayout layout) {
    super(style,layout);
    this.element = element;
  }

}
