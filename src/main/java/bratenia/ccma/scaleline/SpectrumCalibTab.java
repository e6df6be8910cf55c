/*
 * Builds the editing panel for a ShimCorrection effect held as the tool's target. It shows the
 * effect's center in ppm, its region size and peak width in Hz, and a sidebands toggle.
 * refreshFromState copies the target into the fields through the spectral axis, converting from
 * points. Editing the width converts it back from Hz to points and pushes a new effect with
 * pushUndo. While the width text changes, updateWarnings builds a candidate effect with the typed
 * width and tests its fit, baseline and region against the measured frequency data, then sets the
 * status label and the apply button. Listeners are attached after the first refresh and removed in
 * dispose.
 */
package bratenia.ccma.scaleline;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ConstantPane;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Tab for editing a ShimCorrection effect.
 */
final class SpectrumCalibTab extends ConstantPane<ScaleLineTool> {
	// Unbounded range with the same settings as the line width value
	public static final ExpressionValue FULL_RANGE = ExpressionValue.of(Double.NEGATIVE_INFINITY,
			Double.POSITIVE_INFINITY, AppDefaults.LINE_WIDTH.getDecimals(), AppDefaults.LINE_WIDTH.getMaxDigits());

	/**
	 * Read-only text field, because the center is shown as a ppm string formatted by ppmFormat
	 * rather than as a number.
	 */
	private final StringField centerField;
	/**
	 * Read-only display of the full region width in Hz; it uses the unbounded FULL_RANGE rather
	 * than the line width settings used for the target width.
	 */
	private final NumberField regionSizeField;
	private final NumberField targetWidthField;

	private final CheckBox satellitesCheck;
	private final NumberFormat ppmFormat;

	/**
	 * True while refreshFromState writes into the fields; the target-width action handler returns
	 * early while it is set, so a refresh does not push an undo entry.
	 */
	private boolean updating;
	/**
	 * Kept in a field so unbindListeners can remove the same listener instance from the text
	 * property.
	 */
	private ChangeListener targetWidthListener;

	SpectrumCalibTab(ScaleLineTool module) {
		super(module);
		updating = false;
		centerField = new StringField();
		regionSizeField = new NumberField(FULL_RANGE);
		targetWidthField = new NumberField(AppDefaults.LINE_WIDTH);
		satellitesCheck = new CheckBox(ProcessorMessages.scTabUseSatellitesLabelText$);
		ppmFormat = new ConcentrationFormat(Unit.PPM);
		// Order matters: the layout must exist before refreshFromState fills the fields, and
		// listeners are bound last, so they are not yet attached while the initial values are
		// written.
		buildLayout();
		refreshFromState();
		bindListeners();
	}

	@Override
	public void dispose() {
		unbindListeners();
		super.dispose();
	}

	private void buildLayout() {
		GridPane grid = new GridPane();
		grid.setHgap(UiScale.em(1.0));
		grid.setVgap(UiScale.em(0.5));

		// Center (read-only)
		centerField.setEditable(false);
		centerField.setFocusTraversable(false);
		centerField.setPrefColumnCount(6);
		grid.add(new Label(ProcessorMessages.scTabCenterLabelText$), 0, 0);
		grid.add(centerField, 1, 0);

		// Size preview
		regionSizeField.setEditable(false);
		regionSizeField.setFocusTraversable(false);
		regionSizeField.setPrefColumnCount(6);
		grid.add(new Label(ProcessorMessages.scTabRegionSizeLabelText$), 0, 1);
		grid.add(regionSizeField, 1, 1);

		// Target width
		targetWidthField.getHoverNodeIds().addAll("sc-line", "sc-axis-triangles", "sc-width-triangles");
		targetWidthField.setPrefColumnCount(6);
		grid.add(new Label(ProcessorMessages.scTabTargetWidthLabelText$), 0, 2);
		grid.add(targetWidthField, 1, 2);

		// Satellites check
		GridPane.setHalignment(satellitesCheck, HPos.CENTER);
		GridPane.setMargin(satellitesCheck, new Insets(UiScale.em(0.5), 0, 0, 0));
		// Placed at column 0, row 3 and spans two columns, so the check box can be centred under
		// both the label and field columns.
		grid.add(satellitesCheck, 0, 3, 2, 1);

		grid.setAlignment(Pos.CENTER);
		setContent(grid);
	}

