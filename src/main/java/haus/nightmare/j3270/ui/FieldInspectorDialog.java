/*
 * Shows the fields of the connected client's screen in a read-only table and keeps the table
 * current by listening for screen updates. Update callbacks are passed to the Swing event thread,
 * where refreshFields rebuilds every row and restores the previous selection by index. Choosing a
 * row moves the host cursor to that field's data start and highlights the field in the terminal
 * panel. The reselecting flag keeps a refresh from moving the cursor on its own. The listener is
 * detached on window closing, on dispose, and when setClient switches to another client.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * 3270 PS field inspection tool (modeless).
 * Shows all ECLField objects in a table with their attributes and positions.
 */
public class FieldInspectorDialog extends JDialog implements ScreenUpdateListener {

    /**
     * Not final, because setClient rebinds the dialog to another session.
     */
    private Telnet3270Client client;
    private final TerminalPanel terminalPanel;
    private DefaultTableModel tableModel;
    private JTable table;
    private JLabel countLabel;
    /** Set while refreshFields reselects a row, so the reselection does not move the cursor. */
    private boolean reselecting;

    /**
     * Creates a new modeless Field Inspector dialog.
     *
     * @param parent the owner frame, also used for positioning
     * @param client the active Telnet3270Client (may be null)
     * @param terminalPanel the TerminalPanel for sync / selection (may be null)
     */
    public FieldInspectorDialog(Frame parent, Telnet3270Client client, TerminalPanel terminalPanel) {
        // The final false makes the dialog modeless, so the terminal stays usable while it is
        // open.
        super(parent, "3270 Presentation Space Field Inspector", false);
        this.client = client;
        this.terminalPanel = terminalPanel;

        AppIcon.applyTo(this);
        // Must run before refreshFields below, since buildUI creates the table model, table and
        // label that refreshFields writes to.
        buildUI();
        setSize(850, 420);
        setLocationRelativeTo(parent);

        if (client != null) {
            client.addScreenUpdateListener(this);
            refreshFields();
        }

        // Detaches the listener when the user closes the window from its frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (FieldInspectorDialog.this.client != null) {
                    FieldInspectorDialog.this.client.removeScreenUpdateListener(FieldInspectorDialog.this);
                }
            }
        });
    }

    /**
     * Rebinds the inspector to a different client.
     */
    public void setClient(Telnet3270Client newClient) {
        // Unregisters from the old client first, so that its screen updates stop refreshing this
        // table.
        if (this.client != null) {
            this.client.removeScreenUpdateListener(this);
        }
        this.client = newClient;
        if (this.client != null) {
            this.client.addScreenUpdateListener(this);
            refreshFields();
        } else if (tableModel != null && countLabel != null) {
            // With no client, the table is emptied and the label shows that nothing is connected.
            tableModel.setRowCount(0);
            countLabel.setText("Not connected");
        }
    }

    public Telnet3270Client getClient() {
        return client;
    }

    @Override
    public void dispose() {
        // Removes the listener before the window is released, so the client no longer calls back
        // into a disposed dialog.
        if (client != null) {
            client.removeScreenUpdateListener(this);
        }
        super.dispose();
    }

    private void buildUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Top bar: field count + Refresh button
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);
        countLabel = new JLabel("0 fields detected on screen");
        countLabel.setFont(ThemeManager.getUiFont(Font.BOLD, 0));
        topPanel.add(countLabel, BorderLayout.WEST);
        JButton refreshBtn = new JButton("Refresh");
        ThemeManager.styleButton(refreshBtn, ThemeManager.ButtonVariant.DEFAULT);
        refreshBtn.addActionListener(_actionEvent -> refreshFields());
        topPanel.add(refreshBtn, BorderLayout.EAST);
        mainPanel.add(topPanel, BorderLayout.NORTH);

        // Table
        String[] columnNames = {
                "#", "Pos", "Start", "End", "Len",
                "Prot", "MDT", "Num", "Hi-Int", "Hidden", "Pen-Sel",
                "Content Text"
        };
        // Overriding isCellEditable makes every cell read-only, so clicking a row only selects it.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        table = new JTable(tableModel);
        ThemeManager.styleTable(table);
        table.setFont(ThemeManager.getMonospacedUiFont());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(Math.max(22, ThemeManager.getMonospacedUiFont().getSize() + 8));
        table.getTableHeader().setFont(ThemeManager.getUiFont(Font.BOLD, 0));

        // Preferred widths in column order; the loop stops at whichever of the array and the
        // column count is shorter.
        int[] widths = {35, 45, 60, 60, 40, 45, 45, 45, 50, 55, 60, 260};
        for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        // Columns 5 to 10 are the six YES / - flag columns, from Prot to Pen-Sel.
        for (int i = 5; i <= 10; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        table.getSelectionModel().addListSelectionListener(_listSelectionEvent -> {
            // Ignores intermediate drag events, programmatic reselection, and the -1 row that
            // appears when the table is cleared.
            if (!reselecting && !_listSelectionEvent.getValueIsAdjusting() && table.getSelectedRow() >= 0) {
                selectFieldOnTerminal(table.getSelectedRow());
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        ThemeManager.styleScrollPane(scrollPane);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Bottom button bar
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnPanel.setOpaque(false);
        // Lets the user re-apply the current row, since the selection listener fires only when the
        // selection changes.
        JButton jumpBtn = new JButton("Jump to Selected Field");
        ThemeManager.styleButton(jumpBtn, ThemeManager.ButtonVariant.PRIMARY);
        jumpBtn.addActionListener(_actionEvent -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                selectFieldOnTerminal(row);
            }
        });

        JButton closeBtn = new JButton("Close");
        ThemeManager.styleButton(closeBtn, ThemeManager.ButtonVariant.CANCEL);
        closeBtn.addActionListener(_actionEvent -> dispose());

        btnPanel.add(jumpBtn);
        btnPanel.add(closeBtn);

        mainPanel.add(btnPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        ThemeManager.applyThemeToWindow(this);
    }

    /**
     * Scans the Presentation Space and refreshes the table contents.
     * Preserves the selected row when possible.
     */
    public synchronized void refreshFields() {
        // An unformatted or unconnected screen has no field list worth showing, so the table is
        // emptied instead.
        if (client == null || !client.getConnectionState().isFullSession()) {
            tableModel.setRowCount(0);
            countLabel.setText("Not connected or screen unformatted");
            return;
        }

        List<ECLField> fields = client.getFieldList().getFields();
        // Saved before setRowCount(0), because clearing the rows also clears the selection.
        int selectedRow = table.getSelectedRow();
        tableModel.setRowCount(0);

        int cols = client.getScreenBuffer().getDisplayCols();
        for (int i = 0; i < fields.size(); i++) {
            ECLField f = fields.get(i);
            // Converts zero-based buffer coordinates to one-based ones for display; for example,
            // row 0 and column 9 appear as "01/10".
            int startRow = (f.getStartRow() + 1);
            int startCol = (f.getStartCol() + 1);
            int endRow = (f.getEndRow() + 1);
            int endCol = (f.getEndCol() + 1);

            String content = f.getText();
            // Hidden fields always show eight bullets, whatever their length, so their contents
            // never reach the table.
            if (f.isHidden()) {
                content = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
            }

            // Pos holds the field's raw buffer address, while Start and End show row/column pairs.
            // The row index equals the field's index in the list.
            tableModel.addRow(new Object[] {
                    i + 1,
                    f.getStart(),
                    String.format("%02d/%02d", startRow, startCol),
                    String.format("%02d/%02d", endRow, endCol),
                    f.getLength(),
                    f.isProtected() ? "YES" : "-",
                    f.isModified() ? "YES" : "-",
                    f.isNumeric() ? "YES" : "-",
                    f.isHighIntensity() ? "YES" : "-",
                    f.isHidden() ? "YES" : "-",
                    f.isPenSelectable() ? "YES" : "-",
                    content
            });
        }
        countLabel.setText(fields.size() + " fields detected on screen (" +
                client.getScreenBuffer().getDisplayRows() + "x" + cols + ")");

        // Restores the row by position, not by field: if row 5 was selected and the new screen has
        // only 3 fields, nothing is selected.
        if (selectedRow >= 0 && selectedRow < tableModel.getRowCount()) {
            // Set around the call so that the selection listener does not move the host cursor
            // during a refresh.
            reselecting = true;
            table.setRowSelectionInterval(selectedRow, selectedRow);
            reselecting = false;
        }
    }

    /**
     * Moves the cursor to the start of the field and highlights its area in the terminal panel.
     *
     * @param fieldIndex zero-based index into the field list
     */
    private void selectFieldOnTerminal(int fieldIndex) {
        // The row index is used as a field index, which holds because refreshFields adds one row
        // per field in list order.
        if (client == null || fieldIndex < 0) {
            return;
        }
        List<ECLField> fields = client.getFieldList().getFields();
        // The field list is fetched again and bounds-checked, since the screen may have changed
        // after the table was built.
        if (fieldIndex < fields.size()) {
            ECLField f = fields.get(fieldIndex);
            // The cursor goes to the data start, and the highlight spans from the data start to
            // the field end.
            client.getScreenBuffer().setCursorAddress(f.getDataStart());
            if (terminalPanel != null) {
                terminalPanel.setSelectionRange(f.getDataStart(), f.getEnd());
                terminalPanel.repaint();
            }
        }
    }

    @Override
    public void onScreenUpdated() {
        // Swing components must be changed on the event thread, so the refresh is queued there
        // rather than run in the callback.
        SwingUtilities.invokeLater(this::refreshFields);
    }

    @Override
    public void onScreenSizeChanged(int rows, int cols) {
        // The new size is read from the screen buffer during the refresh, so the rows and cols
        // arguments are not used.
        SwingUtilities.invokeLater(this::refreshFields);
    }

    @Override
    public void onSoundAlarm() {
        // no-op
    }
}
