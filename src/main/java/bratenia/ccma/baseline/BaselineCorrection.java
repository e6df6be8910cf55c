package bratenia.ccma.baseline;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.StopWatch;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.math.ArrayStats;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.LowerSymmBandMatrix;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import static bratenia.ccma.core.units.Unit.HZ;
import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log10;
import static java.lang.Math.pow;

/**
 * Provides an automatic baseline correction method.
 */
public final class BaselineCorrection {

    /** Sentinel returned when a parameter cannot be read */
    private static final int TROUBLE = -1337;

    static {
        // Each preference value holds three colon-separated counts. If any one of them fails to
        // parse, all three fall back to the built-in defaults together, so a partial override is
        // never applied.
        int n0 = parseParamAt("platform.bcfinder.cmxspline.bp.num.windows.values", 0).intValue();
        int n1 = parseParamAt("platform.bcfinder.cmxspline.bp.num.windows.values", 1).intValue();
        int n2 = parseParamAt("platform.bcfinder.cmxspline.bp.num.windows.values", 2).intValue();
        if (n0==TROUBLE || n1==TROUBLE || n2==TROUBLE) {
            cmxSplineBpLow = 15;
            cmxSplineBpMid = 30;
            cmxSplineBpHigh = 50;
        } else {
            cmxSplineBpLow = n0; cmxSplineBpMid = n1; cmxSplineBpHigh = n2;
        }
    }

    /** Low number of windows (breakpoints). */
    public static int cmxSplineBpLow;
    /** Default number of windows (breakpoints). */
    public static int cmxSplineBpMid;
    /** High number of windows (breakpoints). */
    public static int cmxSplineBpHigh;

    static {
        // As above, all three Whittaker breakpoint counts come from the preference or none do. The
        // defaults 30/60/120 apply whenever any index is missing or unparsable.
        int ln0 = parseParamAt("platform.bcfinder.whittaker.num.bp.values", 0).intValue();
        int ln1 = parseParamAt("platform.bcfinder.whittaker.num.bp.values", 1).intValue();
        int ln2 = parseParamAt("platform.bcfinder.whittaker.num.bp.values", 2).intValue();
        if (ln0==TROUBLE || ln1==TROUBLE || ln2==TROUBLE) {
            whittakerBpLow = 30;
            whittakerBpMid = 60;
            whittakerBpHigh = 120;
        } else {
            whittakerBpLow = ln0; whittakerBpMid = ln1; whittakerBpHigh = ln2;
        }
    }

    /** Low number of breakpoints. */
    public static int whittakerBpLow;
    /** Default number of breakpoints. */
    public static int whittakerBpMid;
    /** High number of breakpoints. */
    public static int whittakerBpHigh;

    static {
        // Only two values, min and max, are read from the preference. The default lambda is
        // derived from them and is never read directly.
        double l0 = parseParamAt("platform.bcfinder.whittaker.lambda.values", 0).doubleValue();
        double l1 = parseParamAt("platform.bcfinder.whittaker.lambda.values", 1).doubleValue();
        if (l0==TROUBLE || l1==TROUBLE) {
            whittakerLambdaMin = 1e6;
            whittakerLambdaDefault = 1e9;
            whittakerLambdaMax = 1e12;
        } else {
            // The default is the geometric midpoint of the two values. For min 1e6 and max 1e12,
            // log10 gives 6 and 12, their midpoint is 9, and the default is 1e9, which matches the
            // fallback default.
            whittakerLambdaMin = l0;
            whittakerLambdaMax = l1;
            // geometric midpoint of the min and max values
            whittakerLambdaDefault = pow(
                    10.0,
                    (log10(l1)- log10(l0))/2 + log10(l0)
            );
        }
    }

    /** Minimum lambda parameter value for the Whittaker baseline method */
    public static double whittakerLambdaMin;
    /** Maximum lambda parameter value for the Whittaker baseline method */
    public static double whittakerLambdaMax;
    /** Default lambda parameter value for the Whittaker baseline method */
    public static double whittakerLambdaDefault;

