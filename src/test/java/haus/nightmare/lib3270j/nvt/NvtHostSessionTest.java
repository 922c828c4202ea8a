package haus.nightmare.lib3270j.nvt;

import static haus.nightmare.j3270.ui.SwingTestSupport.onEdt;
import static haus.nightmare.lib3270j.TestWait.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import haus.nightmare.j3270.ui.TerminalPanel;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tn3270host.Tn3270Host;

/** An NVT session with the stand-in's NVT host, and the ANSI rules that host's output rests on. */
class NvtHostSessionTest {

    private static String row(ScreenBuffer screen, int r) {
        return screen.getString(r * 80, 80);
    }

    @Test
    void nvtHostDrawsAnswersLinesNamesKeysAndSetsTheTitle() throws Exception {
        Tn3270Host host = new Tn3270Host(0);
        host.setNvt(true);
        host.start();
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2));
        AtomicReference<String> title = new AtomicReference<>();
        client.addNvtTitleListener(title::set);
        try {
            assertTrue(client.connect(10000));
            ScreenBuffer screen = client.getScreenBuffer();
            // The status line is written with the cursor saved and put back after the prompt.
            await("the status line", () -> row(screen, 23).contains("Terminal type: IBM-3279-2-E")
                    && screen.getString(screen.getCursorAddress() - 5, 5).equals("nvt> "));
            assertEquals(ConnectionState.CONNECTED_NVT, client.getConnectionState());
            assertTrue(row(screen, 0).startsWith(" NVT STAND-IN HOST   80 x 24"), row(screen, 0));
            assertEquals("NVT stand-in host", title.get());

            client.typeString("title Hello");
            client.sendKeys("[enter]");
            await("the new title", () -> "Hello".equals(title.get()));
            client.typeString("abc");
            client.sendKeys("[enter]");
            await("the answer", () -> screen.getString(0, 24 * 80).contains("reversed: cba"));
            assertTrue(client.sendNVTKey(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, false, false, false));
            await("the key named", () -> row(screen, 23).contains("Key: F5   sent as ESC [15~"));

            // Ctrl+H on the window's panel, its key press and the typed event after it: one backspace.
            assumeFalse(GraphicsEnvironment.isHeadless(), "the panel needs a display: run under xvfb-run");
            TerminalPanel panel = onEdt(() -> {
                TerminalPanel p = new TerminalPanel();
                p.setClient(client);
                JFrame frame = new JFrame();
                frame.add(p);
                frame.pack();
                frame.setVisible(true); // the focus manager hands key events only to a showing panel
                return p;
            });
            onEdt(() -> {
                client.typeString("abc");
                for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED}) {
                    panel.dispatchEvent(new KeyEvent(panel, id, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK,
                            id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.VK_H, '\b'));
                }
                client.sendKeys("[enter]");
                SwingUtilities.getWindowAncestor(panel).dispose();
                return null;
            });
            await("the line with one character taken off", () -> screen.getString(0, 24 * 80).contains("You typed \"ab\""));
        } finally {
            client.disconnect();
            host.close();
        }
    }

    @Test
    void scrollRegionSaveRestoreEraseReverseAndTitleSequences() {
        ScreenBuffer screen = new ScreenBuffer();
        NvtProcessor nvt = new NvtProcessor(screen, null);
        AtomicReference<String> title = new AtomicReference<>();
        nvt.addTitleListener(title::set);
        String text = "top\u001b[3;5r\u001b[5;1Hlast\r\nmore"      // region rows 3-5: LF on row 5 scrolls it
                + "\u001b7\u001b[24;1Hstatus\u001b[24;3H\u001b[1K\u001b8!"  // save, write, erase to start, restore
                + "\u001b[10;1H\u001b[7mrev\u001b[0m"                      // reverse video
                + "\u001b]0;My title\u0007";
        nvt.processNVTData(text.getBytes(), 0, text.length());

        assertEquals("top", screen.getString(0, 3), "row 1 is outside the region and stays");
        assertEquals("last", screen.getString(3 * 80, 4), "row 5 scrolled up to row 4");
        assertEquals("more!", screen.getString(4 * 80, 5), "text goes on where the cursor was saved");
        assertEquals("   tus", screen.getString(23 * 80, 6));
        assertTrue(screen.getCell(9 * 80).gr != 0, "SGR 7 marks the cell");
        assertEquals(0, screen.getCell(9 * 80 + 3).gr);
        assertEquals("My title", title.get());
    }
}
