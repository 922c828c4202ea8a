package haus.nightmare.lib3270j.input;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ecl.ECLErr;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.util.SendKeyTokenizer;
import haus.nightmare.lib3270j.graphics.GocaDecoder;
import haus.nightmare.lib3270j.graphics.GraphicInputBuilder;
import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Handles keyboard input, field editing, cursor movement and AID transmission
 * for a 3270 screen.
 * <p>
 * This class manages the keyboard state (lock, insert mode) and the field
 * editing operations. AID keys are sent to the host followed by the
 * Read Modified inbound data.
 */
public class InputProcessor {

    private static final Logger log = Logger.getLogger(InputProcessor.class.getName());

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final TelnetFSM fsm;
    private ECLOIA oia;
    private int lastAid = 0x60; // NO_AID initially
    private boolean keyboardLocked;
    private boolean insertMode;
    private GraphicsPlane graphicsPlane;
    private GocaDecoder gocaDecoder;
    private DataStreamProcessor.OutputSender outputSender;

    /** Listener interface for keyboard lock state changes. */
    public interface LockStateListener {
        void onLockStateChanged(boolean locked);
    }

    /**
     * OIA status indicator states.
     */
    public enum OiaStatus {
        /** Disconnected or not connected. */
        NOT_CONNECTED("OFFLINE"),
        /** X-System: keyboard locked waiting for the host. */
        X_SYSTEM("X SYSTEM"),
        /** X-Protect: attempt to type into a protected field. */
        X_PROT("X PROT"),
        /** Ready: connected and keyboard available. */
        READY("READY");

        private final String label;
        OiaStatus(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * Returns the current OIA status indicator state.
     *
     * @return the current status indicator state
     */
    public OiaStatus getOiaStatus() {
        if (fsm == null || fsm.getConnectionState() == null
                || !fsm.getConnectionState().isConnected()) {
            return OiaStatus.NOT_CONNECTED;
        }
        // If OIA input inhibited state is set, use it as the most specific indicator
        if (oia != null) {
            if (oia.isXProt()) return OiaStatus.X_PROT;
            if (oia.isXSystem()) return OiaStatus.X_SYSTEM;
        }
        // Fall back to keyboard lock state for X-System
        if (keyboardLocked) {
            return OiaStatus.X_SYSTEM;
        }
        return OiaStatus.READY;
    }

    /** Listener notified when the keyboard lock state changes. */
    private LockStateListener lockStateListener;

    /** Listener notified when a bell event occurs. */
    @FunctionalInterface
    public interface BellListener {
        void onBell();
    }

    private BellListener bellListener;

    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, TelnetFSM fsm) {
        this.screen = screen;
        this.translator = translator;
        this.fsm = fsm;
    }

    /**
     * Sets the OIA (Operator Information Area) indicator that tracks keyboard lock state.
     *
     * @param oia the OIA instance
     */
    public void setOIA(ECLOIA oia) {
        this.oia = oia;
    }

    /**
     * Returns the OIA (operator information area) associated with this processor.
     *
     * @return the OIA, or null if not set
     */
    public ECLOIA getOIA() {
        return oia;
    }

    /**
     * Returns the TelnetFSM associated with this processor.
     *
     * @return the FSM, or {@code null} if not set
     */
    public TelnetFSM getFsm() {
        return fsm;
    }

    /**
     * Returns true if the connection is currently in NVT/character mode.
     *
     * <p>In NVT mode, typed characters are sent directly to the host without
     * being placed in a 3270 field.
     *
     * @return {@code true} if the telnet connection state is NVT mode
     */
    public boolean isNvtMode() {
        return fsm != null && fsm.getConnectionState() != null
                && fsm.getConnectionState().isNvt();
    }

    /**
     * Sets the graphics plane that is cleared by the CLEAR key.
     *
     * @param graphicsPlane the graphics plane
     */
    public void setGraphicsPlane(GraphicsPlane graphicsPlane) {
        this.graphicsPlane = graphicsPlane;
    }

    /**
     * Sets the GOCA decoder used for graphic input.
     *
     * @param gocaDecoder the GOCA decoder
     */
    public void setGocaDecoder(GocaDecoder gocaDecoder) {
        this.gocaDecoder = gocaDecoder;
    }

    /**
     * Returns the GOCA decoder.
     *
     * @return the GOCA decoder
     */
    public GocaDecoder getGocaDecoder() {
        return gocaDecoder;
    }

    /**
     * Sets the callback used to transmit output data to the remote host.
     *
     * @param outputSender the output sender
     */
    public void setOutputSender(DataStreamProcessor.OutputSender outputSender) {
        this.outputSender = outputSender;
    }

    /**
     * Returns the output sender callback.
     *
     * @return the output sender
     */
    public DataStreamProcessor.OutputSender getOutputSender() {
        return outputSender;
    }

    /**
     * Sets the listener notified on keyboard lock state changes.
     *
     * @param listener the lock state listener
     */
    public void setLockStateListener(LockStateListener listener) {
        this.lockStateListener = listener;
    }

    /**
     * Returns true if the keyboard is currently locked (input inhibited).
     *
     * @return true if locked
     */
    public boolean isKeyboardLocked() {
        return keyboardLocked;
    }

    /**
     * Locks or unlocks the keyboard and updates the OIA indicator.
     *
     * @param keyboardLocked true to lock the keyboard
     */
    public void setKeyboardLocked(boolean keyboardLocked) {
        if (this.keyboardLocked != keyboardLocked) {
            this.keyboardLocked = keyboardLocked;
            if (!keyboardLocked && oia != null) {
                oia.setInputInhibited(0);
            } else if (keyboardLocked && oia != null && oia.getInputInhibited() == 0) {
                oia.setInputInhibited(1);
            }
            if (lockStateListener != null) {
                lockStateListener.onLockStateChanged(keyboardLocked);
            }
        }
        if (!keyboardLocked) {
            // Unlocking the keyboard clears the pending AID
            lastAid = 0x60;
        }
    }

    /**
     * Returns whether insert mode is active.
     *
     * @return true if in insert mode
     */
    public boolean isInsertMode() {
        return insertMode;
    }

    /**
     * Enables or disables insert mode and notifies the OIA.
     *
     * @param insertMode true to enable insert mode
     */
    public void setInsertMode(boolean insertMode) {
        this.insertMode = insertMode;
        if (oia != null) {
            oia.notifyOIAChanged();
        }
    }

    // ---- Additional configurable mode fields ----

    /** Whether the bell should sound when the cursor reaches the bell column. */
    private boolean bellEnabled = false;

    /** Column position at which the bell sounds. */
    private int bellColumn = 74;

    /** Whether insert mode should be turned off on AID key press. */
    private boolean insertOffOnAid = true;

    /** Whether APL keyboard mode is active. */
    private boolean aplKeyboardMode = false;

    /** Whether non-numeric characters are rejected in numeric fields. */
    private boolean numericFieldLock = true;

    /** Whether the cursor skips over an auto-skip field when the current field is filled. */
    private boolean autoSkipEnabled = true;

    /** Default line handling mode for {@link #pasteText(String, boolean, boolean)}. */
    private boolean blockPaste = true;

    /**
     * Returns the block-paste setting.
     *
     * @return true if block paste is set
     */
    public boolean isBlockPaste() {
        return blockPaste;
    }

    /**
     * Sets the block-paste setting.
     *
     * @param blockPaste the new setting
     */
    public void setBlockPaste(boolean blockPaste) {
        this.blockPaste = blockPaste;
    }

    /**
     * Sets the bell listener.
     *
     * @param listener the bell listener
     */
    public void setBellListener(BellListener listener) {
        this.bellListener = listener;
    }

    /**
     * Returns the current bell listener.
     *
     * @return the bell listener, or {@code null}
     */
    public BellListener getBellListener() { return bellListener; }

    /**
     * Returns whether the margin bell is enabled.
     *
     * @return true if bell is enabled
     */
    public boolean isBellEnabled() {
        return bellEnabled;
    }

    /**
     * Enables or disables the margin bell.
     *
     * @param bellEnabled true to enable the bell at the margin
     */
    public void setBellEnabled(boolean bellEnabled) {
        this.bellEnabled = bellEnabled;
    }

    /**
     * Returns the column position at which the bell rings.
     *
     * @return the bell column
     */
    public int getBellColumn() {
        return bellColumn;
    }

    /**
     * Sets the column position at which the bell rings.
     *
     * @param bellColumn the bell column
     */
    public void setBellColumn(int bellColumn) {
        this.bellColumn = bellColumn;
    }

    /**
     * Returns whether insert mode is automatically turned off when any AID key is pressed.
     *
     * @return true if insert mode off on AID is enabled
     */
    public boolean isInsertOffOnAid() {
        return insertOffOnAid;
    }

    /**
     * Sets whether insert mode is automatically turned off when any AID key is pressed.
     *
     * @param insertOffOnAid true to enable insert mode off on AID
     */
    public void setInsertOffOnAid(boolean insertOffOnAid) {
        this.insertOffOnAid = insertOffOnAid;
    }

    /**
     * Returns whether APL keyboard mode is active.
     *
     * @return true if the keyboard is in APL mode
     */
    public boolean isAplKeyboardMode() {
        return aplKeyboardMode;
    }

    /**
     * Enables or disables APL keyboard mode.  When enabled, typed characters
     * with an APL mapping are translated to their APL symbols.
     *
     * @param aplKeyboardMode true to enable APL mode
     */
    public void setAplKeyboardMode(boolean aplKeyboardMode) {
        this.aplKeyboardMode = aplKeyboardMode;
        if (oia != null) oia.notifyOIAChanged();
    }

    /**
     * Toggles the APL keyboard mode.
     */
    public void toggleAplKeyboardMode() {
        setAplKeyboardMode(!aplKeyboardMode);
    }

    /**
     * Returns whether numeric field lock is enabled (prevents non-numeric
     * characters in numeric fields).
     *
     * @return true if numeric field lock is active
     */
    public boolean isNumericFieldLock() {
        return numericFieldLock;
    }

    /**
     * Enables or disables numeric field lock.
     *
     * @param numericFieldLock true to enable numeric lock
     */
    public void setNumericFieldLock(boolean numericFieldLock) {
        this.numericFieldLock = numericFieldLock;
    }

    /**
     * Returns whether auto-skip mode is enabled.
     *
     * @return true if auto-skip is enabled
     */
    public boolean isAutoSkipEnabled() {
        return autoSkipEnabled;
    }

    /**
     * Sets auto-skip mode.  When enabled, the cursor moves to the next
     * unprotected field when the current field is full and the following
     * field is an auto-skip field.
     *
     * @param autoSkipEnabled true to enable auto-skip
     */
    public void setAutoSkipEnabled(boolean autoSkipEnabled) {
        this.autoSkipEnabled = autoSkipEnabled;
    }

    /**
     * Maps a keyboard character to its APL code.
     * Returns -1 if no APL mapping exists for the character.
     *
     * @param c the character from the keyboard
     * @return the APL code, or -1
     */
    private int getAplCodeForChar(char c) {
        return switch (Character.toUpperCase(c)) {
            case '+' -> 0xCB;
            case '-' -> 0xA2;
            case 'A' -> 0x81;
            case 'B' -> 0x82;
            case 'C' -> 0x83;
            case 'D' -> 0x84;
            case 'E' -> 0x85;
            case 'F' -> 0x87;
            case 'G' -> 0x88;
            case 'H' -> 0x89;
            case 'I' -> 0x8A;
            case 'J' -> 0x8B;
            case 'K' -> 0x8C;
            case 'L' -> 0xAD;
            case 'M' -> 0x8E;
            case 'N' -> 0x8F;
            case 'O' -> 0x90;
            case 'P' -> 0x91;
            case 'Q' -> 0x92;
            case 'R' -> 0x95;
            case 'S' -> 0x94;
            case 'T' -> 0x98;
            case 'U' -> 0x93;
            case 'V' -> 0x97;
            case 'W' -> 0x96;
            case 'X' -> 0xAC;
            case 'Y' -> 0xA8;
            case 'Z' -> 0xA9;
            case '|' -> 0x85;
            default  -> -1;
        };
    }

