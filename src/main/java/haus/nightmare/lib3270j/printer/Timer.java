package haus.nightmare.lib3270j.printer;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A timer for the print classes' flush timeouts: after a delay it calls its
 * {@link TimerListener} on its own named daemon thread, once or repeatedly,
 * until {@link #cancel()}.
 */
public class Timer {

    /**
     * Expiry failures from the listener are logged here and never reach the timer thread.
     */
    private static final Logger log = Logger.getLogger(Timer.class.getName());

    private final long timeoutMs;
    private final TimerListener listener;
    private final boolean repeating;
    private final String name;

    /** The scheduling thread; null until started and again after cancel. */
    private java.util.Timer timer;
    /**
     * Once set, never cleared in this class, so a cancelled timer cannot be started again.
     */
    private boolean cancelled;

    /**
     * Creates a timer; it does not run until {@link #start()}.
     *
     * @param timeoutMs delay before the first expiry, and the period when repeating
     * @param listener  called on each expiry
     * @param repeating true to fire every {@code timeoutMs} until cancelled, false to fire once
     * @param name      name of the timer thread
     */
    public Timer(long timeoutMs, TimerListener listener, boolean repeating, String name) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // java.util.Timer rejects a zero period, so the shortest delay is one millisecond.
        this.timeoutMs = Math.max(1, timeoutMs);
        this.listener = listener;
        this.repeating = repeating;
        // A null name falls back to a fixed thread name.
        this.name = name != null ? name : "PrinterTimer";
    }

    /**
     * Starts the timer. Starting a running or cancelled timer does nothing.
     */
    public synchronized void start() {
        if (timer != null || cancelled) {
            return;
        }
        // A daemon thread, so a pending flush never keeps the JVM alive.
        timer = new java.util.Timer(name, true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                fire();
            }
        };
        if (repeating) {
            // Fixed-delay scheduling: a late expiry pushes the next one back rather than firing
            // two close together.
            timer.schedule(task, timeoutMs, timeoutMs);
        } else {
            timer.schedule(task, timeoutMs);
        }
    }

    /**
     * Stops the timer; no expiry is delivered after this returns, except one already
     * running on the timer thread. Safe to call more than once.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the timer thread. The state check and the one-shot teardown are done under the lock,
     * but the listener is called outside it, so a listener may call cancel() without blocking on
     * this timer.
     */
    private void fire() {
        synchronized (this) {
            // A cancel that came after the task was already dispatched still suppresses this
            // expiry.
            if (cancelled) {
                return;
            }
            if (!repeating) {
                // A one-shot timer ends its thread once it fired.
                timer.cancel();
                timer = null;
                cancelled = true;
            }
        }
        try {
            listener.timerExpired(new TimerEvent(this));
        } catch (RuntimeException e) {
            // An exception would kill java.util.Timer's thread and stop a repeating timer.
            log.log(Level.WARNING, "Timer " + name + " listener failed", e);
        }
    }
}
