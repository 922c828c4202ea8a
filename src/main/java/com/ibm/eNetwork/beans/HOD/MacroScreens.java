package com.ibm.eNetwork.beans.HOD;

import java.io.Serializable;

/**
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.MacroScreens} as replacement.
 */
public class MacroScreens extends haus.nightmare.lib3270j.macro.MacroScreens implements Serializable {
	/**
	 * Fixed serial version keeps saved screen lists loadable under this name.
	 */
	private static final long serialVersionUID = 1L;
}
