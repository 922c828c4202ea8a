package haus.nightmare.lib3270j.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cross-platform 3270 keyboard mapping utilities.
 * 
 * <p>Provides cross-platform hash key encoding and parsing,
 * human-readable keystroke string generation (KeyStroke.toString format),
 * modifier ↔ prefix letter mapping, and HOD keymap import and export.</p>
 */
public class HodKeyMap {

	/** Modifier bit constants consistent with the internal parsing and matching logic. */
	public static final int MOD_SHIFT = 0x01;
	public static final int MOD_CTRL  = 0x02;
	public static final int MOD_META  = 0x04;
	public static final int MOD_ALT   = 0x08;

	/** Key location side specifications inside Swing keymaps. */
	public static final int LOCATION_STANDARD = 1;
	public static final int LOCATION_LEFT     = 2;
	public static final int LOCATION_RIGHT    = 3;
	public static final int LOCATION_NUMPAD   = 4;

	/** Additive location offsets within the integer hash key code space. */
	public static final int KEY_LOC_LEFT   = 0x01000000;
	public static final int KEY_LOC_NUMPAD = 0x02000000;

	/** Hash key codes used for the numpad arrow keys. */
	public static final int NUMPAD_UP_CODE    = 224;
	public static final int NUMPAD_DOWN_CODE  = 225;
	public static final int NUMPAD_LEFT_CODE  = 226;
	public static final int NUMPAD_RIGHT_CODE = 227;

	/** Standard Java / Cross-platform key codes as integers. */
	public static final int VK_ENTER     = 10;
	public static final int VK_CLEAR     = 12;
	public static final int VK_SHIFT     = 16;
	public static final int VK_CONTROL   = 17;
	public static final int VK_ALT       = 18;
	public static final int VK_PAGE_UP   = 33;
	public static final int VK_PAGE_DOWN = 34;
	public static final int VK_END       = 35;
	public static final int VK_HOME      = 36;
	public static final int VK_LEFT      = 37;
	public static final int VK_UP        = 38;
	public static final int VK_RIGHT     = 39;
	public static final int VK_DOWN      = 40;
	public static final int VK_DELETE    = 127;
	public static final int VK_INSERT    = 155;
	public static final int VK_META      = 157;

	/**
	 * Keys whose numpad variant must be told apart from the main block; hashKey adds
	 * KEY_LOC_NUMPAD to these codes only.
	 */
	private static final Set<Integer> NUMPAD_DUP_KEYS = new HashSet<>(Arrays.asList(
		VK_ENTER, VK_CLEAR, VK_PAGE_UP, VK_PAGE_DOWN, VK_END, VK_HOME, VK_DELETE, VK_INSERT
	));

	/**
	 * Keys whose left variant must be told apart from the right; hashKey adds KEY_LOC_LEFT to
	 * these codes only.
	 */
	private static final Set<Integer> LEFT_DUP_KEYS = new HashSet<>(Arrays.asList(
		VK_SHIFT, VK_CONTROL, VK_ALT, VK_META
	));

	/**
	 * Registration order decides the display name when two names share a code, as the last put
	 * wins here, while both names stay parseable in NAME_KEYCODES.
	 */
	private static final Map<Integer, String> KEYCODE_NAMES = new HashMap<>();
	private static final Map<String, Integer> NAME_KEYCODES = new HashMap<>();

