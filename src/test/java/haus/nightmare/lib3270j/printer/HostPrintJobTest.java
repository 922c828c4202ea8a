package haus.nightmare.lib3270j.printer;

import static haus.nightmare.lib3270j.TestWait.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tn3270host.Tn3270Host;

/**
 * Print jobs typed on a terminal of the stand-in host (PRINT, PRINT3) and printed by a printer
 * session built as the printer dialog builds it, ASSOCIATEd with that terminal's LU.
 */
class HostPrintJobTest {

    @TempDir
    Path dir;

    static String screen(Telnet3270Client client) {
        return client.getPS().getString(0, client.getScreenBuffer().getRows() * client.getScreenBuffer().getCols());
    }

    /** Types a command on the terminal and waits for the host's answer on the message line. */
    static void type(Telnet3270Client client, String command, String answer) throws InterruptedException {
        await("the keyboard", () -> !client.getInputProcessor().isKeyboardLocked());
        client.typeString(command);
        client.sendEnter();
        await("'" + answer + "'", () -> screen(client).contains(answer));
    }

    static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void scsAndDataStreamJobsReachTheFile() throws Exception {
        Tn3270Host host = new Tn3270Host(0);
        host.start();
        Telnet3270Client terminal = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2));
        Telnet3270EP printer = null;
        try {
            assertTrue(terminal.connect(10000));
            await("the logon screen", () -> screen(terminal).contains("Command ===>"));
            String displayLu = terminal.getTelnetFSM().getConnectedLu();

            Path file = dir.resolve("jobs.txt");
            PrinterConfig config = new PrinterConfig("127.0.0.1", host.getPort(), null, false);
            config.setAssociatedDisplayLuName(displayLu);
            config.setDestinationType(PrinterConfig.DestinationType.FILE);
            config.setDestinationTarget(file.toString());
            PD3270 pd = new PD3270(config);
            assertTrue(pd.openPrinter(null));
            printer = new Telnet3270EP(config, new DS3270P(null, config, pd, null, null, null));
            printer.connect();
            Telnet3270EP p = printer;
            await("the printer LU", () -> p.getConnectedLu() != null);
            assertEquals("PRNT" + displayLu.substring(4), printer.getConnectedLu());

            // SCS: ';' is a new line, '|' a form feed; the end of job ejects the page.
            type(terminal, "PRINT Hello printer;second line|page two", "Printed 2 page(s)");
            String scs = "Hello printer\nsecond line\n\fpage two\n\n\f";
            await("the SCS job in the file", () -> read(file).equals(scs));

            // 3270 data stream: each page an Erase/Write with start print, printed 66 lines long.
            type(terminal, "PRINT3 first;second|third", "as 3270 data (LU 3)");
            String ds = "first\nsecond\n" + "\n".repeat(64) + "\f" + "third\n" + "\n".repeat(65) + "\f";
            await("the 3270 job in the file", () -> read(file).equals(scs + ds));
            assertEquals(scs + ds, pd.getCapturedText());
            pd.closePrinter();
        } finally {
            if (printer != null) {
                printer.disconnect();
            }
            terminal.disconnect();
            host.close();
        }
    }
}
