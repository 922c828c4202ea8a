package haus.nightmare.lib3270j.telnet;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.datastream.FastByteBuffer;
import haus.nightmare.lib3270j.datastream.FramingBufferOverflowException;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.SCSInboundListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.nvt.NvtProcessor;
import haus.nightmare.lib3270j.protocol.TN3270EConstants;
import haus.nightmare.lib3270j.protocol.TelnetConstants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TN3270/TN3270E Finite State Machine for Telnet negotiation.
 *
 * <p>Handles the IAC state machine, option negotiation (WILL/WONT/DO/DONT),
 * subnegotiation (SB/SE) and TN3270E sub-negotiation.</p>
 */
public class TelnetFSM {

    private static final Logger log = Logger.getLogger(TelnetFSM.class.getName());

    // ========== IAC State Machine States ==========

    private static final int TNS_DATA = 0;
    private static final int TNS_IAC = 1;
    private static final int TNS_WILL = 2;
    private static final int TNS_WONT = 3;
    private static final int TNS_DO = 4;
    private static final int TNS_DONT = 5;
    private static final int TNS_SB = 6;
    private static final int TNS_SB_IAC = 7;

    private int state = TNS_DATA;

    // ========== Option Negotiation State ==========

    /** Options we have agreed to perform (we sent WILL). */
    private final boolean[] myOpts = new boolean[256];

    /** Options the host has agreed to perform (host sent WILL). */
    private final boolean[] hisOpts = new boolean[256];

    // ========== Data Processing State ==========

    /** Input buffer for current inbound 3270 record (TN3270E header + payload). */
    private final FastByteBuffer ibuf;

    /**
     * Indicates that the inbound framing parser has exceeded its capacity and
     * is now discarding incoming data until the next EOR.
     */
    private boolean recordDiscardMode = false;

    private static final int MAX_SUBNEG_BUFFER_SIZE = 8192;

    private boolean sbDiscardMode = false;

    private final byte[] nvtSingleByteScratch = new byte[1];

    /** Subnegotiation buffer. */
    private final ByteArrayOutputStream sbbuf = new ByteArrayOutputStream(4096);

    // ========== TN3270E State ==========

    public enum TN3270ESubmode {
        UNBOUND,
        E_3270,
        E_NVT,
        E_SSCP
    }

    private boolean tn3270eNegotiated;
    private TN3270ESubmode tn3270eSubmode = TN3270ESubmode.UNBOUND;
    private boolean tn3270eBound;  // true after BIND received, false after UNBIND

    /** TN3270E functions our client accepted. */
    private final boolean[] eFuncs = new boolean[8];

    /** TN3270E transmit sequence number. */
    private int eXmitSeq;

    /** Last received TN3270E sequence number (for response). */
    private int lastRcvSeq;

    /** Last response type recorded by setResponse. */
    private short lastRespType;

    /** Last response code recorded by setResponse. */
    private short lastRespCode;

    /** Response flag of the last received TN3270E header. */
    @SuppressWarnings("unused")
    private int responseRequired = 0;
    private boolean deferredWillTtype;
    private boolean tn3270eDeviceTypeSent;

    // ========== Terminal Type and LU Negotiation ==========

    private int ttypeIndex = 0;
    private int luIndex = 0;

    /**
     * Registry of LUs/devices per pool or type.
     * Preserves ordering and allows fetching by index.
     */
    private final java.util.Map<String, java.util.List<String>> devicePools = new java.util.HashMap<>();

    /**
     * Builds the ordered type list used by both TTYPE and TN3270E DEVICE-TYPE. The LU is the
     * current luIndex entry of the LU list, or else the single configured LU name.
     */
    private java.util.List<String> getCandidateTerminalTypes() {
        java.util.List<String> types = new java.util.ArrayList<>();
        
        // 1. Determine which LU name to associate with the device type
        String associatedLuOrPool = null;
        if (config.getLuNames() != null && !config.getLuNames().isEmpty() && luIndex < config.getLuNames().size()) {
            associatedLuOrPool = config.getLuNames().get(luIndex);
        } else if (config.getLuName() != null && !config.getLuName().trim().isEmpty()) {
            associatedLuOrPool = config.getLuName().trim();
        }

        // 2. Add the base terminal type(s) to candidates
        if (config.getTerminalName() != null && !config.getTerminalName().trim().isEmpty()) {
            String termName = config.getTerminalName().trim();
            // If we have an associated LU and the name doesn't already have an @, try suffixing it.
            if (associatedLuOrPool != null && !associatedLuOrPool.isEmpty() && !termName.contains("@")) {
                types.add(termName + "@" + associatedLuOrPool);
                // Also add base name as fallback if suffix fails
                types.add(termName);
            } else {
                types.add(termName);
            }
            return types;
        }

        if (config.isDynamicModel()) {
            types.add("IBM-DYNAMIC");
            types.add("IBM-3279-4-E");
            types.add("IBM-3279-4");
            types.add("IBM-3279-2-E");
            types.add("IBM-3279-2");
            types.add("IBM-3278-2");
            types.add("UNKNOWN");
        } else {
            TerminalModel model = config.getModel();
            types.add(model.getTerminalType());
            types.add(model.getBaseTerminalType());
            if (model.isColor()) {
                // A failed mono lookup just leaves out the mono variants.
                try {
                    TerminalModel mono = TerminalModel.forModel(model.getModelNumber(), false);
                    types.add(mono.getTerminalType());
                    types.add(mono.getBaseTerminalType());
                } catch (Exception ignored) {
                }
            }
            // The model 2 types are added as fallbacks when the model is not 2, so the host can
            // still offer a basic screen.
            if (model.getModelNumber() != 2) {
                types.add("IBM-3279-2-E");
                types.add("IBM-3279-2");
                types.add("IBM-3278-2");
            }
            types.add("UNKNOWN");
        }

        // Suffix all model types with the associated LU if present
        if (associatedLuOrPool != null && !associatedLuOrPool.isEmpty()) {
            java.util.List<String> suffixed = new java.util.ArrayList<>();
            for (String type : types) {
                if (!"UNKNOWN".equalsIgnoreCase(type) && !type.contains("@")) {
                    suffixed.add(type + "@" + associatedLuOrPool);
                }
            }
            // Add non-suffixed versions as fallback
            for (String type : types) {
                if ("UNKNOWN".equalsIgnoreCase(type)) continue;
                suffixed.add(type);
            }
            // Ensure UNKNOWN is at the end.
            suffixed.add("UNKNOWN");
            return suffixed;
        }

        return types;
    }

    // ========== Identity and Dependencies ==========

    private TelnetConnection connection;
    private final ConnectionConfig config;
    private final ScreenBuffer screenBuffer;
    private final DataStreamProcessor dsProcessor;
    private final NvtProcessor nvtProcessor;

    public NvtProcessor getNvtProcessor() {
        return nvtProcessor;
    }
    public void setConnection(TelnetConnection connection) { this.connection = connection; }

    // ========== Observable State ==========

    private volatile ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
    private final List<SCSInboundListener> scsListeners = new CopyOnWriteArrayList<>();
    private String connectedLu;
    private String connectedType;

    // Contention resolution flags from the last TN3270E header
    private boolean sdi_flag = false;
    private boolean kri_flag = false;

    // ========== Contention Resolution ==========

    /**
     * Whether this client will advertise the {@code CONTENTION_RESOLUTION}
     * TN3270E function during FUNCTIONS negotiation.
     */
    private boolean negotiateContentionResolution = true;

    // ========== Constructor ==========

    public TelnetFSM(ConnectionConfig config, ScreenBuffer screenBuffer, DataStreamProcessor dsProcessor) {
        this.config = config;
        this.screenBuffer = screenBuffer;
        this.dsProcessor = dsProcessor;

        // Bounded framing buffer: starts small and is limited to the configured maximum.
        final int maxSize = config != null ? config.getMaxFramingBufferSize() : 131072;
        this.ibuf = new FastByteBuffer(Math.min(32768, maxSize), maxSize);

        EbcdicTranslator ebcdic = new EbcdicTranslator();
        nvtProcessor = new NvtProcessor(screenBuffer, ebcdic);
        // NVT output from the processor goes back through sendNvtData so it picks up TN3270E
        // framing when needed.
        nvtProcessor.setOutputSender(this::sendNvtData);
    }

    // ========== Listener Management ==========

    public void addConnectionListener(ConnectionListener listener) { connectionListeners.add(listener); }
    public void removeConnectionListener(ConnectionListener listener) { connectionListeners.remove(listener); }
    public void addScreenUpdateListener(ScreenUpdateListener listener) { 
        screenListeners.add(listener); 
        // Screen listeners are registered in both places because NVT mode updates the screen
        // through nvtProcessor, not this class.
        nvtProcessor.addScreenUpdateListener(listener);
    }
    public void removeScreenUpdateListener(ScreenUpdateListener listener) { 
        screenListeners.remove(listener); 
        nvtProcessor.removeScreenUpdateListener(listener);
    }

    /**
     * Register a listener to be notified when a TN3270E SCS record is
     * received.
     *
     * <p>Listeners are invoked synchronously in registration order. The
     * listener list is copy-on-write for safe concurrent registration.</p>
     *
     * @param listener the listener to add (null is silently ignored)
     */
    public void addSCSInboundListener(SCSInboundListener listener) {
        // Null and duplicate listeners are ignored, so each one is notified once.
        if (listener != null && !scsListeners.contains(listener)) {
            scsListeners.add(listener);
        }
    }

    /**
     * Unregister a previously added SCS inbound listener.
     *
     * @param listener the listener to remove
     */
    public void removeSCSInboundListener(SCSInboundListener listener) {
        scsListeners.remove(listener);
    }

    // ========== State Queries ==========

    public ConnectionState getConnectionState() { return connectionState; }
    public boolean[] getMyOpts() { return myOpts; }
    public boolean[] getHisOpts() { return hisOpts; }

    // ========== Connection Lifecycle ==========

    /**
     * Called when the transport connection is established.
     * Initializes the FSM and begins option negotiation.
     */
    public void onConnected() {
        // Everything per connection is cleared before the new negotiation. Stale option flags
        // would otherwise suppress WILL/DO replies.
        state = TNS_DATA;
        Arrays.fill(myOpts, false);
        Arrays.fill(hisOpts, false);
        Arrays.fill(eFuncs, false);
        tn3270eNegotiated = false;
        tn3270eDeviceTypeSent = false;
        tn3270eSubmode = TN3270ESubmode.UNBOUND;
        tn3270eBound = false;
        eXmitSeq = 0;
        lastRcvSeq = 0;
        deferredWillTtype = false;
        ttypeIndex = 0;
        luIndex = 0;
        recordDiscardMode = false;
        sbDiscardMode = false;

        ibuf.reset();
        sbbuf.reset();

        // Initialize TN3270E functions with defaults.
        eFuncs[0] = true;  // BIND_IMAGE
        eFuncs[2] = true;  // RESPONSES
        eFuncs[4] = true;
        eFuncs[6] = true;
        eFuncs[1] = true;
        eFuncs[5] = negotiateContentionResolution; // CONTENTION_RESOLUTION

        statusDisplay(650, "Connecting to host");
        changeState(ConnectionState.TELNET_PENDING);
    }

