// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: a printer LU (device type IBM-3287-1, RFC 2355 CONNECT or ASSOCIATE), and the print
// jobs that the PRINT / PRINT3 commands typed on a terminal send to it, as SCS (LU type 1) or as
// the 3270 data stream (LU type 3), each ended by PRINT-EOJ, with the printer's responses read.
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static tn3270host.DataStream.*;
import static tn3270host.TelnetChannel.*;

/** Serves one connection as a printer LU, and prints on it the jobs terminals send. */
final class PrinterSession {

    /** The printer device type served. */
    private static final String PRINTER_TYPE = "IBM-3287-1";
    private static final Pattern LU_NAME = Pattern.compile("[A-Za-z0-9@#$]{1,8}");
    private static final Pattern TERMINAL_LU = Pattern.compile("TERM(\\d{4})");
    /** TN3270E functions a printer may have: BIND-IMAGE, DATA-STREAM-CTL, RESPONSES, SCS-CTL-CODES. */
    private static final List<Integer> SUPPORTED_FUNCTIONS = List.of(0, 1, 2, 3);
    private static final int F_BIND = 0, F_DATA_STREAM_CTL = 1, F_RESPONSES = 2, F_SCS_CTL_CODES = 3;
    private static final int DT_PRINT_EOJ = 8;
    /** SCS controls: new line and form feed. 3270 orders used in print writes: new line, form feed. */
    private static final int SCS_NL = 0x15, SCS_FF = 0x0C, ORDER_NL = 0x15, ORDER_FF = 0x0C;
    /** WCC with start-print and print format 00 (lines ended by NL orders); sent through the code table. */
    private static final int WCC_START_PRINT = 0x08;
    private static final int RESPONSE_WAIT_MS = 10000;

    /** The printer LUs of one host: by name, and which display LU each ASSOCIATE paired with one. */
    static final class Registry {
        private final Map<String, PrinterSession> byLu = new LinkedHashMap<>();

        synchronized void add(PrinterSession p) {
            byLu.remove(p.lu);
            byLu.put(p.lu, p); // re-inserted last: the most recent printer is the default target
        }

        synchronized void remove(PrinterSession p) {
            byLu.remove(p.lu, p);
        }

        synchronized boolean isPrinter(String lu) {
            return byLu.containsKey(lu);
        }

        /** The printer that ASSOCIATE paired with this display LU, else the printer connected last. */
        synchronized PrinterSession forDisplay(String displayLu) {
            PrinterSession last = null;
            for (PrinterSession p : byLu.values()) {
                if (displayLu != null && displayLu.equals(p.associatedWith)) {
                    return p;
                }
                last = p;
            }
            return last;
        }
    }

    private final Tn3270Host host;
    private final TelnetChannel ch;
    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    private final TreeSet<Integer> functions = new TreeSet<>();
    private int functionRounds;
    private String lu;
    private String associatedWith;
    private int boundLuType;   // LU type of the BIND sent last, 0 = none
    private volatile boolean ready;

    PrinterSession(Tn3270Host host, TelnetChannel ch) {
        this.host = host;
        this.ch = ch;
    }

    /** Whether a DEVICE-TYPE REQUEST sub-negotiation asks for the printer type. */
    static boolean isPrinterRequest(String type) {
        return PRINTER_TYPE.equalsIgnoreCase(type.split("@", 2)[0]);
    }

    private void log(String text) {
        Tn3270Host.log(ch.tag(), text);
    }

    /**
     * Serves the rest of the connection as a printer, starting from its first device-type request.
     * Records other than responses are only logged; responses go to the job waiting for them.
     */
    void run(byte[] firstRequest) throws IOException {
        try {
            onDeviceTypeRequest(firstRequest);
            while (true) {
                TelnetChannel.Event ev = ch.next();
                switch (ev.kind()) {
                    case EOF -> {
                        log("printer " + lu + " closed the connection");
                        return;
                    }
                    case SUB -> onSub(ev.data());
                    case RECORD -> onRecord(ev.data());
                    default -> {
                        // options are answered by the channel; timeouts and commands mean nothing here
                    }
                }
            }
        } finally {
            ready = false;
            host.printers.remove(this);
            if (lu != null) {
                host.releaseLu(lu);
            }
        }
    }

    private void onSub(byte[] s) throws IOException {
        if (s.length >= 3 && (s[0] & 0xFF) == OPT_TN3270E && s[1] == E_DEVICE_TYPE && s[2] == E_REQUEST) {
            onDeviceTypeRequest(s);
        } else if (s.length >= 3 && (s[0] & 0xFF) == OPT_TN3270E && s[1] == E_FUNCTIONS) {
            onFunctions(s[2] == E_REQUEST, s);
        } else {
            log("sub-negotiation not used by a printer LU; ignored");
        }
    }

