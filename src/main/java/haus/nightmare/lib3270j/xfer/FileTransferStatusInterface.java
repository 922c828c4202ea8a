package haus.nightmare.lib3270j.xfer;

/**
 * Receives the progress of one transfer started through {@link FileTransferInterface}.
 */
public interface FileTransferStatusInterface {

    /**
     * Called before the transfer starts.
     *
     * @param fileName   the local file name
     * @param totalBytes the local file's size, or -1 if it does not exist yet
     */
    void setFileInfo(String fileName, long totalBytes);

    /** Called when the transfer starts. */
    void startTransfer();

    /**
     * Called with the number of bytes transferred so far.
     *
     * @param bytes the running total
     */
    void bytesTransfered(long bytes);

    /** Called when the transfer has completed. */
    void transferComplete();

    /**
     * Called with each progress report together with the expected total. Receivers that only
     * track the byte count through {@link #bytesTransfered(long)} need not implement it.
     *
     * @param bytes   the running total
     * @param total   the expected total, or 0 or less if unknown
     * @param percent the share done, or -1 if the total is unknown
     */
    default void onProgress(long bytes, long total, int percent) {
    }
}
