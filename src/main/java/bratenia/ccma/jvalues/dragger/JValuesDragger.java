/*
 * Overlays the spectrum chart with a two-column grid: one row for each selected coupling and split
 * of the selected spin def, with a text label on the left and a DraggerMarker on the right. Model
 * and spin-system listeners request refreshes. Each refresh anchors the grid below the cluster
 * navigator or at the chart's top, rebuilds the values list from the selected couplings followed
 * by the selected splits, and adds or removes rows until the count matches. Rows bind to their
 * index in that list, so existing rows update themselves. A drag on a marker turns the pixel
 * distance into Hz, adds it to the current value, clamps the result and pushes an undo command.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.jcoupling.uncouple.EditModifierValueCommand;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.Settings;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayBinding;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * Composite node showing lines representing couplings and splitting corresponding to the
 * currently selected spin system and spin def.  The dragger can only be activated when
 * a single spin def is selected.
 */
class JValuesDragger extends LayoutRefreshingNode {

    /** Horizontal offset from plot's minX. */
    private static final int    leftOffset  = (int) UiScale.scale(1.0);
    /** Vertical gap between cluster navigator and layout grid. */
    private static final int    topOffset   = (int) UiScale.scale(1.4);
    /** Spacing between column of labels and column of markers. */
    private static final int    columnGap   = (int) UiScale.scale(1.0 / 2.0);
    /** Frequency range, used only for clamping values. */
    private static final Range  freqRange   = new Range(
            Settings.Defaults.minFreq().doubleValue(), Settings.Defaults.maxFreq().doubleValue());

    /** Values for each row, or empty if none. */
    private final ObservableList values;
    /** Unmodifiable {@link #values} list. */
    private final ObservableList valuesView;

    /** Wraps the simulator spectrum for bindings. */
    private ReadOnlyObjectWrapper   spectrum    = new BoundsWrapper();
    /** Hosts everything else. */
    private GridPane                grid        = new GridPane();
    /** Total row count, should equal number of couplings plus splits. */
    private int                     rowCount    = 0;
    /** Notifies when components change, i.e. selections or modifiers. */
    private StateListener           spinSystemListener;
    /** Notifies when couplings or splits change. */
    private SpinSystemListener      couplingListener;


    /**
     * Constructor.
     *
     * @param tool  host tool
     */
    public JValuesDragger(final SimulatorTool tool) {
        super(tool, true);
        setCursor(SpectrumPlotCanvas.CROSSHAIR_CURSOR);
        setId("jvalues-dragger");

        // Markers receive only the unmodifiable view, so the values list is changed only here.
        this.values     = FXCollections.observableArrayList();
        this.valuesView = FXCollections.unmodifiableObservableList(values);

        attachListeners();
        initGrid();
        requestRefresh();
    }


    @Override
    public void dispose() {
        // Listeners are detached first so that no refresh runs while rows are being torn down;
        // rows then go one at a time from the last.
        removeListeners();
        while (rowCount > 0) removeRow();
        super.dispose();
    }


    private void attachListeners() {
        final OverlayLinesSettings  model   = getModel();

        // Only spectrum changes update the wrapper that feeds the markers' offsets; every
        // registered change type requests a refresh.
        spinSystemListener  = state -> {
            if (state == GraphProperty.SPECTRUM) {
                spectrum.setValue(model.getSpectrum());
            }
            requestRefresh();
        };
        model.addListener(spinSystemListener,
                ChangeType.SELECTED_SPINSYS,
                ChangeType.SELECTED_SPINDEFS,
                ChangeType.SELECTED_SPLITS,
                ChangeType.SELECTED_COUPLINGS,
                ChangeType.SIMULATION,
                GraphProperty.SPECTRUM,
                ChangeType.SHOW_COUPLINGS,
                ChangeType.SHOW_NAVIGATOR_SS,
                ChangeType.ADDING_MODE_SS);
        // A first call seeds the spectrum wrapper with the current spectrum before any change
        // arrives.
        spinSystemListener.stateChanged(GraphProperty.SPECTRUM);

        couplingListener    = new SpinSystemAdapter() {
            @Override
            public void onCouplingChanged(final int spinsys, final int from, final int to) {
                final IndexPair link = new IndexPair(from, to);
                // Coupling changes refresh the view only when that coupling is currently selected;
                // split changes are matched by atom against the selected splits.
                if (getModel().getSelectedCouplings().contains(link)) requestRefresh();
            }
            @Override
            public void onSplitChanged(final int spinsys, final int peak, final int atom) {
                if (getModel().getSelectedSplits().contains(atom)) requestRefresh();
            }
        };
        model.getBinding().addSpinSystemListener(couplingListener);
    }


