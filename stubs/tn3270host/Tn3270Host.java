// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host:
// it serves a few screens computed from what the client sends, on loopback only.
// This file: the server (command line, in-process API for tests, connection threads, LU names, log).
package tn3270host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in TN3270(E) host listening on 127.0.0.1. Each connection is served on its own thread
 * by a {@link TerminalSession}.
 *
 * <p>Command line: {@code java -cp <classes> tn3270host.Tn3270Host PORT [--files DIR] [--nvt]
 * [--print-pace=MS] [--tls TLSPORT] [--starttls] [--cert-dir DIR]} ({@code --files} names the
 * folder holding the host's files; {@code --nvt} serves every connection as an NVT host, see
 * {@link NvtSession}; {@code --print-pace} pauses between the pages of a print job; TLS options:
 * {@link HostTls#parse}). In-process: {@code new Tn3270Host(0)}, {@link #setFileFolder(Path)},
 * {@link #setNvt(boolean)}, {@link #start()}, {@link #getPort()}, {@link #startTls}, {@link #close()}.</p>
 *
 * <p>Room to grow: other kinds of session (a printer LU) sit beside {@link TerminalSession}, and
 * typed commands or inbound structured fields (file transfer) get handlers inside it.</p>
 */
public class Tn3270Host {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final int requestedPort;
    private ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connections = new AtomicInteger();
    /** LU names now in use, across all connections. */
    private final Set<String> lusInUse = new TreeSet<>();
    /** Printer LUs now connected (see {@link PrinterSession}). */
    final PrinterSession.Registry printers = new PrinterSession.Registry();
    private volatile int printPaceMs;
    /** The TLS side (certificate, TLS listener, START-TLS), once {@link #startTls} has run. */
    private volatile HostTls tls;
    /** Serve every connection as an NVT (line-mode ANSI) host rather than a 3270 one. */
    private boolean nvt;
    /** The folder holding the host's files (IND$FILE, LISTCAT, LISTFILE); made on first use. */
    private Path fileFolder;

    /** @param port the TCP port to listen on, 0 to pick a free one */
    public Tn3270Host(int port) {
        this.requestedPort = port;
    }

    /** Makes this host an NVT host (call before {@link #start()}). */
    public void setNvt(boolean nvt) {
        this.nvt = nvt;
    }

    /** Sets the folder holding the host's files; without one a temporary folder is made when first needed. */
    public synchronized void setFileFolder(Path folder) {
        this.fileFolder = folder;
    }

    /** The folder holding the host's files, created if missing. */
    synchronized Path fileFolder() {
        Path given = fileFolder;
        fileFolder = FileTransferHost.prepareFolder(given);
        if (given == null) {
            log("host", "host files in " + fileFolder);
        }
        return fileFolder;
    }

    /** Starts listening on 127.0.0.1; returns once the socket is bound. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        log("host", "listening on 127.0.0.1:" + server.getLocalPort());
        Thread acceptor = new Thread(this::acceptLoop, "tn3270host-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port listened on (the one picked when constructed with 0). */
    public int getPort() {
        return server != null ? server.getLocalPort() : requestedPort;
    }

    /**
     * Makes a certificate in {@code certDir} (see {@link HostTls}) and listens for TLS connections
     * on 127.0.0.1.
     *
     * @param port          the TLS port, 0 to pick a free one
     * @param offerStartTls whether plain connections are also offered START-TLS
     * @return the TLS port
     */
    public int startTls(java.nio.file.Path certDir, int port, boolean offerStartTls) throws IOException {
        tls = new HostTls(this, certDir, offerStartTls);
        return tls.listen(port);
    }

    HostTls tls() {
        return tls;
    }

    /** Serves a connection another listener (the TLS one) accepted, as one of this host's own. */
    void serveAccepted(Socket s, String kind) {
        open.add(s);
        int id = connections.incrementAndGet();
        Thread t = new Thread(() -> serve(s, "#" + id + " " + kind), "tn3270host-conn-" + id);
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and drops every open connection. */
    public void close() {
        closeQuietly(server);
        if (tls != null) {
            tls.close();
        }
        open.forEach(Tn3270Host::closeQuietly);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return; // closed
            }
            open.add(s);
            if (server.isClosed()) {
                // close() ran while this one was being accepted: it is not served.
                closeQuietly(s);
                return;
            }
            int id = connections.incrementAndGet();
            Thread t = new Thread(() -> serve(s, "#" + id), "tn3270host-conn-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s, String tag) {
        log(tag, "connection from " + s.getRemoteSocketAddress());
        TerminalSession session = null;
        try {
            s.setTcpNoDelay(true);
            if (nvt) {
                new NvtSession(new TelnetChannel(s, tag), "this host serves NVT (--nvt)").run();
                return;
            }
            session = new TerminalSession(this, new TelnetChannel(s, tag));
            session.run();
        } catch (IOException e) {
            log(tag, "connection ended: " + e.getMessage());
        } finally {
            if (session != null) {
                session.releaseLu();
            }
            closeQuietly(s);
            open.remove(s);
            log(tag, "closed");
        }
    }

    // ------------------------------------------------------------------ LU names

    /**
     * Claims an LU name: the one asked for, or else the first free TERMnnnn. Returns null when
     * the name asked for is taken.
     */
    synchronized String claimLu(String asked) {
        if (asked != null) {
            return lusInUse.add(asked) ? asked : null;
        }
        for (int n = 1; ; n++) {
            String lu = String.format("TERM%04d", n);
            if (lusInUse.add(lu)) {
                return lu;
            }
        }
    }

    synchronized void releaseLu(String lu) {
        lusInUse.remove(lu);
    }

    synchronized boolean isLuInUse(String lu) {
        return lusInUse.contains(lu);
    }

    /** Sets a pause between the records of a print job, so a job stays in progress a while. */
    public void setPrintPace(int ms) {
        printPaceMs = ms;
    }

    int printPaceMs() {
        return printPaceMs;
    }

    // ------------------------------------------------------------------ log

    /** Writes one log line (or block) to stdout, tagged with the time and the connection. */
    static void log(String tag, String text) {
        synchronized (System.out) {
            System.out.println(LocalTime.now().format(TIME) + " [" + tag + "] " + text);
            System.out.flush();
        }
    }

    /**
     * Starts the host from the command line and serves until killed.
     *
     * @param args PORT [--files DIR] [--nvt] [--print-pace=MS] [--tls TLSPORT] [--starttls] [--cert-dir DIR]
     */
    public static void main(String[] args) throws Exception {
        int port = -1;
        int printPace = 0;
        boolean nvt = false;
        Path files = null;
        HostTls.Options tlsOptions = HostTls.parse(args);
        args = tlsOptions.rest();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--files") && i + 1 < args.length) {
                files = Path.of(args[++i]);
            } else if (a.matches("--print-pace=\\d{1,6}")) {
                printPace = Integer.parseInt(a.substring(a.indexOf('=') + 1));
            } else if (a.equals("--nvt")) {
                nvt = true;
            } else if (a.matches("\\d{1,5}")) {
                port = Integer.parseInt(a);
            } else {
                port = -1;
                break;
            }
        }
        if (port < 0 || port > 65535) {
            System.err.println("usage: java -cp <classes> tn3270host.Tn3270Host PORT [--files DIR] [--nvt] [--print-pace=MS] [--tls TLSPORT] [--starttls] [--cert-dir DIR]");
            System.err.println("A stand-in TN3270(E) host for trying the client; listens on 127.0.0.1 only.");
            System.exit(2);
        }
        Tn3270Host host = new Tn3270Host(port);
        host.setPrintPace(printPace);
        host.setNvt(nvt);
        host.setFileFolder(files);
        host.start();
        if (tlsOptions.tlsPort() >= 0 || tlsOptions.startTls()) {
            host.startTls(tlsOptions.certDir(), Math.max(0, tlsOptions.tlsPort()), tlsOptions.startTls());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        Thread.currentThread().join();
    }
}
