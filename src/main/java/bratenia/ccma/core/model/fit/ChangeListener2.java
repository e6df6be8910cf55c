package bratenia.ccma.core.model.fit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.Concentration;

import java.util.Set;

/**
 * Told when a profile's model (its channel map: concentrations, cluster positions and compound
 * annotations) changes. The last argument of an event says whether it is part of a batch, an
 * undo or redo, or a live (not yet final) change. {@link ModelListener} ignores every event its
 * subclass doesn't override.
 */
public interface ChangeListener2
{
    void modelChanged(boolean batch);

    void channelMapChanged(boolean isNew);

    void compoundChanged(Compound compound, boolean members, boolean batch);

    void compoundUpdated(Compound compound);

    void compoundUpdated(Compound compound, boolean isNew);

    void compoundsChanged(Set compounds, boolean batch);

    void concentrationChanged(Compound compound, Concentration oldValue, Concentration newValue, boolean batch);

    void concentrationChanged(CompoundId compound, Concentration oldValue, Concentration newValue, boolean batch);

    void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldValue,
        bratenia.ccma.core.values.Cluster newValue, boolean batch);

    void annotationsChanged(Compound compound, CompoundAnnotations oldValue, CompoundAnnotations newValue, boolean batch);

    void onEntryChanged(Compound compound, CompoundAnnotations oldValue, CompoundAnnotations newValue, boolean removed);

    void onEntryChanged(Compound compound, Concentration oldValue, Concentration newValue, boolean removed);

    void selectionChanged(CompoundId compound, boolean batch);

    void selectionUpdated();

    void onStateChanged(boolean removed);
}
