package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.graphics.GocaDecoder;
import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.graphics.ProgramSymbolManager;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interprets the 3270 data stream the host sends to a display: the write commands with their
 * write control character and orders, the read commands, and the structured fields of Write
 * Structured Field.
 *
 * <p>Host data goes into the {@link ScreenBuffer}. Replies to reads and queries are built here
 * (queries through the {@link QueryReplyBuilder}) or by the {@link InputProcessor}, and are handed
 * to the {@link OutputSender}. File-transfer fields go to the {@link FTDft} handler, host
 * graphics to the {@link GocaDecoder} and programmed symbols to the {@link ProgramSymbolManager};
 * this class owns the query reply builder and the graphics objects.
 *
 * <p>The transport notifies {@code onScreenUpdated} once after each record it hands over, so this
 * class only tells its listeners what the transport cannot see: a new screen size, the alarm and
 * a keyboard restore.
 */
public class DataStreamProcessor {

    private static final Logger log = Logger.getLogger(DataStreamProcessor.class.getName());

    /**
     * Sends an inbound 3270 record (a read reply or a query reply) to the host.
     */
    @FunctionalInterface
    public interface OutputSender {

        /**
         * Sends one inbound record; the transport adds its own framing.
         *
         * @param data the record, starting with the AID byte
         */
        void send3270Data(byte[] data);
    }

    // Commands: the SNA code and the code used on local (non-SNA) attachments.
    private static final int CMD_W = 0x01;
    private static final int CMD_W_LOCAL = 0xF1;
    private static final int CMD_EW = 0x05;
    private static final int CMD_EW_LOCAL = 0xF5;
    private static final int CMD_EWA = 0x0D;
    private static final int CMD_EWA_LOCAL = 0x7E;
    private static final int CMD_EAU = 0x0F;
    private static final int CMD_EAU_LOCAL = 0x6F;
    private static final int CMD_RB = 0x02;
    private static final int CMD_RB_LOCAL = 0xF2;
    private static final int CMD_RM = 0x06;
    private static final int CMD_RM_LOCAL = 0xF6;
    private static final int CMD_RMA = 0x0E;
    private static final int CMD_RMA_LOCAL = 0x6E;
    private static final int CMD_WSF = 0x11;
    private static final int CMD_WSF_LOCAL = 0xF3;
    /**
     * NOP has only the one code; a 0x03 arriving in the local range is not a NOP.
     */
    private static final int CMD_NOP = 0x03;

    // Write control character bits.
    private static final int WCC_RESET = 0x40;
    private static final int WCC_START_PRINTER = 0x08;
    private static final int WCC_SOUND_ALARM = 0x04;
    private static final int WCC_KEYBOARD_RESTORE = 0x02;
    /**
     * Applied only by W: EW and EWA skip it because they erase first.
     */
    private static final int WCC_RESET_MDT = 0x01;

    /** Modified data tag bit of a field attribute. */
    private static final int FA_MDT = 0x01;

    // Orders.
    private static final int ORDER_PT = 0x05;
    /**
     * Also recognised inside RA, where it marks the repeated character as a GE character.
     */
    private static final int ORDER_GE = 0x08;
    private static final int ORDER_SBA = 0x11;
    private static final int ORDER_EUA = 0x12;
    private static final int ORDER_IC = 0x13;
    private static final int ORDER_SF = 0x1D;
    private static final int ORDER_SA = 0x28;
    private static final int ORDER_SFE = 0x29;
    private static final int ORDER_MF = 0x2C;
    private static final int ORDER_RA = 0x3C;

    // Extended attribute types of SFE, SA and MF.
    private static final int XA_ALL = 0x00;
    /**
     * Valid only in SFE and MF pairs; an SA with this type reaches setExtendedAttribute, which
     * only logs it.
     */
    private static final int XA_FIELD = 0xC0;
    private static final int XA_VALIDATION = 0xC1;
    private static final int XA_OUTLINING = 0xC2;
    private static final int XA_HIGHLIGHTING = 0x41;
    private static final int XA_FOREGROUND = 0x42;
    private static final int XA_CHARSET = 0x43;
    private static final int XA_BACKGROUND = 0x45;
    private static final int XA_TRANSPARENCY = 0x46;

    // Character set values the host sends that the screen keeps as its own codes.
    private static final int HOST_CS_APL = 0xF1;
    /**
     * screenCharset maps these two; every other value is stored as it came.
     */
    private static final int HOST_CS_DBCS = 0xF8;

    // Structured field ids.
    private static final int SF_READ_PARTITION = 0x01;
    private static final int SF_ERASE_RESET = 0x03;
    private static final int SF_LOAD_PS = 0x06;
    private static final int SF_SET_REPLY_MODE = 0x09;
    private static final int SF_CREATE_PARTITION = 0x0C;
    private static final int SF_DESTROY_PARTITION = 0x0D;
    private static final int SF_ACTIVATE_PARTITION = 0x0E;
    private static final int SF_GRAPHICS = 0x0F;
    private static final int SF_OUTBOUND_3270DS = 0x40;
    /**
     * The whole field, length bytes included, goes to the FTDft handler.
     */
    private static final int SF_DDM = 0xD0;

    // Second id byte of the graphics fields.
    private static final int SF_GR_OBJECT_DATA = 0x0F;
    private static final int SF_GR_OBJECT_PICTURE = 0x10;
    private static final int SF_GR_OBJECT_CONTROL = 0x11;
    /** Graphics fields carry a partition id and a flag byte before their orders. */
    private static final int SF_GR_HEADER = 6;

    // Read Partition operation types.
    private static final int RP_QUERY = 0x02;
    private static final int RP_QUERY_LIST = 0x03;
    /**
     * Request byte of Query List: 0x00 names the replies in the list, while 0x40 and 0x80 both get
     * the complete set.
     */
    private static final int RP_QL_LIST = 0x00;
    private static final int RP_QL_EQUIVALENT = 0x40;
    private static final int RP_QL_ALL = 0x80;
    /** Query operations must name this partition. */
    private static final int RP_QUERY_PID = 0xFF;

