/*
 * Composes keystroke scripts made of text and bracketed tokens, loads and saves them as UTF-8
 * files, and sends them to the connected client. Token buttons insert their text at the editor's
 * caret. Execute checks the text, the connection and the running flag on the event thread, then
 * starts a background thread. That thread sends each non-blank, non-comment line with a 100 ms
 * pause and posts its status back with invokeLater, which also clears the flag. The nested
 * WrapLayout computes FlowLayout sizes as wrapped rows, so the many token buttons take several
 * rows.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Run Keystrokes / ECL script dialog as a lightweight composer.
 * Provides a multi-line input with mnemonic/token insertion buttons.
 */
public class ScriptDialog extends JDialog {

    /**
     * Can be replaced through setClient. The runner thread reads this field for every line, so a
     * change made during a run applies to the remaining lines.
     */
    private Telnet3270Client client;
    private final TerminalPanel terminalPanel;
    private JTextArea scriptArea;
    private JLabel statusLabel;
    /**
     * Set and cleared only on the event thread: set in executeScript and cleared through
     * invokeLater. It blocks a second Execute until the current run finishes.
     */
    private boolean scriptRunning;

    public ScriptDialog(Frame owner, Telnet3270Client client, TerminalPanel terminalPanel) {
        super(owner, "Run Keystrokes / ECL Script", false); // Non-modal
        this.client = client;
        this.terminalPanel = terminalPanel;
        AppIcon.applyTo(this);
        buildUI();
        setSize(600, 480);
        setLocationRelativeTo(owner);
    }

    public void setClient(Telnet3270Client client) {
        this.client = client;
    }

    public Telnet3270Client getClient() {
        return client;
    }

    public void setScriptText(String text) {
        if (scriptArea != null) {
            scriptArea.setText(text);
        }
    }

    /**
     * scriptArea is built in the constructor, so the empty-string branch applies only if this is
     * called before buildUI has run.
     */
    public String getScriptText() {
        return scriptArea != null ? scriptArea.getText() : "";
    }

