/*
 * Checks how SendKeyTokenizer splits a keystroke line into plain text and bracketed mnemonics, and
 * that unbalanced brackets make it throw ECLErr.
 */
package haus.nightmare.lib3270j.ecl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import haus.nightmare.lib3270j.ecl.ECLErr;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** How a keystroke line (script or macro input) splits into text and mnemonics. */
class SendKeyTokenizerTest {

    /**
     * Drains the tokenizer. Any ECLErr from nextToken propagates, which is what the assertThrows
     * cases rely on.
     */
    private static List<String> tokens(SendKeyTokenizer tokenizer) throws ECLErr {
        List<String> out = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            out.add(tokenizer.nextToken());
        }
        return out;
    }

    @Test
    void textMnemonicsAndEscapedBrackets() throws ECLErr {
        // Doubled brackets yield literal "[" and "]", and "[5]" yields "5". With false, the plain
        // text "ab" comes out one character per token.
        assertEquals(List.of("TSO ", "[enter]", "a", "[", "b", "]", "5", "[pf3]"),
                tokens(new SendKeyTokenizer("TSO [enter]a[[b]][5][pf3]")));
        assertEquals(List.of("a", "b", "[tab]"), tokens(new SendKeyTokenizer("ab[tab]", false)));

        // The constructor accepts these lines; the error only appears while tokens are being read.
        for (String bad : new String[] {"x[", "[enter", "]", "a]b"}) {
            SendKeyTokenizer tokenizer = new SendKeyTokenizer(bad);
            assertThrows(ECLErr.class, () -> tokens(tokenizer), bad);
        }
    }
}
