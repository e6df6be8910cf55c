package bratenia.ccma.clusterview;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.spectrum.cluster.ClusterPeak;
import bratenia.utils.range.Range;

/**
 * One cluster of the Compound Builder's compound in the cluster navigator: named by its index, at
 * its center, spanning its range.
 */
final class CompoundClusterItem extends ClusterPeak
{
    private final MainWindow owner;
    private final int cluster;
    /** The center when the item was made: the item of another compound or center is another item, and its cell shows the new one. */
    private final double center;

    CompoundClusterItem(final MainWindow owner, final Cluster cluster)
    {
        super(owner, Integer.valueOf(cluster.getIndex()));
        this.owner = owner;
        this.cluster = cluster.getIndex();
        final Compound compound = compound();
        this.center = compound == null || !compound.containsCluster(this.cluster) ? Double.NaN : compound.getPeakCenter(this.cluster);
    }

    private Compound compound()
    {
        return owner.getCustomizer().getCompound();
    }

    @Override
    protected double getValue()
    {
        return center;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof CompoundClusterItem && super.equals(o) && Double.compare(center, ((CompoundClusterItem) o).center) == 0;
    }

    @Override
    public Range getRange()
    {
        final Compound compound = compound();
        return compound == null || !compound.containsCluster(cluster) ? null : compound.getClusterRange(cluster);
    }
}
