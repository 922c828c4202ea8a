package haus.nightmare.lib3270j.graphics;

/**
 * Constants shared by the GOCA decoder, the graphics plane, programmed symbols and the query
 * replies: the colour table.
 */
public final class GocaConstants {

    /**
     * The 16 GOCA colours as opaque ARGB, in 3270 colour order: 0 drawing default, 1 blue,
     * 2 red, 3 pink, 4 green, 5 turquoise, 6 yellow, 7 neutral (white), 8 background (black),
     * 9 dark blue, 10 orange, 11 purple, 12 dark green, 13 dark turquoise, 14 mustard, 15 grey.
     *
     * <p>Entry 0 is the colour drawing starts with, so it is green, the 3270 default for
     * normal data, rather than the black of the background. Every entry keeps alpha 0xFF: the
     * decoder treats alpha 0 as "nothing drawn", and the Graphic Color query reply sends the low
     * 24 bits to the host.
     */
    public static final int[] GOCA_COLORS = {
            0xFF00FF00, // 0 default
            0xFF7890F0, // 1 blue
            0xFFFF0000, // 2 red
            0xFFFF00FF, // 3 pink
            0xFF00FF00, // 4 green
            0xFF00FFFF, // 5 turquoise
            0xFFFFFF00, // 6 yellow
            0xFFFFFFFF, // 7 neutral
            0xFF000000, // 8 background
            0xFF000080, // 9 dark blue
            0xFFFFA200, // 10 orange
            0xFF800080, // 11 purple
            0xFF008000, // 12 dark green
            0xFF008080, // 13 dark turquoise
            0xFFA0A000, // 14 mustard
            0xFFC0C0C0, // 15 grey
    };

    /**
     * Holds only constants and a static lookup, so no instances are made.
     */
    private GocaConstants() {
    }

    /**
     * The ARGB colour for a GOCA colour index byte.
     *
     * <p>0xFF means "default" and gives entry 0. Other values use their low four bits, so the
     * 3270 colour attribute values 0xF0 to 0xFE reach the same colours as 0x00 to 0x0E.
     *
     * @param index a colour index, 0 to 255
     * @return the opaque ARGB colour
     */
    public static int getGocaColorArgb(int index) {
        // Only the low byte is tested, so any index whose low byte is 0xFF gives the default
        // colour, entry 0.
        if ((index & 0xFF) == 0xFF) {
            return GOCA_COLORS[0];
        }
        // The low nibble picks the entry: 0xF2 and 0x02 both give red, and 0x1F gives grey.
        return GOCA_COLORS[index & 0x0F];
    }
}
