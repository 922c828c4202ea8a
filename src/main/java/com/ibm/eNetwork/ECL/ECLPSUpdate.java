package com.ibm.eNetwork.ECL;

import java.io.Serializable;

/**
 * Presentation Space update event.
 */
public class ECLPSUpdate implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Optional delegate from lib3270j. */
    private final haus.nightmare.lib3270j.ecl.ECLPSUpdate delegate;
    /** Start row. */
    private final int startRow;
    /** Start column. */
    private final int startCol;
    /** End row. */
    private final int endRow;
    /** End column. */
    private final int endCol;
    /** Start index. */
    private final int start;
    /** End index. */
    private final int end;
    /** Full update flag. */
    private final boolean fullUpdate;
    /** Updated text. */
    private final String text;
    /** Presentation Space reference. */
    private final transient ECLPS ps;

    /**
     * Creates a presentation space update event.
     *
     * @param ps Presentation Space reference
     * @param startRow start row
     * @param startCol start column
     * @param endRow end row
     * @param endCol end column
     * @param start start index
     * @param end end index
     * @param fullUpdate full update indicator
     * @param text updated text
     */
    public ECLPSUpdate(ECLPS ps, int startRow, int startCol, int endRow, int endCol,
                       int start, int end, boolean fullUpdate, String text) {
        this.ps = ps;
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
        this.start = start;
        this.end = end;
        this.fullUpdate = fullUpdate;
        // A null text is stored as an empty string, so getText never returns null for events built
        // by this constructor.
        this.text = text != null ? text : "";
        // No delegate: this event carries only the values passed in.
        this.delegate = null;
    }

    /**
     * Creates a presentation space update event with start and end indexes of zero.
     *
     * @param ps Presentation Space reference
     * @param startRow start row
     * @param startCol start column
     * @param endRow end row
     * @param endCol end column
     * @param text updated text
     */
    public ECLPSUpdate(ECLPS ps, int startRow, int startCol, int endRow, int endCol, String text) {
        this(ps, startRow, startCol, endRow, endCol, 0, 0, false, text);
    }

    /**
     * Creates a presentation space update event without a Presentation Space reference.
     *
     * @param startRow start row
     * @param startCol start column
     * @param endRow end row
     * @param endCol end column
     * @param text updated text
     */
    public ECLPSUpdate(int startRow, int startCol, int endRow, int endCol, String text) {
        this(null, startRow, startCol, endRow, endCol, 0, 0, false, text);
    }

    /**
     * Creates an update event wrapper around a lib3270j update.
     *
     * @param delegate lib3270j update event
     */
    public ECLPSUpdate(haus.nightmare.lib3270j.ecl.ECLPSUpdate delegate) {
        this.delegate = delegate;
        // The lib3270j Presentation Space is wrapped in a new ECLPS each time, so the ps of two
        // events from one session are separate wrapper objects.
        this.ps = (delegate != null && delegate.getPS() != null) ? new ECLPS(delegate.getPS()) : null;
        this.startRow = delegate != null ? delegate.getStartRow() : 0;
        this.startCol = delegate != null ? delegate.getStartCol() : 0;
        this.endRow = delegate != null ? delegate.getEndRow() : 0;
        this.endCol = delegate != null ? delegate.getEndCol() : 0;
        this.start = delegate != null ? delegate.getStart() : 0;
        this.end = delegate != null ? delegate.getEnd() : 0;
        // With a null delegate every field is zero or false and the text is empty, so the event
        // reports an update of no area.
        this.fullUpdate = delegate != null && delegate.isFullUpdate();
        // The text is taken from the delegate as is and is not replaced by an empty string when
        // the delegate returns null.
        this.text = delegate != null ? delegate.getText() : "";
    }

    /**
     * The lower-case getters return the stored zero-based values; the capitalized ones add one.
     */
    public ECLPS getPS() {
        return ps;
    }

    public ECLPS GetPS() {
        return ps;
    }

    public int getStartRow() {
        return startRow;
    }

    /**
     * One-based form: a stored row of 0 is returned as 1, a row of 23 as 24.
     */
    public int GetStartRow() {
        return startRow + 1;
    }

    public int getStartCol() {
        return startCol;
    }

    public int GetStartCol() {
        return startCol + 1;
    }

    public int getEndRow() {
        return endRow;
    }

    public int GetEndRow() {
        return endRow + 1;
    }

    public int getEndCol() {
        return endCol;
    }

    public int GetEndCol() {
        return endCol + 1;
    }

    public int getStart() {
        return start;
    }

    /**
     * Same rule for the linear indexes: a stored start of 0 is returned as 1, so callers must not
     * mix the two getter families.
     */
    public int GetStart() {
        return start + 1;
    }

    public int getEnd() {
        return end;
    }

    public int GetEnd() {
        return end + 1;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    public boolean IsFullUpdate() {
        return fullUpdate;
    }

    public String getText() {
        return text;
    }

    public String GetText() {
        return text;
    }

    @Override
    public String toString() {
        // The linear start and end indexes and the text are left out of this output.
        return String.format("ECLPSUpdate[start=(%d,%d), end=(%d,%d), full=%b]",
            startRow, startCol, endRow, endCol, fullUpdate);
    }
}
