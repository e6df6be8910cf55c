/*
 * Shows a text description of the item selected in the effect list. When nothing is selected, it
 * shows a default summary of the spectrum's calibration, phase and source format instead.
 * Selection changes, processor state flags and spectrum properties all call showSelectedEffect,
 * which clears the text and label and rebuilds them from scratch. A non-placeholder item is sent
 * by its effect type to one formatting method that fills the text flow, while a placeholder item
 * gets a fixed message. The listeners are held in fields so that refresh can detach exactly the
 * instances that were registered.
 */
package bratenia.ccma.histpane;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.Spectrum.Property;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.DirtyFlag;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.text.Format;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;

/**
 * Describes the currently selected effect.
 */
final class EffectDetailsPane extends StackPane {
	/**
	 * Supplies the processor settings that every show method and the listener registration read
	 * from.
	 */
	private final ProcessorController context;
	private final WrappingTextFlow textFlow = new WrappingTextFlow();
	private final GroupPane scrollPane;
	/**
	 * Only its current selection is read; this pane never changes it.
	 */
	private final EffectListView effectList;

	/**
	 * Formats the phasing angles after they have been converted to degrees.
	 */
	private Format sourceFormat = ProcessorLimits.ZERO_ORDER_PHASE_VALUE.createFormat();
	/**
	 * Shared by the region-deletion and shim-correction methods, which switch its unit between PPM
	 * and HZ, so each of them sets the unit again before formatting.
	 */
	private ConcentrationFormat valueFormat = new ConcentrationFormat(Unit.PPM);
	private Format phaseFormat = AppDefaults.phaseFormat.createFormat();
	private Format shiftFormat = AppDefaults.shiftFormat.createFormat();

	/**
	 * Kept so that removeListeners can remove the same lambda instances; they stay null until
	 * addListeners runs.
	 */
	private ChangeListener selectionListener = null;
	private StateListener effectListener = null;
	private Spectrum.Listener settingsListener = null;

	public EffectDetailsPane(ProcessorController context, EffectListView effectList) {
		Preconditions.checkNotNull(effectList);
		Preconditions.checkNotNull(context);

		this.effectList = effectList;
		this.context = context;

		// Negative infinity is the JavaFX USE_PREF_SIZE value, so the text flow is never stretched
		// beyond its preferred size.
		textFlow.setMaxHeight(Double.NEGATIVE_INFINITY);
		textFlow.setMaxWidth(Double.NEGATIVE_INFINITY);

		StackPane container = new StackPane(textFlow);
		container.setPrefHeight(UiScale.scale(5));

		scrollPane = new GroupPane(container);
		scrollPane.setAlignment(Pos.CENTER);
		scrollPane.setMaxWidth(Double.MAX_VALUE);

		getChildren().add(scrollPane);
		// The text is filled once from the current selection before any listener exists, because
		// the listeners only fire on later changes.
		showSelectedEffect();
		addListeners();
	}

	/**
	 * Only detaches the listeners; the text already shown is left as it is.
	 */
	public void refresh() {
		removeListeners();
	}

	/*
	 * Registers listeners for processor settings or instance state that when they change, we want to update the details
	 * text.
	 */
	private void addListeners() {
		OverlayLinesProcessor processorSettings = context.getProcessorSettings();

		selectionListener = (observable, oldValue, newValue) -> showSelectedEffect();
		effectList.getSelectionModel().selectedItemProperty().addListener(selectionListener);

		// Any of the three watched state changes triggers a full redraw, whatever the change
		// holds.
		effectListener = changePack -> {
			showSelectedEffect();
		};

		processorSettings.addStateListener(effectListener,
				GraphProperty.SPECTRUM,
				ChangeKind.CNX_DETAILS,
				DirtyFlag.MODULET_INSTALLED);

		settingsListener = (spectrum, property) -> showSelectedEffect();
		// Calibration peak, pH and the effects (phases) feed the default label, which appears when nothing is selected.
		processorSettings.getSpectrum().addListener(settingsListener,
				Property.EFFECT_HISTORY,
				Property.CALIB_PEAK,
				Property.PH,
				Property.PH_UNCERTAINTY);
	}