	static {
		// Alphabet characters
		for (char c = 'A'; c <= 'Z'; c++) {
			KEYCODE_NAMES.put((int) c, String.valueOf(c));
			NAME_KEYCODES.put(String.valueOf(c), (int) c);
		}
		// Numeric characters
		for (char c = '0'; c <= '9'; c++) {
			KEYCODE_NAMES.put((int) c, String.valueOf(c));
			NAME_KEYCODES.put(String.valueOf(c), (int) c);
		}
		// Function keys F1 - F24
		for (int i = 1; i <= 24; i++) {
			int keyCode;
			if (i <= 12) {
				keyCode = 111 + i; // VK_F1 = 112, VK_F12 = 123
			} else {
				keyCode = 0xF000 + (i - 13); // VK_F13 = 0xF000, VK_F24 = 0xF00B
			}
			KEYCODE_NAMES.put(keyCode, "F" + i);
			NAME_KEYCODES.put("F" + i, keyCode);
		}

		// Register core control / symbol keys
		registerKey(VK_ENTER, "ENTER");
		// Code 13 also displays as ENTER, while the name "ENTER" still parses to 10.
		KEYCODE_NAMES.put(13, "ENTER"); // Carriage Return (CR)
		registerKey(9, "TAB");
		registerKey(8, "BACK_SPACE");
		registerKey(27, "ESCAPE");
		registerKey(32, "SPACE");

		// Navigation keys
		registerKey(VK_PAGE_UP, "PAGE_UP");
		registerKey(VK_PAGE_DOWN, "PAGE_DOWN");
		registerKey(VK_END, "END");
		registerKey(VK_HOME, "HOME");
		registerKey(VK_LEFT, "LEFT");
		registerKey(VK_UP, "UP");
		registerKey(VK_RIGHT, "RIGHT");
		registerKey(VK_DOWN, "DOWN");
		registerKey(VK_INSERT, "INSERT");
		registerKey(VK_DELETE, "DELETE");

		// Navigation & control keys
		registerKey(12, "CLEAR");
		registerKey(144, "NUM_LOCK");
		registerKey(145, "SCROLL_LOCK");
		registerKey(19, "PAUSE");
		registerKey(154, "PRINTSCREEN");

		// Punctuation & symbols
		registerKey(59, "SEMICOLON");
		registerKey(61, "EQUALS");
		registerKey(44, "COMMA");
		registerKey(45, "MINUS");
		registerKey(46, "PERIOD");
		registerKey(47, "SLASH");
		registerKey(192, "BACK_QUOTE");
		registerKey(91, "OPEN_BRACKET");
		registerKey(92, "BACK_SLASH");
		registerKey(93, "CLOSE_BRACKET");
		registerKey(222, "QUOTE");
	}

	/**
	 * Names are stored upper-cased so keyStrokeToEntry can look them up from any case.
	 */
	private static void registerKey(int keyCode, String name) {
		KEYCODE_NAMES.put(keyCode, name);
		NAME_KEYCODES.put(name.toUpperCase(), keyCode);
	}

	/**
	 * Represents a parsed / constructed key mapping definition.
	 */
	public static class KeyEntry {
		private final int keyCode;
		private final int modifiers;
		private final int keyLocation;
		private final String value;

		public KeyEntry(int keyCode, int modifiers, int keyLocation, String value) {
			this.keyCode = keyCode;
			this.modifiers = modifiers;
			this.keyLocation = keyLocation;
			this.value = value;
		}

		public int getKeyCode() {
			return keyCode;
		}

		public int getModifiers() {
			return modifiers;
		}

		public int getKeyLocation() {
			return keyLocation;
		}

		public String getValue() {
			return value;
		}

		public boolean isShift() {
			return (modifiers & MOD_SHIFT) != 0;
		}

		public boolean isCtrl() {
			return (modifiers & MOD_CTRL) != 0;
		}

		public boolean isMeta() {
			return (modifiers & MOD_META) != 0;
		}

		public boolean isAlt() {
			return (modifiers & MOD_ALT) != 0;
		}

		/**
		 * Returns a human-readable keystroke representation (customizable KeyStroke format).
		 *
		 * @return the string representation
		 */
		public String toKeyStrokeString() {
			// Modifiers are always written in the order ctrl, alt, shift, meta, whatever order
			// they were parsed in.
			StringBuilder sb = new StringBuilder();
			if (isCtrl()) sb.append("ctrl ");
			if (isAlt()) sb.append("alt ");
			if (isShift()) sb.append("shift ");
			if (isMeta()) sb.append("meta ");

			String name = KEYCODE_NAMES.get(keyCode);
			if (name != null) {
				sb.append(name);
			} else {
				// Codes with no registered name are written as "KEY_<code>", which
				// keyStrokeToEntry reads back, so unnamed keys still round-trip.
				sb.append("KEY_").append(keyCode);
			}
			// trim removes the space left after the last modifier when a name is appended
			// directly; for example modifiers CTRL|SHIFT on HOME give "ctrl shift HOME".
			return sb.toString().trim();
		}

