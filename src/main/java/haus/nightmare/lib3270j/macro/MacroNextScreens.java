/*
 * Keeps the names of the screens that may follow a screen's actions, as unique trimmed names in
 * insertion order, together with a timeout. It writes them as a nextscreens XML element. Names are
 * compared case-sensitively after trimming, both when they are added and when they are looked up.
 */
package haus.nightmare.lib3270j.macro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Defines the next screens that are expected on the host's response.
 */

public class MacroNextScreens implements Serializable, Cloneable
{
	private static final long		serialVersionUID	= 1L;

	private final List<String>		nextScreens;
	/**
	 * Zero by default; format writes a timeout attribute only when the value is above zero.
	 */
	private int						timeout				= 0;

	/**
	 *  Constructor for MacroNextScreens.
	 */
	public MacroNextScreens()
	{
		nextScreens = new ArrayList<String>();
	}
	
	public MacroNextScreens(final int timeout)
	{
		nextScreens = new ArrayList<String>();
		this.timeout = timeout;
	}

	/**
	 * Null or blank names are ignored, and duplicates are detected after trimming: adding " Main "
	 * and then "Main" stores "Main" once.
	 */
	public void addNextScreen(final String value)
	{
		if (value != null && !value.trim().isEmpty())
		{
			if (!nextScreens.contains(value.trim()))
			{
				nextScreens.add(value.trim());
			}
		}
	}
	
	/**
	 * The lookup is trimmed too, so containsName(" Main ") finds a stored "Main", but "main" does
	 * not.
	 */
	public boolean containsName(final String value)
	{
		return value != null && nextScreens.contains(value.trim());
	}

	public List<String> getNextScreenNames()
	{
		return Collections.unmodifiableList(nextScreens);
	}

	public int size()
	{
		return nextScreens.size();
	}

	public boolean isEmpty()
	{
		return nextScreens.isEmpty();
	}

	public void clear()
	{
		nextScreens.clear();
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(final int timeout)
	{
		this.timeout = timeout;
	}

	public String format(final int depth)
	{
		final StringBuilder ret = new StringBuilder();
		String tabs = "";
		for (int i = 0;i < depth;i++)
		{
			tabs += "  ";
		}
		ret.append(tabs).append("<nextscreens");
		if (timeout > 0)
		{
			ret.append(" timeout=\"").append(timeout).append("\"");
		}
		ret.append(">\n");

		for (String nextScreen:nextScreens)
		{
			// Each name becomes a self-closing nextscreen element, indented two spaces deeper than
			// the wrapper.
			ret.append(tabs).append("  <nextscreen name=\"")
				.append(escapeXml(nextScreen))
				.append("\" />\n");
		}

		ret.append(tabs).append("</nextscreens>");
		return ret.toString();
	}

	private static String escapeXml(final String value)
	{
		if (value == null)
		{
			return "";
		}
		// The ampersand must be replaced first; otherwise the entities added for the other
		// characters would be escaped again, e.g. "<" would end up as "&amp;lt;".
		return value.replace("&","&amp;")
			.replace("\"","&quot;")
			.replace("<","&lt;")
			.replace(">","&gt;");
	}

	/**
	 * Rebuilds the list through addNextScreen, which keeps the order and drops nothing, because
	 * stored names are already trimmed and unique.
	 */
	public MacroNextScreens clone()
	{
		final MacroNextScreens ret = new MacroNextScreens(timeout);
		for (String nextScreen:nextScreens)
		{
			ret.addNextScreen(nextScreen);
		}
		return ret;
	}
}
