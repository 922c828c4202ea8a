/*
 * Stores the terminal client's user settings as flat keys in a single per-user Java Preferences
 * node and moves them to and from an INI-style text file. Each setting has a static getter that
 * supplies its own default when the key is absent. It is paired with a setter that often
 * normalises the value (clamping, trimming, upper-casing, fallback) before writing and, for many
 * keys, flushes the node. loadFromIniFile reads the file line by line, tracks the current section
 * and hands each key=value pair to applyConfigEntry, which routes it to the matching setter or
 * stores it verbatim. exportToIniFile works the other way: it calls the getters and writes section
 * blocks with key names that applyConfigEntry accepts, so an exported file can be loaded again.
 */
package haus.nightmare.j3270.config;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Every member is static, so all callers in the process read and write the same preference node;
 * there is no instance state.
 */
public class Settings {

    /**
     * One node keyed by this class's package holds every setting; each key name is a plain string
     * repeated in its getter, its setter and, for many keys, in the INI import or export, so a
     * renamed key must be changed in all of those places together.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Settings.class);
    private static final Logger log = Logger.getLogger(Settings.class.getName());

    /**
     * Reads the stored enum name and lets UITheme.fromString turn it into a theme; the DARK name
     * is the default when nothing is stored.
     */
    public static UITheme getJavaUiTheme() {
        return UITheme.fromString(prefs.get("javaUiTheme", UITheme.DARK.name()));
    }

    /**
     * A null theme is stored as DARK, so after this call the key always holds a theme name.
     */
    public static void setJavaUiTheme(UITheme theme) {
        prefs.put("javaUiTheme", theme != null ? theme.name() : UITheme.DARK.name());
    }

    public static String getFontFamily() {
        return prefs.get("fontFamily", "Monospaced");
    }

    /**
     * Stores the name as given, with no blank check, then requests a flush of the node.
     */
    public static void setFontFamily(String family) {
        prefs.put("fontFamily", family);
        flushPrefs();
    }

    public static int getFontSize() {
        // Default terminal font size is 16; no range check is applied, unlike the UI font size.
        return prefs.getInt("fontSize", 16);
    }

    public static void setFontSize(int size) {
        prefs.putInt("fontSize", size);
        flushPrefs();
    }

    public static String getUiFontFamily() {
        return prefs.get("uiFontFamily", "SansSerif");
    }

    public static void setUiFontFamily(String family) {
        // Null or whitespace-only names are replaced by SansSerif, the same value the getter
        // defaults to.
        prefs.put("uiFontFamily", family != null && !family.trim().isEmpty() ? family : "SansSerif");
        flushPrefs();
    }

    public static int getUiFontSize() {
        return prefs.getInt("uiFontSize", 13);
    }

    public static void setUiFontSize(int size) {
        // Clamps to 8..48 before storing: 100 becomes 48, 4 becomes 8, 13 stays 13.
        prefs.putInt("uiFontSize", Math.max(8, Math.min(size, 48)));
        flushPrefs();
    }

    /**
     * Pushes pending writes to the backing store; any failure is swallowed, so setters that call
     * this never throw from the flush.
     */
    private static void flushPrefs() {
        try {
            prefs.flush();
        } catch (Exception e) {
            /* ignore */ }
    }

    /**
     * Choices are persisted by their constant names, so a stored name that no longer matches a
     * constant falls back in the getter.
     */
    public enum StartupBehavior {
        SHOW_CONNECT,
        DO_NOTHING,
        AUTO_CONNECT
    }

    public static StartupBehavior getStartupBehavior() {
        String val = prefs.get("startupBehavior", StartupBehavior.SHOW_CONNECT.name());
        try {
            // valueOf is case-sensitive and throws on an unknown name; that case, such as a
            // hand-edited 'show_connect', yields SHOW_CONNECT instead of an exception.
            return StartupBehavior.valueOf(val);
        } catch (IllegalArgumentException e) {
            return StartupBehavior.SHOW_CONNECT;
        }
    }

    public static void setStartupBehavior(StartupBehavior behavior) {
        // behavior must be non-null, since name() is called on it.
        prefs.put("startupBehavior", behavior.name());
    }

    public static String getAutoConnectHost() {
        // An empty string means no host is set; exportToIniFile uses that to skip the whole
        // auto-connect block.
        return prefs.get("autoConnectHost", "");
    }

    public static void setAutoConnectHost(String host) {
        prefs.put("autoConnectHost", host);
    }

    public static int getAutoConnectPort() {
        // Defaults to 23; the setter stores any int without a range check.
        return prefs.getInt("autoConnectPort", 23);
    }

    public static void setAutoConnectPort(int port) {
        prefs.putInt("autoConnectPort", port);
    }

    public static boolean getAutoConnectTls() {
        return prefs.getBoolean("autoConnectTls", false);
    }

    public static void setAutoConnectTls(boolean enabled) {
        prefs.putBoolean("autoConnectTls", enabled);
    }

    public static boolean getAutoConnectVerifyCert() {
        return prefs.getBoolean("autoConnectVerifyCert", true);
    }

    public static void setAutoConnectVerifyCert(boolean enabled) {
        prefs.putBoolean("autoConnectVerifyCert", enabled);
    }

    public static boolean getAutoConnectTn3270e() {
        return prefs.getBoolean("autoConnectTn3270e", true);
    }

