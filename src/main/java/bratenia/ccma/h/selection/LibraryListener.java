package bratenia.ccma.h.selection;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.spectrum.cluster.ClusterPeak;
import bratenia.utils.range.Range;

/**
 * One cluster of the Profiler's selected compound in the cluster navigator: named by its index, at
 * its center, spanning its range.
 */
final class LibraryListener extends ClusterPeak
{
    private final ProfilerApplication owner;
    private final int cluster;
    private final Cluster id;

    LibraryListener(final ProfilerApplication owner, final Cluster cluster)
    {
        super(owner, Integer.valueOf(cluster.getIndex()));
        this.owner = owner;
        this.cluster = cluster.getIndex();
        this.id = cluster;
    }

    /** Clusters of another compound are other items, though their indices match: the navigator then shows their positions. */
    @Override
    public boolean equals(final Object o)
    {
        return o instanceof LibraryListener && id.equals(((LibraryListener) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    private Compound compound()
    {
        final Compound compound = owner.getOverlayLines().getSelectedCompoundDetails();
        return compound == null || !compound.containsCluster(cluster) ? null : compound;
    }

    @Override
    protected double getValue()
    {
        final Compound compound = compound();
        return compound == null ? Double.NaN : compound.getClusterCenter(cluster);
    }

    @Override
    public Range getRange()
    {
        final Compound compound = compound();
        return compound == null ? null : compound.getClusterRange(cluster);
    }
}
