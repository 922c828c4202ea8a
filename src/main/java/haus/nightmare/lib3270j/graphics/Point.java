package haus.nightmare.lib3270j.graphics;

/**
 * An immutable pair of integer coordinates, the result of the conversions in
 * {@link GddmCoordinateTransform}. Whether they are GOCA units or pixels depends on the
 * method that made the point.
 */
public final class Point {

    /** The x coordinate. */
    public final int x;

    /** The y coordinate. */
    public final int y;

    /**
     * Makes a point.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public Point(int x, int y) {
        // No range check: negative values are kept as given.
        this.x = x;
        this.y = y;
    }
}
