// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: host graphics for a terminal session: what the query reply offers (vector graphics,
// loadable programmed symbols), the DRAW and PS commands, and decoding graphic input.
package tn3270host;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static tn3270host.DataStream.*;

/**
 * Host graphics. {@code DRAW [x [y [size [colour]]]]} sends GOCA drawing orders (a box, a filled
 * area, a line and a text string, built from the numbers) in a Write Structured Field of graphics
 * fields, and attaches the graphic cursor; {@code PS [text]} loads one programmed symbol per
 * character of the text and writes a line showing them. Each is sent only when the terminal's
 * query reply offered it. Graphic input coming back is decoded and marked on the picture.
 */
final class HostGraphics {

    /** Sends one outbound 3270 record (the session's own send). */
    interface Sender {
        void send(byte[] data, String what) throws IOException;
    }

    static final int SF_LOAD_PS = 0x06, SF_GRAPHICS = 0x0F;
    static final int GR_OBJECT_DATA = 0x0F, GR_OBJECT_CONTROL = 0x11, GR_INPUT = 0x83;
    /** Query reply codes: Summary, Character Sets, Procedure, Graphic Color. */
    private static final int QR_SUMMARY = 0x80, QR_CHARSETS = 0x85, QR_PROCEDURE = 0xB1, QR_GRCOLOR = 0xB4;
    /** Character sets reply: flags byte 1 bit "LOAD PS supported"; descriptor flag "loadable". */
    private static final int CS_LOADABLE = 0x20, DESC_LOAD = 0x80, DESC_TRIPLE_PLANE = 0x40;
    private static final String[] GOCA_COLOURS = {"default", "blue", "red", "pink", "green", "turquoise", "yellow",
        "white"};

    private final Sender sender;
    private final String tag;
    private boolean vector;
    private int psLcid = -1;
    private int psRws;
    private final List<byte[]> pending = new ArrayList<>();
    private final List<String> pendingWhat = new ArrayList<>();
    private String lastInput;

    HostGraphics(Sender sender, String tag) {
        this.sender = sender;
        this.tag = tag;
    }

    private void log(String text) {
        Tn3270Host.log(tag, text);
    }

    /** The last graphic input decoded, for the screen; null before any. */
    String lastInput() {
        return lastInput;
    }

    // ------------------------------------------------------------------ query reply

    /**
     * One query reply ({@code d[body]} is its code): the summary says whether vector graphics
     * are offered (Procedure and Graphic Color listed), the character sets whether programmed
     * symbols can be loaded, and into which set.
     */
    void onQueryReply(byte[] d, int body, int len) {
        int code = d[body] & 0xFF;
        if (code == QR_SUMMARY) {
            boolean procedure = false;
            boolean colour = false;
            for (int i = body + 1; i < body + len; i++) {
                procedure |= (d[i] & 0xFF) == QR_PROCEDURE;
                colour |= (d[i] & 0xFF) == QR_GRCOLOR;
            }
            vector = procedure && colour;
            log("    graphics: vector graphics " + (vector ? "offered" : "not offered"));
        } else if (code == QR_CHARSETS && len >= 11) {
            psLcid = -1;
            int dl = d[body + 9] & 0xFF;
            for (int i = body + 10; (d[body + 1] & CS_LOADABLE) != 0 && dl >= 3 && i + dl <= body + len; i += dl) {
                int flags = d[i + 1] & 0xFF;
                if ((flags & DESC_LOAD) != 0 && (flags & DESC_TRIPLE_PLANE) == 0) {
                    psRws = d[i] & 0xFF;
                    psLcid = d[i + 2] & 0xFF;
                    break;
                }
            }
            log("    graphics: programmed symbols " + (psLcid < 0 ? "not offered"
                    : String.format("loadable into set %d (LCID %02X)", psRws, psLcid)));
        }
    }

    // ------------------------------------------------------------------ commands

