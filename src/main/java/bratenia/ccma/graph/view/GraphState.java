package bratenia.ccma.graph.view;

import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.application.document.model.Document;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Holds the display state of a graph. Setters apply their change on the FX thread and notify
 * listeners with the {@link GraphProperty} that changed.
 */
public abstract class GraphState extends BaseGraphModel implements Document {
    /** The graph properties under the name some overlays listen by. */
    public interface Aspect {
        GraphProperty SPECTRUM = GraphProperty.SPECTRUM;
    }


    public static enum GraphProperty {
        /**
         * Fires when the graph enters or leaves select-region mode
         */
        SELECT_REGION_MODE,

        /**
         * Fires when select-region mode is enabled or disabled
         */
        SELECT_REGION_MODE_ENABLED,

        /**
         * Fires when the selected/active region changes
         */
        SELECTED_REGION,

        /**
         * Fires when the X-Scale changes.
         */
        XSCALE,

        /**
         * Fires when the Y-Scale changes.
         */
        YSCALE,

        /**
         * Fires when the spectrum changes.
         */
        SPECTRUM,

        /**
         * Fires when the overview visibility changes
         */
        SHOW_OVERVIEW,

        /**
         * Fires when the gridlines visibility changes
         */
        SHOW_GRIDLINES,
    }

    /**
     * The selected region is stored in points, and null means nothing is selected.
     */
    private static final SpectralAxis defaultSpectrum = null;
    private static final Range defaultRegion = null;
    private static final Unit defaultXUnit = Unit.PPM;
    private static final YScale defaultYUnit = YScale.SI;

    private SpectralAxis spectrum = defaultSpectrum;
    private boolean selectRegionMode = false;
    private boolean selectRegionModeEnabled = true;
    private Range selectedRegion = defaultRegion;
    private Unit xUnit = defaultXUnit;
    private YScale yUnit = defaultYUnit;
    private boolean showOverview = true;
    private boolean showGridlines = false;

    public GraphState() {
        super();
    }

    /**
     * Resets the spectrum, the selected region and the select-region mode to their defaults.
     */
    @Override
    public void reset() {
        setSpectrum(defaultSpectrum);
        // A null region needs no unit, so null is passed for the unit.
        setRegionInUnits(defaultRegion, null);
        setSelectRegionMode(false);
        setSelectRegionModeEnabled(true);

        super.reset();
    }

    public boolean isSelectRegionMode() {
        return this.selectRegionMode;
    }

    public void setSelectRegionMode(final boolean selectRegionMode) {
        // The change is applied on the FX thread, so the getter may return the old value until
        // that task has run.
        FxThreads.runOnFxThread(() -> {
            if (GraphState.this.selectRegionMode != selectRegionMode) {
                GraphState.this.selectRegionMode = selectRegionMode;
                GraphState.this.notifyListeners(GraphProperty.SELECT_REGION_MODE);
            }
        });

    }

    public boolean isSelectRegionModeEnabled() {
        return this.selectRegionModeEnabled;
    }

    public void setSelectRegionModeEnabled(final boolean selectRegionModeEnabled) {
        FxThreads.runOnFxThread(() -> {
            if (GraphState.this.selectRegionModeEnabled != selectRegionModeEnabled) {
                GraphState.this.selectRegionModeEnabled = selectRegionModeEnabled;
                GraphState.this.notifyListeners(GraphProperty.SELECT_REGION_MODE_ENABLED);

                // While we are disabled, reset the "in selecting mode" boolean.
                if (!selectRegionModeEnabled) {
                    // Leaving select mode when it is disabled ensures the mode is never on while
                    // it is not enabled. The call runs inside the outer FX-thread task.
                    GraphState.this.setSelectRegionMode(false);
                }
            }
        });
    }

    public boolean isShowOverview() {
        return this.showOverview;
    }

    public void setShowOverview(final boolean showOverview) {
        FxThreads.runOnFxThread(() -> {
            if (GraphState.this.showOverview != showOverview) {
                GraphState.this.showOverview = showOverview;
                GraphState.this.notifyListeners(GraphProperty.SHOW_OVERVIEW);
            }
        });
    }

