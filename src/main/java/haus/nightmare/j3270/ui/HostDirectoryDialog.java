/*
 * Shows a modal dialog that lists host catalog datasets (TSO) or minidisk files (CMS) in a table
 * and hands back the row the user picks. The list can be filled from the live 3270 screen, from
 * the clipboard, from a listing typed into the pattern field, or by typing LISTCAT or LISTFILE
 * into the session and paging through the output. All text goes through parseText, which replaces
 * allEntries using the parser for the chosen system. applyFilter then copies matching entries into
 * currentEntries and the table together, so a selected row index is also an index into
 * currentEntries. Host queries and LISTDS inspection run in SwingWorkers that send keys, poll the
 * screen and wait for keyboard unlock, and their results are applied in done() on the event
 * thread.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryParser;
import haus.nightmare.lib3270j.ft.dir.HostDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryParser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Host catalog / directory browser dialog that guides and automates host queries.
 *
 * Supports TSO LISTCAT (MVS) and CMS LISTFILE (VM) system catalog formats,
 * applying multi-field filters, and launching automated pagination, extraction,
 * and parsing workflows.
 */
public class HostDirectoryDialog extends JDialog {

    /**
     * May be null; every path that talks to the host first checks it for null and for a full
     * session.
     */
    private final Telnet3270Client client;
    /**
     * Read only while the UI is built: CMS selects CMS, and any other value, including null,
     * selects TSO.
     */
    private final FTConfig.HostType initialHostType;

    /**
     * The selected system decides the table columns, which parser parseText uses, which command
     * queryHost sends and how applyFilter builds rows.
     */
    private JComboBox<FTConfig.HostType> hostTypeCombo;
    private JTextField queryField;
    /**
     * Also acts as a busy flag: queryHost disables it while a worker runs and returns early when
     * it is disabled, so only one query drives the session at a time.
     */
    private JButton queryHostBtn;
    private JTable table;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;

    /**
     * Set only by onConfirmSelection, so these stay null and confirmed stays false unless a row
     * was picked.
     */
    private String selectedHostFile = null;
    private HostDirectoryEntry selectedEntry = null;
    private boolean confirmed = false;

    /**
     * Everything from the last parse; parseText clears and refills it, so each new source replaces
     * the old entries rather than adding to them.
     */
    private final List<HostDirectoryEntry> allEntries = new ArrayList<>();
    /**
     * The filtered subset, appended by applyFilter in the same order as the table rows, so the
     * selection handlers use the table's selected row directly as an index here.
     */
    private final List<HostDirectoryEntry> currentEntries = new ArrayList<>();

    /**
     * Modal dialog; buildUI may already start a host query or read the screen before the dialog is
     * sized and shown.
     */
    public HostDirectoryDialog(Dialog owner, Telnet3270Client client, FTConfig.HostType hostType, String initialFilter) {
        super(owner, "Host Catalog & Directory Browser", true);
        this.client = client;
        this.initialHostType = hostType;
        AppIcon.applyTo(this);
        buildUI(initialFilter);
        setSize(840, 480);
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the three panels, sets the columns, and then fills the table by querying the host
     * when a full session exists, or else by reading the current screen.
     */
    private void buildUI(String initialFilter) {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        Font uiFont = ThemeManager.getUiFont();

        // North: Host Mode and Filter/Pattern inputs
        JPanel northPanel = new JPanel(new GridBagLayout());
        northPanel.setOpaque(false);
        // One constraints object is reused for the whole row; only gridx and weightx change, and
        // only the pattern field gets extra horizontal space.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 4, 3, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel typeLabel = new JLabel("System:");
        typeLabel.setFont(uiFont);
        northPanel.add(typeLabel, gbc);

        gbc.gridx = 1;
        // Only the two formats that have parsers here are offered.
        hostTypeCombo = new JComboBox<>(new FTConfig.HostType[]{FTConfig.HostType.TSO, FTConfig.HostType.CMS});
        if (initialHostType == FTConfig.HostType.CMS) {
            hostTypeCombo.setSelectedItem(FTConfig.HostType.CMS);
        } else {
            hostTypeCombo.setSelectedItem(FTConfig.HostType.TSO);
        }
        ThemeManager.styleComboBox(hostTypeCombo);
        // Added after the initial setSelectedItem, so building the dialog does not fire it; by the
        // time a user changes the system, queryField has been created.
        hostTypeCombo.addActionListener(e -> {
            // Swaps the headers and drops all rows before anything is reloaded for the new system.
            setupTableColumns();
            FTConfig.HostType selected = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
            if (selected == FTConfig.HostType.CMS) {
                String current = queryField.getText().trim();
                // Switching to CMS turns an empty or match-all pattern into the A-disk default:
                // "*" becomes "* * A", while "PROFILE EXEC" is kept.
                if (current.isEmpty() || current.equals("* * *") || current.equals("*")) {
                    queryField.setText("* * A");
                }
            } else if (selected == FTConfig.HostType.TSO) {
                String current = queryField.getText().trim();
                // Switching to TSO clears only the CMS defaults, because an empty TSO pattern
                // means LISTCAT ALL in queryHost.
                if (current.equals("* * A") || current.equals("* * *")) {
                    queryField.setText("");
                }
            }
            // Reloads for the new system: a fresh host query when connected, otherwise a re-parse
            // of the visible screen.
            if (client != null && client.getConnectionState().isFullSession()) {
                queryHost();
            } else {
                parseCurrentScreen();
            }
        });
        northPanel.add(hostTypeCombo, gbc);

        gbc.gridx = 2;
        JLabel queryLabel = new JLabel("Filter / Pattern:");
        queryLabel.setFont(uiFont);
        northPanel.add(queryLabel, gbc);

        gbc.gridx = 3; gbc.weightx = 1.0;
        // For CMS an empty or match-all initial filter becomes "* * A"; TSO gets the trimmed
        // filter unchanged.
        String resolvedFilter = resolveDefaultQuery(initialHostType, initialFilter);
        queryField = new JTextField(resolvedFilter, 16);
        queryField.setFont(ThemeManager.getMonospacedUiFont());
        // Pressing Enter in the field does the same as the Filter / Parse button.
        queryField.addActionListener(e -> onFilterOrParse());
        northPanel.add(queryField, gbc);

        gbc.gridx = 4; gbc.weightx = 0.0;
        JButton filterButton = new JButton("Filter / Parse");
        ThemeManager.styleButton(filterButton, ThemeManager.ButtonVariant.DEFAULT);
        filterButton.setFont(uiFont);
        filterButton.addActionListener(e -> onFilterOrParse());
        northPanel.add(filterButton, gbc);

        gbc.gridx = 5;
        queryHostBtn = new JButton("Query Host");
        ThemeManager.styleButton(queryHostBtn, ThemeManager.ButtonVariant.DEFAULT);
        queryHostBtn.setFont(uiFont);
        queryHostBtn.setToolTipText("Send LISTCAT or LISTFILE query to active host session");
        queryHostBtn.addActionListener(e -> queryHost());
        northPanel.add(queryHostBtn, gbc);

        mainPanel.add(northPanel, BorderLayout.NORTH);

        // Center Table
        tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Rows only show parsed entries, and editing a cell would not update the entry
                // objects behind them.
                return false; // Non-editable
            }
        };
        
