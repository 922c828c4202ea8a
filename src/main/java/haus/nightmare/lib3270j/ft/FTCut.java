package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.xfer.XferFileInputUnicode;
import haus.nightmare.lib3270j.xfer.XferFileOutputUnicode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * IND$FILE transfer in CUT (control unit terminal) mode, for hosts that exchange the file through
 * ordinary screens instead of DFT structured fields.
 * <p>
 * The host writes each frame on an unformatted screen, starting at buffer address 0, as cell
 * values:
 * <ul>
 *   <li>Control frame: {@code Y}, sequence, two status bytes (0x8181 transfer starting,
 *       0x8189 transfer complete, 0x8194 or 0x8198 aborted), then message text.</li>
 *   <li>Data frame (download): {@code D}, sequence, checksum, two-character byte count, then
 *       the data.</li>
 *   <li>Data request (upload): {@code W}, sequence.</li>
 *   <li>Retransmit request: {@code <}, sequence; the terminal repeats its last response.</li>
 * </ul>
 * The terminal answers each frame by clearing the screen, writing its response from address 0
 * and pressing Enter, so that the unformatted Read Modified carries exactly the response:
 * {@code A} and the sequence (acknowledged), {@code R} and the sequence (checksum or length
 * wrong, send again), {@code U} with sequence, checksum, count and data (upload data), {@code E}
 * and the sequence (end of the local file) or {@code X}, the sequence and a reason (the
 * terminal gives up).
 * <p>
 * Sequence, checksum and count are written in a 64-character code, one character per six bits;
 * the count takes two characters, high bits first. Data is packed six bits to a character, three
 * bytes to four characters, with a last group of one or two bytes taking two or three
 * characters. The checksum is the sum of the data bytes modulo 64. Since the host writes these
 * characters in EBCDIC, they are taken from the invariant part of the code page.
 */
public class FTCut {

    private static final Logger log = Logger.getLogger(FTCut.class.getName());

    /**
     * The transfer owner, called back from the thread that delivers screen updates.
     */
    public interface FTCutListener {

        /** The host has started the transfer in CUT mode. */
        void onCutRunning();

        /**
         * The transfer has ended.
         *
         * @param message null on success, otherwise the failure
         */
        void onTransferComplete(String message);

        /**
         * The transfer was aborted.
         *
         * @param reason the reason
         */
        void onTransferAborted(String reason);

        /**
         * More data was transferred.
         *
         * @param absoluteBytes the total transferred so far
         */
        void onBytesTransferred(long absoluteBytes);

        /**
         * Returns the transfer state.
         *
         * @return the state
         */
        FTConstants.FTState getCurrentState();

        /**
         * Returns the configuration of the current transfer.
         *
         * @return the configuration, or null if none is set up
         */
        FTConfig getConfig();
    }

    /**
     * Frame and response types are EBCDIC cell values as the screen holds them, not ASCII.
     */
    private static final int FRAME_CONTROL = 0xE8;       // Y
    private static final int FRAME_DATA = 0xC4;          // D
    private static final int FRAME_DATA_REQUEST = 0xE6;  // W
    private static final int FRAME_RETRANSMIT = 0x4C;    // <

    /**
     * Compared with status(): cells 2 and 3 read as one 16-bit value, cell 2 high.
     */
    private static final int STATUS_HOST_ACK = 0x8181;
    private static final int STATUS_COMPLETE = 0x8189;
    private static final int STATUS_ABORT_FILE = 0x8194;
    private static final int STATUS_ABORT_XMIT = 0x8198;

    private static final int RESP_ACK = 0xC1;            // A
    private static final int RESP_RESEND = 0xD9;         // R
    private static final int RESP_DATA = 0xE4;           // U
    private static final int RESP_EOF = 0xC5;            // E
    private static final int RESP_ABORT = 0xE7;          // X

    private static final int AID_ENTER = 0x7D;
    /** Offset of the first data character in data frames and data responses. */
    private static final int DATA_OFFSET = 5;
    /** The two-character count holds twelve bits. */
    private static final int MAX_DATA_BYTES = 4095;

