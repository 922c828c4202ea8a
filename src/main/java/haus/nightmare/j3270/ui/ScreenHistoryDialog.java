/*
 * Shows snapshots from the client's screen history buffer in a non-modal window and copies them to
 * the clipboard. The slider, the Prev/Next buttons and the keyboard shortcuts all lead into
 * displayScreen. It clamps the requested index, stores it in currentIndex, fills the preview and
 * info label, and syncs the slider and button states. The dialog registers itself as a buffer
 * listener in the constructor and unregisters in windowClosed. Buffer notifications are re-run on
 * the Swing event thread before they touch any component. With no client or an empty buffer,
 * updateEmptyState sets currentIndex to -1 and disables the controls, which the copy methods rely
 * on.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.screen.ScreenHistoryBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A non-modal dialog showing historical 3270 screens.
 * Includes a scrub/timeline slider, scan buttons (prev/next),
 * screen data display, and copying capabilities (selection, full screen, and as table).
 */
public class ScreenHistoryDialog extends JDialog implements ScreenHistoryBuffer.ScreenHistoryListener {

    /**
     * Serves as the dialog's owner and as the anchor for its initial position.
     */
    private final J3270App parentApp;
    private final Telnet3270Client client;
    /**
     * Null whenever the client is null, so every method that reads the buffer checks for null
     * first.
     */
    private final ScreenHistoryBuffer historyBuffer;

    // UI Components
    private JSlider scrubSlider;
    private JButton btnPrev;
    private JButton btnNext;
    private JLabel infoLabel;
    private JTextArea previewArea;
    private JButton btnCopyScreen;
    private JButton btnCopySelection;
    private JButton btnCopyTable;
    private JButton btnClose;

