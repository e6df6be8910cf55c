/*
 * Builds PinTask edits for the legend: one for a single compound and one that unpins across the
 * open profile.
 */
package bratenia.ccma.profiler.cache.commands.pin;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.PinTask;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The legend's pin commands.
 */
public final class PinCommands {

    private PinCommands() {
    }

    /** Pins or unpins one compound. */
    public static PinTask createPinCommand(ProfilerApplication app, Compound compound, boolean pin) {
        // The set holds just this one compound.
        return PinTask.create(app, ImmutableSet.of(compound), pin);
    }

    /** Unpins every pinned compound of the open profile. */
    public static PinTask createUnpinAllCommand(ProfilerApplication app) {
        ChannelMap map = app.getOverlayLines().getChannelMap();
        // Without an open profile the set is empty; otherwise every compound of the map is passed,
        // pinned or not, with pin false.
        Set<Compound> compounds = map == null ? ImmutableSet.of() : map.getCompounds();
        return PinTask.create(app, compounds, false);
    }
}
