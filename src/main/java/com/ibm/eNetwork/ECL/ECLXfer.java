package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLXferEvent;
import com.ibm.eNetwork.ECL.event.ECLXferListener;
import haus.nightmare.lib3270j.ft.FTConfig;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ECL file transfer wrapper. Transfers are passed to the lib3270j delegate and waited for;
 * a failure is reported as an ECL error.
 */
public class ECLXfer {
    /** lib3270j delegate, when present. */
    private final haus.nightmare.lib3270j.ecl.ECLXfer delegate;
    /** The delegate listener registered for each legacy listener, to unregister it by. */
    private final Map<ECLXferListener, haus.nightmare.lib3270j.ecl.ECLXferListener> bridges = new ConcurrentHashMap<>();

    /**
     * Creates a transfer wrapper from an optional ECL session.
     *
     * @param ecl ECL session
     * @param ignored unused flag
     */
    public ECLXfer(ECLSession ecl, Boolean ignored) {
        // Without a session or lib3270j delegate the transfer is inert: sends and receives do
        // nothing and raise no error.
        this.delegate = ecl != null && ecl.getDelegate() != null ? ecl.getDelegate().GetXfer() : null;
    }

    /**
     * Creates a transfer wrapper around an existing lib3270j transfer object.
     *
     * @param delegate lib3270j transfer object
     */
    public ECLXfer(haus.nightmare.lib3270j.ecl.ECLXfer delegate) {
        this.delegate = delegate;
    }

    /**
     * Sends a file to the host through the delegate and returns when the transfer has ended.
     */
    public void SendFile(String spec, String ind, String ec) throws ECLErr {
        if (delegate != null) {
            // Any non-zero code from the delegate is raised as ECL0150 with the code as its text,
            // for example a code of 3 gives the text "3".
            awaitEnd("ECLXfer:SendFile", () -> delegate.SendFile(spec, ind, ec));
        }
    }

    /**
     * Receives a host file through the delegate and returns when the transfer has ended.
     */
    public void ReceiveFile(String spec, String ind, String ec) throws ECLErr {
        if (delegate != null) {
            // Same rule as SendFile: zero is success, any other code becomes ECL0150.
            awaitEnd("ECLXfer:ReceiveFile", () -> delegate.ReceiveFile(spec, ind, ec));
        }
    }

    /**
     * Starts a transfer and waits for its end: the delegate returns once the command is typed,
     * and the host's answer comes later as an event. A failed or cancelled transfer (Cancel from
     * another thread ends the wait) is raised as ECL0150 with the reason as its text.
     */
    private void awaitEnd(String where, java.util.function.IntSupplier start) throws ECLErr {
        java.util.concurrent.CompletableFuture<haus.nightmare.lib3270j.ecl.ECLXferEvent> end =
                new java.util.concurrent.CompletableFuture<>();
        haus.nightmare.lib3270j.ecl.ECLXferListener listener = e -> {
            if (e.isCompleted() || e.isAborted()) {
                end.complete(e);
            }
        };
        delegate.addXferListener(listener);
        try {
            int rc = start.getAsInt();
            if (rc != 0) {
                throw new ECLErr(where, "ECL0150", String.valueOf(rc));
            }
            haus.nightmare.lib3270j.ecl.ECLXferEvent e = end.get();
            if (!e.isCompleted()) {
                throw new ECLErr(where, "ECL0150", e.getMessage());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ECLErr(where, "ECL0150", "interrupted");
        } catch (java.util.concurrent.ExecutionException e) {
            throw new ECLErr(e);
        } finally {
            delegate.removeXferListener(listener);
        }
    }

    /** Cancels a running transfer. */
    public void Cancel() {
        if (delegate != null) {
            delegate.Cancel();
        }
    }

    /**
     * Registers a listener for the delegate's transfer events: each event is passed on, a failed
     * or cancelled transfer also as an error, and the end of a transfer as a stop with its code.
     */
    public void RegisterXferEvent(ECLXferListener listener) {
        if (delegate == null || listener == null || bridges.containsKey(listener)) {
            return;
        }
        haus.nightmare.lib3270j.ecl.ECLXferListener bridge = e -> {
            FTConfig config = delegate.getConfig();
            boolean receive = config != null && config.isReceive();
            // On a receive the host file is the source and the local file the target.
            listener.XferNotifyEvent(new ECLXferEvent(this, e.getBytesTransferred(),
                    e.getTotalBytes() > 0 ? e.getTotalBytes() : -1,
                    receive ? e.getHostFile() : e.getLocalFile(),
                    receive ? e.getLocalFile() : e.getHostFile(), receive));
            if (e.isAborted()) {
                listener.XferNotifyError(this, new ECLErr("ECLXfer", "ECL0150", e.getMessage()));
            }
            if (e.isCompleted() || e.isAborted()) {
                listener.XferNotifyStop(this, e.getError());
            }
        };
        bridges.put(listener, bridge);
        delegate.addXferListener(bridge);
    }

    public void UnregisterXferEvent(ECLXferListener listener) {
        haus.nightmare.lib3270j.ecl.ECLXferListener bridge = listener != null ? bridges.remove(listener) : null;
        if (bridge != null) {
            delegate.removeXferListener(bridge);
        }
    }

    public haus.nightmare.lib3270j.ecl.ECLXfer getDelegate() {
        return delegate;
    }
}
