/*
 * Runs one prompt step of a macro: it asks the macro's prompt handler for a string, stores it in a
 * macro variable, and can then type it into the host presentation space. If the macro has no
 * handler, `defaultValue` is used without asking. A null answer marks the action cancelled, stops
 * the macro, and skips both storing and typing. `format` writes the configuration as a
 * self-closing `<prompt>` element that leaves out attributes still at their defaults. `clone`
 * copies that configuration, and `cancelled` is per-run state that both leave out.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;

/**
 * Prompt user for input, store as variable, optionally type into host screen.
 * 
 * Supports positional features:
 *  - Place input at specific row/col on the host screen
 *  - Pre-populate field with a default value
 *  - Move cursor to position before typing
 *  - Clear field before typing
 *  - Stop the macro if cancelled
 *  - Translate host keys in input
 */
public class MacroActionPrompt extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String description = "";
	/**
	 * The default "Macro Prompt" is repeated in `setTitle`'s null fallback and in `format`'s
	 * omission test, so change all three together.
	 */
	private String title = "Macro Prompt";
	private String defaultValue = "";
	/**
	 * `row` and `col` count as a screen position only when both are greater than zero; otherwise
	 * `execute` works at the current cursor.
	 */
	private int row = 0;
	private int col = 0;
	/**
	 * `format` writes `len` only when it differs from 80.
	 */
	private int len = 80;

	private boolean clear = false;
	private boolean encrypted = false;
	private boolean moveCursor = true;
	private boolean xlateHostKeys = true;
	private String variable = "";
	private boolean required = false;
	private boolean dontSend = false;

	/**
	 * Result of the last `execute`, not configuration: `format` does not write it and `clone` does
	 * not copy it.
	 */
	private boolean cancelled = false;

	public MacroActionPrompt() {
		super();
	}

	// ================================================================
	// Property accessors
	// ================================================================

	public String getName() { return name; }
	public void setName(String s) { this.name = (s == null) ? "" : s; }

	public String getDescription() { return description; }
	public void setDescription(String s) { this.description = (s == null) ? "" : s; }

	public String getTitle() { return title; }
	public void setTitle(String s) { this.title = (s == null) ? "Macro Prompt" : s; }

	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String s) { this.defaultValue = (s == null) ? "" : s; }

	public int getRow() { return row; }
	public void setRow(int v) { this.row = v; }

	public int getCol() { return col; }
	public void setCol(int v) { this.col = v; }

	public int getLen() { return len; }
	public void setLen(int v) { this.len = v; }

	public boolean isClear() { return clear; }
	public void setClear(boolean v) { this.clear = v; }

	public boolean isEncrypted() { return encrypted; }
	public void setEncrypted(boolean v) { this.encrypted = v; }

	public boolean isMoveCursor() { return moveCursor; }
	public void setMoveCursor(boolean v) { this.moveCursor = v; }

	public boolean isXlateHostKeys() { return xlateHostKeys; }
	public void setXlateHostKeys(boolean v) { this.xlateHostKeys = v; }

	public String getVariable() { return variable; }
	public void setVariable(String s) { this.variable = (s == null) ? "" : s; }

	public boolean isRequired() { return required; }
	public void setRequired(boolean v) { this.required = v; }

	public boolean isDontSend() { return dontSend; }
	public void setDontSend(boolean v) { this.dontSend = v; }

	/**
	 * Returns true if the prompt was cancelled.
	 */
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean v) { this.cancelled = v; }

	// ================================================================
	// Execution
	// ================================================================

	@Override
	public void execute(Macro macro, ECLSession session) {
		String value = defaultValue;
		// Reset first so a cancel from an earlier run does not carry over to this one.
		cancelled = false;

		if (macro != null && macro.getPromptHandler() != null) {
			// The handler receives this action itself, so it can read the title, default and other
			// settings; returning null means the user cancelled.
			String answer = macro.getPromptHandler().prompt(this);

			if (answer == null) {
				// User cancelled
				cancelled = true;
				// Returning here leaves the variable at its previous value and types nothing on
				// the host.
				macro.stop();
				return;
			}

			value = answer;
		}

		// Store value as variable
		if (variable != null && !variable.trim().isEmpty()) {
			// A name that is only whitespace is treated as no variable.
			if (macro != null && macro.getVariables() != null) {
				macro.getVariables().setVariable(variable, value);
			}
		}

		// Type into host session at specified position
		if (!dontSend && session != null) {
			ECLPS ps = session.GetPS();
			if (ps != null) {
				try {
					// Clear field if requested
					if (clear) {
						if (row > 0 && col > 0) {
							// Erasing happens before the cursor move and the typing, so the old
							// field contents are gone before the new value lands.
							ps.SendKeys("[erasefld]", row, col);
						} else {
							ps.SendKeys("[erasefld]");
						}
					}

					// Position cursor and type
					if (row > 0 && col > 0) {
						if (moveCursor) {
							ps.SetCursorPos(row, col);
						}
						if (xlateHostKeys) {
							// With `xlateHostKeys` the value goes through `SendKeys`, the same
							// call that sends the `[erasefld]` token above; otherwise `SetText`
							// writes it as given.
							ps.SendKeys(value, row, col);
						} else {
							ps.SetText(value, row, col);
						}
					} else {
						// No position — type at current cursor
						if (xlateHostKeys) {
							ps.SendKeys(value);
						} else {
							ps.SetText(value);
						}
					}
				} catch (Exception e) {
					// Any failure in the presentation-space calls is logged rather than thrown, so
					// the macro keeps running; with no macro it is dropped silently.
					if (macro != null) {
						macro.logError("MacroActionPrompt typing error: " + e.getMessage());
					}
				}
			}
		}
	}

	// ================================================================
	// XML
	// ================================================================

	@Override
	public String format(int level) {
		StringBuilder buf = new StringBuilder();
		buf.append(indentSpaces(level));
		buf.append("<prompt");
		if (!name.isEmpty()) {
			buf.append(" name=\"").append(escapeXml(name)).append("\"");
		}
		if (!description.isEmpty()) {
			buf.append(" description=\"").append(escapeXml(description)).append("\"");
		}
		// A title equal to the default is not written, so it comes back as the default when the
		// element is read.
		if (!title.isEmpty() && !title.equals("Macro Prompt")) {
			buf.append(" title=\"").append(escapeXml(title)).append("\"");
		}
		if (!defaultValue.isEmpty()) {
			buf.append(" default=\"").append(escapeXml(defaultValue)).append("\"");
		}
		if (row > 0) {
			buf.append(" row=\"").append(row).append("\"");
		}
		if (col > 0) {
			buf.append(" col=\"").append(col).append("\"");
		}
		if (len != 80) {
			buf.append(" len=\"").append(len).append("\"");
		}
		if (clear) {
			buf.append(" clear=\"true\"");
		}
		if (encrypted) {
			buf.append(" encrypted=\"true\"");
		}
		// Flags that default to true are written only when false, and flags that default to false
		// only when true.
		if (!moveCursor) {
			buf.append(" movecursor=\"false\"");
		}
		if (!xlateHostKeys) {
			buf.append(" xlatehostkeys=\"false\"");
		}
		if (!variable.isEmpty()) {
			buf.append(" variable=\"").append(escapeXml(variable)).append("\"");
		}
		if (required) {
			buf.append(" required=\"true\"");
		}
		if (dontSend) {
			buf.append(" dontsend=\"true\"");
		}
		buf.append(" />");
		return buf.toString();
	}

	@Override
	public MacroActionPrompt clone() {
		MacroActionPrompt dup = new MacroActionPrompt();
		dup.name = this.name;
		dup.description = this.description;
		dup.title = this.title;
		dup.defaultValue = this.defaultValue;
		dup.row = this.row;
		dup.col = this.col;
		dup.len = this.len;
		dup.clear = this.clear;
		dup.encrypted = this.encrypted;
		dup.moveCursor = this.moveCursor;
		dup.xlateHostKeys = this.xlateHostKeys;
		dup.variable = this.variable;
		dup.required = this.required;
		dup.dontSend = this.dontSend;
		// Line number and comments are carried over as well; the copy starts with `cancelled`
		// false.
		dup.setLineNum(this.mLineNum);
		dup.setComments(this.comments);
		return dup;
	}
}
