package haus.nightmare.lib3270j;

/**
 * The terminal models a session can announce: 3278 (monochrome) and 3279 (colour) models 2 to 5,
 * and a dynamic model whose size is set by the user and reported in the query reply.
 */
public enum TerminalModel {
    IBM_3278_2(2, false, 24, 80),
    IBM_3278_3(3, false, 32, 80),
    IBM_3278_4(4, false, 43, 80),
    IBM_3278_5(5, false, 27, 132),
    IBM_3279_2(2, true, 24, 80),
    IBM_3279_3(3, true, 32, 80),
    IBM_3279_4(4, true, 43, 80),
    IBM_3279_5(5, true, 27, 132),
    /** Dynamic size; the 24x80 alternate is replaced by the configured dimensions. */
    IBM_DYNAMIC(0, true, 24, 80);

    private final int modelNumber;
    private final boolean color;
    private final int alternateRows;
    private final int alternateCols;

    TerminalModel(int modelNumber, boolean color, int alternateRows, int alternateCols) {
        this.modelNumber = modelNumber;
        this.color = color;
        this.alternateRows = alternateRows;
        this.alternateCols = alternateCols;
    }

    /**
     * Finds the model for a model number.
     *
     * @param model 2 to 5, or 0 for the dynamic model
     * @param color true for the 3279 (colour) type, false for the 3278
     * @throws IllegalArgumentException for any other number
     */
    public static TerminalModel forModel(int model, boolean color) {
        if (model == 0) {
            return IBM_DYNAMIC;
        }
        for (TerminalModel m : values()) {
            if (m != IBM_DYNAMIC && m.modelNumber == model && m.color == color) {
                return m;
            }
        }
        throw new IllegalArgumentException("Unknown terminal model: " + model);
    }

    /** The TN3270E terminal type, e.g. "IBM-3279-4-E". */
    public String getTerminalType() {
        return this == IBM_DYNAMIC ? "IBM-DYNAMIC" : getBaseTerminalType() + "-E";
    }

    /** The plain terminal type, e.g. "IBM-3279-4". */
    public String getBaseTerminalType() {
        return this == IBM_DYNAMIC ? "IBM-DYNAMIC" : (color ? "IBM-3279-" : "IBM-3278-") + modelNumber;
    }

    /** True for the colour (3279) models. */
    public boolean isColor() {
        return color;
    }

    /** The model number, 0 for the dynamic model. */
    public int getModelNumber() {
        return modelNumber;
    }

    /** True for the dynamic model. */
    public boolean isDynamic() {
        return this == IBM_DYNAMIC;
    }

    /** Rows of the alternate screen size. */
    public int getAlternateRows() {
        return alternateRows;
    }

    /** Columns of the alternate screen size. */
    public int getAlternateCols() {
        return alternateCols;
    }

    @Override
    public String toString() {
        return this == IBM_DYNAMIC ? "Dynamic" : getBaseTerminalType() + " (" + alternateRows + "x" + alternateCols + ")";
    }
}
