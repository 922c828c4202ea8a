package haus.nightmare.lib3270j;

/**
 * The states a host session passes through, from the socket's opening to a bound 3270 session.
 */
public enum ConnectionState {
    /** No socket. */
    NOT_CONNECTED(1),
    /** Socket open, telnet options still being negotiated. */
    TELNET_PENDING(2),
    /** NVT line mode. */
    CONNECTED_NVT(3),
    /** NVT character-at-a-time mode. */
    CONNECTED_NVT_CHAR(3),
    /** Plain TN3270: BINARY and EOR agreed both ways. */
    CONNECTED_3270(4),
    /** TN3270E negotiated, no session bound yet. */
    CONNECTED_UNBOUND(2),
    /** TN3270E NVT-DATA mode. */
    CONNECTED_E_NVT(3),
    /** TN3270E SSCP-LU session. */
    CONNECTED_SSCP(4),
    /** TN3270E LU-LU session. */
    CONNECTED_TN3270E(4),
    /** The link dropped and the client is trying to connect again. */
    RECONNECTING(2);

    private final int hodStateCode;

    ConnectionState(int hodStateCode) {
        this.hodStateCode = hodStateCode;
    }

    /** True while a socket is open (every state but NOT_CONNECTED and RECONNECTING). */
    public boolean isConnected() {
        return this != NOT_CONNECTED && this != RECONNECTING;
    }

    /** True in any NVT state. */
    public boolean isNvt() {
        return this == CONNECTED_NVT || this == CONNECTED_NVT_CHAR || this == CONNECTED_E_NVT;
    }

    /** True in the TN3270E SSCP-LU state. */
    public boolean isSscp() {
        return this == CONNECTED_SSCP;
    }

    /** True in plain TN3270. */
    public boolean is3270() {
        return this == CONNECTED_3270;
    }

    /**
     * True in every TN3270E state; BINARY and EOR are not negotiated under TN3270E, so records are
     * framed in all of its sub-modes.
     */
    public boolean isTn3270e() {
        return this == CONNECTED_UNBOUND || this == CONNECTED_E_NVT || this == CONNECTED_SSCP
                || this == CONNECTED_TN3270E;
    }

    /** True once the terminal can be used: a 3270, SSCP-LU or NVT session. */
    public boolean isFullSession() {
        return this == CONNECTED_3270 || this == CONNECTED_TN3270E || this == CONNECTED_SSCP || isNvt();
    }

    /** True once negotiation has ended, whether or not a session is bound. */
    public boolean isFullyConnected() {
        return isFullSession() || this == CONNECTED_UNBOUND;
    }

    /** True while the socket is open but no session is usable yet. */
    public boolean isHalfConnected() {
        return this == TELNET_PENDING || this == CONNECTED_UNBOUND;
    }

    /**
     * The numeric state of the legacy host-access API: 1 not connected, 2 connecting or waiting
     * for a session, 3 NVT, 4 3270 session.
     */
    public int toHoDStateCode() {
        return hodStateCode;
    }
}
