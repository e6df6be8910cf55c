/*
 * Collects the source files or folders, the output directory and the import-config flag, and
 * stores them in the shared BinningConfig. Control handlers write the user's choices into the
 * config. The config listener then derives the output directory from the sources when needed and
 * calls refreshStatus. refreshStatus copies the config back into the choosers and checks, in turn,
 * the sources, the .cnx count, the output directory and any existing result files. Picking sources
 * also submits a LoadSourceFilesTask, whose result or failure is written to the config as the .cnx
 * file set.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.FileChooserField.SelectionMode2;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.ScanTask;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.utils.files.FileFilter;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Choose files for the binning process.
 */

final class ChooseFilesStep extends WizardPage {

	private final FileChooserField sourceFilesChooser;
	private final FileChooserField outputDirChooser;
	private final CheckBox importConfigBox = new CheckBox(Messages.binningWiz1ImportConfigCheckboxText$);

	/**
	 * Cleared for good once the user picks an output directory, so later source changes stop
	 * replacing it with one derived from the sources.
	 */
	private boolean autoSetOutput = true;
	// Stays true until the user picks source files or an output dir; no status is shown until then
	private boolean outputDirChosen = true;

	private StateListener stateListener;
	private Refreshable stepListener;

	/**
	 * Constructor
	 * 
	 * @param app profiler application
	 * @param parent parent wizard
	 */

	ChooseFilesStep(ProfilerApplication app, BinningWizard parent) {
		super("chooseFilesStep", parent, Messages.binningWiz1Summary$);
		Preconditions.checkNotNull(app);

		FileChooserHelper chooserHelper = new FileChooserHelper(app.getUserDirectories());
		chooserHelper.setTitle(Messages.binningWiz1SourceChooserTitle$);
		chooserHelper.getExtensionFilters().add(FileChooserHelper.cnxFilter);
		sourceFilesChooser = new FileChooserField(Messages.binningWiz1SourceFilesLabel$, chooserHelper,
				SelectionMode2.MULTI_OPEN);

		chooserHelper = new FileChooserHelper(app.getUserDirectories());
		chooserHelper.setTitle(Messages.binningWiz1OutputChooserTitle$);
		outputDirChooser = new FileChooserField(Messages.binningWiz1OutputDirLabel$, chooserHelper,
				SelectionMode2.DIRECTORY);

		buildLayout();
		bindListeners();
	}

	/**
	 * @see bratenia.ccma.ui.step.WizardPage#onWizardDisposed()
	 */

	@Override
	protected void onWizardDisposed() {
		unbindListeners();
	}

	/**
	 * Build layout.
	 */

	private void buildLayout() {
		importConfigBox.setSelected(((BinningConfig) getWizard().getConfig()).isImportConfig());
		Label outputDirLabel = new Label(Messages.binningWiz1OutputInfoLabel$);
		VBox.setMargin(outputDirLabel, new Insets(UiScale.scale(0.5d), 0, 0, UiScale.scale(0.5d)));
		VBox.setMargin(importConfigBox, new Insets(UiScale.scale(1.5d), 0, 0, 0));

		VBox pageBox = new VBox(UiScale.scale(2.0d), sourceFilesChooser,
				new VBox(outputDirChooser, outputDirLabel), importConfigBox);
		pageBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		pageBox.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(pageBox);

		refreshStatus();
	}

	/**
	 * Refresh status displayed.
	 */

	private void refreshStatus() {
		BinningConfig config = (BinningConfig) getWizard().getConfig();
		// The choosers are rewritten from the config only when they differ from it. For example,
		// the same three paths in another order are left as they are rather than cleared and
		// refilled.
		List<Path> sourceFiles = Arrays.asList(config.getSourceFiles());
		if (sourceFilesChooser.getSelectedPaths().size() != sourceFiles.size() || 
				!sourceFilesChooser.getSelectedPaths().containsAll(sourceFiles)) {
			sourceFilesChooser.getSelectedPaths().clear();
			sourceFilesChooser.getSelectedPaths().addAll(sourceFiles);
		}
		Path outputDir = config.getOutputDir();
		if (outputDir == null) {
			outputDirChooser.getSelectedPaths().clear();
		} else if (!outputDirChooser.getSelectedPaths().contains(outputDir)) {
			outputDirChooser.getSelectedPaths().clear();
			outputDirChooser.getSelectedPaths().add(outputDir);
		}
		boolean valid = true;
		Set<Path> cnxFiles = config.getCnxFiles();

		// The checks run in order, and each runs only while the earlier ones passed, so only the
		// first problem found is shown.
		if (!isComplete() && !outputDirChosen) {
			StatusLevel level = null;
			String message = null;

			if (config.getSourceFiles().length == 0) {
				message = Messages.binningWiz1SourceFolderWarningText$;
				level = StatusLevel.ERR;
				valid = false;
				setStepState(message, level);
			}

			if (valid) {
				if (cnxFiles.isEmpty()) {
					message = Messages.binningWiz1SourceNoCNXWarningText$;
					level = StatusLevel.ERR;
					valid = false;
				} else if (cnxFiles.size() == 1) {
					message = Messages.singular(Messages.binningWiz1SourceCNXInfoText$);
					level = StatusLevel.OK;
				} else if (cnxFiles.size() > 5000) {
					message = Messages.printf(Messages.binningWiz1MaxSpectraWarningText$,
							5000);
					level = StatusLevel.ERR;
					valid = false;
				} else {
					message = Messages.printf(Messages.plural(Messages.binningWiz1SourceCNXInfoText$),
							cnxFiles.size());
					level = StatusLevel.OK;
				}
				assert message != null && level != null;
				setStepState(message, level);
			}

			if (valid) {
				if (outputDir == null) {
					message = Messages.binningWiz1OutputFolderWarningText$;
					level = StatusLevel.ERR;
					valid = false;
					setStepState(message, level);
				}
			}

			// An existing results, definitions or configuration file in the output directory only
			// warns that it will be overwritten, and the page stays valid. With none of them
			// present, the count message set above stays.
			if (valid) {
				message = null;
				level = null;
				boolean exists = false;
				for (String fileName : new String[] { Messages.spectralBinningResultsFileName$,
						Messages.spectralBinningDefinitionsFileName$,
						Messages.spectralBinningConfigurationFileName$ }) {
					if (Files.exists(outputDir.resolve(fileName))) {
						exists = true;
						break;
					}
				}
				if (exists) {
					message = Messages.binningWiz1OverwriteWarningText$;
					level = StatusLevel.WARN;
				}
				if (message != null) {
					setStepState(message, level);
				}
			}

		} else {
			setStepData((StatusMessage) null);
			valid = false;
		}
		setValid(valid);
	}

