package com.ibm.eNetwork.beans.HOD;

import com.ibm.eNetwork.ECL.ECLSession;

import java.io.Serializable;

/**
 * Recorded Macros can be played back via this class.
 * <p>
 * Deprecated, use {@link haus.nightmare.lib3270j.macro.Macro} as replacement.
 */
public class Macro extends haus.nightmare.lib3270j.macro.Macro implements Serializable {
    /**
     * The serialized form is fixed at version 1, so changing fields here needs a new value or old
     * saved macros fail to load.
     */
    private static final long serialVersionUID = 1L;

    public Macro() {
        super();
    }

    public Macro(ECLSession session) {
        // A null session is passed through as null instead of calling getDelegate on it.
        super(session != null ? session.getDelegate() : null);
    }

    public Macro(haus.nightmare.lib3270j.ecl.ECLSession session) {
        super(session);
    }
}
