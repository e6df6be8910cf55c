package bratenia.ccma.export.batch;

import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.ScanTask;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.utils.files.FileUtils;
import bratenia.utils.files.FileFilter;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Batch export wizard step for entering list of files to export and selecting the output file.
 */
 final class ExportPDataMultiFileStep extends WizardPage
{
	// Controls
	private final ComboBox unitBox = new ComboBox();
	/**
	 * Source accepts several files or directories; the target is a directory that receives a fixed
	 * file name.
	 */
	private final FileChooserField sourceField;
	private final FileChooserField targetField;

	// Whether targetField holds the default value rather than a value specified by the user.
	// Default to true because targetField is initially blank, and we want to populate it with a default value.
	private boolean targetDerived = true;

	// Whether the user has not yet chosen source or target files.  While true, no step status is shown.
	private boolean targetNeedsUpdate = true;

	// Listeners
	private StateListener inputListener;
	/**
	 * Kept in a field so detachListeners can remove the same instance that was added.
	 */
	private Refreshable changeListener;

	/**
	 * Constructor
	 *
	 * @param application
	 *           Current Profiler application instance.
	 * @param exporter
	 *           Wizard for the batch export operation.
	 */
	ExportPDataMultiFileStep(final ProfilerApplication application, final PDataExporter exporter)
	{
		super("chooseFilesStep", exporter, Messages.exportPDataWiz1Summary$);

		Preconditions.checkNotNull(application);

		// Configure unit combo box.
		unitBox.getItems().addAll(
				EnumSet.of(BatchExportSettings.ExportType.CONCENTRATIONS_UM,
						BatchExportSettings.ExportType.CONCENTRATIONS_MM,
						BatchExportSettings.ExportType.CONCENTRATIONS_MGDL));
		unitBox.setCellFactory(e -> new ListItemCell());
		unitBox.setButtonCell(new ListItemCell());

		// Construct source file chooser widget.
		FileChooserHelper sourceChooser = new FileChooserHelper(application.getUserDirectories());
		sourceChooser.setTitle(Messages.exportPDataWiz1SourceChooserTitle$);
		sourceChooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
		sourceChooser.setSelectedFilter(FileChooserHelper.cnxFilter);
		sourceField = new FileChooserField(Messages.exportPDataWiz1SourceFilefieldText$, sourceChooser,
				FileChooserField.SelectionMode2.MULTI_OPEN);

		// Construct target file chooser widget.
		FileChooserHelper targetChooser = new FileChooserHelper(application.getUserDirectories());
		targetChooser.setTitle(Messages.exportPDataWiz1TargetChooserTitle$);
		targetChooser.getExtensionFilters().addAll(FileChooserHelper.xlsxFilter, FileChooserHelper.csvFilter,
				FileChooserHelper.tsvFilter);
		targetChooser.setSelectedFilter(FileChooserHelper.xlsxFilter);
		targetField = new FileChooserField(Messages.plural(Messages.exportPDataWiz1OutputFilefieldText$), targetChooser,
				FileChooserField.SelectionMode2.DIRECTORY);

		// Initialize the UI
		buildLayout();
		attachListeners();
	}

	@Override
	protected void onDispose()
	{
		detachListeners();
	}

	@Override
	public void onShown()
	{
		super.onShown();

		// Runs each time the step is shown, so the default target tracks the current sources
		// unless the user picked one.
		updateDefaultTarget();
	}

