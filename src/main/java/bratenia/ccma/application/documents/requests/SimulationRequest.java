package bratenia.ccma.application.documents.requests;

import bratenia.ccma.application.command.document.FileDocument;

import java.nio.file.Path;
import java.util.Map;

/** A request to open a simulation (.xss) in the Spin Simulator. */
public class SimulationRequest extends FileDocument
{
    public SimulationRequest(final Map<String, ?> properties)
    {
        super(properties);
    }

    public SimulationRequest(final Path path)
    {
        super(path);
    }
}
