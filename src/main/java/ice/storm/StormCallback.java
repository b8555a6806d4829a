package ice.storm;

import java.awt.Container;

/**
 * Implemented by a host that gives StormBase its windows and dialogs. Set with
 * StormBase.setCallback.
 */
public interface StormCallback {

    /**
     * Called once by StormBase.setCallback.
     */
    void init(StormBase stormBase);

    /**
     * Gives the container for a new top-level viewport, or null to refuse the viewport.
     */
    Container createTopLevelContainer(Viewport viewport);

    /**
     * Called after a top-level viewport has been closed and disposed.
     */
    void disposeTopLevelContainer(Viewport viewport);

    /**
     * Shows a message (the script alert).
     */
    void message(Viewport viewport, String message);

    /**
     * Asks a yes/no question (the script confirm).
     */
    boolean confirm(Viewport viewport, String message);

    /**
     * Asks for a line of text (the script prompt); null when cancelled.
     */
    String prompt(Viewport viewport, String message, String initValue);
}