    /** Separator between the pairs of a baseline parameter string. */
    private static final String PARAM_PATTERN = ",";
    /** Separator between key and value of a baseline parameter pair. */
    private static final String KV_PATTERN = ":";

    /** Region in ppm given zero weight in the Whittaker fit */
    private static final Range BKG_REJECT = new Range(4.45, 5.2);
    /** Width in Hz of a small region used to average points at the ends of the spectrum */
    private static final int EDGE_WIDTH_HZ = 30;

    /**
     * Convert the parameter map to a macro-friendly string.
     *
     * @param params well formatted baseline parameter map
     * @return macro-friendly baseline parameter string with the form "param1:value1,param2:value2,..."
     */
    public static String toParamString(Map<String,Object> params) {
        // The keys and values are joined as "k:v,k:v". No escaping is done, so a value containing
        // ',' or ':' would not read back through lookupParam. The order follows the map's
        // iteration order.
        String str = "";
        for (final Map.Entry<String,Object> ent : params.entrySet()) {
            if (!str.isEmpty()) {
                str += ",";
            }
            // A null value here throws a NullPointerException.
            str += ent.getKey() + ":" + ent.getValue().toString();
        }
        return str;
    }

    /**
     * Parse the parameter string and return a map containing well formatted values.
     * @param type The type of baseline correction
     * @param str baseline parameter string
     * @return Map<String,Object> containing parameter values
     */
    public static final Map<String,Object> readParameters(BaselineType type, String str) {
        // Missing or unparsable entries get the Mid or Default values, so the returned map always
        // has every key that createBaseline reads for the CMX and Whittaker types. Other types get
        // an empty map.
        final Map<String,Object> p = new HashMap<>();

        switch (type) {
            // read the ("spline.num.bp.windows", <integer>) pair
            case CMX_SPLINE:
                // TROUBLE comes back as a Double, so intValue maps it to -1337 and the comparison
                // below works. A value written as 12.7 is truncated to 12.
                final int bpw = lookupParam(str, "spline.num.bp.windows").intValue();
                p.put("spline.num.bp.windows", (bpw==TROUBLE ? cmxSplineBpMid : bpw));
                break;
            // read the ("wh_spline.num.bp", <integer>) and ("wh_spline.lambda", <number>) pairs
            case WHITTAKER_SPLINE:
                final int bp = lookupParam(str, "wh_spline.num.bp").intValue();
                p.put("wh_spline.num.bp", (bp==TROUBLE ? whittakerBpMid : bp));
                final double lambda = lookupParam(str, "wh_spline.lambda").doubleValue();
                // Lambda is compared against TROUBLE as a double. An explicit lambda of -1337
                // would therefore also be replaced by the default.
                p.put("wh_spline.lambda", (lambda==TROUBLE ? whittakerLambdaDefault : lambda));
                break;
            default:
                break;
        }

        return p;
    }

    /**
     * Convert the breakpoints of the given baseline correction effect to a string compatible
     * with macro syntax.
     * @param baseline baseline correction effect
     * @param axis spectral axis
     * @return {@code String} containing tuples describing breakpoints
     * @throws NullPointerException if either arg is null
     */
    public static String formatPoints(bratenia.ccma.effect.BaselineCorrection baseline, SpectralAxis axis) {
        // Each breakpoint is written as "ppm,y:", with the point x converted from points to ppm.
        checkNotNull(baseline);
        checkNotNull(axis);
        final StringBuilder sb = new StringBuilder();
        for (final Point2D p : baseline) {
            sb.append(axis.convertAxisUnit(PTS, PPM, p.getX()));
            sb.append(',');
            sb.append(p.getY());
            sb.append(':');
        }
        // This drops the trailing ':'. With no breakpoints the builder is empty and
        // substring(0,-1) throws.
        return sb.substring(0,sb.length()-1);
    }

