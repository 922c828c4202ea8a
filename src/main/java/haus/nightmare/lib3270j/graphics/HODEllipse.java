package haus.nightmare.lib3270j.graphics;

/**
 * Base class for Higher Order Differencing (HOD) ellipse calculations.
 * Provides the algorithm for generating elliptical/arc points using HOD.
 *
 * Used by FilletPts for rounded corner calculations.
 */
public class HODEllipse {

    /**
     * Cosine of 0 to 45 degrees in one-degree steps
     */
    protected static final double[] dXgxdq = {
        1.0, 0.999847695, 0.999390827, 0.998629534, 0.99756405, 0.996194698, 0.994521895, 0.992546151, 0.990268068,
        0.98768834, 0.984807753, 0.981627183, 0.9781476, 0.974370064, 0.970295726, 0.965925826, 0.961261695,
        0.956304756, 0.951056516, 0.945518575, 0.93969262, 0.933580426, 0.927183854, 0.920504853, 0.913545457,
        0.906307787, 0.898794046, 0.891006524, 0.882947592, 0.874619707, 0.866025403, 0.8571673, 0.848048096,
        0.838670567, 0.829037572, 0.819152044, 0.809016994, 0.79863551, 0.788010753, 0.777145961, 0.766044443,
        0.75470958, 0.743144825, 0.731353701, 0.7193398, 0.707106781};

    /**
     * Sine of 0 to 45 degrees in one-degree steps
     */
    protected static final double[] dXgydq = {
        0.0, 0.017452406, 0.034899496, 0.052335956, 0.069756473, 0.087155742, 0.104528463, 0.121869343, 0.139173101,
        0.156434465, 0.173648177, 0.190808995, 0.20791169, 0.224951054, 0.241921895, 0.258819045, 0.275637355,
        0.292371704, 0.309016994, 0.325568154, 0.342020143, 0.358367949, 0.374606593, 0.390731128, 0.406736643,
        0.422618261, 0.438371146, 0.453990499, 0.469471562, 0.48480962, 0.5, 0.515038074, 0.529919264, 0.544639035,
        0.559192903, 0.573576436, 0.587785252, 0.601815023, 0.615661475, 0.629320391, 0.642787609, 0.656059029,
        0.669130606, 0.68199836, 0.69465837, 0.707106781};

    /**
     * Floating point coordinates of the ellipse
     */
    protected double dP, dQ, dR, dS;

    /**
     * Rounded integer coordinates of the ellipse
     */
    protected int iP, iQ, iR, iS;

    /**
     * Scaled X and Y offsets for one octant, filled by bres()
     */
    protected double[] dXq = new double[9];
    protected double[] dYq = new double[9];

    /**
     * Radius and center of the current curve
     */
    protected double dRad;
    protected double dCenterX;
    protected double dCenterY;

    /**
     * Constructs an HODEllipse with the given coordinates.
     * The ellipse is defined by its axes: P,S defines one axis and R,Q defines the other.
     *
     * @param P X coordinate of primary axis
     * @param Q Y coordinate of secondary axis
     * @param R X coordinate of secondary axis
     * @param S Y coordinate of primary axis
     */
    public HODEllipse(double P, double Q, double R, double S) {
        this.dP = P;
        this.dQ = Q;
        this.dR = R;
        this.dS = S;
        this.iP = (int) Math.round(P);
        this.iQ = (int) Math.round(Q);
        this.iR = (int) Math.round(R);
        this.iS = (int) Math.round(S);
    }

