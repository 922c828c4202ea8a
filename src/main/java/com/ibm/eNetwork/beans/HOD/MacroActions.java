package com.ibm.eNetwork.beans.HOD;

import java.io.Serializable;

/**
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.MacroActions} as replacement.
 */
public class MacroActions extends haus.nightmare.lib3270j.macro.MacroActions implements Serializable {
    /**
     * Fixed serial version keeps saved action lists loadable under this name.
     */
    private static final long serialVersionUID = 1L;
}
