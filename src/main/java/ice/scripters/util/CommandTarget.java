package ice.scripters.util;

/**
 * A command queued on a CommandThread.
 */
public interface CommandTarget {

    /**
     * Runs the command when it is due.
     *
     * @param arg the name the command was queued with.
     */
    Object executeCommand(Object arg);

    /**
     * Called instead of executeCommand when the queued command is cancelled.
     *
     * @param arg the name the command was queued with.
     */
    void cancelCommandRequest(Object arg);
}
