package haus.nightmare.lib3270j.graphics;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages all uploaded Program Symbol (PS) sets.
 * <p>
 * This class acts as a central repository for all symbol sets loaded by the
 * host via the `LOADPS` command. It handles the storage, retrieval, and
 * management of both single-plane and triple-plane PS sets and organizes them
 * by their Logical Character Identifier (LCID).
 * <p>
 * **Key Responsibilities:**
 * <ul>
 * <li>Stores up to 10 distinct PS set "slots".</li>
 * <li>Keeps a "staging area" whose sets can be committed into the active
 * sets.</li>
 * <li>Provides a central lookup for any given session, using the LCID as the
 * key.</li>
 * </ul>
 */
public class ProgramSymbolManager {

    private static final Logger logger = Logger.getLogger(ProgramSymbolManager.class.getName());

    public static final int NUMBER_SYMBOL_SETS = 10;
    public static final int NUMBER_SINGLE_PLANE_PS_SETS = 2; // RWS 2 & 3
    public static final int NUMBER_TRIPLE_PLANE_PS_SETS = 4; // RWS 4-7
    public static final int NUMBER_GRAPHICS_SYMBOL_SETS = 4;

    // Default cell dimensions, 9x16 pixels
    private int defaultCellWidth = 9;
    private int defaultCellHeight = 16;

    /**
     * Set the default cell dimensions used when the dimensions are not
     * specified in LOADPS parameters.
     */
    public void setDefaultCellDimensions(int width, int height) {
        defaultCellWidth = (width > 0) ? width : 9;
        defaultCellHeight = (height > 0) ? height : 16;
    }

    public int getDefaultCellWidth() {
        return defaultCellWidth;
    }

    public int getDefaultCellHeight() {
        return defaultCellHeight;
    }

    // Storage for all programmable symbol sets
    private final ProgramSymbolSet[] sets = new ProgramSymbolSet[NUMBER_SYMBOL_SETS];
    private final ProgramSymbolSet[] stagingSets = new ProgramSymbolSet[NUMBER_SYMBOL_SETS];

    // Map of LCID -> ProgramSymbolSet for quick lookup
    private final ProgramSymbolSet[] lcidMap = new ProgramSymbolSet[256];

