package haus.nightmare.lib3270j.graphics;

/**
 * Coordinate transformation utilities for GDDM graphics rendering.
 * Converts between GOCA coordinate system (origin center, Y-up) and
 * screen pixel coordinates (origin top-left, Y-down).
 */
public class GddmCoordinateTransform {

    /** Default character width in pixels */
    public static final int DEFAULT_CHAR_WIDTH = 9;

    /** Default character height in pixels (16-row modes) */
    public static final int DEFAULT_CHAR_HEIGHT_16 = 16;

    /** Default character height in pixels (12-row modes) */
    public static final int DEFAULT_CHAR_HEIGHT_12 = 12;

    /**
     * Character grid size; together with the character metrics it sets the GOCA extent.
     */
    private int screenCols;
    private int screenRows;
    private int defaultCharWidth;
    private int defaultCharHeight;
    /**
     * Display pixels per base unit. Both are 1.0 until updateDisplayMetrics() gets a positive size.
     */
    private double transformX;
    private double transformY;

    /**
     * Default constructor with standard 80x24 character grid.
     */
    public GddmCoordinateTransform() {
        this(80, 24, DEFAULT_CHAR_WIDTH, DEFAULT_CHAR_HEIGHT_16);
    }

    /**
     * Constructs transformer with specified screen dimensions.
     * Uses default character metrics.
     *
     * @param screenCols Number of screen columns (typically 80)
     * @param screenRows Number of screen rows (typically 24 or 32)
     */
    public GddmCoordinateTransform(int screenCols, int screenRows) {
        this(screenCols, screenRows, DEFAULT_CHAR_WIDTH, DEFAULT_CHAR_HEIGHT_16);
    }

    /**
     * Constructs transformer with full configuration.
     *
     * @param screenCols Number of screen columns
     * @param screenRows Number of screen rows
     * @param charWidth Character width in pixels
     * @param charHeight Character height in pixels
     */
    public GddmCoordinateTransform(int screenCols, int screenRows,
                                  int charWidth, int charHeight) {
        // Non-positive arguments fall back to 80x24 and the default cell size, so the divisions
        // below never see a zero.
        this.screenCols = (screenCols > 0) ? screenCols : 80;
        this.screenRows = (screenRows > 0) ? screenRows : 24;
        this.defaultCharWidth = (charWidth > 0) ? charWidth : DEFAULT_CHAR_WIDTH;
        this.defaultCharHeight = (charHeight > 0) ? charHeight : DEFAULT_CHAR_HEIGHT_16;
        // Initialize transform factors with defaults
        this.transformX = 1.0;
        this.transformY = 1.0;
    }

    /**
     * Updates display metrics based on current screen dimensions.
     * This should be called when the display size changes.
     *
     * @param displayWidth Current display width in pixels
     * @param displayHeight Current display height in pixels
     */
    public void updateDisplayMetrics(int displayWidth, int displayHeight) {
        if (displayWidth > 0 && defaultCharWidth > 0) {
            // Display size over the total grid size. For example 720 / 720 = 1.0, which makes one
            // base unit 1 pixel wide.
            transformX = (double) displayWidth / getTotalWidth();
        }
        if (displayHeight > 0 && defaultCharHeight > 0) {
            transformY = (double) displayHeight / getTotalHeight();
        }
    }

    /**
     * Sets the screen dimensions.
     *
     * @param screenCols Number of screen columns
     * @param screenRows Number of screen rows
     */
    public void setScreenDimensions(int screenCols, int screenRows) {
        if (screenCols > 0) {
            this.screenCols = screenCols;
        }
        if (screenRows > 0) {
            this.screenRows = screenRows;
        }
    }

    /**
     * Sets default character metrics.
     *
     * @param charWidth Default character width in pixels
     * @param charHeight Default character height in pixels
     */
    public void setDefaultCharMetrics(int charWidth, int charHeight) {
        if (charWidth > 0) {
            this.defaultCharWidth = charWidth;
        }
        if (charHeight > 0) {
            this.defaultCharHeight = charHeight;
        }
    }

    /**
     * Gets the total screen width in pixels.
     *
     * @return Total width = screenCols * defaultCharWidth
     */
    public int getTotalWidth() {
        return screenCols * defaultCharWidth;
    }

    /**
     * Gets the total screen height in pixels.
     *
     * @return Total height = screenRows * defaultCharHeight
     */
    public int getTotalHeight() {
        return screenRows * defaultCharHeight;
    }

