/*
 * Applies a map of compound values to the open profile's channel map, and subclasses decide how
 * one value is read and written. Running it on the FX thread records each compound's previous
 * value in replaced, in the map's order, before writing the new one. getNextTask then builds a
 * task of the same kind from those recorded values, with the same undo and redo names. Running
 * that task restores the profile and yields its own reverse in turn.
 */
package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An undoable edit that writes one value per compound into the open profile; undo writes back the
 * values it replaced.
 *
 * @param <V> the kind of value written
 */
public abstract class ProfileEditTask<V> extends AbstractTask {
    protected final ProfilerApplication context;
    private final Map<Compound, V> values;
    private final Map<Compound, V> replaced = Maps.newLinkedHashMap();

    protected ProfileEditTask(ProfilerApplication context, Map<Compound, V> values, boolean quiet) {
        super(true, true, quiet);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);
        this.context = context;
        this.values = values;
    }

    protected abstract V read(ChannelMap map, Compound compound);

    protected abstract void write(ChannelMap map, Compound compound, V value);

    /** A task of the same kind that writes the given values. */
    protected abstract ProfileEditTask<V> reverse(Map<Compound, V> values);

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        final OverlayLines state = context.getOverlayLines();
        final ChannelMap map = state.getChannelMap();
        // Without a channel map, or with nothing to write, the task marks itself a no-op and
        // records no replaced values.
        if (map == null || values.isEmpty()) {
            setNoOp(true);
        } else {
            try {
                // Batch mode is turned on only for more than one value, so a single-compound edit
                // reaches listeners as an ordinary change.
                map.setBatchMode(getClass().getName(), values.size() > 1);
                for (Map.Entry<Compound, V> entry : values.entrySet()) {
                    replaced.put(entry.getKey(), read(map, entry.getKey()));
                    write(map, entry.getKey(), entry.getValue());
                }
            } finally {
                // Sits in finally so that batch mode is switched off even when a read or write
                // throws.
                map.setBatchMode(getClass().getName(), false);
            }
            state.setModified(true);
        }
    }

    @Override
    public UndoableEdit getNextTask() {
        // The reverse task gets its own copy of the recorded values.
        ProfileEditTask<V> task = reverse(Maps.newLinkedHashMap(replaced));
        task.setUndoName(getUndoName());
        task.setRedoName(getRedoName());
        return task;
    }
}
