package haus.nightmare.lib3270j.ft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;

/**
 * A host played by a test, one step at a time: it accepts one client on loopback, agrees TN3270E
 * (RFC 2355) and then sends and reads records, so a test can act the host's side of exchanges the
 * stand-in host does not serve yet (file transfer, printer LUs).
 */
public final class ScriptedHost implements AutoCloseable {

    /**
     * Telnet command codes as in RFC 854; EOR is the end-of-record command; 40 is the TN3270E
     * option.
     */
    private static final int IAC = 255, SB = 250, SE = 240, EOR = 239, WILL = 251, DO = 253, DONT = 254;
    private static final int TN3270E = 40;
    /**
     * What next() last returned: an option pair, a subnegotiation body, or a record ended by IAC
     * EOR.
     */
    private static final int OPTION = 0, SUB = 1, RECORD = 2;

    private final ServerSocket server;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Record bytes since the last IAC EOR, with doubled IACs already undone.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int kind;
    /**
     * Sequence number for the next record header; starts at 0 and only its low 16 bits are sent.
     */
    private int seq;

    /** Listens on a free loopback port. */
    public ScriptedHost() throws IOException {
        // Backlog 1 on loopback only: the one client this host serves.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up after 10 s, so a client that never connects fails instead of hanging.
        server.setSoTimeout(10000);
    }

    /** @return the port to connect to */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Accepts the client and agrees TN3270E: the device type it asks for is confirmed with
     * CONNECT {@code lu}, and its function request is answered with {@code functions}.
     *
     * @return the device-type request as the client sent it (type, then CONNECT/ASSOCIATE and name)
     */
    public String acceptTn3270e(String lu, int... functions) throws IOException {
        socket = server.accept();
        // Reads time out after 10 s as well, so a silent client cannot hang a test.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        sendRaw(IAC, DO, TN3270E);
        // Skips everything until the client's WILL TN3270E; a client that never agrees fails on
        // the read timeout.
        for (byte[] e = next(); !(kind == OPTION && e[0] == (byte) WILL && e[1] == TN3270E); e = next()) {
            // other options and records are not needed here
        }
        sendRaw(IAC, SB, TN3270E, 8, 2, IAC, SE); // SEND DEVICE-TYPE
        byte[] request = sub();
        // The body is option, DEVICE-TYPE, REQUEST, then the type from offset 3 up to the first 0
        // (ASSOCIATE) or 1 (CONNECT), or to the end.
        int end = 3;
        while (end < request.length && (request[end] & 0xFF) > 1) {
            end++;
        }
        ByteArrayOutputStream is = new ByteArrayOutputStream();
        // DEVICE-TYPE IS echoing only the requested type, then CONNECT and the given LU; any
        // requested ASSOCIATE or name is not echoed.
        is.writeBytes(new byte[] {(byte) IAC, (byte) SB, TN3270E, 2, 4});
        is.write(request, 3, end - 3);
        is.write(1); // CONNECT
        is.writeBytes(lu.getBytes(StandardCharsets.US_ASCII));
        is.writeBytes(new byte[] {(byte) IAC, (byte) SE});
        out.write(is.toByteArray());
        // The client's function list is read and ignored; the reply always grants exactly the
        // given functions, none if none are given.
        sub(); // FUNCTIONS REQUEST
        ByteArrayOutputStream fn = new ByteArrayOutputStream();
        fn.writeBytes(new byte[] {(byte) IAC, (byte) SB, TN3270E, 3, 4});
        for (int f : functions) {
            fn.write(f);
        }
        fn.writeBytes(new byte[] {(byte) IAC, (byte) SE});
        out.write(fn.toByteArray());
        out.flush();
        // For example, the type IBM-3278-2-E followed by 1 and LU1 reads as "IBM-3278-2-E CONNECT
        // LU1".
        StringBuilder asked = new StringBuilder();
        for (int i = 3; i < request.length; i++) {
            int b = request[i] & 0xFF;
            asked.append(b == 0 ? " ASSOCIATE " : b == 1 ? " CONNECT " : String.valueOf((char) b));
        }
        return asked.toString();
    }

