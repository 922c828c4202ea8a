package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Find on Screen dialog for J3270.
 *
 * <p>This dialog provides text search functionality for finding
 * text on the 3270 terminal screen.</p>
 */
public class FindDialog extends JDialog {

    private Telnet3270Client client;
    private final TerminalPanel terminalPanel;
    private JTextField searchField;
    private JCheckBox matchCaseCheck;
    private JRadioButton forwardRadio;
    private JRadioButton backwardRadio;
    private JLabel statusLabel;

    /**
     * Last search text (for repeat search).
     */
    private static String lastSearchText = "";

    /**
     * Last match case setting.
     */
    private static boolean lastMatchCase = false;

    /**
     * Last search direction (true = forward).
     */
    private static boolean lastForward = true;

    /**
     * Creates a new Find dialog.
     *
     * @param parent the parent frame
     * @param client the 3270 client
     * @param terminalPanel the terminal panel used for highlighting matches
     */
    public FindDialog(Frame parent, Telnet3270Client client, TerminalPanel terminalPanel) {
        // The dialog is modeless, so the user can keep typing in the terminal while it stays open
        // and press Find Next repeatedly.
        super(parent, "Find on Screen", false);
        this.client = client;
        this.terminalPanel = terminalPanel;
        AppIcon.applyTo(this);

        buildUI();
        pack();
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    /**
     * Sets the client.
     *
     * @param client the 3270 client
     */
    public void setClient(Telnet3270Client client) {
        this.client = client;
    }

    /**
     * Gets the client.
     *
     * @return the 3270 client
     */
    public Telnet3270Client getClient() {
        return client;
    }

    /**
     * Sets the search text.
     *
     * @param text the search text
     */
    public void setSearchText(String text) {
        if (searchField != null) {
            searchField.setText(text);
        }
    }

    /**
     * Gets the search text.
     *
     * @return the search text
     */
    public String getSearchText() {
        return searchField != null ? searchField.getText() : "";
    }

    private void buildUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(12, 14, 12, 14));

        // Search panel
        JPanel searchPanel = new JPanel(new GridBagLayout());
        searchPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        Font uiFont = ThemeManager.getUiFont();

        // Find what label
        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel findLabel = new JLabel("Find what:");
        findLabel.setFont(uiFont);
        searchPanel.add(findLabel, gbc);

        // Search field
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        searchField = new JTextField(20);
        // The field, the checkbox and the radio buttons start from the static last-search values,
        // so a new dialog shows the previous search.
        searchField.setText(lastSearchText);
        searchField.setFont(ThemeManager.getMonospacedUiFont());
        ThemeManager.styleTextField(searchField);
        searchPanel.add(searchField, gbc);

        // Match case checkbox
        gbc.gridx = 1;
        gbc.gridy = 1;
        matchCaseCheck = new JCheckBox("Match case", lastMatchCase);
        ThemeManager.styleCheckBox(matchCaseCheck);
        matchCaseCheck.setFont(uiFont);
        searchPanel.add(matchCaseCheck, gbc);

        // Search direction
        gbc.gridx = 1;
        gbc.gridy = 2;

        JPanel directionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        directionPanel.setOpaque(false);

        JLabel directionLabel = new JLabel("Direction: ");
        directionLabel.setFont(uiFont);

        forwardRadio = new JRadioButton("Down", lastForward);
        backwardRadio = new JRadioButton("Up", !lastForward);
        ThemeManager.styleRadioButton(forwardRadio);
        ThemeManager.styleRadioButton(backwardRadio);

        ButtonGroup directionGroup = new ButtonGroup();
        directionGroup.add(forwardRadio);
        directionGroup.add(backwardRadio);

        directionPanel.add(directionLabel);
        directionPanel.add(forwardRadio);
        directionPanel.add(Box.createHorizontalStrut(10));
        directionPanel.add(backwardRadio);

        searchPanel.add(directionPanel, gbc);

        // Status label
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        statusLabel = new JLabel(" ");
        statusLabel.setForeground(ThemeManager.getOiaFgAlert());
        statusLabel.setFont(uiFont);
        searchPanel.add(statusLabel, gbc);

