package bratenia.ccma.b.peaklist;

import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * Orders cluster numbers as the clusters lie on the ppm axis, the highest center first as a
 * spectrum is drawn; clusters at the same center by number.
 */
final class ClusterComparator implements Comparator<Integer>
{
    private final Compound compound;

    ClusterComparator(final Compound compound)
    {
        this.compound = Preconditions.checkNotNull(compound);
    }

    @Override
    public int compare(final Integer a, final Integer b)
    {
        final int c = Double.compare(center(b), center(a));
        return c != 0 ? c : Integer.compare(a, b);
    }

    private double center(final int cluster)
    {
        return compound.containsCluster(cluster) ? compound.getClusterCenter(cluster) : Double.NEGATIVE_INFINITY;
    }
}
