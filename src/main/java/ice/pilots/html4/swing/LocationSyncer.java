package ice.pilots.html4.swing;

/**
 * A child of the document panel that places itself at its box position less the scroll offset.
 */
interface LocationSyncer {

    /**
     * The arguments are subtracted from the box position, so 0,0 leaves the child at its box
     * position.
     */
    void syncLocation(int scrollX, int scrollY);

}
