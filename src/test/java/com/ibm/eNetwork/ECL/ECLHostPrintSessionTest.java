/*
 * Drives a host print session end to end against a local TN3270 host. A display terminal logs on
 * and types PRINT commands, while an ECLHostPrintSession configured only through Properties
 * receives the pages and writes them to a file in a temporary directory. The printer session must
 * report ready before the first PRINT is typed. Cancelling after the first page leaves the file
 * unchanged and makes the host report the refusal on the terminal. A later one-page job then adds
 * to the same file.
 */
package com.ibm.eNetwork.ECL;

import static haus.nightmare.lib3270j.TestWait.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tn3270host.Tn3270Host;

/** A host print session started from properties, printing jobs typed on a terminal, one of them cancelled. */
class ECLHostPrintSessionTest {

    @TempDir
    Path dir;

    private static String screen(Telnet3270Client c) {
        // Reads the whole presentation space as one string: rows times columns cells, starting at
        // offset 0.
        return c.getPS().getString(0, c.getScreenBuffer().getRows() * c.getScreenBuffer().getCols());
    }

    private static String read(Path file) {
        try {
            // A file not yet created reads as empty, so the polling waits below compare against ""
            // instead of failing before the first page arrives.
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void type(Telnet3270Client terminal, String command) throws InterruptedException {
        // Each command first waits for the keyboard lock to clear, so typing never starts while
        // the host still holds the keyboard.
        await("the keyboard", () -> !terminal.getInputProcessor().isKeyboardLocked());
        terminal.typeString(command);
        terminal.sendEnter();
    }

    @Test
    void printsFromPropertiesAndCancelsTheJobInProgress() throws Exception {
        Tn3270Host host = new Tn3270Host(0);
        host.setPrintPace(500); // the job's pages come half a second apart: time to cancel
        host.start();
        Telnet3270Client terminal = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2));
        Path file = dir.resolve("print.txt");
        Properties props = new Properties();
        props.setProperty("SESSION_PRINT_SESSION_HOST", "127.0.0.1");
        props.setProperty("SESSION_PRINT_SESSION_HOST_PORT", String.valueOf(host.getPort()));
        props.setProperty("SESSION_PRINT_SESSION_LU_NAME", "PRT0001");
        props.setProperty(ECLHostPrintSession.SESSION_PRINT_DESTINATION, file.toString());
        ECLHostPrintSession session = new ECLHostPrintSession(props);
        try {
            assertTrue(terminal.connect(10000));
            await("the logon screen", () -> screen(terminal).contains("Command ===>"));
            session.StartCommunication();
            await("the printer session", session::IsReady);

            type(terminal, "PRINT one|two|three");
            // Waiting for exactly one page lets the cancel arrive while pages two and three are
            // still paced out by the host.
            await("page one", () -> read(file).equals("one\n"));
            session.cancelPrintJob();
            await("the host's answer", () -> screen(terminal).contains("Printer PRT0001 refused page 2 of 3"));
            assertEquals("one\n", read(file));

            type(terminal, "PRINT four");
            await("the next job", () -> screen(terminal).contains("Printed 1 page(s) on PRT0001"));
            // The cancelled job left only its first page, and the completed job added its page,
            // then a newline and a form feed.
            assertEquals("one\nfour\n\n\f", read(file));
        } finally {
            // The finally block stops the printer session before the host closes, even when an
            // assertion fails.
            session.StopCommunication();
            terminal.disconnect();
            host.close();
        }
    }
}
