package haus.nightmare.lib3270j.charset;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EBCDIC to Unicode translation utility for terminal character handling with CodePage support
 * 
 * Key design principles:
 * 1. All character mappings centralized in CodePage implementations
 * 2. Thread-safe configuration through synchronized methods
 * 3. Support for custom per-terminal overrides
 * 4. APL character mapping for IBM mainframe operator consoles
 * 5. DBCS (Double-Byte Character Set) support delegated to the active CodePage
 */
public class EbcdicTranslator {

    /**
     * EBCDIC Code Page 37 to Unicode mapping table
     * Used internally by toUnicode() for backwards compatibility
     */
    public static final int[] CP037_TO_UNICODE = Cp037.MAPPING;

    // Active CodePage implementation
    private CodePage activeCodePage;

    // Storage for custom overrides
    private final Map<Integer, Character> customEbcdicToUnicode = new ConcurrentHashMap<>();
    /**
     * Kept as a reverse index of customEbcdicToUnicode, but the one-way setters let the two maps
     * drift apart, so neither can be assumed to mirror the other.
     */
    private final Map<Character, Integer> customUnicodeToEbcdic = new ConcurrentHashMap<>();

    /**
     * Constructor with default CodePage 37
     */
    public EbcdicTranslator() {
        // With no argument the translator starts on code page 037, the same default
        // setCodePage(CodePage) uses for null.
        this("037");
    }

    /**
     * Constructor with the given CodePage identifier
     */
    public EbcdicTranslator(String codePageId) {
        // Whatever the registry returns for this id becomes active, including null; the other
        // methods then dereference activeCodePage without checking it.
        setCodePage(codePageId);
    }

    public EbcdicTranslator(CodePage codePage) {
        setCodePage(codePage);
    }

    /**
     * Set the CodePage to use for character mapping
     * 
     * @param codePageId The Code Page identifier (e.g., "037", "273", "500")
     */
    public synchronized void setCodePage(String codePageId) {
        this.activeCodePage = CodePageRegistry.getCodePage(codePageId);
    }

    /**
     * Set the CodePage to use for character mapping from a CodePage instance.
     *
     * @param codePage The CodePage instance.
     */
    public synchronized void setCodePage(CodePage codePage) {
        if (codePage != null) {
            this.activeCodePage = codePage;
        } else {
            // A null code page falls back to 037 rather than leaving the translator without a
            // mapping.
            this.activeCodePage = CodePageRegistry.getCodePage("037");
        }
    }

    /**
     * Get the currently active CodePage
     * 
     * @return The active CodePage instance
     */
    public synchronized CodePage getCodePage() {
        return activeCodePage;
    }

    /**
     * Get the active Code Page identifier
     * 
     * @return Code Page ID (e.g., "037", "273", "500")
     */
    public synchronized String getCodePageId() {
        return activeCodePage.getCodePageId();
    }

    /**
     * Get the active Code Page CPGID.
     *
     * @return The CPGID.
     */
    public synchronized int getCpgid() {
        return activeCodePage.getCpgid();
    }

    /**
     * Get the active Code Page GCSGID.
     *
     * @return The GCSGID.
     */
    public synchronized int getCgcsgid() {
        return activeCodePage.getCgcsgid();
    }

    /**
     * Check if the active Code Page is a DBCS code page
     * 
     * @return true if the active Code Page is a DBCS code page
     */
    public synchronized boolean isDBCSCodePage() {
        return activeCodePage.isDBCS();
    }

    /**
     * Alias for isDBCSCodePage().
     */
    public synchronized boolean isDBCS() {
        return isDBCSCodePage();
    }

    /**
     * If the active Code Page is a DBCS code page, then get the DBCS Code Page GCSGID.
     * Otherwise, return 370.
     *
     * @return The GCSGID.
     */
    public synchronized int getDbCgcsgid() {
        if (activeCodePage instanceof AbstractDBCSCodePage) {
            return ((AbstractDBCSCodePage) activeCodePage).getDbCgcsgid();
        }
        // Single-byte pages report 370 here so callers always get a number, without having to
        // check isDBCS first.
        return 370;
    }

    /**
     * If the active Code Page is a DBCS code page, then get the DBCS Code Page CPGID.
     * Otherwise, return 300.
     *
     * @return The CPGID.
     */
    public synchronized int getDbCpgid() {
        if (activeCodePage instanceof AbstractDBCSCodePage) {
            return ((AbstractDBCSCodePage) activeCodePage).getDbCpgid();
        }
        // Single-byte pages report 300, matching the fallback style of getDbCgcsgid.
        return 300;
    }

