/*
 * Feeds GOCA order bytes to GocaDecoder, which draws onto a GraphicsPlane, then checks single
 * pixels against the expected colours. The second test first loads a program symbol through
 * ProgramSymbolManager. It reads the symbol's size back, then hands that manager to a decoder so
 * that GOCA text in the symbol's character set is drawn from its bits.
 */
package haus.nightmare.lib3270j.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GocaDecoderTest {

    /**
     * The indices match the colour operand bytes 0x02 and 0x06 in the order stream below.
     */
    private static final int RED = GocaConstants.GOCA_COLORS[2];
    private static final int YELLOW = GocaConstants.GOCA_COLORS[6];

    @Test
    void lineAndFilledBoxSetTheirPixels() {
        // Eighty columns of nine pixels and 24 rows of sixteen give the 720×384 canvas.
        GraphicsPlane plane = new GraphicsPlane(80, 24);
        byte[] orders = {
                0x0A, 0x02,                                      // colour red
                (byte) 0xC1, 8, (byte) 0xFF, (byte) 0x9C, 0, 0, 0, 100, 0, 0, // line (-100,0)-(100,0)
                0x11, 0x01, (byte) 0x80,                         // fractional line width 1.5
                0x0A, 0x06,                                      // colour yellow
                0x68, 0x00,                                      // begin area, no boundary
                (byte) 0xC1, 20, 0, 0, 0, 50, 0, 40, 0, 50,       // box (0,50)-(40,90)
                0, 40, 0, 90, 0, 0, 0, 90, 0, 0, 0, 50,
                0x60, 0x00,                                      // end area
        };
        new GocaDecoder(plane).decodeGoca(orders, 0, orders.length);

        // 720x384 canvas: GOCA (0,0) is pixel (360,191), y grows upwards.
        assertTrue(plane.hasContent());
        // GOCA x −100 and +100 map to pixels 360 − 100 = 260 and 360 + 100 = 460, one pixel per
        // unit.
        assertEquals(RED, plane.getPixel(260, 191));
        assertEquals(RED, plane.getPixel(360, 191));
        assertEquals(RED, plane.getPixel(460, 191));
        // The empty pixels just past x 260 and on the row above show that the line covers exactly
        // one pixel row and ends at its endpoint.
        assertEquals(0, plane.getPixel(259, 191));
        assertEquals(0, plane.getPixel(360, 190));
        // The box spans pixels x 360..399, y 101..140 (pixel centres inside the edges).
        assertEquals(YELLOW, plane.getPixel(360, 101));
        assertEquals(YELLOW, plane.getPixel(380, 120));
        assertEquals(YELLOW, plane.getPixel(399, 140));
        assertEquals(0, plane.getPixel(400, 120));
        assertEquals(0, plane.getPixel(380, 141));
        assertEquals(0, plane.getPixel(380, 100));
    }

    @Test
    void loadedSymbolGivesBackItsBitsAndDrawsThemAsText() {
        // LOADPS format 1, character set 0x42, first code point 0x41, single-plane RWS 2.
        byte[] loadps = new byte[4 + 18];
        loadps[0] = 0x01;
        loadps[1] = 0x42;
        loadps[2] = 0x41;
        loadps[3] = 0x02;
        loadps[4] = (byte) 0x80;      // column 0: row 0
        loadps[5] = 0x01;             //           row 15
        loadps[4 + 2 + 3] = (byte) 0xFF; // row 3: columns 1-8
        ProgramSymbolManager manager = new ProgramSymbolManager();
        manager.loadps(loadps);

        ProgramSymbolSet.SymbolSlot slot = manager.getSymbol(0x42, 0x41);
        assertNotNull(slot);
        assertEquals(9, slot.getWidth());
        assertEquals(16, slot.getHeight());

        // GOCA text in that character set draws the symbol with its top left at (360,175).
        GraphicsPlane plane = new GraphicsPlane();
        GocaDecoder decoder = new GocaDecoder(plane);
        decoder.setProgramSymbolManager(manager);
        byte[] orders = {0x38, 0x42, (byte) 0xC3, 5, 0, 0, 0, 0, 0x41};
        decoder.decodeGoca(orders, 0, orders.length);
        int fg = GocaConstants.GOCA_COLORS[0];
        // Column 0, rows 0 and 15, land at (360,175) and (360,190). Row 3, column 8, lands at
        // (368,178).
        assertEquals(fg, plane.getPixel(360, 175));
        assertEquals(fg, plane.getPixel(360, 190));
        assertEquals(fg, plane.getPixel(368, 178));
        // Pixel (361,175) is column 1, row 0, which is unset, and pixel (360,178) is column 0, row
        // 3, which is also unset.
        assertEquals(0, plane.getPixel(361, 175));
        assertEquals(0, plane.getPixel(360, 178));
    }
}
