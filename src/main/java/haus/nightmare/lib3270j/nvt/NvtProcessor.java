package haus.nightmare.lib3270j.nvt;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * NVT (character mode) terminal: interprets the ASCII/VT100/ANSI byte stream of a host that is
 * not in 3270 mode and draws it into the cells of the {@link ScreenBuffer}, and turns keys into
 * the byte sequences such a host expects.
 *
 * <p>It understands the control characters, cursor movement, erase, insert/delete, scrolling
 * regions, SGR colours and highlighting (mapped onto the 3270 colour codes the renderer knows),
 * the alternate screen, DEC line drawing, the cursor-key and keypad modes, status reports, and
 * the OSC window title and clipboard strings. Incoming text is decoded as UTF-8, with stray
 * 8-bit bytes taken as Latin-1; outgoing text is sent as UTF-8.</p>
 */
public class NvtProcessor {

    private static final Logger log = Logger.getLogger(NvtProcessor.class.getName());

    /** Receives the window title a host sets with OSC 0 or OSC 2. */
    public interface NvtTitleListener {
        /**
         * @param title the new title; empty restores the default
         */
        void onTitleChanged(String title);
    }

    /** Gives the host read and write access to the local clipboard (OSC 52). */
    public interface ClipboardHandler {
        /** Returns the clipboard text, or an empty string. */
        String getClipboardText();

        /** Replaces the clipboard text. */
        void setClipboardText(String text);
    }

    private static final char ESC = 0x1B;
    /** An unfinished escape string longer than this is dropped, not kept waiting. */
    private static final int MAX_PENDING = 1 << 20;

    // AWT virtual key codes (java.awt.event.KeyEvent), copied so the library stays free of AWT.
    private static final int VK_BACK_SPACE = 8, VK_TAB = 9, VK_ENTER = 10, VK_ESCAPE = 27;
    private static final int VK_PAGE_UP = 33, VK_PAGE_DOWN = 34, VK_END = 35, VK_HOME = 36;
    private static final int VK_LEFT = 37, VK_UP = 38, VK_RIGHT = 39, VK_DOWN = 40;
    private static final int VK_A = 65, VK_Z = 90;
    private static final int VK_NUMPAD0 = 96, VK_NUMPAD9 = 105, VK_MULTIPLY = 106, VK_ADD = 107;
    private static final int VK_SEPARATOR = 108, VK_SUBTRACT = 109, VK_DECIMAL = 110, VK_DIVIDE = 111;
    private static final int VK_F1 = 112, VK_F12 = 123, VK_DELETE = 127, VK_INSERT = 155;
    private static final int VK_F13 = 61440, VK_F24 = 61451;

    /** SGR colour index 0-7 as 3270 colour code (neutral/black, red, green, yellow, blue, pink, turquoise, white). */
    private static final byte[] ANSI_TO_3270 = {
            (byte) 0xF8, (byte) 0xF2, (byte) 0xF4, (byte) 0xF6,
            (byte) 0xF1, (byte) 0xF3, (byte) 0xF5, (byte) 0xF7};

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private volatile Consumer<byte[]> outputSender;
    private final List<ScreenUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NvtTitleListener> titleListeners = new CopyOnWriteArrayList<>();
    private volatile ClipboardHandler clipboardHandler;

    /** Bytes of an escape sequence or UTF-8 character split across two network reads. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Work to run once the screen lock is released: callbacks and answers to the host. */
    private final List<Runnable> deferred = new ArrayList<>();

    private int row, col;
    /** Set after writing the last column; the next character wraps first (VT100 behaviour). */
    private boolean wrapPending;
    /** Scroll region; -1 means the screen edge, so a resize needs no fix-up. */
    private int marginTop = -1, marginBottom = -1;
    private byte fg, bg, gr;
    private boolean autoWrap = true;
    private boolean insertMode;
    private volatile boolean applicationCursor;
    private volatile boolean applicationKeypad;
    private boolean g0LineDrawing, g1LineDrawing, shiftOut;
    private boolean bell, resized;
    private int savedRow, savedCol;
    private byte savedFg, savedBg, savedGr;
    /** Main-screen cells kept while the alternate screen is shown, or null. */
    private ExtendedAttribute[] mainScreen;

