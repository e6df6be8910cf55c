package bratenia.ccma.core.data.compound.cluster;

import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * The clusters of one compound, named by the compound's identity: a {@link
 * bratenia.ccma.core.data.compound.ref.Cluster} is one of them by its index.
 */
public final class ClusterSet extends CompoundId
{
    public ClusterSet(final CompoundId compound)
    {
        super(compound.getUuid(), compound.getVersion(), compound.getName());
    }
}
