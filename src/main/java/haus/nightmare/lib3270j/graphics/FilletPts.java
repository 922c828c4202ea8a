package haus.nightmare.lib3270j.graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for calculating rounded corners (fillets) using Higher Order
 * Differencing (HOD) algorithm.
 */
public class FilletPts extends HODEllipse {

    /**
     * Default number of steps per segment for fillet generation
     */
    public static final int DEFAULT_STEPS_PER_SEGMENT = 24;

    /**
     * Default constructor
     */
    public FilletPts() {
        // Zero axes; getFilletPoints overwrites dP, dQ, dR, dS and the centre for every corner
        // before any point is computed.
        super(0, 0, 0, 0);
    }

    /**
     * Calculates rounded corners (fillets) for a polygon
     *
     * @param P Array of x-coordinates
     * @param Q Array of y-coordinates
     * @param polapoints Number of points in the polygon
     * @param stepsPerSegment Number of steps per segment (0 for default)
     * @return Array containing [x[], y[]] arrays for the resulting polygon, or empty arrays if input is invalid
     */
    public static double[][] calculate(double[] P, double[] Q, int polapoints,
            int stepsPerSegment) {
        if (P == null || Q == null || polapoints <= 0) {
            return new double[][]{new double[0], new double[0]};
        }

        // Only the first n points are used, so a polapoints larger than either array is cut down
        // to fit instead of overrunning it.
        int n = Math.min(polapoints, Math.min(P.length, Q.length));
        if (n == 1) {
            return new double[][]{new double[]{P[0]}, new double[]{Q[0]}};
        }
        if (n == 2) {
            return new double[][]{new double[]{P[0], P[1]}, new double[]{Q[0], Q[1]}};
        }

        int steps = stepsPerSegment > 0 ? stepsPerSegment : DEFAULT_STEPS_PER_SEGMENT;
        // A step count of 1 to 3 is raised to 4, so every corner gets at least four points.
        steps = Math.max(4, steps);

        List<Double> xList = new ArrayList<Double>();
        List<Double> yList = new ArrayList<Double>();

        // The first vertex is emitted once here; every segment then adds points for k from 1 to
        // steps, so t = 0 never repeats a start point.
        xList.add(P[0]);
        yList.add(Q[0]);

        // Each interior vertex is the control point of a quadratic Bezier running from the
        // midpoint of its incoming edge to the midpoint of its outgoing edge. The first segment
        // starts at P[0] and the last ends at P[n-1], so both end vertices are kept exactly. With
        // n = 3 and steps = 24 the output has 1 + 2 * 24 = 49 points.
        for (int i = 0; i < n - 1; i++) {
            double sx = (i == 0) ? P[0] : (P[i - 1] + P[i]) / 2.0;
            double sy = (i == 0) ? Q[0] : (Q[i - 1] + Q[i]) / 2.0;
            double cx = P[i];
            double cy = Q[i];
            double ex = (i == n - 2) ? P[n - 1] : (P[i] + P[i + 1]) / 2.0;
            double ey = (i == n - 2) ? Q[n - 1] : (Q[i] + Q[i + 1]) / 2.0;
            for (int k = 1; k <= steps; k++) {
                double t = (double) k / steps;
                double omt = 1.0 - t;
                double rx = omt * omt * sx + 2.0 * omt * t * cx + t * t * ex;
                double ry = omt * omt * sy + 2.0 * omt * t * cy + t * t * ey;
                xList.add(rx);
                yList.add(ry);
            }
        }

        double[] outX = new double[xList.size()];
        double[] outY = new double[yList.size()];
        for (int i = 0; i < outX.length; i++) {
            outX[i] = xList.get(i);
            outY[i] = yList.get(i);
        }
        return new double[][]{outX, outY};
    }

    /**
     * Integer overload; results are rounded to the nearest integer.
     */
    public static int[][] calculate(int[] P, int[] Q, int polapoints, int stepsPerSegment) {
        if (P == null || Q == null || polapoints <= 0) {
            return new int[][]{new int[0], new int[0]};
        }
        int n = Math.min(polapoints, Math.min(P.length, Q.length));
        double[] dP = new double[n];
        double[] dQ = new double[n];
        for (int i = 0; i < n; i++) {
            dP[i] = P[i];
            dQ[i] = Q[i];
        }
        // The double version limits the count again, so passing n here gives the same result as
        // passing the original count.
        double[][] result = calculate(dP, dQ, n, stepsPerSegment);
        int m = result[0].length;
        int[] outX = new int[m];
        int[] outY = new int[m];
        for (int i = 0; i < m; i++) {
            outX[i] = (int) Math.round(result[0][i]);
            outY[i] = (int) Math.round(result[1][i]);
        }
        return new int[][]{outX, outY};
    }

    /**
     * Calculates number of points required for fillet calculation.
     *
     * @param polapoints Number of points in the polygon
     * @return Required number of points for output buffer
     */
    public int getPointsRequired(int polapoints) {
        // A fixed twenty slots per input point; negative counts give 0.
        return Math.max(0, polapoints * 20);
    }

