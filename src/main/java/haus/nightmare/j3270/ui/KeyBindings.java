package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.input.HodKeyMap;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Reads and writes keyboard-map (.kmp) files for the Settings keymap tab. The format itself is
 * handled by {@link HodKeyMap}; this class only opens and closes the files.
 */
public final class KeyBindings {

    private KeyBindings() {
    }

    /**
     * Reads a keyboard map.
     *
     * @param file the .kmp file
     * @return action name to key strokes ("ENTER" to "ENTER, ctrl M"), in file order
     * @throws IOException if the file cannot be read
     */
    public static Map<String, String> parseKmp(File file) throws IOException {
        // Keyboard maps are plain ASCII in practice; ISO-8859-1 reads any byte without failing,
        // where UTF-8 would reject a stray accented comment.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            // The reader is closed by the try block even when parsing throws.
            return HodKeyMap.parseHodKmp(reader);
        }
    }

    /**
     * Writes a keyboard map; unbound actions are left out.
     *
     * @param file     the .kmp file to create or replace
     * @param bindings action name to key strokes, as held by the Settings keymap tab
     * @throws IOException if the file cannot be written
     */
    public static void exportKmp(File file, Map<String, String> bindings) throws IOException {
        // Uses the same charset as parseKmp, so an exported map reads back unchanged. A character
        // outside ISO-8859-1 makes the write fail with an IOException.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1)) {
            HodKeyMap.exportHodKmp(writer, bindings);
        }
    }
}
