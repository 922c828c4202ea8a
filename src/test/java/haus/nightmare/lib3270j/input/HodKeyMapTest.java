/*
 * Checks HodKeyMap and KeyBindings against the .kmp keyboard-map format. A file parses into a map
 * from action name to a comma-joined list of key strokes, and exporting that map writes a file
 * that parses back the same. The hash keys in such files carry a modifier letter and a number. The
 * tests trace these keys both ways, along with key-stroke strings and the bracketed mnemonics that
 * name actions.
 */
package haus.nightmare.lib3270j.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import haus.nightmare.j3270.ui.KeyBindings;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keyboard maps (.kmp) as the Settings keymap tab imports and exports them. */
class HodKeyMapTest {

    @Test
    void kmpFileImportsAsBindingsAndExportsBack(@TempDir Path dir) throws Exception {
        Path kmp = dir.resolve("User.kmp");
        Files.writeString(kmp, String.join("\n",
                "[KeyRemap]",
                "keyVersion=2",
                "sessionType=1",
                "Description=mine",
                "XF:1=[pf1]",
                "B10=[enter]",
                "C77=[enter]   ; a second key",
                "S9=[backtab]",
                "B27=[reset]",
                "D67=[copy]",
                "S112=[spf1]",
                "A49=[pa1]",
                "H35=[eraseeof]",
                "B224=[up]",
                "A66=[statusbar]",
                "B=[clear]",
                "not a mapping",
                ""));
        // Only lines of a letter prefix, a number and a mnemonic become bindings. The section
        // header, the keyVersion, sessionType and Description settings, XF:1, the number-less B
        // and the plain text line give none, and text after a semicolon is dropped.
        Map<String, String> parsed = KeyBindings.parseKmp(kmp.toFile());

        Map<String, String> expected = new LinkedHashMap<>();
        // Two keys for one action are joined with a comma in file order. Mnemonics become action
        // names, so [reset] binds ESCAPE, [backtab] binds shift TAB and [spf1] binds PF13.
        expected.put("ENTER", "ENTER, ctrl M");
        expected.put("shift TAB", "shift TAB");
        expected.put("ESCAPE", "ESCAPE");
        // The prefix letter carries the modifiers: D67 gives ctrl shift C, A49 alt 1 and H35 alt
        // shift END.
        expected.put("COPY", "ctrl shift C");
        expected.put("PF13", "shift F1");
        expected.put("PA1", "alt 1");
        expected.put("END", "alt shift END");
        expected.put("UP", "UP");
        expected.put("STATUS_BAR", "alt B");
        assertEquals(List.copyOf(expected.entrySet()), List.copyOf(parsed.entrySet()));

        // The keymap tab exports its pending bindings, unbound actions included.
        Map<String, String> pending = new LinkedHashMap<>(parsed);
        // UNBOUND marks an action with no key. The export writes no line for it, so the parsed
        // file equals the bindings without CLEAR.
        pending.put("CLEAR", "UNBOUND");
        File out = dir.resolve("out.kmp").toFile();
        KeyBindings.exportKmp(out, pending);
        assertEquals(expected, KeyBindings.parseKmp(out));
        assertFalse(Files.readString(out.toPath()).contains("[clear]"));
    }

