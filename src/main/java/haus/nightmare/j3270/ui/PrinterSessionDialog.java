/*
 * Opens a host printer session from a small form and mirrors what the host prints into a read-only
 * preview. connect validates the form, builds a PrinterConfig, opens a PD3270 for the output,
 * wraps it in a DS3270P and a Telnet3270EP transport, then connects on a background thread. Status
 * messages from the library are moved onto the Swing event thread and passed to onStatus, which
 * ignores sessions already ended and ends the current one on a disconnect status. The fields
 * session and printer are the shared state: session being null means not connected, and it drives
 * which controls are enabled. A half-second timer copies the captured text into the preview only
 * when the byte count has changed.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.printer.DS3270P;
import haus.nightmare.lib3270j.printer.PD3270;
import haus.nightmare.lib3270j.printer.PrinterConfig;
import haus.nightmare.lib3270j.printer.PrinterConstants;
import haus.nightmare.lib3270j.printer.Telnet3270EP;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * File › 3287 Printer Session: connects a host printer LU (TN3270E, device type IBM-3287-1 by
 * default) and shows what the host prints. Output is always kept for the preview and can also
 * go to a file (appended) or be piped to a command such as {@code lp}.
 */
public class PrinterSessionDialog extends JDialog {

    private static final Logger log = Logger.getLogger(PrinterSessionDialog.class.getName());

    /**
     * These labels are both the combo items and the values compared in connect and
     * updateTargetControls, so renaming one here keeps both sides in step.
     */
    private static final String OUT_PREVIEW = "Preview only";
    private static final String OUT_FILE = "File";
    private static final String OUT_COMMAND = "Command";

    private final JTextField hostField = new JTextField(18);
    private final JTextField portField = new JTextField(5);
    private final JCheckBox tlsCheck = new JCheckBox("TLS");
    private final JTextField luField = new JTextField(10);
    private final JTextField associateField = new JTextField(10);
    private final JComboBox<String> deviceCombo = new JComboBox<>(new String[] {
            PrinterConstants.DEV_IBM_3287_1, PrinterConstants.DEV_IBM_3287_2, PrinterConstants.DEV_IBM_3286_2});
    private final JComboBox<String> outputCombo = new JComboBox<>(new String[] {OUT_PREVIEW, OUT_FILE, OUT_COMMAND});
    private final JTextField targetField = new JTextField(18);
    private final JButton browseButton = new JButton("Browse...");
    private final JButton connectButton = new JButton("Connect");
    private final JButton disconnectButton = new JButton("Disconnect");
    private final JLabel statusLabel = new JLabel("Not connected");
    private final JTextArea outputArea = new JTextArea();
    /**
     * Started by connect and stopped by endSession and dispose; it calls refreshOutput on the
     * event thread.
     */
    private final Timer refreshTimer;

    /**
     * Null means no session; the status listener compares its own session with this field, so
     * clearing it makes later statuses from that session be dropped.
     */
    private volatile Telnet3270EP session;
    /** The last session that its own disconnect ended here (not the user's Disconnect). */
    private Telnet3270EP failedSession;
    /**
     * Not cleared by endSession, so the preview and Clear Output still work on the last job after
     * the session ends.
     */
    private volatile PD3270 printer;
    /**
     * -1 is never a real count, so the next refreshOutput copies the text even when the capture
     * holds 0 bytes.
     */
    private long shownBytes = -1;