    /**
     * Gets the points which form this ellipse using Higher Order Differencing.
     * This method generates all points for a complete ellipse by:
     * 1. Calculating offsets for the first octant (0-45 degrees)
     * 2. Mirroring them to generate the remaining seven octants
     *
     * @param P Output array for X coordinates (at least 128 entries)
     * @param Q Output array for Y coordinates (at least 128 entries)
     * @param centerX Center x coordinate
     * @param centerY Center y coordinate
     * @return Number of points generated
     */
    public int getHODPoints(int[] P, int[] Q, int centerX, int centerY) {
        // A full ellipse writes at most 8 * 9 + 1 = 73 points, so 128 slots is a safe bound.
        if (P == null || Q == null || P.length < 128 || Q.length < 128) {
            return 0;
        }

        int point = 0;
        int bresPoint;
        int oldX, oldY;

        // Calculate radius
        dRad = Math.max(Math.abs(iP) + Math.abs(iS), Math.abs(iR) + Math.abs(iQ));
        dCenterX = centerX;
        dCenterY = centerY;

        if (dRad == 0) {
            // Degenerate case - single point at center
            P[0] = centerX;
            Q[0] = centerY;
            return 1;
        }

        bresPoint = bres(dRad);

        // Seeds the duplicate check with the axis endpoint, so a first computed point equal to it
        // is not stored.
        oldX = iP + centerX;
        oldY = iS + centerY;

        // Octant 1 - calculate directly
        for (int q = 0; q <= bresPoint; q++) {
            filletHODSegment(P, Q, point, dXq[q], dYq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 2 - mirror for backward traverse
        for (int q = bresPoint; q >= 0; q--) {
            filletHODSegment(P, Q, point, dYq[q], dXq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 3 - mirror
        for (int q = 0; q <= bresPoint; q++) {
            filletHODSegment(P, Q, point, -dYq[q], dXq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 4 - mirror
        for (int q = bresPoint; q >= 0; q--) {
            filletHODSegment(P, Q, point, -dXq[q], dYq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 5 - mirror
        for (int q = 0; q <= bresPoint; q++) {
            filletHODSegment(P, Q, point, -dXq[q], -dYq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 6 - mirror
        for (int q = bresPoint; q >= 0; q--) {
            filletHODSegment(P, Q, point, -dYq[q], -dXq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 7 - mirror
        for (int q = 0; q <= bresPoint; q++) {
            filletHODSegment(P, Q, point, dYq[q], -dXq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Octant 8 - mirror
        for (int q = bresPoint; q >= 0; q--) {
            filletHODSegment(P, Q, point, dXq[q], -dYq[q]);
            if (oldX != P[point] || oldY != Q[point]) {
                oldX = P[point];
                oldY = Q[point++];
            }
        }

        // Close the ellipse
        P[point] = P[0];
        Q[point++] = Q[0];

        return point;
    }

    /**
     * Fills dXq and dYq with the offsets of one octant scaled to the given
     * radius, taking every fifth entry of the sine/cosine tables.
     *
     * @param rad Radius
     * @return Index of the last filled entry
     */
    protected int bres(double rad) {
        // Fixed at nine samples whatever the radius, so the output size does not depend on how big
        // the ellipse is.
        int pointCount = 8; // index of the last of the 9 entries

        for (int q = 0; q < pointCount + 1; q++) {
            dXq[q] = rad * dXgxdq[5 * q + 2];
            dYq[q] = rad * dXgydq[5 * q + 2];
        }

        return pointCount;
    }

    /**
     * Calculates one point of the ellipse, with the Y axis inverted.
     *
     * @param P Output X coordinates
     * @param Q Output Y coordinates
     * @param point Current point index
     * @param dXq X value from lookup table
     * @param dYq Y value from lookup table
     */
    protected void filletHODSegment(int[] P, int[] Q, int point, double dXq, double dYq) {
        // P = (P * dXq / rad) + (R * dYq / rad)
        // Q = -((S * dXq / rad) + (Q * dYq / rad))
        P[point] = (int) Math.round((dP * dXq / dRad) + (dR * dYq / dRad) + dCenterX);
        Q[point] = (int) Math.round(-((dS * dXq / dRad) + (dQ * dYq / dRad)) + dCenterY);
    }

    /**
     * Calculates one point of the curve without inverting the Y axis
     * (used by FilletPts).
     */
    protected void filletHODSegment2(int[] P, int[] Q, int point, double dXq, double dYq) {
        P[point] = (int) Math.round((dP * dXq / dRad) + (dR * dYq / dRad) + dCenterX);
        Q[point] = (int) Math.round(((dS * dXq / dRad) + (dQ * dYq / dRad)) + dCenterY);
    }

    /**
     * Utility method to get ellipse points without instantiating the class.
     *
     * @param P X coordinate of primary axis
     * @param Q Y coordinate of secondary axis
     * @param R X coordinate of secondary axis
     * @param S Y coordinate of primary axis
     * @param Px Output array for X coordinates
     * @param Qy Output array for Y coordinates
     * @param centerX Center x coordinate
     * @param centerY Center y coordinate
     * @return Number of points generated
     */
    public static int getHODEllipse(double P, double Q, double R, double S,
            int[] Px, int[] Qy, int centerX, int centerY) {
        HODEllipse ellipse = new HODEllipse(P, Q, R, S);
        return ellipse.getHODPoints(Px, Qy, centerX, centerY);
    }

}
