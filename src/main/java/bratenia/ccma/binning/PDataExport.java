package bratenia.ccma.binning;

import static bratenia.ccma.dialog.MessageDialog.INFO_ICON;
import static bratenia.ccma.dialog.MessageDialog.WARNING_ICON;
import static bratenia.ccma.dialog.MessageDialog.showOk;
import static bratenia.ccma.ui.window.DelayedWindow.CloseMode.CANCEL;
import static bratenia.ccma.platform.ui.style.Fonts.FONT_FAMILY;
import static bratenia.ccma.export.batch.PDataExporter.METADATA_FILE;
import static bratenia.utils.StringUtils.format;
import static bratenia.utils.StringUtils.naturalCompare;
import static bratenia.utils.events.FxThreads.runOnFx;
import static bratenia.utils.export.TableWriter.create;
import static bratenia.utils.files.FileUtils.deleteFile;
import static bratenia.utils.files.FileUtils.ellipsizePath;
import static bratenia.utils.files.FileUtils.getFileNameOrSelf;
import static bratenia.utils.files.FileUtils.inSameDirectory;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.export.cache.ExportRunner;
import bratenia.ccma.export.batch.BatchExportSettings;
import bratenia.ccma.export.batch.PDataExporter;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.TableWriter;
import bratenia.utils.export.TableWriter.Format2;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.scene.text.Font;

/**
 * Performs the P-Data export.
 */
public final class PDataExport extends AbstractTask {

	/** The application context. */
	private final ProfilerApplication context;

	/** Flag to indicate directory or single file output. */
	private boolean directoryOutput;

	/** Flag set when the metadata file could not be written. */
	private boolean metadataFailed;

	/**
	 * Instantiate the export operation for the given context.
	 * @param context the context for the export job
	 * @param directoryOutput flag indicating we want directory output
	 */
	public PDataExport(final ProfilerApplication context, final boolean directoryOutput) {
		super(false, false);
		if (context == null) {
			throw new IllegalArgumentException("received null parameter");
		}
		this.context = context;
		this.directoryOutput = directoryOutput;
	}

	@Override
	public void run() {
		// Must run off the FX thread, since the export blocks while the delay window stays
		// responsive.
		FxThreads.assertFxThread(false);
		super.run();
		// Lock out state changes and other operations in the platform
		DelayedWindow delayed = DelayedWindow.EMPTY;
		try {
			context.getOverlayLines().beginOperation(this.getClass().getName());
			// Directory output additionally requires the full version; either failure shows the
			// feature dialog and cancels.
			if (!AppContext.getInstance().isActivated() || (directoryOutput && !AppContext.getInstance().isFullVersion())) {
				FeatureDialogs.showFeatureDialog(context.getWindow());
				setCancelled(true);
			}
			BatchExportSettings config = null;
			if (!isCancelled()) {
				final PDataExporter exporter = new PDataExporter(context, directoryOutput);
				config = exporter.prepare();
			}
			// A null config means the user backed out of preparation or the task was cancelled,
			// which is reported on the status bar.
			if (config != null) {
				delayed = DelayedWindow.create(
						Messages.singular(Messages.exportPDataDelayDialogText$),
						context.getWindow(), CANCEL, true);
				final ImmutableSet<Path> failed = ExportRunner.runExport(config, delayed);
				// The metadata file is written only for directory output and only if the export
				// was not cancelled.
				if(directoryOutput && !delayed.getCancelToken().isCancelled()) {
					writeMetadata(config);
				}
				if(!delayed.getCancelToken().isCancelled()) {
					delayed.close();
					// A null failed set means the whole export failed; otherwise the count is
					// files requested minus files that failed, e.g. 10 requested with 2 failed
					// gives 8.
					final boolean success = failed != null && !metadataFailed;
					final int numExported = !success ? 0 : config.getExportFiles().length - failed.size();
					showResult(context, success, numExported, failed, config.getTargetFile());
				}
			} else {
				context.getStatusBar().setStatusText(Messages.exportPDataCancelledStatusBarText$);
			}

		} finally {
			delayed.close();
			context.getOverlayLines().endOperation(this.getClass().getName());
		}

	}

