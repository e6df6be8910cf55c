/*
 * Fits pH titration curves, one per cluster of a PhDataSet, and turns each fit into parsed
 * Expression objects. fitPhCurve passes the data set's pH values and each cluster's shifts to
 * fitOneKernel. fitOneKernel runs multi-start Powell fits with one to four pKa values, each
 * through PhcOptimizer, and keeps the smallest model that the next larger one does not clearly
 * improve on. The chosen FitResult then supplies the pKa and shift constants for the expression
 * texts, and findExtrema supplies the turning points of the curve. Model parameters are laid out
 * as nka pKa values followed by nka+1 shifts.
 */
package bratenia.ccma.peaks.phc;

import bratenia.ccma.core.titration.PkaModel;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.StringUtils2;
import bratenia.utils.expr.Expression;
import bratenia.utils.events.FxThreads;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionPenaltyAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;

/**
 * Utility class for fitting pH titration curves of peak clusters.
 */
public final class PhcFinder
{
    private static final NumberFormat valueFormat= AppDefaults.VALUE_FORMAT.create();
    private static final NumberFormat coefFormat;
    static {
        // Grouping is off, so a constant such as 1234.5 is written without a thousands separator
        // that could be read as an extra comma-separated argument in the expression text.
        coefFormat= new DecimalFormat();
        coefFormat.setMaximumFractionDigits(7);
        coefFormat.setMinimumFractionDigits(1);
        coefFormat.setGroupingUsed(false);
    }

    /**
     * Find the PhC cluster curves of the given {@code PhDataSet}.
     * <p>
     * This method fits a curve for every cluster in the given
     * data set and returns a {@code ClusterResult} containing all of the
     * cluster expressions.
     *
     * @param dataSet The {@code PhDataSet} containing the PhC data to
     *  fit.
     * @param progress Optional progress reporter. May be {@code null}.
     * @param cancel Optional cancellation handle. May be {@code null}.
     * @return The {@code ClusterResult} describing all the clusters,
     *  or {@code null} if one or more curves cannot be found or the
     *  operation was cancelled.
     */
    public static ClusterResult fitPhCurve( final PhDataSet dataSet,
        final Gauge progress, final CancelToken cancel
    ) {
        FxThreads.assertFxThread(false);
        if (dataSet == null || dataSet.getClusterCount() < 1)
            throw new IllegalArgumentException();

        // Null progress and cancel arguments are replaced with no-op defaults, so the loop below
        // never needs null checks.
        final Gauge gauge= (progress == null) ? Gauge.NULL_GAUGE : progress;
        final CancelToken cancelToken= (cancel == null) ? CancelToken.NONE : cancel;

        // The same pH array is the x data for every cluster, and its min..max range bounds all of
        // the expressions built below.
        final double[] kernels= dataSet.getPhValues();
        ClusterResult result= new ClusterResult(ArrayStats.range(kernels));

        String status;
        for (int i= 0; i < dataSet.getClusterCount(); i++) {
            // Cancellation is checked only between clusters, so a fit that has started always runs
            // to completion first.
            if (cancelToken.isCancelled()) {
                result= null;
                break;
            }

            final FitResult fit= fitOneKernel(kernels, dataSet.getShifts(i));
            if (fit == null) {
                Log.log("ERROR: PH curve could not be found. Giving up.");
                // One failed cluster cancels the shared token and discards the whole result, so
                // callers get either every cluster or null.
                cancelToken.cancel();
                result= null;
                break;
            }
            final Range range= result.getRange();

            // Each cluster gets three expressions: the fitted curve, then the xform bound with the
            // invalid flag written as 0, then with it written as 1.
            result.addCluster(buildClusterExpression(fit, range),
                buildXformBoundExpression(fit, range, false),
                buildXformBoundExpression(fit, range, true)
            );

            status= "";
            final Double[] extrema= findExtrema(fit);
            if (extrema.length > 0) {
                status= " (extrema pH: ";
                for (final double ph : extrema) { status += valueFormat.format(ph) + " "; }
                // Drops the trailing space after the last value before closing the parenthesis,
                // giving e.g. " (extrema pH: 4.2 8.9)".
                status= status.substring(0, status.length() -1) + ")";
            }

            Log.log("  --> Optimized cluster " +i +" with " +fit.getModel().getPkaCount() +" pkas" +status);
            // Progress counts finished clusters; with 4 clusters, finishing cluster 0 reports
            // 0.25.
            gauge.setValue((i +1.0)/dataSet.getClusterCount());
        }

        // Every pass that did not break added exactly one cluster, so a non-null result holds one
        // entry per data set cluster.
        assert (result == null) || (result.getClusterCount() == dataSet.getClusterCount());
        return result;
    }


