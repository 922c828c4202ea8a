package haus.nightmare.lib3270j.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.datastream.HostRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** View › Screen History: the snapshots a client keeps of the screens the host writes. */
class ScreenHistoryBufferTest {

    private final Telnet3270Client client = new Telnet3270Client(
            new ConnectionConfig("127.0.0.1", 23, TerminalModel.IBM_3279_2));

    /**
     * An Erase/Write with one protected line of text at the given address and the cursor at 100,
     * followed by the screen update the transport reports after each record.
     */
    private void hostWrites(int address, String text) {
        new HostRecord(0xF5, 0xC2).sba(address).sf(0x60).text(text).sba(100).ic()
                .sendTo(client.getDataStreamProcessor());
        client.getTelnetFSM().notifyScreenUpdate();
    }

    @Test
    void eachNewScreenIsKeptAsItWas() {
        ScreenHistoryBuffer history = client.getScreenHistoryBuffer();
        List<ScreenHistoryBuffer.ScreenSnapshot> seen = new ArrayList<>();
        history.addListener((buffer, snapshot) -> seen.add(snapshot));

        hostWrites(0, "FIRST SCREEN");
        hostWrites(0, "FIRST SCREEN");
        assertEquals(1, history.size(), "the same screen again is not recorded twice");
        hostWrites(80, "SECOND");
        assertEquals(2, history.size());
        assertEquals(seen, history.getSnapshots());

        ScreenHistoryBuffer.ScreenSnapshot first = history.get(0);
        assertEquals(" FIRST SCREEN", first.getLine(0).stripTrailing(), "unchanged by the later write");
        assertEquals(" SECOND", history.getLatest().getLine(1).stripTrailing());
        assertEquals(1, first.getCursorRow());
        assertEquals(20, first.getCursorCol());
        // Copy as Table: trailing blanks trimmed per row, the rows kept.
        assertEquals("\n SECOND" + "\n".repeat(22), history.getLatest().getFormattedTable());
    }

    @Test
    void aFullRingDropsTheOldest() {
        ScreenHistoryBuffer ring = new ScreenHistoryBuffer(2);
        for (String text : new String[] {"ONE", "TWO", "THREE"}) {
            hostWrites(0, text);
            ring.snapshot(client.getScreenBuffer());
        }
        assertEquals(2, ring.size());
        assertEquals(" TWO", ring.get(0).getLine(0).stripTrailing());
        assertEquals(" THREE", ring.get(1).getLine(0).stripTrailing());
        ring.clear();
        assertNull(ring.getLatest());
    }
}
