package haus.nightmare.lib3270j.ecl;

/**
 * Receives communication events of an {@link ECLConnection}.
 * <p>
 * Every event arrives through {@link #CommNotifyEvent(ECLCommEvent)}; the connection then also
 * calls the callback for the event's kind (connected, disconnected, error). Only
 * {@code CommNotifyEvent} is abstract, so a listener overrides just what it needs.
 */
public interface ECLCommListener {

    /**
     * Called first for every communication event.
     *
     * @param event the event
     */
    void CommNotifyEvent(ECLCommEvent event);

    /**
     * Called after {@link #CommNotifyEvent} when the session became fully connected.
     *
     * @param event the event
     */
    default void commConnected(ECLCommEvent event) {
    }

    /**
     * Called after {@link #CommNotifyEvent} when the connection was lost or closed.
     *
     * @param event the event
     */
    default void commDisconnected(ECLCommEvent event) {
    }

    /**
     * Called after {@link #CommNotifyEvent} for a connection error.
     *
     * @param event the event
     */
    default void commError(ECLCommEvent event) {
    }

    /**
     * Called with the error object of a connection error.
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
     * @param reason     {@link ECLConnection#STOP_UNREGISTER}, {@code STOP_DISCONNECT} or {@code STOP_ERROR}
     */
    default void CommNotifyStop(ECLConnection connection, int reason) {
    }
}