    /**
     * Calculates rounded corners (fillets) using Higher Order Differencing.
     *
     * @param P Array of x-coordinates of polygon vertices
     * @param Q Array of y-coordinates of polygon vertices
     * @param polapoints Number of points in the polygon
     * @param R Output array for x-coordinates of fillet points
     * @param S Output array for y-coordinates of fillet points
     * @return Number of points generated in output arrays
     */
    public int getFilletPoints(int[] P, int[] Q, int polapoints, int[] R, int[] S) {
        if (P == null || Q == null || polapoints <= 0 || R == null || S == null) {
            return 0;
        }

        // Write index into R and S; it is only advanced when a new distinct point is stored.
        int outCount = 0;
        int point = 0;
        boolean sameFRow = false;

        // Check whether any point repeats the first one
        for (int i = 1; i < polapoints; i++) {
            // The scan runs to the end, so the flag is set if any later point equals the first
            // one, not just the last.
            if (P[i] == P[0] && Q[i] == Q[0]) {
                sameFRow = true;
            }
        }

        if (sameFRow) {
            // Drop consecutive identical points
            int[] FP = new int[polapoints];
            int[] FQ = new int[polapoints];
            FP[0] = P[0];
            FQ[0] = Q[0];
            int last = 0;

            for (int i = 1; i < polapoints; i++) {
                if (P[i] != FP[last] || Q[i] != FQ[last]) {
                    last++;
                    FP[last] = P[i];
                    FQ[last] = Q[i];
                }
            }

            // Use filtered arrays
            P = FP;
            Q = FQ;
            polapoints = last + 1;
        }

        // Initialize output
        R[outCount] = P[0];
        S[outCount] = Q[0];
        int oldX = P[0];
        int oldY = Q[0];
        outCount++;

        // A single point is written twice, so the caller always gets a result of at least two
        // points.
        if (polapoints == 1) {
            // Since there is no curve / fillet, we just duplicate the only point.
            R[outCount] = R[0];
            S[outCount++] = S[0];
            return outCount;
        }
        if (polapoints == 2) {
            // A single line segment: just add the second point.
            R[outCount] = P[1];
            S[outCount++] = Q[1];
            return outCount;
        }

        // Start, corner and end of the current fillet
        int[] u = new int[3];
        int[] v = new int[3];
        u[0] = P[point];
        v[0] = Q[point++];
        polapoints--;
        u[1] = P[point];
        v[1] = Q[point++];
        polapoints--;

        while (true) {
            if (polapoints == 0) {
                R[outCount] = u[1];
                S[outCount++] = v[1];
                return outCount;
            }
            u[2] = P[point];
            v[2] = Q[point];
            // Unless this is the final vertex, the fillet ends at the midpoint of the next edge;
            // the final vertex is reached exactly. Integer division truncates toward zero, so (3 +
            // 0) / 2 is 1.
            if (polapoints > 1) {
                // End the fillet halfway along the next edge
                u[2] = (u[2] + u[1]) / 2;
                v[2] = (v[2] + v[1]) / 2;
            }
            polapoints--;

            // Opposite corner of the parallelogram formed by start, corner and end. dP, dQ, dR and
            // dS are the offsets from it to start and end, so the arc runs from the start point
            // toward the end point.
            dCenterX = u[0] + u[2] - u[1];
            dCenterY = v[0] + v[2] - v[1];
            dP = u[0] - dCenterX;
            dQ = v[2] - dCenterY;
            dR = u[2] - dCenterX;
            dS = v[0] - dCenterY;

            int intP = (int) dP;
            int intQ = (int) dQ;
            int intR = (int) dR;
            int intS = (int) dS;

            // Sum of absolute axis components, used as the scale in bres(). Rounding to int means
            // a corner of zero size draws no arc and moves on to the next vertex.
            int rad = Math.max(Math.abs(intP) + Math.abs(intS), Math.abs(intR) + Math.abs(intQ));
            dRad = rad;

            if (rad == 0) {
                if (polapoints == 0) {
                    return outCount;
                }
                u[0] = oldX = u[2];
                v[0] = oldY = v[2];
                u[1] = P[point];
                v[1] = Q[point++];
                continue;
            }

            int bresPoint = bres(dRad);

            // Takes the first octant in order, then its mirror in reverse, giving a quarter curve
            // from start to end. A point is stored only when it differs from the previous one, so
            // repeats just overwrite the same slot.
            for (int i = 0; i <= bresPoint; i++) {
                filletHODSegment2(R, S, outCount, dXq[i], dYq[i]);
                if (oldX != R[outCount] || oldY != S[outCount]) {
                    oldX = R[outCount];
                    oldY = S[outCount++];
                }
            }

            for (int i = bresPoint; i >= 0; i--) {
                filletHODSegment2(R, S, outCount, dYq[i], dXq[i]);
                if (oldX != R[outCount] || oldY != S[outCount]) {
                    oldX = R[outCount];
                    oldY = S[outCount++];
                }
            }

            // Ensures the curve lands exactly on the end point when rounding missed it.
            if (oldX != u[2] || oldY != v[2]) {
                R[outCount] = u[2];
                S[outCount++] = v[2];
            }

            if (polapoints == 0) {
                return outCount;
            }

            // The end of this fillet becomes the start of the next one, and the next input vertex
            // becomes its corner.
            u[0] = oldX = u[2];
            v[0] = oldY = v[2];
            u[1] = P[point];
            v[1] = Q[point++];
        }
    }

}