    public boolean isShowGridlines() {
        return showGridlines;
    }

    public void setShowGridlines(final boolean showGridlines) {
        FxThreads.runOnFxThread(() -> {
            if (GraphState.this.showGridlines != showGridlines) {
                GraphState.this.showGridlines = showGridlines;
                GraphState.this.notifyListeners(GraphProperty.SHOW_GRIDLINES);
            }
        });
    }

    /**
     * Gets the current region in the specified units.
     *
     * @param units desired units.
     * @return The selected region in the given units, or null if there is no region or no spectrum.
     */
    public Range getRegionInUnits(final Unit units) {
        Preconditions.checkNotNull(units);

        SpectralAxis spectrum = getSpectrum();

        if (selectedRegion != null && spectrum != null) {
            // Stored values are already in points, so no conversion is needed.
            if (units == Unit.PTS) return selectedRegion;

            double start = selectedRegion.getStart();
            double end = selectedRegion.getEnd();

            double startInUnits = spectrum.convertX(Unit.PTS, units, start);
            double endInUnits = spectrum.convertX(Unit.PTS, units, end);

            return new Range(startInUnits, endInUnits);
        } else return null;
    }

    /**
     * Sets the selected region, converting it from the given units to points.
     * A null region clears the selection.
     *
     * @param c     Given region.
     * @param units Given region units.
     */
    public void setRegionInUnits(final Range c, final Unit units) {
        Range convRegion = null;

        if (c == null) {
            convRegion = null;
        } else {
            final SpectralAxis spectrum = getSpectrum();

            Preconditions.checkArgument(units != null);
            // Converting from any unit other than points needs a spectrum. A points region can be
            // set with no spectrum.
            Preconditions.checkArgument((units == Unit.PTS || spectrum != null));

            if (units == Unit.PTS) {
                convRegion = c;
            } else {
                // Convert back to points from whatever units we are using
                double c0 = c.getStart();
                double c1 = c.getEnd();

                double c0Pts = spectrum.convertX(units, Unit.PTS, c0);
                double c1Pts = spectrum.convertX(units, Unit.PTS, c1);

                convRegion = new Range(c0Pts, c1Pts);
            }
        }
        final Range region = convRegion;

        FxThreads.runOnFxThread(() -> {
            // Regions within 1e-9 count as equal, so rounding from unit conversions does not fire
            // a spurious change.
            final boolean sameNullness = ((region == null) == (selectedRegion == null));
            final boolean eq = sameNullness && (region == null || region.approximatelyEquals(selectedRegion, 1.0e-9));

            if (!eq) {
                selectedRegion = region;
                notifyListeners(GraphProperty.SELECTED_REGION);
            }
        });
    }

    public Unit getXUnit() {
        assert xUnit != null;
        return xUnit;
    }

