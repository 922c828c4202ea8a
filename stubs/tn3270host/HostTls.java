// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: TLS for the stand-in: a certificate made at start with the JDK's keytool, a listener that
// speaks TLS from the first byte, and the START-TLS option (RFC 2946) offered on plain connections.
package tn3270host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The host's TLS side. At start it makes a self-signed certificate (subject "CN=TN3270 stand-in
 * host", names 127.0.0.1 and localhost) in the folder it is given, with these files:
 * <ul>
 * <li>{@code host.p12}: the key and certificate the host serves (PKCS12, password {@value #PASSWORD});</li>
 * <li>{@code host.crt}: the certificate alone, in PEM;</li>
 * <li>{@code trust.p12}: a trust store holding only that certificate (PKCS12, same password), for a
 * client that is to trust the stand-in.</li>
 * </ul>
 * A client that checks certificates without that trust store sees an untrusted certificate.
 */
final class HostTls {

    /** Password of both stores. */
    static final String PASSWORD = "changeit";

    private static final int OPT_START_TLS = 46;
    private static final int FOLLOWS = 1;
    /** How long a plain connection's answer to DO START-TLS is awaited; a client that does not use the option may not answer. */
    private static final int ANSWER_MS = 1500;

    private final Tn3270Host host;
    private final SSLContext context;
    private final boolean offerStartTls;
    private SSLServerSocket server;

    /**
     * Makes the certificate in {@code dir} (created if missing; earlier files there are replaced).
     *
     * @param offerStartTls whether plain connections are offered START-TLS
     */
    HostTls(Tn3270Host host, Path dir, boolean offerStartTls) throws IOException {
        this.host = host;
        this.offerStartTls = offerStartTls;
        Files.createDirectories(dir);
        Path store = dir.resolve("host.p12");
        Files.deleteIfExists(store);
        // A new self-signed certificate, valid for 30 days, is made at every start, so a client
        // that kept an earlier one sees a different certificate. A real host serves the
        // certificate it was set up with.
        keytool("-genkeypair", "-alias", "host", "-keyalg", "EC", "-dname", "CN=TN3270 stand-in host",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD);
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            Certificate cert = keys.getCertificate("host");
            try (Writer pem = Files.newBufferedWriter(dir.resolve("host.crt"), StandardCharsets.US_ASCII)) {
                pem.write("-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                        + "\n-----END CERTIFICATE-----\n");
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("tn3270-stand-in", cert);
            try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
                trust.store(out, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
        Tn3270Host.log("host", "certificate made in " + dir.toAbsolutePath() + " (host.p12, host.crt, trust.p12; password "
                + PASSWORD + ")");
    }

    /**
     * The TLS options of the command line: {@code --tls TLSPORT} (the TLS listener's port),
     * {@code --starttls} (offer START-TLS on the plain port) and {@code --cert-dir DIR} (where the
     * certificate is made; {@code stand-in-tls} in the current folder by default).
     *
     * @param tlsPort -1 when {@code --tls} is not given
     * @param rest    the other arguments, and any TLS option given without a valid value
     */
    record Options(int tlsPort, boolean startTls, Path certDir, String[] rest) { }

    static Options parse(String[] args) {
        int tlsPort = -1;
        boolean startTls = false;
        Path dir = Path.of("stand-in-tls");
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            boolean hasValue = i + 1 < args.length;
            if (a.equals("--tls") && hasValue && args[i + 1].matches("\\d{1,5}")) {
                tlsPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--cert-dir") && hasValue) {
                dir = Path.of(args[++i]);
            } else if (a.equals("--starttls")) {
                startTls = true;
            } else {
                rest.add(a);
            }
        }
        return new Options(tlsPort, startTls, dir, rest.toArray(new String[0]));
    }

    private static void keytool(String... args) throws IOException {
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        List<String> command = new ArrayList<>(List.of(keytool.toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.strip());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making the certificate", e);
        }
    }

    /** Listens for TLS connections on 127.0.0.1; returns the port (a free one for 0). */
    int listen(int port) throws IOException {
        // The listener is bound to the loopback address only, unlike a real host, which clients
        // reach over the network.
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getLoopbackAddress());
        Tn3270Host.log("host", "listening for TLS on 127.0.0.1:" + server.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    // The handshake runs on the connection's own thread, at its first read or write.
                    host.serveAccepted(server.accept(), "TLS");
                } catch (IOException e) {
                    return; // closed
                }
            }
        }, "tn3270host-accept-tls");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /**
     * Before other negotiation on a plain connection: sends DO START-TLS and, when the client
     * answers WILL, sends SB START-TLS FOLLOWS and goes on over TLS as the server. Any other
     * answer, or none, leaves the connection plain.
     */
    void offerStartTls(TelnetChannel ch) throws IOException {
        if (!offerStartTls || ch.isTls()) {
            return;
        }
        ch.requestDo(OPT_START_TLS);
        ch.setTimeout(ANSWER_MS);
        TelnetChannel.Event ev = ch.next();
        ch.setTimeout(0);
        if (ev.kind() == TelnetChannel.Kind.OPTION && ev.opt() == OPT_START_TLS && ev.code() == TelnetChannel.WILL) {
            ch.sendSub(OPT_START_TLS, FOLLOWS);
            ch.startTls(context.getSocketFactory());
            Tn3270Host.log(ch.tag(), "START-TLS: now TLS (" + ch.tlsDescription() + ")");
        } else if (ev.kind() == TelnetChannel.Kind.TIMEOUT) {
            Tn3270Host.log(ch.tag(), "no answer to DO START-TLS within " + ANSWER_MS + " ms: going on in plain");
        } else {
            Tn3270Host.log(ch.tag(), "START-TLS not taken up (" + ev.kind() + "): going on in plain");
        }
    }
}
