package bratenia.ccma.core.model.compound.cluster;

/**
 * Names one peak of a compound: the index of its cluster and the index of the peak within the
 * cluster. Immutable; ordered by cluster, then peak.
 */
public final class ClusterIndex implements Comparable<ClusterIndex>
{
    private final int cluster;
    private final int peak;

    public ClusterIndex(final int cluster, final int peak)
    {
        this.cluster = cluster;
        this.peak = peak;
    }

    public int getCluster() { return cluster; }

    public int getClusterId() { return cluster; }

    public int getGroup() { return cluster; }

    public int getPeak() { return peak; }

    public int getPeakId() { return peak; }

    public int getElement() { return peak; }

    @Override
    public int compareTo(final ClusterIndex o)
    {
        return cluster != o.cluster ? Integer.compare(cluster, o.cluster) : Integer.compare(peak, o.peak);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ClusterIndex && ((ClusterIndex) o).cluster == cluster && ((ClusterIndex) o).peak == peak;
    }

    @Override
    public int hashCode()
    {
        return cluster * 31 + peak;
    }

    @Override
    public String toString()
    {
        return (cluster + 1) + "." + (peak + 1);
    }
}
