/*
 * Builds a tree of LayoutBox objects from a DDocument, lays it out for a given screen width,
 * paints it, and routes pointer and key events to the DOM nodes under the pointer; it also
 * maintains the document's text selection. layout() compares doc.modCount with layoutGeneration
 * and, when they differ, relayout() rebuilds the tree through createBox, layoutChildren and
 * collectBoxes before the top box, fixed boxes and float boxes are sized. The box tree, the fixed,
 * float and absolute collections, nodeStyles and namedBoxes are rebuilt or cleared together under
 * the object returned by getLock(). Hit testing in getBoxAt serves event dispatch, hover tracking
 * and selection alike.
 */
package ice.pilots.html4;

import ice.storm.MemoryManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class CSSLayout
{

	/**
	 * Set by setSelection1 only when text boxes were found under both points; setSelection keeps
	 * nudging its points until this becomes true.
	 */
	boolean selectionComplete;
	int pendingWidth;
	int lastPointerX;
	/**
	 * The four selection coordinates hold the points passed to setSelection; its retry loop uses
	 * them as bounds and restart values while it moves the working points.
	 */
	int selectionEndY;
	int selectionEndX;
	int selectionStartY;
	int selectionStartX;
	/**
	 * Filled by setSelection1 from getBoxAt hits and reset to null at the start of each
	 * setSelection, so a node found in one attempt carries over to later attempts.
	 */
	private DNode selectionEndNode;
	private DNode selectionStartNode;
	/**
	 * viewTop and viewBottom are set by setSelection1 from the two y coordinates plus the vertical
	 * scroll, and isInViewport tests box bounds against them.
	 */
	private int viewBottom;
	private int viewTop;
	/**
	 * Reused by isInViewport so that each bounds test does not allocate a new Rectangle.
	 */
	private Rectangle scratchRect;

	public void paintCallback(Graphics g, ObjectPainter painter)
	{
		painter.draw(g);
	}

	private final boolean isInViewport(DNode node, boolean paranoid)
	{
		// A node is looked up through the document's default view; a node without a box counts as
		// outside the range.
		TheView view = (TheView) node.doc.getDefaultView();
		LayoutBox box = view.getBoxFor(node);
		if (box == null)
		{
			return false;
		}
		// Reset the shared rectangle so no bounds from an earlier call are left in it before
		// fillBounds.
		scratchRect.x = 0;
		scratchRect.y = 0;
		scratchRect.width = 0;
		scratchRect.height = 0;
		box.fillBounds(scratchRect);
		// Overlap test with strict bounds: a box at y 100 with height 20 against viewTop 110 and
		// viewBottom 300 gives 120 > 110 and 100 < 300, so it is inside; a box ending exactly at
		// viewTop is outside.
		if (scratchRect.y + scratchRect.height > viewTop && scratchRect.y < viewBottom)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private final DNode findVisibleChild(DNode n, boolean leading)
	{
		DNode r;
		DNode nn;

		// Text nodes are returned as they are, and their parent's loop applies the viewport test;
		// a null node stays null.
		if (n == null || n instanceof DTextNode)
		{
			return n;
		}

		// With leading set, children are scanned first to last, otherwise last to first, so the
		// result is the first or the last text descendant whose box overlaps the
		// viewTop..viewBottom range.
		if (leading)
		{
			for (nn = n.first; nn != null; nn = nn.next)
			{
				r = findVisibleChild(nn, leading);
				if (r == null)
				{
					continue;
				}
				if (isInViewport(r, leading))
				{
					return r;
				}
			}
		}
		else
		{
			for (nn = n.last; nn != null; nn = nn.prev)
			{
				r = findVisibleChild(nn, leading);
				if (r == null)
				{
					continue;
				}
				if (isInViewport(r, leading))
				{
					return r;
				}
			}
		}
		return null;
	}

	private DTextNode findLastTextNode(DNode n)
	{
		// For a non-text node the search covers its last child's subtree, then moves to the node's
		// previous siblings and searches their subtrees in the same way; null is returned when no
		// text node is found.
		if (n instanceof DTextNode)
		{
			return (DTextNode) n;
		}

		for (; n != null; n = n.getPrevSiblingNode())
		{
			DNode r = findLastTextNode(n.getLastChildNode());
			if (r != null)
			{
				return (DTextNode) r;
			}
		}
		return null;
	}

	private DTextNode findFirstTextNode(DNode n)
	{
		// Mirror of findLastTextNode: descends through first children and moves forward through
		// next siblings.
		if (n instanceof DTextNode)
		{
			return (DTextNode) n;
		}
		for (; n != null; n = n.getNextSiblingNode())
		{
			DNode r = findFirstTextNode(n.getFirstChildNode());
			if (r != null)
			{
				return (DTextNode) r;
			}
		}
		return null;
	}

	public boolean isInSelection(int pos_x, int pos_y, int sx, int sy)
	{
		DNode node;
		int boxOffset;
		int containerOffset;
		int tx = pos_x;
		int ty = pos_y;
		Point boxPosition = new Point();
		// The hit test fills boxPosition with the point inside the hit box, which offsetAt turns
		// into a character offset.
		LayoutBox layoutBox = getBoxAt(tx, ty, sx, sy, boxPosition);

		if (layoutBox == null)
		{
			return false;
		}
		node = layoutBox.findTargetNode();
		if (selection.containsNode(node))
		{
			// Only text nodes at the start or end of the range need an offset check; any other
			// node the selection contains counts as selected.
			if (node instanceof DTextNode)
			{
				// Example: startOffset 5 with the pointer over offset 3 gives false, while offset
				// 7 passes unless the same node also ends the range before 7.
				if (node == selection.startContainer)
				{
					containerOffset = selection.startOffset;
					boxOffset = ((TextBox) layoutBox).offsetAt(boxPosition.x, true);
					if (boxOffset < containerOffset)
					{
						return false;
					}
					if (node == selection.endContainer && boxOffset > selection.endOffset)
					{
						return false;
					}
				}
				else if (node == selection.endContainer)
				{
					containerOffset = selection.endOffset;
					boxOffset = ((TextBox) layoutBox).offsetAt(boxPosition.x, true);
					if (boxOffset > containerOffset)
					{
						return false;
					}
				}
				else
				{
					return true;
				}
			}
			return true;
		}
		return false;
	}


	public void setSelectionAll()
	{
		// Selects from offset 0 of the first text node to the full length of the last one; when
		// the tree has no text node nothing changes and no repaint is requested.
		DTextNode sn = findFirstTextNode(doc);
		DTextNode en = findLastTextNode(doc);

		if (en == null)
		{
			return;
		}
		selection.setRange(sn, 0, en, en.getLength());
		hasSelection = true;
		layoutListener.reqRepaint();
	}


	public void setSelection1(int pressEndX, int pressEndY, int pressEventX, int pressEventY, int sx, int sy)
	{
		int pressEndOffset = 0;
		int pressEventOffset = 0;
		Point boxPosition;
		LayoutBox layoutBox;
		TheView view;

		// One selection attempt: the first point gives the start node and offset, the second point
		// the end node and offset.
		view = (TheView) doc.getDefaultView();
		viewTop = pressEndY + sy;
		viewBottom = pressEventY + sy;

		boxPosition = new Point();
		layoutBox = getBoxAt(pressEndX, pressEndY, sx, sy, boxPosition);
		if (layoutBox != null && layoutBox instanceof TextBox)
		{
			selectionStartNode = layoutBox.findTargetNode();
			pressEndOffset = ((TextBox) layoutBox).offsetAt(boxPosition.x, pressEventX - pressEndX > 0);
		}

		// The point object is reused for the second hit test, so it is zeroed first.
		boxPosition.y = 0;
		boxPosition.x = 0;

		layoutBox = getBoxAt(pressEventX, pressEventY, sx, sy, boxPosition);
		if (layoutBox != null && layoutBox instanceof TextBox)
		{
			selectionEndNode = layoutBox.findTargetNode();
			pressEventOffset = ((TextBox) layoutBox).offsetAt(boxPosition.x, pressEventX - pressEndX < 0);
		}
		// When either point missed a text box the range is left untouched and selectionComplete
		// stays false, which keeps the caller's retry loop running.
		if (selectionStartNode == null || selectionEndNode == null)
		{
			return;
		}
		selection.setRange(selectionStartNode, pressEndOffset, selectionEndNode, pressEventOffset);
		hasSelection = true;
		selectionComplete = true;
		layoutListener.reqRepaint();
		return;
	}


	public void setSelection(int pressEndX, int pressEndY, int pressEventX, int pressEventY, int sx, int sy)
	{
		int secondStartX;
		int pressEndX1;

		// Clear nodes from a previous selection so that only hits from this call can complete it.
		selectionStartNode = null;
		selectionEndNode = null;
		pressEndX1 = pressEndX;

		// save points to test if we went past..
		//
		this.selectionStartX = pressEndX;
		this.selectionStartY = pressEndY;
		this.selectionEndX = pressEventX;
		this.selectionEndY = pressEventY;
		selectionComplete = false;
		setSelection1(pressEndX1, pressEndY, pressEventX, pressEventY, sx, sy);
		//
		// Try harder
		//
		secondStartX = pressEndX;
		// Each pass moves whichever point has not yet hit a text box, then tries again; both
		// points may move in the same pass.
		while (!selectionComplete)
		{
			// The start point steps 8 px in x toward the end x; once it passes the saved end x it
			// returns to its original x and moves 10 px in y toward the end y. Example: start
			// (100,50), end (300,200): x goes 108, 116 and so on past 300, then x is 100 and y is
			// 60; the method gives up when y reaches 200.
			if (selectionStartNode == null)
			{
				// When the first y is below the second, the rows are stepped upward by 10 instead.
				if (pressEndY > pressEventY)
				{
					if (pressEndX < pressEventX)
					{
						pressEndX += 8;
						if (pressEndX > this.selectionEndX)
						{
							pressEndX = secondStartX;
							pressEndY -= 10;
							if (pressEndY <= pressEventY)
							{
								return;
							}
						}
					}
					else
					{
						pressEndX -= 8;
						if (pressEndX <= this.selectionEndX)
						{
							pressEndX = secondStartX;
							pressEndY -= 10;
							if (pressEndY <= pressEventY)
							{
								return;
							}
						}
					}
				}
				else
				{
					if (pressEndX < pressEventX)
					{
						pressEndX += 8;
						if (pressEndX > this.selectionEndX)
						{
							pressEndX = secondStartX;
							pressEndY += 10;
							if (pressEndY >= pressEventY)
							{
								return;
							}
						}
					}
					else
					{
						pressEndX -= 8;
						if (pressEndX <= this.selectionEndX)
						{
							pressEndX = secondStartX;
							pressEndY += 10;
							if (pressEndY >= pressEventY)
							{
								return;
							}
						}
					}
				}
			}
			// The end point steps 8 px in x toward the saved start x; on passing it, it returns to
			// the saved end x and pressEndY moves 10 px toward pressEventY, ending the search when
			// pressEndY reaches it.
			if (selectionEndNode == null)
			{
				if (pressEndY > pressEventY)
				{
					if (pressEndX < pressEventX)
					{
						pressEventX -= 8;
						if (pressEventX < this.selectionStartX)
						{
							pressEventX = this.selectionEndX;
							pressEndY -= 10;
							if (pressEndY <= pressEventY)
							{
								return;
							}
						}
					}
					else
					{
						pressEventX += 8;
						if (pressEventX >= this.selectionStartX)
						{
							pressEventX = this.selectionEndX;
							pressEndY -= 10;
							if (pressEndY <= pressEventY)
							{
								return;
							}
						}
					}
				}
				else
				{
					if (pressEndX < pressEventX)
					{
						pressEventX -= 8;
						if (pressEventX < this.selectionStartX)
						{
							pressEventX = this.selectionEndX;
							pressEndY += 10;
							if (pressEndY >= pressEventY)
							{
								return;
							}
						}
					}
					else
					{
						pressEventX += 8;
						if (pressEventX >= this.selectionStartX)
						{
							pressEventX = this.selectionEndX;
							pressEndY += 10;
							if (pressEndY >= pressEventY)
							{
								return;
							}
						}
					}
				}
			}
			// Each attempt also resets viewTop and viewBottom from the current points.
			setSelection1(pressEndX, pressEndY, pressEventX, pressEventY, sx, sy);
		}
	}


	public void clearSelection()
	{

		// Without a selection this returns early, so no repaint is requested.
		if (!hasSelection)
		{
			return;
		}

		selection.empty();
		hasSelection = false;

		layoutListener.reqRepaint();

	}


	private LayoutBox findBoxForNode(LayoutBox node, DNode dNode)
	{

		if (node == null)
		{
			return null;
		}

		if (node.findTargetNode() == dNode)
		{
			return node;
		}

		LayoutBox result = null;

		for (LayoutBox child = node.getFirstChild(); child != null && result == null; child = child.next)
		{
			result = findBoxForNode(child, dNode);
		}
		return result;
	}


	private LayoutBox findBoxInRoot(BoxRoot root, DNode node)
	{

		// Searches each top-level box of a collection and its descendants, in the collection's
		// order.
		LayoutBox result = null;
		LayoutBox box = root.firstBox();

		while (box != null && result == null)
		{
			result = findBoxForNode(box, node);
			box = box.next;
		}
		return result;
	}


	LayoutBox findBoxFor(DNode node)
	{
		LayoutBox result;

		// The main tree is searched first, then float, fixed and absolute boxes; the first match
		// wins.
		result = findBoxForNode(topBox, node);
		if (result == null)
		{
			result = findBoxInRoot(floatBoxes, node);
		}
		if (result == null)
		{
			result = findBoxInRoot(fixedBoxes, node);
		}
		if (result == null)
		{
			result = findBoxInRoot(absoluteBoxes, node);
		}
		return result;

	}


	ComputedStyle getComputedStyle(LayoutBox box, int pseudoTarget)
	{

		// nodeStyles maps a DNode to an array of styles indexed by pseudo target; null is returned
		// for a box without a node, a node without styles, or an index outside the array, e.g.
		// target 4 reads index 3 and gets null from an array of length 3.
		DNode dnode = box.findTargetNode();

		if (dnode == null)
		{
			return null;
		}

		ComputedStyle[] tbs = (ComputedStyle[]) nodeStyles.get(dnode);

		// target 4 shares the style stored for target 3
		if (pseudoTarget == 4)
		{
			pseudoTarget = 3;
		}

		if (tbs == null || pseudoTarget < 0 || pseudoTarget >= tbs.length)
		{
			return null;
		}

		return tbs[pseudoTarget];
	}


	void setCurrentBox(LayoutBox box)
	{
		// The old focused box gets BLUR and the new one gets FOCUS; the order matters
		// because notifyBox reads focusedBox.
		notifyBox(focusedBox, DOMEvent.BLUR);
		// Passing null only blurs the old box, because notifyBox ignores a null box.
		focusedBox = box;
		notifyBox(focusedBox, DOMEvent.FOCUS);
	}


	private void notifyBox(LayoutBox box, int eventType)
	{

		// A null box is ignored, and a WrapperBox forwards the event to its inner box.
		if (box == null)
		{
			return;
		}

		if (box instanceof WrapperBox)
		{
			box = ((WrapperBox) box).inner;
		}

		box.onEvent(eventType);

		// After a mouse-out, the focused box is sent FOCUS again.
		if (eventType == DOMEvent.MOUSEOUT)
		{
			if (focusedBox != null)
			{
				focusedBox.onEvent(DOMEvent.FOCUS);
			}
		}

		// For event type 22, hoverBox receives event 5 when the focused box's current style
		// differs from the style stored for it under pseudo target 1.
		if (eventType == 22)
		{
			if (focusedBox != null)
			{
				ComputedStyle boxStyle = getComputedStyle(focusedBox, 1);
				if (boxStyle != null && focusedBox.style != boxStyle && hoverBox != null)
				{
					hoverBox.onEvent(5);
				}
			}
		}
	}

	static final byte BIT_0 = 0;
	static final byte BIT_1 = 1;
	static final byte BIT_2 = 2;
	static final byte BIT_4 = 4;
	static final byte BIT_8 = 8;
	static final byte BIT_16 = 16;


	/**
	 * True after construction and after resetLayout, and cleared once relayout has built a tree;
	 * while it is true layout() skips calling resetLayout a second time before rebuilding.
	 */
	private boolean needsFullLayout;

	boolean hasSelection;
	/**
	 * The document's own selection range, taken in the constructor and changed in place.
	 */
	DRange selection;

	/**
	 * Private counter read by layoutChildren; it starts at 0 and is assigned only in the branch
	 * where it is already positive.
	 */
	private int gcCountdown;
	/**
	 * Set by createBox when a box with a background image has flag 0x10 in its style; it makes
	 * containsFixedBoxes true until resetLayout clears it.
	 */
	private boolean hasFixedPosition;

	private FocusManager focusManager;
	/**
	 * Anchor waiting to be scrolled to; postLayout clears it once the named box exists.
	 */
	private String anchorName;

	protected DDocument doc;
	/**
	 * Root of the main box tree; null before the first build, after a reset, or when the document
	 * has no document element.
	 */
	protected LayoutBox topBox;

	/**
	 * Guards the box tree and the box collections while they are rebuilt, laid out, painted, reset
	 * or searched for anchors.
	 */
	private Object lock;

	/**
	 * Maps a box that has no parent box to the box that layoutChildren must use in its place;
	 * cleared at the end of each relayout.
	 */
	Hashtable replacedBoxes;

	/**
	 * Box that new boxes attach to while the tree is built; createTextBox and the box factory read
	 * it, and layoutChildren re-reads it after each child.
	 */
	private LayoutBox currentBox;
	/**
	 * Change list set by setChangeList while a child's box is created; layoutChildren takes it and
	 * pops it once that child's subtree is built.
	 */
	private Vector pendingChanges;

	private Vector pendingBoxes;

	private BoxRoot absoluteBoxes;
	private BoxIndex fixedBoxes;
	private BoxIndex floatBoxes;
	/**
	 * Anchor boxes keyed by the lower-cased name, matching the lower-casing in getAnchorY.
	 */
	private Hashtable namedBoxes;

	LayoutBox focusedBox;

	Hashtable nodeStyles;

	/**
	 * The press fields record the hover target when event 3 arrives and are compared with the
	 * hover target when event 4 arrives; the hover fields are updated by updateHover,
	 * dispatchPress and handleMouseOut.
	 */
	private DNode pressNode;
	private LayoutBox pressBox;
	private DNode hoverNode;
	private LayoutBox hoverBox;

	private BoxFactory boxFactory;
	private boolean printBack;

	private ChangeTracker styleResolver;
	/**
	 * Set while a box is created and consumed by layoutChildren: the prefix box is added to the
	 * new box before its children, the suffix box after them.
	 */
	LayoutBox suffixBox;
	LayoutBox prefixBox;

	/**
	 * Time of the last single click; a second click within 300 ms becomes a double click.
	 */
	private long lastClickTime;

	PaintOverlay backgroundPainter;

	/**
	 * doc.modCount as recorded when the tree was last built; any difference means the layout is
	 * stale, and resetLayout sets it to 0.
	 */
	private int layoutGeneration;

	CSSLayoutListener layoutListener;

	boolean autoLayout;
	/**
	 * Starts at 256; setZoom accepts values from 64 to 4000.
	 */
	int zoom;

	private EmbedManager objectPainterSource;

	int flowDepth;
	/**
	 * Filled by getBoxAt during hover and press handling; its coordinates become the positions of
	 * the events dispatched afterwards, including those of event types 3 and 4.
	 */
	private Point pointerPoint;

	public boolean getPrintBack()
	{
		return printBack;
	}

	public void setPrintBack(boolean f)
	{
		printBack = f;
	}

	private final LayoutBox createBox(DElement elem)
	{
		// The factory receives currentBox as context and may return null, in which case nothing is
		// registered.
		LayoutBox box = boxFactory.createBox(elem, currentBox, this);
		if (box == null)
		{
			return null;
		}
		if (elem.isDisplayed() && focusManager != null)
		{
			focusManager.addNode(box, elem);
		}

		// check for and register anchors
		//
		if (elem.nameId == 1)
		{
			String aName = elem.getAttributeById(63);
			if (aName != null)
			{
				namedBoxes.put(aName.toLowerCase(), box);
			}
		}

		// Background images are handled only when a painter source is set, and images are loaded
		// only while printBack is true.
		if (box.style.backgroundImage != null && objectPainterSource != null)
		{
			if ((box.style.flags & 0x10) != 0)
			{
				hasFixedPosition = true;
			}
			if (printBack == true)
			{
				objectPainterSource.loadBoxImage(box);
			}
		}
		return box;
	}

	void setChangeList(Vector changeList)
	{
		// The list is kept so layoutChildren can pop it after the current subtree, scoping these
		// changes to that subtree.
		pendingChanges = changeList;
		styleResolver.pushChanges(changeList);
	}

	void applyChanges(Vector changeList)
	{
		styleResolver.apply(changeList);
	}

	String resolveStyle(String elementName, boolean parentIsStyle, String propertyName, int bitmap)
	{
		return styleResolver.resolve(elementName, parentIsStyle, propertyName, bitmap);
	}

	private void layoutChildren(DNode parentNode, LayoutBox parentBox, Vector areaWalk)
	{
		LayoutBox box;
		DNode node;
		DElement elem;
		Vector newChanges = null;

		for (node = parentNode.getFirstChildNode(); node != null; node = node.next)
		{
			// When the counter is positive it is reset to 200; otherwise memory is checked before
			// each child node is processed.
			if (gcCountdown > 0)
			{
				gcCountdown = 200;
			}
			else
			{
				if (MemoryManager.getInstance().isLowMemory())
				{
					doc.pilot.clear("text/html");
					// In low memory the pilot drops its HTML content and the layout is abandoned by
					// throwing; relayout does not catch this, so the exception reaches the caller.
					throw new RuntimeException("low mem in layout");
				}
			}

			// Only a box without a parent box is swapped, and only when a replacement was
			// registered for it; the entry is removed so it is used once.
			if (parentBox.parentBox == null && !replacedBoxes.isEmpty() == true)
			{
				// the inserted box has a null parent, we must replace in place
				//
				LayoutBox replace = (LayoutBox) replacedBoxes.get(parentBox);
				if (replace != null)
				{
					replacedBoxes.remove(parentBox);
					parentBox = replace;
				}
			}

			// Every child starts from the same parent box, but creating the child may move
			// currentBox.
			currentBox = parentBox;
			if (node instanceof DElement)
			{
				elem = (DElement) node;
				// collectBoxes and createTextBox always return null, so the recursion below runs
				// only for boxes made by createBox.
				if (elem.isPhrasing() == true)
				{
					box = collectBoxes((DElement) node, areaWalk);
				}
				else
				{
					box = createBox((DElement) node);
				}
			}
			else if (node instanceof DTextNode)
			{
				box = createTextBox((DTextNode) node);
			}
			else
			{
				box = null;
			}

			// Later siblings attach to whatever box currentBox points to now, e.g. the box
			// returned by addChild in createTextBox.
			parentBox = currentBox;

			// Changes pushed while this child was created apply to its subtree only and are popped
			// after the recursion.
			if (pendingChanges != null)
			{
				newChanges = pendingChanges;
				pendingChanges = null;
			}

			if (box != null)
			{
				if (prefixBox != null)
				{
					LayoutBox l1 = prefixBox;
					prefixBox = null;
					box = box.addChild(l1);
				}
				if (suffixBox != null)
				{
					// The suffix box is taken before recursing because the recursion may set
					// suffixBox again; it is appended to this box after all its children.
					LayoutBox b1 = box;
					LayoutBox l2 = suffixBox;
					suffixBox = null;
					layoutChildren(node, box, areaWalk);
					b1.addChild(l2);
				}
				else
				{
					layoutChildren(node, box, areaWalk);
				}
			}
			if (newChanges != null)
			{
				styleResolver.popChanges(newChanges);
				newChanges = null;
			}
		}
		return;
	}


	private void relayout()
	{
		long lt1;
		long lt2;
		ObjectBox objectBox;
		LayoutBox box;
		Vector areaWalk;
		DElement documentElement, parentNode;
		ObjectPainter painter;
		int gen;

		doc.startBuilding();
		lt1 = System.currentTimeMillis();

		areaWalk = new Vector();

		synchronized (getLock())
		{

			pressBox = hoverBox = null;
			pressNode = hoverNode = null;
			// The generation is captured before building, so a change made during the build leaves
			// the layout stale and the next layout() rebuilds.
			gen = doc.modCount;
			focusedBox = null;
			nodeStyles.clear();
			namedBoxes.clear();
			styleResolver.clear();
			absoluteBoxes.clear();
			fixedBoxes.clear();
			floatBoxes.clear();

			flowDepth = 0;
			boxFactory.buildIndex();
			documentElement = (DElement) doc.getDocumentElement();
			// Without a document element the method returns before layoutGeneration is updated, so
			// the layout remains stale.
			if (documentElement == null)
			{
				return;
			}
			currentBox = null;
			topBox = createBox(documentElement);

			if (forceGc)
			{
				System.gc();
				System.gc();
			}

			layoutChildren(documentElement, topBox, areaWalk);
			currentBox = null;

			replacedBoxes.clear();

			needsFullLayout = false;

		}

		// Create object painters and request image loads if necessary.
		//
		if (objectPainterSource != null)
		{
			// Boxes gathered by collectBoxes receive an ObjectBox child when the painter source
			// returns a painter for their element; elements gathered without a box only have
			// createPainter called for them.
			objectPainterSource.rotatePainters();
			for (int i1 = 0, j1 = areaWalk.size(); i1 != j1; i1++)
			{
				Object je = areaWalk.elementAt(i1);
				if (je instanceof LayoutBox)
				{
					box = (LayoutBox) areaWalk.elementAt(i1);
					parentNode = (DElement) box.findTargetNode();
					if (parentNode != null)
					{
						painter = objectPainterSource.createPainter(parentNode);
						if (painter != null)
						{
							objectBox = new ObjectBox(painter, this);
							box.addChild(objectBox);
						}
					}
				}
				else if (je instanceof DElement)
				{
					parentNode = (DElement) je;
					painter = objectPainterSource.createPainter(parentNode);
				}
			}
			objectPainterSource.disposePainters();
		}
		areaWalk.removeAllElements();
		lt2 = System.currentTimeMillis() - lt1;
		layoutGeneration = gen;
		doc.finishRendering();
	}


	public void setFocusManager(FocusManager fm)
	{
		focusManager = fm;
	}


	FocusManager getFocusManager()
	{
		return focusManager;
	}


	void removeFloatBox(LayoutBox box)
	{
		// Adds the box to floatBoxes through addBox; layout() lays these boxes out after the main
		// tree and getBoxAt searches them.
		floatBoxes.addBox(box);
	}


	void removeFixedBox(LayoutBox box)
	{
		// Adds the box to fixedBoxes through addBox.
		fixedBoxes.addBox(box);
	}


	public void postLayout()
	{
		int y;

		if (anchorName != null)
		{
			// getAnchorY returns -1 while the box is missing, so anchorName is kept and a later
			// postLayout tries again; a position of 0 still scrolls.
			y = getAnchorY(anchorName);
			if (y >= 0)
			{
				anchorName = null;
				if (layoutListener != null)
				{
					layoutListener.setScrollPosition(0, y);
				}
			}
		}
	}


	public void layout(int screenWidth, int screenHeight)
	{
		if (layoutListener != null)
		{
			layoutListener.setCursor(Cursor.DEFAULT_CURSOR);
		}

		doc.beginRendering();

		// The tree is rebuilt only when the document changed since the last build; otherwise only
		// sizes are recomputed.
		if (layoutGeneration != doc.modCount)
		{
			if (needsFullLayout == false)
			{
				resetLayout(false);
			}
			relayout();
		}

		synchronized (getLock())
		{

			// Absolute boxes are collected again from the layout context on every pass, so the old
			// entries are dropped first.
			absoluteBoxes.clear();

			if (topBox == null)
			{
				doc.endRendering();
				return;
			}

			topBox.prepareLayout();

			topBox.y = 0;
			topBox.x = 0;
			topBox.width = screenWidth;

			LayoutContext ctx = LayoutContext.obtain(0, screenWidth);

			topBox.layout(screenWidth, screenHeight, ctx);

			// The height needed to clear remaining floats is added to the top box.
			topBox.height += ctx.clearBoth(screenWidth);

			LayoutBox delta = ctx.getFloatHead();
			if (delta != null)
			{
				absoluteBoxes.addBox(delta);
			}
			ctx.recycle();

			fixedBoxes.layout(screenWidth, screenHeight);

			// Float boxes are laid out against the top box size and may enlarge it; e.g. screen
			// width 800 and float width 950 make the top box 950 wide.
			floatBoxes.layout(topBox.width, topBox.height);
			if (floatBoxes.width > topBox.width)
			{
				topBox.width = floatBoxes.width;
			}
			if (floatBoxes.height > topBox.height)
			{
				topBox.height = floatBoxes.height;
			}
			// The minimum width is enforced only when the screen is narrower than it: width 950
			// with minWidth 1000 on an 800 px screen becomes 1000.
			if (screenWidth < topBox.minWidth)
			{
				if (topBox.width < topBox.minWidth)
				{
					topBox.width = topBox.minWidth;
				}
			}
		}

		if (focusManager != null)
		{
			focusManager.update();
		}

		doc.endRendering();
	}


	public void paintFixed(Graphics g)
	{
		// Fixed boxes are painted here rather than in paint(), which leaves them out.
		if (fixedBoxes != null)
		{
			fixedBoxes.paintBelow(g);
			fixedBoxes.paintAbove(g);
		}
	}


	public void paint(Graphics g)
	{
		Rectangle clipBounds;

		// The overlay is emptied before painting and drawn last, on top of every layer.
		backgroundPainter.clear();

		synchronized (getLock())
		{
			if (topBox != null)
			{
				// Painting order: top box background over the full layout size, absolute and float
				// boxes below, the main tree, absolute and float boxes above, then the overlay.
				clipBounds = g.getClipBounds();
				topBox.paintBackground(g, clipBounds, 0, 0, getWidth(), getHeight(), 0);
				absoluteBoxes.paintBelow(g);
				floatBoxes.paintBelow(g);
				topBox.paint(g);
				absoluteBoxes.paintAbove(g);
				floatBoxes.paintAbove(g);
				backgroundPainter.paint(g);
			}
		}
	}


	public boolean containsFixedBoxes()
	{
		if (fixedBoxes != null)
		{
			return (fixedBoxes.isEmpty() == false || hasFixedPosition == true);
		}
		else
		{
			return false;
		}
	}


	public int getHeight()
	{
		// Both size getters report 0 while no tree exists.
		if (topBox != null)
		{
			return topBox.height;
		}
		else
		{
			return 0;
		}
	}


	public int getWidth()
	{
		if (topBox != null)
		{
			return topBox.width;
		}
		else
		{
			return 0;
		}
	}


	public void addCSSLayoutListener(CSSLayoutListener listener)
	{
		this.layoutListener = listener;
	}


	void requestRepaintOrReflow()
	{
		if (layoutListener == null)
		{
			return;
		}
		// A stale generation asks for a reflow, otherwise a repaint is enough.
		if (doc.modCount != layoutGeneration)
		{
			layoutListener.reqReflow();
		}
		else
		{
			layoutListener.reqRepaint();
		}
	}


	boolean isLayoutCurrent()
	{
		if (layoutListener == null)
		{
			// Without a listener the layout counts as current.
			return true;
		}

		if (doc.modCount == layoutGeneration)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public void checkAutoLayout()
	{
		if (doc.modCount != layoutGeneration)
		{
			layoutListener.reqReflow();
		}
	}


	private void resetLayout(boolean full)
	{
		// Zeroing the generation makes the next layout() rebuild unless doc.modCount is also 0.
		layoutGeneration = 0;
		// Only a full reset resets the cursor and asks the listener to clear.
		if (layoutListener != null && full == true)
		{
			layoutListener.setCursor(Cursor.DEFAULT_CURSOR);
			layoutListener.reqClear();
		}
		synchronized (getLock())
		{
			pressBox = hoverBox = null;
			pressNode = hoverNode = null;
			selection.empty();
			nodeStyles.clear();
			namedBoxes.clear();
			styleResolver.clear();
			// The old tree is released before the reference is dropped.
			if (topBox != null)
			{
				topBox.release();
				topBox = null;
			}
			currentBox = null;
			focusedBox = null;
			absoluteBoxes.clear();
			fixedBoxes.clear();
			floatBoxes.clear();
			if (focusManager != null)
			{
				focusManager.clear();
			}
			hasFixedPosition = false;
			backgroundPainter.clear();
			needsFullLayout = true;
		}
	}


	void invalidateLayout()
	{
		resetLayout(true);
	}


	public int getZoom()
	{
		return this.zoom;
	}


	public void setZoom(int z)
	{
		// Values outside 64..4000 are ignored; e.g. 512 is accepted and 32 is not.
		if (z < 64 || z > 4000)
		{
			return;
		}
		zoom = z;
		// Bumping modCount makes the layout stale, so requestRepaintOrReflow asks for a reflow.
		doc.modCount++;
		requestRepaintOrReflow();
	}


	void setAnchor(String a)
	{
		anchorName = a;
	}


	int getAnchorY(String anchor)
	{
		int y;
		Point p;

		synchronized (getLock())
		{

			// The anchor must be non-null; names are matched lower-cased, and -1 means no such
			// anchor.
			LayoutBox box = (LayoutBox) namedBoxes.get(anchor.toLowerCase());
			if (box == null)
			{
				return -1;
			}

			p = new Point();
			box.findAbsolutePosition(p);
			y = p.y;
		}
		return y;
	}

	static boolean forceGc = false;

	// Forces garbage collection before the children are laid out when set.
	static
	{
		// Read once when the class loads; Boolean.getBoolean is true only when the property equals
		// true, ignoring case.
		forceGc = Boolean.getBoolean("ice.browser.forcegc");
	}

	int[] lineBuffer = new int[1000];


	Object getLock()
	{
		return lock;
	}


	void setObjectPainterSource(EmbedManager painterSource)
	{
		objectPainterSource = painterSource;
	}


	void dispose()
	{
		// Drops references to the tree and helpers; with boxFactory null, relayout would fail, so
		// a disposed layout must not be laid out again.
		topBox = null;
		boxFactory = null;
		objectPainterSource = null;
		layoutListener = null;
		nodeStyles.clear();
		currentBox = null;
		pendingChanges = null;
		prefixBox = null;
		suffixBox = null;
		absoluteBoxes.clear();
		fixedBoxes.clear();
		floatBoxes.clear();
		selection.empty();
		namedBoxes.clear();
		anchorName = null;
		focusedBox = null;
		focusManager = null;
	}


	CSSLayout(DDocument doc, BoxFactory factory)
	{
		lock = new Object();
		topBox = null;
		backgroundPainter = new PaintOverlay();
		layoutGeneration = 0;
		// Zoom starts at 256 and printBack at true; needsFullLayout starts true so the first
		// layout() rebuilds without a reset.
		zoom = 256;
		autoLayout = true;
		nodeStyles = new Hashtable();
		styleResolver = new ChangeTracker();
		pendingChanges = null;
		prefixBox = suffixBox = null;
		replacedBoxes = new Hashtable();
		absoluteBoxes = new BoxRoot();
		fixedBoxes = new BoxIndex();
		floatBoxes = new BoxIndex();
		namedBoxes = new Hashtable();
		anchorName = null;
		focusedBox = null;
		focusManager = null;
		hasFixedPosition = false;
		needsFullLayout = true;
		flowDepth = 0;
		gcCountdown = 0;
		printBack = true;
		pointerPoint = new Point();
		scratchRect = new Rectangle();
		selectionStartNode = selectionEndNode = null;
		this.doc = doc;
		this.boxFactory = factory;
		// The selection range belongs to the document, so changes made here are seen through the
		// document.
		selection = doc.getSelection();
	}


	private final LayoutBox createTextBox(DTextNode n)
	{
		TextBox tbox;
		tbox = new TextBox(n, this);
		// The text box becomes currentBox's child and currentBox moves to what addChild returns;
		// null is returned so layoutChildren does not recurse.
		currentBox = currentBox.addChild(tbox);
		return null;
	}


	final LayoutBox collectBoxes(DElement parent, Vector areaWalk)
	{
		String mapName;
		DMapElement mapElement;
		LayoutBox box;
		int i;
		DElement kid;

		box = createBox(parent);
		if (box != null)
		{
			// Boxes are gathered so relayout can attach object painters once the tree is built.
			areaWalk.addElement(box);
			mapName = parent.getAttributeById(112);
			// The first character of attribute 112 is dropped before the map lookup, e.g. a value
			// of "#m" looks up "m"; values of one character are skipped.
			if (mapName != null && focusManager != null && mapName.length() > 1)
			{
				Node mn = doc.getMaps().namedItem(mapName.substring(1));
				if (mn instanceof DMapElement)
				{
					mapElement = (DMapElement) mn;
					for (i = 0; i < mapElement.getAreas().getLength(); i++)
					{
						kid = (DElement) mapElement.getAreas().item(i);
						// Each area of the map is registered with the focus manager under the
						// element's box.
						focusManager.addNode(box, kid);
					}
				}
			}
		}
		else
		{
			// An element with name id 45 that got no box is still gathered, so relayout calls
			// createPainter for it.
			if (parent.nameId == 45)
			{
				areaWalk.addElement(parent);
			}
		}
		return null;
	}


	/////////////////////////////////////////////////////
	//////  event handling
	////////////////////////////////////////////////

	private final void updateHover(DOMUIEvent ue, int pos_x, int pos_y, int sx, int sy)
	{

		// Finds the box and node under the pointer and, when either changed, sends a mouse-out to
		// the old node and a mouse-over to the new one with both as related nodes, notifies both
		// boxes, updates the cursor and records the new hover target.
		LayoutBox box;
		ObjectBox objectBox;
		DNode node;
		DOMUIEvent pe;

		/* Search a box under the cursor, hopefully matched to the event */

		node = null;
		box = getBoxAt(pos_x, pos_y, sx, sy, pointerPoint);

		if (box != null)
		{
			// Inside an object box the node comes from the object's own content; when it differs
			// from the box's target, that target is passed along as the event's auxiliary node.
			if (box instanceof ObjectBox)
			{
				objectBox = (ObjectBox) box;
				node = objectBox.findNodeAt(pointerPoint.x, pointerPoint.y);
				if (node != box.findTargetNode())
				{
					((DOMEvent) ue).auxNode = box.findTargetNode();
				}
			}
			else
			{
				node = box.findTargetNode();
			}
		}

		LayoutBox oldPointerBox = hoverBox;
		DNode oldPointerNode = hoverNode;

		// Same box and node as before: the event itself is forwarded with the point inside the box
		// and no over or out events are sent.
		if (box == oldPointerBox && node == oldPointerNode)
		{
			if (node != null)
			{
				ue.setPosX(pointerPoint.x);
				ue.setPosY(pointerPoint.y);
				node.dispatchEvent(ue);
			}
			return;
		}

		/* Send mouseout */

		if (oldPointerNode != null)
		{
			pe = (DOMUIEvent) (doc.createDOMEvent(DOMEvent.MOUSEOUT));
			pe.copyFrom(ue);

			((DOMEvent) pe).typeId = DOMEvent.MOUSEOUT;

			// Leaving an area element resets the cursor and names the area's box target as the
			// auxiliary node.
			if (oldPointerNode instanceof DAreaElement && oldPointerBox != null)
			{
				((DOMEvent) pe).auxNode = oldPointerBox.findTargetNode();
				layoutListener.setCursor(Cursor.DEFAULT_CURSOR);
			}

			pe.setRelatedNodes(oldPointerNode, node);
			oldPointerNode.dispatchEvent(pe);
		}

		if (oldPointerBox != null)
		{
			if (oldPointerBox.style.cursor >= 0)
			{
				layoutListener.setCursor(Cursor.DEFAULT_CURSOR);
			}
		}

		notifyBox(oldPointerBox, DOMEvent.MOUSEOUT);

		/* send mouseover */

		if (node != null)
		{
			pe = (DOMUIEvent) (doc.createDOMEvent(DOMEvent.MOUSEOVER));
			pe.copyFrom(ue);

			((DOMEvent) pe).typeId = DOMEvent.MOUSEOVER;

			// Entering an area element shows the hand cursor; a style cursor of the new box set
			// below overrides it.
			if (node instanceof DAreaElement && box != null)
			{
				((DOMEvent) pe).auxNode = box.findTargetNode();
				layoutListener.setCursor(Cursor.HAND_CURSOR);
			}

			pe.setPosX(pointerPoint.x);
			pe.setPosY(pointerPoint.y);

			pe.setRelatedNodes(oldPointerNode, node);
			node.dispatchEvent(pe);
		}

		notifyBox(box, DOMEvent.MOUSEOVER);

		if (box != null)
		{
			if (box.style.cursor >= 0)
			{
				layoutListener.setCursor(box.style.cursor);
			}
		}

		hoverBox = box;
		hoverNode = node;
	}


	private final void handleMouseOut(DOMUIEvent ue)
	{

		// Forwards the event itself to the last hovered node, notifies its box with the event's
		// type and clears the hover state, so the next move sends a fresh mouse-over.
		LayoutBox lastPointerBox = hoverBox;
		DNode lastPointerNode = hoverNode;

		if (lastPointerNode != null)
		{
			lastPointerNode.dispatchEvent(ue);
		}

		if (lastPointerBox != null)
		{
			if (lastPointerBox.style.cursor >= 0)
			{
				layoutListener.setCursor(Cursor.DEFAULT_CURSOR);
			}
		}

		notifyBox(lastPointerBox, ((DOMEvent) ue).typeId);

		hoverBox = null;
		hoverNode = null;
	}


	private final void dispatchPress(DOMUIEvent ue, int pos_x, int pos_y, int sx, int sy)
	{
		LayoutBox box;
		ObjectBox objectBox;
		DNode node;


		node = null;

		// Like updateHover but without over or out events: the event itself goes to the node under
		// the pointer, which becomes the hover target.
		box = getBoxAt(pos_x, pos_y, sx, sy, pointerPoint);

		if (box != null)
		{
			if (box instanceof ObjectBox)
			{
				objectBox = (ObjectBox) box;
				node = objectBox.findNodeAt(pointerPoint.x, pointerPoint.y);
				if (node != box.findTargetNode())
				{
					((DOMEvent) ue).auxNode = box.findTargetNode();
				}
			}
			else
			{
				node = box.findTargetNode();
			}
		}

		if (node != null)
		{
			ue.setPosX(pointerPoint.x);
			ue.setPosY(pointerPoint.y);

			node.dispatchEvent(ue);
		}

		notifyBox(box, DOMEvent.MOUSEOVER);

		if (box != null)
		{
			if (box.style.cursor >= 0)
			{
				layoutListener.setCursor(box.style.cursor);
			}
		}

		this.hoverBox = box;
		this.hoverNode = node;
	}


	public void handleEvent(DOMUIEvent ue)
	{

		// Events arriving before a tree exists are ignored.
		if (topBox == null)
		{
			return;
		}

		int pos_x = ue.getPosX();
		int pos_y = ue.getPosY();
		int sx = ue.getScrollX();
		int sy = ue.getScrollY();

		switch (((DOMEvent) ue).typeId)
		{

			// key events go to the focused node or the body
			case 8:
			// Key events go to the focused box's node, or to the body when no node is focused.
			case 9:
			case 10:
				DNode target = null;
				if (focusedBox != null)
				{
					target = focusedBox.findTargetNode();
				}
				if (target == null)
				{
					target = (DNode) doc.getBody();
				}
				if (target != null)
				{
					target.dispatchEvent(ue);
				}
				break;

			case 3:
				// Event 3 uses the target from the last hover update instead of a new hit test,
				// together with the coordinates left in pointerPoint.
				pressBox = hoverBox;
				pressNode = hoverNode;

				/* send mouseDown */
				if (pressNode != null)
				{
					ue.setPosX(pointerPoint.x);
					ue.setPosY(pointerPoint.y);
					pressNode.dispatchEvent(ue);
				}

				if (pressBox != null)
				{
					pressBox.onEvent(((DOMEvent) ue).typeId);
				}

				break;

			case 4:
				if (hoverNode != null)
				{
					ue.setPosX(pointerPoint.x);
					ue.setPosY(pointerPoint.y);
					hoverNode.dispatchEvent(ue);

					if (pressBox != null)
					{
						pressBox.onEvent(((DOMEvent) ue).typeId);
					}

					/* Send the click event */

					if (hoverNode == pressNode)
					{
						int code = DOMEvent.CLICK;

						long ms = System.currentTimeMillis();
						if (ms - lastClickTime < 300)
						{
							code = DOMEvent.DBLCLICK;
							lastClickTime = 0;
						}
						else
						{
							lastClickTime = ms;
						}

						DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(code);
						click.setPosX(pointerPoint.x);
						click.setPosY(pointerPoint.y);

						hoverNode.dispatchEvent(click);
					}
				}

				// Press state is cleared after every release, even when nothing was hovered.
				pressBox = null;
				pressNode = null;
				break;

			case 6:
				updateHover(ue, pos_x, pos_y, sx, sy);
				break;

			case 7:
				handleMouseOut(ue);
				break;

			case 5:
				dispatchPress(ue, pos_x, pos_y, sx, sy);
				break;

			case 25:
				doc.dispatchEvent(ue);
				break;

			default:
				break;

		}
	}


	public LayoutBox getBoxAt(int pos_x, int pos_y, int sx, int sy, Point p)
	{
		LayoutBox box;

		// Fixed boxes are tested with viewport coordinates, the other layers with scroll added.
		// Example: pointer (10,20) with scroll (0,500) tests fixed boxes at (10,20) and the rest
		// at (10,520); the first layer that hits wins, in the order fixed, float, absolute, main
		// tree.
		box = fixedBoxes.findBoxAt(pos_x, pos_y, p);

		if (box == null)
		{
			box = floatBoxes.findBoxAt(pos_x + sx, pos_y + sy, p);
		}

		if (box == null)
		{
			box = absoluteBoxes.findBoxAt(pos_x + sx, pos_y + sy, p);
		}

		if (box == null)
		{
			if (topBox != null)
			{
				box = topBox.findBoxAt(pos_x + sx, pos_y + sy, p);
			}
		}


		return box;
	}


}
