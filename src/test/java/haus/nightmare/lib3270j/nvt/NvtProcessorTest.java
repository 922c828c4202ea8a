/*
 * Drives a Telnet3270Client against a ScriptedHost that negotiates only plain Telnet options,
 * which puts the client in NVT mode. The host's ANSI output must land in the screen buffer with
 * position, colour and cursor, and typed text and keys must go back as raw bytes. With TN3270E
 * disabled, the client refuses option 40 (TN3270E) and accepts the host's WILL ECHO (1) and WILL
 * SUPPRESS-GO-AHEAD (3).
 */
package haus.nightmare.lib3270j.nvt;

import static haus.nightmare.lib3270j.TestWait.await;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.DO;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.IAC;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.WILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.ScriptedHost;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** An NVT session: a host that offers no 3270 options and draws with ANSI sequences. */
class NvtProcessorTest {

    @Test
    void ansiHostDrawsIntoTheScreenAndKeysGoBackAsText() throws Exception {
        try (ScriptedHost host = new ScriptedHost()) {
            ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2);
            config.setTn3270eEnabled(false);
            Telnet3270Client client = new Telnet3270Client(config);
            // The client connects first and the host then accepts; every negotiation reply is read
            // back in the order it was sent.
            client.connect();
            host.accept();
            host.send(IAC, DO, 40, IAC, WILL, 1, IAC, WILL, 3);
            assertEquals("WONT 40", host.next());
            assertEquals("DO 1", host.next());
            assertEquals("DO 3", host.next());

            // ESC[5;10H is 1-based, so "RED" starts at 80 * 4 + 9 = 329. CR LF then moves to row 6
            // column 1 (address 400), and "next" leaves the cursor at 404.
            host.send("\u001b[2J\u001b[Hlogin: \u001b[5;10H\u001b[1;31mRED\u001b[0m\r\nnext");
            ScreenBuffer screen = client.getScreenBuffer();
            await("the text and the cursor after it", () -> screen.getString(80 * 5, 4).equals("next")
                    && screen.getCursorAddress() == 80 * 5 + 4);
            assertEquals(ConnectionState.CONNECTED_NVT, client.getConnectionState());
            assertEquals("login: ", screen.getString(0, 7));
            assertEquals("RED", screen.getString(80 * 4 + 9, 3));
            assertEquals((byte) 0xF2, screen.getCell(80 * 4 + 9).fg, "SGR 31 is red");

            // Typed text goes straight to the socket as bytes, with no 3270 fields or AID
            // involved.
            client.typeString("ab");
            assertEquals("ab", host.read(2));
            // In normal cursor mode, the up arrow sends the 3-byte CSI sequence ESC [ A.
            assertTrue(client.sendNVTKey(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, false, false, false));
            assertEquals("\u001b[A", host.read(3));
            // Application cursor keys (DECCKM) change what the arrows send.
            host.send("\u001b[?1h");
            // This is polled because the host bytes are processed asynchronously; once DECCKM is
            // set, the arrow maps to SS3 form ESC O A.
            await("application cursor keys", () -> "\u001bOA".equals(
                    client.getNvtProcessor().mapKey(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, false, false, false)));
            // In NVT mode, Enter is sent as CR LF.
            client.sendKeys("[enter]");
            assertEquals("\r\n", host.read(2));
            client.disconnect();
        }
    }
}