    @Test
    void hashKeysCarryModifiersAndLocation() {
        Set<Character> letters = new HashSet<>();
        // Each modifier value from 0 to 15 must get its own prefix letter and parse back to the
        // same value.
        for (int mods = 0; mods < 16; mods++) {
            char p = HodKeyMap.getModifierPrefix(mods);
            letters.add(p);
            assertEquals(mods, HodKeyMap.getModifiersFromPrefix(p), "prefix " + p);
        }
        assertEquals(16, letters.size());

        // The number depends on the key location as well as the key code. Numpad Up gives 224, and
        // numpad Enter and left Shift get far larger numbers than their plain codes, while 'A'
        // with a numpad location keeps 65.
        assertEquals("B224", HodKeyMap.hashKey(HodKeyMap.VK_UP, 0, HodKeyMap.LOCATION_NUMPAD));
        assertEquals("B33554442", HodKeyMap.hashKey(HodKeyMap.VK_ENTER, 0, HodKeyMap.LOCATION_NUMPAD));
        assertEquals("C16777232", HodKeyMap.hashKey(HodKeyMap.VK_SHIFT, HodKeyMap.MOD_CTRL, HodKeyMap.LOCATION_LEFT));
        assertEquals("B65", HodKeyMap.hashKey('A', 0, HodKeyMap.LOCATION_NUMPAD));
        // parseHashKey recovers both the key code and the location from that number.
        HodKeyMap.KeyEntry up = HodKeyMap.parseHashKey("B224", "[up]");
        assertEquals(HodKeyMap.VK_UP, up.getKeyCode());
        assertEquals(HodKeyMap.LOCATION_NUMPAD, up.getKeyLocation());
        HodKeyMap.KeyEntry numEnter = HodKeyMap.parseHashKey("B33554442", "[enter]");
        assertEquals(HodKeyMap.VK_ENTER, numEnter.getKeyCode());
        assertEquals(HodKeyMap.LOCATION_NUMPAD, numEnter.getKeyLocation());
        HodKeyMap.KeyEntry leftShift = HodKeyMap.parseHashKey("C16777232", "x");
        assertEquals(HodKeyMap.VK_SHIFT, leftShift.getKeyCode());
        assertEquals(HodKeyMap.LOCATION_LEFT, leftShift.getKeyLocation());
        // An unknown prefix letter parses with no modifiers, while a missing or non-numeric number
        // gives null.
        assertEquals(0, HodKeyMap.parseHashKey("Z38", "x").getModifiers());
        assertNull(HodKeyMap.parseHashKey("B", "x"));
        assertNull(HodKeyMap.parseHashKey("Bx1", "x"));

        // Modifier names may be joined with plus signs, and a stroke with modifiers but no key
        // gives null.
        assertEquals("I112", HodKeyMap.keyStrokeToEntry("ctrl + alt + F1", "x").toHashKey());
        assertNull(HodKeyMap.keyStrokeToEntry("ctrl shift", "x"));
        // Key strokes come back under the same name, whatever the key.
        for (String ks : new String[]{"KEY_300", "F16", "shift F24", "PRINTSCREEN", "COMMA", "ctrl alt shift meta HOME"}) {
            // The round trips cover a key written by number, high function keys, named keys and
            // all four modifiers at once.
            String hash = HodKeyMap.keyStrokeToEntry(ks, "x").toHashKey();
            assertEquals(ks, HodKeyMap.parseHashKey(hash, "x").toKeyStrokeString(), hash);
        }
    }

    @Test
    void mnemonicsAndActionNamesMapBothWays() {
        // Every action the Settings keymap tab and the terminal panel bind.
        for (String action : new String[]{"ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT", "HOME",
                "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE", "CLEAR", "STATUS_BAR",
                "ERASE_INPUT", "NEWLINE", "DUP", "FIELD_MARK", "ATTN", "SYSREQ", "CURSEL", "COPY", "PASTE",
                "SELECTALL", "DOCMODE", "WORDWRAP", "APL", "CUT", "LIGHTPEN", "PF1", "PF24", "PA3"}) {
            // Each bound action must survive the trip from action to mnemonic and back.
            assertEquals(action, HodKeyMap.resolveMnemonicToAction(HodKeyMap.actionToMnemonic(action)));
        }
        // Shifted PF mnemonics add 12, so [spf3] is PF15, and several aliases resolve to the same
        // action.
        assertEquals("PF15", HodKeyMap.resolveMnemonicToAction("[spf3]"));
        assertEquals("END", HodKeyMap.resolveMnemonicToAction("[eof]"));
        assertEquals("NEWLINE", HodKeyMap.resolveMnemonicToAction("[fldext]"));
        assertEquals("ERASE_INPUT", HodKeyMap.resolveMnemonicToAction("[erinp]"));
        // Resolving trims spaces and ignores case.
        assertEquals("ENTER", HodKeyMap.resolveMnemonicToAction(" [EnterReset] "));
        assertEquals("PAGE_DOWN", HodKeyMap.resolveMnemonicToAction("[pagedown]"));
        // An unknown mnemonic is upper-cased rather than rejected.
        assertEquals("FOO", HodKeyMap.resolveMnemonicToAction("[Foo]"));
        assertNull(HodKeyMap.resolveMnemonicToAction(null));
        assertEquals("[backtab]", HodKeyMap.actionToMnemonic("BACKTAB"));
        // A null action gives the empty brackets, not null.
        assertEquals("[]", HodKeyMap.actionToMnemonic(null));
    }
}
