/*
 * Builds the text overlay for the simulator graph: a stack of status lines about the current
 * selection, plus an area line summed from the cached simulated peaks. The constructor hooks two
 * listeners onto the simulator store. One reacts to store state changes, re-applies the
 * show-details flag as the overlay's active state and requests a refresh; the other, on the
 * store's binding, requests a refresh for every spin system, spin definition and peak event.
 * computeAreaText and updateTextLines supply the text, and dispose removes both listeners before
 * the base class is disposed.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.overlay.GraphInfoBase;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.SortedSet;

final class GraphInfoLabels extends GraphInfoBase {
	private final SimulatorTool simulation;
	/**
	 * Reused for every center line; its unit is reset from the store's x unit each time before
	 * formatting.
	 */
	private final ConcentrationFormat ppmFormatter = new ConcentrationFormat(Unit.PPM);


	/**
	 * Both listeners are kept in fields so dispose can remove the exact instances that were
	 * registered.
	 */
	private StateListener simulationListener = null;
	private SpinSystemListener peakListener = null;

	GraphInfoLabels(final SimulatorTool simulation5) {
		super(simulation5);

		Preconditions.checkNotNull(simulation5);

		simulation = simulation5;

		registerSimulationListeners();

		setAreaTextEnabled(true);
	}

	@Override
	public void dispose() {
		// Listeners come off before the base dispose, so store events stop requesting refreshes
		// once the overlay is being torn down.
		unregisterSimulationListeners();
		super.dispose();
	}

	private void registerSimulationListeners() {
		final OverlayLinesSettings simStore = simulation.getStore();

		// Besides refreshing, each store change re-applies isShowDetails as the active state, so
		// turning details off deactivates the overlay without unregistering anything.
		simulationListener = source -> { setActive(simStore.isShowDetails()); requestRefresh(); };
		simStore.addListener(simulationListener, ChangeType.SHOW_DETAILS,
				ChangeType.SIMULATION, 
				ChangeType.SELECTED_SPINSYS, 
				ChangeType.SELECTED_SPINDEFS,
				GraphProperty.XSCALE, 
				GraphProperty.SPECTRUM, 
				ChangeType.SIM_MAGNET_FREQ, 
				ChangeType.ADDING_MODE_SS);

		// Every handler only requests a refresh and ignores its indices, so the text is rebuilt
		// from the whole store after any structural or peak change.
		peakListener = new SpinSystemAdapter() {

			@Override
			public void spinDefReplaced(final int row, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void peakReplaced(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void peakReordered(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void peakMoved(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void spinSystemChanged(final int spinSystemIndex) {
				requestRefresh();
			}

			@Override
			public void spinSystemRemoved(final int spinSystemIndex) {
				requestRefresh();
			}

			@Override
			public void spinDefRemoved(final int spinSystemIndex, final int spinDefIndex) {
				requestRefresh();
			}

			@Override
			public void spinDefAdded(final int spinSystemIndex, final int spinDefIndex) {
				requestRefresh();
			}

			@Override
			public void spinSystemAdded(final int spinSystemIndex) {
				requestRefresh();
			}

			@Override
			public void spinDefChanged(final int spinSystemIndex, final int spinDefIndex) {
				requestRefresh();
			}

			@Override
			public void peakChanged(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void peakRemoved(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void peakAdded(final int spinSystemIndex, final int spinDefIndex, final int peakIndex) {
				requestRefresh();
			}

			@Override
			public void spinDefMoved(final int spinSystemIndex, final int spinDefIndex) {
				requestRefresh();
			}
		};

		simStore.getBinding().addListener(peakListener);
	}

	private void unregisterSimulationListeners() {
		final OverlayLinesSettings simStore = simulation.getStore();
		simStore.removeListener(simulationListener);
		simStore.getBinding().removeListener(peakListener);
	}

	@Override
	protected String computeAreaText() {
		// Stays null, meaning no area line, when the simulation, spectral axis or visible range is
		// missing.
		String text = null;
		
		final OverlayLinesSettings simStore = simulation.getStore();

		final LineCache cache = simStore.getLineCache();
		final Simulation sim = simStore.getSpinSystem();
		final SpectralAxis axis = simStore.getSpectralAxis();
		// The visible range is taken in points, and its bounds are the integration limits for
		// every peak.
		final Range visRange = simStore.getVisibleRange(Unit.PTS);
		if ((sim != null) && (axis != null) && (visRange != null)) {
			double areaSum = 0.0;
			for (int spinDefIndex = 0; spinDefIndex < cache.getSpinCount(); spinDefIndex++) {
				final PeakSet peakSet = cache.getLine(spinDefIndex);

				// Per-line intensity scale: the simulation's factor for this cache line times the
				// axis intensity factor, applied to each peak intensity before integration.
				final double xscale = sim.getScaleFactor(spinDefIndex) * axis.getIntensityFactor();

				for (int peakIndex = 0; peakIndex < peakSet.getSpinDefCount(); peakIndex++) {
					final int nd = peakSet.getPeakCount(peakIndex);
					// One width per group, shared by all of its nd peaks.
					final double baseline = peakSet.getLineWidth(peakIndex);
					for (int dsIndex = 0; dsIndex < nd; dsIndex++) {
						final double domainValue = peakSet.getIntensity(peakIndex, dsIndex);
						final double rangeValue = peakSet.getPosition(peakIndex, dsIndex);

						// Each peak's contribution is integrated between the lower and upper
						// visible bounds, so the sum depends on the current zoom.
						areaSum += DistributionFactory.integrate(
								xscale * domainValue, rangeValue, baseline,
								visRange.getLower().doubleValue(), visRange.getUpper().doubleValue());
					}
				}
			}

			// The raw sum is divided by the axis area factor before formatting; e.g. a sum of 500
			// with a factor of 250 is reported as 2.
			final double area = areaSum / axis.getAreaFactor();
			text = Messages.printf(Messages.graphInfoLinesSumlineAreaText$, formatArea(area));
		}

		return text;
	}

	@Override
	protected void updateTextLines() {
		final OverlayLinesSettings simStore = simulation.getStore();
		if (simStore.isAddingMode()) {
			setTextLine(Messages.graphInfoLinesAddingModeText$, 0);
		} else {
			// Each helper writes from the index it receives and returns the next free index, so
			// skipped lines leave no gaps; with a single spin system the spin system line is
			// omitted, the spin-def line lands on 0 and the center line on 1.
			addCenterLine(addSpinDefLines(addSpinSystemLine(0)));
		}
	}

	private int addSpinSystemLine(final int startLine) {
		int line = startLine;

		final OverlayLinesSettings simStore = simulation.getStore();
		final SpectralAxis axis = simStore.getSpectralAxis();
		final Simulation sim = simStore.getSpinSystem();
		final int spinDefCount = simStore.getSelectedSpinDefs().size();

		if ((axis != null) && (sim != null) && (spinDefCount > 0)) {
			final int spinSystem = simStore.getSelectedSpinSystem();
			// The spin system is named only when there is more than one to choose from and a valid
			// one (index 0 or above) is selected; e.g. index 2 of 3 writes one line and returns
			// startLine + 1.
			final boolean ssInRange = (sim.getSpinSystemCount() > 1) && (spinSystem >= 0);

			if (ssInRange) {
				setTextLine(Messages.printf(Messages.graphInfoLinesSpinSystemText$, Integer.valueOf(spinSystem)), line++);
			}
		}

		return line;
	}

	private int addSpinDefLines(final int startLine) {
		int line = startLine;

		final OverlayLinesSettings simStore = simulation.getStore();
		final SpectralAxis axis = simStore.getSpectralAxis();
		final Simulation sim = simStore.getSpinSystem();
		final SortedSet<Integer> spinDefs = simStore.getSelectedSpinDefs();
		final int spinDefCount = spinDefs.size();

		if ((axis != null) && (sim != null) && (spinDefCount > 0)) {
			String text = null;

			if (spinDefCount > 0) {
				// One selection prints its single index (the set's first element); several print
				// only the count, e.g. three selected spin definitions give the plural text with
				// 3.
				if (spinDefCount == 1) {
					text = Messages.printf(
							Messages.singular(Messages.graphInfoLinesSpinDefsText$),
							spinDefs.first());
				} else if (spinDefCount > 1) {
					text = Messages.printf(
							Messages.plural(Messages.graphInfoLinesSpinDefsText$),
							spinDefCount);
				}
			}

			setTextLine(text, line++);
		}

		return line;
	}

	private int addCenterLine(final int startLine) {
		int line = startLine;

		final OverlayLinesSettings simStore = simulation.getStore();
		final SpectralAxis axis = simStore.getSpectralAxis();
		final Simulation sim = simStore.getSpinSystem();
		final int spinSystem = simStore.getSelectedSpinSystem();
		
		final SortedSet<Integer> spinDefs = simStore.getSelectedSpinDefs();
		final int spinDefCount = spinDefs.size();

		if ((axis != null) && (sim != null) && (spinDefCount > 0)) {
			double center = 0.0;
			if (spinDefCount == 1) {
				center = sim.getCenter(
					spinSystem, 
					spinDefs.first().intValue());
			} else {
				// Starts from -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the
				// smallest positive double and would stay above any negative center.
				double min = Double.MAX_VALUE;
				double max = -Double.MAX_VALUE;

				for (final Integer spinDefIndex : spinDefs) {
					final double spinDefCenter = sim.getCenter(
						spinSystem, spinDefIndex.intValue());

					max = Math.max(max, spinDefCenter);
					min = Math.min(min, spinDefCenter);
				}
				// Midpoint of the extreme centers, e.g. centers 1.2, 2.0 and 3.0 give 3.0 - 0.9 =
				// 2.1.
				center = max - (max - min) / 2.0;
			}

			// The formatter follows the current x unit, matching the unit passed to convert and
			// the label appended to the text.
			ppmFormatter.setUnit(simStore.getXUnit());
			final double centerPpm = axis.convert(
				Unit.PPM,
				simStore.getXUnit(),
				center);

			// The center text switches to its plural form when more than one spin definition is
			// selected.
			setTextLine(Messages.printf(
				Messages.pluralize(Messages.graphInfoLinesCenterText$, spinDefCount > 1),
				ppmFormatter.format(centerPpm), 
				simStore.getXUnit().getLabel()), line++);
		}

		return line;
	}

}
