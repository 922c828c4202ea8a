package haus.nightmare.lib3270j.datastream;

/**
 * Runtime exception to indicate that a FastByteBuffer exceeded its configured maximum capacity. This
 * usually means that the 3270 host stream cannot fit into the configured maximum buffer size. The caller can
 * catch this specific type and react appropriately (e.g., disconnect, drop frame, or expand limit
 * if configured).
 */
public class FramingBufferOverflowException extends RuntimeException {
    /**
     * Create an exception with a message.
     * @param message message text.
     */
    public FramingBufferOverflowException(String message) {
        super(message);
    }

    /**
     * Create an exception with message and cause.
     * @param message message text.
     * @param cause underlying cause.
     */
    public FramingBufferOverflowException(String message, Throwable cause) {
        super(message, cause);
    }
}

// End of haus/nightmare/lib3270j/datastream/FramingBufferOverflowException.java
