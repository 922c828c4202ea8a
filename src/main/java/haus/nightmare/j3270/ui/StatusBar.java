/*
 * Shows a session's state in a row of six labels, with connection and keyboard state at the left
 * and entry modes, cursor, screen size and code page at the right. setClient stores the session
 * and terminal panel, and applyTheme stores a theme. Both then call updateStatus, which reads
 * those fields and rewrites every label's text and colour. Colours are looked up in the theme held
 * here rather than ThemeManager's current one, so the bar changes only when applyTheme is called.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The line under the terminal, in the manner of a 3270 operator information area: connection
 * and protocol, keyboard state, entry modes, cursor position, screen size and code page.
 *
 * <p>It registers no listeners; the main window polls {@link #updateStatus()} on a timer and
 * after events, so each update only reads a few values and sets label texts.
 */
public class StatusBar extends JPanel {

    /**
     * Each label is rewritten on every updateStatus call; an empty text leaves that slot blank
     * rather than removing it.
     */
    private final JLabel connectionLabel = new JLabel();
    private final JLabel keyboardLabel = new JLabel();
    private final JLabel modesLabel = new JLabel();
    private final JLabel cursorLabel = new JLabel();
    private final JLabel sizeLabel = new JLabel();
    private final JLabel codePageLabel = new JLabel();

    /**
     * Read once into a local in updateStatus, so one update reads from a single session even if
     * setClient swaps it.
     */
    private Telnet3270Client client;
    private TerminalPanel terminalPanel;
    /**
     * Taken from ThemeManager only at construction; after that only applyTheme changes it.
     */
    private UITheme theme = ThemeManager.isLight() ? UITheme.LIGHT : UITheme.DARK;

