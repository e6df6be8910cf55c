/*
 * Wraps one compound in a set and builds the StarTask that stars or unstars it, for the compound
 * table's toggle.
 */
package bratenia.ccma.profiler.commands.table.compound;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.StarTask;

import com.google.common.collect.ImmutableSet;

/**
 * The compound table's star toggle.
 */
public final class StarActions {

    private StarActions() {
    }

    /**
     * starred true stars the compound, false clears its star.
     */
    public static StarTask setStarred(ProfilerApplication app, Compound compound, boolean starred) {
        return StarTask.create(app, ImmutableSet.of(compound), starred);
    }
}