    /* static */ private static FitResult fitOneKernel(final double[] xi, final double[] yi) {
        if (xi == null || yi == null || xi.length < 3 || xi.length != yi.length)
            throw new IllegalArgumentException();

        // Chain along the possibilities and choose the one
        // that fits the model best with the SMALLEST number of pkas
        final List<FitResult> fitset= new LinkedList<FitResult>();

        //
        // see if there is a solution using one kernel
        //
        FitResult result= PhcFinder.fitBestKernel(xi, yi);
        // A model with k pKa values has 2k+1 parameters, so it is only tried when there are at
        // least that many points: 3, 5, 7 or 9.
        if (result != null)
            fitset.add(result);

        if(xi.length >= 5) {
            //
            // see if there is a solution using two kernels
            //
            result= fitTwoKernels(xi, yi);
            if (result != null)
                fitset.add(result);
        }

        if(xi.length >= 7) {
            //
            // see if there is a solution using three kernels
            //
            result= fitThreeKernels(xi, yi);
            if (result != null)
                fitset.add(result);
        }

        if(xi.length >= 9) {
            //
            // see if there is a solution using four kernels
            //
            result= fitFourKernels(xi, yi);
            if (result != null)
                fitset.add(result);
        }

        FitResult win, lose;
        // Candidates sit in increasing pKa count. The first is dropped whenever the second
        // improves on it; otherwise the first wins and the search stops, so a larger model never
        // gets compared once a step fails to improve.
        while (fitset.size() > 1) {
            win= fitset.get(0);
            lose= fitset.get(1);

            if (lose.isImprovementOver(win)) {
                fitset.remove(0);
            }
            else {
                // Clearing and re-adding the winner makes the list size 1, which ends the loop.
                fitset.clear();
                fitset.add(win);
            }
        }

        // Empty only when every tried model failed to optimize.
        return fitset.isEmpty() ? null : fitset.get(0);
    }



    /* static */ private static FitResult fitBestKernel(final double[] xi, final double[] yi) {
        if (xi == null || yi == null || xi.length < 3 || xi.length != yi.length)
            throw new IllegalArgumentException();

        // Both starting shifts are set to the mean shift, so only the pKa seed differs between
        // starts.
        final double vf= ArrayStats.mean(yi);
        FitResult   result= null;
        double[]    guess;

        double      chiSq, lowestSq= Double.POSITIVE_INFINITY;
        double      pKa1;

        // The pKa seeds are 1.0, 4.25, 7.5 and 10.75; the next step, 14.0, exceeds 13.
        for(pKa1= 1.0; pKa1 <= 13; pKa1 += 3.25)
        {
            guess= new double[] { pKa1, vf, vf };
            FitResult fitResult = new PhcOptimizer(xi, yi, 3, guess).fit();

            chiSq= (fitResult == null) ? Double.POSITIVE_INFINITY : fitResult.getMeanSquare();
            // Failed starts return null and are skipped; among the rest, the lowest mean squared
            // residual wins.
            if (fitResult != null && (chiSq < lowestSq)) {
                result= fitResult;
                lowestSq = chiSq;
            }
        }

        return result;
    }



