/*
 * Carries one change of the host's operator information area to listeners, in a form this
 * package's callers can read. Each of the three constructors fills the fields differently: from a
 * raw state and mask, from explicit values, or copied from a core-library event. The constructors
 * taking explicit values or a core event store the inhibit code in newState and the event type in
 * changedMask. Every getter comes in two spellings that return the same field.
 */
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLEvent;

/**
 * 3270j ECL-compatible OIA event wrapper.
 */
public class ECLOIAEvent extends ECLEvent {
    /**
     * The state/mask constructor leaves inputInhibited, alphanumericType and insertMode at their
     * defaults, so IsInputInhibited is then false whatever newState holds.
     */
    public long newState;
    public long changedMask;
    public String data;
    private int inputInhibited = 0;
    private int alphanumericType = 0;
    private boolean insertMode = false;

    public ECLOIAEvent(Object source, long newState, long changedMask, String data) {
        super(source);
        this.newState = newState;
        this.changedMask = changedMask;
        // A null status string becomes empty, so getStatusString never returns null from this
        // constructor or the next.
        this.data = data != null ? data : "";
    }

    public ECLOIAEvent(Object source, int eventType, int inputInhibited, int alphanumericType, boolean insertMode, String data) {
        super(source);
        this.inputInhibited = inputInhibited;
        this.alphanumericType = alphanumericType;
        this.insertMode = insertMode;
        this.data = data != null ? data : "";
        this.newState = inputInhibited;
        this.changedMask = eventType;
    }

    /**
     * With a null delegate every field keeps its default, so data stays null here, unlike in the
     * other two constructors.
     */
    public ECLOIAEvent(haus.nightmare.lib3270j.ecl.ECLOIAEvent delegate) {
        super(delegate != null ? delegate.getSource() : null);
        if (delegate != null) {
            this.inputInhibited = delegate.getInputInhibited();
            this.alphanumericType = delegate.getAlphanumericType();
            this.insertMode = delegate.isInsertMode();
            this.data = delegate.getStatusString();
            this.newState = delegate.getInputInhibited();
            this.changedMask = delegate.getEventType();
        }
    }

    /**
     * A source that is already this package's OIA is returned as is; a core OIA is wrapped anew on
     * each call; any other source gives null.
     */
    public ECLOIA GetOIA() {
        Object source = GetSource();
        if (source instanceof ECLOIA) return (ECLOIA) source;
        if (source instanceof haus.nightmare.lib3270j.ecl.ECLOIA) {
            return new ECLOIA((haus.nightmare.lib3270j.ecl.ECLOIA) source);
        }
        return null;
    }

    public ECLOIA getOIA() {
        return GetOIA();
    }

    public int GetInputInhibited() {
        return inputInhibited;
    }

    public int getInputInhibited() {
        return inputInhibited;
    }

    public int GetAlphanumericType() {
        return alphanumericType;
    }

    public int getAlphanumericType() {
        return alphanumericType;
    }

    public boolean IsInsertMode() {
        return insertMode;
    }

    public boolean isInsertMode() {
        return insertMode;
    }

    public boolean IsInputInhibited() {
        return inputInhibited != 0;
    }

    public boolean isInputInhibited() {
        return IsInputInhibited();
    }

    public String GetStatusString() {
        return data;
    }

    public String getStatusString() {
        return data;
    }

    @Override
    public String toString() {
        // Masks print in hex without leading zeros, e.g. changedMask 255 prints as
        // "changedMask=0xff".
        return "ECLOIAEvent: changedMask=0x" + Long.toHexString(changedMask)
                + ", newState=0x" + Long.toHexString(newState)
                + ", data=" + data;
    }
}