    /**
     * If the active Code Page is a DBCS code page, then get the DBCS Code Page DBCS_SECTION_START, else return the default value.
     *
     * @return The DBCS_SECTION_START
     */
    public synchronized byte getDbcsSectionStart() {
        if (activeCodePage instanceof AbstractDBCSCodePage) {
            return ((AbstractDBCSCodePage) activeCodePage).getDbcsSectionStart();
        }
        // These are the default section bounds, 0x41 to 0x7f, returned when the active page is not
        // DBCS.
        return 0x41;
    }

    /**
     * If the active Code Page is a DBCS code page, then get the DBCS Code Page DBCS_SECTION_END, else return the default value.
     *
     * @return The DBCS_SECTION_END
     */
    public synchronized byte getDbcsSectionEnd() {
        if (activeCodePage instanceof AbstractDBCSCodePage) {
            return ((AbstractDBCSCodePage) activeCodePage).getDbcsSectionEnd();
        }
        return 0x7f;
    }

    // ========== Override Management ==========

    /**
     * Set a custom override for both EBCDIC to Unicode and Unicode to EBCDIC.
     * 
     * @param ebcdic The EBCDIC code point (0-255)
     * @param unicode The Unicode character
     */
    public synchronized void setCustomOverride(int ebcdic, char unicode) {
        // The value is masked to one byte, so 0x141 and -191 both store under 0x41.
        int eb = ebcdic & 0xFF;
        customEbcdicToUnicode.put(eb, unicode);
        // If the same char was mapped from another byte before, this replaces its reverse entry,
        // but the earlier forward entry for that byte stays.
        customUnicodeToEbcdic.put(unicode, eb);
    }

    /**
     * Set a custom override for EBCDIC to Unicode only.
     * 
     * @param ebcdic The EBCDIC code point (0-255)
     * @param unicode The Unicode character
     */
    public synchronized void setCustomEbcdicToUnicodeOverride(int ebcdic, char unicode) {
        customEbcdicToUnicode.put(ebcdic & 0xFF, unicode);
    }

    /**
     * Set a custom override for Unicode to EBCDIC only.
     * 
     * @param unicode The Unicode character
     * @param ebcdic The EBCDIC code point (0-255)
     */
    public synchronized void setCustomUnicodeToEbcdicOverride(char unicode, int ebcdic) {
        customUnicodeToEbcdic.put(unicode, ebcdic & 0xFF);
    }

