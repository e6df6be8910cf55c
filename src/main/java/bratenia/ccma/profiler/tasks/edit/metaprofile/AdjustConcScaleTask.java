package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

///////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:       AdjustConcScaleTask
//
//  Description: Task to change the scaling factor for profiler scaling concentrations.
//
///////////////////////////////////////////////////////////////////////////////////////////////

@SuppressWarnings("restriction")
public final class AdjustConcScaleTask extends AbstractTask {

	// Constants
	private static final double defaultScale = Concentration.Limits.getMaximum();


	// Fields
	private final ProfilerApplication context;


	// Constructors
	public AdjustConcScaleTask(final ProfilerApplication context) {
		
		super(false, false);
		Preconditions.checkNotNull(context);
		this.context = context;
	}


	// AbstractTask Methods
	@Override
	public void run() {

		// Runs the base task setup before the edit token is taken, so the token is only held once
		// the task is actually executing.
		super.run();

		final String token = this.getClass().getName();
		// The edit token is keyed by class name and is always removed in the finally block, even
		// if the dialog or the subtask submission throws.
		this.context.getOverlayLines().addEditToken(token);

		try {

			// Stays at -1.0 on cancel; it is only read when the task is not aborted, so the
			// sentinel never reaches the subtask.
			double dialogOutput = -1.0;

			// Open the scale dialog
			final ButtonDialog scaleConcDialog = new AdjustConcScaleDialog().show();

			// If user hit cancel, or selected an invalid entry, cancel the operation
			if (scaleConcDialog.isCancelled()) {
				
				this.setAborted(true);

			} else {

				// Get the scale
				dialogOutput = (Double) scaleConcDialog.getResult();

				// A change to neutral is an error and should never happen, but if it does somehow
				// then bail out.
				if ((dialogOutput == 1.0) || (dialogOutput < 0) ||
					Double.isInfinite(dialogOutput) || Double.isNaN(dialogOutput)) {

					// Repeats the dialog's own checks so that a factor of exactly 1.0, a negative,
					// infinite or NaN value never reaches the rescaling subtask.
					this.setAborted(true);
				}
			}

			// The rescale runs as an edit of the Profiler, which records it for undo.
			if (!this.isAborted()) {

				// Create the subtask that rescales the concentrations
				final ScaleConcTask updateConcentrationsTask =
					ScaleConcTask.create(this.context, dialogOutput);

				// Run the subtask
				this.context.execute(updateConcentrationsTask);
			}

		} finally {

			this.context.getOverlayLines().removeEditToken(token);
		}
	}


	//----------------------------------------TOP LEVEL----------------------------------------//

	// Dialog to enter the new scaling factor
	private class AdjustConcScaleDialog extends ButtonDialog {
	
		// Limits and formatting
		private double maxConc = AppDefaults.SCALE_FACTOR.getMaximum().doubleValue();
		private final NumberFormat numberFormat = AppDefaults.CONCENTRATION.getFormat();

		// Fields
		private NumberField scaleField;
		private ChangeListener textListener;

	
		// Constructors
		public AdjustConcScaleDialog() {
	
			super(AdjustConcScaleTask.this.context.getWindow(),
				Messages.adjustConcScaleDialogTitle$, null, true, true);
		}
	
