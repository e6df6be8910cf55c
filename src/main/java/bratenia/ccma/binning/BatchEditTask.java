package bratenia.ccma.binning;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.dialogs.batchedit.BatchAutoFitDialog;
import bratenia.ccma.dialogs.batchedit.BatchEditDialog;
import bratenia.ccma.profiler.dialogs.batch.BatchSettings;
import bratenia.ccma.autofit.AutofitTask;
import bratenia.ccma.autofit.ClearFitTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ColorTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.PinTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ScaleConcTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.StarTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:       BatchEditTask
//
//  Description: Edits or clears metaprofile settings for a specified set of files.
//
//////////////////////////////////////////////////////////////////////////////////////////////////

@SuppressWarnings("restriction")
public class BatchEditTask extends AbstractTask {


	// Fields
	private final ProfilerApplication context;
	private final boolean autoFit;


	// Construction Methods
	public BatchEditTask(final ProfilerApplication context, final boolean autoFit) {

		super(false, false);
		Preconditions.checkNotNull(context);
		this.context = context;
		this.autoFit = autoFit;
	}


	// AbstractTask Implementation
	@Override
	@SuppressWarnings("all")
	public void run() {

		super.run();
		DelayedWindow delayWindow = DelayedWindow.EMPTY;

		try {

			// The token is removed in finally, even when the licence check aborts the task or the
			// dialog is cancelled.
			this.context.getOverlayLines().addEditToken(this.getClass().getName());

			// Open dialog to determine how files are to be edited
			BatchSettings batchSettings = null;

			// Without a licence, a feature dialog is shown and the settings dialog is never
			// opened, so batchSettings stays null.
			if (!AppContext.getInstance().isLicensed()) {

				FeatureDialogs.showFeatureDialog(this.context.getWindow());
				this.setAborted(true);
			}

			if (!this.isAborted()) {

				// Get unique set of frequencies for use in autofit
				final Set<Integer> frequencyChoices = new TreeSet<>(
					Collections2.transform(LegacyUuids.getEntries(), (entry) -> entry.frequency));

				// Run the matching dialog
				batchSettings = this.autoFit ?
					new BatchAutoFitDialog(this.context, frequencyChoices).promptSettings() :
					(BatchSettings) new BatchEditDialog(this.context, frequencyChoices).requestSettings();
			}

			// If the user didn't cancel out of the dialog, proceed with batch edit
			if (batchSettings != null) {

				// Put up a delayed dialog if requested
				delayWindow = DelayedWindow.create(Messages.singular(this.autoFit ?
					Messages.batchAutoFitDelayDialogText$ : Messages.batchEditDelayDialogText$),
					this.context.getWindow(), DelayedWindow.CloseMode.STOP, true);

				// Batch edit the files
				this.applyToFiles(batchSettings, delayWindow);
				// An explicit close here is paired with a second close in finally, so the window
				// is also dismissed when an exception occurs.
				delayWindow.close();
			}

		} finally {

			// Make sure dialogs are closed
			delayWindow.close();

			// Remove editing token
			this.context.getOverlayLines().removeEditToken(this.getClass().getName());
		}
	}


	//------------------------------------------TOP LEVEL------------------------------------------//

