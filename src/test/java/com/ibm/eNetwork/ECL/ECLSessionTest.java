/*
 * Exercises the ECL classes against a local TN3270 host. Each test gets a fresh host and an
 * ECLSession built from host and port properties. The session is started and waited on until the
 * logon prompt shows and the keyboard accepts input. The tests then reach the screen through
 * ECLPS, the status line through ECLOIA and file transfer through ECLXfer. They check that rows,
 * columns and positions count from 1 and that listeners receive transfer events. Teardown stops
 * the session before closing the host.
 */
package com.ibm.eNetwork.ECL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.eNetwork.ECL.event.ECLXferEvent;
import com.ibm.eNetwork.ECL.event.ECLXferListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import tn3270host.Tn3270Host;

/** A caller of the backward-compatible layer driving a session on the stand-in host. */
class ECLSessionTest {

    /**
     * Created anew before each test, so one test's typing or disconnect does not carry into the
     * next.
     */
    private Tn3270Host host;
    private ECLSession session;

    @BeforeEach
    void startSession() throws Exception {
        host = new Tn3270Host(0);
        host.start();
        Properties props = new Properties();
        props.setProperty(ECLSession.SESSION_HOST, "127.0.0.1");
        props.setProperty(ECLSession.SESSION_PORT, String.valueOf(host.getPort()));
        session = new ECLSession(props);
        session.StartCommunication();
        // The prompt text alone does not show that the keyboard is unlocked, so the OIA wait
        // follows before any test types.
        assertTrue(session.GetPS().WaitForString("Command ===>", 10000));
        assertTrue(session.GetOIA().WaitForInput(10000));
    }

    @AfterEach
    void stopSession() {
        session.StopCommunication();
        host.close();
    }

    @Test
    void sessionFromPropertiesTypesAndReadsTheAnswer() throws Exception {
        ECLPS ps = session.GetPS();
        ECLOIA oia = session.GetOIA();
        assertTrue(session.IsConnected() && session.IsReady(), "the session's own connection state");
        assertEquals(0, oia.GetInputInhibited());
        // Row 7, column 2, length 12 is the exact span of the prompt, which starts in the second
        // cell of row 7.
        assertEquals("Command ===>", ps.GetString(7, 2, 12));
        assertEquals(7, ps.GetCursorRow());

        ps.SendKeys("com layer[enter]");
        // Looks only on the last row (GetRows()), from column 2, for the host's echo.
        assertTrue(ps.WaitForString("ENTER: you typed", ps.GetRows(), 2, 10000));
        assertEquals("com layer", ps.GetString(9, 13, 9));
        assertTrue(oia.WaitForInput(10000));

        session.StopCommunication();
        // Disconnecting finishes asynchronously, so IsConnected is polled every 20 ms for up to 5
        // seconds before the asserts.
        long end = System.currentTimeMillis() + 5000;
        while (session.IsConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(session.IsConnected());
        assertTrue(oia.IsCommError());
    }

    @Test
    void rowsColumnsAndPositionsAreOneBasedThroughTheWrapper() throws Exception {
        ECLPS ps = session.GetPS();
        ps.SendCharacters("abc", 7, 15);
        ps.SendCharacters("d", ps.ConvertRowColToPos(7, 20));
        // Columns 15 to 20 of row 7 hold "abc", two untouched cells, then "d". This shows the
        // row/column call and the position call address the same one-based grid.
        assertEquals("abc  d", ps.GetString(7, 15, 6));
        // After "d" is written at column 20, the cursor sits at column 21.
        assertTrue(ps.WaitForCursor(7, 21, 2000));
        ps.setText("ef", 7, 22);
        ps.setText("g", ps.ConvertRowColToPos(7, 25));
        assertEquals("abc  d ef g", ps.GetString(7, 15, 11));
        assertTrue(ps.WaitForString("Command", 7, 2, 2000));

        char[] buf = new char[80];
        // Rows 7 to 7 and columns 2 to 13 give 13 - 2 + 1 = 12 characters, the count returned.
        assertEquals(12, ps.GetScreen(buf, buf.length, 7, 2, 7, 13));
        assertEquals("Command ===>", new String(buf, 0, 12));

        // "typed" shows on row 9 ("You typed:") and row 11; searches start where they are told.
        int row11 = ps.ConvertRowColToPos(11, 23);
        // With no start given, the search begins at the top of the screen and finds the row 9,
        // column 6 match first.
        assertEquals(ps.ConvertRowColToPos(9, 6), ps.SearchText("typed"));
        // Starting at row 10, column 1 passes over row 9's match.
        assertEquals(row11, ps.SearchText("typed", 10, 1));
        // Starting one cell past the row 9 match finds the next one, on row 11.
        assertEquals(row11, ps.SearchText("typed", ps.ConvertRowColToPos(9, 7)));
        assertEquals(row11, ps.SearchText("typed", 9, 7, 3));
        // SearchPSExt looks through len cells from row and col, with or without case.
        assertEquals(ps.ConvertRowColToPos(9, 6), ps.SearchPSExt("TYPED", 9, 1, 80, false, false));
        // The search is case-sensitive and the screen has no capital "TYPED", so 0 means not
        // found.
        assertEquals(0, ps.SearchPSExt("TYPED", 9, 1, 80, true, false));
        // Eighty cells from row 9, column 7 reach only row 10, column 6, short of row 11's match,
        // so the result is 0.
        assertEquals(0, ps.SearchPSExt("typed", 9, 7, 80, true, false));
    }

    @Test
    void transferEventsReachARegisteredListenerUntilUnregistered() {
        ECLXfer xfer = session.GetXfer();
        List<String> seen = new ArrayList<>();
        ECLXferListener listener = new ECLXferListener() {
            public void XferNotifyEvent(ECLXferEvent e) { seen.add("event " + e.GetBytesSent()); }
            public void XferNotifyError(ECLXfer x, ECLErr error) { seen.add("error"); }
            public void XferNotifyStop(ECLXfer x, int rc) { seen.add("stop " + rc); }
        };
        xfer.RegisterXferEvent(listener);
        // Registering the same listener twice still yields a single copy of each notification
        // below.
        xfer.RegisterXferEvent(listener);
        // A transfer without file names is refused before anything reaches the host.
        assertThrows(ECLErr.class, () -> xfer.SendFile("", "", ""));
        // The refused transfer still reports a start event with 0 bytes, then an error, then a
        // stop with code 3, in that order.
        assertEquals(List.of("event 0", "error", "stop 3"), seen);

        xfer.UnregisterXferEvent(listener);
        assertThrows(ECLErr.class, () -> xfer.SendFile("", "", ""));
        // One unregister removes the listener completely: the second refused transfer adds
        // nothing.
        assertEquals(3, seen.size());
    }
}