	/**
	 * Writes out the metadata file for the P-data export.
	 * @param config the configuration of the export, which provides information
	 * about which files are being exported
	 */
	private void writeMetadata(final BatchExportSettings config) {
		checkNotNull(config);
		boolean fileExists = false;
		final Path outputPath = config.getTargetFile();
		final Format2 format = Format2.CSV;

		// The metadata file sits beside the target file, in its parent directory.
		final Path outFile = outputPath.getParent().resolve(METADATA_FILE);
		boolean success = false;
		try(final OutputStream stream = Files.newOutputStream(outFile);
				final TableWriter writer = create(stream, format, Preferences.getBoolean("platform.output.tabular.writebom"))) {
			// Set only after the stream opens, so a failure to create the file does not try to
			// delete a file that is not there.
			fileExists = true;
			writer.writeCell(Messages.exportPDataMetadataTypeOutput$);
			writer.newRow();
			writer.writeCell(Messages.exportPDataDateOutput$);
			writer.writeCell(new Date().toString());
			writer.newRow();
			writer.writeCell(Messages.exportPDataSampleCol$);
			writer.writeCell(Messages.exportPDataDmMetaClassCol$);
			writer.writeCell(Messages.exportPDataDmMetaCorFactorCol$);
			writer.newRow();
			final SortedSet<Path> sortedFiles = new TreeSet<>((fl, fr) -> naturalCompare(fl.toString(), fr.toString()));
			sortedFiles.addAll(Arrays.asList(config.getExportFiles()));
			// Bare file names are enough when all files share one directory; otherwise absolute
			// paths keep entries unambiguous.
			final boolean useAbsolutePaths = !inSameDirectory(sortedFiles);
			for(final Path file : sortedFiles) {
				writer.writeCell(useAbsolutePaths ? file.toAbsolutePath().toString() : getFileNameOrSelf(file).toString());
				writer.writeCell("");
				// Each sample gets an empty class and a correction factor of 1.0.
				writer.writeCell("1.0");
				writer.newRow();
			}
			success = true;
		} catch(final IOException e) {
			Log.logWithCause("ERROR: unexpected problem exporting " + outFile, e);
			metadataFailed = true;
		} finally {
			// A partially written metadata file is removed so no truncated file is left behind.
			if(!success && fileExists) {
				deleteFile(outFile);
			}
		}
	}

	/**
	 * Displays dialog and status bar to show the results of the P-Data export
	 * @param context the context whose window shows the dialog
	 * @param success whether the export was successful
	 * @param numSuccessful the number of successfully exported files
	 * @param failed the Set of files that failed to export
	 * @param targetDir the target file of the export
	 */
	private void showResult(final ProfilerApplication context, final boolean success, final int numSuccessful, final ImmutableSet<Path> failed, final Path targetDir) {
		// set the status bar result on the FX thread
		runOnFx(() -> {
			final BaseStatusBar statusBar = this.context.getStatusBar();
			if(success) {
				statusBar.setStatusText(Messages.exportPDataSucceededStatusBarText$);
			} else {
				statusBar.setStatusText(Messages.exportPDataFailedStatusBarText$);
			}
		});
		// show the dialog
		if(success) {
			final int numFailed = failed.size(), total = numSuccessful + numFailed;
			// The plural form is chosen when more than one file was attempted.
			String dialogText = format(Messages.pluralize(Messages.exportPDataSuccessDialogText$, total > 1),
					new Object[] { numSuccessful, total });
			if(numFailed > 0) {
				dialogText += "\n\n" + Messages.exportPDataSuccessDialogSomeFailedText$;
				// lists at most two failed files, or all of them when exactly three failed
				int numShown = 0;
				for(final Path failedFile : failed) {
					++numShown;
					dialogText += "\n   " +
							ellipsizePath(failedFile.toString(), 350, Font.font(FONT_FAMILY)) + "   ";
					// Lists at most two failed files, or all three when exactly three failed, so a
					// single "more" line never stands in for just one file.
					if((numShown >= 2 && failed.size() != 3))
						break;
				}
				if(failed.size() > numShown)
					dialogText += "\n   " + Messages.printf(Messages.exportPDataSuccessDialogMoreFailedText$,
							failed.size() - numShown);
			}
			// Directory output names only the folder; single-file output names the file and its
			// folder.
			if (directoryOutput) {
				dialogText += "\n\n" + Messages.printf(Messages.plural(Messages.exportPDataSuccessDialogOutputText$),
						targetDir.getParent().toAbsolutePath().toUri().toString());
			} else {
				dialogText += "\n\n" + Messages.printf(Messages.singular(Messages.exportPDataSuccessDialogOutputText$),
						getFileNameOrSelf(targetDir), targetDir.getParent().toAbsolutePath().toUri().toString());
			}
			showOk(context.getWindow(), dialogText, Messages.exportPDataSuccessDialogTitle$,
					(numFailed > 0) ? WARNING_ICON : INFO_ICON, true);
		} else {
			showOk(context.getWindow(), Messages.exportPDataErrorDialogText$,
					Messages.exportPDataErrorDialogTitle$, WARNING_ICON, true);
		}
	}
}
