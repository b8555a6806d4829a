package ice.pilots.html4;

/**
 * Turns scroll requests into scroll positions of a DocumentView.
 */
public interface ScrollHandler {

    /** Scrolls so that the document point is visible. */
    void scrollRequest(int x, int y);

    /**
     * 1 line up, 2 line down, 3 left, 4 right, 5 page up, 6 page down, 7 home, 8 end.
     */
    void scrollRequest(int code);

    void dispose();
}
