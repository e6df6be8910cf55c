/*
 * Builds the history sidebar panel from the effect list, the details pane beneath it and a row of
 * edit and clear buttons, all driven by one processor controller. The panel disables itself while
 * a modulet is installed and hides itself while there is no spectral axis. It rechecks both
 * conditions whenever the matching state changes. dispose detaches its own listener and those of
 * both children.
 */
package bratenia.ccma.histpane;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMenu;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.DirtyFlag;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.widgets.ShortcutButton;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Sidebar panel showing the effect history and the details of the selected effect.
 */
public final class HistoryPanel extends Region {
	private static final Image ICON = IconLoader.load("/graphics/icons/processor/24x24/history.panel.png");

	private final EffectListView effectListView;
	private final EffectDetailsPane effectDetailsPane;
	private final ProcessorController context;

	/**
	 * Sidebar registration for this panel, made from its message name, id and icon.
	 */
	public static final SidebarItem SIDEBAR_ENTRY = new SidebarItem(
			ProcessorMessages.histPaneSideBarName$, "histpane", ICON, 10);
	private StateListener stateListener;

	public HistoryPanel(ProcessorController context) {
		Preconditions.checkNotNull(context);
		this.context = context;

		effectListView = new EffectListView(context);
		// The list view must be created first, because the details pane reads its selection.
		effectDetailsPane = new EffectDetailsPane(this.context, effectListView);

		addListeners();
		buildLayout();
		// Applies the initial enabled and visible state, since the listener only reacts to later
		// changes.
		updateState();
	}

	/**
	 * Removes the listeners registered by this panel and its children.
	 */
	public void dispose() {
		removeListeners();
		// Each child's refresh only removes its listeners, so after dispose none of these views
		// update any more.
		effectDetailsPane.refresh();
		effectListView.refresh();
	}

	@Override
	protected void layoutChildren() {
		List<Node> managed = getManagedChildren();
		double w = getWidth();
		double h = getHeight();
		double top = getInsets().getTop();
		double right = getInsets().getRight();
		double left = getInsets().getLeft();
		double bottom = getInsets().getBottom();

		for(int i = 0, size = managed.size(); i < size; ++i) {
			Node child = managed.get(i);
			// Each managed child fills the area inside the insets, centered, with half the height
			// passed as the baseline offset.
			layoutInArea(child, left, top, w - left - right, h - top - bottom, h / 2.0, HPos.CENTER, VPos.CENTER);
		}
	}

	private void buildLayout() {
		ProcessorMenu processorMenu = context.getMenu();
		Button editEffect = new ShortcutButton(processorMenu.editEffectAction);
		// The graphic is removed so the buttons carry no icon.
		editEffect.setGraphic(null);

		Button clearEffectList = new ShortcutButton(processorMenu.clearEffectAction);
		clearEffectList.setGraphic(null);

		HBox buttonPanel = new HBox(UiScale.scale(1.0), editEffect, clearEffectList);
		// USE_PREF_SIZE keeps the button row at its preferred width, so the container's top-center
		// alignment centers it.
		buttonPanel.setMaxWidth(Double.NEGATIVE_INFINITY);

		// The list takes all extra vertical space, leaving the details pane and the buttons at
		// their preferred heights.
		VBox.setVgrow(effectListView, Priority.ALWAYS);

		effectDetailsPane.setStyle("-fx-background: -fx-light-background;");

		VBox vbContainer = new VBox(UiScale.scale(1.0), effectListView, effectDetailsPane, buttonPanel);
		vbContainer.setAlignment(Pos.TOP_CENTER);

		setStyle("-fx-background-color: -fx-sidebar-color;");
		setPadding(new Insets(UiScale.scale(1.0), UiScale.scale(1.0), UiScale.scale(1.0), UiScale.scale(1.0)));

		getChildren().add(vbContainer);
	}

	private void addListeners() {
		OverlayLinesProcessor processorSettings = context.getProcessorSettings();

		stateListener = change -> updateState();

		// Only the modulet and spectrum changes are watched, because those are the two inputs that
		// updateState reads.
		processorSettings.addStateListener(stateListener,
				DirtyFlag.MODULET_INSTALLED,
				GraphProperty.SPECTRUM);
	}

	private void removeListeners() {
		context.getProcessorSettings().removeStateListener(stateListener);
	}

	private void updateState() {
		// disabled while a modulet is installed
		OverlayLinesProcessor processorSettings = context.getProcessorSettings();
		setDisable(processorSettings.isModuletInstalled());

		// Hidden whenever the settings have no spectral axis.
		setVisible(processorSettings.getSpectralAxis() != null);
	}
}
