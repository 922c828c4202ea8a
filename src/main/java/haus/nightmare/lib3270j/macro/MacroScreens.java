/*
 * Models a whole macro script: an ordered list of MacroScreen objects, the macro's variables, and
 * header attributes such as timeout, pause time and flags. Screens are looked up by name without
 * regard to case. The start screen is the first one marked as an entry screen, or failing that the
 * first screen. format writes a HASCRIPT XML document (header attributes, a vars block when
 * variables exist, then each screen through its own format), getXML returns the same text, and
 * clone builds a copy through each part's clone.
 */
package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.macro.variable.MacroVariables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** MacroScreens defines the collection of screen descriptions that define all 
 ** of screens that can be matched for a particular transaction. It also holds
 ** the macro's variable's list and top level properties.
 */
public class MacroScreens implements Serializable, Cloneable
{
	private static final long		serialVersionUID	= 1L;

	/**
	 * List order decides which screen getByName and getStartScreen return when several qualify,
	 * and the order in which format writes the screens.
	 */
	private final List<MacroScreen>	screens;

	/**
	 * Never null, because the constructor and setVariables put an empty MacroVariables in place of
	 * null.
	 */
	private MacroVariables			variables;
	/**
	 * The four text attributes are never null because each setter turns null into an empty string,
	 * which format relies on when it calls isEmpty.
	 */
	private String					name;
	private String					description;
	private String					author;
	private String					creationDate;
	private int						timeout;
	private int						pauseTime;
	private boolean					promptAll;
	private boolean					blockInput;
	private boolean					useVars;

	public MacroScreens()
	{
		screens = new ArrayList<MacroScreen>();
		variables = new MacroVariables();
		name = "";
		description = "";
		author = "";
		creationDate = "";
		// These defaults shape format's output: blockInput is written only when false, promptAll
		// and useVars only when true, and timeout only when above zero.
		timeout = 10000;
		pauseTime = 300;
		promptAll = false;
		blockInput = true;
		useVars = false;
	}

	public void add(final MacroScreen screen)
	{
		if (screen != null)
		{
			screens.add(screen);
		}
	}

	public void add(final int index,final MacroScreen screen)
	{
		if (screen != null)
		{
			screens.add(index,screen);
		}
	}

	public MacroScreen get(final int index)
	{
		return screens.get(index);
	}

	/**
	 * Returns the first screen whose name matches ignoring case, so "MAIN" finds a screen named
	 * "main". A null name or no match gives null.
	 */
	public MacroScreen getByName(final String name)
	{
		if (name == null)
		{
			return null;
		}

		for (MacroScreen screen:screens)
		{
			if (name.equalsIgnoreCase(screen.getName()))
			{
				return screen;
			}
		}
		return null;
	}

	public boolean contains(final String name)
	{
		return getByName(name) != null;
	}

	/**
	 * A flagged entry screen wins even when it is not first. With none flagged the first screen is
	 * used, and an empty list gives null.
	 */
	public MacroScreen getStartScreen()
	{
		for (MacroScreen screen:screens)
		{
			if (screen.isEntryScreen())
			{
				return screen;
			}
		}
		return !screens.isEmpty() ? screens.get(0):null;
	}

	public MacroScreen getEntryScreen()
	{
		return getStartScreen();
	}

	public List<MacroScreen> getScreens()
	{
		return Collections.unmodifiableList(screens);
	}

	public int size()
	{
		return screens.size();
	}

	public boolean isEmpty()
	{
		return screens.isEmpty();
	}

	public void clear()
	{
		screens.clear();
	}

	public MacroVariables getVariables()
	{
		return variables;
	}

