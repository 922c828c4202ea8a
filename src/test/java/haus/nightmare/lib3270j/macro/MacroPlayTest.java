/*
 * Plays macros against a local Tn3270Host started on a port read back with getPort, and checks how
 * Macro binds to a client. The first test registers the chained macro, then sets screens and
 * client, then calls play. It records listener callbacks into thread-safe lists and polls them
 * until the stopped state appears. It then checks the order of recognised screens and messages,
 * the extracted variable, and the text the chained macro left on the host screen. The second test
 * checks that setClient replaces the ECL session only for a different client.
 */
package haus.nightmare.lib3270j.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.action.MacroAction;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import tn3270host.Tn3270Host;

/** Playing a macro against a live session, the way the macro dialog starts it. */
class MacroPlayTest {

    /**
     * Logon is recognised by "Command ===>" at row 7 column 2 (&gt; is the XML escape for >) with
     * the keyboard not inhibited, and it types $text$ then Enter at row 7 column 15. Answer
     * extracts row 9, columns 13 to 23, which is 11 cells, exactly the length of "hello macro". It
     * branches on the result and then chains to "again".
     */
    private static final String XML = "<HASCRIPT name=\"echo\" timeout=\"10000\" pausetime=\"0\" usevars=\"true\">\n"
            + " <vars><create name=\"$text$\" type=\"string\" value=\"hello macro\"/>"
            + "<create name=\"$got$\" type=\"string\" value=\"\"/></vars>\n"
            + " <screen name=\"Logon\" entryscreen=\"true\">\n"
            + "  <description><string value=\"Command ===&gt;\" row=\"7\" col=\"2\"/><oia status=\"NOTINHIBITED\"/></description>\n"
            + "  <actions><input value=\"$text$[enter]\" row=\"7\" col=\"15\"/></actions>\n"
            + "  <nextscreens><nextscreen name=\"Answer\"/></nextscreens>\n"
            + " </screen>\n"
            + " <screen name=\"Answer\" exitscreen=\"true\">\n"
            + "  <description><string value=\"ENTER: you typed\" row=\"24\" col=\"2\"/><oia status=\"NOTINHIBITED\"/></description>\n"
            + "  <actions><extract row=\"9\" col=\"13\" erow=\"9\" ecol=\"23\" variable=\"$got$\"/>"
            + "<if condition=\"$got$ == 'hello macro'\"><message title=\"Got\" value=\"$got$\"/>"
            + "<else><message title=\"Missed\" value=\"$got$\"/></else></if><playmacro name=\"again\"/></actions>\n"
            + " </screen>\n"
            + "</HASCRIPT>";

    /** The macro the first one chains to: it types once more on the answer screen. */
    private static final String AGAIN = "<HASCRIPT name=\"again\" pausetime=\"0\">"
            + "<screen name=\"Again\" entryscreen=\"true\" exitscreen=\"true\">"
            + "<description><string value=\"ENTER: you typed 11\" row=\"24\" col=\"2\"/></description>"
            + "<actions><input value=\"chained[enter]\" row=\"7\" col=\"15\"/></actions></screen></HASCRIPT>";

    /**
     * Reduces every callback except action execution to one string, so a whole run can be compared
     * with a single list equality.
     */
    private static Macro.MacroListener recorder(List<String> seen) {
        return new Macro.MacroListener() {
            public void macroStateChanged(Macro m, int oldState, int newState) { seen.add("state " + newState); }
            public void macroScreenMatching(MacroScreen screen) { seen.add(screen.getName()); }
            public void macroActionExecuting(MacroAction action) { }
            public void macroMessage(String title, String message) { seen.add(title + ": " + message); }
            public void macroError(String message) { seen.add("error " + message); }
        };
    }

    /**
     * Polls every 20 ms for up to 15 s and returns quietly on timeout, leaving the failure to the
     * assertion that follows.
     */
    private static void awaitStop(List<String> seen) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!seen.contains("state " + Macro.STATE_STOPPED) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    void macroTypesEntersRecognisesTheAnswerExtractsAndChains() throws Exception {
        Tn3270Host host = new Tn3270Host(0);
        host.start();
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2));
        try {
            assertTrue(client.connect(10000));
            // As MacroDialog.playMacro: parse the editor text, set screens and client, play.
            Macro macro = new Macro(client);
            // Playback runs apart from the test thread, which is why the test waits after play, so
            // the list must tolerate concurrent appends and reads.
            List<String> seen = new CopyOnWriteArrayList<>();
            macro.addMacroListener(recorder(seen));
            // As MacroDialog does for a loaded macro: known by its name to <playmacro>.
            Macro again = new Macro(MacroXmlParser.parse(AGAIN));
            List<String> seenAgain = new CopyOnWriteArrayList<>();
            again.addMacroListener(recorder(seenAgain));
            macro.registerChainedMacro("again", again);
            macro.setScreens(MacroXmlParser.parse(XML));
            macro.setClient(client);
            macro.play();

            awaitStop(seen);
            // "Got: hello macro" rather than "Missed: …" proves that the extraction and the
            // case-insensitive comparison both matched.
            assertEquals(List.of("state 2", "Logon", "Answer", "Got: hello macro", "state 1"), seen);
            assertEquals("hello macro", macro.getVariables().getString("$got$"));
            // The chained macro reports to its own listener, so it is awaited separately after the
            // first one stops.
            awaitStop(seenAgain);
            assertEquals(List.of("state 2", "Again", "state 1"), seenAgain);
            // "chained" is 7 characters, so the host's reply to the chained input confirms that it
            // arrived whole.
            assertTrue(client.getPS().WaitForString("ENTER: you typed 7 characters.", 5000));
            // 8 * 80 + 12 = 652 is row 9 column 13 on the 80-column screen, the same cells the
            // first macro extracted from.
            assertEquals("chained", client.getPS().getString(8 * 80 + 12, 7));
        } finally {
            // Runs in finally so the socket and host port are released even when an assertion
            // fails.
            client.disconnect();
            host.close();
        }
    }

    @Test
    void setClientFollowsANewClientButKeepsTheSessionOfTheSameOne() {
        Telnet3270Client first = new Telnet3270Client(new ConnectionConfig("127.0.0.1", 1, TerminalModel.IBM_3279_2));
        Telnet3270Client second = new Telnet3270Client(new ConnectionConfig("127.0.0.1", 1, TerminalModel.IBM_3279_2));
        // Port 1 is never connected; this test only inspects which session object the macro holds.
        Macro macro = new Macro(first);
        ECLSession session = macro.getECLSession();
        macro.setClient(first);
        assertSame(session, macro.getECLSession());
        // The program connects with a new client; a macro played afterwards must drive that one.
        macro.setClient(second);
        assertNotSame(session, macro.getECLSession());
        assertSame(second, macro.getECLSession().getClient());
    }
}
