package com.ibm.eNetwork.ECL;

import java.io.IOException;
import java.util.Properties;

/**
 * ECL session formed by a connection and its Presentation Space.
 */
public class ECLSession extends ECLConnection implements ECLConstants {
    /** Optional delegate from lib3270j. */
    private final haus.nightmare.lib3270j.ecl.ECLSession delegate;
    /** Presentation Space wrapper. */
    private final ECLPS ps;
    /** Operator Information Area wrapper. */
    private final ECLOIA oia;
    /** File transfer wrapper. */
    private final ECLXfer xfer;
    /** Screen recognizer wrapper. */
    private final ECLScreenReco screenReco;

    /** Session name property. */
    public static final String SESSION_NAME = "SESSION_NAME";
    /** Session label. */
    public static final String SESSION_LABEL = "SESSION_LABEL";
    /** Session type. */
    public static final String SESSION_TYPE = "SESSION_TYPE";
    /** Host name. */
    public static final String SESSION_HOST = "SESSION_HOST";
    /** Host port property. */
    public static final String SESSION_HOST_PORT = "SESSION_HOST_PORT";
    /** Port property. */
    public static final String SESSION_PORT = "SESSION_PORT";
    /** Presentation Space size. */
    public static final String SESSION_PS_SIZE = "SESSION_PS_SIZE";
    /** Code page property. */
    public static final String SESSION_CODE_PAGE = "SESSION_CODE_PAGE";
    /** SSL property. */
    public static final String SESSION_SSL = "SESSION_SSL";
    /** Security protocol property. */
    public static final String SESSION_SECURITY_PROTOCOL = "SESSION_SECURITY_PROTOCOL";
    /** TLS protocol version property. */
    public static final String SESSION_TLS_PROTOCOL_VERSION = "tlsProtocolVersion";
    /** Requested LU name property. */
    public static final String SESSION_LU_NAME = "SESSION_LU_NAME";
    /** TN3270E flag property. */
    public static final String SESSION_TN3270E = "SESSION_TN3270E";
    /** Auto-connect property. */
    public static final String SESSION_AUTO_CONNECT = "SESSION_AUTO_CONNECT";
    /** Auto-reconnect property. */
    public static final String SESSION_AUTORECONNECT = "SESSION_AUTORECONNECT";
    /** Reconnect retries property. */
    public static final String SESSION_RECONNECT_RETRIES = "SESSION_RECONNECT_RETRIES";
    /** Keep-alive property. */
    public static final String SESSION_KEEPALIVE = "SESSION_KEEPALIVE";
    /** Keep-alive type property. */
    public static final String KEY_KEEPALIVE_TYPE = "keepAliveType";
    /** Keep-alive timeout property. */
    public static final String KEY_KEEPALIVE_TIMEOUT = "keepAliveTimeout";
    /** Automatic system unlock property. */
    public static final String SESSION_AUTO_SYS_UNLOCK = "autoSysUnlock";
    /** Paste-from-Excel property. */
    public static final String ENABLE_PASTE_FROM_EXCEL = "enablePasteFromExcel";
    /** Paste tab options property. */
    public static final String PASTE_TAB_OPTIONS = "pasteTabOptions";
    /** Stop-at-protected-line paste option. */
    public static final String PASTE_STOP_AT_PROTECTED_LINE = "pasteStopAtProtectedLine";
    /** Block-paste option. */
    public static final String BLOCK_PASTE = "blockPaste";
    /** Paste field-wrap option. */
    public static final String PASTE_FIELD_WRAP = "pasteFieldWrap";
    /** Paste line-wrap option. */
    public static final String PASTE_LINE_WRAP = "pasteLineWrap";
    /** Paste word-break option. */
    public static final String PASTE_WORD_BREAK = "pasteWordBreak";

    /**
     * Creates an ECL session from configuration properties.
     *
     * @param configProps session configuration
     * @throws ECLErr when the configuration cannot be accepted
     */
    public ECLSession(Properties configProps) throws ECLErr {
        // Built over the delegate, so the inherited connection queries and events follow the
        // delegate's client.
        this(new haus.nightmare.lib3270j.ecl.ECLSession(configProps));
    }

    /** Creates an ECL session with empty configuration. */
    public ECLSession() throws ECLErr {
        this(new Properties());
    }

    /**
     * Creates an ECL session for a host and port.
     *
     * @param host host name; not set in the configuration when null
     * @param port TCP port
     */
    public ECLSession(String host, int port) throws ECLErr {
        this(hostPortProperties(host, port));
    }

    private static Properties hostPortProperties(String host, int port) {
        Properties configProps = new Properties();
        // A null host is left out of the configuration rather than stored, as Properties cannot
        // hold null values.
        if (host != null) {
            configProps.setProperty(SESSION_HOST, host);
        }
        // The port is always written, as a decimal string.
        configProps.setProperty(SESSION_PORT, String.valueOf(port));
        return configProps;
    }

