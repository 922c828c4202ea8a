// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: one terminal (display) session: negotiation (TN3270E or plain TN3270), BIND, the
// query at logon, and a small application of formatted screens driven by the client's AIDs.
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static tn3270host.DataStream.*;
import static java.util.stream.Collectors.joining;
import static tn3270host.TelnetChannel.*;

/** Serves one connection as a display LU, from negotiation to log-off. */
final class TerminalSession {

    /** Display types served; the printer type (IBM-3287-1) is handed to a {@link PrinterSession}. */
    private static final Pattern DISPLAY_TYPE = Pattern.compile("IBM-327[89]-([2-5])(-E)?|IBM-DYNAMIC");
    private static final Pattern LU_NAME = Pattern.compile("[A-Za-z0-9@#$]{1,8}");
    /** TN3270E functions offered: BIND-IMAGE, DATA-STREAM-CTL, RESPONSES, SYSREQ, CONTENTION-RESOLUTION, SNA-SENSE. */
    private static final List<Integer> SUPPORTED_FUNCTIONS = List.of(0, 1, 2, 4, 5, 6);
    private static final int F_BIND = 0, F_RESPONSES = 2, F_SYSREQ = 4, F_CONTENTION = 5;
    /** SSCP-LU format control: new line. */
    private static final int SSCP_NL = 0x15;
    private static final int[][] MODEL_SIZES = {{}, {}, {24, 80}, {32, 80}, {43, 80}, {27, 132}};
    private static final int QUERY_TIMEOUT_MS = 5000;
    private static final int MAX_TYPE_TRIES = 8;

    private enum Phase { NEGOTIATING, QUERY, READY }

    private final Tn3270Host host;
    private final TelnetChannel ch;

    private Phase phase = Phase.NEGOTIATING;
    private boolean tn3270eMode;
    private final TreeSet<Integer> functions = new TreeSet<>();
    private int functionRounds;
    private String lastOffered;
    private int typeTries;

    private String termType;
    private int model;          // 2..5, 0 = dynamic
    private boolean extended;   // -E or dynamic: structured fields and extended attributes allowed
    private String lu;
    private int rows = 24;
    private int cols = 80;
    private String sizeSource = "default";
    private boolean alternate;  // write with EWA (the size above) rather than EW (24x80)

    private int inputAddress = -1; // first data position of the input field, -1 when not shown
    private int pendingRead;       // read command sent and not yet answered, 0 if none
    private String lastTyped = "";
    private String lastRead = "";
    private final Map<Integer, String> awaitingResponse = new LinkedHashMap<>();
    private boolean loggedOff;
    private boolean sscp;          // System Request: the LU-LU session is suspended for the SSCP-LU session
    private final HostGraphics graphics;
    /** IND$FILE transfers and file listings from the host's folder. */
    private final FileTransferHost files;

    TerminalSession(Tn3270Host host, TelnetChannel ch) {
        this.host = host;
        this.ch = ch;
        this.graphics = new HostGraphics(this::send, ch.tag());
        this.files = new FileTransferHost(host::fileFolder, this::send, this::log,
                () -> new int[] {rows, cols, alternate ? CMD_EWA : CMD_EW});
    }

    private void log(String text) {
        Tn3270Host.log(ch.tag(), text);
    }

    void releaseLu() {
        if (lu != null) {
            host.releaseLu(lu);
            lu = null;
        }
    }

    /** Negotiates, then serves records until log-off or the client goes away. */
    void run() throws IOException {
        if (host.tls() != null) {
            host.tls().offerStartTls(ch);
        }
        ch.requestDo(OPT_TN3270E);
        while (!loggedOff) {
            TelnetChannel.Event ev = ch.next();
            switch (ev.kind()) {
                case EOF -> {
                    log("client closed the connection");
                    return;
                }
                case TIMEOUT -> {
                    if (phase == Phase.QUERY) {
                        log("no reply to Read Partition Query within " + QUERY_TIMEOUT_MS + " ms");
                        queryDone();
                    }
                }
                case OPTION -> onOption(ev.code(), ev.opt());
                case SUB -> onSub(ev.data());
                case RECORD -> onRecord(ev.data());
                case COMMAND -> onCommand(ev.code());
            }
        }
    }

