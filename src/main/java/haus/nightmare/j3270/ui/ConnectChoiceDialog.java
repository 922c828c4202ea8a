/*
 * A modal prompt that asks whether a new connection should open in a new window, replace the
 * current one, or be dropped. Each button, and the Escape key, stores a Choice in result and then
 * disposes the dialog. The result starts as CANCEL, so closing the window from its frame also
 * counts as cancel. showPrompt builds the dialog and shows it, which blocks until dispose, and
 * then reads the stored choice.
 */
package haus.nightmare.j3270.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * App-themed dialog offered when Open/Connect is attempted while a main frame already
 * holds an active connection. Lets the user either launch a brand new window
 * or abort/disconnect the current window's connection and re-use it.
 *
 * Supports ESC-to-cancel.
 */
public class ConnectChoiceDialog extends JDialog {

    public enum Choice {
        NEW_WINDOW,       // open in a fresh main window/frame
        ABORT_CURRENT,    // disconnect this window's current connection and connect here
        CANCEL            // leave things as they are
    }

    /**
     * Read after the dialog closes; any close path that sets nothing leaves CANCEL.
     */
    private Choice result = Choice.CANCEL;

    private final JButton newWindowBtn;
    private final JButton abortBtn;
    private final JButton cancelBtn;
    private final JLabel titleLabel;
    private final JLabel line1;
    private final JLabel line2;

    public ConnectChoiceDialog(Window parent, String currentHost) {
        // APPLICATION_MODAL blocks input to every other window of the application while the prompt
        // is open, not just to the parent.
        super(parent, "Active Connection", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing from the title bar disposes the dialog, which ends the modal wait without
        // touching result.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel mainPanel = new JPanel(new BorderLayout(16, 16));
        mainPanel.setBorder(new EmptyBorder(20, 24, 20, 24));

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setOpaque(false);

        titleLabel = new JLabel("Connection Already Active");
        titleLabel.setFont(ThemeManager.getUiFont(Font.BOLD, 2));
        textPanel.add(titleLabel);
        textPanel.add(Box.createVerticalStrut(10));

        // A null or blank host name is shown as "the host", so the sentence still reads correctly.
        String h = (currentHost != null && !currentHost.trim().isEmpty()) ? currentHost.trim() : "the host";
        line1 = new JLabel("j3270 is currently connected to " + h + ".");
        line1.setFont(ThemeManager.getUiFont(Font.PLAIN, 0));
        textPanel.add(line1);
        textPanel.add(Box.createVerticalStrut(6));

        line2 = new JLabel("Would you like to open the connection in a new window or abort the current connection?");
        line2.setFont(ThemeManager.getUiFont(Font.PLAIN, 0));
        textPanel.add(line2);

        mainPanel.add(textPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setOpaque(false);

        cancelBtn = new JButton("Cancel");
        ThemeManager.styleButton(cancelBtn, ThemeManager.ButtonVariant.CANCEL);
        cancelBtn.setFont(ThemeManager.getUiFont(Font.PLAIN, 0));
        cancelBtn.addActionListener(_actionEvent -> {
            result = Choice.CANCEL;
            dispose();
        });

        abortBtn = new JButton("Abort Current Connection");
        ThemeManager.styleButton(abortBtn, ThemeManager.ButtonVariant.DANGER);
        abortBtn.setFont(ThemeManager.getUiFont(Font.PLAIN, 0));
        abortBtn.addActionListener(_actionEvent -> {
            result = Choice.ABORT_CURRENT;
            dispose();
        });

        newWindowBtn = new JButton("New Window");
        ThemeManager.styleButton(newWindowBtn, ThemeManager.ButtonVariant.PRIMARY);
        newWindowBtn.setFont(ThemeManager.getUiFont(Font.BOLD, 0));
        newWindowBtn.addActionListener(_actionEvent -> {
            result = Choice.NEW_WINDOW;
            dispose();
        });

        // The add order sets the left-to-right order, with New Window at the right edge of the
        // right-aligned row.
        buttonPanel.add(cancelBtn);
        buttonPanel.add(abortBtn);
        buttonPanel.add(newWindowBtn);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        ThemeManager.applyThemeToWindow(this);

        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever button currently has focus.
        getRootPane().registerKeyboardAction(_actionEvent -> {
            result = Choice.CANCEL;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Pressing Enter chooses New Window.
        getRootPane().setDefaultButton(newWindowBtn);

        // Packing first gives the dialog its final size, so that centering uses the real
        // dimensions.
        pack();
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            // With no parent, a null reference centers the dialog on the screen.
            setLocationRelativeTo(null);
        }
    }

    public Choice getChoice() {
        return result;
    }

    /**
     * Expose the components built above, so that code outside can reach the buttons and labels
     * after construction.
     */
    public JButton getNewWindowButton()  { return newWindowBtn; }
    public JButton getAbortButton()      { return abortBtn; }
    public JButton getCancelButton()     { return cancelBtn; }
    public JLabel  getTitleLabel()       { return titleLabel; }
    public JLabel  getLine1()            { return line1; }
    public JLabel  getLine2()            { return line2; }

    /** Convenience: show the prompt modally and return the user's choice. */
    public static Choice showPrompt(Window parent, String currentHost) {
        ConnectChoiceDialog dlg = new ConnectChoiceDialog(parent, currentHost);
        // Because the dialog is modal, setVisible returns only after a button, Escape or the close
        // box has disposed it.
        dlg.setVisible(true);
        return dlg.getChoice();
    }
}