    public static void setAutoConnectTn3270e(boolean enabled) {
        prefs.putBoolean("autoConnectTn3270e", enabled);
    }

    public static boolean getAutoSysUnlock() {
        return prefs.getBoolean("autoSysUnlock", true);
    }

    public static void setAutoSysUnlock(boolean enabled) {
        prefs.putBoolean("autoSysUnlock", enabled);
        flushPrefs();
    }

    public static boolean getAutoConnectKeepAlive() {
        return prefs.getBoolean("autoConnectKeepAlive", true);
    }

    public static void setAutoConnectKeepAlive(boolean enabled) {
        prefs.putBoolean("autoConnectKeepAlive", enabled);
        flushPrefs();
    }

    public static int getAutoConnectKeepAliveInterval() {
        // Defaults to 120; the setter stores the value unchecked, so zero or negative numbers
        // reach callers as they are.
        return prefs.getInt("autoConnectKeepAliveInterval", 120);
    }

    public static void setAutoConnectKeepAliveInterval(int interval) {
        prefs.putInt("autoConnectKeepAliveInterval", interval);
        flushPrefs();
    }

    public static boolean getAutoConnectAutoReconnect() {
        return prefs.getBoolean("autoConnectAutoReconnect", false);
    }

    public static void setAutoConnectAutoReconnect(boolean enabled) {
        prefs.putBoolean("autoConnectAutoReconnect", enabled);
        flushPrefs();
    }

    /**
     * Alias for getAutoConnectAutoReconnect; both names read the same autoConnectAutoReconnect
     * key.
     */
    public static boolean getAutoReconnect() {
        return getAutoConnectAutoReconnect();
    }

    /** Default host type, stored upper-case; "TSO" when unset. */
    public static String getDefaultHostType() {
        return prefs.get("defaultHostType", "TSO");
    }

    public static void setDefaultHostType(String hostType) {
        // Trims and upper-cases before storing, so ' tso ' is saved as 'TSO'; null or blank also
        // becomes TSO.
        prefs.put("defaultHostType", hostType != null && !hostType.trim().isEmpty()
                ? hostType.trim().toUpperCase() : "TSO");
        flushPrefs();
    }

    /**
     * Alias that writes the same key as setAutoConnectAutoReconnect, including its flush.
     */
    public static void setAutoReconnect(boolean enabled) {
        setAutoConnectAutoReconnect(enabled);
    }

    public static int getAutoConnectReconnectMaxRetries() {
        // Defaults to 5 retries; the setter stores any int unchecked.
        return prefs.getInt("autoConnectReconnectMaxRetries", 5);
    }

    public static void setAutoConnectReconnectMaxRetries(int retries) {
        prefs.putInt("autoConnectReconnectMaxRetries", retries);
        flushPrefs();
    }

    public static boolean getInputMask() {
        return prefs.getBoolean("inputMask", true);
    }

    public static void setInputMask(boolean enabled) {
        prefs.putBoolean("inputMask", enabled);
        flushPrefs();
    }

    /**
     * Alias of getInputMask; both read the inputMask key, which setInputMaskEnabled also writes
     * through setInputMask.
     */
    public static boolean getInputMaskEnabled() {
        return getInputMask();
    }

    public static void setInputMaskEnabled(boolean enabled) {
        setInputMask(enabled);
    }

    public static String getInputMaskChar() {
        return prefs.get("inputMaskChar", "*");
    }

    public static void setInputMaskChar(String maskChar) {
        // Keeps only the first character of the trimmed text, so ' #x ' becomes '#'; null or blank
        // falls back to '*'.
        prefs.put("inputMaskChar", maskChar != null && !maskChar.trim().isEmpty()
                ? maskChar.trim().substring(0, 1) : "*");
        flushPrefs();
    }

    public static GraphicsMode getGraphicsMode() {
        // The stored enum name is converted by GraphicsMode.fromString; the BOTH name is the
        // default when nothing is stored.
        String stored = prefs.get("graphicsMode", GraphicsMode.BOTH.name());
        return GraphicsMode.fromString(stored);
    }

    public static void setGraphicsMode(GraphicsMode mode) {
        // A null mode is stored as BOTH.
        prefs.put("graphicsMode", mode != null ? mode.name() : GraphicsMode.BOTH.name());
    }

    public static String getCodePage() {
        return prefs.get("codePage", "037");
    }

    public static void setCodePage(String codePage) {
        // Trims the value; null or blank becomes '037', the getter's default.
        prefs.put("codePage", codePage != null && !codePage.trim().isEmpty()
                ? codePage.trim() : "037");
    }

    /** Number of rows for dynamic (non-predefined) host models. Default 62. */
    public static int getDynamicRows() {
        return prefs.getInt("dynamicRows", 62);
    }

    public static void setDynamicRows(int rows) {
        // Values below 1 are raised to 1, so 0 or -5 is stored as 1; there is no upper bound.
        prefs.putInt("dynamicRows", Math.max(1, rows));
    }

    /** Number of columns for dynamic (non-predefined) host models. Default 160. */
    public static int getDynamicCols() {
        return prefs.getInt("dynamicCols", 160);
    }

    public static void setDynamicCols(int cols) {
        // Same lower bound as the rows: anything under 1 is stored as 1, with no upper limit.
        prefs.putInt("dynamicCols", Math.max(1, cols));
    }

