package bratenia.ccma.h.selection;

import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.core.graph.view.data.SpectrumSegment;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.range.Range;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Base renderer for the curve of a compound. The curve is cached and rebuilt when the compound, its clusters or the
 * spectrum change.
 */
abstract class PeakCompareBaseView extends ExtremaPathRenderer {

    /** Instance of the Profiler application that owns this widget */
    private final ProfilerApplication owner;

    /** Curve to paint */
    private Curve cachedSpectrum = null;

    /** Change listener */
    private ChangeListener2 compoundListener;

    /** Selection listener */
    private SelectionObserver compoundEventListener;

    /** Spectrum listener */
    private StateListener spectrumListener;

    /**
     * Construct a new instance.
     *
     * @param owner The owning profiler application
     * @param alpha Flag passed on to the renderer
     */
    PeakCompareBaseView(ProfilerApplication owner, boolean alpha) {
        // Listeners are installed after the superclass is built, so any refresh the superclass
        // triggers during construction sees null listener fields.
        super(owner, alpha);
        this.owner = owner;

        installListeners();
        beforeRefresh();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    private void installListeners() {
        // Clearing first keeps a second install from leaving duplicate listeners registered.
        removeListeners();

        final OverlayLines lines = owner.getOverlayLines();

        compoundListener = new ModelListener() {

            @Override
            public void clusterChanged(Cluster comp, bratenia.ccma.core.values.Cluster prev, bratenia.ccma.core.values.Cluster replacement, boolean ghost) {
                final OverlayLines model = owner.getOverlayLines();
                final CompoundId d = comp.getCompoundId();
                // Refreshes only for the drawn compound and only while it is loaded in the
                // compound selection.
                if (d.equals(getCompoundId()) && null != model.getCompoundSelection().getCompound(d)) {
                    requestRefresh();
                }
            }

            @Override
            public void concentrationChanged(CompoundId d, Concentration prev, Concentration next, boolean ghost) {
                final OverlayLines model = owner.getOverlayLines();
                if (d.equals(getCompoundId()) && null != model.getCompoundSelection().getCompound(d)) {
                    requestRefresh();
                }
            }
        };
        lines.getLines().addChangeListener(false, compoundListener);

        compoundEventListener = new SelectionListener() {
            @Override
            public void selectionChanged(CompoundId d, final boolean ghost) {
                // Any selection change of the drawn compound refreshes, whether or not it is a
                // ghost event.
                if (d.equals(getCompoundId())) requestRefresh();
            }
        };
        lines.getCompoundSelection().addSelectionListener(compoundEventListener);

        spectrumListener = change -> requestRefresh();
        getModel().addStateListener(spectrumListener, GraphState.GraphProperty.SPECTRUM,
            CnxDocumentBase.ChangeKind.METAPROFILE);
    }

    private void removeListeners() {
        final OverlayLines lines = owner.getOverlayLines();
        lines.getLines().removeChangeListener(compoundListener);
        lines.getCompoundSelection().removeSelectionListener(compoundEventListener);
        lines.removeStateListener(spectrumListener);
    }

    @Override
    protected void beforeRefresh() {
        super.beforeRefresh();

        // Both conditions mark the view unavailable with their own message key.
        setUnavailable(null == getModel().getCompoundSelection().getCompound(getCompoundId()),
            "compound-not-loaded");
        setUnavailable(null == getModel().getSpectrum(), "no-spectrum-available");
    }

    /**
     * Returns the id of the compound to draw.
     *
     * @return The compound ID
     */
    protected abstract CompoundId getCompoundId();

    /**
     * Returns the clusters the curve is limited to, or {@code null} for the whole compound.
     *
     * @return The clusters, or {@code null}
     */
    protected abstract Set getBackingSet();

    /**
     * Every refresh drops the cached curve so getExtrema rebuilds it from the current model.
     */
    @Override
    protected void requestRefresh() {
        cachedSpectrum = null;
        super.requestRefresh();
    }

    /**
     * Lets subclasses replace the cached compound before it is drawn.
     *
     * @param fromCache The compound from the cache
     * @return The compound to draw
     */
    protected Compound adjustCompound(Compound fromCache) {
        return fromCache;
    }

    /**
     * Builds the curve lazily and reuses it until the next refresh; the x range argument does not
     * affect the cached curve.
     */
    /**
     * The part of this line's curve within the given x span (in points).
     */
    public SpectrumSegment getSegment(Range xRange) {
        return new SpectrumSegment(getExtrema(xRange), xRange);
    }

    @Override
    public Curve getExtrema(Range xRange) {
        if (null == cachedSpectrum) {
            final OverlayLines model = owner.getOverlayLines();
            final CompoundId id = getCompoundId();
            final Set backingSet = getBackingSet();

            final Compound fromCache = model.getCompoundSelection().getCompound(id);
            final Compound d = (null == fromCache ? null : adjustCompound(fromCache));
            // A compound that is not loaded still yields an empty shape, so callers never receive
            // null.
            if (null == d) {
                cachedSpectrum = new CompoundSelectionShape(null, null, getHost());
            } else if (null == backingSet) {
                cachedSpectrum = new CompoundSelectionShape(d, null, getHost());
            } else {
                final Set needed = Sets.newHashSet();
                for (final Cluster backing : (Set<Cluster>) backingSet) {
                    // Every backing cluster must belong to the drawn compound; otherwise the curve
                    // would mix compounds, so this fails fast.
                    if (!backing.getCompoundId().equals(id)) {
                        throw new IllegalStateException("wrong backing compound: " + backing.getCompoundId() + " vs. " + id);
                    }
                    final int cluster = backing.getIndex();
                    // Each backing cluster contributes all of its handles, for example a cluster
                    // with 3 handles adds indices (c,0), (c,1) and (c,2).
                    final int handleCount = ((ClusteredCompound) d).getHandleCount(cluster);
                    for (int handle = 0; handle < handleCount; ++handle) {
                        needed.add(new ClusterIndex(cluster, handle));
                    }
                }
                cachedSpectrum = new CompoundSelectionShape(d, needed, getHost());
            }
        }

        assert cachedSpectrum != null;
        return cachedSpectrum;
    }

    public ProfilerApplication getHost() {
        return (ProfilerApplication) super.getHost();
    }

    public OverlayLines getModel() {
        return (OverlayLines) super.getChartEvents();
    }

    @Override
    public GraphState getChartEvents() {
        return getModel();
    }

    public GraphView getChartHost() {
        return getHost();
    }

  /** Asks for a redraw on the next layout pass. */
  protected final void refresh() {
    requestRefresh();
  }
}
