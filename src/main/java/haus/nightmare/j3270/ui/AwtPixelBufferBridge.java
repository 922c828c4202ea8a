package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.graphics.PixelBuffer;

import java.awt.image.BufferedImage;

/**
 * Turns the library's toolkit-free ARGB pixel arrays into AWT images for painting. The library
 * keeps no AWT types, so this copy is the one place where its pictures meet Swing.
 */
public final class AwtPixelBufferBridge {

    private AwtPixelBufferBridge() {
    }

    /**
     * Copies the graphics plane's canvas into a new image.
     *
     * @param plane the host graphics plane; may be null
     * @return an ARGB image of the canvas, or null when there is no plane or no canvas
     */
    public static BufferedImage toBufferedImage(GraphicsPlane plane) {
        if (plane == null) {
            return null;
        }
        return toImage(plane.getRgbBuffer(), plane.getCanvasWidth(), plane.getCanvasHeight());
    }

    /**
     * Copies a pixel buffer (for example a programmed-symbol glyph or a wallpaper) into a new
     * image.
     *
     * @param buffer the pixels; may be null
     * @return an ARGB image of the pixels, or null when there are none
     */
    public static BufferedImage toBufferedImage(PixelBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        return toImage(buffer.getPixels(), buffer.getWidth(), buffer.getHeight());
    }

    private static BufferedImage toImage(int[] argb, int width, int height) {
        // A short array would make setRGB throw in the middle of a repaint; such a buffer is
        // treated as having no picture.
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) {
            return null;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The pixels are read row by row, with row y starting at index y * width. The image keeps
        // its own copy, so later changes to the array do not show in it.
        img.setRGB(0, 0, width, height, argb, 0, width);
        return img;
    }
}