    /** DEVICE-TYPE REQUEST IBM-3287-1 [CONNECT lu | ASSOCIATE display-lu]: IS ... CONNECT lu, or REJECT. */
    private void onDeviceTypeRequest(byte[] s) throws IOException {
        int i = 3;
        while (i < s.length && (s[i] & 0xFF) > E_SEND) {
            i++;
        }
        String type = ascii(s, 3, i).split("@", 2)[0].toUpperCase();
        String name = i < s.length ? ascii(s, i + 1, s.length) : null;
        boolean associate = i < s.length && s[i] == E_ASSOCIATE;
        if (ready) {
            host.printers.remove(this);
            ready = false;
        }
        if (lu != null) {
            host.releaseLu(lu); // a repeated request replaces the LU claimed before
            lu = null;
        }
        associatedWith = null;
        if (!PRINTER_TYPE.equals(type)) {
            reject(4, type + " is not the printer type this host serves");
        } else if (name != null && !LU_NAME.matcher(name).matches()) {
            reject(associate ? 2 : 3, "LU name '" + name + "' is not valid");
        } else if (associate && (!host.isLuInUse(name) || host.printers.isPrinter(name))) {
            reject(2, "ASSOCIATE names " + name + ", which is not a connected display LU");
        } else if ((lu = associate ? claimPaired(name) : name != null ? host.claimLu(name) : claimFree()) == null) {
            reject(1, (associate ? "the printer of " : "LU ") + name + " is in use");
        } else {
            associatedWith = associate ? name : null;
            log("printer LU " + lu + (associate ? ", associated with display LU " + name : ""));
            ch.sendSub(OPT_TN3270E, E_DEVICE_TYPE, E_IS, PRINTER_TYPE, E_CONNECT, lu);
        }
    }

    /** The printer paired with a display LU: TERMnnnn prints on PRNTnnnn, other names on a free PRNTnnnn. */
    private String claimPaired(String displayLu) {
        Matcher m = TERMINAL_LU.matcher(displayLu);
        return m.matches() ? host.claimLu("PRNT" + m.group(1)) : claimFree();
    }

    private String claimFree() {
        for (int n = 1; n < 10000; n++) {
            String name = String.format("PRNT%04d", n);
            if (host.claimLu(name) != null) {
                return name;
            }
        }
        return null;
    }

    private void reject(int reason, String why) throws IOException {
        log("rejecting printer device type: " + why);
        lu = null;
        ch.sendSub(OPT_TN3270E, E_DEVICE_TYPE, E_REJECT, E_REASON, reason);
    }

    /** FUNCTIONS as for a terminal: the common subset is confirmed, or counter-requested. */
    private void onFunctions(boolean request, byte[] s) throws IOException {
        if (lu == null) {
            log("FUNCTIONS before an accepted DEVICE-TYPE; ignored");
            return;
        }
        TreeSet<Integer> common = ch.agreeFunctions(request, s, SUPPORTED_FUNCTIONS, () -> ++functionRounds);
        if (common == null) {
            return;
        }
        functions.clear();
        functions.addAll(common);
        ch.tn3270e = true;
        log("TN3270E agreed: " + PRINTER_TYPE + " on printer LU " + lu + ", functions "
                + common.stream().map(TelnetChannel::functionName).toList());
        synchronized (this) {
            ready = true;
            host.printers.add(this);
            boundLuType = 0;
            if (functions.contains(F_BIND)) {
                bind(1); // an SCS printer until a job asks for the 3270 data stream
            }
        }
    }

    private void onRecord(byte[] r) {
        if (ch.tn3270e && r.length >= 5 && r[0] == DT_RESPONSE) {
            log("    " + (r[2] == 0 ? "positive" : "NEGATIVE") + " response from printer " + lu + " to seq "
                    + (((r[3] & 0xFF) << 8) | (r[4] & 0xFF)));
            responses.add(r);
        } else {
            log("    a printer LU sends only responses; record ignored");
        }
    }

    // ------------------------------------------------------------------ print jobs

    /**
     * The PRINT command of a terminal: "PRINT text" prints as SCS, "PRINT3 text" as the 3270 data
     * stream; ';' in the text starts a new line and '|' a new page.
     *
     * @return the message for the terminal's screen, or null when the text is not a print command
     */
    static String printCommand(Tn3270Host host, String displayLu, String typed) throws IOException {
        Matcher m = Pattern.compile("(?i)PRINT(3)?(?:\\s+(.*))?").matcher(typed.strip());
        if (!m.matches()) {
            return null;
        }
        boolean ds = m.group(1) != null;
        String text = m.group(2) == null ? "" : m.group(2);
        if (text.isBlank()) {
            return "PRINT text or PRINT3 text; ';' starts a line, '|' a page.";
        }
        PrinterSession p = host.printers.forDisplay(displayLu);
        if (p == null || !p.ready) {
            return "No printer LU is connected: start a printer session first.";
        }
        List<List<String>> pages = new ArrayList<>();
        for (String page : text.split("\\|", -1)) {
            pages.add(List.of(page.split(";", -1)));
        }
        return p.printJob(pages, ds);
    }