		/**
		 * Converts this entry back into a cross-platform integer hash key string.
		 *
		 * @return the hash key string
		 */
		public String toHashKey() {
			return hashKey(keyCode, modifiers, keyLocation);
		}

		@Override
		public String toString() {
			return toHashKey() + "=" + value + " (" + toKeyStrokeString() + ")";
		}
	}

	/**
	 * Returns the prefix letter corresponding to the given modifier bits.
	 *
	 * @param mods the combination of modifier bits
	 * @return the single prefix modifier character
	 */
	public static char getModifierPrefix(int mods) {
		// Each modifier constant is remapped to the same bit it already has, so m equals mods
		// masked to the low four bits; higher bits are ignored.
		int m = 0;
		if ((mods & MOD_SHIFT) != 0) m |= 1;
		if ((mods & MOD_CTRL) != 0)  m |= 2;
		if ((mods & MOD_META) != 0)  m |= 4;
		if ((mods & MOD_ALT) != 0)   m |= 8;

		// The letters must stay the exact inverse of getModifiersFromPrefix; 'B' means no
		// modifiers and is also the fallback, so hash keys always start with a letter from B to O
		// or S.
		switch (m) {
			case 0:  return 'B';
			case 1:  return 'S';
			case 2:  return 'C';
			case 3:  return 'D'; // CS
			case 4:  return 'M';
			case 5:  return 'E'; // MS
			case 6:  return 'F'; // MC
			case 7:  return 'G'; // MCS
			case 8:  return 'A';
			case 9:  return 'H'; // AS
			case 10: return 'I'; // AC
			case 11: return 'J'; // ACS
			case 12: return 'K'; // AM
			case 13: return 'L'; // AMS
			case 14: return 'N'; // AMC
			case 15: return 'O'; // AMCS
			default: return 'B';
		}
	}

	/**
	 * Converts a prefix letter to modifier bits.
	 *
	 * @param ch the prefix character
	 * @return the combination of modifier bits, or 0 if unknown
	 */
	public static int getModifiersFromPrefix(char ch) {
		// Lowercase prefixes are accepted; unknown letters return 0, the same bits as 'B'.
		switch (Character.toUpperCase(ch)) {
			case 'A': return MOD_ALT;
			case 'B': return 0;
			case 'C': return MOD_CTRL;
			case 'D': return MOD_SHIFT | MOD_CTRL;
			case 'E': return MOD_SHIFT | MOD_META;
			case 'F': return MOD_CTRL | MOD_META;
			case 'G': return MOD_SHIFT | MOD_CTRL | MOD_META;
			case 'H': return MOD_SHIFT | MOD_ALT;
			case 'I': return MOD_ALT | MOD_CTRL;
			case 'J': return MOD_CTRL | MOD_ALT | MOD_SHIFT;
			case 'K': return MOD_ALT | MOD_META;
			case 'L': return MOD_SHIFT | MOD_ALT | MOD_META;
			case 'M': return MOD_META;
			case 'N': return MOD_ALT | MOD_CTRL | MOD_META;
			case 'O': return MOD_ALT | MOD_CTRL | MOD_SHIFT | MOD_META;
			case 'S': return MOD_SHIFT;
			default: return 0;
		}
	}