    public static Color getColorOverride(int index, Color defaultColor) {
        // Looks up 'color_' plus the index, e.g. color_3; a missing key or text that Color.decode
        // rejects returns defaultColor rather than throwing.
        String hex = prefs.get("color_" + index, null);
        try {
            return hex != null ? Color.decode(hex) : defaultColor;
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }

    public static void setColorOverride(int index, Color color) {
        // Writes lower-case six-digit hex with a leading '#', e.g. red 255, green 128, blue 0
        // gives '#ff8000'; alpha is dropped, and Color.decode reads this form back in the getter.
        prefs.put("color_" + index, String.format("#%02x%02x%02x",
                color.getRed(), color.getGreen(), color.getBlue()));
    }

    public static Color getMonoColorOverride(String group, Color defaultColor) {
        // Same lookup and fallback as getColorOverride, but keyed by 'mono_' plus the group name,
        // e.g. mono_NORMAL.
        String hex = prefs.get("mono_" + group, null);
        try {
            return hex != null ? Color.decode(hex) : defaultColor;
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }

    public static void setMonoColorOverride(String group, Color color) {
        prefs.put("mono_" + group, String.format("#%02x%02x%02x",
                color.getRed(), color.getGreen(), color.getBlue()));
    }

    public static boolean isMac() {
        String os = System.getProperty("os.name");
        // Lower-cases the os.name property and looks for 'mac'; a missing property counts as not a
        // Mac.
        return os != null && os.toLowerCase().contains("mac");
    }

    public static String getDefaultBinding(String action) {
        boolean mac = isMac();
        return switch (action) {
            case "COPY" ->
                mac ? "meta C, ctrl C, ctrl INSERT, ctrl shift C"
                        : "ctrl C, ctrl INSERT, ctrl shift C";
            case "PASTE" ->
                mac ? "meta V, ctrl V, shift INSERT, ctrl shift V"
                        : "ctrl V, shift INSERT, ctrl shift V";
            case "SELECTALL" ->
                mac ? "meta A, ctrl A" : "ctrl A";
            case "INSERT" ->
                mac ? "INSERT, HELP, alt I" : "INSERT, ctrl I";
            case "ERASE_INPUT" ->
                "alt E";
            case "NEWLINE" ->
                "shift ENTER";
            case "DUP" ->
                "alt D";
            case "FIELD_MARK" ->
                "alt M";
            case "ATTN" ->
                "alt A";
            case "SYSREQ" ->
                "alt S";
            case "CURSEL" ->
                "alt Q";
            case "CLEAR" ->
                "alt C";
            case "STATUS_BAR" ->
                "alt B";
            // Actions without a built-in list return their own name, so getDefaultBinding("ENTER")
            // yields "ENTER".
            default ->
                action;
        };
    }

    public static String getKeyBinding(String action, String defaultValue) {
        // Stored bindings live under 'key_' plus the action name; when nothing is stored the
        // caller's default is returned unchanged and nothing is written.
        String val = prefs.get("key_" + action, null);
        if (val == null) {
            return defaultValue;
        }
        // When INSERT is stored as exactly 'INSERT', the stored value is overwritten with
        // defaultValue and that is returned, so this getter can write to the node.
        if ("INSERT".equals(action) && "INSERT".equals(val)) {
            prefs.put("key_INSERT", defaultValue);
            return defaultValue;
        }
        // PASTE gets the same rewrite when its stored value is exactly 'alt STE' or 'PASTE'; any
        // other stored value is returned as is.
        if ("PASTE".equals(action) && ("alt STE".equals(val) || "PASTE".equals(val))) {
            prefs.put("key_PASTE", defaultValue);
            return defaultValue;
        }
        return val;
    }

    public static void setKeyBinding(String action, String value) {
        // The value is stored verbatim without checking that it names a valid key stroke;
        // exportToIniFile writes it back out under the bare action name.
        prefs.put("key_" + action, value);
    }

    /**
     * Loads configuration from an INI-style file.
     *
     * Supported file format: Simple key-value pairs grouped into sections:
     * - [appearance] - Theme, fonts, rulers - [behavior]/[connection] -
     * Auto-connect, paste, input mask - [clipboard] - Paste options
     * - [colors] - Color overrides - [keybindings] - Custom key
     * bindings - [graphics] - Graphics mode - [entryassist]/[modes] -
     * Entry assist and mode options. Other sections are stored as raw preferences.
     *
     * Example usage:
     * java -jar j3270.jar -c /path/to/config.cfg
     *
     * @param configPath path to the config file
     * @throws IOException if the file cannot be read
     */
    public static void loadFromIniFile(String configPath) throws IOException {
        // A missing path fails with FileNotFoundException before any setting is touched; a file
        // that exists but can't be opened surfaces as the IOException from FileReader.
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            throw new FileNotFoundException("Config file not found: " + configPath);
        }

        log.info("Loading configuration from: " + configPath);

        // Lines before the first header keep this empty section name, which applyConfigEntry
        // treats like any unknown section and stores as raw preferences.
        String currentSection = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            // Counts every physical line, including skipped blanks and comments, so log messages
            // point at the real 1-based line in the file.
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();

                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    // Comments are recognised only when ';' or '#' is the first non-blank
                    // character; a trailing '; note' after a value stays part of the value, so
                    // 'fontSize = 14 ; big' fails parseInt.
                    continue;
                }

                // Check for section header [section]
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Section names are trimmed and lower-cased, so '[ Appearance ]' becomes
                    // 'appearance'; keys below are not lower-cased and must match
                    // applyConfigEntry's spelling.
                    currentSection = line.substring(1, line.length() - 1).toLowerCase().trim();
                    continue;
                }

