/*
 * Opens a FileDocument's file through the command CommandParser picks for the file's type, and
 * forwards activation to that command. The wrapper takes over the target's module id and document,
 * so callers see the same module and request the target would show.
 */
package bratenia.ccma.application.command.open;

import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.Module;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Opens a document's file, as the Files side pane does, in the module its type belongs to.
 */
public final class OpenFileCommand extends Command
{
    private final Command target;

    public OpenFileCommand(final FileDocument document)
    {
        this(forDocument(document));
    }

    private OpenFileCommand(final Command target)
    {
        super(target.getModuleId(), target.getDocument());
        this.target = target;
    }

    private static Command forDocument(final FileDocument document)
    {
        // Fails with IllegalArgumentException when there is no document or it names no file.
        Preconditions.checkArgument(document != null && document.hasPath(), "no file to open");
        // The parser builds its own request from the path alone, so options and the subclass of
        // the given document are not passed on.
        final List<Command> commands = CommandParser.parse(Collections.singletonList(document.getPath()));
        // parse gives null for a file that is not a regular file or whose type maps to no module,
        // and this turns that into "cannot open <path>".
        Preconditions.checkArgument(commands != null && commands.size() == 1, "cannot open %s", document.getPath());
        return commands.get(0);
    }

    @Override
    protected void onActivate()
    {
        // The target shows and builds the module itself, so this command never calls showModule.
        target.execute();
    }

    @Override
    protected Module newModule()
    {
        throw new IllegalStateException("the module is opened by " + target.getClass().getSimpleName());
    }
}
