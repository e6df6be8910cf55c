package bratenia.ccma.phase;

import bratenia.ccma.workload.Curve;

/**
 * Chart curve that evaluates a phase curve, interpolating linearly between points.
 */
final class PhaseCurveFunction implements Curve {

    /** The phase curve being evaluated. */
    private PhaseCurve curve;


    /**
     * Constructs a new curve function for the given phase curve.
     * 
     * @param curve The phase curve to evaluate; not null.
     */
    public PhaseCurveFunction(PhaseCurve curve) {
        // A null curve is rejected here, so evaluate() and findExtrema() never check for it.
        if (curve == null)
            throw new IllegalArgumentException();

        this.curve = curve;
    }

    @Override
    public final void findExtrema(double start, double end, double[] x2,
            double[] y) {
        assert (x2.length == 2 && y.length == 2) : "assertion 1";
        assert start <= end : "assertion 2";

        // The flat range is written, but the scan below still runs and overwrites it; with no data
        // every evaluate() gives 0.
        if (curve.size() == 0) {
            // No curve data: report a flat range.
            x2[0] = start;
            y[0] = 0;
            x2[1] = end;
            y[1] = 0;
        }

        double lowX = start;
        double lowY = evaluate(lowX);
        double highX = end;
        double highY = evaluate(highX);
        // The scan steps one whole point at a time; between integers evaluate() is linear, so
        // extremes fall on integer points or the ends.
        for (double xSpot = Math.ceil(start); xSpot <= end; xSpot += 1) {
            final double ySpot = evaluate(xSpot);

            if (ySpot > highY) {
                highX = xSpot;
                highY = evaluate(highX);
            }

            if (ySpot < lowY) {
                lowX = xSpot;
                lowY = evaluate(lowX);
            }
        }

        // The two results are ordered by x, not by y: x2[0] is the leftmost extreme, which may be
        // the high one.
        x2[0] = Math.min(lowX, highX);
        x2[1] = Math.max(lowX, highX);
        y[0] = evaluate(x2[0]);
        y[1] = evaluate(x2[1]);
    }

    @Override
    public final boolean isEmpty() {
        // A shared-array copy of EMPTY has size 0 too, so the size test covers copies that the
        // identity test misses.
        return curve == PhaseCurve.EMPTY || curve.size() == 0;
    }

    @Override
    public final double evaluate(double coord) {
        final int coordFloor = (int) Math.floor(coord);
        final int coordCeil = (int) Math.ceil(coord);
        final int curveSize = curve.size();

        double returnValue = 0;

        // Integer coordinates need no interpolation, e.g. 3.0 reads point 3 directly.
        if (coordFloor == coordCeil) {
            returnValue = (coordFloor >= 0 && coordFloor < curveSize ? curve
                    .valueAt(coordFloor) : 0);
        } else {
            // Neighbours outside the curve count as 0, so the line fades to 0 past either end.
            double x1 = (coordFloor >= 0 && coordFloor < curveSize ? curve
                    .valueAt(coordFloor) : 0);
            double x2 = (coordCeil >= 0 && coordCeil < curveSize ? curve
                    .valueAt(coordCeil) : 0);

            // Equation for line is y = mx + b
            //
            // Compute the scaling factor, m
            double m = (x2 - x1) / (coordCeil - coordFloor);

            // Field 'b' is 'x1' in the below code. We are already at "coordFloor"
            // so our line curve offset moves completely through our "coord" point.
            returnValue = m * (coord - coordFloor) + x1;
        }

        return returnValue;
    }

}