    /**
     * Convenience method to produce a baseline correction effect based on the parameters
     * of the given settings.
     * @param settings baseline correction parameters
     * @param axis immutable abstraction of the spectrum
     * @return baseline effect or null if the type is not handled
     */
    public static bratenia.ccma.effect.BaselineCorrection createBaseline(BaselineSettings settings, SpectralAxis axis) {
        // The option casts assume the map was built by readParameters or by the baseline methods.
        // A missing key gives a NullPointerException.
        bratenia.ccma.effect.BaselineCorrection correction = null;
        switch (settings.getType()) {
            case CMX_SPLINE:
                correction = cmxSplineBaseline(axis, ((Number)settings.getOptions().get("spline.num.bp.windows")).intValue());
                break;
            case WHITTAKER_SPLINE:
                final Number bp = (Number)settings.getOptions().get("wh_spline.num.bp");
                final Number lambda = (Number)settings.getOptions().get("wh_spline.lambda");
                correction = whittakerBaseline(axis, bp.intValue(), lambda.doubleValue());
                break;
            case LINEAR:
                correction = linearBaseline(axis);
                break;
            default:
                break;
        }
        return correction;
    }

    /**
     * Create a linear baseline based on average values near each edge of the spectrum.
     *
     * @param axis sample data with a non-null array of at least size 2
     * @return a linear baseline correction with exactly two breakpoints
     * @throws NullPointerException if axis is null or contains a null array
     */
    public static final bratenia.ccma.effect.BaselineCorrection linearBaseline(SpectralAxis axis) {
        checkNotNull(axis);
        checkNotNull(axis.getData());
        // find points for line segment at the edges of the spectrum
        final double[] x = axis.getData();
        // N is the last index, not the length.
        final int N = x.length-1;
        // The edge averaging window is about 30 Hz converted to a number of points.
        final int width = (int)axis.convertAxisDelta(HZ, PTS, EDGE_WIDTH_HZ);
        final double yl = ArrayStats.mean(x,0,width);
        // The high-end mean covers the last `width` points ending at index N.
        final double yh = ArrayStats.mean(x,N-width,N);
        // boundary points are at the edge extremum so the effect fills the entire spectrum
        final Point2D p0 = new Point2D(0,yl);
        // The right breakpoint is placed one past the last index, at x = length, so the line spans
        // every sample.
        final Point2D p1 = new Point2D((N+1),yh);
        // create a new segment effect from those two points
        final bratenia.ccma.effect.BaselineCorrection linear = new bratenia.ccma.effect.BaselineCorrection(
                new BaselineSettings(BaselineType.LINEAR),
                p0, p1
        );
        assert linear.breakpointCount()==2;
        return linear;
    }

    /**
     * Calculate cubic spline baseline breakpoints based on the raw data from axis.
     *
     * @param axis sample data with a non-null array of at least size 2
     * @param nbpw the number of spline windows
     * @return a baseline correction effect based on the input parameters
     * @throws NullPointerException if axis is null or contains a null array
     */
    public static final bratenia.ccma.effect.BaselineCorrection cmxSplineBaseline(SpectralAxis axis, int nbpw) {
        // Zero or a negative window count selects the automatic mode, which uses every unmasked
        // sampled point instead of windowed selection.
        final boolean auto = nbpw <= 0;
        // FX thread dispatch is disabled before the work starts and is not re-enabled here.
        FxThreads.setEnabled(false);
        checkNotNull(axis);
        checkNotNull(axis.getData());
        Log.log(StringUtils2.banner(" STARTING AUTO BASELINE CORRECTION "));
        StopWatch sw = new StopWatch();

        // select breakpoints based on fixed width for peak filtering
        final boolean[] signal = SignalMapper.buildSignalMap(axis, true, false);
        // In auto mode unmaskedPoints steps by length/5000. With fewer than 5000 points the step
        // is 1.
        final Point2D[] bp = auto ? unmaskedPoints(axis,signal) : selectBreakpoints(axis,signal, nbpw);

        Log.logFormat(
                "Generated %d breakpoints in %.2f s\n",
                bp.length, sw.elapsedSeconds()
        );
        Log.log(StringUtils2.banner(null));

        // bundle in required parameters
        final Map<String,Object> params = new HashMap<>();
        // The original nbpw is stored, including non-positive values, so the auto mode is
        // reproduced when the settings are applied again.
        params.put("spline.num.bp.windows", nbpw);

        // create an spline effect object and check results
        final BaselineSettings settings = new BaselineSettings(BaselineType.CMX_SPLINE,params);
        final bratenia.ccma.effect.BaselineCorrection spline = new bratenia.ccma.effect.BaselineCorrection(settings,bp);
        assert spline.breakpointCount()>2;
        return spline;
    }

