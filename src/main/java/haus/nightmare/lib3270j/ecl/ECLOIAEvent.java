package haus.nightmare.lib3270j.ecl;

/**
 * The state of an {@link ECLOIA} when it changed.
 */
public class ECLOIAEvent {

    /**
     * Typed as Object, so a listener must cast to reach the OIA that raised the event.
     */
    private final Object source;
    private final int eventType;
    /**
     * Compare against the ECLOIA INHIBIT_ constants rather than literal numbers.
     */
    private final int inputInhibited;
    private final int alphanumericType;
    private final boolean insertMode;
    private final String statusString;

    /**
     * Creates the event.
     *
     * @param source           the OIA that changed
     * @param eventType        the kind of change (1 for a state change)
     * @param inputInhibited   the inhibit code, see {@link ECLOIA#INHIBIT_NOTINHIBITED}
     * @param alphanumericType the field type at the cursor
     * @param insertMode       whether insert mode is on
     * @param statusString     the OIA text
     */
    public ECLOIAEvent(Object source, int eventType, int inputInhibited, int alphanumericType,
                       boolean insertMode, String statusString) {
        // All fields are final and set only here, so the event keeps the state at the moment of
        // the change. Later OIA changes never alter it.
        this.source = source;
        this.eventType = eventType;
        this.inputInhibited = inputInhibited;
        this.alphanumericType = alphanumericType;
        this.insertMode = insertMode;
        this.statusString = statusString;
    }

    /** @return the OIA that changed */
    public Object getSource() {
        return source;
    }

    /** @return the kind of change */
    public int getEventType() {
        return eventType;
    }

    /** @return the inhibit code */
    public int getInputInhibited() {
        return inputInhibited;
    }

    /** @return the field type at the cursor */
    public int getAlphanumericType() {
        return alphanumericType;
    }

    /** @return whether insert mode is on */
    public boolean isInsertMode() {
        return insertMode;
    }

    /** @return the OIA text */
    public String getStatusString() {
        return statusString;
    }
}
