/*
 * Routes host print data to either the SCS processor (LU1) or the 3270 data-stream processor
 * (LU3), depending on the active LU type. That type is taken from the stored value, or from the
 * telnet session while the stored value is 0. Every short[] overload masks each element to its low
 * byte and delegates to the byte[] form. LU1 records that start with 0x11 or 0xF3 are split into
 * structured fields, each routed by its id. WCC, end-of-record and end-of-job calls decide when
 * the print buffer and the device flush. The public processing methods are synchronized, so they
 * never run at the same time on one instance.
 */
package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

public class DS3270P {

    private static final Logger log = Logger.getLogger(DS3270P.class.getName());

    private Telnet3270EP telnet;
    private PrinterConfig config;
    private PD3270 pd;
    private PrintSCS3270 scs;
    private PrintPS3270 printPs;
    private EbcdicTranslator translator;

    // 0 = unknown, 1 = LU1 (SCS), 3 = LU3 (3270 data stream)
    private short activeLuType = 0;
    /**
     * bufferDataLU1 fills this buffer, the no-argument receiveDataLU1 drains it, and
     * setToInitState discards it.
     */
    private final ByteArrayOutputStream pendingBufferLU1 = new ByteArrayOutputStream();

    public DS3270P() {
        this(new PrinterConfig());
    }

    public DS3270P(PrinterConfig config) {
        this(null, config, null, null, null, null);
    }

    public DS3270P(PrinterConfig config, PD3270 pd, EbcdicTranslator translator) {
        this(null, config, pd, null, null, translator);
    }

    /**
     * config must be settled first, because pd, the translator and both processors are built from
     * it. The translator takes the config's code page. The default SCS and 3270 processors are
     * given the same pd and translator, so they share one device. When a telnet session is given,
     * its LU type is copied once here; otherwise the type stays 0 and is looked up on each call.
     */
    public DS3270P(Telnet3270EP telnet,
                PrinterConfig config,
                PD3270 pd,
                PrintSCS3270 scs,
                PrintPS3270 printPs,
                EbcdicTranslator translator) {

        this.telnet = telnet;
        this.config = config != null ? config : new PrinterConfig();
        this.pd = pd != null ? pd : new PD3270(this.config);
        this.translator = translator != null ? translator : new EbcdicTranslator(this.config.getCodePage());
        this.scs = scs != null ? scs : new PrintSCS3270(this.config, this.pd, this.translator);
        this.printPs = printPs != null ? printPs : new PrintPS3270(this.config, this.pd, this.translator);

        if (this.telnet != null) {
            this.activeLuType = this.telnet.getActiveLuType();
        }
    }