    /**
     * A typed command. Returns the message for the screen, or null when the text is not a
     * graphics command; what is to be sent after that screen waits for {@link #flush()}.
     */
    String command(String typed, int rows, int cols) {
        // A real host takes no typed DRAW or PS commands. In this stub they stand in for an
        // application on the host that draws with GOCA or loads programmed symbols.
        String[] words = typed.strip().split("\\s+");
        String verb = words[0].toUpperCase();
        if (verb.equals("DRAW")) {
            if (!vector) {
                return "DRAW: the query reply offers no vector graphics; nothing sent.";
            }
            int[] n = {0, 0, 60, 4};
            for (int i = 1; i < words.length && i <= n.length; i++) {
                try {
                    n[i - 1] = Integer.parseInt(words[i]);
                } catch (NumberFormatException e) {
                    return "DRAW takes numbers: DRAW [x [y [size [colour 1-7]]]].";
                }
            }
            return draw(n[0], n[1], n[2], n[3], rows, cols);
        }
        if (verb.equals("PS")) {
            if (psLcid < 0) {
                return "PS: the query reply offers no loadable programmed symbols; nothing sent.";
            }
            String text = typed.strip().length() > 2 ? typed.strip().substring(2).strip() : "3270";
            return programmedSymbols(text, rows, cols);
        }
        return null;
    }

    /** Sends what the last command left to send (after the session's screen). */
    void flush() throws IOException {
        for (int i = 0; i < pending.size(); i++) {
            sender.send(pending.get(i), pendingWhat.get(i));
        }
        pending.clear();
        pendingWhat.clear();
    }

