// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: the telnet layer of one connection (RFC 854/855 commands and options, RFC 885 EOR
// records, the RFC 2355 TN3270E header), turning the byte stream into events and logging both ways.
package tn3270host;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** One telnet connection: reads events, answers what only the telnet layer cares about, sends. */
final class TelnetChannel {

    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int IP = 244, AO = 245, BRK = 243, AYT = 246, NOP = 241;

    static final int OPT_BINARY = 0, OPT_TM = 6, OPT_TTYPE = 24, OPT_EOR = 25, OPT_TN3270E = 40;

    // TN3270E sub-negotiation codes (RFC 2355).
    static final int E_ASSOCIATE = 0, E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3, E_IS = 4;
    static final int E_REASON = 5, E_REJECT = 6, E_REQUEST = 7, E_SEND = 8;

    // TN3270E header data types.
    static final int DT_3270 = 0, DT_SCS = 1, DT_RESPONSE = 2, DT_BIND = 3, DT_UNBIND = 4, DT_NVT = 5, DT_SSCP_LU = 7;

    /** What the reader found next. */
    enum Kind { OPTION, SUB, RECORD, COMMAND, TIMEOUT, EOF, TEXT }

    /** An event: for OPTION code=verb and opt; for SUB/RECORD data; for COMMAND code. */
    record Event(Kind kind, int code, int opt, byte[] data) {
        static Event of(Kind kind) {
            return new Event(kind, 0, 0, null);
        }
    }

    // Not final: START-TLS (HostTls) moves the connection onto a TLS socket.
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private final String tag;
    private final KeepAlives keepAlives = new KeepAlives();

    /** Options the host is willing to let the client do / to do itself. */
    private final boolean[] hisWanted = new boolean[256];
    private final boolean[] myWanted = new boolean[256];
    /** Current state of each option, and whether the host asked first (so a reply is an ack). */
    final boolean[] his = new boolean[256];
    final boolean[] mine = new boolean[256];
    private final boolean[] askedDo = new boolean[256];
    private final boolean[] askedWill = new boolean[256];

    private final ByteArrayOutputStream record = new ByteArrayOutputStream();

    /** Set for an NVT session: data goes up as TEXT events as it comes, with no EOR records. */
    boolean nvt;

    /** Set once TN3270E functions are agreed: records then carry the 5-byte header. */
    boolean tn3270e;
    private int sendSeq;