	/**
	 * Encodes a cross-platform Java-compatible hash key string.
	 *
	 * @param keyCode     the virtual key code
	 * @param modifiers   the modifier bits (MOD_SHIFT, MOD_CTRL, etc.)
	 * @param keyLocation the key location (LOCATION_STANDARD, LOCATION_LEFT, etc.)
	 * @return the hash key string
	 */
	public static String hashKey(int keyCode, int modifiers, int keyLocation) {
		char prefix = getModifierPrefix(modifiers);
		String codeStr;
		// Numpad arrows get their own small codes, other keys in NUMPAD_DUP_KEYS get the large
		// offset, and any other numpad key falls back to its plain code, so its location is lost
		// on a round trip through parseHashKey.
		if (keyLocation == LOCATION_NUMPAD) {
			if (keyCode == VK_UP) {
				codeStr = String.valueOf(NUMPAD_UP_CODE);
			} else if (keyCode == VK_DOWN) {
				codeStr = String.valueOf(NUMPAD_DOWN_CODE);
			} else if (keyCode == VK_LEFT) {
				codeStr = String.valueOf(NUMPAD_LEFT_CODE);
			} else if (keyCode == VK_RIGHT) {
				codeStr = String.valueOf(NUMPAD_RIGHT_CODE);
			} else if (NUMPAD_DUP_KEYS.contains(keyCode)) {
				// Worked number: numpad ENTER (10) becomes 0x02000000 + 10 = 33554442, so with no
				// modifiers the key is "B33554442".
				codeStr = String.valueOf(KEY_LOC_NUMPAD + keyCode);
			} else {
				codeStr = String.valueOf(keyCode);
			}
		} else if (keyLocation == LOCATION_LEFT) {
			if (LEFT_DUP_KEYS.contains(keyCode)) {
				// Worked number: left SHIFT (16) becomes 0x01000000 + 16 = 16777232; only the keys
				// in LEFT_DUP_KEYS are split by side, and a right-side key encodes the same as a
				// standard one.
				codeStr = String.valueOf(KEY_LOC_LEFT + keyCode);
			} else {
				codeStr = String.valueOf(keyCode);
			}
		} else {
			codeStr = String.valueOf(keyCode);
		}
		return prefix + codeStr;
	}

	/**
	 * Parses a cross-platform hash key string back into a KeyEntry.
	 *
	 * @param hashStr the hash key string (e.g. "S38" or "B513")
	 * @param value   the mapped action/keystroke representation
	 * @return the KeyEntry, or null if parsing failed
	 */
	public static KeyEntry parseHashKey(String hashStr, String value) {
		if (hashStr == null || hashStr.length() < 2) {
			return null;
		}
		char prefix = hashStr.charAt(0);
		int modifiers = getModifiersFromPrefix(prefix);
		int keyCode;
		// The prefix letter is not validated: an unknown letter yields modifiers 0, the same as
		// 'B', so "Z38" parses like "B38".
		try {
			keyCode = Integer.parseInt(hashStr.substring(1));
		} catch (NumberFormatException e) {
			return null;
		}

		int keyLocation = LOCATION_STANDARD;
		// The four arrow codes are checked before the offset ranges because they carry no offset;
		// for example "B224" becomes UP at LOCATION_NUMPAD, while "B38" stays UP at
		// LOCATION_STANDARD.
		if (keyCode == NUMPAD_UP_CODE) {
			keyCode = VK_UP;
			keyLocation = LOCATION_NUMPAD;
		} else if (keyCode == NUMPAD_DOWN_CODE) {
			keyCode = VK_DOWN;
			keyLocation = LOCATION_NUMPAD;
		} else if (keyCode == NUMPAD_LEFT_CODE) {
			keyCode = VK_LEFT;
			keyLocation = LOCATION_NUMPAD;
		} else if (keyCode == NUMPAD_RIGHT_CODE) {
			keyCode = VK_RIGHT;
			keyLocation = LOCATION_NUMPAD;
		} else if (keyCode >= KEY_LOC_NUMPAD) {
			keyCode -= KEY_LOC_NUMPAD;
			keyLocation = LOCATION_NUMPAD;
		} else if (keyCode >= KEY_LOC_LEFT) {
			keyCode -= KEY_LOC_LEFT;
			keyLocation = LOCATION_LEFT;
		}

		return new KeyEntry(keyCode, modifiers, keyLocation, value);
	}