    /**
     * Sends one job, a record per page, each waited for when responses are agreed; a negative
     * response ends the job early. PRINT-EOJ closes it either way.
     */
    private synchronized String printJob(List<List<String>> pages, boolean ds) throws IOException {
        int luType = ds ? 3 : 1;
        String how = ds ? "3270 data stream (LU 3)" : "SCS (LU 1)";
        if (functions.contains(F_BIND)) {
            if (boundLuType != luType) {
                if (boundLuType != 0) {
                    ch.sendRecord(DT_UNBIND, 0, 0, new byte[] {0x01});
                }
                String answer = await(bind(luType), "BIND-IMAGE");
                if (answer != null) {
                    return "Printer " + lu + " refused the BIND (" + answer + ").";
                }
            }
        } else if (!functions.contains(ds ? F_DATA_STREAM_CTL : F_SCS_CTL_CODES)) {
            return "Printer " + lu + " did not agree " + functionName(ds ? F_DATA_STREAM_CTL : F_SCS_CTL_CODES)
                    + ": no " + how + " job.";
        }
        log("print job for " + lu + " as " + how + ": " + pages.size() + " page(s)");
        String refused = null;
        int printed = 0;
        for (int n = 0; n < pages.size() && refused == null; n++) {
            if (n > 0 && host.printPaceMs() > 0) {
                sleep(host.printPaceMs());
            }
            byte[] record = ds ? writePage(pages.get(n), n > 0) : scsPage(pages.get(n), n > 0);
            refused = send(ds ? DT_3270 : DT_SCS, record, "page " + (n + 1));
            if (refused == null) {
                printed++;
            }
        }
        String eoj = send(DT_PRINT_EOJ, new byte[0], "end of job");
        String result = refused != null
                ? "Printer " + lu + " refused page " + (printed + 1) + " of " + pages.size() + " (" + refused + "); job ended."
                : eoj != null ? "Printer " + lu + " answered the end of job " + eoj + "."
                : "Printed " + pages.size() + " page(s) on " + lu + " as " + (ds ? "3270 data (LU 3)." : "SCS (LU 1).");
        log(result);
        return result;
    }

    /** SCS page: lines separated by NL, a form feed first on every page after the first. */
    private static byte[] scsPage(List<String> lines, boolean newPage) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (newPage) {
            b.write(SCS_FF);
        }
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                b.write(SCS_NL);
            }
            b.writeBytes(toEbcdic(lines.get(i)));
        }
        return b.toByteArray();
    }

    /** 3270 print page: Erase/Write with start-print, lines ended by NL orders, FF order for later pages. */
    private static byte[] writePage(List<String> lines, boolean newPage) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(CMD_EW);
        b.write(code6(WCC_START_PRINT));
        if (newPage) {
            b.write(ORDER_FF);
        }
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                b.write(ORDER_NL);
            }
            b.writeBytes(toEbcdic(lines.get(i)));
        }
        return b.toByteArray();
    }

    /** BIND-IMAGE for a printer: byte 14 of the RU is the LU type (1 = SCS, 3 = 3270 data stream). */
    private int bind(int luType) throws IOException {
        // The primary LU named in this BIND is always STUBHOST; a real host names its own
        // application here.
        byte[] plu = toEbcdic("STUBHOST");
        ByteArrayOutputStream ru = new ByteArrayOutputStream();
        // Every BIND field except the LU type is fixed here, whatever the printer; a real host
        // takes them from the session's mode.
        ru.writeBytes(new byte[] {0x31, 0x01, 0x03, 0x03, (byte) 0xB1, (byte) 0x90, 0x30, (byte) 0x80, 0x00, 0x00,
            (byte) 0x87, (byte) 0x87, 0x00, 0x00, (byte) luType, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) plu.length});
        ru.writeBytes(plu);
        ru.write(0);
        boundLuType = luType;
        log("    BIND: printer LU type " + luType);
        return sendRecord(DT_BIND, ru.toByteArray());
    }

    /** Sends one record, asking for a response when RESPONSES was agreed; returns its number, -1 if none is asked. */
    private int sendRecord(int dataType, byte[] payload) throws IOException {
        boolean ask = functions.contains(F_RESPONSES);
        int seq = ch.sendRecord(dataType, 0, ask ? 0x02 : 0x00, payload);
        return ask ? seq : -1;
    }

    /** Sends one record and waits for the printer's response, when one is asked for. */
    private String send(int dataType, byte[] payload, String what) throws IOException {
        return await(sendRecord(dataType, payload), what);
    }

    /**
     * Waits for the response to one record (read by the printer's own thread).
     *
     * @return null when accepted (or no response was asked for), else what the printer answered
     */
    private String await(int seq, String what) {
        if (seq < 0) {
            return null;
        }
        long end = System.currentTimeMillis() + RESPONSE_WAIT_MS;
        try {
            for (long left = RESPONSE_WAIT_MS; left > 0; left = end - System.currentTimeMillis()) {
                byte[] r = responses.poll(left, TimeUnit.MILLISECONDS);
                if (r != null && (((r[3] & 0xFF) << 8) | (r[4] & 0xFF)) == seq) {
                    return r[2] == 0 ? null : String.format("negative response, code %02X", r.length > 5 ? r[5] & 0xFF : 0);
                }
                // a response to an earlier record (or to one not waited for) is dropped
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("    no response from printer " + lu + " to " + what + " (seq " + seq + ")");
        return "no response";
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