    /**
     * Gets the maximum X coordinate in GOCA coordinate system.
     * GOCA uses origin at center, so maxX is half of (totalWidth - 1), rounded up.
     *
     * @return Maximum X value in GOCA coordinates
     */
    public int getXMax() {
        int totalWidth = getTotalWidth();
        // Half of (width - 1), rounded up. With 80 * 9 = 720 this is 359 + 1 = 360.
        return (totalWidth - 1) / 2 + (totalWidth - 1) % 2;
    }

    /**
     * Gets the maximum Y coordinate in GOCA coordinate system.
     * GOCA uses origin at center, so maxY is half of (totalHeight - 1), rounded down.
     *
     * @return Maximum Y value in GOCA coordinates
     */
    public int getYMax() {
        // Half of (height - 1), rounded down. With 24 * 16 = 384 this is 191.
        return (getTotalHeight() - 1) / 2;
    }

    /**
     * Gets the X transformation factor.
     *
     * @return X scale factor
     */
    public double getTransformX() {
        return transformX;
    }

    /**
     * Gets the Y transformation factor.
     *
     * @return Y scale factor
     */
    public double getTransformY() {
        return transformY;
    }

    /**
     * Gets the default character width.
     *
     * @return Character width in pixels
     */
    public int getDefaultCharWidth() {
        return defaultCharWidth;
    }

    /**
     * Gets the default character height.
     *
     * @return Character height in pixels
     */
    public int getDefaultCharHeight() {
        return defaultCharHeight;
    }

    // ========== Coordinate Conversion Methods ==========

    /**
     * Converts GOCA coordinates to base coordinate system.
     *
     * GOCA uses origin at center with Y-up, this converts to origin top-left with Y-down.
     *
     * @param px GOCA x coordinate
     * @param py GOCA y coordinate
     * @return New Point with base coordinates
     */
    public Point calculate(int px, int py) {
        return gocaToBase(px, py);
    }

    /**
     * Converts GOCA coordinates to base coordinate system.
     *
     * GOCA uses origin at center with Y-up, this converts to origin top-left with Y-down.
     *
     * @param px GOCA x coordinate
     * @param py GOCA y coordinate
     * @return New Point with base coordinates
     */
    public Point gocaToBase(int px, int py) {
        int newX = px + getXMax();
        // Y is flipped, so GOCA y = yMax maps to base row 0.
        int newY = getYMax() - py;
        return new Point(newX, newY);
    }

    /**
     * Converts base coordinates to GOCA coordinate system.
     * Inverse of gocaToBase().
     *
     * @param px Base x coordinate (origin top-left)
     * @param py Base y coordinate (origin top-left)
     * @return New Point with GOCA coordinates (origin center, Y-up)
     */
    public Point baseToGoca(int px, int py) {
        int newX = px - getXMax();
        // Applying the flip twice gives back the original y, so this undoes gocaToBase exactly.
        int newY = getYMax() - py;
        return new Point(newX, newY);
    }

    // ========== GOCA-to-Screen-Pixel Conversion ==========

    /**
     * Converts GOCA coordinates to screen pixel coordinates.
     *
     * @param gocaX GOCA x coordinate
     * @param gocaY GOCA y coordinate
     * @param offsetX Screen x offset
     * @param offsetY Screen y offset
     * @param displayWidth Current display width
     * @param displayHeight Current display height
     * @return New Point with screen coordinates
     */
    public Point gocaToScreenPixel(int gocaX, int gocaY,
                                    int offsetX, int offsetY,
                                    int displayWidth, int displayHeight) {
        // Update metrics for current display size
        updateDisplayMetrics(displayWidth, displayHeight);

        // Convert GOCA to base coordinates (top-left origin)
        int baseX = gocaX + getXMax();
        int baseY = getYMax() - gocaY;

        // Apply coordinate mapping to screen pixels
        int pixelX = offsetX + (int) Math.round(baseX * transformX);
        int pixelY = offsetY + (int) Math.round(baseY * transformY);

        return new Point(pixelX, pixelY);
    }

