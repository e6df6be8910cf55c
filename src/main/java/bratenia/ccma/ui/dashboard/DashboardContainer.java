/*
 * Wraps a BorderPane that shows either the dashboard side panel or a supplied BroadeningView, and
 * ties the container's visibility and enablement to the processor settings. setContent with null
 * falls back to the side panel, which the container creates and disposes itself. The state
 * listener runs once for SPECTRUM at bind time, then is registered for spectrum, user input and
 * input enablement changes.
 */
package bratenia.ccma.ui.dashboard;

import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * Container that shows the dashboard side panel or another view.
 * Handles disabling and removal via listener pattern.
 */
public final class DashboardContainer extends Region {
	private final ProcessorController parent;
	private final BorderPane borderPane;
	private final DashboardPanel sidePanel;

	private StateListener stateListener;

	public DashboardContainer(ProcessorController parent) {
		super();
		borderPane = new BorderPane();
		Preconditions.checkNotNull(parent);
		this.parent = parent;
		this.sidePanel = new DashboardSidePanel(this.parent);
		getChildren().add(borderPane);
		// Starts with the side panel in the center.
		setContent(null);
		bindListeners();
	}

	public void dispose() {
		unbindListeners();
		sidePanel.dispose();
	}

	@Override
	protected void layoutChildren() {
		// Position as overlay
		List<Node> childList = getManagedChildren();
		double viewWidth = getWidth();
		double viewHeight = getHeight();
		double insetTop = getInsets().getTop();
		double insetRight = getInsets().getRight();
		double insetLeft = getInsets().getLeft();
		double insetBottom = getInsets().getBottom();
		int childCount = childList.size();
		for (int i = 0; i < childCount; i++) {
			Node child = childList.get(i);
			// Each managed child gets the whole area inside the insets, centred, with its baseline
			// at half the container height.
			layoutInArea(child,
					insetLeft,
					insetTop,
					viewWidth - insetLeft - insetRight,
					viewHeight - insetTop - insetBottom,
					viewHeight / 2,
					HPos.CENTER, VPos.CENTER);
		}
	}

	private void bindListeners() {
		OverlayLinesProcessor settings = parent.getProcessorSettings();
		stateListener =
				changed -> {
					SpectralAxis axis = settings.getSpectralAxis();
					// Disabled when there is no spectral axis or input is switched off.
					boolean disabled = axis == null || !settings.isInputEnabled();
					if (changed.equals(GraphState.GraphProperty.SPECTRUM)) {
						// A spectrum change also hides the container while no axis exists.
						setVisible(axis != null);
						setDisable(disabled);
					} else if (changed.equals(ChangeSource.UpdateCause.USER_INPUT)
							|| changed.equals(ChangeSource.UpdateCause.INPUT_ENABLEMENT) && !disabled) { // a tool that switched input off may end after the last user input
						// Reached for any USER_INPUT change, but for INPUT_ENABLEMENT only when
						// disabled is false, because && binds tighter than ||; an enablement
						// change can re-enable the container here but never disable it.
						setDisable(disabled);
					}
				};
		// Apply the current state once
		stateListener.stateChanged(GraphState.GraphProperty.SPECTRUM);
		settings.addStateListener(stateListener,
				GraphState.GraphProperty.SPECTRUM,
				ChangeSource.UpdateCause.USER_INPUT, ChangeSource.UpdateCause.INPUT_ENABLEMENT);
	}

	private void unbindListeners() {
		parent.getProcessorSettings().removeStateListener(stateListener);
	}

	public void setContent(BroadeningView content) {
		// Clearing first drops the previous center; null content shows the side panel again.
		borderPane.getChildren().clear();
		if (content == null) {
			borderPane.setCenter(sidePanel);
		} else {
			borderPane.setCenter(content);
		}
	}

	@Override
	public ObservableList<Node> getChildrenUnmodifiable() {
		return super.getChildrenUnmodifiable();
	}
}
