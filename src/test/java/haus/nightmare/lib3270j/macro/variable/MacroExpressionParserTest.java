/*
 * Tests MacroExpressionParser and MacroVariables on a shared fixture. Arithmetic must keep
 * precedence and integer or double results, and a failed evaluation returns its input text.
 * Strings concatenate left to right and compare without regard to case. Typed variables parse
 * assigned text and can be reset to their creation values.
 */
package haus.nightmare.lib3270j.macro.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The arithmetic and string rules macro expressions and variables follow. */
class MacroExpressionParserTest {

    /**
     * "$i" is created without a closing dollar and later read as "$i$", while "$name$" is later
     * read as "$name", so lookups accept both spellings; the quoted 'Bob' is stored as Bob.
     */
    private static MacroVariables vars() {
        MacroVariables vars = new MacroVariables();
        vars.createVariable("$n$", "integer", "7");
        vars.createVariable("$i", "int", "3.9");
        vars.createVariable("$d$", "double", "2.5");
        vars.createVariable("$name$", "string", "'Bob'");
        return vars;
    }

    @Test
    void arithmeticKeepsPrecedenceAndNumberTypes() {
        MacroVariables vars = vars();
        assertEquals(7, MacroExpressionParser.evaluate(vars, "1 + 2 * 3"));
        assertEquals(9, MacroExpressionParser.evaluate(vars, "(1 + 2) * 3"));
        assertEquals(3, MacroExpressionParser.evaluate(vars, "7 / 2"), "integer division truncates");
        assertEquals(3.5, MacroExpressionParser.evaluate(vars, "7.0 / 2"));
        assertEquals(3, MacroExpressionParser.evaluate(vars, "$n$ % 4"));
        // Unary minus binds before addition: -7 + 1 = -6.
        assertEquals(-6, MacroExpressionParser.evaluate(vars, "-$n$ + 1"));
        assertEquals(5.0, MacroExpressionParser.evaluate(vars, "$d$ * 2"));
        assertEquals(4, MacroExpressionParser.evaluateInt(vars, "$i$ + 1"), "an integer variable holds 3.9 as 3");
        assertEquals("5 / 0", MacroExpressionParser.evaluate(vars, "5 / 0"), "a failed evaluation gives the text back");

        // setVariable with "12" on the integer variable stores the number 12, and reset brings
        // back the created value 7.
        vars.setVariable("$n$", "12");
        assertEquals(12, vars.get("$n$"), "text set on an integer variable is parsed");
        vars.reset();
        assertEquals(7, vars.get("$n$"));
    }

    @Test
    void stringsJoinCompareWithoutCaseAndFillInVariables() {
        MacroVariables vars = vars();
        // Evaluation goes left to right, so 'a' + 1 gives "a1" and then "a12", whereas 1 + 2 first
        // gives 3 and then "3a".
        assertEquals("a12", MacroExpressionParser.evaluate(vars, "'a' + 1 + 2"));
        assertEquals("3a", MacroExpressionParser.evaluate(vars, "1 + 2 + 'a'"));
        assertEquals("Bob[enter]", MacroExpressionParser.evaluateString(vars, "$name + '[enter]'"));
        assertTrue(MacroExpressionParser.evaluateBoolean(vars, "$name$ == 'BOB' AND $n$ >= 7"));
        assertFalse(MacroExpressionParser.evaluateBoolean(vars, "$n$ < 5 OR NOT true"));
        // Compared without case, "abc" against "ABD" differs first at c versus d, so the left side
        // is smaller.
        assertTrue(MacroExpressionParser.evaluateBoolean(vars, "'abc' < 'ABD'"));
        assertTrue(MacroExpressionParser.evaluateBoolean(vars, "$n$ <> 5"));
        assertFalse(MacroExpressionParser.evaluateBoolean(vars, "$n$ <> 7"));
        // An unknown name such as "$nobody" is left as written, while "$n" without its closing
        // dollar still resolves to 7.
        assertEquals("Hi Bob, $nobody 7!", MacroExpressionParser.resolveText(vars, "Hi $name$, $nobody $n!"));
    }
}