	void refreshFromState() {
		updating = true;

		// Effect properties
		ShimCorrection effect = (ShimCorrection) getTool().getTarget();
		assert effect != null;
		// The check box only mirrors the effect here; its action handler toggles the effect rather
		// than reading this selection.
		satellitesCheck.setSelected(effect.hasSidebands());
		SpectralAxis axis = getTool().getController().getProcessorSettings().getSpectralAxis();

		// Current width
		double valueHz = axis.convertWidth(Unit.PTS, Unit.HZ, effect.getPeakWidth());
		targetWidthField.setValue(valueHz);

		// Center position
		double valuePpm = axis.convertPosition(Unit.PTS, Unit.PPM, effect.getCenter());
		String ppmString = ppmFormat.format(valuePpm);
		centerField.setValue(ppmString);

		// Range size
		double rangeHz = axis.convertWidth(Unit.PTS, Unit.HZ, effect.getRange() * 2.0);
		regionSizeField.setValue(rangeHz);

		updating = false;
		// Warnings are recomputed after the flag is cleared, from the freshly loaded width.
		updateWarnings();
	}

	private void bindListeners() {
		// Toggle the 'use satellites' setting of the effect
		satellitesCheck.setOnAction(
				(ActionEvent event) -> {
					ShimCorrection effect = (ShimCorrection) getTool().getTarget();
					assert effect != null;
					// Flips the effect's stored flag instead of reading the check box, so the new
					// effect is the negation of the current target.
					ShimCorrection newEffect = effect.withSidebands(!effect.hasSidebands());
					getTool().pushUndo(newEffect, true);
				});

		// Re-check warnings while the target width is edited
		targetWidthListener =
				(observable, oldValue, newValue) -> {
					// Runs on every text change, so warnings and the apply button follow the typed
					// width before it is applied.
					updateWarnings();
				};
		targetWidthField.textProperty().addListener(targetWidthListener);

		// Apply the target width to the effect
		targetWidthField.setOnAction(
				(ActionEvent event) -> {
					if (updating) return;
					ShimCorrection effect = (ShimCorrection) getTool().getTarget();
					// computeTargetWidth clamps the typed width and converts it to points; only
					// the width differs in the new effect.
					effect = effect.withPeakWidth(computeTargetWidth());
					getTool().pushUndo(effect, true);
				});
	}

	private void unbindListeners() {
		satellitesCheck.setOnAction(null);
		targetWidthField.textProperty().removeListener(targetWidthListener);
		targetWidthField.setOnAction(null);
	}

	// Baseline near zero at the edges of the calibration region
	private boolean isBaselineClean(ShimCorrection effect) {
		assert effect != null;
		double[] measuredData = getTool().getController().getProcessorSettings().getSpectralAxis().getFreqData();
		assert measuredData != null;
		double center = effect.getCenter();
		// Edge indices round inward and are clamped to the data: center 100.4 and range 10 give
		// left ceil(90.4)=91 and right floor(110.4)=110.
		int leftEdge = (int)Math.max(0, Math.ceil(center - effect.getRange()));
		int rightEdge = (int)Math.min(measuredData.length - 1, Math.floor(center + effect.getRange()));
		// The larger absolute edge sample must stay under 4% of the amplitude; with amplitude 50,
		// both edges must be below 2.
		return Math.max(Math.abs(measuredData[leftEdge]), Math.abs(measuredData[rightEdge])) <
				effect.getAmplitude() * 0.04;
	}