    /**
     * Returns 0 without processing when the array is null or the range is empty or out of bounds.
     */
    public synchronized int receiveData(short[] data, int offset, int length) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return 0;
        }
        byte[] converted = toByteArray(data, offset, length);
        return receiveData(converted, 0, converted.length);
    }

    /**
     * Returns the number of bytes taken. Any LU type other than 3 is handled as LU1, including 0
     * when there is no telnet session.
     */
    public synchronized int receiveData(byte[] data, int offset, int length) {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return 0;
        }

        short lu = activeLuType;
        if (lu == 0 && telnet != null) {
            lu = telnet.getActiveLuType();
        }

        if (lu == 3) {
            receiveDataLU3(data, offset, length);
        } else {
            receiveDataLU1(data, offset, length);
        }

        return length;
    }

    public synchronized void receiveDataLU1(short[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] converted = toByteArray(data, offset, length);
        receiveDataLU1(converted, 0, converted.length);
    }

    public synchronized void receiveDataLU1(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }

        // The record must be at least 3 bytes long. The lead byte is dropped, and structured
        // fields start at the next byte.
        if (length >= 3 && ((data[offset] & 0xFF) == 0x11 || (data[offset] & 0xFF) == 0xF3)) {
            processWSFLU1(data, offset + 1, length - 1);
            return;
        }

        processSCSData(data, offset, length);
    }

    /**
     * The buffer is reset before the drained bytes are processed, so bytes buffered during that
     * processing start a new batch instead of being wiped.
     */
    public synchronized void receiveDataLU1() {
        if (pendingBufferLU1.size() > 0) {
            byte[] pending = pendingBufferLU1.toByteArray();
            pendingBufferLU1.reset();
            receiveDataLU1(pending, 0, pending.length);
        }
    }

    public synchronized void bufferDataLU1(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        pendingBufferLU1.write(data, offset, length);
    }

    public synchronized void receiveDataLU3(short[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] converted = toByteArray(data, offset, length);
        receiveDataLU3(converted, 0, converted.length);
    }

    public synchronized void receiveDataLU3(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        process3270DS(data, offset, length);
    }

    public synchronized void processSCSData(short[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] converted = toByteArray(data, offset, length);
        processSCSData(converted, 0, converted.length);
    }

    public synchronized void processSCSData(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        if (scs != null) {
            scs.processHostData(data, offset, length);
        }
    }

    public synchronized void processWSFLU1(short[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] converted = toByteArray(data, offset, length);
        processWSFLU1(converted, 0, converted.length);
    }

    /**
     * Each structured field starts with a 2-byte big-endian length that counts itself, then a
     * 1-byte id, then the payload. For example, 00 06 40 a b c carries a 3-byte payload to
     * process3270DS. A length below 3, or one that runs past the end, takes the rest of the buffer
     * as one field, so pos always moves forward. A single trailing byte is ignored.
     */
    public synchronized void processWSFLU1(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }

        int pos = offset;
        int end = offset + length;

        while (pos + 2 <= end) {
            int fieldLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            if (fieldLen < 3 || pos + fieldLen > end) {
                fieldLen = end - pos;
            }

            // A 2-byte field at the very end has no id byte, so it gets id 0 and is skipped
            // because its length is not above 3.
            int sfId = pos + 2 < end ? data[pos + 2] & 0xFF : 0;

            log.fine(String.format("DS3270P WSF LU1 sfId=0x%02X len=%d", sfId, fieldLen));

            // Only id 0x40 goes to the 3270 data-stream path. 0x65 and every unknown id are sent
            // as SCS.
            switch (sfId) {
                case 0x65:
                    if (fieldLen > 3) {
                        processSCSData(data, pos + 3, fieldLen - 3);
                    }
                    break;
                case 0x40:
                    if (fieldLen > 3) {
                        process3270DS(data, pos + 3, fieldLen - 3);
                    }
                    break;
                default:
                    if (fieldLen > 3) {
                        processSCSData(data, pos + 3, fieldLen - 3);
                    }
                    break;
            }

            pos += fieldLen;
        }
    }

    public synchronized void process3270DS(short[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] converted = toByteArray(data, offset, length);
        process3270DS(converted, 0, converted.length);
    }

    public synchronized void process3270DS(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        if (printPs != null) {
            printPs.process3270PrintDS(data, offset, length);
        }
    }

    public synchronized void processWCC(short wcc) {
        processWCC(wcc & 0xFF);
    }

    /**
     * When the start-print bit is set, any scheduled flush is cancelled and the buffer prints
     * right away. Otherwise a deferred flush is scheduled.
     */
    public synchronized void processWCC(int wcc) {
        if (printPs != null) {
            if (printPs.isStartPrint(wcc)) {
                printPs.cancelAutoFlush();
                printPs.flushPrintBuffer();
            } else {
                printPs.scheduleAutoFlush();
            }
        }
    }

    /**
     * Whichever path handles the record, the device is flushed afterwards.
     */
    public synchronized void endOfRecord() {
        // An LU1 record's end ends the open line as a new line does, so the next record starts
        // at the left margin; others go to the 3270 printer path.
        if (luType() != 3 && scs != null) {
            scs.processNL();
        } else if (printPs != null) {
            printPs.endOfRecord();
        }
        if (pd != null) {
            pd.flush();
        }
    }

    public synchronized void endOfFile() {
        processPrintComplete();
    }

    /**
     * Any open SCS line is flushed before completion for non-LU3 sessions. When printPs exists, it
     * handles completion itself. The device gets the config's form feed, flush and endJob directly
     * only when printPs is null.
     */
    public synchronized void processPrintComplete() {
        if (luType() != 3 && scs != null) {
            scs.flushLineBuffer();
        }
        if (printPs != null) {
            printPs.processPrintComplete();
        } else if (pd != null) {
            if (config.isFormFeedAtEoj()) {
                pd.formFeed();
            }
            if (config.isAutoFlushOnEoj()) {
                pd.flush();
            }
            pd.endJob();
        }
    }

    public synchronized void reset() {
        setToInitState();
    }

    /**
     * Discards buffered LU1 bytes and restores the SCS format defaults. It cancels any scheduled
     * auto flush before erasing the 3270 print buffer, then resets the device's capture.
     */
    public synchronized void setToInitState() {
        pendingBufferLU1.reset();
        if (scs != null) {
            scs.resetSCSFormatDefaults();
        }
        if (printPs != null) {
            printPs.cancelAutoFlush();
            printPs.erasePrintBuffer();
        }
        if (pd != null) {
            pd.resetCapture();
        }
        log.fine("DS3270P reset to initial state");
    }

    public PrintSCS3270 getPrintSCS() {
        return scs;
    }

    /**
     * Replacing a component does not rebuild the others. Processors already built keep the pd and
     * translator they were given.
     */
    public void setPrintSCS(PrintSCS3270 scs) {
        this.scs = scs;
    }

    public PrintPS3270 getPrintPS() {
        return printPs;
    }

    public void setPrintPS(PrintPS3270 printPs) {
        this.printPs = printPs;
    }

    public PD3270 getPD() {
        return pd;
    }

    public void setPD(PD3270 pd) {
        this.pd = pd;
    }

    public PrinterConfig getConfig() {
        return config;
    }

    public void setConfig(PrinterConfig config) {
        this.config = config;
    }

    public EbcdicTranslator getTranslator() {
        return translator;
    }

    /** The stored LU type, or the telnet session's while it is 0, as {@link #receiveData} reads it. */
    private short luType() {
        return activeLuType == 0 && telnet != null ? telnet.getActiveLuType() : activeLuType;
    }

    public short getActiveLuType() {
        return activeLuType;
    }

    /**
     * Setting 0 makes calls read the telnet session's LU type again.
     */
    public void setActiveLuType(short activeLuType) {
        this.activeLuType = activeLuType;
    }

    public Telnet3270EP getTelnet() {
        return telnet;
    }

    public void setTelnet(Telnet3270EP telnet) {
        this.telnet = telnet;
    }

    /**
     * Keeps only the low 8 bits of each element, so 0x1F1 becomes 0xF1. Callers other than the
     * bounds-checked receiveData must pass a range that fits inside data.
     */
    private static byte[] toByteArray(short[] data, int offset, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (data[offset + i] & 0xFF);
        }
        return result;
    }
}
