package haus.nightmare.lib3270j.ecl;

import java.util.Properties;

/**
 * The README's caller example: a host-access session on the stand-in host waits for the logon
 * screen, types a line, presses Enter and reads the host's answer. Run it against a running
 * stand-in with
 * {@code java -cp target/j3270-1.2.5.jar src/test/java/haus/nightmare/lib3270j/ecl/HostAccessExample.java 127.0.0.1 3270}.
 */
public class HostAccessExample {

    /**
     * Prints what the host says it received.
     *
     * @param args host and port of the stand-in
     * @throws Exception if the session fails
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the host and args[1] the port; both must be given.
        System.out.println("The host read: " + typeAndRead(args[0], Integer.parseInt(args[1]), "hello host"));
    }

    /**
     * Connects, waits for the logon screen, types the text and Enter, and reads the answer.
     *
     * @param host the host name
     * @param port the port
     * @param text what to type
     * @return the text as the host echoes it on row 9
     * @throws Exception if the session fails or a screen does not come
     */
    public static String typeAndRead(String host, int port, String text) throws Exception {
        Properties props = new Properties();
        props.setProperty("SESSION_HOST", host);
        props.setProperty("SESSION_PORT", String.valueOf(port));
        ECLSession session = new ECLSession(props);
        try {
            ECLScreenDesc logon = new ECLScreenDesc();
            logon.AddString("Command ===>", 7, 2);
            // Matching only when input is not inhibited means the keys below go to a free
            // keyboard.
            logon.AddOIAInhibitStatus(ECLConstants.INHIBIT_NOT_INHIBITED);
            if (!session.StartCommunicationWithBlocking(10000, logon)) {
                throw new IllegalStateException("the logon screen did not come");
            }
            ECLPS ps = session.GetPS();
            ps.SendKeys(text + "[enter]");
            // The answer screen shows this label; the echoed text is read beside it.
            if (!ps.WaitForString("ENTER: you typed", 10000)) {
                throw new IllegalStateException("the host did not answer");
            }
            // Row 9, column 13, exactly as many characters as were typed.
            return ps.GetString(9, 13, text.length());
        } finally {
            // In finally so the session is closed on the thrown paths too.
            session.dispose();
        }
    }
}
