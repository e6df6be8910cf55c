package bratenia.ccma.fitting;

import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Fits lineshape peaks to spectral data.
 */
public class LineshapeFitter {
    /* Multiple of the spectrum's Hz width used as the maximum peak width. */
    private double widthFactor = 6.0d;

    /* Scaling factor for peak amplitude. */
    double scale;

    /* Spectral axis on which the fit is performed. */
    SpectralAxis spectrum;

    /* Data range to which to fit, in points. */
    Range range;

    /* Data to fit (normalized by scale). */
    double[] scaledData = null;

    /* Starting parameters (height, position, width for each peak). */
    double[] params = null;

    /* Upper and lower bounds for the parameters. */
    private double[] lowerBounds = null;
    private double[] upperBounds = null;

    /* Passed to the optimizer as its ignore-limits setting. */
    boolean ignoreLimits = true;

    /* Cancel token to tell the algorithm to stop. */
    CancelToken cancelToken = null;

    /* Maximum number of iterations for the algorithm to run. */
    int maxIterations = 500;

    /* Function to fit. */
    CurveOptimizer.ModelFunction model = new CurveOptimizer.ModelFunction() {
        @Override
        public void evaluate(double[] parameters, double[] result) {
            // Model index x corresponds to data point range.getMin() + x; for example, with a
            // range minimum of 120, index 0 is point 120.
            double rangeFirstPoint = range.getMin();
            // Initialize and check for user cancellation
            for (int rIndex = 0; rIndex < result.length; rIndex++) {
                result[rIndex] = 0;
            }
            // Checked once per evaluation; the exception unwinds the optimizer and is caught in
            // fit, which then returns null.
            if (cancelToken.isCancelled()) {
                throw new CancelledException();
            }

            // Sum the peaks at each point
            for (int x = 0; x < result.length; x++) {
                double xPts = x + rangeFirstPoint;
                // Parameters come in triples (height, position, width), one triple per peak, and
                // the peaks are summed at each point.
                for (int idx = 0; idx < parameters.length; idx += 3) {
                    double a0 = parameters[idx];
                    double cPts = parameters[idx + 1];
                    double dHzSq = parameters[idx + 2];
                    result[x] += DistributionFactory.lorentzian(xPts, a0, cPts, dHzSq);
                }
            }
        }
    };

    /**
     * Creates a fitter with the given ignore-limits setting.
     */
    public LineshapeFitter(boolean ignoredWhileOptimizing) {
        ignoreLimits = ignoredWhileOptimizing;
    }

    /**
     * Creates a fitter with the default ignore-limits setting (true).
     */
    public LineshapeFitter() {
    }