    /**
     * Types a character at the current cursor position if the field is
     * unprotected, then advances the cursor. In insert mode, the rest of the
     * field is shifted right; if the field is full, input is inhibited.
     *
     * @param ucs4 the Unicode character to type
     */
    public void typeCharacter(char ucs4) {
        if (keyboardLocked) return;

        // ---- NVT mode: send character directly over the wire --------
        if (isNvtMode()) {
            try {
                fsm.sendNVTChar(ucs4);
            } catch (IOException e) {
                log.warning("Failed to send NVT character: " + e.getMessage());
            }
            return;
        }

        // ---- 3270 mode ----------------------------------------------
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        int cursor = ((screen.getCursorAddress() % total) + total) % total;

        // Entry assist word wrap at the end column
        if (screen.isEntryAssistWordWrap() && !isNvtMode()) {
            int col = cursor % screen.getCols();
            int end = screen.getEntryAssistEndColumn();
            int start = screen.getEntryAssistStartColumn();
            if (col >= end) {
                screen.handleWordWrap(cursor, ucs4);
                cursor = screen.getCursorAddress();
                if (ucs4 == ' ' && (cursor % screen.getCols()) == start) {
                    screen.markAllChanged();
                    screen.updateDisplaySnapshot();
                    return;
                }
            }
        }

        // Check if we're on a protected field
        if (screen.isFormatted()) {
            // If cursor is on a field attribute, move to the first character after it
            if (screen.getCell(cursor).isFieldAttribute()) {
                cursor = (cursor + 1) % total;
                screen.getCell(cursor);
            }

            byte fa = screen.getFieldAttributeAt(cursor);
            int faUnsigned = fa & 0xFF;
            if (DS3270Constants.faIsProtected(faUnsigned)) {
                if (oia != null) oia.setInputInhibited(3); // protected
                setKeyboardLocked(true);
                return;
            }

            // Numeric field: reject non-numeric characters
            if (numericFieldLock && DS3270Constants.faIsNumeric(faUnsigned)) {
                boolean valid = (ucs4 >= '0' && ucs4 <= '9') || ucs4 == '-' || ucs4 == '.'
                        || ucs4 == ' ' || ucs4 == '*' || ucs4 == ';'
                        || ucs4 == '\u001C' || ucs4 == '\u001E';
                if (!valid) {
                    if (oia != null) oia.setInputInhibited(2); // numeric
                    setKeyboardLocked(true);
                    return;
                }
            }
        }

        // APL keyboard mode: translate to APL code
        int ebcdic = -1;
        int db = -1;
        boolean aplUsed = false;

        if (aplKeyboardMode) {
            int aplCode = getAplCodeForChar(ucs4);
            if (aplCode >= 0) {
                aplUsed = true;
                ebcdic = aplCode;
                ucs4 = translator.mapAPL(ebcdic);
            }
        }

        // DBCS conversion
        if (ebcdic < 0 && translator != null && translator.isDBCS()) {
            db = translator.unicodeToDbcs(ucs4);
        }

        // SBCS conversion if not DBCS
        if (ebcdic < 0 && db < 0) {
            ebcdic = (translator != null) ? translator.unicodeToEbcdic(ucs4) : ucs4;
        }

        if (ebcdic < 0 && db < 0) return;

        // DBCS path - occupies two cells
        if (db >= 0) {
            if (insertMode) {
                if (!screen.insertChar(cursor, ucs4)) {
                    if (oia != null) oia.setInputInhibited(4); // field overflow
                    setKeyboardLocked(true);
                    return;
                }
            } else {
                // Check there's room for two cells
                int next = screen.incrementAddress(cursor);
                if (screen.isFormatted() && screen.getCell(next).isFieldAttribute()) {
                    if (oia != null) oia.setInputInhibited(4); // field overflow
                    setKeyboardLocked(true);
                    return;
                }
                int hi = (db >> 8) & 0xFF;
                int lo = db & 0xFF;
                ExtendedAttribute cell0 = screen.getCell(cursor);
                cell0.fa = 0;
                cell0.ec = (byte) hi;
                cell0.ucs4 = ucs4;
                cell0.cs = 0x03;
                cell0.db = 0x01; // DB left
                ExtendedAttribute cell1 = screen.getCell(next);
                cell1.fa = 0;
                cell1.ec = (byte) lo;
                cell1.ucs4 = ucs4;
                cell1.cs = 0x03;
                cell1.db = 0x02; // DB right
                if (screen.isFormatted()) {
                    int faAddr = screen.findFieldAttribute(cursor);
                    if (faAddr >= 0) {
                        ExtendedAttribute fa = screen.getCell(faAddr);
                        fa.fa = (byte) (fa.fa | 0x01); // MDT
                    }
                }
                screen.setCursorAddress(screen.incrementAddress(next));
            }
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return;
        }

        // SBCS path
        if (insertMode) {
            // Find the last cell before the next field attribute
            int scanAddr = cursor;
            int scanned = 0;
            while (!screen.getCell(screen.incrementAddress(scanAddr)).isFieldAttribute()
                    && (screen.isFormatted() || scanAddr != total - 1)
                    && scanned < total) {
                scanAddr = screen.incrementAddress(scanAddr);
                scanned++;
                if (scanAddr == cursor) break;
            }
            // If the last cell holds a character, the field is full
            ExtendedAttribute lastCell = screen.getCell(scanAddr);
            if ((lastCell.ec != 0 && (lastCell.ec & 0xFF) != 0x40)
                    || (lastCell.ucs4 != '\0' && lastCell.ucs4 != ' ')) {
                if (oia != null) oia.setInputInhibited(4); // field overflow
                setKeyboardLocked(true);
                return;
            }
            // Shift characters right from cursor to the last cell
            int shiftAddr = scanAddr;
            for (int i = 0; i < total; i++) {
                if (shiftAddr == cursor) break;
                int prevAddr = screen.decrementAddress(shiftAddr);
                ExtendedAttribute curCell = screen.getCell(shiftAddr);
                ExtendedAttribute prevCell = screen.getCell(prevAddr);
                curCell.ec = prevCell.ec;
                curCell.ucs4 = prevCell.ucs4;
                shiftAddr = prevAddr;
            }
        }
        // Write character into the current cell
        ExtendedAttribute cell = screen.getCell(cursor);
        cell.ec = (byte) ebcdic;
        cell.ucs4 = ucs4;
        // Flag APL-used cells with charset ID 0x04
        if (aplUsed) {
            cell.cs = 0x04;
        }

        // Mark field as modified
        boolean lastCharTyped = false;
        ExtendedAttribute lastModifiedFA = null;
        if (screen.isFormatted()) {
            int faIdx = screen.findFieldAttribute(cursor);
            if (faIdx >= 0) {
                lastModifiedFA = screen.getCell(faIdx);
                lastModifiedFA.fa |= 0x01; // MDT
            }
            // Check if this is the last editable position in the field
            int next = screen.incrementAddress(cursor);
            if (screen.getCell(next).isFieldAttribute()) {
                lastCharTyped = true;
            }
        }

        // Advance cursor and auto-skip when field is full
        if (screen.isFormatted()) {
            int next = screen.incrementAddress(cursor);
            if (screen.getCell(next).isFieldAttribute()) {
                // At field end: auto-skip if the next field has the skip attribute
                byte nextFA = screen.getCell(next).fa;
                if (autoSkipEnabled && DS3270Constants.faIsSkip(nextFA & 0xFF)) {
                    int skipTo = screen.findNextUnprotected(next);
                    screen.setCursorAddress(skipTo);
                } else {
                    // Advance past field attributes to next data cell
                    int safety = 0;
                    while (screen.getCell(next).isFieldAttribute() && next != cursor
                            && safety < total) {
                        next = screen.incrementAddress(next);
                        safety++;
                    }
                    screen.setCursorAddress(next);
                }
            } else {
                screen.setCursorAddress(next);
            }
        } else {
            screen.setCursorAddress((cursor + 1) % total);
        }

        // DOC mode: check if cursor has crossed entry assist end boundary
        if (screen != null && screen.isEntryAssistDOCmode()
                && !screen.isEntryAssistWordWrap() && !isNvtMode()) {
            int col = cursor % screen.getCols();
            int endCol = screen.getEntryAssistEndColumn();
            if (col >= endCol) {
                // Advance to start column of next line (or next unprotected field)
                int nextLine = (cursor / screen.getCols() + 1) % screen.getRows();
                int nextAddr = (nextLine * screen.getCols()) + screen.getEntryAssistStartColumn();
                if (screen.isFormatted()) {
                    nextAddr = screen.findNextUnprotected(nextAddr - 1);
                }
                screen.setCursorAddress(nextAddr);
            }
        }

        // Margin bell: sound bell when cursor reaches the configured column
        if (bellEnabled && screen != null) {
            int currentCol = screen.getCursorCol();
            if (currentCol == bellColumn && bellListener != null) {
                bellListener.onBell();
            }
        }

        screen.markAllChanged();
        screen.updateDisplaySnapshot();

        // If the last position of a field with the auto-enter validation flag
        // was filled, trigger Enter.
        if (lastCharTyped && lastModifiedFA != null
                && (lastModifiedFA.vl & 0x04) != 0) {
            sendAid(0x7D);
        }
    }

    /**
     * Processes a typed character (alias for {@link #typeCharacter(char)}).
     *
     * @param c the character
     */
    public void processChar(char c) {
        typeCharacter(c);
    }

    /**
     * Processes a character at the specified address with explicit insert mode.
     * If address >= 0, moves cursor to that position first; the given insert
     * mode applies to this operation only and the previous mode is restored.
     *
     * @param c the character to process
     * @param address the cursor address, or -1 to use the current cursor
     * @param insert the insert mode for this operation
     */
    public void processChar(char c, int address, boolean insert) {
        if (address >= 0) {
            screen.setCursorAddress(address);
        }
        boolean saved = insertMode;
        insertMode = insert;
        try {
            typeCharacter(c);
        } finally {
            insertMode = saved;
        }
    }

    /**
     * Checks whether the specified line is fully protected.
     * A line is considered protected if every cell is either inside a
     * protected field or is itself a field attribute byte.
     *
     * @param row the row index (0-based)
     * @return true if the entire line is protected
     */
    public boolean isLineProtected(int row) {
        if (screen == null || !screen.isFormatted()) return false;
        int cols = screen.getCols();
        int rows = screen.getRows();
        if (row < 0 || row >= rows) return false;
        int startAddr = row * cols;
        int endAddr = startAddr + cols - 1;
        for (int addr = startAddr; addr <= endAddr; addr++) {
            ExtendedAttribute cell = screen.getCell(addr);
            if (!cell.isFieldAttribute()) {
                byte fa = screen.getFieldAttributeAt(addr);
                if (!DS3270Constants.faIsProtected(fa & 0xFF)) return false;
            }
        }
        return true;
    }

    /** Whether paste should break at word boundaries. */
    private boolean pasteWordBreak = true;

    /** Returns whether word-break paste mode is active. */
    public boolean isPasteWordBreak() { return pasteWordBreak; }

    /** Enables or disables word-break paste mode. */
    public void setPasteWordBreak(boolean enabled) { this.pasteWordBreak = enabled; }

    /**
     * Pastes text at the cursor position using the configured block-paste
     * and word-break settings.
     *
     * @param text the text to paste
     * @param honorControls true to act on tab and newline characters
     * @param stopOnProtected true to stop when a protected area is reached
     * @return the number of characters painted
     */
    public int pasteText(String text, boolean honorControls, boolean stopOnProtected) {
        return pasteText(text, honorControls, stopOnProtected, blockPaste, pasteWordBreak);
    }

    /**
     * Pastes text at the cursor position using the configured word-break setting.
     *
     * @param text the text to paste
     * @param honorControls true to act on tab and newline characters
     * @param stopOnProtected true to stop when a protected area is reached
     * @param wordWrap true to keep the starting column when moving to the next line
     * @return the number of characters painted
     */
    public int pasteText(String text, boolean honorControls, boolean stopOnProtected, boolean wordWrap) {
        return pasteText(text, honorControls, stopOnProtected, wordWrap, pasteWordBreak);
    }