                // Parse key=value pairs
                int eqIndex = line.indexOf('=');
                if (eqIndex < 0) {
                    log.warning("Config line " + lineNumber + ": no '=' found, skipping: " + line);
                    continue;
                }

                // Splits at the first '=', so 'a = b=c' gives key 'a' and value 'b=c'; an empty
                // key or empty value is passed on as is.
                String key = line.substring(0, eqIndex).trim();
                String value = line.substring(eqIndex + 1).trim();

                try {
                    // Any exception from one entry, such as a non-numeric port, is logged with its
                    // line number and loading goes on; entries already applied stay applied, so a
                    // bad file can leave settings partly changed.
                    applyConfigEntry(currentSection, key, value);
                } catch (Exception e) {
                    log.log(Level.WARNING,
                            "Config line " + lineNumber + ": error applying " + key + "=" + value, e);
                }
            }
        }

        // Logged even when some entries failed, since those were only warned about.
        log.info("Configuration loaded successfully.");
    }

    public static boolean getBlockSelectMode() {
        return prefs.getBoolean("blockSelectMode", false);
    }

    public static void setBlockSelectMode(boolean enabled) {
        prefs.putBoolean("blockSelectMode", enabled);
    }

    public static boolean getBlockPaste() {
        return prefs.getBoolean("blockPaste", true);
    }

    public static void setBlockPaste(boolean enabled) {
        prefs.putBoolean("blockPaste", enabled);
        flushPrefs();
    }

    public static boolean getEnablePasteFromExcel() {
        return prefs.getBoolean("enablePasteFromExcel", true);
    }

    public static void setEnablePasteFromExcel(boolean enabled) {
        prefs.putBoolean("enablePasteFromExcel", enabled);
        flushPrefs();
    }

    public static boolean getPasteStopAtProtectedLine() {
        return prefs.getBoolean("pasteStopAtProtectedLine", false);
    }

    public static void setPasteStopAtProtectedLine(boolean enabled) {
        prefs.putBoolean("pasteStopAtProtectedLine", enabled);
        flushPrefs();
    }

    public static boolean getTrimRectSizingHandles() {
        return prefs.getBoolean("trimRectSizingHandles", false);
    }

    public static void setTrimRectSizingHandles(boolean enabled) {
        prefs.putBoolean("trimRectSizingHandles", enabled);
        flushPrefs();
    }

    public static boolean getTrimRectRemainAfterEdit() {
        return prefs.getBoolean("trimRectRemainAfterEdit", false);
    }

    public static void setTrimRectRemainAfterEdit(boolean enabled) {
        prefs.putBoolean("trimRectRemainAfterEdit", enabled);
        flushPrefs();
    }

    public static boolean getPasteWordBreak() {
        return prefs.getBoolean("pasteWordBreak", true);
    }

    public static void setPasteWordBreak(boolean enabled) {
        prefs.putBoolean("pasteWordBreak", enabled);
        flushPrefs();
    }

    public static boolean getCrosshairRuler() {
        return prefs.getBoolean("crosshairRuler", false);
    }

    public static void setCrosshairRuler(boolean enabled) {
        prefs.putBoolean("crosshairRuler", enabled);
    }

    public static boolean getHotspotsEnabled() {
        return prefs.getBoolean("hotspotsEnabled", true);
    }

    public static void setHotspotsEnabled(boolean enabled) {
        prefs.putBoolean("hotspotsEnabled", enabled);
        flushPrefs();
    }

    public static boolean getHotspotsUrlEnabled() {
        return prefs.getBoolean("hotspotsUrlEnabled", true);
    }

    public static void setHotspotsUrlEnabled(boolean enabled) {
        prefs.putBoolean("hotspotsUrlEnabled", enabled);
        flushPrefs();
    }

    public static boolean getHotspotsPfEnabled() {
        return prefs.getBoolean("hotspotsPfEnabled", true);
    }

    public static void setHotspotsPfEnabled(boolean enabled) {
        prefs.putBoolean("hotspotsPfEnabled", enabled);
        flushPrefs();
    }

    public static boolean getHotspotsMenuChoicesEnabled() {
        return prefs.getBoolean("hotspotsMenuChoicesEnabled", true);
    }

    public static void setHotspotsMenuChoicesEnabled(boolean enabled) {
        prefs.putBoolean("hotspotsMenuChoicesEnabled", enabled);
        flushPrefs();
    }

    public static boolean getMouseWheelEnabled() {
        return prefs.getBoolean("mouseWheelEnabled", true);
    }

    public static void setMouseWheelEnabled(boolean enabled) {
        prefs.putBoolean("mouseWheelEnabled", enabled);
        flushPrefs();
    }

    public static String getMouseWheelUpKey() {
        return prefs.get("mouseWheelUpKey", "[pf7]");
    }

    public static void setMouseWheelUpKey(String key) {
        // Trims the key text; null or blank restores the default '[pf7]'.
        prefs.put("mouseWheelUpKey", key != null && !key.trim().isEmpty() ? key.trim() : "[pf7]");
        flushPrefs();
    }

    public static String getMouseWheelDownKey() {
        return prefs.get("mouseWheelDownKey", "[pf8]");
    }

    public static void setMouseWheelDownKey(String key) {
        // Trims the key text; null or blank restores the default '[pf8]'.
        prefs.put("mouseWheelDownKey", key != null && !key.trim().isEmpty() ? key.trim() : "[pf8]");
        flushPrefs();
    }

    public static boolean getStatusBarVisible() {
        return prefs.getBoolean("statusBarVisible", true);
    }

    public static void setStatusBarVisible(boolean visible) {
        prefs.putBoolean("statusBarVisible", visible);
    }

    public static String getCursorStyle() {
        return prefs.get("cursorStyle", "BLOCK");
    }

    public static void setCursorStyle(String style) {
        // Upper-cases the style, so 'underline' is stored as 'UNDERLINE'; null becomes BLOCK, and
        // the name is not checked against any list.
        prefs.put("cursorStyle", style != null ? style.toUpperCase() : "BLOCK");
    }

    public static boolean getEntryAssistDocMode() {
        return prefs.getBoolean("entryAssistDocMode", false);
    }

    public static void setEntryAssistDocMode(boolean enabled) {
        prefs.putBoolean("entryAssistDocMode", enabled);
    }

    public static boolean getEntryAssistWordWrap() {
        return prefs.getBoolean("entryAssistWordWrap", false);
    }

    public static void setEntryAssistWordWrap(boolean enabled) {
        prefs.putBoolean("entryAssistWordWrap", enabled);
    }

    public static int getEntryAssistStartCol() {
        return prefs.getInt("entryAssistStartCol", 1);
    }

    public static void setEntryAssistStartCol(int col) {
        prefs.putInt("entryAssistStartCol", col);
    }

    public static int getEntryAssistEndCol() {
        return prefs.getInt("entryAssistEndCol", 80);
    }

    public static void setEntryAssistEndCol(int col) {
        prefs.putInt("entryAssistEndCol", col);
    }

    public static boolean getEntryAssistBell() {
        return prefs.getBoolean("entryAssistBell", false);
    }

    public static void setEntryAssistBell(boolean enabled) {
        prefs.putBoolean("entryAssistBell", enabled);
    }

    public static int getEntryAssistBellCol() {
        return prefs.getInt("entryAssistBellCol", 75);
    }

    public static void setEntryAssistBellCol(int col) {
        prefs.putInt("entryAssistBellCol", col);
    }

    public static String getEntryAssistTabStops() {
        // The default stops are every fifth column from 5 to 75, written as 1-based column
        // numbers.
        return prefs.get("entryAssistTabStops", "5,10,15,20,25,30,35,40,45,50,55,60,65,70,75");
    }

    public static void setEntryAssistTabStops(String tabStops) {
        // Null is stored as an empty string, which getEntryAssistTabStopsArray turns into an empty
        // array.
        prefs.put("entryAssistTabStops", tabStops != null ? tabStops : "");
    }

    /** Parses the 1-based tab stop list into 0-based columns, skipping invalid entries. */
    public static int[] getEntryAssistTabStopsArray() {
        String tabStops = getEntryAssistTabStops();
        if (tabStops == null || tabStops.trim().isEmpty()) {
            // A blank list yields an empty array rather than one with a zero stop.
            return new int[0];
        }
        String[] parts = tabStops.split(",");
        List<Integer> stops = new ArrayList<>();
        for (String part : parts) {
            try {
                // Each part is trimmed and parsed on its own; non-numbers and values of 0 or less
                // are dropped. For '5, x, 0,10' the result is [4, 9], with order and any
                // duplicates kept as written.
                int val = Integer.parseInt(part.trim());
                if (val > 0) {
                    stops.add(val - 1);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Copies the boxed list into a primitive array of the same length.
        int[] result = new int[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            result[i] = stops.get(i);
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Modes settings
    // -----------------------------------------------------------------------
    public static boolean getInsertOffOnAid() {
        // insertOffOnAid, numericFieldLock and autoSkipEnabled default to true, fourColorOverride
        // to false.
        return prefs.getBoolean("insertOffOnAid", true);
    }

    public static void setInsertOffOnAid(boolean enabled) {
        prefs.putBoolean("insertOffOnAid", enabled);
    }

    public static boolean getFourColorOverride() {
        return prefs.getBoolean("fourColorOverride", false);
    }

    public static void setFourColorOverride(boolean enabled) {
        prefs.putBoolean("fourColorOverride", enabled);
    }

    public static boolean getNumericFieldLock() {
        return prefs.getBoolean("numericFieldLock", true);
    }

    public static void setNumericFieldLock(boolean enabled) {
        prefs.putBoolean("numericFieldLock", enabled);
    }

    public static boolean getAutoSkipEnabled() {
        return prefs.getBoolean("autoSkipEnabled", true);
    }

    public static void setAutoSkipEnabled(boolean enabled) {
        prefs.putBoolean("autoSkipEnabled", enabled);
    }

    /**
     * Routes one entry by section, then by key; the key switches are case-sensitive and accept
     * several spellings per setting, e.g. 'tls', 'ssl' and 'useTls' all reach setAutoConnectTls.
     * Errors from Integer.parseInt, Color.decode or valueOf propagate to loadFromIniFile, which
     * logs them.
     */
    private static void applyConfigEntry(String section, String key, String value) {
        switch (section) {
            case "appearance" -> {
                switch (key) {
                    case "fontFamily" -> setFontFamily(value);
                    // Numbers go through Integer.parseInt, so '14pt' throws; booleans use
                    // Boolean.parseBoolean, where anything but 'true' in any case, such as 'yes',
                    // becomes false.
                    case "fontSize" -> setFontSize(Integer.parseInt(value));
                    case "uiFontFamily", "uifontfamily", "uifont", "uiFont" ->
                        setUiFontFamily(value);
                    case "uiFontSize", "uifontsize" ->
                        setUiFontSize(Integer.parseInt(value));
                    // The value passes through UITheme.fromString before setJavaUiTheme stores the
                    // theme's name.
                    case "javaUiTheme", "theme", "uiTheme" -> setJavaUiTheme(UITheme.fromString(value));
                    case "crosshairRuler", "ruler" -> setCrosshairRuler(Boolean.parseBoolean(value));
                    case "statusBarVisible", "statusbar", "statusBar", "showStatusBar" -> setStatusBarVisible(Boolean.parseBoolean(value));
                    case "cursorStyle" -> setCursorStyle(value);
                    default -> log.warning("Unknown appearance key: " + key);
                }
            }
            // 'behavior' and 'connection' share one key table, so a key may sit under either
            // header.
            case "behavior", "connection" -> {
                switch (key) {
                    // The value is upper-cased before valueOf, so 'auto_connect' works; an unknown
                    // name throws and is logged by the caller.
                    case "startupBehavior" -> setStartupBehavior(StartupBehavior.valueOf(value.toUpperCase()));
                    case "autoConnectHost", "host" -> setAutoConnectHost(value);
                    case "autoConnectPort", "port" -> setAutoConnectPort(Integer.parseInt(value));
                    case "autoConnectTls", "tls", "ssl", "useTls" -> setAutoConnectTls(Boolean.parseBoolean(value));
                    case "autoConnectVerifyCert", "verifyCert", "tlsVerifyCert" -> setAutoConnectVerifyCert(Boolean.parseBoolean(value));
                    case "autoConnectTn3270e", "tn3270e", "enableTn3270e" -> setAutoConnectTn3270e(Boolean.parseBoolean(value));
                    case "codePage", "codepage", "charset" -> setCodePage(value);
                    case "dynamicRows", "dynamic_rows" -> setDynamicRows(Integer.parseInt(value));
                    case "dynamicCols", "dynamic_cols" -> setDynamicCols(Integer.parseInt(value));
                    case "hostType", "hosttype", "host_type" -> setDefaultHostType(value);
                    case "blockSelectMode" -> setBlockSelectMode(Boolean.parseBoolean(value));
                    case "blockPaste" -> setBlockPaste(Boolean.parseBoolean(value));
                    // Three spellings all write the autoConnectAutoReconnect key.
                    case "autoReconnect", "auto_reconnect", "autoConnectAutoReconnect" -> setAutoConnectAutoReconnect(Boolean.parseBoolean(value));
                    case "reconnectMaxRetries", "autoConnectReconnectMaxRetries" -> setAutoConnectReconnectMaxRetries(Integer.parseInt(value));
                    case "inputMask", "input_mask", "inputMaskEnabled", "maskInput" -> setInputMask(Boolean.parseBoolean(value));
                    case "inputMaskChar", "input_mask_char", "maskChar" -> setInputMaskChar(value);
                    case "autoSysUnlock", "auto_sys_unlock" -> setAutoSysUnlock(Boolean.parseBoolean(value));
                    // 'blockPasteMode' is another name for blockPaste; the paste and
                    // trim-rectangle keys here mirror the clipboard table.
                    case "blockPasteMode" -> setBlockPaste(Boolean.parseBoolean(value));
                    case "enablePasteFromExcel", "pasteFromExcel", "excelPaste" -> setEnablePasteFromExcel(Boolean.parseBoolean(value));
                    case "pasteStopAtProtectedLine", "stopAtProtected", "pasteStopAtProtected" -> setPasteStopAtProtectedLine(Boolean.parseBoolean(value));
                    case "trimRectSizingHandles", "sizingHandles" -> setTrimRectSizingHandles(Boolean.parseBoolean(value));
                    case "trimRectRemainAfterEdit", "remainAfterEdit" -> setTrimRectRemainAfterEdit(Boolean.parseBoolean(value));
                    case "pasteWordBreak", "wordBreak" -> setPasteWordBreak(Boolean.parseBoolean(value));
                    default ->
                        log.warning("Unknown behavior/connection key: " + key);
                }
            }
            // The clipboard keys repeat the paste entries of the behavior table, so either section
            // sets the same preferences.
            case "clipboard" -> {
                switch (key) {
                    case "blockPaste", "blockPasteMode" -> setBlockPaste(Boolean.parseBoolean(value));
                    case "enablePasteFromExcel", "pasteFromExcel", "excelPaste" -> setEnablePasteFromExcel(Boolean.parseBoolean(value));
                    case "pasteStopAtProtectedLine", "stopAtProtected", "pasteStopAtProtected" -> setPasteStopAtProtectedLine(Boolean.parseBoolean(value));
                    case "trimRectSizingHandles", "sizingHandles" -> setTrimRectSizingHandles(Boolean.parseBoolean(value));
                    case "trimRectRemainAfterEdit", "remainAfterEdit" -> setTrimRectRemainAfterEdit(Boolean.parseBoolean(value));
                    case "pasteWordBreak", "wordBreak" -> setPasteWordBreak(Boolean.parseBoolean(value));
                    default ->
                        log.warning("Unknown clipboard key: " + key);
                }
            }
            case "colors" -> {
                if (key.startsWith("color_")) {
                    // Takes the text after 'color_' as the index, so 'color_12' gives 12; a
                    // non-numeric suffix throws NumberFormatException. Any int is accepted here,
                    // though export only scans indexes 0 to 15.
                    int idx = Integer.parseInt(key.substring(6));
                    setColorOverride(idx, Color.decode(value));
                } else if (key.startsWith("mono_")) {
                    // Everything after 'mono_' is the group, e.g. 'mono_PROTECTED_HIGH' gives
                    // 'PROTECTED_HIGH'; export writes back only its five named groups.
                    String group = key.substring(5);
                    setMonoColorOverride(group, Color.decode(value));
                } else {
                    log.warning("Unknown colors key: " + key);
                }
            }
            case "keybindings" -> {
                // Every key in this section becomes a binding under 'key_' plus the key as
                // written, e.g. 'PF3 = F3' stores key_PF3, with no check against known actions.
                setKeyBinding(key, value);
            }
            case "graphics" -> {
                // Unlike the other sections, this key is matched ignoring case, so 'GraphicsMode'
                // and 'MODE' both work.
                if ("graphicsMode".equalsIgnoreCase(key) || "mode".equalsIgnoreCase(key)) {
                    setGraphicsMode(GraphicsMode.fromString(value));
                } else {
                    log.warning("Unknown graphics key: " + key);
                }
            }
            // 'entryassist' and 'modes' share one table, matching the two sections exportToIniFile
            // writes.
            case "entryassist", "modes" -> {
                switch (key) {
                    case "docMode", "entryAssistDocMode" -> setEntryAssistDocMode(Boolean.parseBoolean(value));
                    case "wordWrap", "entryAssistWordWrap" -> setEntryAssistWordWrap(Boolean.parseBoolean(value));
                    case "startCol", "entryAssistStartCol" -> setEntryAssistStartCol(Integer.parseInt(value));
                    case "endCol", "entryAssistEndCol" -> setEntryAssistEndCol(Integer.parseInt(value));
                    case "bell", "entryAssistBell" -> setEntryAssistBell(Boolean.parseBoolean(value));
                    case "bellCol", "entryAssistBellCol" -> setEntryAssistBellCol(Integer.parseInt(value));
                    case "tabStops", "entryAssistTabStops" -> setEntryAssistTabStops(value);
                    case "insertOffOnAid" -> setInsertOffOnAid(Boolean.parseBoolean(value));
                    case "fourColorOverride" -> setFourColorOverride(Boolean.parseBoolean(value));
                    case "numericFieldLock" -> setNumericFieldLock(Boolean.parseBoolean(value));
                    case "autoSkip", "autoSkipEnabled" -> setAutoSkipEnabled(Boolean.parseBoolean(value));
                    default ->
                        log.warning("Unknown entryassist/modes key: " + key);
                }
            }
            // Any other section, including the empty one before the first header, stores the bare
            // key and value directly; this is how the general block of an export is read back,
            // e.g. 'hotspotsEnabled = false' sets the hotspotsEnabled key, which getBoolean later
            // parses.
            default -> {
                log.fine("Setting raw preference: " + key + " = " + value);
                prefs.put(key, value);
            }
        }
    }

    /**
     * Exports current settings to an INI file.
     *
     * The file can be loaded later with the -c option or used as a template
     * for custom profiles.
     *
     * @param filePath path to save the INI file
     * @throws IOException if the file cannot be written
     */
    public static void exportToIniFile(String filePath) throws IOException {
        // FileWriter replaces any existing file at the path; try-with-resources closes the writer
        // when the block ends.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filePath)))) {

            // Header
            writer.println("; j3270 Configuration File");
            // The header lines start with ';', so loadFromIniFile skips them as comments.
            writer.println("; Exported on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // Only the file name, not the full path, goes into the hint line.
            writer.println("; Load with: java -jar j3270.jar -c " + new File(filePath).getName());
            writer.println();

            writer.println("[appearance]");
            // Each line uses 'key = value'; the loader trims both sides of the '=', so the spaces
            // are harmless.
            writer.println("javaUiTheme = " + getJavaUiTheme().name());
            writer.println("uiFontFamily = " + getUiFontFamily());
            writer.println("uiFontSize = " + getUiFontSize());
            writer.println("fontFamily = " + getFontFamily());
            writer.println("fontSize = " + getFontSize());
            writer.println("crosshairRuler = " + getCrosshairRuler());
            writer.println("statusBarVisible = " + getStatusBarVisible());
            writer.println("cursorStyle = " + getCursorStyle());
            writer.println();

            writer.println("[behavior]");
            writer.println("startupBehavior = " + getStartupBehavior().name());
            // Host, port and TLS details are written only when a host is set; otherwise the block
            // is left out, and loading the file leaves those preferences untouched.
            String autoHost = getAutoConnectHost();
            if (autoHost != null && !autoHost.isEmpty()) {
                writer.println("autoConnectHost = " + autoHost);
                writer.println("autoConnectPort = " + getAutoConnectPort());
                writer.println("autoConnectTls = " + getAutoConnectTls());
                writer.println("autoConnectVerifyCert = " + getAutoConnectVerifyCert());
                writer.println("autoConnectTn3270e = " + getAutoConnectTn3270e());
            }
            writer.println("codePage = " + getCodePage());
            writer.println("hostType = " + getDefaultHostType());
            writer.println("dynamicRows = " + getDynamicRows());
            writer.println("dynamicCols = " + getDynamicCols());
            writer.println("blockSelectMode = " + getBlockSelectMode());
            writer.println("blockPaste = " + getBlockPaste());
            // Written under the short alias autoReconnect, which applyConfigEntry maps to the same
            // key.
            writer.println("autoReconnect = " + getAutoConnectAutoReconnect());
            writer.println("autoConnectReconnectMaxRetries = " + getAutoConnectReconnectMaxRetries());
            writer.println("inputMask = " + getInputMask());
            writer.println("inputMaskChar = " + getInputMaskChar());
            writer.println("autoSysUnlock = " + getAutoSysUnlock());
            writer.println("enablePasteFromExcel = " + getEnablePasteFromExcel());
            writer.println("pasteStopAtProtectedLine = " + getPasteStopAtProtectedLine());
            writer.println("trimRectSizingHandles = " + getTrimRectSizingHandles());
            writer.println("trimRectRemainAfterEdit = " + getTrimRectRemainAfterEdit());
            writer.println("pasteWordBreak = " + getPasteWordBreak());
            writer.println();

            writer.println("[entryassist]");
            writer.println("docMode = " + getEntryAssistDocMode());
            writer.println("wordWrap = " + getEntryAssistWordWrap());
            writer.println("startCol = " + getEntryAssistStartCol());
            writer.println("endCol = " + getEntryAssistEndCol());
            writer.println("bell = " + getEntryAssistBell());
            writer.println("bellCol = " + getEntryAssistBellCol());
            // The tab stop list is written as the stored text, keeping its 1-based numbers and any
            // invalid parts.
            writer.println("tabStops = " + getEntryAssistTabStops());
            writer.println();

            writer.println("[modes]");
            writer.println("insertOffOnAid = " + getInsertOffOnAid());
            writer.println("fourColorOverride = " + getFourColorOverride());
            writer.println("numericFieldLock = " + getNumericFieldLock());
            writer.println("autoSkip = " + getAutoSkipEnabled());
            writer.println();

            writer.println("[graphics]");
            // Written as the enum name, which the graphics section reads back through
            // GraphicsMode.fromString.
            writer.println("graphicsMode = " + getGraphicsMode().name());
            writer.println();

            // The General tab's hotspot and mouse-wheel choices and the Connect dialog's keep-alive
            // have no case in applyConfigEntry; a section of their own is read back as raw
            // preferences under the same keys.
            writer.println("[general]");
            for (String key : new String[]{"hotspotsEnabled", "hotspotsUrlEnabled", "hotspotsPfEnabled",
                "hotspotsMenuChoicesEnabled", "mouseWheelEnabled", "mouseWheelUpKey", "mouseWheelDownKey",
                "autoConnectKeepAlive", "autoConnectKeepAliveInterval"}) {
                // Only keys that have been stored are written; absent ones keep their getter
                // defaults when the file is loaded.
                String value = prefs.get(key, null);
                if (value != null) {
                    writer.println(key + " = " + value);
                }
            }
            writer.println();

            writer.println("[colors]");
            // Export custom color overrides (only non-null ones)
            for (int i = 0; i < 16; i++) {
                // Indexes 0 to 15 are scanned, so an override stored under a higher index is not
                // exported; the stored hex is copied verbatim.
                String hex = prefs.get("color_" + i, null);
                if (hex != null) {
                    writer.println("color_" + i + " = " + hex);
                }
            }
            for (String group : new String[]{"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"}) {
                // Only these five monochrome groups are scanned.
                String hex = prefs.get("mono_" + group, null);
                if (hex != null) {
                    writer.println("mono_" + group + " = " + hex);
                }
            }
            writer.println();

            writer.println("[keybindings]");
            // The actions of the Settings keymap tab, PF1..PF24 and PA1..PA3 are exported, and
            // only when a binding is stored, so defaults do not show up in the file.
            for (String op : new String[]{"ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
                "HOME", "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE",
                "BACK_SPACE", "CLEAR", "STATUS_BAR", "ERASE_INPUT", "NEWLINE", "DUP", "FIELD_MARK",
                "ATTN", "SYSREQ", "CURSEL", "COPY", "PASTE", "SELECTALL"}) {
                // Bindings are read raw from the node, bypassing getKeyBinding and its rewrites,
                // and written under the bare action name, which the load path prefixes with 'key_'
                // again; a name such as 'shift TAB' keeps its inner space because the loader trims
                // only the ends.
                String binding = prefs.get("key_" + op, null);
                if (binding != null) {
                    writer.println(op + " = " + binding);
                }
            }
            for (int i = 1; i <= 24; i++) {
                // PF keys 1 to 24 follow the same stored-only rule, e.g. key_PF3 is written as
                // 'PF3 = ...'.
                String binding = prefs.get("key_PF" + i, null);
                if (binding != null) {
                    writer.println("PF" + i + " = " + binding);
                }
            }
            for (int i = 1; i <= 3; i++) {
                // PA keys 1 to 3 are written the same way.
                String binding = prefs.get("key_PA" + i, null);
                if (binding != null) {
                    writer.println("PA" + i + " = " + binding);
                }
            }
        }

        // Logged after the writer has been closed.
        log.info("Configuration exported to: " + filePath);
    }
}
