package haus.nightmare.lib3270j.telnet;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tn3270host.Tn3270Host;

/**
 * Sessions through real proxies from Debian's packages (tinyproxy for HTTP CONNECT, dante for
 * SOCKS4 and SOCKS5), each started on loopback with a config file of the test's own. .ci/run
 * installs them; where one is missing its test is skipped.
 */
class RealProxiesTest {

    private static final Path TINYPROXY = Path.of("/usr/bin/tinyproxy");
    private static final Path DANTED = Path.of("/usr/sbin/danted");

    @TempDir
    Path dir;
    private Tn3270Host host;
    private Process proxy;

    @BeforeEach
    void startHost() throws IOException {
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stop() {
        if (proxy != null) {
            proxy.destroy();
        }
        host.close();
    }

    @Test
    void tinyproxyTunnelsWithUserAndPassword() throws Exception {
        assumeTrue(Files.isExecutable(TINYPROXY), "tinyproxy is not installed (.ci/run installs it)");
        int port = startProxy("tinyproxy.conf", "Port %d\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth alice s3cret\n"
                + "LogLevel Info\nPidFile \"" + dir.resolve("tinyproxy.pid") + "\"\n", TINYPROXY.toString(), "-d", "-c");
        IOException refused = assertThrows(IOException.class, () -> session("http://alice:wrong@127.0.0.1:" + port));
        assertTrue(refused.getMessage().startsWith("HTTP proxy refused the tunnel"), refused.getMessage());
        session("http://alice:s3cret@127.0.0.1:" + port);
    }

    @Test
    void danteTunnelsSocks5AndSocks4() throws Exception {
        assumeTrue(Files.isExecutable(DANTED), "dante-server is not installed (.ci/run installs it)");
        // Run as root, dante wants to know whom to become; as anyone else it stays who it is.
        String users = "root".equals(System.getProperty("user.name"))
                ? "user.privileged: root\nuser.unprivileged: nobody\n" : "";
        int port = startProxy("danted.conf", "logoutput: stderr\ninternal: 127.0.0.1 port = %d\nexternal: 127.0.0.1\n"
                + "clientmethod: none\nsocksmethod: none\n" + users
                + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
                + "socks pass { from: 127.0.0.0/8 to: 127.0.0.0/8 command: connect }\n",
                DANTED.toString(), "-p", dir.resolve("danted.pid").toString(), "-f");
        session("socks5://127.0.0.1:" + port);
        session("socks4://127.0.0.1:" + port);
    }

    /** Writes the config (%d = a free port), starts the proxy with it and waits until it listens. */
    private int startProxy(String confName, String conf, String... command) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Path confFile = Files.writeString(dir.resolve(confName), String.format(conf, port));
        String[] full = java.util.Arrays.copyOf(command, command.length + 1);
        full[command.length] = confFile.toString();
        Path out = dir.resolve(confName + ".log");
        proxy = new ProcessBuilder(full).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return port;
            } catch (IOException notYet) {
                if (!proxy.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("proxy did not start: " + Files.readString(out));
                }
            }
        }
    }

    /** Connects through the proxy a URL names, as --proxy does, and waits for the logon screen. */
    private void session(String proxyUrl) throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.applyProxyUrl(proxyUrl);
        Telnet3270Client client = new Telnet3270Client(config);
        try {
            assertTrue(client.connect(10000));
            for (long end = System.currentTimeMillis() + 10000; !client.getScreenBuffer().getString(0, 1920)
                    .contains("Command ===>"); Thread.sleep(20)) {
                assertTrue(System.currentTimeMillis() < end, "no logon screen through " + proxyUrl);
            }
        } finally {
            client.disconnect();
        }
    }
}