    /**
     * Connects a display session to this host and shows it a blank screen with the keyboard free.
     *
     * @return the connected client
     */
    public Telnet3270Client connectDisplay() throws IOException, InterruptedException {
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", getPort(), TerminalModel.IBM_3279_2));
        client.connect();
        // connect() is called before accept(): the connection waits in the backlog, and connect
        // must return without waiting for the negotiation this thread then plays.
        acceptTn3270e("TERM0001");
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s; on timeout it goes on and still sends the screen.
        while (!client.getConnectionState().isFullSession() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        send(0, 0, (byte) 0xF5, (byte) 0xC3); // Erase/Write, keyboard restored
        return client;
    }

    /**
     * Plays the host's side of the start of a transfer: answers the CLEAR the terminal sends
     * first, then reads the command typed on the cleared screen.
     *
     * @return the command as typed, without the Enter
     */
    public String answerClearAndReadCommand() throws IOException {
        // Offset 5 is the first byte after the TN3270E header, the AID.
        if ((read()[5] & 0xFF) != 0x6D) {
            throw new AssertionError("the transfer did not start with CLEAR");
        }
        send(0, 0, (byte) 0xF5, (byte) 0xC3);
        byte[] enter = read();
        if ((enter[5] & 0xFF) != 0x7D) {
            throw new AssertionError("the command did not end with Enter");
        }
        StringBuilder command = new StringBuilder();
        // 5 header bytes + 1 AID + 2 cursor address bytes = 8.
        for (int i = 8; i < enter.length; i++) { // after the AID and the cursor address
            command.append(EbcdicTranslator.toUnicode(enter[i] & 0xFF));
        }
        return command.toString();
    }

    /** Sends one file-transfer structured field in a Write Structured Field; returns the reply in hex. */
    public String dft(byte[] sf) throws IOException {
        // Prefixes the Write Structured Field command; the structured field carries its own
        // length.
        byte[] wsf = new byte[sf.length + 1];
        wsf[0] = (byte) 0xF3;
        System.arraycopy(sf, 0, wsf, 1, sf.length);
        send(0, 0, wsf);
        byte[] reply = read();
        // Hex from offset 5 on, so callers compare without the header.
        return HexFormat.of().formatHex(reply, 5, reply.length);
    }

    /** The host's closing message: opens the message stream, sends the text, closes it; returns the three replies. */
    public String dftMessage(String text) throws IOException {
        return dft(dftOpen("FT:MSG ")) + " " + dft(dftInsert(text.getBytes(StandardCharsets.US_ASCII)))
                + " " + dft(bytes(0, 5, 0xD0, 0x41, 0x12));
    }

    /** A DFT Open of the named stream (the 35-byte form, name at its end). */
    public static byte[] dftOpen(String streamName) {
        // Besides the length 35, only bytes 2 and 4 are set and the rest stays zero; the name is
        // copied as exactly 7 bytes, so a shorter one throws and a longer one is cut ("FT:MSG "
        // keeps its space for that).
        byte[] sf = new byte[35];
        sf[1] = 35;
        sf[2] = (byte) 0xD0;
        sf[4] = 0x12;
        System.arraycopy(streamName.getBytes(StandardCharsets.US_ASCII), 0, sf, 28, 7);
        return sf;
    }

    /** A DFT Data Insert carrying {@code data}. */
    public static byte[] dftInsert(byte[] data) {
        ByteArrayOutputStream sf = new ByteArrayOutputStream();
        // The field length is data + 10 and the inner length data + 5, each written as one byte
        // after a 0, so data must stay within 245 bytes; for 3 bytes they are 13 and 8.
        sf.writeBytes(bytes(0, data.length + 10, 0xD0, 0x47, 0x04, 0xC0, 0x80, 0x61, 0, data.length + 5));
        sf.writeBytes(data);
        return sf.toByteArray();
    }

    /** @return the given values as bytes */
    public static byte[] bytes(int... values) {
        // Each value keeps only its low 8 bits.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Sends one record with the TN3270E header: data type, response flag, sequence number. */
    public void send(int dataType, int responseFlag, byte... payload) throws IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // Data type, request flag 0, response flag, then the sequence number big-endian.
        byte[] header = {(byte) dataType, 0, (byte) responseFlag, (byte) (seq >> 8), (byte) seq};
        seq++;
        for (byte[] part : new byte[][] {header, payload}) {
            for (byte b : part) {
                r.write(b);
                // Doubling covers the header too, so a sequence byte of 255 is also escaped.
                if ((b & 0xFF) == IAC) {
                    r.write(IAC);
                }
            }
        }
        // IAC EOR ends the record and is never doubled.
        r.write(IAC);
        r.write(EOR);
        out.write(r.toByteArray());
        out.flush();
    }

    /** @return the next record from the client, TN3270E header included */
    public byte[] read() throws IOException {
        byte[] r;
        do {
            // Negotiation arriving between records is skipped.
            r = next();
        } while (kind != RECORD);
        return r;
    }

    private byte[] sub() throws IOException {
        byte[] s;
        do {
            s = next();
        } while (kind != SUB);
        return s;
    }

    private byte[] next() throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("client closed the connection");
            }
            if (b != IAC) {
                pending.write(b);
                continue;
            }
            // A doubled IAC is data 255, IAC EOR ends the record, WILL through DONT carry one
            // option byte, SB runs to IAC SE; any other command is dropped.
            int c = in.read();
            if (c == IAC) {
                pending.write(IAC);
            } else if (c == EOR) {
                kind = RECORD;
                byte[] r = pending.toByteArray();
                pending.reset();
                return r;
            } else if (c >= WILL && c <= DONT) {
                kind = OPTION;
                return new byte[] {(byte) c, (byte) in.read()};
            } else if (c == SB) {
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                for (int x = in.read(); ; x = in.read()) {
                    // Only IAC SE ends the body; after IAC the following byte is kept, so IAC IAC
                    // gives one 255.
                    if (x == IAC && (x = in.read()) == SE) {
                        break;
                    }
                    s.write(x);
                }
                kind = SUB;
                return s.toByteArray();
            }
        }
    }

    private void sendRaw(int... bytes) throws IOException {
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Null until a client has been accepted.
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
