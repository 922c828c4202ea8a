package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Print Stream 3270 (PS3270) processor for the 3270 print data stream.
 * <p>
 * The processor maintains four planar buffers (text, attribute, color,
 * hilite) and tracks the buffer address (BA) as the print head position.
 * When a print job is complete, the formatted buffer content is
 * written to the {@link PD3270} output device.
 *
 * <h3>Command codes recognized:</h3>
 * <ul>
 *   <li>0x01 (Write) — write data at buffer address</li>
 *   <li>0x05 (Erase/Write) — clear buffer and write</li>
 *   <li>0x0D (Erase/Write Alternate) — clear buffer (alternate size)</li>
 *   <li>0x0F (Erase All) — clear the buffer</li>
 *   <li>0xF1 (Write, EBCDIC) — same as Write</li>
 *   <li>0xF5 (Erase/Write, EBCDIC) — same as Erase/Write</li>
 *   <li>0x7E (Erase/Write Alternate, EBCDIC) — same as Erase/Write Alternate</li>
 *   <li>0x6F (Erase All, EBCDIC) — same as Erase All</li>
 * </ul>
 *
 * @see PD3270
 * @see PrinterConfig
 * @see EbcdicTranslator
 */
public class PrintPS3270 {

    private static final Logger log = Logger.getLogger(PrintPS3270.class.getName());

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    /** Printer configuration (dimensions, destination, formatting options). */
    protected final PrinterConfig config;

    /** High-level printer driver for output. */
    protected final PD3270 pd;

    /** EBCDIC/Unicode translator for character conversion. */
    protected final EbcdicTranslator translator;

    // Screen dimensions for the print buffer
    protected int rows = 24;
    protected int cols = 80;
    protected int bufferSize = rows * cols;

    // Current buffer address (byte offset into the planar buffers)
    protected int bufferAddress = 0;

    // Planar screen buffer representation (parallel arrays)
    // text[row * cols + col] = EBCDIC text byte
    protected byte[] textPlane;
    // attr[row * cols + col] = field attribute byte
    protected byte[] attrPlane;
    // color[row * cols + col] = character color
    protected byte[] colorPlane;
    // hilite[row * cols + col] = character highlighting
    protected byte[] hilitePlane;

    /**
     * Current print format descriptor.
     * WCC bits 0x30 encode the print format:
     * 1 = 40 cpl, 2 = 64 cpl, 3 = 80 cpl.
     */
    protected int currentPrintFormat = 0x03;  // default to 80 cpl

    /** Whether the host wrote to the buffer since it was last printed. */
    private boolean unprinted;

    /** Timer for automatic print buffer flush after inactivity. */
    protected Timer autoFlushTimer;

    /** Object used to synchronize access to the auto-flush timer. */
    protected final Object timerLock = new Object();

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    /**
     * Creates a new PrintPS3270 for processing 3270 print data streams.
     *
     * @param config      printer configuration; may be {@code null}
     * @param pd          print destination driver
     * @param translator  EBCDIC translator for character conversion
     */
    public PrintPS3270(PrinterConfig config, PD3270 pd, EbcdicTranslator translator) {
        this.config = config != null ? config : new PrinterConfig();
        this.pd = pd != null ? pd : new PD3270(this.config);
        this.translator =
                translator != null ? translator : new EbcdicTranslator(this.config.getCodePage());

        // Set screen dimensions from config
        int mpp = this.config.getMpp();
        // Non-positive dimensions fall back to 24x80, so bufferSize is at least 1 and the modulo
        // steps below never divide by zero.
        this.cols = mpp > 0 ? mpp : 80;
        int mpl = this.config.getMpl();
        this.rows = mpl > 0 ? mpl : 24;
        this.bufferSize = rows * cols;

        initBuffer();
    }

    /**
     * Initializes all planar screen buffers to their default empty state.
     */
    private void initBuffer() {
        this.textPlane = new byte[bufferSize];
        this.attrPlane = new byte[bufferSize];
        this.colorPlane = new byte[bufferSize];
        this.hilitePlane = new byte[bufferSize];
        erasePrintBuffer();
    }

    // ------------------------------------------------------------------
    // Buffer management
    // ------------------------------------------------------------------

