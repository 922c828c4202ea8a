// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: an NVT (line-mode telnet) session, served on the host's NVT option (--nvt) or when a
// client refuses the 3270 options. It echoes each character, and answers each typed line with
// ANSI/VT output: cursor moves, erase, scroll region, colours and the window title (OSC).
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static tn3270host.TelnetChannel.*;

/** Serves one connection as a line-oriented ANSI host, from the welcome screen to "quit". */
final class NvtSession {

    static final int OPT_ECHO = 1, OPT_SGA = 3, OPT_NAWS = 31;
    private static final String ESC = "\u001b";
    private static final String CSI = ESC + "[";
    /** The welcome waits this long for the window size (NAWS) before drawing at 24x80. */
    private static final int SIZE_WAIT_MS = 700;
    private static final String[] COLOURS = {"black", "red", "green", "yellow", "blue", "magenta", "cyan", "white"};
    /** Final byte (with its number for "~" keys) of the key sequences a client sends, by name. */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("A", "Up"), Map.entry("B", "Down"), Map.entry("C", "Right"), Map.entry("D", "Left"),
            Map.entry("H", "Home"), Map.entry("F", "End"), Map.entry("Z", "Back-tab"),
            Map.entry("P", "F1"), Map.entry("Q", "F2"), Map.entry("R", "F3"), Map.entry("S", "F4"),
            Map.entry("2~", "Insert"), Map.entry("3~", "Delete"), Map.entry("5~", "Page-up"), Map.entry("6~", "Page-down"),
            Map.entry("15~", "F5"), Map.entry("17~", "F6"), Map.entry("18~", "F7"), Map.entry("19~", "F8"),
            Map.entry("20~", "F9"), Map.entry("21~", "F10"), Map.entry("23~", "F11"), Map.entry("24~", "F12"),
            Map.entry("25~", "F13"), Map.entry("26~", "F14"), Map.entry("28~", "F15"), Map.entry("29~", "F16"),
            Map.entry("31~", "F17"), Map.entry("32~", "F18"), Map.entry("33~", "F19"), Map.entry("34~", "F20"));

    private final TelnetChannel ch;
    private final String why;
    private int rows = 24;
    private int cols = 80;
    private String termType = "(not told)";
    private boolean drawn;
    private boolean quit;
    private int lines;
    /** The line being typed (bytes as sent, UTF-8). */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /** An escape sequence being received, or null; and whether a CR just ended a line. */
    private StringBuilder escape;
    private boolean afterCr;

    /**
     * @param why said in the log and on the welcome screen: how this connection came to NVT
     */
    NvtSession(TelnetChannel ch, String why) {
        this.ch = ch;
        this.why = why;
    }

    private void log(String text) {
        Tn3270Host.log(ch.tag(), text);
    }

    /** Offers echo and go-ahead suppression, asks for the size and type, then serves lines. */
    void run() throws IOException {
        log("NVT session: " + why);
        ch.nvt = true;
        ch.requestWill(OPT_ECHO);
        ch.requestWill(OPT_SGA);
        ch.requestDo(OPT_SGA);
        ch.requestDo(OPT_NAWS);
        ch.requestDo(OPT_TTYPE);
        ch.setTimeout(SIZE_WAIT_MS);
        while (!quit) {
            TelnetChannel.Event ev = ch.next();
            switch (ev.kind()) {
                case EOF -> {
                    log("client closed the connection");
                    return;
                }
                case TIMEOUT -> welcome();
                case OPTION -> {
                    if (ev.opt() == OPT_TTYPE && ev.code() == WILL) {
                        ch.sendSub(OPT_TTYPE, 1);
                    }
                }
                case SUB -> onSub(ev.data());
                case TEXT -> onText(ev.data());
                case RECORD -> onText(ev.data()); // a client that frames records anyway
                default -> log("    not used by the NVT host; ignored");
            }
        }
    }

    private void onSub(byte[] s) throws IOException {
        int opt = s.length > 0 ? s[0] & 0xFF : -1;
        if (opt == OPT_NAWS && s.length >= 5) {
            int c = ((s[1] & 0xFF) << 8) | (s[2] & 0xFF);
            int r = ((s[3] & 0xFF) << 8) | (s[4] & 0xFF);
            log("    window size " + c + " x " + r);
            if (c >= 20 && r >= 8 && (c != cols || r != rows)) {
                cols = c;
                rows = r;
                if (drawn) {
                    frame("Window size changed to " + cols + " x " + rows + ".");
                }
            }
            welcome();
        } else if (opt == OPT_TTYPE && s.length > 1 && s[1] == 0) {
            termType = ascii(s, 2, s.length);
            if (drawn) {
                status("Terminal type: " + termType);
            }
        }
    }

    /** Draws the first screen once, with the size known (or after the wait). */
    private void welcome() throws IOException {
        ch.setTimeout(0);
        if (!drawn) {
            drawn = true;
            frame("Welcome: " + why + ".");
        }
    }

    // ------------------------------------------------------------------ input

    /** Each byte typed: echo printable ones, edit the line, end it on CR or LF, decode escapes. */
    private void onText(byte[] data) throws IOException {
        welcome();
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        for (byte x : data) {
            int b = x & 0xFF;
            if (escape != null) {
                escape.append((char) b);
                if (escapeDone()) {
                    flushEcho(echo);
                    onKey(escape.toString());
                    escape = null;
                }
                continue;
            }
            boolean prevCr = afterCr;
            afterCr = b == '\r';
            if (prevCr && (b == '\n' || b == 0) || b == 0) {
                continue; // the LF or NUL of a CR LF / CR NUL end of line; other NULs are padding
            }
            if (b == 0x1B) {
                escape = new StringBuilder();
            } else if (b == '\r' || b == '\n') {
                flushEcho(echo);
                onLine(line.toString(StandardCharsets.UTF_8));
                line.reset();
                if (quit) {
                    return;
                }
            } else if (b == 0x08 || b == 0x7F) {
                if (unType()) {
                    echo.writeBytes("\b \b".getBytes(StandardCharsets.US_ASCII));
                }
            } else if (b == 0x0C) {
                flushEcho(echo);
                frame("Screen redrawn (Ctrl+L).");
            } else if (b >= 0x20 || b == '\t') {
                line.write(b);
                echo.write(b);
            } else {
                flushEcho(echo);
                status("Control character Ctrl+" + (char) (b + '@') + " (" + b + ")");
            }
        }
        flushEcho(echo);
        if (escape != null && escape.length() == 0) {
            escape = null; // ESC alone, nothing after it in this chunk: the Escape key itself
            status("Key: Escape   sent as ESC");
        }
    }

    /** Takes the last character (all its UTF-8 bytes) off the line; false when it was empty. */
    private boolean unType() {
        byte[] b = line.toByteArray();
        int n = b.length;
        if (n == 0) {
            return false;
        }
        do {
            n--;
        } while (n > 0 && (b[n] & 0xC0) == 0x80);
        line.reset();
        line.write(b, 0, n);
        return true;
    }

    private void flushEcho(ByteArrayOutputStream echo) throws IOException {
        if (echo.size() > 0) {
            sendBytes(echo.toByteArray());
            echo.reset();
        }
    }

    /** ESC x, ESC O x, or ESC [ params final (a byte from 0x40 to 0x7E). */
    private boolean escapeDone() {
        int n = escape.length();
        char first = escape.charAt(0);
        char last = escape.charAt(n - 1);
        if (first == '[') {
            return n > 1 && last >= 0x40 && last <= 0x7E;
        }
        return first != 'O' || n == 2;
    }

    /** A key sequence from the client: named on the status line (cursor saved and put back). */
    private void onKey(String seq) throws IOException {
        String body = seq.startsWith("[") || seq.startsWith("O") ? seq.substring(1) : seq;
        int semi = body.indexOf(';');
        String mods = semi >= 0 ? body.substring(semi + 1, body.length() - 1) : "";
        String key = semi >= 0 ? body.substring(0, semi) + body.charAt(body.length() - 1) : body;
        if (key.startsWith("1") && key.length() == 2 && !key.endsWith("~")) {
            key = key.substring(1); // ESC [ 1 ; 5 A: a cursor key with modifiers
        }
        String name = seq.length() == 1 ? "Alt+" + seq : KEYS.getOrDefault(key, "unknown key");
        String shown = "ESC " + seq.replace("\u001b", "ESC ");
        status("Key: " + name + (mods.isEmpty() ? "" : " (modifiers " + mods + ")") + "   sent as " + shown);
    }

    // ------------------------------------------------------------------ answers

    private void onLine(String typed) throws IOException {
        lines++;
        String text = typed.strip();
        String word = text.isEmpty() ? "" : text.split("\\s+", 2)[0].toLowerCase();
        String rest = text.substring(word.length()).strip();
        log("    line " + lines + ": '" + typed + "'");
        StringBuilder out = new StringBuilder("\r\n");
        switch (word) {
            case "" -> out.append("(an empty line)");
            case "help" -> out.append(help());
            case "title" -> {
                String title = rest.isEmpty() ? "NVT stand-in host" : rest;
                // OSC 0: the window title (and icon name), ended by BEL.
                out.append(ESC).append("]0;").append(title).append('\u0007')
                        .append("Window title set to \"").append(title).append("\".");
            }
            case "colors", "colours" -> out.append(colourTable());
            case "clear" -> {
                frame("Screen cleared by \"clear\".");
                return;
            }
            case "at" -> out.append(at(rest));
            case "quit", "exit", "logoff" -> {
                sendText(out.append(CSI).append("1;33mGoodbye.").append(CSI).append("0m\r\n").toString());
                log("    NVT session ended by '" + word + "'");
                quit = true;
                return;
            }
            default -> out.append("You typed ").append(CSI).append("1;33m\"").append(text).append('"').append(CSI)
                    .append("0m: ").append(text.codePointCount(0, text.length())).append(" characters, ")
                    .append(text.isEmpty() ? 0 : text.split("\\s+").length).append(" word(s); reversed: ")
                    .append(CSI).append("36m").append(new StringBuilder(text).reverse()).append(CSI).append("0m");
        }
        sendText(out.append("\r\n").append(prompt()).toString());
        status("Lines typed: " + lines);
    }

    private static String help() {
        return "Commands: help | title TEXT | colors | at ROW COL TEXT | clear | quit"
                + "\r\nAnything else is answered; function and cursor keys are named below.";
    }

    /** The 8 colours as foreground (normal and bold) and as background, one SGR each. */
    private static String colourTable() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < COLOURS.length; i++) {
            sb.append(i == 0 ? "" : "\r\n").append(CSI).append(30 + i).append('m').append(String.format("%-8s", COLOURS[i]))
                    .append(CSI).append("1m bold ").append(CSI).append("0m ")
                    .append(CSI).append(40 + i).append(';').append(i == 7 || i == 3 || i == 6 ? 30 : 37).append('m')
                    .append(String.format(" background %-8s", COLOURS[i])).append(CSI).append("0m");
        }
        return sb.toString();
    }

    /** "at ROW COL TEXT": writes TEXT there (CUP), then puts the cursor back (DECSC/DECRC). */
    private String at(String args) {
        String[] p = args.split("\\s+", 3);
        try {
            int r = Integer.parseInt(p[0]);
            int c = Integer.parseInt(p[1]);
            String text = p.length > 2 ? p[2] : "*";
            if (r < 1 || r > rows || c < 1 || c > cols) {
                return "Row must be 1-" + rows + " and column 1-" + cols + ".";
            }
            return ESC + "7" + CSI + r + ";" + c + "H" + CSI + "7m" + text + CSI + "0m" + ESC + "8"
                    + "Wrote \"" + text + "\" at row " + r + ", column " + c + ".";
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "Usage: at ROW COL TEXT";
        }
    }

    // ------------------------------------------------------------------ screen

    private static String prompt() {
        return CSI + "1;32mnvt>" + CSI + "0m ";
    }

    /**
     * The whole screen: erase, a banner on row 1, a scroll region from row 3 to the row above
     * the status line, the status line at the bottom, then the cursor into the region.
     */
    private void frame(String message) throws IOException {
        String banner = String.format(" NVT STAND-IN HOST   %d x %d   ", cols, rows);
        StringBuilder sb = new StringBuilder(CSI + "r" + CSI + "0m" + CSI + "2J" + CSI + "H");
        sb.append(ESC).append("]0;NVT stand-in host").append('\u0007');
        sb.append(CSI).append("1;37;44m").append(banner).append(CSI).append("K").append(CSI).append("0m");
        sb.append(CSI).append("3;").append(rows - 1).append('r');
        sb.append(CSI).append("3;1H").append(CSI).append("33m").append(message).append(CSI).append("0m\r\n")
                .append(help()).append("\r\n\r\n").append(prompt()).append(line.toString(StandardCharsets.UTF_8));
        sendText(sb.toString());
        status("Terminal type: " + termType);
    }

    /** Rewrites the status line (last row, reverse video) and puts the cursor back. */
    private void status(String text) throws IOException {
        String t = text.length() > cols - 2 ? text.substring(0, cols - 2) : text;
        sendText(ESC + "7" + CSI + rows + ";1H" + CSI + "2K" + CSI + "7m " + t + " " + CSI + "0m" + ESC + "8");
    }

    private void sendText(String s) throws IOException {
        sendBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends text as is, with 0xFF doubled; the log shows ESC and controls readably. */
    private void sendBytes(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte x : b) {
            out.write(x);
            if ((x & 0xFF) == IAC) {
                out.write(IAC);
            }
        }
        ch.sendRaw(out.toByteArray(), "TEXT '" + readable(b) + "'");
    }

    static String readable(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        s.chars().forEach(c -> sb.append(c == 0x1B ? "<ESC>" : c == '\r' ? "<CR>" : c == '\n' ? "<LF>"
                : c == 7 ? "<BEL>" : c == 8 ? "<BS>" : c < 0x20 ? "<" + c + ">" : String.valueOf((char) c)));
        return sb.toString();
    }
}
