/*
 * Draws one draggable marker box around the peaks of the selected spin definitions and turns drags
 * on it into edits of the simulation. onRefresh derives the box from the cached peak set of the
 * selected spin system and from the curve of the selection line, which it finds by id in the owner
 * pane. Listeners on the store and its line cache request that refresh when the selection, magnet
 * frequency, adding mode or lines change. Dragging a horizontal marker shifts the selected centers
 * through AdjustCentersAction, and a vertical one adjusts scaling through
 * AdjustScalingFactorCommand; both are executed on the simulator tool.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.workload.Curve;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.SpinDefinitionContextMenu;
import bratenia.ccma.j.b.a.undo.AdjustCentersAction;
import bratenia.ccma.j.b.a.undo.AdjustScalingFactorCommand;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.SpinsysListener;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

final class SpinDefAxisLines extends MarkerPane {

	private final SimulatorTool context;

	/**
	 * Resolved lazily by getSelectionLine and dropped on dispose.
	 */
	private SpindefSelectionLine spinDefSelectionLine = null;

	private StateListener spinDefListener;

	private SpinsysListener selectionListener11;

	SpinDefAxisLines(final SimulatorTool context5) {
		super(context5);
		context = context5;

		setLineId(OverlayLinesSettings.LineId.SEL_LINE_ID);
		setId("spindef-axis-triangles");

		setContextMenu(new SpinDefinitionContextMenu(context5));

		// Registers the store and line-cache listeners; removeHandlers undoes both on dispose.
		updateFromLegend();
	}

	@Override
	public void dispose() {
		removeHandlers();

		spinDefSelectionLine = null;
		setContextMenu(null);

		super.dispose();
	}

	private final void updateFromLegend() {
		spinDefListener = source -> requestRefresh();

		final OverlayLinesSettings simStore = context.getStore();

		simStore.addListener(spinDefListener,
			OverlayLinesSettings.ChangeType.SELECTED_SPINDEFS,
			OverlayLinesSettings.ChangeType.SELECTED_SPINSYS,
			OverlayLinesSettings.ChangeType.SIM_MAGNET_FREQ,
			OverlayLinesSettings.ChangeType.ADDING_MODE_SS);

		selectionListener11 = new SpinsysListener() {

			@Override
			public void allLinesChanged() {
				requestRefresh();
			}

			@Override
			public void lineChanged(final int row) {
				final OverlayLinesSettings simStore = context.getStore();

				// Only changes to the selected spin system's line matter here; other rows are
				// ignored.
				if (row == simStore.getSelectedSpinSystem())
				{
					requestRefresh();
				}
			}
		};

		simStore.getLineCache().addListener(selectionListener11);
	}

	private final void removeHandlers() {
		final OverlayLinesSettings simStore = context.getStore();

		simStore.removeListener(spinDefListener);
		simStore.getLineCache().removeListener(selectionListener11);
	}

	@Override
	protected void updateStyleClasses() {
		super.updateStyleClasses();

		final OverlayLinesSettings simStore = context.getStore();

		// Toggles CSS style classes for the empty states that onRefresh also checks, plus adding
		// mode.
		setStyleClass(simStore.getSpinSystem() == null, "no-simulation-loaded");
		setStyleClass(simStore.getSelectedSpinDefs().isEmpty() ||
			(simStore.getSelectedSpinSystem() < 0), "no-spindefs-selected");
		setStyleClass(simStore.isAddingMode(), "adding-mode-enabled");
	}

	@Override
	protected Object moveMarker(final Marker marker, final double start, final double end, final Object state) {
		Object state5 = state;
		if (marker.getOrientation() == Orientation.HORIZONTAL) {
			state5 = horizontalSegment(start, end, state5);
		} else {
			state5 = verticalSegment(start, end, state5);
		}

		return state5;
	}

	private Object horizontalSegment(final double start, final double end, final Object state) 
	{
		
		final OverlayLinesSettings simStore = context.getStore();
		
		final Simulation sim = simStore.getSpinSystem();
		final SpectralAxis axis = simStore.getSpectralAxis();

		final int spinSystem    = simStore.getSelectedSpinSystem();

		// Nothing is executed without a simulation, an axis, a selected spin system and at least
		// one selected spin definition, yet TRUE is still returned.
		if ((axis != null) && (sim != null) && (spinSystem >= 0) && (simStore.getSelectedSpinDefs().size() > 0)) {

			// Only the x coordinates of the drag are used; the last argument is true when no state
			// was passed in.
			context.execute(AdjustCentersAction.fromDrag(
					context,
					new Point2D(start, 0.0), 
					new Point2D(end, 0.0), 
					state == null));
		}

		return Boolean.TRUE;
	}

	private Object verticalSegment(final double start, final double end, final Object state) 
	{
		
		final OverlayLinesSettings simStore = context.getStore();
		
		final Simulation sim = simStore.getSpinSystem();
		final SpectralAxis axis = simStore.getSpectralAxis();

		final int spinSystem    = simStore.getSelectedSpinSystem();

		if ((axis != null) && (sim != null) && (spinSystem >= 0) && (simStore.getSelectedSpinDefs().size() > 0)) {

			// The vertical drag is passed on as the difference end - start, e.g. a drag from 40 to
			// 55 gives a shift of 15.
			context.execute(AdjustScalingFactorCommand.createForShift(
					context,
					end - start, 
					state == null));
		}

		return Boolean.TRUE;
	}

	@Override
	protected void onRefresh() {
		final OverlayLinesSettings simStore = context.getStore();

		final Simulation sim = simStore.getSpinSystem();
		final SpectralAxis axis = simStore.getSpectralAxis();
		final int spinSystem = simStore.getSelectedSpinSystem();
		final Set selectedSpinDefs = simStore.getSelectedSpinDefs();
		// With nothing loaded or selected, both marker lists are emptied so no stale box stays
		// visible.
		if ((axis == null) ||
			(sim == null) ||
			(selectedSpinDefs.isEmpty()) ||
			(spinSystem < 0)) {

			getMarkers(Orientation.HORIZONTAL).clear();
			getMarkers(Orientation.VERTICAL).clear();
		} else
		{
			final PeakSet line = simStore.getLineCache().getLine(spinSystem);

			final int[] selectedSpinDefIndices = sim.getPeakIndices(spinSystem, selectedSpinDefs);

			assert selectedSpinDefIndices.length > 0;

			double minX = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			// minY and maxY hold the width of the group that owns the leftmost and rightmost peak,
			// not a y range; both start at negative infinity, so once any peak is seen the later
			// max is taken over real widths.
			double minY = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			for (final int spinDefIndex : selectedSpinDefIndices)
			{
				final int nd = line.getPeakCount(spinDefIndex);
				
				for (int dsIndex = 0; dsIndex < nd; dsIndex++)
				{
					final double x = line.getPosition(spinDefIndex, dsIndex);
					final double y = line.getLineWidth(spinDefIndex);

					if (x < minX)
					{
						minX = x;
						minY = y;
					}
					if (x > maxX)
					{
						maxX = x;
						maxY = y;
					}
				}
			}

			final Curve curve = getSelectionLine().getCurve((Range)null);
			// minX > maxX means the selected groups held no peaks, so nothing is drawn.
			if ((curve == null) || (minX > maxX)) {
				getMarkers(Orientation.HORIZONTAL).clear();
				getMarkers(Orientation.VERTICAL).clear();
			} else {
				// The larger width of the two extreme groups sets the padding.
				final double spinDefHeight = Math.max(minY, maxY);

				assert !Double.isInfinite(spinDefHeight);

				// widen the marked region on both sides by one and a half widths
				final double lineHeightFactor = 3.0;
				// E.g. peaks spanning 100 to 140 with widths 4 and 6 give a padding of 9 and a box
				// from 91 to 149.
				final double lineHeightPadding = lineHeightFactor * spinDefHeight / 2.0;

				minX -= lineHeightPadding;
				maxX += lineHeightPadding;

				final double[] minYs = new double[2];
				final double[] maxYs = new double[2];

				// The curve's extents over the padded range fill two-element arrays; the taller of
				// the two maxima sets the box height, and the box starts at 0.
				curve.computeExtents(minX, maxX, minYs, maxYs);

				final double ymax = Math.max(maxYs[0], maxYs[1]);

				final List<Rectangle2D> markers = Lists.newArrayList();
				markers.add(new Rectangle2D(minX, 0.0, maxX-minX, ymax));

				// The same single rectangle backs both the horizontal and the vertical markers, so
				// moveMarker can treat a drag in either direction.
				getMarkers(Orientation.HORIZONTAL).setAll(markers);
				getMarkers(Orientation.VERTICAL).setAll(markers);
			}
		}

		super.onRefresh();
	}

	@Override
	protected void checkMarkerSlot(final Marker marker, final int spinDefIndex) {
		super.validateMarker(marker, spinDefIndex);
		// Every marker that passes validation is shown highlighted.
		marker.setHighlighted(true);
	}

	private SpindefSelectionLine getSelectionLine() {
		if (spinDefSelectionLine == null) {
			// Found by its CSS id in the owner pane and then cached; the cast assumes that node is
			// a SpindefSelectionLine.
			spinDefSelectionLine = (SpindefSelectionLine)getOwnerPane().lookup("#spindef-selection-line");
			assert spinDefSelectionLine != null;
		}

		return spinDefSelectionLine;
	}
}
