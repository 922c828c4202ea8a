package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * PrintPS3270DB - PostScript 3270 print emulator with double-byte character set support.
 *
 * <p>This class extends {@link PrintPS3270} and adds DBCS support for printing
 * Chinese, Japanese, and Korean characters.</p>
 *
 * <p>Key features:</p>
 * <ul>
 *   <li>DBCS character detection via SO/SI sequences</li>
 *   <li>Line grid support (top, bottom, left, right)</li>
 *   <li>Non-display character handling</li>
 *   <li>Wide character alignment</li>
 * </ul>
 *
 * <h2>DBCS Attribute Planes</h2>
 * <p>Three additional planes track DBCS-specific information:</p>
 * <ul>
 *   <li>dbcsPlane - DBCS state per cell (none, left, right)</li>
 *   <li>gridPlane - Grid line flags per cell (top, bottom, left, right)</li>
 *   <li>dbcsCharPlane - Unicode characters of DBCS cells</li>
 * </ul>
 */
public class PrintPS3270DB extends PrintPS3270 {


    private static final Logger log = Logger.getLogger(PrintPS3270DB.class.getName());

    /** Line grid top flag */
    public static final int GRID_TOP = 0x01;

    /** Line grid bottom flag */
    public static final int GRID_BOTTOM = 0x02;

    /** Line grid left flag */
    public static final int GRID_LEFT = 0x04;

    /** Line grid right flag */
    public static final int GRID_RIGHT = 0x08;

    /** DBCS state: none */
    public static final byte DBCS_NONE = 0;
    /** DBCS state: left half */
    public static final byte DBCS_LEFT = 1;
    /** DBCS state: right half */
    public static final byte DBCS_RIGHT = 2;

    /**
     * DBCS state per cell.
     * Tracks whether each cell is single-byte, the left half or the right half of a DBCS character.
     */
    protected byte[] dbcsPlane;

    /**
     * Line grid flags per cell.
     * Bit flags: 0x01=top, 0x02=bottom, 0x04=left, 0x08=right
     */
    protected byte[] gridPlane;

    /**
     * Actual DBCS characters (stored as char).
     * The character is kept in the left-half cell; the right-half cell holds a space.
     */
    protected char[] dbcsCharPlane;

    /**
     * Create PrintPS3270DB with default EBCDIC translator.
     *
     * @param config Printer configuration
     */
    public PrintPS3270DB(PrinterConfig config) {
        this(config, null, null);
    }

    /**
     * Create PrintPS3270DB with custom PD3270 output handler.
     *
     * @param config Printer configuration
     * @param pd PD3270 instance for output (default if null)
     * @param translator EBCDIC translator (default if null)
     */
    public PrintPS3270DB(PrinterConfig config, PD3270 pd, EbcdicTranslator translator) {
        super(config, pd, translator);

        // Initialize DBCS planes
        initDBCSPlanes();
    }

    /**
     * Initialize DBCS attribute planes.
     */
    private void initDBCSPlanes() {
        // The three planes are sized once from bufferSize and indexed by the same linear address
        // as the inherited text, color and highlight planes.
        dbcsPlane = new byte[bufferSize];
        gridPlane = new byte[bufferSize];
        dbcsCharPlane = new char[bufferSize];

        eraseDBCSPlanes();
    }

    /**
     * Erase all DBCS attribute planes.
     */
    public synchronized void eraseDBCSPlanes() {
        // The null checks are needed because the superclass constructor may call the overridden
        // erasePrintBuffer before initDBCSPlanes has allocated these arrays.
        if (dbcsPlane != null) {
            java.util.Arrays.fill(dbcsPlane, DBCS_NONE);
        }
        if (gridPlane != null) {
            java.util.Arrays.fill(gridPlane, (byte) 0);
        }
        if (dbcsCharPlane != null) {
            java.util.Arrays.fill(dbcsCharPlane, ' ');
        }
    }

