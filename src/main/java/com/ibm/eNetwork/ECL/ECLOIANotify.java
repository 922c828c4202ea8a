/*
 * Callback contract for OIA changes: only NotifyEvent must be written, and the OIA-prefixed
 * defaults forward to the plain NotifyStop and NotifyError.
 */
package com.ibm.eNetwork.ECL;

/**
 * 3270j ECL-compatible OIA notification interface.
 */
public interface ECLOIANotify {
    void NotifyEvent(ECLOIA ecloia, int i, int i1, String str);

    default void NotifyStop(ECLOIA ecloia, int reason) {
    }

    default void NotifyError(ECLOIA ecloia, ECLErr err) {
    }

    default void OIANotifyStop(ECLOIA ecloia, int reason) {
        NotifyStop(ecloia, reason);
    }

    default void OIANotifyError(ECLOIA ecloia, ECLErr err) {
        NotifyError(ecloia, err);
    }

    /**
     * A null event is ignored; otherwise the inhibit code goes in the first int, with 0 and ""
     * filling the other two arguments.
     */
    default void OIANotifyEvent(ECLOIAEvent event) {
        if (event != null) {
            NotifyEvent(event.GetOIA(), event.GetInputInhibited(), 0, "");
        }
    }
}