    /**
     * Calculate a Whittaker spline baseline based on the raw data from axis.
     *
     * @param axis sample data with a non-null array of at least size 2
     * @param nbp number of breakpoints for projected spline
     * @param lambda the smoothing parameter
     * @return a baseline correction effect based on the input parameters
     * @throws NullPointerException if axis is null or contains a null array
     */
    public static final bratenia.ccma.effect.BaselineCorrection whittakerBaseline(SpectralAxis axis, int nbp, double lambda) {
        // FX thread dispatch is disabled for the duration of the computation.
        FxThreads.setEnabled(false);
        checkNotNull(axis);
        checkNotNull(axis.getData());
        Log.log(StringUtils2.banner(" STARTING Whittaker AUTO BASELINE CORRECTION "));
        StopWatch sw = new StopWatch();

        // Solve for the smoothed full vector
        final double[] sm = solveWhittaker(axis,lambda);

        // List for interactive baseline breakpoints
        final List<Point2D> bp = Lists.newLinkedList();

        // Select points for the initial XY curve
        final int stepSize = axis.getSize()/nbp;
        final int idxh = axis.getData().length - 1;
        // Create breakpoints at every step, except ends
        for (int idx = stepSize; idx<sm.length; idx+=stepSize) {
            // Breakpoints are taken from the smoothed curve at multiples of the step, never at
            // index 0.
            bp.add(new Point2D(idx,sm[idx]));
        }
        // Remove the last breakpoint
        bp.remove(bp.size()-1);

        // Add 2x end points for a more horizontal end
        // These points come from regions about 30Hz wide, near each edge of the spectrum
        final int width = (int)axis.convertAxisDelta(HZ, PTS, EDGE_WIDTH_HZ);
        final double yl = ArrayStats.mean(axis.getData(),0,width);
        final double yh = ArrayStats.mean(axis.getData(),idxh-width,idxh);
        // Add points twice on higher end of spectrum to create horizontal tail
        bp.add(new Point2D(0,yl));
        // Two points share the same y at the last two indices, which makes the spline flat at the
        // right edge.
        bp.add(new Point2D(idxh-1,yh));
        bp.add(new Point2D(idxh,yh));

        // The breakpoints are unsorted at this point. Index 0 and the end points are appended
        // after the interior points.
        final Point2D[] bpa = bp.toArray(new Point2D[bp.size()]);

        Log.logFormat(
                "Generated %d breakpoints in %.2f s\n",
                bpa.length, sw.elapsedSeconds()
        );
        Log.log(StringUtils2.banner(null));

        // bundle in required parameters
        final Map<String,Object> params = new HashMap<>();
        params.put("wh_spline.num.bp", nbp);
        params.put("wh_spline.lambda", lambda);

        // create an spline effect object
        final BaselineSettings settings = new BaselineSettings(BaselineType.WHITTAKER_SPLINE,params);
        return new bratenia.ccma.effect.BaselineCorrection(settings,bpa);
    }

