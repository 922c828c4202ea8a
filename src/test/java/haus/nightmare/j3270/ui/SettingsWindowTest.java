/*
 * Exercises the Settings dialog, the View menu and saved connections through real J3270App windows
 * connected to a local Tn3270Host. setUp copies and clears the Settings preference node and points
 * user.home at a temporary directory. tearDown restores both, resets the theme, and closes windows
 * and the host, so tests do not see each other's choices. Private dialog fields are reached by
 * reflection, and option panes are answered by a Swing timer started before the click that opens
 * them. Most checks read values back through Settings or the panel after the action.
 */
package haus.nightmare.j3270.ui;

import static haus.nightmare.j3270.ui.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.storage.HostStorage;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tn3270host.Tn3270Host;

/**
 * Settings, the View menu and saved connections, used from a J3270App window over the stand-in
 * host (needs a display). Settings live in the test preferences root and saved connections under
 * a temporary user.home; both are put back afterwards.
 */
class SettingsWindowTest {

    /**
     * The preference node for the package of Settings, read and cleared directly around each test.
     */
    private static final Preferences NODE = Preferences.userNodeForPackage(Settings.class);
    /**
     * Holds every key and value of NODE from before the test, put back in tearDown.
     */
    private final Map<String, String> savedPrefs = new HashMap<>();
    private String oldHome;
    private Tn3270Host host;

