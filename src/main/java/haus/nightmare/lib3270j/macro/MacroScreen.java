package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.ecl.ECLScreenDesc;

import java.io.Serializable;

/** MacroScreen - Defines a 'screen' in the macro XML.
 ** Holds the screen description used to match the screen, the actions
 ** to perform after a screen is matched and the next screens to move
 ** to after the actions are performed.
 */
public class MacroScreen implements Serializable, Cloneable
{
	private static final long		serialVersionUID	= 1L;

	private String					name;

	// If the following is true then this is an
	// 'entry point' of the macro.
	private boolean					entryScreen;

	// If the following is true then stop the macro
	// running.
	private boolean					exitScreen;

	// Marks the screen as transient.
	private boolean					transientScreen;

	// Time of delay before trying to recognize screen after
	// screen has changed. 
	private int						pauseTime;

	// The ScreenDescription used to match this screen.
	private ECLScreenDesc			description;

	// actions are the operations that must be performed on the screen.
	private MacroActions			actions;

	// next screens is the expected screens that will follow the 
	// processing of the actions above.
	private MacroNextScreens		nextScreens;

	// reco limit is how many times this screen may be recognized.
	private int						recoLimit;

	// Reco goto is the name of the screen to move to once the
	// reco limit has been reached.
	private String					recoGoto;

	// Reco count is how many times this screen has been recognized.
	private int						recoCount;

	public MacroScreen()
	{
		name = "";
		entryScreen = false;
		exitScreen = false;
		transientScreen = false;
		// -1 means no pause time is set, and format leaves it out; 0 is a real value and is
		// written.
		pauseTime = -1;
		// A limit of 0 is not written unless a goto screen is set.
		recoLimit = 0;
		recoGoto = "";

		description = new ECLScreenDesc();
		actions = new MacroActions();
		nextScreens = new MacroNextScreens();
	}

	public MacroScreen(final String name)
	{
		this();
		this.name = name != null ? name:"";
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name != null ? name:"";
		// Keeps the description's name in step with the screen's name.
		if (this.description != null)
		{
			this.description.SetName(this.name);
		}
	}

	public boolean isEntryScreen()
	{
		return entryScreen;
	}

	public void setEntryScreen(final boolean entryScreen)
	{
		this.entryScreen = entryScreen;
	}

	// Aliases for isEntryScreen/setEntryScreen.
	public boolean isStartScreen()
	{
		return isEntryScreen();
	}

	public void setStartScreen(final boolean startScreen)
	{
		setEntryScreen(startScreen);
	}

	public boolean isExitScreen()
	{
		return exitScreen;
	}

	public void setExitScreen(final boolean exitScreen)
	{
		this.exitScreen = exitScreen;
	}

	// Aliases for isExitScreen/setExitScreen.
	public boolean isStopScreen()
	{
		return isExitScreen();
	}

	public void setStopScreen(final boolean stopScreen)
	{
		setExitScreen(stopScreen);
	}

	public boolean isTransientScreen()
	{
		return transientScreen;
	}

	public void setTransientScreen(final boolean transientScreen)
	{
		this.transientScreen = transientScreen;
	}

	// Aliases for isTransientScreen/setTransientScreen.
	public boolean isTransient()
	{
		return isTransientScreen();
	}

	public void setTransient(final boolean transientScreen)
	{
		setTransientScreen(transientScreen);
	}

	public int getPauseTime()
	{
		return pauseTime;
	}

	public void setPauseTime(final int pauseTime)
	{
		this.pauseTime = pauseTime;
	}

	public ECLScreenDesc getDescription()
	{
		return description;
	}

	public void setDescription(final ECLScreenDesc desc)
	{
		// Null becomes a fresh description. The name is pushed into it only when non-empty, so an
		// empty screen name leaves the description's own name as is.
		this.description = desc != null ? desc:new ECLScreenDesc();
		if (this.description != null && name != null && !name.isEmpty())
		{
			this.description.SetName(name);
		}
	}

	public MacroActions getActions()
	{
		return actions;
	}

	public void setActions(final MacroActions actions)
	{
		this.actions = actions != null ? actions:new MacroActions();
	}

	public MacroNextScreens getNextScreens()
	{
		return nextScreens;
	}

	public void setNextScreens(final MacroNextScreens nextScreens)
	{
		this.nextScreens = nextScreens != null ? nextScreens:new MacroNextScreens();
	}

	public int getRecoLimit()
	{
		return recoLimit;
	}

	public void setRecoLimit(final int recoLimit)
	{
		this.recoLimit = recoLimit;
	}

	public String getRecoGoto()
	{
		return recoGoto;
	}

	public void setRecoGoto(final String recoGoto)
	{
		this.recoGoto = recoGoto != null ? recoGoto:"";
	}

	public int getRecoCount()
	{
		return recoCount;
	}

	public void setRecoCount(final int recoCount)
	{
		this.recoCount = recoCount;
	}

	/**
	 * The count is not reset here, and clone does not copy it, so a cloned screen starts at zero.
	 */
	public void incrementRecoCount()
	{
		recoCount++;
	}

	public void resetRecoCount()
	{
		recoCount = 0;
	}

	public String format(final int depth)
	{
		final StringBuilder ret = new StringBuilder();
		String tabs = "";
		for (int i = 0;i < depth;i++)
		{
			tabs += "  ";
		}

		ret.append(tabs).append("<screen name=\"").append(escapeXml(name)).append("\"");
		if (entryScreen)
		{
			ret.append(" entryscreen=\"true\"");
		}
		if (exitScreen)
		{
			ret.append(" exitscreen=\"true\"");
		}
		if (transientScreen)
		{
			ret.append(" transient=\"true\"");
		}
		if (pauseTime >= 0)
		{
			ret.append(" pausetime=\"").append(pauseTime).append("\"");
		}
		ret.append(">\n");

		if (description != null)
		{
			String xml = description.getXML();
			// The description's XML is re-indented line by line to sit one level inside the screen
			// element.
			String[] lines = xml.split("\n");
			for (String line:lines)
			{
				ret.append(tabs).append("  ").append(line).append("\n");
			}
		}
		if (actions != null)
		{
			ret.append(actions.format(depth + 1)).append("\n");
		}
		// The actions element is always written, but nextscreens only when it has entries.
		if (nextScreens != null && !nextScreens.isEmpty())
		{
			ret.append(nextScreens.format(depth + 1)).append("\n");
		}
		// The recolimit element is written when either a limit or a goto is present; with only a
		// goto it carries value="0".
		if (recoLimit > 0 || (recoGoto != null && !recoGoto.isEmpty()))
		{
			ret.append(tabs).append("  <recolimit value=\"").append(recoLimit).append("\"");
			if (recoGoto != null && !recoGoto.isEmpty())
			{
				ret.append(" goto=\"").append(escapeXml(recoGoto)).append("\"");
			}
			ret.append(" />\n");
		}

		ret.append(tabs).append("</screen>");
		return ret.toString();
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

	public MacroScreen clone()
	{
		final MacroScreen ret = new MacroScreen(name);
		ret.setEntryScreen(entryScreen);
		ret.setExitScreen(exitScreen);
		ret.setTransientScreen(transientScreen);
		ret.setPauseTime(pauseTime);
		ret.setDescription((ECLScreenDesc)description.clone());
		ret.setActions(actions.clone());
		ret.setNextScreens(nextScreens.clone());
		ret.setRecoLimit(recoLimit);
		ret.setRecoGoto(recoGoto);
		return ret;
	}
}
