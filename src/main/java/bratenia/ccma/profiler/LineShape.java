package bratenia.ccma.profiler;

import bratenia.ccma.graph.overview.GraphOverview;

/**
 * The overview of the Profiler's graph: a {@link GraphOverview} of the Profiler window.
 */
public final class LineShape extends GraphOverview {
    public LineShape(final ProfilerApplication profiler) {
        super(profiler);
    }
}