	public void setVariables(final MacroVariables variables)
	{
		this.variables = variables != null ? variables:new MacroVariables();
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name != null ? name:"";
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description != null ? description:"";
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(final String author)
	{
		this.author = author != null ? author:"";
	}

	public String getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(final String creationDate)
	{
		this.creationDate = creationDate != null ? creationDate:"";
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(final int timeout)
	{
		this.timeout = timeout;
	}

	public int getPauseTime()
	{
		return pauseTime;
	}

	public void setPauseTime(final int pauseTime)
	{
		this.pauseTime = pauseTime;
	}

	public boolean isPromptAll()
	{
		return promptAll;
	}

	public void setPromptAll(final boolean promptAll)
	{
		this.promptAll = promptAll;
	}

	public boolean isBlockInput()
	{
		return blockInput;
	}

	public void setBlockInput(final boolean blockInput)
	{
		this.blockInput = blockInput;
	}

	public boolean isUseVars()
	{
		return useVars;
	}

	/**
	 * The flag is also passed on to the current variables object so the two stay in step.
	 */
	public void setUseVars(final boolean useVars)
	{
		this.useVars = useVars;
		if (variables != null)
		{
			variables.setUseVars(useVars);
		}
	}

	public String format()
	{
		final StringBuilder ret = new StringBuilder();
		ret.append("<HASCRIPT");
		if (!name.isEmpty())
		{
			ret.append(" name=\"").append(escapeXml(name)).append("\"");
		}
		if (!description.isEmpty())
		{
			ret.append(" description=\"").append(escapeXml(description)).append("\"");
		}
		if (!author.isEmpty())
		{
			ret.append(" author=\"").append(escapeXml(author)).append("\"");
		}
		if (!creationDate.isEmpty())
		{
			ret.append(" creationdate=\"").append(escapeXml(creationDate)).append("\"");
		}
		if (timeout > 0)
		{
			ret.append(" timeout=\"").append(timeout).append("\"");
		}
		// pausetime is written whenever it is zero or more, so the default of 300 always appears,
		// while a negative value leaves it out.
		if (pauseTime >= 0)
		{
			ret.append(" pausetime=\"").append(pauseTime).append("\"");
		}
		if (promptAll)
		{
			ret.append(" promptall=\"true\"");
		}
		if (!blockInput)
		{
			ret.append(" blockinput=\"false\"");
		}
		if (useVars)
		{
			ret.append(" usevars=\"true\"");
		}
		ret.append(">\n\n");

		if (variables != null && variables.size() > 0)
		{
			ret.append("  <vars>\n");
			// Each variable becomes a create element. A name with no entry is skipped, and
			// String.valueOf writes a null value as the text "null".
			for (String varName:variables.getVarNames())
			{
				MacroVariables.VariableEntry var = variables.getEntry(varName);
				if (var != null)
				{
					ret.append("    <create name=\"").append(escapeXml(var.getName()))
						.append("\" type=\"").append(escapeXml(var.getType()))
						.append("\" value=\"").append(escapeXml(String.valueOf(var.getValue()))).append("\" />\n");
				}
			}
			ret.append("  </vars>\n\n");
		}

		for (MacroScreen screen:screens)
		{
			// Screens are formatted at depth one, so each sits two spaces inside the HASCRIPT
			// element.
			ret.append(screen.format(1)).append("\n\n");
		}

		ret.append("</HASCRIPT>");
		return ret.toString();
	}

	public String getXML()
	{
		return format();
	}

	private static String escapeXml(final String value)
	{
		if (value == null)
		{
			return "";
		}
		return value.replace("&","&amp;")
			.replace("\"","&quot;")
			.replace("<","&lt;")
			.replace(">","&gt;");
	}

	/**
	 * Plain properties are copied through their setters, while the variables and each screen are
	 * copied through clone, so the copy holds new MacroScreen objects rather than shared ones.
	 */
	public MacroScreens clone()
	{
		final MacroScreens ret = new MacroScreens();
		ret.setName(name);
		ret.setDescription(description);
		ret.setAuthor(author);
		ret.setCreationDate(creationDate);
		ret.setTimeout(timeout);
		ret.setPauseTime(pauseTime);
		ret.setPromptAll(promptAll);
		ret.setBlockInput(blockInput);
		ret.setUseVars(useVars);
		ret.setVariables(variables.clone());
		for (MacroScreen screen:screens)
		{
			ret.add(screen.clone());
		}
		return ret;
	}
}