    /**
     * Called when transport bytes are available for processing.
     *
     * @param data raw bytes from the network
     * @param offset start offset
     * @param length number of bytes
     */
    public void feedBytes(byte[] data, int offset, int length) {
        int i = offset;
        int end = offset + length;

        while (i < end) {
            // Fast path: copies a whole run of non-IAC bytes in one call instead of byte by byte.
            // It stops at the first 0xFF, skips it and enters TNS_IAC, so the next byte is read as
            // a command. Every other state goes through feedByte one byte at a time.
            if (this.state == TNS_DATA) {
                int runStart = i;

                while (i < end) {
                    int value = data[i] & 0xff;
                    if (value == 0xFF) { // IAC
                        break;
                    }
                    i++;
                }

                // A run can be empty when the chunk starts with IAC; then no state change or
                // delivery happens.
                if (i > runStart) {
                    if (connectionState == ConnectionState.TELNET_PENDING) {
                        changeState(ConnectionState.CONNECTED_NVT);
                    }

                    // Data is treated as NVT text unless the host has agreed to both BINARY (0)
                    // and EOR (25). Once both are on, bytes are framed into records even while the
                    // state still says NVT. This must match the same test in processData and the
                    // escaped-IAC case in processIAC.
                    boolean processAsNvt =
                            (connectionState == ConnectionState.CONNECTED_NVT
                                    || connectionState == ConnectionState.CONNECTED_NVT_CHAR)
                                    && (!hisOpts[0]       // BINARY
                                            || !hisOpts[25]); // EOR

                    if (processAsNvt) {
                        nvtProcessor.processNVTData(data, runStart, i - runStart);
                    } else if (connectionState.is3270()
                            || connectionState.isTn3270e()
                            || connectionState == ConnectionState.TELNET_PENDING
                            || hisOpts[0]
                            || hisOpts[25]) {
                        appendInboundData(data, runStart, i - runStart);
                    }
                }

                if (i < end) {
                    this.state = TNS_IAC;
                    i++;
                }
                continue;
            }

            feedByte(data[i] & 0xff);
            i++;
        }
    }

    /**
     * Process a single byte through the Telnet state machine.
     *
     * @param b the byte to process (0-255)
     */
    public void feedByte(int b) {
        switch (this.state) {
            case TNS_DATA:
                processData(b);
                break;

            case TNS_IAC:
                processIAC(b);
                break;

            case TNS_WILL:
                processWill(b);
                this.state = TNS_DATA;
                break;

            case TNS_WONT:
                processWont(b);
                this.state = TNS_DATA;
                break;

            case TNS_DO:
                processDo(b);
                this.state = TNS_DATA;
                break;

            case TNS_DONT:
                processDont(b);
                this.state = TNS_DATA;
                break;

            case TNS_SB:
                processSB(b);
                break;

            case TNS_SB_IAC:
                processSBIAC(b);
                break;
        }
    }

    /**
     * Signal end of network data. Call after feeding all available bytes.
     */
    public void endOfNetworkData() {
    }

    // ========== Data State Processing ==========

    private void processData(int b) {
        if (b == 0xFF) { // IAC
            this.state = TNS_IAC;
            return;
        }

        // Regular data byte
        if (connectionState == ConnectionState.TELNET_PENDING) {
            changeState(ConnectionState.CONNECTED_NVT);
        }

        boolean processAsNvt =
                (connectionState == ConnectionState.CONNECTED_NVT
                        || connectionState == ConnectionState.CONNECTED_NVT_CHAR)
                        && (!hisOpts[0]
                            || !hisOpts[25]);

        if (processAsNvt) {
            nvtSingleByteScratch[0] = (byte) b;
            nvtProcessor.processNVTData(nvtSingleByteScratch, 0, 1);
            return;
        }

        // In 3270 modes, accumulate data
        if (connectionState.is3270() || connectionState.isTn3270e()
                || connectionState == ConnectionState.TELNET_PENDING) {
            appendInboundByte(b);
        }
        // Also accumulate once BINARY or EOR has been agreed
        else if (hisOpts[0] || hisOpts[25]) {
            appendInboundByte(b);
        }
    }

    private void appendInboundByte(int b) {
        if (recordDiscardMode) {
            return;
        }

        // Checked before the write so that a full buffer switches to discard mode instead of
        // growing. The catch covers the same limit if FastByteBuffer enforces it itself.
        if (ibuf.size() >= ibuf.getMaxCapacity()) {
            handleFramingOverflow();
            return;
        }

        try {
            ibuf.write(b);
        } catch (FramingBufferOverflowException overflow) {
            handleFramingOverflow();
        }
    }

    private void appendInboundData(byte[] data, int offset, int length) {
        if (recordDiscardMode) {
            return;
        }

        if (data == null || length <= 0) {
            return;
        }

        // A chunk that would overflow is rejected whole, not partially stored. The partial record
        // is dropped, and the rest up to the next IAC EOR is ignored.
        if (ibuf.size() + length > ibuf.getMaxCapacity()) {
            handleFramingOverflow();
            return;
        }

        try {
            ibuf.write(data, offset, length);
        } catch (FramingBufferOverflowException overflow) {
            handleFramingOverflow();
        }
    }

    /**
     * Resets the buffer and sets discard mode. Only IAC EOR (processIAC), onConnected or
     * resetSessionState clear the flag again, so one oversized record cannot corrupt the next.
     */
    private void handleFramingOverflow() {
        log.warning("Inbound 3270 framing buffer exceeded maximum capacity ("
                + ibuf.getMaxCapacity() + " bytes) without IAC EOR; discarding record until next EOR");
        recordDiscardMode = true;
        ibuf.reset();
    }

    /**
     * Returns whether the parser is currently discarding an oversized
     * inbound record until the next EOR terminator is observed.
     */
    public boolean isRecordDiscardMode() {
        return recordDiscardMode;
    }

    /**
     * Returns the maximum framing buffer size in bytes.
     */
    public int getMaxFramingBufferSize() {
        return ibuf.getMaxCapacity();
    }

    /**
     * Returns the current framing buffer usage in bytes.
     */
    public int getCurrentFramingBufferSize() {
        return ibuf.size();
    }

    // ========== IAC Commands ==========

    private void processIAC(int cmd) {
        switch (cmd) {
            case 251: // WILL
                this.state = TNS_WILL;
                break;

            case 252: // WONT
                this.state = TNS_WONT;
                break;

            case 253: // DO
                this.state = TNS_DO;
                break;

            case 254: // DONT
                this.state = TNS_DONT;
                break;

            case 250: // SB
                sbbuf.reset();
                sbDiscardMode = false;
                this.state = TNS_SB;
                break;

            case 239: // EOR
                log.fine("RCVD EOR");
                // EOR always resets the framing buffer and leaves discard mode, even when the
                // record itself is skipped. A record cut off by overflow is therefore never
                // parsed, and the next one starts clean.
                if (!recordDiscardMode && (connectionState.is3270() || connectionState.isTn3270e()
                        || connectionState == ConnectionState.TELNET_PENDING)) {
                    processEndOfRecord();
                }
                ibuf.reset();
                recordDiscardMode = false;
                this.state = TNS_DATA;
                break;

            // IAC IAC is a literal 0xFF data byte. It is routed by the same NVT-or-record rule as
            // unescaped data.
            case 255: // IAC
                // Escaped IAC = literal 0xFF data byte
                if (connectionState == ConnectionState.CONNECTED_NVT
                        || connectionState == ConnectionState.CONNECTED_NVT_CHAR) {
                    if (!hisOpts[0] || !hisOpts[25]) {
                        nvtSingleByteScratch[0] = (byte) 0xFF;
                        nvtProcessor.processNVTData(nvtSingleByteScratch, 0, 1);
                    } else {
                        appendInboundByte(cmd);
                    }
                } else {
                    appendInboundByte(cmd);
                }
                this.state = TNS_DATA;
                break;

            case 246: // AYT
                log.info("RCVD AYT - sending acknowledgment");
                // Respond with IAC NOP to acknowledge
                sendBytes(new byte[]{(byte) 0xFF, (byte) 0xF1});
                this.state = TNS_DATA;
                break;

            case 241: // NOP
                log.fine("RCVD NOP");
                this.state = TNS_DATA;
                break;

            case 249: // GA
                log.fine("RCVD GA");
                this.state = TNS_DATA;
                break;

            default:
                log.fine("RCVD IAC " + TelnetConstants.commandName(cmd));
                this.state = TNS_DATA;
                break;
        }
    }

    // ========== Option Negotiation ==========

    /**
     * Process IAC WILL {option} from server.
     */
    private void processWill(int opt) {
        log.info("RCVD WILL " + TelnetConstants.optionName(opt));

        switch (opt) {
            case 0:  // BINARY
            case 1:  // ECHO
            case 3:  // SGA
            case 25: // EOR
                // The option flag is checked first so a repeated WILL is not answered again.
                // Answering every WILL would make the two sides loop.
                if (!hisOpts[opt]) {
                    hisOpts[opt] = true;
                    sendCommand(253, opt);
                }
                break;

            // WILL TIMING-MARK is the host's answer to our DO probe (handleKeepalive); answering it
            // with DO again would make the two sides loop. It is never recorded in hisOpts.
            case 6: // TIMING-MARK
                break;

            case 40: // TN3270E
                // Accept extended 3270 only when TN3270E is enabled.
                if (config.isTn3270eEnabled()) {
                    if (!hisOpts[opt]) {
                        hisOpts[opt] = true;
                        sendCommand(253, opt);
                    }
                } else {
                    sendCommand(254, opt);
                }
                break;

            case 46: // START-TLS
                // When STARTTLS is disabled the WILL gets no reply at all, unlike the default
                // branch, which answers DONT.
                if (config.isStartTlsEnabled()) {
                    if (!hisOpts[opt]) {
                        hisOpts[opt] = true;
                        sendCommand(253, opt);
                    }
                }
                break;

            default:
                sendCommand(254, opt);
                break;
        }

        // Every option change rechecks whether plain 3270 mode can now be entered.
        checkIn3270();
    }

    /**
     * Process IAC WONT {option} from server.
     */
    private void processWont(int opt) {
        log.info("RCVD WONT " + TelnetConstants.optionName(opt));

        // Only an option that was on is answered, so WONT for an unknown option sends nothing
        // back.
        if (hisOpts[opt]) {
            hisOpts[opt] = false;
            sendCommand(254, opt);
        }

        if (opt == 40 && deferredWillTtype) {
            sendCommand(251, 24);
            deferredWillTtype = false;
        }

        checkIn3270();
    }

    /**
     * Process IAC DO {option} from server.
     */
    private void processDo(int opt) {
        log.info("RCVD DO " + TelnetConstants.optionName(opt));

        switch (opt) {
            case 0:  // BINARY
            case 3:  // SGA
            case 25: // EOR
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    sendCommand(251, opt);
                }
                break;

            case 6: // TIMING-MARK: always agree
                sendCommand(251, opt);
                break;

            case 24: // TERMINAL-TYPE
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    // Defer WILL TTYPE while the host offers TN3270E.
                    if (config.isTn3270eEnabled() && hisOpts[40]) {
                        deferredWillTtype = true;
                        break;
                    }
                    sendCommand(251, opt);
                }
                break;

