/*
 * Types a value into the presentation space after resolving macro variables in it, either at a
 * given row and column or at the current cursor. With xlateHostKeys set the text goes through
 * SendKeys; otherwise it goes through SetText. Failures are logged through the owner. format
 * writes the settings back as an input element. The encrypted flag is only stored, written out and
 * copied.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;

public class MacroActionInput extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String value = "";
	/**
	 * 0 means no position; row and col must both be positive for the positional calls to be used.
	 */
	private int row = 0;
	private int col = 0;
	/**
	 * Used only when a position is given.
	 */
	private boolean moveCursor = true;
	private boolean xlateHostKeys = true;
	private boolean encrypted = false;

	public MacroActionInput() {
	}

	public MacroActionInput(String value) {
		this.value = value != null ? value : "";
	}

	public MacroActionInput(String value, int row, int col, boolean moveCursor, boolean xlateHostKeys) {
		this.value = value != null ? value : "";
		this.row = row;
		this.col = col;
		this.moveCursor = moveCursor;
		this.xlateHostKeys = xlateHostKeys;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value != null ? value : "";
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public boolean isMoveCursor() {
		return moveCursor;
	}

	public void setMoveCursor(boolean moveCursor) {
		this.moveCursor = moveCursor;
	}

	public boolean isXlateHostKeys() {
		return xlateHostKeys;
	}

	public void setXlateHostKeys(boolean xlateHostKeys) {
		this.xlateHostKeys = xlateHostKeys;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		if (s == null) {
			return;
		}
		ECLPS ps = s.GetPS();
		if (ps == null) {
			return;
		}
		String text = value;
		if (owner != null && owner.isUseVars()) {
			// resolveText is tried first. Only if it leaves the text unchanged and the value
			// contains + or - or starts with $ is the value then evaluated as a string expression.
			// For example, a value containing + that resolveText returns as it is goes on to
			// evaluateString.
			text = MacroExpressionParser.resolveText(owner.getVariables(), value);
			if (text.equals(value) && (value.contains("+") || value.contains("-") || value.startsWith("$"))) {
				text = MacroExpressionParser.evaluateString(owner.getVariables(), value);
			}
		}
		try {
			// Row 5 with col 0 still counts as no position, so the text is typed at the cursor.
			if (row > 0 && col > 0) {
				if (moveCursor) {
					// The cursor is moved before the text is sent.
					ps.SetCursorPos(row, col);
				}
				if (xlateHostKeys) {
					ps.SendKeys(text, row, col);
				} else {
					ps.SetText(text, row, col);
				}
			} else {
				if (xlateHostKeys) {
					ps.SendKeys(text);
				} else {
					ps.SetText(text);
				}
			}
		} catch (Exception e) {
			if (owner != null) {
				owner.logError("MacroActionInput failed: " + e.getMessage());
			}
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indentSpaces(indent))
			.append("<input value=\"").append(escapeXml(value)).append("\"");
		// Row and col are written independently, so a row can appear without a col even though
		// execute then ignores both.
		if (row > 0) {
			sb.append(" row=\"").append(row).append("\"");
		}
		if (col > 0) {
			sb.append(" col=\"").append(col).append("\"");
		}
		if (!moveCursor) {
			sb.append(" movecursor=\"false\"");
		}
		if (!xlateHostKeys) {
			sb.append(" xlatehostkeys=\"false\"");
		}
		if (encrypted) {
			sb.append(" encrypted=\"true\"");
		}
		sb.append(" />");
		return sb.toString();
	}

	@Override
	public MacroActionInput clone() {
		MacroActionInput copy = new MacroActionInput(value, row, col, moveCursor, xlateHostKeys);
		copy.setEncrypted(encrypted);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
