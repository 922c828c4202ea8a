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

        ConnectionConfig plain = ConnectionConfig.parseHostString("host.example", 992, TerminalModel.IBM_3279_4);
        assertEquals("host.example", plain.getHost());
        assertEquals(992, plain.getPort());
        assertEquals(ConnectionConfig.ProxyType.NONE, plain.getProxyType());
    }

    @Test
    void hostTypeNameAndTransferHostTypeStayTogether() {
        ConnectionConfig c = new ConnectionConfig("h", 23, TerminalModel.IBM_3279_2);
        c.setHostType("VM");
        assertEquals(FTConfig.HostType.CMS, c.getFtHostType());
        c.setFtHostType(FTConfig.HostType.CICS);
        assertEquals("CICS", c.getHostType());
    }
}
