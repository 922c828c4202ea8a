package haus.nightmare.lib3270j.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TestWait;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ecl.ECLConnection;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.listener.ConnectionListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tn3270host.Tn3270Host;

/** The transport under a session: losing the host and getting it back, TLS, a proxy that asks for a password. */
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

    private boolean showsLogon() {
        // The whole buffer is searched, rows times cols positions, so the prompt may be anywhere
        // on the screen.
        int size = client.getScreenBuffer().getRows() * client.getScreenBuffer().getCols();
        return client.getScreenBuffer().getString(0, size).contains("Command ===>")
                && !client.getInputProcessor().isKeyboardLocked();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        TestWait.await(what, 15000, condition);
    }

    @Test
    void droppedSessionComesBackUpToTheRetryCount() throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setAutoReconnect(true);
        config.setReconnectMaxRetries(2);
        client = new Telnet3270Client(config);
        // Thread-safe lists, because listener callbacks may arrive on the client's own threads
        // while the test thread reads them.
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        client.addConnectionListener(new ConnectionListener() {
            @Override public void onConnectionStateChanged(ConnectionState o, ConnectionState n) {
                states.add(n);
            }
            @Override public void onConnectionError(String message) {
                errors.add(message);
            }
        });
        assertTrue(client.connect(10000));
        await("the logon screen", this::showsLogon);

        // The host drops the line on a typed command; the client comes back by itself.
        client.typeString("drop");
        client.sendEnter();
        // Seeing RECONNECTING first keeps the state of the old, dropped connection from passing
        // the next wait.
        await("reconnecting", () -> states.contains(ConnectionState.RECONNECTING));
        await("the logon screen again", () -> client.getConnectionState() == ConnectionState.CONNECTED_TN3270E
                && showsLogon());

        // A disconnect the user asks for is not followed by a reconnect.
        client.disconnect();
        // The pause leaves time for a reconnect to start. Checking at once would pass even if one
        // were scheduled.
        Thread.sleep(1500);
        assertEquals(ConnectionState.NOT_CONNECTED, client.getConnectionState());
        assertFalse(client.isReconnecting());

        // With the host gone, the client tries as often as the retry count allows, then gives up.
        assertTrue(client.connect(10000));
        await("the logon screen", this::showsLogon);
        // With the host's listener closed, every retry is refused.
        host.close();
        // The count in the message is the 2 set by setReconnectMaxRetries.
        await("giving up", () -> errors.contains("Automatic reconnection failed after 2 attempts"));
        assertEquals(ConnectionState.NOT_CONNECTED, client.getConnectionState());
    }

    @Test
    void tlsAsksTheVerifierAboutTheHostsCertificateUnlessInsecure(@TempDir Path dir) throws Exception {
        // startTls writes its certificate files into dir; the next test reads trust.p12 from
        // there.
        int tlsPort = host.startTls(dir, 0, false);
        List<String> asked = new CopyOnWriteArrayList<>();
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", tlsPort, TerminalModel.IBM_3279_2, true);
        config.setCertificateVerifier((chain, authType, e) -> {
            asked.add(chain[0].getSubjectX500Principal().getName());
            // Returning false refuses the certificate, so connect must throw.
            return false;
        });
        client = new Telnet3270Client(config);
        // The third argument is the assertion's failure text, not the exception's message.
        assertThrows(IOException.class, client::connect, "refused by the user");
        // The verifier was asked exactly once, about the host's leaf certificate.
        assertEquals(List.of("CN=TN3270 stand-in host"), asked);
        assertEquals(ConnectionState.NOT_CONNECTED, client.getConnectionState());

        // add() returns true, so this verifier accepts.
        config.setCertificateVerifier((chain, authType, e) -> asked.add("accepted"));
        assertTrue(client.connect(10000));
        await("the logon screen over TLS", this::showsLogon);
        assertEquals("CN=TN3270 stand-in host", ((X509Certificate) client.getSslSession().getPeerCertificates()[0])
                .getSubjectX500Principal().getName());
        client.disconnect();

        // --insecure: no question asked.
        config.setTlsVerifyCert(false);
        config.setCertificateVerifier((chain, authType, e) -> asked.add("asked while insecure"));
        assertTrue(client.connect(10000));
        await("the logon screen, insecure", this::showsLogon);
        // No "asked while insecure" entry: with verification off, the verifier is never called.
        assertEquals(List.of("CN=TN3270 stand-in host", "accepted"), asked);
    }

    @Test
    void hostAccessTrustStorePropertiesTrustTheHost(@TempDir Path dir) throws Exception {
        int tlsPort = host.startTls(dir, 0, false);
        Properties props = new Properties();
        props.setProperty("SESSION_HOST", "127.0.0.1");
        props.setProperty("SESSION_PORT", String.valueOf(tlsPort));
        ECLSession session = new ECLSession(props);
        client = session.getClient();
        ECLConnection connection = session.GetConnection();
        connection.SetSSL(true);
        // The type and password must match the store that startTls wrote.
        connection.setJSSETrustStore(dir.resolve("trust.p12").toString());
        connection.setJSSETrustStoreType("PKCS12");
        connection.setJSSETrustStorePassword("changeit");
        // No certificate verifier is set: only the trust store can let the handshake through.
        assertTrue(session.StartCommunicationWithBlocking(10000, null));
        await("the logon screen over TLS", this::showsLogon);
    }

    @Test
    void socks5ProxyGetsUserAndPassword() throws Exception {
        int hostPort = host.getPort();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Dante checks SOCKS5 passwords against system accounts, so this proxy is the test's own.
        Relay.Opening socks5 = c -> {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // SOCKS5 greeting: version, count of methods, then the methods. A version other than 5
            // reads no methods.
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            // Method 2 is username/password, which forces the client to authenticate.
            out.write(new byte[] {5, 2});
            // Version byte of the username/password exchange, ignored.
            in.readUnsignedByte();
            String user = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            String pw = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            // Status 0 accepts the credentials.
            out.write(new byte[] {1, 0});
            // VER CMD RSV ATYP. ATYP 1 is a 4-byte IPv4 address; otherwise a length-prefixed name
            // is read.
            byte[] head = in.readNBytes(4);
            byte[] addr = in.readNBytes(head[3] == 1 ? 4 : in.readUnsignedByte());
            int port = in.readUnsignedShort();
            seen.add("SOCKS5 " + user + ":" + pw + " " + (head[3] == 1
                    ? InetAddress.getByAddress(addr).getHostAddress() : new String(addr, StandardCharsets.US_ASCII))
                    + ":" + port);
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 23});
            return new Socket(InetAddress.getLoopbackAddress(), hostPort);
        };
        try (Relay proxy = new Relay(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), socks5)) {
            ConnectionConfig config = new ConnectionConfig("127.0.0.1", hostPort, TerminalModel.IBM_3279_2);
            config.setProxy(ConnectionConfig.ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "bob", "pw");
            client = new Telnet3270Client(config);
            assertTrue(client.connect(10000));
            await("the logon screen through SOCKS5", this::showsLogon);
        }
        // Exactly one request arrived, carrying the configured user, password and host address.
        assertEquals(List.of("SOCKS5 bob:pw 127.0.0.1:" + hostPort), seen);
    }
}
