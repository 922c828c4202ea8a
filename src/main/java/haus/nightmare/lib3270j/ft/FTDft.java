/*
 * Runs the local side of a DFT file transfer carried in 3270 structured fields. The host's Open,
 * Get, Insert/Data, Close and error requests come in through processStructuredField, and each is
 * answered with a reply structured field sent through the InputProcessor. initTransfer installs
 * either an upload input stream or a download output stream and clears the per-transfer state.
 * Upload data goes out as numbered GetReply records; download data from host inserts is written to
 * the output stream. An Open may name the message stream instead of the data stream; text on that
 * stream is decoded and classified to end the transfer through the listener. The record counter,
 * EOF flag, line-ending carry bytes and the last sent frame kept for retransmission persist across
 * calls until resetState or cleanup.
 */
package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.xfer.XferFileInputUnicode;
import haus.nightmare.lib3270j.xfer.XferFileOutputUnicode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * DFT (Distributed File Transfer) structured-field handler.
 *
 * Works with any InputProcessor. Drives file I/O directly via injected streams.
 *
 * Quick-start:
 *   FTDft ft = new FTDft(inputProcessor, translator, listener);
 *   ft.setMTUSize(localConfig.getDftBufferSize());
 *   ft.initTransfer(fis, null);       // upload: provide InputStream
 *   // or
 *   ft.initTransfer(null, fos);       // download: provide OutputStream
 */
public class FTDft {

    private static final Logger log = Logger.getLogger(FTDft.class.getName());
    private static final String OPEN_MSG  = "FT:MSG";
    /**
     * Prefix of a host message that handleHostMessage treats as successful completion.
     */
    private static final String END_TRANSFER  = "TRANS03";

    private final InputProcessor input;
    private final EbcdicTranslator translator;
    private final FTDftListener listener;

    /**
     * Record number written into each GetReply and each data ack. It starts at 1, is set back to 1
     * on Open and by resetState, and is advanced by both the Get path and dftDataAck, so sends and
     * acks share one sequence.
     */
    private long recnum = 1;
    /**
     * Set once the upload input is exhausted; the next Get then answers with the past-EOF reply
     * without reading.
     */
    private boolean dftEof = false;
    /**
     * True while the open stream is the host message stream; insert data is then decoded as a
     * status message instead of being written to the file.
     */
    private boolean messageFlag = false;
    /**
     * True between a data-stream Open and its Close; dftCloseRequest uses it to tell a data-stream
     * Close from the end of the transfer.
     */
    private boolean dataStreamOpened = false;
    private long bytesTransferred = 0;
    private long estimatedTotalBytes = 0;
    private int hostLrecl = 0;
    private String hostRecfm = "";
    private int hostBlksize = 0;
    /** RECSZ length (bytes) from Open request when present; caps the GetReply payload. 0 = use MTU only. */
    private int openRecsz = 0;
    /** When &gt; 0, used instead of listener.getConfig().getDftBufferSize() for MTU (Get size). */
    private int customMtuSize = 0;

    /**
     * Already-converted byte owed to the next dftAsciiRead call, used to emit the LF half of a
     * CR/LF pair; -1 means none.
     */
    private int pendingByte = -1;
    /**
     * Raw input byte read ahead while collapsing line endings and handed back by readRawByte; -1
     * means none.
     */
    private int lookaheadByte = -1;

    // Buffered download records, flushed on close.
    private static final int MAX_DFT_RECORD_BUFFER_SIZE = 131072;
    /**
     * Cleared by resetState; flushRemainingDownloadRecords writes out whatever it holds when the
     * host closes a stream.
     */
    private final ByteArrayOutputStream downloadRecordBuffer = new ByteArrayOutputStream();

    /** Upload SBCS/DBCS carry state across GetReply buffers. */
    private boolean dbcsMode = false;
    private boolean hasPendingByteInDBCS = false;
    private byte pendingByteDBCS = 0;
    private byte[] pendingUploadRecord = null;
    private int pendingUploadRecordOffset = 0;

    /** Last outbound data packet, kept for retransmission. */
    private byte[] dftSaveBuf = null;
    private int dftSaveBufLen = 0;

    // Stream references injected by initTransfer()
    private InputStream  inputStream;
    private OutputStream outputStream;

    /**
     * dftOpenRequest calls onDftRunning on a data-stream Open and then reads getCurrentState. A
     * state of NONE at that point makes the Open fail.
     */
    public interface FTDftListener {
        void onDftRunning();
        void onTransferComplete(String message);
        void onTransferAborted(String reason);
        void onBytesTransferred(long bytes);
        FTConstants.FTState getCurrentState();
        void setState(FTConstants.FTState state);
        FTConfig getConfig();
        File getLocalFile();
    }

    /** Carriage-return carry flag, reset per transfer. */
    private boolean lastCr = false;

    /**
     * The translator converts names, messages and remapped text between EBCDIC and Unicode. The
     * request handlers call the listener without null checks, so a listener is needed before any
     * host request arrives.
     */
    public FTDft(InputProcessor input, EbcdicTranslator translator, FTDftListener listener) {
        this.input      = input;
        this.translator = translator;
        this.listener   = listener;
    }

    /**
     * Apply MTU for outbound GetReply payloads (data stream capacity after headers).
     * Clamped to [256, 32768]. Calling this updates the listener config as well.
     */
    public void setMTUSize(int size) {
        // Clamp example: 100 becomes 256, 50000 becomes 32768 and 4000 stays 4000; the clamped
        // value is what gets stored and copied into the config.
        this.customMtuSize = Math.max(256, Math.min(32768, size));
        if (listener != null && listener.getConfig() != null) {
            listener.getConfig().setDftBufferSize(customMtuSize);
        }
    }

