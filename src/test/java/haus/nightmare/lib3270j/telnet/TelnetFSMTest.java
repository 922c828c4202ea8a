/*
 * Checks the replies a Telnet3270Client sends while it negotiates with a ScriptedHost over a
 * loopback socket. host.send, host.sub and host.record push bytes to the client. host.next()
 * returns the client's next reply as text, read in order, so each assertion also fixes the order
 * of the client's answers. tn() and write() build the TN3270E records and 3270 writes.
 */
package haus.nightmare.lib3270j.telnet;

import static haus.nightmare.lib3270j.TestWait.await;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.DO;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.IAC;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.WILL;
import static haus.nightmare.lib3270j.telnet.ScriptedHost.WONT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.datastream.HostRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Negotiation rules of the telnet state machine, driven by a scripted host over a real
 * connection: what the client answers to each thing the host sends.
 */
class TelnetFSMTest {

    /**
     * Set fresh before each test; client stays null until a test connects, so stop() checks it
     * first.
     */
    private ScriptedHost host;
    private Telnet3270Client client;

    @BeforeEach
    void startHost() throws Exception {
        host = new ScriptedHost();
    }

    @AfterEach
    void stop() throws Exception {
        if (client != null) {
            client.disconnect();
        }
        host.close();
    }

    private void connect(TerminalModel model, String lu) throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.port(), model);
        config.setLuName(lu);
        client = new Telnet3270Client(config);
        client.connect();
        // The host accepts only after client.connect() has returned.
        host.accept();
    }

    @Test
    void deviceTypeRejectsTryTheNextLuThenTheNextTypeThenPlainTn3270() throws Exception {
        connect(TerminalModel.IBM_3279_2, "LU1,LU2");
        host.send(IAC, DO, 40);
        assertEquals("WILL 40", host.next());
        host.sub(40, 8, 2);

        // Each request is "SB 40 2 7 TYPE[@LU] 1 LU"; every one is refused.
        List<String[]> asked = new ArrayList<>();
        String item = host.next();
        // The cap of 20 ends the loop if the client never gives up. "SB 40 2 7 IBM-3279-2-E 1 LU1"
        // splits into w[4] = IBM-3279-2-E and w[6] = LU1; any "@LU" on the type is cut off, and a
        // request with no LU records null.
        while (item.startsWith("SB 40 2 7 ") && asked.size() < 20) {
            String[] w = item.split(" ");
            asked.add(new String[] {w[4].split("@")[0], w.length > 6 ? w[6] : null});
            // Only the first refusal gives reason 1; the assertions show that 1 moves the client
            // to LU2 under the same type, and 4 drops the -E type.
            host.sub(40, 2, 6, 5, asked.size() == 1 ? 1 : 4);
            item = host.next();
        }
        assertEquals("WONT 40", item, "TN3270E given up");
        assertEquals(List.of("IBM-3279-2-E", "LU1"), List.of(asked.get(0)));
        assertEquals(List.of("IBM-3279-2-E", "LU2"), List.of(asked.get(1)), "LU in use: the next LU");
        assertEquals(List.of("IBM-3279-2", "LU2"), List.of(asked.get(2)), "type refused: the next type");

        // Plain TN3270 follows: 24 is agreed and sub-negotiation 1 is answered with 0 and a type
        // name; then 25 and 0 are agreed both ways, in the order the host sent them.
        host.send(IAC, DO, 24);
        assertEquals("WILL 24", host.next());
        host.sub(24, 1);
        assertTrue(host.next().startsWith("SB 24 0 IBM-"));
        host.send(IAC, DO, 25, IAC, WILL, 25, IAC, DO, 0, IAC, WILL, 0);
        assertEquals("WILL 25", host.next());
        assertEquals("DO 25", host.next());
        assertEquals("WILL 0", host.next());
        assertEquals("DO 0", host.next());
        await("plain TN3270", () -> client.getConnectionState() == ConnectionState.CONNECTED_3270);

        host.record(write(0xF5, 0x02).sba(0).b(0x1D, 0x60).text("READY").bytes());
        await("the screen", () -> client.getScreenBuffer().getString(1, 5).equals("READY"));

        // Plain TN3270 has no telnet ATTN or SYSREQ of its own.
        client.getInputProcessor().processAttn();
        assertEquals("REC 6c", host.next(), "ATTN: PA1");
        assertEquals("IAC 243", host.next(), "then BREAK");
        client.getInputProcessor().processSysReq();
        // 40 40 is address 0 in the 12-bit coding.
        assertEquals("REC f0 40 40", host.next(), "SYSREQ: its AID with the cursor");
        assertFalse(client.getInputProcessor().isKeyboardLocked());
    }

    @Test
    void aTypeWithItsLuAsksForTheLuAfterConnect() throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3278_2);
        // The LU rides on the terminal name after "@" without setLuName; the request names the
        // type and LU7 separately.
        config.setTerminalName("IBM-3278-2@LU7");
        client = new Telnet3270Client(config);
        client.connect();
        host.accept();
        host.send(IAC, DO, 40);
        assertEquals("WILL 40", host.next());
        host.sub(40, 8, 2);
        assertEquals("SB 40 2 7 IBM-3278-2 1 LU7", host.next());
    }

    @Test
    void terminalTypeHeldForTn3270eIsOfferedOnceTheHostWithdrawsIt() throws Exception {
        connect(TerminalModel.IBM_3279_2, null);
        host.send(IAC, WILL, 40);
        // DO 24 gets no answer while 40 is agreed; only after WONT 40 is acknowledged with DONT 40
        // does the held WILL 24 go out.
        assertEquals("DO 40", host.next());
        host.send(IAC, DO, 24);
        host.send(IAC, WONT, 40);
        assertEquals("DONT 40", host.next());
        assertEquals("WILL 24", host.next());
    }

    @Test
    void functionsBindResponsesAndContentionResolution() throws Exception {
        connect(TerminalModel.IBM_3279_4, null);
        host.send(IAC, DO, 40);
        assertEquals("WILL 40", host.next());
        host.sub(40, 8, 2);
        assertEquals("SB 40 2 7 IBM-3279-4-E", host.next());
        // After 1 comes the LU the client is connected to, which getConnectedLu returns below.
        host.sub(40, 2, 4, "IBM-3279-4-E", 1, "TERM0001");
        assertEquals("SB 40 3 7 0 1 2 4 5 6", host.next());
        // The host counter-proposes a subset; the client confirms it.
        host.sub(40, 3, 7, 0, 2, 4, 5);
        // The client repeats the host's list 0 2 4 5, with 4 where the host sent 7.
        assertEquals("SB 40 3 4 0 2 4 5", host.next());
        await("unbound", () -> client.getConnectionState() == ConnectionState.CONNECTED_UNBOUND);
        assertEquals("TERM0001", client.getTelnetFSM().getConnectedLu());

        // BIND-IMAGE with screen size code 02: 24x80 only, though the model could do 43x80.
        byte[] ru = new byte[28];
        ru[0] = 0x31;
        ru[20] = 24;
        ru[21] = 80;
        ru[24] = 0x02;
        // The reply is type 02 carrying the same sequence 00 01, then 00.
        host.record(tn(3, 0, 2, 1, ru));
        assertEquals("REC 02 00 00 00 01 00", host.next(), "positive response to the BIND");
        await("bound", () -> client.getConnectionState() == ConnectionState.CONNECTED_TN3270E);
        assertEquals(24, client.getScreenBuffer().getAltRows());

        // An attribute at 0, HI at 1 and 2, another attribute at 3, so the unprotected field's
        // data starts at 4, where the cursor is set below.
        host.record(tn(0, 0, 2, 2, write(0x7E, 0x02).sba(0).b(0x1D, 0x60).text("HI").b(0x1D, 0x40).bytes()));
        assertEquals("REC 02 00 00 00 02 00", host.next());
        // Without SDI the keyboard restore waits; the AID typed now is not sent.
        client.getInputProcessor().setKeyboardLocked(true);
        host.record(tn(0, 0, 2, 3, write(0xF1, 0x02).bytes()));
        assertEquals("REC 02 00 00 00 03 00", host.next());
        assertTrue(client.getInputProcessor().isKeyboardLocked());
        // Response flag 0: no reply is read for this record; the next one is the Enter.
        host.record(tn(0, 0x01, 0, 4, write(0xF1, 0x00).bytes()));
        await("the keyboard after SDI", () -> !client.getInputProcessor().isKeyboardLocked());

        // Expected Enter record: five zero header bytes, AID 7d, cursor 40 c5 (address 5, one past
        // the X), SBA 40 c4 (address 4), then X as e7.
        client.getInputProcessor().setCursorAddress(4);
        client.typeString("X");
        client.sendEnter();
        assertEquals("REC 00 00 00 00 00 7d 40 c5 11 40 c4 e7", host.next(), "3270-DATA header, seq 0");

        client.getInputProcessor().processAttn();
        assertEquals("IAC 244", host.next(), "ATTN is telnet IP");
        client.getInputProcessor().processSysReq();
        assertEquals("IAC 245", host.next(), "SYSREQ is telnet AO");
        assertEquals(ConnectionState.CONNECTED_SSCP, client.getConnectionState());
    }

    @Test
    void timingMarkIsAnsweredOnceAndKeepAliveProbes() throws Exception {
        connect(TerminalModel.IBM_3279_2, null);
        host.send(IAC, DO, 6);
        assertEquals("WILL 6", host.next());
        // The host's answer to a probe gets no reply, so the next thing sent is the keep-alive.
        host.send(IAC, WILL, 6);
        client.setKeepAliveIntervalSeconds(1);
        client.setKeepAliveEnabled(true);
        assertEquals("IAC 241", host.next());
        // The new type applies from the next probe on, which becomes DO 6 instead of IAC 241.
        client.getConfig().setKeepAliveType("TIMING-MARK");
        assertEquals("DO 6", host.next());
        assertFalse(client.getConnectionState() == ConnectionState.NOT_CONNECTED);
    }

    /** A TN3270E record: header then data. */
    private static byte[] tn(int type, int rqf, int rsf, int seq, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Sequence goes big-endian; the casts keep the low eight bits, so seq 258 becomes 01 02.
        b.writeBytes(new byte[] {(byte) type, (byte) rqf, (byte) rsf, (byte) (seq >> 8), (byte) seq});
        b.writeBytes(data);
        return b.toByteArray();
    }

    private HostRecord write(int... start) {
        return new HostRecord(start);
    }
}
