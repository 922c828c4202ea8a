package haus.nightmare.lib3270j.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.j3270.ui.TerminalPanel;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Host graphics as a session receives them: Load PS and a write in that set, GOCA drawing
 * orders, and graphic input sent back with an AID.
 */
class HostGraphicsTest {

    private static final int PINK = GocaConstants.GOCA_COLORS[3];

    @Test
    void hostLoadsSymbolsDrawsAndReadsGraphicInput() {
        List<byte[]> sent = new ArrayList<>();
        // The client never connects. Records go straight to the data stream processor, and
        // everything it sends is collected in sent.
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", 23, TerminalModel.IBM_3279_2));
        client.getInputProcessor().setOutputSender(sent::add);

        // WSF Load PS: format 1, set 0x40 (RWS 2), from code 0x41; one glyph with column 0 of
        // row 0 and columns 1-8 of row 3 set.
        record(client, new int[] {0xF3, 0, 7 + 18, 0x06, 0x01, 0x40, 0x41, 0x02,
                0x80, 0, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Erase/Write restoring the keyboard: SA character set 0x40, then code 0x41 at address 0.
        record(client, new int[] {0xF5, 0xC2, 0x11, 0x40, 0x40, 0x28, 0x43, 0x40, 0x41});

        ExtendedAttribute cell = client.getScreenBuffer().getCell(0);
        ProgramSymbolSet.SymbolSlot symbol =
                client.getProgramSymbolManager().getSymbol(cell.cs & 0xFF, cell.ec & 0xFF);
        assertNotNull(symbol, "the cell's set and code find the loaded symbol");
        // One byte per pixel, row by row, 9 wide: bits[3 * 9 + 8] is row 3, column 8. The nine set
        // pixels are row 0 column 0 plus row 3 columns 1-8.
        byte[] bits = symbol.getPixelData();
        assertEquals(9, count(bits));
        assertEquals(1, bits[0]);
        assertEquals(1, bits[3 * 9 + 8]);

        // WSF Object Data (0x0F0F, partition 0, flags 0): colour pink, filled box (0,0)-(40,40).
        record(client, new int[] {0xF3, 0, 34, 0x0F, 0x0F, 0, 0,
                0x0A, 0x03, 0x68, 0x00,
                0xC1, 20, 0, 0, 0, 0, 0, 40, 0, 0, 0, 40, 0, 40, 0, 0, 0, 40, 0, 0, 0, 0,
                0x60, 0x00});
        GraphicsPlane plane = client.getGraphicsPlane();
        // Pixel (380,170) is GOCA (20,21), inside the box; (420,170) is GOCA x 60, outside it.
        assertEquals(PINK, plane.getPixel(380, 170), "inside the box");
        assertEquals(0, plane.getPixel(420, 170));

        // The window shows the plane under the text grid.
        TerminalPanel panel = new TerminalPanel();
        panel.setClient(client);
        panel.setSize(panel.getPreferredSize());
        BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        panel.paint(shot.getGraphics());
        panel.dispose();
        long pinkPixels = Arrays.stream(shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth()))
                .filter(p -> p == PINK).count();
        // The threshold needs only part of the box's 1600 plane pixels, whatever the panel's
        // scale.
        assertTrue(pinkPixels > 1000, "box painted: " + pinkPixels);

        // WSF Object Control: graphic cursor to (100,-50), attached; Enter then carries the
        // graphic input field after the 0x88 AID, before the Read Modified data.
        record(client, new int[] {0xF3, 0, 14, 0x0F, 0x11, 0, 0, 0x31, 4, 0, 100, 0xFF, 0xCE, 0x08, 0});
        client.sendEnter();
        byte[] in = sent.get(sent.size() - 1);
        // Only the first 16 bytes are compared. The cursor appears again as 0x0064 and 0xFFCE
        // after the 0x7D ENTER.
        assertArrayEquals(new byte[] {(byte) 0x88, 0, 14, 0x0F, (byte) 0x83, 0, 0x7D, 0, 100, (byte) 0xFF, (byte) 0xCE,
                0, 0, 0, 0, 0x7D}, Arrays.copyOf(in, 16));
    }

    private static void record(Telnet3270Client client, int[] bytes) {
        byte[] record = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            record[i] = (byte) bytes[i];
        }
        client.getDataStreamProcessor().processRecord(record, 0, record.length, false);
    }

    private static int count(byte[] bits) {
        int n = 0;
        for (byte b : bits) {
            // The sum counts set pixels only while every entry is 0 or 1, as the checks above
            // expect.
            n += b;
        }
        return n;
    }
}
