/*
 * Presents a non-modal Swing form for setting up one IND$FILE transfer between a local file and a
 * host dataset or CMS file, then turns the widget values into an FTConfig and hands it to the
 * FileTransfer coordinator. buildUI creates the widgets, restores values from a class-wide
 * TransferSessionState kept from the last transfer, lets the connection profile pick the host
 * type, and then calls updateOptionStates so only options that fit the chosen host type, direction
 * and mode are enabled. The local and host name fields fill each other in: typing or browsing a
 * local file suggests a host name, and picking a host entry suggests a local name and, on TSO,
 * record attributes. startTransfer validates the names, builds the config, records the session
 * state before starting, and closes the dialog only when the coordinator reports no error.
 */
package haus.nightmare.j3270.ft;

import haus.nightmare.j3270.ui.AppIcon;
import haus.nightmare.j3270.ui.HostDirectoryDialog;
import haus.nightmare.j3270.ui.ThemeManager;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.dir.HostDirectoryEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class FileTransferDialog extends JDialog {

    /**
     * Plain snapshot of every form value, copied out by recordSessionTransfer and copied back by
     * prefillFromLastTransfer; its receive, ASCII, CR, remap and TRACKS defaults match the
     * widgets' own initial settings. Text values are kept as trimmed strings, so an empty string
     * means the field was left blank.
     */
    public static class TransferSessionState {
        public FTConfig.HostType hostType = FTConfig.HostType.TSO;
        public boolean isSend = false; // Default to Receive from Host in UI
        public String localFile = "";
        public String hostFile = "";
        public boolean isAscii = true;
        public int mtu = 2500;
        public boolean crFlag = true;
        public boolean remapFlag = true;
        public boolean append = false;
        public boolean overwrite = false;
        public String recfm = "";
        public String lrecl = "";
        public String blksize = "";
        public String space = "";
        public FTConfig.AllocationUnit units = FTConfig.AllocationUnit.TRACKS;
        public String dirBlocks = "";
        public String options = "";
    }

    /**
     * Held at class level, so it outlives any single dialog and is shared by every
     * FileTransferDialog in the JVM; null means nothing has been recorded, so prefill is skipped
     * and a host type from the profile always applies.
     */
    private static TransferSessionState lastTransferState = null;

    public static TransferSessionState getLastTransferState() {
        return lastTransferState;
    }

    public static void setLastTransferState(TransferSessionState state) {
        lastTransferState = state;
    }

    /**
     * Clearing the snapshot makes the next dialog open with the widget defaults and, where the
     * connection profile names one, its host type.
     */
    public static void resetSessionState() {
        lastTransferState = null;
    }

    /**
     * Derives a suggested host name from a local path by keeping only the last path element, so
     * "/home/u/data.tar.gz" becomes "data.tar.gz" for non-CMS hosts and "data tar gz" for CMS.
     * Null or blank input yields an empty string.
     */
    public static String formatHostFilename(String localFile, FTConfig.HostType hostType) {
        if (localFile == null || localFile.trim().isEmpty()) return "";
        String cleaned = localFile.trim();
        // Trimming first keeps surrounding blanks out of the name that File.getName returns.
        File f = new File(cleaned);
        String name = f.getName();
        
        if (hostType == FTConfig.HostType.CMS) {
            // CMS host filenames must be "fn ft" separated by a space
            name = name.replace('.', ' ');
        }
        return name;
    }

    private final Frame owner;
    /**
     * Supplies the client used for the profile lookup and host browsing, and receives the finished
     * FTConfig.
     */
    private final FileTransfer coordinator;

    private JComboBox<FTConfig.HostType> hostTypeCombo;
    private JRadioButton sendRadio;
    private JRadioButton receiveRadio;

    private JTextField localFileField;
    private JButton browseLocalButton;
    private JTextField hostFileField;
    private JButton browseHostButton;

    private JComboBox<Integer> mtuCombo;

    private JRadioButton asciiRadio;
    private JRadioButton binaryRadio;
    
    private JCheckBox crCheck;
    private JCheckBox remapCheck;
    private JCheckBox appendCheck;
    private JCheckBox overwriteCheck;

    // TSO Options
    private JTextField recfmField;
    private JTextField lreclField;
    private JTextField blksizeField;
    private JTextField spaceField;
    private JComboBox<FTConfig.AllocationUnit> unitsCombo;
    private JTextField dirField;

    // CMS Options
    private JTextField optionsField;

    private JButton transferButton;
    private JButton cancelButton;

    /**
     * Builds the form, sizes it with pack and centres it over the owner; the false passed to super
     * makes the dialog non-modal, so the owner window stays usable while it is open.
     */
    public FileTransferDialog(Frame owner, FileTransfer coordinator) {
        super(owner, "File Transfer (IND$FILE)", false);
        this.owner = owner;
        this.coordinator = coordinator;

        AppIcon.applyTo(this);
        buildUI();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Creates every widget in display order, wires the listeners, restores the previous session
     * and finally computes which options are enabled. The order matters because the prefill and
     * option-state steps read widgets created earlier in this method.
     */
    private void buildUI() {
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.setBackground(new Color(25, 25, 25));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setOpaque(false);

        // Host Type / Direction
        hostTypeCombo = new JComboBox<>(FTConfig.HostType.values());
        // Switching to CMS rewrites dots in the host name as spaces, so "DATA.TXT" becomes "DATA
        // TXT". The listener reads fields created further down; no selection change happens before
        // prefillFromLastTransfer, which runs once all of them exist.
        hostTypeCombo.addActionListener(e -> {
            updateOptionStates();
            if (hostTypeCombo.getSelectedItem() == FTConfig.HostType.CMS) {
                String current = hostFileField.getText().trim();
                if (current.contains(".")) {
                    hostFileField.setText(current.replace('.', ' '));
                }
            }
        });
        mainPanel.add(createRow("Host Environment:", hostTypeCombo));

        sendRadio = new JRadioButton("Send to Host");
        receiveRadio = new JRadioButton("Receive from Host");
        // Receive is the initial direction, matching TransferSessionState.isSend defaulting to
        // false.
        receiveRadio.setSelected(true);

        ButtonGroup dirGroup = new ButtonGroup();
        dirGroup.add(sendRadio);
        dirGroup.add(receiveRadio);

        JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dirPanel.setOpaque(false);
        dirPanel.add(receiveRadio);
        dirPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        dirPanel.add(sendRadio);
        
        // Direction decides which allocation fields are enabled, so both radios refresh the option
        // states.
        sendRadio.addActionListener(e -> updateOptionStates());
        receiveRadio.addActionListener(e -> updateOptionStates());

        mainPanel.add(createRow("Direction:", dirPanel));

        // PC File
        localFileField = new JTextField(20);
        // When focus leaves the local field and the host field is still blank, a host name is
        // suggested from the local path for the selected host type; a host name already present is
        // never overwritten here.
        localFileField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (hostFileField.getText().trim().isEmpty() && !localFileField.getText().trim().isEmpty()) {
                    FTConfig.HostType selectedHS = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
                    hostFileField.setText(formatHostFilename(localFileField.getText(), selectedHS));
                }
            }
        });
        browseLocalButton = new JButton("Browse...");
        ThemeManager.styleButton(browseLocalButton, ThemeManager.ButtonVariant.DEFAULT);
        browseLocalButton.addActionListener(e -> browseLocalFile());

        JPanel localPanel = new JPanel(new BorderLayout(5, 0));
        localPanel.setOpaque(false);
        localPanel.add(localFileField, BorderLayout.CENTER);
        localPanel.add(browseLocalButton, BorderLayout.EAST);

        mainPanel.add(createRow("Local File:", localPanel));

        // Host File
        hostFileField = new JTextField(20);
        browseHostButton = new JButton("Browse Host...");
        ThemeManager.styleButton(browseHostButton, ThemeManager.ButtonVariant.DEFAULT);
        browseHostButton.addActionListener(e -> browseHostDirectory());

        JPanel hostPanel = new JPanel(new BorderLayout(5, 0));
        hostPanel.setOpaque(false);
        hostPanel.add(hostFileField, BorderLayout.CENTER);
        hostPanel.add(browseHostButton, BorderLayout.EAST);

        mainPanel.add(createRow("Host File:", hostPanel));

        // Mode ASCII / Binary
        asciiRadio = new JRadioButton("ASCII");
        asciiRadio.setSelected(true);
        binaryRadio = new JRadioButton("Binary");
        
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(asciiRadio);
        modeGroup.add(binaryRadio);

        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        modePanel.setOpaque(false);
        modePanel.add(asciiRadio);
        modePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        modePanel.add(binaryRadio);

        // Mode decides whether the CR and remap boxes are enabled, so both radios refresh the
        // option states.
        asciiRadio.addActionListener(e -> updateOptionStates());
        binaryRadio.addActionListener(e -> updateOptionStates());

        mainPanel.add(createRow("Transfer Mode:", modePanel));

        // MTU / Buffer Size
        mtuCombo = new JComboBox<>(new Integer[]{2048, 4096, 8192, 16384, 32768});
        mtuCombo.setSelectedItem(2500);
        mainPanel.add(createRow("DFT Buffer Size:", mtuCombo));

        // ASCII Specific Options
        crCheck = new JCheckBox("Add/Remove CR");
        crCheck.setSelected(true);

        remapCheck = new JCheckBox("Remap Character Set");
        remapCheck.setSelected(true);

        // Extract/Append Options
        appendCheck = new JCheckBox("Append to file");
        overwriteCheck = new JCheckBox("Overwrite existing");

        JPanel checksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checksPanel.setOpaque(false);
        checksPanel.add(crCheck);
        checksPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        checksPanel.add(remapCheck);

        JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actionsPanel.setOpaque(false);
        actionsPanel.add(appendCheck);
        actionsPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        actionsPanel.add(overwriteCheck);

        mainPanel.add(createRow("Text Options:", checksPanel));
        mainPanel.add(createRow("File Options:", actionsPanel));

        // TSO Options Panel
        JPanel tsoPanel = new JPanel(new GridLayout(3, 4, 5, 5));
        tsoPanel.setOpaque(false);
        tsoPanel.setBorder(ThemeManager.createTitledBorder("TSO Allocation Options (Send Only)"));
        
        tsoPanel.add(new JLabel("RECFM:"));
        recfmField = new JTextField(5);
        tsoPanel.add(recfmField);
        
        tsoPanel.add(new JLabel("LRECL:"));
        lreclField = new JTextField(5);
        tsoPanel.add(lreclField);
        
        tsoPanel.add(new JLabel("BLKSIZE:"));
        blksizeField = new JTextField(5);
        tsoPanel.add(blksizeField);
        
        tsoPanel.add(new JLabel("Units:"));
        unitsCombo = new JComboBox<>(new FTConfig.AllocationUnit[]{
                FTConfig.AllocationUnit.TRACKS, 
                FTConfig.AllocationUnit.CYLINDERS,
                FTConfig.AllocationUnit.AVBLOCK,
                FTConfig.AllocationUnit.DEFAULT
        });
        unitsCombo.setSelectedItem(FTConfig.AllocationUnit.TRACKS);
        tsoPanel.add(unitsCombo);
        
        tsoPanel.add(new JLabel("SPACE (Pri,Sec):"));
        spaceField = new JTextField(15);
        tsoPanel.add(spaceField);
        
        tsoPanel.add(new JLabel("Directory (PDS):"));
        dirField = new JTextField(5);
        tsoPanel.add(dirField);

        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(tsoPanel);

        // CMS Options Panel
        JPanel cmsPanel = new JPanel(new BorderLayout(5, 0));
        cmsPanel.setOpaque(false);
        cmsPanel.setBorder(ThemeManager.createTitledBorder("CMS Options"));
        optionsField = new JTextField(20);
        cmsPanel.add(new JLabel("Additional Options: "), BorderLayout.WEST);
        cmsPanel.add(optionsField, BorderLayout.CENTER);

        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(cmsPanel);

        content.add(mainPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);
        
        transferButton = new JButton("Start Transfer");
        ThemeManager.styleButton(transferButton, ThemeManager.ButtonVariant.PRIMARY);
        transferButton.addActionListener(e -> startTransfer());
        
        cancelButton = new JButton("Close");
        ThemeManager.styleButton(cancelButton, ThemeManager.ButtonVariant.CANCEL);
        // Close discards the form without recording the session state; only startTransfer records
        // it.
        cancelButton.addActionListener(e -> dispose());

        buttonPanel.add(cancelButton);
        buttonPanel.add(transferButton);

        content.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(content);
        // Prefill runs once every widget exists, and updateOptionStates runs last so that
        // enablement reflects the restored direction, mode and host type rather than the initial
        // defaults.
        prefillFromLastTransfer();
        ThemeManager.applyThemeToWindow(this);
        updateOptionStates();
    }

    /**
     * Copies the saved snapshot back into the widgets, skipping null text and enum values so those
     * widgets keep their defaults. Afterwards, a host type named by the connection profile
     * replaces the restored one when the connection is saved or when no snapshot exists.
     */
    private void prefillFromLastTransfer() {
        if (lastTransferState != null) {
            if (lastTransferState.hostType != null) {
                hostTypeCombo.setSelectedItem(lastTransferState.hostType);
            }
            // Each radio pair is driven from one boolean, so exactly one radio of the group ends
            // up selected.
            sendRadio.setSelected(lastTransferState.isSend);
            receiveRadio.setSelected(!lastTransferState.isSend);
            if (lastTransferState.localFile != null) {
                localFileField.setText(lastTransferState.localFile);
            }
            if (lastTransferState.hostFile != null) {
                hostFileField.setText(lastTransferState.hostFile);
            }
            asciiRadio.setSelected(lastTransferState.isAscii);
            binaryRadio.setSelected(!lastTransferState.isAscii);
            // Only a positive size is applied; zero or a negative value leaves the combo's current
            // selection alone.
            if (lastTransferState.mtu > 0) {
                mtuCombo.setSelectedItem(lastTransferState.mtu);
            }
            crCheck.setSelected(lastTransferState.crFlag);
            remapCheck.setSelected(lastTransferState.remapFlag);
            appendCheck.setSelected(lastTransferState.append);
            overwriteCheck.setSelected(lastTransferState.overwrite);
            if (lastTransferState.recfm != null) {
                recfmField.setText(lastTransferState.recfm);
            }
            if (lastTransferState.lrecl != null) {
                lreclField.setText(lastTransferState.lrecl);
            }
            if (lastTransferState.blksize != null) {
                blksizeField.setText(lastTransferState.blksize);
            }
            if (lastTransferState.units != null) {
                unitsCombo.setSelectedItem(lastTransferState.units);
            }
            if (lastTransferState.space != null) {
                spaceField.setText(lastTransferState.space);
            }
            if (lastTransferState.dirBlocks != null) {
                dirField.setText(lastTransferState.dirBlocks);
            }
            if (lastTransferState.options != null) {
                optionsField.setText(lastTransferState.options);
            }
        }

        // The profile lookup is skipped when there is no coordinator, client or config. For
        // example, a saved connection whose profile says CMS reopens in CMS even if the last
        // transfer used TSO, and the combo listener then turns a restored host name "DATA.TXT"
        // into "DATA TXT".
        if (coordinator != null && coordinator.getClient() != null) {
            ConnectionConfig config = coordinator.getClient().getConfig();
            if (config != null) {
                FTConfig.HostType profileHostType = config.getFtHostType();
                if (profileHostType != null) {
                    // For a connection that is not saved, a recorded snapshot's host type takes
                    // precedence over the profile.
                    if (config.isSavedConnection() || lastTransferState == null) {
                        hostTypeCombo.setSelectedItem(profileHostType);
                    }
                }
            }
        }
    }

    /**
     * Derives enabled states from the current direction, mode and host type. It only enables and
     * disables widgets and never clears their values, so disabled fields keep text that is still
     * recorded and may later be restored.
     */
    private void updateOptionStates() {
        boolean isSend = sendRadio.isSelected();
        boolean isAscii = asciiRadio.isSelected();
        FTConfig.HostType hType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        boolean isTSO = hType == FTConfig.HostType.TSO;
        boolean isCMS = hType == FTConfig.HostType.CMS;

        // Append/Overwrite is allowed for both send and receive
        appendCheck.setEnabled(true);
        overwriteCheck.setEnabled(true);

        // ASCII specific checks only active in ASCII mode
        crCheck.setEnabled(isAscii);
        remapCheck.setEnabled(isAscii);

        // Allocation fields active only in Send mode; RECFM/LRECL for TSO and CMS, the rest for TSO only
        recfmField.setEnabled(isSend && (isTSO || isCMS));
        lreclField.setEnabled(isSend && (isTSO || isCMS));
        blksizeField.setEnabled(isSend && isTSO);
        unitsCombo.setEnabled(isSend && isTSO);
        spaceField.setEnabled(isSend && isTSO);
        dirField.setEnabled(isSend && isTSO);

        // CMS options panel active only for CMS
        optionsField.setEnabled(isCMS);
    }

    /**
     * Pairs a component with a fixed 130-pixel label so all rows line up in one column, and adds a
     * 5-pixel gap below each row.
     */
    private JPanel createRow(String labelText, Component component) {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setOpaque(false);
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(130, 25));
        panel.add(label, BorderLayout.WEST);
        panel.add(component, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(0, 0, 5, 0));
        return panel;
    }

    /**
     * Puts the chosen file's absolute path into the local field; cancelling the chooser changes
     * nothing.
     */
    private void browseLocalFile() {
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            localFileField.setText(f.getAbsolutePath());

            // Autofill hostFileField if it is empty or still matches the host file of the last transfer
            FTConfig.HostType selectedType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
            // The host name counts as unedited when it is blank or equal to the last recorded host
            // file. Picking /tmp/new.csv therefore replaces a host field that still reads the
            // previous session's name with "new.csv" ("new csv" on CMS), but keeps a different
            // name the user typed.
            boolean isHostFileUntouchedOrDefault = hostFileField.getText().trim().isEmpty() ||
                    (lastTransferState != null && hostFileField.getText().trim().equals(lastTransferState.hostFile));

            if (isHostFileUntouchedOrDefault) {
                hostFileField.setText(formatHostFilename(f.getName(), selectedType));
            }
        }
    }

    /**
     * Opens the host directory browser seeded with the current host name. On confirmation it
     * copies the chosen name back plus, for TSO, any known record attributes, then suggests a
     * local name if the local field looks unedited.
     */
    private void browseHostDirectory() {
        FTConfig.HostType hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        String currentHostFile = hostFileField.getText().trim();
        
        // Default to "* * A" for CMS if the host field is empty, "*" or "* * *"
        if (hostType == FTConfig.HostType.CMS && (currentHostFile.isEmpty() || currentHostFile.equals("* * *") || currentHostFile.equals("*"))) {
            currentHostFile = "* * A";
        }

        // The result is read right after setVisible returns, so only a confirmed dialog with a
        // non-null selection changes any field.
        HostDirectoryDialog dlg = new HostDirectoryDialog(
                this,
                coordinator.getClient(),
                hostType,
                currentHostFile);

        dlg.setVisible(true);

        if (dlg.isConfirmed() && dlg.getSelectedHostFile() != null) {
            hostFileField.setText(dlg.getSelectedHostFile());
            
            HostDirectoryEntry entry = dlg.getSelectedEntry();
            if (entry != null && hostType == FTConfig.HostType.TSO) {
                // Attributes are copied only when the entry carries them: a blank RECFM and a
                // non-positive LRECL or BLKSIZE leave those fields as they were.
                if (entry.getRecfm() != null && !entry.getRecfm().trim().isEmpty()) {
                    recfmField.setText(entry.getRecfm().trim());
                }
                if (entry.getLrecl() > 0) {
                    lreclField.setText(String.valueOf(entry.getLrecl()));
                }
                if (entry.getBlksize() > 0) {
                    blksizeField.setText(String.valueOf(entry.getBlksize()));
                }
            }

            // Uses the same unedited test as browseLocalFile, here so a local path the user chose
            // is not overwritten.
            boolean isLocalFileUntouchedOrDefault = localFileField.getText().trim().isEmpty() ||
                    (lastTransferState != null && localFileField.getText().trim().equals(lastTransferState.localFile));
            
            if (isLocalFileUntouchedOrDefault) {
                // Quotes are stripped so that a quoted TSO name such as 'USER.PROJ.DATA' yields
                // DATA rather than a name ending in a quote.
                String hostFileNoQuotes = dlg.getSelectedHostFile().replace("'", "").replace("\"", "");
                
                String guessedLocalName;
                if (hostType == FTConfig.HostType.CMS) {
                    // Format CMS host file name (e.g. "CONFIG EXEC") into local filename "config.exec"
                    String[] cmsParts = hostFileNoQuotes.trim().split("\\s+");
                    // Tokens after the second are dropped, so "PROFILE EXEC A" gives
                    // "profile.exec"; a single token is just lowercased.
                    if (cmsParts.length >= 2) {
                        guessedLocalName = cmsParts[0].toLowerCase() + "." + cmsParts[1].toLowerCase();
                    } else if (cmsParts.length == 1) {
                        guessedLocalName = cmsParts[0].toLowerCase();
                    } else {
                        guessedLocalName = hostFileNoQuotes;
                    }
                } else {
                    // For TSO, take the last qualifier of the dataset name
                    int lastDot = hostFileNoQuotes.lastIndexOf('.');
                    // Requiring lastDot greater than 0 keeps the whole name when there is no dot
                    // or only a leading one. TSO names keep their case, unlike CMS ones.
                    if (lastDot > 0) {
                        guessedLocalName = hostFileNoQuotes.substring(lastDot + 1);
                    } else {
                        guessedLocalName = hostFileNoQuotes;
                    }
                }
                
                // The guess is a bare name with no directory part, unlike the absolute path that
                // browseLocalFile stores.
                localFileField.setText(guessedLocalName);
            }
        }
    }

    /**
     * Builds an FTConfig from the form and starts it. Both names are required, and the dialog
     * stays open with a message on an empty name or a coordinator error so the user can correct
     * the form and retry.
     */
    private void startTransfer() {
        if (localFileField.getText().trim().isEmpty() || hostFileField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Local and Host filenames are required.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        FTConfig.HostType ht = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        // Both radios are read; they are complementary because they share a ButtonGroup with
        // receive preselected.
        boolean receive = receiveRadio.isSelected();
        boolean send = sendRadio.isSelected();

        FTConfig config = new FTConfig();
        config.setHostType(ht);
        config.setLocalFilename(localFileField.getText().trim());
        config.setHostFilename(hostFileField.getText().trim());
        config.setReceive(receive);
        config.setAscii(asciiRadio.isSelected());
        // CR and remap are passed even in binary mode, where their boxes are only disabled, not
        // cleared.
        config.setCrFlag(crCheck.isSelected());
        config.setRemapFlag(remapCheck.isSelected());
        // The append and overwrite boxes map differently by direction. On receive both become
        // plain flags. On send, overwrite becomes ExistAction.REPLACE and append becomes the
        // append flag, and an unchecked box leaves the config's own default in place.
        if (receive) {
            config.setAppend(appendCheck.isSelected());
            config.setOverwrite(overwriteCheck.isSelected());
        } else {
            if (overwriteCheck.isSelected()) {
                config.setExistAction(FTConfig.ExistAction.REPLACE);
            }
            if (appendCheck.isSelected()) {
                config.setAppend(true);
            }
        }

        // A null selection leaves FTConfig's default buffer size.
        Integer mtu = (Integer) mtuCombo.getSelectedItem();
        if (mtu != null) {
            config.setDftBufferSize(mtu);
        }

        // Allocation Options for TSO/CMS if sending
        if (send) {
            if (ht == FTConfig.HostType.TSO) {
                // For TSO the values are passed as trimmed strings, which may be empty.
                config.setRecfm(recfmField.getText().trim());
                config.setLrecl(lreclField.getText().trim());
                config.setBlksize(blksizeField.getText().trim());
                
                String space = spaceField.getText().trim();
                String dirBlocks = dirField.getText().trim();
                
                // Units, space and directory blocks are set only when space or directory blocks
                // are given, so a blank pair sends no units even though the combo always shows
                // one. A null units selection falls back to DEFAULT.
                if (!space.isEmpty() || !dirBlocks.isEmpty()) {
                    FTConfig.AllocationUnit units = (FTConfig.AllocationUnit) unitsCombo.getSelectedItem();
                    config.setUnits(units != null ? units : FTConfig.AllocationUnit.DEFAULT);
                    config.setSpace(space);
                    config.setDirectoryBlocks(dirBlocks);
                }
            } else if (ht == FTConfig.HostType.CMS) {
                config.setRecfm(recfmField.getText().trim());
                config.setLrecl(lreclField.getText().trim());
                config.setOptions(optionsField.getText().trim());
            }
        }

        // Recorded before starting, so the next dialog is prefilled even when the coordinator
        // returns an error.
        recordSessionTransfer();

        // A null result means the transfer was accepted and the dialog closes; any other string is
        // shown as the error.
        String err = coordinator.startTransfer(config);
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, "Transfer Error", JOptionPane.ERROR_MESSAGE);
        } else {
            dispose();
        }
    }

    /**
     * Snapshots every widget, disabled ones included, into a new TransferSessionState and replaces
     * the class-wide one. Text is trimmed, and a missing buffer-size selection is stored as 2500.
     */
    public void recordSessionTransfer() {
        TransferSessionState state = new TransferSessionState();
        state.hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        state.isSend = sendRadio.isSelected();
        state.localFile = localFileField.getText().trim();
        state.hostFile = hostFileField.getText().trim();
        state.isAscii = asciiRadio.isSelected();
        Integer m = (Integer) mtuCombo.getSelectedItem();
        state.mtu = m != null ? m.intValue() : 2500;
        state.crFlag = crCheck.isSelected();
        state.remapFlag = remapCheck.isSelected();
        state.append = appendCheck.isSelected();
        state.overwrite = overwriteCheck.isSelected();
        state.recfm = recfmField.getText().trim();
        state.lrecl = lreclField.getText().trim();
        state.blksize = blksizeField.getText().trim();
        state.units = (FTConfig.AllocationUnit) unitsCombo.getSelectedItem();
        state.space = spaceField.getText().trim();
        state.dirBlocks = dirField.getText().trim();
        state.options = optionsField.getText().trim();
        lastTransferState = state;
    }

    // Getters
    public JComboBox<FTConfig.HostType> getHostTypeCombo() { return hostTypeCombo; }
    /**
     * Each getter returns the live widget itself, so changes made through it act directly on this
     * dialog.
     */
    public JRadioButton getSendRadio() { return sendRadio; }
    public JRadioButton getReceiveRadio() { return receiveRadio; }
    public JTextField getLocalFileField() { return localFileField; }
    public JTextField getHostFileField() { return hostFileField; }
    public JRadioButton getAsciiRadio() { return asciiRadio; }
    public JRadioButton getBinaryRadio() { return binaryRadio; }
    public JComboBox<Integer> getMtuCombo() { return mtuCombo; }
    public JCheckBox getCrCheck() { return crCheck; }
    public JCheckBox getRemapCheck() { return remapCheck; }
    public JCheckBox getAppendCheck() { return appendCheck; }
    public JCheckBox getOverwriteCheck() { return overwriteCheck; }
    public JTextField getRecfmField() { return recfmField; }
    public JTextField getLreclField() { return lreclField; }
    public JTextField getBlksizeField() { return blksizeField; }
    public JComboBox<FTConfig.AllocationUnit> getUnitsCombo() { return unitsCombo; }
    public JTextField getSpaceField() { return spaceField; }
    public JTextField getDirField() { return dirField; }
    public JTextField getOptionsField() { return optionsField; }

    private void applyTheme(Container container) {
        Color inputBg = new Color(40, 40, 40);
        Color foreColor = new Color(200, 200, 200);

        for (Component c : container.getComponents()) {
            c.setForeground(foreColor);
            if (c instanceof JTextField || c instanceof JComboBox) {
                c.setBackground(inputBg);
                if (c instanceof JTextField) {
                    ((JTextField) c).setCaretColor(foreColor);
                    ((JTextField) c).setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(new Color(60, 60, 60)),
                            new EmptyBorder(2, 5, 2, 5)
                    ));
                }
            } else if (c instanceof JButton) {
                c.setBackground(new Color(50, 50, 50));
                c.setFocusable(false);
            } else if (c instanceof JRadioButton || c instanceof JCheckBox) {
                ((JComponent) c).setOpaque(false);
                c.setFocusable(false);
            }

            if (c instanceof Container) {
                applyTheme((Container) c);
            }
        }
    }
}
