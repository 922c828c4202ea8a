package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * PrintSCS3270DB - SCS 3270 print emulator for double-byte (DBCS) service.
 *
 * <p>This class extends {@link PrintSCS3270} to provide DBCS support,
 * allowing the SCS printer to process host data formatted for
 * double-byte character sets (Chinese, Japanese, Korean).</p>
 *
 * <p>This class adds:</p>
 * <ul>
 *   <li>DBCS character processing (SO/SI sequences)</li>
 *   <li>Line grid support (top, bottom, left, right borders)</li>
 *   <li>Wide character alignment</li>
 * </ul>
 *
 * <h2>DBCS Processing</h2>
 * <p>DBCS characters are delimited by SO (0x0E) and SI (0x0F):</p>
 * <pre>
 *   [SBCS text] SO [DBCS 2 bytes per char] SI [SBCS text]
 * </pre>
 *
 */
public class PrintSCS3270DB extends PrintSCS3270 {


    private static final Logger log = Logger.getLogger(PrintSCS3270DB.class.getName());

    /** Line grid top flag */
    public static final int GRID_TOP = 0x01;

    /** Line grid bottom flag */
    public static final int GRID_BOTTOM = 0x02;

    /** Line grid left flag */
    public static final int GRID_LEFT = 0x04;

    /** Line grid right flag */
    public static final int GRID_RIGHT = 0x08;

    /** Current DBCS mode state (managed by processSO/processSI) */
    private boolean dbcsMode = false;

    /** DBCS continuous mode */
    private boolean continuousDbcs = false;

    /** Characters per inch for DBCS characters */
    private int dbcsCpi = 5;

    /** Active grid flags */
    private int activeGridFlags = 0;

    /** Grid flags for current line */
    private byte[] lineGridFlags;

    /**
     * Create PrintSCS3270DB with default EBCDIC translator.
     *
     * @param config Printer configuration
     */
    public PrintSCS3270DB(PrinterConfig config) {
        this(config, null, null);
    }

    /**
     * Create PrintSCS3270DB with custom PD3270 output handler.
     *
     * @param config Printer configuration
     * @param pd PD3270 instance for output (default if null)
     * @param translator EBCDIC translator (default if null)
     */
    public PrintSCS3270DB(PrinterConfig config, PD3270 pd, EbcdicTranslator translator) {
        super(config, pd, translator);

        // DBCS CPI is half of regular CPI (for full-width characters)
        this.dbcsCpi = Math.max(1, this.cpi / 2);

        // Initialize grid array
        this.lineGridFlags = new byte[Math.max(256, mpp + 2)];
    }

    /**
     * Reset all SCS and DBCS formatting defaults.
     */
    @Override
    public synchronized void resetSCSFormatDefaults() {
        super.resetSCSFormatDefaults();

        dbcsMode = false;
        continuousDbcs = false;

        activeGridFlags = 0;
        dbcsCpi = Math.max(1, this.cpi / 2);
        // A reset throws away the old grid array instead of clearing it, and any growth it had is
        // lost.
        lineGridFlags = new byte[Math.max(256, mpp + 2)];
    }

    // ========== DBCS Mode ==========

    @Override
    public synchronized void processSO() {
        super.processSO();
        dbcsMode = true;
        log.fine("PrintSCS3270DB entered DBCS mode (SO)");
    }

    @Override
    public synchronized void processSI() {
        super.processSI();
        dbcsMode = false;
        log.fine("PrintSCS3270DB exited DBCS mode (SI)");
    }

    /**
     * Check if DBCS mode is active (SO mode or continuous DBCS).
     *
     * @return true if DBCS data is being processed
     */
    public boolean isDBCSMode() {
        // Continuous DBCS makes every byte be read as DBCS even with no SO.
        return dbcsMode || continuousDbcs;
    }

    /**
     * Set DBCS mode directly.
     *
     * @param mode DBCS mode
     */
    public void setDBCSMode(boolean mode) {
        // This does not call processSO or processSI, so the superclass shift state is left as it
        // was.
        this.dbcsMode = mode;
    }

    /**
     * Check if in continuous DBCS mode.
     *
     * @return true if continuous DBCS mode is enabled
     */
    public boolean isContinuousDBCS() {
        return continuousDbcs;
    }

    /**
     * Set continuous DBCS mode.
     *
     * @param continuous DBCS mode setting
     */
    public void setContinuousDBCS(boolean continuous) {
        this.continuousDbcs = continuous;
    }

    /**
     * Get the DBCS characters per inch.
     *
     * @return DBCS CPI
     */
    public int getDBCSCPI() {
        return dbcsCpi;
    }

    /**
     * Set the DBCS characters per inch.
     *
     * @param dbcsCpi DBCS CPI
     */
    public void setDBCSCPI(int dbcsCpi) {
        this.dbcsCpi = dbcsCpi;
    }

