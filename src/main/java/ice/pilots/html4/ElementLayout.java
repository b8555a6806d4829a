/*
 * Lays out and paints a CSS box, either as a vertical stack of block children or as inline content
 * broken into lines. layout first works out the width from the style's width, the margins and the
 * given limit. It then either stacks the children with collapsed margins and float clearance, or
 * walks the break offsets from collectBreaks and records each line in the lines array. paint,
 * findBoxAt, getRangeRect and findAbsolutePosition all read that lines array back. measure fills
 * minWidth and maxWidth, which layout uses, and addChild decides which of the two modes applies as
 * children arrive.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * In inline mode, content offsets are in the same units as widths: breaks are compared with
 * availableWidth, and an offset becomes an x position by plain subtraction.
 */
class ElementLayout extends ContainerBox{
    /**
     * Becomes true once a block child is added; children are then painted and hit-tested by their
     * own x and y rather than through lines.
     */
    protected boolean isPureBlock = false; 

    /**
     * Paints the background (skipped for the root, which has no parentBox), then the borders, then
     * the block children or each line, and last the trailing box.
     */
    public void paint (Graphics g) {
        int fl=style.flags;
	// Bit 1 of the flags must be set, or nothing of this box or its children is drawn.
	if ((fl&1)==0){
	    return;
	}
        // The clip is applied to a copy, so the caller's Graphics keeps its own clip; the copy is
        // disposed at the end.
        Graphics og=g;
        if (style.clip!=null){
            g = g.create(0,0,width, height);
            g.clipRect(style.clip.leftPx, style.clip.topPx,
                style.clip.rightPx-style.clip.leftPx,
                style.clip.bottomPx-style.clip.topPx);
        }
        Rectangle clip = g.getClipBounds();
        if (parentBox != null) {
            paintBackground(g,clip,0,0,width,height,0);
        }
        // A side gets a border only if its width is positive and its style is not 8.
        paintBorders(g,clip,
			0, 0, width,height,
			(style.borderTopWidth>0    && style.borderTopStyle    !=8),
			(style.borderBottomWidth>0 && style.borderBottomStyle !=8),
			(style.borderLeftWidth>0   && style.borderLeftStyle   !=8),
			(style.borderRightWidth>0  && style.borderRightStyle  !=8)
			);
        // The background overlay is translated in step with g, so both share the same origin for
        // each child or line.
        PaintOverlay oo = cssLayout.backgroundPainter;
        if (isPureBlock) {
            for (LayoutBox box=first; box!=null; box=box.next){
                // Children above the clip are skipped, and the loop stops at the first child below
                // it, so children are treated as being in increasing y order.
                if (box.y+box.height < clip.y)
                    continue;
                if (box.y > clip.y+clip.height)
                    break;

                g.translate(box.x, box.y);
                oo.translate(box.x, box.y);
                box.paint (g);
                g.translate(-box.x, -box.y);
                oo.translate(-box.x, -box.y);
            }
        } else {
            // bx and by are the content origin inside border and padding; by moves down by each
            // line's height.
            int bx = (style.borderLeftWidth+style.paddingLeft);
            int by = (style.borderTopWidth+style.paddingTop);
            int index=0, hb,LH;
            for (; index < sizeLines; index+=3) {
                int si = lines[index+ 0];
                hb = lines[index+2];
                // The third entry packs LH in the upper 16 bits and hb in the lower 16; the line's
                // height is their sum.
                LH = (hb) >> 16;
                hb = hb & 0xffff;
                if (by+hb+LH < clip.y) {
                    by += LH+hb;
                    continue;
                }
                if (by > clip.y + clip.height)
                    break;
                // An empty line is one whose next start equals its own. The entry after the last
                // line holds contentEnd, so this test also works for the final line.
                if (lines[index + 0+3] == si) { // do not paint empty lines!!!!
                    by += LH+hb;
                    continue;
                }

                // Shifting by -si maps content offset si to the line's left edge; e.g. bx 5, line
                // x 20 and si 300 put offset 300 at x 25.
                g.translate(bx-si + lines[index+1], by);
                oo.translate(bx-si + lines[index+1], by);
                paintLine(g, si, lines[index + 0+3]-si, LH, hb);
                g.translate(-bx+si-lines[index+1], -by);
                oo.translate(-bx+si-lines[index+1], -by);
                by += LH + hb;
            }
        } 
        // layout places the trailing box at x = -width, so it is drawn to the left of this box's
        // origin.
        if ( trailingBox != null){
            g.translate( trailingBox.x, trailingBox.y);
            oo.translate(trailingBox.x, trailingBox.y);
            trailingBox.paint(g);
            g.translate(-trailingBox.x, -trailingBox.y);
            oo.translate(-trailingBox.x, -trailingBox.y);
        }
        if (og!= g) g.dispose();
    }
    /**
     * Returns the deepest box under the point, with p set to the point in that box's coordinates;
     * if no child claims the point, returns this with p = (mx, my).
     */
    LayoutBox findBoxAt(int mx, int my, Point p){
        if (isPureBlock) {
            for (LayoutBox box=first; box!=null; box=box.next){
                if (box.y+box.height < my)
                    continue;
                if (box.y > my)
                    break;
                LayoutBox res=box.findBoxAt(mx-box.x,my-box.y,p);
                if (res!=null) return res;
                // If the point lies inside the child, or inside its clip rectangle, but the child
                // returned null, the search stops and this box answers.
                if (box.style.clip!=null) {
                    if (mx >=box.x+box.style.clip.leftPx && mx < box.x+box.style.clip.rightPx &&
                        my >=box.y+box.style.clip.topPx  && my < box.y+box.style.clip.bottomPx) break;
                } else {
                    if (mx >=box.x && mx < box.x+box.width && my >=box.y && my < box.y+box.height) break;
                }
            }
        } else {
            int bx = (style.borderLeftWidth+style.paddingLeft);
            int by = (style.borderTopWidth+style.paddingTop);
            for (int index=0; index < sizeLines; index+=3) {
                // sx is the line's left edge; sw is the line's length in offsets, which is also
                // its pixel width.
                int sx= style.borderLeftWidth+style.paddingLeft + lines[index+1];
                int si= lines[index+ 0];
                int sw= lines[index+ 0+3] - si;
                int hb= lines[index+2];
                int LH= (hb) >> 16;
                hb = hb & 0xffff;
                if (mx >=sx && mx < sx+sw && my >=by && my < by+LH+hb) {
                    // The x coordinate is turned back into a content offset (mx - sx + si) before
                    // ContainerBox resolves it.
                    return super.findBoxAt(mx-sx+si,my-by, p);
                }
                by+=LH+hb;
            }
        }
        p.x= mx;
        p.y= my;
        return this;
    }
    /**
     * Fills p with the rectangle, in the parent's coordinates, covering offsets offsetStart to
     * offsetStart+len. p.width must not be positive on entry, because a positive width after the
     * loop is what marks a match.
     */
    void getRangeRect(Rectangle p, int offsetStart, int len) {
        int sy= 0, beginY=-1;
        for (int index=0; index < sizeLines; index+=3) {
            int si= lines[index+ 0];
            int po= lines[index+ 0+3];
            if (beginY>=0) {
                // The +1 lets a range that ends one past a line's end still end on that line.
                if (po+1 >= offsetStart+len) {
                    // A range spanning several lines gets the full box width, from the first
                    // line's top to this line's bottom.
                    p.x=0;
                    p.width=width;
                    p.y=beginY;
                    p.height=sy+(lines[index+2]>>16)+(lines[index+2]&0xffff)-beginY;
                    break;
                }
            } else {
                if (offsetStart >= si && offsetStart < po) {
                    // A range within one line starts at the line's x plus its distance into the
                    // line; e.g. line x 10, si 100 and offsetStart 130 give x 40.
                    if (offsetStart+len <= po+1) {
                        p.x=lines[index+1]+offsetStart-si;
                        p.width=len;
                        p.y=sy;
                        p.height=(lines[index+2]>>16)+(lines[index+2]&0xffff);
                        break;
                    } else {
                        beginY=sy;
                    }
                }
            }
            sy+=(lines[index+2]>>16)+(lines[index+2]&0xffff);
        }
        if (p.width >0) {
            // Adds the box position plus left and top border and padding to convert into the
            // parent's coordinates.
            p.x +=super.x + (style.borderLeftWidth+style.paddingLeft);
            p.y +=super.y + (style.borderTopWidth+style.paddingTop);
        }
    }
    /**
     * p starts at (0, 0), so for inline content this finds the position of offset 0.
     */
    void fillBounds(Rectangle p){
        Point pt= new Point();
        findAbsolutePosition(pt);
        p.x= pt.x;
        p.y= pt.y;
        p.width= width;
        p.height= height;
    }
    /**
     * Adds this box's offset from each ancestor to p. For inline content p.x enters as a content
     * offset and is first turned into an x coordinate through the line that holds it. The climb
     * stops at the root, or at a box whose position is 126 or 6.
     */
    void findAbsolutePosition(Point p){
        // The root adds nothing, not even its own x and y.
        if (parentBox == null) return;
        if ( !isPureBlock ) {
            int sy=0;
            for (int index=0; index < sizeLines; index+=3) {
                int si= lines[index+ 0];
                int po= lines[index+ 0+3];
                if (p.x >= si && p.x < po) {
                    p.x-= si;
                    p.x+=lines[index+1];
                    p.y+=sy;
                    break;
                }
                sy+=(lines[index+2]>>16)+(lines[index+2]&0xffff);
            }
            p.x+=style.paddingLeft+style.borderLeftWidth;
            p.y+=style.paddingTop+style.borderTopWidth;
        } 
        p.x+= super.x;
        p.y+= super.y;
        if (style.position == 126 || 
	    style.position == 6 ||
	    parentBox == null)
            return;
        parentBox.findAbsolutePosition(p);
    }
    /**
     * Lays out a floated child within the content width, using a fresh LayoutContext of its own.
     * It then registers the child with the current layout context, which is null outside layout.
     */
    final void layoutChildBox (LayoutBox child){
        int bsl=style.borderLeftWidth+style.paddingLeft;
	int bs=bsl + style.borderRightWidth+style.paddingRight;
        int cWidth=width-bs;
        child.x = 0;
        child.y = 0;
	// Only a positive top margin moves the float down.
	if (child.style.marginTop > 0)
	    child.y+=child.style.marginTop;
        child.measure();
        LayoutContext lc = LayoutContext.obtain( 0, cWidth);
        child.layout (cWidth, -1, lc);
        lc.recycle();
        if (layoutContext != null) layoutContext.addFloat ( child);
    }
    /**
     * Set only while layout runs; addLine, layoutChildBox and the line-breaking loop rely on it.
     */
    private LayoutContext layoutContext;
    /**
     * Laid out at its own maxWidth and cleared by clearTrailingBox.
     */
    LayoutBox trailingBox;
    protected int sizeLines;
    /**
     * After layout, lines[sizeLines] holds contentEnd, so lines[index+3] is where line index ends.
     */
    protected int[] lines; //si,sx,LH<<16+hb
    /**
     * Appends the line from offset from to offset to, aligned within the current available width,
     * and advances height and the layout context by the line's height.
     */
    private void addLine(int from, int to, boolean isPreFormatted){
        // The +4 keeps room for three entries plus the trailing contentEnd.
        if (sizeLines+4 > lines.length){
            int[] nlines = new int[lines.length*2];
            System.arraycopy(lines,0, nlines, 0, lines.length);
            lines = nlines;
        }
	int aw = layoutContext.usedWidth();
	int aww= layoutContext.availableWidth();
        lines[sizeLines+0]=from;
	int dw=to-from;
	// textAlign 3 aligns right and 2 centers; e.g. used 10, available 200 and a line of 120 give x
	// 90 for 3 and 50 for 2. A line as wide as the space or wider stays at the used edge.
	if (style.textAlign == 3 && dw < aww){
	    lines[sizeLines+1] = aw + aww - dw;
	} else if (style.textAlign == 2 && dw < aww){
	    lines[sizeLines+1] = aw + (aww-dw)/2;
	} else {
	    lines[sizeLines+1] = aw;
	}
        lines[sizeLines+2]= measureLine(from, dw);
        int inc = (lines[sizeLines+2]>>16) + (lines[sizeLines+2]&0xffff);
	layoutContext.advanceLine(inc);
	height += inc;
        sizeLines+=3;
    }