    /* static */ private static FitResult fitTwoKernels(final double[] xi, final double[] yi) {
        if (xi == null || yi == null || xi.length < 5 || xi.length != yi.length)
            throw new IllegalArgumentException();

        final double vf= ArrayStats.mean(yi);
        FitResult   result= null;

        double[]    guess;
        double      chiSq, lowestSq= Double.POSITIVE_INFINITY;
        double      pKa1, pKa2;

        // There are 16 starts, from the 4 seeds for each pKa; pKa2 is offset by 0.1, so the two
        // seeds are never equal.
        for(pKa1= 1.0; pKa1 <= 13.0; pKa1 += 3.25) {
            for(pKa2= 1.1; pKa2 <= 13.0; pKa2 += 3.25) {
                guess= new double[] { pKa1, pKa2, vf, vf, vf };
                FitResult fitResult = new PhcOptimizer(xi, yi, 5, guess).fit();

                if (fitResult != null && ((chiSq= fitResult.getMeanSquare()) < lowestSq)) {
                    result= fitResult;
                    lowestSq= chiSq;
                }
            }
        }

        return result;
    }



    /* static */ private static FitResult fitThreeKernels(final double[] xi, final double[] yi) {
        if (xi == null || yi == null || xi.length < 7 || xi.length != yi.length)
            throw new IllegalArgumentException();

        final double vf= ArrayStats.mean(yi);

        FitResult   result= null;
        double[]    guess;
        double      chiSq, lowestSq= Double.POSITIVE_INFINITY;
        double      pKa1, pKa2, pKa3, Z;

        // There are 4 starts, with evenly spaced pKa triples shifted together: (1,4,7), (3,6,9),
        // (5,8,11) and (7,10,13).
        for(pKa1= 1.0, pKa2= 4.0, pKa3= 7.0, Z= 0.0; Z <= 6.0; Z += 2.0)
        {
            guess= new double[] { pKa1 +Z, pKa2 +Z, pKa3 +Z, vf, vf, vf, vf };
            FitResult fitResult = new PhcOptimizer(xi, yi, 7, guess).fit();

            if (fitResult != null && ((chiSq= fitResult.getMeanSquare()) < lowestSq)) {
                result= fitResult;
                lowestSq= chiSq;
            }
        }

        return result;
    }



    /* static */ private static FitResult fitFourKernels(final double[] xi, final double[] yi) {
        if (xi == null || yi == null || xi.length < 9 || xi.length != yi.length)
            throw new IllegalArgumentException();

        final double vf= ArrayStats.mean(yi);

        FitResult   result= null;
        double[]    guess;
        double      chiSq, lowestSq= Double.POSITIVE_INFINITY;
        double      pKa1, pKa2, pKa3, pKa4, Z;

        // There are 4 starts, with pKa quadruples shifted together from (1,3,5,7) up to
        // (7,9,11,13).
        for (pKa1= 1.0, pKa2= 3.0, pKa3= 5.0, pKa4= 7.0, Z= 0.0; Z <= 6.0; Z += 2.0)
        {
            guess= new double[] { pKa1 +Z, pKa2 +Z, pKa3 +Z, pKa4 +Z, vf, vf, vf, vf, vf };
            FitResult fitResult = new PhcOptimizer(xi, yi, 9, guess).fit();

            if (fitResult != null && ((chiSq= fitResult.getMeanSquare()) < lowestSq)) {
                result= fitResult;
                lowestSq= chiSq;
            }
        }

        return result;
    }