	/**
	 * Parses a human-readable key stroke string (e.g. "ctrl shift alt HOME" or "ctrl + alt + F1")
	 * into a KeyEntry.
	 *
	 * @param keyStrokeStr the keystroke string
	 * @param value        the mapped action/keystroke representation
	 * @return the KeyEntry, or null if parsing failed
	 */
	public static KeyEntry keyStrokeToEntry(String keyStrokeStr, String value) {
		if (keyStrokeStr == null || keyStrokeStr.trim().isEmpty()) {
			return null;
		}

		// Split tokens by space or '+' character
		String cleaned = keyStrokeStr.replace("+", " ").trim();
		String[] tokens = cleaned.split("\\s+");

		int modifiers = 0;
		int keyLocation = LOCATION_STANDARD;
		Integer keyCode = null;

		for (String token : tokens) {
			String lower = token.toLowerCase();
			if ("ctrl".equals(lower) || "control".equals(lower)) {
				modifiers |= MOD_CTRL;
			} else if ("shift".equals(lower)) {
				modifiers |= MOD_SHIFT;
			} else if ("alt".equals(lower)) {
				modifiers |= MOD_ALT;
			} else if ("meta".equals(lower) || "cmd".equals(lower)) {
				modifiers |= MOD_META;
			} else if ("numpad".equals(lower)) {
				keyLocation = LOCATION_NUMPAD;
			} else {
				// Assume it is the key name, e.g. "HOME" or "F1"
				String upper = token.toUpperCase();
				// If several key tokens appear, the last one recognised wins; unrecognised tokens
				// are silently skipped.
				if (NAME_KEYCODES.containsKey(upper)) {
					keyCode = NAME_KEYCODES.get(upper);
				} else if (upper.startsWith("NUMPAD") && upper.length() > 6) {
					keyLocation = LOCATION_NUMPAD;
					String sub = upper.substring(6);
					if (NAME_KEYCODES.containsKey(sub)) {
						keyCode = NAME_KEYCODES.get(sub);
					}
				} else if (upper.startsWith("KEY_")) {
					try {
						keyCode = Integer.parseInt(upper.substring(4));
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			}
		}

		// A string with only modifiers or unknown names gives no entry.
		if (keyCode == null) {
			return null;
		}

		return new KeyEntry(keyCode, modifiers, keyLocation, value);
	}

	/**
	 * Reads keymap entries from a HOD keymap file.
	 * Resolves action mnemonics such as [enter], [pf3] into actions/shortcuts.
	 *
	 * @param reader the properties/kmp text reader
	 * @return a mapping of actions to key stroke strings
	 * @throws IOException if a read error occurs
	 */
	public static Map<String, String> parseHodKmp(Reader reader) throws IOException {
		// An existing BufferedReader is reused rather than wrapped twice.
		BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		
		// Use LinkedHashMap to preserve order
		Map<String, List<String>> actionToShortcuts = new LinkedHashMap<>();
		
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			// Strip everything from the first ';' or '#' on
			int commentPos = line.indexOf(';');
			if (commentPos >= 0) {
				line = line.substring(0, commentPos).trim();
			}
			commentPos = line.indexOf('#');
			if (commentPos >= 0) {
				line = line.substring(0, commentPos).trim();
			}
			
			// Lines starting with '[' are section headers such as "[KeyRemap]"; keys starting with
			// '=' are also skipped since equalsPos is then 0.
			if (line.isEmpty() || line.startsWith("[")) {
				continue;
			}
			
			int equalsPos = line.indexOf('=');
			if (equalsPos <= 0) {
				continue;
			}
			
			String key = line.substring(0, equalsPos).trim();
			String value = line.substring(equalsPos + 1).trim();
			
			// Skip configuration values in hod
			if (key.equalsIgnoreCase("sessionType") ||
				key.equalsIgnoreCase("codePage") ||
				key.equalsIgnoreCase("autoApply") ||
				key.equalsIgnoreCase("keyVersion") ||
				key.equalsIgnoreCase("disableKeyBuffer") ||
				key.equalsIgnoreCase("id") ||
				key.equalsIgnoreCase("Description") ||
				key.equalsIgnoreCase("Version") ||
				key.startsWith("XF:") ||
				!key.matches("^[A-Za-z][0-9]+$")) {
				continue;
			}
			
			// Parse hash key
			KeyEntry entry = parseHashKey(key, value);
			if (entry == null) {
				continue;
			}
			
			String shortcut = entry.toKeyStrokeString();
			// resolveMnemonicToAction returns null only for a null value, which cannot happen
			// here, so every parsed key is kept.
			String action = resolveMnemonicToAction(value);
			if (action != null && shortcut != null && !shortcut.isEmpty()) {
				// Several keys bound to one action are gathered in file order and joined with ", "
				// below, the same separator exportHodKmp splits on.
				actionToShortcuts.computeIfAbsent(action, k -> new ArrayList<>()).add(shortcut);
			}
		}
		
		// Flatten lists to comma-separated values
		Map<String, String> resultMap = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : actionToShortcuts.entrySet()) {
			resultMap.put(entry.getKey(), String.join(", ", entry.getValue()));
		}
		
		return resultMap;
	}