    /**
     * Bit in the optional byte after the Erase/Reset id; when set, the screen takes its alternate
     * size.
     */
    private static final int ERASE_RESET_ALTERNATE = 0x80;

    // Inbound codes.
    private static final int AID_NONE = 0x60;
    /**
     * Asked for when a Query List names no codes, so the host still gets a reply.
     */
    private static final int QCODE_NULL = 0xFF;

    // SSCP-LU format controls.
    private static final int FC_NL = 0x15;
    private static final int FC_CR = 0x0D;

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final QueryReplyBuilder queryReplyBuilder;
    private final GraphicsPlane graphicsPlane;
    private final GocaDecoder gocaDecoder;
    private final ProgramSymbolManager programSymbolManager;
    /**
     * Copy-on-write lets the fire methods iterate while other threads add or remove listeners,
     * with no lock held around the callbacks.
     */
    private final List<ScreenUpdateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the wiring calls, possibly from other threads; readers copy each field into a local
     * before the null check, so the check and the use see the same object.
     */
    private volatile OutputSender outputSender;
    private volatile InputProcessor inputProcessor;
    private volatile FTDft ftDft;

    /**
     * On by default, so a host write under contention resolution arms the system unlock unless the
     * session turns it off.
     */
    private volatile boolean autoSysUnlock = true;
    private volatile boolean contentionResolution;
    /**
     * These three flags are also read and cleared by the telnet layer between records.
     */
    private volatile boolean rcvdRead;
    private volatile boolean unlockPending;
    private volatile boolean unlockSysPending;

