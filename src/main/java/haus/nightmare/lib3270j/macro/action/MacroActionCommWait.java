/*
 * Polls the session's connection every 100 ms until it reports ready or connected, or until the
 * timeout runs out, and writes itself as a commwait element. The value string is kept and written
 * back to XML but is not consulted while waiting.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLConnection;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;

public class MacroActionCommWait extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String value = "CONNECTION_READY";
	private int timeout = 10000;

	public MacroActionCommWait() {
	}

	public MacroActionCommWait(String value, int timeout) {
		this.value = value != null ? value : "CONNECTION_READY";
		this.timeout = timeout;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value != null ? value : "CONNECTION_READY";
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		if (s == null) {
			return;
		}
		ECLConnection conn = s.GetConnection();
		if (conn == null) {
			return;
		}
		long start = System.currentTimeMillis();
		// A timeout of zero or less falls back to 10000 ms.
		long maxWait = timeout > 0 ? timeout : 10000;
		while ((System.currentTimeMillis() - start) < maxWait) {
			// Either state ends the wait. The caller gets no signal of whether the wait ended by
			// success or by timeout.
			if (conn.IsReady() || conn.IsConnected()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up can see the interruption, then
				// stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indentSpaces(indent))
			.append("<commwait value=\"").append(escapeXml(value)).append("\"");
		// A non-positive timeout is left out of the XML.
		if (timeout > 0) {
			sb.append(" timeout=\"").append(timeout).append("\"");
		}
		sb.append(" />");
		return sb.toString();
	}

	@Override
	public MacroActionCommWait clone() {
		MacroActionCommWait copy = new MacroActionCommWait(value, timeout);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
