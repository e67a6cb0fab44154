package se.pridatra.lp.ui;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandSink;

/**
 * The application timer: delivers command codes to their targets when they are due.
 */
public class AppController {

    private Timer timer = new Timer();

    /** The commands not yet delivered. */
    private Vector pending = new Vector();

    /**
     * Schedules a command for a target.
     *
     * @param delay the delay in milliseconds
     * @param code the command code passed to sendCode
     * @param target the receiver of the command
     */
    public void schedule(long delay, short code, CommandSink target) {
        ScheduledCommand command = new ScheduledCommand(code, target);
        synchronized (pending) {
            pending.addElement(command);
        }
        timer.schedule(command, delay);
    }

    /**
     * Drops the commands with this code that are scheduled for the target.
     */
    public void cancel(CommandSink target, short code) {
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                ScheduledCommand command = (ScheduledCommand) pending.elementAt(i);
                if (command.target == target && command.code == code) {
                    command.cancel();
                    pending.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Stops the timer and drops all scheduled commands.
     */
    public void stop() {
        timer.cancel();
        synchronized (pending) {
            pending.removeAllElements();
        }
    }

    private class ScheduledCommand extends TimerTask {
        final short code;
        final CommandSink target;

        ScheduledCommand(short code, CommandSink target) {
            this.code = code;
            this.target = target;
        }

        public void run() {
            synchronized (pending) {
                pending.removeElement(this);
            }
            try {
                target.sendCode(code);
            } catch (Throwable t) {
                // an exception would end the timer thread
                Lightpilot.logError("AppController " + code, t);
            }
        }
    }
}