    /**
     * Pastes text at the cursor position. Characters are typed through
     * {@link #typeCharacter(char)}; tabs move to the next unprotected field and
     * line breaks move to the next line.
     *
     * @param text the text to paste
     * @param honorControls true to act on tab and newline characters
     * @param stopOnProtected true to stop when a protected area is reached
     * @param wordWrap true to keep the starting column when moving to the next line
     * @param wordBreak true to move words that do not fit into the next field
     * @return the number of characters painted
     */
    public int pasteText(String text, boolean honorControls, boolean stopOnProtected,
                         boolean wordWrap, boolean wordBreak) {
        if (text == null || text.isEmpty()) return 0;
        if (screen == null) return 0;
        if (keyboardLocked) return 0;

        // NVT mode: send text directly over the wire
        if (isNvtMode()) {
            try {
                fsm.sendNVTString(text);
                return text.length();
            } catch (IOException e) {
                log.warning("Failed to send NVT paste: " + e.getMessage());
                return 0;
            }
        }

        int painted = 0;
        int idx = 0;
        int len = text.length();
        // Remember the column on the current row (used by wordWrap)
        int wrapCol = screen.getCursorCol();

        while (idx < len) {
            if (keyboardLocked) break;
            char ch = text.charAt(idx);

            // Carriage return / newline
            if (ch == '\r' || ch == '\n') {
                if (ch == '\r' && idx + 1 < len && text.charAt(idx + 1) == '\n') {
                    idx++; // Treat CRLF as a single line break
                }
                if (wordWrap) {
                    // Move cursor to the next row at the recorded column
                    int nextRow = (screen.getCursorRow() + 1) % screen.getRows();
                    if (stopOnProtected && isLineProtected(nextRow)) break;
                    int cols = screen.getCols();
                    int rows = screen.getRows();
                    int targetAddr = (nextRow * cols) + wrapCol;
                    if (screen.isFormatted()) {
                        int total = rows * cols;
                        if (screen.getCell(targetAddr).isFieldAttribute())
                            targetAddr = (targetAddr + 1) % total;
                        byte fa = screen.getFieldAttributeAt(targetAddr);
                        if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                            if (stopOnProtected) break;
                            targetAddr = screen.findNextUnprotected(
                                    targetAddr == 0 ? total - 1 : targetAddr - 1);
                        }
                    }
                    screen.setCursorAddress(targetAddr);
                    screen.markAllChanged();
                    screen.updateDisplaySnapshot();
                } else if (honorControls) {
                    int nextRow = (screen.getCursorRow() + 1) % screen.getRows();
                    if (stopOnProtected && isLineProtected(nextRow)) break;
                    newline();
                }
                idx++;
                continue;
            }

            // Tab - move to next unprotected field
            if (ch == '\t') {
                if (honorControls) {
                    tab();
                    if (stopOnProtected && screen.isFormatted()) {
                        int addr = screen.getCursorAddress();
                        byte fa = screen.getFieldAttributeAt(addr);
                        if (DS3270Constants.faIsProtected(fa & 0xFF)) break;
                    }
                }
                idx++;
                continue;
            }

            // Other control characters are skipped
            if (ch < 0x20 || ch == 0x7F) {
                idx++;
                continue;
            }

            if (screen.isFormatted()) {
                int addr = screen.getCursorAddress();
                int total = screen.getRows() * screen.getCols();
                // If cursor is on a field attribute, skip to the first editable cell
                if (screen.getCell(addr).isFieldAttribute())
                    addr = (addr + 1) % total;
                byte fa = screen.getFieldAttributeAt(addr);
                if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                    if (stopOnProtected) break;
                    tab();
                    addr = screen.getCursorAddress();
                    fa = screen.getFieldAttributeAt(addr);
                    if (DS3270Constants.faIsProtected(fa & 0xFF)) break;
                }

                if (wordBreak) {
                    // Word-break paste: check if the word fits in the remaining field
                    int fieldLen = screen.getFieldRemainingLength(addr);
                    int faAddr = screen.findFieldAttribute(addr);
                    int dataStart = (faAddr >= 0) ? ((faAddr + 1) % total) : 0;

                    if (ch == ' ') {
                        // Space at end of field: tab to next field
                        if (fieldLen <= 0) {
                            tab();
                            idx++;
                            continue;
                        }
                        // Space at start of field following a word: skip it
                        if (addr == dataStart && idx > 0
                                && !Character.isWhitespace(text.charAt(idx - 1))) {
                            idx++;
                            continue;
                        }
                    } else {
                        boolean prevSpace = (idx == 0 || Character.isWhitespace(text.charAt(idx - 1)));
                        if (prevSpace) {
                            int wordLen = 0;
                            int j = idx;
                            while (j < len) {
                                char c = text.charAt(j);
                                if (Character.isWhitespace(c) || c == '\t'
                                        || c == '\r' || c == '\n') break;
                                wordLen++;
                                j++;
                            }
                            if (wordLen > fieldLen && addr != dataStart) {
                                if (stopOnProtected) {
                                    int row = screen.getCursorRow();
                                    if (isLineProtected(row)) break;
                                }
                                tab();
                                int faAddr2 = screen.getCursorAddress();
                                if (screen.getCell(faAddr2).isFieldAttribute())
                                    faAddr2 = (faAddr2 + 1) % total;
                                byte fa2 = screen.getFieldAttributeAt(faAddr2);
                                if (DS3270Constants.faIsProtected(fa2 & 0xFF)) break;
                            }
                        }
                    }
                }
            }

            // Paint the character using the normal typing machinery
            typeCharacter(ch);
            painted++;

            // Stop when the cursor has landed in a protected area and more
            // printable text follows.
            if (stopOnProtected && screen.isFormatted() && !keyboardLocked) {
                int afterAddr = screen.getCursorAddress();
                ExtendedAttribute afterCell = screen.getCell(afterAddr);
                if (afterCell.isFieldAttribute()) {
                    byte fa = afterCell.fa;
                    if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                        if (idx + 1 < len) {
                            char nextCh = text.charAt(idx + 1);
                            if (nextCh != '\t' && nextCh != '\r' && nextCh != '\n') {
                                break;
                            }
                        }
                    }
                } else {
                    byte fa = screen.getFieldAttributeAt(afterAddr);
                    if (DS3270Constants.faIsProtected(fa & 0xFF)) {
                        if (idx + 1 < len) {
                            char nextCh = text.charAt(idx + 1);
                            if (nextCh != '\t' && nextCh != '\r' && nextCh != '\n') {
                                break;
                            }
                        }
                    }
                }
            }

