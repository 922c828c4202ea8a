package haus.nightmare.lib3270j.graphics;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * GOCA (Graphics Object Content Architecture) order decoder.
 *
 * Parses GOCA order streams held in byte arrays and delegates
 * rendering to a {@link GraphicsPlane}.
 */
public class GocaDecoder {

    private static final Logger logger = Logger
            .getLogger(GocaDecoder.class.getName());

    private final GraphicsPlane plane;

    // Current drawing state
    private int curX = 0, curY = 0;           // Current graphics position
    // Graphics cursor state; the position is kept in GOCA coordinates.
    private boolean graphicsCursorActive = false;
    private int graphicCursorX = 0;
    private int graphicCursorY = 0;
    public static final int GDDM_CURSOR_OFFSET_Y = 0;
    private int curColor = GocaConstants.GOCA_COLORS[0]; // Current foreground color
    private int fgMix = 0;                           // Foreground mix mode
    private int bgMix = 0;                          // Background mix mode
    private int bgColor = GocaConstants.GOCA_COLORS[8]; // Background color
    private int lineType = 7;                        // Current line type
    private int lineWidth = 1;                        // Current line width
    private int markerType = 2;                       // Current marker symbol
    private int markerSize = 5;                       // Current marker size
    private int markerColor = GocaConstants.GOCA_COLORS[0]; // Marker color
    private int markerPrecision = 0;                  // Marker precision
    private int pattern = 16;                         // Current pattern
    private int patternSet = 0;                       // Current pattern set
    private int fillColor = GocaConstants.GOCA_COLORS[0]; // Fill color for next fill operation
    private int charDir = 1;                         // Character direction
    private double charAngle = 0.0;                  // Text angle in degrees (0 = horizontal)
    private double charShear = 0.0;                  // Character shear in degrees
    private double fractionalLineWidth = 1.0;        // Fractional line width
    private double charWidth = 9.0;                   // Char width in GOCA units; 0=default 9
    private double charHeight = 16.0;                  // Char height in GOCA units; 0=default 16
    private int charSet = 0;                         // Character set
    private int charPrecision = 1;                    // Char precision: 3=Stroke (vector)

    // Default arc parameters (P, Q, R, S).
    public static final int DEFAULT_ARC_P = 1;
    public static final int DEFAULT_ARC_Q = 1;
    public static final int DEFAULT_ARC_R = 0;
    public static final int DEFAULT_ARC_S = 0;

    private int arcParamP = DEFAULT_ARC_P;
    private int arcParamQ = DEFAULT_ARC_Q;
    private int arcParamR = DEFAULT_ARC_R;
    private int arcParamS = DEFAULT_ARC_S;

    // Segment characteristics flags
    private boolean segChained = false;   // bit7
    private boolean segDynamic = false;   // bit6
    private boolean segVisible = true;    // bit5: 0=visible, 1=invisible

    // Defaults set by P_SCUDEF and restored by resetAttributes().
    private int defColorIndex = 0;
    private int defFmix = 0;
    private int defLineType = 7;
    private int defLineWidth = 1;
    private int defPattern = 16;
    private int defPatternSet = 0;

    // Program symbol sets
    private ProgramSymbolManager programSymbolManager;

    // Area state
    private boolean inArea = false;
    private boolean areaDrawBoundary = true;
    private int areaFillRule = 0;  // 0=ALT(even-odd), 1=WND(non-zero)
    private boolean areaFill = true;
    private final List<Integer> areaPointsX = new ArrayList<>();
    private final List<Integer> areaPointsY = new ArrayList<>();
    private final List<Integer> areaPolygons = new ArrayList<>();
    private int currentPolyPts = 0;

    // Image state
    private boolean inImage = false;
    private int imgX = 0, imgY = 0;
    private int imgWidth = 0, imgHeight = 0;
    private int imgBitDepth = 1;       // Bit depth per pixel (1, 2, 4, 8)
    private int imgCompression = 0;    // Compression type
    private int imgMultiplier = 1;     // Image multiplier
    private final List<Byte> imgBuffer = new ArrayList<>();

    // Stored segment bodies, keyed by segment id
    private final Map<Integer, byte[]> segmentStore = new HashMap<>();
    private int callDepth = 0;

    /**
     * Pick-detection bounds for a single GOCA segment.
     *
     * <p>The bounds of every point drawn while the segment is current are
     * accumulated here, in GOCA coordinates.
     */
    public static class SegmentBounds {
        public final int segId;
        public int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        public int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        /** Application tag, or 0. */
        public int tag = 0;

        public SegmentBounds(int segId) { this.segId = segId; }

        /**
         * Expand bounds to include the GOCA-coord point.
         *
         * @param x GOCA x
         * @param y GOCA y
         */
        public void include(int x, int y) {
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }

        /** True if the GOCA-coord point lies within the bounds plus tolerance. */
        public boolean contains(int x, int y, int tolerance) {
            if (minX == Integer.MAX_VALUE) return false; // empty
            return x >= minX - tolerance && x <= maxX + tolerance
                    && y >= minY - tolerance && y <= maxY + tolerance;
        }
    }

    /** Bounds for all decoded segments, keyed by segId. */
    private final Map<Integer, SegmentBounds> segmentBoundsMap = new HashMap<>();
    /**
     * Drawn-order list of segments (newest last).  Re-appended on
     * each draw so {@link #findPickedSegment} can iterate
     * newest-to-oldest and return the topmost-drawn enclosing hit.
     */
    private final List<SegmentBounds> activeSegmentsInOrder = new ArrayList<>();
    /** segId of the segment currently being decoded (0 = canvas). */
    private int currentSegId = 0;

    /**
     * Create a GOCA decoder targeting the specified graphics plane.
     *
     * @param plane the graphics plane to render to
     */
    public GocaDecoder(GraphicsPlane plane) {
        this.plane = plane;
    }

    /**
     * Bind a {@link ProgramSymbolManager} to this decoder and its plane.
     */
    public void setProgramSymbolManager(ProgramSymbolManager manager) {
        this.programSymbolManager = manager;
        if (plane != null) {
            plane.setProgramSymbolManager(manager);
        }
    }

    /**
     * The graphics plane that this decoder renders into.
     *
     * @return graphics plane
     */
    public GraphicsPlane getGraphicsPlane() {
        return plane;
    }

    /**
     * Current GOCA x position.
     *
     * @return x position in GOCA coordinates
     */
    public int getCurX() {
        return curX;
    }

    /**
     * Current GOCA y position.
     *
     * @return y position in GOCA coordinates
     */
    public int getCurY() {
        return curY;
    }

    /** Current character set identifier. */
    public int getCharSet() {
        return charSet;
    }

    /** Whether the graphics cursor is currently active. */
    public synchronized boolean isGraphicsCursorActive() {
        return graphicsCursorActive;
    }

    /**
     * Mark the graphics cursor active or inactive.
     */
    public synchronized void setGraphicsCursorActive(boolean active) {
        this.graphicsCursorActive = active;
    }

    public synchronized int getGraphicCursorX() { return graphicCursorX; }
    public synchronized int getGraphicCursorY() { return graphicCursorY; }

    /**
     * Update the graphics cursor position in GOCA coordinates and
     * forward it to the plane.
     */
    public synchronized void setGraphicCursorPosition(int x, int y) {
        this.graphicCursorX = x;
        this.graphicCursorY = y;
        if (plane != null) {
            plane.setGraphicCursorPosition(x, y);
        }
    }

    /**
     * Set the graphics cursor position from a canvas pixel coordinate.
     */
    public synchronized void setGraphicCursorFromPixel(int canvasX, int canvasY) {
        if (plane != null) {
            graphicCursorX = plane.unmapX(canvasX);
            graphicCursorY = plane.unmapY(canvasY);
        }
    }

    /**
     * Find the topmost-drawn segment whose GOCA-coord bounds enclose the
     * given GOCA point (within a tolerance of 25 units).  Returns 0 if no
     * segment is hit (canvas).
     *
     * <p>Walks {@link #activeSegmentsInOrder} in reverse so the
     * latest draw matching the point wins.  Each hit is logged.
     */
    public synchronized int findPickedSegment(int gocaX, int gocaY) {
        // Newest-last list; walk in reverse so the latest matching paint wins.
        for (int i = activeSegmentsInOrder.size() - 1; i >= 0; i--) {
            SegmentBounds sb = activeSegmentsInOrder.get(i);
            if (sb.contains(gocaX, gocaY, 25)) {
                logger.info(String.format("findPickedSegment: goca=(%d, %d) HIT segId=%d bounds=[%d..%d, %d..%d] tag=%d",
                        gocaX, gocaY, sb.segId, sb.minX, sb.maxX, sb.minY, sb.maxY, sb.tag));
                return sb.segId;
            }
        }
        // Fallback: scan segmentBoundsMap in any order.
        for (SegmentBounds sb : segmentBoundsMap.values()) {
            if (sb.contains(gocaX, gocaY, 25)) {
                logger.info(String.format("findPickedSegment (fallback): goca=(%d, %d) HIT segId=%d bounds=[%d..%d, %d..%d] tag=%d",
                        gocaX, gocaY, sb.segId, sb.minX, sb.maxX, sb.minY, sb.maxY, sb.tag));
                return sb.segId;
            }
        }
        logger.info(String.format("findPickedSegment: goca=(%d, %d) NO HIT (defaulting to 0/canvas)", gocaX, gocaY));
        return 0;
    }

    /**
     * The tag value associated with the given segment, or 0 if
     * the segment isn't tracked.
     */
    public synchronized int getSegmentTag(int segId) {
        SegmentBounds sb = segmentBoundsMap.get(segId);
        return sb != null ? sb.tag : 0;
    }

    /** Currently-active segment ID (0 = canvas). */
    public synchronized int getCurrentSegId() { return currentSegId; }

