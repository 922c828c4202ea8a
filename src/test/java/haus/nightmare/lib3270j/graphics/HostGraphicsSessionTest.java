package haus.nightmare.lib3270j.graphics;

import static haus.nightmare.lib3270j.TestWait.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tn3270host.Tn3270Host;

/** Host graphics with the stand-in: drawing, programmed symbols and graphic input, per graphics mode. */
class HostGraphicsSessionTest {

    private Tn3270Host host;
    private Telnet3270Client client;

    @BeforeEach
    void startHost() throws Exception {
        host = new Tn3270Host(0);
        host.start();
    }

    /**
     * The client is created by connectAndEnter, so every test must call it before this runs.
     */
    @AfterEach
    void stop() {
        client.disconnect();
        host.close();
    }

    private boolean shows(String text) {
        // A screen only counts as shown when the keyboard is also unlocked, so typing right after
        // a wait is not refused.
        return client.getScreenBuffer().getString(0, 24 * 80).contains(text)
                && !client.getInputProcessor().isKeyboardLocked();
    }

    /** Connects in the mode and enters a command once the logon screen is up. */
    private void connectAndEnter(GraphicsMode mode, String command) throws Exception {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2);
        config.setGraphicsMode(mode);
        client = new Telnet3270Client(config);
        assertTrue(client.connect(10000));
        // The whole first screen, up to its last row and the cursor put in the input field.
        await("the logon screen", () -> shows("Logon complete")
                && client.getScreenBuffer().getCursorAddress() == 6 * 80 + 14);
        client.typeString(command);
        client.sendEnter();
    }

    private int pixel(int gocaX, int gocaY) {
        GraphicsPlane plane = client.getGraphicsPlane();
        return plane.getPixel(plane.mapX(gocaX), plane.mapY(gocaY));
    }

    @Test
    void hostDrawsLoadsSymbolsAndDecodesGraphicInput() throws Exception {
        connectAndEnter(GraphicsMode.BOTH, "DRAW 0 0 40 2");
        // The cursor is attached by the last field of the drawing's write.
        await("the drawing", () -> client.getGocaDecoder().isGraphicsCursorActive());
        assertEquals(GocaConstants.GOCA_COLORS[2], pixel(40, 0), "box edge in red");
        assertEquals(GocaConstants.GOCA_COLORS[3], pixel(0, 0), "filled triangle in pink");
        assertEquals(GocaConstants.GOCA_COLORS[2], pixel(0, -48), "the line under the box");
        assertEquals(0, pixel(30, 30), "inside the box, outside the triangle");

        // The host attached the graphic cursor at (0,0): ENTER carries it, then a mouse click.
        client.sendEnter();
        await("the key input decoded", () -> shows("Graphic input: AID ENTER, graphic cursor (0,0), key"));
        // 0x7D is the ENTER AID, as the expected echo shows. Button 1 with the last flag true is
        // reported as "+ctrl".
        client.getInputProcessor().sendGraphicMouseAid(25, -30, 0x7D, 1, false, true);
        await("the mouse input decoded",
                () -> shows("Graphic input: AID ENTER, graphic cursor (25,-30), mouse button 1 +ctrl"));
        // "+cr" detaches the cursor the AIDs read, so the next ENTER is a plain one.
        client.sendKeys("[+cr]");
        // These checks do not wait, so the detach must already be done locally when sendKeys
        // returns.
        assertFalse(client.getGocaDecoder().isGraphicsCursorActive());
        assertFalse(client.getGraphicsPlane().isGraphicCursorAttached());

        client.typeString("PS ab");
        client.sendEnter();
        // Row 15, column 9 (1209) is where the host writes its symbols. Sets and codes are
        // compared as unsigned values.
        int cell = 15 * 80 + 9;
        await("the symbols", () -> (client.getScreenBuffer().getCell(cell).cs & 0xFF) == 0x40);
        assertNotNull(client.getProgramSymbolManager().getSymbol(0x40, client.getScreenBuffer().getCell(cell).ec & 0xFF));
    }

    @Test
    void withoutGraphicsInTheQueryReplyNothingIsSent() throws Exception {
        // With NONE, the host refuses both the drawing and the symbol load, and nothing reaches
        // the plane.
        connectAndEnter(GraphicsMode.NONE, "DRAW");
        await("the refusal", () -> shows("no vector graphics"));
        client.typeString("PS x");
        client.sendEnter();
        await("the refusal", () -> shows("no loadable programmed symbols"));
        assertFalse(client.getGraphicsPlane().hasContent());
    }
}
