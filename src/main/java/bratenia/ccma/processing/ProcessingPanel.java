package bratenia.ccma.processing;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.graph.view.grid.GridlinesOverlay;
import bratenia.ccma.chart.pathoverlay.CursorSupport;
import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.a.c.c.regionselect.RegionSelectTool;
import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects;
import bratenia.ccma.zoom.ZoomBox;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.stack.overlay.StackSlider;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.ProcessorController;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.ContextMenu;

/**
 * Processing panel.
 */
public final class ProcessingPanel extends SubLineManager {

	// Fields
	// *************************************************************************
	/**
	 * The gridlines overlay associated with this panel.
	 */
	private GridlinesOverlay gridlinesOverlay;

	/**
	 * Region select rectangle overlays associated with this panel.
	 */
	private RegionSelectionRects selectionRects;

	/**
	 * The processor overlay associated with this panel.
	 */
	private ProcessorOverlay processorOverlay;

	/**
	 * The spectrum path renderer associated with this panel.
	 */
	private SpectrumPathRenderer pathRenderer;

	/**
	 * The cursor support associated with this panel.
	 */
	private CursorSupport cursorSupport;

	/**
	 * The zoom box associated with this panel.
	 */
	private ZoomBox zoomBox;

	/**
	 * The stack slider associated with this panel.
	 */
	private StackSlider stackSlider;

	/**
	 * The region select tool associated with this panel.
	 */
	private RegionSelectTool regionSelectTool;

	// Parent context
	// *************************************************************************
	/**
	 * The controller instance for this panel.
	 */
	private final ProcessorController controller;

	// Listeners
	// *************************************************************************
	/**
	 * The pref change listener that monitors zoom value changes.
	 */
	private PreferenceListener zoomListener;

	// Constructors
	// *************************************************************************
	/**
	 * Initializes a new instance of this class with the given parameters.
	 *
	 * @param appContext
	 *            the processor controller for this panel.
	 */
	public ProcessingPanel(ProcessorController appContext) {
		// The superclass receives the controller before the null check below, so a null argument
		// reaches the superclass constructor first.
		super(appContext);

		// Store the controller
		controller = appContext;

		// Check our inputs
		Preconditions.checkArgument(controller != null);

		// Apply the initial zoom preferences
		updateLayoutInsets();

		// Set context menu
		installContextMenu(new ZoomContextMenu(controller));
	}

	// Overrides
	// *************************************************************************
	@Override
	public void init() {
		// Delegate to parent
		super.init();

		// Install listeners
		addListeners();

		// Add all layers
		gridlinesOverlay = new GridlinesOverlay(controller);
		// Widget indexes set the stacking order: gridlines sit lowest and the region select tool
		// on top at 100, with the overlays spaced between to leave room for other layers.
		WidgetPane.setWidgetIndex(gridlinesOverlay, 15);
		getLayers().add(gridlinesOverlay);

		selectionRects = new RegionSelectionRects(controller);
		WidgetPane.setWidgetIndex(selectionRects, 20);
		getLayers().add(selectionRects);

		processorOverlay = new ProcessorOverlay(controller);
		WidgetPane.setWidgetIndex(processorOverlay, 21);
		getLayers().add(processorOverlay);

		pathRenderer = new ProcessorPathRenderer(controller);
		WidgetPane.setWidgetIndex(pathRenderer, 30);
		getLayers().add(pathRenderer);

		cursorSupport = new CursorSupport(controller);
		WidgetPane.setWidgetIndex(cursorSupport, 50);
		getLayers().add(cursorSupport);

		zoomBox = new ZoomBox(controller);
		WidgetPane.setWidgetIndex(zoomBox, 80);
		getLayers().add(zoomBox);

		stackSlider = new StackSlider(controller);
		WidgetPane.setWidgetIndex(stackSlider, 92);
		getLayers().add(stackSlider);

		regionSelectTool = new RegionSelectTool(controller);
		WidgetPane.setWidgetIndex(regionSelectTool, 100);
		getLayers().add(regionSelectTool);
	}

	/**
	 * Listeners and the context menu are torn down before the layers, and the parent is disposed
	 * last. The layers exist only after init, so dispose should not run before init.
	 */
	@Override
	public void dispose() {
		// Remove all listeners
		removeListeners();

		// Get context menu
		ZoomContextMenu menu = (ZoomContextMenu) getInstalledContextMenu();

		// remove menu listeners
		if (menu != null) {
			// The installed menu is cast to ZoomContextMenu; a different menu type installed later
			// would make this cast fail.
			menu.dispose();
		}

		// Remove context menu
		installContextMenu((ContextMenu) null);

		// Remove all layers
		gridlinesOverlay.dispose();
		selectionRects.dispose();
		processorOverlay.dispose();
		pathRenderer.dispose();
		cursorSupport.dispose();
		zoomBox.dispose();
		stackSlider.dispose();
		regionSelectTool.dispose();

		// Delegate destruction to parent
		super.dispose();
	}

	// Listeners
	// *************************************************************************
	/**
	 * Adds listeners for this panel.
	 */
	private void addListeners() {
		// The key check only lets the three zoom preferences through, even though the same
		// listener is registered for each of them.
		zoomListener = (prefKey) -> {
			if ("processor.initial.zoom.left".equals(prefKey) || "processor.initial.zoom.right".equals(prefKey)
					|| "processor.initial.zoom.enabled".equals(prefKey)) {
				updateLayoutInsets();
			}
		};
		// A single listener instance is registered under three keys, and removeListener detaches
		// it with one call.
		Preferences.addListener(zoomListener, "processor.initial.zoom.enabled");
		Preferences.addListener(zoomListener, "processor.initial.zoom.left");
		Preferences.addListener(zoomListener, "processor.initial.zoom.right");
	}

	/**
	 * Removes listeners for this panel.
	 */
	private void removeListeners() {
		// Remove prefs listeners
		Preferences.removeListener(zoomListener);
	}

	// Private Methods
	// *************************************************************************
	private void updateLayoutInsets() {
		// Default range
		Range zoomValue = Range.DEFAULT;

		// If the initial zoom preference is enabled
		if (Preferences.getBoolean("processor.initial.zoom.enabled")) {
			// Read the zoom bounds
			double left = Preferences.getDouble("processor.initial.zoom.left");
			// Left and right are passed unchanged to Range with no ordering check; when the
			// preference is disabled, Range.DEFAULT is used instead.
			double right = Preferences.getDouble("processor.initial.zoom.right");
			zoomValue = new Range(left, right);
		}

		// Apply the range
		getZoom().setInitialRange(zoomValue);
	}

	/** The x-axis unit of the chart, as the processor settings hold it. */
	public ReadOnlyObjectProperty<Unit> unitProperty() {
		if (xUnit == null) {
			xUnit = new ReadOnlyObjectWrapper<>(this, "unit", controller.getProcessorSettings().getXUnit());
			controller.getProcessorSettings().addListener(
				property -> xUnit.set(controller.getProcessorSettings().getXUnit()), GraphProperty.XSCALE);
		}
		return xUnit.getReadOnlyProperty();
	}

	private ReadOnlyObjectWrapper<Unit> xUnit;

	/** Lays the chart out anew after its data changed; with true, first fits the data window to the data. */
	public void update(boolean fit) {
		if (fit)
			redraw();
		else
			requestLayout();
	}
}
