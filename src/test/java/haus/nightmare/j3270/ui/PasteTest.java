package haus.nightmare.j3270.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.datastream.HostRecord;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Copy, Paste and Paste with Line Wrap on a formatted host screen. */
class PasteTest {

    /**
     * Outbound records are not examined here.
     */
    private final Telnet3270Client client = HostWrite.client(new ArrayList<>());
    private final TerminalPanel panel = new TerminalPanel();

    @AfterEach
    void stopPanel() {
        panel.dispose();
    }

    private String row(int r) {
        return client.getScreenBuffer().getString(r * 80, 80).stripTrailing();
    }

    /** Four rows, each a protected label and an input field from column 10. */
    private void linesScreen() {
        HostRecord w = HostWrite.eraseWrite();
        for (int r = 0; r < 4; r++) {
            // No attribute closes a row's field, so each input field runs until the next row's
            // label. Row 0's field, for example, covers columns 10 to 79.
            w.sba(r * 80).sf(0x60).text("LINE" + r).sba(r * 80 + 9).sf(0x40);
        }
        // The attribute at 320 closes row 3's field.
        w.sba(320).sf(0x60).sba(10).ic().sendTo(client.getDataStreamProcessor());
        panel.setClient(client);
    }

    @Test
    void pasteKeepsTheStartColumnAndMovesWordsToTheNextField() {
        linesScreen();
        // Edit › Paste with the default clipboard settings: paste from Excel (tabs and line
        // ends act), block paste, word break; no stop at protected lines.
        client.getInputProcessor().pasteText("alpha\tbeta\ngamma delta epsilon zeta eta theta iota kappa"
                + " lambda mu nu xi omicron pi", true, false, true, true);
        // row() reads all 80 columns, so the attribute cell at column 0 shows as the leading blank
        // and the one at column 9 as the gap.
        assertEquals(" LINE0    alpha", row(0));
        assertEquals(" LINE1    beta", row(1), "the tab went to the next field");
        // Row 2's field is addresses 170 to 239, which is 70 cells. The pasted words up to
        // "omicron" are exactly 70 characters, so " pi" cannot fit.
        assertEquals(" LINE2    gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron", row(2));
        assertEquals(" LINE3    pi", row(3), "a word that does not fit moves on");
    }

    @Test
    void pasteWithLineWrapBreaksAtTheRightMargin() {
        // One input field per row, each beginning in column 1.
        HostRecord w = HostWrite.eraseWrite();
        for (int r = 0; r < 4; r++) {
            // An attribute at column 79 makes the next row start with input. Row 0's input follows
            // the attribute at 319 by wrapping round the buffer.
            w.sba(r * 80 + 79).sf(0x40);
        }
        w.sba(0).ic().sendTo(client.getDataStreamProcessor());
        panel.setClient(client);

        // With a margin of 10, "the quick" (9 characters) fits and "brown" would reach 15, so it
        // starts the next row.
        panel.pasteLineWrap("the quick brown fox\njumps", 10, true);
        assertEquals("the quick", row(0));
        assertEquals("brown fox", row(1));
        assertEquals("jumps", row(2), "each clipboard line starts a new row");
    }

    @Test
    void copyTakesTheSelectionRowByRow() {
        linesScreen();
        // Typed at the cursor, address 10.
        client.getInputProcessor().pasteText("typed", false, false, false, false);
        // The selection runs from row 0, column 1 to row 1, column 14. Row 0 therefore omits its
        // attribute blank, while row 1 begins with it.
        panel.select(0, 1, 1, 14);
        // Field attributes are copied as blanks; trailing blanks of a row are dropped.
        assertEquals("LINE0    typed\n LINE1", panel.getSelectedText());
    }
}