        mainPanel.add(searchPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonPanel.setOpaque(false);

        JButton findButton = new JButton("Find Next");
        ThemeManager.styleButton(findButton, ThemeManager.ButtonVariant.PRIMARY);
        findButton.setFont(uiFont);
        findButton.addActionListener(e -> findNext());
        buttonPanel.add(findButton);

        JButton closeButton = new JButton("Close");
        ThemeManager.styleButton(closeButton, ThemeManager.ButtonVariant.CANCEL);
        closeButton.setFont(uiFont);
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        ThemeManager.applyThemeToWindow(this);
        getRootPane().setDefaultButton(findButton);

        // Enter and Escape keys in search field
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    findNext();
                    // Consumed, so the default button does not run a second search for the
                    // same key press.
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        });
    }

    /**
     * Finds the next occurrence.
     */
    public void findNext() {
        find(forwardRadio.isSelected());
    }

    /**
     * Finds the previous occurrence.
     */
    public void findPrevious() {
        find(!forwardRadio.isSelected());
    }

    private void find(boolean forward) {
        String text = searchField.getText();

        if (text == null || text.isEmpty()) {
            statusLabel.setText("Please enter search text.");
            return;
        }

        // A search is refused when there is no client or the session is not a full session, and
        // the status line says why.
        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("Terminal is not connected.");
            return;
        }

        // Save last search details
        lastSearchText = text;
        lastMatchCase = matchCaseCheck.isSelected();
        lastForward = forwardRadio.isSelected();

        // Get current cursor position
        ScreenBuffer screenBuffer = client.getScreenBuffer();
        int cursorPos = screenBuffer.getCursorAddress();

        // Search
        int cols = screenBuffer.getDisplayCols();
        // The cursor address is linear, so it is split into row and column by the display width.
        // For example, with 80 columns, address 165 is row 2, column 5.
        int row = cursorPos / cols;
        int col = cursorPos % cols;

        // Start search from next/previous position
        int startRow = row;
        int startCol = col;

        if (forward) {
            // Forward search - start after current position
            startCol = (col + 1) % cols;
            if (startCol == 0) {
                startRow = (row + 1) % screenBuffer.getDisplayRows();
            }
        } else {
            // Backward search - start before current position
            startCol = (col - 1 + cols) % cols;
            if (startCol == cols - 1) {
                startRow = (row - 1 + screenBuffer.getDisplayRows()) % screenBuffer.getDisplayRows();
            }
        }

        // The direction is passed as 1 for forward and 2 for backward.
        int direction = forward ? 1 : 2;

        int result = client.getPS().searchString(
                text,
                startRow,
                startCol,
                direction,
                !matchCaseCheck.isSelected()
        );

        if (result >= 0) {
            // Found
            int foundRow = result / cols;
            int foundCol = result % cols;
            // The position is shown 1-based, as address/row/column. For example, result 165 with
            // 80 columns shows "166 (3/6)".
            statusLabel.setText("Found at position " + (result + 1) + " (" + (foundRow + 1) + "/" + (foundCol + 1) + ")");
            // The status color is set here to green or red and never reset to the alert color, so
            // it keeps the last outcome's color when a later message is shown.
            statusLabel.setForeground(new Color(100, 255, 100));

            // Move cursor to found position
            screenBuffer.setCursorAddress(result);
            if (terminalPanel != null) {
                terminalPanel.setSearchHighlight(result, text.length());
                terminalPanel.repaint();
            }
        } else {
            // Not found
            statusLabel.setText("Text not found: \"" + text + "\"");
            statusLabel.setForeground(new Color(255, 120, 120));
            // A failed search clears any old highlight so the highlight never points at stale
            // text.
            if (terminalPanel != null) {
                terminalPanel.clearSearchHighlight();
                terminalPanel.repaint();
            }
        }
    }

    /**
     * Gets the last search text.
     *
     * @return the last search text
     */
    public static String getLastSearchText() {
        return lastSearchText;
    }

    /**
     * Gets the last match case setting.
     *
     * @return true if match case was selected
     */
    public static boolean getLastMatchCase() {
        return lastMatchCase;
    }

    /**
     * Gets the last search direction.
     *
     * @return true if forward was selected
     */
    public static boolean getLastForward() {
        return lastForward;
    }
}
