/*
 * Searches a document by flattening its text nodes into one char array. Parallel arrays hold each
 * node, its start offset in that array and its owning document. The array is built by the
 * constructor and rebuilt whenever the document's modCount differs from the cached value. findNext
 * and findPrevious scan from searchPos, comparing exactly or in lower case. A match goes to
 * selectRange, which maps the offsets back to nodes, scrolls and sets the layout's selection.
 * setSearchText must come first, because with no pattern both finds return false.
 */
package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Rectangle;
import java.util.Enumeration;

public class Search {
	private int searchPos;

	private DDocument currentDoc;
	private DDocument[] docs;

	private int nodeCount;
	private DTextNode[] nodes;
	private int[] nodeOffsets;
	private int textLength;
	private char[] text;
	private boolean matchCase = false;
	private char[] patternLower;
	private char[] pattern;
	private int cachedVersion = 0;
	private CSSLayout layout;
	private DDocument document;

	/*
	 ******************************************************
	 ********  Build searchable text
	 ***********************
	 */
	private final void collectText(DNode currentNode) {
		if (currentNode == null)
			return ;

		if (currentNode instanceof DTextNode) {
			// When nodes is full, the three per-node arrays are enlarged before the new entry is
			// stored.
			if (nodeCount >= nodes.length) {
				DTextNode[] bigger = new DTextNode[nodes.length * 2];
				System.arraycopy(nodes, 0, bigger, 0, nodeCount);
				nodes = bigger;

				int[] biggerOffsets = new int[nodes.length * 2];
				System.arraycopy(nodeOffsets, 0, biggerOffsets, 0, nodeCount);
				nodeOffsets = biggerOffsets;

				DDocument[] bigdocs = new DDocument[nodes.length * 2];
				System.arraycopy(docs, 0, bigdocs, 0, nodeCount);
				docs = bigdocs;
			}
			nodes[nodeCount] = (DTextNode)currentNode;
			nodeOffsets[nodeCount] = textLength;
			docs[nodeCount] = currentDoc;
			nodeCount++;

			char [] nodeText = ((DTextNode)currentNode).chars;
			// The buffer doubles until the text fits with a slot to spare: with 1000 used, 100
			// incoming and a capacity of 1024, it grows to 2048.
			if (textLength + nodeText.length >= text.length) {
				int newLength = text.length * 2;
				while (textLength + nodeText.length >= newLength)
					newLength *= 2;

				char [] bigger = new char[newLength];
				System.arraycopy(text, 0, bigger, 0, text.length);
				text = bigger;
			}
			System.arraycopy(nodeText, 0, text, textLength, nodeText.length);
			textLength += nodeText.length;
		}
		else {
			DNode child;
			// Other nodes are walked depth-first through their children in order, so the text
			// follows document order.
			for (child = currentNode.getFirstChildNode();
					child != null; child = child.next) {
				collectText(child);
			}
		}
	}

	private final void collectDocument(DDocument doc) {
		currentDoc = doc;
		// A document that is not being built adds its body text. Otherwise a '\0' is appended when
		// there is room, and the documents of its child viewports are collected in turn.
		if (doc.building == false)
			collectText(doc.getDocumentBody());
		else {
			// Sanity check
			if (textLength < text.length - 1)
				text[textLength++] = '\0';

			Enumeration childTops = doc.getDocumentVieport().getChildren();

			while (childTops.hasMoreElements()) {

				Viewport t = (Viewport)childTops.nextElement();
				collectDocument((DDocument)t.getDocumentObject());
			}
		}
	}

	/**
	 * Rebuilds the searchable text from the text nodes of the
	 * document, remembering which text node and document each
	 * piece of text came from.
	 */
	private final void rebuildText() {
		cachedVersion = document.modCount;

		text = new char[1024];
		textLength = 0;

		nodeOffsets = new int[16];
		nodes = new DTextNode[16];
		docs = new DDocument[16];
		nodeCount = 0;
		collectDocument(document);
	}

