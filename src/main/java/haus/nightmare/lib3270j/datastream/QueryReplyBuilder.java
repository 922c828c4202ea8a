/*
 * Assembles the byte payloads a 3270 terminal emulator returns for query replies, and can also
 * wrap them into a complete reply stream. Each stream builder writes one leading 0x88 byte and
 * then a run of structured fields, each framed by appendQueryReply as a two-byte length, 0x81 and
 * a query code. The only exception is the port reply, which is stored pre-framed. Field contents
 * depend on two things read at call time: the graphics mode, which gates the vector-graphics
 * replies, and whether the screen's translator reports DBCS, which switches character sizes, the
 * character-set layout and the extra DBCS replies. Fixed bodies live in static arrays, and public
 * accessors return clones of them.
 */
package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.graphics.GocaConstants;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * Builds query reply structured-field payloads or complete WSF streams.
 */
public class QueryReplyBuilder {

    private static final Logger log = Logger.getLogger(QueryReplyBuilder.class.getName());
    /**
     * Fallback cell width and height for non-DBCS screens; getCharHeight replaces the height with
     * 16 when vector graphics are enabled.
     */
    private static final int SW_3279_2 = 9;
    private static final int SH_3279_2 = 12;
    private static final int Xr_HOD = 65536 + 96;
    private static final int Yr_HOD = 65536 + 96;
    /**
     * Shared, never-modified reply bodies are written straight into streams by the builders; each
     * public accessor returns a clone, so a caller changing its copy cannot alter later replies.
     */
    private static final byte[] STATIC_QR_COLOR = new byte[] {
            0,
            8,
            0,
            (byte) 244,
            (byte) 241,
            (byte) 241,
            (byte) 242,
            (byte) 242,
            (byte) 243,
            (byte) 243,
            (byte) 244,
            (byte) 244,
            (byte) 245,
            (byte) 245,
            (byte) 246,
            (byte) 246,
            (byte) 247,
            (byte) 247 };
    private static final byte[] STATIC_QR_HIGHLIGHTING = new byte[] { 4, 0, (byte) 240, (byte) 241, (byte) 241, (byte) 242, (byte) 242, (byte) 244, (byte) 244 };
    private static final byte[] STATIC_QR_REPLY_MODES = new byte[] { 0, 1, 2 };
    private static final byte[] STATIC_QR_OUTLINING = new byte[] { 0, 0, 0, 0, 0, 0 };
    private static final byte[] STATIC_QR_DBCS_ASIA = new byte[] { 0, 3, 1, (byte) 128, 3, 2, 1 };
    private static final byte[] STATIC_QR_AUXDA = new byte[] { 0, 0 };
    private static final byte[] STATIC_QR_TRANSPARENCY = new byte[] { 2, 0, (byte) 240, (byte) 255, (byte) 255 };
    private static final byte[] STATIC_QR_SEGMENT = new byte[] { (byte) 128, 2, 0, 0, 0, (byte) 252, 0 };
    private static final byte[] STATIC_QR_PROCEDURE = new byte[] {
            0,
            1,
            0,
            0,
            0,
            (byte) 252,
            0,
            6,
            64,
            6,
            64,
            6,
            1,
            (byte) 255,
            (byte) 255,
            (byte) 255,
            (byte) 240 };
    private static final byte[] STATIC_QR_LINETYPE = new byte[] { 0, 9, 0, 7, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
    /**
     * Unlike the other static arrays, this holds complete framed structured fields with their
     * length and 0x81 0xb3 headers, not a bare body; it is filled once in the static initializer
     * below.
     */
    private static final byte[] STATIC_PORT_BLOCKS;
    private static final byte[] STATIC_QR_GRCOLOR;
    /**
     * May be null; every use below checks for null and then falls back to an 80x24, non-DBCS
     * layout.
     */
    private final ScreenBuffer screen;
    /**
     * Never null after construction: the one-argument constructor keeps BOTH, and the other
     * constructor and the setter map null to NONE. The builders call isVectorGraphicsEnabled on it
     * without a check.
     */
    private GraphicsMode graphicsMode = GraphicsMode.BOTH;
    /**
     * Query codes listed by the summary reply when vector graphics are off, in the order the
     * stream builders append them; buildSummary may splice 0x8c and 0x91 in before 0x95 for DBCS
     * screens.
     */
    private static final int[] SUPPORTED_QR_BASE = new int[] {
            0x80,
            0x81,
            0x84,
            0x85,
            0x86,
            0x87,
            0x88,
            0x95,
            0x99,
            0xa6,
            0xa8 };
    /**
     * The vector-mode summary list: the base list plus 0x8c and the six graphics codes, 0xb0
     * through 0xb4 and 0xb6, that buildCompleteQueryReplies appends in the same order.
     */
    private static final int[] SUPPORTED_QR_VECTOR = new int[] {
            0x80,
            0x81,
            0x84,
            0x85,
            0x86,
            0x87,
            0x88,
            0x8c,
            0x95,
            0x99,
            0xa6,
            0xa8,
            0xb0,
            0xb1,
            0xb2,
            0xb3,
            0xb4,
            0xb6 };

    static {
        // Runs once at class load and builds the two derived static replies. Capacity 64 is exact:
        // the four specs have 13, 11, 13 and 11 bytes, which gives fields of 17, 15, 17 and 15
        // bytes including their headers.
        final ByteArrayOutputStream portBlocks = new ByteArrayOutputStream(64);
        final byte[][] portSpecs = new byte[][] {
                new byte[] {
                        0,
                        3,
                        0x02,
                        (byte) 0x90,
                        9,
                        1,
                        0,
                        3,
                        0x02,
                        (byte) 0x80,
                        0,
                        0x7f,
                        (byte) 0xff },
                new byte[] {
                        0,
                        4,
                        0x08,
                        0x40,
                        7,
                        3,
                        0,
                        3,
                        (byte) 0x80,
                        0,
                        0x02 },
                new byte[] {
                        0,
                        5,
                        0x02,
                        (byte) 0x80,
                        9,
                        1,
                        0,
                        1,
                        0x02,
                        (byte) 0x80,
                        0,
                        0x7f,
                        (byte) 0xff },
                new byte[] {
                        0,
                        7,
                        0x08,
                        0x40,
                        7,
                        3,
                        0,
                        1,
                        0,
                        0,
                        28 } };
        // Each spec becomes its own 0xb3 structured field, framed the same way appendQueryReply
        // frames a body, so appendPort can emit several port fields back to back.
        for (byte[] spec : portSpecs) {
            int sfLength = 4 + spec.length;
            portBlocks.write((sfLength >> 8) & 0xff);
            portBlocks.write(sfLength & 0xff);
            portBlocks.write(0x81);
            portBlocks.write(0xb3);
            portBlocks.write(spec, 0, spec.length);
        }
        STATIC_PORT_BLOCKS = portBlocks.toByteArray();
        // Nine fixed header bytes followed by sixteen six-byte color entries, 105 bytes in all.
        // Initialization fails with an index exception if GocaConstants.GOCA_COLORS has fewer than
        // 16 entries.
        final ByteArrayOutputStream grColor = new ByteArrayOutputStream(110);
        grColor.write(0);
        grColor.write(4);
        grColor.write(0);
        grColor.write(255);
        grColor.write(255);
        grColor.write(0);
        grColor.write(16);
        grColor.write(0);
        grColor.write(16);
        // Each entry is a zero byte, the color index, the red, green and blue bytes taken from
        // bits 23-16, 15-8 and 7-0 of the table value, and a trailing zero. For example, a value
        // of 0xFF0000 at index 2 gives 00 02 FF 00 00 00.
        for (int i = 0; i < 16; i++) {
            grColor.write(0);
            grColor.write(i);
            int rgb = GocaConstants.GOCA_COLORS[i];
            grColor.write((rgb >> 16) & 0xff);
            grColor.write((rgb >> 8) & 0xff);
            grColor.write(rgb & 0xff);
            grColor.write(0);
        }
        STATIC_QR_GRCOLOR = grColor.toByteArray();
    }

    /**
     * Keeps the default graphics mode of BOTH; screen may be null.
     */
    public QueryReplyBuilder(final ScreenBuffer screen) {
        this.screen = screen;
    }

    /**
     * A null mode becomes NONE rather than BOTH, which is not the same default as the one-argument
     * constructor.
     */
    public QueryReplyBuilder(final ScreenBuffer screen, final GraphicsMode graphicsMode) {
        this.screen = screen;
        this.graphicsMode = graphicsMode != null ? graphicsMode : GraphicsMode.NONE;
    }

    public GraphicsMode getGraphicsMode() {
        return this.graphicsMode;
    }

    /**
     * Same null-to-NONE mapping as the constructor, so later builder calls never meet a null mode.
     */
    public void setGraphicsMode(final GraphicsMode graphicsMode) {
        this.graphicsMode = graphicsMode != null ? graphicsMode : GraphicsMode.NONE;
    }

    /**
     * Builds the base query-reply stream (no vector graphics replies).
     */
    public byte[] buildAllQueryReplies(final int cols, final int rows, final int bufferSize) {
        // Capacity 512 is only an initial size; ByteArrayOutputStream grows as needed.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        stream.write(0x88);
        // Always uses the base summary list, even when the graphics mode allows vectors, because
        // this stream never appends vector replies.
        appendQueryReply(stream, 0x80, buildSummary(SUPPORTED_QR_BASE));
        appendQueryReply(stream, 0x81, buildUsableArea(cols, rows, bufferSize));
        appendQueryReply(stream, 0x84, buildAlphaPartitions(rows));
        appendQueryReply(stream, 0x85, buildCharsets());
        appendQueryReply(stream, 0x86, STATIC_QR_COLOR);
        appendQueryReply(stream, 0x87, STATIC_QR_HIGHLIGHTING);
        appendQueryReply(stream, 0x88, STATIC_QR_REPLY_MODES);
        // For DBCS screens, 0x8c and 0x91 go between 0x88 and 0x95, matching where buildSummary
        // inserts them in the base list.
        if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
            appendQueryReply(stream, 0x8c, STATIC_QR_OUTLINING);
            appendQueryReply(stream, 0x91, STATIC_QR_DBCS_ASIA);
        }
        appendQueryReply(stream, 0x95, buildDdm(4096));
        appendQueryReply(stream, 0x99, STATIC_QR_AUXDA);
        appendQueryReply(stream, 0xa6, buildImplicitPartition(cols, rows));
        appendQueryReply(stream, 0xa8, STATIC_QR_TRANSPARENCY);
        log.info("Built " + stream.size() + " bytes of base query replies (graphicsMode=" + this.graphicsMode + ")");
        return stream.toByteArray();
    }