    /**
     * Returns a regression-fitted {@code Point2D} for the given index of y, or the raw
     * point if too few usable neighbours are available.
     * @param i index into y for the given point
     * @param y y values retrieved from the x,y pair
     * @param reject points to avoid in the fit
     * @return best matching point
     */
    public static final Point2D regressionPoint(int i, double[] y, boolean[] reject) {
        // The fit needs a reject array. With a null reject the regression has no observations and
        // the point is returned raw only if reject[i] is not read. However, a null reject reaches
        // reject[i] below and throws.
        checkArgument(reject==null || reject.length==y.length);
        checkArgument(i>=0 && i<y.length);
        final int minpts = 3;
        final int width = 50;
        final double pctMin = 0.5;
        // The neighbourhood half-width is 1/50 of the array length, with a minimum of 1. For
        // example, 32768 points gives 655.
        final int halfWidth = Math.max(1,y.length/width);
        int nused = 0;
        final SimpleRegression reg = new SimpleRegression(true); // has intercept
        if (reject!=null) {
            // Point i is added once unless it is rejected. The j = 0 pass can add it twice more
            // when it is not rejected.
            double[] data = new double[] { i };
            if (!reject[i]) {
                reg.addObservation(data, y[i]);
            }
            for (int j=0; j<halfWidth; j++) {
                if (i-j>=0 && !reject[i-j]) {
                    data = new double[] { i-j };
                    reg.addObservation(data, y[i-j]);
                    nused++;
                }
                if (i+j<y.length && !reject[i+j]) {
                    data = new double[] { i+j };
                    reg.addObservation(data, y[i+j]);
                    nused++;
                }
            }
        }
        // A rejected centre point is replaced by the fit only if more than half of the window was
        // usable.
        if (reg.getN()>=minpts && (!reject[i] || ((double)nused/(double)(halfWidth*2)) > pctMin)) {
            // fall back to the raw point if the slope is undefined
            if (Double.isNaN(reg.getSlope())) {
                return new Point2D(i,y[i]);
            }
            return new Point2D(i, i*reg.getSlope()+reg.getIntercept());
        }
        return new Point2D(i,y[i]);
    }

    /**
     * Find and return the numeric value at the given index into the preference string.
     * @param str preference key whose value holds the colon separated numbers
     * @param index 0-based index of the number we're interested in
     * @return double value or TROUBLE on any error
     */
    private static final Number parseParamAt(String str, int index) {
        final String v = Preferences.getString(str);
        Number n = null;
        try {
            // A missing preference or an out-of-range index is caught and becomes TROUBLE.
            n = Double.parseDouble(v.split(KV_PATTERN)[index].trim());
        } catch (Throwable th) {
            n = TROUBLE;
        }
        return n;
    }

    /**
     * Find and return the numeric value associated with key.
     * @param str parameter string. This is not normalized in any way, so it should be emitted by
     * code so that toParamString does not need to validate or sanity check anything
     * @param key we want the value for
     * @return double value or TROUBLE on any error
     */
    private static final Number lookupParam(String str, String key) {
        // The first pair whose key matches exactly wins. Keys are not trimmed, so " key:1" does
        // not match.
        Number n = TROUBLE;
        try {
            final String[] params = str.split(PARAM_PATTERN);
            for (final String param : params) {
                final String[] kv = param.split(KV_PATTERN);
                if (key.equals(kv[0])) {
                    return Double.parseDouble(kv[1].trim());
                }
            }
        } catch (Throwable th) {
            n = TROUBLE;
        }
        return n;
    }

