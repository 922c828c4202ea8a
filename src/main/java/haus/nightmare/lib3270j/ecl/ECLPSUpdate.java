package haus.nightmare.lib3270j.ecl;

/**
 * The area of an {@link ECLPS} a host update changed, and its text.
 * Rows, columns and addresses are 0-based.
 */
public class ECLPSUpdate {

    private final ECLPS ps;
    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    /**
     * start and end are stored as given, not derived from the rows and columns, so nothing here
     * makes them agree with row * cols + column.
     */
    private final int start;
    private final int end;
    private final boolean fullUpdate;
    private final String text;

    /**
     * Creates the update.
     *
     * @param ps         the PS
     * @param startRow   first changed row
     * @param startCol   first changed column
     * @param endRow     last changed row
     * @param endCol     last changed column
     * @param start      address of the first changed cell
     * @param end        address of the last changed cell
     * @param fullUpdate whether the whole screen changed
     * @param text       the changed text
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
        // Stored as given. Nothing checks that the text length matches the span from start to end.
        this.text = text;
    }

    /** @return the PS */
    public ECLPS getPS() {
        return ps;
    }

    /** @return first changed row */
    public int getStartRow() {
        return startRow;
    }

    /** @return first changed column */
    public int getStartCol() {
        return startCol;
    }

    /** @return last changed row */
    public int getEndRow() {
        return endRow;
    }

    /** @return last changed column */
    public int getEndCol() {
        return endCol;
    }

    /** @return address of the first changed cell */
    public int getStart() {
        return start;
    }

    /** @return address of the last changed cell */
    public int getEnd() {
        return end;
    }

    /** @return whether the whole screen changed */
    public boolean isFullUpdate() {
        return fullUpdate;
    }

    /** @return the changed text */
    public String getText() {
        return text;
    }
}
