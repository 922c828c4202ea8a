package haus.nightmare.lib3270j.telnet;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.tls.TlsCertificateVerifier;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;

/**
 * The TCP transport of a telnet session: opens the socket (directly or through an HTTP CONNECT,
 * SOCKS4/4a or SOCKS5 proxy), wraps it in TLS when the configuration asks for it, runs a reader
 * thread that hands every received byte to the protocol side, serializes writes and sends
 * keep-alive probes.
 *
 * <p>The protocol side is normally a {@link TelnetFSM}; the printer session supplies its own
 * {@link Receiver}.</p>
 */
public class TelnetConnection {

    private static final Logger log = Logger.getLogger(TelnetConnection.class.getName());

    /** Telnet IAC NOP, the default keep-alive probe. */
    private static final byte[] IAC_NOP = {(byte) 0xFF, (byte) 0xF1};

    /** Telnet IAC DO TIMING-MARK, the keep-alive probe when no FSM is attached. */
    private static final byte[] IAC_DO_TIMING_MARK = {(byte) 0xFF, (byte) 0xFD, 6};

    /**
     * What the reader thread reports to. The method names match {@link TelnetFSM}, which is the
     * usual receiver.
     */
    public interface Receiver {
        /** Bytes read from the network, in order. */
        void feedBytes(byte[] data, int offset, int length);

        /** Called after each batch handed to {@link #feedBytes}. */
        void endOfNetworkData();

        /**
         * The connection ended or could not be opened.
         *
         * @param unexpected true when the host or the network ended it, false when it never
         *                   came up
         */
        void onDisconnect(boolean unexpected);

        /** A transport error, in words for the user. */
        void onError(String message);
    }

    private final ConnectionConfig config;
    /**
     * Null when built with a bare Receiver; keep-alive then sends its own TIMING-MARK probe.
     */
    private final TelnetFSM fsm;
    /**
     * Never null; with the state machine constructor it forwards every call to the fsm.
     */
    private final Receiver receiver;

    /**
     * Guards socket, in, out and connected as one unit and keeps whole writes in order on the
     * stream.
     */
    private final Object writeLock = new Object();

    /**
     * Volatile so the reader, keep-alive and caller threads see the current socket and streams
     * without taking writeLock.
     */
    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile boolean connected;
    /** Set by {@link #disconnect()} so the reader does not report its own shutdown as a drop. */
    private volatile boolean closing;

    /**
     * Guarded by this object's monitor, through the synchronized start and stop methods.
     */
    private ScheduledExecutorService keepAliveTimer;

    /**
     * Creates a connection whose received bytes go to the given state machine.
     *
     * @param config the session settings (host, port, TLS, proxy, keep-alive)
     * @param fsm    the telnet state machine fed by the reader thread
     */
    public TelnetConnection(ConnectionConfig config, TelnetFSM fsm) {
        this.config = config;
        this.fsm = fsm;
        this.receiver = new Receiver() {
            @Override public void feedBytes(byte[] data, int offset, int length) {
                fsm.feedBytes(data, offset, length);
            }
            @Override public void endOfNetworkData() {
                fsm.endOfNetworkData();
            }
            @Override public void onDisconnect(boolean unexpected) {
                fsm.onDisconnect(unexpected);
            }
            @Override public void onError(String message) {
                fsm.onError(message);
            }
        };
    }

    /**
     * Creates a connection whose received bytes go to a receiver other than a {@link TelnetFSM}.
     *
     * @param config   the session settings (host, port, TLS, proxy)
     * @param receiver the protocol side fed by the reader thread
     */
    public TelnetConnection(ConnectionConfig config, Receiver receiver) {
        this.config = config;
        this.fsm = null;
        this.receiver = receiver;
    }

    // ==================== Connect / disconnect ====================

