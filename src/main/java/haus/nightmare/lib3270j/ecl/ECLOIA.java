package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ECLOIA implements ECLConstants {

    // --- Inhibit Reason Constants ---
    public static final int INHIBIT_NOTINHIBITED = 0;
    public static final int INHIBIT_SYSTEMWAIT = 1;
    public static final int INHIBIT_COMMCHECK = 2;
    public static final int INHIBIT_PROGCHECK = 3;
    public static final int INHIBIT_MACHCHECK = 4;
    public static final int INHIBIT_OTHERINHIBIT = 5;

    // --- State bitmasks ---
    public static final int STATE_NO_CHANGE = 0;
    public static final int STATE_CONTROLLER_READY = 1;
    public static final int STATE_ONLINE = 2;
    public static final int STATE_A_ONLINE = STATE_ONLINE;
    public static final int STATE_MY_JOB = 4;
    public static final int STATE_OP_SYS = 8;
    public static final int STATE_UNOWNED = 16;
    public static final int STATE_TIME = 32;
    public static final int STATE_SYS_LOCK = 64;
    public static final int STATE_COMM_CHECK = 128;
    public static final int STATE_PROG_CHECK = 256;
    public static final int STATE_ELSEWHERE = 512;
    public static final int STATE_FN_MINUS = 1024;
    public static final int STATE_WHAT_KEY = 2048;
    public static final int STATE_MORE_THAN = 4096;
    public static final int STATE_SYM_MINUS = 8192;
    public static final int STATE_INPUT_ERROR = 16384;
    public static final int STATE_OIA_SUPPRESS = 32768;
    public static final int STATE_HOST_CONTROL = 65536;
    public static final int STATE_HOST_WRITE = 131072;
    public static final int STATE_HOD_CONTROL = 262144;

    // Composite masks
    public static final int STATE_DO_NOT_ENTER =
            STATE_TIME | STATE_SYS_LOCK | STATE_COMM_CHECK | STATE_PROG_CHECK
                    | STATE_ELSEWHERE | STATE_FN_MINUS | STATE_WHAT_KEY
                    | STATE_MORE_THAN | STATE_SYM_MINUS | STATE_INPUT_ERROR; // = 32736

    /**
     * Bitwise complement of the do-not-enter mask. In int form it keeps every other bit, including
     * the sign bit, and it sign-extends when it is combined with the long state field.
     */
    public static final int STATE_CLEAR_DO_NOT_ENTER = ~STATE_DO_NOT_ENTER; // All except DNE states

    /**
     * Several of these bits share values with earlier masks. INSERT equals OIA_SUPPRESS, UPSHIFT
     * equals HOST_CONTROL, APL equals HOST_WRITE and GR_CURSOR equals HOD_CONTROL. Setting one of
     * them in state also sets its twin.
     */
    public static final int STATE_INSERT = 32768;
    public static final int STATE_UPSHIFT = 65536;
    public static final int STATE_APL = 131072;
    public static final int STATE_GR_CURSOR = 262144;
    public static final int STATE_CAPSLOCK = 524288;
    public static final int STATE_NUMLOCK = 1048576;
    public static final int STATE_COMM_ERR_REM = 2097152;
    public static final int STATE_MSG_WAITING = 4194304;
    public static final int STATE_SCREEN_REVERSE = 8388608;
    public static final int STATE_LANGUAGE_LAYER = 16777216;
    public static final int STATE_CURSOR_DIRECTION = 33554432;
    public static final int STATE_AUTOREVERSE = 67108864;
    public static final int STATE_NUMFIELD = 134217728;
    public static final int STATE_AUTOPUSH = 268435456;
    public static final int STATE_AUTOSHAPE = 536870912;
    public static final int STATE_PUSH = 1073741824;

    // Aliases sharing bit values with other states
    public static final int STATE_TEXT_MODE = STATE_PUSH;    // 1073741824
    public static final int STATE_COLUMNHEAD = STATE_CURSOR_DIRECTION; // 33554432
    public static final int STATE_B_ONLINE = STATE_PUSH;
    /**
     * This is the int sign bit. Widening it to long sign-extends it to 0xFFFFFFFF80000000, so
     * setReadyConnect uses the long literal 0x80000000L instead.
     */
    public static final int STATE_ENCRYPT = 0x80000000; // -2147483648
    /**
     * Bits 32 and up exist only in the long form. GetStatusFlags drops them when it narrows to
     * int.
     */
    public static final long STATE_DOC_MODE = 4294967296L; // 2^32
    public static final long STATE_WORDWRAP = 8589934592L; // 2^33

    // Stop reason codes passed to OIANotifyStop
    public static final int STOP_UNREGISTER = 1;  // Resource was unregistered
    public static final int STOP_DISCONNECT = 2;  // Session disconnected cleanly
    public static final int STOP_ERROR = 3;       // Fatal error occurred


    private final ScreenBuffer screen;
    private final InputProcessor inputProcessor;
    private final TelnetFSM fsm;

    /**
     * Copy-on-write lists let a listener unregister itself or others during a notify loop without
     * a ConcurrentModificationException. Each loop iterates over a snapshot.
     */
    private final List<haus.nightmare.lib3270j.ecl.ECLOIANotify> listeners;

    private final List<com.ibm.eNetwork.ECL.ECLOIANotify> hodOiaNotifies = new CopyOnWriteArrayList<>();

    // Direct constructor for lib3270 integration
    public ECLOIA(ScreenBuffer screen, InputProcessor inputProcessor, TelnetFSM fsm) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.oiaListeners = new CopyOnWriteArrayList<>(); // Modern listener list
        this.screen = screen;
        this.inputProcessor = inputProcessor;
        this.fsm = fsm;

        // Forward InputProcessor lock state changes as OIA change events
        if (inputProcessor != null) {
            // Replaces any lock listener already set on this InputProcessor. Two ECLOIA instances
            // built on the same processor would leave only the last one receiving lock changes.
            inputProcessor.setLockStateListener(locked -> {
                notifyOIAChanged();
            });
        }
    }

    public ECLOIA(ECLSession session) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.oiaListeners = new CopyOnWriteArrayList<>(); // Modern listener list
        // Resolves all three collaborators from the session's client once, at construction. A
        // client swapped in later is not seen.
        this.screen = session != null && session.getClient() != null ? session.getClient().getScreenBuffer() : null;
        this.inputProcessor = session != null && session.getClient() != null ? session.getClient().getInputProcessor() : null;
        this.fsm = session != null && session.getClient() != null ? session.getClient().getTelnetFSM() : null;

        // Forward InputProcessor lock state changes as OIA change events
        if (inputProcessor != null) {
            inputProcessor.setLockStateListener(locked -> {
                notifyOIAChanged();
            });
        }
    }

    /**
     * IBM RegisterOIAEvent method (correct IBM naming)
     */
    public void RegisterOIAEvent(haus.nightmare.lib3270j.ecl.ECLOIANotify notify) {
        // The contains check makes duplicate registration a no-op, so each listener gets at most
        // one callback per event.
        if (notify != null && !listeners.contains(notify)) {
            listeners.add(notify);
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public void registerOIAEvent(haus.nightmare.lib3270j.ecl.ECLOIANotify notify) {
        RegisterOIAEvent(notify);
    }

    /**
     * IBM UnregisterOIAEvent method (correct IBM naming)
     */
    public void UnregisterOIAEvent(haus.nightmare.lib3270j.ecl.ECLOIANotify notify) {
        // OIANotifyStop is sent even if the listener was never registered. Exceptions from it are
        // swallowed so unregistering always completes.
        if (notify != null) {
            listeners.remove(notify);

            // Fire OIANotifyStop callback with STOP_UNREGISTER to inform listener of cleanup completion
            try {
                notify.OIANotifyStop(this, STOP_UNREGISTER);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public void unregisterOIAEvent(haus.nightmare.lib3270j.ecl.ECLOIANotify notify) {
        UnregisterOIAEvent(notify);
    }

    /**
     * IBM HOD Client Function - Register HOD-compatible OIA event handler
     */
    public void RegisterOIAEvent(com.ibm.eNetwork.ECL.ECLOIANotify notify) {
        if (notify != null && !hodOiaNotifies.contains(notify)) {
            hodOiaNotifies.add(notify);
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public void registerOIAEvent(com.ibm.eNetwork.ECL.ECLOIANotify notify) {
        RegisterOIAEvent(notify);
    }

    /**
     * IBM HOD Client Function - Unregister HOD-compatible OIA event handler
     */
    public void UnregisterOIAEvent(com.ibm.eNetwork.ECL.ECLOIANotify notify) {
        if (notify != null) {
            hodOiaNotifies.remove(notify);

            // Notify the listener about unregistration using the HOD ECLOIA type
            try {
                // A fresh HOD-facing wrapper is built for each callback. HOD listeners therefore
                // never receive the same ECLOIA object twice.
                notify.NotifyStop(new com.ibm.eNetwork.ECL.ECLOIA(this), STOP_UNREGISTER);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public void unregisterOIAEvent(com.ibm.eNetwork.ECL.ECLOIANotify notify) {
        UnregisterOIAEvent(notify);
    }

    // === IBM ECL Modern OIA Listener Methods ===

    /**
     * IBM Modern RegisterOIAEvent method (correct IBM naming)
     */
    public void RegisterOIAEvent(ECLOIAListener listener) {
        if (listener != null && !oiaListeners.contains(listener)) {
            oiaListeners.add(listener);
        }
    }

    /**
     * IBM Modern UnregisterOIAEvent method (correct IBM naming)
     */
    public void UnregisterOIAEvent(ECLOIAListener listener) {
        if (listener != null) {
            oiaListeners.remove(listener);

            // Inform the listener that it was unregistered
            try {
                listener.OIANotifyStop(this, STOP_UNREGISTER);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public void registerOIAListener(ECLOIAListener listener) {
        RegisterOIAEvent(listener);
    }

    /**
     * Legacy method for backward compatibility
     */
    public void unregisterOIAListener(ECLOIAListener listener) {
        UnregisterOIAEvent(listener);
    }

    // List of modern OIA event listeners (not legacy ECLOIANotify)
    private final List<ECLOIAListener> oiaListeners;

    // OIA callbacks delivered to all registered listeners
    public void notifyOIAError(ECLErr error) {
        for (haus.nightmare.lib3270j.ecl.ECLOIANotify n : listeners) {
            try {
                n.OIANotifyError(this, error);
            } catch (Exception ignored) {
            }
        }
        for (ECLOIAListener listener : oiaListeners) {
            try {
                listener.OIANotifyError(this, error);
            } catch (Exception ignored) {
            }
        }
        for (com.ibm.eNetwork.ECL.ECLOIANotify hodNotify : hodOiaNotifies) {
            try {
                // Convert ECLErr to HOD ECLErr
                com.ibm.eNetwork.ECL.ECLErr hodErr = error instanceof com.ibm.eNetwork.ECL.ECLErr ?
                        (com.ibm.eNetwork.ECL.ECLErr) error : new com.ibm.eNetwork.ECL.ECLErr(error.getMessage());
                hodNotify.NotifyError(new com.ibm.eNetwork.ECL.ECLOIA(this), hodErr);
            } catch (Exception ignored) {
            }
        }
    }

    public void notifyOIAStop(int reasonCode) {
        for (haus.nightmare.lib3270j.ecl.ECLOIANotify n : listeners) {
            try {
                n.OIANotifyStop(this, reasonCode);
            } catch (Exception ignored) {
            }
        }
        for (ECLOIAListener listener : oiaListeners) {
            try {
                listener.OIANotifyStop(this, reasonCode);
            } catch (Exception ignored) {
            }
        }
        for (com.ibm.eNetwork.ECL.ECLOIANotify hodNotify : hodOiaNotifies) {
            try {
                hodNotify.NotifyStop(new com.ibm.eNetwork.ECL.ECLOIA(this), reasonCode);
            } catch (Exception ignored) {
            }
        }
    }

    // === OIA Wait APIs Implementation ===

    private final ReentrantLock oiaLock = new ReentrantLock();
    private final Condition oiaCondition = oiaLock.newCondition();

    /**
     * signalAll wakes every waitForInput and waitForTransition caller. Each one rechecks its own
     * condition in its loop.
     */
    public void signalWaiters() {
        oiaLock.lock();
        try {
            oiaCondition.signalAll();
        } finally {
            oiaLock.unlock();
        }
    }

    /**
     * Waiters are woken before listeners run, so a blocked waiter can proceed even if a listener
     * is slow. The event is built from live state when the method is called, not from the state
     * that triggered the change.
     */
    public synchronized void notifyOIAChanged() {
        signalWaiters();

        // Create IBM standard event after internal updates
        ECLOIAEvent event = new ECLOIAEvent(
                this,
                1,
                getInputInhibited(),
                getAlphanumericType(),
                isInsertMode(),
                getStatusString()
        );

        // Deliver to each registered legacy ECL listener
        for (haus.nightmare.lib3270j.ecl.ECLOIANotify listener : listeners) {
            try {
                listener.OIANotifyEvent(event);
            } catch (Exception ignored) {
                // Avoid to stop other listeners
            }
        }
        // Deliver to each modern ECL API listeners
        for (ECLOIAListener listener : oiaListeners) {
            try {
                listener.OIANotifyEvent(event);
                // The lock-state convenience callback is sent only when an input processor exists.
                // It fires on every OIA change, not only on lock changes.
                if (inputProcessor != null) {
                    listener.oiaLockStateChanged(event); // Convenience method for lock state changes
                }
            } catch (Exception ignored) {
                // Avoid to stop other listeners
            }
        }
        // Deliver to HOD clients using com.ibm.eNetwork.ECL types
        for (com.ibm.eNetwork.ECL.ECLOIANotify hodNotify : hodOiaNotifies) {
            try {
                hodNotify.OIANotifyEvent(new com.ibm.eNetwork.ECL.ECLOIAEvent(event));
            } catch (Exception ignored) {
            }
        }
    }

    // === Input State ===

    public boolean isInsertMode() {
        return inputProcessor != null && inputProcessor.isInsertMode();
    }

    /**
     * IBM ECL method: IsInsertMode (correct capitalization)
     */
    public boolean IsInsertMode() {
        return isInsertMode();
    }

    public boolean isNumeric() {
        // An unformatted screen has no field attributes, so the cursor position is always reported
        // as non-numeric.
        if (screen == null || !screen.isFormatted()) return false;

        int addr = screen.getCursorAddress();
        // The attribute byte is masked to 0..255 so a sign-extended byte cannot corrupt the
        // numeric test.
        int fa = screen.getFieldAttributeAt(addr) & 0xFF;
        return DS3270Constants.faIsNumeric(fa);
    }

    /**
     * IBM ECL method: IsNumeric (correct capitalization)
     */
    public boolean IsNumeric() {
        return isNumeric();
    }

    public boolean isAlphanumeric() {
        return !isNumeric();
    }

    /**
     * IBM ECL method: IsAlphanumeric (correct capitalization)
     */
    public boolean IsAlphanumeric() {
        return isAlphanumeric();
    }

    public boolean isDBCS() {
        return getAlphanumericType() == 2;
    }

    /**
     * IBM ECL method: IsDBCS (correct capitalization)
     */
    public boolean IsDBCS() {
        return isDBCS();
    }

    public boolean isMessageWaiting() {
        // Always false. The STATE_MSG_WAITING bit set by setMsgWaiting is not consulted here.
        return false;
    }

    /**
     * IBM ECL method: IsMessageWaiting (correct capitalization)
     */
    public boolean IsMessageWaiting() {
        return isMessageWaiting();
    }

    public boolean isCommError() {
        // A null FSM or a null connection state counts as no communication error.
        return fsm != null && fsm.getConnectionState() != null && !fsm.getConnectionState().isConnected();
    }

    /**
     * IBM ECL method: IsCommError (correct capitalization)
     */
    public boolean IsCommError() {
        return isCommError();
    }

    // === Input Inhibit Control ===

    private int inhibitOverride = -1; // -1 means use automatic detection, >= 0 means manual override

    public void setInputInhibited(int reason) {
        // Only a changed value updates the keyboard lock and fires an event, so repeating the same
        // reason is silent. Only reasons 0 and 1 touch the keyboard lock. Other reasons change
        // only what is reported.
        if (inhibitOverride != reason) {
            inhibitOverride = reason;
            // Sync with InputProcessor for consistent behavior
            if (reason == 0 && inputProcessor != null && inputProcessor.isKeyboardLocked()) {
                // Ensure input processor is unlocked when OIA is marked as ready
                inputProcessor.setKeyboardLocked(false);
            } else if (reason == 1 && inputProcessor != null && !inputProcessor.isKeyboardLocked()) {
                // Ensure input processor is locked when OIA shows system inhibited
                inputProcessor.setKeyboardLocked(true);
            }
            notifyOIAChanged();
        }
    }

    /**
     * IBM ECL method: SetInputInhibited (correct capitalization)
     */
    public void SetInputInhibited(int reason) {
        setInputInhibited(reason);
    }

    public int getAlphanumericType() {
        if (screen != null && screen.isFormatted()) {
            int pos = screen.getCursorAddress();
            ExtendedAttribute attr = screen.getCell(pos);
            // Both checks test the cell under the cursor, not the field start. DBCS (2) takes
            // precedence over numeric (1), and numeric over alphanumeric (0).
            if (attr != null && (attr.cs == 3 || attr.db != 0)) {
                return 2; // D
            }
            int fa = screen.getFieldAttributeAt(pos) & 0xFF;
            if (DS3270Constants.faIsNumeric(fa)) {
                return 1; // N
            }
            return 0; // A
        }
        return 0; // A
    }

    /**
     * IBM ECL method: GetAlphanumericType (correct capitalization)
     */
    public int GetAlphanumericType() {
        return getAlphanumericType();
    }

    public String getAlphanumericTypeString() {
        switch (getAlphanumericType()) {
            case 1:
                return "N";
            case 2:
                return "D";
            case 0:
            default:
                return "A";
        }
    }

    /**
     * IBM ECL method: GetAlphanumericTypeString (correct capitalization)
     */
    public String GetAlphanumericTypeString() {
        return getAlphanumericTypeString();
    }

    public boolean isXSystem() {
        return getInputInhibited() == INHIBIT_SYSTEMWAIT;
    }

    /**
     * IBM ECL method: IsXSystem (correct capitalization)
     */
    public boolean IsXSystem() {
        return isXSystem();
    }

    public boolean isXProt() {
        return getInputInhibited() == INHIBIT_PROGCHECK;
    }

    /**
     * IBM ECL method: IsXProt (correct capitalization)
     */
    public boolean IsXProt() {
        return isXProt();
    }

    public boolean isXNum() {
        return getInputInhibited() == INHIBIT_COMMCHECK;
    }

    /**
     * IBM ECL method: IsXNum (correct capitalization)
     */
    public boolean IsXNum() {
        return isXNum();
    }

    public boolean isXWait() {
        return isXSystem();
    }

    /**
     * IBM ECL method: IsXWait (correct capitalization)
     */
    public boolean IsXWait() {
        return isXWait();
    }

    public boolean isXInsert() {
        return isInsertMode();
    }

    /**
     * IBM ECL method: IsXInsert (correct capitalization)
     */
    public boolean IsXInsert() {
        return isXInsert();
    }

    public boolean isXComm() {
        return isCommError() || getInputInhibited() == INHIBIT_OTHERINHIBIT;
    }

    /**
     * IBM ECL method: IsXComm (correct capitalization)
     */
    public boolean IsXComm() {
        return isXComm();
    }

    public boolean isXOverflow() {
        return getInputInhibited() == INHIBIT_MACHCHECK;
    }

    /**
     * IBM ECL method: IsXOverflow (correct capitalization)
     */
    public boolean IsXOverflow() {
        return isXOverflow();
    }

    public boolean isXOperatorDue() {
        // Reason 6 has no named constant. It can appear only through a manual override.
        return getInputInhibited() == 6;
    }

    /**
     * IBM ECL method: IsXOperatorDue (correct capitalization)
     */
    public boolean IsXOperatorDue() {
        return isXOperatorDue();
    }

    public String getStatusString() {
        switch (getInputInhibited()) {
            case 1:
                return "X-SYSTEM";
            case 2:
                return "X-NUM";
            case 3:
                return "X-PROT";
            case 4:
                return "X-OVERFLOW";
            case 5:
                return "X-COMM";
            case 6:
                return "X-OP";
            default:
                // Insert mode is reported only when nothing inhibits input. Any inhibit reason
                // hides it.
                if (isInsertMode()) return "X-INSERT";
                return "READY";
        }
    }

    /**
     * IBM ECL method: GetStatusString (correct capitalization)
     */
    public String GetStatusString() {
        return getStatusString();
    }

    /**
     * Precedence: manual override, then connection loss (5), then keyboard lock (1), then 0. A
     * dropped connection masks a locked keyboard.
     */
    public int getInputInhibited() {
        // Return manual override if set, otherwise return automatic detection
        if (inhibitOverride >= 0) {
            return inhibitOverride;
        }

        // Connection loss is reported as a communication inhibit
        if (isCommError()) return INHIBIT_OTHERINHIBIT;

        // Check InputProcessor lock status for system wait
        if (inputProcessor != null && inputProcessor.isKeyboardLocked()) {
            return INHIBIT_SYSTEMWAIT;
        }

        return INHIBIT_NOTINHIBITED;
    }

    /**
     * IBM ECL method: GetInputInhibited (correct capitalization)
     */
    public int GetInputInhibited() {
        return getInputInhibited();
    }

    public int getInputInhibitedType() {
        return getInputInhibited();
    }

    /**
     * IBM ECL method: GetInputInhibitedType (correct capitalization)
     */
    public int GetInputInhibitedType() {
        return getInputInhibited(); // Same as GetInputInhibited in our implementation
    }

    public boolean isKeyLocked() {
        return getInputInhibited() != INHIBIT_NOTINHIBITED;
    }

    /**
     * IBM ECL method: IsKeyLocked (correct capitalization)
     */
    public boolean IsKeyLocked() {
        return isKeyLocked();
    }

    public boolean waitForInput(long timeoutMs) {
        // Zero or a negative timeout means the default of 120 s. It never means "no wait".
        if (timeoutMs <= 0) timeoutMs = 120_000L; // Sane default
        // Fast path
        if (getInputInhibited() == INHIBIT_NOTINHIBITED) return true;

        oiaLock.lock();
        try {
            long waitNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (getInputInhibited() != INHIBIT_NOTINHIBITED) {
                // awaitNanos returns the remaining time. A value of 0 or less means the budget is
                // spent. Spurious wakeups loop back with the reduced budget.
                if (waitNanos <= 0) return false;
                try {
                    waitNanos = oiaCondition.awaitNanos(waitNanos);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, and reports the
                    // wait as failed.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        } finally {
            oiaLock.unlock();
        }
    }

    /**
     * Legacy method for backward compatibility
     */
    public boolean waitForSysAvailable(long timeoutMs) {
        return waitForInput(timeoutMs);
    }

    /**
     * IBM ECL method: WaitForSystemAvailable (correct capitalization)
     */
    public boolean WaitForSystemAvailable(long timeoutMs) {
        return waitForSysAvailable(timeoutMs);
    }

    /**
     * IBM ECL method: WaitForInput (correct capitalization)
     */
    public boolean WaitForInput(long timeoutMs) {
        return waitForInput(timeoutMs);
    }

    /**
     * Legacy method for backward compatibility
     */
    public boolean waitForAppAvailable(long timeoutMs) {
        return waitForInput(timeoutMs);
    }

    /**
     * IBM ECL method: WaitForAppAvailable (correct capitalization)
     */
    public boolean WaitForAppAvailable(long timeoutMs) {
        return waitForAppAvailable(timeoutMs);
    }

    public boolean waitForTransition(long timeoutMs) {
        if (timeoutMs <= 0) timeoutMs = 120_000L;
        // Wait for ANY change in input inhibited state.
        int startState = getInputInhibited();

        oiaLock.lock();
        try {
            long waitNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (getInputInhibited() == startState) { // Wait for change
                if (waitNanos <= 0) return false;
                try {
                    waitNanos = oiaCondition.awaitNanos(waitNanos);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // The state has changed, return true immediately.
            return true;
        } finally {
            oiaLock.unlock();
        }
    }

    /**
     * IBM ECL method: WaitForTransition (correct capitalization)
     */
    public boolean WaitForTransition(long timeoutMs) {
        return waitForTransition(timeoutMs);
    }

    // === Extended State ===

    public synchronized long GetStatusFlagsEx() {
        // The stored state is combined with live queries. Bits computed here are never written
        // back to state.
        long result = state;
        if (isInsertMode()) result |= STATE_INSERT;
        if (isNumeric()) result |= STATE_NUMFIELD;
        if (screen != null && screen.isEntryAssistDOCmode()) result |= STATE_DOC_MODE;
        if (screen != null && screen.isEntryAssistWordWrap()) result |= STATE_WORDWRAP;
        if (isApl()) {
            result |= STATE_APL;
        }
        if (isXSystem()) {
            // 0x40 and 0x80 coincide with STATE_SYS_LOCK and STATE_COMM_CHECK. So X-SYSTEM and
            // X-COMM show up as those do-not-enter bits in the result.
            result |= 0x40L; // Bit 6: X-SYSTEM
        }
        if (isXComm()) {
            result |= 0x80L; // Bit 7: X-COMM
        }
        return result;
    }

    /**
     * IBM ECL method: GetStatusFlags (correct capitalization)
     */
    public int GetStatusFlags() {
        // The cast keeps the low 32 bits. DOC_MODE and WORDWRAP (bits 32 and 33) vanish, and bit
        // 31 makes the result negative.
        return (int) GetStatusFlagsEx();
    }

    /**
     * Legacy method for backward compatibility
     */
    public int getStatusFlags() {
        return GetStatusFlags();
    }

    /**
     * Legacy method for backward compatibility
     */
    public long getStatusFlagsEx() {
        return GetStatusFlagsEx();
    }

    public boolean isApl() {
        return inputProcessor != null && inputProcessor.isAplKeyboardMode();
    }

    /**
     * IBM ECL method: IsApl (correct capitalization)
     */
    public boolean IsApl() {
        return isApl();
    }

    // === Enhanced Mode Queries ===

    public boolean isDocMode() {
        return screen != null && screen.isEntryAssistDOCmode();
    }

    /**
     * IBM ECL method: IsDocMode (correct capitalization)
     */
    public boolean IsDocMode() {
        return isDocMode();
    }

    public boolean isWordWrap() {
        return screen != null && screen.isEntryAssistWordWrap();
    }

    /**
     * IBM ECL method: IsWordWrap (correct capitalization)
     */
    public boolean IsWordWrap() {
        return isWordWrap();
    }


    // === Low-level State Change ===

    public synchronized void setBitmaskState(long bitmask, boolean active) {
        // previousState records only the state before the latest change. Each setter overwrites
        // it.
        previousState = state;
        if (active) state |= bitmask;
        else state &= ~bitmask;
        notifyOIAChanged();
    }

    /**
     * Each call replaces any earlier do-not-enter reason, because the whole mask is cleared first.
     * Unknown reason IDs fall back to SYS_LOCK. Example: reason 9 sets 2097152 | 128.
     */
    public synchronized void setDoNotEnter(int reasonID, int enumID) {
        long dneBit;
        switch (reasonID) {
            case 7:
                dneBit = STATE_TIME;
                break;
            case 8:
                dneBit = STATE_SYS_LOCK;
                break;
            case 9:
                dneBit = STATE_COMM_ERR_REM | STATE_COMM_CHECK;
                break;
            case 10:
                dneBit = STATE_PROG_CHECK;
                break;
            case 11:
                dneBit = STATE_WHAT_KEY;
                break;
            case 12:
                dneBit = STATE_FN_MINUS;
                break;
            case 13:
                dneBit = STATE_ELSEWHERE;
                break;
            case 14:
                dneBit = STATE_MORE_THAN;
                break;
            case 15:
                dneBit = STATE_SYM_MINUS;
                break;
            case 55:
                dneBit = STATE_INPUT_ERROR;
                break;
            default:
                dneBit = STATE_SYS_LOCK;
        }

        previousState = state;
        // STATE_DO_NOT_ENTER does not include COMM_ERR_REM, so a reason-9 remnant survives a later
        // setDoNotEnter. Only clearDoNotEnter removes it.
        state &= ~STATE_DO_NOT_ENTER;
        state |= dneBit;
        stateData = String.valueOf(enumID);
        notifyOIAChanged();
    }

    public synchronized void clearDoNotEnter() {
        previousState = state;
        state &= ~STATE_DO_NOT_ENTER;
        stateData = null;
        state &= ~STATE_COMM_ERR_REM;
        notifyOIAChanged();
    }

    public synchronized void setReadyConnect(int reasonID, String enumString) {
        long bit = 0;
        boolean disableExclusive = false;

        switch (reasonID) {
            case 1:
                bit = STATE_CONTROLLER_READY;
                break;
            case 2:
                bit = STATE_A_ONLINE;
                break;
            case 3:
                bit = STATE_B_ONLINE;
                break;
            case 4:
                bit = STATE_MY_JOB;
                break;
            case 5:
                bit = STATE_OP_SYS;
                break;
            case 6:
                bit = STATE_UNOWNED;
                break;
            case 69:
                // The long literal keeps the value at bit 31 only. The int constant would
                // sign-extend to the high 32 bits. A single blank enumString toggles the flag off,
                // but only when it is already set.
                bit = 0x80000000L; // STATE_ENCRYPT as an unsigned 32-bit flag
                if (" ".equals(enumString) && (state & 0x80000000L) != 0) {
                    disableExclusive = true;
                }
                break;
        }

        // Unknown reason IDs leave bit 0, so they change nothing and fire no event.
        if (bit != 0) {
            previousState = state;
            // MY_JOB, OP_SYS and UNOWNED are mutually exclusive. Any accepted reason clears all
            // three first, including reasons 1, 2, 3 and 69.
            state &= ~(STATE_MY_JOB | STATE_OP_SYS | STATE_UNOWNED);
            if (disableExclusive) state &= ~bit;
            else state |= bit;
            stateData = enumString;
            notifyOIAChanged();
        }
    }

    public synchronized void setMsgWaiting(boolean active) {
        setBitmaskState(STATE_MSG_WAITING, active);
    }

    public synchronized void setOiaInvisible() {
        oiaInvisible = true;
        setBitmaskState(STATE_OIA_SUPPRESS, true);
    }

    public synchronized void setOiaHostControl() {
        // Each call fires two change events. Listeners briefly see both control bits set (HOST
        // then HOD) or both clear.
        setBitmaskState(STATE_HOST_CONTROL, true);
        setBitmaskState(STATE_HOD_CONTROL, false);
    }

    public synchronized void setOiaHODControl() {
        setBitmaskState(STATE_HOD_CONTROL, true);
        setBitmaskState(STATE_HOST_CONTROL, false);
    }

    // === Utility ===

    public synchronized void writeToOIA(String msg) {
        // A null message is stored as an empty string.
        oiaText = msg != null ? msg : "";
        notifyOIAChanged();
    }

    // === BIDI OIA Sub-Class ===
    private ECLOIABIDI oiaBidi;

    public synchronized ECLOIABIDI GetECLOIABIDI() {
        // Created lazily, once, under this object's monitor. Later calls return the same instance.
        if (oiaBidi == null) oiaBidi = new ECLOIABIDI(screen, inputProcessor, fsm);
        return oiaBidi;
    }

    public ECLOIABIDI getECLOIABIDI() {
        return GetECLOIABIDI();
    }

    // === THAI OIA Sub-Class ===
    private ECLOIATHAI oiaThai;


    public synchronized ECLOIATHAI GetECLOIATHAI() {
        if (oiaThai == null) oiaThai = new ECLOIATHAI(screen, inputProcessor, fsm);
        return oiaThai;
    }

    public ECLOIATHAI getECLOIATHAI() {
        return GetECLOIATHAI();
    }

    // === Hindi OIA Sub-Class ===
    private ECLOIAHindi oiaHindi;

    public synchronized ECLOIAHindi GetECLOIAHindi() {
        if (oiaHindi == null) oiaHindi = new ECLOIAHindi(screen, inputProcessor, fsm);
        return oiaHindi;
    }

    public ECLOIAHindi getECLOIAHindi() {
        return GetECLOIAHindi();
    }

    // === Internal State Fields ===
    protected long state = STATE_CONTROLLER_READY | STATE_ONLINE;       // Current internal state bitmask
    protected long previousState = 0;
    protected String stateData = null;
    private String oiaText = "";
    private boolean oiaInvisible = false;

    // Nested alias of the package-level ECLOIANotify interface
    public interface ECLOIANotify extends haus.nightmare.lib3270j.ecl.ECLOIANotify {}
}