    // State
    private int currentIndex = -1;
    /**
     * Turns each snapshot timestamp, read as epoch milliseconds through Date, into the text shown
     * in the info label.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ScreenHistoryDialog(J3270App parentApp, Telnet3270Client client) {
        super(parentApp, "Screen History", false); // non-modal
        this.parentApp = parentApp;
        this.client = client;
        // With no client there is no buffer, and the dialog only ever shows the empty state.
        this.historyBuffer = client != null ? client.getScreenHistoryBuffer() : null;

        AppIcon.applyTo(this);
        initComponents();
        setupKeyNavigation();

        if (historyBuffer != null) {
            // size() - 1 selects the newest snapshot. On an empty buffer it is -1, but
            // refreshHistoryView then takes its empty branch before using it.
            historyBuffer.addListener(this);
            // Default to latest screen
            refreshHistoryView(historyBuffer.size() - 1);
        } else {
            // No buffer exists, so the listener is never registered and the controls stay
            // disabled.
            updateEmptyState();
        }

        // Dispose/remove listener on close
        addWindowListener(new WindowAdapter() {
            // windowClosed fires after the dialog is disposed, and the buffer then stops calling
            // onHistoryUpdated on it.
            @Override
            public void windowClosed(WindowEvent e) {
                if (historyBuffer != null) {
                    historyBuffer.removeListener(ScreenHistoryDialog.this);
                }
            }
        });

        setSize(780, 560);
        setLocationRelativeTo(parentApp);
    }

    private void initComponents() {
        setLayout(new BorderLayout(6, 6));
        JPanel main = new JPanel(new BorderLayout(8, 8));
        main.setBorder(new EmptyBorder(10, 10, 10, 10));
        // The padded panel replaces the default content pane, and all later components are added
        // to it.
        setContentPane(main);

        // ---- Top Controls: Scrub Slider & Timeline ----
        JPanel topPanel = new JPanel(new BorderLayout(8, 8));
        topPanel.setBorder(BorderFactory.createTitledBorder("History Scrub Navigation"));

        JPanel scrubControls = new JPanel(new BorderLayout(6, 6));
        btnPrev = new JButton("◄ Prev");
        ThemeManager.styleButton(btnPrev, ThemeManager.ButtonVariant.DEFAULT);
        btnPrev.addActionListener(e -> stepHistory(-1));

        btnNext = new JButton("Next ►");
        ThemeManager.styleButton(btnNext, ThemeManager.ButtonVariant.DEFAULT);
        btnNext.addActionListener(e -> stepHistory(1));

        // Starts with the range 1..1 and value 1. refreshHistoryView and onHistoryUpdated later
        // set the maximum to the buffer size, and values stay 1-based.
        scrubSlider = new JSlider(JSlider.HORIZONTAL, 1, 1, 1);
        scrubSlider.setMajorTickSpacing(10);
        scrubSlider.setMinorTickSpacing(1);
        scrubSlider.setPaintTicks(true);
        scrubSlider.setSnapToTicks(true);
        scrubSlider.addChangeListener(e -> {
            // While the thumb is being dragged nothing loads, so only the release position is
            // shown. When displayScreen calls setValue with a different value this listener runs
            // again, redisplaying the same index once, and the nested setValue does not change the
            // value, so the chain stops there.
            if (!scrubSlider.getValueIsAdjusting()) {
                // Display is 1-indexed, internal buffer index is 0-indexed
                displayScreen(scrubSlider.getValue() - 1);
            }
        });

        scrubControls.add(btnPrev, BorderLayout.WEST);
        scrubControls.add(scrubSlider, BorderLayout.CENTER);
        scrubControls.add(btnNext, BorderLayout.EAST);

        // Placeholder text until the first displayScreen or updateEmptyState call replaces it.
        infoLabel = new JLabel("Screen 0 of 0", SwingConstants.CENTER);
        infoLabel.setFont(infoLabel.getFont().deriveFont(java.awt.Font.BOLD, 13f));

        topPanel.add(scrubControls, BorderLayout.CENTER);
        topPanel.add(infoLabel, BorderLayout.SOUTH);
        main.add(topPanel, BorderLayout.NORTH);

        // ---- Center Display Area ----
        previewArea = new JTextArea();
        previewArea.setEditable(false);
        previewArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 14));
        previewArea.setBackground(Color.BLACK);
        previewArea.setForeground(new Color(0, 255, 65)); // classic green phosphor
        previewArea.setCaretColor(Color.WHITE);
        previewArea.setLineWrap(false); // disable wrap to maintain grid position
        previewArea.setMargin(new Insets(6, 6, 6, 6));

        JScrollPane scrollPane = new JScrollPane(previewArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(60, 60, 60)));
        main.add(scrollPane, BorderLayout.CENTER);

        // ---- Bottom Buttons & Copy Selections ----
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));

        btnCopyScreen = new JButton("Copy Screen");
        ThemeManager.styleButton(btnCopyScreen, ThemeManager.ButtonVariant.DEFAULT);
        btnCopyScreen.setToolTipText("Copy entire historical screen to clipboard");
        btnCopyScreen.addActionListener(e -> copyCurrentScreen());

        btnCopySelection = new JButton("Copy Selection");
        ThemeManager.styleButton(btnCopySelection, ThemeManager.ButtonVariant.DEFAULT);
        btnCopySelection.setToolTipText("Copy selected text to clipboard");
        btnCopySelection.addActionListener(e -> copySelectedText());

        btnCopyTable = new JButton("Copy as Table");
        ThemeManager.styleButton(btnCopyTable, ThemeManager.ButtonVariant.DEFAULT);
        btnCopyTable.setToolTipText("Copy screen text with trimmed trailing spaces per row");
        btnCopyTable.addActionListener(e -> copyAsTable());

        btnClose = new JButton("Close");
        ThemeManager.styleButton(btnClose, ThemeManager.ButtonVariant.DEFAULT);
        // Only hides the dialog. It is not disposed, so windowClosed does not run here.
        btnClose.addActionListener(e -> setVisible(false));

        bottomPanel.add(btnCopyScreen);
        bottomPanel.add(btnCopySelection);
        bottomPanel.add(btnCopyTable);
        bottomPanel.add(Box.createHorizontalStrut(12));
        bottomPanel.add(btnClose);

        main.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * The bindings sit on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they respond
     * while focus is on any component inside the dialog. Home and End are bound only with Alt.
     */
    private void setupKeyNavigation() {
        // Add key bindings to the root pane
        javax.swing.AbstractAction prevAction = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                stepHistory(-1);
            }
        };
        javax.swing.AbstractAction nextAction = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                stepHistory(1);
            }
        };
        javax.swing.AbstractAction homeAction = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Goes straight to displayScreen, which handles a null or empty buffer by showing
                // the empty state.
                displayScreen(0);
            }
        };
        javax.swing.AbstractAction endAction = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // With an empty buffer this passes -1, and displayScreen then shows the empty
                // state.
                if (historyBuffer != null) {
                    displayScreen(historyBuffer.size() - 1);
                }
            }
        };
        javax.swing.AbstractAction closeAction = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setVisible(false);
            }
        };

        javax.swing.JRootPane rootPane = this.getRootPane();
        javax.swing.InputMap inputMap = rootPane.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        javax.swing.ActionMap actionMap = rootPane.getActionMap();

        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.ALT_DOWN_MASK), "prevScreen");
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_UP, 0), "prevScreen");
        actionMap.put("prevScreen", prevAction);

        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.ALT_DOWN_MASK), "nextScreen");
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_DOWN, 0), "nextScreen");
        actionMap.put("nextScreen", nextAction);

        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_HOME, java.awt.event.KeyEvent.ALT_DOWN_MASK), "homeScreen");
        actionMap.put("homeScreen", homeAction);

        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.ALT_DOWN_MASK), "endScreen");
        actionMap.put("endScreen", endAction);

        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "closeDialog");
        actionMap.put("closeDialog", closeAction);
    }

    /**
     * Moves one screen from currentIndex and clamps to the buffer's range. With size 5 and
     * currentIndex 4, +1 gives 5, which is clamped to 4, so the same screen is redisplayed and
     * Next stays disabled.
     */
    private void stepHistory(int direction) {
        if (historyBuffer == null || historyBuffer.isEmpty()) {
            return;
        }
        int newIndex = currentIndex + direction;
        // Keep in bounds
        if (newIndex < 0) {
            newIndex = 0;
        }
        int max = historyBuffer.size() - 1;
        if (newIndex > max) {
            newIndex = max;
        }
        displayScreen(newIndex);
    }

    /**
     * Clamps again because home, end and slider callers pass unchecked values: index 7 with size 5
     * becomes 4. currentIndex and the button states update even if get returns null, and the old
     * text and label then stay in place. The slider is not re-enabled here; refreshHistoryView and
     * onHistoryUpdated do that.
     */
    private void displayScreen(int index) {
        if (historyBuffer == null || historyBuffer.isEmpty()) {
            updateEmptyState();
            return;
        }

        int size = historyBuffer.size();
        if (index < 0) {
            index = 0;
        }
        if (index >= size) {
            index = size - 1;
        }

        currentIndex = index;
        ScreenHistoryBuffer.ScreenSnapshot snapshot = historyBuffer.get(index);
        if (snapshot != null) {
            previewArea.setText(snapshot.getText());
            // Position caret at the top
            previewArea.setCaretPosition(0);

            // Update labels
            String timestamp = dateFormat.format(new Date(snapshot.getTimestamp()));
            // Screen and cursor numbers are shown 1-based. Index 2 in a buffer of 10 with the
            // cursor at row 0, column 5 reads "Screen 3 of 10 … Cursor: [1,6]".
            infoLabel.setText("Screen " + (index + 1) + " of " + size
                    + " (" + timestamp + ") — "
                    + snapshot.getRows() + "x" + snapshot.getCols()
                    + ", Cursor: [" + (snapshot.getCursorRow() + 1) + "," + (snapshot.getCursorCol() + 1) + "]");

            // Sync slider position
            scrubSlider.setValue(index + 1);
        }

        // Update button states
        btnPrev.setEnabled(index > 0);
        btnNext.setEnabled(index < size - 1);
        btnCopyScreen.setEnabled(true);
        btnCopySelection.setEnabled(true);
        btnCopyTable.setEnabled(true);
    }

    /**
     * The -1 index makes the copy methods return early and makes onHistoryUpdated jump to the
     * newest screen once snapshots arrive.
     */
    private void updateEmptyState() {
        currentIndex = -1;
        previewArea.setText("No screen history captured yet.\n\nScreens are automatically recorded as the host session receives updates or unlocks the keyboard.");
        infoLabel.setText("Screen 0 of 0 — Empty History");
        scrubSlider.setEnabled(false);
        btnPrev.setEnabled(false);
        btnNext.setEnabled(false);
        btnCopyScreen.setEnabled(false);
        btnCopySelection.setEnabled(false);
        btnCopyTable.setEnabled(false);
    }

    /**
     * Refreshes the slider range and display based on current history.
     */
    public synchronized void refreshHistoryView(int jumpTo) {
        // A negative jumpTo means the newest screen, and a larger one is capped: jumpTo 12 with
        // size 5 shows index 4. The slider range is set before displayScreen, so its setValue
        // lands inside the new bounds and the model does not clamp it to a stale maximum.
        if (historyBuffer == null || historyBuffer.isEmpty()) {
            updateEmptyState();
            return;
        }

        int size = historyBuffer.size();
        scrubSlider.setEnabled(true);
        scrubSlider.setMinimum(1);
        scrubSlider.setMaximum(size);

        // Jump to specified index (or the last screen)
        int target = (jumpTo >= 0) ? Math.min(jumpTo, size - 1) : (size - 1);
        displayScreen(target);
    }

    /**
     * May be called off the event thread, so all work is deferred with invokeLater and reads size
     * from the buffer passed in.
     */
    @Override
    public void onHistoryUpdated(ScreenHistoryBuffer buffer, ScreenHistoryBuffer.ScreenSnapshot snapshot) {
        SwingUtilities.invokeLater(() -> {
            // By the time this runs the new snapshot is already counted, so the previously newest
            // index is size - 2. Viewing index 3 when the size becomes 5 jumps to 4. Viewing index
            // 1 stays on 1, and only the "of 5" count changes.
            boolean atNewest = (currentIndex >= 0 && currentIndex == buffer.size() - 2);
            int newSize = buffer.size();
            // Raised before displayScreen so the new last value fits within the slider's range.
            scrubSlider.setMaximum(newSize);
            scrubSlider.setEnabled(true);

            // Refresh values and auto-scroll if we are currently on the newest screen
            if (atNewest || currentIndex < 0) {
                displayScreen(newSize - 1);
            } else {
                // Keep position and just update the timeline numbers
                displayScreen(currentIndex);
            }
        });
    }

    /**
     * Copies the snapshot's own text from the buffer rather than the preview contents. It does
     * nothing while in the empty state.
     */
    private void copyCurrentScreen() {
        if (historyBuffer == null || currentIndex < 0) return;
        ScreenHistoryBuffer.ScreenSnapshot snapshot = historyBuffer.get(currentIndex);
        if (snapshot != null) {
            setClipboardText(snapshot.getText());
        }
    }

    /**
     * A null or empty selection falls back to copying the whole current screen.
     */
    private void copySelectedText() {
        String selected = previewArea.getSelectedText();
        if (selected != null && !selected.isEmpty()) {
            setClipboardText(selected);
        } else {
            // Fall back to the full screen copy if nothing is selected
            copyCurrentScreen();
        }
    }

    /**
     * Uses the snapshot's getFormattedTable output instead of the raw screen text.
     */
    private void copyAsTable() {
        if (historyBuffer == null || currentIndex < 0) return;
        ScreenHistoryBuffer.ScreenSnapshot snapshot = historyBuffer.get(currentIndex);
        if (snapshot != null) {
            setClipboardText(snapshot.getFormattedTable());
        }
    }

    /**
     * Passing a null owner means no callback when another application takes the clipboard. Any
     * exception from getting or setting the system clipboard leaves it unchanged and only beeps.
     */
    private void setClipboardText(String text) {
        try {
            StringSelection selection = new StringSelection(text);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
        } catch (Exception e) {
            // Clipboard unavailable
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
    }
}
