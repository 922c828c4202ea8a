/*
 * Builds a screen, data-stream processor, input processor and OIA by hand, with no network, and
 * drives the keyboard against screens the host writes through DataStreamProcessor. Records either
 * processor sends are collected in one list, so each test checks both the screen cells and the
 * exact inbound bytes. Every host write here carries a WCC with the keyboard-restore bit, and the
 * tests rely on that to unlock input between AIDs.
 */
package haus.nightmare.lib3270j.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.datastream.HostRecord;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The keyboard rules on a formatted screen written by the host: where typing is allowed, the
 * inhibit it sets, field navigation, erasing, and what an AID key sends.
 */
class InputProcessorTest {

    private EbcdicTranslator translator;
    private ScreenBuffer screen;
    private DataStreamProcessor dsp;
    private InputProcessor input;
    private ECLOIA oia;
    /**
     * The input processor and the data-stream processor both send into this list in order, so the
     * last item is the latest record sent.
     */
    private final List<byte[]> sent = new ArrayList<>();

    /*
     * The screen: "NAME" protected at 0, a 5-cell input field at 11-15, an auto-skip field at
     * 16, a 3-cell numeric field at 21-23, protected text from 24, a 5-cell input field at
     * 41-45 holding "ABCD", protected from 46.
     */
    @BeforeEach
    void setUp() {
        translator = new EbcdicTranslator();
        screen = new ScreenBuffer(24, 80, 24, 80, translator);
        dsp = new DataStreamProcessor(screen, translator);
        input = new InputProcessor(screen, translator, null);
        // The OIA needs the input processor and is then handed back to it, so the two are wired
        // both ways before any input.
        oia = new ECLOIA(screen, input, null);
        input.setOIA(oia);
        input.setOutputSender(sent::add);
        dsp.setInputProcessor(input);
        dsp.setOutputSender(sent::add);
        // Locking first lets the first test see that the host's write, not the setup, unlocks the
        // keyboard.
        input.setKeyboardLocked(true);
        host(new HostRecord(0xF5, 0x02)
                .sba(0).sf(0x60).text("NAME")
                .sba(10).sf(0x40)
                .sba(16).sf(0xF0).text("SKIP")
                .sba(20).sf(0x50)
                .sba(24).sf(0x60).text("PROTECTED")
                .sba(40).sf(0x40).text("ABCD")
                .sba(46).sf(0x60));
    }

    @Test
    void typingHonoursProtectedNumericInsertAndAutoSkip() {
        assertFalse(input.isKeyboardLocked(), "the host's keyboard restore");

        // Typing into the protected NAME field is refused and locks the keyboard with the
        // protected-field indicator. The next key is dropped while locked, and reset clears the
        // inhibit.
        input.setCursorAddress(2);
        input.typeCharacter('X');
        assertTrue(input.isKeyboardLocked());
        assertTrue(oia.isXProt(), "protected field");
        input.typeCharacter('Y');
        assertEquals("NAME", screen.getString(1, 4));
        input.reset();
        assertEquals(0, oia.getInputInhibited());

        // A letter in the numeric field gives inhibit code 2, while digits go in once reset.
        input.setCursorAddress(21);
        input.typeCharacter('A');
        assertEquals(2, oia.getInputInhibited(), "numeric field");
        input.reset();
        input.typeCharacter('4');
        input.typeCharacter('2');
        assertEquals("42", screen.getString(21, 2));

        // Filling the field ahead of an auto-skip field goes on to the next input field.
        input.setCursorAddress(11);
        for (char c : "HELLO".toCharArray()) {
            input.typeCharacter(c);
        }
        assertEquals("HELLO", screen.getString(11, 5));
        // After the fifth letter at 15, the cursor passes the auto-skip attribute at 16 and its
        // text and stops at 21, the first cell of the numeric field. The attribute byte at 10 now
        // has its modified bit.
        assertEquals(21, screen.getCursorAddress());
        assertTrue(DS3270Constants.faIsModified(screen.getCell(10).fa & 0xFF));

        // Insert shifts the field right while its last cell is empty, then stops with an overflow.
        input.setCursorAddress(41);
        input.setInsertMode(true);
        // ABCD fills 41-44 and leaves 45 null, so X at 41 pushes them one cell right. After that,
        // 45 is full, and Y is refused with inhibit 4 and no change to the field.
        input.typeCharacter('X');
        assertEquals("XABCD", screen.getString(41, 5));
        input.typeCharacter('Y');
        assertEquals(4, oia.getInputInhibited(), "field overflow");
        assertEquals("XABCD", screen.getString(41, 5));

        // On a screen with no fields, insert shifts up to the screen's last cell.
        input.reset();
        host(new HostRecord(0xF5, 0x02).text("WORLD"));
        input.setInsertMode(true);
        input.setCursorAddress(0);
        // Six characters inserted at 0 push WORLD from cells 0-4 to 6-10, and the keyboard stays
        // unlocked.
        for (char c : "HELLO ".toCharArray()) {
            input.typeCharacter(c);
        }
        assertFalse(input.isKeyboardLocked(), "no field overflow");
        assertEquals("HELLO WORLD", screen.getString(0, 11));
    }

