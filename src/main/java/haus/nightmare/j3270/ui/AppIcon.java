package haus.nightmare.j3270.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The application's window icon. The project ships no icon artwork, so the icon is a plain
 * placeholder square made in code, in the sizes window managers ask for.
 */
public final class AppIcon {

    private static final int[] SIZES = {16, 32, 48, 64, 128};
    /**
     * Null until first use and guarded by the synchronized icons().
     */
    private static List<Image> icons;

    private AppIcon() {
    }

    /** Builds the placeholder images once; every window shares them. */
    private static synchronized List<Image> icons() {
        if (icons == null) {
            List<Image> list = new ArrayList<>();
            for (int size : SIZES) {
                BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, size, size);
                g.dispose();
                list.add(img);
            }
            // Read-only because every window shares the same list.
            icons = Collections.unmodifiableList(list);
        }
        return icons;
    }

    /**
     * Gives a window the application icon in all sizes, so the window manager can pick the one
     * that fits its title bar or task switcher.
     *
     * @param window a frame or dialog; null is ignored
     */
    public static void applyTo(Window window) {
        if (window != null) {
            window.setIconImages(icons());
        }
    }

    /** @return the largest icon image, for the About box */
    public static Image getDefaultIcon() {
        List<Image> list = icons();
        // SIZES is ascending, so the last image is the 128-pixel one.
        return list.get(list.size() - 1);
    }
}