    /**
     * Track a GOCA point against the currently active segment's
     * bounds.  No-op when currentSegId==0 (canvas).
     */
    private void trackPoint(int gocaX, int gocaY) {
        if (currentSegId == 0) return;
        SegmentBounds sb = segmentBoundsMap.get(currentSegId);
        if (sb != null) sb.include(gocaX, gocaY);
    }

    /**
     * Get the current character text angle in degrees.
     *
     * @return text angle (0 = horizontal)
     */
    public double getCharAngle() {
        return charAngle;
    }

    /**
     * Set the text angle in degrees.
     */
    public synchronized void setCharAngle(double angle) {
        this.charAngle = angle;
    }

    /** Current character shear angle in degrees. */
    public double getCharShear() {
        return charShear;
    }

    /**
     * Set the character shear angle in degrees.
     */
    public synchronized void setCharShear(double shear) {
        this.charShear = shear;
    }

    /**
     * Current fractional line width.
     */
    public double getFractionalLineWidth() {
        return fractionalLineWidth;
    }

    /**
     * Set the fractional line width (at least 0.1) and forward it to the
     * GraphicsPlane.
     */
    public synchronized void setFractionalLineWidth(double width) {
        this.fractionalLineWidth = Math.max(0.1, width);
        if (plane != null) plane.setFractionalLineWidth(this.fractionalLineWidth);
    }

    /**
     * Is the current segment "chained"?  Set by segment characteristics
     * flag bit7 (0x80).
     */
    public boolean isSegChained() {
        return segChained;
    }

    /**
     * Is the current segment "dynamic"?  Set by segment characteristics
     * flag bit6 (0x40).
     */
    public boolean isSegDynamic() {
        return segDynamic;
    }

    /**
     * Is the segment visible?  bit5 = 0 means visible (default),
     * bit5 = 1 means invisible.
     */
    public boolean isSegVisible() {
        return segVisible;
    }

    /**
     * Process a Viewing Window (big endian).
     *
     * @param params 8-byte viewing window: Xmin, Ymin, Xmax, Ymax (2 bytes each)
     */
    public synchronized void processViewingWindow(byte[] params) {
        if (params == null || params.length < 8) {
            return;
        }
        int xmin = readCoord(params, 0);
        int ymin = readCoord(params, 2);
        int xmax = readCoord(params, 4);
        int ymax = readCoord(params, 6);
        logger.info(String.format("GOCA processViewingWindow: [%d..%d, %d..%d]", xmin, xmax, ymin, ymax));
        if (plane != null) {
            plane.setViewingWindow(xmin, ymin, xmax, ymax);
        }
    }

    /**
     * Process segment characteristics flags.
     *
     * @param params segment characteristics params (at least 1 byte)
     */
    public synchronized void processSegmentCharacteristics(byte[] params) {
        if (params == null || params.length < 1) {
            return;
        }
        int b0 = params[0] & 0xFF;
        segChained = (b0 & 0x80) != 0;
        segDynamic = (b0 & 0x40) != 0;
        // bit5: 0=visible (default), 1=invisible
        segVisible = (b0 & 0x20) == 0;
        logger.info(String.format("GOCA processSegmentCharacteristics: flags=0x%02x (chained=%b, dynamic=%b, "
                + "visible=%b)", b0, segChained, segDynamic, segVisible));
    }

    /**
     * Current foreground mix mode.
     *
     * @return mix mode
     */
    public synchronized int getFgMix() {
        return fgMix;
    }

    /**
     * Process a Fractional Line Width order. params: whole part in
     * byte 0, optional fraction in byte 1 (value = whole + frac/256).
     * A width of 0 becomes 1.0.
     *
     * @param params width bytes (whole, frac)
     */
    public synchronized void processFractionalLineWidth(byte[] params) {
        if (params == null || params.length < 1) {
            return;
        }
        double w = (double) (params[0] & 0xFF);
        if (params.length > 1) {
            w += (params[1] & 0xFF) / 256.0;
        }
        if (w <= 0.0) {
            w = 1.0;
        }
        this.fractionalLineWidth = w;
        if (plane != null) {
            plane.setFractionalLineWidth(w);
        }
        logger.info(String.format("GOCA processFractionalLineWidth: flw=%s", w));
    }

    /**
     * Reset the decoder to defaults, including stored segments and the
     * graphics cursor.
     */
    public synchronized void resetDefaults() {
        curX = 0;
        curY = 0;
        graphicsCursorActive = false;
        graphicCursorX = 0;
        graphicCursorY = 0;
        segmentStore.clear();
        segmentBoundsMap.clear();
        activeSegmentsInOrder.clear();
        currentSegId = 0;
        defColorIndex = 0;
        defFmix = 0;
        defLineType = 7;
        defLineWidth = 1;
        defPattern = 16;
        defPatternSet = 0;
        resetAttributes();
    }

    /**
     * Reset the drawing attributes to the current defaults and abandon
     * any open area or image.
     */
    public synchronized void resetAttributes() {
        // Restore attribute values from the defaults set by P_SCUDEF.
        curColor = getColor(defColorIndex);
        fgMix = defFmix;
        if (plane != null) plane.setMixMode(defFmix);
        bgMix = 0;
        bgColor = GocaConstants.GOCA_COLORS[8];
        lineType = defLineType;
        lineWidth = defLineWidth;
        fractionalLineWidth = 1.0;
        if (plane != null) plane.setFractionalLineWidth(1.0);
        markerType = 2;
        markerSize = 5;
        markerColor = curColor;
        markerPrecision = 0;
        pattern = defPattern;
        patternSet = defPatternSet;
        fillColor = curColor;
        charDir = 1;
        charAngle = 0.0;
        charShear = 0.0;
        charWidth = 9.0;
        charHeight = 16.0;
        charSet = 0;
        charPrecision = 1;
        // End any active area
        inArea = false;
        areaDrawBoundary = true;
        areaFillRule = 0;
        areaFill = true;
        areaPointsX.clear();
        areaPointsY.clear();
        areaPolygons.clear();
        currentPolyPts = 0;
        // End any active image
        inImage = false;
        imgBitDepth = 1;
        imgCompression = 0;
        imgMultiplier = 1;
        imgBuffer.clear();
        // Reset arc parameters
        arcParamP = DEFAULT_ARC_P;
        arcParamQ = DEFAULT_ARC_Q;
        arcParamR = DEFAULT_ARC_R;
        arcParamS = DEFAULT_ARC_S;
        if (plane != null && plane.getTransform() != null) {
            plane.getTransform().setAspectRatio(arcParamP, arcParamQ,
                    arcParamR, arcParamS);
        }
    }

    /** Buffer for partial orders spanning chunk boundaries */
    private byte[] partialOrderBuffer = new byte[0];

    /**
     * Get the length of a GOCA order, including its opcode byte.
     *
     * A few opcodes have a fixed or special length; all others use the
     * form {@code opcode, len, params[len]}.
     *
     * @param data full buffer
     * @param offset position of the opcode byte
     * @param end end of valid data (exclusive)
     * @return total byte length of the order (opcode + length + body),
     *         or -1 if the buffer doesn't have enough bytes to know yet.
     */
    int getOrderLength(byte[] data, int offset, int end) {
        int op = data[offset] & 0xFF;
        // Single-byte opcodes (no length byte)
        if (op == 0x00 || op == 0xFF || op == 0x00 || op == 0x01) {
            return 1;
        }
        // One byte, or two when followed by a zero byte
        if (op == 0x3E || op == 0x71 || op == 0x60 || op == 0x7E || op == 0x3F) {
            return (offset + 1 < end && data[offset + 1] == 0) ? 2 : 1;
        }
        if (op == 0x93) {
            if (offset + 1 < end) {
                int identLen = data[offset + 1] & 0xFF;
                return 2 + identLen;
            }
            return 1;
        }
        if (offset + 1 >= end) {
            return -1; // need more data
        }
        if (op == 0x11) {
            // Fractional Line Width: 3 bytes, or 2 when the buffer ends after the whole part
            return (offset + 2 == end) ? 2 : 3;
        }
        // Orders below 0x20 have a fixed 2-byte form.
        if (op < 0x20) {
            return 2;
        }
        if (op == 0x38 && data[offset + 1] == 0x01 && offset + 2 < end) {
            return 3;
        }
        // Fixed 2-byte attribute orders
        if (op == 0x28 || op == 0x29 || op == 0x38 || op == 0x3A || op == 0x39
                || op == 0x3B || op == 0x3C || op == 0x68) {
            return 2;
        }
        if (op == 0x2A) {
            return (data[offset + 1] == 0x04 && offset + 5 < end) ? 6 : 5;
        }
        return (data[offset + 1] & 0xFF) + 2; // opcode + len + body
    }

    /**
     * Decode a GOCA order stream.
     *
     * Handles orders that span chunk boundaries by buffering partial orders.
     *
     * @param data the GOCA order stream
     * @param start offset of the first GOCA order byte
     * @param length number of GOCA bytes
     */
    public synchronized void decodeGoca(byte[] data, int start, int length) {
        decodeStream(data, start, length);
    }