    /** Effective MTU for this transfer (custom if set, else config DFT buffer, else default). */
    public int getMTUSize() {
        // Precedence: a value set through setMTUSize wins, then the config's DFT buffer size, and
        // 2500 when no config can be reached.
        if (customMtuSize > 0) {
            return customMtuSize;
        }
        if (listener != null && listener.getConfig() != null) {
            return listener.getConfig().getDftBufferSize();
        }
        return 2500;
    }

    public long getBytesTransferred() { return bytesTransferred; }

    public long getEstimatedTotalBytes() { return estimatedTotalBytes; }

    public int getHostLrecl() { return hostLrecl; }
    public String getHostRecfm() { return hostRecfm; }
    public int getHostBlksize() { return hostBlksize; }

    public boolean isTransferActive() {
        // Active means any listener state other than NONE; with no listener this is false.
        return listener != null && listener.getCurrentState() != FTConstants.FTState.NONE;
    }

    /**
     * Initialise a transfer with injected streams. Call before the host sends Open.
     * Upload:   pass inputStream = file stream, outputStream = null
     * Download: pass inputStream = null, outputStream = file stream
     */
    public void initTransfer(InputStream inputStream, OutputStream outputStream) {
        // resetState leaves the stream fields alone, so these streams stay in place for the Open
        // and data requests that follow.
        this.inputStream  = inputStream;
        this.outputStream = outputStream;
        resetState();
    }

    /**
     * Initialise using a File + direction from the transfer config.
     * Convenience wrapper — resolves streams automatically.
     */
    public void initTransfer(File file) throws IOException {
        // Needs a listener. A null config falls through to the plain-file upload branch.
        FTConfig config = listener.getConfig();
        resetState();
        // Unicode transfers wrap the file in the xfer stream classes, with CR LF (0x0D 0x0A) as
        // the line separator and the translator's code page. On download they also pass a DBCS
        // flag taken from that code page.
        if (config != null && config.isUnicode()) {
            CodePage cp = translator != null ? translator.getCodePage() : null;
            if (config.isReceive()) {
                outputStream  = new XferFileOutputUnicode(file, config.isAppend(),
                        new byte[]{0x0D, 0x0A}, config.isAscii(), cp,
                        config.getUnicodeType(), cp != null && cp.isDBCS(), false);
                inputStream   = null;
            } else {
                inputStream   = new XferFileInputUnicode(file,
                        new byte[]{0x0D, 0x0A}, cp, config.getUnicodeType(), 1, false);
                outputStream  = null;
            }
        } else {
            // Otherwise the file is opened raw. A receive (download) honours the append option; a
            // send (upload) reads from the start.
            if (config != null && config.isReceive()) {
                outputStream  = new FileOutputStream(file, config.isAppend());
                inputStream   = null;
            } else {
                inputStream   = new FileInputStream(file);
                outputStream  = null;
            }
        }
    }

    /**
     * Clears every per-transfer counter, flag and carry buffer, but leaves the stream references
     * and customMtuSize unchanged.
     */
    private void resetState() {
        recnum                = 1;
        dftEof                = false;
        messageFlag           = false;
        dataStreamOpened      = false;
        bytesTransferred      = 0;
        estimatedTotalBytes   = 0;
        hostLrecl               = 0;
        hostRecfm               = "";
        hostBlksize             = 0;
        openRecsz               = 0;
        dftSaveBuf              = null;
        dftSaveBufLen           = 0;
        lastCr                   = false;
        pendingByte              = -1;
        lookaheadByte            = -1;
        downloadRecordBuffer.reset();
        dbcsMode                 = false;
        hasPendingByteInDBCS     = false;
        pendingByteDBCS          = 0;
        pendingUploadRecord      = null;
        pendingUploadRecordOffset = 0;
    }

    /** Close streams. Call when transfer ends or is aborted. */
    public void cleanup() {
        try {
            if (inputStream  != null) { inputStream.close();  inputStream  = null; }
            if (outputStream != null) { outputStream.close(); outputStream = null; }
        } catch (IOException e) {
            log.warning("Error closing file: " + e.getMessage());
        }
        dftSaveBuf    = null;
        dftSaveBufLen = 0;
        // After the streams are closed, all transfer state and the InputProcessor are reset, so a
        // later transfer starts at record 1 with empty buffers.
        resetState();
        if (input != null) input.reset();
    }

    // ── Structured Field Dispatch ────────────────────────────────────────────

    public void processStructuredField(byte[] data, int offset, int length) {
        // p skips the two length bytes and the byte after them and lands on the two-byte request
        // code. For example, bytes 0x46 0x11 give 0x4611, which is dispatched to the Get handler.
        int p = offset + 3;
        // The two request-code bytes must lie inside the field; a shorter field is logged and
        // dropped without a reply.
        if (p + 2 > offset + length) {
            log.warning("DFT: SF too short");
            return;
        }
        int reqCode = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
        log.fine("DFT: request code 0x" + Integer.toHexString(reqCode));
        // Any code whose low byte is 0x08, such as 0x4608, is handled as a host error reply before
        // the switch, whatever its high byte.
        if ((reqCode & 0xFF) == 0x08) {
            handleHostErrorReply(data, p, offset + length - p);
            return;
        }
        // Handlers get p and the remaining length, except Open, which gets the whole field because
        // it reads the length bytes itself.
        switch (reqCode) {
            case 0x0012:   dftOpenRequest(data, offset, length);                          break;
            case 0x4112:   dftCloseRequest();                                             break;
            case 0x4611:   dftGetRequest();                                               break;
            case 0x4711:   dftInsertRequest(data, p, offset + length - p);               break;
            case 0x4704:   dftDataInsert(data, p, offset + length - p);                  break;
            case 0x4511:
                log.fine("DFT: SetCursor (ignored)");
                break;
            default:
                log.warning("DFT: Unknown request code 0x" + Integer.toHexString(reqCode));
                // An unknown request gets an error reply built on the 0x4704 form, and the
                // listener is told the transfer aborted.
                dftAbort("Unknown DFT request", 0x4704);
                break;
        }
    }

