package haus.nightmare.lib3270j.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A test's own middle box (a TLS front or a proxy): accepts connections on a server socket,
 * lets the test handle the opening exchange, then copies bytes both ways to the upstream socket
 * the opening returns.
 */
final class Relay implements AutoCloseable {

    /** The opening exchange with the client; returns the upstream connection. */
    interface Opening {
        Socket open(Socket client) throws IOException;
    }

    private final ServerSocket server;

    Relay(ServerSocket server, Opening opening) {
        this.server = server;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    new Thread(() -> serve(c, opening), "relay-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private static void serve(Socket c, Opening opening) {
        try {
            Socket up = opening.open(c);
            pump(c.getInputStream(), up.getOutputStream(), up);
            pump(up.getInputStream(), c.getOutputStream(), c);
        } catch (IOException e) {
            close(c);
        }
    }

    private static void pump(InputStream in, OutputStream out, Socket closeAtEnd) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // either side gone
            }
            close(closeAtEnd);
        }, "relay-pump");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
