package haus.nightmare.lib3270j.ecl;

/**
 * Receives the events of file transfers run by {@link ECLXfer}.
 */
public interface ECLXferListener {

    /**
     * Called for each transfer event. Events come from the thread that started the transfer
     * (start and validation failures) or from the session's network thread (everything else).
     *
     * @param event the event
     */
    void xferEvent(ECLXferEvent event);
}
