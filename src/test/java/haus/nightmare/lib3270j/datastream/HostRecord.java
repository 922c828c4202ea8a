package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.io.ByteArrayOutputStream;

/** A 3270 record from the host for a 24x80 screen in code page 037, built order by order. */
public final class HostRecord {

    /**
     * Text is always encoded in code page 037, whatever translator the screen under test uses.
     */
    private static final EbcdicTranslator CP037 = new EbcdicTranslator("037");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the record with these bytes (a command and its WCC, an AID...). */
    public HostRecord(int... start) {
        b(start);
    }

    /**
     * Only the low 8 bits of each int are written, so 0xF5 and -11 give the same byte.
     */
    public HostRecord b(int... bytes) {
        for (int v : bytes) {
            out.write(v);
        }
        return this;
    }

    /** A buffer address without an order. */
    public HostRecord addr(int a) {
        // Always encoded for a 24x80 buffer, whatever size the receiving screen has.
        out.writeBytes(DS3270Constants.encodeAddress(a, 24, 80));
        return this;
    }

    public HostRecord sba(int a) {
        return b(0x11).addr(a);
    }

    public HostRecord sf(int fa) {
        return b(0x1D, fa);
    }

    /** Insert Cursor at the current buffer address. */
    public HostRecord ic() {
        return b(0x13);
    }

    public HostRecord text(String s) {
        out.writeBytes(CP037.stringToEbcdic(s));
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    /** Hands the record to a data stream processor as the transport does. */
    public void sendTo(DataStreamProcessor dsp) {
        byte[] record = bytes();
        // Passes false, unlike the plain TN3270 record in the contention test, which passes true.
        dsp.processRecord(record, 0, record.length, false);
    }
}
