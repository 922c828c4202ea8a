package haus.nightmare.lib3270j.datastream;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Fast growable byte buffer optimized for TN3270 Data Stream Parsing
 *
 * <p>This class provides growable byte storage designed for intercepting and accumulating 3270
 * console data streams from the network layer. Key use cases include:
 *
 * <ul>
 *   <li>Accumulating multi-packet 3270 data streams from TN3270/Telnet connections
 *   <li>Buffering incoming network data before processing by the TN3270 parser
 *   <li>Storing intermediate 3270 data frames with automatic capacity management
 *   <li>High-performance data collection with minimal allocation overhead
 *   <li>Thread-confined access for network I/O pipeline (not thread-safe)
 * </ul>
 *
 * <p><b>Thread safety:</b> This class is <em>not</em> thread-safe. It is intended to be confined to
 * a single IO thread.
 *
 * <p><b>Growth policy:</b> The internal byte array grows by doubling its current size on demand,
 * capped at a configurable maximum. Growth is performed with {@link Arrays#copyOf(byte[], int)}. If
 * an append would exceed the configured maximum capacity, an {@link
 * FramingBufferOverflowException} is thrown to signal data loss risk in the stream.
 *
 * <p><b>Performance characteristics:</b>
 *
 * <ul>
 *   <li>Append operations are amortized O(1) with occasional O(n) growth
 *   <li>Direct access to internal buffer avoids defensive copies in hot paths
 *   <li>No synchronization overhead for single-threaded access patterns
 *   <li>Optimized for bulk byte operations common in 3270 stream processing
 * </ul>
 */
public class FastByteBuffer extends OutputStream {

	/**
	 * Default initial capacity of the buffer.
	 *
	 * <p>Defaults to 32KB. Modify if you know typical buffer sizes in advance to reduce growth
	 * operations.
	 */
	public static final int DEFAULT_INITIAL_CAPACITY = 32 * 1024; // 32KB is a reasonable default

	/**
	 * Default maximum capacity of the buffer.
	 *
	 * <p>Defaults to 128KB. The buffer will grow dynamically up to this limit.
	 */
	public static final int DEFAULT_MAX_CAPACITY = 128 * 1024; // 128KB default max

	private byte[] buf; // internal byte array
	private int count; // number of valid bytes
	private int maxCapacity; // maximum capacity
	private final int initialCapacity; // initial capacity

	/** Create a new buffer with default initial and maximum capacity. */
	public FastByteBuffer() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_MAX_CAPACITY);
	}

	/**
	 * Create a new buffer with the specified initial capacity and default maximum.
	 *
	 * @param initialCapacity starting capacity in bytes.
	 */
	public FastByteBuffer(int initialCapacity) {
		// The maximum is never below the requested start, so a large initial capacity raises it
		// rather than being cut down.
		this(initialCapacity, Math.max(initialCapacity, DEFAULT_MAX_CAPACITY));
	}

	/**
	 * Create a new buffer with the specified initial and maximum capacity.
	 *
	 * @param initialCapacity starting capacity in bytes.
	 * @param maxCapacity maximum capacity the buffer can grow to.
	 */
	public FastByteBuffer(int initialCapacity, int maxCapacity) {
		// The starting size is at least 32 bytes. A zero or negative request also becomes 32, so
		// doubling always makes progress.
		this.initialCapacity = Math.max(32, initialCapacity);
		// The maximum is never below the starting size, so the first allocation cannot already
		// break the limit.
		this.maxCapacity = Math.max(this.initialCapacity, maxCapacity);
		this.buf = new byte[this.initialCapacity];
		this.count = 0;
	}

	/**
	 * Return the maximum capacity.
	 *
	 * @return maximum capacity.
	 */
	public int getMaxCapacity() {
		return maxCapacity;
	}

	/**
	 * Set the maximum capacity.
	 *
	 * @param maxCapacity the new maximum capacity.
	 */
	public void setMaxCapacity(int maxCapacity) {
		// Lowering this below the current array length does not shrink the buffer until reset is
		// called.
		this.maxCapacity = Math.max(initialCapacity, maxCapacity);
	}

	/**
	 * Return the initial capacity of the buffer.
	 *
	 * @return the initial capacity in bytes.
	 */
	public int getInitialCapacity() {
		return initialCapacity;
	}

	/**
	 * Ensure capacity for the requested number of bytes.
	 *
	 * @param required the required number of bytes in the buffer.
	 */
	private void ensureCapacity(int required) {
		// The limit check comes before growth, so a write that would overflow fails without
		// changing buf or count. A sum that overflows int becomes negative and slips past both
		// checks.
		if (required > maxCapacity) {
			throw new FramingBufferOverflowException(
					"FastByteBuffer exceeded maximum capacity of " + maxCapacity + " bytes (requested: " + required + ")");
		}
		if (required > buf.length) {
			// The buffer doubles but is capped at the maximum. For example, with 32768 bytes and a
			// 131072 maximum, a need for 40000 bytes grows the array to 65536.
			int newCap = Math.min(maxCapacity, Math.max(buf.length << 1, required));
			buf = Arrays.copyOf(buf, newCap);
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		// Only the low 8 bits of b are kept, as OutputStream requires.
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// A null array or non-positive length is silently ignored rather than thrown, unlike the
		// usual OutputStream contract. The offset is not checked here.
		if (b == null || len <= 0) {
			return;
		}
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Direct access to internal buffer for zero-copy reads.
	 *
	 * <p>Callers should use only in a confined thread or after appropriate synchronization.
	 *
	 * @return the internal buffer (may be larger than size).
	 */
	public byte[] buffer() {
		// The array is shared and may be replaced by a later growth or reset, so only the first
		// size() bytes are valid, and only until the next write.
		return buf;
	}

	/**
	 * Number of valid bytes in the buffer.
	 *
	 * @return current number of bytes.
	 */
	public int size() {
		return count;
	}

	/**
	 * Clears logical content and resets position; capacity is retained unless it exceeds the maximum.
	 */
	public void reset() {
		count = 0;
		// Shrink if above the maximum capacity
		if (buf.length > maxCapacity) {
			// Old contents are dropped here, which is fine because count is already 0.
			buf = new byte[maxCapacity];
		}
	}

	/**
	 * Zero-allocation view over the valid region as a ByteBuffer.
	 *
	 * <p>The returned read-only buffer wraps the internal array, so later writes to this
	 * FastByteBuffer may show through it. Do not use this view after appending more bytes unless you
	 * fetch a fresh view.
	 *
	 * @return a read-only ByteBuffer backed by the internal array.
	 */
	public ByteBuffer asByteBuffer() {
		return ByteBuffer.wrap(buf, 0, count).asReadOnlyBuffer();
	}

	/**
	 * Slice a sub-region [offset, offset+length) as a read-only ByteBuffer.
	 *
	 * @param offset absolute offset within the valid region.
	 * @param length length in bytes.
	 * @return a read-only ByteBuffer wrapping the requested region.
	 */
	public ByteBuffer slice(int offset, int length) {
		// The region is checked against count, not buf.length, so bytes past the valid end are
		// never exposed. An offset plus length that overflows int is not caught.
		if (offset < 0 || length < 0 || (offset + length) > count) {
			throw new IndexOutOfBoundsException(
					"offset=" + offset + " length=" + length + " size=" + count);
		}
		// slice() makes the new view's position 0 line up with the given offset.
		return ByteBuffer.wrap(buf, offset, length).slice().asReadOnlyBuffer();
	}
	/**
	 * Access internal array with exact size.
	 *
	 * <p>This creates a defensive copy. Prefer direct processing via {@link #buffer()} and {@link
	 * #size()} where convenient, or process a read-only {@link ByteBuffer} view to avoid copying.
	 *
	 * @return a copy of the valid region as a new byte array.
	 */
	public byte[] toByteArray() {
		// This copies exactly count bytes, so an empty buffer gives a zero-length array.
		return Arrays.copyOf(buf, count);
	}
}

// End of haus/nightmare/lib3270j/datastream/FastByteBuffer.java