	/**
	 * Bind data listeners and control listeners.
	 */

	private void bindListeners() {
		BinningConfig config = (BinningConfig) getWizard().getConfig();

		sourceFilesChooser.setOnAction(action -> {
			// The selection goes into the config first; the scan for .cnx files inside it then
			// runs as a task.
			Path[] sourceFiles = sourceFilesChooser.getSelectedPaths().toArray(new Path[0]);
			config.setSourceFiles(sourceFiles);
			outputDirChosen = false;
			getWizard().getTaskRunner().submit(new LoadSourceFilesTask(sourceFiles));
		});
		outputDirChooser.setOnAction(action -> {
			autoSetOutput = false;
			outputDirChosen = false;
			config.setOutputDir(outputDirChooser.getFirstPath());
		});
		importConfigBox.setOnAction(action -> {
			boolean importConfig = importConfigBox.isSelected();
			// Turning import off drops settings a loaded file may have applied. The sources, the
			// .cnx set and the output directory are read before reset() and written back after it,
			// so only these three survive.
			if (!importConfig) {
				Path[] sourceFiles = config.getSourceFiles();
				Set<Path> cnxFiles = config.getCnxFiles();
				Path outputDir = config.getOutputDir();

				config.reset();
				config.setSourceFiles(sourceFiles);
				config.setCnxFiles(cnxFiles);
				config.setOutputDir(outputDir);
			}
			config.setImportConfig(importConfig);
		});

		stateListener = property -> {
			// The output directory is preselected before the refresh, so the status already checks
			// the derived directory.
			if (ConfigProperty.SOURCE_FILES.equals(property)) {
				preselectOutputDir();
			}
			refreshStatus();
		};
		config.addListener(stateListener, ConfigProperty.SOURCE_FILES, ConfigProperty.CNX_FILES,
				ConfigProperty.OUTPUT_DIR);

		stepListener = new ChangeListener2() {

			@Override
			public void onChange() {
				refreshStatus();
			}
		};
		addListener(stepListener);
	}

	/**
	 * Unbind data listeners and control listeners.
	 */

	private void unbindListeners() {
		((BinningConfig) getWizard().getConfig()).removeListener(stateListener);

		sourceFilesChooser.setOnAction(null);
		outputDirChooser.setOnAction(null);
		importConfigBox.setOnAction(null);

		removeListener(stepListener);
	}

	/**
	 * Pre-select the output dir from the location of the source files.
	 */

	private void preselectOutputDir() {
		// Worked cases: sources /d/a.cnx and /e/b.cnx give /d, the parent of the first; a single
		// folder /d/run is used as is; a single file /d/run/s.cnx gives /d/run. No sources, or a
		// path without a parent, leave the output directory unchanged.
		if (autoSetOutput) {
			BinningConfig config = (BinningConfig) getWizard().getConfig();
			Path firstPath = null;
			Path[] sourceFiles = config.getSourceFiles();
			int sourceLength = sourceFiles.length;

			if (sourceFiles.length > 0) {
				firstPath = sourceFiles[0];
			}
			Path parentDir = null;

			if (firstPath == null) {
				parentDir = null;
			} else if (sourceLength > 1) {
				parentDir = firstPath.getParent();
			} else {
				if (Files.isDirectory(firstPath)) {
					parentDir = firstPath;
				} else {
					parentDir = firstPath.getParent();
				}
			}
			if (parentDir != null) {
				config.setOutputDir(parentDir);
			}
		}
	}

	/**
	 * Scans an array of files/directories for .cnx files.
	 */

	private class LoadSourceFilesTask extends ScanTask {

		/**
		 * Constructor.
		 * 
		 * @param filePaths paths to scan (dirs or files)
		 */

		public LoadSourceFilesTask(Path[] filePaths) {
			// Scans the given files and folders with a filter on the .cnx extension.
			super(ChooseFilesStep.this, filePaths, new FileFilter(FileType.CNX.getExtension()));
		}

		@Override
		protected void complete() {
			BinningConfig config = (BinningConfig) getPage().getWizard().getConfig();
			// On failure both the sources and the .cnx set are emptied, so refreshStatus reports
			// missing sources instead of a stale count.
			if (!isFailed()) {
				config.setCnxFiles(getResult());
			} else {
				config.setSourceFiles(new Path[0]);
				config.setCnxFiles(new HashSet<Path>());
			}
		}

		@Override
		protected String getStepId() {
			return Messages.binningWiz1DelayDialogText$;
		}
	}
}
