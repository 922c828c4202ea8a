package com.ibm.eNetwork.ECL;

import java.io.Serializable;

/**
 * Screen descriptor compatible with legacy ECL screen recognition.
 */
public class ECLScreenDesc extends haus.nightmare.lib3270j.ecl.ECLScreenDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Checks whether this screen descriptor matches a Presentation Space and optional OIA.
     *
     * @param ps Presentation Space wrapper
     * @param oia OIA wrapper
     * @return true when every configured condition matches
     */
    public boolean Matches(ECLPS ps, ECLOIA oia) {
        // The wrappers are unwrapped before matching; a null ECLPS or ECLOIA passes null to the
        // lib3270j check.
        return super.Matches(ps != null ? ps.getDelegate() : null,
                oia != null ? oia.getDelegate() : null);
    }
}