	// Execution
	private void applyToFiles(final BatchSettings batchSettings, final DelayedWindow dialog) {

		Preconditions.checkNotNull(batchSettings);
		Preconditions.checkNotNull(dialog);

		final Set<Path> filePaths = batchSettings.getPaths();
		final BoundedCounter batch =
			new BoundedCounter(dialog.getGauge(), filePaths.size());

		final Set<Path> failedPaths = new HashSet<>();
		int successCount = 0;
		int index = 0;

		// Transform map shared by the auto-fit of all files
		final HashMap<UUID, Compound> transformMap = new HashMap<>();

		for (final Path one : filePaths) {

			// Counted from 1 so that the progress title reads "index of total".
			index++;

			// If processing multiple files, then update the dialog with the progress
			if (filePaths.size() > 1) {

				dialog.setTitle(
					Messages.printf(
						Messages.plural(this.autoFit ?
							Messages.batchAutoFitDelayDialogText$ : Messages.batchEditDelayDialogText$),
							Integer.valueOf(index), Integer.valueOf(filePaths.size())));
			}

			// Read the current file
			final CnxFile one_cnx = CnxFileIo.readCnx(one);
			final Spectrum spectrum = (one_cnx == null) ? null : one_cnx.getSpectrum();

			boolean isLoaded = (one_cnx != null);
			if (isLoaded) {

				// Install any reference compounds
				LegacyUuids.installForFrequency(spectrum.getMagnetFreq(), dialog.getCancelToken(), null);

				// Apply based on batch type
				switch (batchSettings.getMode()) {
					
				case AUTO_FIT: this.applyAutoFit(one_cnx.getMetaprofile(),
					spectrum, batchSettings, dialog, transformMap); break;
					
				case STAR: this.applyStar(one_cnx.getMetaprofile(), batchSettings, false); break;
				case PIN: this.applyPin(one_cnx.getMetaprofile(), batchSettings, false); break;
				case COLOR: this.applyColor(one_cnx.getMetaprofile(), batchSettings, false); break;
				case SCALE_CONC: this.applyScaleConc(one_cnx.getMetaprofile(), batchSettings); break;
				case CLEAR: this.applyClear(one_cnx.getMetaprofile(), batchSettings); break;
				default: break;
				}

			}

			// The stop check runs after a file's edits but before it is saved, so the file being
			// processed when stop is requested is left unwritten.
			if (dialog.getCancelToken().isStopRequested()) {

				// Stop the operation
				this.setAborted(true);
				break;
			}

			// Save the file if it was opened correctly
			if (isLoaded) {

				// A failed write counts the file as failed even though its edits succeeded in
				// memory.
				isLoaded = CnxFileIo.writeCnx(one, one_cnx);
			}

			// Increment progress count
			batch.increment();

			if (!isLoaded) {

				// If any failed to save, keep track of them
				failedPaths.add(one);

			} else {
				// Increment success count
				successCount++;
			}
		}

		// Create the summary message
		String status = "";
		if (successCount == 1) {
			
			status = Messages.singular(this.autoFit ?
				Messages.batchAutoFitFinishedDialogCompletedText$ :
				Messages.batchEditFinishedDialogCompletedText$);

		} else if (successCount > 1) {
			
			final String pluralMessage = this.autoFit ?
				Messages.batchAutoFitFinishedDialogCompletedText$ :
				Messages.batchEditFinishedDialogCompletedText$;

			status = Messages.printf(Messages.plural(pluralMessage),
					Integer.valueOf(successCount), Integer.valueOf(filePaths.size()));
		}

		// Files left unprocessed after a stop are counted as neither succeeded nor failed, so they
		// are reported as skipped.
		final int skippedCount = filePaths.size() - successCount - failedPaths.size();
		if (skippedCount > 0) {

			final String message = (successCount > 0) ? "\n" : "";
			status += message + Messages.printf(
				Messages.pluralize(Messages.batchEditFinishedDialogSkippedText$, skippedCount > 1),
				Integer.valueOf(skippedCount));
		}
		
		if (!failedPaths.isEmpty()) {

			status +=
				(!status.isEmpty() ? "\n\n" : "") + Messages.batchEditFinishedDialogFailedText$;

			final Font failedFont = Font.font(UiScale.baseFont);
			int failCount = 0;
			for (final Path fail : failedPaths) {

				failCount++;
				status += "\n   " +
					FileUtils.ellipsizePath(fail.toString(), 350.0, failedFont) + "   ";

				// Lists at most two failed paths, except when there are exactly three. In that
				// case all three are shown, rather than two plus a line saying one more.
				if ((failCount >= 2) && (failedPaths.size() != 3)) {

					break;
				}
			}

			// If the number of failures exceeds the size displayed above, then get the
			// failures remaining
			if (failedPaths.size() > failCount) {

				status +=
					"\n   " + Messages.printf(Messages.batchEditFinishedDialogFailedMoreText$,
						Integer.valueOf(failedPaths.size() - failCount));
			}
		}

		dialog.close();

		// Display the summary - use warning icon if files failed to be loaded, and
		// info if no problems in the batch edit
		MessageDialog.showOk(this.context.getWindow(),
			status, this.autoFit ? 
			Messages.batchAutoFitFinishedDialogTitle$ : Messages.batchEditFinishedDialogTitle$,
			failedPaths.isEmpty() ? MessageDialog.INFO_ICON : MessageDialog.WARNING_ICON, true);
	}

