package haus.nightmare.lib3270j.xfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XferFileUnicodeTest {

    private static final byte[] CRLF = {0x0D, 0x0A};

    @TempDir
    File dir;

    private static byte[] readAll(XferFileInputUnicode in, int chunk, int unit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk];
        int n;
        while ((n = in.readData(buf, 0, chunk)) > 0) {
            // Characters are never split between two reads.
            assertEquals(0, n % unit);
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    void uploadTurnsLocalTextIntoWireRecords() throws Exception {
        File utf8 = new File(dir, "a.txt");
        Files.write(utf8.toPath(), "A\u00e9\n\u6f22\r\nx\uD83D\uDE00".getBytes(StandardCharsets.UTF_8));
        byte[] ucs2 = readAll(new XferFileInputUnicode(utf8, CRLF, null, 0, 1, false), 3, 2);
        // UCS-2 has no code for the character outside the Basic Multilingual Plane.
        assertArrayEquals("A\u00e9\r\n\u6f22\r\nx?".getBytes(StandardCharsets.UTF_16BE), ucs2);

        // A UTF-16 byte-order mark overrides the UTF-8 default and is not sent; a lone CR ends a line.
        File utf16 = new File(dir, "b.txt");
        Files.write(utf16.toPath(), "\uFEFF\u00e9\rz".getBytes(StandardCharsets.UTF_16LE));
        byte[] utf8Wire = readAll(new XferFileInputUnicode(utf16, CRLF, null, 1, 1, false), 64, 1);
        assertArrayEquals("\u00e9\r\nz".getBytes(StandardCharsets.UTF_8), utf8Wire);
    }

    @Test
    void downloadTurnsWireRecordsIntoLocalText() throws Exception {
        File file = new File(dir, "c.txt");
        byte[] lf = {0x0A};
        XferFileOutputUnicode out = new XferFileOutputUnicode(file, false, lf, true, null, 1, false, false);
        // Byte-order mark, then a character split between two writes, CR LF and SUB padding.
        out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3}, 0, 4);
        out.write(new byte[] {(byte) 0xA9, 0x0D, 0x0A, 0x1A, 'z', 0x0D}, 0, 6);
        out.close();
        assertEquals("\u00e9\nz\n", Files.readString(file.toPath()));

        // UCS-2 appended byte by byte; a DBCS host's shift-out control is dropped.
        out = new XferFileOutputUnicode(file, true, lf, true, null, 0, true, false);
        for (byte b : "\u000e\u6f22\r\n".getBytes(StandardCharsets.UTF_16BE)) {
            out.write(b);
        }
        out.close();
        assertEquals("\u00e9\nz\n\u6f22\n", Files.readString(file.toPath()));

        // A binary transfer keeps the host's line ends.
        out = new XferFileOutputUnicode(file, false, lf, false, null, 1, false, false);
        out.write("a\r\nb".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("a\r\nb", Files.readString(file.toPath()));
    }
}
