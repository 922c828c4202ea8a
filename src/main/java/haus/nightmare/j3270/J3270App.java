/*
 * Main Swing window of a TN3270 terminal emulator. At any time a window holds at most one
 * Telnet3270Client, shown through its TerminalPanel and StatusBar. The window listens to the
 * client's connection and screen events and forwards every UI change to the event dispatch thread.
 * connect() detaches the previous client, binds a new one to the panel, the status bar and any
 * open tool dialogs, then connects on a background thread; disconnect() detaches listeners before
 * closing the socket off the EDT. A static list tracks open windows so Quit and closing the last
 * window can end the process. main() parses options, sets up logging and theme, then opens the
 * first window and connects from a profile, a host argument or startup settings.
 */
package haus.nightmare.j3270;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.ft.FileTransfer;
import haus.nightmare.j3270.ft.FileTransferDialog;
import haus.nightmare.j3270.storage.HostStorage;
import haus.nightmare.j3270.storage.SavedHost;
import haus.nightmare.j3270.ui.AppIcon;
import haus.nightmare.j3270.ui.ConnectDialog;
import haus.nightmare.j3270.ui.FieldInspectorDialog;
import haus.nightmare.j3270.ui.FindDialog;
import haus.nightmare.j3270.ui.MacroDialog;
import haus.nightmare.j3270.ui.PrinterSessionDialog;
import haus.nightmare.j3270.ui.ScreenExporter;
import haus.nightmare.j3270.ui.ScreenHistoryDialog;
import haus.nightmare.j3270.ui.ScriptDialog;
import haus.nightmare.j3270.ui.SettingsDialog;
import haus.nightmare.j3270.ui.StatusBar;
import haus.nightmare.j3270.ui.TerminalPanel;
import haus.nightmare.j3270.ui.ThemeManager;
import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.CodePageRegistry;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Main application window for the j3270 TN3270 terminal emulator.
 * Provides menu bar, terminal panel, status bar, and connection management.
 */
public class J3270App extends JFrame implements ConnectionListener, ScreenUpdateListener {
    /**
     * Class logger for connection and logging messages; whether anything is written depends on the
     * levels and handlers set by configureLogging.
     */
    private static final Logger log = Logger.getLogger(J3270App.class.getName());

    /**
     * These loggers are kept in static fields so the levels configureLogging sets on them persist:
     * java.util.logging holds loggers only weakly, and a logger with no strong reference can be
     * collected and recreated without its level.
     */
    private static final Logger PKG_LOG_ROOT = Logger.getLogger("haus.nightmare");
    private static final Logger PKG_LOG_APP = Logger.getLogger("haus.nightmare.j3270");
    private static final Logger PKG_LOG_LIB = Logger.getLogger("haus.nightmare.lib3270j");

    /**
     * Every constructed window adds itself here, and closeWindow and dispose remove it. A
     * copy-on-write list lets other code iterate it while windows add or remove themselves without
     * a ConcurrentModificationException.
     */
    private static final List<J3270App> openWindows = new CopyOnWriteArrayList<>();

    /**
     * Read-only view over the live list, so later opens and closes show through it, but callers
     * cannot add or remove windows.
     */
    public static List<J3270App> getOpenWindows() {
        return java.util.Collections.unmodifiableList(openWindows);
    }

    /**
     * Null means promptConnectConflict shows the interactive choice dialog, or picks ABORT_CURRENT
     * when headless. A non-null handler decides the choice in code, and its presence also turns on
     * the conflict prompt in headless mode (see showConnectDialog and connect).
     */
    private ConnectChoiceHandler connectChoiceHandler = null;

    public void setConnectChoiceHandler(ConnectChoiceHandler handler) {
        this.connectChoiceHandler = handler;
    }

    public ConnectChoiceHandler getConnectChoiceHandler() {
        return this.connectChoiceHandler;
    }

    /**
     * Kept in a field so closeWindow and dispose can unregister this exact instance; a new lambda
     * built at removal time would be a different object and would not match.
     */
    private final java.util.function.Consumer<UITheme> themeChangeListener = th -> onThemeChanged(th);

    /** The global mouse listener, held so dispose() can remove it from the toolkit. */
    private java.awt.event.AWTEventListener globalMouseListener;

    /**
     * Null whenever no session is bound: disconnect clears it before the socket is closed, and
     * connect clears it while swapping clients. Most menu actions therefore test it before use.
     */
    private Telnet3270Client client;
    private TerminalPanel terminalPanel;
    private StatusBar statusBar;
    private Timer refreshTimer;
    /**
     * Host and port of the most recent connect attempt, used for the title, the connect dialog's
     * initial values, the printer session dialog and getConnectedTarget. An empty host means this
     * window has never connected.
     */
    private String lastHost = "";
    private int lastPort = 23;

    private FileTransfer fileTransfer;

    /**
     * True while one screen refresh task is queued on the EDT. onScreenUpdated uses it to merge
     * bursts of host updates into a single repaint.
     */
    private final java.util.concurrent.atomic.AtomicBoolean screenUpdatePending = new java.util.concurrent.atomic.AtomicBoolean(
            false);

    // Tool dialogs
    private FindDialog findDialog;
    /**
     * Tool dialogs are created on first use and reused after that. connect and disconnect rebind
     * them to the current client, or to null.
     */
    private ScriptDialog scriptDialog;
    private MacroDialog macroDialog;
    private FieldInspectorDialog fieldInspectorDialog;
    private PrinterSessionDialog printerSessionDialog;
    private ScreenHistoryDialog screenHistoryDialog;

    // Custom mode indicator menu items
    private JCheckBoxMenuItem docModeItem;
    /**
     * These checkbox fields are reassigned on every buildMenuBar call (including theme changes),
     * so syncModeMenuItems always updates the items in the current menu bar. They are null until
     * the first build.
     */
    private JCheckBoxMenuItem wordWrapItem;
    private JCheckBoxMenuItem aplModeItem;
    private JCheckBoxMenuItem insertModeItem;
    private JCheckBoxMenuItem fourColorItem;
    private JCheckBoxMenuItem statusBarItem;

    /**
     * buildUI must run before buildMenuBar, because building the menus reads the panel's modes,
     * cursor style and crosshair state, and the status bar's visibility.
     */
    public J3270App() {
        super("j3270 — Java TN3270 Terminal Emulator");

        // Closing is routed through the windowClosing handler to closeWindow, which disconnects,
        // releases dialogs and can exit the process. The frame never hides or disposes itself.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setBackground(Color.BLACK);
        AppIcon.applyTo(this);
        // The window joins openWindows before its UI exists, so it is counted as open from
        // construction on, even before it is made visible.
        openWindows.add(this);

        buildUI();
        buildMenuBar();

        haus.nightmare.j3270.ui.ThemeManager.addThemeChangeListener(themeChangeListener);

        // pack sizes the frame to the panel's preferred size. Passing null to
        // setLocationRelativeTo centres the frame on the screen. The minimum size of 640 by 400
        // applies only to later user resizing.
        pack();
        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(640, 400));

        // Update status bar and menu items periodically
        refreshTimer = new Timer(100, e -> {
            // The timer fires on the EDT every 100 ms. It works only while a client is bound,
            // keeping the status bar, the mode checkboxes and the Disconnect/Graphics Mode
            // enablement at most about 100 ms behind the session.
            if (client != null) {
                statusBar.updateStatus();
                syncModeMenuItems();
                syncConnectionMenuItems();

                // Focus is pulled back to the terminal only when this frame is the focused window
                // and none of its modal dialogs is showing; otherwise typing in a dialog's text
                // field would lose focus every tick.
                if (!isModalDialogActive() && KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .getFocusedWindow() == J3270App.this) {
                    if (!terminalPanel.hasFocus()) {
                        terminalPanel.requestFocusInWindow();
                    }
                }
            }
        });
        refreshTimer.start();

        setAutoRequestFocus(true);