    // ------------------------------------------------------------------ negotiation

    private void onOption(int verb, int opt) throws IOException {
        if (phase != Phase.NEGOTIATING) {
            return;
        }
        if (!tn3270eMode && (verb == WONT || verb == DONT) && (opt == OPT_TTYPE || opt == OPT_EOR || opt == OPT_BINARY)) {
            new NvtSession(ch, "the client refused " + optionName(opt) + ", which 3270 needs").run();
            loggedOff = true;
            return;
        }
        if (opt == OPT_TN3270E && verb == WILL && !tn3270eMode) {
            tn3270eMode = true;
            ch.sendSub(OPT_TN3270E, E_SEND, E_DEVICE_TYPE);
        } else if (opt == OPT_TN3270E && verb == WONT) {
            // Refused up front, or given up after DEVICE-TYPE rejects: go on in plain TN3270.
            log("client refuses TN3270E: negotiating plain TN3270");
            tn3270eMode = false;
            ch.requestDo(OPT_TTYPE);
        } else if (opt == OPT_TTYPE && verb == WILL) {
            ch.sendSub(OPT_TTYPE, 1);
        }
        if (!tn3270eMode && termType != null && ch.his[OPT_BINARY] && ch.mine[OPT_BINARY]
                && ch.his[OPT_EOR] && ch.mine[OPT_EOR]) {
            log("plain TN3270 agreed: TERMINAL-TYPE " + termType + ", BINARY and EOR both ways");
            start3270();
        }
    }

    private void onSub(byte[] s) throws IOException {
        int opt = s.length >= 3 ? s[0] & 0xFF : -1;
        if (opt == OPT_TTYPE && s[1] == 0) {
            onTerminalType(ascii(s, 2, s.length));
        } else if (opt == OPT_TN3270E && s[1] == E_DEVICE_TYPE && s[2] == E_REQUEST) {
            onDeviceTypeRequest(s);
        } else if (opt == OPT_TN3270E && s[1] == E_FUNCTIONS) {
            onFunctions(s[2] == E_REQUEST, s);
        } else {
            log("sub-negotiation not used by this host; ignored");
        }
    }

    /** Asks for another TERMINAL-TYPE (how plain TN3270 refuses one) unless the client has run out. */
    private boolean askAnotherType(String offered, String why) throws IOException {
        if (offered.equals(lastOffered) || ++typeTries > MAX_TYPE_TRIES) {
            return false;
        }
        lastOffered = offered;
        log(why + "; asking for another terminal type");
        ch.sendSub(OPT_TTYPE, 1);
        return true;
    }

    /** Plain TN3270: takes a display type (TYPE or TYPE@LU), then BINARY and EOR both ways. */
    private void onTerminalType(String offered) throws IOException {
        String[] parts = offered.split("@", 2);
        String type = parts[0].toUpperCase();
        if (!DISPLAY_TYPE.matcher(type).matches()) {
            if (askAnotherType(offered, type + " is not a display type this host serves")) {
                return;
            }
            log("client offers no 3270 display type; treating it as IBM-3278-2");
            type = "IBM-3278-2";
        }
        String asked = parts.length > 1 && LU_NAME.matcher(parts[1]).matches() ? parts[1] : null;
        lu = asked != null ? host.claimLu(asked) : null;
        if (lu == null && asked != null && askAnotherType(offered, "LU " + asked + " is in use")) {
            return;
        }
        if (lu == null) {
            lu = host.claimLu(null);
        }
        setType(type);
        ch.requestDo(OPT_EOR);
        ch.requestWill(OPT_EOR);
        ch.requestDo(OPT_BINARY);
        ch.requestWill(OPT_BINARY);
    }