    /*
     * Constructs an Expression object describing the fitted equation.
     * The symbol that is substituted is "ph" and the constants are
     * written out with up to seven fraction digits.
     * 
     * {@see #buildXformBoundExpression}
     */
    /* static */ private static Expression buildClusterExpression(
        final FitResult fit, final Range xRange
    ) {
        final PkaModel model= fit.getModel();
        final int nka= model.getPkaCount();
        // The range argument ends in the literal symbol name ph and a trailing comma, so the
        // template can place the next fragment directly after it.
        final String range= valueFormat.format(xRange.getMin()) +", "
            +valueFormat.format(xRange.getMax()) +", ph,";
        final String kaCt= Integer.toString(nka) +", ";

        // The pKa list keeps its trailing ", " because more arguments follow it in the template.
        StringBuffer buf= new StringBuffer();
        for(int i= 0; i < nka; ++i) {
            buf.append(coefFormat.format(model.getPka(i)));
            buf.append(", ");
        }
        final String amps= buf.toString();

        // The model has nka+1 shift values, one more than the pKa count.
        buf= new StringBuffer();
        for (int i= 0; i < nka +1; ++i) {
            buf.append(coefFormat.format(model.getShift(i)));
            buf.append(", ");
        }
        // The last two characters are removed so that the shift list, the final argument here,
        // does not end in a separator.
        final String centers= buf.substring(0, buf.length() -2);

        final String expr= StringUtils2.format(Messages.phcFinderClusterCenterExpnText$,
            range, kaCt, amps, centers);
        
        final Expression e= Expression.parse(expr);
        // A template that does not parse is an internal error, not a data problem, so it is raised
        // unchecked rather than returned as null.
        if (e == null) throw new RuntimeException("invalid expression: \n" +expr);
        return e;
    }



    /*
     * Constructs an Expression object describing the function to compute the xform
     * bound parameter for center finding. The text differs depending on whether
     * the curve has no extrema or one or more extrema.<p>
     * 
     * {@see #buildClusterExpression}
     */
    /* static */ private static Expression buildXformBoundExpression(
        final FitResult fit, final Range xRange, final boolean invalidTop
    ) {
        final PkaModel model= fit.getModel();
        final int nka= model.getPkaCount();
        final String range= valueFormat.format(xRange.getMin()) +", "
            +valueFormat.format(xRange.getMax()) +", ph,";
        final String kaCt= Integer.toString(nka) +", ";

        StringBuffer buf= new StringBuffer();
        for(int i= 0; i < nka; ++i) {
            buf.append(coefFormat.format(model.getPka(i)));
            buf.append(", ");
        }
        final String amps= buf.toString();

        buf= new StringBuffer();
        for (int i= 0; i < nka +1; ++i) {
            buf.append(coefFormat.format(model.getShift(i)));
            buf.append(", ");
        }
        // Unlike buildClusterExpression, the shift list keeps its trailing separator because the
        // invalid flag and the other arguments follow it.
        String centers= buf.toString();

        // The flag is written as 1 or 0 so that the expression text can test it numerically.
        final String invalid= ((invalidTop ? 1 : 0) + ",");

        final String deltaX= "phdelta, minxform,";

        // Extrema are recomputed here, so the same fit gives the same list as the one logged by
        // fitPhCurve.
        final Double[] extrema= findExtrema(fit);
        final String numTopT= extrema.length + ", ";
        buf= new StringBuffer();
        for (Double xv : extrema) { buf.append(xv +", "); }
        // With no extrema the buffer is empty, and the empty string is used as is.
        final String topTs= extrema.length > 0
            ? buf.substring(0, buf.length() -2) : buf.toString();

        // The template variant depends on whether any extrema exist; only the variant used when
        // there are extrema receives the count and the extrema list.
        final String expn= (extrema.length == 0)
            ? StringUtils2.format(Messages.singular(Messages.phcFinderXformBoundExpnText$),
                range, kaCt, amps, centers, invalid, deltaX)
            : StringUtils2.format(Messages.plural(Messages.phcFinderXformBoundExpnText$),
                range, kaCt, amps, centers, invalid, deltaX,  numTopT, topTs);

        final Expression e2= Expression.parse(expn);
        if (e2 == null) throw new RuntimeException("invalid expression: \n" +expn);
        return e2;
    }



