package haus.nightmare.lib3270j.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The host's side of one telnet connection, played by a test: it listens on loopback, sends
 * what the test scripts and reads back what the client sends, one telnet item at a time.
 */
public final class ScriptedHost implements AutoCloseable {

    public static final int IAC = 255, SB = 250, SE = 240, EOR = 239;
    public static final int WILL = 251, WONT = 252, DO = 253, DONT = 254;

    private final ServerSocket server;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public ScriptedHost() throws IOException {
        // Port 0 takes any free port; backlog 1 suits the single client. The 10 s timeout makes
        // accept() fail instead of hanging when the client never connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits for the client to connect. */
    public void accept() throws IOException {
        socket = server.accept();
        // Reads give up after 10 s, so a client that stays silent fails the test rather than
        // blocking it.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** Sends bytes as they are; ints 0-255, strings as ASCII. */
    public void send(Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                b.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
            } else if (p instanceof byte[]) {
                b.writeBytes((byte[]) p);
            } else {
                // Any part that is not a String or byte[] must be an Integer, or this throws
                // ClassCastException; only its low 8 bits are sent.
                b.write((Integer) p);
            }
        }
        out.write(b.toByteArray());
        out.flush();
    }

    /** Sends IAC SB ... IAC SE. */
    public void sub(Object... parts) throws IOException {
        // Four extra slots: IAC SB in front, IAC SE at the end. The parts are sent as they are,
        // with no IAC doubling.
        Object[] all = new Object[parts.length + 4];
        all[0] = IAC;
        all[1] = SB;
        System.arraycopy(parts, 0, all, 2, parts.length);
        all[all.length - 2] = IAC;
        all[all.length - 1] = SE;
        send(all);
    }

    /** Sends a record (IAC doubled) ended by IAC EOR. */
    public void record(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte x : data) {
            b.write(x);
            // A data byte of 255 is doubled so the client does not read it as a command.
            if ((x & 0xFF) == IAC) {
                b.write(IAC);
            }
        }
        b.write(IAC);
        b.write(EOR);
        out.write(b.toByteArray());
        out.flush();
    }

    /**
     * Reads the next item the client sends, in words: "DO 24", "WONT 40", "IAC 244",
     * "SB 40 2 7 IBM-3279-2-E" (control bytes in decimal, printable runs as text), or
     * "REC 00 00 00 00 00 7d ..." (a record, hex).
     */
    public String next() throws IOException {
        int b = read();
        // A record has no leading marker, so any first byte other than IAC starts one.
        if (b != IAC) {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            rec.write(b);
            return record(rec);
        }
        int cmd = read();
        switch (cmd) {
            case WILL: return "WILL " + read();
            case WONT: return "WONT " + read();
            case DO: return "DO " + read();
            case DONT: return "DONT " + read();
            case SB: {
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                while (true) {
                    int c = read();
                    if (c == IAC) {
                        // IAC IAC keeps one 255. IAC followed by anything other than SE also keeps
                        // only the second byte.
                        int d = read();
                        if (d == SE) {
                            break;
                        }
                        sb.write(d);
                    } else {
                        sb.write(c);
                    }
                }
                byte[] d = sb.toByteArray();
                // The first byte is the option number. An empty IAC SB IAC SE throws here.
                return "SB " + (d[0] & 0xFF) + " " + words(java.util.Arrays.copyOfRange(d, 1, d.length));
            }
            default: return "IAC " + cmd;
        }
    }

    private String record(ByteArrayOutputStream rec) throws IOException {
        while (true) {
            int c = read();
            if (c == IAC) {
                int d = read();
                if (d == EOR) {
                    break;
                }
                rec.write(d);
            } else {
                rec.write(c);
            }
        }
        StringBuilder s = new StringBuilder("REC");
        for (byte x : rec.toByteArray()) {
            s.append(String.format(" %02x", x & 0xFF));
        }
        return s.toString();
    }

    private static String words(byte[] data) {
        StringBuilder s = new StringBuilder();
        boolean inText = false;
        for (byte x : data) {
            int v = x & 0xFF;
            // Space and control bytes count as numbers, so bytes 2 7 'I' 'B' 'M' come out as "2 7
            // IBM".
            boolean text = v > 0x20 && v < 0x7F;
            // A space goes between items, except between two neighbouring printable characters.
            if (!(text && inText) && s.length() > 0) {
                s.append(' ');
            }
            s.append(text ? String.valueOf((char) v) : String.valueOf(v));
            inText = text;
        }
        return s.toString();
    }

    private int read() throws IOException {
        int b = in.read();
        // End of stream becomes an exception, so next() never loops on -1.
        if (b < 0) {
            throw new IOException("client closed the connection");
        }
        return b;
    }

    /** Reads the next n bytes as they are (NVT text), as Latin-1 characters. */
    public String read(int n) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each byte 0-255 maps to the char of the same value, which is Latin-1.
            s.append((char) read());
        }
        return s.toString();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
