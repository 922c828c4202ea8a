package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.telnet.TelnetConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transport of a 3287 printer session: a TN3270E connection (RFC 2355) that asks for a
 * printer device type (IBM-3287-1 by default) with CONNECT to the printer LU or ASSOCIATE with
 * a display LU, then hands each SCS-DATA record (LU type 1) or 3270-DATA record (LU type 3) to
 * {@link DS3270P}, ends the job on PRINT-EOJ or UNBIND, and answers the host's response
 * requests. A host without TN3270E is served as a plain TN3270 printer (3270 data stream).
 *
 * <p>The socket, TLS and reader thread are those of the display sessions
 * ({@link TelnetConnection}); the negotiation is the printer's own, because the display state
 * machine has no printer routing, no ASSOCIATE and no end-of-job handling.</p>
 */
public class Telnet3270EP {

    private static final Logger log = Logger.getLogger(Telnet3270EP.class.getName());

    /** Receives the session's status codes ({@code PrinterConstants.STATUS_*}). */
    public interface StatusListener {
        /**
         * @param statusCode one of the {@code PrinterConstants.STATUS_*} codes
         * @param message    the status in words
         */
        void statusChanged(int statusCode, String message);
    }

    // Telnet commands and options
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251;
    private static final int SB = 250, SE = 240, EOR = 239;
    private static final int OPT_BINARY = 0, OPT_SGA = 3, OPT_TIMING_MARK = 6, OPT_TTYPE = 24;
    private static final int OPT_EOR = 25, OPT_TN3270E = 40;

    // TN3270E sub-negotiation codes
    private static final int TN_ASSOCIATE = 0, TN_CONNECT = 1, TN_DEVICE_TYPE = 2, TN_FUNCTIONS = 3;
    private static final int TN_IS = 4, TN_REASON = 5, TN_REJECT = 6, TN_REQUEST = 7, TN_SEND = 8;

    // TN3270E functions asked for: BIND-IMAGE, DATA-STREAM-CTL, RESPONSES, SCS-CTL-CODES
    private static final int FN_BIND_IMAGE = 0, FN_DATA_STREAM_CTL = 1, FN_RESPONSES = 2, FN_SCS_CTL_CODES = 3;

    // TN3270E record data types
    private static final int DT_3270_DATA = 0, DT_SCS_DATA = 1, DT_RESPONSE = 2, DT_BIND_IMAGE = 3;
    private static final int DT_UNBIND = 4, DT_PRINT_EOJ = 8;

    // Parser states
    private static final int S_DATA = 0, S_IAC = 1, S_OPT = 2, S_SB = 3, S_SB_IAC = 4;

    private final PrinterConfig config;
    private final DS3270P ds;
    private volatile TelnetConnection connection;
    private volatile StatusListener statusListener;

    /**
     * These parser fields are used by the reader thread through feedByte. They are also reset by
     * resetSession before a new connection is opened.
     */
    private int state = S_DATA;
    private int verb;
    private final ByteArrayOutputStream sb = new ByteArrayOutputStream();
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private boolean discardRecord;
    /**
     * Indexed by the option byte, so every value from 0 to 255 fits.
     */
    private final boolean[] myOpts = new boolean[256];
    private final boolean[] hisOpts = new boolean[256];
    /**
     * One flag per TN3270E function code. Codes of 8 and above are never stored.
     */
    private final boolean[] functions = new boolean[8];
    private volatile boolean tn3270e;
    /**
     * Cleared under this object's lock by cancelJob and finishJob.
     */
    private boolean jobOpen;
    /** Set by {@link #cancelJob()}: the job's further records are refused up to its end. */
    private volatile boolean cancelled;
    private volatile boolean userDisconnect;
    private volatile String lastError;
    private volatile short activeLuType = PrinterConstants.LU_TYPE_UNKNOWN;
    private volatile String connectedType;
    private volatile String connectedLu;

