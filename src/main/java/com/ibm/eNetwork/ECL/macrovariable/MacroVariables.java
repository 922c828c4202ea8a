package com.ibm.eNetwork.ECL.macrovariable;

import java.io.Serializable;

/**
 * This class gives access to macro variables.
 * <p>
 * Legacy-package alias of the lib3270j macro variables.
 */
public class MacroVariables extends haus.nightmare.lib3270j.macro.variable.MacroVariables implements Serializable {
	/**
	 * Adds Serializable and a fixed version id under the legacy package; all behavior is
	 * inherited.
	 */
	private static final long serialVersionUID = 1;
}
