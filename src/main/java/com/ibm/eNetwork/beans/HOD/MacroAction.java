package com.ibm.eNetwork.beans.HOD;

import java.io.Serializable;

/**
 * Interface to store a recorded action.
 * <p>
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.action.MacroAction} as replacement.
 */
public abstract class MacroAction extends haus.nightmare.lib3270j.macro.action.MacroAction implements Serializable {
    /**
     * Fixed serial version so stored actions stay readable under this legacy class name.
     */
    private static final long serialVersionUID = 1L;
}
