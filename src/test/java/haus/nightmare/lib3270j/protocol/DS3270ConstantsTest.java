package haus.nightmare.lib3270j.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DS3270ConstantsTest {

    @Test
    void addressesUseTwelveBitsUpTo4096CellsAndFourteenAbove() {
        // Row 2, column 1 of 24x80 is address 81: 6-bit halves 1 and 17.
        assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xD1}, DS3270Constants.encodeAddress(81, 24, 80));
        assertArrayEquals(new byte[] {(byte) 0x40, (byte) 0x40}, DS3270Constants.encodeAddress(0, 43, 80));
        // 62x160 has 9920 cells: binary 14-bit form.
        assertArrayEquals(new byte[] {(byte) 0x25, (byte) 0xC0}, DS3270Constants.encodeAddress(0x25C0, 62, 160));
        assertEquals(81, DS3270Constants.decodeAddress((byte) 0xC1, (byte) 0xD1));
        assertEquals(0x25C0, DS3270Constants.decodeAddress(0x25, (byte) 0xC0));
    }

    @Test
    void fieldAttributeBits() {
        int protectedSkipHigh = 0x40 | 0x20 | 0x10 | 0x08;
        assertTrue(DS3270Constants.faIsProtected(protectedSkipHigh));
        assertTrue(DS3270Constants.faIsSkip(protectedSkipHigh));
        assertTrue(DS3270Constants.faIsHigh(protectedSkipHigh));
        assertTrue(DS3270Constants.faIsSelectable(protectedSkipHigh));
        assertFalse(DS3270Constants.faIsModified(protectedSkipHigh));

        int hiddenModified = 0x4C | 0x01;
        assertTrue(DS3270Constants.faIsZero(hiddenModified));
        assertFalse(DS3270Constants.faIsHigh(hiddenModified));
        assertFalse(DS3270Constants.faIsSelectable(hiddenModified));
        assertTrue(DS3270Constants.faIsModified(hiddenModified));
        assertFalse(DS3270Constants.faIsProtected(hiddenModified));
        assertFalse(DS3270Constants.faIsSkip(0x50));
        assertTrue(DS3270Constants.faIsNumeric(0x50));
    }
}