	private void removeListeners() {
		effectList.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
		context.getProcessorSettings().removeStateListener(effectListener);
		context.getProcessorSettings().getSpectrum().removeListener(settingsListener);
	}

	/*
	 * Update the details textview with description of the selected effect.
	 */
	private void showSelectedEffect() {
		// Clearing first means that a branch returning early, such as one with a missing spectral
		// axis, leaves empty text rather than the previous effect's text.
		textFlow.getChildren().clear();
		scrollPane.setLabelText((String)null);

		EffectListItem item = (EffectListItem)effectList.getSelectionModel().getSelectedItem();
		if(item == null) {
			// With no selection, the default summary is shown only when no modulet is installed;
			// otherwise the pane stays blank.
			if(!context.getProcessorSettings().isModuletInstalled()) {
				showDefaultLabel();
			}
			return;
		}

		if(!item.isPlaceholder()) {
			Correction effect = item.getEffect();
			// Each case casts to the concrete effect class that matches the type; an unlisted type
			// leaves the text empty but still sets the label.
			EffectType effectType = EffectType.forEffect(effect);
			switch(effectType) {
			case PHASING:
				showPhasing((Phasing)effect);
				break;

			case SHIM_CORRECTION:
				showShimCorrection((ShimCorrection)effect);
				break;

			case BASELINE_CORRECTION:
				showBaselineCorrection((BaselineCorrection)effect);
				break;

			case LINE_BROADENING:
				showLineBroadening((LineBroadening)effect);
				break;

			case REGION_DELETION:
				showRegionDeletion((RegionDeletion)effect);
				break;

			case REVERSE:
				showReverse((ReverseSpectrum)effect);
				break;

			default: /* do nothing */
			}
			// The label is set even when the show method returned early, so a title can appear
			// above empty text.
			scrollPane.setLabelText(effectType.getDisplayName());
		} else {
			// Placeholder items carry no effect; the list adds one when the conversion format
			// reports preprocessed data, and it gets a fixed message with no label.
			assert item.isPlaceholder();
			textFlow.getChildren().setAll(Markup.toTextNodes(
					ProcessorMessages.effectDetailsPreProcLabelText$));
		}
	}