    // ========== Print Density Support ==========

    @Override
    public synchronized void setPrintDensity(int cpi, int lpi) {
        super.setPrintDensity(cpi, lpi);
        this.dbcsCpi = Math.max(1, this.cpi / 2);
    }
    public synchronized void endOfRecord() {
        // An open SO is closed at the end of the record so the next record starts in single-byte
        // mode.
        if (dbcsMode) {
            processSI();
        }
        flushLineBuffer();
    }


    // ========== Line Grid Support ==========

    /**
     * Set line grid mode.
     *
     * @param left Enable left border
     * @param right Enable right border
     * @param top Enable top border
     * @param bottom Enable bottom border
     */
    public synchronized void setGridLines(boolean left, boolean right, boolean top, boolean bottom) {
        // The flags are rebuilt from nothing, so any direction not passed as true is turned off.
        activeGridFlags = 0;
        if (top) {
            activeGridFlags |= GRID_TOP;
        }
        if (bottom) {
            activeGridFlags |= GRID_BOTTOM;
        }
        if (left) {
            activeGridFlags |= GRID_LEFT;
        }
        if (right) {
            activeGridFlags |= GRID_RIGHT;
        }
    }

    /**
     * Set grid flags directly.
     *
     * @param flags Grid flags (GRID_TOP | GRID_BOTTOM | GRID_LEFT | GRID_RIGHT)
     */
    public synchronized void setGridFlags(int flags) {
        this.activeGridFlags = flags;
    }

    /**
     * Get current grid flags.
     *
     * @return Current grid flags
     */
    public int getGridFlags() {
        return activeGridFlags;
    }

    /**
     * Check if left grid is active.
     *
     * @return true if left grid is enabled
     */
    public boolean hasLeftGrid() {
        return (activeGridFlags & GRID_LEFT) != 0;
    }

    /**
     * Check if right grid is active.
     *
     * @return true if right grid is enabled
     */
    public boolean hasRightGrid() {
        return (activeGridFlags & GRID_RIGHT) != 0;
    }

    /**
     * Check if top grid is active.
     *
     * @return true if top grid is enabled
     */
    public boolean hasTopGrid() {
        return (activeGridFlags & GRID_TOP) != 0;
    }

    /**
     * Check if bottom grid is active.
     *
     * @return true if bottom grid is enabled
     */
    public boolean hasBottomGrid() {
        return (activeGridFlags & GRID_BOTTOM) != 0;
    }

    /**
     * Clear all grid flags.
     */
    public synchronized void clearGridLines() {
        activeGridFlags = 0;
    }

    // ========== Data Processing with DBCS ==========

