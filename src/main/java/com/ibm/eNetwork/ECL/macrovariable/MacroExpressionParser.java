package com.ibm.eNetwork.ECL.macrovariable;

import java.io.Serializable;

/**
 * This class parses the ECL expressions.
 * <p>
 * Legacy-package alias of the lib3270j macro expression parser.
 */
public class MacroExpressionParser extends
		haus.nightmare.lib3270j.macro.variable.MacroExpressionParser implements Serializable {
	/**
	 * Adds Serializable and a fixed version id under the legacy package; all parsing is inherited.
	 */
	private static final long serialVersionUID = 1;
}