    @Override
    public synchronized void erasePrintBuffer() {
        // The base planes are cleared first, then the DBCS planes, so a full erase leaves no stale
        // left/right markers over text that is now blank.
        super.erasePrintBuffer();
        eraseDBCSPlanes();
    }

    /**
     * Set a DBCS character at a buffer position.
     *
     * @param row Buffer row
     * @param col Buffer column
     * @param chr DBCS character to store
     */
    public synchronized void setDBCSChar(int row, int col, char chr) {
        if (row >= 0 && row < rows && col >= 0 && col < cols) {
            int addr = row * cols + col;
            setDBCSCharAtAddress(addr, chr);
        }
    }

    /**
     * Set a DBCS character at a linear address.
     * DBCS characters occupy two cells.
     *
     * @param addr Linear buffer address
     * @param chr DBCS character to store
     */
    public synchronized void setDBCSCharAtAddress(int addr, char chr) {
        // Out-of-range addresses are ignored silently rather than thrown.
        if (addr >= 0 && addr < bufferSize) {
            // Mark as left half
            dbcsPlane[addr] = DBCS_LEFT;
            dbcsCharPlane[addr] = chr;

            // Mark continuation
            if (addr + 1 < bufferSize) {
                dbcsPlane[addr + 1] = DBCS_RIGHT;
                dbcsCharPlane[addr + 1] = ' ';  // Placeholder
            }
        }
    }

    /**
     * Check if a cell contains a DBCS character.
     *
     * @param addr Linear buffer address
     * @return true if cell is part of DBCS character
     */
    public synchronized boolean isDBCSCell(int addr) {
        // Any address outside the buffer reads as a non-DBCS cell instead of throwing.
        return addr >= 0 && addr < bufferSize && dbcsPlane[addr] != DBCS_NONE;
    }

    /**
     * Check if a cell is the left half of a DBCS character.
     *
     * @param addr Linear buffer address
     * @return true if left half
     */
    public synchronized boolean isDBCSLeft(int addr) {
        return addr >= 0 && addr < bufferSize && dbcsPlane[addr] == DBCS_LEFT;
    }

    /**
     * Check if a cell is the right half of a DBCS character.
     *
     * @param addr Linear buffer address
     * @return true if right half
     */
    public synchronized boolean isDBCSRight(int addr) {
        return addr >= 0 && addr < bufferSize && dbcsPlane[addr] == DBCS_RIGHT;
    }

    /**
     * Set line grid flags for a cell.
     *
     * @param addr Linear buffer address
     * @param flags Grid flags (GRID_TOP | GRID_BOTTOM | GRID_LEFT | GRID_RIGHT)
     */
    public synchronized void setGridLine(int addr, int flags) {
        if (addr >= 0 && addr < bufferSize) {
            // This replaces every flag on the cell rather than OR-ing, so callers must pass the
            // full combination.
            gridPlane[addr] = (byte) flags;
        }
    }

    /**
     * Get line grid flags for a cell.
     *
     * @param addr Linear buffer address
     * @return Grid flags
     */
    public synchronized int getGridLine(int addr) {
        if (addr >= 0 && addr < bufferSize) {
            // The mask returns the flags as 0..255 rather than a sign-extended negative int.
            return gridPlane[addr] & 0xFF;
        }
        return 0;
    }

