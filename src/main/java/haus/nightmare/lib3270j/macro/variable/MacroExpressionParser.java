package haus.nightmare.lib3270j.macro.variable;

import java.io.Serializable;

/**
 * Expression parser and evaluator for the macro language.
 * <p>
 * Handles expressions like:
 * <ul>
 *   <li>{@code $var$ <= 0}</li>
 *   <li>{@code $var$ == "text"}</li>
 *   <li>{@code $var1$ >= 3 && $var2$ < 5}</li>
 *   <li>{@code ($var1$ + $var2$) * 2}</li>
 * </ul>
 *
 * Supports operators: == != < <= > >= && || ! + - * / %
 * Keywords: AND OR NOT EQ NE LT LE GT GE
 *
 * Also provides {@link #resolveText(MacroVariables, String)} for replacing
 * {@code $var$} references inside plain text.
 */
public class MacroExpressionParser implements Serializable {

	private static final long serialVersionUID = 1L;

	// ================================================================
	// Public API
	// ================================================================

	/**
	 * Evaluate an expression and return a typed result.
	 * The return type depends on the expression — numeric expressions return
	 * Integer or Double, comparisons return Boolean, string concatenation
	 * returns String.
	 *
	 * @param vars  the variable store (may be null)
	 * @param expr  the expression string
	 * @return evaluated result
	 */
	public static Object evaluate(MacroVariables vars, String expr) {
		if (expr == null) {
			return "";
		}
		String trimmed = expr.trim();
		// Empty quotes count as an empty string before parsing, so '' and "" give "" rather than a
		// parsed value.
		if (trimmed.isEmpty() || trimmed.equals("''") || trimmed.equals("\"\"")) {
			return "";
		}

		// Input the parser does not consume is ignored: "3 abc" gives 3, because parseExpression
		// does not check that the end was reached.
		try {
			Parser p = new Parser(vars, trimmed);
			return p.parseExpression();
		} catch (Exception e) {
			// Fall back to simple text resolution of the untrimmed text
			if (vars != null) {
				// This fallback also covers division by zero, so "5 / 0" gives the expression text
				// itself, with any $var$ filled in.
				return resolveText(vars, expr);
			}
			return expr;
		}
	}

	/**
	 * Evaluate and return a String result.
	 */
	public static String evaluateString(MacroVariables vars, String expr) {
		Object result = evaluate(vars, expr);
		return (result != null) ? result.toString() : "";
	}

	/**
	 * Evaluate and return an int result (0 if not numeric).
	 */
	public static int evaluateInt(MacroVariables vars, String expr) {
		Object result = evaluate(vars, expr);
		if (result instanceof Number) {
			return ((Number) result).intValue();
		}
		if (result != null) {
			try {
				// Integer parsing comes first so a large whole number stays exact; "3.7" then
				// falls through to double parsing and is cut down to 3.
				return Integer.parseInt(result.toString().trim());
			} catch (Exception e) {
				try {
					return (int) Double.parseDouble(result.toString().trim());
				} catch (Exception e2) {
					// not numeric
				}
			}
		}
		return 0;
	}

	/**
	 * Evaluate and return a double result (0.0 if not numeric).
	 */
	public static double evaluateDouble(MacroVariables vars, String expr) {
		Object result = evaluate(vars, expr);
		if (result instanceof Number) {
			return ((Number) result).doubleValue();
		}
		if (result != null) {
			try {
				return Double.parseDouble(result.toString().trim());
			} catch (Exception e) {
				// not numeric
			}
		}
		return 0.0;
	}

	/**
	 * Evaluate an expression as a boolean condition.
	 * Non-empty, non-zero, non-false results are true.
	 */
	public static boolean evaluateBoolean(MacroVariables vars, String expr) {
		Object result = evaluate(vars, expr);
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		if (result instanceof Number) {
			return ((Number) result).doubleValue() != 0;
		}
		if (result != null) {
			String s = result.toString().trim();
			// "1" and "0" are checked before the empty test, so "0" is false even though it is not
			// empty.
			if (s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			}
			if (s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
			return !s.isEmpty();
		}
		return false;
	}

	/**
	 * Resolve $var$ references in plain text.
	 *
	 * @param vars  the variable store (null returns text unchanged)
	 * @param text  the text to resolve
	 * @return text with all $var$ references replaced by their values
	 */
	public static String resolveText(MacroVariables vars, String text) {
		if (text == null || vars == null) {
			return text;
		}
		if (text.indexOf('$') < 0) {
			return text;
		}

		StringBuilder out = new StringBuilder();
		int i = 0;
		int len = text.length();

		while (i < len) {
			char c = text.charAt(i);
			if (c == '$') {
				// Look for closing $
				int end = text.indexOf('$', i + 1);
				// The closing-$ form needs at least one character between the two dollars; "$$"
				// skips this and is handled by the open form below.
				if (end > i + 1) {
					// Stored variable keys include both dollar signs, so the lookup uses "$name$"
					// and not the bare name.
					String varName = text.substring(i, end + 1);
					if (vars.containsKey(varName)) {
						out.append(vars.getString(varName));
						i = end + 1;
						continue;
					}
				}
				// Also try without requiring closing $ — variable names end at
				// characters other than letters, digits, underscore or hyphen
				int nameEnd = i + 1;
				while (nameEnd < len) {
					char ch = text.charAt(nameEnd);
					if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-') {
						nameEnd++;
					} else {
						break;
					}
				}
				if (nameEnd > i + 1) {
					String candidate = text.substring(i, nameEnd);
					if (vars.containsKey(candidate)) {
						out.append(vars.getString(candidate));
						i = nameEnd;
						continue;
					}
				}
				// Not a recognized variable — output the $ literally
				out.append(c);
				i++;
			} else {
				out.append(c);
				i++;
			}
		}

		return out.toString();
	}

