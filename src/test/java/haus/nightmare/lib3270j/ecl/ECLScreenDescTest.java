/*
 * Builds one 24×80 screen, its input processor, presentation space and OIA for each test, then
 * checks how a screen description combines its descriptors. All mandatory descriptors must match,
 * and optional ones count only when every descriptor is optional. Negated descriptors match when
 * their condition fails, and descriptions keep field attributes and string positions through
 * getXML and the XML constructor. Blocks search forward until the screen's end, and both string
 * and screen waits return false at their timeout while another thread keeps moving the cursor.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDBlock;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDString;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** How a screen description combines its descriptors against a presentation space. */
class ECLScreenDescTest {

    private final EbcdicTranslator translator = new EbcdicTranslator();
    /**
     * Twenty-four rows of eighty columns give 1920 cells, the range the cursor mover below cycles
     * through.
     */
    private final ScreenBuffer screen = new ScreenBuffer(24, 80, 24, 80, translator);
    private final InputProcessor input = new InputProcessor(screen, translator, null);
    private final ECLPS ps = new ECLPS(screen, input, translator);
    private final ECLOIA oia = new ECLOIA(screen, input, null);

    @Test
    void mandatoryDescriptorsAllMatchAndOptionalOnesCountOnlyAlone() {
        screen.setText("READY", 0);
        // Addresses are zero-based, row × 80 + column, so 84 = 1 × 80 + 4.
        screen.setCursorAddress(84); // row 2, column 5 (1-based)
        assertTrue(new ECLScreenDesc().Matches(ps, oia), "an empty description matches any screen");

        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddString("READY", 1, 1);
        desc.AddCursorPos(2, 5);
        desc.AddDescriptor(new ECLSDString("absent", 3, 1, false, true));
        assertTrue(desc.Matches(ps, oia), "an optional miss does not count beside mandatory matches");
        // Address 85 is row 2, column 6, so the mandatory cursor descriptor fails and the whole
        // description fails, although the text still matches.
        screen.setCursorAddress(85);
        assertFalse(desc.Matches(ps, oia));

        ECLScreenDesc optionalOnly = new ECLScreenDesc();
        optionalOnly.AddDescriptor(new ECLSDString("absent", 3, 1, false, true));
        // With only optional descriptors and none matching, the description fails rather than
        // matching vacuously.
        assertFalse(optionalOnly.Matches(ps, oia));
        optionalOnly.AddDescriptor(new ECLSDString("ready", 1, 1, false, true));
        assertTrue(optionalOnly.Matches(ps, oia), "one optional match is enough when all are optional");
    }

    @Test
    void negatedDescriptorsMatchWhenTheirConditionFails() {
        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddChecksum(12345, true);
        assertTrue(desc.Matches(ps, oia), "a negated checksum that differs matches");
        // A checksum and its negation can never both hold, so adding the plain form makes the
        // description fail on any screen.
        desc.AddChecksum(12345);
        assertFalse(desc.Matches(ps, oia));
    }

    @Test
    void fieldAttributeConditionsSurviveAnXmlRoundTrip() {
        ECLScreenDesc desc = new ECLScreenDesc();
        // The row and column form and the single-position form are both checked to be written back
        // identically after a parse.
        desc.AddFieldAttr(7, 20, 0x20);
        desc.AddFieldAttr(81, 0x30);
        String xml = desc.getXML();
        assertEquals(xml, new ECLScreenDesc(xml).getXML());

        screen.setText("READY", 80);
        ECLScreenDesc byPosition = new ECLScreenDesc();
        // Position 81 is row 2, column 1 in one-based terms, which is zero-based address 80, where
        // the text was placed.
        byPosition.AddString("READY", 81, true);
        assertTrue(new ECLScreenDesc(byPosition.getXML()).Matches(ps, oia), "a string keeps its screen position");
    }

    @Test
    void blocksWithoutAnEndAreSearchedForToTheScreensEnd() {
        // The two strings start in the same column on consecutive rows, at addresses 84 and 164.
        screen.setText("READY", 84);
        screen.setText("HERE", 164);
        ECLSDBlock whole = new ECLSDBlock();
        whole.setStrings(new String[] {"ready", "here"});
        // An end row and end column of -1 leave the block open, so it is searched from row 2 to
        // the screen's end.
        ECLSDBlock fromRow2 = new ECLSDBlock(2, 1, -1, -1, false, false);
        fromRow2.setStrings(new String[] {"READY", "HERE"});
        ECLSDBlock emptyFirst = new ECLSDBlock(1, 1, 24, 80, false, false);
        emptyFirst.setStrings(new String[] {"", "ABSENT"});
        ECLScreenDesc found = new ECLScreenDesc();
        found.AddBlock(whole);
        found.AddBlock(fromRow2);
        ECLScreenDesc notFound = new ECLScreenDesc();
        notFound.AddBlock(emptyFirst);
        // The preemptive timeout turns a search that never ends into a failure instead of a hung
        // build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertTrue(found.Matches(ps, oia));
            assertFalse(notFound.Matches(ps, oia), "an empty first line ends its search at each row's end");
        });
    }

    @Test
    void waitsEndAtTheirTimeoutWhileAnotherThreadMovesTheCursor() {
        // The thread moves the cursor through every position until it is interrupted, or until
        // SetCursorPos throws ECLErr.
        Thread mover = new Thread(() -> {
            try {
                for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
                    ps.SetCursorPos(1 + i % 1920);
                }
            } catch (com.ibm.eNetwork.ECL.ECLErr e) {
                // ends the loop
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the interrupt does not stop it.
        mover.setDaemon(true);
        mover.start();
        ECLScreenDesc never = new ECLScreenDesc();
        never.AddString("NEVER SHOWN", 1, 1);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                // Each wait is given 1000 ms and must return false on its own, well inside the
                // ten-second limit.
                assertFalse(ps.WaitForString("NEVER SHOWN", 1000));
                assertFalse(ps.WaitForScreen(never, 1000));
            });
        } finally {
            // Running the interrupt in finally stops the mover even when an assertion above fails.
            mover.interrupt();
        }
    }
}