    /**
     * Converts screen pixel coordinates to GOCA coordinate system.
     * Inverse of gocaToScreenPixel().
     *
     * @param pixelX Screen x coordinate
     * @param pixelY Screen y coordinate
     * @param offsetX Screen x offset
     * @param offsetY Screen y offset
     * @param displayWidth Current display width
     * @param displayHeight Current display height
     * @return New Point with GOCA coordinates
     */
    public Point screenPixelToGoca(int pixelX, int pixelY,
                                   int offsetX, int offsetY,
                                   int displayWidth, int displayHeight) {
        // Update metrics for current display size
        updateDisplayMetrics(displayWidth, displayHeight);

        // Reverse the screen mapping
        double relativeX = pixelX - offsetX;
        double relativeY = pixelY - offsetY;

        // Inverse of: pixelX = offsetX + (baseX * transformX)
        int baseX = (transformX > 0) ? (int) Math.round(relativeX / transformX) : (int) relativeX;
        int baseY = (transformY > 0) ? (int) Math.round(relativeY / transformY) : (int) relativeY;

        // Inverse of: base = gocaToBase(gocaX, gocaY)
        int gocaX = baseX - getXMax();
        int gocaY = getYMax() - baseY;

        return new Point(gocaX, gocaY);
    }

    /**
     * Converts GOCA coordinates to canvas pixel coordinates (simple mapping).
     * This is used when there's no complex scaling/aspect ratio.
     *
     * @param gocaX GOCA x coordinate
     * @param gocaY GOCA y coordinate
     * @param canvasWidth Canvas width
     * @param canvasHeight Canvas height
     * @return New Point with canvas pixel coordinates
     */
    public Point gocaToCanvasPixel(int gocaX, int gocaY,
                                   int canvasWidth, int canvasHeight) {
        int totalWidth = getTotalWidth();
        int totalHeight = getTotalHeight();
        int xMax = getXMax();
        int yMax = getYMax();

        // GOCA coordinates are centered at (xMax, yMax)
        // Canvas pixel coordinates have origin at top-left
        int xPixel = (int) Math.round((double) (gocaX + xMax) * canvasWidth / (totalWidth > 0 ? totalWidth : 1));
        int yPixel = (int) Math.round((double) (yMax - gocaY) * canvasHeight / (totalHeight > 0 ? totalHeight : 1));

        return new Point(xPixel, yPixel);
    }

    /**
     * Converts canvas pixel coordinates back to GOCA coordinates.
     *
     * @param pixelX Canvas x pixel coordinate
     * @param pixelY Canvas y pixel coordinate
     * @param canvasWidth Canvas width
     * @param canvasHeight Canvas height
     * @return New Point with GOCA coordinates
     */
    public Point canvasPixelToGoca(int pixelX, int pixelY,
                                   int canvasWidth, int canvasHeight) {
        int totalWidth = getTotalWidth();
        int totalHeight = getTotalHeight();
        int xMax = getXMax();
        int yMax = getYMax();

        // Inverse of the canvas scaling
        int baseX = (int) Math.round((double) pixelX * totalWidth / (canvasWidth > 0 ? canvasWidth : 1));
        int baseY = (int) Math.round((double) pixelY * totalHeight / (canvasHeight > 0 ? canvasHeight : 1));

        return new Point(baseX - xMax, yMax - baseY);
    }

    // ========== Screen Metrics Access ==========

    /**
     * Converts a screen address to row number (1-based).
     *
     * @param addr Screen address (0-based, row * cols + col)
     * @return Row number (1-based)
     */
    public int convertAddressToRow(int addr) {
        // The address is 0-based and the result is 1-based. With 80 columns, address 85 is row 2,
        // column 6.
        return (screenCols > 0) ? (addr / screenCols) + 1 : 1;
    }

    /**
     * Converts a screen address to column number (1-based).
     *
     * @param addr Screen address (0-based, row * cols + col)
     * @return Column number (1-based)
     */
    public int convertAddressToColumn(int addr) {
        return (screenCols > 0) ? (addr % screenCols) + 1 : 1;
    }

    /**
     * Converts column number to X coordinate in pixels.
     *
     * @param col Column number
     * @return X coordinate in pixels
     */
    public int convertColumnToX(int col) {
        // col is used as given; a 1-based column gives the right edge of that cell, not its left
        // edge.
        return col * defaultCharWidth;
    }

    /**
     * Converts row number to Y coordinate in pixels.
     *
     * @param row Row number
     * @return Y coordinate in pixels
     */
    public int convertRowToY(int row) {
        return row * defaultCharHeight;
    }

    /**
     * Converts X,Y coordinates to row number.
     *
     * @param x X coordinate in pixels
     * @param y Y coordinate in pixels
     * @return Row number
     */
    public int convertXYToRow(int x, int y) {
        // x has no effect on the result.
        return convertYtoRow(y);
    }

