package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLScreenDesc;
import haus.nightmare.lib3270j.ecl.ECLXfer;
import haus.nightmare.lib3270j.graphics.GocaDecoder;
import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.graphics.ProgramSymbolManager;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.SCSInboundListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.nvt.NvtProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.screen.ScreenHistoryBuffer;
import haus.nightmare.lib3270j.telnet.TelnetConnection;
import haus.nightmare.lib3270j.telnet.TelnetFSM;
import haus.nightmare.lib3270j.tls.TlsCertificateVerifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;

/**
 * Main client class for TN3270/TN3270E terminal emulation.
 * Wires the screen buffer, data stream processor, telnet state machine,
 * input processor and ECL objects together, exposes the host screen and
 * forwards user input to the host.
 * <p>
 * Automatic reconnection:
 * - When the FSM enters RECONNECTING, the OIA shows "X RECONNECT" and initiateAutoReconnect() is called
 * - Retries use exponential backoff with a maximum of 30 seconds per retry
 * - State: RECONNECTING -> connected (success) or NOT_CONNECTED (all retries failed)
 */
public class Telnet3270Client {

    private static final Logger log = Logger.getLogger(Telnet3270Client.class.getName());

    private final ConnectionConfig config;
    private final EbcdicTranslator translator;
    private final ScreenBuffer screenBuffer;
    private final DataStreamProcessor dsProcessor;
    private final TelnetFSM fsm; // State machine
    private final InputProcessor inputProcessor;

    // ECL artifacts (wired in constructor)
    private final ECLPS ps;
    private final ECLOIA oia;
    private final ECLXfer xfer;

    // Connection handler (manages keep-alive)
    private TelnetConnection connection;

    // Auto-reconnect state
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    private volatile Thread reconnectThread;
    private volatile boolean intentionallyDisconnected = false;

    public Telnet3270Client(ConnectionConfig config) {
        this.config = config;
        this.translator = new EbcdicTranslator(config.getCodePage());

        // Initialize screen buffer for a fixed or dynamic model
        if (config.isDynamicModel() || (config.getModel() != null && config.getModel().isDynamic())) {
            // For dynamic models start with 24x80
            this.screenBuffer = new ScreenBuffer(24, 80, config.getDynamicRows(), config.getDynamicCols(), translator);
        } else {
            this.screenBuffer = new ScreenBuffer(config.getModel(), translator);
        }

        this.dsProcessor = new DataStreamProcessor(screenBuffer, translator);
        // Apply auto-unlock configuration to data stream processor
        this.dsProcessor.setAutoSysUnlock(config.isAutoSysUnlock());
        // The graphics mode must be set on the query reply builder before any host query is
        // answered, because query replies report the graphics capability.
        this.dsProcessor.getQueryReplyBuilder().setGraphicsMode(config.getGraphicsMode());
        // The FSM gets the screen buffer and the data stream processor now, so inbound 3270
        // records have somewhere to go as soon as a connection exists.
        this.fsm = new TelnetFSM(config, screenBuffer, dsProcessor);
        this.inputProcessor = new InputProcessor(screenBuffer, translator, fsm);

        // Initialize ECL artifacts and wire cross-references
        this.ps = new ECLPS(screenBuffer, inputProcessor, translator);
        this.oia = new ECLOIA(screenBuffer, inputProcessor, fsm);
        // The OIA can only be built after the FSM and the input processor exist. It is then handed
        // back to the input processor, which completes the two-way link.
        this.inputProcessor.setOIA(this.oia);

        this.xfer = new ECLXfer(
                screenBuffer, inputProcessor, dsProcessor, translator);

        // Set output sender for query replies
        dsProcessor.setOutputSender(fsm::send3270Data);

        // Wire InputProcessor for GCS-LOCATOR query reply
        dsProcessor.setInputProcessor(inputProcessor);

        // Wire graphics plane / GOCA decoder into the input processor
        // so the GCS-LOCATOR query reply can report the pointer position and
        // a pick can hit-test graphics primitives.
        inputProcessor.setGraphicsPlane(dsProcessor.getGraphicsPlane());
        // The graphics plane and the GOCA decoder belong to the data stream processor. The input
        // processor holds the same instances, so a pick hit-tests exactly what the host drew.
        inputProcessor.setGocaDecoder(dsProcessor.getGocaDecoder());

        // Update transfer/PS after screen changes
        addScreenUpdateListener(new ScreenUpdateListener() {
            @Override public void onScreenUpdated() {
                xfer.onScreenUpdated();
                // Each screen update reports the whole screen, from the top left to the bottom
                // right, as changed, using the current buffer size so it stays correct after a
                // resize.
                ps.notifyPSUpdate(0,0, screenBuffer.getRows()-1, screenBuffer.getCols()-1, true);
            }
            @Override public void onCursorMoved(int address, int oldAddress) {
                ps.notifyCursorMoved(address, oldAddress);
            }
            @Override public void onScreenSizeChanged(int rows, int cols) {
                ps.notifyScreenResized(rows, cols);
            }
            @Override public void onSoundAlarm() {
                ps.notifyAlarm();
            }
            @Override public void onKeyboardUnlocked() {
                if (screenBuffer != null) {
                    // A history snapshot is taken each time the keyboard unlocks, before PS
                    // listeners are notified of the unlock.
                    screenBuffer.getHistoryBuffer().snapshot(screenBuffer);
                }
                ps.notifyKeyUnlocked();
            }
        });

        // Connection lifecycle
        fsm.addConnectionListener(new ConnectionListener() {
            @Override public void onConnectionStateChanged(ConnectionState o, ConnectionState n) {
                // FSM-driven reconnection: when RECONNECTING state is entered,
                // start the retry loop and display "X RECONNECT" in OIA
                if (n == ConnectionState.RECONNECTING) {
                    if (oia != null) {
                        oia.writeToOIA("X RECONNECT");
                    }
                    initiateAutoReconnect();
                } else if (n == ConnectionState.NOT_CONNECTED) {
                    if (oia != null) {
                        // The inhibit values 2 and -1 are passed on to ECLOIA as given. -1 is used
                        // below to clear the inhibit once the session is established.
                        oia.setInputInhibited(2);
                    }
                } else if (n.isFullSession() && oia != null) {
                    // Clear input inhibit once the session is established
                    oia.setInputInhibited(-1);
                }
            }
            // Connection errors, including the final failure of auto-reconnect, are not handled
            // here. Callers must add their own ConnectionListener to see them.
            @Override public void onConnectionError(String m) { /* no-op */ }
        });
    }

