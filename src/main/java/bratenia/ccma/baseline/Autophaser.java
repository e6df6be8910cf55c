/*
 * Picks zero- and first-order phase corrections for a spectrum in two stages and returns them as a
 * Phasing, or null on failure. autophase builds one PhaseDerivativeSpectrum, whose two component
 * arrays are passed by reference to every phasing step and objective. globalOptimize runs a Powell
 * search over both phases that minimizes EntropyObjective outside the central window. With local
 * tuning, the globally phased spectrum yields a baseline mask and two windows, and localOptimize
 * alternates Brent searches of one phase at a time against BaselineObjective until the result
 * stops moving. Each global or local candidate passes through fixPhaseInversion, which adds π to
 * the zero-order phase when the outer parts of the phased spectrum lean negative.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.StopWatch;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Automatically determines optimal phase correction values from an input spectrum.
 *
 */
public final class Autophaser {

    /**
     * With a non-null directory, computeBaselineMask writes the phased spectrum and its
     * baseline-only copy there, one value per line.
     */
    static final String debugDir = null; // when set, debug data files are written to this directory


    /**
     * Returns the phasing to apply, or null when the spectrum has fewer than 1024 real points or
     * the global stage fails. With localTuning set and a global result in hand, the local result
     * replaces the global one unless its last two rounds differ by more than 5 degrees on either
     * phase.
     */
    public final static Phasing autophase(final SpectralAxis spectrum, final boolean localTuning) {
        FxThreads.checkFxThread(false);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getRealPoints());
        // Short spectra are turned away before the stopwatch and banner start, so this message is
        // the only trace of that null.
        if (spectrum.getRealPoints().length < 1024) {
            Log.log("Spectrum is too small to autophase");
            return null;
        }
        final StopWatch watch = new StopWatch();

        Log.log(StringUtils2.banner(" STARTING AUTOPHASE ALGORITHM "));

        final PhaseDerivativeSpectrum deriv_spectrum = new PhaseDerivativeSpectrum(spectrum);

        Phasing global_phasing = globalOptimize(deriv_spectrum);

        boolean[] baseline_mask = null;
        IntRange first_order_local_window = null;
        IntRange zero_order_local_window = null;
        // The mask and the windows are computed only when the global stage succeeded and tuning
        // was requested; otherwise they stay null and the branches below skip local tuning.
        if (global_phasing != null && localTuning) {
            final double[] phased_spectrum = new double[deriv_spectrum.getPointCount()];
            ComplexArrays.applyPhasing(global_phasing, deriv_spectrum.getFirstOrderDerivs(), deriv_spectrum.getZeroOrderDerivs(), phased_spectrum);

            // A copy of the input axis carries the globally phased values, so mask building and
            // region finding work on the phased real part.
            final SpectralAxis globally_optimized_spectrum = new SpectralAxis(spectrum);
            globally_optimized_spectrum.setRealPoints(phased_spectrum);
            baseline_mask = computeBaselineMask(globally_optimized_spectrum);

            // A non-null result holds the left window at index 0 and the right window at index 1.
            // The first-order phase turns about point 0, so the zero-order phase is tuned on the
            // left window and the first-order phase on the right one.
            final IntRange[] regions = LocalRegionFinder.findLocalRegions(globally_optimized_spectrum, baseline_mask);
            if (regions == null) {
                first_order_local_window = null;
                zero_order_local_window = null;
            }
            else {
                first_order_local_window = regions[1];
                zero_order_local_window = regions[0];
            }
        }

