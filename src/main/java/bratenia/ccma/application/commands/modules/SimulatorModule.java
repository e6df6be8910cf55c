package bratenia.ccma.application.commands.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.simulator.SimulatorTool;

/** Opens the Simulator with a document, or an empty Simulator window when the document is null. */
public final class SimulatorModule extends Command {
    public SimulatorModule(DocumentBase document) {
        super(ModuleId.SIMULATOR, document);
    }

    @Override
    protected Module newModule() {
        return new SimulatorTool();
    }
}