        table = new JTable(tableModel);
        // With auto-resize off, the preferred widths from setupTableColumns are kept, and the
        // scroll pane shows a horizontal bar when the columns are wider than the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        ThemeManager.styleTable(table);
        table.setFont(ThemeManager.getMonospacedUiFont());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // At least 22 pixels, or font size plus 8 when larger; a 16-point monospaced font gives
        // 24.
        table.setRowHeight(Math.max(22, ThemeManager.getMonospacedUiFont().getSize() + 8));
        table.getTableHeader().setFont(ThemeManager.getUiFont(Font.BOLD, 0));
        
        // Handle double-click on row to select and close
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // onConfirmSelection checks the row against currentEntries again, so a
                // double-click on a stale row only shows a warning.
                if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) {
                    onConfirmSelection();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        ThemeManager.styleScrollPane(scrollPane);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // South: Status Labels & Buttons
        JPanel southPanel = new JPanel(new BorderLayout(5, 6));
        southPanel.setOpaque(false);
        southPanel.setBorder(BorderFactory.createEmptyBorder(6, 4, 4, 4));

        statusLabel = new JLabel("Enter a dataset pattern or parse active screen.");
        statusLabel.setForeground(ThemeManager.getFgMuted());
        statusLabel.setFont(uiFont);
        southPanel.add(statusLabel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonPanel.setOpaque(false);

        JButton inspectButton = new JButton("Inspect (LISTDS)");
        ThemeManager.styleButton(inspectButton, ThemeManager.ButtonVariant.DEFAULT);
        inspectButton.setFont(uiFont);
        inspectButton.setToolTipText("Retrieve VTOC attributes (RECFM, LRECL, BLKSIZE) for the selected dataset via TSO LISTDS");
        inspectButton.addActionListener(e -> inspectSelectedDataset());

        JButton parseScreenButton = new JButton("Parse Screen");
        ThemeManager.styleButton(parseScreenButton, ThemeManager.ButtonVariant.DEFAULT);
        parseScreenButton.setFont(uiFont);
        parseScreenButton.setToolTipText("Parse items currently visible on the 3270 presentation space");
        parseScreenButton.addActionListener(e -> parseCurrentScreen());

        JButton pasteButton = new JButton("Paste Clipboard");
        ThemeManager.styleButton(pasteButton, ThemeManager.ButtonVariant.DEFAULT);
        pasteButton.setFont(uiFont);
        pasteButton.setToolTipText("Parse host filenames copied to the system clipboard (HoD compatible)");
        pasteButton.addActionListener(e -> parseClipboard());

        JButton okButton = new JButton("Select Dataset");
        ThemeManager.styleButton(okButton, ThemeManager.ButtonVariant.PRIMARY);
        okButton.setFont(uiFont);
        okButton.addActionListener(e -> onConfirmSelection());

        JButton cancelButton = new JButton("Cancel");
        ThemeManager.styleButton(cancelButton, ThemeManager.ButtonVariant.CANCEL);
        cancelButton.setFont(uiFont);
        // Closing this way leaves the selection fields untouched, so callers see isConfirmed
        // false.
        cancelButton.addActionListener(e -> {
            confirmed = false;
            dispose();
        });

        buttonPanel.add(inspectButton);
        buttonPanel.add(parseScreenButton);
        buttonPanel.add(pasteButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        southPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        ThemeManager.applyThemeToWindow(this);
        
        // Setup initial columns based on default mode
        setupTableColumns();

        // Columns are already set for the selected system, so the headers show while an
        // asynchronous query runs; without a session, the screen is parsed and any initial pattern
        // narrows the rows.
        if (client != null && client.getConnectionState().isFullSession()) {
            queryHost();
        } else {
            parseCurrentScreen();
            // If there is a default filter, automatically apply it!
            if (!queryField.getText().trim().isEmpty()) {
                applyFilter();
            }
        }
    }

    /**
     * Clears the rows and sets new headers; it does not touch allEntries or currentEntries, so
     * callers that show data must call applyFilter afterwards, as parseText does.
     */
    private void setupTableColumns() {
        FTConfig.HostType hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        // Rows go first; setColumnIdentifiers then rebuilds the JTable's columns, so widths can
        // only be set after it.
        tableModel.setRowCount(0); // Drop current data rows
        
        if (hostType == FTConfig.HostType.CMS) {
            tableModel.setColumnIdentifiers(new Object[]{
                    "Filename", "Filetype", "Filemode", "Format", "Lrecl", "Records", "Date / Time"
            });
            // Set column widths
            int[] widths = {120, 100, 80, 70, 70, 90, 170};
            // Bounded by both the width array and the real column count, so a shorter column set
            // cannot cause an index error.
            for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            }
        } else {
            tableModel.setColumnIdentifiers(new Object[]{
                    "Dataset Name", "Volume"
            });
            int[] widths = {620, 160};
            for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
                if (i == 0) {
                    // Keeps the dataset-name column at least 250 pixels wide when the user drags
                    // its edge.
                    table.getColumnModel().getColumn(0).setMinWidth(250);
                }
            }
        }
    }

    /**
     * Chooses between parsing the field's text as a listing and filtering the loaded entries. Text
     * with a line break or any of the keywords NONVSAM, IN-CAT or FILENAME (any case) is parsed;
     * for example "SYS1.*" filters, while pasted LISTCAT output containing NONVSAM is parsed and
     * replaces allEntries.
     */
    private void onFilterOrParse() {
        String text = queryField.getText().trim();
        // If it looks like multi-line text dump or contains special keywords of output listings,
        // we parse it as text. Otherwise, we filter the list with the typed pattern.
        if (text.contains("\n") || text.contains("\r") || 
            text.toUpperCase().contains("NONVSAM") || 
            text.toUpperCase().contains("IN-CAT") ||
            text.toUpperCase().contains("FILENAME")) {
            // The field's contents become the only source, replacing whatever was loaded before.
            parseText(text, "query text");
        } else {
            // Apply filtering on active allEntries list
            if (allEntries.isEmpty() && client != null && client.getConnectionState().isFullSession()) {
                // A host query runs only when nothing is loaded yet and a session exists; once
                // entries exist, a new pattern is applied locally without sending another command.
                queryHost();
            } else {
                applyFilter();
            }
        }
    }

    /**
     * Sends a catalog query for the selected system in the background, collects every screen of
     * output into one string, and parses it in done(). The pattern and system are read here on the
     * event thread, and the worker only uses these captured values.
     */
    private void queryHost() {
        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("No active session to query.");
            return;
        }

        // Returns silently while an earlier query is still running.
        if (queryHostBtn != null && !queryHostBtn.isEnabled()) {
            return;
        }

        // Captured before the worker starts; done() uses the same value to decide whether to
        // filter afterwards.
        String query = queryField.getText().trim();
        FTConfig.HostType hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();

        statusLabel.setText("Querying host (" + hostType + ")...");
        if (queryHostBtn != null) {
            // Re-enabled in done() before the result is read, so a failed query still re-enables
            // the button.
            queryHostBtn.setEnabled(false);
        }

        SwingWorker<String, Void> worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                // An empty dump gives zero parsed entries and the "0 entries" status.
                if (HostDirectoryDialog.this.client == null || HostDirectoryDialog.this.client.getPS() == null) return "";

                StringBuilder fullDump = new StringBuilder();
                // Caps the number of page reads in either flow, so the loop ends even if the host
                // keeps showing a paging marker.
                int limit = 500; // Maximum pages to accumulate

                if (hostType == FTConfig.HostType.CMS) {
                    // 1. CMS Pagination Flow: clear first, then page with [clear] while MORE... is shown
                    HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                    // Waits up to 3 seconds; like every call to waitForKeyboardUnlock here, the
                    // result is ignored, so a timeout just lets the next step go ahead.
                    HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 3000);
                    
                    // Turns the user's pattern into filename, filetype and filemode, for example
                    // "PROFILE.EXEC" into "PROFILE EXEC A".
                    String formatted = formatCMSFilter(query);
                    // List without header, including allocation and date columns
                    HostDirectoryDialog.this.client.getPS().SendKeys("LISTFILE " + formatted + " ( nohead alloc date[enter]");
                    
                    // Brief pause for the host to begin processing
                    Thread.sleep(100);

                    // Each pass waits for the page to settle, appends the last screen read, and
                    // continues only when a paging marker was seen; a Ready prompt or a 10-second
                    // timeout ends the listing.
                    for (int i = 0; i < limit; i++) {
                        // Wait loop for CMS: handle both MORE... and Ready prompts
                        long startWait = System.currentTimeMillis();
                        boolean moreDetected = false;
                        String currentScreen = "";
                        
                        // Polls for up to 10 seconds; if neither a paging marker nor a Ready
                        // prompt shows up, the last screen read is still appended and the loop
                        // stops because moreDetected is false.
                        while (System.currentTimeMillis() - startWait < 10000) {
                            HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 500);
                            int rows = HostDirectoryDialog.this.client.getPS().getRows();
                            int cols = HostDirectoryDialog.this.client.getPS().getCols();
                            // Reads the whole presentation space from the first row and column to
                            // the last, one string with a newline after each row.
                            currentScreen = HostDirectoryDialog.this.client.getPS().copyString(0, 0, rows - 1, cols - 1);
                            
                            String up = currentScreen.toUpperCase();
                            // Markers are checked on an uppercase copy so the case shown on the
                            // screen does not matter.
                            if (up.contains("MORE...") || up.contains("HOLDING")) {
                                moreDetected = true;
                                break;
                            }
                            // Detect end of output as standard CMS READY prompt is present
                            if (up.contains("READY;") || up.contains("READY(")) {
                                break;
                            }
                            Thread.sleep(150);
                        }

                        // Each page, including the one that ends the listing, is appended with a
                        // newline between pages.
                        fullDump.append(currentScreen).append("\n");

                        if (!moreDetected) break;

                        // Advance to the next page by clearing the screen
                        HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                        Thread.sleep(100);
                        HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 3000);
                    }
                    
                    // Clear screen at the very end of the query to remove any dangling prompts
                    if (HostDirectoryDialog.this.client.getPS() != null) {
                        // Clears any prompt left over once the listing has been read.
                        HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                        HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 3000);
                    }
                } else {
                    // 2. TSO Pagination Flow
                    int rows = HostDirectoryDialog.this.client.getPS().getRows();
                    // This snapshot, taken before anything is sent, decides whether the command is
                    // typed into a command field or sent after clearing the screen.
                    int cols = HostDirectoryDialog.this.client.getPS().getCols();
                    String screen = HostDirectoryDialog.this.client.getPS().copyString(0, 0, rows - 1, cols - 1);

                    // Any one of a formatted buffer, a "===>" prompt or the text ISPF on the
                    // screen counts as a command line.
                    boolean formattedMode = HostDirectoryDialog.this.client.getScreenBuffer() != null
                            && HostDirectoryDialog.this.client.getScreenBuffer().isFormatted();
                    boolean commandLineOnScreen = screen.contains("===>");
                    boolean onCmdLine = formattedMode || commandLineOnScreen || screen.contains("ISPF");

                    // Build the LISTCAT command; a specific pattern becomes a LEVEL() query on its prefix
                    String tsoCmd;
                    // An empty pattern lists the whole catalog; any other pattern is reduced to a
                    // LEVEL prefix.
                    if (query.isEmpty()) {
                        tsoCmd = "TSO LISTCAT ALL";
                    } else {
                        // For example "'SYS1.PROCLIB(MEMB)'" loses its quotes and member to become
                        // "SYS1.PROCLIB", so the command is TSO LISTCAT LEVEL(SYS1.PROCLIB) ALL.
                        String cleanQuery = query.trim();
                        // Support enclosing quotes
                        if (cleanQuery.startsWith("'") && cleanQuery.endsWith("'") && cleanQuery.length() > 2) {
                            // Requires more than two characters, so a pair of quotes with nothing
                            // inside is left as it is.
                            cleanQuery = cleanQuery.substring(1, cleanQuery.length() - 1);
                        }
                        int parenIdx = cleanQuery.indexOf('(');
                        // Greater than zero, so a pattern that starts with a parenthesis is not
                        // cut down to nothing.
                        if (parenIdx > 0) {
                            cleanQuery = cleanQuery.substring(0, parenIdx);
                        }
                        if (cleanQuery.equals("*") || cleanQuery.equals("* * *") || cleanQuery.equals("*.*")) {
                            tsoCmd = "TSO LISTCAT ALL";
                        } else {
                            String levelPrefix = cleanQuery;
                            // Only one trailing wildcard is removed: "USER.*" gives LEVEL(USER)
                            // and "ABC*" gives LEVEL(ABC); a pattern that is only ".*" is left
                            // with an empty prefix and lists everything.
                            if (levelPrefix.endsWith(".*")) {
                                levelPrefix = levelPrefix.substring(0, levelPrefix.length() - 2);
                            } else if (levelPrefix.endsWith("*")) {
                                levelPrefix = levelPrefix.substring(0, levelPrefix.length() - 1);
                            }
                            if (levelPrefix.isEmpty()) {
                                tsoCmd = "TSO LISTCAT ALL";
                            } else {
                                tsoCmd = "TSO LISTCAT LEVEL(" + levelPrefix + ") ALL";
                            }
                        }
                    }

                    if (onCmdLine) {
                        // TSO mode - clear the command line safely via explicit addressing
                        int promptPos = screen.indexOf("===>");
                        // With 80 columns and "===>" at row 2, column 1, the string index is
                        // 2*81+1=163; subtracting 163/81=2 gives 161, which is buffer address
                        // 2*80+1.
                        if (promptPos >= 0 && HostDirectoryDialog.this.client.getScreenBuffer() != null) {
                            // Moves the cursor to the first input field after the "===>" prompt.
                            // Then erase_eof wipes only that field before the command is typed.
                            // The screen text has a newline after each row, so the string index
                            // is turned back into a buffer address.
                            int nextUnprot = HostDirectoryDialog.this.client.getScreenBuffer().findNextUnprotected(promptPos - promptPos / (cols + 1));
                            // Address 0 is treated the same as not found, so the cursor is sent
                            // home instead of being placed there.
                            if (nextUnprot > 0) {
                                HostDirectoryDialog.this.client.getScreenBuffer().setCursorAddress(nextUnprot);
                                HostDirectoryDialog.this.client.getScreenBuffer().updateDisplaySnapshot();
                            } else {
                                // Fall back to the home position
                                HostDirectoryDialog.this.client.getPS().SendKeys("[home]");
                            }
                        } else {
                            HostDirectoryDialog.this.client.getPS().SendKeys("[home]");
                        }
                        // Erases from the cursor to the end of the field, so leftover text in the
                        // command field does not run into the command typed next.
                        HostDirectoryDialog.this.client.getPS().SendKeys("[erase_eof]");
                        HostDirectoryDialog.this.client.getPS().SendKeys(tsoCmd + "[enter]");
                    } else {
                        // Line mode: clear the screen, then type the command
                        HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                        // In line mode the screen is cleared first, and keys are only typed once
                        // the keyboard unlocks or 3 seconds pass.
                        HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 3000);
                        HostDirectoryDialog.this.client.getPS().SendKeys(tsoCmd + "[enter]");
                    }

                    // Short pause so the host can lock the keyboard before the wait below starts
                    // checking it.
                    Thread.sleep(100); // Initial pause

                    // Wait for the system to begin processing
                    long startSend = System.currentTimeMillis();
                    // Waits up to 4 seconds for any marker showing that listing output, an end
                    // prompt or an error message is on screen; after the timeout the loop below
                    // reads whatever is there.
                    while (System.currentTimeMillis() - startSend < 4000) {
                        HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 200);
                        int checkRows = HostDirectoryDialog.this.client.getPS().getRows();
                        int checkCols = HostDirectoryDialog.this.client.getPS().getCols();
                        String checkScreen = HostDirectoryDialog.this.client.getPS().copyString(0, 0, checkRows - 1, checkCols - 1);
                        String upper = checkScreen.toUpperCase();
                        if (upper.contains("NONVSAM") || upper.contains("CLUSTER") || upper.contains("GDG")
                                || upper.contains("ALIAS") || upper.contains("IN-CAT") || upper.contains("IDCAMS")
                                || upper.contains("***") || upper.contains("READY") || upper.contains("NOT FOUND")
                                || upper.contains("NO ENTRY") || checkScreen.contains(" --- ") || upper.contains("--RECFM-")
                                || upper.contains("--VOLUMES--")) {
                            break;
                        }
                        Thread.sleep(80);
                    }

                    // Holds the previous page so an Enter that did not change the screen can be
                    // spotted.
                    String lastScreen = "";
                    for (int i = 0; i < limit; i++) {
                        HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 300);
                        int rows2 = HostDirectoryDialog.this.client.getPS().getRows();
                        int cols2 = HostDirectoryDialog.this.client.getPS().getCols();
                        String screenData = HostDirectoryDialog.this.client.getPS().copyString(0, 0, rows2 - 1, cols2 - 1);
                        String upperData = screenData.toUpperCase();

                        // Stops when the screen did not change or is blank, so the same page is
                        // never appended twice and the loop ends before the page limit.
                        if (screenData.equals(lastScreen) || screenData.trim().isEmpty()) {
                            break; // No advance, or blank screen, or pagination end
                        }
                        lastScreen = screenData;
                        fullDump.append(screenData).append("\n");

                        // A "***" line means output is paused; Enter continues, and the next pass
                        // reads the new page.
                        if (upperData.contains("***")) {
                            // Output paused at '***': press Enter to continue
                            HostDirectoryDialog.this.client.getPS().SendKeys("[enter]");
                            Thread.sleep(100);
                            HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 2000);
                        } else if (upperData.contains("NONVSAM") || upperData.contains("CLUSTER") || upperData.contains("GDG")
                                || upperData.contains("ALIAS") || upperData.contains("IDCAMS") || screenData.contains(" --- ")
                                || upperData.contains("--RECFM-") || upperData.contains("--VOLUMES--")) {
                            // Page filled. Press Enter for next page
                            HostDirectoryDialog.this.client.getPS().SendKeys("[enter]");
                            // A page showing catalog content also gets an Enter, but the loop then
                            // reads at most one more screen this way, unless that screen is paused
                            // at "***".
                            Thread.sleep(100);
                            HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 1000);

                            int afterRows = HostDirectoryDialog.this.client.getPS().getRows();
                            int afterCols = HostDirectoryDialog.this.client.getPS().getCols();
                            String afterScreen = HostDirectoryDialog.this.client.getPS().copyString(0, 0, afterRows - 1, afterCols - 1);
                            // When the next screen is paused, it is appended and released, and
                            // setting lastScreen lets the next pass stop if that Enter did not
                            // change the screen.
                            if (afterScreen.toUpperCase().contains("***")) {
                                lastScreen = afterScreen;
                                fullDump.append(afterScreen).append("\n");
                                HostDirectoryDialog.this.client.getPS().SendKeys("[enter]");
                                Thread.sleep(100);
                                HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 2000);
                            } else if (afterScreen.equals(screenData) || afterScreen.trim().isEmpty()) {
                                break; // Pagination complete
                            } else {
                                // A new page without a pause marker is appended and paging ends
                                // there.
                                fullDump.append(afterScreen).append("\n");
                                break; // Next page read, assume paging finished
                            }
                        } else {
                            // A screen without a paging marker or catalog content ends the
                            // listing.
                            break; // Page Complete / Command output finished
                        }
                    }

                    // Cleanup: dismiss the listing and clear the screen if catalog output is still shown
                    if (HostDirectoryDialog.this.client.getPS() != null) {
                        // On a command line, Enter first dismisses the output; the screen is then
                        // cleared only if the listing is still showing or the buffer has gone
                        // unformatted. In line mode the screen is always cleared.
                        if (onCmdLine) {
                            HostDirectoryDialog.this.client.getPS().SendKeys("[enter]"); // dismiss msg
                            Thread.sleep(150);
                            HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 1500);
                            
                            int curRows = HostDirectoryDialog.this.client.getPS().getRows();
                            int curCols = HostDirectoryDialog.this.client.getPS().getCols();
                            String curScreen = HostDirectoryDialog.this.client.getPS().copyString(0, 0, curRows - 1, curCols - 1);
                            
                            // An unformatted buffer counts as still showing output, because no
                            // command field is there to return to.
                            boolean stillInPanel = curScreen.toUpperCase().contains("NONVSAM") 
                                    || curScreen.toUpperCase().contains("IDCAMS")
                                    || curScreen.contains(" --- ") 
                                    || curScreen.toUpperCase().contains("--RECFM-")
                                    || (HostDirectoryDialog.this.client.getScreenBuffer() != null && !HostDirectoryDialog.this.client.getScreenBuffer().isFormatted());
                            
                            if (stillInPanel) {
                                // Fall back: if still in IDCAMS results panel or Line Mode, clear the screen.
                                HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                                HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 2000);
                            }
                        } else {
                            HostDirectoryDialog.this.client.getPS().SendKeys("[clear]");
                            HostDirectoryDialog.waitForKeyboardUnlock(HostDirectoryDialog.this.client, 2000);
                        }
                    }
                }

                // All pages in reading order, ready for the TSO or CMS parser.
                return fullDump.toString();
            }

            @Override
            protected void done() {
                if (queryHostBtn != null) queryHostBtn.setEnabled(true);
                // get() rethrows any exception from the worker, including an interrupted sleep, so
                // its message ends up in the status label.
                try {
                    String result = get();
                    // Resets the columns, replaces allEntries and applies the current pattern.
                    HostDirectoryDialog.this.parseText(result, "host query");
                    // Filter immediately if user typed a specific pattern string
                    if (!query.isEmpty() && !HostDirectoryDialog.this.allEntries.isEmpty()) {
                        // Runs only for a non-empty pattern that produced entries; the status then
                        // shows shown versus total counts.
                        HostDirectoryDialog.this.applyFilter();
                    }
                } catch (Exception ex) {
                    HostDirectoryDialog.this.statusLabel.setText("Host query failed: " + ex.getMessage());
                }
            }
        };
        worker.execute();
    }

    /**
     * Runs TSO LISTDS for the selected dataset in the background and merges the parsed attributes
     * into that entry. It needs a selected TSO row and a full session, and shows a message dialog
     * for each unmet check.
     */
    private void inspectSelectedDataset() {
        int viewRow = table.getSelectedRow();
        // The selected row is used directly as an index into currentEntries, which applyFilter
        // keeps in row order.
        if (viewRow < 0 || viewRow >= currentEntries.size()) {
            JOptionPane.showMessageDialog(this, "Please select an entry from the table to inspect.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        HostDirectoryEntry baseEntry = currentEntries.get(viewRow);
        if (!(baseEntry instanceof TSODirectoryEntry)) {
            JOptionPane.showMessageDialog(this, "Inspection is only supported for TSO datasets.", "Not Supported", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (client == null || !client.getConnectionState().isFullSession()) {
            JOptionPane.showMessageDialog(this, "No active full 3270 session to query host.", "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // This local variable shadows the selectedEntry field: inspecting changes this entry
        // object in place but does not make it the dialog's selection.
        TSODirectoryEntry selectedEntry = (TSODirectoryEntry) baseEntry;
        String datasetName = selectedEntry.getDatasetName();
        // A blank dataset name ends the inspection without a message.
        if (datasetName == null || datasetName.trim().isEmpty()) return;

        statusLabel.setText("Inspecting " + datasetName + " via TSO LISTDS...");

        SwingWorker<String, Void> worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                StringBuilder fullDump = new StringBuilder();
                int rows = client.getPS().getRows();
                int cols = client.getPS().getCols();
                String screen = client.getPS().copyString(0, 0, rows - 1, cols - 1);

                boolean formattedMode = client.getScreenBuffer() != null
                        && client.getScreenBuffer().isFormatted();
                boolean commandLineOnScreen = screen.contains("===>");
                boolean onCmdLine = formattedMode || commandLineOnScreen || screen.contains("ISPF");

                // The quotes make TSO treat the name as fully qualified instead of adding a prefix
                // to it.
                String tsoCmd = "TSO LISTDS '" + datasetName + "' STATUS";

                // Places the cursor and clears the command field exactly as the LISTCAT path in
                // queryHost does.
                if (onCmdLine) {
                    int promptPos = screen.indexOf("===>");
                    if (promptPos >= 0 && client.getScreenBuffer() != null) {
                        int nextUnprot = client.getScreenBuffer().findNextUnprotected(promptPos - promptPos / (cols + 1));
                        if (nextUnprot > 0) {
                            client.getScreenBuffer().setCursorAddress(nextUnprot);
                            client.getScreenBuffer().updateDisplaySnapshot();
                        } else {
                            client.getPS().SendKeys("[home]");
                        }
                    } else {
                        client.getPS().SendKeys("[home]");
                    }
                    client.getPS().SendKeys("[erase_eof]");
                    client.getPS().SendKeys(tsoCmd + "[enter]");
                } else {
                    client.getPS().SendKeys("[clear]");
                    HostDirectoryDialog.waitForKeyboardUnlock(client, 3000);
                    client.getPS().SendKeys(tsoCmd + "[enter]");
                }

                Thread.sleep(100);

                long startSend = System.currentTimeMillis();
                // Waits up to 4 seconds for attribute headings, a pause marker, a Ready prompt or
                // a not-found message.
                while (System.currentTimeMillis() - startSend < 4000) {
                    HostDirectoryDialog.waitForKeyboardUnlock(client, 200);
                    int r = client.getPS().getRows();
                    int c = client.getPS().getCols();
                    String s = client.getPS().copyString(0, 0, r - 1, c - 1);
                    String up = s.toUpperCase();
                    if (up.contains("--RECFM-") || up.contains("--VOLUMES--") 
                            || up.contains("***") || up.contains("READY") 
                            || up.contains("NOT IN CATALOG") || up.contains("NOT FOUND")) {
                        break;
                    }
                    Thread.sleep(80);
                }

                String lastScreen = "";
                // At most five screens are read, and only a "***" pause leads to another one.
                for (int i = 0; i < 5; i++) {
                    HostDirectoryDialog.waitForKeyboardUnlock(client, 300);
                    int rows2 = client.getPS().getRows();
                    int cols2 = client.getPS().getCols();
                    String screenData = client.getPS().copyString(0, 0, rows2 - 1, cols2 - 1);
                    String upperData = screenData.toUpperCase();

                    if (screenData.equals(lastScreen) || screenData.trim().isEmpty()) {
                        break;
                    }
                    lastScreen = screenData;
                    fullDump.append(screenData).append("\n");

                    if (upperData.contains("***")) {
                        client.getPS().SendKeys("[enter]");
                        Thread.sleep(100);
                        HostDirectoryDialog.waitForKeyboardUnlock(client, 2000);
                    } else {
                        break;
                    }
                }

                if (client.getPS() != null) {
                    if (onCmdLine) {
                        client.getPS().SendKeys("[enter]");
                        Thread.sleep(150);
                        HostDirectoryDialog.waitForKeyboardUnlock(client, 1500);
                        int curRows = client.getPS().getRows();
                        int curCols = client.getPS().getCols();
                        String curScreen = client.getPS().copyString(0, 0, curRows - 1, curCols - 1);
                        // Narrower than the LISTCAT check: only the RECFM heading or an
                        // unformatted buffer leads to a clear.
                        boolean stillInPanel = curScreen.toUpperCase().contains("--RECFM-") 
                                || (client.getScreenBuffer() != null && !client.getScreenBuffer().isFormatted());
                        if (stillInPanel) {
                            client.getPS().SendKeys("[clear]");
                            HostDirectoryDialog.waitForKeyboardUnlock(client, 2000);
                        }
                    } else {
                        client.getPS().SendKeys("[clear]");
                        HostDirectoryDialog.waitForKeyboardUnlock(client, 2000);
                    }
                }

                return fullDump.toString();
            }

            @Override
            protected void done() {
                try {
                    // Only the first parsed entry is used as the source of attributes.
                    String result = get();
                    List<TSODirectoryEntry> parsed = TSODirectoryParser.parse(result);
                    if (!parsed.isEmpty()) {
                        // Only non-null or positive values overwrite, so a field the parser could
                        // not read keeps its earlier value.
                        TSODirectoryEntry stats = parsed.get(0);
                        // Update base entry fields with parsed stats
                        if (stats.getRecfm() != null) selectedEntry.setRecfm(stats.getRecfm());
                        if (stats.getLrecl() > 0) selectedEntry.setLrecl(stats.getLrecl());
                        if (stats.getBlksize() > 0) selectedEntry.setBlksize(stats.getBlksize());
                        if (stats.getDsorg() != null) selectedEntry.setDsorg(stats.getDsorg());
                        // The volume is replaced only when the entry has none, an empty one, or
                        // exactly six asterisks, so a volume already known from LISTCAT wins.
                        if (stats.getVolume() != null && (selectedEntry.getVolume() == null || selectedEntry.getVolume().equals("******") || selectedEntry.getVolume().isEmpty())) {
                            selectedEntry.setVolume(stats.getVolume());
                        }

                        // Update table model row if model row index is valid
                        int modelRow = table.convertRowIndexToModel(viewRow);
                        // The table may have been reloaded while the worker ran, so the row is
                        // updated only if it still exists; column 1 is the Volume column of the
                        // TSO layout.
                        if (modelRow >= 0 && modelRow < tableModel.getRowCount()) {
                            tableModel.setValueAt(selectedEntry.getVolume() != null ? selectedEntry.getVolume() : "", modelRow, 1);
                        }

                        statusLabel.setText("Attributes for " + datasetName + ": RECFM=" + selectedEntry.getRecfm() 
                                + ", LRECL=" + selectedEntry.getLrecl() + ", BLKSIZE=" + selectedEntry.getBlksize() 
                                + ", VOL=" + selectedEntry.getVolume());

                        // Build a formatted attribute summary dialog
                        StringBuilder attrMsg = new StringBuilder();
                        // Missing values show as N/A; the track and extent lines appear only when
                        // positive.
                        attrMsg.append("Dataset: ").append(datasetName).append("\n\n");
                        attrMsg.append("Volume: ").append(selectedEntry.getVolume() != null ? selectedEntry.getVolume() : "N/A").append("\n");
                        attrMsg.append("Record Format (RECFM): ").append(selectedEntry.getRecfm() != null ? selectedEntry.getRecfm() : "N/A").append("\n");
                        attrMsg.append("Logical Record Length (LRECL): ").append(selectedEntry.getLrecl() > 0 ? String.valueOf(selectedEntry.getLrecl()) : "N/A").append("\n");
                        attrMsg.append("Block Size (BLKSIZE): ").append(selectedEntry.getBlksize() > 0 ? String.valueOf(selectedEntry.getBlksize()) : "N/A").append("\n");
                        attrMsg.append("Dataset Organization (DSORG): ").append(selectedEntry.getDsorg() != null ? selectedEntry.getDsorg() : "N/A").append("\n");
                        if (selectedEntry.getTracksAllocated() > 0) {
                            attrMsg.append("Allocated Tracks: ").append(selectedEntry.getTracksAllocated()).append("\n");
                        }
                        if (selectedEntry.getExtents() > 0) {
                            attrMsg.append("Extents: ").append(selectedEntry.getExtents()).append("\n");
                        }

                        JOptionPane.showMessageDialog(HostDirectoryDialog.this, attrMsg.toString(), "Dataset Attributes (LISTDS)", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        statusLabel.setText("No VTOC attributes found for " + datasetName);
                    }
                } catch (Exception ex) {
                    // Failures reading the worker's result or parsing it end up here, and the
                    // entry keeps its old attributes.
                    statusLabel.setText("Inspection failed: " + ex.getMessage());
                }
            }
        };
        worker.execute();
    }


    /**
     * Polls every 40 ms until neither the input processor nor the status line reports a locked
     * keyboard or a busy host. Returns true on unlock and false on timeout, a null client or an
     * interrupt; a 3000 ms timeout means at most about 75 checks.
     */
    private static boolean waitForKeyboardUnlock(Telnet3270Client client, long timeoutMs) {
        if (client == null) return false;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            boolean locked = false;
            if (client.getInputProcessor() != null && client.getInputProcessor().isKeyboardLocked()) {
                locked = true;
            }
            if (client.getOIA() != null && (client.getOIA().isKeyLocked() || client.getOIA().isXSystem())) {
                locked = true;
            }
            if (!locked) {
                return true;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, so the caller's next Thread.sleep throws at once
                // and the worker ends with that exception.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the whole visible screen once and parses it as the current system's listing, replacing
     * allEntries.
     */
    private void parseCurrentScreen() {
        if (client == null || !client.getConnectionState().isFullSession() || client.getPS() == null) {
            statusLabel.setText("No active session to parse.");
            return;
        }
        int rows = client.getPS().getRows();
        int cols = client.getPS().getCols();
        String fullScreen = client.getPS().copyString(0, 0, rows - 1, cols - 1);
        parseText(fullScreen, "presentation space");
    }

    /**
     * Parses clipboard text as a listing; a clipboard without text or with only blanks keeps the
     * current entries and just updates the status.
     */
    private void parseClipboard() {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            Transferable contents = clipboard.getContents(null);
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
                if (text != null && !text.trim().isEmpty()) {
                    parseText(text, "clipboard");
                    return;
                }
            }
            statusLabel.setText("Clipboard contains no text.");
        } catch (Exception ex) {
            statusLabel.setText("Error reading clipboard: " + ex.getMessage());
        }
    }

    /**
     * Order matters: columns are reset for the current system, allEntries is refilled by that
     * system's parser, applyFilter rebuilds the rows, and the status set here then replaces the
     * count that applyFilter wrote.
     */
    private void parseText(String text, String source) {
        setupTableColumns();
        allEntries.clear();
        FTConfig.HostType hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        
        if (hostType == FTConfig.HostType.CMS) {
            List<CMSDirectoryEntry> parsed = CMSDirectoryParser.parse(text);
            allEntries.addAll(parsed);
        } else {
            List<TSODirectoryEntry> parsed = TSODirectoryParser.parse(text);
            allEntries.addAll(parsed);
        }

        applyFilter();

        if (allEntries.isEmpty()) {
            statusLabel.setText("0 entries found from " + source + ". Use 'Query Host' or 'Paste Clipboard'.");
        } else {
            statusLabel.setText("Parsed " + allEntries.size() + " entries from " + source + ".");
        }
    }

    /**
     * Rebuilds rows and currentEntries from allEntries using the pattern field. A CMS row is made
     * only in CMS mode from a CMS entry; a TSO entry gets the two-column row.
     */
    private void applyFilter() {
        tableModel.setRowCount(0);
        currentEntries.clear();

        // Read at call time, so pressing Filter after editing the field narrows the list without
        // re-parsing.
        String filterQuery = queryField.getText().trim();
        FTConfig.HostType hostType = (FTConfig.HostType) hostTypeCombo.getSelectedItem();

        for (HostDirectoryEntry entry : allEntries) {
            if (matchesFilter(entry, filterQuery)) {
                currentEntries.add(entry);
                if (hostType == FTConfig.HostType.CMS && entry instanceof CMSDirectoryEntry) {
                    CMSDirectoryEntry cms = (CMSDirectoryEntry) entry;
                    tableModel.addRow(new Object[]{
                            cms.getFilename() != null ? cms.getFilename() : "",
                            cms.getFiletype() != null ? cms.getFiletype() : "",
                            cms.getFilemode() != null ? cms.getFilemode() : "",
                            cms.getRecfm() != null ? cms.getRecfm() : "",
                            cms.getLrecl() > 0 ? String.valueOf(cms.getLrecl()) : "",
                            cms.getNumRecords() > 0 ? String.valueOf(cms.getNumRecords()) : "",
                            (cms.getDate() != null ? cms.getDate() : "") + " " + (cms.getTime() != null ? cms.getTime() : "")
                    });
                } else if (entry instanceof TSODirectoryEntry) {
                    TSODirectoryEntry tso = (TSODirectoryEntry) entry;
                    tableModel.addRow(new Object[]{
                            tso.getDatasetName() != null ? tso.getDatasetName() : "",
                            tso.getVolume() != null ? tso.getVolume() : ""
                    });
                }
            }
        }

        // With nothing loaded, the status is left alone so the caller's own message stays.
        if (!allEntries.isEmpty()) {
            statusLabel.setText(currentEntries.size() + " entries shown (" + allEntries.size() + " total).");
        }
    }

    /**
     * Quotes anywhere in the pattern are removed, and an empty or match-all pattern accepts every
     * entry. The rest is passed to the matcher for the entry's type, and other types match on
     * getName().
     */
    public static boolean matchesFilter(HostDirectoryEntry entry, String filterQuery) {
        if (filterQuery == null || filterQuery.trim().isEmpty()) {
            return true;
        }

        String cleanQuery = filterQuery.replace("'", "").replace("\"", "").trim();
        if (cleanQuery.isEmpty() || cleanQuery.equals("*") || cleanQuery.equals("* * *") || cleanQuery.equals("*.*")) {
            return true;
        }

        if (entry instanceof CMSDirectoryEntry) {
            CMSDirectoryEntry cmsEntry = (CMSDirectoryEntry) entry;
            return matchesCmsFilter(cmsEntry, cleanQuery);
        } else if (entry instanceof TSODirectoryEntry) {
            TSODirectoryEntry tsoEntry = (TSODirectoryEntry) entry;
            return matchesTsoFilter(tsoEntry, cleanQuery);
        } else {
            String name = entry.getName();
            return matchesWildcard(name, cleanQuery);
        }
    }

    /**
     * Three tokens match filename, filetype and filemode; two tokens match filename and filetype;
     * and one token with a dot splits at the first dot, so "PROFILE.EXEC" needs filename PROFILE
     * and filetype EXEC. A single token without a dot matches if any one field or the full name
     * matches, so "EXEC" finds every EXEC file. Tokens after the third are ignored.
     */
    public static boolean matchesCmsFilter(CMSDirectoryEntry entry, String cleanQuery) {
        String fname = entry.getFilename() != null ? entry.getFilename().trim() : "";
        String ftype = entry.getFiletype() != null ? entry.getFiletype().trim() : "";
        String fmode = entry.getFilemode() != null ? entry.getFilemode().trim() : "";

        // An empty query gives one empty token, and matchesWildcard treats an empty pattern as
        // match-all.
        String[] parts = cleanQuery.split("\\s+");
        if (parts.length >= 3) {
            String ptnFname = parts[0];
            String ptnFtype = parts[1];
            String ptnFmode = parts[2];
            return matchesWildcard(fname, ptnFname) 
                    && matchesWildcard(ftype, ptnFtype) 
                    && matchesCmsFilemode(fmode, ptnFmode);
        } else if (parts.length == 2) {
            String ptnFname = parts[0];
            String ptnFtype = parts[1];
            return matchesWildcard(fname, ptnFname) && matchesWildcard(ftype, ptnFtype);
        } else {
            String ptn = parts[0];
            if (ptn.contains(".")) {
                int dotIdx = ptn.indexOf('.');
                String ptnFname = ptn.substring(0, dotIdx);
                String ptnFtype = ptn.substring(dotIdx + 1);
                return matchesWildcard(fname, ptnFname) && matchesWildcard(ftype, ptnFtype);
            } else {
                return matchesWildcard(fname, ptn) || matchesWildcard(ftype, ptn) || matchesCmsFilemode(fmode, ptn) 
                        || matchesWildcard(entry.getName(), ptn);
            }
        }
    }

    /**
     * A single-letter pattern matches by prefix, so "A" matches both "A" and "A1", while "A1" must
     * match the whole mode and "A?" matches "A1". An entry with no mode matches only a wildcard or
     * empty pattern.
     */
    public static boolean matchesCmsFilemode(String fmode, String ptnFmode) {
        if (ptnFmode == null || ptnFmode.isEmpty() || ptnFmode.equals("*")) {
            return true;
        }
        if (fmode == null || fmode.isEmpty()) {
            return false;
        }
        if (ptnFmode.length() == 1 && Character.isLetter(ptnFmode.charAt(0))) {
            return fmode.toUpperCase().startsWith(ptnFmode.toUpperCase());
        }
        return matchesWildcard(fmode, ptnFmode);
    }

    /**
     * A pattern with * or ? must match the whole dataset name, while plain text matches anywhere
     * in it: "PROC" matches "SYS1.PROCLIB", but "SYS1*" only matches names that start with SYS1.
     */
    public static boolean matchesTsoFilter(TSODirectoryEntry entry, String cleanQuery) {
        String dsn = entry.getDatasetName() != null ? entry.getDatasetName().trim() : "";
        // Repeats the match-all check so direct callers that skip matchesFilter get the same
        // result.
        if (cleanQuery.equals("*") || cleanQuery.equals("* * *") || cleanQuery.equals("*.*")) {
            return true;
        }
        if (cleanQuery.contains("*") || cleanQuery.contains("?")) {
            return matchesWildcard(dsn, cleanQuery);
        } else {
            return dsn.toUpperCase().contains(cleanQuery.toUpperCase());
        }
    }

    /**
     * Builds an anchored regex: * becomes .*, ? becomes a single any-character, the listed
     * metacharacters are escaped, and other characters are uppercased to match the uppercased
     * text. For example "sys1.*" becomes ^SYS1\..*$, which matches "SYS1.PROCLIB" but not
     * "XSYS1.A".
     */
    public static boolean matchesWildcard(String text, String pattern) {
        if (text == null) text = "";
        if (pattern == null || pattern.isEmpty() || pattern.equals("*")) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        regex.append("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append(".");
            } else if ("\\.[]{}()+^$|".indexOf(c) >= 0) {
                regex.append("\\").append(c);
            } else {
                regex.append(Character.toUpperCase(c));
            }
        }
        regex.append("$");
        return text.toUpperCase().matches(regex.toString());
    }

    /**
     * Saves the selected entry and its name, marks the dialog confirmed and closes it; without a
     * valid row it warns and stays open.
     */
    private void onConfirmSelection() {
        int viewRow = table.getSelectedRow();
        if (viewRow >= 0 && viewRow < currentEntries.size()) {
            HostDirectoryEntry selected = currentEntries.get(viewRow);
            selectedHostFile = selected.getName();
            selectedEntry = selected;
            confirmed = true;
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Please select an entry from the table.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns true if the user confirmed a dataset selection.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Returns the name of the selected host dataset/filename.
     */
    public String getSelectedHostFile() {
        return selectedHostFile;
    }

    /**
     * Returns the rich HostDirectoryEntry with catalog details.
     */
    public HostDirectoryEntry getSelectedEntry() {
        return selectedEntry;
    }

    /**
     * Returns the list of all parsed host catalog entries.
     */
    public List<HostDirectoryEntry> getAllEntries() {
        // The live list itself: a later parse inside this dialog clears and refills what the
        // caller holds.
        return allEntries;
    }

    /**
     * Returns the list of catalog entries currently visible after applying the active filter.
     */
    public List<HostDirectoryEntry> getCurrentEntries() {
        // Also the live list, rebuilt each time applyFilter runs.
        return currentEntries;
    }

    /**
     * Exposes the UI query filter field component.
     */
    public JTextField getQueryField() {
        return queryField;
    }

    /**
     * Null becomes an empty string and the input is trimmed; only CMS replaces empty, "*" or "* *
     * *" with "* * A", and TSO input is returned trimmed.
     */
    public static String resolveDefaultQuery(FTConfig.HostType hostType, String initialQuery) {
        String q = initialQuery != null ? initialQuery.trim() : "";
        if (hostType == FTConfig.HostType.CMS) {
            // Default to all files on the A disk
            if (q.isEmpty() || q.equals("* * *") || q.equals("*")) {
                q = "* * A";
            }
        }
        return q;
    }

    /**
     * Builds LISTFILE operands with filemode A unless one is given: null or match-all gives "* *
     * A", "PROFILE" gives "PROFILE * A", "PROFILE.EXEC" and "PROFILE EXEC" both give "PROFILE EXEC
     * A", and "PROFILE EXEC B" is kept. Quotes are removed first, and tokens after the third are
     * dropped.
     */
    public static String formatCMSFilter(String query) {
        if (query == null || query.trim().isEmpty()) {
            return "* * A";
        }
        String clean = query.replace("'", "").replace("\"", "").trim();
        if (clean.equals("* * *") || clean.equals("*")) {
            return "* * A";
        }
        // The dot form is checked before splitting, so text after the first dot becomes the
        // filetype and A is always appended.
        if (clean.contains(".")) {
            int dotIdx = clean.indexOf('.');
            return clean.substring(0, dotIdx).trim() + " " + clean.substring(dotIdx + 1).trim() + " A";
        } else {
            String[] parts = clean.split("\\s+");
            if (parts.length == 1) {
                return parts[0] + " * A";
            } else if (parts.length == 2) {
                return parts[0] + " " + parts[1] + " A";
            } else {
                return parts[0] + " " + parts[1] + " " + parts[2];
            }
        }
    }
}
