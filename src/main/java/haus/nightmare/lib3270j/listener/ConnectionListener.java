package haus.nightmare.lib3270j.listener;

import haus.nightmare.lib3270j.ConnectionState;

/**
 * Told of a session's state changes, errors and TN3270E negotiation results.
 */
public interface ConnectionListener {

    /** The session moved from one state to another. */
    void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    /** The connection failed or reported an error. */
    void onConnectionError(String message);

    /** TN3270E agreed on a device type and, where the host named one, an LU. */
    default void onTN3270ENegotiated(String deviceType, String luName) {
    }

    /**
     * TN3270E agreed on its functions; the array is indexed by function code (0 BIND-IMAGE,
     * 2 RESPONSES, 5 CONTENTION-RESOLUTION, ...).
     */
    default void onTN3270EFunctionsNegotiated(boolean[] functions) {
    }
}