        Phasing local_phasing = null;
        if (global_phasing == null) {
            // skip, already reported
        }
        else {
            // global phasing succeeded, let's see if we tune more or not.
            if (!localTuning) {
                Log.log("--> skipping local region tuning at user request.");
            }
            else {
                // Both windows are null here only when findLocalRegions returned null.
                if (first_order_local_window == null && zero_order_local_window == null) {
                    Log.log("--> tuning regions not found, skipping local tuning.");
                }
                else {
                    Log.log("--> local tuning first-order on: " + first_order_local_window);
                    Log.log("--> local tuning zero-order on: " + zero_order_local_window);

                    // Up to 20 rounds. A round counts as an improvement when either phase moved by
                    // more than 0.1 degree from the previous round, and a final gap of more than 5
                    // degrees on either phase counts as non-convergence.
                    final int max_iteration_count = 20;
                    final double solution_accuracy = 0.0017453292519943296; // 0.1 degrees in radians
                    final double coarse_accuracy = 0.08726646259971647; // 5 degrees in radians
                    final List<Phasing> solutions = Lists.newLinkedList();
                    local_phasing = global_phasing;
                    // best_phasing holds the latest round's result and previous_phasing the one
                    // before it. Their shared starting pair is only compared against in the first
                    // round, because the first successful round replaces it.
                    Phasing best_phasing = new Phasing(-1337., -1337.);
                    Phasing previous_phasing = best_phasing;
                    boolean improved = true;
                    // Ends after 20 rounds, when a step returns null, or when a round moved
                    // neither phase by more than 0.1 degree.
                    for (int iteration_count = 0; iteration_count < max_iteration_count && local_phasing != null && improved; iteration_count++) {
                        // Each round is one pass of coordinate descent. The first-order phase is
                        // searched on the right window with the zero-order phase held, then the
                        // zero-order phase is searched on the left window, starting from that
                        // result.
                        local_phasing = localOptimize(deriv_spectrum, baseline_mask, local_phasing, first_order_local_window, false);
                        if (local_phasing != null) {
                            local_phasing = localOptimize(deriv_spectrum, baseline_mask, local_phasing, zero_order_local_window, true);
                        }
                        if (local_phasing != null) {
                            solutions.add(local_phasing);
                        }

                        if (local_phasing != null) {
                            improved =
                                    Math.abs(best_phasing.getZeroOrderPhase() - local_phasing.getZeroOrderPhase()) > solution_accuracy
                                    || Math.abs(best_phasing.getFirstOrderPhase() - local_phasing.getFirstOrderPhase()) > solution_accuracy;
                            // Shifts the pair so that, after the loop, previous_phasing is the
                            // result of the round before the last one.
                            previous_phasing = best_phasing;
                            best_phasing = local_phasing;
                        }
                    }
                    if (local_phasing != null) {
                        // When the rounds ran out while the phases were still moving, a gap over 5
                        // degrees between the last two results discards the local result, and the
                        // global one is returned instead.
                        final boolean error =
                                Math.abs(previous_phasing.getZeroOrderPhase() - local_phasing.getZeroOrderPhase()) > coarse_accuracy
                                || Math.abs(previous_phasing.getFirstOrderPhase() - local_phasing.getFirstOrderPhase()) > coarse_accuracy;
                        if (error) {
                            Log.log("--> local tuning couldn't converge. skipping");
                            local_phasing = null;
                        }
                    }
                }
            }
        }

        // Falls back to the global result whenever local tuning was skipped, failed or was
        // discarded.
        Phasing final_phasing = global_phasing;
        if (local_phasing != null) {
            final_phasing = local_phasing;
        }
        if (final_phasing != null) {
            final_phasing = final_phasing.normalizeAngle();
            Log.logFormat("--> autophased spectrum to: [%.2f°, %.2f°]\n",
                    final_phasing.getZeroOrderDegrees(), final_phasing.getFirstOrderDegrees());
        } else {
            Log.log("ERROR while performing autophase.  No changes applied.");
        }
        Log.logFormat("--> Total Running Time: %.2f s\n", watch.getElapsedSeconds());

        Log.log(StringUtils2.banner(null));

