package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;

/**
 * Pause action: sleeps for a fixed or expression-computed number of milliseconds.
 */
public class MacroActionPause extends MacroAction {

	private static final long serialVersionUID = 1L;

	// Pause duration in milliseconds
	private int timeout = 10000;

	// When set, evaluated against the macro variables and used instead of timeout
	private String timeoutExpr = null;

	public MacroActionPause() {
	}

	public MacroActionPause(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getTimeoutExpr() {
		return timeoutExpr;
	}

	public void setTimeoutExpr(String timeoutExpr) {
		this.timeoutExpr = timeoutExpr;
	}

	/**
	 * Execute the pause action - wait for the specified timeout
	 */
	@Override
	public void execute(Macro owner, ECLSession s) {
		int effectiveTimeout = timeout;
		// The expression wins over the fixed timeout only when an owner with variables exists.
		if (timeoutExpr != null && owner != null && owner.getVariables() != null) {
			effectiveTimeout = MacroExpressionParser.evaluateInt(owner.getVariables(), timeoutExpr);
		}
		// Zero or negative durations, including those from an expression, return at once.
		if (effectiveTimeout <= 0) {
			return;
		}
		try {
			Thread.sleep(effectiveTimeout);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indentSpaces(indent))
			.append("<pause value=\"")
			.append(timeoutExpr != null ? escapeXml(timeoutExpr) : String.valueOf(timeout))
			.append("\" />");
		return sb.toString();
	}

	@Override
	public MacroActionPause clone() {
		MacroActionPause copy = new MacroActionPause(timeout);
		copy.setTimeoutExpr(timeoutExpr);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
