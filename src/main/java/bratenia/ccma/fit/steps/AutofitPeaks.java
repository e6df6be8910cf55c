package bratenia.ccma.fit.steps;

import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.IntRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Given an autofit result, finds candidate compound peak positions.
 */
final class AutofitPeaks
{
    /**
     * Region definitions -- a few possible ways to constrain 
     * search regions.  Candidate arrays have to be increasing.
     */
    enum SliceRegion
    {
        /** Specifies the whole array. */
        FULL,

        /** Specifies a region that starts at array[0] and ends within the first two thirds of the values.  */
        LEFT,

        /** Specifies a region that starts within the first third of the values and ends at array[n-1].  */
        RIGHT;

        /**
         * Candidates must be sorted ascending, nonempty; a single value always yields the whole
         * array.
         */
        public final IntRange sliceFor(double[] candidates)
        {
            Preconditions.checkArgument(candidates.length > 0);
            Preconditions.checkArgument(candidates[0] <= candidates[candidates.length - 1]);

            final int lastIndex = candidates.length - 1;
            final double firstValue = candidates[0];
            final double lastValue = candidates[lastIndex];

            IntRange result = null;
            if (this == FULL || candidates.length < 2)
            {
                result = new IntRange(0, candidates.length - 1);
            }
            else if (this == LEFT)
            {
                int startIndex = 0;
                int endIndex = 0;
                // With values 0 to 9, the end limit is 6, so LEFT ends at the last index whose
                // value is at most 6.
                final double endValue = firstValue + 2.0 * (lastValue - firstValue) / 3.0;
                for (int i = 0; i < candidates.length; i++)
                {
                    if (candidates[i] > endValue)
                    {
                        break;
                    }
                    endIndex = i;
                }

                result = new IntRange(startIndex, endIndex);
            }
            else
            {
                int startIndex = 0;
                int endIndex = lastIndex;
                // With values 0 to 9, the start limit is 3, so RIGHT starts at the last index
                // whose value is at most 3.
                final double startValue = firstValue + (lastValue - firstValue) / 3.0;
                for (int i = 0; i < candidates.length; i++)
                {
                    if (candidates[i] > startValue)
                    {
                        break;
                    }
                    startIndex = i;
                }

                result = new IntRange(startIndex, endIndex);
            }

            return result;
        }
    }

    /*
     * Finds likely center positions, given a full autofit result.  Includes only points with
     * sufficient curve height, and at most one point within the resolution range.
     */
    @SuppressWarnings("unchecked")
    static final double[] findPeaks(AutoFit autofit, PeakAdder adder,
                                    Integer... clusters)
    {
        Preconditions.checkNotNull(autofit);
        Preconditions.checkNotNull(adder);

        final Compound             compound = (Compound)       autofit.getValue(AutoFit.AutoFitKey.COMPOUND);
        final SpectralAxis         axis     = (SpectralAxis)   autofit.getValue(AutoFit.AutoFitKey.SPECTRUM);
        // A null selection with false is passed as to convertPoints; both evaluate the same
        // whole-compound curve.
        final Curve curve = new CompoundSelectionShape(compound, axis, (Set<ClusterIndex>) null, false);
        SortedMap<Double, Double> areas = Maps.newTreeMap();

        for (Integer clusterIndex : clusters)
        {
            // Each requested cluster must be present in the copied compound, or this throws.
            Preconditions.checkArgument(compound.isClusterPresent(clusterIndex));
            final int clusterSize = ((ClusteredCompound)compound).getClusterSize(clusterIndex);
            for (int i = 0; i < clusterSize; i++)
            {
                final double clusterPPM    = compound.getPeakPosition(clusterIndex, i);
                final double clusterPts    = axis.convertAxisUnit(Unit.PPM, Unit.PTS, clusterPPM);
                final double clusterWidth  = axis.getHzWidth() * compound.getPeakWidth(clusterIndex, i);
                final boolean singlePeak = clusterSize == 1;

                // The adder decides which keys go into the map; values are replaced by curve
                // heights below, so what it stores as a value is overwritten.
                adder.add(areas, clusterPts, clusterWidth, singlePeak);
            }
        }

        double maxHeight = Double.NEGATIVE_INFINITY;
        for (Double pts : areas.keySet())
        {
            Double area = curve.evaluate(pts);
            areas.put(pts, area);
            if (area > maxHeight)
            {
                maxHeight = area;
            }
        }

        // Arbitrary threshold -- need to filter out leftovers (noise 
        // rounded up to a cluster). 
        double threshold = Double.isInfinite(maxHeight) ? 0.0 : 0.10 * maxHeight;

        // Arbitrary distance threshold -- can't have more than one peak within resolution range

        final double resolutionThreshold = axis.getHzWidth() * 0.07;
        
        // The start is far below any position, so the first candidate always passes the distance
        // test.
        double maxLeftEdge = -1e7;
        List<Double> results = new ArrayList<>(areas.size());
        for (Double pts : areas.keySet())
        {
            // Positions iterate ascending, so this is the distance to the last accepted peak; a
            // rejected point does not move the reference.
            double dist = Math.abs(maxLeftEdge - pts);
            // Both tests use strict inequality: a point exactly at the threshold height or
            // distance is dropped.
            if (dist > resolutionThreshold && areas.get(pts) > threshold)
            {
                results.add(pts);
                maxLeftEdge = pts;
            }
        }

        final int size = results.size();
        double[] shifts = new double[size];
        for (int i = 0; i < size; i++)
        {
            shifts[i] = results.get(i);
        }
        return shifts;
    }
    
    /*
     * Evaluates the curve of the autofit result's compound at each of the given positions.
     */
    static final double[] convertPoints(AutoFit autofit, double[] points)
    {
        if (points == null || autofit == null)
        {
            throw new IllegalArgumentException();
        }

        final Compound     compound = (Compound)       autofit.getValue(AutoFit.AutoFitKey.COMPOUND);
        final SpectralAxis axis     = (SpectralAxis)   autofit.getValue(AutoFit.AutoFitKey.SPECTRUM);
        final Curve curve = new CompoundSelectionShape(compound, axis, (Set<ClusterIndex>) null, false);

        final double[] result = new double[points.length];
        for (int i = 0; i < points.length; i++)
        {
            result[i] = curve.evaluate(points[i]);
        }

        return result;
    }

    /** Adds a candidate peak position to a map of positions. */
    interface PeakAdder
    {
        void add(Map<Double, Double> areas, double newPtsPosition, double hzWidth, boolean singlePeak);
    }
}