    public void connect() throws IOException {
        // The flag is cleared first so that auto-reconnect is allowed again for this new session.
        intentionallyDisconnected = false;
        log.info("Connecting to " + config.getHost() + ":" + config.getPort() + " model=" + config.getModel());

        this.connection = new TelnetConnection(config, fsm);
        // The FSM must know the connection before connect() runs, because data the host sends
        // right after the socket opens is handed to the FSM.
        fsm.setConnection(this.connection);
        fsm.onConnected();
        connection.connect();
    }

    /**
     * Polling-based wait for up to timeout, returning when the session is established
     * or fails due to disconnect. Uses short sleeps instead of locks.
     */
    public boolean connect(long timeoutMillis) throws IOException {
        connect();
        long targetMillis = System.currentTimeMillis() + timeoutMillis;
        // Comparing the difference with zero, rather than comparing two absolute times, keeps the
        // loop correct even if the millisecond values overflow.
        while (System.currentTimeMillis() - targetMillis < 0) {
            ConnectionState state = getConnectionState();
            // The method succeeds on a negotiated full session. It also succeeds on a fully
            // connected state while the socket is still open.
            if (state.isFullSession() || (state.isFullyConnected() && isConnected())) return true;
            // The method fails early only when the FSM reports NOT_CONNECTED and the socket is
            // also closed, so a short NOT_CONNECTED state before negotiation does not end the
            // wait.
            if (state == ConnectionState.NOT_CONNECTED && !isConnected()) return false;
            // On interrupt the interrupt status is restored for the caller, and the method reports
            // failure.
            try { Thread.sleep(25); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
        }
        // At timeout an open socket alone counts as success, even when negotiation has not
        // finished.
        return getConnectionState().isFullSession() || isConnected();
    }

    /**
     * Connect and wait for the host to present a specific screen, analogous to
     * ps.waitForScreen. Returns false if connect or the screen waits time out.
     * The timeout budget is shared between connection establishment and screen
     * acquisition so total wait time is bounded by the requested value.
     */
    public boolean connect(long timeoutMillis, ECLScreenDesc desc) throws IOException {
        long start = System.currentTimeMillis();
        if (!connect(timeoutMillis)) return false;
        // The time spent connecting is taken out of the budget. At least 1 ms is kept, so the
        // screen wait is never given zero or a negative value. For example, with 5000 ms requested
        // and 1200 ms used to connect, 3800 ms remain for the screen.
        long remaining = Math.max(1, timeoutMillis - (System.currentTimeMillis() - start));
        return ps.waitForScreen(desc, remaining);
    }

    public void disconnect() {
        // The flag must be set before any FSM transition below. Otherwise a RECONNECTING
        // transition during teardown could start a reconnect loop.
        intentionallyDisconnected = true;
        cancelAutoReconnect();

        if (connection != null) {
            try {
                // Attempt Telnet disconnect negotiation
                if (fsm != null) fsm.sendTelnetDisconnect();
            } catch (Exception e) {
                log.log(Level.FINE, "Error during Telnet disconnect negotiation", e);
            }
            connection.disconnect();
            connection = null;
        }
        // This runs even when there was no connection, so disconnect() always drives the FSM to
        // its disconnected handling and listeners are notified.
        fsm.onDisconnect(false);
    }

    /**
     * Cancel any pending automatic reconnection attempts.
     */
    public void cancelAutoReconnect() {
        // The flag is cleared first so that the loop stops at its next check, even if the
        // interrupt below lands outside a sleep.
        reconnecting.set(false);
        Thread t = this.reconnectThread;
        if (t != null) {
            t.interrupt();
            try {
                // The join is bounded at 200 ms so a caller such as disconnect() never blocks on
                // an attempt stuck in connect(). The thread may still be running when this method
                // returns.
                t.join(200); // Wait briefly for thread to finish
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.reconnectThread = null;
        }
    }

    /**
     * Starts automatic reconnection in a background thread.
     * Implements exponential backoff with maximum 30 seconds per retry.
     *
     * State transitions:
     * - FSM enters RECONNECTING -> this method triggered via listener
     * - On failure after all retries: state = NOT_CONNECTED
     *
     * Can be cancelled via cancelAutoReconnect().
     * Does not start if user intentionally disconnected or auto-reconnect is disabled.
     */
    public void initiateAutoReconnect() {
        // Don't reconnect if intentionally disconnected or if auto-reconnect is disabled
        if (intentionallyDisconnected || config == null || !config.isAutoReconnect()) {
            return;
        }

        // Only start one reconnect attempt at a time
        if (!reconnecting.compareAndSet(false, true)) {
            return; // Already reconnecting
        }

        // The thread is a daemon so that a pending backoff never keeps the JVM running on exit.
        this.reconnectThread = new Thread(this::runAutoReconnect, "TN3270-AutoReconnect");
        this.reconnectThread.setDaemon(true);
        this.reconnectThread.start();
    }

    /**
     * Background auto-reconnect loop with exponential backoff.
     */
    private void runAutoReconnect() {
        int maxRetries = (config != null) ? config.getReconnectMaxRetries() : 5;
        log.info("Starting automatic reconnection loop (maxRetries=" + maxRetries + ")");

        try {
            // Each attempt rechecks the reconnecting flag, so cancelAutoReconnect() or a
            // successful attempt ends the loop before the next backoff starts. With maxRetries of
            // zero or less the loop body never runs, and the method goes straight to the
            // all-failed path.
            for (int attempt = 1; attempt <= maxRetries && reconnecting.get(); attempt++) {
                // Exponential backoff: 2^(attempt-1), max 30 seconds
                long backoffDelay = Math.min(30L, (long) Math.pow(2, attempt - 1));
                log.info("Auto-reconnect attempt " + attempt + "/" + maxRetries +
                        " scheduled in " + backoffDelay + "s");

                // Wait for delay, but check if cancelled periodically
                long delayMs = backoffDelay * 1000;
                // The delay is split into 100 ms sleeps so that cancellation is noticed within
                // about 100 ms. A 4-second backoff gives 40 checks.
                int maxChecks = (int) (delayMs / 100); // Check every 100ms for cancellation
                
                for (int i = 0; i < maxChecks; i++) {
                    // The interrupt sent by cancelAutoReconnect() ends the wait here or in the
                    // sleep below. Both paths return through the finally block, which clears the
                    // reconnecting flag and the thread reference.
                    if (!reconnecting.get() || Thread.currentThread().isInterrupted()) {
                        log.info("Auto-reconnect cancelled during backoff delay");
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        log.info("Auto-reconnect thread interrupted");
                        return;
                    }
                }

                // Check again after delay
                if (!reconnecting.get()) {
                    return;
                }

                try {
                    log.info("Executing auto-reconnect attempt " + attempt + "/" + maxRetries +
                            " to " + config.getHost() + ":" + config.getPort());

                    // Clean up old connection if exists
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }

                    // Reset FSM session state
                    fsm.resetSessionState();

                    // Clear screen buffer for new session
                    screenBuffer.erase(false);

                    // Create new connection
                    this.connection = new TelnetConnection(config, fsm);
                    fsm.setConnection(this.connection);
                    fsm.onConnected();
                    // An IOException from here or from onConnected() is caught below and counts as
                    // one failed attempt. Any other exception leaves the loop, and only the
                    // finally block runs.
                    connection.connect();

                    log.info("Auto-reconnect successful on attempt " + attempt);

                    // The flag is cleared before listeners are notified, so isReconnecting() no
                    // longer reports true from the flag once the screen update is seen.
                    reconnecting.set(false);

                    // Notify listeners that screen may have been updated
                    fsm.notifyScreenUpdate();

                    return;

                } catch (IOException e) {
                    log.warning("Auto-reconnect attempt " + attempt + " failed: " + e.getMessage());

                    // The FSM is moved back to RECONNECTING only when another attempt will follow,
                    // so the OIA keeps showing the reconnect state between attempts. After the
                    // last failure the state is left for the all-failed path below.
                    if (attempt < maxRetries && reconnecting.get()) {
                        // Transition FSM back to RECONNECTING state to keep OIA showing "X"
                        fsm.setConnectionState(ConnectionState.RECONNECTING);
                    }
                }
            }

            // All reconnection attempts failed
            log.warning("All " + maxRetries + " automatic reconnection attempts failed");
            // The flag is cleared before onDisconnect() so that a NOT_CONNECTED transition does
            // not see a reconnect still in progress.
            reconnecting.set(false);
            // This is reached both after all retries fail and after a cancel that ends the loop
            // through its condition, so a cancelled loop also reports the failure.
            fsm.onDisconnect(false);
            fsm.onError("Automatic reconnection failed after " + maxRetries + " attempts");

        } finally {
            // Always reset state and clear thread reference
            reconnecting.set(false);
            // The thread reference is cleared from inside the thread itself. cancelAutoReconnect()
            // reads it once into a local, so a concurrent clear here does not break its join.
            this.reconnectThread = null;
        }
    }

    // ==================== Automatic Reconnection Configuration ====================

    /**
     * Check if automatic reconnection is enabled.
     * @return true if auto-reconnect is enabled
     */
    public boolean isAutoReconnect() {
        return config != null && config.isAutoReconnect();
    }

    /**
     * Enable or disable automatic reconnection.
     * @param enabled true to enable auto-reconnect
     */
    public void setAutoReconnect(boolean enabled) {
        if (config != null) {
            config.setAutoReconnect(enabled);
        }
    }

    /**
     * Get the maximum number of automatic reconnection attempts.
     * @return max retry count
     */
    public int getReconnectMaxRetries() {
        // The fallback of 5 matches the value runAutoReconnect() uses when there is no config.
        return (config != null) ? config.getReconnectMaxRetries() : 5;
    }

    /**
     * Set the maximum number of automatic reconnection attempts.
     * @param retries number of retries
     */
    public void setReconnectMaxRetries(int retries) {
        if (config != null) {
            config.setReconnectMaxRetries(retries);
        }
    }

    /**
     * Check if the client is currently in the process of reconnecting.
     * @return true if reconnection is in progress
     */
    public boolean isReconnecting() {
        // This is also true while the FSM reports RECONNECTING but no loop is running, for example
        // when auto-reconnect is disabled.
        return reconnecting.get() ||
               fsm.getConnectionState() == ConnectionState.RECONNECTING;
    }

    // ==================== Keep-Alive Configuration ====================

    /**
     * Check if keep-alive is enabled.
     * @return true if keep-alive is enabled
     */
    public boolean isKeepAliveEnabled() {
        return config != null && config.isKeepAliveEnabled();
    }

    /**
     * Enable or disable keep-alive, starting or stopping it on the active connection.
     *
     * @param enabled true to enable keep-alive
     */
    public void setKeepAliveEnabled(boolean enabled) {
        if (config != null) {
            config.setKeepAliveEnabled(enabled);
        }
        // Keep-alive is started or stopped on the live connection at once. A connection made later
        // reads the setting from the config.
        if (connection != null) {
            if (enabled) {
                connection.startKeepAlive();
            } else {
                connection.stopKeepAlive();
            }
        }
    }

    /**
     * Get the keep-alive interval in seconds.
     * @return interval in seconds
     */
    public int getKeepAliveIntervalSeconds() {
        return (config != null) ? config.getKeepAliveIntervalSeconds() : 120;
    }

    /**
     * Set the keep-alive interval in seconds.
     * @param seconds interval in seconds
     */
    public void setKeepAliveIntervalSeconds(int seconds) {
        if (config != null) {
            config.setKeepAliveIntervalSeconds(seconds);
        }
        // Update active connection if running
        if (connection != null && config != null && config.isKeepAliveEnabled()) {
            // startKeepAlive() is called again so the running connection picks up the new
            // interval. It is only called when keep-alive is enabled, so a disabled keep-alive is
            // not restarted.
            connection.startKeepAlive();
        }
    }

    /**
     * Bounded disconnect that blocks until the connection is fully terminated
     * (state transitions to NOT_CONNECTED) or the timeout elapses.
     */
    public void disconnect(long timeoutMillis) {
        disconnect();
        long targetMillis = System.currentTimeMillis() + timeoutMillis;
        // This uses the same overflow-safe deadline test as connect(long). The method returns at
        // timeout without reporting whether the disconnect finished.
        while (System.currentTimeMillis() - targetMillis < 0) {
            if (getConnectionState() == ConnectionState.NOT_CONNECTED && !isConnected()) return;
            try { Thread.sleep(20); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
        }
    }

    // ==================== Explicit communication stop ====================

    /**
     * Explicitly stop host communication.
     * <p>
     * Host communication is bound to the connection lifecycle, which
     * disconnect() tears down. This method provides a named entry point
     * for callers that want to stop communication.
     */
    public void stopCommunication() {
        disconnect();
    }

    /**
     * Bounded variant of stopCommunication().
     * Returns once communication is fully stopped (or on timeout).
     */
    public void stopCommunication(long timeoutMillis) {
        disconnect(timeoutMillis);
    }

    public boolean isConnected() {
        // A NOT_CONNECTED state reported by the FSM overrides a socket that is still open, so
        // isConnected() is false as soon as the FSM gives up the session.
        if (fsm != null && fsm.getConnectionState() == ConnectionState.NOT_CONNECTED) return false;
        return connection != null && connection.isConnected();
    }

    // Listener delegation
    public void addConnectionListener(ConnectionListener l) { fsm.addConnectionListener(l); }
    public void removeConnectionListener(ConnectionListener l) { fsm.removeConnectionListener(l); }
    public void addScreenUpdateListener(ScreenUpdateListener l) { fsm.addScreenUpdateListener(l); dsProcessor.addScreenUpdateListener(l); }
    public void removeScreenUpdateListener(ScreenUpdateListener l) { fsm.removeScreenUpdateListener(l); dsProcessor.removeScreenUpdateListener(l); }
    public void addSCSInboundListener(SCSInboundListener l) { fsm.addSCSInboundListener(l); }
    public void removeSCSInboundListener(SCSInboundListener l) { fsm.removeSCSInboundListener(l); }

    // Access to screen buffer
    public ScreenBuffer getScreenBuffer() { return screenBuffer; }
    public EbcdicTranslator getTranslator() { return translator; }
    public String getCodePage() { return translator.getCodePageId(); }
    public void setCodePage(String codePage) { translator.setCodePage(codePage); }
    public ConnectionState getConnectionState() { return fsm.getConnectionState(); }

    // Access to input processor
    public InputProcessor getInputProcessor() { return inputProcessor; }
    public DataStreamProcessor getDataStreamProcessor() { return dsProcessor; }

    // Access to connection for SSLSession etc.
    public TelnetConnection getConnection() { return connection; }
    public ConnectionConfig getConfig() { return config; }

    // ECL accessors
    public ECLPS getPS() { return ps; }
    public ECLOIA getOIA() { return oia; }
    public ECLXfer getXfer() { return xfer; }
    public ECLFieldList getFieldList() { return ps.getFieldList(); }

    // Convenience ECL wrappers
    /**
     * Inject a string of keys into the host screen via the input processor.
     */
    public void sendKeys(String keys) {
        inputProcessor.sendKeys(keys);
    }

    /**
     * Sets the TLS certificate verifier used when establishing secure connections.
     * <p>
     * Implement {@link TlsCertificateVerifier} to accept self-signed or
     * private-CA certificates.
     *
     * @param verifier the verifier to install
     */
    public void setTlsCertificateVerifier(TlsCertificateVerifier verifier) {
        // Unlike the other config setters, this does not guard against a null config. It affects
        // only connections created after the call.
        config.setCertificateVerifier(verifier);
    }

    /**
     * Returns the {@link SSLSession} of the current connection.
     *
     * @return the SSL session, or null if there is no connection
     */
    public SSLSession getSslSession() {
        return connection != null ? connection.getSslSession() : null;
    }

    /**
     * Returns the NVT (Network Virtual Terminal) processor for this connection.
     *
     * @return the NVT processor
     */
    public NvtProcessor getNvtProcessor() {
        return fsm.getNvtProcessor();
    }

    /**
     * Returns the underlying TelnetFSM for direct protocol access.
     *
     * @return the TelnetFSM instance
     */
    public TelnetFSM getTelnetFSM() {
        return fsm;
    }

    /**
     * Returns whether auto-unlock is enabled for System Lock.
     * Defaults to true when there is no configuration.
     *
     * @return true if auto-unlock is enabled
     */
    public boolean isAutoSysUnlock() {
        // This defaults to true when there is no config, which differs from the other flags here,
        // which default to false.
        return config != null ? config.isAutoSysUnlock() : true;
    }

    /**
     * Sets whether auto-unlock is enabled for System Lock, in the configuration
     * and the data stream processor.
     *
     * @param enabled true to enable auto-unlock
     */
    public void setAutoSysUnlock(boolean enabled) {
        if (config != null) {
            config.setAutoSysUnlock(enabled);
        }
        if (dsProcessor != null) {
            dsProcessor.setAutoSysUnlock(enabled);
        }
    }

    // ==================== Contention Resolution ====================

    /**
     * Returns whether contention resolution is currently negotiated,
     * as reported by the {@link TelnetFSM}.
     *
     * @return true if contention resolution is negotiated, false otherwise
     */
    public boolean isContentionResolution() {
        return fsm != null && fsm.isContentionResolutionNegotiated();
    }

    // ==================== NVT Mode Methods ====================

    /**
     * Sends a single character in NVT mode.
     *
     * @param c The character to send (ASCII)
     * @throws IOException If an I/O error occurs
     */
    public void sendNVTChar(char c) throws IOException {
        fsm.sendNVTChar(c);
    }

    /**
     * Sends a string in NVT mode.
     *
     * @param s The string to send
     * @throws IOException If an I/O error occurs
     */
    public void sendNVTString(String s) throws IOException {
        fsm.sendNVTString(s);
    }

    /**
     * Sends a key in NVT mode, mapped to a sequence by the NVT processor
     * and sent as US-ASCII.
     *
     * @param keyCode The key code
     * @param keyChar The key character
     * @param isShiftDown True if Shift is pressed
     * @param isCtrlDown True if Ctrl is pressed
     * @param isAltDown True if Alt is pressed
     * @return True if the key was mapped, false otherwise
     * @throws IOException If an I/O error occurs
     */
    public boolean sendNVTKey(int keyCode, char keyChar, boolean isShiftDown, boolean isCtrlDown, boolean isAltDown) throws IOException {
        NvtProcessor nvtProcessor = getNvtProcessor();
        if (nvtProcessor != null) {
            String sequence = nvtProcessor.mapKey(keyCode, keyChar, isShiftDown, isCtrlDown, isAltDown);
            if (sequence != null && !sequence.isEmpty()) {
                // The mapped sequence is sent as US-ASCII bytes. A null or empty mapping sends
                // nothing and reports false.
                fsm.sendNvtData(sequence.getBytes(StandardCharsets.US_ASCII));
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a listener for NVT title changes.
     *
     * @param listener The listener to add
     */
    public void addNvtTitleListener(NvtProcessor.NvtTitleListener listener) {
        if (getNvtProcessor() != null) {
            getNvtProcessor().addTitleListener(listener);
        }
    }

    /**
     * Removes an NVT title listener.
     *
     * @param listener The listener to remove
     */
    public void removeNvtTitleListener(NvtProcessor.NvtTitleListener listener) {
        if (getNvtProcessor() != null) {
            getNvtProcessor().removeTitleListener(listener);
        }
    }

    /**
     * Sets the clipboard handler of the NVT processor.
     *
     * @param handler The clipboard handler
     */
    public void setNvtClipboardHandler(NvtProcessor.ClipboardHandler handler) {
        if (getNvtProcessor() != null) {
            getNvtProcessor().setClipboardHandler(handler);
        }
    }

    // ==================== Input Processor Methods ====================

    /**
     * Types a character at the current cursor position.
     *
     * @param c the character to type
     * @see InputProcessor#typeCharacter(char)
     */
    public void typeCharacter(char c) {
        inputProcessor.typeCharacter(c);
    }

    /**
     * Processes a character through the input processor.
     */
    public void processChar(char c) {
        inputProcessor.processChar(c);
    }

    /**
     * Processes a character with its key code and shift state through the input processor. The
     * character already carries the shift state, so it is typed at the cursor in the current
     * insert mode.
     */
    public void processChar(char c, int charCode, boolean shiftDown) {
        inputProcessor.processChar(c, -1, inputProcessor.isInsertMode());
    }

    /**
     * Types a string of characters at the current cursor position.
     *
     * @param text the string to type
     * @see InputProcessor#typeCharacter(char)
     */
    public void typeString(String text) {
        // Each character goes through typeCharacter(), so insert mode, field checks and keyboard
        // lock apply to every character.
        for (char c : text.toCharArray()) {
            inputProcessor.typeCharacter(c);
        }
    }

    /**
     * Emulates typed input of the given text.
     */
    public void emulateInput(String text) {
        inputProcessor.emulateInput(text);
    }

    /**
     * Sends the ENTER key to the host.
     *
     * @see InputProcessor#sendAid(int)
     */
    public void sendEnter() {
        // This sends the AID directly without the state checks done by processEnter().
        inputProcessor.sendAid(0x7D); // ENTER AID
    }

    /**
     * State-aware ENTER processing via the input processor.
     */
    public void processEnter() {
        inputProcessor.processEnter();
    }

    /**
     * Sends a Program Function key (PF1-PF24) to the host.
     *
     * @param pfKey the PF key number (1-24)
     * @see InputProcessor#sendAid(int)
     */
    public void sendPF(int pfKey) {
        // PF keys map to fixed AID bytes: PF1-9 to 0xF1-0xF9, PF10-12 to 0x7A-0x7C, PF13-21 to
        // 0xC1-0xC9 and PF22-24 to 0x4A-0x4C. A number outside 1-24 is silently ignored and sends
        // nothing.
        int aid;
        switch (pfKey) {
            case 1: aid = 0xF1; break;
            case 2: aid = 0xF2; break;
            case 3: aid = 0xF3; break;
            case 4: aid = 0xF4; break;
            case 5: aid = 0xF5; break;
            case 6: aid = 0xF6; break;
            case 7: aid = 0xF7; break;
            case 8: aid = 0xF8; break;
            case 9: aid = 0xF9; break;
            case 10: aid = 0x7A; break;
            case 11: aid = 0x7B; break;
            case 12: aid = 0x7C; break;
            case 13: aid = 0xC1; break;
            case 14: aid = 0xC2; break;
            case 15: aid = 0xC3; break;
            case 16: aid = 0xC4; break;
            case 17: aid = 0xC5; break;
            case 18: aid = 0xC6; break;
            case 19: aid = 0xC7; break;
            case 20: aid = 0xC8; break;
            case 21: aid = 0xC9; break;
            case 22: aid = 0x4A; break;
            case 23: aid = 0x4B; break;
            case 24: aid = 0x4C; break;
            default: return;
        }
        inputProcessor.sendAid(aid);
    }

    /**
     * State-aware PF key processing via the input processor.
     */
    public void processPF(int pfKey) {
        inputProcessor.processPF(pfKey);
    }

    /**
     * Sends a Program Attention (PA) key to the host.
     *
     * @param paKey the PA key number (1-3)
     * @see InputProcessor#sendAid(int)
     */
    public void sendPA(int paKey) {
        int aid;
        switch (paKey) {
            case 1: aid = 0x6C; break;
            case 2: aid = 0x6E; break;
            case 3: aid = 0x6B; break;
            // A PA number outside 1-3 is silently ignored.
            default: return;
        }
        inputProcessor.sendAid(aid);
    }

    /**
     * State-aware PA key processing via the input processor.
     */
    public void processPA(int paKey) {
        inputProcessor.processPA(paKey);
    }

    /**
     * Sends the CLEAR key to the host.
     *
     * @see InputProcessor#sendAid(int)
     */
    public void sendClear() {
        inputProcessor.sendAid(0x6D); // CLEAR AID
    }

    /**
     * State-aware CLEAR processing via the input processor.
     */
    public void processClear() {
        inputProcessor.processClear();
    }

    /**
     * Moves the cursor up.
     *
     * @see InputProcessor#cursorUp()
     */
    public void cursorUp() {
        inputProcessor.cursorUp();
    }

    /**
     * Alias for {@link #cursorUp()}.
     */
    public void processCursorUp() {
        inputProcessor.processCursorUp();
    }

    /**
     * Moves the cursor down.
     *
     * @see InputProcessor#cursorDown()
     */
    public void cursorDown() {
        inputProcessor.cursorDown();
    }

    /**
     * Alias for {@link #cursorDown()}.
     */
    public void processCursorDown() {
        inputProcessor.processCursorDown();
    }

    /**
     * Moves the cursor left.
     *
     * @see InputProcessor#cursorLeft()
     */
    public void cursorLeft() {
        inputProcessor.cursorLeft();
    }

    /**
     * Alias for {@link #cursorLeft()}.
     */
    public void processCursorLeft() {
        inputProcessor.processCursorLeft();
    }

    /**
     * Moves the cursor right.
     *
     * @see InputProcessor#cursorRight()
     */
    public void cursorRight() {
        inputProcessor.cursorRight();
    }

    /**
     * Alias for {@link #cursorRight()}.
     */
    public void processCursorRight() {
        inputProcessor.processCursorRight();
    }

    /**
     * Moves the cursor to the first input field.
     *
     * @see InputProcessor#cursorHome()
     */
    public void cursorHome() {
        inputProcessor.cursorHome();
    }

    /**
     * Alias for {@link #cursorHome()}.
     */
    public void processHome() {
        inputProcessor.processHome();
    }

    /**
     * Moves the cursor to the next input field.
     *
     * @see InputProcessor#tab()
     */
    public void tab() {
        inputProcessor.tab();
    }

    /**
     * Alias for {@link #tab()}.
     */
    public void processTab() {
        inputProcessor.processTab();
    }

    /**
     * Moves the cursor to the previous input field.
     *
     * @see InputProcessor#backTab()
     */
    public void backTab() {
        inputProcessor.backTab();
    }

    /**
     * Alias for {@link #backTab()}.
     */
    public void processBackTab() {
        inputProcessor.processBackTab();
    }

    /**
     * Moves the cursor down one line and to the first unprotected field on that line.
     *
     * @see InputProcessor#newline()
     */
    public void newline() {
        inputProcessor.newline();
    }

    /**
     * Alias for {@link #newline()}.
     */
    public void processNewline() {
        inputProcessor.processNewline();
    }

    /**
     * Deletes the character at the cursor position, shifting remaining characters left.
     *
     * @see InputProcessor#deleteChar()
     */
    public void deleteChar() {
        inputProcessor.deleteChar();
    }

    /**
     * Alias for {@link #deleteChar()}.
     */
    public void processDelete() {
        inputProcessor.processDelete();
    }

    /**
     * Deletes the character before the cursor and moves the cursor back.
     *
     * @see InputProcessor#backspace()
     */
    public void backspace() {
        inputProcessor.backspace();
    }

    /**
     * Alias for {@link #backspace()}.
     */
    public void processBackspace() {
        inputProcessor.processBackspace();
    }

    /**
     * Erases from the cursor to the end of the field.
     *
     * @see InputProcessor#eraseEof()
     */
    public void eraseEof() {
        inputProcessor.eraseEof();
    }

    /**
     * Alias for {@link #eraseEof()}.
     */
    public void processEraseEOF() {
        inputProcessor.processEraseEOF();
    }

    /**
     * Erases all input fields on the screen.
     *
     * @see InputProcessor#eraseInput()
     */
    public void eraseInput() {
        inputProcessor.eraseInput();
    }

    /**
     * Alias for {@link #eraseInput()}.
     */
    public void processEraseInput() {
        inputProcessor.processEraseInput();
    }

    /**
     * Enters a duplicate character at the cursor.
     *
     * @see InputProcessor#dup()
     */
    public void dup() {
        inputProcessor.dup();
    }

    /**
     * Alias for {@link #dup()}.
     */
    public void processDup() {
        inputProcessor.processDup();
    }

    /**
     * Enters a field mark at the cursor.
     *
     * @see InputProcessor#fieldMark()
     */
    public void fieldMark() {
        inputProcessor.fieldMark();
    }

    /**
     * Alias for {@link #fieldMark()}.
     */
    public void processFieldMark() {
        inputProcessor.processFieldMark();
    }

    /**
     * Returns true if insert mode is enabled.
     *
     * @return true if insert mode is enabled
     */
    public boolean isInsertMode() {
        return inputProcessor != null && inputProcessor.isInsertMode();
    }

    /**
     * Toggles insert mode (replace vs insert).
     *
     * @see InputProcessor#setInsertMode(boolean)
     */
    public void toggleInsert() {
        if (inputProcessor != null) {
            // This toggles through the plain setter. processToggleInsert() goes through the input
            // processor's own handling instead.
            inputProcessor.setInsertMode(!inputProcessor.isInsertMode());
        }
    }

    /**
     * Toggles insert mode via the input processor.
     */
    public void processToggleInsert() {
        if (inputProcessor != null) {
            inputProcessor.processToggleInsert();
        }
    }

    /**
     * Returns true if Document mode (DOC mode) is enabled.
     * In DOC mode, the emulated 3270 screen is treated like a continuous buffer.
     *
     * @return true if DOC mode is enabled
     */
    public boolean isDocMode() {
        return screenBuffer != null && screenBuffer.isEntryAssistDOCmode();
    }

    /**
     * Sets Document mode (DOC mode, or continuous buffer) and notifies the OIA.
     *
     * @param enabled true to enable DOC mode
     */
    public void setDocMode(boolean enabled) {
        if (screenBuffer != null) {
            screenBuffer.setEntryAssistDOCmode(enabled);
        }
        // Notify OIA listeners
        if (oia != null) {
            // The OIA is notified even when there is no screen buffer and nothing changed.
            oia.notifyOIAChanged();
        }
    }

    /**
     * Toggles Document mode (DOC mode).
     *
     * @see #setDocMode(boolean)
     */
    public void toggleDocMode() {
        setDocMode(!isDocMode());
    }

    /**
     * Returns true if entry-assist word wrap is enabled.
     *
     * @return true if word wrap is enabled
     */
    public boolean isWordWrap() {
        return screenBuffer != null && screenBuffer.isEntryAssistWordWrap();
    }

    /**
     * Sets entry-assist word wrap mode and notifies the OIA.
     *
     * @param enabled true to enable word wrap mode
     */
    public void setWordWrap(boolean enabled) {
        if (screenBuffer != null) {
            screenBuffer.setEntryAssistWordWrap(enabled);
        }
        // Notify OIA listeners
        if (oia != null) {
            oia.notifyOIAChanged();
        }
    }

    /**
     * Toggles word wrap mode.
     *
     * @see #setWordWrap(boolean)
     */
    public void toggleWordWrap() {
        setWordWrap(!isWordWrap());
    }

    /**
     * Returns true if paste word-break is enabled.
     * When enabled, paste operations will not break words across fields.
     *
     * @return true if paste word-break is enabled
     */
    public boolean isPasteWordBreak() {
        return inputProcessor != null && inputProcessor.isPasteWordBreak();
    }

    /**
     * Sets paste word-break mode.
     * When enabled, paste operations will not break words across fields.
     *
     * @param enabled true to enable paste word-break mode
     */
    public void setPasteWordBreak(boolean enabled) {
        if (inputProcessor != null) {
            inputProcessor.setPasteWordBreak(enabled);
        }
    }

    /**
     * Returns true if APL keyboard mode is enabled.
     *
     * @return true if APL mode is enabled
     */
    public boolean isAplMode() {
        return inputProcessor != null && inputProcessor.isAplKeyboardMode();
    }

    /**
     * Sets APL keyboard mode.
     *
     * @param enabled true to enable APL mode
     */
    public void setAplMode(boolean enabled) {
        if (inputProcessor != null) {
            inputProcessor.setAplKeyboardMode(enabled);
        }
    }

    /**
     * Toggles APL keyboard mode.
     *
     * @see #setAplMode(boolean)
     */
    public void toggleAplMode() {
        if (inputProcessor != null) {
            inputProcessor.toggleAplKeyboardMode();
        }
    }

    /**
     * Moves cursor to the beginning of the previous or the current word.
     */
    public void processWordLeft() {
        inputProcessor.processWordLeft();
    }

    /**
     * Moves cursor to the beginning of the next word.
     */
    public void processWordRight() {
        inputProcessor.processWordRight();
    }

    /**
     * Moves cursor to the end of the field.
     */
    public void processFieldEnd() {
        inputProcessor.processFieldEnd();
    }

    /**
     * Sends the ATTN key to the host.
     */
    public void attn() {
        inputProcessor.attn();
    }

    /**
     * Alias for {@link #attn()}.
     */
    public void processAttn() {
        inputProcessor.processAttn();
    }

    /**
     * Sends the SYSREQ key to the host.
     */
    public void sysReq() {
        inputProcessor.sysReq();
    }

    /**
     * Alias for {@link #sysReq()}.
     */
    public void processSysReq() {
        inputProcessor.processSysReq();
    }

    /**
     * Resets the keyboard lock.
     */
    public void reset() {
        inputProcessor.reset();
    }

    /**
     * Alias for {@link #reset()}.
     */
    public void processReset() {
        inputProcessor.processReset();
    }

    /**
     * Performs a cursor select at the current cursor position.
     *
     * @return true if a field was selected
     */
    public boolean cursorSelect() {
        return inputProcessor.cursorSelect();
    }

    /**
     * Processes a cursor select at the current cursor position.
     *
     * @return the result reported by the input processor
     */
    public boolean processCurSel() {
        return inputProcessor.processCurSel();
    }

    /**
     * Processes a cursor select at the current cursor position.
     */
    public boolean processCursorSelect() {
        return inputProcessor.processCursorSelect();
    }

    /**
     * Performs a light-pen selection at the specified address.
     *
     * @param address the screen address of the pen location
     * @return the result reported by the input processor
     */
    public boolean lightPenSelect(int address) {
        return inputProcessor.lightPenSelect(address);
    }

    /**
     * Processes a light-pen selection at the current cursor position.
     *
     * @return the result reported by the input processor
     */
    public boolean processLightPen() {
        return inputProcessor.processLightPen();
    }

    /**
     * Processes a light-pen selection at the specified address.
     */
    public boolean processLightPen(int address) {
        return inputProcessor.processLightPen(address);
    }

    /**
     * Returns the program-symbol manager for this session.
     * <p>
     * The host downloads custom 3270 character shapes as program symbols.
     * The manager is owned by the data-stream processor, which receives the
     * symbols.
     *
     * @return the program-symbol manager
     */
    public ProgramSymbolManager getProgramSymbolManager() {
        return dsProcessor.getProgramSymbolManager();
    }

    /**
     * Returns the GCS graphics plane for this session, owned by the
     * data-stream processor.
     *
     * @return the graphics plane
     */
    public GraphicsPlane getGraphicsPlane() {
        return dsProcessor.getGraphicsPlane();
    }

    /**
     * Returns the GOCA decoder driving the graphics plane.
     *
     * @return the GOCA decoder
     */
    public GocaDecoder getGocaDecoder() {
        return dsProcessor.getGocaDecoder();
    }

    /**
     * @return the screen-state history, snapshotted each time the keyboard
     *         unlocks, or null if there is no screen buffer
     */
    public ScreenHistoryBuffer getScreenHistoryBuffer() {
        return screenBuffer != null ? screenBuffer.getHistoryBuffer() : null;
    }
}