    /**
     * Creates a processor that writes into the given screen.
     *
     * @param screen the presentation space the host writes to
     * @param translator the session's EBCDIC translator, used for the trace of host text
     */
    public DataStreamProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
        this.screen = screen;
        this.translator = translator;
        this.queryReplyBuilder = new QueryReplyBuilder(screen);
        // Created once at the screen's maximum size; nothing here resizes the plane when the
        // screen size changes.
        this.graphicsPlane = new GraphicsPlane(screen.getMaxCols(), screen.getMaxRows());
        this.gocaDecoder = new GocaDecoder(graphicsPlane);
        this.programSymbolManager = new ProgramSymbolManager();
        // The decoder hands the manager on to the plane, so GOCA text can use loaded symbols.
        this.gocaDecoder.setProgramSymbolManager(programSymbolManager);
    }

    // ==================== Wiring ====================

    /**
     * Sets where read replies and query replies go.
     *
     * @param outputSender the sender, normally the telnet layer's 3270 output
     */
    public void setOutputSender(OutputSender outputSender) {
        this.outputSender = outputSender;
    }

    /**
     * Sets the input processor that builds read replies and holds the keyboard lock.
     *
     * @param inputProcessor the session's input processor
     */
    public void setInputProcessor(InputProcessor inputProcessor) {
        this.inputProcessor = inputProcessor;
    }

    /**
     * Returns the input processor set by {@link #setInputProcessor}.
     *
     * @return the input processor, or null
     */
    public InputProcessor getInputProcessor() {
        return inputProcessor;
    }

    /**
     * Sets the handler of the file-transfer (0xD0) structured fields.
     *
     * @param ftDft the handler, or null to drop such fields
     */
    public void setFTDft(FTDft ftDft) {
        this.ftDft = ftDft;
    }

    /**
     * Returns the builder of the query replies this processor sends.
     *
     * @return the query reply builder
     */
    public QueryReplyBuilder getQueryReplyBuilder() {
        return queryReplyBuilder;
    }

    /**
     * Returns the plane host graphics are drawn on.
     *
     * @return the graphics plane
     */
    public GraphicsPlane getGraphicsPlane() {
        return graphicsPlane;
    }

    /**
     * Returns the decoder of host graphics orders.
     *
     * @return the GOCA decoder
     */
    public GocaDecoder getGocaDecoder() {
        return gocaDecoder;
    }

    /**
     * Returns the store of programmed symbol sets the host loads.
     *
     * @return the programmed symbol manager
     */
    public ProgramSymbolManager getProgramSymbolManager() {
        return programSymbolManager;
    }

    /**
     * Adds a listener for size changes, the alarm and keyboard restores.
     *
     * @param listener the listener; null and repeated listeners are ignored
     */
    public void addScreenUpdateListener(ScreenUpdateListener listener) {
        // Duplicates are refused so that each event reaches a listener only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener to remove
     */
    public void removeScreenUpdateListener(ScreenUpdateListener listener) {
        listeners.remove(listener);
    }

    // ==================== Keyboard state ====================

    /**
     * Sets whether every host write may lift the system lock. Under contention resolution this
     * makes the next SDI clear the input inhibit even when the write did not restore the
     * keyboard; without contention resolution the telnet layer applies the same setting itself.
     *
     * @param autoSysUnlock true to lift the system lock after any write
     */
    public void setAutoSysUnlock(boolean autoSysUnlock) {
        this.autoSysUnlock = autoSysUnlock;
    }

    /**
     * Sets whether TN3270E contention resolution is in force. While it is, a keyboard restore
     * waits for the host's send-data indicator, which the telnet layer acts on.
     *
     * @param contentionResolution true when contention resolution was negotiated
     */
    public void setContentionResolution(boolean contentionResolution) {
        boolean wasOn = this.contentionResolution;
        this.contentionResolution = contentionResolution;
        // A restore held back for an SDI that can no longer come is carried out now.
        if (wasOn && !contentionResolution && unlockPending) {
            unlockKeyboard();
        }
    }

    /**
     * Tells whether the record just processed held a read, so the keyboard must stay locked.
     *
     * @return true after a read command or Read Partition
     */
    public boolean isRcvdRead() {
        return rcvdRead;
    }

    /**
     * Sets or clears the read flag; the telnet layer clears it after each record.
     *
     * @param rcvdRead the new value
     */
    public void setRcvdRead(boolean rcvdRead) {
        this.rcvdRead = rcvdRead;
    }

    /**
     * Sets or clears the keyboard restore held back under contention resolution.
     *
     * @param unlockPending the new value
     */
    public void setUnlockPending(boolean unlockPending) {
        this.unlockPending = unlockPending;
    }

    /**
     * Tells whether the input inhibit may be cleared when the host's SDI arrives.
     *
     * @return true after a keyboard restore (or any write, with auto unlock) under contention
     *         resolution
     */
    public boolean isUnlockSysPending() {
        return unlockSysPending;
    }

    /**
     * Sets or clears the pending system unlock.
     *
     * @param unlockSysPending the new value
     */
    public void setUnlockSysPending(boolean unlockSysPending) {
        this.unlockSysPending = unlockSysPending;
    }

    // ==================== Records ====================

    /**
     * Processes one 3270 record from the host: a command byte and its data.
     *
     * @param data the buffer holding the record
     * @param offset offset of the command byte
     * @param length length of the record
     * @param plainFallback true when the record came without the TN3270E header the session had
     *        negotiated, so the session is plain TN3270 from now on
     */
    public void processRecord(byte[] data, int offset, int length, boolean plainFallback) {
        // Bad input drops the record without a log. Once past this check, data[offset] exists for
        // processCommand to read.
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }
        if (plainFallback) {
            // Contention resolution is a TN3270E function; it ends with the TN3270E headers.
            setContentionResolution(false);
        }
        // From here on, end is an exclusive bound, not a length.
        processCommand(data, offset, offset + length);
    }

    /**
     * Runs the command at {@code pos}; also used for the command inside Outbound 3270DS.
     */
    private void processCommand(byte[] data, int pos, int end) {
        // The callers guarantee pos < end, so the command byte always exists.
        int command = data[pos] & 0xFF;
        if (log.isLoggable(Level.FINE)) {
            log.fine(String.format("3270 command 0x%02X, %d bytes", command, end - pos));
        }
        switch (command) {
            case CMD_W:
            case CMD_W_LOCAL:
                processWrite(data, pos + 1, end, false, false);
                break;
            case CMD_EW:
            case CMD_EW_LOCAL:
                processWrite(data, pos + 1, end, true, false);
                break;
            case CMD_EWA:
            case CMD_EWA_LOCAL:
                processWrite(data, pos + 1, end, true, true);
                break;
            case CMD_EAU:
            case CMD_EAU_LOCAL:
                processEraseAllUnprotected();
                break;
            case CMD_RB:
            case CMD_RB_LOCAL:
                // Reads pass the SNA code whichever code arrived, so processRead compares against
                // one value only.
                processRead(CMD_RB);
                break;
            case CMD_RM:
            case CMD_RM_LOCAL:
                processRead(CMD_RM);
                break;
            case CMD_RMA:
            case CMD_RMA_LOCAL:
                processRead(CMD_RMA);
                break;
            case CMD_WSF:
            case CMD_WSF_LOCAL:
                processStructuredFields(data, pos + 1, end);
                break;
            case CMD_NOP:
                break;
            default:
                log.warning(String.format("Unknown 3270 command 0x%02X ignored", command));
                break;
        }
    }

    /**
     * Processes SSCP-LU data: unformatted text the SSCP writes from the cursor on, one line at a
     * time, as on a line-mode display.
     *
     * @param data the buffer holding the text
     * @param offset offset of the first byte
     * @param length number of bytes
     */
    public void processSscpLuData(byte[] data, int offset, int length) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }
        int end = offset + length;
        // Read before the lock, so moveCursor can tell whether the cursor moved.
        int oldCursor = screen.getCursorAddress();
        int cursor;
        // Cells change only while the screen is locked. The cursor move and the snapshot come
        // after release, so listener code never runs with the lock held.
        synchronized (screen) {
            int size = screen.getSize();
            if (size <= 0) {
                return;
            }
            int cols = screen.getCols();
            // Brings a cursor left outside the buffer back in range; for example, 1920 on a
            // 1920-cell screen becomes 0.
            int ba = Math.floorMod(oldCursor, size);
            int ic = -1;
            ExtendedAttribute plain = new ExtendedAttribute();
            int pos = offset;
            while (pos < end) {
                int b = data[pos++] & 0xFF;
                switch (b) {
                    case ORDER_SBA:
                        // A truncated SBA is passed over: pos += 2 takes pos past end and the loop
                        // stops. An address outside the buffer is ignored and the text goes on at
                        // the current address.
                        if (pos + 1 < end) {
                            int addr = DS3270Constants.decodeAddress(data[pos], data[pos + 1]);
                            if (addr < size) {
                                ba = addr;
                            }
                        }
                        pos += 2;
                        break;
                    case ORDER_SF:
                        // The SSCP screen stays unformatted; the attribute byte is dropped.
                        pos++;
                        break;
                    case ORDER_IC:
                        ic = ba;
                        break;
                    case FC_NL:
                    case FC_CR:
                        // Start of the next line, wrapping to the top. With 80 columns and 1920
                        // cells, 85 becomes 160 and 1900 becomes 0.
                        ba = ((ba / cols + 1) * cols) % size;
                        break;
                    default:
                        // SSCP text carries no extended attributes and no GE characters.
                        putChar(screen.getCell(ba), b, plain, false);
                        ba = (ba + 1) % size;
                        break;
                }
            }
            screen.setBufferAddress(ba);
            screen.translateToUnicode();
            screen.markAllChanged();
            // With no IC, the cursor follows the text, so the next SSCP record continues where
            // this one ended.
            cursor = ic >= 0 ? ic : ba;
        }
        moveCursor(oldCursor, cursor);
        screen.updateDisplaySnapshot();
    }

    // ==================== Writes ====================

    /**
     * Processes W, EW or EWA: the WCC, then the orders and data.
     */
    private void processWrite(byte[] data, int pos, int end, boolean erase, boolean alternate) {
        // Taken before the erase, which may move the cursor and change the size.
        int oldCursor = screen.getCursorAddress();
        int oldRows = screen.getRows();
        int oldCols = screen.getCols();
        // A write with no WCC is read as WCC 0: nothing is reset, no alarm sounds and the keyboard
        // is not restored.
        int wcc = pos < end ? data[pos++] & 0xFF : 0;
        int cursor;
        synchronized (screen) {
            if (erase) {
                // EWA erases into the alternate size and EW into the default size; a resulting
                // size change is reported after the lock is released.
                screen.erase(alternate);
            }
            if ((wcc & WCC_RESET) != 0) {
                // Reset returns the partition characteristics to their defaults: field replies.
                screen.setReplyMode((byte) 0);
            }
            if ((wcc & WCC_RESET_MDT) != 0 && !erase) {
                resetModifiedDataTags();
            }
            // The cells are written under the lock; everything that notifies listeners happens
            // after it.
            int ic = applyOrders(data, pos, end);
            // With no IC, the cursor stays where the screen has it (possibly moved by the erase),
            // not at the end of the written text.
            cursor = ic >= 0 ? ic : screen.getCursorAddress();
            // Text written over attribute cells removes those fields.
            screen.updateFormatted();
            // Done once after all orders, so each cell's Unicode form matches its final EBCDIC
            // code.
            screen.translateToUnicode();
            screen.markAllChanged();
        }
        moveCursor(oldCursor, cursor);
        screen.updateDisplaySnapshot();

        if (screen.getRows() != oldRows || screen.getCols() != oldCols) {
            fireScreenSizeChanged(screen.getRows(), screen.getCols());
        }
        if ((wcc & WCC_START_PRINTER) != 0) {
            log.fine("WCC start printer ignored by a display");
        }
        if ((wcc & WCC_SOUND_ALARM) != 0) {
            fireSoundAlarm();
        }
        // Under contention resolution, a write without a restore can still arm the system unlock
        // for the next SDI when auto unlock is on.
        if ((wcc & WCC_KEYBOARD_RESTORE) != 0) {
            restoreKeyboard();
        } else if (contentionResolution && autoSysUnlock) {
            unlockSysPending = true;
        }
    }

    /**
     * Applies the orders and data of a write, starting at the cursor address.
     *
     * @return the address set by the last IC order, or -1 when there was none
     */
    private int applyOrders(byte[] data, int pos, int end) {
        int size = screen.getSize();
        if (size <= 0) {
            return -1;
        }
        // Orders start at the cursor address, brought into range like the SSCP path does.
        int ba = Math.floorMod(screen.getCursorAddress(), size);
        int ic = -1;
        // Attributes set by SA for the characters that follow, reset by SA type 0.
        ExtendedAttribute sa = new ExtendedAttribute();
        // PT fills the rest of a field with nulls only right after text.
        boolean afterText = false;
        // The trace is built only when FINEST is enabled, so normal writes pay nothing for it.
        StringBuilder trace = log.isLoggable(Level.FINEST) ? new StringBuilder() : null;

        // A truncated or out-of-range order ends the whole write. The cells already written stay,
        // and the buffer address is still saved below.
        orders:
        while (pos < end) {
            int b = data[pos++] & 0xFF;
            switch (b) {
                case ORDER_SBA: {
                    if (pos + 1 >= end) {
                        log.warning("SBA order truncated");
                        break orders;
                    }
                    int addr = DS3270Constants.decodeAddress(data[pos], data[pos + 1]);
                    pos += 2;
                    // Unlike SSCP data, a bad SBA does not wrap or continue: the rest of the write
                    // is dropped.
                    if (addr >= size) {
                        log.warning("SBA address " + addr + " outside the buffer; rest of write ignored");
                        break orders;
                    }
                    ba = addr;
                    afterText = false;
                    break;
                }
                case ORDER_SF: {
                    if (pos >= end) {
                        log.warning("SF order truncated");
                        break orders;
                    }
                    // The SA attributes in force do not apply to the attribute cell itself.
                    screen.setFieldAttribute(ba, data[pos++]);
                    ba = (ba + 1) % size;
                    afterText = false;
                    break;
                }
                case ORDER_SFE: {
                    if (pos >= end) {
                        log.warning("SFE order truncated");
                        break orders;
                    }
                    // Count byte, 0 to 255; the check below requires all 2 * pairs bytes before
                    // any pair is applied.
                    int pairs = data[pos++] & 0xFF;
                    if (pos + 2 * pairs > end) {
                        log.warning("SFE order truncated");
                        break orders;
                    }
                    // The cell becomes a field attribute first; the pairs, 0xC0 among them, then
                    // fill it in. With no 0xC0 pair, the field keeps what setFieldAttribute makes
                    // of 0.
                    screen.setFieldAttribute(ba, (byte) 0);
                    ExtendedAttribute field = screen.getCell(ba);
                    for (int i = 0; i < pairs; i++) {
                        setFieldOrCharAttribute(field, data[pos] & 0xFF, data[pos + 1] & 0xFF);
                        pos += 2;
                    }
                    ba = (ba + 1) % size;
                    afterText = false;
                    break;
                }
                case ORDER_SA: {
                    if (pos + 1 >= end) {
                        log.warning("SA order truncated");
                        break orders;
                    }
                    // SA changes only what following characters get; the buffer address does not
                    // move.
                    int type = data[pos] & 0xFF;
                    int value = data[pos + 1] & 0xFF;
                    pos += 2;
                    if (type == XA_ALL) {
                        sa.clear();
                    } else {
                        setExtendedAttribute(sa, type, value);
                    }
                    afterText = false;
                    break;
                }
                case ORDER_MF: {
                    if (pos >= end) {
                        log.warning("MF order truncated");
                        break orders;
                    }
                    int pairs = data[pos++] & 0xFF;
                    if (pos + 2 * pairs > end) {
                        log.warning("MF order truncated");
                        break orders;
                    }
                    // The pairs are applied only when the cell is already a field attribute;
                    // either way the address moves past it.
                    ExtendedAttribute field = screen.getCell(ba);
                    if (field.isFieldAttribute()) {
                        for (int i = 0; i < pairs; i++) {
                            setFieldOrCharAttribute(field, data[pos + 2 * i] & 0xFF, data[pos + 2 * i + 1] & 0xFF);
                        }
                    } else {
                        log.fine("MF order at " + ba + " is not on a field attribute");
                    }
                    // Skipped whether or not they were applied, so the next order is read from the
                    // right byte.
                    pos += 2 * pairs;
                    ba = (ba + 1) % size;
                    afterText = false;
                    break;
                }
                case ORDER_IC:
                    // Only the last IC of the write counts.
                    ic = ba;
                    afterText = false;
                    break;
                case ORDER_PT:
                    // The null fill applies only when text came just before; any other order
                    // clears afterText.
                    ba = programTab(ba, size, afterText);
                    afterText = false;
                    break;
                case ORDER_RA: {
                    // Needs two address bytes and the character, so at least three bytes from pos.
                    if (pos + 2 >= end) {
                        log.warning("RA order truncated");
                        break orders;
                    }
                    int stop = DS3270Constants.decodeAddress(data[pos], data[pos + 1]);
                    pos += 2;
                    int ch = data[pos++] & 0xFF;
                    boolean ge = false;
                    if (ch == ORDER_GE) {
                        if (pos >= end) {
                            log.warning("RA order truncated");
                            break orders;
                        }
                        ch = data[pos++] & 0xFF;
                        ge = true;
                    }
                    if (stop >= size) {
                        log.warning("RA address " + stop + " outside the buffer; rest of write ignored");
                        break orders;
                    }
                    // A stop address equal to the start fills the whole buffer.
                    do {
                        putChar(screen.getCell(ba), ch, sa, ge);
                        ba = (ba + 1) % size;
                    } while (ba != stop);
                    afterText = false;
                    break;
                }
                case ORDER_EUA: {
                    if (pos + 1 >= end) {
                        log.warning("EUA order truncated");
                        break orders;
                    }
                    int stop = DS3270Constants.decodeAddress(data[pos], data[pos + 1]);
                    pos += 2;
                    if (stop >= size) {
                        log.warning("EUA address " + stop + " outside the buffer; rest of write ignored");
                        break orders;
                    }
                    // Returns stop, so the next character lands at the EUA stop address.
                    ba = eraseUnprotectedToAddress(ba, stop, size);
                    afterText = false;
                    break;
                }
                case ORDER_GE: {
                    if (pos >= end) {
                        log.warning("GE order truncated");
                        break orders;
                    }
                    // GE sets afterText like plain data, so a PT after it fills the field with
                    // nulls.
                    putChar(screen.getCell(ba), data[pos++] & 0xFF, sa, true);
                    ba = (ba + 1) % size;
                    afterText = true;
                    break;
                }
                default:
                    // Data. Codes below 0x40 that are not orders (SO and SI, format controls,
                    // DUP, FM) are kept as characters too: the screen pairs DBCS bytes between
                    // SO and SI, and reads return the codes as written.
                    putChar(screen.getCell(ba), b, sa, false);
                    if (trace != null && translator != null) {
                        trace.append(translator.ebcdicToUnicode(b));
                    }
                    ba = (ba + 1) % size;
                    afterText = true;
                    break;
            }
        }
        // Saved even when the write ended early, as the current buffer address.
        screen.setBufferAddress(ba);
        if (trace != null && trace.length() > 0) {
            log.finest("Write text: " + trace);
        }
        return ic;
    }

    /**
     * Moves the buffer address to the first character of the next unprotected field. Right after
     * text, the rest of the current field is set to nulls on the way. When no such field follows
     * before the end of the buffer, the address becomes 0.
     */
    private int programTab(int ba, int size, boolean nullFill) {
        int addr = ba;
        boolean fill = nullFill;
        // At most one pass over the buffer, so a screen with no fields cannot loop forever.
        for (int n = 0; n < size; n++) {
            ExtendedAttribute cell = screen.getCell(addr);
            int next = (addr + 1) % size;
            // A field attribute ends the null fill: only the rest of the field the text was in is
            // cleared.
            if (cell.isFieldAttribute()) {
                fill = false;
                // An unprotected attribute followed straight by another attribute is an empty
                // field and is passed over.
                if (!DS3270Constants.faIsProtected(cell.fa & 0xFF)
                        && !screen.getCell(next).isFieldAttribute()) {
                    return next;
                }
            } else if (fill) {
                // Only the character is cleared; the cell keeps its extended attributes.
                cell.ec = 0;
                cell.ucs4 = 0;
            }
            // PT does not wrap: reaching the end of the buffer without finding a field gives
            // address 0.
            if (next == 0) {
                break;
            }
            addr = next;
        }
        return 0;
    }

    /**
     * Sets the characters of unprotected fields from {@code ba} up to (not including)
     * {@code stop} to nulls; attribute cells and protected fields stay.
     *
     * @return the new buffer address, {@code stop}
     */
    private int eraseUnprotectedToAddress(int ba, int stop, int size) {
        // On an unformatted screen, every cell counts as unprotected.
        boolean isProtected = screen.isFormatted()
                && DS3270Constants.faIsProtected(screen.getFieldAttributeAt(ba) & 0xFF);
        int addr = ba;
        // Do-while, like RA: a stop equal to ba erases the whole buffer once.
        do {
            ExtendedAttribute cell = screen.getCell(addr);
            if (cell.isFieldAttribute()) {
                isProtected = DS3270Constants.faIsProtected(cell.fa & 0xFF);
            } else if (!isProtected) {
                // clear() also drops the cell's extended attributes, not just its character.
                cell.clear();
            }
            addr = (addr + 1) % size;
        } while (addr != stop);
        return stop;
    }

    /**
     * Sets one attribute pair of SFE or MF on a field attribute cell; type 0xC0 is the field
     * attribute byte itself.
     */
    private static void setFieldOrCharAttribute(ExtendedAttribute field, int type, int value) {
        if (type == XA_FIELD) {
            // A zero attribute is kept as 0xC0, as SF does, so the cell stays an attribute.
            field.fa = (byte) (value != 0 ? value : 0xC0);
        } else if (type == XA_ALL) {
            field.fg = 0;
            field.bg = 0;
            field.gr = 0;
            field.cs = 0;
            field.tr = 0;
            field.ol = 0;
            field.vl = 0;
        } else {
            setExtendedAttribute(field, type, value);
        }
    }

    /**
     * Stores one extended attribute pair in the screen's cell form.
     */
    private static void setExtendedAttribute(ExtendedAttribute target, int type, int value) {
        switch (type) {
            case XA_HIGHLIGHTING:
                // 0xF1 blink, 0xF2 reverse, 0xF4 underscore, 0xF8 intensify: the low nibble
                // holds the GR_ flags; 0x00 and 0xF0 leave the field's own highlighting.
                target.gr = (byte) (value & 0x0F);
                break;
            case XA_FOREGROUND:
                // Colours are stored as the host sends them, with no mapping.
                target.fg = (byte) value;
                break;
            case XA_BACKGROUND:
                target.bg = (byte) value;
                break;
            case XA_CHARSET:
                target.cs = screenCharset(value);
                break;
            case XA_TRANSPARENCY:
                target.tr = (byte) value;
                break;
            case XA_VALIDATION:
                // The wire bits (04 fill, 02 entry, 01 trigger) become the VL_ flags the keyboard reads.
                target.vl = (byte) (((value & 0x04) != 0 ? ExtendedAttribute.VL_MANDATORY_FILL : 0)
                        | ((value & 0x02) != 0 ? ExtendedAttribute.VL_MANDATORY_ENTRY : 0)
                        | ((value & 0x01) != 0 ? ExtendedAttribute.VL_TRIGGER : 0));
                break;
            case XA_OUTLINING:
                // Only the low nibble of the outlining value is kept.
                target.ol = (byte) (value & 0x0F);
                break;
            default:
                log.fine(String.format("Extended attribute type 0x%02X ignored", type));
                break;
        }
    }

    /**
     * Maps the host's character set value to the screen's code: the APL and DBCS sets have their
     * own codes; programmed symbol sets (0x40 and up) keep their identifier.
     */
    private static byte screenCharset(int value) {
        switch (value) {
            case HOST_CS_APL:
                return ExtendedAttribute.CS_APL;
            case HOST_CS_DBCS:
                return ExtendedAttribute.CS_DBCS;
            default:
                return (byte) value;
        }
    }

    /**
     * Writes one character with the current SA attributes, replacing whatever the cell held
     * (a field attribute included).
     */
    private static void putChar(ExtendedAttribute cell, int ec, ExtendedAttribute sa, boolean ge) {
        // Clearing first means nothing of the old cell survives, including a field attribute and
        // its extended attributes.
        cell.clear();
        cell.ec = (byte) ec;
        cell.fg = sa.fg;
        cell.bg = sa.bg;
        cell.gr = sa.gr;
        cell.tr = sa.tr;
        cell.ol = sa.ol;
        // A GE character always gets CS_GE, whatever character set SA has set.
        cell.cs = ge ? ExtendedAttribute.CS_GE : sa.cs;
    }

    /**
     * Clears the modified data tag of every field.
     */
    private void resetModifiedDataTags() {
        int size = screen.getSize();
        for (int i = 0; i < size; i++) {
            ExtendedAttribute cell = screen.getCell(i);
            if (cell.isFieldAttribute()) {
                // 0x01 is the only bit cleared; an attribute of exactly 0x01 would vanish, so it
                // becomes 0xC0 like any zero attribute.
                int fa = cell.fa & ~FA_MDT & 0xFF;
                // For example, 0xC1 becomes 0xC0, and 0x01 becomes 0x00, which is stored as 0xC0.
                cell.fa = (byte) (fa != 0 ? fa : 0xC0);
            }
        }
    }

    /**
     * Erase All Unprotected: clears the unprotected fields and their MDTs, homes the cursor to
     * the first unprotected field, and restores the keyboard.
     */
    private void processEraseAllUnprotected() {
        int oldCursor = screen.getCursorAddress();
        screen.eraseAllUnprotected();
        int cursor = screen.getCursorAddress();
        if (cursor != oldCursor) {
            // eraseAllUnprotected moves the cursor without telling its listeners.
            screen.notifyCursorMoved(oldCursor, cursor);
        }
        // EAU always restores the keyboard, with or without a WCC.
        restoreKeyboard();
    }

    /**
     * Puts the cursor at {@code cursor} and tells the screen's listeners when it moved from
     * where it was before the record.
     */
    private void moveCursor(int oldCursor, int cursor) {
        // setCursorAddress does the notifying itself when the address actually changes.
        if (screen.getCursorAddress() != cursor) {
            screen.setCursorAddress(cursor);
        } else if (oldCursor != cursor) {
            // An erase already put the cursor there without telling anyone.
            screen.notifyCursorMoved(oldCursor, cursor);
        }
    }

    /**
     * Carries out a keyboard restore, or holds it for the host's SDI under contention
     * resolution.
     */
    private void restoreKeyboard() {
        if (contentionResolution) {
            // Both flags are armed; the telnet layer carries them out when the SDI arrives.
            unlockPending = true;
            unlockSysPending = true;
            return;
        }
        unlockKeyboard();
    }

    /**
     * Unlocks the keyboard, clears the input inhibit and the pending AID, and tells the
     * listeners when the keyboard had been locked.
     */
    private void unlockKeyboard() {
        // Cleared even with no input processor, so a held restore cannot fire later.
        unlockPending = false;
        unlockSysPending = false;
        InputProcessor input = inputProcessor;
        if (input == null) {
            return;
        }
        ECLOIA oia = input.getOIA();
        // Locked counts either the keyboard lock or an OIA input inhibit; listeners hear only of a
        // real change.
        boolean wasLocked = input.isKeyboardLocked() || (oia != null && oia.getInputInhibited() != 0);
        input.setKeyboardLocked(false);
        if (oia != null) {
            oia.setInputInhibited(0);
        }
        if (wasLocked) {
            for (ScreenUpdateListener listener : listeners) {
                // One failing listener must not keep the others from hearing, or stop the record.
                try {
                    listener.onKeyboardUnlocked();
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Screen listener failed on keyboard unlock", e);
                }
            }
        }
    }

    // ==================== Reads ====================

    /**
     * Answers RB, RM or RMA (also when asked through Read Partition) with the reply the input
     * processor builds from the screen. The keyboard stays locked after a read.
     */
    private void processRead(int command) {
        // Set before any early return, so the keyboard stays locked even when no reply can be
        // sent.
        rcvdRead = true;
        InputProcessor input = inputProcessor;
        if (input == null) {
            log.warning("Read command received with no input processor to answer it");
            return;
        }
        byte[] reply;
        if (command == CMD_RB) {
            reply = input.buildReadBufferInboundData();
        } else {
            FTDft dft = ftDft;
            // readModified runs only for RM during an active transfer. When it returns true, the
            // handler has answered, and no screen reply is sent.
            if (command == CMD_RM && dft != null && dft.isTransferActive() && dft.readModified()) {
                // During a file transfer the host asks this way for the last transfer frame again.
                return;
            }
            // The host needs an AID in the reply, so a 0 becomes the no-AID code 0x60.
            int aid = input.getLastAid() != 0 ? input.getLastAid() : AID_NONE;
            // RMA sets the flag, so the reply covers all fields rather than only the modified
            // ones.
            reply = input.buildReadModifiedInboundData(aid, command == CMD_RMA);
        }
        send(reply);
    }

    private void send(byte[] reply) {
        OutputSender sender = outputSender;
        if (sender == null) {
            // With no sender, the reply is lost; the read flag stays set.
            log.warning("No output sender; reply of " + reply.length + " bytes dropped");
            return;
        }
        sender.send3270Data(reply);
    }

    // ==================== Structured fields ====================

    /**
     * Processes the structured fields of a WSF command. Each field starts with a 2-byte length
     * that counts itself; length 0 means the field runs to the end of the record.
     */
    private void processStructuredFields(byte[] data, int pos, int end) {
        while (pos < end) {
            // Three bytes is the least a field can be: two length bytes and the id.
            if (end - pos < 3) {
                log.warning("Structured field header truncated");
                return;
            }
            // Big-endian length. For example, 00 05 01 FF 02 is a 5-byte Read Partition Query for
            // partition 0xFF.
            int sfLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            if (sfLen == 0) {
                sfLen = end - pos;
            }
            // A bad length leaves no way to find the next field, so the rest of the record is
            // dropped.
            if (sfLen < 3 || pos + sfLen > end) {
                log.warning("Bad structured field length " + sfLen + "; rest of record ignored");
                return;
            }
            try {
                processStructuredField(data, pos, sfLen);
            } catch (RuntimeException e) {
                // One faulty field (or its handler) must not stop the session's reader.
                log.log(Level.WARNING, String.format("Structured field 0x%02X failed", data[pos + 2] & 0xFF), e);
            }
            pos += sfLen;
        }
    }

    /**
     * Processes one structured field.
     *
     * @param data the record
     * @param sf offset of the field's length bytes
     * @param sfLen length of the field, length bytes included
     */
    private void processStructuredField(byte[] data, int sf, int sfLen) {
        int id = data[sf + 2] & 0xFF;
        if (log.isLoggable(Level.FINE)) {
            log.fine(String.format("Structured field 0x%02X, %d bytes", id, sfLen));
        }
        switch (id) {
            case SF_READ_PARTITION:
                processReadPartition(data, sf, sfLen);
                break;
            case SF_ERASE_RESET:
                // The flag byte is optional; without it, the default size is used.
                processEraseReset(sfLen > 3 && (data[sf + 3] & ERASE_RESET_ALTERNATE) != 0);
                break;
            case SF_SET_REPLY_MODE:
                processSetReplyMode(data, sf, sfLen);
                break;
            case SF_CREATE_PARTITION:
                processCreatePartition(data, sf, sfLen);
                break;
            case SF_DESTROY_PARTITION:
                if (sfLen > 3) {
                    screen.destroyPartition(data[sf + 3] & 0xFF);
                }
                break;
            case SF_ACTIVATE_PARTITION:
                if (sfLen > 3) {
                    screen.activatePartition(data[sf + 3] & 0xFF);
                }
                break;
            case SF_LOAD_PS:
                // The LOADPS block (flags, set id, first code, RWS, ...) follows the id byte.
                programSymbolManager.loadps(data, sf + 3, sfLen - 3);
                screen.markAllChanged();
                break;
            case SF_OUTBOUND_3270DS:
                // Partition id, then a write command with its WCC and orders.
                if (sfLen > 4) {
                    processOutbound3270DS(data, sf + 4, sf + sfLen);
                }
                break;
            case SF_DDM:
                processDdm(data, sf, sfLen);
                break;
            case SF_GRAPHICS:
                processGraphics(data, sf, sfLen);
                break;
            default:
                log.info(String.format("Structured field 0x%02X not supported; skipped", id));
                break;
        }
    }

    /**
     * Read Partition: a query (answered with query replies, partition 0xFF only) or a read of a
     * partition (RB, RM, RMA).
     */
    private void processReadPartition(byte[] data, int sf, int sfLen) {
        // Set even when the field turns out too short or the query is rejected, so the keyboard
        // stays locked after any Read Partition.
        rcvdRead = true;
        if (sfLen < 5) {
            log.warning("Read Partition too short");
            return;
        }
        // Partition id at sf + 3, operation type at sf + 4.
        int pid = data[sf + 3] & 0xFF;
        int type = data[sf + 4] & 0xFF;
        switch (type) {
            case RP_QUERY:
            case RP_QUERY_LIST:
                if (pid != RP_QUERY_PID) {
                    log.warning(String.format("Query for partition 0x%02X rejected", pid));
                    return;
                }
                send(buildQueryReply(data, sf, sfLen, type));
                break;
            // Read operations are named by the local command codes.
            case CMD_RB_LOCAL:
                processRead(CMD_RB);
                break;
            case CMD_RM_LOCAL:
                processRead(CMD_RM);
                break;
            case CMD_RMA_LOCAL:
                processRead(CMD_RMA);
                break;
            default:
                log.warning(String.format("Read Partition type 0x%02X not supported", type));
                break;
        }
    }

    /**
     * Builds the answer to Query or Query List: all supported replies, or those named in the
     * list (a Null reply when the list names none).
     */
    private byte[] buildQueryReply(byte[] data, int sf, int sfLen, int type) {
        // Replies report the screen's maximum size, whichever size is in use.
        int cols = screen.getMaxCols();
        int rows = screen.getMaxRows();
        int size = cols * rows;
        // A Query List with no request byte gets the complete set.
        if (type == RP_QUERY_LIST && sfLen > 5) {
            int request = data[sf + 5] & 0xFF;
            if (request == RP_QL_LIST) {
                // The codes run from sf + 6 to the end of the field; a field of 8 bytes names two.
                int count = sfLen - 6;
                byte[] codes;
                if (count > 0) {
                    codes = new byte[count];
                    System.arraycopy(data, sf + 6, codes, 0, count);
                } else {
                    codes = new byte[] {(byte) QCODE_NULL};
                }
                return queryReplyBuilder.buildQueryReplies(codes, cols, rows, size);
            }
            if (request != RP_QL_EQUIVALENT && request != RP_QL_ALL) {
                log.warning(String.format("Query List request type 0x%02X treated as All", request));
            }
        }
        return queryReplyBuilder.buildCompleteQueryReplies(cols, rows, size);
    }

    /**
     * Erase/Reset: drops the partitions and erases the screen in the default or alternate size.
     */
    private void processEraseReset(boolean alternate) {
        int oldCursor = screen.getCursorAddress();
        int oldRows = screen.getRows();
        int oldCols = screen.getCols();
        screen.eraseReset(alternate);
        // eraseReset may move the cursor without notifying; moveCursor reports it.
        moveCursor(oldCursor, screen.getCursorAddress());
        if (screen.getRows() != oldRows || screen.getCols() != oldCols) {
            fireScreenSizeChanged(screen.getRows(), screen.getCols());
        }
    }

    /**
     * Set Reply Mode: field (0), extended field (1) or character (2) replies to reads. The
     * attribute types listed for character mode are not kept: the reply builders send all.
     */
    private void processSetReplyMode(byte[] data, int sf, int sfLen) {
        if (sfLen < 5) {
            log.warning("Set Reply Mode too short");
            return;
        }
        // The partition id at sf + 3 is not checked; the mode applies to the screen.
        int mode = data[sf + 4] & 0xFF;
        if (mode > 2) {
            log.warning("Unknown reply mode " + mode + " ignored");
            return;
        }
        screen.setReplyMode((byte) mode);
    }

    /**
     * Create Partition: the partition id, then (after the unit of measure and the flags) the
     * height and width of its presentation space; missing sizes take the current screen's.
     */
    private void processCreatePartition(byte[] data, int sf, int sfLen) {
        if (sfLen < 4) {
            log.warning("Create Partition too short");
            return;
        }
        int pid = data[sf + 3] & 0xFF;
        // Offsets: sf + 3 partition id, sf + 4 unit of measure, sf + 5 and sf + 6 flags, sf + 7
        // height, sf + 9 width. Each size needs both of its bytes inside the field.
        int rows = sfLen >= 9 ? get16(data, sf + 7) : screen.getRows();
        int cols = sfLen >= 11 ? get16(data, sf + 9) : screen.getCols();
        // A zero size also falls back to the current screen's.
        screen.createPartition(pid, rows > 0 ? rows : screen.getRows(), cols > 0 ? cols : screen.getCols());
    }

    /**
     * Outbound 3270DS: a write command for a partition. Only writes are allowed here.
     */
    private void processOutbound3270DS(byte[] data, int command, int end) {
        // Reads and WSF are refused, so the command can neither answer the host nor nest another
        // WSF.
        switch (data[command] & 0xFF) {
            case CMD_W:
            case CMD_W_LOCAL:
            case CMD_EW:
            case CMD_EW_LOCAL:
            case CMD_EWA:
            case CMD_EWA_LOCAL:
            case CMD_EAU:
            case CMD_EAU_LOCAL:
                processCommand(data, command, end);
                break;
            default:
                log.warning(String.format("Outbound 3270DS with command 0x%02X ignored", data[command] & 0xFF));
                break;
        }
    }

    /**
     * File-transfer (DDM) field: handed whole, from its length bytes, to the transfer handler.
     */
    private void processDdm(byte[] data, int sf, int sfLen) {
        FTDft dft = ftDft;
        if (dft == null) {
            log.warning("File transfer field received with no transfer handler");
            return;
        }
        // The handler gets the record and the field's offset, not a copy.
        dft.processStructuredField(data, sf, sfLen);
    }

    /**
     * Host graphics fields: Object Data carries GOCA drawing orders (segments included); Object
     * Picture and Object Control carry the orders that act on the picture as a whole (erase,
     * graphic cursor, defaults). The GOCA decoder keeps an order split across two fields.
     */
    private void processGraphics(byte[] data, int sf, int sfLen) {
        if (sfLen < 4) {
            log.warning("Graphics field too short");
            return;
        }
        int qualifier = data[sf + 3] & 0xFF;
        int start = sf + SF_GR_HEADER;
        int count = sfLen - SF_GR_HEADER;
        // A field with no orders after the header is ignored; sfLen 4 or 5 gives a negative count
        // and lands here too.
        if (count <= 0) {
            return;
        }
        switch (qualifier) {
            case SF_GR_OBJECT_DATA:
                gocaDecoder.decodeGoca(data, start, count);
                break;
            case SF_GR_OBJECT_PICTURE:
            case SF_GR_OBJECT_CONTROL:
                gocaDecoder.processProcedureOrders(data, start, count);
                break;
            default:
                log.info(String.format("Structured field 0x0F%02X not supported; skipped", qualifier));
                break;
        }
    }

    // ==================== Helpers ====================

    /**
     * Decodes a 2-byte buffer address: 14-bit binary when the top two bits of the first byte are
     * 0, otherwise two 6-bit halves of the 12-bit code-table form.
     */
    private static int get16(byte[] data, int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }

    private void fireScreenSizeChanged(int rows, int cols) {
        for (ScreenUpdateListener listener : listeners) {
            // Same isolation as the unlock notice: a failing listener is logged and the rest still
            // hear.
            try {
                listener.onScreenSizeChanged(rows, cols);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Screen listener failed on size change", e);
            }
        }
    }

    private void fireSoundAlarm() {
        for (ScreenUpdateListener listener : listeners) {
            try {
                listener.onSoundAlarm();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Screen listener failed on alarm", e);
            }
        }
    }
}
