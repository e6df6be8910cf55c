package bratenia.ccma.core.model.compound;

import com.google.common.base.Preconditions;

/**
 * The data of one cluster of a compound (its peaks and their expressions), taken out of the
 * compound so that it can be put back under another cluster id. Only the compound that made it
 * reads its state.
 */
public final class ClusterData
{
    private final Object state;

    public ClusterData(final Object state)
    {
        this.state = Preconditions.checkNotNull(state);
    }

    public Object getState()
    {
        return state;
    }
}
