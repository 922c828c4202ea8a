/*
 * Drives the tools of J3270App windows, such as find, the field inspector, screen history, cut and
 * paste, and the code page, host type and connect menus. Each test uses a Tn3270Host made with
 * port 0 and reached through getPort(). window() builds and connects a window on the event thread,
 * then polls from the test thread until ready() holds. Each test acts through menus, dialogs or
 * the terminal panel and checks the session's buffer, cursor, config or Settings.
 */
package haus.nightmare.j3270.ui;

import static haus.nightmare.j3270.ui.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tn3270host.Tn3270Host;

/** The window tools of a J3270App window over a session with the stand-in host (needs a display). */
class WindowToolsTest {

    /**
     * Stays null when the display assumption aborts the test before the host is made, so stop()
     * checks it before closing.
     */
    private Tn3270Host host;
    private final List<J3270App> windows = new ArrayList<>();

    @BeforeEach
    void startHost() throws Exception {
        // Aborts the test on a headless JVM, rather than failing it, before any host or window
        // exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Windows go first, so their sessions are disconnected and their panels disposed while the
        // host is still up.
        closeWindows();
        if (host != null) {
            host.close();
        }
    }

    private ConnectionConfig config() {
        return ConnectionConfig.parseHostString("127.0.0.1", host.getPort(), TerminalModel.forModel(2, true));
    }

    /** A shown window, connected to the stand-in host when connect is set. */
    private J3270App window(boolean connect) throws Exception {
        // The Swing work stays in one event-thread call, and the wait below runs outside it
        // because await itself goes through onEdt, which uses invokeAndWait.
        J3270App win = onEdt(() -> {
            J3270App w = new J3270App();
            w.setVisible(true);
            if (connect) {
                w.connect(config());
            }
            return w;
        });
        if (connect) {
            await("the logon screen", () -> ready(win));
        }
        return win;
    }

