/*
 * Plays a macro script (MacroScreens) against a 3270 session by handing the script, the ECLSession
 * and the caller's arguments to a PlayThread. Playback is tracked in the integer state field,
 * which play, pause, resume and stop change together with the thread. Every state change, and
 * every screen, action, message or error report, is passed to the registered MacroListeners; a
 * listener that throws is skipped so the others still run. Other Macro objects can be registered
 * by name and played as chained macros that share this macro's session, client and prompt handler.
 */
package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.action.MacroAction;
import haus.nightmare.lib3270j.macro.action.MacroActionPrompt;
import haus.nightmare.lib3270j.macro.variable.MacroVariables;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main Macro class used to play macros inside of an emulator session.
 */
public class Macro implements Serializable
{
	private static final long		serialVersionUID			= 1L;

	/**
	 * Constants for Macro playback states.
	 */
	public static final int			STATE_STOPPED				= 1;
	public static final int			STATE_PLAYING				= 2;
	public static final int			STATE_PAUSED				= 4;
	public static final int			STATE_ERROR					= 8;

	/**
	 * Never null after construction, because setScreens replaces null with an empty MacroScreens;
	 * this lets play call getVariables on it without a check.
	 */
	private MacroScreens			macScreens					= new MacroScreens();

	/**
	 * The session the play thread runs on. It can be set directly, or built from the client by
	 * setClient or by play.
	 */
	private ECLSession				eclSess;
	private Telnet3270Client		client;

	private PlayThread				playThread;
	/**
	 * Starts as STATE_STOPPED and is assigned only in setState, so listeners hear about every
	 * change.
	 */
	private int						state						= STATE_STOPPED;
	private MacroPromptHandler		promptHandler;
	/**
	 * A copy-on-write list, so listeners can be added or removed while a notification loop is
	 * iterating over it.
	 */
	private final List<MacroListener> listeners					= new CopyOnWriteArrayList<MacroListener>();
	/**
	 * Chained macros are keyed by exact name, and a second registration under the same name
	 * replaces the first.
	 */
	private final Map<String,Macro>	chainedMacros				= new HashMap<String,Macro>();

	/**
	 * No-arg constructor for Macro.
	 */
	public Macro()
	{
	}

	public Macro(final MacroScreens screens)
	{
		setScreens(screens);
	}

	/**
	 * Keeps the given session without a client, so getClient returns null until setClient is
	 * called.
	 */
	public Macro(final ECLSession eclSess)
	{
		this.eclSess = eclSess;
	}

	/**
	 * Goes through setClient, so a non-null client gets a new ECLSession built for it.
	 */
	public Macro(final Telnet3270Client client)
	{
		setClient(client);
	}

	public void setScreens(final MacroScreens screens)
	{
		macScreens = screens != null ? screens:new MacroScreens();
	}

	public MacroScreens getScreens()
	{
		return macScreens;
	}

	public void setSession(final ECLSession eclSess)
	{
		this.eclSess = eclSess;
	}

	public ECLSession getECLSession()
	{
		return eclSess;
	}

	public void setClient(final Telnet3270Client client)
	{
		this.client = client;
		// A session is built when none exists or when it runs over another client (the program
		// connects with a new client each time), so a session set beforehand for this same client
		// survives a later setClient.
		if (client != null && (eclSess == null || eclSess.getClient() != client))
		{
			eclSess = new ECLSession(client);
		}
	}

	public Telnet3270Client getClient()
	{
		return client;
	}

	public MacroVariables getVariables()
	{
		return macScreens != null ? macScreens.getVariables():null;
	}

