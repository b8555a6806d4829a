package ice.pilots.html4.awt;

/**
 * A component in the document pane that follows its box: it moves to the box position less the
 * pane's scroll offset.
 */
interface FormComponent {

    /**
     * scrollX and scrollY are the pane's scroll offset, subtracted from the box position.
     */
    void syncLocation(int scrollX, int scrollY);

}