    /**
     * Find the baseline using an iteratively reweighted Whittaker smoother.
     * @param axis immutable spectral data
     * @param lambda the adjustable smoothing parameter
     * @return array containing the projection curve
     */
    private static final double[] solveWhittaker(SpectralAxis axis, double lambda) {

        final DenseVector x = new DenseVector(axis.getData());
        final double noise = SpectrumMath.noiseLevel(axis);
        Log.log("noise= "+noise);
        int Nx = x.size();
        Log.log("# points= "+Nx);

        final DenseVector w = new DenseVector(Nx);
        final DenseVector w_new = new DenseVector(Nx);

        // Points inside 4.45 to 5.2 ppm start with weight 0, so the fit ignores them in every
        // iteration.
        final Range whmask = BKG_REJECT;

        for (int i=0; i<Nx; ++i) {
            final double ppm = axis.ptsToPpm(i);
            if (whmask.contains(ppm)) {
                w.set(i, 0);
            } else {
                w.set(i, 1);
            }
        }

        w_new.set(w);

        /*
         * Build matrix B as a band matrix representation of the lower band of the
         * penalty matrix
         */

        final LowerSymmBandMatrix B = new LowerSymmBandMatrix(Nx,2);

        for (int i=0; i<Nx; ++i) {
            if (i==0) {
                B.set(i,i,1);
                B.set(i+1,i,-2);
                B.set(i+1,i+1,5);
            } else if (i>=2 && i< Nx-2) {
                B.set(i,i-2,1);
                B.set(i,i-1,-4);
                B.set(i,i,6);
            } else if (i==Nx-2) {
                B.set(i,i-2,1);
                B.set(i,i-1,-4);
                B.set(i,i,5);
                B.set(i+1,i-1,1);
                B.set(i+1,i,-2);
                B.set(i+1,i+1,1);
            }
        }

        // Lambda scales only the penalty. The copy of the diagonal is taken after scaling so the
        // weights can be re-added each iteration.
        B.scale(lambda);

        final double[] bDiag = new double[Nx];
        for (int i=0; i<Nx; ++i) {
            bDiag[i] = B.get(i, i);
        }

        final DenseVector z = new DenseVector(Nx);
        final DenseVector q = new DenseVector(Nx);
        int iter=1;
        for (iter=1; iter<30; iter++) {

            for (int i=0; i<Nx; ++i) {
                q.set(i, x.get(i)*w_new.get(i));
            }

            for (int i=0; i<Nx; i++) {
                // The diagonal is reset to the penalty plus the current weights, because solve
                // works on the matrix for (W + lambda·D'D).
                B.set(i, i, bDiag[i]+w_new.get(i));
            }

            B.solve(q, z);

            double d = 0;
            for (int i=0; i<Nx; i++) {
                // calculate residual spectrum
                final double r = x.get(i)-z.get(i)-noise;
                q.set(i, r);
                if (r < 0) {
                    // d accumulates the negative residuals only, so it is zero or below.
                    d = d+r;
                }
            }

            for (int i=0; i<Nx; ++i) {
                // The noise is subtracted a second time here. Only points more than 2×noise below
                // the fit... rather, only points whose residual minus noise is negative, keep a
                // nonzero weight.
                final double normVal = q.get(i)-noise;
                if (normVal >= 0) {
                    w_new.set(i, 0);
                } else {
                    // The weight grows with the residual size and the iteration number. If d is 0
                    // the exponent is NaN or infinite.
                    w_new.set(i, w.get(i)*exp(iter*abs(q.get(i))/abs(d)));
                }
            }
        }
        // The loop always runs the full 29 iterations. It has no convergence exit.
        Log.log("finished Witthaker in "+iter+" iterations");
        return z.getData();
    }

