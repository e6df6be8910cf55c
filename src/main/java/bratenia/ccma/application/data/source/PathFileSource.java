package bratenia.ccma.application.data.source;

import bratenia.ccma.application.io.source.PathSource;

import java.nio.file.Path;

/** A document request for one file, under the name the Spin Simulator's recent-files menu uses. */
public class PathFileSource extends PathSource
{
    public PathFileSource(final Path path)
    {
        super(path);
    }
}