    /**
     * Fits the peaks at the given position in the data, return the new peaks,
     * or null if the fit was cancelled or failed.
     */
    public List fit(SpectralAxis spectrum, double[] data, Range range,
            List peaks, CancelToken cancelToken, Gauge gauge) {
        // Initialize algorithm variables
        if ((spectrum == null) || (range == null)) {
            throw new IllegalArgumentException();
        }
        this.spectrum = spectrum;
        // Data and heights are divided by ten times the spectrum's SI width so the optimizer works
        // on smaller values; heights are multiplied back after the fit.
        scale = spectrum.getSiWidth() * 10;
        scaledData = new double[data.length]; // preserve original array
        for (int i = 0; i < data.length; i++) {
            scaledData[i] = data[i] / scale;
        }
        // Rejects a range lying fully outside the data; a partly overlapping range is clipped to
        // the data below.
        if ((range.getMax() < 0.0)
                || (range.getMin() >= data.length)) {
            throw new IllegalArgumentException("bad range " + range);
        }

        // Default if no gauge is supplied
        if (gauge == null) {
            gauge = Gauge.NULL_GAUGE;
        }

        // Non-null cancel token only if not already canceled
        if (cancelToken == null) {
            this.cancelToken = CancelToken.NONE;
        } else {
            if (cancelToken.isCancelled()) {
                // A token that is already cancelled returns null before any work is done.
                return null;
            }
            this.cancelToken = cancelToken;
        }

        // With no peaks this empty list is returned, not null.
        List results = Lists.newLinkedList();

        // Real work only happens if there are peaks to fit.
        if ((peaks != null) && (peaks.size() > 0)) {
            double dblLower = range.getMin();
            double dblUpper = range.getMax();

            // Need the lower and upper points in the data range
            int lPts = Math.max(0, (int) Math.floor(dblLower));
            // The range is widened to whole points; for example, 10.3 to 20.6 becomes 10 to 21,
            // which is 12 points.
            int uPts = Math.min(data.length - 1, (int) Math.ceil(dblUpper));

            // Get the portion of the data used for fitting
            this.range = new Range(lPts, uPts);
            int dataSize = uPts - lPts + 1;
            double[] partData = new double[dataSize];
            for (int i = 0; i < partData.length; i++) {
                partData[i] = scaledData[i + lPts];
            }

            // Build peak starting values
            params = new double[3 * peaks.size()];
            for (int peak = 0; peak < peaks.size(); peak++) {
                AcwrValue aPeak = (AcwrValue) peaks.get(peak);
                params[3 * peak] = aPeak.amplitude / scale; // Height
                params[3 * peak + 1] = aPeak.center; // Position in PTS
                params[3 * peak + 2] = aPeak.width; // Width
            }

            // Build left and right hand bounds vectors
            lowerBounds = new double[params.length];
            upperBounds = new double[params.length];
            double minHzWidth = spectrum.getHzWidth() * 0.5;
            double maxHzWidth = spectrum.getHzWidth() * widthFactor;
            double maxHeightPts = 0;
            for (int i = 0; i < partData.length; i++) {
                maxHeightPts = Math.max(partData[i], maxHeightPts);
            }
            // Height is capped at twice the largest scaled data value in the window.
            maxHeightPts *= 2.0;
            Log.log("maxHeightPts= " + (maxHeightPts * scale));
            Log.log("maxHeightPts= " + ((maxHeightPts * scale) / spectrum.getSiWidth()) + " sw");
            double minPeakPts = uPts;
            double maxPeakPts = lPts;
            double epsilonPts = spectrum
                    .convertAxisDelta(Unit.PPM, Unit.PTS, 0.0015);
            for (int peak = 0; peak < peaks.size(); peak++) {
                AcwrValue aPeak = (AcwrValue) peaks.get(peak);
                lowerBounds[3 * peak] = 0;
                // Each position may move by the larger of its width and 0.0015 ppm in points,
                // clipped to the window.
                double fitderatedElbowWidthPts = Math.max(epsilonPts, 1.0 * aPeak.width);
                lowerBounds[3 * peak + 1] = Math.max(lPts, aPeak.center - fitderatedElbowWidthPts);
                upperBounds[3 * peak + 1] = Math.min(uPts, aPeak.center + fitderatedElbowWidthPts);
                minPeakPts = Math.min(minPeakPts, lowerBounds[3 * peak + 1]);
                maxPeakPts = Math.max(maxPeakPts, upperBounds[3 * peak + 1]);
                upperBounds[3 * peak] = maxHeightPts;
                lowerBounds[3 * peak + 2] = minHzWidth;
                upperBounds[3 * peak + 2] = maxHzWidth;
            }

            // More parameters than data points cannot be fitted, so null is returned.
            if (params.length > dataSize) {
                Log.log("Aborted algorithm: matrix is underspecified.");
                // Windows larger than 32768 points skip the fit and return the empty list.
                results = null;
            } else if (dataSize <= 32768) {

                // Log starting values.
                String tildes = new String("------------------------------");
                Log.log(tildes + tildes + tildes);
                Log.log("parameter starting values:");
                Log.log(tildes + tildes + tildes);
                for (int i = 0; i < params.length; i += 3) {
                    Log.log("peak " + ((i / 3) + 1));
                    Log.log("a=[" + params[i] + "," + lowerBounds[i] + ","
                            + upperBounds[i] + "]  " + "c=[" + params[i + 1]
                            + "," + lowerBounds[i + 1] + "," + upperBounds[i + 1] + "]  "
                            + "w=[" + params[i + 2] + "," + lowerBounds[i + 2] + ","
                            + upperBounds[i + 2] + "]  ");
                }
                Log.log(tildes + tildes + tildes);

                // initalize bounded counter
                BoundedCounter bc = new BoundedCounter(gauge, (maxIterations / 50));

                // Set up the algorithm
                double sumData = 0;
                CurveOptimizer algo = new CurveOptimizer();
                algo.setInitialGuess(params);
                algo.setTarget(partData);
                algo.setLowerBound(lowerBounds);
                algo.setUpperBound(upperBounds);
                algo.setModelFunction(model);
                algo.setJacobian(new PeakJacobian(bc));
                algo.setGradient(new PeakGradient(bc));
                algo.setIgnoreLimits(ignoreLimits);
                algo.setMaxIterations(maxIterations);
                for (int i = 0; i < partData.length; i++) {
                    sumData += partData[i];
                }

                // The tolerance is one millionth of the summed scaled data in the window.
                algo.setTolerance(3, sumData * 0.000001);
                Log.log("------------------------------------ setOpts " + 3 + " to " + sumData * 0.000001);

                // Run the algorithm, output results
                try {

                    algo.optimize();
                    Log.log("number of iterations =" + algo.getIterations());

                    // Evaluate the model with the fitted parameters
                    double[] newPeaks = algo.getOptimum();
                    // This overwrites partData with the fitted model; the value is not used
                    // afterwards.
                    model.evaluate(newPeaks, partData);
                    gauge.setValue(1d);

                    // Get all the peaks into the appropriate places
                    double newA = 0d, newC = 0d, newW = 0d;
                    for (int peak = 0; peak < peaks.size(); peak++) {
                        newA = scale * newPeaks[(3 * peak)];
                        newC = newPeaks[(3 * peak) + 1];
                        newW = newPeaks[(3 * peak) + 2];
                        // Negative heights are clamped to zero.
                        if (newA < 0d) {
                            newA = 0;
                        }
                        results.add(AcwrValue.of(newA, newC, newW));
                    }
                    assert results.size() == peaks.size();
                } catch (CancelledException e) {
                    Log.log("Aborted algorithm: user cancelled");
                    results = null;
                } catch (MaxCountExceededException e) {
                    // Hitting the iteration limit counts as a failed fit.
                    Log.log("Aborted algorithm: " + e.getMessage());
                    results = null;
                } catch (Throwable t) {
                    Log.log(t);
                    results = null;
                }
            }
        }
        return results;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /**
     * Sets the widthFactor parameter, the multiple of the spectrum's Hz width
     * used as the upper bound of the peak widths.
     * 
     * @param widthFactor
     *            the new width factor
     */
    public final void setWidthFactor(double widthFactor) {
        this.widthFactor = widthFactor;
    }

    /* Thrown when a user cancels the algorithm request. */
    private static class CancelledException extends RuntimeException {
        // Default constructor
        public CancelledException() {
        }
    }

    /* Uses the lineshape equation to compute the gradient at a point. */
    private class PeakGradient implements CurveOptimizer.GradientFunction {
        private final BoundedCounter bc;

        // Constructor takes a BoundedCounter
        private PeakGradient(BoundedCounter bc) {
            this.bc = bc;
        }

        @Override
        public void gradient(int point, double[] parameters, RealVector result) {
            // Get first point on range, increment the counter
            double rangeFirstPoint = range.getMin();
            bc.increment();

            // Iterate through the parameters, calculating the gradients
            for (int i = 0; i < parameters.length; i += 3) {
                // Extract the parameters
                double a0 = parameters[i];
                double cPts = parameters[i + 1];
                double dHzSq = parameters[i + 2];

                // Partial derivatives of the height * w^2 / (w^2 + 4x^2) lineshape with respect to
                // height, position and width.
                double dHzSquarde = (dHzSq * dHzSq);
                double xPts = point + rangeFirstPoint - cPts;
                double xPtsSquarde = 4 * xPts * xPts;
                double denomSquarde = dHzSquarde + xPtsSquarde;
                denomSquarde *= denomSquarde;

                // declare/initialize derivatives for equation
                double vertexPartial = dHzSquarde
                        / (dHzSquarde + xPtsSquarde);

                double positionPartial = (8 * a0 * dHzSquarde * xPts)
                        / denomSquarde;
                double widthPartial = 2 * xPtsSquarde * a0 * dHzSq
                        / denomSquarde;

                // store the answers in result
                result.setEntry(i, vertexPartial);
                result.setEntry(i + 1, positionPartial);
                result.setEntry(i + 2, widthPartial);
            }
        }
    }

    /* Calculates the Jacobian matrix for the lineshape data */
    private class PeakJacobian implements CurveOptimizer.JacobianFunction {
        private final BoundedCounter bc;

        // Constructor takes a BoundedCounter
        private PeakJacobian(BoundedCounter bc) {
            this.bc = bc;
        }

        @Override
        public void jacobian(final double[] parameters, final RealMatrix result) {
            // Get first point on range, increment the counter
            double rangeFirstPoint = range.getMin();
            bc.increment();

            // One row per data point and one column per parameter, in the same triple layout as
            // the model function.
            for (int point = 0; point < result.getRowDimension(); point++) {

                // Set the x-axis point in points
                double xPtsComponent = rangeFirstPoint + point;

                // Iterate through the parameters, calculating the gradients
                for (int param = 0; param < parameters.length; param += 3) {
                    // Extract the parameters
                    double a0 = parameters[param];
                    double cPts = parameters[param + 1];
                    double dHzSq = parameters[param + 2];

                    double dHzSquarde = (dHzSq * dHzSq);
                    double xPts = xPtsComponent - cPts;
                    double xPtsSquarde = 4 * xPts * xPts;
                    double denomSquarde = dHzSquarde + xPtsSquarde;
                    denomSquarde *= denomSquarde;

                    // declare/initialize derivatives for equation
                    double vertexPartial = dHzSquarde
                            / (dHzSquarde + xPtsSquarde);

                    double positionPartial = (8 * a0 * dHzSquarde * xPts)
                            / denomSquarde;
                    double widthPartial = 2 * xPtsSquarde * a0 * dHzSq
                            / denomSquarde;

                    // store the answers in result
                    result.setEntry(point, param, vertexPartial);
                    result.setEntry(point, param + 1, positionPartial);
                    result.setEntry(point, param + 2, widthPartial);
                }
            }
        }
    }

}
