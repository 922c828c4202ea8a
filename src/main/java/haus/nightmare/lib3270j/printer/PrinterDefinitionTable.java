package haus.nightmare.lib3270j.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * A printer definition table (PDT): the byte sequences a printer needs for named
 * control functions ({@code PAGE_FEED}, {@code START_BOLD}, {@code SET_CPI_10} ...) and
 * for characters that must not go through the output charset.
 * <p>
 * {@link PD3270} asks it for each character and control code; a missing entry means
 * "no mapping": text is encoded with the output charset, a page feed falls back to
 * {@code \f}, and formatting requests write nothing.
 */
public class PrinterDefinitionTable {

    private final Map<String, byte[]> controlCodes;
    private final Map<Character, byte[]> charTranslations;

    /**
     * Creates a table from its control codes and character translations.
     *
     * @param controlCodes     byte sequence per control-code name; may be null
     * @param charTranslations byte sequence per character; may be null
     */
    public PrinterDefinitionTable(Map<String, byte[]> controlCodes, Map<Character, byte[]> charTranslations) {
        // The maps are copied, so later changes to the caller's maps do not add or remove table
        // entries. Null gives an empty map, so lookups never need a null check.
        this.controlCodes = controlCodes != null ? new HashMap<>(controlCodes) : new HashMap<>();
        this.charTranslations = charTranslations != null ? new HashMap<>(charTranslations) : new HashMap<>();
    }

    /**
     * Creates the plain-text table: no control codes and no character mappings, so the
     * output is plain text in the printer's charset.
     *
     * @return a new plain-text table
     */
    public static PrinterDefinitionTable createPlainTextPDT() {
        return new PrinterDefinitionTable(null, null);
    }

    /**
     * Tells whether the table defines a non-empty sequence for a control code.
     *
     * @param name the control-code name, e.g. {@code PAGE_FEED}
     * @return true if {@link #getControlCode(String)} yields bytes to write
     */
    public boolean hasControlCode(String name) {
        byte[] seq = getControlCode(name);
        // An entry holding an empty array counts as no entry. The caller then takes its fallback
        // instead of writing nothing.
        return seq != null && seq.length > 0;
    }

    /**
     * Returns the byte sequence of a control code.
     *
     * @param name the control-code name
     * @return a copy of the sequence, or null if the table has none
     */
    public byte[] getControlCode(String name) {
        if (name == null) {
            return null;
        }
        byte[] seq = controlCodes.get(name);
        // A copy, so a caller cannot change the table through the returned array.
        return seq != null ? seq.clone() : null;
    }

    /**
     * Returns the bytes that print a character.
     *
     * @param ch the character
     * @return a copy of the mapped bytes, or null if the charset should encode it
     */
    public byte[] translateChar(char ch) {
        // A character with no entry gives null, which tells the caller to encode it with the
        // output charset.
        byte[] seq = charTranslations.get(ch);
        return seq != null ? seq.clone() : null;
    }
}
