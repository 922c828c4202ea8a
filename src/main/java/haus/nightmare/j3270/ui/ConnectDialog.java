/*
 * Collects the settings for one 3270 host connection in a modal form, keeps them in step with
 * stored host profiles, and hands the caller a ConnectionConfig. buildUI creates every control and
 * wires its listeners. Choosing a profile in the combo copies that SavedHost into the controls,
 * while Save and Delete write through HostStorage and rebuild the combo. selectedProfileId is the
 * state these paths share: it decides whether a save reuses an id, whether Connect rewrites the
 * stored profile, and whether setInitialGraphicsMode has any effect. Callers construct the dialog,
 * may prefill it with the setInitial methods or loadProfile, show it, and then read isConfirmed
 * and getConnectionConfig.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.storage.HostStorage;
import haus.nightmare.j3270.storage.SavedHost;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.CodePageRegistry;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog for connecting to a host.
 * Allows entering host/port, selecting terminal model, and configuring
 * optional parameters like LU name and dynamic screen dimensions.
 */
public class ConnectDialog extends JDialog {

    /**
     * Plain String placed at index 0 of profileCombo. The combo holds Object so it can mix this
     * label with SavedHost entries, and code tells them apart with instanceof SavedHost.
     */
    private static final String NEW_PROFILE_LABEL = "<New / Custom Connection>";
    private JComboBox<Object> profileCombo;
    private JButton saveProfileBtn;
    private JButton deleteProfileBtn;
    /**
     * Id of the profile chosen in profileCombo, or null for the new/custom entry. Selection, save
     * and loadProfile set it. A non-null value makes buildCurrentSavedHost reuse the id, so a save
     * overwrites that profile instead of adding one.
     */
    private String selectedProfileId = null;

    private JTextField hostField;
    private JTextField portField;
    private JComboBox<TerminalModel> modelCombo;
    /**
     * Label and panel for the rows/cols spinners; both are hidden unless the selected model
     * reports isDynamic.
     */
    private JLabel dynamicDimLabel;
    private JPanel dynamicDimPanel;
    private JSpinner dynamicRowsSpinner;
    private JSpinner dynamicColsSpinner;
    private JComboBox<GraphicsMode> graphicsCombo;
    private JComboBox<String> codePageCombo;
    private JTextField luField;
    private JComboBox<String> hostTypeCombo;
    private JCheckBox tlsCheckBox;
    private JCheckBox verifyCertCheckBox;
    private JCheckBox tn3270eCheckBox;

    private JCheckBox keepAliveCheckBox;
    private JCheckBox autoReconnectCheckBox;

    private JComboBox<ConnectionConfig.ProxyType> proxyTypeCombo;
    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JTextField proxyUserField;
    private JPasswordField proxyPassField;

    /**
     * confirmed becomes true only after onConnect has built result, and Cancel sets it false.
     * result is assigned only in onConnect, so it stays null if the dialog closes without a
     * successful Connect.
     */
    private boolean confirmed;
    private ConnectionConfig result;

    /**
     * buildUI must run before pack so the preferred size covers every row. The dialog is modal, so
     * showing it blocks the caller until Connect or Cancel disposes it.
     */
    public ConnectDialog(Frame parent) {
        super(parent, "Connect to Host", true);
        AppIcon.applyTo(this);
        buildUI();
        pack();
        setLocationRelativeTo(parent);
        setResizable(true);
    }

    private void buildUI() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // One constraints object is reused for every row. Each row resets gridx, gridy and
        // weightx: labels go in column 0 with no spare width, and controls go in column 1 and take
        // all the spare width.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 5, 4, 5);
        c.fill = GridBagConstraints.HORIZONTAL;

        Font labelFont = ThemeManager.getUiFont();

        int row = 0;

