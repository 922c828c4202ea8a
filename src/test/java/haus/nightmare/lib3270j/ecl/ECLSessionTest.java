/*
 * Drives the host-access API end to end against a Tn3270Host that is started before each test and
 * closed after it. One test goes through HostAccessExample and checks that the typed text comes
 * back. The other registers a screen description with a recogniser, starts the session blocking
 * until the logon screen matches, checks field protection, then types a line and waits for the
 * recogniser's callback.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import tn3270host.Tn3270Host;

/** A caller of the host-access API driving a session on the stand-in host. */
class ECLSessionTest {

    private Tn3270Host host;

    @BeforeEach
    void startHost() throws Exception {
        // The tests never fix a port; they read it back through host.getPort().
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stopHost() {
        host.close();
    }

    @Test
    void readmeExampleTypesEntersAndReadsTheAnswer() throws Exception {
        assertEquals("hello host", HostAccessExample.typeAndRead("127.0.0.1", host.getPort(), "hello host"));
    }

    @Test
    void screenRecognitionCallsBackWhenTheRegisteredScreenShows() throws Exception {
        Properties props = new Properties();
        props.setProperty("SESSION_HOST", "127.0.0.1");
        props.setProperty("SESSION_PORT", String.valueOf(host.getPort()));
        ECLSession session = new ECLSession(props);
        try {
            ECLScreenReco reco = new ECLScreenReco(session);
            ECLScreenDesc answer = new ECLScreenDesc();
            // This description only matches the answer screen with the keyboard not inhibited, so
            // the callback can fire only after Enter has been processed.
            answer.AddString("ENTER: you typed");
            answer.AddOIAInhibitStatus(ECLConstants.INHIBIT_NOT_INHIBITED);
            CountDownLatch seen = new CountDownLatch(1);
            reco.RegisterScreen(answer, event -> seen.countDown());

            ECLScreenDesc logon = new ECLScreenDesc();
            logon.AddString("Command ===>", 7, 2);
            logon.AddNumInputFields(1);
            // Blocks for up to 10 seconds until "Command ===>" shows at row 7, column 2 and the
            // screen has exactly one input field.
            assertTrue(session.StartCommunicationWithBlocking(10000, logon));
            // The short negative wait shows that the logon screen alone does not set off the
            // recogniser.
            assertFalse(seen.await(200, TimeUnit.MILLISECONDS), "not before the answer");
            ECLPS ps = session.GetPS();
            // The field list counts 0-based: row 7, column 20 lies in the one input field.
            assertFalse(ps.GetFieldList().FindField(6, 19).IsProtected());
            assertTrue(ps.GetFieldList().FindField(6, 5).IsProtected());

            ps.SendKeys("reco[enter]");
            assertTrue(seen.await(10, TimeUnit.SECONDS), "the screen change reached the recogniser");
            // dispose sits in finally so the session closes even when an assertion fails.
            reco.dispose();
        } finally {
            session.dispose();
        }
    }
}
