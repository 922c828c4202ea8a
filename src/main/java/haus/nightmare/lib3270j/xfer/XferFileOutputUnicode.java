package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.charset.CodePage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Writes the data of a download with the IND$FILE UNICODE option to a local UTF-8 text file.
 * <p>
 * The host sends UCS-2 (UTF-16 big-endian) or UTF-8. Writes may end in the middle of a
 * character; the remaining bytes wait for the next write. In a text transfer the host's record
 * ends (CR LF, or a lone CR or LF) become the given line-end sequence and SUB (0x1A) padding is
 * dropped; a binary transfer is decoded without other changes. A byte-order mark at the start of
 * the host data is dropped.
 */
public class XferFileOutputUnicode extends OutputStream {

    private final Writer out;
    private final CharsetDecoder decoder;
    private final String lineEnd;
    private final boolean text;
    private final boolean dropShiftCodes;
    /** Undecoded bytes, kept in read mode between writes. */
    private ByteBuffer input = ByteBuffer.allocate(0);
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private boolean first = true;
    /** A CR was the last character seen, so an LF that follows belongs to the same line end. */
    private boolean afterCr = false;

    /**
     * Opens the local file.
     *
     * @param file        the local file
     * @param append      true to add to the end of an existing file
     * @param lineEnd     the bytes written for each record end, each taken as one character;
     *                    null or empty keeps the host's line ends
     * @param ascii       true for a text transfer, in which record ends are converted
     * @param codePage    the host code page, may be null; a DBCS one drops SO/SI controls
     * @param unicodeType the wire encoding: 0 for UCS-2, 1 for UTF-8
     * @param dbcs        true to drop the SO/SI controls a DBCS host may leave in the text
     * @param writeBom    true to start a new or empty file with a UTF-8 byte-order mark
     * @throws IOException if the file cannot be opened
     */
    public XferFileOutputUnicode(File file, boolean append, byte[] lineEnd, boolean ascii,
                                 CodePage codePage, int unicodeType, boolean dbcs,
                                 boolean writeBom) throws IOException {
        // The size is taken before opening, because opening without append truncates the file. The
        // mark is only withheld when appending to existing content, so it never lands mid-file.
        boolean hadContent = append && file.length() > 0;
        FileOutputStream fos = new FileOutputStream(file, append);
        this.out = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
        // Any type other than 1 is read as UCS-2. Malformed bytes become U+FFFD instead of failing
        // the transfer.
        this.decoder = (unicodeType == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16BE)
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        StringBuilder le = new StringBuilder();
        if (lineEnd != null) {
            for (byte b : lineEnd) {
                le.append((char) (b & 0xFF));
            }
        }
        this.lineEnd = le.toString();
        this.text = ascii;
        this.dropShiftCodes = dbcs || (codePage != null && codePage.isDBCS());
        if (writeBom && !hadContent) {
            out.write('\uFEFF');
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        // Bytes held back from the last write go first. For example, two leftover bytes of a
        // three-byte UTF-8 character plus len new bytes gives 2 + len.
        ByteBuffer joined = ByteBuffer.allocate(input.remaining() + len);
        joined.put(input).put(data, off, len).flip();
        input = joined;
        decode(false);
    }

    /** Decodes what is complete in {@link #input} and writes the characters out. */
    private void decode(boolean endOfInput) throws IOException {
        while (true) {
            // Overflow means the 4096-char buffer filled, so it is drained and decoding resumes.
            // An incomplete trailing sequence stays in input for the next write.
            boolean overflow = decoder.decode(input, chars, endOfInput).isOverflow();
            // Flushing only once all input is consumed turns a trailing partial sequence into
            // U+FFFD at close.
            if (endOfInput && !overflow) {
                overflow = decoder.flush(chars).isOverflow();
            }
            chars.flip();
            while (chars.hasRemaining()) {
                emit(chars.get());
            }
            chars.clear();
            if (!overflow) {
                return;
            }
        }
    }

    private void emit(char c) throws IOException {
        // The flag covers the whole stream, not each write, so only a leading U+FEFF is dropped.
        boolean wasFirst = first;
        first = false;
        if (wasFirst && c == '\uFEFF') {
            return;
        }
        if (dropShiftCodes && (c == 0x0E || c == 0x0F)) {
            return;
        }
        if (!text) {
            out.write(c);
            return;
        }
        // Shift codes return earlier and leave the CR state alone, so CR SO LF still forms one
        // line end. Any other non-CR character, SUB included, clears it.
        boolean crBefore = afterCr;
        afterCr = c == '\r';
        if (c == 0x1A) {
            return;
        }
        if (lineEnd.isEmpty() || (c != '\r' && c != '\n')) {
            out.write(c);
        } else if (c == '\r' || !crBefore) {
            out.write(lineEnd);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            // Held bytes are decoded and written before closing. The finally block closes the file
            // even if decoding throws.
            decode(true);
        } finally {
            out.close();
        }
    }
}
