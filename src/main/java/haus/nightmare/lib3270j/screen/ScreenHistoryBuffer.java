package haus.nightmare.lib3270j.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ring buffer for storing historical terminal screen states.
 */
public class ScreenHistoryBuffer {

    /**
     * Listener interface for history buffer updates.
     */
    public interface ScreenHistoryListener {
        /**
         * Called when a new snapshot is added to the history buffer.
         *
         * @param historyBuffer the history buffer that was updated
         * @param currentSnapshot the new current snapshot
         */
        void onHistoryUpdated(ScreenHistoryBuffer historyBuffer, ScreenSnapshot currentSnapshot);
    }

    /**
     * Copy-on-write lets listeners be notified while others are added or removed, with no
     * ConcurrentModificationException and without holding the buffer lock.
     */
    private final List<ScreenHistoryListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener to receive updates when new snapshots are added.
     */
    public void addListener(ScreenHistoryListener listener) {
        // A null listener is ignored, and a listener already present is not added twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener from receiving updates.
     */
    public void removeListener(ScreenHistoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Default ring capacity when size is not specified.
     */
    public static final int DEFAULT_CAPACITY = 64;

    /**
     * Represents an immutable snapshot of a terminal screen at a single point in time.
     */
    public static class ScreenSnapshot {

        /**
         * Snapshot fields are all final, and every cell is a private copy, so later screen changes
         * never reach a stored snapshot.
         */
        private final int rows;
        private final int cols;
        private final int cursorAddress;
        private final long timestamp;
        private final ExtendedAttribute[] cells;
        private final String text;

        /**
         * Constructs a new screen snapshot.
         *
         * @param rows screen rows
         * @param cols screen columns
         * @param cursorAddress buffer address where the cursor was positioned
         * @param attributes array of extended attributes copied from the screen
         * @param timestamp capture timestamp
         */
        public ScreenSnapshot(int rows, int cols, int cursorAddress, ExtendedAttribute[] attributes, long timestamp) {
            this.rows = rows;
            this.cols = cols;
            this.cursorAddress = cursorAddress;
            this.timestamp = timestamp;

            // The cells array always has rows * cols entries whatever the length of attributes;
            // missing or null source cells become zeroed attributes.
            this.cells = new ExtendedAttribute[rows * cols];
            // The extra rows capacity leaves room for the newline separators.
            StringBuilder builder = new StringBuilder(cells.length + rows);

            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int index = row * cols + col;

                    ExtendedAttribute copy = new ExtendedAttribute();
                    if (attributes != null && index < attributes.length && attributes[index] != null) {
                        copy.copyFrom(attributes[index]);
                    }
                    this.cells[index] = copy;

                    // Field attribute cells, control characters, spaces and 0xFF all render as a
                    // space; getChar and getLine apply the same rule, so they agree with text.
                    if (copy.isFieldAttribute() || copy.ucs4 <= ' ' || copy.ucs4 == 0xFF) {
                        builder.append(' ');
                    } else {
                        builder.append(copy.ucs4);
                    }
                }
                // No newline after the last row, so text has exactly rows - 1 line breaks.
                if (row < rows - 1) {
                    builder.append('\n');
                }
            }
            this.text = builder.toString();
        }

        public int getRows() { return rows; }
        public int getCols() { return cols; }
        public int getCursorAddress() { return cursorAddress; }

        /** Cursor row derived from cursorAddress (0-based). */
        public int getCursorRow() { return cols > 0 ? cursorAddress / cols : 0; }

        /** Cursor column derived from cursorAddress (0-based). */
        public int getCursorCol() { return cols > 0 ? cursorAddress % cols : 0; }

        public long getTimestamp() { return timestamp; }
        public String getText() { return text; }
        /**
         * The returned array is the snapshot's own storage, not a copy, so writing to it changes
         * the snapshot.
         */
        public ExtendedAttribute[] getCells() { return cells; }

        /** Returns the extended attribute at the given row,col (0-based). */
        public ExtendedAttribute getCell(int row, int col) {
            // Out-of-range coordinates give null rather than an exception.
            if (row < 0 || row >= rows || col < 0 || col >= cols) {
                return null;
            }
            return cells[row * cols + col];
        }

        /** Returns the displayed character at the given row,col (0-based). */
        public char getChar(int row, int col) {
            if (row < 0 || row >= rows || col < 0 || col >= cols) {
                return ' ';
            }
            ExtendedAttribute ea = cells[row * cols + col];
            if (ea == null || ea.isFieldAttribute() || ea.ucs4 <= ' ' || ea.ucs4 == 0xFF) {
                return ' ';
            }
            return ea.ucs4;
        }

        /** Returns a single row (0-based). */
        public String getLine(int row) {
            if (row < 0 || row >= rows) {
                return "";
            }
            int start = row * cols;
            StringBuilder sb = new StringBuilder(cols);
            for (int col = 0; col < cols; col++) {
                ExtendedAttribute ea = cells[start + col];
                if (ea == null || ea.isFieldAttribute() || ea.ucs4 <= ' ' || ea.ucs4 == 0xFF) {
                    sb.append(' ');
                } else {
                    sb.append(ea.ucs4);
                }
            }
            return sb.toString();
        }

        /** Returns the screen formatted as a table with trailing spaces trimmed per line. */
        public String getFormattedTable() {
            StringBuilder builder = new StringBuilder();
            for (int row = 0; row < rows; row++) {
                String line = getLine(row);
                int len = line.length();
                // Trims only the end of each line; leading spaces keep columns aligned.
                while (len > 0 && Character.isWhitespace(line.charAt(len - 1))) {
                    len--;
                }
                builder.append(line, 0, len);
                if (row < rows - 1) {
                    builder.append('\n');
                }
            }
            return builder.toString();
        }

        /** Returns text within a rectangular selection (0-based, inclusive). */
        public String getTextRange(int startRow, int startCol, int endRow, int endCol) {
            // Corners may be given in any order and are clamped to the screen. Example: (5,10) to
            // (2,3) on 24x80 covers rows 2 to 5, columns 3 to 10. A range entirely off screen
            // gives an empty string.
            int r1 = Math.max(0, Math.min(startRow, endRow));
            int r2 = Math.min(rows - 1, Math.max(startRow, endRow));
            int c1 = Math.max(0, Math.min(startCol, endCol));
            int c2 = Math.min(cols - 1, Math.max(startCol, endCol));

            StringBuilder sb = new StringBuilder();
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    sb.append(getChar(r, c));
                }
                if (r < r2) {
                    sb.append('\n');
                }
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ScreenSnapshot)) return false;
            ScreenSnapshot that = (ScreenSnapshot) o;
            // Equality drives deduplication in snapshot(): only the screen size, cursor and
            // rendered text count, so a change of colour alone is not recorded as a new snapshot.
            return rows == that.rows
                    && cols == that.cols
                    && cursorAddress == that.cursorAddress
                    && text.equals(that.text); // timestamp and cell attributes are ignored
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, keeping equal snapshots' hash codes equal.
            int result = rows;
            result = 31 * result + cols;
            result = 31 * result + cursorAddress;
            result = 31 * result + text.hashCode();
            return result;
        }
    }

    private final int capacity;
    private final ScreenSnapshot[] ring;

    /**
     * Index of the oldest entry (only valid when count > 0).
     */
    private int head = 0;

    /**
     * Number of snapshots currently stored (capped at capacity).
     */
    private int count = 0;

    /**
     * Constructs a new ring buffer with the default capacity.
     */
    public ScreenHistoryBuffer() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructs a new ring buffer with the specified capacity.
     *
     * @param capacity maximum snapshots retained
     */
    public ScreenHistoryBuffer(int capacity) {
        // A capacity of zero would make the modulo arithmetic divide by zero.
        if (capacity <= 0) {
            throw new IllegalArgumentException("History buffer capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        this.ring = new ScreenSnapshot[capacity];
    }

    /**
     * Checks and captures the current state of the screen buffer.
     * If the screen content is identical to the most recent snapshot, the capture is skipped.
     *
     * @param screenBuffer the screen buffer to snapshot
     * @return the created snapshot, or null if the buffer is null or the screen is unchanged
     */
    public synchronized ScreenSnapshot snapshot(ScreenBuffer screenBuffer) {
        if (screenBuffer == null) return null;

        int rows = screenBuffer.getRows();
        int cols = screenBuffer.getCols();
        int cursor = screenBuffer.getCursorAddress();
        // Cells are read by linear address 0 to rows * cols - 1, row by row.
        int bufferSize = rows * cols;

        // Extract cells
        ExtendedAttribute[] attrs = new ExtendedAttribute[bufferSize];
        for (int i = 0; i < bufferSize; i++) {
            attrs[i] = screenBuffer.getCell(i);
        }

        ScreenSnapshot snapshot = new ScreenSnapshot(rows, cols, cursor, attrs, System.currentTimeMillis());

        // Deduplication: compare new snapshot against the most recent snapshot
        ScreenSnapshot lastSnapshot = getLatest();
        // Skipped captures return null and fire no listeners.
        if (lastSnapshot != null && lastSnapshot.equals(snapshot)) {
            return null; // Screen unchanged, nothing recorded
        }

        // While count is below capacity head stays 0, so slot count is the logical end.
        if (count < capacity) {
            // Buffer has room: append at the logical end (== physical slot after head items)
            ring[count++] = snapshot;
        } else {
            // Buffer full: overwrite the oldest slot and shift head forward
            ring[head] = snapshot;
            // Once full, count stays at capacity and head moves to the next oldest entry. Example:
            // capacity 3, fourth add writes slot 0 and head becomes 1.
            head = (head + 1) % capacity;
        }

        // Fire listeners
        for (ScreenHistoryListener listener : listeners) {
            // A listener that throws is skipped so the rest are still notified and the snapshot is
            // still returned. Listeners run while the buffer lock is held.
            try {
                listener.onHistoryUpdated(this, snapshot);
            } catch (Exception ignored) { }
        }

        return snapshot;
    }

    public synchronized int size() {
        return count;
    }

    public int getCapacity() {
        return capacity;
    }

    public synchronized boolean isEmpty() {
        return count == 0;
    }

    /**
     * Retrieves a snapshot by its logical index (0 = oldest in buffer).
     */
    public synchronized ScreenSnapshot get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("History index " + index + " out of bounds [0, " + count + ")");
        }
        // Logical index 0 is the oldest entry. Example: capacity 4, head 3, index 2 maps to slot
        // 1.
        int physicalIndex = (head + index) % capacity;
        return ring[physicalIndex];
    }

    /**
     * Retrieves the most recent snapshot in the history buffer.
     */
    public synchronized ScreenSnapshot getLatest() {
        if (count == 0) return null;
        // The newest entry is the one just before head + count, wrapped round the ring.
        int physicalIndex = (head + count - 1) % capacity;
        return ring[physicalIndex];
    }

    /**
     * Clears the entire screen history ring buffer.
     */
    public synchronized void clear() {
        // Dropping the references lets the old snapshots be garbage collected.
        Arrays.fill(ring, null);
        head = 0;
        count = 0;
    }

    /**
     * Gets a list of all current snapshots in chronological order.
     */
    public synchronized List<ScreenSnapshot> getSnapshots() {
        // Reads go through get(i) so the list is in oldest-to-newest order; the list is a new
        // copy, but the snapshots are shared.
        List<ScreenSnapshot> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(get(i));
        }
        return list;
    }

}
