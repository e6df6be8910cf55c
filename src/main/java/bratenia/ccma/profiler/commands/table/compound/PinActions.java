/*
 * Wraps one compound in a set and builds the PinTask that pins or unpins it, for the compound
 * table's toggle.
 */
package bratenia.ccma.profiler.commands.table.compound;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.PinTask;

import com.google.common.collect.ImmutableSet;

/**
 * The compound table's pin toggle.
 */
public final class PinActions {

    private PinActions() {
    }

    /**
     * pinned true pins the compound, false unpins it.
     */
    public static PinTask setPinned(ProfilerApplication app, Compound compound, boolean pinned) {
        return PinTask.create(app, ImmutableSet.of(compound), pinned);
    }
}