    /**
     * Erases the picture, then in colour c (and the next one): a box of side 2*size around
     * (x, y), a filled triangle inside it, a line under it and a text above it; the graphic
     * cursor is attached at (x, y). GOCA units; (0,0) is the middle of the screen, y upwards.
     */
    private String draw(int x, int y, int size, int c, int rows, int cols) {
        int halfW = cols * 9 / 2;
        int halfH = rows * 16 / 2;
        int s = Math.max(8, Math.min(size, Math.min(halfW, halfH) - 24));
        x = Math.max(-halfW + s, Math.min(x, halfW - s - 1));
        y = Math.max(-halfH + s + 12, Math.min(y, halfH - s - 20));
        c = c < 1 || c > 7 ? 4 : c;
        int fill = c % 7 + 1;
        String label = "DRAW " + x + "," + y + " size " + s;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {0x0A, (byte) c});                               // set colour
        o.writeBytes(line(x - s, y - s, x + s, y - s, x + s, y + s, x - s, y + s, x - s, y - s)); // box
        o.writeBytes(new byte[] {0x0A, (byte) fill, 0x68, 0x40});               // colour, begin area with boundary
        o.writeBytes(line(x - s / 2, y - s / 2, x + s / 2, y - s / 2, x, y + s / 2, x - s / 2, y - s / 2));
        o.writeBytes(new byte[] {0x60, 0x00});                                   // end area: fill it
        o.writeBytes(new byte[] {0x0A, (byte) c});
        o.writeBytes(line(x - s, y - s - 8, x + s, y - s - 8));                  // a line under the box
        byte[] text = toEbcdic(label);
        o.writeBytes(concat(new byte[] {(byte) 0xC3, (byte) (4 + text.length)}, coords(x - s, y + s + 4), text));
        byte[] control = concat(new byte[] {0x31, 4}, coords(x, y), new byte[] {0x08, 0x00}); // cursor to (x,y), attach
        queue(concat(new byte[] {(byte) CMD_WSF},
                graphicsField(GR_OBJECT_CONTROL, new byte[] {0x0A, 0x00}),    // erase the picture first
                graphicsField(GR_OBJECT_DATA, o.toByteArray()),
                graphicsField(GR_OBJECT_CONTROL, control)), "GOCA drawing: " + label);
        log(String.format("    DRAW: box (%d,%d)-(%d,%d) in %s, filled triangle in %s, line, text \"%s\"",
                x - s, y - s, x + s, y + s, GOCA_COLOURS[c], GOCA_COLOURS[fill], label));
        return label + " drawn. Click it, or ENTER, to send graphic input.";
    }

    /** Line at a given position (C1): the points in GOCA units. */
    static byte[] line(int... xy) {
        return concat(new byte[] {(byte) 0xC1, (byte) (2 * xy.length)}, coords(xy));
    }

    static byte[] coords(int... v) {
        byte[] b = new byte[2 * v.length];
        for (int i = 0; i < v.length; i++) {
            b[2 * i] = (byte) (v[i] >> 8);
            b[2 * i + 1] = (byte) v[i];
        }
        return b;
    }

    /** One graphics structured field: length, 0x0F, qualifier, partition 0, flags 0, orders. */
    static byte[] graphicsField(int qualifier, byte[] orders) {
        int len = 6 + orders.length;
        return concat(new byte[] {(byte) (len >> 8), (byte) len, SF_GRAPHICS, (byte) qualifier, 0, 0}, orders);
    }

    /**
     * Loads one symbol per distinct character of the text (the character cut out of a block,
     * so it cannot be mistaken for the terminal's own font), from code 0x41 up, then writes
     * the text in that set on row 16 with the plain text beside it.
     */
    private String programmedSymbols(String text, int rows, int cols) {
        String chars = text.codePoints().distinct().limit(32)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        chars.codePoints().forEach(cp -> glyphs.writeBytes(glyph(cp)));
        // LOAD PS: flags (format 1, 9x16), LCID, first code, RWS, then 18 bytes a symbol.
        byte[] loadps = concat(new byte[] {SF_LOAD_PS, 0x01, (byte) psLcid, 0x41, (byte) psRws}, glyphs.toByteArray());
        int len = 2 + loadps.length;
        queue(concat(new byte[] {(byte) CMD_WSF, (byte) (len >> 8), (byte) len}, loadps),
                "Load PS: " + chars.codePointCount(0, chars.length()) + " symbols into LCID " + Integer.toHexString(psLcid));
        // The line: SBA, a protected field, SA character set = the loaded set, the codes, SA back.
        String shown = text.length() > cols - 24 ? text.substring(0, cols - 24) : text;
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.writeBytes(new byte[] {(byte) CMD_W, (byte) code6(0)});
        w.write(ORDER_SBA);
        w.writeBytes(encodeAddress(15 * cols, rows * cols));
        w.writeBytes(new byte[] {ORDER_SF, (byte) code6(FA_PROTECTED)});
        w.writeBytes(toEbcdic("Symbols:"));
        w.writeBytes(new byte[] {ORDER_SA, 0x43, (byte) psLcid});
        shown.codePoints().forEach(cp -> w.write(0x41 + chars.indexOf(new String(Character.toChars(cp)))));
        w.writeBytes(new byte[] {ORDER_SA, 0x43, 0x00});
        w.writeBytes(toEbcdic("  = \"" + shown + "\""));
        queue(w.toByteArray(), "write: the text in programmed symbols on row 16");
        log("    PS: symbols for \"" + chars + "\" in LCID " + Integer.toHexString(psLcid) + ", RWS " + psRws);
        return "PS: " + chars.codePointCount(0, chars.length()) + " programmed symbols loaded, shown on row 16.";
    }

    /**
     * A 9x16 format-1 symbol: bytes 0-1 hold column 0 of rows 0-15, byte 2+r columns 1-8 of
     * row r (high bit first). Set: a block with rounded corners, clear: the character's strokes.
     */
    static byte[] glyph(int cp) {
        BufferedImage img = new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 9, 16);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        String s = new String(Character.toChars(cp));
        g.drawString(s, (9 - g.getFontMetrics().stringWidth(s)) / 2, 12);
        g.dispose();
        byte[] b = new byte[18];
        for (int r = 0; r < 16; r++) {
            for (int c = 0; c < 9; c++) {
                boolean corner = (r == 0 || r == 15) && (c == 0 || c == 8);
                if (corner || (img.getRGB(c, r) & 0xFF) < 0x80) {
                    continue; // the character's own pixels (and the corners) stay clear
                }
                if (c == 0) {
                    b[r / 8] |= (byte) (0x80 >> (r % 8));
                } else {
                    b[2 + r] |= (byte) (0x80 >> (c - 1));
                }
            }
        }
        return b;
    }

    private void queue(byte[] record, String what) {
        pending.add(record);
        pendingWhat.add(what);
    }

    // ------------------------------------------------------------------ graphic input

    /** Whether an inbound record is 0x88 with a graphic input field (0x0F83) first. */
    static boolean isGraphicInput(byte[] d, int off, int len) {
        return len >= 15 && (d[off] & 0xFF) == AID_SF && (d[off + 3] & 0xFF) == SF_GRAPHICS
                && (d[off + 4] & 0xFF) == GR_INPUT;
    }

    /**
     * Decodes the graphic input field (flags, AID or mouse button, GOCA x and y, text cursor)
     * and the AID of the Read Modified data after it; marks the point on the picture (sent on
     * {@link #flush()}). Returns where the Read Modified data starts.
     */
    int onGraphicInput(byte[] d, int off, int len) {
        int f = off + 1;
        int fieldLen = ((d[f] & 0xFF) << 8) | (d[f + 1] & 0xFF);
        int flags = d[f + 4] & 0xFF;
        int code = d[f + 5] & 0xFF;
        int gx = (short) (((d[f + 6] & 0xFF) << 8) | (d[f + 7] & 0xFF));
        int gy = (short) (((d[f + 8] & 0xFF) << 8) | (d[f + 9] & 0xFF));
        int row = ((d[f + 10] & 0xFF) << 8) | (d[f + 11] & 0xFF);
        int col = ((d[f + 12] & 0xFF) << 8) | (d[f + 13] & 0xFF);
        int rm = Math.min(off + len, f + Math.max(fieldLen, 14));
        int aid = rm < off + len ? d[rm] & 0xFF : (flags & 0x80) == 0 ? code : AID_NONE;
        boolean mouse = (flags & 0x80) != 0;
        lastInput = String.format("Graphic input: AID %s, graphic cursor (%d,%d), %s%s%s, cursor %d,%d",
                aidName(aid), gx, gy, mouse ? "mouse button " + code : "key",
                (flags & 0x40) != 0 ? " +shift" : "", (flags & 0x20) != 0 ? " +ctrl" : "", row + 1, col + 1);
        log("    " + lastInput);
        if ((flags & 0x80) == 0 && code != aid) {
            log(String.format("    note: the field's AID %s differs from the Read Modified AID %s", aidName(code), aidName(aid)));
        }
        // On a real host, the application decides what to do with graphic input. This stub always
        // answers with a red cross at the point, and only does so when vector graphics were
        // offered.
        if (vector) {
            // A marker (cross) in red where the input was, so the window shows what the host read.
            byte[] mark = concat(new byte[] {0x07, 0x02, (byte) 0xC2, 4}, coords(gx, gy));
            queue(concat(new byte[] {(byte) CMD_WSF}, graphicsField(GR_OBJECT_DATA, mark)),
                    "GOCA marker at the graphic input (" + gx + "," + gy + ")");
        }
        return rm;
    }

    /** The outbound structured fields from {@code from} to {@code end}, named, for the log. */
    static String describeFields(byte[] d, int from, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = from, len; i + 3 <= end; i += len) {
            len = Math.max(3, ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF));
            int id = d[i + 2] & 0xFF;
            int q = i + 3 < end ? d[i + 3] & 0xFF : -1;
            sb.append(id == SF_LOAD_PS && len >= 7 ? String.format(" [Load PS LCID=%02X RWS=%d, %d symbols]",
                    d[i + 4] & 0xFF, d[i + 6] & 0xFF, (len - 7) / 18)
                    : id == SF_GRAPHICS ? String.format(" [graphics %s, %d bytes of orders]",
                    q == GR_OBJECT_DATA ? "Object Data" : q == GR_OBJECT_CONTROL ? "Object Control" : "0F" + q, len - 6)
                    : String.format(" [SF %02X, %d bytes]", id, len));
        }
        return sb.toString();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.writeBytes(p);
        }
        return o.toByteArray();
    }
}