    private void removeListeners() {
        final OverlayLinesSettings  model       = getModel();
        final OverlayBinding        binding     = model.getBinding();

        // The exact listener instances stored at attach time are the ones removed here.
        model.removeListener(spinSystemListener);
        binding.removeSpinSystemListener(couplingListener);
    }


    private void initGrid() {
        setAutoSizeChildren(true);
        grid.setHgap(columnGap);
        grid.setVgap(0);
        getChildren().add(grid);
    }


    private Text createLabel(final int index) {
        // Get split/coupling
        final OverlayLinesSettings  model   = getModel();
        final ObjectBinding linkBinding      = new ObjectBinding() {
            {
                super.bind(JValuesDragger.this.values);
            }
            @Override
            protected Object computeValue() {
                // An index past the end of the list gives null, which leads to an empty label.
                return  index < JValuesDragger.this.values.size()
                        ?   JValuesDragger.this.values.get(index)
                        :   null;
            }
        };

        // Create text and binding that alternates between split and coupling
        final Text text = new Text();
        text.setMouseTransparent(true);
        text.setBoundsType(TextBoundsType.VISUAL);
        text.fillProperty().bind(colorProperty());
        text.textProperty().bind(new StringBinding() {
            {
                super.bind(linkBinding);
            }
            @Override
            protected String computeValue() {
                final Simulation            sim         = model.getSpinSystem();
                final Object                link        = ((ObjectBinding) linkBinding).get();
                final SortedSet             spinDefs    = model.getSelectedSpinDefs();
                final int                   spindef     = spinDefs.isEmpty() ? -1 : (Integer) spinDefs.first();
                final int                   spinsys     = model.getSelectedSpinSystem();
                final boolean               available   = model.getSpinSystem().isSpinDefAvailable(spinsys, spindef);
                // The label follows the same rules as the marker's Hz binding. A coupling shows
                // the other spin def's index, a split shows the simulation's split value, and
                // anything else shows an empty string.
                final String  value   =
                        link instanceof IndexPair && available && ((IndexPair) link).contains(spindef)
                        ?   Messages.printf(Messages.jvaluesDraggerCouplingLabelText$, ((IndexPair) link).other(spindef))
                        :   link instanceof Integer && sim.hasSplit(spinsys, spindef, (Integer) link)
                            ?   Messages.printf(Messages.jvaluesDraggerSplitLabelText$,
                                    sim.splitValue(spinsys, spindef, (Integer) link))
                            :   "";
                return  value;
            }
        });

        return text;
    }


    @Override
    protected void updateFilters() {
        super.updateFilters();
        final OverlayLinesSettings  model   = getModel();
        setFilter(!model.isShowCouplings(), "jval-dragger-turned-off");
        setFilter(model.isAddingMode(), "adding-mode-enabled");

        final Simulation    sim         = model.getSpinSystem();
        final int           spinsys     = model.getSelectedSpinSystem();
        final Set           spindefs    = model.getSelectedSpinDefs();
        // The dragger is filtered unless there is a simulation, a non-negative spin system and
        // exactly one selected spin def, which handleDrag relies on.
        setFilter(sim == null || spindefs.size() != 1 || spinsys < 0, "no-single-spindef-selected");
    }


    @Override
    protected void onRefresh() {
        super.onRefresh();
        // A layoutX of 0 means the grid's position is not yet bound, so the bindings below are
        // created once.
        if (grid.getLayoutX() == 0) {
            // The cluster navigator, where the chart has one; without it the grid goes to the top.
            Node                            navigator   = getChartData().lookup("#simulator-cluster-navigator");
            // An invisible placeholder makes the when() below fall back to the chart's minY.
            if (navigator == null) { navigator = new Text(); navigator.setVisible(false); }
            final ReadOnlyObjectProperty    naviPos     = navigator.boundsInParentProperty();
            final ReadOnlyObjectProperty    chartPos    = getChartData().boundsProperty();
            // The grid sits leftOffset right of the chart's minX, and topOffset below either the
            // navigator's bottom edge or the chart's top edge.
            grid.layoutXProperty().bind(Bindings.selectInteger(chartPos, "minX").add(leftOffset));
            grid.layoutYProperty().bind(
                    Bindings.when(navigator.visibleProperty())
                    .then(Bindings.selectInteger(naviPos, "maxY"))
                    .otherwise(Bindings.selectInteger(chartPos, "minY"))
                    .add(topOffset));
        }

        // Couplings come first and splits after, so with 2 couplings and 1 split, rows 0 and 1 are
        // couplings and row 2 is the split.
        final List list = new ArrayList(getModel().getSelectedCouplings());
        list.addAll(getModel().getSelectedSplits());
        values.setAll(list);

        while (rowCount < values.size()) addRow();
        while (rowCount > values.size()) removeRow();
    }


