// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: the 3270 data stream as the host sees it (codes, EBCDIC, buffer addresses, building
// outbound writes, decoding inbound replies, and readable descriptions for the console log).
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** 3270 data stream helpers, independent of the telnet layer. */
final class DataStream {

    private DataStream() {
    }

    // Outbound commands (the SNA code points, which every TN3270 client accepts).
    static final int CMD_W = 0xF1, CMD_EW = 0xF5, CMD_EWA = 0x7E;
    static final int CMD_RB = 0xF2, CMD_RM = 0xF6, CMD_RMA = 0x6E, CMD_WSF = 0xF3;

    // Orders.
    static final int ORDER_SF = 0x1D, ORDER_SFE = 0x29, ORDER_SBA = 0x11, ORDER_SA = 0x28, ORDER_IC = 0x13;

    // WCC bits (before the 6-bit code-table translation).
    static final int WCC_RESET = 0x40, WCC_ALARM = 0x04, WCC_RESTORE = 0x02, WCC_RESET_MDT = 0x01;

    // Field attribute bits (before translation).
    static final int FA_PROTECTED = 0x20, FA_NUMERIC = 0x10, FA_HIGH = 0x08, FA_MDT = 0x01;

    // AIDs.
    static final int AID_NONE = 0x60, AID_SF = 0x88, AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PF3 = 0xF3;

    // Colours for SFE / SA (extended data streams only).
    static final int COLOR_BLUE = 0xF1, COLOR_RED = 0xF2, COLOR_PINK = 0xF3, COLOR_GREEN = 0xF4, COLOR_TURQUOISE = 0xF5;
    static final int COLOR_YELLOW = 0xF6, COLOR_WHITE = 0xF7;

    private static final Charset EBCDIC = Charset.forName("IBM037");

