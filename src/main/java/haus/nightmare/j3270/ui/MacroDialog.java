/*
 * Hosts a non-modal Swing editor for <HASCRIPT> macro XML and runs the text through a Macro bound
 * to the current terminal client. Play parses the editor text, hands the screens and the latest
 * client to the dialog's single Macro, and starts it. The dialog is that Macro's listener and
 * prompt handler, so state changes, matched screens, actions, messages and input prompts come back
 * here from whatever thread the macro calls on. Log writes and button updates go through the event
 * thread. Each loaded file is also registered as a chained macro, and the volatile field active
 * tracks which running macro Pause and Stop act on.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.macro.Macro;
import haus.nightmare.lib3270j.macro.MacroScreen;
import haus.nightmare.lib3270j.macro.MacroScreens;
import haus.nightmare.lib3270j.macro.MacroXmlParser;
import haus.nightmare.lib3270j.macro.action.MacroAction;
import haus.nightmare.lib3270j.macro.action.MacroActionPrompt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Play / Edit IBM Host On-Demand XML Macro files (<HASCRIPT>).
 */
public class MacroDialog extends JDialog implements Macro.MacroListener, Macro.MacroPromptHandler {

    /**
     * May be null while disconnected; it reaches the macro only when Play runs, so replacing it
     * does not affect a macro that is already running.
     */
    private Telnet3270Client client;
    /**
     * May be null; the screen and action callbacks check it before repainting.
     */
    private final TerminalPanel terminalPanel;
    /**
     * The one Macro reused by every Play: its screens are replaced on each run, and the chained
     * macros registered on it by loadMacroFile accumulate for the dialog's lifetime.
     */
    private Macro macro;
    /** The macro last started: this dialog's own or one it chained to; Pause and Stop act on it. */
    private volatile Macro active;

    /**
     * The editor text is what Play parses and Save writes, so unsaved edits are what runs.
     */
    private JTextArea xmlArea;
    private JTextArea logArea;
    private JLabel statusLabel;
    private JButton playBtn;
    private JButton pauseBtn;
    private JButton stopBtn;

    /**
     * The false argument makes the dialog non-modal, so the terminal stays usable while a macro
     * runs.
     */
    public MacroDialog(Frame owner, Telnet3270Client client, TerminalPanel terminalPanel) {
        super(owner, "IBM HoD XML Macro Runtime (<HASCRIPT>)", false);
        this.client = client;
        this.terminalPanel = terminalPanel;
        AppIcon.applyTo(this);

        // The listener and prompt handler are registered before any Play, so the first state
        // change of a run already reaches macroStateChanged.
        this.macro = new Macro(client);
        this.macro.addMacroListener(this);
        this.macro.setPromptHandler(this);

        buildUI();
        setSize(780, 580);
        setLocationRelativeTo(owner);
    }

    /**
     * Points the dialog at another client (or none), as the program does after each connect; the
     * next Play runs against it.
     *
     * @param client the current client, or null when disconnected
     */
    public void setClient(Telnet3270Client client) {
        // Only stores the reference; playMacro passes it to the macro at the next Play.
        this.client = client;
    }

    private void buildUI() {
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(new EmptyBorder(12, 14, 12, 14));

        Font mainFont = ThemeManager.getUiFont();

        // Header / Description
        JPanel headerPanel = new JPanel(new BorderLayout(5, 5));
        headerPanel.setOpaque(false);
        JLabel desc = new JLabel("<html>Load, edit, and execute IBM Host On-Demand XML Macro files (<code>.mac</code> / <code>&lt;HASCRIPT&gt;</code>).<br>Automates host flows via screen descriptors, actions, variables, and state transitions.</html>");
        desc.setFont(mainFont);
        headerPanel.add(desc, BorderLayout.CENTER);
        contentPanel.add(headerPanel, BorderLayout.NORTH);

        // Center: SplitPane with Macro XML source on Top, and Execution Log on Bottom
        xmlArea = new JTextArea();
        xmlArea.setFont(ThemeManager.getMonospacedUiFont());
        xmlArea.setLineWrap(false);
        // Starts with a sample macro so Play has something to parse before any file is loaded.
        xmlArea.setText(getDefaultMacroXml());
        ThemeManager.styleTextArea(xmlArea);
        JScrollPane xmlScroll = new JScrollPane(xmlArea);
        ThemeManager.styleScrollPane(xmlScroll);
        xmlScroll.setBorder(ThemeManager.createTitledBorder("Macro XML (<HASCRIPT>)"));

        logArea = new JTextArea();
        logArea.setFont(ThemeManager.getMonospacedUiFont(Font.PLAIN, -1));
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        ThemeManager.styleTextArea(logArea);
        JScrollPane logScroll = new JScrollPane(logArea);
        ThemeManager.styleScrollPane(logScroll);
        logScroll.setBorder(ThemeManager.createTitledBorder("Execution Log"));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, xmlScroll, logScroll);
        // Extra height on resize goes 65% to the XML editor and 35% to the log.
        split.setResizeWeight(0.65);
        split.setOpaque(false);
        contentPanel.add(split, BorderLayout.CENTER);

