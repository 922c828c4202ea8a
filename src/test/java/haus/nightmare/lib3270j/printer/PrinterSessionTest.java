package haus.nightmare.lib3270j.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ft.ScriptedHost;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A 3287 printer session as the printer dialog builds it (PD3270, DS3270P, Telnet3270EP), with
 * the printer host played by the test: an SCS job (LU type 1), then a 3270 print job (LU type 3).
 */
class PrinterSessionTest {

    private static final EbcdicTranslator CP037 = new EbcdicTranslator("037");

    @TempDir
    Path dir;

    /** Strings become EBCDIC (code page 037) text; integers are control bytes as they are. */
    private static byte[] ebcdic(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer code) {
                b.write(code);
            } else {
                for (char c : ((String) p).toCharArray()) {
                    b.write(CP037.unicodeToEbcdic(c));
                }
            }
        }
        return b.toByteArray();
    }

    /** Sends a record asking for a response and returns the printer's response in hex. */
    private static String record(ScriptedHost host, int dataType, byte... payload) throws Exception {
        host.send(dataType, 2, payload);
        return HexFormat.of().formatHex(host.read());
    }

    @Test
    void scsAndPrintWriteJobsPrintToTheFile() throws Exception {
        Path file = dir.resolve("prt.txt");
        PrinterConfig config = new PrinterConfig("127.0.0.1", 0, "PRT0001", false);
        config.setDestinationType(PrinterConfig.DestinationType.FILE);
        config.setDestinationTarget(file.toString());
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        try (ScriptedHost host = new ScriptedHost()) {
            config.setPort(host.getPort());
            PD3270 pd = new PD3270(config);
            assertTrue(pd.openPrinter(null));
            Telnet3270EP printer = new Telnet3270EP(config, new DS3270P(null, config, pd, null, null, null));
            printer.setStatusListener((code, message) -> statuses.add(code));
            printer.connect();
            // DATA-STREAM-CTL, RESPONSES and SCS-CTL-CODES; no BIND-IMAGE.
            assertEquals("IBM-3287-1 CONNECT PRT0001", host.acceptTn3270e("PRT0001", 1, 2, 3));

            // LU1: NL ends a line, CR returns to overprint, FF starts a page; the record's end
            // ends the open line, and the job's end ejects the page.
            assertEquals("020000000000", record(host, 1,
                    ebcdic("HELLO", 0x15, "ABCDE", 0x0D, "X", 0x15, 0x0C, "PAGE 2")));
            assertEquals("020000000100", record(host, 8));
            String scsJob = "HELLO\nXBCDE\n\fPAGE 2\n\n\f";
            assertEquals(scsJob, Files.readString(file, StandardCharsets.UTF_8));

            // LU3: Erase/Write with start-print (WCC 0xC8) prints the 66-line page once.
            assertEquals("020000000200", record(host, 0,
                    ebcdic(0xF5, 0xC8, "LINE 1", 0x15, "LINE 2")));
            assertEquals("020000000300", record(host, 8));
            assertEquals(scsJob + "LINE 1\nLINE 2\n" + "\n".repeat(64) + "\f",
                    Files.readString(file, StandardCharsets.UTF_8));

            assertEquals("PRT0001", printer.getConnectedLu());
            assertEquals(2, statuses.stream().filter(s -> s == PrinterConstants.STATUS_JOB_COMPLETE).count());
            printer.disconnect();
            pd.closePrinter();
        }
    }
}
