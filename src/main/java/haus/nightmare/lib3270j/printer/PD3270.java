package haus.nightmare.lib3270j.printer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Printer Data Stream handler for 3270 printer sessions.
 * <p>
 * Manages print data output to files, printers, or in-memory capture for
 * RPA screen scraping applications. This class handles the destination
 * abstraction and provides an API that the PS3270 (Print Stream Format)
 * processor uses to output formatted print data.
 * <p>
 * By default, all print output is captured in an in-memory byte buffer
 * (1MB limit) for RPA screen scraping. File or command destinations
 * must be explicitly configured via {@link PrinterConfig}.
 * <p>
 * <b>Destination modes:</b>
 * <ul>
 *   <li>{@link PrinterConfig.DestinationType#MEMORY} — In-memory capture only (default)</li>
 *   <li>{@link PrinterConfig.DestinationType#FILE} — Write to a file on disk</li>
 *   <li>{@link PrinterConfig.DestinationType#COMMAND} — Pipe to an OS process</li>
 * </ul>
 *
 * <h3>Usage Example:</h3>
 * <pre>{@code
 * PrinterConfig config = new PrinterConfig();
 * config.setEnabled(true);
 * config.setDestinationType(PrinterConfig.DestinationType.FILE);
 * config.setDestinationTarget("/tmp/session-print.txt");
 *
 * PD3270 pd = new PD3270(config);
 * pd.openPrinter(null);
 * pd.writePrintString("Hello World");
 * pd.formFeed();
 * pd.closePrinter();
 * }</pre>
 *
 * @see PrinterConfig
 * @see PrinterDefinitionTable
 * @see PrintPS3270
 */
public class PD3270 {

    private static final Logger log = Logger.getLogger(PD3270.class.getName());

    private final PrinterConfig config;
    private PrinterDefinitionTable pdt;
    private String destination;

    // ------------------------------------------------------------------
    // Destination state
    // ------------------------------------------------------------------

    /** Whether the printer destination is currently open. */
    private boolean open = false;

    /** Maximum in-memory capture size in bytes (1 MB). */
    public static final int MAX_MEMORY_CAPTURE_SIZE = 1_048_576;

    /** Output stream for file or pipe destinations. */
    private OutputStream targetOutputStream;
    /** Writer wrapping the output stream for text data. */
    private Writer targetWriter;
    /** Process handle for command-pipe destinations. */
    private Process pipeProcess;
    /** In-memory byte buffer for capture mode (always active). */
    private final ByteArrayOutputStream memoryStream;
    /** Total bytes written since open (for statistics). */
    private long byteCount;
    /** Number of pages (form feeds) written since open. */
    private int pageCount;
    /** Character encoding for text output. */
    private Charset outputCharset;

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    /**
     * Creates a new PD3270 with default configuration.
     * <p>
     * Use {@link #openPrinter(String)} to open the destination before writing.
     */
    public PD3270() {
        this(new PrinterConfig());
    }

    /**
     * Creates a new PD3270 with the given configuration.
     * <p>
     * The PDT is initialized from the configuration via
     * {@link PrinterConfig#getPrinterDefinitionTable()}. Use
     * {@link #openPrinter(String)} to open the destination.
     *
     * @param config printer configuration; may be null (defaults used)
     */
    public PD3270(PrinterConfig config) {
        // The capture buffer is created once and never replaced; open, reset and capture calls
        // only clear it, so getCapturedBytes stays valid across reopen.
        this.memoryStream = new ByteArrayOutputStream();
        this.byteCount = 0;
        this.pageCount = 0;
        this.outputCharset = StandardCharsets.UTF_8;

        // A null config is replaced here, so every later use of config in this class sees a
        // non-null value.
        this.config = config != null ? config : new PrinterConfig();
        this.pdt = this.config.getPrinterDefinitionTable();
        this.destination = this.config.getDestinationTarget();
    }

    // ------------------------------------------------------------------
    // Public API: Open / Close
    // ------------------------------------------------------------------

    /**
     * Opens the printer destination.
     * <p>
     * For {@link PrinterConfig.DestinationType#MEMORY memory} mode,
     * no external resource is opened — data is captured in-memory only.
     * For {@link PrinterConfig.DestinationType#FILE file} mode, opens
     * the file for writing. For {@link PrinterConfig.DestinationType#COMMAND command}
     * mode, starts the command and pipes output to it.
     *
     * @param destinationOverride override the configured destination target;
     *        may be {@code null} to use the configured value
     * @return {@code true} if the destination was opened successfully
     */
    public synchronized boolean openPrinter(String destinationOverride) {
        // Reopening while already open first closes the old file or pipe, so a destination is
        // never leaked by calling openPrinter twice.
        if (open) {
            closePrinter();
        }

        this.destination = destinationOverride != null
                ? destinationOverride
                : (config != null ? config.getDestinationTarget() : null);

        PrinterConfig.DestinationType type = config != null
                ? config.getDestinationType()
                : PrinterConfig.DestinationType.MEMORY;

        try {
            // A null or blank destination leaves both streams null, so output goes only to memory
            // whatever the destination type says.
            if (destination != null && !destination.trim().isEmpty()) {
                String dest = destination.trim();

                // A leading "|" selects pipe mode even when the configured type is FILE or MEMORY;
                // "| lpr" runs "lpr" through /bin/sh.
                if (type == PrinterConfig.DestinationType.COMMAND || dest.startsWith("|")) {
                    // COMMAND mode: start a process and pipe data to its stdin
                    // If the pipe "|" prefix is present, strip it to get the command
                    String commandStr = dest.startsWith("|") ? dest.substring(1).trim() : dest;
                    log.info("Opening printer pipe to process: " + commandStr);
                    pipeProcess = new ProcessBuilder("/bin/sh", "-c", commandStr)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    targetOutputStream = new BufferedOutputStream(pipeProcess.getOutputStream());
                    targetWriter = new OutputStreamWriter(targetOutputStream, outputCharset);
                } else if (type == PrinterConfig.DestinationType.FILE || type != PrinterConfig.DestinationType.MEMORY) {
                    // FILE mode: write to a file on disk
                    log.info("Opening printer file: " + dest);
                    File file = new File(dest);
                    // Ensure parent directory exists
                    if (file.getParentFile() != null) {
                        // The return value of mkdirs is not checked; a directory that cannot be
                        // made shows up as the FileOutputStream failure below.
                        file.getParentFile().mkdirs();
                    }
                    // Opened in append mode, so reopening the same file adds to earlier output
                    // rather than truncating it.
                    targetOutputStream = new BufferedOutputStream(
                            new FileOutputStream(file, true));
                    targetWriter = new OutputStreamWriter(targetOutputStream, outputCharset);
                }
            }

            // Statistics and the memory capture restart on every successful open, including the
            // implicit open done by the write methods.
            this.byteCount = 0;
            this.pageCount = 0;
            memoryStream.reset();

            // open is set only after every stream was created; any exception skips this line and
            // abortPrinter leaves the instance closed.
            open = true;
            log.fine("PD3270 printer opened: destination=" + destination);
            return true;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to open printer destination: " + destinationOverride, e);
            // Releases whatever was opened before the failure, such as a started process whose
            // writer creation then failed.
            abortPrinter();
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Public API: Print Data Writing
    // ------------------------------------------------------------------

    /**
     * Writes raw bytes directly to the printer destination.
     * <p>
     * The bytes are written as-is to the output stream and captured
     * in-memory. No PDT translation is performed.
     *
     * @param data buffer containing the raw bytes
     * @param offset start offset within the buffer
     * @param length number of bytes to write
     */
    public synchronized void writePrintBytes(byte[] data, int offset, int length) {
        if (!open) {
            // Writing while closed opens the last used destination, which also clears the memory
            // capture and the counters.
            openPrinter(destination);
        }

        // Invalid ranges are ignored silently rather than throwing; zero length writes nothing.
        if (data != null && length > 0 && offset >= 0 && offset + length <= data.length) {
            try {
                // Always capture in memory for RPA screen scraping
                appendToMemoryStream(data, offset, length);
                // byteCount counts every accepted byte, including those dropped once the capture
                // buffer is full.
                byteCount += length;

                // Write to destination if available
                if (targetOutputStream != null) {
                    if (targetWriter != null) {
                        targetWriter.flush(); // text still in the writer's encoder goes first
                    }
                    targetOutputStream.write(data, offset, length);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Error writing bytes to printer destination", e);
            }
        }
    }

    /**
     * Writes a single character to the printer destination.
     * <p>
     * The character is looked up in the PDT using
     * {@link PrinterDefinitionTable#translateChar(char)}. If a mapping
     * exists, the mapped byte sequence is written; otherwise, the
     * character is encoded using the configured output charset.
     *
     * @param ch the character to print
     */
    public synchronized void writePrintChar(char ch) {
        if (!open) {
            openPrinter(destination);
        }

        // Try PDT translation first
        if (pdt != null) {
            // A non-empty PDT mapping wins over charset encoding and goes through writePrintBytes,
            // so it is captured and counted there.
            byte[] translated = pdt.translateChar(ch);
            if (translated != null && translated.length > 0) {
                writePrintBytes(translated, 0, translated.length);
                return;
            }
        }

        // Fall back to character encoding
        try {
            // The memory copy uses the charset bytes even when the character is written through
            // targetWriter, which encodes with the same charset.
            byte[] charBytes = String.valueOf(ch).getBytes(outputCharset);
            appendToMemoryStream(charBytes, 0, charBytes.length);
            byteCount += charBytes.length;

            // The writer is preferred so text goes through its encoder; raw bytes from
            // writePrintBytes bypass it, so both are flushed writer first.
            if (targetWriter != null) {
                targetWriter.write(ch);
            } else if (targetOutputStream != null) {
                targetOutputStream.write(charBytes);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Error writing character to printer", e);
        }
    }

    /**
     * Writes a string to the printer destination.
     * <p>
     * Each character is processed through the PDT translation and
     * written to the output stream.
     *
     * @param text the text string to print
     */
    public synchronized void writePrintString(String text) {
        // Empty or null text returns before the implicit open, so it never resets the capture.
        if (text == null || text.isEmpty()) {
            return;
        }

        if (!open) {
            openPrinter(destination);
        }

        // If PDT is available, translate each character
        if (pdt != null) {
            // With a PDT every character goes through writePrintChar, so mapped characters can
            // emit multi-byte sequences.
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                writePrintChar(ch);
            }
            return;
        }

        // Fall back to direct encoding
        try {
            byte[] encoded = text.getBytes(outputCharset);
            appendToMemoryStream(encoded, 0, encoded.length);
            byteCount += encoded.length;

            if (targetWriter != null) {
                targetWriter.write(text);
            } else if (targetOutputStream != null) {
                targetOutputStream.write(encoded);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Error writing string to printer", e);
        }
    }

    /**
     * Writes a line of text followed by a newline.
     *
     * @param text the text to print before the newline
     */
    public synchronized void writePrintLine(String text) {
        // The newline goes through the same PDT path as the text.
        writePrintString((text != null ? text : "") + "\n");
    }

    // ------------------------------------------------------------------
    // Form Feed / Page Control
    // ------------------------------------------------------------------

    /**
     * Writes a form feed (page eject) to the printer.
     * <p>
     * Uses the PDT control code for page eject, or defaults to \f (0x0C).
     */
    public synchronized void formFeed() {
        // The page is counted before the write, so it counts even when no PDT code or destination
        // exists.
        pageCount++;
        // Without a PAGE_FEED entry the form feed character is written, which itself may still be
        // PDT-mapped.
        if (pdt != null && pdt.hasControlCode("PAGE_FEED")) {
            writeControlCode("PAGE_FEED");
        } else {
            writePrintChar('\f');
        }
        // Each page is pushed to the destination immediately so a pipe or file sees complete
        // pages.
        flush();
    }

    /**
     * Writes a printer control code to the printer.
     * <p>
     * Looks up the control code in the PDT and writes the result.
     * If the control code does not exist in the PDT, this is a no-op.
     *
     * @param controlCode the control code name (e.g., "PAGE_FEED", "START_BOLD")
     */
    public synchronized void writeControlCode(String controlCode) {
        if (pdt == null || controlCode == null) {
            return;
        }

        // Unknown names give no bytes and are ignored, so formatting calls are no-ops on a PDT
        // without them.
        byte[] seq = pdt.getControlCode(controlCode);
        if (seq != null && seq.length > 0) {
            writePrintBytes(seq, 0, seq.length);
        }
    }

    // ------------------------------------------------------------------
    // Job Control
    // ------------------------------------------------------------------

    /**
     * Starts a new print job by writing the job-start control code.
     */
    public synchronized void startJob() {
        if (pdt != null && pdt.hasControlCode("START_JOB")) {
            writeControlCode("START_JOB");
        }
    }

    /**
     * Ends the current print job by writing the job-end control code.
     */
    public synchronized void endJob() {
        if (pdt != null && pdt.hasControlCode("END_JOB")) {
            writeControlCode("END_JOB");
        }
        flush();
    }

    // ------------------------------------------------------------------
    // Formatting
    // ------------------------------------------------------------------

    /**
     * Sets bold mode via the PDT.
     *
     * @param enabled {@code true} to enable bold, {@code false} to disable
     */
    public synchronized void setBold(boolean enabled) {
        writeControlCode(enabled ? "START_BOLD" : "END_BOLD");
    }

    /**
     * Sets underline mode via the PDT.
     *
     * @param enabled {@code true} to enable underline, {@code false} to disable
     */
    public synchronized void setUnderline(boolean enabled) {
        writeControlCode(enabled ? "START_UNDERLINE" : "END_UNDERLINE");
    }

    /**
     * Sets italic mode via the PDT.
     *
     * @param enabled {@code true} to enable italic, {@code false} to disable
     */
    public synchronized void setItalic(boolean enabled) {
        writeControlCode(enabled ? "START_ITALIC" : "END_ITALIC");
    }

    /**
     * Sets double-strike mode via the PDT.
     *
     * @param enabled {@code true} to enable double-strike, {@code false} to disable
     */
    public synchronized void setDoubleStrike(boolean enabled) {
        writeControlCode(enabled ? "START_DOUBLE_STRIKE" : "END_DOUBLE_STRIKE");
    }

    /**
     * Sets double-width mode via the PDT.
     *
     * @param enabled {@code true} to enable double-width, {@code false} to disable
     */
    public synchronized void setDoubleWidth(boolean enabled) {
        writeControlCode(enabled ? "START_DOUBLE_WIDTH" : "END_DOUBLE_WIDTH");
    }

    /**
     * Sets subscript mode via the PDT.
     *
     * @param enabled {@code true} to enable subscript, {@code false} to disable
     */
    public synchronized void setSubscript(boolean enabled) {
        writeControlCode(enabled ? "START_SUBSCRIPT" : "END_SUBSCRIPT");
    }

    /**
     * Sets superscript mode via the PDT.
     *
     * @param enabled {@code true} to enable superscript, {@code false} to disable
     */
    public synchronized void setSuperscript(boolean enabled) {
        writeControlCode(enabled ? "START_SUPERSCRIPT" : "END_SUPERSCRIPT");
    }

    /** Active CPI for the current session */
    private int activeCpi = 10;
    /** Active LPI for the current session */
    private int activeLpi = 6;

    /**
     * Sets the printer pitch (characters per inch).
     *
     * @param cpi characters per inch: 10, 12, 15, or 17
     */
    public synchronized void setCPI(int cpi) {
        // The value is stored even when no control code exists for it, so getCPI reports it
        // regardless.
        this.activeCpi = cpi;
        switch (cpi) {
            case 10 -> writeControlCode("SET_CPI_10");
            case 12 -> writeControlCode("SET_CPI_12");
            case 15 -> writeControlCode("SET_CPI_15");
            case 17 -> writeControlCode("SET_CPI_17");
        }
    }

    /**
     * Returns the active CPI (characters per inch).
     */
    public int getCPI() {
        return activeCpi;
    }

    /**
     * Sets the printer line spacing (lines per inch).
     *
     * @param lpi lines per inch: 6 or 8
     */
    public synchronized void setLPI(int lpi) {
        // Like setCPI, unsupported values are stored but send nothing.
        this.activeLpi = lpi;
        switch (lpi) {
            case 6 -> writeControlCode("SET_LPI_6");
            case 8 -> writeControlCode("SET_LPI_8");
        }
    }

    /**
     * Returns the active LPI (lines per inch).
     */
    public int getLPI() {
        return activeLpi;
    }

    // ------------------------------------------------------------------
    // GDDM (Graphics Data Display Manager) support
    // ------------------------------------------------------------------

    /**
     * Processes a GDDM escape sequence from the print data stream.
     * <p>
     * GDDM sequences are passed through as-is to the printer output stream,
     * allowing the printer or print subsystem to interpret them.
     *
     * @param data buffer containing the GDDM sequence
     * @param offset start offset within the buffer
     * @param length length of the GDDM sequence
     */
    public synchronized void processGddmEscape(byte[] data, int offset, int length) {
        // Same range rule as writePrintBytes, checked first so a bad range never triggers the
        // implicit open.
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return;
        }

        // GDDM sequences are passed through as raw bytes
        writePrintBytes(data, offset, length);
    }

    // ------------------------------------------------------------------
    // Flushing / Closing
    // ------------------------------------------------------------------

    /**
     * Writes a text string to the print destination.
     * <p>
     * Convenience method equivalent to {@link #writePrintString(String)}.
     *
     * @param text the text string to print
     */
    public synchronized void print(String text) {
        writePrintString(text);
    }

    /**
     * Writes raw bytes to the print destination.
     * <p>
     * Convenience method equivalent to {@link #writePrintBytes(byte[], int, int)}.
     *
     * @param buffer source byte buffer
     * @param offset start offset within the buffer
     * @param length number of bytes to print
     */
    public synchronized void print(byte[] buffer, int offset, int length) {
        writePrintBytes(buffer, offset, length);
    }

    /**
     * Writes a single character to the print destination.
     * <p>
     * Convenience method equivalent to {@link #writePrintChar(char)}.
     *
     * @param ch the character to print
     */
    public synchronized void print(char ch) {
        writePrintChar(ch);
    }

    /**
     * Flushes the print data stream to the destination.
     * <p>
     * Forces any buffered output to be written immediately to the
     * underlying output stream or pipe. For memory captures, this
     * is a no-op (data is already in the byte array).
     */
    public synchronized void flush() {
        try {
            if (targetWriter != null) {
                targetWriter.flush();
            }
            if (targetOutputStream != null) {
                targetOutputStream.flush();
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Exception flushing print stream", e);
        }
    }

    /**
     * Closes the printer destination.
     * <p>
     * Flushes any remaining data, closes all output streams, waits
     * for any pipe processes to complete, and releases resources.
     */
    public synchronized void closePrinter() {
        if (!open) {
            return;
        }

        try {
            // Flushed before closing so buffered data reaches the file or process stdin.
            flush();

            if (targetWriter != null) {
                targetWriter.close();
                targetWriter = null;
            }

            if (targetOutputStream != null) {
                targetOutputStream.close();
                targetOutputStream = null;
            }

            if (pipeProcess != null) {
                // Closing process stdin signals end of input; otherwise waitFor could block on a
                // command that reads until EOF.
                pipeProcess.getOutputStream().close();
                try {
                    // An interrupt ends the wait but does not restore the thread's interrupt flag.
                    pipeProcess.waitFor();
                } catch (InterruptedException e) {
                    // ignore
                }
                pipeProcess = null;
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Exception closing printer", e);
        } finally {
            // The instance is marked closed even when closing threw, so a later write reopens
            // rather than writing to a dead stream.
            open = false;
        }
    }

    /**
     * Aborts the printer destination immediately.
     * <p>
     * Cancels any pending writes and releases resources without
     * waiting for graceful shutdown.
     */
    public synchronized void abortPrinter() {
        try {
            if (targetWriter != null) {
                try {
                    targetWriter.close();
                } catch (Exception e) {
                    // ignore
                }
                targetWriter = null;
            }

            if (targetOutputStream != null) {
                try {
                    targetOutputStream.close();
                } catch (Exception e) {
                    // ignore
                }
                targetOutputStream = null;
            }

            if (pipeProcess != null) {
                // The process is killed rather than waited for, so data it had not yet read is
                // lost.
                pipeProcess.destroy();
                pipeProcess = null;
            }
        } finally {
            open = false;
        }
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    /**
     * Returns whether the printer destination is currently open.
     *
     * @return {@code true} if the printer is open and ready for data
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Returns the current destination.
     *
     * @return the destination, or {@code null} if not set
     */
    public String getDestination() {
        return destination;
    }

    /**
     * Returns the total number of bytes written since the printer
     * was opened.
     *
     * @return byte count for the current job
     */
    public long getByteCount() {
        return byteCount;
    }

    /**
     * Returns the number of page breaks (form feeds) written since
     * the printer was opened.
     *
     * @return page count for the current job
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Returns the captured print output as a string.
     * <p>
     * When no external destination is configured (memory mode), this
     * returns the in-memory buffer contents. When a file or pipe
     * destination is configured, this returns whatever was captured
     * in the memory buffer (subject to the 1 MB limit).
     *
     * @return captured print data as a string (encoded with the configured output charset)
     */
    public synchronized String getCapturedText() {
        // Bytes cut at the 1 MB limit may split a multi-byte character, which then decodes as a
        // replacement character.
        return new String(memoryStream.toByteArray(), outputCharset);
    }

    /**
     * Returns the captured print output as bytes.
     * <p>
     * Returns the raw bytes written to the print destination. Useful
     * when the data contains non-text GDDM sequences or binary data
     * that cannot be represented as a string in the configured charset.
     *
     * @return captured print data as a byte array
     */
    public synchronized byte[] getCapturedBytes() {
        return memoryStream.toByteArray();
    }

    /**
     * Resets the in-memory capture buffer and statistics.
     * <p>
     * Clears the captured print output, byte count, and page count.
     * Useful between print jobs when reusing the same PD3270 instance.
     */
    public synchronized void resetCapture() {
        memoryStream.reset();
        byteCount = 0;
        pageCount = 0;
    }

    /**
     * Returns the currently configured output charset.
     *
     * @return the output charset
     */
    public Charset getOutputCharset() {
        return outputCharset;
    }

    /**
     * Sets the output character set.
     *
     * @param charset the encoding to use for output
     */
    public void setOutputCharset(Charset charset) {
        if (charset != null) {
            // Null is ignored; the new charset only affects writers created at the next open.
            this.outputCharset = charset;
        }
    }

    /**
     * Returns the current Printer Definition Table.
     *
     * @return the PDT instance
     */
    public PrinterDefinitionTable getPDT() {
        return pdt;
    }

    /**
     * Sets the Printer Definition Table.
     * <p>
     * Can be used to switch PDTs at runtime. If {@code null},
     * defaults to the plain text PDT.
     *
     * @param pdt the PDT to use
     */
    public void setPDT(PrinterDefinitionTable pdt) {
        // setPDT never stores null, but the constructor can, if the config returns null.
        this.pdt = pdt != null ? pdt : PrinterDefinitionTable.createPlainTextPDT();
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Appends data to the memory stream, respecting the size limit.
     * Data beyond the limit is dropped.
     */
    private void appendToMemoryStream(byte[] data, int offset, int length) {
        // Check if we would exceed the limit
        int remaining = MAX_MEMORY_CAPTURE_SIZE - memoryStream.size();
        // Once the buffer holds exactly MAX_MEMORY_CAPTURE_SIZE bytes all further writes are
        // dropped.
        if (remaining <= 0) {
            return; // Buffer is full
        }

        // A write straddling the limit is truncated; with 10 bytes free, a 16-byte write keeps its
        // first 10.
        int toWrite = Math.min(length, remaining);
        memoryStream.write(data, offset, toWrite);
    }
}