            idx++;
        }

        screen.markAllChanged();
        screen.updateDisplaySnapshot();
        return painted;
    }

    /**
     * Builds the Read Modified inbound data for the last AID
     * (or NO_AID if none).
     *
     * @return the inbound data bytes
     */
    public byte[] buildReadModifiedInboundData() {
        return buildReadModifiedInboundData(lastAid != 0 ? lastAid : 0x60, false);
    }

    /**
     * Builds the Read Modified inbound data for the given AID.
     *
     * @param aid the AID byte
     * @return the inbound data bytes
     */
    public byte[] buildReadModifiedInboundData(int aid) {
        return buildReadModifiedInboundData(aid, false);
    }

    /**
     * Builds the inbound data for a Read Modified: AID byte, cursor address
     * and the contents of the modified fields.
     * <p>
     * For PA1/PA2/PA3/CLEAR only the AID and cursor address are returned.
     * For the selector pen attention AID (0x7E) only the field addresses are
     * returned. In character reply mode, Set Attribute orders are emitted when
     * the character attributes change within a field.
     *
     * @param aid the AID byte
     * @param allFields true to include all fields, not only modified ones
     * @return the inbound data bytes
     */
    public byte[] buildReadModifiedInboundData(int aid, boolean allFields) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // AID byte
        baos.write(aid & 0xFF);

        // Cursor address
        byte[] cursorAddr = DS3270Constants.encodeAddress(
                screen.getCursorAddress(), screen.getRows(), screen.getCols());
        baos.write(cursorAddr[0] & 0xFF);
        baos.write(cursorAddr[1] & 0xFF);

        // PA1/PA2/PA3/CLEAR: no field data
        if (aid == 0x6C || aid == 0x6E || aid == 0x6B || aid == 0x6D) {
            return baos.toByteArray();
        }

        // Selector pen attention: field addresses only
        if (aid == 0x7E) {
            if (screen.isFormatted()) {
                int total = screen.getRows() * screen.getCols();
                for (int i = 0; i < total; i++) {
                    ExtendedAttribute cell = screen.getCell(i);
                    if (!cell.isFieldAttribute()) continue;
                    if (!allFields && !DS3270Constants.faIsModified(cell.fa & 0xFF)) continue;
                    int start = (i + 1) % total;
                    baos.write(0x11); // SBA
                    byte[] sba = DS3270Constants.encodeAddress(start, screen.getRows(), screen.getCols());
                    baos.write(sba[0] & 0xFF);
                    baos.write(sba[1] & 0xFF);
                }
            }
            return baos.toByteArray();
        }

        // Character reply mode: include character attributes
        byte replyMode = screen.getReplyMode();
        boolean te = (replyMode == 2);

        if (screen.isFormatted()) {
            int total = screen.getRows() * screen.getCols();
            for (int i = 0; i < total; i++) {
                ExtendedAttribute cell = screen.getCell(i);
                if (!cell.isFieldAttribute()) continue;
                if (!allFields && !DS3270Constants.faIsModified(cell.fa & 0xFF)) continue;

                int start = (i + 1) % total;
                baos.write(0x11); // SBA
                byte[] sba = DS3270Constants.encodeAddress(start, screen.getRows(), screen.getCols());
                baos.write(sba[0] & 0xFF);
                baos.write(sba[1] & 0xFF);

                // Attribute state is tracked per field
                byte lastFg = 0;
                byte lastBg = 0;
                byte lastGr = 0;
                byte lastCs = 0;
                int j = start;
                do {
                    if (screen.getCell(j).isFieldAttribute()) break;
                    ExtendedAttribute cc = screen.getCell(j);
                    int ecCC = cc.ec & 0xFF;
                    if (ecCC != 0) {
                        if (te) {
                            if (cc.fg != lastFg) {
                                baos.write(0x28);
                                baos.write(0x42);
                                baos.write(cc.fg & 0xFF);
                                lastFg = cc.fg;
                            }
                            if (cc.bg != lastBg) {
                                baos.write(0x28);
                                baos.write(0x45);
                                baos.write(cc.bg & 0xFF);
                                lastBg = cc.bg;
                            }
                            if (cc.gr != lastGr) {
                                baos.write(0x28);
                                baos.write(0x41);
                                int grByte = 0xF0;
                                if ((cc.gr & 0x01) != 0) grByte = 0xF1;
                                else if ((cc.gr & 0x02) != 0) grByte = 0xF2;
                                else if ((cc.gr & 0x04) != 0) grByte = 0xF4;
                                else if ((cc.gr & 0x08) != 0) grByte = 0xF8;
                                baos.write(grByte);
                                lastGr = cc.gr;
                            }
                            if (cc.cs != lastCs) {
                                baos.write(0x28);
                                baos.write(0x43);
                                baos.write(hostCharset(cc.cs));
                                lastCs = cc.cs;
                            }
                        } else if (isAlternateCharset(cc.cs)) {
                            baos.write(0x08); // GE
                        }
                        baos.write(ecCC);
                    }
                    j = (j + 1) % total;
                } while (j != start);
            }
        } else {
            // Unformatted: write all non-null chars
            int total = screen.getRows() * screen.getCols();
            for (int i = 0; i < total; i++) {
                int ec = screen.getCell(i).ec & 0xFF;
                if (ec != 0) baos.write(ec);
            }
        }

        return baos.toByteArray();
    }

    /** True for a cell of the APL (alternate) character set, which the host reads after a GE. */
    private static boolean isAlternateCharset(byte cs) {
        return cs == ExtendedAttribute.CS_APL || cs == ExtendedAttribute.CS_GE;
    }

    /**
     * The host's character set value for a cell's set: the screen keeps its own codes for APL
     * and DBCS; programmed symbol sets keep their identifier.
     */
    private static int hostCharset(byte cs) {
        if (isAlternateCharset(cs)) {
            return 0xF1;
        }
        return cs == ExtendedAttribute.CS_DBCS ? 0xF8 : cs & 0xFF;
    }

    /**
     * Builds the inbound data for a Read Buffer command using the last AID
     * (or NO_AID if none).
     *
     * @return the inbound data bytes
     */
    public byte[] buildReadBufferInboundData() {
        return buildReadBufferInboundData(lastAid != 0 ? lastAid : 0x60);
    }

    /**
     * Builds the inbound data for a Read Buffer command: AID byte, cursor
     * address and every buffer position. Field attributes are sent as
     * Start Field orders, or as Start Field Extended orders in the extended
     * reply modes.
     *
     * @param aid the AID byte
     * @return the inbound data bytes
     */
    public byte[] buildReadBufferInboundData(int aid) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(aid & 0xFF);
        byte[] ca = DS3270Constants.encodeAddress(
                screen.getCursorAddress(), screen.getRows(), screen.getCols());
        baos.write(ca[0] & 0xFF);
        baos.write(ca[1] & 0xFF);

        int totalBuf = screen.getRows() * screen.getCols();
        byte replyMode = screen.getReplyMode();
        if (replyMode != 1 && replyMode != 2) {
            // Field reply mode: SF + attribute, data as-is
            for (int bi = 0; bi < totalBuf; bi++) {
                ExtendedAttribute cell = screen.getCell(bi);
                if (cell.isFieldAttribute()) {
                    baos.write(0x1D); // SF
                    baos.write(cell.fa & 0xFF);
                } else {
                    if (isAlternateCharset(cell.cs)) {
                        baos.write(0x08); // GE
                    }
                    baos.write(cell.ec & 0xFF);
                }
            }
        } else {
            byte lastFg = 0;
            byte lastBg = 0;
            byte lastGr = 0;
            byte lastCs = 0;
            for (int bi = 0; bi < totalBuf; bi++) {
                ExtendedAttribute cell = screen.getCell(bi);
                if (cell.isFieldAttribute()) {
                    // SFE + pair count + attribute pairs
                    int saCount = 1; // the FA pair
                    if (cell.fg != 0) saCount += 1;
                    if (cell.bg != 0) saCount += 1;
                    if (cell.gr != 0) saCount += 1;
                    if (cell.cs != 0) saCount += 1;
                    if (cell.ol != 0) saCount += 1;
                    baos.write(0x29);   // SFE order
                    baos.write(saCount);
                    baos.write(0xC0);   // 3270 field attribute type
                    baos.write(cell.fa & 0xFF);
                    if (cell.fg != 0) { baos.write(0x42); baos.write(cell.fg & 0xFF); }
                    if (cell.bg != 0) { baos.write(0x45); baos.write(cell.bg & 0xFF); }
                    if (cell.gr != 0) {
                        baos.write(0x41);
                        int grByte = 0xF0;
                        if ((cell.gr & 0x01) != 0) grByte = 0xF1;
                        else if ((cell.gr & 0x02) != 0) grByte = 0xF2;
                        else if ((cell.gr & 0x04) != 0) grByte = 0xF4;
                        else if ((cell.gr & 0x08) != 0) grByte = 0xF8;
                        baos.write(grByte);
                    }
                    if (cell.cs != 0) { baos.write(0x43); baos.write(hostCharset(cell.cs)); }
                    if (cell.ol != 0) { baos.write(0xC2); baos.write(cell.ol & 0xFF); }
                    continue;
                }
                // Character reply mode: SA orders on attribute changes
                if (replyMode == 2) {
                    if (cell.fg != lastFg) {
                        baos.write(0x28); baos.write(0x42); baos.write(cell.fg & 0xFF);
                        lastFg = cell.fg;
                    }
                    if (cell.bg != lastBg) {
                        baos.write(0x28); baos.write(0x45); baos.write(cell.bg & 0xFF);
                        lastBg = cell.bg;
                    }
                    if (cell.gr != lastGr) {
                        baos.write(0x28);
                        baos.write(0x41);
                        int grByte = 0xF0;
                        if ((cell.gr & 0x01) != 0) grByte = 0xF1;
                        else if ((cell.gr & 0x02) != 0) grByte = 0xF2;
                        else if ((cell.gr & 0x04) != 0) grByte = 0xF4;
                        else if ((cell.gr & 0x08) != 0) grByte = 0xF8;
                        baos.write(grByte);
                        lastGr = cell.gr;
                    }
                    if (cell.cs != lastCs) {
                        baos.write(0x28); baos.write(0x43); baos.write(hostCharset(cell.cs));
                        lastCs = cell.cs;
                    }
                } else if (isAlternateCharset(cell.cs)) {
                    baos.write(0x08); // GE
                }
                baos.write(cell.ec & 0xFF);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Sends an AID key (Enter, PF keys, PA keys, Clear).
     *
     * @param aid the AID code
     */
    public void sendAid(int aid) {
        sendAid(aid, -1);
    }

    /**
     * Sends an AID key using the given cursor address.
     * <ul>
     *   <li>SYSREQ with TN3270E negotiated is passed to the telnet layer.</li>
     *   <li>CLEAR clears the screen and graphics and sends only the AID byte.</li>
     *   <li>Other AIDs are dropped if the keyboard is locked or input is inhibited;
     *       otherwise fields are validated and the Read Modified data is sent.</li>
     * </ul>
     *
     * @param aid the AID code
     * @param insAddr the cursor address, or -1 to use the current cursor
     */
    public void sendAid(int aid, int insAddr) {
        if (insAddr >= 0 && screen != null) {
            screen.setCursorAddress(insAddr);
        }

        log.fine("sendAid called: 0x" + Integer.toHexString(aid) + " locked=" + keyboardLocked);

        // TN3270E SysReq is handled by the telnet layer
        if (aid == 0xF0 && fsm != null && fsm.isTn3270eNegotiated()) {
            fsm.handleSysReq();
            return;
        }

        // CLEAR key: clear the screen and graphics, lock the keyboard
        if (aid == 0x6D) {
            if (insertOffOnAid && insertMode) setInsertMode(false);
            screen.clear();
            screen.markAllChanged();
            if (graphicsPlane != null) {
                graphicsPlane.clear();
            }
            lastAid = aid;
            setKeyboardLocked(true);
            if (oia != null) {
                oia.setInputInhibited(1);
            }
            sendAidResponse(new byte[]{(byte) aid});
            return;
        }

        if (keyboardLocked || (oia != null && oia.getInputInhibited() != 0)) {
            log.fine("Keyboard locked or OIA inhibited, dropping AID 0x"
                    + Integer.toHexString(aid));
            return;
        }

        // Validate mandatory-entry and mandatory-fill fields
        if (aid != 0x6D && aid != 0x6C && aid != 0x6E && aid != 0x6B
                && aid != 0xF0 && aid != 0x7E) {
            if (!validateInput()) {
                log.fine("Input validation failed for AID 0x" + Integer.toHexString(aid));
                return;
            }
        }

        if (insertOffOnAid && insertMode) {
            setInsertMode(false);
        }

        lastAid = aid;
        setKeyboardLocked(true);
        if (oia != null) {
            oia.setInputInhibited(1);
        }

        // SSCP-LU session: send the text of the cursor row as plain data
        if (fsm != null && fsm.getConnectionState() != null
                && fsm.getConnectionState().isSscp()) {
            int cols = screen.getCols();
            int cursorAddr = screen.getCursorAddress();
            int cursorRow = cursorAddr / cols;
            int firstCol = cursorRow * cols;
            int lastCol = firstCol + cols - 1;
            // Find last non-blank column in the line
            int lastNonNull = firstCol - 1;
            for (int col = lastCol; col >= firstCol; col--) {
                int ec = screen.getCell(col).ec & 0xFF;
                if (ec != 0 && ec != 0x40) {
                    lastNonNull = col;
                    break;
                }
            }
            ByteArrayOutputStream luData = new ByteArrayOutputStream();
            for (int col = firstCol; col <= lastNonNull; col++) {
                int ec = screen.getCell(col).ec & 0xFF;
                luData.write(ec != 0 ? ec : 0x40); // Replace nulls with space
            }
            fsm.sendSscpLuData(luData.toByteArray());
            // Advance cursor to the first position of the next line
            int nextRowStart = ((cursorRow + 1) % screen.getRows()) * cols;
            screen.setCursorAddress(nextRowStart);
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            setKeyboardLocked(false);
            return;
        }

        // Graphic cursor active: prepend the graphic input structured field
        if (gocaDecoder != null && gocaDecoder.isGraphicsCursorActive()) {
            int gx = gocaDecoder.getGraphicCursorX();
            int gy = gocaDecoder.getGraphicCursorY();
            int cols = screen != null && screen.getCols() > 0 ? screen.getCols() : 80;
            int rows = screen != null && screen.getRows() > 0 ? screen.getRows() : 24;
            int cursorAddr = screen != null ? screen.getCursorAddress() : 0;
            int row = cursorAddr / cols;
            int col = cursorAddr % cols;
            byte[] graphicInput = GraphicInputBuilder
                    .buildGraphicInput(gx, gy, row, col, aid, false, false, false);
            {
                StringBuilder hexDump = new StringBuilder();
                for (byte b : graphicInput) hexDump.append(String.format("%02X ", b & 0xFF));
                log.info(String.format(
                    "sendAid (graphic): goca=(%d, %d) row=%d col=%d cursorAddr=%d aid=0x%02X SF_HEX=[%s]",
                    gx, gy, row, col, cursorAddr, aid, hexDump.toString().trim()));
            }
            ByteArrayOutputStream sfData = new ByteArrayOutputStream();
            sfData.write(0x88);
            try {
                sfData.write(graphicInput);
                // Append Read Modified inbound data so the host sees field changes
                sfData.write(buildReadModifiedInboundData(aid, false));
            } catch (IOException e) {
                // Not thrown by ByteArrayOutputStream
            }
            sendAidResponse(sfData.toByteArray());
            return;
        }

        sendAidResponse(buildReadModifiedInboundData(aid, false));
    }

    /**
     * Sends pre-built AID response data to the host: as SSCP-LU data in an
     * SSCP session, as 3270 data when connected, otherwise through the
     * output sender.
     *
     * @param data the response data
     */
    protected void sendAidResponse(byte[] data) {
        if (fsm != null && fsm.getConnectionState() != null
                && fsm.getConnectionState().isSscp()) {
            fsm.sendSscpLuData(data);
        } else if (fsm != null && fsm.getConnectionState() != null
                && fsm.getConnectionState().isConnected()) {
            fsm.send3270Data(data);
        } else if (outputSender != null) {
            outputSender.send3270Data(data);
        }
    }

    /**
     * Sends a mouse AID to the host. If a graphic cursor is active or the
     * graphics plane has content, the graphic cursor position is sent with
     * the AID; otherwise only the Read Modified data is sent.
     *
     * @param aid the AID byte
     * @param button the mouse button
     * @param shiftHeld whether shift is held
     * @param ctrlHeld whether ctrl is held
     */
    public void sendGraphicMouseAid(int aid, int button, boolean shiftHeld, boolean ctrlHeld) {
        boolean graphicEligible = gocaDecoder != null
                && (gocaDecoder.isGraphicsCursorActive()
                    || (gocaDecoder.getGraphicsPlane() != null
                        && gocaDecoder.getGraphicsPlane().hasContent()));
        if (graphicEligible) {
            sendGraphicMouseAid(gocaDecoder.getGraphicCursorX(),
                    gocaDecoder.getGraphicCursorY(), aid, button, shiftHeld, ctrlHeld);
            return;
        }
        // Do not send outside a full 3270 session
        if (fsm != null && fsm.getConnectionState() != null
                && !fsm.getConnectionState().isFullSession()) {
            return;
        }
        if (isKeyboardLocked()) {
            return;
        }
        setKeyboardLocked(true);
        if (oia != null) {
            oia.setInputInhibited(1);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] payload = buildReadModifiedInboundData(aid, false);
        try {
            baos.write(payload);
        } catch (IOException e) {
            // Not thrown by ByteArrayOutputStream
        }
        sendAidResponse(baos.toByteArray());
    }

    /**
     * Sends a mouse AID with a graphic input structured field carrying the
     * given graphics coordinates.
     *
     * @param graphicX the X coordinate in graphics space
     * @param graphicY the Y coordinate in graphics space
     * @param aid the AID byte
     * @param button the mouse button
     * @param shiftHeld whether shift is held
     * @param ctrlHeld whether ctrl is held
     */
    public void sendGraphicMouseAid(int graphicX, int graphicY, int aid, int button, boolean shiftHeld, boolean ctrlHeld) {
        if (fsm != null && fsm.getConnectionState() != null
                && !fsm.getConnectionState().isFullSession()) {
            return;
        }
        if (isKeyboardLocked()) {
            return;
        }
        setKeyboardLocked(true);
        if (oia != null) {
            oia.setInputInhibited(1);
        }

        ByteArrayOutputStream sfData = new ByteArrayOutputStream();

        int cols = screen != null && screen.getCols() > 0 ? screen.getCols() : 80;
        int cursorAddr = screen != null ? screen.getCursorAddress() : 0;
        int row = cursorAddr / cols;
        int col = cursorAddr % cols;
        byte[] graphicInput = GraphicInputBuilder
                .buildGraphicInput(graphicX, graphicY, row, col,
                        button, true,
                        shiftHeld, ctrlHeld);
        {
            StringBuilder hexDump = new StringBuilder();
            for (byte b : graphicInput) hexDump.append(String.format("%02X ", b & 0xFF));
            log.info(String.format(
                "sendGraphicMouseAid: goca=(%d, %d) row=%d col=%d cursorAddr=%d btn=%d shift=%b ctrl=%b SF_HEX=[%s]",
                graphicX, graphicY, row, col, cursorAddr, button, shiftHeld, ctrlHeld, hexDump.toString().trim()));
        }

        sfData.write(0x88);
        try {
            sfData.write(graphicInput);
            // Append Read Modified inbound data so the host sees field changes
            sfData.write(buildReadModifiedInboundData(aid, false));
        } catch (IOException e) {
            // Not thrown by ByteArrayOutputStream
        }
        sendAidResponse(sfData.toByteArray());
    }

    /**
     * Scans the formatted screen for mandatory-entry and mandatory-fill violations.
     * <p>
     * A field fails validation if:
     * <ul>
     *   <li>mandatory-fill (vl bit 1) is set and the field is empty</li>
     *   <li>mandatory-entry (vl bit 0) is set, the field is not completely filled,
     *       and it is modified, mandatory-fill, or has some characters</li>
     * </ul>
     *
     * @return true if all validation passes, false if any field fails
     */
    public boolean validateInput() {
        if (screen == null || !screen.isFormatted()) return true;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return true;
        for (int i = 0; i < total; i++) {
            ExtendedAttribute cell = screen.getCell(i);
            if (!cell.isFieldAttribute()) continue;
            // Skip unvalidated fields
            int vl = cell.vl & 0xFF;
            if (vl == 0) continue;
            // Skip protected fields
            if (DS3270Constants.faIsProtected(cell.fa & 0xFF)) continue;
            // Scan field cells
            int fieldStart = (i + 1) % total;
            int fieldLen = 0;
            int writableCount = 0;
            int firstNullAddr = -1;
            int addr = fieldStart;
            while (addr != i && !screen.getCell(addr).isFieldAttribute()) {
                ExtendedAttribute c = screen.getCell(addr);
                fieldLen++;
                int ec = c.ec & 0xFF;
                char ucs = c.ucs4;
                boolean isSpace = ((ec == 0) || ((ec & 0xFF) == 0x40) || (ucs == 0) || (ucs == ' ')
                        || (ucs == 0x3000));
                if (!isSpace) {
                    writableCount++;
                } else if (firstNullAddr < 0) {
                    firstNullAddr = addr;
                }
                addr = (addr + 1) % total;
            }
            if (fieldLen == 0) continue;
            boolean modified = DS3270Constants.faIsModified(cell.fa & 0xFF);
            boolean fill = (vl & 0x02) != 0; // mandatory-fill
            boolean entry = (vl & 0x01) != 0; // mandatory-entry
            if (fill && writableCount == 0) {
                failValidation(fieldStart);
                return false;
            }
            if (entry && (fill || modified || writableCount > 0) && writableCount < fieldLen) {
                failValidation(firstNullAddr >= 0 ? firstNullAddr : fieldStart);
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the mandatory-entry field at the current cursor position
     * when leaving it. A partially filled field fails.
     *
     * @return true if the current field passes validation, false if inhibited
     */
    public boolean validateCurrentFieldOnExit() {
        if (screen == null || !screen.isFormatted()) return true;
        int cursor = screen.getCursorAddress();
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr < 0) return true; // No field
        ExtendedAttribute faCell = screen.getCell(faAddr);
        int vl = faCell.vl & 0xFF;
        if ((vl & 0x01) == 0) return true; // No mandatory-entry
        if (DS3270Constants.faIsProtected(faCell.fa & 0xFF)) return true; // Protected
        // Scan field cells
        int total = screen.getRows() * screen.getCols();
        int fieldStart = (faAddr + 1) % total;
        int writableCount = 0;
        int firstNullAddr = -1;
        int fieldLen = 0;
        int addr = fieldStart;
        while (addr != faAddr && !screen.getCell(addr).isFieldAttribute()) {
            ExtendedAttribute c = screen.getCell(addr);
            fieldLen++;
            int ec = c.ec & 0xFF;
            char ucs = c.ucs4;
            boolean isSpace = ((ec == 0) || ((ec & 0xFF) == 0x40) || (ucs == 0) || (ucs == ' ')
                    || (ucs == 0x3000));
            if (!isSpace) {
                writableCount++;
            } else if (firstNullAddr < 0) {
                firstNullAddr = addr;
            }
            addr = (addr + 1) % total;
        }
        if (writableCount > 0 && writableCount < fieldLen) {
            failValidation(firstNullAddr >= 0 ? firstNullAddr : cursor);
            return false;
        }
        return true;
    }

    /**
     * Fails field validation: positions the cursor, inhibits input,
     * locks the keyboard and rings the bell.
     *
     * @param address the address to move the cursor to
     */
    private void failValidation(int address) {
        if (address >= 0 && screen != null) {
            screen.setCursorAddress(address);
            screen.updateDisplaySnapshot();
        }
        if (oia != null) {
            oia.setInputInhibited(6);
        }
        setKeyboardLocked(true);
        if (bellListener != null) {
            bellListener.onBell();
        }
    }

    /**
     * Performs a light pen select at the given address.
     * <p>
     * The field must be selectable. Its first character is the designator:
     * <ul>
     *   <li>blank or null: sets MDT and sends selector pen attention (0x7E),
     *       unless the field is protected</li>
     *   <li>'&amp;': sets MDT and sends Enter</li>
     *   <li>'?': changes to '&gt;' and sets MDT</li>
     *   <li>'&gt;': changes to '?' and clears MDT</li>
     * </ul>
     *
     * @param address the cell address
     * @return true if the select was performed
     */
    public boolean lightPenSelect(int address) {
        if (screen == null || !screen.isFormatted()) return false;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return false;
        address = ((address % total) + total) % total;

        int faAddr = screen.findFieldAttribute(address);
        if (faAddr < 0) return false;

        ExtendedAttribute faCell = screen.getCell(faAddr);
        int fa = faCell.fa & 0xFF;

        if (!DS3270Constants.faIsSelectable(fa) || DS3270Constants.faIsZero(fa)) return false;

        // The designator character is the first cell of the field
        int sel = (faAddr + 1) % total;
        ExtendedAttribute selCell = screen.getCell(sel);
        int selEbc = selCell.ec & 0xFF;
        char selUcs = selCell.ucs4;

        screen.setCursorAddress(address);

        boolean blank = (selEbc == 0) || (selEbc == 0x40) || (selUcs == ' ') || (selUcs == 0) || (selUcs == 0x3000);

        if (blank) {
            if (DS3270Constants.faIsProtected(fa)) return false;
            faCell.fa |= 0x01;
            sendAid(0x7E);
            return true;
        }

        if (selEbc == 0x50 || selUcs == '&' || selUcs == '\uFF06') {
            faCell.fa |= 0x01;
            sendAid(0x7D);
            return true;
        }

        if (selEbc == 0x6F || selUcs == '?' || selUcs == '\uFF1F') {
            // '?' -> '>', set MDT
            selCell.ec = 0x6E;
            selCell.ucs4 = '>';
            faCell.fa |= 0x01;
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return true;
        }

        if (selEbc == 0x6E || selUcs == '>' || selUcs == '\uFF1E') {
            // '>' -> '?', clear MDT
            selCell.ec = 0x6F;
            selCell.ucs4 = '?';
            faCell.fa &= ~0x01;
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return true;
        }

        return false;
    }

    /**
     * Performs a light pen select at the current cursor position.
     *
     * @return true if the select was performed
     */
    public boolean cursorSelect() {
        if (screen == null) return false;
        return lightPenSelect(screen.getCursorAddress());
    }

    /**
     * Moves the cursor up one row (wrapping to the bottom).
     */
    public void cursorUp() {
        int addr = screen.getCursorAddress() - screen.getCols();
        if (addr < 0) addr += screen.getRows() * screen.getCols();
        screen.setCursorAddress(addr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor down one row (wrapping to the top).
     */
    public void cursorDown() {
        int addr = screen.getCursorAddress() + screen.getCols();
        if (addr >= screen.getRows() * screen.getCols()) {
            addr -= screen.getRows() * screen.getCols();
        }
        screen.setCursorAddress(addr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor left one position.
     */
    public void cursorLeft() {
        int addr = screen.getCursorAddress();
        int newAddr = screen.decrementAddress(addr);
        screen.setCursorAddress(newAddr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor right one position.
     */
    public void cursorRight() {
        int addr = screen.getCursorAddress();
        int newAddr = screen.incrementAddress(addr);
        screen.setCursorAddress(newAddr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor to the first unprotected field.
     */
    public void cursorHome() {
        if (screen.isFormatted()) {
            int addr = screen.findNextUnprotected(0);
            screen.setCursorAddress(addr);
        } else {
            screen.setCursorAddress(0);
        }
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor to the next unprotected field (Tab).
     * In DOC mode, advances to the next word-entry position instead.
     */
    public void tab() {
        if (screen != null && screen.isEntryAssistDOCmode()) {
            screen.processWordTab(true);
            return;
        }
        // Validate the field being exited
        if (!validateCurrentFieldOnExit()) return;
        int addr = screen.findNextUnprotected(screen.getCursorAddress());
        screen.setCursorAddress(addr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Returns the last AID byte sent.
     *
     * @return the last AID byte
     */
    public int getLastAid() {
        return lastAid;
    }

    /**
     * Sets the last AID byte.
     *
     * @param aid the AID byte
     */
    public void setLastAid(int aid) {
        this.lastAid = aid;
    }

    /**
     * Moves the cursor to the specified address.
     *
     * @param addr the target address
     */
    public void setCursorAddress(int addr) {
        screen.setCursorAddress(addr);
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor to the previous unprotected field (Backtab).
     * In DOC mode, moves to the previous word-entry position instead.
     */
    public void backTab() {
        // DOC mode: delegate to word-entry logic
        if (screen != null && screen.isEntryAssistDOCmode()) {
            screen.processWordTab(false);
            return;
        }
        if (!screen.isFormatted()) return;
        // Validate the field being exited
        if (!validateCurrentFieldOnExit()) return;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        int addr = ((screen.getCursorAddress() % total) + total) % total;
        int original = screen.decrementAddress(addr);
        addr = original;
        int safety = 0;
        do {
            addr = screen.decrementAddress(addr);
            if (screen.getCell(addr).isFieldAttribute()
                    && !DS3270Constants.faIsProtected(screen.getCell(addr).fa & 0xFF)) {
                screen.setCursorAddress(screen.incrementAddress(addr));
                screen.updateDisplaySnapshot();
                return;
            }
            safety++;
        } while (addr != original && safety < total);
    }

    /**
     * Erases from the cursor to the end of the field.
     * In unformatted mode, clears all cells from the cursor to the end of the screen.
     * In formatted mode, clears up to the next field attribute and sets the MDT.
     */
    public void eraseEof() {
        if (!screen.isFormatted()) {
            int cursor = screen.getCursorAddress();
            int total = screen.getRows() * screen.getCols();
            for (int i = cursor; i < total; i++) {
                ExtendedAttribute cell = screen.getCell(i);
                cell.ec = 0;
                cell.ucs4 = 0;
            }
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return;
        }
        int cursor = screen.getCursorAddress();
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        cursor = ((cursor % total) + total) % total;
        int addr = cursor;
        // Check if the current field is protected
        byte fa = screen.getFieldAttributeAt(addr);
        int faUnsigned = fa & 0xFF;
        if (DS3270Constants.faIsProtected(faUnsigned)) return;
        // Clear cells from cursor to end of field (stop at next FA)
        int iterations = 0;
        while (iterations < total) {
            if (screen.getCell(addr).isFieldAttribute()) {
                break;
            }
            ExtendedAttribute cell = screen.getCell(addr);
            cell.ec = 0;
            cell.ucs4 = 0;
            addr = screen.incrementAddress(addr);
            iterations++;
        }
        // Set MDT on the field containing the cursor
        int faAddr = screen.findFieldAttribute(screen.getCursorAddress());
        if (faAddr >= 0) {
            ExtendedAttribute faCell = screen.getCell(faAddr);
            faCell.fa = (byte) (faCell.fa | 0x01);
        }
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Deletes the character at the cursor position, unless the field is protected.
     */
    public void deleteChar() {
        int cursor = screen.getCursorAddress();
        if (screen.isFormatted() && DS3270Constants.faIsProtected(screen.getFieldAttributeAt(cursor) & 0xFF)) {
            return;
        }
        screen.deleteChar(cursor);
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Deletes the character to the left of the cursor (Backspace).
     * Does nothing in formatted mode if the previous cell is a field
     * attribute or lies in a protected field.
     */
    public void backspace() {
        int cursor = screen.getCursorAddress();
        int target = screen.decrementAddress(cursor);
        if (screen.isFormatted()) {
            if (screen.getCell(target).isFieldAttribute()) {
                return;
            }
            if (DS3270Constants.faIsProtected(screen.getFieldAttributeAt(target) & 0xFF)) {
                return;
            }
        }
        // On the second cell of a DBCS pair, move to its first cell
        if (screen.getCell(target).db == 2) {
            target = screen.decrementAddress(target);
        }
        screen.setCursorAddress(target);
        deleteChar();
    }

    /**
     * Erases all unprotected fields.
     */
    public void eraseInput() {
        if (keyboardLocked) return;
        screen.eraseAllUnprotected();
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor to the beginning of the next line, or to the next
     * unprotected position on a formatted screen.
     */
    public void newline() {
        if (keyboardLocked) return;
        int cursor = screen.getCursorAddress();
        int cols = screen.getCols();
        int rows = screen.getRows();
        int nextLine = ((cursor / cols) + 1) % rows;
        int nextAddr = (nextLine * cols);
        // An unprotected start of the next line (inside a field of several rows) is kept.
        if (screen.isFormatted() && (screen.getCell(nextAddr).isFieldAttribute() || screen.isProtected(nextAddr))) {
            nextAddr = screen.findNextUnprotected(nextAddr == 0 ? rows * cols - 1 : nextAddr - 1);
        }
        screen.setCursorAddress(nextAddr);
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Places a DUP character (shown as '*') at the cursor, sets the MDT and
     * tabs to the next field.
     */
    public void dup() {
        if (keyboardLocked) return;
        int cursor = screen.getCursorAddress();
        // Cannot dup on a protected field
        int fa = screen.getFieldAttributeAt(cursor) & 0xFF;
        if (DS3270Constants.faIsProtected(fa)) return;
        ExtendedAttribute cell = screen.getCell(cursor);
        cell.ec = 0x1C;
        cell.ucs4 = '*';
        // Mark MDT on the field containing cursor
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr >= 0) {
            ExtendedAttribute faCell = screen.getCell(faAddr);
            faCell.fa = (byte) (faCell.fa | 0x01);
        }
        tab();
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Places a field mark character (shown as ';') at the cursor, sets the MDT
     * and advances to the next non-attribute cell.
     */
    public void fieldMark() {
        if (keyboardLocked) return;
        int cursor = screen.getCursorAddress();
        // Cannot field-mark a protected field
        int fa = screen.getFieldAttributeAt(cursor) & 0xFF;
        if (DS3270Constants.faIsProtected(fa)) return;
        ExtendedAttribute cell = screen.getCell(cursor);
        cell.ec = 0x1E;
        cell.ucs4 = ';';
        // Mark MDT on the field containing cursor
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr >= 0) {
            ExtendedAttribute faCell = screen.getCell(faAddr);
            faCell.fa = (byte) (faCell.fa | 0x01);
        }
        int total = screen.getRows() * screen.getCols();
        int addr = (cursor + 1) % total;
        // Skip over field attribute cells
        while (screen.getCell(addr).isFieldAttribute()) {
            addr = (addr + 1) % total;
        }
        screen.setCursorAddress(addr);
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Sends an Attention to the host if connected.
     */
    public void processAttn() {
        if (insertOffOnAid && insertMode) {
            setInsertMode(false);
        }
        if (fsm != null && fsm.getConnectionState() != null && fsm.getConnectionState().isConnected()) {
            fsm.handleAttn();
        }
    }

    public void attn() {
        processAttn();
    }

    /**
     * Sends a System Request: through the telnet layer with TN3270E, otherwise
     * as a SYSREQ AID followed by a keyboard reset.
     */
    public void processSysReq() {
        if (fsm != null && fsm.isTn3270eNegotiated()) {
            fsm.handleSysReq();
        } else {
            sendAidResponse(buildReadModifiedInboundData(0xF0, false));
            reset();
        }
    }

    public void sysReq() {
        processSysReq();
    }

    /**
     * Resets the keyboard: unlocks it, clears the pending AID and insert mode.
     */
    public void reset() {
        setKeyboardLocked(false);
        lastAid = 0x60;
        insertMode = false;
        if (oia != null) {
            oia.setInputInhibited(0);
        }
    }

    public void processReset() {
        reset();
    }

    /**
     * Moves the cursor to the start of the previous word.
     */
    public void processWordLeft() {
        if (keyboardLocked || screen == null) return;
        if (screen.getRows() * screen.getCols() <= 0) return;
        int cursor = screen.getCursorAddress();
        if (screen.isFormatted()) {
            int faAddr = screen.findFieldAttribute(cursor);
            if (faAddr < 0) return;
            if (DS3270Constants.faIsProtected(screen.getCell(faAddr).fa & 0xFF)) return;
            int fieldStart = screen.incrementAddress(faAddr);
            if (cursor == fieldStart) return;
            int addr = screen.decrementAddress(cursor);
            // Skip blanks before the cursor
            while (addr != faAddr && isWhitespaceOrNull(addr)) {
                addr = screen.decrementAddress(addr);
            }
            if (addr == faAddr) {
                screen.setCursorAddress(fieldStart);
                screen.updateDisplaySnapshot();
                return;
            }
            // Skip to the start of the word
            while (addr != faAddr && !isWhitespaceOrNull(addr)) {
                addr = screen.decrementAddress(addr);
            }
            screen.setCursorAddress(screen.incrementAddress(addr));
        } else {
            int addr = cursor;
            if (addr > 0) addr--;
            while (addr > 0 && isWhitespaceOrNull(addr)) addr--;
            while (addr > 0 && !isWhitespaceOrNull(addr - 1)) addr--;
            screen.setCursorAddress(addr);
        }
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor to the start of the next word.
     */
    public void processWordRight() {
        if (keyboardLocked || screen == null) return;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        int cursor = screen.getCursorAddress();
        if (screen.isFormatted()) {
            int faAddr = screen.findFieldAttribute(cursor);
            if (faAddr < 0) return;
            if (DS3270Constants.faIsProtected(screen.getCell(faAddr).fa & 0xFF)) return;
            int addr = cursor;
            // Skip the rest of the current word, then the blanks after it
            while (!screen.getCell(addr).isFieldAttribute() && !isWhitespaceOrNull(addr)) {
                addr = screen.incrementAddress(addr);
            }
            while (!screen.getCell(addr).isFieldAttribute() && isWhitespaceOrNull(addr)) {
                addr = screen.incrementAddress(addr);
            }
            if (screen.getCell(addr).isFieldAttribute()) {
                addr = screen.findNextUnprotected(addr);
            }
            screen.setCursorAddress(addr);
        } else {
            int addr = cursor;
            while (addr < total && !isWhitespaceOrNull(addr)) addr++;
            while (addr < total && isWhitespaceOrNull(addr)) addr++;
            if (addr >= total) addr = total - 1;
            screen.setCursorAddress(addr);
        }
        screen.updateDisplaySnapshot();
    }

    /**
     * Moves the cursor just past the last non-blank character of the current
     * field (or line, if unformatted).
     */
    public void processFieldEnd() {
        if (keyboardLocked || screen == null) return;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        int cursor = screen.getCursorAddress();
        if (screen.isFormatted()) {
            int faAddr = screen.findFieldAttribute(cursor);
            if (faAddr < 0) return;
            if (DS3270Constants.faIsProtected(screen.getCell(faAddr).fa & 0xFF)) return;
            int fieldStart = screen.incrementAddress(faAddr);
            // Find the last cell of the field
            int fieldEnd = fieldStart;
            int length = 0;
            while (!screen.getCell(screen.incrementAddress(fieldEnd)).isFieldAttribute() && length < total) {
                fieldEnd = screen.incrementAddress(fieldEnd);
                length++;
                if (fieldEnd == fieldStart) break;
            }
            // Find the last non-blank cell
            int addr = fieldEnd;
            int lastChar = -1;
            for (int i = 0; i <= length; i++) {
                ExtendedAttribute cell = screen.getCell(addr);
                if (cell.ec != 0 && (cell.ec & 0xFF) != 0x40 && cell.ucs4 != '\0' && cell.ucs4 != ' ') {
                    lastChar = addr;
                    break;
                }
                if (addr == fieldStart) break;
                addr = screen.decrementAddress(addr);
            }
            if (lastChar < 0) {
                screen.setCursorAddress(fieldStart);
            } else if (lastChar == fieldEnd) {
                screen.setCursorAddress(fieldEnd);
            } else {
                screen.setCursorAddress(screen.incrementAddress(lastChar));
            }
        } else {
            int cols = screen.getCols();
            int lineStart = cursor / cols * cols;
            int lineEnd = lineStart + cols - 1;
            int lastChar = -1;
            for (int addr = lineEnd; addr >= lineStart; addr--) {
                ExtendedAttribute cell = screen.getCell(addr);
                if (cell.ec != 0 && (cell.ec & 0xFF) != 0x40 && cell.ucs4 != '\0' && cell.ucs4 != ' ') {
                    lastChar = addr;
                    break;
                }
            }
            if (lastChar < 0) {
                screen.setCursorAddress(lineStart);
            } else if (lastChar == lineEnd) {
                screen.setCursorAddress(lineEnd);
            } else {
                screen.setCursorAddress(lastChar + 1);
            }
        }
        screen.updateDisplaySnapshot();
    }

    public boolean processLightPen() {
        if (screen == null) return false;
        return lightPenSelect(screen.getCursorAddress());
    }

    public boolean processLightPen(int address) {
        return lightPenSelect(address);
    }

    public void processEnter() {
        sendAid(0x7D);
    }

    /**
     * Sends PF key {@code n} (1-24).
     *
     * @param n the PF key number
     */
    public void processPF(int n) {
        if (n >= 1 && n <= 24) {
            sendAid(pfAid(n));
        }
    }

    /**
     * Sends PA key {@code n} (1-3).
     *
     * @param n the PA key number
     */
    public void processPA(int n) {
        if (n >= 1 && n <= 3) {
            sendAid(paAid(n));
        }
    }

    /** The AID of PF key n (1-24); the codes run in four separate ranges. */
    private static int pfAid(int n) {
        return n <= 9 ? 0xF0 + n : n <= 12 ? 0x70 + n : n <= 21 ? 0xB4 + n : 0x34 + n;
    }

    /** The AID of PA key n (1-3): 6C, 6E, 6B. */
    private static int paAid(int n) {
        return n == 1 ? 0x6C : n == 2 ? 0x6E : 0x6B;
    }

    public void processClear() {
        sendAid(0x6D);
    }

    public void processCursorUp() {
        cursorUp();
    }

    public void processCursorDown() {
        cursorDown();
    }

    public void processCursorLeft() {
        cursorLeft();
    }

    public void processCursorRight() {
        cursorRight();
    }

    public void processTab() {
        tab();
    }

    public void processBackTab() {
        backTab();
    }

    public void processHome() {
        cursorHome();
    }

    public void processNewline() {
        newline();
    }

    public void processDelete() {
        deleteChar();
    }

    public void processBackspace() {
        backspace();
    }

    public void processEraseEOF() {
        eraseEof();
    }

    public void processEraseInput() {
        eraseInput();
    }

    public void processEraseField() {
        eraseField();
    }

    public void processDup() {
        dup();
    }

    public void processFieldMark() {
        fieldMark();
    }

    public void processToggleInsert() {
        setInsertMode(!isInsertMode());
    }

    public boolean processCurSel() {
        return cursorSelect();
    }

    public boolean processCursorSelect() {
        return cursorSelect();
    }

    public boolean processSelFld() {
        return selectField();
    }

    public boolean processDeSelFld() {
        return deselectField();
    }

    /**
     * Moves the cursor to the first position of the current field
     * (or line, if unformatted).
     */
    public void processFieldStart() {
        if (screen == null) return;
        int cursor = screen.getCursorAddress();
        if (screen.isFormatted()) {
            int faAddr = screen.findFieldAttribute(cursor);
            if (faAddr >= 0) {
                int firstPos = screen.incrementAddress(faAddr);
                screen.setCursorAddress(firstPos);
            }
        } else {
            int cols = screen.getCols();
            int row = cursor / cols;
            screen.setCursorAddress(row * cols);
        }
        screen.updateDisplaySnapshot();
    }

    /**
     * Erases the current field content, sets the MDT and moves the cursor to
     * the first position of the field.
     */
    public void eraseField() {
        if (screen == null) return;
        if (!screen.isFormatted()) {
            eraseEof();
            return;
        }
        int cursor = screen.getCursorAddress();
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr < 0) return;
        // Cannot erase a protected field
        if (DS3270Constants.faIsProtected(screen.getCell(faAddr).fa & 0xFF)) return;
        int fieldStart = screen.incrementAddress(faAddr);
        int total = screen.getRows() * screen.getCols();
        // Clear all cells from after the FA to the next FA
        int addr = fieldStart;
        int safety = 0;
        while (!screen.getCell(addr).isFieldAttribute() && safety < total) {
            ExtendedAttribute cell = screen.getCell(addr);
            cell.ec = 0;
            cell.ucs4 = 0;
            addr = screen.incrementAddress(addr);
            safety++;
        }
        // Set MDT on the FA
        screen.getCell(faAddr).fa = (byte) (screen.getCell(faAddr).fa | 0x01);
        screen.setCursorAddress(fieldStart);
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    /**
     * Selects the selectable field in which the cursor resides by changing
     * its '?' designator to '&gt;' and setting the MDT.
     *
     * @return true if the field was selected
     */
    public boolean selectField() {
        if (screen == null || !screen.isFormatted()) return false;
        int cursor = screen.getCursorAddress();
        int total = screen.getRows() * screen.getCols();
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr < 0) return false;
        ExtendedAttribute faCell = screen.getCell(faAddr);
        if (!DS3270Constants.faIsSelectable(faCell.fa & 0xFF)) return false;
        // Check the designator character
        int content1 = (faAddr + 1) % total;
        ExtendedAttribute cell1 = screen.getCell(content1);
        int ebc = cell1.ec & 0xFF;
        char ucs = cell1.ucs4;
        boolean isUnselected = (ebc == 0x6F) || (ucs == '?' || ucs == '\uFF1F');
        if (isUnselected) {
            cell1.ec = (byte) 0x6E;
            cell1.ucs4 = '>';
            faCell.fa |= (byte) 0x01;
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return true;
        }
        return false;
    }

    /**
     * Deselects the selectable field in which the cursor resides by changing
     * its '&gt;' designator to '?' and clearing the MDT.
     *
     * @return true if the field was deselected
     */
    public boolean deselectField() {
        if (screen == null || !screen.isFormatted()) return false;
        int cursor = screen.getCursorAddress();
        int total = screen.getRows() * screen.getCols();
        int faAddr = screen.findFieldAttribute(cursor);
        if (faAddr < 0) return false;
        ExtendedAttribute faCell = screen.getCell(faAddr);
        if (!DS3270Constants.faIsSelectable(faCell.fa & 0xFF)) return false;
        // Check the designator character
        int content1 = (faAddr + 1) % total;
        ExtendedAttribute cell1 = screen.getCell(content1);
        int ebc = cell1.ec & 0xFF;
        char ucs = cell1.ucs4;
        boolean isSelected = (ebc == 0x6E) || (ucs == '>' || ucs == '\uFF1E');
        if (isSelected) {
            cell1.ec = (byte) 0x6F;
            cell1.ucs4 = '?';
            faCell.fa &= (byte) (~0x01);
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return true;
        }
        return false;
    }

    /**
     * Sends an AID key on behalf of file transfer.
     * <p>
     * Clears the keyboard lock and input inhibit before sending and restores
     * the previous lock flag afterward.
     *
     * @param aid the AID byte to send
     */
    public void sendAidForFT(int aid) {
        boolean saveLocked = keyboardLocked;
        keyboardLocked = false;
        int saveInhibited = oia != null ? oia.getInputInhibited() : 0;
        if (oia != null) oia.setInputInhibited(0);
        try {
            sendAid(aid);
        } finally {
            keyboardLocked = saveLocked;
        }
    }

    /**
     * Emulates keyboard input. A newline sends Enter and ends the input.
     *
     * @param text the text to input as if typed by the user
     */
    public void emulateInput(String text) {
        if (text == null) return;
        if (isNvtMode()) {
            try {
                fsm.sendNVTString(text);
            } catch (IOException e) {
                log.warning("Failed to send NVT input: " + e.getMessage());
            }
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                sendAid(0x7D);
                return;
            }
            typeCharacter(c);
        }
    }

    /**
     * Primes the input field at the cursor: moves to the start of the field
     * (or of the next unprotected field), clears it and sets the MDT.
     * On an unformatted screen the whole buffer is cleared.
     *
     * @return the number of cleared cells, -1 if the keyboard is locked,
     *         -3 if no unprotected field is available
     */
    public int kybdPrime() {
        if (keyboardLocked) return -1;
        if (!screen.isFormatted()) {
            int total = screen.getRows() * screen.getCols();
            screen.setCursorAddress(0);
            for (int i = 0; i < total; i++) {
                screen.getCell(i).ec = 0;
                screen.getCell(i).ucs4 = 0;
            }
            screen.markAllChanged();
            screen.updateDisplaySnapshot();
            return total;
        }
        int addr = screen.getCursorAddress();
        byte fa = screen.getFieldAttributeAt(addr);
        if (screen.getCell(addr).isFieldAttribute() || DS3270Constants.faIsProtected(fa & 0xFF)) {
            addr = screen.findNextUnprotected(addr);
            byte nextFa = screen.getFieldAttributeAt(addr);
            if (screen.getCell(addr).isFieldAttribute()
                    || DS3270Constants.faIsProtected(nextFa & 0xFF)) {
                return -3;
            }
        }
        int faAddr = screen.findFieldAttribute(addr);
        int fieldStart = screen.incrementAddress(faAddr);
        screen.setCursorAddress(fieldStart);
        // Clear each cell up to the next FA
        int slot = 0;
        int pos = fieldStart;
        int total = screen.getRows() * screen.getCols();
        int safety = 0;
        while (!screen.getCell(pos).isFieldAttribute() && safety < total) {
            screen.getCell(pos).ec = 0;
            screen.getCell(pos).ucs4 = 0;
            slot++;
            pos = screen.incrementAddress(pos);
            safety++;
            if (pos == fieldStart) break;
        }
        // Set MDT on the FA
        if (faAddr >= 0) {
            ExtendedAttribute faCell = screen.getCell(faAddr);
            faCell.fa = (byte) (faCell.fa | 0x01);
        }
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
        return slot;
    }

    /**
     * Processes a SendKeys string: single characters are typed, bracketed
     * tokens such as {@code [enter]} are executed as mnemonics, and other
     * tokens are typed character by character.
     *
     * @param keys the SendKeys string
     */
    public void sendKeys(String keys) {
        if (keys == null || keys.isEmpty()) return;
        try {
            SendKeyTokenizer tokenizer = new SendKeyTokenizer(keys);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token == null) break;
                if (token.length() == 1) {
                    typeCharacter(token.charAt(0));
                } else if (token.startsWith("[") && token.endsWith("]")) {
                    // Inline mnemonic [key]
                    executeMnemonicToken(token);
                } else {
                    for (int i = 0; i < token.length(); i++) {
                        typeCharacter(token.charAt(i));
                    }
                }
            }
        } catch (ECLErr e) {
            log.warning("Syntax error in sendKeys: " + e.getMessage());
        }
    }

    /**
     * Executes a mnemonic token such as {@code [enter]}, {@code [clear]} or
     * {@code [pf1]}. In NVT mode the key is sent as a character or terminal
     * escape sequence; otherwise it is dispatched to the matching 3270 action.
     *
     * @param token the mnemonic token (with or without square brackets)
     */
    public void executeMnemonicToken(String token) {
        if (token == null || token.isEmpty()) return;
        String key = token.trim().toLowerCase();
        // Strip surrounding brackets if present
        if (key.startsWith("[") && key.endsWith("]") && key.length() >= 2) {
            key = key.substring(1, key.length() - 1).trim();
        }
        // NVT mode: send character-oriented key sequences over the telnet wire
        if (isNvtMode()) {
            try {
                switch (key) {
                    case "enter", "return", "keypadenter" -> fsm.sendNVTString("\r\n");
                    case "clear" -> fsm.sendNVTChar('\f'); // Form Feed
                    case "tab" -> fsm.sendNVTChar('\t');
                    case "backtab", "btab" -> {
                        // CSI Z = Shift+Tab
                        fsm.sendNVTString("\u001B[Z");
                    }
                    case "newline", "nl" -> fsm.sendNVTString("\r\n");
                    case "home" -> fsm.sendNVTString("\u001B[H");
                    case "end", "eof", "fieldend" -> fsm.sendNVTString("\u001B[F");
                    case "up", "curup" -> fsm.sendNVTString("\u001B[A");
                    case "down", "curdown" -> fsm.sendNVTString("\u001B[B");
                    case "left", "curleft" -> fsm.sendNVTString("\u001B[D");
                    case "right", "curright" -> fsm.sendNVTString("\u001B[C");
                    case "pageup", "pgup" -> fsm.sendNVTString("\u001B[5~");
                    case "pagedn", "pagedown", "pgdn" -> fsm.sendNVTString("\u001B[6~");
                    case "delete", "del" -> fsm.sendNVTString("\u001B[3~");
                    case "backspace", "bs" -> fsm.sendNVTChar('\b');
                    case "attn", "break", "telnetbreak" -> fsm.sendNVTChar('\u0003'); // ^C
                    case "sysreq", "escape", "esc" -> fsm.sendNVTChar('\u001B');
                    case "reset" -> setKeyboardLocked(false);
                    case "enterreset" -> {
                        if (keyboardLocked) setKeyboardLocked(false);
                        else fsm.sendNVTString("\r\n");
                    }
                    case "keypad0" -> fsm.sendNVTChar('0');
                    case "keypad1" -> fsm.sendNVTChar('1');
                    case "keypad2" -> fsm.sendNVTChar('2');
                    case "keypad3" -> fsm.sendNVTChar('3');
                    case "keypad4" -> fsm.sendNVTChar('4');
                    case "keypad5" -> fsm.sendNVTChar('5');
                    case "keypad6" -> fsm.sendNVTChar('6');
                    case "keypad7" -> fsm.sendNVTChar('7');
                    case "keypad8" -> fsm.sendNVTChar('8');
                    case "keypad9" -> fsm.sendNVTChar('9');
                    case "keypad." -> fsm.sendNVTChar('.');
                    case "keypad," -> fsm.sendNVTChar(',');
                    case "keypad-" -> fsm.sendNVTChar('-');
                    default -> {
                        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                            fsm.sendNVTChar(key.charAt(0));
                        } else if (key.startsWith("pf") || key.startsWith("f")
                                || key.startsWith("vt-pf") || key.startsWith("spf")) {
                            // Function keys
                            try {
                                String func = key;
                                if (func.startsWith("vt-pf")) func = func.substring(5);
                                else if (func.startsWith("spf")) func = func.substring(3);
                                else if (func.startsWith("pf")) func = func.substring(2);
                                else if (func.startsWith("f")) func = func.substring(1);
                                int fnum = Integer.parseInt(func);
                                sendNvtFunctionKey(fnum);
                            } catch (NumberFormatException ignored) { }
                        }
                    }
                }
            } catch (IOException e) {
                log.warning("Failed to send NVT mnemonic token: " + e.getMessage());
            }
            return;
        }

        // 3270 mode: dispatch to InputProcessor methods
        switch (key) {
            // AID keys
            case "enter", "return" -> sendAid(0x7D);
            case "clear" -> sendAid(0x6D);
            // Navigation keys
            case "tab" -> tab();
            case "backtab", "btab" -> backTab();
            case "newline", "nl" -> newline();
            case "home" -> cursorHome();
            case "up", "curup" -> cursorUp();
            case "down", "curdown" -> cursorDown();
            case "left", "curleft" -> cursorLeft();
            case "right", "curright" -> cursorRight();
            case "pagedn", "pagedown", "pgdn" -> sendAid(0xF8);
            case "pageup", "pgup" -> sendAid(0xF7);
            case "eof", "fieldend", "end" -> processFieldEnd();
            case "bof", "fieldstart" -> processFieldStart();
            // Editing keys
            case "eraseeof", "erase_eof" -> eraseEof();
            case "erasefld", "erasefield", "erase_field" -> eraseField();
            case "erinp", "eraseinp", "eraseinput", "erase_input" -> eraseInput();
            case "dup" -> dup();
            case "fm", "fieldmark" -> fieldMark();
            case "fldext", "fieldexit", "field+", "field-" -> tab();
            // Toggle the graphic cursor: through the decoder, whose flag AIDs read and which
            // attaches or detaches the plane's cursor with it
            case "+cr" -> {
                if (gocaDecoder != null) {
                    if (gocaDecoder.isGraphicsCursorActive()) {
                        gocaDecoder.detachGraphicCursor();
                    } else {
                        gocaDecoder.attachGraphicCursor(gocaDecoder.getGraphicCursorX(),
                                gocaDecoder.getGraphicCursorY());
                    }
                }
            }
            // Control keys
            case "attn", "break", "telnetbreak" -> attn();
            case "sysreq" -> sysReq();
            case "reset" -> reset();
            case "enterreset" -> { if (keyboardLocked) reset(); else sendAid(0x7D); }
            case "insert" -> setInsertMode(!isInsertMode());
            case "delete", "del" -> deleteChar();
            case "backspace", "bs" -> backspace();
            // Word navigation
            case "wordtab", "tabword", "nextword" -> processWordTab(true);
            case "wordbacktab", "backtabword", "previousword" -> processWordTab(false);
            case "wordleft" -> processWordLeft();
            case "wordright" -> processWordRight();
            case "deleteword" -> processDeleteWord();
            // Selection
            case "cursel", "cursorselect", "select" -> cursorSelect();
            case "selfld" -> selectField();
            case "deselfld" -> deselectField();
            case "lightpen" -> processLightPen();
            // Mode toggles
            case "docmode" -> { if (screen != null) { screen.setEntryAssistDOCmode(!screen.isEntryAssistDOCmode()); if (oia != null) oia.notifyOIAChanged(); } }
            case "wordwrap" -> { if (screen != null) { screen.setEntryAssistWordWrap(!screen.isEntryAssistWordWrap()); if (oia != null) oia.notifyOIAChanged(); } }
            case "apl", "aplmode" -> toggleAplKeyboardMode();
            case "altview" -> { if (screen != null) { screen.markAllChanged(); screen.updateDisplaySnapshot(); } }
            case "dspsosi" -> { if (screen != null) { screen.balanceSOSI(); screen.markAllChanged(); screen.updateDisplaySnapshot(); } }
            // Keypad keys
            case "keypad0" -> typeCharacter('0');
            case "keypad1" -> typeCharacter('1');
            case "keypad2" -> typeCharacter('2');
            case "keypad3" -> typeCharacter('3');
            case "keypad4" -> typeCharacter('4');
            case "keypad5" -> typeCharacter('5');
            case "keypad6" -> typeCharacter('6');
            case "keypad7" -> typeCharacter('7');
            case "keypad8" -> typeCharacter('8');
            case "keypad9" -> typeCharacter('9');
            case "keypad." -> typeCharacter('.');
            case "keypad," -> typeCharacter(',');
            case "keypad-" -> typeCharacter('-');
            case "keypadenter" -> sendAid(0x7D);
            default -> {
                // Single digit
                if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                    typeCharacter(key.charAt(0));
                }
                // PF keys (pf1-pf24)
                else if (key.startsWith("pf")) {
                    try {
                        int pfNum = Integer.parseInt(key.substring(2));
                        if (pfNum >= 1 && pfNum <= 24) {
                            sendAid(pfAid(pfNum));
                        }
                    } catch (NumberFormatException ignored) { }
                }
                // PA keys (pa1-pa3)
                else if (key.startsWith("pa")) {
                    try {
                        int paNum = Integer.parseInt(key.substring(2));
                        if (paNum >= 1 && paNum <= 3) {
                            sendAid(paAid(paNum));
                        }
                    } catch (NumberFormatException ignored) { }
                }
                // spf1-spf24 map to PF keys
                else if (key.startsWith("spf")) {
                    try {
                        int fNum = Integer.parseInt(key.substring(3));
                        if (fNum >= 1 && fNum <= 24) {
                            sendAid(pfAid(fNum));
                        }
                    } catch (NumberFormatException ignored) { }
                }
                // vt-pf1-vt-pf24 map to PF keys
                else if (key.startsWith("vt-pf")) {
                    try {
                        int fNum = Integer.parseInt(key.substring(5));
                        if (fNum >= 1 && fNum <= 24) {
                            sendAid(pfAid(fNum));
                        }
                    } catch (NumberFormatException ignored) { }
                }
                else {
                    log.fine("Mnemonic token received: " + key);
                }
            }
        }
    }

    /**
     * Sends a function key as an ANSI/VT100 escape sequence.
     *
     * @param fNum the function key number (1-12)
     */
    private void sendNvtFunctionKey(int fNum) throws IOException {
        switch (fNum) {
            case 1 -> fsm.sendNVTString("\u001BOP");
            case 2 -> fsm.sendNVTString("\u001BOQ");
            case 3 -> fsm.sendNVTString("\u001BOR");
            case 4 -> fsm.sendNVTString("\u001BOS");
            case 5 -> fsm.sendNVTString("\u001B[15~");
            case 6 -> fsm.sendNVTString("\u001B[17~");
            case 7 -> fsm.sendNVTString("\u001B[18~");
            case 8 -> fsm.sendNVTString("\u001B[19~");
            case 9 -> fsm.sendNVTString("\u001B[20~");
            case 10 -> fsm.sendNVTString("\u001B[21~");
            case 11 -> fsm.sendNVTString("\u001B[23~");
            case 12 -> fsm.sendNVTString("\u001B[24~");
            default -> {}
        }
    }

    /**
     * Moves the cursor to the next (or previous) word entry position.
     *
     * @param tabUp true = forward, false = backward
     */
    public void processWordTab(boolean tabUp) {
        if (keyboardLocked || screen == null) return;
        screen.processWordTab(tabUp);
    }

    /**
     * Deletes the word at the cursor position.
     */
    public void processDeleteWord() {
        if (keyboardLocked || screen == null) return;
        screen.processDeleteWord();
    }

    private boolean isWhitespaceOrNull(int addr) {
        if (screen == null) return true;
        ExtendedAttribute cell = screen.getCell(addr);
        if (cell.isFieldAttribute()) return true;
        int ec = cell.ec & 0xFF;
        return ec == 0x00 || ec == 0x40; // EBCDIC null or space
    }

    /**
     * Sends structured field data to the host.
     *
     * @param data the structured field data to send
     */
    public void sendStructuredFieldData(byte[] data) {
        if (fsm != null) {
            fsm.send3270Data(data);
        } else if (outputSender != null) {
            outputSender.send3270Data(data);
        }
    }

    /**
     * Places a DBCS character into two consecutive cells. If the character
     * has no DBCS mapping it is typed as a normal character.
     *
     * @param ucs4 the Unicode character
     * @param cursorAddress the address, or -1 for the current cursor
     * @return true if the input was processed
     */
    public boolean DBCSinputChar(char ucs4, int cursorAddress) {
        if (keyboardLocked || screen == null) return false;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return false;
        int addr = ((cursorAddress >= 0 ? cursorAddress : screen.getCursorAddress())
                % total + total) % total;
        // Check field protection
        if (screen.isFormatted()) {
            byte fa = screen.getFieldAttributeAt(addr);
            if (DS3270Constants.faIsProtected(fa & 0xFF)) return false;
        }
        int db = translator.unicodeToDbcs(ucs4);
        if (db < 0) {
            // No DBCS mapping: use the SBCS path
            typeCharacter(ucs4);
            return true;
        }
        int hi = (db >> 8) & 0xFF;
        int lo = db & 0xFF;
        int next = screen.incrementAddress(addr);
        // Neither cell may be a field attribute
        if (!screen.getCell(addr).isFieldAttribute()
                && !screen.getCell(next).isFieldAttribute()) {
            screen.setCell(addr, hi);
            screen.getCell(addr).ucs4 = ucs4;
            screen.setCell(next, lo);
            screen.getCell(next).ucs4 = ucs4;
            if (screen.isFormatted()) {
                int faAddr = screen.findFieldAttribute(addr);
                if (faAddr >= 0) {
                    screen.getCell(faAddr).fa |= 0x01;
                }
            }
            screen.setCursorAddress(screen.incrementAddress(next));
            screen.markAllChanged();
            return true;
        }
        return false;
    }

    /**
     * Shifts the characters from {@code addr} to the end of its field right
     * by {@code cs} cells. The vacated cells are set to null.
     *
     * @param addr the starting position
     * @param cs number of cells to shift
     */
    public void shiftCharactersRightInField(int addr, int cs) {
        if (screen == null || cs <= 0) return;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        addr = ((addr % total) + total) % total;
        // Find the end of the current field
        int fieldEnd = addr;
        int safety = 0;
        while (!screen.getCell(screen.incrementAddress(fieldEnd)).isFieldAttribute()
                && (screen.isFormatted() || fieldEnd != total - 1)
                && safety < total) {
            fieldEnd = screen.incrementAddress(fieldEnd);
            safety++;
            if (fieldEnd == addr) break;
        }
        for (int i = 0; i < cs; i++) {
            // Start from the end and work backward
            int dst = fieldEnd;
            safety = 0;
            while (dst != addr && safety < total) {
                int src = screen.decrementAddress(dst);
                ExtendedAttribute dstCell = screen.getCell(dst);
                ExtendedAttribute srcCell = screen.getCell(src);
                dstCell.ec = srcCell.ec;
                dstCell.ucs4 = srcCell.ucs4;
                dst = src;
                safety++;
            }
            // Clear the vacated cell
            ExtendedAttribute cell = screen.getCell(addr);
            cell.ec = 0;
            cell.ucs4 = 0;
        }
        screen.markAllChanged();
    }

    /**
     * Shifts the characters from the given row/column to the end of the row
     * right by {@code chars} cells. The vacated cells are set to null.
     *
     * @param row the row index (0-based)
     * @param col the column index (0-based)
     * @param chars number of positions to shift
     */
    public void shiftCharactersRightInLine(int row, int col, int chars) {
        if (screen == null || chars <= 0) return;
        int cols = screen.getCols();
        int startAddr = screen.rowColToAddress(row, col);
        int endAddr = screen.rowColToAddress(row, cols - 1);
        for (int i = 0; i < chars; i++) {
            for (int j = endAddr; j > startAddr; j--) {
                screen.getCell(j).ec = screen.getCell(j - 1).ec;
                screen.getCell(j).ucs4 = screen.getCell(j - 1).ucs4;
            }
            screen.getCell(startAddr).ec = 0;
            screen.getCell(startAddr).ucs4 = 0;
        }
        screen.markAllChanged();
    }

    /**
     * Shifts all characters from {@code addr} to the end of the screen
     * right by {@code cs} cells. The vacated cells are set to null.
     *
     * @param addr the cell address to shift from
     * @param cs number of positions to shift
     */
    public void shiftCharactersRightInScreen(int addr, int cs) {
        if (screen == null || cs <= 0) return;
        int total = screen.getRows() * screen.getCols();
        addr = ((addr % total) + total) % total;
        for (int i = 0; i < cs; i++) {
            for (int j = total - 1; j > addr; j--) {
                screen.getCell(j).ec = screen.getCell(j - 1).ec;
                screen.getCell(j).ucs4 = screen.getCell(j - 1).ucs4;
            }
            screen.getCell(addr).ec = 0;
            screen.getCell(addr).ucs4 = 0;
        }
        screen.markAllChanged();
    }

    /**
     * Inserts a DBCS character: shifts the field right by two cells, then
     * places the character at the address.
     *
     * @param ucs4 the Unicode character
     * @param cursorAddress cursor address, or -1 for current
     * @return true if the DBCS character was inserted successfully
     */
    public boolean DBCSinputCharInsert(char ucs4, int cursorAddress) {
        if (keyboardLocked || screen == null) return false;
        int addr = cursorAddress >= 0 ? cursorAddress : screen.getCursorAddress();
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return false;
        int at = ((addr % total) + total) % total;
        if (screen.getCell(at).isFieldAttribute()
                || screen.getCell(screen.incrementAddress(at)).isFieldAttribute()
                || (screen.isFormatted()
                    && DS3270Constants.faIsProtected(screen.getFieldAttributeAt(at) & 0xFF))) {
            return false;
        }
        shiftCharactersRightInField(addr, 2);
        return DBCSinputChar(ucs4, addr);
    }

    /**
     * Clears SO/SI pairs (0x0E immediately followed by 0x0F) with no DBCS
     * characters between them. Scans one line length from the given address,
     * or the whole screen if the address is negative. Both cells are set to null.
     *
     * @param cursorAddress the start address, or -1 for the whole screen
     */
    public void clearUnusedSISO(int cursorAddress) {
        if (screen == null) return;
        int total = screen.getRows() * screen.getCols();
        if (total <= 0) return;
        int rowStart = cursorAddress >= 0 ? cursorAddress : 0;
        int rowEnd = cursorAddress >= 0 ? Math.min(total, cursorAddress + screen.getCols()) : total;
        for (int i = rowStart; i < rowEnd - 1; i++) {
            ExtendedAttribute cell0 = screen.getCell(i);
            ExtendedAttribute cell1 = screen.getCell(i + 1);
            // Skip field attributes
            if (cell0.isFieldAttribute() || cell1.isFieldAttribute()) continue;
            int c0 = cell0.ec & 0xFF;
            int c1 = cell1.ec & 0xFF;
            if (c0 == 0x0E && c1 == 0x0F) {
                cell0.ec = 0;
                cell0.ucs4 = 0;
                cell1.ec = 0;
                cell1.ucs4 = 0;
                screen.markAllChanged();
            }
        }
    }

    /**
     * Returns the telnet FSM associated with this processor.
     * @return the FSM
     */
    public TelnetFSM getTelnetFSM() {
        return fsm;
    }

    /**
     * Handles a key press.
     * <p>
     * While the keyboard is locked only Escape (unlock) is handled.
     *
     * @param key_code  the key code
     * @param modifiers true if shift is held (Tab becomes Backtab)
     * @return true if the key was handled and should be consumed
     */
    public boolean keyDown(int key_code, boolean modifiers) {
        if (keyboardLocked) {
            if (key_code == 27) { // Escape unlocks the keyboard
                setKeyboardLocked(false);
                return true;
            }
            return false;
        }

        if (key_code >= 32 && key_code < 127) {
            // Printable ASCII
            processChar((char) key_code);
            return true;
        }

        switch (key_code) {
            case 10:
            case 13: // Enter
                processEnter();
                return true;
            case 127: // Delete
                processDelete();
                return true;
            case 8: // Backspace
                processBackspace();
                return true;
            case 9: // Tab
                if (modifiers) {
                    processBackTab();
                } else {
                    processTab();
                }
                return true;
            case 1004: // Up
                processCursorUp();
                return true;
            case 1005: // Down
                processCursorDown();
                return true;
            case 1006: // Left
                processCursorLeft();
                return true;
            case 1007: // Right
                processCursorRight();
                return true;
            default:
                // Any other defined character is typed
                if (key_code > 0 && Character.isDefined((char) key_code)) {
                    processChar((char) key_code);
                    return true;
                }
                return false;
        }
    }

    public boolean keyUp(int key_code, boolean modifiers) {
        return true;
    }

    /**
     * Types a character given by its code.
     *
     * @param key_code the character code
     * @return true if the character was typed
     */
    public boolean CharKeyStrokes(int key_code) {
        if (keyboardLocked) return false;
        if (key_code >= 0 && Character.isDefined((char) key_code)) {
            processChar((char) key_code);
            return true;
        }
        return false;
    }

    /**
     * Does nothing.
     */
    public void ProcessKeyStrokes() {
    }
}