    /**
     * Creates a printer session transport.
     *
     * @param config the printer settings (host, port, TLS, device type, LU names)
     * @param ds     the print data-stream handler fed with the host's records; null builds one
     *               from the config
     */
    public Telnet3270EP(PrinterConfig config, DS3270P ds) {
        this.config = config != null ? config : new PrinterConfig();
        this.ds = ds != null ? ds : new DS3270P(this.config);
        // A handler that is already bound to a transport keeps it.
        if (this.ds.getTelnet() == null) {
            this.ds.setTelnet(this);
        }
    }

    /** Sets the listener told about status changes, or null. */
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /** Returns the data-stream handler the records go to. */
    public DS3270P getDS3270P() {
        return ds;
    }

    /**
     * Returns the LU type of the session: from the BIND image, else from the last record's
     * data type ({@code PrinterConstants.LU_TYPE_*}).
     */
    public short getActiveLuType() {
        return activeLuType;
    }

    /** Returns the device type the host confirmed, or null before that. */
    public String getConnectedType() {
        return connectedType;
    }

    /** Returns the printer LU the host connected, or null before that. */
    public String getConnectedLu() {
        return connectedLu;
    }

    /** Returns whether the connection is open. */
    public boolean isConnected() {
        TelnetConnection c = connection;
        return c != null && c.isConnected();
    }

    /** Returns whether the host agreed the printer session (device type and functions). */
    public boolean isReady() {
        return isConnected() && tn3270e;
    }

    // ==================== Connect / disconnect ====================

    /**
     * Opens the connection; negotiation then runs on the reader thread and is reported
     * through the status listener.
     *
     * @throws IOException when the host cannot be reached
     */
    public synchronized void connect() throws IOException {
        if (isConnected()) {
            return;
        }
        // Clears options, functions, job and error state left by an earlier connection, so none of
        // it carries over.
        resetSession();
        status(PrinterConstants.STATUS_CONNECTING, "Connecting to " + config.getHost() + ":" + config.getPort());
        // The display model only configures the shared connection. The TTYPE and TN3270E replies
        // of this class send deviceType().
        ConnectionConfig cc = new ConnectionConfig(config.getHost(), config.getPort(),
                TerminalModel.IBM_3279_2, config.isUseTls());
        cc.setTlsVerifyCert(config.isTlsVerifyCert());
        cc.setCertificateVerifier(config.getCertificateVerifier());
        cc.setSslProtocol(config.getSslProtocol());
        TelnetConnection c = new TelnetConnection(cc, new Receiver());
        connection = c;
        c.connect();
        if (config.isUseTls()) {
            status(PrinterConstants.STATUS_SECURITY, "TLS session established");
        }
        status(PrinterConstants.STATUS_NEGOTIATING, "Negotiating printer session");
    }

    /**
     * Closes the connection; data already received is printed first.
     */
    public void disconnect() {
        // Set before closing, so onDisconnect skips its own job end and status, and only one
        // DISCONNECTED is reported.
        userDisconnect = true;
        TelnetConnection c = connection;
        // Cleared first, so send() drops anything the reader thread still tries to write.
        connection = null;
        if (c != null) {
            c.disconnect();
        }
        // Runs after the close, so data already received is still printed and the open job ends.
        finishJob();
        status(PrinterConstants.STATUS_DISCONNECTED, "Disconnected");
    }

    private void resetSession() {
        state = S_DATA;
        sb.reset();
        record.reset();
        discardRecord = false;
        Arrays.fill(myOpts, false);
        Arrays.fill(hisOpts, false);
        Arrays.fill(functions, false);
        tn3270e = false;
        jobOpen = false;
        cancelled = false;
        userDisconnect = false;
        lastError = null;
        activeLuType = PrinterConstants.LU_TYPE_UNKNOWN;
        connectedType = null;
        connectedLu = null;
    }

    /** What the reader thread of the connection reports to. */
    private final class Receiver implements TelnetConnection.Receiver {
        @Override
        public void feedBytes(byte[] data, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                feedByte(data[i] & 0xFF);
            }
        }

        @Override
        public void endOfNetworkData() {
        }

