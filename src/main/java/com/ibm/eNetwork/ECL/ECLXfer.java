package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLXferListener;

/**
 * ECL file transfer wrapper. Transfers are passed to the lib3270j delegate;
 * a non-zero result is reported as an ECL error.
 */
public class ECLXfer {
    /** lib3270j delegate, when present. */
    private final haus.nightmare.lib3270j.ecl.ECLXfer delegate;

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
     * Sends a file to the host through the delegate.
     */
    public void SendFile(String spec, String ind, String ec) throws ECLErr {
        if (delegate != null) {
            int rc = delegate.SendFile(spec, ind, ec);
            // Any non-zero code from the delegate is raised as ECL0150 with the code as its text,
            // for example a code of 3 gives the text "3".
            if (rc != 0) {
                throw new ECLErr("ECLXfer:SendFile", "ECL0150", String.valueOf(rc));
            }
        }
    }

    /**
     * Receives a host file through the delegate.
     */
    public void ReceiveFile(String spec, String ind, String ec) throws ECLErr {
        if (delegate != null) {
            int rc = delegate.ReceiveFile(spec, ind, ec);
            // Same rule as SendFile: zero is success, any other code becomes ECL0150.
            if (rc != 0) {
                throw new ECLErr("ECLXfer:ReceiveFile", "ECL0150", String.valueOf(rc));
            }
        }
    }

    /** Cancels a running transfer. */
    public void Cancel() {
        if (delegate != null) {
            delegate.Cancel();
        }
    }

    public void RegisterXferEvent(ECLXferListener listener) {
        // Transfer events are not supported.
    }

    public void UnregisterXferEvent(ECLXferListener listener) {
        // Transfer events are not supported.
    }

    public haus.nightmare.lib3270j.ecl.ECLXfer getDelegate() {
        return delegate;
    }
}