	/**
	 * Selects the text between two offsets of the searchable text
	 * and scrolls it into view if needed.
	 */
	private final void selectRange(int startOffset, int endOffset) {
		// Search for text nodes containing start and end.
		DTextNode nodeStart = null, nodeEnd = null;
		int relStart = 0, relEnd = 0;
		DDocument docStart = null;
		// Every node is checked and later matches overwrite earlier ones. With nodes "ab" at 0 and
		// "cd" at 2, the range 0..2 gives start (ab, 0) and end (cd, 0), because an end may equal
		// the next node's start.
		for (int i = 0; i < nodeCount; i++) {
			DTextNode node = nodes[i];
			int offset = nodeOffsets[i];
			if (startOffset >= offset &&
					startOffset < offset + node.chars.length) {
				nodeStart = node;
				docStart = docs[i];
				relStart = startOffset - offset;
			}
			if (endOffset >= offset &&
					endOffset <= offset + node.chars.length) {
				nodeEnd = node;
				relEnd = endOffset - offset;
			}
		}
		if (nodeStart != null && nodeEnd != null) {
			// We might need to scroll to that location to make it visible.
			TheView view = (TheView)docStart.getDefaultView();
			if (view != null) {
				Rectangle b = new Rectangle();
				// The layout field switches to the layout of the view holding the match, so the
				// selection, clearSelection and dispose act on that view.
				layout = view.getCssLayout();
				view.findBoundingBox(nodeStart, b);
				if (b.width > 0) {
					// View visible on screen ?
					DocumentView dv = (DocumentView)layout.layoutListener;
					// Scrolls only when either corner of the node's box is off screen.
					if (!dv.isVisibleOnScreen(b.x, b.y) ||
							!dv.isVisibleOnScreen(b.x + b.width, b.y + b.height)) {
						dv.setScrollPosition(b.x, b.y);
					}
				}
			}
			// Select and repaint.
			layout.selection.setRange(nodeStart, relStart, nodeEnd, relEnd);
			layout.hasSelection = true;
			layout.layoutListener.reqRepaint();
		}
	}

	public void setSearchPos(int x) {
		searchPos = x;
	}

	public int getSearchPos() {
		return searchPos;
	}

	public boolean findPrevious() {
		if (pattern == null)
			return false;
		if (document.modCount != cachedVersion)
			rebuildText();

		int startOffset = 0, endOffset = 0;
		// Starts at the last offset where the whole pattern fits. After a match, searchPos moves
		// to one before it. With no match it resets to the last fitting offset so the next call
		// wraps around: 10 chars of text and a 3-char pattern reset it to 7.
		for (int offset = Math.min(searchPos, textLength - pattern.length); offset >= 0; offset--) {
			int i;
			if (matchCase) {
				for (i = 0; i < pattern.length; i++) {
					if (text[offset + i] != pattern[i])
						break;
				}
			}
			else {
				// Case insensitive matching
				for (i = 0; i < pattern.length; i++) {
					// Each text char is lowercased and compared with the pattern, which
					// setSearchText lowercased once.
					char c = Character.toLowerCase(text[offset + i]);
					if (c != patternLower[i])
						break;
				}
			}
			if (i == pattern.length) {
				// Found a match
				selectRange(offset, offset + pattern.length);
				searchPos = offset - 1;
				return true;
			}
		}

		// No match
		layout.clearSelection();
		searchPos = textLength - pattern.length;
		return false;
	}

	public boolean findNext() {
		if (pattern == null)
			return false;
		if (document.modCount != cachedVersion)
			rebuildText();

		int startOffset = 0, endOffset = 0;

		for (int offset = searchPos; offset <= textLength - pattern.length; offset ++) {
			int i;
			if (matchCase) {
				for (i = 0; i < pattern.length; i++) {
					if (text[offset + i] != pattern[i])
						break;
				}
			}
			else {
				// Case insensitive matching
				for (i = 0; i < pattern.length; i++) {
					char c = Character.toLowerCase(text[offset + i]);
					if (c != patternLower[i])
						break;
				}
			}

			if (i == pattern.length) {
				// Found a match
				selectRange(offset, offset + pattern.length);
				// Moving one past the match start lets overlapping matches be found. With no
				// match, searchPos returns to 0 so the next call starts over.
				searchPos = offset + 1;
				return true;
			}
		}

		// No match
		layout.clearSelection();
		searchPos = 0;
		return false;
	}

	public boolean getMatchCase() {
		return matchCase;
	}

	public void setMatchCase(boolean flag) {
		matchCase = flag;
	}

	public void setSearchText(String src) {
		pattern = src.toCharArray();
		patternLower = src.toLowerCase().toCharArray();
	}

	public void setSearchPosToStart() {
		searchPos = 0;
	}

	public void dispose() {
		layout.clearSelection();
		searchPos = 0;
	}

	Search(DDocument docArg, CSSLayout layoutArg) {
		document = docArg;
		layout = layoutArg;
		rebuildText();
	}
}