    /**
     * Converts X coordinate to column number.
     *
     * @param x X coordinate in pixels
     * @return Column number (1-based)
     */
    public int convertXtoColumn(int x) {
        return (defaultCharWidth > 0) ? (x / defaultCharWidth) + 1 : 1;
    }

    /**
     * Converts Y coordinate to row number.
     *
     * @param y Y coordinate in pixels
     * @return Row number (1-based)
     */
    public int convertYtoRow(int y) {
        return (defaultCharHeight > 0) ? (y / defaultCharHeight) + 1 : 1;
    }

    // ========== Aspect Ratio Handling ==========

    /**
     * Default aspect ratio identifiers (P/Q, R/S).
     */
    public static final int DEFAULT_P = 1;
    public static final int DEFAULT_Q = 1;
    public static final int DEFAULT_R = 0;
    public static final int DEFAULT_S = 0;

    /** Current aspect ratio parameters */
    private int paramP = DEFAULT_P;
    private int paramQ = DEFAULT_Q;
    private int paramR = DEFAULT_R;
    private int paramS = DEFAULT_S;

    /** Scale factors for aspect independent scaling */
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    /**
     * Sets aspect ratio parameters.
     * A zero denominator or a non-positive ratio yields a scale of 1.0.
     *
     * @param p P identifier (X scale numerator)
     * @param q Q identifier (X scale denominator)
     * @param r R identifier (Y scale numerator)
     * @param s S identifier (Y scale denominator)
     */
    public void setAspectRatio(int p, int q, int r, int s) {
        this.paramP = p;
        this.paramQ = q;
        this.paramR = r;
        this.paramS = s;

        // Calculate scale factors
        scaleX = (q != 0) ? (double) p / q : 1.0;
        scaleY = (s != 0) ? (double) r / s : 1.0;

        if (scaleX <= 0) scaleX = 1.0;
        if (scaleY <= 0) scaleY = 1.0;
    }

    /**
     * Resets aspect ratio to default.
     */
    public void resetAspectRatio() {
        setAspectRatio(DEFAULT_P, DEFAULT_Q, DEFAULT_R, DEFAULT_S);
    }

    /**
     * Gets current P parameter.
     *
     * @return P value
     */
    public int getParamP() {
        return paramP;
    }

    /**
     * Gets current Q parameter.
     *
     * @return Q value
     */
    public int getParamQ() {
        return paramQ;
    }

    /**
     * Gets current R parameter.
     *
     * @return R value
     */
    public int getParamR() {
        return paramR;
    }

    /**
     * Gets current S parameter.
     *
     * @return S value
     */
    public int getParamS() {
        return paramS;
    }

    /**
     * Gets the X scale factor.
     *
     * @return X scale factor
     */
    public double getScaleX() {
        return scaleX;
    }

    /**
     * Gets the Y scale factor.
     *
     * @return Y scale factor
     */
    public double getScaleY() {
        return scaleY;
    }

    // ========== Coordinate Mapping ==========

    /**
     * Maps GOCA Y coordinate to screen.
     *
     * @param yMax Maximum Y value
     * @param y GOCA Y coordinate
     * @return Screen Y coordinate
     */
    public int mapGocaYToScreen(int yMax, int y) {
        // Flips y, measuring from yMax, then scales it by scaleY.
        return (int) Math.round((yMax - y) * scaleY);
    }

    /**
     * Maps GOCA Y coordinate to screen (uses current yMax).
     *
     * @param y GOCA Y coordinate
     * @return Screen Y coordinate
     */
    public int mapGocaYToScreen(int y) {
        return mapGocaYToScreen(getYMax(), y);
    }

    /**
     * Maps screen Y coordinate to GOCA.
     *
     * @param yMax Maximum Y value
     * @param y Screen Y coordinate
     * @return GOCA Y coordinate
     */
    public int mapScreenYToGoca(int yMax, int y) {
        // Inverse of mapGocaYToScreen, up to rounding.
        return yMax - ((scaleY > 0) ? (int) Math.round(y / scaleY) : y);
    }

    /**
     * Maps screen Y coordinate to GOCA (uses current yMax).
     *
     * @param y Screen Y coordinate
     * @return GOCA Y coordinate
     */
    public int mapScreenYToGoca(int y) {
        return mapScreenYToGoca(getYMax(), y);
    }
}
