package haus.nightmare.j3270.ui;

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

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tn3270host.Tn3270Host;

/** The window tools of a J3270App window over a session with the stand-in host (needs a display). */
class WindowToolsTest {

    private Tn3270Host host;
    private final List<J3270App> windows = new ArrayList<>();

    @BeforeEach
    void startHost() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void stop() throws Exception {
        // closeWindow would end the JVM with the last window, so windows are taken down here.
        onEdt(() -> {
            for (J3270App w : J3270App.getOpenWindows()) {
                w.disconnect();
                w.getTerminalPanel().dispose();
                w.dispose();
            }
            return null;
        });
        if (host != null) {
            host.close();
        }
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static String screen(Telnet3270Client client) {
        return client == null ? "" : client.getPS().getString(0, 24 * 80);
    }

    private static boolean ready(J3270App win) {
        return screen(win.getClient()).contains("Command ===>")
                && !win.getClient().getInputProcessor().isKeyboardLocked();
    }

    private ConnectionConfig config() {
        return ConnectionConfig.parseHostString("127.0.0.1", host.getPort(), TerminalModel.forModel(2, true));
    }

    /** A shown window, connected to the stand-in host when connect is set. */
    private J3270App window(boolean connect) throws Exception {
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

    /** The first component of a type under a container, by a test on it. */
    private static <T extends Component> T find(Container in, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a menu item given by its path of labels, e.g. "View", "Field Inspector...". */
    private static void clickMenu(J3270App win, String... path) throws Exception {
        onEdt(() -> {
            AbstractButton item = null;
            for (int i = 0; i < win.getJMenuBar().getMenuCount(); i++) {
                if (path[0].equals(win.getJMenuBar().getMenu(i).getText())) {
                    item = win.getJMenuBar().getMenu(i);
                }
            }
            for (int p = 1; p < path.length && item != null; p++) {
                String label = path[p];
                item = find(((JMenu) item).getPopupMenu(), AbstractButton.class, b -> label.equals(b.getText()));
            }
            if (item == null) {
                throw new AssertionError(String.join(" › ", path));
            }
            item.doClick();
            return null;
        });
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
        assertEquals(8 * 80 + 5, win.getClient().getScreenBuffer().getCursorAddress(), "Enter finds once");
        onEdt(() -> {
            win.getFindDialog().findNext();
            return null;
        });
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
        clickMenu(win, "View", "Screen History...");
        onEdt(() -> {
            win.connect(config());
            return null;
        });
        await("the logon screen", () -> ready(win));
        clickMenu(win, "View", "Screen History...");
        String shown = onEdt(() -> {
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
            panel.select(6, 9, 6, 30);
            panel.cutSelection();
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        });
        assertEquals("===> cut me", pasted, "the protected label is copied but kept");
        assertEquals("Command ===>     ", client.getPS().getString(6 * 80 + 1, 17));
        assertTrue(DS3270Constants.faIsModified(client.getScreenBuffer().getFieldAttributeAt(6 * 80 + 14) & 0xFF));

        onEdt(() -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("again"), null);
            client.getScreenBuffer().setCursorAddress(6 * 80 + 14);
            panel.pasteClipboard();
            return null;
        });
        assertEquals("Command ===> again", client.getPS().getString(6 * 80 + 1, 18));
    }

    @Test
    void codePageAndHostTypeMenusApplyToTheSession() throws Exception {
        String savedPage = Settings.getCodePage();
        String savedType = Settings.getDefaultHostType();
        J3270App win = window(true);
        try {
            clickMenu(win, "Connection", "Code Page", "290 - Japanese Katakana SBCS");
            assertFalse(screen(win.getClient()).contains("Command"), "lower case is katakana in 290");
            assertEquals("290", win.getClient().getConfig().getCodePage());
            clickMenu(win, "Connection", "Code Page", "037 - US / Canada / Brazil");
            assertTrue(screen(win.getClient()).contains("Command ===>"));

            clickMenu(win, "Connection", "Host Type", "CMS");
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
