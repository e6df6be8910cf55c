package bratenia.ccma.cache;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * A {@link SelectionObserver} that hands each event to the hook its implementation overrides: the
 * Profiler's views listen under several names (a selection change, a loaded compound, updated
 * settings) and take the compound either as an id or as a compound. Hooks not overridden ignore the
 * event.
 */
public interface SelectionListener extends SelectionObserver {

    @Override
    default void entryChanged(CompoundId compound, boolean present) {
        Compound asCompound = Compound.of(compound);
        selectionChanged(compound, present);
        selectionChanged(asCompound, present);
        compoundChanged(compound, present);
        onSelectionChanged(compound, present);
        onSelectionChanged(asCompound, present);
        compoundUpdated(asCompound, present);
        settingsChanged(asCompound, present);
        onCompoundLoaded(asCompound, present);
    }

    @Override
    default void loadingFinished() {
        onLoadFinished();
    }

    default void selectionChanged(CompoundId compound, boolean present) {
    }

    default void selectionChanged(Compound compound, boolean present) {
    }

    default void compoundChanged(CompoundId compound, boolean present) {
    }

    default void onSelectionChanged(CompoundId compound, boolean present) {
    }

    default void onSelectionChanged(Compound compound, boolean present) {
    }

    default void compoundUpdated(Compound compound, boolean present) {
    }

    default void settingsChanged(Compound compound, boolean present) {
    }

    default void onCompoundLoaded(Compound compound, boolean present) {
    }

    default void onLoadFinished() {
    }

    /** Called when the whole collection was emptied at once. */
    default void onSelectionCleared() {
    }
}
