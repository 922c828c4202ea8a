/*
 * Holds a screen's actions as an ordered list with a promptAll flag, and writes them as an
 * indented actions XML element through each action's own format. clone builds a copy through each
 * action's clone. Both add methods drop null actions, and getActions returns a read-only view, so
 * all changes go through this class.
 */
package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.macro.action.MacroAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Defines the set of actions that will be performed on a screen once the screen 
 ** has been matched and processed.
 */
public class MacroActions implements Serializable, Cloneable
{
	private static final long		serialVersionUID	= 1L;
	private final List<MacroAction>	actions;

	private boolean	promptAll	= false;

	/**
	 *  Constructor for MacroActions.
	 */
	public MacroActions()
	{
		actions = new ArrayList<MacroAction>();
	}

	/**
	 * Copies the entries into a new list, so later changes to the caller's list do not reach this
	 * object. A null list gives an empty one.
	 */
	public MacroActions(final List<MacroAction> list)
	{
		actions = new ArrayList<MacroAction>();
		if (list != null)
		{
			actions.addAll(list);
		}
	}

	public void add(final MacroAction action)
	{
		if (action != null)
		{
			actions.add(action);
		}
	}

	/**
	 * The index follows ArrayList rules, so one outside 0..size() throws
	 * IndexOutOfBoundsException. A null action returns before the index is ever checked.
	 */
	public void add(final int index,final MacroAction action)
	{
		if (action != null)
		{
			actions.add(index,action);
		}
	}

	public MacroAction get(final int index)
	{
		return actions.get(index);
	}

	public int size()
	{
		return actions.size();
	}

	public boolean isEmpty()
	{
		return actions.isEmpty();
	}

	public void clear()
	{
		actions.clear();
	}

	public boolean remove(final MacroAction action)
	{
		return actions.remove(action);
	}

	public MacroAction remove(final int index)
	{
		return actions.remove(index);
	}

	public List<MacroAction> getActions()
	{
		return Collections.unmodifiableList(actions);
	}

	public boolean isPromptAll()
	{
		return promptAll;
	}

	public void setPromptAll(final boolean promptAll)
	{
		this.promptAll = promptAll;
	}

	/**
	 * Each depth level adds two spaces: depth 2 puts four spaces before the tags, and the actions
	 * are formatted at depth 3 with six. The promptall attribute is written only when it is true.
	 */
	public String format(final int depth)
	{
		final StringBuilder ret = new StringBuilder();
		String tabs = "";
		for (int i = 0;i < depth;i++)
		{
			tabs += "  ";
		}
		ret.append(tabs).append("<actions");
		if (promptAll)
		{
			ret.append(" promptall=\"true\"");
		}
		ret.append(">\n");

		for (MacroAction action:actions)
		{
			ret.append(action.format(depth + 1)).append("\n");
		}

		ret.append(tabs).append("</actions>");
		return ret.toString();
	}

	/**
	 * Every action is cloned, so the copy can be edited without changing this object.
	 */
	public MacroActions clone()
	{
		final MacroActions ret = new MacroActions();
		ret.promptAll = promptAll;
		for (MacroAction action:actions)
		{
			ret.add(action.clone());
		}
		return ret;
	}
}