    /**
     * Host error reply: scans for the 0x6904 parameter and maps the code that follows it to a reason.
     */
    private void handleHostErrorReply(byte[] data, int start, int length) {
        int end = Math.min(start + length, data.length);
        int errCode = 0;
        int j = start;
        // Moves one byte at a time, so the 0x6904 key is found at any position. Key plus code need
        // four bytes; if no key is found, errCode stays 0 and the default reason is used.
        while (j + 3 < end) {
            int key = ((data[j] & 0xFF) << 8) | (data[j + 1] & 0xFF);
            if (key == 0x6904) {
                errCode = ((data[j + 2] & 0xFF) << 8) | (data[j + 3] & 0xFF);
                break;
            }
            j++;
        }
        String reason;
        switch (errCode) {
            case 0x0100:
                reason = "Host file open failed (file not found, cannot open, or dataset does not exist)";
                break;
            case 0x0200:
                reason = "Host transfer sequence not allowed (state violation)";
                break;
            case 0x3E00:
                reason = "Host file access not authorized (security violation)";
                break;
            case 0x6000:
                reason = "Host command syntax error or invalid transfer options";
                break;
            case 0x2200:
                // End of file (0x2200) during a RUNNING transfer completes it and sends no reply;
                // in any other state it aborts.
                if (listener != null && listener.getCurrentState() == FTConstants.FTState.RUNNING) {
                    log.info("DFT: Host reported end of file (0x2200)");
                    listener.onTransferComplete(null);
                    return;
                }
                reason = "Host reached end of file";
                break;
            default:
                reason = "Host transfer error (code 0x" + Integer.toHexString(errCode) + ")";
                break;
        }
        log.warning("DFT host error reply: " + reason + " (errCode=0x" + Integer.toHexString(errCode) + ")");
        dftAbort(reason, 0x4704);
    }

    /**
     * Plain substring search over data from off up to end. The end is clamped to the array, a
     * negative off is raised to 0, and a null or empty needle never matches.
     */
    private static boolean containsBytes(byte[] data, int off, int end, byte[] sub) {
        if (data == null || sub == null || sub.length == 0) return false;
        int last = Math.min(end, data.length) - sub.length;
        for (int i = Math.max(0, off); i <= last; i++) {
            boolean m = true;
            for (int j = 0; j < sub.length; j++) {
                if (data[i + j] != sub[j]) { m = false; break; }
            }
            if (m) return true;
        }
        return false;
    }

    /**
     * Parse Open fields. The SF length selects the layout: the short and long fixed forms carry the
     * stream name (the long one also RECSZ); anything else is parsed with
     * {@link #parseDdmAttributes(byte[], int, int)}.
     */
    private void dftOpenRequest(byte[] data, int offset, int length) {
        log.fine("DFT: Open request");
        int p = offset + 3;
        int sfLength = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        // A length field of 0 falls back to the caller's length, so the fixed-layout checks below
        // compare against the real size.
        if (sfLength == 0) {
            sfLength = length;
        }
        String dsName = "";
        int recsz = 0;
        // The layout is chosen by length. With 35 bytes a 7-byte name sits at p+25. With 41 bytes
        // RECSZ is at p+27..p+28 (0x00 0x50 gives 80) and the name at p+31. Any other length
        // carries attribute parameters.
        if (sfLength == 35 && p + 25 <= data.length) {
            dsName = extractName(data, p + 25, 7);
        } else if (sfLength == 41 && p + 31 <= data.length) {
            recsz = ((data[p + 27] & 0xFF) << 8) | (data[p + 28] & 0xFF);
            dsName = extractName(data, p + 31, 7);
        } else {
            parseDdmAttributes(data, p, length - 3);
        }
        // Detect the message stream by scanning the open for the stream token or name
        int openEnd = Math.min(offset + length, data.length);
        if (containsBytes(data, offset, openEnd, FTConstants.STREAM_NAME_FT_MSG_BYTES_ASCII)
                || containsBytes(data, offset, openEnd, FTConstants.STREAM_NAME_FT_MSG_BYTES_EBCDIC)
                || isMessageStream(dsName)) {
            messageFlag = true;
            log.info("DFT: Open request for message stream (" + dsName + ")");
        } else {
            messageFlag = false;
            listener.onDftRunning();
            // If the listener leaves the state at NONE, the Open gets the open-failed reply and no
            // ack, and none of the fields below are set.
            if (listener.getCurrentState() == FTConstants.FTState.NONE) {
                sendOpenFailed();
                return;
            }
            // Set after onDftRunning, whose initTransfer resets the flag.
            dataStreamOpened = true;
            // A RECSZ from the 41-byte form also becomes the host LRECL; a RECSZ of 0 keeps the
            // current LRECL.
            openRecsz = recsz;
            if (recsz > 0) {
                hostLrecl = recsz;
            }
        }
        // Message-stream and data-stream Opens both restart EOF detection and record numbering at
        // 1 before the ack is sent.
        dftEof        = false;
        recnum        = 1;
        dftOpenAck();
    }