	// Amplitude matches both the maximum of the region and the value at the center
	private boolean isGoodFit(ShimCorrection effect) {
		assert effect != null;
		double[] measuredData = getTool().getController().getProcessorSettings().getSpectralAxis().getFreqData();
		assert measuredData != null;
		double center = effect.getCenter();
		int leftEdge = (int)Math.max(0, Math.ceil(center - effect.getRange()));
		int rightEdge = (int)Math.min(measuredData.length - 1, Math.floor(center + effect.getRange()));
		// Seeding the maximum with the left edge sample keeps the result defined even for a
		// one-sample region.
		double areaWidthPeak = measuredData[leftEdge];
		for (int i = leftEdge; i <= rightEdge; i++) {
			areaWidthPeak = Math.max(areaWidthPeak, measuredData[i]);
		}
		// Both tests use a 10% band: with amplitude 50, the region maximum and the sample at the
		// center must each lie within 5 of it, between 45 and 55 exclusive.
		double tolerance = effect.getAmplitude() * 0.1;
		double areaWidthDiff = Math.abs(areaWidthPeak - effect.getAmplitude());
		// The center is truncated to an index, so a center of 100.9 reads sample 100.
		double centerDiff = Math.abs(measuredData[(int)center] - effect.getAmplitude());
		return areaWidthDiff < tolerance && centerDiff < tolerance;
	}

	// Effect region should cover the peak down to 0.5% of its amplitude
	private boolean isRegionAdequate(ShimCorrection effect) {
		assert effect != null;
		double areaFraction = 0.005;
		double peakThreshold = effect.getAmplitude() * areaFraction;
		// peakExtent gives the span where the modelled peak stays above the threshold; half its
		// width is compared with the half-width range. With amplitude 200 the threshold is 1.
		double effectRange = DistributionFactory.peakExtent(effect.getAmplitude(), effect.getCenter(),
				effect.getPeakWidth(), peakThreshold).getWidth() / 2.0;
		return effect.getRange() >= effectRange;
	}

	private double computeTargetWidth() {
		// Precondition: the field holds a parsed number. updateWarnings checks for null before
		// calling this.
		double targetValue = ((Number)targetWidthField.getValue()).doubleValue();
		// Clamps to the allowed line width bounds in Hz before converting to points, so an
		// out-of-range entry is applied as the nearest bound.
		targetValue = AppDefaults.LINE_WIDTH_BOUNDS.bound(targetValue);
		targetValue = getTool().getController().getProcessorSettings().getSpectralAxis()
				.convertWidth(Unit.HZ, Unit.PTS, targetValue);
		return targetValue;
	}

	private void updateWarnings() {
		// A null value means the text did not parse; then the field's display text is shown as an
		// error and apply stays disabled.
		boolean goodParsing = targetWidthField.getValue() != null;
		ShimCorrection effect;
		if (goodParsing) {
			effect = (ShimCorrection) getTool().getTarget();
			// Tests a candidate copy with the typed width, not the stored target, so the warnings
			// preview the edit.
			effect = effect.withPeakWidth(computeTargetWidth());
			boolean goodBaseline = isBaselineClean(effect);
			boolean goodFit = isGoodFit(effect);
			boolean badRegion = !isRegionAdequate(effect);
			// Only one warning is shown, in priority order: fit, then baseline, then region.
			if (!goodFit) {
				getStatusLabel().setStatus(ProcessorMessages.scTabBadFitWarningText$,
						StatusLabel.StatusLevel.WARN);
			} else if (!goodBaseline) {
				getStatusLabel().setStatus(ProcessorMessages.scTabBaselineWarningText$,
						StatusLabel.StatusLevel.WARN);
			} else if (badRegion) {
				getStatusLabel().setStatus(ProcessorMessages.scTabBadRegionWarningText$,
						StatusLabel.StatusLevel.WARN);
			} else {
				clearStatus();
			}
		} else {
			getStatusLabel().setStatus(targetWidthField.getDisplayText(false), StatusLabel.StatusLevel.ERR);
			effect = (ShimCorrection) getTool().getTarget();
		}
		// Apply is enabled only for a parsed width whose candidate effect passes isApplicable; on
		// a parse error the stored target is passed, but goodParsing masks the result.
		getApplyButton().setDisable(!(goodParsing && isApplicable(effect)));
	}
}
