package haus.nightmare.lib3270j.printer;

import java.util.EventObject;

/**
 * The expiry of a printer {@link Timer}; its source is the timer.
 */
public class TimerEvent extends EventObject {

    /**
     * EventObject is Serializable, so the class keeps a fixed serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the event.
     *
     * @param timer the timer that expired
     */
    public TimerEvent(Timer timer) {
        super(timer);
    }
}
