/*
 * Plays a two-screen macro through the Macro bean on an ECLSession connected to a local TN3270
 * host. Screen a is matched by the prompt with the keyboard not inhibited, and types "bean" plus
 * Enter at row 7, column 15. Screen b is matched by the echo and extracts part of row 9 into
 * $got$. The test then polls that variable instead of relying on play() having finished.
 */
package com.ibm.eNetwork.beans.HOD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.eNetwork.ECL.ECLSession;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import tn3270host.Tn3270Host;

/** The backward-compatible macro bean playing on a session of the older layer. */
class MacroTest {

    @Test
    void macroOnAnOlderLayerSessionTypesAndExtracts() throws Exception {
        Tn3270Host host = new Tn3270Host(0);
        host.start();
        Properties props = new Properties();
        props.setProperty(ECLSession.SESSION_HOST, "127.0.0.1");
        props.setProperty(ECLSession.SESSION_PORT, String.valueOf(host.getPort()));
        ECLSession session = new ECLSession(props);
        try {
            session.StartCommunication();
            Macro macro = new Macro(session);
            // Columns 13 to 16 inclusive are four cells, the length of "bean"; &gt; is the XML
            // escape for the prompt's ">".
            macro.load("<HASCRIPT name=\"bean\" pausetime=\"0\"><vars><create name=\"$got$\" type=\"string\" value=\"\"/></vars>"
                    + "<screen name=\"a\" entryscreen=\"true\"><description><string value=\"Command ===&gt;\" row=\"7\" col=\"2\"/>"
                    + "<oia status=\"NOTINHIBITED\"/></description><actions><input value=\"bean[enter]\" row=\"7\" col=\"15\"/></actions>"
                    + "<nextscreens><nextscreen name=\"b\"/></nextscreens></screen>"
                    + "<screen name=\"b\" exitscreen=\"true\"><description><string value=\"ENTER: you typed\"/>"
                    + "<oia status=\"NOTINHIBITED\"/></description>"
                    + "<actions><extract row=\"9\" col=\"13\" erow=\"9\" ecol=\"16\" variable=\"$got$\"/></actions></screen></HASCRIPT>");
            macro.play();
            // Polls every 20 ms for up to 15 seconds; if time runs out, the assert below reports
            // the value found.
            long end = System.currentTimeMillis() + 15000;
            while (!"bean".equals(macro.getVariables().getString("$got$")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("bean", macro.getVariables().getString("$got$"));
            // The echo on the last row shows that the Enter came through the macro's input action.
            assertTrue(session.GetPS().GetString(session.GetPS().GetRows(), 2, 20).startsWith("ENTER: you typed 4"));
        } finally {
            session.StopCommunication();
            host.close();
        }
    }
}
