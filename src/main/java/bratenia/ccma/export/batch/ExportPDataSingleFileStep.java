package bratenia.ccma.export.batch;

import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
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
import bratenia.ccma.core.model.state.StateListener;
import bratenia.utils.files.FileUtils;
import bratenia.utils.files.FileFilter;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Batch export wizard step for entering list of files to export and selecting the output file.
 */
 final class ExportPDataSingleFileStep extends WizardPage
{
	// Controls
	private final ComboBox unitBox = new ComboBox();
	/**
	 * Unlike the multi-file step, the target here is a single file chosen through a save dialog.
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
	private Refreshable changeListener;

	/**
	 * Constructor
	 *
	 * @param application
	 *           Current Profiler application instance.
	 * @param exporter
	 *           Wizard for the batch export operation.
	 */
	ExportPDataSingleFileStep(final ProfilerApplication application, final PDataExporter exporter)
	{
		super("chooseFilesStep", exporter, Messages.exportPDataWiz1Summary$);

		Preconditions.checkNotNull(application);

		// Configure unit combo box.
		unitBox.getItems().addAll(BatchExportSettings.ExportType.values());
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
		targetField = new FileChooserField(Messages.singular(Messages.exportPDataWiz1OutputFilefieldText$),
				targetChooser, FileChooserField.SelectionMode2.FILE_SAVE);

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
			// The default file name comes from the export type, so a derived target is renamed
			// when the unit changes.
			updateDefaultTarget();
		});

		sourceField.setOnAction(e -> {
			Path[] sourcePaths = (Path[]) sourceField.getSelectedPaths().toArray(new Path[0]);
			settings.setSourceFiles(sourcePaths);

			// When changing the sources list, reset the target to the default.
			updateDefaultTarget();
			targetNeedsUpdate = false;

			getWizard().getTaskQueue().submit(new ExportFileScanTask(sourcePaths));
		});

		targetField.setOnAction(e -> {
			// Mark that the target field is no longer derived and can't be auto-changed.
			targetDerived = false;
			targetNeedsUpdate = false;

			Path filePath = targetField.getFirstPath();
			if (filePath == null) // Enter in the field's text is an action too, with no file chosen
				return;
			FileChooser.ExtensionFilter filter = targetField.getChooser().getSelectedFilter();

			// Make the file extension match the selected filter.
			if (filter == FileChooserHelper.tsvFilter)
				filePath = FileUtils.replaceExtension(filePath, FileType.TSV.getExtension(), FileType.XLSX
						.getExtension(), FileType.CSV.getExtension());
			else if (filter == FileChooserHelper.csvFilter)
				filePath = FileUtils.replaceExtension(filePath, FileType.CSV.getExtension(), FileType.TSV
						.getExtension(), FileType.XLSX.getExtension());
			else if (filter == FileChooserHelper.xlsxFilter)
				filePath = FileUtils.replaceExtension(filePath, FileType.XLSX.getExtension(), FileType.TSV
						.getExtension(), FileType.CSV.getExtension());

			// Setting the target fires the model listener, which refreshes the field to show the
			// adjusted path.
			settings.setTargetFile(filePath);
		});

		// Update UI in response to data model changes.
		inputListener = state -> updateControls();
		// The listener is kept in a field so the same instance can later be removed.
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

		// Group for all controls
		VBox controls = new VBox(UiScale.scale(2.5), unitBox, sourceField, targetField);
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
		if (sourceField.getSelectedPaths().size() != settingSources.size()
				|| !sourceField.getSelectedPaths().containsAll(settingSources))
		{
			sourceField.getSelectedPaths().clear();
			sourceField.getSelectedPaths().addAll(settingSources);
		}

		// Update the target file field.
		if (!targetField.getSelectedPaths().contains(settings.getTargetFile()))
		{
			targetField.getSelectedPaths().clear();
			if (settings.getTargetFile() != null)
				targetField.getSelectedPaths().add(settings.getTargetFile());
		}

		// Lock UI when done.
		unitBox.setDisable(isComplete());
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
				// An existing target file still counts as valid but raises a warning about
				// overwriting.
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
					if (settings.getSourceFiles().length > 0)
						setStepState(Messages.exportPDataWiz1NoSpectraInfoText$, StatusLevel.ERR);
					else
						setStepState(Messages.exportPDataWiz1NoSourceInfoText$, StatusLevel.ERR);
				}
				else
				{
					assert !hasTargetFile;
					// Reached only when export files exist but the target is null.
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
		BatchExportSettings settings = (BatchExportSettings) getWizard().getModel();
		final String ext = FileType.XLSX.getExtension();
		// Computed before the targetDerived check, but used only when the target is still derived;
		// the default extension here is XLSX.
		final String fileName = FileUtils.sanitizeFileName(settings.getExportType().getDisplayName().toLowerCase()
				.replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-"), '_')
				+ ext;

		if (targetDerived)
		{
			// Select the default value for the target.  By default, choose the same directory as the first given
			// input file or directory, with the given filename.  If there are no input files, choose an output with no
			// default.
			Path firstFile = null;
			final Path[] sourceFiles = settings.getSourceFiles();
			final int sourceLen = sourceFiles.length;
			if (sourceLen > 0)
				firstFile = sourceFiles[0];

			Path defaultPath;
			if (firstFile == null)
			{
				defaultPath = null;
			}

			else if (sourceLen > 1 || !Files.isDirectory(firstFile))
			{
				// If more than one file is selected or the selected file is not a directory, choose the file's parent
				// directory and give it the default filename.
				firstFile = firstFile.toAbsolutePath();
				defaultPath = firstFile.getParent();

				if (defaultPath != null)
					defaultPath = defaultPath.resolve(fileName);
			}
			else
			{
				// If only one directory is given as input, choose that directory for output.
				defaultPath = firstFile.toAbsolutePath().resolve(fileName);
			}

			// A null path is written as well, so a derived target is cleared when there are no
			// sources.
			settings.setTargetFile(defaultPath);
		}
	}

	/**
	 * Task to asynchronously scan the given sourceFiles to find exportable spectra. Results are available by calling
	 * getFoundFiles() after completion.
	 */
	private class ExportFileScanTask extends ScanTask
	{
		/**
		 * Constructor
		 *
		 * @param sources
		 *           Files to inspect. Directories will be scanned to find files to export.
		 */
		protected ExportFileScanTask(final Path[] sources)
		{
			super(ExportPDataSingleFileStep.this, sources, new FileFilter(FileType.CNX.getExtension()));
		}

		@Override
		protected void applySelection()
		{
			BatchExportSettings settings = (BatchExportSettings) getPage().getWizard().getModel();

			// On abort the sources are reset too, so the status reports no source rather than
			// stale results.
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
