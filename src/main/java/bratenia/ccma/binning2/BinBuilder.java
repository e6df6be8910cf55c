package bratenia.ccma.binning2;

import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.types.ClusterMode;
import bratenia.ccma.core.types.ShiftReference;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Builds bins either as even slices of a shift range or as one range per cluster of each compound
 * in a set.
 */
public final class BinBuilder
{

    /**
     * A master map of all the generated bins.
     * <p>
     * Data is stored as <b>category -> bin range -> index</b>. Standard bins use category
     * '**standard bin**'.
     */
    private SortedMap bins = Maps.newTreeMap();

    /**
     * Creates a new BinBuilder object.
     */
    private BinBuilder()
    {
        super();
    }

    public static List binFromConfig(BinningConfig config, CancelToken cancel, Gauge gauge)
    {
        // Turns FxThreads off for the whole build; nothing here turns it back on.
        FxThreads.setEnabled(false);

        List bins = null;

        if (config != null)
        {
            // Build with a cancel token and a progress gauge.
            final CancelToken cToken = cancel != null ? cancel : CancelToken.NONE;
            final Gauge pGauge = gauge != null ? gauge : Gauge.NULL_GAUGE;

            switch (config.getMethod())
            {
                case CUSTOM:
                    // Custom binning is built elsewhere, so asking this class for it is a caller
                    // error.
                    throw new IllegalStateException("BinBuilder does not apply to" + "custom binning.");
                case STANDARD:
                    bins = BinBuilder.binStandard(config.getSizeOfBins(), config.getBinningRange(),
                            config.isNumberOfBins(), cToken, pGauge);
                    break;
                case TARGETED:
                    final SetLibrary library = LibraryDatabase.getSetLibrary();

                    final UUID uuid = config.getCompoundSetId();

                    final CompoundSet compSet = new BackgroundTask<CompoundSet>()
                    {
                        @Override
                        public CompoundSet compute()
                        {
                            // The set id is assumed to exist; when assertions are off, the result
                            // of getSet decides what happens next.
                            assert library.containsSet(uuid);
                            return library.getSet(uuid);
                        }
                    }.execute();

                    // Loading compounds takes 90% of the gauge and binning the other 10%.
                    final Set<Compound> compounds = LibraryDatabase.getInstance().compoundsOf(compSet, cToken,
                            new ScaledGauge(pGauge, 0.9));

                    if ((compounds == null) || compounds.isEmpty())
                    {
                        bins = Collections.emptyList();
                    }
                    else
                    {
                        bins = BinBuilder.binTargeted(compounds, cToken, new ScaledGauge(pGauge, 0.1));
                    }
                    break;
                default:
                    // Any other method leaves bins null, so callers may receive null.
                    break;
            }
        }
        else
        {
            throw new IllegalArgumentException("recieved null config!");
        }

        return bins;
    }

    /**
     * Creates a set of evenly sized bins covering a range, from its upper end down.
     * 
     * @param size the width of each bin.
     * @param range the chemical shift range.
     * @param fitToSize whether the final bin is added only when the bin count differs from the
     *            rounded range width divided by {@code size}.
     * @param cToken a cancellation token.
     * @param gauge a progress gauge.
     * @return a list of evenly-distributed bins within the specified range.
     */
    static List binStandard(double size, Range range, boolean fitToSize, CancelToken cToken, Gauge gauge)
    {
        // Build with a cancel token and a progress gauge.
        final CancelToken cToken2 = cToken != null ? cToken : CancelToken.NONE;
        final Gauge pGauge = gauge != null ? gauge : Gauge.NULL_GAUGE;

        BinBuilder builder = new BinBuilder();

        final double ceiling = range.getUpper();
        final double floor = range.getLower();
        double cursor = ceiling;
        // The first lower edge is clamped to floor, so a range narrower than size yields one bin
        // covering all of it.
        double subFloor = Math.max(ceiling - size, floor);

        int count = 0;

        // The expected bin count is the rounded width divided by size, e.g. width 10, size 0.04
        // gives 250.
        final BoundedCounter uCounter = new BoundedCounter(new ScaledGauge(pGauge, 0.15),
                (int) Math.round(range.getWidth() / size));

        // Bins are cut from the upper end downward; each one's lower edge becomes the next one's
        // upper edge.
        while ((subFloor >= floor) && !cToken2.isCancelled())
        {
            builder.addToBin("**standard bin**", new Range(Math.max(floor, subFloor), cursor), count);
            uCounter.increment();
            count++;
            cursor = subFloor;
            subFloor -= size;
        }

        // If range is not an even multiple of binSize, then add final bin if needed.
        if ((cursor > floor) && !cToken2.isCancelled())
        {
            final boolean wantExtra;

            if (fitToSize)
            {
                // Add it when the expected number of bins has not been reached.
                final double expect = Math.round(range.getWidth() / size);
                // Counts bins already made; if the loop made none, the map is missing and this
                // line throws.
                final int actual = ((SortedMap) builder.bins.get("**standard bin**")).size();
                wantExtra = expect != actual;
            }
            else
            {
                // Otherwise add it when the leftover is not negligible.
                wantExtra = Math.abs(floor - cursor) >= 0.0001;
            }

            if (wantExtra)
            {
                builder.addToBin("**standard bin**", new Range(floor, cursor), count);
            }
        }
        // Building bin objects takes 85% of the gauge, after the 15% used for cutting.
        return builder.toStandardBins(cToken2, new ScaledGauge(pGauge, 0.85));
    }

