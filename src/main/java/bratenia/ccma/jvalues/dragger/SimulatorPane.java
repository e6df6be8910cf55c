/*
 * Hosts the simulator graph: a pane that places the simulator's overlay widgets over its sub-lines
 * and applies an initial zoom taken from preferences. The constructor sets the zoom, a zoom
 * context menu and keyboard nudging. init builds the widgets and starts listening to the zoom
 * preferences, and dispose tears all of that down again. Because the widget fields are assigned
 * only in init, dispose expects init to have run.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.chart.pathoverlay.CursorSupport;
import bratenia.ccma.graph.view.grid.GridlinesOverlay;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.chart.input.PanelBase;
import bratenia.ccma.core.graph.view.tools.PeakView;
import bratenia.ccma.a.c.c.regionselect.RegionSelectTool;
import bratenia.ccma.zoom.ZoomBox;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.j.b.a.undo.ModifierDragShortcut;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

public final class SimulatorPane extends SubLineManager implements ZoomableView {

	private GridlinesOverlay spectrumView;
	private PeakView peakView;
	private GraphInfoLabels graphInfoLabels;
	private JValuesDragger spinSystemView;
	private SimulationLine levelView;
	private SpindefSelectionLine zoomRuler;
	private PanelBase magnetView;
	private AxisView axisView;
	private CursorSupport ticksView;
	private ZoomBox overlayView;
	private SpinDefAxisLines spinDefAxisLines;
	private SliceView sliceView;
	private RegionSelectTool cursorView;

	private final SimulatorTool context;
	/**
	 * Kept so the same instance can be removed from Preferences on dispose.
	 */
	private PreferenceListener zoomListener;

	public SimulatorPane(final SimulatorTool context5) {
		super(context5);

		context = context5;

		Preconditions.checkArgument(context5 != null);

		// Runs once at construction; later changes to the three zoom preferences re-run it through
		// the listener added in init.
		applyInitialZoom();
		setContextMenu(new ZoomContextMenu(context5));
		// Keyboard nudges are turned into ModifierDragShortcut objects built for the pressed key
		// combination.
		KeyboardNudger.install(context5, this, (target, keyCombination) ->
		new ModifierDragShortcut(context5, keyCombination));
	}

	@Override
	public void init() {
		super.init();
		addListeners();

		// Each widget gets an explicit index, from 15 up to 100, before being added; sliceView and
		// cursorView share index 100.
		spectrumView = new GridlinesOverlay(context);
		WidgetPane.setWidgetIndex(spectrumView, 15);
		getWidgets().add(spectrumView);

		peakView = new PeakView(context);
		WidgetPane.setWidgetIndex(peakView, 20);
		getWidgets().add(peakView);

		graphInfoLabels = new GraphInfoLabels(context);
		WidgetPane.setWidgetIndex(graphInfoLabels, 21);
		getWidgets().add(graphInfoLabels);

		spinSystemView = new JValuesDragger(context);
		WidgetPane.setWidgetIndex(spinSystemView, 31);
		getWidgets().add(spinSystemView);

		levelView = new SimulationLine(context);
		WidgetPane.setWidgetIndex(levelView, 34);
		getWidgets().add(levelView);

		zoomRuler = new SpindefSelectionLine(context);
		WidgetPane.setWidgetIndex(zoomRuler, 40);
		getWidgets().add(zoomRuler);

		magnetView = new SpindefWidthTriangles(context);
		WidgetPane.setWidgetIndex(magnetView, 41);
		getWidgets().add(magnetView);

		axisView = new AxisView(context);
		WidgetPane.setWidgetIndex(axisView, 42);
		getWidgets().add(axisView);

		ticksView = new CursorSupport(context);
		WidgetPane.setWidgetIndex(ticksView, 50);
		getWidgets().add(ticksView);

		overlayView = new ZoomBox(context);
		WidgetPane.setWidgetIndex(overlayView, 80);
		getWidgets().add(overlayView);

		spinDefAxisLines = new SpinDefAxisLines(context);
		WidgetPane.setWidgetIndex(spinDefAxisLines, 93);
		getWidgets().add(spinDefAxisLines);

		sliceView = new SliceView(context);
		WidgetPane.setWidgetIndex(sliceView, 100);
		getWidgets().add(sliceView);

		cursorView = new RegionSelectTool(context);
		WidgetPane.setWidgetIndex(cursorView, 100);
		getWidgets().add(cursorView);
	}

	@Override
	public void dispose() {
		removeListeners();

		// The menu set in the constructor is disposed and detached before the widgets are
		// disposed.
		final ZoomContextMenu menu = (ZoomContextMenu)getContextMenu();
		if (menu != null) {
			menu.dispose();
		}
		setContextMenu(null);

		KeyboardNudger.uninstall(this);

		spectrumView.dispose();
		peakView.dispose();
		graphInfoLabels.dispose();
		spinSystemView.dispose();
		levelView.dispose();
		zoomRuler.dispose();
		magnetView.dispose();
		axisView.dispose();
		ticksView.dispose();
		overlayView.dispose();
		spinDefAxisLines.dispose();
		sliceView.dispose();
		cursorView.dispose();

		// The superclass is disposed last, after each widget created in init has been disposed.
		super.dispose();
	}

	private void addListeners() {
		zoomListener = key -> {
			// Any of the three initial-zoom keys recomputes the whole range from the current
			// preference values.
			if ("simulator.initial.zoom.left".equals(key) ||
					"simulator.initial.zoom.right".equals(key) ||
					"simulator.initial.zoom.enabled".equals(key)) {

				applyInitialZoom();
			}
		};

		Preferences.addListener(zoomListener,
				"simulator.initial.zoom.enabled",
				"simulator.initial.zoom.left",
				"simulator.initial.zoom.right");

	}

	private void removeListeners() {
		Preferences.removeListener(zoomListener);
	}

	private void applyInitialZoom() {
		// Falls back to Range.DEFAULT when the preference is disabled; otherwise the left and
		// right values become the range as given, e.g. left 10 and right 0 give Range(10.0, 0.0)
		// with no reordering.
		Range range = Range.DEFAULT;

		if (Preferences.getBoolean("simulator.initial.zoom.enabled") == true) {
			final double zoomLeft = Preferences.getDouble("simulator.initial.zoom.left");
			final double zoomRight = Preferences.getDouble("simulator.initial.zoom.right");

			range = new Range(zoomLeft, zoomRight);

		}

		getZoomController().setRange(range);
	}

}
