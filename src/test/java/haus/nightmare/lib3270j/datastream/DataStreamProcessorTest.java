/*
 * Tests the data stream processor by feeding it host records built with HostRecord and checking
 * the screen buffer, the outbound replies and the keyboard lock that result. Before each test,
 * setUp wires a fresh 24x80 screen, translator, processor and input processor together, so that
 * read commands and queries put their replies into the sent list in order. Two helpers walk a 0x88
 * inbound record structured field by structured field, using each field's two-byte length, to pick
 * out the query codes.
 */
package haus.nightmare.lib3270j.datastream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataStreamProcessorTest {

    private EbcdicTranslator translator;
    private ScreenBuffer screen;
    private DataStreamProcessor dsp;
    private InputProcessor input;
    /**
     * Collects each outbound record the processor passes to its output sender, in arrival order,
     * so sent.get(0) is the first reply and sent.get(1) the second.
     */
    private final List<byte[]> sent = new ArrayList<>();

    @BeforeEach
    void setUp() {
        translator = new EbcdicTranslator();
        screen = new ScreenBuffer(24, 80, 24, 80, translator);
        dsp = new DataStreamProcessor(screen, translator);
        input = new InputProcessor(screen, translator, null);
        // The input processor is wired in so that a WCC keyboard restore can clear its lock; the
        // contention-resolution test checks this.
        dsp.setInputProcessor(input);
        dsp.setOutputSender(sent::add);
    }

    @Test
    void ordersBuildFieldsTextAndCursor() {
        // 0x29 with count 2 is SFE carrying two attribute pairs, 0x13 is IC, 0x3C is RA and 0x28
        // is SA. The SFE pair 0xC0/0x40 leaves the field at 10 unprotected, so IC sets the cursor
        // to 11, where JOE starts. RA to 85 fills 80 through 84 with Z and leaves 85 blank, giving
        // "ZZZZZ ".
        process(new HostRecord(0xF5, 0x42)
                .sba(0).sf(0x60).text("NAME")
                .sba(10).b(0x29, 0x02, 0xC0, 0x40, 0x42, 0xF2).b(0x13).text("JOE")
                .sba(20).sf(0x60)
                .sba(80).b(0x3C).addr(85).text("Z")
                .sba(160).b(0x28, 0x42, 0xF6).text("Y"));

        assertTrue(screen.getCell(0).isFieldAttribute());
        assertTrue(screen.isProtected(1));
        assertEquals("NAME", screen.getString(1, 4));
        assertEquals((byte) 0xF2, screen.getCell(10).fg, "SFE colour on the field attribute");
        assertFalse(screen.isProtected(11));
        assertEquals("JOE", screen.getString(11, 3));
        assertEquals(11, screen.getCursorAddress(), "IC");
        assertEquals("ZZZZZ ", screen.getString(80, 6), "RA stops before its address");
        assertEquals((byte) 0xF6, screen.getCell(160).fg, "SA colour on the character");

        // EUA from 0 to 25 clears the unprotected field only; MF then protects that field.
        process(new HostRecord(0xF1, 0x00).sba(0).b(0x12).addr(25).sba(10).b(0x2C, 0x01, 0xC0, 0x60));
        assertEquals("NAME", screen.getString(1, 4));
        assertEquals("   ", screen.getString(11, 3));
        assertTrue(screen.getCell(20).isFieldAttribute());
        assertTrue(screen.isProtected(11), "MF changed the field attribute");
    }

    @Test
    void readModifiedSendsModifiedFieldsUntilMdtReset() {
        // The attribute 0xC1 at 9 already has its modified bit set, so ABC counts as modified
        // without any typing. The protected ID field at 0 does not.
        process(new HostRecord(0xF5, 0x02)
                .sba(0).sf(0x60).text("ID")
                .sba(9).sf(0xC1).text("ABC")
                .sba(20).sf(0x60));

        // The expected Read Modified reply is AID 0x60, cursor address 0, then an SBA to 10 (the
        // first data cell after the attribute at 9) and ABC. The unmodified ID field is left out.
        process(new HostRecord(0xF6));
        assertTrue(dsp.isRcvdRead());
        byte[] expected = new HostRecord(0x60).addr(0).sba(10).text("ABC").bytes();
        assertArrayEquals(expected, sent.get(0));

        // WCC reset-MDT: the field is no longer sent.
        process(new HostRecord(0xF1, 0x01));
        process(new HostRecord(0xF6));
        assertArrayEquals(new HostRecord(0x60).addr(0).bytes(), sent.get(1));
    }

    @Test
    void queryAndQueryListGetTheirReplies() {
        // A five-byte Write Structured Field that asks for all query replies. The answer comes
        // back as one 0x88 record holding several replies.
        process(new HostRecord(0xF3).b(0x00, 0x05, 0x01, 0xFF, 0x02));
        assertTrue(dsp.isRcvdRead());
        byte[] all = sent.get(0);
        assertEquals(0x88, all[0] & 0xFF);
        List<Integer> codes = qcodes(all);
        assertTrue(codes.containsAll(List.of(0x80, 0x81, 0x84, 0x85, 0x86, 0x87, 0x88, 0xA6)), codes.toString());
        // Usable area: 80 columns, 24 rows.
        int ua = indexOfReply(all, 0x81);
        assertEquals(80, ((all[ua + 6] & 0xFF) << 8) | (all[ua + 7] & 0xFF));
        assertEquals(24, ((all[ua + 8] & 0xFF) << 8) | (all[ua + 9] & 0xFF));

        // A query list that names only 0x81 gets back just that one reply.
        process(new HostRecord(0xF3).b(0x00, 0x07, 0x01, 0xFF, 0x03, 0x00, 0x81));
        assertEquals(List.of(0x81), qcodes(sent.get(1)));
    }

    @Test
    void keyboardRestoreAndAlarmFollowContentionResolution() {
        // Single-element arrays let the anonymous listener count calls from inside the callbacks.
        int[] alarms = new int[1];
        int[] unlocks = new int[1];
        dsp.addScreenUpdateListener(new ScreenUpdateListener() {
            @Override public void onScreenUpdated() { }
            @Override public void onSoundAlarm() { alarms[0]++; }
            @Override public void onKeyboardUnlocked() { unlocks[0]++; }
        });

        input.setKeyboardLocked(true);
        process(new HostRecord(0xF1, 0x02));
        assertFalse(input.isKeyboardLocked(), "restore without contention resolution");
        assertEquals(1, unlocks[0]);

        // Under contention resolution the restore waits for the host's SDI.
        input.setKeyboardLocked(true);
        dsp.setContentionResolution(true);
        // WCC 0x06 adds the alarm bit to restore. The alarm sounds at once, but the unlock is held
        // and marked pending.
        process(new HostRecord(0xF1, 0x06));
        assertEquals(1, alarms[0]);
        assertTrue(input.isKeyboardLocked());
        assertTrue(dsp.isUnlockSysPending());

        // A plain TN3270 record ends contention resolution and carries out the held restore.
        byte[] plain = new HostRecord(0xF1, 0x00).bytes();
        // Passing true, where HostRecord.sendTo passes false, delivers the record as plain TN3270.
        // This ends contention resolution and runs the held restore, which raises the unlock count
        // to 2.
        dsp.processRecord(plain, 0, plain.length, true);
        assertFalse(input.isKeyboardLocked());
        assertEquals(2, unlocks[0]);
    }

    private void process(HostRecord rec) {
        rec.sendTo(dsp);
    }

    /** The query codes of the replies in a 0x88 inbound record. */
    private static List<Integer> qcodes(byte[] reply) {
        List<Integer> codes = new ArrayList<>();
        // p starts past the 0x88 byte, and each reply's query code sits 3 bytes after its length
        // field. For example, a reply of length 0x0016 at p=1 moves p on to 23.
        for (int p = 1; p + 4 <= reply.length; p += ((reply[p] & 0xFF) << 8) | (reply[p + 1] & 0xFF)) {
            codes.add(reply[p + 3] & 0xFF);
        }
        return codes;
    }

    /**
     * Returns the offset of the matching reply's length field, or -1 when no reply carries that
     * query code.
     */
    private static int indexOfReply(byte[] reply, int qcode) {
        for (int p = 1; p + 4 <= reply.length; p += ((reply[p] & 0xFF) << 8) | (reply[p + 1] & 0xFF)) {
            if ((reply[p + 3] & 0xFF) == qcode) {
                return p;
            }
        }
        return -1;
    }
}
