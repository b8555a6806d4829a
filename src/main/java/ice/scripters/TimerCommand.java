/*
 * Runs a window's timer script when the command thread fires it. For repeating timers whose script
 * evaluation returns true, it schedules itself again after the interval.
 */
package ice.scripters;

import ice.scripters.util.CommandTarget;
import ice.storm.DynEnv;
import ice.storm.Pilot;

/** 
 * Simple timer command implementation. 
 */
class TimerCommand implements CommandTarget { 

    boolean repeating;
    WindowObj window;
    int counter;
    DynEnv dynEnv;
    long interval;
    Object args[];

    public void cancelCommandRequest(Object obj) { 
        return;
    }

    public Object executeCommand(Object obj) { 
        Pilot p = this.window.getPilot();
        // Without a pilot nothing is evaluated and the timer is not rescheduled, so a repeating
        // timer stops.
        if (p != null) { 
            if (this.window.getEcmaScripter().evalTimerCode(this.window, this.args, p)) { 
                if (repeating) {
                    this.window.getCommandThread().invokeLater(this, "Timer Event", this.interval);
                }
            }
        }
        return null;
    }
}
