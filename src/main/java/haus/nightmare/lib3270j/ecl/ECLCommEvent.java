package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionState;

/**
 * A communication event of an {@link ECLConnection}: a state change, an error or the
 * TN3270E negotiation.
 * <p>
 * Event types as the connection sets them: 1 half connected, 2 full session, 3 not connected,
 * 4 other state change, 5 error, 7 TN3270E negotiated.
 */
public class ECLCommEvent {

    private final ECLConnection source;
    /**
     * Stored as given. Nothing limits it to the listed codes, and 6 has no listed meaning.
     */
    private final int eventType;
    /**
     * Either state may be null, since the constructor accepts any value.
     */
    private final ConnectionState oldState;
    private final ConnectionState newState;
    private final String message;
    private final String connType;
    private final String connectedLu;

    /**
     * Creates the event.
     *
     * @param source      the connection that raised it
     * @param eventType   the event type code
     * @param oldState    the state before the event
     * @param newState    the state after the event
     * @param message     a description
     * @param connType    the connection type ("TN3270E", "TN3270" ...), or null
     * @param connectedLu the LU the host assigned, or null
     */
    public ECLCommEvent(ECLConnection source, int eventType, ConnectionState oldState,
                        ConnectionState newState, String message, String connType, String connectedLu) {
        // Nothing is validated here: the connection type, the LU and the states keep whatever the
        // caller passed, null included.
        this.source = source;
        this.eventType = eventType;
        this.oldState = oldState;
        this.newState = newState;
        this.message = message;
        this.connType = connType;
        this.connectedLu = connectedLu;
    }

    /** @return the connection that raised the event */
    public ECLConnection getSource() {
        return source;
    }

    /** @return the event type code */
    public int getEventType() {
        return eventType;
    }

    /** @return the state before the event */
    public ConnectionState getOldState() {
        return oldState;
    }

    /** @return the state after the event */
    public ConnectionState getNewState() {
        return newState;
    }

    /** @return the event description */
    public String getMessage() {
        return message;
    }

    /** @return the connection type, or null */
    public String getConnType() {
        return connType;
    }

    /** @return the LU the host assigned, or null */
    public String getConnectedLu() {
        return connectedLu;
    }

    /**
     * Tells whether the connection is up after the event; judged from the new state, so an
     * error on a live connection still reports connected.
     *
     * @return true if the new state is a connected one
     */
    public boolean isConnected() {
        // A null new state counts as not connected instead of throwing. Type 5 with a connected
        // new state still returns true.
        return newState != null && newState.isConnected();
    }
}