        // Profile combo
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel profLabel = new JLabel("Profile:");
        profLabel.setFont(labelFont);
        form.add(profLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        JPanel profilePanel = new JPanel(new BorderLayout(6, 0));
        profilePanel.setOpaque(false);
        profileCombo = new JComboBox<>();
        profileCombo.setFont(ThemeManager.getUiFont());
        ThemeManager.styleComboBox(profileCombo);
        // The combo is filled before its listener is attached, so this first fill does not call
        // onProfileSelectionChanged. That method touches deleteProfileBtn and the form fields,
        // none of which exist yet at this point.
        refreshProfileCombo();
        profileCombo.addActionListener(e -> onProfileSelectionChanged());
        profilePanel.add(profileCombo, BorderLayout.CENTER);

        JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        actionsPanel.setOpaque(false);
        saveProfileBtn = new JButton("Save Profile...");
        ThemeManager.styleButton(saveProfileBtn, ThemeManager.ButtonVariant.DEFAULT);
        saveProfileBtn.setFont(labelFont);
        saveProfileBtn.addActionListener(e -> onSaveProfile());
        deleteProfileBtn = new JButton("Delete");
        ThemeManager.styleButton(deleteProfileBtn, ThemeManager.ButtonVariant.CANCEL);
        deleteProfileBtn.setFont(labelFont);
        // Starts disabled because the first selection is the new/custom entry;
        // onProfileSelectionChanged enables it only while a SavedHost is selected.
        deleteProfileBtn.setEnabled(false);
        deleteProfileBtn.addActionListener(e -> onDeleteProfile());
        actionsPanel.add(saveProfileBtn);
        actionsPanel.add(deleteProfileBtn);
        profilePanel.add(actionsPanel, BorderLayout.EAST);
        form.add(profilePanel, c);
        row++;

        // Host
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setFont(labelFont);
        form.add(hostLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        hostField = createField(20);
        form.add(hostField, c);
        row++;

        // Port
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel portLabel = new JLabel("Port:");
        portLabel.setFont(labelFont);
        form.add(portLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        portField = createField(6);
        // 23 is the default. The TLS checkbox listener swaps it with 992 only while the field
        // still holds exactly one of these two values.
        portField.setText("23");
        form.add(portField, c);
        row++;

        // Terminal model
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel modelLabel = new JLabel("Model:");
        modelLabel.setFont(labelFont);
        form.add(modelLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        modelCombo = new JComboBox<>(TerminalModel.values());
        // Preselected model; onConnect also falls back to it if the combo has no selection.
        modelCombo.setSelectedItem(TerminalModel.IBM_3279_4);
        modelCombo.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleComboBox(modelCombo);
        form.add(modelCombo, c);
        row++;

        // Dynamic dimensions
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        dynamicDimLabel = new JLabel("Screen Size:");
        dynamicDimLabel.setFont(labelFont);
        form.add(dynamicDimLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        dynamicDimPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dynamicDimPanel.setOpaque(false);
        JLabel rowsLabel = new JLabel("Rows:");
        rowsLabel.setFont(labelFont);
        // Rows are limited to 24..255 and columns to 80..255, starting from the last values saved
        // in Settings. SpinnerNumberModel throws IllegalArgumentException if a stored value falls
        // outside its range.
        dynamicRowsSpinner = new JSpinner(
                new SpinnerNumberModel(Settings.getDynamicRows(), 24, 255, 1));
        ThemeManager.styleSpinner(dynamicRowsSpinner);
        JLabel colsLabel = new JLabel("Cols:");
        colsLabel.setFont(labelFont);
        dynamicColsSpinner = new JSpinner(
                new SpinnerNumberModel(Settings.getDynamicCols(), 80, 255, 1));
        ThemeManager.styleSpinner(dynamicColsSpinner);
        dynamicDimPanel.add(rowsLabel);
        dynamicDimPanel.add(dynamicRowsSpinner);
        dynamicDimPanel.add(colsLabel);
        dynamicDimPanel.add(dynamicColsSpinner);
        form.add(dynamicDimPanel, c);

        // Toggle dynamic dimension visibility based on model
        Runnable updateDynamicVisibility = () -> {
            TerminalModel selectedModel = (TerminalModel) modelCombo.getSelectedItem();
            boolean dynamic = selectedModel != null && selectedModel.isDynamic();
            dynamicDimLabel.setVisible(dynamic);
            dynamicDimPanel.setVisible(dynamic);
            pack();
        };
        modelCombo.addActionListener(e -> updateDynamicVisibility.run());
        updateDynamicVisibility.run();
        row++;

        // LU name
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel luLabel = new JLabel("LU Name:");
        luLabel.setFont(labelFont);
        form.add(luLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        luField = createField(12);
        form.add(luField, c);
        row++;

        // Host Type
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel hostTypeLabel = new JLabel("Host Type:");
        hostTypeLabel.setFont(labelFont);
        form.add(hostTypeLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        // Fixed list; setInitialHostType matches these three names case-insensitively, and
        // getSelectedHostType returns them upper-cased.
        String[] hostTypes = { "TSO", "CMS", "CICS" };
        hostTypeCombo = new JComboBox<>(hostTypes);
        hostTypeCombo.setFont(ThemeManager.getUiFont());
        ThemeManager.styleComboBox(hostTypeCombo);
        // If the stored default matches none of the three names, setInitialHostType changes
        // nothing and the first entry, TSO, stays selected.
        setInitialHostType(Settings.getDefaultHostType());
        form.add(hostTypeCombo, c);
        row++;

        // Graphics mode
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel graphicsLabel = new JLabel("Graphics:");
        graphicsLabel.setFont(labelFont);
        form.add(graphicsLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        graphicsCombo = new JComboBox<>(GraphicsMode.values());
        graphicsCombo.setSelectedItem(Settings.getGraphicsMode());
        graphicsCombo.setFont(ThemeManager.getUiFont());
        ThemeManager.styleComboBox(graphicsCombo);
        // Shows each mode's description instead of its enum name, and paints the popup rows with
        // theme colours rather than the look-and-feel defaults.
        graphicsCombo.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(
                    javax.swing.JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 8, 4, 8));
                if (value instanceof GraphicsMode) {
                    setText(((GraphicsMode) value).getDescription());
                }
                if (isSelected) {
                    setBackground(ThemeManager.getSelectionBg());
                    setForeground(ThemeManager.getSelectionFg());
                } else {
                    setBackground(ThemeManager.getBgComponent());
                    setForeground(ThemeManager.getFgMain());
                }
                return this;
            }
        });
        form.add(graphicsCombo, c);
        row++;

        // Code Page
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel cpLabel = new JLabel("Code Page:");
        cpLabel.setFont(labelFont);
        form.add(cpLabel, c);
        c.gridx = 1; c.weightx = 1.0;
        codePageCombo = new JComboBox<>(CodePageRegistry.COMMON_CODE_PAGES);
        codePageCombo.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleComboBox(codePageCombo);
        // Settings holds only the code, while the combo may list longer labels; setInitialCodePage
        // finds the label that starts with that code.
        setInitialCodePage(Settings.getCodePage());
        form.add(codePageCombo, c);
        row++;

        // TLS / SSL
        c.gridx = 1; c.gridy = row;
        tlsCheckBox = new JCheckBox("Use TLS / SSL Encryption");
        ThemeManager.styleCheckBox(tlsCheckBox);
        tlsCheckBox.setFont(labelFont);
        // Runs only on user clicks, because setSelected from code fires no ActionEvent. Example:
        // ticking TLS with port 23 changes it to 992, and unticking it with 992 restores 23; a
        // custom port such as 2023 is left alone.
        tlsCheckBox.addActionListener(e -> {
            boolean sel = tlsCheckBox.isSelected();
            verifyCertCheckBox.setEnabled(sel);
            // Automatically switch port if user hasn't typed custom values
            String portText = portField.getText().trim();
            if (sel && "23".equals(portText)) {
                portField.setText("992");
            } else if (!sel && "992".equals(portText)) {
                portField.setText("23");
            }
        });
        form.add(tlsCheckBox, c);
        row++;

        // Verify Server Certificate
        c.gridx = 1; c.gridy = row;
        verifyCertCheckBox = new JCheckBox("Verify Server Certificate");
        ThemeManager.styleCheckBox(verifyCertCheckBox);
        verifyCertCheckBox.setFont(ThemeManager.getUiFont());
        // Verification defaults to on but stays disabled until TLS is ticked.
        verifyCertCheckBox.setSelected(true);
        verifyCertCheckBox.setEnabled(false);
        form.add(verifyCertCheckBox, c);
        row++;

        // Enable TN3270E
        c.gridx = 1; c.gridy = row;
        tn3270eCheckBox = new JCheckBox("Enable TN3270E (Extended 3270)");
        ThemeManager.styleCheckBox(tn3270eCheckBox);
        tn3270eCheckBox.setFont(ThemeManager.getUiFont());
        // These three checkboxes start from the auto-connect defaults in Settings; onConnect
        // writes keep-alive and auto-reconnect back there.
        tn3270eCheckBox.setSelected(Settings.getAutoConnectTn3270e());
        form.add(tn3270eCheckBox, c);
        row++;

        // Keep-Alive Heartbeat (NOP)
        c.gridx = 1; c.gridy = row;
        keepAliveCheckBox = new JCheckBox("Enable Keep-Alive Heartbeat (NOP)");
        ThemeManager.styleCheckBox(keepAliveCheckBox);
        keepAliveCheckBox.setFont(ThemeManager.getUiFont());
        keepAliveCheckBox.setSelected(Settings.getAutoConnectKeepAlive());
        form.add(keepAliveCheckBox, c);
        row++;

        // Auto-Reconnect
        c.gridx = 1; c.gridy = row;
        autoReconnectCheckBox = new JCheckBox("Auto-Reconnect on Disconnect");
        ThemeManager.styleCheckBox(autoReconnectCheckBox);
        autoReconnectCheckBox.setFont(ThemeManager.getUiFont());
        autoReconnectCheckBox.setSelected(Settings.getAutoConnectAutoReconnect());
        form.add(autoReconnectCheckBox, c);
        row++;

        // Proxy Configuration Panel
        c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.weightx = 1.0;
        JPanel proxyPanel = new JPanel(new GridBagLayout());
        proxyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Proxy Configuration (This Connection)",
                javax.swing.border.TitledBorder.LEFT,
                javax.swing.border.TitledBorder.TOP,
                labelFont));
        GridBagConstraints pc = new GridBagConstraints();
        pc.insets = new Insets(3, 6, 3, 6);
        pc.fill = GridBagConstraints.HORIZONTAL;
        pc.gridx = 0; pc.gridy = 0; pc.gridwidth = 1; pc.weightx = 0;
        JLabel proxyTypeLabel = new JLabel("Proxy Type:");
        proxyTypeLabel.setFont(labelFont);
        proxyPanel.add(proxyTypeLabel, pc);
        pc.gridx = 1; pc.gridwidth = 3; pc.weightx = 1.0;
        proxyTypeCombo = new JComboBox<>(ConnectionConfig.ProxyType.values());
        proxyTypeCombo.setSelectedItem(ConnectionConfig.ProxyType.NONE);
        proxyTypeCombo.setFont(ThemeManager.getUiFont());
        ThemeManager.styleComboBox(proxyTypeCombo);
        proxyPanel.add(proxyTypeCombo, pc);
        pc.gridx = 0; pc.gridy = 1; pc.gridwidth = 1; pc.weightx = 0;
        JLabel proxyHostLabel = new JLabel("Proxy Host:");
        proxyHostLabel.setFont(labelFont);
        proxyPanel.add(proxyHostLabel, pc);
        pc.gridx = 1; pc.weightx = 1.0;
        proxyHostField = createField(14);
        proxyPanel.add(proxyHostField, pc);
        pc.gridx = 2; pc.weightx = 0;
        JLabel proxyPortLabel = new JLabel("Port:");
        proxyPortLabel.setFont(labelFont);
        proxyPanel.add(proxyPortLabel, pc);
        pc.gridx = 3; pc.weightx = 0.4;
        proxyPortField = createField(5);
        proxyPanel.add(proxyPortField, pc);
        pc.gridx = 0; pc.gridy = 2; pc.gridwidth = 1; pc.weightx = 0;
        JLabel proxyUserLabel = new JLabel("Username:");
        proxyUserLabel.setFont(labelFont);
        proxyPanel.add(proxyUserLabel, pc);
        pc.gridx = 1; pc.weightx = 1.0;
        proxyUserField = createField(12);
        proxyPanel.add(proxyUserField, pc);
        pc.gridx = 2; pc.weightx = 0;
        JLabel proxyPassLabel = new JLabel("Password:");
        proxyPassLabel.setFont(labelFont);
        proxyPanel.add(proxyPassLabel, pc);
        pc.gridx = 3; pc.weightx = 0.4;
        proxyPassField = createPasswordField(10);
        proxyPanel.add(proxyPassField, pc);

        // Enables host, port and user only for a real proxy type, and the password for every type
        // except SOCKS4. When it enables the fields and the port is empty or 0, it proposes 8080
        // for HTTP and 1080 for the others; a port the user typed is kept. Running it now with
        // NONE starts all four fields disabled.
        Runnable updateProxyFields = () -> {
            ConnectionConfig.ProxyType pType = (ConnectionConfig.ProxyType) proxyTypeCombo.getSelectedItem();
            boolean enabled = pType != null && pType != ConnectionConfig.ProxyType.NONE;
            proxyHostField.setEnabled(enabled);
            proxyPortField.setEnabled(enabled);
            proxyUserField.setEnabled(enabled);
            proxyPassField.setEnabled(enabled && pType != ConnectionConfig.ProxyType.SOCKS4);
            if (enabled) {
                String ptext = proxyPortField.getText().trim();
                if (ptext.isEmpty() || "0".equals(ptext)) {
                    proxyPortField.setText(pType == ConnectionConfig.ProxyType.HTTP ? "8080" : "1080");
                }
            }
        };
        proxyTypeCombo.addActionListener(e -> updateProxyFields.run());
        updateProxyFields.run();

        form.add(proxyPanel, c);
        row++;
        c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.weightx = 1.0;

        // Buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        JButton connectBtn = new JButton("Connect");
        ThemeManager.styleButton(connectBtn, ThemeManager.ButtonVariant.PRIMARY);
        connectBtn.setFont(labelFont);
        connectBtn.addActionListener(e -> onConnect());
        JButton cancelBtn = new JButton("Cancel");
        ThemeManager.styleButton(cancelBtn, ThemeManager.ButtonVariant.CANCEL);
        cancelBtn.setFont(labelFont);
        // Cancel leaves result as it is, which is null unless a Connect has already run.
        cancelBtn.addActionListener(e -> { confirmed = false; dispose(); });
        btnPanel.add(cancelBtn);
        btnPanel.add(connectBtn);
        form.add(btnPanel, c);

        // Wrap inside JScrollPane
        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(form);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(14);
        setContentPane(scrollPane);

        // The theme is applied after every control exists so that it reaches all of them. Connect
        // is the default button, so pressing Enter in a field runs onConnect.
        ThemeManager.applyThemeToWindow(this);
        getRootPane().setDefaultButton(connectBtn);
    }

    /**
     * Shared factory so every text field gets the same monospaced font and theme styling;
     * createPasswordField does the same for the proxy password.
     */
    private JTextField createField(int columns) {
        JTextField f = new JTextField(columns);
        f.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleTextField(f);
        return f;
    }

    private JPasswordField createPasswordField(int columns) {
        JPasswordField f = new JPasswordField(columns);
        f.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleTextField(f);
        return f;
    }

    /**
     * Rebuilds the list with the "new connection" entry at index 0, then reselects
     * selectedProfileId if it is still stored, falling back to index 0 otherwise. The item changes
     * fire the combo's action listener, whose onProfileSelectionChanged clears selectedProfileId
     * during the rebuild, so the id to reselect is kept first.
     */
    private void refreshProfileCombo() {
        String keepId = selectedProfileId;
        profileCombo.removeAllItems();
        profileCombo.addItem(NEW_PROFILE_LABEL);
        for (SavedHost host : HostStorage.getSavedHosts()) {
            profileCombo.addItem(host);
        }

        if (keepId != null) {
            for (int i = 0; i < profileCombo.getItemCount(); i++) {
                Object item = profileCombo.getItemAt(i);
                if (item instanceof SavedHost && ((SavedHost) item).getId().equals(keepId)) {
                    profileCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
        profileCombo.setSelectedIndex(0);
    }

    /**
     * Picking a SavedHost copies all its values into the form. Picking the new/custom entry only
     * clears the id, disables Delete and resets the host type from Settings; the other fields keep
     * what they held.
     */
    private void onProfileSelectionChanged() {
        Object selectedItem = profileCombo.getSelectedItem();
        if (selectedItem instanceof SavedHost) {
            SavedHost host = (SavedHost) selectedItem;
            this.selectedProfileId = host.getId();
            deleteProfileBtn.setEnabled(true);
            loadProfileFields(host);
        } else {
            this.selectedProfileId = null;
            deleteProfileBtn.setEnabled(false);
            setInitialHostType(Settings.getDefaultHostType());
        }
    }

    /**
     * Sets the id before rebuilding the combo so refreshProfileCombo reselects that profile. It
     * then fills the fields from host itself, which still happens when the id is not among the
     * stored hosts. A null host is ignored.
     */
    public void loadProfile(SavedHost host) {
        if (host == null) return;
        this.selectedProfileId = host.getId();
        refreshProfileCombo();
        loadProfileFields(host);
    }

    private void loadProfileFields(SavedHost host) {
        if (host == null) return;
        hostField.setText(host.getHost());
        portField.setText(String.valueOf(host.getPort()));
        
        // Model 0 means the dynamic model. Other numbers go through TerminalModel.forModel with
        // true, and if that throws, the previous model selection is kept.
        if (host.getModel() == 0) {
            modelCombo.setSelectedItem(TerminalModel.IBM_DYNAMIC);
        } else {
            try {
                TerminalModel m = TerminalModel.forModel(host.getModel(), true);
                modelCombo.setSelectedItem(m);
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // A stored size of 0 or less means none was saved, so the spinners fall back to 62 rows by
        // 160 columns, both inside the spinner ranges.
        dynamicRowsSpinner.setValue(host.getDynamicRows() > 0 ? host.getDynamicRows() : 62);
        dynamicColsSpinner.setValue(host.getDynamicCols() > 0 ? host.getDynamicCols() : 160);
        luField.setText(host.getLuName() != null ? host.getLuName() : "");
        setInitialHostType(host.getHostType() != null ? host.getHostType() : "TSO");
        // setSelected fires no ActionEvent, so the TLS listener does not run. The verify box is
        // enabled here by hand, and the port is not switched between 23 and 992.
        tlsCheckBox.setSelected(host.isUseTls());
        verifyCertCheckBox.setEnabled(host.isUseTls());
        verifyCertCheckBox.setSelected(host.isTlsVerifyCert());
        tn3270eCheckBox.setSelected(host.isTn3270e());
        setInitialCodePage(host.getCodePage());
        if (host.getGraphicsMode() != null) {
            graphicsCombo.setSelectedItem(GraphicsMode.fromString(host.getGraphicsMode()));
        }

        // Load proxy profile settings
        String pt = host.getProxyType();
        try {
            // The stored type is upper-cased and looked up in ProxyType. Null or blank selects
            // NONE. A name with no matching constant makes valueOf throw IllegalArgumentException,
            // which also falls back to NONE.
            ConnectionConfig.ProxyType ptEnum = (pt == null || pt.trim().isEmpty()) ? ConnectionConfig.ProxyType.NONE : ConnectionConfig.ProxyType.valueOf(pt.toUpperCase());
            proxyTypeCombo.setSelectedItem(ptEnum);
        } catch (IllegalArgumentException ex) {
            proxyTypeCombo.setSelectedItem(ConnectionConfig.ProxyType.NONE);
        }
        // Set after the type, so the port stored in the profile replaces any default the proxy
        // listener wrote; a stored port of 0 or less leaves the field empty.
        proxyHostField.setText(host.getProxyHost() != null ? host.getProxyHost() : "");
        proxyPortField.setText(host.getProxyPort() > 0 ? String.valueOf(host.getProxyPort()) : "");
        proxyUserField.setText(host.getProxyUsername() != null ? host.getProxyUsername() : "");
        proxyPassField.setText(host.getProxyPassword() != null ? host.getProxyPassword() : "");
    }

    /**
     * Needs a non-empty host; otherwise it warns and focuses the field. The name prompt is
     * prefilled with the selected profile's name, or else the host. Cancel returns null, and both
     * null and a blank name abort. While a profile is selected, the save overwrites it even under
     * a new name; the new/custom entry gets a fresh UUID.
     */
    private void onSaveProfile() {
        String h = hostField.getText().trim();
        if (h.isEmpty()) {
            hostField.requestFocus();
            JOptionPane.showMessageDialog(this, "Please specify a host before saving profile.", "Missing Host", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Use the selected profile's name, or else the host, as default name
        String defaultName = h;
        Object selected = profileCombo.getSelectedItem();
        if (selected instanceof SavedHost) {
            defaultName = ((SavedHost)selected).getName();
        }

        String newName = (String) JOptionPane.showInputDialog(
            this,
            "Enter Host Profile Name:",
            "Save Profile",
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            defaultName
        );

        if (newName == null || newName.trim().isEmpty()) {
            return;
        }

        SavedHost profile = buildCurrentSavedHost(newName.trim());
        HostStorage.saveHost(profile);
        // Setting the id before the rebuild makes refreshProfileCombo reselect the profile just
        // saved.
        this.selectedProfileId = profile.getId();
        refreshProfileCombo();
    }

    /**
     * Acts only when a profile is selected and the user answers Yes. Clearing the id before the
     * rebuild makes the combo fall back to the new/custom entry. The form keeps the deleted
     * profile's values, apart from the host type that selection resets.
     */
    private void onDeleteProfile() {
        if (selectedProfileId == null) return;
        int confirm = JOptionPane.showConfirmDialog(
            this,
            "Are you sure you want to delete this host profile?",
            "Delete Profile",
            JOptionPane.YES_NO_OPTION
        );
        if (confirm == JOptionPane.YES_OPTION) {
            HostStorage.deleteHost(selectedProfileId);
            this.selectedProfileId = null;
            refreshProfileCombo();
        }
    }

    /**
     * Snapshots every control into a SavedHost and uses defaults where a field cannot be read. The
     * port becomes 23 if its text is not an integer, and the model number becomes 4 with no model
     * selected. Graphics defaults to BOTH, the code page to 037, and the proxy port to 0. The
     * keep-alive and auto-reconnect checkboxes are not part of the profile.
     */
    private SavedHost buildCurrentSavedHost(String profileName) {
        String id = this.selectedProfileId != null ? this.selectedProfileId : java.util.UUID.randomUUID().toString();
        String host = hostField.getText().trim();
        int port = 23;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException ignore) {}
        TerminalModel model = (TerminalModel) modelCombo.getSelectedItem();
        int modelNumber = model != null ? model.getModelNumber() : 4;
        int dynamicRows = (Integer) dynamicRowsSpinner.getValue();
        int dynamicCols = (Integer) dynamicColsSpinner.getValue();
        String luName = luField.getText().trim();
        String hostType = getSelectedHostType();
        boolean useTls = tlsCheckBox.isSelected();
        boolean verifyCert = verifyCertCheckBox.isSelected();
        boolean tn3270e = tn3270eCheckBox.isSelected();
        String graphicsMode = "BOTH";
        if (graphicsCombo.getSelectedItem() != null) {
            graphicsMode = ((GraphicsMode) graphicsCombo.getSelectedItem()).name();
        }
        String codePage = "037";
        Object cpObj = codePageCombo.getSelectedItem();
        if (cpObj != null) {
            String cp = cpObj.toString().trim();
            // Cuts the label down to its code: for a label like 037 - US, the text before the
            // first space-dash is kept. A label without space-dash, or one that starts with it, is
            // used whole.
            int dashIdx = cp.indexOf(" -");
            codePage = (dashIdx > 0) ? cp.substring(0, dashIdx).trim() : cp;
        }
        
        ConnectionConfig.ProxyType pType = (ConnectionConfig.ProxyType) proxyTypeCombo.getSelectedItem();
        String proxyTypeStr = pType != null ? pType.name() : "NONE";
        String proxyHost = proxyHostField.getText().trim();
        int proxyPort = 0;
        try {
            proxyPort = Integer.parseInt(proxyPortField.getText().trim());
        } catch (NumberFormatException ignore) {}
        String proxyUser = proxyUserField.getText().trim();
        String proxyPass = new String(proxyPassField.getPassword());

        // The dialog has no auto-connect control, so the stored profile keeps the startup choice
        // made in Settings.
        SavedHost stored = this.selectedProfileId != null ? HostStorage.findById(this.selectedProfileId) : null;
        boolean autoConnect = stored != null && stored.isAutoConnect();
        return new SavedHost(id, profileName, host, port, modelNumber, dynamicRows, dynamicCols, luName, autoConnect, hostType,
                             useTls, verifyCert, tn3270e, graphicsMode, codePage, proxyTypeStr, proxyHost, proxyPort, proxyUser, proxyPass);
    }

    /**
     * Validates the form, builds result and copies every control into it. As a side effect it
     * saves dynamic size, graphics, code page, keep-alive and auto-reconnect to Settings, which
     * changes the defaults of the next dialog. A blank host or a port that is not an integer only
     * moves focus to that field; the dialog stays open and confirmed is unchanged.
     */
    private void onConnect() {
        String h = hostField.getText().trim();
        if (h.isEmpty()) {
            hostField.requestFocus();
            return;
        }

        int port;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException ex) {
            portField.requestFocus();
            return;
        }

        TerminalModel model = (TerminalModel) modelCombo.getSelectedItem();
        if (model == null) model = TerminalModel.IBM_3279_4;

        // Check if host string contains embedded proxy or options
        if (h.contains(" ") || h.startsWith("L:") || h.startsWith("P:") || h.startsWith("--proxy=") || h.startsWith("-proxy=")) {
            result = ConnectionConfig.parseHostString(h, port, model);
        } else {
            result = new ConnectionConfig(h, port, model);
        }

        // Spinner values are applied and saved only for a dynamic model; for a fixed model they
        // are neither applied nor saved.
        if (model.isDynamic()) {
            int rows = (Integer) dynamicRowsSpinner.getValue();
            int cols = (Integer) dynamicColsSpinner.getValue();
            result.setDynamicDimensions(rows, cols);
            // Save to settings
            Settings.setDynamicRows(rows);
            Settings.setDynamicCols(cols);
        }

        String luName = luField.getText().trim();
        if (!luName.isEmpty()) {
            result.setLuName(luName);
        }

        if (graphicsCombo.getSelectedItem() != null) {
            GraphicsMode selectedGraphics = (GraphicsMode) graphicsCombo.getSelectedItem();
            result.setGraphicsMode(selectedGraphics);
            Settings.setGraphicsMode(selectedGraphics);
        }

        // Set code page
        Object cpObj = codePageCombo.getSelectedItem();
        if (cpObj != null) {
            String cp = cpObj.toString().trim();
            // Extract code only (the part before " -")
            int dashIdx = cp.indexOf(" -");
            if (dashIdx > 0) {
                cp = cp.substring(0, dashIdx).trim();
            }
            result.setCodePage(cp);
            Settings.setCodePage(cp);
        }

        // TLS / SSL
        result.setUseTls(tlsCheckBox.isSelected());
        result.setTlsVerifyCert(verifyCertCheckBox.isSelected());
        result.setTn3270eEnabled(tn3270eCheckBox.isSelected());
        // Auto system unlock, the keep-alive interval and the reconnect retry count come only from
        // Settings, since the dialog has no controls for them.
        result.setAutoSysUnlock(Settings.getAutoSysUnlock());

        // Keep-Alive Heartbeat
        boolean keepAliveEnabled = keepAliveCheckBox.isSelected();
        result.setKeepAliveEnabled(keepAliveEnabled);
        result.setKeepAliveIntervalSeconds(Settings.getAutoConnectKeepAliveInterval());
        Settings.setAutoConnectKeepAlive(keepAliveEnabled);

        // Auto-Reconnect
        boolean autoRecon = autoReconnectCheckBox.isSelected();
        result.setAutoReconnect(autoRecon);
        result.setReconnectMaxRetries(Settings.getAutoConnectReconnectMaxRetries());
        Settings.setAutoConnectAutoReconnect(autoRecon);

        // Proxy
        ConnectionConfig.ProxyType pType = (ConnectionConfig.ProxyType) proxyTypeCombo.getSelectedItem();
        String pHost = proxyHostField.getText().trim();
        // Applied only with a real type and a non-empty host; otherwise no proxy is set here. A
        // port that is 0, negative or unparseable becomes 8080 for HTTP and 1080 otherwise. An
        // empty user or password is passed as null.
        if (pType != null && pType != ConnectionConfig.ProxyType.NONE && !pHost.isEmpty()) {
            int pPort = 0;
            try { pPort = Integer.parseInt(proxyPortField.getText().trim()); } catch (NumberFormatException ignore) {}
            if (pPort <= 0) pPort = (pType == ConnectionConfig.ProxyType.HTTP) ? 8080 : 1080;
            String pUser = proxyUserField.getText().trim();
            String pPass = new String(proxyPassField.getPassword());
            result.setProxy(pType, pHost, pPort,
                pUser.isEmpty() ? null : pUser,
                pPass.isEmpty() ? null : pPass);
        }

        result.setHostType(getSelectedHostType());

        // Track the selected profile and store the current fields into it
        if (this.selectedProfileId != null) {
            result.setSavedConnection(true);
            result.setSavedProfileId(this.selectedProfileId);
            
            SavedHost selectedProfile = HostStorage.findById(this.selectedProfileId);
            String pName = selectedProfile != null && selectedProfile.getName() != null && !selectedProfile.getName().trim().isEmpty() 
                           ? selectedProfile.getName() 
                           : h;
            result.setSavedProfileName(pName);
            
            // Save the profile with the current fields
            SavedHost updatedProfile = buildCurrentSavedHost(pName);
            HostStorage.saveHost(updatedProfile);
        }

        confirmed = true;
        dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public ConnectionConfig getConnectionConfig() {
        return result;
    }

    /** Pre-fill with saved values. */
    public void setInitialHost(String host) {
        hostField.setText(host);
    }

    public void setInitialPort(int port) {
        portField.setText(String.valueOf(port));
    }

    /**
     * Setters here change control values only. Because setSelected fires no ActionEvent, this one
     * enables the verify box itself, and no port switch happens.
     */
    public void setInitialTls(boolean tls) {
        tlsCheckBox.setSelected(tls);
        verifyCertCheckBox.setEnabled(tls);
    }

    public void setInitialVerifyCert(boolean verify) {
        verifyCertCheckBox.setSelected(verify);
    }

    public void setInitialTn3270e(boolean tn3270e) {
        tn3270eCheckBox.setSelected(tn3270e);
    }

    /**
     * Ignored while a profile is selected, so prefilling after loadProfile leaves that profile's
     * graphics mode in place.
     */
    public void setInitialGraphicsMode(GraphicsMode mode) {
        if (mode != null && this.selectedProfileId == null) {
            if (graphicsCombo != null) {
                graphicsCombo.setSelectedItem(mode);
            }
        }
    }

    /**
     * Selects the first item equal to the code or starting with the code plus a space. So 037
     * picks a label such as 037 - US but not one that starts with 0371.
     */
    public void setInitialCodePage(String codePage) {
        if (codePage != null && codePageCombo != null) {
            for (int i = 0; i < codePageCombo.getItemCount(); i++) {
                String item = codePageCombo.getItemAt(i);
                if (item.startsWith(codePage + " ") || item.equals(codePage)) {
                    codePageCombo.setSelectedIndex(i);
                    return;
                }
            }
            // Fallback to set directly
            codePageCombo.setSelectedItem(codePage);
        }
    }

    /**
     * Selecting the type first lets the proxy listener enable the fields and write a default port,
     * which the port argument then replaces. A port of 0 or less leaves the field empty, and null
     * strings become empty text.
     */
    public void setInitialProxy(ConnectionConfig.ProxyType type, String host, int port, String username, String password) {
        if (proxyTypeCombo != null) {
            proxyTypeCombo.setSelectedItem(type != null ? type : ConnectionConfig.ProxyType.NONE);
        }
        if (proxyHostField != null) {
            proxyHostField.setText(host != null ? host : "");
        }
        if (proxyPortField != null) {
            proxyPortField.setText(port > 0 ? String.valueOf(port) : "");
        }
        if (proxyUserField != null) {
            proxyUserField.setText(username != null ? username : "");
        }
        if (proxyPassField != null) {
            proxyPassField.setText(password != null ? password : "");
        }
    }

    public ConnectionConfig.ProxyType getSelectedProxyType() {
        return (ConnectionConfig.ProxyType) proxyTypeCombo.getSelectedItem();
    }

    public String getProxyHost() {
        return proxyHostField.getText().trim();
    }

    /**
     * Returns 0 when the field is empty or not an integer; onConnect treats 0 as a request for the
     * type's default port.
     */
    public int getProxyPort() {
        try {
            return Integer.parseInt(proxyPortField.getText().trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public String getProxyUsername() {
        return proxyUserField.getText().trim();
    }

    public String getProxyPassword() {
        return new String(proxyPassField.getPassword());
    }

    /**
     * Compares the trimmed input case-insensitively with the combo entries, so cics selects CICS.
     * Null or no match leaves the current selection unchanged.
     */
    public void setInitialHostType(String hostType) {
        if (hostType != null && hostTypeCombo != null) {
            for (int i = 0; i < hostTypeCombo.getItemCount(); i++) {
                if (hostTypeCombo.getItemAt(i).equalsIgnoreCase(hostType.trim())) {
                    hostTypeCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    public void setInitialHostType(FTConfig.HostType type) {
        if (type != null) {
            setInitialHostType(type.name());
        }
    }

    /**
     * Returns the selection trimmed and upper-cased, or TSO when there is no combo or no
     * selection.
     */
    public String getSelectedHostType() {
        if (hostTypeCombo != null && hostTypeCombo.getSelectedItem() != null) {
            return hostTypeCombo.getSelectedItem().toString().trim().toUpperCase();
        }
        return "TSO";
    }

    /**
     * Maps the host-type name onto the FTConfig enum; any name without a matching constant yields
     * TSO.
     */
    public FTConfig.HostType getSelectedFtHostType() {
        try {
            return FTConfig.HostType.valueOf(getSelectedHostType());
        } catch (Exception e) {
            return FTConfig.HostType.TSO;
        }
    }

    /**
     * Returns the live combo, so a caller's changes act on the dialog directly.
     */
    public JComboBox<String> getHostTypeCombo() {
        return hostTypeCombo;
    }

    /**
     * Null while the new/custom entry is selected or after a profile has been deleted.
     */
    public String getSelectedProfileId() {
        return selectedProfileId;
    }
}