    public ProgramSymbolManager() {
        // Slots 0-1 and 6-9 are single-plane and slots 2-5 are triple-plane. This matches RWS 2-3
        // and 4-7 through the slot index mapping in loadps.
        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            // Determine if this slot is triple-plane
            boolean isTriple = (i >= NUMBER_SINGLE_PLANE_PS_SETS)
                    && (i < (NUMBER_SINGLE_PLANE_PS_SETS + NUMBER_TRIPLE_PLANE_PS_SETS));
            sets[i] = new ProgramSymbolSet(isTriple);
            stagingSets[i] = new ProgramSymbolSet(isTriple);
        }
    }

    public ProgramSymbolManager(int cellWidth, int cellHeight) {
        this();
        setDefaultCellDimensions(cellWidth, cellHeight);
    }

    public synchronized void clearAll() {
        // LCID 0 marks a slot as unused, because every lookup rejects LCIDs of 0 or less.
        java.util.Arrays.fill(lcidMap, null);
        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            sets[i].clear();
            sets[i].setLcid(0);
            stagingSets[i].clear();
            stagingSets[i].setLcid(0);
        }
    }

    public synchronized void clearSymbolSet(int lcid) {
        // Only LCIDs 1-255 can be registered. The active and the staged sets are both cleared.
        if (lcid <= 0 || lcid >= 256)
            return;
        lcidMap[lcid] = null;
        for (ProgramSymbolSet set : sets) {
            if (set != null && set.getLcid() == lcid) {
                set.clear();
                set.setLcid(0);
            }
        }
        for (ProgramSymbolSet set : stagingSets) {
            if (set != null && set.getLcid() == lcid) {
                set.clear();
                set.setLcid(0);
            }
        }
    }

    public synchronized void clearSlot(int lcid, int codeSlot) {
        ProgramSymbolSet set = getSymbolSet(lcid);
        if (set != null) {
            // Code points at or above 0x40 are shifted down by 0x40 to get the slot index, as in
            // loadps.
            set.clearSlot(codeSlot >= 64 ? codeSlot - 64 : codeSlot);
        }
    }

    public synchronized void commitStagedSymbols() {
        for (int i = 0; i < NUMBER_SYMBOL_SETS; i++) {
            int lcid = stagingSets[i].getLcid();
            // Only staged sets with an LCID are copied. The slot objects are shared between both
            // arrays, not duplicated.
            if (lcid > 0) {
                ProgramSymbolSet staging = stagingSets[i];
                ProgramSymbolSet name = sets[i];

                name.setLcid(lcid);
                for (int slot = 0; slot < ProgramSymbolSet.NUM_SLOTS; slot++) {
                    name.setSlot(slot, staging.getSlot(slot));
                }

                // LCIDs of 256 and above are not put in the map and are found only by the slow
                // scan.
                if (lcid < 256)
                    lcidMap[lcid] = name;
            }
        }
    }

    public ProgramSymbolSet getSymbolSet(int lcid) {
        if (lcid <= 0 || lcid >= 256)
            return null;

        ProgramSymbolSet set = lcidMap[lcid];
        if (set == null) {
            // Slow lookup fallback
            for (ProgramSymbolSet s : sets) {
                if (s != null && s.getLcid() == lcid)
                    return s;
            }
            for (ProgramSymbolSet s : stagingSets) {
                if (s != null && s.getLcid() == lcid)
                    return s;
            }
        }
        return set;
    }

    public ProgramSymbolSet.SymbolSlot getSymbol(int lcid, int codePoint) {
        ProgramSymbolSet set = getSymbolSet(lcid);
        if (set == null)
            return null;

        int slotIdx = (codePoint >= 64) ? (codePoint - 64) : codePoint;
        return set.getSlot(slotIdx);
    }

    /**
     * Processes a LOADPS (Load Programmed Symbols) command.
     * <p>
     * Copies the LOADPS parameter block out of the provided buffer and passes
     * it to {@link #loadps(byte[])}. Invalid ranges are ignored.
     *
     * @param buffer The main data stream buffer.
     * @param start  The starting offset of the LOADPS parameter block.
     * @param length The length of the LOADPS parameter block.
     */
    public synchronized void loadps(byte[] buffer, int start, int length) {
        // Ranges that do not fit inside the buffer are ignored without logging.
        if (buffer == null || length <= 0 || start < 0 || start + length > buffer.length)
            return;

        // Extract the LOADPS parameter block
        byte[] params = new byte[length];
        System.arraycopy(buffer, start, params, 0, length);
        loadps(params);
    }

    public synchronized void loadProgrammedSymbolSet(byte[] buffer, int start, int length) {
        loadps(buffer, start, length);
    }

    /**
     * Parses a LOADPS parameter data block sent from the mainframe.
     * <p>
     * This method handles the wire format of LOADPS, including the flag byte,
     * header structure, and the unpacking logic for the different formats
     * (Format 1 vs Format 3).
     *
     * @param d The byte array containing the LOADPS command parameters.
     */
    public synchronized void loadps(byte[] d) {
        // The four fixed bytes are flags, CS, starting code point and RWS.
        if (d == null || d.length < 4) {
            logger.warning("LOADPS: Payload too short (" + (d == null ? 0 : d.length) + " bytes)");
            return;
        }

        // Field 1 Byte 0: Flags
        int flags = d[0] & 0xFF;
        // The low five bits select the record format, 0x40 clears the set before loading and 0x80
        // means an extra header follows byte 3.
        int format = flags & 0x1F;
        boolean clearFirst = (flags & 0x40) != 0;
        boolean hasExtendedHeader = (flags & 0x80) != 0;

        // Field 1 Byte 1: Presentation space code (Character Set / LCID)
        int cs = d[1] & 0xFF;
        // Field 1 Byte 2: Starting character codepoint
        int cv_start = d[2] & 0xFF;
        // Field 1 Byte 3: Resident Write Specifier (RWS)
        int rws = d[3] & 0xFF;

        // Handle RWS mapping: Values 64-73 (0x40-0x49) are treated as RWS 2-11
        int effectiveRws = rws;
        // Example: RWS 0x42 (66) becomes effective RWS 4, which the switch below maps to slot
        // index 2.
        if (rws >= 64 && rws <= 73) {
            effectiveRws = rws - 64 + 2;
        } else if (effectiveRws < 2 || effectiveRws > 11) {
            // Fallback: if rws is out of standard 2-11, check if CS was used in wrong byte
            if (cs >= 64 && cs <= 73) {
                effectiveRws = cs - 64 + 2;
            }
        }

        int slotIdx;
        switch (effectiveRws) {
            case 2:
                slotIdx = 0;
                break;
            case 3:
                slotIdx = 1;
                break;
            case 4:
                slotIdx = 2;
                break;
            case 5:
                slotIdx = 3;
                break;
            case 6:
                slotIdx = 4;
                break;
            case 7:
                slotIdx = 5;
                break;
            case 8:
                slotIdx = 6;
                break;
            case 9:
                slotIdx = 7;
                break;
            case 10:
                slotIdx = 8;
                break;
            case 11:
                slotIdx = 9;
                break;
            default:
                // Last resort: if CS is a High LCID (64-255), map it to a slot
                if (cs >= 64 && cs < 256) {
                    // Example: CS 0xC1 (193) gives (193 - 64) % 10 = 9. Different LCIDs can land
                    // on the same slot and replace each other.
                    slotIdx = (cs - 64) % NUMBER_SYMBOL_SETS;
                } else {
                    logger.warning("LOADPS: Invalid RWS slot 0x" + Integer.toHexString(rws));
                    return;
                }
        }

        ProgramSymbolSet name = sets[slotIdx];
        // Triple-plane handling applies if the slot was built triple-plane or the effective RWS is
        // 4-7, even when the CS fallback chose the slot.
        boolean compatibleMode = (name.isTriplePlane() || (effectiveRws >= 4 && effectiveRws <= 7));

        if (clearFirst) {
            name.clear();
        }

        // Default dimensions based on Format
        int cellWidth = (format == 1) ? 9 : (defaultCellWidth > 0 ? defaultCellWidth : 9);
        int cellHeight = (format == 1) ? 16 : (defaultCellHeight > 0 ? defaultCellHeight : 16);
        int overlay = 0;

        int paramOffset = 4;

        if (hasExtendedHeader && d.length > 4) {
            // Header starts at byte 4 with its length
            int lph = d[4] & 0xFF;
            if (lph > 3 && d.length > 6) {
                // Width field is at index 2 of header
                int w = d[6] & 0xFF;
                if (w > 0 && format != 1)
                    cellWidth = w;
            }
            if (lph > 4 && d.length > 7) {
                // Height field is at index 3 of header
                int h = d[7] & 0xFF;
                if (h > 0 && format != 1)
                    cellHeight = h;
            }
            // paramOffset is still 4 here, so this checks d.length > 9 before reading d[9].
            if (lph >= 6 && d.length > paramOffset + 5) {
                // Plane selection is at index 5 of header
                overlay = d[9] & 0xFF;
            }
            paramOffset += lph;
        }

        // Update the slot's LCID so it can be found by lookup
        name.setLcid(cs);

        // Register in LCID map for fast lookup
        if (cs > 0 && cs < 256) {
            lcidMap[cs] = name;
        }

        int totalDataLen = d.length - paramOffset;
        int bytesProcessed = 0;

        // Loading starts at the given codepoint, relative to 0x40
        int currentSlot = (cv_start >= 64) ? cv_start - 64 : cv_start;

        // Bytes per glyph record
        int recordLen = (format == 1) ? 18 : (cellWidth * cellHeight + 7) / 8;
        if (recordLen <= 0)
            recordLen = 18;

        // A trailing partial record is dropped, and loading stops after slot 190 even if more data
        // remains.
        while (bytesProcessed + recordLen <= totalDataLen && currentSlot < ProgramSymbolSet.NUM_SLOTS) {
            // One byte per pixel. Each byte holds a plane bit mask in triple-plane mode, otherwise
            // 0 or 1.
            byte[] glyphData = new byte[cellWidth * cellHeight];
            ProgramSymbolSet.SymbolSlot existingSlotObj = name.getSlot(currentSlot);

            // In triple-plane mode, keep the other planes when a single plane is loaded
            if (compatibleMode && overlay != 0) {
                if (existingSlotObj != null && !existingSlotObj.isAllPlanesLoaded()
                        && existingSlotObj.getWidth() == cellWidth && existingSlotObj.getHeight() == cellHeight) {
                    System.arraycopy(existingSlotObj.getPixelData(), 0, glyphData, 0,
                            Math.min(existingSlotObj.getPixelData().length, glyphData.length));
                }
            }

            if (format == 1) {
                // Format 1 records are 18 bytes
                unpackFormat1(d, paramOffset, glyphData, cellWidth, cellHeight, compatibleMode, overlay);
            } else {
                // Packed Format 3 (e.g. 9x16 = 18 bytes)
                unpackFormat3(d, paramOffset, glyphData, cellWidth, cellHeight, compatibleMode, overlay);
            }

            // A slot counts as having all planes loaded only when it was written with overlay 0.
            name.setSlot(currentSlot,
                    new ProgramSymbolSet.SymbolSlot(cellWidth, cellHeight, glyphData, compatibleMode, overlay == 0));

            currentSlot++;
            paramOffset += recordLen;
            bytesProcessed += recordLen;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("LOADPS: Loaded PS Set LCID=0x%02X (RWS=%d, %s, %dx%d, %d glyphs)",
                    cs, rws, compatibleMode ? "Triple-Plane" : "Single-Plane", cellWidth, cellHeight,
                    currentSlot - (cv_start >= 64 ? cv_start - 64 : cv_start)));
        }
    }

    /**
     * Unpacks an 18-byte "Format 1" record.
     * <p>
     * The bits of the first two bytes give column 0 of rows 0-15. The byte at
     * offset + 2 + row gives columns 1-8 of that row.
     */
    private void unpackFormat1(byte[] src, int offset, byte[] dest, int width, int height, boolean isTriplePlane,
            int overlay) {
        // With overlay 0 every set bit gets all three planes (0x7) in triple-plane mode. Otherwise
        // only the overlay bits are written.
        int plane = (overlay != 0) ? overlay : (isTriplePlane ? 0x7 : 0x1);

        // Process the first 16 bits of the record: column 0 of each row.
        for (int row = 0; row < 16 && row < height; row++) {
            // Bits are read MSB first: row 0 is bit 7 of the first byte and row 8 is bit 7 of the
            // second byte.
            int bitIdx = 7 - (row % 8);
            boolean bit = (row < 8) ? (((src[offset] & 0xFF) >> bitIdx) & 1) != 0
                    : (((src[offset + 1] & 0xFF) >> bitIdx) & 1) != 0;

            // 1. Bit N from the stream maps to Column 0 Row N
            int dPos = row * width;
            if (dPos < dest.length) {
                if (!isTriplePlane) {
                    dest[dPos] = (byte) (bit ? 1 : 0);
                } else {
                    if (overlay == 0)
                        dest[dPos] = bit ? (byte) plane : (byte) 0;
                    else {
                        // Only the selected plane bits are set or cleared, so the planes copied in
                        // by loadps stay as they were.
                        if (bit)
                            dest[dPos] |= (byte) plane;
                        else
                            dest[dPos] &= (byte) ~plane;
                    }
                }
            }

            // 2. Columns 1-8 of this row come from the byte at offset + 2 + row
            if (offset + 2 + row < src.length) {
                int nextByte = src[offset + 2 + row] & 0xFF;
                for (int c = 1; c < 9 && c < width; c++) {
                    int dPos2 = row * width + c;
                    if (dPos2 < dest.length) {
                        // Column 1 is the MSB of the row byte and column 8 is the LSB. Columns
                        // past the cell width are dropped.
                        boolean b = ((nextByte >> (8 - c)) & 1) != 0;
                        if (!isTriplePlane)
                            dest[dPos2] = (byte) (b ? 1 : 0);
                        else {
                            if (overlay == 0)
                                dest[dPos2] = b ? (byte) plane : (byte) 0;
                            else {
                                if (b)
                                    dest[dPos2] |= (byte) plane;
                                else
                                    dest[dPos2] &= (byte) ~plane;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unpacks "Format 3" data (Packed Plane - 1 bit per pixel)
     */
    private void unpackFormat3(byte[] src, int offset, byte[] dest, int width, int height, boolean isTriplePlane,
            int overlay) {
        int totalPixels = width * height;
        int plane = (overlay != 0) ? overlay : (isTriplePlane ? 0x7 : 0x1);

        for (int i = 0; i < totalPixels; i++) {
            // Pixels form one continuous row-major bit stream with no padding per row. Example: at
            // width 9, pixel 9 (row 1, column 0) is bit 6 of byte 1.
            int byteIdx = i / 8;
            // A short record leaves the rest of dest as it was.
            if (offset + byteIdx >= src.length)
                break;

            int bitIdx = 7 - (i % 8);
            // The sign extension of the byte shift never reaches bit 0, because bitIdx is at most
            // 7.
            boolean bit = ((src[offset + byteIdx] >> bitIdx) & 1) == 1;

            if (!isTriplePlane) {
                dest[i] = (byte) (bit ? 1 : 0);
            } else {
                if (overlay == 0) {
                    dest[i] = (byte) (bit ? plane : 0);
                } else {
                    if (bit)
                        dest[i] |= (byte) plane;
                    else
                        dest[i] &= (byte) ~plane;
                }
            }
        }
    }
}
