package com.ibm.eNetwork.beans.HOD;

import java.io.Serializable;

/**
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.MacroNextScreens} as replacement.
 */
public class MacroNextScreens extends haus.nightmare.lib3270j.macro.MacroNextScreens implements Serializable {
	/**
	 * Fixed serial version keeps saved next-screen lists loadable under this name.
	 */
	private static final long serialVersionUID = 1L;
}
