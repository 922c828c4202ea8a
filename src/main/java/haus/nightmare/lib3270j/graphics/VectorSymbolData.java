package haus.nightmare.lib3270j.graphics;

import java.util.Arrays;

/**
 * The vector symbol set: a stroke font for the printable ASCII characters, used for vector
 * (stroke precision) text and vector symbols on the graphics plane.
 *
 * <p>Each glyph lies on a grid {@value #GRID_WIDTH} units wide and {@value #GRID_HEIGHT}
 * high, y growing upwards: row {@value #BASELINE} is the baseline, 6 the height of small
 * letters, 8 the top of capitals, 0 the bottom of descenders. Strokes are polylines; a stroke
 * of one point is a dot.
 *
 * <p>{@link #getStrokeData()} holds every glyph one after the other, each as a run of strokes
 * ({@code n, x1, y1, ..., xn, yn}) ended by a 0; {@link #buildVssIndex()} gives, per character
 * code, where its glyph starts in that array.
 */
public final class VectorSymbolData {

    /** Width of the glyph grid in units (x runs from 0 to this). */
    public static final int GRID_WIDTH = 4;

    /** Height of the glyph grid in units (y runs from 0 to this). */
    public static final int GRID_HEIGHT = 8;

    /** Grid row of the baseline. */
    public static final int BASELINE = 2;

    /** Index value of a character that has no glyph. */
    public static final int NO_GLYPH = -1;

    /** First character code with a glyph. */
    private static final int FIRST = 0x20;

    /*
     * Glyphs for 0x20..0x7E. Strokes are separated by spaces; each point is two digits, x then
     * y, on the grid described above. Written as text so the shapes can be read and checked.
     */
    private static final String[] GLYPHS = {
            "",                                           // space
            "2824 22",                                    // !
            "1817 3837",                                  // "
            "1713 3733 0646 0444",                        // #
            "4717061535443303 2822",                      // $
            "0248 0818170708 3343423233",                 // %
            "421728370403122244",                         // &
            "2827",                                       // '
            "38272332",                                   // (
            "18272312",                                   // )
            "2723 0644 0446",                             // *
            "2723 0545",                                  // +
            "232211",                                     // ,
            "0545",                                       // -
            "22",                                         // .
            "0248",                                       // /
            "183847433212030718 0347",                    // 0
            "1728 2822 1232",                             // 1
            "07183847460242",                             // 2
            "07183847463515 354443321203",                // 3
            "32380444",                                   // 4
            "4808053544433202",                           // 5
            "38180703123243443505",                       // 6
            "084812",                                     // 7
            "15060718384746351504031232434435",           // 8
            "45150607183847433212",                       // 9
            "25 23",                                      // :
            "25 232211",                                  // ;
            "470543",                                     // <
            "0646 0444",                                  // =
            "074503",                                     // >
            "07183847462524 22",                          // ?
            "343616144447381807031242",                   // @
            "0206284642 0545",                            // A
            "02083847463505 3544433202",                  // B
            "4738180703123243",                           // C
            "02083847433202",                             // D
            "48080242 0535",                              // E
            "480802 0535",                                // F
            "47381807031232434525",                       // G
            "0802 4842 0545",                             // H
            "1838 2822 1232",                             // I
            "2848 3833221203",                            // J
            "0802 4804 1542",                             // K
            "080242",                                     // L
            "0208254842",                                 // M
            "02084248",                                   // N
            "183847433212030718",                         // O
            "02083847463505",                             // P
            "183847433212030718 2442",                    // Q
            "02083847463505 2542",                        // R
            "473818070615354443321203",                   // S
            "0848 2822",                                  // T
            "080312324348",                               // U
            "082248",                                     // V
            "0812253248",                                 // W
            "0842 0248",                                  // X
            "082548 2522",                                // Y
            "08480242",                                   // Z
            "38282232",                                   // [
            "0842",                                       // backslash
            "18282212",                                   // ]
            "062846",                                     // ^
            "0141",                                       // _
            "1827",                                       // `
            "16364542 441403123243",                      // a
            "0802 0516364543321203",                      // b
            "461605031242",                               // c
            "4842 4536160503123243",                      // d
            "044445361605031242",                         // e
            "382722 1636",                                // f
            "46413010 4536160504133344",                  // g
            "0802 0516364542",                            // h
            "2622 28",                                    // i
            "36312010 38",                                // j
            "0802 4603 1442",                             // k
            "18282332",                                   // l
            "0602 05162522 25364542",                     // m
            "0602 0516364542",                            // n
            "160503123243453616",                         // o
            "0600 0516364543321203",                      // p
            "4640 4536160503123243",                      // q
            "0602 042646",                                // r
            "4616051434433202",                           // s
            "28233242 1636",                              // t
            "0603123243 4642",                            // u
            "062246",                                     // v
            "0612243246",                                 // w
            "0642 0246",                                  // x
            "0622 4610",                                  // y
            "06460242",                                   // z
            "38272615242332",                             // {
            "2821",                                       // |
            "18272635242312",                             // }
            "05163546",                                   // ~
    };