    /**
     * Unlike buildAllQueryReplies, the summary follows the graphics mode, 0x8c is appended whether
     * or not the screen is DBCS, and the six vector-graphics replies are added when vector
     * graphics are enabled.
     */
    public byte[] buildCompleteQueryReplies(final int cols, final int rows, final int bufferSize) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        stream.write(0x88);
        appendQueryReply(stream, 0x80, buildSummary());
        appendQueryReply(stream, 0x81, buildUsableArea(cols, rows, bufferSize));
        appendQueryReply(stream, 0x84, buildAlphaPartitions(rows));
        appendQueryReply(stream, 0x85, buildCharsets());
        appendQueryReply(stream, 0x86, STATIC_QR_COLOR);
        appendQueryReply(stream, 0x87, STATIC_QR_HIGHLIGHTING);
        appendQueryReply(stream, 0x88, STATIC_QR_REPLY_MODES);
        // In vector mode the summary lists 0x8c at this position, and for DBCS screens
        // buildSummary follows it directly with 0x91, matching the next append.
        appendQueryReply(stream, 0x8c, STATIC_QR_OUTLINING);
        if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
            appendQueryReply(stream, 0x91, STATIC_QR_DBCS_ASIA);
        }
        appendQueryReply(stream, 0x95, buildDdm(4096));
        appendQueryReply(stream, 0x99, STATIC_QR_AUXDA);
        appendQueryReply(stream, 0xa6, buildImplicitPartition(cols, rows));
        appendQueryReply(stream, 0xa8, STATIC_QR_TRANSPARENCY);
        if (this.graphicsMode.isVectorGraphicsEnabled()) {
            appendQueryReply(stream, 0xb0, STATIC_QR_SEGMENT);
            appendQueryReply(stream, 0xb1, STATIC_QR_PROCEDURE);
            appendQueryReply(stream, 0xb2, STATIC_QR_LINETYPE);
            // The port reply is pre-framed and may span several 0xb3 fields, so it is written
            // directly instead of through appendQueryReply.
            appendPort(stream);
            appendQueryReply(stream, 0xb4, STATIC_QR_GRCOLOR);
            appendQueryReply(stream, 0xb6, buildGrSymbolSet());
        }
        log.info("Built " + stream.size() + " bytes of complete query replies (graphicsMode=" + this.graphicsMode + ")");
        return stream.toByteArray();
    }

    /**
     * Builds a WSF stream containing only the requested query replies.
     */
    public byte[] buildQueryReplies(final byte[] queryTypes, final int cols, final int rows, final int bufferSize) {
        // A null or empty request yields the same stream as buildAllQueryReplies, including its
        // base-only summary.
        if (queryTypes == null || queryTypes.length == 0) {
            // No specific codes requested - send base set
            return buildAllQueryReplies(cols, rows, bufferSize);
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        stream.write(0x88);
        // Replies follow the request order one-for-one, so a duplicated code produces a duplicated
        // reply. The 0x80 case uses the mode-dependent summary, not the base one.
        for (final byte type : queryTypes) {
            switch (type & 0xff) {
                case 0x80:
                    appendQueryReply(stream, 0x80, buildSummary());
                    break;
                case 0x81:
                    appendQueryReply(stream, 0x81, buildUsableArea(cols, rows, bufferSize));
                    break;
                case 0x84:
                    appendQueryReply(stream, 0x84, buildAlphaPartitions(rows));
                    break;
                case 0x85:
                    appendQueryReply(stream, 0x85, buildCharsets());
                    break;
                case 0x86:
                    appendQueryReply(stream, 0x86, STATIC_QR_COLOR);
                    break;
                case 0x87:
                    appendQueryReply(stream, 0x87, STATIC_QR_HIGHLIGHTING);
                    break;
                case 0x88:
                    appendQueryReply(stream, 0x88, STATIC_QR_REPLY_MODES);
                    break;
                case 0x8c:
                    appendQueryReply(stream, 0x8c, STATIC_QR_OUTLINING);
                    break;
                case 0x91:
                    if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
                        appendQueryReply(stream, 0x91, STATIC_QR_DBCS_ASIA);
                    } else {
                        // A code that cannot be served in the current mode is answered with a bare
                        // four-byte field, 00 04 81 ff, in its place; the default branch does the
                        // same for unknown codes.
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0x95:
                    appendQueryReply(stream, 0x95, buildDdm(4096));
                    break;
                case 0x99:
                    appendQueryReply(stream, 0x99, STATIC_QR_AUXDA);
                    break;
                case 0xa6:
                    appendQueryReply(stream, 0xa6, buildImplicitPartition(cols, rows));
                    break;
                case 0xa8:
                    appendQueryReply(stream, 0xa8, STATIC_QR_TRANSPARENCY);
                    break;
                case 0xb0:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(stream, 0xb0, STATIC_QR_SEGMENT);
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0xb1:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(stream, 0xb1, STATIC_QR_PROCEDURE);
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0xb2:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(stream, 0xb2, STATIC_QR_LINETYPE);
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0xb3:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendPort(stream);
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0xb4:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(stream, 0xb4, STATIC_QR_GRCOLOR);
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                case 0xb6:
                    if (this.graphicsMode.isVectorGraphicsEnabled()) {
                        appendQueryReply(stream, 0xb6, buildGrSymbolSet());
                    } else {
                        appendQueryReply(stream, 0xff, new byte[0]);
                    }
                    break;
                default:
                    appendQueryReply(stream, 0xff, new byte[0]);
                    break;
            }
        }
        log.info("Built " + stream.size() + " bytes of requested query replies for " + queryTypes.length + " codes");
        return stream.toByteArray();
    }

    /**
     * The length counts the four header bytes plus the body, in big-endian order. For the
     * three-byte reply-modes body the length is 7, so the output is 00 07 81 88 00 01 02. Only the
     * low 16 bits of the length are written.
     */
    private void appendQueryReply(final ByteArrayOutputStream stream, final int qcode, final byte[] body) {
        int sfLength = 4 + body.length;
        stream.write((sfLength >> 8) & 0xff);
        stream.write(sfLength & 0xff);
        stream.write(0x81);
        stream.write(qcode);
        stream.write(body, 0, body.length);
    }

    /**
     * Picks the 18-entry vector list or the 11-entry base list from the current graphics mode,
     * then applies the DBCS splice.
     */
    public byte[] buildSummary() {
        return buildSummary(this.graphicsMode.isVectorGraphicsEnabled() ? SUPPORTED_QR_VECTOR : SUPPORTED_QR_BASE);
    }

    /**
     * Writes one byte per code in list order. On DBCS screens it also makes sure 0x8c and 0x91
     * appear exactly once. With the base list, which lacks 0x8c, both are written just before
     * 0x95. With the vector list, 0x91 is written right after 0x8c, and the flag stops a second
     * insertion at 0x95.
     */
    private byte[] buildSummary(final int[] qrIds) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final boolean dbcs = this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS();
        boolean dbcsWritten = false;
        for (int qrId : qrIds) {
            // The flag check matters: without it, the vector list would gain a second 0x8c and
            // 0x91 when the loop reaches 0x95.
            if (dbcs && !dbcsWritten && qrId == 0x95) {
                // Insert 0x8c and 0x91 before DDM when not yet listed
                stream.write(0x8c);
                stream.write(0x91);
                dbcsWritten = true;
            }
            stream.write(qrId);
            // 0x8c already listed: follow it directly with 0x91 for DBCS
            if (dbcs && qrId == 0x8c && !dbcsWritten) {
                stream.write(0x91);
                dbcsWritten = true;
            }
        }
        return stream.toByteArray();
    }

    /**
     * Screen size comes from the buffer's maximum dimensions, or 80x24 without a screen, and the
     * buffer size passed on is their product.
     */
    public byte[] buildUsableArea() {
        final int cols = this.screen != null ? this.screen.getMaxCols() : 80;
        final int rows = this.screen != null ? this.screen.getMaxRows() : 24;
        return buildUsableArea(cols, rows, cols * rows);
    }

    /**
     * Always 19 bytes: a mode flag (3 with vector graphics, otherwise 1), a zero, the columns and
     * rows as 16-bit big-endian values, nine fixed bytes, one byte each for cell width and height,
     * and a 16-bit area.
     */
    public byte[] buildUsableArea(final int cols, final int rows, final int bufferSize) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(19);
        stream.write(this.graphicsMode.isVectorGraphicsEnabled() ? 3 : 1);
        stream.write(0x00);
        stream.write((cols >> 8) & 0xff);
        stream.write(cols & 0xff);
        stream.write((rows >> 8) & 0xff);
        stream.write(rows & 0xff);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x01);
        stream.write(0x00);
        stream.write(0x60);
        stream.write(0x00);
        stream.write(0x01);
        stream.write(0x00);
        stream.write(0x60);
        // The cell sizes come from the same DBCS and graphics-mode rules that buildCharsets and
        // buildGrSymbolSet use, so these replies report matching dimensions.
        int charWidth = getCharWidth(rows);
        int charHeight = getCharHeight(rows);
        stream.write(charWidth);
        stream.write(charHeight);
        // The area is computed from cols times rows. For 80x24 that is 1920 = 0x0780, written as
        // 07 80; the columns and rows above appear as 00 50 and 00 18.
        int areaCalls = cols * rows;
        stream.write((areaCalls >> 8) & 0xff);
        stream.write(areaCalls & 0xff);
        return stream.toByteArray();
    }

    public int getCharWidth() {
        return getCharWidth(this.screen != null ? this.screen.getMaxRows() : 24);
    }

    /**
     * Width depends only on DBCS: 12 for DBCS, otherwise 9. The rows argument does not change the
     * result.
     */
    public int getCharWidth(int rows) {
        if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
            return 12;
        }
        return SW_3279_2;
    }

    public int getCharHeight() {
        return getCharHeight(this.screen != null ? this.screen.getMaxRows() : 24);
    }

    /**
     * DBCS takes precedence and gives 24. Otherwise the height is 16 with vector graphics and 12
     * without.
     */
    public int getCharHeight(int rows) {
        if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
            return 24;
        }
        return this.graphicsMode.isVectorGraphicsEnabled() ? 16 : SH_3279_2;
    }

    public byte[] buildAlphaPartitions() {
        return buildAlphaPartitions(this.screen != null ? this.screen.getMaxRows() : 24);
    }

    /**
     * Columns come from the screen, or 80 without one, whatever rows the caller gives. The four
     * bytes are flags, a 16-bit area and a reserved zero; for 80x24 the area bytes are 07 80.
     */
    public byte[] buildAlphaPartitions(int rows) {
        final int cols = this.screen != null ? this.screen.getMaxCols() : 80;
        int maxArea = cols * rows;
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(4);
        stream.write(0x00); // FLAGS
        stream.write((maxArea >> 8) & 0xff);
        stream.write(maxArea & 0xff);
        stream.write(0x00); // rsvd
        return stream.toByteArray();
    }

    /**
     * Builds one of three layouts, checked in this order: DBCS, then programmed symbols enabled by
     * the graphics mode, then the plain single-byte form. The code page identifiers default to
     * 0x02b9 and 0x0025 without a translator; when a translator exists, both come from it.
     */
    public byte[] buildCharsets() {
        int cw = getCharWidth();
        int ch = getCharHeight();
        int cgcsgid = 0x02b9;
        int cpgid = 0x0025;
        boolean dbcs = false;
        if (this.screen != null && this.screen.getTranslator() != null) {
            cgcsgid = this.screen.getTranslator().getCgcsgid();
            cpgid = this.screen.getTranslator().getCpgid();
            dbcs = this.screen.getTranslator().isDBCS();
        }
        // The flag can only be true when a translator exists, so the unguarded translator calls in
        // this branch cannot meet a null screen or translator.
        if (dbcs) {
            int dbCgcsgid = this.screen.getTranslator().getDbCgcsgid();
            int dbCpgid = this.screen.getTranslator().getDbCpgid();
            int dbcsSectionStart = this.screen.getTranslator().getDbcsSectionStart() & 0xff;
            int dbcsSectionEnd = this.screen.getTranslator().getDbcsSectionEnd() & 0xff;
            // The capacity of 42 is the exact size: 22 bytes of header and single-byte descriptor,
            // 11 bytes of DBCS section and 9 bytes of GCSC section.
            final ByteArrayOutputStream stream = new ByteArrayOutputStream(42);
            stream.write(0x8e);
            stream.write(0x00);
            stream.write(cw);
            stream.write(ch);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x0b);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write((cgcsgid >> 8) & 0xff);
            stream.write(cgcsgid & 0xff);
            stream.write((cpgid >> 8) & 0xff);
            stream.write(cpgid & 0xff);
            stream.write(0x01);
            stream.write(0x00);
            // DBCS section: double-width cells, section range, DBCS code page
            stream.write(0x80);
            // DBCS cells are reported at twice the single-byte width, so with width 12 this byte
            // is 24 while the height stays 24.
            stream.write((cw * 2) & 0xff);
            stream.write(ch & 0xff);
            stream.write(dbcsSectionStart);
            stream.write(dbcsSectionEnd);
            stream.write((dbCgcsgid >> 8) & 0xff);
            stream.write(dbCgcsgid & 0xff);
            stream.write((dbCpgid >> 8) & 0xff);
            stream.write(dbCpgid & 0xff);
            stream.write(0x01);
            stream.write(0x00);
            // GCSC section
            stream.write(0xf1);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x03);
            stream.write(0xc3);
            stream.write(0x01);
            stream.write(0x36);
            return stream.toByteArray();
        }
        else if (this.graphicsMode.isProgrammedSymbolsEnabled()) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream(65);
            stream.write(0xa2);
            stream.write(0x00);
            stream.write(cw);
            stream.write(ch);
            stream.write(0x0a);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x07);
            stream.write(0x00);
            stream.write(0x10);
            stream.write(0x00);
            stream.write((cgcsgid >> 8) & 0xff);
            stream.write(cgcsgid & 0xff);
            stream.write((cpgid >> 8) & 0xff);
            stream.write(cpgid & 0xff);
            stream.write(0x01);
            stream.write(0x00);
            // GCSC section
            stream.write(0xf1);
            stream.write(0x03);
            stream.write(0xc3);
            stream.write(0x01);
            stream.write(0x36);
            // Programmed symbol sets: set id, flags, LCID + 4 reserved bytes each
            stream.write(0x02);
            stream.write(0x80);
            stream.write(0x40);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x03);
            stream.write(0x80);
            stream.write(0x41);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x04);
            stream.write(0xc0);
            stream.write(0x42);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x05);
            stream.write(0xc0);
            stream.write(0x43);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x06);
            stream.write(0xc0);
            stream.write(0x44);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x07);
            stream.write(0xc0);
            stream.write(0x45);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            return stream.toByteArray();
        }
        else {
            // The plain layout is the programmed-symbol header and GCSC section without the
            // symbol-set entries, 23 bytes in all, with a different first byte.
            final ByteArrayOutputStream stream = new ByteArrayOutputStream(23);
            stream.write(0x82);
            stream.write(0x00);
            stream.write(cw);
            stream.write(ch);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x00);
            stream.write(0x07);
            stream.write(0x00);
            stream.write(0x10);
            stream.write(0x00);
            stream.write((cgcsgid >> 8) & 0xff);
            stream.write(cgcsgid & 0xff);
            stream.write((cpgid >> 8) & 0xff);
            stream.write(cpgid & 0xff);
            stream.write(0x01);
            stream.write(0x00);
            // GCSC section
            stream.write(0xf1);
            stream.write(0x03);
            stream.write(0xc3);
            stream.write(0x01);
            stream.write(0x36);
            return stream.toByteArray();
        }
    }

    /**
     * Returns a copy. The stream builders write the static array itself, so each one is both the
     * public reply body and the bytes actually sent.
     */
    public byte[] buildColor() {
        return STATIC_QR_COLOR.clone();
    }

    public byte[] buildHighlighting() {
        return STATIC_QR_HIGHLIGHTING.clone();
    }

    public byte[] buildReplyModes() {
        return STATIC_QR_REPLY_MODES.clone();
    }

    public byte[] buildDdm() {
        return buildDdm(4096);
    }

    /**
     * Always eight bytes, with maxSize written twice as a 16-bit big-endian value. The builders
     * pass 4096, which appears as 10 00 10 00; sizes of 65536 or more lose their high bits.
     */
    public byte[] buildDdm(final int maxSize) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        stream.write(0x00);
        stream.write(0x00);
        stream.write((maxSize >> 8) & 0xff);
        stream.write(maxSize & 0xff);
        stream.write((maxSize >> 8) & 0xff);
        stream.write(maxSize & 0xff);
        stream.write(0x01);
        stream.write(0x01);
        return stream.toByteArray();
    }

    public byte[] buildImplicitPartition() {
        return buildImplicitPartition(
                this.screen != null ? this.screen.getMaxCols() : 80,
                this.screen != null ? this.screen.getMaxRows() : 24);
    }

    /**
     * Writes 13 bytes. The first nine are fixed, including the 80x24 default size, and only the
     * last four carry the caller's columns and rows. For example, 132x27 ends the body with 00 84
     * 00 1B.
     */
    public byte[] buildImplicitPartition(final int cols, final int rows) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(22);
        stream.write(0x00); // rsvd
        stream.write(0x00); // flags
        stream.write(0x0b);
        stream.write(0x01);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x50); // 80
        stream.write(0x00);
        stream.write(0x18); // 24
        stream.write((cols >> 8) & 0xff);
        stream.write(cols & 0xff);
        stream.write((rows >> 8) & 0xff);
        stream.write(rows & 0xff);
        return stream.toByteArray();
    }

    public byte[] buildOutlining() {
        return STATIC_QR_OUTLINING.clone();
    }

    public byte[] buildDbcsAsia() {
        return STATIC_QR_DBCS_ASIA.clone();
    }

    public byte[] buildAuxDa() {
        return STATIC_QR_AUXDA.clone();
    }

    public byte[] buildTransparency() {
        return STATIC_QR_TRANSPARENCY.clone();
    }

    public byte[] buildSegment() {
        return STATIC_QR_SEGMENT.clone();
    }

    /**
     * Ignores cols and rows and returns the same copy as the no-argument form; the later cols/rows
     * overloads do the same.
     */
    public byte[] buildSegment(final int cols, final int rows) {
        return STATIC_QR_SEGMENT.clone();
    }

    public byte[] buildGraphics() {
        return buildSegment();
    }

    public byte[] buildGraphics(final int cols, final int rows) {
        return buildSegment(cols, rows);
    }

    public byte[] buildProcedure() {
        return STATIC_QR_PROCEDURE.clone();
    }

    public byte[] buildProcedure(final int cols, final int rows) {
        return STATIC_QR_PROCEDURE.clone();
    }

    public byte[] buildGImage() {
        return buildProcedure();
    }

    public byte[] buildGImage(final int cols, final int rows) {
        return buildProcedure(cols, rows);
    }

    public byte[] buildLineType() {
        return STATIC_QR_LINETYPE.clone();
    }

    public byte[] buildAuxDev() {
        return buildLineType();
    }

    public byte[] buildAuxDevice() {
        return buildLineType();
    }

    /**
     * Writes every pre-framed 0xb3 field, 64 bytes in total, into the caller's stream. Callers
     * must not wrap it in appendQueryReply, or the fields would be framed twice.
     */
    public void appendPort(final ByteArrayOutputStream stream) {
        stream.write(STATIC_PORT_BLOCKS, 0, STATIC_PORT_BLOCKS.length);
    }

    public void appendOemFmt(final ByteArrayOutputStream stream) {
        appendPort(stream);
    }

    /**
     * Returns full framed fields, headers included, unlike the other build accessors, which return
     * bare bodies.
     */
    public byte[] buildPort() {
        return STATIC_PORT_BLOCKS.clone();
    }

    public byte[] buildOemFormat() {
        return buildPort();
    }

    public byte[] buildGrColor() {
        return STATIC_QR_GRCOLOR.clone();
    }

    public byte[] buildGraphicColor() {
        return buildGrColor();
    }

    public byte[] buildGColor() {
        return buildGrColor();
    }

    /**
     * Builds a new array on every call, so no clone is needed. The current cell width and height
     * are placed at fixed offsets. The DBCS form is 47 bytes with three descriptors, the last with
     * a fixed 24x24 cell; the other form is 29 bytes.
     */
    public byte[] buildGrSymbolSet() {
        int cw = getCharWidth();
        int ch = getCharHeight();
        if (this.screen != null && this.screen.getTranslator() != null && this.screen.getTranslator().isDBCS()) {
            // Width and height are cast to byte here. The values used are 9, 12, 16 or 24, so each
            // fits in one byte.
            return new byte[] { 0x00, 0x00, (byte) cw, (byte) ch, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x12, 0x01, 0x00, 0x00, (byte) 0xf0, (byte) 0xc1, (byte) 0xc1, 0x00,
                    0x00, (byte) cw, (byte) ch, 0x00, (byte) 0x01, 0x4c, 0x01, 0x22, 0x00, 0x00, 0x12, 0x01, 0x00, 0x20, (byte) 0xf8, (byte) 0xc1, (byte) 0xc1, 0x00,
                    0x00, (byte) 24, (byte) 24, 0x00, 0x01, 0x72, 0x01, 0x2c, 0x00, (byte) 0xff };
        }
        return new byte[] { 0x00, 0x00, (byte) cw, (byte) ch, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x12, 0x01, 0x00, 0x00, (byte) 0xf0, (byte) 0xc1, (byte) 0xc1, 0x00, 0x00,
                (byte) cw, (byte) ch, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    }

    public byte[] buildGSymbols() {
        return buildGrSymbolSet();
    }

    public byte[] buildSaveRestore() {
        return buildOutlining();
    }

    public byte[] buildRpqNames() {
        return buildTransparency();
    }
    
}
