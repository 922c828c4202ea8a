package haus.nightmare.lib3270j.ecl;

/**
 * Receives the connected/disconnected state of an {@link ECLConnection} on every
 * communication event, plus its errors and stop.
 */
public interface ECLCommNotify {

    /**
     * Called for every communication event.
     *
     * @param connected whether the connection is up after the event
     */
    void CommNotify(boolean connected);

    /**
     * Called for a connection error, after {@link #CommNotify(boolean)}.
     *
     * @param connection the connection
     * @param error      the error
     */
    default void CommNotifyError(ECLConnection connection, ECLErr error) {
    }

    /**
     * Called when the connection stops delivering events to this listener.
     *
     * @param connection the connection
     * @param reason     the stop reason code
     */
    default void CommNotifyStop(ECLConnection connection, int reason) {
    }
}
