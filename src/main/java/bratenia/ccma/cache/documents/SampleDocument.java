/*
 * Opens a sample spectrum through the Profiler's open task, read-only when the sample settings ask
 * for it or when the base task judges the path read-only.
 */
package bratenia.ccma.cache.documents;

import bratenia.ccma.application.settings.SampleSettings;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerOpenTask;

import java.nio.file.Path;

/**
 * Opens a sample spectrum, as offered by the Profiler's welcome dialog, read-only.
 */
public final class SampleDocument extends ProfilerOpenTask {
    private final SampleSettings settings;

    public SampleDocument(ProfilerApplication profiler, SampleSettings settings) {
        super(profiler, settings);
        this.settings = settings;
    }

    @Override
    protected boolean isReadOnly(Path path) {
        // The sample flag is checked first, so the base check runs only when that flag is false.
        return settings.isReadOnly() || super.isReadOnly(path);
    }
}