	/**
	 * Attach listeners to respond to user input and keep the UI in sync with the data model.
	 */
	private void attachListeners()
	{
		// Listen for UI changes and update the data model.
		final BatchExportSettings settings = (BatchExportSettings) getWizard().getModel();

		unitBox.setOnAction(e -> {
			settings.setExportType((BatchExportSettings.ExportType) unitBox.getValue());
		});

		sourceField.setOnAction(e -> {
			Path[] sourcePaths = (Path[]) sourceField.getSelectedPaths().toArray(new Path[0]);
			settings.setSourceFiles(sourcePaths);

			// When changing the sources list, reset the target to the default.
			updateDefaultTarget();
			// Cleared after updateDefaultTarget, so status messages start showing once sources
			// have been chosen.
			targetNeedsUpdate = false;

			// Export files are filled in asynchronously; the step stays invalid until the scan
			// reports at least one file.
			getWizard().getTaskQueue().submit(new ExportDirScanTask(sourcePaths));
		});

		targetField.setOnAction(e -> {
			// Mark that the target field is no longer derived and can't be auto-changed.
			targetDerived = false;
			targetNeedsUpdate = false;

			// Builds the same file name as defaultFileName: a display name of "Concentrations
			// (uM)" yields "concentrations" plus the CSV extension.
			settings.setTargetFile(targetField.getFirstPath().resolve(FileUtils.sanitizeFileName(settings
					.getExportType().getDisplayName().toLowerCase().replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-"),
					'_') + FileType.CSV.getExtension()));
		});

		// Update UI in response to data model changes.
		inputListener = state -> updateControls();
		settings.addListener(inputListener, BatchExportSettings.ChangeKey.EXPORT_TYPE,
				BatchExportSettings.ChangeKey.SOURCE_FILES, BatchExportSettings.ChangeKey.TARGET_FILE,
				BatchExportSettings.ChangeKey.EXPORT_FILES, BatchExportSettings.ChangeKey.TARGET_FILE);

		// Alert the wizard when the step completion state changes.
		changeListener = new ChangeListener2() {
			@Override
			public void changed()
			{
				updateControls();
			}
		};

		addListener(changeListener);
	}

	/**
	 * Detach listeners from the wizard model and controls.
	 */
	private void detachListeners()
	{
		// Detach UI listeners
		unitBox.setOnAction(null);
		sourceField.setOnAction(null);
		targetField.setOnAction(null);

		// Detach data listeners.
		BatchExportSettings settings = (BatchExportSettings) getWizard().getModel();
		// Must match the listener registered in attachListeners, or the settings keep calling into
		// a disposed page.
		settings.removeListener(inputListener);

		removeListener(changeListener);
	}

	/**
	 * Construct layout controls.
	 */
	private void buildLayout()
	{
		// Export unit
		HBox unitBox = new HBox(UiScale.scale(1.0), new Label(Messages.exportPDataWiz1LabelText$),
				this.unitBox);
		unitBox.setAlignment(Pos.BASELINE_LEFT);

		// Group box for target controls
		WrappingTextFlow infoLabel = new WrappingTextFlow(Markup.toTextFlow(Messages.printf(
				Messages.exportPDataWiz1OutputInfoLabel$, defaultFileName(), PDataExporter.OUTPUT_INFO_DETAIL)));
		VBox.setMargin(infoLabel, new Insets(UiScale.scale(0.5), 0, 0, 0));
		VBox targetBox = new VBox(targetField, infoLabel);

		// Group for all controls
		VBox controls = new VBox(UiScale.scale(2.25), unitBox, sourceField, targetBox);
		controls.setAlignment(Pos.CENTER);
		controls.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);

		// Add controls to scene graph.
		getChildren().addAll(controls);