        // Both window activation and focus gain send focus to the terminal panel, so keystrokes
        // reach the 3270 screen at once, unless a modal dialog owned by this frame is open.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                closeWindow();
            }

            @Override
            public void windowActivated(java.awt.event.WindowEvent e) {
                if (!isModalDialogActive() && terminalPanel != null) {
                    terminalPanel.requestFocus();
                }
            }
        });

        addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                if (!isModalDialogActive() && terminalPanel != null) {
                    terminalPanel.requestFocus();
                }
            }
        });

        // Registered toolkit-wide, this listener sees mouse presses in every window of the
        // application. It reacts only to presses whose source component sits inside this frame.
        globalMouseListener = event -> {
            if (event instanceof java.awt.event.MouseEvent && event.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                Object src = ((java.awt.event.MouseEvent) event).getSource();
                if (src instanceof Component) {
                    Window w = SwingUtilities.getWindowAncestor((Component) src);
                    if (w == J3270App.this) {
                        if (!isModalDialogActive()) {
                            // A click on an inactive or unfocused frame brings it forward, so the
                            // click and the keyboard both go to this window.
                            if (!isFocused() || !isActive()) {
                                toFront();
                            }
                            // Presses on the menu bar, menu items or popup menus are left alone;
                            // taking focus back there would fight the menu's own handling of the
                            // click.
                            boolean isMenuComponent = (src instanceof JMenuBar) || (src instanceof JMenuItem)
                                    || (src instanceof JPopupMenu)
                                    || SwingUtilities.getAncestorOfClass(JMenuBar.class, (Component) src) != null
                                    || SwingUtilities.getAncestorOfClass(JPopupMenu.class, (Component) src) != null;
                            if (!isMenuComponent && terminalPanel != null && !terminalPanel.hasFocus()) {
                                // Focus is requested at once and again after the events already
                                // queued. If the click itself moves focus to another component,
                                // the queued request runs later and returns focus to the terminal.
                                terminalPanel.requestFocus();
                                SwingUtilities.invokeLater(() -> {
                                    if (terminalPanel != null && !terminalPanel.hasFocus()) {
                                        terminalPanel.requestFocus();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        // Registration is process-wide and outlives the frame unless removed. dispose removes it,
        // which is why the listener is kept in a field.
        Toolkit.getDefaultToolkit().addAWTEventListener(globalMouseListener, AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Only windows owned by this frame are checked, so a modal dialog belonging to another j3270
     * window does not block focus handling here.
     */
    private boolean isModalDialogActive() {
        for (Window w : getOwnedWindows()) {
            if (w instanceof Dialog && w.isVisible() && ((Dialog) w).isModal()) {
                return true;
            }
        }
        return false;
    }

    private void buildUI() {
        terminalPanel = new TerminalPanel();
        statusBar = new StatusBar();
        terminalPanel.setStatusBar(statusBar);
        // Wire keyboard shortcut from terminal panel
        terminalPanel.setStatusBarToggleCallback(this::toggleStatusBar);
        // Mode toggles made from the panel's own keys update the Modes menu checkboxes through
        // this listener. It can run before the menu bar exists, which is why syncModeMenuItems
        // tests each item for null.
        terminalPanel.addModeChangeListener(this::syncModeMenuItems);
        // Apply saved status bar visibility
        statusBar.setVisible(Settings.getStatusBarVisible());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Color.BLACK);
        getContentPane().add(terminalPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Copies the panel's DOC, word wrap, APL and insert flags into the checkboxes. The four-colour
     * item is read from Settings instead, because that option is stored there and not in the
     * panel.
     */
    private void syncModeMenuItems() {
        if (docModeItem != null)
            docModeItem.setSelected(terminalPanel.isDocMode());
        if (wordWrapItem != null)
            wordWrapItem.setSelected(terminalPanel.isWordWrap());
        if (aplModeItem != null)
            aplModeItem.setSelected(terminalPanel.isAplMode());
        if (insertModeItem != null)
            insertModeItem.setSelected(terminalPanel.isInsertMode());
        if (fourColorItem != null)
            fourColorItem.setSelected(Settings.getFourColorOverride());
    }

    /**
     * Builds a whole new menu bar, so every menu field and checkbox field is replaced by a freshly
     * styled one in the new theme's look.
     */
    private void onThemeChanged(UITheme theme) {
        // Rebuild the menu bar with the new theme styling
        buildMenuBar();

        // Update the status bar; ThemeManager.setTheme re-themes every open window after this
        statusBar.applyTheme(theme);
        terminalPanel.repaint();
    }

    /**
     * Called from the constructor and on every theme change. Each call replaces hostTypeMenu,
     * codePageMenu, graphicsModeMenu, savedHostsMenu, disconnectMenuItem and the checkbox fields,
     * then installs the bar. Selection and enablement are refreshed later by the menu listeners
     * and the timer.
     */
    private void buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        haus.nightmare.j3270.ui.ThemeManager.styleMenuBar(bar);
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // File menu
        JMenu fileMenu = createMenu("File");
        // createMenuItem gives the platform shortcut modifier to positive key codes, so this is
        // Cmd+W or Ctrl+W. A key code of -1 means the item has no accelerator.
        fileMenu.add(createMenuItem("Close Window", KeyEvent.VK_W, this::closeWindow));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem("Save Screen As...", -1,
                () -> ScreenExporter.showExportDialog(this, client, terminalPanel)));
        fileMenu.add(createMenuItem("3287 Printer Session...", -1, this::showPrinterSessionDialog));
        fileMenu.add(createMenuItem("Print Screen...", KeyEvent.VK_P, this::printScreen));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem("Settings...", -1, this::showSettingsDialog));
        fileMenu.addSeparator();
        // Quit iterates a copy because disconnect and dispose remove windows from openWindows
        // during the loop. The process exits with status 0 after every window is disposed.
        fileMenu.add(createMenuItem("Quit", KeyEvent.VK_Q, () -> {
            for (J3270App win : new java.util.ArrayList<>(openWindows)) {
                win.disconnect();
                win.dispose();
            }
            System.exit(0);
        }));
        bar.add(fileMenu);

        // Connection menu
        JMenu connMenu = createMenu("Connection");
        connMenu.add(createMenuItem("Connect...", KeyEvent.VK_N, this::showConnectDialog));
        // Kept in a field so syncConnectionMenuItems can enable Disconnect only while
        // isConnected() is true.
        disconnectMenuItem = createMenuItem("Disconnect", KeyEvent.VK_D, this::disconnect);
        connMenu.add(disconnectMenuItem);
        connMenu.addSeparator();

        hostTypeMenu = createMenu("Host Type");
        hostTypeGroup = new ButtonGroup();
        // One radio item per HostType constant, labelled with its name(). updateConnectionMenu
        // later finds the current type by comparing that label, ignoring case.
        for (FTConfig.HostType ht : FTConfig.HostType.values()) {
            JRadioButtonMenuItem ritem = new JRadioButtonMenuItem(ht.name());
            haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(ritem);
            hostTypeGroup.add(ritem);
            ritem.addActionListener(e -> setConnectionHostType(ht));
            hostTypeMenu.add(ritem);
        }
        connMenu.add(hostTypeMenu);

        codePageMenu = createMenu("Code Page");
        codePageGroup = new ButtonGroup();
        for (String code : CodePageRegistry.COMMON_CODE_PAGES) {
            // The code page id is the text before the first " -", trimmed. For an entry shaped
            // like "ABC - Some description" the id is "ABC". An entry without " -" uses the whole
            // trimmed string.
            String id = code.split(" -")[0].trim();
            JRadioButtonMenuItem ritem = new JRadioButtonMenuItem(code);
            // The id is stored on the item because the label holds more than the id.
            // updateConnectionMenu matches this property, not the label, against the current code
            // page.
            ritem.putClientProperty("cpId", id);
            haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(ritem);
            codePageGroup.add(ritem);
            ritem.addActionListener(e -> changeCodePage(id));
            codePageMenu.add(ritem);
        }
        connMenu.add(codePageMenu);

        graphicsModeMenu = createMenu("Graphics Mode");
        graphicsModeGroup = new ButtonGroup();
        for (GraphicsMode mode : GraphicsMode.values()) {
            JRadioButtonMenuItem ritem = new JRadioButtonMenuItem(mode.getDescription());
            // The enum constant itself is stored, so updateConnectionMenu can compare with == and
            // ignore the description text.
            ritem.putClientProperty("mode", mode);
            haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(ritem);
            graphicsModeGroup.add(ritem);
            ritem.addActionListener(e -> changeGraphicsMode(mode));
            graphicsModeMenu.add(ritem);
        }
        connMenu.add(graphicsModeMenu);
        connMenu.addSeparator();

        savedHostsMenu = createMenu("Saved Connections");
        connMenu.add(savedHostsMenu);

        // Each time the Connection menu opens, its radio selections, its enablement and the Saved
        // Connections list are rebuilt from the current client or Settings.
        connMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                updateConnectionMenu();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        bar.add(connMenu);

        // Edit menu
        JMenu editMenu = createMenu("Edit");
        editMenu.add(createMenuItem("Cut", KeyEvent.VK_X, () -> terminalPanel.cutSelection()));
        editMenu.add(createMenuItem("Copy", KeyEvent.VK_C, () -> terminalPanel.copySelection()));
        editMenu.add(createMenuItem("Paste", KeyEvent.VK_V, () -> terminalPanel.pasteClipboard()));
        editMenu.add(createMenuItem("Paste with Line Wrap...", -1, this::showPasteLineWrapDialog));
        editMenu.addSeparator();
        editMenu.add(createMenuItem("Select All", KeyEvent.VK_A, () -> terminalPanel.selectAll()));
        editMenu.add(createMenuItem("Clear Selection", -1, () -> terminalPanel.clearSelection()));
        editMenu.addSeparator();
        editMenu.add(createMenuItem("Find on Screen...", KeyEvent.VK_F, this::showFindDialog));
        // Find Next is platform-modifier+G; Find Previous below reuses G with Alt, so the two keys
        // differ only by modifier.
        editMenu.add(createMenuItem("Find Next", KeyEvent.VK_G, this::findNext));
        editMenu.add(createMenuItem("Find Previous", KeyEvent.VK_G, this::findPrevious, true));
        bar.add(editMenu);

        // View menu
        JMenu viewMenu = createMenu("View");
        // Font keys use Alt. Each step is 2 points, and adjustFontSize keeps the result between 8
        // and 72.
        viewMenu.add(createMenuItem("Font Size +", KeyEvent.VK_EQUALS, () -> adjustFontSize(2), true));
        viewMenu.add(createMenuItem("Font Size -", KeyEvent.VK_MINUS, () -> adjustFontSize(-2), true));
        viewMenu.add(createMenuItem("Reset Font", KeyEvent.VK_0, () -> {
            // Reset Font goes back to 16 points and then repacks through guardedPack, as the step
            // keys do.
            terminalPanel.setFontSize(16);
            terminalPanel.guardedPack();
        }, true));
        viewMenu.addSeparator();

        // UI Theme Submenu
        javax.swing.JMenu uiThemeMenu = createMenu("UI Theme");
        javax.swing.ButtonGroup themeGroup = new javax.swing.ButtonGroup();
        // The initial radio selection comes from ThemeManager's current theme, so a rebuilt bar
        // shows the active theme as checked.
        JRadioButtonMenuItem darkItem = new JRadioButtonMenuItem("Dark Mode",
                haus.nightmare.j3270.ui.ThemeManager.isDark());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(darkItem);
        darkItem.addActionListener(e -> {
            // The theme is persisted before it is applied. setTheme notifies listeners, which
            // rebuilds this same menu bar through onThemeChanged.
            Settings.setJavaUiTheme(UITheme.DARK);
            haus.nightmare.j3270.ui.ThemeManager.setTheme(UITheme.DARK);
        });
        themeGroup.add(darkItem);
        uiThemeMenu.add(darkItem);

        JRadioButtonMenuItem lightItem = new JRadioButtonMenuItem("Light Mode",
                haus.nightmare.j3270.ui.ThemeManager.isLight());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(lightItem);
        lightItem.addActionListener(e -> {
            Settings.setJavaUiTheme(UITheme.LIGHT);
            haus.nightmare.j3270.ui.ThemeManager.setTheme(UITheme.LIGHT);
        });
        themeGroup.add(lightItem);
        uiThemeMenu.add(lightItem);
        viewMenu.add(uiThemeMenu);

        // The checkbox starts from the persisted value. Toggling it writes Settings and repaints,
        // since the panel draws colours according to that setting.
        fourColorItem = new javax.swing.JCheckBoxMenuItem("Base 4-Color Override", Settings.getFourColorOverride());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(fourColorItem);
        fourColorItem.addActionListener(e -> {
            Settings.setFourColorOverride(fourColorItem.isSelected());
            terminalPanel.repaint();
        });
        viewMenu.add(fourColorItem);
        viewMenu.addSeparator();

        // Status Bar toggle (Alt+B)
        statusBarItem = new JCheckBoxMenuItem("Status Bar",
                statusBar != null ? statusBar.isVisible() : Settings.getStatusBarVisible());
        // statusBar already exists when this runs from the constructor, so the checkbox reflects
        // the real visibility; Settings is used only if the bar is somehow absent.
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(statusBarItem);
        statusBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, java.awt.event.InputEvent.ALT_DOWN_MASK));
        // Goes through setStatusBarVisible so the setting is persisted and the frame relaid out,
        // the same path as the panel's keyboard toggle.
        statusBarItem.addActionListener(e -> setStatusBarVisible(statusBarItem.isSelected()));
        viewMenu.add(statusBarItem);

        // Crosshair Ruler toggle
        javax.swing.JCheckBoxMenuItem crosshairItem = new javax.swing.JCheckBoxMenuItem("Crosshair Ruler", terminalPanel.isCrosshairRulerEnabled());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(crosshairItem);
        // Alt+Shift+R is used because plain Alt+R is taken by Reset in the Actions menu.
        crosshairItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.event.InputEvent.ALT_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK));
        crosshairItem.addActionListener(e -> {
            boolean enabled = crosshairItem.isSelected();
            terminalPanel.setCrosshairRulerEnabled(enabled);
            Settings.setCrosshairRuler(enabled);
        });
        viewMenu.add(crosshairItem);

        // Cursor Style Submenu
        javax.swing.JMenu cursorStyleMenu = createMenu("Cursor Style");
        javax.swing.ButtonGroup cursorGroup = new javax.swing.ButtonGroup();
        
        // Cursor style is applied to the panel and saved as its enum name string, "BLOCK" or
        // "UNDERLINE".
        JRadioButtonMenuItem blockItem = new JRadioButtonMenuItem("Block Cursor", terminalPanel.getCursorStyle() == TerminalPanel.CursorStyle.BLOCK);
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(blockItem);
        blockItem.addActionListener(e -> {
            terminalPanel.setCursorStyle(TerminalPanel.CursorStyle.BLOCK);
            Settings.setCursorStyle("BLOCK");
        });
        cursorGroup.add(blockItem);
        cursorStyleMenu.add(blockItem);
        
        JRadioButtonMenuItem uropItem = new JRadioButtonMenuItem("Underline Cursor", terminalPanel.getCursorStyle() == TerminalPanel.CursorStyle.UNDERLINE);
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(uropItem);
        uropItem.addActionListener(e -> {
            terminalPanel.setCursorStyle(TerminalPanel.CursorStyle.UNDERLINE);
            Settings.setCursorStyle("UNDERLINE");
        });
        cursorGroup.add(uropItem);
        cursorStyleMenu.add(uropItem);
        
        viewMenu.add(cursorStyleMenu);

        viewMenu.addSeparator();
        // Alt+H opens the screen history browser.
        viewMenu.add(createMenuItem("Screen History...", KeyEvent.VK_H, this::showScreenHistoryDialog, true));
        viewMenu.add(createMenuItem("Field Inspector...", -1, this::showFieldInspectorDialog));
        bar.add(viewMenu);

        // Modes menu (Alt+F1..F3, plain Insert)
        JMenu modesMenu = createMenu("Modes");
        // Each Modes item toggles a panel flag and lets the panel own the state. The checkbox is
        // brought back in line by the mode listener, by the menu-open listener and by the refresh
        // timer.
        docModeItem = new JCheckBoxMenuItem("Document Mode (DOC)", terminalPanel.isDocMode());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(docModeItem);
        docModeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, java.awt.event.InputEvent.ALT_DOWN_MASK));
        docModeItem.addActionListener(e -> terminalPanel.toggleDocMode());
        modesMenu.add(docModeItem);
        wordWrapItem = new JCheckBoxMenuItem("Word Wrap Mode", terminalPanel.isWordWrap());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(wordWrapItem);
        wordWrapItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, java.awt.event.InputEvent.ALT_DOWN_MASK));
        wordWrapItem.addActionListener(e -> terminalPanel.toggleWordWrap());
        modesMenu.add(wordWrapItem);
        aplModeItem = new JCheckBoxMenuItem("APL Keyboard Mode", terminalPanel.isAplMode());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(aplModeItem);
        aplModeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, java.awt.event.InputEvent.ALT_DOWN_MASK));
        aplModeItem.addActionListener(e -> terminalPanel.toggleAplMode());
        modesMenu.add(aplModeItem);
        insertModeItem = new JCheckBoxMenuItem("Insert Mode", terminalPanel.isInsertMode());
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(insertModeItem);
        // Insert has no modifier, so pressing plain Insert while the frame has focus fires this
        // menu action.
        insertModeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        insertModeItem.addActionListener(e -> terminalPanel.toggleInsertMode());
        modesMenu.add(insertModeItem);
        // Refresh checkbox states when Modes menu is opened
        modesMenu.addMenuListener(new MenuListener() {
            // Reading the modes again on open covers changes made while the menu was closed.
            public void menuSelected(MenuEvent e) { syncModeMenuItems(); }
            public void menuDeselected(MenuEvent e) { }
            public void menuCanceled(MenuEvent e) { }
        });
        bar.add(modesMenu);

        // Actions menu (Alt accelerators)
        JMenu actMenu = createMenu("Actions");
        // Enter, Erase Input and Cursor Select act only in a full 3270 session. Attention and
        // System Request need only a connected client, and Clear and Reset need just a bound
        // client.
        actMenu.add(createMenuItem("Send Enter", KeyEvent.VK_ENTER, () -> {
            if (client != null && client.getConnectionState().isFullSession()) {
                client.sendEnter();
                terminalPanel.repaint();
            }
        }, true));
        // Clear and Reset repaint even without a client, so the panel is redrawn whatever the
        // session state.
        actMenu.add(createMenuItem("Clear", KeyEvent.VK_K, () -> {
            if (client != null)
                client.sendClear();
            terminalPanel.repaint();
        }, true));
        actMenu.add(createMenuItem("Reset", KeyEvent.VK_R, () -> {
            if (client != null)
                client.reset();
            terminalPanel.repaint();
        }, true));
        actMenu.add(createMenuItem("Erase Input", KeyEvent.VK_E, () -> {
            if (client != null && client.getConnectionState().isFullSession()) {
                client.eraseInput();
                terminalPanel.repaint();
            }
        }, true));
        // Attention does not repaint; any screen change it causes arrives through onScreenUpdated.
        actMenu.add(createMenuItem("Attention", KeyEvent.VK_A, () -> {
            if (client != null && client.isConnected())
                client.attn();
        }, true));
        actMenu.add(createMenuItem("System Request", KeyEvent.VK_S, () -> {
            if (client != null && client.isConnected()) {
                client.sysReq();
                terminalPanel.repaint();
            }
        }, true));
        actMenu.add(createMenuItem("Cursor Select", KeyEvent.VK_Q, () -> {
            if (client != null && client.getConnectionState().isFullSession()) {
                client.cursorSelect();
                terminalPanel.repaint();
            }
        }, true));
        actMenu.addSeparator();
        // Light pen state lives in the panel; this item only toggles it (Alt+L).
        actMenu.add(createMenuItem("Toggle Light Pen (Alt+L)", KeyEvent.VK_L, () -> terminalPanel.toggleLightPen(), true));
        actMenu.addSeparator();
        actMenu.add(createMenuItem("Run Keystrokes / Script...", -1, this::showScriptDialog));
        // Macro Runtime (Alt+M) and File Transfer (Alt+T) use Alt accelerators; the plain script
        // dialog has none.
        actMenu.add(createMenuItem("Macro Runtime (<HASCRIPT>)...", KeyEvent.VK_M, this::showMacroDialog, true));
        actMenu.add(createMenuItem("File Transfer...", KeyEvent.VK_T, this::showFileTransferDialog, true));
        bar.add(actMenu);

        // Help menu
        JMenu helpMenu = createMenu("Help");
        helpMenu.add(createMenuItem("Key Mappings", -1, this::showKeyMappings));
        helpMenu.add(createMenuItem("Mnemonic Keystroke Reference", -1, this::showMnemonicHelp));
        helpMenu.addSeparator();
        helpMenu.add(createMenuItem("About", -1, this::showAbout));
        bar.add(helpMenu);

        syncConnectionMenuItems();
        setJMenuBar(bar);
    }

    /**
     * Every menu goes through ThemeManager styling so it matches the current UI theme; the styled
     * JMenu is returned.
     */
    private JMenu createMenu(String title) {
        return haus.nightmare.j3270.ui.ThemeManager.styleMenu(new JMenu(title));
    }

    /**
     * Creates a menu item with the standard platform-primary modifier (Cmd on
     * macOS, Ctrl on Linux/Windows) auto-applied to the accelerator.
     */
    private JMenuItem createMenuItem(String text, int keyCode, Runnable action) {
        // Equivalent to the four-argument form with useAltModifier false.
        return createMenuItem(text, keyCode, action, false);
    }

    /**
     * Creates a menu item. A positive keyCode gets an accelerator with the Alt
     * modifier when useAltModifier is true, otherwise with the platform-primary
     * modifier (Cmd on macOS, Ctrl on Linux/Windows).
     */
    private JMenuItem createMenuItem(String text, int keyCode, Runnable action, boolean useAltModifier) {
        // Only key codes above zero get an accelerator, so -1 leaves the item reachable by mouse
        // or mnemonic only. The action is wrapped so the Runnable runs on the EDT in the menu's
        // action event.
        JMenuItem item = new JMenuItem(text);
        haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(item);
        if (keyCode > 0) {
            int modifier = useAltModifier ? java.awt.event.InputEvent.ALT_DOWN_MASK
                    : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            item.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifier));
        }
        item.addActionListener(e -> action.run());
        return item;
    }

    /** Opens the Find dialog for searching the 3270 screen. */
    public void showFindDialog() {
        // The dialog is built once. Later opens rebind it to the current client, since connect or
        // disconnect may have replaced the client.
        if (client == null) {
            JOptionPane.showMessageDialog(this, "Connect to a host before using Find.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (findDialog == null) {
            findDialog = new FindDialog(this, client, terminalPanel);
        } else {
            findDialog.setClient(client);
        }
        findDialog.setVisible(true);
    }

    /** Finds next occurrence of the last search term using ECL */
    private void findNext() {
        // The search term and case flag are shared statics of FindDialog, so Find Next reuses
        // whatever was last searched there. With no term yet, the Find dialog opens instead.
        if (client == null) return;
        String term = FindDialog.getLastSearchText();
        if (term == null || term.isEmpty()) {
            showFindDialog();
            return;
        }
        boolean caseInsensitive = !FindDialog.getLastMatchCase();
        haus.nightmare.lib3270j.screen.ScreenBuffer buf = client.getScreenBuffer();
        int cursor = buf.getCursorAddress();
        int cols = buf.getDisplayCols();
        int startRow = cursor / cols;
        // Searching starts one cell after the cursor, wrapping to the next row and past the last
        // row to row 0. With 80 columns and cursor 159, the row is 1 and the column 79; the column
        // wraps to 0 and the row becomes 2.
        int startCol = (cursor % cols + 1) % cols;
        if (startCol == 0) startRow = (startRow + 1) % buf.getDisplayRows();

        // Direction 1 searches forward
        int resultAddr = client.getPS().searchString(term, startRow, startCol, 1, caseInsensitive);
        if (resultAddr >= 0) {
            buf.setCursorAddress(resultAddr);
            terminalPanel.setSearchHighlight(resultAddr, term.length());
            terminalPanel.repaint();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /** Finds previous occurrence of the last search term using ECL */
    private void findPrevious() {
        if (client == null) return;
        String term = FindDialog.getLastSearchText();
        if (term == null || term.isEmpty()) {
            showFindDialog();
            return;
        }
        // Matching is case-insensitive unless the Find dialog's Match Case was checked last time.
        boolean caseInsensitive = !FindDialog.getLastMatchCase();
        haus.nightmare.lib3270j.screen.ScreenBuffer buf = client.getScreenBuffer();
        int cursor = buf.getCursorAddress();
        int cols = buf.getDisplayCols();
        int startRow = cursor / cols;
        // Searching starts one cell before the cursor, wrapping to the previous row. With 80
        // columns and cursor 160, the column goes from 0 to 79 and the row from 2 to 1. Cursor 0
        // on a 24-row screen gives row 23, column 79.
        int startCol = (cursor % cols - 1 + cols) % cols;
        if (startCol == cols - 1) startRow = (startRow - 1 + buf.getDisplayRows()) % buf.getDisplayRows();

        // Direction 2 searches backward
        int resultAddr = client.getPS().searchString(term, startRow, startCol, 2, caseInsensitive);
        if (resultAddr >= 0) {
            buf.setCursorAddress(resultAddr);
            terminalPanel.setSearchHighlight(resultAddr, term.length());
            terminalPanel.repaint();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /** Opens the simple macro keystroke-sequence text dialog. */
    public void showScriptDialog() {
        // The script dialog is built once and later rebound, the same pattern as Find.
        if (client == null) {
            JOptionPane.showMessageDialog(this, "Connect to a host before running scripts.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (scriptDialog == null) {
            scriptDialog = new ScriptDialog(this, client, terminalPanel);
        } else {
            scriptDialog.setClient(client);
        }
        scriptDialog.setVisible(true);
    }

    /** Opens the macro runtime dialog */
    private void showMacroDialog() {
        // Unlike the other tool dialogs, this one has no client check; it is rebound on connect
        // and disconnect, so it may hold null while disconnected.
        if (macroDialog == null) {
            // Built once with whatever client is bound, possibly null; connect and disconnect keep
            // it rebound afterwards.
            macroDialog = new MacroDialog(this, client, terminalPanel);
        }
        macroDialog.setVisible(true);
    }

    /** Opens or focuses the 3270 Host Field Inspector viewer panel */
    private void showFieldInspectorDialog() {
        if (client == null) {
            JOptionPane.showMessageDialog(this, "Connect to a host before inspecting fields.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Opening again rebinds the dialog even to the same client, so its screen listener and
        // field table are current.
        if (fieldInspectorDialog == null) {
            fieldInspectorDialog = new FieldInspectorDialog(this, client, terminalPanel);
        } else {
            // Close removed the dialog's screen listener; rebinding registers it again and
            // refreshes the table.
            fieldInspectorDialog.setClient(client);
        }
        fieldInspectorDialog.setVisible(true);
    }

    /** Opens the 3287 printer session dialog */
    private void showPrinterSessionDialog() {
        // Host, port and TLS are read only when the dialog is first built. Without a client they
        // come from lastHost and lastPort, with TLS off. Later opens reuse the first values.
        if (printerSessionDialog == null) {
            String host = (client != null) ? client.getConfig().getHost() : lastHost;
            int port = (client != null) ? client.getConfig().getPort() : lastPort;
            boolean tls = (client != null) ? client.getConfig().isUseTls() : false;
            printerSessionDialog = new PrinterSessionDialog(this, host, port, tls);
        }
        printerSessionDialog.setVisible(true);
    }

    /** Opens or focuses the Screen History Browser (screen history snapshot trail viewer) */
    private void showScreenHistoryDialog() {
        // First open builds the dialog on the current client, which may be null. Later opens
        // scroll it to the newest snapshot, index size() - 1. connect throws the dialog away, so a
        // new client gets a fresh one.
        if (screenHistoryDialog == null) {
            screenHistoryDialog = new ScreenHistoryDialog(this, client);
        } else {
            if (client != null && client.getScreenHistoryBuffer() != null) {
                screenHistoryDialog.refreshHistoryView(client.getScreenHistoryBuffer().size() - 1);
            }
        }
        screenHistoryDialog.setVisible(true);
        // toFront is needed because the dialog is not modal and may already be visible behind the
        // frame.
        screenHistoryDialog.toFront();
    }

    /** Shows dialog for pasting clipboard text with right margin wrapping */
    private void showPasteLineWrapDialog() {
        // Wrapped paste types into input fields, so it needs a full 3270 session, not just a
        // socket.
        if (client == null || !client.getConnectionState().isFullSession()) {
            JOptionPane.showMessageDialog(this, "Connect to a 3270 session before pasting.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // getData throws when the clipboard holds no text. The outer catch reports that, like
            // any other read failure, as "Could not read clipboard".
            String data = (String) clipboard.getData(DataFlavor.stringFlavor);
            if (data == null || data.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Clipboard is empty.", "Clipboard", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // The prompt offers "80" as a default, whatever the actual width. A cancelled prompt
            // returns null and nothing is pasted.
            String input = JOptionPane.showInputDialog(this, "Enter right margin column (1-" + client.getScreenBuffer().getDisplayCols() + ") for wrapping [0 = no right margin]:", "80");
            if (input != null) {
                int rightMargin = 0;
                // Text that is not a number leaves the margin at 0, which the prompt describes as
                // no right margin.
                try { rightMargin = Integer.parseInt(input.trim()); } catch (NumberFormatException ignored) {}
                terminalPanel.pasteLineWrap(data, rightMargin, true);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not read clipboard: " + e.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Changes the active EBCDIC code page and triggers screen refresh */
    private void changeCodePage(String legacyName) {
        // The client and its config both get the new code page. The screen buffer is translated
        // again so text already on screen shows in the new page without waiting for the host.
        if (client != null) {
            client.setCodePage(legacyName);
            if (client.getConfig() != null) {
                client.getConfig().setCodePage(legacyName);
            }
            client.getScreenBuffer().translateToUnicode();
            terminalPanel.refreshScreen();
            statusBar.updateStatus();
        }
        // The choice is persisted even with no client, so it becomes the default for the next
        // connection dialog.
        Settings.setCodePage(legacyName);
    }

    /** Sets graphics mode and updates TN3270 query responses & terminal panel */
    private void changeGraphicsMode(GraphicsMode mode) {
        // The graphics mode is negotiated at connect time, so changes are ignored while connected;
        // syncConnectionMenuItems also greys out the menu then.
        if (isConnected()) return; // Not changeable while connected

        // A client may still be bound after the host dropped the session. Its config and query
        // reply builder are updated so a later reconnect offers the new mode.
        if (client != null && client.getConfig() != null) {
            client.getConfig().setGraphicsMode(mode);
        }
        if (client != null && client.getDataStreamProcessor() != null) {
            client.getDataStreamProcessor().getQueryReplyBuilder().setGraphicsMode(mode);
            terminalPanel.repaint();
        }
        Settings.setGraphicsMode(mode);
    }

    /** Prints the terminal panel through the system print dialog */
    private void printScreen() {
        // The panel acts as the Printable. printDialog returns false when the user cancels, and
        // then nothing is printed.
        if (client == null) {
            JOptionPane.showMessageDialog(this, "Connect to a host before printing screen.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
        job.setJobName("j3270 Screen Capture");
        job.setPrintable(terminalPanel);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Print error: " + e.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Opens the IND$FILE File Transfer dialog and initializes FileTransfer */
    private void showFileTransferDialog() {
        if (client == null) {
            JOptionPane.showMessageDialog(this, "Connect to a host before using File Transfer.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // One FileTransfer is built per bound client. connect and disconnect cancel and clear it,
        // so the next open builds one for the new client.
        if (fileTransfer == null) {
            fileTransfer = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
                private javax.swing.ProgressMonitor monitor;
                @Override public void onTransferStarted() {
                    // The monitor spans 0..100 but after this setProgress(0) gets only notes. A
                    // ProgressMonitor pops up only from setProgress; with both delays set to 0
                    // that first call shows it at once.
                    this.monitor = new javax.swing.ProgressMonitor(J3270App.this, "Starting IND$FILE transfer...", "Waiting for host...", 0, 100);
                    this.monitor.setMillisToDecideToPopup(0);
                    this.monitor.setMillisToPopup(0);
                    this.monitor.setProgress(0);
                    // A ProgressMonitor does not report cancellation itself, so this timer checks
                    // isCanceled every 500 ms and cancels the transfer when the user presses
                    // Cancel.
                    javax.swing.Timer timer = new javax.swing.Timer(500, e -> {
                        if (this.monitor != null && this.monitor.isCanceled()) {
                            if (fileTransfer != null) {
                                fileTransfer.cancel();
                                ((javax.swing.Timer) e.getSource()).stop();
                            }
                        }
                    });
                    timer.start();
                }
                // Progress after the start is shown only as note text: the running state, then a
                // running byte count.
                @Override public void onTransferRunning() { if (this.monitor != null) this.monitor.setNote("Transferring data..."); }
                @Override public void onBytesTransferred(long total) { if (this.monitor != null) this.monitor.setNote(total + " bytes transferred"); }
                // Completion and failure both close and clear the monitor before showing a
                // message, so a later transfer starts with a fresh monitor.
                @Override public void onTransferComplete(String summary) { if (this.monitor != null) this.monitor.close(); this.monitor = null; JOptionPane.showMessageDialog(J3270App.this, summary, "Transfer Complete", JOptionPane.INFORMATION_MESSAGE); }
                @Override public void onTransferAborted(String reason) { if (this.monitor != null) this.monitor.close(); this.monitor = null; JOptionPane.showMessageDialog(J3270App.this, "Transfer Failed: " + reason, "Transfer Error", JOptionPane.ERROR_MESSAGE); }
            });
        }

        // A new transfer dialog is built for each open, sharing the one FileTransfer instance.
        new FileTransferDialog(this, fileTransfer).setVisible(true);
    }

    /** Shows the connection dialog */
    public void showConnectDialog() {
        // True when this window has no live session. It is later passed to connect as
        // promptOnConflict, so after the user has chosen ABORT_CURRENT here, connect does not ask
        // again.
        boolean isNewWindow = !isConnected();
        // The conflict choice is asked only when a display exists or a handler is installed;
        // headless with no handler goes straight on, replacing the current session.
        if (!isNewWindow && (!java.awt.GraphicsEnvironment.isHeadless() || connectChoiceHandler != null)) {
            haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice choice = promptConnectConflict();
            if (choice == haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice.NEW_WINDOW) {
                // NEW_WINDOW opens an empty window and shows its connect dialog after the current
                // event finishes; this window's session is left alone.
                J3270App target = createNewWindow(null);
                javax.swing.SwingUtilities.invokeLater(target::showConnectDialog);
                return;
            } else if (choice == haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice.CANCEL) {
                return;
            }
        }

        // Proceed with either ABORT_CURRENT or headless / prompt-free connect dialog
        ConnectDialog dialog = new ConnectDialog(this);
        // A window that has connected before suggests its own last host and port; a fresh window
        // uses the persisted auto-connect values.
        String initialHost = (lastHost != null && !lastHost.isEmpty()) ? lastHost : Settings.getAutoConnectHost();
        // lastPort starts at 23, so the port follows the same fresh-window test as the host.
        int initialPort = (lastHost != null && !lastHost.isEmpty()) ? lastPort : Settings.getAutoConnectPort();
        dialog.setInitialHost(initialHost);
        dialog.setInitialPort(initialPort);
        dialog.setInitialTls(Settings.getAutoConnectTls());
        dialog.setInitialVerifyCert(Settings.getAutoConnectVerifyCert());
        dialog.setInitialCodePage(Settings.getCodePage());
        dialog.setInitialGraphicsMode(Settings.getGraphicsMode());
        dialog.setInitialHostType(Settings.getDefaultHostType());
        dialog.setVisible(true);

        // Only a confirmed dialog connects. lastHost and lastPort are set first, so they hold the
        // chosen target even if connecting fails.
        if (dialog.isConfirmed()) {
            ConnectionConfig config = dialog.getConnectionConfig();
            lastHost = config.getHost();
            lastPort = config.getPort();
            connect(config, isNewWindow);
        }
    }

    /** Updates the host IBM type settings globally and across shared connection/FT state */
    public void setConnectionHostType(haus.nightmare.lib3270j.ft.FTConfig.HostType ht) {
        // The chosen type becomes the persisted default and is applied to the live config for file
        // transfer.
        if (ht == null) return;
        Settings.setDefaultHostType(ht.name());

        if (client != null && client.getConfig() != null) {
            client.getConfig().setFtHostType(ht);
            String savedId = client.getConfig().getSavedProfileId();
            // When the session came from a saved profile, the profile found by its id is updated
            // and saved too, so the type sticks to that host.
            if (savedId != null) {
                SavedHost p = HostStorage.findById(savedId);
                if (p != null) {
                    p.setHostType(ht.name());
                    HostStorage.saveHost(p);
                }
            }
        }

        // The transfer dialog's remembered state is updated as well, so its next open uses the new
        // host type.
        if (FileTransferDialog.getLastTransferState() != null) {
            FileTransferDialog.getLastTransferState().hostType = ht;
        }
    }

    /**
     * Runs on every timer tick and whenever the Connection menu opens. Disconnect is enabled, and
     * Graphics Mode disabled with an explanatory tooltip, exactly while isConnected() is true.
     */
    public void syncConnectionMenuItems() {
        boolean connected = isConnected();
        if (disconnectMenuItem != null) disconnectMenuItem.setEnabled(connected);
        if (graphicsModeMenu != null) {
            graphicsModeMenu.setEnabled(!connected);
            graphicsModeMenu.setToolTipText(connected ? "Graphics Mode is negotiated at connection time and cannot be changed while connected." : null);
        }
    }

    public JMenu getGraphicsModeMenu() { return graphicsModeMenu; }

    public JMenu getCodePageMenu() { return codePageMenu; }

    /**
     * Assigned in buildMenuBar and replaced on every theme rebuild; null before the first build,
     * which is why their users test for null.
     */
    private JMenu hostTypeMenu;
    private javax.swing.ButtonGroup hostTypeGroup;

    private JMenu codePageMenu;
    private javax.swing.ButtonGroup codePageGroup;

    private JMenu graphicsModeMenu;
    private javax.swing.ButtonGroup graphicsModeGroup;

    private JMenu savedHostsMenu;
    private JMenuItem disconnectMenuItem;

    private void updateConnectionMenu() {
        syncConnectionMenuItems();

        if (hostTypeMenu != null) {
            // The host type comes from the live config when one exists, else from Settings. TSO is
            // used if the stored name is missing or not a valid constant, since valueOf throws and
            // the exception is ignored.
            haus.nightmare.lib3270j.ft.FTConfig.HostType currentType = haus.nightmare.lib3270j.ft.FTConfig.HostType.TSO;
            if (client != null && client.getConfig() != null) {
                currentType = client.getConfig().getFtHostType();
            } else {
                String ht = Settings.getDefaultHostType();
                try {
                    if (ht != null) currentType = haus.nightmare.lib3270j.ft.FTConfig.HostType.valueOf(ht.trim().toUpperCase());
                } catch (Exception ignored) {}
            }
            for (int i = 0; i < hostTypeMenu.getItemCount(); i++) {
                javax.swing.JMenuItem mi = hostTypeMenu.getItem(i);
                if (mi instanceof JRadioButtonMenuItem) {
                    JRadioButtonMenuItem ritem = (JRadioButtonMenuItem) mi;
                    // Matched by label text, which buildMenuBar set to the constant's name(). If
                    // nothing matches, the previous selection stays.
                    if (ritem.getText().equalsIgnoreCase(currentType.name())) {
                        ritem.setSelected(true);
                    }
                }
            }
        }

        if (codePageMenu != null) {
            // The live config's code page is preferred, then the persisted one. The comparison
            // ignores case against each item's cpId property.
            String currentCpId = (client != null && client.getConfig() != null && client.getConfig().getCodePage() != null)
                    ? client.getConfig().getCodePage() : Settings.getCodePage();
            for (int i = 0; i < codePageMenu.getItemCount(); i++) {
                javax.swing.JMenuItem mi = codePageMenu.getItem(i);
                if (mi instanceof JRadioButtonMenuItem) {
                    JRadioButtonMenuItem ritem = (JRadioButtonMenuItem) mi;
                    Object cpIdObj = ritem.getClientProperty("cpId");
                    if (cpIdObj != null && cpIdObj.toString().equalsIgnoreCase(currentCpId)) {
                        ritem.setSelected(true);
                    }
                }
            }
        }

        if (graphicsModeMenu != null) {
            // Compared by identity, which is enough for enum constants. Without a live config the
            // persisted mode is used.
            GraphicsMode currentMode = (client != null && client.getConfig() != null && client.getConfig().getGraphicsMode() != null)
                    ? client.getConfig().getGraphicsMode() : Settings.getGraphicsMode();
            for (int i = 0; i < graphicsModeMenu.getItemCount(); i++) {
                javax.swing.JMenuItem mi = graphicsModeMenu.getItem(i);
                if (mi instanceof JRadioButtonMenuItem) {
                    JRadioButtonMenuItem ritem = (JRadioButtonMenuItem) mi;
                    if (ritem.getClientProperty("mode") == currentMode) {
                        ritem.setSelected(true);
                    }
                }
            }
        }

        if (savedHostsMenu != null) {
            // Saved Connections is rebuilt from storage on every open, so hosts saved elsewhere
            // appear without a restart.
            savedHostsMenu.removeAll();
            List<SavedHost> hosts = HostStorage.getSavedHosts();
            if (hosts.isEmpty()) {
                JMenuItem noHosts = new JMenuItem("(No Saved Connections)");
                noHosts.setEnabled(false);
                haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(noHosts);
                savedHostsMenu.add(noHosts);
            } else {
                for (SavedHost host : hosts) {
                    String label = host.getName();
                    // A blank profile name falls back to host:port. The type tag defaults to TSO,
                    // so a profile named "Prod" with no type shows as "Prod [TSO]".
                    if (label == null || label.trim().isEmpty()) {
                        label = host.getHost() + ":" + host.getPort();
                    }
                    String typeLabel = (host.getHostType() != null && !host.getHostType().trim().isEmpty())
                            ? host.getHostType().trim() : "TSO";
                    JMenuItem item = new JMenuItem(label + " [" + typeLabel + "]");
                    haus.nightmare.j3270.ui.ThemeManager.styleMenuItem(item);
                    item.addActionListener(e -> {
                        ConnectionConfig config = host.toConnectionConfig();
                        // Handle conflict via connect overload
                        connect(config, true);
                    });
                    savedHostsMenu.add(item);
                }
            }
        }
    }

    private void showSettingsDialog() {
        SettingsDialog dlg = new SettingsDialog(this);
        dlg.setVisible(true);
    }

    /** Closes this specific window. Exits application if no other windows are open. */
    public void closeWindow() {
        // disconnect runs first so the client's listeners are detached before the panel is
        // disposed. The timer is stopped so it does not touch disposed components.
        disconnect();
        if (refreshTimer != null) refreshTimer.stop();
        if (findDialog != null) { findDialog.dispose(); findDialog = null; }
        if (scriptDialog != null) { scriptDialog.dispose(); scriptDialog = null; }
        if (fieldInspectorDialog != null) { fieldInspectorDialog.dispose(); fieldInspectorDialog = null; }
        if (printerSessionDialog != null) { printerSessionDialog.dispose(); }
        if (screenHistoryDialog != null) { screenHistoryDialog.dispose(); }
        // The panel is disposed here, before the frame. dispose() below also leaves openWindows
        // and removes the global mouse listener.
        terminalPanel.dispose();
        haus.nightmare.j3270.ui.ThemeManager.removeThemeChangeListener(themeChangeListener);
        openWindows.remove(this);
        dispose();
        // Exiting happens only when this was the last window and a display exists; headless, the
        // JVM is left running.
        if (openWindows.isEmpty() && !java.awt.GraphicsEnvironment.isHeadless()) {
            System.exit(0);
        }
    }

    @Override
    public void dispose() {
        // Quit calls dispose directly, without closeWindow, so the list removal and listener
        // cleanup live here too; List.remove on a window already removed just returns false.
        openWindows.remove(this);
        haus.nightmare.j3270.ui.ThemeManager.removeThemeChangeListener(themeChangeListener);
        if (globalMouseListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(globalMouseListener);
        }
        super.dispose();
    }

    /**
     * Returns true if there is a NON-disconnected active connection.
     */
    public boolean isConnected() {
        // No client, a null state or NOT_CONNECTED counts as disconnected. Any other state counts
        // as connected if either the client or the state says so.
        if (client == null) return false;
        haus.nightmare.lib3270j.ConnectionState state = client.getConnectionState();
        if (state == null || state == haus.nightmare.lib3270j.ConnectionState.NOT_CONNECTED) {
            return false;
        }
        return client.isConnected() || state.isConnected();
    }

    /**
     * Returns active connected target string in format "ProfileName (host:port)" or "host:port".
     */
    public String getConnectedTarget() {
        // With a profile name "Prod" on host h port 23 this gives "Prod (h:23)", without one
        // "h:23". With no client it falls back to lastHost:lastPort, and finally to the literal
        // phrase "the current host".
        if (client != null && client.getConfig() != null) {
            String profileName = client.getConfig().getSavedProfileName();
            String host = client.getConfig().getHost();
            int port = client.getConfig().getPort();
            if (profileName != null && !profileName.trim().isEmpty()) {
                return profileName + " (" + host + ":" + port + ")";
            }
            if (host != null && !host.trim().isEmpty()) {
                return host + ":" + port;
            }
        }
        if (lastHost != null && !lastHost.trim().isEmpty()) {
            return lastHost + ":" + lastPort;
        }
        return "the current host";
    }

    /**
     * Creates a new independent terminal window.
     * If a connection config is provided, connects to it automatically.
     */
    public J3270App createNewWindow(ConnectionConfig config) {
        // The new frame registers itself in openWindows through its constructor and is offset 30
        // pixels right and down. Its connect skips the conflict prompt, since it has no session
        // yet.
        J3270App newWin = new J3270App();

        // Offset slightly from current window position
        try {
            java.awt.Point loc = getLocation();
            newWin.setLocation(loc.x + 30, loc.y + 30);
        } catch (Exception ignored) {
        }

        newWin.setVisible(true);

        if (config != null) {
            newWin.connect(config, false);
        }
        return newWin;
    }

    /**
     * A handler wins, then headless mode replaces the current session without asking, and
     * otherwise the interactive dialog decides.
     */
    public haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice promptConnectConflict() {
        if (connectChoiceHandler != null) {
            return connectChoiceHandler.askChoice(this, getConnectedTarget());
        }
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice.ABORT_CURRENT;
        }
        return haus.nightmare.j3270.ui.ConnectChoiceDialog.showPrompt(this, getConnectedTarget());
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public Telnet3270Client getClient() {
        return client;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public FindDialog getFindDialog() {
        return findDialog;
    }

    public ScriptDialog getScriptDialog() {
        return scriptDialog;
    }

    public FieldInspectorDialog getFieldInspectorDialog() {
        return fieldInspectorDialog;
    }

    /** Establishes a new TN3270 connection */
    public void connect(ConnectionConfig config) {
        // The public one-argument form always asks about a conflict when a session is live.
        this.connect(config, true);
    }

    public void connect(ConnectionConfig config, boolean promptOnConflict) {
        // Headless with no handler skips the prompt and falls through, which has the same effect
        // as ABORT_CURRENT.
        if (promptOnConflict && isConnected()) {
            if (!java.awt.GraphicsEnvironment.isHeadless() || connectChoiceHandler != null) {
                haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice choice = promptConnectConflict();
                if (choice == haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice.NEW_WINDOW) {
                    createNewWindow(config);
                    return;
                } else if (choice == haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice.CANCEL) {
                    return;
                }
                // else ABORT_CURRENT continues below
            }
        }

        // Target details are recorded and persisted before the socket opens, so a failed attempt
        // still becomes the default for the next dialog and for auto-connect.
        this.lastHost = config.getHost();
        this.lastPort = config.getPort();

        // Save to last used session settings
        Settings.setAutoConnectHost(config.getHost());
        Settings.setAutoConnectPort(config.getPort());
        Settings.setAutoConnectTls(config.isUseTls());
        Settings.setAutoConnectVerifyCert(config.isTlsVerifyCert());
        Settings.setCodePage(config.getCodePage());
        if (config.getHostType() != null) {
            Settings.setDefaultHostType(config.getHostType());
        }

        // Carry a saved connection's host type into the file transfer state
        if (FileTransferDialog.getLastTransferState() != null) {
            // Only a saved connection carries its host type into the transfer dialog's state; ad
            // hoc connections leave it unchanged.
            if (config.isSavedConnection()) {
                FileTransferDialog.getLastTransferState().hostType = config.getFtHostType();
            }
        }

        // Persist selected graphics mode profile setting
        if (config.getGraphicsMode() != null) {
            Settings.setGraphicsMode(config.getGraphicsMode());
        }

        // Prepare old client disconnect & cleanup
        Telnet3270Client oldClient = this.client;
        // The old client's transfer is cancelled, any macro stopped and both listeners removed
        // now, so late events from it cannot reach this window. Closing its socket waits for the
        // background thread.
        if (oldClient != null) {
            if (fileTransfer != null) {
                fileTransfer.cancel();
                fileTransfer = null;
            }
            if (macroDialog != null) {
                macroDialog.stopMacro();
            }
            oldClient.removeConnectionListener(this);
            oldClient.removeScreenUpdateListener(this);
            this.client = null;
        }

        // Prompt the user about untrusted certificates unless a verifier is already set
        if (config.getCertificateVerifier() == null) {
            config.setCertificateVerifier((chain, authType, defaultException) ->
                haus.nightmare.j3270.ui.UntrustedCertificateDialog.showPrompt(this, config.getHost(), config.getPort(), chain, defaultException));
        }

        // Instantiate the new client
        this.client = new Telnet3270Client(config);
        this.client.addConnectionListener(this);
        this.client.addScreenUpdateListener(this);
        // The panel, the status bar and every open tool dialog are moved to the new client before
        // it connects, so the first screen the host sends is drawn.
        terminalPanel.setClient(this.client);
        statusBar.setClient(this.client, terminalPanel);

        // If we have open find/script dialogs, point them to the newest client
        if (findDialog != null) findDialog.setClient(this.client);
        if (scriptDialog != null) scriptDialog.setClient(this.client);
        if (macroDialog != null) macroDialog.setClient(this.client);
        if (fieldInspectorDialog != null) fieldInspectorDialog.setClient(this.client);
        // The history dialog is bound for life to the buffer it was built on, so it is rebuilt
        // on next open for the new client's history.
        if (screenHistoryDialog != null) { screenHistoryDialog.dispose(); screenHistoryDialog = null; }

        // The title says "[TLS]" for verified TLS and "[TLS/Unverified]" when verification is off;
        // plain connections get no marker.
        String tlsSuffix = config.isUseTls() 
                ? (config.isTlsVerifyCert() ? " [TLS]" : " [TLS/Unverified]") 
                : "";
        setTitle("j3270 — " + config.getHost() + ":" + config.getPort() + tlsSuffix);

        // Resize to the model's alternate dimensions, or the configured size for dynamic models
        int rows = 24;
        int cols = 80;
        TerminalModel model = config.getModel();
        if (model != null) {
            if (model.isDynamic()) {
                rows = config.getDynamicRows();
                cols = config.getDynamicCols();
            } else {
                rows = model.getAlternateRows();
                cols = model.getAlternateCols();
            }
        }
        terminalPanel.packForModel(rows, cols);

        // Launch handshake and connect thread
        final Telnet3270Client newClient = this.client;
        // Connecting runs off the EDT. The old client is disconnected first, passing 1000, so the
        // two sessions never overlap; failures of that step are ignored.
        new Thread(() -> {
            try {
                // Disconnect old client if it exists
                if (oldClient != null) {
                    try {
                        oldClient.disconnect(1000);
                    } catch (Exception ignored) {
                    }
                }
                // The client captured above is used. If it was replaced or disconnected before the
                // thread runs, it is not connected.
                if (this.client != newClient) return;
                newClient.connect();
            } catch (IOException e) {
                log.log(Level.WARNING, "Connection failed", e);
                // An IOException from connect is logged and shown on the EDT; the window keeps the
                // new, unconnected client bound.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Connection failed: " + e.getMessage(), "Connection Error",
                        JOptionPane.ERROR_MESSAGE));
            }
        }, "Connect-Thread").start();

        terminalPanel.requestFocusInWindow();
    }

    /** Disconnects from host */
    public void disconnect() {
        disconnect(true);
    }

    /** Disconnects from host with optional terminal UI reset */
    public void disconnect(boolean resetDisplay) {
        // Does nothing when no client is bound, so calling it twice, as closeWindow and Quit may,
        // is harmless.
        if (client != null) {
            if (fileTransfer != null) {
                fileTransfer.cancel();
                fileTransfer = null;
            }
            if (macroDialog != null) {
                macroDialog.stopMacro();
            }

            // First, instantly sever all hooks and null out the client to stop any further UI blinks/updates.
            Telnet3270Client c = client;
            // The field is cleared before anything else, so the refresh timer, menu actions and
            // queued EDT tasks see no client from this point.
            client = null;

            c.removeConnectionListener(this);
            c.removeScreenUpdateListener(this);

            // Tool dialogs are rebound to null so they stop using the departing client.
            if (findDialog != null) findDialog.setClient(null);
            if (scriptDialog != null) scriptDialog.setClient(null);
            if (macroDialog != null) macroDialog.setClient(null);
            if (fieldInspectorDialog != null) fieldInspectorDialog.setClient(null);

            // Disconnect on a background thread so the EDT is not blocked
            new Thread(() -> {
                try {
                    c.disconnect(1000);
                } catch (Exception ignored) {
                }
            }, "Disconnect-Thread").start();

            // Reset the display on the EDT
            if (resetDisplay) {
                Runnable reset = () -> {
                    terminalPanel.setClient(null);
                    statusBar.setClient(null, terminalPanel);
                    syncModeMenuItems();
                    syncConnectionMenuItems();
                    terminalPanel.repaint();
                    setTitle("j3270 — Java TN3270 Terminal Emulator");
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    reset.run();
                } else {
                    SwingUtilities.invokeLater(reset);
                }
            }
        }
    }

    private void adjustFontSize(int delta) {
        // The new size is clamped to 8..72 points: 70 + 2 gives 72, 72 + 2 stays 72, and 8 - 2
        // stays 8.
        int newSize = terminalPanel.getFontSize() + delta;
        newSize = Math.max(8, Math.min(72, newSize));
        terminalPanel.setFontSize(newSize);
        terminalPanel.guardedPack();
    }

    // ===== Status bar visibility =====

    /** Toggles status bar visibility; also wired as the TerminalPanel toggle callback */
    public void toggleStatusBar() {
        // Flips the bar's current visibility; also the callback the panel uses for its own Alt+B
        // handling.
        if (statusBar != null) {
            setStatusBarVisible(!statusBar.isVisible());
        }
    }

    public void setStatusBarVisible(boolean visible) {
        if (statusBar != null) statusBar.setVisible(visible);
        // The choice is persisted and the menu checkbox synced, so a keyboard toggle and a menu
        // toggle leave the same state.
        haus.nightmare.j3270.config.Settings.setStatusBarVisible(visible);
        if (statusBarItem != null) statusBarItem.setSelected(visible);
        // Re-layout after visibility change; repack only when not maximized
        getContentPane().revalidate();
        getContentPane().repaint();
        // When the frame is maximized its size is fixed, so only layout is redone; otherwise
        // guardedPack lets the frame shrink or grow with the bar.
        if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
            terminalPanel.guardedPack();
        }
    }

    // ===== ConnectionListener =====

    @Override
    public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
        // UI work is queued on the EDT. Reconnecting and disconnected states set their own titles;
        // a full-session title is set only when entering full session from another state.
        log.info("Connection state: " + oldState + " -> " + newState);

        SwingUtilities.invokeLater(() -> {
            syncConnectionMenuItems();
            statusBar.updateStatus();
            terminalPanel.repaint();

            if (newState == ConnectionState.RECONNECTING) {
                setTitle("j3270 — " + lastHost + ":" + lastPort + " [Reconnecting...]");

            } else if (newState == ConnectionState.NOT_CONNECTED) {
                setTitle("j3270 — Java TN3270 Terminal Emulator");

                // Refresh mode menu items
                syncModeMenuItems();
            } else if (newState.isFullSession() && !oldState.isFullSession()) {
                // The client may already be cleared when this runs, giving no TLS suffix. The LU
                // suffix appears only when the telnet state machine reports a connected LU.
                String tlsSuffix = (client != null && client.getConfig().isUseTls())
                        ? (client.getConfig().isTlsVerifyCert() ? " [TLS]" : " [TLS/Unverified]")
                        : "";
                String luSuffix = "";
                if (client != null && client.getTelnetFSM() != null && client.getTelnetFSM().getConnectedLu() != null) {
                    luSuffix = " [" + client.getTelnetFSM().getConnectedLu() + "]";
                }
                setTitle("j3270 — " + lastHost + ":" + lastPort + tlsSuffix + luSuffix);

                // Re-layout when entering full session (host may have resized the screen)
                terminalPanel.revalidate();
                terminalPanel.repaint();
                terminalPanel.requestFocusInWindow();
            }
        });
    }

    @Override
    public void onConnectionError(String message) {
        // Only the status bar is refreshed on error; state changes arrive separately through
        // onConnectionStateChanged.
        log.warning("Connection error: " + message);
        SwingUtilities.invokeLater(statusBar::updateStatus);
    }

    @Override
    public void onTN3270ENegotiated(String deviceType, String luName) {
        log.info("TN3270E negotiated: type=" + deviceType + " name=" + luName);
        // The title becomes host:port with the LU name and no TLS marker; a later entry into full
        // session sets the full title again.
        SwingUtilities.invokeLater(() -> {
            if (luName != null) {
                setTitle("j3270 — " + lastHost + ":" + lastPort + " [" + luName + "]");
            }
            statusBar.updateStatus();
        });
    }

    // ===== ScreenUpdateListener =====

    @Override
    public void onScreenUpdated() {
        // Throttle EDT dispatches when data arrives faster than swing repaints
        if (screenUpdatePending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                screenUpdatePending.set(false);
                terminalPanel.onScreenUpdated();
                // The file transfer sees each refreshed screen before the keyboard check, so its
                // active flag is current.
                if (fileTransfer != null) {
                    fileTransfer.onScreenUpdated();
                }
                if (client != null) {
                    boolean ftActive = fileTransfer != null && fileTransfer.isTransferActive();
                    // When no transfer is active, every screen refresh unlocks the keyboard;
                    // during a transfer the lock is left to the transfer logic.
                    if (!ftActive) {
                        client.getInputProcessor().setKeyboardLocked(false);
                    }
                }
                terminalPanel.repaint();
                statusBar.updateStatus();
                syncModeMenuItems();
            });
        }
    }

    @Override
    public void onSoundAlarm() {
        // Host alarms beep at once through the toolkit; nothing else changes.
        Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void onScreenSizeChanged(int rows, int cols) {
        SwingUtilities.invokeLater(() -> {
            // The panel adopts the new geometry first, then is relaid out and repainted, and the
            // status bar shows the new size.
            terminalPanel.onScreenSizeChanged(rows, cols);
            terminalPanel.revalidate();
            terminalPanel.repaint();
            statusBar.updateStatus();
        });
    }

    @Override
    public void onCursorMoved(int row, int col) {
        SwingUtilities.invokeLater(() -> {
            // Cursor moves only repaint; the row and column are not used here because the panel
            // and status bar read them from the client.
            terminalPanel.repaint();
            statusBar.updateStatus();
        });
    }

    @Override
    public void onKeyboardUnlocked() {
        // Unlock only refreshes the status bar, which shows the keyboard state.
        SwingUtilities.invokeLater(statusBar::updateStatus);
    }

    // ===== Dialogs =====

    private void showKeyMappings() {
        // Fixed help text, not derived from the accelerators in buildMenuBar or the panel's key
        // handling; changing a binding there needs a matching edit here.
        String mappings = "Key Mappings:\n\n" +
                "Enter          — Send Enter (AID)\n" +
                "F1-F12         — PF1-PF12\n" +
                "Shift+F1-F12   — PF13-PF24\n" +
                "Alt+1/2/3      — PA1/PA2/PA3\n" +
                "Tab            — Tab to next field\n" +
                "Shift+Tab      — Back-tab\n" +
                "Arrow keys     — Cursor movement\n" +
                "Home           — Cursor to home\n" +
                "End            — Erase to end of field\n" +
                "Delete         — Delete character\n" +
                "Backspace      — Backspace\n" +
                "Insert / Help / Alt+I — Toggle insert mode\n" +
                "Escape / Alt+R — Reset\n" +
                "PageUp/Down    — PF7/PF8\n" +
                "Alt+C / Alt+K  — Clear\n" +
                "Alt+E          — Erase Input\n" +
                "Alt+A          — Attention\n" +
                "Alt+S          — System Request\n" +
                "Alt+Q          — Cursor Select\n" +
                "Alt+L          — Toggle Light Pen\n" +
                "Alt+T          — File Transfer\n" +
                "Alt+Shift+R    — Crosshair Ruler\n" +
                "Alt+B          — Toggle Status Bar\n" +
                "Alt+=/-/0      — Font size +/-/reset\n" +
                "Cmd/Ctrl+C / Ctrl+Ins  — Copy\n" +
                "Cmd/Ctrl+V / Shift+Ins — Paste\n" +
                "Cmd/Ctrl+A     — Select All\n" +
                "Cmd/Ctrl+F     — Find on Screen\n" +
                "Cmd/Ctrl+G / F3— Find Next\n" +
                "Cmd/Ctrl+D     — Disconnect\n" +
                "Cmd/Ctrl+Q     — Quit";
        // A monospaced font keeps the two-column layout aligned; the area is read-only and scrolls
        // inside a fixed 380 by 430 pane.
        JTextArea ta = new JTextArea(mappings);
        ta.setEditable(false);
        ta.setFont(haus.nightmare.j3270.ui.ThemeManager.getMonospacedUiFont());
        haus.nightmare.j3270.ui.ThemeManager.styleTextArea(ta);
        JScrollPane sp = new JScrollPane(ta);
        haus.nightmare.j3270.ui.ThemeManager.styleScrollPane(sp);
        sp.setPreferredSize(new Dimension(380, 430));
        JOptionPane.showMessageDialog(this, sp, "Key Mappings", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showMnemonicHelp() {
        // Fixed reference for the bracketed keystroke tokens the script dialog accepts, ending
        // with a sample script.
        String doc = "IBM Host On-Demand ECL Mnemonic Tokens:\n\n" +
                "[enter]        — Send Enter key\n" +
                "[tab]          — Tab to next field\n" +
                "[backtab]      — Back-tab to previous field\n" +
                "[clear]        — Clear screen\n" +
                "[reset]        — Reset keyboard lock\n" +
                "[eraseeof]     — Erase to End-of-Field\n" +
                "[eraseinput]   — Erase all unprotected fields\n" +
                "[newline]      — Advance to next line\n" +
                "[dup]          — Insert Duplicate order (0x1C)\n" +
                "[fm]           — Insert Field Mark order (0x1E)\n" +
                "[attn]         — Send Attention signal\n" +
                "[sysreq]       — System Request\n" +
                "[cursel]       — Cursor Select\n" +
                "[pf1] - [pf24] — PF1 through PF24 keys\n" +
                "[pa1] - [pa3]  — PA1 through PA3 keys\n" +
                "[up]/[down]    — Cursor up / down\n" +
                "[left]/[right] — Cursor left / right\n" +
                "[home]         — Cursor to home\n\n" +
                "Example Script:\n" +
                "LOGON APPLID(TSO)[enter]USER[tab]PASSWORD[enter][pf3]";
        JTextArea ta = new JTextArea(doc);
        ta.setEditable(false);
        ta.setFont(haus.nightmare.j3270.ui.ThemeManager.getMonospacedUiFont());
        haus.nightmare.j3270.ui.ThemeManager.styleTextArea(ta);
        JScrollPane sp = new JScrollPane(ta);
        haus.nightmare.j3270.ui.ThemeManager.styleScrollPane(sp);
        sp.setPreferredSize(new Dimension(440, 430));
        JOptionPane.showMessageDialog(this, sp, "Mnemonic Keystroke Reference", JOptionPane.INFORMATION_MESSAGE);
    }

    public static String getAboutText() {
        // Static so it can be used without a window; both version strings come from the app's and
        // the library's Version classes.
        return "j3270 v" + Version.getVersion() + " — Java TN3270 Terminal Emulator\n" +
                "lib3270j v" + haus.nightmare.lib3270j.Version.getVersion() + "\n\n" +
                "A pure Java reimplementation of x3270 & IBM Host On-Demand ECL.\n\n" +
                "Features:\n" +
                "• TN3270 & TN3270E (RFC 2355, SSCP-LU, NVT)\n" +
                "• Models 2-5 & Dynamic Geometry\n" +
                "• IBM 3287/3286 Printer Session Emulation (SCS & LU3)\n" +
                "• IND$FILE CUT & DFT File Transfer + Host Catalog Query\n" +
                "• GDDM/GOCA Vector Graphics & Programmed Symbols\n" +
                "• 40+ Pluggable EBCDIC Codepages & DBCS Support\n" +
                "• ECL Presentation Space Search, Inspector & Scripting";
    }

    private void showAbout() {
        String about = getAboutText();
        // The default icon, when present, is scaled to 64 by 64 for the dialog; without one the
        // standard information icon is used.
        java.awt.Image icon = haus.nightmare.j3270.ui.AppIcon.getDefaultIcon();
        if (icon != null) {
            Icon scaled = new ImageIcon(icon.getScaledInstance(64, 64, Image.SCALE_SMOOTH));
            JOptionPane.showMessageDialog(this, about, "About j3270",
                    JOptionPane.INFORMATION_MESSAGE, scaled);
        } else {
            JOptionPane.showMessageDialog(this, about, "About j3270",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Configures logging based on the debug command-line flag.
     * 
     * <p>
     * <b>debug=false (default):</b> ALL logging is OFF.
     * </p>
     * 
     * <p>
     * <b>debug=true:</b> Enables verbose JUL logging for both our packages and
     * lib3270j. Logs are output at All level to the console and to a protocol
     * trace file <code>j3270.log</code>.
     * </p>
     */
    public static void configureLogging(boolean debug) {
        // The empty name gives the root logger, whose handlers receive records from every logger
        // that passes them up.
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");

        // Remove all existing handlers from root
        for (java.util.logging.Handler h : rootLogger.getHandlers()) {
            rootLogger.removeHandler(h);
            try {
                h.close();
            } catch (Exception ignored) {
            }
        }

        if (debug) {
            java.util.logging.Level loggingLevel = java.util.logging.Level.ALL;
            rootLogger.setLevel(loggingLevel);

            // Filter to log only haus.nightmare and org.pubvm packages
            final java.util.logging.Filter protocolLogFilter = record -> {
                String name = record.getLoggerName();
                return name != null && (name.startsWith("haus.nightmare") || name.startsWith("org.pubvm"));
            };

            java.util.logging.ConsoleHandler consoleHandler = new java.util.logging.ConsoleHandler();
            consoleHandler.setLevel(loggingLevel);
            consoleHandler.setFormatter(new java.util.logging.SimpleFormatter());
            consoleHandler.setFilter(protocolLogFilter);
            rootLogger.addHandler(consoleHandler);

            // Explicitly set package loggers levels to ALL
            PKG_LOG_ROOT.setLevel(loggingLevel);
            PKG_LOG_APP.setLevel(loggingLevel);
            PKG_LOG_LIB.setLevel(loggingLevel);

            // Add debug file handler
            try {
                // Writes j3270.log in the working directory, one file of at most 10 × 1024 × 1024
                // = 10485760 bytes, overwritten rather than appended on each start. publish
                // flushes after every record so the trace is complete even if the process dies.
                java.util.logging.FileHandler fileHandler = new java.util.logging.FileHandler("j3270.log", 10 * 1024 * 1024, 1, false) {
                    @Override
                    public synchronized void publish(java.util.logging.LogRecord record) {
                        super.publish(record);
                        flush();
                    }
                };
                fileHandler.setLevel(loggingLevel);
                fileHandler.setFormatter(new java.util.logging.SimpleFormatter());
                fileHandler.setFilter(protocolLogFilter);
                rootLogger.addHandler(fileHandler);
                log.info("Logging protocol trace to j3270.log (debug=" + debug + ", level=" + loggingLevel + ")");
            } catch (Exception e) {
                // A file that cannot be opened is reported on stderr; console logging set up above
                // stays active.
                System.err.println("Could not create j3270.log: " + e.getMessage());
            }
        } else {
            // Root and the listed package loggers are set to OFF, and any handlers attached
            // straight to those package loggers are removed and closed.
            rootLogger.setLevel(java.util.logging.Level.OFF);
            // Explicitly set package loggers to OFF to override any parent/inherited levels
            String[] pkgsToLog = { "haus.nightmare", "haus.nightmare.j3270", "haus.nightmare.lib3270j", "org.pubvm" };
            for (String pkg : pkgsToLog) {
                java.util.logging.Logger pkgLogger = java.util.logging.Logger.getLogger(pkg);
                pkgLogger.setLevel(java.util.logging.Level.OFF);
                for (java.util.logging.Handler h : pkgLogger.getHandlers()) {
                    pkgLogger.removeHandler(h);
                    try { h.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Parses a --proxy URL string and mutates the ConnectionConfig with parsed values.
     * Supported schemes: http://, https://, socks4://, socks4a://, socks5://, socks://
     * Supports embedded user:pass@host:port.
     */
    private static void applyProxyUrl(haus.nightmare.lib3270j.ConnectionConfig config, String proxyUrlStr) {
        // Null or blank input changes nothing; otherwise the trimmed URL is handed to
        // ConnectionConfig, which parses it and updates the config.
        if (config == null || proxyUrlStr == null || proxyUrlStr.trim().isEmpty()) return;
        config.applyProxyUrl(proxyUrlStr.trim());
    }

    private static void printHelp() {
        // Prints usage to stdout; the caller exits right after.
        System.out.println("j3270 " + Version.getVersion() + " (lib3270j " + haus.nightmare.lib3270j.Version.getVersion() + ")");
        System.out.println("Usage: java -jar j3270.jar [options] [host [port [model]]]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -v, --version           Print version information and exit");
        System.out.println("  -h, --help              Print this help message and exit");
        System.out.println("  -d, --debug             Enable verbose debug logging to j3270.log");
        System.out.println("  -s, --tls, --ssl        Enable TLS/SSL encryption");
        System.out.println("  -k, --insecure,");
        System.out.println("      --no-verify-cert    Disable TLS certificate verification");
        System.out.println("  -p, -P, --no-tn3270e    Disable TN3270E extended protocol negotiation");
        System.out.println("      --tn3270e           Enforce TN3270E negotiation");
        System.out.println("      --auto-sys-unlock   Auto unlock keyboard on host EOR");
        System.out.println("      --no-auto-sys-unlock Require explicit Host RESET/unlock");
        System.out.println("  -ht, --host-type <type> Host type: TSO, VM, CMS, CICS");
        System.out.println("  -g, --graphics <mode>   Graphics mode: NONE, VECTOR, PROGRAMMED_SYMBOLS, FULL");
        System.out.println("  -c, --config < file>     Load INI configuration file");
        System.out.println("      --proxy <url>       Proxy URL (e.g. socks5://host:1080, http://host:8080)");
        System.out.println("      --profile <name>    Connect using saved profile name or ID");
        System.out.println();
        System.out.println("Terminal Models: 2 (24x80), 3 (32x80), 4 (43x80, default), 5 (27x132), dynamic (0)");
    }

    public static void main(String[] args) {
        // Options are read first; -v and -h print and exit as soon as they are seen, even with
        // other arguments after them.
        boolean debug = false;
        boolean tls = false;
        boolean noVerifyCert = false;
        Boolean tn3270eOverride = null;
        Boolean autoSysUnlock = null;
        haus.nightmare.lib3270j.graphics.GraphicsMode cliGraphicsMode = null;
        String configFile = null;
        String proxyUrlArg = null;
        String profileName = null;
        String cliHostType = null;
        
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-v".equals(arg) || "--version".equals(arg)) {
                System.out.println("j3270 " + Version.getVersion() + " (lib3270j " + haus.nightmare.lib3270j.Version.getVersion() + ")");
                System.exit(0);
            } else if ("-h".equals(arg) || "--help".equals(arg)) {
                printHelp();
                System.exit(0);
            } else if ("-d".equals(arg) || "--debug".equals(arg)) {
                debug = true;
            } else if ("-s".equals(arg) || "--tls".equals(arg) || "--ssl".equals(arg)) {
                tls = true;
            } else if ("--no-verify-cert".equals(arg) || "--insecure".equals(arg) || "-k".equals(arg)) {
                noVerifyCert = true;
            } else if ("--no-tn3270e".equals(arg) || "--plain-tn3270".equals(arg) || "--plain".equals(arg) || "-P".equals(arg) || "-p".equals(arg) || "--non-e".equals(arg)) {
                tn3270eOverride = false;
            } else if ("--tn3270e".equals(arg)) {
                tn3270eOverride = true;
            } else if ("--auto-sys-unlock".equals(arg)) {
                autoSysUnlock = true;
            } else if ("--no-auto-sys-unlock".equals(arg)) {
                autoSysUnlock = false;
            } else if (arg.startsWith("--host-type=")) {
                // 12 is the length of "--host-type=", so the value is the text after the equals
                // sign, trimmed and upper-cased.
                cliHostType = arg.substring(12).trim().toUpperCase();
            } else if (("--host-type".equals(arg) || "-ht".equals(arg)) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                cliHostType = args[++i].trim().toUpperCase();
            } else if (arg.startsWith("--graphics=")) {
                // 11 is the length of "--graphics="; GraphicsMode.fromString parses what follows.
                cliGraphicsMode = haus.nightmare.lib3270j.graphics.GraphicsMode.fromString(arg.substring(11));
            } else if (("--graphics".equals(arg) || "-g".equals(arg)) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                cliGraphicsMode = haus.nightmare.lib3270j.graphics.GraphicsMode.fromString(args[++i]);
            } else if ("--no-graphics".equals(arg)) {
                cliGraphicsMode = haus.nightmare.lib3270j.graphics.GraphicsMode.NONE;
            } else if (("-c".equals(arg) || "--config".equals(arg)) && i + 1 < args.length) {
                configFile = args[++i];
            } else if (arg.startsWith("--proxy=") || arg.startsWith("-proxy=")) {
                proxyUrlArg = arg.substring(arg.indexOf('=') + 1).trim();
            } else if (("--proxy".equals(arg) || "-proxy".equals(arg)) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                proxyUrlArg = args[++i].trim();
            } else if (arg.startsWith("--profile=")) {
                profileName = arg.substring(arg.indexOf('=') + 1).trim();
            } else if ("--profile".equals(arg) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                profileName = args[++i].trim();
            } else if (arg.startsWith("-")) {
                // Unknown options are reported but do not stop startup; any argument not starting
                // with "-" is positional.
                System.err.println("Unknown option: " + arg);
            } else {
                positional.add(arg);
            }
        }
        
        // Logging is configured before the INI file loads, so debug output covers configuration
        // loading.
        configureLogging(debug);
        
        if (configFile != null) {
            try {
                // An INI file that fails to load ends the process with status 1 before any window
                // opens.
                Settings.loadFromIniFile(configFile);
            } catch (Exception e) {
                System.err.println("Failed to load config file: " + configFile);
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }
        
        // Apply system look and feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            log.fine("Could not set system look and feel");
        }
        // UIManager defaults for the saved theme are installed before any component is created, so
        // the first window uses them.
        ThemeManager.applyUIManagerDefaults(Settings.getJavaUiTheme());
        ThemeManager.setTheme(Settings.getJavaUiTheme());

        // macOS screen menu bar and application name
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", "j3270");

        // Final copies let the startup lambda below capture the parsed option values.
        final String finalProfileName = profileName;
        final String finalCliHostType = cliHostType;
        final boolean finalUseTls = tls;
        final boolean finalNoVerifyCert = noVerifyCert;
        final Boolean finalTn3270eOverride = tn3270eOverride;
        final Boolean finalAutoSysUnlock = autoSysUnlock;
        final haus.nightmare.lib3270j.graphics.GraphicsMode finalCliGraphicsMode = cliGraphicsMode;
        final String finalProxyUrlArg = proxyUrlArg;

        // The first window is created and shown on the EDT; its connection source is chosen in
        // order: profile, then host argument, then startup behavior.
        SwingUtilities.invokeLater(() -> {
            J3270App app = new J3270App();
            app.setVisible(true);

            // Handle --profile
            if (finalProfileName != null) {
                // A profile is looked up by name, then by id. Command-line flags override its
                // fields only when given; a missing profile is reported and startup falls through
                // to the other sources.
                SavedHost pf = HostStorage.findByName(finalProfileName);
                if (pf == null) {
                    // Try by ID
                    pf = HostStorage.findById(finalProfileName);
                }
                if (pf != null) {
                    ConnectionConfig profileConfig = pf.toConnectionConfig();
                    if (finalCliHostType != null) profileConfig.setHostType(finalCliHostType);
                    if (finalUseTls) profileConfig.setUseTls(true);
                    if (finalNoVerifyCert) profileConfig.setTlsVerifyCert(false);
                    if (finalTn3270eOverride != null) profileConfig.setTn3270eEnabled(finalTn3270eOverride);
                    if (finalAutoSysUnlock != null) profileConfig.setAutoSysUnlock(finalAutoSysUnlock);
                    if (finalCliGraphicsMode != null) profileConfig.setGraphicsMode(finalCliGraphicsMode);
                    if (finalProxyUrlArg != null) applyProxyUrl(profileConfig, finalProxyUrlArg);
                    app.connect(profileConfig);
                    return;
                } else {
                    System.err.println("Profile not found: " + finalProfileName);
                }
            }

            // Handle positional args (host port model)
            if (!positional.isEmpty()) {
                String hostArg = positional.get(0);
                // Without a port argument the port is 992 when TLS was requested and 23 otherwise;
                // a port argument that is not a number keeps that default.
                int port = finalUseTls ? 992 : 23;
                if (positional.size() >= 2) {
                    try {
                        port = Integer.parseInt(positional.get(1));
                    } catch (NumberFormatException e) {
                    }
                }
                // The model defaults to IBM_3279_4. "dynamic" or "0" selects the dynamic model,
                // and a number goes to TerminalModel.forModel; any failure keeps the default.
                TerminalModel model = TerminalModel.IBM_3279_4;
                if (positional.size() >= 3) {
                    String modelArg = positional.get(2).trim();
                    if (modelArg.equalsIgnoreCase("dynamic") || modelArg.equals("0")) {
                        model = TerminalModel.IBM_DYNAMIC;
                    } else {
                        try {
                            model = TerminalModel.forModel(Integer.parseInt(modelArg), true);
                        } catch (Exception ignored) {
                        }
                    }
                }
                ConnectionConfig config = ConnectionConfig.parseHostString(hostArg, port, model);
                if (finalUseTls) config.setUseTls(true);
                if (finalNoVerifyCert) config.setTlsVerifyCert(false);
                if (finalTn3270eOverride != null) config.setTn3270eEnabled(finalTn3270eOverride);
                // Unlike the profile path, options not given on the command line are filled from
                // Settings, so a bare host argument still uses the saved graphics mode, host type
                // and auto-unlock choice.
                if (finalAutoSysUnlock != null) config.setAutoSysUnlock(finalAutoSysUnlock);
                else config.setAutoSysUnlock(Settings.getAutoSysUnlock());
                // CLI graphics-mode wins; otherwise fall back to the persisted Settings value
                if (finalCliGraphicsMode != null) config.setGraphicsMode(finalCliGraphicsMode);
                else config.setGraphicsMode(Settings.getGraphicsMode());
                if (finalProxyUrlArg != null) applyProxyUrl(config, finalProxyUrlArg);
                if (finalCliHostType != null) config.setHostType(finalCliHostType);
                else config.setHostType(Settings.getDefaultHostType());
                app.connect(config);
                return;
            }

            // Auto-launch behavior based on settings
            Settings.StartupBehavior behavior = Settings.getStartupBehavior();
            switch (behavior) {
                case AUTO_CONNECT:
                    // Use the saved auto-connect profile first
                    SavedHost defaultProfile = HostStorage.getAutoConnectHost();
                    if (defaultProfile != null) {
                        ConnectionConfig profileConfig = defaultProfile.toConnectionConfig();
                        if (finalCliHostType != null) profileConfig.setHostType(finalCliHostType);
                        if (finalUseTls) profileConfig.setUseTls(true);
                        if (finalNoVerifyCert) profileConfig.setTlsVerifyCert(false);
                        if (finalTn3270eOverride != null) profileConfig.setTn3270eEnabled(finalTn3270eOverride);
                        if (finalAutoSysUnlock != null) profileConfig.setAutoSysUnlock(finalAutoSysUnlock);
                        if (finalCliGraphicsMode != null) profileConfig.setGraphicsMode(finalCliGraphicsMode);
                        if (finalProxyUrlArg != null) applyProxyUrl(profileConfig, finalProxyUrlArg);
                        app.connect(profileConfig);
                    } else {
                        // Fallback to flat settings
                        String autoHost = Settings.getAutoConnectHost();
                        int autoPort = Settings.getAutoConnectPort();
                        boolean autoTls = Settings.getAutoConnectTls();
                        boolean autoVerify = Settings.getAutoConnectVerifyCert();
                        boolean autoTn3270e = Settings.getAutoConnectTn3270e();

                        // Without a profile, the flat auto-connect settings are used with model
                        // IBM_3279_4. A blank saved host shows the connect dialog instead.
                        if (autoHost != null && !autoHost.isEmpty()) {
                            ConnectionConfig config = new ConnectionConfig(autoHost, autoPort, TerminalModel.IBM_3279_4,
                                    autoTls);
                            config.setTlsVerifyCert(autoVerify);
                            // A command-line TN3270E or auto-unlock choice overrides the saved
                            // auto-connect value; otherwise the saved value is used.
                            boolean tnE = (finalTn3270eOverride != null) ? finalTn3270eOverride : autoTn3270e;
                            config.setTn3270eEnabled(tnE);
                            config.setAutoReconnect(Settings.getAutoConnectAutoReconnect());
                            config.setReconnectMaxRetries(Settings.getAutoConnectReconnectMaxRetries());
                            boolean autoUnlock = (finalAutoSysUnlock != null) ? finalAutoSysUnlock
                                    : Settings.getAutoSysUnlock();
                            config.setAutoSysUnlock(autoUnlock);
                            // Graphics mode: CLI override wins; otherwise use persisted Settings
                            if (finalCliGraphicsMode != null) config.setGraphicsMode(finalCliGraphicsMode);
                            else config.setGraphicsMode(Settings.getGraphicsMode());
                            if (finalProxyUrlArg != null) applyProxyUrl(config, finalProxyUrlArg);
                            if (finalCliHostType != null) config.setHostType(finalCliHostType);
                                else config.setHostType(Settings.getDefaultHostType());
                            app.connect(config);
                        } else {
                            // Queued so the dialog opens after this startup task returns and the
                            // new window is already on screen.
                            SwingUtilities.invokeLater(app::showConnectDialog);
                        }
                    }
                    break;

                case SHOW_CONNECT:
                    // Show connection dialog immediately
                    SwingUtilities.invokeLater(app::showConnectDialog);
                    break;

                // Any other startup behavior leaves the new window open with no session.
                default:
                    // Leave the terminal window empty
                    break;
            }
        });
    }

    /**
     * Handler used to resolve the connect conflict dialog choice programmatically.
     */
    @FunctionalInterface
    public interface ConnectChoiceHandler {
        /**
         * Receives this window as parent and getConnectedTarget's description of the live session.
         * The returned choice is handled by showConnectDialog and connect like a dialog answer:
         * NEW_WINDOW, CANCEL, or anything else to replace the session.
         */
        haus.nightmare.j3270.ui.ConnectChoiceDialog.Choice askChoice(java.awt.Window parent, String currentTarget);
    }
}