	// ================================================================
	// Recursive descent parser
	// ================================================================

	private static class Parser {

		private final MacroVariables vars;
		private final String input;
		private int pos;
		private final int length;

		Parser(MacroVariables vars, String input) {
			this.vars = vars;
			this.input = input;
			this.pos = 0;
			this.length = input.length();
		}

		/**
		 * Trailing whitespace is skipped, but nothing checks that all input was used.
		 */
		Object parseExpression() {
			Object result = parseLogicalOr();
			skipWhitespace();
			return result;
		}

		// or-expr → and-expr (('OR' | '||') and-expr)*
		private Object parseLogicalOr() {
			Object left = parseLogicalAnd();
			while (true) {
				skipWhitespace();
				if (match("||") || matchKeyword("OR")) {
					Object right = parseLogicalAnd();
					// Both sides are always parsed and evaluated; there is no short-circuit, so
					// parsing still moves past the right-hand side.
					left = toBooleanVal(left) || toBooleanVal(right);
				} else {
					break;
				}
			}
			return left;
		}

		// and-expr → equality (('AND' | '&&') equality)*
		private Object parseLogicalAnd() {
			Object left = parseEquality();
			while (true) {
				skipWhitespace();
				if (match("&&") || matchKeyword("AND")) {
					Object right = parseEquality();
					left = toBooleanVal(left) && toBooleanVal(right);
				} else {
					break;
				}
			}
			return left;
		}

		// equality → relational (('==' | '!=' | 'EQ' | 'NE') relational)*
		private Object parseEquality() {
			Object left = parseRelational();
			while (true) {
				skipWhitespace();
				if (match("==") || matchKeyword("EQ")) {
					Object right = parseRelational();
					left = compareEqual(left, right);
				} else if (match("!=") || match("<>") || matchKeyword("NE")) {
					Object right = parseRelational();
					left = !compareEqual(left, right);
				} else {
					break;
				}
			}
			return left;
		}

		// relational → additive (( '<' | '<=' | '>' | '>=' | 'LT' | 'LE' | 'GT' | 'GE') additive)*
		private Object parseRelational() {
			Object left = parseAdditive();
			while (true) {
				skipWhitespace();
				// Two-character operators must be tried before "<" and ">", or "<=" would split
				// into "<" followed by "=".
				if (match("<=") || matchKeyword("LE")) {
					Object right = parseAdditive();
					left = compareRelational(left, right) <= 0;
				} else if (match(">=") || matchKeyword("GE")) {
					Object right = parseAdditive();
					left = compareRelational(left, right) >= 0;
				} else if ((!input.startsWith("<>", pos) && match("<")) || matchKeyword("LT")) {
					Object right = parseAdditive();
					left = compareRelational(left, right) < 0;
				} else if (match(">") || matchKeyword("GT")) {
					Object right = parseAdditive();
					left = compareRelational(left, right) > 0;
				} else {
					break;
				}
			}
			return left;
		}

		// additive → multiplicative (('+' | '-') multiplicative)*
		private Object parseAdditive() {
			Object left = parseMultiplicative();
			while (true) {
				skipWhitespace();
				// A doubled "++" or "--" is not treated as an operator here, so the loop ends and
				// the rest is left unread.
				if (pos < length && input.charAt(pos) == '+' &&
				    (pos + 1 >= length || input.charAt(pos + 1) != '+')) {
					pos++;
					Object right = parseMultiplicative();
					// If either side is a String, "+" joins text: 1 + "a" gives "1a"; 1 + 2 stays
					// the Integer 3.
					if (left instanceof String || right instanceof String) {
						left = "" + left + right;
					} else if (isDouble(left) || isDouble(right)) {
						left = toDoubleVal(left) + toDoubleVal(right);
					} else {
						// Int arithmetic wraps on overflow, and a Long operand is cut down to int
						// by toIntVal.
						left = toIntVal(left) + toIntVal(right);
					}
				} else if (pos < length && input.charAt(pos) == '-' &&
				           (pos + 1 >= length || input.charAt(pos + 1) != '-')) {
					pos++;
					Object right = parseMultiplicative();
					if (isDouble(left) || isDouble(right)) {
						left = toDoubleVal(left) - toDoubleVal(right);
					} else {
						left = toIntVal(left) - toIntVal(right);
					}
				} else {
					break;
				}
			}
			return left;
		}

