/*
 * Builds a modal preferences dialog that shows the values currently held in Settings, lets the
 * user edit them across four tabs, and writes them back when Apply or OK is pressed. Most controls
 * are seeded from a Settings getter while their tab is built. Colours and key bindings are instead
 * edited in working copies (an array and two maps) that reach Settings only inside applySettings.
 * applySettings writes every value, updates saved-host auto-connect flags through HostStorage, and
 * then asks the owning J3270App window, terminal panel and status bar to pick up the new values.
 * refreshFromSettings runs the reverse path after an INI import, and the import/export helpers
 * move configuration and saved connections between INI files and those stores.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.storage.HostStorage;
import haus.nightmare.j3270.storage.SavedHost;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

/**
 * SettingsDialog
 * Preferences window (Settings) for configuring visual behaviors,
 * cursor shapes, typing flags, custom keybindings, colors,
 * startup behaviors, and document/entry mode configuration.
 */
@SuppressWarnings("unchecked")
public class SettingsDialog extends JDialog {
    /**
     * Owning application window. applySettings and refreshFromSettings use it to re-theme the main
     * frame, reload the terminal panel and update the live client's reconnect flag, and each of
     * those uses sits behind a null check.
     */
    private final J3270App parentApp;
    
    // Controls
    private JComboBox<UITheme> uiThemeBox;
    private JComboBox<String> uiFontBox;
    private JSpinner uiFontSizeSpinner;
    private JComboBox<String> fontBox;
    private JSpinner fontSizeSpinner;
    private JComboBox<String> cursorStyleBox;
    private JCheckBox crosshairRulerCheck;
    private JComboBox<GraphicsMode> graphicsModeBox;
    private JCheckBox insertOffOnAidCheck;
    private JCheckBox numericFieldLockCheck;
    private JCheckBox autoSkipCheck;
    private JCheckBox inputMaskCheck;
    private JTextField inputMaskCharField;
    private JCheckBox blockSelectCheck;
    private JCheckBox blockPasteCheck;
    private JCheckBox enablePasteFromExcelCheck;
    private JCheckBox pasteStopAtProtectedCheck;
    private JCheckBox pasteWordBreakCheck;
    private JCheckBox trimRectSizingHandlesCheck;
    private JCheckBox trimRectRemainAfterEditCheck;
    private JCheckBox hotspotsEnabledCheck;
    private JCheckBox hotspotsUrlCheck;
    private JCheckBox hotspotsPfCheck;
    private JCheckBox hotspotsMenuCheck;
    private JCheckBox mouseWheelEnabledCheck;
    private JTextField mouseWheelUpField;
    private JTextField mouseWheelDownField;
    private JComboBox<Settings.StartupBehavior> startupBehaviorBox;
    private JPanel autoConnectPanel;
    private JComboBox<SavedHost> savedHostBox;
    private JCheckBox autoReconnectCheck;
    private JSpinner dynamicRowsSpinner;
    private JSpinner dynamicColsSpinner;
    private JCheckBox docModeCheck;
    private JCheckBox wordWrapCheck;
    private JSpinner startColSpinner;
    private JSpinner endColSpinner;
    private JCheckBox bellCheck;
    private JSpinner bellColSpinner;
    private JTextField tabStopsField;
    private JCheckBox fourColorOverrideCheck;

    /**
     * Working copy of the 16 host colours, indexed the same way as
     * TerminalPanel.DEFAULT_HOST_COLORS. Swatch clicks and Restore Defaults change only this
     * array. applySettings writes all 16 entries to Settings and refreshFromSettings reloads them,
     * so edits made here are lost if the dialog is cancelled.
     */
    private final Color[] tempHostColors = new Color[16];
    /**
     * Working copy of the monochrome and background colours, keyed by the five names NORMAL,
     * INTENSIFY, PROTECTED, PROTECTED_HIGH and BACKGROUND from createColorsPanel. applySettings
     * writes every entry present in the map.
     */
    private final Map<String, Color> tempMonoColors = new HashMap<>();
    /**
     * Pending key bindings by action name. Each value is either a comma-plus-space list of key
     * strokes, such as "F5, ctrl R", or the word UNBOUND. populateKeymapModel clears and refills
     * this map from Settings, so running it discards edits that were not applied. applySettings
     * writes every entry, including any imported from a .kmp file that have no table row.
     */
    private final Map<String, String> tempKeyBindings = new HashMap<>();

    /**
     * Table model behind the keymap tab: column 0 holds the action name and column 1 the shown
     * binding. Each button edit writes to both this model and tempKeyBindings so the two stay in
     * step.
     */
    private DefaultTableModel keymapModel;
    private JButton btnImport;
    private JButton btnExport;
    private JButton btnImportConnections;
    private JButton btnExportConnections;

    // Colors swatch panels for display
    private final JPanel[] hostColorSwatches = new JPanel[16];
    /**
     * Swatches are kept so that Restore Defaults and refreshFromSettings can repaint them after
     * changing the working colours. Both callers skip null slots.
     */
    private final Map<String, JPanel> monoColorSwatches = new HashMap<>();

    /**
     * Modal dialog owned by the application frame. initComponents builds every tab immediately and
     * reads Settings while doing so. If a stored number lies outside its spinner's range,
     * construction fails, because SpinnerNumberModel rejects an initial value outside min..max
     * with IllegalArgumentException.
     */
    public SettingsDialog(J3270App parent) {
        super(parent, "Settings", true);
        this.parentApp = parent;
        AppIcon.applyTo(this);
        initComponents();
        setSize(680, 650);
        setLocationRelativeTo(parent);
    }