    /** Creates an empty status bar showing "Not connected". */
    public StatusBar() {
        // Only WEST and EAST are filled, so the two groups sit at the edges and the centre stays
        // empty.
        super(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
        left.setOpaque(false);
        left.add(connectionLabel);
        left.add(keyboardLabel);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 2));
        right.setOpaque(false);
        right.add(modesLabel);
        right.add(cursorLabel);
        right.add(sizeLabel);
        right.add(codePageLabel);
        add(left, BorderLayout.WEST);
        add(right, BorderLayout.EAST);
        // Because applyTheme ends in updateStatus and no client is set yet, the bar starts out
        // reading "Not connected".
        applyTheme(theme);
    }

    /**
     * Points the status bar at a session.
     *
     * @param client the session, or null when disconnected
     * @param panel  the terminal panel, whose entry modes are shown
     */
    public void setClient(Telnet3270Client client, TerminalPanel panel) {
        this.client = client;
        this.terminalPanel = panel;
        updateStatus();
    }

    /**
     * Redraws the status bar in a theme.
     *
     * @param theme the theme to use; null keeps the current one
     */
    public void applyTheme(UITheme theme) {
        if (theme != null) {
            this.theme = theme;
        }
        setOpaque(true);
        setBackground(ThemeManager.color(this.theme, ThemeManager.Role.BG_MAIN));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ThemeManager.color(this.theme, ThemeManager.Role.BORDER)));
        // A size delta of -1 makes the labels one point smaller than the UI font, but never below
        // 6 points.
        Font font = ThemeManager.getMonospacedUiFont(Font.PLAIN, -1);
        for (JLabel l : new JLabel[] {connectionLabel, keyboardLabel, modesLabel, cursorLabel, sizeLabel, codePageLabel}) {
            l.setFont(font);
            l.setForeground(ThemeManager.color(this.theme, ThemeManager.Role.FG_MAIN));
        }
        updateStatus();
    }

    /** Reads the session's state into the labels; safe to call from any thread. */
    public void updateStatus() {
        // Labels must be changed on the event dispatch thread. Calls from other threads are queued
        // there and return at once, so their effect shows later, not when the call returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::updateStatus);
            return;
        }
        Telnet3270Client c = client;
        ConnectionState state = c != null ? c.getConnectionState() : null;
        // Every slot except the connection text stays blank unless the state counts as a full
        // session.
        boolean session = state != null && state.isFullSession();

        connectionLabel.setText(connectionText(c, state));
        connectionLabel.setForeground(ThemeManager.color(theme,
                session ? ThemeManager.Role.FG_MAIN : ThemeManager.Role.FG_MUTED));

        String keyboard = "";
        boolean locked = false;
        // An NVT session has no 3270 keyboard state, so the keyboard slot stays empty there.
        if (session && !state.isNvt() && c.getOIA() != null) {
            ECLOIA oia = c.getOIA();
            keyboard = oia.getStatusString();
            locked = oia.isKeyLocked();
        }
        keyboardLabel.setText(keyboard);
        keyboardLabel.setForeground(ThemeManager.color(theme,
                locked ? ThemeManager.Role.OIA_ALERT : ThemeManager.Role.FG_MAIN));

        modesLabel.setText(session ? modesText() : "");

        String cursor = "";
        String size = "";
        String codePage = "";
        if (session && c.getScreenBuffer() != null) {
            ScreenBuffer b = c.getScreenBuffer();
            int rows = b.getDisplayRows();
            int cols = b.getDisplayCols();
            // This guard also prevents a division by zero when there are no columns.
            if (rows > 0 && cols > 0) {
                int addr = b.getDisplayCursorAddress();
                // Row and column are 1-based and zero-padded; with 80 columns, address 165 gives
                // 165/80+1 = 3 and 165%80+1 = 6, shown as "003/006".
                cursor = String.format("%03d/%03d", addr / cols + 1, addr % cols + 1);
                size = rows + "x" + cols;
            }
            if (c.getConfig() != null && c.getConfig().getModel() != null) {
                int model = c.getConfig().getModel().getModelNumber();
                // A positive model number gives, for example, "24x80 Mod 2"; zero or less is shown
                // as " Dynamic".
                size += model > 0 ? " Mod " + model : " Dynamic";
            }
            codePage = c.getCodePage() != null ? "CP " + c.getCodePage() : "";
        }
        cursorLabel.setText(cursor);
        sizeLabel.setText(size);
        codePageLabel.setText(codePage);
    }

    /**
     * States without a negotiated protocol return plain text at once; the others get TLS and LU
     * suffixes, for example "TN3270E TLS LU" followed by the LU name.
     */
    private static String connectionText(Telnet3270Client c, ConnectionState state) {
        if (c == null || state == null) {
            return "Not connected";
        }
        String text;
        switch (state) {
            case NOT_CONNECTED:
                return "Not connected";
            case RECONNECTING:
                return "Reconnecting...";
            case TELNET_PENDING:
                return "Connecting...";
            case CONNECTED_UNBOUND:
                text = "TN3270E (no session)";
                break;
            case CONNECTED_3270:
                text = "TN3270";
                break;
            case CONNECTED_TN3270E:
                text = "TN3270E";
                break;
            case CONNECTED_SSCP:
                text = "TN3270E SSCP-LU";
                break;
            case CONNECTED_E_NVT:
                text = "TN3270E NVT";
                break;
            // Every other state is shown as plain NVT.
            default:
                text = "NVT";
                break;
        }
        if (c.getConfig() != null && c.getConfig().isUseTls()) {
            text += " TLS";
        }
        if (c.getTelnetFSM() != null && c.getTelnetFSM().getConnectedLu() != null) {
            text += " LU " + c.getTelnetFSM().getConnectedLu();
        }
        return text;
    }

    /**
     * Modes are joined by spaces and the trailing space is trimmed, so insert plus wrap gives "INS
     * WRAP" and no active mode gives "".
     */
    private String modesText() {
        TerminalPanel p = terminalPanel;
        if (p == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (p.isInsertMode()) sb.append("INS ");
        if (p.isDocMode()) sb.append("DOC ");
        if (p.isWordWrap()) sb.append("WRAP ");
        if (p.isAplMode()) sb.append("APL ");
        if (p.isLightPenMode()) sb.append("PEN ");
        return sb.toString().trim();
    }
}