	/**
	 * Exports actions and shortcuts back into a hod file mapping.
	 *
	 * @param writer    the target file writer
	 * @param shortcuts the action-to-keystrokes mapping
	 * @throws IOException if a write error occurs
	 */
	public static void exportHodKmp(Writer writer, Map<String, String> shortcuts) throws IOException {
		// These header lines are fixed; parseHodKmp skips each of them when reading back.
		writer.write("[KeyRemap]\n");
		writer.write("keyVersion=2\n");
		writer.write("sessionType=1\n");
		writer.write("codePage=037\n");
		writer.write("autoApply=false\n");
		writer.write("disableKeyBuffer=false\n");
		
		for (Map.Entry<String, String> entry : shortcuts.entrySet()) {
			String actionName = entry.getKey();
			String shortcutStr = entry.getValue();
			
			// Empty values and "UNBOUND" write no line, so such actions vanish from the exported
			// file.
			if (shortcutStr == null || shortcutStr.trim().isEmpty() || "UNBOUND".equalsIgnoreCase(shortcutStr.trim())) {
				continue;
			}
			
			String mnemonic = actionToMnemonic(actionName);
			String[] keystrokes = shortcutStr.split(",");
			for (String ks : keystrokes) {
				// Keystrokes that cannot be parsed are dropped without error.
				KeyEntry keyEntry = keyStrokeToEntry(ks.trim(), mnemonic);
				if (keyEntry != null) {
					String hashKey = keyEntry.toHashKey();
					writer.write(hashKey + "=" + mnemonic + "\n");
				}
			}
		}
		writer.flush();
	}

	/**
	 * Resolves a keymap mnemonic value (e.g. "[enter]", "[pf3]") to an action name.
	 *
	 * @param mnemonic the mnemonic string (e.g. "[enter]")
	 * @return the action name (unknown mnemonics are upper-cased), or null if the mnemonic is null
	 */
	public static String resolveMnemonicToAction(String mnemonic) {
		if (mnemonic == null) return null;
		String m = mnemonic.trim();
		if (m.startsWith("[") && m.endsWith("]")) {
			m = m.substring(1, m.length() - 1);
		}
		String lower = m.toLowerCase();

		// Primary keys
		if ("enter".equals(lower) || "enterreset".equals(lower)) return "ENTER";
		if ("newline".equals(lower)) return "NEWLINE";
		if ("tab".equals(lower)) return "TAB";
		// Backtab maps to the keystroke text "shift TAB", which actionToMnemonic accepts back as
		// "SHIFT TAB".
		if ("backtab".equals(lower)) return "shift TAB";
		if ("reset".equals(lower)) return "ESCAPE";
		if ("clear".equals(lower)) return "CLEAR";
		// Both eraseeof and end resolve to "END", so on export "END" always becomes "[eraseeof]",
		// never "[end]".
		if ("eraseeof".equals(lower) || "eof".equals(lower)) return "END";
		if ("erasefld".equals(lower) || "erinp".equals(lower) || "eraseinput".equals(lower)) return "ERASE_INPUT";
		if ("dup".equals(lower)) return "DUP";
		if ("fieldmark".equals(lower) || "fldmark".equals(lower)) return "FIELD_MARK";
		// Field exit and newline share the action "NEWLINE", which exports as "[newline]".
		if ("fldext".equals(lower) || "field-exit".equals(lower)) return "NEWLINE";
		if ("attn".equals(lower)) return "ATTN";
		if ("sysreq".equals(lower)) return "SYSREQ";

		// Selection and Copy-Paste
		if ("cursel".equals(lower)) return "CURSEL";
		if ("copy".equals(lower)) return "COPY";
		if ("paste".equals(lower)) return "PASTE";
		if ("selectall".equals(lower)) return "SELECTALL";

		// Navigation
		if ("insert".equals(lower)) return "INSERT";
		if ("delete".equals(lower)) return "DELETE";
		if ("backspace".equals(lower)) return "BACK_SPACE";
		if ("home".equals(lower)) return "HOME";
		if ("end".equals(lower)) return "END";
		if ("up".equals(lower)) return "UP";
		if ("down".equals(lower)) return "DOWN";
		if ("left".equals(lower)) return "LEFT";
		if ("right".equals(lower)) return "RIGHT";
		if ("pageup".equals(lower)) return "PAGE_UP";
		if ("pagedn".equals(lower) || "pagedown".equals(lower)) return "PAGE_DOWN";

		// Special ones
		if ("docmode".equals(lower)) return "DOCMODE";
		if ("wordwrap".equals(lower)) return "WORDWRAP";
		if ("apl".equals(lower)) return "APL";
		if ("rule".equals(lower)) return "CROSSHAIR_RULER";
		if ("statusbar".equals(lower)) return "STATUS_BAR";

		// Convert standard function keys PFx directly
		if (lower.matches("pf[0-9]+")) {
			return lower.toUpperCase();
		}
		// Convert PA keys directly
		if (lower.matches("pa[1-3]")) {
			return lower.toUpperCase();
		}
		// Convert SPF keys to PF13-PF24
		if (lower.matches("spf[0-9]+")) {
			// Worked number: "[spf3]" gives 3 + 12, so the action "PF15".
			int spfNum = Integer.parseInt(lower.substring(3));
			return "PF" + (spfNum + 12);
		}

		// Default conversion to upper
		return lower.toUpperCase();
	}