    private void parseDdmAttributes(byte[] data, int p, int len) {
        // Parameters start two bytes in, after the request code. Each is a 1-byte type, a 2-byte
        // length that counts these three bytes, then the value.
        int pos = p + 2;
        int end = Math.min(p + len, data.length);
        while (pos + 3 <= end) {
            int paramType = data[pos] & 0xFF;
            int paramLen  = ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
            // A length under 3, or one that runs past the end, is not taken as a parameter; the
            // scan moves on one byte to look for the next header instead of stopping.
            if (paramLen < 3 || pos + paramLen > end) { pos++; continue; }
            switch (paramType) {
                case 1: // LRECL
                    // Example: the parameter bytes 0x01 0x00 0x05 0x00 0x50 set LRECL to 80.
                    if (paramLen >= 5)
                        hostLrecl = ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
                    break;
                case 2: // RECFM
                    if (paramLen >= 4) {
                        int recfm = data[pos + 3] & 0xFF;
                        // Three alternative byte values are accepted for each record format; any
                        // other value leaves hostRecfm unchanged.
                        if (recfm == 0x01 || recfm == 0x46 || recfm == 0xC6) {
                            hostRecfm = "F";
                        } else if (recfm == 0x02 || recfm == 0x56 || recfm == 0xE5) {
                            hostRecfm = "V";
                        } else if (recfm == 0x03 || recfm == 0x55 || recfm == 0xE4) {
                            hostRecfm = "U";
                        }
                    }
                    break;
                case 4: // estimated size
                    // The four bytes are read as a big-endian size into a long, so a top bit of 1
                    // stays positive; 0x00 0x01 0x00 0x00 gives 65536.
                    if (paramLen >= 7)
                        estimatedTotalBytes =
                            (((long)(data[pos+3]&0xFF)) << 24) |
                            (((long)(data[pos+4]&0xFF)) << 16) |
                            (((long)(data[pos+5]&0xFF)) <<  8) |
                             ((long)(data[pos+6]&0xFF));
                    break;
                case 3: // BLKSIZE
                    if (paramLen >= 5)
                        hostBlksize = ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
                    break;
            }
            // Moves past the whole parameter, so unknown types are skipped by their length.
            pos += paramLen;
        }
    }

    private boolean isMessageStream(String dsName) {
        if (dsName == null) return false;
        String upper = dsName.toUpperCase();
        // Matching ignores case and works by substring, so any name containing MSG qualifies.
        return upper.contains("FT:MSG") || upper.contains("MSG");
    }

    private boolean isDataStream(String dsName) {
        if (dsName == null) return false;
        String upper = dsName.toUpperCase();
        return upper.contains("FT:DATA") || upper.contains("DATA");
    }

    /**
     * Reads up to maxLen bytes, stopping at a zero byte, and decodes them both as Latin-1 code
     * points and through the EBCDIC translator. The ASCII form wins if it names a message or data
     * stream, otherwise the EBCDIC form if that one does, otherwise the ASCII form.
     */
    private String extractName(byte[] data, int p, int maxLen) {
        StringBuilder sbAscii   = new StringBuilder();
        StringBuilder sbEbcdic  = new StringBuilder();
        for (int i = 0; i < maxLen && p + i < data.length; i++) {
            int b = data[p + i] & 0xFF;
            if (b == 0) break;
            sbAscii.append((char) b);
            sbEbcdic.append(translator.ebcdicToUnicode(b));
        }
        String asciiResult  = sbAscii.toString().trim();
        String ebcdicResult = sbEbcdic.toString().trim();
        if (isMessageStream(asciiResult) || isDataStream(asciiResult)) {
            return asciiResult;
        }
        if (isMessageStream(ebcdicResult) || isDataStream(ebcdicResult)) {
            return ebcdicResult;
        }
        return asciiResult;
    }

    private void dftOpenAck() {
        input.sendStructuredFieldData(FTConstants.RB_OPEN_ACK.clone());
    }

    /**
     * Insert requests are parsed by the same routine as data inserts.
     */
    private void dftInsertRequest(byte[] data, int p, int len) {
        log.fine("DFT: Insert");
        dftDataInsert(data, p, len);
    }

    private void dftDataInsert(byte[] data, int p, int len) {
        FTConfig config = listener.getConfig();

        // ABORT_WAIT: user cancelled — abort on the next data from the host (not on the message stream)
        if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
            dftAbort("Transfer cancelled by user", 0x4704);
            return;
        }

        // Elements start two bytes in, after the request code.
        int i = p + 2;
        int end = p + len;
        boolean sentDataAck = false;

