/*
 * Keeps the old package name usable by subclassing the newer macro screen class.
 */
package com.ibm.eNetwork.beans.HOD;

import java.io.Serializable;

/**
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.MacroScreen} as replacement.
 */
public class MacroScreen extends haus.nightmare.lib3270j.macro.MacroScreen implements Serializable {
    private static final long serialVersionUID = 1L;

    public MacroScreen() {
        super();
    }

    /**
     * The screen name is passed to the superclass unchanged.
     */
    public MacroScreen(String Screenname) {
        super(Screenname);
    }
}
