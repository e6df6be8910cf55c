package bratenia.ccma.profiler.compoundtable.row;

import bratenia.ccma.common.ui.table.row.RowBase;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.base.Preconditions;

/**
 * A row of the Profiler's compound table, which knows the Profiler it belongs to.
 */
public class RowContext extends RowBase {
    private final ProfilerApplication profiler;

    public RowContext(ProfilerApplication profiler) {
        Preconditions.checkNotNull(profiler);
        this.profiler = profiler;
    }

    public final ProfilerApplication getProfiler() {
        return profiler;
    }
}