        // Footer: Status & Control buttons
        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
        bottomPanel.setOpaque(false);

        statusLabel = new JLabel("Status: Stopped");
        statusLabel.setForeground(ThemeManager.getFgMuted());
        statusLabel.setFont(mainFont);
        bottomPanel.add(statusLabel, BorderLayout.WEST);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnPanel.setOpaque(false);

        JButton loadBtn = new JButton("Load .mac...");
        ThemeManager.styleButton(loadBtn, ThemeManager.ButtonVariant.DEFAULT);
        loadBtn.setFont(mainFont);
        loadBtn.addActionListener(e -> loadMacroFile());

        JButton saveBtn = new JButton("Save .mac...");
        ThemeManager.styleButton(saveBtn, ThemeManager.ButtonVariant.DEFAULT);
        saveBtn.setFont(mainFont);
        saveBtn.addActionListener(e -> saveMacroFile());

        playBtn = new JButton("Play");
        ThemeManager.styleButton(playBtn, ThemeManager.ButtonVariant.PRIMARY);
        playBtn.setFont(mainFont);
        playBtn.addActionListener(e -> playMacro());

        pauseBtn = new JButton("Pause");
        ThemeManager.styleButton(pauseBtn, ThemeManager.ButtonVariant.DEFAULT);
        pauseBtn.setFont(mainFont);
        // Pause and Stop stay disabled until macroStateChanged reports a playing state.
        pauseBtn.setEnabled(false);
        pauseBtn.addActionListener(e -> togglePause());

        stopBtn = new JButton("Stop");
        ThemeManager.styleButton(stopBtn, ThemeManager.ButtonVariant.DEFAULT);
        stopBtn.setFont(mainFont);
        stopBtn.setEnabled(false);
        stopBtn.addActionListener(e -> stopMacro());

        JButton clearLogBtn = new JButton("Clear Log");
        ThemeManager.styleButton(clearLogBtn, ThemeManager.ButtonVariant.DEFAULT);
        clearLogBtn.setFont(mainFont);
        clearLogBtn.addActionListener(e -> logArea.setText(""));

        JButton closeBtn = new JButton("Close");
        ThemeManager.styleButton(closeBtn, ThemeManager.ButtonVariant.CANCEL);
        closeBtn.setFont(mainFont);
        closeBtn.addActionListener(e -> dispose());

        btnPanel.add(loadBtn);
        btnPanel.add(saveBtn);
        btnPanel.add(Box.createHorizontalStrut(8));
        btnPanel.add(playBtn);
        btnPanel.add(pauseBtn);
        btnPanel.add(stopBtn);
        btnPanel.add(clearLogBtn);
        btnPanel.add(Box.createHorizontalStrut(8));
        btnPanel.add(closeBtn);