    @Test
    void wordWrapStaysInAFieldOfSeveralRows() {
        // One input field runs from 10 to 239, three full rows, and the field after it holds KEEP
        // at 241.
        host(new HostRecord(0xF5, 0x02)
                .sba(0).sf(0x60).text("NOTE")
                .sba(9).sf(0x40)
                .sba(240).sf(0x40).text("KEEP")
                .sba(250).sf(0x60));
        // Entry assist limits typing to columns 10 to 30 of each row and turns word wrap on.
        screen.setEntryAssistStartColumn(10);
        screen.setEntryAssistEndColumn(30);
        screen.setEntryAssistWordWrap(true);
        input.setCursorAddress(10);
        for (char c : "the quick brown foxes".toCharArray()) {
            input.typeCharacter(c);
        }
        // The word that crosses the right margin is moved whole to column 10 of the next row,
        // address 80 + 10 = 90, within the same field.
        assertEquals("the quick brown", screen.getString(10, 20).stripTrailing());
        assertEquals("foxes", screen.getString(90, 5), "the word goes to the next row of the same field");
        assertEquals("KEEP", screen.getString(241, 4), "the next field is left alone");
    }

    @Test
    void tabBackTabEraseDupAndFieldMark() {
        // Tab goes to the first cell after the next unprotected attribute: 11, then 21 past the
        // auto-skip field, then 41, then round to 11.
        input.setCursorAddress(2);
        input.tab();
        assertEquals(11, screen.getCursorAddress());
        input.tab();
        assertEquals(21, screen.getCursorAddress(), "skips protected fields");
        input.tab();
        assertEquals(41, screen.getCursorAddress());
        input.tab();
        assertEquals(11, screen.getCursorAddress(), "wraps to the first input field");

        input.setCursorAddress(43);
        // Back tab first goes to the start of the current input field, and only from there to the
        // previous one.
        input.backTab();
        assertEquals(41, screen.getCursorAddress(), "start of the current field");
        input.backTab();
        assertEquals(21, screen.getCursorAddress(), "then the previous input field");
        input.setCursorAddress(11);
        input.backTab();
        assertEquals(41, screen.getCursorAddress(), "wraps backwards");

        input.setCursorAddress(43);
        // Erase EOF nulls from the cursor to the field's end, cells 43-45, and sets the field's
        // modified flag. In a protected field it does nothing.
        input.eraseEof();
        assertEquals("AB", screen.getString(41, 2));
        assertEquals(0, screen.getCell(43).ec);
        assertTrue(DS3270Constants.faIsModified(screen.getCell(40).fa & 0xFF));
        input.setCursorAddress(2);
        input.eraseEof();
        assertEquals("NAME", screen.getString(1, 4), "nothing erased in a protected field");

        input.setCursorAddress(11);
        // DUP stores code 0x1C in the cell and tabs on to the next input field, while field mark
        // stores 0x1E and steps only one cell.
        input.dup();
        assertEquals(0x1C, screen.getCell(11).ec & 0xFF);
        assertEquals(21, screen.getCursorAddress(), "DUP tabs on");
        input.fieldMark();
        assertEquals(0x1E, screen.getCell(21).ec & 0xFF);
        assertEquals(22, screen.getCursorAddress());

        // Erase input nulls the unprotected fields, clears the modified flag, leaves protected
        // text alone and puts the cursor on the first input field.
        input.eraseInput();
        assertEquals(0, screen.getCell(11).ec);
        assertEquals(0, screen.getCell(41).ec);
        assertEquals("NAME", screen.getString(1, 4));
        assertFalse(DS3270Constants.faIsModified(screen.getCell(40).fa & 0xFF));
        assertEquals(11, screen.getCursorAddress());

        host(new HostRecord(0xF5, 0x02).text("FREE TEXT"));
        // A host write with no field attributes leaves an unformatted screen, where erase input
        // clears cell 0 too.
        input.eraseInput();
        assertEquals(0, screen.getCell(0).ec, "an unformatted screen is all input");
    }