        return final_phasing;
    }

    /**
     * Minimizes the entropy objective over both phases at once with Powell's method, starting from
     * a default Phasing, and then applies the inversion check.
     */
    private final static Phasing globalOptimize(final PhaseDerivativeSpectrum deriv_spectrum) {
        Preconditions.checkNotNull(deriv_spectrum);
        boolean error = false;

        // Global optimization scores entropy only outside the central (water) window.
        final IntRange central_window = LocalRegionFinder.centralWindow(deriv_spectrum);

        final Phasing starting_phasing = new Phasing();

        Phasing solution = null;
        if (!error) {
            final PowellPhaseOptimizer optimizer = new PowellPhaseOptimizer();
            // Exceeding the evaluation cap throws from the commons-math optimizer rather than
            // setting error. error is set only when the returned point does not hold exactly two
            // values.
            final double[] point = optimizer.minimizePhases(new EntropyObjective(starting_phasing, deriv_spectrum, central_window), starting_phasing);
            if (point.length != 2)
                error = true;
            else
                solution = new Phasing(point[0], point[1]);
        }

        if (!error) {
            solution = fixPhaseInversion(solution, deriv_spectrum);
        }
        if (!error) {
            // The phases are in radians and are converted to degrees only for this log line.
            Log.logUnlessFormat(true, "--> global optimization settled on: [%.2f°, %.2f°]\n",
                    solution.getZeroOrderPhase() * 180 / Math.PI,
                    solution.getFirstOrderPhase() * 180 / Math.PI);
            return solution;
        }
        else {
            Log.log("--> global optimization failed to find a solution.");
            return null;
        }
    }

    /**
     * Phases the spectrum with the candidate and checks the points left and right of the central
     * window together. If the most negative value there outweighs the most positive one, π is
     * added to the zero-order phase, which negates every phased point. Example: min -5 and max 3
     * give 5 > 3, so the flipped phasing is returned; min -2 and max 3 keep the candidate.
     */
    private final static Phasing fixPhaseInversion(final Phasing solution, final PhaseDerivativeSpectrum deriv_spectrum) {
        Preconditions.checkNotNull(deriv_spectrum);
        Preconditions.checkNotNull(solution);
        // phase the spectrum with the candidate solution
        final double[] phased_spectrum = new double[deriv_spectrum.getPointCount()];
        ComplexArrays.applyPhasing(solution, deriv_spectrum.getFirstOrderDerivs(), deriv_spectrum.getZeroOrderDerivs(), phased_spectrum);

        final IntRange window = LocalRegionFinder.centralWindow(deriv_spectrum);

        final IntRange full_range = deriv_spectrum.getPointRange();
        final IntRange left_range = new IntRange(full_range.getStart(), window.getStart());
        final IntRange right_range = new IntRange(window.getEnd(), full_range.getEnd());

        // Despite its name, this range covers both outer ranges, not only the left one.
        final Range<Double> left_intensity = Bounds2.union(
                ArrayStats.range(phased_spectrum, left_range.getStart(), left_range.getEnd()),
                ArrayStats.range(phased_spectrum, right_range.getStart(), right_range.getEnd()));
        if (Math.abs(left_intensity.getMin()) > Math.abs(left_intensity.getMax())) {
            Log.logUnless(true, "--> fixed phase inversion (global optimization)");
            return new Phasing(solution.getZeroOrderPhase() + Math.PI, solution.getFirstOrderPhase()).normalizeAngle();
        }
        else {
            return solution;
        }
    }

    /**
     * Searches one phase with Brent's method on local_window while the other stays fixed. That is
     * the zero-order phase when optimize_zero_order is true and the first-order phase otherwise.
     * The result then goes through fixPhaseInversion. A window with too little baseline makes the
     * BaselineObjective constructor throw, and that exception is not caught here.
     */
    private static final Phasing localOptimize(final PhaseDerivativeSpectrum deriv_spectrum, final boolean[] baseline_mask, final Phasing phasing, final IntRange local_window, final boolean optimize_zero_order) {
        Preconditions.checkNotNull(deriv_spectrum);
        Preconditions.checkNotNull(baseline_mask);
        Preconditions.checkNotNull(phasing);
        Preconditions.checkNotNull(local_window);
        Preconditions.checkArgument(local_window.size() > 0);
        boolean error = false;
        Phasing current_phasing = phasing;

        if (!error) {
            if (optimize_zero_order) {
                final BrentPhaseOptimizer optimizer = new BrentPhaseOptimizer();
                // The objective is built around current_phasing, so its baseline points and
                // outliers are chosen once, from the phasing before this search.
                final double zero_order_phase = optimizer.minimizeSinglePhase(new BaselineObjective(current_phasing, deriv_spectrum, baseline_mask, true, local_window), current_phasing.getZeroOrderPhase());
                current_phasing = new Phasing(zero_order_phase, current_phasing.getFirstOrderPhase());
            }
        }

        if (!error) {
            if (!optimize_zero_order) {
                final BrentPhaseOptimizer optimizer = new BrentPhaseOptimizer();
                final double first_order_phase = optimizer.minimizeSinglePhase(new BaselineObjective(current_phasing, deriv_spectrum, baseline_mask, false, local_window), current_phasing.getFirstOrderPhase());
                current_phasing = new Phasing(current_phasing.getZeroOrderPhase(), first_order_phase);
            }
        }

        if (!error) {
            // The inversion check always uses the central window and the whole spectrum, not
            // local_window.
            current_phasing = fixPhaseInversion(current_phasing, deriv_spectrum);
        }

        if (!error) {
            return current_phasing;
        }
        else {
            Log.log("--> local optimization failed to find a solution.");
            return null;
        }
    }

    /**
     * Starts from SignalMapper's map, where true marks points kept out of the baseline, and clears
     * marks that fit within the spread of nearby unmarked points. For each marked point, the
     * unmarked points in [i - mask_window, i + mask_window) give a min and a max. The point is
     * cleared when it lies strictly inside [min - range, max + range]. Example: neighbours from 1
     * to 3 give a range of 2, so a marked 4.5 is cleared and a marked 5.5 stays.
     */
    private static final boolean[] computeBaselineMask(final SpectralAxis spectrum) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkArgument(spectrum.getRealPoints().length > 0);
        final double baseline_thickening_threshold_hz = 10.;
        final boolean[] baseline_mask = SignalMapper.buildSignalMap(spectrum, false, true);

        // 10 Hz converted to points and truncated. At 0.5 Hz per point this is 20, so each
        // neighbourhood spans 40 points.
        final int mask_window = (int)spectrum.convertAxisDelta(Unit.HZ, Unit.PTS, baseline_thickening_threshold_hz);
        // Neighbourhoods are read from this copy, so marks cleared earlier in the pass do not turn
        // those points into baseline for later points.
        final boolean[] mask_copy = Arrays.copyOf(baseline_mask, baseline_mask.length);
        final double[] real_points = spectrum.getRealPoints();
        // Points closer than mask_window to either end keep their original mark, so neighbourhood
        // indices never leave the array.
        for (int i = mask_window; i < real_points.length - mask_window - 1; i++) {
            if (!mask_copy[i]) {
                continue;
            }

            double neighborhood_max = Double.NEGATIVE_INFINITY;
            double neighborhood_min = Double.POSITIVE_INFINITY;

            for (int j = i - mask_window; j < i + mask_window; j++) {
                if (mask_copy[j] == false) {
                    neighborhood_max = Math.max(neighborhood_max, real_points[j]);
                    neighborhood_min = Math.min(neighborhood_min, real_points[j]);
                }
            }

            // With no unmarked point in the neighbourhood, max stays at negative infinity and the
            // point stays marked.
            if (!Double.isInfinite(neighborhood_max)) {
                final double range = neighborhood_max - neighborhood_min;
                if (real_points[i] < neighborhood_max + range && real_points[i] > neighborhood_min - range) {
                    baseline_mask[i] = false;
                }
            }
        }

        if (debugDir != null) {
            final Path spectrum_output_file = Paths.get(debugDir).resolve("autophase-spectrum.dat");
            try (BufferedWriter bufferedWriter = Files.newBufferedWriter(spectrum_output_file, StandardCharsets.UTF_8)) {
                for (int i = 0; i < baseline_mask.length; i++) {
                    bufferedWriter.write(real_points[i] + "\n");
                }
            } catch (Throwable e) {
                Log.logThrowable(e);
            }
        }

        if (debugDir != null) {
            // Same length as the spectrum file, with masked points written as 0, so the two files
            // line up point by point.
            final Path signal_file = Paths.get(debugDir).resolve("autophase-baseline.dat");
            try (BufferedWriter bufferedWriter = Files.newBufferedWriter(signal_file, StandardCharsets.UTF_8)) {
                for (int i = 0; i < baseline_mask.length; i++) {
                    if (!baseline_mask[i]) {
                        bufferedWriter.write(real_points[i] + "\n");
                    }
                    else {
                        bufferedWriter.write("0\n");
                    }
                }
            } catch (Throwable e) {
                Log.logThrowable(e);
            }
        }

        return baseline_mask;
    }

    /**
     * A SpectralAxis copy holding a cloned real array plus two arrays split from its complex form.
     * Phasing code always passes them as (firstOrderDerivs, zeroOrderDerivs).
     */
    private static class PhaseDerivativeSpectrum extends SpectralAxis {


        final double[] firstOrderDerivs;
        final double[] zeroOrderDerivs;


        public PhaseDerivativeSpectrum(final SpectralAxis spectrum) {
            super(spectrum);
            FxThreads.checkFxThread(false);
            Preconditions.checkNotNull(spectrum.getRealPoints());
            setRealPoints(spectrum.getRealPoints().clone());
            final DataPoint[] complex_points = ComplexArrays.toComplex(spectrum.getRealPoints());
            firstOrderDerivs = new double[complex_points.length];
            zeroOrderDerivs = new double[complex_points.length];
            ComplexArrays.splitComplex(complex_points, true, firstOrderDerivs, zeroOrderDerivs);
        }

        public double[] getFirstOrderDerivs() { return firstOrderDerivs; }
        public double[] getZeroOrderDerivs() { return zeroOrderDerivs; }
    }

    /**
     * Powell's method with a relative tolerance of 1e-14 and an absolute tolerance of 1e-12, in
     * commons-math constructor order.
     */
    private static class PowellPhaseOptimizer extends PowellOptimizer {

        public PowellPhaseOptimizer() {
            super(1e-14, 1e-12);
        }

        /**
         * Starts from (zero-order, first-order) and returns the optimum in that order. More than
         * 400 evaluations makes optimize throw instead of returning a partial point.
         */
        public double[] minimizePhases(final MultivariateFunction objective, final Phasing starting_phasing) {
            Preconditions.checkNotNull(objective);
            Preconditions.checkNotNull(starting_phasing);

            final int max_eval = 400;

            final PointValuePair solution = optimize(
                    new MaxEval(max_eval),
                    new ObjectiveFunction(objective),
                    GoalType.MINIMIZE,
                    new InitialGuess(new double[] { starting_phasing.getZeroOrderPhase(), starting_phasing.getFirstOrderPhase()})
            );
            return solution.getPoint();
        }
    }

    /**
     * Entropy of the absolute point-to-point differences of the phased spectrum within a window.
     */
    private static class EntropyObjective implements MultivariateFunction {
        /**
         * Points inside this window are left out of the entropy sum.
         */
        private final IntRange region;

        private final double[] firstOrderDerivs;
        private final double[] zeroOrderDerivs;

        private EntropyObjective(final Phasing phasing, final PhaseDerivativeSpectrum deriv_spectrum, final IntRange window) {
            Preconditions.checkNotNull(phasing);
            Preconditions.checkNotNull(deriv_spectrum);
            Preconditions.checkNotNull(window);
            region = window;

            this.firstOrderDerivs = deriv_spectrum.getFirstOrderDerivs();
            this.zeroOrderDerivs = deriv_spectrum.getZeroOrderDerivs();
        }

        /**
         * point[0] is the zero-order phase and point[1] the first-order phase, matching the
         * initial guess built by PowellPhaseOptimizer.
         */
        @Override
        public double value(final double[] point) {
            final Phasing trial_phasing = new Phasing(point[0], point[1]);
            final double[] points = new double[firstOrderDerivs.length];
            ComplexArrays.applyPhasing(trial_phasing, firstOrderDerivs, zeroOrderDerivs, points);
            // Each evaluation phases the full spectrum, but the window does not contribute to the
            // entropy.
            return entropy(points, region);
        }

        /**
         * Shannon entropy of the normalized absolute differences outside the window. Sharp peaks
         * on a flat baseline concentrate the mass on few points and score low. Example:
         * differences 1, 1 and 2 sum to 4 and normalize to 0.25, 0.25 and 0.5, giving 2·0.25·ln4 +
         * 0.5·ln2 ≈ 1.04.
         */
        private static final double entropy(final double[] spectrum, IntRange window) {
            if (window == null) {
                // A null window becomes a range at negative indices, which no array index falls
                // inside, so every point counts.
                window = new IntRange(-1337, -1337);
            }
            final double[] derivs = spectrum.clone();

            // difference to compute slope, then take magnitude
            SpectrumMath.differenceInPlace(derivs);
            for (int pointId = 0; pointId < derivs.length; pointId++) {
                derivs[pointId] = Math.abs(derivs[pointId]);
            }

            // sum
            double sum = 0;
            for (int pointId = 0; pointId < derivs.length; pointId++) {
                if (!window.contains(pointId))
                    sum += derivs[pointId];
            }

            // normalize
            for (int pointId = 0; pointId < derivs.length; pointId++) {
                // The whole array is divided by the sum outside the window. Only entries outside
                // the window are used afterwards, so those entries sum to 1.
                derivs[pointId] /= sum;
            }

            // calculate entropy
            double entropy = 0;
            for (int pointId = 0; pointId < derivs.length; pointId++) {
                // Zero entries are skipped, treating 0·ln0 as 0. If every difference outside the
                // window is 0, the division gave NaN, which fails this test, so the entropy is 0.
                if (derivs[pointId] > 0) {
                    if (!window.contains(pointId))
                        entropy -= derivs[pointId] * Math.log(derivs[pointId]);
                }
            }

            return entropy;
        }

    }

    /**
     * Univariate phase optimizer, searching one full turn either side of the current phase.
     */
    private static class BrentPhaseOptimizer extends BrentOptimizer {

        /**
         * Relative tolerance 1e-6 and absolute tolerance 1e-10, in commons-math constructor order.
         */
        public BrentPhaseOptimizer() {
            super(1e-6, 1e-10);
        }

        /**
         * Brackets the search from current - 2π to current + 2π, with current as the start value.
         * More than 200 evaluations makes optimize throw.
         */
        public double minimizeSinglePhase(final UnivariateFunction objective, final double current_phase) {
            final double search_interval = 2 * Math.PI;
            final int max_evaluations = 200;

            final UnivariatePointValuePair solution = optimize(
                    new MaxEval(max_evaluations),
                    new UnivariateObjectiveFunction(objective),
                    GoalType.MINIMIZE,
                    new SearchInterval(current_phase - search_interval, current_phase + search_interval, current_phase)
            );
            return solution.getPoint();
        }

    }

    /**
     * Scores one trial phase by how far the phased baseline points in a window stray from their
     * own least-squares line. The constructor picks the baseline points and outliers once, from
     * the phasing it is given. value swaps the trial phase into one slot and calls baselineError.
     */
    private static class BaselineObjective implements UnivariateFunction {
        private final Phasing trialPhase;
        private final boolean useFirstOrder;

        private final double[] firstOrderDerivs;
        private final double[] zeroOrderDerivs;

        private final int[] baselineIndices;
        private final int[] outlierIndices;

        private BaselineObjective(final Phasing phasing, final PhaseDerivativeSpectrum deriv_spectrum, final boolean[] baseline_mask, final boolean use_first_order, final IntRange entropy_window) {
            Preconditions.checkNotNull(phasing);
            Preconditions.checkNotNull(deriv_spectrum);
            Preconditions.checkNotNull(entropy_window);
            Preconditions.checkArgument(entropy_window.getStart() >= 0);
            Preconditions.checkArgument(entropy_window.getEnd() < deriv_spectrum.getPointCount());

            trialPhase = phasing;
            useFirstOrder = use_first_order;

            this.firstOrderDerivs = deriv_spectrum.getFirstOrderDerivs();
            this.zeroOrderDerivs = deriv_spectrum.getZeroOrderDerivs();

            final int length = entropy_window.getLength();
            final int start = entropy_window.getStart();
            final int end = start + length;

            // determine intensity range
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            // The intensity range comes only from points the mask leaves unmarked. If every point
            // in the window is marked, min and max stay infinite and construction throws.
            for (int pointId = start; pointId < end; pointId++) {
                if (baseline_mask[pointId])
                    continue;

                final double zero_order_deriv = ComplexArrays.phasedValue(phasing, firstOrderDerivs, zeroOrderDerivs, pointId);
                if (zero_order_deriv < min)
                    min = zero_order_deriv;
                if (zero_order_deriv > max)
                    max = zero_order_deriv;
            }
            if (Double.isInfinite(min) || Double.isInfinite(max))
                throw new RuntimeException("no baseline found");

            // widen the intensity range around the baseline
            final double cut1_min = min - (max - min) / 2;
            final double cut1_max = max + (max - cut1_min) / 2;

            // find baseline where intensity permits
            final List<Integer> baseline_points = Lists.newLinkedList();
            final List<Integer> outliers = new ArrayList<>();
            // Every point in the window is classified here, marked or not. Values strictly between
            // the cuts become baseline candidates, values above cut1_max become outliers, and the
            // rest, including exactly 17.5 in the example, are dropped.
            for (int i = start; i < end; i++) {
                final double intensity = ComplexArrays.phasedValue(phasing, firstOrderDerivs, zeroOrderDerivs, i);
                if (intensity > cut1_min && intensity < cut1_max) {
                    baseline_points.add(i);
                }
                else if (intensity > cut1_max) {
                    outliers.add(i);
                }
            }
            // The regression needs at least three candidates; fewer throws, and the exception
            // propagates through localOptimize.
            if (baseline_points.size() <= 2) {
                throw new RuntimeException("not enough baseline found");
            }

            final List<Integer> final_baseline_points = thinBaseline(baseline_points);

            baselineIndices = new int[final_baseline_points.size()];
            for (int i = 0; i < baselineIndices.length; i++) {
                baselineIndices[i] = final_baseline_points.get(i);
            }

            outlierIndices = new int[outliers.size()];
            for (int i = 0; i < outliers.size(); i++) {
                outlierIndices[i] = outliers.get(i);
            }

        }

        @Override
        public double value(final double phase) {
            // When useFirstOrder is true, the trial phase replaces the zero-order phase; otherwise
            // it replaces the first-order phase. localOptimize passes true when it searches the
            // zero-order phase.
            final Phasing testPhase = useFirstOrder ? new Phasing(phase, trialPhase.getFirstOrderPhase()) : new Phasing(trialPhase.getZeroOrderPhase(), phase);
            final double error = baselineError(testPhase);
            assert error >= 0;
            return error;
        }

        /**
         * Fits a line to the phased baseline points against their indices and sums the absolute
         * residuals. If the outliers lie, in net, below that line, the sum is multiplied by four,
         * for example from 2.0 to 8.0. With no outliers, sum_outliers stays 0 and no penalty
         * applies.
         */
        private final double baselineError(final Phasing phase) {
            Preconditions.checkNotNull(phase);
            final SimpleRegression fit = new SimpleRegression(true);
            for (final int pointId : baselineIndices) {
                final double intensity = ComplexArrays.phasedValue(phase, firstOrderDerivs, zeroOrderDerivs, pointId);
                fit.addObservation(new double[]{(double)pointId}, intensity);
            }
            fit.regress();
            final double intercept = fit.getIntercept();
            final double slope = fit.getSlope();

            double sum = 0;
            for (final double pointId : baselineIndices) {
                final double value = ComplexArrays.phasedValue(phase, firstOrderDerivs, zeroOrderDerivs, (int) pointId);
                final double regression_intensity = slope * pointId + intercept;
                sum += Math.abs(value - regression_intensity);
            }

            // penalize phasings that leave the outliers below the fitted baseline
            double sum_outliers = 0;
            for (final int pointId : outlierIndices) {
                final double value = ComplexArrays.phasedValue(phase, firstOrderDerivs, zeroOrderDerivs, pointId);
                final double regression_intensity = slope * pointId + intercept;
                sum_outliers += value - regression_intensity;
            }
            if (sum_outliers < 0) {
                sum *= 4;
            }

            return sum;
        }

        /**
         * Keeps every point_interval-th candidate, where point_interval = ceil(size / 2500), but
         * only when that interval exceeds 2. Example: 6000 candidates give an interval of 3,
         * keeping 2000 points. 5000 candidates give 2, so all 5000 are kept.
         */
        private List<Integer> thinBaseline(final List<Integer> baseline_candidates) {
            Preconditions.checkNotNull(baseline_candidates);
            // keep every point_interval-th candidate when there are too many
            final double desired_maximum = 2500;
            final int point_interval = (int)Math.ceil((double)baseline_candidates.size() / desired_maximum);

            final List<Integer> thinned_baseline_points;
            if (point_interval <= 2) {
                thinned_baseline_points = baseline_candidates;
            }
            else {
                thinned_baseline_points = Lists.newLinkedList();
                for (int i = 0; i < baseline_candidates.size(); i += point_interval) {
                    thinned_baseline_points.add(baseline_candidates.get(i));
                }
            }
            return thinned_baseline_points;
        }
    }

}
