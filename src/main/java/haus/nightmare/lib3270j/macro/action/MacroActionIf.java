/*
 * Runs one of two lists of child actions, chosen by a condition evaluated against the owner's
 * macro variables. When formatting, it nests the children inside an if element, adding an else
 * element only when the else list is not empty. clone copies the child actions deeply.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.variable.MacroExpressionParser;

import java.util.ArrayList;
import java.util.List;

public class MacroActionIf extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String condition = "true";
	/**
	 * The getters return these lists directly, so callers can change them in place.
	 */
	private final List<MacroAction> ifActions = new ArrayList<>();
	private final List<MacroAction> elseActions = new ArrayList<>();

	public MacroActionIf() {
	}

	public MacroActionIf(String condition) {
		this.condition = condition != null ? condition : "true";
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition != null ? condition : "true";
	}

	public List<MacroAction> getIfActions() {
		return ifActions;
	}

	public void addIfAction(MacroAction action) {
		if (action != null) {
			ifActions.add(action);
		}
	}

	public List<MacroAction> getElseActions() {
		return elseActions;
	}

	public void addElseAction(MacroAction action) {
		if (action != null) {
			elseActions.add(action);
		}
	}

	/**
	 * The condition is evaluated on each call, so the branch can change between calls as the
	 * variables change.
	 */
	public List<MacroAction> getActiveBranchActions(Macro owner) {
		return evaluateCondition(owner) ? ifActions : elseActions;
	}

	public boolean evaluateCondition(Macro owner) {
		// A null or blank condition, or "true" in any case, counts as true without consulting the
		// variables.
		if (condition == null || condition.trim().isEmpty() || condition.equalsIgnoreCase("true")) {
			return true;
		}
		// Any other condition is false when no variables are available.
		if (owner == null || owner.getVariables() == null) {
			return false;
		}
		return MacroExpressionParser.evaluateBoolean(owner.getVariables(), condition);
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		List<MacroAction> branch = getActiveBranchActions(owner);
		for (MacroAction action : branch) {
			// Children receive the same owner and session; the session may be null, and each child
			// decides what to do with that.
			action.execute(owner, s);
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		String prefix = indentSpaces(indent);
		sb.append(prefix).append("<if condition=\"").append(escapeXml(condition)).append("\">\n");
		for (MacroAction action : ifActions) {
			// If children sit one level deeper. Else children sit two levels deeper, under an else
			// tag that is indented one level by its two literal spaces.
			sb.append(action.format(indent + 1)).append("\n");
		}
		if (!elseActions.isEmpty()) {
			sb.append(prefix).append("  <else>\n");
			for (MacroAction action : elseActions) {
				sb.append(action.format(indent + 2)).append("\n");
			}
			sb.append(prefix).append("  </else>\n");
		}
		sb.append(prefix).append("</if>");
		return sb.toString();
	}

	@Override
	public MacroActionIf clone() {
		// Each child is cloned, so edits to the copy's branches leave the original untouched.
		MacroActionIf copy = new MacroActionIf(condition);
		for (MacroAction action : ifActions) {
			copy.addIfAction(action.clone());
		}
		for (MacroAction action : elseActions) {
			copy.addElseAction(action.clone());
		}
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
