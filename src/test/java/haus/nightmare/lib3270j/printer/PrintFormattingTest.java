package haus.nightmare.lib3270j.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SCS and 3270 print formatting rules the printed text rests on, through DS3270P. */
class PrintFormattingTest {

    private static final EbcdicTranslator CP037 = new EbcdicTranslator("037");

    @TempDir
    Path dir;

    /** Strings become EBCDIC text; integers are control bytes as they are. */
    private static byte[] ebcdic(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer code) {
                b.write(code);
            } else {
                ((String) p).chars().forEach(c -> b.write(CP037.unicodeToEbcdic((char) c)));
            }
        }
        return b.toByteArray();
    }

    /** One record through a fresh data-stream handler of the given LU type; returns what it printed. */
    private static String print(int luType, byte[] record) {
        DS3270P ds = new DS3270P(new PrinterConfig());
        ds.setActiveLuType((short) luType);
        if (luType == 1) {
            ds.receiveDataLU1(record, 0, record.length);
        } else {
            ds.receiveDataLU3(record, 0, record.length);
        }
        ds.endOfRecord();
        return ds.getPD().getCapturedText();
    }

    @Test
    void scsNewLineTabAndFormFeed() throws Exception {
        // NL ends the line; HT goes to the next 8-column stop (column 9); FF ends the line and
        // ejects; the record's end ends the open line.
        assertEquals("A\nAB      C\n\fP2\n", print(1, ebcdic("A", 0x15, "AB", 0x05, "C", 0x0C, "P2")));

        // Transparent (TRN) bytes reach a file in the order they were printed, after the text
        // before them, as the memory capture has them.
        PrinterConfig config = new PrinterConfig();
        Path file = dir.resolve("trn.txt");
        config.setDestinationType(PrinterConfig.DestinationType.FILE);
        config.setDestinationTarget(file.toString());
        DS3270P ds = new DS3270P(config);
        ds.setActiveLuType((short) 1);
        byte[] record = ebcdic("T1", 0x15, 0x35, 3, 0x78, 0x79, 0x7A, "T2", 0x15);
        ds.receiveDataLU1(record, 0, record.length);
        ds.getPD().closePrinter();
        assertEquals("T1\nxyzT2\n", Files.readString(file, StandardCharsets.UTF_8));

        // The double-byte SCS printer hands an order on whole: PP to column 14, whose value is the
        // SO byte, moves the line on and leaves single-byte mode as it was.
        PrinterConfig dbcs = new PrinterConfig();
        PD3270 pd = new PD3270(dbcs);
        DS3270P db = new DS3270P(null, dbcs, pd, new PrintSCS3270DB(dbcs, pd, null), null, null);
        db.setActiveLuType((short) 1);
        byte[] pp = ebcdic("A", 0x34, 0xC8, 0x0E, "B");
        db.receiveDataLU1(pp, 0, pp.length);
        db.endOfRecord();
        assertEquals("A" + " ".repeat(12) + "B\n", pd.getCapturedText());
    }

    @Test
    void printWccSetsTheLineLength() {
        String fifty = "0123456789".repeat(5);
        // Erase/Write, WCC with start print (0x08) and print format bits 0x30: 00 prints the whole
        // buffer line (NL orders end lines), 01 cuts lines at 40 columns, 10 at 64.
        assertEquals(fifty, print(3, ebcdic(0xF5, 0xC8, fifty)).lines().findFirst().orElseThrow());
        assertEquals(fifty.substring(0, 40), print(3, ebcdic(0xF5, 0xD8, fifty)).lines().findFirst().orElseThrow());
        String page = print(3, ebcdic(0xF5, 0xE8, "A", 0x15, fifty + fifty));
        assertEquals("A\n" + (fifty + fifty).substring(0, 64) + "\n", page.substring(0, 67));
        assertEquals(66, page.lines().count());
    }
}
