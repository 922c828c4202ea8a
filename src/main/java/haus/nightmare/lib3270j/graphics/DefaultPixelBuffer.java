package haus.nightmare.lib3270j.graphics;

/**
 * A {@link PixelBuffer} over an int array, as used for the images of programmed symbols.
 */
public class DefaultPixelBuffer implements PixelBuffer {

    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * Wraps an ARGB array without copying it.
     *
     * @param width width in pixels
     * @param height height in pixels
     * @param argb {@code width * height} ARGB pixels, row after row; {@code null} gives an
     *             empty (all transparent) buffer
     * @throws IllegalArgumentException if the size is negative or the array is too short
     */
    public DefaultPixelBuffer(int width, int height, int[] argb) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("negative size " + width + "x" + height);
        }
        // A new int array is all zeros, so every pixel has alpha 0 and the buffer starts fully
        // transparent.
        int[] data = argb != null ? argb : new int[width * height];
        // A longer array is accepted; entries past width * height are never indexed.
        if (data.length < width * height) {
            throw new IllegalArgumentException("pixel array holds " + data.length
                    + " entries, " + width + "x" + height + " needs " + (width * height));
        }
        this.width = width;
        this.height = height;
        this.pixels = data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int[] getPixels() {
        // This is the wrapped array itself, so writes through it and setPixel see each other.
        return pixels;
    }

    @Override
    public void setPixel(int x, int y, int argb) {
        // Writes outside the buffer are dropped rather than thrown, so callers can draw shapes
        // that run past the edge.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            // Row-major: in an 8-pixel-wide buffer, (3, 2) is index 2 * 8 + 3 = 19.
            pixels[y * width + x] = argb;
        }
    }
}
