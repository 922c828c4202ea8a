package haus.nightmare.lib3270j.ecl;

/**
 * An event of an {@link ECLPS}: an update, a cursor move, an alarm, a resize or a close.
 * <p>
 * Two codes describe it: the event type ({@link #getEventType()}: 1 update, 2 cursor, 3 alarm,
 * 4 resize, 5 close) and the source type ({@link #GetType()}: {@link ECLPS#USER_EVENTS} or
 * {@link ECLPS#HOST_EVENTS}), which listener masks are tested against. Rows, columns and
 * cursor addresses are 0-based.
 */
public class ECLPSEvent {

    private final ECLPS source;
    private final int eventType;
    /**
     * GetType and getType return this value, not eventType, so listener masks are compared against
     * the source type only.
     */
    private final int sourceType;
    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private final int oldCursorAddress;
    private final int newCursorAddress;
    private final int rows;
    private final int cols;
    private final boolean fullUpdate;
    private final boolean cursorVisible;
    private final int ringCounter;
    private final boolean doubleDirtyBits;
    /**
     * May be null, so check it before use.
     */
    private final ECLPSUpdate psUpdate;

    /**
     * Creates the event.
     *
     * @param source           the PS
     * @param eventType        1 update, 2 cursor, 3 alarm, 4 resize, 5 close
     * @param sourceType       1 user, 2 host
     * @param startRow         first affected row
     * @param startCol         first affected column
     * @param endRow           last affected row
     * @param endCol           last affected column
     * @param oldCursorAddress cursor address before the event
     * @param newCursorAddress cursor address after the event
     * @param rows             rows of the PS
     * @param cols             columns of the PS
     * @param fullUpdate       whether the whole screen is concerned
     * @param cursorVisible    whether the cursor is shown
     * @param ringCounter      the PS's change counter after this event
     * @param doubleDirtyBits  whether the update carried double dirty bits
     * @param psUpdate         details of a host update, or null
     */
    public ECLPSEvent(ECLPS source, int eventType, int sourceType, int startRow, int startCol,
                      int endRow, int endCol, int oldCursorAddress, int newCursorAddress, int rows,
                      int cols, boolean fullUpdate, boolean cursorVisible, int ringCounter,
                      boolean doubleDirtyBits, ECLPSUpdate psUpdate) {
        this.source = source;
        this.eventType = eventType;
        this.sourceType = sourceType;
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
        this.oldCursorAddress = oldCursorAddress;
        this.newCursorAddress = newCursorAddress;
        this.rows = rows;
        this.cols = cols;
        this.fullUpdate = fullUpdate;
        this.cursorVisible = cursorVisible;
        this.ringCounter = ringCounter;
        this.doubleDirtyBits = doubleDirtyBits;
        this.psUpdate = psUpdate;
    }

    /** @return the PS that raised the event */
    public Object getSource() {
        // Declared as Object even though it always holds an ECLPS, so callers that need PS methods
        // must cast it.
        return source;
    }

    /** @return the source type, 1 user or 2 host */
    public int GetType() {
        return sourceType;
    }

    /** @return the source type, 1 user or 2 host */
    public int getType() {
        // Same value as GetType, so either spelling can be tested against a listener mask.
        return sourceType;
    }

    /** @return the event type, 1 update, 2 cursor, 3 alarm, 4 resize, 5 close */
    public int getEventType() {
        return eventType;
    }

    /** @return the address of the first affected cell */
    public int getStart() {
        // Row-major address from the 0-based row and column. On a 24×80 screen, row 2 column 5
        // gives 2 * 80 + 5 = 165.
        return startRow * cols + startCol;
    }

    /** @return the address of the last affected cell */
    public int getEnd() {
        // Same formula as getStart. On a 24×80 screen the last cell, row 23 column 79, gives 23 *
        // 80 + 79 = 1919. With cols of 0 the result is just the column.
        return endRow * cols + endCol;
    }

    /** @return first affected row */
    public int getStartRow() {
        return startRow;
    }

    /** @return first affected column */
    public int getStartCol() {
        return startCol;
    }

    /** @return last affected row */
    public int getEndRow() {
        return endRow;
    }

    /** @return last affected column */
    public int getEndCol() {
        return endCol;
    }

    /** @return cursor address before the event */
    public int getOldCursorAddress() {
        return oldCursorAddress;
    }

    /** @return cursor address after the event */
    public int getNewCursorAddress() {
        return newCursorAddress;
    }

    /** @return rows of the PS */
    public int getRows() {
        return rows;
    }

    /** @return columns of the PS */
    public int getCols() {
        return cols;
    }

    /** @return whether the whole screen is concerned */
    public boolean isFullUpdate() {
        return fullUpdate;
    }

    /** @return whether the cursor is shown */
    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /** @return the PS's change counter after this event */
    public int getRingCounter() {
        return ringCounter;
    }

    /** @return whether the update carried double dirty bits */
    public boolean isDoubleDirtyBits() {
        return doubleDirtyBits;
    }

    /** @return details of a host update, or null */
    public ECLPSUpdate getPSUpdate() {
        return psUpdate;
    }
}