	public boolean isUseVars()
	{
		return macScreens != null && macScreens.isUseVars();
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Listeners are called only when the value actually changes, so calling stop on an already
	 * stopped macro notifies nobody. They run on the caller's thread while this monitor is held.
	 */
	public synchronized void setState(final int state)
	{
		if (this.state != state)
		{
			final int oldState = this.state;
			this.state = state;

			for (MacroListener listener:listeners)
			{
				try
				{
					listener.macroStateChanged(this,oldState,state);
				}
				catch (Throwable t)
				{
					// Ignore listener failures.
				}
			}
		}
	}

	public void setPromptHandler(final MacroPromptHandler promptHandler)
	{
		this.promptHandler = promptHandler;
	}

	public MacroPromptHandler getPromptHandler()
	{
		return promptHandler;
	}

	/**
	 * Duplicates are found with contains, so a listener added twice is still notified once per
	 * event.
	 */
	public void addMacroListener(final MacroListener listener)
	{
		if (listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeMacroListener(final MacroListener listener)
	{
		listeners.remove(listener);
	}

	public void load(final String xml)
	{
		setScreens(MacroXmlParser.parse(xml));
	}

	public synchronized void play()
	{
		play(null);
	}

	/**
	 * The checks run in order: an already playing macro is left alone, a paused macro with a live
	 * thread is resumed and its args are ignored, and only otherwise is a fresh run started.
	 */
	public synchronized void play(final String args)
	{
		if (state == STATE_PLAYING)
		{
			return;
		}
		if (state == STATE_PAUSED && playThread != null)
		{
			resume();
			return;
		}

		// Halts any earlier thread and reports STOPPED before the new run begins, so a macro left
		// in STATE_ERROR returns to STOPPED first.
		stop();
		// A session is built only when a client exists but no session does; if both are null, null
		// is passed on to the thread.
		if (eclSess == null && client != null)
		{
			eclSess = new ECLSession(client);
		}
		// Variables are reset on each fresh start, but not when a paused macro is resumed.
		if (macScreens.getVariables() != null)
		{
			macScreens.getVariables().reset();
		}

		playThread = new PlayThread(this,macScreens,eclSess,args);
		playThread.start();
	}

	/**
	 * Acts only from STATE_PLAYING with a live thread; in any other state it does nothing.
	 */
	public synchronized void pause()
	{
		if (state == STATE_PLAYING && playThread != null)
		{
			playThread.pausePlay();
			setState(STATE_PAUSED);
		}
	}

	public synchronized void resume()
	{
		if (state == STATE_PAUSED && playThread != null)
		{
			playThread.resumePlay();
			setState(STATE_PLAYING);
		}
	}

	/**
	 * Drops the thread reference so the next play builds a new thread. The state becomes STOPPED
	 * even when no thread was running.
	 */
	public synchronized void stop()
	{
		if (playThread != null)
		{
			playThread.halt();
			playThread = null;
		}
		setState(STATE_STOPPED);
	}

	public void halt()
	{
		stop();
	}

	/**
	 * The session is set before the client because setClient keeps a session whose client is the
	 * same object. The chained macro therefore shares this macro's session when that session runs
	 * over this macro's client; otherwise setClient builds a new one for a non-null client.
	 */
	public void playChainedMacro(final String name,final String args)
	{
		Macro macro = chainedMacros.get(name);
		if (macro != null)
		{
			macro.setSession(eclSess);
			macro.setClient(client);
			macro.setPromptHandler(promptHandler);
			macro.play(args);
		}
		else
		{
			// An unknown name does not throw; it is reported to this macro's own listeners through
			// macroError.
			logError("Chained macro not found: " + name);
		}
	}

	/**
	 * A null name or a null macro is ignored.
	 */
	public void registerChainedMacro(final String name,final Macro macro)
	{
		if (name != null && macro != null)
		{
			chainedMacros.put(name,macro);
		}
	}

	public void notifyScreenMatching(final MacroScreen screen)
	{
		for (MacroListener listener:listeners)
		{
			try
			{
				listener.macroScreenMatching(screen);
			}
			catch (Throwable t)
			{
				// Ignore listener failures.
			}
		}
	}

	public void notifyActionExecuting(final MacroAction action)
	{
		for (MacroListener listener:listeners)
		{
			try
			{
				listener.macroActionExecuting(action);
			}
			catch (Throwable t)
			{
				// Ignore listener failures.
			}
		}
	}

	public void notifyMessage(final String title,final String message)
	{
		for (MacroListener listener:listeners)
		{
			try
			{
				listener.macroMessage(title,message);
			}
			catch (Throwable t)
			{
				// Ignore listener failures.
			}
		}
	}

	public void logError(final String message)
	{
		for (MacroListener listener:listeners)
		{
			try
			{
				listener.macroError(message);
			}
			catch (Throwable t)
			{
				// Ignore listener failures.
			}
		}
	}

	/**
	 * Each callback is invoked by one of the notify methods (or setState or logError) inside
	 * try/catch, so an exception thrown here never reaches the macro.
	 */
	public interface MacroListener
	{
		void macroStateChanged(Macro macro,int oldState,int newState);

		void macroScreenMatching(MacroScreen screen);

		void macroActionExecuting(MacroAction action);

		void macroMessage(String title,String message);

		void macroError(String message);
	}

	/**
	 * Stored by setPromptHandler and handed on to chained macros by playChainedMacro.
	 */
	public interface MacroPromptHandler
	{
		String prompt(MacroActionPrompt prompt);
	}
}
