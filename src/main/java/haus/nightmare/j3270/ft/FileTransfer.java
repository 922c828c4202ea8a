package haus.nightmare.j3270.ft;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLXfer;
import haus.nightmare.lib3270j.ecl.ECLXferEvent;
import haus.nightmare.lib3270j.ecl.ECLXferListener;
import haus.nightmare.lib3270j.ft.FTConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Runs IND$FILE transfers for one session window: starts them on the session's
 * {@link ECLXfer}, turns its events into {@link FileTransferCallback} calls on the Swing event
 * thread, and tells the window while a transfer is active (the window then keeps the keyboard
 * locked).
 */
public class FileTransfer {

    private static final Logger log = Logger.getLogger(FileTransfer.class.getName());

    /** Progress of a transfer, always called on the Swing event thread. */
    public interface FileTransferCallback {
        /** The transfer command has been typed; the host has not answered yet. */
        void onTransferStarted();

        /** The host started the transfer. */
        void onTransferRunning();

        /** @param total bytes moved so far */
        void onBytesTransferred(long total);

        /** @param summary a line for the user about the finished transfer */
        void onTransferComplete(String summary);

        /** @param reason why the transfer failed or stopped */
        void onTransferAborted(String reason);
    }

    private final Telnet3270Client client;
    private final FileTransferCallback callback;
    /**
     * One instance kept for the object's lifetime, so the listener that startTransfer adds is the
     * same object that finish removes.
     */
    private final ECLXferListener listener = this::onXferEvent;

    /** True from a successful start until the end event; set before the library starts. */
    private volatile boolean active;
    /**
     * Set by cancel; the start thread reads it after the library returns, to stop a transfer that
     * was cancelled while the library was still starting it.
     */
    private volatile boolean cancelled;
    /**
     * Chooses between the "Sent" and "Received" wording in the summary.
     */
    private volatile boolean sending;
    /**
     * The last byte count passed to the callback, used to drop repeated counts. It is reset to 0
     * for each transfer.
     */
    private volatile long lastBytes;

    /**
     * @param client   the session to transfer over
     * @param callback receives progress on the Swing event thread
     */
    public FileTransfer(Telnet3270Client client, FileTransferCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /** @return the session this coordinator transfers over */
    public Telnet3270Client getClient() {
        return client;
    }

    /**
     * Checks a transfer and starts it in the background.
     *
     * @param config what to transfer
     * @return null when the transfer was started, otherwise the reason it was not (for the user)
     */
    public synchronized String startTransfer(FTConfig config) {
        if (config == null) {
            return "No transfer was specified.";
        }
        ECLXfer xfer = client != null ? client.getXfer() : null;
        if (xfer == null || !client.isConnected()) {
            return "Not connected to a host.";
        }
        if (active || xfer.isTransferActive()) {
            return "A file transfer is already in progress.";
        }
        // Checked here so the error comes back to the dialog once; the library would report the
        // same failure again as an abort event.
        String error = config.validate();
        if (error != null) {
            return error;
        }
        // Set before the listener is added and before the thread starts, so a second startTransfer
        // or an early end event already sees this transfer as active.
        active = true;
        cancelled = false;
        sending = config.isSend();
        lastBytes = 0;
        // Added before the library runs, so no event from the start of the transfer is missed.
        xfer.addXferListener(listener);
        // The library waits for the keyboard (up to a few seconds) and types the command, so it
        // must not run on the event thread that called us.
        Thread t = new Thread(() -> {
            try {
                if (config.isSend()) {
                    xfer.putFile(config, listener);
                } else {
                    xfer.getFile(config, listener);
                }
                // A cancel that came while the library was still waiting found nothing to stop.
                if (cancelled) {
                    xfer.cancelTransfer();
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "File transfer could not start", e);
                // Clears active and drops the listener, so the user can start another transfer
                // after a failed start.
                finish(false, "Could not start the transfer: " + e.getMessage());
            }
        }, "FileTransfer-Start");
        // A daemon thread, so a start still waiting for the keyboard does not keep the application
        // from exiting.
        t.setDaemon(true);
        t.start();
        return null;
    }

    /** Stops the running transfer; the callback then gets onTransferAborted. */
    public void cancel() {
        // Nothing to stop before a start or after the end has been reported.
        if (!active) {
            return;
        }
        cancelled = true;
        ECLXfer xfer = client.getXfer();
        if (xfer != null) {
            xfer.cancelTransfer();
        }
    }

    /**
     * Called by the window after each screen update. The session already passes every update to
     * its ECLXfer, so forwarding here would run the transfer's screen handling twice; this only
     * notices a session that dropped mid-transfer, which sends the library no event.
     */
    public void onScreenUpdated() {
        if (active && !client.isConnected()) {
            // Finished first: it drops our listener, so the library's own abort event is not
            // reported a second time.
            finish(false, "The connection to the host was lost.");
            ECLXfer xfer = client.getXfer();
            if (xfer != null) {
                // Ended here: a cancel would wait for the host's next request, which cannot come.
                xfer.onTransferAborted("The connection to the host was lost.");
            }
        }
    }

    /** @return true from the start of a transfer until it completes, fails or is cancelled */
    public boolean isTransferActive() {
        if (active) {
            return true;
        }
        ECLXfer xfer = client != null ? client.getXfer() : null;
        return xfer != null && xfer.isTransferActive();
    }

    private void onXferEvent(ECLXferEvent event) {
        switch (event.getEventType()) {
            case 1:
                SwingUtilities.invokeLater(callback::onTransferStarted);
                break;
            case 2:
                // Running and byte-count events share a type; a changed count means progress,
                // and no bytes yet means the host has just started. A repeated count (the
                // end-of-file reply of an upload reports it again) is no news.
                long bytes = event.getBytesTransferred();
                if (bytes != lastBytes) {
                    lastBytes = bytes;
                    SwingUtilities.invokeLater(() -> callback.onBytesTransferred(bytes));
                } else if (bytes == 0) {
                    SwingUtilities.invokeLater(callback::onTransferRunning);
                }
                break;
            // Any other type ends the transfer only when it reports completed or aborted; other
            // events are ignored.
            default:
                if (event.isCompleted()) {
                    finish(true, summary(event));
                } else if (event.isAborted()) {
                    finish(false, event.getMessage());
                }
                break;
        }
    }

    /**
     * Synchronized with startTransfer, so a new start cannot overlap the clearing of active and
     * the removal of the listener.
     */
    private synchronized void finish(boolean success, String text) {
        if (!active) {
            return; // already reported, for example a drop followed by the library's own abort
        }
        active = false;
        ECLXfer xfer = client.getXfer();
        if (xfer != null) {
            xfer.removeXferListener(listener);
        }
        SwingUtilities.invokeLater(() -> {
            if (success) {
                callback.onTransferComplete(text);
            } else {
                // An abort without a message still gets a reason for the user.
                callback.onTransferAborted(text != null ? text : "Transfer failed");
            }
        });
    }

    private String summary(ECLXferEvent event) {
        // A missing or empty name gets a generic wording, for example "Sent report.txt to the host
        // file (1024 bytes).".
        String host = event.getHostFile() != null && !event.getHostFile().isEmpty() ? event.getHostFile() : "the host file";
        String local = event.getLocalFile() != null && !event.getLocalFile().isEmpty() ? event.getLocalFile() : "the local file";
        return (sending ? "Sent " + local + " to " + host : "Received " + host + " into " + local)
                + " (" + event.getBytesTransferred() + " bytes).";
    }
}
