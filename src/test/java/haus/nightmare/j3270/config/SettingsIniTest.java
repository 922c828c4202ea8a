/*
 * Checks the INI round trip of Settings. Values set through the Settings setters are exported to a
 * file, the preferences node is cleared, and loading the file must restore each one. A
 * hand-written file checks how tolerant the reader is. Comment lines, lines without '=', numbers
 * that do not parse and keys before any section must not fail the load, and out-of-range or alias
 * values are normalised. The user's real preferences are copied out before each test and written
 * back after it, since Settings stores into the same node.
 */
package haus.nightmare.j3270.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import java.awt.Color;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings' INI export and import (Settings › Export/Import Config..., and the {@code -c} option). */
class SettingsIniTest {

    /** Settings keeps its values in this node; the user's own values are put back after each test. */
    private static final Preferences NODE = Preferences.userNodeForPackage(Settings.class);
    /**
     * A per-test copy of the node's keys and values; JUnit makes a new instance for each test
     * method, so this starts empty every time.
     */
    private final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void emptyNode() throws Exception {
        for (String k : NODE.keys()) {
            saved.put(k, NODE.get(k, null));
        }
        // After clearing, every getter returns its default until a test sets or loads a value.
        NODE.clear();
    }

    @AfterEach
    void restoreNode() throws Exception {
        NODE.clear();
        // Clearing first, then putting back only the saved keys, removes anything a test added.
        saved.forEach(NODE::put);
    }

    @Test
    void exportedFileLoadsBackEveryTabsValues(@TempDir Path dir) throws Exception {
        // Values as Apply in each tab of the Settings dialog stores them.
        Settings.setJavaUiTheme(UITheme.LIGHT);
        Settings.setFontSize(20);
        Settings.setCursorStyle("UNDERLINE");
        Settings.setGraphicsMode(GraphicsMode.NONE);
        Settings.setInputMaskChar("#");
        Settings.setBlockPaste(false);
        Settings.setStartupBehavior(Settings.StartupBehavior.AUTO_CONNECT);
        Settings.setAutoConnectHost("mvs.example");
        Settings.setAutoConnectPort(992);
        Settings.setAutoConnectTls(true);
        Settings.setDefaultHostType("cics");
        Settings.setDynamicRows(50);
        Settings.setEntryAssistTabStops("1,9,17");
        Settings.setAutoSkipEnabled(false);
        Settings.setColorOverride(3, new Color(0x12, 0x34, 0x56));
        Settings.setMonoColorOverride("BACKGROUND", Color.WHITE);
        // Bindings are keyed both by keystroke strings such as "shift TAB" and by action names,
        // and both kinds must survive the round trip.
        Settings.setKeyBinding("shift TAB", "shift TAB, ctrl B");
        Settings.setKeyBinding("ERASE_INPUT", "ctrl E");
        Settings.setKeyBinding("PF13", "ctrl F1");
        Path ini = dir.resolve("j3270.ini");
        Settings.exportToIniFile(ini.toString());

        // Clearing before the load shows the values come from the file and not from the node.
        NODE.clear();
        Settings.loadFromIniFile(ini.toString());

        assertEquals(UITheme.LIGHT, Settings.getJavaUiTheme());
        assertEquals(20, Settings.getFontSize());
        assertEquals("UNDERLINE", Settings.getCursorStyle());
        assertEquals(GraphicsMode.NONE, Settings.getGraphicsMode());
        assertEquals("#", Settings.getInputMaskChar());
        assertEquals(false, Settings.getBlockPaste());
        assertEquals(Settings.StartupBehavior.AUTO_CONNECT, Settings.getStartupBehavior());
        assertEquals("mvs.example", Settings.getAutoConnectHost());
        assertEquals(992, Settings.getAutoConnectPort());
        assertEquals(true, Settings.getAutoConnectTls());
        // The lower-case "cics" set above comes back as "CICS".
        assertEquals("CICS", Settings.getDefaultHostType());
        assertEquals(50, Settings.getDynamicRows());
        assertEquals("1,9,17", Settings.getEntryAssistTabStops());
        assertEquals(false, Settings.getAutoSkipEnabled());
        assertEquals(new Color(0x12, 0x34, 0x56), Settings.getColorOverride(3, null));
        assertEquals(Color.WHITE, Settings.getMonoColorOverride("BACKGROUND", null));
        assertEquals("shift TAB, ctrl B", Settings.getKeyBinding("shift TAB", null));
        assertEquals("ctrl E", Settings.getKeyBinding("ERASE_INPUT", null));
        assertEquals("ctrl F1", Settings.getKeyBinding("PF13", null));
    }

    @Test
    void iniReaderTakesAliasesAndSkipsBadLines(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("hand.cfg");
        // Mixes section names in different cases (Appearance, connection) with alias keys such as
        // ssl, maskChar and mode, and ends with an empty line.
        Files.writeString(ini, String.join("\n",
                "looseKey = before any section",
                "; comment",
                "# comment",
                "[Appearance]",
                "theme = light",
                "fontSize = big",
                "uiFontSize = 100",
                "no equals sign here",
                "[connection]",
                "startupBehavior = do_nothing",
                "ssl = true",
                "maskChar = xy",
                "[colors]",
                "color_1 = 0xff0000",
                "color_x = #00ff00",
                "[graphics]",
                "mode = none",
                "graphicsMode = FULL",
                "[custom]",
                "hotspotsEnabled = false",
                ""));
        Settings.loadFromIniFile(ini.toString());

        assertEquals(UITheme.LIGHT, Settings.getJavaUiTheme());
        assertEquals(16, Settings.getFontSize(), "a bad number is skipped, its default stays");
        // 100 exceeds the top of 8..48, so it is clamped to 48.
        assertEquals(48, Settings.getUiFontSize(), "clamped to 8..48");
        assertEquals(Settings.StartupBehavior.DO_NOTHING, Settings.getStartupBehavior());
        assertEquals(true, Settings.getAutoConnectTls());
        // maskChar = xy keeps only its first character.
        assertEquals("x", Settings.getInputMaskChar());
        // 0xff0000 is red 255, green 0, blue 0, equal to Color.RED.
        assertEquals(Color.RED, Settings.getColorOverride(1, null));
        // Of the two lines naming the graphics mode, the result is BOTH, not the earlier "none".
        assertEquals(GraphicsMode.BOTH, Settings.getGraphicsMode());
        // Other sections and keys before the first section are stored under their bare key.
        assertEquals(false, Settings.getHotspotsEnabled());
        assertEquals("before any section", NODE.get("looseKey", null));

        // A missing file throws FileNotFoundException rather than loading nothing.
        assertThrows(FileNotFoundException.class,
                () -> Settings.loadFromIniFile(dir.resolve("missing.ini").toString()));
    }
}
