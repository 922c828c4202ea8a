package haus.nightmare.lib3270j.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import org.junit.jupiter.api.Test;

/** Connection › Code Page: the screen shown again in the new page, and typing encoded in it. */
class CodePageSwitchTest {

    @Test
    void screenAndTypingFollowTheNewPage() {
        Telnet3270Client client = new Telnet3270Client(
                new ConnectionConfig("127.0.0.1", 23, TerminalModel.IBM_3279_2));
        // Unformatted host text: 0x4A, 0x5A and an APL alpha (GE 0x81), then the cursor at 10.
        byte[] record = {(byte) 0xF5, (byte) 0xC2, 0x4A, 0x5A, 0x08, (byte) 0x81, 0x11, 0x40, 0x4A, 0x13};
        client.getDataStreamProcessor().processRecord(record, 0, record.length, false);
        ScreenBuffer screen = client.getScreenBuffer();
        assertEquals("\u00A2!\u237A", screen.getString(0, 3));

        // As J3270App.changeCodePage does.
        client.setCodePage("273");
        screen.translateToUnicode();
        assertEquals("\u00C4\u00DC\u237A", screen.getString(0, 3), "German page; the APL cell stays APL");

        client.typeCharacter('\u00C4');
        assertEquals(0x4A, screen.getCell(10).ec & 0xFF, "typed in the new page");
    }
}