    /**
     * Creates an ECL session wrapper around an existing lib3270j session.
     *
     * @param delegate lib3270j session
     */
    public ECLSession(haus.nightmare.lib3270j.ecl.ECLSession delegate) {
        super(delegate);
        this.delegate = delegate;
        // A null delegate still yields non-null wrappers, each holding a null lib3270j part.
        this.ps = new ECLPS(delegate != null ? delegate.getPS() : null);
        this.oia = new ECLOIA(delegate != null ? delegate.getOIA() : null);
        this.xfer = new ECLXfer(delegate != null ? delegate.getXfer() : null);
        this.screenReco = new ECLScreenReco(ps, oia);
    }

    /** Returns the Presentation Space wrapper. */
    public ECLPS GetPS() {
        return ps;
    }

    /** Returns the Presentation Space wrapper. */
    public ECLPS getPS() {
        return ps;
    }

    /** Returns the Operator Information Area wrapper. */
    public ECLOIA GetOIA() {
        return oia;
    }

    /** Returns the Operator Information Area wrapper. */
    public ECLOIA getOIA() {
        return oia;
    }

    /** Returns the file transfer wrapper. */
    public ECLXfer GetXfer() {
        return xfer;
    }

    /** Returns the file transfer wrapper. */
    public ECLXfer getXfer() {
        return xfer;
    }

    /** Returns the screen recognizer wrapper. */
    public ECLScreenReco GetScreenReco() {
        return screenReco;
    }

    /** Returns the screen recognizer wrapper. */
    public ECLScreenReco getScreenReco() {
        return screenReco;
    }

    /** Returns the embedded ECL connection object. */
    public ECLConnection GetConnection() {
        // The session is itself the connection, so this returns the same object.
        return this;
    }

    /** Returns the embedded ECL connection object. */
    public ECLConnection getConnection() {
        return this;
    }

    /** Returns the lib3270j session delegate, or null if this wrapper is standalone. */
    public haus.nightmare.lib3270j.ecl.ECLSession getDelegate() {
        return delegate;
    }

    @Override
    public void StartCommunication() throws IOException {
        // Communication goes to the delegate when there is one; the inherited connection handles
        // it only when there is none.
        if (delegate != null) {
            delegate.StartCommunication();
        } else {
            super.StartCommunication();
        }
    }

    @Override
    public void StopCommunication() {
        if (delegate != null) {
            delegate.StopCommunication();
        } else {
            super.StopCommunication();
        }
    }

    /**
     * Starts communication and waits for the session to become ready.
     *
     * @param millisTimeout maximum wait time
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean StartCommunicationWithBlocking(long millisTimeout) throws InterruptedException, ECLErr {
        // The cast picks the descriptor overload; a null descriptor is passed on to the delegate.
        return StartCommunicationWithBlocking(millisTimeout, (ECLScreenDesc) null);
    }

    /**
     * Starts communication and waits for the session to become ready.
     *
     * @param millisTimeout maximum wait time
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean startCommunicationWithBlocking(long millisTimeout) throws InterruptedException, ECLErr {
        return StartCommunicationWithBlocking(millisTimeout);
    }

    /**
     * Starts communication and waits for the specified screen descriptor.
     *
     * @param millisTimeout maximum wait time
     * @param desc screen descriptor to match
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean StartCommunicationWithBlocking(long millisTimeout, ECLScreenDesc desc)
            throws InterruptedException, ECLErr {
        if (delegate != null) {
            try {
                return delegate.StartCommunicationWithBlocking(millisTimeout, desc);
            } catch (IOException e) {
                // I/O failures become ECL errors with code ECL0001 and the original message.
                throw new ECLErr("ECLSession.StartCommunicationWithBlocking", "ECL0001", e.getMessage());
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                // lib3270j errors are rethrown as this package's ECLErr with only the message
                // kept; the cause is not attached.
                throw new ECLErr(e.getMessage());
            }
        }
        // With no delegate nothing is started and false is returned instead of an error.
        return false;
    }

    /**
     * Starts communication and waits for the specified screen descriptor.
     *
     * @param millisTimeout maximum wait time
     * @param desc screen descriptor to match
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean startCommunicationWithBlocking(long millisTimeout, ECLScreenDesc desc)
            throws InterruptedException, ECLErr {
        return StartCommunicationWithBlocking(millisTimeout, desc);
    }

    /**
     * Restarts communication and waits for the session to become ready.
     *
     * @param millisTimeout maximum wait time
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean RestartCommunicationWithBlocking(long millisTimeout) throws InterruptedException, ECLErr {
        if (delegate != null) {
            try {
                return delegate.RestartCommunicationWithBlocking(millisTimeout);
            } catch (IOException e) {
                // Same error mapping as the blocking start: I/O failures become code ECL0001.
                throw new ECLErr("ECLSession.RestartCommunicationWithBlocking", "ECL0001", e.getMessage());
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Restarts communication and waits for the session to become ready.
     *
     * @param millisTimeout maximum wait time
     * @return the delegate's result; false when there is no delegate
     * @throws InterruptedException when interrupted while waiting
     * @throws ECLErr when communication fails
     */
    public boolean restartCommunicationWithBlocking(long millisTimeout) throws InterruptedException, ECLErr {
        return RestartCommunicationWithBlocking(millisTimeout);
    }

    /** Disposes the delegate session, if any. */
    public void dispose() {
        // Without a delegate this does nothing; the inherited connection is not stopped here.
        if (delegate != null) {
            delegate.dispose();
        }
    }
}
