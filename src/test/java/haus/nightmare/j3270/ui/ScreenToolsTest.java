/*
 * Drives a real J3270App window, on the Swing event thread, against a Tn3270Host started on a
 * local port. Each test waits for the logon screen before it acts. Many host answers arrive
 * asynchronously, so assertions on them poll through await rather than reading at once. Swing
 * components are created and read inside onEdt. Menu items that open modal dialogs are clicked
 * with invokeLater, and the dialog is then found among the open windows. Expected positions are
 * buffer addresses on an 80-column screen, row*80+column counted from zero.
 */
package haus.nightmare.j3270.ui;

import static haus.nightmare.j3270.ui.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tn3270host.Tn3270Host;

/**
 * Find, Field Inspector, Screen History, Save and Print Screen, Select All and block cut, and the
 * Actions menu, each used from a J3270App window over a session with the stand-in host.
 */
class ScreenToolsTest {

    /** Where the stand-in host's logon screen puts its input field: row 7, column 15. */
    private static final int INPUT = 6 * 80 + 14;

    /**
     * Created in connect and closed in stop. It stays null when the display check skips the test.
     */
    private Tn3270Host host;
    private J3270App win;

    /**
     * Port 0 lets the host take any free port. config reads it back through getPort.
     */
    @BeforeEach
    void connect() throws Exception {
        // Skips the test before any host or window exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        host = new Tn3270Host(0);
        host.start();
        win = onEdt(() -> {
            J3270App w = new J3270App();
            w.setVisible(true);
            w.connect(config());
            return w;
        });
        // Blocks until the window shows the host's first screen, so every test starts from the
        // same logon screen.
        await("the logon screen", () -> ready(win));
    }

    @AfterEach
    void stop() throws Exception {
        closeWindows();
        // A test skipped by the display check never started a host.
        if (host != null) {
            host.close();
        }
    }

    private ConnectionConfig config() {
        return ConnectionConfig.parseHostString("127.0.0.1", host.getPort(), TerminalModel.forModel(2, true));
    }

    private int cursor() {
        return win.getClient().getScreenBuffer().getCursorAddress();
    }

