package haus.nightmare.lib3270j.graphics;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The picture that host graphics are drawn into: an ARGB canvas behind the character grid.
 *
 * <p>{@link GocaDecoder} maps GOCA coordinates to canvas pixels with {@link #mapX(int)} and
 * {@link #mapY(int)} and then asks the plane to rasterise lines, arcs, areas, markers, images
 * and text. The terminal window copies {@link #getRgbBuffer()} to the screen, scaled to the
 * grid, and rebuilds its copy whenever {@link #getUpdateCount()} changes.
 *
 * <p>The canvas is one pixel per GOCA unit: screen columns times 9 by screen rows times 16,
 * the default character cell of {@link GddmCoordinateTransform}. GOCA's origin is the middle
 * of the canvas with y growing upwards. Empty pixels are transparent (alpha 0) so the wallpaper
 * and window background show through.
 *
 * <p>The plane also keeps the graphic cursor: whether it is attached, where it is (GOCA units)
 * and its shape.
 */
public class GraphicsPlane implements PixelBuffer {

    private static final Logger log = Logger.getLogger(GraphicsPlane.class.getName());

    /**
     * Draws host text into the plane, so the text can use the window's fonts.
     *
     * <p>The renderer draws into {@link GraphicsPlane#getRgbBuffer()} itself; the plane counts
     * the change when the renderer returns.
     */
    @FunctionalInterface
    public interface TextRenderer {

        /**
         * Draws a string one character per cell.
         *
         * @param plane the plane to draw into
         * @param x canvas x of the first cell's left edge
         * @param y canvas y of the baseline
         * @param text the characters
         * @param argb the colour
         * @param cellWidth cell width in canvas pixels
         * @param cellHeight cell height in canvas pixels
         * @param direction 1 left to right, 2 top to bottom, 3 right to left, 4 bottom to top
         * @param charSetId the character set, 0 for the default set
         */
        void render(GraphicsPlane plane, double x, double y, String text, int argb,
                    double cellWidth, double cellHeight, int direction, int charSetId);
    }

    /** Mix mode: drawing default, which overpaints. */
    public static final int MIX_DEFAULT = 0;
    /** Mix mode: new colour ORed into the old one. */
    public static final int MIX_OR = 1;
    /** Mix mode: new colour replaces the old one. */
    public static final int MIX_OVERPAINT = 2;
    /** Mix mode: draw only where nothing is drawn yet. */
    public static final int MIX_UNDERPAINT = 3;
    /** Mix mode: new colour XORed with the old one; drawing twice restores the picture. */
    public static final int MIX_XOR = 4;
    /** Mix mode: leave the canvas alone. */
    public static final int MIX_LEAVE_ALONE = 5;

    /** Graphic cursor shape: a cross hair. */
    public static final int CURSOR_CROSS = 1;
    /** Graphic cursor shape: a small box. */
    public static final int CURSOR_BOX = 2;

    /** GOCA line type that draws nothing. */
    private static final int LINE_INVISIBLE = 8;
    /** GOCA pattern "no shading": the area interior is left as it is. */
    private static final int PATTERN_NO_SHADING = 15;
    /** GOCA pattern "blank": only the background is filled. */
    private static final int PATTERN_BLANK = 64;
    /** GOCA marker symbol "blank". */
    private static final int MARKER_BLANK = 64;

    /** On and off runs, in pixels, of the GOCA line types 1 to 6; other types are solid. */
    private static final int[][] DASHES = {
            null,
            {1, 2},             // 1 dotted
            {4, 3},             // 2 short dashed
            {6, 2, 1, 2},       // 3 dash dot
            {1, 2, 1, 5},       // 4 double dotted
            {9, 3},             // 5 long dashed
            {6, 2, 1, 2, 1, 2}, // 6 dash double dot
    };

    /** 4x4 ordered-dither thresholds for the density patterns 1 (densest) to 8. */
    private static final int[][] BAYER = {
            {0, 8, 2, 10},
            {12, 4, 14, 6},
            {3, 11, 1, 9},
            {15, 7, 13, 5},
    };

    /**
     * These tables are shared by all planes and loaded once with the class.
     */
    private static final int[] VSS_DATA = VectorSymbolData.getStrokeData();
    private static final int[] VSS_INDEX = VectorSymbolData.buildVssIndex();

    private final int screenCols;
    private final int screenRows;
    private final int width;
    private final int height;
    private final int[] pixels;
    private final GddmCoordinateTransform transform;

    /**
     * The count is written only inside synchronized methods but read by the window without the
     * lock, hence volatile.
     */
    private volatile long updateCount;
    private volatile boolean content;

    private ProgramSymbolManager programSymbolManager;
    private TextRenderer textRenderer;
    private int mixMode = MIX_DEFAULT;
    private int lineWidth = 1;
    private double fractionalLineWidth = 1.0;
    /** Drawing is kept inside these canvas pixels, inclusive: the viewing window or the canvas. */
    private int clipX0;
    private int clipY0;
    private int clipX1;
    private int clipY1;

    /**
     * Cursor fields are set and read without the lock; volatile makes each write visible to other
     * threads.
     */
    private volatile boolean cursorAttached;
    private volatile int cursorX;
    private volatile int cursorY;
    private volatile int cursorShape = CURSOR_CROSS;

    /**
     * A plane for an 80 by 24 screen (720 by 384 pixels).
     */
    public GraphicsPlane() {
        this(80, 24);
    }

    /**
     * A plane for a screen of the given size; the canvas is 9 pixels per column and 16 per row.
     *
     * @param screenCols screen columns; 0 or less means 80
     * @param screenRows screen rows; 0 or less means 24
     */
    public GraphicsPlane(int screenCols, int screenRows) {
        // A non-positive size falls back to 80 by 24.
        this.screenCols = screenCols > 0 ? screenCols : 80;
        this.screenRows = screenRows > 0 ? screenRows : 24;
        this.transform = new GddmCoordinateTransform(this.screenCols, this.screenRows);
        this.width = transform.getTotalWidth();
        this.height = transform.getTotalHeight();
        this.pixels = new int[width * height];
        resetClip();
    }

    // ---- Pixel access ----

    /**
     * The canvas pixels, ARGB, row after row. This is the live array: a text renderer draws
     * into it and the window copies from it.
     *
     * @return the pixel array of {@code getCanvasWidth() * getCanvasHeight()} entries
     */
    public int[] getRgbBuffer() {
        return pixels;
    }

    @Override
    public int[] getPixels() {
        return pixels;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Canvas width in pixels.
     *
     * @return the width
     */
    public int getCanvasWidth() {
        return width;
    }

    /**
     * Canvas height in pixels.
     *
     * @return the height
     */
    public int getCanvasHeight() {
        return height;
    }

    /**
     * Number of screen columns the canvas covers.
     *
     * @return the columns
     */
    public int getScreenCols() {
        return screenCols;
    }

    /**
     * Number of screen rows the canvas covers.
     *
     * @return the rows
     */
    public int getScreenRows() {
        return screenRows;
    }

    /**
     * Counts every change to the canvas, so a copy of it can tell when it is stale.
     *
     * @return the number of changes so far
     */
    public long getUpdateCount() {
        return updateCount;
    }

    /**
     * Whether anything has been drawn since the plane was last cleared.
     *
     * @return true when the canvas may hold drawn pixels
     */
    public boolean hasContent() {
        return content;
    }

    /**
     * Writes one pixel as it is, without mix mode or viewing window.
     *
     * @param x canvas column
     * @param y canvas row
     * @param argb the colour
     */
    @Override
    public synchronized void setPixel(int x, int y, int argb) {
        // Coordinates off the canvas are ignored.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            pixels[y * width + x] = argb;
            changed();
        }
    }

    /**
     * Empties the canvas. The graphic cursor and the drawing state stay as they are.
     */
    public synchronized void clear() {
        // Clearing bumps the count directly, as changed() would mark the plane as having content.
        Arrays.fill(pixels, 0);
        content = false;
        updateCount++;
    }

    /**
     * Empties the canvas and returns the plane's drawing state to its start: no viewing
     * window, default mix, normal line width, default arc parameters, cursor detached.
     */
    public synchronized void eraseGraphicsPlane() {
        clear();
        resetClip();
        mixMode = MIX_DEFAULT;
        lineWidth = 1;
        fractionalLineWidth = 1.0;
        // This resets the arc parameters kept in the transform.
        transform.resetAspectRatio();
        cursorAttached = false;
        cursorShape = CURSOR_CROSS;
    }

    // ---- Coordinates ----

    /**
     * The GOCA coordinate system of this canvas; the decoder stores the arc parameters in it.
     *
     * @return the transform
     */
    public GddmCoordinateTransform getTransform() {
        return transform;
    }

    /**
     * GOCA x to canvas x.
     *
     * @param gocaX x in GOCA units
     * @return x in canvas pixels, possibly off the canvas
     */
    public int mapX(int gocaX) {
        return (int) Math.round(mapXDouble(gocaX));
    }

    /**
     * GOCA y to canvas y (GOCA y grows upwards, canvas y downwards).
     *
     * @param gocaY y in GOCA units
     * @return y in canvas pixels, possibly off the canvas
     */
    public int mapY(int gocaY) {
        return (int) Math.round(mapYDouble(gocaY));
    }

    /**
     * GOCA x to canvas x without rounding.
     *
     * @param gocaX x in GOCA units
     * @return x in canvas pixels
     */
    public double mapXDouble(double gocaX) {
        // width was taken from this transform, so the scale is 1 and this only moves the origin
        // from the centre to the left edge.
        return (gocaX + transform.getXMax()) * width / transform.getTotalWidth();
    }

    /**
     * GOCA y to canvas y without rounding.
     *
     * @param gocaY y in GOCA units
     * @return y in canvas pixels
     */
    public double mapYDouble(double gocaY) {
        // This flips y, so GOCA yMax lands on canvas row 0.
        return (transform.getYMax() - gocaY) * height / transform.getTotalHeight();
    }

    /**
     * Canvas x to GOCA x, the inverse of {@link #mapX(int)}.
     *
     * @param canvasX x in canvas pixels
     * @return x in GOCA units
     */
    public int unmapX(int canvasX) {
        return transform.canvasPixelToGoca(canvasX, 0, width, height).x;
    }

    /**
     * Canvas y to GOCA y, the inverse of {@link #mapY(int)}.
     *
     * @param canvasY y in canvas pixels
     * @return y in GOCA units
     */
    public int unmapY(int canvasY) {
        return transform.canvasPixelToGoca(0, canvasY, width, height).y;
    }

    /**
     * Keeps later drawing inside a rectangle of GOCA coordinates.
     *
     * @param xmin one x edge
     * @param ymin one y edge
     * @param xmax the other x edge
     * @param ymax the other y edge
     */
    public synchronized void setViewingWindow(int xmin, int ymin, int xmax, int ymax) {
        // Edges are sorted so either corner order works, and clamped to the canvas. A window
        // wholly off the canvas leaves x0 > x1 or y0 > y1, so nothing is drawn.
        clipX0 = Math.max(0, mapX(Math.min(xmin, xmax)));
        clipX1 = Math.min(width - 1, mapX(Math.max(xmin, xmax)));
        clipY0 = Math.max(0, mapY(Math.max(ymin, ymax)));
        clipY1 = Math.min(height - 1, mapY(Math.min(ymin, ymax)));
    }

    /**
     * Lets later drawing reach the whole canvas again.
     */
    public synchronized void clearViewingWindow() {
        resetClip();
    }

    // ---- Drawing state ----

    /**
     * Binds the programmed symbol sets that area patterns from a loaded pattern set come from.
     *
     * @param manager the symbol sets, or {@code null}
     */
    public synchronized void setProgramSymbolManager(ProgramSymbolManager manager) {
        this.programSymbolManager = manager;
    }

    /**
     * Sets who draws host text; without one the plane draws text with its stroke font.
     *
     * @param renderer the renderer, or {@code null}
     */
    public synchronized void setTextRenderer(TextRenderer renderer) {
        this.textRenderer = renderer;
    }

    /**
     * Sets how new pixels combine with old ones ({@link #MIX_OR}, {@link #MIX_OVERPAINT},
     * {@link #MIX_UNDERPAINT}, {@link #MIX_XOR}, {@link #MIX_LEAVE_ALONE}; others overpaint).
     *
     * @param mix the GOCA foreground mix
     */
    public synchronized void setMixMode(int mix) {
        this.mixMode = mix;
    }

    /**
     * Sets the line width used for stroke text and vector symbols.
     *
     * @param width GOCA line width, 1 normal; 0 or less means 1
     */
    public synchronized void setLineWidth(int width) {
        this.lineWidth = width > 0 ? width : 1;
    }

    /**
     * Sets the factor every line width is multiplied by.
     *
     * @param width the factor, 1.0 normal
     */
    public synchronized void setFractionalLineWidth(double width) {
        this.fractionalLineWidth = width > 0 ? width : 1.0;
    }

    // ---- Graphic cursor ----

    /**
     * Shows the graphic cursor at a GOCA position.
     *
     * @param x GOCA x
     * @param y GOCA y
     */
    public void attachGraphicCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        cursorAttached = true;
    }

    /**
     * Hides the graphic cursor; its position is kept.
     */
    public void detachGraphicCursor() {
        cursorAttached = false;
    }

    /**
     * Whether the graphic cursor is shown.
     *
     * @return true when attached
     */
    public boolean isGraphicCursorAttached() {
        return cursorAttached;
    }

    /**
     * Moves the graphic cursor.
     *
     * @param x GOCA x
     * @param y GOCA y
     */
    public void setGraphicCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Graphic cursor x.
     *
     * @return GOCA x
     */
    public int getGraphicCursorX() {
        return cursorX;
    }

    /**
     * Graphic cursor y.
     *
     * @return GOCA y
     */
    public int getGraphicCursorY() {
        return cursorY;
    }

    /**
     * Sets the graphic cursor shape.
     *
     * @param shape {@link #CURSOR_CROSS} or {@link #CURSOR_BOX}
     */
    public void setHodCursorShape(int shape) {
        cursorShape = shape;
    }

    /**
     * The graphic cursor shape.
     *
     * @return {@link #CURSOR_CROSS} or {@link #CURSOR_BOX}
     */
    public int getHodCursorShape() {
        return cursorShape;
    }

    // ---- Lines and curves ----

    /**
     * Draws a straight line between two canvas points.
     *
     * @param x0 start x
     * @param y0 start y
     * @param x1 end x
     * @param y1 end y
     * @param color ARGB colour
     * @param lineType GOCA line type: 1 dotted, 2 short dashed, 3 dash dot, 4 double dotted,
     *                 5 long dashed, 6 dash double dot, 8 invisible, others solid
     * @param lineWidth GOCA line width, 1 normal
     */
    public synchronized void drawLine(double x0, double y0, double x1, double y1,
                                      int color, int lineType, int lineWidth) {
        // Invisible lines return before changed(), so the update count stays put.
        if (lineType == LINE_INVISIBLE) {
            return;
        }
        stroke(x0, y0, x1, y1, color, dashes(lineType), 0, thickness(lineWidth), false);
        changed();
    }

    /**
     * Draws an elliptical arc, or fills the sector it bounds.
     *
     * @param cx centre x (canvas)
     * @param cy centre y (canvas)
     * @param rx horizontal radius in pixels
     * @param ry vertical radius in pixels
     * @param startDeg start angle in degrees, counter-clockwise from the positive x axis
     * @param sweepDeg sweep in degrees, counter-clockwise when positive
     * @param color ARGB colour
     * @param lineType GOCA line type (see {@link #drawLine})
     * @param lineWidth GOCA line width
     * @param fill true to fill the sector (the whole ellipse for a full turn) instead
     */
    public synchronized void drawArc(double cx, double cy, double rx, double ry,
                                     double startDeg, double sweepDeg, int color,
                                     int lineType, int lineWidth, boolean fill) {
        // More than one full turn would only redraw the same pixels, so the sweep is held to ±360.
        double sweep = Math.max(-360.0, Math.min(360.0, sweepDeg));
        // About one segment per two pixels of arc, so curves stay smooth at any size.
        double arcLen = Math.abs(Math.toRadians(sweep)) * Math.max(rx, ry);
        // A full circle of radius 100 is 628.3 pixels long, giving 315 segments. Tiny arcs still
        // get 8 segments and huge ones at most 720.
        int segs = Math.max(8, Math.min(720, (int) Math.ceil(arcLen / 2.0)));
        // One slot beyond the segs + 1 points is kept for the centre of a filled sector.
        double[] xs = new double[segs + 2];
        double[] ys = new double[segs + 2];
        for (int i = 0; i <= segs; i++) {
            double t = Math.toRadians(startDeg + sweep * i / segs);
            // The canvas y axis points down, so the sine goes the other way.
            xs[i] = cx + rx * Math.cos(t);
            ys[i] = cy - ry * Math.sin(t);
        }
        if (fill) {
            int n = segs + 1;
            // A partial sweep is closed through the centre to make a pie slice. A full turn
            // already ends on its start point.
            if (Math.abs(sweep) < 360.0) {
                xs[n] = cx;
                ys[n] = cy;
                n++;
            }
            final int c = color;
            fillPolygons(xs, ys, new int[] {n}, false, (x, y) -> plot(x, y, c));
        } else if (lineType != LINE_INVISIBLE) {
            int[] dash = dashes(lineType);
            int t = thickness(lineWidth);
            int phase = 0;
            for (int i = 0; i < segs; i++) {
                // Carrying the phase keeps dashes continuous across segments. Skipping each joint
                // pixel keeps XOR from erasing it.
                phase = stroke(xs[i], ys[i], xs[i + 1], ys[i + 1], color, dash, phase, t, i > 0);
            }
        }
        changed();
    }

    /**
     * Draws a marker symbol centred on a canvas point.
     *
     * @param x centre x
     * @param y centre y
     * @param type GOCA marker: 1 cross, 2 plus, 3 diamond, 4 square, 5 six-point star,
     *             6 eight-point star, 7 solid diamond, 8 solid square, 9 dot, 10 small circle,
     *             64 blank; others a cross
     * @param size marker width in pixels (at least 5 is drawn)
     * @param color ARGB colour
     */
    public synchronized void drawMarker(double x, double y, int type, int size, int color) {
        if (type == MARKER_BLANK) {
            return;
        }
        int cx = (int) Math.round(x);
        int cy = (int) Math.round(y);
        // The radius is at least 2, so any size under 6 draws a marker 5 pixels across.
        int r = Math.max(2, size / 2);
        switch (type) {
            case 2: // plus
                segment(cx - r, cy, cx + r, cy, color);
                segment(cx, cy - r, cx, cy + r, color);
                break;
            case 3: // diamond
                segment(cx - r, cy, cx, cy - r, color);
                segment(cx, cy - r, cx + r, cy, color);
                segment(cx + r, cy, cx, cy + r, color);
                segment(cx, cy + r, cx - r, cy, color);
                break;
            case 4: // square
                segment(cx - r, cy - r, cx + r, cy - r, color);
                segment(cx + r, cy - r, cx + r, cy + r, color);
                segment(cx + r, cy + r, cx - r, cy + r, color);
                segment(cx - r, cy + r, cx - r, cy - r, color);
                break;
            case 5: { // six-point star: three lines 60 degrees apart
                // There is one vertical arm and two arms at ±30 degrees from horizontal: with r =
                // 10, dx = 9 and dy = 5.
                int dx = (int) Math.round(r * Math.cos(Math.PI / 6));
                int dy = (int) Math.round(r * Math.sin(Math.PI / 6));
                segment(cx, cy - r, cx, cy + r, color);
                segment(cx - dx, cy - dy, cx + dx, cy + dy, color);
                segment(cx - dx, cy + dy, cx + dx, cy - dy, color);
                break;
            }
            case 6: // eight-point star: plus and cross
                segment(cx - r, cy, cx + r, cy, color);
                segment(cx, cy - r, cx, cy + r, color);
                segment(cx - r, cy - r, cx + r, cy + r, color);
                segment(cx - r, cy + r, cx + r, cy - r, color);
                break;
            case 7: // solid diamond
                for (int dy = -r; dy <= r; dy++) {
                    int w = r - Math.abs(dy);
                    for (int dx = -w; dx <= w; dx++) {
                        plot(cx + dx, cy + dy, color);
                    }
                }
                break;
            case 8: // solid square
                for (int dy = -r; dy <= r; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        plot(cx + dx, cy + dy, color);
                    }
                }
                break;
            case 9: // dot
                // The dot is a 3x3 plus shape, whatever the size.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 || dy == 0) {
                            plot(cx + dx, cy + dy, color);
                        }
                    }
                }
                break;
            case 10: { // small circle
                // Every segment skips its first pixel. The circle starts and ends at (cx + r, cy),
                // so the closing segment plots that point exactly once.
                int segs = Math.max(8, 4 * r);
                int px = cx + r;
                int py = cy;
                for (int i = 1; i <= segs; i++) {
                    double t = 2 * Math.PI * i / segs;
                    int nx = (int) Math.round(cx + r * Math.cos(t));
                    int ny = (int) Math.round(cy - r * Math.sin(t));
                    stroke(px, py, nx, ny, color, null, 0, 1, true);
                    px = nx;
                    py = ny;
                }
                break;
            }
            default: // cross
                segment(cx - r, cy - r, cx + r, cy + r, color);
                segment(cx - r, cy + r, cx + r, cy - r, color);
                break;
        }
        changed();
    }

    // ---- Areas ----

    /**
     * Fills an area made of one or more closed polygons.
     *
     * @param xs canvas x of every vertex, polygon after polygon
     * @param ys canvas y of every vertex
     * @param n number of vertices used from {@code xs} and {@code ys}
     * @param polyPts vertex count of each polygon
     * @param polyCount number of polygons
     * @param fillColor ARGB colour of the pattern's set pixels
     * @param patternSet 0 for the built-in patterns, else the id of a loaded symbol set whose
     *                   symbol {@code pattern} is tiled over the area
     * @param pattern GOCA pattern: 1 to 8 densities (1 densest), 9 vertical lines,
     *                10 horizontal lines, 11 and 12 diagonals rising to the right, 13 and 14
     *                diagonals falling to the right, 15 no shading, 64 blank, others solid
     * @param drawBoundary whether to draw the polygon edges too
     * @param boundaryColor ARGB colour of the edges
     * @param lineType GOCA line type of the edges
     * @param lineWidth GOCA line width of the edges
     * @param bgMix background mix; 2 (overpaint) paints the pattern's clear pixels
     *              with {@code bgColor}, anything else leaves them
     * @param bgColor ARGB colour of the clear pixels
     * @param fillRule 0 even-odd (alternate), 1 non-zero winding
     */
    public synchronized void fillArea(int[] xs, int[] ys, int n, int[] polyPts, int polyCount,
                                      int fillColor, int patternSet, int pattern,
                                      boolean drawBoundary, int boundaryColor, int lineType,
                                      int lineWidth, int bgMix, int bgColor, int fillRule) {
        // Vertex and polygon counts are cut to what the arrays hold, so an overstated n or
        // polyCount cannot index past them.
        int count = Math.min(n, Math.min(xs.length, ys.length));
        int polys = Math.min(polyCount, polyPts.length);
        double[] dx = new double[count];
        double[] dy = new double[count];
        for (int i = 0; i < count; i++) {
            dx[i] = xs[i];
            dy[i] = ys[i];
        }
        int[] counts = Arrays.copyOf(polyPts, polys);

        // No shading leaves the interior untouched, but the boundary below is still drawn when
        // asked for.
        if (pattern != PATTERN_NO_SHADING) {
            int[] symbolRgb = null;
            int symbolW = 0;
            int symbolH = 0;
            // Without a set id or a manager, or when the symbol is not loaded, the built-in
            // pattern of the same number is used.
            if (patternSet != 0 && programSymbolManager != null) {
                ProgramSymbolSet.SymbolSlot slot = programSymbolManager.getSymbol(patternSet, pattern);
                if (slot != null && slot.isLoaded()) {
                    // Background 0 marks the symbol's clear pixels; triple-plane symbols
                    // bring their own colours.
                    symbolRgb = slot.getRgbPixels(fillColor, 0);
                    symbolW = slot.getWidth();
                    symbolH = slot.getHeight();
                } else {
                    log.fine("pattern symbol " + pattern + " of set " + patternSet
                            + " not loaded, using the built-in pattern");
                }
            }
            final int[] sym = symbolRgb;
            final int sw = symbolW;
            final int sh = symbolH;
            final boolean paintBackground = bgMix == MIX_OVERPAINT;
            fillPolygons(dx, dy, counts, fillRule == 1, (x, y) -> {
                // Symbol pixels are tiled from the canvas origin. x and y come from inside the
                // viewing window, so they are never negative and the modulo stays in range.
                int c = sym != null
                        ? sym[(y % sh) * sw + (x % sw)]
                        : (patternBit(pattern, x, y) ? fillColor : 0);
                // Alpha 0 marks a clear pattern pixel; built-in patterns return 0 there. Clear
                // pixels are painted only under the overpaint background mix. They are written
                // straight into the array, so the foreground mix mode does not apply to them.
                if ((c >>> 24) != 0) {
                    plot(x, y, c);
                } else if (paintBackground && inClip(x, y)) {
                    pixels[y * width + x] = bgColor;
                }
            });
        }
        if (drawBoundary && lineType != LINE_INVISIBLE) {
            int[] dash = dashes(lineType);
            int t = thickness(lineWidth);
            int start = 0;
            for (int p = 0; p < polys && start < count; p++) {
                int len = Math.min(counts[p], count - start);
                int phase = 0;
                for (int i = 0; i < len; i++) {
                    int a = start + i;
                    // The last vertex joins back to the first, closing each polygon.
                    int b = start + (i + 1) % len;
                    // The dash phase runs on around the polygon, and each joint pixel is drawn
                    // once.
                    phase = stroke(dx[a], dy[a], dx[b], dy[b], boundaryColor, dash, phase, t, i > 0);
                }
                // The next polygon starts after the declared count even when fewer vertices were
                // left. A negative count moves nothing.
                start += Math.max(0, counts[p]);
            }
        }
        changed();
    }

    // ---- Images ----

    /**
     * Draws a GOCA image with its top left corner at a canvas point.
     *
     * @param x canvas x of the top left corner
     * @param y canvas y of the top left corner
     * @param w image width in image pixels
     * @param h image height in image pixels
     * @param data the rows, each padded to a whole byte
     * @param color ARGB colour of set pixels in a 1-bit image
     * @param bitDepth bits per image pixel: 1, or 2, 4, 8 for GOCA colour indexes
     * @param compression 0 for plain rows, anything else for run-length (PackBits) data
     * @param multiplier each image pixel becomes a square of this many canvas pixels
     */
    public synchronized void drawImage(int x, int y, int w, int h, byte[] data, int color,
                                       int bitDepth, int compression, int multiplier) {
        if (data == null || w <= 0 || h <= 0) {
            return;
        }
        // Any other depth is read as 1 bit per pixel.
        int bits = (bitDepth == 2 || bitDepth == 4 || bitDepth == 8) ? bitDepth : 1;
        int m = Math.max(1, multiplier);
        // Rows are byte-padded: 10 pixels at 1 bit take 2 bytes, and 3 pixels at 4 bits take 2
        // bytes.
        int rowBytes = (w * bits + 7) / 8;
        // Unpacking is limited to the size of the plain image. Data that runs short leaves zero
        // bytes, which are background.
        byte[] rows = compression == 0 ? data : unpackBits(data, rowBytes * h);
        int mask = (1 << bits) - 1;
        for (int r = 0; r < h; r++) {
            int rowStart = r * rowBytes;
            // Short data ends the image at the last row or pixel present instead of failing.
            if (rowStart >= rows.length) {
                break;
            }
            for (int c = 0; c < w; c++) {
                int bitPos = c * bits;
                int at = rowStart + bitPos / 8;
                if (at >= rows.length) {
                    break;
                }
                // Pixels are packed high bits first. With 2 bits, pixel 1 sits in bits 5-4 of its
                // byte and is shifted right by 8 - 2 - 2 = 4.
                int value = ((rows[at] & 0xFF) >> (8 - bits - bitPos % 8)) & mask;
                // Zero is the image background: it leaves the canvas as it is.
                if (value == 0) {
                    continue;
                }
                // 1-bit images use the caller's colour; deeper images index the GOCA colour table.
                int argb = bits == 1 ? color : GocaConstants.getGocaColorArgb(value);
                // Each image pixel becomes an m by m block at x + c * m, y + r * m.
                for (int dy = 0; dy < m; dy++) {
                    for (int dx = 0; dx < m; dx++) {
                        plot(x + c * m + dx, y + r * m + dy, argb);
                    }
                }
            }
        }
        changed();
    }

    // ---- Text and symbols ----

    /**
     * Draws a string with the text renderer, or with the stroke font when there is no renderer
     * or the text is rotated or sheared (a renderer draws upright cells only).
     *
     * @param x canvas x of the first cell's left edge
     * @param y canvas y of the baseline
     * @param text the characters
     * @param color ARGB colour
     * @param w cell width in pixels
     * @param h cell height in pixels
     * @param charDir 1 left to right, 2 top to bottom, 3 right to left, 4 bottom to top
     * @param angleDeg baseline angle in degrees, counter-clockwise
     * @param shearDeg character shear in degrees
     */
    public synchronized void drawText(double x, double y, String text, int color, double w,
                                      double h, int charDir, double angleDeg, double shearDeg) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // A renderer is handed upright text only. Any rotation or shear goes to the stroke font.
        if (textRenderer == null || angleDeg != 0.0 || shearDeg != 0.0) {
            drawVectorText(x, y, text, color, w, h, charDir, angleDeg, shearDeg);
            return;
        }
        textRenderer.render(this, x, y, text, color, w, h, charDir, 0);
        // The renderer wrote into the array itself, so the change is counted here.
        changed();
    }

    /**
     * Draws a string with the stroke font of {@link VectorSymbolData}. Characters without a
     * glyph leave an empty cell.
     *
     * @param x canvas x of the first cell's left edge
     * @param y canvas y of the baseline
     * @param text the characters
     * @param color ARGB colour
     * @param w cell width in pixels
     * @param h cell height in pixels
     * @param charDir 1 left to right, 2 top to bottom, 3 right to left, 4 bottom to top
     * @param angleDeg baseline angle in degrees, counter-clockwise
     * @param shearDeg character shear in degrees, positive leaning right
     */
    public synchronized void drawVectorText(double x, double y, String text, int color, double w,
                                            double h, int charDir, double angleDeg,
                                            double shearDeg) {
        if (text == null || text.isEmpty()) {
            return;
        }
        double a = Math.toRadians(angleDeg);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // Shear is held to ±80 degrees because its tangent grows without bound towards 90.
        double shear = Math.tan(Math.toRadians(Math.max(-80.0, Math.min(80.0, shearDeg))));
        // Advance per character along the baseline, before rotation, y up.
        double stepU;
        double stepV;
        switch (charDir) {
            // Canvas y is flipped only at the end, so top to bottom steps by -h here.
            case 2: stepU = 0; stepV = -h; break;
            case 3: stepU = -w; stepV = 0; break;
            case 4: stepU = 0; stepV = h; break;
            default: stepU = w; stepV = 0; break;
        }
        int t = thickness(lineWidth);
        for (int i = 0; i < text.length(); i++) {
            double ou = stepU * i;
            double ov = stepV * i;
            int glyph = glyphStart(text.charAt(i));
            // Characters without a glyph still take their cell, since ou and ov come from the
            // index i.
            if (glyph < 0) {
                continue;
            }
            int p = glyph;
            // Glyph data is a run of strokes. Each stroke is a point count followed by that many
            // x, y pairs, and a 0 count ends the glyph.
            while (VSS_DATA[p] != 0) {
                int pts = VSS_DATA[p++];
                double px = 0;
                double py = 0;
                for (int k = 0; k < pts; k++) {
                    int gx = VSS_DATA[p++];
                    int gy = VSS_DATA[p++];
                    // Glyphs use 5 of 6 width units and the full cell height, baseline 2 up.
                    double v = (gy - VectorSymbolData.BASELINE) * h / VectorSymbolData.GRID_HEIGHT;
                    double u = (gx + 0.5) * w / (VectorSymbolData.GRID_WIDTH + 2) + v * shear;
                    u += ou;
                    v += ov;
                    // This rotates (u, v) about the first cell's baseline point. v is y-up, so it
                    // is subtracted from the canvas y.
                    double nx = x + u * cos - v * sin;
                    double ny = y - (u * sin + v * cos);
                    // A one-point stroke is a dot.
                    if (pts == 1) {
                        stroke(nx, ny, nx, ny, color, null, 0, t, false);
                    } else if (k > 0) {
                        // From the second line of a stroke on, the joint pixel is skipped, as the
                        // previous line drew it.
                        stroke(px, py, nx, ny, color, null, 0, t, k > 1);
                    }
                    px = nx;
                    py = ny;
                }
            }
        }
        changed();
    }

    /**
     * Draws one symbol of the vector symbol set stretched to a box.
     *
     * @param symbol the character code of the symbol
     * @param cx box centre x (canvas)
     * @param cy box centre y (canvas)
     * @param w box width in pixels
     * @param h box height in pixels
     * @param color ARGB colour
     */
    public synchronized void drawHodVss(int symbol, double cx, double cy, double w, double h,
                                        int color) {
        // A code outside the index, or one with no glyph, draws nothing and leaves the update
        // count alone.
        int glyph = symbol >= 0 && symbol < VSS_INDEX.length ? VSS_INDEX[symbol] : -1;
        if (glyph < 0) {
            return;
        }
        int t = thickness(lineWidth);
        int p = glyph;
        while (VSS_DATA[p] != 0) {
            int pts = VSS_DATA[p++];
            double px = 0;
            double py = 0;
            for (int k = 0; k < pts; k++) {
                // The glyph grid 0..GRID_WIDTH maps onto cx - w/2 .. cx + w/2. y is flipped so
                // that a higher grid y is higher in the box.
                double nx = cx + (VSS_DATA[p++] / (double) VectorSymbolData.GRID_WIDTH - 0.5) * w;
                double ny = cy - (VSS_DATA[p++] / (double) VectorSymbolData.GRID_HEIGHT - 0.5) * h;
                if (pts == 1) {
                    stroke(nx, ny, nx, ny, color, null, 0, t, false);
                } else if (k > 0) {
                    stroke(px, py, nx, ny, color, null, 0, t, k > 1);
                }
                px = nx;
                py = ny;
            }
        }
        changed();
    }

    // ---- Rasterising ----

    /** Paints one pixel of a filled span. */
    private interface SpanPainter {
        void paint(int x, int y);
    }

    private void changed() {
        content = true;
        updateCount++;
    }

    private void resetClip() {
        clipX0 = 0;
        clipY0 = 0;
        clipX1 = width - 1;
        clipY1 = height - 1;
    }

    private boolean inClip(int x, int y) {
        return x >= clipX0 && x <= clipX1 && y >= clipY0 && y <= clipY1;
    }

    /** Puts one pixel through the viewing window and the mix mode. */
    private void plot(int x, int y, int argb) {
        // Every drawing path goes through here, so the viewing window and mix mode apply to it.
        // setPixel does not.
        if (!inClip(x, y)) {
            return;
        }
        int i = y * width + x;
        int old = pixels[i];
        switch (mixMode) {
            case MIX_OR:
                // OR onto an empty pixel takes the colour as it is. Otherwise the channels are
                // ORed and the result is forced opaque.
                pixels[i] = (old >>> 24) == 0 ? argb : (old | argb | 0xFF000000);
                break;
            case MIX_UNDERPAINT:
                if ((old >>> 24) == 0) {
                    pixels[i] = argb;
                }
                break;
            case MIX_XOR: {
                // XOR onto an empty pixel just sets the colour, so XOR drawing shows on a blank
                // canvas.
                if ((old >>> 24) == 0) {
                    pixels[i] = argb;
                } else {
                    // Equal colours cancel back to an empty pixel, so a second XOR restores.
                    int rgb = (old ^ argb) & 0x00FFFFFF;
                    pixels[i] = rgb == 0 ? 0 : (rgb | 0xFF000000);
                }
                break;
            }
            case MIX_LEAVE_ALONE:
                break;
            default:
                pixels[i] = argb;
                break;
        }
    }

    private int thickness(int goca) {
        // The GOCA width is scaled by the fractional factor and rounded, never below 1: width 3 at
        // 0.5 gives round(1.5) = 2.
        return Math.max(1, (int) Math.round(Math.max(1, goca) * fractionalLineWidth));
    }

    private static int[] dashes(int lineType) {
        // Type 0 and types above 6 have no dash runs and draw solid.
        return lineType > 0 && lineType < DASHES.length ? DASHES[lineType] : null;
    }

    /** A solid one-pixel line between integer points. */
    private void segment(int x0, int y0, int x1, int y1, int color) {
        stroke(x0, y0, x1, y1, color, null, 0, 1, false);
    }

    /**
     * Steps from one point to the other (Bresenham) and stamps a square of the given
     * thickness at every pixel the dash pattern leaves on.
     *
     * @param phase pixels of the dash pattern already used by earlier segments
     * @param skipFirst leave out the first pixel, which the previous segment of a polyline
     *                  has drawn (matters for XOR)
     * @return the dash phase after this segment
     */
    private int stroke(double fx0, double fy0, double fx1, double fy1, int color, int[] dash,
                       int phase, int thickness, boolean skipFirst) {
        // Cut the line to the canvas (plus the pen's reach) first, so lines running far off
        // the canvas cost no more than the part that can show.
        double[] seg = {fx0, fy0, fx1, fy1};
        if (!clipToCanvas(seg, thickness)) {
            return phase;
        }
        // If clipping moved the start, the joint pixel shared with the previous segment is no
        // longer this segment's first, so nothing is skipped.
        if (seg[0] != fx0 || seg[1] != fy0) {
            skipFirst = false;
        }
        int x0 = (int) Math.round(seg[0]);
        int y0 = (int) Math.round(seg[1]);
        int x1 = (int) Math.round(seg[2]);
        int y1 = (int) Math.round(seg[3]);
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // This is integer Bresenham for all octants. dy is kept negative, and err tracks the
        // distance from the ideal line.
        int err = dx + dy;
        int step = phase;
        boolean first = true;
        while (true) {
            if (!(first && skipFirst) && dashOn(dash, step)) {
                stamp(x0, y0, thickness, color);
            }
            // A skipped first pixel does not advance the dash step, so a dash pattern continues
            // unbroken across a joint.
            if (!first || !skipFirst) {
                step++;
            }
            first = false;
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            // Both tests can pass in one step, which moves diagonally.
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
        return step;
    }

    /**
     * Liang-Barsky clipping of the segment {x0, y0, x1, y1} to the canvas grown by the pen
     * size; the array is shortened in place.
     *
     * @return false when nothing of the segment is left
     */
    private boolean clipToCanvas(double[] seg, int thickness) {
        // The box is grown by the pen thickness, so a thick pen centred just off the canvas still
        // stamps its visible part. plot does the exact per-pixel cut.
        double lo = -thickness;
        double hiX = width - 1 + thickness;
        double hiY = height - 1 + thickness;
        double dx = seg[2] - seg[0];
        double dy = seg[3] - seg[1];
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {seg[0] - lo, hiX - seg[0], seg[1] - lo, hiY - seg[1]};
        double t0 = 0.0;
        double t1 = 1.0;
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this edge survives only if it lies on the inside of it.
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                // A negative p enters the box and raises the start; a positive p leaves it and
                // lowers the end.
                if (p[i] < 0.0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        // When the entry comes after the exit, the segment misses the box.
        if (t0 > t1) {
            return false;
        }
        double x0 = seg[0];
        double y0 = seg[1];
        seg[0] = x0 + t0 * dx;
        seg[1] = y0 + t0 * dy;
        seg[2] = x0 + t1 * dx;
        seg[3] = y0 + t1 * dy;
        return true;
    }

    private static boolean dashOn(int[] dash, int step) {
        if (dash == null) {
            return true;
        }
        int period = 0;
        for (int run : dash) {
            period += run;
        }
        // Even-index runs are on and odd ones are off. With {6, 2, 1, 2} the period is 11, and
        // step 18 gives pos 7, which falls in the first off run.
        int pos = step % period;
        for (int i = 0; i < dash.length; i++) {
            if (pos < dash[i]) {
                return i % 2 == 0;
            }
            pos -= dash[i];
        }
        return false;
    }

    private void stamp(int x, int y, int thickness, int color) {
        if (thickness <= 1) {
            plot(x, y, color);
            return;
        }
        // -(t - 1) / 2 truncates towards zero: t = 3 spans -1..1 and t = 4 spans -1..2, so even
        // widths grow right and down.
        int from = -(thickness - 1) / 2;
        for (int dy = from; dy < from + thickness; dy++) {
            for (int dx = from; dx < from + thickness; dx++) {
                plot(x + dx, y + dy, color);
            }
        }
    }

    /**
     * Scan-converts closed polygons, sampling pixel centres, and hands every inside pixel to
     * the painter.
     */
    private void fillPolygons(double[] xs, double[] ys, int[] counts, boolean nonZero,
                              SpanPainter painter) {
        // Edges as (x0, y0, x1, y1), each polygon closed back to its first vertex.
        int total = 0;
        for (int c : counts) {
            total += Math.max(0, c);
        }
        // Each polygon gives at most as many edges as the vertices it uses, and those never exceed
        // xs.length, so this size is enough.
        double[] edges = new double[Math.min(total, xs.length) * 4];
        int ne = 0;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int start = 0;
        for (int c : counts) {
            // A count larger than the vertices left is cut short. A zero or negative count gives
            // no edges, so the modulo below never sees zero.
            int len = Math.min(c, xs.length - start);
            for (int i = 0; i < len; i++) {
                int a = start + i;
                int b = start + (i + 1) % len;
                // Horizontal edges are left out: the half-open test never lets them cross a
                // scanline, and keeping them would divide by zero in the crossing calculation.
                if (ys[a] == ys[b]) {
                    continue;
                }
                edges[ne * 4] = xs[a];
                edges[ne * 4 + 1] = ys[a];
                edges[ne * 4 + 2] = xs[b];
                edges[ne * 4 + 3] = ys[b];
                ne++;
                minY = Math.min(minY, Math.min(ys[a], ys[b]));
                maxY = Math.max(maxY, Math.max(ys[a], ys[b]));
            }
            start += Math.max(0, c);
            if (start >= xs.length) {
                break;
            }
        }
        if (ne == 0) {
            return;
        }
        // Only rows inside both the viewing window and the edges' vertical extent are scanned.
        int yFrom = Math.max(clipY0, (int) Math.floor(minY));
        int yTo = Math.min(clipY1, (int) Math.ceil(maxY));
        double[] cross = new double[ne];
        int[] dir = new int[ne];
        // Indexes are boxed so the crossings can be sorted by value with a comparator while dir
        // stays aligned by index. The arrays are reused for every scanline.
        Integer[] order = new Integer[ne];
        for (int y = yFrom; y <= yTo; y++) {
            // Scanlines sample pixel centres, so a row is covered only where its centre falls
            // inside.
            double yc = y + 0.5;
            int nc = 0;
            for (int e = 0; e < ne; e++) {
                double y0 = edges[e * 4 + 1];
                double y1 = edges[e * 4 + 3];
                // The half-open test counts a shared vertex for only one of its two edges, so a
                // scanline through a vertex gets no extra crossing that would flip inside and
                // outside.
                if ((yc >= y0 && yc < y1) || (yc >= y1 && yc < y0)) {
                    double x0 = edges[e * 4];
                    double x1 = edges[e * 4 + 2];
                    cross[nc] = x0 + (yc - y0) * (x1 - x0) / (y1 - y0);
                    // The direction is +1 for edges running down the canvas and -1 for edges
                    // running up. The non-zero rule sums these; even-odd just counts crossings.
                    dir[nc] = y1 > y0 ? 1 : -1;
                    order[nc] = nc;
                    nc++;
                }
            }
            // Fewer than two crossings cannot bound a span.
            if (nc < 2) {
                continue;
            }
            final double[] cx = cross;
            Arrays.sort(order, 0, nc, (p, q) -> Double.compare(cx[p], cx[q]));
            int winding = 0;
            for (int k = 0; k < nc - 1; k++) {
                int e = order[k];
                winding += nonZero ? dir[e] : 1;
                boolean inside = nonZero ? winding != 0 : (winding & 1) != 0;
                if (!inside) {
                    continue;
                }
                // A pixel is inside when its centre x + 0.5 lies in [left crossing, right
                // crossing). For crossings 2.3 and 5.5 this gives xa = ceil(1.8) = 2 and xb =
                // ceil(5.0) - 1 = 4, so pixels 2, 3 and 4. A pixel on an edge shared by two
                // abutting areas is painted by only one of them.
                int xa = Math.max(clipX0, (int) Math.ceil(cross[e] - 0.5));
                int xb = Math.min(clipX1, (int) Math.ceil(cross[order[k + 1]] - 0.5) - 1);
                for (int x = xa; x <= xb; x++) {
                    painter.paint(x, y);
                }
            }
        }
    }

    /** Whether a built-in GOCA pattern sets the pixel. */
    private static boolean patternBit(int pattern, int x, int y) {
        if (pattern >= 1 && pattern <= 8) {
            // Dense 1 covers 14 of every 16 pixels, dense 8 covers 2.
            int level = Math.round(16f * (9 - pattern) / 9f);
            return BAYER[y & 3][x & 3] < level;
        }
        // Line patterns repeat every 4 pixels. 11 and 12 follow x + y, and 13 and 14 follow x - y;
        // 12 and 14 are two pixels wide instead of one.
        switch (pattern) {
            case 9:
                return (x & 3) == 0;
            case 10:
                return (y & 3) == 0;
            case 11:
                return ((x + y) & 3) == 0;
            case 12:
                return ((x + y) & 3) < 2;
            case 13:
                return ((x - y) & 3) == 0;
            case 14:
                return ((x - y) & 3) < 2;
            case PATTERN_BLANK:
                return false;
            default:
                return true;
        }
    }

    /** Unpacks PackBits run-length data into at most {@code size} bytes. */
    private static byte[] unpackBits(byte[] in, int size) {
        byte[] out = new byte[size];
        int o = 0;
        int i = 0;
        while (i < in.length && o < size) {
            // PackBits header: 0 to 127 copies the next n + 1 bytes, -1 to -127 repeats the next
            // byte 1 - n times, and -128 is skipped. Input that ends early just stops.
            int n = in[i++];
            if (n >= 0) {
                for (int k = 0; k <= n && i < in.length && o < size; k++) {
                    out[o++] = in[i++];
                }
            } else if (n != -128 && i < in.length) {
                byte b = in[i++];
                for (int k = 0; k < 1 - n && o < size; k++) {
                    out[o++] = b;
                }
            }
        }
        return out;
    }

    private static int glyphStart(char c) {
        return c < VSS_INDEX.length ? VSS_INDEX[c] : -1;
    }
}