    /*
     * Scans across the area of the pH titration curve
     * to determine if there are extrema in between the associated
     * pKa values.
     */
    /* static */ private static Double[] findExtrema(final FitResult fit) {
        // always scan the whole kernel using a fixed spacing
        // although we should evaluate the quality of this step size
        final double dx= 0.1;
        // The coarse step dx finds a sign change; the fine step delta then places it to within
        // 0.01 pH.
        final double delta= 0.01;

        // The minimum change in model value for two consecutive extrema to both count.
        final double ykMin= (AppDefaults.SHIFT_TOLERANCE/10.0);

        final List<Double> tops= Lists.newLinkedList();
        final PkaModel model= fit.getModel();

        // The weights are the fit's pH x values, so the scan covers exactly the measured pH range.
        final Range xRange= ArrayStats.range(fit.getWeights());
        double y, y2, sign;
        double t= xRange.getMin();
        final double until= xRange.getMax() -dx;
        // The sign of f(t)-f(t+dx) is +1 when the curve falls and -1 when it rises; a change
        // between steps marks a turning point.
        sign= Math.signum(model.evaluate(t) -model.evaluate(t +dx));

        while (t < until) {
            y=  Math.signum(model.evaluate(t) -model.evaluate(t +dx));
            if (y != sign) {
                // there was a reversal. descend on it.
                sign= y;
                double xx= Double.NaN;
                // The refinement window spans one coarse step on each side of t, so it covers the
                // interval where the sign flipped.
                double xsign, lowerBound= t -dx;
                double upperBound= t +dx;

                xsign= Math.signum(model.evaluate(lowerBound) -model.evaluate(lowerBound +delta));
                // Takes the first fine step whose slope sign differs from the sign at the window's
                // lower edge.
                for (double x= lowerBound; x <= upperBound; x += delta) {
                    y2= Math.signum(model.evaluate(x) -model.evaluate(x + delta));
                    if (y2 != xsign) {
                        // reversal. should be a peak one way or the other
                        xsign= y2;
                        xx= x;
                        break;
                    }
                }

                // With assertions off, a refinement that finds no flip adds NaN to the list.
                assert !Double.isNaN(xx);
                tops.add(xx);
            }

            t += dx;
        }

        // drop extrema whose value differs too little from the previous one
        double xxLast= model.evaluate(xRange.getMin().doubleValue());
        // Iterates over a copy, because entries are removed from tops during the pass.
        for (Double top : new LinkedList<Double>(tops)) {
            t= top;
            final double xx= model.evaluate(t);

            // Compares each extremum with the previous one (the curve value at the range start for
            // the first); e.g. values 7.300 and 7.301 differ by less than a typical small
            // tolerance and drop the second.
            if (Math.abs(xxLast -xx) < ykMin)
                tops.remove(t);

            // The reference moves on even when the extremum was removed, so each comparison is
            // always with the immediately preceding candidate.
            xxLast= xx;
        }

        return tops.toArray(new Double[tops.size()]);
    }



    /* static */ private static class FitResult {
        /**
         * The weights hold the x (pH) values the fit was made on; findExtrema uses them only for
         * their range.
         */
        private final double[] weights, residuals;
        private final PkaModel model;
        private final double  meanSquare;
        public FitResult(final double[] params, final double[] res, final double[] w) {
            if (params == null || params.length < 3
                || res == null || w == null || res.length != w.length)
                throw new IllegalArgumentException();

            this.weights= w;
            this.model= new PkaModel(params);
            this.residuals= res;
            double sum= 0.0;
            for (final double yi : res) sum += (yi *yi);
            // Mean squared residual; e.g. residuals {0.1, -0.2} give (0.01+0.04)/2 = 0.025.
            this.meanSquare= sum /res.length;
        }

        /**
         * Returns true when this fit's mean absolute residual is lower than o's by more than
         * 0.0001. For example, o = {0.02, -0.03} and this = {0.01, 0.01} give (0.01+0.02)/2 =
         * 0.015, which is an improvement.
         */
        public boolean isImprovementOver(final FitResult o) {
            final double threshold= 0.0001;
            final double[] thisRes= this.getResiduals(),
                    thatRes= o.getResiduals();

            final int len= Math.min(thisRes.length, thatRes.length);
            double relChange= 0;
            for (int i= 0; i < len; ++i)
                relChange +=  Math.abs(thatRes[i]) -Math.abs(thisRes[i]);

            // Only the common length is compared, and if that length is zero the result is no
            // improvement.
            relChange= (len == 0) ? 0 : relChange /len;
            return relChange > threshold;
        }

        public double getMeanSquare() { return this.meanSquare; }

        public PkaModel getModel() { return this.model; }

        public double[] getResiduals() { return this.residuals; }

        public double[] getWeights() { return this.weights; }
    }