    /**
     * All glyphs parsed from GLYPHS, in order; OFFSETS[g] is where glyph g, character FIRST + g,
     * starts.
     */
    private static final int[] STROKE_DATA;
    private static final int[] OFFSETS;

    static {
        // Parse the glyph texts once into one flat array; OFFSETS[i] is where GLYPHS[i] starts.
        int[] data = new int[2048];
        int len = 0;
        OFFSETS = new int[GLYPHS.length];
        for (int g = 0; g < GLYPHS.length; g++) {
            OFFSETS[g] = len;
            // "".split(" ") yields one empty string, so the space glyph gets no strokes, only its
            // closing 0.
            for (String stroke : GLYPHS[g].split(" ")) {
                if (stroke.isEmpty()) {
                    continue;
                }
                // Each point is two digits, x then y.
                int points = stroke.length() / 2;
                // Room for the point count, the digits and the glyph's closing 0; the array grows
                // by doubling.
                if (len + 1 + points * 2 + 1 > data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
                // Example: "2723 0545" (+) becomes 2, 2, 7, 2, 3, 2, 0, 5, 4, 5, then the closing
                // 0.
                data[len++] = points;
                for (int i = 0; i < stroke.length(); i++) {
                    // One digit per coordinate; the largest grid value, 8, fits.
                    data[len++] = stroke.charAt(i) - '0';
                }
            }
            if (len + 1 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            // The 0 ends the glyph; a stroke count is never 0 because empty strokes are skipped,
            // so readers can tell the two apart.
            data[len++] = 0;
        }
        // Trimmed so the array ends at the last glyph's closing 0.
        STROKE_DATA = Arrays.copyOf(data, len);
    }

    /**
     * Static data only; no instances.
     */
    private VectorSymbolData() {
    }

    /**
     * Builds the index of the vector symbol set: entry {@code c} (0 to 255) is the position in
     * {@link #getStrokeData()} where the glyph of character {@code c} starts, or
     * {@link #NO_GLYPH} when the set has none for it.
     *
     * @return a new index array of 256 entries
     */
    public static int[] buildVssIndex() {
        // One entry per byte code; codes outside 0x20 to 0x7E keep NO_GLYPH.
        int[] index = new int[256];
        Arrays.fill(index, NO_GLYPH);
        for (int g = 0; g < GLYPHS.length; g++) {
            // Space maps to offset 0, which holds just a 0: a glyph with no strokes, unlike
            // NO_GLYPH. '!' starts at 1 with 2, 2, 8, 2, 4 and 1, 2, 2, then 0.
            index[FIRST + g] = OFFSETS[g];
        }
        // A fresh array each call, so callers may change it.
        return index;
    }

    /**
     * The strokes of all glyphs, laid out as the class description says.
     *
     * @return a copy of the stroke array
     */
    public static int[] getStrokeData() {
        // A copy, so callers cannot change the data behind every later index.
        return STROKE_DATA.clone();
    }
}
