/*
 * Decodes a hand-built GOCA byte stream onto an 80x24 GraphicsPlane and checks pixels at GOCA
 * coordinates through mapX and mapY, then feeds object-control orders to the same decoder. The
 * area, marker and text orders are checked by their colours and drawn pixels. The cursor orders
 * are checked by the decoder's and the plane's cursor state, and the final erase by the plane
 * having no content.
 */
package haus.nightmare.lib3270j.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The GOCA orders the stand-in host's drawing uses, beyond those of {@link GocaDecoderTest}. */
class GocaOrdersTest {

    @Test
    void areaWithBoundaryMarkerTextCursorAndErase() {
        GraphicsPlane plane = new GraphicsPlane(80, 24);
        GocaDecoder decoder = new GocaDecoder(plane);
        byte[] drawing = {
                0x0A, 0x05, 0x68, 0x40,                          // turquoise, begin area with boundary
                (byte) 0xC1, 16, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, // triangle (0,0)(40,0)(0,40)
                0x60, 0x00,                                      // end area
                0x07, 0x02, (byte) 0xC2, 4, (byte) 0xFF, (byte) 0x9C, 0, 0, // red marker at (-100,0)
                (byte) 0xC3, 5, 0, 100, 0, 0, (byte) 0xC8,       // text "H" at (100,0)
        };
        decoder.decodeGoca(drawing, 0, drawing.length);
        // (10,10) lies inside the triangle because 10 + 10 is under 40, while (30,30) sums to 60,
        // is past its long edge and keeps pixel value 0.
        assertEquals(GocaConstants.GOCA_COLORS[5], plane.getPixel(plane.mapX(10), plane.mapY(10)));
        assertEquals(0, plane.getPixel(plane.mapX(30), plane.mapY(30)), "outside the triangle");
        assertEquals(GocaConstants.GOCA_COLORS[2], plane.getPixel(plane.mapX(-100), plane.mapY(0)));
        int textPixels = 0;
        // The row range runs from mapY(16) up to mapY(0), so plane rows grow as GOCA y falls. The
        // box is 9 columns wide from x 100 and 17 rows tall, and more than five lit pixels shows a
        // glyph was drawn.
        for (int y = plane.mapY(16); y <= plane.mapY(0); y++) {
            for (int x = plane.mapX(100); x < plane.mapX(109); x++) {
                textPixels += plane.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue(textPixels > 5, "the text cell is drawn: " + textPixels);

        // Object control: cursor to (-20,30) and attach it; then detach; then erase the picture.
        byte[] attach = {0x31, 4, (byte) 0xFF, (byte) 0xEC, 0, 30, 0x08, 0x00};
        decoder.processProcedureOrders(attach, 0, attach.length);
        assertTrue(decoder.isGraphicsCursorActive() && plane.isGraphicCursorAttached());
        assertEquals(-20, plane.getGraphicCursorX());
        // X is read from the plane and Y from the decoder, so both objects must hold the same
        // cursor position.
        assertEquals(30, decoder.getGraphicCursorY());
        byte[] detachAndErase = {0x09, 0x00, 0x0A, 0x00};
        decoder.processProcedureOrders(detachAndErase, 0, detachAndErase.length);
        assertFalse(decoder.isGraphicsCursorActive() || plane.isGraphicCursorAttached());
        assertFalse(plane.hasContent());
    }
}
