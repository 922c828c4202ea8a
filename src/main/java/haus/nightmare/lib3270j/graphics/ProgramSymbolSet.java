/*
 * Holds the glyphs of one programmed-symbol set under a single LCID, one nullable SymbolSlot per
 * index from 0 to NUM_SLOTS-1. Each SymbolSlot keeps one byte per pixel in row-major order and
 * turns it into colors on demand. getRgbPixels maps pixel values to RGB, getPixelBuffer wraps a
 * copy of that array, and getScaledPixelBuffer resamples it to a target size. Each step memoizes
 * its last result per color pair, and the scaled step also per size.
 */
package haus.nightmare.lib3270j.graphics;

/**
 * Represents a single set of Programmed Symbols.
 */
public class ProgramSymbolSet {
    /**
     * Valid slot indices are 0 to 190; setSlot, getSlot and clearSlot silently ignore any index
     * outside that range.
     */
    public static final int NUM_SLOTS = 191;

    public static class SymbolSlot {
        private final int width;
        private final int height;
        private final byte[] pixelData;
        private final boolean isTriplePlane;
        /**
         * False when only some planes were written; the manager's loader then copies this slot's
         * pixels before overlaying another plane.
         */
        private final boolean allPlanesLoaded;

        // Memoized results
        private int[] cachedRgbArray;
        /**
         * The -1 values mark an empty cache. Both getRgbPixels and getPixelBuffer use this color
         * pair as their key, so the two caches must always be updated together.
         */
        private int cachedFgRgb = -1;
        private int cachedBgRgb = -1;
        private PixelBuffer cachedPixelBuffer;
        private PixelBuffer cachedScaledPixelBuffer;
        private int cachedTargetW = 0;
        private int cachedTargetH = 0;
        private int cachedScaledFgRgb = -1;
        private int cachedScaledBgRgb = -1;

        public SymbolSlot(int width, int height, byte[] pixelData, boolean isTriplePlane) {
            this(width, height, pixelData, isTriplePlane, false);
        }

        /**
         * Non-positive sizes fall back to 9x16. The pixel array is stored by reference, so later
         * changes to the caller's array show through.
         */
        public SymbolSlot(int width, int height, byte[] pixelData, boolean isTriplePlane, boolean allPlanesLoaded) {
            this.width = (width > 0) ? width : 9;
            this.height = (height > 0) ? height : 16;
            this.pixelData = pixelData;
            this.isTriplePlane = isTriplePlane;
            this.allPlanesLoaded = allPlanesLoaded;
        }