    @Test
    void enterSendsModifiedFieldsAndLocksUntilTheHostRestores() {
        input.setCursorAddress(11);
        input.typeCharacter('H');
        input.typeCharacter('I');
        input.processEnter();
        assertArrayEquals(new HostRecord(0x7D).addr(13).sba(11).text("HI").bytes(), sent.get(0),
                "the modified field only, nulls suppressed");
        assertTrue(input.isKeyboardLocked());
        // After an AID the keyboard stays locked with inhibit 1 until the host writes with
        // keyboard restore.
        assertEquals(1, oia.getInputInhibited());

        input.typeCharacter('Z');
        input.processPF(3);
        assertEquals(1, sent.size(), "no typing or AID while waiting for the host");
        assertEquals(0, screen.getCell(13).ec);

        // This WCC both restores the keyboard and resets the modified flags, so PF3 then sends
        // only its AID and the cursor address.
        host(new HostRecord(0xF1, 0x03));
        assertFalse(input.isKeyboardLocked());
        input.processPF(3);
        assertArrayEquals(new HostRecord(0xF3).addr(13).bytes(), sent.get(1), "MDT reset by the host");

        // PF and PA AIDs are not one run of codes.
        String[] keys = {"[pf10]", "[pf13]", "[pf24]", "[pa2]", "[pa3]"};
        int[] aids = {0x7A, 0xC1, 0x4C, 0x6E, 0x6B};
        for (int i = 0; i < keys.length; i++) {
            // Each write restores the keyboard, so the next AID is not dropped.
            host(new HostRecord(0xF1, 0x02));
            input.sendKeys(keys[i]);
            assertEquals(aids[i], sent.get(sent.size() - 1)[0] & 0xFF, keys[i]);
        }
        host(new HostRecord(0xF1, 0x02));
        input.processPA(2);
        assertEquals(0x6E, sent.get(sent.size() - 1)[0] & 0xFF);
        assertTrue(screen.isFormatted(), "PA2 is not CLEAR");

        host(new HostRecord(0xF1, 0x02));
        // CLEAR sends its AID alone, with no cursor address, then unformats the screen and locks
        // the keyboard as other AIDs do.
        input.processClear();
        assertArrayEquals(new byte[] {0x6D}, sent.get(sent.size() - 1));
        assertFalse(screen.isFormatted());
        assertTrue(input.isKeyboardLocked());
    }

    @Test
    void mandatoryFillAndEntryFieldsHoldBackTheAid() {
        // Field validation (SFE type C1): 04 mandatory fill at 61-63, 02 mandatory entry at 71-73.
        host(new HostRecord(0xF1, 0x02)
                .sba(60).b(0x29, 0x02, 0xC0, 0x40, 0xC1, 0x04)
                .sba(64).sf(0x60)
                .sba(70).b(0x29, 0x02, 0xC0, 0x40, 0xC1, 0x02)
                .sba(74).sf(0x60));
        input.setCursorAddress(61);
        input.typeCharacter('A');
        // A at 61 leaves 62-63 empty, so Enter is held back, sends nothing, and leaves the cursor
        // at 62 with the keyboard locked.
        input.processEnter();
        assertTrue(sent.isEmpty(), "a mandatory-fill field typed into must be full");
        assertEquals(62, screen.getCursorAddress());
        assertTrue(input.isKeyboardLocked());

        input.reset();
        input.typeCharacter('B');
        input.typeCharacter('C');
        assertTrue(sent.isEmpty(), "filling the field sends nothing by itself");
        // With 61-63 now full, Enter is held by the empty mandatory-entry field instead, and the
        // cursor goes to 71, the first cell of that field.
        input.processEnter();
        assertTrue(sent.isEmpty(), "a mandatory-entry field must not be empty");
        assertEquals(71, screen.getCursorAddress());

        input.reset();
        input.typeCharacter('D');
        // With one character at 71 the entry field is no longer empty, and no other field is
        // mandatory, so Enter sends one record.
        input.processEnter();
        assertEquals(1, sent.size());
    }

    /**
     * Replays a built record through the data-stream processor as if it came from the host.
     */
    private void host(HostRecord rec) {
        rec.sendTo(dsp);
    }
}
