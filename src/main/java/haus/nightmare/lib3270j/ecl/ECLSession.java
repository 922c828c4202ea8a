package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.security.ssl.HODSSLECLSessionImpl;
import haus.nightmare.lib3270j.tn3270.DS3270;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A host-access session over one {@link Telnet3270Client}: its presentation space, OIA, file
 * transfer, connection and data stream.
 * <p>
 * The session reuses the client's own {@link ECLPS}, {@link ECLOIA} and {@link ECLXfer}
 * rather than building new ones: the client notifies only its own PS of screen changes, and an
 * OIA takes the input processor's single lock-state listener slot, so fresh objects would
 * either hear nothing or silence the client's.
 * <p>
 * A session built from properties creates and owns its client; {@link #dispose()} then also
 * ends the connection. A session built over an existing client (as macros do) leaves the
 * client's connection alone.
 */
public class ECLSession {

    private static final Logger log = Logger.getLogger(ECLSession.class.getName());

    private final Telnet3270Client client;
    private final boolean ownsClient;
    private final Properties properties;
    private final ECLPS ps;
    private final ECLOIA oia;
    private final ECLXfer xfer;
    private final ECLConnection connection;
    private final HODSSLECLSessionImpl sslSession;
    private DS3270 ds;
    private volatile boolean disposed;

    /**
     * Creates a session over an existing client.
     *
     * @param client the client; its PS, OIA and transfer objects become the session's
     */
    public ECLSession(Telnet3270Client client) {
        // requireNonNull fails here, naming the argument, before the private constructor calls
        // client.getPS(). Such a session does not own its client, so dispose leaves the connection
        // up.
        this(Objects.requireNonNull(client, "client"), false, new Properties());
    }

    /**
     * Creates a session, and its client, from Export-Session properties.
     * <p>
     * The keys are read as {@link ECLConnection#ECLConnection(Properties)} reads them
     * ({@code SESSION_HOST}, {@code SESSION_PORT}, {@code SESSION_CODE_PAGE},
     * {@code SESSION_LU_NAME}, {@code autoSysUnlock}, {@code SESSION_KEEPALIVE},
     * {@code keepAliveTimeout}, {@code keepAliveType}, {@code SESSION_AUTORECONNECT},
     * {@code SESSION_RECONNECT_RETRIES} and their aliases). The session keeps its own copy of
     * the properties as given, because the PS reads paste options from it with
     * {@code Boolean.parseBoolean}, which the connection's "1"/"0" rewrite would defeat.
     *
     * @param props the properties; null is taken as empty
     */
    public ECLSession(Properties props) {
        // The properties are read twice: once to configure the new client and once as the
        // session's own copy. Each read works on a fresh copy, so neither sees the other's
        // rewrites.
        this(new Telnet3270Client(configFrom(props)), true, copyOf(props));
    }

    private ECLSession(Telnet3270Client client, boolean ownsClient, Properties properties) {
        this.client = client;
        this.ownsClient = ownsClient;
        this.properties = properties;
        this.ps = client.getPS();
        this.oia = client.getOIA();
        this.xfer = client.getXfer();
        // Without this the PS has no parent: no OIA for descriptor matching, no GetDS and no
        // paste properties.
        this.ps.setSession(this);
        // Built last: with a client lacking a config, the connection reads this session's
        // settings back while it is constructed.
        this.connection = new ECLConnection(this, client);
        // Built from the connection, so this must stay after the line above.
        this.sslSession = new HODSSLECLSessionImpl(connection);
    }

    private static Properties copyOf(Properties props) {
        Properties copy = new Properties();
        if (props != null) {
            // putAll copies only the entries themselves. Defaults chained into props are not
            // carried over.
            copy.putAll(props);
        }
        return copy;
    }

    private static ConnectionConfig configFrom(Properties props) {
        // A client-less connection parses the keys and answers from its own fields.
        ECLConnection parsed = new ECLConnection(copyOf(props));
        // The terminal model is always 3279 model 4, whatever the properties say.
        ConnectionConfig config = new ConnectionConfig(parsed.GetHost(), parsed.GetPort(),
                TerminalModel.IBM_3279_4);
        config.setCodePage(parsed.GetCodePage());
        // The LU name is set only when one is given; otherwise the config keeps its own default.
        if (parsed.GetLUName() != null) {
            config.setLuName(parsed.GetLUName());
        }
        config.setAutoSysUnlock(parsed.isAutoSysUnlock());
        config.setKeepAliveEnabled(parsed.isKeepAlive());
        config.setKeepAliveIntervalSeconds(parsed.getKeepAliveTimeout());
        config.setKeepAliveType(parsed.getKeepAliveType());
        config.setAutoReconnect(parsed.isAutoReconnect());
        config.setReconnectMaxRetries(parsed.getMaxRetry());
        return config;
    }

    /** @return the client this session runs over */
    public Telnet3270Client getClient() {
        return client;
    }

    /** @return the presentation space (the client's own) */
    public ECLPS GetPS() {
        return ps;
    }

    /** @return the presentation space (the client's own) */
    public ECLPS getPS() {
        return ps;
    }

    /** @return the OIA (the client's own) */
    public ECLOIA GetOIA() {
        return oia;
    }

    /** @return the OIA (the client's own) */
    public ECLOIA getOIA() {
        return oia;
    }

    /** @return the file transfer (the client's own) */
    public ECLXfer GetXfer() {
        return xfer;
    }

    /** @return the file transfer (the client's own) */
    public ECLXfer getXfer() {
        return xfer;
    }

    /** @return the connection of this session */
    public ECLConnection GetConnection() {
        return connection;
    }

    /**
     * Returns the session's 3270 data-stream handler.
     *
     * @return the handle over the client's data-stream processor
     */
    public synchronized DS3270 GetDS() {
        // Created on the first call. synchronized, so concurrent first callers share one instance.
        if (ds == null) {
            ds = new DS3270(client.getDataStreamProcessor());
        }
        return ds;
    }

    /**
     * Returns the session properties, live: the PS stores its paste options here.
     *
     * @return the properties given at construction (empty for a client session)
     */
    public Properties getProperties() {
        return properties;
    }

    /** @return whether the system lock is released without a host unlock */
    public boolean isAutoSysUnlock() {
        // These getters ask the client, not the properties, so they report the client's current
        // settings.
        return client.isAutoSysUnlock();
    }

    /** @return whether keep-alive is on */
    public boolean isKeepAlive() {
        return client.isKeepAliveEnabled();
    }

    /** @return the keep-alive interval in seconds */
    public int getKeepAliveTimeout() {
        return client.getKeepAliveIntervalSeconds();
    }

    /** @return whether a dropped connection is re-established */
    public boolean isAutoReconnect() {
        return client.isAutoReconnect();
    }

    /** @return the TLS facts of this session's connection */
    public HODSSLECLSessionImpl getSSLSessionImpl() {
        return sslSession;
    }

    /**
     * Connects to the host unless already connected; returns once the socket is open.
     *
     * @throws IOException if the connection fails or the session was disposed
     */
    public void StartCommunication() throws IOException {
        if (disposed) {
            throw new IOException("ECL session disposed");
        }
        // Calling again while connected does nothing.
        if (!client.isConnected()) {
            client.connect();
        }
    }

    /**
     * Disconnects from the host.
     */
    public void StopCommunication() {
        client.disconnect();
    }

    /**
     * Connects, unless already connected, and waits until the session is ready and, with a
     * descriptor, until that screen shows; the time limit covers both.
     *
     * @param millisTimeout the time limit
     * @param desc          the screen to wait for, or null
     * @return true if the session became ready (and the screen showed) in time
     * @throws IOException if the connection fails
     * @throws ECLErr      if the session was disposed
     */
    public boolean StartCommunicationWithBlocking(long millisTimeout, ECLScreenDesc desc)
            throws IOException, ECLErr {
        if (disposed) {
            throw new ECLErr("ECLSession", "ECL0001", "session disposed");
        }
        // Already connected, so no connect happens: the whole time limit goes to waiting for the
        // screen, and desc may be null.
        if (client.isConnected()) {
            return ps.waitForScreen(desc, millisTimeout);
        }
        return client.connect(millisTimeout, desc);
    }

    /**
     * Disconnects, then connects again and waits until the session is ready; the time limit
     * covers both.
     *
     * @param millisTimeout the time limit
     * @return true if the session became ready in time
     * @throws IOException if the connection fails
     * @throws ECLErr      if the session was disposed
     */
    public boolean RestartCommunicationWithBlocking(long millisTimeout) throws IOException, ECLErr {
        if (disposed) {
            throw new ECLErr("ECLSession", "ECL0001", "session disposed");
        }
        // The time spent disconnecting is taken off the limit. With a 5000 ms limit and 1200 ms
        // spent, connect gets 3800 ms. If 6000 ms were spent, connect still gets 1 ms, never zero
        // or a negative value.
        long start = System.currentTimeMillis();
        client.disconnect(millisTimeout);
        long remaining = Math.max(1, millisTimeout - (System.currentTimeMillis() - start));
        return client.connect(remaining);
    }

    /**
     * Ends the session: a session that created its client disconnects it, and the client's PS
     * no longer points back here. Starting communication afterwards fails.
     */
    public void dispose() {
        // Set first, and volatile, so start calls on other threads fail from here on.
        disposed = true;
        // A session over a borrowed client never disconnects it.
        if (ownsClient) {
            client.disconnect();
        }
        // Another session may have claimed the shared PS since; only detach our own link.
        if (ps.GetParent() == this) {
            ps.setSession(null);
        }
        log.fine("ECL session disposed");
    }
}