    /** The 6-bit code table used for 12-bit addresses, WCCs and field attributes. */
    private static final int[] CODE_TABLE = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F,
    };

    static int code6(int bits) {
        return CODE_TABLE[bits & 0x3F];
    }

    static byte[] toEbcdic(String s) {
        return s.getBytes(EBCDIC);
    }

    /** EBCDIC to text; nulls become spaces so positions are kept. */
    static String fromEbcdic(byte[] b, int off, int len) {
        byte[] copy = new byte[len];
        for (int i = 0; i < len; i++) {
            copy[i] = b[off + i] == 0 ? 0x40 : b[off + i];
        }
        return new String(copy, EBCDIC);
    }

    /** Encodes a buffer address: 12-bit coded up to 4096 positions, 14-bit binary above. */
    static byte[] encodeAddress(int addr, int bufferSize) {
        if (bufferSize > 4096) {
            return new byte[] {(byte) ((addr >> 8) & 0x3F), (byte) addr};
        }
        return new byte[] {(byte) code6(addr >> 6), (byte) code6(addr)};
    }

    /** Decodes a buffer address; the top two bits of the first byte tell 14-bit (00) from 12-bit. */
    static int decodeAddress(int b1, int b2) {
        if ((b1 & 0xC0) == 0) {
            return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        }
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    private static final int[] PF_AIDS = {0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
                                          0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C};

    static String aidName(int aid) {
        for (int i = 0; i < PF_AIDS.length; i++) {
            if (PF_AIDS[i] == aid) {
                return "PF" + (i + 1);
            }
        }
        return switch (aid) {
            case 0x60 -> "NO-AID"; case 0x7D -> "ENTER"; case 0x6D -> "CLEAR"; case 0x6A -> "CLEAR-PARTITION";
            case 0x6C -> "PA1"; case 0x6E -> "PA2"; case 0x6B -> "PA3"; case 0x88 -> "STRUCTURED-FIELD";
            case 0x7E -> "SELECTOR-PEN"; case 0xF0 -> "TEST-REQUEST/SYSREQ"; case 0x61 -> "READ-PARTITION";
            default -> String.format("AID-%02X", aid);
        };
    }

    static String commandName(int cmd) {
        return switch (cmd) {
            case 0xF1, 0x01 -> "WRITE"; case 0xF5, 0x05 -> "ERASE/WRITE"; case 0x7E, 0x0D -> "ERASE/WRITE-ALTERNATE";
            case 0x6F, 0x0F -> "ERASE-ALL-UNPROTECTED"; case 0xF2, 0x02 -> "READ-BUFFER";
            case 0xF6, 0x06 -> "READ-MODIFIED"; case 0x6E, 0x0E -> "READ-MODIFIED-ALL";
            case 0xF3, 0x11 -> "WRITE-STRUCTURED-FIELD";
            default -> String.format("CMD-%02X", cmd);
        };
    }

    static String queryReplyName(int code) {
        return switch (code) {
            case 0x80 -> "Summary"; case 0x81 -> "UsableArea"; case 0x84 -> "AlphanumericPartitions";
            case 0x85 -> "CharacterSets"; case 0x86 -> "Color"; case 0x87 -> "Highlighting"; case 0x88 -> "ReplyModes";
            case 0x8C -> "FieldOutlining"; case 0x91 -> "DBCS-Asia"; case 0x95 -> "DistributedDataManagement";
            case 0x99 -> "AuxiliaryDevice"; case 0xA6 -> "ImplicitPartition"; case 0xA8 -> "Transparency";
            case 0xB0 -> "Segment"; case 0xB1 -> "Procedure"; case 0xB2 -> "LineType"; case 0xB4 -> "GraphicColor";
            default -> String.format("QR-%02X", code);
        };
    }

    // ------------------------------------------------------------------ outbound

    /** Builds one outbound write: command, WCC, then orders and text. */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int cols;
        private final int size;
        private final boolean extended;

        /**
         * @param extended whether the terminal took an extended type (-E or dynamic); only then
         *                 are SFE/colour orders used.
         */
        Writer(int command, int wcc, int rows, int cols, boolean extended) {
            this.cols = cols;
            this.size = rows * cols;
            this.extended = extended;
            out.write(command);
            out.write(code6(wcc));
        }

        Writer at(int row, int col) {
            out.write(ORDER_SBA);
            out.writeBytes(encodeAddress(row * cols + col, size));
            return this;
        }

        /** Starts a field at the current position; colour is used only on extended terminals. */
        Writer field(int attr, int color) {
            // SFE with two pairs: the 3270 field attribute (type C0) and the foreground colour (type 42).
            out.writeBytes(extended && color != 0
                    ? new byte[] {ORDER_SFE, 2, (byte) 0xC0, (byte) code6(attr), 0x42, (byte) color}
                    : new byte[] {ORDER_SF, (byte) code6(attr)});
            return this;
        }

        Writer text(String s) {
            out.writeBytes(toEbcdic(s));
            return this;
        }

        Writer cursor() {
            out.write(ORDER_IC);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** A Write Structured Field carrying Read Partition Query (partition FF, type 02). */
    static byte[] readPartitionQuery() {
        return new byte[] {(byte) CMD_WSF, 0x00, 0x05, 0x01, (byte) 0xFF, 0x02};
    }

    // ------------------------------------------------------------------ inbound

    /** One field of a Read Modified reply: its first data position and its text. */
    record Field(int address, String text) {
    }

    /** A decoded Read Modified (or short read) reply. */
    record Inbound(int aid, int cursor, List<Field> fields, String unformattedText) {

        /** Text of the field whose data starts at {@code address}, or null. */
        String fieldAt(int address) {
            return fields.stream().filter(f -> f.address() == address).map(Field::text).findFirst().orElse(null);
        }
    }

    /**
     * Decodes AID, cursor and the SBA-separated modified fields. A short read (CLEAR/PA) may be
     * the AID alone. Without any SBA, the data is the text of an unformatted screen. SA orders
     * (extended reply modes) are skipped.
     */
    static Inbound decodeReadModified(byte[] d, int off, int len) {
        int aid = len > 0 ? d[off] & 0xFF : AID_NONE;
        int cursor = len >= 3 ? decodeAddress(d[off + 1] & 0xFF, d[off + 2] & 0xFF) : -1;
        List<Field> fields = new ArrayList<>();
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        ByteArrayOutputStream loose = new ByteArrayOutputStream();
        int fieldAddr = -1;
        int end = off + len;
        for (int i = off + 3; i < end; i++) {
            int b = d[i] & 0xFF;
            if (b == ORDER_SBA && i + 2 < end) {
                if (fieldAddr >= 0) {
                    fields.add(new Field(fieldAddr, text(cur)));
                }
                fieldAddr = decodeAddress(d[i + 1] & 0xFF, d[i + 2] & 0xFF);
                cur.reset();
                i += 2;
            } else if (b == ORDER_SA && i + 2 < end) {
                i += 2;
            } else if (fieldAddr >= 0) {
                cur.write(b);
            } else {
                loose.write(b);
            }
        }
        if (fieldAddr >= 0) {
            fields.add(new Field(fieldAddr, text(cur)));
        }
        return new Inbound(aid, cursor, fields, loose.size() > 0 ? text(loose) : null);
    }

    private static String text(ByteArrayOutputStream b) {
        byte[] a = b.toByteArray();
        return fromEbcdic(a, 0, a.length).stripTrailing();
    }

    /** A decoded Read Buffer reply: the screen text row by row, and what was counted. */
    record BufferImage(int aid, int cursor, String[] lines, int fields, int positions) {
    }

    /**
     * Decodes a Read Buffer reply: AID, cursor, then one byte per buffer position, where SF and
     * SFE each take one position (shown as a blank) and SA takes none.
     */
    static BufferImage decodeReadBuffer(byte[] d, int off, int len, int rows, int cols) {
        int aid = len > 0 ? d[off] & 0xFF : AID_NONE;
        int cursor = len >= 3 ? decodeAddress(d[off + 1] & 0xFF, d[off + 2] & 0xFF) : -1;
        byte[] image = new byte[rows * cols];
        int pos = 0;
        int fields = 0;
        int end = off + len;
        for (int i = off + 3; i < end; i++) {
            int b = d[i] & 0xFF;
            if (b == ORDER_SA) {
                i += 2;
                continue;
            }
            if (b == ORDER_SF || b == ORDER_SFE) {
                i += b == ORDER_SF ? 1 : 1 + 2 * (i + 1 < end ? d[i + 1] & 0xFF : 0);
                fields++;
                b = 0x40;
            }
            if (pos < image.length) {
                image[pos] = (byte) b;
            }
            pos++;
        }
        String[] lines = new String[rows];
        for (int r = 0; r < rows; r++) {
            lines[r] = fromEbcdic(image, r * cols, cols);
        }
        return new BufferImage(aid, cursor, lines, fields, pos);
    }

    /** Structured fields of an inbound 0x88 record: {id, offset of body, body length} each. */
    static List<int[]> structuredFields(byte[] d, int off, int len) {
        List<int[]> out = new ArrayList<>();
        int i = off + 1;
        int end = off + len;
        while (i + 2 < end) {
            int l = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
            if (l == 0) {
                l = end - i; // length 0 = rest of the record
            }
            if (l < 3 || i + l > end) {
                break;
            }
            out.add(new int[] {d[i + 2] & 0xFF, i + 3, l - 3});
            i += l;
        }
        return out;
    }

    // ------------------------------------------------------------------ log descriptions

    /** Describes an outbound 3270 record (command, WCC, the orders this host writes, text) in one line. */
    static String describeOutbound(byte[] d, int off, int len, int cols) {
        if (len == 0) {
            return "(empty)";
        }
        int cmd = d[off] & 0xFF;
        StringBuilder sb = new StringBuilder(commandName(cmd));
        if (cmd == CMD_WSF) { // Read Partition (LL LL 01 pid type) in full; other fields by what they are
            return sb.append(len >= 6 && d[off + 3] == 0x01 ? String.format(" [Read Partition pid=%02X type=%02X%s]",
                    d[off + 4] & 0xFF, d[off + 5] & 0xFF, d[off + 5] == 0x02 ? " Query" : "")
                    : HostGraphics.describeFields(d, off + 1, off + len)).toString();
        }
        if (len < 2 || cmd == CMD_RB || cmd == CMD_RM || cmd == CMD_RMA) {
            return sb.toString();
        }
        int wcc = d[off + 1] & 0x3F;
        sb.append(" WCC=").append(String.format("%02X", d[off + 1] & 0xFF)).append('(')
                .append((wcc & WCC_RESET_MDT) != 0 ? "resetMDT " : "")
                .append((wcc & WCC_RESTORE) != 0 ? "restoreKbd " : "")
                .append((wcc & WCC_ALARM) != 0 ? "alarm " : "")
                .append((d[off + 1] & WCC_RESET) != 0 ? "reset" : "").append(')');
        StringBuilder txt = new StringBuilder();
        int end = off + len;
        for (int i = off + 2; i < end; i++) {
            int b = d[i] & 0xFF;
            String order = null;
            if (b == ORDER_SBA && i + 2 < end) {
                order = "SBA(" + addr(decodeAddress(d[i + 1] & 0xFF, d[i + 2] & 0xFF), cols) + ")";
                i += 2;
            } else if (b == ORDER_SF && i + 1 < end) {
                order = "SF(" + faName(d[++i] & 0xFF) + ")";
            } else if (b == ORDER_SFE && i + 1 < end) {
                int n = d[i + 1] & 0xFF;
                StringBuilder p = new StringBuilder("SFE(");
                for (int k = 0; k < n && i + 3 + 2 * k < end; k++) {
                    int t = d[i + 2 + 2 * k] & 0xFF;
                    int v = d[i + 3 + 2 * k] & 0xFF;
                    p.append(k > 0 ? " " : "").append(t == 0xC0 ? faName(v) : String.format("%02X=%02X", t, v));
                }
                order = p.append(')').toString();
                i += 1 + 2 * n;
            } else if (b == ORDER_IC) {
                order = "IC";
            }
            if (order != null) {
                flushText(sb, txt);
                sb.append(' ').append(order);
            } else {
                txt.append(fromEbcdic(d, i, 1));
            }
        }
        flushText(sb, txt);
        return sb.toString();
    }

    private static void flushText(StringBuilder sb, StringBuilder txt) {
        if (txt.length() > 0) {
            sb.append(" '").append(txt).append('\'');
            txt.setLength(0);
        }
    }

    private static String faName(int fa) {
        return ((fa & FA_PROTECTED) != 0 ? "prot" : "unprot")
                + ((fa & FA_NUMERIC) != 0 ? ",num" : "")
                + ((fa & 0x0C) == 0x0C ? ",hidden" : (fa & FA_HIGH) != 0 ? ",high" : "")
                + ((fa & FA_MDT) != 0 ? ",mdt" : "");
    }

    /** "row,col" (1-based, as on a screen) of a buffer address. */
    static String addr(int a, int cols) {
        return (a / cols + 1) + "," + (a % cols + 1);
    }

    /** Hex dump, 32 bytes a line, cut after {@code max} bytes. */
    static String hex(byte[] d, int off, int len, int max) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(len, max);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(i % 32 == 0 ? "\n         " : " ");
            }
            sb.append(String.format("%02x", d[off + i] & 0xFF));
        }
        if (len > n) {
            sb.append(" ... (").append(len - n).append(" more bytes)");
        }
        return sb.toString();
    }
}