    /**
     * Automatically select a breakpoints for cubic spline baseline.
     *
     * @param axis immutable state (mostly data) for this algorithm
     * @param signal booleans indicating the presence of signal
     * @param nwindows determines density of the breakpoints
     * @return array of Point2D containing breakpoints
     * @throws NullPointerException if either axis or its data array is null
     * @throws IllegalArgumentException if the amount of data in axis is zero
     */
    private static final Point2D[] selectBreakpoints(SpectralAxis axis, boolean[] signal, int nwindows) {
        checkNotNull(axis);
        checkNotNull(axis.getData());
        checkArgument(axis.getSize()>0);

        final int nbp = nwindows;
        final double[] y = axis.getData();
        //obtain the boundaries of windows to be processed
        final int dist = y.length/nbp;
        final int center = y.length/2;
        assert dist>=4;
        //List of points for line segments
        final List<Point2D> points = Lists.newLinkedList();
        // Go from edge of spectrum to the center
        int previous_point = -dist;
        //loop for left side of the spectrum
        for (int i = dist; i<center-dist; i+=dist) {
            // Find peak-free point within each window
            int count = 0;
            int last_good_pt = -1;
            // Test for peak-free points
            for (int j=0; j<dist; j++) {
                //count the points without signal
                count += signal[i+j] ? 0 : 1;
                // set value if first non-peak point
                if (last_good_pt == -1) {
                    // This records the first signal-free index in the window, scanning from the
                    // left.
                    last_good_pt = signal[i+j] ? -1 : i+j;
                }
            }
            // Avoid points within each section that are outside the previous section
            if ((last_good_pt != -1) && (last_good_pt != i) && (i>previous_point+dist)) {
                // This moves the window start back to the first clean point. After the loop
                // increment, the next window begins there.
                i = last_good_pt - dist;
            }
            // Choose last point
            else if (count!=0) {
                // Find the middle peak-free point of the window
                count = (count/2);
                for (int j=0; j<dist; j++) {
                    if (!signal[i+j]) {
                        count--;
                    }
                    if (count <= 0) {
                        // Add the point if it is far enough from the previous one
                        if (i+j > previous_point+dist/2) {
                            points.add(regressionPoint(i+j,y,signal));
                            previous_point = i+j;
                        }
                        break;
                    }
                }
            }
        }
        // The right-side pass mirrors the left side, walking from the far end toward the centre.
        previous_point = y.length+dist;

        // Loop for right side of spectrum
        for (int i = y.length-1-dist; i>=center+dist; i-=dist) {
            // Find peak-free point within each window
            int count = 0;
            int last_good_pt = -1;
            // Test for peak-free points
            for (int j=0; j<dist; j++) {
                count += signal[i-j] ? 0 : 1;
                if (last_good_pt == -1) {
                    last_good_pt = signal[i-j] ? -1 : i-j;
                }
            }
            // Avoid points within each section that occur after the previous section (in the loop, not in the image)
            if ((last_good_pt != -1) && (last_good_pt != i) && (i<previous_point-dist)) {
                // The right-side counterpart of the restart above.
                i = last_good_pt + dist;
            }
            // Choose last point
            else if (count!=0) {
                // Find the middle peak-free point of the window
                count = (count/2);
                for (int j=0; j<dist; j++) {
                    if (!signal[i-j]) {
                        count--;
                    }
                    if (count <= 0) {
                        // Add the point if it is far enough from the previous one
                        if (i-j < previous_point-dist/2) {
                            points.add(regressionPoint(i-j,y,signal));
                            previous_point = i-j;
                        }
                        break;
                    }
                }
            }
        }
        final int last = y.length-1;
        // The fixed points near both edges are appended after the windowed points, so the array is
        // not sorted by x.
        points.add(regressionPoint(0,y,signal));
        points.add(regressionPoint(dist*3/4, y, signal));
        points.add(regressionPoint(last-dist*3/4, y, signal));

        // Add an extra point one beyond the last point
        final Point2D last_point = regressionPoint(last,y,signal);
        // The last point is duplicated one index past the end so the spline covers the final
        // sample.
        points.add(new Point2D(last_point.getX()+1,last_point.getY()));

        return points.toArray(new Point2D[points.size()]);
    }

    /**
     * Generates breakpoints for the unmasked points sampled at a fixed step.
     *
     * @param axis immutable state (mostly data) for this algorithm
     * @param signal booleans indicating the presence of signal
     * @return array of Point2D containing breakpoints
     * @throws NullPointerException if either axis or its data array is null
     * @throws IllegalArgumentException if the amount of data in axis is zero
     * @throws NullPointerException if signal is null
     * @throws IllegalArgumentException if the length of signal differs from the data size
     */
    private static final Point2D[] unmaskedPoints(SpectralAxis axis, boolean[] signal) {
        checkNotNull(axis);
        checkNotNull(axis.getData());
        checkArgument(axis.getSize()>0);
        checkNotNull(signal);
        checkArgument(signal.length==axis.getSize());

        final List<Point2D> points = Lists.newLinkedList();

        // samples in the spectrum
        final double[] y = axis.getData();
        // samples between points used to generate masked regions
        final int dist = Math.max(1, y.length/5000);

        for (int i=0; i<y.length; i+=dist) {
            if (!signal[i]) {
                points.add(BaselineCorrection.regressionPoint(i,y,signal));
            }
        }

        return points.toArray(new Point2D[points.size()]);
    }

}