    /**
     * Creates a set of bins for a set of compounds, one for each cluster of each compound.
     * 
     * @param compounds the compounds to bin.
     * @param cToken a cancellation token.
     * @param gauge a progress gauge.
     * @return a list of bins named by compound.
     */
    static List binTargeted(Set compounds, CancelToken cToken, Gauge gauge)
    {
        BinBuilder builder = new BinBuilder();

        // Build with a cancel token and a progress gauge.
        final CancelToken cToken2 = cToken != null ? cToken : CancelToken.NONE;
        final Gauge pGauge = gauge != null ? gauge : Gauge.NULL_GAUGE;

        // Fixed resolution and width for the working axis; the offset then works out as 1.5 times
        // the spectral width divided by 12000.
        final double resolution = 800;

        final double width = 12000;

        SpectralAxis axis = SpectralAxis.createDefault(resolution);
        axis.setSpectralWidth(width);
        final double offset = (1.5 * axis.getSpectralWidth()) / width;
        final double start = offset;
        final double end = 100.0;
        // The axis reference spans from that offset up to 100.
        axis.setReference(new Range(start, end));

        final BoundedCounter uCounter = new BoundedCounter(new ScaledGauge(pGauge, 0.5), compounds.size());

        final Iterator i = compounds.iterator();
        while (i.hasNext() && !cToken2.isCancelled())
        {
            final Compound compound = (Compound) i.next();
            builder.distributeAtoms(compound, axis);
            uCounter.increment();
        }
        return builder.toNamedBins(cToken2, new ScaledGauge(pGauge, 0.5));
    }

    private void addToBin(String category, Range range, int compoundIndex)
    {
        final SortedMap cat;

        if (bins.containsKey(category))
        {
            cat = (SortedMap) bins.get(category);
        }
        else
        {
            cat = Maps.newTreeMap();
        }
        cat.put(range, compoundIndex);
        // Putting the category back is needed when the map was just created; for an existing one
        // it is redundant.
        bins.put(category, cat);
    }

    private void distributeAtoms(Compound compound, SpectralAxis axis)
    {
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(axis);

        final Range range = compound.getPhRange();

        // The min & max sidebands are represented here as compounds.
        final Compound minSide = new Compound(compound);
        // One axis is reused, so the reference set here must be in place before the matching
        // setAxis call.
        axis.setReference(new ShiftReference(range.getLower().doubleValue()));
        minSide.setAxis(axis);
        final Compound maxSide = new Compound(compound);
        axis.setReference(new ShiftReference(range.getUpper().doubleValue()));
        maxSide.setAxis(axis);

        // Loop over each cluster in the compound and bin it across both sidebands.
        final int size = compound.getSize();
        for (int cInd = 0; cInd < size; cInd++)
        {
            // Clusters with no cells produce no bin.
            if (((ClusteredCompound) compound).getCount(cInd) > 0)
            {
                final Range left = computeSideRange(axis, minSide, cInd);
                final Range right = computeSideRange(axis, maxSide, cInd);
                final Range cRange = left.union(right);

                if (!cRange.isEmpty())
                {
                    // Later bins with an equal range in the same compound replace earlier ones in
                    // the map.
                    addToBin(compound.getName(), cRange.copy(), cInd);
                }
            }
        }
    }