		// Update the UI to match the data model.
		updateControls();
	}

	/**
	 * Updates the state of the input controls and status label to reflect changes to the data model.
	 */
	private void updateControls()
	{
		final BatchExportSettings settings = (BatchExportSettings) getWizard().getModel();

		// Update the export unit combo box.
		unitBox.setValue(settings.getExportType());

		// Update the source file field.
		List settingSources = Arrays.asList(settings.getSourceFiles());
		// Only replaces the selection when the contents differ, which avoids firing field updates
		// needlessly and looping back into the model.
		if (sourceField.getSelectedPaths().size() != settingSources.size()
				|| !sourceField.getSelectedPaths().containsAll(settingSources))
		{
			sourceField.getSelectedPaths().clear();
			sourceField.getSelectedPaths().addAll(settingSources);
		}

		// Update the directory component of the target field.
		if (settings.getTargetFile() != null
				&& !targetField.getSelectedPaths().contains(settings.getTargetFile().getParent()))
		{
			targetField.getSelectedPaths().clear();
			if (settings.getTargetFile() != null)
				targetField.getSelectedPaths().add(settings.getTargetFile().getParent());
		}

		// Lock UI when done.
		sourceField.setDisable(isComplete());
		targetField.setDisable(isComplete());

		// Update the wizard step completion state.
		Path[] exportFiles = settings.getExportFiles();
		boolean hasExportFiles = exportFiles.length > 0;
		boolean hasTargetFile = (settings.getTargetFile() != null);
		boolean ready = hasExportFiles && hasTargetFile;
		setValid(ready);

		// Show a step status only while not complete and after the user has made a choice.
		if (!isComplete() && !targetNeedsUpdate)
		{
			if (ready)
			{
				// Update the status label with details about the number of spectra to be exported and whether the
				// target file will be overwritten.
				int exportFileCount = exportFiles.length;
				// Overwriting an existing target counts as valid but is reported as a warning.
				if (Files.exists(settings.getTargetFile()))
				{
					setStepState(Messages.exportPDataWiz1WillOverwriteInfoText$, StatusLevel.WARN);
				}
				else
				{
					String message = null;
					if (exportFileCount == 1)
						message = Messages.singular(Messages.exportPDataWiz1WillExportInfoText$);
					else
						message = Messages.printf(Messages.plural(Messages.exportPDataWiz1WillExportInfoText$),
								exportFileCount);
					setStepState(message, StatusLevel.OK);
				}
			}
			else
			{
				if (!hasExportFiles)
				{
					// Sources chosen but no spectra found is reported differently from no sources
					// at all.
					if (settings.getSourceFiles().length > 0)
						setStepState(Messages.exportPDataWiz1NoSpectraInfoText$, StatusLevel.ERR);
					else
						setStepState(Messages.exportPDataWiz1NoSourceInfoText$, StatusLevel.ERR);
				}
				else
				{
					assert !hasTargetFile;
					setStepState(Messages.exportPDataWiz1NoTargetInfoText$, StatusLevel.ERR);
				}
			}
		}
		else
		{
			setStepData((StatusMessage) null);
		}
	}

	/**
	 * Sets target file to the default value for the current source files. If targetDerived is false, does nothing.
	 */
	private void updateDefaultTarget()
	{
		if (targetDerived)
		{
			BatchExportSettings settings = (BatchExportSettings) getWizard().getModel();

			// Select the default value for the target.  By default, use the same directory as the first given input
			// file.  If there are no input files, choose an output directory with no default.
			Path firstFile = null;
			final Path[] sourceFiles = settings.getSourceFiles();
			final int sourceLen = sourceFiles.length;
			// With no sources the target is left unchanged rather than cleared.
			if (sourceLen > 0)
				firstFile = sourceFiles[0];

			final Path defaultDir;
			if (firstFile == null)
				defaultDir = null;
			else if (sourceLen > 1)
				// If more than one file is selected, choose the first one's directory.
				defaultDir = firstFile.getParent();
			else
				// If only one file is selected, choose the first one's directory, unless the file is a directory,
				// in which case use the first one directly.
				if (Files.isDirectory(firstFile)) defaultDir = firstFile; else defaultDir = firstFile.getParent();

			if (defaultDir != null)
			{
				settings.setTargetFile(defaultDir.resolve(defaultFileName()));
			}
		}
	}

	/**
	 * Returns the filename this step will use for the targetField file if the user selects a directory instead of a
	 * file.
	 *
	 * @return default file name
	 */
	private String defaultFileName()
	{
		// The parenthesised suffix is removed and spaces become hyphens before sanitising; the CSV
		// extension is always appended.
		return FileUtils.sanitizeFileName(
				((BatchExportSettings) getWizard().getModel()).getExportType().getDisplayName().toLowerCase()
						.replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-"), '_') + FileType.CSV.getExtension();
	}

	/**
	 * Task to asynchronously scan the given sourceFiles to find exportable spectra. Results are available by calling
	 * getFoundFiles() after completion.
	 */
	private class ExportDirScanTask extends ScanTask
	{
		/**
		 * Constructor
		 *
		 * @param sources
		 *           Files to inspect. Directories will be scanned to find files to export.
		 */
		protected ExportDirScanTask(final Path[] sources)
		{
			super(ExportPDataMultiFileStep.this, sources, new FileFilter(FileType.CNX.getExtension()));
		}

		@Override
		protected void applySelection()
		{
			BatchExportSettings settings = (BatchExportSettings) getPage().getWizard().getModel();

			// An aborted scan clears both sources and export files, so the step returns to its
			// no-source state.
			if (!wasAborted())
			{
				settings.setExportFiles((Path[]) getFoundFiles().toArray(new Path[0]));
			}
			else
			{
				settings.setSourceFiles(new Path[0]);
				settings.setExportFiles(new Path[0]);
			}
		}

		@Override
		protected String getProgressMessage()
		{
			return Messages.exportPDataWiz1ScanningDirsText$;
		}
	}
}
