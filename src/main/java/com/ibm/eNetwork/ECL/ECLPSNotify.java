package com.ibm.eNetwork.ECL;

/**
 * 3270j ECL-compatible PS notification interface.
 */
public interface ECLPSNotify {
    /**
     * Only the screen is passed; implementations read the current contents from it.
     */
    void NotifyEvent(ECLPS ps);

    /**
     * Stop and error notifications are optional and ignored unless overridden.
     */
    default void NotifyStop(ECLPS ps, int i) {
    }

    default void NotifyError(ECLPS ps, ECLErr err) {
    }
}