	/**
	 * Phases are multiplied by 180/π before formatting, so a stored zero-order phase of π/2 is
	 * shown as 90 and a phase of π as 180.
	 */
	private void showPhasing(Phasing effect) {
		double zeroOrder = effect.getZeroOrderPhase();
		double firstOrder = effect.getFirstOrderPhase();
		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
				ProcessorMessages.effectDetailsPhasingLabelText$,
				sourceFormat.format(zeroOrder * 180.0 / Math.PI),
				sourceFormat.format(firstOrder * 180.0 / Math.PI))));
	}

	private void showBaselineCorrection(BaselineCorrection effect) {
		// Shows the interpolation type's display name and the breakpoint count as a plain integer.
		int breakpoints = effect.breakpointCount();

		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
				ProcessorMessages.effectDetailsBCLabelText$,
				effect.getInterpolation().getType().getDisplayName(),
				breakpoints)));
	}

	private void showRegionDeletion(RegionDeletion effect) {
		SpectralAxis axis = context.getProcessorSettings().getSpectralAxis();
		// Without a spectral axis the points cannot be converted, and complex regions are not
		// described, so both cases leave the text empty.
		if(axis == null || effect.isComplex()) {
			return;
		}
		Range range = effect.getRegion();

		// Reset to PPM because an earlier shim correction may have left the shared format at HZ.
		valueFormat.setUnit(Unit.PPM);

		// region is specified in pts
		double start = axis.convertAxisUnit(Unit.PTS, Unit.PPM, range.getStart().doubleValue());
		double end = axis.convertAxisUnit(Unit.PTS, Unit.PPM, range.getEnd().doubleValue());

		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
				ProcessorMessages.effectDetailsRDLabelText$,
				valueFormat.format(start),
				valueFormat.format(end))));
	}

	private void showLineBroadening(LineBroadening effect) {
		// Builds a format from the line-width default on each call; the width is passed in without
		// any unit conversion.
		Format format = AppDefaults.lineWidthFormat.createFormat();

		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
				ProcessorMessages.effectDetailsLBLabelText$,
				format.format(effect.getWidth()))));
	}

	private void showShimCorrection(ShimCorrection effect) {
		SpectralAxis axis = context.getProcessorSettings().getSpectralAxis();
		if(axis == null) {
			return;
		}

		// The center is formatted while the unit is still PPM, before the unit switches to HZ for
		// the range and peak width; reordering these lines would print the center with the wrong
		// unit.
		valueFormat.setUnit(Unit.PPM);

		// unit in effect is in pts
		double center = axis.convertAxisUnit(Unit.PTS, Unit.PPM, effect.getCenter());
		String centerText = valueFormat.format(center);

		// range is expressed in HZ
		valueFormat.setUnit(Unit.HZ);

		// range direction is +/- about center so there are double the hz
		// convert from pts to hz
		double range = axis.convertAxisDelta(Unit.PTS, Unit.HZ, effect.getRange() * 2.0);
		double peakWidth = axis.convertAxisDelta(Unit.PTS, Unit.HZ, effect.getPeakWidth());
		// The sideband flag picks one of two message constants, which is passed as the last
		// argument to the outer message.
		String messageId = (effect.hasSidebands() ?
				ProcessorMessages.effectDetailsSCUsingSatsLabelText$ :
					ProcessorMessages.effectDetailsSCNoSatsLabelText$);

		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
				ProcessorMessages.effectDetailsSCLabelText$,
				centerText,
				valueFormat.format(range),
				valueFormat.format(peakWidth),
				messageId)));
	}

	private void showReverse(ReverseSpectrum effect) {
		// The effect is used only for the null check; the text is a fixed message.
		Preconditions.checkNotNull(effect);
		textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.effectDetailsReverseLabelText$));
	}

	private void showDefaultLabel() {
		OverlayLinesProcessor processorSettings = context.getProcessorSettings();

		CnxDetails details = processorSettings.getCnxDetails();
		SpectralAxis axis = processorSettings.getSpectralAxis();
		// The summary needs both conversion details and a spectral axis; without either one the
		// text stays empty.
		if(details == null || axis == null) {
			return;
		}

		String source = "";
		ConversionFormat conversionFormat = details.getConversionFormat();
		// An UNKNOWN conversion format contributes no source text.
		if(conversionFormat != ConversionFormat.UNKNOWN) {
			source = ProcessorMessages.printf(ProcessorMessages.effectDetailsDefaultLabelSourceText$,
					conversionFormat.getDisplayName());
		}

		String zeroOrderPhase = phaseFormat.format(axis.getZeroOrderPhase().getValue());
		String firstOrderPhase = phaseFormat.format(axis.getFirstOrderPhase());
		Calibration calibration = axis.getReference().getCalibration();
		String calibrationName = calibration.getName();
		String shift = shiftFormat.format(axis.getReference().getShift().getValue());

		// A singular calibration uses the singular message form, which has no shift; other
		// calibrations use the plural form with the formatted shift as its first argument.
		if(calibration.isSingular()) {
			textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
					ProcessorMessages.singular(
							ProcessorMessages.effectDetailsDefaultLabelText$),
					calibrationName,
					zeroOrderPhase,
					firstOrderPhase,
					source)));
		} else {
			textFlow.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(
					ProcessorMessages.plural(
							ProcessorMessages.effectDetailsDefaultLabelText$),
					shift,
					calibrationName,
					zeroOrderPhase,
					firstOrderPhase,
					source)));
		}
	}
}