		// ButtonDialog implementation
		@Override
		protected Region buildContent() {
			
			// Build the dialog
			this.scaleField = new NumberField(AppDefaults.SCALE_FACTOR);
			// Starting value of about 1.1, a small increase; the neutral value 1.0 would leave OK
			// disabled from the start.
			this.scaleField.setValue(1.100000023841858);
			this.scaleField.setPrefColumnCount(7);
			final HBox content = new HBox(
				UiScale.scale(0.5),
			    new Label(Messages.adjustConcScaleDialogText$),
			    this.scaleField);

			content.setAlignment(Pos.BASELINE_LEFT);
			content.setPadding(new Insets(UiScale.scale(0.5), UiScale.scale(2.0), 0.0, UiScale.scale(2.0)));

			// Find the largest concentration in any selected compound
			final OverlayLines state = AdjustConcScaleTask.this.context.getOverlayLines();
			final ChannelMap channelMap = state.getActiveMetaprofile();
			assert channelMap != null;

			final Set<Compound> compounds = state.getSelectedCompounds();
			double max = Double.NEGATIVE_INFINITY;
			for (final Compound compound : compounds) {

				// Starts from negative infinity so that an empty selection leaves max non-positive
				// and the default ceiling is kept.
				max = Math.max(channelMap.getConcentration(compound).getAmount(), max);
			}

			// If any concentration is found, then use it and the scale constant to autoset a maximum
			if (max > 0.0) {

				// Caps the factor so the largest selected concentration cannot exceed the
				// concentration limit. For example, a limit of 1000 and a largest value of 50 give
				// a maximum factor of 20.
				AdjustConcScaleDialog.this.maxConc = AdjustConcScaleTask.defaultScale / max;
			}

			// Add listeners and return result
			this.addListeners();
			// Called once before any typing so the status pane and OK button already reflect the
			// initial value.
			this.updateStatus();
			return content;
		}

		@Override
		protected void reset() {
			
			// Detaches the text listener before the base reset, so status updates do not fire on a
			// dialog being torn down.
			this.removeListeners();
			super.reset();
		}

		@Override
		protected void onButtonPressed(final ButtonBase button) {
			
			if (button == this.getOkButton()) {

				// Return the specified scale factor
				this.setResult(((Number)(this.scaleField.getValue())).doubleValue());

				// Close the window without a cancel
				this.close(false);

			} else {

				// ensure output is null and close window as cancelled
				this.setResult(null);
				// Passing true marks the dialog as cancelled; the task then aborts without reading
				// the result.
				this.close(true);
			}
		}


		// Listener
		private void addListeners() {
			
			// The listener is kept in a field because removal needs the same instance.
			this.textListener = (obs, oldV, newV) -> this.updateStatus();
			this.scaleField.textProperty().addListener(AdjustConcScaleDialog.this.textListener);
		}
		
		private void removeListeners() {
			
			this.scaleField.textProperty().removeListener(AdjustConcScaleDialog.this.textListener);
		}
		
		private void updateStatus() {
			
			// Start with a valid state and then mark invalid as needed
			final Number value = (Number) this.scaleField.getValue();
			boolean valid = (value != null);
			if (valid) {

				// Check for a scale so large that it would clear out the concentrations
				if (value.doubleValue() > this.maxConc) {

					// Create the full string with the maximum concentration
					final String maxConcString =
						this.numberFormat.format(AdjustConcScaleTask.defaultScale) + " " +
						ConcUnit.MMOL_PER_LITRE.getSymbol();
					final String fullMessageFormat = Messages.adjustConcScaleDialogTooHighStatusText$;
					final String fullMessage = Messages.printf(fullMessageFormat, maxConcString);
					// The message quotes the concentration limit, not the factor limit, because
					// the cap is derived from that limit.
					this.getMessagePane().setStatus(fullMessage, StatusLevel.ERR);
					valid = false;

				} else if (value.doubleValue() == 1.0) {
					
					// Setting to an equivalent of neutral is an error
					valid = false;
					this.getMessagePane().setStatus(
						Messages.adjustConcScaleDialogNeutralStatusText$, StatusLevel.ERR);

				} else {

					// Scale seems to be okay, so clear out the status message
					this.getMessagePane().clear();
				}

			} else {

				// Parsing error
				final String errMessage = this.scaleField.getDisplayText(false);
				// A null value means the text did not parse; the field's own display text is used
				// as the error.
				this.getMessagePane().setStatus(errMessage, StatusLevel.ERR);
			}

			// Enable Ok Button
			this.getOkButton().setDisable(!valid || (value.doubleValue() == 1.0));
		}
	}
	
}