    /** TN3270E: DEVICE-TYPE REQUEST type [CONNECT lu] gets IS type CONNECT lu, or REJECT REASON n. */
    private void onDeviceTypeRequest(byte[] s) throws IOException {
        int i = 3;
        while (i < s.length && (s[i] & 0xFF) > E_SEND) {
            i++;
        }
        if (lu == null && PrinterSession.isPrinterRequest(ascii(s, 3, i))) {
            new PrinterSession(host, ch).run(s); // the connection is a printer LU's from here on
            loggedOff = true;
            return;
        }
        if (i < s.length && s[i] == E_ASSOCIATE) {
            // ASSOCIATE is always refused here with reason 7 (UNSUPPORTED-REQ), whereas a TN3270E
            // host that serves printers uses it to tie a printer LU to a display LU.
            reject(7, "ASSOCIATE (printer LUs) is not served yet");
            return;
        }
        String[] parts = ascii(s, 3, i).split("@", 2);
        String type = parts[0].toUpperCase();
        // Some clients put the LU into the type as TYPE@LU; it counts when no CONNECT names one.
        String asked = i < s.length && s[i] == E_CONNECT ? ascii(s, i + 1, s.length) : parts.length > 1 ? parts[1] : null;
        releaseLu(); // a repeated request replaces the LU claimed before
        if (!DISPLAY_TYPE.matcher(type).matches()) {
            reject(4, type + " is not a display type this host serves");
        } else if (asked != null && !LU_NAME.matcher(asked).matches()) {
            reject(3, "LU name '" + asked + "' is not valid");
        } else if ((lu = host.claimLu(asked)) == null) {
            reject(1, "LU " + asked + " is in use");
        } else {
            setType(type);
            ch.sendSub(OPT_TN3270E, E_DEVICE_TYPE, E_IS, type, E_CONNECT, lu);
        }
    }

    private void reject(int reason, String why) throws IOException {
        log("rejecting device type: " + why);
        termType = null;
        ch.sendSub(OPT_TN3270E, E_DEVICE_TYPE, E_REJECT, E_REASON, reason);
    }

    /**
     * FUNCTIONS: a REQUEST naming exactly what this host supports is confirmed with IS; otherwise
     * the host counter-requests the common subset and waits for the client's IS.
     */
    private void onFunctions(boolean request, byte[] s) throws IOException {
        if (termType == null) {
            log("FUNCTIONS before an accepted DEVICE-TYPE; ignored");
            return;
        }
        TreeSet<Integer> common = ch.agreeFunctions(request, s, SUPPORTED_FUNCTIONS, () -> ++functionRounds);
        if (common == null) {
            return;
        }
        functions.addAll(common);
        ch.tn3270e = true;
        log("TN3270E agreed: " + termType + " on LU " + lu + ", functions " + functionNames());
        start3270();
    }

    private String functionNames() {
        return functions.isEmpty() ? "(none)" : functions.stream().map(TelnetChannel::functionName).collect(joining(" "));
    }

    /** Takes the size from the model number; a dynamic type waits for the query reply. */
    private void setType(String type) {
        termType = type;
        Matcher m = DISPLAY_TYPE.matcher(type);
        m.matches();
        model = m.group(1) != null ? Integer.parseInt(m.group(1)) : 0;
        extended = model == 0 || m.group(2) != null;
        if (model > 0) {
            rows = MODEL_SIZES[model][0];
            cols = MODEL_SIZES[model][1];
            sizeSource = "model " + model;
            alternate = true;
        }
    }

    // ------------------------------------------------------------------ logon

    private void start3270() throws IOException {
        if (tn3270eMode && functions.contains(F_BIND)) {
            sendBind();
        }
        if (extended) {
            phase = Phase.QUERY;
            ch.setTimeout(QUERY_TIMEOUT_MS);
            send(readPartitionQuery(), "Read Partition Query");
        } else {
            log(termType + " is not an extended type: no query, screen from the model");
            queryDone();
        }
    }