    TelnetChannel(Socket socket, String tag) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.tag = tag;
    }

    String tag() {
        return tag;
    }

    boolean isTls() {
        return socket instanceof SSLSocket;
    }

    /** Protocol and cipher suite of the TLS session (the handshake runs here if it has not yet). */
    String tlsDescription() {
        SSLSession s = ((SSLSocket) socket).getSession();
        return s.getProtocol() + " " + s.getCipherSuite();
    }

    /**
     * Goes on over TLS, as the server, on the same connection (after SB START-TLS FOLLOWS). Bytes
     * already read ahead go to the TLS layer, less a client's own SB START-TLS FOLLOWS.
     */
    void startTls(SSLSocketFactory factory) throws IOException {
        byte[] early = in.readNBytes(in.available());
        int skip = early.length >= 6 && (early[0] & 0xFF) == IAC && (early[1] & 0xFF) == SB && early[2] == 46
                && early[3] == 1 ? 6 : 0;
        socket = factory.createSocket(socket, new ByteArrayInputStream(early, skip, early.length - skip), true);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        ((SSLSocket) socket).startHandshake();
    }

    /** Sets the read timeout in milliseconds (0 = none); a timeout gives a TIMEOUT event. */
    void setTimeout(int ms) throws IOException {
        socket.setSoTimeout(ms);
    }

    // ------------------------------------------------------------------ options

    /** Asks the client to perform an option (DO), and lets it offer that option. */
    void requestDo(int opt) throws IOException {
        hisWanted[opt] = true;
        if (!his[opt] && !askedDo[opt]) {
            askedDo[opt] = true;
            sendCommand(DO, opt);
        }
    }

    /** Offers to perform an option (WILL). */
    void requestWill(int opt) throws IOException {
        myWanted[opt] = true;
        if (!mine[opt] && !askedWill[opt]) {
            askedWill[opt] = true;
            sendCommand(WILL, opt);
        }
    }

    /**
     * Handles an option verb. A reply goes out only when the state changes and the host did not
     * ask first (then the verb is the answer), or to refuse an option the host does not want; so
     * neither side loops.
     */
    private void negotiate(int verb, int opt) throws IOException {
        if (verb == DO && opt == OPT_TM) {
            Tn3270Host.log(tag, "    keep-alive (TIMING-MARK)" + keepAlives.seen());
            sendCommand(WILL, opt); // a keep-alive probe: answered every time, never kept
            return;
        }
        boolean offer = verb == WILL || verb == DO;
        boolean clientSide = verb == WILL || verb == WONT;
        boolean[] state = clientSide ? his : mine;
        boolean[] asked = clientSide ? askedDo : askedWill;
        boolean on = offer && (clientSide ? hisWanted : myWanted)[opt];
        if (!asked[opt] && (on != state[opt] || (offer && !on))) {
            sendCommand(clientSide ? (on ? DO : DONT) : (on ? WILL : WONT), opt);
        }
        state[opt] = on;
        asked[opt] = false;
    }

    // ------------------------------------------------------------------ reading

    /** Reads until the next event worth the session's attention. */
    Event next() throws IOException {
        try {
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return Event.of(Kind.EOF);
                }
                if (b != IAC) {
                    record.write(b);
                    if (nvt && in.available() == 0) {
                        byte[] t = record.toByteArray();
                        record.reset();
                        Tn3270Host.log(tag, "<<< TEXT '" + NvtSession.readable(t) + "'");
                        return new Event(Kind.TEXT, 0, 0, t);
                    }
                    continue;
                }
                int c = in.read();
                if (c < 0) {
                    return Event.of(Kind.EOF);
                }
                switch (c) {
                    case IAC -> record.write(IAC);
                    case EOR -> {
                        byte[] r = record.toByteArray();
                        record.reset();
                        logRecord("<<<", r);
                        return new Event(Kind.RECORD, 0, 0, r);
                    }
                    case WILL, WONT, DO, DONT -> {
                        int opt = in.read();
                        if (opt < 0) {
                            return Event.of(Kind.EOF);
                        }
                        Tn3270Host.log(tag, "<<< IAC " + verbName(c) + " " + optionName(opt));
                        negotiate(c, opt);
                        return new Event(Kind.OPTION, c, opt, null);
                    }
                    case SB -> {
                        byte[] sub = readSub();
                        Tn3270Host.log(tag, "<<< IAC SB " + describeSub(sub) + " IAC SE");
                        return new Event(Kind.SUB, 0, sub.length > 0 ? sub[0] & 0xFF : -1, sub);
                    }
                    case AYT -> {
                        Tn3270Host.log(tag, "<<< IAC AYT");
                        // This stub answers AYT with only an IAC NOP, which the client does not
                        // show, whereas a telnet peer is expected to give visible evidence that it
                        // is still there.
                        sendRaw(new byte[] {(byte) IAC, (byte) NOP}, "IAC NOP");
                    }
                    case NOP -> Tn3270Host.log(tag, "<<< IAC NOP (keep-alive" + keepAlives.seen() + ")");
                    default -> {
                        Tn3270Host.log(tag, "<<< IAC " + telnetCommandName(c));
                        return new Event(Kind.COMMAND, c, 0, null);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            return Event.of(Kind.TIMEOUT);
        }
    }

    private byte[] readSub() throws IOException {
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed inside a sub-negotiation");
            }
            if (b == IAC) {
                int c = in.read();
                if (c == SE || c < 0) {
                    return sub.toByteArray();
                }
                sub.write(c); // IAC IAC is a data 0xFF; anything else is kept as is
            } else {
                sub.write(b);
            }
        }
    }

    // ------------------------------------------------------------------ writing

    void sendCommand(int verb, int opt) throws IOException {
        sendRaw(new byte[] {(byte) IAC, (byte) verb, (byte) opt}, "IAC " + verbName(verb) + " " + optionName(opt));
    }

    /**
     * FUNCTIONS REQUEST or IS from the client: a set naming only functions the host supports is
     * agreed (a REQUEST confirmed with IS) and returned; otherwise, for up to three rounds counted
     * by nextRound, the host counter-requests the common subset and returns null to wait for the
     * client's answer.
     */
    TreeSet<Integer> agreeFunctions(boolean request, byte[] s, List<Integer> supported,
            IntSupplier nextRound) throws IOException {
        TreeSet<Integer> offered = new TreeSet<>();
        for (int i = 3; i < s.length; i++) {
            offered.add(s[i] & 0xFF);
        }
        TreeSet<Integer> common = new TreeSet<>(offered);
        common.retainAll(supported);
        List<Object> reply = new ArrayList<>(List.of(OPT_TN3270E, E_FUNCTIONS, E_IS));
        reply.addAll(common);
        if (!common.equals(offered) && nextRound.getAsInt() <= 3) {
            reply.set(2, E_REQUEST);
            sendSub(reply.toArray());
            return null;
        }
        if (request) {
            sendSub(reply.toArray());
        }
        return common;
    }

    /** Sends IAC SB ... IAC SE; each part is a byte (Integer) or an ASCII name (String); 0xFF is doubled. */
    void sendSub(Object... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object p : parts) {
            body.writeBytes(p instanceof String t ? t.getBytes(StandardCharsets.US_ASCII) : new byte[] {((Integer) p).byteValue()});
        }
        sendRaw(frame(SB, body.toByteArray(), SE), "IAC SB " + describeSub(body.toByteArray()) + " IAC SE");
    }

    /**
     * Sends one record: with TN3270E agreed, a 5-byte header (type, request flag, response flag,
     * sequence number) comes first. Returns the sequence number used (-1 without TN3270E).
     */
    int sendRecord(int dataType, int requestFlag, int responseFlag, byte[] payload) throws IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int seq = -1;
        if (tn3270e) {
            seq = sendSeq;
            sendSeq = (sendSeq + 1) & 0x7FFF;
            r.writeBytes(new byte[] {(byte) dataType, (byte) requestFlag, (byte) responseFlag, (byte) (seq >> 8), (byte) seq});
        }
        r.writeBytes(payload);
        byte[] rec = r.toByteArray();
        logRecord(">>>", rec);
        sendRaw(frame(-1, rec, EOR), null);
        return seq;
    }

    void sendRaw(byte[] b, String what) throws IOException {
        if (what != null) {
            Tn3270Host.log(tag, ">>> " + what);
        }
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    /** [IAC lead] data (0xFF doubled) IAC end. */
    private static byte[] frame(int lead, byte[] data, int end) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (lead >= 0) {
            b.write(IAC);
            b.write(lead);
        }
        for (byte x : data) {
            b.write(x);
            if ((x & 0xFF) == IAC) {
                b.write(IAC);
            }
        }
        b.write(IAC);
        b.write(end);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ log text

    /** Columns used to show addresses in the log; the session sets it once the size is known. */
    int logCols = 80;

    private void logRecord(String dir, byte[] r) {
        boolean header = tn3270e && r.length >= 5;
        int off = header ? 5 : 0;
        int len = r.length - off;
        int type = header ? r[0] & 0xFF : DT_3270;
        String head = !header ? "" : String.format("%s seq=%d rqf=%02x rsf=%02x | ", dataTypeName(type),
                ((r[3] & 0xFF) << 8) | (r[4] & 0xFF), r[1] & 0xFF, r[2] & 0xFF);
        String decoded = len == 0 ? "(no data)"
                : type == DT_3270 && dir.equals(">>>") ? DataStream.describeOutbound(r, off, len, logCols)
                : type == DT_3270 ? "inbound, AID " + DataStream.aidName(r[off] & 0xFF) + " (decoded below)"
                : type == DT_NVT ? "'" + new String(r, off, len, StandardCharsets.ISO_8859_1) + "'"
                : type == DT_SSCP_LU || type == DT_SCS ? "'" + DataStream.fromEbcdic(r, off, len) + "'"
                : len + " bytes";
        Tn3270Host.log(tag, dir + " RECORD " + r.length + " bytes: " + head + decoded
                + "\n    hex: " + DataStream.hex(r, 0, r.length, 256));
    }

    static String verbName(int v) {
        return switch (v) { case WILL -> "WILL"; case WONT -> "WONT"; case DO -> "DO"; case DONT -> "DONT"; default -> "" + v; };
    }

    static String telnetCommandName(int c) {
        return switch (c) {
            case IP -> "IP (interrupt process = ATTN)"; case AO -> "AO (abort output = SYSREQ)"; case BRK -> "BREAK";
            case 242 -> "DM"; case 247 -> "EC"; case 248 -> "EL"; case 249 -> "GA";
            default -> "command " + c;
        };
    }

    static String optionName(int o) {
        return switch (o) {
            case 0 -> "BINARY"; case 1 -> "ECHO"; case 3 -> "SGA"; case 6 -> "TIMING-MARK"; case 24 -> "TERMINAL-TYPE";
            case 25 -> "EOR"; case 31 -> "NAWS"; case 39 -> "NEW-ENVIRON"; case 40 -> "TN3270E"; case 46 -> "START-TLS";
            default -> "option-" + o;
        };
    }

    private static final String[] DATA_TYPES = {"3270-DATA", "SCS-DATA", "RESPONSE", "BIND-IMAGE", "UNBIND",
        "NVT-DATA", "REQUEST", "SSCP-LU-DATA", "PRINT-EOJ", "BID"};
    private static final String[] FUNCTIONS = {"BIND-IMAGE", "DATA-STREAM-CTL", "RESPONSES", "SCS-CTL-CODES",
        "SYSREQ", "CONTENTION-RESOLUTION", "SNA-SENSE"};
    private static final String[] REASONS = {"CONN-PARTNER", "DEVICE-IN-USE", "INV-ASSOCIATE", "INV-NAME",
        "INV-DEVICE-TYPE", "TYPE-NAME-ERROR", "UNKNOWN-ERROR", "UNSUPPORTED-REQ"};
    private static final String[] KEYWORDS = {"ASSOCIATE", "CONNECT", "DEVICE-TYPE", "FUNCTIONS", "IS", "REASON",
        "REJECT", "REQUEST", "SEND"};

    static String dataTypeName(int t) {
        return t < DATA_TYPES.length ? DATA_TYPES[t] : "type-" + t;
    }

    static String functionName(int f) {
        return f < FUNCTIONS.length ? FUNCTIONS[f] : "function-" + f;
    }

    /** Sub-negotiation body as words: option, then TN3270E keywords, names and function lists. */
    static String describeSub(byte[] s) {
        if (s.length == 0) {
            return "(empty)";
        }
        int opt = s[0] & 0xFF;
        StringBuilder sb = new StringBuilder(optionName(opt));
        if (opt == OPT_TTYPE && s.length > 1) {
            sb.append((s[1] & 0xFF) == 0 ? " IS \"" + ascii(s, 2, s.length) + "\"" : (s[1] & 0xFF) == 1 ? " SEND" : "");
            return sb.toString();
        }
        if (opt != OPT_TN3270E) {
            return sb.append(' ').append(DataStream.hex(s, 1, s.length - 1, 64)).toString();
        }
        for (int i = 1, j; i < s.length; i = j) {
            int b = s[i] & 0xFF;
            j = i + 1;
            if (i >= 3 && (s[1] & 0xFF) == E_FUNCTIONS) {
                sb.append(' ').append(functionName(b)); // after FUNCTIONS REQUEST/IS come function codes
            } else if ((s[i - 1] & 0xFF) == E_REASON && i >= 3) {
                sb.append(' ').append(reasonName(b));
            } else if (b <= E_SEND) {
                sb.append(' ').append(KEYWORDS[b]);
            } else {
                while (j < s.length && (s[j] & 0xFF) > E_SEND) {
                    j++;
                }
                sb.append(" \"").append(ascii(s, i, j)).append('"');
            }
        }
        return sb.toString();
    }

    static String reasonName(int r) {
        return r < REASONS.length ? REASONS[r] : "reason-" + r;
    }

    static String ascii(byte[] s, int from, int to) {
        return new String(s, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
    }
}
