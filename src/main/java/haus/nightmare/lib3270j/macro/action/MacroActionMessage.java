/*
 * Passes a title and a text to the owner's notifyMessage, with variables resolved when the owner
 * uses them. Without an owner it does nothing, and it never uses the session. format writes both
 * strings, unresolved, as attributes of a message element.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;

public class MacroActionMessage extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String title = "";
	private String value = "";

	public MacroActionMessage() {
	}

	public MacroActionMessage(String title, String value) {
		this.title = title != null ? title : "";
		this.value = value != null ? value : "";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title != null ? title : "";
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value != null ? value : "";
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		String t = title;
		String v = value;
		if (owner != null && owner.isUseVars()) {
			// Resolution happens on each run, so the message shown follows the current variable
			// values.
			t = MacroExpressionParser.resolveText(owner.getVariables(), title);
			v = MacroExpressionParser.resolveText(owner.getVariables(), value);
		}
		if (owner != null) {
			owner.notifyMessage(t, v);
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		// The raw title and value are written rather than the resolved ones, so expressions are
		// kept in the XML.
		sb.append(indentSpaces(indent))
			.append("<message title=\"").append(escapeXml(title)).append("\" ")
			.append("value=\"").append(escapeXml(value)).append("\" />");
		return sb.toString();
	}

	@Override
	public MacroActionMessage clone() {
		MacroActionMessage copy = new MacroActionMessage(title, value);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
