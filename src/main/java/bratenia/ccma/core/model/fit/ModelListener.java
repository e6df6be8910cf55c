package bratenia.ccma.core.model.fit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.Concentration;

import java.util.Set;

/**
 * A {@link ChangeListener2} that ignores every event; subclasses override those they handle.
 */
public abstract class ModelListener implements ChangeListener2
{
    @Override
    public void modelChanged(boolean batch)
    {
        modelReset(batch);
    }

    /** A batch of changes starts (true) or ends (false). */
    public void batchChanged(boolean batching)
    {
        // not of interest unless overridden
    }

    /** The whole model changed (a reload or reset); the name the views handle it under. */
    public void modelReset(boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void channelMapChanged(boolean isNew)
    {
        // not of interest unless overridden
    }

    @Override
    public void compoundChanged(Compound compound, boolean members, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void compoundUpdated(Compound compound)
    {
        // not of interest unless overridden
    }

    @Override
    public void compoundUpdated(Compound compound, boolean isNew)
    {
        // not of interest unless overridden
    }

    @Override
    public void compoundsChanged(Set compounds, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void concentrationChanged(Compound compound, Concentration oldValue, Concentration newValue, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void concentrationChanged(CompoundId compound, Concentration oldValue, Concentration newValue, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldValue,
        bratenia.ccma.core.values.Cluster newValue, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void annotationsChanged(Compound compound, CompoundAnnotations oldValue, CompoundAnnotations newValue, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void onEntryChanged(Compound compound, CompoundAnnotations oldValue, CompoundAnnotations newValue, boolean removed)
    {
        // not of interest unless overridden
    }

    @Override
    public void onEntryChanged(Compound compound, Concentration oldValue, Concentration newValue, boolean removed)
    {
        // not of interest unless overridden
    }

    @Override
    public void selectionChanged(CompoundId compound, boolean batch)
    {
        // not of interest unless overridden
    }

    @Override
    public void selectionUpdated()
    {
        // not of interest unless overridden
    }

    @Override
    public void onStateChanged(boolean removed)
    {
        // not of interest unless overridden
    }
}