    /**
     * Opens the connection and starts the reader thread. The caller's state machine must be
     * ready before this is called, since the host usually starts negotiating at once.
     *
     * @throws IOException when the host, the proxy or the TLS handshake fails
     */
    public void connect() throws IOException {
        // Reset first, so a connection reused after disconnect() lets its new reader loop run.
        closing = false;
        String host = config.getHost();
        int port = config.getPort();
        // Socket.connect rejects a negative timeout; 0 means wait without limit.
        int timeout = Math.max(0, config.getConnectTimeoutMs());
        Socket s = new Socket();
        try {
            ConnectionConfig.ProxyType proxy = config.getProxyType();
            // A proxy is used only with a type other than NONE and a non-empty proxy host;
            // otherwise the target is dialed directly.
            boolean viaProxy = proxy != null && proxy != ConnectionConfig.ProxyType.NONE
                    && config.getProxyHost() != null && !config.getProxyHost().isEmpty();
            InetSocketAddress target = viaProxy
                    ? new InetSocketAddress(config.getProxyHost(), config.getProxyPort())
                    : new InetSocketAddress(host, port);
            // A name that did not resolve is reported as UnknownHostException carrying the name.
            if (target.isUnresolved()) {
                throw new UnknownHostException(target.getHostString());
            }
            s.connect(target, timeout);
            // 3270 records are small and interactive; waiting to coalesce them only adds delay.
            s.setTcpNoDelay(true);
            // The timeout also bounds the proxy and TLS handshakes, then reads block freely.
            s.setSoTimeout(timeout);
            if (viaProxy) {
                log.info("Opening tunnel to " + host + ":" + port + " through " + proxy + " proxy "
                        + config.getProxyHost() + ":" + config.getProxyPort());
                // The tunnel is built before TLS, so the TLS handshake runs with the target host,
                // not the proxy.
                switch (proxy) {
                    case HTTP: httpConnect(s, host, port); break;
                    case SOCKS4: socks4Connect(s, host, port); break;
                    case SOCKS5: socks5Connect(s, host, port); break;
                    default: break;
                }
            }
            if (config.isUseTls()) {
                // The target host, not the proxy, is passed as the TLS peer name and used for the
                // host name check.
                s = startTls(s, host, port);
            }
            s.setSoTimeout(0);
        } catch (IOException | RuntimeException e) {
            // s may already be the TLS socket; with autoClose it also closes the plain socket
            // beneath.
            closeQuietly(s);
            log.log(Level.WARNING, "Connection to " + host + ":" + port + " failed", e);
            // Callers set the state machine to pending before connecting; this puts it back.
            receiver.onDisconnect(false);
            // Unchecked failures are wrapped, so callers handle a single checked type.
            throw e instanceof IOException ? (IOException) e
                    : new IOException(e.getMessage(), e);
        }

        // Published under writeLock, so sendRaw never sees connected true alongside a stale
        // stream.
        synchronized (writeLock) {
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
            connected = true;
        }
        log.info("Connected to " + host + ":" + port + (config.isUseTls() ? " (TLS)" : ""));

        // One reader per connect; it ends on end of stream, a read failure, or once closing is
        // set.
        Thread readerThread = new Thread(this::readLoop, "TN3270-Reader-" + host + ":" + port);
        readerThread.setDaemon(true);
        readerThread.start();

        // A connection made after keep-alive was switched on picks it up from the config.
        if (config.isKeepAliveEnabled()) {
            startKeepAlive();
        }
    }

    /**
     * Closes the connection. The reader thread ends without reporting a drop.
     */
    public void disconnect() {
        // Set before the socket is closed, so the read that then fails is taken as a requested
        // shutdown.
        closing = true;
        Socket s;
        synchronized (writeLock) {
            s = socket;
            connected = false;
        }
        // Stopped after the flag is down, so a startKeepAlive racing with this sees the
        // connection closed or is stopped here; in the other order its timer would outlive it.
        stopKeepAlive();
        closeQuietly(s);
        log.fine("Disconnected from " + config.getHost() + ":" + config.getPort());
    }