    /**
     * Exactly 64 characters, and the index is the six-bit value: 'a' is 0, '+' is 31, 'A' is 32,
     * '0' is 58, '5' is 63.
     */
    private static final String CODE = "abcdefghijklmnopqrstuvwxyz&-.,:+ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
    /** Six-bit value to EBCDIC cell value. */
    private static final int[] CODE_EBCDIC = new int[64];
    /** EBCDIC cell value to six-bit value, -1 for cells outside the code. */
    private static final int[] CODE_VALUE = new int[256];

    static {
        // Every cell value outside the code stays -1, which callers treat as a malformed frame or
        // a non-frame screen.
        Arrays.fill(CODE_VALUE, -1);
        for (int i = 0; i < 64; i++) {
            // If two code characters mapped to the same cell value, CODE_VALUE would keep only the
            // later index.
            CODE_EBCDIC[i] = FTConstants.ASC2FT[CODE.charAt(i)];
            CODE_VALUE[CODE_EBCDIC[i]] = i;
        }
    }

    private final ScreenBuffer screen;
    private final InputProcessor input;
    private final EbcdicTranslator translator;
    private final FTCutListener listener;

    private OutputStream download;
    private InputStream upload;
    /** Local text of an ASCII upload, read as characters so that they can be translated. */
    private Reader uploadText;
    private long bytesTransferred;
    /** Sequence of the last data frame written to the file, so a repeated frame is not written twice. */
    private int lastDataSeq = -1;
    /** Sequence of the last data request answered, so a repeated request gets the same data. */
    private int lastRequestSeq = -1;
    /** The cells of the last response, for a retransmit request. */
    private int[] lastResponse;
    /** A byte of an upload line end still to be sent, or -1. */
    private int pendingByte = -1;
    /** A character read ahead after a CR in an upload, or -1. */
    private int lookahead = -1;

    /**
     * Creates the handler.
     *
     * @param screen     the screen the host writes its frames to
     * @param input      sends the responses
     * @param translator the session's code page, for text and messages
     * @param listener   the transfer owner
     */
    public FTCut(ScreenBuffer screen, InputProcessor input, EbcdicTranslator translator,
                 FTCutListener listener) {
        this.screen = screen;
        this.input = input;
        this.translator = translator;
        this.listener = listener;
    }

    /**
     * Opens the local file for the transfer the host has just started.
     *
     * @param localFile the local file
     * @throws IOException if the file cannot be opened
     */
    public synchronized void initTransfer(File localFile) throws IOException {
        // cleanup runs first, so a previous transfer's files are closed and its sequence memory
        // cleared even when this call then throws.
        cleanup();
        if (localFile == null) {
            throw new IOException("No local file");
        }
        FTConfig config = listener.getConfig();
        // Without a configuration the transfer is taken as a binary download.
        boolean receive = config == null || config.isReceive();
        if (config != null && config.isUnicode()) {
            CodePage cp = translator != null ? translator.getCodePage() : null;
            if (receive) {
                download = new XferFileOutputUnicode(localFile, config.isAppend(),
                        new byte[] {0x0D, 0x0A}, config.isAscii(), cp, config.getUnicodeType(),
                        cp != null && cp.isDBCS(), false);
            } else {
                upload = new XferFileInputUnicode(localFile, new byte[] {0x0D, 0x0A}, cp,
                        config.getUnicodeType(), 1, false);
            }
        } else if (receive) {
            download = new FileOutputStream(localFile, config != null && config.isAppend());
        } else if (config.isAscii()) {
            // The local text is read as UTF-8 characters so that asciiFor can map each character.
            uploadText = new BufferedReader(new InputStreamReader(
                    new FileInputStream(localFile), StandardCharsets.UTF_8));
        } else {
            upload = new FileInputStream(localFile);
        }
    }

