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

    CompoundClusterItem(final MainWindow owner, final Cluster cluster)
    {
        super(owner, Integer.valueOf(cluster.getIndex()));
        this.owner = owner;
        this.cluster = cluster.getIndex();
    }

    private Compound compound()
    {
        return owner.getCustomizer().getCompound();
    }

    @Override
    protected double getValue()
    {
        final Compound compound = compound();
        return compound == null || !compound.containsCluster(cluster) ? Double.NaN : compound.getPeakCenter(cluster);
    }

    @Override
    public Range getRange()
    {
        final Compound compound = compound();
        return compound == null || !compound.containsCluster(cluster) ? null : compound.getClusterRange(cluster);
    }
}
