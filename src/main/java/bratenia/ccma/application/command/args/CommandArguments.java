package bratenia.ccma.application.command.args;

import bratenia.ccma.application.command.document.FileDocument;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * The arguments of a command that opens or imports a document: the file ({@code opened.file}) and
 * options by name. Without a file the command asks the user for one.
 */
public class CommandArguments extends FileDocument
{
    public CommandArguments()
    {
        super(Collections.emptyMap());
    }

    public CommandArguments(final Map<String, ?> arguments)
    {
        super(arguments);
    }

    public CommandArguments(final Path path)
    {
        super(path);
    }
}