    /**
     * Initialize custom overrides from a map.
     * 
     * @param ebcdicToUnicodeMap Map of EBCDIC code points to Unicode characters
     * @param unicodeToEbcdicMap Map of Unicode characters to EBCDIC code points
     */
    public synchronized void setCustomOverrides(Map<Integer, Character> ebcdicToUnicodeMap, Map<Character, Integer> unicodeToEbcdicMap) {
        if (ebcdicToUnicodeMap != null) {
            for (Map.Entry<Integer, Character> entry : ebcdicToUnicodeMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Each forward entry also writes the reverse map, so a later entry in the
                    // second map can override that reverse entry.
                    setCustomOverride(entry.getKey(), entry.getValue());
                }
            }
        }
        if (unicodeToEbcdicMap != null) {
            for (Map.Entry<Character, Integer> entry : unicodeToEbcdicMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // This runs after the first loop, so for the same char the second map has the
                    // final say.
                    setCustomUnicodeToEbcdicOverride(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Remove a custom EBCDIC-to-Unicode override.
     * 
     * @param ebcdic The EBCDIC code point (0-255)
     */
    public synchronized void removeCustomOverride(int ebcdic) {
        // Only the reverse entry that points at the removed char is cleared. If that char was
        // later remapped elsewhere, that mapping is removed too.
        Character removedUnicode = customEbcdicToUnicode.remove(ebcdic & 0xFF);
        if (removedUnicode != null) {
            customUnicodeToEbcdic.remove(removedUnicode);
        }
    }

    /**
     * Remove a custom Unicode-to-EBCDIC override.
     * 
     * @param unicode The Unicode character
     */
    public synchronized void removeCustomUnicodeOverride(char unicode) {
        Integer removedEbcdic = customUnicodeToEbcdic.remove(unicode);
        if (removedEbcdic != null) {
            // The remaining forward entry for this byte is dropped even if it was set on its own
            // through the one-way setter.
            customEbcdicToUnicode.remove(removedEbcdic);
        }
    }

    /**
     * Clear all custom overrides.
     */
    public synchronized void clearCustomOverrides() {
        customEbcdicToUnicode.clear();
        customUnicodeToEbcdic.clear();
    }

    /**
     * Check if any custom overrides are active.
     * 
     * @return true if custom overrides are present
     */
    public boolean hasCustomOverrides() {
        // This method is not synchronized. The ConcurrentHashMap reads still see a consistent
        // state for each map, but may fall between the two maps during an update.
        return !customEbcdicToUnicode.isEmpty() || !customUnicodeToEbcdic.isEmpty();
    }

    /**
     * Get a copy of the current EBCDIC-to-Unicode overrides.
     * 
     * @return Immutable map of overrides
     */
    public Map<Integer, Character> getCustomEbcdicToUnicodeOverrides() {
        // A snapshot copy is returned, so later overrides do not show up in it and callers cannot
        // change the live map.
        return Collections.unmodifiableMap(new HashMap<>(customEbcdicToUnicode));
    }

    /**
     * Get a copy of the current Unicode-to-EBCDIC overrides.
     * 
     * @return Immutable map of overrides
     */
    public Map<Character, Integer> getCustomUnicodeToEbcdicOverrides() {
        return Collections.unmodifiableMap(new HashMap<>(customUnicodeToEbcdic));
    }

    // ========== Character Conversion ==========

    /**
     * Convert a DBCS byte pair to a Unicode character using the active Code Page.
     * 
     * @param dbcs1 The first byte of the DBCS sequence
     * @param dbcs2 The second byte of the DBCS sequence
     * @return The Unicode character
     */
    public synchronized char dbcsToUnicode(int dbcs1, int dbcs2) {
        // The pair goes straight to the code page and bypasses the single-byte overrides.
        return activeCodePage.dbcsToUnicode(dbcs1, dbcs2);
    }

    /**
     * Convert a Unicode character to its DBCS value using the active Code Page.
     * 
     * @param unicode The Unicode character
     * @return The EBCDIC value of the DBCS sequence
     */
    public synchronized int unicodeToDbcs(char unicode) {
        return activeCodePage.unicodeToDbcs(unicode);
    }

    /**
     * Convert EBCDIC byte to Unicode character.
     * 
     * Overrides are checked first, then the active Code Page is used.
     * 
     * @param ebcdic EBCDIC byte value (0-255)
     * @return Unicode character
     */
    public char ebcdicToUnicode(int ebcdic) {
        int eb = ebcdic & 0xFF;

        // Check overrides first
        if (!customEbcdicToUnicode.isEmpty()) {
            Character c = customEbcdicToUnicode.get(eb);
            if (c != null) {
                return c;
            }
        }

        // This method is not synchronized, so a concurrent setCodePage may or may not take effect
        // for this call.
        return activeCodePage.ebcdicToUnicode(eb);
    }

    // ========== Static Compatibility ==========

    /**
     * Convert EBCDIC Code Page 037 byte to Unicode character (backward compatibility)
     * 
     * @param ebcdic EBCDIC byte value (0-255)
     * @return Unicode character
     */
    public static char toUnicode(int ebcdic) {
        // Mask to 0-255 range (handles negative bytes and values > 255)
        int eb = ebcdic & 0xFF;
        // This always uses the 037 table, whatever code page an instance has active.
        return (char) CP037_TO_UNICODE[eb];
    }

    /**
     * Convert EBCDIC Code Page 037 byte to ASCII character (backward compatibility)
     * 
     * @param ebcdic EBCDIC byte value (0-255)
     * @return Unicode character from Code Page 037
     */
    public static char ebcdicToAscii(int ebcdic) {
        return toUnicode(ebcdic);
    }

    /**
     * Convert Unicode character to EBCDIC byte value.
     * 
     * @param unicode Unicode character
     * @return EBCDIC byte value (0-255), or -1 if no mapping exists
     */
    public int unicodeToEbcdic(char unicode) {
        // Check overrides first
        if (!customUnicodeToEbcdic.isEmpty()) {
            Integer value = customUnicodeToEbcdic.get(unicode);
            if (value != null) {
                // An override value is always 0-255 because the setters mask it, while the
                // code-page path can return -1.
                return value;
            }
        }

        return activeCodePage.unicodeToEbcdic(unicode);
    }

    /**
     * Convert Unicode character to EBCDIC byte value.
     * Returns EBCDIC space character (0x40) if unmapped.
     * 
     * @param unicode Unicode character
     * @return EBCDIC byte value (0-255)
     */
    public byte unicodeToEbcdicSafe(char unicode) {
        int ebcdic = unicodeToEbcdic(unicode);
        // Unmapped chars become 0x40, the EBCDIC space, so the output never carries a -1 marker
        // and its length always matches the input.
        return (byte) (ebcdic >= 0 ? ebcdic : 0x40);
    }

    /**
     * Convert byte array to string using active Code Page.
     * Overrides are applied during conversion.
     *
     * @param bytes EBCDIC byte array
     * @param offset start offset
     * @param length number of bytes to convert
     * @return Unicode string
     */
    public String ebcdicToString(byte[] bytes, int offset, int length) {
        // Null input or a non-positive length gives an empty string. The offset is not
        // range-checked, so a bad offset can throw from the array access.
        if (bytes == null || length <= 0) {
            return "";
        }

        // Overrides are single-byte only, so when any exist the code page's DBCS-aware conversion
        // is skipped and each byte is translated on its own, including shift bytes.
        if (hasCustomOverrides() || !(activeCodePage instanceof AbstractDBCSCodePage)) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                // A byte is sign-extended when widened to int, for example 0xC1 becomes -63, and
                // ebcdicToUnicode masks it back to 0xC1.
                chars[i] = ebcdicToUnicode(bytes[offset + i]);
            }
            return new String(chars);
        }

        return activeCodePage.ebcdicToString(bytes, offset, length);
    }

    /**
     * Convert string to EBCDIC byte array using active Code Page.
     * Overrides are applied during conversion.
     * 
     * @param s Unicode string
     * @return EBCDIC byte array
     */
    public byte[] stringToEbcdic(String s) {
        if (s == null || s.isEmpty()) {
            return new byte[0];
        }

        // This follows the same rule as ebcdicToString: with overrides present, DBCS strings are
        // encoded one byte per char, and chars with no mapping become spaces.
        if (hasCustomOverrides() || !(activeCodePage instanceof AbstractDBCSCodePage)) {
            byte[] bytes = new byte[s.length()];
            for (int i = 0; i < s.length(); i++) {
                bytes[i] = unicodeToEbcdicSafe(s.charAt(i));
            }
            return bytes;
        }

        // Only DBCS pages with no overrides reach this, so the output length may differ from
        // s.length().
        return activeCodePage.stringToEbcdic(s);
    }

    /**
     * Get all available Code Page IDs
     * 
     * @return Array of supported Code Page identifiers
     */
    public static String[] getAvailableCodePages() {
        return CodePageRegistry.getAvailableCodePageIds();
    }

    public static List<CodePage> getAllCodePages() {
        return CodePageRegistry.getAvailableCodePages();
    }


    /**
     * Map EBCDIC APL/special graphics characters to Unicode equivalents
     * Used for IBM mainframe operator console displays
     * 
     * @param ebcdic EBCDIC byte representing APL or special character
     * @return Unicode equivalent for APL character, or regular conversion
     */
    public char mapAPL(int ebcdic) {
        int eb = ebcdic & 0xFF;

        switch (eb) {
            // 0x5F is the only entry below the 0x80-0xD7 APL block. Any byte not listed in this
            // switch falls through to normal translation with overrides.
            case 0x5F: return '\u00AC';    // Not sign (¬)

            // APL graphics
            case 0x80: return '\u22C4'; // APL diamond (⋄)
            case 0x81: return '\u237A'; // APL alpha (⍺)
            case 0x82: return '\u22A5'; // APL up tack (⊥)
            case 0x83: return '\u2229'; // APL intersection (∩)
            case 0x84: return '\u230A'; // APL floor (⌊)
            case 0x85: return '\u2502'; // APL box drawing vertical (│)
            case 0x86: return '\u2286'; // APL subset of or equal (⊆)
            case 0x87: return '\u2207'; // APL gradient (∇)
            case 0x88: return '\u2206'; // APL increment (∆)
            case 0x89: return '\u2373'; // APL iota (⍳)
            case 0x8A: return '\u2192'; // APL right arrow (→)
            case 0x8B: return '\u235E'; // APL quote quad (⍞)
            case 0x8C: return '\u2264'; // APL less than or equal (≤)
            case 0x8D: return '\u007B'; // APL left brace ({)
            case 0x8E: return '\u00D7'; // APL multiply (×)
            case 0x8F: return '\u00F7'; // APL divide (÷)

            case 0x90: return '\u235F'; // APL circle star (⍟)
            case 0x91: return '\u2339'; // APL quad divide (⌹)
            case 0x92: return '\u22A4'; // APL down tack (⊤)
            case 0x93: return '\u222A'; // APL union (∪)
            case 0x94: return '\u2308'; // APL ceiling (⌈)
            case 0x95: return '\u2374'; // APL rho (⍴)
            case 0x96: return '\u2375'; // APL omega (⍵)
            case 0x97: return '\u2260'; // APL not equal (≠)
            case 0x98: return '\u2377'; // APL epsilon underbar (⍷)
            case 0x99: return '\u25CB'; // APL circle (○)
            case 0x9A: return '\u2190'; // APL left arrow (←)
            case 0x9B: return '\u2359'; // APL delta underbar (⍙)
            case 0x9C: return '\u234B'; // APL grade up (⍋)
            case 0x9D: return '\u007D'; // APL right brace (})
            case 0x9E: return '\u2352'; // APL grade down (⍒)
            case 0x9F: return '\u235D'; // APL lamp (⍝)

            case 0xA1: return '\u00A8'; // Diaeresis (¨)
            case 0xA2: return '\u2500'; // APL box drawing horizontal (─)
            case 0xA4: return '\u2336'; // APL I-beam (⌶)
            case 0xA5: return '\u2355'; // APL up tack jot (⍕)
            case 0xA6: return '\u2282'; // APL subset (⊂)
            case 0xA7: return '\u2283'; // APL superset (⊃)
            case 0xA8: return '\u2191'; // APL up arrow (↑)
            case 0xA9: return '\u2193'; // APL down arrow (↓)
            case 0xAA: return '\u2395'; // APL quad (⎕)
            case 0xAB: return '\u234E'; // APL down tack jot (⍎)
            case 0xAC: return '\u2349'; // APL circle backslash (⍉)
            case 0xAD: return '\u005B'; // Left square bracket ([)

            case 0xAE: return '\u2265'; // APL greater than or equal (≥)
            case 0xAF: return '\u00AF'; // APL overbar / macron (¯)
            case 0xB0: return '\u00B0'; // Degree sign (°)
            case 0xB1: return '\u00B1'; // Plus-minus sign (±)
            case 0xB2: return '\u00B2'; // Superscript 2 (²)
            case 0xB3: return '\u00B3'; // Superscript 3 (³)
            case 0xB4: return '\u2296'; // APL circled minus (⊖)
            case 0xB5: return '\u236A'; // APL comma bar (⍪)
            case 0xB6: return '\u236B'; // APL del tilde (⍫)
            case 0xB7: return '\u236C'; // APL zilde (⍬)
            case 0xB9: return '\u233F'; // APL slash bar (⌿)

            case 0xBA: return '\u03A9'; // Greek capital omega (Ω)
            case 0xBB: return '\u2340'; // APL backslash bar (⍀)
            case 0xBC: return '\u2338'; // APL quad equal (⌸)
            case 0xBD: return '\u005D'; // Right square bracket (])
            // 0xBE gives the same char as 0x97, so reversing this table does not produce one
            // unique byte for each char.
            case 0xBE: return '\u2260'; // Not equal sign (≠)
            case 0xBF: return '\u00B5'; // Micro sign (µ)

            case 0xC4: return '\u2514'; // APL box drawing up and right (└)
            case 0xC5: return '\u250C'; // APL box drawing down and right (┌)
            case 0xC6: return '\u251C'; // APL box drawing vertical and right (├)
            case 0xC7: return '\u252C'; // APL box drawing horizontal down (┬)

            case 0xCB: return '\u253C'; // APL box drawing vertical and horizontal (┼)

            case 0xD4: return '\u2518'; // APL box corner low right (┘)
            case 0xD5: return '\u2510'; // APL box corner high right (┐)
            case 0xD6: return '\u2524'; // APL vertical bar and left (┤)
            case 0xD7: return '\u2534'; // APL box drawing horizontal up (┴)

            default:
                // The code is already masked, so ebcdicToUnicode masking it again has no effect.
                return ebcdicToUnicode(eb);
        }
    }

    /**
     * Get APL character representation for EBCDIC code
     * 
     * @param ebcdic EBCDIC byte
     * @return APL character, or the regular conversion if not APL
     */
    public char getAplGraphic(int ebcdic) {
        return mapAPL(ebcdic);
    }
}

// End of haus/nightmare/lib3270j/charset/EbcdicTranslator.java