    /** BIND-IMAGE for an LU type 2 session, carrying the default and alternate screen sizes. */
    private void sendBind() throws IOException {
        // The stub always names the same primary LU, whereas a real host names the application the
        // LU is bound to.
        byte[] plu = toEbcdic("STUBHOST");
        ByteArrayOutputStream ru = new ByteArrayOutputStream();
        // BIND, cold; FM and TS profile 3; protocols and RU sizes; byte 14 = LU type 2; bytes 20-21 the
        // default size, 22-23 the alternate, 24 how to use them: 7F = both as given, 03 = alternate
        // from the terminal's query reply; 26 no cryptography; 27 the length of the PLU name.
        ru.writeBytes(new byte[] {0x31, 0x01, 0x03, 0x03, (byte) 0xB1, (byte) 0x90, 0x30, (byte) 0x80, 0x00, 0x00,
            (byte) 0x87, (byte) 0x87, 0x00, 0x00, 0x02, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,
            24, 80, (byte) (model > 0 ? rows : 0), (byte) (model > 0 ? cols : 0), (byte) (model > 0 ? 0x7F : 0x03),
            0x00, 0x00, (byte) plu.length});
        ru.writeBytes(plu);
        ru.write(0); // no user data
        sendRecord(DT_BIND, 0, ru.toByteArray(), "BIND-IMAGE");
        log("    BIND: LU type 2, default 24x80, "
                + (model > 0 ? "alternate " + rows + "x" + cols : "alternate from the query reply"));
    }

    private void queryDone() throws IOException {
        phase = Phase.READY;
        ch.setTimeout(0);
        if (model == 0 && !alternate) {
            log("dynamic terminal without a usable-area reply: using 24x80");
        }
        sendMainScreen("Logon complete. Type something and press ENTER.");
    }

    // ------------------------------------------------------------------ inbound records

    private void onRecord(byte[] r) throws IOException {
        if (phase == Phase.NEGOTIATING) {
            log("    a record before negotiation ended; ignored");
        } else if (!ch.tn3270e) {
            on3270(r, 0, r.length);
        } else if (r.length < 5) {
            log("    record shorter than a TN3270E header; ignored");
        } else if (r[0] == DT_3270) {
            on3270(r, 5, r.length - 5);
        } else if (r[0] == DT_RESPONSE) {
            int seq = ((r[3] & 0xFF) << 8) | (r[4] & 0xFF);
            String what = awaitingResponse.remove(seq);
            log("    " + (r[2] == 0 ? "positive" : "NEGATIVE") + " response to seq " + seq
                    + (what != null ? " (" + what + ")" : " (no request with that number was waiting)"));
        } else if (r[0] == DT_SSCP_LU && sscp) {
            sendSscp("SSCP-LU read: " + fromEbcdic(r, 5, r.length - 5).strip());
        } else {
            log("    " + dataTypeName(r[0] & 0xFF) + (r[0] == DT_SSCP_LU ? " outside the SSCP-LU session" : "")
                    + ": not handled by this host");
        }
    }