	@SuppressWarnings("resource")
	private void applyAutoFit(final ChannelMap metaprofile, final Spectrum spectrum,
		final BatchSettings batchSettings, final DelayedWindow fileInputDialog,
		final Map<UUID, Compound> transformMap) {

		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);
		Preconditions.checkNotNull(spectrum);

		// Save the list so that checks may be done to see if changes were made after these compounds
		metaprofile.setTrackedUuids(Collections2.transform(batchSettings.getTargetCompounds(), (compound) -> compound.getUuid()));

		// Collect the compounds to fit; if only unchanged compounds are requested, then fitted
		// or edited compounds are skipped
		final Set<Compound> toFit = new HashSet<>();
		// The library lookup and the metaprofile checks run on the FX thread, and fitting waits
		// until they finish.
		FxThreads.runAndWait(() -> {
				
			final CompoundLibrary lib = LibraryDatabase.getLibrary();
			for (final Compound one : batchSettings.getTargetCompounds()) {

				// Use the library's version of the compound if one is available
				Compound two = lib.getCompoundByUuid(one.getUuid());
				// Falls back to the caller's compound when the library has no entry with that
				// UUID.
				two = (two == null) ? one : two;

				if ((metaprofile.isFitted(one)
					|| metaprofile.isEdited(one)) && batchSettings.unchangedOnly()) {

					continue;
				}

				// Mark the compound to be refitted
				toFit.add(two);
			}
		});

		// Build the axis and a copy of the metaprofile with the compounds to fit cleared
		final SpectralAxis filterAxis = new SpectralAxis(spectrum);
		filterAxis.setFilters(false, true);
		// Fitting works against a copy with the target compounds cleared. Results are written to
		// the original metaprofile, so the copy leaves the original unchanged.
		final ChannelMap filterMap = new ChannelMap(metaprofile);
		for (final Compound one : toFit) {

			filterMap.clear(one);
		}
		final ChannelMap settings = batchSettings.getFitSettings();

