package bratenia.ccma.application.documents.importer;

import bratenia.ccma.application.files.options.FileOptions;

import java.util.Map;

/** The files and options a welcome sample is imported with, under the name the Spin Simulator uses. */
public class ImportOptions extends FileOptions
{
    public ImportOptions(final Map<String, ?> options)
    {
        super(options);
    }
}
