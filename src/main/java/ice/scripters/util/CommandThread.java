package ice.scripters.util;

import java.util.Vector;

/**
 * Runs queued commands, one at a time, each when its delay has passed (the timers of scripts).
 * A daemon thread, so it does not keep the JVM running.
 */
public class CommandThread extends Thread {

    /**
     * Picks the commands to cancel, see filterCommands.
     */
    public interface Filter {
        /**
         * @return false to cancel the command.
         */
        boolean filterCommand(Object criteria, CommandTarget command, long dueTime);
    }

    private static class Entry {
        CommandTarget command;
        String name;
        long dueTime;
    }

    /** The queued entries, by due time; entries due at the same time in the order queued. */
    private final Vector queue = new Vector();
    /** The entry being run, and whether it has been cancelled meanwhile. */
    private Entry running;
    private boolean runningCancelled;

    public CommandThread() {
        super("CommandThread");
        setDaemon(true);
    }

    /**
     * Queues the command to be run, with the name as its argument, after delay milliseconds. A
     * command that has been cancelled while it runs is not queued again by itself.
     */
    public synchronized void invokeLater(CommandTarget command, String name, long delay) {
        // Stops a command that was cancelled while running from queuing itself again, for example
        // a repeating timer.
        if (running != null && running.command == command && runningCancelled) {
            return;
        }
        Entry e = new Entry();
        e.command = command;
        e.name = name;
        e.dueTime = System.currentTimeMillis() + delay;
        int i = queue.size();
        // Walks back past later entries only, so a new entry goes after those due at the same
        // time. For example, due times 5,10,10 and a new 10 is inserted at index 3.
        while (i > 0 && ((Entry) queue.elementAt(i - 1)).dueTime > e.dueTime) {
            i--;
        }
        queue.insertElementAt(e, i);
        // Wakes run, which recomputes its wait because the new entry may now be the first due.
        notifyAll();
    }

    /**
     * Cancels each queued command, and the one running, for which the filter returns false.
     */
    public void filterCommands(Filter filter, Object criteria) {
        Vector cancelled = new Vector();
        synchronized (this) {
            // Walks backwards so that removeElementAt does not shift entries that are still to be
            // visited.
            for (int i = queue.size() - 1; i >= 0; i--) {
                Entry e = (Entry) queue.elementAt(i);
                if (!filter.filterCommand(criteria, e.command, e.dueTime)) {
                    queue.removeElementAt(i);
                    cancelled.addElement(e);
                }
            }
            // The running command is cancelled at most once; runningCancelled then blocks its
            // requeue in invokeLater.
            if (running != null && !runningCancelled
                && !filter.filterCommand(criteria, running.command, running.dueTime)) {
                runningCancelled = true;
                cancelled.addElement(running);
            }
        }
        // The cancel handlers run after the lock is released, so they do not hold up the queue.
        for (int i = 0; i < cancelled.size(); i++) {
            Entry e = (Entry) cancelled.elementAt(i);
            e.command.cancelCommandRequest(e.name);
        }
    }

    public void run() {
        for (;;) {
            Entry e;
            synchronized (this) {
                // Cleared under the lock before waiting, so nothing is reported as running between
                // commands.
                running = null;
                try {
                    for (;;) {
                        if (queue.isEmpty()) {
                            wait();
                        } else {
                            // The wait is recomputed after every wake-up, since an earlier entry
                            // may have been queued or the wait may end early.
                            long wait = ((Entry) queue.firstElement()).dueTime
                                - System.currentTimeMillis();
                            if (wait <= 0) {
                                break;
                            }
                            wait(wait);
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the thread, and entries still queued are never run or
                    // cancelled.
                    return;
                }
                e = (Entry) queue.firstElement();
                queue.removeElementAt(0);
                running = e;
                runningCancelled = false;
            }
            try {
                e.command.executeCommand(e.name);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
