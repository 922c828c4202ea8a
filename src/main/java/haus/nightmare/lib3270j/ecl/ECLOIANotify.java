package haus.nightmare.lib3270j.ecl;

/**
 * Receives changes of an {@link ECLOIA}. Functional, so a lambda can serve as a listener.
 */
public interface ECLOIANotify {

    /**
     * Called when the OIA changed.
     *
     * @param event the OIA state at the change
     */
    void OIANotifyEvent(ECLOIAEvent event);

    /**
     * Called when the OIA stops delivering events to this listener.
     *
     * @param oia    the OIA
     * @param reason {@link ECLOIA#STOP_UNREGISTER}, {@code STOP_DISCONNECT} or {@code STOP_ERROR}
     */
    default void OIANotifyStop(ECLOIA oia, int reason) {
    }

    /**
     * Called for an OIA error.
     *
     * @param oia   the OIA
     * @param error the error
     */
    default void OIANotifyError(ECLOIA oia, ECLErr error) {
    }
}
