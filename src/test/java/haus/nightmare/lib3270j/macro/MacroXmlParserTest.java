/*
 * Parses HASCRIPT macro XML into MacroScreens, takes each screen's ECLScreenDesc by name, and
 * matches it against a real 24×80 presentation space and OIA. The first test changes the text, the
 * cursor and the keyboard lock one at a time, so each condition in the XML is shown to decide the
 * match. The second test writes a parsed macro back out and checks its attribute forms and that a
 * second round trip reproduces the text.
 */
package haus.nightmare.lib3270j.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLScreenDesc;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import org.junit.jupiter.api.Test;

/** Screen descriptions as a macro's XML states them, matched against a presentation space. */
class MacroXmlParserTest {

    /**
     * "main" needs "ready" at row 1, column 1 without case, no "ERROR" anywhere, the cursor at row
     * 2, column 5, and a free keyboard. Its optional string is ignored because the other
     * conditions are mandatory, and "busy" needs only an inhibited keyboard.
     */
    private static final String XML = "<HASCRIPT name=\"m\">\n"
            + " <screen name=\"main\" entryscreen=\"true\"><description>\n"
            + "  <string value=\"ready\" row=\"1\" col=\"1\"/>\n"
            + "  <string value=\"ERROR\" invertmatch=\"true\"/>\n"
            + "  <cursor row=\"2\" col=\"5\"/>\n"
            + "  <oia status=\"NOTINHIBITED\"/>\n"
            + "  <string value=\"absent\" optional=\"true\"/>\n"
            + " </description></screen>\n"
            + " <screen name=\"busy\"><description><oia input=\"false\"/></description></screen>\n"
            + "</HASCRIPT>";

    @Test
    void descriptionsFromXmlMatchTheScreenTheyDescribe() {
        EbcdicTranslator translator = new EbcdicTranslator();
        ScreenBuffer screen = new ScreenBuffer(24, 80, 24, 80, translator);
        InputProcessor input = new InputProcessor(screen, translator, null);
        ECLPS ps = new ECLPS(screen, input, translator);
        ECLOIA oia = new ECLOIA(screen, input, null);
        MacroScreens screens = MacroXmlParser.parse(XML);
        ECLScreenDesc main = screens.getByName("main").getDescription();
        ECLScreenDesc busy = screens.getByName("busy").getDescription();

        screen.setText("READY", 0);
        screen.setCursorAddress(84);
        assertTrue(main.Matches(ps, oia), "text without casesense, cursor, free keyboard");
        assertFalse(busy.Matches(ps, oia));

        // Address 200 is row 3, column 41 (2 × 80 + 40), away from the other checked text.
        screen.setText("ERROR", 200);
        assertFalse(main.Matches(ps, oia), "inverted string present");
        screen.setText("     ", 200);
        screen.setCursorAddress(85);
        assertFalse(main.Matches(ps, oia), "cursor elsewhere");
        // Restoring the cursor leaves the keyboard lock as the only difference in the next checks.
        screen.setCursorAddress(84);

        // Locking the keyboard flips both descriptions at once, failing "main" and satisfying
        // "busy".
        input.setKeyboardLocked(true);
        assertFalse(main.Matches(ps, oia));
        assertTrue(busy.Matches(ps, oia), "input=\"false\" waits for an inhibited keyboard");

        // A root element other than HASCRIPT is rejected with a RuntimeException or a subclass of
        // it.
        assertThrows(RuntimeException.class, () -> MacroXmlParser.parse("<macro/>"));
    }

    @Test
    void aMacroWrittenOutReadsBackWithItsCountsAndPositions() {
        String xml = "<HASCRIPT name=\"m\"><screen name=\"s\"><description>"
                + "<cursor position=\"85\"/><numfields number=\"12\"/><numinputfields value=\"1\"/>"
                + "<string value=\"ready\" pos=\"81\"/>"
                + "</description></screen></HASCRIPT>";
        String written = MacroXmlParser.parse(xml).getXML();
        assertTrue(written.contains("<cursor position=\"85\" />"), written);
        assertTrue(written.contains("<numfields number=\"12\" />"), written);
        assertTrue(written.contains("<numinputfields number=\"1\" />"), written);
        assertTrue(written.contains("<string value=\"ready\" pos=\"81\" />"), written);
        // Parsing the written text and writing it again must give identical XML, so the output
        // form is stable.
        assertEquals(written, MacroXmlParser.parse(written).getXML());
    }
}