	/**
	 * Converts an action name back to a keymap mnemonic value.
	 *
	 * @param action the action name
	 * @return the mnemonic string (e.g. "[enter]")
	 */
	public static String actionToMnemonic(String action) {
		// A null action yields the empty mnemonic "[]".
		if (action == null) return "[]";
		String a = action.toUpperCase().trim();

		switch (a) {
			case "ENTER": return "[enter]";
			case "NEWLINE": return "[newline]";
			case "TAB": return "[tab]";
			case "BACKTAB":
			case "SHIFT TAB": return "[backtab]";
			case "ESCAPE":
			case "RESET": return "[reset]";
			case "CLEAR": return "[clear]";
			case "END":
			case "ERASEEOF": return "[eraseeof]";
			case "ERASE_INPUT": return "[erasefld]";
			case "DUP": return "[dup]";
			case "FIELD_MARK": return "[fieldmark]";
			case "ATTN": return "[attn]";
			case "SYSREQ": return "[sysreq]";
			case "CURSEL": return "[cursel]";
			case "COPY": return "[copy]";
			case "PASTE": return "[paste]";
			case "SELECTALL": return "[selectall]";
			case "INSERT": return "[insert]";
			case "DELETE": return "[delete]";
			case "BACK_SPACE": return "[backspace]";
			case "HOME": return "[home]";
			case "UP": return "[up]";
			case "DOWN": return "[down]";
			case "LEFT": return "[left]";
			case "RIGHT": return "[right]";
			case "PAGE_UP": return "[pageup]";
			case "PAGE_DOWN": return "[pagedn]";
			case "DOCMODE": return "[docmode]";
			case "WORDWRAP": return "[wordwrap]";
			case "APL": return "[apl]";
			case "CROSSHAIR_RULER": return "[rule]";
			case "STATUS_BAR": return "[statusbar]";
		}

		if (a.matches("PF[0-9]+")) {
			return "[" + a.toLowerCase() + "]";
		}
		if (a.matches("PA[1-3]")) {
			return "[" + a.toLowerCase() + "]";
		}

		// Any other action is wrapped in brackets and lower-cased, matching the upper-casing done
		// by resolveMnemonicToAction.
		return "[" + a.toLowerCase() + "]";
	}
}