    /**
     * @param screen     the buffer the terminal draws into
     * @param translator used to keep each cell's EBCDIC code in step with its character
     */
    public NvtProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
        this.screen = screen;
        this.translator = translator;
    }

    // ==================== Wiring ====================

    /**
     * Sets where bytes for the host go (answers to status queries and keys).
     *
     * @param sender receives each outbound byte block
     */
    public void setOutputSender(Consumer<byte[]> sender) {
        this.outputSender = sender;
    }

    /** Registers a listener told after each block of host data is drawn. */
    public void addScreenUpdateListener(ScreenUpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Removes a screen listener. */
    public void removeScreenUpdateListener(ScreenUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Registers a listener for window-title changes. */
    public void addTitleListener(NvtTitleListener listener) {
        if (listener != null && !titleListeners.contains(listener)) {
            titleListeners.add(listener);
        }
    }

    /** Removes a title listener. */
    public void removeTitleListener(NvtTitleListener listener) {
        titleListeners.remove(listener);
    }

    /** Sets the clipboard access used by OSC 52; null refuses the host's requests. */
    public void setClipboardHandler(ClipboardHandler handler) {
        this.clipboardHandler = handler;
    }

    /** Returns whether the host switched the keypad to application mode (DECKPAM). */
    public boolean isApplicationKeypad() {
        return applicationKeypad;
    }

    // ==================== Host data ====================

    /**
     * Draws a block of NVT data from the host. Sequences cut off at the end of the block are
     * kept and completed by the next call.
     *
     * @param data   the bytes
     * @param offset start of the block
     * @param length length of the block
     */
    public void processNVTData(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        List<Runnable> after;
        boolean alarm;
        boolean sizeChanged;
        int cursor;
        synchronized (this) {
            byte[] buf = data;
            int start = offset;
            int end = offset + length;
            if (pending.size() > 0) {
                pending.write(data, offset, length);
                buf = pending.toByteArray();
                pending.reset();
                start = 0;
                end = buf.length;
            }
            synchronized (screen) {
                fitScreen();
                clampCursor();
                int i = start;
                while (i < end) {
                    int b = buf[i] & 0xFF;
                    int next;
                    if (b == ESC) {
                        next = processAnsiEscapeSequence(buf, start, end - start, i);
                    } else if (b < 0x20 || b == 0x7F) {
                        control(b);
                        next = i + 1;
                    } else if (b < 0x80) {
                        print((char) b);
                        next = i + 1;
                    } else {
                        next = decodeUtf8(buf, i, end);
                    }
                    if (next <= i) {
                        // Unfinished: keep the rest for the next block, unless it is runaway.
                        if (end - i < MAX_PENDING) {
                            pending.write(buf, i, end - i);
                            break;
                        }
                        next = i + 1;
                    }
                    i = next;
                }
                cursor = row * screen.getCols() + col;
                screen.markAllChanged();
            }
            after = new ArrayList<>(deferred);
            deferred.clear();
            alarm = bell;
            sizeChanged = resized;
            bell = false;
            resized = false;
        }

        // Listeners run outside both locks so they may read the screen or send freely.
        screen.setCursorAddress(cursor);
        for (Runnable r : after) {
            r.run();
        }
        for (ScreenUpdateListener l : listeners) {
            if (sizeChanged) {
                l.onScreenSizeChanged(screen.getRows(), screen.getCols());
            }
            if (alarm) {
                l.onSoundAlarm();
            }
        }
        screen.notifyScreenUpdate();
        for (ScreenUpdateListener l : listeners) {
            l.onScreenUpdated();
        }
    }

    /**
     * Interprets the escape sequence starting at {@code start} (an ESC byte).
     *
     * @param data   the bytes
     * @param offset start of the valid region of {@code data}
     * @param length length of the valid region
     * @param start  index of the ESC byte
     * @return the index after the sequence, or {@code start} when the region ends before the
     *         sequence does
     */
    public synchronized int processAnsiEscapeSequence(byte[] data, int offset, int length, int start) {
        int end = offset + length;
        if (start + 1 >= end) {
            return start;
        }
        int b = data[start + 1] & 0xFF;
        if (b < 0x20) {
            // A control character cancels the escape; it is then handled on its own.
            return start + 1;
        }
        switch (b) {
            case '[':
                return parseCsi(data, start + 2, end, start);
            case ']':
                return parseString(data, start + 2, end, start, true);
            case 'P': case 'X': case '^': case '_':
                // DCS, SOS, PM and APC strings carry nothing this terminal uses.
                return parseString(data, start + 2, end, start, false);
            case '(': case ')': case '*': case '+': case '#': case '%':
                if (start + 2 >= end) {
                    return start;
                }
                designate(b, data[start + 2] & 0xFF);
                return start + 3;
            case '7': saveCursor(); break;
            case '8': restoreCursor(); break;
            case 'D': lineFeed(); break;
            case 'E': col = 0; lineFeed(); break;
            case 'M': reverseIndex(); break;
            case 'c': resetTerminal(); break;
            case '=': applicationKeypad = true; break;
            case '>': applicationKeypad = false; break;
            default:
                log.finer("Ignored ESC " + (char) b);
                break;
        }
        return start + 2;
    }

    private int decodeUtf8(byte[] d, int i, int end) {
        int b = d[i] & 0xFF;
        int need = b >= 0xF0 && b < 0xF8 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 && b < 0xE0 ? 1 : 0;
        if (need == 0) {
            print((char) b);
            return i + 1;
        }
        int cp = b & (0x3F >> need);
        for (int k = 1; k <= need; k++) {
            if (i + k >= end) {
                return i;
            }
            int c = d[i + k] & 0xFF;
            if ((c & 0xC0) != 0x80) {
                // Not UTF-8 after all: the lead byte is a Latin-1 character.
                print((char) b);
                return i + 1;
            }
            cp = (cp << 6) | (c & 0x3F);
        }
        // Cells hold one UTF-16 unit, so characters beyond the BMP show as the replacement.
        print(cp <= 0xFFFF ? (char) cp : '\uFFFD');
        return i + need + 1;
    }

    // ==================== Characters and controls ====================

    private void print(char ch) {
        if (shiftOut ? g1LineDrawing : g0LineDrawing) {
            ch = lineDrawing(ch);
        }
        int cols = screen.getCols();
        if (wrapPending) {
            wrapPending = false;
            if (autoWrap) {
                col = 0;
                lineFeed();
            }
        }
        if (insertMode) {
            insertChars(1);
        }
        ExtendedAttribute ea = cell(row, col);
        ea.clear();
        ea.ucs4 = ch;
        int e = translator != null ? translator.unicodeToEbcdic(ch) : -1;
        ea.ec = (byte) (e > 0 ? e : 0);
        ea.fg = fg;
        ea.bg = bg;
        ea.gr = gr;
        if (col >= cols - 1) {
            col = cols - 1;
            wrapPending = autoWrap;
        } else {
            col++;
        }
    }

    private void control(int b) {
        switch (b) {
            case 0x07: bell = true; break;
            case 0x08:
                if (col > 0) col--;
                wrapPending = false;
                break;
            case 0x09:
                col = Math.min(screen.getCols() - 1, (col / 8 + 1) * 8);
                wrapPending = false;
                break;
            case 0x0A: case 0x0B: case 0x0C:
                lineFeed();
                break;
            case 0x0D:
                col = 0;
                wrapPending = false;
                break;
            case 0x0E: shiftOut = true; break;
            case 0x0F: shiftOut = false; break;
            default: break;
        }
    }

    private void designate(int which, int set) {
        if (which == '(') {
            g0LineDrawing = set == '0';
        } else if (which == ')') {
            g1LineDrawing = set == '0';
        } else if (which == '#' && set == '8') {
            // DECALN: the screen-alignment test pattern.
            for (int r = 0; r < screen.getRows(); r++) {
                for (int c = 0; c < screen.getCols(); c++) {
                    ExtendedAttribute ea = cell(r, c);
                    ea.clear();
                    ea.ucs4 = 'E';
                    int e = translator != null ? translator.unicodeToEbcdic('E') : -1;
                    ea.ec = (byte) (e > 0 ? e : 0);
                }
            }
        }
    }

    /** DEC special graphics: the letters a host uses for box drawing. */
    private static char lineDrawing(char c) {
        switch (c) {
            case '`': return '\u25C6';
            case 'a': return '\u2592';
            case 'f': return '\u00B0';
            case 'g': return '\u00B1';
            case 'j': return '\u2518';
            case 'k': return '\u2510';
            case 'l': return '\u250C';
            case 'm': return '\u2514';
            case 'n': return '\u253C';
            case 'q': return '\u2500';
            case 't': return '\u251C';
            case 'u': return '\u2524';
            case 'v': return '\u2534';
            case 'w': return '\u252C';
            case 'x': return '\u2502';
            case 'y': return '\u2264';
            case 'z': return '\u2265';
            case '~': return '\u00B7';
            default: return c;
        }
    }

    // ==================== CSI ====================

    private int parseCsi(byte[] d, int i, int end, int start) {
        int[] params = new int[16];
        int n = 0;
        int cur = -1;
        char prefix = 0;
        int first = i;
        for (; i < end; i++) {
            int c = d[i] & 0xFF;
            if (c >= '0' && c <= '9') {
                cur = Math.min(99999, (cur < 0 ? 0 : cur) * 10 + (c - '0'));
            } else if (c == ';' || c == ':') {
                if (n < params.length) params[n++] = cur;
                cur = -1;
            } else if (c >= 0x3C && c <= 0x3F) {
                if (i == first) prefix = (char) c;
            } else if (c >= 0x20 && c <= 0x2F) {
                // Intermediate bytes select variants this terminal does not implement.
                prefix = prefix == 0 ? '!' : prefix;
            } else if (c >= 0x40 && c <= 0x7E) {
                if (n < params.length) params[n++] = cur;
                csi(prefix, params, n, (char) c);
                return i + 1;
            } else {
                // A control character or 8-bit byte breaks off the sequence; it is handled as data.
                return i;
            }
        }
        return start;
    }

    /** Parameter k, or def when missing or zero. */
    private static int arg(int[] p, int n, int k, int def) {
        return k < n && p[k] > 0 ? p[k] : def;
    }

    private void csi(char prefix, int[] p, int n, char f) {
        int rows = screen.getRows();
        int cols = screen.getCols();
        int count = arg(p, n, 0, 1);
        if (prefix == '?') {
            if (f == 'h' || f == 'l') {
                for (int k = 0; k < n; k++) {
                    privateMode(p[k], f == 'h');
                }
            }
            return;
        }
        if (prefix == '>' && f == 'c') {
            reply("\u001B[>0;10;0c");
            return;
        }
        if (prefix != 0) {
            return;
        }
        if (f != 'm' && f != 'n' && f != 'c') {
            wrapPending = false;
        }
        switch (f) {
            case '@': insertChars(count); break;
            case 'A': row = Math.max(row >= top() ? top() : 0, row - count); break;
            case 'B': case 'e': row = Math.min(row <= bottom() ? bottom() : rows - 1, row + count); break;
            case 'C': case 'a': col = Math.min(cols - 1, col + count); break;
            case 'D': col = Math.max(0, col - count); break;
            case 'E': row = Math.min(row <= bottom() ? bottom() : rows - 1, row + count); col = 0; break;
            case 'F': row = Math.max(row >= top() ? top() : 0, row - count); col = 0; break;
            case 'G': case '`': col = Math.min(cols - 1, count - 1); break;
            case 'H': case 'f':
                row = Math.min(rows - 1, count - 1);
                col = Math.min(cols - 1, arg(p, n, 1, 1) - 1);
                break;
            case 'd': row = Math.min(rows - 1, count - 1); break;
            case 'J': eraseDisplay(n > 0 && p[0] > 0 ? p[0] : 0); break;
            case 'K': eraseLine(n > 0 && p[0] > 0 ? p[0] : 0); break;
            case 'L':
                if (row >= top() && row <= bottom()) scrollDown(row, bottom(), count);
                break;
            case 'M':
                if (row >= top() && row <= bottom()) scrollUp(row, bottom(), count);
                break;
            case 'P': deleteChars(count); break;
            case 'X': eraseCells(row, col, Math.min(cols - 1, col + count - 1)); break;
            case 'S': scrollUp(top(), bottom(), count); break;
            case 'T': if (n <= 1) scrollDown(top(), bottom(), count); break;
            case 'r': {
                int t = arg(p, n, 0, 1) - 1;
                int btm = arg(p, n, 1, rows) - 1;
                if (t < btm && btm < rows) {
                    marginTop = t;
                    marginBottom = btm;
                    row = 0;
                    col = 0;
                }
                break;
            }
            case 'm': sgr(p, n); break;
            case 'h': case 'l':
                for (int k = 0; k < n; k++) {
                    if (p[k] == 4) insertMode = f == 'h';
                }
                break;
            case 'n':
                if (n > 0 && p[0] == 5) {
                    reply("\u001B[0n");
                } else if (n > 0 && p[0] == 6) {
                    reply("\u001B[" + (row + 1) + ";" + (col + 1) + "R");
                }
                break;
            case 'c':
                // Primary device attributes: a VT100 with advanced video.
                reply("\u001B[?1;2c");
                break;
            case 's': saveCursor(); break;
            case 'u': restoreCursor(); break;
            default:
                log.finer("Ignored CSI " + f);
                break;
        }
    }

    private void privateMode(int mode, boolean on) {
        switch (mode) {
            case 1: applicationCursor = on; break;
            case 7: autoWrap = on; if (!on) wrapPending = false; break;
            case 47: case 1047: case 1049: alternateScreen(on, mode == 1049); break;
            default: break;
        }
    }

    private void sgr(int[] p, int n) {
        if (n == 0) {
            fg = bg = gr = 0;
            return;
        }
        for (int k = 0; k < n; k++) {
            int v = Math.max(0, p[k]);
            if (v == 0) {
                fg = bg = gr = 0;
            } else if (v == 1) {
                gr |= ExtendedAttribute.GR_INTENSIFY;
            } else if (v == 4) {
                gr |= ExtendedAttribute.GR_UNDERLINE;
            } else if (v == 5 || v == 6) {
                gr |= ExtendedAttribute.GR_BLINK;
            } else if (v == 7) {
                gr |= ExtendedAttribute.GR_REVERSE;
            } else if (v == 22) {
                gr &= ~ExtendedAttribute.GR_INTENSIFY;
            } else if (v == 24) {
                gr &= ~ExtendedAttribute.GR_UNDERLINE;
            } else if (v == 25) {
                gr &= ~ExtendedAttribute.GR_BLINK;
            } else if (v == 27) {
                gr &= ~ExtendedAttribute.GR_REVERSE;
            } else if (v >= 30 && v <= 37) {
                fg = ANSI_TO_3270[v - 30];
            } else if (v == 39) {
                fg = 0;
            } else if (v >= 40 && v <= 47) {
                bg = ANSI_TO_3270[v - 40];
            } else if (v == 49) {
                bg = 0;
            } else if (v >= 90 && v <= 97) {
                fg = brightColor(v - 90);
            } else if (v >= 100 && v <= 107) {
                bg = brightColor(v - 100);
            } else if ((v == 38 || v == 48) && k + 1 < n) {
                // 256-colour and RGB forms: the basic colours are kept, the rest skipped.
                int byteColor = 0;
                if (p[k + 1] == 5 && k + 2 < n) {
                    int idx = Math.max(0, p[k + 2]);
                    byteColor = idx < 8 ? ANSI_TO_3270[idx] : idx < 16 ? brightColor(idx - 8) : 0;
                    k += 2;
                } else if (p[k + 1] == 2) {
                    k += 4;
                }
                if (v == 38) fg = (byte) byteColor; else bg = (byte) byteColor;
            }
        }
    }

    private static byte brightColor(int i) {
        // Bright black is grey and bright white is the 3270 white; the rest share the base code.
        return i == 0 ? (byte) 0xFE : i == 7 ? (byte) 0xFF : ANSI_TO_3270[i];
    }

    // ==================== OSC and other strings ====================

    private int parseString(byte[] d, int i, int end, int start, boolean osc) {
        for (int j = i; j < end; j++) {
            int c = d[j] & 0xFF;
            if (c == 0x07) {
                if (osc) osc(new String(d, i, j - i, StandardCharsets.UTF_8));
                return j + 1;
            }
            if (c == ESC) {
                if (j + 1 >= end) {
                    return start;
                }
                if (d[j + 1] == '\\') {
                    if (osc) osc(new String(d, i, j - i, StandardCharsets.UTF_8));
                    return j + 2;
                }
                // Any other escape abandons the string and starts anew.
                return j;
            }
        }
        return start;
    }

    private void osc(String s) {
        int semi = s.indexOf(';');
        String code = semi < 0 ? s : s.substring(0, semi);
        String text = semi < 0 ? "" : s.substring(semi + 1);
        switch (code) {
            case "0":
            case "2":
                deferred.add(() -> {
                    for (NvtTitleListener l : titleListeners) {
                        l.onTitleChanged(text);
                    }
                });
                break;
            case "52":
                clipboard(text);
                break;
            default:
                log.finer("Ignored OSC " + code);
                break;
        }
    }

    /** OSC 52: "selection;base64" writes the clipboard, "selection;?" asks for it. */
    private void clipboard(String text) {
        ClipboardHandler handler = clipboardHandler;
        if (handler == null) {
            return;
        }
        int semi = text.indexOf(';');
        String selection = semi < 0 ? "c" : text.substring(0, semi);
        String payload = semi < 0 ? text : text.substring(semi + 1);
        if ("?".equals(payload)) {
            deferred.add(() -> {
                String clip = handler.getClipboardText();
                String b64 = Base64.getEncoder().encodeToString(
                        (clip != null ? clip : "").getBytes(StandardCharsets.UTF_8));
                send("\u001B]52;" + selection + ";" + b64 + "\u0007");
            });
        } else {
            try {
                String decoded = new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8);
                deferred.add(() -> handler.setClipboardText(decoded));
            } catch (IllegalArgumentException e) {
                log.fine("OSC 52 with bad base64 ignored");
            }
        }
    }

    // ==================== Screen operations ====================

    private int top() {
        return marginTop >= 0 && marginTop < screen.getRows() ? marginTop : 0;
    }

    private int bottom() {
        int rows = screen.getRows();
        return marginBottom >= 0 && marginBottom < rows && marginBottom > top() ? marginBottom : rows - 1;
    }

    private ExtendedAttribute cell(int r, int c) {
        return screen.getCell(r * screen.getCols() + c);
    }

    private void lineFeed() {
        wrapPending = false;
        if (row == bottom()) {
            scrollUp(top(), bottom(), 1);
        } else if (row < screen.getRows() - 1) {
            row++;
        }
    }

    private void reverseIndex() {
        wrapPending = false;
        if (row == top()) {
            scrollDown(top(), bottom(), 1);
        } else if (row > 0) {
            row--;
        }
    }

    private void scrollUp(int from, int to, int count) {
        count = Math.min(count, to - from + 1);
        for (int r = from; r <= to - count; r++) {
            copyRow(r + count, r);
        }
        for (int r = to - count + 1; r <= to; r++) {
            eraseCells(r, 0, screen.getCols() - 1);
        }
    }

    private void scrollDown(int from, int to, int count) {
        count = Math.min(count, to - from + 1);
        for (int r = to; r >= from + count; r--) {
            copyRow(r - count, r);
        }
        for (int r = from; r < from + count; r++) {
            eraseCells(r, 0, screen.getCols() - 1);
        }
    }

    private void copyRow(int src, int dst) {
        for (int c = 0; c < screen.getCols(); c++) {
            cell(dst, c).copyFrom(cell(src, c));
        }
    }

    /** Blanks columns from..to of a row, keeping the current background (as xterm does). */
    private void eraseCells(int r, int from, int to) {
        for (int c = Math.max(0, from); c <= to; c++) {
            ExtendedAttribute ea = cell(r, c);
            ea.clear();
            ea.bg = bg;
        }
    }

    private void eraseDisplay(int mode) {
        int rows = screen.getRows();
        int cols = screen.getCols();
        if (mode == 0) {
            eraseCells(row, col, cols - 1);
            for (int r = row + 1; r < rows; r++) eraseCells(r, 0, cols - 1);
        } else if (mode == 1) {
            for (int r = 0; r < row; r++) eraseCells(r, 0, cols - 1);
            eraseCells(row, 0, col);
        } else {
            for (int r = 0; r < rows; r++) eraseCells(r, 0, cols - 1);
        }
    }

    private void eraseLine(int mode) {
        int cols = screen.getCols();
        if (mode == 0) {
            eraseCells(row, col, cols - 1);
        } else if (mode == 1) {
            eraseCells(row, 0, col);
        } else {
            eraseCells(row, 0, cols - 1);
        }
    }

    private void insertChars(int count) {
        int cols = screen.getCols();
        count = Math.min(count, cols - col);
        for (int c = cols - 1; c >= col + count; c--) {
            cell(row, c).copyFrom(cell(row, c - count));
        }
        eraseCells(row, col, col + count - 1);
    }

    private void deleteChars(int count) {
        int cols = screen.getCols();
        count = Math.min(count, cols - col);
        for (int c = col; c < cols - count; c++) {
            cell(row, c).copyFrom(cell(row, c + count));
        }
        eraseCells(row, cols - count, cols - 1);
    }

    private void saveCursor() {
        savedRow = row;
        savedCol = col;
        savedFg = fg;
        savedBg = bg;
        savedGr = gr;
    }

    private void restoreCursor() {
        row = savedRow;
        col = savedCol;
        fg = savedFg;
        bg = savedBg;
        gr = savedGr;
        wrapPending = false;
        clampCursor();
    }

    private void alternateScreen(boolean on, boolean withCursor) {
        int size = screen.getRows() * screen.getCols();
        if (on && mainScreen == null) {
            if (withCursor) saveCursor();
            mainScreen = new ExtendedAttribute[size];
            for (int a = 0; a < size; a++) {
                mainScreen[a] = new ExtendedAttribute(screen.getCell(a));
            }
            eraseDisplay(2);
        } else if (!on && mainScreen != null) {
            for (int a = 0; a < Math.min(size, mainScreen.length); a++) {
                screen.getCell(a).copyFrom(mainScreen[a]);
            }
            mainScreen = null;
            if (withCursor) restoreCursor();
        }
    }

    private void resetTerminal() {
        fg = bg = gr = 0;
        marginTop = marginBottom = -1;
        autoWrap = true;
        insertMode = false;
        applicationCursor = false;
        applicationKeypad = false;
        g0LineDrawing = g1LineDrawing = shiftOut = false;
        mainScreen = null;
        eraseDisplay(2);
        row = col = 0;
        wrapPending = false;
    }

    /**
     * Switches the buffer to its alternate (largest) size on the first NVT data, because that
     * is the size the state machine reports to the host in NAWS and the size the window shows.
     */
    private void fitScreen() {
        if (!screen.isScreenAlt()
                && (screen.getAltRows() != screen.getRows() || screen.getAltCols() != screen.getCols())) {
            screen.erase(true);
            row = col = 0;
            wrapPending = false;
            mainScreen = null;
            resized = true;
        }
    }

    private void clampCursor() {
        row = Math.max(0, Math.min(row, screen.getRows() - 1));
        col = Math.max(0, Math.min(col, screen.getCols() - 1));
    }

    // ==================== Output ====================

    private void reply(String s) {
        deferred.add(() -> send(s));
    }

    private void send(String s) {
        try {
            sendNVTString(s);
        } catch (IOException e) {
            log.fine("NVT reply not sent: " + e.getMessage());
        }
    }

    /**
     * Sends one character to the host (UTF-8 encoded).
     *
     * @param c the character
     * @throws IOException when no output is connected
     */
    public void sendNVTChar(char c) throws IOException {
        sendNVTString(String.valueOf(c));
    }

    /**
     * Sends a string to the host (UTF-8 encoded).
     *
     * @param s the text or key sequence
     * @throws IOException when no output is connected
     */
    public void sendNVTString(String s) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        Consumer<byte[]> sender = outputSender;
        if (sender == null) {
            throw new IOException("NVT output is not connected");
        }
        sender.accept(s.getBytes(StandardCharsets.UTF_8));
    }

    // ==================== Keys ====================

    /**
     * Maps a key to the sequence the host expects.
     *
     * @param keyCode the AWT virtual key code
     * @param keyChar the typed character, or 0 / 0xFFFF when none
     * @param shift   Shift held
     * @param ctrl    Ctrl held
     * @param alt     Alt held
     * @return the sequence, or null when the key has none
     */
    public String mapKey(int keyCode, char keyChar, boolean shift, boolean ctrl, boolean alt) {
        int mod = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        switch (keyCode) {
            case VK_UP: return cursorKey('A', mod);
            case VK_DOWN: return cursorKey('B', mod);
            case VK_RIGHT: return cursorKey('C', mod);
            case VK_LEFT: return cursorKey('D', mod);
            case VK_HOME: return cursorKey('H', mod);
            case VK_END: return cursorKey('F', mod);
            case VK_INSERT: return tildeKey(2, mod);
            case VK_DELETE: return tildeKey(3, mod);
            case VK_PAGE_UP: return tildeKey(5, mod);
            case VK_PAGE_DOWN: return tildeKey(6, mod);
            case VK_ENTER: return "\r\n";
            case VK_BACK_SPACE: return "\b";
            case VK_TAB: return shift ? "\u001B[Z" : "\t";
            case VK_ESCAPE: return "\u001B";
            default: break;
        }
        int fn = keyCode >= VK_F1 && keyCode <= VK_F12 ? keyCode - VK_F1 + 1 + (shift ? 12 : 0)
                : keyCode >= VK_F13 && keyCode <= VK_F24 ? keyCode - VK_F13 + 13 : 0;
        if (fn > 0) {
            String seq = getFunctionKeySequence(fn);
            return seq.isEmpty() ? null : seq;
        }
        if (ctrl && !alt && keyCode >= VK_A && keyCode <= VK_Z) {
            return String.valueOf((char) (keyCode - VK_A + 1));
        }
        if (keyChar >= 0x20 && keyChar != 0x7F && keyChar != 0xFFFF) {
            return alt ? ESC + String.valueOf(keyChar) : String.valueOf(keyChar);
        }
        return null;
    }

    private String cursorKey(char f, int mod) {
        if (mod > 1) {
            return "\u001B[1;" + mod + f;
        }
        return (applicationCursor ? "\u001BO" : "\u001B[") + f;
    }

    private static String tildeKey(int n, int mod) {
        return "\u001B[" + n + (mod > 1 ? ";" + mod : "") + "~";
    }

    /**
     * Maps a numeric-keypad key in application keypad mode.
     *
     * @param keyCode the AWT virtual key code
     * @return the sequence, or null when the key is not on the keypad
     */
    public String mapKeypadKey(int keyCode) {
        if (keyCode >= VK_NUMPAD0 && keyCode <= VK_NUMPAD9) {
            return "\u001BO" + (char) ('p' + keyCode - VK_NUMPAD0);
        }
        switch (keyCode) {
            case VK_MULTIPLY: return "\u001BOj";
            case VK_ADD: return "\u001BOk";
            case VK_SEPARATOR: return "\u001BOl";
            case VK_SUBTRACT: return "\u001BOm";
            case VK_DECIMAL: return "\u001BOn";
            case VK_DIVIDE: return "\u001BOo";
            default: return null;
        }
    }

    /**
     * Returns the VT220/xterm sequence of function key n (1-20).
     *
     * @param n the function key number
     * @return the sequence, or an empty string for a key without one
     */
    public String getFunctionKeySequence(int n) {
        switch (n) {
            case 1: return "\u001BOP";
            case 2: return "\u001BOQ";
            case 3: return "\u001BOR";
            case 4: return "\u001BOS";
            case 5: return "\u001B[15~";
            case 6: return "\u001B[17~";
            case 7: return "\u001B[18~";
            case 8: return "\u001B[19~";
            case 9: return "\u001B[20~";
            case 10: return "\u001B[21~";
            case 11: return "\u001B[23~";
            case 12: return "\u001B[24~";
            case 13: return "\u001B[25~";
            case 14: return "\u001B[26~";
            case 15: return "\u001B[28~";
            case 16: return "\u001B[29~";
            case 17: return "\u001B[31~";
            case 18: return "\u001B[32~";
            case 19: return "\u001B[33~";
            case 20: return "\u001B[34~";
            default: return "";
        }
    }
}