		// multiplicative → unary (('*' | '/' | '%') unary)*
		private Object parseMultiplicative() {
			Object left = parseUnary();
			while (true) {
				skipWhitespace();
				if (pos < length && input.charAt(pos) == '*') {
					pos++;
					Object right = parseUnary();
					if (isDouble(left) || isDouble(right)) {
						left = toDoubleVal(left) * toDoubleVal(right);
					} else {
						left = toIntVal(left) * toIntVal(right);
					}
				} else if (pos < length && input.charAt(pos) == '/') {
					pos++;
					Object right = parseUnary();
					// Division by zero throws, so evaluate falls back to text resolution of the
					// whole expression.
					double divisor = toDoubleVal(right);
					if (divisor == 0.0) {
						throw new ArithmeticException("Division by zero");
					}
					if (isDouble(left) || isDouble(right)) {
						left = toDoubleVal(left) / divisor;
					} else {
						// Integer division truncates: 7 / 2 gives 3; 7.0 / 2 gives 3.5.
						left = toIntVal(left) / toIntVal(right);
					}
				} else if (pos < length && input.charAt(pos) == '%') {
					pos++;
					Object right = parseUnary();
					// Modulo is always done on ints, so 7.5 % 2 gives 1. A zero divisor throws
					// ArithmeticException and takes the same text fallback.
					left = toIntVal(left) % toIntVal(right);
				} else {
					break;
				}
			}
			return left;
		}

		// unary → ('!' | 'NOT' | '+' | '-') unary | primary
		private Object parseUnary() {
			skipWhitespace();
			// "!" also matches the start of "!=", but at unary level a "!=" cannot appear where an
			// operand is expected.
			if (match("!") || matchKeyword("NOT")) {
				Object val = parseUnary();
				return !toBooleanVal(val);
			}
			if (pos < length && input.charAt(pos) == '+') {
				pos++;
				return parseUnary();
			}
			if (pos < length && input.charAt(pos) == '-') {
				pos++;
				Object val = parseUnary();
				if (isDouble(val)) {
					return -toDoubleVal(val);
				}
				return -toIntVal(val);
			}
			return parsePrimary();
		}

		// primary → '$' IDENT '$' | '(' expr ')' | STRING | NUMBER | BOOLEAN | IDENT | OTHER
		private Object parsePrimary() {
			skipWhitespace();
			if (pos >= length) {
				// Running out of input gives an empty string as the operand, so "5 +" gives "5" by
				// string joining.
				return "";
			}

			char c = input.charAt(pos);

			// Parenthesized expression
			if (c == '(') {
				pos++;
				Object result = parseExpression();
				skipWhitespace();
				// A missing ")" is allowed; "(1 + 2" still gives 3.
				if (pos < length && input.charAt(pos) == ')') {
					pos++;
				}
				return result;
			}

			// String literal (single or double quoted)
			if (c == '\'' || c == '"') {
				char quote = c;
				pos++;
				StringBuilder sb = new StringBuilder();
				while (pos < length) {
					char ch = input.charAt(pos);
					// A backslash takes the next character literally; an unclosed quote takes
					// everything to the end of input.
					if (ch == '\\' && pos + 1 < length) {
						pos++;
						sb.append(input.charAt(pos));
					} else if (ch == quote) {
						pos++;
						break;
					} else {
						sb.append(ch);
					}
					pos++;
				}
				return sb.toString();
			}

			// $ ... $ variable reference
			if (c == '$') {
				pos++;
				StringBuilder varName = new StringBuilder();
				varName.append('$');
				while (pos < length) {
					char ch = input.charAt(pos);
					if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-') {
						varName.append(ch);
						pos++;
					} else if (ch == '$') {
						varName.append(ch);
						pos++;
						break;
					} else {
						break;
					}
				}
				String name = varName.toString();
				if (vars != null && vars.containsKey(name)) {
					return vars.get(name);
				}
				return name;
			}