    @Test
    void findSearchesOnceFromPastTheCursor() throws Exception {
        J3270App win = window(true);
        // The logon screen has "typed" on rows 9 (column 6) and 11 (column 23); the cursor is in
        // row 7.
        JTextField field = onEdt(() -> {
            win.showFindDialog();
            win.getFindDialog().setSearchText("typed");
            return find(win.getFindDialog().getContentPane(), JTextField.class, f -> true);
        });
        onEdt(() -> {
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        // The cursor starts in row 7, before both matches, so the first hit is row 9 column 6:
        // zero-based (9-1)*80+(6-1) = 645.
        assertEquals(8 * 80 + 5, win.getClient().getScreenBuffer().getCursorAddress(), "Enter finds once");
        onEdt(() -> {
            win.getFindDialog().findNext();
            return null;
        });
        // findNext moves on to row 11 column 23, (11-1)*80+22 = 822, and findPrevious below goes
        // back to 645.
        assertEquals(10 * 80 + 22, win.getClient().getScreenBuffer().getCursorAddress());
        onEdt(() -> {
            win.getFindDialog().findPrevious();
            return null;
        });
        assertEquals(8 * 80 + 5, win.getClient().getScreenBuffer().getCursorAddress());
    }

    @Test
    void fieldInspectorFollowsTheScreenAfterBeingReopened() throws Exception {
        J3270App win = window(true);
        // The inspector is opened, closed by its Close button and opened again, so the table
        // checked below belongs to the reopened dialog.
        clickMenu(win, "View", "Field Inspector...");
        onEdt(() -> {
            find(win.getFieldInspectorDialog().getContentPane(), AbstractButton.class,
                    b -> "Close".equals(b.getText())).doClick();
            return null;
        });
        clickMenu(win, "View", "Field Inspector...");
        JTable table = onEdt(() -> find(win.getFieldInspectorDialog().getContentPane(), JTable.class, t -> true));

        Telnet3270Client client = win.getClient();
        client.typeString("inspect me");
        client.sendEnter();
        await("the new screen in the table", () -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                // Polls until a row's column 11 starts with the typed text, so the reopened dialog
                // has to pick up the screen that Enter brought.
                if (String.valueOf(table.getValueAt(r, 11)).startsWith("inspect me")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void screenHistoryOpenedBeforeConnectingShowsTheSession() throws Exception {
        J3270App win = window(false);
        // The first open happens with no session yet; the second one, after connecting, must show
        // the logon screen.
        clickMenu(win, "View", "Screen History...");
        onEdt(() -> {
            win.connect(config());
            return null;
        });
        await("the logon screen", () -> ready(win));
        clickMenu(win, "View", "Screen History...");
        String shown = onEdt(() -> {
            // Looks among the window's owned windows for a visible ScreenHistoryDialog; with none,
            // the empty string fails the assertion and is printed as its message.
            for (Window w : win.getOwnedWindows()) {
                if (w instanceof ScreenHistoryDialog && w.isVisible()) {
                    return find((Container) w, JTextArea.class, t -> true).getText();
                }
            }
            return "";
        });
        assertTrue(shown.contains("Command ===>"), shown);
    }

    @Test
    void cutBlanksTheInputAndPasteBringsItBack() throws Exception {
        J3270App win = window(true);
        Telnet3270Client client = win.getClient();
        TerminalPanel panel = win.getTerminalPanel();
        // The input field of the logon screen starts in row 7, column 15.
        String pasted = onEdt(() -> {
            client.typeString("cut me");
            // The selection runs from column 9 of zero-based row 6, inside the protected "===>"
            // label, across the input field that starts at 6*80+14.
            panel.select(6, 9, 6, 30);
            panel.cutSelection();
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        });
        assertEquals("===> cut me", pasted, "the protected label is copied but kept");
        // The label survives and the field is blanked: 17 characters from 6*80+1 read the
        // 12-character label plus five blanks.
        assertEquals("Command ===>     ", client.getPS().getString(6 * 80 + 1, 17));
        // The cut sets the modified flag of the field at 6*80+14; & 0xFF keeps the low 8 bits for
        // the flag test.
        assertTrue(DS3270Constants.faIsModified(client.getScreenBuffer().getFieldAttributeAt(6 * 80 + 14) & 0xFF));

        onEdt(() -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("again"), null);
            // Pasting goes in at the cursor, so the cursor is put at the field start first; the 18
            // characters read back give the label, a blank and "again".
            client.getScreenBuffer().setCursorAddress(6 * 80 + 14);
            panel.pasteClipboard();
            return null;
        });
        assertEquals("Command ===> again", client.getPS().getString(6 * 80 + 1, 18));
    }

    @Test
    void codePageAndHostTypeMenusApplyToTheSession() throws Exception {
        // The menus write the chosen code page and host type into Settings, so both are saved here
        // and restored in finally.
        String savedPage = Settings.getCodePage();
        String savedType = Settings.getDefaultHostType();
        J3270App win = window(true);
        try {
            clickMenu(win, "Connection", "Code Page", "290 - Japanese Katakana SBCS");
            assertFalse(screen(win.getClient()).contains("Command"), "lower case is katakana in 290");
            assertEquals("290", win.getClient().getConfig().getCodePage());
            // Choosing 037 again brings the text back without the host sending anything.
            clickMenu(win, "Connection", "Code Page", "037 - US / Canada / Brazil");
            assertTrue(screen(win.getClient()).contains("Command ===>"));

            clickMenu(win, "Connection", "Host Type", "CMS");
            // The Host Type menu sets the session's transfer host type and the saved default at
            // once.
            assertEquals(FTConfig.HostType.CMS, win.getClient().getConfig().getFtHostType());
            assertEquals("CMS", Settings.getDefaultHostType());
        } finally {
            Settings.setCodePage(savedPage);
            Settings.setDefaultHostType(savedType);
        }
    }

    @Test
    void connectingElsewhereCanOpenASecondWindow() throws Exception {
        J3270App first = window(true);
        onEdt(() -> {
            // The handler answers the connect choice of the already connected window with
            // NEW_WINDOW, so this second connect opens another window while the first session
            // stays.
            first.setConnectChoiceHandler((w, target) -> ConnectChoiceDialog.Choice.NEW_WINDOW);
            first.connect(config());
            return null;
        });
        await("a second window with its own session", () -> J3270App.getOpenWindows().size() == 2
                && J3270App.getOpenWindows().get(1).getClient() != null
                && ready(J3270App.getOpenWindows().get(1)));
        J3270App second = J3270App.getOpenWindows().get(1);
        assertTrue(first.isConnected() && ready(first), "the first session stays");
        assertTrue(second.getClient() != first.getClient());
    }
}
