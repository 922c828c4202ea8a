package haus.nightmare.j3270.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.ui.HotspotEngine.Hotspot;
import haus.nightmare.j3270.ui.HotspotEngine.HotspotType;
import haus.nightmare.lib3270j.Telnet3270Client;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Hotspots found on a host screen, and what a click on one sends, as the terminal panel does. */
class HotspotsTest {

    /**
     * JUnit makes a new instance for each test, so sent starts empty.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final Telnet3270Client client = HostWrite.client(sent);

    @Test
    void keysUrlsAndMenuChoicesAreFoundAndClickedThrough() {
        // Offsets are buffer positions on an 80-column screen: 160 is row 2, 240 is row 3 and 1840
        // is row 23. findHotspot takes 0-based rows and columns.
        HostWrite.eraseWrite()
                .sba(0).sf(0x60).text("Help: https://example.com/help. or www.example.org")
                .sba(160).text(" 1. Browse")
                .sba(240).text("Option ===>").sf(0x40).ic().sba(260).sf(0x60)
                .sba(1840).text("PF3=Exit  F12=Cancel  ENTER=Go")
                .sendTo(client.getDataStreamProcessor());
        HotspotEngine engine = new HotspotEngine();
        engine.scan(client.getScreenBuffer());

        Hotspot url = engine.findHotspot(0, 10);
        assertEquals(HotspotType.URL, url.getType());
        assertEquals("https://example.com/help", url.getAction(), "trailing full stop left out");
        assertEquals("http://www.example.org", engine.findHotspot(0, 40).getAction());
        assertEquals("[pf3]", engine.findHotspot(23, 1).getAction());
        // "F12" gives the same action as "PF12".
        assertEquals("[pf12]", engine.findHotspot(23, 11).getAction());
        assertEquals(HotspotType.ENTER, engine.findHotspot(23, 22).getType());
        Hotspot menu = engine.findHotspot(2, 1);
        assertEquals(HotspotType.MENU_CHOICE, menu.getType());
        assertNull(engine.findHotspot(23, 5), "'=Exit' is no hotspot");

        // A menu choice is typed into the first input field and entered; the panel adds the
        // [home][eraseeof] prefix.
        client.getPS().SendKeys("[home][eraseeof]" + menu.getAction());
        // The whole key string, ended by Enter, goes out as one record.
        assertEquals(1, sent.size());
        byte[] enter = sent.get(0);
        // The first byte is the AID of the Enter that ended the keys.
        assertEquals(0x7D, enter[0] & 0xFF);
        assertEquals(0xF1, enter[enter.length - 1] & 0xFF, "the option '1' comes with Enter");

        // A click on PF3 sends the PF3 AID.
        client.getInputProcessor().setKeyboardLocked(false);
        client.getPS().SendKeys(engine.findHotspot(23, 1).getAction());
        assertEquals(0xF3, sent.get(1)[0] & 0xFF);

        // Settings › Hotspots with PF keys off holds for a panel made later (the next start).
        Settings.setHotspotsPfEnabled(false);
        TerminalPanel panel = new TerminalPanel();
        try {
            HotspotEngine started = panel.getHotspotEngine();
            started.scan(client.getScreenBuffer());
            // With PF hotspots off, nothing is found on PF3, while URLs are still found.
            assertNull(started.findHotspot(23, 1));
            assertNotNull(started.findHotspot(0, 10));
        } finally {
            panel.dispose();
            // Restored in finally so later tests see PF hotspots on.
            Settings.setHotspotsPfEnabled(true);
        }
    }
}