    public void setXUnit(final Unit x) {
        if (x == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            Unit xUnit;
            // Points are available only in debug mode. In other modes a request for points falls
            // back to ppm.
            if ((x == Unit.PTS) && !AppResources.isDebugMode()) xUnit = Unit.PPM;
            else xUnit = x;

            if (!xUnit.equals(GraphState.this.xUnit)) {
                GraphState.this.xUnit = xUnit;
                notifyListeners(GraphProperty.XSCALE);
            }
        });
    }

    public Unit getXScale() { return getXUnit(); }

    public void setXScale(final Unit x) { setXUnit(x); }

    public void setYScale(final YScale y) { setYUnit(y); }

    /** Whether the user may select a region (off while another tool uses the mouse). */
    public void setSelectionEnabled(final boolean enabled) { setSelectRegionModeEnabled(enabled); }

    public YScale getYUnit() {
        assert yUnit != null;
        return yUnit;
    }

    public void setYUnit(final YScale y) {
        if (y == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {

            YScale yUnit;
            // As with the x unit, point intensities are debug-only and otherwise fall back to SI.
            if ((y == YScale.PTS) && !AppResources.isDebugMode()) yUnit = YScale.SI;
            else yUnit = y;

            if (!yUnit.equals(GraphState.this.yUnit)) {
                GraphState.this.yUnit = yUnit;
                notifyListeners(GraphProperty.YSCALE);
            }
        });
    }

    /**
     * Sets the spectrum shown by the graph.
     *
     * @param spectrum Spectrum to be displayed.
     */
    public void setSpectrum(final Spectrum spectrum) {
        FxThreads.runOnFxThread(() -> {
            // Compared by identity, so setting the same instance again fires no event.
            if (GraphState.this.spectrum != spectrum) {
                GraphState.this.spectrum = (SpectralAxis) spectrum;
                onDatasetChanged(GraphState.this.spectrum);
                GraphState.this.notifyListeners(GraphProperty.SPECTRUM);
            }
        });
    }

    public SpectralAxis getSpectrum() {
        return spectrum;
    }

    /** The spectrum shown, as {@link #getSpectrum()} gives it (a document's spectrum model), or null when none was given. */
    public SpectralAxis getSpectralAxis() {
        return spectrum == null ? null : getSpectrum();
    }

    public SpectralAxis getAxis() {
        return getSpectralAxis();
    }

    /** The data set shown: the spectrum, with its data or (the Builder's overlay's axis) without, or null when there is none. */
    public SpectralAxis getDataSet() {
        return getSpectrum();
    }

    /** The file of the document shown, or null. */
    public DocumentFile getDocument() {
        return getFile();
    }

    public DocumentFile getDocumentFile() {
        return getFile();
    }

    public YScale getYScale() {
        return getYUnit();
    }

    /** Whether no user input is in progress. */
    public boolean isReady() {
        return !isBusy();
    }

    public boolean isUserInputEnabled() {
        return isInputEnabled();
    }

    public boolean isInteractive() {
        return isInputEnabled();
    }

    public boolean isDragEnabled() {
        return isInputEnabled();
    }

    /** Whether the graph takes commands: input is enabled and none is in progress. */
    public boolean isActive() {
        return isInputEnabled() && isReady();
    }

    /** Switches user input off for the given holder, until {@link #unlock} with the same holder. */
    public void lock(final String holder) {
        disableInput(holder);
    }

    public void unlock(final String holder) {
        enableInput(holder);
    }

    /** Marks the start of an operation of the given name, which keeps the graph busy until it ends. */
    public void beginUpdate(final String name) {
        beginUpdate();
    }

    public void endUpdate(final String name) {
        endUpdate();
    }

    public void beginTask(final String name) {
        beginUpdate();
    }

    public void endTask(final String name) {
        endUpdate();
    }

    public void beginOperation(final String name) {
        beginUpdate();
    }

    public void endOperation(final String name) {
        endUpdate();
    }

    public void beginBusy(final String name) {
        beginUpdate();
    }

    public void endBusy(final String name) {
        endUpdate();
    }

    /** Called on the FX thread when the spectrum shown changed, before the listeners hear of it. */
    public void onDatasetChanged(final SpectralAxis newAxis) {
    }

    /** Whether a file is open in the graph. */
    @Override
    public boolean isOpen() {
        return getFile() != null;
    }

    /** Same as {@link #notifyChanged(Object)}. */
    protected void notifyChange(final Object what) {
        notifyChanged(what);
    }

    /** Releases the model once its module closes. */
    public void tearDown() {
        dispose();
    }

    /**
     * The spectrum last given to {@link #setSpectrum}, or null. A document whose {@link #getSpectrum}
     * is its spectrum model shows this one through that model.
     */
    public final SpectralAxis getShownSpectrum() {
        return spectrum;
    }

    private SpectrumSelectionObserver observer;

    /**
     * The observer of this model's spectrum. The modules name it differently; each name defaults to
     * the next, and the last makes one observer per model, so a module overrides any one of them.
     */
    public SpectrumSelectionObserver createView() { return getSelObserver(); }

    public SpectrumSelectionObserver getSelObserver() { return getSelectionObserver(); }

    public synchronized SpectrumSelectionObserver getSelectionObserver() {
        if (observer == null) {
            observer = new SpectrumSelectionObserver(this);
        }
        return observer;
    }

    /** What the document's operations read the spectrum from: by default the observer. */
    public DataSource asSource() { return createView(); }

}