    /**
     * Process Write data with DBCS support.
     *
     * @param data The data buffer
     * @param offset Starting offset
     * @param length Length to process
     * @param eraseFirst If true, erase buffer first
     */
    @Override
    public synchronized void processWrite(byte[] data, int offset, int length, boolean eraseFirst) {
        if (eraseFirst) {
            erasePrintBuffer();
        }

        // The first byte of the record is skipped unread, and the byte after it is taken as the
        // print format, so a record of one byte or less does nothing.
        int i = offset + 1;  // Skip header
        int end = offset + length;

        if (i >= end) {
            return;
        }

        // Get print format from first byte
        int formatByte = data[i++] & 0xFF;
        boolean startPrint = isStartPrint(formatByte);
        currentPrintFormat = getPrintFormat(formatByte);

        // Color and highlighting start at zero on every call and apply only to cells written later
        // in the same record.
        byte currentColor = 0;
        byte currentHilite = 0;
        boolean inDBCSSO = false;

        while (i < end) {
            int cmd = data[i++] & 0xFF;

            // Handle DBCS characters
            if (inDBCSSO) {
                // Inside SO, a lone SI leaves DBCS mode without writing a cell.
                if (cmd == 0x0F) {  // SI
                    inDBCSSO = false;
                    continue;
                }
                if (i < end) {
                    int byte1 = cmd;
                    int byte2 = data[i++] & 0xFF;
                    // An SI in the second position also ends DBCS mode, and the first byte of that
                    // pair is dropped.
                    if (byte2 == 0x0F) {  // SI as second byte
                        inDBCSSO = false;
                        continue;
                    }
                    char dbcsChar;

                    // 0x40 0x40 is mapped directly to the ideographic space U+3000 rather than
                    // going through the translator.
                    if (byte1 == 0x40 && byte2 == 0x40) {
                        dbcsChar = '\u3000';  // Full-width space
                    } else {
                        dbcsChar = translator.dbcsToUnicode(byte1, byte2);
                        // Both NUL and U+FFFF from the translator are treated as unmapped and
                        // printed as '?'.
                        if (dbcsChar == '\0' || dbcsChar == (char) 0xFFFF) {
                            dbcsChar = '?';
                        }
                    }

                    setDBCSCharAtAddress(bufferAddress, dbcsChar);
                    // Color and highlight are set only on the left half; the right half keeps
                    // whatever it held before.
                    colorPlane[bufferAddress] = currentColor;
                    hilitePlane[bufferAddress] = currentHilite;
                    // Advancing by two keeps the next character off the right-half cell, and the
                    // modulo wraps to address 0 past the end.
                    bufferAddress = (bufferAddress + 2) % bufferSize;
                    continue;
                }
                // A lone trailing byte is handled as single-byte data below
            }

            switch (cmd) {
                case 0x0E:  // SO
                    inDBCSSO = true;
                    break;
                case 0x15:  // NL - New Line
                    // Moves to column 0 of the next row; on the last row the modulo wraps to row
                    // 0. For example, with 80 columns and 1920 cells, address 1900 becomes 0.
                    bufferAddress = ((bufferAddress / cols) + 1) * cols % bufferSize;
                    break;
                case 0x0D:  // CR - Carriage Return
                    // Keeps the row and resets the column to 0.
                    bufferAddress = (bufferAddress / cols) * cols;
                    break;
                case 0x11:  // SBA - Set Buffer Address
                    // Both address bytes must be present, or the order is dropped along with
                    // whatever bytes remain.
                    if (i + 1 < end) {
                        bufferAddress = decodeBufferAddress(data[i++] & 0xFF, data[i++] & 0xFF) % bufferSize;
                    }
                    break;
                case 0x1D:  // SF - Start Field
                    if (i < end) {
                        byte attr = data[i++];
                        setCellFA(bufferAddress, attr);
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                case 0x19:  // EM - flushes the page
                    flushPage();
                    break;
                case 0x0C:  // FF - Form Feed
                    pd.formFeed();
                    break;
                case 0x08:  // GE - Graphic Escape, next byte is written as text
                    if (i < end) {
                        byte attrType = data[i++];
                        textPlane[bufferAddress] = attrType;
                        attrPlane[bufferAddress] = 0;
                        colorPlane[bufferAddress] = currentColor;
                        hilitePlane[bufferAddress] = currentHilite;
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                case 0x28:  // Set character attribute (color / highlighting)
                    if (i + 1 < end) {
                        int type = data[i++] & 0xFF;
                        int value = data[i++] & 0xFF;
                        if (type == 0x42) {  // Color
                            currentColor = (byte) value;
                        } else if (type == 0x41) {  // Extended highlighting
                            currentHilite = (byte) value;
                        } else if (type == 0) {  // Reset all
                            currentColor = 0;
                            currentHilite = 0;
                        }
                    }
                    break;
                case 0x29:  // Set Field Attribute
                    if (i < end) {
                        int attrCount = data[i++] & 0xFF;
                        byte fieldAttr = 0;
                        // Each attribute pair needs two bytes, so the loop stops early when the
                        // record ends mid-list and the count is not fully honored.
                        for (int j = 0; j < attrCount && i + 1 < end; j++) {
                            int type = data[i++] & 0xFF;
                            int value = data[i++] & 0xFF;
                            // Type 0x00 and 0xC0 both set the field attribute, and if several are
                            // given the last one wins.
                            if (type == 0x00 || type == 0xC0) {
                                fieldAttr = (byte) value;
                            } else if (type == 0x42) {
                                currentColor = (byte) value;
                            } else if (type == 0x41) {
                                currentHilite = (byte) value;
                            }
                        }
                        setCellFA(bufferAddress, fieldAttr);
                        colorPlane[bufferAddress] = currentColor;
                        hilitePlane[bufferAddress] = currentHilite;
                        bufferAddress = (bufferAddress + 1) % bufferSize;
                    }
                    break;
                case 0x3C:  // RA - Repeat to Address
                    if (i + 2 < end) {
                        int targetAddr = decodeBufferAddress(data[i++] & 0xFF, data[i++] & 0xFF);
                        targetAddr = targetAddr % bufferSize;
                        byte repeatChar = data[i++];
                        // When the target equals the current address, the whole text plane is
                        // filled and the address does not move, with no color or highlight
                        // applied.
                        if (targetAddr == bufferAddress) {
                            // Fill entire buffer
                            java.util.Arrays.fill(textPlane, repeatChar);
                            java.util.Arrays.fill(dbcsPlane, DBCS_NONE);
                            java.util.Arrays.fill(attrPlane, (byte) 0);
                        } else {
                            // The fill wraps past the end of the buffer and stops just before the
                            // target, so the target cell itself is not written.
                            while (bufferAddress != targetAddr) {
                                textPlane[bufferAddress] = repeatChar;
                                dbcsPlane[bufferAddress] = DBCS_NONE;
                                attrPlane[bufferAddress] = 0;
                                colorPlane[bufferAddress] = currentColor;
                                hilitePlane[bufferAddress] = currentHilite;
                                bufferAddress = (bufferAddress + 1) % bufferSize;
                            }
                        }
                    }
                    break;
                case 0x12:  // EUA - Erase Unprotected to Address
                    if (i + 1 < end) {
                        int targetAddr = decodeBufferAddress(data[i++] & 0xFF, data[i++] & 0xFF);
                        targetAddr = targetAddr % bufferSize;
                        // Only text and DBCS state are cleared here, with no check of field
                        // protection; color, highlight and grid flags are kept.
                        while (bufferAddress != targetAddr) {
                            textPlane[bufferAddress] = 0;
                            dbcsPlane[bufferAddress] = DBCS_NONE;
                            dbcsCharPlane[bufferAddress] = ' ';
                            bufferAddress = (bufferAddress + 1) % bufferSize;
                        }
                    }
                    break;
                case 0x05:  // PT - Program Tab
                case 0x13:
                    // Ignored
                    break;
                default:
                    // Regular character
                    textPlane[bufferAddress] = (byte) cmd;
                    // A single-byte write marks only this cell as non-DBCS, so a DBCS partner left
                    // in the next cell keeps its old marker.
                    dbcsPlane[bufferAddress] = DBCS_NONE;
                    attrPlane[bufferAddress] = 0;
                    colorPlane[bufferAddress] = currentColor;
                    hilitePlane[bufferAddress] = currentHilite;
                    bufferAddress = (bufferAddress + 1) % bufferSize;
                    break;
            }
        }

        // A start-print format prints at once and cancels any pending timer; otherwise the page is
        // held until the auto-flush runs.
        if (startPrint) {
            cancelAutoFlush();
            flushPage();
        } else {
            scheduleAutoFlush();
        }
    }

    @Override
    public synchronized void printLine(int row, int length) {
        if (row < 0 || row >= rows) {
            return;
        }

        StringBuilder line = new StringBuilder();
        int rowStart = row * cols;
        // The printed width is capped at the row width, so a longer length never reads into the
        // next row.
        int effectiveLength = Math.min(length, cols);

        // Check for line grids
        boolean hasTopGrid = false;
        boolean hasBottomGrid = false;

        // One top or bottom flag anywhere in the printed span draws a border across the whole
        // span.
        for (int col = 0; col < effectiveLength; col++) {
            int addr = rowStart + col;
            int grid = gridPlane[addr] & 0xFF;
            if ((grid & GRID_TOP) != 0) {
                hasTopGrid = true;
            }
            if ((grid & GRID_BOTTOM) != 0) {
                hasBottomGrid = true;
            }
        }

        // Print top grid if present
        if (hasTopGrid && pd != null) {
            // Top grid row
            line.append("┌");
            for (int col = 0; col < effectiveLength; col++) {
                line.append("─");
            }
            line.append("┐\n");
            pd.writePrintString(line.toString());
            line.setLength(0);
        }

        for (int col = 0; col < effectiveLength; col++) {
            int addr = rowStart + col;

            // Check for left/right grid
            int grid = gridPlane[addr] & 0xFF;
            if ((grid & GRID_LEFT) != 0) {
                line.append("│");
            }

            // Check if non-display
            if (isNonDisplayCell(addr)) {
                // Non-display characters are rendered as spaces, but must
                // preserve alignment for DBCS (both left and right halves).
                if (dbcsPlane[addr] == DBCS_LEFT) {
                    // A hidden DBCS character gets two spaces, because its right half adds
                    // nothing, which keeps later columns in line.
                    line.append("  ");
                } else if (dbcsPlane[addr] == DBCS_NONE) {
                    line.append(' ');
                }
                // DBCS_RIGHT is handled by the left-half invisibility
            } else {
                if (dbcsPlane[addr] == DBCS_LEFT) {
                    // Print DBCS character (appears as one char in PDF)
                    char dbcsChar = dbcsCharPlane[addr];
                    // A NUL kept in the character plane is printed as a space.
                    if (dbcsChar != '\0') {
                        line.append(dbcsChar);
                    } else {
                        line.append(' ');
                    }
                } else if (dbcsPlane[addr] == DBCS_RIGHT) {
                    // Skip - already printed with left
                } else {
                    // Regular character
                    int ebcdic = textPlane[addr] & 0xFF;
                    // EBCDIC 0x00 is a blank cell and prints as a space instead of being
                    // translated.
                    if (ebcdic == 0x00) {
                        line.append(' ');
                    } else {
                        char chr = translator.ebcdicToUnicode(ebcdic);
                        line.append(chr);
                    }
                }
            }

            // Check for left/right grid
            if ((grid & GRID_RIGHT) != 0) {
                line.append("│");
            }
        }

        // Trim trailing spaces
        String result = line.toString();
        int end = result.length();
        // Only trailing spaces are trimmed; an ideographic space U+3000 or a grid bar at the end
        // is kept.
        while (end > 0 && result.charAt(end - 1) == ' ') {
            end--;
        }
        if (end > 0) {
            // The line is written only after trimming, and a newline is always written, so a blank
            // row still moves the paper on.
            pd.writePrintString(result.substring(0, end));
        }
        pd.writePrintString("\n");

        // Print bottom grid if present
        if (hasBottomGrid && pd != null) {
            line.setLength(0);
            line.append("└");
            for (int col = 0; col < effectiveLength; col++) {
                line.append("─");
            }
            line.append("┘\n");
            pd.writePrintString(line.toString());
        }
    }

}
