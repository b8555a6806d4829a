package ice.pilots.html4;

/**
 * A forced line break ("\A" content): no width, one forced break, and the height of its font so
 * an empty line keeps its height.
 */
class LineBreakBox extends LayoutBox {

    LineBreakBox(DElement element, ComputedStyle style, CSSLayout cssLayout) {
        super(style, cssLayout);
    }

    int updateSize() {
        boxWidth = 0;
        entryCount = 1;
        return 1;
    }

    int writeOptions(int[] buf, int ptr) {
        // By the -k-1 rule this is a forced break at offset 0.
        buf[ptr] = -1;
        return 1;
    }

    int computeOffset(int x0, int y0) {
        // Takes the font's height, so an otherwise empty line keeps it.
        return TextBox.fontOffset(style);
    }
}