    /**
     * Sets width, x shift and height from the limits; a negative heightLimit means no limit. lc's
     * insets are narrowed by margins, border and padding here and widened back at the end.
     */
    public void layout(int widthLimit, int heightLimit, LayoutContext lc) {
	this.layoutContext = lc;
	int bsl = (style.borderLeftWidth+style.paddingLeft); 
	int bsr = (style.borderRightWidth+style.paddingRight); 
	int bs = bsl+bsr;
	int shiftX=0;
	int ofsRight=0;
	// Width rules: position 6 takes the whole limit. An unset width (-123456) or display 54 fills
	// the limit minus the margins. Otherwise the style width plus border and padding is used, and
	// the margins are fitted around it.
	if (style.position == 6) {
	    width = widthLimit;
	} else if (style.width == -123456 || style.display == 54) {
	    if (style.marginLeft == -123456 && style.marginRight == -123456){
		width=widthLimit;
	    } else {
		if (style.marginLeft != -123456){
		    shiftX=style.marginLeft;
		    // Flags 0x80 and 0x100 mark percentage margins; e.g. 10 at limit 400 gives 40.
		    if ((style.sizingFlags & 0x80)!=0) shiftX = shiftX*widthLimit/100;
		}
		if (style.marginRight != -123456){
		    ofsRight=style.marginRight;
		    if ((style.sizingFlags & 0x100)!=0) ofsRight = ofsRight*widthLimit/100;
		}
		width = widthLimit-shiftX-ofsRight;
	    }
	    // A floated box shrinks to its maxWidth, and the freed width goes to the right margin.
	    if ((style.floatFlags&3)!=0 && width > maxWidth){
		ofsRight += width-maxWidth;
		width = maxWidth;
	    }
	} else {
            if ((style.sizingFlags & 0x100000)!=0){
                // Flag 0x100000 marks a percentage width; e.g. 50 at limit 600, with 10 of border
                // and padding, gives 310.
                width = style.width*widthLimit/100 + bsl + bsr;
		// With both margins unset the box is centered, splitting the leftover width evenly between
		// the two sides.
		if (style.marginLeft==-123456 && style.marginRight==-123456){
		    shiftX = (widthLimit-width)/2;
		    ofsRight = shiftX;
		} else {
		    if (style.marginLeft!=-123456) shiftX=style.marginLeft;
		    if (style.marginRight!=-123456) ofsRight=style.marginRight;
		    // The right margin absorbs any difference; when that is not enough, the left margin is
		    // cut. E.g. limit 500, width 300, margins 50 and 300: 650 is too wide and 350 is under
		    // 500, so ofsRight becomes 150.
		    if (width + shiftX + ofsRight < widthLimit){
			ofsRight = widthLimit-width-shiftX;
		    } else
		    if (width + shiftX + ofsRight > widthLimit){
			if (width >= widthLimit){
			    shiftX=ofsRight=0;
			} else if (width+shiftX>=widthLimit){
			    shiftX=widthLimit-width;
			    ofsRight=0;
			} else {
			    ofsRight = widthLimit-width-shiftX;
			}
		    }
		}
                // Width is raised to minWidth, and the right margin gives up the excess, even
                // below zero.
                if (width < minWidth) {
                    ofsRight-=(minWidth-width);
                    width = minWidth;
                }
	    } else {
                width = style.width + bsl + bsr;
                if (width < minWidth) {
                    width = minWidth;
                }
		if (style.marginLeft==-123456 && style.marginRight==-123456){
		    shiftX = (widthLimit-width)/2;
		    ofsRight = shiftX;
		} else {
		    if (style.marginLeft!=-123456) shiftX=style.marginLeft;
		    if (style.marginRight!=-123456) ofsRight=style.marginRight;
		    if (width + shiftX + ofsRight < widthLimit){
			ofsRight = widthLimit-width-shiftX;
		    } else
		    if (width + shiftX + ofsRight > widthLimit){
			if (width >= widthLimit){
			    shiftX=ofsRight=0;
			} else if (width+shiftX>=widthLimit){
			    shiftX=widthLimit-width;
			    ofsRight=0;
			} else {
			    ofsRight = widthLimit-width-shiftX;
			}
		    }
		}
	    }
	}
	// lc's insets are narrowed here and undone by the matching adjustInsets call after the height
	// is final.
	super.x+=shiftX;
	lc.adjustInsets(shiftX+bsl, -ofsRight-bsr);
	int bst= (style.borderTopWidth+style.paddingTop); 
	int bsb= (style.borderBottomWidth+style.paddingBottom); 
	int he=-1;
	if (style.height != -123456) {
	    // Flag 8 marks a percentage height; it resolves only against a known heightLimit and never
	    // in a TableCell.
	    if ((style.sizingFlags & 8)!=0){
		if (heightLimit >= 0 && !(this instanceof TableCell)) {
		    he = style.height*heightLimit/100;
		}
	    } else {
		he = style.height;
	    }
	}
	sizeLines=0;
	if (trailingBox != null){
	    LayoutContext lc2=LayoutContext.obtain(0,trailingBox.maxWidth);
	    trailingBox.layout(trailingBox.maxWidth, -1, lc2);
	    lc2.recycle();
            // Its right edge lands on this box's left edge.
            trailingBox.x = -trailingBox.width;
            trailingBox.y = 0;
	}
	if (isPureBlock) {
	    int innerWidth = width-bs;
	    int clearH=0;
	    height = bst;
	    layoutContext.advanceLine(bst);
	    int spAfter=0;
	    for (LayoutBox child=first; child!=null;child=child.next){
		// kind 2 is a float wrapper: its child is laid out separately and takes no vertical space
		// in the stack.
		if (child.kind() == 2){
		    layoutChildBox ( ((FloatBox)child).getChild());
                    layoutContext.advanceLine(0);
		    continue;
		}
		// floatFlags 4 and 8 clear left and right floats, and the clearance is added to height.
		if ( (child.style.floatFlags & 4)!= 0){
		    clearH = layoutContext.clearLeft();
		    height +=clearH;
		}
		if ( (child.style.floatFlags & 8)!= 0){
		    clearH = layoutContext.clearRight();
		    height +=clearH;
		}
		// The width used to align the child: the content width, narrowed by floats when there are
		// any.
		int actualWW = innerWidth;
		if (layoutContext.hasFloats()) actualWW = layoutContext.availableWidth();
		if (actualWW > innerWidth) actualWW = innerWidth;
		// Only the larger of the previous marginBottom and this marginTop is applied. Example:
		// after 10, before 15 gives a gap of 15.
		if (spAfter < child.style.marginTop) spAfter = child.style.marginTop;
		height+= spAfter;
		layoutContext.advanceLine(spAfter);
		child.y=height;
                child.x=bsl;
		int heightAsWas = he;
		// The child's height limit is this box's height, or the caller's limit when unset, minus
		// top and bottom border and padding.
		if (heightAsWas <0) heightAsWas = heightLimit;
		child.layout(innerWidth, heightAsWas-bst-bsb, layoutContext);
		// Children align by this box's textAlign; a table child also centers by its own textAlign
		// 2.
		if ( style.textAlign == 3 && child.width < actualWW){
		    child.x += actualWW-child.width;
		} else if ( (style.textAlign == 2 ||
		      (child instanceof TableBox && child.style.textAlign==2)) && child.width < actualWW){
		    child.x += (actualWW-child.width)/2;
		}
		// A negative marginTop (other than the -123456 "unset" value) pulls the child up and
		// shortens this box by the same amount.
		if ( child.style.marginTop < 0 && child.style.marginTop != -123456){
		    child.y +=child.style.marginTop;
		    height+=child.height+child.style.marginTop;
		    layoutContext.advanceLine(child.style.marginTop);
		}else{
		    height += child.height;
		}
		// A negative bottom margin is dropped rather than collapsed.
		if (child.style.marginBottom >= 0){
		    spAfter=child.style.marginBottom;
		} else {
		    spAfter=0;
		}
	    }
	    height+=spAfter;
	    layoutContext.advanceLine(spAfter);
	} else {
	    int heightAsWas = he;
	    if (heightAsWas <0) heightAsWas = heightLimit;
	    // layoutLines runs with width reduced to the content width and height set to the available
	    // content height; both are restored afterwards.
	    height = heightAsWas-bst-bsb;
	    width -= bs;
	    layoutLines();
	    width += bs;
	    height=bst;
	    layoutContext.advanceLine(bst);
	    // layout text
	    int count = breakCount;
	    if (count >= layoutContext.scratch.length){ layoutContext.scratch = new int [count+10]; }
	    int[] br = layoutContext.scratch;
	    collectBreaks(br,0);
	    int lastBr = 0;
	    int curBr = 0;
	    int i = 0;
	    // A negative break is a forced break at offset -br[i]; a positive one is an optional break
	    // point. Each line grows until the next break would exceed the available width.
	    while (i < count){
		int nextBr = br[i];
		if (nextBr < 0){
		    nextBr = -nextBr;
		    // If a forced break's line is too wide, the line first ends at the previous break
		    // point, and i steps back so the forced break comes round again.
		    if (nextBr - lastBr > layoutContext.availableWidth()+1){
			if (i > 0){
			    curBr = br[i-1];
			    if (curBr < 0) curBr = -curBr;
			    if (lastBr != curBr){
				i--;
				nextBr = curBr;
			    }
			}
		    }
		    addLine(lastBr, nextBr, true);
		    lastBr = nextBr;
		    i++;
		    continue;
		}
		// When too wide, the line ends at the previous break point past lastBr, if there is one,
		// and the loop resumes after it.
		if (nextBr - lastBr > layoutContext.availableWidth()){
		    int ii=i;
		    if (ii > 0){
			curBr = br[ii-1];
			if (curBr < 0) curBr = -curBr;
			if (lastBr != curBr){
			    ii--;
			    nextBr = curBr;
			}
		    }
		    // With no earlier break and floats beside the text, clearBoth gives a gap that reaches
		    // below the floats. An empty line of that height is recorded, and the same break is
		    // retried in the width available there.
		    if (ii == i && layoutContext.hasFloats() ){
			int clearH = layoutContext.clearBoth(nextBr-lastBr);
			lines[sizeLines + 0] = lastBr;
			lines[sizeLines + 1] = 0;
			lines[sizeLines + 2] = clearH;
			height += clearH;
			sizeLines += 3;
			continue;
		    } 
		    // With no earlier break and no floats, the overlong piece gets a line of its own and
		    // overflows.
		    addLine(lastBr,nextBr, false);
		    lastBr = nextBr;
		    i = ii + 1;
		    continue;
		}
		i++;
	    }
	    // A last forced break still ends a line here, and so does a last optional break when the
	    // rest of the content would not fit.
	    if (count > 0){
		curBr = br[count-1];
		if (curBr < 0 && -curBr-lastBr > 0){
		    if (curBr < 0) curBr = -curBr;
		    addLine(lastBr,curBr, true);
		    lastBr = curBr;
		}else if (contentEnd - lastBr > layoutContext.availableWidth() && curBr-lastBr >0){
		    addLine(lastBr, curBr, false );
		    lastBr = curBr;
		}
	    }
	    // The rest up to contentEnd becomes the final line. With no breaks at all, one line is
	    // added even if empty.
	    if (contentEnd > lastBr || count == 0){
		addLine(lastBr, contentEnd, false);
	    }
	    lines[sizeLines] = contentEnd;
	    // The array is halved when it is under half full and larger than 24; the sizeLines+1
	    // entries copied keep the contentEnd entry.
	    if (sizeLines+4 < lines.length/2 && lines.length > 24){
		int[] nlines = new int[lines.length/2];
		System.arraycopy(lines, 0, nlines, 0, sizeLines+1);
		lines = nlines;
	    }
	}
	height += bsb;
	layoutContext.advanceLine(bsb);
	// A larger explicit height pads the box, except for a percentage height under a TableCell
	// parent; a TableCell keeps its natural height in contentHeight.
	if (he >=0  && he > height  && 
		(parentBox == null || !(parentBox instanceof TableCell) || (style.sizingFlags & 8) == 0)
		){
	    layoutContext.advanceLine(he-height);
	    if (this instanceof TableCell) ((TableCell)this).contentHeight=height;
	    height=he;
	}
	lc.adjustInsets(-shiftX-bsl, ofsRight+bsr);
	this.layoutContext = null;
	// Elements with nameId 42 are shifted as a whole within widthLimit by their textAlign.
	if (element.nameId == 42){
	    int actualWW = width-bs;
	    if ( style.textAlign == 3 && width < widthLimit){
		super.x += widthLimit-width;
	    } else if ( style.textAlign == 2 && width < widthLimit){
		super.x += (widthLimit-width)/2;
	    }
	}
    }
    /**
     * Computes minWidth, the narrowest width without overflow, and maxWidth, the width with no
     * optional breaks; both include border and padding. A positive minWidth means the result is
     * cached.
     */
    void measure(){
	if (minWidth > 0) return;
	if (trailingBox != null) trailingBox.measure();
	minWidth = maxWidth = 1;
	int bs=style.borderLeftWidth+style.paddingLeft; 
	int bs2= style.borderRightWidth+style.paddingRight; 
	int he = 0;
	// he holds a fixed, non-percentage width, or 0.
	if (style.width != -123456 &&
	  	(style.sizingFlags & 0x100000) == 0){
	    he = style.width;
	}
	if (isPureBlock){
	    for (LayoutBox box=first; box!=null;box=box.next){
		LayoutBox child = box;
		int offsetX = 0;
		if (child.kind() == 2){
		    child = ((FloatBox)child).getChild();
		}
		child.measure();
                // Only fixed margins are counted; percentage margins depend on the final width.
                if (child.style.marginLeft!=-123456 &&
                    (child.style.sizingFlags&0x80)==0){
                    offsetX += child.style.marginLeft;
                }
                if (child.style.marginRight!=-123456 &&
                    (child.style.sizingFlags&0x100)==0){
                    offsetX += child.style.marginRight;
                }
		if (child.minWidth+offsetX > minWidth){
		    minWidth = child.minWidth+offsetX;
		}
		if (child.maxWidth+offsetX > maxWidth){
		    maxWidth = child.maxWidth+offsetX;
		}
	    }
	    if (he > 0){
		// A fixed width only raises a TableCell's maxWidth. Other boxes take it as their minWidth,
		// or, when it is too narrow, have style.width replaced by minWidth.
		if (this instanceof TableCell){
		    if (he >= minWidth){
			maxWidth = he;
		    } else {
			maxWidth = minWidth;
		    }
		} else {
		    if (he >= minWidth){
			minWidth = he;
			if (he > maxWidth) maxWidth = he;
		    } else {
			style.width = minWidth;
		    }
		}
	    }
	    if (minWidth > maxWidth) maxWidth=minWidth;
	    minWidth += bs+bs2;
	    maxWidth += bs+bs2;
	    // Flag 4 means no shrinking, so minWidth is set to maxWidth.
	    if ((style.flags&4) != 0) {
		minWidth=maxWidth;
	    }
	    return;
	}
	layoutLines();
	if (breakCount >= cssLayout.lineBuffer.length){ cssLayout.lineBuffer = new int [breakCount+10] ; }
	int[] br = cssLayout.lineBuffer;
	collectBreaks(br,0);
	if (breakCount > 0){
	    // maxWidth is the longest run between forced breaks or up to contentEnd; minWidth is the
	    // longest run between consecutive breaks. E.g. breaks 30, 50, -90 with contentEnd 120 give
	    // maxWidth 90 and minWidth 40, then 39 because maxWidth differs from contentEnd.
	    int ow=0, a=0;
	    for (int i=0; i < breakCount; i++){
		if (br[i] < 0){
		    a = -br[i]-ow;
		    if (a > maxWidth) maxWidth = a;
		    ow = -br[i];
		}
	    }
	    if (contentEnd - ow > maxWidth) maxWidth = contentEnd - ow;
	    a = br[0];
	    if (a < 0) a = -a;
	    minWidth = a;
	    ow = a;
	    for (int i=1; i < breakCount; i++){
		a = br[i];
		if (a < 0) a = -a;
		if (a - ow > minWidth) minWidth = a -ow;
		ow = a;
	    }
	    if (contentEnd - ow > minWidth) minWidth = contentEnd - ow;
	    if (maxWidth != contentEnd){
		minWidth--;
	    }

	}else if (contentEnd > minWidth){
	    // With no break points, the whole content is one run that cannot be broken.
	    minWidth = maxWidth = contentEnd;
	}
	// Depth-first walk over all descendants, descending into each ContainerBox and climbing back
	// up through parentBox, so nested floats also raise minWidth.
	LayoutBox child = first;
	for (LayoutBox child2; child != null; child = child2){
	    LayoutBox target;
	    if (child.kind()==2){
		FloatBox f = (FloatBox)child;
		target = f.getChild();
		target.measure();
		if (target.minWidth > minWidth){
		    minWidth=target.minWidth;
		}
	    }
	    if (child instanceof ContainerBox){
		ContainerBox cb = (ContainerBox)child;
		if (cb.first != null){
		    child2 = cb.first;
		    continue;
		}
	    }
	    if (child.next != null){
		child2 = child.next;
	    } else {
		child2 = child.parentBox;
		// Climbs to an ancestor that has a next sibling; reaching this box ends the walk.
		while (child2 != this && child2.next == null){
		    child2 = child2.parentBox;
		}
		if (child2 == this){
		    break;
		}
		child2 = child2.next;
	    }
	}
	if (he > 0){
	    if (this instanceof TableCell){
		if (he >= minWidth){
		    maxWidth = he;
		} else {
		    maxWidth = minWidth;
		}
	    } else {
		if (he >= minWidth){
		    minWidth = he;
		    if (he > maxWidth) maxWidth = he;
		} else {
		    // Unlike block mode, a fixed width that is too narrow is reset to unset here.
		    style.width = -123456;
		}
	    }
	}
	if (minWidth > maxWidth) maxWidth=minWidth;
	minWidth += bs+bs2;
	maxWidth += bs+bs2;
	if ((style.flags&4) != 0) {
	    minWidth=maxWidth;
	}
    }
    /**
     * Adds a child and returns this. A block child (kind 1) switches the box to block mode,
     * wrapping any existing inline children in one block. Later inline children collect in an
     * anonymous block until a block or float arrives.
     */
    LayoutBox addChild(LayoutBox box){
        if (box.kind()==1){
            if (!isPureBlock){
                if (first != null) { // wrap it
                    ComputedStyle nstyle = new ComputedStyle(style);
                    nstyle.display  = 41;
                    // The wrapper copies this style with display 41 and takes over the child list,
                    // and each moved child is reparented to it.
                    ContainerBox wrap = new ElementLayout(element,nstyle,cssLayout,(byte) 0);
                    wrap.first = first;
                    wrap.last = last;
                    for (LayoutBox box2=first; box2 != null; box2=box2.next){
                       box2.setParent(wrap);
                    }
                    last=first=null;
                    super.addChild(wrap);
                }
                isPureBlock=true;
            }
        } else if (box.kind()!=2){
            // A single-space text node (nameId 92) is dropped when it would be the first child or
            // would open a new anonymous block.
            if ((isPureBlock && anonymousBlock == null) || first == null){
                DNode element=box.getElement();
		if (element != null && element.getNameId() == 92){
		    DTextNode tnode = (DTextNode)element;
		    if (tnode.chars.length == 1 && tnode.chars[0] == ' ') return this;
		}
            }
	    if (isPureBlock) {
		if (anonymousBlock == null){
		    ComputedStyle nstyle = new ComputedStyle(style);
		    nstyle.display  = 41;
		    anonymousBlock = new ElementLayout(element,nstyle,cssLayout,(byte) 0);
		    super.addChild ( anonymousBlock);
		}
		anonymousBlock.addChild ( box );
		return this;
	    }
	}
	// After a block or float child, the next inline child starts a new anonymous block.
	anonymousBlock = null;
	super.addChild ( box );
        return this;
    }
    int kind(){ return 1; }
    void clearTrailingBox(){trailingBox = null; super.clearTrailingBox();}
    void setTrailingBox(LayoutBox box){trailingBox = box;}
    private ElementLayout anonymousBlock;
    ElementLayout(DElement element, ComputedStyle style, CSSLayout cssLayout, byte boxType)
    {
        super (element,style,cssLayout,boxType);
	anonymousBlock = null;
        // 24 entries hold seven lines before the array first doubles.
        lines = new int[24];
        sizeLines=0;
    }
}