    /** Closes the local file and forgets the transfer's progress. */
    public synchronized void cleanup() {
        try {
            if (download != null) {
                download.close();
            }
            if (upload != null) {
                upload.close();
            }
            if (uploadText != null) {
                uploadText.close();
            }
        } catch (IOException e) {
            log.warning("CUT: error closing local file: " + e.getMessage());
        }
        download = null;
        upload = null;
        uploadText = null;
        bytesTransferred = 0;
        lastDataSeq = -1;
        lastRequestSeq = -1;
        lastResponse = null;
        pendingByte = -1;
        lookahead = -1;
    }

    /**
     * Looks at the screen the host has just written. While the command is pending, a control
     * frame that starts the transfer switches to CUT mode, and an error message about the
     * command aborts the transfer; other screens are left alone. While the transfer runs, each
     * frame is answered.
     */
    public synchronized void processScreenUpdate() {
        FTConstants.FTState state = listener.getCurrentState();
        // With no transfer, ordinary screens are never taken as frames.
        if (state == FTConstants.FTState.NONE || screen == null) {
            return;
        }
        int type = screen.getCellEC(0);
        // -1 when cell 1 holds no code character, which is how screens that are not frames are
        // told apart. Cell values must lie within 0 to 255 to index the table.
        int seq = CODE_VALUE[screen.getCellEC(1)];
        if (state == FTConstants.FTState.AWAIT_ACK) {
            if (type == FRAME_CONTROL && seq >= 0 && status() == STATUS_HOST_ACK) {
                log.info("CUT: host started the transfer");
                listener.onCutRunning();
                // The owner's state after onCutRunning decides the answer: RUNNING means the local
                // file opened.
                if (listener.getCurrentState() == FTConstants.FTState.RUNNING) {
                    respond(RESP_ACK, seq);
                } else {
                    // The local file could not be opened and the owner has already aborted.
                    respondAbort(seq, "Local file error");
                }
                return;
            }
            // Any other screen while waiting is checked for a refusal of the command. A screen
            // with neither a start frame nor a refusal keeps the wait going.
            String failure = findCommandFailure();
            if (failure != null) {
                listener.onTransferAborted(failure);
            }
            return;
        }
        // Our own response, still on the screen when another update arrives, has a type no
        // host frame uses, so it is ignored here.
        if (seq < 0) {
            return;
        }
        if (type == FRAME_RETRANSMIT) {
            // Before the first response there is nothing to repeat, so the request is ignored.
            if (lastResponse != null) {
                send(lastResponse);
            }
            return;
        }
        if (type == FRAME_CONTROL) {
            handleControl(seq);
        } else if (type == FRAME_DATA || type == FRAME_DATA_REQUEST) {
            // A user cancel takes effect at the next data exchange, as an abort carrying the
            // host's sequence.
            if (state == FTConstants.FTState.ABORT_WAIT) {
                abort(seq, "Transfer cancelled by user");
            } else if (type == FRAME_DATA) {
                handleData(seq);
            } else {
                handleDataRequest(seq);
            }
        }
    }

    private int status() {
        // Example: cells 0x81 and 0x89 give 0x8189, transfer complete.
        return (screen.getCellEC(2) << 8) | screen.getCellEC(3);
    }

    private void handleControl(int seq) {
        int status = status();
        if (status == STATUS_COMPLETE) {
            respond(RESP_ACK, seq);
            log.info("CUT: transfer complete (" + bytesTransferred + " bytes)");
            listener.onTransferComplete(null);
        } else if (status == STATUS_ABORT_FILE || status == STATUS_ABORT_XMIT) {
            // The message must be read before respond, because respond overwrites the screen. It
            // runs from cell 4 to the end of the screen, trimmed.
            String message = screenText(4, screen.getRows() * screen.getCols());
            respond(RESP_ACK, seq);
            listener.onTransferAborted(message.isEmpty() ? "Transfer aborted by host" : message);
        } else {
            // Any other status, such as a repeated start, is just acknowledged.
            respond(RESP_ACK, seq);
        }
    }