			// Number literal
			if (Character.isDigit(c) || (c == '.' && pos + 1 < length && Character.isDigit(input.charAt(pos + 1)))) {
				int start = pos;
				boolean hasDot = false;
				while (pos < length) {
					char ch = input.charAt(pos);
					if (Character.isDigit(ch)) {
						pos++;
					} else if (ch == '.' && !hasDot) {
						hasDot = true;
						pos++;
					} else {
						break;
					}
				}
				String numStr = input.substring(start, pos);
				if (hasDot) {
					return Double.parseDouble(numStr);
				}
				try {
					return Integer.parseInt(numStr);
				} catch (NumberFormatException e) {
					// Too large for int — use long
					return Long.parseLong(numStr);
				}
			}

			// Identifier (letters, digits, underscore) — could be a variable, keyword, or boolean
			if (Character.isLetter(c) || c == '_') {
				int start = pos;
				while (pos < length) {
					char ch = input.charAt(pos);
					// Unlike $name$, a bare identifier cannot contain "-", so "a-b" is read as a
					// minus b.
					if (Character.isLetterOrDigit(ch) || ch == '_') {
						pos++;
					} else {
						break;
					}
				}
				String ident = input.substring(start, pos);

				// Boolean literals
				if (ident.equalsIgnoreCase("true")) return Boolean.TRUE;
				if (ident.equalsIgnoreCase("false")) return Boolean.FALSE;
				if (ident.equalsIgnoreCase("null")) return null;

				// Check if it's a variable
				if (vars != null && vars.containsKey(ident)) {
					// A variable found by bare name is used; an unknown identifier becomes its own
					// text, so "abc == 'ABC'" is true.
					return vars.get(ident);
				}

				// Return as string literal
				return ident;
			}

			// Fallback: return single character as string
			pos++;
			return String.valueOf(c);
		}

		// ============================================================
		// Utility methods
		// ============================================================

		private void skipWhitespace() {
			while (pos < length && Character.isWhitespace(input.charAt(pos))) {
				pos++;
			}
		}

		private boolean match(String str) {
			if (input.startsWith(str, pos)) {
				pos += str.length();
				return true;
			}
			return false;
		}

		private boolean matchKeyword(String keyword) {
			if (pos + keyword.length() <= length) {
				String sub = input.substring(pos, pos + keyword.length());
				if (sub.equalsIgnoreCase(keyword)) {
					// Make sure it's not a prefix of a longer identifier
					int end = pos + keyword.length();
					// An identifier check stops "OR" from matching in "ORDER"; "_" is not checked,
					// so "OR_x" still matches "OR".
					if (end == length || !Character.isLetterOrDigit(input.charAt(end))) {
						pos = end;
						return true;
					}
				}
			}
			return false;
		}

		private static boolean isDouble(Object val) {
			return val instanceof Double || val instanceof Float;
		}

		private static int toIntVal(Object val) {
			if (val instanceof Number) {
				return ((Number) val).intValue();
			}
			if (val != null) {
				try {
					// Unlike evaluateInt, "3.7" gives 0 here, not 3.
					return Integer.parseInt(val.toString().trim());
				} catch (Exception e) {
					return 0;
				}
			}
			return 0;
		}

		private static double toDoubleVal(Object val) {
			if (val instanceof Number) {
				return ((Number) val).doubleValue();
			}
			if (val != null) {
				try {
					return Double.parseDouble(val.toString().trim());
				} catch (Exception e) {
					return 0.0;
				}
			}
			return 0.0;
		}

		private static boolean toBooleanVal(Object val) {
			if (val instanceof Boolean) {
				return (Boolean) val;
			}
			if (val instanceof Number) {
				return ((Number) val).doubleValue() != 0;
			}
			if (val != null) {
				String s = val.toString().trim();
				if (s.equalsIgnoreCase("true") || s.equals("1")) {
					return true;
				}
				if (s.equalsIgnoreCase("false") || s.equals("0")) {
					return false;
				}
				return !s.isEmpty();
			}
			return false;
		}

		private static boolean compareEqual(Object left, Object right) {
			if (left == null && right == null) {
				return true;
			}
			if (left == null || right == null) {
				return false;
			}
			// Numeric comparison
			if (left instanceof Number && right instanceof Number) {
				// Numbers compare by double value, so 2 == 2.0 is true.
				return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()) == 0;
			}
			// Boolean comparison
			if (left instanceof Boolean || right instanceof Boolean) {
				// Booleans compare by truth value: true == "1" and false == "" are both true.
				return toBooleanVal(left) == toBooleanVal(right);
			}
			// String comparison (case-insensitive)
			return left.toString().equalsIgnoreCase(right.toString());
		}

		private static int compareRelational(Object left, Object right) {
			// One numeric side forces a numeric compare; text that is not a number counts as 0.0,
			// so "abc" < 1 is true.
			if (left instanceof Number || right instanceof Number) {
				double dl = toDoubleVal(left);
				double dr = toDoubleVal(right);
				return Double.compare(dl, dr);
			}
			return String.valueOf(left).compareToIgnoreCase(String.valueOf(right));
		}
	}
}
