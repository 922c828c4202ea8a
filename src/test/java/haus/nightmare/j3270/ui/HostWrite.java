package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * An Erase/Write record for a 24x80 screen, built order by order and handed to a client's data
 * stream processor as the host's record would be.
 */
final class HostWrite {

    private static final EbcdicTranslator US = new EbcdicTranslator("037");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Telnet3270Client client;

    /** Starts an Erase/Write whose WCC restores the keyboard. */
    HostWrite(Telnet3270Client client) {
        this.client = client;
        b(0xF5, 0xC2);
    }

    /** A model 2 client that is never connected; what it sends to the host lands in sent. */
    static Telnet3270Client client(List<byte[]> sent) {
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", 23, TerminalModel.IBM_3279_2));
        client.getInputProcessor().setOutputSender(sent::add);
        return client;
    }

    HostWrite b(int... bytes) {
        for (int v : bytes) {
            out.write(v);
        }
        return this;
    }

    HostWrite sba(int address) {
        b(0x11);
        out.writeBytes(DS3270Constants.encodeAddress(address, 24, 80));
        return this;
    }

    HostWrite sf(int fa) {
        return b(0x1D, fa);
    }

    HostWrite text(String s) {
        out.writeBytes(US.stringToEbcdic(s));
        return this;
    }

    /** Insert Cursor at the current buffer address. */
    HostWrite ic() {
        return b(0x13);
    }

    void send() {
        byte[] record = out.toByteArray();
        client.getDataStreamProcessor().processRecord(record, 0, record.length, false);
    }
}
