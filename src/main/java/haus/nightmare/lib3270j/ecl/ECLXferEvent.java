package haus.nightmare.lib3270j.ecl;

import java.util.EventObject;

/**
 * One step of a file transfer. The event types are:
 * <ul>
 *   <li>1: the transfer was initiated</li>
 *   <li>2: the transfer is running, or more bytes were transferred</li>
 *   <li>3: the transfer ended; error 0 means success, any other error a failure the host
 *       reported at the end</li>
 *   <li>4: the transfer was aborted (error 3 for an invalid configuration)</li>
 *   <li>5: the user cancelled the transfer</li>
 * </ul>
 */
public class ECLXferEvent extends EventObject {

    /**
     * Fixed value, so the serialized form keeps matching as long as the fields do. EventObject's
     * source is transient, so after deserialization getSource returns null.
     */
    private static final long serialVersionUID = 1L;

    private final int eventType;
    private final long bytesTransferred;
    private final long totalBytes;
    private final int error;
    private final String message;
    private final String localFile;
    private final String hostFile;

    /**
     * Creates an event.
     *
     * @param source           the object that runs the transfer
     * @param eventType        the event type, see the class description
     * @param bytesTransferred the bytes transferred so far
     * @param totalBytes       the expected total, or 0 if unknown
     * @param error            0 for no error, otherwise an error code
     * @param message          a readable description
     * @param localFile        the local file name
     * @param hostFile         the host file name
     */
    public ECLXferEvent(Object source, int eventType, long bytesTransferred, long totalBytes,
                        int error, String message, String localFile, String hostFile) {
        super(source);
        this.eventType = eventType;
        this.bytesTransferred = bytesTransferred;
        // 0 means unknown, so a progress ratio must guard against dividing by it.
        this.totalBytes = totalBytes;
        this.error = error;
        this.message = message;
        this.localFile = localFile;
        this.hostFile = hostFile;
    }

    /**
     * Returns the event type.
     *
     * @return the event type, see the class description
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the bytes transferred so far.
     *
     * @return the byte count
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Returns the expected total.
     *
     * @return the total, or 0 if unknown
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns the error code.
     *
     * @return 0 for no error
     */
    public int getError() {
        return error;
    }

    /**
     * Returns the description.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the local file name.
     *
     * @return the local file name
     */
    public String getLocalFile() {
        return localFile;
    }

    /**
     * Returns the host file name.
     *
     * @return the host file name
     */
    public String getHostFile() {
        return hostFile;
    }

    /**
     * Tells whether the transfer ended successfully.
     *
     * @return true for an end event without error
     */
    public boolean isCompleted() {
        // Only type 3 with error 0 counts as complete. Types 1 and 2 are neither complete nor
        // aborted.
        return eventType == 3 && error == 0;
    }

    /**
     * Tells whether the transfer ended without success: aborted, cancelled, or ended with an
     * error the host reported.
     *
     * @return true if the transfer failed
     */
    public boolean isAborted() {
        // Type 3 with a nonzero error counts as aborted, so for a type-3 event exactly one of
        // isCompleted and isAborted is true.
        return eventType == 4 || eventType == 5 || (eventType == 3 && error != 0);
    }
}
