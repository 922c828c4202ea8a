package haus.nightmare.lib3270j.printer;

/**
 * Receives the expiry of a printer {@link Timer}.
 */
public interface TimerListener {

    /**
     * Called on the timer's own thread each time the timer expires.
     *
     * @param event the expiry, with the timer as its source
     */
    void timerExpired(TimerEvent event);
}
