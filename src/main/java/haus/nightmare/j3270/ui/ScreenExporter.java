package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File › Save Screen As: writes the current host screen either as plain text (one line per
 * screen row) or as a PNG picture of the terminal as drawn.
 */
public final class ScreenExporter {

    private static final Logger log = Logger.getLogger(ScreenExporter.class.getName());

    private ScreenExporter() {
    }

    /**
     * Asks for a file and a format, then saves the screen; results and errors are reported in
     * message boxes.
     *
     * @param parent the owner of the dialogs
     * @param client the session whose screen is saved; null shows a "not connected" warning
     * @param panel  the terminal panel, drawn for the picture format
     */
    public static void showExportDialog(Component parent, Telnet3270Client client, TerminalPanel panel) {
        // Without a session there is no screen buffer to read, so this warns and returns before
        // any file dialog opens.
        if (client == null) {
            JOptionPane.showMessageDialog(parent, "Connect to a host before saving the screen.",
                    "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        FileNameExtensionFilter text = new FileNameExtensionFilter("Text (*.txt)", "txt");
        FileNameExtensionFilter png = new FileNameExtensionFilter("PNG image (*.png)", "png");
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save Screen As");
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(text);
        fc.addChoosableFileFilter(png);
        fc.setFileFilter(text);
        fc.setSelectedFile(new File("screen.txt"));
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        String name = file.getName().toLowerCase();
        // A typed .png or .txt name decides the format; otherwise the chosen filter does, and
        // its extension is added.
        boolean image = name.endsWith(".png") || (!name.endsWith(".txt") && fc.getFileFilter() == png);
        // The name is compared in lower case, so "SCREEN.PNG" is kept as typed. A bare "screen"
        // under the PNG filter becomes "screen.png".
        if (!name.endsWith(image ? ".png" : ".txt")) {
            file = new File(file.getParentFile(), file.getName() + (image ? ".png" : ".txt"));
        }
        // This runs after the extension is added, so it asks about the file that will really be
        // written. The chooser itself does not ask.
        if (file.exists() && JOptionPane.showConfirmDialog(parent, "File already exists. Overwrite?",
                "Confirm Overwrite", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            if (image) {
                writeImage(file, panel);
            } else {
                // The text is always UTF-8, whatever the platform default encoding.
                Files.write(file.toPath(), screenText(client.getScreenBuffer()).getBytes(StandardCharsets.UTF_8));
            }
            JOptionPane.showMessageDialog(parent, "Screen saved to:\n" + file.getAbsolutePath(),
                    "Screen Saved", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save screen to " + file, e);
            JOptionPane.showMessageDialog(parent, "Could not save the screen: " + e.getMessage(),
                    "Save Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The screen as text, one line per row with trailing blanks removed. Characters in
     * non-display fields (passwords) are written as blanks, as they appear on screen.
     */
    static String screenText(ScreenBuffer buffer) {
        String all = buffer.getText();
        int cols = buffer.getCols();
        // Zero columns would divide by zero at the capacity estimate and make the row loop
        // endless, because row * 0 < length stays true.
        if (cols <= 0) {
            return "";
        }
        // The estimate is one separator character per row. For example, 1920 characters at 80
        // columns gives 1920 + 24 = 1944.
        StringBuilder sb = new StringBuilder(all.length() + all.length() / cols);
        // The last row may be shorter than cols when the text length is not a multiple of it. The
        // inner loop's second bound stops at the end of the text.
        for (int row = 0; row * cols < all.length(); row++) {
            StringBuilder line = new StringBuilder(cols);
            for (int col = 0; col < cols && row * cols + col < all.length(); col++) {
                int addr = row * cols + col;
                // The attribute is masked to 0..255 before the test. Hidden positions become
                // blanks, so non-display field contents never reach the file.
                boolean hidden = DS3270Constants.faIsZero(buffer.getFieldAttributeAt(addr) & 0xFF);
                line.append(hidden ? ' ' : all.charAt(addr));
            }
            int end = line.length();
            // Trimming comes after blanking, so a hidden field at the end of a row leaves no
            // trailing blanks.
            while (end > 0 && line.charAt(end - 1) == ' ') {
                end--;
            }
            // Every row, even an empty one, ends with a line, so the file keeps the screen's row
            // count in the platform's line separator.
            sb.append(line, 0, end).append(System.lineSeparator());
        }
        return sb.toString();
    }

    private static void writeImage(File file, TerminalPanel panel) throws IOException {
        int w = panel.getWidth();
        int h = panel.getHeight();
        // A panel that was never laid out has zero size. This is turned into an IOException so it
        // gets the same Save Error box as a write failure.
        if (w <= 0 || h <= 0) {
            throw new IOException("the terminal is not shown");
        }
        // TYPE_INT_RGB has no alpha, so anything the panel does not paint stays black.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            // Painting targets the image, not the screen. The finally block releases the graphics
            // even if painting throws.
            panel.paint(g);
        } finally {
            g.dispose();
        }
        // ImageIO.write reports a missing writer by returning false instead of throwing.
        if (!ImageIO.write(img, "png", file)) {
            throw new IOException("no PNG writer available");
        }
    }
}
