/*
 * Runs the desktop window against a local TN3270 host. A J3270App is built and connected on the
 * event dispatch thread, and the test waits for the logon screen and a TN3270E READY status. Keys
 * are sent as KeyEvents dispatched to the terminal panel, the host's echo is checked, and the
 * session is ended through the Connection menu. user.home points at a temporary directory during
 * the run, so anything written under the home directory lands there, and it is restored
 * afterwards. Without a display the test is skipped.
 */
package haus.nightmare.j3270;

import static haus.nightmare.j3270.ui.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.ui.ConnectChoiceDialog;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tn3270host.Tn3270Host;

/** The desktop program's job: the window, a host session typed into, and Connection › Disconnect. */
class J3270AppSessionTest {

    /** The label texts under a component: what a user reads on the status bar. */
    private static String labels(Component c) {
        // Collects label texts depth-first, each followed by a space, so regex checks such as
        // .*TN3270E.*READY.* see the labels in component order.
        String text = c instanceof JLabel ? ((JLabel) c).getText() + " " : "";
        // A non-container contributes only its own text; the empty array ends the recursion there.
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            text += labels(child);
        }
        return text;
    }

    /** Sends one key event to the terminal panel the way the focus manager hands over a keystroke. */
    private static Void key(J3270App app, int id, int code, char ch) {
        Component panel = app.getTerminalPanel();
        // Component.dispatchEvent delivers the event synchronously to the panel's listeners, with
        // no modifiers and the current time as its timestamp.
        panel.dispatchEvent(new KeyEvent(panel, id, System.currentTimeMillis(), 0, code, ch));
        // Returns null as Void so the call can be passed where a value-returning task is expected.
        return null;
    }

    @Test
    void sessionIsShownTypedIntoAnsweredAndDisconnected(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Tn3270Host host = new Tn3270Host(0);
        host.start();
        try {
            // As J3270App.main does for "127.0.0.1 <port> 2".
            ConnectionConfig config = ConnectionConfig.parseHostString("127.0.0.1", host.getPort(),
                    TerminalModel.forModel(2, true));
            J3270App win = onEdt(() -> {
                J3270App a = new J3270App();
                // Any connect choice the window asks for is answered with ABORT_CURRENT instead of
                // showing a dialog.
                a.setConnectChoiceHandler((w, target) -> ConnectChoiceDialog.Choice.ABORT_CURRENT);
                a.setVisible(true);
                config.setAutoSysUnlock(Settings.getAutoSysUnlock());
                config.setGraphicsMode(Settings.getGraphicsMode());
                config.setHostType(Settings.getDefaultHostType());
                a.connect(config);
                return a;
            });
            await("the logon screen and a ready keyboard", () -> win.isShowing()
                    && screen(win).contains("Command ===>")
                    && labels(win.getStatusBar()).matches(".*TN3270E.*READY.*"));
            assertTrue(win.getTitle().contains("127.0.0.1:" + host.getPort()), win.getTitle());

            // Each character is a separate KEY_TYPED event with VK_UNDEFINED, the form Swing uses
            // for typed characters.
            for (char c : "hello app".toCharArray()) {
                onEdt(() -> key(win, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c));
            }
            await("the typed text in the input field", () -> screen(win).contains("===> hello app"));
            // Enter goes as a KEY_PRESSED and KEY_RELEASED pair carrying the VK_ENTER code.
            onEdt(() -> key(win, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n'));
            onEdt(() -> key(win, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n'));
            await("the host's answer", () -> screen(win).contains("You typed: hello app")
                    && labels(win.getStatusBar()).contains("READY"));

            // The client is taken before disconnecting so its state can still be checked after the
            // menu action.
            Telnet3270Client client = win.getClient();
            clickMenu(win, "Connection", "Disconnect");
            await("the session's end", () -> !client.isConnected()
                    && labels(win.getStatusBar()).contains("Not connected"));
            assertFalse(win.isConnected());
        } finally {
            closeWindows();
            host.close();
            // Restored last, after the windows and the host are closed.
            System.setProperty("user.home", oldHome);
        }
    }
}
