/*
 * Runs a whole session against a Tn3270Host on a fresh port for each test, once with TN3270E
 * enabled in the config and once with it disabled. Each run checks which ConnectionState the
 * negotiation ends in. runSession logs on, sends text with Enter, clears the screen and sends PF3,
 * waiting between steps from the test thread through TestWait.await.
 */
package haus.nightmare.lib3270j;

import static haus.nightmare.lib3270j.TestWait.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ecl.ECLPS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import tn3270host.Tn3270Host;

/** A whole host session through the client, against the stand-in host. */
class Telnet3270ClientSessionTest {

    private Tn3270Host host;

    @BeforeEach
    void startHost() throws Exception {
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stopHost() {
        host.close();
    }

    /**
     * Reads the whole buffer at its own rows and columns, not at a fixed 24x80.
     */
    private static String screen(Telnet3270Client client) {
        ECLPS ps = client.getPS();
        return ps.getString(0, client.getScreenBuffer().getRows() * client.getScreenBuffer().getCols());
    }

    private void runSession(boolean tn3270e, ConnectionState expected) throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setTn3270eEnabled(tn3270e);
        Telnet3270Client client = new Telnet3270Client(config);
        assertTrue(client.connect(10000));
        await("the logon screen", () -> screen(client).contains("Command ===>")
                && !client.getInputProcessor().isKeyboardLocked());
        assertEquals(expected, client.getConnectionState());

        client.typeString("hello host");
        client.sendEnter();
        await("the answer to Enter", () -> screen(client).contains("You typed: hello host"));

        // Each key waits for the keyboard to unlock first, so it goes out only after the answer to
        // the previous key has unlocked it.
        await("the keyboard", () -> !client.getInputProcessor().isKeyboardLocked());
        client.sendClear();
        await("the cleared screen", () -> !screen(client).contains("Command ===>"));

        await("the keyboard", () -> !client.getInputProcessor().isKeyboardLocked());
        client.sendPF(3);
        // PF3 makes the host end the session; disconnect is still called after the client sees the
        // drop, and the state must then report not connected.
        await("the host's logoff", () -> !client.isConnected());
        client.disconnect();
        assertFalse(client.getConnectionState().isConnected());
    }

    @Test
    void tn3270eSessionShowsTypesAndAnswers() throws Exception {
        runSession(true, ConnectionState.CONNECTED_TN3270E);
    }

    @Test
    void plainTn3270WhenTn3270eIsRefused() throws Exception {
        runSession(false, ConnectionState.CONNECTED_3270);
    }
}
