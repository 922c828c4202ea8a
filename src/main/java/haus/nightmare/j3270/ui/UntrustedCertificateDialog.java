package haus.nightmare.j3270.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Asks whether to connect although the host's TLS certificate failed the normal trust check
 * (self-signed, unknown issuer, expired, wrong name). It shows the certificate's subject,
 * issuer, validity and fingerprint; trusting applies to this connection only.
 */
public class UntrustedCertificateDialog extends JDialog {

    private static final Logger log = Logger.getLogger(UntrustedCertificateDialog.class.getName());

    /** Stays false unless Trust is pressed, so closing the window rejects the certificate. */
    private boolean trusted;

    private UntrustedCertificateDialog(Window parent, String host, int port, X509Certificate[] chain,
            CertificateException reason) {
        // Application-modal, so setVisible blocks until dispose; showPrompt reads trusted only
        // after that returns.
        super(parent, "Untrusted Certificate", ModalityType.APPLICATION_MODAL);
        // Closing the window disposes it with trusted still false, which counts as a rejection.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        AppIcon.applyTo(this);

        JPanel main = new JPanel(new BorderLayout(12, 12));
        main.setBorder(new EmptyBorder(16, 20, 16, 20));

        JLabel title = new JLabel("The certificate of " + host + ":" + port + " could not be verified.");
        title.setFont(ThemeManager.getUiFont(Font.BOLD, 1));
        main.add(title, BorderLayout.NORTH);

        JTextArea details = new JTextArea(describe(chain, reason));
        details.setEditable(false);
        details.setFont(ThemeManager.getMonospacedUiFont(Font.PLAIN, -1));
        ThemeManager.styleTextArea(details);
        JScrollPane scroll = new JScrollPane(details);
        ThemeManager.styleScrollPane(scroll);
        scroll.setPreferredSize(new Dimension(560, 240));
        main.add(scroll, BorderLayout.CENTER);

        JButton reject = new JButton("Reject");
        ThemeManager.styleButton(reject, ThemeManager.ButtonVariant.CANCEL);
        reject.addActionListener(e -> dispose());
        JButton trust = new JButton("Trust This Connection");
        ThemeManager.styleButton(trust, ThemeManager.ButtonVariant.DANGER);
        trust.addActionListener(e -> {
            trusted = true;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        buttons.add(reject);
        buttons.add(trust);
        main.add(buttons, BorderLayout.SOUTH);

        setContentPane(main);
        ThemeManager.applyThemeToWindow(this);
        // Enter and Esc both take the safe answer; trusting needs a deliberate click.
        getRootPane().setDefaultButton(reject);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Asks the user about a certificate the default check refused. Used as the connection's
     * certificate verifier, so it runs on the connecting thread: the dialog is shown on the event
     * thread and this call blocks until it closes.
     *
     * @param parent           the window to centre on
     * @param host             the host name shown to the user
     * @param port             the port shown to the user
     * @param chain            the server's certificate chain, server certificate first
     * @param defaultException why the default trust check refused it; may be null
     * @return true if the user trusts the certificate; false on reject, close, or without a display
     */
    public static boolean showPrompt(Window parent, String host, int port, X509Certificate[] chain,
            CertificateException defaultException) {
        // A dialog cannot be built without a display, so the certificate is rejected here rather
        // than trusted silently.
        if (GraphicsEnvironment.isHeadless()) {
            log.warning("Untrusted certificate from " + host + ":" + port + " rejected (no display to ask)");
            return false;
        }
        // The lambda cannot assign a local variable, so the answer goes into this holder and is
        // read back on the calling thread.
        AtomicBoolean result = new AtomicBoolean(false);
        Runnable ask = () -> {
            UntrustedCertificateDialog dlg = new UntrustedCertificateDialog(parent, host, port, chain, defaultException);
            dlg.setVisible(true);
            result.set(dlg.trusted);
        };
        // invokeAndWait cannot be called from the event thread itself, so the dialog runs
        // directly; the modal setVisible still blocks while it keeps handling events.
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; an unanswered prompt counts as a
                // rejection.
                Thread.currentThread().interrupt();
                return false;
            } catch (InvocationTargetException e) {
                // Building or showing the dialog failed; the certificate is rejected rather than
                // trusted.
                log.warning("Certificate prompt failed: " + e.getCause());
                return false;
            }
        }
        // Only host and port are logged, not the certificate details.
        log.info("Certificate of " + host + ":" + port + (result.get() ? " trusted by the user" : " rejected"));
        return result.get();
    }

    private static String describe(X509Certificate[] chain, CertificateException reason) {
        StringBuilder sb = new StringBuilder();
        // Some exceptions have no message; then the reason line is left out entirely.
        if (reason != null && reason.getMessage() != null) {
            sb.append("Reason:   ").append(reason.getMessage()).append("\n\n");
        }
        if (chain == null || chain.length == 0) {
            return sb.append("The server sent no certificate.").toString();
        }
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            // Index 0 is the server's own certificate; the rest are numbered by their position in
            // the chain.
            sb.append(i == 0 ? "Server certificate" : "Issuer certificate " + i).append('\n');
            sb.append("Subject:  ").append(cert.getSubjectX500Principal().getName()).append('\n');
            sb.append("Issuer:   ").append(cert.getIssuerX500Principal().getName()).append('\n');
            sb.append("Valid:    ").append(cert.getNotBefore()).append("  to  ").append(cert.getNotAfter()).append('\n');
            sb.append("SHA-256:  ").append(fingerprint(cert)).append("\n\n");
        }
        // Removes the blank line left after the last certificate.
        return sb.toString().trim();
    }

    private static String fingerprint(X509Certificate cert) {
        try {
            // Hashes the DER encoding, which gives the usual SHA-256 certificate fingerprint.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masked to 0..255 so each byte gives exactly two hex digits, e.g. -1 prints FF;
                // 32 bytes give 95 characters with the colons.
                sb.append(String.format("%02X", digest[i] & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // A missing fingerprint only shortens the text; the dialog is still shown.
            return "(unavailable)";
        }
    }
}