    /**
     * Erases the print buffer, resetting all planar buffers to zero
     * and returning the buffer address to the top-left position.
     */
    public synchronized void erasePrintBuffer() {
        // Clears values only; the planes keep the size chosen in the constructor.
        Arrays.fill(textPlane, (byte) 0);
        Arrays.fill(attrPlane, (byte) 0);
        Arrays.fill(colorPlane, (byte) 0);
        Arrays.fill(hilitePlane, (byte) 0);
        bufferAddress = 0;
        unprinted = false;
    }

    // ------------------------------------------------------------------
    // Print data dispatch
    // ------------------------------------------------------------------

    /**
     * Processes a 3270 print data stream.
     * <p>
     * After this method returns, call {@link #processPrintComplete()} when
     * the entire job is done to finalize output.
     *
     * @param data   the print data stream bytes
     * @param offset start offset in {@code data}
     * @param length number of bytes to process
     */
    public synchronized void process3270PrintDS(byte[] data, int offset, int length) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }

        // The first byte selects the command; any other value is treated as the WCC itself.
        int command = data[offset] & 0xFF;
        switch (command) {
            case 0x01: // write at BA
            case 0xF1: // same, EBCDIC variant
                processWrite(data, offset, length, false);
                break;

            case 0x05: // erase + write
            case 0xF5:
                // Erase buffer, then process the write portion
                processEraseWrite(data, offset, length);
                break;

            case 0x0D: // erase + write alt size
            case 0x7E:
                processEraseWriteAlternate(data, offset, length);
                break;

            case 0x0F: // erase all
            case 0x6F:
                erasePrintBuffer();
                break;

            default:
                // No command byte: treat the data as a write whose WCC is the first byte
                processWrite(data, offset - 1, length + 1, false);
                break;
        }
    }

    // ------------------------------------------------------------------
    // Write processing
    // ------------------------------------------------------------------

    /**
     * Processes a 3270 print write.
     * <p>
     * Handles the WCC, buffer addressing orders (SBA, RA, EUA), field
     * orders (SF, SFE, SA), printer format controls (FF, CR, NL, EM)
     * and general text. The data stream is assumed to begin with the
     * write command byte.
     *
     * @param data   data stream containing the write command
     * @param start  offset of the write command byte
     * @param len    total length including command byte
     * @param erase  {@code true} if buffer should be erased before writing
     */
    public synchronized void processWrite(byte[] data, int start, int len, boolean erase) {
        if (erase) {
            erasePrintBuffer();
        }
        unprinted = true;

        // data[start] is assumed to be the command and is never read here.
        int pos = start + 1;  // skip command byte
        int end = start + len;

        // A command with no WCC changes nothing and neither flushes nor schedules a flush.
        if (pos >= end) {
            return;
        }

        // Read WCC (Write Control Character)
        int wcc = data[pos++] & 0xFF;

        // Check start-print bit (0x08 of WCC)
        boolean isStartPrint = isStartPrint(wcc);

        // Update current print format from WCC bits 0x30
        currentPrintFormat = getPrintFormat(wcc);

        // Current character color/highlight state (from SA/SFE)
        byte fieldColor = 0;
        // Color and highlight from SA or SFE last only for this write; each new write starts from
        // zero.
        byte fieldHilite = 0;

        // Process the print data stream
        while (pos < end) {
            int order = data[pos++] & 0xFF;

            switch (order) {
                case PrinterConstants.ORDER_PT:   // Program Tab
                case PrinterConstants.ORDER_IC: { // Insert Cursor
                    // No effect on print output
                    break;
                }

                case PrinterConstants.ORDER_GE: {
                    // Graphic Escape: next byte is stored as a character
                    if (pos < end) {
                        byte ch = data[pos++];
                        textPlane[bufferAddress] = ch;
                        attrPlane[bufferAddress] = 0;
                        colorPlane[bufferAddress] = fieldColor;
                        hilitePlane[bufferAddress] = fieldHilite;
                        // Every address advance wraps modulo bufferSize, so writing past the last
                        // cell continues at cell 0.
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                }

                case PrinterConstants.ORDER_FF: {
                    // Form Feed
                    pd.formFeed();
                    break;
                }

                case PrinterConstants.ORDER_CR: {
                    // Carriage Return: move to start of current line
                    bufferAddress = bufferAddress / cols * cols;
                    break;
                }

                case PrinterConstants.ORDER_SBA: {
                    // Set Buffer Address
                    if (pos + 1 < end) {
                        int hi = data[pos++] & 0xFF;
                        int lo = data[pos++] & 0xFF;
                        // The modulo keeps 14-bit addresses inside a smaller buffer; 2000 in a
                        // 1920-cell buffer becomes 80.
                        bufferAddress = decodeBufferAddress(hi, lo) % bufferSize;
                    }
                    break;
                }

                case PrinterConstants.ORDER_EUA: {
                    // Erase Unprotected to Address: clear text up to target
                    if (pos + 1 < end) {
                        int hi = data[pos++] & 0xFF;
                        int lo = data[pos++] & 0xFF;
                        int targetAddr = decodeBufferAddress(hi, lo) % bufferSize;
                        // Clears only text, leaving attributes and colors; when the target equals
                        // the current address nothing is cleared.
                        while (bufferAddress != targetAddr) {
                            textPlane[bufferAddress] = 0;
                            bufferAddress = (bufferAddress + 1) % bufferSize;
                        }
                    }
                    break;
                }

                case PrinterConstants.ORDER_NL: {
                    // New Line: move to start of next line
                    bufferAddress = (bufferAddress / cols + 1) * cols % bufferSize;
                    break;
                }

                case PrinterConstants.ORDER_EM: {
                    // End of Message: print the buffer
                    flushPrintBuffer();
                    break;
                }

                case PrinterConstants.ORDER_SF: {
                    // Start Field: next byte is the field attribute value
                    if (pos < end) {
                        byte newAttr = data[pos++];
                        // setCellFA also blanks the text byte so the attribute cell prints as
                        // empty.
                        setCellFA(bufferAddress, newAttr);
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                }

                case PrinterConstants.ORDER_SA: {
                    // Set Attribute pair: attribute type + value
                    if (pos + 1 < end) {
                        int atype = data[pos++] & 0xFF;
                        int aval = data[pos++] & 0xFF;
                        // 0x42 and 0x41 are the only attribute types kept, plus 0x00 which resets
                        // both.
                        if (atype == 0x42) {
                            fieldColor = (byte) aval;
                        } else if (atype == 0x41) {
                            fieldHilite = (byte) aval;
                        } else if (atype == 0x00) {
                            // Reset all: color and hilite
                            fieldColor = 0;
                            fieldHilite = 0;
                        }
                    }
                    break;
                }

                case PrinterConstants.ORDER_SFE: {
                    // Start Field Extended: sets attribute + extended types
                    if (pos < end) {
                        int npairs = data[pos++] & 0xFF;
                        byte fieldAttr = 0;
                        // The pair count is trusted only as far as the data lasts; a short stream
                        // stops the loop early.
                        for (int i = 0; i < npairs && pos + 1 < end; i++) {
                            int atype = data[pos++] & 0xFF;
                            int aval = data[pos++] & 0xFF;
                            // Type 0x00 or 0xC0 sets the field attribute; without one the field
                            // attribute stored is 0.
                            if (atype == 0x00 || atype == 0xC0) {
                                fieldAttr = (byte) aval;
                            } else if (atype == 0x42) {
                                fieldColor = (byte) aval;
                            } else if (atype == 0x41) {
                                fieldHilite = (byte) aval;
                            }
                            // Other attribute types don't affect print rendering
                        }
                        // Place the field attribute at current BA
                        setCellFA(bufferAddress, fieldAttr);
                        // Unlike SF, SFE records color and highlight on the attribute cell itself.
                        colorPlane[bufferAddress] = fieldColor;
                        hilitePlane[bufferAddress] = fieldHilite;
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                }

                case PrinterConstants.ORDER_RA: {
                    // Repeat to Address: fill from current BA to target
                    // with the character that follows the address
                    if (pos + 2 < end) {
                        int hi = data[pos++] & 0xFF;
                        int lo = data[pos++] & 0xFF;
                        int targetAddr = decodeBufferAddress(hi, lo) % bufferSize;
                        byte ch = data[pos++];
                        if (targetAddr == bufferAddress) {
                            // Target equals current address: fill the whole buffer
                            Arrays.fill(textPlane, ch);
                            Arrays.fill(attrPlane, (byte) 0);
                            break;
                        }
                        while (bufferAddress != targetAddr) {
                            textPlane[bufferAddress] = ch;
                            attrPlane[bufferAddress] = 0;
                            colorPlane[bufferAddress] = fieldColor;
                            hilitePlane[bufferAddress] = fieldHilite;
                            bufferAddress = (bufferAddress + 1) % bufferSize;
                        }
                    }
                    break;
                }

                default: {
                    // Not an order — treat as a data byte and place in buffer
                    textPlane[bufferAddress] = (byte) order;
                    attrPlane[bufferAddress] = 0;
                    colorPlane[bufferAddress] = fieldColor;
                    hilitePlane[bufferAddress] = fieldHilite;
                    bufferAddress = (bufferAddress + 1) % bufferSize;
                    break;
                }
            }
        }

        // If the WCC had start-print, flush immediately.
        // Otherwise, schedule an auto-flush timer.
        if (isStartPrint) {
            // Cancel before flushing so a pending timer cannot print the same buffer a second
            // time.
            cancelAutoFlush();
            flushPrintBuffer();
        } else {
            // Each write without start-print restarts the timer, so output appears only after a
            // pause in writes.
            scheduleAutoFlush();
        }
    }

    /**
     * Finishes a print job. Flushes any remaining data in the buffer
     * and writes a form feed if configured.
     */
    public synchronized void processPrintComplete() {
        cancelAutoFlush();
        flushPrintBuffer();

        // Write a form feed at end of job if configured
        if (config.isFormFeedAtEoj()) {
            // The form feed follows the last flush so the job's text ends up on the page before
            // the eject.
            pd.formFeed();
        }

        // Flush any buffered output
        if (config.isAutoFlushOnEoj()) {
            pd.flush();
        }

        // Notify the PD handler that the job is complete
        pd.endJob();
    }

    /**
     * Starts or resets the auto-flush timer. When the timer fires,
     * the print buffer is flushed to the print destination.
     */
    public void scheduleAutoFlush() {
        long timeout = config.getAutoFlushTimeoutMs();
        // A zero or negative timeout disables auto-flush entirely.
        if (timeout <= 0) {
            return;
        }

        synchronized (timerLock) {
            // Any earlier timer is cancelled so at most one auto-flush is pending.
            cancelAutoFlush();

            autoFlushTimer = new Timer(timeout, new TimerListener() {
                public void timerExpired(TimerEvent event) {
                    // Taken on this instance so a timer flush cannot interleave with
                    // process3270PrintDS or other synchronized methods.
                    synchronized (PrintPS3270.this) {
                        flushPrintBuffer();
                    }
                }
            }, false, "PrintPS3270-AutoFlush");
            autoFlushTimer.start();
        }
    }

    /**
     * Cancels the auto-flush timer if it is running.
     */
    public void cancelAutoFlush() {
        synchronized (timerLock) {
            if (autoFlushTimer != null) {
                autoFlushTimer.cancel();
                autoFlushTimer = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // Erase-write variants
    // ------------------------------------------------------------------

    /**
     * Processes a 3270 print Erase/Write.
     * <p>
     * Erases the buffer then processes the write data stream.
     */
    public synchronized void processEraseWrite(byte[] data, int start, int len) {
        erasePrintBuffer();
        // erase is passed false since the buffer was just cleared.
        processWrite(data, start, len, false);
    }

    /**
     * Processes a 3270 print Erase/Write Alternate.
     * <p>
     * Same as Erase/Write — the alternate size distinction is not
     * meaningful for print output.
     */
    public synchronized void processEraseWriteAlternate(byte[] data, int start, int len) {
        erasePrintBuffer();
        processWrite(data, start, len, false);
    }

    // ------------------------------------------------------------------
    // Formatting
    // ------------------------------------------------------------------

    /**
     * Prints every row of the buffer to the print destination.
     *
     * @param lineLen desired line length (columns per line), or 0
     *                for the configured default
     */
    public synchronized void formatBufferToPrint(int lineLen) {
        // A line length above cols is capped to cols in printLine.
        int actualLineLen = lineLen > 0 ? lineLen : cols;

        for (int r = 0; r < rows; r++) {
            printLine(r, actualLineLen);
        }
    }

    // ------------------------------------------------------------------
    // Helper methods
    // ------------------------------------------------------------------

    /**
     * Writes the current print buffer content to the print destination
     * using the line length of the current print format, then flushes it.
     * A buffer already printed, or never written, is not printed again: start-print,
     * end of record and end of job each flush, and an SCS job never writes this buffer.
     */
    public synchronized void flushPrintBuffer() {
        if (!unprinted) {
            return;
        }
        unprinted = false;
        // Format buffer to the current print width
        int lineLen;
        // Format 0 maps to the buffer width; formats 1 to 3 can be narrower than cols and then
        // drop the right-hand columns.
        switch (currentPrintFormat) {
            case 1: lineLen = 40; break;
            case 2: lineLen = 64; break;
            case 3: lineLen = 80; break;
            default: lineLen = cols; break;
        }

        // Prints every row, including empty ones, so each flush writes rows newlines at least.
        formatBufferToPrint(lineLen);

        // Flush the print destination
        pd.flush();
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Sets the field attribute byte at the given buffer address.
     */
    protected void setCellFA(int addr, byte fa) {
        // A zero attribute byte is indistinguishable from no attribute, so SFE without a 0x00 or
        // 0xC0 pair leaves the cell unformatted.
        attrPlane[addr] = fa;
        textPlane[addr] = 0;
    }

    /**
     * Decodes a 3270 buffer address from the two-byte encoding
     * used in print data streams.
     * <p>
     * Determines if the address uses 14-bit or 12-bit addressing
     * based on the two high-order bits of the first byte:
     * <ul>
     *   <li>If both are 0 → 14-bit: byte0[5:0] + byte1[7:0]</li>
     *   <li>Otherwise → 12-bit: byte0[5:0] + byte1[5:0]</li>
     * </ul>
     *
     * @param byte0 first byte of the address pair
     * @param byte1 second byte of the address pair
     * @return the decoded buffer address
     */
    protected int decodeBufferAddress(int byte0, int byte1) {
        return DS3270Constants.decodeAddress(byte0, byte1);
    }

    /**
     * Checks whether the cell at the given address is a non-display
     * cell (i.e., within a non-display field).
     * <p>
     * A cell is non-display if it holds a field attribute, or if the last
     * field attribute at or before this address has the non-display bits set.
     *
     * @param addr buffer address to test
     * @return {@code true} if the cell should be excluded from print output
     */
    public boolean isNonDisplayCell(int addr) {
        // Out-of-range addresses count as displayable.
        if (addr < 0 || addr >= bufferSize) {
            return false;
        }

        // Check if there is a field attribute at this address
        if (attrPlane[addr] != 0) {
            return true;  // attribute cells themselves are non-display
        }

        // Walk backward looking for the most recent field attribute
        for (int i = 0; i < bufferSize; i++) {
            int scanAddr = (addr - i + bufferSize) % bufferSize;
            byte fa = attrPlane[scanAddr];
            if (fa != 0) {
                // Check the non-display bits (0x0C) of the field attribute
                return (fa & 0x0C) == 0x0C;
            }
        }

        // No field attribute found anywhere — buffer is unformatted,
        // include all cells
        return false;
    }

    /**
     * Prints a single line of the formatted text buffer to the
     * print destination.
     *
     * @param row  row number (0-based)
     * @param size number of columns to print on this line
     */
    public synchronized void printLine(int row, int size) {
        if (row < 0 || row >= rows) {
            return;
        }

        int actualSize = size > 0 ? size : cols;
        // Never reads past the row into the next one even if size is larger than cols.
        int actualCols = Math.min(actualSize, cols);

        int rowStart = row * cols;
        char[] lineBuffer = new char[actualCols];

        for (int col = 0; col < actualCols; col++) {
            int addr = rowStart + col;

            // Skip non-display cells
            if (isNonDisplayCell(addr)) {
                lineBuffer[col] = ' ';
                continue;
            }

            byte textByte = textPlane[addr];
            int textInt = textByte & 0xFF;

            // Translate EBCDIC to Unicode using the configured code page
            if (textInt == 0) {
                // Null cells print as blanks without going through the translator.
                lineBuffer[col] = ' ';
            } else {
                lineBuffer[col] = translator.ebcdicToUnicode(textInt);
            }
        }

        // Trim trailing blanks
        int lastNonBlank = actualCols;
        // Trailing blanks, including blanked non-display and null cells, are dropped; an all-blank
        // row prints just the newline.
        while (lastNonBlank > 0 && lineBuffer[lastNonBlank - 1] == ' ') {
            lastNonBlank--;
        }

        if (lastNonBlank > 0) {
            String line = new String(lineBuffer, 0, lastNonBlank);
            pd.writePrintString(line);
        }

        // Always write a newline at end of line
        pd.writePrintString("\n");
    }

    /**
     * Prints the text from a portion of the command data stream
     * directly (pass-through).
     *
     * @param text  data stream bytes containing text to print
     * @param len   number of bytes to process
     */
    public synchronized void printText(byte[] text, int len) {
        if (text == null || len <= 0) {
            return;
        }

        // len larger than the array is capped; the text always starts at index 0.
        int actualLen = Math.min(len, text.length);
        char[] unicode = new char[actualLen];

        for (int i = 0; i < actualLen; i++) {
            int b = text[i] & 0xFF;
            if (b == 0) {
                unicode[i] = ' ';
            } else {
                unicode[i] = translator.ebcdicToUnicode(b);
            }
        }

        pd.writePrintString(new String(unicode));
    }

    /**
     * Flushes the current page to the print destination.
     */
    public synchronized void flushPage() {
        flushPrintBuffer();
    }

    /**
     * Called at the end of the print record (EOR).
     */
    public synchronized void endOfRecord() {
        cancelAutoFlush();
        flushPage();
        // pd is never null after the constructor, so this check always passes.
        if (pd != null) {
            pd.flush();
        }
    }

    /**
     * Returns whether the given WCC byte has the "start print" bit set.
     * <p>
     * Bit 0x08 of the WCC controls whether printing should start
     * immediately.
     */
    public boolean isStartPrint(int wcc) {
        return (wcc & PrinterConstants.WCC_START_PRINT_BIT) != 0;
    }

    /**
     * Extracts the print format from a WCC byte.
     * <p>
     * Bits 0x30 encode format:
     * 1 = 40 cpl, 2 = 64 cpl, 3 = 80 cpl (default).
     */
    public int getPrintFormat(int wcc) {
        // The two print-format bits give 0 to 3; 0 falls back to cols in flushPrintBuffer.
        return (wcc & PrinterConstants.WCC_PRINT_FORMAT_MASK) >> 4;
    }

    /**
     * Calculates the color code from the attribute byte.
     */
    public int calculateColor(int attrByte) {
        switch (attrByte) {
            case 0xF1: return 1;  // blue
            case 0xF2: return 2;  // red
            case 0xF3: return 3;  // pink
            case 0xF4: return 4;  // green
            case 0xF5: return 5;  // turquoise
            case 0xF6: return 6;  // yellow
            case 0xF7: return 7;  // white
            default:   return 0;  // default color
        }
    }

    /**
     * Calculates the highlight attribute from the attribute byte.
     */
    public int calculateHighlight(int attrByte) {
        switch (attrByte) {
            case 0xF1: return 1;  // blink
            case 0xF2: return 2;  // reverse video
            case 0xF4: return 4;  // underscore
            default:   return 0;  // normal
        }
    }

    /**
     * Calculates the character set code from the attribute byte.
     */
    public int calculateCharset(int attrByte) {
        // The character set is the low 8 bits of the attribute byte
        return attrByte & 0xFF;
    }

    /**
     * Returns the number of rows in the print buffer.
     *
     * @return row count
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of columns in the print buffer.
     *
     * @return column count
     */
    public int getCols() {
        return cols;
    }

    /**
     * Returns the total buffer size (rows × cols).
     *
     * @return buffer size
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns the current buffer address.
     *
     * @return current buffer address
     */
    public int getBufferAddress() {
        return bufferAddress;
    }

    /**
     * Returns the underlying print destination driver.
     *
     * @return the {@link PD3270} instance
     */
    public PD3270 getPD() {
        return pd;
    }

    /**
     * Returns the EBCDIC translator in use.
     *
     * @return the {@link EbcdicTranslator}
     */
    public EbcdicTranslator getTranslator() {
        return translator;
    }
}
