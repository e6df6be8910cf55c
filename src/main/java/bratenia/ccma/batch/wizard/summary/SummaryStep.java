/*
 * Builds the batch wizard's summary page out of three wrapping text flows: a heading that counts
 * the steps, a scrollable list with one numbered description per step, and a line that counts the
 * files. The constructor lays out the page and registers a listener on the wizard's BatchSettings
 * model. Each model change then rebuilds all three texts through refreshContent, which calls
 * describeStep once for each step. The scroller around the step list takes its height from the
 * text and switches between a plain and a shaded look. The listener stays attached until
 * onWizardDisposed removes it.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.EdgeToEdgeScrollPane;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

final class SummaryStep extends WizardPage {

	private static final Format locationFormat = AppDefaults.LOCATION.getFormat();
	private static final Format heightFormat = AppDefaults.HEIGHT.getFormat();
	private static final Format widthFormat = AppDefaults.WIDTH.getFormat();
	private static final Format concentrationFormat = AppDefaults.CONCENTRATION.getFormat();
	private static final Format phFormat = AppDefaults.PH.getFormat();
	private static final Format phErrorFormat = AppDefaults.PH_ERROR.getFormat();
	private static final Format linewidthFormat = AppDefaults.LINE_BROADENING.getFormat();
	/**
	 * Comes from ProcessorLimits rather than AppDefaults and formats only the start and end of the
	 * region-deletion range.
	 */
	private static final Format rangeFormat = ProcessorLimits.BASELINE_VALUE.getFormat();
	/**
	 * Formats the shim-correction linewidth, while linewidthFormat above formats the
	 * line-broadening value.
	 */
	private static final Format shimFormat = AppDefaults.LINEWIDTH.getFormat();

	private final TextFlow phaseText = new WrappingTextFlow();
	private final TextFlow mainText = new WrappingTextFlow();
	private final TextFlow fileText = new WrappingTextFlow();

	/**
	 * Kept in a field so the same listener instance can be passed to removeListener when the
	 * wizard is disposed.
	 */
	private StateListener refreshListener;

	/* package */SummaryStep(BatchWizard parent) {
		super("summaryStep", parent, ProcessorMessages.batchProcessWizSummarySummary$);

		// This class calls setValid only here, so the page counts as valid from the start.
		setValid(true);

		buildLayout();

		// refreshContent is not called in the constructor, so all three texts stay empty until the
		// model first reports a change.
		refreshListener = (change) -> refreshContent();
		((BatchSettings) getWizard().getModel()).addListener(refreshListener);
	}

	/**
	 * Detaches the refresh listener when the wizard is disposed, so from then on the text keeps
	 * whatever the last model change produced.
	 */
	@Override
	protected void onWizardDisposed() {
		((BatchSettings) getWizard().getModel()).removeListener(refreshListener);
	}

	private void buildLayout() {
		// Size the text flows to their preferred sizes
		mainText.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
		// Only the step list gets a fixed maximum width (34 scaled units), so long descriptions
		// wrap; the other two flows keep their preferred size.
		phaseText.setMaxSize(UiScale.scale(34.0), USE_PREF_SIZE);

		fileText.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);

		// Set up intermediate container
		StackPane container = new StackPane(phaseText);

		// Set up scroller
		EdgeToEdgeScrollPane phaseScroller = new EdgeToEdgeScrollPane(container);
		phaseScroller.setMinHeight(UiScale.scale(1.23));
		// Stretches the container to the viewport width so that its shaded background spans the
		// whole scroller.
		phaseScroller.setFitToWidth(true);
		phaseScroller.setFocusTraversable(false);

		// Set up additional margins
		Insets containedMargins = new Insets(UiScale.scale(0.5), UiScale.scale(0.5), UiScale.scale(0.5), UiScale.scale(0.5));

		// Set up fitter - the scroller's preferred viewport height follows the text height
		phaseText.heightProperty().addListener((ChangeListener<Number>) (observable, oldHeight, newHeight) -> FxThreads.runOnFxThread(() -> {
			// Set viewport dimensions to matching height, with some padding
			phaseScroller.setPrefViewportHeight(newHeight.doubleValue() - UiScale.scale(1.0));

			// If the text is short, drop the background and the margins
			if (newHeight.doubleValue() - UiScale.scale(1.0) < UiScale.scale(12.0)) {
				// The viewport height is the text height less one scaled unit. With text 12.5
				// units high it becomes 11.5, which is under 12, so the list is shown flat with no
				// inset background and no padding.
				phaseScroller.setStyle("-fx-background-insets: 0;");
				container.setStyle(null);
				container.setPadding(Insets.EMPTY);
			} else { // Otherwise, set custom background color and add margins
				// Each branch resets what the other one set, so the look flips cleanly as the text
				// grows or shrinks.
				phaseScroller.setStyle(null);
				container.setStyle("-fx-background-color: derive(-fx-background, 20%)");
				container.setPadding(containedMargins);
			}
		}));

		// Indent the scroller horizontally
		VBox.setMargin(phaseScroller, new Insets(0.0, UiScale.scale(0.5), 0.0, UiScale.scale(0.5)));

		// Assemble final structure
		VBox layout = new VBox(UiScale.scale(1.25), mainText, phaseScroller, fileText);
		// Keeps the column at its preferred size instead of letting it stretch to fill the page.
		layout.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
		layout.setPadding(new Insets(UiScale.scale(1.0), 0.0, 0.0, 0.0));
		getChildren().add(layout);
	}

	// Private Methods
	// ******************************************************************************

	private String describeStep(BatchSettings.Step step) {
		// The step's own label is the fallback text for any case that leaves text unchanged, such
		// as a CSI step with no values set or a pH step with auto off and both values null.
		BatchSettings settings = (BatchSettings) getWizard().getModel();
		String text = step.getLabel();
		switch (step) {
			case CLEAR:
				// With no clear effect the singular message is used; otherwise the plural form
				// takes the effect's name.
				text = settings.getClearEffect() == null ? ProcessorMessages.singular(ProcessorMessages.batchProcessWizSummaryClearTxt$) : ProcessorMessages.printf(ProcessorMessages.plural(ProcessorMessages.batchProcessWizSummaryClearTxt$), settings.getClearEffect().getName());
				break;
			case CHANGE_CSI:
				BatchSettings.CsiSettings csi = settings.getCsiSettings();
				List<String> arguments = new ArrayList<>();
				// Clauses are collected in a fixed order: type, concentration, then either the
				// automatic note or the low, high and width values.
				if (csi.model != null) {
					arguments.add(ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryCSITypeTxt$, csi.model.getName()));
				}

				if (csi.concentration != null) {
					arguments.add(ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryCSIConcTxt$, concentrationFormat.format(csi.concentration)));
				}

				if (csi.automatic != null) {
					// The manual low, high and width values are listed only when automatic is
					// explicitly false; when automatic is null, all three are ignored.
					if (csi.automatic == true) {
						arguments.add(ProcessorMessages.batchProcessWizSummaryCSIAutoTxt$);
					} else {
						if (csi.low != null) {
							arguments.add(ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryCSILocationTxt$, locationFormat.format(csi.low)));
						}

						if (csi.high != null) {
							// The area suffix from flag is added to the height and width clauses
							// only, never to the location.
							arguments.add(ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryCSIHeightTxt$, heightFormat.format(csi.high)) + (csi.flag ? ProcessorMessages.batchProcessWizSummaryCSIAreaTxt$ : ""));

						}

						if (csi.width != null) {
							arguments.add(ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryCSIWidthTxt$, widthFormat.format(csi.width)) + (csi.flag ? ProcessorMessages.batchProcessWizSummaryCSIAreaTxt$ : ""));

						}
					}
				}

				// Join all but the last argument with ", ", and append the last one with 'and'
				if (!arguments.isEmpty()) {
					// For three clauses a, b, c, the stream keeps the first two to give "a, b",
					// and the next line appends the "and" text plus c.
					String adjoined = arguments.stream().limit(arguments.size() - 1).collect(Collectors.joining(", "));
					if (arguments.size() > 1) {
						adjoined += ProcessorMessages.batchProcessWizSummaryAndTxt$ + arguments.get(arguments.size() - 1);
					} else if (arguments.size() == 1) {
						// With one clause, limit(0) yields an empty string, so the lone clause
						// replaces it here.
						adjoined = arguments.get(0);
					}

					// Upper-cases the first character and ends the sentence with a period; this
					// text replaces the step label.
					text = adjoined.substring(0, 1).toUpperCase() + adjoined.substring(1, adjoined.length()) + ".";
				}
				break;
			case CHANGE_PH:
				BatchSettings.PhSettings ph = settings.getPhSettings();
				// Auto takes precedence over any values; after that the order is both values, pH
				// alone, then tolerance alone.
				if (ph.auto) {
					text = ProcessorMessages.batchProcessWizSummaryPhAutoTxt$;
				} else if (ph.ph != null && ph.phTolerance != null) {
					text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryPhAndErrorTxt$, phFormat.format(ph.ph), phErrorFormat.format(ph.phTolerance));
				} else if (ph.ph != null) {
					text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryPhTxt$, phFormat.format(ph.ph));
				} else if (ph.phTolerance != null) {
					text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryPhErrorTxt$, phErrorFormat.format(ph.phTolerance));
				}
				break;
			case LINE_BROADENING:
				text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryLBTxt$, linewidthFormat.format(settings.getLineBroadening()));
				break;
			case AUTO_PHASING:
				text = ProcessorMessages.batchProcessWizSummaryPhasingTxt$;
				break;
			case AUTO_BASELINE:
				// Passes true to pluralize, choosing the other message form, for every baseline
				// type other than LINEAR.
				text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryBCTxt$, ProcessorMessages.pluralize(ProcessorMessages.batchProcessWizSummaryBCTypeTxt$, settings.getAutoBaseline().getType() != BaselineType.LINEAR));
				break;
			case AUTO_SHIM_CORRECTION:
				Double shimCorrection = settings.getShimCorrection();
				// When there is no shim value, "." goes in as the argument in place of the
				// linewidth clause.
				text = ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummarySCTxt$, shimCorrection == null ? "." : ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummarySCLinewidthTxt$, shimFormat.format(shimCorrection)));
				break;
			case REGION_DELETION:
				Range region = settings.getRegionDeletion();
				text = region == null ? ProcessorMessages.singular(ProcessorMessages.batchProcessWizSummaryRDTxt$) : ProcessorMessages.printf(ProcessorMessages.plural(ProcessorMessages.batchProcessWizSummaryRDTxt$), rangeFormat.format(region.getStart()), rangeFormat.format(region.getEnd()));
				break;
			case REVERSE_SPECTRUM:
				text = ProcessorMessages.batchProcessWizSummaryReverseTxt$;
				break;
			default:
				break;
		}

		// Construct final description
		int index = settings.getSteps().indexOf(step) + 1;
		return ProcessorMessages.printf(ProcessorMessages.batchProcessWizSummaryStepLine$, index, text);
	}

	private void refreshContent() {
		BatchSettings settings = (BatchSettings) getWizard().getModel();

		// Prepare text updates
		String bottomText = ProcessorMessages.printf(ProcessorMessages.pluralize(ProcessorMessages.batchProcessWizSummaryFilesLine$, settings.getCnxFiles().size() > 1), settings.getCnxFiles().size());
		// Step descriptions are separated by a blank line; Markup.toTextNodes then turns the
		// combined text into nodes.
		String phaseContents = Joiner.on("\n\n").join(settings.getSteps().stream().map((step) -> describeStep(step)).iterator());

		// Update list pane and text fields
		phaseText.getChildren().setAll(Markup.toTextNodes(phaseContents));
		mainText.getChildren().setAll(Markup.toTextNodes(ProcessorMessages.printf(ProcessorMessages.pluralize(ProcessorMessages.batchProcessWizSummaryMainText$, settings.getSteps().size() > 1), settings.getSteps().size())));
		fileText.getChildren().setAll(Markup.toTextNodes(bottomText));
	}
}
