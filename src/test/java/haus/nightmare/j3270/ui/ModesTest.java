/*
 * Builds a three-row formatted screen directly in the client's data stream processor, attaches a
 * TerminalPanel, and checks how the panel's mode toggles change what typing writes. Settings are
 * static and shared, so the entry assist values are put back before and after each test. Word wrap
 * and DOC mode are judged by the rows of text they leave. APL mode is judged by the cell's stored
 * character and the last bytes of the Enter record. Insert mode is judged by text pushed to the
 * right.
 */
package haus.nightmare.j3270.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.datastream.HostRecord;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Modes menu: DOC, word wrap, APL and insert, toggled on the panel and typed through. */
class ModesTest {

    /**
     * Collects what the client sends; the Enter record is read back from its last element.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final Telnet3270Client client = HostWrite.client(sent);
    private final TerminalPanel panel = new TerminalPanel();

    /**
     * Three rows, each a protected label and an input field from column 10 to 39; entry assist
     * off, its margins at columns 1 and 80.
     */
    @BeforeEach
    void linesScreen() {
        // Runs before the screen is built, so a margin or mode left by another test cannot change
        // where typing lands.
        restoreSettings();
        HostRecord w = HostWrite.eraseWrite();
        for (int r = 0; r < 3; r++) {
            // For row r, field attributes sit at r*80, r*80+9 and r*80+40, so each row's input
            // runs from address r*80+10 to r*80+39, which is 30 cells.
            w.sba(r * 80).sf(0x60).text("LINE" + r).sba(r * 80 + 9).sf(0x40).sba(r * 80 + 40).sf(0x60);
        }
        // The cursor starts at address 10, the first input cell of row 0. The record goes straight
        // to the processor, with no connection involved.
        w.sba(10).ic().sendTo(client.getDataStreamProcessor());
        panel.setClient(client);
    }

    @AfterEach
    void restore() {
        panel.dispose();
        restoreSettings();
    }

    private static void restoreSettings() {
        Settings.setEntryAssistDocMode(false);
        Settings.setEntryAssistWordWrap(false);
        Settings.setEntryAssistStartCol(1);
        Settings.setEntryAssistEndCol(80);
    }

    private String row(int r) {
        return client.getScreenBuffer().getString(r * 80 + 10, 30).stripTrailing();
    }

    @Test
    void wordWrapMovesTheWordAndDocModeRunsOn() {
        // Settings › Entry Assist: right margin at column 30.
        Settings.setEntryAssistEndCol(30);
        panel.applyModeSettings();
        panel.toggleWordWrap();
        assertTrue(panel.isWordWrap() && Settings.getEntryAssistWordWrap());
        client.typeString("the quick brown foxes jump");
        assertEquals("the quick brown", row(0));
        assertEquals("foxes jump", row(1), "the word at the margin went to the next line's field");

        // DOC mode without word wrap goes on at the next line once the margin is reached.
        panel.toggleWordWrap();
        panel.toggleDocMode();
        assertTrue(panel.isDocMode() && Settings.getEntryAssistDocMode());
        // Address 105 is 15 cells into row 1's field, which begins at 90. After "foxes jump" fills
        // 90 to 99, five blanks are left before "over".
        client.getScreenBuffer().setCursorAddress(80 + 25);
        client.typeString("over the lazy dog");
        assertEquals("foxes jump     over", row(1));
        assertEquals("the lazy dog", row(2));
        panel.toggleDocMode();
        assertFalse(panel.isDocMode());
    }

    @Test
    void aplAndInsertChangeWhatTypingWrites() {
        panel.toggleAplMode();
        assertTrue(panel.isAplMode());
        client.typeCharacter('a');
        ExtendedAttribute cell = client.getScreenBuffer().getCell(10);
        assertEquals('\u237A', cell.ucs4, "APL alpha");
        assertEquals(0x81, cell.ec & 0xFF);
        panel.toggleAplMode();
        client.sendEnter();
        // The last two bytes of the record carry the typed APL character: 0x08 and then 0x81.
        byte[] rm = sent.get(sent.size() - 1);
        assertEquals(0x08, rm[rm.length - 2] & 0xFF, "the host reads APL alpha after a GE");
        assertEquals(0x81, rm[rm.length - 1] & 0xFF);
        client.reset();

        client.typeString("bc");
        // Moves the cursor back onto b at address 11, so the inserted X lands between the alpha
        // and b and pushes "bc" one cell right.
        client.getScreenBuffer().setCursorAddress(11);
        panel.toggleInsertMode();
        assertTrue(panel.isInsertMode());
        client.typeCharacter('X');
        assertEquals("\u237AXbc", row(0));
        panel.toggleInsertMode();
    }
}