    /**
     * Returns whether the socket is open.
     */
    public boolean isConnected() {
        // The volatile socket is read once, so all three checks apply to the same socket.
        Socket s = socket;
        return connected && s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Returns the TLS session of the connection, or null when it is not encrypted.
     */
    public SSLSession getSslSession() {
        Socket s = socket;
        // Reads the current socket, so the answer changes after a STARTTLS upgrade.
        return s instanceof SSLSocket ? ((SSLSocket) s).getSession() : null;
    }

    // ==================== Reader ====================

    private void readLoop() {
        // One buffer is reused for every read; a receiver must copy any bytes it keeps after
        // feedBytes returns.
        byte[] buf = new byte[16384];
        String failure = null;
        try {
            while (!closing) {
                // The stream is read again on every pass because a STARTTLS upgrade, run from
                // inside feedBytes on this thread, replaces it.
                int n = in.read(buf);
                // End of stream means the host closed; it is reported as a drop with no error
                // message.
                if (n < 0) {
                    break;
                }
                // A zero-byte read delivers nothing and does not signal end of data.
                if (n > 0) {
                    receiver.feedBytes(buf, 0, n);
                    receiver.endOfNetworkData();
                }
            }
        } catch (IOException e) {
            // After disconnect() the failing read is the expected result of the close and is not
            // reported.
            if (!closing) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } catch (RuntimeException e) {
            // A protocol fault must not leave a half-dead session behind.
            log.log(Level.SEVERE, "Error processing host data", e);
            failure = "Error processing host data: " + e;
        }

        // A requested shutdown reports nothing, not even onDisconnect.
        if (closing) {
            return;
        }
        // Torn down before the callbacks, so inside them isConnected() is false and sendRaw fails.
        disconnectQuietly();
        log.info("Connection to " + config.getHost() + ":" + config.getPort() + " lost"
                + (failure != null ? ": " + failure : " (closed by host)"));
        // onError comes before onDisconnect and only for failures; a clean close by the host
        // reports onDisconnect alone.
        if (failure != null) {
            receiver.onError("Connection lost: " + failure);
        }
        receiver.onDisconnect(true);
    }

    /**
     * Same teardown as disconnect() but leaves closing false; only the ending reader thread calls
     * it.
     */
    private void disconnectQuietly() {
        Socket s;
        synchronized (writeLock) {
            s = socket;
            connected = false;
        }
        stopKeepAlive();
        closeQuietly(s);
    }

    // ==================== Writing ====================

    /**
     * Writes bytes to the host as they are (no IAC doubling). Writes from several threads are
     * serialized, so records never interleave.
     *
     * @param data the bytes to send
     * @throws IOException when the connection is closed or the write fails
     */
    public void sendRaw(byte[] data) throws IOException {
        // Null or empty data is a no-op, even when not connected.
        if (data == null || data.length == 0) {
            return;
        }
        // Write and flush happen under the lock, so records never interleave and a STARTTLS swap
        // cannot replace the stream mid-record.
        synchronized (writeLock) {
            OutputStream o = out;
            if (!connected || o == null) {
                throw new IOException("Not connected");
            }
            o.write(data);
            o.flush();
        }
    }

    // ==================== TLS ====================

    /**
     * Replaces the plain socket with a TLS one on the same connection (STARTTLS). It runs on
     * the reader thread, from the state machine's handling of START-TLS FOLLOWS, so no read is
     * pending on the plain stream while the handshake runs.
     *
     * @throws IOException when the handshake fails or the connection is closed
     */
    public void upgradeToTls() throws IOException {
        // The lock is held through the whole handshake, so sendRaw callers, keep-alive included,
        // wait until the TLS streams are in place.
        synchronized (writeLock) {
            Socket s = socket;
            if (!connected || s == null) {
                throw new IOException("Not connected");
            }
            // Already encrypted: a repeated upgrade does nothing.
            if (s instanceof SSLSocket) {
                return;
            }
            // If the handshake fails, the fields keep the plain socket and the exception goes back
            // to the caller.
            SSLSocket tls = startTls(s, config.getHost(), config.getPort());
            socket = tls;
            in = tls.getInputStream();
            out = tls.getOutputStream();
        }
        log.info("Connection upgraded to TLS");
    }

    private SSLSocket startTls(Socket plain, String host, int port) throws IOException {
        SSLContext ctx;
        try {
            String protocol = config.getSslProtocol();
            // A blank protocol falls back to the generic "TLS" context.
            ctx = SSLContext.getInstance(protocol != null && !protocol.isBlank() ? protocol.trim() : "TLS");
            ctx.init(keyManagers(), new TrustManager[]{trustManager()}, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
        // Layered over the already-connected, possibly tunneled socket; autoClose ties the plain
        // socket's life to the TLS one.
        SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
        String enabled = config.getEnabledProtocols();
        if (enabled != null && !enabled.isBlank()) {
            // Comma or whitespace separated; e.g. "TLSv1.2, TLSv1.3" gives two entries.
            tls.setEnabledProtocols(enabled.trim().split("[,\\s]+"));
        }
        if (config.isTlsVerifyCert()) {
            // The host name is checked together with the chain, so a mismatch also reaches the
            // certificate verifier.
            SSLParameters params = tls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
        }
        // Forced here, so handshake and verifier failures come out of this call rather than the
        // first read or write.
        tls.startHandshake();
        SSLSession session = tls.getSession();
        log.info("TLS established: " + session.getProtocol() + " " + session.getCipherSuite());
        return tls;
    }

    private KeyManager[] keyManagers() throws GeneralSecurityException, IOException {
        String path = config.getKeyStorePath();
        // No key store configured: null key managers go to SSLContext.init.
        if (path == null || path.isBlank()) {
            return null;
        }
        char[] pw = config.getKeyStorePassword() != null ? config.getKeyStorePassword().toCharArray() : null;
        // The key store always uses the platform default type; only the trust store type is
        // configurable.
        KeyStore ks = loadKeyStore(path, null, pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also serves as the key password; an absent one is taken as empty.
        kmf.init(ks, pw != null ? pw : new char[0]);
        KeyManager[] kms = kmf.getKeyManagers();
        String alias = config.getKeyStoreAlias();
        // Every X.509 key manager is wrapped so the named entry is presented; the alias is not
        // checked against the store here.
        if (alias != null && !alias.isBlank()) {
            for (int i = 0; i < kms.length; i++) {
                if (kms[i] instanceof X509KeyManager) {
                    kms[i] = new AliasKeyManager((X509KeyManager) kms[i], alias.trim());
                }
            }
        }
        return kms;
    }

    private X509ExtendedTrustManager trustManager() throws GeneralSecurityException, IOException {
        // Verification off: a manager without a delegate, which accepts every host chain.
        if (!config.isTlsVerifyCert()) {
            return new CheckingTrustManager(null, null);
        }
        KeyStore trust = null;
        String path = config.getTrustStorePath();
        if (path != null && !path.isBlank()) {
            String pw = config.getTrustStorePassword();
            trust = loadKeyStore(path, config.getTrustStoreType(), pw != null ? pw.toCharArray() : null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the JDK's default trust anchors.
        tmf.init(trust);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager) {
                // The first extended X.509 manager found is used, wrapped with the configured
                // verifier.
                return new CheckingTrustManager((X509ExtendedTrustManager) tm, config.getCertificateVerifier());
            }
        }
        throw new GeneralSecurityException("No X.509 trust manager available");
    }

    /** Loads a key or trust store from a file path or a URL. */
    private static KeyStore loadKeyStore(String location, String type, char[] password)
            throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(type != null && !type.isBlank() ? type.trim() : KeyStore.getDefaultType());
        String loc = location.trim();
        // Anything shaped like scheme:/ with at least two scheme characters is opened as a URL,
        // else as a file; so C:/certs/ks stays a file path.
        try (InputStream is = loc.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*")
                ? new URL(loc).openStream() : new FileInputStream(loc)) {
            ks.load(is, password);
        }
        return ks;
    }

    /**
     * Checks the host chain with the default rules and, when they reject it, asks the
     * configured verifier (the untrusted-certificate prompt). With no default manager every
     * chain is accepted (verification switched off).
     */
    private static final class CheckingTrustManager extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager delegate;
        private final TlsCertificateVerifier verifier;

        CheckingTrustManager(X509ExtendedTrustManager delegate, TlsCertificateVerifier verifier) {
            this.delegate = delegate;
            this.verifier = verifier;
        }

        private void decide(X509Certificate[] chain, String authType, CertificateException e)
                throws CertificateException {
            // With no verifier, or when it declines, the original failure stands.
            if (verifier == null || !verifier.verify(chain, authType, e)) {
                throw e;
            }
            // Accepted: the handshake goes on with the chain the default rules rejected.
            log.warning("Host certificate accepted by the certificate verifier: " + e.getMessage());
        }

        /**
         * All three overloads send a rejection through decide, so the socket, engine and plain
         * call paths behave alike.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s)
                throws CertificateException {
            if (delegate == null) return;
            try {
                delegate.checkServerTrusted(chain, authType, s);
            } catch (CertificateException e) {
                decide(chain, authType, e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            if (delegate == null) return;
            try {
                delegate.checkServerTrusted(chain, authType, engine);
            } catch (CertificateException e) {
                decide(chain, authType, e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (delegate == null) return;
            try {
                delegate.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                decide(chain, authType, e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s)
                throws CertificateException {
            // This manager serves only the client end of the connection and never accepts a client
            // chain.
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Empty, not null, when checks are off.
            return delegate != null ? delegate.getAcceptedIssuers() : new X509Certificate[0];
        }
    }

    /** Presents the configured key store entry as the client certificate. */
    private static final class AliasKeyManager extends X509ExtendedKeyManager {
        private final X509KeyManager delegate;
        private final String alias;

        AliasKeyManager(X509KeyManager delegate, String alias) {
            this.delegate = delegate;
            this.alias = alias;
        }

        /**
         * Both client choices return the configured alias whatever the key type or issuers; the
         * other methods pass through.
         */
        @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket s) {
            return alias;
        }
        @Override public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine e) {
            return alias;
        }
        @Override public String[] getClientAliases(String keyType, Principal[] issuers) {
            return delegate.getClientAliases(keyType, issuers);
        }
        @Override public String[] getServerAliases(String keyType, Principal[] issuers) {
            return delegate.getServerAliases(keyType, issuers);
        }
        @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
            return delegate.chooseServerAlias(keyType, issuers, s);
        }
        @Override public X509Certificate[] getCertificateChain(String a) {
            return delegate.getCertificateChain(a);
        }
        @Override public PrivateKey getPrivateKey(String a) {
            return delegate.getPrivateKey(a);
        }
    }

