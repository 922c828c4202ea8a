package haus.nightmare.lib3270j.protocol;

/**
 * Rules of the 3270 data stream shared by the screen, the input side and the host-access API:
 * the field attribute bits and buffer address encoding.
 */
public final class DS3270Constants {

    /** Field attribute bit: the field is protected. */
    public static final int FA_PROTECT = 0x20;
    /** Field attribute bit: numeric only. */
    public static final int FA_NUMERIC = 0x10;
    /** Field attribute bits: display and light-pen detection. */
    public static final int FA_INTENSITY = 0x0C;
    /** Field attribute bit: modified data tag. */
    public static final int FA_MODIFY = 0x01;

    /**
     * The 6-bit code table of 12-bit buffer addresses: each 6-bit half is sent as a graphic
     * EBCDIC byte.
     */
    private static final byte[] CODE_TABLE = {
        (byte) 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
        (byte) 0xC8, (byte) 0xC9, (byte) 0x4A, (byte) 0x4B, (byte) 0x4C, (byte) 0x4D, (byte) 0x4E, (byte) 0x4F,
        (byte) 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
        (byte) 0xD8, (byte) 0xD9, (byte) 0x5A, (byte) 0x5B, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x5F,
        (byte) 0x60, (byte) 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7,
        (byte) 0xE8, (byte) 0xE9, (byte) 0x6A, (byte) 0x6B, (byte) 0x6C, (byte) 0x6D, (byte) 0x6E, (byte) 0x6F,
        (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
        (byte) 0xF8, (byte) 0xF9, (byte) 0x7A, (byte) 0x7B, (byte) 0x7C, (byte) 0x7D, (byte) 0x7E, (byte) 0x7F
    };

    /**
     * Static rules only; never instantiated.
     */
    private DS3270Constants() {
    }

    /** True when the field is protected. */
    public static boolean faIsProtected(int fa) {
        return (fa & FA_PROTECT) != 0;
    }

    /** True when the field takes digits only. */
    public static boolean faIsNumeric(int fa) {
        return (fa & FA_NUMERIC) != 0;
    }

    /** True when protected and numeric together: the cursor skips the field. */
    public static boolean faIsSkip(int fa) {
        // Both bits must be set; either one alone is not a skip.
        return (fa & (FA_PROTECT | FA_NUMERIC)) == (FA_PROTECT | FA_NUMERIC);
    }

    /** True when the modified data tag is set. */
    public static boolean faIsModified(int fa) {
        return (fa & FA_MODIFY) != 0;
    }

    /** True when the field is intensified (and detectable). */
    public static boolean faIsHigh(int fa) {
        // Display bits 10 only; 11 means not displayed, not high.
        return (fa & FA_INTENSITY) == 0x08;
    }

    /** True when the field is not displayed. */
    public static boolean faIsZero(int fa) {
        // Both display bits set (11) hides the field.
        return (fa & FA_INTENSITY) == FA_INTENSITY;
    }

    /** True when the field is light-pen detectable (display bits 01 or 10). */
    public static boolean faIsSelectable(int fa) {
        int d = fa & FA_INTENSITY;
        return d == 0x04 || d == 0x08;
    }

    /**
     * Decodes a buffer address: the 14-bit binary form when the top two bits of the first byte
     * are zero, else the 12-bit code-table form (6 bits from each byte).
     */
    public static int decodeAddress(int b1, int b2) {
        // Example: bytes 0x01 and 0x2C give the binary address 1 * 256 + 44 = 300.
        if ((b1 & 0xC0) == 0) {
            return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        }
        // Only the low 6 bits of each byte count. Example: low bits 4 and 44 give 4 * 64 + 44 =
        // 300.
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    /**
     * Encodes a buffer address: the 12-bit code-table form for buffers of at most 4096 cells, the
     * 14-bit binary form for larger ones.
     */
    public static byte[] encodeAddress(int addr, int rows, int cols) {
        // Twelve bits reach only 4096 cells (addresses 0 to 4095), so larger buffers need the
        // 14-bit form. Address bits beyond the chosen form are masked off.
        if (rows * cols > 4096) {
            // The top two bits of the first byte stay zero, which is how decodeAddress tells this
            // form apart.
            return new byte[] {(byte) ((addr >> 8) & 0x3F), (byte) (addr & 0xFF)};
        }
        // Example: address 300 becomes table entries 4 and 44, since 300 = 4 * 64 + 44.
        return new byte[] {CODE_TABLE[(addr >> 6) & 0x3F], CODE_TABLE[addr & 0x3F]};
    }
}