    private void on3270(byte[] d, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }
        if (pendingRead != 0) {
            onReadReply(d, off, len);
            return;
        }
        int aid = d[off] & 0xFF;
        if (HostGraphics.isGraphicInput(d, off, len)) {
            int rm = graphics.onGraphicInput(d, off, len);
            on3270(d, rm, off + len - rm); // then the AID and fields after the graphic input, as usual
            graphics.flush();
            return;
        }
        if (aid == AID_SF) {
            onStructuredFields(d, off, len);
            return;
        }
        if (phase == Phase.QUERY) {
            log("    an AID came before the query reply; going on without it");
            queryDone();
        }
        Inbound in = decodeReadModified(d, off, len);
        log("    decoded: " + describe(in));
        if (aid == AID_ENTER && files.onEnter(in, inputAddress)) {
            inputAddress = -1; // a file command answered with a line-mode screen
        } else if (aid == AID_ENTER) {
            onEnter(in);
        } else if (aid == AID_CLEAR && files.onClear()) {
            inputAddress = -1; // the next page of a CMS listing
        } else if (aid == AID_CLEAR) {
            inputAddress = -1;
            send(new Writer(alternate ? CMD_EWA : CMD_EW, WCC_RESET | WCC_RESTORE | WCC_RESET_MDT, rows, cols,
                    extended).bytes(), "erased screen after CLEAR");
        } else if (aid == AID_PF3) {
            log("PF3: logging off LU " + lu);
            if (ch.tn3270e && functions.contains(F_BIND)) {
                ch.sendRecord(DT_UNBIND, 0, 0, new byte[] {0x01});
            }
            loggedOff = true;
        } else {
            sendMainScreen(aidName(aid) + " pressed. This host acts on ENTER, CLEAR and PF3.");
        }
    }

    private String describe(Inbound in) {
        StringBuilder sb = new StringBuilder("AID ").append(aidName(in.aid()));
        sb.append(in.cursor() >= 0 ? ", cursor " + addr(in.cursor(), cols) : ", no cursor (short read)");
        in.fields().forEach(f -> sb.append(", field at ").append(addr(f.address(), cols))
                .append(" = '").append(f.text()).append('\''));
        if (in.unformattedText() != null) {
            sb.append(", unformatted text '").append(in.unformattedText().strip()).append('\'');
        }
        return sb.toString();
    }

    /** ENTER: a read command when the text asks for one, else a screen showing what was typed. */
    private void onEnter(Inbound in) throws IOException {
        String typed = inputAddress >= 0 ? in.fieldAt(inputAddress) : null;
        if (typed == null && in.unformattedText() != null) {
            typed = in.unformattedText().strip(); // typed on the erased (unformatted) screen
        }
        if (typed == null) {
            typed = in.fields().stream().map(Field::text).collect(joining(" "));
        }
        lastTyped = typed;
        String printed = PrinterSession.printCommand(host, lu, typed);
        if (printed != null) {
            sendMainScreen(printed);
            return;
        }
        String drawn = graphics.command(typed, rows, cols);
        if (drawn != null) {
            sendMainScreen(drawn);
            graphics.flush();
            return;
        }
        switch (typed.strip().toUpperCase()) {
            case "RB" -> sendRead(CMD_RB);
            case "RM" -> sendRead(CMD_RM);
            case "RMA" -> sendRead(CMD_RMA);
            case "DROP" -> {
                // A dropped line, not a log-off: no UNBIND, the socket just closes.
                log("DROP typed: closing the connection without logging off");
                loggedOff = true;
            }
            default -> sendMainScreen(typed.isEmpty() ? "ENTER with nothing typed."
                    : "ENTER: you typed " + typed.length() + " character" + (typed.length() == 1 ? "." : "s."));
        }
    }

    private void sendRead(int command) throws IOException {
        pendingRead = command;
        send(new byte[] {(byte) command}, DataStream.commandName(command) + " asked by the typed command");
    }

    /** Decodes the reply to the host's own read command and shows a summary of it. */
    private void onReadReply(byte[] d, int off, int len) throws IOException {
        int command = pendingRead;
        pendingRead = 0;
        String msg;
        if (command == CMD_RB) {
            BufferImage img = decodeReadBuffer(d, off, len, rows, cols);
            StringBuilder dump = new StringBuilder("    Read Buffer reply, AID " + aidName(img.aid()) + ", cursor "
                    + addr(img.cursor(), cols) + ", " + img.fields() + " fields, " + img.positions() + " positions:");
            for (int r = 0; r < img.lines().length; r++) {
                if (!img.lines()[r].isBlank()) {
                    dump.append(String.format("%n    %2d |%s|", r + 1, img.lines()[r]));
                }
            }
            log(dump.toString());
            int inputRow = inputAddress >= 0 ? inputAddress / cols : 0;
            lastRead = "RB row " + (inputRow + 1) + ": " + img.lines()[inputRow].strip();
            msg = "Read Buffer: " + img.fields() + " fields, " + img.positions() + " positions"
                    + (img.positions() == rows * cols ? " (whole buffer)." : " (expected " + rows * cols + "!)");
        } else {
            Inbound in = decodeReadModified(d, off, len);
            log("    " + DataStream.commandName(command) + " reply: " + describe(in));
            StringBuilder sb = new StringBuilder();
            in.fields().forEach(f -> sb.append(' ').append(addr(f.address(), cols)).append("='").append(f.text()).append('\''));
            lastRead = (command == CMD_RM ? "RM" : "RMA") + " AID " + aidName(in.aid()) + ":" + sb;
            msg = DataStream.commandName(command) + ": AID " + aidName(in.aid()) + ", " + in.fields().size() + " field(s).";
        }
        sendMainScreen(msg);
    }

    /** 0x88 inbound: query replies (the usable area sizes a dynamic screen); others are logged. */
    private void onStructuredFields(byte[] d, int off, int len) throws IOException {
        int qRows = 0;
        int qCols = 0;
        for (int[] sf : structuredFields(d, off, len)) {
            int body = sf[1];
            if (sf[0] == 0xD0) { // file transfer (DFT) replies
                files.onDft(d, body, sf[2]);
                continue;
            }
            if (sf[0] != 0x81 || sf[2] < 1) {
                log(String.format("    structured field id %02X (%d bytes) is not handled by this host", sf[0], sf[2]));
                continue;
            }
            int code = d[body] & 0xFF;
            graphics.onQueryReply(d, body, sf[2]);
            StringBuilder line = new StringBuilder("    query reply " + queryReplyName(code));
            if (code == 0x81 && sf[2] >= 7) {
                qCols = ((d[body + 3] & 0xFF) << 8) | (d[body + 4] & 0xFF);
                qRows = ((d[body + 5] & 0xFF) << 8) | (d[body + 6] & 0xFF);
                line.append(": ").append(qCols).append(" columns x ").append(qRows).append(" rows");
            } else if (code == 0x80) {
                for (int i = body + 1; i < body + sf[2]; i++) {
                    line.append(i == body + 1 ? ": " : " ").append(queryReplyName(d[i] & 0xFF));
                }
            }
            log(line.toString());
        }
        if (phase != Phase.QUERY) {
            return;
        }
        if (qRows > 0 && qCols > 0 && model == 0) {
            rows = qRows;
            cols = qCols;
            sizeSource = "query reply";
            alternate = true;
        } else if (qRows > 0 && (qRows != rows || qCols != cols)) {
            log("    note: usable area " + qRows + "x" + qCols + " differs from model " + model + " ("
                    + rows + "x" + cols + "); using the model's size");
        }
        queryDone();
    }

    private void onCommand(int code) throws IOException {
        if (code == IP && phase == Phase.READY && pendingRead == 0) {
            sendMainScreen("ATTN (telnet IP) received.");
        } else if (code == AO && functions.contains(F_SYSREQ) && phase == Phase.READY) {
            sscp = !sscp;
            if (sscp) {
                log("SYSREQ: LU-LU session suspended, now in the SSCP-LU session");
                sendSscp("STAND-IN HOST SSCP-LU SESSION (System Request)",
                        "Type a line and press ENTER; System Request returns to the LU-LU session.");
            } else {
                log("SYSREQ: back to the LU-LU session");
                sendMainScreen("System Request: back in the LU-LU session.");
            }
        } else if (code == AO) {
            log("    SYSREQ is not agreed with this client; ignored");
        } else if (code == BRK) {
            log("    BREAK (the ATTN of plain TN3270); the PA1 before it was answered");
        }
    }

    // ------------------------------------------------------------------ outbound screens

    /** The formatted screen: labels, the input field with the cursor, what was typed, a message line. */
    private void sendMainScreen(String message) throws IOException {
        Writer w = new Writer(alternate ? CMD_EWA : CMD_EW, WCC_RESET | WCC_RESTORE | WCC_RESET_MDT, rows, cols, extended);
        line(w, 0, FA_PROTECTED | FA_HIGH, COLOR_WHITE, "TN3270 STAND-IN HOST - for trying the client, not a real mainframe");
        line(w, 2, FA_PROTECTED, COLOR_TURQUOISE, "Terminal: " + termType + "   LU: " + lu);
        line(w, 3, FA_PROTECTED, COLOR_TURQUOISE, tn3270eMode ? "Session: TN3270E, functions " + functionNames()
                : "Session: TN3270 (TERMINAL-TYPE, BINARY, EOR)");
        line(w, 4, FA_PROTECTED, COLOR_TURQUOISE, "Screen: " + rows + " x " + cols + " (" + sizeSource + ")");
        // Input row: label, unprotected field holding the cursor, then a stop field in the last column.
        w.at(6, 0).field(FA_PROTECTED | FA_HIGH, COLOR_WHITE).text("Command ===>").field(0, COLOR_GREEN).cursor()
                .at(6, cols - 1).field(FA_PROTECTED | FA_NUMERIC, 0);
        inputAddress = 6 * cols + 14;
        line(w, 8, FA_PROTECTED, COLOR_BLUE, "You typed:");
        w.at(8, 11).field(FA_PROTECTED | FA_HIGH, COLOR_YELLOW).text(clip(lastTyped, cols - 13));
        line(w, 10, FA_PROTECTED, COLOR_BLUE, "ENTER shows what you typed.  CLEAR erases the screen.  PF3 logs off.");
        line(w, 9, FA_PROTECTED, COLOR_BLUE, clip("DRAW [x y size colour]: GOCA drawing.  PS [text]: programmed symbols.", cols - 2));
        line(w, 11, FA_PROTECTED, COLOR_BLUE, "RB, RM or RMA + ENTER: the host reads the screen back.  DROP: drops the line.");
        line(w, 12, FA_PROTECTED, COLOR_BLUE, clip("PRINT text (SCS) or PRINT3 text (3270 data): a job for the printer LU.", cols - 2));
        if (graphics.lastInput() != null) {
            line(w, 14, FA_PROTECTED, COLOR_PINK, clip(graphics.lastInput(), cols - 2));
        }
        if (!lastRead.isEmpty()) {
            line(w, 13, FA_PROTECTED, COLOR_BLUE, clip("Last read: " + lastRead, cols - 2));
        }
        line(w, rows - 1, FA_PROTECTED | FA_HIGH, COLOR_RED, clip(message, cols - 2));
        send(w.bytes(), "screen: " + message);
    }

    /** SSCP-LU data: unformatted lines, each ended by a new line, written where the client's cursor is. */
    private void sendSscp(String... lines) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String l : lines) {
            b.writeBytes(toEbcdic(l));
            b.write(SSCP_NL);
        }
        sendRecord(DT_SSCP_LU, 0, b.toByteArray(), "SSCP-LU: " + lines[0]);
    }

    private static void line(Writer w, int row, int attr, int color, String text) {
        w.at(row, 0).field(attr, color).text(text);
    }

    private static String clip(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Sends one 3270 record. With TN3270E: responses asked for when agreed, and with contention
     * resolution the send-data and keyboard-restore indicators on writes that restore the keyboard.
     */
    private void send(byte[] data, String what) throws IOException {
        ch.logCols = cols;
        int cmd = data[0] & 0xFF;
        boolean restores = (cmd == CMD_W || cmd == CMD_EW || cmd == CMD_EWA) && (data[1] & WCC_RESTORE) != 0;
        int rqf = functions.contains(F_CONTENTION) && restores ? 0x03 : 0x00;
        sendRecord(DT_3270, rqf, data, what);
    }

    /** Sends a record asking for a response when RESPONSES is agreed, and remembers what it was. */
    private void sendRecord(int dataType, int rqf, byte[] data, String what) throws IOException {
        int rsf = functions.contains(F_RESPONSES) ? 0x02 : 0x00;
        int seq = ch.sendRecord(dataType, rqf, rsf, data);
        if (rsf != 0 && seq >= 0) {
            awaitingResponse.put(seq, what);
            if (awaitingResponse.size() > 64) { // a client that never answers must not grow this forever
                awaitingResponse.remove(awaitingResponse.keySet().iterator().next());
            }
        }
    }
}
