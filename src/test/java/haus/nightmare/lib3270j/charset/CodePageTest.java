package haus.nightmare.lib3270j.charset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.converters.HODByteToCharConverter;
import haus.nightmare.lib3270j.converters.HODCharToByteConverter;
import haus.nightmare.lib3270j.converters.HODUnsupportedCodepageException;
import org.junit.jupiter.api.Test;

class CodePageTest
{
    @Test
    void jdkBackedPageConvertsBothWays()
    {
        EbcdicTranslator t = new EbcdicTranslator("273");
        assertEquals('A', t.ebcdicToUnicode(0xC1));
        assertEquals('\u00C4', t.ebcdicToUnicode(0x4A));
        assertEquals(0x4A, t.unicodeToEbcdic('\u00C4'));
        // A character the page lacks: -1, and the safe form gives the EBCDIC space.
        assertEquals(-1, t.unicodeToEbcdic('\u65E5'));
        assertArrayEquals(new byte[] { (byte) 0xC1, 0x40 }, t.stringToEbcdic("A\u65E5"));
    }

    @Test
    void carriedAndBorrowedTablesConvertBothWays()
    {
        EbcdicTranslator cyrillic = new EbcdicTranslator("880");
        assertEquals('\u0416', cyrillic.ebcdicToUnicode(0xEC));
        assertEquals(0xEC, cyrillic.unicodeToEbcdic('\u0416'));
        assertEquals('\uFFFD', cyrillic.ebcdicToUnicode(0x41));

        // 1027 is the single-byte half of the JDK's 939 charset; SO/SI stay control codes.
        EbcdicTranslator latin = new EbcdicTranslator("1027");
        assertEquals("ab\u000E", latin.ebcdicToString(new byte[] { (byte) 0x81, (byte) 0x82, 0x0E }, 0, 3));
        assertEquals(0x81, latin.unicodeToEbcdic('a'));
    }

    @Test
    void euroPagesPlaceTheEuroSign()
    {
        assertEquals('\u20AC', new EbcdicTranslator("1141").ebcdicToUnicode(0x9F));
        assertEquals(0x5A, new EbcdicTranslator("1142").unicodeToEbcdic('\u20AC'));
        // 1154 is 1025 with the euro at 0xE1, where 1025 has the section sign.
        assertEquals('\u20AC', new EbcdicTranslator("1154").ebcdicToUnicode(0xE1));
        assertEquals('\u00A7', new EbcdicTranslator("1025").ebcdicToUnicode(0xE1));
    }

    @Test
    void doubleBytePageUsesShiftOutAndShiftIn()
    {
        EbcdicTranslator t = new EbcdicTranslator("930");
        assertTrue(t.isDBCS());
        byte[] bytes = { (byte) 0xC1, 0x0E, 0x45, 0x62, 0x0F, (byte) 0xC2 };
        assertArrayEquals(bytes, t.stringToEbcdic("A\u65E5B"));
        assertEquals("A\u65E5B", t.ebcdicToString(bytes, 0, bytes.length));
        assertEquals('\u65E5', t.dbcsToUnicode(0x45, 0x62));
        assertEquals(0x4562, t.unicodeToDbcs('\u65E5'));
        assertEquals(300, t.getDbCpgid());
    }

    @Test
    void registryFindsPagesByIdNameAndAlias() throws Exception
    {
        CodePage german = CodePageRegistry.resolveCodePage("273");
        assertSame(german, CodePageRegistry.resolveCodePage("IBM-273"));
        assertSame(german, CodePageRegistry.resolveCodePage("cp273"));
        assertSame(german, CodePageRegistry.resolveCodePage("germany"));
        assertEquals("037", CodePageRegistry.resolveCodePage("EBCDIC-CP-US").getCodePageId());
        assertEquals("1388", CodePageRegistry.resolveCodePage("zh-ext").getCodePageId());
        assertEquals("A", HODByteToCharConverter.getHODConverter("HODByteToCharCp037").convert(new byte[] { (byte) 0xC1 }, 0, 1));
        assertArrayEquals(new byte[] { (byte) 0xC1 }, HODCharToByteConverter.getHODConverter("ibm037").convert("A"));
    }

    @Test
    void unknownPageFallsBack()
    {
        assertNull(CodePageRegistry.resolveCodePage("klingon"));
        assertFalse(CodePageRegistry.hasCodePage("klingon"));
        assertEquals("037", CodePageRegistry.getCodePage("klingon").getCodePageId());
        assertEquals("037", new EbcdicTranslator("klingon").getCodePageId());
        assertThrows(HODUnsupportedCodepageException.class, () -> HODByteToCharConverter.getHODConverter("klingon"));
        assertThrows(HODUnsupportedCodepageException.class, () -> HODCharToByteConverter.getHODConverter("klingon"));
        // A name only the Java runtime knows becomes a single-byte page over that charset.
        CodePage latin1 = CodePageRegistry.resolveCodePage("ISO-8859-1");
        assertInstanceOf(CodePageRegistry.NioCodePageAdapter.class, latin1);
        assertEquals('\u00C4', latin1.ebcdicToUnicode(0xC4));
    }
}
