package bratenia.ccma.fit.steps;

import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Lists;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Contains autofit result data -- the fitted clusters and the concentration of a compound.  Also
 * keeps the autofit step history which is used to find out how long autofit takes and, if desired,
 * to describe each step of autofitting.
 */
public class AutoFit
{
    private static final ConcentrationFormat concFormat = new ConcentrationFormat(ConcUnit.MMOL_PER_LITRE);

    private final String        name;
    private final Cluster[]     clusters;
    private Concentration       concentration = null;
    private LinkedList<StepMetric> steps;
    private Map<AutoFitKey, Object> values        = new EnumMap<>(AutoFitKey.class);

    /**
     * Constructs a new, unfilled autofit object with the given compound name and cluster count.
     *
     * @param name the name of the compound
     * @param clusterCount the number of clusters
     */
    AutoFit(String name, int clusterCount)
    {
        // A zero cluster count is allowed; it is used for compounds with no peaks.
        if (clusterCount < 0 || StringUtils2.isEmpty(name))
        {
            throw new IllegalArgumentException();
        }

        this.name  = name;
        clusters   = new Cluster[clusterCount];
        steps      = Lists.newLinkedList();
    }

    /**
     * Adds a step metric to the internal step history.
     * @param step one step of autofit.
     */
    void addStep(StepMetric step)
    {
        if (step == null)
        {
            throw new IllegalArgumentException();
        }

        steps.add(step);
    }

    /**
     * Retrieves the most recent step metric.
     * @return the most recently added step metric.
     */
    StepMetric lastStep()
    {
        if (steps.size() == 0)
        {
            throw new IllegalStateException();
        }

        return steps.getLast();
    }

    /**
     * Sets the concentration value; an unset concentration is stored as null.
     * @param c the concentration to be set
     */
    void setConcentration(Concentration c)
    {
        // Unset concentrations are normalized to null, so callers test only for null or zero.
        if (c == null || c.isUnset())
        {
            concentration = null;
        }
        else
        {
            concentration = c;
        }
    }

    /**
     * Sets a cluster result.
     * @param index the cluster index for the cluster
     * @param cluster the result for that cluster
     */
    void setCluster(int index, Cluster cluster)
    {
        // The index is not range checked beyond the array's own bounds check.
        clusters[index] = cluster;
    }
    
    /**
     * Resets the concentration and all cluster results.  Precomputed values are kept.
     */
    void reset()
    {
        concentration = null;
        for (int i = 0; i < clusters.length; i++)
        {
            clusters[i] = null;
        }
        
        // Reset keeps steps and values, so a prepared result can be fit again without recomputing
        // them.
        assert isUnfit();
    }

    /**
     * Associates a value with a particular type of autofit data.  Values are used to
     * persist calculations and use them in multiple steps.
     *
     * @param key a key determining the type of data to persist
     * @param value the data to persist (e.g. an array of point shifts); may be null
     */
    void setValue(AutoFitKey key, Object value)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        // EnumMap rejects null keys, which the check above reports as IllegalArgumentException
        // instead.
        values.put(key, value);
    }

    /**
     * Retrieves data of the type given by key, if it has been set.
     *
     * @param key the type of data to retrieve
     * @return the value associated with the key, or null if no such value exists
     */
    Object getValue(AutoFitKey key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        return values.get(key);
    }

    /** Clears all precomputed values. */
    void clearValues()
    {
        values.clear();
    }

    /**
     * Retrieves the concentration value.
     *
     * @return the concentration that was found for this compound, or null if none was found.
     */
    public Concentration getConcentration()
    {
        // Setters never store NONE directly unless NONE is not unset; the assert guards that it is
        // never returned.
        assert concentration != Concentration.NONE;
        return concentration;
    }

    /** Retrieves the cluster at the given index, or null if that cluster
     *  was not fit.
     *
     * @param index the index of the cluster to retrieve, within the size of the compound's clusters
     * @return the fitted cluster, or null
     * @see #clusterCount()
     */
    public Cluster getCluster(int index)
    {
        return clusters[index];
    }

    /**
     * Returns the size of the associated compound.
     * @return the number of clusters belonging to the associated compound.
     */
    public int clusterCount()
    {
        return clusters.length;
    }

    /** Returns the number of clusters that have actually been fit.
     *
     * @return a number between 0 and clusterCount()
     */
    public int countFitted()
    {
        int result = 0;
        for (Cluster cluster : clusters)
        {
            if (cluster != null)
            {
                result++;
            }
        }
        return result;
    }
    
    /**
     * Convenience method -- an unfit result has no fitted clusters and no concentration value.
     * 
     * @return whether this fit result is unfit
     */
    public boolean isUnfit()
    {   
        // A result counts as unfit only if it has neither clusters nor a concentration; either one
        // alone makes it fit.
        return countFitted() == 0 && getConcentration() == null;
    }

    /**
     * Describes the results of autofit.
     * @param brief true to write one line with a summary; false to also include the full step history
     * @return the description
     */
    public String describe(boolean brief)
    {
        final int fittedCount = countFitted();
        String result = null;
        long elapsedMillis = 0;
        for (StepMetric stepMetric : steps)
        {
            // Elapsed time is the sum of all recorded steps, so it is zero for results that ran
            // none, such as peakless compounds.
            elapsedMillis += stepMetric.elapsedMillis();
        }

        if (brief)
        {
            if (isUnfit())
            {
                result = name + ": couldn't autofit this compound.  [" + elapsedMillis + " ms]";
            }
            else
            {
                final String concSummary = (getConcentration() == null) ? "couldn't set concentration"
                                                                        : "set conc = "
                                                                          + concFormat.format(getConcentration().getValue())
                                                                          + " mM";
                result = name + ": autofit found " + fittedCount + " of " + clusterCount() + " clusters, "
                              + concSummary + "  [" + elapsedMillis + " ms]";
            }
        }
        else
        {
            // The full form embeds the brief line, then numbers each step from 1.
            final StringBuffer summary = new StringBuffer();
            summary.append(StringUtils2.center("  Autofit  ", '-'));
            summary.append('\n');
            summary.append(describe(true));
            summary.append("\n\n");
            int i = 1;
            for (StepMetric step : steps)
            {
                summary.append((i++) + ": ");
                summary.append(step.describe());
                summary.append('\n');
            }
            summary.append(StringUtils2.center("", '-'));
            summary.append("\n");

            result = summary.toString();
        }

        return result;
    }

    @Override
    public String toString()
    {
        return "[AutoFit: " + clusters.length + " clusters]";
    }

    /** Value persistence. */
    enum AutoFitKey
    {
        /** The spectrum being fit. */
        SPECTRUM,

        /** The frequency transform of the spectrum being fit. */
        SPECTRUM_FUNCTION,

        /** The estimated spectrum noise, as a standard deviation, in points. */
        SPECTRUM_NOISE_STDEV_PTS,

        /** A copy of the compound being checked. */
        COMPOUND,

        /**
         * Keys without comments are set and read by steps outside this class; they are cleared
         * with the rest by clearValues.
         */
        OVERFITS_PTS,

        SLICES,

        CONC_BOUNDS,

        /** Per-cluster shifts, in points, caused by the compound's channel map. */
        IDEAL_TRANSFORMS_PTS
    }
}