    /**
     * Decode a GOCA order stream held in a char array (low byte of
     * each char).
     */
    public synchronized void decodeGoca(char[] data, int start, int length) {
        if (data == null || length <= 0 || start < 0 || start + length > data.length) return;
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) buf[i] = (byte) (data[start + i] & 0xFF);
        decodeGoca(buf, 0, length);
    }

    /**
     * Decode a segment's order bytes as a stream.
     */
    public synchronized void processSegment(byte[] data, int start, int length) {
        decodeStream(data, start, length);
    }

    /**
     * Decode a segment from a char array.
     *
     * @param data char array containing segment data
     * @param offsets array containing {start, end} offsets
     */
    public synchronized void processSegment(char[] data, int[] offsets) {
        if (data == null || offsets == null || offsets.length < 2) {
            return;
        }
        int start = offsets[0];
        int end = offsets[1];
        int length = end - start;
        decodeGoca(data, start, length);
    }

    /**
     * Replay a stored segment by id, tracking its bounds while it is
     * current.  Logs a warning if the segment was never stored.
     */
    public synchronized void procedureSegment(int segId) {
        if (segId == 0) return;
        byte[] data = segmentStore.get(segId);
        if (data == null) {
            logger.warning("procedureSegment: Segment not found in store: " + segId);
            return;
        }
        int parentSegId = currentSegId;
        currentSegId = segId;
        SegmentBounds sb = segmentBoundsMap.computeIfAbsent(segId, SegmentBounds::new);
        activeSegmentsInOrder.remove(sb);
        // Re-append so the latest draw is last
        activeSegmentsInOrder.add(sb);
        callDepth++;
        decodeStreamDirect(data, 0, data.length);
        callDepth--;
        currentSegId = parentSegId;
    }

    /**
     * Decode inline segment data as a stream.
     */
    public synchronized void procedureSegment(byte[] data, int start, int length) {
        decodeStream(data, start, length);
    }

    /**
     * Decode an order stream, prepending any partial order buffered
     * from the previous chunk.
     */
    public synchronized void decodeStream(byte[] data, int start, int length) {
        if (data == null || length <= 0 || start < 0 || start + length > data.length) {
            return;
        }

        // Merge buffered partial order from previous chunk
        byte[] source;
        int pos;
        int end;
        if (partialOrderBuffer.length > 0) {
            source = new byte[partialOrderBuffer.length + length];
            System.arraycopy(partialOrderBuffer, 0, source, 0,
                    partialOrderBuffer.length);
            System.arraycopy(data, start, source, partialOrderBuffer.length, length);
            pos = 0;
            end = source.length;
            partialOrderBuffer = new byte[0]; // Clear buffer
        } else {
            source = data;
            pos = start;
            end = start + length;
        }

        decodeStreamDirect(source, pos, end - pos);
    }

    /**
     * Core order dispatch loop operating directly on a byte array.
     */
    private void decodeStreamDirect(byte[] data, int pos, int length) {
        int end = pos + length;

        while (pos < end) {
            int op = data[pos] & 0xFF;

            // Check if we have a complete order
            int orderLen = getOrderLength(data, pos, end);
            if (orderLen == -1 || pos + orderLen > end) {
                // Partial order — buffer remaining bytes for next chunk
                partialOrderBuffer = new byte[end - pos];
                System.arraycopy(data, pos, partialOrderBuffer, 0, end - pos);
                break;
            }

            // LEN byte for the generic format
            int len = orderLen >= 2 ? (data[pos + 1] & 0xFF) : 0;

            switch (op) {
                case 0x00:
                case 0xFF:
                    pos += 1;
                    continue;

                case 0x01:
                    pos += orderLen;
                    continue;

                case 0x04:
                case 0x05:
                case 0x06:
                case 0x12:
                    // Silently skipped
                    pos += orderLen;
                    continue;

                case 0x07: // Set Marker Color
                    markerColor = getColor(data[pos + 1] & 0xFF);
                    pos += orderLen;
                    continue;

                case 0x08: // Set Pattern Set
                    patternSet = data[pos + 1] & 0xFF;
                    logger.info("GOCA GSPS: patternSet=" + patternSet);
                    pos += orderLen;
                    continue;

                case 0x0A: // Set Color
                    curColor = getColor(data[pos + 1] & 0xFF);
                    if (!inArea) {
                        fillColor = curColor;
                    }
                    pos += orderLen;
                    continue;

                case 0x0C: // Set Foreground Mix
                    fgMix = data[pos + 1] & 0xFF;
                    if (plane != null) {
                        plane.setMixMode(fgMix);
                    }
                    logger.info("GOCA GSMX: fgMix="
                            + fgMix);
                    pos += orderLen;
                    continue;

                case 0x0D: // Set Background Mix
                    bgMix = data[pos + 1] & 0xFF;
                    logger.info("GOCA GSBMX: bgMix="
                            + bgMix);
                    pos += orderLen;
                    continue;

                case 0x11: // Fractional Line Width
                    if (orderLen >= 2 && pos + 1 < end) {
                        byte[] flwParams = new byte[orderLen - 1];
                        System.arraycopy(data, pos + 1, flwParams, 0, flwParams.length);
                        processFractionalLineWidth(flwParams);
                    }
                    pos += orderLen;
                    continue;

                case 0x18: // Set Line Type
                    lineType = data[pos + 1] & 0xFF;
                    pos += orderLen;
                    continue;

                case 0x19: // Set Line Width
                    lineWidth = data[pos + 1] & 0xFF;
                    if (lineWidth == 0) {
                        lineWidth = defLineWidth; // 0 = use default width
                    }
                    if (plane != null) {
                        plane.setLineWidth(lineWidth);
                    }
                    pos += orderLen;
                    continue;

                case 0x1B: // Set Marker Size
                    markerSize = data[pos + 1] & 0xFF;
                    pos += orderLen;
                    continue;

                case 0x21: { // Set Current Position
                    if (len >= 4 && pos + 5 < end) {
                        curX = readCoord(data, pos + 2);
                        curY = readCoord(data, pos + 4);
                    }
                    pos += orderLen;
                    continue;
                }

                case 0x22: // Set Arc Parameters
                {
                    if (pos + 9 < end) {
                        arcParamP = readCoord(data, pos + 2);
                        arcParamQ = readCoord(data, pos + 4);
                        arcParamR = readCoord(data, pos + 6);
                        arcParamS = readCoord(data, pos + 8);
                    } else {
                        // Short form — arc parameters revert to default.
                        arcParamP = DEFAULT_ARC_P;
                        arcParamQ = DEFAULT_ARC_Q;
                        arcParamR = DEFAULT_ARC_R;
                        arcParamS = DEFAULT_ARC_S;
                    }
                    if (plane != null && plane.getTransform() != null) {
                        plane.getTransform().setAspectRatio(arcParamP, arcParamQ,
                                arcParamR, arcParamS);
                    }
                    logger.info(String.format(
                            "GOCA GSAP: P=%d Q=%d R=%d S=%d (ScaleX=%.2f ScaleY=%.2f)",
                            arcParamP, arcParamQ, arcParamR, arcParamS,
                            arcParamQ != 0 ? (double) arcParamP / arcParamQ : 1.0,
                            arcParamS != 0 ? (double) arcParamR / arcParamS : 1.0));
                    pos += orderLen;
                    continue;
                }

                case 0x23: // Viewing window
                case 0x27:
                {
                    // Params: 8 bytes (Xmin,Ymin,Xmax,Ymax as 2-byte each)
                    if (len >= 8 && pos + 9 < end) {
                        byte[] wParams = new byte[8];
                        System.arraycopy(data, pos + 2, wParams, 0, 8);
                        processViewingWindow(wParams);
                    } else if (len == 0 && plane != null) {
                        // Empty form — clear the viewing window.
                        plane.clearViewingWindow();
                    }
                    pos += orderLen;
                    continue;
                }

                case 0x26: // Set Color (extended form)
                    if (len >= 2 && pos + 3 < end) {
                        curColor = getColor(data[pos + 3] & 0xFF);
                        if (!inArea) {
                            fillColor = curColor;
                        }
                    }
                    pos += orderLen;
                    continue;

                case 0x28: // Set Pattern (GSPT)
                    {
                        pattern = (orderLen == 3)
                                ? (data[pos + 2] & 0xFF)
                                : (data[pos + 1] & 0xFF);
                        logger.info("GOCA GSPT: pattern="
                                + pattern);
                        pos += orderLen;
                        continue;
                    }

                case 0x29: // Set Marker Symbol
                    markerType = (orderLen == 3)
                            ? (data[pos + 2] & 0xFF)
                            : (data[pos + 1] & 0xFF);
                    pos += orderLen;
                    continue;

                case 0x2A: // Call Segment
                {
                    if (callDepth < 16) {
                        int targetSegId;
                        if (orderLen == 6 && pos + 5 < end) {
                            targetSegId = ((data[pos + 2] & 0xFF) << 24)
                                    | ((data[pos + 3] & 0xFF) << 16)
                                    | ((data[pos + 4] & 0xFF) << 8)
                                    | (data[pos + 5] & 0xFF);
                        } else if (pos + 4 < end) {
                            targetSegId = ((data[pos + 1] & 0xFF) << 24)
                                    | ((data[pos + 2] & 0xFF) << 16)
                                    | ((data[pos + 3] & 0xFF) << 8)
                                    | (data[pos + 4] & 0xFF);
                        } else {
                            targetSegId = -1;
                        }
                        logger.info(String.format(
                                "GOCA GCALL: targetSegId=%d callDepth=%d",
                                targetSegId, callDepth));
                        if (targetSegId != -1) {
                            byte[] segData = segmentStore.get(targetSegId);
                            if (segData != null) {
                                int parentSegId = currentSegId;
                                currentSegId = targetSegId;
                                SegmentBounds callBounds =
                                        segmentBoundsMap.computeIfAbsent(
                                                targetSegId, SegmentBounds::new);
                                activeSegmentsInOrder.remove(callBounds);
                                activeSegmentsInOrder.add(callBounds);
                                callDepth++;
                                decodeStreamDirect(segData, 0, segData.length);
                                callDepth--;
                                currentSegId = parentSegId;
                            } else {
                                logger.warning(
                                        "GOCA GCALL: target segment not found in store: "
                                        + targetSegId);
                            }
                        }
                    }
                    pos += orderLen;
                    continue;
                }

                case 0x33: // Set Char Box Size
                    if (len >= 8 && pos + 9 < end) {
                        int wi = readCoord(data, pos + 2);
                        int hi = readCoord(data, pos + 4);
                        int wf = ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
                        int hf = ((data[pos + 8] & 0xFF) << 8) | (data[pos + 9] & 0xFF);
                        charWidth = wi + (wf / 65536.0);
                        charHeight = hi + (hf / 65536.0);
                    } else if (len >= 4 && pos + 5 < end) {
                        charWidth = readCoord(data, pos + 2);
                        charHeight = readCoord(data, pos + 4);
                    }
                    pos += orderLen;
                    continue;

                case 0x34: // Set Character Angle
                    if (len >= 4 && pos + 5 < end) {
                        int ax = readCoord(data, pos + 2);
                        int ay = readCoord(data, pos + 4);
                        if (ax != 0 || ay != 0) {
                            charAngle = Math.toDegrees(Math.atan2(ay, ax));
                        }
                    }
                    pos += orderLen;
                    continue;

                case 0x35: // Set Character Shear
                    if (len >= 4 && pos + 5 < end) {
                        int sx = readCoord(data, pos + 2);
                        int sy = readCoord(data, pos + 4);
                        if (sx != 0 || sy != 0) {
                            charShear = Math.toDegrees(Math.atan2(sx, sy));
                        }
                    } else if (len >= 2 && pos + 3 < end) {
                        charShear = (data[pos + 2] + (len >= 2 ? data[pos + 3] & 0xFF : 0) / 256.0) * 45.0;
                    }
                    pos += orderLen;
                    continue;

                case 0x38: // Set Character Set
                    {
                        int charSetId = (orderLen == 3)
                                ? (data[pos + 2] & 0xFF)
                                : (data[pos + 1] & 0xFF);
                        // 0xF0 selects the default set
                        charSet = (charSetId == 0xF0) ? 0 : charSetId;
                        pos += orderLen;
                        continue;
                    }

                case 0x39: // Char Precision
                    charPrecision = (orderLen == 3)
                            ? (data[pos + 2] & 0xFF)
                            : (data[pos + 1] & 0xFF);
                    if (charPrecision == 0) charPrecision = 1;
                    pos += orderLen;
                    continue;

                case 0x3A: // Set Character Direction
                    charDir = (orderLen == 3)
                            ? (data[pos + 2] & 0xFF)
                            : (data[pos + 1] & 0xFF);
                    pos += orderLen;
                    continue;

                case 0x3B: // Set Marker Precision
                    markerPrecision = (orderLen == 3)
                            ? (data[pos + 2] & 0xFF)
                            : (data[pos + 1] & 0xFF);
                    pos += orderLen;
                    continue;

                case 0x3C:
                case 0x3F:
                    pos += orderLen;
                    continue;

                case 0x3E:
                    pos += orderLen;
                    continue;

                case 0x60: // End Area
                    endArea();
                    pos += orderLen;
                    continue;

                case 0x68: // Begin Area
                {
                    // Flag bits: 0x40 = draw boundary, 0x20 = fill rule
                    // (0=ALT/Even-Odd, 1=WND/Non-Zero).
                    int baFlags = data[pos + 1] & 0xFF;
                    boolean drawBound = (baFlags & 0x40) != 0;
                    int fillRule = (baFlags & 0x20) != 0 ? 1 : 0;
                    logger.info(String.format("GOCA GBAR: flags=0x%02x drawBoundary=%b fillRule=%d",
                            baFlags, drawBound, fillRule));
                    beginArea(drawBound, fillRule);
                    pos += orderLen;
                    continue;
                }

                case 0x70: // Begin Segment
                    {
                        int segId = 0;
                        int rfb0 = 0;
                        int rfb1 = 0;
                        if (pos + 5 < end) {
                            segId = ((data[pos + 2] & 0xFF) << 24) |
                                    ((data[pos + 3] & 0xFF) << 16) |
                                    ((data[pos + 4] & 0xFF) << 8) |
                                    (data[pos + 5] & 0xFF);
                            currentSegId = segId;
                            SegmentBounds segBounds = segmentBoundsMap.computeIfAbsent(
                                    segId, SegmentBounds::new);
                            activeSegmentsInOrder.remove(segBounds);
                            activeSegmentsInOrder.add(segBounds);
                            // Store the segment body from BEGSEGM through ENDSEGM
                            // for later replay. Skipped for nested calls
                            // (callDepth > 0).
                            if (segId != 0 && callDepth == 0) {
                                int segStart = pos;
                                int segEnd = segStart + orderLen;
                                while (segEnd < end) {
                                    int nextOp = data[segEnd] & 0xFF;
                                    int nextLen = getOrderLength(data, segEnd, end);
                                    if (nextLen <= 0) break;
                                    if (nextOp == 0x71) {
                                        segEnd += nextLen;
                                        break;
                                    }
                                    segEnd += nextLen;
                                }
                                int segLen = segEnd - segStart;
                                if (segLen > 0 && segStart + segLen <= end) {
                                    byte[] segBody = new byte[segLen];
                                    System.arraycopy(data, segStart, segBody, 0, segLen);
                                    segmentStore.put(segId, segBody);
                                }
                            }
                        }

                        if (pos + 6 < end) rfb0 = data[pos + 6] & 0xFF;
                        if (pos + 7 < end) rfb1 = data[pos + 7] & 0xFF;
                        logger.info(String.format(
                                "GOCA BEGSEGM: segId=%d flag0=0x%02x flag1=0x%02x callDepth=%d",
                                segId, rfb0, rfb1, callDepth));
                        // Attributes are reset unless one of bits 0x06 is set.
                        if (pos + 7 < end && (rfb1 & 0x06) == 0) {
                            resetAttributes();
                        }
                    }
                    pos += orderLen;
                    continue;

                case 0x71: // End Segment
                    logger.info(String.format("GOCA ENDSEGM: segId=%d", currentSegId));
                    if (currentSegId != 0) {
                        SegmentBounds sb = segmentBoundsMap.get(currentSegId);
                        if (sb != null) {
                            logger.info(String.format(
                                    "GocaDecoder: ENDSEGM segId=%d bounds=[%d..%d, %d..%d] tag=%d",
                                    sb.segId, sb.minX, sb.maxX, sb.minY, sb.maxY, sb.tag));
                        }
                    }
                    currentSegId = 0;
                    pos += orderLen;
                    continue;

                // ---- Orders at current position ----
                case 0x81: // Line
                    if (len >= 4) processLine(data, pos + 2, len, true);
                    pos += orderLen;
                    continue;

                case 0x82: // Marker
                    if (len >= 4) processMarker(data, pos + 2, len, true);
                    pos += orderLen;
                    continue;

                case 0x83: // Text
                    if (len >= 0) processText(data, pos + 2, len, true);
                    pos += orderLen;
                    continue;

                case 0x85: // Fillet
                    if (len >= 4) processFillet(data, pos + 2, len, true);
                    pos += orderLen;
                    continue;

                case 0x86: // Arc
                    if (len >= 0) processArc(data, pos + 2, len, true, false);
                    pos += orderLen;
                    continue;

                case 0x87: // Full Arc
                    if (len >= 0) processArc(data, pos + 2, len, true, true);
                    pos += orderLen;
                    continue;

                case 0x91: // Begin Image at current position
                {
                    if (inImage) {
                        endImage();
                    }
                    int width = 0, height = 0;
                    int imgBD = 1;
                    int imgComp = 0;
                    int imgMulti = 1;
                    if (len >= 6 && pos + 2 + len <= end) {
                        // With multiplier: Mul, W, H, [BD, [Comp]]
                        imgMulti = readCoord(data, pos + 2);
                        if (imgMulti <= 0) imgMulti = 1;
                        width = readCoord(data, pos + 4);
                        height = readCoord(data, pos + 6);
                        if (len >= 7) {
                            int bd = data[pos + 8] & 0xFF;
                            if (bd == 2) imgBD = 2;
                            else if (bd == 4) imgBD = 4;
                            else if (bd == 8) imgBD = 8;
                        }
                        if (len >= 8) {
                            imgComp = data[pos + 9] & 0xFF;
                        }
                    } else if (len >= 4 && pos + 2 + len <= end) {
                        // Simple: W, H, [BD, [Comp]]
                        width = readCoord(data, pos + 2);
                        height = readCoord(data, pos + 4);
                        if (len >= 5) {
                            int bd = data[pos + 6] & 0xFF;
                            if (bd == 2) imgBD = 2;
                            else if (bd == 4) imgBD = 4;
                            else if (bd == 8) imgBD = 8;
                        }
                        if (len >= 6) {
                            imgComp = data[pos + 7] & 0xFF;
                        }
                    }
                    beginImage(curX, curY, width, height, imgBD, imgComp, imgMulti);
                    pos += orderLen;
                    continue;
                }

                case 0x92: // Image Data
                    if (inImage) {
                        for (int i = 0; i < len; i++) {
                            imgBuffer.add(data[pos + 2 + i]);
                        }
                    }
                    pos += orderLen;
                    continue;

                case 0x93: // End Image
                    endImage();
                    pos += orderLen;
                    continue;

                case 0xA1: // Relative Line at current position
                    if (len >= 2) processRelativeLine(data, pos + 2, len, true);
                    pos += orderLen;
                    continue;

                // ---- Orders with explicit start position ----
                case 0xC1: // Line
                    if (len >= 4) processLine(data, pos + 2, len, false);
                    pos += orderLen;
                    continue;

                case 0xC2: // Marker
                    if (len >= 4) processMarker(data, pos + 2, len, false);
                    pos += orderLen;
                    continue;

                case 0xC3: // Text
                    if (len >= 4) processText(data, pos + 2, len, false);
                    pos += orderLen;
                    continue;

                case 0xC5: // Fillet
                    if (len >= 4) processFillet(data, pos + 2, len, false);
                    pos += orderLen;
                    continue;

                case 0xC6: // Arc
                    if (len >= 4) processArc(data, pos + 2, len, false, false);
                    pos += orderLen;
                    continue;

                case 0xC7: // Full Arc
                    if (len >= 4) processArc(data, pos + 2, len, false, true);
                    pos += orderLen;
                    continue;

                case 0xD1: { // Begin Image at explicit position
                    if (inImage) {
                        endImage();
                    }
                    if (len >= 8 && pos + 2 + len <= end) {
                        int imgPosX = readCoord(data, pos + 2);
                        int imgPosY = readCoord(data, pos + 4);
                        int imgBD = 1;
                        int imgComp = 0;
                        int imgMulti = 1;
                        int width;
                        int height;
                        if (len >= 10) {
                            // With multiplier: X, Y, Mul, W, H, [BD, [Comp]]
                            imgMulti = readCoord(data, pos + 6);
                            if (imgMulti <= 0) imgMulti = 1;
                            width = readCoord(data, pos + 8);
                            height = readCoord(data, pos + 10);
                            if (len >= 11) {
                                int bd = data[pos + 12] & 0xFF;
                                if (bd == 2) imgBD = 2;
                                else if (bd == 4) imgBD = 4;
                                else if (bd == 8) imgBD = 8;
                            }
                            if (len >= 12) {
                                imgComp = data[pos + 13] & 0xFF;
                            }
                        } else {
                            // Simple: X, Y, W, H, [BD, [Comp]]
                            width = readCoord(data, pos + 6);
                            height = readCoord(data, pos + 8);
                            if (len >= 9) {
                                int bd = data[pos + 10] & 0xFF;
                                if (bd == 2) imgBD = 2;
                                else if (bd == 4) imgBD = 4;
                                else if (bd == 8) imgBD = 8;
                            }
                            if (len >= 10) {
                                imgComp = data[pos + 11] & 0xFF;
                            }
                        }
                        beginImage(imgPosX, imgPosY, width, height, imgBD, imgComp, imgMulti);
                    }
                    pos += orderLen;
                    continue;
                }

                case 0xE1: // Relative Line
                    if (len >= 4) processRelativeLine(data, pos + 2, len, false);
                    pos += orderLen;
                    continue;

                default:
                    // Unknown orders are skipped by their length.
                    pos += orderLen;
                    continue;
            }
        }
    }

    /**
     * Process procedure orders (cursor attach/detach, erase, current
     * defaults, cursor position).
     */
    public synchronized void processProcedureOrders(byte[] data, int start, int length) {
        if (data == null || length <= 0 || start < 0 || start + length > data.length) {
            return;
        }
        int pos = start;
        int end = start + length;
        while (pos < end) {
            switch (data[pos] & 0xFF) {
                case 0x00:
                    pos += (pos + 1 < end && data[pos + 1] == 0) ? 2 : 1;
                    continue;
                case 0x01:
                    if (pos + 1 < end) {
                        pos += 2 + (data[pos + 1] & 0xFF);
                        continue;
                    }
                    pos++;
                    continue;
                case 0x08: // Attach graphics cursor
                    attachGraphicCursor(curX, curY);
                    if (plane != null) {
                        plane.setHodCursorShape(1);
                    }
                    pos += 2;
                    continue;
                case 0x09: // Detach graphics cursor
                    detachGraphicCursor();
                    if (plane != null) {
                        plane.setHodCursorShape(2);
                    }
                    pos += 2;
                    continue;
                case 0x0A: // Erase
                    plane.clear();
                    resetAttributes();
                    curX = 0;
                    curY = 0;
                    activeSegmentsInOrder.clear();
                    segmentBoundsMap.clear();
                    segmentStore.clear();
                    logger.info("GOCA P_ERASE: erased graphics presentation space and cleared segment stores");
                    pos += 2;
                    continue;
                case 0x0F:
                    pos += 2;
                    continue;
                case 0x21: // Set current defaults
                    if (pos + 1 < end) {
                        int len = data[pos + 1] & 0xFF;
                        processCurrentDefaults(data, pos, len);
                        pos += len + 2;
                        continue;
                    }
                    pos++;
                    continue;
                case 0x30:
                    pos += 12;
                    continue;
                case 0x31: // Set graphics cursor position
                    if (pos + 1 < end) {
                        int len = data[pos + 1] & 0xFF;
                        if (len >= 4 && pos + 2 + 4 <= end) {
                            int cursorX = readCoord(data, pos + 2);
                            int cursorY = readCoord(data, pos + 4);
                            setGraphicCursorPosition(cursorX, cursorY);
                            curX = cursorX;
                            curY = cursorY;
                        }
                        pos += 2 + len;
                        continue;
                    }
                    pos++;
                    continue;
                default:
                    if (pos + 1 < end) {
                        pos += 2 + (data[pos + 1] & 0xFF);
                        continue;
                    }
                    pos++;
                    continue;
            }
        }
    }

    /**
     * Process Current Defaults (P_SCUDEF). Updates the default
     * attribute fields that {@link #resetAttributes()} restores.
     *
     * Layout: `[op][len][type][flags][..][indicator][attrs...]`. When bit
     * 0x80 of the indicator byte is clear, the selected defaults are set to
     * their built-in values instead of being read from the attribute bytes.
     *
     * @param data the byte array containing the subcommand
     * @param pos offset of the opcode byte
     * @param len number of parameter bytes (length field)
     */
    private void processCurrentDefaults(byte[] data, int pos, int len) {
        if (len < 4 || pos + len + 2 > data.length) {
            return;
        }
        int type = data[pos + 2] & 0xFF;
        int flags = data[pos + 3] & 0xFF;
        boolean defaultIndicator = (data[pos + 5] & 0x80) == 0;
        int ai = 6; // index of first attribute byte
        switch (type) {
            case 0: // Primitives
                if ((flags & 0x80) != 0 && ai + 1 < len + 2) {
                    defColorIndex = defaultIndicator ? 0 : (data[pos + ai + 1] & 0xFF);
                    ai += 2;
                }
                if ((flags & 0x20) != 0 && ai < len + 2) {
                    if (defaultIndicator) {
                        defFmix = 0;
                        break;
                    }
                    defFmix = data[pos + ai++] & 0xFF;
                }
                break;
            case 1: // Lines
                if ((flags & 0x80) != 0 && ai < len + 2) {
                    defLineType = defaultIndicator ? 0x07 : (data[pos + ai++] & 0xFF);
                }
                if ((flags & 0x40) != 0 && ai < len + 2) {
                    defLineWidth = defaultIndicator ? 0x01 : (data[pos + ai++] & 0xFF);
                }
                break;
            case 4: // Pattern
                if ((flags & 0x80) != 0 && ai < len + 2) {
                    defPattern = defaultIndicator ? 0x10 : (data[pos + ai++] & 0xFF);
                }
                if ((flags & 0x40) != 0 && ai < len + 2) {
                    defPatternSet = defaultIndicator ? 0x00 : (data[pos + ai++] & 0xFF);
                }
                break;
            default:
                break;
        }
        logger.info(String.format(
                "GOCA P_SCUDEF: type=%d defColor=%d defFmix=%d defLineType=%d defLineWidth=%d defPattern=%d",
                type, defColorIndex, defFmix, defLineType, defLineWidth, defPattern));
    }

    /** Current default color index. */
    public synchronized int getDefColorIndex() {
        return defColorIndex;
    }

    /** Current default foreground mix mode. */
    public synchronized int getDefFmix() {
        return defFmix;
    }

    /** Current default line type. */
    public synchronized int getDefLineType() {
        return defLineType;
    }

    /** Current default line width. */
    public synchronized int getDefLineWidth() {
        return defLineWidth;
    }

    /** Current default pattern. */
    public synchronized int getDefPattern() {
        return defPattern;
    }

    /**
     * Start an area fill region.
     *
     * @param drawBoundary whether to draw the area boundary
     */
    private void beginArea(boolean drawBoundary) {
        beginArea(drawBoundary, 0);
    }

    /**
     * Start an area fill region with fill rule.
     *
     * @param drawBoundary whether to draw the area boundary
     * @param fillRule 0=ALT (even-odd), 1=WND (non-zero)
     */
    private void beginArea(boolean drawBoundary, int fillRule) {
        inArea = true;
        areaDrawBoundary = drawBoundary;
        areaFillRule = fillRule;
        areaFill = true;
        fillColor = curColor;
        areaPointsX.clear();
        areaPointsY.clear();
        areaPolygons.clear();
        currentPolyPts = 0;
        logger.info(String.format("GOCA beginArea: drawBoundary=%b fillRule=%d fillColor=0x%08x patternSet=%d pattern=%d",
                drawBoundary, fillRule, fillColor, patternSet, pattern));
    }

    /**
     * End the current area and perform the fill.
     */
    private void endArea() {
        int polyCount;
        if (!inArea) {
            return;
        }
        // Close any in-progress polygon
        if (currentPolyPts > 0) {
            areaPolygons.add(currentPolyPts);
            currentPolyPts = 0;
        }
        // Need at least 3 points and at least one polygon to fill
        if (areaPointsX.size() < 3 || areaPolygons.isEmpty()) {
            logger.info(String.format("GOCA endArea: dropped (pts=%d, polys=%d)",
                    areaPointsX.size(), areaPolygons.size()));
            inArea = false;
            areaPointsX.clear();
            areaPointsY.clear();
            areaPolygons.clear();
            return;
        }
        int n = areaPointsX.size();
        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = plane.mapX(areaPointsX.get(i));
            ys[i] = plane.mapY(areaPointsY.get(i));
        }
        polyCount = areaPolygons.size();
        int[] polyPts = new int[polyCount];
        for (int i = 0; i < polyCount; i++) {
            polyPts[i] = areaPolygons.get(i);
        }
        logger.info(String.format(
                "GOCA endArea: fillArea pts=%d polys=%d fillColor=0x%08x patternSet=%d pattern=%d " +
                "drawBoundary=%b boundaryColor=0x%08x bgMix=%d fillRule=%d",
                n, polyCount, fillColor, patternSet, pattern, areaDrawBoundary, curColor, bgMix, areaFillRule));
        plane.fillArea(xs, ys, n, polyPts, polyCount,
                fillColor, patternSet, pattern,
                areaDrawBoundary, curColor, lineType, lineWidth, bgMix, bgColor, areaFillRule);
        inArea = false;
        areaPointsX.clear();
        areaPointsY.clear();
        areaPolygons.clear();
    }

    /**
     * Add a line-start point within an area. If the new start does
     * not match the previous end, the previous polygon is closed
     * before starting a new one.
     */
    private void addAreaLineStart(int x, int y) {
        if (!inArea) return;
        int n = areaPointsX.size();
        if (n > 0 && currentPolyPts > 0) {
            int lx = areaPointsX.get(n - 1);
            int ly = areaPointsY.get(n - 1);
            if (lx != x || ly != y) {
                // Non-continuous — close current polygon
                areaPolygons.add(currentPolyPts);
                currentPolyPts = 0;
            }
        }
        if (currentPolyPts == 0) {
            // Start a new polygon with the line-start point
            areaPointsX.add(x);
            areaPointsY.add(y);
            currentPolyPts++;
        }
        // Otherwise the start continues the current polygon and is skipped.
    }

    /**
     * Add a point to the current area's vertex list. A point that
     * matches the last added point is dropped.
     */
    private void addAreaPoint(int x, int y) {
        if (!inArea) return;
        int n = areaPointsX.size();
        if (n > 0 && currentPolyPts > 0) {
            int lx = areaPointsX.get(n - 1);
            int ly = areaPointsY.get(n - 1);
            if (lx == x && ly == y) return;  // skip duplicate/zero-length
        }
        areaPointsX.add(x);
        areaPointsY.add(y);
        currentPolyPts++;
    }

    /**
     * Begin collecting image data.
     *
     * @param x x position of image
     * @param y y position of image
     * @param width image width
     * @param height image height
     */
    private void beginImage(int x, int y, int width, int height) {
        beginImage(x, y, width, height, 1, 0, 1);
    }

    /**
     * Begin collecting image data with bit depth and compression params.
     *
     * @param x x position of image
     * @param y y position of image
     * @param width image width
     * @param height image height
     * @param bitDepth bits per pixel (1, 2, 4, or 8)
     * @param compression compression type
     */
    private void beginImage(int x, int y, int width, int height,
                            int bitDepth, int compression) {
        beginImage(x, y, width, height, bitDepth, compression, 1);
    }

    /**
     * Begin collecting image data with full parameters including multiplier.
     *
     * @param x x position of image
     * @param y y position of image
     * @param width image width
     * @param height image height
     * @param bitDepth bits per pixel (1, 2, 4, or 8)
     * @param compression compression type
     * @param multiplier image multiplier (values below 1 become 1)
     */
    private void beginImage(int x, int y, int width, int height,
                            int bitDepth, int compression, int multiplier) {
        inImage = true;
        imgX = x;
        imgY = y;
        imgWidth = width;
        imgHeight = height;
        imgBitDepth = bitDepth;
        imgCompression = compression;
        imgMultiplier = multiplier > 0 ? multiplier : 1;
        imgBuffer.clear();
    }

    /**
     * End image data collection and render the image via the graphics
     * plane, if it has dimensions and data.
     */
    private void endImage() {
        if (!inImage) return;

        if (imgWidth > 0 && imgHeight > 0 && !imgBuffer.isEmpty()) {
            byte[] dataArr = new byte[imgBuffer.size()];
            for (int i = 0; i < dataArr.length; i++) {
                dataArr[i] = imgBuffer.get(i);
            }

            // Map GOCA image coordinates to pixel coordinates
            int pixelX = plane.mapX(imgX);
            int pixelY = plane.mapY(imgY);

            plane.drawImage(pixelX, pixelY, imgWidth, imgHeight, dataArr, curColor, imgBitDepth, imgCompression, imgMultiplier);
            inImage = false;
            imgBuffer.clear();
            return;
        }

        inImage = false;
    }

    /**
     * Process Line orders (C1 with explicit start, 81 at current position).
     */
    private void processLine(byte[] data, int pos, int len, boolean isAdd) {
        int curPos = pos;
        int end = pos + len;

        // Start point
        int prevX = curX, prevY = curY;
        if (!isAdd && curPos + 4 <= end) {
            prevX = readCoord(data, curPos);
            prevY = readCoord(data, curPos + 2);
            curPos += 4;
        }
        trackPoint(prevX, prevY);

        if (inArea) {
            addAreaLineStart(prevX, prevY);
        }

        while (curPos + 4 <= end) {
            int nx = readCoord(data, curPos);
            int ny = readCoord(data, curPos + 2);
            curPos += 4;
            trackPoint(nx, ny);
            if (inArea) {
                addAreaPoint(nx, ny);
            } else {
                plane.drawLine(plane.mapXDouble(prevX), plane.mapYDouble(prevY),
                        plane.mapXDouble(nx), plane.mapYDouble(ny),
                        curColor, lineType, lineWidth);
            }
            prevX = nx;
            prevY = ny;
        }
        curX = prevX;
        curY = prevY;
    }

    /**
     * Process Relative Line orders (E1 with explicit start, A1 at current
     * position). Offsets are signed bytes relative to the previous point.
     */
    private void processRelativeLine(byte[] data, int pos, int len, boolean isAdd) {
        int curPos = pos;
        int end = pos + len;

        int startX = curX, startY = curY;
        if (!isAdd && curPos + 4 <= end) {
            // Absolute start point
            startX = readCoord(data, curPos);
            startY = readCoord(data, curPos + 2);
            curPos += 4;
        }
        trackPoint(startX, startY);
        if (inArea) {
            addAreaLineStart(startX, startY);
        }

        int prevX = startX, prevY = startY;
        while (curPos + 2 <= end) {
            // Relative offsets are signed bytes
            byte dx = data[curPos];
            byte dy = data[curPos + 1];
            curPos += 2;
            int nx = prevX + dx;
            int ny = prevY + dy;
            trackPoint(nx, ny);
            if (inArea) {
                addAreaPoint(nx, ny);
            } else {
                plane.drawLine(plane.mapXDouble(prevX), plane.mapYDouble(prevY),
                        plane.mapXDouble(nx), plane.mapYDouble(ny),
                        curColor, lineType, lineWidth);
            }
            prevX = nx;
            prevY = ny;
        }
        curX = prevX;
        curY = prevY;
    }

    /**
     * Process Arc (C6 / 86) and Full Arc (C7 / 87) orders.
     *
     * Full arcs are built from the arc parameters scaled by a fixed-point
     * multiplier. Arcs are drawn through three points (start, mid, end)
     * when those are present, otherwise as an elliptical arc around a
     * center using the arc parameters.
     */
    private void processArc(byte[] data, int pos, int len, boolean isAdd, boolean fullEllipse) {
        int curPos = pos;
        int end = pos + len;

        if (fullEllipse) {
            // Center is the current position unless given explicitly.
            int centerX = curX, centerY = curY;
            if (!isAdd && curPos + 4 <= end) {
                centerX = readCoord(data, curPos);
                centerY = readCoord(data, curPos + 2);
                curPos += 4;
            }
            // Multiplier: signed 8.8 fixed point
            double multiplier = 1.0;
            if (curPos + 2 <= end) {
                multiplier = data[curPos] + (data[curPos + 1] & 0xFF) / 256.0;
                if (multiplier <= 0.0) multiplier = 1.0;
                curPos += 2;
            }
            double pevalA = arcParamP * multiplier;
            double pevalB = arcParamQ * multiplier;
            double pevalC = arcParamR * multiplier;
            double pevalD = arcParamS * multiplier;
            int[] arcXs = new int[256];
            int[] arcYs = new int[256];
            int count = HODEllipse.getHODEllipse(pevalA, pevalB, pevalC, pevalD, arcXs, arcYs, centerX, centerY);
            for (int i = 0; i < count; i++) {
                trackPoint(arcXs[i], arcYs[i]);
            }
            if (inArea) {
                for (int i = 0; i < count; i++) {
                    if (i == 0 && currentPolyPts == 0) {
                        addAreaLineStart(arcXs[i], arcYs[i]);
                    } else {
                        addAreaPoint(arcXs[i], arcYs[i]);
                    }
                }
            } else {
                for (int i = 0; i < count - 1; i++) {
                    plane.drawLine(plane.mapXDouble(arcXs[i]), plane.mapYDouble(arcYs[i]),
                            plane.mapXDouble(arcXs[i + 1]), plane.mapYDouble(arcYs[i + 1]),
                            curColor, lineType, lineWidth);
                }
            }
            curX = centerX;
            curY = centerY;
            return;
        }

        // Three-point forms
        int startX = curX, startY = curY;
        boolean hasPoints = false;
        int midX = 0, midY = 0, endX = 0, endY = 0;
        if (!isAdd && len >= 12 && curPos + 12 <= end) {
            startX = readCoord(data, curPos);
            startY = readCoord(data, curPos + 2);
            midX = readCoord(data, curPos + 4);
            midY = readCoord(data, curPos + 6);
            endX = readCoord(data, curPos + 8);
            endY = readCoord(data, curPos + 10);
            hasPoints = true;
        } else if (isAdd && len >= 8 && curPos + 8 <= end) {
            midX = readCoord(data, curPos);
            midY = readCoord(data, curPos + 2);
            endX = readCoord(data, curPos + 4);
            endY = readCoord(data, curPos + 6);
            hasPoints = true;
        } else if (!isAdd && len >= 8 && curPos + 8 <= end) {
            midX = readCoord(data, curPos);
            midY = readCoord(data, curPos + 2);
            endX = readCoord(data, curPos + 4);
            endY = readCoord(data, curPos + 6);
            hasPoints = true;
        }

        if (hasPoints) {
            // Circumcircle of the three points
            double D = 2.0 * (startX * (midY - endY) + midX * (endY - startY) + endX * (startY - midY));
            if (Math.abs(D) < 1e-6) {
                // Collinear — draw straight lines through the points.
                trackPoint(startX, startY);
                trackPoint(midX, midY);
                trackPoint(endX, endY);
                if (inArea) {
                    if (currentPolyPts == 0) {
                        addAreaLineStart(startX, startY);
                    }
                    addAreaPoint(midX, midY);
                    addAreaPoint(endX, endY);
                } else {
                    plane.drawLine(plane.mapXDouble(startX), plane.mapYDouble(startY),
                            plane.mapXDouble(midX), plane.mapYDouble(midY),
                            curColor, lineType, lineWidth);
                    plane.drawLine(plane.mapXDouble(midX), plane.mapYDouble(midY),
                            plane.mapXDouble(endX), plane.mapYDouble(endY),
                            curColor, lineType, lineWidth);
                }
                curX = endX;
                curY = endY;
                return;
            }

            double startSq = (double) startX * startX + (double) startY * startY;
            double midSq = (double) midX * midX + (double) midY * midY;
            double endSq = (double) endX * endX + (double) endY * endY;
            double oX = (startSq * (midY - endY) + midSq * (endY - startY) + endSq * (startY - midY)) / D;
            double oY = (startSq * (endX - midX) + midSq * (startX - endX) + endSq * (midX - startX)) / D;
            double bigR = Math.hypot(startX - oX, startY - oY);
            double startAng = Math.atan2(startY - oY, startX - oX);
            double midAng = Math.atan2(midY - oY, midX - oX);
            double endAng = Math.atan2(endY - oY, endX - oX);
            if (startAng < 0.0) {
                startAng += 2 * Math.PI;
            }
            if (midAng < 0.0) {
                midAng += 2 * Math.PI;
            }
            if (endAng < 0.0) {
                endAng += 2 * Math.PI;
            }
            double sweep = midAng - startAng;
            while (sweep < 0.0) {
                sweep += 2 * Math.PI;
            }
            double sweepEnd = endAng - startAng;
            while (sweepEnd < 0.0) {
                sweepEnd += 2 * Math.PI;
            }
            // If the mid point is not on the counter-clockwise sweep, go clockwise
            double sweepDelta = (sweep < sweepEnd) ? sweepEnd : (sweepEnd - 2 * Math.PI);
            int segs = Math.max(8, (int) Math.round(Math.abs(Math.toDegrees(sweepDelta)) / 5.0));
            int prevX = startX, prevY = startY;
            trackPoint(startX, startY);
            if (inArea && currentPolyPts == 0) {
                addAreaLineStart(startX, startY);
            }
            for (int i = 1; i <= segs; i++) {
                double theta = startAng + (double) i / segs * sweepDelta;
                int drawX = (i == segs) ? endX : (int) Math.round(oX + bigR * Math.cos(theta));
                int drawY = (i == segs) ? endY : (int) Math.round(oY + bigR * Math.sin(theta));
                trackPoint(drawX, drawY);
                if (inArea) {
                    addAreaPoint(drawX, drawY);
                } else {
                    plane.drawLine(plane.mapXDouble(prevX), plane.mapYDouble(prevY),
                            plane.mapXDouble(drawX), plane.mapYDouble(drawY),
                            curColor, lineType, lineWidth);
                }
                prevX = drawX;
                prevY = drawY;
            }
            curX = endX;
            curY = endY;
            return;
        }

        // Elliptical arc around a center
        int centerX = curX, centerY = curY;
        if (!isAdd && curPos + 4 <= end) {
            centerX = readCoord(data, curPos);
            centerY = readCoord(data, curPos + 2);
            curPos += 4;
        }

        // Multiplier: signed 8.8 fixed point, 0 means 1
        double multiplier = 1.0;
        if (curPos + 2 <= end) {
            multiplier = data[curPos] + (data[curPos + 1] & 0xFF) / 256.0;
            if (multiplier == 0.0) multiplier = 1.0;
            curPos += 2;
        }

        double pevalA = arcParamP * multiplier;
        double pevalB = arcParamQ * multiplier;
        double pevalC = arcParamR * multiplier;
        double pevalD = arcParamS * multiplier;
        double radiusX = Math.sqrt(pevalA * pevalA + pevalB * pevalB);
        double radiusY = Math.sqrt(pevalC * pevalC + pevalD * pevalD);
        // With default parameters, use the distance from the current position as radius
        double dist = Math.hypot(curX - centerX, curY - centerY);
        if (radiusX <= 1.01 && dist > 1.0) {
            radiusX = dist * multiplier;
            radiusY = dist * multiplier;
        }
        if (radiusX < 1.0) {
            radiusX = 1.0;
        }
        if (radiusY < 1.0) {
            radiusY = 1.0;
        }
        double pixelCx = plane.mapXDouble(centerX);
        double pixelCy = plane.mapYDouble(centerY);
        double pixelRx = Math.abs(plane.mapXDouble(radiusX) - plane.mapXDouble(0.0));
        double pixelRy = Math.abs(plane.mapYDouble(0.0) - plane.mapYDouble(radiusY));
        if (pixelRx <= 0.0) {
            pixelRx = Math.max(1.0, radiusX);
        }
        if (pixelRy <= 0.0) {
            pixelRy = Math.max(1.0, radiusY);
        }
        // Start and sweep angles in degrees, as fractions of a full turn
        double startDeg = 0.0;
        double sweepDeg = 360.0;
        if (curPos + 4 <= end) {
            startDeg = (data[curPos] + (data[curPos + 1] & 0xFF) / 256.0) * 360.0;
            curPos += 2;
            sweepDeg = (data[curPos] + (data[curPos + 1] & 0xFF) / 256.0) * 360.0;
        } else if (curPos + 2 <= end) {
            sweepDeg = (data[curPos] + (data[curPos + 1] & 0xFF) / 256.0) * 360.0;
            if (curX != centerX || curY != centerY) {
                startDeg = Math.toDegrees(Math.atan2(plane.mapYDouble(centerY) - plane.mapYDouble(curY),
                        plane.mapXDouble(curX) - plane.mapXDouble(centerX)));
                if (startDeg < 0.0) {
                    startDeg += 360.0;
                }
            }
        }
        trackPoint(centerX - (int) Math.round(radiusX), centerY - (int) Math.round(radiusY));
        trackPoint(centerX + (int) Math.round(radiusX), centerY + (int) Math.round(radiusY));
        if (inArea) {
            int segs = Math.max(8, (int) Math.round(Math.abs(sweepDeg) / 15.0));
            double startRad = Math.toRadians(startDeg);
            double sweepRad = Math.toRadians(sweepDeg);
            for (int i = 0; i <= segs; i++) {
                double theta = startRad + sweepRad * i / segs;
                int px = centerX + (int) Math.round(Math.cos(theta) * radiusX);
                int py = centerY + (int) Math.round(Math.sin(theta) * radiusY);
                if (i == 0 && currentPolyPts == 0) {
                    addAreaLineStart(px, py);
                } else {
                    addAreaPoint(px, py);
                }
            }
        } else {
            plane.drawArc(pixelCx, pixelCy, pixelRx, pixelRy, startDeg, sweepDeg, curColor, lineType, lineWidth, false);
        }
        curX = centerX;
        curY = centerY;
    }

    /**
     * Process Fillet orders (C5 with explicit start, 85 at current
     * position). Connects the points with a smooth curve.
     */
    private void processFillet(byte[] data, int pos, int len, boolean isAdd) {
        int curPos = pos;
        int end = pos + len;

        // Collect all coordinate pairs
        List<Integer> filletXs = new ArrayList<>();
        List<Integer> filletYs = new ArrayList<>();
        if (isAdd) {
            filletXs.add(curX);
            filletYs.add(curY);
        }
        while (curPos + 4 <= end) {
            int nx = readCoord(data, curPos);
            int ny = readCoord(data, curPos + 2);
            filletXs.add(nx);
            filletYs.add(ny);
            curPos += 4;
        }

        int n = filletXs.size();
        if (n < 2) return;

        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = filletXs.get(i);
            ys[i] = filletYs.get(i);
            trackPoint(xs[i], ys[i]);
        }

        FilletPts fp = new FilletPts();
        int maxPts = fp.getPointsRequired(n);
        int[] px = new int[Math.max(maxPts, n * 32)];
        int[] py = new int[Math.max(maxPts, n * 32)];
        int pn = fp.getFilletPoints(xs, ys, n, px, py);

        if (pn <= 0) {
            curX = xs[n - 1];
            curY = ys[n - 1];
            return;
        }
        for (int i = 0; i < pn; i++) {
            trackPoint(px[i], py[i]);
        }

        if (inArea) {
            for (int i = 0; i < pn; i++) {
                if (i == 0 && currentPolyPts == 0) {
                    addAreaLineStart(px[0], py[0]);
                } else {
                    addAreaPoint(px[i], py[i]);
                }
            }
        } else {
            for (int i = 0; i < pn - 1; i++) {
                plane.drawLine(plane.mapXDouble(px[i]), plane.mapYDouble(py[i]),
                        plane.mapXDouble(px[i + 1]), plane.mapYDouble(py[i + 1]),
                        curColor, lineType, lineWidth);
            }
        }

        curX = xs[n - 1];
        curY = ys[n - 1];
    }

    /**
     * Process Marker orders (C2 with explicit points, 82 at current position).
     */
    private void processMarker(byte[] data, int pos, int len, boolean isAdd) {
        int curPos = pos;
        int end = pos + len;

        if (isAdd) {
            trackPoint(curX, curY);
            plane.drawMarker(plane.mapXDouble(curX), plane.mapYDouble(curY), markerType, markerSize, markerColor);
        }

        while (curPos + 4 <= end) {
            int mx = readCoord(data, curPos);
            int my = readCoord(data, curPos + 2);
            curPos += 4;
            trackPoint(mx, my);

            plane.drawMarker(plane.mapXDouble(mx), plane.mapYDouble(my), markerType, markerSize, markerColor);
            curX = mx;
            curY = my;
        }
    }

    /**
     * Process Text orders (C3 with explicit start, 83 at current position).
     * Text bytes are EBCDIC.
     */
    private void processText(byte[] data, int pos, int len, boolean isAdd) {
        int curPos = pos;
        int end = pos + len;

        int penX = curX, penY = curY;
        if (!isAdd && curPos + 4 <= end) {
            penX = readCoord(data, curPos);
            penY = readCoord(data, curPos + 2);
            curPos += 4;
        }

        int remaining = end - curPos;
        if (remaining <= 0) {
            return; // no text data
        }
        // Character box size in pixels, scaled from GOCA units.
        double textWidth = charWidth > 0
                ? charWidth * plane.getCanvasWidth() / (plane.getScreenCols() * 9.0)
                : 10.0;
        double textHeight = charHeight > 0
                ? charHeight * plane.getCanvasHeight() / (plane.getScreenRows() * 16.0)
                : 14.0;
        // Character cell in GOCA units; default 9 x 16.
        int cellWGoca = (int) Math.round(charWidth > 0 ? charWidth : 9.0);
        int cellHGoca = (int) Math.round(charHeight > 0 ? charHeight : 16.0);

        // Track the text extent along charDir
        switch (charDir) {
            case 2:
                trackPoint(penX, penY);
                trackPoint(penX + cellWGoca, penY - remaining * cellHGoca);
                break;
            case 3:
                trackPoint(penX, penY);
                trackPoint(penX - remaining * cellWGoca, penY + cellHGoca);
                break;
            case 4:
                trackPoint(penX, penY);
                trackPoint(penX + cellWGoca, penY + remaining * cellHGoca);
                break;
            default:
                trackPoint(penX, penY);
                trackPoint(penX + remaining * cellWGoca, penY + cellHGoca);
                break;
        }

        // Charset 0xF8 or stroke precision: vector text.
        if (charSet == 0xF8 || charPrecision == 3) {
            char[] vecChars = new char[remaining];
            for (int i = 0; i < remaining; i++) {
                vecChars[i] = EbcdicTranslator.ebcdicToAscii(data[curPos + i]);
            }
            String vecStr = new String(vecChars);
            plane.drawVectorText(plane.mapXDouble(penX), plane.mapYDouble(penY),
                    vecStr, curColor, textWidth, textHeight, charDir, charAngle, charShear);
        } else if (charSet != 0 && programSymbolManager != null) {
            // Programmed symbol set: draw each character's bitmap scaled
            // to the character box.
            for (int i = 0; i < remaining; i++) {
                int ebcdicCp = data[curPos + i] & 0xFF;
                double cellX = plane.mapXDouble(penX);
                double cellY = plane.mapYDouble(penY);
                ProgramSymbolSet.SymbolSlot slot = programSymbolManager.getSymbol(charSet, ebcdicCp);
                if (slot != null) {
                    int[] rgbBuf = slot.getRgbPixels(curColor, 0x00000000);
                    int tw = slot.getWidth();
                    int th = slot.getHeight();
                    int drawX = (int) Math.round(cellX);
                    int drawY = (int) Math.round(cellY - textHeight);
                    int drawW = (int) Math.round(textWidth);
                    int drawH = (int) Math.round(textHeight);
                    // Only visit the part of the character box that lies on the canvas.
                    int canvasW = plane.getCanvasWidth();
                    int canvasH = plane.getCanvasHeight();
                    int dyFrom = Math.max(0, -drawY);
                    int dyTo = Math.min(drawH, canvasH - drawY);
                    int dxFrom = Math.max(0, -drawX);
                    int dxTo = Math.min(drawW, canvasW - drawX);
                    for (int dy = dyFrom; dy < dyTo; dy++) {
                        int sy = dy * th / drawH;
                        for (int dx = dxFrom; dx < dxTo; dx++) {
                            int rgb = rgbBuf[sy * tw + dx * tw / drawW];
                            if (rgb >>> 24 != 0) {
                                plane.setPixel(drawX + dx, drawY + dy, rgb);
                            }
                        }
                    }
                }
                // Per-character pen advance
                penX += (int) Math.round(charWidth > 0 ? charWidth : 9.0);
            }
            curX = penX;
            curY = penY;
            return;
        } else {
            // Convert EBCDIC to ASCII and draw the whole string.
            char[] ascii = new char[remaining];
            for (int i = 0; i < remaining; i++) {
                ascii[i] = EbcdicTranslator.ebcdicToAscii(data[curPos + i]);
            }
            String str = new String(ascii);
            plane.drawText(plane.mapXDouble(penX), plane.mapYDouble(penY), str, curColor,
                    textWidth, textHeight, charDir, charAngle, charShear);
        }
        // Advance the current position along charDir
        switch (charDir) {
            case 2: // Vertical Up
                curX = penX;
                curY = penY - (int) Math.round(remaining * (charHeight > 0 ? charHeight : 16.0));
                break;
            case 3: // Right to Left
                curX = penX - (int) Math.round(remaining * (charWidth > 0 ? charWidth : 9.0));
                curY = penY;
                break;
            case 4: // Vertical Down
                curX = penX;
                curY = penY + (int) Math.round(remaining * (charHeight > 0 ? charHeight : 16.0));
                break;
            default: // Left to Right
                curX = penX + (int) Math.round(remaining * (charWidth > 0 ? charWidth : 9.0));
                curY = penY;
                break;
        }
    }

    /**
     * Draw a string at canvas coordinates without shear.
     */
    public synchronized void drawGcs(double cgaMapX, double cgaMapY, String text,
                                     int color, double cw, double ch, int charDir, double angleDeg) {
        drawGcs(cgaMapX, cgaMapY, text, color, cw, ch, charDir, angleDeg, 0.0);
    }

    /**
     * Draw a string at canvas coordinates with shear.  Uses vector text
     * when the character precision is stroke (3).
     */
    public synchronized void drawGcs(double cgaMapX, double cgaMapY, String text,
                                     int color, double cw, double ch, int charDir,
                                     double angleDeg, double shearDeg) {
        if (plane == null || text == null || text.isEmpty()) return;
        if (charPrecision == 3) {
            plane.drawVectorText(cgaMapX, cgaMapY, text, color, cw, ch,
                    charDir, angleDeg, shearDeg);
        } else {
            plane.drawText(cgaMapX, cgaMapY, text, color, cw, ch,
                    charDir, angleDeg, shearDeg);
        }
    }

    /**
     * Draw EBCDIC bytes at the current position without shear.
     */
    public synchronized void drawGcs(byte[] tData, int pos, int ct, int color,
                                     double cellMapW, double cellMapH, int charDir, double angleDeg) {
        drawGcs(tData, pos, ct, color, cellMapW, cellMapH, charDir, angleDeg, 0.0);
    }

    /**
     * Translate EBCDIC bytes to ASCII and draw them at the current position.
     */
    public synchronized void drawGcs(byte[] tData, int pos, int ct, int color,
                                     double cellMapW, double cellMapH, int charDir,
                                     double angleDeg, double shearDeg) {
        if (tData == null || ct <= 0 || pos < 0 || pos + ct > tData.length) return;
        char[] ch = new char[ct];
        for (int i = 0; i < ct; i++) {
            ch[i] = EbcdicTranslator.ebcdicToAscii(tData[pos + i]);
        }
        double cx = plane.mapXDouble(curX);
        double cy = plane.mapYDouble(curY);
        drawGcs(cx, cy, new String(ch), color, cellMapW, cellMapH, charDir, angleDeg, shearDeg);
    }

    /**
     * Draw a vector symbol via the graphics plane.
     *
     * @param symbol  symbol code
     * @param centerX symbol center X
     * @param centerY symbol center Y
     * @param width   symbol box width
     * @param height  symbol box height
     * @param symbolColor symbol color
     */
    public synchronized void drawHodVss(int symbol, double centerX, double centerY,
                                        double width, double height,
                                        int symbolColor) {
        if (plane == null) return;
        plane.drawHodVss(symbol, centerX, centerY, width, height, symbolColor);
    }

    /**
     * Build the vector symbol index.
     */
    public static int[] buildVssIndex() {
        return VectorSymbolData.buildVssIndex();
    }

    // ---- Graphics Cursor ----

    /**
     * Set the cursor shape on the plane.
     */
    public synchronized void setHodCursorShape(int shape) {
        if (plane != null) plane.setHodCursorShape(shape);
    }

    /** Activate the graphics cursor at (x, y). */
    public synchronized void attachGraphicCursor(int x, int y) {
        setGraphicsCursorActive(true);
        setGraphicCursorPosition(x, y);
        if (plane != null) {
            plane.attachGraphicCursor(x, y);
        }
    }

    /** Deactivate the graphics cursor. */
    public synchronized void detachGraphicCursor() {
        setGraphicsCursorActive(false);
        if (plane != null) {
            plane.detachGraphicCursor();
        }
    }

    // ---- Plane Management ----

    /**
     * Erase the graphics plane and reset the decoder to defaults.
     */
    public synchronized void eraseGraphicsPlane() {
        if (plane != null) {
            plane.eraseGraphicsPlane();
        }
        resetDefaults();
    }

    // ---- Accessors ----

    /** Current Arc parameter P. */
    public synchronized int getArcParamP() { return arcParamP; }
    /** Current Arc parameter Q. */
    public synchronized int getArcParamQ() { return arcParamQ; }
    /** Current Arc parameter R. */
    public synchronized int getArcParamR() { return arcParamR; }
    /** Current Arc parameter S. */
    public synchronized int getArcParamS() { return arcParamS; }

    /** Current image multiplier. */
    public synchronized int getImageMultiplier() { return imgMultiplier; }

    /**
     * True if the graphics cursor is active or the plane has any
     * graphics content.
     */
    public synchronized boolean hasActiveGraphics() {
        return graphicsCursorActive || (plane != null && plane.hasContent());
    }

    /**
     * Read a signed 2-byte big-endian coordinate.
     */
    private int readCoord(byte[] data, int pos) {
        return (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    /**
     * Resolve a GOCA color index to ARGB.
     */
    private int getColor(int index) {
        return GocaConstants.getGocaColorArgb(index);
    }

}
