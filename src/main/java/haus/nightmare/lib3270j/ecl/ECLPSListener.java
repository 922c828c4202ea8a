package haus.nightmare.lib3270j.ecl;

/**
 * Receives events of an {@link ECLPS}.
 * <p>
 * Every method has a default, so a listener overrides only what it needs; the interface is
 * therefore deliberately not functional, which keeps a lambda passed to an overload taking
 * either this type or {@link ECLScreenNotify} unambiguous. The PS calls
 * {@link #PSNotifyEvent(ECLPSEvent)} for every event and then the callback for cursor, alarm,
 * resize or close events; the default {@code PSNotifyEvent} forwards to
 * {@link #psChanged(ECLPSEvent)}, which is how a listener overriding only {@code psChanged}
 * (as screen recognition does) hears every change.
 */
public interface ECLPSListener {

    /**
     * Called for every PS event; by default forwards to {@link #psChanged(ECLPSEvent)}.
     *
     * @param event the event
     */
    default void PSNotifyEvent(ECLPSEvent event) {
        // A listener that overrides PSNotifyEvent replaces this forwarding, so psChanged is no
        // longer called unless the override calls it. Screen recognition overrides only psChanged
        // and hears every change only through this default.
        psChanged(event);
    }

    /**
     * Called for every PS event through the default {@link #PSNotifyEvent(ECLPSEvent)}.
     *
     * @param event the event
     */
    default void psChanged(ECLPSEvent event) {
    }

    /**
     * Called after {@link #PSNotifyEvent} when the cursor moved.
     *
     * @param event the event
     */
    default void psCursorMoved(ECLPSEvent event) {
    }

    /**
     * Called after {@link #PSNotifyEvent} when the host sounded the alarm.
     *
     * @param event the event
     */
    default void psAlarm(ECLPSEvent event) {
    }

    /**
     * Called after {@link #PSNotifyEvent} when the PS changed size.
     *
     * @param event the event
     */
    default void psResized(ECLPSEvent event) {
    }

    /**
     * Called after {@link #PSNotifyEvent} when the PS closed.
     *
     * @param event the event
     */
    default void psClosed(ECLPSEvent event) {
    }

    /**
     * Called for a PS error.
     *
     * @param ps    the PS
     * @param error the error
     */
    default void PSNotifyError(ECLPS ps, ECLErr error) {
    }

    /**
     * Called when the PS stops delivering events to this listener.
     *
     * @param ps     the PS
     * @param reason {@link ECLPS#STOP_UNREGISTER}, {@code STOP_DISCONNECT} or {@code STOP_ERROR}
     */
    default void PSNotifyStop(ECLPS ps, int reason) {
    }
}