        bottomPanel.add(btnPanel, BorderLayout.EAST);
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(contentPanel);
        ThemeManager.applyThemeToWindow(this);
    }

    private void loadMacroFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open IBM HoD Macro");
        fc.setFileFilter(new FileNameExtensionFilter("IBM Macro (*.mac, *.xml)", "mac", "xml"));
        // Cancelling the chooser leaves the editor and the log untouched.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators and a newline is appended after every line, so
                // "a\r\nb" becomes "a\nb\n" in the editor.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                xmlArea.setText(sb.toString());
                log("Loaded macro file: " + file.getName());
                // Runs after the editor is filled, so a file that fails to parse still loads for
                // editing; the failure is only logged.
                registerForPlayMacro(sb.toString());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to load macro file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * A loaded macro becomes known by its name to the {@code <playmacro>} actions of the macros
     * played here afterwards; it reports to this dialog like the dialog's own.
     */
    private void registerForPlayMacro(String xml) {
        // MacroXmlParser failures are caught here and logged, so a malformed file still stays in
        // the editor.
        try {
            MacroScreens screens = MacroXmlParser.parse(xml);
            // Reports to this dialog, so when this macro starts playing macroStateChanged makes it
            // the active macro for Pause and Stop.
            Macro chained = new Macro(screens);
            chained.addMacroListener(this);
            macro.registerChainedMacro(screens.getName(), chained);
            log("Known to <playmacro> as: " + screens.getName());
        } catch (RuntimeException ex) {
            log("Not usable by <playmacro>: " + ex.getMessage());
        }
    }

    private void saveMacroFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save IBM HoD Macro");
        fc.setFileFilter(new FileNameExtensionFilter("IBM Macro (*.mac, *.xml)", "mac", "xml"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // A dot anywhere in the name counts as an extension: "logon" is saved as "logon.mac",
            // while "logon.txt" and "my.logon" keep their names.
            if (!file.getName().contains(".")) {
                file = new File(file.getParentFile(), file.getName() + ".mac");
            }
            // FileOutputStream replaces an existing file of that name without asking.
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(xmlArea.getText());
                log("Saved macro file: " + file.getName());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to save macro file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void playMacro() {
        String xml = xmlArea.getText();
        // Whitespace-only text is rejected before any parsing.
        if (xml == null || xml.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Macro XML is empty.", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A null client and a connected but not full session both lead to the same confirmation;
        // answering No or closing the box aborts Play.
        if (client == null || !client.getConnectionState().isFullSession()) {
            int res = JOptionPane.showConfirmDialog(this, "Session is not currently connected to a host.\nDo you want to run macro anyway (descriptors will wait for connection)?",
                    "Not Connected", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (res != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {
            // The text is parsed again on every Play, so edits take effect without saving or
            // reloading. If parsing fails, setScreens and play are never reached.
            MacroScreens screens = MacroXmlParser.parse(xml);
            macro.setScreens(screens);
            // Picks up any client given through setClient since the last run.
            macro.setClient(client); // Ensure client reference is up-to-date
            // A macro with an empty name is logged as Untitled.
            log("Starting macro: " + (screens.getName().isEmpty() ? "Untitled" : screens.getName()));
            // Exceptions thrown by play land in the same catch as parse errors and are both logged
            // and shown.
            macro.play();
        } catch (Exception ex) {
            log("Parse / Launch Error: " + ex.getMessage());
            JOptionPane.showMessageDialog(this, "Macro parsing error: " + ex.getMessage(), "Macro Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void togglePause() {
        // The local variable shadows the field and targets a chained macro when one is active. In
        // any state other than the two checked below, the click does nothing.
        Macro macro = active != null ? active : this.macro;
        // 2 = playing, 4 = paused
        if (macro.getState() == 2) {
            macro.pause();
            // Set right away; macroStateChanged later sets the same text when the paused state
            // arrives, so the two agree.
            pauseBtn.setText("Resume");
            log("Macro paused.");
        } else if (macro.getState() == 4) {
            macro.resume();
            pauseBtn.setText("Pause");
            log("Macro resumed.");
        }
    }

    public void stopMacro() {
        (active != null ? active : macro).stop();
        log("Macro stopped by user.");
    }

    private void log(String message) {
        // Safe to call from macro threads: the append happens on the event thread, and since
        // invokeLater runs tasks in order, log lines keep their call order. Moving the caret to
        // the end keeps the newest line in view.
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    // --- Macro.MacroListener Implementation ---

    @Override
    public void macroStateChanged(Macro source, int oldState, int newState) {
        // A chaining macro that ends after the macro it chained to has started leaves the buttons
        // to that one.
        if (newState == Macro.STATE_PLAYING) {
            // Updated on the calling thread before the UI task is queued; volatile so togglePause
            // and stopMacro on the event thread see the new value. Example: macro A chains to B; B
            // reports playing, so active becomes B; A then ends and is ignored below; B's own stop
            // later resets the buttons.
            active = source;
        } else if (active != null && source != active) {
            // active is never cleared, so after a run ends it still names the last macro; the next
            // Play of any macro reassigns it.
            return;
        }
        SwingUtilities.invokeLater(() -> {
            switch (newState) {
                // The cases use literal state codes; every code other than 2, 4 and 8 falls to
                // default and resets the controls as stopped.
                case 2: // playing
                    statusLabel.setText("Status: Playing");
                    statusLabel.setForeground(ThemeManager.getFgMain());
                    playBtn.setEnabled(false);
                    pauseBtn.setEnabled(true);
                    pauseBtn.setText("Pause");
                    stopBtn.setEnabled(true);
                    break;
                case 4: // paused
                    statusLabel.setText("Status: Paused");
                    statusLabel.setForeground(ThemeManager.getFgMuted());
                    pauseBtn.setText("Resume");
                    break;
                // Matches the stopped layout except for the red status label, so Play becomes
                // available again straight away.
                case 8: // error
                    statusLabel.setText("Status: Error");
                    statusLabel.setForeground(Color.RED);
                    playBtn.setEnabled(true);
                    pauseBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    break;
                default:
                    statusLabel.setText("Status: Stopped");
                    statusLabel.setForeground(ThemeManager.getFgMuted());
                    playBtn.setEnabled(true);
                    pauseBtn.setEnabled(false);
                    pauseBtn.setText("Pause");
                    stopBtn.setEnabled(false);
                    break;
            }
        });
    }

    @Override
    public void macroScreenMatching(MacroScreen screen) {
        log("Matched screen: [" + screen.getName() + "]");
        if (terminalPanel != null) {
            // Repaints so the terminal shows the screen the macro just matched.
            terminalPanel.repaint();
        }
    }

    @Override
    public void macroActionExecuting(MacroAction action) {
        // Only the action's class name is logged, not its parameters.
        log("  -> Executing: " + action.getClass().getSimpleName());
        if (terminalPanel != null) {
            terminalPanel.repaint();
        }
    }

    @Override
    public void macroMessage(String title, String message) {
        log("Message [" + title + "]: " + message);
        // Queued with invokeLater, so the macro thread returns at once instead of waiting for the
        // message box to close.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(this, message, title.isEmpty() ? "Macro Message" : title, JOptionPane.INFORMATION_MESSAGE);
        });
    }

    @Override
    public void macroError(String errormessage) {
        log("ERROR: " + errormessage);
    }

    // --- Macro.MacroPromptHandler Implementation ---

    @Override
    public String prompt(MacroActionPrompt prompt) {
        // The dialog must be shown on the EDT; block the calling thread until it closes
        final AtomicReference<String> resultRef = new AtomicReference<>(null);
        // invokeAndWait cannot be called from the event thread, so on that thread the modal dialog
        // is shown directly. The AtomicReference carries the result out of the lambda either way.
        if (SwingUtilities.isEventDispatchThread()) {
            resultRef.set(showPromptModal(prompt));
        } else {
            try {
                // Blocks the macro thread until the user closes the prompt.
                SwingUtilities.invokeAndWait(() -> resultRef.set(showPromptModal(prompt)));
            } catch (Exception ex) {
                // Interruption or a failure inside the dialog is reported like a cancel, as null.
                return null;
            }
        }
        return resultRef.get();
    }

    private String showPromptModal(MacroActionPrompt prompt) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        // An empty description falls back to a generic label.
        JLabel descLabel = new JLabel(prompt.getDescription().isEmpty() ? "Enter parameter:" : prompt.getDescription());
        panel.add(descLabel, BorderLayout.NORTH);

        JTextField input;
        if (prompt.isEncrypted()) {
            // The length only sets the visible width: a len of 8 gives 8 columns, 40 is capped to
            // 25, and 0 or less gives 15. It does not limit how much can be typed. An encrypted
            // prompt masks the typed characters.
            input = new JPasswordField(prompt.getDefaultValue(), prompt.getLen() > 0 ? Math.min(prompt.getLen(), 25) : 15);
        } else {
            input = new JTextField(prompt.getDefaultValue(), prompt.getLen() > 0 ? Math.min(prompt.getLen(), 25) : 15);
        }
        panel.add(input, BorderLayout.CENTER);

        int option = JOptionPane.showConfirmDialog(this, panel,
                prompt.getTitle().isEmpty() ? "Macro Input Prompt" : prompt.getTitle(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            if (input instanceof JPasswordField) {
                // getPassword returns a char array, which is turned into a String for the macro.
                return new String(((JPasswordField) input).getPassword());
            } else {
                return input.getText();
            }
        }
        // Cancel, or closing the dialog, returns null.
        return null;
    }

    private String getDefaultMacroXml() {
        // The entry screen waits for the OIA status, types the userId variable followed by Enter,
        // and lists ReadyScreen as the next screen. ReadyScreen is the exit screen and shows a
        // message, which reaches macroMessage.
        return "<HASCRIPT name=\"SampleLogon\" timeout=\"15000\" usevars=\"true\">\n"
                + "  <vars>\n"
                + "    <create name=\"$userId\" type=\"string\" value=\"USER01\" />\n"
                + "    <create name=\"$count\" type=\"integer\" value=\"0\" />\n"
                + "  </vars>\n"
                + "\n"
                + "  <screen name=\"LogonScreen\" entryscreen=\"true\">\n"
                + "    <description>\n"
                + "      <oia status=\"NOTINHIBITED\" />\n"
                + "    </description>\n"
                + "    <actions>\n"
                + "      <input value=\"$userId$[enter]\" movecursor=\"true\" xlatehostkeys=\"true\" />\n"
                + "    </actions>\n"
                + "    <nextscreens timeout=\"10000\">\n"
                + "      <nextscreen name=\"ReadyScreen\" />\n"
                + "    </nextscreens>\n"
                + "  </screen>\n"
                + "\n"
                + "  <screen name=\"ReadyScreen\" exitscreen=\"true\">\n"
                + "    <description>\n"
                + "      <oia status=\"NOTINHIBITED\" />\n"
                + "    </description>\n"
                + "    <actions>\n"
                + "      <message title=\"Success\" value=\"Logon macro completed successfully!\" />\n"
                + "    </actions>\n"
                + "  </screen>\n"
                + "</HASCRIPT>";
    }
}
