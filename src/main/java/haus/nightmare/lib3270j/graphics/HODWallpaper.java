package haus.nightmare.lib3270j.graphics;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * A background picture painted behind the terminal's character grid, stretched, centred or
 * tiled.
 *
 * <p>This is the one class of the library that touches AWT: its caller, the terminal panel,
 * hands it a {@link Graphics2D} to paint with. The picture itself may be an AWT
 * {@link Image} or a toolkit-free {@link PixelBuffer}.
 */
public class HODWallpaper {

    /** Display mode: the picture at its own size in the middle of the area. */
    public static final int DISPLAY_CENTER = 0;

    /** Display mode: the picture repeated from the top left corner to fill the area. */
    public static final int DISPLAY_TILE = 1;

    /** Display mode: the picture stretched to the area (the default for a new wallpaper). */
    public static final int DISPLAY_STRETCH = 2;

    /**
     * An Image or a PixelBuffer; anything else paints nothing.
     */
    private Object image;
    private int display;
    /** The PixelBuffer picture as an AWT image, made when first painted. */
    private BufferedImage converted;

    /**
     * Makes a wallpaper.
     *
     * @param image an {@link Image} or a {@link PixelBuffer}; anything else paints nothing
     * @param displayMode {@link #DISPLAY_CENTER}, {@link #DISPLAY_TILE} or
     *                    {@link #DISPLAY_STRETCH}; other values stretch
     */
    public HODWallpaper(Object image, int displayMode) {
        this.image = image;
        this.display = displayMode;
    }

    /**
     * Replaces the picture and keeps the display mode.
     *
     * @param image an {@link Image} or a {@link PixelBuffer}
     */
    public synchronized void setImage(Object image) {
        this.image = image;
        // Drop the cached conversion so the next paint rebuilds it from the new picture.
        this.converted = null;
    }

    /**
     * The picture as it was given.
     *
     * @return the {@link Image} or {@link PixelBuffer}, or {@code null}
     */
    public synchronized Object getHODImage() {
        return image;
    }

    /**
     * Sets how the picture fills the area.
     *
     * @param displayMode {@link #DISPLAY_CENTER}, {@link #DISPLAY_TILE} or
     *                    {@link #DISPLAY_STRETCH}
     */
    public synchronized void setDisplay(int displayMode) {
        this.display = displayMode;
    }

    /**
     * Paints the picture into the area at (x, y) of size w by h, clipped to that area.
     *
     * @param observer told when a still-loading image arrives, may be {@code null}
     * @param g where to paint
     * @param x left of the area
     * @param y top of the area
     * @param w width of the area
     * @param h height of the area
     */
    public synchronized void paint(ImageObserver observer, Graphics2D g, int x, int y, int w, int h) {
        Image img = awtImage();
        if (img == null || g == null || w <= 0 || h <= 0) {
            return;
        }
        int iw = img.getWidth(observer);
        int ih = img.getHeight(observer);
        // Stretching needs no picture size, so it runs before the size check; unknown modes
        // stretch too.
        if (display == DISPLAY_STRETCH || (display != DISPLAY_CENTER && display != DISPLAY_TILE)) {
            g.drawImage(img, x, y, w, h, observer);
            return;
        }
        if (iw <= 0 || ih <= 0) {
            // Size not known yet (image still loading); the observer repaints later.
            return;
        }
        // A copy keeps the clip off the caller's Graphics2D.
        Graphics2D area = (Graphics2D) g.create();
        try {
            area.clipRect(x, y, w, h);
            if (display == DISPLAY_CENTER) {
                // Example: a 200 wide picture in an 800 wide area starts at x + 300; a larger
                // picture gets a negative offset and the clip trims both sides.
                area.drawImage(img, x + (w - iw) / 2, y + (h - ih) / 2, observer);
            } else {
                // Tiles start at the top left: w = 500, iw = 200 gives tiles at x, x + 200 and x +
                // 400, the last cut to 100 by the clip.
                for (int ty = y; ty < y + h; ty += ih) {
                    for (int tx = x; tx < x + w; tx += iw) {
                        area.drawImage(img, tx, ty, observer);
                    }
                }
            }
        } finally {
            area.dispose();
        }
    }

    private Image awtImage() {
        if (image instanceof Image) {
            return (Image) image;
        }
        if (image instanceof PixelBuffer) {
            PixelBuffer pb = (PixelBuffer) image;
            // A BufferedImage cannot have a zero size, so an empty buffer paints nothing.
            if (pb.getWidth() <= 0 || pb.getHeight() <= 0) {
                return null;
            }
            if (converted == null) {
                converted = new BufferedImage(pb.getWidth(), pb.getHeight(), BufferedImage.TYPE_INT_ARGB);
                // The pixels are copied once, alpha kept; later writes into the buffer show only
                // after setImage.
                converted.setRGB(0, 0, pb.getWidth(), pb.getHeight(), pb.getPixels(), 0, pb.getWidth());
            }
            return converted;
        }
        return null;
    }
}