    // ==================== Proxies ====================

    private void httpConnect(Socket s, String host, int port) throws IOException {
        // IPv6 literals are bracketed; e.g. ::1 on port 23 becomes [::1]:23.
        String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        StringBuilder req = new StringBuilder()
                .append("CONNECT ").append(target).append(" HTTP/1.1\r\n")
                .append("Host: ").append(target).append("\r\n");
        String user = config.getProxyUser();
        if (user != null && !user.isEmpty()) {
            String pw = config.getProxyPassword() != null ? config.getProxyPassword() : "";
            // Basic credentials: user:password as UTF-8, then Base64.
            req.append("Proxy-Authorization: Basic ").append(Base64.getEncoder()
                    .encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        req.append("\r\n");
        OutputStream o = s.getOutputStream();
        o.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
        o.flush();

        // The answer is read byte by byte up to the blank line, so no telnet byte that follows
        // it is swallowed.
        InputStream i = s.getInputStream();
        // The status line comes first; the header lines after it are read and dropped up to the
        // blank line.
        String status = readLine(i);
        String line;
        do {
            line = readLine(i);
        } while (!line.isEmpty());
        // Example: "HTTP/1.1 200 Connection established" splits into version, code and reason; any
        // 2xx code passes.
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2")) {
            throw new IOException("HTTP proxy refused the tunnel: " + status);
        }
    }

    private static String readLine(InputStream i) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Lines end at LF and every CR is dropped, so proxies that send a bare LF work too.
        while ((b = i.read()) != '\n') {
            if (b < 0) {
                throw new IOException("HTTP proxy closed the connection");
            }
            if (b != '\r') {
                line.write(b);
            }
            // A single line is capped at 8192 bytes, so a proxy that sends no line break cannot
            // grow it without limit.
            if (line.size() > 8192) {
                throw new IOException("HTTP proxy answer too long");
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void socks4Connect(Socket s, String host, int port) throws IOException {
        byte[] ip;
        String remoteName = null;
        try {
            // The name is first resolved locally; only when that fails does the proxy resolve it.
            ip = InetAddress.getByName(host).getAddress();
            // An IPv6 address does not fit the 4-byte address field.
            if (ip.length != 4) {
                throw new IOException("SOCKS4 proxies reach IPv4 hosts only: " + host);
            }
        } catch (UnknownHostException e) {
            // SOCKS4a: the proxy resolves the name, flagged by the address 0.0.0.x.
            ip = new byte[]{0, 0, 0, 1};
            remoteName = host;
        }
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // Request: version 4, command, port high and low byte (23 gives 0x00 0x17), four address
        // bytes, user id, zero; SOCKS4a adds the host name and a zero.
        req.write(4);
        req.write(1); // CONNECT
        req.write((port >> 8) & 0xFF);
        req.write(port & 0xFF);
        req.write(ip, 0, 4);
        String user = config.getProxyUser();
        // With no user the terminating zero is still written.
        if (user != null) {
            req.write(user.getBytes(StandardCharsets.ISO_8859_1));
        }
        req.write(0);
        if (remoteName != null) {
            req.write(remoteName.getBytes(StandardCharsets.ISO_8859_1));
            req.write(0);
        }
        OutputStream o = s.getOutputStream();
        o.write(req.toByteArray());
        o.flush();
        // The reply is eight bytes; its second byte is the status, 0x5A meaning granted.
        byte[] reply = readFully(s.getInputStream(), 8);
        if ((reply[1] & 0xFF) != 0x5A) {
            throw new IOException("SOCKS4 proxy refused the connection (code " + (reply[1] & 0xFF) + ")");
        }
    }

    private void socks5Connect(Socket s, String host, int port) throws IOException {
        OutputStream o = s.getOutputStream();
        InputStream i = s.getInputStream();
        String user = config.getProxyUser();
        boolean withAuth = user != null && !user.isEmpty();
        // Version 5, then the method count and methods: no authentication (0) and, with a user
        // name, user/password (2).
        o.write(withAuth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        o.flush();
        byte[] choice = readFully(i, 2);
        if (choice[0] != 5) {
            throw new IOException("Not a SOCKS5 proxy");
        }
        int method = choice[1] & 0xFF;
        // Method 2 is followed only when it was offered; otherwise any answer but 0 is refused
        // below.
        if (method == 2 && withAuth) {
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            byte[] p = (config.getProxyPassword() != null ? config.getProxyPassword() : "")
                    .getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            // Version 1 of the user/password subnegotiation.
            auth.write(1);
            // Each length is one byte, so user names and passwords are limited to 255 bytes.
            auth.write(u.length);
            auth.write(u, 0, u.length);
            auth.write(p.length);
            auth.write(p, 0, p.length);
            o.write(auth.toByteArray());
            o.flush();
            // A second reply byte of 0 means success.
            if (readFully(i, 2)[1] != 0) {
                throw new IOException("SOCKS5 proxy rejected the user name or password");
            }
        } else if (method != 0) {
            throw new IOException("SOCKS5 proxy accepts none of the offered authentication methods");
        }

        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // Version 5, CONNECT, reserved zero.
        req.write(new byte[]{5, 1, 0});
        byte[] literal = ipLiteral(host);
        if (literal != null) {
            // Address type 1 for IPv4, 4 for IPv6, 3 for a name; unlike SOCKS4, names are not
            // resolved locally.
            req.write(literal.length == 4 ? 1 : 4);
            req.write(literal);
        } else {
            byte[] name = host.getBytes(StandardCharsets.ISO_8859_1);
            req.write(3);
            req.write(name.length);
            req.write(name);
        }
        req.write((port >> 8) & 0xFF);
        req.write(port & 0xFF);
        o.write(req.toByteArray());
        o.flush();

        byte[] head = readFully(i, 4);
        if (head[1] != 0) {
            throw new IOException("SOCKS5 proxy refused the connection (code " + (head[1] & 0xFF) + ")");
        }
        // The bound address that follows is skipped; its length depends on its type.
        int atyp = head[3] & 0xFF;
        // Example: type 1 skips 4 address bytes plus 2 port bytes; type 3 first reads a length
        // byte.
        int addrLen = atyp == 1 ? 4 : atyp == 4 ? 16 : atyp == 3 ? (readFully(i, 1)[0] & 0xFF) : -1;
        if (addrLen < 0) {
            throw new IOException("SOCKS5 proxy sent an unknown address type " + atyp);
        }
        readFully(i, addrLen + 2);
    }

    /** Returns the address bytes when the host is an IPv4 or IPv6 literal, else null. */
    private static byte[] ipLiteral(String host) {
        boolean v4 = host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        // Any host containing a colon is taken as an IPv6 literal.
        boolean v6 = host.indexOf(':') >= 0;
        if (!v4 && !v6) {
            return null;
        }
        try {
            // A literal is parsed without any name lookup.
            return InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static byte[] readFully(InputStream i, int n) throws IOException {
        // readNBytes blocks until n bytes arrive or the stream ends; a short result means the
        // proxy closed.
        byte[] b = i.readNBytes(n);
        if (b.length < n) {
            throw new IOException("Proxy closed the connection");
        }
        return b;
    }

    // ==================== Keep-alive ====================

    /**
     * Starts (or restarts with the current interval) the keep-alive timer. Each tick sends a
     * TIMING-MARK probe when the configured type is "TIMING-MARK", otherwise an IAC NOP.
     */
    public synchronized void startKeepAlive() {
        // Stopped first, so a restart never leaves two timers running.
        stopKeepAlive();
        int interval = config.getKeepAliveIntervalSeconds();
        // Nothing is scheduled with a zero or negative interval or when not connected; a later
        // connect() starts it again if enabled.
        if (interval <= 0 || !isConnected()) {
            return;
        }
        // Daemon thread, so keep-alive never keeps the JVM alive.
        keepAliveTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TN3270-KeepAlive");
            t.setDaemon(true);
            return t;
        });
        // The first probe goes out one full interval after start.
        keepAliveTimer.scheduleAtFixedRate(this::sendKeepAlive, interval, interval, TimeUnit.SECONDS);
        log.fine("Keep-alive every " + interval + "s (" + config.getKeepAliveType() + ")");
    }

    /**
     * Stops the keep-alive timer, if running.
     */
    public synchronized void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.shutdownNow();
            keepAliveTimer = null;
        }
    }

    private void sendKeepAlive() {
        // A tick that runs after the connection went down sends nothing.
        if (!isConnected()) {
            return;
        }
        try {
            if ("TIMING-MARK".equalsIgnoreCase(config.getKeepAliveType())) {
                // With a state machine attached, the TIMING-MARK probe is left to it.
                if (fsm != null) {
                    fsm.handleKeepalive();
                } else {
                    sendRaw(IAC_DO_TIMING_MARK);
                }
            } else {
                sendRaw(IAC_NOP);
            }
        } catch (IOException e) {
            // A dead connection is reported by the reader; the probe only provokes it.
            log.fine("Keep-alive failed: " + e.getMessage());
        }
    }

    /**
     * A null socket is skipped and close failures are ignored; the socket is abandoned either way.
     */
    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