        public boolean isAllPlanesLoaded() {
            return allPlanesLoaded;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getPixelData() {
            return pixelData;
        }

        public byte[] getRawData() {
            return pixelData;
        }

        public boolean isTriplePlane() {
            return isTriplePlane;
        }

        /**
         * A slot built with a null or empty pixel array counts as unloaded, but it still renders
         * as all background.
         */
        public boolean isLoaded() {
            return pixelData != null && pixelData.length > 0;
        }

        /**
         * Only the most recent size and color combination is cached. A non-positive target or the
         * native size returns the unscaled buffer instead.
         */
        public synchronized PixelBuffer getScaledPixelBuffer(int targetW, int targetH, int fgRgb, int bgRgb) {
            if (targetW <= 0 || targetH <= 0)
                return getPixelBuffer(fgRgb, bgRgb);
            if (targetW == width && targetH == height)
                return getPixelBuffer(fgRgb, bgRgb);

            if (cachedScaledPixelBuffer != null && cachedTargetW == targetW && cachedTargetH == targetH &&
                    cachedScaledFgRgb == fgRgb && cachedScaledBgRgb == bgRgb) {
                return cachedScaledPixelBuffer;
            }

            // Generate scaled RGB array (nearest neighbour)
            int[] srcRgb = getRgbPixels(fgRgb, bgRgb);
            int[] scaledRgb = new int[targetW * targetH];

            for (int y = 0; y < targetH; y++) {
                // Nearest-neighbour mapping with integer division keeps sy below height. For
                // example, with height 16 and targetH 32, row y=5 maps to sy = 80/32 = 2.
                int sy = (y * height) / targetH;
                int srcStart = sy * width;
                int dstStart = y * targetW;
                for (int x = 0; x < targetW; x++) {
                    // For example, with width 9 and targetW 18, x=17 maps to sx = 153/18 = 8, the
                    // last source column.
                    int sx = (x * width) / targetW;
                    scaledRgb[dstStart + x] = srcRgb[srcStart + sx];
                }
            }

            cachedScaledPixelBuffer = new DefaultPixelBuffer(targetW, targetH, scaledRgb);
            cachedTargetW = targetW;
            cachedTargetH = targetH;
            cachedScaledFgRgb = fgRgb;
            cachedScaledBgRgb = bgRgb;

            return cachedScaledPixelBuffer;
        }

        public synchronized PixelBuffer getScaledImage(int targetW, int targetH, int fgRgb, int bgRgb) {
            return getScaledPixelBuffer(targetW, targetH, fgRgb, bgRgb);
        }

        /**
         * Returns a PixelBuffer representing the symbol with the given foreground and background colors.
         */
        public synchronized PixelBuffer getPixelBuffer(int fgRgb, int bgRgb) {
            // The buffer gets its own copy so that it never aliases the array memoized by
            // getRgbPixels.
            if (cachedPixelBuffer == null || cachedFgRgb != fgRgb || cachedBgRgb != bgRgb) {
                int[] rgbArray = getRgbPixels(fgRgb, bgRgb);
                int[] rgbCopy = new int[rgbArray.length];
                System.arraycopy(rgbArray, 0, rgbCopy, 0, rgbArray.length);
                cachedPixelBuffer = new DefaultPixelBuffer(width, height, rgbCopy);
                cachedFgRgb = fgRgb;
                cachedBgRgb = bgRgb;
            }
            return cachedPixelBuffer;
        }

        public synchronized PixelBuffer getImage(int fgRgb, int bgRgb) {
            return getPixelBuffer(fgRgb, bgRgb);
        }

        public synchronized int[] getRgbPixels(int fgRgb, int bgRgb) {
            if (cachedRgbArray == null || cachedFgRgb != fgRgb || cachedBgRgb != bgRgb) {
                int[] arr = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int idx = y * width + x;
                        // An index beyond a short pixel array reads as 0 and so becomes
                        // background.
                        int val = (pixelData != null && idx < pixelData.length) ? (pixelData[idx] & 0xFF) : 0;

                        // A value of 0 is always background. In single-plane mode any nonzero
                        // value is foreground, whatever its bits.
                        if (val == 0) {
                            arr[idx] = bgRgb;
                        } else if (!isTriplePlane) {
                            // Monochromatic PS point
                            arr[idx] = fgRgb;
                        } else {
                            // Triple-plane color mapping (GOCA colors)
                            int color = switch (val & 7) {
                                case 1 -> GocaConstants.GOCA_COLORS[2];
                                case 2 -> GocaConstants.GOCA_COLORS[4];
                                case 3 -> GocaConstants.GOCA_COLORS[6];
                                case 4 -> GocaConstants.GOCA_COLORS[1];
                                case 5 -> GocaConstants.GOCA_COLORS[3];
                                case 6 -> GocaConstants.GOCA_COLORS[5];
                                case 7 -> GocaConstants.GOCA_COLORS[7];
                                default -> bgRgb;
                            };
                            arr[idx] = color;
                        }
                    }
                }
                cachedRgbArray = arr;
                // The pixel buffer shares the color key, so it is stale now
                cachedPixelBuffer = null;
                cachedFgRgb = fgRgb;
                cachedBgRgb = bgRgb;
            }
            return cachedRgbArray;
        }
    }
    /**
     * 0 means no LCID is assigned; the manager's lookups treat LCIDs of 0 or less as absent.
     */
    private int lcid = 0;
    private final boolean isTriplePlane;
    private final SymbolSlot[] slots = new SymbolSlot[NUM_SLOTS];

    public ProgramSymbolSet(boolean isTriplePlane) {
        this.isTriplePlane = isTriplePlane;
    }

    public int getLcid() {
        return lcid;
    }

    public void setLcid(int lcid) {
        this.lcid = lcid;
    }

    public boolean isTriplePlane() {
        return isTriplePlane;
    }

    /**
     * Empties every slot but keeps the LCID, so callers that want the set fully released reset it
     * to 0 separately.
     */
    public void clear() {
        for (int i = 0; i < NUM_SLOTS; i++) {
            slots[i] = null;
        }
    }

    public void clearSlot(int slotIndex) {
        if (slotIndex >= 0 && slotIndex < NUM_SLOTS) {
            slots[slotIndex] = null;
        }
    }

    /**
     * Passing null here has the same effect as clearSlot for that index.
     */
    public void setSlot(int slotIndex, SymbolSlot symbol) {
        if (slotIndex >= 0 && slotIndex < NUM_SLOTS) {
            slots[slotIndex] = symbol;
        }
    }

    public SymbolSlot getSlot(int slotIndex) {
        if (slotIndex >= 0 && slotIndex < NUM_SLOTS) {
            return slots[slotIndex];
        }
        return null;
    }
}