    private Range computeSideRange(SpectralAxis axis, Compound compound, int cInd)
    {
        // Use the cluster's bounds, or its value when it has no bounds.
        final Range cRange = compound.getBounds(cInd);
        final double cVal = compound.getValue(cInd);
        final double lVal, rVal;
        // A cluster with no bounds is treated as one point, so both shifts below are zero.
        if (cRange.isEmpty())
        {
            lVal = cVal;
            rVal = cVal;
        }
        else
        {
            lVal = cRange.getLower().doubleValue();
            rVal = cRange.getUpper().doubleValue();
        }

        // Changes the cluster level on the copy passed in; the copies are made in distributeAtoms.
        compound.setLevel(cInd, ClusterMode.UNCLUSTERED);
        final Range binRange = computeBinRange(axis, compound, cInd);

        // Shift the bin range by the offsets of both bounds from the value.
        final double lDiff = lVal - cVal;
        final double rDiff = rVal - cVal;
        final double ll = binRange.getLower() + lDiff;
        final double lu = binRange.getUpper() + lDiff;
        final double rl = binRange.getLower() + rDiff;
        final double ru = binRange.getUpper() + rDiff;

        // Span the gap between the shifted ranges...
        return new Range(ll, lu).union(new Range(rl, ru));
    }

    /**
     * Computes the range covered by one cluster of a compound.
     * @param axis the working axis for the calculation.
     * @param compound the compound to analyze.
     */
    private Range computeBinRange(SpectralAxis axis, Compound compound, int cInd)
    {
        final Range result;
        final int size = ((ClusteredCompound) compound).getCount(cInd);

        // Small clusters join the ranges of their individual cells.
        if (size <= 2)
        {
            Range accBin = null;
            for (int i = 0; i < size; i++)
            {
                final double cntrShift = compound.getCellValue(cInd, i);
                final double aWidth = compound.getCellWeight(cInd, i) * axis.getHzWidth();

                final Range range = DistributionFactory.range(cntrShift,
                        axis.convertAxisUnit(Unit.PTS, Unit.PPM, aWidth), 0.8);
                if (accBin != null)
                {
                    accBin = accBin.union(range);
                }
                else
                {
                    accBin = range;
                }
            }
            // A cluster with zero cells gives an empty range.
            result = accBin == null ? Range.EMPTY : accBin;
        }
        else
        {
            // Larger clusters take their range from the series.
            result = ((BaseSeries) compound).getRange(cInd, compound.getMethod() == AnalysisMethod.REGION_BASED);
        }
        assert result != null;
        return result;
    }

    /**
     * Creates a list of bin objects named by their midpoints.
     * 
     * @param cToken a cancellation token.
     * @param pGauge a progress gauge.
     * @return a list of bins, one per standard bin range.
     */
    private List toStandardBins(CancelToken cToken, Gauge pGauge)
    {
        SortedSet bs = Sets.newTreeSet();
        if (!bins.isEmpty())
        {
            // Standard binning always uses a single category.
            assert bins.size() == 1 : "standard binning should only have " + "one category";
            final Set rSet = ((SortedMap) bins.get("**standard bin**")).keySet();
            final BoundedCounter uCounter = new BoundedCounter(pGauge, rSet.size());

            final Iterator rIt = rSet.iterator();
            while (rIt.hasNext() && !cToken.isCancelled())
            {
                final Range bRange = (Range) rIt.next();
                final DecimalFormat fmt = new DecimalFormat();
                fmt.setMinimumFractionDigits(5);
                fmt.setMaximumFractionDigits(5);
                // The caption shows the midpoint with exactly five decimals, e.g. 1.000 to 1.040
                // becomes 1.02000.
                final String upperEdge = fmt.format((bRange.getLower() + bRange.getUpper()) / 2);
                final String caption = Messages.printf(Messages.binningMidPointBinName$, upperEdge);
                final Bin bin = new Bin(caption, bRange);
                bs.add(bin);
                uCounter.increment();
            }
        }
        // The sorted set decides the order and drops bins it sees as equal.
        return new LinkedList(bs);
    }

    /**
     * Creates a list of bin objects named by category.
     * 
     * @param cToken a cancellation token.
     * @param pGauge a progress gauge.
     * @return a list of counted bins, one per category and index.
     */
    private List toNamedBins(CancelToken cToken, Gauge pGauge)
    {
        SortedSet bs = Sets.newTreeSet();

        // Progress advances once per category, not once per range.
        final BoundedCounter uCounter = new BoundedCounter(pGauge, bins.size());

        final Iterator cIt = bins.keySet().iterator();
        categories: while (cIt.hasNext())
        {
            final String category = (String) cIt.next();
            final SortedMap cat = (SortedMap) bins.get(category);
            final Iterator rIt = cat.keySet().iterator();
            while (rIt.hasNext())
            {
                final Range range = (Range) rIt.next();
                // Cancelling stops both loops; bins already made are still returned.
                if (cToken.isCancelled())
                {
                    break categories;
                }
                final int ordinal = (Integer) cat.get(range);
                final Bin bin = new CountedBin(category, ordinal, range);
                bs.add(bin);
            }
            uCounter.increment();
        }
        return new LinkedList(bs);
    }

}
