package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * SCS (SNA Character String) stream processor for 3270 printing.
 *
 * <h3>Architecture</h3>
 * <p>This class receives a raw EBCDIC byte stream and, acting as a
 * simplified SCS interpreter, forwards decoded text and control commands
 * to a {@link PD3270} driver.</p>
 *
 * <h3>Page layout model</h3>
 * <p>The printable area is {@code mpp} columns by {@code mpl} lines, bounded
 * by the left/right and top/bottom margins (all 1-based). The current
 * printing cursor is maintained by {@code currentCol} and
 * {@code currentRow}, which are updated as characters are printed, CR/LF
 * commands execute, and the form is advanced with FF.</p>
 *
 * @see PD3270
 * @see PrinterConfig
 */
public class PrintSCS3270 {

    private static final Logger log =
            Logger.getLogger(PrintSCS3270.class.getName());

    // -----------------------------------------------------------------------
    // Printer configuration and subsystems
    // -----------------------------------------------------------------------

    /** Printer configuration parameters (line length, channels, etc.) */
    protected final PrinterConfig config;

    /** Print Driver (PD) layer for sending characters to OS printers */
    protected final PD3270 pd;

    /** EBCDIC-to-Unicode translator */
    protected final EbcdicTranslator translator;

    // -----------------------------------------------------------------------
    // Page layout state
    // -----------------------------------------------------------------------

    /** Maximum number of characters per line */
    protected int mpp = 80;

    /** Maximum number of lines per page */
    protected int mpl = 66;

    /** Left margin column (1-based) */
    protected int leftMargin = 1;

    /** Right margin column (1-based) */
    protected int rightMargin = 80;

    /** Top margin row (1-based) */
    protected int topMargin = 1;

    /** Bottom margin row (1-based) */
    protected int bottomMargin = 66;

    /** Characters per inch density */
    protected int cpi = 10;

    /** Lines per inch density */
    protected int lpi = 6;

    /** Horizontal tab stop columns (sorted) */
    protected int[] horizontalTabs = new int[0];

    /** Vertical tab stop rows (sorted) */
    protected int[] verticalTabs = new int[0];

    // -----------------------------------------------------------------------
    // Current cursor state
    // -----------------------------------------------------------------------

    /** Current row (1-based) on the page */
    protected int currentRow = 1;

    /** Current column (1-based) in the line */
    protected int currentCol = 1;

    /** Whether double-width characters are active */
    protected boolean doubleWidth = false;

    /** Current active colour (3270 colour attribute) */
    protected int activeColor = 0;

    /** Currently active highlighting code */
    protected int activeHighlight = 0;

    /** Text orientation value from the last STO order */
    protected int textOrientation = 0;

    /** Whether printer presentation is enabled (ENP / INP) */
    protected boolean presentationEnabled = true;

    // -----------------------------------------------------------------------
    // Internal print buffer
    // -----------------------------------------------------------------------

    /**
     * Accumulates the current line's characters until a control code
     * (CR, NL, FF, etc.) triggers output to the print driver.
     */
    protected char[] lineBuffer;

    /** Whether any characters have been buffered in the line buffer */
    protected boolean lineModified = false;

    // -----------------------------------------------------------------------
    // Autoflush timer
    // -----------------------------------------------------------------------

    /**
     * Timer for auto-flush. When enabled, the timer fires after a configurable
     * timeout to flush partial line buffers to the print driver.
     */
    protected Timer autoFlushTimer;

    /** Synchronisation lock for autoflush timer access */
    protected final Object timerLock = new Object();

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Creates a new SCS printer with the given configuration, print driver,
     * and code page translator.
     *
     * @param config      printer configuration; if {@code null} a default
     *                    {@link PrinterConfig} is used.
     * @param pd          print driver; if {@code null} a default
     *                    {@link PD3270} is created.
     * @param translator  EBCDIC translator; if {@code null} one is created
     *                    for the configured code page.
     */
    public PrintSCS3270(final PrinterConfig config,
                         final PD3270 pd,
                         final EbcdicTranslator translator) {
        this.config = config != null ? config : new PrinterConfig();
        this.pd = pd != null ? pd : new PD3270(this.config);
        this.translator = translator != null ? translator :
                new EbcdicTranslator(this.config.getCodePage());
        this.resetSCSFormatDefaults();
    }

    // -----------------------------------------------------------------------
    // Initialisation / Reset
    // -----------------------------------------------------------------------

    /**
     * Resets all SCS format parameters to the values from the current printer
     * configuration.
     */
    public synchronized void resetSCSFormatDefaults() {
        // Page layout from configuration
        this.mpp = config.getMpp();
        this.mpl = config.getMpl();
        this.leftMargin = config.getLeftMargin();
        this.rightMargin = config.getRightMargin();
        this.topMargin = config.getTopMargin();
        this.bottomMargin = config.getBottomMargin();

        // Density from configuration
        this.cpi = config.getCpi();
        this.lpi = config.getLpi();

        // Tabs -- empty horizontal list means default stops every 8 columns
        this.horizontalTabs = new int[0];
        this.verticalTabs = new int[0];

        // Cursor position at top-left margin origin
        this.currentRow = topMargin;
        this.currentCol = leftMargin;
        this.doubleWidth = false;
        this.activeColor = 0;
        this.activeHighlight = 0;
        this.textOrientation = 0;
        this.presentationEnabled = true;

        // Allocate line buffer (at least 256 characters)
        this.lineBuffer = new char[Math.max(256, mpp + 1)];
        Arrays.fill(lineBuffer, ' ');
        this.lineModified = false;
    }

    // -----------------------------------------------------------------------
    // Record / stream processing entry points
    // -----------------------------------------------------------------------

    /**
     * Processes a complete print record from the host.
     *
     * @param data  raw byte array from the host
     */
    public synchronized void processRecord(final byte[] data) {
        if (data == null) {
            return;
        }
        processRecord(data, 0, data.length);
    }

    /**
     * Processes a segment of the print data stream starting at the given
     * offset with the given length.
     *
     * @param data    raw byte buffer
     * @param offset  start position in {@code data}
     * @param length  number of bytes to process
     */
    public synchronized void processRecord(final byte[] data,
                                            final int offset,
                                            final int length) {
        processHostData(data, offset, length);
    }

