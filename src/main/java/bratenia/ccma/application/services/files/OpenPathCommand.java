/*
 * Builds a Processor document whose "opened.file" property is the path from the arguments and
 * passes it with the Processor id to the Command base; newModule supplies the window that opens
 * it.
 */
package bratenia.ccma.application.services.files;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.processor.ProcessorController;

import com.google.common.collect.ImmutableMap;

/**
 * Opens the spectrum file the arguments name in a new Processor window.
 */
public final class OpenPathCommand extends Command {

    public OpenPathCommand(Arguments arguments) {
        super(ModuleId.PROCESSOR, new ProcessorDocument(ImmutableMap.of("opened.file", arguments.getPath())));
    }

    @Override
    protected Module newModule() {
        // A fresh controller on each call.
        return new ProcessorController();
    }
}