    /**
     * Assembles the four tabs and the three stacked button rows beneath them. OK closes the dialog
     * only when applySettings returns true, so a failed apply leaves it open with the error shown.
     * Apply writes without closing. Cancel just disposes, dropping every unapplied edit, including
     * the working colour and key maps.
     */
    private void initComponents() {
        JTabbedPane tabs = new JTabbedPane();
        ThemeManager.styleTabbedPane(tabs);

        // 1. APPEARANCE TAB (UI / Display / Font / Graphics / Crosshair Ruler / Color Palette)
        tabs.addTab("Appearance", createAppearancePanel());

        // 2. BEHAVIOR TAB (General, Keymap)
        tabs.addTab("Behavior", createBehaviorPanel());

        // 3. CONNECTION TAB (Startup Actions / Auto Connect)
        tabs.addTab("Connection", createConnectionPanel());

        // 4. ENTRY ASSIST TAB (Document Mode Support)
        tabs.addTab("Entry Assist", createEntryAssistPanel());

        // Main action panel at the bottom
        btnImport = new JButton("Import Config...");
        ThemeManager.styleButton(btnImport, ThemeManager.ButtonVariant.DEFAULT);

        btnExport = new JButton("Export Config...");
        ThemeManager.styleButton(btnExport, ThemeManager.ButtonVariant.DEFAULT);

        btnImportConnections = new JButton("Import Connections...");
        ThemeManager.styleButton(btnImportConnections, ThemeManager.ButtonVariant.DEFAULT);

        btnExportConnections = new JButton("Export Connections...");
        ThemeManager.styleButton(btnExportConnections, ThemeManager.ButtonVariant.DEFAULT);

        JButton btnApply = new JButton("Apply");
        ThemeManager.styleButton(btnApply, ThemeManager.ButtonVariant.DEFAULT);

        JButton btnCancel = new JButton("Cancel");
        ThemeManager.styleButton(btnCancel, ThemeManager.ButtonVariant.CANCEL);

        JButton btnOk = new JButton("OK");
        ThemeManager.styleButton(btnOk, ThemeManager.ButtonVariant.PRIMARY);

        btnImport.addActionListener(e -> importConfig());
        btnExport.addActionListener(e -> exportConfig());
        btnImportConnections.addActionListener(e -> importConnections());
        btnExportConnections.addActionListener(e -> exportConnections());

        btnOk.addActionListener(e -> {
            if (applySettings()) {
                dispose();
            }
        });

        btnApply.addActionListener(e -> applySettings());
        btnCancel.addActionListener(e -> dispose());

        // Three rows in one column: config transfer, connection transfer, then Apply/Cancel/OK.
        // Each row is right-aligned by its own FlowLayout, and the rows are non-opaque so the
        // outer panel's background shows through.
        JPanel pnlButtons = new JPanel(new GridLayout(3, 1, 0, 4));
        pnlButtons.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));

        JPanel pnlConfigTransfers = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
        pnlConfigTransfers.setOpaque(false);
        pnlConfigTransfers.add(btnImport);
        pnlConfigTransfers.add(btnExport);

        JPanel pnlConnectionTransfers = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
        pnlConnectionTransfers.setOpaque(false);
        pnlConnectionTransfers.add(btnImportConnections);
        pnlConnectionTransfers.add(btnExportConnections);

        JPanel pnlActionButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
        pnlActionButtons.setOpaque(false);
        pnlActionButtons.add(btnApply);
        pnlActionButtons.add(btnCancel);
        pnlActionButtons.add(btnOk);

        pnlButtons.add(pnlConfigTransfers);
        pnlButtons.add(pnlConnectionTransfers);
        pnlButtons.add(pnlActionButtons);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // Apply the current theme to the dialog
        ThemeManager.applyThemeToWindow(this);
    }

    private void applyDarkTheme(java.awt.Component c) {
        ThemeManager.applyTheme(c);
    }

    // =====================================================================
    // APPEARANCE TAB
    // =====================================================================
    private JPanel createAppearancePanel() {
        // Wraps two sub-tabs, display/font and colours. Building the colours sub-tab also fills
        // tempHostColors and tempMonoColors as a side effect.
        JPanel p = new JPanel(new BorderLayout());

        JTabbedPane subTabs = new JTabbedPane();
        ThemeManager.styleTabbedPane(subTabs);
        subTabs.addTab("Display & Font", createDisplayFontPanel());
        subTabs.addTab("Colors", createColorsPanel());

        p.add(subTabs, BorderLayout.CENTER);
        return p;
    }

    // =====================================================================

    private JPanel createDisplayFontPanel() {
        // Builds the display and font form on a two-column GridBagLayout, with the label in column
        // 0 and the control in column 1. One constraints object is reused row after row, so fill
        // and gridwidth are reset explicitly on each row. Leaving one out would carry the previous
        // row's value forward into the next.
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 10, 8, 10);
        gbc.anchor = GridBagConstraints.WEST;

        // Load available system font families
        String[] systemFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        // Java UI Theme
        gbc.gridx = 0; gbc.gridy = 0;
        JLabel lblTheme = new JLabel("Java UI Theme:");
        p.add(lblTheme, gbc);
        uiThemeBox = new JComboBox<>(UITheme.values());
        uiThemeBox.setSelectedItem(Settings.getJavaUiTheme());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(uiThemeBox, gbc);
        
        // UI Font Family
        gbc.gridx = 0; gbc.gridy = 1; gbc.fill = GridBagConstraints.NONE;
        JLabel lblUiFontFamily = new JLabel("UI Font Family:");
        p.add(lblUiFontFamily, gbc);

        // The UI font list starts from the system family names. Entries the combo must offer are
        // then inserted at the front even when the platform does not report them.
        String[] uiFonts = systemFonts;
        List<String> uiFontList = new ArrayList<>();

        boolean hasSansSerif = false;
        boolean hasDialog = false;
        String currentUiFamily = Settings.getUiFontFamily();

        for (String f : systemFonts) {
            if ("SansSerif".equalsIgnoreCase(f)) hasSansSerif = true;
            if ("Dialog".equalsIgnoreCase(f)) hasDialog = true;
            uiFontList.add(f);
        }

        // Order matters here: SansSerif goes in first at index 0, which guarantees the list holds
        // at least one element before Dialog is inserted at index 1. With an empty system list the
        // result is [SansSerif, Dialog]. With [Arial, Courier] and neither present, it becomes
        // [SansSerif, Dialog, Arial, Courier].
        if (!hasSansSerif) {
            uiFontList.add(0, "SansSerif");
        }
        if (!hasDialog) {
            uiFontList.add(1, "Dialog");
        }

        // If no list entry matches the stored family case-insensitively, the stored family is
        // added at the top so the current choice can still be shown and saved again. A null or
        // blank stored family is never added.
        boolean hasCurrentUiFamily = false;
        for (String f : uiFontList) {
            if (f.equalsIgnoreCase(currentUiFamily)) {
                hasCurrentUiFamily = true;
                break;
            }
        }
        if (!hasCurrentUiFamily && currentUiFamily != null && !currentUiFamily.trim().isEmpty()) {
            uiFontList.add(0, currentUiFamily);
        }

        uiFonts = uiFontList.toArray(new String[0]);

        // The selection comes from a case-insensitive scan rather than setSelectedItem, so a
        // stored "sansserif" still selects the "SansSerif" entry. When nothing matches, the combo
        // keeps its default selection, the first item.
        uiFontBox = new JComboBox<>(uiFonts);
        for (int i = 0; i < uiFontBox.getItemCount(); i++) {
            if (uiFontBox.getItemAt(i).equalsIgnoreCase(currentUiFamily)) {
                uiFontBox.setSelectedIndex(i);
                break;
            }
        }
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(uiFontBox, gbc);

        // UI Font Size
        gbc.gridx = 0; gbc.gridy = 2; gbc.fill = GridBagConstraints.NONE;
        JLabel lblUiFontSize = new JLabel("UI Font Size:");
        p.add(lblUiFontSize, gbc);
        // UI font size runs from 8 to 48 in steps of 1. The stored size must lie in that range or
        // the model constructor throws.
        SpinnerNumberModel sizeModelUi = new SpinnerNumberModel(Settings.getUiFontSize(), 8, 48, 1);
        uiFontSizeSpinner = new JSpinner(sizeModelUi);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(uiFontSizeSpinner, gbc);

        // Font
        gbc.gridx = 0; gbc.gridy = 3; gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Terminal Font:"), gbc);
        
        // Ensure Monospaced and the configured family appear even if missing from getAvailableFontFamilyNames().
        List<String> termFonts = new ArrayList<>();
        // Same patching as the UI list, except Monospaced is the only guaranteed entry. The stored
        // terminal family goes to index 0 when no entry matches it.
        boolean hasMonospaced = false;
        String currentFamily = Settings.getFontFamily();

        for (String f : systemFonts) {
            if ("Monospaced".equalsIgnoreCase(f)) {
                hasMonospaced = true;
            }
            termFonts.add(f);
        }

        if (!hasMonospaced) {
            termFonts.add(0, "Monospaced");
        }

        boolean hasCurrentFamily = false;
        for (String f : termFonts) {
            if (f.equalsIgnoreCase(currentFamily)) {
                hasCurrentFamily = true;
                break;
            }
        }
        if (!hasCurrentFamily && currentFamily != null && !currentFamily.trim().isEmpty()) {
            termFonts.add(0, currentFamily);
        }

        fontBox = new JComboBox<>(termFonts.toArray(new String[0]));
        for (int i = 0; i < fontBox.getItemCount(); i++) {
            if (fontBox.getItemAt(i).equalsIgnoreCase(currentFamily)) {
                fontBox.setSelectedIndex(i);
                break;
            }
        }
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(fontBox, gbc);

        gbc.gridx = 0; gbc.gridy = 4; gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Terminal Font Size:"), gbc);
        // Terminal font size runs from 8 to 72, a wider range than the UI font size.
        SpinnerNumberModel sizeModel = new SpinnerNumberModel(Settings.getFontSize(), 8, 72, 1);
        fontSizeSpinner = new JSpinner(sizeModel);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(fontSizeSpinner, gbc);

        // Cursor style
        gbc.gridx = 0; gbc.gridy = 5; gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Cursor Style:"), gbc);
        // Only BLOCK and UNDERLINE are offered. The combo is not editable, so setSelectedItem with
        // any other stored string leaves BLOCK selected, and Apply would then save BLOCK.
        cursorStyleBox = new JComboBox<>(new String[]{"BLOCK", "UNDERLINE"});
        cursorStyleBox.setSelectedItem(Settings.getCursorStyle());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(cursorStyleBox, gbc);

        // Crosshair ruler
        gbc.gridx = 0; gbc.gridy = 6; gbc.gridwidth = 2;
        // This row spans both columns; the next row sets gridwidth back to 1.
        crosshairRulerCheck = new JCheckBox("Enable Crosshair Ruler", Settings.getCrosshairRuler());
        ThemeManager.styleCheckBox(crosshairRulerCheck);
        p.add(crosshairRulerCheck, gbc);

        // Graphics Mode
        gbc.gridx = 0; gbc.gridy = 7; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Graphics Mode:"), gbc);
        graphicsModeBox = new JComboBox<>(GraphicsMode.values());
        graphicsModeBox.setSelectedItem(Settings.getGraphicsMode());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(graphicsModeBox, gbc);

        // A glue cell with weighty 1.0 absorbs all extra vertical space, so the rows above stay
        // packed at the top instead of being centred.
        gbc.gridy = 8; gbc.gridwidth = 2; gbc.weighty = 1.0;
        p.add(Box.createGlue(), gbc);

        return p;
    }

    /**
     * The General sub-tab is wrapped in a scroll pane because its three titled groups can be
     * taller than the dialog. Keymap is added as a separate sub-tab.
     */
    private JPanel createBehaviorPanel() {
        JPanel p = new JPanel(new BorderLayout());

        JTabbedPane subTabs = new JTabbedPane();
        ThemeManager.styleTabbedPane(subTabs);
        JPanel generalPanel = createGeneralBehaviorPanel();
        JScrollPane generalScroll = new JScrollPane(generalPanel);
        ThemeManager.styleScrollPane(generalScroll);
        generalScroll.setBorder(BorderFactory.createEmptyBorder());
        // The viewport takes the panel's background colour, so no contrasting strip shows below
        // the panel when the panel is shorter than the visible area.
        if (generalScroll.getViewport() != null) {
            generalScroll.getViewport().setBackground(generalPanel.getBackground());
        }
        // Wheel steps of 16 pixels match ScrollablePanel's unit increment. The horizontal bar is
        // switched off because ScrollablePanel follows the viewport width and so never needs one.
        generalScroll.getVerticalScrollBar().setUnitIncrement(16);
        generalScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        subTabs.addTab("General", generalScroll);
        subTabs.addTab("Keymap", createKeymapPanel());

        p.add(subTabs, BorderLayout.CENTER);
        return p;
    }

    // =====================================================================
    // GENERAL BEHAVIOR SUB-SUBTAB

    private JPanel createGeneralBehaviorPanel() {
        // Use a scrollable container for complex preferences
        ScrollablePanel p = new ScrollablePanel();
        // Stacks three titled groups vertically in a ScrollablePanel. The panel follows the
        // viewport width, so the long checkbox labels stay within view, while its height grows and
        // scrolls. Each group has its own GridBagConstraints with weightx 1.0 and horizontal fill,
        // so its rows stretch to the group width.
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // -------------------------------------------------------------
        // 1. Typing & Operational Modes
        // -------------------------------------------------------------
        JPanel pnlTyping = new JPanel(new GridBagLayout());
        // A Y_AXIS BoxLayout positions children by their alignmentX, so every group uses
        // LEFT_ALIGNMENT. Mixing alignments would offset the groups from one another.
        pnlTyping.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlTyping.setBorder(BorderFactory.createTitledBorder("Typing & Operational Modes"));
        GridBagConstraints gbcTyping = new GridBagConstraints();
        gbcTyping.insets = new Insets(4, 6, 4, 6);
        gbcTyping.anchor = GridBagConstraints.WEST;
        gbcTyping.fill = GridBagConstraints.HORIZONTAL;
        gbcTyping.gridx = 0;
        gbcTyping.weightx = 1.0;

        insertOffOnAidCheck = new JCheckBox("Reset Insert mode on AID key (Enter, PF, PA, Clear)", Settings.getInsertOffOnAid());
        ThemeManager.styleCheckBox(insertOffOnAidCheck);
        gbcTyping.gridy = 0;
        pnlTyping.add(insertOffOnAidCheck, gbcTyping);

        numericFieldLockCheck = new JCheckBox("Lock keyboard on non-numeric input in numeric fields (-NUMERIC)", Settings.getNumericFieldLock());
        ThemeManager.styleCheckBox(numericFieldLockCheck);
        gbcTyping.gridy = 1;
        pnlTyping.add(numericFieldLockCheck, gbcTyping);

        autoSkipCheck = new JCheckBox("Auto-Skip to next unprotected field when field is filled", Settings.getAutoSkipEnabled());
        ThemeManager.styleCheckBox(autoSkipCheck);
        gbcTyping.gridy = 2;
        pnlTyping.add(autoSkipCheck, gbcTyping);

        gbcTyping.gridy = 3;
        JPanel pnlInputMask = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pnlInputMask.setOpaque(false);
        inputMaskCheck = new JCheckBox("Enable Input Mask (Password Masking)", Settings.getInputMask());
        ThemeManager.styleCheckBox(inputMaskCheck);
        pnlInputMask.add(inputMaskCheck);

        JLabel lblMask = new JLabel("Mask Character:");
        inputMaskCharField = new JTextField(Settings.getInputMaskChar(), 2);
        ThemeManager.styleTextField(inputMaskCharField);
        // The mask field and its label start enabled only when masking is on. The listener below
        // keeps them in step after that, but it fires only on user clicks, not for this initial
        // state, which is why the state is set here directly.
        inputMaskCharField.setEnabled(inputMaskCheck.isSelected());
        lblMask.setEnabled(inputMaskCheck.isSelected());

        inputMaskCheck.addActionListener(e -> {
            boolean en = inputMaskCheck.isSelected();
            inputMaskCharField.setEnabled(en);
            lblMask.setEnabled(en);
        });

        pnlInputMask.add(lblMask);
        pnlInputMask.add(inputMaskCharField);
        pnlTyping.add(pnlInputMask, gbcTyping);

        p.add(pnlTyping);
        p.add(Box.createVerticalStrut(10));

        // -------------------------------------------------------------
        // 2. Selection & Clipboard Operations
        // -------------------------------------------------------------
        JPanel pnlSelection = new JPanel(new GridBagLayout());
        pnlSelection.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlSelection.setBorder(BorderFactory.createTitledBorder("Selection & Clipboard"));
        GridBagConstraints gbcSel = new GridBagConstraints();
        gbcSel.insets = new Insets(4, 6, 4, 6);
        gbcSel.anchor = GridBagConstraints.WEST;
        gbcSel.fill = GridBagConstraints.HORIZONTAL;
        gbcSel.gridx = 0;
        gbcSel.weightx = 1.0;

        blockSelectCheck = new JCheckBox("Block selection mode (rectangular select)", Settings.getBlockSelectMode());
        ThemeManager.styleCheckBox(blockSelectCheck);
        gbcSel.gridy = 0;
        pnlSelection.add(blockSelectCheck, gbcSel);

        blockPasteCheck = new JCheckBox("Block paste", Settings.getBlockPaste());
        ThemeManager.styleCheckBox(blockPasteCheck);
        gbcSel.gridy = 1;
        pnlSelection.add(blockPasteCheck, gbcSel);

        enablePasteFromExcelCheck = new JCheckBox("Enable Excel / Tabular Paste (advance with tabs & newlines)", Settings.getEnablePasteFromExcel());
        ThemeManager.styleCheckBox(enablePasteFromExcelCheck);
        gbcSel.gridy = 2;
        pnlSelection.add(enablePasteFromExcelCheck, gbcSel);

        pasteStopAtProtectedCheck = new JCheckBox("Stop Paste at Protected Boundary", Settings.getPasteStopAtProtectedLine());
        ThemeManager.styleCheckBox(pasteStopAtProtectedCheck);
        gbcSel.gridy = 3;
        pnlSelection.add(pasteStopAtProtectedCheck, gbcSel);

        pasteWordBreakCheck = new JCheckBox("Paste without splitting words across fields", Settings.getPasteWordBreak());
        ThemeManager.styleCheckBox(pasteWordBreakCheck);
        gbcSel.gridy = 4;
        pnlSelection.add(pasteWordBreakCheck, gbcSel);

        trimRectSizingHandlesCheck = new JCheckBox("Trim rectangle sizing handles", Settings.getTrimRectSizingHandles());
        ThemeManager.styleCheckBox(trimRectSizingHandlesCheck);
        gbcSel.gridy = 5;
        pnlSelection.add(trimRectSizingHandlesCheck, gbcSel);

        trimRectRemainAfterEditCheck = new JCheckBox("Trim rectangle remains after cut/copy/paste", Settings.getTrimRectRemainAfterEdit());
        ThemeManager.styleCheckBox(trimRectRemainAfterEditCheck);
        gbcSel.gridy = 6;
        pnlSelection.add(trimRectRemainAfterEditCheck, gbcSel);

        p.add(pnlSelection);
        p.add(Box.createVerticalStrut(10));

        // -------------------------------------------------------------
        // 3. Hotspots & Mouse Wheel Navigation
        // -------------------------------------------------------------
        JPanel pnlHover = new JPanel(new GridBagLayout());
        pnlHover.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlHover.setBorder(BorderFactory.createTitledBorder("Hotspots & Mouse Wheel Navigation"));
        GridBagConstraints gbcHover = new GridBagConstraints();
        gbcHover.insets = new Insets(3, 6, 3, 6);
        gbcHover.anchor = GridBagConstraints.WEST;
        gbcHover.fill = GridBagConstraints.HORIZONTAL;
        gbcHover.gridx = 0;
        gbcHover.weightx = 1.0;

        hotspotsEnabledCheck = new JCheckBox("Enable Interactive Hotspots (links, function keys, choices)", Settings.getHotspotsEnabled());
        ThemeManager.styleCheckBox(hotspotsEnabledCheck);
        gbcHover.gridy = 0;
        pnlHover.add(hotspotsEnabledCheck, gbcHover);

        hotspotsUrlCheck = new JCheckBox("Auto-detect URLs (http://, https://, ftp://, www)", Settings.getHotspotsUrlEnabled());
        ThemeManager.styleCheckBox(hotspotsUrlCheck);
        // Sub-options are indented by a 24-pixel left inset. The constraints are changed in place,
        // so each later row keeps this inset until the mouse wheel row replaces it.
        gbcHover.gridy = 1; gbcHover.insets = new Insets(2, 24, 2, 6);
        pnlHover.add(hotspotsUrlCheck, gbcHover);

        hotspotsPfCheck = new JCheckBox("Auto-detect Function keys (PF1..PF24, F1..F24, PA1..PA3, [ENTER])", Settings.getHotspotsPfEnabled());
        ThemeManager.styleCheckBox(hotspotsPfCheck);
        gbcHover.gridy = 2;
        pnlHover.add(hotspotsPfCheck, gbcHover);

        hotspotsMenuCheck = new JCheckBox("Auto-detect Menu choices (ISPF, \"1.\", \"===> 3\")", Settings.getHotspotsMenuChoicesEnabled());
        ThemeManager.styleCheckBox(hotspotsMenuCheck);
        gbcHover.gridy = 3;
        pnlHover.add(hotspotsMenuCheck, gbcHover);

        // The three detector checkboxes are enabled only while the master hotspot switch is on.
        // Their own checked states are kept, so turning the master back on restores the earlier
        // choices. The lines after the listener apply the initial state, because the listener does
        // not run at construction.
        hotspotsEnabledCheck.addActionListener(e -> {
            boolean en = hotspotsEnabledCheck.isSelected();
            hotspotsUrlCheck.setEnabled(en);
            hotspotsPfCheck.setEnabled(en);
            hotspotsMenuCheck.setEnabled(en);
        });
        boolean initialEn = hotspotsEnabledCheck.isSelected();
        hotspotsUrlCheck.setEnabled(initialEn);
        hotspotsPfCheck.setEnabled(initialEn);
        hotspotsMenuCheck.setEnabled(initialEn);

        mouseWheelEnabledCheck = new JCheckBox("Enable Mouse Wheel Navigation (scroll up/down)", Settings.getMouseWheelEnabled());
        ThemeManager.styleCheckBox(mouseWheelEnabledCheck);
        gbcHover.gridy = 4; gbcHover.insets = new Insets(6, 6, 3, 6);
        pnlHover.add(mouseWheelEnabledCheck, gbcHover);

        JPanel pnlWheelDirs = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pnlWheelDirs.setOpaque(false);
        JLabel lblWheelUp = new JLabel("Wheel Up:");
        mouseWheelUpField = new JTextField(Settings.getMouseWheelUpKey(), 6);
        ThemeManager.styleTextField(mouseWheelUpField);
        JLabel lblWheelDown = new JLabel("Wheel Down:");
        mouseWheelDownField = new JTextField(Settings.getMouseWheelDownKey(), 6);
        ThemeManager.styleTextField(mouseWheelDownField);

        pnlWheelDirs.add(lblWheelUp);
        pnlWheelDirs.add(mouseWheelUpField);
        pnlWheelDirs.add(Box.createHorizontalStrut(12));
        pnlWheelDirs.add(lblWheelDown);
        pnlWheelDirs.add(mouseWheelDownField);

        mouseWheelEnabledCheck.addActionListener(e -> {
            boolean en = mouseWheelEnabledCheck.isSelected();
            lblWheelUp.setEnabled(en);
            mouseWheelUpField.setEnabled(en);
            lblWheelDown.setEnabled(en);
            mouseWheelDownField.setEnabled(en);
        });
        // The same initial sync applies to the wheel fields. The up and down fields take free
        // text, which applySettings saves after trimming.
        boolean initWREn = mouseWheelEnabledCheck.isSelected();
        lblWheelUp.setEnabled(initWREn);
        mouseWheelUpField.setEnabled(initWREn);
        lblWheelDown.setEnabled(initWREn);
        mouseWheelDownField.setEnabled(initWREn);

        // The wheel field row goes back to the 24-pixel indent used for sub-options.
        gbcHover.gridy = 5; gbcHover.insets = new Insets(2, 24, 2, 6);
        pnlHover.add(pnlWheelDirs, gbcHover);

        p.add(pnlHover);
        p.add(Box.createVerticalGlue());

        return p;
    }

    // =====================================================================
    // CONNECTION TAB
    // =====================================================================
    private JPanel createConnectionPanel() {
        // Connection tab: the startup action with its conditional host picker and reconnect flag,
        // then the default dynamic screen size. The host picker sub-panel is visible only while
        // AUTO_CONNECT is selected.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel pnlStartup = new JPanel(new GridBagLayout());
        pnlStartup.setBorder(BorderFactory.createTitledBorder("Startup & Auto-Connect"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.WEST;

        // Row 0: Action dropdown
        gbc.gridx = 0; gbc.gridy = 0; gbc.fill = GridBagConstraints.NONE;
        pnlStartup.add(new JLabel("Startup Action:"), gbc);
        startupBehaviorBox = new JComboBox<>(Settings.StartupBehavior.values());
        startupBehaviorBox.setSelectedItem(Settings.getStartupBehavior());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        pnlStartup.add(startupBehaviorBox, gbc);

        // Row 1: Sub-panel with host selector (only visible when action is AUTO_CONNECT)
        autoConnectPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbcSub = new GridBagConstraints();
        gbcSub.insets = new Insets(5, 5, 5, 5);
        gbcSub.anchor = GridBagConstraints.WEST;
        
        JLabel lblHost = new JLabel("Saved Connection:");
        gbcSub.gridx = 0; gbcSub.gridy = 0;
        autoConnectPanel.add(lblHost, gbcSub);
        
        savedHostBox = new JComboBox<>();
        // Shows a SavedHost as "name (host:port)" when its name is not blank, and as "host:port"
        // otherwise. For example, name "Prod", host h1 and port 23 display as "Prod (h1:23)". The
        // null entry that refreshSavedHostsBox adds for an empty store displays as "(No saved
        // connections)".
        savedHostBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof SavedHost) {
                    SavedHost h = (SavedHost) value;
                    if (h.getName() != null && !h.getName().trim().isEmpty()) {
                        setText(h.getName() + " (" + h.getHost() + ":" + h.getPort() + ")");
                    } else {
                        setText(h.getHost() + ":" + h.getPort());
                    }
                } else if (value == null) {
                    setText("(No saved connections)");
                }
                return this;
            }
        });
        // Fills the combo from HostStorage now. Later refreshes, after a connections import or a
        // settings reload, reuse the same method.
        refreshSavedHostsBox();
        
        gbcSub.gridx = 1; gbcSub.fill = GridBagConstraints.HORIZONTAL;
        autoConnectPanel.add(savedHostBox, gbcSub);

        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        pnlStartup.add(autoConnectPanel, gbc);

        // The listener handles later choices. The next line sets the initial visibility from the
        // stored behavior, because the selection made earlier happened before the listener was
        // attached.
        startupBehaviorBox.addActionListener(e -> {
            autoConnectPanel.setVisible(startupBehaviorBox.getSelectedItem() == Settings.StartupBehavior.AUTO_CONNECT);
        });
        autoConnectPanel.setVisible(Settings.getStartupBehavior() == Settings.StartupBehavior.AUTO_CONNECT);

        // Row 2: Reconnect checkbox
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2;
        autoReconnectCheck = new JCheckBox("Auto-Reconnect on Disconnect", Settings.getAutoConnectAutoReconnect());
        ThemeManager.styleCheckBox(autoReconnectCheck);
        pnlStartup.add(autoReconnectCheck, gbc);

        p.add(pnlStartup);
        p.add(Box.createVerticalStrut(10));

        // Dynamic Screen Dimensions Panel
        JPanel pnlDynDims = new JPanel(new GridBagLayout());
        pnlDynDims.setBorder(BorderFactory.createTitledBorder("Screen Geometry"));
        GridBagConstraints gbcDim = new GridBagConstraints();
        gbcDim.insets = new Insets(6, 6, 6, 6);
        gbcDim.anchor = GridBagConstraints.WEST;
        gbcDim.gridx = 0; gbcDim.gridy = 0;
        pnlDynDims.add(new JLabel("Default Dynamic Screen:"), gbcDim);
        
        JPanel pnlSizes = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlSizes.setOpaque(false);
        pnlSizes.add(new JLabel("Rows:"));
        // Dynamic screen rows are limited to 24..255 and columns to 80..255. Stored values outside
        // those ranges make the spinner constructor throw.
        dynamicRowsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicRows(), 24, 255, 1));
        ThemeManager.styleSpinner(dynamicRowsSpinner);
        pnlSizes.add(dynamicRowsSpinner);
        
        pnlSizes.add(new JLabel("Cols:"));
        dynamicColsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicCols(), 80, 255, 1));
        ThemeManager.styleSpinner(dynamicColsSpinner);
        pnlSizes.add(dynamicColsSpinner);
        
        gbcDim.gridx = 1;
        pnlDynDims.add(pnlSizes, gbcDim);
        
        p.add(pnlDynDims);
        p.add(Box.createVerticalGlue());

        return p;
    }

    /**
     * Rebuilds the saved-host combo from HostStorage. The selection is chosen in this order: the
     * host whose id equals the current auto-connect host's id, otherwise the first saved host,
     * otherwise a single null placeholder with the combo disabled. Ids are compared with
     * Objects.equals, so two null ids count as equal, and if several hosts share the id, the last
     * one wins. The early return covers calls made before the combo exists.
     */
    private void refreshSavedHostsBox() {
        if (savedHostBox == null) return;
        savedHostBox.removeAllItems();
        List<SavedHost> saved = HostStorage.getSavedHosts();
        SavedHost preferred = HostStorage.getAutoConnectHost();
        SavedHost selectedObj = null;
        
        for (SavedHost h : saved) {
            savedHostBox.addItem(h);
            if (preferred != null && Objects.equals(h.getId(), preferred.getId())) {
                selectedObj = h;
            }
        }
        
        if (selectedObj != null) {
            savedHostBox.setSelectedItem(selectedObj);
            savedHostBox.setEnabled(true);
        } else if (!saved.isEmpty()) {
            savedHostBox.setSelectedIndex(0);
            savedHostBox.setEnabled(true);
        } else {
            // The null item keeps the combo non-empty so the renderer can show its placeholder
            // text. applySettings ignores it because it is not a SavedHost.
            savedHostBox.addItem(null);
            savedHostBox.setEnabled(false);
        }
    }

    // =====================================================================
    // ENTRY ASSIST TAB
    // =====================================================================
    private JPanel createEntryAssistPanel() {
        // Entry assist tab. The margins and bell column use 1..80 spinners. The tab stops field is
        // free text that applySettings saves after trimming; its comma-separated format is
        // described in the tooltip.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel pnlDoc = new JPanel(new GridBagLayout());
        pnlDoc.setBorder(BorderFactory.createTitledBorder("Entry Assist (Document Mode)"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        gbc.anchor = GridBagConstraints.WEST;

        docModeCheck = new JCheckBox("Enable Document Mode (DOC)", Settings.getEntryAssistDocMode());
        ThemeManager.styleCheckBox(docModeCheck);
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        pnlDoc.add(docModeCheck, gbc);

        wordWrapCheck = new JCheckBox("Enable Word Wrap (V)", Settings.getEntryAssistWordWrap());
        ThemeManager.styleCheckBox(wordWrapCheck);
        gbc.gridy = 1;
        pnlDoc.add(wordWrapCheck, gbc);

        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1;
        pnlDoc.add(new JLabel("Margins:"), gbc);

        JPanel pnlMargins = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnlMargins.setOpaque(false);
        pnlMargins.add(new JLabel("Left:"));
        // Each margin accepts 1..80 on its own and is saved exactly as chosen.
        startColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistStartCol(), 1, 80, 1));
        ThemeManager.styleSpinner(startColSpinner);
        pnlMargins.add(startColSpinner);
        pnlMargins.add(new JLabel("Right:"));
        endColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistEndCol(), 1, 80, 1));
        ThemeManager.styleSpinner(endColSpinner);
        pnlMargins.add(endColSpinner);

        gbc.gridx = 1;
        pnlDoc.add(pnlMargins, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        bellCheck = new JCheckBox("Audible EOL Bell at Col:", Settings.getEntryAssistBell());
        ThemeManager.styleCheckBox(bellCheck);
        pnlDoc.add(bellCheck, gbc);

        bellColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistBellCol(), 1, 80, 1));
        ThemeManager.styleSpinner(bellColSpinner);
        gbc.gridx = 1;
        pnlDoc.add(bellColSpinner, gbc);

        gbc.gridx = 0; gbc.gridy = 4;
        pnlDoc.add(new JLabel("Tab Stops:"), gbc);
        tabStopsField = new JTextField(Settings.getEntryAssistTabStops(), 20);
        ThemeManager.styleTextField(tabStopsField);
        tabStopsField.setToolTipText("Comma-separated column numbers (1-80, e.g. 1,9,17,25,33,41,49,57,65,73)");
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        pnlDoc.add(tabStopsField, gbc);

        p.add(pnlDoc);
        p.add(Box.createVerticalGlue());
        return p;
    }

    // =====================================================================
    // COLORS PANEL
    // =====================================================================
    private JPanel createColorsPanel() {
        // Colours tab: 16 host colour swatches in a 2x8 grid, five monochrome/background swatches
        // in a 2x3 grid (so one cell stays empty), and the four-colour override flag with a
        // Restore Defaults button beneath. Building the tab fills tempHostColors and
        // tempMonoColors from Settings, falling back to the TerminalPanel defaults.
        JPanel p = new JPanel(new BorderLayout());

        // Create Host Colors (3270 Colors 0-15)
        JPanel pnlHost = new JPanel(new GridLayout(2, 8, 5, 5));
        pnlHost.setBorder(BorderFactory.createTitledBorder("Host Colors"));
        // Each host colour index 0..15 reads its stored override, with the matching default as
        // fallback, into the working array and paints its swatch.
        for (int i = 0; i < 16; i++) {
            Color c = Settings.getColorOverride(i, TerminalPanel.DEFAULT_HOST_COLORS[i]);
            tempHostColors[i] = c;

            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(c);
            swatch.setPreferredSize(new Dimension(30, 30));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            hostColorSwatches[i] = swatch;

            // idx is a final copy of the loop counter so the click handler can capture it. A click
            // opens the colour chooser seeded with the working colour. Cancelling the chooser
            // returns null, which leaves both the array and the swatch unchanged.
            final int idx = i;
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Color selected = JColorChooser.showDialog(p, "Select Color " + idx, tempHostColors[idx]);
                    if (selected != null) {
                        tempHostColors[idx] = selected;
                        swatch.setBackground(selected);
                    }
                }
            });
            pnlHost.add(swatch);
        }

        // Create Monochrome / Background Colors
        JPanel pnlMono = new JPanel(new GridLayout(2, 3, 5, 5));
        pnlMono.setBorder(BorderFactory.createTitledBorder("Monochrome / BG Colors"));
        // keys and defaults are parallel arrays: keys[i] is stored with defaults[i] as its
        // fallback. For example, index 4 pairs BACKGROUND with DEFAULT_BG_COLOR.
        // refreshFromSettings repeats the same pairs, so both copies must stay in the same order.
        String[] keys = {"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"};
        Color[] defaults = {
            TerminalPanel.DEFAULT_MONO_NORMAL,
            TerminalPanel.DEFAULT_MONO_INTENSIFY,
            TerminalPanel.DEFAULT_MONO_PROTECTED,
            TerminalPanel.DEFAULT_MONO_PROTECTED_HIGH,
            TerminalPanel.DEFAULT_BG_COLOR
        };

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Color c = Settings.getMonoColorOverride(key, defaults[i]);
            tempMonoColors.put(key, c);

            JPanel colPanel = new JPanel(new BorderLayout());
            JLabel lbl = new JLabel(key, SwingConstants.CENTER);
            colPanel.add(lbl, BorderLayout.NORTH);

            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(c);
            swatch.setPreferredSize(new Dimension(40, 40));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            monoColorSwatches.put(key, swatch);

            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Color selected = JColorChooser.showDialog(p, "Select " + key, tempMonoColors.get(key));
                    if (selected != null) {
                        tempMonoColors.put(key, selected);
                        swatch.setBackground(selected);
                    }
                }
            });

            colPanel.add(swatch, BorderLayout.CENTER);
            pnlMono.add(colPanel);
        }

        // --- Combined Bottom Panel: Options & Reset Button ---
        JPanel pnlBottom = new JPanel();
        pnlBottom.setLayout(new BoxLayout(pnlBottom, BoxLayout.Y_AXIS));
        pnlBottom.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        fourColorOverrideCheck = new JCheckBox("Base 4 Override Mode (3279)", Settings.getFourColorOverride());
        fourColorOverrideCheck.setToolTipText("Base 4-Color Override mode (3279 green/white/red/turquoise)");
        ThemeManager.styleCheckBox(fourColorOverrideCheck);
        fourColorOverrideCheck.setAlignmentX(LEFT_ALIGNMENT);
        pnlBottom.add(fourColorOverrideCheck);

        pnlBottom.add(Box.createVerticalStrut(4));

        JPanel pnlButtonWrapper = new JPanel(new BorderLayout());
        pnlButtonWrapper.setOpaque(false);
        pnlButtonWrapper.setAlignmentX(LEFT_ALIGNMENT);

        JButton btnReset = new JButton("Restore Defaults");
        ThemeManager.styleButton(btnReset, ThemeManager.ButtonVariant.DEFAULT);
        // Restore Defaults changes only the working colours and their swatches, as its message
        // says; nothing reaches Settings until Apply or OK. The four-colour override checkbox is
        // left as it is.
        btnReset.addActionListener(e -> {
            for (int i = 0; i < 16; i++) {
                tempHostColors[i] = TerminalPanel.DEFAULT_HOST_COLORS[i];
                if (hostColorSwatches[i] != null) hostColorSwatches[i].setBackground(tempHostColors[i]);
            }
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i];
                tempMonoColors.put(k, defaults[i]);
                JPanel swatch = monoColorSwatches.get(k);
                if (swatch != null) swatch.setBackground(defaults[i]);
            }
            JOptionPane.showMessageDialog(p, "Colors reset. Click Apply to save.");
        });

        pnlButtonWrapper.add(btnReset, BorderLayout.EAST);
        pnlBottom.add(pnlButtonWrapper);

        p.add(pnlHost, BorderLayout.NORTH);
        p.add(pnlMono, BorderLayout.CENTER);
        p.add(pnlBottom, BorderLayout.SOUTH);

        return p;
    }

    // =====================================================================
    // KEYMAP SUB-SUBTAB
    // =====================================================================
    private void populateKeymapModel() {
        // Refills the keymap table and tempKeyBindings from Settings in a fixed order of 54 rows:
        // 27 named actions, then PF1..PF24, then PA1..PA3. It returns early if the model does not
        // exist yet. Because the working map is cleared first, any unapplied replace, add, remove
        // or import is dropped whenever this runs.
        if (keymapModel == null) return;
        keymapModel.setRowCount(0);
        tempKeyBindings.clear();

        String[] actions = {
            "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT", "HOME", "END",
            "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE",
            "CLEAR", "STATUS_BAR", "ERASE_INPUT", "NEWLINE", "DUP", "FIELD_MARK",
            "ATTN", "SYSREQ", "CURSEL", "COPY", "PASTE", "SELECTALL"
        };

        // For named actions, the fallback comes from getDefaultBinding, which passes them on to
        // Settings.getDefaultBinding.
        for (String action : actions) {
            String binding = Settings.getKeyBinding(action, getDefaultBinding(action));
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        // PF1..PF12 fall back to F1..F12, and PF13..PF24 fall back to shift F1..shift F12; for
        // example, PF15 gives "shift F3". getDefaultBinding computes the same values, so Reset All
        // agrees with this first load.
        for (int i = 1; i <= 24; i++) {
            String def = (i <= 12) ? "F" + i : "shift F" + (i - 12);
            String action = "PF" + i;
            String binding = Settings.getKeyBinding(action, def);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        // PA1..PA3 fall back to "alt 1" through "alt 3".
        for (int i = 1; i <= 3; i++) {
            String action = "PA" + i;
            String binding = Settings.getKeyBinding(action, "alt " + i);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }
    }

    /**
     * Keymap sub-tab: a table of actions and bindings, plus buttons that edit the selected row
     * through a key-capture dialog. Every edit writes both tempKeyBindings and column 1 of the
     * model, keeping the two in step until applySettings saves the map.
     */
    private JPanel createKeymapPanel() {
        JPanel p = new JPanel(new BorderLayout());
        // No cell is ever editable, so double-clicking a row does nothing; changes come only from
        // the buttons below.
        keymapModel = new DefaultTableModel(new Object[]{"Action", "Key Binding"}, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        populateKeymapModel();

        JTable table = new JTable(keymapModel);
        ThemeManager.styleTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        // Two rows of four: one flowing row of the seven buttons is wider than the dialog, and
        // FlowLayout in the south slot does not wrap, so Import/Export .kmp were cut off.
        JPanel pnlBtns = new JPanel(new GridLayout(0, 4, 4, 4));

        // Shared key-capture helper: opens a small modal dialog, waits for a key press and passes
        // the key-stroke text to the callback. Because the dialog is modal, setVisible blocks
        // until the dialog is disposed or closed. Closing it without pressing a key means the
        // callback never runs and the binding stays as it was.
        java.util.function.BiConsumer<String, java.util.function.Consumer<String>> captureKey = (title, callback) -> {
            JDialog d = new JDialog(SettingsDialog.this, title, true);
            d.setSize(320, 100);
            d.setLocationRelativeTo(SettingsDialog.this);
            d.add(new JLabel("Press any key combination now...", SwingConstants.CENTER));
            ThemeManager.applyThemeToWindow(d);
            d.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent ev) {
                    int code = ev.getKeyCode();
                    // A bare Shift, Ctrl, Alt or Meta press is ignored, so a combination such as
                    // Ctrl+K is captured when K arrives with the modifier still held.
                    if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META) return;
                    KeyStroke ks = KeyStroke.getKeyStrokeForEvent(ev);
                    if (ks != null) {
                        // KeyStroke.toString produces text such as "ctrl pressed K". Removing
                        // "pressed " gives "ctrl K", the form used throughout the binding table.
                        callback.accept(ks.toString().replace("pressed ", ""));
                        d.dispose();
                    }
                }
            });
            d.setVisible(true);
        };

        JButton btnChange = new JButton("Replace Binding");
        ThemeManager.styleButton(btnChange, ThemeManager.ButtonVariant.DEFAULT);
        // Replace swaps the row's whole binding list for the single captured key. With no row
        // selected, the button does nothing.
        btnChange.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            // The action name and row index are captured before the capture dialog opens and
            // reused in the callback, which updates both stores.
            captureKey.accept("Press key for " + action, binding -> {
                tempKeyBindings.put(action, binding);
                keymapModel.setValueAt(binding, row, 1);
            });
        });
        pnlBtns.add(btnChange);

        JButton btnAdd = new JButton("Add Binding");
        ThemeManager.styleButton(btnAdd, ThemeManager.ButtonVariant.DEFAULT);
        btnAdd.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            captureKey.accept("Press additional key for " + action, newKey -> {
                String prev = tempKeyBindings.get(action);
                // An existing list is extended with ", " plus the new key; a null, empty or
                // UNBOUND value is replaced instead. For example, "F5" plus "ctrl R" gives "F5,
                // ctrl R", while UNBOUND plus "ctrl R" gives "ctrl R".
                String combined = (prev != null && !prev.isEmpty() && !"UNBOUND".equals(prev)) ? prev + ", " + newKey : newKey;
                tempKeyBindings.put(action, combined);
                keymapModel.setValueAt(combined, row, 1);
            });
        });
        pnlBtns.add(btnAdd);

        JButton btnRemoveLast = new JButton("Remove Last");
        ThemeManager.styleButton(btnRemoveLast, ThemeManager.ButtonVariant.DEFAULT);
        btnRemoveLast.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            String current = tempKeyBindings.get(action);
            if (current == null || "UNBOUND".equals(current)) return;
            // Drops the text after the last comma. In "F5, ctrl R" the comma is at index 2, which
            // leaves "F5". A single key has no comma (index -1) and becomes UNBOUND, as does a
            // value whose only comma is at index 0. Null and UNBOUND values are left alone by the
            // return just above.
            int idx = current.lastIndexOf(',');
            String updated = (idx > 0) ? current.substring(0, idx).trim() : "UNBOUND";
            tempKeyBindings.put(action, updated);
            keymapModel.setValueAt(updated, row, 1);
        });
        pnlBtns.add(btnRemoveLast);

        JButton btnUnbind = new JButton("Unbind All");
        ThemeManager.styleButton(btnUnbind, ThemeManager.ButtonVariant.DEFAULT);
        btnUnbind.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            // UNBOUND acts as the marker for "no keys": Add Binding replaces it rather than
            // appending to it, and Remove Last leaves it unchanged.
            tempKeyBindings.put(action, "UNBOUND");
            keymapModel.setValueAt("UNBOUND", row, 1);
        });
        pnlBtns.add(btnUnbind);

        JButton btnResetRow = new JButton("Reset All");
        ThemeManager.styleButton(btnResetRow, ThemeManager.ButtonVariant.DEFAULT);
        // Acts on every row and needs no selection: each row's action gets its getDefaultBinding
        // value in both the working map and the table.
        btnResetRow.addActionListener(e -> {
            for (int i = 0; i < keymapModel.getRowCount(); i++) {
                String action = (String) keymapModel.getValueAt(i, 0);
                String def = getDefaultBinding(action);
                tempKeyBindings.put(action, def);
                keymapModel.setValueAt(def, i, 1);
            }
        });
        pnlBtns.add(btnResetRow);

        JButton btnImportKmp = new JButton("Import .kmp...");
        ThemeManager.styleButton(btnImportKmp, ThemeManager.ButtonVariant.DEFAULT);
        btnImportKmp.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Import Keymap Profile");
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Keyboard Map Profile (*.kmp)", "kmp"));
            if (fc.showOpenDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                try {
                    // KeyBindings.parseKmp returns action-to-binding pairs. If parsing throws, the
                    // catch reports it before anything has changed. Each pair is stored in
                    // tempKeyBindings under the action as spelled in the file, while the matching
                    // table row is found case-insensitively.
                    Map<String, String> imported = KeyBindings.parseKmp(f);
                    int count = 0;
                    for (Map.Entry<String, String> entry : imported.entrySet()) {
                        String action = entry.getKey();
                        String binding = entry.getValue();
                        tempKeyBindings.put(action, binding);
                        // Update corresponding row in the table model
                        for (int i = 0; i < keymapModel.getRowCount(); i++) {
                            // count includes only pairs that matched a table row, so the success
                            // message can report fewer bindings than were read. Unmatched pairs
                            // still sit in tempKeyBindings and are written by applySettings.
                            if (action.equalsIgnoreCase((String) keymapModel.getValueAt(i, 0))) {
                                keymapModel.setValueAt(binding, i, 1);
                                count++;
                                break;
                            }
                        }
                    }
                    JOptionPane.showMessageDialog(SettingsDialog.this, "Successfully imported " + count + " key bindings from " + f.getName(), "Keymap Imported", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SettingsDialog.this, "Failed to import keymap: " + ex.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        pnlBtns.add(btnImportKmp);

        JButton btnExportKmp = new JButton("Export .kmp...");
        ThemeManager.styleButton(btnExportKmp, ThemeManager.ButtonVariant.DEFAULT);
        btnExportKmp.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Export Keymap Profile");
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Keyboard Map Profile (*.kmp)", "kmp"));
            fc.setSelectedFile(new File("User.kmp"));
            if (fc.showSaveDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                // A chosen name that does not end in .kmp (compared case-insensitively) gets the
                // suffix appended in the same directory. For example, "Work" becomes "Work.kmp",
                // while "Work.KMP" is kept as it is.
                if (!f.getName().toLowerCase().endsWith(".kmp")) {
                    f = new File(f.getParentFile(), f.getName() + ".kmp");
                }
                try {
                    // Exports the working map, so the file includes edits that have not yet been
                    // applied.
                    KeyBindings.exportKmp(f, tempKeyBindings);
                    JOptionPane.showMessageDialog(SettingsDialog.this, "Successfully exported key bindings to " + f.getName(), "Keymap Exported", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SettingsDialog.this, "Failed to export keymap: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        pnlBtns.add(btnExportKmp);

        p.add(new JScrollPane(table), BorderLayout.CENTER);
        p.add(pnlBtns, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Computes the default key for an action. PFn maps to Fn for n up to 12 and to shift F(n-12)
     * above that. PA1..PA3 map to alt 1..alt 3, and any other action goes to
     * Settings.getDefaultBinding. For example, PF24 gives "shift F12" and PA3 gives "alt 3".
     */
    private String getDefaultBinding(String action) {
        if (action.matches("PF[0-9]+")) {
            int num = Integer.parseInt(action.substring(2));
            return (num <= 12) ? "F" + num : "shift F" + (num - 12);
        }
        if (action.matches("PA[1-3]")) {
            return "alt " + action.substring(2);
        }
        return Settings.getDefaultBinding(action);
    }

    // =====================================================================
    // APPLY & IMPORT / EXPORT
    // =====================================================================
    private boolean applySettings() {
        // Writes every control's value to Settings, then pushes the result to the running
        // application. It returns true on success. If anything throws, it shows an error dialog
        // and returns false; values written before the exception stay in Settings and the later
        // ones are skipped. The null checks let any control that was never built be skipped.
        try {
            // The theme comes first: both the saved choice and ThemeManager's active theme are set
            // before the UI defaults are refreshed below.
            UITheme selectedTheme = (UITheme) uiThemeBox.getSelectedItem();
            if (selectedTheme != null) {
                Settings.setJavaUiTheme(selectedTheme);
                ThemeManager.setTheme(selectedTheme);
            }
            if (uiFontBox != null && uiFontBox.getSelectedItem() != null) {
                Settings.setUiFontFamily((String) uiFontBox.getSelectedItem());
            }
            if (uiFontSizeSpinner != null) {
                Settings.setUiFontSize((Integer) uiFontSizeSpinner.getValue());
            }
            // This call follows the writes of the theme and the UI font family and size, so any of
            // those it reads back from Settings are the values just chosen.
            ThemeManager.applyUIManagerDefaults(Settings.getJavaUiTheme());

            String selectedFont = (String) fontBox.getSelectedItem();
            if (selectedFont != null) {
                Settings.setFontFamily(selectedFont);
            }
            // Spinner models built from int arguments hold Integer values, so this cast and the
            // similar ones below succeed.
            Settings.setFontSize((Integer) fontSizeSpinner.getValue());

            if (graphicsModeBox.getSelectedItem() != null) {
                Settings.setGraphicsMode((GraphicsMode) graphicsModeBox.getSelectedItem());
            }
            if (cursorStyleBox != null && cursorStyleBox.getSelectedItem() != null) {
                Settings.setCursorStyle((String) cursorStyleBox.getSelectedItem());
            }
            if (crosshairRulerCheck != null) {
                Settings.setCrosshairRuler(crosshairRulerCheck.isSelected());
            }
            if (insertOffOnAidCheck != null) {
                Settings.setInsertOffOnAid(insertOffOnAidCheck.isSelected());
            }
            if (numericFieldLockCheck != null) {
                Settings.setNumericFieldLock(numericFieldLockCheck.isSelected());
            }
            if (autoSkipCheck != null) {
                Settings.setAutoSkipEnabled(autoSkipCheck.isSelected());
            }
            if (inputMaskCheck != null) {
                Settings.setInputMask(inputMaskCheck.isSelected());
            }
            if (inputMaskCharField != null) {
                // Only the first character left after trimming is kept, and an empty field saves
                // "*". For example, " #$" saves "#".
                String maskStr = inputMaskCharField.getText().trim();
                Settings.setInputMaskChar(maskStr.isEmpty() ? "*" : maskStr.substring(0, 1));
            }
            if (blockSelectCheck != null) {
                Settings.setBlockSelectMode(blockSelectCheck.isSelected());
            }
            if (blockPasteCheck != null) {
                Settings.setBlockPaste(blockPasteCheck.isSelected());
            }
            if (enablePasteFromExcelCheck != null) {
                Settings.setEnablePasteFromExcel(enablePasteFromExcelCheck.isSelected());
            }
            if (pasteStopAtProtectedCheck != null) {
                Settings.setPasteStopAtProtectedLine(pasteStopAtProtectedCheck.isSelected());
            }
            if (pasteWordBreakCheck != null) {
                Settings.setPasteWordBreak(pasteWordBreakCheck.isSelected());
            }
            if (trimRectSizingHandlesCheck != null) {
                Settings.setTrimRectSizingHandles(trimRectSizingHandlesCheck.isSelected());
            }
            if (trimRectRemainAfterEditCheck != null) {
                Settings.setTrimRectRemainAfterEdit(trimRectRemainAfterEditCheck.isSelected());
            }
            if (hotspotsEnabledCheck != null) {
                Settings.setHotspotsEnabled(hotspotsEnabledCheck.isSelected());
            }
            if (hotspotsUrlCheck != null) {
                Settings.setHotspotsUrlEnabled(hotspotsUrlCheck.isSelected());
            }
            if (hotspotsPfCheck != null) {
                Settings.setHotspotsPfEnabled(hotspotsPfCheck.isSelected());
            }
            if (hotspotsMenuCheck != null) {
                Settings.setHotspotsMenuChoicesEnabled(hotspotsMenuCheck.isSelected());
            }
            if (mouseWheelEnabledCheck != null) {
                Settings.setMouseWheelEnabled(mouseWheelEnabledCheck.isSelected());
            }
            if (mouseWheelUpField != null) {
                Settings.setMouseWheelUpKey(mouseWheelUpField.getText().trim());
            }
            if (mouseWheelDownField != null) {
                Settings.setMouseWheelDownKey(mouseWheelDownField.getText().trim());
            }
            if (startupBehaviorBox != null) {
                Settings.StartupBehavior b = (Settings.StartupBehavior) startupBehaviorBox.getSelectedItem();
                // A null selection leaves the stored behavior unchanged, yet it still reaches the
                // else branch below, which clears the auto-connect flags.
                if (b != null) Settings.setStartupBehavior(b);

                // Sync preferred connection settings if AUTO_CONNECT is chosen
                if (b == Settings.StartupBehavior.AUTO_CONNECT && savedHostBox != null) {
                    // Only a real SavedHost is synced; the null placeholder shown when no hosts
                    // exist leaves both stores as they were. The flags are set on a fresh list
                    // from HostStorage: hosts whose id equals the selected id get autoConnect
                    // true, every other host gets false, and the list is saved.
                    Object selectedObj = savedHostBox.getSelectedItem();
                    if (selectedObj instanceof SavedHost) {
                        SavedHost selected = (SavedHost) selectedObj;
                        
                        List<SavedHost> allHosts = HostStorage.getSavedHosts();
                        for (SavedHost h : allHosts) {
                            h.setAutoConnect(Objects.equals(h.getId(), selected.getId()));
                        }
                        HostStorage.saveAll(allHosts);
                        
                        // The chosen host's address, port, TLS options and TN3270E flag are also
                        // copied into the auto-connect settings, keeping them in step with the
                        // flagged host.
                        Settings.setAutoConnectHost(selected.getHost());
                        Settings.setAutoConnectPort(selected.getPort());
                        Settings.setAutoConnectTls(selected.isUseTls());
                        Settings.setAutoConnectVerifyCert(selected.isTlsVerifyCert());
                        Settings.setAutoConnectTn3270e(selected.isTn3270e());
                    }
                } else if (b != Settings.StartupBehavior.AUTO_CONNECT) {
                    // Clear auto-connect flags for all saved hosts
                    List<SavedHost> allHosts = HostStorage.getSavedHosts();
                    // Any other startup action clears every saved host's auto-connect flag. The
                    // store is saved only if at least one flag actually changed.
                    boolean changed = false;
                    for (SavedHost h : allHosts) {
                        if (h.isAutoConnect()) {
                            h.setAutoConnect(false);
                            changed = true;
                        }
                    }
                    if (changed) {
                        HostStorage.saveAll(allHosts);
                    }
                }
            }
            if (autoReconnectCheck != null) {
                boolean auto = autoReconnectCheck.isSelected();
                // The new reconnect flag is also pushed to the current client's config, when both
                // a client and its config exist.
                Settings.setAutoConnectAutoReconnect(auto);
                // Also update current terminal session config if active
                if (parentApp != null && parentApp.getClient() != null && parentApp.getClient().getConfig() != null) {
                    parentApp.getClient().getConfig().setAutoReconnect(auto);
                }
            }

            if (dynamicRowsSpinner != null && dynamicColsSpinner != null) {
                Settings.setDynamicRows((Integer) dynamicRowsSpinner.getValue());
                Settings.setDynamicCols((Integer) dynamicColsSpinner.getValue());
            }

            if (docModeCheck != null) {
                Settings.setEntryAssistDocMode(docModeCheck.isSelected());
                Settings.setEntryAssistWordWrap(wordWrapCheck.isSelected());
                Settings.setEntryAssistStartCol((Integer) startColSpinner.getValue());
                Settings.setEntryAssistEndCol((Integer) endColSpinner.getValue());
                Settings.setEntryAssistBell(bellCheck.isSelected());
                Settings.setEntryAssistBellCol((Integer) bellColSpinner.getValue());
                Settings.setEntryAssistTabStops(tabStopsField.getText().trim());
            }

            // Save Host Colors
            if (fourColorOverrideCheck != null) {
                Settings.setFourColorOverride(fourColorOverrideCheck.isSelected());
            }
            // All 16 host colours are written on every apply, including untouched ones, taken from
            // the working array.
            for (int i = 0; i < 16; i++) {
                Settings.setColorOverride(i, tempHostColors[i]);
            }

            // Save Monochrome Colors
            for (Map.Entry<String, Color> entry : tempMonoColors.entrySet()) {
                Settings.setMonoColorOverride(entry.getKey(), entry.getValue());
            }

            // Key Bindings
            for (Map.Entry<String, String> entry : tempKeyBindings.entrySet()) {
                // Every working binding is written, including entries added by a .kmp import that
                // have no table row.
                Settings.setKeyBinding(entry.getKey(), entry.getValue());
            }

            // With the values stored, the main window is re-themed, the terminal panel reloads its
            // settings, and the status bar re-applies the theme.
            if (parentApp != null) {
                ThemeManager.applyThemeToWindow(parentApp);
                if (parentApp.getTerminalPanel() != null) {
                    parentApp.getTerminalPanel().reloadSettings();
                    // The terminal panel is re-packed only when the frame is maximized in neither
                    // direction. A state with only MAXIMIZED_HORIZ set already makes the bitwise
                    // test non-zero, so the pack is skipped.
                    if ((parentApp.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) == 0) {
                        parentApp.getTerminalPanel().guardedPack();
                    }
                }
                // Update status bar label colors
                if (parentApp.getStatusBar() != null) {
                    parentApp.getStatusBar().applyTheme(Settings.getJavaUiTheme());
                }
            }
            ThemeManager.applyThemeToWindow(this);

            return true;
        } catch (Exception e) {
            // Any exception from the writes or the refresh lands here. Returning false stops OK
            // from closing the dialog.
            JOptionPane.showMessageDialog(this, "Failed to completely apply settings: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Reloads every control and working copy from Settings, the reverse of applySettings, then
     * re-applies the theme and settings to this dialog and to the main window. The INI import
     * paths call it. Calling setSelected on a checkbox does not fire its action listeners, so the
     * dependent enabled states are set here directly.
     */
    public void refreshFromSettings() {
        if (uiThemeBox != null) {
            uiThemeBox.setSelectedItem(Settings.getJavaUiTheme());
        }
        // The font combos are only re-selected, not rebuilt, so a family that is not already in
        // the list leaves the current selection in place.
        if (uiFontBox != null) {
            String family = Settings.getUiFontFamily();
            for (int i = 0; i < uiFontBox.getItemCount(); i++) {
                if (uiFontBox.getItemAt(i).equalsIgnoreCase(family)) {
                    uiFontBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (uiFontSizeSpinner != null) {
            uiFontSizeSpinner.setValue(Settings.getUiFontSize());
        }
        if (fontBox != null) {
            String currentFamily = Settings.getFontFamily();
            for (int i = 0; i < fontBox.getItemCount(); i++) {
                if (fontBox.getItemAt(i).equalsIgnoreCase(currentFamily)) {
                    fontBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (fontSizeSpinner != null) fontSizeSpinner.setValue(Settings.getFontSize());
        if (graphicsModeBox != null) graphicsModeBox.setSelectedItem(Settings.getGraphicsMode());
        if (cursorStyleBox != null) cursorStyleBox.setSelectedItem(Settings.getCursorStyle());
        if (crosshairRulerCheck != null) crosshairRulerCheck.setSelected(Settings.getCrosshairRuler());

        if (insertOffOnAidCheck != null) insertOffOnAidCheck.setSelected(Settings.getInsertOffOnAid());
        if (numericFieldLockCheck != null) numericFieldLockCheck.setSelected(Settings.getNumericFieldLock());
        if (autoSkipCheck != null) autoSkipCheck.setSelected(Settings.getAutoSkipEnabled());
        if (inputMaskCheck != null) inputMaskCheck.setSelected(Settings.getInputMask());
        // The mask field's enabled state follows the checkbox as it was just reloaded.
        if (inputMaskCharField != null) {
            inputMaskCharField.setText(Settings.getInputMaskChar());
            inputMaskCharField.setEnabled(inputMaskCheck != null && inputMaskCheck.isSelected());
        }
        if (blockSelectCheck != null) blockSelectCheck.setSelected(Settings.getBlockSelectMode());
        if (blockPasteCheck != null) blockPasteCheck.setSelected(Settings.getBlockPaste());
        if (enablePasteFromExcelCheck != null) enablePasteFromExcelCheck.setSelected(Settings.getEnablePasteFromExcel());
        if (pasteStopAtProtectedCheck != null) pasteStopAtProtectedCheck.setSelected(Settings.getPasteStopAtProtectedLine());
        if (pasteWordBreakCheck != null) pasteWordBreakCheck.setSelected(Settings.getPasteWordBreak());
        if (trimRectSizingHandlesCheck != null) trimRectSizingHandlesCheck.setSelected(Settings.getTrimRectSizingHandles());
        if (trimRectRemainAfterEditCheck != null) trimRectRemainAfterEditCheck.setSelected(Settings.getTrimRectRemainAfterEdit());

        // Each detector checkbox gets both its stored value and an enabled state tied to the
        // master hotspot flag.
        if (hotspotsEnabledCheck != null) {
            hotspotsEnabledCheck.setSelected(Settings.getHotspotsEnabled());
            boolean en = Settings.getHotspotsEnabled();
            if (hotspotsUrlCheck != null) {
                hotspotsUrlCheck.setSelected(Settings.getHotspotsUrlEnabled());
                hotspotsUrlCheck.setEnabled(en);
            }
            if (hotspotsPfCheck != null) {
                hotspotsPfCheck.setSelected(Settings.getHotspotsPfEnabled());
                hotspotsPfCheck.setEnabled(en);
            }
            if (hotspotsMenuCheck != null) {
                hotspotsMenuCheck.setSelected(Settings.getHotspotsMenuChoicesEnabled());
                hotspotsMenuCheck.setEnabled(en);
            }
        }

        if (mouseWheelEnabledCheck != null) {
            boolean en = Settings.getMouseWheelEnabled();
            mouseWheelEnabledCheck.setSelected(en);
            if (mouseWheelUpField != null) {
                mouseWheelUpField.setText(Settings.getMouseWheelUpKey());
                mouseWheelUpField.setEnabled(en);
            }
            if (mouseWheelDownField != null) {
                mouseWheelDownField.setText(Settings.getMouseWheelDownKey());
                mouseWheelDownField.setEnabled(en);
            }
        }
        // Host picker visibility is recomputed from the combo after selection, matching the
        // listener in createConnectionPanel.
        if (startupBehaviorBox != null) {
            startupBehaviorBox.setSelectedItem(Settings.getStartupBehavior());
            if (autoConnectPanel != null) {
                autoConnectPanel.setVisible(startupBehaviorBox.getSelectedItem() == Settings.StartupBehavior.AUTO_CONNECT);
            }
        }
        // Rebuilt here so the picker reflects the auto-connect host currently held in HostStorage.
        refreshSavedHostsBox();
        if (autoReconnectCheck != null) autoReconnectCheck.setSelected(Settings.getAutoConnectAutoReconnect());
        if (dynamicRowsSpinner != null) dynamicRowsSpinner.setValue(Settings.getDynamicRows());
        if (dynamicColsSpinner != null) dynamicColsSpinner.setValue(Settings.getDynamicCols());
        if (docModeCheck != null) docModeCheck.setSelected(Settings.getEntryAssistDocMode());
        if (wordWrapCheck != null) wordWrapCheck.setSelected(Settings.getEntryAssistWordWrap());
        if (startColSpinner != null) startColSpinner.setValue(Settings.getEntryAssistStartCol());
        if (endColSpinner != null) endColSpinner.setValue(Settings.getEntryAssistEndCol());
        if (bellCheck != null) bellCheck.setSelected(Settings.getEntryAssistBell());
        if (bellColSpinner != null) bellColSpinner.setValue(Settings.getEntryAssistBellCol());
        if (tabStopsField != null) tabStopsField.setText(Settings.getEntryAssistTabStops());

        if (fourColorOverrideCheck != null) fourColorOverrideCheck.setSelected(Settings.getFourColorOverride());

        // Colors
        for (int i = 0; i < 16; i++) {
            // Colours are reloaded with the same fallbacks createColorsPanel uses, and each swatch
            // that exists is repainted.
            Color c = Settings.getColorOverride(i, TerminalPanel.DEFAULT_HOST_COLORS[i]);
            tempHostColors[i] = c;
            if (hostColorSwatches[i] != null) hostColorSwatches[i].setBackground(c);
        }
        String[] keys = {"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"};
        Color[] defaults = {
            TerminalPanel.DEFAULT_MONO_NORMAL,
            TerminalPanel.DEFAULT_MONO_INTENSIFY,
            TerminalPanel.DEFAULT_MONO_PROTECTED,
            TerminalPanel.DEFAULT_MONO_PROTECTED_HIGH,
            TerminalPanel.DEFAULT_BG_COLOR
        };
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Color c = Settings.getMonoColorOverride(key, defaults[i]);
            tempMonoColors.put(key, c);
            JPanel swatch = monoColorSwatches.get(key);
            if (swatch != null) swatch.setBackground(c);
        }

        // Refilling the keymap replaces tempKeyBindings with the stored values, dropping unapplied
        // keymap edits.
        populateKeymapModel();

        // The theme is made active again before the windows are restyled. The live client's
        // reconnect flag is then reset from Settings, mirroring the end of applySettings.
        ThemeManager.setTheme(Settings.getJavaUiTheme());
        ThemeManager.applyThemeToWindow(this);

        if (parentApp != null) {
            ThemeManager.applyThemeToWindow(parentApp);
            if (parentApp.getTerminalPanel() != null) {
                parentApp.getTerminalPanel().reloadSettings();
                if ((parentApp.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) == 0) {
                    parentApp.getTerminalPanel().guardedPack();
                }
            }
            if (parentApp.getClient() != null && parentApp.getClient().getConfig() != null) {
                parentApp.getClient().getConfig().setAutoReconnect(Settings.getAutoConnectAutoReconnect());
            }
        }
    }

    /**
     * Loads an INI file into Settings and refreshes the dialog from it. A null or nonexistent file
     * throws FileNotFoundException before Settings is touched. Exceptions from
     * Settings.loadFromIniFile pass through to the caller.
     */
    public void importConfigFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("Config file not found: " + (file != null ? file.getAbsolutePath() : "null"));
        }
        Settings.loadFromIniFile(file.getAbsolutePath());
        refreshFromSettings();
    }

    /**
     * Import button handler: lets the user pick a file, with j3270.ini suggested in the chooser,
     * then reports either success or the exception message. Cancelling the chooser does nothing.
     */
    private void importConfig() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Import Configuration");
        fc.setSelectedFile(new File("j3270.ini"));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            try {
                importConfigFile(f);
                JOptionPane.showMessageDialog(this, "Configuration imported successfully from:\n" + f.getAbsolutePath(),
                        "Import Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Import failed: " + e.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Accessors that expose the transfer buttons and the host combo to code outside this class.
     */
    public JButton getBtnImport() { return btnImport; }
    public JButton getBtnExport() { return btnExport; }
    public JButton getBtnImportConnections() { return btnImportConnections; }
    public JButton getBtnExportConnections() { return btnExportConnections; }
    public JComboBox<SavedHost> getSavedHostBox() { return savedHostBox; }

    /**
     * Imports saved connections from an INI file into HostStorage, then rebuilds the host combo.
     * If the store now has an auto-connect host, that host's connection details are copied into
     * the auto-connect settings. The final refreshFromSettings reloads every control, which also
     * drops any unapplied edits in the dialog.
     */
    public void importConnectionsFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("Connections file not found: " + (file != null ? file.getAbsolutePath() : "null"));
        }
        HostStorage.importFromIniFile(file);
        refreshSavedHostsBox();
        
        // Update selected startup preferred host in settings
        SavedHost selected = HostStorage.getAutoConnectHost();
        if (selected != null) {
            Settings.setAutoConnectHost(selected.getHost());
            Settings.setAutoConnectPort(selected.getPort());
            Settings.setAutoConnectTls(selected.isUseTls());
            Settings.setAutoConnectVerifyCert(selected.isTlsVerifyCert());
            Settings.setAutoConnectTn3270e(selected.isTn3270e());
        }
        
        refreshFromSettings();
    }

    /**
     * Writes the saved connections to the given file through HostStorage. Only a null file is
     * rejected, with IllegalArgumentException; the overwrite prompt belongs to exportConnections.
     */
    public void exportConnectionsFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Target file cannot be null");
        }
        HostStorage.exportToIniFile(file);
    }

    /**
     * After a successful import, the message reports the total number of saved connections, not
     * the number read from the file.
     */
    private void importConnections() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Import Connections");
        fc.setSelectedFile(new File("connections.ini"));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            try {
                importConnectionsFile(file);
                int count = HostStorage.getSavedHosts().size();
                JOptionPane.showMessageDialog(this, "Connections imported successfully from:\n" + file.getAbsolutePath() + "\nTotal saved connections: " + count,
                        "Import Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Import connections failed: " + e.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void exportConnections() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Connections");
        fc.setSelectedFile(new File("connections.ini"));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // A name not ending in .ini gets the suffix appended to its absolute path, so
            // /tmp/hosts becomes /tmp/hosts.ini. The existence check that follows uses the
            // adjusted name, and declining the overwrite prompt returns without writing.
            if (!file.getName().toLowerCase().endsWith(".ini")) {
                file = new File(file.getAbsolutePath() + ".ini");
            }
            if (file.exists()) {
                int res = JOptionPane.showConfirmDialog(this, "File already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                if (res != JOptionPane.YES_OPTION) return;
            }
            try {
                exportConnectionsFile(file);
                JOptionPane.showMessageDialog(this, "Connections exported to:\n" + file.getAbsolutePath(),
                        "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Export connections failed: " + e.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Exports configuration using the same suffix and overwrite rules as exportConnections, but
     * applies the dialog's current values first, so the file holds what the dialog shows.
     */
    private void exportConfig() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Configuration");
        fc.setSelectedFile(new File("j3270.ini"));
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (!file.getName().toLowerCase().endsWith(".ini")) {
                file = new File(file.getAbsolutePath() + ".ini");
            }
            if (file.exists()) {
                int res = JOptionPane.showConfirmDialog(this, "File already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                if (res != JOptionPane.YES_OPTION) return;
            }
            try {
                applySettings();
                Settings.exportToIniFile(file.getAbsolutePath());
                JOptionPane.showMessageDialog(this, "Configuration exported to:\n" + file.getAbsolutePath(),
                        "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Panel for use inside a JScrollPane. It follows the viewport width but keeps its own
     * preferred height, so its content fits the visible width and scrolls only vertically.
     */
    private static class ScrollablePanel extends JPanel implements Scrollable {
        public ScrollablePanel() { super(); }
        public ScrollablePanel(LayoutManager layout) { super(layout); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * Scroll steps are 16 pixels per arrow or wheel unit and 48 pixels per block step, in
         * either orientation.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return 48; }
        /**
         * Width tracks the viewport and height does not: the viewport sets the panel's width,
         * while a panel taller than the view gets a vertical scroll bar.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
