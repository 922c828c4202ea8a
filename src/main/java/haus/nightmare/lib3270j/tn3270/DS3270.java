package haus.nightmare.lib3270j.tn3270;

import haus.nightmare.lib3270j.datastream.DataStreamProcessor;

/**
 * The 3270 data-stream handler of a display session, as the host-access API hands it out
 * ({@code ECLSession.GetDS()}, {@code ECLPS.GetDS()}): the session's own
 * {@link DataStreamProcessor}, which owns the screen updates, structured fields and replies.
 */
public class DS3270 {

    /**
     * The handle holds the session's own processor rather than a new one, so anything done through
     * it acts on the live session.
     */
    private final DataStreamProcessor processor;

    /**
     * Creates the handle over a session's data-stream processor.
     *
     * @param processor the processor the session's client uses
     */
    public DS3270(DataStreamProcessor processor) {
        this.processor = processor;
    }

    /**
     * Returns the data-stream processor behind this handle.
     *
     * @return the processor
     */
    public DataStreamProcessor getDataStreamProcessor() {
        return processor;
    }
}
