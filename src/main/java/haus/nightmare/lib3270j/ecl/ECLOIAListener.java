package haus.nightmare.lib3270j.ecl;

/**
 * Receives changes of an {@link ECLOIA}, with a separate callback the OIA sends alongside
 * each change while it has an input processor.
 */
public interface ECLOIAListener {

    /**
     * Called when the OIA changed.
     *
     * @param event the OIA state at the change
     */
    void OIANotifyEvent(ECLOIAEvent event);

    /**
     * Called after {@link #OIANotifyEvent} so a listener interested in keyboard locking
     * can read {@link ECLOIAEvent#getInputInhibited()} there.
     *
     * @param event the OIA state at the change
     */
    default void oiaLockStateChanged(ECLOIAEvent event) {
    }

    /**
     * Called when the OIA stops delivering events to this listener.
     *
     * @param oia    the OIA
     * @param reason the stop reason code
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