    private void handleData(int seq) {
        if (download == null) {
            abort(seq, "Host sent data to a send transfer");
            return;
        }
        // A repeated frame is acknowledged without being written again, so the file gets each
        // frame once.
        if (seq == lastDataSeq) {
            // Our acknowledgement was lost and the host sent the frame again.
            respond(RESP_ACK, seq);
            return;
        }
        int checksum = CODE_VALUE[screen.getCellEC(2)];
        int hi = CODE_VALUE[screen.getCellEC(3)];
        int lo = CODE_VALUE[screen.getCellEC(4)];
        int size = screen.getRows() * screen.getCols();
        byte[] data = null;
        if (checksum >= 0 && hi >= 0 && lo >= 0) {
            // The count is two code characters, high first. 'b' then 'a' gives 1 * 64 + 0 = 64
            // bytes. The largest count is 63 * 64 + 63 = 4095.
            int count = hi * 64 + lo;
            // Cells for count bytes, rounded up: 1 byte takes 2 cells, 2 take 3, 3 take 4, and 64
            // take (256 + 2) / 3 = 86.
            int[] cells = new int[(count * 4 + 2) / 3];
            // A count that would run past the last cell leaves data null, so the frame is asked
            // for again instead of read out of bounds.
            if (DATA_OFFSET + cells.length <= size) {
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = screen.getCellEC(DATA_OFFSET + i);
                }
                data = unpack(cells, count);
            }
            if (data != null && checksum(data, data.length) != checksum) {
                data = null;
            }
        }
        // A malformed frame of any kind is answered with R and the same sequence, not with an
        // abort.
        if (data == null) {
            log.fine("CUT: bad data frame " + seq + ", asking again");
            respond(RESP_RESEND, seq);
            return;
        }
        try {
            writeDownload(data);
        } catch (IOException e) {
            abort(seq, "Write error: " + e.getMessage());
            return;
        }
        // Recorded only after the write succeeds, so a frame that failed to write is never taken
        // for a duplicate.
        lastDataSeq = seq;
        bytesTransferred += data.length;
        respond(RESP_ACK, seq);
        listener.onBytesTransferred(bytesTransferred);
    }

    private void handleDataRequest(int seq) {
        if (upload == null && uploadText == null) {
            abort(seq, "Host asked for data in a receive transfer");
            return;
        }
        // The host missed the earlier answer, so the same cells go out again instead of reading
        // further into the file.
        if (seq == lastRequestSeq && lastResponse != null) {
            send(lastResponse);
            return;
        }
        // Whole four-cell groups after the five header cells, three bytes each. A 24×80 screen
        // gives (1920 - 5) / 4 * 3 = 1434 bytes.
        int room = (screen.getRows() * screen.getCols() - DATA_OFFSET) / 4 * 3;
        byte[] data = new byte[Math.min(MAX_DATA_BYTES, room)];
        int n;
        try {
            n = readUpload(data);
        } catch (IOException e) {
            abort(seq, "Read error: " + e.getMessage());
            return;
        }
        // Set before the end-of-file check, so a repeated request after the end gets E again from
        // lastResponse.
        lastRequestSeq = seq;
        if (n <= 0) {
            respond(RESP_EOF, seq);
            return;
        }
        int[] packed = pack(data, n);
        int[] cells = new int[DATA_OFFSET + packed.length];
        cells[0] = RESP_DATA;
        cells[1] = CODE_EBCDIC[seq];
        cells[2] = CODE_EBCDIC[checksum(data, n)];
        // The count is split high six bits first, so 1434 gives 22 and 26. n is at most 4095,
        // which keeps both halves below 64.
        cells[3] = CODE_EBCDIC[n >> 6];
        cells[4] = CODE_EBCDIC[n & 0x3F];
        System.arraycopy(packed, 0, cells, DATA_OFFSET, packed.length);
        // Counted when sent, not when the host acknowledges it.
        bytesTransferred += n;
        send(cells);
        listener.onBytesTransferred(bytesTransferred);
    }

    /** Answers with an abort and ends the transfer locally. */
    private void abort(int seq, String reason) {
        log.warning("CUT: abort - " + reason);
        respondAbort(seq, reason);
        listener.onTransferAborted(reason);
    }

    private void respondAbort(int seq, String reason) {
        int size = screen.getRows() * screen.getCols();
        // Capped at the screen size, so a longer reason is cut off.
        int[] cells = new int[Math.min(2 + reason.length(), size)];
        cells[0] = RESP_ABORT;
        cells[1] = CODE_EBCDIC[seq];
        for (int i = 2; i < cells.length; i++) {
            int e = translator.unicodeToEbcdic(reason.charAt(i - 2));
            // A null cell would vanish from the Read Modified, so unmapped characters become blanks.
            cells[i] = e <= 0 ? 0x40 : e;
        }
        send(cells);
    }

    private void respond(int type, int seq) {
        // seq must be 0 to 63, because CODE_EBCDIC has 64 entries. Callers pass only values taken
        // from CODE_VALUE that are not negative.
        send(new int[] {type, CODE_EBCDIC[seq]});
    }

    /** Puts the response alone on the screen and presses Enter. */
    private void send(int[] cells) {
        int size = screen.getRows() * screen.getCols();
        for (int i = 0; i < size; i++) {
            // Every cell after the response is nulled, so only the response reaches the host.
            screen.setCell(i, i < cells.length ? cells[i] : 0);
        }
        screen.setCursorAddress(0);
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
        // Kept so that a retransmit request, or a repeated data request, can send the same cells
        // again unchanged.
        lastResponse = cells;
        // The AID goes last, once the screen holds the whole response.
        input.sendAidForFT(AID_ENTER);
    }

    /**
     * Looks for the host's refusal of the command: a line naming the transfer program (or its
     * four-character CICS transaction) with a not-found or invalid message, the CMS unknown
     * command message, or an IND$FILE TRANSnn message other than the completion ones. The line
     * with the command itself is skipped.
     */
    private String findCommandFailure() {
        FTConfig config = listener.getConfig();
        // Without a configuration the default program name is used. The transaction is its first
        // four characters, so IND$FILE gives IND$.
        String program = config != null ? config.getProgramName().toUpperCase() : "IND$FILE";
        String transaction = program.length() > 4 ? program.substring(0, 4) : program;
        int cols = screen.getCols();
        for (int row = 0; row < screen.getRows(); row++) {
            String line = screenText(row * cols, (row + 1) * cols);
            String upper = line.toUpperCase();
            // Skips the line that echoes our own command, which would otherwise match the program
            // name.
            if (upper.contains(program + " GET") || upper.contains(program + " PUT")) {
                continue;
            }
            if (upper.contains("UNKNOWN CP/CMS COMMAND")
                    || (upper.contains(transaction) && (upper.contains("NOT FOUND")
                        || upper.contains("NOT RECOGNIZED") || upper.contains("INVALID")
                        || upper.contains("UNKNOWN")))
                    || (upper.matches("TRANS\\d\\d.*") && !upper.startsWith("TRANS03")
                        && !upper.startsWith("TRANS04"))) {
                return line;
            }
        }
        return null;
    }

    /** Screen text of the cells from start to end, null cells read as blanks, trimmed. */
    private String screenText(int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            int e = screen.getCellEC(i);
            // Null cells read as blanks so that words stay apart and trim removes the trailing
            // ones.
            sb.append(e == 0 ? ' ' : translator.ebcdicToUnicode(e));
        }
        return sb.toString().trim();
    }

    private void writeDownload(byte[] data) throws IOException {
        FTConfig config = listener.getConfig();
        if (config == null || !config.isAscii() || config.isUnicode()) {
            download.write(data);
            return;
        }
        for (byte value : data) {
            int b = value & 0xFF;
            // SUB and EOT pad the host's last record; a CR goes when the host adds CR LF.
            if (b == 0x1A || b == 0x04 || (b == 0x0D && config.isCrFlag())) {
                continue;
            }
            // Remap sends each printable byte through ASC2FT and the session code page, then
            // writes the character as UTF-8, which can take more than one byte.
            if (config.isRemapFlag() && b >= 0x20 && b != 0x7F) {
                char c = translator.ebcdicToUnicode(FTConstants.ASC2FT[b]);
                download.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            } else {
                download.write(b);
            }
        }
    }

    /** Fills the buffer with the next upload bytes; returns the count, 0 at the end. */
    private int readUpload(byte[] buf) throws IOException {
        if (upload != null) {
            int n = 0;
            while (n < buf.length) {
                int r = upload.read(buf, n, buf.length - n);
                // A read of 0 or -1 ends the fill. A short count is still sent, and the next
                // request reads on.
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            return n;
        }
        FTConfig config = listener.getConfig();
        boolean crlf = config != null && config.isCrFlag();
        boolean remap = config != null && config.isRemapFlag();
        int n = 0;
        while (n < buf.length) {
            if (pendingByte >= 0) {
                buf[n++] = (byte) pendingByte;
                pendingByte = -1;
                continue;
            }
            // A character held back after a lone CR is used before anything new is read.
            int c = lookahead >= 0 ? lookahead : uploadText.read();
            lookahead = -1;
            if (c < 0) {
                break;
            }
            if (crlf && (c == '\r' || c == '\n')) {
                if (c == '\r') {
                    int next = uploadText.read();
                    // CR followed by LF counts as one line end. Any other character after a CR is
                    // kept for the next loop.
                    if (next != '\n') {
                        lookahead = next;
                    }
                }
                // Every local line end goes out as CR LF, which the host takes as a record end.
                buf[n++] = 0x0D;
                // When the buffer fills right after the CR, the LF waits in pendingByte, so a line
                // end can span two frames.
                pendingByte = 0x0A;
                continue;
            }
            buf[n++] = (byte) asciiFor((char) c, remap);
        }
        return n;
    }

    /** The ASCII byte the host turns into the character's EBCDIC form, or '?' if none. */
    private int asciiFor(char c, boolean remap) {
        if (!remap || c < 0x20 || c == 0x7F) {
            // Without remap, a character above 0xFF has no single-byte form and becomes '?'.
            return c <= 0xFF ? c : '?';
        }
        int e = translator.unicodeToEbcdic(c);
        // e & 0xFF keeps the index inside FT2ASC.
        return e < 0 ? '?' : FTConstants.FT2ASC[e & 0xFF];
    }

    private static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        // Example: bytes 0x41, 0x42 and 0x43 sum to 198, and 198 & 0x3F = 6.
        return sum & 0x3F;
    }

    /** Packs bytes into code cells, three bytes to four cells. */
    private static int[] pack(byte[] data, int length) {
        int[] cells = new int[(length * 4 + 2) / 3];
        int c = 0;
        for (int i = 0; i < length; i += 3) {
            int group = (data[i] & 0xFF) << 16;
            if (i + 1 < length) {
                group |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < length) {
                group |= data[i + 2] & 0xFF;
            }
            // Four cells for a full group, three for two bytes, two for one. Example: 0x41 alone
            // gives group 0x410000, which yields cells 16 and 16.
            for (int k = 0; k <= Math.min(3, length - i); k++) {
                cells[c++] = CODE_EBCDIC[(group >> (18 - 6 * k)) & 0x3F];
            }
        }
        return cells;
    }

    /** Unpacks code cells into count bytes; null if a cell is outside the code. */
    private static byte[] unpack(int[] cells, int count) {
        byte[] data = new byte[count];
        int d = 0;
        for (int c = 0; c < cells.length; c += 4) {
            int group = 0;
            for (int k = 0; k < 4; k++) {
                // Cells missing from the last group count as 0.
                int v = c + k < cells.length ? CODE_VALUE[cells[c + k]] : 0;
                if (v < 0) {
                    return null;
                }
                group |= v << (18 - 6 * k);
            }
            // Stops at count, so the padding bits of a short last group yield no extra bytes.
            for (int k = 0; k < 3 && d < count; k++) {
                data[d++] = (byte) (group >> (16 - 8 * k));
            }
        }
        return data;
    }
}
