/*
 * Writes a one-row formatted screen into a client and checks ScreenExporter's text output: rows
 * are trimmed, and field attribute cells plus the second field's contents come out blank.
 */
package haus.nightmare.j3270.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** File › Save Screen As, text format. */
class ScreenExporterTest {

    @Test
    void rowsAreTrimmedAndHiddenFieldsBlank() {
        Telnet3270Client client = HostWrite.client(new ArrayList<>());
        HostWrite.eraseWrite()
                .sba(0).sf(0x60).text("PASSWORD").sf(0x4C).text("SECRET").sf(0x60).text("END")
                .sendTo(client.getDataStreamProcessor());
        // The limit of -1 keeps the empty string after the final separator, so 24 rows ending in
        // separators give 25 pieces.
        String[] lines = ScreenExporter.screenText(client.getScreenBuffer()).split(System.lineSeparator(), -1);
        assertEquals(25, lines.length, "24 rows, each ended by a line separator");
        // Leading blank is the attribute at address 0. The eight blanks are attribute 9, six cells
        // of SECRET, and attribute 16.
        assertEquals(" PASSWORD        END", lines[0]);
        assertEquals("", lines[1]);
    }
}
