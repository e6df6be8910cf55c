package bratenia.ccma.overlay;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The manager of the overlay lines for the graph.
 */
public class OverlayLineManager extends SpectrumPlotCanvas {
    private final OverlayContext model;

    /**
     * Keyed by Overlay, so each overlay has at most one OverlayLine; addLine enforces this.
     */
    private final Map<Overlay, OverlayLine> linesByRange = Maps.newHashMap();

    private OverlayListener modelListener;

    /**
     * Created lazily on first update and reused so that bursts of load and remove events collapse
     * into one reconciliation.
     */
    private CoalescingTask updater = null;

    /** Set once reset has run (dispose runs it too); a pending update then does nothing. */
    protected boolean disposed = false;

    /**
     * Constructor
     *
     * @param model the {@link OverlayContext}
     */
    public OverlayLineManager(OverlayContext model) {
        super(model);
        Preconditions.checkNotNull(model);

        // cache members
        this.model = model;

        // Listeners are attached before the first update so an overlay loaded meanwhile still
        // triggers a later update.
        addListeners();

        // create lines for the initial overlays
        updateLayoutInsets();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        disposed = true;
        // remove lines
        removeAllLines();
        // Lines are removed before the listeners so that no scheduled update recreates them; a
        // pending updater then does nothing.
        removeListeners();
        super.reset();
    }

    private void addListeners() {

        modelListener = new OverlayModelAdapter() {
            @Override
            public void onOverlayLoaded(Overlay range, String name, SpectralAxis spectrum, Path filePath) {
                updateLayoutInsets();
            }

            @Override
            public void onOverlayRemoved(Overlay range) {
                updateLayoutInsets();
            }
        };

        model.getState().getOverlays().addListener(modelListener);
    }

    private void removeListeners() {
        model.getState().getOverlays().removeListener(modelListener);
    }

    private void updateLayoutInsets() {
        // confirm we're within FX thread so we can safely use CoalescingTasks
        FxThreads.setEnforced(true);

        // create the update task once
        if (updater == null) {
            updater = new CoalescingTask() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    // cache members
                    final Set<Overlay> regions = model.getState().getOverlays().getOverlaySet();
                    // Copied because removeLine mutates the map while this loop runs.
                    final Set<Overlay> loadedRegions = new HashSet<>(linesByRange.keySet());

                    // check if any lines changed
                    boolean repaint = false;

                    // remove non-existent regions
                    for (Overlay range : loadedRegions) {
                        // Stale lines are removed before new ones are added, which keeps the map
                        // consistent with the model's set after one pass.
                        if (!regions.contains(range)) {
                            removeLine(range);
                            repaint = true;
                        }
                    }

                    // add lines for any missing regions
                    for (Overlay range : regions) {
                        // Tested against the snapshot, so an overlay removed in the first loop is
                        // not re-added here.
                        if (!loadedRegions.contains(range)) {
                            addLine(range);
                            repaint = true;
                        }
                    }

                    // done running updates
                    if (repaint)
                        redraw();
                }
            };
        }

        // schedule the task
        updater.schedule();
    }

    private void addLine(Overlay range) {
        // we should be within a thread safe area
        FxThreads.setEnforced(true);

        Preconditions.checkArgument(range != null);
        // A duplicate would orphan the previous line in the scene graph, so it is rejected.
        Preconditions.checkArgument(!linesByRange.containsKey(range));

        final OverlayLine line = new OverlayLine(model, range);
        linesByRange.put(range, line);
        getLines().add(line);
    }

    private void removeLine(Overlay range) {
        // we should be within a thread safe area
        FxThreads.setEnforced(true);

        final OverlayLine line = linesByRange.get(range);
        // Only enforced when assertions are enabled; otherwise a missing line reaches line.reset()
        // and throws a NullPointerException.
        assert line != null : "line should be there to remove!";

        // remove and clean up
        getLines().remove(line);
        linesByRange.remove(range);

        // finish cleaning up
        line.reset();
    }

    /**
     * The keys are snapshotted because removeLine modifies the map during iteration.
     */
    private void removeAllLines() {
        // cache the set of lines
        final Set<Overlay> keySet = ImmutableSet.copyOf(linesByRange.keySet());

        // remove all lines
        for (Overlay range : keySet) {
            removeLine(range);
        }

        // Confirm the maps are cleaned up
        assert (linesByRange.isEmpty());
    }

    @Override
    protected List getSeries() {
        // gather the base series
        final List series = super.getSeries();

        // add spectrum series for each overlay range
        if (model != null) {

            final OverlayModel overlays = model.getState().getOverlays();

            // Series come straight from the overlay model, not from the line map, so they may
            // include overlays whose lines are not yet created.
            for (Overlay range : overlays) {
                final SpectralAxis spectrum = overlays.getSpectrum(range);

                // spectrum should be available
                assert (spectrum != null);

                // add the spectrum
                series.add(spectrum);

            }
        }

        return series;
    }

    /** @return the folder of the open document's file, or null when it has none */
    public Path getDirectory() {
        final bratenia.ccma.document.state.DocumentState.DocumentFile file = model == null ? null : model.getState().getFile();
        return file == null || file.getPath() == null ? null : file.getPath().toAbsolutePath().getParent();
    }
}
