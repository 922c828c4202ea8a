package haus.nightmare.lib3270j.graphics;

/**
 * A rectangle of ARGB pixels, kept free of any windowing toolkit so the library can hand
 * pictures (programmed symbols, the graphics plane, wallpaper) to whatever user interface
 * draws them.
 *
 * <p>Pixels are {@code 0xAARRGGBB} ints in rows from the top left; alpha 0 means the pixel is
 * empty and whatever lies below shows through.
 */
public interface PixelBuffer {

    /**
     * Width in pixels.
     *
     * @return the number of pixels in each row
     */
    int getWidth();

    /**
     * Height in pixels.
     *
     * @return the number of rows
     */
    int getHeight();

    /**
     * The pixels themselves, row after row, {@code getWidth() * getHeight()} entries. This is
     * the live array, not a copy: writes into it change the buffer.
     *
     * @return the ARGB pixel array
     */
    int[] getPixels();

    /**
     * One pixel.
     *
     * @param x column, 0 at the left
     * @param y row, 0 at the top
     * @return the ARGB value, or 0 outside the buffer
     */
    default int getPixel(int x, int y) {
        // Out-of-range positions read as 0, an empty pixel; without this, x = width would wrap
        // into the next row.
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return 0;
        }
        // Rows run one after another: with width 10, (3, 2) is entry 23.
        return getPixels()[y * getWidth() + x];
    }

    /**
     * Replaces one pixel; positions outside the buffer are ignored.
     *
     * @param x column, 0 at the left
     * @param y row, 0 at the top
     * @param argb the new ARGB value
     */
    void setPixel(int x, int y, int argb);
}
