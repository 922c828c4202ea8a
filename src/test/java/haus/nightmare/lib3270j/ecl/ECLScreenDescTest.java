package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDString;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import org.junit.jupiter.api.Test;

/** How a screen description combines its descriptors against a presentation space. */
class ECLScreenDescTest {

    private final EbcdicTranslator translator = new EbcdicTranslator();
    private final ScreenBuffer screen = new ScreenBuffer(24, 80, 24, 80, translator);
    private final InputProcessor input = new InputProcessor(screen, translator, null);
    private final ECLPS ps = new ECLPS(screen, input, translator);
    private final ECLOIA oia = new ECLOIA(screen, input, null);

    @Test
    void mandatoryDescriptorsAllMatchAndOptionalOnesCountOnlyAlone() {
        screen.setText("READY", 0);
        screen.setCursorAddress(84); // row 2, column 5 (1-based)
        assertTrue(new ECLScreenDesc().Matches(ps, oia), "an empty description matches any screen");

        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddString("READY", 1, 1);
        desc.AddCursorPos(2, 5);
        desc.AddDescriptor(new ECLSDString("absent", 3, 1, false, true));
        assertTrue(desc.Matches(ps, oia), "an optional miss does not count beside mandatory matches");
        screen.setCursorAddress(85);
        assertFalse(desc.Matches(ps, oia));

        ECLScreenDesc optionalOnly = new ECLScreenDesc();
        optionalOnly.AddDescriptor(new ECLSDString("absent", 3, 1, false, true));
        assertFalse(optionalOnly.Matches(ps, oia));
        optionalOnly.AddDescriptor(new ECLSDString("ready", 1, 1, false, true));
        assertTrue(optionalOnly.Matches(ps, oia), "one optional match is enough when all are optional");
    }

    @Test
    void negatedDescriptorsMatchWhenTheirConditionFails() {
        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddChecksum(12345, true);
        assertTrue(desc.Matches(ps, oia), "a negated checksum that differs matches");
        desc.AddChecksum(12345);
        assertFalse(desc.Matches(ps, oia));
    }
}
