package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * Coordinates the layout of a set of floating boxes,
 * and the layout of boxes in relation to them.
 * Given a context c:
 *	 c.availableWidth() is the horizontal (x) space remaining in the current line.
 *	 c.usedWidth() is the horizontal (x) space taken by left floats.
 */
class LayoutContext {
	/**
	 * leftLimit and rightLimit bound the free part of the current line; init sets them to baseX
	 * and baseY, and every clear resets them there.
	 */
	private int rightLimit, leftLimit, cursorY, baseY, baseX;
	// The number of right floats in use.
	private int rightCount;
	// The number of left floats in use.
	private int leftCount;
	// The right floats in use.
	private Rectangle[] rightFloats;
	// The left floats in use.
	private Rectangle[] leftFloats;
	// The floating boxes waiting to be placed.
	private LayoutBox pendingFloats;
	private LayoutBox floatTail, floatHead;
	int[] scratch = new int[1000];

	LayoutBox getFloatHead() {
		return floatHead;
	}

	/**
	 * True if there are floats that have been placed.
	 */
	boolean hasFloats() {
		return leftCount > 0 || rightCount > 0;
	}

	/**
	 * Moves both edges inwards by a box's insets (dl from the left, dr from the right, negative
	 * to narrow); called again with the opposite values when the box is done.
	 */
	void adjustInsets(int dl, int dr) {
		baseX += dl;
		leftLimit += dl;
		baseY += dr;
		rightLimit += dr;
	}

	void shift(int x, int y) {
		baseX += x;
		baseY += y;
	}

	/**
	 * Given a new cursor value, advance the context and set up
	 * available width for new laid out lines (including any
	 * boxes to the right of floats).
	 */
	void advanceLine(int h) {
		// The float arrays are stacks; only the top entry is tested, and a float is dropped once
		// its bottom is at or above cursorY. Example: a left float at y=0, height 50, is dropped
		// when cursorY reaches 60 and leftLimit falls back to baseX.
		cursorY += h;

		/*
		 * Update the floating width for any remaining floats.
		 */
		leftLimit = baseX;
		rightLimit = baseY;
		while (leftCount > 0) {
			Rectangle r = leftFloats[leftCount - 1];
			if (r != null && r.y + r.height > cursorY) {
				leftLimit = r.x + r.width;
				break;
			} else {
				leftFloats[leftCount - 1] = null;
				leftCount--;
			}
		}
		while (rightCount > 0) {
			Rectangle r = rightFloats[rightCount - 1];
			if (r != null && r.y + r.height > cursorY) {
				rightLimit = r.x;
				break;
			} else {
				rightFloats[rightCount - 1] = null;
				rightCount--;
			}
		}

		/*
		 * Now place any pending floats beside the current line.
		 */
		if (pendingFloats != null) {
			LayoutBox b = pendingFloats;
			Rectangle r;
			while (b != null) {
				// The box's left and top offsets are counted on both sides. Example: width 200
				// with left 5 gives a 210 wide rectangle.
				r = new Rectangle(0, 0, b.width + b.x * 2, b.height + b.y * 2);
				if ((b.style.floatFlags & 1) != 0) {
					// The float is left-aligned.
					r.x = leftLimit;
					b.x += r.x;
					leftLimit = r.x + r.width;
					r.y = cursorY;
					b.y += cursorY;
					// Each float array has 20 slots, so more than 20 live floats on one side
					// throws ArrayIndexOutOfBoundsException.
					leftFloats[leftCount++] = r;
				} else if ((b.style.floatFlags & 2) != 0) {
					r.x = rightLimit - r.width;
					b.x += r.x;
					rightLimit = r.x;
					r.y = cursorY;
					b.y += cursorY;
					rightFloats[rightCount++] = r;
				}
				b = b.next;
			}
			// b is null here, so every pending float has been placed beside this line.
			pendingFloats = b;
		}
	}

	/**
	 * Clear all floats. Return a (positive!) number of pixels
	 * to advance to silently skip over the float area.
	 */
	int clearBoth(int above) {
		// y ends at the lowest float bottom and never above cursorY, so the returned delta is zero
		// or positive.
		int y = cursorY; // the bottom of the preceding text block.
		while (leftCount > 0) {
			Rectangle r = leftFloats[leftCount - 1];
			if (r != null && r.y + r.height > y) {
				y = r.y + r.height;
			}
			leftFloats[leftCount - 1] = null;
			leftCount--;
		}
		while (rightCount > 0) {
			Rectangle r = rightFloats[rightCount - 1];
			if (r != null && r.y + r.height > y) {
				y = r.y + r.height;
			}
			rightFloats[rightCount - 1] = null;
			rightCount--;
		}
		int delta = y - cursorY;
		cursorY = cursorY + delta;
		leftLimit = baseX;
		rightLimit = baseY;
		return delta;
	}

	/**
	 * Clear all right floats.
	 */
	int clearRight() {
		int y = cursorY;
		while (rightCount > 0) {
			Rectangle r = rightFloats[rightCount - 1];
			if (r != null && r.y + r.height > y) {
				y = r.y + r.height;
			}
			rightFloats[rightCount - 1] = null;
			rightCount--;
		}
		int delta = y - cursorY;
		cursorY = cursorY + delta;
		rightLimit = baseY;
		return delta;
	}

	/**
	 * Clear all left floats.
	 */
	int clearLeft() {
		int y = cursorY;
		while (leftCount > 0) {
			Rectangle r = leftFloats[leftCount - 1];
			if (r != null && r.y + r.height > y) {
				y = r.y + r.height;
			}
			leftFloats[leftCount - 1] = null;
			leftCount--;
		}
		int delta = y - cursorY;
		cursorY = cursorY + delta;
		leftLimit = baseX;
		return delta;
	}

	/**
	 * Add a float to the float list.
	 */
	void addFloat(LayoutBox b) {
		// Only the first unplaced float is marked; later ones are reached from it through next,
		// since both lists share the same links.
		if (pendingFloats == null) {
			pendingFloats = b;
		}
		if (floatHead != null) {
			floatTail.next = b;
			b.next = null;
			floatTail = b;
		} else {
			floatTail = b;
			floatHead = b;
			b.next = null;
		}
	}

	/**
	 * Example: leftLimit 100 and rightLimit 600 leave 500 for the line.
	 */
	int availableWidth() {
		return rightLimit - leftLimit;
	}

	int usedWidth() {
		return leftLimit - baseX;
	}

	/**
	 * The context goes back on the static pool and may be handed out again by obtain, so callers
	 * must not keep using it.
	 */
	void recycle() {
		floatTail = null;
		floatHead = null;
		pendingFloats = null;
		leftFloats = null;
		rightFloats = null;
		next = pool;
		pool = this;
	}

	protected void init(int width, int height) {
		cursorY = 0;
		leftLimit = baseX = width;
		rightLimit = baseY = height;
		leftFloats = new Rectangle[20];
		rightFloats = new Rectangle[20];
		rightCount = leftCount = 0;
	}

	protected LayoutContext next;
	private static LayoutContext pool = null;

	static void clearPool() {
		pool = null;
	}

	static LayoutContext obtain(int width, int height) {
		LayoutContext ctx;
		if (pool != null) {
			ctx = pool;
			pool = pool.next;
		} else {
			ctx = new LayoutContext();
		}
		// init resets the cursor and counts and allocates new float arrays, so nothing carries
		// over from a pooled context.
		ctx.init(width, height);
		return ctx;
	}

	LayoutContext() {
		pendingFloats = null;
		baseX = baseY = cursorY = 0;
	}

}