        // Walk the request and write exact DATA payload bytes.
        while (i < end) {
            int b = data[i] & 0xFF;

            // Non-data elements are skipped by their code. 0x6306, the record-number element (two
            // code bytes plus a 4-byte number), takes 6 bytes. 0xC080 and any other code take 2,
            // and a lone last byte takes 1.
            if (b != 0x61) {
                // Skip non-data elements.
                if (i + 1 < end) {
                    int code = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    if (code == 0x6306) {
                        i += 6;
                        continue;
                    }
                    if (code == 0xC080) {
                        i += 2;
                        continue;
                    }
                    i += 2;
                    continue;
                }
                i++;
                continue;
            }

            // A data element is 0x61 followed by a two-byte length that counts five bytes beyond
            // the payload, matching the recordLength + 5 written by the Get path.
            if (i + 3 > end) break;
            int recLen = ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            // Example: a length of 0x0055 (85) gives an 80-byte payload, cut down to what remains
            // in the field. A length of 5 or less takes the rest of the field.
            int payloadLen = recLen > 5 ? Math.min(recLen - 5, end - (i + 3)) : (end - (i + 3));
            i += 3;

            if (payloadLen > 0 && i + payloadLen <= end) {
                sentDataAck = true;
                // On the message stream, the first payload is acked and decoded as the host's
                // status message, and the rest of the field is ignored.
                if (messageFlag) {
                    dftDataAck();
                    handleHostMessage(data, i, payloadLen);
                    return;
                }
                try {
                    writeDownloadData(data, i, payloadLen, config);
                    // Progress counts received payload bytes before any CR removal or character
                    // conversion.
                    bytesTransferred += payloadLen;
                    listener.onBytesTransferred(bytesTransferred);
                } catch (IOException e) {
                    dftAbort("Write error: " + e.getMessage(), 0x4704);
                    return;
                }
            }

            i += Math.max(payloadLen, 0);
        }

