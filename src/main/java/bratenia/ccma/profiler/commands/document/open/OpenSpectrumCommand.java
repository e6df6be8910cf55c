package bratenia.ccma.profiler.commands.document.open;

import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.io.source.PathSource;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerOpenTask;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Opens a spectrum (CNX file) in the Profiler: the given one, as from the recent files menu, or
 * one the user picks when there is none. The file is read in the background.
 */
public final class OpenSpectrumCommand extends AbstractTask {
    private final ProfilerApplication application;
    private final PathSource source;

    /**
     * @param source the file to open, or null to ask for one
     */
    public OpenSpectrumCommand(ProfilerApplication application, PathSource source) {
        super(false, false);
        Preconditions.checkNotNull(application);
        this.application = application;
        this.source = source;
    }

    @Override
    public void run() {
        super.run();
        Path path = source == null ? null : source.getPath();
        application.submitTask(new ProfilerOpenTask(application, new FileDocument(path)));
    }
}
