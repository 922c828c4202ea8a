package haus.nightmare.lib3270j.screen;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Screen buffer for 3270 terminal emulation.
 *
 * <p>The screen buffer maintains the state of the terminal display including:</p>
 * <ul>
 *   <li>Character content (EBCDIC and Unicode)</li>
 *   <li>Extended attributes (color, highlighting, field attributes)</li>
 *   <li>Cursor position</li>
 *   <li>Screen dimensions</li>
 *   <li>Partition state</li>
 * </ul>
 *
 * <p>The same ScreenBuffer is used for both display and ECL field processing.
 * The {@link #buildFieldList()} method creates an ECL field list from the buffer
 * contents.</p>
 *
 * <h2>Plane Access</h2>
 * <p>The buffer provides access to different "planes" of screen data:</p>
 * <ul>
 *   <li>Text plane - decoded Unicode characters</li>
 *   <li>Color plane - foreground colors</li>
 *   <li>Highlighting plane - highlighting attributes</li>
 *   <li>Extended plane - character set and program symbols</li>
 *   <li>Field plane - field attribute bytes</li>
 * </ul>
 */
public class ScreenBuffer {

    // ================================================================================
    // FIELDS
    // ================================================================================

    /** The main screen buffer */
    private ExtendedAttribute[] buffer;

    /** Alternate screen buffer */
    private ExtendedAttribute[] altBuffer;

    /** Default field attribute for protected boundary handling */
    private final ExtendedAttribute defaultFA;

    // Plane constants for ECL access
    public static final int PLANE_TEXT = 1;
    public static final int PLANE_COLOR = 2;
    public static final int PLANE_HILITE = 3;
    public static final int PLANE_EXTENDED = 4;
    public static final int PLANE_FIELD = 5;

    // Screen dimensions - hardware limts
    private int maxRows;
    private int maxCols;

    // BIND-IMAGE dimensions for the default (24x80 or whatever) alternate (model specific)
    private int defRows;
    private int defCols;
    private int altRows;
    private int altCols;

    // Current dimensions
    private int rows;
    private int cols;

    // Cursor position
    private int cursorAddress;
    private int bufferAddress;

    // Screen state
    private boolean screenAlt;
    private boolean formatted;
    private byte replyMode = 0;  // 0=none, 1=field, 2=extend, 3=character
    private int activePartition = 0;
    private boolean explicitPartitionActive = false;
    private boolean screenChanged;
    private int firstChanged = -1;
    private int lastChanged = -1;

    // Default colors
    private byte defaultFg = 0;
    private byte defaultBg = 0;
    private byte defaultGr = 0;

    // Character sets
    private byte defaultCs = 0;
    private byte defaultIc = 0;

    // Entry Assist fields (WordPad-like functionality)
    private boolean docMode = false;
    private boolean wordWrap = false;
    private int docStartCol = 0;
    private int docEndCol = -1;  // -1 means use cols
    private int[] tabStops = null;

    /**
     * Translation strategy for EBCDIC to Unicode conversion.
     * Supports SBCS, DBCS, and combinations.
     */
    private final EbcdicTranslator translator;

    /**
     * Object for GUI synchronization during screen rendering.
     */
    private final Object renderLock = new Object();

    // ================================================================================
    // LOCK3270 SYNCHRONIZATION FIELDS
    // ================================================================================

    /** Lock for synchronization with multiple threads (condition-based) */
    private final ReentrantLock syncLock = new ReentrantLock();

    /** Condition variable for efficient waiting */
    private final Condition syncCondition = syncLock.newCondition();

    /** Listeners for screen update events */
    private final List<ScreenUpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    /** History buffer for scroll-back */
    private final ScreenHistoryBuffer historyBuffer = new ScreenHistoryBuffer();

    /** Current snapshot of display buffer for safe rendering (copy-on-write) */
    private volatile DisplaySnapshot currentSnapshot;

    /** Display buffer for UI rendering */
    private ExtendedAttribute[] displaySnapshot;
    private int displayRows;
    private int displayCols;
    private int displayCursorAddress;

    // ================================================================================
    // LOCK3270 GETTERS
    // ================================================================================

    /**
     * Returns the history buffer for scroll-back functionality.
     *
     * @return the history buffer
     */
    public ScreenHistoryBuffer getHistoryBuffer() {
        return historyBuffer;
    }

    /**
     * Returns the lock used for synchronization with multiple threads.
     *
     * @return the synchronization lock
     */
    public ReentrantLock getSyncLock() {
        return syncLock;
    }

    /**
     * Returns the condition for waiting on screen updates.
     * More efficient than polling with sleep().
     *
     * @return the sync condition
     */
    public Condition getSyncCondition() {
        return syncCondition;
    }

    /**
     * Adds a listener for screen update events.
     *
     * @param listener the listener to add
     */
    public void addUpdateListener(ScreenUpdateListener listener) {
        // Duplicate and null listeners are ignored, so each listener is called at most once per
        // event.
        if (listener != null && !updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    /**
     * Removes an update listener.
     *
     * @param listener the listener to remove
     */
    public void removeUpdateListener(ScreenUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Signals all waiting threads that the screen may have been updated.
     * Note: The signalAll() call happens while holding the lock.
     */
    public void signalWaiters() {
        // Condition.signalAll requires the owning lock to be held; calling it without the lock
        // throws IllegalMonitorStateException.
        syncLock.lock();
        try {
            syncCondition.signalAll();
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * Notifies all registered listeners and waiting threads that the screen was updated.
     */
    public void notifyScreenUpdate() {
        // Create immutable snapshot for safe rendering (copy-on-write)
        updateDisplaySnapshot();
        // Capture current state in history buffer (for scroll-back)
        historyBuffer.snapshot(this);
        // Wake up waiting threads
        signalWaiters();
        // Notify listeners IN ORDER - not async
        for (ScreenUpdateListener listener : updateListeners) {
            try {
                listener.onScreenUpdated();
            } catch (Exception e) {
                // Don't propagate - one listener's failure shouldn't stop others
            }
        }
    }

    /**
     * Notifies all registered listeners that the cursor moved.
     *
     * @param oldAddress the old cursor address
     * @param newAddress the new cursor address
     */
    public void notifyCursorMoved(int oldAddress, int newAddress) {
        // Wake up waiting threads
        signalWaiters();

        // Notify listeners
        for (ScreenUpdateListener listener : updateListeners) {
            try {
                listener.onCursorMoved(oldAddress, newAddress);
            } catch (Exception e) {
                // Don't propagate
            }
        }
    }

    /**
     * Notifies all registered listeners that the cursor moved to current position.
     * Uses current cursor address as both old and new (for checking state).
     */
    public void notifyCursorMoved() {
        notifyCursorMoved(cursorAddress, cursorAddress);
    }

    /**
     * Returns the render lock for GUI synchronization.
     * GUI code should hold this lock while reading the screen buffer.
     *
     * @return the render lock object
     */
    public Object getRenderLock() {
        return renderLock;
    }

    /**
     * Returns the EBCDIC/Unicode translator for this buffer.
     *
     * @return the translator instance
     */
    public EbcdicTranslator getTranslator() {
        return translator;
    }

    // ================================================================================
    // CONSTRUCTORS
    // ================================================================================

    /**
     * Creates a screen buffer with default dimensions.
     */
    public ScreenBuffer() {
        this(TerminalModel.IBM_3279_2, new EbcdicTranslator());
    }

    /**
     * Creates a screen buffer with dimensions from terminal model.
     *
     * @param model the terminal model providing dimensions and features
     * @param translator the EBCDIC/Unicode translator instance
     */
    public ScreenBuffer(TerminalModel model, EbcdicTranslator translator) {
        this(24, 80, model.getAlternateRows(), model.getAlternateCols(), translator);
    }

    /**
     * Creates a screen buffer with the specified default and alternate dimensions.
     *
     * @param defaultRows default screen rows
     * @param defaultCols default screen columns
     * @param alternateRows alternate screen rows
     * @param alternateCols alternate screen columns
     * @param translator the EBCDIC/Unicode translator instance
     */
    public ScreenBuffer(int defaultRows, int defaultCols, int alternateRows, int alternateCols, EbcdicTranslator translator) {
        this.translator = translator;
        this.defRows = Math.max(1, defaultRows);
        this.defCols = Math.max(1, defaultCols);
        this.altRows = Math.max(1, alternateRows);
        this.altCols = Math.max(1, alternateCols);

        // Hardware max dimensions - accommodate either buffer
        this.maxRows = Math.max(this.defRows, this.altRows);
        this.maxCols = Math.max(this.defCols, this.altCols);

        // Initially active screen is default size
        this.rows = this.defRows;
        this.cols = this.defCols;

        // The fallback attribute is returned for out-of-range cells and used when no field is
        // found. ic = 1 marks it as a field attribute in the same way setCellFA does.
        this.defaultFA = new ExtendedAttribute();
        this.defaultFA.fa = (byte) 0xC1;
        this.defaultFA.ic = 1;

        allocateBuffers();
        updateDisplaySnapshot();
    }

    /**
     * Allocates or reallocates screen buffers.
     */
    private void allocateBuffers() {
        // Sizes come from maxRows and maxCols, so both buffers always hold the larger of the
        // default and alternate screens. Cells are addressed as row * cols + col with the current
        // cols, so a screen switch reuses the same storage without reallocating.
        int maxSize = maxRows * maxCols;
        ExtendedAttribute[] oldBuffer = buffer;
        ExtendedAttribute[] oldAltBuffer = altBuffer;

        // Both arrays are replaced wholesale, so any ExtendedAttribute reference obtained earlier
        // from getBuffer or getCell goes stale after a reallocation.
        buffer = new ExtendedAttribute[maxSize];
        altBuffer = new ExtendedAttribute[maxSize];

        for (int i = 0; i < maxSize; i++) {
            buffer[i] = new ExtendedAttribute();
            altBuffer[i] = new ExtendedAttribute();
        }

        // Copy old data if available
        if (oldBuffer != null) {
            // Old cells are copied by flat index, not by row and column. If the column count
            // changed, the old text lands shifted onto different rows; when the array shrinks, the
            // tail is dropped.
            int copyLen = Math.min(oldBuffer.length, maxSize);
            for (int i = 0; i < copyLen; i++) {
                buffer[i].copyFrom(oldBuffer[i]);
            }
        }
        if (oldAltBuffer != null) {
            int copyLen = Math.min(oldAltBuffer.length, maxSize);
            for (int i = 0; i < copyLen; i++) {
                altBuffer[i].copyFrom(oldAltBuffer[i]);
            }
        }
    }

    /**
     * Gets the current screen buffer.
     *
     * @return the buffer array
     */
    public ExtendedAttribute[] getBuffer() {
        return buffer;
    }

    /**
     * Gets the attribute at the specified buffer address.
     *
     * @param addr buffer address
     * @return the extended attribute
     */
    public ExtendedAttribute getCell(int addr) {
        // Bounds follow the current screen, not the allocated array. An address past rows * cols
        // returns the shared defaultFA object, and writing to that object alters the fallback for
        // every caller.
        if (addr < 0 || addr >= rows * cols) {
            return defaultFA;
        }
        return buffer[addr];
    }

    // ================================================================================
    // DISPLAY SNAPSHOT METHODS (COPY-ON-WRITE)
    // These methods provide a thread-safe way for renderers to access
    // buffer data without synchronization during render loops.
    // ================================================================================

    /**
     * Immutable snapshot of the display buffer for safe rendering.
     * Renderers can use this without synchronization since it's immutable.
     * Includes version number for efficient cache invalidation.
     */
    public static final class DisplaySnapshot {
        public final ExtendedAttribute[] cells;
        public final int rows;
        public final int cols;
        public final int cursorAddress;
        public final long version;  // Version number for cache invalidation

        public DisplaySnapshot(ExtendedAttribute[] cells, int rows, int cols, int cursorAddress) {
            this(cells, rows, cols, cursorAddress, 0L);
        }

        public DisplaySnapshot(ExtendedAttribute[] cells, int rows, int cols, int cursorAddress, long version) {
            this.cells = cells;
            this.rows = rows;
            this.cols = cols;
            this.cursorAddress = cursorAddress;
            this.version = version;
        }

        public ExtendedAttribute getCell(int addr) {
            if (cells == null || addr < 0 || addr >= cells.length) {
                return null;
            }
            return cells[addr];
        }

        public int getRows() {
            return rows;
        }

        public int getCols() {
            return cols;
        }

        public int getCursorAddress() {
            return cursorAddress;
        }

        public long getVersion() {
            return version;
        }
    }

    /** Snapshot version counter */
    private long snapshotVersion = 0;

    /**
     * Creates a new immutable display snapshot.
     * Should be called after each screen update, holding the buffer lock.
     * Increments version number for cache invalidation.
     */
    public synchronized void updateDisplaySnapshot() {
        // Only rows * cols cells are copied, so the snapshot holds exactly the active screen. Each
        // cell is a fresh copy, so later writes to the live buffer never show through an already
        // published snapshot.
        int size = rows * cols;
        ExtendedAttribute[] copy = new ExtendedAttribute[size];
        for (int i = 0; i < size; i++) {
            ExtendedAttribute ea = new ExtendedAttribute();
            ea.copyFrom(buffer[i]);
            copy[i] = ea;
        }
        this.displayRows = rows;
        this.displayCols = cols;
        this.displayCursorAddress = cursorAddress;

        // Increment version for cache invalidation
        this.snapshotVersion++;

        // Create immutable snapshot with version
        this.displaySnapshot = copy;
        // Publishing through the volatile field comes last, after the copy is complete, so readers
        // of currentSnapshot never see a half-filled array.
        this.currentSnapshot = new DisplaySnapshot(copy, rows, cols, cursorAddress, snapshotVersion);
    }

    /**
     * Gets the current immutable display snapshot.
     * This is thread-safe and can be used without synchronization.
     *
     * @return the current display snapshot, or null if not initialized
     */
    public DisplaySnapshot getDisplaySnapshot() {
        return currentSnapshot;
    }

    /**
     * Gets the current snapshot version for cache validation.
     * Renderers can compare this with their cached version to detect changes.
     *
     * @return the current snapshot version number
     */
    public long getSnapshotVersion() {
        DisplaySnapshot snapshot = currentSnapshot;
        return snapshot != null ? snapshot.version : snapshotVersion;
    }

    /**
     * Gets a cell from the display snapshot.
     * Falls back to live buffer if snapshot not initialized.
     *
     * @param addr buffer address
     * @return the extended attribute
     */
    public ExtendedAttribute getDisplayCell(int addr) {
        DisplaySnapshot snapshot = currentSnapshot;
        // The bound is the snapshot's own length, which can differ from the live screen size after
        // a resize; outside it the live buffer is used through getCell.
        if (snapshot != null && addr >= 0 && addr < snapshot.cells.length) {
            return snapshot.cells[addr];
        }
        // Fall back to live buffer
        return getCell(addr);
    }

    /**
     * Gets the display dimensions (row count).
     *
     * @return display row count
     */
    public int getDisplayRows() {
        DisplaySnapshot snapshot = currentSnapshot;
        // Zero dimensions in a snapshot fall through to the last recorded display size, and then
        // to the live size.
        return snapshot != null && snapshot.rows > 0 ? snapshot.rows : (displayRows > 0 ? displayRows : rows);
    }

    /**
     * Gets the display dimensions (column count).
     *
     * @return display column count
     */
    public int getDisplayCols() {
        DisplaySnapshot snapshot = currentSnapshot;
        return snapshot != null && snapshot.cols > 0 ? snapshot.cols : (displayCols > 0 ? displayCols : cols);
    }

    /**
     * Gets the display cursor address.
     *
     * @return display cursor address
     */
    public int getDisplayCursorAddress() {
        DisplaySnapshot snapshot = currentSnapshot;
        return snapshot != null && snapshot.rows > 0 ? snapshot.cursorAddress : (displayRows > 0 ? displayCursorAddress : cursorAddress);
    }

    // ================================================================================
    // DIMENSION METHODS
    // ================================================================================

    /**
     * Gets the current screen rows.
     *
     * @return row count
     */
    public int getRows() {
        return rows;
    }

    /**
     * Gets the current screen columns.
     *
     * @return column count
     */
    public int getCols() {
        return cols;
    }

    /**
     * Gets the maximum screen rows.
     *
     * @return max row count
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Gets the maximum screen columns.
     *
     * @return max column count
     */
    public int getMaxCols() {
        return maxCols;
    }

    /**
     * Gets the default screen rows.
     *
     * @return default row count
     */
    public int getDefRows() {
        return defRows;
    }

    /**
     * Gets the default screen columns.
     *
     * @return default column count
     */
    public int getDefCols() {
        return defCols;
    }

    /**
     * Gets the alternate screen rows.
     *
     * @return alternate row count
     */
    public int getAltRows() {
        return altRows;
    }

    /**
     * Gets the alternate screen columns.
     *
     * @return alternate column count
     */
    public int getAltCols() {
        return altCols;
    }

    /**
     * Checks if the alternate screen buffer is active.
     *
     * @return true if alternate buffer is active
     */
    public boolean isScreenAlt() {
        return screenAlt;
    }

    /**
     * Sets the alternate screen dimensions.
     *
     * @param rows  alternate row count
     * @param cols  alternate column count
     */
    public synchronized void setAlternateDimensions(int rows, int cols) {
        // Non-positive or unchanged sizes return early and leave the buffer and snapshot alone.
        if (rows <= 0 || cols <= 0 || (rows == this.altRows && cols == this.altCols)) {
            return;
        }

        this.altRows = rows;
        this.altCols = cols;

        // Reallocate buffers if new dimensions exceed max buffers
        if (this.altRows > this.maxRows || this.altCols > this.maxCols) {
            this.maxRows = Math.max(this.maxRows, this.altRows);
            this.maxCols = Math.max(this.maxCols, this.altCols);
            allocateBuffers();
        }

        // If currently using alternate screen, update active rows/cols
        if (this.screenAlt) {
            this.rows = this.altRows;
            this.cols = this.altCols;
        }

        updateDisplaySnapshot();
    }

    /**
     * Sets the bind-size of the default and alternate screens and recomputes the
     * maximum dimensions. Non-positive values leave the current value unchanged.
     *
     * @param defRows default rows
     * @param defCols default columns
     * @param altRows alternate rows
     * @param altCols alternate columns
     * @param unknown odd extra unknown int param
     */
    public synchronized void setScreenToBindSize(int defRows, int defCols, int altRows, int altCols, int unknown) {
        if (defRows > 0) this.defRows = defRows;
        if (defCols > 0) this.defCols = defCols;
        if (altRows > 0) this.altRows = altRows;
        if (altCols > 0) this.altCols = altCols;

        // Hardware max dimensions - accommodate either buffer
        this.maxRows = Math.max(this.defRows, this.altRows);
        this.maxCols = Math.max(this.defCols, this.altCols);

        // TODO: Support unknown arg?

        this.rows = this.screenAlt ? this.altRows : this.defRows;
        this.cols = this.screenAlt ? this.altCols : this.defCols;
        allocateBuffers();
        updateDisplaySnapshot();
    }

    /**
     * Auto-selecting screen buffer for default(80 column) or alternate size.
     *
     * @see #erase(boolean)
     *
     * @param isAlt  if true, the default screen is selected; otherwise the alternate one
     */
    public synchronized void setScrSizetoDefault(boolean isAlt) {
        // The argument is inverted before erase, so true selects the default screen, as the
        // Javadoc states.
        erase(!isAlt);
    }

    /**
     * Partition info holder.
     */
    public static class PartitionInfo {
        public final int pid;
        public final int rows;
        public final int cols;
        public PartitionInfo(int pid, int rows, int cols) {
            this.pid = pid;
            this.rows = rows;
            this.cols = cols;
        }
    }

    /** Partition state */
    private final Map<Integer, PartitionInfo> partitions = new HashMap<>();

    /**
     * Creates a new partition with given size and makes it active.
     *
     * @param id partition id
     * @param rows rows
     * @param cols cols
     */
    public synchronized void createPartition(int id, int rows, int cols) {
        partitions.put(id, new PartitionInfo(id, rows, cols));
        this.activePartition = id;
        this.explicitPartitionActive = true;
    }

    /**
     * Destroys a partition.
     *
     * @param id partition id to destroy
     */
    public synchronized void destroyPartition(int id) {
        partitions.remove(id);
        if (activePartition == id) {
            activePartition = 0;
            // Removing the active partition drops back to partition 0. The explicit flag then
            // stays true while any other partition still exists.
            explicitPartitionActive = !partitions.isEmpty();
        }
    }

    /**
     * Activates an additional partition.
     *
     * @param id partition id
     */
    public synchronized void activatePartition(int id) {
        this.activePartition = id;
        this.explicitPartitionActive = (id != 0);
    }

    /**
     * Gets a partition by id.
     *
     * @param id partition id
     * @return partition info, or null if not found
     */
    public synchronized PartitionInfo getPartition(int id) {
        return partitions.get(id);
    }

    /**
     * Erases/Resets all partitions, then erases the screen.
     *
     * @param isAlt true for alternate buffer, false for default
     */
    public synchronized void eraseReset(boolean isAlt) {
        // Partition state is cleared before erase, and erase (through clear) resets the active
        // partition again anyway.
        partitions.clear();
        activePartition = 0;
        explicitPartitionActive = false;
        erase(isAlt);
    }

    // ================================================================================
    // CURSOR METHODS
    // ================================================================================

    /**
     * Gets the cursor address.
     *
     * @return cursor buffer address
     */
    public int getCursorAddress() {
        return cursorAddress;
    }

    /**
     * Sets the cursor address directly and notifies listeners.
     *
     * @param addr cursor address
     */
    public void setCursorAddress(int addr) {
        // The cursor is swapped under the monitor, but listeners are notified after leaving it, so
        // a listener never runs while this object's monitor is held by this method.
        int oldAddr;
        synchronized (this) {
            oldAddr = cursorAddress;
            cursorAddress = addr;
            displayCursorAddress = addr;

            // Update snapshot cursor
            if (currentSnapshot != null) {
                // Only the cursor changes here. The cells array and version are reused, so a
                // renderer keyed on version alone will not notice a cursor-only move.
                currentSnapshot = new DisplaySnapshot(
                    currentSnapshot.cells,
                    currentSnapshot.rows,
                    currentSnapshot.cols,
                    addr,
                    currentSnapshot.version
                );
            }
        }

        // Notify cursor moved if position changed
        if (oldAddr != addr) {
            notifyCursorMoved(oldAddr, addr);
        }
    }

    /**
     * Sets the cursor position by row and column.
     *
     * @param row row (0-based)
     * @param col column (0-based)
     */
    public synchronized void setCursorPosition(int row, int col) {
        // Row and column are clamped into the current screen, so out-of-range input lands on an
        // edge cell. For example, row 30 on a 24x80 screen becomes row 23, address 23 * 80 + col.
        row = Math.max(0, Math.min(row, rows - 1));
        col = Math.max(0, Math.min(col, cols - 1));
        setCursorAddress(row * cols + col);
    }

    /**
     * Gets the cursor row.
     *
     * @return cursor row (0-based)
     */
    public int getCursorRow() {
        return cursorAddress / cols;
    }

    /**
     * Gets the cursor column.
     *
     * @return cursor column (0-based)
     */
    public int getCursorCol() {
        return cursorAddress % cols;
    }

    // ================================================================================
    // BUFFER ADDRESS METHODS
    // ================================================================================

    /**
     * Gets the buffer address register.
     *
     * @return buffer address
     */
    public int getBufferAddress() {
        return bufferAddress;
    }

    /**
     * Sets the buffer address register.
     *
     * @param addr buffer address
     */
    public void setBufferAddress(int addr) {
        this.bufferAddress = addr;
    }

    // ================================================================================
    // REPLY MODE (Extended Attributes)
    // ================================================================================

    /**
     * Gets the Read Modified reply mode.
     *
     * @return 0=none, 1=field, 2=extend, 3=character
     */
    public byte getReplyMode() {
        return replyMode;
    }

    /**
     * Sets the Read Modified reply mode.
     *
     * @param mode reply mode (0-3)
     */
    public void setReplyMode(byte mode) {
        this.replyMode = mode;
    }

    // ================================================================================
    // PARTITION METHODS
    // ================================================================================

    /**
     * Gets the active partition.
     *
     * @return active partition ID (0 = default)
     */
    public int getActivePartition() {
        return activePartition;
    }

    /**
     * Sets the active partition.
     *
     * @param partition partition ID
     */
    public void setActivePartition(int partition) {
        this.activePartition = partition;
        this.explicitPartitionActive = (partition != 0);
    }

    /**
     * Checks if an explicit partition is active.
     *
     * @return true if partition is explicitly active
     */
    public boolean isExplicitPartitionActive() {
        return explicitPartitionActive;
    }

    // ================================================================================
    // SCREEN OPERATIONS
    // ================================================================================

    /**
     * Selects the default or alternate screen buffer and erases the screen.
     *
     * @param isAlt true for alternate, false for default
     */
    public synchronized void erase(boolean isAlt) {
        // Clearing happens before the size switch, so it wipes the whole allocation rather than
        // only the old screen area.
        clear();
        int newRows = isAlt ? altRows : defRows;
        int newCols = isAlt ? altCols : defCols;
        // When the screen and size already match, only the snapshot is refreshed; dimensions are
        // left untouched.
        if (isAlt == screenAlt && rows == newRows && cols == newCols) {
            updateDisplaySnapshot();
            return;
        }

        rows = newRows;
        cols = newCols;
        screenAlt = isAlt;
        updateDisplaySnapshot();
    }

    /**
     * Sets a field attribute at the specified position.
     *
     * @param pos position
     * @param fa field attribute value
     */
    public void setFieldAttribute(int pos, byte fa) {
        // No bounds check here; pos must lie inside the allocated buffer, or
        // ArrayIndexOutOfBoundsException is thrown. A zero attribute is stored as 0xC0 so that it
        // still counts as a non-zero attribute byte.
        ExtendedAttribute ea = buffer[pos];
        ea.clear();
        ea.fa = fa != 0 ? fa : (byte) 0xC0;
        if (!formatted) {
             System.err.println("SCREEN BECAME FORMATTED at pos " + pos);
        }
        formatted = true;
        screenChanged = true;
        // ea.clear() already ran, so this only restates the empty character for the attribute
        // cell.
        ea.ec = 0;
    }

    /**
     * Clears the screen buffer (all fields empty/protected).
     * This is similar to Erase 3270, but does not reset partitions nor set the screen size.
     */
    public synchronized void clear() {
        // Every allocated cell is cleared, including cells beyond the current rows * cols.
        for (ExtendedAttribute ea : buffer) {
            ea.clear();
        }
        cursorAddress = 0;
        bufferAddress = 0;
        formatted = false;
        replyMode = 0;
        activePartition = 0;
        explicitPartitionActive = false;
        screenChanged = true;

        // Reset defaults (foreground, background, highlight)
        defaultFg = 0;
        defaultBg = 0;
        defaultGr = 0;
        defaultCs = 0;
        defaultIc = 0;

        replyMode = 0;

        updateDisplaySnapshot();
    }

    /**
     * Erases all unprotected fields (Erase All Unprotected command).
     */
    public synchronized void eraseAllUnprotected() {
        int maxAddr = rows * cols;
        // The scan starts in the field that wraps round to address 0 (on an unformatted screen the
        // default, unprotected attribute), and carries the state forward from there.
        boolean lastFieldUnprotected = !DS3270Constants.faIsProtected(getFieldAttributeAt(0) & 0xFF);

        for (int i = 0; i < maxAddr; i++) {
            ExtendedAttribute ea = buffer[i];

            if (ea.isFieldAttribute()) {
                int fa = ea.fa & 0xFF;
                lastFieldUnprotected = !DS3270Constants.faIsProtected(fa);

                if (lastFieldUnprotected) {
                    // Bit 0 is treated as the modified-data tag, the same bit insertChar and
                    // deleteChar set with |= 0x01.
                    ea.fa = (byte)(fa & ~1);  // Clear MDT bit
                }
            } else if (lastFieldUnprotected) {
                ea.ec = 0;
                ea.ucs4 = 0;
                ea.cs = 0;
                ea.fg = 0;
                ea.bg = 0;
                ea.gr = 0;
                ea.ic = 0;
            }
        }

        // On a screen with no unprotected field this returns 0, so the cursor goes home.
        cursorAddress = findNextUnprotected(0);
        screenChanged = true;
        updateDisplaySnapshot();
    }

    /**
     * Finds the field attribute at or before the given position.
     *
     * @param position starting search position
     * @return position of field attribute
     */
    public int findFieldAttribute(int position) {
        // Unformatted screens have no attributes, so -1 is returned without scanning.
        if (!formatted) return -1;
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return -1;
        // A double modulo maps negative input into range. For example, -1 on an 80-cell screen
        // becomes 79.
        position = ((position % maxAddr) + maxAddr) % maxAddr;

        int start = position;
        int count = 0;
        do {
            if (buffer[position].isFieldAttribute()) {
                return position;
            }
            // The scan walks backward and wraps from 0 to the last cell, so a field that starts
            // near the end covers the top of the screen.
            position = (position > 0) ? position - 1 : maxAddr - 1;
            count++;
        } while (position != start && count < maxAddr);

        return -1;
    }

    /**
     * Gets the field attribute byte at the specified position.
     * Returns default protected attribute if not on/in a field.
     *
     * @param position buffer position
     * @return field attribute byte
     */
    public byte getFieldAttributeAt(int position) {
        int faPos = findFieldAttribute(position);
        // With no attribute found, the default protected attribute applies, so such cells read as
        // protected.
        if (faPos < 0) return defaultFA.fa;
        return buffer[faPos].fa;
    }

    /**
     * Gets the remaining length of the current field.
     *
     * @param addr start address
     * @return remaining field length
     */
    public synchronized int getFieldRemainingLength(int addr) {
        int size = rows * cols;
        if (size <= 0) return 0;
        addr = ((addr % size) + size) % size;

        if (!formatted) {
            // Unformatted screens are one field running to the end, so the remaining length is
            // size - addr. For example, addr 1900 on a 1920-cell screen gives 20.
            return size - addr;
        }

        // When addr is itself an attribute, counting starts after it. The count then stops at the
        // next attribute or after size cells when there is only one attribute.
        int curAddr = buffer[addr].isFieldAttribute() ? (addr + 1) % size : addr;
        int count = 0;

        while (!buffer[curAddr].isFieldAttribute() && count < size) {
            count++;
            curAddr = (curAddr + 1) % size;
        }

        return count;
    }

    /**
     * Gets field length starting from the character AFTER the field attribute
     * at the given address. This is useful for pasting text into a field.
     *
     * @param addr starting address (should be field attribute position, or will search)
     * @return number of character positions in the field
     */
    public synchronized int getFieldLength(int addr) {
        int size = rows * cols;
        if (size <= 0) return 0;

        // A negative addr is treated like an unformatted screen and returns the full size rather
        // than being wrapped.
        if (!formatted || addr < 0) {
            // Not formatted - entire screen is one field
            return size;
        }

        addr = ((addr % size) + size) % size;

        // Start from character after field attribute
        int curAddr = (addr + 1) % size;
        int count = 0;

        while (!buffer[curAddr].isFieldAttribute() && count < size) {
            count++;
            curAddr = (curAddr + 1) % size;
        }

        return count;
    }

    /**
     * Gets the effective foreground color for a position,
     * considering field attribute fallback for intensity.
     */
    public synchronized byte getEffectiveForegroundColor(int pos) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        pos = ((pos % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute ea = buffer[pos];

        // Zero means "not set" for fg, bg and gr, so a cell colour wins first, then the field's
        // extended colour, then the colour derived from the attribute byte.
        if (ea.fg != 0) {
            return ea.fg;
        }

        int faPos = findFieldAttribute(pos);
        if (faPos >= 0) {
            ExtendedAttribute faEa = buffer[faPos];

            if (faEa.fg != 0) {
                return faEa.fg;
            }

            return ExtendedAttribute.getBase3270Color(faEa.fa & 0xFF);
        }

        // This value is returned only for unformatted screens, where no field attribute is found.
        return (byte) 0xF4;
    }

    /**
     * Gets the effective background color for a position.
     */
    public synchronized byte getEffectiveBackgroundColor(int pos) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        pos = ((pos % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute ea = buffer[pos];

        if (ea.bg != 0) {
            return ea.bg;
        }

        int faPos = findFieldAttribute(pos);
        if (faPos >= 0 && buffer[faPos].bg != 0) {
            return buffer[faPos].bg;
        }

        return 0;
    }

    /**
     * Gets the effective highlighting for a position.
     */
    public synchronized byte getEffectiveHighlighting(int pos) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        pos = ((pos % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute ea = buffer[pos];

        if (ea.gr != 0) {
            return ea.gr;
        }

        int faPos = findFieldAttribute(pos);
        if (faPos >= 0) {
            return buffer[faPos].gr;
        }

        return 0;
    }

    /**
     * Gets a plane of the screen buffer.
     *
     * @param plane plane type (PLANE_TEXT, PLANE_COLOR, etc.)
     * @param buf output buffer
     * @param bufStart start position in output buffer
     * @param size number of positions to copy
     * @return number of positions copied
     */
    public synchronized int copyPlanes(int plane, char[] buf, int bufStart, int size) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0 || buf == null || size <= 0) {
            return 0;
        }

        // Output is capped by buf.length, but writes start at index 0 while bufStart is used only
        // as the screen start address.
        int count = Math.min(size, buf.length);

        for (int i = 0; i < count; i++) {
            // Screen positions wrap, so a read past the last cell continues from address 0.
            int pos = ((bufStart + i) % maxAddr + maxAddr) % maxAddr;
            ExtendedAttribute ea = buffer[pos];

            switch (plane) {
                case PLANE_TEXT:
                    if (ea.isFieldAttribute()) {
                        buf[i] = ' ';
                    } else if (ea.ucs4 != 0) {
                        buf[i] = ea.ucs4;
                    } else if (ea.ec != 0 && translator != null) {
                        buf[i] = translator.ebcdicToUnicode(ea.ec & 0xFF);
                    } else {
                        buf[i] = ' ';
                    }
                    break;

                case PLANE_COLOR:
                    buf[i] = (char)(getEffectiveForegroundColor(pos) & 0xFF);
                    break;

                case PLANE_HILITE:
                    buf[i] = (char)(getEffectiveHighlighting(pos) & 0xFF);
                    break;

                case PLANE_EXTENDED:
                    buf[i] = (char)(ea.cs & 0xFF);
                    break;

                case PLANE_FIELD:
                    // Non-attribute cells read 0 here, so callers can tell attribute cells apart
                    // by a non-zero value.
                    buf[i] = ea.isFieldAttribute() ? (char)(ea.fa & 0xFF) : 0;
                    break;

                default:
                    buf[i] = ' ';
                    break;
            }
        }

        return count;
    }

    /**
     * Finds the next unprotected field starting after position.
     * Returns the address AFTER the field attribute.
     *
     * @param position starting position
     * @return address of first character in next unprotected field
     */
    public int findNextUnprotected(int position) {
        if (!formatted) return 0;
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        position = ((position % maxAddr) + maxAddr) % maxAddr;

        int start = position;
        int count = 0;
        do {
            int nextPos = (position + 1) % maxAddr;
            // Only unprotected fields with at least one character cell qualify, and the result is
            // the cell after the attribute. An attribute directly followed by another is skipped.
            if (buffer[position].isFieldAttribute()
                    && !DS3270Constants.faIsProtected(buffer[position].fa & 0xFF)
                    && !buffer[nextPos].isFieldAttribute()) {
                return nextPos;
            }
            position = nextPos;
            count++;
        } while (position != start && count < maxAddr);

        // Finding none returns 0, which is also a valid address, so callers cannot tell "not
        // found" from address 0.
        return 0;
    }

    /**
     * Updates the formatted flag based on buffer contents.
     */
    public void updateFormatted() {
        formatted = false;
        int maxAddr = rows * cols;
        for (int i = 0; i < maxAddr; i++) {
            if (buffer[i].isFieldAttribute()) {
                formatted = true;
                break;
            }
        }
    }

    /**
     * Checks if the screen is formatted (has fields).
     *
     * @return true if formatted
     */
    public boolean isFormatted() {
        return formatted;
    }

    /**
     * Sets the formatted state directly.
     *
     * @param formatted true if screen should be marked formatted
     */
    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    // ================================================================================
    // ADDRESS CALCULATIONS
    // ================================================================================

    /**
     * Increments a buffer address with wrap-around.
     *
     * @param addr current address
     * @return next address
     */
    public int incrementAddress(int addr) {
        int size = rows * cols;
        if (size <= 0) return 0;
        // Adding size before the +1 keeps negative input positive. For example, addr -1 with size
        // 1920 gives (-1 + 1920 + 1) % 1920 = 0.
        return (((addr % size) + size) + 1) % size;
    }

    /**
     * Decrements a buffer address with wrap-around.
     *
     * @param addr current address
     * @return previous address
     */
    public int decrementAddress(int addr) {
        int size = rows * cols;
        if (size <= 0) return 0;
        addr = ((addr % size) + size) % size;
        return (addr > 0) ? addr - 1 : size - 1;
    }

    /**
     * Converts buffer address to row.
     *
     * @param addr buffer address
     * @return row number
     */
    public int addressToRow(int addr) {
        // These conversions neither wrap nor validate, and they use the current cols.
        return addr / cols;
    }

    /**
     * Converts buffer address to column.
     *
     * @param addr buffer address
     * @return column number
     */
    public int addressToCol(int addr) {
        return addr % cols;
    }

    /**
     * Converts row and column to buffer address.
     *
     * @param row row number
     * @param col column number
     * @return buffer address
     */
    public int rowColToAddress(int row, int col) {
        return row * cols + col;
    }

    // ================================================================================
    // CHANGE TRACKING
    // ================================================================================

    /**
     * Checks if the screen has changed since last mark.
     *
     * @return true if changed
     */
    public boolean isScreenChanged() {
        return screenChanged;
    }

    /**
     * Clears the changed flag.
     */
    public void clearChanged() {
        screenChanged = false;
        firstChanged = -1;
        lastChanged = -1;
    }

    /**
     * Marks the entire screen as changed.
     */
    public void markAllChanged() {
        screenChanged = true;
    }

    // ================================================================================
    // DIMENSION HELPERS
    // ================================================================================

    /**
     * Sets the screen dimensions.
     * Uses same dimensions for max, default, and alternate.
     *
     * @param newRows new row count
     * @param newCols new column count
     */
    public synchronized void setDimensions(int newRows, int newCols) {
        // Max, default and alternate are all set to one size, so the alternate screen can no
        // longer differ.
        setDimensions(newRows, newCols, newRows, newCols, newRows, newCols);
    }

    /**
     * Sets all dimension values.
     *
     * @param maxRows   hardware maximum rows
     * @param maxCols   hardware maximum columns
     * @param defRows   default rows
     * @param defCols   default columns
     * @param altRows   alternate rows
     * @param altCols   alternate columns
     */
    public synchronized void setDimensions(int maxRows, int maxCols, int defRows, int defCols, int altRows, int altCols) {
        // Values are stored without the Math.max(1, ...) guard used by the constructor, so zero
        // sizes pass straight through here.
        this.maxRows = maxRows;
        this.maxCols = maxCols;
        this.defRows = defRows;
        this.defCols = defCols;
        this.altRows = altRows;
        this.altCols = altCols;

        // Current is default
        this.rows = defRows;
        this.cols = defCols;

        allocateBuffers();
        updateDisplaySnapshot();
    }

    // ================================================================================
    // UNICODE TRANSLATION
    // ================================================================================

    /**
     * Translates all EBCDIC characters to Unicode using the translator.
     * Called after host data is loaded into buffer.
     */
    public void translateToUnicode() {
        int size = rows * cols;

        for (int i = 0; i < size; i++) {
            ExtendedAttribute ea = buffer[i];

            if (ea.isFieldAttribute()) {
                // Field attributes don't have characters
                continue;
            }

            // DBCS halves keep their ucs4 from processSOSI, so they must be skipped before the ec
            // == 0 test resets it.
            if (ea.db == 1 ||
                ea.db == 2) {
                // DBCS bytes - handled separately by processSOSI
                continue;
            }

            if (ea.db == 3 ||
                ea.db == 4) {
                // SO/SI characters themselves render as space
                ea.ucs4 = ' ';
                continue;
            }

            // A null byte clears the cached character; readers then show a space.
            if (ea.ec == 0) {
                ea.ucs4 = 0;
                continue;
            }

            // Check for APL CS
            if (ea.cs == 1 ||
                ea.cs == 4) {
                ea.ucs4 = getAplGraphic(ea.ec & 0xFF);
                continue;
            }

            // Standard EBCDIC translation
            ea.ucs4 = translator.ebcdicToUnicode(ea.ec & 0xFF);
        }

        // Process DBCS sequences
        if (translator != null && translator.isDBCS()) {
            processSOSI();
        }
    }


    /**
     * Gets APL graphic Unicode for an EBCDIC code.
     */
    private char getAplGraphic(int ebcdic) {
        if (translator != null) {
            return translator.mapAPL(ebcdic);
        }
        // Basic fallback
        return (char)(ebcdic & 0xFF);
    }

    /**
     * Gets the default field attribute (used as default for protected boundaries).
     *
     * @return default field attribute
     */
    public ExtendedAttribute getDefaultFieldAttribute() {
        return defaultFA;
    }

    // ================================================================================
    // ECL-RELATED METHODS (for field list building)
    // These work directly on buffer, no intermediate class needed
    // ================================================================================

    /**
     * Sets an EBCDIC character at the specified buffer address.
     *
     * @param addr buffer address (0 to maxRows*maxCols-1)
     * @param ebcdicChar EBCDIC character code
     */
    public void setCell(int addr, int ebcdicChar) {
        // These setters bound-check against the allocated size, not the current screen, so they
        // can write cells outside the visible area.
        if (addr < 0 || addr >= maxRows * maxCols) return;
        buffer[addr].ec = (byte) (ebcdicChar & 0xFF);
        // Clear cached Unicode - will be regenerated when needed
        buffer[addr].ucs4 = 0;
        screenChanged = true;
    }

    /**
     * Sets a cell with character set information.
     */
    public void setCellWithCS(int addr, int ebcdicChar, int cs) {
        if (addr < 0 || addr >= maxRows * maxCols) return;
        buffer[addr].ec = (byte) (ebcdicChar & 0xFF);
        buffer[addr].cs = (byte) (cs & 0xFF);
        buffer[addr].ucs4 = 0;
        screenChanged = true;
    }

    /**
     * Sets a field attribute at the specified buffer address.
     *
     * @param addr buffer address
     * @param fa field attribute byte
     */
    public void setCellFA(int addr, byte fa) {
        if (addr < 0 || addr >= maxRows * maxCols) return;
        buffer[addr].fa = fa;
        // The ic flag alone marks an attribute cell here, unlike setFieldAttribute, which clears
        // the cell first.
        buffer[addr].ic = 1;  // Mark as field attribute
        formatted = true;
        screenChanged = true;
    }

    /**
     * Gets the EBCDIC character at the specified buffer address.
     *
     * @param addr buffer address
     * @return EBCDIC character code, or 0 if out of bounds
     */
    public int getCellEC(int addr) {
        if (addr < 0 || addr >= maxRows * maxCols) return 0;
        return buffer[addr].ec & 0xFF;
    }

    /**
     * Gets the field attribute at the specified buffer address.
     *
     * @param addr buffer address
     * @return field attribute byte, or 0 if out of bounds
     */
    public byte getCellFAByte(int addr) {
        if (addr < 0 || addr >= maxRows * maxCols) return 0;
        return buffer[addr].fa;
    }

    /**
     * Builds a field list from the current buffer contents.
     * This creates a new ECLFieldList with fields calculated from
     * the buffer's field attribute positions.
     *
     * @return new ECLFieldList representing current screen state
     */
    public synchronized ECLFieldList buildFieldList() {
        // A new field list is built from the whole buffer on every call, so each findField helper
        // below does a full rebuild.
        ECLPS ps = new ECLPS(this, null, translator);
        return new ECLFieldList(ps, this);
    }

    /**
     * Finds the field containing the specified row and column.
     *
     * @param row row (0-based)
     * @param col column (0-based)
     * @return ECLField, or null if not found
     */
    public ECLField findFieldAt(int row, int col) {
        return buildFieldList().findFieldAt(row, col);
    }

    /**
     * Finds the field containing the specified buffer address.
     *
     * @param addr buffer address
     * @return ECLField, or null if not found
     */
    public ECLField findFieldAt(int addr) {
        return buildFieldList().findFieldAt(addr);
    }

    /**
     * Finds the field containing the specified address (alias).
     *
     * @param addr buffer address
     * @return ECLField, or null if not found
     */
    public ECLField findField(int addr) {
        return buildFieldList().findField(addr);
    }

    /**
     * Finds the previous field before the specified address.
     *
     * @param addr current address
     * @return previous ECLField, or null
     */
    public ECLField findPrevField(int addr) {
        return buildFieldList().findPrevField(addr);
    }

    /**
     * Finds the next field after the specified address.
     *
     * @param addr current address
     * @return next ECLField, or null
     */
    public ECLField findNextField(int addr) {
        return buildFieldList().findNextField(addr);
    }

    /**
     * Gets the first field on the screen.
     *
     * @return first ECLField, or null
     */
    public ECLField getFirstField() {
        return buildFieldList().getFirstField();
    }

    /**
     * Gets the total screen size in cells.
     *
     * @return rows * cols
     */
    public int getSize() {
        return rows * cols;
    }

    // ================================================================================
    // CHARACTER ACCESS (Used by ECLPS and Tests)
    // ================================================================================

    /**
     * Gets the Unicode character at the specified position.
     *
     * @param row row (0-based)
     * @param col column (0-based)
     * @return Unicode character, or ' ' if out of bounds
     */
    public synchronized char getChar(int row, int col) {
        int addr = rowColToAddress(row, col);
        // The address is computed before the check, so an out-of-range column can land on a
        // different row and still pass. For example, row 0, col 85 on an 80-column screen reads
        // address 85.
        if (addr < 0 || addr >= rows * cols) return ' ';
        ExtendedAttribute ea = buffer[addr];
        if (ea.isFieldAttribute()) {
            return ' ';
        }
        if (ea.ucs4 != 0) {
            return ea.ucs4;
        }
        if (ea.ec != 0) {
            return translator.ebcdicToUnicode(ea.ec & 0xFF);
        }
        return ' ';
    }

    /**
     * Sets the Unicode character at the specified position.
     *
     * @param row row (0-based)
     * @param col column (0-based)
     * @param c   Unicode character
     */
    public synchronized void setChar(int row, int col, char c) {
        int addr = rowColToAddress(row, col);
        if (addr < 0 || addr >= rows * cols) return;

        int eb = translator.unicodeToEbcdic(c);
        // Characters with no EBCDIC mapping (negative result) store 0 in ec but keep ucs4, so they
        // still display.
        buffer[addr].ec = (byte) (eb >= 0 ? eb : 0);
        buffer[addr].ucs4 = c;
        screenChanged = true;
        // TODO: partial update tracking?
    }

    /**
     * Writes an EBCDIC character directly at the specified offset.
     * Convenience method for ECLPS.
     *
     * @param offset buffer offset
     * @param ebcdic EBCDIC character code
     */
    public synchronized void writeChar(int offset, byte ebcdic) {
        if (offset < 0 || offset >= rows * cols) return;
        buffer[offset].ec = ebcdic;
        buffer[offset].ucs4 = translator.ebcdicToUnicode(ebcdic & 0xFF);
        screenChanged = true;
    }

    /**
     * Gets the field attribute byte at the specified position (resolvd).
     *
     * @param row row
     * @param col col
     * @return field attribute byte
     */
    public byte getAttr(int row, int col) {
        return getFieldAttributeAt(rowColToAddress(row, col));
    }

    /**
     * Gets the extended attribute at the specified position.
     *
     * @param row row
     * @param col col
     * @return extended attribute
     */
    public ExtendedAttribute getExtAttr(int row, int col) {
        return getCell(rowColToAddress(row, col));
    }

    /**
     * Sets the extended attribute at the specified position.
     *
     * @param row row
     * @param col col
     * @param ea  extended attribute to set
     */
    public synchronized void setExtAttr(int row, int col, ExtendedAttribute ea) {
        int addr = rowColToAddress(row, col);
        if (addr < 0 || addr >= rows * cols || ea == null) return;

        buffer[addr].copyFrom(ea);
        screenChanged = true;
    }

    // ================================================================================
    // TEST COMPATIBILTY METHODS
    // ================================================================================

    /**
     * Gets the full screen text as a String.
     *
     * @return screen text
     */
    public synchronized String getText() {
        char[] chars = new char[rows * cols];
        for (int i = 0; i < chars.length; i++) {
            ExtendedAttribute ea = buffer[i];
            if (ea.isFieldAttribute()) {
                chars[i] = ' ';
            } else if (ea.ucs4 != 0) {
                chars[i] = ea.ucs4;
            } else if (ea.ec != 0) {
                chars[i] = translator.ebcdicToUnicode(ea.ec & 0xFF);
            } else {
                chars[i] = ' ';
            }
        }
        return new String(chars);
    }

    /**
     * Gets a substring of the screen text, wrapping at the end of the buffer.
     *
     * @param start start offset
     * @param len   length
     * @return substring
     */
    public synchronized String getString(int start, int len) {
        if (len <= 0) return "";
        int max = rows * cols;
        if (max <= 0) return "";

        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // Reads wrap around the end of the screen. A negative start is not normalised and
            // throws ArrayIndexOutOfBoundsException.
            int idx = (start + i) % max;
            ExtendedAttribute ea = buffer[idx];
            if (ea.isFieldAttribute()) {
                chars[i] = ' ';
            } else if (ea.ucs4 != 0) {
                chars[i] = ea.ucs4;
            } else if (ea.ec != 0) {
                chars[i] = translator.ebcdicToUnicode(ea.ec & 0xFF);
            } else {
                chars[i] = ' ';
            }
        }
        return new String(chars);
    }

    /**
     * Sets the screen text (for testing).
     * Directly writes characters, ignoring protected fields etc.
     *
     * @param text text to set
     */
    public synchronized void setText(String text) {
        setText(text, 0);
    }

    /**
     * Sets the screen text at a specific offset.
     *
     * @param text text to set
     * @param startOffset starting offset
     */
    public synchronized void setText(String text, int startOffset) {
        if (text == null) return;
        int max = rows * cols;
        if (startOffset < 0 || startOffset >= max) return;

        // Writes are clipped at the screen end rather than wrapping, unlike getString.
        int len = Math.min(text.length(), max - startOffset);

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int eb = translator.unicodeToEbcdic(c);
            buffer[startOffset + i].ec = (byte) (eb >= 0 ? eb : 0);
            buffer[startOffset + i].ucs4 = c;
        }
        screenChanged = true;

        // Force snapshot update for waiters
        updateDisplaySnapshot();
    }

    /**
     * Sets text at specific row/col.
     *
     * @param text text
     * @param row  row
     * @param col  col
     */
    public void setText(String text, int row, int col) {
        // The address is computed without clamping, so a column past the width spills onto later
        // rows, and an invalid offset is dropped silently.
        setText(text, row * cols + col);
    }

    /**
     * Finds the first occurrence of a substring in the screen text.
     *
     * @param text text to search for
     * @return index of match, or -1
     */
    public int searchString(String text) {
        if (text == null || text.isEmpty()) return -1;
        String screen = getText();
        return screen.indexOf(text);
    }

    /**
     * Checks if any field is modified.
     */
    public boolean isModified() {
        int max = rows * cols;
        for (int i = 0; i < max; i++) {
            if (buffer[i].isFieldAttribute()) {
                if (DS3270Constants.faIsModified(buffer[i].fa & 0xFF)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Field Test Helpers (Direct Buffer Query)

    /**
     * Checks if the field containing addr is modified.
     */
    public boolean isModified(int addr) {
        byte fa = getFieldAttributeAt(addr);
        return DS3270Constants.faIsModified(fa & 0xFF);
    }

    /**
     * Checks if the field containing addr is protected.
     */
    public boolean isProtected(int addr) {
        byte fa = getFieldAttributeAt(addr);
        return DS3270Constants.faIsProtected(fa & 0xFF);
    }

    /**
     * Checks if the field containing addr is numeric.
     */
    public boolean isNumeric(int addr) {
        byte fa = getFieldAttributeAt(addr);
        return DS3270Constants.faIsNumeric(fa & 0xFF);
    }

    /**
     * Checks if the field containing addr is displayed.
     */
    public boolean isDisplay(int addr) {
        byte fa = getFieldAttributeAt(addr);
        return !DS3270Constants.faIsZero(fa & 0xFF);
    }

    // ================================================================================
    // EDITING OPERATIONS
    // ================================================================================

    /**
     * Inserts a character at the given address, shifting the field content rightward.
     *
     * <p>For SBCS: shifts one position.</p>
     * <p>For DBCS (SO/SI processed): shifts two bytes (lead + trail).</p>
     *
     * <p>Rules:
     * <ul>
     *   <li>Fails if cursor is on a protected field, or if the last field position is not blank (overflow)</li>
     *   <li>Shifts content from addr to just before the next field attribute, rightward</li>
     *   <li>Writes the character at the freed position</li>
     *   <li>Moves cursor to the next position</li>
     * </ul>
     *
     * @param addr position to insert at (buffer address)
     * @param ucs4 Unicode character to insert
     * @return true if successful, false if blocked (protected or overflow)
     */
    public synchronized boolean insertChar(int addr, char ucs4) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return false;
        // The address is normalised first, so negative and oversized addresses wrap into the
        // screen.
        addr = ((addr % maxAddr) + maxAddr) % maxAddr;

        // Check cursor is not on a field attribute or protected field
        if (getCell(addr).isFieldAttribute()) return false;
        if (formatted) {
            byte fa = getFieldAttributeAt(addr);
            if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                return false;
            }
        }

        // Determine width: DBCS character needs 2 cell positions
        boolean isDbcs = translator != null && translator.isDBCS() &&
                         translator.unicodeToDbcs(ucs4) >= 0;
        int width = isDbcs ? 2 : 1;

        // Find the field end: scan forward to find the next field attribute
        // The insert shifts content from addr to (field_end - width)
        int fieldEnd = addr;
        {
            int scanAddr = addr;
            int scanCount = 0;
            // The scan stops on the last cell before the next attribute, or at the last buffer cell
            // on an unformatted screen, so fieldEnd is the last writable cell of the field.
            while (!getCell(incrementAddress(scanAddr)).isFieldAttribute() && scanCount < maxAddr
                    && (formatted || scanAddr != maxAddr - 1)) {
                scanAddr = incrementAddress(scanAddr);
                scanCount++;
                if (scanAddr == addr) break;
            }
            fieldEnd = scanAddr; // position of last char before next field attr
        }

        // Overflow check: if the last 'width' positions before fieldEnd are not
        // blank/null, reject the insert.
        for (int j = 0; j < width; j++) {
            int checkAddr = fieldEnd;
            for (int k = 0; k < j; k++) {
                checkAddr = decrementAddress(checkAddr);
            }
            ExtendedAttribute cell = getCell(checkAddr);
            // 0x40 is the EBCDIC space
            if ((cell.ec != 0 && cell.ec != 0x40)
                    || (cell.ucs4 != 0 && cell.ucs4 != ' ')) {
                return false;
            }
        }

        // Shift content: from fieldEnd backward to addr, copying each cell
        // to its successor (addr+width and beyond)
        for (int j = 0; j < width; j++) {
            int cur = fieldEnd;
            // Each pass shifts the field right by one cell, from the end back to addr, discarding
            // the old last cell. Two passes shift by two for DBCS.
            for (int k = 0; k < maxAddr; k++) {
                int next = decrementAddress(cur);
                if (cur != addr) {
                    getCell(cur).copyFrom(getCell(next));
                    cur = next;
                } else {
                    break;
                }
            }
            // Clear the inserted position for next iteration
            getCell(addr).clear();
        }

        // Write the character(s) at the freed position
        if (isDbcs) {
            int dbcs = translator.unicodeToDbcs(ucs4);
            // The DBCS code is split high byte then low byte. For example, 0x4281 gives lead 0x42
            // and trail 0x81.
            int lead = (dbcs >> 8) & 0xFF;
            int trail = dbcs & 0xFF;
            int trailAddr = incrementAddress(addr);

            // cs 3 = DBCS character set; db 1 = left half, db 2 = right half
            ExtendedAttribute leadCell = getCell(addr);
            leadCell.ec = (byte) lead;
            leadCell.ucs4 = ucs4;
            leadCell.cs = 3;
            leadCell.db = 1;

            ExtendedAttribute trailCell = getCell(trailAddr);
            trailCell.ec = (byte) trail;
            trailCell.ucs4 = ucs4;
            trailCell.cs = 3;
            trailCell.db = 2;

            // setCursorAddress takes the same monitor again; that works only because Java monitors
            // are reentrant.
            setCursorAddress(incrementAddress(trailAddr));
        } else {
            int ebcdic = translator.unicodeToEbcdic(ucs4);
            ExtendedAttribute cell = getCell(addr);
            cell.ec = (byte) (ebcdic >= 0 ? ebcdic : 0);
            cell.ucs4 = ucs4;
            cell.cs = 0;
            cell.db = 0;

            setCursorAddress(incrementAddress(addr));
        }

        // Set MDT on the field attribute
        if (formatted) {
            int faAddr = findFieldAttribute(addr);
            if (faAddr >= 0) {
                // Bit 0 of the attribute is set so the field reads as modified.
                getCell(faAddr).fa |= 0x01;
            }
        }

        screenChanged = true;
        updateDisplaySnapshot();
        return true;
    }

    /**
     * Convenience: insertChar at current cursor position.
     */
    public synchronized boolean insertChar(char ucs4) {
        return insertChar(cursorAddress, ucs4);
    }

    /**
     * Deletes the character at the given address, shifting content left within the field.
     *
     * <p>For DBCS (SO/SI processed): deletes two bytes (lead + trail) as one unit.</p>
     *
     * <p>Rules:
     * <ul>
     *   <li>Fails on a field attribute or a protected field</li>
     *   <li>Shifts content from (addr+width) leftward to addr, within the field</li>
     *   <li>Clears the last position of the field (the 'width' positions before next field attr)</li>
     * </ul>
     *
     * @param addr position to delete at (buffer address)
     * @return true if successful, false if blocked
     */
    public synchronized boolean deleteChar(int addr) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return false;
        addr = ((addr % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute cell = getCell(addr);

        // Fail on field attribute
        if (cell.isFieldAttribute()) return false;

        // Check protected field
        if (formatted) {
            byte fa = getFieldAttributeAt(addr);
            if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                return false;
            }
        }

        // Determine if DBCS: delete 2 cells as one unit
        boolean isDbcs = cell.db == 1
                      || cell.db == 2
                      || cell.cs == 3;
        int width = isDbcs ? 2 : 1;

        // If this is the trailing of a DBCS, back up to lead
        if (cell.db == 2) {
            // Starting from the right half, the pointer steps back to the left half so that the
            // pair is removed together.
            addr = decrementAddress(addr);
        }

        // Shift content leftward within the field
        // Cursor stays at addr; content shifts from next position to addr
        for (int j = 0; j < width; j++) {
            int cur = addr;
            // Cells are shifted left until the cell before the next attribute, which is cleared.
            // With no attribute, the shift stops after one full loop.
            for (int k = 0; k < maxAddr; k++) {
                int next = incrementAddress(cur);

                // Stop if we hit the next field attribute
                if (getCell(next).isFieldAttribute()) {
                    // Clear the last copyable position
                    getCell(cur).clear();
                    break;
                }

                // Safety: if we've wrapped all the way around, stop
                if (k == maxAddr - 1) {
                    getCell(cur).clear();
                    break;
                }

                getCell(cur).copyFrom(getCell(next));
                cur = next;
            }
        }

        // Clean adjacent SO/SI pairs that may now be empty
        cleanAdjacentSISO(addr);

        // Set MDT on the field attribute
        if (formatted) {
            int faAddr = findFieldAttribute(addr);
            if (faAddr >= 0) {
                getCell(faAddr).fa |= 0x01;
            }
        }

        screenChanged = true;
        updateDisplaySnapshot();
        return true;
    }

    /**
     * Convenience: deleteChar at current cursor position.
     */
    public synchronized boolean deleteChar() {
        return deleteChar(cursorAddress);
    }

    /**
     * Cleans up empty SO/SI pairs left behind after insert or delete operations.
     *
     * <p>An SO (0x0E) directly followed by an SI (0x0F) near the edit point
     * is cleared.</p>
     */
    private void cleanAdjacentSISO(int nearAddr) {
        int maxAddr = rows * cols;
        // Check a small window around the edit point for SO/SI
        int start = Math.max(0, nearAddr - 5);
        int end = Math.min(maxAddr, nearAddr + 10);

        for (int i = start; i < end - 1; i++) {
            ExtendedAttribute c1 = getCell(i);
            ExtendedAttribute c2 = getCell(i + 1);

            if (c1.isFieldAttribute() || c2.isFieldAttribute()) continue;

            // SO directly followed by SI (both cleared)
            if ((c1.ec & 0xFF) == 0x0E &&
                    (c2.ec & 0xFF) == 0x0F) {
                c1.clear();
                c2.clear();
            }
        }
    }

    // ================================================================================
    // ENTRY ASSIST - DOC MODE (WordPad-like functionality)
    // ================================================================================

    /**
     * Checks if Entry Assist DOC mode is enabled.
     * DOC mode is a WordPad-like text editing mode.
     *
     * @return true if DOC mode is enabled
     */
    public boolean isEntryAssistDOCmode() {
        return docMode;
    }

    /**
     * Gets whether Entry Assist DOC mode is enabled (capitalized alias).
     *
     * @return true if DOC mode is enabled
     */
    public boolean IsEntryAssistDOCmode() {
        return isEntryAssistDOCmode();
    }

    /**
     * Sets Entry Assist DOC mode.
     *
     * @param enabled true to enable DOC mode
     */
    public void setEntryAssistDOCmode(boolean enabled) {
        this.docMode = enabled;
    }

    /**
     * Sets whether Entry Assist DOC mode is enabled (capitalized alias).
     *
     * @param enabled true to enable DOC mode
     */
    public void SetEntryAssistDOCmode(boolean enabled) {
        setEntryAssistDOCmode(enabled);
    }

    /**
     * Checks if Entry Assist word wrap is enabled.
     *
     * @return true if word wrap is enabled
     */
    public boolean isEntryAssistWordWrap() {
        return wordWrap;
    }

    /**
     * Gets whether Entry Assist word wrap is enabled (capitalized alias).
     *
     * @return true if word wrap is enabled
     */
    public boolean IsEntryAssistWordWrap() {
        return isEntryAssistWordWrap();
    }

    /**
     * Sets Entry Assist word wrap.
     *
     * @param enabled true to enable word wrap
     */
    public void setEntryAssistWordWrap(boolean enabled) {
        this.wordWrap = enabled;
    }

    /**
     * Sets whether Entry Assist word wrap is enabled (capitalized alias).
     *
     * @param enabled true to enable word wrap
     */
    public void SetEntryAssistWordWrap(boolean enabled) {
        setEntryAssistWordWrap(enabled);
    }

    /**
     * Gets the DOC mode start column.
     *
     * @return start column (0-based)
     */
    public int getEntryAssistStartColumn() {
        return docStartCol;
    }

    /**
     * Gets the DOC mode start column (capitalized alias).
     *
     * @return start column, 0-based
     */
    public int GetEntryAssistStartColumn() {
        return getEntryAssistStartColumn();
    }

    /**
     * Sets the DOC mode start column.
     *
     * @param col column (0-based)
     */
    public void setEntryAssistStartColumn(int col) {
        this.docStartCol = Math.max(0, col);
    }

    /**
     * Sets the DOC mode start column (capitalized alias).
     *
     * @param col column (0-based)
     */
    public void SetEntryAssistStartColumn(int col) {
        setEntryAssistStartColumn(col);
    }

    /**
     * Gets the DOC mode end column.
     *
     * @return end column (0-based)
     */
    public int getEntryAssistEndColumn() {
        // A negative end column means "use the last column", so the default follows the current
        // width.
        return docEndCol >= 0 ? docEndCol : cols - 1;
    }

    /**
     * Gets the DOC mode end column (capitalized alias).
     *
     * @return end column, 0-based
     */
    public int GetEntryAssistEndColumn() {
        return getEntryAssistEndColumn();
    }

    /**
     * Sets the DOC mode end column.
     *
     * @param col column (0-based)
     */
    public void setEntryAssistEndColumn(int col) {
        // The end column is stored without clamping, unlike the start column, so negative values
        // revert to the default.
        this.docEndCol = col;
    }

    /**
     * Sets the DOC mode end column (capitalized alias).
     *
     * @param col column (0-based)
     */
    public void SetEntryAssistEndColumn(int col) {
        setEntryAssistEndColumn(col);
    }

    /**
     * Gets the DOC mode tab stops.
     *
     * @return array of column positions (0-based), or null if using default
     */
    public int[] getEntryAssistTabStops() {
        return tabStops;
    }

    /**
     * Gets the DOC mode tab stops (capitalized alias).
     *
     * @return array of column positions, or null
     */
    public int[] GetEntryAssistTabStops() {
        return getEntryAssistTabStops();
    }

    /**
     * Sets the DOC mode tab stops.
     *
     * @param stops array of column positions (0-based)
     */
    public void setEntryAssistTabStops(int[] stops) {
        this.tabStops = stops;
    }

    /**
     * Sets the DOC mode tab stops (capitalized alias).
     *
     * @param stops array of column positions
     */
    public void SetEntryAssistTabStops(int[] stops) {
        setEntryAssistTabStops(stops);
    }

    /**
     * Sets the left margin for word wrap.
     * Alias for setEntryAssistStartColumn.
     *
     * @param margin left margin (0-based)
     */
    public void setLeftMargin(int margin) {
        setEntryAssistStartColumn(margin);
    }

    /**
     * Sets the right margin for word wrap.
     * Alias for setEntryAssistEndColumn.
     *
     * @param margin right margin (0-based)
     */
    public void setRightMargin(int margin) {
        setEntryAssistEndColumn(margin);
    }

    /**
     * Sets word-wrap tab positions.
     * Alias for setEntryAssistTabStops.
     *
     * @param tabs array of column positions (0-based)
     */
    public void setWordTabPositions(int[] tabs) {
        setEntryAssistTabStops(tabs);
    }

    /**
     * Handles word wrap when typing at the end of a line.
     * If word wrap is enabled and the cursor is at or past the right margin,
     * wraps the word to the beginning of the next line.
     *
     * @param cursorAddr current cursor address
     * @param typedChar the character being typed
     * @return true if word wrap was handled
     */
    public synchronized boolean handleWordWrap(int cursorAddr, char typedChar) {
        if (!wordWrap) return false;

        int maxAddr = rows * cols;
        if (maxAddr <= 0) return false;
        cursorAddr = ((cursorAddr % maxAddr) + maxAddr) % maxAddr;

        int curRow = cursorAddr / cols;
        int curCol = cursorAddr % cols;
        int rightMargin = getEntryAssistEndColumn();
        int leftMargin = getEntryAssistStartColumn();

        // Check if we're at or past the right margin
        if (curCol < rightMargin) {
            return false; // Not at margin yet
        }

        // If typing a space, just move to next line
        if (typedChar == ' ') {
            // Row arithmetic wraps, so typing at the last row continues on row 0.
            int nextRow = (curRow + 1) % rows;
            setCursorPosition(nextRow, leftMargin);
            return true;
        }

        // Find the start of the current word
        int wordStart = cursorAddr - 1;
        int lineStart = curRow * cols + leftMargin;

        // The scan walks back over non-blank cells to the left margin, stopping at a space, a null
        // or an attribute.
        while (wordStart >= lineStart) {
            ExtendedAttribute cell = getCell(wordStart);
            if (cell.isFieldAttribute()) break;

            int ec = cell.ec & 0xFF;
            // 0x40 is the EBCDIC space
            if (ec == 0 || ec == 0x40) break;
            if (cell.ucs4 == ' ' || cell.ucs4 == 0) break;

            wordStart--;
        }
        wordStart++; // Move past the space/null

        // If we found a word start that's not at line start, wrap it
        if (wordStart % cols > leftMargin && wordStart < cursorAddr) {
            int wordLen = cursorAddr - wordStart;

            // Save the word
            ExtendedAttribute[] savedWord = new ExtendedAttribute[wordLen];
            for (int i = 0; i < wordLen; i++) {
                savedWord[i] = new ExtendedAttribute();
                ExtendedAttribute cell = getCell(wordStart + i);
                savedWord[i].copyFrom(cell);
                // Clear from original position
                cell.ec = 0;
                cell.ucs4 = 0;
            }

            // Move to next line
            int nextRow = (curRow + 1) % rows;
            int newCursorAddr = nextRow * cols + leftMargin;

            // Find next unprotected if formatted and the target is not already in one
            if (formatted && (getCell(newCursorAddr).isFieldAttribute() || isProtected(newCursorAddr))) {
                // Starting one cell before the target lets a field starting exactly there be
                // found. findNextUnprotected returns 0 when no unprotected field exists.
                newCursorAddr = findNextUnprotected(newCursorAddr - 1);
            }

            // Write word at new position
            for (int i = 0; i < wordLen; i++) {
                int destAddr = (newCursorAddr + i) % maxAddr;
                // Destination attribute cells are skipped, not shifted past, so the characters
                // meant for them are lost.
                if (!getCell(destAddr).isFieldAttribute()) {
                    getCell(destAddr).copyFrom(savedWord[i]);
                }
            }

            // Set cursor after word
            setCursorAddress((newCursorAddr + wordLen) % maxAddr);
            screenChanged = true;
            updateDisplaySnapshot();
            return true;
        }

        // Just move to next line
        int nextRow = (curRow + 1) % rows;
        int nextAddr = nextRow * cols + leftMargin;
        if (formatted && (getCell(nextAddr).isFieldAttribute() || isProtected(nextAddr))) {
            nextAddr = findNextUnprotected(nextAddr - 1);
        }
        setCursorAddress(nextAddr);
        screenChanged = true;
        updateDisplaySnapshot();
        return true;
    }

    /**
     * Processes a Word Tab key press in DOC mode.
     * Moves cursor to the next/previous word based on tab stops or words.
     *
     * @param forward true for word tab right, false for word tab left
     */
    public synchronized void processWordTab(boolean forward) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return;

        int addr = cursorAddress;
        int row = addr / cols;
        int col = addr % cols;

        if (tabStops != null && tabStops.length > 0) {
            // Use defined tab stops
            if (forward) {
                // Find next tab stop
                for (int stop : tabStops) {
                    // Tab stops are read in array order, so they are assumed to be ascending.
                    // Stops at or past cols are ignored.
                    if (stop > col && stop < cols) {
                        setCursorPosition(row, stop);
                        return;
                    }
                }
                // Wrap to next line
                setCursorPosition((row + 1) % rows, tabStops[0]);
                return;
            }
            // Find previous tab stop
            for (int i = tabStops.length - 1; i >= 0; i--) {
                if (tabStops[i] < col && tabStops[i] >= 0) {
                    setCursorPosition(row, tabStops[i]);
                    return;
                }
            }
            // Wrap to previous line
            setCursorPosition((row - 1 + rows) % rows, tabStops[tabStops.length - 1]);
            return;
        }

        // Default: move to next/previous word
        if (forward) {
            // Move right to start of next word
            int pos = addr;
            int count = 0;

            // Skip current word
            while (count < maxAddr) {
                char c = getChar(pos / cols, pos % cols);
                if (c == ' ' || getCell(pos).isFieldAttribute()) {
                    break;
                }
                pos = incrementAddress(pos);
                count++;
            }

            // Skip spaces
            while (count < maxAddr) {
                char c = getChar(pos / cols, pos % cols);
                if (c != ' ' && !getCell(pos).isFieldAttribute()) {
                    break;
                }
                pos = incrementAddress(pos);
                count++;
            }

            setCursorAddress(pos);
        } else {
            // Move left to start of previous word
            int pos = decrementAddress(addr);
            int count = 0;

            // Skip spaces
            while (count < maxAddr) {
                char c = getChar(pos / cols, pos % cols);
                if (c != ' ' && !getCell(pos).isFieldAttribute()) {
                    break;
                }
                pos = decrementAddress(pos);
                count++;
            }

            // Find start of word
            while (count < maxAddr) {
                int prevPos = decrementAddress(pos);
                char c = getChar(prevPos / cols, prevPos % cols);
                if (c == ' ' || getCell(prevPos).isFieldAttribute()) {
                    break;
                }
                pos = prevPos;
                count++;
            }

            setCursorAddress(pos);
        }

        updateDisplaySnapshot();
    }

    /**
     * Processes Delete Word key: deletes from the cursor through the end of the
     * current word, including the space that follows it.
     */
    public synchronized void processDeleteWord() {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return;

        int addr = cursorAddress;

        // Check if protected
        if (formatted) {
            byte fa = getFieldAttributeAt(addr);
            if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                return;
            }
        }

        int pos = addr;
        int count = 0;

        // Count characters until we hit a space, field attr, or count limit
        while (count < maxAddr && !getCell(pos).isFieldAttribute()) {
            char c = getChar(pos / cols, pos % cols);
            pos = incrementAddress(pos);
            count++;
            if (c == ' ') {
                break;
            }
        }

        // Delete the word; count includes the trailing space
        for (int i = 0; i < count; i++) {
            // Each deleteChar shifts the field left, so deleting at the same address repeatedly
            // removes consecutive characters.
            deleteChar(addr);
        }

        screenChanged = true;
        updateDisplaySnapshot();
    }

    // ================================================================================
    // DBCS / SO-SI SUPPORT
    // ================================================================================

    /**
     * Processes Shift-Out (SO) and Shift-In (SI) characters to mark DBCS regions.
     * Converts SO/SI to space and marks surrounding characters.
     */
    public synchronized void processSOSI() {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return;

        boolean soFound = false;

        for (int i = 0; i < maxAddr; i++) {
            ExtendedAttribute ea = buffer[i];

            if (ea.isFieldAttribute()) {
                // A field attribute ends any DBCS region, so an SO never carries into the next
                // field.
                soFound = false;
                continue;
            }

            int ec = ea.ec & 0xFF;

            if (ec == 0x0E) {
                // SO
                soFound = true;
                ea.db = 4; // SO/SI render as SBCS space
                ea.ucs4 = ' ';
            } else if (ec == 0x0F) {
                // SI
                soFound = false;
                ea.db = 3;
                ea.ucs4 = ' ';
            } else if (soFound) {
                // We're in a DBCS region
                // Need to combine this byte with the next one
                int nextPos = (i + 1) % maxAddr;
                ExtendedAttribute nextEa = buffer[nextPos];

                // Pairing needs a following byte that is neither an attribute nor SI; an odd byte
                // before SI stays unpaired and keeps its old marks.
                if (!nextEa.isFieldAttribute() &&
                    (nextEa.ec & 0xFF) != 0x0F) {

                    int b1 = ec;
                    int b2 = nextEa.ec & 0xFF;

                    // Mark both as DBCS (cs 3; db 1 = left half, db 2 = right half)
                    ea.cs = 3;
                    ea.db = 1;
                    nextEa.cs = 3;
                    nextEa.db = 2;

                    // Translate the DBCS pair
                    if (translator != null && translator.isDBCS() &&
                            translator.getCodePage() != null) {
                        // Both halves hold the same Unicode character, so readers see it twice
                        // unless they skip db 2 cells.
                        char ucs4 = translator.getCodePage().dbcsToUnicode(b1, b2);
                        ea.ucs4 = ucs4;
                        nextEa.ucs4 = ucs4;
                    }

                    // The right half was consumed with the left half, so it is skipped. The pair
                    // may wrap from the last cell to cell 0.
                    i++; // Skip next byte
                }
            } else {
                // Cells outside a DBCS region lose their DBCS marks, so stale pairs from earlier
                // edits are reset.
                ea.db = 0;
                if (ea.cs == 3) {
                    ea.cs = 0;
                }
            }
        }
        screenChanged = true;
        updateDisplaySnapshot();
    }

    /**
     * Clears empty SO/SI pairs near the start of the buffer and
     * re-marks the DBCS regions.
     */
    public synchronized void balanceSOSI() {
        // First clean obviously empty pairs
        cleanAdjacentSISO(0);

        // Then re-run SO/SI processing to re-mark DBCS regions
        processSOSI();
    }

    /**
     * Sets special Extended Attribute Byte for a position.
     *
     * @param addr position address
     * @param eab special EAB value
     */
    public synchronized void setSpecialEAB(int addr, byte eab) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return;
        addr = ((addr % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute ea = buffer[addr];
        // The same byte is stored in ic and cs; a non-zero ic also makes the cell test as a field
        // attribute where setCellFA's convention applies.
        ea.ic = eab;  // Using ic field for special EAB
        ea.cs = eab;  // And cs field
        screenChanged = true;
    }

    /**
     * Gets the special Extended Attribute Byte for a position.
     *
     * @param addr position address
     * @return special EAB, or 0 if none
     */
    public synchronized byte getSpecialEAB(int addr) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        addr = ((addr % maxAddr) + maxAddr) % maxAddr;

        ExtendedAttribute ea = buffer[addr];
        // ic is preferred and cs is the fallback, matching how setSpecialEAB writes both.
        return ea.ic != 0 ? ea.ic : ea.cs;
    }

    /**
     * Inserts a DBCS character at the specified position.
     *
     * @param addr position
     * @param ucs4 Unicode character
     * @return number of bytes consumed (2 for DBCS, 1 for SBCS, 0 for failure)
     */
    public synchronized int DBCSinputChar(char ucs4, int addr) {
        int maxAddr = rows * cols;
        if (maxAddr <= 0) return 0;
        addr = ((addr % maxAddr) + maxAddr) % maxAddr;

        // insertChar repeats this protection check; this early return only skips the call.
        if (formatted) {
            byte fa = getFieldAttributeAt(addr);
            if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                return 0;
            }
        }

        // Use existing insertChar method
        if (!insertChar(addr, ucs4)) {
            return 0;
        }

        // Check if result was DBCS
        return (translator != null && translator.isDBCS() &&
                translator.unicodeToDbcs(ucs4) >= 0) ? 2 : 1;
    }
}