    @BeforeEach
    void setUp(@TempDir Path home) throws Exception {
        // The skip comes first, so a skipped test changes neither the preferences nor user.home.
        // tearDown's null check on host relies on this.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        for (String k : NODE.keys()) {
            savedPrefs.put(k, NODE.get(k, null));
        }
        NODE.clear();
        oldHome = System.getProperty("user.home");
        // HostStorage's saved connections then land in the temporary directory instead of the real
        // home.
        System.setProperty("user.home", home.toString());
        host = new Tn3270Host(0);
        host.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (host == null) {
            return;
        }
        closeWindows();
        onEdt(() -> {
            // The theme is global, so tearDown sets it back to DARK, undoing any test that
            // switched to light.
            ThemeManager.setTheme(UITheme.DARK);
            return null;
        });
        host.close();
        System.setProperty("user.home", oldHome);
        // Cleared before the copy is put back, so keys a test added do not survive.
        NODE.clear();
        savedPrefs.forEach(NODE::put);
    }

    private J3270App window() throws Exception {
        J3270App win = onEdt(() -> {
            J3270App w = new J3270App();
            w.setVisible(true);
            w.connect(ConnectionConfig.parseHostString("127.0.0.1", host.getPort(), TerminalModel.forModel(2, true)));
            return w;
        });
        await("the logon screen", () -> ready(win));
        return win;
    }

    /** Answers the next option pane: types the text (if any) and presses the button. */
    private static void answerNextPrompt(String text, String buttonText) {
        // Polls every 50 ms on the event thread. A modal pane keeps the event thread pumping while
        // it is open, so the timer can still run. It must start before the click that opens the
        // pane.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing()
                        ? find((Container) w, JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    // Stops on the first showing pane, so the timer answers exactly one prompt.
                    timer.stop();
                    if (text != null) {
                        find(pane, JTextField.class, f -> true).setText(text);
                    }
                    button(pane, buttonText).doClick();
                    return;
                }
            }
        });
        timer.start();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses. The cast to
        // T is unchecked and fails only where the value is used.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static void key(Component panel, int code, int modifiers) {
        // Sends a bare KEY_PRESSED with no character straight to the component, skipping focus
        // handling.
        panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
                code, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Clicks a menu item by its path of labels; the top menu is opened first, as a user does, so
     * the items a menu builds when it opens (Saved Connections) are there.
     */
    private static void clickMenu(J3270App win, String... path) throws Exception {
        onEdt(() -> {
            JMenu top = (JMenu) menuItem(win, path[0]);
            // Opening the top menu lets menus that build their items on opening fill in before the
            // item is looked up. The finally block closes the menu even when the lookup fails.
            top.setSelected(true);
            AbstractButton item;
            try {
                item = menuItem(win, path);
            } finally {
                top.setSelected(false);
            }
            item.doClick();
            return null;
        });
    }

    @Test
    void settingsTabsApplyOnOkPersistAndGoThroughAnIniFile(@TempDir Path dir) throws Exception {
        J3270App win = window();
        SettingsDialog dlg = onEdt(() -> new SettingsDialog(win));
        onEdt(() -> {
            // Every keymap button is shown whole (Import/Export .kmp come last), laid out as
            // the dialog would be shown.
            dlg.addNotify();
            // addNotify and validate lay out the dialog without showing it, so component bounds
            // are real.
            dlg.validate();
            AbstractButton kmp = button(dlg.getContentPane(), "Export .kmp...");
            assertTrue(new java.awt.Rectangle(kmp.getParent().getSize()).contains(kmp.getBounds()),
                    "Export .kmp... is cut off");
            // One control of each tab, and a key rebound in the keymap (what Replace Binding stores).
            SettingsWindowTest.<JComboBox<UITheme>>field(dlg, "uiThemeBox").setSelectedItem(UITheme.LIGHT);
            SettingsWindowTest.<JSpinner>field(dlg, "fontSizeSpinner").setValue(20);
            SettingsWindowTest.<JCheckBox>field(dlg, "hotspotsEnabledCheck").setSelected(false);
            SettingsWindowTest.<JComboBox<Settings.StartupBehavior>>field(dlg, "startupBehaviorBox")
                    .setSelectedItem(Settings.StartupBehavior.DO_NOTHING);
            SettingsWindowTest.<JSpinner>field(dlg, "endColSpinner").setValue(60);
            SettingsWindowTest.<JCheckBox>field(dlg, "fourColorOverrideCheck").setSelected(true);
            // Writes the key binding straight into the dialog's pending map, so OK has to carry it
            // into Settings.
            SettingsWindowTest.<Map<String, String>>field(dlg, "tempKeyBindings").put("CLEAR", "ctrl J");
            button(dlg.getContentPane(), "OK").doClick();
            return null;
        });
        assertEquals(UITheme.LIGHT, Settings.getJavaUiTheme());
        assertTrue(ThemeManager.isLight());
        assertEquals(20, win.getTerminalPanel().getFontSize());
        assertFalse(Settings.getHotspotsEnabled());
        assertEquals(Settings.StartupBehavior.DO_NOTHING, Settings.getStartupBehavior());
        assertEquals(60, Settings.getEntryAssistEndCol());
        assertTrue(Settings.getFourColorOverride());

        // The rebound key reaches the host as CLEAR, which erases the screen.
        onEdt(() -> {
            // With CLEAR rebound, Ctrl+J must clear the host screen, which removes the "Command"
            // line.
            key(win.getTerminalPanel(), KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK);
            return null;
        });
        await("the screen erased by CLEAR", () -> !screen(win).contains("Command"));

        // Export Config writes what Apply stored (the Connect dialog's keep-alive too), and Import
        // Config brings it back into empty preferences and into a dialog opened afterwards.
        Settings.setAutoConnectKeepAlive(false);
        Path ini = dir.resolve("j3270.ini");
        // Export, then an empty node, then import: every assertion below can only pass through the
        // ini file.
        Settings.exportToIniFile(ini.toString());
        NODE.clear();
        onEdt(() -> {
            new SettingsDialog(win).importConfigFile(ini.toFile());
            return null;
        });
        assertFalse(Settings.getHotspotsEnabled(), "the General tab's hotspots choice");
        assertFalse(Settings.getAutoConnectKeepAlive());
        assertEquals("ctrl J", Settings.getKeyBinding("CLEAR", null));
        // A fresh dialog must read LIGHT back from the imported preferences.
        assertEquals(UITheme.LIGHT, onEdt(() -> SettingsWindowTest.<JComboBox<UITheme>>field(new SettingsDialog(win),
                "uiThemeBox").getSelectedItem()), "a dialog opened later shows the stored values");
    }

    private static int brightness(Color c) {
        // The mean of the three channels, from 0 for black to 255 for white.
        return (c.getRed() + c.getGreen() + c.getBlue()) / 3;
    }

    /** Whether a label's text stands out from the first opaque background behind it. */
    private static boolean readable(javax.swing.JLabel label) {
        Component behind = label;
        // Walks up to the first opaque ancestor, the component whose background is actually
        // painted behind the label.
        while (!behind.isOpaque()) {
            behind = behind.getParent();
        }
        // A gap above 100 counts as readable. For example, white text over a background of 40
        // differs by 215.
        return Math.abs(brightness(label.getForeground()) - brightness(behind.getBackground())) > 100;
    }

    @Test
    void viewMenuThemesEveryOpenDialogAndSetsFontBarRulerCursorAndColours() throws Exception {
        J3270App win = window();
        TerminalPanel panel = win.getTerminalPanel();
        // Both dialogs are opened before the theme changes, so the checks show that already open
        // windows follow the switch.
        clickMenu(win, "View", "Field Inspector...");
        Container inspector = onEdt(() -> win.getFieldInspectorDialog().getContentPane());

        clickMenu(win, "Actions", "File Transfer...");
        javax.swing.JLabel label = onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof haus.nightmare.j3270.ft.FileTransferDialog) {
                    return find((Container) w, javax.swing.JLabel.class, l -> "Host Environment:".equals(l.getText()));
                }
            }
            return null;
        });
        assertTrue(onEdt(() -> readable(label)), "the transfer dialog's labels can be read");

        clickMenu(win, "View", "UI Theme", "Light Mode");
        Color light = onEdt(inspector::getBackground);
        assertTrue(brightness(light) > 128, "the open dialog went light: " + light);
        assertTrue(onEdt(() -> readable(label)));
        assertEquals(UITheme.LIGHT, Settings.getJavaUiTheme());
        clickMenu(win, "View", "UI Theme", "Dark Mode");
        Color dark = onEdt(inspector::getBackground);
        assertTrue(brightness(dark) < 128, "and dark again: " + dark);
        assertTrue(onEdt(() -> readable(label)));

        int size = panel.getFontSize();
        clickMenu(win, "View", "Font Size +");
        // Each step is 2 points: up once, then down twice, ends 2 below the start. Reset Font
        // returns to 16.
        assertEquals(size + 2, panel.getFontSize());
        clickMenu(win, "View", "Font Size -");
        clickMenu(win, "View", "Font Size -");
        assertEquals(size - 2, panel.getFontSize());
        clickMenu(win, "View", "Reset Font");
        assertEquals(16, panel.getFontSize());

        clickMenu(win, "View", "Status Bar");
        assertFalse(win.getStatusBar().isVisible());
        assertFalse(Settings.getStatusBarVisible());
        // Clicking again restores the bar, so later tests see it visible.
        clickMenu(win, "View", "Status Bar");
        assertTrue(win.getStatusBar().isVisible());

        boolean ruler = panel.isCrosshairRulerEnabled();
        clickMenu(win, "View", "Crosshair Ruler");
        assertEquals(!ruler, panel.isCrosshairRulerEnabled());
        assertEquals(!ruler, Settings.getCrosshairRuler());

        clickMenu(win, "View", "Cursor Style", "Underline Cursor");
        assertEquals("UNDERLINE", Settings.getCursorStyle());
        assertEquals("UNDERLINE", panel.getCursorStyle().name());
        clickMenu(win, "View", "Cursor Style", "Block Cursor");
        assertEquals("BLOCK", panel.getCursorStyle().name());

        boolean four = Settings.getFourColorOverride();
        clickMenu(win, "View", "Base 4-Color Override");
        assertEquals(!four, Settings.getFourColorOverride());
    }

    @Test
    void savedConnectionIsSavedConnectedFromTheMenuStartedWithAndDeleted() throws Exception {
        // Opens a window without connecting, so the only session comes from the saved profile.
        J3270App win = onEdt(() -> {
            J3270App w = new J3270App();
            w.setVisible(true);
            return w;
        });
        // Connect dialog: host and port typed, Save Profile... answered with a name.
        ConnectDialog dlg = onEdt(() -> new ConnectDialog(win));
        onEdt(() -> {
            SettingsWindowTest.<JTextField>field(dlg, "hostField").setText("127.0.0.1");
            SettingsWindowTest.<JTextField>field(dlg, "portField").setText(String.valueOf(host.getPort()));
            // The timer starts before the click, because Save Profile... blocks in its name prompt
            // until the timer answers it.
            answerNextPrompt("Stub", "OK");
            button(dlg.getContentPane(), "Save Profile...").doClick();
            return null;
        });
        assertNotNull(HostStorage.findByName("Stub"));

        clickMenu(win, "Connection", "Saved Connections", "Stub [TSO]");
        await("the saved host's session", () -> ready(win));
        assertEquals("Stub", win.getClient().getConfig().getSavedProfileName());

        // Connecting again while connected: "Abort Current Connection" ends this session first and
        // keeps one window.
        Telnet3270Client first = win.getClient();
        onEdt(() -> {
            // Replaces the prompt shown when connecting while connected with a fixed Abort Current
            // choice.
            win.setConnectChoiceHandler((w, target) -> ConnectChoiceDialog.Choice.ABORT_CURRENT);
            return null;
        });
        clickMenu(win, "Connection", "Saved Connections", "Stub [TSO]");
        await("a new session in the same window", () -> win.getClient() != first && ready(win));
        assertFalse(first.isConnected());
        assertEquals(1, J3270App.getOpenWindows().size());

        // --profile at start opens a second window on the saved host; closing it leaves the first.
        J3270App.main(new String[] {"--profile", "Stub"});
        await("the --profile window", () -> J3270App.getOpenWindows().size() == 2
                && ready(J3270App.getOpenWindows().get(1)));
        J3270App started = onEdt(() -> J3270App.getOpenWindows().get(1));
        onEdt(() -> {
            started.closeWindow();
            return null;
        });
        assertEquals(1, J3270App.getOpenWindows().size());
        assertTrue(win.isConnected());

        // Startup action AUTO_CONNECT with the host marked: a plain start connects to it.
        Settings.setStartupBehavior(Settings.StartupBehavior.AUTO_CONNECT);
        haus.nightmare.j3270.storage.SavedHost stub = HostStorage.findByName("Stub");
        stub.setAutoConnect(true);
        HostStorage.saveHost(stub);
        // With no arguments, AUTO_CONNECT and the marked host make main open a connected second
        // window.
        J3270App.main(new String[0]);
        await("the auto-connected window", () -> J3270App.getOpenWindows().size() == 2
                && ready(J3270App.getOpenWindows().get(1)));
        // main() turned logging off for the process; the test run's own setup comes back.
        LogManager.getLogManager().readConfiguration();

        ConnectDialog again = onEdt(() -> new ConnectDialog(win));
        onEdt(() -> {
            SettingsWindowTest.<JComboBox<Object>>field(again, "profileCombo").setSelectedItem(HostStorage.findByName("Stub"));
            // Answers the delete confirmation with Yes. Afterwards the saved list must be empty,
            // not just missing "Stub".
            answerNextPrompt(null, "Yes");
            button(again.getContentPane(), "Delete").doClick();
            return null;
        });
        assertNull(HostStorage.findByName("Stub"));
        assertTrue(HostStorage.getSavedHosts().isEmpty());
    }
}
