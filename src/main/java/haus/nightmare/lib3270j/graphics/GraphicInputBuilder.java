package haus.nightmare.lib3270j.graphics;

/**
 * Builds the inbound structured field that carries graphic input: where the graphic cursor
 * (or the mouse) is in GOCA units when an AID key is pressed or the mouse clicks.
 *
 * <p>The caller sends it after the structured-field AID (0x88) and before the Read Modified
 * data. The field is laid out as follows (all numbers big-endian):
 * <pre>
 *  0-1   length of the whole field, these two bytes included (14)
 *  2-3   structured field id 0x0F 0x83 (graphic input)
 *  4     flags: 0x80 input came from the mouse, 0x40 shift held, 0x20 control held
 *  5     the AID of the key, or for mouse input the button (1 left, 2 right)
 *  6-7   GOCA x, signed
 *  8-9   GOCA y, signed
 *  10-11 text cursor row, 0-based
 *  12-13 text cursor column, 0-based
 * </pre>
 */
public final class GraphicInputBuilder {

    /** First byte of the structured field id. */
    public static final int SF_ID_HIGH = 0x0F;

    /** Second byte of the structured field id. */
    public static final int SF_ID_LOW = 0x83;

    /** Flag: the input came from the mouse, and the code byte is a button. */
    public static final int FLAG_MOUSE = 0x80;

    /** Flag: shift was held. */
    public static final int FLAG_SHIFT = 0x40;

    /** Flag: control was held. */
    public static final int FLAG_CTRL = 0x20;

    /** Length in bytes of every graphic input field. */
    public static final int FIELD_LENGTH = 14;

    private GraphicInputBuilder() {
    }

    /**
     * Builds one complete graphic input structured field.
     *
     * @param gocaX graphic cursor x in GOCA units (kept to 16 bits)
     * @param gocaY graphic cursor y in GOCA units (kept to 16 bits)
     * @param cursorRow row of the text cursor, 0-based
     * @param cursorCol column of the text cursor, 0-based
     * @param aidOrButton the AID byte for key input, the mouse button for mouse input
     * @param isMouse whether the input came from the mouse
     * @param shift whether shift was held
     * @param ctrl whether control was held
     * @return the field, length bytes included
     */
    public static byte[] buildGraphicInput(int gocaX, int gocaY, int cursorRow, int cursorCol,
                                           int aidOrButton, boolean isMouse, boolean shift,
                                           boolean ctrl) {
        byte[] sf = new byte[FIELD_LENGTH];
        // The length counts its own two bytes, so 14 is written as 0x00 0x0E.
        put16(sf, 0, FIELD_LENGTH);
        sf[2] = (byte) SF_ID_HIGH;
        sf[3] = (byte) SF_ID_LOW;
        int flags = (isMouse ? FLAG_MOUSE : 0) | (shift ? FLAG_SHIFT : 0) | (ctrl ? FLAG_CTRL : 0);
        sf[4] = (byte) flags;
        // Only the low 8 bits are sent, so a value such as 0x17D goes out as 0x7D.
        sf[5] = (byte) aidOrButton;
        // put16 keeps the low 16 bits in two's complement, so -1 goes out as 0xFF 0xFF and a value
        // beyond ±32767 wraps instead of failing.
        put16(sf, 6, gocaX);
        put16(sf, 8, gocaY);
        // A negative row or column is sent as 0, since these two fields are 0-based positions.
        put16(sf, 10, Math.max(0, cursorRow));
        put16(sf, 12, Math.max(0, cursorCol));
        return sf;
    }

    /**
     * High byte first: 0x1234 at offset 6 gives b[6] = 0x12 and b[7] = 0x34. Bits above 16 are
     * dropped.
     */
    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }
}
