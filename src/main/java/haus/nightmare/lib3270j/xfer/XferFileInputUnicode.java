package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.charset.CodePage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads a local text file for an upload with the IND$FILE UNICODE option and delivers it in the
 * encoding the host expects on the wire: UCS-2 (UTF-16 big-endian, one code unit per character)
 * or UTF-8.
 * <p>
 * Each line end of the local file (CR LF, LF or a lone CR) becomes the given line-end sequence,
 * which marks the record ends for the host. A byte-order mark at the start of the file decides
 * its encoding and is not sent.
 */
public class XferFileInputUnicode extends InputStream {

    /** Wire encoding code for UCS-2, as in the UNICODE(UCS2) option. */
    private static final int UNICODE_UCS2 = 0;

    private final BufferedReader reader;
    private final String lineEnd;
    private final boolean ucs2;
    private final Charset wireCharset;
    /** Shift-out/shift-in controls are dropped for a DBCS host, which inserts its own. */
    private final boolean dropShiftCodes;

    /** Encoded bytes of the current character not yet delivered. */
    private byte[] pending = new byte[0];
    private int pendingPos = 0;
    /** A character read ahead after a CR, or -1. */
    private int lookahead = -1;
    /** Line-end characters still to be encoded, when a line end was just read. */
    private String queued = "";
    private boolean bomPending;
    private boolean eof = false;

    /**
     * Opens the local file.
     *
     * @param file         the local text file
     * @param lineEnd      the bytes that end each record on the wire, each taken as one
     *                     character (for example CR LF); null or empty leaves line ends as read
     * @param codePage     the host code page, may be null; a DBCS one drops SO/SI controls
     * @param unicodeType  the wire encoding: 0 for UCS-2, 1 for UTF-8
     * @param fileEncoding the local file's encoding when it has no byte-order mark: 0 for
     *                     UTF-16 little-endian, 1 for UTF-8
     * @param sendBom      true to start the wire data with a byte-order mark
     * @throws IOException if the file cannot be opened
     */
    public XferFileInputUnicode(File file, byte[] lineEnd, CodePage codePage, int unicodeType,
                                int fileEncoding, boolean sendBom) throws IOException {
        // The pushback room of 3 matches the longest byte-order mark that detectEncoding peeks at,
        // so every peeked byte can be put back.
        PushbackInputStream in = new PushbackInputStream(new FileInputStream(file), 3);
        Charset local = detectEncoding(in, fileEncoding == 1 ? StandardCharsets.UTF_8
                : StandardCharsets.UTF_16LE);
        this.reader = new BufferedReader(new InputStreamReader(in, local));
        StringBuilder le = new StringBuilder();
        if (lineEnd != null) {
            for (byte b : lineEnd) {
                // Each byte becomes one char from 0 to 255. For example, {0x0D, 0x0A} gives
                // "\r\n", which is later encoded through the wire charset, so CR goes out as 00 0D
                // in UCS-2.
                le.append((char) (b & 0xFF));
            }
        }
        this.lineEnd = le.toString();
        this.ucs2 = unicodeType == UNICODE_UCS2;
        this.wireCharset = ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
        this.dropShiftCodes = codePage != null && codePage.isDBCS();
        this.bomPending = sendBom;
    }

    /**
     * Reads a byte-order mark if there is one and returns the encoding it names; otherwise puts
     * the bytes back and returns the default.
     */
    private static Charset detectEncoding(PushbackInputStream in, Charset fallback) throws IOException {
        byte[] head = new byte[3];
        // A short or empty file returns fewer bytes. With n of 0, nothing is unread and the
        // fallback applies.
        int n = in.readNBytes(head, 0, 3);
        if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            // Only the two-byte mark is consumed. A third byte, if read, goes back as the first
            // data byte.
            in.unread(head, 2, n - 2);
            return StandardCharsets.UTF_16LE;
        }
        if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            in.unread(head, 2, n - 2);
            return StandardCharsets.UTF_16BE;
        }
        in.unread(head, 0, n);
        return fallback;
    }

    /**
     * Fills the buffer with wire bytes. Characters are not split across calls unless a single
     * character does not fit into an empty buffer, so every call makes progress.
     *
     * @param buf the buffer
     * @param off the first position to fill
     * @param len the most bytes to deliver
     * @return the bytes delivered, or -1 at the end of the file
     * @throws IOException if the file cannot be read
     */
    public int readData(byte[] buf, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            if (pendingPos >= pending.length && !nextCharacter()) {
                break;
            }
            int avail = pending.length - pendingPos;
            // Once some bytes are delivered, a character that does not fit waits for the next
            // call. Only an empty buffer receives part of one. For example, with len 1 a UCS-2
            // character comes out one byte per call.
            if (avail > len - done) {
                if (done > 0) {
                    break;
                }
                avail = len - done;
            }
            System.arraycopy(pending, pendingPos, buf, off + done, avail);
            pendingPos += avail;
            done += avail;
        }
        // A zero-length request returns 0, not -1, as the InputStream contract asks.
        return done == 0 && len > 0 ? -1 : done;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return readData(buf, off, len);
    }

    @Override
    public int read() throws IOException {
        if (pendingPos >= pending.length && !nextCharacter()) {
            return -1;
        }
        return pending[pendingPos++] & 0xFF;
    }

    /** Encodes the next character to send into {@link #pending}; false at the end. */
    private boolean nextCharacter() throws IOException {
        if (bomPending) {
            bomPending = false;
            // The mark goes out before any file character, in the wire encoding: FE FF for UCS-2
            // and EF BB BF for UTF-8.
            return encode("\uFEFF");
        }
        while (true) {
            if (!queued.isEmpty()) {
                // The line end is sent one character per call, so pending always holds a single
                // encoded character.
                String first = queued.substring(0, 1);
                queued = queued.substring(1);
                return encode(first);
            }
            if (eof) {
                return false;
            }
            // The lookahead holds a character read too far, after a CR or after an unpaired high
            // surrogate. It is cleared here so it is used only once.
            int c = lookahead >= 0 ? lookahead : reader.read();
            lookahead = -1;
            if (c < 0) {
                eof = true;
                continue;
            }
            // Shift codes are dropped before the line-end check, so they never count as data.
            if (dropShiftCodes && (c == 0x0E || c == 0x0F)) {
                continue;
            }
            if (!lineEnd.isEmpty() && (c == '\r' || c == '\n')) {
                if (c == '\r') {
                    int next = reader.read();
                    // A CR followed by LF consumes both, and a lone CR keeps what follows. So
                    // "a\r\nb" and "a\rb" both give a, line end, b.
                    if (next != '\n') {
                        lookahead = next;
                    }
                }
                queued = lineEnd;
                continue;
            }
            // In UTF-8 a surrogate pair becomes one four-byte character. In UCS-2, or when the
            // high surrogate is unpaired, a single '?' is sent instead.
            if (Character.isHighSurrogate((char) c)) {
                int low = reader.read();
                if (low >= 0 && Character.isLowSurrogate((char) low) && !ucs2) {
                    return encode(new String(new char[] {(char) c, (char) low}));
                }
                // In UCS-2 a matching low surrogate is consumed here, so the whole pair yields one
                // '?'.
                if (low >= 0 && !Character.isLowSurrogate((char) low)) {
                    lookahead = low;
                }
                // UCS-2 has no room for characters beyond the Basic Multilingual Plane.
                return encode("?");
            }
            return encode(String.valueOf((char) c));
        }
    }

    private boolean encode(String s) {
        pending = s.getBytes(wireCharset);
        pendingPos = 0;
        return true;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
