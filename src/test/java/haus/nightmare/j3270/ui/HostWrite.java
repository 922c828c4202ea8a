package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.datastream.HostRecord;

import java.util.List;

/** A never-connected client for the window tools, and the host's Erase/Write for its screen. */
final class HostWrite {

    /**
     * Static helpers only.
     */
    private HostWrite() {
    }

    /** A model 2 client that is never connected; what it sends to the host lands in sent. */
    static Telnet3270Client client(List<byte[]> sent) {
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", 23, TerminalModel.IBM_3279_2));
        // The bytes that would go to the host are collected in sent, since there is no socket.
        client.getInputProcessor().setOutputSender(sent::add);
        return client;
    }

    /** Starts an Erase/Write whose WCC restores the keyboard. */
    static HostRecord eraseWrite() {
        // Callers chain orders and text onto this record and finish with sendTo.
        return new HostRecord(0xF5, 0xC2);
    }
}