        @Override
        public void onDisconnect(boolean unexpected) {
            if (userDisconnect) {
                return;
            }
            finishJob();
            // A reason reported through onError takes priority over the generic wording.
            String why = lastError != null ? lastError
                    : unexpected ? "Connection closed by host" : "Connection failed";
            status(PrinterConstants.STATUS_DISCONNECTED, why);
        }

        @Override
        public void onError(String message) {
            lastError = message;
            log.warning("Printer session: " + message);
        }
    }

    // ==================== Telnet parsing ====================

    private void feedByte(int b) {
        switch (state) {
            case S_DATA:
                if (b == IAC) {
                    state = S_IAC;
                } else {
                    recordByte(b);
                }
                break;
            case S_IAC:
                state = S_DATA;
                // IAC IAC is an escaped 0xFF data byte.
                if (b == IAC) {
                    recordByte(b);
                } else if (b >= WILL && b <= DONT) {
                    verb = b;
                    state = S_OPT;
                } else if (b == SB) {
                    sb.reset();
                    state = S_SB;
                } else if (b == EOR) {
                    // IAC EOR ends a record. Other two-byte commands are ignored.
                    endOfRecord();
                }
                break;
            case S_OPT:
                option(verb, b);
                state = S_DATA;
                break;
            case S_SB:
                if (b == IAC) {
                    state = S_SB_IAC;
                } else if (sb.size() < 8192) {
                    sb.write(b);
                }
                break;
            case S_SB_IAC:
                if (b == SE) {
                    state = S_DATA;
                    subNegotiation(sb.toByteArray());
                } else if (b == IAC) {
                    sb.write(b);
                    state = S_SB;
                } else {
                    // IAC followed by any byte other than SE or IAC abandons the sub-negotiation
                    // unprocessed.
                    state = S_DATA;
                }
                break;
            default:
                state = S_DATA;
                break;
        }
    }

    private void recordByte(int b) {
        if (discardRecord) {
            return;
        }
        if (record.size() >= config.getMaxFramingBufferSize()) {
            // An oversized record is dropped whole up to its EOR rather than printed in part.
            log.warning("Printer record exceeds " + config.getMaxFramingBufferSize() + " bytes; discarded");
            record.reset();
            discardRecord = true;
            return;
        }
        record.write(b);
    }

    private void option(int cmd, int opt) {
        // Terminal type is offered only in answer to DO, so a host WILL TTYPE is refused.
        boolean supported = opt == OPT_BINARY || opt == OPT_SGA || opt == OPT_EOR || opt == OPT_TN3270E
                || (cmd == DO && opt == OPT_TTYPE);
        switch (cmd) {
            case WILL:
                // Only a change of state is acknowledged, so a repeated WILL gets no second DO and
                // no negotiation loop starts.
                if (supported && !hisOpts[opt]) {
                    hisOpts[opt] = true;
                    sendCommand(DO, opt);
                } else if (!supported) {
                    sendCommand(DONT, opt);
                }
                break;
            case DO:
                if (opt == OPT_TIMING_MARK) {
                    // Every DO TIMING-MARK is answered and never recorded, so each one gets its
                    // own reply.
                    sendCommand(WILL, opt);
                } else if (supported && !myOpts[opt]) {
                    myOpts[opt] = true;
                    sendCommand(WILL, opt);
                } else if (!supported) {
                    sendCommand(WONT, opt);
                }
                break;
            case WONT:
                if (hisOpts[opt]) {
                    hisOpts[opt] = false;
                    sendCommand(DONT, opt);
                }
                break;
            default: // DONT
                if (myOpts[opt]) {
                    myOpts[opt] = false;
                    sendCommand(WONT, opt);
                }
                break;
        }
        // Losing TN3270E in either direction falls back to plain TN3270. Records are then treated
        // as bare 3270 data.
        if (opt == OPT_TN3270E && (cmd == WONT || cmd == DONT)) {
            tn3270e = false;
        }
    }

    private void subNegotiation(byte[] d) {
        // Needs at least the option byte and its command byte.
        if (d.length < 2) {
            return;
        }
        int opt = d[0] & 0xFF;
        // SEND is 1 and the reply uses IS, 0. Example: device type IBM-3287-1 with printer LU PRT1
        // answers "IBM-3287-1@PRT1".
        if (opt == OPT_TTYPE && (d[1] & 0xFF) == 1) { // SEND
            // Plain TN3270 names the printer LU in the TYPE@LU form.
            String lu = config.getPrinterLuName();
            String type = deviceType() + (lu != null && !lu.isBlank() ? "@" + lu.trim() : "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(IAC);
            out.write(SB);
            out.write(OPT_TTYPE);
            out.write(0); // IS
            // US_ASCII encoding turns characters outside ASCII into '?'.
            out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
            out.write(IAC);
            out.write(SE);
            send(out.toByteArray());
        } else if (opt == OPT_TN3270E) {
            tn3270eSubNegotiation(d);
        }
    }

    private void tn3270eSubNegotiation(byte[] d) {
        int op = d[1] & 0xFF;
        // -1 when no third byte is present, so no branch below matches.
        int sub = d.length > 2 ? d[2] & 0xFF : -1;
        if (op == TN_SEND && sub == TN_DEVICE_TYPE) {
            sendDeviceTypeRequest();
        } else if (op == TN_DEVICE_TYPE && sub == TN_IS) {
            int i = 3;
            StringBuilder type = new StringBuilder();
            // The device type runs up to the CONNECT byte, and the LU name follows it. Without a
            // CONNECT byte, connectedLu stays null.
            while (i < d.length && (d[i] & 0xFF) != TN_CONNECT) {
                type.append((char) (d[i++] & 0xFF));
            }
            connectedType = type.toString();
            connectedLu = i < d.length ? new String(d, i + 1, d.length - i - 1, StandardCharsets.US_ASCII) : null;
            log.info("Printer device type " + connectedType + " CONNECT " + connectedLu);
            // Requests function codes 0 to 3.
            sendFunctions(TN_REQUEST, new boolean[]{true, true, true, true, false, false, false, false});
        } else if (op == TN_DEVICE_TYPE && sub == TN_REJECT) {
            // A reason code is read only when REASON follows REJECT. Otherwise it is -1.
            int reason = d.length > 4 && (d[3] & 0xFF) == TN_REASON ? d[4] & 0xFF : -1;
            String msg = "Printer device type or LU rejected by host (reason " + reason + ")";
            lastError = msg;
            status(PrinterConstants.STATUS_BIND_ERROR, msg);
            TelnetConnection c = connection;
            // When the connection is already gone, for example after disconnect(), nothing more is
            // reported.
            if (c != null) {
                // No other device type would print here; the session ends instead.
                c.disconnect();
                finishJob();
                status(PrinterConstants.STATUS_DISCONNECTED, msg);
            }
        } else if (op == TN_FUNCTIONS && (sub == TN_REQUEST || sub == TN_IS)) {
            // Function codes of 8 and above in the list are ignored.
            boolean[] offered = new boolean[functions.length];
            for (int i = 3; i < d.length; i++) {
                int f = d[i] & 0xFF;
                if (f < offered.length) {
                    offered[f] = true;
                }
            }
            for (int f = 0; f < functions.length; f++) {
                // The agreed set is the functions the host listed and this class supports.
                functions[f] = offered[f] && (f == FN_BIND_IMAGE || f == FN_DATA_STREAM_CTL
                        || f == FN_RESPONSES || f == FN_SCS_CTL_CODES);
            }
            // A host REQUEST is answered with IS and the agreed set. A host IS accepts the request
            // already sent, so it gets no reply.
            if (sub == TN_REQUEST) {
                sendFunctions(TN_IS, functions);
            }
            tn3270e = true;
            status(PrinterConstants.STATUS_CONNECTED, "Connected as " + connectedType
                    + (connectedLu != null ? " (" + connectedLu + ")" : ""));
            status(PrinterConstants.STATUS_PRINTER_READY, "Printer ready");
        }
    }

    private String deviceType() {
        String t = config.getDeviceType();
        // A null or blank configured type falls back to IBM-3287-1.
        return t != null && !t.isBlank() ? t.trim() : PrinterConstants.DEV_IBM_3287_1;
    }

    private void sendDeviceTypeRequest() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(IAC);
        out.write(SB);
        out.write(OPT_TN3270E);
        out.write(TN_DEVICE_TYPE);
        out.write(TN_REQUEST);
        out.writeBytes(deviceType().getBytes(StandardCharsets.US_ASCII));
        String lu = config.getPrinterLuName();
        String display = config.getAssociatedDisplayLuName();
        // A named printer LU is connected directly; otherwise the host picks the printer that
        // belongs to the display LU.
        if (lu != null && !lu.isBlank()) {
            out.write(TN_CONNECT);
            out.writeBytes(lu.trim().getBytes(StandardCharsets.US_ASCII));
        } else if (display != null && !display.isBlank()) {
            out.write(TN_ASSOCIATE);
            out.writeBytes(display.trim().getBytes(StandardCharsets.US_ASCII));
        }
        out.write(IAC);
        out.write(SE);
        send(out.toByteArray());
    }

    private void sendFunctions(int op, boolean[] set) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(IAC);
        out.write(SB);
        out.write(OPT_TN3270E);
        out.write(TN_FUNCTIONS);
        out.write(op);
        for (int f = 0; f < set.length; f++) {
            if (set[f]) {
                out.write(f);
            }
        }
        out.write(IAC);
        out.write(SE);
        send(out.toByteArray());
    }

    // ==================== Records ====================

    private void endOfRecord() {
        byte[] rec = record.toByteArray();
        // The discard flag is read and cleared before the early return, so the next record starts
        // clean even after a dropped one.
        boolean dropped = discardRecord;
        record.reset();
        discardRecord = false;
        // An empty record gets no print call and no response.
        if (dropped || rec.length == 0) {
            return;
        }
        if (!tn3270e) {
            // Plain TN3270 printers (LU type 3) get bare 3270 data-stream records.
            print(rec, 0, rec.length, PrinterConstants.LU_TYPE_3_DS);
            return;
        }
        // The 5-byte TN3270E header holds data type, request flag, response flag and a big-endian
        // sequence number. Example: bytes 0x01 0x2C give sequence 300.
        if (rec.length < 5) {
            log.warning("TN3270E printer record too short: " + rec.length);
            return;
        }
        int type = rec[0] & 0xFF;
        int rsf = rec[2] & 0xFF;
        int seq = ((rec[3] & 0xFF) << 8) | (rec[4] & 0xFF);
        boolean ok = true;
        switch (type) {
            case DT_3270_DATA:
                // While a job is cancelled, data records are not printed and count as failed. This
                // brings a negative response when the host asked for one.
                ok = !cancelled && print(rec, 5, rec.length - 5, PrinterConstants.LU_TYPE_3_DS);
                break;
            case DT_SCS_DATA:
                ok = !cancelled && print(rec, 5, rec.length - 5, PrinterConstants.LU_TYPE_1_SCS);
                break;
            case DT_BIND_IMAGE:
                // The LU type is byte 14 of the BIND request unit.
                if (rec.length > 5 + 14) {
                    setLuType((short) (rec[5 + 14] & 0xFF));
                }
                status(PrinterConstants.STATUS_CONNECTED, "Session bound (LU type " + activeLuType + ")");
                break;
            case DT_UNBIND:
                // End of job and unbind both end the cancellation, so the next job prints.
                cancelled = false;
                finishJob();
                status(PrinterConstants.STATUS_PRINTER_READY, "Session unbound");
                break;
            case DT_PRINT_EOJ:
                cancelled = false;
                finishJob();
                break;
            case DT_RESPONSE:
                // A response from the host is never answered.
                return;
            default:
                log.fine("Printer session ignores TN3270E record type " + type);
                break;
        }
        // A response flag of 2 always asks for a response. A flag of 1 asks only on failure, and 0
        // never does. The sequence number is echoed back in two bytes, for example 300 as 0x01,
        // 0x2C.
        if (functions[FN_RESPONSES] && (rsf == 2 || (rsf == 1 && !ok))) {
            // 0x00 positive with DEVICE-END, 0x01 negative with OPERATION-CHECK.
            sendRecord(new byte[]{DT_RESPONSE, 0, (byte) (ok ? 0 : 1),
                    (byte) (seq >> 8), (byte) seq, (byte) (ok ? 0 : 2)});
        }
    }

    /** Hands print data to the data-stream handler; returns false when it failed. */
    private boolean print(byte[] data, int offset, int length, short luType) {
        // An empty payload counts as success and opens no job.
        if (length <= 0) {
            return true;
        }
        // The record's data type says which stream it carries; DS3270P's end-of-record and
        // end-of-job handling read the type back, so it is kept in step.
        setLuType(luType);
        // PRINTING is reported once, at a job's first data record.
        if (!jobOpen) {
            jobOpen = true;
            status(PrinterConstants.STATUS_PRINTING, "Printing");
        }
        try {
            if (luType == PrinterConstants.LU_TYPE_3_DS) {
                ds.receiveDataLU3(data, offset, length);
            } else {
                ds.receiveDataLU1(data, offset, length);
            }
            // Each host record ends one record for the handler.
            ds.endOfRecord();
            return true;
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Error printing host data", e);
            status(PrinterConstants.STATUS_PRINTER_ERROR, "Print error: " + e.getMessage());
            return false;
        }
    }

    private void setLuType(short luType) {
        activeLuType = luType;
        ds.setActiveLuType(luType);
    }

    /**
     * Cancels the print job in progress: the 3270 page not yet printed is dropped, and the job's
     * further records, up to its end of job, are refused with a negative response so the host
     * stops sending them.
     *
     * @return whether a job was in progress
     */
    public boolean cancelJob() {
        // Shares this object's lock with finishJob. The status below is reported after the lock is
        // released.
        synchronized (this) {
            if (!jobOpen) {
                return false;
            }
            // Cleared, so a later finishJob does not call endOfFile for the cancelled job.
            jobOpen = false;
            cancelled = true;
            PrintPS3270 page = ds.getPrintPS();
            if (page != null) {
                page.cancelAutoFlush();
                page.erasePrintBuffer();
            }
        }
        status(PrinterConstants.STATUS_JOB_COMPLETE, "Print job cancelled");
        return true;
    }

    /** Ends the job in progress, if any (end of job, unbind or disconnect). */
    private synchronized void finishJob() {
        // A second call, such as disconnect after PRINT-EOJ, does nothing.
        if (!jobOpen) {
            return;
        }
        jobOpen = false;
        try {
            ds.endOfFile();
            status(PrinterConstants.STATUS_JOB_COMPLETE, "Print job complete");
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Error ending print job", e);
            status(PrinterConstants.STATUS_PRINTER_ERROR, "Print error: " + e.getMessage());
        }
    }

    // ==================== Output ====================

    private void sendCommand(int cmd, int opt) {
        send(new byte[]{(byte) IAC, (byte) cmd, (byte) opt});
    }

    private void sendRecord(byte[] rec) {
        // The extra room covers the trailing IAC EOR. A larger count of doubled bytes makes the
        // buffer grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(rec.length + 4);
        for (byte b : rec) {
            out.write(b);
            // A 0xFF data byte is doubled, so the host does not read it as a Telnet command.
            if ((b & 0xFF) == IAC) {
                out.write(IAC);
            }
        }
        out.write(IAC);
        out.write(EOR);
        send(out.toByteArray());
    }

    private void send(byte[] data) {
        TelnetConnection c = connection;
        // Once disconnected, output is dropped silently.
        if (c == null) {
            return;
        }
        try {
            c.sendRaw(data);
        } catch (IOException e) {
            log.fine("Printer session send failed: " + e.getMessage());
        }
    }

    private void status(int code, String message) {
        log.info("[Printer status " + code + "] " + message);
        StatusListener l = statusListener;
        if (l != null) {
            try {
                l.statusChanged(code, message);
            } catch (RuntimeException e) {
                log.log(Level.FINE, "Status listener failed", e);
            }
        }
    }
}