        // One ack covers the whole field and uses the next record number. It is sent only if at
        // least one payload was accepted.
        if (sentDataAck) {
            dftDataAck();
        }
    }

    /**
     * Decodes up to a zero or 0x24 byte both as Latin-1 code points and through EBCDIC. The ASCII
     * form is kept if it starts with TRANS or mentions file or error; failing that, the EBCDIC
     * form is kept if it does. Otherwise the EBCDIC form is used when fewer than half the ASCII
     * characters are printable, for example 3 of 10.
     */
    private void handleHostMessage(byte[] data, int offset, int length) {
        StringBuilder asciiMsg  = new StringBuilder();
        StringBuilder ebcdicMsg = new StringBuilder();
        for (int j = 0; j < length; j++) {
            int b = data[offset + j] & 0xFF;
            if (b == 0 || b == 0x24) break;
            asciiMsg.append((char) b);
            ebcdicMsg.append(translator.ebcdicToUnicode(b));
        }
        String asciiStr  = asciiMsg.toString().trim();
        String ebcdicStr = ebcdicMsg.toString().trim();
        String message = asciiStr;
        if (!asciiStr.toUpperCase().startsWith("TRANS")
                && !asciiStr.toLowerCase().contains("file")
                && !asciiStr.toLowerCase().contains("error")) {
            if (ebcdicStr.toUpperCase().startsWith("TRANS")
                    || ebcdicStr.toLowerCase().contains("file")
                    || ebcdicStr.toLowerCase().contains("error")) {
                message = ebcdicStr;
            } else {
                // Check readability
                int readabilityScore = 0;
                for (char c : asciiStr.toCharArray()) {
                    if (c >= 0x20 && c <= 0x7E) readabilityScore++;
                }
                if (readabilityScore < asciiStr.length() / 2 && !ebcdicStr.isEmpty()) {
                    message = ebcdicStr;
                }
            }
        }

        log.info("DFT host message: " + message);
        String upperMsg = message.toUpperCase();

        // Completion patterns are tested first, so TRANS03 and TRANS04 end the transfer as a
        // success before the broader TRANS and DFH prefixes in the next branch can mark it
        // aborted.
        if (upperMsg.startsWith(END_TRANSFER)
                || upperMsg.startsWith("TRANS04")
                || upperMsg.contains("COMPLETE")
                || upperMsg.contains("TRANSFERRED")
                || upperMsg.contains("SUCCESS")
                || upperMsg.contains("DFH0500")
                || upperMsg.contains("DFH0501")) {
            listener.onTransferComplete(null);
        } else if (upperMsg.startsWith("TRANS")
                || upperMsg.startsWith("DFH")
                || upperMsg.contains("ERROR")
                || upperMsg.contains("FAILED")
                || upperMsg.contains("ABORT")
                || upperMsg.contains("NOT FOUND")
                || (listener != null && listener.getCurrentState() == FTConstants.FTState.ABORT_SENT)) {
            // Cancel / mainframe diagnostics — abort without waiting for Close/timeout
            listener.onTransferAborted(message.isEmpty() ? "Transfer aborted" : message);
        } else {
            // Text that matches neither list, including an empty message outside ABORT_SENT,
            // counts as success.
            listener.onTransferComplete(null);
        }
    }

    /**
     * Unicode and non-ASCII transfers write the payload unchanged; ASCII transfers go through
     * per-byte conversion. A null config also reaches writeConvertedChunk, where only 0x1A and
     * 0x04 bytes are dropped.
     */
    private void writeDownloadData(byte[] data, int offset, int length, FTConfig config) throws IOException {
        if (outputStream == null || length <= 0) return;
        if (config != null && config.isUnicode()) {
            outputStream.write(data, offset, length);
            return;
        }
        if (config != null && !config.isAscii()) {
            outputStream.write(data, offset, length);
            return;
        }
        writeConvertedChunk(data, offset, length, config);
    }

    private void flushRemainingDownloadRecords() throws IOException {
        if (outputStream == null || downloadRecordBuffer.size() == 0) return;

        FTConfig config = listener != null ? listener.getConfig() : null;
        // The buffer is emptied before writing, so a failed write does not leave the same bytes to
        // be written again on a later Close.
        byte[] raw = downloadRecordBuffer.toByteArray();
        downloadRecordBuffer.reset();

        if (config != null && config.isAscii()) {
            // ASCII mode trims trailing blanks before conversion: 0x20, 0x40, or with remapping
            // the FT2ASC form of EBCDIC space. A buffer holding only blanks writes nothing.
            int trimmedLen = raw.length;
            while (trimmedLen > 0) {
                int b = raw[trimmedLen - 1] & 0xFF;
                if (b == 0x20 || b == 0x40
                        || (config.isRemapFlag() && b == FTConstants.FT2ASC[0x40])) {
                    trimmedLen--;
                } else {
                    break;
                }
            }
            if (trimmedLen > 0) {
                writeConvertedChunk(raw, 0, trimmedLen, config);
            }
        } else {
            outputStream.write(raw);
        }
        outputStream.flush();
    }

    /**
     * Converts byte by byte. 0x1A and 0x04 are always dropped, and CR is dropped only with the CR
     * option. With remapping each byte becomes one UTF-8 character; without it, the remaining
     * bytes pass through unchanged.
     */
    private void writeConvertedChunk(byte[] data, int offset, int length, FTConfig config) throws IOException {
        if (outputStream == null || length <= 0) return;

        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xFF;

            // Skip SUB/EOF padding
            if (b == 0x1A || b == 0x04) continue;

            // Drop CR when CR handling is enabled.
            if (config != null && config.isCrFlag() && b == 0x0D) {
                continue;
            }

            if (config != null && config.isRemapFlag()) {
                // The control ranges 0x00–0x1F and 0x80–0x9E keep the same code point, so 0x85 is
                // written as the UTF-8 bytes C2 85. 0x7F and 0x9F take the table path below.
                if (b < 0x20 || (b >= 0x80 && b < 0xA0 && b != 0x9F)) {
                    outputStream.write(String.valueOf((char) b).getBytes(StandardCharsets.UTF_8));
                } else if (b == 0xFF) {
                    // 0xFF is written as Unicode U+009F.
                    outputStream.write(String.valueOf('\u009F')
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    // All other bytes go back to EBCDIC through ASC2FT and then to Unicode through
                    // the translator, the reverse of convertAsciiByte on upload.
                    int ebcdicByte = FTConstants.ASC2FT[b & 0xFF];
                    char unicode = translator.ebcdicToUnicode(ebcdicByte);
                    outputStream.write(String.valueOf(unicode).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // Binary/default path: pass through.
                outputStream.write(b);
            }
        }
    }

    /**
     * Answers a host Get with one GetReply holding up to one record of upload data, or with the
     * past-EOF reply once the input is exhausted. The frame sent is also saved for readModified.
     */
    private void dftGetRequest() {
        FTConfig config = listener.getConfig();
        log.fine("DFT: Get");

        if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
            dftAbort("Transfer cancelled by user", 0x4611);
            return;
        }

        // Payload up to MTU minus headers; the Open RECSZ caps a single GetReply payload when known.
        int mtu = getMTUSize();
        // Example: an MTU of 2500 gives 2473 payload bytes. An Open RECSZ of 80 lowers that to 80,
        // while a RECSZ of 2473 or more is ignored.
        int maxRecordSize = mtu - 27;
        if (openRecsz > 0 && openRecsz < maxRecordSize) {
            maxRecordSize = openRecsz;
        }

        byte[] payload = new byte[maxRecordSize];
        int recordLength = 0;

        try {
            // Fills the buffer until it is full or the input ends, so one reply may combine
            // several reads. If EOF arrives partway, the bytes already read are still sent, and
            // the next Get gets the past-EOF reply.
            while (!dftEof && recordLength < maxRecordSize) {
                // Three read paths: the Unicode stream's own readData, byte-at-a-time ASCII
                // conversion with line-ending handling, or plain block reads. A missing stream
                // counts as EOF.
                if (config != null && config.isUnicode() && inputStream instanceof XferFileInputUnicode) {
                    int n = ((XferFileInputUnicode) inputStream).readData(payload, recordLength, maxRecordSize - recordLength);
                    if (n <= 0) {
                        dftEof = true;
                        break;
                    }
                    recordLength += n;
                } else if (config != null && config.isAscii()) {
                    int b = dftAsciiRead(config);
                    if (b == -1) {
                        dftEof = true;
                        break;
                    }
                    payload[recordLength++] = (byte) b;
                } else {
                    if (inputStream == null) {
                        dftEof = true;
                        break;
                    }
                    int n = inputStream.read(payload, recordLength, maxRecordSize - recordLength);
                    if (n <= 0) {
                        dftEof = true;
                        break;
                    }
                    recordLength += n;
                }
            }
        } catch (IOException e) {
            dftAbort("Read error: " + e.getMessage(), 0x4611);
            return;
        }

        if (recordLength > 0) {
            log.fine("DFT: > GetReply rec=" + recnum + " " + recordLength + " bytes");
            ByteArrayOutputStream b = new ByteArrayOutputStream(mtu);
            // Frame layout: 0x88; a two-byte length filled in later; 0xD0 0x46 0x05; the 0x63 0x06
            // element with a 4-byte big-endian recnum; 0xC0 0x80; then 0x61, the payload length
            // plus 5, and the payload. For 80 payload bytes that is 17 header bytes, 97 in all.
            b.write(0x88);
            int lenPos = b.size();
            b.write(0); b.write(0);
            b.write(0xD0);
            b.write(0x46);
            b.write(0x05);
            b.write(0x63);
            b.write(0x06);
            b.write((int)((recnum >> 24) & 0xFF)); b.write((int)((recnum >> 16) & 0xFF));
            b.write((int)((recnum >>  8) & 0xFF)); b.write((int)( recnum        & 0xFF));
            recnum++;
            b.write(0xC0);
            b.write(0x80);
            b.write(0x61);
            b.write(((recordLength + 5) >> 8) & 0xFF);
            b.write((recordLength + 5) & 0xFF);
            b.write(payload, 0, recordLength);
            bytesTransferred += recordLength;

            byte[] sf = b.toByteArray();
            // The length excludes the leading 0x88, so a 97-byte frame records 96 (0x0060).
            int sl = sf.length - 1;
            sf[lenPos]     = (byte)((sl >> 8) & 0xFF);
            sf[lenPos + 1] = (byte)( sl       & 0xFF);
            // A separate copy is kept so readModified can resend exactly this frame.
            dftSaveBuf = sf.clone();
            dftSaveBufLen = sf.length;
            input.sendStructuredFieldData(sf);
            listener.onBytesTransferred(bytesTransferred);
        } else {
            log.fine("DFT: > GetReply EOF");
            dftEof = true;
            // The past-EOF reply also becomes the retransmit buffer, and bytesTransferred is
            // reported unchanged.
            dftSaveBuf = FTConstants.RB_GET_PAST_EOF.clone();
            dftSaveBufLen = FTConstants.RB_GET_PAST_EOF.length;
            input.sendStructuredFieldData(FTConstants.RB_GET_PAST_EOF.clone());
            listener.onBytesTransferred(bytesTransferred);
        }
    }

    // ── Raw data-record path ─────────────────────────────────────────────────

    /**
     * Send a chunk of raw data immediately as DFT GetReply structured fields,
     * without waiting for a host GET. The data is split by the MTU.
     *
     * Framing matches the host-GET path.
     *
     * Increments {@link #recnum} so it works alongside any subsequent GetReply.
     */
    public void sendDataPacket(byte[] data, int offset, int length) {
        // A null array or a length of zero or less sends nothing. Each chunk uses one record
        // number and replaces the retransmit buffer, so only the last chunk can be resent.
        if (data == null || length <= 0) return;
        int mtu = getMTUSize();
        int maxPayload = mtu - 27;
        int pos = 0;
        while (pos < length) {
            // Example: 5000 bytes at an MTU of 2500 go out as 2473, 2473 and 54 bytes. The Open
            // RECSZ cap does not apply here.
            int chunk = Math.min(length - pos, maxPayload);
            ByteArrayOutputStream b = new ByteArrayOutputStream(chunk + 30);
            b.write(0x88);
            int lenPos = b.size();
            b.write(0); b.write(0);                          // length placeholder
            b.write(0xD0);
            b.write(0x46);
            b.write(0x05);
            b.write(0x63);
            b.write(0x06);
            b.write((int)((recnum >> 24) & 0xFF));
            b.write((int)((recnum >> 16) & 0xFF));
            b.write((int)((recnum >>  8) & 0xFF));
            b.write((int)( recnum        & 0xFF));
            recnum++;
            b.write(0xC0);
            b.write(0x80);
            b.write(0x61);
            b.write(((chunk + 5) >> 8) & 0xFF);
            b.write((chunk + 5) & 0xFF);
            b.write(data, offset + pos, chunk);
            byte[] sf = b.toByteArray();
            // Same length rule as the Get path: frame size minus the leading 0x88.
            int sl = sf.length - 1;
            sf[lenPos]     = (byte)((sl >> 8) & 0xFF);
            sf[lenPos + 1] = (byte)(sl & 0xFF);
            dftSaveBuf = sf.clone();
            dftSaveBufLen = sf.length;
            input.sendStructuredFieldData(sf);
            pos += chunk;
            bytesTransferred += chunk;
            if (listener != null) listener.onBytesTransferred(bytesTransferred);
        }
    }

    /**
     * Convenience overload — sends the entire byte array as a data record.
     */
    public void sendDataPacket(byte[] data) {
        if (data != null) sendDataPacket(data, 0, data.length);
    }

    /**
     * A byte pushed back by dftAsciiRead is returned before the stream is read; a missing stream
     * reads as EOF.
     */
    private int readRawByte() throws IOException {
        if (lookaheadByte != -1) {
            int b = lookaheadByte;
            lookaheadByte = -1;
            return b;
        }
        if (inputStream == null) return -1;
        return inputStream.read();
    }

    /**
     * Returns one converted upload byte: first any pending LF, then line-ending handling when the
     * CR option is on, then optional UTF-8 decoding and conversion.
     */
    private int dftAsciiRead(FTConfig config) throws IOException {
        if (pendingByte != -1) {
            int b = pendingByte;
            pendingByte = -1;
            return b;
        }

        int raw = readRawByte();
        if (raw == -1) return -1;

        if (config.isCrFlag()) {
            // CR, CR LF, or a run of CRs followed by LF becomes one converted CR and then one
            // converted LF. A byte after the CRs that is not LF is pushed back. Example: A CR CR
            // LF B yields A, CR, LF, B.
            if (raw == '\r') {
                int next = readRawByte();
                while (next == '\r') next = readRawByte();
                if (next != '\n' && next != -1) lookaheadByte = next;

                pendingByte = convertAsciiByte('\n', config);
                return convertAsciiByte('\r', config);
            } else if (raw == '\n') {
                int next = readRawByte();
                while (next == '\r') next = readRawByte();
                if (next != -1) lookaheadByte = next;

                pendingByte = convertAsciiByte('\n', config);
                return convertAsciiByte('\r', config);
            }
        }

        // With remapping, text is read as UTF-8, the form the download side writes it in.
        if (config.isRemapFlag() && raw >= 0xC0 && raw < 0xF0) {
            // Lead bytes 0xC0–0xDF take one continuation byte and 0xE0–0xEF take two. For example,
            // C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. Other bytes are converted singly.
            int more = raw < 0xE0 ? 1 : 2;
            raw &= raw < 0xE0 ? 0x1F : 0x0F;
            for (int i = 0; i < more; i++) raw = (raw << 6) | (readRawByte() & 0x3F);
        }
        return convertAsciiByte((char) raw, config);
    }

    /**
     * Without remapping, only the low byte of the character is kept, so U+0100 becomes 0x00. With
     * remapping, the character is first taken to an EBCDIC value, and the returned byte is that
     * value's FT2ASC entry.
     */
    private int convertAsciiByte(char ch, FTConfig config) {
        if (!config.isRemapFlag()) {
            return ch & 0xFF;
        }
        int e;
        if (ch < 0x20 || ch == 0x7F || (ch >= 0x80 && ch < 0x9F)) {
            e = FTConstants.ASC2FT[ch & 0xFF];   // Use standard ASCII->FT table
        } else if (ch == '\u009F') {
            e = 0xFF;                              // Explicitly map U+009F to 0xFF
        } else {
            e = translator.unicodeToEbcdic(ch);    // Normal Unicode character
        }
        if (e < 0) e = 0x40;   // EBCDIC space
        return FTConstants.FT2ASC[e & 0xFF];
    }

    // ── Close / Ack ──────────────────────────────────────────────────────────

    private void dftCloseRequest() {
        log.fine("DFT: Close");
        // Buffered download records are written before the Close is acknowledged, and the ack goes
        // out before the listener hears of completion.
        try {
            flushRemainingDownloadRecords();
        } catch (IOException e) {
            log.warning("DFT: Error flushing download buffer on close: " + e.getMessage());
        }
        input.sendStructuredFieldData(FTConstants.RB_CLOSE_ACK.clone());

        // A message-stream Close, or a Close with no data stream open, ends the transfer unless
        // its state is already NONE. A data-stream Close only clears the flag, so the next Close
        // completes the transfer.
        if (messageFlag || !dataStreamOpened) {
            // Close of the message stream — the host is ending the transfer
            if (listener != null && listener.getCurrentState() != FTConstants.FTState.NONE) {
                log.info("DFT: File transfer completed on close (" + bytesTransferred + " bytes)");
                listener.onTransferComplete(null);
            }
        } else {
            // Close of the data stream during an active transfer.
            // Do NOT fire onTransferComplete here; completion is signalled
            // by the host's message on the message stream.
            dataStreamOpened = false;
        }
    }

    private void dftDataAck() {
        // Post-increment: the ack carries the current record number, and the next GetReply or ack
        // uses the one after it.
        input.sendStructuredFieldData(FTConstants.createDataAck(recnum++));
    }

    private void sendOpenFailed() {
        // Prepend 0x88 if RB_OPEN_FAILED does not already start with it.
        if (FTConstants.RB_OPEN_FAILED.length > 0
                && (FTConstants.RB_OPEN_FAILED[0] & 0xFF) == 0x88) {
            input.sendStructuredFieldData(FTConstants.RB_OPEN_FAILED.clone());
            return;
        }
        // The new frame is one byte longer; an empty constant yields just the 0x88 byte.
        byte[] sf = new byte[FTConstants.RB_OPEN_FAILED.length + 1];
        sf[0] = (byte) 0x88;
        System.arraycopy(FTConstants.RB_OPEN_FAILED, 0, sf, 1, FTConstants.RB_OPEN_FAILED.length);
        input.sendStructuredFieldData(sf);
    }

    /**
     * A frameType of 0x0012 (Open) sends the open-failed reply. Any other value sends a 10-byte
     * error reply: the frame type's high byte, then 0x08 (0x4611 gives 0x46 0x08), then the 0x6904
     * parameter with value 0x0100, the layout handleHostErrorReply reads. Either way the listener
     * gets the reason.
     */
    private void dftAbort(String reason, int frameType) {
        log.warning("DFT: ABORT — " + reason);
        if (frameType == 0x0012) {
            sendOpenFailed();
        } else {
            ByteArrayOutputStream b = new ByteArrayOutputStream(10);
            b.write(0x88);
            // A length of 9 counts every byte after the 0x88, the same rule the Get path uses.
            b.write(0);
            b.write(9);
            b.write(0xD0);
            b.write((frameType >> 8) & 0xFF);
            b.write(0x08);
            b.write(0x69);
            b.write(4);
            b.write(1);
            b.write(0);
            input.sendStructuredFieldData(b.toByteArray());
        }
        listener.onTransferAborted(reason);
    }

    // ── Retransmit ───────────────────────────────────────────────────────────

    /** Resend the last outbound data packet (e.g. GetReply). */
    public boolean readModified() {
        // Resends the frame saved by the last GetReply, sendDataPacket chunk or past-EOF reply.
        // Returns false when nothing is saved, as after cleanup or a new initTransfer.
        if (dftSaveBuf != null && dftSaveBufLen > 0) {
            log.fine("DFT: Retransmitting saved buffer");
            input.sendStructuredFieldData(dftSaveBuf);
            return true;
        }
        return false;
    }

    public boolean resendInboundDataBufferToHost() {
        return readModified();
    }
}