    /** Clicks a menu item that opens a modal dialog, and returns the dialog once it shows. */
    private Dialog clickMenuToModal(String... path) throws Exception {
        // Queued with invokeLater, not run through onEdt. A menu click that opens a modal dialog
        // does not return until the dialog closes, so onEdt would block here.
        SwingUtilities.invokeLater(() -> menuItem(win, path).doClick());
        AtomicReference<Dialog> shown = new AtomicReference<>();
        await("a dialog from " + String.join(" › ", path), () -> {
            for (Window w : Window.getWindows()) {
                // Takes any modal dialog that is showing; if several are showing, the last one in
                // window order wins.
                if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
                    shown.set((Dialog) w);
                }
            }
            return shown.get() != null;
        });
        return shown.get();
    }

    /** The message of a shown option pane, which is then closed. */
    private static String closeMessage(Dialog dialog) throws Exception {
        // The message is read before dispose, while the pane is still inside the dialog.
        return onEdt(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
            dialog.dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** The colour the panel paints in the top left corner of a cell, off any glyph. */
    private int pixel(TerminalPanel panel, int row, int col) throws Exception {
        return onEdt(() -> {
            // Paints the panel into an off-screen image of its own size, so colours can be read
            // without a screen grab.
            BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(img.createGraphics());
            // One pixel in from the cell's top-left corner, past the render offset, samples the
            // background rather than a glyph.
            return img.getRGB(panel.getRenderOffsetX() + col * panel.cellWidth + 1,
                    panel.getRenderOffsetY() + row * panel.cellHeight + 1);
        });
    }

    @Test
    void findHighlightsHonoursCaseAndDirectionAndSaysWhenNotFound() throws Exception {
        TerminalPanel panel = win.getTerminalPanel();
        // Row 8, column 8 lies inside "typed". "You typed:" starts at column 1, so "typed" spans
        // columns 5 to 9.
        int plain = pixel(panel, 8, 8);
        FindDialog dialog = onEdt(() -> {
            win.showFindDialog();
            win.getFindDialog().setSearchText("TYPED");
            win.getFindDialog().findNext();
            return win.getFindDialog();
        });
        // "You typed:" in row 9: found without matching case, highlighted over its length.
        assertEquals(8 * 80 + 5, cursor());
        assertNotEquals(plain, pixel(panel, 8, 8), "the match is highlighted");

        onEdt(() -> {
            // Turns on the first check box in the dialog. Once it is set, TYPED no longer matches
            // the lower-case text on screen.
            find(dialog.getContentPane(), JCheckBox.class, c -> true).setSelected(true);
            dialog.findNext();
            return null;
        });
        JLabel status = find(dialog.getContentPane(), JLabel.class, l -> l.getText().startsWith("Text not found"));
        assertTrue(status != null, "the dialog says the text is not on the screen");
        assertEquals(plain, pixel(panel, 8, 8), "a failed search clears the highlight");

        // Up from row 9 wraps past the top to "typed" in row 11.
        onEdt(() -> {
            dialog.setSearchText("typed");
            find(dialog.getContentPane(), JRadioButton.class, r -> "Up".equals(r.getText())).setSelected(true);
            dialog.findNext();
            return null;
        });
        // Searching up from the cursor at row 8 passes the top of the screen and lands on "typed"
        // at 10*80+22.
        assertEquals(10 * 80 + 22, cursor());
    }

    @Test
    void fieldInspectorJumpsLeavesTheHostsCursorAndFollowsAReconnect() throws Exception {
        clickMenu(win, "View", "Field Inspector...");
        FieldInspectorDialog dialog = win.getFieldInspectorDialog();
        JTable table = onEdt(() -> find(dialog.getContentPane(), JTable.class, t -> true));
        // Column 1 of the table holds a field's attribute address. 8*80+11 is the attribute just
        // after "You typed:", which ends at column 10.
        int youTyped = onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if ((Integer) table.getValueAt(r, 1) == 8 * 80 + 11) {
                    return r;
                }
            }
            throw new AssertionError("no field after 'You typed:'");
        });
        onEdt(() -> {
            table.setRowSelectionInterval(youTyped, youTyped);
            return null;
        });
        // Selecting a row moves the cursor one past the attribute, to 8*80+12.
        assertEquals(8 * 80 + 12, cursor(), "a chosen field takes the cursor to its first position");

        // A new screen refreshes the table, which must not move the cursor the host placed.
        win.getClient().sendEnter();
        // Polls until the host's answer is on screen and the last table row, column 11, shows that
        // answer's text.
        await("the host's answer in the table", () -> screen(win).contains("ENTER with nothing typed.")
                && table.getRowCount() > 0
                && String.valueOf(table.getValueAt(table.getRowCount() - 1, 11)).startsWith("ENTER with"));
        // The table refresh must leave the cursor where the host put it, at INPUT, not at the row
        // selected earlier.
        assertEquals(INPUT, cursor());

        onEdt(() -> {
            win.disconnect();
            win.connect(config());
            return null;
        });
        // The same dialog must switch to the new client and show the new session's logon screen in
        // its last row.
        await("the new session in the table", () -> ready(win) && dialog.getClient() == win.getClient()
                && table.getRowCount() > 0
                && String.valueOf(table.getValueAt(table.getRowCount() - 1, 11)).startsWith("Logon complete"));
    }

    @Test
    void screenHistoryStepsBackAndCopiesAsTable() throws Exception {
        win.getClient().typeString("first");
        win.getClient().sendEnter();
        await("the answer", () -> ready(win) && screen(win).contains("You typed: first"));
        clickMenu(win, "View", "Screen History...");
        Dialog dialog = onEdt(() -> {
            // Looks only among the main window's owned windows for a visible ScreenHistoryDialog.
            for (Window w : win.getOwnedWindows()) {
                if (w instanceof ScreenHistoryDialog && w.isVisible()) {
                    return (Dialog) w;
                }
            }
            throw new AssertionError("no Screen History");
        });
        JLabel info = onEdt(() -> find(dialog, JLabel.class, l -> l.getText().startsWith("Screen ")));
        String newest = onEdt(info::getText);
        String earlier = onEdt(() -> {
            button(dialog, "◄ Prev").doClick();
            button(dialog, "Copy as Table").doClick();
            return info.getText();
        });
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Takes the total N from text such as "Screen 5 of 5". Prev must then show "Screen 4 of
        // 5".
        int n = Integer.parseInt(newest.replaceAll("Screen (\\d+) of (\\d+).*", "$2"));
        assertTrue(newest.startsWith("Screen " + n + " of " + n) && earlier.startsWith("Screen " + (n - 1) + " of " + n),
                newest + " then " + earlier);
        assertFalse(copied.contains("You typed: first"), "the earlier screen is copied");
        // Row index 6 is screen row 7, the command line. Its input is blank after Enter, so the
        // trimmed row ends at "===>".
        assertEquals(" Command ===>", copied.split("\n")[6], "rows are copied without trailing blanks");
    }

    @Test
    void saveScreenWritesAPictureAndPrintingDrawsOnePage(@TempDir Path dir) throws Exception {
        Dialog chooser = clickMenuToModal("File", "Save Screen As...");
        File png = dir.resolve("screen.png").toFile();
        onEdt(() -> {
            JFileChooser fc = find(chooser, JFileChooser.class, c -> true);
            fc.setSelectedFile(png);
            fc.approveSelection();
            return null;
        });
        // After approveSelection the app reports where it wrote the file. The message must name
        // the chosen path.
        assertTrue(closeMessage(shownMessage()).contains(png.getAbsolutePath()));
        BufferedImage image = ImageIO.read(png);
        assertEquals(win.getTerminalPanel().getWidth(), image.getWidth(), "the terminal as drawn");

        // File › Print Screen hands the panel to a PrinterJob as one page.
        PageFormat page = new PageFormat();
        // The paper image matches a default PageFormat's size in points. print must draw page 0
        // and report no page 1.
        BufferedImage paper = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.PAGE_EXISTS, win.getTerminalPanel().print(paper.createGraphics(), page, 0));
        assertEquals(Printable.NO_SUCH_PAGE, win.getTerminalPanel().print(paper.createGraphics(), page, 1));

        // Disconnects on the event thread. With no session, both menu items show a message instead
        // of a chooser or print dialog.
        onEdt(() -> {
            win.disconnect();
            return null;
        });
        assertEquals("Connect to a host before saving the screen.",
                closeMessage(clickMenuToModal("File", "Save Screen As...")));
        assertEquals("Connect to a host before printing screen.",
                closeMessage(clickMenuToModal("File", "Print Screen...")));
    }

    /** The message box that shows now. */
    private static Dialog shownMessage() throws Exception {
        AtomicReference<Dialog> shown = new AtomicReference<>();
        await("a message", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()
                        && find((Dialog) w, JOptionPane.class, p -> true) != null) {
                    shown.set((Dialog) w);
                }
            }
            return shown.get() != null;
        });
        return shown.get();
    }

    @Test
    void selectAllCopiesTheScreenAndBlockCutKeepsProtectedFields() throws Exception {
        TerminalPanel panel = win.getTerminalPanel();
        Telnet3270Client client = win.getClient();
        String copied = onEdt(() -> {
            panel.selectAll();
            panel.copySelection();
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        });
        // A limit of -1 keeps empty trailing pieces, so exactly 24 pieces means 24 rows and no
        // newline after the last row.
        assertEquals(24, copied.split("\n", -1).length);
        assertTrue(copied.startsWith(" TN3270 STAND-IN HOST"), copied);

        // A block over rows 7 to 9, columns 10 to 20: "===> abcdef" over "d:" of "You typed:"
        // and the protected field after it.
        String cut = onEdt(() -> {
            // abcdef goes to INPUT, columns 14 to 19 of row 6. The block covers rows 6 to 8,
            // columns 9 to 19, which is 11 cells wide.
            client.typeString("abcdef");
            panel.setBlockSelectMode(true);
            panel.select(6, 9, 8, 19);
            panel.cutSelection();
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        });
        // Row 6 gives "===> abcdef"; columns 9 to 12 are "===>". Row 7 is blank, and row 8 gives
        // "d:", whose field after it is blank.
        assertEquals("===> abcdef\n\nd:", cut);
        // Columns 1 to 12 still read "Command ===>"; only columns 13 to 20 of the input are
        // blanked. The protected "===>" survived the cut.
        assertEquals("Command ===>" + " ".repeat(8), client.getPS().getString(6 * 80 + 1, 20), "the input is blanked");
        assertTrue(screen(win).contains("You typed:"), "protected text stays");
    }

    @Test
    void actionsMenuErasesResetsAndSendsAttentionAndSystemRequest() throws Exception {
        Telnet3270Client client = win.getClient();
        client.typeString("erase me");
        clickMenu(win, "Actions", "Erase Input");
        // Columns 13 to 21 are blank, so the typed "erase me" is gone. The cursor is back on the
        // field's first cell.
        assertEquals("Command ===>" + " ".repeat(9), client.getPS().getString(6 * 80 + 1, 21));
        assertEquals(INPUT, cursor());

        // Locks the keyboard directly, so Reset has something to undo.
        client.getInputProcessor().setKeyboardLocked(true);
        clickMenu(win, "Actions", "Reset");
        assertFalse(client.getInputProcessor().isKeyboardLocked());

        clickMenu(win, "Actions", "Attention");
        await("the host's answer to ATTN", () -> screen(win).contains("ATTN (telnet IP) received."));

        // SYSREQ on TN3270E switches to the host's SSCP-LU session, which answers a typed line, and back.
        clickMenu(win, "Actions", "System Request");
        // The first System Request must change the state to CONNECTED_SSCP and replace the logon
        // screen. The second must return to CONNECTED_TN3270E.
        await("the host's SSCP-LU message", () -> client.getConnectionState() == ConnectionState.CONNECTED_SSCP
                && screen(win).contains("SSCP-LU SESSION") && !screen(win).contains("Command"));
        client.typeString("status");
        client.sendEnter();
        await("the SSCP's answer", () -> screen(win).contains("SSCP-LU read: status"));
        clickMenu(win, "Actions", "System Request");
        await("the logon screen again", () -> client.getConnectionState() == ConnectionState.CONNECTED_TN3270E
                && screen(win).contains("Command ===>") && screen(win).contains("back in the LU-LU session"));
    }

    @Test
    void executeClickedTwiceSendsTheScriptOnce() throws Exception {
        // Both clicks run inside one event-thread task, so the second click comes before the first
        // run can finish.
        ScriptDialog dialog = onEdt(() -> {
            win.showScriptDialog();
            win.getScriptDialog().setScriptText("abc\ndef");
            javax.swing.AbstractButton execute = button(win.getScriptDialog().getContentPane(), "Execute");
            execute.doClick();
            execute.doClick(); // a double click
            return win.getScriptDialog();
        });
        await("the script's end", () -> find(dialog.getContentPane(), JLabel.class,
                l -> l.getText().startsWith("Script execution completed")) != null);
        // Gives a second run time to type. Exactly "abcdef" in the 12 cells from INPUT then shows
        // that the script ran once.
        Thread.sleep(500); // a second run would still be typing
        assertEquals("abcdef", win.getClient().getPS().getString(INPUT, 12).trim());
    }
}
