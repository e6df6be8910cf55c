package bratenia.ccma.application.command.open;

import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.Module;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Opens a file in the module its type belongs to (.cnx in the Profiler, .xcpd in the Compound
 * Builder, .xss in the Spin Simulator, instrument data in the Processor).
 */
public final class OpenDocumentCommand extends Command
{
    private final Command target;

    public OpenDocumentCommand(final CommandArguments arguments)
    {
        this(forPath(arguments));
    }

    private OpenDocumentCommand(final Command target)
    {
        super(target.getModuleId(), target.getDocument());
        this.target = target;
    }

    private static Command forPath(final CommandArguments arguments)
    {
        Preconditions.checkArgument(arguments != null && arguments.hasPath(), "no file to open");
        final List<Command> commands = CommandParser.parse(Collections.singletonList(arguments.getPath()));
        Preconditions.checkArgument(commands != null && commands.size() == 1, "cannot open %s", arguments.getPath());
        return commands.get(0);
    }

    @Override
    protected void onActivate()
    {
        target.execute();
    }

    @Override
    protected Module newModule()
    {
        throw new IllegalStateException("the module is opened by " + target.getClass().getSimpleName());
    }
}