    /** Adds a label at <code>row</code>, grows {@link #rowCount} by one. */
    private void addRow() {
        // The post-increment gives the new row the old count, so rows are numbered 0 up to
        // rowCount - 1.
        final int   row     = rowCount++;

        final Text left = createLabel(row);
        GridPane.setHalignment(left, HPos.RIGHT);
        GridPane.setValignment(left, VPos.CENTER);
        GridPane.setConstraints(left, 0, row);
        // removeRow finds both of this row's nodes by this Integer user data.
        left.setUserData(row);

        final DraggerMarker   right   = new DraggerMarker(row, this);
        GridPane.setHalignment(right, HPos.LEFT);
        GridPane.setValignment(right, VPos.CENTER);
        GridPane.setConstraints(right, 1, row);
        right.setUserData(row);

        grid.getChildren().addAll(left, right);
    }


    /** Removes label at the last row, shrinks {@link #rowCount} by one. */
    private void removeRow() {
        // The pre-decrement makes row the index of the last row.
        final int           row         = --rowCount;
        final List<Node>    children    = grid.getChildren();
        // Walking backwards keeps the indices of children not yet visited valid while items are
        // removed.
        for (int i = children.size() - 1; i >= 0; i--) {
            final Object    owner   = children.get(i).getUserData();
            // This removes both the label and the marker that share the row number.
            if (owner instanceof Integer && ((Integer) owner) == row) children.remove(i);
        }
    }


    /**
     * Markers bind to this view to read their entry.
     */
    ObservableList getValues() {
        return  valuesView;
    }


    /**
     * Markers bind their offset to this spectrum property.
     */
    ReadOnlyObjectProperty updateFromLegend() {
        return spectrum.getReadOnlyProperty();
    }


    public OverlayLinesSettings getModel() {
        return (OverlayLinesSettings) super.getChartEvents();
    }


    @Override
    public Object   handleDrag(final Node target, final Point2D start, final Point2D end, final Object key) {
        // Only marker hit areas carry a DraggerMarker as user data, so a drag on anything else
        // returns null.
        if (!(target != null && target.getUserData() instanceof DraggerMarker))    return  null;
        final OverlayLinesSettings  model   = getModel();

        final Simulation    sim         = model.getSpinSystem();
        final SpectrumPlotCanvas  canvas      = getChartData();
        final int           spinsys     = model.getSelectedSpinSystem();
        // This needs a selected spin def; first() on an empty sorted set throws.
        final int           spindef     = (Integer) model.getSelectedSpinDefs().first();
        assert sim.isSpinDefAvailable(spinsys, spindef);

        final int           index   = ((DraggerMarker) target.getUserData()).getIndex();
        // A null key sets the stack flag that is passed to the undo command.
        final boolean       stack   = key == null;
        final double        xStart  = canvas.toVisible(start.getX(), true);
        final double        xEnd    = canvas.toVisible(end.getX(), true);

        // Get hertz difference
        final Object        link    = values.get(index);
        // The starting value is read from the simulation again, not from the marker's binding.
        final double        base    = link instanceof IndexPair
                                    ?   sim.couplingAt(spinsys, spindef, ((IndexPair) link).other(spindef))
                                    :   sim.splitAt(spinsys, spindef, (Integer) link);
        // The drag distance in points is converted to Hz. If 20 points equal 10 Hz, a 20-point
        // drag adds 10 Hz to base.
        final double        dist    = model.getSpectrum().convertAxisDelta(Unit.PTS, Unit.HZ, xEnd - xStart);
        // The result is clamped into the default frequency range, so base 7 plus 3.5 gives 10.5
        // when 10.5 lies inside that range.
        final double        hertz   = freqRange.clamp(base + dist);

        // Update frequency with undo command
        final SimulatorTool             tool    = (SimulatorTool) getHost();
        // The new value is handed on as an EditModifierValueCommand pushed onto the host tool's
        // undo stack.
        final EditModifierValueCommand  command = new EditModifierValueCommand(
                tool, spinsys, spindef, link, hertz, stack);
        tool.getUndoStack().push(command);

        // Returning TRUE reports the drag as handled; null above reports it as not handled.
        return  Boolean.TRUE;
    }


    @Override
    public GraphState getChartEvents() {
        // The chart events are this dragger's settings model.
        return getModel();
    }
}