    @Override
    public synchronized void processHostData(byte[] data, int offset, int length) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }

        int i = offset;
        int end = offset + length;

        while (i < end) {
            int current = data[i] & 0xFF;

            if (isDBCSMode()) {
                // In DBCS mode
                if (current == 0x0F) {  // SI
                    // End of DBCS string
                    processSI();
                    i++;
                } else if (current == 0x15) {  // NL
                    // Newline in DBCS
                    processNL();
                    i++;
                } else if (current == 0x0D) {  // CR
                    processCR();
                    i++;
                } else if (current == 0x25) {  // LF
                    processLF();
                    i++;
                } else if (current == 0x0C) {  // FF
                    processFF();
                    i++;
                } else if (i + 1 < end) {
                    // DBCS character (2 bytes)
                    int byte1 = current;
                    int byte2 = data[i + 1] & 0xFF;

                    // Check for SI within DBCS string
                    if (byte2 == 0x0F) {
                        processSI();
                        i += 2;
                    } else {
                        // Process as DBCS character
                        processDBCSCharacter(byte1, byte2);
                        i += 2;
                    }
                } else {
                    i++;
                }
            } else {
                // Normal mode - check for SO
                if (current == 0x0E) {
                    processSO();
                    i++;
                } else {
                    // Process through superclass for SBCS. This processes
                    // one byte or order at a time so that SO always intercepts
                    // before a DBCS pair can be consumed; an order goes whole,
                    // so its parameter bytes are read neither as text nor as SO.
                    int n = 1;
                    if (current == 0x2B) {
                        int sflen = (i + 2 < end) ? (data[i + 2] & 0xFF) : 0;
                        n = 2 + (sflen > 0 ? sflen + 1 : 1);
                    } else if (current == 0x35 && i + 1 < end) {
                        n = 2 + (data[i + 1] & 0xFF);
                    } else if (current == 0x08 || current == 0x04) {
                        n = 2;
                    } else if (current == 0x34 || current == 0x28) {
                        n = 3;
                    }
                    n = Math.min(n, end - i);
                    super.processHostData(data, i, n);
                    i += n;
                }
            }
        }
    }

    /**
     * Process a DBCS character.
     *
     * @param byte1 First byte (high)
     * @param byte2 Second byte (low)
     */
    protected synchronized void processDBCSCharacter(int byte1, int byte2) {
        // When presentation is disabled, the character is dropped, but the caller still moves past
        // both bytes.
        if (!presentationEnabled) {
            return;
        }

        // Convert DBCS to Unicode
        char unicode;
        if (byte1 == 0x40 && byte2 == 0x40) {
            unicode = '\u3000';  // Ideographic space
        } else {
            // Double-byte conversion through the translator
            unicode = translator.dbcsToUnicode(byte1, byte2);
            if (unicode == 0 || unicode == (char) 0xFFFF) {
                unicode = '?';
            }
        }

        // Check if we need a new line
        if (currentCol + 1 > rightMargin || currentCol + 1 > mpp) {
            advanceToNextLine();
        }

        // Ensure buffer has enough capacity
        ensureLineBufferCapacity(currentCol + 2);

        // Apply grid flags if configured
        if (lineGridFlags != null) {
            // Column numbers here are 1-based, so the left half goes in index currentCol - 1.
            if (currentCol - 1 < lineGridFlags.length) {
                lineGridFlags[currentCol - 1] = (byte) activeGridFlags;
            }
            if (currentCol < lineGridFlags.length) {
                lineGridFlags[currentCol] = (byte) activeGridFlags;
            }
        }

        // Store DBCS character (occupies 2 positions)
        lineBuffer[currentCol - 1] = unicode;
        lineModified = true;

        // Moving two columns keeps the width of a full-width character, and the right-half slot
        // stays at whatever the buffer held.
        currentCol += 2;  // Advance by 2 for DBCS

        // Handle end of line
        if (currentCol > rightMargin) {
            newLine();
        }
    }

    /**
     * Ensure line buffer has capacity for the given size.
     *
     * @param minCapacity Minimum required capacity
     */
    private void ensureLineBufferCapacity(int minCapacity) {
        // The buffer grows at minCapacity or above, so the index currentCol, the last one written,
        // is always within range.
        if (lineBuffer == null || minCapacity >= lineBuffer.length) {
            // The new size is the larger of double the old length and minCapacity plus 64; for
            // example, a 256-slot buffer asked for 300 becomes 512.
            int newCapacity = Math.max(minCapacity + 64, lineBuffer != null ? lineBuffer.length * 2 : 256);
            char[] tmp = new char[newCapacity];
            Arrays.fill(tmp, ' ');
            if (lineBuffer != null) {
                System.arraycopy(lineBuffer, 0, tmp, 0, lineBuffer.length);
            }
            lineBuffer = tmp;

            // The grid array is grown to the same size so both can take the same column index.
            byte[] tmpGrid = new byte[newCapacity];
            if (lineGridFlags != null) {
                System.arraycopy(lineGridFlags, 0, tmpGrid, 0, lineGridFlags.length);
            }
            lineGridFlags = tmpGrid;
        }
    }

    @Override
    public synchronized void flushLineBuffer() {
        // When any grid flag is active, an unchanged line is still flushed, so borders get drawn
        // around empty lines.
        if (!lineModified && activeGridFlags == 0) {
            return;
        }

        // Print top grid if needed
        if (hasTopGrid() && pd != null) {
            // Write grid line using Unicode box-drawing characters
            StringBuilder gridLine = new StringBuilder();
            gridLine.append("┌");
            // The border width comes from the margins, not from how much text the line holds, and
            // is never less than one dash.
            gridLine.append("─".repeat(Math.max(1, rightMargin - leftMargin)));
            gridLine.append("┐\n");
            pd.writePrintString(gridLine.toString());
        }

        // Print vertical line if needed
        boolean needLeft = hasLeftGrid();
        boolean needRight = hasRightGrid();

        if (needLeft && pd != null) {
            pd.writePrintString("│");
        }

        // Print the line content
        super.flushLineBuffer();

        // Print right line if needed
        if (needRight && pd != null) {
            // The right border carries its own newline after the line content that the superclass
            // has already written.
            pd.writePrintString("│\n");
        }

        // Print bottom grid if needed
        if (hasBottomGrid() && pd != null) {
            StringBuilder gridLine = new StringBuilder();
            gridLine.append("└");
            gridLine.append("─".repeat(Math.max(1, rightMargin - leftMargin)));
            gridLine.append("┘\n");
            pd.writePrintString(gridLine.toString());
        }

        // Clear grid flags for new line
        if (lineGridFlags != null) {
            // The grid flags for each column are cleared after every flush, but the active flags
            // stay in force for later lines.
            Arrays.fill(lineGridFlags, (byte) 0);
        }
    }

}
