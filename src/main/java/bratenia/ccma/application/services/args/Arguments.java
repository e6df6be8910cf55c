package bratenia.ccma.application.services.args;

import bratenia.ccma.application.command.args.CommandArguments;

import java.nio.file.Path;
import java.util.Map;

/** The arguments of an open or import command, under the name the modules' menus use. */
public class Arguments extends CommandArguments
{
    public Arguments()
    {
        super();
    }

    public Arguments(final Map<String, ?> arguments)
    {
        super(arguments);
    }

    public Arguments(final Path path)
    {
        super(path);
    }
}