    /*
     * Fits a pKa model to a pH titration curve using a Powell optimizer
     * with the parameters bounded by a penalty adapter.
     */
    /* static */ private static class PhcOptimizer extends PowellOptimizer {
        /**
         * Holds the fixed optimization settings that fit() passes to optimize.
         */
        private final OptimizationData[] optimizationData;
        private double[] xValues, yValues,
            fitted= null, residualValues= null;

        PhcOptimizer(
            final double[] xi, final double[] yi, final int nParams, final double[] x0
        ) {
            // The relative and absolute convergence thresholds for the Powell search.
            super(1e-8, Math.ulp(1.0));

            Preconditions.checkArgument(xi.length == yi.length);
            Preconditions.checkArgument(xi.length >= 3);
            Preconditions.checkArgument(x0.length == nParams);
            Preconditions.checkArgument(nParams >= 3);

            // The first nParams/2 entries (the pKa values) are kept to [0, 14], and the rest (the
            // shifts) to [-999, 999]; e.g. nParams 5 bounds indices 0 and 1 as pKa values and 2 to
            // 4 as shifts.
            final double[] lowerBounds= lowerBounds(nParams),
                    upperBounds= upperBounds(nParams);

            final InitialGuess guess= new InitialGuess(x0);
            final MaxEval maxEval= new MaxEval(100000);
            final GoalType goalType= GoalType.MINIMIZE;
            // Outside the bounds, the penalty adapter returns a value starting at 100000 that
            // grows with the distance beyond the bounds, using scale 1 for every parameter,
            // instead of evaluating the objective.
            final ObjectiveFunction objFunc= new ObjectiveFunction(
                new MultivariateFunctionPenaltyAdapter(
                    new PhcObjective(xi, yi), lowerBounds, upperBounds,
                    100000, unitVector(nParams)
                )
            );

            this.optimizationData= new OptimizationData[] {
                maxEval, objFunc, goalType, guess
            };

            // The inputs are cloned, so the residuals in fit() are computed against the data as it
            // was at construction.
            this.yValues= yi.clone();
            this.xValues= xi.clone();
        }

        private static final double[] unitVector(final int nParams) {
            Preconditions.checkArgument(nParams >= 3);
            final double[] uv= new double[nParams];
            for (int i= 0; i < nParams; i++) uv[i]= 1;
            return uv;
        }

        private static final double[] upperBounds(final int nParams) {
            Preconditions.checkArgument(nParams >= 3);
            final double[] bounds= new double[nParams];
            // Because nParams is always odd here (2k+1), integer division nParams/2 equals the pKa
            // count k.
            for (int i= 0; i < nParams /2; i++) bounds[i]= 14;
            for (int i= nParams /2; i < nParams; i++) bounds[i]= 999;
            
            return bounds;
        }

        private static final double[] lowerBounds(final int nParams) {
            Preconditions.checkArgument(nParams >= 3);
            final double[] bounds= new double[nParams];
            for (int i= 0; i < nParams /2; i++) bounds[i]= 0;
            for (int i= nParams /2; i < nParams; i++) bounds[i]= -999;

            return bounds;
        }

        /**
         * Residuals are model minus observed at each x, computed from the optimized parameter
         * vector with the same static PkaModel.evaluate.
         */
        FitResult fit() {
            try {
                fitted= (double[]) optimize(this.optimizationData).getPoint().clone();
                residualValues= new double[xValues.length];
                for (int i= 0; i < xValues.length; i++)
                    residualValues[i]= PkaModel.evaluate(xValues[i], fitted) -yValues[i];

                return new FitResult(fitted, residualValues, xValues);
            }
            catch (Throwable ex) {
                // Any optimizer failure, including exceeding the 100000 evaluations, becomes null,
                // which the multi-start loops skip as a failed start.
                Log.log("WARNING: couldn't perform optimization");
                return null;
            }
        }
    }
}
