/*
 * Base type for one macro step. Each subclass runs against a terminal session through
 * execute(Macro, ECLSession) and writes itself as an XML element through format(indent). This
 * class holds the owning macro, an optional session override, a source line number and comments.
 * The no-argument execute() does nothing until an owner is set, and it uses the action's own
 * session before the owner's. resolve, indentSpaces and escapeXml are shared helpers for variable
 * substitution and XML output.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;
import haus.nightmare.lib3270j.macro.variable.MacroVariables;

import java.io.Serializable;

public abstract class MacroAction implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected Macro mMacro;
	protected ECLSession mECLSession;
	/**
	 * -1 means no source line has been assigned.
	 */
	protected int mLineNum = -1;
	protected String comments = "";

	public void setOwner(Macro owner) {
		mMacro = owner;
	}

	public Macro getOwner() {
		return mMacro;
	}

	public void setECLSession(ECLSession eclSession) {
		mECLSession = eclSession;
	}

	public ECLSession getECLSession() {
		return mECLSession;
	}

	public int getLineNum() {
		return mLineNum;
	}

	public void setLineNum(int lineNum) {
		mLineNum = lineNum;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public abstract void execute(Macro owner, ECLSession s);

	public void execute() {
		if (mMacro != null) {
			// A session set on this action takes priority; otherwise the owner's session is
			// passed, and that may itself be null.
			execute(mMacro, mECLSession != null ? mECLSession : mMacro.getECLSession());
		}
	}

	/**
	 * Does nothing by default; subclasses may override it to stop a running step.
	 */
	public void halt() {
	}

	public abstract String format(int indent);

	public String getXML() {
		return format(0);
	}

	/**
	 * Returns "" for null text. The text comes back unchanged when there is no caller, the caller
	 * has no variables, or isUseVars() is false; only otherwise does it go through the expression
	 * parser.
	 */
	protected String resolve(String text, Macro caller) {
		if (text == null) {
			return "";
		}
		if (caller == null) {
			return text;
		}
		MacroVariables vars = caller.getVariables();
		if (vars != null && caller.isUseVars()) {
			return MacroExpressionParser.evaluateString(vars, text);
		}
		return text;
	}

	protected String indentSpaces(int indent) {
		StringBuilder sb = new StringBuilder();
		// Two spaces per level, so indent 3 gives six spaces.
		for (int i = 0; i < indent; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	public static String escapeXml(String input) {
		if (input == null) {
			return "";
		}
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again: "<" becomes "&lt;", not "&amp;lt;".
		return input.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	@Override
	public abstract MacroAction clone();
}
