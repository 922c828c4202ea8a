package haus.nightmare.lib3270j.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.listener.ConnectionListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tn3270host.Tn3270Host;

/** The transport under a session: losing the host and getting it back. */
class TelnetConnectionTest {

    private Tn3270Host host;
    private Telnet3270Client client;

    @BeforeEach
    void startHost() throws IOException {
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stop() {
        if (client != null) {
            client.disconnect();
        }
        host.close();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private boolean showsLogon() {
        int size = client.getScreenBuffer().getRows() * client.getScreenBuffer().getCols();
        return client.getScreenBuffer().getString(0, size).contains("Command ===>")
                && !client.getInputProcessor().isKeyboardLocked();
    }

    @Test
    void sessionComesBackAfterTheHostDropsIt() throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setAutoReconnect(true);
        client = new Telnet3270Client(config);
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        client.addConnectionListener(new ConnectionListener() {
            @Override public void onConnectionStateChanged(ConnectionState o, ConnectionState n) {
                states.add(n);
            }
            @Override public void onConnectionError(String message) { }
        });
        assertTrue(client.connect(10000));
        await("the logon screen", this::showsLogon);

        int port = host.getPort();
        host.close();
        await("reconnecting", () -> states.contains(ConnectionState.RECONNECTING));
        states.clear();
        // The first attempt, a second after the drop, finds no host; a later one finds it back.
        await("a failed attempt", () -> states.contains(ConnectionState.TELNET_PENDING)
                && states.get(states.size() - 1) == ConnectionState.RECONNECTING);
        host = new Tn3270Host(port);
        host.start();
        await("the logon screen again", () -> client.getConnectionState() == ConnectionState.CONNECTED_TN3270E
                && showsLogon());
        assertTrue(client.isConnected());

        // A disconnect the user asks for is not followed by a reconnect.
        client.disconnect();
        Thread.sleep(1500);
        assertEquals(ConnectionState.NOT_CONNECTED, client.getConnectionState());
        assertFalse(client.isReconnecting());
    }

    @Test
    void tlsAsksTheVerifierAboutAnUntrustedHostUnlessInsecure(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("host.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "EC", "-dname", "CN=stand-in", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        int hostPort = host.getPort();
        try (Relay tls = new Relay(ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()),
                c -> new Socket(InetAddress.getLoopbackAddress(), hostPort))) {
            List<String> asked = new CopyOnWriteArrayList<>();
            ConnectionConfig config = new ConnectionConfig("127.0.0.1", tls.port(), TerminalModel.IBM_3279_2, true);
            config.setCertificateVerifier((chain, authType, e) -> {
                asked.add(chain[0].getSubjectX500Principal().getName());
                return false;
            });
            client = new Telnet3270Client(config);
            assertThrows(IOException.class, client::connect, "refused by the user");
            assertEquals(List.of("CN=stand-in"), asked);
            assertEquals(ConnectionState.NOT_CONNECTED, client.getConnectionState());

            config.setCertificateVerifier((chain, authType, e) -> asked.add("accepted"));
            assertTrue(client.connect(10000));
            await("the logon screen over TLS", this::showsLogon);
            assertEquals("CN=stand-in", ((X509Certificate) client.getSslSession().getPeerCertificates()[0])
                    .getSubjectX500Principal().getName());
            client.disconnect();

            // --insecure: no question asked.
            config.setTlsVerifyCert(false);
            config.setCertificateVerifier((chain, authType, e) -> asked.add("asked while insecure"));
            assertTrue(client.connect(10000));
            await("the logon screen, insecure", this::showsLogon);
            assertEquals(List.of("CN=stand-in", "accepted"), asked);
        }
    }

    @Test
    void httpConnectAndSocks5ProxiesTunnelToTheHost() throws Exception {
        int hostPort = host.getPort();
        List<String> seen = new CopyOnWriteArrayList<>();
        Relay.Opening http = c -> {
            DataInputStream in = new DataInputStream(c.getInputStream());
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                seen.add(line);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new Socket(InetAddress.getLoopbackAddress(), hostPort);
        };
        Relay.Opening socks5 = c -> {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            out.write(new byte[] {5, 2});
            in.readUnsignedByte();
            String user = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            String pw = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            out.write(new byte[] {1, 0});
            byte[] head = in.readNBytes(4);
            byte[] addr = in.readNBytes(head[3] == 1 ? 4 : in.readUnsignedByte());
            int port = in.readUnsignedShort();
            seen.add("SOCKS5 " + user + ":" + pw + " " + (head[3] == 1
                    ? InetAddress.getByAddress(addr).getHostAddress() : new String(addr, StandardCharsets.US_ASCII))
                    + ":" + port);
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 23});
            return new Socket(InetAddress.getLoopbackAddress(), hostPort);
        };
        for (ConnectionConfig.ProxyType type : List.of(ConnectionConfig.ProxyType.HTTP, ConnectionConfig.ProxyType.SOCKS5)) {
            try (Relay proxy = new Relay(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()),
                    type == ConnectionConfig.ProxyType.HTTP ? http : socks5)) {
                ConnectionConfig config = new ConnectionConfig("127.0.0.1", hostPort, TerminalModel.IBM_3279_2);
                config.setProxy(type, "127.0.0.1", proxy.port(), "bob", "pw");
                client = new Telnet3270Client(config);
                assertTrue(client.connect(10000));
                await("the logon screen through " + type, this::showsLogon);
                client.disconnect();
            }
        }
        assertEquals("CONNECT 127.0.0.1:" + hostPort + " HTTP/1.1", seen.get(0));
        assertTrue(seen.contains("Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8))), seen.toString());
        assertEquals("SOCKS5 bob:pw 127.0.0.1:" + hostPort, seen.get(seen.size() - 1));
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("closed");
            }
            if (b != '\r') {
                s.append((char) b);
            }
        }
        return s.toString();
    }
}
