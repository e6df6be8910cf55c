package bratenia.ccma.application.commands.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.customizer.MainWindow;

/** Opens the Customizer with a document, or an empty Customizer window when the document is null. */
public final class CustomizerModule extends Command {
    public CustomizerModule(DocumentBase document) {
        super(ModuleId.CUSTOMIZER, document);
    }

    @Override
    protected Module newModule() {
        return new MainWindow();
    }
}
