/*
 * Extends the graph overview so that it is redrawn when the fitted lines change. The constructor
 * registers a listener on the overlay lines' model, and that listener requests a render for any
 * model, concentration or cluster change. dispose removes the listener before the base dispose
 * runs.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.graph.overview.GraphOverview;

/**
 * The Profiler's graph overview. Besides the spectrum it mirrors the fitted lines, so it is drawn
 * again whenever a compound's fit changes.
 */
final class LineShape extends GraphOverview {
    private final ProfilerApplication profiler;
    private final ModelListener fitListener;

    LineShape(ProfilerApplication profiler) {
        super(profiler);
        this.profiler = profiler;
        // Each callback calls requestRender(false) and ignores its arguments, batch flag included,
        // so every kind of change leads to the same render request.
        fitListener = new ModelListener() {
            @Override
            public void modelChanged(boolean batch) {
                requestRender(false);
            }

            @Override
            public void concentrationChanged(Compound compound, Concentration oldValue, Concentration newValue,
                    boolean batch) {
                requestRender(false);
            }

            @Override
            public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldValue,
                    bratenia.ccma.core.values.Cluster newValue, boolean batch) {
                requestRender(false);
            }
        };
        profiler.getOverlayLines().getLines().addListener(false, fitListener);
    }

    @Override
    public void dispose() {
        // Removed first so that the lines model stops calling requestRender on an overview that is
        // being disposed.
        profiler.getOverlayLines().getLines().removeListener(fitListener);
        super.dispose();
    }
}
