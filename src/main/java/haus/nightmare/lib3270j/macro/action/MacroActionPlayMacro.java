/*
 * Asks the owning macro to play another macro by name from a given start screen, and writes itself
 * as a playmacro element. Without an owner, execute does nothing, and the session argument is
 * never used.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;

public class MacroActionPlayMacro extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String startScreen = "*DEFAULT*";

	public MacroActionPlayMacro() {
	}

	public MacroActionPlayMacro(String name) {
		this.name = name != null ? name : "";
	}

	public MacroActionPlayMacro(String name, String startScreen) {
		this.name = name != null ? name : "";
		// A null or blank start screen becomes "*DEFAULT*", and other values are trimmed.
		// setStartScreen, unlike this constructor, replaces only null, so a blank or padded value
		// set through it is kept as it is.
		this.startScreen = (startScreen != null && !startScreen.trim().isEmpty()) ? startScreen.trim() : "*DEFAULT*";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public String getStartScreen() {
		return startScreen;
	}

	public void setStartScreen(String startScreen) {
		this.startScreen = startScreen != null ? startScreen : "*DEFAULT*";
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		if (owner != null) {
			// The name is passed unresolved; finding and running that macro is left to the owner.
			owner.playChainedMacro(name, startScreen);
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indentSpaces(indent)).append("<playmacro name=\"").append(escapeXml(name)).append("\"");
		// The default start screen is left out of the XML.
		if (startScreen != null && !startScreen.equals("*DEFAULT*")) {
			sb.append(" startscreen=\"").append(escapeXml(startScreen)).append("\"");
		}
		sb.append(" />");
		return sb.toString();
	}

	@Override
	public MacroActionPlayMacro clone() {
		// Because the copy goes through the two-argument constructor, a blank start screen on the
		// original becomes "*DEFAULT*" in the copy.
		MacroActionPlayMacro copy = new MacroActionPlayMacro(name, startScreen);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