    /**
     * @param owner the main window
     * @param host  the host to prefill (the display session's)
     * @param port  the port to prefill
     * @param tls   whether to prefill TLS
     */
    public PrinterSessionDialog(Frame owner, String host, int port, boolean tls) {
        // Not modal, so the main window stays usable while the printer session runs.
        super(owner, "3287 Printer Session", false);
        // Closing only hides the dialog; a running session keeps printing until Disconnect or
        // dispose.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        AppIcon.applyTo(this);

        hostField.setText(host != null ? host : "");
        // A port of 0 or less is shown as 23, for example port 0 gives "23".
        portField.setText(String.valueOf(port > 0 ? port : 23));
        tlsCheck.setSelected(tls);
        // Editable, so a device type not in the list can be typed; connect uses whatever text is
        // selected, trimmed.
        deviceCombo.setEditable(true);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        row(form, g, 0, "Host:", hostField, labelled("Port:", portField), tlsCheck);
        row(form, g, 1, "Printer LU (optional):", luField, labelled("or associate with display LU:", associateField));
        row(form, g, 2, "Device type:", deviceCombo);
        row(form, g, 3, "Output:", outputCombo, targetField, browseButton);

        outputArea.setEditable(false);
        outputArea.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleTextArea(outputArea);
        JScrollPane scroll = new JScrollPane(outputArea);
        ThemeManager.styleScrollPane(scroll);
        scroll.setBorder(ThemeManager.createTitledBorder("Printed Output"));
        scroll.setPreferredSize(new Dimension(680, 320));

        statusLabel.setForeground(ThemeManager.getFgMuted());
        JButton clearButton = new JButton("Clear Output");
        JButton closeButton = new JButton("Close");
        ThemeManager.styleButton(clearButton, ThemeManager.ButtonVariant.DEFAULT);
        ThemeManager.styleButton(browseButton, ThemeManager.ButtonVariant.DEFAULT);
        ThemeManager.styleButton(connectButton, ThemeManager.ButtonVariant.PRIMARY);
        ThemeManager.styleButton(disconnectButton, ThemeManager.ButtonVariant.DANGER);
        ThemeManager.styleButton(closeButton, ThemeManager.ButtonVariant.CANCEL);
        for (JTextField f : new JTextField[] {hostField, portField, luField, associateField, targetField}) {
            ThemeManager.styleTextField(f);
        }
        ThemeManager.styleCheckBox(tlsCheck);
        ThemeManager.styleComboBox(deviceCombo);
        ThemeManager.styleComboBox(outputCombo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(clearButton);
        buttons.add(connectButton);
        buttons.add(disconnectButton);
        buttons.add(closeButton);
        JPanel south = new JPanel(new BorderLayout(8, 8));
        south.add(statusLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);

        JPanel main = new JPanel(new BorderLayout(8, 8));
        main.setBorder(new EmptyBorder(10, 10, 10, 10));
        main.add(form, BorderLayout.NORTH);
        main.add(scroll, BorderLayout.CENTER);
        main.add(south, BorderLayout.SOUTH);
        setContentPane(main);

        outputCombo.addActionListener(e -> updateTargetControls());
        browseButton.addActionListener(e -> browseFile());
        connectButton.addActionListener(e -> connect());
        disconnectButton.addActionListener(e -> disconnect());
        // Resets the library's capture as well as the text area, otherwise the next refresh would
        // copy the old text back; shownBytes -1 forces that refresh to redraw.
        clearButton.addActionListener(e -> {
            PD3270 pd = printer;
            if (pd != null) {
                pd.resetCapture();
            }
            outputArea.setText("");
            shownBytes = -1;
        });
        closeButton.addActionListener(e -> setVisible(false));
        // The preview is polled: print data arrives on the network thread in many small writes,
        // and twice a second is enough to watch a job come in.
        refreshTimer = new Timer(500, e -> refreshOutput());

        // Sets the initial enabled state: Preview only is selected, so the target field and Browse
        // start disabled.
        updateTargetControls();
        setConnectedControls(false);
        ThemeManager.applyThemeToWindow(this);
        pack();
        setLocationRelativeTo(owner);
    }

    private static JPanel labelled(String label, java.awt.Component c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        p.setOpaque(false);
        p.add(new JLabel(label));
        p.add(c);
        return p;
    }

    /** One form row: the label in the first column, the parts side by side in the second. */
    private static void row(JPanel form, GridBagConstraints g, int y, String label, java.awt.Component... parts) {
        g.gridy = y;
        g.gridx = 0;
        form.add(new JLabel(label), g);
        JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        line.setOpaque(false);
        for (java.awt.Component c : parts) {
            line.add(c);
        }
        g.gridx = 1;
        form.add(line, g);
    }

    private void updateTargetControls() {
        Object out = outputCombo.getSelectedItem();
        // The target can be edited only for File or Command and only while no session exists;
        // Browse applies to File alone.
        targetField.setEnabled(!OUT_PREVIEW.equals(out) && session == null);
        browseButton.setEnabled(OUT_FILE.equals(out) && session == null);
    }

    private void setConnectedControls(boolean connected) {
        for (java.awt.Component c : new java.awt.Component[] {hostField, portField, tlsCheck, luField,
                associateField, deviceCombo, outputCombo}) {
            c.setEnabled(!connected);
        }
        connectButton.setEnabled(!connected);
        disconnectButton.setEnabled(connected);
        updateTargetControls();
    }

    private void browseFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Print to File");
        // An empty target suggests print.txt in the chooser.
        fc.setSelectedFile(new File(targetField.getText().trim().isEmpty() ? "print.txt" : targetField.getText().trim()));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            targetField.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /** Builds the printer chain (output, data-stream handler, transport) and connects off the EDT. */
    private void connect() {
        String host = hostField.getText().trim();
        int port;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            // A port that is not a number becomes -1 so the range check below rejects it, as it
            // does "0" or "70000".
            port = -1;
        }
        if (host.isEmpty() || port < 1 || port > 65535) {
            JOptionPane.showMessageDialog(this, "Enter a host and a port between 1 and 65535.",
                    "Printer Session", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Object out = outputCombo.getSelectedItem();
        String target = targetField.getText().trim();
        // File and Command need a target; Preview only ignores the field.
        if (!OUT_PREVIEW.equals(out) && target.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the " + (OUT_FILE.equals(out) ? "file" : "command")
                    + " to print to.", "Printer Session", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String lu = luField.getText().trim();
        // A blank LU is passed as null rather than an empty name.
        PrinterConfig config = new PrinterConfig(host, port, lu.isEmpty() ? null : lu, tlsCheck.isSelected());
        String assoc = associateField.getText().trim();
        if (!assoc.isEmpty()) {
            config.setAssociatedDisplayLuName(assoc);
        }
        Object device = deviceCombo.getSelectedItem();
        if (device != null && !device.toString().trim().isEmpty()) {
            config.setDeviceType(device.toString().trim());
        }
        if (OUT_FILE.equals(out)) {
            config.setDestinationType(PrinterConfig.DestinationType.FILE);
            config.setDestinationTarget(target);
        } else if (OUT_COMMAND.equals(out)) {
            config.setDestinationType(PrinterConfig.DestinationType.COMMAND);
            config.setDestinationTarget(target);
        } else {
            config.setDestinationType(PrinterConfig.DestinationType.MEMORY);
        }
        // A final copy of port, because port is assigned again in the catch above and so cannot be
        // captured by the lambda.
        final int p = port;
        config.setCertificateVerifier((chain, authType, ex) ->
                UntrustedCertificateDialog.showPrompt(this, host, p, chain, ex));

        PD3270 pd = new PD3270(config);
        // On failure nothing is stored in the fields, so the dialog stays in its unconnected
        // state.
        if (!pd.openPrinter(null)) {
            JOptionPane.showMessageDialog(this, "Could not open the printer output: " + target,
                    "Printer Session", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Telnet3270EP ep = new Telnet3270EP(config, new DS3270P(null, config, pd, null, null, null));
        // The listener may be called off the event thread; invokeLater moves it there, and the
        // captured ep lets onStatus tell this session from a newer one.
        ep.setStatusListener((code, message) -> SwingUtilities.invokeLater(() -> onStatus(ep, code, message)));
        // Stored before the connect thread starts, so every status from ep finds session equal to
        // ep.
        printer = pd;
        session = ep;
        outputArea.setText("");
        shownBytes = -1;
        setConnectedControls(true);
        refreshTimer.start();

        // The network connect blocks, so it runs on its own thread rather than the event thread.
        new Thread(() -> {
            try {
                ep.connect();
            } catch (IOException e) {
                log.log(Level.WARNING, "Printer session connect failed", e);
                SwingUtilities.invokeLater(() -> {
                    // The failed connect has already reported its disconnect, whose status ended the
                    // session here; after the user's Disconnect the reason is not shown.
                    if (failedSession == ep) {
                        statusLabel.setText("Connection failed: " + e.getMessage());
                        JOptionPane.showMessageDialog(this, "Could not connect the printer session: " + e.getMessage(),
                                "Printer Session", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }, "Printer-Connect").start();
    }

    private void onStatus(Telnet3270EP ep, int code, String message) {
        // A status can still be queued after endSession or a newer connect has replaced the
        // session.
        if (session != ep) {
            return; // a status from a session already ended here
        }
        statusLabel.setText(message);
        // Refreshed before ending so the last bytes received are shown.
        refreshOutput();
        if (code == PrinterConstants.STATUS_DISCONNECTED) {
            // Marks that this session ended through its own disconnect, which tells the connect
            // thread to report its exception to the user.
            failedSession = ep;
            endSession();
            statusLabel.setText(message);
        }
    }

    private void disconnect() {
        // Does nothing without a session; failedSession is not set here, so a connect error
        // arriving after a user Disconnect is not shown.
        if (session != null) {
            endSession();
            statusLabel.setText("Disconnected");
        }
    }

    /** Drops the session and closes the output; the closing runs off the EDT. */
    private void endSession() {
        // The pair is copied before session is cleared, so the background thread closes exactly
        // this session while onStatus starts ignoring it.
        Telnet3270EP ep = session;
        PD3270 pd = printer;
        session = null;
        setConnectedControls(false);
        refreshTimer.stop();
        // Disconnecting and closing the output may block, so they run off the event thread; the
        // final refresh afterwards picks up output written before the close.
        new Thread(() -> {
            if (ep != null) {
                ep.disconnect();
            }
            if (pd != null) {
                pd.closePrinter();
            }
            SwingUtilities.invokeLater(this::refreshOutput);
        }, "Printer-Disconnect").start();
    }

    private void refreshOutput() {
        PD3270 pd = printer;
        // Skipped when the count is unchanged, so the twice-a-second poll does not reset the text
        // and scroll position for nothing.
        if (pd == null || pd.getByteCount() == shownBytes) {
            return;
        }
        shownBytes = pd.getByteCount();
        // The whole capture replaces the text, and the caret moves to its end so the newest output
        // stays in view.
        outputArea.setText(pd.getCapturedText());
        outputArea.setCaretPosition(outputArea.getDocument().getLength());
    }

    /** Ends the printer session, if any, before the dialog goes away. */
    @Override
    public void dispose() {
        // Ends a live session so its connection and output are closed before the dialog goes away.
        if (session != null) {
            endSession();
        }
        // Stopped even without a session; stopping a timer that is not running does nothing.
        refreshTimer.stop();
        super.dispose();
    }
}