		// Perform fitting if there are unique compounds to fit
		if (!toFit.isEmpty()) {
	
			final AutofitTask.AutofitOptions options =
				new AutofitTask.AutofitOptions(null,
					fileInputDialog.getCancelToken(), transformMap, null, null, filterMap, settings);
	
			AutofitTask.autofitAll(toFit, filterAxis, options, metaprofile);
		}
	}

	private void applyStar(final ChannelMap metaprofile, final BatchSettings batchSettings,
		final boolean reverse) {

		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);

		// If changing all metabolites, then associate compound to new annotations
		final Set<Compound> filter = this.resolveTargets(metaprofile, batchSettings);
		final Map<Compound, CompoundAnnotations> changes =
			StarTask.getChanges(metaprofile, filter, !reverse);

		// Perform changes for star
		this.applyMap(metaprofile, changes);
	}

	private void applyPin(final ChannelMap metaprofile, final BatchSettings batchSettings,
		final boolean reverse) {

		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);

		// If changing all metabolites, then associate compound to new annotations
		final Set<Compound> filter = this.resolveTargets(metaprofile, batchSettings);
		final Map<Compound, CompoundAnnotations> changes =
			PinTask.getChanges(metaprofile, filter, !reverse);

		// Perform changes for pin
		this.applyMap(metaprofile, changes);
	}

	private void applyColor(final ChannelMap metaprofile, final BatchSettings batchSettings,
		final boolean clearColor) {

		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);

		// If changing all metabolites, then associate compound to new annotations
		final Set<Compound> filter = this.resolveTargets(metaprofile, batchSettings);
		final Color batchColor = clearColor ? null : batchSettings.getColor();
		Preconditions.checkState(clearColor || (batchColor != null));

		// Perform changes for color
		final Map<Compound, CompoundAnnotations> changes =
			ColorTask.getChanges(metaprofile, filter, batchColor);

		// Apply the changes
		this.applyMap(metaprofile, changes);
	}

	private void applyScaleConc(final ChannelMap metaprofile, final BatchSettings batchSettings) {

		// Resolve specific set of compounds to adjust and apply changes for adjust
		final Set<Compound> toAdjust = this.resolveTargets(metaprofile, batchSettings);
		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);
		final Map<Compound, Concentration> updates =
			ScaleConcTask.getChanges(metaprofile, toAdjust, batchSettings.getScale());

		// Apply resulting changes
		for (final Compound compound : updates.keySet()) {

			metaprofile.setConcentration(compound, updates.get(compound));
		}
	}

	private void applyClear(final ChannelMap metaprofile, final BatchSettings batchSettings) {

		// Get the set of items to be cleared
		final Set<BatchSettings.Component> clearOptions = batchSettings.getClearOptions();

		// Select targets based on the selection of all compounds or those happening to match for
		// those compounds that are received from the dialog.
		final Set<Compound> compounds = this.resolveTargets(metaprofile, batchSettings);

		// Only valid in clear mode
		final BatchSettings.Mode batchMode = batchSettings.getMode();
		// Only the CLEAR mode may reach this method, because the partial clear below reuses the
		// star, pin and color paths with reverse set.
		Preconditions.checkArgument(batchMode == BatchSettings.Mode.CLEAR);

		// If all items are being cleared, then clear the compounds and not individual annotation
		// types.  Otherwise, clear items selectively.
		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(batchSettings);
		// Only a selection of exactly every component clears whole compounds; any subset clears
		// the selected annotation types one by one.
		if (EnumSet.allOf(BatchSettings.Component.class).equals(clearOptions)) {

			for (final Compound one : compounds) {
				
				metaprofile.clear(one);
			}

		} else { // Process an incremental clear

			// Apply null star, pin, or color, and clear the fit, as needed
			if (clearOptions.contains(BatchSettings.Component.STAR)) {
				
				this.applyStar(metaprofile, batchSettings, true);
			}

			if (clearOptions.contains(BatchSettings.Component.PIN)) {
				
				this.applyPin(metaprofile, batchSettings, true);
			}
			
			if (clearOptions.contains(BatchSettings.Component.COLOR)) {
				
				this.applyColor(metaprofile, batchSettings, true);
			}
			
			if (clearOptions.contains(BatchSettings.Component.FIT)) {
			
				ClearFitTask.clearFit(metaprofile, compounds);
			}
		}
	}

	private Set<Compound> resolveTargets(final ChannelMap metaprofile, final BatchSettings batchSettings) {

		final boolean all = batchSettings.isAllCompounds();

		// If changing all metabolites, then associate compound to new annotations
		final Set<Compound> filter =
			all ?
				metaprofile.getCompounds() :
				metaprofile.getCompounds();
		Set<Compound> toEdit = null;

		if (all) {

			toEdit = metaprofile.getCompounds();

		} else {

			// Determine all of the UUIDs of compounds in the metaprofile
			final Map<UUID, Compound> resolveMap = new HashMap<>();
			for (final Compound one : filter) {

				resolveMap.put(one.getUuid(), one);
			}

			// Select all compounds that were received from the dialog either by exact
			// match in the metaprofile, or as received from the dialog otherwise
			toEdit = new TreeSet<>();
			for (final Compound one : batchSettings.getTargetCompounds()) {

				// Prefers the metaprofile's own instance of the compound, matched by UUID, so
				// edits act on the object the map actually holds.
				if (resolveMap.containsKey(one.getUuid())) {

					toEdit.add(resolveMap.get(one.getUuid()));

				} else {
					
					// Compounds missing from the metaprofile are still included, using the
					// dialog's instance.
					toEdit.add(one);
				}
			}
		}

		return toEdit;
	}

	private void applyMap(final ChannelMap metaprofile, final Map<Compound, CompoundAnnotations> changeMap) {

		// Perform changes for map
		Preconditions.checkNotNull(metaprofile);
		Preconditions.checkNotNull(changeMap);

		for (final Compound compound : changeMap.keySet()) {

			metaprofile.setAnnotations(compound, changeMap.get(compound));
		}
	}


}
