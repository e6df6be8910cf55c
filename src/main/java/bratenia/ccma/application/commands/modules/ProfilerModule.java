package bratenia.ccma.application.commands.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.profiler.ProfilerApplication;

/** Opens the Profiler with a document, or an empty Profiler window when the document is null. */
public final class ProfilerModule extends Command {
    public ProfilerModule(DocumentBase document) {
        super(ModuleId.PROFILER, document);
    }

    @Override
    protected Module newModule() {
        return new ProfilerApplication();
    }
}
