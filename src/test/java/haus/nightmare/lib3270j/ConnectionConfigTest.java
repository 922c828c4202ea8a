/*
 * Checks, with no network, how TerminalModel.forModel picks models. It also checks how
 * ConnectionConfig turns host strings and proxy URLs into host, port, TLS, TN3270E, LU and proxy
 * settings, and how it keeps the host-type name and the file-transfer host type in step.
 */
package haus.nightmare.lib3270j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ft.FTConfig;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectionConfigTest {

    @Test
    void terminalModelsGiveTheirSizesAndTypes() {
        // Model 5 with the flag set is the 3279-5 with a 27x132 alternate size and an -E type;
        // model 3 without it has a 3278 base type, model 0 is dynamic and 7 is rejected.
        TerminalModel m5 = TerminalModel.forModel(5, true);
        assertEquals(TerminalModel.IBM_3279_5, m5);
        assertEquals(27, m5.getAlternateRows());
        assertEquals(132, m5.getAlternateCols());
        assertEquals("IBM-3279-5-E", m5.getTerminalType());
        assertEquals("IBM-3278-3", TerminalModel.forModel(3, false).getBaseTerminalType());
        assertEquals(TerminalModel.IBM_DYNAMIC, TerminalModel.forModel(0, true));
        assertEquals("IBM-DYNAMIC", TerminalModel.IBM_DYNAMIC.getTerminalType());
        assertThrows(IllegalArgumentException.class, () -> TerminalModel.forModel(7, true));
    }

    @Test
    void hostStringCarriesTlsLuPortAndProxy() {
        // The L: and P: prefixes come before an LU list split at commas and ended by @, with TLS
        // on and TN3270E off. The :2323 overrides the default 23, and the socks5 proxy with no
        // port takes 1080 and its user from before the colon.
        ConnectionConfig c = ConnectionConfig.parseHostString(
                "L:P:LU1,LU2@mainframe:2323 --proxy=socks5://bob:pw@proxy.local", 23, TerminalModel.IBM_3279_2);
        assertEquals("mainframe", c.getHost());
        assertEquals(2323, c.getPort());
        assertTrue(c.isUseTls());
        assertFalse(c.isTn3270eEnabled());
        assertEquals(List.of("LU1", "LU2"), c.getLuNames());
        assertEquals(ConnectionConfig.ProxyType.SOCKS5, c.getProxyType());
        assertEquals("proxy.local", c.getProxyHost());
        assertEquals(1080, c.getProxyPort());
        assertEquals("bob", c.getProxyUser());

        // With no prefix, port or proxy, the default port passed in is used and the proxy type is
        // NONE.
        ConnectionConfig plain = ConnectionConfig.parseHostString("host.example", 992, TerminalModel.IBM_3279_4);
        assertEquals("host.example", plain.getHost());
        assertEquals(992, plain.getPort());
        assertEquals(ConnectionConfig.ProxyType.NONE, plain.getProxyType());
    }

    @Test
    void proxyUrlsGiveTypeDefaultPortAndCredentials() {
        ConnectionConfig c = new ConnectionConfig("h", 23, TerminalModel.IBM_3279_2);
        c.applyProxyUrl("http://proxy.local");
        assertEquals(ConnectionConfig.ProxyType.HTTP, c.getProxyType());
        assertEquals(8080, c.getProxyPort());
        c.applyProxyUrl("socks4a://bob@127.0.0.1");
        assertEquals(ConnectionConfig.ProxyType.SOCKS4, c.getProxyType());
        assertEquals(1080, c.getProxyPort());
        assertEquals("bob", c.getProxyUser());
        assertEquals(null, c.getProxyPassword());
        // The password is everything after the first colon.
        c.applyProxyUrl("socks://u:p:w@10.0.0.1:3128");
        assertEquals(ConnectionConfig.ProxyType.SOCKS5, c.getProxyType());
        assertEquals("p:w", c.getProxyPassword());
        // Another scheme, or no URL at all, leaves the proxy as it was.
        c.applyProxyUrl("ftp://other:21");
        c.applyProxyUrl("not a url");
        assertEquals("10.0.0.1", c.getProxyHost());
        assertEquals(3128, c.getProxyPort());

        // In a host string: the -proxy= spelling, and a colon part that is no port stays in the name.
        ConnectionConfig h = ConnectionConfig.parseHostString("l:mainframe:tn -proxy=https://p:8443", 23,
                TerminalModel.IBM_3279_2);
        // Since "tn" is no number, mainframe:tn stays the host and the default 23 the port, and
        // the lower-case l: still sets TLS.
        assertEquals("mainframe:tn", h.getHost());
        assertEquals(23, h.getPort());
        assertTrue(h.isUseTls());
        assertEquals(ConnectionConfig.ProxyType.HTTP, h.getProxyType());
        assertEquals(8443, h.getProxyPort());
        // A bare IPv6 address is kept whole instead of being split at its colons.
        assertEquals("::1", ConnectionConfig.parseHostString("::1", 23, TerminalModel.IBM_3279_2).getHost());
    }

    @Test
    void hostTypeNameAndTransferHostTypeStayTogether() {
        ConnectionConfig c = new ConnectionConfig("h", 23, TerminalModel.IBM_3279_2);
        // Each setter updates the other view: VM as a name gives the CMS transfer type, and CICS
        // as a transfer type gives the name CICS.
        c.setHostType("VM");
        assertEquals(FTConfig.HostType.CMS, c.getFtHostType());
        c.setFtHostType(FTConfig.HostType.CICS);
        assertEquals("CICS", c.getHostType());
    }
}
