package bratenia.ccma.application.commands.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.processor.ProcessorController;

/** Opens the Processor with a document, or an empty Processor window when the document is null. */
public final class ProcessorModule extends Command {
    public ProcessorModule(DocumentBase document) {
        super(ModuleId.PROCESSOR, document);
    }

    @Override
    protected Module newModule() {
        return new ProcessorController();
    }
}
