/*
 * Sets a macro variable by passing the `value` text through `MacroExpressionParser.evaluate`
 * against the macro's variables and storing the typed result under `name`. `format` and `clone`
 * round-trip the two strings.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;
import haus.nightmare.lib3270j.macro.variable.MacroVariables;

/**
 * Update a variable with a specific value or expression.
 */
public class MacroActionVarUpdate extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";

	public MacroActionVarUpdate() {
		super();
	}

	public MacroActionVarUpdate(String name, String value) {
		super();
		this.name = (name == null) ? "" : name;
		this.value = (value == null) ? "" : value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = (name == null) ? "" : name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = (value == null) ? "" : value;
	}

	@Override
	public void execute(Macro macro, ECLSession session) {
		// Does nothing when there is no macro or the name is blank, so no variable with an empty
		// name can be created.
		if (macro == null || name == null || name.trim().isEmpty()) {
			return;
		}

		MacroVariables vars = macro.getVariables();
		if (vars == null) {
			return;
		}

		// The stored type follows the operands: with $n$ holding Integer 4, "$n$ + 1" stores
		// Integer 5, but with $n$ holding String "4" the plus concatenates and stores "41".
		Object result = MacroExpressionParser.evaluate(vars, value);
		vars.setVariable(name, result);
	}

	@Override
	public String format(int level) {
		StringBuilder buf = new StringBuilder();
		buf.append(indentSpaces(level));
		// Both attributes are always written, even when empty.
		buf.append("<varupdate name=\"").append(escapeXml(name)).append("\" ");
		buf.append("value=\"").append(escapeXml(value)).append("\" />");
		return buf.toString();
	}

	@Override
	public MacroActionVarUpdate clone() {
		MacroActionVarUpdate dup = new MacroActionVarUpdate(name, value);
		dup.setLineNum(this.mLineNum);
		dup.setComments(this.comments);
		return dup;
	}
}