            case 31: // NAWS
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    sendCommand(251, opt);
                }
                // NAWS sends the window size on every DO, even a repeated one, so the host always
                // gets the current size.
                sendNaws();
                break;

            case 39: // NEW-ENVIRON
                if (!myOpts[opt]) {
                    myOpts[opt] = true;
                    sendCommand(251, opt);
                }
                break;

            case 40: // TN3270E
                if (config.isTn3270eEnabled()) {
                    if (!myOpts[opt]) {
                        myOpts[opt] = true;
                        sendCommand(251, opt);
                        // The DEVICE-TYPE request flag is cleared so the next TN3270E SEND
                        // triggers a fresh DEVICE-TYPE REQUEST.
                        tn3270eDeviceTypeSent = false;
                    }
                } else {
                    sendCommand(252, opt);
                }
                break;

            case 46: // START-TLS
                if (config.isStartTlsEnabled()) {
                    if (!myOpts[opt]) {
                        myOpts[opt] = true;
                        sendCommand(251, opt);
                    }
                }
                break;

            default:
                sendCommand(252, opt);
                break;
        }

        checkIn3270();
    }

    /**
     * Process IAC DONT {option} from server.
     */
    private void processDont(int opt) {
        log.info("RCVD DONT " + TelnetConstants.optionName(opt));

        // DONT TTYPE restarts the candidate rotation so a later TTYPE negotiation begins with the
        // first type again.
        if (opt == 24) {
            // Reset terminal type rotation on DONT TTYPE
            ttypeIndex = 0;
        }

        if (myOpts[opt]) {
            myOpts[opt] = false;
            sendCommand(252, opt);
        }

        checkIn3270();
    }

    // ========== Subnegotiation ==========

    private void processSB(int b) {
        if (b == 0xFF) {
            this.state = TNS_SB_IAC;
        } else if (!sbDiscardMode) {
            // Subnegotiation data is capped at MAX_SUBNEG_BUFFER_SIZE bytes. Beyond that the
            // partial data is dropped and the rest is ignored until IAC SE, which resets the flag.
            if (sbbuf.size() < MAX_SUBNEG_BUFFER_SIZE) {
                sbbuf.write(b);
            } else {
                log.warning("Telnet subnegotiation exceeded " + MAX_SUBNEG_BUFFER_SIZE
                        + " bytes without IAC SE; discarding until IAC SE");
                sbbuf.reset();
                sbDiscardMode = true;
            }
        }
    }

    private void processSBIAC(int b) {
        if (b == 240) { // SE
            // End of subnegotiation
            if (!sbDiscardMode) {
                byte[] sbData = sbbuf.toByteArray();
                sbbuf.reset();
                processSubNegotiation(sbData);
            } else {
                sbbuf.reset();
                sbDiscardMode = false;
            }
            this.state = TNS_DATA;
        } else if (b == 0xFF) {
            // Escaped IAC
            if (!sbDiscardMode) {
                if (sbbuf.size() < MAX_SUBNEG_BUFFER_SIZE) {
                    sbbuf.write(0xFF);
                } else {
                    log.warning("Telnet subnegotiation exceeded " + MAX_SUBNEG_BUFFER_SIZE
                            + " bytes without IAC SE; discarding until IAC SE");
                    sbbuf.reset();
                    sbDiscardMode = true;
                }
            }
            this.state = TNS_SB;
        } else {
            // Unexpected — treat as end and re-process
            log.warning("Unexpected byte " + b + " after IAC in SB");
            sbbuf.reset();
            sbDiscardMode = false;
            processIAC(b);
        }
    }

    private void processSubNegotiation(byte[] sbData) {
        // An empty SB (IAC SB IAC SE) has no option byte and is ignored.
        if (sbData.length < 1) return;

        int opt = sbData[0] & 0xFF;
        log.info("RCVD SB " + TelnetConstants.optionName(opt) + " (" + sbData.length + " bytes)");

        switch (opt) {
            case 24: // TERMINAL-TYPE
                handleTTypeSB(sbData);
                break;

            case 39: // NEW-ENVIRON
                handleNewEnvironSB(sbData);
                break;

            case 40: // TN3270E
                handleTN3270ESB(sbData);
                break;

            case 46: // START-TLS
                handleStartTlsSB(sbData);
                break;

            default:
                log.info("Ignoring SB for option " + opt);
                break;
        }
    }

    private void handleStartTlsSB(byte[] data) {
        // Only the FOLLOWS sub-command (1) starts the TLS upgrade; anything else is ignored.
        if (data.length >= 2) {
            int subCmd = data[1] & 0xFF;
            if (subCmd == 1) { // FOLLOWS
                log.info("RCVD SB STARTTLS FOLLOWS (1) - Initiating TLS elevation");
                processStartTls();
            }
        }
    }

    /**
     * Process the STARTTLS handshake elevation.
     * Upgrade the existing connection's socket to TLS.
     */
    public void processStartTls() {
        log.info("Elevating active connection to TLS via STARTTLS (Option 46)");
        try {
            // With no connection attached the upgrade is skipped silently. IOException is reported
            // through onError but does not change state.
            if (connection != null) {
                connection.upgradeToTls();
                statusDisplay(654, "TLS socket elevated via STARTTLS");
            }
        } catch (java.io.IOException e) {
            log.log(Level.SEVERE, "Failed to elevate socket to TLS via STARTTLS", e);
            onError("STARTTLS elevation failed: " + e.getMessage());
        }
    }

    // ========== Terminal Type Negotiation ==========

    private void handleTTypeSB(byte[] data) {
        if (data.length < 2) return;

        int subCmd = data[1] & 0xFF;
        if (subCmd == 1) { // SEND
            java.util.List<String> candidates = getCandidateTerminalTypes();
            // Clamps the rotation index so repeated SEND requests keep returning the last
            // candidate once the list is used up. With 3 candidates, the replies are 0, 1, 2, 2,
            // 2...
            String ttype = candidates.get(Math.min(ttypeIndex, candidates.size() - 1));

            // The index only advances while more candidates remain, so it never points past the
            // end of the list.
            if (ttypeIndex < candidates.size() - 1) {
                ttypeIndex++;
            }

            log.info("RCVD SB TTYPE SEND - Responding with: " + ttype);

            ByteArrayOutputStream resp = new ByteArrayOutputStream();
            resp.write(0xFF); // IAC
            resp.write(250);  // SB
            resp.write(24);   // TERMINAL-TYPE
            resp.write(0);    // IS
            // Each char is truncated to its low byte, so the type string is expected to be
            // single-byte ASCII.
            for (char c : ttype.toCharArray()) {
                resp.write((byte) c);
            }
            resp.write(0xFF); // IAC
            resp.write(240);  // SE

            sendBytes(resp.toByteArray());

            // Update connectedLu if we are using TYPE@LU format
            if (ttype.contains("@")) {
                connectedLu = ttype.substring(ttype.indexOf('@') + 1).trim();
            }

            log.warning(">>> SENT SB TTYPE IS " + ttype + " SE");
        }
    }

    // ========== NEW-ENVIRON Negotiation ==========

    private void handleNewEnvironSB(byte[] data) {
        if (data.length < 2) return;

        int subCmd = data[1] & 0xFF;
        if (subCmd == 1) { // SEND
            log.info("RCVD SB NEW-ENVIRON SEND (" + (data.length - 2) + " bytes)");

            // Parse what variables the host is asking for
            if (data.length == 2) {
                // bare SEND -> send all environment variables
                sendNewEnvironmentVariables(config.getEnvironmentVariables(), config.getUserVariables());
            } else {
                java.util.Map<String, String> envVars = new java.util.LinkedHashMap<>();
                java.util.Map<String, String> userVars = new java.util.LinkedHashMap<>();

                // The list is a sequence of VAR (0) or USERVAR (3) type bytes, each followed by a
                // name. ESC (2) makes the next byte literal, so an escaped 0 or 3 stays part of
                // the name.
                int idx = 2;
                while (idx < data.length) {
                    int t = data[idx++] & 0xFF;
                    ByteArrayOutputStream varNameBuf = new ByteArrayOutputStream();
                    boolean wasEscape = false;
                    while (idx < data.length) {
                        int b = data[idx] & 0xFF;
                        if (wasEscape) {
                            varNameBuf.write(b);
                            wasEscape = false;
                        } else if (b == 0 || b == 3) { // VAR or USERVAR
                            break;
                        } else if (b == 2) { // ESC
                            wasEscape = true;
                        } else {
                            varNameBuf.write(b);
                        }
                        idx++;
                    }
                    String varName = new String(varNameBuf.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII);

                    // Only variables present in config are returned; unknown names are left out,
                    // not sent empty. Type bytes other than 0 and 3 are skipped.
                    if (t == 0) { // VAR
                        if (varName.isEmpty()) {
                            // empty VAR means "all non-user variables"
                            envVars.putAll(config.getEnvironmentVariables());
                        } else {
                            // verify that we handle this var
                            if (config.getEnvironmentVariables().containsKey(varName)) {
                                envVars.put(varName, config.getEnvironmentVariables().get(varName));
                            }
                        }
                    } else if (t == 3) { // USERVAR
                        if (varName.isEmpty()) {
                            // empty USERVAR means "all user variables"
                            userVars.putAll(config.getUserVariables());
                        } else {
                            // verify that we handle this uservar
                            if (config.getUserVariables().containsKey(varName)) {
                                userVars.put(varName, config.getUserVariables().get(varName));
                            }
                        }
                    }
                }

                sendNewEnvironmentVariables(envVars, userVars);
            }
        }
    }

    /**
     * Sends SB NEW-ENVIRON IS with all environment variables and user variables from Properties.
     * Keys starting with "USERVAR_" or "USER_" are sent as user variables.
     * 
     * @param props properties to extract variables from
     */
    public void sendNewEnvironmentVariables(java.util.Properties props) {
        java.util.Map<String, String> envVars = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> userVars = new java.util.LinkedHashMap<>();
        
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                // Partition them based on prefixes
                if (key.startsWith("USERVAR_") || key.startsWith("USER_")) {
                    userVars.put(key, props.getProperty(key));
                } else {
                    envVars.put(key, props.getProperty(key));
                }
            }
        }
        
        sendNewEnvironmentVariables(envVars, userVars);
    }

    /**
     * Sends SB NEW-ENVIRON IS with all environment variables and user variables.
     */
    public void sendNewEnvironmentVariables(java.util.Map<String, String> envVars, java.util.Map<String, String> userVars) {
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(0xFF); // IAC
        resp.write(250);  // SB
        resp.write(39);   // NEW-ENVIRON
        resp.write(0);    // IS

        // Null maps are treated as empty, so an IS with no variables is still sent.
        if (envVars != null) {
            for (java.util.Map.Entry<String, String> ent : envVars.entrySet()) {
                resp.write(0); // VAR
                writeEscapedEnvironString(resp, ent.getKey());
                resp.write(1); // VALUE
                writeEscapedEnvironString(resp, ent.getValue());
            }
        }

        if (userVars != null) {
            for (java.util.Map.Entry<String, String> ent : userVars.entrySet()) {
                resp.write(3); // USERVAR
                writeEscapedEnvironString(resp, ent.getKey());
                resp.write(1); // VALUE
                writeEscapedEnvironString(resp, ent.getValue());
            }
        }

        resp.write(0xFF); // IAC
        resp.write(240);  // SE

        sendBytes(resp.toByteArray());
        log.info("SENT SB NEW-ENVIRON IS (" + ((envVars != null ? envVars.size() : 0) + (userVars != null ? userVars.size() : 0)) + " vars) SE");
    }

    private void writeEscapedEnvironString(ByteArrayOutputStream resp, String s) {
        // A null key or value writes nothing, so VALUE is followed directly by the next entry.
        if (s == null) return;
        // Non-ASCII characters become '?' under US_ASCII encoding.
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        for (byte ch : b) {
            int i = ch & 0xFF;
            // The bytes VAR (0), VALUE (1), ESC (2) and USERVAR (3) are prefixed with ESC so they
            // are not read as separators. 0xFF is doubled for Telnet IAC escaping; for example
            // 0x01 becomes 02 01.
            if (i == 0 || i == 1 || i == 2 || i == 3) {
                resp.write(2); // ESC
                resp.write(i);
            } else if (i == 0xFF) {
                resp.write(0xFF);
                resp.write(i);
            } else {
                resp.write(i);
            }
        }
    }

    // ========== TN3270E Negotiation ==========

    private void handleTN3270ESB(byte[] data) {
        if (data.length < 2) return;

        int op = data[1] & 0xFF;
        log.info("TN3270E SB op=" + op + " (" + tn3270eOpName(op) + ")");

        switch (op) {
            case 2: // DEVICE-TYPE
                handleTN3270EDeviceType(data);
                break;

            case 3: // FUNCTIONS
                handleTN3270EFunctions(data);
                break;

            case 4: // IS
                // Could be device-type IS or functions IS
                if (data.length >= 3 && data[2] == 2) {
                    handleTN3270EDeviceType(data);
                } else if (data.length >= 3 && data[2] == 3) {
                    handleTN3270EFunctions(data);
                }
                break;

            case 8: // SEND
                // Server wants us to send negotiation data
                if (!tn3270eDeviceTypeSent) {
                    sendTN3270EDeviceTypeRequest();
                    tn3270eDeviceTypeSent = true;
                }
                break;

            default:
                log.info("Unhandled TN3270E op: " + op);
                break;
        }
    }

    private void sendTN3270EDeviceTypeRequest() {
        // Candidate terminal/device types for TN3270E DEVICE-TYPE negotiation.
        java.util.List<String> candidates = getCandidateTerminalTypes();
        // Uses the same clamped rotation index as TTYPE, so rejects that advance ttypeIndex change
        // the requested type.
        String deviceType = candidates.get(Math.min(ttypeIndex, candidates.size() - 1));
        String typeLu = null;
        if (deviceType.indexOf('@') >= 0) {
            typeLu = deviceType.substring(deviceType.indexOf('@') + 1).trim();
            deviceType = deviceType.substring(0, deviceType.indexOf('@'));
        }

        // LU name from configuration.
        String luName = null;
        if (config.getLuNames() != null && !config.getLuNames().isEmpty() && luIndex < config.getLuNames().size()) {
            luName = config.getLuNames().get(luIndex);
        } else if (config.getLuName() != null && !config.getLuName().isEmpty()) {
            luName = config.getLuName();
        } else if (typeLu != null && !typeLu.isEmpty()) {
            luName = typeLu;
        }

        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(0xFF); // IAC
        resp.write(250);  // SB
        resp.write(40);   // TN3270E
        resp.write(2);    // DEVICE-TYPE
        resp.write(7);    // REQUEST
        // As with TTYPE, each char is cut to its low byte.
        for (char c : deviceType.toCharArray()) {
            resp.write((byte) c);
        }

        // DEVICE-TYPE REQUEST <type> CONNECT <LU>.
        if (luName != null && !luName.isEmpty()) {
            resp.write(1); // CONNECT
            for (char c : luName.toCharArray()) {
                resp.write((byte) c);
            }
        }

        resp.write(0xFF); // IAC
        resp.write(240);  // SE

        sendBytes(resp.toByteArray());

        log.warning(">>> SENT SB TN3270E DEVICE-TYPE REQUEST " +
                deviceType + (luName != null ? " CONNECT " + luName : "") + " SE");
    }

    private void handleTN3270EDeviceType(byte[] data) {
        // data[0] is the option (40) and data[1] the operation, so parsing starts at index 2.
        int idx = 2;

        // Skip an optional IS byte.
        if (idx < data.length && (data[idx] & 0xFF) == 4) {
            idx++;
        }

        // Handle REJECT
        if (idx < data.length && (data[idx] & 0xFF) == 6) {
            idx++;
            // Reason 7 is used when REJECT carries no reason byte. The REASON marker (5) is
            // optional before the code.
            int reason = 7;
            if (idx < data.length && (data[idx] & 0xFF) == 5) { // REASON
                idx++;
            }
            if (idx < data.length) {
                reason = data[idx] & 0xFF;
            }
            log.warning("TN3270E device-type rejected: " + TN3270EConstants.reasonName(reason));

            // Retry LU first, then terminal/device type.
            // 1. If we have more LU names, try the next one.
            java.util.List<String> luNames = config.getLuNames();
            // LU names are exhausted before terminal types. Each rejection retries the same type
            // with the next LU; the type index moves only after the last LU has been tried.
            if (luNames != null && luIndex + 1 < luNames.size()) {
                luIndex++;
                log.info("Retrying TN3270E device-type with next LU: " + luNames.get(luIndex));
                sendTN3270EDeviceTypeRequest();
                return;
            }

            // 2. Otherwise, if we have more terminal types, try the next one.
            java.util.List<String> candidates = getCandidateTerminalTypes();
            // The bound is one below the last index, so rejections never advance ttypeIndex onto
            // the final candidate (always "UNKNOWN" in the generated lists). With 7 candidates the
            // index stops at 5; the next reject drops TN3270E instead.
            if (ttypeIndex + 1 < candidates.size() - 1) {
                ttypeIndex++;
                log.info("Retrying TN3270E device-type with next candidate: " + candidates.get(ttypeIndex));
                sendTN3270EDeviceTypeRequest();
                return;
            }

            // 3. Final fallback: stop requesting TN3270E and force plain TTYPE.
            myOpts[40] = false;
            hisOpts[40] = false;
            sendCommand(252, 40);
            if (deferredWillTtype) {
                sendCommand(251, 24);
                deferredWillTtype = false;
            }
            return;
        }

        // Parse: <type> [CONNECT <lu>]
        StringBuilder typeSb = new StringBuilder();
        String luName = null;

        // The device type runs until the CONNECT marker (1) or the end of the data. Everything
        // after CONNECT is taken as the LU name.
        while (idx < data.length) {
            int cmd = data[idx] & 0xFF;
            if (cmd == 1) { // CONNECT
                break;
            }
            typeSb.append((char) (data[idx] & 0xFF));
            idx++;
        }

        if (idx < data.length && (data[idx] & 0xFF) == 1) {
            idx++;
            StringBuilder luSb = new StringBuilder();
            while (idx < data.length) {
                luSb.append((char) (data[idx] & 0xFF));
                idx++;
            }
            luName = luSb.toString();
        }

        connectedType = typeSb.toString();
        // connectedLu becomes null when the host sent no CONNECT part.
        connectedLu = luName;
        log.info("TN3270E device-type IS " + connectedType +
            (connectedLu != null ? " CONNECT " + connectedLu : ""));

        // Now negotiate functions
        sendTN3270EFunctionsRequest();
    }

    /**
     * Sends SB TN3270E FUNCTIONS REQUEST with all our supported functions.
     */
    private void sendTN3270EFunctionsRequest() {
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(0xFF); // IAC
        resp.write(250);  // SB
        resp.write(40);   // TN3270E
        resp.write(3);    // FUNCTIONS
        resp.write(7);    // REQUEST

        StringBuilder functionsLog = new StringBuilder();
        // The index of each enabled slot is written as the function code, so eFuncs indexes must
        // equal the TN3270E function numbers.
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                resp.write(i);
                if (functionsLog.length() > 0) {
                    functionsLog.append(" ");
                }
                functionsLog.append(TN3270EConstants.functionName(i));
            }
        }

        resp.write(0xFF); // IAC
        resp.write(240);  // SE

        sendBytes(resp.toByteArray());
        log.info("SENT SB TN3270E FUNCTIONS REQUEST " + functionsLog + " SE");
    }

    /**
     * Sends SB TN3270E FUNCTIONS IS with the accepted functions.
     * Used when answering a server FUNCTIONS REQUEST.
     */
    private void sendTN3270EFunctionsIs() {
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(0xFF); // IAC
        resp.write(250);  // SB
        resp.write(40);   // TN3270E
        resp.write(3);    // FUNCTIONS
        resp.write(4);    // IS

        StringBuilder functionsLog = new StringBuilder();
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                resp.write(i);
                if (functionsLog.length() > 0) {
                    functionsLog.append(" ");
                }
                functionsLog.append(TN3270EConstants.functionName(i));
            }
        }

        resp.write(0xFF); // IAC
        resp.write(240);  // SE

        sendBytes(resp.toByteArray());
        log.info("SENT SB TN3270E FUNCTIONS IS " + functionsLog + " SE");
    }

    private void handleTN3270EFunctions(byte[] data) {
        // Parse server functions (IS or REQUEST)
        int idx = 1;
        boolean isRequest = false;
        while (idx < data.length) {
            int b = data[idx] & 0xFF;
            if (b == 3) { // FUNCTIONS
                idx++;
                continue;
            } else if (b == 7) { // REQUEST
                isRequest = true;
                idx++;
                break;
            } else if (b == 4) { // IS
                isRequest = false;
                idx++;
                break;
            }
            idx++;
        }

        boolean[] serverFuncs = new boolean[8];
        while (idx < data.length) {
            int f = data[idx] & 0xFF;
            // Codes above 6 are ignored, so slot 7 is never set from the host.
            if (f <= 6) {
                serverFuncs[f] = true;
            }
            idx++;
        }

        // On a REQUEST our set is narrowed to the common functions and confirmed with IS. An IS is
        // taken as the final set, even functions we did not request.
        if (isRequest) {
            // Intersection of our supported functions and server offerings
            for (int i = 0; i < eFuncs.length; i++) {
                eFuncs[i] = eFuncs[i] && serverFuncs[i];
            }
            // Confirm with FUNCTIONS IS
            sendTN3270EFunctionsIs();
        } else {
            // Just copy the functions received
            for (int i = 0; i < eFuncs.length; i++) {
                eFuncs[i] = serverFuncs[i];
            }
        }

        // Negotiation is marked complete on both branches. From now on every inbound record is
        // parsed with the 5-byte header.
        tn3270eNegotiated = true;
        log.info("TN3270E functions negotiated: " + getNegotiatedFunctionNames());
        log.info("TN3270E negotiation complete");

        // Re-evaluate contention resolution after functions negotiation.
        if (dsProcessor != null) {
            dsProcessor.setContentionResolution(isContentionResolutionNegotiated());
        }

        // Transition based on negotiated functions:
        // - If BIND-IMAGE was negotiated, go to UNBOUND and wait for BIND.
        // - Otherwise go directly to 3270-mode.
        if (eFuncs[0]) {
            changeState(ConnectionState.CONNECTED_UNBOUND);
        } else {
            changeState(ConnectionState.CONNECTED_TN3270E);
            tn3270eSubmode = TN3270ESubmode.E_3270;
        }

        for (ConnectionListener listener : connectionListeners) {
            listener.onTN3270ENegotiated(connectedType, connectedLu);
            listener.onTN3270EFunctionsNegotiated(eFuncs);
        }
    }

    /**
     * Returns a space-separated list of negotiated function names for logging.
     */
    private String getNegotiatedFunctionNames() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eFuncs.length; i++) {
            if (eFuncs[i]) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(TN3270EConstants.functionName(i));
            }
        }
        return sb.length() > 0 ? sb.toString() : "<none>";
    }

    // ========== End of Record Processing ==========

    private void processEndOfRecord() {
        // An EOR with an empty buffer (for example right after a discarded record) is ignored,
        // with no state change or unlock.
        int buflen = ibuf.size();
        if (buflen == 0) return;

        // buffer() may be longer than the record; only the first buflen bytes are parsed.
        byte[] data = ibuf.buffer();

        // If we receive EOR but never completed TN3270E negotiation,
        // then this is plain 3270 mode.
        if ((connectionState == ConnectionState.TELNET_PENDING ||
                connectionState == ConnectionState.CONNECTED_NVT ||
                connectionState == ConnectionState.CONNECTED_NVT_CHAR) && !tn3270eNegotiated) {
            log.info("Received EOR during NVT/pending - transitioning to plain TN3270 mode");
            changeState(ConnectionState.CONNECTED_3270);
        }

        if (tn3270eNegotiated) {
            // TN3270E mode — parse the 5-byte header
            processTN3270ERecord(data, 0, buflen);
        } else {
            // Plain 3270 mode — process directly
            if (dsProcessor != null) {
                dsProcessor.processRecord(data, 0, buflen, false);
            }
            notifyScreenUpdate();
        }

        // Reset after parsing, before unlock handling, so a listener triggered below cannot see
        // stale data.
        ibuf.reset();

        // Keyboard unlock handling after the record
        if (dsProcessor != null) {
            // With contention resolution, the keyboard unlocks only when the header carried SDI
            // and the record was not a read command. KRI or a pending system unlock also clears
            // the input inhibit.
            if (isContentionResolutionNegotiated()) {
                // Process a pending SDI/KRI once the record is complete.
                if (this.sdi_flag && !dsProcessor.isRcvdRead()) {
                    if (dsProcessor.getInputProcessor() != null) {
                        dsProcessor.getInputProcessor().setKeyboardLocked(false);
                    }
                    this.sdi_flag = false;
                    dsProcessor.setUnlockPending(false);
                    // Clear the input inhibit if a system unlock was pending or KRI was received
                    if (dsProcessor.isUnlockSysPending() || this.kri_flag) {
                        if (dsProcessor.getInputProcessor() != null 
                                && dsProcessor.getInputProcessor().getOIA() != null) {
                            dsProcessor.getInputProcessor().getOIA().setInputInhibited(0);
                        }
                    }
                    this.kri_flag = false;
                    dsProcessor.setUnlockSysPending(false);
                    notifyKeyboardUnlocked();
                }
                this.kri_flag = false;

            } else {
                // Without contention resolution, unlock the keyboard automatically
                // unless the host sent a read command or auto-unlock is disabled.
                boolean autoSysUnlock = config != null ? config.isAutoSysUnlock() : true;
                if (autoSysUnlock && !dsProcessor.isRcvdRead()) {
                    boolean needsUnlock = false;
                    if (dsProcessor.getInputProcessor() != null) {
                        if (dsProcessor.getInputProcessor().isKeyboardLocked()
                         || (dsProcessor.getInputProcessor().getOIA() != null
                             && dsProcessor.getInputProcessor().getOIA().isXSystem())) {
                            needsUnlock = true;
                        }
                    }

                    if (needsUnlock) {
                        if (dsProcessor.getInputProcessor() != null) {
                            dsProcessor.getInputProcessor().setKeyboardLocked(false);
                            if (dsProcessor.getInputProcessor().getOIA() != null) {
                                dsProcessor.getInputProcessor().getOIA().setInputInhibited(0);
                            }
                        }
                        dsProcessor.setUnlockSysPending(false);
                        notifyKeyboardUnlocked();
                    }
                }
            }
            // SDI, KRI and the read flag apply to one record only and are always cleared here.
            this.sdi_flag = false;
            this.kri_flag = false;
            dsProcessor.setRcvdRead(false);
        }

    }

    /**
     * Processes a buffer that starts with a 5-byte TN3270E header.
     */
    public void processTn3270eHeader(byte[] data) {
        processTN3270ERecord(data, 0, data != null ? data.length : 0);
    }

    // ========== TN3270E Record Processing ==========

    private void processTN3270ERecord(byte[] data) {
        processTN3270ERecord(data, 0, data != null ? data.length : 0);
    }

    /**
     * Parses the TN3270E 5-byte header and dispatches to processors.
     *
     * @param data   array containing at least [offset, offset+5] bytes
     * @param offset start offset of the TN3270E header + payload
     * @param length total bytes from offset to end of payload
     */
    private void processTN3270ERecord(byte[] data, int offset, int length) {
        // Anything under 5 bytes has no complete header and is dropped without a response.
        if (data == null || length < 5) {
            log.warning("TN3270E record too short: " + length);
            return;
        }

        int data_type = data[offset] & 0xFF;
        int request_flag = data[offset + 1] & 0xFF;
        int response_flag = data[offset + 2] & 0xFF;
        // Big-endian 16-bit sequence: bytes 0x01 0x02 give 258.
        int seq_number = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);

        // Update contention resolution flags from header
        this.sdi_flag = (request_flag & 0x01) != 0;
        this.kri_flag = (request_flag & 0x02) != 0;
        if (dsProcessor != null) {
            dsProcessor.setContentionResolution(isContentionResolutionNegotiated());
        }

        log.fine("TN3270E header: type=" + TN3270EConstants.dataTypeName(data_type)
                + " rqf=" + request_flag + " rsf=" + response_flag
                + " seq=" + seq_number);

        this.responseRequired = response_flag;

        // Response flag 2 = always respond, 1 = respond on error; function 2 = RESPONSES
        switch (data_type) {
            case 0: // 3270-DATA
                if (length > 5) {
                    // The first 3270-DATA after UNBOUND, SSCP or NVT erases the screen and
                    // switches to TN3270E 3270 mode.
                    if (connectionState != ConnectionState.CONNECTED_TN3270E) {
                        screenBuffer.erase(false);
                        changeState(ConnectionState.CONNECTED_TN3270E);
                        tn3270eSubmode = TN3270ESubmode.E_3270;
                    }
                    try {
                        dsProcessor.processRecord(data, offset + 5, length - 5, false);
                        notifyScreenUpdate();
                        if (eFuncs[2] && response_flag == 2) {
                            sendTN3270EPositiveResponse(seq_number);
                        }
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error processing 3270 record", e);
                        if (eFuncs[2] && (response_flag == 2 || response_flag == 1)) {
                            sendTN3270ENegativeResponse(seq_number, 2);
                        }
                    }
                } else if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                break;

            case 1: // SCS-DATA
                if (length > 5) {
                    try {
                        processSCSInbound(data, offset + 5, length - 5);
                        if (eFuncs[2] && response_flag == 2) {
                            sendTN3270EPositiveResponse(seq_number);
                        }
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error processing SCS record", e);
                        if (eFuncs[2] && (response_flag == 2 || response_flag == 1)) {
                            sendTN3270ENegativeResponse(seq_number, 2);
                        }
                    }
                } else if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                break;

            case 2: // RESPONSE
                lastRcvSeq = seq_number;
                log.fine("Received response, seq=" + seq_number);
                break;

            case 3: // BIND-IMAGE
                // The full record, header included, is copied, so process_bind indexes the BIND
                // image from offset 5.
                byte[] bindImage = new byte[length];
                System.arraycopy(data, offset, bindImage, 0, length);
                process_bind(bindImage, response_flag, seq_number);
                break;

            case 4: // UNBIND
                // An UNBIND without a reason byte is treated as reason 1.
                int unbindReason = length > 5 ? (data[offset + 5] & 0xFF) : 1;
                process_unbind(unbindReason, response_flag, seq_number);
                break;

            case 5: // NVT-DATA
                if (connectionState != ConnectionState.CONNECTED_E_NVT) {
                    changeState(ConnectionState.CONNECTED_E_NVT);
                    tn3270eSubmode = TN3270ESubmode.E_NVT;
                }
                // Keyboard input is allowed in NVT mode.
                if (dsProcessor != null && dsProcessor.getInputProcessor() != null) {
                    dsProcessor.getInputProcessor().setKeyboardLocked(false);
                }
                if (length > 5) {
                    try {
                        processNVTData(data, offset + 5, length - 5);
                        if (eFuncs[2] && response_flag == 2) {
                            sendTN3270EPositiveResponse(seq_number);
                        }
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error processing NVT record", e);
                        if (eFuncs[2] && (response_flag == 2 || response_flag == 1)) {
                            sendTN3270ENegativeResponse(seq_number, 2);
                        }
                    }
                } else if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                notifyScreenUpdate();
                break;

            case 6: // REQUEST
                log.info("Received DT_REQUEST requestFlag=" + request_flag);

                // RQF bit 0x02: keyboard restore
                if ((request_flag & 0x02) != 0 && dsProcessor != null
                        && dsProcessor.getInputProcessor() != null) {
                    dsProcessor.getInputProcessor().setKeyboardLocked(false);
                }

                // RQF bit 0x04: sound alarm
                if ((request_flag & 0x04) != 0) {
                    for (ScreenUpdateListener listener : screenListeners) {
                        listener.onSoundAlarm();
                    }
                }
                // Respond when RSF == always
                if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                break;

            case 7: // SSCP-LU-DATA
                if (connectionState != ConnectionState.CONNECTED_SSCP) {
                    // Clear the screen before transitioning into SSCP mode.
                    if (connectionState == ConnectionState.CONNECTED_UNBOUND
                            || connectionState == ConnectionState.CONNECTED_E_NVT) {
                        screenBuffer.clear();
                    }
                    changeState(ConnectionState.CONNECTED_SSCP);
                    tn3270eSubmode = TN3270ESubmode.E_SSCP;
                }
                if (length > 5) {
                    try {
                        dsProcessor.processSscpLuData(data, offset + 5, length - 5);
                        notifyScreenUpdate();
                        if (eFuncs[2] && response_flag == 2) {
                            sendTN3270EPositiveResponse(seq_number);
                        }
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error processing SSCP-LU record", e);
                        if (eFuncs[2] && (response_flag == 2 || response_flag == 1)) {
                            sendTN3270ENegativeResponse(seq_number, 2);
                        }
                    }
                } else if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                break;

            case 8:
                if (eFuncs[2] && response_flag == 2) {
                    sendTN3270EPositiveResponse(seq_number);
                }
                break;

            case 9: // BID
                process_BID(response_flag, seq_number);
                break;

            default:
                // A record starting with a plain 3270 command switches the
                // session to plain TN3270 mode instead of being dropped.
                if (data_type == 0xF5 || data_type == 0x7E || data_type == 0xF1 || data_type == 0x6F
                        || data_type == 0x6E || data_type == 0xF2 || data_type == 0xF6 || data_type == 0x0D
                        || (length >= 2 && (data[offset] & 0xFF) == 0x11)) {
                    log.warning("Received plain 3270 command (0x" + Integer.toHexString(data_type)
                            + ") in TN3270E mode — automatically switching to plain TN3270 mode");
                    tn3270eNegotiated = false;
                    changeState(ConnectionState.CONNECTED_3270);

                    // Process the bytes using the plain 3270 path (no TN3270E header).
                    dsProcessor.processRecord(data, offset, length, true);
                    notifyScreenUpdate();
                } else {
                    log.info("Unhandled TN3270E data type: " + data_type);
                }
                break;
        }
    }

    /**
     * Processes SCS (SNA Character String) data received as an inbound TN3270E
     * record (DT_SCS_DATA). Notifies all registered SCS inbound listeners.
     *
     * @param scsData the SCS command and text payload
     */
    public void processSCSInbound(byte[] scsData) {
        if (scsData == null) {
            return;
        }
        processSCSInbound(scsData, 0, scsData.length);
    }

    /**
     * Processes SCS (SNA Character String) data received as an inbound TN3270E
     * record (DT_SCS_DATA). Notifies all registered SCS inbound listeners.
     *
     * @param scsData the SCS command and text payload
     * @param offset  start offset of the payload within scsData
     * @param length  number of bytes to process
     */
    public void processSCSInbound(byte[] scsData, int offset, int length) {
        log.fine("Processing SCS inbound data (" + length + " bytes)");
        // Each listener is isolated, so one throwing does not stop the others.
        // processTN3270ERecord therefore sends no negative response for listener failures.
        for (SCSInboundListener listener : scsListeners) {
            try {
                listener.onSCSDataReceived(scsData, offset, length);
            } catch (Exception e) {
                log.log(Level.WARNING, "Error in SCS inbound listener", e);
            }
        }
    }

    /**
     * Sends a TN3270E response record.
     *
     * @param response response type (0x00 positive, 0x01 negative)
     * @param flag     response or error code
     * @param seq      sequence number to correlate with request
     */
    public void sendTn3270eResponse(byte response, byte flag, int seq) {
        // 6-byte form: header with the positive/negative code in the response flag slot, plus one
        // status byte. The request flag is always 0.
        byte[] res = new byte[6];
        res[0] = 2; // RESPONSE
        res[1] = 0;
        res[2] = response;
        res[3] = (byte) ((seq >> 8) & 0xFF);
        res[4] = (byte) (seq & 0xFF);
        res[5] = flag;
        sendRecord(res);
    }

    public void send_response(short responseType, short responseCode, int seq) {
        // 5-byte form without a status byte. Type and code go into the request and response flag
        // slots.
        byte[] res = new byte[5];
        res[0] = 2; // RESPONSE
        res[1] = (byte) responseType;
        res[2] = (byte) responseCode;
        res[3] = (byte) ((seq >> 8) & 0xFF);
        res[4] = (byte) (seq & 0xFF);
        sendRecord(res);
    }

    /**
     * Sends a TN3270E positive response.
     */
    public void sendTN3270EPositiveResponse(int seqNumber) {
        sendTn3270eResponse((byte) 0, (byte) 0, seqNumber);
    }

    /**
     * Sends a TN3270E negative response.
     */
    public void sendTN3270ENegativeResponse(int seqNumber, int errorCode) {
        sendTn3270eResponse((byte) 1, (byte) (errorCode & 0xFF), seqNumber);
    }

    /**
     * Sends a TN3270E response record carrying two SNA sense bytes.
     *
     * @param seqNumber sequence number to correlate
     * @param senseCode1 major sense code
     * @param senseCode2 minor sense code
     */
    public void sendTN3270ESnaSenseResponse(int seqNumber, int senseCode1, int senseCode2) {
        // Response flag 0x02 with two sense bytes appended, giving a 7-byte record.
        byte[] res = new byte[7];
        res[0] = 2; // RESPONSE
        res[1] = 0;
        res[2] = 0x02;
        res[3] = (byte) ((seqNumber >> 8) & 0xFF);
        res[4] = (byte) (seqNumber & 0xFF);
        res[5] = (byte) (senseCode1 & 0xFF);
        res[6] = (byte) (senseCode2 & 0xFF);
        sendRecord(res);
    }

    /**
     * Sends a 6-byte TN3270E UNBIND record (header + reason).
     */
    public synchronized void sendUnbind(int unbindReason) {
        // Sent only in a bound TN3270E session with a live connection; otherwise nothing goes out.
        if (!tn3270eNegotiated || !tn3270eBound) return;
        if (connection == null || !connection.isConnected()) return;

        try {
            byte[] unbind = new byte[6];
            unbind[0] = 4; // UNBIND
            unbind[1] = 0; // rqf
            unbind[2] = 0; // rsf
            unbind[3] = (byte) ((eXmitSeq >> 8) & 0xFF);
            unbind[4] = (byte) (eXmitSeq & 0xFF);
            unbind[5] = (byte) (unbindReason & 0xFF);

            // Sequence numbers wrap at 16 bits: 0xFFFF goes to 0.
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;

            log.info("Sending TN3270E UNBIND reason=" + TN3270EConstants.unbindReasonName(unbindReason));
            sendRecord(unbind);
            tn3270eBound = false;
        } catch (Exception e) {
            log.log(Level.FINE, "Failed to send TN3270E UNBIND", e);
        }
    }

    /**
     * Sends a Telnet disconnect gracefully by issuing WONT and DONT
     * for negotiated options.
     */
    public synchronized void sendTelnetDisconnect() {
        if (connection == null || !connection.isConnected()) return;

        try {
            // Send UNBIND first if a TN3270E session is bound
            if (tn3270eNegotiated && tn3270eBound) {
                sendUnbind(1);
            }

            // WONT for our options, DONT for the host's options
            if (myOpts[40]) {
                sendCommand(252, 40);
                myOpts[40] = false;
            }
            if (hisOpts[40]) {
                sendCommand(254, 40);
                hisOpts[40] = false;
            }
            for (int opt = 0; opt < 256; opt++) {
                if (myOpts[opt]) {
                    sendCommand(252, opt);
                    myOpts[opt] = false;
                }
                if (hisOpts[opt]) {
                    sendCommand(254, opt);
                    hisOpts[opt] = false;
                }
            }
            log.fine("Sent Telnet option de-negotiation");
        } catch (Exception e) {
            log.log(Level.FINE, "Error sending Telnet de-negotiation", e);
        }
    }

    /**
     * If TN3270E is enabled and agreed on both sides, do nothing.
     * Otherwise, once BINARY and EOR are enabled both ways, switch to 3270 mode.
     */
    private void checkIn3270() {
        // Only the pre-3270 states are re-evaluated. Once in 3270, TN3270E or SSCP, option changes
        // do not move the state back here.
        if (connectionState != ConnectionState.TELNET_PENDING
        && connectionState != ConnectionState.CONNECTED_NVT
        && connectionState != ConnectionState.CONNECTED_NVT_CHAR) {
            return;
        }

        // If TN3270E is enabled and accepted, TN3270E negotiation takes over
        boolean tn3270eEnabled = config.isTn3270eEnabled();
        // When TN3270E is agreed both ways, the state changes through the FUNCTIONS exchange, not
        // through BINARY/EOR.
        if (tn3270eEnabled && myOpts[40] && hisOpts[40]) {
            return;
        }

        // Plain 3270 needs BINARY (0) and EOR (25) agreed in both directions: four flags in all.
        if (!myOpts[0] || !hisOpts[0]) {
            return;
        }
        if (!myOpts[25] || !hisOpts[25]) {
            return;
        }

        // Transition into 3270-mode of TN3270
        log.info("Transitioning to plain TN3270 mode");
        if (connectionState != ConnectionState.CONNECTED_3270) {
            screenBuffer.erase(false);
            changeState(ConnectionState.CONNECTED_3270);
            notifyScreenUpdate();
        }
    }

    // ========== Outbound Data ==========

    /**
     * Sends a Telnet command (IAC {command} {option}).
     */
    private void sendCommand(int command, int option) {
        sendBytes(new byte[]{(byte) 0xFF, (byte) command, (byte) option});
        log.info("SENT " + TelnetConstants.commandName(command) + " " + TelnetConstants.optionName(option));
    }

    /**
     * Sends NAWS (Negotiate About Window Size).
     */
    private void sendNaws() {
        int cols = screenBuffer.getMaxCols();
        int rows = screenBuffer.getMaxRows();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(0xFF); // IAC
        buf.write(250);  // SB
        buf.write(31);   // NAWS
        // Width (2 bytes, big-endian, with IAC doubling for 0xFF)
        writeNawsValue(buf, cols);
        // Height
        writeNawsValue(buf, rows);
        buf.write(0xFF); // IAC
        buf.write(240);  // SE

        sendBytes(buf.toByteArray());
        log.info("SENT SB NAWS " + cols + " " + rows + " SE");
    }

    /**
     * Each 16-bit dimension is sent big-endian with any 0xFF byte doubled. 255 columns is sent as
     * 00 FF FF, and 80 as 00 50.
     */
    private void writeNawsValue(ByteArrayOutputStream buf, int value) {
        int hi = (value >> 8) & 0xFF;
        int lo = value & 0xFF;
        buf.write(hi);
        if (hi == 0xFF) {
            buf.write(0xFF);
        }
        buf.write(lo);
        if (lo == 0xFF) {
            buf.write(0xFF);
        }
    }

    /**
     * Sends a record with IAC EOR terminator.
     *
     * @param data the record data (header + payload)
     */
    public void sendRecord(byte[] data) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 10);

        // Escape any 0xFF bytes in the data
        for (byte b : data) {
            buf.write(b & 0xFF);
            if ((b & 0xFF) == 0xFF) {
                buf.write(0xFF);
            }
        }

        // Terminate with IAC EOR
        buf.write(0xFF);
        buf.write(239);

        sendBytes(buf.toByteArray());
    }

    /**
     * Sends outbound 3270 data, wrapping in TN3270E header if negotiated.
     *
     * @param data the 3270 datastream (commands + orders + data)
     */
    public void send3270Data(byte[] data) {
        // Strip just a single trailing IAC EOR footer if it was already marshaled.
        if (data != null && data.length >= 2) {
            if ((data[data.length - 2] & 0xFF) == 0xFF &&
                (data[data.length - 1] & 0xFF) == 239) {
                byte[] stripped = new byte[data.length - 2];
                System.arraycopy(data, 0, stripped, 0, stripped.length);
                data = stripped;
            }
        }

        // With TN3270E, each outbound record gets a 3270-DATA header with the next transmit
        // sequence number.
        if (tn3270eNegotiated) {
            // Prepend TN3270E 3270-DATA header
            ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 5);
            buf.write(0); // 3270-DATA
            buf.write(0); // rqf
            buf.write(0); // rsf
            buf.write((eXmitSeq >> 8) & 0xFF);
            buf.write(eXmitSeq & 0xFF);
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
            for (byte b : data) {
                buf.write(b & 0xFF);
            }
            sendRecord(buf.toByteArray());
        } else {
            sendRecord(data);
        }
    }

    /**
     * Sends SSCP-LU data wrapped in a TN3270E SSCP_LU_DATA header if negotiated.
     *
     * @param data the SSCP-LU data
     */
    public void sendSscpLuData(byte[] data) {
        // Without TN3270E, SSCP-LU data is not sent at all.
        if (tn3270eNegotiated) {
            // Prepend TN3270E SSCP_LU_DATA header (type 07h)
            ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 5);
            buf.write(7);
            buf.write(0); // rqf
            buf.write(0); // rsf
            buf.write((eXmitSeq >> 8) & 0xFF);
            buf.write(eXmitSeq & 0xFF);
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
            for (byte b : data) {
                buf.write(b & 0xFF);
            }
            sendRecord(buf.toByteArray());
        }
    }

    /**
     * Sends encoded outbound NVT data.
     *
     * <p>When TN3270E is negotiated and the E_NVT state is active, the data 
     * is wrapped in an NVT_DATA record. Otherwise, raw bytes are 
     * transmitted directly over the wire, with optional local echo.</p>
     *
     * @param data outbound bytes
     */
    public void sendNvtData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // NVT output is wrapped in an NVT-DATA record only in the TN3270E NVT submode. Otherwise
        // raw bytes go out, and are echoed locally only if configured.
        if (tn3270eNegotiated
                && (connectionState == ConnectionState.CONNECTED_E_NVT || tn3270eSubmode == TN3270ESubmode.E_NVT)) {
            // Prepend TN3270E NVT_DATA header (type 05h)
            ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 5);
            buf.write(5);
            buf.write(0); // rqf
            buf.write(0); // rsf
            buf.write((eXmitSeq >> 8) & 0xFF);
            buf.write(eXmitSeq & 0xFF);
            eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
            for (byte b : data) {
                buf.write(b & 0xFF);
            }
            sendRecord(buf.toByteArray());
        } else {
            sendBytes(data);
            if (config != null && config.isNvtLocalEcho()) {
                nvtProcessor.processNVTData(data, 0, data.length);
            }
        }
    }

    // ========== NVT Delegation ==========

    public void processNVTData(byte[] data, int offset, int length) {
        nvtProcessor.processNVTData(data, offset, length);
    }

    public int processAnsiEscapeSequence(byte[] data, int offset, int length, int start) {
        return nvtProcessor.processAnsiEscapeSequence(data, offset, length, start);
    }

    public void sendNVTChar(char c) throws IOException {
        nvtProcessor.sendNVTChar(c);
    }

    public void sendNVTString(String s) throws IOException {
        nvtProcessor.sendNVTString(s);
    }

    /**
     * Sends an attention (ATTN) signal.
     *
     *   - TN3270E (bound or in 3270 mode): send Telnet IP
     *   - SSCP: unlock and reset the keyboard locally
     *   - Plain 3270: send PA1 (0x6C), IAC EOR, then IAC BREAK
     *   - Otherwise: send Telnet IP
     */
    public void handleAttn() {
        if (connection == null || !connection.isConnected()) return;

        // IP is used for ATTN when bound or already in TN3270E 3270 mode.
        final boolean tn3270eModeActive =
        tn3270eNegotiated && (tn3270eBound || connectionState == ConnectionState.CONNECTED_TN3270E);

        if (tn3270eModeActive) {
        // Send a single telnet IP.
            sendBytes(new byte[]{(byte)0xFF, (byte)0xF4}); // IAC IP
            log.info("SENT Telnet IP (ATTN)");
        } else if (connectionState == ConnectionState.CONNECTED_SSCP) {
            if (dsProcessor != null && dsProcessor.getInputProcessor() != null) {
                dsProcessor.getInputProcessor().setKeyboardLocked(false);
                dsProcessor.getInputProcessor().reset();
            }
        } else if (connectionState == ConnectionState.CONNECTED_3270) {
        // PA1 AID, IAC EOR, then IAC BREAK.
        sendBytes(new byte[]{(byte)0x6C, (byte)0xFF, (byte)0xEF, (byte)0xFF, (byte)0xF3});
        log.info("SENT TN3270 ATTN (PA1 + IAC BREAK)");
        } else {
            // Fallback: Telnet IP.
            sendBytes(new byte[]{(byte)0xFF, (byte)0xF4});
            log.info("SENT Telnet IP");
        }

    }

    /**
     * Sends a SysReq signal (IAC AO) when TN3270E is negotiated, resets
     * the screen and input state, and toggles between SSCP and 3270 mode.
     */
    public void handleSysReq() {
        if (tn3270eNegotiated) {
            screenBuffer.clear();
            screenBuffer.setCursorAddress(0);
            screenBuffer.markAllChanged();
            if (dsProcessor != null && dsProcessor.getInputProcessor() != null) {
                dsProcessor.getInputProcessor().reset();
            }

            // Switch into E_SSCP, or back to 3270 when already in SSCP and bound
            if (connectionState != ConnectionState.CONNECTED_SSCP) {
                changeState(ConnectionState.CONNECTED_SSCP);
                tn3270eSubmode = TN3270ESubmode.E_SSCP;
            } else if (tn3270eBound) {
                changeState(ConnectionState.CONNECTED_TN3270E);
                tn3270eSubmode = TN3270ESubmode.E_3270;
            }
            // Sent after the switch, so the host's answer finds the new session and screen.
            sendBytes(new byte[]{(byte)0xFF, (byte)0xF5}); // IAC AO
            notifyScreenUpdate();
        }
    }

    /** Alias for {@link #handleSysReq()}. */
    public void processSysReq() {
        handleSysReq();
    }

    /** Alias for {@link #handleAttn()}. */
    public void processAttn() {
        handleAttn();
    }

    // ======================= TN3270E data/record helpers =======================

    /** Return a human-readable name for a TN3270E "op" byte. */
    private static String tn3270eOpName(int op) {
        switch (op) {
            case 0:    return "ASSOCIATE";
            case 1:    return "CONNECT";
            case 2:    return "DEVICE-TYPE";
            case 3:    return "FUNCTIONS";
            case 4:    return "IS";
            case 5:    return "REASON";
            case 6:    return "REJECT";
            case 7:    return "REQUEST";
            case 8:    return "SEND";
            default:   return "OP-" + op;
        }
    }

    /**
     * Sends a bare TN3270E header (without IAC EOR framing) when TN3270E is negotiated.
     * The 5-byte header format: [DATA_TYPE] [REQUEST_FLAG] [RESPONSE_FLAG] [SEQ_HI] [SEQ_LO]
     *
     * @param data_type     TN3270E DATA_TYPE byte
     * @param request_flag  TN3270E REQUEST_FLAG byte
     * @param response_flag TN3270E RESPONSE_FLAG byte
     */
    public void send_TN3270E_header(byte data_type, byte request_flag, byte response_flag) {
        if (!tn3270eNegotiated) {
            return;
        }

        byte[] header = new byte[5];
        header[0] = data_type;
        header[1] = request_flag;
        header[2] = response_flag;
        header[3] = (byte) ((eXmitSeq >> 8) & 0xFF);
        header[4] = (byte) (eXmitSeq & 0xFF);
        // This header is written raw, with no 0xFF doubling and no IAC EOR, yet it still uses up a
        // sequence number.
        eXmitSeq = (eXmitSeq + 1) & 0xFFFF;

        sendBytes(header);
    }

    // ==================== TN3270E / Datastream Helpers ===========================

    /** Converts the buffer to bytes and sends it as 3270 data. */
    public void process_outbound(short[] donebuffer, int offset, int length) {
        if (donebuffer == null || length <= 0) {
            return;
        }
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) {
            // Only the low byte of each short is kept.
            buf[i] = (byte) (donebuffer[offset + i] & 0xFF);
        }
        process_outbound(buf, 0, length);
    }

    /** Sends the outbound 3270 buffer. */
    public void process_outbound(byte[] donebuffer, int offset, int bufflen) {
        if (donebuffer == null || bufflen <= 0) {
            return;
        }
        byte[] eff = new byte[bufflen];
        System.arraycopy(donebuffer, offset, eff, 0, bufflen);
        send3270Data(eff);
    }

    /** Writes an IAC EOR to the network when requested. */
    public void process_EOR(boolean send) {
        if (!send) {
            return;
        }
        sendBytes(new byte[]{(byte) 0xFF, (byte) 0xEF});
    }

    /** Kicks off TN3270E function negotiation if enabled. */
    public void negotiate_functions() {
        if (tn3270eNegotiated) {
            sendTN3270EFunctionsRequest();
        }
    }

    /** Checks whether a TN3270E function is active. */
    public boolean isFunctionNegotiated(int function) {
        // Out-of-range function codes return false instead of throwing.
        return function >= 0 && function < eFuncs.length && eFuncs[function];
    }

    /** Returns whether contention-resolution negotiation is active. */
    public boolean isContentionResolutionNegotiated() {
        // Counts only after TN3270E negotiation finished; the slot alone is not enough.
        return (tn3270eNegotiated) && eFuncs[5];
    }

    /** Returns whether this client will advertise the CONTENTION-RESOLUTION function. */
    public boolean isNegotiateContentionResolution() {
        return negotiateContentionResolution;
    }

    /** Sets whether this client will advertise the CONTENTION-RESOLUTION function. */
    public void setNegotiateContentionResolution(boolean negotiate) {
        this.negotiateContentionResolution = negotiate;
        // Also changes the current function set. onConnected reapplies this flag to slot 5 on
        // every new connection.
        this.eFuncs[5] = negotiate;
    }

    /** Explicitly force or clear contention resolution. */
    public void setContentionResolutionNegotiated(boolean enabled) {
        if (enabled) {
            // Enabling contention resolution also marks TN3270E as negotiated. Inbound records are
            // then parsed with TN3270E headers.
            tn3270eNegotiated = true;
        }
        eFuncs[5] = enabled;
        if (dsProcessor != null) {
            dsProcessor.setContentionResolution(enabled);
        }
    }

    /** Returns the SDI flag from the last TN3270E header. */
    public boolean isSdi_flag() {
        return sdi_flag;
    }

    public void setSdi_flag(boolean sdi_flag) {
        this.sdi_flag = sdi_flag;
    }

    public boolean isKri_flag() {
        return kri_flag;
    }

    public void setKri_flag(boolean kri_flag) {
        this.kri_flag = kri_flag;
    }

    // ==================== Timing / Keep-alive Helpers ===========================

    /** Responds to a timing-mark probe. */
    public void handleTimingMark() {
        sendCommand(252, 6); // WONT TIMING-MARK
    }

    /** Sends the telnet keepalive command. */
    public void handleKeepalive() {
        sendCommand(253, 6); // DO TIMING-MARK
    }

    // ==================== Contention Resolution ==========================

    /** Handles contention resolution management. */
    public void processContentionResolution() {
        if (eFuncs[5]) {
            log.fine("Contention resolution processed");
        }
    }

    // ==================== Session State Validation =========================

    /** Ensures the session is in a coherent state. */
    public boolean validateSessionState() {
        return connectionState != ConnectionState.NOT_CONNECTED;
    }

    // ==================== Event Dispatch Helpers ==========================

    /** Dispatches a Telnet event. */
    public void dispatchTelnetEvent(int eventType, String eventData) {
        // Log the event for debugging
        log.fine("Telnet event: code=" + eventType + " desc=" + eventData);
    }

    /** Does nothing; output is not buffered. */
    public void flushPendingOutput() {
    }

    // ==================== SNA Sense Handling ===============================

    /** Entry point for SNA sense codes received from the host. */
    public void handleSnaSense(int senseByte1, int senseByte2) {
        log.warning(String.format("SNA Sense Code received: 0x%02X 0x%02X", senseByte1, senseByte2));
    }

    // ========== SNA 3270DS conventions ==========
    /**
     * Handles SNA SIGNAL by sounding the alarm on all screen listeners.
     */
    public void handleSnaSignal() {
        for (ScreenUpdateListener listener : screenListeners) {
            listener.onSoundAlarm();
        }
    }

    /**
     * Handles SNA CANCEL. Only logged.
     */
    public void handleSnaCancel() {
        log.fine("SNA Cancel handled");
    }

    /**
     * Handles SNA RQR. Only logged.
     */
    public void handleSnaRqr() {
        log.fine("SNA Recovery on Request (RQR) handled");
    }

    /** Handles SNA STSN. Only logged. */
    public void handleSnaStsn() {
        log.fine("SNA Set and Test Sequence Numbers (STSN) handled");
    }

    /** Processes SNA DFC commands. */
    public void process_DFC(int dfcCode, int request_flag, int seqNumber) {
        log.info("Received SNA DFC command: " + TN3270EConstants.dfcCommandName(dfcCode));
        
        switch (dfcCode) {
            case 1: // CLEAR
                handleSnaClear();
                break;
            case 2: // CANCEL
                handleSnaCancel();
                break;
            case 3: // RQR
                handleSnaRqr();
                break;
            case 4: // STSN
                handleSnaStsn();
                break;
            case 5: // SIGNAL
                handleSnaSignal();
                break;
            default:
                break; 
        }

        // Respond if responses are negotiated and requested.
        if (eFuncs[2] && request_flag == 2) {
            sendTN3270EPositiveResponse(seqNumber);
        }
    }

    /** Handles SNA CLEAR by clearing the screen. */
    public void handleSnaClear() {
        screenBuffer.clear();
        notifyScreenUpdate();
    }

    /** Adds a device name to a pool, at the given position if it is valid, else at the end. */
    public void addDeviceName(String deviceListType, String deviceName, int position) {
        java.util.List<String> list = devicePools.computeIfAbsent(deviceListType, k -> new java.util.ArrayList<>());
        // Positions outside 0..size-1 append instead of throwing.
        if (position >= 0 && position < list.size()) {
            list.add(position, deviceName);
        } else {
            list.add(deviceName);
        }
    }

    /** Removes a device name from a pool by position, or by name if the position is invalid. */
    public void removeDeviceName(String deviceListType, String deviceId, int position) {
        java.util.List<String> list = devicePools.get(deviceListType);
        if (list != null) {
            if (position >= 0 && position < list.size()) {
                list.remove(position);
            } else if (deviceId != null) {
                list.remove(deviceId);
            }
        }
    }

    /** Returns a device name from a pool by index, or null. */
    public String getDeviceName(String deviceListType, int index) {
        java.util.List<String> list = devicePools.get(deviceListType);
        if (list != null && index >= 0 && index < list.size()) {
            return list.get(index);
        }
        return null;
    }

    public java.util.List<String> getDevicePoolList(String deviceType) {
        // Unknown pools give an immutable empty list. Known pools give the live list, so changes
        // through it affect the registry.
        return devicePools.getOrDefault(deviceType, java.util.Collections.emptyList());
    }

    /** Records the response type/code for a pending SNA request. */
    public void setResponse(short respType, short respCode) {
        this.lastRespType = respType;
        this.lastRespCode = respCode;
    }

    /**
     * Sends a TN3270E REQUEST record with the given request flag.
     *
     * @param requestType TN3270E request type
     */
    public void sendRequest(int requestType) {
        if (!tn3270eNegotiated) {
            return;
        }

        // The request type goes into the request-flag byte (offset 1); the data type is REQUEST
        // (6).
        byte[] request = new byte[5];
        request[0] = 6; // REQUEST
        request[1] = (byte) requestType;
        request[2] = 0; // rsf
        request[3] = (byte) ((eXmitSeq >> 8) & 0xFF);
        request[4] = (byte) (eXmitSeq & 0xFF);
        eXmitSeq = (eXmitSeq + 1) & 0xFFFF;

        sendRecord(request);
    }

    /**
     * Logs a status message.
     *
     * @param statusCode the status code to display
     * @param statusStr  the status message string
     */
    public void statusDisplay(int statusCode, String statusStr) {
        log.info("[HoD Status " + statusCode + "] " + (statusStr != null ? statusStr : ""));
    }

    /**
     * Checks if the session is bound (BIND-IMAGE received) or in plain 3270 mode.
     */
    public boolean checkSessionBound() {
        return tn3270eBound || connectionState == ConnectionState.CONNECTED_3270;
    }

    /**
     * Checks if a TN3270E session is currently bound via BIND-IMAGE.
     */
    public boolean isTn3270eBound() {
        return tn3270eBound;
    }

    /**
     * Resets negotiation state for re-negotiation.
     */
    public void resetNegotiationState() {
        // Unlike resetSessionState, this leaves the sequence numbers, the state machine and the
        // framing buffers unchanged.
        tn3270eNegotiated = false;
        tn3270eDeviceTypeSent = false;
        tn3270eBound = false;
        ttypeIndex = 0;
        luIndex = 0;
        Arrays.fill(myOpts, false);
        Arrays.fill(hisOpts, false);
        Arrays.fill(eFuncs, false);
    }

    /* ===================== TN3270E Message Processors ===================== */

    /**
     * Handles a BIND-IMAGE record (TN3270E data type 0x03).
     *
     * <p>Reads the screen size from the BIND image, sets the alternate screen
     * dimensions, erases the screen and enters TN3270E 3270 mode.</p>
     *
     * <p>After parsing, sends a positive response if RESPONSES was negotiated and
     * the RSF indicates a response is needed.</p>
     */
    public void process_bind(byte[] data, int rsf, int seq_number) {
        // Mark the TN3270E session as bound
        tn3270eBound = true;

        // data holds the 5-byte TN3270E header followed by the BIND image
        int imageLen = data.length - 5;
        StringBuilder hex = new StringBuilder();
        for (int i = 5; i < data.length && i < 45; i++) {
            hex.append(String.format("%02x ", data[i] & 0xFF));
        }
        log.info("Received BIND image (" + imageLen + " bytes) responseFlag=" + rsf
                + " raw: " + hex.toString().trim());

        // Screen size: default rows/cols at data[25..26], alternate at data[27..28],
        // size code at data[29].
        if (imageLen > 24) {
            int ssize = data[29] & 0xFF;
            int defRows = data[25] & 0xFF;
            int defCols = data[26] & 0xFF;
            int altRows, altCols;

            switch (ssize) {
                // Codes 0x00 and 0x02 force 24x80 for both the default and the alternate size.
                case 0x00:
                case 0x02:
                    defRows = 24;
                    defCols = 80;
                    altRows = 24;
                    altCols = 80;
                    break;
                // Code 0x03 keeps 24x80 as the default. The alternate size comes from the dynamic
                // config or the screen maximum.
                case 0x03:
                    defRows = 24;
                    defCols = 80;
                    altRows = config.isDynamicModel() ? config.getDynamicRows() : screenBuffer.getMaxRows();
                    altCols = config.isDynamicModel() ? config.getDynamicCols() : screenBuffer.getMaxCols();
                    break;
                // Code 0x7E uses the BIND's default size bytes for the alternate size as well.
                case 0x7E:
                    altRows = defRows;
                    altCols = defCols;
                    break;
                // Code 0x7F takes the alternate size from data[27] and data[28].
                case 0x7F:
                    altRows = data[27] & 0xFF;
                    altCols = data[28] & 0xFF;
                    break;
                default:
                    // Use configured dynamic model dimensions or the screen maximum.
                    altRows = config.isDynamicModel() ? config.getDynamicRows() : screenBuffer.getMaxRows();
                    altCols = config.isDynamicModel() ? config.getDynamicCols() : screenBuffer.getMaxCols();
                    break;
            }

            log.info("BIND SSIZE=0x" + String.format("%02x", ssize)
                    + " default=" + defRows + "x" + defCols
                    + " alt=" + altRows + "x" + altCols);

            // A zero row or column count leaves the alternate size unchanged.
            if (altRows > 0 && altCols > 0) {
                screenBuffer.setAlternateDimensions(altRows, altCols);
            }
        }

        // Clear the screen buffer and notify the UI.
        screenBuffer.erase(false);

        // Transition to TN3270E mode
        changeState(ConnectionState.CONNECTED_TN3270E);
        tn3270eSubmode = TN3270ESubmode.E_3270;
        statusDisplay(652, "Session bound");

        notifyScreenUpdate();

        // Send positive response if required
        if (eFuncs[2] && rsf == 2) {
            sendTN3270EPositiveResponse(seq_number);
        }
    }

    /**
     * Handles an UNBIND record (TN3270E data type 0x04).
     *
     * <p>Restores the default screen geometry, clears the screen, sends a
     * positive response if required and returns to the UNBOUND state.</p>
     */
    public void process_unbind(int reason, int rsf, int seq_number) {
        log.info("Received UNBIND reason="
        + TN3270EConstants.unbindReasonName(reason) + " responseFlag=" + rsf);

        // Mark session as unbound
        tn3270eBound = false;

        // Restore default screen geometry
        screenBuffer.setAlternateDimensions(
        screenBuffer.getMaxRows(), screenBuffer.getMaxCols());
        screenBuffer.clear();

        // Send positive response if required.
        if (eFuncs[2] && rsf == 2) {
            sendTN3270EPositiveResponse(seq_number);
        }

        // Transition back to UNBOUND state
        changeState(ConnectionState.CONNECTED_UNBOUND);
        tn3270eSubmode = TN3270ESubmode.UNBOUND;
        statusDisplay(655,
        "Session unbound: " + TN3270EConstants.unbindReasonName(reason));

        notifyScreenUpdate();
    }

    /**
     * Handles a BID record (TN3270E data type 0x09) by acknowledging it
     * when a response is required.
     */
    public void process_BID(int rsf, int seq_number) {
        log.info("Received BID contention request");

        // Send positive response if required
        if (eFuncs[2] && rsf == 2) {
            sendTN3270EPositiveResponse(seq_number);
        }
    }

    /**
     * Notifies all registered screen update listeners that the keyboard
     * has been unlocked. Listener exceptions are ignored.
     */
    public void notifyKeyboardUnlocked() {
        for (ScreenUpdateListener listener : screenListeners) {
            try {
                listener.onKeyboardUnlocked();
            } catch (Exception ignored) {
            }
        }
    }

    // ========== Internal Helpers ==========

    /**
     * Sends bytes to the server via the transport connection.
     */
    private void sendBytes(byte[] data) {
        if (connection == null) {
            return;
        }
        try {
            connection.sendRaw(data);
        } catch (IOException e) {
            log.log(Level.WARNING, "Send error", e);
            onError("Send error: " + e.getMessage());
        }
    }

    /**
     * Changes the connection state and notifies listeners.
     */
    private void changeState(ConnectionState newState) {
        ConnectionState oldState = this.connectionState;
        // Setting the same state is a no-op and fires no listener events.
        if (oldState == newState) {
            return;
        }

        this.connectionState = newState;
        log.info("State: " + oldState + " -> " + newState);

        // Listeners run synchronously on the calling thread in registration order. An exception
        // stops the remaining listeners and propagates to the caller.
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionStateChanged(oldState, newState);
        }
    }

    /**
     * Set the connection state directly.
     *
     * @param newState the new connection state
     */
    public void setConnectionState(ConnectionState newState) {
        changeState(newState);
    }

    /**
     * Called when the transport connection is lost (normal disconnect).
     */
    public void onDisconnect() {
        onDisconnect(false);
    }

    /**
     * Called when the transport connection is lost, with a flag indicating
     * whether the disconnect was unexpected (network error, etc.).
     *
     * @param unexpected true if the disconnect was not requested by the client
     */
    public void onDisconnect(boolean unexpected) {
        if (unexpected && config != null && config.isAutoReconnect()) {
            log.info("Unexpected connection loss — transitioning to RECONNECTING");
            changeState(ConnectionState.RECONNECTING);
        } else {
            changeState(ConnectionState.NOT_CONNECTED);
        }
    }

    /**
     * Clears per-connection Telnet/TN3270E state before a reconnect establishes
     * a new negotiation sequence.
     */
    public synchronized void resetSessionState() {
        // Also clears sbbuf and the transmit sequence, so a reconnect starts negotiation from
        // scratch. sbDiscardMode is not cleared here; onConnected clears it.
        state = TNS_DATA;

        Arrays.fill(myOpts, false);
        Arrays.fill(hisOpts, false);

        recordDiscardMode = false;
        ibuf.reset();
        sbbuf.reset();

        tn3270eNegotiated = false;
        tn3270eSubmode = TN3270ESubmode.UNBOUND;
        tn3270eBound = false;
        Arrays.fill(eFuncs, false);
        eXmitSeq = 0;
        lastRcvSeq = 0;
        lastRespType = 0;
        lastRespCode = 0;
        responseRequired = 0;
        deferredWillTtype = false;
        tn3270eDeviceTypeSent = false;
        ttypeIndex = 0;
        luIndex = 0;

        connectedLu = null;
        connectedType = null;
        sdi_flag = false;
        kri_flag = false;
    }

    /**
     * Called when a transport-level error occurs.
     */
    public void onError(String errorMessage) {
        log.warning("Error: " + errorMessage);
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionError(errorMessage);
        }
    }

    /**
     * Notifies the screen buffer and all screen update listeners that the
     * screen has been updated.
     */
    public void notifyScreenUpdate() {
        if (screenBuffer != null) {
            screenBuffer.notifyScreenUpdate();
        }
        for (ScreenUpdateListener listener : screenListeners) {
            listener.onScreenUpdated();
        }
    }

    // ========== Accessors for testing and state inspection ==========

    public boolean isTn3270eNegotiated() { return tn3270eNegotiated; }
    public void setTn3270eNegotiated(boolean tn3270eNegotiated) {
        this.tn3270eNegotiated = tn3270eNegotiated;
    }
    public String getConnectedLu() { return connectedLu; }
    public String getConnectedType() { return connectedType; }
    public TN3270ESubmode getTn3270eSubmode() { return tn3270eSubmode; }
}
