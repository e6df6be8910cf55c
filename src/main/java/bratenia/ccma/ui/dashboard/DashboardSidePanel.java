/*
 * Builds the dashboard's default content: two titled groups of buttons made from menu actions for
 * processing and calibration effects, plus a status line. A listener on the spectrum's effect
 * history re-enables the processor settings whenever the calibration peak's transform is not
 * calculated. A listener on the dirty CSI flag refreshes the warning. Both listeners are
 * registered in the constructor before the layout is built and removed in dispose.
 */
package bratenia.ccma.ui.dashboard;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMenu;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

// Dashboard panel with effect buttons; warns while the CSI is dirty
public final class DashboardSidePanel extends DashboardPanel {
	private final ProcessorController parent;

	/**
	 * Kept so unbindListeners can remove exactly these listener instances.
	 */
	private Spectrum.Listener historyListener;
	private StateListener dirtyListener;

	public DashboardSidePanel(ProcessorController parent) {
		super();
		Preconditions.checkNotNull(parent);
		this.parent = parent;
		bindListeners();
		buildLayout();
	}

	private void bindListeners() {
		OverlayLinesProcessor settings = parent.getProcessorSettings();

		// React to changes of the effect history
		historyListener =
				(source, cause) -> {
					// Registered only for EFFECT_HISTORY, but the cause is still checked before
					// acting.
					if (cause.equals(Spectrum.Property.EFFECT_HISTORY)) {
						// When the history changes while the calibration peak's transform is not
						// calculated, the settings are switched back on; this listener never
						// disables them.
						if (!source.getCalibPeak().getTransform().isCalculated()) {
							parent.getProcessorSettings().setEnabled(true);
						}
					}
				};
		settings.getSpectrum().addListener(historyListener, Spectrum.Property.EFFECT_HISTORY);

		// Display status message when the CSI is dirty
		dirtyListener = source -> updateWarning();
		settings.addStateListener(dirtyListener, OverlayLinesProcessor.DirtyFlag.DIRTY_CSI);
	}

	private void unbindListeners() {
		OverlayLinesProcessor settings = parent.getProcessorSettings();
		settings.getSpectrum().removeListener(historyListener);
		settings.removeStateListener(dirtyListener);
	}

	@Override
	public void dispose() {
		unbindListeners();
		super.dispose();
	}

	private void buildLayout() {
		ProcessorMenu menu = parent.getMenu();
		// Top, side and bottom padding in em, applied to both groups alike.
		Insets padding = new Insets(UiScale.em(1.0), UiScale.em(3.0), UiScale.em(0.5833333333333334), UiScale.em(3.0));

		// Processing effects
		GridPane processingPane = new GridPane();
		processingPane.setVgap(UiScale.em(0.3333333333333333));
		processingPane.setHgap(UiScale.em(0.6666666666666666));

		// GridPane.add takes the column before the row, so phasing and baseline fill the first
		// column and shim and line broadening fill the second.
		processingPane.add(createEffectButton(menu.installPhasingAction), 0, 0);
		processingPane.add(createEffectButton(menu.installBaselineAction), 0, 1);
		processingPane.add(createEffectButton(menu.installShimAction), 1, 0);
		processingPane.add(createEffectButton(menu.installLineBroadeningAction), 1, 1);

		GroupPane processingGroupPane =
				new GroupPane(ProcessorMessages.dashboardProcBorderText$, processingPane);
		processingGroupPane.setGroupPadding(padding);

		// Calibration effects
		GridPane calibrationPane = new GridPane();
		calibrationPane.setVgap(UiScale.em(0.3333333333333333));
		calibrationPane.setHgap(UiScale.em(0.6666666666666666));

		// Both calibration buttons sit side by side in row 0.
		calibrationPane.add(createEffectButton(menu.installCsiAction), 0, 0);
		calibrationPane.add(createEffectButton(menu.installPhAction), 1, 0);

		GroupPane calibrationGroupPane =
				new GroupPane(ProcessorMessages.dashboardCalibBorderText$, calibrationPane);
		calibrationGroupPane.setGroupPadding(padding);

		// Arrange side panel from the top
		VBox vboxPanel = new VBox(UiScale.em(0.6666666666666666));
		vboxPanel.setAlignment(Pos.CENTER);
		vboxPanel.getChildren().setAll(processingGroupPane, calibrationGroupPane);
		vboxPanel.setPadding(new Insets(UiScale.em(0.5), 0, -UiScale.em(0.3333333333333333), 0));
		setContent(vboxPanel);
		// Sets the status for the current state once the layout exists; the dirty listener handles
		// later flag changes.
		updateWarning();
	}

	private Button createEffectButton(MenuAction action) {
		Button button = new ShortcutButton(action);

		// Format
		button.setAlignment(Pos.BASELINE_LEFT);
		button.setGraphicTextGap(UiScale.em(0.6666666666666666));
		String text = action.getLabel();
		// The regex matches runs of periods, so every period is removed, e.g. a label "Shim..."
		// becomes "Shim".
		text = text.replaceAll("\\.*", "");
		button.setText(text);
		// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the button's minimum width
		// follows its 16 em preferred width.
		button.setMinWidth(Double.NEGATIVE_INFINITY);
		button.setPrefWidth(UiScale.em(16.0));
		button.setStyle(
				"-fx-label-padding: 0 1em 0 1em;-fx-padding: 0.1em 0.666667em 0.1em 0.666667em;");

		// Apply icon
		ImageView imageView = new ImageView(action.getIcon());
		// The icon is drawn at 90% scale; a scale transform leaves its layout bounds unchanged.
		imageView.setScaleX(0.9);
		imageView.setScaleY(0.9);
		button.setGraphic(imageView);

		return button;
	}

	private void updateWarning() {
		OverlayLinesProcessor settings = parent.getProcessorSettings();
		SpectralAxis axis = settings.getSpectralAxis();
		StatusLabel statusLabel = getStatusLabel();
		// Warns only when a spectral axis exists and the CSI is dirty; otherwise the label is
		// cleared, so the warning disappears once the flag resets.
		boolean showDirtyWarning = axis != null && settings.isCsiDirty();
		if (showDirtyWarning) {
			statusLabel.setStatus(ProcessorMessages.csiTabDirtyCSIText$,
					StatusLabel.StatusLevel.WARN);
		} else {
			statusLabel.clear();
		}
	}
}
