package bratenia.ccma.b.peaklist;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;

import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * Orders peaks as they lie on the ppm axis, the highest position first as a spectrum is drawn;
 * peaks at the same position by cluster and place.
 */
final class LibraryListener implements Comparator<ClusterIndex>
{
    private final Compound compound;

    LibraryListener(final Compound compound)
    {
        this.compound = Preconditions.checkNotNull(compound);
    }

    @Override
    public int compare(final ClusterIndex a, final ClusterIndex b)
    {
        final int c = Double.compare(position(b), position(a));
        return c != 0 ? c : a.compareTo(b);
    }

    private double position(final ClusterIndex peak)
    {
        return compound.hasPeak(peak) ? compound.getPeakPosition(peak.getCluster(), peak.getPeak())
            : Double.NEGATIVE_INFINITY;
    }
}