    /**
     * Central dispatch loop: examines each byte and routes it to the
     * handler for its SCS order, or prints it as text.
     *
     * @param data    raw byte buffer
     * @param offset  start position in {@code data}
     * @param length  number of bytes to process
     */
    public synchronized void processHostData(final byte[] data,
                                              final int offset,
                                              final int length) {
        if (data == null || length <= 0 || offset < 0
                || offset + length > data.length) {
            return;
        }

        int i = offset;
        final int end = offset + length;
        while (i < end) {
            int b = data[i] & 0xFF;

            // 0x2B introduces a multi-byte order: 2B <type> <len> <data...>
            if (b == 0x2B) {
                if (i + 1 < end) {
                    int sftype = data[i + 1] & 0xFF;
                    int sflen = (i + 2 < end) ? (data[i + 2] & 0xFF) : 0;
                    // Introducer, type and length byte plus the data bytes
                    int totalLen = 2 + (sflen > 0 ? sflen + 1 : 1);
                    // Clamp to the bytes left in this segment, so a length byte claiming more data
                    // than arrives cannot push the handlers or the cursor past end. Handlers
                    // therefore see a shortened length and must check it before reading fields.
                    totalLen = Math.min(totalLen, end - i);

                    switch (sftype) {
                        case 0xC1:
                        case 0xD1:
                            processSetHorizontalFormat(data, i, totalLen);
                            break;
                        case 0xC2:
                            processSetVerticalFormat(data, i, totalLen);
                            break;
                        case 0xC4:
                            processPresentationPositionVertical(data, i, totalLen);
                            break;
                        case 0xC6:
                        case 0xD6:
                            // 0xC6 is shared: only a two-byte body whose first data byte is 1 or 2
                            // is read as a horizontal presentation position. Every other 0xC6, and
                            // every 0xD6, is taken as set line density.
                            if (sftype == 0xC6 && sflen == 2 && i + 3 < end
                                    && (data[i + 3] == 1
                                    || data[i + 3] == 2)) {
                                processPresentationPositionAdvancing(data, i, totalLen);
                            } else {
                                processSetLineDensity(data, i, totalLen);
                            }
                            break;
                        case 0xC8:
                            processSetGraphicErrorAction(data, i, totalLen);
                            break;
                        case 0xD2:
                            // 0xD2 with at least five data bytes and a first data byte other than
                            // 0x29 is read as a vertical format. The 0x29-prefixed form and
                            // shorter bodies go to set print density, which recognises the 0x29
                            // prefix itself.
                            if (sflen >= 5 && i + 3 < end
                                    && (data[i + 3] & 0xFF) != 0x29) {
                                processSetVerticalFormat(data, i, totalLen);
                            } else {
                                processSetPrintDensity(data, i, totalLen);
                            }
                            break;
                        case 0xD3:
                            processSetTextOrientation(data, i, totalLen);
                            break;
                        case 0xD4:
                            processSelectCharacterSet(data, i, totalLen);
                            break;
                        case 0xD5:
                            processSetEnhancedAttribute(data, i, totalLen);
                            break;
                        default:
                            log.fine("Unrecognized 0x2B SCS sub-order: 0x"
                                    + Integer.toHexString(sftype));
                            break;
                    }
                    // Advance by the clamped length whether or not the sub-order was recognised,
                    // so unknown orders are skipped whole rather than reparsed byte by byte.
                    i += totalLen;
                } else {
                    i++; // 0x2B at end of data -- skip
                }
                continue;
            }

            // TRN (Transparent data stream): 0x35 <len> <data...>
            if (b == 0x35) {
                // Data is passed through to the PD without translation
                if (i + 1 < end) {
                    int trnLen = (data[i + 1] & 0xFF);
                    // The TRN length byte may exceed what is left in the segment, and the clamp
                    // keeps the pass-through inside the array. For example, with 5 bytes after the
                    // length byte and trnLen 10, only 5 bytes are written. A TRN with nothing
                    // after the length byte gives actual 0, which processTRN ignores.
                    int actual = Math.min(trnLen, end - (i + 2));
                    processTRN(data, i + 2, actual);
                    // Skip the order byte, the length byte and the passed-through data, so none of
                    // the transparent bytes are interpreted as SCS orders.
                    i += 2 + actual;
                } else {
                    i++;
                }
                continue;
            }

            // Single-byte control codes
            switch (b) {
                case 0x07:
                case 0x0D: // CR
                    processCR();
                    i++;
                    break;

                case 0x06:
                case 0x15: // NL
                    processNL();
                    i++;
                    break;

                case 0x0C: // FF
                    processFF();
                    i++;
                    break;

                case 0x25: // LF
                    processLF();
                    i++;
                    break;

                case 0x05: // HT
                    processHT();
                    i++;
                    break;

                case 0x0B: // VT
                    processVT();
                    i++;
                    break;

                case 0x36:
                case 0x16: // BS
                    processBS();
                    i++;
                    break;

                case 0x33: // IRS
                    processIRS();
                    i++;
                    break;

                case 0x00:
                case 0x03:
                    // Ignored (no operation)
                    i++;
                    break;

                case 0x08:
                    // GE (Graphic Escape): next byte is the GE character
                    if (i + 1 < end) {
                        int geByte = data[i + 1] & 0xFF;
                        processGraphicEscapeChar(geByte);
                        i += 2;
                    } else {
                        i++;
                    }
                    break;

                case 0x04:
                    // VCS (Vertical Channel Select): next byte is channel
                    if (i + 1 < end) {
                        int channel = data[i + 1] & 0xFF;
                        processVCS(channel);
                        i += 2;
                    } else {
                        i++;
                    }
                    break;

                case 0x0E: // SO
                    processSO();
                    i++;
                    break;

                case 0x0F: // SI
                    processSI();
                    i++;
                    break;

                case 0x14: // ENP
                    processENP();
                    i++;
                    break;

                case 0x24: // INP
                    processINP();
                    i++;
                    break;

                case 0x2F: // BEL
                    processBEL();
                    i++;
                    break;

                case 0x3F: // SUB
                    processSUB();
                    i++;
                    break;

                case 0x17: // POC
                    processPOC(null);
                    i++;
                    break;

                case 0x34:
                    // PP (Presentation Position): order + type + value
                    if (i + 2 < end) {
                        processPPOrder(data[i + 1] & 0xFF, data[i + 2] & 0xFF);
                        i += 3;
                    } else {
                        // A PP order cut short at the end of the segment consumes the rest of the
                        // segment. Its parameters are not carried over to the next call, so a
                        // split order is lost rather than misread as text.
                        i = end;
                    }
                    break;

                case 0x28:
                    // SA (Set Attribute): 3 bytes total (order + type + value)
                    if (i + 2 < end) {
                        processSetAttribute(data, i, 3);
                        i += 3;
                    } else {
                        // Same as for PP: a truncated SA ends processing of this segment.
                        i = end;
                    }
                    break;

                case 0x40:
                case 0x41:
                    // Space / required space
                    printCharacter(' ');
                    i++;
                    break;

                default:
                    // Regular character -- translate and print
                    if (presentationEnabled) {
                        char ch = translator.ebcdicToUnicode(b);
                        // The translator signals an unmapped byte with 0 or U+FFFD.
                        // Graphic-error-action 1 prints the configured replacement, 2 drops the
                        // character, and any other value prints U+FFFD itself, or '?' when the
                        // translator returned 0.
                        if (ch != 0 && ch != 0xFFFD) {
                            printCharacter(ch);
                        } else {
                            // Unrepresentable EBCDIC -- apply
                            // graphic-error-action (1 = replacement, 2 = drop)
                            int gea = config.getGraphicErrorAction();
                            if (gea == 1) {
                                printCharacter(config.getGraphicErrorReplacementChar());
                            } else if (gea != 2) {
                                printCharacter(ch != 0 ? ch : '?');
                            }
                        }
                    }
                    i++;
                    break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Core print methods
    // -----------------------------------------------------------------------

    /**
     * Prints a single decoded Unicode character at the current cursor
     * position, automatically advancing the column pointer. If the
     * current column exceeds the right margin or MPP, the line is
     * automatically wrapped.
     *
     * @param ch  character to print (already translated to Unicode)
     */
    private void printCharacter(char ch) {
        // If we've passed the right margin, wrap to the next line
        if (currentCol > rightMargin || currentCol > mpp) {
            advanceToNextLine();
        }

        // Ensure line buffer is large enough
        ensureLineBufferSize(currentCol + (doubleWidth ? 2 : 1));

        // Store character (column-1 because currentCol is 1-based)
        lineBuffer[currentCol - 1] = ch;
        lineModified = true;

        // Advance cursor
        currentCol += doubleWidth ? 2 : 1;
    }

    /**
     * Prints the character selected by a GE (Graphic Escape) order.
     *
     * @param geByte  the byte following the 0x08 prefix
     */
    private void processGraphicEscapeChar(int geByte) {
        // Look up the APL graphic first, then fall back to the normal
        // EBCDIC table.
        char ch = translator.getAplGraphic(geByte);
        // A zero or a space from the APL table means no special graphic, so the byte is retried as
        // an ordinary EBCDIC code point. Unlike normal text, a GE character is printed even when
        // INP is in effect and when the result is 0 or U+FFFD.
        if (ch == 0 || ch == ' ') {
            ch = translator.ebcdicToUnicode(geByte);
        }
        printCharacter(ch);
    }

    /**
     * Ensures the internal line buffer is large enough.
     * When the buffer is too small, it is expanded by doubling.
     *
     * @param requiredSize  minimum required buffer capacity
     */
    private void ensureLineBufferSize(int requiredSize) {
        if (requiredSize > lineBuffer.length) {
            // Grow to at least 32 beyond the request, or double, whichever is larger. For example,
            // with a length of 256 and a request of 300, the buffer grows to 512. This keeps
            // repeated wide positions from reallocating on every character.
            int newSize = Math.max(requiredSize + 32, lineBuffer.length * 2);
            char[] newBuffer = new char[newSize];
            // New cells must be spaces, because the flush trims trailing spaces and treats any
            // non-space as content. Zero-filled cells would print as NUL characters.
            Arrays.fill(newBuffer, ' ');
            System.arraycopy(lineBuffer, 0, newBuffer, 0, lineBuffer.length);
            lineBuffer = newBuffer;
        }
    }

    /**
     * Flushes the current line buffer to the print driver, followed by a
     * newline.
     */
    public synchronized void flushLineBuffer() {
        if (lineModified) {
            // Trim trailing spaces
            int endCol = lineBuffer.length;
            while (endCol > 0 && lineBuffer[endCol - 1] == ' ') {
                endCol--;
            }
            // A line of only spaces writes no text, but the newline below is still sent, so blank
            // lines keep their vertical spacing.
            if (endCol > 0) {
                String line = new String(lineBuffer, 0, endCol);
                pd.writePrintString(line);
            }
        }
        // Always emit a newline at flush for line separation
        pd.writePrintString("\n");
        // Clear the buffer for the next row. Cursor position is left to the caller: LF changes
        // only the row and CR only the column.
        Arrays.fill(lineBuffer, ' ');
        lineModified = false;
    }

    // -----------------------------------------------------------------------
    // SCS Control Code Processors
    // -----------------------------------------------------------------------

    /**
     * CR (Carriage Return) -- move cursor to the left margin without
     * changing row.
     */
    public synchronized void processCR() {
        // CR only repositions. The buffered line is not flushed, so text printed after a CR
        // overwrites cells in the same buffer rather than being struck over on paper.
        currentCol = leftMargin;
    }

    /**
     * Convenience alias for carriage return.
     */
    public synchronized void carriageReturn() {
        processCR();
    }

    /**
     * RCR (Required Carriage Return) -- identical to CR.
     */
    public synchronized void processRCR() {
        processCR();
    }

    /**
     * LF (Line Feed) -- flush the current line and advance to the next one.
     * If the new row exceeds the bottom margin or page length, advance to
     * a new page.
     */
    public synchronized void processLF() {
        // Flush pending line content first
        flushLineBuffer();

        // The row moves after the flush, so the flushed text belongs to the old row.
        currentRow++;
        // Past the bottom of the page: eject
        if (currentRow > bottomMargin || currentRow > mpl) {
            advanceToNextPage();
        }
    }

    /**
     * Convenience alias for line feed.
     */
    public synchronized void lineFeed() {
        processLF();
    }

    /**
     * NL (Newline) -- equivalent to CR followed by LF.
     */
    public synchronized void processNL() {
        processCR();
        processLF();
    }

    /**
     * Convenience alias for newline.
     */
    public synchronized void newLine() {
        processNL();
    }

    /**
     * RNL (Required Newline) -- identical to NL.
     */
    public synchronized void processRNL() {
        processNL();
    }

    /**
     * FF (Form Feed) -- flush pending line and advance to the top of the
     * next page.
     */
    public synchronized void processFF() {
        // Flush first, so the pending line is printed on the current page before the form feed
        // reaches the driver.
        if (lineModified) {
            flushLineBuffer();
        }
        pd.formFeed();
        // The new page starts at the top-left margin origin, not at row 1 or column 1.
        currentRow = topMargin;
        currentCol = leftMargin;
    }

    /**
     * Convenience alias for form feed.
     */
    public synchronized void formFeed() {
        processFF();
    }

    /**
     * BS (Backspace) -- move cursor one character to the left.
     * Cursor will not move before leftMargin.
     */
    public synchronized void processBS() {
        if (currentCol > leftMargin) {
            // In double-width mode a backspace moves back two columns to match the advance in
            // printCharacter. The clamp below stops it landing left of the margin, for example
            // from column leftMargin+1.
            currentCol -= doubleWidth ? 2 : 1;
            if (currentCol < leftMargin) {
                currentCol = leftMargin;
            }
        }
    }

    /**
     * Convenience alias for backspace.
     */
    public synchronized void backspace() {
        processBS();
    }

    /**
     * NBS -- treated as regular BS in this implementation.
     */
    public synchronized void processNBS() {
        processBS();
    }

    /**
     * IRS (Interrecord Separator) -- treated as a newline.
     */
    public synchronized void processIRS() {
        processNL();
    }

    // -----------------------------------------------------------------------
    // VCS (Vertical Channel Select)
    // -----------------------------------------------------------------------

    /**
     * Processes VCS (Vertical Channel Select) -- moves the cursor to the row
     * defined by the given channel using the configured channel-to-line
     * mapping. If the target row is above the current row, a new page is
     * started first. Channels without a mapping are ignored.
     *
     * @param channel  VCS channel number
     */
    public synchronized void processVCS(int channel) {
        int targetLine = config.getChannelLine(channel);
        if (targetLine > 0) {
            // Jump to the target line (or next page if already past)
            if (targetLine < currentRow) {
                processFF();
            }
            // Feeding stops at the bottom margin even if the channel maps to a lower line. This
            // stops the LFs from triggering a page eject mid-move and looping back to the top.
            while (currentRow < targetLine && currentRow < bottomMargin) {
                processLF();
            }
        }
    }

    // -----------------------------------------------------------------------
    // TRN
    // -----------------------------------------------------------------------

    /**
     * Processes TRN (Transparent data stream) -- writes the supplied data
     * to the print driver without translation.
     *
     * @param data  array of bytes from the TRN order
     */
    public synchronized void processTRN(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        processTRN(data, 0, data.length);
    }

    /**
     * Processes TRN with offset/length window, writing raw bytes directly
     * to the PD layer.
     *
     * @param data    raw bytes
     * @param offset  start position
     * @param length  number of bytes
     */
    public synchronized void processTRN(byte[] data, int offset, int length) {
        // Offset and length are not checked against the array here. The dispatch loop clamps them,
        // but direct callers must pass a window inside data.
        if (data == null || length <= 0) {
            return;
        }
        // Direct write -- no EBCDIC translation (transparent mode)
        pd.writePrintBytes(data, offset, length);
    }

    /**
     * Processes a transparent stream -- alias for
     * {@link #processTRN(byte[], int, int)}.
     *
     * @param data      raw bytes to pass through
     * @param offset    start position
     * @param length    number of bytes
     */
    public synchronized void processTransparentStream(byte[] data,
                                                       int offset, int length) {
        processTRN(data, offset, length);
    }

    // -----------------------------------------------------------------------
    // GEA (Graphic Error Action)
    // -----------------------------------------------------------------------

    /**
     * Processes GEA (Graphic Error Action) -- stores the action in the
     * configuration for subsequent handling of unrepresentable characters.
     *
     * @param actionData  the action byte value
     */
    public synchronized void processGEA(int actionData) {
        config.setGraphicErrorAction(actionData);
    }

    /**
     * Processes GEA with an optional replacement character.
     *
     * @param actionData       the action byte value
     * @param replacementChar  the replacement character value (0 = keep current)
     */
    public synchronized void processGEA(int actionData, int replacementChar) {
        config.setGraphicErrorAction(actionData);
        // A replacement value of 0 keeps the previously configured replacement, so a GEA order
        // without a replacement byte changes only the action.
        if (replacementChar > 0) {
            config.setGraphicErrorReplacementChar((char) replacementChar);
        }
    }

    // -----------------------------------------------------------------------
    // Miscellaneous SCS order handlers
    // -----------------------------------------------------------------------

    /**
     * SO (Shift Out) -- no-op in this implementation.
     */
    public synchronized void processSO() {
    }

    /**
     * SI (Shift In) -- no-op in this implementation.
     */
    public synchronized void processSI() {
    }

    /**
     * ENP (Enable Presentation) -- resume printing after an INP.
     */
    public synchronized void processENP() {
        presentationEnabled = true;
    }

    /**
     * INP (Inhibit Presentation) -- stop printing text until the next ENP.
     */
    public synchronized void processINP() {
        presentationEnabled = false;
    }

    /**
     * BEL (Sound Alarm) -- only logged.
     */
    public synchronized void processBEL() {
        log.fine("SCS BEL (Sound Alarm)");
    }

    /**
     * SUB (Substitute) -- represent an unrepresentable character.
     * Behaviour depends on graphic-error-action.
     */
    public synchronized void processSUB() {
        int gea = config.getGraphicErrorAction();
        if (gea == 1) {
            char replacement = config.getGraphicErrorReplacementChar();
            printCharacter(replacement);
        } else if (gea != 2) {
            printCharacter('?');
        }
    }

    /**
     * POC (Program Operator Communication) -- only logged.
     */
    public synchronized void processPOC(byte[] data) {
        log.fine("SCS Program Operator Communication");
    }

    /**
     * SCS (Select Character Set) -- only logged; the translator's code page
     * comes from {@link PrinterConfig}.
     *
     * @param charSet  character set ID
     */
    public synchronized void processSCS(int charSet) {
        log.fine("SCS Select Character Set: " + charSet);
    }

    /**
     * HT (Horizontal Tab) -- see {@link #processHorizontalTab()}.
     */
    public synchronized void processHT() {
        processHorizontalTab();
    }

    /**
     * VT (Vertical Tab) -- see {@link #processVerticalTab()}.
     */
    public synchronized void processVT() {
        processVerticalTab();
    }

    /**
     * Alias for {@link #processPresentationPositionAdvancing(byte[], int, int)}.
     */
    public synchronized void processPP(byte[] data, int offset, int length) {
        processPresentationPositionAdvancing(data, offset, length);
    }

    /**
     * Alias for {@link #processSetHorizontalFormat(byte[], int, int)}.
     */
    public synchronized void processSHF(byte[] data, int offset, int length) {
        processSetHorizontalFormat(data, offset, length);
    }

    /**
     * Alias for {@link #processSetVerticalFormat(byte[], int, int)}.
     */
    public synchronized void processSVF(byte[] data, int offset, int length) {
        processSetVerticalFormat(data, offset, length);
    }

    /**
     * Alias for {@link #processSetLineDensity(byte[], int, int)}.
     */
    public synchronized void processSLD(byte[] data, int offset, int length) {
        processSetLineDensity(data, offset, length);
    }

    /**
     * Alias for {@link #processSetPrintDensity(byte[], int, int)}.
     */
    public synchronized void processSPD(byte[] data, int offset, int length) {
        processSetPrintDensity(data, offset, length);
    }

    /**
     * Single-byte PP (0x34) order.
     *
     * <ul>
     *   <li>0xC8 / 0x01 -- absolute column</li>
     *   <li>0x48 / 0x02 -- relative column</li>
     *   <li>0xC4 -- absolute row</li>
     *   <li>0x4C -- relative row</li>
     * </ul>
     *
     * @param type   position type byte
     * @param value  position value
     */
    public synchronized void processPPOrder(int type, int value) {
        if (type == 0xC8 || type == 0x01) {
            // An absolute column is clamped to [leftMargin, mpp], not to the right margin. A
            // position between the right margin and mpp is accepted, and the next printed
            // character then wraps.
            currentCol = Math.min(mpp, Math.max(leftMargin, value));
        } else if (type == 0x48 || type == 0x02) {
            // A relative move is capped at mpp but not at the right margin, and the result is not
            // checked against the left margin.
            currentCol = Math.min(mpp, currentCol + value);
        } else if (type == 0xC4) {
            // An absolute row is reached by repeated LFs, which flush each line. A row above the
            // current one is never reached, because the loop only moves down. The move stops at
            // the bottom margin so that it does not trigger a page eject.
            while (currentRow < value && currentRow < bottomMargin) {
                processLF();
            }
        } else if (type == 0x4C) {
            // The relative move stops early at the bottom margin. For example, with the current
            // row at 60, bottomMargin 62 and a value of 5, only 2 LFs are done.
            for (int i = 0; i < value && currentRow < bottomMargin; i++) {
                processLF();
            }
        }
    }

    /**
     * Alias for {@link #processSetTextOrientation(byte[], int, int)}.
     */
    public synchronized void processSTO(byte[] data, int offset, int length) {
        processSetTextOrientation(data, offset, length);
    }

    /**
     * Alias for {@link #processSetAttribute(byte[], int, int)}.
     */
    public synchronized void processSA(byte[] data, int offset, int length) {
        processSetAttribute(data, offset, length);
    }

    // -----------------------------------------------------------------------
    // PP (Presentation Position)
    // -----------------------------------------------------------------------

    /**
     * PP (Presentation Position) -- moves the cursor to an absolute column
     * or forward by a number of columns.
     *
     * <pre>
     *  Byte | Content
     *  -----+--------------------------------------------
     *   0   | 0x2B
     *   1   | 0xC6
     *   2   | Length of remaining data (2)
     *   3   | Position type (0x01 = absolute, 0x02 = relative)
     *   4   | New position value
     * </pre>
     *
     * @param data   the byte array
     * @param offset start of the sequence
     * @param length number of bytes in the sequence
     */
    public synchronized void processPresentationPositionAdvancing(
            byte[] data, int offset, int length) {
        // Needs the 0x2B, type, length, position type and value bytes. A shorter sequence is
        // ignored.
        if (length < 5) return;

        int ppType = data[offset + 3] & 0xFF;
        int ppValue = data[offset + 4] & 0xFF;

        if (ppType == 1) {
            // Absolute column position
            currentCol = Math.min(mpp, Math.max(leftMargin, ppValue));
        } else if (ppType == 2) {
            // Relative -- advance by ppValue columns
            currentCol = Math.min(mpp, currentCol + ppValue);
        }
    }

    /**
     * PP (Presentation Position) -- vertical variant.
     * Moves cursor to an absolute row or down by a number of rows.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length number of bytes
     */
    public synchronized void processPresentationPositionVertical(
            byte[] data, int offset, int length) {
        if (length < 5) return;

        int ppType = data[offset + 3] & 0xFF;
        int ppValue = data[offset + 4] & 0xFF;

        if (ppType == 1) {
            // Absolute row position
            while (currentRow < ppValue && currentRow < bottomMargin) {
                processLF();
            }
        } else if (ppType == 2) {
            for (int i = 0; i < ppValue && currentRow < bottomMargin; i++) {
                processLF();
            }
        }
    }

    // -----------------------------------------------------------------------
    // SHF / SVF
    // -----------------------------------------------------------------------

    /**
     * SHF (Set Horizontal Format) -- defines the print line geometry.
     *
     * <pre>
     *  Byte | Content
     *  -----+--------------------------------------------
     *   0   | 0x2B
     *   1   | Sub-type
     *   2   | Length of remaining data
     *   3   | Line length (characters per line)
     *   4   | Left margin column
     *   5   | Right margin column
     *   6+  | Horizontal tab stop positions (if length > 6)
     * </pre>
     *
     * @param data   byte array
     * @param offset start of the sequence
     * @param length total bytes in the sequence
     */
    public synchronized void processSetHorizontalFormat(byte[] data,
                                                          int offset,
                                                          int length) {
        if (length < 3) return;

        // Line length
        if (length >= 4) {
            int newMpp = data[offset + 3] & 0xFF;
            // A zero byte means keep the current value. The right margin is pulled in so that it
            // never exceeds the new line length.
            if (newMpp > 0) {
                this.mpp = newMpp;
                if (rightMargin > mpp) {
                    rightMargin = mpp;
                }
            }
        }

        // Left margin
        if (length >= 5) {
            int newLeft = data[offset + 4] & 0xFF;
            if (newLeft > 0) {
                leftMargin = newLeft;
            }
        }

        // Right margin
        if (length >= 6) {
            int newRight = data[offset + 5] & 0xFF;
            // A right margin left of the left margin is rejected, and the old value is kept. It is
            // still capped at mpp.
            if (newRight > 0 && newRight >= leftMargin) {
                rightMargin = Math.min(newRight, mpp);
            }
        }

        // Horizontal tab stops (if present)
        if (length > 6) {
            // Every byte after the right margin is a tab stop. For example, an order of 9 total
            // bytes carries 3 stops. Stops are sorted so calculateHorizontalTab can return the
            // first one greater than the column.
            int tabCount = length - 6;
            int[] tabs = new int[tabCount];
            for (int i = 0; i < tabCount; i++) {
                tabs[i] = data[offset + 6 + i] & 0xFF;
            }
            java.util.Arrays.sort(tabs);
            this.horizontalTabs = tabs;
        }

        // Ensure cursor respects new margins
        if (currentCol < leftMargin) {
            currentCol = leftMargin;
        }
    }

    /**
     * SVF (Set Vertical Format) -- defines the print page geometry.
     * Format is like SHF but for page length, top/bottom margins and
     * vertical tab stops.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetVerticalFormat(byte[] data,
                                                        int offset,
                                                        int length) {
        if (length < 3) return;

        // Page length
        if (length >= 4) {
            int newMpl = data[offset + 3] & 0xFF;
            // As for SHF, zero keeps the page length, and the bottom margin is kept within it.
            if (newMpl > 0) {
                this.mpl = newMpl;
                if (bottomMargin > mpl) {
                    bottomMargin = mpl;
                }
            }
        }

        // Top margin
        if (length >= 5) {
            int newTop = data[offset + 4] & 0xFF;
            if (newTop > 0) {
                topMargin = newTop;
            }
        }

        // Bottom margin
        if (length >= 6) {
            int newBot = data[offset + 5] & 0xFF;
            // A bottom margin above the top margin is rejected. An accepted value is capped at
            // mpl.
            if (newBot > 0 && newBot >= topMargin) {
                bottomMargin = Math.min(newBot, mpl);
            }
        }

        // Vertical tab stops (if present)
        if (length > 6) {
            // Bytes after the bottom margin are vertical tab stops, kept sorted for
            // calculateVerticalTab.
            int tabCount = length - 6;
            int[] tabs = new int[tabCount];
            for (int i = 0; i < tabCount; i++) {
                tabs[i] = data[offset + 6 + i] & 0xFF;
            }
            java.util.Arrays.sort(tabs);
            this.verticalTabs = tabs;
        }

        // Only a row above the new top margin is corrected. A row already below the new bottom
        // margin is left alone and ejects at the next LF.
        if (currentRow < topMargin) {
            currentRow = topMargin;
        }
    }

    // -----------------------------------------------------------------------
    // SLD / SPD
    // -----------------------------------------------------------------------

    /**
     * SLD (Set Line Density) -- sets the vertical line density (LPI).
     *
     * <p>The density value (byte 3, or 12 when byte 2 is 0x01 or the
     * sequence has no data) maps to LPI as follows:</p>
     * <ul>
     *   <li>6, 12 = 6 LPI</li>
     *   <li>8, 9 = 8 LPI</li>
     *   <li>4, 18 = 4 LPI</li>
     *   <li>3, 24 = 3 LPI</li>
     *   <li>other positive values = 72 / value (at least 1)</li>
     *   <li>0 = 6 LPI</li>
     * </ul>
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetLineDensity(byte[] data,
                                                     int offset,
                                                     int length) {
        if (length < 3) return;

        // Byte 2 is the length byte. When it is 0x01, or the sequence stops after it, the default
        // value 12 is used instead of byte 3.
        int code = data[offset + 2] & 0xFF;

        int newValue = 0x0C; // default 12
        if (code != 0x01 && length != 3) {
            if (length >= 4) {
                newValue = data[offset + 3] & 0xFF;
            }
        } else {
            newValue = 0x0C;
        }

        // Map density values to actual LPI
        int lpiValue;
        switch (newValue) {
            case 6:
            case 12:
                lpiValue = 6;
                break;
            case 8:
            case 9:
                lpiValue = 8;
                break;
            case 4:
            case 18:
                lpiValue = 4;
                break;
            case 3:
            case 24:
                lpiValue = 3;
                break;
            default:
                // Unlisted values divide 72. For example, 10 gives 72/10 = 7 LPI, and values above
                // 72 give at least 1. Zero falls back to 6.
                lpiValue = newValue > 0 ? Math.max(1, 72 / newValue) : 6;
                break;
        }

        // Only LPI changes, and the current CPI is passed back unchanged.
        this.setPrintDensity(cpi, lpiValue);
    }

    /**
     * SPD (Set Print Density) -- sets horizontal character density (CPI).
     *
     * <p>If byte 3 is 0x29 (and at least 5 bytes are present), the density
     * is read from bytes 4-5 (16-bit, or byte 5 alone when that is zero;
     * byte 4 alone for a 5-byte sequence). Otherwise byte 3 holds the
     * density; the default is 10.</p>
     *
     * <ul>
     *   <li>1-5 = 10 CPI double width</li>
     *   <li>6 = 12 CPI double width</li>
     *   <li>7-8 = 15 CPI double width</li>
     *   <li>0, 9-10 = 10 CPI</li>
     *   <li>11-12 = 12 CPI</li>
     *   <li>13-15 = 15 CPI</li>
     *   <li>larger = 17 CPI</li>
     * </ul>
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetPrintDensity(byte[] data,
                                                     int offset,
                                                     int length) {
        if (length < 3) return;

        int densityByte = 10;

        if (length >= 5 && (data[offset + 3] & 0xFF) == 0x29) {
            if (length >= 6) {
                // The 0x29 form carries a 16-bit value in bytes 4-5. For example, 0x00 0x0C gives
                // 12, which is 12 CPI. When both bytes are zero, byte 5 (also zero) is used, which
                // falls into the 10 CPI range.
                int wide = (data[offset + 4] & 0xFF) << 8
                        | (data[offset + 5] & 0xFF);
                if (wide > 0) {
                    densityByte = wide;
                } else {
                    densityByte = data[offset + 5] & 0xFF;
                }
            } else {
                densityByte = data[offset + 4] & 0xFF;
            }
        } else if (length >= 4) {
            densityByte = data[offset + 3] & 0xFF;
        }

        // Interpret density value -> CPI + width
        int newCPI;
        boolean doubleWidth = false;

        // The ranges are checked in ascending order, so each test only needs its upper bound. A
        // value of 0 skips the double-width bands and ends in 10 CPI single width.
        if (densityByte <= 0x05 && densityByte > 0x00) {
            // 10 CPI double width
            newCPI = 10;
            doubleWidth = true;
        } else if (densityByte <= 0x06 && densityByte > 0x00) {
            // 12 CPI double width
            newCPI = 12;
            doubleWidth = true;
        } else if (densityByte <= 0x08 && densityByte > 0x00) {
            // 15 CPI double width
            newCPI = 15;
            doubleWidth = true;
        } else if (densityByte <= 0x0A) {
            // 10 CPI single width
            newCPI = 10;
            doubleWidth = false;
        } else if (densityByte <= 0x0C) {
            // 12 CPI single width
            newCPI = 12;
            doubleWidth = false;
        } else if (densityByte <= 0x0F) {
            // 15 CPI single width
            newCPI = 15;
            doubleWidth = false;
        } else {
            newCPI = 17; // fallback
            doubleWidth = false;
        }

        // Double width is set before the density, and it affects how far each printed character
        // advances the cursor.
        this.setDoubleWidth(doubleWidth);
        this.setPrintDensity(newCPI, lpi);
    }

    // -----------------------------------------------------------------------
    // STO (Set Text Orientation)
    // -----------------------------------------------------------------------

    /**
     * STO (Set Text Orientation) -- records the orientation byte (byte 3)
     * for subsequent text.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetTextOrientation(byte[] data,
                                                         int offset,
                                                         int length) {
        if (length >= 4) {
            int fc = data[offset + 3] & 0xFF;
            this.textOrientation = fc;
        }
    }

    /**
     * Select Character Set -- passes byte 3 to {@link #processSCS(int)}.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSelectCharacterSet(byte[] data,
                                                         int offset,
                                                         int length) {
        if (length >= 4) {
            processSCS(data[offset + 3] & 0xFF);
        }
    }

    /**
     * Set Graphic Error Action -- byte 3 is the action, byte 4 (optional)
     * the replacement character.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetGraphicErrorAction(byte[] data,
                                                            int offset,
                                                            int length) {
        if (length >= 4) {
            processGEA(data[offset + 3] & 0xFF,
                    length >= 5 ? data[offset + 4] & 0xFF : 0);
        }
    }

    /**
     * Set Enhanced Attribute -- byte 4 is the highlight code.
     *
     * @param data   byte array
     * @param offset start of sequence
     * @param length total bytes
     */
    public synchronized void processSetEnhancedAttribute(byte[] data,
                                                           int offset,
                                                           int length) {
        if (length >= 5) {
            // The highlight code is byte 4, so byte 3 is skipped, and a body shorter than two data
            // bytes is ignored.
            setEnhancedHighlight(data[offset + 4] & 0xFF);
        }
    }

    // -----------------------------------------------------------------------
    // SA (Set Attribute)
    // -----------------------------------------------------------------------

    /**
     * SA (Set Attribute) -- sets text attributes (colour, highlighting,
     * character set).
     *
     * <pre>
     *  Byte | Content
     *  -----+--------------------------------------------
     *   0   | 0x28 (SA identifier)
     *   1   | Type (0x42 = colour, 0x41 / 0x45 = highlight,
     *       |        0x43 = character set, 0x00 = reset all)
     *   2   | Value for the specified type
     * </pre>
     *
     * @param data   byte array
     * @param offset start of SA order
     * @param length total bytes (should be 3)
     */
    public synchronized void processSetAttribute(byte[] data,
                                                   int offset,
                                                   int length) {
        if (length < 3) return;

        int type = data[offset + 1] & 0xFF;
        int value = data[offset + 2] & 0xFF;

        if (type == 0x42) {
            // Colour
            this.activeColor = value;
        } else if (type == 0x41 || type == 0x45) {
            // Highlighting
            this.setEnhancedHighlight(value);
        } else if (type == 0x43) {
            // Character set
            this.processSCS(value);
        } else if (type == 0x00) {
            // Reset all attributes
            this.activeColor = 0;
            // Reset-all also ends double-width mode, so the cursor goes back to one column per
            // character.
            this.setEnhancedHighlight(0);
            this.endDoubleWidthCharacters();
        }
        // Other types are ignored
    }

    // -----------------------------------------------------------------------
    // Vertical / Horizontal / Page transfer helpers
    // -----------------------------------------------------------------------

    /**
     * Advances the cursor to the start of the next line (NL).
     */
    public synchronized void advanceToNextLine() {
        processNL();
    }

    /**
     * Advances the printer to the top of the next page.
     * Equivalent to {@link #processFF()}.
     */
    public synchronized void advanceToNextPage() {
        processFF();
    }

    /**
     * Calculates the next horizontal tab stop position from a given column.
     *
     * <p>If horizontal tab stops are defined, the nearest greater tab stop
     * is returned. Otherwise standard 8-column tab stops are used, limited
     * to the right margin.</p>
     *
     * @param fromCol  the current column position
     * @return the next tab stop column
     */
    public synchronized int calculateHorizontalTab(int fromCol) {
        if (horizontalTabs != null && horizontalTabs.length > 0) {
            for (int tab : horizontalTabs) {
                if (tab > fromCol) {
                    return tab;
                }
            }
        }
        // Fall back to standard 8-character tab stops
        int tabStop = (((fromCol - 1) / 8) + 1) * 8 + 1;
        return Math.min(tabStop, rightMargin);
    }

    /**
     * Calculates the next vertical tab stop position from a given row.
     *
     * @param fromRow  the current row position
     * @return the next vertical tab stop, or -1 if there is none
     */
    public synchronized int calculateVerticalTab(int fromRow) {
        if (verticalTabs != null && verticalTabs.length > 0) {
            for (int tab : verticalTabs) {
                if (tab > fromRow) {
                    return tab;
                }
            }
        }
        // No further vertical tab stop
        return -1;
    }

    /**
     * Processes a horizontal tab -- moves cursor to the next
     * tab stop using {@link #calculateHorizontalTab(int)}.
     */
    public synchronized void processHorizontalTab() {
        int nextCol = calculateHorizontalTab(currentCol);
        // Because the fallback is capped at the right margin, this test fails only when a defined
        // stop lies beyond it. A cursor already past the margin is pulled back to it.
        if (nextCol <= rightMargin) {
            currentCol = nextCol;
        } else {
            // Beyond right margin -- do CR + LF
            advanceToNextLine();
        }
    }

    /**
     * Processes a vertical tab -- moves cursor to the next
     * tab stop using {@link #calculateVerticalTab(int)}.
     */
    public synchronized void processVerticalTab() {
        int nextRow = calculateVerticalTab(currentRow);
        // With no further stop (-1) or a stop below the bottom margin, the page is ejected
        // instead.
        if (nextRow > 0 && nextRow <= bottomMargin) {
            // Each step is an LF, so lines are flushed on the way. The stop is within the bottom
            // margin, so the loop cannot eject the page.
            while (currentRow < nextRow) {
                processLF();
            }
        } else {
            // No VT configured or beyond bottom margin -- page eject
            advanceToNextPage();
        }
    }

    /**
     * Sets the horizontal format (line length and tab stops).
     *
     * @param newMpp    new line length (characters per line), or 0 for 80
     * @param tabStops  horizontal tab stop positions, or {@code null} to keep
     *                  the current ones
     */
    public synchronized void setHorizontalFormat(int newMpp,
                                                  int[] tabStops) {
        this.mpp = newMpp > 0 ? newMpp : 80;
        if (rightMargin > mpp) {
            rightMargin = mpp;
        }
        if (tabStops != null) {
            // The caller's array is copied before sorting, so the caller's ordering is left
            // untouched.
            this.horizontalTabs = Arrays.copyOf(tabStops, tabStops.length);
            java.util.Arrays.sort(horizontalTabs);
        }
    }

    /**
     * Sets the vertical format (page length and tab stops).
     *
     * @param newMpl    new page length (lines per page), or 0 for 66
     * @param tabStops  vertical tab stop positions, or {@code null} to keep
     *                  the current ones
     */
    public synchronized void setVerticalFormat(int newMpl,
                                                int[] tabStops) {
        this.mpl = newMpl > 0 ? newMpl : 66;
        if (bottomMargin > mpl) {
            bottomMargin = mpl;
        }
        if (tabStops != null) {
            this.verticalTabs = Arrays.copyOf(tabStops, tabStops.length);
            java.util.Arrays.sort(verticalTabs);
        }
    }

    /**
     * Sets horizontal margins (left and right).
     *
     * @param newleftMargin   new left margin (column), 1-based
     * @param newRightMargin  new right margin (column), 1-based
     */
    public synchronized void setHorizontalMargins(int newleftMargin,
                                                   int newRightMargin) {
        this.leftMargin = Math.max(1, newleftMargin);
        // The right margin is kept between the left margin and mpp. If leftMargin exceeds mpp, the
        // result is mpp, which is left of the left margin.
        this.rightMargin = Math.min(mpp, Math.max(leftMargin, newRightMargin));
        if (currentCol < leftMargin) {
            currentCol = leftMargin;
        }
    }

    /**
     * Sets vertical margins (top and bottom).
     *
     * @param newTopMargin     new top margin (row), 1-based
     * @param newBottomMargin  new bottom margin (row), 1-based
     */
    public synchronized void setVerticalMargins(int newTopMargin,
                                                 int newBottomMargin) {
        this.topMargin = Math.max(1, newTopMargin);
        // The bottom margin is kept between the top margin and mpl, with the same caveat when the
        // top margin exceeds mpl.
        this.bottomMargin = Math.min(mpl, Math.max(topMargin, newBottomMargin));
        if (currentRow < topMargin) {
            currentRow = topMargin;
        }
    }

    /**
     * Sets the print density (CPI and LPI) and passes it on to the
     * Print Driver layer.
     *
     * @param newCPI  characters per inch, or 0 to keep current
     * @param newLPI  lines per inch, or 0 to keep current
     */
    public synchronized void setPrintDensity(int newCPI, int newLPI) {
        // A non-positive value leaves that density and the driver setting untouched, so SLD and
        // SPD can each update one axis.
        if (newCPI > 0) {
            this.cpi = newCPI;
            if (pd != null) {
                pd.setCPI(newCPI);
            }
        }
        if (newLPI > 0) {
            this.lpi = newLPI;
            if (pd != null) {
                pd.setLPI(newLPI);
            }
        }
    }

    /**
     * Sets the active enhanced highlighting for subsequent text.
     *
     * @param highlight  highlight code, or 0 to reset
     */
    public synchronized void setEnhancedHighlight(int highlight) {
        this.activeHighlight = highlight;
        // Pass through to PD layer
        if (pd != null) {
            switch (highlight) {
                case 0xF4: // underline
                    pd.setUnderline(true);
                    break;
                case 0xF8: // italic
                    pd.setItalic(true);
                    break;
                case 0xF9: // bold
                    pd.setBold(true);
                    break;
                case 0xFA: // double strike
                    pd.setDoubleStrike(true);
                    break;
                case 0xFB: // superscript
                    pd.setSuperscript(true);
                    break;
                case 0xFC: // subscript
                    pd.setSubscript(true);
                    break;
                // Any code not listed, including 0, turns off every driver attribute. Listed codes
                // only switch one attribute on, so styles accumulate until a reset.
                default:
                    // Reset all
                    pd.setBold(false);
                    pd.setItalic(false);
                    pd.setUnderline(false);
                    pd.setDoubleStrike(false);
                    pd.setSubscript(false);
                    pd.setSuperscript(false);
                    break;
            }
        }
    }

    /**
     * Starts double-width character rendering.
     */
    public synchronized void startDoubleWidthCharacters() {
        this.doubleWidth = true;
        if (pd != null) {
            pd.setDoubleWidth(true);
        }
    }

    /**
     * Ends double-width character rendering.
     */
    public synchronized void endDoubleWidthCharacters() {
        this.doubleWidth = false;
        if (pd != null) {
            pd.setDoubleWidth(false);
        }
    }

    // -----------------------------------------------------------------------
    // Getters for layout and state
    // -----------------------------------------------------------------------

    /**
     * Returns the line number configured for a VCS channel.
     *
     * @param channel  VCS channel number
     * @return line number for that channel
     */
    public int getChannelLine(int channel) {
        return config.getChannelLine(channel);
    }

    /**
     * Sets a VCS channel mapping.
     *
     * @param channel  VCS channel
     * @param line     line number
     */
    public void setChannelLine(int channel, int line) {
        config.setChannelLine(channel, line);
    }

    /**
     * Returns the current page length (lines per page).
     *
     * @return current lines-per-page count
     */
    public int getPageLength() {
        return mpl;
    }

    /**
     * Returns the current line length (characters per line).
     *
     * @return current characters-per-line count
     */
    public int getLineLength() {
        return mpp;
    }

    /**
     * Sets the page length (MPL).
     *
     * @param newMpl  new lines-per-page
     */
    public void setPageLength(int newMpl) {
        // Unlike setVerticalFormat, this stores the value as is, with no default for zero and no
        // adjustment of the bottom margin.
        this.mpl = newMpl;
    }

    /**
     * Sets the line length (MPP).
     *
     * @param newMpp  new characters-per-line
     */
    public void setLineLength(int newMpp) {
        // The value is stored as is: the right margin and line buffer are not adjusted. A larger
        // mpp is covered by ensureLineBufferSize when printing.
        this.mpp = newMpp;
    }

    /**
     * Returns the current left margin column (1-based).
     *
     * @return left margin value
     */
    public int getLeftMargin() {
        return leftMargin;
    }

    /**
     * Returns the current right margin column (1-based).
     *
     * @return right margin value
     */
    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * Returns the current top margin row (1-based).
     *
     * @return top margin value
     */
    public int getTopMargin() {
        return topMargin;
    }

    /**
     * Returns the current bottom margin row (1-based).
     *
     * @return bottom margin value
     */
    public int getBottomMargin() {
        return bottomMargin;
    }

    /**
     * Returns the current print cursor row (1-based).
     *
     * @return current row position
     */
    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * Returns the current print cursor column (1-based).
     *
     * @return current column position
     */
    public int getCurrentColumn() {
        return currentCol;
    }

    /**
     * Returns the current lines-per-inch (LPI) setting.
     *
     * @return LPI value
     */
    public int getLinesPerInch() {
        return lpi;
    }

    /**
     * Returns the current characters-per-inch (CPI) setting.
     *
     * @return CPI value
     */
    public int getCharsPerInch() {
        return cpi;
    }

    /**
     * Returns whether double-width characters are active.
     *
     * @return true if in double-width mode
     */
    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    /**
     * Enables or disables double-width character rendering.
     *
     * @param enabled  true to enable double-width mode
     */
    public void setDoubleWidth(boolean enabled) {
        if (enabled) {
            startDoubleWidthCharacters();
        } else {
            endDoubleWidthCharacters();
        }
    }

    /**
     * Returns the current active colour (3270 colour attribute code).
     *
     * @return colour code
     */
    public int getActiveColor() {
        return activeColor;
    }

    /**
     * Sets the active colour for subsequent text.
     *
     * @param color  3270 colour code
     */
    public void setActiveColor(int color) {
        this.activeColor = color;
    }

    /**
     * Returns the currently active highlight code.
     *
     * @return highlight code
     */
    public int getActiveHighlight() {
        return activeHighlight;
    }

    /**
     * Sets the active highlight.
     *
     * @param highlight  highlight code
     */
    public void setActiveHighlight(int highlight) {
        setEnhancedHighlight(highlight);
    }

    /**
     * Returns the current text orientation.
     *
     * @return orientation value from the last STO order
     */
    public int getTextOrientation() {
        return textOrientation;
    }

    // -----------------------------------------------------------------------
    // Getters for internal components
    // -----------------------------------------------------------------------

    /**
     * Returns the associated Print Driver.
     *
     * @return the PD layer
     */
    public PD3270 getPD() {
        return pd;
    }

    /**
     * Returns the associated EBCDIC translator.
     *
     * @return the translator
     */
    public EbcdicTranslator getTranslator() {
        return translator;
    }

    // -----------------------------------------------------------------------
    // Autoflush mechanism
    // -----------------------------------------------------------------------

    /**
     * Starts the auto-flush timer. When the configured timeout expires,
     * any buffered line content is flushed to the print driver.
     */
    public void scheduleAutoFlush() {
        long timeout = config.getAutoFlushTimeoutMs();
        if (timeout <= 0) {
            return;
        }
        synchronized (timerLock) {
            // Cancel before creating, so at most one timer is pending. Each call restarts the
            // timeout rather than adding a second flush.
            cancelAutoFlush();
            autoFlushTimer = new Timer(timeout, new TimerListener() {
                @Override
                public void timerExpired(TimerEvent event) {
                    // The callback runs on the timer thread, so it takes the printer's monitor to
                    // avoid interleaving with processHostData on the buffer and cursor.
                    synchronized (PrintSCS3270.this) {
                        // The flush always emits a newline, even for an empty buffer, so a timeout
                        // ends the current line on paper.
                        flushLineBuffer();
                        if (pd != null) {
                            pd.flush();
                        }
                    }
                }
            }, false, "PrintSCS3270-AutoFlush");
            autoFlushTimer.start();
        }
    }

    /**
     * Cancels any pending auto-flush timer.
     */
    public void cancelAutoFlush() {
        synchronized (timerLock) {
            if (autoFlushTimer != null) {
                autoFlushTimer.cancel();
                autoFlushTimer = null;
            }
        }
    }
}
