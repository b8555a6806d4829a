/*
 * Holds the four edges of a CSS rect() value both as pixel counts and as CssValue objects;
 * toString prints the value forms only when all four are set, and pixels otherwise.
 */
package ice.pilots.html4;

public class CSSRect {

    int topPx;
    int rightPx;
    int bottomPx;
    int leftPx;

    CssValue topValue;
    CssValue rightValue;
    CssValue bottomValue;
    CssValue leftValue;

    public String toString() {
        if(topValue == null || rightValue == null ||
            bottomValue == null || leftValue == null) {
            return "rect(" + topPx + "px, " + rightPx +
                "px, " + bottomPx + "px, " + leftPx + "px)";
        } else {
            return "rect(" + topValue + ", " + rightValue +
                ", " + bottomValue + ", " + leftValue + ")";
        }
    }

    public boolean equals(Object o) {
        return false;
    }

}