    private void buildUI() {
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(new EmptyBorder(12, 14, 12, 14));

        Font uiFont = ThemeManager.getUiFont();

        // ---- Header ----
        JPanel infoPanel = new JPanel(new BorderLayout(5, 5));
        infoPanel.setOpaque(false);
        JLabel infoLabel = new JLabel("<html>Compose keystrokes and ECL bracketed mnemonics to stream to the mainframe.<br>"
                + "Example: <code>TSO[enter]USER[tab]PASSWORD[enter]</code> or <code>[pf3][clear]</code></html>");
        infoLabel.setFont(uiFont);
        infoPanel.add(infoLabel, BorderLayout.CENTER);
        content.add(infoPanel, BorderLayout.NORTH);

        // ---- Editor ----
        scriptArea = new JTextArea();
        scriptArea.setFont(ThemeManager.getMonospacedUiFont());
        // Wrapping is visual only and adds no newline to getText, so a wrapped line is still sent
        // as one line. Character wrapping lets long token runs break anywhere.
        scriptArea.setLineWrap(true);
        scriptArea.setWrapStyleWord(false);
        ThemeManager.styleTextArea(scriptArea);

        JScrollPane scrollPane = new JScrollPane(scriptArea);
        ThemeManager.styleScrollPane(scrollPane);

        // ---- Mnemonic Buttons ----
        JPanel mnemonicsPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 4, 4));
        mnemonicsPanel.setOpaque(false);
        mnemonicsPanel.setBorder(ThemeManager.createTitledBorder("Insert Keystroke Token"));

        String[] mnemonics = {
            "[enter]", "[tab]", "[backtab]", "[clear]", "[reset]",
            "[eraseeof]", "[eraseinput]", "[newline]", "[dup]", "[fm]",
            "[attn]", "[sysreq]", "[cursel]",
            "[pf1]", "[pf2]", "[pf3]", "[pf4]", "[pf5]", "[pf6]",
            "[pf7]", "[pf8]", "[pf9]", "[pf10]", "[pf11]", "[pf12]",
            "[pf13]", "[pf14]", "[pf15]", "[pf16]", "[pf17]", "[pf18]",
            "[pf19]", "[pf20]", "[pf21]", "[pf22]", "[pf23]", "[pf24]",
            "[pa1]", "[pa2]", "[pa3]", "[up]", "[down]", "[left]", "[right]", "[home]"
        };

        for (String mn : mnemonics) {
            JButton b = new JButton(mn);
            b.setFont(ThemeManager.getMonospacedUiFont(Font.PLAIN, -2));
            ThemeManager.styleButton(b, ThemeManager.ButtonVariant.DEFAULT);
            // Clicking a token leaves keyboard focus in the editor, so the caret and selection
            // that insertToken uses stay where the user left them.
            b.setFocusable(false);
            b.setMargin(new Insets(2, 4, 2, 4));
            // Each button captures its own token string from the loop variable.
            b.addActionListener(e -> insertToken(mn));
            mnemonicsPanel.add(b);
        }

        JPanel northSouthBox = new JPanel(new BorderLayout(6, 6));
        northSouthBox.setOpaque(false);
        northSouthBox.add(scrollPane, BorderLayout.CENTER);
        northSouthBox.add(mnemonicsPanel, BorderLayout.SOUTH);
        content.add(northSouthBox, BorderLayout.CENTER);

        // ---- Bottom Actions ----
        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
        bottomPanel.setOpaque(false);

        statusLabel = new JLabel("Ready");
        statusLabel.setForeground(ThemeManager.getFgMuted());
        statusLabel.setFont(uiFont);
        bottomPanel.add(statusLabel, BorderLayout.WEST);

        JPanel buttonsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonsRow.setOpaque(false);

        JButton loadBtn = new JButton("Load Script...");
        ThemeManager.styleButton(loadBtn, ThemeManager.ButtonVariant.DEFAULT);
        loadBtn.setFont(uiFont);
        loadBtn.addActionListener(e -> loadScript());

        JButton saveBtn = new JButton("Save Script...");
        ThemeManager.styleButton(saveBtn, ThemeManager.ButtonVariant.DEFAULT);
        saveBtn.setFont(uiFont);
        saveBtn.addActionListener(e -> saveScript());

        JButton executeBtn = new JButton("Execute");
        ThemeManager.styleButton(executeBtn, ThemeManager.ButtonVariant.PRIMARY);
        executeBtn.setFont(uiFont);
        executeBtn.addActionListener(e -> executeScript());

        JButton closeBtn = new JButton("Close");
        ThemeManager.styleButton(closeBtn, ThemeManager.ButtonVariant.CANCEL);
        closeBtn.setFont(uiFont);
        // Close disposes the dialog, unlike hiding it.
        closeBtn.addActionListener(e -> dispose());

        buttonsRow.add(loadBtn);
        buttonsRow.add(saveBtn);
        buttonsRow.add(Box.createHorizontalStrut(10));
        buttonsRow.add(executeBtn);
        buttonsRow.add(closeBtn);

        bottomPanel.add(buttonsRow, BorderLayout.EAST);
        content.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(content);
        ThemeManager.applyThemeToWindow(this);
    }

    /**
     * Replaces any selected text, or inserts at the caret when nothing is selected. Selecting
     * "USER" and clicking [tab] leaves "[tab]" in its place. Focus then returns to the editor.
     */
    private void insertToken(String token) {
        scriptArea.replaceSelection(token);
        scriptArea.requestFocusInWindow();
    }

    /**
     * Checks run in order: empty text, then connection state, then an already-running script, each
     * ending with a status message. The text is captured before the thread starts, so edits made
     * during a run do not change what is sent.
     */
    private void executeScript() {
        String text = scriptArea.getText();
        if (text == null || text.trim().isEmpty()) {
            statusLabel.setText("Script is empty.");
            return;
        }
        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("Not connected to host.");
            JOptionPane.showMessageDialog(this, "Connect to a 3270 session before executing scripts.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (scriptRunning) {
            statusLabel.setText("A script is already running.");
            return;
        }
        scriptRunning = true;
        statusLabel.setText("Executing keystrokes...");
        new Thread(() -> {
            try {
                // Split script by lines and send each line separately
                String[] lines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                        continue; // skip empty lines and comments
                    }
                    client.sendKeys(line);
                    // Small pause between lines
                    Thread.sleep(100);
                }
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Script execution completed successfully.");
                    if (terminalPanel != null) {
                        terminalPanel.repaint();
                    }
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error executing script: " + ex.getMessage());
                    JOptionPane.showMessageDialog(this, "Execution error: " + ex.getMessage(), "Script Error", JOptionPane.ERROR_MESSAGE);
                });
            } finally {
                // Queued after the success or error update, and invokeLater keeps that order, so
                // the flag clears only after the status is shown.
                SwingUtilities.invokeLater(() -> scriptRunning = false);
            }
        }, "ScriptRunner").start();
    }

    /**
     * Reads the whole file as UTF-8 and replaces the editor text. On IOException the editor is
     * left unchanged and an error dialog is shown.
     */
    private void loadScript() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Open Script File");
        int res = chooser.showOpenDialog(this);
        if (res == JFileChooser.APPROVE_OPTION) {
            try {
                byte[] bytes = Files.readAllBytes(chooser.getSelectedFile().toPath());
                scriptArea.setText(new String(bytes, StandardCharsets.UTF_8));
                statusLabel.setText("Loaded script: " + chooser.getSelectedFile().getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Could not open file: " + e.getMessage(), "Open Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Files.write with no options creates the file or truncates an existing one, so a chosen
     * existing file is overwritten without a prompt.
     */
    private void saveScript() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Script File");
        int res = chooser.showSaveDialog(this);
        if (res == JFileChooser.APPROVE_OPTION) {
            try {
                Files.write(chooser.getSelectedFile().toPath(), scriptArea.getText().getBytes(StandardCharsets.UTF_8));
                statusLabel.setText("Saved script: " + chooser.getSelectedFile().getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Could not save file: " + e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Subclass of FlowLayout that provides wrapping of lines for the token toolbar.
     */
    private static class WrapLayout extends FlowLayout {
        public WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            return layoutSize(target, true);
        }

        /**
         * Reports a minimum width hgap + 1 pixels narrower than the wrapped rows need: with hgap
         * 4, 5 pixels less.
         */
        @Override
        public Dimension minimumLayoutSize(Container target) {
            Dimension minimum = layoutSize(target, false);
            minimum.width -= (getHgap() + 1);
            return minimum;
        }

        /**
         * A width of 0, as before the first layout, counts as unbounded, so all components fit one
         * row. Rows are packed greedily. With maxWidth 100, hgap 4 and widths 40, 40, 30, the
         * first row reaches 84, then 84 + 30 > 100 closes it and 30 starts a second row. The
         * result is width 84 plus insets and two gaps, and the height of both rows plus gaps and
         * insets.
         */
        private Dimension layoutSize(Container target, boolean preferred) {
            synchronized (target.getTreeLock()) {
                int targetWidth = target.getWidth();
                if (targetWidth == 0) {
                    targetWidth = Integer.MAX_VALUE;
                }
                int hgap = getHgap();
                int vgap = getVgap();
                Insets insets = target.getInsets();
                int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
                int maxWidth = targetWidth - horizontalInsetsAndGap;

                Dimension dim = new Dimension(0, 0);
                int rowWidth = 0;
                int rowHeight = 0;

                int nmembers = target.getComponentCount();
                for (int i = 0; i < nmembers; i++) {
                    Component m = target.getComponent(i);
                    if (m.isVisible()) {
                        Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                        if (rowWidth + d.width > maxWidth) {
                            addRow(dim, rowWidth, rowHeight);
                            rowWidth = 0;
                            rowHeight = 0;
                        }
                        // The horizontal gap is added only between components in a row, never
                        // before the first.
                        if (rowWidth != 0) {
                            rowWidth += hgap;
                        }
                        rowWidth += d.width;
                        rowHeight = Math.max(rowHeight, d.height);
                    }
                }
                addRow(dim, rowWidth, rowHeight);

                dim.width += horizontalInsetsAndGap;
                dim.height += insets.top + insets.bottom + vgap * 2;
                return dim;
            }
        }

        /**
         * Keeps the widest row seen and stacks heights, adding vgap only once some height has been
         * counted, so the first row gets no leading gap.
         */
        private void addRow(Dimension dim, int rowWidth, int rowHeight) {
            dim.width = Math.max(dim.width, rowWidth);
            if (dim.height > 0) {
                dim.height += getVgap();
            }
            dim.height += rowHeight;
        }
    }
}
